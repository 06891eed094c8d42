// Stand-in for the host platform API class branobex.object.Server (a host server of the platform).
package branobex.object;

public class Server extends BranoBexObject {

	private boolean _inactive;
	private Attributes<String, Object> _attributes = new Attributes<String, Object>();

	public boolean isInactive() { return _inactive; }
	public void setInactive(boolean b) { _inactive = b; }
	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> a) { _attributes = (a != null) ? a : new Attributes<String, Object>(); }
	public Object get(String name) { return _attributes.get(name); }
	public void put(String name, Object value) { _attributes.put(name, value); }
	public int getInt(String name) { return _attributes.getInt(name); }
}
