/*
 * Creates, updates and reads tickets on a SOAP web service by filling in a Velocity template for
 * each configured step, sending it, and reading values from the response body. create, update and
 * read each take a list of step names from the connector config, fetch each step's map and pass it
 * to callAction, which builds the template variables and hands them to call. call puts those
 * variables into the shared velocityContext, renders the step's soapMessage, removes them again,
 * checks the XML, posts it to the endpoint and turns a body fault into a SOAPFaultException.
 * processSOAPFault maps fault codes that start with SERVER to Retry and all others to Failed.
 */
package eldevan.connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Result.Status;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBody;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * All three operations share one velocityContext instance, and call loads and unloads it around
 * each render, so template variables from one step are removed before the next step's variables
 * are added.
 */
public class RemedyConnector extends AbstractConnector {

    // ------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------

    private static Log log = LogFactory.getLog(RemedyConnector.class);

    /**
     * This is object used to process the velocity template portion of the 
     * configuration.
     */
    protected VelocityEngine    velocityEngine;

    /**
     * This is used to pass parameters to the velocity engine.
     */
    protected VelocityContext   velocityContext;
    
    
    /**
     * This is the name of the configuration attribute that holds the url of the 
     * Remedy web service.
     */
    public final static String REMEDY_URL = "url";

    /**
     * This is the name of the configuration attribute that holds the 
     * username of the admin account.
     */
    public static final String REMEDY_USERNAME = "username";
    
    /**
     * This is the name of the configuration attribute that holds the 
     * password of the admin account.
     */
    public static final String REMEDY_USERPASSWORD = "password";
    
    
    /**
     * This is the name of the attribute that holds the name of the attribute to 
     * use that holds the ticketId.
     */
    public final static String REMEDY_TICKETID = "ticketIdAttribute";

    /**
     * This is the name of the attribute that holds the name of the attribute to 
     * use that holds the instance id. This is needed when a lookup of the instance
     * id is done.
     */
    public final static String REMEDY_INSTANCEID = "instanceVarName";


    // This is a boolean value that is passed as a parameter to the manageContext
    // method. It indicates whether the map arguments should be added or removed.
    protected static boolean VELOCITY_CONTEXT_LOAD = true;
    /**
     * Passed as the load flag to manageContext so that the call sites read as load or unload
     * rather than a bare boolean.
     */
    protected static boolean VELOCITY_CONTEXT_UNLOAD = false;

    // Namespace used for error cases (SOAP fault responses)
    protected static final String SOAP_FAULT_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Names of config attributes whose values are ordered lists of step names, and each step name
     * is itself a config attribute that holds that step's Map.
     */
    private static final String CREATE_ACTION = "create";
    private static final String UPDATE_ACTION = "update";
    private static final String READ_ACTION = "read";
    /**
     * Boolean config attribute: when true, update spends its first enabled step on fetching the
     * instance id instead of on an update call.
     */
    private static final String LOOKUP_INSTANCE_ID = "lookupInstanceId";
    /**
     * Name of the response child element whose text getInstanceId returns and whose value read
     * passes on to later steps as an Item.
     */
    private static final String INSTANCEID = "InstanceId";
    
    // ------------------------------------------------------------------------
    //
    // Constructors
    //
    // ------------------------------------------------------------------------

    /**
     * Default constructor.
     */
    public RemedyConnector() {
    	super();
        initVelocity();
    }

    /**
     * Create a new instance of this connector with the given parameters.
     */
    public RemedyConnector(ConnectorConfig config, eldevan.Log log) {
        super(config, log);
        initVelocity();
    }

	/**
	 * Left-pads single non-negative digits with a zero, so 7 gives "07" and 12 gives "12".
	 * Negative values are not padded, so -3 gives "-3".
	 */
	private static String twoDigit(final int i) {
	     if (i >= 0 && i < 10) {
	         return "0" + String.valueOf(i);
	     }
	     return String.valueOf(i);
	 }

