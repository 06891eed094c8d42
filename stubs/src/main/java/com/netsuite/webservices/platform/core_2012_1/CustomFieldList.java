// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class CustomFieldList {
	private CustomFieldRef[] customField;

	public CustomFieldRef[] getCustomField() { return customField; }
	public void setCustomField(CustomFieldRef[] customField) { this.customField = customField; }
}
