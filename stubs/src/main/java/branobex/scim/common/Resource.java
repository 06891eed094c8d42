// Stand-in for the host platform class branobex.scim.common.Resource (one SCIM resource: its attributes as JSON-like values).
package branobex.scim.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Resource {

	public static class Meta {
		private String _resourceType;
		public String getResourceType() { return _resourceType; }
		public void setResourceType(String resourceType) { _resourceType = resourceType; }
	}

	private final Meta _meta = new Meta();
	Map<String, Object> _attributes = new LinkedHashMap<String, Object>();
	final List<String> _schemas = new ArrayList<String>();

	public Meta getMeta() { return _meta; }
	public List<String> getSchemas() { return _schemas; }
	public Map<String, Object> getAttributes() { return _attributes; }
	public Object getAttribute(String name) { return _attributes.get(name); }
	public void setAttribute(String name, Object value) { _attributes.put(name, value); }
}
