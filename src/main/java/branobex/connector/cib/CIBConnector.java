package branobex.connector.cib;

import connector.common.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.cookie.Cookie;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.cib.request.IIQRequestObject;
import branobex.connector.cib.request.RequestObject;
import branobex.connector.cib.request.SCIMRequestObject;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Comment;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.BranoBexObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Connector implementation for CloudBridge.
 */
public class CIBConnector extends AbstractConnector {

    /**
     * Parameters for connecting to the CloudBridge REST server
     */
    public static final String ARG_URL = "url";
    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_TIMEOUT = "timeoutInSeconds";
    public static final String ARG_OPT_TRUST_ALL_CERTS = "trustAllCerts";

    /**
     * Parameters for connecting to the Cloud Bridge Application.
     */
    public static final String BRIDGE_HOST = "host";
    public static final String BRIDGE_PORT = "port";
    public static final String BRIDGE_ADMIN_USERID = "userID";
    /**
     * Same text as ARG_PASSWORD, but this names the application attribute read through
     * getEncryptedAttribute, while ARG_PASSWORD is a key of the client configuration map.
     */
    public static final String BRIDGE_ADMIN_PASSWORD = "password";
    public static final String BRIDGE_COMM_TIMEOUT = "timeout";
    /**
     * Specifies the default number of records to process for aggregation
     */
    public static final String BLOCK_SIZE = "blockSize";
    /**
     * Used when the blockSize attribute is absent; a present value is stored as a string and
     * parsed.
     */
    public static final int DEFAULT_BLOCK_SIZE = 50;
    public static final String BRIDGE_USE_HTTP_PROTOCOL = "useHttp";
    //using http for bridge Connection "true"/"false" (true means HTTP, false means HTTPS)

    public static final String BRIDGE_URL_PROTOCOL_HTTP = "http://";

    public static final String BRIDGE_URL_PROTOCOL_HTTPS = "https://";


    public static final String BRIDGE_URL_PROTOCOL_HOST = "host";
    public static final String BRIDGE_URL_PROTOCOL_PORT = "port";
    public static final String BRIDGE_URL_PROTOCOL_HTTPS_OPTIONS = "trustAllCerts";

    public static final String BRIDGE_URL = "/CloudGateway/rest/";

    public static final String PARAMETER_OBJECT_TYPE = "objectType";
    public static final String PARAMETER_SUGGESTED_PARTITIONING_COUNT = "suggestedPartitionCount";
    public static final String PARAMETER_FILTER = "filter";
    public static final String PARAMETER_PARTITION = "partition";
    public static final String PARAMETER_AGGREGATION_TYPE = "aggregationType";

    public static final String PARAMETER_MULTIGROUP_ATTR = "multiGroupAttr";
    public static final String PARAMETER_MULTIGROUP_ATTR_ID = "multiGroupAttrId";
    public static final String ATTR_FOREST_ADMIN_PASSWORD = "forestAdminPassword";
    public static final String ATTR_DOMAIN_SETTINGS = "domainSettings";
    public static final String ACTIVE_DIRECTORY_APPLICATION = "Active Directory - Direct";


    /*
     * Rest client for gateway connectivity
     */
    private CIBRestClient _client;
    private static Log log = LogFactory.getLog(CIBConnector.class);


    public CIBConnector(Application application) {
        super(application);
    }

    /*
     * Validates bridge attributes if they are null or empty and throws error
     */
    private void ValidateAttribute(String hostName, String port, String userName) throws Exception {
        String name = "";
        int portnum = 0;
        if (hostName == null || hostName.length() == 0) {
            name = "Host";
        } else if (port == null || port.length() == 0) {
            name = "Port";
        } else if (userName == null || userName.length() == 0) {
            name = "Username";
        } else
            name = null;

        if (name != null)
            throw new GeneralException("Required String attribute : " + name + " value was null. It must have a valid value.");
    }

