// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

/**
 * Unlike the Axis 1 generated bean, this stub has no equals, hashCode or type metadata, so results
 * compare by identity.
 */
public class SearchResult {
	private Status status;
	private Integer totalRecords;
	private Integer pageSize;
	private Integer totalPages;
	private Integer pageIndex;
	private String searchId;
	private RecordList recordList;

	public Status getStatus() { return status; }
	public void setStatus(Status status) { this.status = status; }
	public Integer getTotalRecords() { return totalRecords; }
	public void setTotalRecords(Integer totalRecords) { this.totalRecords = totalRecords; }
	public Integer getPageSize() { return pageSize; }
	public void setPageSize(Integer pageSize) { this.pageSize = pageSize; }
	public Integer getTotalPages() { return totalPages; }
	public void setTotalPages(Integer totalPages) { this.totalPages = totalPages; }
	public Integer getPageIndex() { return pageIndex; }
	public void setPageIndex(Integer pageIndex) { this.pageIndex = pageIndex; }
	public String getSearchId() { return searchId; }
	public void setSearchId(String searchId) { this.searchId = searchId; }
	public RecordList getRecordList() { return recordList; }
	public void setRecordList(RecordList recordList) { this.recordList = recordList; }
}
