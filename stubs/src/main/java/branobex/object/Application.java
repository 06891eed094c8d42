// Stand-in for the host platform API class branobex.object.Application (an application definition).
package branobex.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Application extends BranoBexObject {

	public static final String SCHEMA_ACCOUNT = "account";
	public static final String SCHEMA_GROUP = "group";

	public enum Feature {
		AUTHENTICATE, DIRECT_PERMISSIONS, DISCOVER_SCHEMA, ENABLE, MANAGER_LOOKUP, NO_AGGREGATION, NO_RANDOM_ACCESS,
		PASSWORD, PROVISIONING, PROXY, SEARCH, UNLOCK, UNSTRUCTURED_TARGETS
	}

	private String _connector;
	private String _type;
	private Attributes<String, Object> _attributes = new Attributes<String, Object>();
	private List<Schema> _schemas = new ArrayList<Schema>();
	private List<Feature> _features = new ArrayList<Feature>();
	private Application _proxy;
	private String _proxiedName;
	private Identity _owner;
	private List<Template> _templates;
	private ProvisioningConfig _provisioningConfig;
	private Rule _customizationRule;
	private String _beforeProvisioningRule;
	private String _afterProvisioningRule;
	private String _formPath;

	public Application() {
	}

	public String getConnector() { return _connector; }
	public void setConnector(String connector) { _connector = connector; }
	public String getType() { return _type; }
	public void setType(String type) { _type = type; }

	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> attrs) { _attributes = (attrs != null) ? attrs : new Attributes<String, Object>(); }
	public Object getAttributeValue(String name) { return _attributes.get(name); }
	public void setAttribute(String name, Object value) {
		if (value == null) _attributes.remove(name);
		else _attributes.put(name, value);
	}
	public void removeAttribute(String name) { _attributes.remove(name); }
	public String getStringAttributeValue(String name) { return _attributes.getString(name); }
	public boolean getBooleanAttributeValue(String name) { return _attributes.getBoolean(name); }
	public int getIntAttributeValue(String name) { return _attributes.getInt(name); }
	public long getLongAttributeValue(String name) { return _attributes.getLong(name); }
	public List getListAttributeValue(String name) { return _attributes.getList(name); }

	public List<Schema> getSchemas() { return _schemas; }
	public void setSchemas(List<Schema> schemas) { _schemas = (schemas != null) ? schemas : new ArrayList<Schema>(); }
	public Schema getSchema(String objectType) {
		for (Schema s : _schemas)
			if (s.getObjectType() != null && s.getObjectType().equals(objectType)) return s;
		return null;
	}
	// Adds the schema, replacing one of the same object type.
	public void addSchema(Schema schema) {
		if (schema == null) return;
		Schema old = getSchema(schema.getObjectType());
		if (old != null) _schemas.set(_schemas.indexOf(old), schema);
		else _schemas.add(schema);
	}
	public void setSchema(Schema schema) { addSchema(schema); }
	public Schema getAccountSchema() { return getSchema(SCHEMA_ACCOUNT); }
	// Every schema other than the account schema describes a kind of group.
	public List<Schema> getGroupSchemas() {
		List<Schema> l = new ArrayList<Schema>();
		for (Schema s : _schemas)
			if (!SCHEMA_ACCOUNT.equals(s.getObjectType())) l.add(s);
		return l;
	}
	public Schema getGroupSchema() {
		Schema s = getSchema(SCHEMA_GROUP);
		if (s == null && !getGroupSchemas().isEmpty()) s = getGroupSchemas().get(0);
		return s;
	}
	public String getGroupAttribute(String objectType) {
		Schema acct = getAccountSchema();
		return (acct != null) ? acct.getGroupAttribute(objectType) : null;
	}
	public List<String> getEntitlementAttributeNames() {
		List<String> l = new ArrayList<String>();
		Schema acct = getAccountSchema();
		if (acct != null)
			for (AttributeDefinition d : acct.getEntitlementAttributes()) l.add(d.getName());
		return l;
	}

	public List<Feature> getFeatures() { return _features; }
	public void setFeatures(List<Feature> features) { _features = (features != null) ? new ArrayList<Feature>(features) : new ArrayList<Feature>(); }
	public void addFeature(Feature f) { if (f != null && !_features.contains(f)) _features.add(f); }
	public void removeFeature(Feature f) { _features.remove(f); }
	public boolean supportsFeature(Feature f) { return _features.contains(f); }
	public String getFeaturesString() {
		StringBuilder sb = new StringBuilder();
		for (Feature f : _features) { if (sb.length() > 0) sb.append(", "); sb.append(f.name()); }
		return sb.toString();
	}
	public void setFeaturesString(String s) {
		_features = new ArrayList<Feature>();
		if (s != null)
			for (String f : s.split(",")) if (f.trim().length() > 0) addFeature(Feature.valueOf(f.trim()));
	}

	public Application getProxy() { return _proxy; }
	public void setProxy(Application proxy) { _proxy = proxy; }
	public String getProxiedName() { return _proxiedName; }
	public void setProxiedName(String name) { _proxiedName = name; }
	public Identity getOwner() { return _owner; }
	public void setOwner(Identity owner) { _owner = owner; }
	public List<Template> getTemplates() { return _templates; }
	public void setTemplates(List<Template> templates) { _templates = templates; }
	public void setOldTemplates(List<Template> templates) { _templates = templates; }
	public ProvisioningConfig getProvisioningConfig() { return _provisioningConfig; }
	public void setProvisioningConfig(ProvisioningConfig config) { _provisioningConfig = config; }
	public String getFormPath() { return _formPath; }
	public void setFormPath(String path) { _formPath = path; }

	public Rule getCustomizationRule() { return _customizationRule; }
	public void setCustomizationRule(Rule rule) { _customizationRule = rule; }
	// The schema's own customization rule if it has one, else the application-wide rule.
	public Rule getCustomizationRule(String objectType) {
		Schema s = getSchema(objectType);
		return (s != null && s.getCustomizationRule() != null) ? s.getCustomizationRule() : _customizationRule;
	}
	public String getBeforeProvisioningRule() { return _beforeProvisioningRule; }
	public void setBeforeProvisioningRule(String name) { _beforeProvisioningRule = name; }
	public String getAfterProvisioningRule() { return _afterProvisioningRule; }
	public void setAfterProvisioningRule(String name) { _afterProvisioningRule = name; }

	// A copy whose schemas, features and attributes are its own; the resolver is not needed here.
	public Object derive(Resolver resolver) {
		Application app = new Application();
		app._id = _id; app._name = _name; app._connector = _connector; app._type = _type;
		app._attributes = copyAttributes(_attributes);
		for (Schema s : _schemas) app._schemas.add(s.deepCopy());
		app._features = new ArrayList<Feature>(_features);
		app._proxy = _proxy; app._proxiedName = _proxiedName; app._owner = _owner;
		app._templates = (_templates != null) ? new ArrayList<Template>(_templates) : null;
		app._provisioningConfig = _provisioningConfig; app._customizationRule = _customizationRule;
		app._beforeProvisioningRule = _beforeProvisioningRule; app._afterProvisioningRule = _afterProvisioningRule;
		app._formPath = _formPath;
		return app;
	}

	public void clearPersistentIdentity() { _id = null; }

	// A copy for logging, with the values of secret attributes masked.
	public static Application getLoggingApp(Application src) {
		if (src == null) return null;
		Application app = (Application) src.derive(null);
		for (Map.Entry<String, Object> e : app._attributes.entrySet())
			if (e.getValue() != null && ProvisioningPlan.isSecret(e.getKey())) e.setValue("********");
		return app;
	}

	@SuppressWarnings("unchecked")
	static Attributes<String, Object> copyAttributes(Map<String, Object> src) {
		Attributes<String, Object> a = new Attributes<String, Object>();
		if (src == null) return a;
		for (Map.Entry<String, Object> e : src.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Map) v = copyAttributes((Map<String, Object>) v);
			else if (v instanceof List) v = new ArrayList<Object>((List<Object>) v);
			a.put(e.getKey(), v);
		}
		return a;
	}

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("connector", _connector);
		p.put("type", _type);
		p.put("featuresString", _features.isEmpty() ? null : getFeaturesString());
		p.put("proxiedName", _proxiedName);
		p.put("beforeProvisioningRule", _beforeProvisioningRule);
		p.put("afterProvisioningRule", _afterProvisioningRule);
		p.put("formPath", _formPath);
		p.put("attributes", _attributes);
		p.put("schemas", _schemas);
		p.put("templates", _templates);
	}

	protected void xmlAdd(Object child) {
		if (child instanceof Schema) addSchema((Schema) child);
	}
}
