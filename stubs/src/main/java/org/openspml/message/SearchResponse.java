// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

import java.util.ArrayList;
import java.util.List;

public class SearchResponse extends SpmlResponse {
	private final List<SearchResult> results = new ArrayList<SearchResult>();

	public List<SearchResult> getResults() { return results; }
}
