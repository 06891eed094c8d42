// Stand-in for the Axis 1 binding stub generated from the ERP SuiteTalk 2012_1 WSDL (not served by any
// registry): the calls go to the in-memory account (NetSuiteAccount); the searchPreferences header
// sets the page size of searches. The session is this stub's login.
package com.netsuite.webservices.platform_2012_1;

import java.rmi.RemoteException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

import com.netsuite.webservices.platform.core_2012_1.BaseRef;
import com.netsuite.webservices.platform.core_2012_1.CustomizationType;
import com.netsuite.webservices.platform.core_2012_1.GetCustomizationIdResult;
import com.netsuite.webservices.platform.core_2012_1.Passport;
import com.netsuite.webservices.platform.core_2012_1.Record;
import com.netsuite.webservices.platform.core_2012_1.SearchRecord;
import com.netsuite.webservices.platform.core_2012_1.SearchResult;
import com.netsuite.webservices.platform.core_2012_1.Status;
import com.netsuite.webservices.platform.faults_2012_1.InvalidSessionFault;
import com.netsuite.webservices.platform.messages_2012_1.ReadResponse;
import com.netsuite.webservices.platform.messages_2012_1.ReadResponseList;
import com.netsuite.webservices.platform.messages_2012_1.SearchPreferences;
import com.netsuite.webservices.platform.messages_2012_1.SessionResponse;
import com.netsuite.webservices.platform.messages_2012_1.WriteResponse;

/**
 * Unlike the generated Axis stub, this one never sends SOAP or sets a session cookie; every call
 * goes to the account object from the constructor.
 */
public class NetSuiteBindingStub extends Stub implements NetSuitePortType {
	private final NetSuiteAccount account;
	private String user;

	NetSuiteBindingStub(NetSuiteAccount account) {
		this.account = account;
	}

	public SessionResponse login(Passport passport) throws RemoteException {
		user = null;
		user = account.login(passport);
		SessionResponse response = new SessionResponse();
		response.setStatus(Status.of(true, null, null));
		return response;
	}

	public SessionResponse logout() {
		user = null;
		SessionResponse response = new SessionResponse();
		response.setStatus(Status.of(true, null, null));
		return response;
	}

	private void session() throws InvalidSessionFault {
		if (user == null)
			throw new InvalidSessionFault("You need to log in before you can use this operation.");
	}

	public ReadResponse get(BaseRef baseRef) throws RemoteException {
		session();
		return account.get(baseRef);
	}

	public ReadResponseList getList(BaseRef[] baseRefs) throws RemoteException {
		session();
		ReadResponseList list = new ReadResponseList();
		ReadResponse[] responses = new ReadResponse[baseRefs.length];
		for (int i = 0; i < baseRefs.length; i++)
			responses[i] = account.get(baseRefs[i]);
		list.setReadResponse(responses);
		list.setStatus(Status.of(true, null, null));
		return list;
	}

	public WriteResponse add(Record record) throws RemoteException {
		session();
		return account.write(record, true);
	}

	public WriteResponse update(Record record) throws RemoteException {
		session();
		return account.write(record, false);
	}

	public WriteResponse delete(BaseRef baseRef) throws RemoteException {
		session();
		return account.delete(baseRef);
	}

	public SearchResult search(SearchRecord searchRecord) throws RemoteException {
		session();
		int pageSize = 1000;
		for (SOAPHeaderElement h : getHeaders())
			if ("searchPreferences".equals(h.getName()) && h.getObjectValue() instanceof SearchPreferences
					&& ((SearchPreferences) h.getObjectValue()).getPageSize() != null)
				pageSize = ((SearchPreferences) h.getObjectValue()).getPageSize();
		return account.search(searchRecord, pageSize);
	}

	public SearchResult searchMoreWithId(String searchId, int pageIndex) throws RemoteException {
		session();
		return account.page(searchId, pageIndex);
	}

	public GetCustomizationIdResult getCustomizationId(CustomizationType customizationType, boolean includeInactives)
			throws RemoteException {
		// The includeInactives flag is ignored here. The real service leaves inactive
		// customizations out unless it is true.
		session();
		return account.customizationIds(customizationType);
	}
}