    /*
     * Initializes, configures and returns the REST client object.
     */
    private CIBRestClient getClient(String ApplicationName, boolean reqForProxyApp) throws Exception {
        if (_client == null) {
            _client = new CIBRestClient();
        }

        Application app = getApplication();
        String username = (String) app.getAttributeValue(CIBConnector.BRIDGE_ADMIN_USERID);
        String password = getEncryptedAttribute(CIBConnector.BRIDGE_ADMIN_PASSWORD);
        String timeout = (String) app.getAttributeValue(CIBConnector.BRIDGE_COMM_TIMEOUT);
        String hostName = (String) app.getAttributeValue(CIBConnector.BRIDGE_HOST);
        String port = (String) app.getAttributeValue(CIBConnector.BRIDGE_PORT);

        //To validate host, port and configuration details
        ValidateAttribute(hostName, port, username);

        Attributes<String, Object> attrList = new Attributes<String, Object>();

        // Use http or https for the bridge connection
        String useHttp = (String) app.getAttributeValue(CIBConnector.BRIDGE_USE_HTTP_PROTOCOL);
        StringBuilder baseURL = null;
        boolean trustAllCerts = false; //by default setting as false
        // Only the text "true", in any case, selects HTTP; any other value, or none, gives HTTPS.
        // trustAllCerts is read only for HTTPS and is always false for HTTP.
        if (useHttp != null && (useHttp.equalsIgnoreCase("true"))) {
            baseURL = new StringBuilder(CIBConnector.BRIDGE_URL_PROTOCOL_HTTP); // for Http

        } else {
            baseURL = new StringBuilder(CIBConnector.BRIDGE_URL_PROTOCOL_HTTPS);  // for Https

            String trustCerts = (String) app.getAttributeValue(CIBConnector.BRIDGE_URL_PROTOCOL_HTTPS_OPTIONS);
            if (trustCerts != null && (("true".equalsIgnoreCase(trustCerts)))) {
                trustAllCerts = true;
            }
        }

        if (hostName != null)
            baseURL.append(hostName);
        else
            baseURL.append("");
        if (port != null)
            baseURL.append(":" + port);
        else
            baseURL.append(":");
        baseURL.append(CIBConnector.BRIDGE_URL);
        if (reqForProxyApp) {
            try {
                //appending encoded application name to the baseurl
                String AppName = URLEncoder.encode(ApplicationName, "UTF-8");
                baseURL.append("Targets/" + AppName + "/");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }
        attrList.put(CIBConnector.ARG_URL, baseURL.toString());
        attrList.put(CIBConnector.ARG_USERNAME, username);
        attrList.put(CIBConnector.ARG_PASSWORD, password);
        attrList.put(CIBConnector.ARG_TIMEOUT, timeout);
        attrList.put(CIBConnector.ARG_OPT_TRUST_ALL_CERTS, trustAllCerts);
        _client.configure(attrList);
        return _client;
    }

    /*
     * Returns true if the runtime should try to make SCIM requests.
     */
    private boolean useSCIM(Application app) {
        // Only "true", in any case, enables SCIM; a missing value or any other text means the IIQ
        // format.
        String scimSetting = (String) app.getAttributeValue("useSCIM");
        if (scimSetting != null && "true".equalsIgnoreCase(scimSetting)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a SCIM request object if SCIM is enabled, otherwise an IIQ request object.
     */
    private RequestObject getRequestObject() {
        // Decided per call from the useSCIM attribute, so query strings use whichever format the
        // application holds at that moment.
        Application app = getApplication();
        if (useSCIM(app)) {
            return new SCIMRequestObject();
        } else {
            return new IIQRequestObject();
        }
    }

    /**
     * Turns a failure into a ConnectorException. Known network failures get a localized message;
     * anything else keeps the exception's own message. The original exception is only logged and
     * is not chained as the cause.
     */
    private ConnectorException handleException(String operationString, Exception exception) {

        Message msg = null;
        if (log.isErrorEnabled())
            log.error("Error occured " + operationString);

        // ConnectException is a subclass of SocketException, so its check must stay ahead of the
        // SocketException check; otherwise an unreachable server would be reported as a broken
        // connection. SocketTimeoutException is not a SocketException, so its place among these
        // checks does not matter.
        if (exception instanceof UnknownHostException) {
            msg = new Message("err_cloud_bridge_unknown_host");
            if (log.isErrorEnabled())
                log.error(msg.getLocalizedMessage(), exception);
            return new ConnectorException(msg.getLocalizedMessage());
        } else if (exception instanceof ConnectException) {
            msg = new Message("err_cloud_bridge_server_unreachable");
            if (log.isErrorEnabled())
                log.error(msg.getLocalizedMessage(), exception);
            return new ConnectorException(msg.getLocalizedMessage());
        } else if (exception instanceof SocketException) {
            msg = new Message("err_cloud_bridge_connection_broken");
            if (log.isErrorEnabled())
                log.error(msg.getLocalizedMessage(), exception);
            return new ConnectorException(msg.getLocalizedMessage());
        } else if (exception instanceof SocketTimeoutException) {
            msg = new Message("err_cloud_bridge_not_responding");
            if (log.isErrorEnabled())
                log.error(msg.getLocalizedMessage(), exception);
            return new ConnectorException(msg.getLocalizedMessage());
        } else {
            if (log.isErrorEnabled())
                log.error(exception.getLocalizedMessage(), exception);
            return new ConnectorException(exception.getLocalizedMessage());
        }

    }

    /**
     * This method takes the configuration, the application config, and verifies that the
     * bridge is up and running. It throws an exception in case of failures
     *
     * @throws ConnectorException See also {@link AbstractConnector#testConfiguration()}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void testConfiguration() throws ConnectorException {
        String applicationName = null;
        boolean reqForProxyApp = false;
        String result = null;

        //in case of proxy application aggregation, the connectorStateMap
        //needs to be synced with target application object
        Application targetApp = getTargetApplication();

        try {

            if (targetApp != null) {
                reqForProxyApp = true;
                applicationName = targetApp.getName();

                //sync application object only on testConnection if
                //activeAppSync flag is set to true in connector configuration
                Application app = this.getApplication();
                String activeAppSync = (String) app.getAttributeValue("activeAppSync");
                // Boolean.valueOf accepts "true" in any case; any other text skips the sync. The
                // sync runs before the ping, and a sync failure fails the test.
                if (activeAppSync != null && Boolean.valueOf(activeAppSync)) {
                    syncApplicationObject(targetApp);
                }
            }

            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            //get the result from client request
            Object response = client.get("Ping");
            Map<String, Object> resMap = (Map<String, Object>) response;
            if (resMap != null) {
                Object resObj = resMap.get("result");
                Map<String, Object> resultMap = (Map<String, Object>) resObj;
                result = String.valueOf(resultMap.get("data"));
                // Grabbing the connector state map from the data map...
                Map<String, Object> connStateMap = (Map<String, Object>) resultMap.get("connectorStateMap");
                // Connector state is saved before the error check, so state sent along with a
                // failed ping is still stored.
                if (!Util.isEmpty(connStateMap)) {
                    setTargetApplicationConfigAttribute(connStateMap);
                }

                // After all this, check the result map for errors...
                if (resultMap.get("error") != null) {
                    throw new ConnectorException(resultMap.get("error").toString());
                }
                log.debug("Test Connection result :- " + result);
                log.debug("Error contained in ResultMap is :- " + resultMap.get("error"));
            }
        } catch (ConnectorException conException) {
            if (log.isErrorEnabled())
                log.error("Error occured while performing Test Connection", conException);
            throw conException;

        } catch (Exception exception) {
            throw handleException("while performing Test Connection", exception);
        }
    }

    /**
     * This method returns a list of partition objects based on the correctly
     * configured identity schema and the provided filter.
     *
     */
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
        Application targetApp = this.getTargetApplication();
        String targetAppName = null;

        List<String> _partitionsInJson = null;
        List<Partition> _partitions = null;
        boolean reqForProxyApp = false;
        // Every operation here works only through a target application. Without one, the call
        // fails with UnsupportedOperationException rather than ConnectorException.
        if (targetApp == null) {
            throw new UnsupportedOperationException("getIteratorPartitions() method is not supported");
        } else {
            reqForProxyApp = true;
            targetAppName = targetApp.getName();
        }

        try {
            CIBRestClient client = getClient(targetAppName, reqForProxyApp);
            //get the result from client request

            Object response = client.get("GetPartitions", null, createQueryString(objectType, suggestedPartitionCount, filter, ops));
            // A null response is only logged, and the method then returns null, not an empty list.
            if (response == null) {

                log.error("Connector returned null ResourceObject");
            } else {
                if (log.isDebugEnabled())
                    log.debug("getIteratorPartitions result :- " + response);
                _partitionsInJson = (List<String>) response;

                _partitions = convertJsonToPartition(_partitionsInJson);

            }
            return _partitions;
        } catch (Exception exception) {
            // Every failure, including a ConnectorException, is rewrapped with only its message.
            // The network-specific messages of handleException are not used here.
            throw new ConnectorException(exception.getLocalizedMessage());
        }

    }


    /**
     * Parses the JSON partition strings into Partition objects.
     *
     * @param _partitionsInJson partitions in JSON format
     * @return list of partitions
     * @throws GeneralException if a partition cannot be parsed
     */
    private List<Partition> convertJsonToPartition(List<String> _partitionsInJson) throws GeneralException {

        // A null or empty input yields an empty list. One unparseable entry fails the whole
        // conversion.
        List<Partition> partitions = new ArrayList<Partition>();
        if (_partitionsInJson != null && _partitionsInJson.size() > 0) {
            for (String str : _partitionsInJson) {
                try {

                    @SuppressWarnings("unchecked")
                    Map<String, Object> objMap = (Map<String, Object>) JsonUtil.parse(str);
                    partitions.add(getPartitionObjectFromMap(objMap));
                } catch (Exception e) {
                    if (log.isErrorEnabled())
                        log.error("Unable to parse partitioning object from Json format ", e);
                    throw new GeneralException("Unable to parse partitioning object from Json", e);
                }
            }
        }
        return partitions;
    }


    /**
     * Create query string of the objectType, suggested partition count, filter and options
     *
     * @param objectType               Object type defined in the schema (may be null)
     * @param suggestedPartitionCount  Suggested number of partitions to return
     * @param filter                   Filter object for searching for the object (may be null)
     * @param ops                      Optional parameters (may be null)
     * @return query string built from objectType, partition count, filter string and options
     */
    private String createQueryString(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) {

        // With objectType account, a count of 4 and no filter or options, the result is
        // objectType%3Daccount&suggestedPartitionCount%3D4. The option string is appended as the
        // request object builds it, without this class's encoding.
        StringBuilder queryParam = new StringBuilder();
        RequestObject reqObj = getRequestObject();

         /* Append the objectType to the query string if present */
        if (objectType != null) {
            addParamToQueryString(queryParam, PARAMETER_OBJECT_TYPE, objectType);
            queryParam.append("&");
        }

        addParamToQueryString(queryParam, PARAMETER_SUGGESTED_PARTITIONING_COUNT, String.valueOf(suggestedPartitionCount));

        if (filter != null) {
            queryParam.append("&");
            addParamToQueryString(queryParam, PARAMETER_FILTER, reqObj.buildStringFromFilter(filter));
        }

         /* Add the operation map if it's present */
        if (ops != null && ops.size() > 0) {
            queryParam.append("&");
            queryParam.append(reqObj.buildStringFromOptionMap(ops));
        }

        return queryParam.toString();

    }

    /**
     * This private method adds the parameter to the querystring using UTF-8 encoding
     *
     * @param queryParam StringBuilder object to which parameters are appended
     * @param parameter  parameter that needs to be appended
     * @param value      value for the parameter to be appended
     */
    private void addParamToQueryString(StringBuilder queryParam, String parameter, String value) {
        try {
            queryParam.append(URLEncoder.encode((parameter + "=" + value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding exception for :-" + parameter + e.getMessage());
        }
    }

    /**
     * This method takes a tuple consisting of objectType and identity and returns a fully
     * populated ResourceObject.
     *
     * @param objectType - account or group
     * @param identity   - id of the account or group
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException {

        String applicationName = null;
        boolean reqForProxyApp = false;
        ResourceObject obj = null;
        String queryParam = null;
        RequestObject reqObj = getRequestObject();

        Application targetApplication = this.getTargetApplication();
        if (targetApplication == null) {
            throw new UnsupportedOperationException("getObject() method is not supported");
        } else {
            // set the target application name to passed to the client
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }

        String arg = null;
        String value = null;
        // Any other non-empty object type is a multi-group attribute. It is sent as the
        // multiGroupAttrId argument, and the lookup goes to the group endpoint.
        if (Util.isNotNullOrEmpty(objectType) && !"account".equals(objectType) && !"group".equals(objectType)) {
            arg = "multiGroupAttrId";
            value = objectType;
            objectType = "group";
        }

        // Option values are URL-encoded and written back into the caller's map, so the caller sees
        // encoded values afterwards. A second call with the same map encodes them again: "a b"
        // becomes "a+b", then "a%2Bb". Entries with a null key or value are left unchanged.
        if (!Util.isEmpty(options)) {
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                if (null == entry.getKey())
                    continue;
                Object valueOptions = entry.getValue();
                if (null == valueOptions) {
                    continue;
                } else {
                    try {
                        //encoding the option value
                        valueOptions = URLEncoder.encode(valueOptions.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        log.error("Exception occured while encoding " + valueOptions);
                        throw new ConnectorException(e.getMessage());
                    }
                }
                options.put(entry.getKey(), valueOptions);
            }

            queryParam = reqObj.buildStringFromOptionMap(options);
        }

        try {
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            //get the result from client request
            Object response = null;
            // Options go only with the account lookup. The group lookup sends only the multi-group
            // argument, which is null for plain groups. An empty or null object type matches
            // neither branch, so response stays null.
            if ("account".equals(objectType))
                response = client.get("GetUserObject", identity, queryParam);
            else if ("group".equals(objectType))
                response = client.get("GetGroupObject", identity, arg, value);


            if (response == null || !(response instanceof Map)) {
                log.error("Connector returned null ResourceObject");
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> res = (Map<String, Object>) response;

                // A missing or empty data map returns null without saving any connector state.
                if (!Util.isEmpty((Map<String, Object>) res.get("data"))) {

                    Map<String, Object> connStateMap = (Map<String, Object>) res.get("connectorStateMap");
                    if (!Util.isEmpty(connStateMap)) {
                        setTargetApplicationConfigAttribute(connStateMap);
                    }

                    log.debug("getObject result :- " + res.get("data"));
                    obj = getResourceObjectFromMap((Map<String, Object>) res.get("data"));
                } else {
                    return null;
                }

            }

        } catch (ConnectorException conException) {
            if (log.isErrorEnabled())
                log.error("Error occured while refreshing a single " + objectType + " record", conException);
            throw conException;
        } catch (Exception exception) {
            throw handleException("while refreshing a single " + objectType + " record", exception);
        }

        return obj;
    }

    /**
     * Iterates one partition through the IteratePartitions endpoint instead of the Users or Groups
     * resource.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        String applicationName = null;
        boolean reqForProxyApp = false;

        Application targetApplication = this.getTargetApplication();
        if (targetApplication == null) {
            throw new UnsupportedOperationException("iterateObjects() with partition method is not supported");
        } else {
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }

        if (log.isInfoEnabled())
            log.info("Performing iteratePartition...");

        Schema schema = null;
        schema = targetApplication.getSchema(partition.getObjectType());
        CIBRestClient client = null;

        try {
            //get a client
            client = getClient(applicationName, reqForProxyApp);
        } catch (ConnectorException conException) {
            if (log.isErrorEnabled())
                log.error("Error occured while getting the client for iterate with partition " + partition.getObjectType() + " aggregation");
            throw conException;
        } catch (Exception exception) {
            throw handleException("while initiating with partition " + partition.getObjectType() + " aggregation", exception);
        }

        //Check for max records to be retrieved
        String recordToRetrieve = (String) getTargetApplication().getAttributeValue(BLOCK_SIZE);
        int blocksize;
        if (recordToRetrieve != null) {
            blocksize = Integer.parseInt(recordToRetrieve);
        } else {
            blocksize = DEFAULT_BLOCK_SIZE;
        }

        Map<String, Object> options = new HashMap<String, Object>();
        // These two options switch the iterator to IteratePartitions. The partition object is sent
        // as JSON on the first request only.
        options.put(PARAMETER_AGGREGATION_TYPE, "partition");
        options.put(PARAMETER_PARTITION, partition);

        CloudBridgeIterator iterator = new CloudBridgeIterator(schema, client, null, options, blocksize);

        if (log.isDebugEnabled())
            log.debug("Iteration initiated...");

        return iterator;
    }

    /**
     * This method takes a configuration object type and returns an iterator over a
     * collection of resource objects created from a query on a backend repository.
     * The expected response from the caller should be a Java Iterator object.
     *
     * @param objectType the schema object type to iterate over.
     * @param filter     this is the object representation of the variety of expressions
     *                   that we discussed in interim drafts of the design for this
     *                   new interface. It contains all properties, operations, and related
     *                   values that might be a part of a search.
     * @param options    a map of options that may influence the creation of the
     *                   iterator. For example, if the caller is interested in receiving
     *                   a deleted records.
     * @return an iterator object returning ResourceObjects fetched in blocks
     * @throws ConnectorException If anything goes wrong with contacting the backend repository,
     *                   or rather anything goes wrong in the executing the query and
     *                   constructing the iterator.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        String applicationName = null;
        boolean reqForProxyApp = false;
        Application targetApplication = this.getTargetApplication();

        if (targetApplication == null) {
            throw new UnsupportedOperationException("iterateObjects() method is not supported");
        } else {
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }


        if (log.isInfoEnabled())
            log.info("Performing iteration...");

        Schema schema = null;
        // The iterator reads this map and may add to it, so a null map is replaced. For
        // multi-group object types, the caller's map gains a multiGroupAttr entry.
        if (options == null) options = new HashMap<String, Object>();
        schema = targetApplication.getSchema(objectType);
        CIBRestClient client = null;

        try {
            //get a client
            client = getClient(applicationName, reqForProxyApp);
        } catch (ConnectorException conException) {
            if (log.isErrorEnabled())
                log.error("Error occured while initiating " + objectType + " aggregation", conException);
            throw conException;
        } catch (Exception exception) {
            throw handleException("while initiating " + objectType + " aggregation", exception);
        }

        //Check for max records to be retrieved
        String recordToRetrieve = (String) getApplication().getAttributeValue(BLOCK_SIZE);
        int blocksize;
        if (recordToRetrieve != null) {
            blocksize = Integer.parseInt(recordToRetrieve);
        } else {
            blocksize = DEFAULT_BLOCK_SIZE;
        }

        CloudBridgeIterator iterator = new CloudBridgeIterator(schema, client, filter, options, blocksize);

        if (log.isDebugEnabled())
            log.debug("Iteration initiated...");

        return iterator;
    }

    /**
     * This method takes a configuration object type and returns an schema
     * created from a query on a backend repository.
     * The expected response from the caller should be a Schema object.
     *
     * @param options optional operation map.
     * @return the discovered schema, or null if none was returned.
     * @throws ConnectorException If anything goes wrong with contacting the backend repository,
     *                   or rather anything goes wrong in the executing the query.
     */
    @Override
    public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException {
        Application targetApplication = this.getTargetApplication();
        Schema schema = null;
        String applicationName = null;
        boolean reqForProxyApp = false;
        String result = null;
        RequestObject reqObj = getRequestObject();

        if (targetApplication == null) {
            throw new UnsupportedOperationException("discoverSchema() method is not supported");
        } else {
            // set the target application name to be passed to the client
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }

        StringBuilder queryParam = new StringBuilder();

        try {
            // A null objectType goes out as objectType%3Dnull.
            queryParam.append(URLEncoder.encode("objectType=" + objectType, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding exception :-" + e.getMessage());
        }

        if (options != null && options.size() > 0) {
            queryParam.append("&");
            queryParam.append(reqObj.buildStringFromOptionMap(options));
        }

        try {
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            //get the result from client request
            Object response = null;

            response = client.get("DiscoverSchema", null, queryParam.toString());

            // Only a String response is parsed, as schema XML; anything else, including a map,
            // returns null.
            if (response != null && response instanceof String) {

                result = response.toString();
                log.debug("getObject result :- " + result);

                schema = (Schema) BranoBexObject.parseXml(null, (String) response);
            }
        } catch (ConnectorException conException) {
            if (log.isErrorEnabled())
                log.error("Error occured while discovering " + objectType + " schema", conException);
            throw conException;
        } catch (Exception exception) {
            throw handleException("while discovering " + objectType + " schema", exception);
        }

        return schema;
    }

    /**
     * This method provides pass through authentication support for an application.
     * <p>
     * Can take username and password attributes configured for an application to authenticate to a remote service.
     * <p>
     * NOTE: validate null case.
     *
     * @param username   the user to authenticate
     * @param password the password to use in authentication
     */
    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        Application targetApplication = this.getTargetApplication();
        String applicationName = null;
        boolean reqForProxyApp = false;
        ResourceObject obj = null;

        /* check target application */
        if (targetApplication == null) {
            throw new UnsupportedOperationException("authenticate() method is not supported");
        } else {
            // set the target application name to be passed to the client
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }

        try {
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            //get the result from client request
            Object response = null;
            Map<String, String> authMap = new HashMap<String, String>();
            authMap.put("userName", username);
            authMap.put("password", password);
            response = client.post("Authenticate", null, null, null, authMap);

            // A reply that is not a map fails the call with a ConnectorException.
            if (response != null && (response instanceof Map)) {
                obj = getResourceObjectFromMap((Map<String, Object>) response);
                if (log.isDebugEnabled()) {
                    log.debug("Authenticate result :- ");
                    log.debug(obj.toXml());
                }
            } else {
                if (log.isErrorEnabled())
                    log.error("Error occured while reconstructing the ResourceObject");
                throw new ConnectorException("Error occured while reconstructing the ResourceObject");
            }


        } catch (ExpiredPasswordException epException) {
            if (log.isErrorEnabled())
                log.error("Error occured during pass through authentication", epException);
            throw epException;

        } catch (ConnectorException connectorException) {
            if (log.isErrorEnabled())
                log.error("Error occured while performing pass through authentication for user " + username, connectorException);
            throw connectorException;

        } catch (Exception exception) {
            throw handleException("while performing pass through authentication for user ", exception);
        }

        return obj;
    }

    /**
     * This method provides pass through authentication support for an application.
     * <p>
     * Can take a username and a passcode map to authenticate to a remote service.
     *
     * @param username   the user to authenticate
     * @param passcode the passcode to use in authentication
     */
    @Override
    public ResourceObject authenticate(String username, Map<String, Object> passcode) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        Application targetApplication = this.getTargetApplication();
        String applicationName = null;
        boolean reqForProxyApp = false;
        ResourceObject obj = null;

        /* check target application */
        if (targetApplication == null) {
            throw new UnsupportedOperationException("authenticate() method is not supported");
        } else {
            // set the target application name to be passed to the client
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }

        try {
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            //get the result from client request
            Object response = null;
            // The passcode map is sent under "passcode" in place of "password"; the rest matches
            // the password variant.
            Map<String, Object> authMap = new HashMap<String, Object>();
            authMap.put("userName", username);
            authMap.put("passcode", passcode);
            response = client.post("Authenticate", null, null, null, authMap);

            if (response != null && (response instanceof Map)) {
                obj = getResourceObjectFromMap((Map<String, Object>) response);
                if (log.isDebugEnabled()) {
                    log.debug("Authenticate result :- ");
                    log.debug(obj.toXml());
                }
            } else {
                if (log.isErrorEnabled())
                log.error("Error occured while reconstructing the ResourceObject");
                throw new ConnectorException("Error occured while reconstructing the ResourceObject");
            }


        } catch (ExpiredPasswordException epException) {
            if (log.isErrorEnabled())
            log.error("Error occured during pass through authentication", epException);
            throw epException;

        } catch (ConnectorException connectorException) {
            if (log.isErrorEnabled())
            log.error("Error occured while performing pass through authentication for user " + username, connectorException);
            throw connectorException;

        } catch (Exception exception) {
            throw handleException("while performing pass through authentication for user ", exception);
        }

        return obj;
    }

    /**
     * Sends the provisioning plan to the gateway and returns the result.
     *
     * @param plan the plan to provision.
     * @return the provisioning result.
     * @throws ConnectorException If anything goes wrong with contacting the backend repository,
     *                   or rather anything goes wrong in the executing the request.
     */

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        Application targetApplication = this.getTargetApplication();
        String applicationName = null;
        boolean reqForProxyApp = false;
        ProvisioningResult result;
        Object response = null;

        log.debug("Provision plan is: " + logPlan(plan).toXml());

        /* check target application */
        if (targetApplication == null) {
            throw new UnsupportedOperationException("provision() method is not supported");
        } else {
            // set the target application name to be passed to the client
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }

        try {
            CIBRestClient client = getClient(applicationName, reqForProxyApp);

            // Only the first request of the plan decides the object type and the native identity
            // and has its comments stringified. A plan with no requests fails with
            // ConnectorException.
            List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
            ProvisioningPlan.AbstractRequest req = null;
            Iterator<ProvisioningPlan.AbstractRequest> it = requests.iterator();
            if (it.hasNext()) {
                req = it.next();
            }
            if (req == null) {
                if (log.isErrorEnabled())
                    log.error("Invalid Provisioning Plan:" + plan.toXml());
                throw new ConnectorException("Invalid Provisioning Plan.");
            }

            // Comments are turned into strings before plan.toMap() serializes the plan and are put
            // back right after the post. The restore runs before updateProvisioningPlan, which may
            // replace the plan's request lists with the gateway's copies.
            Map<String, Object> commentMap = updatePlanForCommentsBeforeSendingToCG(plan, req);

            String objectType = req.getType();

			String arg = null;
            String value = null;
            // An empty type is treated as account. Any type other than account or group is a
            // multi-group attribute, sent to the Groups resource with multiGroupAttr set;
            // getObject uses multiGroupAttrId for the same case.
            if (Util.isNullOrEmpty(objectType)) {
                objectType = "account";
            } else if (!"account".equals(objectType) && !"group".equals(objectType)) {
                arg = "multiGroupAttr";
                value = objectType;
            }

            String nativeId = req.getNativeIdentity();
            // The request's native identity is used when present; the plan's is the fallback.
            if (Util.isNullOrEmpty(nativeId)) {
                nativeId = plan.getNativeIdentity();
            }

            try {
            if ("account".equals(objectType)) {
                response = client.post("Users", nativeId, arg, value, plan.toMap());
            } else {
            	response = client.post("Groups", nativeId, arg, value, plan.toMap());
        	}

            } finally {
                updatePlanForCommentsAfterSendingToCG(plan, req, commentMap);
            }

            if (response == null || !(response instanceof Map)) {
                if (log.isErrorEnabled())
                    log.error("Error occured while reconstructing the ResourceObject");
                throw new ConnectorException("Error occured while reconstructing the ResourceObject");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning completed :- ");
                }
                // contains a ProvResult and a ProvPlan Map.
                Map<String, Object> fullResult = (Map<String, Object>) response;
                // Extract ProvResult and use to create a ProvResult from Map.
                Map<String, Object> provResult = (Map<String, Object>) fullResult.get("ProvisioningResult");
                // The gateway reply holds the provisioning result, the plan as the gateway
                // returned it, and optionally connector state.
                result = getProvisioningResultFromMap(provResult);
                // Extract ProvPlan and use to create a ProvPlan from Map.
                Map provPlan = (Map<String, Object>) fullResult.get("ProvisioningPlan");
                ProvisioningPlan cibPlan = new ProvisioningPlan(provPlan);

                updateProvisioningPlan(plan, cibPlan);

                Map<String, Object> connStateMap = (Map<String, Object>) fullResult.get("connectorStateMap");
                if (!Util.isEmpty(connStateMap)) {

                    setTargetApplicationConfigAttribute(connStateMap);
                }
            }

        } catch (ConnectorException connectorException) {
            if (log.isErrorEnabled())
                log.error("Error occured while executing a provisiong request", connectorException);
            throw connectorException;
        } catch (UnknownHostException unknownHostException) {
            // An unknown host or a refused connection returns a result with STATUS_RETRY instead
            // of throwing. Every other failure throws a ConnectorException.
            if (log.isErrorEnabled())
                log.error("Error connecting to the Cloud Gateway" + unknownHostException);
            result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_RETRY);
            result.addError("Unknown host: " + unknownHostException.getMessage());
        } catch (ConnectException connectException) {
            if (log.isErrorEnabled())
                log.error("Error connecting to the Cloud Gateway" + connectException);
            result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_RETRY);
            result.addError(connectException.getMessage());
        } catch (Exception exception) {
            throw handleException("while executing a provisiong request", exception);
        }

        return result;

    }

    /**
     *
     * Restores the original Comments in the request arguments after the plan was sent to the Cloud Gateway.
     *
     * @param plan The original plan
     * @param req The specific role/permissions request with Comments
     * @param commentMap The hash map of original comments
     * @throws GeneralException
     */
    @SuppressWarnings("unchecked")
    private void updatePlanForCommentsAfterSendingToCG(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest req, Map<String, Object> commentMap) throws GeneralException {
        // Each saved key gets back a list of its original elements, replacing the string put in
        // before sending.
        if (!Util.isEmpty(commentMap)) {
            Iterator<Map.Entry<String, Object>> entries = commentMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Object> thisEntry = entries.next();
                String commentKey = thisEntry.getKey();
                Object commentValue = thisEntry.getValue();
                req.getArguments().remove(commentKey);
                List<Object> commentList = new ArrayList<>();
                commentList.addAll((Collection<?>) commentValue);
                req.getArguments().put(commentKey, commentList);
            }
            log.debug("Original provisioningPlan is : " + logPlan(plan).toXml());
        }
    }

