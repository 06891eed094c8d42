// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.binding;

import java.io.IOException;

/** Writes the elements of a message body in order. */
public interface OutputStream {
	void writeObject(Object object, String ns, String name, String typeNs, String typeName) throws IOException;
	void writeContent(String content) throws IOException;
}
