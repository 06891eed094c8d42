// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the search base, attribute names and filter terms; setAttributes stores a copy of its
 * list.
 */
public class SearchRequest extends SpmlRequest {
	private String searchBase;
	private List<String> attributeNames = new ArrayList<String>();
	private final List<FilterTerm> filterTerms = new ArrayList<FilterTerm>();

	public String getSearchBase() { return searchBase; }
	public void setSearchBase(String searchBase) { this.searchBase = searchBase; }
	public void addAttribute(String name) { attributeNames.add(name); }
	public void setAttributes(List<String> names) { attributeNames = new ArrayList<String>(names); }
	public List<String> getAttributeNames() { return attributeNames; }
	public void addFilterTerm(FilterTerm term) { filterTerms.add(term); }
	public List<FilterTerm> getFilterTerms() { return filterTerms; }
}
