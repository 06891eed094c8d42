// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

public class Attribute {
	private final String name;
	private final Object value;

	public Attribute(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public Object getValue() { return value; }
}
