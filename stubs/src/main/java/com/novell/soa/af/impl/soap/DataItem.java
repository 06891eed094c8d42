// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

/** A named input of a provisioning request, with its values. */
public class DataItem implements java.io.Serializable {
	private String name;
	private StringArray value;

	public DataItem(String name, StringArray value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public StringArray getValue() {
		return value;
	}
}
