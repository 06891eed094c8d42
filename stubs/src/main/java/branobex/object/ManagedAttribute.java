// Stand-in for the host platform API class branobex.object.ManagedAttribute (a group or entitlement known to the host).
package branobex.object;

public class ManagedAttribute extends BranoBexObject {

	private Application _application;
	private String _attribute;
	private String _value;
	private Attributes<String, Object> _attributes = new Attributes<String, Object>();

	public Application getApplication() { return _application; }
	public void setApplication(Application a) { _application = a; }
	public String getAttribute() { return _attribute; }
	public void setAttribute(String a) { _attribute = a; }
	public String getValue() { return _value; }
	public void setValue(String v) { _value = v; }
	public String getNativeIdentity() { return _value; }
	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> a) { _attributes = (a != null) ? a : new Attributes<String, Object>(); }
	public Object getAttribute(String name) { return _attributes.get(name); }
	public void setAttribute(String name, Object value) { _attributes.put(name, value); }
}
