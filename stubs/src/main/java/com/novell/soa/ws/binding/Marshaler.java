// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.binding;

import java.io.IOException;

public interface Marshaler {
	void serialize(OutputStream os, Object object) throws IOException;
	Object deserialize(InputStream is, Class javaType) throws IOException;
	Attribute[] getAttributes(Object object);
	String getMechanismType();
}
