// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.messages_2012_1;

public class WriteResponse {
	private com.netsuite.webservices.platform.core_2012_1.Status status;
	private com.netsuite.webservices.platform.core_2012_1.BaseRef baseRef;

	public com.netsuite.webservices.platform.core_2012_1.Status getStatus() { return status; }
	public void setStatus(com.netsuite.webservices.platform.core_2012_1.Status status) { this.status = status; }
	public com.netsuite.webservices.platform.core_2012_1.BaseRef getBaseRef() { return baseRef; }
	public void setBaseRef(com.netsuite.webservices.platform.core_2012_1.BaseRef baseRef) { this.baseRef = baseRef; }
}
