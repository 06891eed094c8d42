// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.messages_2012_1;

public class SearchPreferences {
	private Boolean bodyFieldsOnly;
	private Integer pageSize;

	public Boolean getBodyFieldsOnly() { return bodyFieldsOnly; }
	public void setBodyFieldsOnly(Boolean bodyFieldsOnly) { this.bodyFieldsOnly = bodyFieldsOnly; }
	public Integer getPageSize() { return pageSize; }
	public void setPageSize(Integer pageSize) { this.pageSize = pageSize; }
}
