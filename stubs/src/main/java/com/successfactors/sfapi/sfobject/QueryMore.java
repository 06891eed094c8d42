// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class QueryMore {
	private String querySessionId;

	public String getQuerySessionId() { return querySessionId; }
	public void setQuerySessionId(String value) { this.querySessionId = value; }
}
