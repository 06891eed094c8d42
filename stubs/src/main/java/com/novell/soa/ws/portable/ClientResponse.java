// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.portable;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import com.novell.soa.ws.binding.DefaultTypeMappingRegistry;
import com.novell.soa.ws.binding.InputStream;

/** A response (or fault detail) message: its body elements, read in order. */
public class ClientResponse implements InputStream {
	private final List<QName> names = new ArrayList<QName>();
	private final List<Object> values = new ArrayList<Object>();
	private int pos;
	private boolean closed;
	Object current;

	public ClientResponse add(QName name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public QName peek() {
		return pos < names.size() ? names.get(pos) : null;
	}

	/** The next element, when its name matches; null when the next element has another name. */
	public Object readObject(Class type, String ns, String name, String typeNs, String typeName) throws IOException {
		if (closed || pos >= values.size())
			throw new EOFException("no more elements, expected " + name);
		if (!new QName(ns, name).equals(names.get(pos)))
			return null;
		Object v = values.get(pos++);
		if (v != null && !type.isInstance(v))
			throw new IOException("element " + name + " is a " + v.getClass().getName() + ", not " + type.getName());
		return v;
	}

	public String readContent() throws IOException {
		if (pos >= values.size())
			throw new EOFException("no content");
		return String.valueOf(values.get(pos++));
	}

	public void setObject(Object parent, Object object) {
		current = object;
	}

	public void setEncodingStyleURI(String uri) {
	}

	public void setTypeMappingRegistry(DefaultTypeMappingRegistry registry) {
	}

	public void close() throws IOException {
		closed = true;
	}
}
