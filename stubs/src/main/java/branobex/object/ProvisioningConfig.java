// Stand-in for the host platform API class branobex.object.ProvisioningConfig (the managed resources of an application).
package branobex.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProvisioningConfig extends BranoBexObject {

	private List<ManagedResource> _managedResources = new ArrayList<ManagedResource>();

	public ProvisioningConfig() {
	}

	public List<ManagedResource> getManagedResources() { return _managedResources; }
	public void setManagedResources(List<ManagedResource> l) { _managedResources = (l != null) ? l : new ArrayList<ManagedResource>(); }
	public void add(ManagedResource r) { if (r != null) _managedResources.add(r); }

	// Looked up by local name or by the name of its application.
	public ManagedResource getManagedResource(String localName) {
		if (localName == null) return null;
		for (ManagedResource r : _managedResources)
			if (localName.equals(r.getLocalName()) || (r.getApplication() != null && localName.equals(r.getApplication().getName()))) return r;
		return null;
	}

	// Looked up by remote resource name.
	public ManagedResource getRemoteManagedResource(String name) {
		if (name == null) return null;
		for (ManagedResource r : _managedResources) if (name.equals(r.getName())) return r;
		return null;
	}

	protected void xmlProps(Map<String, Object> p) {
		super.xmlProps(p);
		p.put("managedResources", _managedResources);
	}
}
