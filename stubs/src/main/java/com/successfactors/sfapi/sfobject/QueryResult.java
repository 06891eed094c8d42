// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class QueryResult {
	private String querySessionId;
	private boolean hasMore;
	private int numResults;
	private SFObject[] sfobject;

	public String getQuerySessionId() { return querySessionId; }
	public void setQuerySessionId(String value) { this.querySessionId = value; }
	public boolean getHasMore() { return hasMore; }
	public void setHasMore(boolean value) { this.hasMore = value; }
	public int getNumResults() { return numResults; }
	public void setNumResults(int value) { this.numResults = value; }
	public SFObject[] getSfobject() { return sfobject; }
	public void setSfobject(SFObject[] value) { this.sfobject = value; }
}
