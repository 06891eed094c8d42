// Stand-in for the host platform API class branobex.object.AttributeDefinition (one attribute of a schema or form).
package branobex.object;

import java.util.Map;

public class AttributeDefinition extends BranoBexObject {

	public static final String TYPE_STRING = "string";
	public static final String TYPE_INT = "int";
	public static final String TYPE_LONG = "long";
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_DATE = "date";
	public static final String TYPE_SECRET = "secret";

	public enum UserInterfaceInputType { None, Freetext, Select }

	private String _type = TYPE_STRING;
	private String _description;
	private boolean _required;
	private Object _defaultValue;
	private boolean _multi;
	private boolean _entitlement;
	private boolean _managed;
	private boolean _group;
	private String _internalName;
	private int _correlationKey;
	private String _schemaObjectType;
	private String _source;
	private UserInterfaceInputType _remediationModificationType;

	public AttributeDefinition() {
	}

	public AttributeDefinition(String name, String type) {
		_name = name;
		if (type != null) _type = type;
	}

	public AttributeDefinition(String name, String type, String description) {
		this(name, type);
		_description = description;
	}

	public AttributeDefinition(String name, String type, String description, boolean required) {
		this(name, type, description);
		_required = required;
	}

	public AttributeDefinition(String name, String type, String description, boolean required, Object defaultValue) {
		this(name, type, description, required);
		_defaultValue = defaultValue;
	}

	public String getType() { return _type; }
	public void setType(String type) { _type = type; }
	public boolean isType(String type) { return _type != null && _type.equalsIgnoreCase(type); }
	public String getDescription() { return _description; }
	public void setDescription(String d) { _description = d; }
	public boolean isRequired() { return _required; }
	public void setRequired(boolean b) { _required = b; }
	public Object getDefaultValue() { return _defaultValue; }
	public void setDefaultValue(Object v) { _defaultValue = v; }
	public boolean isMulti() { return _multi; }
	public void setMulti(boolean b) { _multi = b; }
	public boolean isMultiValued() { return _multi; }
	public void setMultiValued(boolean b) { _multi = b; }
	public boolean isEntitlement() { return _entitlement; }
	public void setEntitlement(boolean b) { _entitlement = b; }
	public boolean isManaged() { return _managed; }
	public void setManaged(boolean b) { _managed = b; }
	public boolean isGroup() { return _group; }
	public void setGroup(boolean b) { _group = b; }
	public String getInternalName() { return _internalName; }
	public void setInternalName(String n) { _internalName = n; }
	public String getInternalOrName() { return (_internalName != null) ? _internalName : _name; }
	public int getCorrelationKey() { return _correlationKey; }
	public void setCorrelationKey(int k) { _correlationKey = k; }
	public String getSchemaObjectType() { return _schemaObjectType; }
	public void setSchemaObjectType(String t) { _schemaObjectType = t; }
	public String getSource() { return _source; }
	public void setSource(String s) { _source = s; }
	public UserInterfaceInputType getRemediationModificationType() { return _remediationModificationType; }
	public void setRemediationModificationType(UserInterfaceInputType t) { _remediationModificationType = t; }

	// Takes over every setting of the other definition.
	public void assimilate(AttributeDefinition o) {
		_name = o._name; _type = o._type; _description = o._description; _required = o._required;
		_defaultValue = o._defaultValue; _multi = o._multi; _entitlement = o._entitlement; _managed = o._managed;
		_group = o._group; _internalName = o._internalName; _correlationKey = o._correlationKey;
		_schemaObjectType = o._schemaObjectType; _source = o._source; _remediationModificationType = o._remediationModificationType;
	}

	public AttributeDefinition deepCopy() {
		AttributeDefinition d = new AttributeDefinition();
		d.assimilate(this);
		return d;
	}

	protected void xmlProps(Map<String, Object> p) {
		p.put("name", _name);
		p.put("type", _type);
		p.put("internalName", _internalName);
		p.put("description", _description);
		if (_required) p.put("required", true);
		if (_multi) p.put("multi", true);
		if (_entitlement) p.put("entitlement", true);
		if (_managed) p.put("managed", true);
		if (_group) p.put("group", true);
		if (_correlationKey != 0) p.put("correlationKey", _correlationKey);
		p.put("schemaObjectType", _schemaObjectType);
		p.put("source", _source);
		p.put("defaultValue", _defaultValue);
	}
}
