/*
 * Wraps the SuccessFactors SFAPI SOAP stub held by a SuccessFactorsSession. authenticate opens a
 * session and caches its proxy, which authorize then uses for a one-row CompoundEmployee probe
 * query. The query methods instead get the proxy through getSFAPI, which first recreates an
 * invalid session. initialQuery returns a page as a map with querySessionId, hasMore and the raw
 * SFObject array, and queryMore continues from that session id. parseQueryResult separately
 * flattens person XML inside returned objects into maps of selected fields.
 */
package branobex.connector.successfactors.sfapi;

import com.successfactors.sfapi.server.SFAPIServiceStub;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.Query;
import com.successfactors.sfapi.sfobject.QueryMore;
import com.successfactors.sfapi.sfobject.QueryMoreResponse;
import com.successfactors.sfapi.sfobject.QueryResponse;
import com.successfactors.sfapi.sfobject.QueryResult;
import com.successfactors.sfapi.sfobject.SFObject;
import com.successfactors.sfapi.sfobject.SFParameter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SuccessFactorsSoapApi {

	private static Log log = LogFactory.getLog(SuccessFactorsSoapApi.class);

	/**
	 * Built in the constructor from the endpoint, company id, credentials and timeout; it creates
	 * and renews the SOAP session that authorize and the query methods depend on.
	 */
	SuccessFactorsSession<SFAPIServiceStub> session;
	
	/**
	 * Set by authenticate and read only by authorize; the query methods take their proxy from
	 * getSFAPI, so a session renewed there does not update this field.
	 */
	private SFAPIServiceStub fProxy;

	public SuccessFactorsSoapApi(String endpoint, String companyId, String username, String password, String timeOut){
		session = new SuccessFactorsSession<SFAPIServiceStub>(endpoint, companyId, username, password, timeOut);
	}

	/**
	 * Calls to create a validate Session for this instance of the API
	 * 
	 * @return true if sucessfully connected
	 * @throws RemoteException
	 */
	public boolean authenticate() throws RemoteException {

		if (session == null){
			return false;
		}
		
		// A new session is created on every call, and its proxy is stored before validity is
		// checked, so fProxy is set even when the session turns out invalid.
		session.createNewSession();
		fProxy = session.fProxy;
		
		return session.isSessionValid();
	}
	
	/**
	 * This method checks whether the user has right 
	 * access to execute a sample query
	 * @return
	 * @throws SFWebServiceFaultException 
	 * @throws RemoteException 
	 */
	public boolean authorize() throws SFWebServiceFaultException, RemoteException{
		
		if (session == null){
			return false;
		}
		
		// A probe query capped by maxRows at one row: access is granted only if the server returns
		// at least one CompoundEmployee record.
		String sfqlToAuthorize = "select person from CompoundEmployee";
		Query query = getQuery(sfqlToAuthorize, null);
		log.info("Query being fired for authorization is -----> " + sfqlToAuthorize);
		SFParameter parameter = new SFParameter();
		parameter.setName("maxRows");
		parameter.setValue("1");
		query.addParam(parameter);
			
		QueryResponse result;
		try {
			result = this.fProxy.query(query);
		} catch (SFWebServiceFaultException sfwsfe) {
			log.error("Authorization failed for SOAP ", sfwsfe);
			// The SOAP fault becomes an unchecked RuntimeException carrying the fault's error code
			// and message, so this fault type is not rethrown as declared.
			throw new RuntimeException("Authorization failed for SOAP "
					+ sfwsfe.getFaultMessage().getSFWebServiceFault().getErrorCode()
					+ " error message- "
					+ sfwsfe.getFaultMessage().getSFWebServiceFault().getErrorMessage());
		}
		
		if(null != result) {
			// A response with zero rows throws instead of returning false; false is returned only
			// when the proxy gives back no response at all.
			if (result.getResult().getNumResults() > 0) {
				log.info("SOAP authorization successfull");
				return true;
			} else {
				log.error("Authorization failed for SOAP");
				throw new RuntimeException("Authorization failed for SOAP");
			}
		}
		return false;
	}
	
	/**
	 * This method builds a Query object based on query string
	 * and parameters
	 * @param querytoFire
	 * @param paramArray
	 * @return
	 */
	private Query getQuery(String querytoFire, SFParameter[] paramArray){
		Query query = new Query();
		// With a null paramArray the query gets no parameters here, which lets authorize attach
		// its maxRows parameter afterwards through addParam.
		if (null != paramArray)
			query.setParam(paramArray);
		query.setQueryString(querytoFire);
		return query;
	}
	

	/**
	 * Gets a validated SFAPI connection for this instance.
	 * 
	 * @return SFAPI object
	 * @throws RemoteException 
	 * @throws SFWebServiceFaultException 
	 */
	private SFAPIServiceStub getSFAPI() throws SFWebServiceFaultException, RemoteException {
		if (session == null){
			return null;
		}
		
		// A session that is not valid is recreated before the proxy is taken; null comes back when
		// there is no session or the session yields no proxy.
		if (!session.isSessionValid()) {
			session.createNewSession();
		}

		SFAPIServiceStub fProxy = session.getValidSession();
		if (fProxy != null) {
			return fProxy;
		}
		else {
			return null;
		}
	}

	/**
	 * Delegates unchanged to initialQuery, so it fetches only the first page.
	 */
	public Map<String, Object> query(String queryString, String maxRows) throws SFWebServiceFaultException, RemoteException{
		return initialQuery(queryString, maxRows);
	}
	
	public Map<String, Object> initialQuery(String queryString, String maxRows) throws SFWebServiceFaultException, RemoteException {
		

		Map<String, Object> queryMap = null;

		// The row cap travels as a single maxRows parameter holding the caller's string, e.g.
		// "200" asks for at most 200 objects in this page.
		SFParameter[] paramArray = null;		
		SFParameter param = new SFParameter();
		param.setName("maxRows");
		param.setValue(maxRows);
		paramArray = new SFParameter[1];
		paramArray[0] = param;
		
		SFAPIServiceStub fProxy = getSFAPI();
		
		QueryResponse result = null;
		try {
			result = fProxy.query(getQuery(queryString, paramArray));
		} catch (SFWebServiceFaultException sfwfe) {

			if (log.isErrorEnabled()){
				log.error("Exception occured while fetching initial page",sfwfe);
			}
			// Faults are logged and rethrown unchanged here, whereas queryMore logs them and
			// returns null.
			throw sfwfe;
		}

		// A null response leaves queryMap null; otherwise the map holds querySessionId, hasMore
		// and data.
		if (result != null) {
			queryMap = createResultMap(result);
		}
		
		return queryMap;
	}

	/**
	 * Fetches the next page of a server-side query: querySessionId comes from the "querySessionId"
	 * entry of an earlier result map, to be used while that map's "hasMore" is true.
	 */
	private Map<String, Object> queryMore(String querySessionId ) throws SFWebServiceFaultException, RemoteException {
                
		SFAPIServiceStub fProxy = getSFAPI();
		
		QueryMore _queryMore = new QueryMore();
		_queryMore.setQuerySessionId(querySessionId);
		
		QueryMoreResponse result;
		try {
			result = fProxy.queryMore(_queryMore);
		} catch (SFWebServiceFaultException sfwfe) {
			if (log.isErrorEnabled()){
				log.error("Exception occured while fetching next page for query session =" + querySessionId + ". ", sfwfe);
				log.error("SFWebServiceFaultException Details :- " + sfwfe.getLocalizedMessage() + "Cause "
						+ sfwfe.getFaultMessage());
			}
			// The fault is swallowed, so a null return means either a fault or a missing response.
			return null;
		}

		if (result != null) {
			return createResultMapForQueryMore(result);
		} else {
			return null;
		}
	}

	/**
	 * Produces the same three keys as createResultMap, so first and later pages can be read the
	 * same way.
	 */
	private Map<String, Object> createResultMapForQueryMore(QueryMoreResponse result) {
		Map<String, Object> aggResult = new HashMap<String, Object>();
		aggResult.put("querySessionId", result.getResult().getQuerySessionId());
		aggResult.put("hasMore", result.getResult().getHasMore());
		SFObject[] aggData = result.getResult().getSfobject();
		aggResult.put("data", aggData);

		return aggResult;
	}

	private Map<String, Object> createResultMap(QueryResponse result) {
		Map<String, Object> aggResult = new HashMap<String, Object>();
		aggResult.put("querySessionId", result.getResult().getQuerySessionId());
		aggResult.put("hasMore", result.getResult().getHasMore());
		SFObject[] aggData = result.getResult().getSfobject();
		aggResult.put("data", aggData);

		return aggResult;
	}

	/**
	 * Each SFObject's extra XML elements are scanned and only DOM Elements named "person" produce
	 * a map, so one SFObject can add zero or several entries. A person with person_id 100 and a
	 * personal_information child holding first_name Ann gives {person_id=100, first_name=Ann}.
	 */
	public List<Map<String, Object>> parseQueryResult(QueryResult result) {
		List<Map<String, Object>> aggData = new ArrayList<Map<String, Object>>();
	
		for(SFObject sfobject : result.getSfobject()){
			if (log.isDebugEnabled()){
				log.debug("Parsing data for person with id["+sfobject.getSFObjectChoice_type0()+"]");
			}
			for (OMElement omElement : sfobject.getExtraElement())
			{
				if ((omElement instanceof Element))
				{
					Element element = (Element) omElement;
					if (!("person".equals(element.getLocalName())))
					continue;
					
					Map<String,Object> personData = new HashMap<String, Object>();
					Element personElement =  (Element)omElement;
					
					// Basic fields are looked up among all descendants of person, not just direct
					// children, and the first match in document order wins.
					personData = parseCategoryInformation(personElement, getBasicPersonInterestingFields());
					
					// Only the first personal_information element is read; without one the entry
					// carries just the basic fields.
					Element categoryElement = getCategoryElement(personElement,"personal_information");
					if (categoryElement != null) {
						personData.putAll(parseCategoryInformation(categoryElement, getPersonalInformationInterestingFields()));
					}
					aggData.add(personData);
				}
			}
		}
		return aggData;
	}

	private Element getCategoryElement(Element person, String categoryName) {
		// item(0) is null when no such element exists, so the method returns null in that case.
		Node categoryNode = person.getElementsByTagName(categoryName).item(0);
		return (Element) categoryNode;
	}

	private Map<String,Object> parseCategoryInformation(Element parent,String[] categoryFieldsOfInterest) {
		Map<String,Object> categoryData = new HashMap<String, Object>();
		
		for(int i=0;i<categoryFieldsOfInterest.length;i++) {
			String value = getNodeValue(parent, categoryFieldsOfInterest[i]);
			// A field whose element is absent is left out of the map rather than stored as null.
			if (value != null) {
				categoryData.put(categoryFieldsOfInterest[i], value);
			}
		}
		
		if (log.isDebugEnabled()){
			log.debug(categoryData);
		}
		
		return categoryData;
	}

	private String getNodeValue(Element element, String elementName) {
		NodeList nodeList = element.getElementsByTagName(elementName);
		String value = null;
		if(nodeList!=null) {
			Node node = nodeList.item(0);
			if (node!=null) {
				// getTextContent joins the text of every descendant, so a field element with child
				// elements yields their concatenated text.
				value = node.getTextContent();
			}
		}

		return value;
	}

	private String[] getBasicPersonInterestingFields() {
		String[] personalInfoSubFields = {
				"person_id",
				"date_of_birth",
		};
		return personalInfoSubFields;
	}
	
	private String[] getPersonalInformationInterestingFields() {
		String[] personalInfoSubFields = {
				"first_name",
				"last_name",
				"formal_name",
				"gender",
				"married_status",
				"nationality",
				"start_date",
		};
		return personalInfoSubFields;
	}

}
