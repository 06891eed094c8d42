// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1.types;

public class SearchStringFieldOperator {
	private final String value;

	public static final SearchStringFieldOperator is = new SearchStringFieldOperator("is");
	public static final SearchStringFieldOperator isNot = new SearchStringFieldOperator("isNot");
	public static final SearchStringFieldOperator contains = new SearchStringFieldOperator("contains");
	public static final SearchStringFieldOperator startsWith = new SearchStringFieldOperator("startsWith");

	protected SearchStringFieldOperator(String value) { this.value = value; }

	public String getValue() { return value; }

	/**
	 * Any string gives a new operator in this stub, whereas Axis 1's generated fromString throws
	 * IllegalArgumentException for undeclared values.
	 */
	public static SearchStringFieldOperator fromString(String value) { return new SearchStringFieldOperator(value); }

	public String toString() { return value; }

	public boolean equals(Object o) { return o instanceof SearchStringFieldOperator && value.equals(((SearchStringFieldOperator) o).value); }

	public int hashCode() { return value.hashCode(); }
}
