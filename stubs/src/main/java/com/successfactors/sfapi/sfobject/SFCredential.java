// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class SFCredential {
	private String companyId;
	private String username;
	private String password;

	public String getCompanyId() { return companyId; }
	public void setCompanyId(String value) { this.companyId = value; }
	public String getUsername() { return username; }
	public void setUsername(String value) { this.username = value; }
	public String getPassword() { return password; }
	public void setPassword(String value) { this.password = value; }
}