    /**
     * Formats the date in UTC as year-month-dayThour:minute:second.fractionZ. Months are 0-based
     * in Calendar, hence the +1.
     */
    private static String getIsoDate(final Date date) {
     final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
     calendar.setTime(date);
     final StringBuffer buffer = new StringBuffer();
     buffer.append(calendar.get(Calendar.YEAR));
     buffer.append("-").append(twoDigit(calendar.get(Calendar.MONTH) + 1));
     buffer.append("-").append(twoDigit(calendar.get(Calendar.DATE)));
     buffer.append("T").append(twoDigit((calendar.get(Calendar.HOUR_OF_DAY))));
     buffer.append(":").append(twoDigit(calendar.get(Calendar.MINUTE)));
     buffer.append(":").append(twoDigit(calendar.get(Calendar.SECOND)));
     // The fraction holds hundredths of a second, not milliseconds: 457 ms / 10 = 45 gives ".45",
     // and 5 ms / 10 = 0 gives ".00".
     buffer.append(".").append(twoDigit(calendar.get(Calendar.MILLISECOND) / 10));
     buffer.append("Z");
     
     return buffer.toString();

 }    

    
    // ------------------------------------------------------------------------
    //
    // Methods
    //
    // ------------------------------------------------------------------------

    /**
     * This method initializes the velocity engine.
     */
    private void initVelocity() {
        // If init throws, both fields are left null instead of the exception being propagated, so
        // construction still succeeds.
        velocityContext = new VelocityContext();
        velocityEngine = new VelocityEngine();
        try {
            velocityEngine.init();
        } catch (Exception e) {
            velocityContext = null;
            velocityEngine = null;
        }
    }

    /**
     * This method reads a configuration map.
     */
    @SuppressWarnings("unchecked")
    protected Map<String,Object> getConfiguration(String configName) throws Exception {
        // Returns a copy of the named config map, so callers can change their copy without
        // touching the stored attribute. A missing map raises a plain Exception.
        Map<String,Object> cfg = (Map<String,Object>)config.getAttribute(configName);
        if (null == cfg) {
            throw new Exception("Integration config is missing a required configuration Map for " + configName);
        }
        return new HashMap<String,Object>(cfg);
    }
    
    
    /**
     * This method extracts information from a SOAP fault and adds it to the result object.
     */
    protected void processSOAPFault(Result result, SOAPFaultException sfe) {    
        // The detail's toString is appended right after the fault string with no separator.
        String errorStr = sfe.getFaultString();
        Detail detail = sfe.getDetail();
        if (null != detail) {
            errorStr += detail.toString();
        }

        String faultCode = null;
        QName fCode = sfe.getFaultCode();
        if (fCode != null) {
            // The local part is upper-cased so that a code such as "Server" from call matches the
            // SOAP_FAULT_SERVER prefix "SERVER" and yields Retry.
            faultCode = fCode.getLocalPart().toUpperCase();
        }
        // A fault with no code, or with a non-server code such as "Client", is recorded as Failed.
        // In every branch the combined error text is added to the result.
        if (faultCode == null) {
            result.setStatus(Status.Failed);
            result.add(errorStr);

        } else if (faultCode.startsWith(SOAP_FAULT_SERVER)) {  // any server code is retryable
            result.setStatus(Status.Retry);
            result.add(errorStr);
            
        } else {
            result.setStatus(Status.Failed);
            result.add(errorStr);
        }
    }

    /**
     * This method retrieves the value of an attribute.
     */
    private String getMapValue(String key) {
        // Reads from the connector-level config and turns a missing value into "", so callers
        // never receive null from it.
        String val = config.getString(key);
        if (val == null) {
            val = "";
        }
        return val;
    }
 
