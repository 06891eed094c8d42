// Stand-in for the host platform API class branobex.object.ManagedResource (a remote resource an application manages, with name mappings).
package branobex.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManagedResource extends BranoBexObject {

	// An attribute's remote name and its local name.
	public static class ResourceAttribute extends BranoBexObject {
		private String _localName;

		public ResourceAttribute() {
		}

		public ResourceAttribute(String name, String localName) {
			_name = name;
			_localName = localName;
		}

		public String getLocalName() { return _localName; }
		public void setLocalName(String n) { _localName = n; }

		protected void xmlProps(Map<String, Object> p) {
			p.put("name", _name);
			p.put("localName", _localName);
		}
	}

	private String _localName;
	private Application _application;
	private List<ResourceAttribute> _resourceAttributes;

	public ManagedResource() {
	}

	public String getResourceName() { return _name; }
	public String getLocalName() { return _localName; }
	public void setLocalName(String n) { _localName = n; }
	public Application getApplication() { return _application; }
	public void setApplication(Application a) { _application = a; }
	public List<ResourceAttribute> getResourceAttributes() { return _resourceAttributes; }
	public void setResourceAttributes(List<ResourceAttribute> l) { _resourceAttributes = l; }
	public boolean hasResourceAttributes() { return _resourceAttributes != null && !_resourceAttributes.isEmpty(); }
	public void add(ResourceAttribute a) {
		if (_resourceAttributes == null) _resourceAttributes = new ArrayList<ResourceAttribute>();
		_resourceAttributes.add(a);
	}
	// Looked up by local name.
	public ResourceAttribute getResourceAttribute(String localName) {
		if (_resourceAttributes != null && localName != null)
			for (ResourceAttribute a : _resourceAttributes) if (localName.equals(a.getLocalName())) return a;
		return null;
	}
	// Looked up by remote name.
	public ResourceAttribute getRemoteResourceAttribute(String name) {
		if (_resourceAttributes != null && name != null)
			for (ResourceAttribute a : _resourceAttributes) if (name.equals(a.getName())) return a;
		return null;
	}

	protected void xmlProps(Map<String, Object> p) {
		p.put("name", _name);
		p.put("localName", _localName);
		p.put("application", (_application != null) ? _application.getName() : null);
		p.put("resourceAttributes", _resourceAttributes);
	}
}
