// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class SearchStringField {
	private com.netsuite.webservices.platform.core_2012_1.types.SearchStringFieldOperator operator;
	private String searchValue;

	public com.netsuite.webservices.platform.core_2012_1.types.SearchStringFieldOperator getOperator() { return operator; }
	public void setOperator(com.netsuite.webservices.platform.core_2012_1.types.SearchStringFieldOperator operator) { this.operator = operator; }
	public String getSearchValue() { return searchValue; }
	public void setSearchValue(String searchValue) { this.searchValue = searchValue; }
}
