/*
 * Looks up one Workday worker by ID through a chain of Get_Workers SOAP calls (future hiring,
 * future terminating, active, terminated), each tried first with the employee reference and then
 * with the contingent worker reference. getWorkers sends a request, and processWorkdayResponse
 * applies the configured XSLT to the reply. getObjectFromXMLResponse then parses the
 * results/object/attribute/value output with StAX into maps keyed by worker id, and addWorkerWid
 * runs a second, generated stylesheet to add WORKER_WID. handleConversionCases picks one record:
 * an active record merged with FUTURE_ACTION, FUTURE_DATE and termination attributes from a future
 * record, or else a future hiring record. getIndividualWorker falls back to a terminated record
 * and tags the result's WORKER_TYPE as Employee_ID or Contingent_Worker_ID.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPathConstants;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.workday.requests.WorkDayActiveWorkerRequest;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.requests.WorkDayFutureHiringWorkerRequest;
import eldevan.connector.workday.requests.WorkDayFutureTerminatingWorkerRequest;
import eldevan.connector.workday.requests.WorkDayTerminatedWorkerRequest;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayConstants;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;
import workday.com.Worker_Request_ReferencesType;

/**
 * Fetches Workday worker objects through the SOAP service.
 *
 */
public class WorkDayGetObjectHandler {

    private static Log log = LogFactory.getLog(
            WorkDayGetObjectHandler.class);

	/**
	 * Its service client carries every Get_Workers call made by getWorkers.
	 */
	private Human_ResourcesServiceStub workDayHumanResourceStub = null;

	/**
	 * Stylesheet applied to each Get_Workers response; its output must follow the
	 * results/object/attribute/value layout that getObjectFromXMLResponse reads.
	 */
	private String xsltRequest = null;

	/**
	 * Passed to formatAdditionalMultiValuedAttributes for every parsed object; read once at
	 * construction.
	 */
	private Schema workdaySchema = null;

	/**
	 * Source of the schema, the effective date offset, skip flags, response prefix and termination
	 * attribute list.
	 */
	private ConnectorConfig config = null;
    
	/**
	 * Constructs the WorkDayGetObjectHandler for the stub, the XSLT Request and the ConnectorConfig .
	 *
	 * @param workDayHumanResourceStub
	 * @param xsltRequest
	 * @param config
	 */
	public WorkDayGetObjectHandler(
			Human_ResourcesServiceStub workDayHumanResourceStub,
			String xsltRequest, ConnectorConfig config) {
		this.workDayHumanResourceStub = workDayHumanResourceStub;
		this.xsltRequest = xsltRequest;
		this.config = config;
		// config is dereferenced here, so a null config makes the constructor throw
		// NullPointerException.
		workdaySchema = this.config.getSchema("account");
	}

