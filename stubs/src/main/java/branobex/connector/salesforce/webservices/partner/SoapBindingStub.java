// Stand-in for the Axis 1 client class generated from the CRM partner WSDL (not served by any registry).
// Its calls go to the in-memory org (Org) instead of a web service.
package branobex.connector.salesforce.webservices.partner;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class SoapBindingStub {
	public static final String ENDPOINT_ADDRESS_PROPERTY = "javax.xml.rpc.service.endpoint.address";

	private Org org;
	private final Map<String, Object> headers = new HashMap<String, Object>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private int timeout;

	public SoapBindingStub(URL url) throws Exception {
		this.org = Org.open(url);
	}

	public void _setProperty(String name, Object value) {
		properties.put(name, value);
		if (ENDPOINT_ADDRESS_PROPERTY.equals(name) && value != null) {
			try {
				org = Org.open(new URL(value.toString()));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid endpoint " + value, e);
			}
		}
	}

	public void setHeader(String namespace, String partName, Object headerValue) {
		headers.put(partName, headerValue);
	}

	/**
	 * The timeout is only stored in this stub and never applied to any call, while Axis uses it as
	 * the time limit for each request.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public LoginResult login(String username, String password) throws RemoteException {
		return org.login(username, password);
	}

	/**
	 * Logout here only drops the local session header, while the partner API's logout call ends
	 * the session on the server.
	 */
	public void logout() throws RemoteException {
		headers.remove("SessionHeader");
	}

	public QueryResult query(String queryString) throws RemoteException {
		return org.query(queryString);
	}

	public QueryResult queryMore(String queryLocator) throws RemoteException {
		return org.queryMore(queryLocator);
	}

	public SObject[] retrieve(String fieldList, String sObjectType, String[] ids) throws RemoteException {
		return org.retrieve(fieldList, sObjectType, ids);
	}

	public SaveResult[] create(SObject[] sObjects) throws RemoteException {
		return org.save(sObjects, true);
	}

	public SaveResult[] update(SObject[] sObjects) throws RemoteException {
		return org.save(sObjects, false);
	}

	public DeleteResult[] delete(String[] ids) throws RemoteException {
		return org.delete(ids);
	}

	public DescribeSObjectResult describeSObject(String sObjectType) throws RemoteException {
		return org.describe(sObjectType);
	}

	public void setPassword(String userId, String password) throws RemoteException {
		org.setPassword(userId, password);
	}

	public void resetPassword(String userId) throws RemoteException {
		org.setPassword(userId, Long.toHexString(Double.doubleToLongBits(Math.random())));
	}
}
