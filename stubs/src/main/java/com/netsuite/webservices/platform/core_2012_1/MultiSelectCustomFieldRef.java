// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class MultiSelectCustomFieldRef extends CustomFieldRef {
	private ListOrRecordRef[] value;

	public ListOrRecordRef[] getValue() { return value; }
	public void setValue(ListOrRecordRef[] value) { this.value = value; }
}