	/**
	 * This method will fetch individual worker, looking up future hiring, future terminating,
	 * active and terminated employee/contractor records, and merges future data into the
	 * active record where a conversion is found.
	 * For future terminating records the attributes listed in the 'Termination_Attributes'
	 * attribute of the connector config are taken from the future terminating record.
	 * @return - This method will return merged map of employee/contractor.
	 * @throws Exception
	 */
	public Map<String, Object> getIndividualWorker(String workerID) throws Exception {
    	Map<String,Object> workerMap = new HashMap<>();
		// All eight maps start empty rather than null so the .get(workerID) calls near the end
		// still work when a lookup is skipped or ends in ObjectNotFoundException.
		Map<String, Map<String, Object>> futureHiringEmployee = new HashMap<>();
		Map<String, Map<String, Object>> futureHiringContractor = new HashMap<>();
		Map<String, Map<String, Object>> futureTerminatingmployee = new HashMap<>();
		Map<String, Map<String, Object>> futureTerminatingContractor = new HashMap<>();
		Map<String, Map<String, Object>> activeEmployee = new HashMap<>();
		Map<String, Map<String, Object>> activeContractor = new HashMap<>();
		Map<String, Map<String, Object>> terminatedEmployee = new HashMap<>();
		Map<String, Map<String, Object>> terminatedContractor = new HashMap<>();
		
		// When this offset is null or empty, no future hiring or future terminating lookups are
		// made and only active and terminated records are searched.
		String futureOffset = (String) config.getAttribute("EffectiveDateOffset");
		// The same two reference objects are reused for every request type below; only the ID type
		// differs between them.
		Worker_Request_ReferencesType employeeRequest =WorkDayFullAggregationRequest.setIndiviualWorkerRequest("Employee_ID", workerID);
		Worker_Request_ReferencesType contractorRequest =WorkDayFullAggregationRequest.setIndiviualWorkerRequest("Contingent_Worker_ID", workerID);

		// Calling Future hiring workers if effective offset is set
		if(Util.isNotNullOrEmpty(futureOffset)){
			log.debug("fetching future employee for worker ID "+workerID);
			WorkDayFutureHiringWorkerRequest workerRequest = new WorkDayFutureHiringWorkerRequest(config);
			// The request is reused: its references are switched from employee to contractor
			// further down instead of building a second request.
			Get_Workers_Request futureHiringWorkerRequest = workerRequest.getRequest(1);
			futureHiringWorkerRequest.getGet_Workers_Request().setRequest_References(employeeRequest);
			try{
				// ObjectNotFoundException is swallowed so a miss leaves the map empty and the next
				// lookup goes on; any other ConnectorException from getWorkers propagates out of
				// this method.
				futureHiringEmployee = getWorkers(futureHiringWorkerRequest);
				log.debug("Future hiring employee "+futureHiringEmployee);
			}catch(ObjectNotFoundException e){
				log.debug("Exception while fetching future hiring employee ",e);
			}
			
			// The contractor lookup runs only when the employee lookup found nothing, so at most
			// one of the pair is filled.
			if(Util.isEmpty(futureHiringEmployee)){
				log.debug("Future hiring employee record is not present");
				log.debug("Fetching Future hiring contractor record");
				futureHiringWorkerRequest.getGet_Workers_Request().setRequest_References(contractorRequest);
				try{
					futureHiringContractor = getWorkers(futureHiringWorkerRequest);
					log.debug("Future hiring Contractor "+futureHiringContractor);
				}catch(ObjectNotFoundException e){
					log.debug("Exception while fetching future hiring contractor ",e);
				}
			}
			
			// Future termination records are skipped when SKIP_FUTURE_TERMINATION_RECORDS is set
			if (Util.isEmpty(futureHiringEmployee)
					&& Util.isEmpty(futureHiringContractor) && !config.getBoolean("SKIP_FUTURE_TERMINATION_RECORDS")) {
				
				// Reached only when no future hiring record exists and
				// SKIP_FUTURE_TERMINATION_RECORDS is false, so a worker never carries both a
				// future hiring and a future terminating record here.
				log.debug("Future hiring record not found , Checking for future termination");
				WorkDayFutureTerminatingWorkerRequest workerTerminationRequest = new WorkDayFutureTerminatingWorkerRequest(config);
				Get_Workers_Request futureTerminationWorkerRequest = workerTerminationRequest.getRequest(1);
				futureTerminationWorkerRequest.getGet_Workers_Request().setRequest_References(employeeRequest);
				try{
					futureTerminatingmployee = getWorkers(futureTerminationWorkerRequest);
					log.debug("Future Terminating employee "+futureTerminatingmployee);
				}catch(ObjectNotFoundException e){
					log.debug("Exception while fetching future terminating employee ",e);
				}
				if (Util.isEmpty(futureTerminatingmployee)) {
					log.debug("Future terminating employee record not found, checking for future terminating contractor");
					futureTerminationWorkerRequest.getGet_Workers_Request().setRequest_References(contractorRequest);
					try{
						futureTerminatingContractor= getWorkers(futureTerminationWorkerRequest);
						log.debug("Future Terminating Contractor "+futureTerminatingContractor);
					}catch(ObjectNotFoundException e){
						log.debug("Exception while fetching future terminating contractor ",e);
					}
				}
			}
		}

		// Calling the active worker RO
		WorkDayActiveWorkerRequest activeWorkerRequest = new WorkDayActiveWorkerRequest(config);
		// The active lookup runs on every call, whether or not the effective date offset is set.
		Get_Workers_Request activeEmployeeRequest = activeWorkerRequest.getRequest(1);
		activeEmployeeRequest.getGet_Workers_Request().setRequest_References(employeeRequest);
		try{
			activeEmployee = getWorkers(activeEmployeeRequest);
			log.debug("Active employee "+activeEmployee);
		}catch(ObjectNotFoundException e){
			log.debug("Exception while fetching active employee ",e);
		}
		if (Util.isEmpty(activeEmployee)) {
			log.debug("Active employee record is not found, checking for active contractor");
			activeEmployeeRequest.getGet_Workers_Request().setRequest_References(contractorRequest);
			try{
				activeContractor = getWorkers(activeEmployeeRequest);
				log.debug("Active Contractor "+activeContractor);
			}catch(ObjectNotFoundException e){
				log.debug("Exception while fetching active contractor ",e);
			}
		}

		// Fetching terminated records when no active or future hiring record exists
		if (Util.isEmpty(activeEmployee) && Util.isEmpty(activeContractor) && Util.isEmpty(futureHiringEmployee) && Util.isEmpty(futureHiringContractor)) {
			// Terminated records are fetched only when no active and no future hiring record
			// exists; a future terminating record does not block this. Both terminated lookups
			// run, and the employee result wins later.
			log.debug("Fetching terminated workers");
			WorkDayTerminatedWorkerRequest terminatedWorkerRequest = new WorkDayTerminatedWorkerRequest(config);
			Get_Workers_Request terminatedWorker= terminatedWorkerRequest.getRequest(1);
			terminatedWorker.getGet_Workers_Request().setRequest_References(employeeRequest);
			try{
				log.debug("Fetching terminated employee");
				terminatedEmployee = getWorkers(terminatedWorker);
				log.debug("terminated employee "+terminatedEmployee);
			}catch(ObjectNotFoundException e){
				log.debug("Exception while fetching terminated employee ",e);
			}
			terminatedWorker.getGet_Workers_Request().setRequest_References(contractorRequest);
			try{
				log.debug("Fetching terminated contractor");
				terminatedContractor = getWorkers(terminatedWorker);
				log.debug("terminated contractor "+terminatedContractor);
			}catch(ObjectNotFoundException e){
				log.debug("Exception while fetching active contractor ",e);
			}
		}
		// Each map is keyed by the id read from the response, so a record that
		// getObjectFromXMLResponse stored under another key is not picked up here.
		workerMap = handleConversionCases(activeEmployee.get(workerID) , activeContractor.get(workerID) , futureHiringEmployee.get(workerID) ,futureHiringContractor.get(workerID) ,futureTerminatingmployee.get(workerID), futureTerminatingContractor.get(workerID), workerID);
		
		// Example: no active and no future hiring record, but a terminated employee record is
		// found, so that record is returned with WORKER_TYPE Employee_ID.
		if(Util.isEmpty(workerMap)){
			log.debug("No active as well as future record exists for current worker ID "+workerID);
			if(!Util.isEmpty(terminatedEmployee)){
				log.debug("Found terminated employee record");
				workerMap = terminatedEmployee.get(workerID);
				workerMap.put("WORKER_TYPE", "Employee_ID");
				return workerMap;
			} else if(!Util.isEmpty(terminatedContractor)){
				log.debug("Found terminated contractor record");
				workerMap = terminatedContractor.get(workerID);
				workerMap.put("WORKER_TYPE", "Contingent_Worker_ID");
				return workerMap;
			}
		}
		
		// When nothing matched, this is the value from handleConversionCases, which is null when
		// there is no active and no future hiring record.
		return workerMap;
	}
    
