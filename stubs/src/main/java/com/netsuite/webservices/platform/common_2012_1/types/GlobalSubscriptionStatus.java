// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.common_2012_1.types;

/**
 * fromString takes any value and builds a new instance; Axis 1 enums throw
 * IllegalArgumentException for unknown values.
 */
public class GlobalSubscriptionStatus {
	private final String value;

	public static final GlobalSubscriptionStatus confirmedOptIn = new GlobalSubscriptionStatus("_confirmedOptIn");
	public static final GlobalSubscriptionStatus confirmedOptOut = new GlobalSubscriptionStatus("_confirmedOptOut");
	public static final GlobalSubscriptionStatus softOptIn = new GlobalSubscriptionStatus("_softOptIn");
	public static final GlobalSubscriptionStatus softOptOut = new GlobalSubscriptionStatus("_softOptOut");

	protected GlobalSubscriptionStatus(String value) { this.value = value; }

	public String getValue() { return value; }

	public static GlobalSubscriptionStatus fromString(String value) { return new GlobalSubscriptionStatus(value); }

	public String toString() { return value; }

	public boolean equals(Object o) { return o instanceof GlobalSubscriptionStatus && value.equals(((GlobalSubscriptionStatus) o).value); }

	public int hashCode() { return value.hashCode(); }
}
