// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

public class Modification {
	private final String name;
	private final Object value;
	private String operation = "replace";

	public Modification(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public Object getValue() { return value; }
	public String getOperation() { return operation; }
	public void setOperation(String operation) { this.operation = operation; }
}
