/*
 * Connects to a SharePoint server through a remote IQService, sending every operation as an
 * RpcRequest to the "SPServerConnector" service. Each call copies the application attributes into
 * an "Application" map, encodes its password, executes the request on an RPCService and closes
 * that service. getObject turns one returned map into a ResourceObject. iterateObjects hands out
 * an inner iterator that fetches blocks with repeated "iterateObjects" calls, each carrying the
 * request id from the last response, until the service reports completion; closing it sends
 * "TerminateRequest". provision passes each plan request to processObjectRequest, which may split
 * group changes, attaches native rules, and copies per-attribute outcomes back onto the request.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.ObjectUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;
import branobex.tools.xml.PersistentArrayList;

/**
 * Connector for Microsoft SharePoint Server that talks to the target through the IQService.
 */
public class SharePointServerConnector extends AbstractIQserviceConnector {

    /**
     * Shared by the connector and its inner iterator, which logs debug traces of requests and
     * responses and warnings at the end of iteration.
     */
    private static Log _log = LogFactory.getLog(SharePointServerConnector.class);

    /**
     * Keys looked up in the application attributes; getDefaultAttributes declares them, and the
     * iterator reads the page size through getIntAttribute.
     */
    public static final String CONFIG_SHAREPOINT_SERVER = "SharePointServer";
    public static final String CONFIG_IQSERVICEPORT = "IQServicePort";
    public static final String CONFIG_IQSERVICEHOST = "IQServiceHost";
    public static final String CONFIG_PAGE_SIZE = "pageSize";

    /**
     * Default for the IQService port in the definition returned by getDefaultAttributes.
     */
    public static final String DEFAULT_IQSERVICE_PORT = "5050";

    /**
     * Remote service name placed on every RpcRequest this class builds.
     */
    private static final String RPC_SERVICE = "SPServerConnector";

    public static final String CONNECTOR_TYPE = "MicrosoftSharePointServer";

    /**
     * Written as the "objectType" entry of the Application map when the schema is an account
     * schema.
     */
    public static final String CONFIG_NATIVE_USER = "user";

    /**
     * Written as the "objectType" entry of the Application map when the schema is a group schema.
     */
    public static final String CONFIG_NATIVE_GROUP = "group";

    /**
     * When this attribute is absent, processObjectRequest treats it as true and sends true to the
     * service.
     */
    public static final String CONFIG_ATTRIBUTE_LEVEL_RESULT = "setAttributeLevelResult";

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    public SharePointServerConnector(Application application) {
        super(application);
    }

