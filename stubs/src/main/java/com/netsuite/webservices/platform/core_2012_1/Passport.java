// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class Passport {
	private String email;
	private String password;
	private String account;
	private RecordRef role;

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }
	public RecordRef getRole() { return role; }
	public void setRole(RecordRef role) { this.role = role; }
}