    /**
     * This method makes the SOAP call, returning the appropriate MessageElement from
     * the SOAPMessage.
     */
    private MessageElement call(Map<String,Object> configMap, Map<String,Object> velocityMap) 
        throws SOAPException, IOException, SOAPFaultException, Exception {

        // add the map parameters to the velocity context
        manageContext(velocityMap, VELOCITY_CONTEXT_LOAD);

        // Use the values in the parameters to populate the soap message template
        StringWriter soapMsgWriter = new StringWriter();
        // The template comes from the step's "soapMessage" entry, falling back to the connector
        // config through getString, and the class name is the log tag Velocity uses in its error
        // messages.
        velocityEngine.evaluate(this.velocityContext, soapMsgWriter, this.getClass().getName(), this.getString(configMap,"soapMessage"));            

        // remove the map parameters from the velocity context
        manageContext(velocityMap, VELOCITY_CONTEXT_UNLOAD);
        
        // The password is looked up in the velocity map, where callAction stored it XML-escaped,
        // so the masking matches the escaped text as it appears in the rendered message.
        if (log.isTraceEnabled()) {
            // mask the admin password before tracing the request
            String traceMsg = soapMsgWriter.toString();
            Object password = velocityMap.get(REMEDY_USERPASSWORD);
            if (password != null && password.toString().length() > 0) {
                traceMsg = traceMsg.replace(password.toString(), "********");
            }
            log.trace(traceMsg);
        }

        // make sure the message is well-formed
        checkWellFormed(soapMsgWriter.toString());

        // turn the string into a SOAPMessage
        MessageFactory mf = MessageFactory.newInstance();
        // The rendered text is encoded as UTF-8 bytes and read back as a full SOAP envelope, so
        // the template must produce the whole envelope, not only the body.
        SOAPMessage smsg = mf.createMessage(new MimeHeaders(), new ByteArrayInputStream(soapMsgWriter.toString().getBytes("UTF-8")));

        // make the SOAP call
        SOAPConnection conn = SOAPConnectionFactory.newInstance().createConnection();
        SOAPMessage sm;
        try {
            // The endpoint is the step's "endpoint" entry, or the connector-level value if the
            // step lacks it. The finally block closes the connection even when the call throws.
            sm = conn.call(smsg, this.getString(configMap, "endpoint"));
        } finally {
            conn.close();
        }

        // check for SOAP faults
        SOAPBody sb = (SOAPBody)sm.getSOAPPart().getEnvelope().getBody();
        if (sb.hasFault()) {
        	SOAPFault fault = sb.getFault(); 
        	// The prefix is stripped from the fault code, so "soapenv:Server" becomes local part
        	// "Server" in the standard envelope namespace. A code with no colon is kept whole,
        	// because indexOf returns -1 and substring starts at 0.
        	throw new SOAPFaultException(
        			new QName(SOAP_FAULT_NAMESPACE, fault.getFaultCode().substring(fault.getFaultCode().indexOf(':') + 1)),
                    fault.getFaultString(), fault.getFaultActor(), fault.getDetail());
        }

        // return the first element
        return (MessageElement)sb.getFirstChild();  
    }
    
