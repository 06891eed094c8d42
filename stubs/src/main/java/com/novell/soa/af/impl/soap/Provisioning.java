// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

import java.rmi.RemoteException;

/** Port of the provisioning service. */
public interface Provisioning extends java.rmi.Remote {
	String start(String processId, String recipient, DataItemArray items) throws AdminException, RemoteException;

	Process getProcess(String requestId) throws AdminException, RemoteException;
}
