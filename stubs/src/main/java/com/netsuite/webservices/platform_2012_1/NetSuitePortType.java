// Stand-in for the Axis 1 port interface generated from the ERP SuiteTalk 2012_1 WSDL (not served by any
// registry): the operations the connector calls.
package com.netsuite.webservices.platform_2012_1;

import java.rmi.RemoteException;

import com.netsuite.webservices.platform.core_2012_1.BaseRef;
import com.netsuite.webservices.platform.core_2012_1.CustomizationType;
import com.netsuite.webservices.platform.core_2012_1.GetCustomizationIdResult;
import com.netsuite.webservices.platform.core_2012_1.Passport;
import com.netsuite.webservices.platform.core_2012_1.Record;
import com.netsuite.webservices.platform.core_2012_1.SearchRecord;
import com.netsuite.webservices.platform.core_2012_1.SearchResult;
import com.netsuite.webservices.platform.faults_2012_1.ExceededRecordCountFault;
import com.netsuite.webservices.platform.faults_2012_1.ExceededRequestLimitFault;
import com.netsuite.webservices.platform.faults_2012_1.ExceededUsageLimitFault;
import com.netsuite.webservices.platform.faults_2012_1.InsufficientPermissionFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidAccountFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidCredentialsFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidSessionFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidVersionFault;
import com.netsuite.webservices.platform.faults_2012_1.UnexpectedErrorFault;
import com.netsuite.webservices.platform.messages_2012_1.ReadResponse;
import com.netsuite.webservices.platform.messages_2012_1.ReadResponseList;
import com.netsuite.webservices.platform.messages_2012_1.SessionResponse;
import com.netsuite.webservices.platform.messages_2012_1.WriteResponse;

/**
 * This interface has only these operations, while the real generated port type declares many more,
 * such as addList and upsert. Most methods here throw only RemoteException, while the real ones
 * also list SuiteTalk faults such as InvalidSessionFault.
 */
public interface NetSuitePortType {
	SessionResponse login(Passport passport) throws RemoteException, InvalidAccountFault, UnexpectedErrorFault,
			ExceededRequestLimitFault, InsufficientPermissionFault, InvalidCredentialsFault, InvalidVersionFault;

	SessionResponse logout() throws RemoteException;

	ReadResponse get(BaseRef baseRef) throws RemoteException;

	ReadResponseList getList(BaseRef[] baseRef) throws RemoteException;

	WriteResponse add(Record record) throws RemoteException;

	WriteResponse update(Record record) throws RemoteException;

	WriteResponse delete(BaseRef baseRef) throws RemoteException;

	SearchResult search(SearchRecord searchRecord) throws RemoteException;

	SearchResult searchMoreWithId(String searchId, int pageIndex) throws RemoteException, ExceededUsageLimitFault,
			UnexpectedErrorFault, InvalidSessionFault, ExceededRecordCountFault;

	GetCustomizationIdResult getCustomizationId(CustomizationType customizationType, boolean includeInactives)
			throws RemoteException;
}
