// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1.types;

public class GetCustomizationType {
	private final String value;

	public static final GetCustomizationType entityCustomField = new GetCustomizationType("entityCustomField");

	protected GetCustomizationType(String value) { this.value = value; }

	public String getValue() { return value; }

	public static GetCustomizationType fromString(String value) { return new GetCustomizationType(value); }

	public String toString() { return value; }

	public boolean equals(Object o) { return o instanceof GetCustomizationType && value.equals(((GetCustomizationType) o).value); }

	public int hashCode() { return value.hashCode(); }
}