    /**
     *
     * Searches the plan for Comments and sends a stringified version to the Cloud Gateway
     *
     * @param plan The original plan
     * @param req The specific role/permissions request with Comments
     * @return The hash map of original comments
     * @throws GeneralException
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> updatePlanForCommentsBeforeSendingToCG(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest req) throws GeneralException, ConnectorException {
        // Only arguments whose value is a collection starting with a Comment are changed. The
        // whole value is replaced by that Comment's string form, and the original collection is kept
        // in the returned map under the same key, so its other elements come back on restore. Only
        // the one request passed in is examined.
        Map<String, Object> commentMap = new HashMap<String, Object>();
        Attributes<String, Object> attributes = req.getArguments();
        if (Util.isEmpty(attributes)) return commentMap;
        List<String> keyList = attributes.getKeys();
        Iterator<String> keyIterator = keyList.iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            Object value = attributes.get(key);

            // dyanmic role types return a list that contains attachedPermissions and comments.
            // instead of looping through the entire list, let's assume the first object on the list is a comment...
            if (value instanceof Collection) {
                Iterator valueIterator = ((Collection) value).iterator();
                Object commentValue = valueIterator.hasNext() ? valueIterator.next() : null;
                if(  commentValue instanceof Comment) {
                    commentMap.put(key, value);
                    // Now get rid of the actual Comment, replacing it with a stringified version of the Comment...
                    attributes.remove(key);
                    attributes.put(key, commentValue.toString());
                }
            }
        }
        if (commentMap.size() > 0) {
            log.debug("Modified plan is: " + logPlan(plan).toXml());
        }
        return commentMap;
    }
         

    /** Update ProvPlan from what came back from the Gateway.
     *
     * @param plan original plan from IIQ
     * @param cibPlan plan struct from the gateway.
     */
    private void updateProvisioningPlan(ProvisioningPlan plan, ProvisioningPlan cibPlan) {
        // get account and object request structs from ciPlan
        plan.setResult(cibPlan.getResult());
        // The gateway's result always overwrites the plan result. The request lists are replaced
        // only when the gateway sent them, so a null list keeps the original requests.
        List<ProvisioningPlan.AccountRequest> cibAccountRequests = cibPlan.getAccountRequests();
        List<ProvisioningPlan.ObjectRequest> cibObjectRequests = cibPlan.getObjectRequests();
        if (cibAccountRequests != null) {
            plan.setAccountRequests(cibAccountRequests);
        }
        if (cibObjectRequests != null) {
           plan.setObjectRequests(cibObjectRequests);
        }
    }


