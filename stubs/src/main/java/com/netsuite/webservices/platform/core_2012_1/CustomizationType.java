// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class CustomizationType {
	private com.netsuite.webservices.platform.core_2012_1.types.GetCustomizationType getCustomizationType;

	public com.netsuite.webservices.platform.core_2012_1.types.GetCustomizationType getGetCustomizationType() { return getCustomizationType; }
	public void setGetCustomizationType(com.netsuite.webservices.platform.core_2012_1.types.GetCustomizationType getCustomizationType) { this.getCustomizationType = getCustomizationType; }
}
