// Stand-in for the host platform API class branobex.object.Partition (one slice of a large read).
package branobex.object;

import java.util.LinkedHashMap;
import java.util.Map;

public class Partition extends BranoBexObject {

	private String _objectType;
	private int _size;
	private String _originalXml;
	private Attributes<String, Object> _attributes = new Attributes<String, Object>();

	public Partition() {
	}

	public String getObjectType() { return _objectType; }
	public void setObjectType(String t) { _objectType = t; }
	public int getSize() { return _size; }
	public void setSize(Integer size) { _size = (size != null) ? size : 0; }
	public String getOriginalXml() { return _originalXml; }
	public void setOriginalXml(String xml) { _originalXml = xml; }
	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> a) { _attributes = (a != null) ? a : new Attributes<String, Object>(); }
	public Object get(String name) { return _attributes.get(name); }
	public Object getAttribute(String name) { return _attributes.get(name); }
	public void setAttribute(String name, Object value) { _attributes.put(name, value); }
	public void put(String name, Object value) { _attributes.put(name, value); }
	public String getString(String name) { return _attributes.getString(name); }
	public int getInteger(String name) { return _attributes.getInt(name); }

	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("name", _name);
		m.put("objectType", _objectType);
		m.put("size", _size);
		if (_originalXml != null) m.put("originalXml", _originalXml);
		m.put("attributes", _attributes);
		return m;
	}

	// The partition as a JSON object of name, objectType, size and attributes.
	public String toJSONString() {
		StringBuilder sb = new StringBuilder();
		json(sb, toMap());
		return sb.toString();
	}

	@SuppressWarnings("rawtypes")
	static void json(StringBuilder sb, Object v) {
		if (v == null) sb.append("null");
		else if (v instanceof Number || v instanceof Boolean) sb.append(v);
		else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Object o : ((Map) v).entrySet()) {
				Map.Entry e = (Map.Entry) o;
				if (!first) sb.append(',');
				first = false;
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof java.util.Collection || v instanceof Object[]) {
			sb.append('[');
			boolean first = true;
			for (Object o : Attributes.list(v)) {
				if (!first) sb.append(',');
				first = false;
				json(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Filter) json(sb, v.toString());
		else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("objectType", _objectType);
		p.put("size", _size);
		p.put("attributes", _attributes);
	}
}
