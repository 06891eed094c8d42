// Stand-in for the host platform API class branobex.object.Field (one field of a provisioning form).
package branobex.object;

import java.util.List;
import java.util.Map;

public class Field extends BranoBexObject {

	public static final String TYPE_STRING = "string";
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_INT = "int";
	public static final String TYPE_SECRET = "secret";

	private String _type;
	private String _displayName;
	private String _prompt;
	private Object _defaultValue;
	private boolean _required;
	private boolean _reviewRequired;
	private List<Object> _allowedValues;

	public Field() {
	}

	public String getType() { return _type; }
	public void setType(String t) { _type = t; }
	public boolean isType(String t) { return _type != null && _type.equalsIgnoreCase(t); }
	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String d) { _displayName = d; }
	public String getPrompt() { return _prompt; }
	public void setPrompt(String p) { _prompt = p; }
	public Object getDefaultValue() { return _defaultValue; }
	public void setDefaultValue(Object v) { _defaultValue = v; }
	public boolean isRequired() { return _required; }
	public void setRequired(boolean b) { _required = b; }
	public boolean isReviewRequired() { return _reviewRequired; }
	public void setReviewRequired(boolean b) { _reviewRequired = b; }
	public List<Object> getAllowedValues() { return _allowedValues; }
	public void setAllowedValues(List<Object> l) { _allowedValues = l; }

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("type", _type);
		p.put("displayName", _displayName);
		p.put("prompt", _prompt);
		if (_required) p.put("required", true);
		if (_reviewRequired) p.put("reviewRequired", true);
		p.put("defaultValue", _defaultValue);
		p.put("allowedValues", _allowedValues);
	}
}
