// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.lists.employees_2012_1;

public class EmployeeRolesList {
	private EmployeeRoles[] roles;
	private Boolean replaceAll;

	public EmployeeRoles[] getRoles() { return roles; }
	public void setRoles(EmployeeRoles[] roles) { this.roles = roles; }
	public Boolean getReplaceAll() { return replaceAll; }
	public void setReplaceAll(Boolean replaceAll) { this.replaceAll = replaceAll; }
	public EmployeeRoles getRoles(int i) { return roles[i]; }
}
