// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class IsValidSessionResponse {
	private boolean result;

	public boolean getResult() { return result; }
	public void setResult(boolean value) { this.result = value; }
}
