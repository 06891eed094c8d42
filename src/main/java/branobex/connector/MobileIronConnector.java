/*
 * Exposes devices on a device-management REST server as accounts and the server's labels as
 * groups, and provisions devices through it. getClient reads the base URL, admin credentials and
 * device-space id from the application configuration and rebuilds the shared RestClient for one
 * request path, so every GET or doPut is preceded by its own getClient call. getObject and the
 * private iterator fetch device data and add label names and installed app names from two further
 * requests per device. provision sends each account request to a register, update, unlock or
 * delete handler. errorHandler turns messages that begin with an HTTP status code into readable
 * text for results and exceptions.
 */
package branobex.connector;

import connector.common.http.client.RestClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Request state is shared: _client and _header are instance fields reused by every method.
 * BASE_URL is static, so it holds whichever instance's mi_url getClient read last.
 */
public class MobileIronConnector extends AbstractConnector {
    /**
     * application configuration keys.
     */

    /** Configuration parameters for the MobileIron app **/

    public static final String MI_URL = "mi_url";

    /**
     * Configuration key for the admin user name; getClient passes its value to the client as the
     * username without checking it.
     */
    public static final String ADMIN_NAME = "admin";

    /**
     * Configuration key for the admin password, read in getClient as a required encrypted
     * attribute.
     */
    public static final String ADMIN_PASSWORD = "adminPassword";

    /** Constants for the MobileIron connector. **/

    public static final String MI_LABEL = "/api/v1/dm/labels/devices/";

    /**
     * Same path as the literal that aggregateGroup requests for the full label list.
     */
    public static final String MI_ALL_LABEL = "/api/v1/dm/labels";

    /**
     * The device id is appended; deleteDevice PUTs here to retire the device, as its last request.
     */
    public static final String MI_DELETE_DEVICE = 
            "/api/v1/dm/devices/retire/";

    /**
     * Prefix for label apply and remove; createLabelUri appends the encoded label list, then '/'
     * and the device id, then one of the two action strings below.
     */
    public static final String MI_ADD_REMOVELABEL_DEVICE = 
            "/api/v1/dm/labels/";

    /**
     * Both action strings begin with '?', so each must be the final piece of a label URI.
     */
    public static final String MI_ADDLABEL_ACTION = "?action=apply";

    public static final String MI_REMOVELABEL_ACTION = "?action=remove";

    /**
     * disableDevice appends the device id and sends a PUT through doPut.
     */
    public static final String MI_DISABLE_DEVICE = "/api/v1/dm/devices/lock/";

    /**
     * unlockDevice appends the device id and sends a GET, not a PUT, to this path.
     */
    public static final String MI_ENABLE_DEVICE = "/api/v1/dm/devices/unlock/";

    /**
     * Ends with '?' so registerDevice can append its name=value pairs joined by '&'.
     */
    public static final String MI_REGISTER_DEVICE = "/api/v1/dm/register?";

    /**
     * Also ends with '?'; callers append adminDeviceSpaceId=<id> and then MI_DEVICE_UUIDS with the
     * uuid, e.g. appinventory?adminDeviceSpaceId=1&deviceUuids=abc.
     */
    public static final String MI_DEVICE_APPS = 
                                    "/rest/api/v2/devices/appinventory?";

    /**
     * deleteDevice appends the device id and PUTs here before retiring when a wipe is requested.
     */
    public static final String MI_DEVICE_WIPE = "/api/v1/dm/devices/wipe/";

    /**
     * getObject appends the device uuid and GETs the details that become the account map.
     */
    public static final String MI_DEVICE_DETAILS = "/api/v1/dm/devices/";

    /**
     * Configuration key parsed with Integer.parseInt in getClient, so a non-numeric value throws
     * NumberFormatException out of that call.
     */
    public static final String MI_ADMIN_DEVICE_SPACE_ID = "adminDeviceSpaceId";

    /**
     * Starts with '&' because it always follows the adminDeviceSpaceId parameter in app-inventory
     * queries.
     */
    public static final String MI_DEVICE_UUIDS = "&deviceUuids=";

    /**
     * Charset for both encodeUri and decodeResult, so server label names decode the same way they
     * were encoded.
     */
    public static final String URI_ENCOD_DECODE_FORMAT = "UTF-8";

    /**
     * Filled by getClient from mi_url.
     */
    public static String BASE_URL = "";
    
    /**
     * Created on the first configured getClient call with only a JSON Content-Type entry, then
     * reused as-is for every GET.
     */
    public Map<String, String> _header;
    
    /**
     * Stays 1 until getClient reads a non-empty configured value; any query string built before a
     * getClient call uses the value held at that moment.
     */
    public int adminDeviceSpaceId = 1;
    
    /**
     * Replaced by a new RestClient on every getClient call, so it only ever targets the most
     * recently configured path.
     */
    RestClient _client;
    

    /**
     * One logger for the connector and its iterator; most calls are guarded by the matching
     * isXxxEnabled check.
     */
    private static Log log = LogFactory.getLog(MobileIronConnector.class);
    
    /**
     * The application supplies the configuration attributes and schemas read throughout.
     */
    public MobileIronConnector(Application app) {
        super(app);
    }
    
    /**
     * 
     * Generates restClient
     * 
     */
    private void getClient(String query) throws Exception {

        // The new client is assigned before the URL check, so when mi_url is empty or query is
        // null _client is left new and unconfigured.
        _client = new RestClient();
        String url = new String();
        
        // An empty or absent setting keeps the previous adminDeviceSpaceId rather than resetting
        // it to 1.
        String deviceSpaceId = getStringAttribute(MI_ADMIN_DEVICE_SPACE_ID);
        if (Util.isNotNullOrEmpty(deviceSpaceId)) {
            adminDeviceSpaceId = Integer.parseInt(deviceSpaceId);
        }

        StringBuffer base_MIUrl = new StringBuffer(
                getRequiredStringAttribute(MI_URL));
        // BASE_URL is refreshed on every call, even when the URL check below fails.
        BASE_URL = base_MIUrl.toString();

        // The URL is plain concatenation with no slash added or trimmed, e.g. mi_url 'base' and
        // query '/api/v1/dm/labels' give 'base/api/v1/dm/labels'.
        if (!base_MIUrl.toString().isEmpty() && query != null) {
            url = url.concat(base_MIUrl.toString() + query);

            if (log.isDebugEnabled()) {
                log.debug("Query: " + url);
            }

            // Raw map handed to RestClient.configure under the keys url, username and password.
            Map config = new HashMap();
            config.put("url", url);
            config.put("username", getStringAttribute(ADMIN_NAME));
            String adminPassword = getRequiredEncryptedAttribute(ADMIN_PASSWORD);
            config.put("password", adminPassword);

            // The header map is built once per instance and kept across calls, so later edits to
            // _header affect every following GET.
            if (_header == null) {
                _header = new HashMap<String, String>();
                _header.put("Content-Type","application/json");
            }

            _client.configure(config);
        }

        else {
            // Only logged; no exception is raised, and the caller carries on with the unconfigured
            // client.
            if (log.isErrorEnabled()) {
                log.error("Invalid url for the target system");
            }

        }
    }
    
