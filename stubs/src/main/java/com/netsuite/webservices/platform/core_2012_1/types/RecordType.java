// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1.types;

public class RecordType {
	private final String value;

	public static final RecordType employee = new RecordType("employee");
	public static final RecordType entityCustomField = new RecordType("entityCustomField");

	protected RecordType(String value) { this.value = value; }

	public String getValue() { return value; }

	public static RecordType fromString(String value) { return new RecordType(value); }

	public String toString() { return value; }

	public boolean equals(Object o) { return o instanceof RecordType && value.equals(((RecordType) o).value); }

	public int hashCode() { return value.hashCode(); }
}
