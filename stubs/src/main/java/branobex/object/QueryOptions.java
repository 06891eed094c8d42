// Stand-in for the host platform API class branobex.object.QueryOptions (filters of an object search).
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class QueryOptions {

	private List<Filter> _filters = new ArrayList<Filter>();

	public QueryOptions() {
	}

	public QueryOptions(Filter... filters) {
		for (Filter f : filters) add(f);
	}

	public void add(Filter f) { if (f != null) _filters.add(f); }
	public List<Filter> getFilters() { return _filters; }
	public void setFilters(List<Filter> l) { _filters = (l != null) ? l : new ArrayList<Filter>(); }
}
