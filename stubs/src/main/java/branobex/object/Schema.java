// Stand-in for the host platform API class branobex.object.Schema (the attributes of one object type).
package branobex.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Schema extends BranoBexObject {

	private String _objectType;
	private String _nativeObjectType;
	private String _identityAttribute;
	private String _displayAttribute;
	private String _instanceAttribute;
	private boolean _includePermissions;
	private List<AttributeDefinition> _attributes = new ArrayList<AttributeDefinition>();
	private Map<String, String> _groupAttributes = new LinkedHashMap<String, String>();
	private Attributes<String, Object> _config = new Attributes<String, Object>();
	private Rule _customizationRule;

	public Schema() {
	}

	public Schema(String objectType, String nativeObjectType) {
		_objectType = objectType;
		_nativeObjectType = nativeObjectType;
	}

	public Schema(String objectType, String nativeObjectType, List<AttributeDefinition> attributes) {
		this(objectType, nativeObjectType);
		if (attributes != null) for (AttributeDefinition d : attributes) addAttributeDefinition(d);
	}

	public String getObjectType() { return _objectType; }
	public void setObjectType(String t) { _objectType = t; }
	public String getNativeObjectType() { return _nativeObjectType; }
	public void setNativeObjectType(String t) { _nativeObjectType = t; }
	public String getIdentityAttribute() { return _identityAttribute; }
	public void setIdentityAttribute(String a) { _identityAttribute = a; }
	public String getDisplayAttribute() { return _displayAttribute; }
	public void setDisplayAttribute(String a) { _displayAttribute = a; }
	public String getInstanceAttribute() { return _instanceAttribute; }
	public void setInstanceAttribute(String a) { _instanceAttribute = a; }
	public boolean includePermissions() { return _includePermissions; }
	public boolean isIncludePermissions() { return _includePermissions; }
	public void setIncludePermissions(boolean b) { _includePermissions = b; }
	public Rule getCustomizationRule() { return _customizationRule; }
	public void setCustomizationRule(Rule r) { _customizationRule = r; }

	public List<AttributeDefinition> getAttributes() { return _attributes; }
	public void setAttributes(List<AttributeDefinition> defs) { _attributes = (defs != null) ? defs : new ArrayList<AttributeDefinition>(); }

	// Adds the definition, replacing one with the same name.
	public void addAttributeDefinition(AttributeDefinition def) {
		if (def == null) return;
		AttributeDefinition old = getAttributeDefinition(def.getName());
		if (old != null) _attributes.set(_attributes.indexOf(old), def);
		else _attributes.add(def);
	}
	public void addAttributeDefinition(String name, String type) { addAttributeDefinition(new AttributeDefinition(name, type)); }
	public void addAttributeDefinition(String name, String type, String description) { addAttributeDefinition(new AttributeDefinition(name, type, description)); }
	public void addAttributeDefinition(String name, String type, String description, boolean required) { addAttributeDefinition(new AttributeDefinition(name, type, description, required)); }
	public void addMultiValuedAttributeDefinition(String name, String type, String description) {
		AttributeDefinition def = new AttributeDefinition(name, type, description);
		def.setMulti(true);
		addAttributeDefinition(def);
	}
	public AttributeDefinition getAttributeDefinition(String name) {
		if (name == null) return null;
		for (AttributeDefinition d : _attributes)
			if (name.equals(d.getName())) return d;
		return null;
	}
	public AttributeDefinition getAttributeWithInternalName(String internalName) {
		if (internalName == null) return null;
		for (AttributeDefinition d : _attributes)
			if (internalName.equals(d.getInternalName())) return d;
		return null;
	}
	public Map<String, AttributeDefinition> getAttributeMap() {
		Map<String, AttributeDefinition> m = new LinkedHashMap<String, AttributeDefinition>();
		for (AttributeDefinition d : _attributes) m.put(d.getName(), d);
		return m;
	}
	public List<String> getAttributeNames() {
		List<String> l = new ArrayList<String>();
		for (AttributeDefinition d : _attributes) l.add(d.getName());
		return l;
	}
	public List<String> getAttributeInternalNames() {
		List<String> l = new ArrayList<String>();
		for (AttributeDefinition d : _attributes) if (d.getInternalName() != null) l.add(d.getInternalName());
		return l;
	}
	public List<String> getAttributeInternalOrNames() {
		List<String> l = new ArrayList<String>();
		for (AttributeDefinition d : _attributes) l.add(d.getInternalOrName());
		return l;
	}
	public String getAttributeType(String name) {
		AttributeDefinition d = getAttributeDefinition(name);
		return (d != null) ? d.getType() : null;
	}
	public boolean isMultiValued(String name) {
		AttributeDefinition d = getAttributeDefinition(name);
		return d != null && d.isMulti();
	}
	public List<AttributeDefinition> getEntitlementAttributes() {
		List<AttributeDefinition> l = new ArrayList<AttributeDefinition>();
		for (AttributeDefinition d : _attributes) if (d.isEntitlement()) l.add(d);
		return l;
	}

	// The attribute holding references to objects of the given group schema.
	public void setGroupAttribute(String attrName, String objectType) {
		_groupAttributes.put(objectType, attrName);
		AttributeDefinition d = getAttributeDefinition(attrName);
		if (d != null) d.setSchemaObjectType(objectType);
	}
	public String getGroupAttribute(String objectType) {
		String a = _groupAttributes.get(objectType);
		if (a == null)
			for (AttributeDefinition d : _attributes)
				if (objectType != null && objectType.equals(d.getSchemaObjectType())) return d.getName();
		return a;
	}

	public Attributes<String, Object> getConfig() { return _config; }
	public void setConfig(Attributes<String, Object> config) { _config = (config != null) ? config : new Attributes<String, Object>(); }
	public Object getAttributeValue(String name) { return _config.get(name); }
	public void addConfig(String name, Object value) { _config.put(name, value); }
	public void setAttribute(String name, Object value) { _config.put(name, value); }
	public String getStringAttributeValue(String name) { return _config.getString(name); }
	public boolean getBooleanAttributeValue(String name) { return _config.getBoolean(name); }
	public int getIntAttributeValue(String name) { return _config.getInt(name); }
	public List getListAttributeValue(String name) { return _config.getList(name); }

	public Schema deepCopy() {
		Schema s = new Schema(_objectType, _nativeObjectType);
		s._id = _id; s._name = _name;
		s._identityAttribute = _identityAttribute; s._displayAttribute = _displayAttribute;
		s._instanceAttribute = _instanceAttribute; s._includePermissions = _includePermissions;
		for (AttributeDefinition d : _attributes) s._attributes.add(d.deepCopy());
		s._groupAttributes.putAll(_groupAttributes);
		s._config = Application.copyAttributes(_config);
		s._customizationRule = _customizationRule;
		return s;
	}

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("objectType", _objectType);
		p.put("nativeObjectType", _nativeObjectType);
		p.put("identityAttribute", _identityAttribute);
		p.put("displayAttribute", _displayAttribute);
		p.put("instanceAttribute", _instanceAttribute);
		if (_includePermissions) p.put("includePermissions", true);
		p.put("config", _config);
		p.put("attributes", _attributes);
	}

	protected void xmlAdd(Object child) {
		if (child instanceof AttributeDefinition) addAttributeDefinition((AttributeDefinition) child);
	}
}
