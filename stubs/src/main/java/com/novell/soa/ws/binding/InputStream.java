// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.binding;

import java.io.IOException;
import javax.xml.namespace.QName;

/** Reads the elements of a message body in order. */
public interface InputStream {
	QName peek() throws IOException;
	Object readObject(Class type, String ns, String name, String typeNs, String typeName) throws IOException;
	String readContent() throws IOException;
	void setObject(Object parent, Object object);
	void setEncodingStyleURI(String uri);
	void setTypeMappingRegistry(DefaultTypeMappingRegistry registry);
	void close() throws IOException;
}
