// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.portable;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;

/** A SOAP fault returned by the server: its code, string and detail body. */
public class ApplicationException extends Exception {
	private final QName qname;
	private final ClientResponse detail;

	public ApplicationException(QName qname, String faultString, ClientResponse detail) {
		super(faultString);
		this.qname = qname;
		this.detail = detail;
	}

	public QName getQName() {
		return qname;
	}

	public String getFaultString() {
		return getMessage();
	}

	public ClientResponse getInputStream() {
		return detail;
	}

	public Object getDetail() throws java.io.IOException {
		return detail == null ? null : detail.peek();
	}

	public static RemoteException mapToRemote(Throwable t) {
		if (t instanceof RemoteException)
			return (RemoteException) t;
		return new RemoteException(t.getMessage() == null ? t.toString() : t.getMessage(), t);
	}
}