    public SharePointServerConnector(Application application, String instance) {
        super(application, instance);
    }

    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {

        // Declared outside the try so the finally block can close it when execute fails; it stays
        // null if getService itself throws.
        RPCService service = null;
        try {
            service = getService();
            // Puts go to a new HashMap, so replacing the password below leaves the map returned by
            // getAttributes unchanged.
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            Map<String, Object> Data = new HashMap<String, Object>();
            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }
            Data.put("Application", App);
            RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
            // The response is not inspected; the test counts as passed when execute does not throw
            // a GeneralException.
            service.execute(request);
        } catch (GeneralException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Test Connection failed with error : ", e);
            }
            throw new ConnectorException(e);
        } finally {
            if (service != null) {
                service.close();
            }
        }
    }

    /**
     * This method is to process the response back from RPC service.
     */
    private List<String> processResponse(RpcResponse response) throws GeneralException {

        List<String> messages = null;

        List<String> errors = response.getErrors();
        if (errors != null && errors.size() > 0) {
            String str = Util.listToCsv(errors);
            throw new GeneralException("Error(s) reported back from the IQService." + str);

        } else if (response.hasMessages()) {
            messages = response.getMessages();
        }

        return messages;
    }

    @Override
    protected RPCService getService() throws ConnectorException{
        // Each service obtained here has "password" registered as an encrypted attribute before it
        // is returned.
        RPCService service = super.getService();
        service.addEncryptedAttribute("password");
        return service;
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        // The schema is resolved before any service is opened, so an undefined object type fails
        // without a connection.
        Schema schema = getSchema(objectType);
        ResourceObject obj = null;

        RPCService service = null;
        try {

            service = getService();

            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            // Tells the remote side whether the identity names a user or a group.
            addObjectTypeMapping(schema, App);

            Map<String, Object> Data = new HashMap<String, Object>();

            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }

            Data.put("NativeIdentity", identity);
            Data.put("Application", App);

            RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);
            RpcResponse response = service.execute(request);

            // A response without result attributes makes this method return null; result
            // attributes without an "object" entry mean the identity was not found.
            Map attrs = response.getResultAttributes();

            if (attrs != null) {
                Map map = (Map) attrs.get("object");
                if (map == null) {
                    throw new ObjectNotFoundException((identity));
                }
                obj = buildObject(schema, map);
            }

        } catch (GeneralException e) {

            // Not-found is recognised from the error text, compared in upper case. For example
            // "User cannot be found" becomes ObjectNotFoundException, while any other message
            // becomes ConnectorException.
            if (e.getMessage().toUpperCase().contains("USER CANNOT BE FOUND") || (e.getMessage().toUpperCase().contains("GROUP CANNOT BE FOUND"))) {
                throw new ObjectNotFoundException((identity));
            } else {
                throw new ConnectorException(e);
            }
        } finally {
            if (service != null) {
                service.close();
            }
        }

        return obj;

    }

    /**
     * The group check runs first; a schema that is neither a group nor an account adds no
     * "objectType" entry at all.
     */
    private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs) {

        if (isGroup(schema)) {
            attrs.put("objectType", CONFIG_NATIVE_GROUP);
        } else if (isAccount(schema)) {
            attrs.put("objectType", CONFIG_NATIVE_USER);
        }
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

        Schema schema = getSchema(objectType);
        CloseableIterator<ResourceObject> iterator = null;
        // The iterator opens its service in its constructor but sends no request until the first
        // hasNext call.
        iterator = new SharePointServerIterator(schema, filter, options, objectType);
        return iterator;

    }

    /**
     * Buffers one block of raw maps from the IQService and pulls the next block only after the
     * current one is used up, turning each map into a ResourceObject in next.
     */
    protected class SharePointServerIterator extends AbstractObjectIterator<ResourceObject> {

        Map<String, Object> _options;
        int _pageSize;
        /**
         * Compared case-insensitively in getNextBlock to decide whether the "objectList" result is
         * returned.
         */
        String _objectType;
        int _numberProcessed;

        /**
         * The IQService returns objects in blocks and needs to be asked
         * for more.
         *
         * This variable signals that we have reached the last block
         * of objects and that hasNext() shouldn't ask for any more,
         * it will just use what is already in the _objects list.
         */
        private boolean _complete;

        /**
         * A set of objects we actually pull back from our IQservice.
         * This lets us hide some of the batching of the calls back to the
         * server.  We will hit next() many times but we may only go
         * call the remote service back when we have exhausted all of the
         * objects in this batch.
         */
        private Iterator<HashMap<String, Object>> _objects;

        /**
         * The object that we just found in hasNext() that we're
         * going to return in the call to next().
         */
        private Map<String, Object> _nextObject;

        /**
         * The RPC service we'll be using to service all requests.
         */
        private RPCService _service;

        /**
         * The set of messages which will be populated if the
         * server returned any informational messages.
         */
        private List<String> _messages;

        /**
         * A unique identifier that we get from the IQService.
         * This identifies our request internally.
         */
        private String _requestId;

        /**
         * The set of errors which will be populated if the
         * remote service returned any errors.
         */
        private List<String> _errors;

        /**
         * Getting the service here makes a connection failure surface from iterateObjects itself;
         * the same service stays open for every block request until close.
         */
        public SharePointServerIterator(Schema schema, Filter filter, Map<String, Object> options, String objectType)
                throws ConnectorException {

            super(schema);
            _options = options;
            _objectType = objectType;
            _complete = false;
            _pageSize = 500;
            _requestId = null;

            // The configured value replaces the default of 500, but any value below 1, for example
            // 0 or -5, falls back to 500.
            _pageSize = getIntAttribute(CONFIG_PAGE_SIZE);
            if (_pageSize < 1) {
                _pageSize = 500;
            }

            _service = getService();

        }

        /**
         * A call takes one entry from the current block only when no object is waiting to be
         * returned by next, so repeated hasNext calls skip nothing.
         */
        @Override
        public boolean hasNext() {
            // Returns false once no block is buffered and none can be fetched; only then are
            // collected errors and warnings processed.
            boolean hasNext = false;

            // An object already taken from the block is still waiting for next, so no further
            // entry is consumed.
            if (_nextObject != null) {
                return true;
            }

            try {

                /**
                 * the current block of objects is empty, try to get a new block
                 */
                if (_objects == null || !_objects.hasNext()) {
                    List<HashMap<String, Object>> nextBlock = null;

                    // After the service has reported completion no request is made, _objects
                    // becomes null, and the iteration ends.
                    if (!_complete) {
                        nextBlock = getNextBlock();
                    }

                    if (nextBlock != null) {
                        _objects = nextBlock.iterator();
                    } else {
                        _objects = null;
                    }
                }

                // A null entry in the block leaves hasNext false for this call.
                if (_objects != null && _objects.hasNext()) {
                    _nextObject = (Map<String, Object>) _objects.next();
                    if (_nextObject != null){
                        hasNext = true;
                    }
                } else {
                    _log.debug("COMPLETE.");
                }

                /**
                 * If we get to the end of our objects, check the errors.
                 */
                if (!hasNext) {
                    // Runs only at the end of the iteration: recorded errors are thrown, otherwise
                    // accumulated messages are logged as a warning.
                    processErrorsAndWarnings();
                }

            }catch(GeneralException e) {
                // hasNext cannot throw checked exceptions, so a failed block fetch reaches the
                // caller as a RuntimeException.
                throw new RuntimeException(e);
            }
            return hasNext;
        }

        /**
         * Called once hasNext() has been called and
         * returned us a set of objects to iterate over.  This will send
         * the RPC request
         * The response will be parsed into _objects which we will
         * iterate over.
         *
         * If the service indicates there are more objects to return,
         * this method will be called once all of those objects
         * have been returned.
         */
        private List<HashMap<String, Object>> getNextBlock() throws GeneralException {
            // Returned for object types other than account and group; as an empty block, it ends
            // the iteration at the current hasNext call.
            List<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
            ArrayList<HashMap<String, Object>> retObjects = null;

            Map<String, Object> App;

            try {

                // Every page request resends the full application settings, with the password
                // encoded and the schema attribute names.
                App = new HashMap<String, Object>(getAttributes());
                addObjectTypeMapping(_schema, App);
                Map<String, Object> Data = new HashMap<String, Object>();

                if (App.get("password") != null) {
                    String encodedValue = RPCService.encode(App.get("password").toString());
                    App.put("password", encodedValue);
                }

                /* Add the requested attributes so the service can only return those attributes. */
                App.put("SchemaAttributes", _schema.getAttributeInternalOrNames());

                Data.put("Application", App);

                RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);
                // The first request goes without an id; later ones carry the id from the previous
                // response so the service continues the same iteration.
                if (_requestId != null) {
                    request.setRequestId(_requestId);
                }

                if (_log.isDebugEnabled()) {
                    _log.debug("RPC Request" + toXml(request));
                }

                // Uses the service held by the iterator, not a new one from getService.
                RpcResponse response = _service.execute(request);

                if (response == null) {
                    throw new GeneralException("NULL Response returned from the remote rpc.");
                }

                if (_log.isDebugEnabled()) {
                    _log.debug("RPC Response " + toXml(response));
                }

                // processResponse throws on any reported error, which ends this fetch; messages
                // from all pages are collected in _messages and logged together at the end.
                List<String> messages = processResponse(response);
                if (messages != null) {
                    if (_messages == null) {
                        _messages = new ArrayList<String>();
                    }
                    _messages.addAll(messages);
                }

                /**
                 * We'll get this each time so just keep
                 * resetting it.
                 */
                _requestId = response.getRequestId();

                // When true, this is the last block; hasNext drains it and then stops without
                // another request.
                _complete = response.isComplete();

                Map<String, Object> attrs = response.getResultAttributes();

                // Returns the "objectList" entry, which may itself be null, for "account" or
                // "group" in any letter case; an empty list for any other type; and null when the
                // response has no result attributes.
                if (attrs != null) {

                    if (_objectType.toLowerCase().equals("account")) {
                        retObjects = (ArrayList<HashMap<String, Object>>) attrs.get("objectList");
                        return retObjects;
                    } else if (_objectType.toLowerCase().equals("group")) {
                        retObjects = (ArrayList<HashMap<String, Object>>) attrs.get("objectList");
                         return  retObjects;
                    }

                    return objects;
                }
            }catch(Exception e) {
                throw new GeneralException("Exception occurred : "+ e.getMessage());
            }

            return null;
        }

        /**
         * Process the error messages and warnings coming from the connectors.
         */
        private void processErrorsAndWarnings() throws GeneralException {

            /*
             * Check whether errors are present
             */
            if (_errors != null && _errors.size() > 0) {
                String str = Util.listToCsv(_errors);
                throw new GeneralException("Error(s) reported back from the IQService." + str);
            }else if (_messages != null && _messages.size() > 0) {
                String str = Util.listToCsv(_messages);
                _log.warn(str);
            }
        }

        /**
         * Can be called without a preceding hasNext, because hasNext is invoked here when nothing
         * is buffered.
         */
        @Override
        public ResourceObject next() {

            // _nextObject is cleared here, so each object is returned only once.
            if (_nextObject == null && !hasNext()){
                throw new NoSuchElementException("No more matching elements");
            }

            Map<String, Object> nextObject = _nextObject;
            // The buffer is cleared before building, so the next hasNext call takes a fresh entry
            // from the block.
            _nextObject = null;
            return buildObject(_schema, nextObject);
        }

        /**
         * Close the iterator.  Note that we need to send a terminate iteration to
         * the IQService here in case we get closed before we exhausted the iterator.
         */
        @Override
        public void close() {
            if (_service != null) {
                Map<String, Object> Data = new HashMap<String, Object>();
                RpcRequest request = new RpcRequest(RPC_SERVICE, "TerminateRequest", Data);
                if (_requestId != null) {
                    request.setRequestId(_requestId);
                }
                // A failed terminate request is swallowed, so the service below is still closed.
                try {
                    _service.execute(request);
                } catch (GeneralException e) {
                    /*
                     * A failure to terminate the request is ignored.
                     */
                }
                _service.close();
            }
        }
    }

    /**
     * The returned object is the one produced by defaultTransformObject for the given schema and
     * map; the ResourceObject created first is replaced.
     */
    private ResourceObject buildObject(Schema schema, Map<String, Object> map) {

        ResourceObject obj = new ResourceObject();
        obj = defaultTransformObject(schema, map, true);
        return obj;

    }

    /**
     * Declares six settings; all are required except the page size, which defaults to 500, and the
     * IQService port defaults to "5050".
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {

        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

        config.add(new AttributeDefinition("user", "string", "", true, ""));
        config.add(new AttributeDefinition("password", "secret", "", true, ""));

        config.add(new AttributeDefinition(CONFIG_SHAREPOINT_SERVER, "string", "", true, ""));

        config.add(new AttributeDefinition(CONFIG_IQSERVICEPORT, "string", "", true, DEFAULT_IQSERVICE_PORT));
        config.add(new AttributeDefinition(CONFIG_IQSERVICEHOST, "string", "", true, ""));

        config.add(new AttributeDefinition(CONFIG_PAGE_SIZE, "string", "", false, 500));

        return config;
    }

    /**
     * Each request in the plan is handled on its own: a failure is logged, its message is added to
     * a result, shouldRetry is consulted, and the loop moves on to the next request.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {

        _log.info("Provisioning for SharePoint");
        if (plan != null) {
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("Provisioning plan: " + ProvisioningPlan.getLoggingPlan(plan).toXml());
                }

                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();

                if (requests.size() > 0) {
                    for (ProvisioningPlan.AbstractRequest abstractReq : requests) {
                        // Used as the recorded result when processObjectRequest throws before
                        // returning one.
                        ProvisioningResult provisionResult = new ProvisioningResult();
                        try {
                            provisionResult = processObjectRequest(abstractReq);
                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("Exception occured in processing Request ", e);
                            }
                            provisionResult.addError(e.getMessage());
                            shouldRetry(e, null, provisionResult);
                            abstractReq.setResult(provisionResult);
                            continue;
                        }

                        // On success the returned result is marked committed and set on the
                        // request, after any per-attribute results were set in
                        // processObjectRequest.
                        provisionResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        abstractReq.setResult(provisionResult);
                    }
                }
            } catch (Exception e) {

                if (_log.isErrorEnabled()) {
                    _log.error("\nException occurred in handling Object Request. ", e);
                }

                throw new ConnectorException(e);
            }
        }

        // No plan-level result is produced; outcomes are carried on each request.
        return null;
    }

    /*
     *
     * Add the native rules matching the operation to the request data.
     * This supports two types of rules - before and after.
     *
     * @param operation A string representing the operation.
     * @param Data A reference to a Map object holding the request data.
     *
     */
    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {

        if (getAttributes().containsKey("nativeRules")) {

            String strOperation = "";

            // in case of enable, disable and unlock, modify type is used.
            if (operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("unlock")) {
                strOperation = "modify";
            } else {
                strOperation = operation;
            }
            String strPreScriptType = "rule_type_before_" + strOperation;
            String strPostScriptType = "rule_type_after_" + strOperation;

            for (Object strRuleName : (ArrayList<?>) getAttributes().get("nativeRules")) {

                Rule ruleObj = (Rule) getConnectorServices().getObject(Rule.class, (String) strRuleName);

                if (ruleObj != null) {

                    Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);

                    Rule.Type ruleType = rule.getType();

                    String password = ((String) rule.getAttributeValue("password"));
                    if (password != null) {
                        // The rule password is decrypted and then encoded in the same way as the
                        // application password before being sent.
                        rule.setAttribute("password", RPCService.encode(getDecryptedAttributeValue(password)));
                    }

                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        Data.put("preScript", rule);
                    } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }

            }
        }
    }

    /**
     * This method processes provisioning request and calls the backend to put it through the
     * pipeline on the SharePoint target to make it persistent.
     *
     * @param objectReq
     *            The provisioning request represening attributes that need to be set in the target
     *
     * @throws Exception
     *             if the operation is not supported or provisioning fails
     */
    private ProvisioningResult processObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {

        ProvisioningResult provResult = new ProvisioningResult();

        Map<String, Object> App = new HashMap<String, Object>(getAttributes());
        Map<String, Object> Data = new HashMap<String, Object>();

        ProvisioningPlan.ObjectOperation operation = objectReq.getOp();

        if (operation == ProvisioningPlan.ObjectOperation.Delete || operation == ProvisioningPlan.ObjectOperation.Enable || operation == ProvisioningPlan.ObjectOperation.Disable) {
            throw new Exception("Operation - " + operation.toString() + " is not supported by connector");
        }

        // Defaults to true; a configured value is parsed with Util.atob and written back as a
        // boolean, so the service always receives a boolean.
        boolean setAttributeLevelResult = true;

        if (App.get(CONFIG_ATTRIBUTE_LEVEL_RESULT) != null) {
            setAttributeLevelResult = Util.atob(App.get(CONFIG_ATTRIBUTE_LEVEL_RESULT).toString());
            App.put(CONFIG_ATTRIBUTE_LEVEL_RESULT, setAttributeLevelResult);
        } else {
            App.put(CONFIG_ATTRIBUTE_LEVEL_RESULT, true);
        }

        if (App.get("password") != null) {
            String encodedValue = RPCService.encode(App.get("password").toString());
            App.put("password", encodedValue);
        }

        Data.put("Application", App);

        List<ProvisioningPlan.AttributeRequest> attrRequests = objectReq.getAttributeRequests();

        if (!Util.isEmpty(attrRequests)) {
            attrRequests.listIterator();
            // Indices run from the last entry down. If add and remove change this same list, only
            // positions at or above nii move, so the entries still to visit keep their indices.
            for (int nAttReqCount = attrRequests.size(), nii = nAttReqCount - 1; nii >= 0; nii--) {

                ProvisioningPlan.AttributeRequest attrReq = attrRequests.get(nii);

                // Values of attributes flagged as secret are replaced in place by their encoded
                // form before the request is copied.
                if (ObjectUtil.isSecret(attrReq.getName())) {

                    String encodedValue = RPCService.encode(attrReq.getValue().toString());
                    attrReq.setValue(encodedValue);

                }

                // If set attribute level result is enabled, then split the request for each group addition or removal so that result
                // can be processed individually for each.
                if (setAttributeLevelResult) {

                    // A non-Set change to "groups" whose value is a list becomes one request per
                    // group, each marked "assignment" = "true", and the original is removed. For
                    // example, Add groups [A, B] becomes an Add for A and an Add for B.
                    if (!attrReq.getOp().toString().toLowerCase().equals("set")) {
                        if (attrReq.getName().equalsIgnoreCase("groups")) {
                            if (attrReq.getValue().getClass().equals(ArrayList.class) || attrReq.getValue().getClass().equals(PersistentArrayList.class)) {
                                ArrayList<String> grpLst = new ArrayList<String>();
                                grpLst = (ArrayList<String>) attrReq.getValue();
                                for (String grp : grpLst) {
                                    ProvisioningPlan.AttributeRequest newAttrReq = new ProvisioningPlan.AttributeRequest();
                                    newAttrReq.setName(attrReq.getName());
                                    newAttrReq.setValue(grp);
                                    newAttrReq.setOp(attrReq.getOp());
                                    newAttrReq.put("assignment", "true");
                                    objectReq.add(newAttrReq);
                                }
                                objectReq.remove(attrReq);
                            }
                        }
                    }
                }
            }

            // A deep copy is sent, and the operation name of that copy selects the native rules to
            // attach.
            ProvisioningPlan.AbstractRequest account = (ProvisioningPlan.AbstractRequest) getConnectorServices().deepCopy(objectReq);
            Data.put("Request", account);

            this.IncludeRules(account.getOp().toString(), Data);

            // A separate service is opened for this one call and closed in the finally block even
            // if execute throws.
            RPCService service = getService();
            // Request for Provisioning
            RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);

            RpcResponse response;
            try {
                response = service.execute(request);
            } finally {
                service.close();
            }
            Map<String, Object> attrs = response.getResultAttributes();
            // The result attributes are read first; processResponse then throws on remote errors,
            // and that exception is handled per request in provision.
            processResponse(response);

            // Only Create responses that include an "object" map produce a ResourceObject, built
            // with the account or group schema depending on the request type.
            if (objectReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && (attrs != null)) {

                Map<String, Object> map = (Map<String, Object>) attrs.get("object");

                if (map != null) {

                    ResourceObject obj;
                    if (account.isAccountRequest()) {
                        obj = buildObject(getSchema(Application.SCHEMA_ACCOUNT), map);
                    } else {
                        obj = buildObject(getSchema(Application.SCHEMA_GROUP), map);
                    }

                    provResult.setObject(obj);

                }
            }

            // Informational messages from the service are kept as warnings on the result.
            List<String> messages = response.getMessages();
            if (messages != null && messages.size() > 0) {
                for (String warn : messages) {
                    provResult.addWarning(warn);
                }
            }

            // With attribute-level results, outcomes go onto each attribute request; otherwise a
            // committed result is set on the whole request here.
            if (setAttributeLevelResult) {
                setAttributeResult(objectReq, response);
            } else {
                provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                objectReq.setResult(provResult);
            }

            return provResult;
        } else {
            // the request carries no attribute requests
            throw new ConnectorException("Provisioning operation without attribute request is not supported.");
        }
    }

    /*
     * Set the AttributeRequest Result status based on the returned request.
     *
     */
    private void setAttributeResult(ProvisioningPlan.AbstractRequest objectReq, RpcResponse response) throws Exception {

        ProvisioningPlan.AbstractRequest retObjectRequest = null;

        Map<String, Object> resultAttrs = response.getResultAttributes();
        if (resultAttrs != null) {
            retObjectRequest = (ProvisioningPlan.AbstractRequest) resultAttrs.get("returnRequest");
        }
        List<ProvisioningPlan.AttributeRequest> attrReqs = null;

        attrReqs = objectReq.getAttributeRequests();

        if (retObjectRequest != null) {

            List<ProvisioningPlan.AttributeRequest> responseAttReq = retObjectRequest.getAttributeRequests();

            if (responseAttReq != null && responseAttReq.size() > 0) {

                ListIterator<ProvisioningPlan.AttributeRequest> iteratorRespReq = responseAttReq.listIterator();
                ListIterator<ProvisioningPlan.AttributeRequest> reqIterator = attrReqs.listIterator();

                while (iteratorRespReq.hasNext()) {

                    ProvisioningPlan.AttributeRequest attrRespReq = iteratorRespReq.next();
                    ProvisioningPlan.AttributeRequest attrReq = reqIterator.next();

                    ProvisioningResult setResult = new ProvisioningResult();
                    if (attrRespReq.getResult() != null) {
                        if (attrRespReq.getResult().getStatus() != null) {
                            setResult.setStatus(attrRespReq.getResult().getStatus());
                        }
                        if (attrRespReq.getResult().getErrors() != null) {
                            boolean bRet = false;
                            String error = ((Message) attrRespReq.getResult().getErrors().get(0)).toString();
                            ArrayList<String> retryErrorList = (ArrayList<String>)getListAttribute("retryableErrors");
                            if (retryErrorList != null) {
                                for(String errString : retryErrorList) {
                                    if (error.toLowerCase().contains(errString.toLowerCase())) {
                                        if (_log.isDebugEnabled()) {
                                            _log.debug("The error is retryable");
                                        }
                                        bRet = true;
                                        break;
                                    }
                                }
                            }
                            if (bRet) {
                                setResult.setStatus(ProvisioningResult.STATUS_RETRY);
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Set status retry");
                                }
                            } else {
                                setResult.setStatus(ProvisioningResult.STATUS_FAILED);
                                if (error != null) {
                                    setResult.addError(error);
                                }
                            }
                        }
                    }
                    attrReq.setResult(setResult);
                }

                // The request-level result is cleared so that the outcomes sit on the individual
                // attribute requests.
                objectReq.setResult(null);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("Request returned: " + objectReq.toXml());
        }

    }
}
