// Stand-in for the host platform class branobex.scim.common.ListResponse (a SCIM ListResponse: one page of resources).
package branobex.scim.common;

import java.util.ArrayList;
import java.util.List;

public class ListResponse<T> {

	private final List<T> _resources = new ArrayList<T>();
	Integer _totalResults;

	public void addResource(T resource) { _resources.add(resource); }
	public List<T> getResources() { return _resources; }

	public int getTotalResults() { return _totalResults != null ? _totalResults : _resources.size(); }
}