    /**
     *
     * The method is triggered when IdentityIQ asks what the state of any previously
     * issued provisioning requests. This might be an existing Request ID, or a
     * token that had been previously returned in contents of a ProvisioningResult
     * object as a session.
     *
     * @param id a token to update a prior operation.
     * @return always null, status checking is not implemented.
     * @throws ConnectorException If anything goes wrong with contacting the backend repository,
     *                            or rather anything goes wrong in the executing the query and
     */
    @Override
    public ProvisioningResult checkStatus(String id) throws ConnectorException, GeneralException {
        Application app = this.getApplication();
        Application targetApplication = this.getTargetApplication();
        String applicationName = null;
        boolean reqForProxyApp = false;

        // check target application
        if (targetApplication == null) {
            // Without a target application this throws. With one, it always returns null and no
            // request is made.
            throw new UnsupportedOperationException("checkStatus() method is not implemented");
        } else {
            reqForProxyApp = true;
            applicationName = targetApplication.getName();
        }

        // not implemented

        return null;
    }


    public boolean syncSystemConfiguration() throws Exception {
        Application app = this.getApplication();
        try {

            // The false flag leaves off the Targets segment, so the configuration is posted to the
            // gateway root rather than under an application.
            CIBRestClient client = getClient(app.getName(), false);
            //get the result from client request
            String configObject = Configuration.getSystemConfig().toXml();
            if (log.isDebugEnabled()) {
                log.debug("Printing SystemConfig Object");
                log.debug(configObject);
            }

            client.post("SystemConfig", configObject);

            if (log.isInfoEnabled())
                log.debug("SystemConfiguration synced successfully");
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception occured while syncing SystemConfiguration Object :-" + e.getMessage(), e);
            throw e;
        }
        return true;
    }

