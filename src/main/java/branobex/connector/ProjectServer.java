/*
 * Connects to a Project Server through the remote PSConnector RPC service, using these operations:
 * reading one object, iterating objects page by page, testing the configuration and provisioning.
 * Each operation sends a copy of the application's attributes with the password encoded, the
 * native object type derived from the schema and, where needed, the schema's internal attribute
 * names. Returned object maps go through buildObject. It turns "Permissions" strings into
 * Permission entries, applies the schema transform and flags disabled objects. The inner iterator
 * uses the hasNext/next protocol. It keeps the server's request id between pages and ends the
 * remote request in close.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

@Deprecated
public class ProjectServer extends AbstractIQserviceConnector {

    private static Log _log = LogFactory.getLog(ProjectServer.class);
    public static final String CONFIG_URL = "url";
    public static final String CONFIG_IQSERVICEPORT = "IQServicePort";
    public static final String CONFIG_IQSERVICEHOST = "IQServiceHost";
    public static final String ATTR_ACCOUNT_NAME = "AccountName";
    public static final String ATTR_PREFERRED_NAME = "PreferredName";
    public static final String ATTR_GROUP_NAME = "Name";
    public static final String ATTR_ID = "ID";
    public static final String ATTR_AD_SAMACCOUNTNAME = "sAMAccountName";
    public static final String CONNECTOR_TYPE = "Microsoft Project Server";
    public static final String CONFIG_PAGESIZE = "pageSize";
    public static final String DEFAULT_PROFILE_ATTRIBUTES = "AboutMe, AccountName, DisplayTitle, FirstName, LastName, PreferredName, Path, UserName, UserProfile_GUID";
    public static final String DEFAULT_GROUP_ATTRIBUTES = "IsDomainGroup, IsSiteAdmin,  Sid, Notes, Description, OwnerID, OwnerIsUser";
    /**
     * Service name placed on every RpcRequest this class builds, including the iterator's page and
     * TerminateRequest calls.
     */
    private static final String RPC_SERVICE = "PSConnector";
    /**
     * "user" serves twice: as the configuration key for the login name in getDefaultAttributes,
     * and as the objectType value sent for account schemas and account creates.
     */
    public static final String CONFIG_NATIVE_USER = "user";
    public static final String CONFIG_NATIVE_GROUP = "group";
    
    /**
     * Key read from each returned object map; when it holds true, buildObject adds
     * IIQDisabled=true to the resulting object.
     */
    public static final String ATTR_DISABLED ="Disabled";
    
    public ProjectServer(Application app) {
        super(app);
    }

    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * No default schemas are supplied; each call returns a new empty list.
     */
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemaList = new ArrayList<Schema>();

        return schemaList;
    }

    /**
     * Builds the default configuration entries: login user, secret password, url, IQService host
     * and port (port defaults to "5050"), and pageSize (default "500"). pageSize is the only entry
     * whose fourth constructor argument is false.
     */
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition(CONFIG_NATIVE_USER, "string", "", true, "i:0#.w|Domain\\Administrator"));
        config.add(new AttributeDefinition("password", "secret", "", true, ""));
        config.add(new AttributeDefinition(CONFIG_URL, "string", "", true, ""));
        config.add(new AttributeDefinition(CONFIG_IQSERVICEPORT, "string", "", true, "5050"));
        config.add(new AttributeDefinition(CONFIG_IQSERVICEHOST, "string", "", true, ""));
        // The iterator reads this value with getIntAttribute; any result below 1 falls back to
        // 100, so "500" gives pages of 500 and "0" gives 100.
        config.add(new AttributeDefinition(CONFIG_PAGESIZE, "string", "", false, "500"));
        return config;
    }

    /**
     * Define the features that this connector supports.
     */
    public List<Application.Feature> getSupportedFeatures() {
        return new ArrayList<Application.Feature>();
    }

    /**
     * Group schemas are checked first, so a schema that passes both tests is sent as "group"; a
     * schema that passes neither leaves "objectType" unset in the request.
     */
    private void addObjectTypeMapping(Schema schema, Map<String, Object> app) {
        if (isGroup(schema)) {
            app.put("objectType", CONFIG_NATIVE_GROUP);
        } else if (isAccount(schema)) {
            app.put("objectType", CONFIG_NATIVE_USER);
        }
    }


    /**
     * Sends a getObject call with the identity under "NativeIdentity" and the application settings
     * under "Application". The "object" map from the response is then built into a ResourceObject.
     * If the response carries no result attributes, null is returned rather than an exception.
     */
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        Schema schema = getSchema(objectType);
        ResourceObject obj = null;

        try {

            if (_log.isDebugEnabled()) {
                _log.debug("Start getObject");
            }
            RPCService service = getService();
            // Works on a new map, so the encoded password, objectType and flags added below never
            // change the map that getAttributes returned.
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());

            addObjectTypeMapping(schema, App);

            Map<String, Object> Data = new HashMap<String, Object>();

            // Tells the remote side which attribute internal names the schema expects back.
            App.put("schemaAttributes", schema.getAttributeInternalNames());

            // The plain password is replaced by RPCService.encode output only in this copy; a
            // missing password is sent as absent.
            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }

            Data.put("NativeIdentity", identity);
            if (_log.isDebugEnabled()) {
                _log.debug("NativeIdentity: " + identity);
            }

            // This is a substring test on the feature string, so permissions are requested
            // whenever DIRECT_PERMISSIONS appears anywhere in it.
            if (getApplication().getFeaturesString().contains("DIRECT_PERMISSIONS")) {
                App.put("retPermission", true);

            } else {
                App.put("retPermission", false);
            }

            Data.put("Application", App);

            if (_log.isDebugEnabled()) {
                _log.debug("Before call to IQService");
            }
            RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);

            RpcResponse response = service.execute(request);
            if (_log.isDebugEnabled()) {
                _log.debug("After call to IQService");
            }

            Map attrs = response.getResultAttributes();
            if (attrs != null) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Get object attribute count: " + attrs.size());
                }
                // A response with result attributes but no "object" entry is reported as the
                // object not existing.
                Map map = (Map) attrs.get("object");
                if (map == null) {
                    throw new ObjectNotFoundException(identity);
                }
                obj = buildObject(schema, map);
            }
        } catch (GeneralException e) {
            // Remote "not found" errors are recognised by their message text, in any letter case,
            // and mapped to ObjectNotFoundException; every other GeneralException becomes a
            // ConnectorException.
            if ((e.getMessage().toUpperCase().contains("USER CANNOT BE FOUND")) ||
                    (e.getMessage().toUpperCase().contains("GROUP CANNOT BE FOUND"))) {
                throw new ObjectNotFoundException(identity);
            } else {
                throw new ConnectorException(e);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("End getObject");
        }
        return obj;
    }

    /**
     * Each permission string is split at its first ']'. The target keeps the bracket and the
     * rights are the rest; for example, "[Site]Read" gives target "[Site]" and rights "Read". A
     * string with no ']' gives an empty target and the whole string as rights.
     */
    private ResourceObject buildObject(Schema schema, Map<String, Object> map) {

        if (_log.isDebugEnabled()) {
            _log.debug("Start buildObject");
        }
        List<String> lstPerm = new ArrayList<String>();
        if (_log.isDebugEnabled()) {
            _log.debug("start getting permission");
        }
        lstPerm = (List) map.get("Permissions");
        //build permissions
        List<Permission> permList = new ArrayList<Permission>();
        if ((lstPerm != null) && (lstPerm.size() > 0)) {
            if (_log.isDebugEnabled()) {
                _log.debug("permission count: " + lstPerm.size());
            }

            for (String perm : lstPerm) {
                Permission permission = new Permission();
                // indexOf returns -1 when there is no ']', so substring(0, 0) yields an empty
                // target instead of failing.
                int len = perm.indexOf(']');
                String target = perm.substring(0, len + 1);
                String Rights = perm.substring(len + 1, perm.length());

                permission.setTarget(target);
                permission.setRights(Rights);
                permList.add(permission);
            }
        }

        if (permList != null) {
            // Only a non-empty list is stored under "directPermissions", so objects without
            // permissions carry no such key into the transform.
            if (Util.size(permList) > 0) {
                map.put("directPermissions", permList);
            }
        }

        // The transform sees the map after "directPermissions" has been added, so the Permission
        // list is included in the resulting object.
        ResourceObject obj = defaultTransformObject(schema, map, true);
        if (_log.isDebugEnabled()) {
            _log.debug("Checking account status");
        }
        // Only a true value adds IIQDisabled; false or absent leaves the key off the object
        // entirely.
        if (Util.getBoolean(map, ATTR_DISABLED)) {
            obj.put("IIQDisabled", new Boolean(true));
        }
        if (_log.isDebugEnabled()) {
            _log.debug("End buildObject");
        }
        return obj;
    }

    /**
     * Creating the iterator only obtains the service; the first remote iterateObjects call happens
     * on the first hasNext.
     */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        Schema schema = getSchema(objectType);
        CloseableIterator<ResourceObject> iterator = null;
        iterator = new ProjectServerIterator(schema, filter, options);
        return iterator;
    }


    /**
     * Sends just the application settings to the remote testConfiguration call. Success means
     * processResponse found no errors; any GeneralException, including reported errors, surfaces
     * as a ConnectorException.
     */
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            if (_log.isDebugEnabled()) {
                _log.debug("Start testConfiguration");
            }
            RPCService service = getService();
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            Map<String, Object> Data = new HashMap<String, Object>();

            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }

            Data.put("Application", App);

            if (_log.isDebugEnabled()) {
                _log.debug("Before IQService call");
            }
            RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);

            RpcResponse response = service.execute(request);
            if (_log.isDebugEnabled()) {
                _log.debug("After IQService call");
            }

            processResponse(response);

        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
        if (_log.isDebugEnabled()) {
            _log.debug("End testConfiguration");
        }
    }


    /**
     * Handles each request of the plan separately and stores its outcome on that request through
     * setResult. A failing request gets a fresh result with the exception message, and the loop
     * continues with the next request. The outer catch covers failures outside the per-request
     * handling, such as building the debug XML.
     */
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        if (_log.isDebugEnabled()) {
            _log.debug("Start provisioning");
        }
        if (plan != null) {
            try {

                if (_log.isDebugEnabled()) {
                    _log.debug("Provisioning plan: " + plan.toXml());
                }

                List<ProvisioningPlan.AbstractRequest> accounts = plan.getAllRequests();
                if (Util.size(accounts) > 0) {
                    for (ProvisioningPlan.AbstractRequest account : accounts) {
                        try {
                            result = handleObjectRequest(account);
                        } catch (Exception e) {
                            if (_log.isErrorEnabled())
                                _log.error("\nException occured in handling AbstractRequest. ", e);
                            result = new ProvisioningResult();
                            result.addError(e.getMessage());
                            // The exception and the fresh error result are handed to the inherited
                            // shouldRetry before the result is attached to the request.
                            shouldRetry(e, null, result);
                            account.setResult(result);
                            continue;
                        }
                        // Any request whose remote call returned without throwing is marked
                        // committed, whatever warnings its result carries.
                        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        account.setResult(result);
                    }
                }

            } catch (Exception e) {
                if (_log.isErrorEnabled())
                    _log.error("\nException occured in handling Request. ", e);
                result.addError(e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                throw new ConnectorException(e);
            }
            if (_log.isDebugEnabled()) {
                _log.debug("Provisioning completed.");
            }
        }
        return null;
    }

    /**
     * Sends one request object to the remote provision call, together with the application
     * settings. Only Create operations add objectType and schemaAttributes, using the "account" or
     * "group" schema. After a successful create, the returned "object" map is built into a
     * ResourceObject and set on the result. The first response message, if any, becomes a warning.
     */
    private ProvisioningResult handleObjectRequest(ProvisioningPlan.AbstractRequest accountReq) throws Exception {
        if (_log.isDebugEnabled()) {
            _log.debug("Start handleObjectRequest");
        }
        ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> result = null;

        Map<String, Object> App = new HashMap<String, Object>(getAttributes());

        Map<String, Object> Data = new HashMap<String, Object>();

        if (App.get("password") != null) {
            String encodedValue = RPCService.encode(App.get("password").toString());
            App.put("password", encodedValue);
        }

        // isAccountRequest picks between the "account" and "group" schemas; every non-account
        // request is treated as a group.
        if (accountReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create)) {
            Schema schema = null;
            if (accountReq.isAccountRequest()) {
                schema = getSchema("account");
                App.put("objectType", CONFIG_NATIVE_USER);
            } else {
                schema = getSchema("group");
                App.put("objectType", CONFIG_NATIVE_GROUP);
            }
            App.put("schemaAttributes", schema.getAttributeInternalNames());
        }

        Data.put("Application", App);
        // The request itself travels to the remote side alongside the settings, under the
        // "Request" key.
        Data.put("Request", accountReq);

        RPCService service = getService();

        if (_log.isDebugEnabled()) {
            _log.debug("Before IQService call");
        }
        RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);

        RpcResponse response = service.execute(request);

        if (_log.isDebugEnabled()) {
            _log.debug("After IQService call");
        }
        Map attrs = response.getResultAttributes();

        // Throws on reported errors before any result object or warning is built, so a failed call
        // yields no partial result.
        processResponse(response);

        if (accountReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create)) {
            if (_log.isDebugEnabled()) {
                _log.debug("get object attribute after create");
            }
            if (attrs != null) {
                Map map = (Map) attrs.get("object");
                if (map != null) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("attribute count: " + map.size());
                    }
                    ResourceObject obj;
                    if (accountReq.isAccountRequest()) {
                        // Uses the same schema choice as the request above, so the returned map is
                        // transformed with the schema it was created under.
                        obj = buildObject(getSchema("account"), map);
                    } else {
                        obj = buildObject(getSchema("group"), map);
                    }
                    if (_log.isDebugEnabled()) {
                        _log.debug("Set object to resultset");
                    }
                    provResult.setObject(obj);
                }
            }
        }

        // Only the first message is kept; any further messages are dropped from the result.
        if ((response.getMessages() != null) && (response.getMessages().size() > 0)) {
            provResult.addWarning(response.getMessages().get(0));
        }

        if (_log.isDebugEnabled()) {
            _log.debug("End handleObjectRequest");
        }
        return provResult;
    }


    /**
     * Converts reported errors into a GeneralException whose message is the fixed prefix followed
     * directly by the errors joined through Util.listToCsv. A response that reports errors but has
     * an empty error list does not throw here.
     */
    private void processResponse(RpcResponse response) throws GeneralException {
        if (response.hasErrors()) {

            List<String> errors = response.getErrors();
            if (errors != null && errors.size() > 0) {

                String str = Util.listToCsv(errors);
                throw new GeneralException("Error(s) reported back from the IIQService." + str);
            } else {
                List<String> messages = response.getMessages();
                if (messages != null && messages.size() > 0) {
                    messages.addAll(messages);
                }

            }

        }
    }

    /**
     * Get the remoting service with the password attributes marked as encrypted.
     */
    @Override
    protected RPCService getService() throws ConnectorException {
        // Every remote call in this class, including the iterator's, obtains its service through
        // this override, so both names are registered before any request is sent.
        RPCService service = super.getService();
        service.addEncryptedAttribute("password");
        service.addEncryptedAttribute("*password*");
        return service;
    }

    /**
     * Pulls objects from the remote iterateObjects call one page at a time. The server's request
     * id links the pages, and the completion flag stops further fetching. hasNext reads ahead one
     * object and next converts it. Warnings gathered along the way are logged when iteration ends.
     */
    protected class ProjectServerIterator extends AbstractObjectIterator<ResourceObject> {


        Map<String, Object> _options;
        int _pageSize;
        int _numberProcessed;
        private boolean _complete;
        /**
         * Iterator over the current page; null before the first page and after a fetch that
         * returned no list.
         */
        private Iterator<Map> _objects;
        private Map _nextObject;
        private RPCService _service;
        private List<String> _messages;
        /**
         * Null for the first page. It is then replaced by the id from each response and sent with
         * the next page request and with TerminateRequest in close.
         */
        private String _requestId;
        private List<String> _errors;
        /**
         * True between a hasNext that returned true and the matching next, so repeated hasNext
         * calls do not skip the unread object.
         */
        private boolean _nextPending;


        /**
         * @throws ConnectorException
         */
        public ProjectServerIterator(Schema schema, Filter filter, Map<String, Object> options) throws ConnectorException {
            // The schema stored by the superclass becomes _schema, which getNextBlock and next use
            // for the object type and the transform.
            super(schema);

            _options = options;
            _complete = false;
            // Get the pagesize from the configuration.
            _pageSize = 100;
            _requestId = null;
            // A configured value of 1 or more replaces the fallback; anything below 1 resets it to
            // 100.
            _pageSize = getIntAttribute(CONFIG_PAGESIZE);
            if (_pageSize < 1) {
                _pageSize = 100;
            }
            // The service is obtained once here and shared by every page request and by close.
            init();
        }

        /**
         * Initialization method that is only called once to get the remoting service.
         */
        private void init() throws ConnectorException {

            _service = getService();

        }

        /**
         * Same mapping as the outer class method: group first, then account, otherwise no
         * objectType.
         */
        private void addObjectTypeMapping(Schema schema, Map<String, Object> app) {
            if (AbstractConnector.isGroup(schema)) {
                app.put("objectType", CONFIG_NATIVE_GROUP);
            } else if (AbstractConnector.isAccount(schema)) {
                app.put("objectType", CONFIG_NATIVE_USER);
            }
        }
        
        @SuppressWarnings("unchecked")
        private List<Map> getNextBlock() throws GeneralException {
            List<Map> objects = null;
            if (_log.isDebugEnabled()) {
                _log.debug("Start getNextBlock");
            }
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            if (getApplication().getFeaturesString().contains("DIRECT_PERMISSIONS")) {
                App.put("retPermission", true);

            } else {
                App.put("retPermission", false);
            }

            addObjectTypeMapping(_schema, App);

            Map<String, Object> Data = new HashMap<String, Object>();

            if (App.get("password") != null) {
                String encodedValue = RPCService.encode(App.get("password").toString());
                App.put("password", encodedValue);
            }
            App.put("schemaAttributes", _schema.getAttributeInternalNames());

            Data.put("Application", App);
            RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);
            // The first page request carries no id, so the server starts a new enumeration; later
            // pages reuse the returned id.
            if (_requestId != null)
                request.setRequestId(_requestId);

            if (_log.isDebugEnabled()) {
                _log.debug("RPC Request" + ProjectServer.this.toXml(request));
            }

            RpcResponse response = _service.execute(request);
            if (response != null) {
                // Process the response.
                if (_log.isDebugEnabled()) {
                    _log.debug("RPC Response " + ProjectServer.this.toXml(response));
                }
                processResponse(response);
                // Must be refreshed after every page so the next request continues the same
                // server-side enumeration.
                _requestId = response.getRequestId();
                // Once the server reports completion, hasNext fetches no further pages and ends
                // when the current page runs out.
                _complete = response.isComplete();
                Map attrs = response.getResultAttributes();
                if (attrs != null) {
                    objects = (List) attrs.get("objectList");
                } else {
                    objects = null;
                }

            } else {
                throw new GeneralException("NULL Response returned from the remote rpc.");
            }
            return objects;
        }

        @SuppressWarnings("unchecked")
        private void processResponse(RpcResponse response) throws GeneralException {
            // Errors abort iteration immediately. Messages arriving with an error flag but an
            // empty error list are collected into _messages, which is created on first use and
            // logged as a warning when iteration ends.
            if (response.hasErrors()) {

                List<String> errors = response.getErrors();
                if (errors != null && errors.size() > 0) {

                    String str = Util.listToCsv(errors);
                    throw new GeneralException("Error(s) reported back from the IIQService." + str);
                } else {
                    List<String> messages = response.getMessages();
                    if (messages != null && messages.size() > 0) {
                        if (_messages == null) {
                            _messages = new ArrayList<String>();
                        }
                        _messages.addAll(messages);
                    }

                }

            }
        }


        /**
         * Fetches a new page only when the current one is exhausted and the server has not
         * reported completion. It then reads one object ahead into _nextObject. A null entry in a
         * page is treated like the end of data.
         */
        public boolean hasNext() {
            if (_nextPending) {
                return true;
            }
            boolean hasNext = false;
            try {
                if (_objects == null || (!_objects.hasNext())) {
                    List<Map> nextBlock = null;
                    if (!_complete)
                        nextBlock = getNextBlock();
                    if (nextBlock != null) {
                        _objects = nextBlock.iterator();

                    } else {
                        _objects = null;
                    }
                }
                if (_objects != null && _objects.hasNext()) {
                    _nextObject = _objects.next();
                    if (_nextObject != null) {
                        hasNext = true;
                    }
                } else {
                    _log.debug("COMPLETE.");
                }
                // At the end of data, stored errors are thrown and collected messages are logged,
                // exactly when hasNext first answers false.
                if (!hasNext) {
                    processErrorsAndWarnings();
                }
            } catch (GeneralException e) {
                // Iterator.hasNext cannot throw checked exceptions, so remote failures reach the
                // caller as RuntimeException.
                throw new RuntimeException(e);
            }
            _nextPending = hasNext;
            return hasNext;
        }

        private void processErrorsAndWarnings() throws GeneralException {
            if (_errors != null && _errors.size() > 0) {

                String str = Util.listToCsv(_errors);
                throw new GeneralException("Error(s) reported back from the IIQService." + str);
            }
            if (_messages != null && _messages.size() > 0) {
                String str = Util.listToCsv(_messages);
                _log.warn(str);
            }
        }

        @SuppressWarnings("unchecked")
        public ResourceObject next() {
            // next never fetches; it rebuilds whatever object hasNext last read, so callers must
            // call hasNext before each next. Calling next before any hasNext throws.
            if (_nextObject == null) {
                throw new NoSuchElementException("No more matching elements");
            }

            _nextPending = false;
            return buildObject(_schema, _nextObject);
        }

        /**
         * Same conversion as the outer buildObject, except that each permission string is split by
         * parsePer.
         */
        private ResourceObject buildObject(Schema schema, Map<String, Object> map) {
            if (_log.isDebugEnabled()) {
                _log.debug("Start buildObject");
            }
            List<String> lstPerm = new ArrayList<String>();
            if (_log.isDebugEnabled()) {
                _log.debug("Start geting permission");
            }
            lstPerm = (List) map.get("Permissions");
            //build permissions
            List<Permission> permList = new ArrayList<Permission>();
            if ((lstPerm != null) && (lstPerm.size() > 0)) {
                if (_log.isDebugEnabled()) {
                    _log.debug("permission count: " + lstPerm.size());
                }

                for (String perm : lstPerm) {
                    Permission permission = new Permission();
                    permission = parsePer(perm);
                    permList.add(permission);
                }
            }

            if (permList != null && Util.size(permList) > 0) {
                map.put("directPermissions", permList);
            }

            ResourceObject obj = defaultTransformObject(schema, map, true);
            if (_log.isDebugEnabled()) {
                _log.debug("Account status checking");
            }
            if (Util.getBoolean(map, ATTR_DISABLED)) {
                obj.put("IIQDisabled", new Boolean(true));
            }

            if (_log.isDebugEnabled()) {
                _log.debug("End buildObject");
            }
            return obj;

        }

        protected Permission parsePer(String str) {

            if (_log.isDebugEnabled()) {
                _log.debug("Start parsePer");
                _log.debug("Permission string: " + str);
            }

            // the target runs up to and including the first ']', the rights follow it
            Permission objPer = new Permission();

            // For example, "[Project A]Read,Write" gives target "[Project A]" and rights
            // "Read,Write"; with no ']' the index is -1, so the target is empty and the rights are
            // the whole string.
            int len = str.indexOf(']');
            String target = str.substring(0, len + 1);
            String Rights = str.substring(len + 1, str.length());

            objPer.setTarget(target);
            if (_log.isDebugEnabled()) {
                _log.debug("target: " + target);
            }
            objPer.setRights(Rights);
            if (_log.isDebugEnabled()) {
                _log.debug("Rights: " + Rights);
                _log.debug("End parsePer");
            }

            return objPer;
        }

        /**
         * Asks the server to end the enumeration, sending the last request id when one has been
         * received. A GeneralException from that call is swallowed, so the service is closed in
         * every case where it exists.
         */
        @Override
        public void close() {
            if (_service != null) {

                Map<String, Object> Data = new HashMap<String, Object>();
                RpcRequest request = new RpcRequest(RPC_SERVICE, "TerminateRequest", Data);
                if (_requestId != null)
                    request.setRequestId(_requestId);
                try {
                    _service.execute(request);
                } catch (GeneralException e) {
                    //ignore
                }
                _service.close();
            }
        }

    }

}
