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

import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * <p>IQService Connector for NT , Windows and other systems.</p>
 * 
 * <p>This connector communicates with an IQService that is running on the host
 * for the application that we are connecting to. The default port is 5050.
 * Among the mandatory application attributes are:
 * <ul>
 * 	<li>IQServiceHost - Server on which the IQService is installed</li>
 *  <li>IQServicePort - Port number on which the IQService is listening</li>
 *  <li>server - Hostname or IP address of the machine that is being managed.</li>
 * </ul>
 */
public class NTConnector extends AbstractIQserviceConnector {

    /**
     * The logger used by the connector
     */
    private static Log log = LogFactory.getLog(NTConnector.class);
	
    /**
     * The name of the RPC service that this connector works with.
     */
    private static final String RPC_SERVICE = "NTConnector";

    /**
     * Name of the connector type
     */
    public static final String CONNECTOR_TYPE = "Windows Local Connector";

    /**
     * The user for the connection
     */
    public static final String CONFIG_NATIVE_USER = "user";

    /**
     * The native object type for groups
     */
    public static final String CONFIG_NATIVE_GROUP = "group";

    /**
     * The domain
     */
    public static final String CONFIG_DOMAIN = "domain";

    /**
     * The server being managed
     */
    public static final String CONFIG_SERVER = "server";

    /**
     * AccountFlag attribute returned by the connector
     */
    public static String ATTR_ACCOUNT_FLAGS = "accountFlags";

    /**
     *  User flag of a locked-out account
     */
    private static final int UF_LOCKOUT = 16;

    /**
     *  User flag of an expired password
     */
    private static final int UF_PWEXPIRED = 8388608;

    /**
     *  Property that indicates whether local object names should be qualified.
     */
    private static String CONFIG_DONT_QUALIFY_LOCAL = "disableQualifyingLocalObjects";

    /**
     * Property that flags a disabled account.
     */
    public static final String ATTR_DISABLED = "Disabled";

    /**
     * Property use to track the lock status of a user
     */
    public static final String ATTR_LOCKED = "Lockedout";

    /**
     * A map of the user access control mapping.
     */
    private static Map<Integer, String> _userControlMap;

    /**
     * Public constructor - Invokes the super constructor, and thus nothing is done here.
     * @param app App being connected to.
     */
    public NTConnector(Application app) {
    	super(app);
    }

    /**
     * Returns the connector type, which for this class hierarchy is
     * {@link #CONNECTOR_TYPE} .
     *
     * @see branobex.connector.AbstractIQserviceConnector#getConnectorType()
     *
     * @return connector type
     */
    @Override
    public String getConnectorType() {
    	return CONNECTOR_TYPE;
    }

