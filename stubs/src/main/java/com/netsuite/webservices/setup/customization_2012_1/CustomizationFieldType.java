// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.setup.customization_2012_1;

public class CustomizationFieldType {
	private final String value;

	public static final CustomizationFieldType checkBox = new CustomizationFieldType("_checkBox");
	public static final CustomizationFieldType currency = new CustomizationFieldType("_currency");
	public static final CustomizationFieldType date = new CustomizationFieldType("_date");
	public static final CustomizationFieldType datetime = new CustomizationFieldType("_datetime");
	public static final CustomizationFieldType decimalNumber = new CustomizationFieldType("_decimalNumber");
	public static final CustomizationFieldType eMailAddress = new CustomizationFieldType("_eMailAddress");
	public static final CustomizationFieldType freeFormText = new CustomizationFieldType("_freeFormText");
	public static final CustomizationFieldType hyperlink = new CustomizationFieldType("_hyperlink");
	public static final CustomizationFieldType integerNumber = new CustomizationFieldType("_integerNumber");
	public static final CustomizationFieldType listRecord = new CustomizationFieldType("_listRecord");
	public static final CustomizationFieldType longText = new CustomizationFieldType("_longText");
	public static final CustomizationFieldType multipleSelect = new CustomizationFieldType("_multipleSelect");
	public static final CustomizationFieldType percent = new CustomizationFieldType("_percent");
	public static final CustomizationFieldType phoneNumber = new CustomizationFieldType("_phoneNumber");
	public static final CustomizationFieldType timeOfDay = new CustomizationFieldType("_timeOfDay");

	protected CustomizationFieldType(String value) { this.value = value; }

	public String getValue() { return value; }

	/**
	 * This accepts any string and builds a new instance. The generated Axis enumeration instead
	 * returns the matching constant and throws IllegalArgumentException for an unknown value.
	 */
	public static CustomizationFieldType fromString(String value) { return new CustomizationFieldType(value); }

	public String toString() { return value; }

	/**
	 * Equality compares the string values here. The generated Axis enumeration compares identity.
	 */
	public boolean equals(Object o) { return o instanceof CustomizationFieldType && value.equals(((CustomizationFieldType) o).value); }

	public int hashCode() { return value.hashCode(); }
}
