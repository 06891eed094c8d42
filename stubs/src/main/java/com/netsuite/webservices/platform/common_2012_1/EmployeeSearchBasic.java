// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.common_2012_1;

public class EmployeeSearchBasic extends com.netsuite.webservices.platform.core_2012_1.SearchRecord {
	private com.netsuite.webservices.platform.core_2012_1.SearchStringField entityId;
	private com.netsuite.webservices.platform.core_2012_1.SearchStringField email;

	public com.netsuite.webservices.platform.core_2012_1.SearchStringField getEntityId() { return entityId; }
	public void setEntityId(com.netsuite.webservices.platform.core_2012_1.SearchStringField entityId) { this.entityId = entityId; }
	public com.netsuite.webservices.platform.core_2012_1.SearchStringField getEmail() { return email; }
	public void setEmail(com.netsuite.webservices.platform.core_2012_1.SearchStringField email) { this.email = email; }
}
