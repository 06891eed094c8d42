// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.impl.mapping;

/** Base of the marshalers of simple (text-only) XML types. */
public class AnySimpleTypeMarshaler {
	public static void validate(String val) {
		if (val == null)
			throw new IllegalArgumentException("simple type value is null");
	}
}
