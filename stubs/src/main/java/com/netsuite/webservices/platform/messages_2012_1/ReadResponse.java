// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.messages_2012_1;

public class ReadResponse {
	private com.netsuite.webservices.platform.core_2012_1.Status status;
	private com.netsuite.webservices.platform.core_2012_1.Record record;

	public com.netsuite.webservices.platform.core_2012_1.Status getStatus() { return status; }
	public void setStatus(com.netsuite.webservices.platform.core_2012_1.Status status) { this.status = status; }
	public com.netsuite.webservices.platform.core_2012_1.Record getRecord() { return record; }
	public void setRecord(com.netsuite.webservices.platform.core_2012_1.Record record) { this.record = record; }
}
