// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.binding;

/** An XML attribute of a marshalled element. */
public class Attribute {
	public String name;
	public String value;
}
