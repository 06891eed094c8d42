// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class StringCustomFieldRef extends CustomFieldRef {
	private String value;

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
