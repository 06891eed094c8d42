// Stand-in for the host platform API class branobex.object.Identity (a person known to the host, with accounts).
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class Identity extends BranoBexObject {

	private String _displayName;
	private List<Link> _links = new ArrayList<Link>();

	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String s) { _displayName = s; }

	public List<Link> getLinks() { return _links; }
	public void setLinks(List<Link> l) { _links = (l != null) ? l : new ArrayList<Link>(); }
	public void add(Link l) { if (l != null) _links.add(l); }
}
