// Stand-in for the host platform API class branobex.object.IntegrationConfig (settings of an integration with another provisioning system).
package branobex.object;

import java.util.List;

public class IntegrationConfig extends ProvisioningConfig {

	private Attributes<String, Object> _attributes = new Attributes<String, Object>();

	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Attributes<String, Object> a) { _attributes = (a != null) ? a : new Attributes<String, Object>(); }
	public Object get(String name) { return _attributes.get(name); }
	public void put(String name, Object value) { _attributes.put(name, value); }
	public String getString(String name) { return _attributes.getString(name); }
	public boolean getBoolean(String name) { return _attributes.getBoolean(name); }
	public List<String> getStringList(String name) { return _attributes.getStringList(name); }
}
