// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

public class Identifier {
	private final String id;

	public Identifier(String id) { this.id = id; }

	public String getId() { return id; }
}
