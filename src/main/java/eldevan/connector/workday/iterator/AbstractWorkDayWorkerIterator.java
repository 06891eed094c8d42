/*
 * Turns one Workday Get_Workers SOAP call into a map of worker attribute maps keyed by worker id,
 * and tracks paging across calls. getWorkers sends the request and hands the converted response to
 * processWorkdayResponse. That method reads the page total, runs the XSLT in xsltRequest over the
 * raw XML and parses the result with getObjectFromXMLResponse. Subclasses build each page's
 * request from pageCount and read stopIteration to know when to stop. They also fill
 * addRequiredIds, which runs during parsing, and processCustomization, which gets the page result
 * afterwards. Subclasses walk each page through the shared field it.
 */
package eldevan.connector.workday.iterator;

import connector.common.Util;
import connector.common.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import eldevan.connector.workday.utility.WorkDayExceptionHandler;
import eldevan.connector.workday.utility.WorkDayVariablesUtility;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import workday.com.Get_Workers_Request;
import workday.com.Human_ResourcesServiceStub;

public abstract class AbstractWorkDayWorkerIterator {
    /**
     * One-based number of the next page to request; processWorkdayResponse advances it once per
     * response, so the request for a page must be built before that response is processed.
     */
    int                                         pageCount                     = 1;
    /**
     * Set once the page just processed is the last one (pageCount reached totalPages); subclasses
     * check it before asking for another page.
     */
    boolean                                     stopIteration                 = false;
    /**
     * Parsed from Total_Pages only while pageCount is 1, so it is re-read whenever a subclass
     * resets pageCount to 1.
     */
    Integer                                     totalPages                    = 0;
    /**
     * Iterator over the current page's worker maps, replaced by subclasses each time a page is
     * fetched; remove() acts on it.
     */
    Iterator<Map<String, Object>>               it                            = null;
    int                                         totalWorkersFetched           = 0;
    Schema                                      workdaySchema                 = null;
    WorkDayVariablesUtility                     workDayVariables              = null;
    
    Log                                         _log;
    Human_ResourcesServiceStub     workDayHumanResourceStub;
    String                                      xsltRequest;
    ConnectorConfig                             config;
    
    public AbstractWorkDayWorkerIterator(Log log, Human_ResourcesServiceStub workDayHumanResourceStub, String xsltRequest,
            ConnectorConfig config, WorkDayVariablesUtility workVariables) {
        this._log = log;
        this.workDayHumanResourceStub = workDayHumanResourceStub;
        this.xsltRequest = xsltRequest;
        this.config = config;
        this.workDayVariables = workVariables;
        // The account schema is passed to formatAdditionalMultiValuedAttributes for every parsed
        // object.
        workdaySchema = config.getSchema("account");
        
    }
    
    /**
     * Removes the last worker returned by the current page iterator; subclasses call it from
     * next(), so returned workers are dropped from the page collection.
     */
    public void remove() {
        this.it.remove();
        
    }
    
