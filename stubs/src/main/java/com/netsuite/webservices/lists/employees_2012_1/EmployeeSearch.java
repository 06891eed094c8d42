// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.lists.employees_2012_1;

public class EmployeeSearch extends com.netsuite.webservices.platform.core_2012_1.SearchRecord {
	private com.netsuite.webservices.platform.common_2012_1.EmployeeSearchBasic basic;

	public com.netsuite.webservices.platform.common_2012_1.EmployeeSearchBasic getBasic() { return basic; }
	public void setBasic(com.netsuite.webservices.platform.common_2012_1.EmployeeSearchBasic basic) { this.basic = basic; }
}
