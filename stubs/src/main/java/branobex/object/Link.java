// Stand-in for the host platform API class branobex.object.Link (an identity's account on an application).
package branobex.object;

public class Link extends BranoBexObject {

	private Application _application;
	private String _nativeIdentity;
	private Attributes<String, Object> _attributes = new Attributes<String, Object>();

	public Application getApplication() { return _application; }
	public void setApplication(Application a) { _application = a; }
	public String getNativeIdentity() { return _nativeIdentity; }
	public void setNativeIdentity(String s) { _nativeIdentity = s; }
	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> a) { _attributes = (a != null) ? a : new Attributes<String, Object>(); }
	public Object getAttribute(String name) { return _attributes.get(name); }
	public void setAttribute(String name, Object value) { _attributes.put(name, value); }
}
