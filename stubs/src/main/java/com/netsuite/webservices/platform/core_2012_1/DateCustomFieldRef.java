// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class DateCustomFieldRef extends CustomFieldRef {
	private java.util.Calendar value;

	public java.util.Calendar getValue() { return value; }
	public void setValue(java.util.Calendar value) { this.value = value; }
}
