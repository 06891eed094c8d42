// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

public class StringArray implements java.io.Serializable {
	private String[] string;

	public StringArray() {
	}

	public StringArray(String[] string) {
		this.string = string;
	}

	public String[] getString() {
		return string;
	}
}
