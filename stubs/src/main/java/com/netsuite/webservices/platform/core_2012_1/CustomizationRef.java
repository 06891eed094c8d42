// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class CustomizationRef extends BaseRef {
	private String internalId;
	private com.netsuite.webservices.platform.core_2012_1.types.RecordType type;

	public String getInternalId() { return internalId; }
	public void setInternalId(String internalId) { this.internalId = internalId; }
	public com.netsuite.webservices.platform.core_2012_1.types.RecordType getType() { return type; }
	public void setType(com.netsuite.webservices.platform.core_2012_1.types.RecordType type) { this.type = type; }
}
