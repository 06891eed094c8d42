// Stand-in for the host platform API class branobex.api.Correlator (finds stored accounts and groups by an attribute value).
package branobex.api;

import java.util.Objects;

import branobex.object.Application;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.tools.GeneralException;

public class Correlator {

	private final BranoBexContext _context;

	public Correlator(BranoBexContext context) {
		_context = context;
	}

	// Links here carry no instance, so the instance is not compared.
	public Link findLinkByAttribute(Application app, String instance, String attribute, Object value) throws GeneralException {
		for (Link link : _context.getObjects(Link.class)) {
			if (app != null && (link.getApplication() == null || !Objects.equals(app.getName(), link.getApplication().getName()))) continue;
			if (link.getAttributes() != null && Objects.equals(value, link.getAttributes().get(attribute))) return link;
		}
		return null;
	}

	public ManagedAttribute findAccountGroupByAttribute(Application app, String attribute, Object value) throws GeneralException {
		for (ManagedAttribute group : _context.getObjects(ManagedAttribute.class)) {
			if (app != null && (group.getApplication() == null || !Objects.equals(app.getName(), group.getApplication().getName()))) continue;
			if (group.getAttributes() != null && Objects.equals(value, group.getAttributes().get(attribute))) return group;
		}
		return null;
	}
}