    /**
     * This method places the map parameters in the velocity context.
     */
    protected void manageContext(Map<String,Object> contextVars, boolean load) {      
        // On unload, each key of the map is removed from the context whatever its earlier value
        // was, so a context variable with the same name as a map key is also cleared.
        Iterator<String> it = contextVars.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (load) {
                this.velocityContext.put(key, contextVars.get(key));
            }
            else {
                this.velocityContext.remove(key);
            }
        }        
    }

    private String getString(Map<String,Object> map, String key) {
        // Step-map values take priority over connector-level config. Because getMapValue turns a
        // missing value into "", this method returns "" rather than null when neither source has
        // the key.
        String value = null;
        if (map != null) {
            Object o = map.get(key);
            if (o != null) {
                value = o.toString();
            }
        }
        if (null == value) {
            value = getMapValue(key);
        }
        return value;
    }

    /**
     * This method verifies that the provided string is well-formed XML.
     * @param   msg     A string containing the XML.
     */
    protected void checkWellFormed(String msg) throws Exception {
        try {
            DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
            // SOAP messages carry no DTD; refuse one to keep external entities out
            dBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = dBF.newDocumentBuilder();
            // The parsed document is discarded; the parse only checks that the message is well
            // formed.
            builder.parse(new InputSource(new StringReader(msg)));
            return;

        } catch (SAXParseException e) {
            // we want to add some information in addition to the message returned from the
            // parser, so we're building an exception ourselves
            StringBuffer buf = new StringBuffer();
            buf.append("Malformed XML in SOAP message, ");
            buf.append("line ");
            buf.append(e.getLineNumber());
            buf.append(", column ");
            buf.append(e.getColumnNumber());
            buf.append(": ");
            buf.append(e.getMessage());
            // The rethrown exception has no locator, so the line and column exist only inside its
            // message text.
            throw new SAXParseException(buf.toString(), null);
        }
    }

    /**
     * Depth-first search: a direct child matching qname wins, otherwise each child subtree is
     * searched in order and the first match found is returned. The result is null when nothing in
     * the tree matches.
     */
    protected MessageElement findElement(MessageElement element, QName qname) {
        MessageElement target = element.getChildElement(qname);
        if (null == target) {
            Iterator it = element.getChildElements();
            while (it.hasNext() && null == target) {
                try {
                    target = findElement((MessageElement) it.next(), qname);
                } catch (ClassCastException e){
                    // only process MessageElements, ignore strings
                }
            }
        }
        return target;
    }

    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
        return null;
    }

    public Result create(String nativeIdentifier, List<Item> items) {

        // Each step runs in its own try block, so a fault in one step is recorded and later steps
        // still run.
        List<String> actionConfig = (List<String>)config.getAttribute(CREATE_ACTION);
        if (actionConfig == null) {
            throw new ConnectorException("Configuration error: create action not configured");
        }

        Result result = new Result();
        MessageElement response = null;
        
        for (String stepName : actionConfig) {
            if (stepName != null && stepName.length() > 0) {
                Map<String,Object> stepConfig = (Map<String,Object>)config.getAttribute(stepName);
                // The step's namespace, responseElement and prefix, each falling back to the
                // connector config, name the element that carries the new ticket id.
                QName qname = new QName(
                        getString(stepConfig, "namespace"), 
                        getString(stepConfig, "responseElement"), 
                        getString(stepConfig, "prefix"));
                if (stepConfig == null) {
                    throw new ConnectorException("Step not configured: " + stepName);
                }
                try {  
                    response = callAction(nativeIdentifier, items, stepConfig);

                    // Once the result has failed, later steps are still called, but their
                    // responses are not inspected, so a later success cannot reset the status to
                    // Committed.
                    if (!result.isFailed() && response != null) {
                        MessageElement ticketEl = findElement(response, qname);                            
                        if (null == ticketEl) {
                            result.setStatus(Status.Failed);
                            result.add(response.getAsString());
                        } else {
                            // add the ticketId to the result object
                            Map<String,Object> resMap = new HashMap<String,Object>();
                            // The ticket id is stored under the name held in ticketIdAttribute. If
                            // several steps succeed, the last one's map replaces the earlier ones.
                            resMap.put(getMapValue(REMEDY_TICKETID), ticketEl.getValue());
                            result.setObject(resMap);
                            result.setStatus(Status.Committed);
                        }
                    }
                    
                } catch (SOAPFaultException sfe) {
                    processSOAPFault(result, sfe);

                } catch (Exception e) {
                    result.setStatus(Status.Failed);
                    result.add(e);            
                }
            }
        }
        return result;
    }

    public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {

        // Unlike create, update catches exceptions around the whole loop, so the first fault or
        // error ends all remaining steps.
        boolean requiresLookup = config.getBoolean(LOOKUP_INSTANCE_ID);
        
        List<String> actionConfig = (List<String>)config.getAttribute(UPDATE_ACTION);
        if (actionConfig == null) {
            throw new ConnectorException("Configuration error: update action not configured.");
        }

        
        // An item named "disable" + step name turns that step off. For example, an item
        // "disableNotes" skips the step "Notes". Such items stay in the list and are also sent to
        // the template.
        List<String>disabledSteps = new ArrayList<String>();
        for (Item item : items) {
        	String itemname = item.getName();
        	if (itemname.startsWith("disable")) {
        		String stepname = itemname.substring("disable".length());
        		disabledSteps.add(stepname);
        	}
        }
        
		// Adds the current UTC time to the caller's item list as WorkInfoSubmitDate, so every
		// step's template can use it.
		items.add(new Item("WorkInfoSubmitDate", Item.Operation.Add, getIsoDate(new Date())));

        
        Result result = new Result();
        // With lookup required, instanceId stays "" until the first enabled step fetches it.
        // Otherwise the native identifier is used as the instance id for every step.
        String instanceId = "";
        if (!requiresLookup) {
            instanceId = nativeIdentifier;
        }
        MessageElement response = null;
        boolean firstStep = true;
        try {        
            for (String stepName : actionConfig) {
                if (stepName != null && !disabledSteps.contains(stepName)) {
                    Map<String,Object> stepConfig = (Map<String,Object>)config.getAttribute(stepName);
                    if (stepConfig == null) {
                        throw new ConnectorException("Configuration error: WS not defined - " + stepName);
                    }
                    if (requiresLookup && firstStep) {
                        // need to lookup the instanceId
                        instanceId = getInstanceId(nativeIdentifier, items, stepConfig);
                        items.add(new Item(getMapValue(REMEDY_INSTANCEID), Item.Operation.Add, instanceId));
                        firstStep = false;
                    } else {                 
                        response = callAction(instanceId, items, stepConfig);
                        if (response != null) {
                            // Committed is set after any step that returns a body element. If no
                            // step runs, or no step returns one, the new Result keeps its initial
                            // status.
                            result.setStatus(Status.Committed);
                        }
                    }
                }
            }
        } catch (SOAPFaultException sfe) {
            processSOAPFault(result, sfe);
        } catch (Exception e) {
            result.setStatus(Status.Failed);
            result.add(e);
        }
        return result;
    }
    private String getInstanceId(String nativeIdentifier, List<Item> items, Map<String, Object> stepConfig) throws SOAPFaultException, SOAPException,
            IOException, Exception {
        Map<String,Object> reqInfo = new HashMap<String,Object>();  

        // Builds a name-to-text map of the response's direct child elements and returns the
        // InstanceId entry, or null when there is no such child.
        MessageElement response = callAction(nativeIdentifier, items, stepConfig);
        Iterator it = response.getChildElements();
        while (it.hasNext()) {
            try {
                MessageElement child = (MessageElement)it.next();
                reqInfo.put(child.getName(), (String)child.getObjectValue(String.class));
            } catch (ClassCastException cce) {
                // ignore anything thats not a MessageElement
            }
        }
        return (String)reqInfo.get(INSTANCEID);
    }
    private MessageElement callAction(String nativeIdentifier, List<Item> items, Map<String,Object> provConfig) throws SOAPFaultException,
        SOAPException, IOException, Exception {
        
        // The items are applied first, then the ticket id, config, username and password entries.
        // A later put replaces an item that has the same name, so these fixed entries always take
        // priority.
        if (provConfig == null) {
            throw new ConnectorException("No configuration provided for web service action call");                
        }
        
        Map<String,Object> velocityMap = new HashMap<String,Object>();
        
        if (items != null) {
            for (Item item : items) {
                // Each item value is XML-escaped before it reaches the template, so values such as
                // "a&b" cannot break the envelope that checkWellFormed later parses.
                velocityMap.put(item.getName(), escapeXml(item.getString()));
            }            
        }
        if (nativeIdentifier != null && nativeIdentifier.length() > 0) {
            // An empty or null identifier is left out, so templates rendered for create, where it
            // is usually absent, get no ticket id variable.
            velocityMap.put(getMapValue(REMEDY_TICKETID), escapeXml(nativeIdentifier));
        }

        // The raw step map is exposed to the template as "config" without escaping, so its entries
        // can be used as template values.
        velocityMap.put("config", provConfig);
        velocityMap.put(REMEDY_USERNAME, escapeXml(getMapValue(REMEDY_USERNAME)));
        velocityMap.put(REMEDY_USERPASSWORD, escapeXml(getMapValue(REMEDY_USERPASSWORD)));

        MessageElement response = call(provConfig, velocityMap);
        if (log.isTraceEnabled()) {
            log.trace(response.getAsString());
        }

        return response;
    }

    /**
     * Encodes the XML special characters of a value placed into the SOAP message.
     */
    private static String escapeXml(String value) {
        // Null is passed through. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        if (value == null) {
            return null;
        }
        // Sizes the buffer to the input length, and it grows only when entities are substituted.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public Map<String,Object> read(String id) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        Map<String, Object> result = new HashMap<String,Object>();

        // Steps run in order, and a read result map built across all steps is returned. A later
        // step's child element with the same name replaces an earlier value.
        List<String> actionConfig = (List<String>)config.getAttribute(READ_ACTION);
        if (actionConfig == null) {
            throw new ConnectorException("Configuration error: update action not configured.");
        }
        MessageElement response = null;
        // Starts empty and gains the InstanceId item whenever a step's response contains one, so
        // later read steps can use the instance id from an earlier response.
        List<Item> itemMap = new ArrayList<Item>();
        for (String stepName : actionConfig) {
            if (stepName != null && stepName.length() > 0) {
                Map<String,Object> stepConfig = (Map<String,Object>)config.getAttribute(stepName);
                if (stepConfig == null) {
                    throw new ConnectorException("Step not configured: " + stepName);
                }

                try {           
                    response = callAction(id, itemMap, stepConfig);
                    Iterator it = response.getChildElements();
                    while (it.hasNext()) {
                        try {
                            MessageElement child = (MessageElement)it.next();
                            // Each getListValues child adds one entry to the workInfoDataList list
                            // instead of a single string, so repeated entries are all kept.
                            if (child.getName().equals("getListValues")) {
                            	processWorkInfoList(result, child);
                            } else {
                            	result.put(child.getName(), (String)child.getObjectValue(String.class));
                            }                          
                            if (child.getName().equals(INSTANCEID)) {
                                itemMap.add(new Item(child.getName(), (String)child.getObjectValue(String.class)));
                            }
                        } catch (ClassCastException cce) {
                        	// Non-element children, such as text nodes, end up here. The stack
                        	// trace is printed and the loop moves on to the next child.
                        	cce.printStackTrace();
                        }
                    }                    
                } catch (Exception e) {
                    // Any step error, including a SOAP fault, ends the read and is rethrown with
                    // only its message, without the original exception as a cause.
                    throw new ConnectorException(e.getMessage());
                } 
            }
        }
        return result;
    }

    /**
     * Key in the read result under which the list of flattened getListValues entries is stored.
     */
    private static String WORKINFODATALIST = "workInfoDataList";
    
    private void processWorkInfoList(Map<String, Object> result, MessageElement child) throws Exception {
    	List<String> workInfoDataList = null;
    	// The list is created on first use and reused afterwards, so entries from every
    	// getListValues element and every step collect in one list.
    	if (result.containsKey(WORKINFODATALIST)) {
    		workInfoDataList = (List)result.get(WORKINFODATALIST);
    	} else {
    		workInfoDataList = new ArrayList<String>();
    		result.put(WORKINFODATALIST,workInfoDataList);
    	}
    	
        Iterator<MessageElement> it = child.getChildElements();
        StringBuffer workInfoData = new StringBuffer();
        while (it.hasNext()) {
        	MessageElement el = it.next(); 
        	// Joins each sub-element as name=value separated by commas, so children a and b with
        	// text 1 and 2 give "a=1,b=2". No trailing comma is added.
        	workInfoData.append(el.getName()).append("=").append((String)el.getObjectValue(String.class));
        	if (it.hasNext()) {
        		workInfoData.append(",");
        	}
        }
        
        workInfoDataList.add(workInfoData.toString());
    }

    /**
     * Upper-case prefix compared against the upper-cased fault code in processSOAPFault, so codes
     * such as "Server" or "Server.Busy" are treated as retryable.
     */
    private static String SOAP_FAULT_SERVER = "SERVER";

}
