// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

public class FilterTerm {
	private final String type;
	private String name;
	private String value;

	public FilterTerm(String type) { this.type = type; }

	public String getType() { return type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
