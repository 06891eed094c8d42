// Stand-in for the host platform API class branobex.search.ResourceObjectMatcher (evaluates a Filter against a ResourceObject).
package branobex.search;

import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

public class ResourceObjectMatcher extends MapMatcher {

	public ResourceObjectMatcher(Filter filter) {
		super(filter);
	}

	// Properties are the object's attributes; identity, displayName and objectType name the object's own fields.
	public boolean matches(final ResourceObject ro) throws GeneralException {
		if (ro == null) return false;
		return matches(_filter, new ValueSource() {
			public Object get(String p) {
				if (ro.getAttributes() != null && ro.getAttributes().containsKey(p)) return ro.getAttributes().get(p);
				if ("identity".equals(p) || "nativeIdentity".equals(p)) return ro.getIdentity();
				if ("displayName".equals(p)) return ro.getDisplayName();
				if ("objectType".equals(p)) return ro.getObjectType();
				return lookup(ro.getAttributes(), p);
			}
		});
	}
}
