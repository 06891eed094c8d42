// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.portable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import com.novell.soa.ws.binding.DefaultTypeMappingRegistry;
import com.novell.soa.ws.binding.OutputStream;

/**
 * A request message being built. The body elements are kept as objects (the transport here is
 * in-process), in the order written.
 */
public class ClientRequest implements OutputStream {
	final List<QName> names = new ArrayList<QName>();
	final List<Object> values = new ArrayList<Object>();
	String action;
	private int open;

	public void setAction(String action) {
		this.action = action;
	}

	public void setEncodingStyleURI(String uri) {
	}

	public void setTypeMappingRegistry(DefaultTypeMappingRegistry registry) {
	}

	public void startEnvelope() {
		open++;
	}

	public void startBody() {
		open++;
	}

	public void endBody() {
		open--;
	}

	public void endEnvelope() {
		open--;
	}

	boolean isComplete() {
		return open == 0 && !values.isEmpty();
	}

	public void writeObject(Object object, String ns, String name, String typeNs, String typeName) {
		names.add(new QName(ns, name));
		values.add(object);
	}

	public void writeContent(String content) {
		names.add(null);
		values.add(content);
	}
}