    // Syncs the application object from IIQ to the Bridge
    public boolean syncApplicationObject(Application appToSync) throws Exception {
        if (appToSync == null)
            return false;

        try {
            //the client is created for the application being synced
            CIBRestClient client = getClient(appToSync.getName(), true);
            // These changes are made on a deep copy, so the passed Application is left as it was.
            // The ProxyApplication attribute is removed, and for Active Directory the forest and
            // domain passwords are replaced by their decrypted values before serialization.
            appToSync = (Application) getConnectorServices().deepCopy(appToSync);
            appToSync.removeAttribute("ProxyApplication");
            String applicationType = appToSync.getType();

            if (log.isDebugEnabled())
                log.debug("Syncing APPLICATION " + applicationType);

            if ((Util.isNotNullOrEmpty(applicationType)) && (applicationType.equals(ACTIVE_DIRECTORY_APPLICATION))) {
                if (log.isDebugEnabled())
                    log.debug("Syncing ACTIVE DIRECTORY application Object");
                String forestAdminPassword = appToSync.getStringAttributeValue(ATTR_FOREST_ADMIN_PASSWORD);
                if (Util.isNotNullOrEmpty(forestAdminPassword)) {
                    String DecryptedForestpwd = getDecryptedAttributeValue(forestAdminPassword);
                    appToSync.setAttribute(ATTR_FOREST_ADMIN_PASSWORD, DecryptedForestpwd);
                }

                List<Map> domainList = (List<Map>) appToSync.getListAttributeValue(ATTR_DOMAIN_SETTINGS);
                List<Map> domainListCopy = new ArrayList<Map>();
                if (domainList != null) {
                    for (Map map : domainList) {
                        String attr_password = (String) map.get("password");
                        if ((Util.isNotNullOrEmpty(attr_password))) {
                            map.put("password", getDecryptedAttributeValue(attr_password));
                        }
                        domainListCopy.add(map);
                    }
                    if (domainListCopy.size() > 0)
                        appToSync.setAttribute(ATTR_DOMAIN_SETTINGS, domainListCopy);

                }

            }

            String appDataToSync = appToSync.toXml();

            // the XML may hold decrypted passwords, so it is not logged
            if (log.isDebugEnabled()) {
                log.debug("Syncing Application Object");
            }

            client.post("TargetDefinition", appDataToSync);
            if (log.isInfoEnabled())
                log.info("Application " + appToSync.getName() + " synced successfully");
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception occured while syncing Application " + appToSync.getName() + "  :-" + e.getMessage(), e);
            throw e;
        }

        return true;
    }

