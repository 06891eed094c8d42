// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.lists.employees_2012_1;

public class EmployeeRoles {
	private com.netsuite.webservices.platform.core_2012_1.RecordRef selectedRole;

	public com.netsuite.webservices.platform.core_2012_1.RecordRef getSelectedRole() { return selectedRole; }
	public void setSelectedRole(com.netsuite.webservices.platform.core_2012_1.RecordRef selectedRole) { this.selectedRole = selectedRole; }
}