	/**
	 * This method will return the single or all workers depends on the request passed.
	 *
	 * @param workerRequest
	 * @return - This method will return worker(s) with key as a workerID and value as workers RO.
	 * @throws ConnectorException
	 */
	public Map<String, Map<String, Object>> getWorkers(
			Get_Workers_Request workerRequest) throws ConnectorException {

        // Returned unchanged when the converted response is null.
        Map<String, Map<String, Object>> workerRoMap = new HashMap<>();

		try {
            String workerRespone = null;

            // The request is serialized for this message on every call, even when debug logging is
            // off.
            log.debug("Get Worker Request : "+workerRequest.getOMElement(Get_Workers_Request.MY_QNAME, OMAbstractFactory.getOMFactory()));

			// Calls the get_Workers operation on the Human_Resources service with its SOAP action,
			// then converts the reply before it is parsed.
			workerRespone = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(workerRequest, null, workDayHumanResourceStub._getServiceClient(), "get_Workers", "urn:com.workday/bsvc/Human_Resources", "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_WorkersInput"));
			
			if( workerRespone == null)
				return workerRoMap;
			
			workerRoMap = processWorkdayResponse(workerRespone);

		} catch (ObjectNotFoundException oe){
		    log.error("Exception while fetching worker " + oe);
		    throw oe;
		} catch (ConnectorException ce) {
		    log.error("Exception while fetching worker " + ce);
	        throw ce;
		} catch (Exception e) {
			// Any other failure is handed to WorkDayExceptionHandler; if that returns without
			// throwing, the empty map is returned.
			WorkDayExceptionHandler.checkingWorkdayException(e,null);
		}
		return workerRoMap;
	}


	/**
	 * This method gets the Worker Object from the XML Response.
	 *
	 * @param workerRespone
	 * @return Returns the map of all workers found in the response, keyed by worker id.
	 */
	public Map<String, Map<String, Object>> processWorkdayResponse(String workerRespone) throws Exception {
    	Map<String, Map<String, Object>> workerRoMap = new HashMap<>();
        Document xmlRespDoc = XmlUtil.getDocument(workerRespone.toString());
        Map namespaceMappings = new HashMap();
        // The ns1 prefix is bound only for these XPath expressions and does not depend on the
        // prefix used in the response text.
        namespaceMappings.put("ns1", "urn:com.workday/bsvc");

		NodeList responseData = (NodeList) XmlUtil.getXpathExpression("/ns1:Get_Workers_Response/ns1:Response_Data",namespaceMappings).evaluate(xmlRespDoc, XPathConstants.NODESET);

        // Text of Total_Pages as a string; if the element is absent, XPath yields an empty string
        // and parseInt throws NumberFormatException.
        int totalPages = Integer.parseInt((String)XmlUtil.getXpathExpression("/ns1:Get_Workers_Response/ns1:Response_Results/ns1:Total_Pages/text()",namespaceMappings).evaluate(xmlRespDoc, XPathConstants.STRING));

		// A Total_Pages of 0 skips the transform and returns an empty map.
		if (responseData != null && totalPages > 0) {

			log.trace("Get Worker Response : "+workerRespone);
			StringBuilder workersXmlResponse = new StringBuilder(workerRespone);
			log.trace("XML Response from workday :"+workersXmlResponse.toString());

			// createResultXML takes a StringBuilder, hence the copy of the response.
			String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, xsltRequest);
			log.trace("XML Result after XSLT applied on XML response :"+formatedresult);

			workerRoMap = getObjectFromXMLResponse(formatedresult);
			// Must run after parsing because it writes WORKER_WID into an entry of the map just
			// built.
			addWorkerWid(workersXmlResponse,workerRoMap);
		}
		return workerRoMap;
	}

    /**
	 * This method maps the XML Response received from single/All worker(s) to a
	 * Map.
	 *
	 * @param formattedXmlResponse
	 * @return - This method will return the Resource Object.
	 * @throws Exception 
	 */
	public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {

		log.trace("formattedXmlResponse : "+formattedXmlResponse);
		//Result object will have key as worker id and value as workers Details
	    Map<String, Map<String, Object>> retVal = new HashMap<>();

	    //Worker object will have key as workers detail name and value as details
		Map<String, Object> object = null;

		XMLInputFactory xmlif = XMLInputFactory.newInstance();
	    try {
			// "results" is only the system id given to the reader; the XML comes from the string.
			XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
	        int eventType = xmlr.getEventType();
	        // Collects text since the last end tag; it is reset at every end element, so an
	        // element's content is only the text after its previous child closed.
	        StringBuilder chars = new StringBuilder();
	        String id = null;
	        String property = null;

	        String element = null;
	        List<String> values = null;
			// Set once any attribute named WORKER_WID is seen and never reset, so it stays true
			// for every later object in the same document.
			boolean widFound = false;

	        while (xmlr.hasNext()) {
	            eventType = xmlr.next();
	            switch (eventType) {
	                case XMLStreamReader.START_ELEMENT:
	                    element = xmlr.getLocalName();
	                    if ("object".equals(element)) {
	                        object = new HashMap<>();
	                        // id is null when the object element has no id attribute.
	                        id = xmlr.getAttributeValue("", "id");
	                    } else if ("attribute".equals(element)) {
	                        // property and values are reset for each attribute element.
	                        property = xmlr.getAttributeValue("", "name");
	                        values = new ArrayList<>();
							if(!widFound && "WORKER_WID".equals(property)){
								widFound = true;
							}
	                    } else if ("value".equals(element)) {
	                    }
	                    break;
	                case XMLStreamReader.CHARACTERS:
	                    chars.append(xmlr.getText());
	                    break;
	                case XMLStreamReader.END_ELEMENT:
	                    element = xmlr.getLocalName();
	                    // Computed and reset for every end tag, including those of value and
	                    // object.
	                    String content = chars.toString().trim();
	                    chars = new StringBuilder();
	                    if ("attribute".equals(element)) {
	                        // Example: an attribute A with value children x and y is stored as the
	                        // list [x, y]; an attribute B with no value children and text z is
	                        // stored as the String "z".
	                        if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
	                            object.put(property, values);
	                        }else{
	                            if(!Util.isNotNullOrEmpty(content) && log.isDebugEnabled()){
	                                log.debug("For Worker Id ["+ id +"] unable to fetch Attribute [" +property+ "] Please check provided XPATH or check whether worker ["+id+"] have permission to access ["+property+"]");
	                            }
							    if (Util.isNotNullOrEmpty(property)) {
							        // An empty string is stored as well, so the key still exists
							        // for a value the XPath could not fetch.
							        object.put(property, content);
							    }
	                        }
	                    } else if ("object".equals(element)) {
							
							// The helper may return a different map, so object is reassigned
							// before the id fallback below.
							object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(id, object, workdaySchema,config);
							
							// An object without id is keyed by WORKER_WID when a WID attribute was found
							if(Util.isNullOrEmpty(id) && widFound){
								if(Util.isEmpty(object)){
									object = new HashMap<>();
								}
								id = "WORKER_WID";
							}

							if(Util.isEmpty(object)){
								// continue jumps to the next loop iteration, skipping the break;
								// objects with no attributes are not added.
								continue;
							}
							// A later object with the same id replaces the earlier one; with no id
							// and no WID the key is null, which HashMap accepts.
							retVal.put(id, object);
	                    } else if ("value".equals(element)) {
	                        // Values are collected on the closing tag, using the text read since
	                        // the value element opened.
	                        values.add(content);
	                    }
	                    break;
	            }
	        }

	    } catch (XMLStreamException e) {
	    	// Logged, then rethrown unchanged to processWorkdayResponse.
	    	log.error(e);
	        throw e;
	    }
	    return retVal; 
	}

	/**
	 * Runs a generated stylesheet over the raw response to read the worker reference ID and stores
	 * it as WORKER_WID in one entry of workerRoMap.
	 */
	public void addWorkerWid(StringBuilder workersXmlResponse, Map<String, Map<String, Object>> workerRoMap) throws Exception {
		String responsePrefix = "ns1";

		// A configured prefix replaces ns1; it is bound only inside the generated stylesheet, so
		// it just needs to be a valid XML prefix.
		if(Util.isNotNullOrEmpty(config.getString("responsePrefix"))){
			responsePrefix =  config.getString("responsePrefix");
			log.debug("Response prefix used "+responsePrefix);
		}

		// Builds a stylesheet that emits results/object/attribute named WORKER_WID holding
		// Get_Workers_Response/Request_References/Worker_Reference/ID; the path is taken from the
		// root, so it matches only when Get_Workers_Response is the root element.
		String workerWid = new StringBuilder("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><xsl:stylesheet version=\"1.1\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"xml\" />").append("<xsl:template match=\"/\" xmlns:").append(responsePrefix).append("=\"urn:com.workday/bsvc\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">")
				.append("<results><object><xsl:element name=\"attribute\"><xsl:attribute name=\"name\">").append("WORKER_WID").append("</xsl:attribute><xsl:value-of select=\"").append(responsePrefix)
				.append(":Get_Workers_Response/").append(responsePrefix).append(":Request_References/").append(responsePrefix)
				.append(":Worker_Reference/").append(responsePrefix).append(":ID\"/></xsl:element></object></results></xsl:template>")
				.append("</xsl:stylesheet>").toString();


		workerWid = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, workerWid);
		log.trace("XML Result for WID after XSLT applied on XML response: " + workerWid);

		// The WID object has no id, so the parser stores it under the key "WORKER_WID".
		Map<String,Map<String,Object>> workerWidMap = getObjectFromXMLResponse(workerWid);

		if(!Util.isEmpty(workerWidMap) && workerWidMap.containsKey("WORKER_WID") ){
			Map<String,Object> widattrMap = workerWidMap.get("WORKER_WID");
			// The attribute has no value children, so it is parsed as a String rather than a list,
			// which this cast expects.
			if(!Util.isEmpty(widattrMap) && Util.isNotNullOrEmpty((String)widattrMap.get("WORKER_WID")))
			{
				if(!Util.isEmpty(workerRoMap)){
					// Only the first entry in iteration order receives the WID; for a
					// single-worker response that is the worker, and with several entries HashMap
					// order decides which one.
					Map<String,Object> workerAttrs = workerRoMap.entrySet().iterator().next().getValue();
					workerAttrs.put("WORKER_WID",widattrMap.get("WORKER_WID"));
				}

			}
		}
	}
	/**
	 * This method will check for all conversion cases where if we get active contractor/employee and we get future hiring/future terminating contractor/employee
	 * in that case we will take the FUTURE actions from future workers and merge them with active worker RO.
	 *
	 * @return returns merged map of worker resource.
	 */
	public Map<String, Object> handleConversionCases(Map<String,Object> activeEmployee , Map<String,Object> activeContractor, Map<String,Object> futureHiringEmployee, Map<String,Object> futureHiringContractor, Map<String,Object> futureTerminatingEmployee, Map<String,Object> futureTerminatingContractor, String workerID){
		// Stays null when there is neither an active nor a future hiring record.
		Map<String,Object> workerMap = null;
		
		
		// Active records are merged with any future record found for them
		if(!Util.isEmpty(activeEmployee)){
			// The returned map is tagged as an employee; for an active employee with no future
			// record this tags the active map itself.
			workerMap = checkForActiveEmployeeConversion(activeEmployee,futureHiringEmployee,futureHiringContractor,futureTerminatingEmployee);
			workerMap.put("WORKER_TYPE", "Employee_ID");
		} 
		if (!Util.isEmpty(activeContractor)){
			// If both active maps were filled, this result would replace the employee result;
			// getIndividualWorker fetches the active contractor only when no active employee
			// exists.
			workerMap = checkForActiveContractorConversion(activeContractor,futureHiringEmployee,futureHiringContractor,futureTerminatingContractor);
			workerMap.put("WORKER_TYPE", "Contingent_Worker_ID");
		}

		// checking for future hiring employee conversion only if nothings from above conditions it satisfies
		log.debug("Checking for future hiring employee");
		// A future hiring record is used on its own only when no active record produced a result;
		// WORKER_TYPE is put into the caller's map itself, which is returned after processing.
		if(!Util.isEmpty(futureHiringEmployee) && Util.isEmpty(workerMap)){
			log.debug("Found future hiring employee record "+futureHiringEmployee);
			futureHiringEmployee.put("WORKER_TYPE", "Employee_ID");
			WorkDayCommonHelperUtility.processWorkerObject(futureHiringEmployee,config,true);
			return  futureHiringEmployee;
		}
		// checking for future hiring contractor conversion only if nothings from above conditions it satisfies
		log.debug("Checking for future hiring contractor");
		if(!Util.isEmpty(futureHiringContractor) && Util.isEmpty(workerMap)){
			log.debug("Found future hiring contractor record "+futureHiringContractor);
			futureHiringContractor.put("WORKER_TYPE", "Contingent_Worker_ID");
			WorkDayCommonHelperUtility.processWorkerObject(futureHiringContractor,config,true);
			return futureHiringContractor;
		}



		// A future terminating record alone produces no result here, since it is only merged into
		// an active record.
		return workerMap;
	}

	/**
	 * Copies only the listed keys that exist in the future terminating record, so absent keys add
	 * no null entries. Example: the list [A, B] and a record holding only A give {A: value}. A
	 * null or empty list gives an empty map.
	 */
	public Map<String,Object> addTerminationAttributes(List<String> terminationAttributes, Map<String,Object> futureTerminatingRO){
		Map<String,Object> partialTerminationRO = new HashMap<>();
		if(!Util.isEmpty(terminationAttributes)){
			for(String termAttr : terminationAttributes){
				if(futureTerminatingRO.containsKey(termAttr)){
					partialTerminationRO.put(termAttr, futureTerminatingRO.get(termAttr));
				}
			}
		}
		return partialTerminationRO;
	}



	/*
	 * This method will check if active employee is converted to employee, contractor, terminating employee
	 */

	public Map<String,Object> checkForActiveEmployeeConversion(Map<String,Object> activeEmployee, Map<String,Object> futureHiringEmployee,Map<String,Object> futureHiringContractor,Map<String,Object> futureTerminatingEmployee){
		// Checked in order: future hiring employee, then future hiring contractor, then future
		// terminating employee; the first non-empty one wins.
		log.debug("Checking for active employee conversion");
		if(!Util.isEmpty(activeEmployee)){
			if( !Util.isEmpty(futureHiringEmployee)){
				log.debug("Found active employee to future hiring employee");
				String future_action = (String)futureHiringEmployee.get("FUTURE_ACTION");
				String future_date = (String) futureHiringEmployee.get("FUTURE_DATE");
				
				Map<String,Object> futurePartialRO = new HashMap<>();
				// Works on a copy, so the caller's active map is left unchanged.
				futurePartialRO.putAll(activeEmployee);
				// These overwrite any same-named keys from the active record, and become null when
				// the future record lacks them.
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO,config,true);
				log.debug("Future Hiring employee "+futurePartialRO);
				return futurePartialRO;
				
			} else if(!Util.isEmpty(futureHiringContractor)){
				log.debug("Found active employee is converted to future hiring contractor");
				String future_action = (String)futureHiringContractor.get("FUTURE_ACTION");
				String future_date = (String) futureHiringContractor.get("FUTURE_DATE");
				
				Map<String,Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeEmployee);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO,config,true);

				log.debug("Future Hiring contractor "+futurePartialRO);
				return futurePartialRO;
			} else if(!Util.isEmpty(futureTerminatingEmployee)){
				log.debug("Found active employee is converted to future terminating employee");
				String future_action = (String)futureTerminatingEmployee.get("FUTURE_ACTION");
				String future_date = (String) futureTerminatingEmployee.get("FUTURE_DATE");
				Map<String,Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeEmployee);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				
				// Uses the configured Termination_Attributes list, or the default list when it is
				// empty; applied after the active copy so these values override the active ones.
				futurePartialRO.putAll(addTerminationAttributes(Util.isEmpty((List<String>)config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes:(List<String>)config.getAttribute("Termination_Attributes") ,futureTerminatingEmployee));
					
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO,config,true);
				log.debug("Future Terminating employee "+futurePartialRO);
					
				return futurePartialRO;

			} else {
				log.debug("Current active employee "+activeEmployee.get("FILENUMBER")+" doesnt have any future or conversion record ");
				// Returned as-is, without processWorkerObject being applied.
				return activeEmployee;
			}
		} 
		// Reached only when activeEmployee is empty.
		return null;
	}

	
	
	/*
	 * This method will check if active contingent is converted to contractor, employee, terminating contractor
	 */
	public Map<String,Object> checkForActiveContractorConversion(Map<String,Object> activeContractor, Map<String,Object> futureHiringEmployee,Map<String,Object> futureHiringContractor,Map<String,Object> futureTerminatingContractor){
		// Same precedence as the employee check, expressed as separate if blocks that each return.
		log.debug("Checking for active contractor conversion");
		if(!Util.isEmpty(activeContractor)){

			if( !Util.isEmpty(futureHiringEmployee)){
				log.debug("Found active contractor to future hiring employee");
				String future_action = (String)futureHiringEmployee.get("FUTURE_ACTION");
				String future_date = (String) futureHiringEmployee.get("FUTURE_DATE");
				
				Map<String,Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeContractor);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO,config,true);
				log.debug("Future Hiring employee "+futurePartialRO);
				return futurePartialRO;
				
			}
			if(!Util.isEmpty(futureHiringContractor)){
				log.debug("Found active contractor is converted to future hiring contractor");
				String future_action = (String)futureHiringContractor.get("FUTURE_ACTION");
				String future_date = (String) futureHiringContractor.get("FUTURE_DATE");
				
				Map<String,Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeContractor);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO,config,true);
				
				log.debug("Future Hiring contractor "+futurePartialRO);
				return futurePartialRO;
			} 
			if(!Util.isEmpty(futureTerminatingContractor)){
				log.debug("Found active contractor is converted to future terminating contractor");
				String future_action = (String)futureTerminatingContractor.get("FUTURE_ACTION");
				String future_date = (String) futureTerminatingContractor.get("FUTURE_DATE");

				Map<String,Object> futurePartialRO = new HashMap<>();
				futurePartialRO.putAll(activeContractor);
				futurePartialRO.put("FUTURE_ACTION", future_action);
				futurePartialRO.put("FUTURE_DATE", future_date);
				
				// Same rule as for employees: the configured or default termination attributes are
				// taken from the future terminating contractor record.
				futurePartialRO.putAll(addTerminationAttributes(Util.isEmpty((List<String>)config.getAttribute("Termination_Attributes")) ? WorkDayConstants.default_termination_attributes:(List<String>)config.getAttribute("Termination_Attributes") ,futureTerminatingContractor));
				
				WorkDayCommonHelperUtility.processWorkerObject(futurePartialRO,config,true);
				log.debug("Future Terminating contractor "+futurePartialRO);
				
				return futurePartialRO;
				
			}
			log.debug("Current active contractor"+activeContractor.get("FILENUMBER")+" doesnt have any future or conversion record ");
			// Returned unprocessed when no future record applies.
			return activeContractor;
		}
		// Reached only when activeContractor is empty.
		return null;
	}
}
