// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.portable;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.nidm.IdentityVault;

/**
 * Base of the generated client stubs. _invoke carries the request to the identity vault the
 * endpoint address names (a file: URL of the vault's directory, then the service path).
 */
public class Stub implements javax.xml.rpc.Stub {
	private final Map<String, Object> properties = new HashMap<String, Object>();
	protected final List handlerChain;

	public Stub(String xsdNamespace, String protocol, List handlerChain) {
		this.handlerChain = handlerChain;
	}

	public void _setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object _getProperty(String name) {
		return properties.get(name);
	}

	public Iterator _getPropertyNames() {
		return properties.keySet().iterator();
	}

	protected ClientRequest _createClientRequest() {
		return new ClientRequest();
	}

	protected ClientResponse _invoke(ClientRequest request) throws RemoteException, ApplicationException {
		if (!request.isComplete())
			throw new RemoteException("request envelope is not complete");
		return vault().handle(request.action, request.names.get(0), request.values.get(0));
	}

	/** The vault of the endpoint address, after checking the basic-auth credentials. */
	protected IdentityVault vault() throws RemoteException {
		String url = (String) properties.get(ENDPOINT_ADDRESS_PROPERTY);
		IdentityVault v = IdentityVault.open(url);
		v.login((String) properties.get(USERNAME_PROPERTY), (String) properties.get(PASSWORD_PROPERTY));
		return v;
	}
}
