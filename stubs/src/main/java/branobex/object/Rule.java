// Stand-in for the host platform API class branobex.object.Rule (a named BeanShell script).
package branobex.object;

import java.util.Map;

public class Rule extends BranoBexObject {

	public enum Type {
		Customization, BeforeProvisioning, AfterProvisioning, BuildMap,
		ConnectorBeforeCreate, ConnectorBeforeModify, ConnectorBeforeDelete,
		ConnectorAfterCreate, ConnectorAfterModify, ConnectorAfterDelete;

		// e.g. rule_type_before_create for ConnectorBeforeCreate.
		public String getMessageKey() {
			String n = name().startsWith("Connector") ? name().substring("Connector".length()) : name();
			return "rule_type" + n.replaceAll("([A-Z])", "_$1").toLowerCase();
		}
	}

	private Type _type;
	private String _language = "beanshell";
	private String _source;
	private Attributes<String, Object> _attributes;

	public Rule() {
	}

	public Type getType() { return _type; }
	public void setType(Type t) { _type = t; }
	public String getLanguage() { return _language; }
	public void setLanguage(String l) { _language = l; }
	public String getSource() { return _source; }
	public void setSource(String s) { _source = s; }
	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> a) { _attributes = a; }
	public Object getAttributeValue(String name) { return (_attributes != null) ? _attributes.get(name) : null; }
	public void setAttribute(String name, Object value) {
		if (_attributes == null) _attributes = new Attributes<String, Object>();
		_attributes.put(name, value);
	}

	public Object deepCopy(Object context) {
		Rule r = new Rule();
		r._id = _id; r._name = _name; r._type = _type; r._language = _language; r._source = _source;
		r._attributes = (_attributes != null) ? Application.copyAttributes(_attributes) : null;
		return r;
	}

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("type", _type);
		p.put("language", _language);
		p.put("attributes", _attributes);
		p.put("source", _source);
	}
}
