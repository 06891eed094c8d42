/*
 * Reads and writes SharePoint users and groups through a remote RPC service at a configured host
 * and port, sending named requests to the "SPConnector" service for single-object lookup, paged
 * iteration, connection tests and provisioning. Each request carries a copy of the application
 * attributes, with the password encoded, under the "Application" key. Responses that report errors
 * become a GeneralException, which the public methods wrap in ConnectorException. Iteration runs
 * through the inner SharePointIterator, which pages through blocks tied to one remote request id.
 * In delta mode it reads a stored change token before the first block and writes the new token
 * back once the last block is used up.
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

import branobex.api.BranoBexFactory;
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
import branobex.tools.Util;

public class SharePointRWConnector extends AbstractConnector {

	private static Log _log = LogFactory.getLog(SharePointRWConnector.class);
	
	/**
	 * getService requires the host and port keys; "url" is only declared as a configuration
	 * attribute here.
	 */
	public static final String CONFIG_URL = "url";
	public static final String CONFIG_IQSERVICEPORT = "IQServicePort";
	public static final String CONFIG_IQSERVICEHOST = "IQServiceHost";
	
	public static final String ATTR_ACCOUNT_NAME = "AccountName";
	public static final String ATTR_GROUPS = "SharePointGroups";
	public static final String ATTR_ROLES = "SharePointRoles";
	public static final String ATTR_PREFERRED_NAME = "PreferredName";
	public static final String ATTR_GROUP_NAME = "Name";
	public static final String ATTR_ID = "ID";
	public static final String ATTR_AD_SAMACCOUNTNAME = "sAMAccountName";
	
	public static final String CONNECTOR_TYPE = "Microsoft SharePoint RW";
	public static final String CONFIG_PAGESIZE = "pageSize";
	/**
	 * These two keys live inside the map stored under the "deltaAggregation" application
	 * attribute, so users and groups each keep their own change token.
	 */
	private static final String CHANGE_SAVED_FOR_USERS = "change_saved_for_users";
	private static final String CHANGE_SAVED_FOR_GROUPS = "change_saved_for_groups";
	/**
	 * This name serves twice: it is the boolean option that turns on delta mode in the iterator,
	 * and the name of the application attribute that holds the token map.
	 */
	public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";	
	
	public static final String DEFAULT_PROFILE_ATTRIBUTES = "AboutMe, AccountName, DisplayTitle, FirstName, " +
															  "LastName, PreferredName, Path, UserName, UserProfile_GUID";
	
	public static final String DEFAULT_GROUP_ATTRIBUTES =   "IsDomainGroup, IsSiteAdmin,  Sid, Notes," +
															" Description, OwnerID, OwnerIsUser";
	
	/**
	 * Every RpcRequest in this class names this service, with the operation given as the second
	 * argument.
	 */
	private static final String RPC_SERVICE = "SPConnector";
	
	/**
	 * These values are sent as "objectType" inside the application map so the remote side can tell
	 * which kind of object a request is about.
	 */
	public static final String CONFIG_NATIVE_USER = "user";
	public static final String CONFIG_NATIVE_GROUP = "group";
	
	public SharePointRWConnector(Application app) {
		super(app);
	}

	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		return new ArrayList<Schema>();
    }

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Both port and page size are declared as strings, and the iterator replaces a page size
		// below 1 with 100.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user", "string", "", true, ""));
		config.add(new AttributeDefinition("password", "secret", "", true, ""));
		config.add(new AttributeDefinition(CONFIG_URL, "string", "", false, ""));
		config.add(new AttributeDefinition(CONFIG_IQSERVICEPORT, "string", "", true, "5050"));
		config.add(new AttributeDefinition(CONFIG_IQSERVICEHOST, "string", "", true, ""));
		config.add(new AttributeDefinition(CONFIG_PAGESIZE, "string", "", false, "500"));
		return config;
	}

	@Override
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.UNSTRUCTURED_TARGETS);
		return features;
	}
	
	/**
	 * Group is tested before account, and a schema that is neither leaves "objectType" unset in
	 * the map.
	 */
	private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs)
	{
		if(AbstractConnector.isGroup(schema)) {
			attrs.put("objectType", CONFIG_NATIVE_GROUP);
		}
		else if(AbstractConnector.isAccount(schema)) {
			attrs.put("objectType", CONFIG_NATIVE_USER);
		}
	}
			
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
							throws	SchemaNotDefinedException,
									ObjectNotFoundException, 
									ConnectionFailedException,
									ConnectorException
	{
		Schema schema =	getSchema(objectType);
		ResourceObject obj = null;
		RpcRequest request = null;
		try
		{			
			RPCService service = getService();
			// The attributes are copied before the password is replaced, so the encoded value goes
			// only into the request and the connector's own attributes keep the original.
			Map<String, Object> app = new HashMap<String, Object>(getAttributes());
			addObjectTypeMapping(schema,app);
			Map<String, Object> data = new HashMap<String, Object>();
			if(app.get("password") != null){
				String encodedValue = RPCService.encode(app.get("password").toString());
				app.put("password", encodedValue);
			}	
			
			data.put("NativeIdentity", identity);
			data.put("Application", app);
            
			request = new RpcRequest(RPC_SERVICE, "getObject", data);
			RpcResponse response = service.execute(request);
			// If the response has no result attributes, obj stays null and the method returns
			// null. If attributes are present but lack an "object" map, the method throws
			// ObjectNotFoundException instead.
			Map attrs = response.getResultAttributes();
			if (attrs != null)
			{
				Map map = (Map)attrs.get("object");
				if (map == null)
				{
					throw new ObjectNotFoundException(identity);
				}
				obj = buildObject(schema, map);
			}
		}
		catch (GeneralException e)
		{
			// A not-found condition is recognised only by the text of the remote error, compared
			// in upper case, so "User cannot be found" and "group CANNOT be found" both match. Any
			// other failure becomes a ConnectorException.
			if(e.getMessage().toUpperCase().contains("USER CANNOT BE FOUND") ||
			   e.getMessage().toUpperCase().contains("GROUP CANNOT BE FOUND")) {
				throw new ObjectNotFoundException(identity);
			}
			throw new ConnectorException (e);
		}
		return (obj);
	}	
	
	/**
	 * The remote "ID" value becomes the object's uuid. If the key is missing, id stays empty and
	 * the uuid set by defaultTransformObject is left alone.
	 */
	private ResourceObject buildObject(Schema schema, Map<String, Object> map)
	{
		String id = "";
		if(map.containsKey(ATTR_ID)) {
			id = Util.otoa(map.get(ATTR_ID));
		}
		ResourceObject obj = defaultTransformObject(schema, map, true);		
		if(!id.equals("")) {		
			obj.setUuid(id);
		}
		return obj;
	}

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		Schema schema =	getSchema(objectType);
		CloseableIterator<ResourceObject> iterator = null;
		
		// The iterator constructor already opens the service and, in delta mode, reads the saved
		// change token, so configuration errors surface here rather than on the first hasNext.
		iterator = new SharePointIterator(schema, filter, options);
		
		return iterator;
	}
	
	/**
	 * Test the configuration of a connector.
	 * This is invoked on the Test Connection button.
	 *
	 * @throws ConnectorException
	 *         if the test failed on the application
	 *
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException , ConnectorException {
		RpcRequest request = null;
		try
		{
			RPCService service = getService();
			Map<String, Object> app = new HashMap<String, Object>(getAttributes());			
			Map<String, Object> data = new HashMap<String, Object>();
			if(app.get("password") != null){
				String encodedValue = RPCService.encode(app.get("password").toString());
				app.put("password", encodedValue);
			}			
			
			// Only the application map is sent, with no objectType mapping. The test passes when
			// processResponse finds no error list in the response.
			data.put("Application", app);
            
			request = new RpcRequest(RPC_SERVICE, "testConfiguration", data);
			RpcResponse response = service.execute(request);
			processResponse(response);
		}
		catch(GeneralException e)
		{
			throw new ConnectorException(e);
		}
	}
	
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException
	{
		ProvisioningResult result = new ProvisioningResult();
		if(_log.isDebugEnabled()) {
			_log.debug("Start provisioning");
		}
		if(plan != null)
		{						
			try
			{
				if(_log.isDebugEnabled()) {
					_log.debug("Provisioning plan: " + plan.toXml());
				}
				List<ProvisioningPlan.AbstractRequest> accounts = plan.getAllRequests();
				if(Util.size(accounts) > 0)
				{									
					// Each request is handled on its own. A failure is logged, gets a fresh result
					// carrying the error message, and goes to shouldRetry with that result, then
					// the loop continues with the next request.
					for(ProvisioningPlan.AbstractRequest account:accounts )
					{										
						try {
							result = handleObjectRequest(account);	
						}
						catch(Exception e) {		
							if(_log.isErrorEnabled()) {
								_log.error("\nException occured in handling AbstractRequest. ", e);
							}
							// each failed request gets its own result
							result = new ProvisioningResult();
							result.addError(e.getMessage());
							shouldRetry(e, null, result);
							account.setResult(result);
							continue;
						}
						
						// handleObjectRequest has already committed and attached its result; this
						// sets the same status again on the returned object.
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						account.setResult(result);
					}
				}
			}
			catch(Exception e) {
				if(_log.isErrorEnabled()) {
					_log.error("\nException occured in handling Request. ", e);
				}			
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);				
				throw new ConnectorException(e);				
			}
			if(_log.isDebugEnabled()) {
				_log.debug("Provisioning completed.");
			}
		}
		return null;
	}
	
	/**
	 * Looks up each rule named in the "nativeRules" list and attaches it as "preScript" or
	 * "postScript" when its type key matches the operation. For example, an operation of "Disable"
	 * maps to "modify", so only "rule_type_before_modify" and "rule_type_after_modify" rules are
	 * attached. When several rules match the same slot, the last one in the list wins.
	 */
	private void IncludeRules(String operation, Map<String, Object> data) throws Exception
	{
		if (getAttributes().containsKey("nativeRules")) {
			String strOperation = "";

			if ((operation.equalsIgnoreCase("disable")) || 
					(operation.equalsIgnoreCase("enable")) || 
					(operation.equalsIgnoreCase("unlock"))) {
				strOperation = "modify";
			} else {
				strOperation = operation;
			}
			String strPreScriptType = "rule_type_before_" + strOperation;
			String strPostScriptType = "rule_type_after_" + strOperation;

			for (Object strRuleName : (ArrayList<?>)getAttributes().get("nativeRules"))
			{
				// A name that resolves to no rule is skipped.
				Rule ruleObj = (Rule)BranoBexFactory.getCurrentContext().getObject(Rule.class,(String)strRuleName); 
				if (ruleObj != null) {
					// The password is decrypted and re-encoded on a deep copy, so the stored rule
					// object keeps its own value.
					Rule rule = (Rule)ruleObj.deepCopy(BranoBexFactory.getCurrentContext());
					Rule.Type ruleType = rule.getType();
					String password = (String)rule.getAttributeValue("password");
					
					if(password != null){
						rule.setAttribute("password", RPCService.encode(getDecryptedAttributeValue(password)));
					}					

					if(ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
						data.put("preScript", rule);
					} else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
						data.put("postScript", rule);
					} 
				}           
			}

		}
	}
	
	/**
	 * Builds the "provision" call for one plan request and turns the response into a committed
	 * ProvisioningResult. For a Create, the result also holds the object built from the returned
	 * "object" map, and every response message becomes a warning. Any remote error is thrown by
	 * processResponse before the result is built.
	 */
	private ProvisioningResult handleObjectRequest(ProvisioningPlan.AbstractRequest accountReq) throws Exception
	{
		ProvisioningResult provResult = new ProvisioningResult();		
		Map<String, Object> result = null;
		ResourceObject obj = null;
		RpcRequest request = null;
		Map<String, Object> app = new HashMap<String, Object>(getAttributes());		
		
		Map<String, Object> data = new HashMap<String, Object>();
		if(app.get("password") != null){
			String encodedValue = RPCService.encode(app.get("password").toString());
			app.put("password", encodedValue);
		}		
		// Delimiter defaults apply only when the application sets none: ">>" for URLs and "::" for
		// list items.
		if(!app.containsKey("URLDelimiter")){
			app.put("URLDelimiter", ">>");
		}
		if(!app.containsKey("ListItemDelimiter")){
			app.put("ListItemDelimiter", "::");
		}
		
		data.put("Application", app);
		
		// Secret values are encoded on this deep copy, so the caller's plan keeps its own values
		// while the remote side receives encoded ones.
		ProvisioningPlan.AbstractRequest account = (ProvisioningPlan.AbstractRequest)accountReq.deepCopy(BranoBexFactory.getCurrentContext());		
		
		List<ProvisioningPlan.AttributeRequest> attrRequests = account.getAttributeRequests();
		if(attrRequests != null && attrRequests.size() > 0){
			ListIterator<ProvisioningPlan.AttributeRequest> iterator = attrRequests.listIterator();
			while(iterator.hasNext()){
				ProvisioningPlan.AttributeRequest attrReq = iterator.next();
				if(ProvisioningPlan.isSecret(attrReq.getName()))
				{				
					String encodedValue = RPCService.encode(attrReq.getValue().toString());
					attrReq.setValue(encodedValue);
				}	
			}					
		}		
        data.put("Request", account);        
        
        // Rules are chosen by the copied request's operation name and must be added to data before
        // the RPC request is built.
        IncludeRules(account.getOp().toString(), data);
        
        
        RPCService service = getService();
		request = new RpcRequest(RPC_SERVICE, "provision", data);
		RpcResponse response = service.execute(request);
		Map attrs = response.getResultAttributes();
		processResponse(response);
		
        // The schema is picked from the copied request: account requests use "account", and all
        // others use "group".
        if(accountReq.getOp().equals(ProvisioningPlan.ObjectOperation.Create) &&
        		attrs != null){        		
    		Map map = (Map)attrs.get("object");
    		if (map != null)    		
    		{
    			if(account.isAccountRequest())
    			{        			
    				obj = buildObject(getSchema("account"),map);        			
    			} else {        			
    				obj = buildObject(getSchema("group"),map);        			
    			}        		
    			provResult.setObject(obj);
    		}        	
        }	
		List<String> messages = response.getMessages();		
		if(messages != null && 
				messages.size() > 0){			
			for(String warn : messages){
				provResult.addWarning(warn);
			}
		}		
		provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		// The result is attached to the caller's original request, not to the copy that was sent.
		accountReq.setResult(provResult);
		return provResult;
	}
	
	/**
	 * A failure is raised only when the error list is non-empty. Its entries are joined with
	 * Util.listToCsv and appended to the message.
	 */
	private void processResponse(RpcResponse response) throws GeneralException
	{		
		if(response.hasErrors()) {
			List<String> errors = response.getErrors();
			if(errors != null && errors.size() > 0){
   				String str = Util.listToCsv(errors);
   				throw new GeneralException("Error(s) reported back from the IIQService." + str);
	   		}
			List<String> messages = response.getMessages();
			if(messages != null && messages.size() > 0){
				messages.addAll(messages);	   			
   			}
    	}
	}

	/**
	 * Each call builds a new RPCService from the required host and port, so getObject,
	 * testConfiguration and every provisioning request each use a service of their own. The
	 * password names are registered as encrypted attributes on the service.
	 */
	protected RPCService getService() throws ConnectorException
    {
		String host = null;
		int port = 5050;		
		try {
			host = getRequiredStringAttribute(CONFIG_IQSERVICEHOST);
			port = getRequiredIntAttribute(CONFIG_IQSERVICEPORT);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}   		
		RPCService service = new RPCService(host, port);
		service.setConnectorServices(getConnectorServices());
		service.addEncryptedAttribute("password");
		service.addEncryptedAttribute("*password*");
		return service;
	}   	
	
   	/**
   	 * Pages through the objects of one schema. hasNext fetches a block from the remote side
   	 * whenever the current one is used up, and next turns the stored element into a
   	 * ResourceObject. One service and one remote request id are kept for the whole run until
   	 * close.
   	 */
   	protected class SharePointIterator extends AbstractObjectIterator<ResourceObject>
	{
   		Map<String,Object> _options;
   		int _pageSize;
   		int _numberProcessed;
   		
   		private boolean _complete;
   		private String _lastChangedToken;
   		/**
   		 * These fields hold the current block, the element that hasNext found for next, and
   		 * whether that element is still unreturned.
   		 */
   		private Iterator<Map> _objects;
   		private Map _nextObject;   		
   		private RPCService _service;
    	private List<String> _messages;
    	/**
    	 * This id comes from each response and is sent with the following block request and with
    	 * the terminate request, tying all pages to one remote session.
    	 */
    	private String _requestId;
    	private List<String> _errors;
    	private boolean _isDeltaAggregator;
    	/**
    	 * Holds the token read at start-up; _lastChangedToken holds the one taken from the final
    	 * response.
    	 */
    	private String _savedUSNChanged;
    	private boolean _nextPending;
   		
		public SharePointIterator(Schema schema, Filter filter, Map<String,Object> options) throws ConnectorException
		{
			super(schema);
			_options = options;
			_isDeltaAggregator = false;
			_complete = false;
			_pageSize = 100;
			_requestId = null;
			// The two earlier defaults are overwritten by the configured values. A page size of 0
			// or less, for example 0, becomes 100.
			_pageSize = getIntAttribute(CONFIG_PAGESIZE);
			_isDeltaAggregator = Util.getBoolean(options, CONFIG_DELTA_AGGREGATION);
			
			if(_pageSize < 1) {
				_pageSize = 100;
			}			
			// init must run last because it relies on _isDeltaAggregator being set.
			init();			
		}
		
	   	/**
	   	 * Unlike the outer getService, this one reads the host with getStringAttribute rather than
	   	 * getRequiredStringAttribute; the port is still read with getRequiredIntAttribute.
	   	 */
	   	protected RPCService getService() throws ConnectorException
	    {
			String host = null;
			int port = 5050;		
			try {
				host = getStringAttribute(CONFIG_IQSERVICEHOST);
				port = getRequiredIntAttribute(CONFIG_IQSERVICEPORT);
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}   		
			RPCService service = new RPCService(host, port);
			service.setConnectorServices(getConnectorServices());
			service.addEncryptedAttribute("password");
			service.addEncryptedAttribute("*password*");
			return service;
		}  		

		private void init() throws ConnectorException{
			// This one service is used for every block and is closed in close.
			_service = getService();
			if(_isDeltaAggregator) {				
				_savedUSNChanged = readLastChangeNumber(_schema);				
			}
		}
		
		private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs)
		{
			if(AbstractConnector.isGroup(schema)) {
				attrs.put("objectType", CONFIG_NATIVE_GROUP);
			}
			else if(AbstractConnector.isAccount(schema)) {
				attrs.put("objectType", CONFIG_NATIVE_USER);
			}
		}
		
		/**
		 * Sends one "iterateObjects" call and returns the "objectList" of the response, or null
		 * when there is nothing to read. It records the new request id and completion flag, and it
		 * takes the change token only from a response marked complete.
		 */
		private List<Map> getNextBlock() throws GeneralException
		{
			List<Map> objects = null;
			Map<String,Object> app =  new HashMap<String, Object>(getAttributes());
			addObjectTypeMapping(_schema,app);
			Map<String, Object> data = new HashMap<String, Object>();
			if(app.get("password") != null){
				String encodedValue = RPCService.encode(app.get("password").toString());
				app.put("password", encodedValue);
			}
			data.put("Application", app);
			// app is already inside data, so these entries still reach the request because the
			// same map object is referenced. They are added only in delta mode with a non-empty
			// saved token; a stored "0" counts as non-empty.
			if(Util.isNotNullOrEmpty(_savedUSNChanged) && _isDeltaAggregator){
				app.put("lastSavedToken", _savedUSNChanged);
				app.put("isDeltaAggregation", _isDeltaAggregator);
			}
            RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", data);
            if(_requestId != null){
            	request.setRequestId(_requestId);
            }
            
            if(_log.isDebugEnabled()) {
    			_log.debug("RPC Request" + toXml(request));
    		}
            RpcResponse response = _service.execute(request);
            if(response != null) {
            	if(_log.isDebugEnabled()) {
        			_log.debug("RPC Response " + toXml(response));
        		}			
                processResponse(response);
                
                _requestId = response.getRequestId();
                //check if iterator has completed fetching users
                _complete = response.isComplete();
                Map attrs = response.getResultAttributes();
                if(_complete && attrs != null && attrs.containsKey("ChangeToken"))
                {
            	   _lastChangedToken = (String)attrs.get("ChangeToken");
                }
                
                if (attrs != null)
                {    	
                	objects = (List<Map>)attrs.get("objectList");			
        		}
            }
            else if(_isDeltaAggregator){
            	if(_log.isDebugEnabled()) {
        			_log.debug("No changes on managed system after last aggregation");
        		}
            }
            else {      	    
        	    throw new GeneralException("NULL Response returned from the remote rpc.");	
            }
        	return objects;		
		}
		
		/**
		 * Unlike the outer version, messages from error-flagged responses are gathered in
		 * _messages and logged once at the end of the iteration.
		 */
		private void processResponse(RpcResponse response) throws GeneralException
		{		
			if(response.hasErrors()) {
				List<String> errors = response.getErrors();
				if(errors != null && errors.size() > 0){
	    			String str = Util.listToCsv(errors);
	    			throw new GeneralException("Error(s) reported back from the IIQService." + str);
	   			}
				List<String> messages = response.getMessages();
				if(messages != null && messages.size() > 0){
					if(_messages == null) {
						_messages = new ArrayList<String>();
					}
					_messages.addAll(messages);	    			
	    		}
	    	}
		}

		@Override
		public boolean hasNext()
		{
			// A repeated hasNext without next returns true again without consuming another
			// element.
			if (_nextPending) {
				return true;
			}
			boolean hasNext = false;
			try
			{
				// A new block is fetched only after the current one is used up and the remote side
				// has not yet reported completion. An empty block, or a null first element, ends
				// the iteration.
				if((_objects == null || !_objects.hasNext()))
				{					
					List<Map> nextBlock = null;
					if(!_complete)						
					{
						nextBlock = getNextBlock();
					}						
					if(nextBlock != null)							
					{
						_objects = nextBlock.iterator();
					}
					else
					{
						_objects = null;
					}
				}
			
				if ((_objects != null) && _objects.hasNext()) {

					this._nextObject = _objects.next();
					if (this._nextObject != null) {
						hasNext = true;
		    		}
		    	}
				else
				{
					_log.debug("COMPLETE.");
				}
				
				// When the iteration ends, gathered messages are logged and the final change token
				// is saved. A failure while saving is only logged, so the iteration still finishes
				// normally.
				if (hasNext == false)
				{
					processErrorsAndWarnings();
					try {
						if(Util.isNotNullOrEmpty(_lastChangedToken)){
							if(_log.isDebugEnabled()) {
								_log.debug("New change token number:" + _lastChangedToken);
							}
							//store changed number
							saveLastChangeNumber(_schema,_lastChangedToken);
						}
					}
					catch (Exception e) {
						_log.error("Could not save lastChangeNumber into application object." +
								"Error:" + e.getMessage(), e);
					} 
				}
				_nextPending = hasNext;
				return hasNext;
			}
			catch (GeneralException e)
			{
				// Iterator.hasNext cannot throw checked exceptions, so remote failures surface as
				// a RuntimeException.
				throw new RuntimeException(e);
			}
		}

		private void processErrorsAndWarnings() throws GeneralException
		{
			if(_errors != null &&
	    			_errors.size() > 0){
	   			String str = Util.listToCsv(_errors);
	   			throw new GeneralException("Error(s) reported back from the IIQService." + str);
	   		}
			if(_messages != null && _messages.size() > 0)
			{
				String str = Util.listToCsv(_messages);
				_log.warn(str);
			}
		}
		
		@Override
		public ResourceObject next()
		{		
			// next depends on hasNext having filled _nextObject; clearing _nextPending lets the
			// following hasNext move on to a new element.
			if (_nextObject == null) {
				throw new NoSuchElementException("No more matching elements");
			}
			_nextPending = false;
			return (buildObject(this._schema,this._nextObject));
		}
		
		private ResourceObject buildObject(Schema schema, Map<String, Object> map)
		{
			ResourceObject obj  = new ResourceObject();
			
			// In delta mode, an entry with "DeletedUGId" becomes a deletion marker: a DeletedUGId
			// of 17 yields uuid "17", a null identity and the delete flag set. Every other entry
			// is built as in the outer buildObject.
			if(_isDeltaAggregator && map.containsKey("DeletedUGId"))
			{
				String id = "";
				id = Util.otoa(map.get("DeletedUGId"));
				obj.setUuid(id);
				obj.setIdentity(null);
				obj.setDelete(true);
			}
			else
			{
				String id = "";
				
				if(map.containsKey(ATTR_ID)) {
					id = Util.otoa(map.get(ATTR_ID));
				}
				obj = AbstractConnector.defaultTransformObject(schema, map, true);
				
				if(!id.equals("")) {		
					obj.setUuid(id);
				}
			}
			return obj;

		}

		/*****************************************************************************************
		 * @param schema- Used to deduce if we are aggregating accounts or groups.
		 ****************************************************************************************/
		public String readLastChangeNumber(Schema schema) throws ConnectorException{
			if(_log.isDebugEnabled()) {
				_log.debug("Within SharePointRWConnector.readLastChangeNumber()");
			}
			
			String savedUSNChanged = null;
			Object savedObject = null;
			Object appObj = getApplication().getAttributeValue(CONFIG_DELTA_AGGREGATION);			
			if(appObj != null)
			{
				HashMap<String,String> changeNumberMap = (HashMap<String,String>)appObj;
				if(_log.isDebugEnabled()) {
					_log.debug("Found map in app object." +
							"Initialiing SharePointRW as a delta aggregator");
				}
				if(schema.getObjectType().equals("account")){
					if(!changeNumberMap.containsKey(CHANGE_SAVED_FOR_USERS))
					{
						_log.error("No '"+ CHANGE_SAVED_FOR_USERS + "' key found for users in application object");
						throw new ConnectorException("No '"+ CHANGE_SAVED_FOR_USERS + "' key "
								+ "found for users in application object");
					}
					if(_log.isDebugEnabled()) {
						_log.debug("Found '"+ CHANGE_SAVED_FOR_USERS + "' key");
					}				
					savedObject = changeNumberMap.get(CHANGE_SAVED_FOR_USERS);
					if(savedObject != null) {
						savedUSNChanged = savedObject.toString();
					}
					else {
						_log.warn("Value for '"+ CHANGE_SAVED_FOR_USERS + "' key not found. Initializing it to 0");
						savedUSNChanged = "0";
					}
					_log.debug("Value for '"+ CHANGE_SAVED_FOR_USERS + "' key :" + savedUSNChanged);
				}
				else if(schema.getObjectType().equals("group")) {
					if(!changeNumberMap.containsKey(CHANGE_SAVED_FOR_GROUPS))
					{
						_log.error("No '"+ CHANGE_SAVED_FOR_GROUPS + "' key found for groups in application object");
						throw new ConnectorException("No '"+ CHANGE_SAVED_FOR_GROUPS + "' key "
								+ "found for groups in application object");
					}
					if(_log.isDebugEnabled()) {
						_log.debug("Found '"+ CHANGE_SAVED_FOR_GROUPS + "' key");
					}			
					savedObject = changeNumberMap.get(CHANGE_SAVED_FOR_GROUPS);
					if(savedObject != null) {
						savedUSNChanged = savedObject.toString();
					}
					else {
						_log.warn("Value for '"+ CHANGE_SAVED_FOR_GROUPS + "' key not found. Initializing it to 0");
						savedUSNChanged = "0";
					}
					_log.debug("Value for '"+ CHANGE_SAVED_FOR_GROUPS + "' key :" + savedUSNChanged);
				}
				else
				{
					throw new ConnectorException("Unknown object type is being delta aggregated");
				}
			}
			else
			{
				throw new ConnectorException("Could not save last changed token in application map." +
						"Cannot proceed.");
			}
			
			if(_log.isDebugEnabled()) {
				_log.debug("Exitting SharePointRWConnector.readLastChangeNumber()");
			}
			return savedUSNChanged;	
		}
		
		/********************************************************************************
		 * 
		 * @param schema- Used to deduce if we are aggregating accounts or groups.
		 * @param changeNumberToSave- Number to save
		 * 
		 * 
		 * This method is used to save the delta changenumber to store
		 * during aggregation in application object.
		 ********************************************************************************/
		public void saveLastChangeNumber(Schema schema,String changeNumberToSave){
			try{
				String save4Str = null;
				if(_log.isDebugEnabled()) {
					_log.debug("Within SharePointRWConnector.saveLastChangeNumber()");
				}
				HashMap<String,String> changeNumberMap = null;
				if(schema.getObjectType().equals("account")){
					save4Str = CHANGE_SAVED_FOR_USERS;
					if(_log.isDebugEnabled()) {
						_log.debug("Saving last change token for accounts:" + changeNumberToSave);
					}
				}
				else if(schema.getObjectType().equals("group")) {
					save4Str = CHANGE_SAVED_FOR_GROUPS;
					if(_log.isDebugEnabled()) {
						_log.debug("Saving last change token for groups:" + changeNumberToSave);
					}
				}
				else
				{
					throw new ConnectorException("Unknown object type found:" + schema.getObjectType());
				}
				
				Object applicationObj = (HashMap<String,String>)getApplication().getAttributeValue(CONFIG_DELTA_AGGREGATION);
				if(applicationObj != null) {
					if(_log.isDebugEnabled()) {
						_log.debug("Found last token changed values in map." +
								"Need to store new value :" + changeNumberToSave);
					}
					changeNumberMap = (HashMap<String,String>)applicationObj;
					if(changeNumberToSave != null)
					{
						if(changeNumberMap.containsKey(save4Str))
						{
							changeNumberMap.remove(save4Str);
							changeNumberMap.put(save4Str, changeNumberToSave);
						}else{
							if(_log.isDebugEnabled()) {
								_log.debug("Saving changeNumber:" + changeNumberToSave + 
										" into application object.");
							}
							changeNumberMap.put(save4Str, changeNumberToSave);	
						}
					}
				}
				else{
					changeNumberMap = new HashMap<String,String>();
					changeNumberMap.put(save4Str, changeNumberToSave);
				}
						
				getApplication().removeAttribute(CONFIG_DELTA_AGGREGATION);
				getApplication().setAttribute(CONFIG_DELTA_AGGREGATION, changeNumberMap);
				if(_log.isInfoEnabled()) {
					_log.info("Stored lastchangenumber value :" + changeNumberToSave + " in map");
				}						
			}
			catch(Exception e) {
				_log.error("Error occurred while saving latest changenumber." +
						"Error:" + e.getMessage(), e);
			}
			if(_log.isDebugEnabled()) {
				_log.debug("Exitting SharePointRWConnector.saveLastChangeNumber()");
			}
			
		}

		@Override
		public void close()
		{
			// _service is set by init, so this runs for every constructed iterator. The
			// "TerminateRequest" call ends the remote session named by the request id, and its
			// failure is ignored so the service is still closed.
			if(_service != null){
				Map<String,Object> data = new HashMap<String,Object>();
	            RpcRequest request = new RpcRequest(RPC_SERVICE, "TerminateRequest", data);
	            if(_requestId != null){
	            	request.setRequestId(_requestId);
	            }
	            try {
					_service.execute(request);
				} catch (GeneralException e) {
					// terminating the remote request is best effort
				}
				_service.close();
			}
		}
	}   
}
