// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class CustomizationRefList {
	private CustomizationRef[] customizationRef;

	public CustomizationRef[] getCustomizationRef() { return customizationRef; }
	public void setCustomizationRef(CustomizationRef[] customizationRef) { this.customizationRef = customizationRef; }
}
