// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class LoginResponse {
	private LoginResult result;

	public LoginResult getResult() { return result; }
	public void setResult(LoginResult value) { this.result = value; }
}
