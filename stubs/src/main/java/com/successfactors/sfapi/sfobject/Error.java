// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class Error {
	private String errorCode;
	private String errorMessage;

	public String getErrorCode() { return errorCode; }
	public void setErrorCode(String value) { this.errorCode = value; }
	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(String value) { this.errorMessage = value; }
}
