// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

import java.rmi.RemoteException;

import com.novell.soa.ws.portable.Stub;

/** The service the JNDI name resolves to; its port carries the calls to the identity vault. */
public class ProvisioningServiceImpl implements ProvisioningService {
	public Provisioning getProvisioningPort() {
		return new Port();
	}

	static class Port extends Stub implements Provisioning {
		Port() {
			super("http://www.w3.org/2001/XMLSchema", "soap", null);
		}

		public String start(String processId, String recipient, DataItemArray items) throws AdminException, RemoteException {
			return vault().start(processId, recipient, items);
		}

		public Process getProcess(String requestId) throws AdminException, RemoteException {
			return vault().getProcess(requestId);
		}
	}
}