    public boolean syncRuleObject(Rule rule) throws Exception {
        if (rule == null) {
            return false;
        }
        try {
            // Rules are posted to the gateway root, so no application name is needed and the null
            // name is never encoded.
            CIBRestClient client = getClient(null, false);

            String ruleDataToSync = rule.toXml();

            if (log.isDebugEnabled()) {
                log.debug("Syncing Rule");
                log.debug(ruleDataToSync);
            }

            client.post("RuleDefinition", ruleDataToSync);
            if (log.isInfoEnabled())
                log.info("Rule " + rule.getName() + " synced successfully");
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception occured while syncing Rule " + rule.getName() + " :-" + e.getMessage(), e);
            throw e;
        }

        return true;
    }

    /**
     * Iterator over resource objects. It fetches the records from the gateway
     * page by page and holds an iterator over the current page.
     *
     */
    protected class CloudBridgeIterator extends AbstractObjectIterator<ResourceObject> {

        private CIBRestClient _client;
        Map<String, Object> _options;
        Filter _filter;
        private Iterator<Map<String, Object>> _iterator;
        /**
         * True from the first non-empty page until a fetch returns nothing.
         */
        private boolean _aggInProcess;
        /**
         * Set by a page shorter than the block size; once set, no further page requests are made.
         */
        private boolean _aggComplete;
        /**
         * Taken from the first response that carries an aggCookie.
         */
        private String _aggToken;
        private List _resCookies;
        private int _blockSize;
        /**
         * Counts fetches from 0 and is sent as startIndex.
         */
        private int _pageNo;
        private String _objectType;
        private String _resourceUrl;
        Partition _partition;


        /**
         * The schema must be non-null, since its object type picks the resource. account goes to
         * Users, group to Groups, and any other non-empty type to Groups with multiGroupAttr added
         * to the options map passed in.
         */
        public CloudBridgeIterator(Schema schema, CIBRestClient client, Filter filter,
                                   Map<String, Object> ops, int blockSize) {
            super(schema);
            _client = client;
            _filter = filter;
            _options = ops;
            _aggInProcess = false;
            _aggToken = null;
            _aggComplete = false;
            _resCookies = null;
            _blockSize = blockSize;
            _pageNo = 0;
            _objectType = schema.getObjectType();

            if (ops.get("aggregationType") != null && ops.get("aggregationType").toString().equals("partition"))
                _partition = (Partition) ops.get(PARAMETER_PARTITION);

            if (_objectType.equals("account")) {
                _resourceUrl = "Users";
            } else if (_objectType.equals("group")) {
                _resourceUrl = "Groups";
            } else if (Util.isNotNullOrEmpty(_objectType)) {
                _resourceUrl = "Groups";
                _options.put(PARAMETER_MULTIGROUP_ATTR, _objectType);
            }
        }

        /**
         * Pages are fetched only here, so next() must follow a hasNext() call; next() never makes
         * a request. The page counter advances on every fetch, including one that returns nothing.
         */
        @Override
        public boolean hasNext() {
            if (_iterator == null) {
                //do the initial get
                if(_options.get("aggregationType") != null &&
                        _options.get("aggregationType").toString().equals("partition")) {
                    _iterator = checkForMoreDataWithPartition(_pageNo);
                } else {
                    _iterator = checkForMoreData(_pageNo);
                }
                _pageNo++;
                // _aggInProcess is set only when the first page has records. From then on,
                // requests send paging and cookies only.
                if (_iterator != null && _iterator.hasNext()) {
                    _aggInProcess = true; //start the aggregation
                    return true;
                } else {
                    return false;
                }
            } else {
                if (!_iterator.hasNext()) {
                    if(_options.get("aggregationType") != null &&
                            _options.get("aggregationType").toString().equals("partition")) {
                        _iterator = checkForMoreDataWithPartition(_pageNo);
                    } else {
                        _iterator = checkForMoreData(_pageNo);
                    }
                    _pageNo++;
                    if (_iterator != null && _iterator.hasNext()) {
                        return true;
                    } else {
                        _aggInProcess = false;
                        return false;
                    }
                } else {
                    return true;
                }
            }
        }

