// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class GetCustomizationIdResult {
	private Status status;
	private Integer totalRecords;
	private CustomizationRefList customizationRefList;

	public Status getStatus() { return status; }
	public void setStatus(Status status) { this.status = status; }
	public Integer getTotalRecords() { return totalRecords; }
	public void setTotalRecords(Integer totalRecords) { this.totalRecords = totalRecords; }
	public CustomizationRefList getCustomizationRefList() { return customizationRefList; }
	public void setCustomizationRefList(CustomizationRefList customizationRefList) { this.customizationRefList = customizationRefList; }
}
