// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
	private final Identifier identifier;
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	public SearchResult(Identifier identifier) { this.identifier = identifier; }

	public Identifier getIdentifier() { return identifier; }
	public List<Attribute> getAttributes() { return attributes; }
}