        /**
         * startIndex carries the page counter from hasNext (0, 1, 2, ...), not a record offset.
         * With a block size of 50, the third request sends startIndex=2 and count=50. count is
         * taken from _blockSize, which holds the same value as the blockSize argument. Each pair
         * is encoded as a whole, so '=' goes out as %3D.
         */
        private void addBlockSizeAndPageNoToQueryString(StringBuilder queryParam, int blockSize, int pageNo) {
            try {
                queryParam.append(URLEncoder.encode("startIndex=" + pageNo, "UTF-8"));
                queryParam.append("&");
                queryParam.append(URLEncoder.encode("count=" + _blockSize, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.error("Unsupported encoding exception :-" + e.getMessage());
            }
        }

        private void addParamToQueryString(StringBuilder queryParam, String parameter, String value) {
            try {
                queryParam.append(URLEncoder.encode((parameter + "=" + value), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                log.error("Unsupported encoding exception :-" + e.getMessage());
            }
        }


        /**
         * Get the aggregation token for the aggregation
         *
         * @param cookies cookies returned by the client
         * @return the value of the aggregation cookie, or null
         */
        private String getAggregationTokenFromCookie(List cookies) {
            String token = null;
            if (cookies != null && cookies.size() > 0) {
                //get the token
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie cookie = (Cookie) cookies.get(i);
                    if ("aggCookie".equals(cookie.getName())) {
                        token = cookie.getValue();
                        break;
                    }
                }
            }
            return token;
        }

        private Iterator<Map<String, Object>> checkForMoreData(int pageNo) {
            Object response = null;
            Iterator<Map<String, Object>> iterator = null;
            String filterString = null;
            String optString = null;
            StringBuilder queryParam = null;
            RequestObject reqObj = getRequestObject();

            if (_aggComplete) {
                return null;
            }

            // After the first non-empty page, requests carry only paging and the cookies of the
            // previous response. The filter and options reach the gateway only on the opening
            // request, and later pages rely on the session those cookies identify.
            if (_aggInProcess) {
                try {
                    _client.addCookies(_resCookies);
                    queryParam = new StringBuilder();
                    addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);
                    //pass the query string
                    response = _client.get(_resourceUrl, null, queryParam.toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                if (_filter != null) {

                    filterString = reqObj.buildStringFromFilter(_filter);
                    // confirm we can submit the filter string we got back.
                    try {
                        reqObj.buildFilterFromString(filterString); // discarded.
                    } catch (Exception e) {
                        // The request object could not parse its own output, so the Filter's
                        // toString form is sent instead.
                        filterString = _filter.toString();
                    }
                }

                if (_options != null && _options.size() > 0) {
                    optString = reqObj.buildStringFromOptionMap(_options);
                }


                queryParam = new StringBuilder();
                addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);

                if (filterString != null) {
                    queryParam.append("&");
                    addParamToQueryString(queryParam, PARAMETER_FILTER, filterString);
                }


                if (optString != null) {
                    queryParam.append("&");
                    queryParam.append(optString);
                }

                try {
                    response = _client.get(_resourceUrl, null, queryParam.toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return getIterator(response);
        }

        /**
         * Converts the gateway response into an iterator over the returned records.
         *
         * @param response response from the client
         * @return iterator over the records of the current page
         */
        private Iterator<Map<String, Object>> getIterator(Object response) {
            Iterator<Map<String, Object>> iterator = null;
            try {
                // The cookies of each response replace the stored ones and go back with the next
                // page and with the stop request. A null list keeps the previous cookies. The
                // aggregation token is taken once and not replaced.
                List cookies = _client.getCookies();
                if (cookies != null) {
                    _resCookies = cookies;
                    if (_aggToken == null) {
                        _aggToken = getAggregationTokenFromCookie(cookies);
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Unable to get cookies from the client : ", e);
                throw new RuntimeException(e);
            }
            Map<String, Object> object = null;
            if (response != null) {

                if (!(response instanceof Map)) {
                    log.error("Invalid getUser response: " + response);
                } else {
                    object = (Map<String, Object>) response;
                    List<Map<String, Object>> objectData = (List<Map<String, Object>>) object.get("data");
                    if (!(objectData instanceof List)) {
                        log.error("Invalid getUser response: " + objectData);
                    }

                    // A short page marks the end. With a block size of 50 and 120 records, the
                    // pages hold 50, 50 and 20, and the page of 20 sets _aggComplete, so the next
                    // fetch returns null without a request. When the total is an exact multiple of
                    // the block size, one more request is made and its empty page ends the
                    // iteration.
                    if (objectData.size() < _blockSize) {
                        _aggComplete = true;
                    }

                    iterator = objectData.iterator();
                }
            }


            // Connector state, when present, is saved and deltaAggregation is then ignored.
            // Otherwise a non-empty deltaAggregation map is only set on the target application
            // object.
            Map<String, Object> connStateMap = object == null ? null : (Map<String, Object>) object.get("connectorStateMap");
            if (!Util.isEmpty(connStateMap)) {
                setTargetApplicationConfigAttribute(connStateMap);
            } else {
                Map<String, Object> deltaAggMap = object == null ? null : (Map<String, Object>) object.get("deltaAggregation");
                if (!Util.isEmpty(deltaAggMap)) {
                    Application targetApp = CIBConnector.this.getTargetApplication();
                    targetApp.setAttribute("deltaAggregation", deltaAggMap);
                }
            }
            return iterator;
        }

        /**
         * This method will just get the data for a partition
         *
         * @param pageNo page to fetch
         * @return iterator over the records of the page
         */
        private Iterator<Map<String, Object>> checkForMoreDataWithPartition(int pageNo) {
            Object response = null;
            Iterator<Map<String, Object>> iterator = null;
            StringBuilder queryParam = new StringBuilder();

            if (_aggComplete) {
                return null;
            }

            if (_aggInProcess) {
                try {
                    _client.addCookies(_resCookies);
                    if (!Util.isEmpty(_resCookies)) {
                        log.debug("resCookies is: " + _resCookies.toString());
                    }
                    queryParam = new StringBuilder();
                    addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);
                    //pass the query string
                    log.debug("Aggregation started at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());
                    response = _client.get("IteratePartitions", null, queryParam.toString());
                    log.debug("Aggregation completed at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                //for each partition, start with first page
                addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);
                // The first page carries aggregationType=partition and the partition as JSON.
                // Later pages carry only paging and cookies.
                queryParam.append("&");
                addParamToQueryString(queryParam, PARAMETER_AGGREGATION_TYPE, "partition");

                queryParam.append("&");
                addParamToQueryString(queryParam, PARAMETER_PARTITION, ((Partition) _options.get("partition")).toJSONString());
                try {
                    log.debug("Aggregation started at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());
                    response = _client.get("IteratePartitions", null, queryParam.toString());
                    log.debug("Aggregation completed at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            return getIterator(response);
        }


        /**
         * Method to stop previously initiated aggregation and to clean up
         * associated resources
         *
         * @return result object
         */
        private Object stopAggregation() {
            // Sends stopAggregation=true with the stored cookies to the endpoint the iteration
            // used. Failures are only logged, and the exception built by handleException is
            // discarded, so close() does not fail on them.
            Object response = null;
            try {
                _client.addCookies(_resCookies);
                if ("account".equals(_objectType)) {
                    if (_options.get("aggregationType") != null && _options.get("aggregationType").toString().equals("partition"))
                        response = _client.get("IteratePartitions", null, "stopAggregation", "true");
                    else
                    response = _client.get(_resourceUrl, null, "stopAggregation", "true");
                } else {
                    if (_options.get("aggregationType") != null && _options.get("aggregationType").toString().equals("partition"))
                        response = _client.get("IteratePartitions", null, "stopAggregation", "true");
                    else
                    response = _client.get(_resourceUrl, null, "stopAggregation", "true");
                }
            } catch (ConnectorException conException) {
                if (log.isErrorEnabled())
                    log.error("Error occured while attempting to stop aggregation", conException);
            } catch (Exception exception) {
                handleException("while attempting to stop aggregation", exception);
            }
            return response;
        }

        @Override
        public ResourceObject next() {
            ResourceObject obj = null;
            if (_iterator != null) {
                //converting map got back from get user to ResourceObject
                Map<String, Object> recordMap = _iterator.next();
                obj = getResourceObjectFromMap(recordMap);
            }
            // This is also the outcome when next() is called before any hasNext(), since no page
            // has been fetched yet.
            if (obj == null) {
                throw new NoSuchElementException();
            }

            if (log.isDebugEnabled())
                log.debug("Returing record to IIQ " + obj.getIdentity());

            return obj;
        }

        @Override
        public void close() {
            if (_iterator != null && log.isDebugEnabled())
                log.debug("Closed iterator ");

            // The stop request is sent on every close, even after the last page. A
            // deltaAggregation map in its reply is set on the target application only when the
            // reply has no data list.
            Object responseObj = stopAggregation();
            if (responseObj != null) {

                Map<String, Object> object = null;

                if (!(responseObj instanceof Map)) {
                    log.error("Invalid getUser response: " + responseObj);
                } else {
                    object = (Map<String, Object>) responseObj;
                    List<Map<String, Object>> objectData = (List<Map<String, Object>>) object.get("data");
                    if (objectData == null) {
                        Map<String, Object> deltaAggMap = (Map<String, Object>) object.get("deltaAggregation");
                        if (!Util.isEmpty(deltaAggMap)) {
                            Application targetApp = CIBConnector.this.getTargetApplication();
                            targetApp.setAttribute("deltaAggregation", deltaAggMap);
                        }
                    }
                }
            } else {
                _iterator = null;
            }

        }
    }

    /**
     * Parse map and builds ResourceObject
     */
    @SuppressWarnings("unchecked")
    private ResourceObject getResourceObjectFromMap(Map<String, Object> objMap) {
        // The string fields and the flags must come as String and Boolean; other types throw
        // ClassCastException. Flags absent from the map leave the ResourceObject defaults.
        String identity = (String) objMap.get("identity");
        String name = (String) objMap.get("name");
        String type = (String) objMap.get("objectType");
        Map<String, Object> attrObject = (Map<String, Object>) objMap.get("attributes");
        Attributes<String, Object> attributes = new Attributes<String, Object>(attrObject);

        ResourceObject obj = new ResourceObject(identity, name, type, attributes);
        obj.setInstance((String) objMap.get("instance"));
        obj.setUuid((String) objMap.get("uuid"));
        if (objMap.get("directPermissions") != null) {
            obj.setAttribute("directPermissions", convertListToPermission((List<Map<String, String>>) objMap.get("directPermissions")));
        }

        Boolean value = (Boolean) objMap.get("incomplete");
        if (value != null)
            obj.setIncomplete((boolean) value);

        Boolean finalUpdate = (Boolean) objMap.get("finalUpdate");
        if (finalUpdate != null)
            obj.setFinalUpdate((boolean) finalUpdate);

        // The gateway key for this flag is "delete".
        Boolean deleted = (Boolean) objMap.get("delete");
        if (deleted != null)
            obj.setDelete((boolean) deleted);

        value = (Boolean) objMap.get("incremental");
        if (value != null)
            obj.setIncremental((boolean) value);

        return obj;
    }

    /**
     * Private convenience method to convert list of Permissions to list of Permission
     *
     * @param permissions List of Permissions
     * @return List of Permission
     */
    private List<Permission> convertListToPermission(List<Map<String, String>> permissions) {
        // Each map gives one Permission from target, rights and annotation; other keys are
        // ignored. The only caller passes a non-null list.
        List<Permission> _lPermissions = new ArrayList<Permission>();
        for (int i = 0; i < permissions.size(); i++) {
            Map<String, String> map = permissions.get(i);
            Permission per = new Permission();
            per.setTarget(map.get("target"));
            per.setRights(map.get("rights"));
            per.setAnnotation(map.get("annotation"));
            _lPermissions.add(per);
        }

        return _lPermissions;

    }

    private Partition getPartitionObjectFromMap(Map<String, Object> objMap) {
        Partition partition = new Partition();
        partition.setName((String) objMap.get("name"));
        partition.setSize((Integer) objMap.get("size"));
        partition.setObjectType((String) objMap.get("objectType"));
        partition.setOriginalXml((String) objMap.get("originalXml"));

        @SuppressWarnings("unchecked")
        Map<String, Object> attrObject = (Map<String, Object>) objMap.get("attributes");
        Attributes<String, Object> attributes = new Attributes<String, Object>(attrObject);
        partition.setAttributes(attributes);

        return partition;
    }

    /**
     * Builds a ProvisioningResult from the map returned by the gateway.
     */
    @SuppressWarnings("unchecked")
    private ProvisioningResult getProvisioningResultFromMap(Map<String, Object> objMap) {
        ProvisioningResult result = new ProvisioningResult();
        String targetIntegration = (String) objMap.get("targetIntegration");
        String status = (String) objMap.get("status");
        String requestID = (String) objMap.get("requestID");
        Integer retryInterval = (Integer) objMap.get("retryInterval");

        if (objMap.get("warnings") != null) {
            List<Map<String, String>> warningMapList = new ArrayList<Map<String, String>>();
            List<Message> warnings = new ArrayList<Message>();
            warningMapList = (List<Map<String, String>>) objMap.get("warnings");
            // An entry is kept only when both warning_msg and warning_type are non-empty. The type
            // text is only checked; every kept entry becomes a Warn message.
            for (Map<String, String> warnMap : warningMapList) {
                String warnMsg = warnMap.get("warning_msg");
                String warnType = warnMap.get("warning_type");
                if ((Util.isNotNullOrEmpty(warnMsg)) && (Util.isNotNullOrEmpty(warnType))) {
                    Message msg = new Message(Message.Type.Warn, warnMsg);
                    warnings.add(msg);
                }
            }
            if (!Util.isEmpty(warnings)) {
                result.setWarnings(warnings);
            }

        }

        if (objMap.get("errors") != null) {
            List<Map<String, String>> errorMapList = new ArrayList<Map<String, String>>();
            List<Message> errors = new ArrayList<Message>();
            errorMapList = (List<Map<String, String>>) objMap.get("errors");
            // Same rule as warnings: both fields must be non-empty, and every kept entry becomes
            // an Error message.
            for (Map<String, String> errorMap : errorMapList) {
                String errMsg = errorMap.get("error_msg");
                String errType = errorMap.get("error_type");
                if ((Util.isNotNullOrEmpty(errMsg)) && (Util.isNotNullOrEmpty(errType))) {

                    Message msg = new Message(Message.Type.Error, errMsg);
                    errors.add(msg);
                }
            }
            if (!Util.isEmpty(errors)) {
                result.setErrors(errors);
            }
        }


        Map<String, Object> object = (Map<String, Object>) objMap.get("resourceObject");
        if (object != null) {
            ResourceObject resObject = getResourceObjectFromMap(object);
            result.setObject(resObject);
        }

        result.setTargetIntegration(targetIntegration);
        result.setStatus(status);
        result.setRequestID(requestID);
        // The retry interval is set only when the gateway sent one; otherwise the result keeps its
        // default.
        if (retryInterval != null)
            result.setRetryInterval(retryInterval);

        return result;
    }

    // Stores the connector state returned by the gateway.
    private void setTargetApplicationConfigAttribute(Map<String, Object> appConfigMap) {
        // All keys are set first, and the state is saved once afterwards.
        for (String key : appConfigMap.keySet()) {

            setConnectorState(key, appConfigMap.get(key));
        }
        saveConnectorState();
    }
}
