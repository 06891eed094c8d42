// Stand-in for the host platform API class branobex.object.Configuration (the host's named settings objects).
package branobex.object;

import java.util.Map;

public class Configuration extends BranoBexObject {

	public static final String OBJ_NAME = "SystemConfiguration";

	private static final Configuration SYSTEM = new Configuration(OBJ_NAME);

	private Attributes<String, Object> _attributes = new Attributes<String, Object>();

	public Configuration() {
	}

	public Configuration(String name) {
		_name = name;
	}

	// The one system configuration of this process.
	public static Configuration getSystemConfig() { return SYSTEM; }

	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> a) { _attributes = (a != null) ? a : new Attributes<String, Object>(); }
	public Object get(String name) { return _attributes.get(name); }
	public void put(String name, Object value) { _attributes.put(name, value); }
	public String getString(String name) { return _attributes.getString(name); }
	public boolean getBoolean(String name) { return _attributes.getBoolean(name); }
	public boolean getBoolean(String name, boolean dflt) { return _attributes.getBoolean(name, dflt); }

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("attributes", _attributes);
	}
}