    /**
     * Allows the connector to specify configuration parameters.
     *
     * @see branobex.connector.AbstractConnector#getDefaultAttributes()
     *
     * @return a list of attribute definitions
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
    	List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("IQServiceHost", "string", "Host where the IQService is installed", true));
        // Port and page size defaults are strings, matching their declared "string" type.
        config.add(new AttributeDefinition("IQServicePort", "string", "TCP/IP Port where the QService is listening", true, "5050"));
        config.add(new AttributeDefinition(CONFIG_NATIVE_USER, "string", "Connection User." + 
                "This user must have admin permissions on managed system", true, "[DomainName\\]UserName"));
        config.add(new AttributeDefinition("password", "secret", "Connection User's Password", true));
        config.add(new AttributeDefinition(CONFIG_SERVER, "string", "This is the NetBIOS name or IP address of the standalone server or workstation to be managed.", true, "HostName"));
        config.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the IQService", false, "1000"));
        config.add(new AttributeDefinition(CONFIG_DONT_QUALIFY_LOCAL, "boolean", "Whether or not to prefix local " +
                "samaccountnames with the machine name." +
                "For Example, if set to false then samaccountname will be in format -server\\userName", false));
    	return config;
    }

    /**
     * Returns the list of supported features.
     * 
     * @return a list of supported features.
     */
    @Override
    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.MANAGER_LOOKUP);
        features.add(Application.Feature.UNLOCK);
        features.add(Application.Feature.ENABLE);
        return features;
    }

    /**
     * Get a single object
     * 
     * @see branobex.connector.Connector#getObject(String, java.lang.String, java.util.Map)
     * @param objectType Object Type such as "Group" or "Account"
     * @param name Object's Native Identity
     * @param options to be passed
     * @return ResoureObject converted from the object Map returned by "getObject" 
     * 			function of the "NTConnector" service running on IQService
     * @throws branobex.connector.SchemaNotDefinedException if a schema for the given type has not defined in the application
     * @throws branobex.connector.ObjectNotFoundException if the object cannot be found
     * @throws branobex.connector.ConnectionFailedException if it was unable to establish a connection to the back-end
     * @throws branobex.connector.ConnectorException in case of other errors
     */
    @Override
 	public ResourceObject getObject(String objectType, String name, Map<String, Object> options)
 		throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException,
 		ConnectorException {
        Schema schema = getSchema(objectType);
        ResourceObject obj = null;
        try {
            RPCService service = getService();
            // Copied so the password encoding below does not change the application's own
            // attributes.
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            this.addObjectTypeMapping(schema, App);
            Map<String, Object> Data = new HashMap<String, Object>();
            //encrypt password before sending it over the wire
            if (App.get("password") != null) {
            	String encodedValue = branobex.connector.RPCService.encode(App.get("password").toString());
            	App.put("password", encodedValue);
            }
            Data.put("nativeIdentity", name);
            Data.put("Application", App);
            RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);
            RpcResponse response = service.execute(request);
            Map attrs = response.getResultAttributes();
            // With no result attributes the method returns null instead of throwing. Only a
            // response that lacks "object" counts as not found.
            if (attrs != null) {
                Map map = (Map)attrs.get("object");
                if (map == null){
                    throw new ObjectNotFoundException(name);
                }
                if (log.isDebugEnabled()) 
                	log.debug("Building IIQ object");
                obj = buildObject(schema,map);
            }
        } catch (GeneralException e) {
            if (log.isDebugEnabled()) log.debug("Exception occured while getting object ", e);
            //A "could not be found" message means the object is missing
            if (e.getMessage().toLowerCase().contains("could not be found")) {
                throw new ObjectNotFoundException(name);
            } else {
                throw new ConnectorException(e);
            }
        }
        return obj;
    }

    /**
     * Build IIQ "Object" from IQService Map
     */
    private ResourceObject buildObject(Schema schema, Map<String, Object> map) {
        ResourceObject obj = defaultTransformObject(schema, map, true);
        //Resolve account states from the user flags, if present
        String flags = Util.getString(map, "userFlags");
        // Account states come from userFlags only when the service sends that value.
        if (flags != null) {
            resolveAccountStates(obj, flags, null);
        }
        //Disabled status is returned by the IQService
        if (Util.getBoolean(map, ATTR_DISABLED)) {
            obj.put("IIQDisabled", new Boolean(true));
        }
        //Lock status is returned by the IQService
        if (Util.getBoolean(map, ATTR_LOCKED)) {
            obj.put("IIQLocked", new Boolean(true));
        }
        return obj;
    }

    /**
     * Return an iterator over objects of the given type.
     *
     * @param objectType Object Type such as "Group" or "Account"
     * @param filter not used in this method
     * @param options not used in this method
     * @throws branobex.connector.ConnectorException
     *
     * @see branobex.connector.Connector#iterateObjects(String, 
     * branobex.object.Filter, java.util.Map)
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(
            String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {

        Schema schema = getSchema(objectType);
        NTIterator it = new NTIterator(schema, options);
        // The service is fetched now, so connection failures appear before iteration starts. The
        // caller must close the iterator to release it. Filter and options are ignored.
        it.prepare();
        return it;
    }

    /**
     * Test the configuration for this connector. We will attempt to connect
     * to the IQService and run its configuration test.
     *
     * @see branobex.connector.AbstractConnector#testConfiguration()
     *
     * @throws branobex.connector.ConnectionFailedException,
     *      ConnectorException
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        try {
            RPCService service = null;
            try {
            	service = getService();
            } catch (ConnectorException e) {
            	if (log.isErrorEnabled())
            		log.error("Faild to connect to IQService:", e);
            	// The original cause is logged here and then replaced by a fixed message.
            	throw new ConnectorException("Failed to connect to IQ Service.");
            }
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            App.put("schemaAttributes", getSchema("account").getAttributeInternalOrNames());
            Map<String, Object> Data = new HashMap<String, Object>();
            //encrypt password before sending it over the wire
            if (App.get("password") != null) {
            	String encodedValue = branobex.connector.RPCService.encode(App.get("password").toString());
            	App.put("password", encodedValue);
            }
            Data.put("Application", App);
            RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
            // The response is not read. The test passes when execute returns without throwing.
            @SuppressWarnings("unused")
            RpcResponse response = service.execute(request);
        }
        catch (GeneralException e) 	{
            if (log.isErrorEnabled()) 
            	log.error("Exception occured in test configuration ", e);
            throw new ConnectorException(e);
        }
    }
    
    /**
     * Add object type mapping: if schema is of type group then 'group' is mapped 
     * else if it is an account schema 'user' is used in the mapping.
     */
    private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs) {
        // A schema that is neither group nor account gets no objectType.
        if(isGroup(schema)) {
            attrs.put("objectType", CONFIG_NATIVE_GROUP);
        }
        else if(isAccount(schema)){
            attrs.put("objectType", CONFIG_NATIVE_USER);
        }
    }

    /**
     * Override in order to set attributes that should be encrypted when sent to the IQService.
     * @return RPCService The service object with "password" attribute marked as encrypted.
     * @throws ConnectorException
     */
    @SuppressWarnings("deprecation")
    @Override
     protected RPCService getService() throws ConnectorException {
        RPCService service = super.getService();
        // Every service handed out, including the one the iterator keeps, marks "password" as an
        // encrypted attribute.
        service.addEncryptedAttribute("password");
        return service;
    }

    /**
     * Add Native rules (scripts) to map passed by request "Context"
     */
    @SuppressWarnings("unchecked")
    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        if (getAttributes().containsKey("nativeRules")) {
            String strOperation = "";
            // Enable, disable and unlock run as modifications, so they pick up the modify rules.
            if (operation.equalsIgnoreCase("disable") || 
                    operation.equalsIgnoreCase("enable") ||
                    operation.equalsIgnoreCase("unlock")) {
              strOperation = "modify";
            }
            else {
            	strOperation = operation;
            }
            String strPreScriptType = "rule_type_before_"+strOperation;
            String strPostScriptType = "rule_type_after_"+strOperation;
            Iterator Itr = ((ArrayList)getAttributes().get("nativeRules")).iterator();
            Rule rule = null;
            Rule.Type ruleType;
            // Every listed rule is loaded. If several match the same type, the last one overwrites
            // preScript or postScript. Names that do not resolve to a rule are skipped.
            while (Itr.hasNext()) {
                rule = (Rule)BranoBexFactory.getCurrentContext().getObject(Rule.class,(String) Itr.next());
                if (rule != null) {
                    ruleType = rule.getType();
                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        String password = (String)rule.getAttributeValue("password");
                        if (password != null) {
                            //Encrypt password before sending it "over the wire"
                            rule.setAttribute("password", branobex.connector.RPCService.encode(getDecryptedAttributeValue(password)));
                        }
                        Data.put("preScript", rule);
                    }
                    else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)){
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
     * Handle Object Request i.e perform the requested operation  
     * @param objectReq ObjectRequest to be processed
     * @throws Exception
     */
    private ProvisioningResult handleObjectRequest(AbstractRequest objectReq) throws Exception {
        ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> result = null;
        Map<String, Object> App = new HashMap<String, Object>(getAttributes());
        Map<String, Object> Data = new HashMap<String, Object>();
        //Encrypt password before sending it "over the wire"
        if (App.get("password") != null) {
        	String encodedValue = branobex.connector.RPCService.encode(App.get("password").toString());
        	App.put("password", encodedValue);
        }
        Data.put("Application", App);
        // This works on a clone, so encoding secrets and converting booleans below do not alter
        // the request in the caller's plan. The result is still set on the original request.
        AbstractRequest req = objectReq.cloneRequest();
        List<Template> templates = getApplication().getTemplates();
        ListIterator<Template> itr = (templates != null) ? templates.listIterator() : null;
        ArrayList<String> booleanAttributeList = new ArrayList<String>();
        ArrayList<String> StringAttributeList = new ArrayList<String>();
        Template.Usage obj = null;
        //add boolean attributes from Service "Template" to list
        if (req.getOp().equals(ObjectOperation.Create))
            obj = Template.Usage.Create;
        else if (req.getOp().equals(ObjectOperation.Modify))
            obj = Template.Usage.Update;
        else if (req.getOp().equals(ObjectOperation.Delete))
            obj = Template.Usage.Delete;
        // Only the first template whose usage matches the operation is read. For operations other
        // than create, modify and delete, no usage is chosen and no template fields are collected.
        while (itr != null && itr.hasNext()) {
            Template temp = itr.next();
            if (!temp.getUsage().equals(obj))
                continue;
            List<Field> Fields = temp.getFields();
            ListIterator<Field> itrField = Fields.listIterator();
            while (itrField.hasNext()) {
                Field fd = itrField.next();
                // Boolean fields from the template and the schema decide which request values are
                // converted with Util.otob before sending.
                if(fd.getType().equals("boolean"))
                    booleanAttributeList.add(fd.getName());
                else if (fd.getType().equals("string")) {
                    StringAttributeList.add(fd.getName());
                }
            }
            break;
        }
        Schema objSchema = null;
        // Any type other than "group", including null, is treated as an account.
        if (objectReq.getType() != null && objectReq.getType().equals("group")) {
        	objSchema = getApplication().getSchema("group");	
        	if (log.isDebugEnabled())
        		log.debug("Requested object Type:Group");
        }
        else {
        	objSchema = getApplication().getAccountSchema();
        	if (log.isDebugEnabled())
        		log.debug("Requested object Type:Account");
        }
        if (objSchema != null) {
        	//add boolean attributes of application "Schema" to list
            List<AttributeDefinition> schemaAtt = objSchema.getAttributes();
            ListIterator<AttributeDefinition> itrSchema = schemaAtt.listIterator();
            while (itrSchema.hasNext()) {
                AttributeDefinition temp = itrSchema.next();
                if(temp.getType().equals("boolean")) {
                    booleanAttributeList.add(temp.getInternalOrName());
                }
                else if (temp.getType().equals("string")) {
                    StringAttributeList.add(temp.getInternalOrName());
                }
            }
        }
        // fetch attributes requested
        List<branobex.object.ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
        if (attrRequests != null && attrRequests.size() > 0) {
        	ListIterator<branobex.object.ProvisioningPlan.AttributeRequest> iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
        		branobex.object.ProvisioningPlan.AttributeRequest attrReq = iterator.next();
                if(ProvisioningPlan.isSecret(attrReq.getName()) ) {	                		
					// A secret with no value aborts the whole request. provision records the
					// message as an error on that request.
					if (attrReq.getValue() == null) {
						Exception ex = new Exception("Null value for attribute "+attrReq.getName());
						throw ex;
					}
                    //encrypt password before sending it "over the wire"
                    String encodedValue = branobex.connector.RPCService.encode(attrReq.getValue().toString());
                    attrReq.setValue(encodedValue);
                }
                if(booleanAttributeList.contains(attrReq.getName())){
                	attrReq.setValue(Util.otob(attrReq.getValue()));
                }
                if (attrReq.getName().equalsIgnoreCase("password")) {
                    // Any non-null SkipPreExpire value, even false, drops the preExpire argument.
                    if (getApplication().getAttributeValue("SkipPreExpire") != null) {
                        attrReq.remove("preExpire");
                    }
                    // The current password travels as an argument and is encoded separately from
                    // the new value.
                    if (attrReq.getArguments() != null && attrReq.getArguments().containsKey("currentPassword")) {
                    	String encodedValue = branobex.connector.RPCService.encode((String)attrReq.getArguments().get("currentPassword"));
    	            	attrReq.getArguments().put("currentPassword", encodedValue);
                    }
                }
            }		
        }
        Data.put("Request", req);
        // The operation name is passed as text, such as "Create". Rule type keys are matched
        // against it ignoring case, for example "rule_type_before_create".
        IncludeRules(req.getOp().toString(), Data);
        RPCService service = getService();
        RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);
        RpcResponse response = service.execute(request);
        Map attrs = response.getResultAttributes();
        // Only a create returns the new object. It is rebuilt with the account or group schema, so
        // IIQDisabled and IIQLocked are filled the same way as on a read.
        if (objectReq.getOp().equals(ObjectOperation.Create)) {
            if (log.isDebugEnabled()) 
            	log.debug("Create operation successful");
            if (attrs != null) {
	            Map map = (Map)attrs.get("object");
	            if (map != null) {
	                ResourceObject robject;
	                if (req.isAccountRequest()) {
		            	robject = buildObject(getSchema("account"),map);
	                }
	                else{
		            	robject = buildObject(getSchema("group"),map);
	                }
	                provResult.setObject(robject);
	            }
            }
        }
        objectReq.setResult(provResult);
        return provResult;
    }

    /**
     * Provision the plan that was given. Each Request in the plan gets
     * its ProvisioningResult filled out with the status and any errors.
     *
     * @param plan ProvisioningPlan to be processed
     * @throws branobex.connector.ConnectorException
     *
     * @see branobex.connector.Connector#provision(branobex.object.ProvisioningPlan)
     */
    @SuppressWarnings("unchecked")
    @Override
    public ProvisioningResult provision(branobex.object.ProvisioningPlan plan) 
        throws ConnectorException {

        ProvisioningResult result = new ProvisioningResult();
        if (log.isDebugEnabled())
        	log.debug("Start provisioning");
        if (plan != null) {
            try {
                if (log.isDebugEnabled())
                    log.debug("Provisioning plan: "+ProvisioningPlan.getLoggingPlan(plan).toXml());
                List<AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    Iterator<AbstractRequest> i = requests.iterator();
                    while (i.hasNext()) {
                        AbstractRequest req = i.next();
                        // Each request is handled on its own. A failure marks that request with
                        // the error and the retry decision, and the loop moves on to the next
                        // request.
                        try {
                            result = handleObjectRequest(req);
                        } catch (Exception e) {
                            if (log.isErrorEnabled())
                                log.error("\nException occured in handling Object Request. ", e);
                            result = new ProvisioningResult();
                            result.addError(e.getMessage());
                            shouldRetry(e, null, result);
                            req.setResult(result);
                            continue;
                        }
                        // Status is set only on success. A failed request keeps the result built
                        // in the catch block.
                        result.setStatus("committed");
                        req.setResult(result);
                    }
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("\nException occured in handling Object Request. ", e);
                result.addError(e.getMessage());
                result.setStatus("failed");
                throw new ConnectorException(e);
            }
            if (log.isDebugEnabled())
            	log.debug("Provisioning completed.");
        }            
        // Always null; the outcome of each request is carried on that request's own result.
        return null;
    }

    /**
     * Authenticate the user by invoking the "authenticate" function of the
     * NTConnector service on the IQService.
     * 
     * @param username User identity to authenticate
     * @param password Password to be validated for the user
     * @return always null
     * 
     * @throws branobex.connector.ConnectorException if any error occurs while authenticating the credentials.
     * 
     * @see branobex.connector.Connector#authenticate(java.lang.String, java.lang.String)
     */
    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException, 
    	ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        
        ResourceObject obj = null;
        // The schema returned here is discarded.
        getSchema("account");
        try {
            RPCService service = getService();
            Map<String, Object> App = new HashMap<String, Object>(getAttributes());
            Map<String, Object> Data = new HashMap<String, Object>();
            //Encode the password before sending it over the wire
            if (App.get("password") != null) {
            	String encodedValue = branobex.connector.RPCService.encode(App.get("password").toString());
            	App.put("password", encodedValue);
            }
            // The connection password is moved out of the application map to the top level under
            // "password". The password being checked goes under "*password*".
            Data.put("password", App.get("password"));
            App.remove("password");
            if (password != null) {
            	String encodedValue = branobex.connector.RPCService.encode(password);
            	Data.put("*password*", encodedValue);
            }
            Data.put("nativeIdentity", username);
            App.put("schemaAttributes", getSchema("account").getAttributeInternalOrNames());
            Data.put("Application", App);
            RpcRequest request = new RpcRequest(RPC_SERVICE, "authenticate", Data);
            // A refused password throws; an accepted one answers the account as "object".
        	RpcResponse response = service.execute(request);
            Map attrs = response.getResultAttributes();
            if (attrs != null && attrs.get("object") != null) {
                obj = buildObject(getSchema("account"), (Map) attrs.get("object"));
            }
        } catch (GeneralException e) {
        	if (log.isErrorEnabled())
        		log.error("Exception occured while authenticating user ", e);
           	throw new ConnectorException(e);
        }
        return obj;
    }

    /**
     * Inner class for iterating.
     */
    protected class NTIterator extends AbstractObjectIterator {
    	
    	/**
	     * Has the iterator finished?
	     */
	    private boolean _complete;

	    /**
	     * RequestId used to continue the iteration.
	     */
	    private String _requestId = null;

	    /**
	     * Errors reported during the iteration.
	     */
	    private List<String> _errors;

	    /**
	     * List of messages.
	     */
	    private List<String> _messages;

	    /**
	     * The IQService that is used to get the objects from the server.
	     */
	    private RPCService _service;

	    /**
	     * The list of objects that have been fetched from the IQService.
	     */
	    private Iterator<Map> _objects;

	    /**
	     * The next object.
	     */
	    private Map _nextObject;


	    /**
	     * Constructor.
	     * @param schema object schema
	     * @param options options, currently ignored
	     */
	    public NTIterator(Schema schema, Map<String, Object> options) {
	    	super(schema);
	    	_complete = false;
	    	_nextObject = null;
	    	_service = null;
	    	_objects = null;
	    }
	    
	    /**
	     * Prepares the iterator by getting the RPCService object.
	     * @throws branobex.connector.ConnectorException if it is unable to get an RPCService object.
	     */
	    public void prepare() throws ConnectorException {
	        // This fetches and keeps the service.
	        _service = NTConnector.this.getService();
	    }
	
	    ////////////////////////////////////////////////////////////////////
	    //
	    // Iterator
	    //
	    ////////////////////////////////////////////////////////////////////
	
	    /**
	     * @see java.util.Iterator#hasNext()
	     */
	    @Override
	    public boolean hasNext() {
	        if (_nextObject != null) {
	            return true;
	        }
	        boolean hasNext = false;
	        try {
            // If not complete, try to get more.
            if (_objects == null || !_objects.hasNext()) {
                List<Map> nextBlock = null;
                if (!_complete) {
                    nextBlock = getNextBlock();
                }
                if (nextBlock != null){
                    _objects = nextBlock.iterator();
                }
                else{
                    _objects = null;
                }
            }
            if ((_objects != null) && _objects.hasNext()) {
                _nextObject = _objects.next();
                if (_nextObject != null){
                    hasNext = true;
                }
            }else{
                if (log.isDebugEnabled()) log.debug("COMPLETE.");
            }
            // Errors and warnings gathered during paging surface only when iteration ends. A
            // caller therefore sees the failure on the final hasNext call, not on a single object.
            if (!hasNext) {
                processErrorsAndWarnings();
            }
	        } catch (GeneralException e) {
	        	if (log.isDebugEnabled())
	        		log.debug("Exception occured in hasNext"+e);
	        	// Iterator.hasNext cannot throw a checked exception, so service failures reach the
	        	// caller as unchecked exceptions.
	        	throw new RuntimeException(e);
	        }
	        return hasNext;
	    }
	
	    /**
	     * @see java.util.Iterator#next()
	     * @throws java.util.NoSuchElementException if none available
	     */
	    @Override
	    public ResourceObject next() {
	        // This relies on hasNext having loaded _nextObject. Calling next before any hasNext
	        // throws.
	        if (_nextObject == null) {
	            throw new NoSuchElementException("No more matching elements");
	        }
	        Map obj = _nextObject;
	        _nextObject = null;
	        return NTConnector.this.buildObject(_schema,obj);
	    }
	
	    
	    /**
	     * Get the next block from the IQService. Returns null if the response
	     * carries no objects.
	     * @throws branobex.tools.GeneralException
	     */
	    private List<Map> getNextBlock() throws GeneralException {
	        List<Map> objects = null; 
            // A fresh copy of the application attributes is made for each page. Encoding the
            // password never changes the stored configuration and is not applied twice.
            Map<String, Object> App = new HashMap<String, Object>(NTConnector.this.getAttributes());
            App.put("schemaAttributes", _schema.getAttributeInternalOrNames());
	        NTConnector.this.addObjectTypeMapping(_schema,App);
            Map<String, Object> Data = new HashMap<String, Object>();
            //encrypt password before sending it over the wire
            if (App.get("password") != null) {
            	String encodedValue = branobex.connector.RPCService.encode(App.get("password").toString());
            	App.put("password", encodedValue);
            }
            Data.put("Application", App);
            RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);
	        // The first call sends no request id. Later calls send the one returned by the
	        // previous response, so the IQService resumes where it stopped.
	        if (_requestId != null) {
	            request.setRequestId(_requestId);
	        }
	        if (log.isDebugEnabled()) log.debug("RPC Request" + NTConnector.this.toXml(request));
	        RpcResponse response = _service.execute(request);
	        if (response != null) {
	            if (log.isDebugEnabled()) log.debug("RPC Response "+NTConnector.this.toXml(response));
	            // This runs before the request id and completion flag are stored. A response
	            // carrying errors therefore throws and leaves the iterator state from the previous
	            // page.
	            processResponse(response);
	            _requestId = response.getRequestId();
	            _complete = response.isComplete();
	            Map attrs = response.getResultAttributes();
	            if (attrs != null) {
	            	// The page arrives under "objectList". A response without result attributes
	            	// gives null, which hasNext treats as no more objects.
	            	objects = (List)attrs.get("objectList");
	            } else {
	                objects = null;
	            }
	        } else {
	            throw new GeneralException("NULL Response returned from the remote rpc.");
	        }
	        return objects;
	    }

	    /**
	     * Process errors and warnings.
	     * @throws branobex.tools.GeneralException when any errors have occured.
	     */
	    private void processErrorsAndWarnings() throws GeneralException {
	        if ((_errors != null) && (_errors.size() > 0)) {
	            String str = Util.listToCsv(_errors);
	            throw new GeneralException("Error(s) reported back from the IIQService."+str);
	        }else if (_messages != null && _messages.size() > 0) {
	            String str = Util.listToCsv(_messages);
	            log.warn(str);
	        }
	    }
	    
	    /**
         * Method to process response (RPCResponce) for errors and messages.
         * @param response RPCResponce object returned from server.
         * @throws GeneralException if any errors are returned.
         */
        private void processResponse(RpcResponse response) throws GeneralException {
            // Only a non-empty error list is fatal. When the response flags errors but lists none,
            // its messages are kept and later logged as warnings.
            if (response.hasErrors()) {
                List<String> errors = response.getErrors();
                if (errors != null && errors.size() > 0) {
                    //It is a runtime error so we must throw it.
                    String str = Util.listToCsv(errors);
                    throw new GeneralException("Error(s) reported back from the IQService."+str);
                } else {
                    //Keep the messages so they are reported as warnings.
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
	     * Close the iterator and the service it uses.
	     */
	    @Override
	    public void close() {
	        // close does nothing when prepare never obtained a service.
	        if(_service != null){
	           _service.close();
	        }
	    }
    }
    
    //=====================================================================================
    // HELPER METHODS
    //=====================================================================================
    
    /**
     * Resolves AccountState attribute.
     * @param obj The object to update.
     * @param controlFlags The user flags.
     * @param computedControlFlags The computed user flags.
     */
    public static void resolveAccountStates(ResourceObject obj, 
            String controlFlags, String computedControlFlags) {
        Map<Integer, String> uacMap = getUserAccessControlMap();
        // The flags arrive as a decimal string. A value of 0 sets no bit, so no accountFlags
        // attribute and no IIQ state is added.
        long uacValue = Util.atol(controlFlags);
        Iterator<Integer> keys = uacMap.keySet().iterator();
        List<String> enabledFlags = new ArrayList<String>();
        while (keys.hasNext()) {
            Integer key = keys.next();
            String attributeName = uacMap.get(key);
            // Each key holds a single bit, so this test asks whether that bit is set in the flag
            // value. For example, "514" is 0x202, which yields "Disabled" (0x0002) and "Normal
            // User Account" (0x0200), and so IIQDisabled is set.
            if ((uacValue & key.intValue()) == key.intValue()) {
                enabledFlags.add(attributeName);
            }
        }
        if(enabledFlags.size() > 0){
            obj.put(ATTR_ACCOUNT_FLAGS, enabledFlags);
            if(enabledFlags.contains(ATTR_DISABLED)){
                obj.put("IIQDisabled", new Boolean(true));
            }
            if(enabledFlags.contains(ATTR_LOCKED)){
                obj.put("IIQLocked", new Boolean(true));
            }
        }
        if(computedControlFlags != null){
            long computed = Util.atol(computedControlFlags);
            // UF_LOCKOUT is 16, the same bit as the "Lockedout" entry (0x0010). The computed flags
            // can only add the locked state and never clear one already set from controlFlags.
            if ((computed & UF_LOCKOUT) == UF_LOCKOUT) {
                obj.put("IIQLocked", new Boolean(true));
            }
        }
    }
    
    /**
     * Returns a static instance of the user account flag map.
     *
     * @return Map of userAccountControl flag integers with their respective constants. 
     */
    private static synchronized Map<Integer, String> getUserAccessControlMap() {
        // Built once and shared by all callers. The keys are userAccountControl bit masks and the
        // values are the names copied into accountFlags. Bits 0x0002 and 0x0010 must keep the
        // names ATTR_DISABLED and ATTR_LOCKED, because resolveAccountStates looks for those names
        // to set IIQDisabled and IIQLocked.
        if (_userControlMap == null) {
            synchronized(NTConnector.class) {
                if (_userControlMap == null) {
                    _userControlMap = new HashMap<Integer, String>();
                    _userControlMap.put(new Integer(0x0001), "Login Script Executable");
                    _userControlMap.put(new Integer(0x0002), ATTR_DISABLED);
                    _userControlMap.put(new Integer(0x0008), "Home Directory Required");
                    _userControlMap.put(new Integer(0x0010), ATTR_LOCKED);
                    _userControlMap.put(new Integer(0x0020), "Password Not Required");
                    _userControlMap.put(new Integer(0x0040), "Password Cannot Change");
                    _userControlMap.put(new Integer(0x0080), "Encrypted Text Password Allowed");
                    _userControlMap.put(new Integer(0x0100), "Temporary Duplicate Account");
                    _userControlMap.put(new Integer(0x0200), "Normal User Account");
                    _userControlMap.put(new Integer(0x0800), "Interdomain Trust Account");
                    _userControlMap.put(new Integer(0x1000), "Workstation Trust Account");
                    _userControlMap.put(new Integer(0x2000), "Server Trust Account");
                    _userControlMap.put(new Integer(0x10000), "Password Cannot Expire");
                    _userControlMap.put(new Integer(0x20000), "MNS Logon Account");
                    _userControlMap.put(new Integer(0x40000), "Smartcard Required");
                    _userControlMap.put(new Integer(0x80000), "Trusted for Delegation");
                    _userControlMap.put(new Integer(0x100000), "Not Delegated");
                    _userControlMap.put(new Integer(0x200000), "Use Data Encryption Standard (DES) Encryption");
                    _userControlMap.put(new Integer(0x400000), "Pre-authentication Not Required");
                    _userControlMap.put(new Integer(0x800000), "Password Expired");
                    _userControlMap.put(new Integer(0x1000000), "Trusted to Authenticate for Delegation");
                }
            }
        }
        return _userControlMap;
    }
}
