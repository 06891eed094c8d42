// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class BooleanCustomFieldRef extends CustomFieldRef {
	private boolean value;

	public boolean isValue() { return value; }
	public void setValue(boolean value) { this.value = value; }
}
