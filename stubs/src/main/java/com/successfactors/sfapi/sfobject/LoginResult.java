// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class LoginResult {
	private String sessionId;
	private Error[] error;

	public String getSessionId() { return sessionId; }
	public void setSessionId(String value) { this.sessionId = value; }
	public Error[] getError() { return error; }
	public void setError(Error[] value) { this.error = value; }
}