    /**
     * Reads one device by uuid with three GETs: details, labels and app inventory. A null
     * objectType is handled as account; other types and an empty identity return null. Only the
     * details request is fatal; label and app failures are logged and just leave those attributes
     * out. A device whose status is RETIRED is reported as ObjectNotFoundException.
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException {

        ResourceObject obj = null;

        if (objectType == null || objectType.equals("account")) {
            // A null identity is an error, while an empty one falls through and returns null.
            if (identity == null) {
                throw new ConnectorException("Missing identity");
            }

            if (!identity.isEmpty()) {        
                
                /*
                 * getting identity attributes
                 */
                String device_detail = MI_DEVICE_DETAILS + identity;
                String device_Label = MobileIronConnector.MI_LABEL + identity;
                String device_App = MobileIronConnector.MI_DEVICE_APPS;

                Object dDRes = null;
                Object dLRes = null;
                Object dARes = null;

                Map account = null;
    
                // Failure of the details request aborts the lookup, wrapped in ConnectorException.
                try {
                    getClient(device_detail);
                    dDRes = _client.get(_header);
                } 
                
                catch (Exception e) {
                    throw new ConnectorException(e);
                }
    
    
                // Label lookup is best effort: an exception leaves dLRes null and is only logged.
                try {
                    getClient(device_Label);
                    dLRes = _client.get(_header);
                } 
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.getMessage(), e);
                    }
                }
    
    
                try {
                    // Uses adminDeviceSpaceId as loaded by the earlier getClient calls, e.g.
                    // adminDeviceSpaceId=1&deviceUuids=<identity>.
                    getClient(device_App + "adminDeviceSpaceId=" + adminDeviceSpaceId
                            + MobileIronConnector.MI_DEVICE_UUIDS + identity);
                    dARes = _client.get(_header);
                } 
                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.getMessage(), e);
                    }
                }
    
                /*
                 * setting identity attributes
                 */
    
                if (dDRes != null) {
                    // Details response looks like {"device": {...}}; the inner map itself becomes
                    // the account and is changed in place with label and appName.
                    Map tempDevice = (Map) dDRes;
    
                    Object o = tempDevice.get("device");
                    if (o != null) {
                        account = (Map) o;
                        // A non-empty device map must carry status, since equals is called on it
                        // directly.
                        if (!account.isEmpty() && account.get("status").equals("RETIRED")) {
                            throw new ObjectNotFoundException();
                        }
                    }
                }
    
                // Labels response looks like {"labels": {"label": ...}}, where label is either one
                // map or a list of maps.
                if (dLRes == null || ((Map) dLRes).get("labels") == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("No Label present for the device :" + identity);
                    }
                } 
    
                else {
                    // Label names are only attached when the details request produced a device
                    // map.
                    if (account != null) {
                        Map label = (Map) dLRes;      
                        List labelList = null;
                            
                        Object o = label.get("labels");
                        Object oList = ((Map) o).get("label");
                            
                        // A lone label arrives as a single object rather than a one-element list,
                        // so it is wrapped to share the loop below.
                        if(oList instanceof List) {
                              labelList = (List) oList;
                        }
                            
                        else {
                              labelList = new ArrayList<Object>();
                              labelList.add(oList);
                        }
    
                        List connectionList = new ArrayList();
    
                        Iterator labelIterator = labelList.iterator();
                        while (labelIterator.hasNext()) {
    
                            Map map = (Map) labelIterator.next();
                            // Only each label's name is kept, e.g. [{name: A, id: 1}, {name: B}]
                            // becomes [A, B] under the label attribute.
                            connectionList.add(map.get("name"));
                        }
    
                        account.put("label", connectionList);
                    }
                }
    
                // App response looks like {"results": [{"appInventory": ...}]}; only the first
                // result is read, matching the single uuid in the query.
                Object results = (dARes != null) ? ((Map) dARes).get("results") : null;
                if (!(results instanceof List) || ((List) results).isEmpty()
                        || ((List) results).get(0) == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("No Application present for the device :" + identity);
                    }
                }
                else {
                    if (account != null) {
                        Map cApp = (Map) ((List) results).get(0);
                        
                        List cappList = null;
                        Object oList = cApp.get("appInventory");
                            
                        // As with labels, a single inventory entry is wrapped so the loop handles
                        // both shapes.
                        if(oList instanceof List) {
                              cappList = (List) oList;
                        }
                            
                        else {
                            cappList = new ArrayList<Object>();
                            cappList.add(oList);
                        }
    
                        List connectionList = new ArrayList();
                        Iterator cAppIterator = cappList.iterator();
    
                        while (cAppIterator.hasNext()) {
                            Map map = (Map) cAppIterator.next();
                            // App names come from name in the v2 inventory response, as in
                            // aggregation.
                            connectionList.add(map.get("name"));
                        }
    
                        // Stored under appName as a list of names, e.g. [Mail, Maps].
                        account.put("appName", connectionList);
                    }
                }
    
                // Without a device map no object is built and the method returns null.
                if (account != null) {
                    obj = buildResourceObjectFromMap("account",
                                                      account);
                }
            }
        }
        
        return obj;

    }
    
    /**
     * Returns a lazy iterator for account or group and null for any other type; objectType must be
     * non-null, and filter and options are not read. No request is made until the first hasNext or
     * next call.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException {

        CloseableIterator<ResourceObject> iterator = null;
        if (objectType.equals("account")) {
            return new MIronIterator("account");
        } 
        
        else if (objectType.equals("group")) {
            return new MIronIterator("group");
        }   
        
        return iterator;
        
    }
    
    @Override
    public void testConfiguration() throws ConnectorException {

        // The query is rebuilt once getClient has loaded the configured adminDeviceSpaceId.
        // limit=1 keeps the check to one record.
        String query = 
        "/rest/api/v2/appinventory/apps?adminDeviceSpaceId=" + adminDeviceSpaceId + "&limit=1";

        Object response = null;
        try {
            // The first getClient loads adminDeviceSpaceId; the second targets the rebuilt query
            // that carries it.
            getClient(query);
            query = 
            "/rest/api/v2/appinventory/apps?adminDeviceSpaceId=" + adminDeviceSpaceId + "&limit=1";
            getClient(query);

            // Success is only logged; a null response neither logs success nor throws.
            if (_client != null) {
                response = _client.get(_header);
            } 
            else if (log.isErrorEnabled()) {
                log.error("MobileIron Client is null");
            }

            if (response != null) {
                if (log.isInfoEnabled()) {
                    log.info("Connection Successful");
                }
            }
        } 
        catch (Exception e) {

            // Status-code messages are checked first; otherwise the exception's string form is
            // matched case-insensitively against known network exception class names.
            String msg = errorHandler(e.getMessage());

            if (msg == null) {
                String exptString = e.toString().toLowerCase();
                if (Util.isNotNullOrEmpty(exptString)) {
                    // Timeout and naming-communication failures keep the exception's own message.
                    if (exptString.contains(("TimeoutException").toLowerCase())
                            || exptString.contains(("javax.naming.CommunicationException"
                    				.toLowerCase()))) {
                        msg = e.getMessage();
                    } 
                    else if (exptString.contains("connectexception".toLowerCase())) {
                        // A refused connection is reported with a localized message looked up by
                        // key.
                        msg = new Message("error_message_server_unreachable_for_mobileiron")
                        .toString();
                    } 
                    else if (exptString.contains("java.net.socketexception".toLowerCase())
                            || exptString.contains("java.net.unknownhostexception".toLowerCase())) {
                        // Socket errors and unknown hosts share one localized message.
                        msg = new Message("error_message_unknownhost_for_mobileiron").toString();
                    } 
                    else {
                        // Anything else falls back to the lowercased exception text, e.g.
                        // 'java.io.ioexception: boom'.
                        msg = exptString;
                        if (log.isErrorEnabled()) {
                            log.error("Connection failed " + e.getMessage());
                        }
                    }
                }
            }

            if (log.isErrorEnabled()) {
                log.error("Connection failed " + msg);
            }
            // Every failure path ends here, so callers see a ConnectorException carrying the
            // chosen message.
            throw new ConnectorException(msg);
        }

    }
    
    /**
     * Looks up the application's schema for the type, account or group, and lets the superclass
     * turn the map into a ResourceObject.
     */
    public ResourceObject buildResourceObjectFromMap(String objectType, Map src) {
        Schema schema = getApplication().getSchema(objectType.toString());
        return super.buildResourceObjectFromMap(schema, src);
    }

    /*
     * ********************** Iterator Class ******************************
     */
    private class MIronIterator implements CloseableIterator<ResourceObject> {

        /**
         * Walks the device list fetched on the first advance; stays null when the list is absent
         * or empty, which ends account iteration.
         */
        Iterator _it = null;
        /**
         * Walks the label list fetched on the first group advance.
         */
        Iterator _groupIt = null;
        /**
         * One-object lookahead, filled by hasNext and cleared by next.
         */
        ResourceObject _next;
        String _objType;

        /**
         * Any type other than account is treated as group.
         */
        MIronIterator(String Agg_Type) {
            if (Agg_Type.equals("account")) {
                _objType = "account";
            }
            else {
                _objType = "group";
            }
        }

        /**
         * Repeated hasNext calls fetch at most once, because the buffered object is kept until
         * next consumes it.
         */
        @Override
        public boolean hasNext() {
            if (_next == null) {
                _next = advance();
            }
            return (_next != null);
        }

        /**
         * Without a prior hasNext this advances itself; past the end it returns null instead of
         * throwing NoSuchElementException.
         */
        @Override
        public ResourceObject next() {
            ResourceObject obj = _next;
            if (obj == null) {
                obj = advance();
            }
            _next = null;
            return obj;
        }

        /**
         * Nothing is held open between calls, so there is nothing to release.
         */
        @Override
        public void close() {}

        /**
         * Produces the next account or group, or null at the end. Every exception leaves as
         * RuntimeException, carrying errorHandler's readable text when the message starts with a
         * known status code and the raw message otherwise.
         */
        public ResourceObject advance() {

            ResourceObject obj = null;
            Object response = null;

            if (_objType.equals("account")) {

                try {

                    // The device list is requested only on the first call; later calls just
                    // continue _it.
                    if (_it == null) {

                        StringBuffer appName = new StringBuffer(getApplication().getName());

                        String queryString = null;
                        String deviceString = null;

                        // appName was just constructed and so is non-null, which means the devices
                        // path and key are always set.
                        if (appName != null) {
                        	queryString = new String("/api/v1/dm/devices");
                            deviceString = new String("devices");
                        } 
                        
                        getClient(queryString);
                        response = _client.get(_header);

                        // A null response ends iteration with no accounts.
                        if (response == null) {

                            if (log.isErrorEnabled()) {
                                log.error("No Devices found: ");
                            }
                            return null;
                        } 
                        else if (!(response instanceof Map) && log.isErrorEnabled()) {
                            log.error("Invalid getDevices response: " + response);
                        }

                        Map devices = (Map) response;
                        List deviceList = null;
                        // Response looks like {"devices": {"device": ...}}, with one map or a
                        // list.
                        Object o = devices.get(deviceString);
                        
                        if(o != null) {
                        	Object oList = ((Map) o).get("device");
                            
                            if(oList instanceof List) {
                                deviceList = (List) oList;
                            }
                            else {
                                deviceList = new ArrayList<Object>();
                                deviceList.add(oList);
                            }

                            if (deviceList != null && !deviceList.isEmpty()) {
                                _it = deviceList.iterator();
                            }
                        }                    
                    }

                    /* getting the attribute info */
                    try {

                        // Each device costs two more requests, for labels and apps, and a failure
                        // in either only drops that attribute. Any other exception inside this
                        // loop is logged and rethrown, failing the aggregation.
                        while (obj == null && _it != null && _it.hasNext()) {

                            // Each device map is changed in place with label and appName before
                            // conversion.
                            Map account = (Map) _it.next();

                            if (account != null && !account.isEmpty()) {

                                // uuid must be present; a missing one throws here, and the rethrow
                                // below fails the whole iteration.
                                String device_id = account.get("uuid").toString();
                                String labelquery =
                                        MobileIronConnector.MI_LABEL + device_id;

                                String appQuery =
                                        MobileIronConnector.MI_DEVICE_APPS
                                                + "adminDeviceSpaceId="+ adminDeviceSpaceId
                                                + MobileIronConnector.MI_DEVICE_UUIDS
                                                + device_id;

                                Object labRes = null;

                                try {
                                    getClient(labelquery);
                                    labRes = _client.get(_header);
                                } catch (Exception e) {
                                    if (log.isErrorEnabled()) {
                                        log.error(e.getMessage(), e);
                                    }
                                }

                                Object appResponse = null;
                                try {
                                    getClient(appQuery);
                                    appResponse = _client.get(_header);
                                } catch (Exception e) {
                                    if (log.isErrorEnabled()) {
                                        log.error(e.getMessage(), e);
                                    }
                                }

                                if (labRes == null) {
                                    if (log.isWarnEnabled()) {
                                        log.warn("No Label present for the device :" + device_id);
                                    }
                                } else {

                                    Map label = (Map) labRes;
                                    List labelList = null;
                                    
                                    // Unlike getObject, a label response without a labels entry
                                    // adds nothing and logs nothing.
                                    Object o = label.get("labels");
                                    if(o != null) {
                                    	Object oList = ((Map) o).get("label");
                                        
                                        if(oList instanceof List) {
                                            labelList = (List) oList;
                                        }
                                        else {
                                            labelList = new ArrayList<Object>();
                                            labelList.add(oList);
                                        }

                                        List connectionList = new ArrayList();
                                        Iterator labelIterator = labelList.iterator();
                                        while (labelIterator.hasNext()) {
                                            Map map = (Map) labelIterator.next();
                                            connectionList.add(map.get("name"));
                                        }

                                        account.put("label", connectionList);
                                    }
                                }

                                if (appResponse == null) {
                                    if (log.isWarnEnabled()) {
                                        log.warn("No Application present for the device :"
                                                + device_id);
                                    }
                                } else {

                                    Map cApp = (Map) appResponse;
                                    List cappList = null;
                                    Object o = cApp.get("results");
                                    // results is cast to List, so a non-list value throws
                                    // ClassCastException and fails the iteration.
                                    if(o != null && !((List) o).isEmpty()) {
                                    	Object oMap = ((List) o).get(0);
                                        
                                        if(oMap != null) {
                                        	Object oList = ((Map) oMap).get("appInventory");
                                            
                                            if(oList instanceof List) {
                                                cappList = (List) oList;
                                            }
                                            else {
                                                cappList = new ArrayList<Object>();
                                                cappList.add(oList);
                                            }

                                            List connectionList = new ArrayList();
                                            Iterator cAppIterator = cappList.iterator();
                                            while (cAppIterator.hasNext()) {
                                                Map map = (Map) cAppIterator.next();
                                                connectionList.add(map.get("name"));
                                            }

                                            account.put("appName", connectionList);
                                        }
                                    }
                                }
                            }

                            // Null entries are skipped and the loop moves on; an empty map is
                            // still converted, just without label or app attributes.
                            if (account != null) {
                                // Setting obj ends the while loop, so each advance yields at most
                                // one device.
                                obj = getResourceObject(_objType, account);
                            }

                        }

                    }
                    catch (Exception e) {
                        if (log.isErrorEnabled()) {
                            log.error(e.getMessage(), e);
                        }
                        // Rethrown so the outer handlers below produce the RuntimeException.
                        throw e;
                    }

                }

                /* connection failed issue for connection object */
                catch (ConnectionFailedException cpe) {
                    // Connection failures are logged in full before the message is translated.
                    if (log.isErrorEnabled()) {
                        log.error(cpe.getMessage(), cpe);
                    }
                    String expStr = cpe.getMessage();
                    // errorHandler returns null for messages without a known status prefix, so the
                    // raw message is used then.
                    String errorStr = errorHandler(expStr);
                    if (!Util.isNullOrEmpty(errorStr)) {
                        throw new RuntimeException(errorStr);
                    } else {
                        throw new RuntimeException(expStr);
                    }
                }
                /* connection failed ended */

                catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.getMessage(), e);
                    }
                    String expStr = e.getMessage();
                    String errorStr = errorHandler(expStr);
                    if (!Util.isNullOrEmpty(errorStr)) {
                        throw new RuntimeException(errorStr);
                    } else {
                        throw new RuntimeException(expStr);
                    }
                }
            }

            // For Group Aggregation
            else {
            	
                // Group iteration has its own fetch and iterator, independent of the device state.
                try {
                    obj = aggregateGroup();
                }
                catch (Exception e) {
                    String expStr = e.getMessage();
                    String errorStr = errorHandler(expStr);
                    if (!Util.isNullOrEmpty(errorStr)) {
                        throw new RuntimeException(errorStr);
                    } else {
                        throw new RuntimeException(expStr);
                    }
                }

            }

            return obj;
        }

        /**
         * Fetches all labels once, then returns one group per call built from the next non-empty
         * label map. Returns null when the first response is null or the labels run out.
         */
        private ResourceObject aggregateGroup() throws ConnectorException {

            ResourceObject ro = null;
            Object response = null;

            try {

                if (_groupIt == null) {

                    // Label list response has the same {"labels": {"label": ...}} shape as the
                    // per-device label request.
                    String queryString = "/api/v1/dm/labels";
                    
                    getClient(queryString);
                    response = _client.get(_header);

                    if (response == null) {
                        if (log.isErrorEnabled()) {
                            log.error("No Label found: ");
                        }
                        return null;
                    } 
                    else if (!(response instanceof Map) && log.isErrorEnabled()) {
                        log.error("Invalid response");
                    }

                    Map label = (Map) response;
                    List labelList = null;
                    Object o = label.get("labels");
                    
                    if(o != null) {
                    	Object oList = ((Map) o).get("label");
                        
                        if(oList instanceof List) {
                            labelList = (List) oList;
                        }
                        else {
                            labelList = new ArrayList<Object>();
                            labelList.add(oList);
                        }

                        if (labelList != null && !labelList.isEmpty()) {
                            _groupIt = labelList.iterator();
                        }
                    }                 
                }

                /* getting the attribute info */

                try {
                    // Empty or null label maps are skipped so each call returns a real group or
                    // reaches the end.
                    while (ro == null && _groupIt.hasNext()) {

                        Map mapLabel = (Map) _groupIt.next();

                        if (mapLabel != null && !mapLabel.isEmpty()) {
                            ro = getResourceObject(_objType, mapLabel);
                        }
                    }
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error(e.getMessage(), e);
                    }
                    throw e;
                }

            }
            /* connection failed issue for connection object */
            catch (ConnectionFailedException cpe) {
                if (log.isErrorEnabled()) {
                    log.error(cpe.getMessage(), cpe);
                }
                // ConnectionFailedException passes through unchanged so advance can translate its
                // message.
                throw cpe;
            }
            /* connection failed ended */
            catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error(e.getMessage(), e);
                }
                // Other failures are wrapped with a fixed message, so advance's errorHandler finds
                // no status prefix and the RuntimeException carries this text.
                throw new RuntimeException(
                        "There were problems getting a response " +
                        		"from MobileIron while requesting label.", e);
            }
            return ro;
        }

        /**
         * With a null type or map it returns an empty ResourceObject rather than null, so the
         * caller's loop still stops on it.
         */
        private ResourceObject getResourceObject(String objectType, Map src)
        		throws ConnectorException {
            ResourceObject ro = new ResourceObject();
            if (objectType != null && src != null) {
                ro = buildResourceObjectFromMap(objectType, src);
            }
            return ro;
        }
    }

    /**
     * ********************************************** The following methods
     * are used for provisioning *********************************************
     */

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws ConnectorException, GeneralException {

        // With debug logging on, log a copy of the plan with passwords masked.
        if (log.isDebugEnabled()) {
            // A deep copy is masked so the real plan keeps its passwords for provisioning.
            ProvisioningPlan planCopy = 
                (ProvisioningPlan)plan.deepCopy(BranoBexFactory.getCurrentContext());

            List<ProvisioningPlan.AccountRequest> accts = planCopy.getAccountRequests();

            if (accts != null && accts.size() > 0) {
                for (int i = 0; i < accts.size(); i++) {
                    ProvisioningPlan.AccountRequest acctReq = accts.get(i);
                    List attrRequestList = acctReq.getAttributeRequests();

                    if (attrRequestList != null && attrRequestList.size() > 0) {
                        ListIterator iterator = attrRequestList.listIterator();

                        while (iterator.hasNext()) {
                            ProvisioningPlan.AttributeRequest attrReq = 
                                (ProvisioningPlan.AttributeRequest)iterator.next();

                            // Only attributes named password, in any letter case, are masked.
                            if ("password".equalsIgnoreCase(attrReq.getName()))
                                attrReq.setValue("*****");
                        }
                    }
                }
            }

            log.debug("Provisioning plan: " + planCopy.toXml());
        }

        // Requests are handled in order; a failure is recorded on that request's own result and
        // the rest still run.
        List<ProvisioningPlan.AccountRequest> requests = plan.getAccountRequests();
        Iterator<ProvisioningPlan.AccountRequest> it = requests.iterator();

        while (it.hasNext()) {
            ProvisioningPlan.AccountRequest account = it.next();
            handleAccountRequest(account);

            if (log.isDebugEnabled() && account.getResult()!=null)  
                log.debug("Account Result : " + account.getResult().toXml());
        }

        // Outcomes are kept on each AccountRequest, so the plan-level result is always null.
        return null;
    }

    /**
     * Handle provisioning a single account in a provisioning plan.
     * 
     * @param account
     * @throws GeneralException
     */
    private void handleAccountRequest(ProvisioningPlan.AccountRequest account) 
                    throws GeneralException {
        try {
            if (account != null) {
                ProvisioningPlan.ObjectOperation operation = account.getOp();

                // A missing operation defaults to Modify and is written back onto the request.
                if (operation == null) {
                    account.setOp(ProvisioningPlan.ObjectOperation.Modify);
                    operation = ProvisioningPlan.ObjectOperation.Modify;
                }
                
                if (ProvisioningPlan.ObjectOperation.Create.equals(operation)) { 
                    registerDevice(account);
                
                } else if (ProvisioningPlan.ObjectOperation.Modify.equals(operation)) { 
                	// A null uuid makes updateDevice name the device by the request's native
                	// identity.
                	updateDevice(account, null);
                // action: enable
                } else if (ProvisioningPlan.ObjectOperation.Unlock.equals(operation)) {
                	unlockDevice(account);
                }
                else if (ProvisioningPlan.ObjectOperation.Delete.equals(operation)) {
                	deleteDevice(account);
                } 

                else {
                    // Any other operation is turned into an error result by the catch below.
                    throw new Exception("Unsupported operation.");
                }
            }
        } 
        
        catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(e.getMessage(), e);

            ProvisioningResult result = new ProvisioningResult();
            // The exception and the new result are passed to shouldRetry before the error text is
            // added.
            shouldRetry(e, null, result);

            String expStr = e.getMessage();
            String errorStr = errorHandler(expStr);

            // Readable status text is preferred; otherwise the exception itself is recorded.
            if (!Util.isNullOrEmpty(errorStr)) {
            	result.addError(errorStr);
            } 
            else {
            	result.addError(e);
            }

            // The error result replaces any result a handler set before it failed.
            account.setResult(result);
            if (log.isDebugEnabled() && result!=null)  
                log.debug("Account Result : " + result.toXml());
        }
    }
    
    /**
     * Register new Devices with MobileIron.
     * 
     * @param account
     */
    private void registerDevice(ProvisioningPlan.AccountRequest account) throws Exception {

        /* building register query */
        String query = new String();
        // Holds the last Boolean attribute's value only while it is turned into text.
        boolean boolValue = false;
        boolean isLabelAttr = false;

        List<ProvisioningPlan.AttributeRequest> attributes = account.getAttributeRequests();
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                ProvisioningPlan.AttributeRequest attReq = attributes.get(i);

                String value = null;

                if (attReq != null) {
                    // Label attributes are left out of the register query and applied afterwards
                    // with the new device's uuid.
                    String name = attReq.getName().toString();                    
                    if(!name.equals("label")){
                    	// Booleans are sent as True or False.
                    	if (attReq.getValue() instanceof Boolean) {
                    		boolValue = ((Boolean) attReq.getValue()).booleanValue();

                    		if (boolValue)
                    			value = "True";
                    		else
                    			value = "False";
                    	} 

                    	else if (name.equalsIgnoreCase("platform")) {
                    		// Only the first character of platform is sent, e.g. 'iOS' becomes
                    		// 'i'; the value must be non-empty.
                    		char ch_value = attReq.getValue().toString().charAt(0);
                    		value = Character.toString(ch_value);
                    	} 

                    	else {
                    		value = attReq.getValue().toString();
                    	}
                    
                    	if(name != null && value != null){
                    		if (!query.isEmpty()) {
                    			query = query + "&";
                    		}
                    		// Values are URL-encoded with spaces as %20, e.g. a='x y' and b=true
                    		// give a=x%20y&b=True.
                    		query = query + name + "=" + encodeUri(value);
                    	}
                    }
                    else{
                    	isLabelAttr = true;
                    }
                }
            }

            // Nothing is registered when every attribute was a label or there were none.
            if (!query.isEmpty()) {
            	query = MobileIronConnector.MI_REGISTER_DEVICE + query;
            	Object res = null;
            	
            	// doPut returns null when mi_url is empty, which leaves the account result unset.
            	res = doPut(query);
            	
                if (res != null) {
                    if(isLabelAttr){
                    	Map tempObj = (Map) res;
                    	
                    	if(tempObj != null){
                    		// Response looks like {"registration": {"deviceUuid": ...}}; labels
                    		// are applied only when that entry comes back.
                    		Map dMap = (Map) tempObj.get("registration");
                    		
                    		if(dMap != null){
                            	String duuid = dMap.get("deviceUuid").toString();
                            	updateDevice(account, duuid);                    		
                    		}
                    	}
                    }
                    
                    ProvisioningResult result = new ProvisioningResult();

                    // The account result is set last and is queued, not committed; label outcomes
                    // stay on the attribute requests.
                    result.setStatus(ProvisioningResult.STATUS_QUEUED);
                    account.setResult(result);
                }
            }
        }
    }

    /**
     * Disable existing MobileIron Device
     * 
     * @param account
     */
    private void disableDevice(ProvisioningPlan.AccountRequest account)
                    throws Exception {

        ProvisioningResult result = new ProvisioningResult();
        String query = new String();
        Object res = null;

        if (account != null && !account.isEmpty()) {
        	
            // The native identity must be non-null, since isEmpty is called on it.
            String device_id = account.getNativeIdentity();

            if (!device_id.isEmpty()) {                
                query = MobileIronConnector.MI_DISABLE_DEVICE + device_id;
                res = doPut(query);
                // The result is committed only when the PUT returned a body.
                if (res != null) {
                    result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    account.setResult(result);
                }
            }
        }
    }

    /**
     * Enable existing MobileIron Device
     * 
     * @param account
     */
    private void unlockDevice(ProvisioningPlan.AccountRequest account) throws Exception {
        
    	ProvisioningResult result = new ProvisioningResult();
        Object o = null;
        String device_id = new String();
        String query = new String();

        if (account != null) {
        	
            device_id = account.getNativeIdentity();

            if (!device_id.isEmpty()) {                
                query = MobileIronConnector.MI_ENABLE_DEVICE + device_id;
                // Unlike the other actions this goes out as a GET with the shared header, not
                // through doPut.
                getClient(query);
                Object response = _client.get(_header);
                // A null response leaves the account without a result.
                if (response != null) {
                    result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    account.setResult(result);
                }
            }
        }
    }

    /**
     * Delete existing MobileIron Devices
     * 
     * @param account
     */
    private void deleteDevice(ProvisioningPlan.AccountRequest account) 
                    throws Exception {

        Object delRes = null;
        String retireQuery = null;
        String wipeQuery = null;
        boolean wipe = false;
        
        int interval = 0;
        
        // Without a native identity nothing is sent and no result is set.
        String device_id = account.getNativeIdentity();

        if (device_id != null) {
        	/* deleteDevice attribute list*/
            List attributes = account.getAttributeRequests();
            
            // With attribute requests present, only a Wipe attribute whose value contains 'device
            // wipe' triggers a wipe; the configured default is then not consulted.
            if (!Util.isEmpty(attributes)) {
                for (int j = 0; j < attributes.size(); j++) {
                    ProvisioningPlan.AttributeRequest att = 
                                    (ProvisioningPlan.AttributeRequest)attributes.get(j);
                    if (att != null && att.getName().equalsIgnoreCase("Wipe")) {
                        if (att.getValue().toString().toLowerCase().contains("device wipe")) {
                            // The interval is in seconds; 0 or -1 fall back to 5, so 0 sleeps 5000
                            // ms while 3 sleeps 3000 ms.
                            interval = getIntAttribute("WipeSleepInterval");
                            wipeQuery = MobileIronConnector.MI_DEVICE_WIPE + device_id;
                            try {
                                doPut(wipeQuery);
                                if (interval == 0 || interval == -1) 
                                    interval = 5;
                                // The pause sits between the wipe and the retire, blocking the
                                // provisioning thread for its length.
                                Thread.sleep(interval * 1000);
                            }
                            catch (Exception e) {
                                throw e;
                            }
                        }
                    }
                }
            }

            else {
            	String defaultWipeFromCert = null;
            	// Used only when the request has no attribute requests, compared
            	// case-insensitively with 'Device Wipe'.
            	defaultWipeFromCert = getStringAttribute("defaultWipeFromCertification");
            	if (!Util.isNullOrEmpty(defaultWipeFromCert) && defaultWipeFromCert.equalsIgnoreCase("Device Wipe") ) {
                    interval = getIntAttribute("WipeSleepInterval");
                    wipeQuery = MobileIronConnector.MI_DEVICE_WIPE + device_id;
                		try {
                		       doPut(wipeQuery);
                                if (interval == 0 || interval == -1) 
                                        interval = 5;
                                Thread.sleep(interval * 1000);
                        }
                        catch (Exception e) {
                                throw e;
                        }
                }				
			}

            // Retire is sent whether or not a wipe was sent first.
            retireQuery = MobileIronConnector.MI_DELETE_DEVICE + device_id;
            try {
                delRes = doPut(retireQuery);
            }
            catch (Exception e) {
                throw e;
            }

            // Only a non-null retire response marks the account committed.
            if (delRes != null) {
                ProvisioningResult result = new ProvisioningResult();

                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                account.setResult(result);
            }
        }
    }


    /**
     * Update existing MobileIron Devices
     * 
     * @param account,uuid
     */
    private void updateDevice(ProvisioningPlan.AccountRequest account, String uuid) throws Exception {
        
    	new ProvisioningResult();
		// Label values are gathered into comma-terminated strings, e.g. Add [A, B] and Remove C
		// give addLabel 'A,B,' and removeLabel 'C,'.
		String addLabel = new String();
		String removeLabel = new String();
		String device_id = null;
		String query = null;

        // With a null or empty request device_id stays null and nothing is collected, so no
        // request is sent.
        if (account != null && !account.isEmpty()) {
			// registerDevice passes the new uuid; otherwise the request's native identity names
			// the device.
			if (uuid != null) {
    			device_id = uuid;
    		}
    		else {
    			device_id = account.getNativeIdentity();
    		}
			
			List attributes = account.getAttributeRequests();
			if (attributes != null) {
				for (int j = 0; j < attributes.size(); j++) {
					ProvisioningPlan.AttributeRequest att = (ProvisioningPlan.AttributeRequest)attributes.get(j);
					if (att != null &&  att.getName().equals("label")) {

						// The Add default is written back onto the request, and
						// updateAttributeRequest relies on a non-null operation when matching
						// results.
						if (att.getOperation() == null) {
							att.setOperation(ProvisioningPlan.Operation.Add);
						}

						if (att.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
							if (att.getValue() != null) {
								String removeTemp = labelValues(att.getValue());
								removeLabel = removeLabel.concat(removeTemp);
							}
						}
						else {
							if (att.getValue() != null) {
								String addTemp = labelValues(att.getValue());
								addLabel = addLabel.concat(addTemp);
							}
						}
					}
					else {
						// Non-label attributes cannot be updated here and are only warned about.
						if(log.isWarnEnabled()) {
							log.warn("Not able to update attribute"+att.getName().toString());
						}
					}	
				}
			}
		}
		
		// Additions go out before removals, each as one PUT covering every label in its string.
		if (addLabel != null && addLabel.length() > 0) {
	    	query = createLabelUri(addLabel, device_id, MI_ADDLABEL_ACTION);
	    	Object res = doPut(query);
	    	// The same request is passed so each label attribute can receive its own success or
	    	// failure result.
	    	updateAttributeRequest(res, account);
	    }
	    
	    if (removeLabel != null && removeLabel.length() > 0) {
	    	query = createLabelUri(removeLabel, device_id, MI_REMOVELABEL_ACTION);
	    	Object res = doPut(query);
	    	updateAttributeRequest(res, account);
	    }
	}
    
    /**
     * Merge label and device info to generate URI
     * 
     * @param addLabel,device_id,action
     */
    private String createLabelUri(String addLabel, String device_id , String action) throws Exception {
		
    	StringBuffer query = new StringBuffer();
		int labelLength = addLabel.length();
		// Drops the trailing comma left by labelValues, e.g. 'A,B,' becomes 'A,B', which then
		// encodes to 'A%2CB'.
		char[] dst = new char[labelLength-1];
		addLabel.getChars(0, labelLength-1, dst, 0);
		
		String temp = new String(dst);
		String encodedUriLabel = encodeUri(temp);
		
		// Gives e.g. /api/v1/dm/labels/A%2CB/<device_id>?action=apply; null is returned only when
		// nothing precedes the final comma.
		if (Util.isNotNullOrEmpty(encodedUriLabel)) {
		    query.setLength(0);
		    query.append(MI_ADD_REMOVELABEL_DEVICE+encodedUriLabel);
		    query.append("/"+device_id+action);
		   
		    return query.toString();
		}
		return null;
    }
    
    /**
     * putting URI request to MobileIron to perform actions
     * 
     * @param query
     */
    private Object doPut(String query) throws Exception {
    	
		Object res = null;
		String url = new String();

		// getClient rebuilds the client with credentials. The PUT then names the full URL itself
		// and sends an empty body. When mi_url is empty, nothing is sent and null is returned.
		getClient(query);
		String baseUrl = getRequiredStringAttribute(MI_URL);
		if (!baseUrl.isEmpty()) {
		    url = url.concat(baseUrl + query);
		    // Callers cast the returned object to Map, so the client must have parsed the response
		    // body.
		    res = _client.put(url,"");
		}
		
		return res;
    }
    
    /**
     * updating attributes with response from MobileIron
     * 
     * @param res,account
     */
    private void updateAttributeRequest(Object res, ProvisioningPlan.AccountRequest account) throws Exception {

		// successLst gathers label names as the server returns them; failedLabelList gathers maps
		// with label and message.
		List successLst = new ArrayList();
    	List failedLabelList = new ArrayList();
    	
		if (res != null) {
    		// setting failed labels
    		Map tempMap = (Map) res;
		    List failLabelLst = null;
			
		    // Response looks like {"failedLabels": {"failedLabel": ...}}, each entry holding label
		    // and device.message.
		    Object o = tempMap.get("failedLabels");
		    
		    if(o != null) {
			    Object objList = ((Map) o).get("failedLabel");
			    
			    if(objList instanceof List) {
			    	failLabelLst = (List) objList;
			    }
			    else {
			    	failLabelLst = new ArrayList<Object>();
			    	failLabelLst.add(objList);
			    }
			    
			    if(failLabelLst != null && !failLabelLst.isEmpty()){
			        Iterator _fLabIt = failLabelLst.iterator();			        
			        while(_fLabIt.hasNext()){
			        	Map<String,String> failLabMap = new HashMap<String,String>();
			            Map failLab = (Map) _fLabIt.next();
			            
			            String fLabel = null;
			            String fMsg = null;
			            
			            if(failLab != null && !failLab.isEmpty()) {
			            	// label must be present on a non-empty failure entry, since toString
			            	// is called on it directly.
			            	fLabel = failLab.get("label").toString();
			            	Map msgMap = (Map) failLab.get("device");
			            	
			            	if(msgMap != null){
			            		fMsg = (String)msgMap.get("message");
			            	}	
			            	
			            	//Calculating failed label
			            	if (fLabel != null) {
			            		failLabMap.put("label", fLabel);
			            	}
			            	if (fMsg != null) {
			            		failLabMap.put("message", fMsg);
			            	}
			            	// An entry without a message still records its label, so the matching
			            	// request fails with no error text.
			            	failedLabelList.add(failLabMap);
			            }
			        }
			    }
		    }
		    
		    // setting invalid labels
		    Object objInvalidLab = tempMap.get("invalidLabels");
		    // invalidLabels entries are plain values, recorded as failures with the message
		    // 'Invalid label'.
		    if (objInvalidLab != null) {
		    	List invalidLabelLst = null;
		    	Object objList = ((Map) objInvalidLab).get("label");

		    	if (objList instanceof List) {
		    		invalidLabelLst = (List) objList;
		    	}
		    	else {
		    		invalidLabelLst = new ArrayList<Object>();
		    		invalidLabelLst.add(objList);
		    	}

		    	if (!Util.isEmpty(invalidLabelLst)) {
		    		for (Iterator it = invalidLabelLst.iterator(); it.hasNext();) {
		    			Map<String,String> invalidLabMap = new HashMap<String,String>();
		    			Object invalidLabelO = it.next();
		    			if (invalidLabelO != null) {
		    				String invalidLabel = invalidLabelO.toString();
		    				invalidLabMap.put("label", invalidLabel);
		    				invalidLabMap.put("message", "Invalid label");

		    				failedLabelList.add(invalidLabMap);
		    			}
		    		}
		    	}
		    }
		    			    
		    //setting success labels

		    Object objSucc = tempMap.get("SucceededLabels");

		    // The key is read as 'SucceededLabels' with a capital S, and its entries under
		    // 'succeededLabel'.
		    if (objSucc != null) {
		    	List succLabelLst = null;

		    	Object objSuccList = ((Map) objSucc).get("succeededLabel");

		    	if (objSuccList instanceof List) {
		    		succLabelLst = (List) objSuccList;
		    	}  
		    	else{
		    		succLabelLst = new ArrayList<Object>();
		    		succLabelLst.add(objSuccList);
		    	}
		    	
		    	if (succLabelLst != null && !succLabelLst.isEmpty()) {
		    		Iterator _succLabIt = succLabelLst.iterator();
		    		while (_succLabIt.hasNext()) {
		    			Map succLab = (Map) _succLabIt.next();
		    			String sLabel = null;
		    			if (succLab != null && !succLab.isEmpty()) {
		    				// Each success entry must carry label, since toString is called on it
		    				// directly.
		    				sLabel = succLab.get("label").toString();
		    				if (sLabel != null) {
		    					successLst.add(sLabel);
		    				}
		    			}
		    		}
		    	}
    		}
	    			    
    		//result for attrbuteRequest
	    	List<ProvisioningPlan.AttributeRequest> attributes = account.getAttributeRequests();
	    	if(attributes != null){
	    		for (int i = 0; i < attributes.size(); i++) {
	    			ProvisioningPlan.AttributeRequest attReq = attributes.get(i);
	    			String value = null;
	    			if (attReq != null) {
	    				value = attReq.getValue() != null ? attReq.getValue().toString() : null;
	    				// Each label request with a value is compared with the decoded server
	    				// names, e.g. value 'My Label' matches 'My%20Label'.
	    				if (value != null &&  attReq.getName().equals("label")) {
			    		    if(successLst != null && !successLst.isEmpty()){
							    for (int j = 0; j< successLst.size(); j++) {
							    	// The first success match sets committed, or queued when the
							    	// account operation is Create.
							    	if ((attReq.getOperation().equals(ProvisioningPlan.Operation.Add) ||
							    		attReq.getOperation().equals(ProvisioningPlan.Operation.Remove)) &&
							    			value.equals(decodeResult(successLst.get(j).toString()))) {
							    		ProvisioningResult succResult = new ProvisioningResult();
			    
							    		if (ProvisioningPlan.ObjectOperation.Create.equals(account.getOp())) {
							    			succResult.setStatus(ProvisioningResult.STATUS_QUEUED);
							    		}
							    		else{
							    			succResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
							    		}

							    		attReq.setResult(succResult);
							    		break;
							    	}
							    }
						    }

						    // Failure matching runs after success matching, so a label listed in
						    // both ends with the failed result.
						    if(failedLabelList != null && !failedLabelList.isEmpty()){
						    
							    Iterator _failIt = failedLabelList.iterator();
							    
							    while(_failIt.hasNext()) {
							    	Map tempFMap = (Map) _failIt.next();
							    	// Every map in failedLabelList has a label key, since both
							    	// builders above put one in before adding.
							    	String labValue = tempFMap.get("label").toString();
							    	
							    	if ((attReq.getOperation().equals(ProvisioningPlan.Operation.Add) ||
							    			attReq.getOperation().equals(ProvisioningPlan.Operation.Remove)) && 
							    				labValue != null && decodeResult(labValue).equals(value)) {
							    		
							    		String msg = (String) tempFMap.get("message");
							    		
							    		ProvisioningResult failResult = new ProvisioningResult();
							    		
							    		if (msg != null && !msg.isEmpty()) {
							    			failResult.addError(msg);
							    		}
							    		
							    		failResult.setStatus(ProvisioningResult.STATUS_FAILED);
							    		attReq.setResult(failResult);
							    		break;
							    	}
							    }
						    }

						    if (log.isDebugEnabled() && attReq.getResult() != null) {
		    					log.debug("Attribute Result: "+attReq.getResult().toXml());
		    				}
	    				}
	    			}
	    		}
    		}
    	}
    }

	/**
     * Maps an error message starting with an HTTP status code to readable text
     * 
     * @param errorMsg
     * @return
     */
    private String errorHandler(String errorMsg) {

        // Only the message prefix is checked, e.g. '404 No devices found' gives 'No devices found'
        // while '404 Not Found' gives the generic text; any other message, or null, yields null.
        String msg = null;

        if (errorMsg != null) {

            if (errorMsg.startsWith("403"))
            {
                msg = "User is not Authorized";
            } 

            else if (errorMsg.startsWith("401")) {
                msg = "Authentication credentials are missing or wrong";
            }

            else if (errorMsg.startsWith("404")) {
            	if (errorMsg.toLowerCase().contains("no devices found")) {
            		msg = "No devices found";
            	}
            	else {
            		msg = "The requested resource not found";
            	}
            } 

            else if (errorMsg.startsWith("400")) {
                msg = "The request was invalid";
            }

            else if (errorMsg.startsWith("405")) {
                msg = 
                "The HTTP request method that was specified is not the correct method for the request.";
            }

            else if (errorMsg.startsWith("500")) {
                msg = 
                "An internal server error has occurred while processing the request.";
            }

            else if (errorMsg.startsWith("502")) {
                msg = "The MobileIron server is not reachable.";
            }

        }

        return msg;
    }

    /**
     * Returns each label value followed by a comma; a list gives one entry per element.
     * 
     * @param value
     * @return
     */
    private String labelValues(Object value) {
        // Null list elements are skipped, and an empty list gives an empty string, which
        // updateDevice then leaves out.
        if (value instanceof List) {
            StringBuilder labels = new StringBuilder();
            for (Object o : (List) value) {
                if (o != null) {
                    labels.append(o.toString()).append(",");
                }
            }
            return labels.toString();
        }
        // A single value gives one entry, e.g. 'A' becomes 'A,'.
        return value.toString() + ",";
    }

    /**
     * Returns encoded URI string
     * 
     * @param uriValue
     * @return
     */
    private String encodeUri(String uriValue) {

        String encodedUri = null;
        try {
            // URLEncoder uses form encoding, turning spaces into '+'; those become %20, e.g. 'My
            // Label' gives 'My%20Label', while a literal plus is already %2B and stays.
            encodedUri = URLEncoder.encode(uriValue, URI_ENCOD_DECODE_FORMAT)
            		.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error(e.getMessage());
            }
            // UTF-8 is a charset every Java platform must support, so this fallback to the raw
            // value is not expected to run.
            encodedUri = uriValue;
        }
        return encodedUri;
    }

    /**
     * Returns decoded result
     * 
     * @param resultValue
     * @return
     */
    private String decodeResult(String resultValue) {

        String result = null;
        
        try {
            // Reverses encoding of names the server returns, e.g. 'My%20Label' becomes 'My Label';
            // a '+' also decodes to a space.
            result = URLDecoder.decode(resultValue,
                                                    MobileIronConnector.URI_ENCOD_DECODE_FORMAT);
        } 
        catch (UnsupportedEncodingException e) {
            if (log.isErrorEnabled()) {
                log.error(e.getMessage());
            }
            result = resultValue;
        }
        return result;
    }
}