    public Map<String, Map<String, Object>> getWorkers(Get_Workers_Request workerRequest) throws ConnectorException {
        Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();
        
        try {
            String workerRespone = null;
            _log.debug("Get Worker Request : " + workerRequest.getOMElement(Get_Workers_Request.MY_QNAME, OMAbstractFactory.getOMFactory()));
            // The SOAP call targets the get_Workers operation and its response is converted to a
            // string; a null string yields an empty map rather than a parse.
            workerRespone = WorkDayCommonHelperUtility
                    .convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(workerRequest, null, this.workDayHumanResourceStub
                            ._getServiceClient(), "get_Workers", "urn:com.workday/bsvc/Human_Resources",
                            "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_WorkersInput"));
            
            if (workerRespone == null) {
                return workerRoMap;
            }
            
            return (processWorkdayResponse(workerRespone));
        } catch (ObjectNotFoundException oe) {
            _log.error("Exception while fetching workers " + oe);
            throw oe;
        } catch (ConnectorException ce) {
            _log.error("Exception while fetching workers " + ce);
            throw ce;
        } catch (Exception e) {
            // Any other failure, including XML, XPath or number-parsing errors from
            // processWorkdayResponse, is passed to the exception handler; if the handler returns,
            // the page yields an empty map.
            WorkDayExceptionHandler.checkingWorkdayException(e, null);
            return workerRoMap;
        }
        
    }
    
    public Map<String, Map<String, Object>> processWorkdayResponse(String workerRespone) throws Exception {
        Map<String, Map<String, Object>> workerRoMap = new HashMap<String, Map<String, Object>>();
        this._log.info("Received response from Workday for page " + this.pageCount + " End Time : " + new Date());
        this._log.trace("Get Worker Response : " + workerRespone);
        Document xmlRespDoc = XmlUtil.getDocument(workerRespone.toString());
        // Maps the ns1 prefix used in both XPath expressions to the Workday bsvc namespace;
        // without it the expressions match nothing.
        Map namespaceMappings = new HashMap();
        namespaceMappings.put("ns1", "urn:com.workday/bsvc");
        
        if (this.pageCount == 1) {
            // A missing Total_Pages element evaluates to an empty string, which Integer.parseInt
            // rejects with NumberFormatException, ending in the generic catch of getWorkers.
            this.totalPages = Integer.parseInt((String) XmlUtil.getXpathExpression(
                    "/ns1:Get_Workers_Response/ns1:Response_Results/ns1:Total_Pages/text()", namespaceMappings)
                    .evaluate(xmlRespDoc, XPathConstants.STRING));
            
        }
        // Example: with Total_Pages 3, pages 1 and 2 leave stopIteration false, while page 3 sets
        // it (3 >= 3) and pageCount becomes 4.
        if (pageCount >= totalPages) {
            this.stopIteration = true;
        }
        this.pageCount++;
        NodeList responseData = (NodeList) XmlUtil.getXpathExpression("/ns1:Get_Workers_Response/ns1:Response_Data", namespaceMappings).evaluate(xmlRespDoc,
                XPathConstants.NODESET);
        if (responseData != null) {
            
            this._log.debug("Workers received : " + responseData.getLength());
            // Adds the number of matched Response_Data elements, not the number of parsed objects,
            // to the running total that is only logged.
            this.totalWorkersFetched = this.totalWorkersFetched + responseData.getLength();
            this._log.debug("Total Workers fetched " + this.totalWorkersFetched);
            StringBuilder workersXmlResponse = new StringBuilder(workerRespone);
            this._log.trace("XML Response from workday :" + workersXmlResponse.toString());
            
            // The raw response is transformed with xsltRequest into the object/attribute/value
            // form that getObjectFromXMLResponse expects.
            String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, this.xsltRequest);
            this._log.trace("XML Result after XSLT applied on XML response :" + formatedresult);
            workerRoMap = getObjectFromXMLResponse(formatedresult);
            
            // Subclasses get the parsed map under workerRoMap and the raw response builder under
            // workersXmlResponse; the parsed map is returned after the hook runs, so changes the
            // hook makes to its contents show up in the result.
            Map<Object, Object> tempCustomiztionMap = new HashMap<Object, Object>();
            tempCustomiztionMap.put("workerRoMap", workerRoMap);
            tempCustomiztionMap.put("workersXmlResponse", workersXmlResponse);
            processCustomization(tempCustomiztionMap);
        }
        return workerRoMap;
    }
    
    public abstract void processCustomization(Map customizationMap) throws Exception;
    
    public Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        
        this._log.trace("formattedXmlResponse : " + formattedXmlResponse);
        
        Map<String, Map<String, Object>> retVal = new HashMap<String, Map<String, Object>>();
        
        Map<String, Object> object = null;
        
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        // DTD support and external entity resolution are switched off before the reader is
        // created, so neither is processed while reading the transformed string.
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            
            XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            
            int eventType = xmlr.getEventType();
            
            // Text is gathered across CHARACTERS events and cleared at every end tag, so at an end
            // tag it holds only the text since the previous end tag.
            StringBuilder chars = new StringBuilder();
            
            String id = null;
            String property = null;
            String element = null;
            List<String> values = null;
            // Once any attribute named WORKER_WID has been seen it stays true for the rest of the
            // document, not just the current object.
            boolean widFound = false;
            
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                
                switch (eventType) {
                    case XMLStreamReader.CHARACTERS:
                        chars.append(xmlr.getText());
                        break;
                    case XMLStreamReader.START_ELEMENT:
                        element = xmlr.getLocalName();
                        if ("object".equals(element)) {
                            object = new HashMap<String, Object>();
                            // getAttributeValue gives null when the object has no id attribute,
                            // which the fallback at the object's end tag then handles.
                            id = xmlr.getAttributeValue("", "id");
                            
                        } else if ("attribute".equals(element)) {
                            property = xmlr.getAttributeValue("", "name");
                            // Each attribute starts a fresh list that its value children fill.
                            values = new ArrayList<String>();
                            
                            if (!widFound && "WORKER_WID".equals(property)) {
                                widFound = true;
                            }
                        } else if ("value".equals(element)) {
                            
                        }
                        break;
                    
                    case XMLStreamReader.END_ELEMENT:
                        
                        element = xmlr.getLocalName();
                        
                        String content = chars.toString().trim();
                        chars = new StringBuilder();
                        
                        if ("attribute".equals(element)) {
                            // An attribute with value children is stored as the list of their
                            // trimmed texts. Otherwise its own trimmed text is stored as a string,
                            // even when empty. A nameless attribute is not stored in either case.
                            if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else {
                                if (!Util.isNotNullOrEmpty(content) && this._log.isDebugEnabled()) {
                                    
                                    // Missing attributes are only reported at debug level.
                                    this._log.debug("For Worker Id [" + id + "] unable to fetch Attribute [" + property
                                            + "] Please check provided XPATH or check whether worker [" + id + "] have permission to access ["
                                            + property + "]");
                                }
                                if (Util.isNotNullOrEmpty(property))
                                    object.put(property, content);
                            }
                            
                        } else if ("object".equals(element)) {
                            
                            // The helper may replace the object, so the empty check and the
                            // WORKER_WID lookup below use what it returns.
                            object = WorkDayCommonHelperUtility.formatAdditionalMultiValuedAttributes(id, object, workdaySchema, this.config);
                            // An object with no id, once WORKER_WID was seen, is stored under its
                            // own WORKER_WID value.
                            if (Util.isNullOrEmpty(id) && widFound) {
                                if (Util.isEmpty(object)) {
                                    object = new HashMap<String, Object>();
                                }
                                Object wid = object.get("WORKER_WID");
                                // A multi-valued WORKER_WID uses its first entry, for example a
                                // list of W1 and W2 gives the id W1.
                                if (wid instanceof List && !((List<?>) wid).isEmpty()) {
                                    wid = ((List<?>) wid).get(0);
                                }
                                // When the object has no WORKER_WID entry, the literal key
                                // WORKER_WID is used as its id.
                                id = wid != null ? wid.toString() : "WORKER_WID";
                                
                            }
                            // Empty objects are neither stored nor reported to addRequiredIds.
                            if (!Util.isEmpty(object)) {
                                // Let the subclass record the worker id.
                                addRequiredIds(id);
                                // Objects with the same id overwrite each other, so the last one
                                // in the document is kept.
                                retVal.put(id, object);
                            }
                        } else if ("value".equals(element)) {
                            values.add(content);
                        }
                        break;
                    
                }
                
            }
            
        } catch (XMLStreamException e) {
            this._log.error(e);
            throw e;
        }
        
        return retVal;
    }
    
    /**
     * Called once for each non-empty object as it is parsed, so it sees every id on a page before
     * any worker is returned.
     */
    protected abstract void addRequiredIds(String id);
}
