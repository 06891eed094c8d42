/*
 * Connects the platform to a FIM server through IQService remote calls to the "FIMSyncConnector"
 * service. Every operation copies the application's attributes into an "Application" map, moves
 * the password to a top-level "*password*" key, adds a "Proxy" flag and "AppName", and calls one
 * remote method. testConfiguration, getObject and provision send single requests, with extra
 * per-group requests during provisioning. iterateObjects returns FIMUserIterator or
 * FIMGroupIterator, which page through "iterateObjects" replies using the shared _requestId and
 * _complete fields. getProxiedApplication and getMAApplication turn discovered managed systems
 * into cached Application objects whose proxy is the FIM application.
 */
package branobex.connector;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.Application.Feature;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.QueryOptions;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.object.TargetResourceLinks;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLObjectFactory;

/**
 * The class defines no getAttributes, getApplication, getTargetApplication, toXml or shouldRetry
 * of its own, so those calls resolve to AbstractIQserviceConnector or its ancestors.
 */
public class MicrosoftForefrontIdentityManager extends	AbstractIQserviceConnector {

    /**
     * Shared by all instances and inner classes. Every debug dump of a request payload goes
     * through a copy whose "*password*" entry is replaced by "*****", so this log never sees the
     * real value.
     */
    private static Log _log = LogFactory.getLog(MicrosoftForefrontIdentityManager.class);
    public static final String CONNECTOR_TYPE = "Microsoft FIM Server";
	/**
	 * Every request goes to this remote service; the RPC_METHOD_* constants below choose the
	 * method. Note that "DoOperation" handles account changes, password sets and group membership
	 * updates alike.
	 */
	private static final String RPC_SERVICE = "FIMSyncConnector";	
	private static final String RPC_METHOD_PING = "testConfiguration";		
	private static final String RPC_METHOD_GET = "getObject";			
	private static final String RPC_METHOD_ITERATEOBJECTS = "iterateObjects";
	private static final String RPC_METHOD_PROVISION = "DoOperation";
	private static final String RPC_METHOD_GETAPPLICATIONS = "discoverApplication";
	
	/**
	 * Of these names, only RESOURCE_GROUP is used in the shown code, as both the name and the
	 * object type of the group schema built for each managed system.
	 */
	public static final String RESOURCE_USER = "user";
	public static final String RESOURCE_USERS = "users";
	public static final String RESOURCE_GROUP = "group";
	public static final String RESOURCE_GROUPS = "groups";
	
	public static final String ATT_ACCOUNTS = "accounts";
	public static final String ATT_DISABLED = "Users.Disable User";
	public static final String ATT_LOCKED = "Users.Lock User";
	
	/**
	 * Option key checked by both block fetchers. When the iterate options map holds it with the
	 * exact value "true" (a String equal to "true", not a Boolean), the same key and value are
	 * copied into the "Application" map of every page request.
	 */
	public static final String ATT_DELTA_AGGREGATION = "deltaAggregation";
	
	/**
	 * Keys read from the args passed to buildSchemasFromManagedApplication. Each value is a
	 * newline-separated list of native object type names. getMAApplication passes an empty
	 * Attributes, so in the shown paths the name-based defaults apply instead.
	 */
	public static final String ARG_IN_FIM_ACCOUNT_TYPES = "accountObjectTypes";
	public static final String ARG_IN_FIM_GROUP_TYPES = "groupObjectTypes";
	 
	/**
	 * Shared outcome of the current provision call. provision replaces it at the start of each
	 * call, and handleAccountRequest and processResponse then set status and object on this same
	 * instance, so every account request of one plan ends up pointing at one result.
	 */
	ProvisioningResult result=null;
    /**
     * Set from isComplete() on every paging reply and on the getAllManagedSystems reply.
     * getNextUser and the getNextGroup methods stop asking for further blocks once it is true. It
     * is shared, so the user iterator's group phase starts with the value left by the last person
     * page.
     */
    private boolean _complete = false;
    List<String> _missingAttributes;
    
	/**
	 * Proxied applications keyed by the managed-system name passed to getProxiedApplication.
	 * Entries are never removed, and a null built by getMAApplication is stored like any other
	 * value.
	 */
	HashMap<String,Application> _appCache = new HashMap<String,Application>();

	 /**
	  * Request id from the most recent reply. The block fetchers attach it to the next
	  * "iterateObjects" request whenever it is not null, which carries one enumeration across
	  * pages and also from the person pages into the group pages.
	  */
	 private String _requestId;
	
	/**
	 * Assigned by FIMIterator.prepare and read by the block fetchers. Those fetchers therefore
	 * need prepare to have run before their first call.
	 */
	private RPCService service;
	
	/**
	 * Field initializers run after super(application) returns, so getApplication() already has a
	 * value here. Both values are read once per instance and cast to String.
	 */
	String strIQserviceHost = (String) getApplication().getAttributeValue("IQServiceHost");
	String strIQservicePort = (String) getApplication().getAttributeValue("IQServicePort");
	
	/**
	 * The application is handed to the superclass; the field initializers above run right after
	 * that call.
	 */
	public MicrosoftForefrontIdentityManager(Application application) throws GeneralException	{
		super(application);
	}	
	


	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}



	/**
	 * Returns null rather than an empty list. Managed-system schemas are built at discovery time
	 * in buildSchemasFromManagedApplication.
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		return null;
	}



	/**
	 * Offers one configuration attribute, "user", a non-multi string with the sample value
	 * "UserName@DomainName".
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user","string","Connection User", false,"UserName@DomainName"));
		return config;

	}


	/**
	 * Only ENABLE and UNLOCK are declared for this connector. getMAApplication gives each
	 * managed-system application these two plus SEARCH and PASSWORD.
	 */
	@Override
	public List<Feature> getSupportedFeatures() {
		List<Feature> features = new ArrayList<Feature>();
		features.add(Feature.ENABLE);
		features.add(Feature.UNLOCK);
		return features;
	}	
	
	/**
	 * Each call gets the service from the superclass and marks both "password" and "*password*" as
	 * encrypted attributes before it is used. "*password*" is the top-level key every payload uses
	 * for the connection password.
	 */
	@Override
	protected RPCService getService() throws ConnectorException	{
		RPCService _service =  super.getService();
	    _service.addEncryptedAttribute("password");
	    _service.addEncryptedAttribute("*password*");
		return _service;
	}

	/**
	 * Succeeds exactly when the "testConfiguration" call returns without a GeneralException; the
	 * reply itself is not inspected.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {		
		    // A copy is taken so that removing "password" below leaves the application's own
		    // attributes untouched.
		    Map<String,Object> App = new HashMap<String,Object>(getAttributes());
			Map<String,Object> Data  = new HashMap<String, Object>();   
			// The password moves out of the nested "Application" map to a top-level "*password*"
			// key. That is the only key the debug masking below replaces.
			Data.put("*password*", App.get("password"));
			App.remove("password");	
			Application app=null;
			// A target application, when set, takes precedence over the connector's own
			// application.
			app=getTargetApplication();
			if(app==null)
				app=getApplication();
			if(app!=null)	{
				// The flag is inverted relative to getProxy(): an application with a proxy (a
				// managed system built by getMAApplication) sends "false", and the FIM application
				// itself sends "true".
				if(app.getProxy()!=null){
					App.put("Proxy","false");
					App.put("AppName", app.getName());
				}
				else{
					App.put("Proxy","true");
					App.put("AppName", app.getName());
				}
			}
			Data.put("Application",App);		
			try {
				RPCService service;
				try {
					service = getService();
				} 
				catch (ConnectorException e) {
					throw new ConnectorException("Failed to connect to IQ Service.");					
				}
				RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_PING, Data);						
				// The masking copy is shallow: it replaces only the top-level "*password*" value,
				// and nested maps are logged as they are.
				if(_log.isDebugEnabled()){
					// create a copy of data to mask the password
					Map<String, Object> logData = new HashMap<String, Object>();
					logData.putAll(Data);
					if (logData != null) {
						if (logData.containsKey("*password*")) {
							logData.put("*password*","*****");
						}
					}						
				_log.debug("Request " + RPC_METHOD_PING + " sent to IQservice");
				_log.debug("Data Sent to IQservice: " + logData);
				}    								
				service.execute(request);				
			} 
			catch (GeneralException e) {
				throw new ConnectorException(e);
			}
		}

		/**
		 * Finds the object's Link first to learn its FIM-side account name and, for managed
		 * systems, its mvcsDN. It then sends "getObject" with ResourceType "Person" or "Group" and
		 * converts the reply's "object" map. Returns null when the schema's native type fits
		 * neither branch or the reply has no "object".
		 */
		@Override
		public ResourceObject getObject(String objectType, String identity,
				Map<String, Object> options) throws ConnectorException	{
			Map<String,Object> App = new HashMap<String,Object>(getAttributes());
			Map<String,Object> Data  = new HashMap<String, Object>();
			List<Link> links=null;
			Application app=null;
			app=getTargetApplication();
			if(app==null)
				app=getApplication();	
			try{
				// Query for links whose nativeIdentity equals identity on this application. Only
				// the first hit is used; a query failure becomes "Object not found".
				links= BranoBexFactory.getCurrentContext().getObjects(Link.class, new QueryOptions(branobex.object.Filter.and(branobex.object.Filter.eq("nativeIdentity", identity),branobex.object.Filter.eq("application.name", app.getName() ) ) ) );
			} catch (GeneralException e) {
				if (_log.isDebugEnabled()) {
					_log.debug("Object not found please enter a valid ID");
				}
				throw new ConnectorException("Object not found please enter a valid ID");
			}									
			Data.put("*password*", App.get("password"));
			App.remove("password");		
			if(app!=null)	{
				if(app.getProxy()!=null){
					App.put("Proxy","false");
					App.put("AppName", app.getName());
					// Managed-system objects are named by "mvaccountName" on their link. With no
					// link, the entry is sent with op and name but no value.
					String _attrName="mvaccountName";
					HashMap<String,Object> AttrDetails= new HashMap<String,Object>();
					AttrDetails.put("op","Add");
					AttrDetails.put("name",_attrName);
					if(links!=null && links.size()>0)
							AttrDetails.put("value",links.get(0).getAttribute(_attrName));
					Data.put(_attrName,AttrDetails);
					// A managed-system application addresses the object by the mvcsDN stored on
					// its link, or by the identity when no link is stored. The FIM application
					// uses the identity itself.
					Data.put("objectID", (links!=null && links.size()>0) ? links.get(0).getAttribute("mvcsDN") : identity);
				}
				else{
					App.put("Proxy","true");
					App.put("AppName", app.getName());
					// The FIM application itself names objects by "accountName" and always sends
					// the identity as objectID.
					String _attrName="accountName";
					HashMap<String,Object> AttrDetails= new HashMap<String,Object>();
					AttrDetails.put("op","Add");
					AttrDetails.put("name",_attrName);
					if(links!=null && links.size()>0)
							AttrDetails.put("value",links.get(0).getAttribute(_attrName));
					Data.put(_attrName,AttrDetails);
					Data.put("objectID", identity);
				}
			}

			Data.put("Application",App);		
			//Check to determine what object is being requested ie. person or group
			Schema schema = null;
			ResourceObject obj=null;
			
			schema = app.getSchema(objectType);
			String type=schema.getNativeObjectType();
			
            if ( _log.isDebugEnabled() ) {
                _log.debug("ObjectID being passed to FIM is " + identity);
                }
            
			// The check runs after the link query and payload build, so an empty identity still
			// reaches the query above before being rejected.
			if(Util.isNullOrEmpty(identity))
				throw new ConnectorException("Unable to fetch ObjectID");
				
			// Account schemas are served only when the native type is "Person" or "account", in
			// any case. For example, a native type of "user" leaves obj null and the method
			// returns null without a remote call.
			if(isAccount(schema)){
				if(((type !=null) && ((type.compareToIgnoreCase("Person")==0)||(type.compareToIgnoreCase("account")==0)))){
					Data.put("ResourceType", "Person");
					RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_GET, Data);
					if(_log.isDebugEnabled()){
						// create a copy of data to mask the password
						Map<String, Object> logData = new HashMap<String, Object>();
						logData.putAll(Data);
						if (logData != null) {
							if (logData.containsKey("*password*")) {
								logData.put("*password*","*****");
							}
						}						
					_log.debug("Request " + RPC_METHOD_GET + " sent to IQservice");
					_log.debug("Data Sent to IQservice: " + logData);
					}    						
					RPCService service = getService();
					RpcResponse response;
					try {
						response = service.execute(request);
					} catch (GeneralException e) {
						throw new ConnectorException(e.getMessage());
					} // End try 
					// The IQService returns the object as a map under "object"; it passes through
					// convertMultiValuedAttributes and gets enable and lock flags set.
					Map<String, Object> _personMap = 
							(Map<String, Object>)response.getResultAttributes().get("object");					
					if (_personMap!=null){
						obj=personToResourceObject(schema, _personMap);
					}
				}
			}
			else if(isGroup(schema)){
				// For groups, objectID is reset to identity, which replaces the mvcsDN chosen
				// above for managed-system applications.
				if((type != null) && (type.compareToIgnoreCase("Group")==0)){
					Data.put("ResourceType", "Group");
					Data.put("objectID", identity);			
					RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_GET, Data);
					if(_log.isDebugEnabled()){
						// create a copy of data to mask the password
						Map<String, Object> logData = new HashMap<String, Object>();
						logData.putAll(Data);
						if (logData != null) {
							if (logData.containsKey("*password*")) {
								logData.put("*password*","*****");
							}
						}						
					_log.debug("Request " + RPC_METHOD_GET + " sent to IQservice");
					_log.debug("Data Sent to IQservice: " + logData);
					}    					
					RPCService service = getService();
					RpcResponse response;
					try {
						response = service.execute(request);
					} catch (GeneralException e) {
	                    // The GeneralException is replaced by a ConnectorException carrying
	                    // neither message nor cause.
	                    throw new ConnectorException();
					} // End try 
					Map<String, Object> _groupMap = (Map<String, Object>)response.getResultAttributes().get("object");
					if (_groupMap!=null)
						obj=groupToResourceObject(schema, _groupMap);
				}
			}					
			return obj;
		}

		/**
		 * prepare must run before the iterator is handed out. It assigns the shared service and
		 * fetches the first block, so connection and first-page errors surface here rather than at
		 * the first hasNext.
		 */
		@Override
		public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
				Map<String, Object> options) throws ConnectorException {
			FIMIterator iterator=null;
			Application _application=null;
			_application=getTargetApplication();
			if(_application==null)
				_application=getApplication();
			if(_application!=null){
				// The schema decides the iterator: account schemas walk persons and then group
				// memberships, group schemas walk groups.
				Schema schema = _application.getSchema(objectType);
				if ( isAccount(schema)) 
					iterator = new FIMUserIterator(schema, filter, options, null);				
				else if ( isGroup(schema) )
					iterator = new FIMGroupIterator(schema, filter, options, null);
				iterator.prepare();
				return iterator;
			}
			else
				throw new ConnectorException("Cannot get Application object..");
		}

		/**
		 * Runs the plan's account requests in order against the shared result field. A retryable
		 * failure stops the loop and returns status "retry" with interval 600; any other failure
		 * marks "failed" and throws.
		 */
		@Override
		public ProvisioningResult provision(ProvisioningPlan plan)
				throws ConnectorException {
			result= new ProvisioningResult();
			if (_log.isDebugEnabled()) {
				_log.debug("Start provisioning");
			}

			if (plan != null) {
				try {
				    // mask the password in a copy of the plan for logging				
					ProvisioningPlan planCopy = (ProvisioningPlan)plan.deepCopy(BranoBexFactory.getCurrentContext());
					List<ProvisioningPlan.AccountRequest> accts=planCopy.getAccountRequests();
					if(Util.size(accts)>0){
						AttributeRequest attrReq;
						for(ProvisioningPlan.AccountRequest account : accts){
							List<ProvisioningPlan.AttributeRequest> attrRequests = account.getAttributeRequests();
							if(attrRequests!=null && attrRequests.size()>0){
								for (ListIterator<ProvisioningPlan.AttributeRequest> iterator =  attrRequests.listIterator(); iterator.hasNext();){
									attrReq  = iterator.next();
									// Both spellings of the password attribute are masked, along
									// with a "currentPassword" argument when present.
									if ("password".equalsIgnoreCase(attrReq.getName()) || "*password*".equalsIgnoreCase(attrReq.getName())) {
										attrReq.setValue("*****");
										if (attrReq.getArgs() != null && attrReq.getArgs().containsKey("currentPassword")){
											attrReq.getArgs().put("currentPassword", "*****");
									    }
								    }
								}
							}
						}
					}
					if (_log.isDebugEnabled()) {
						_log.debug("Provisioning plan: " + planCopy.toXml());
					}					
					// The original plan, not the masked copy, is what gets executed.
					List<ProvisioningPlan.AccountRequest> accounts=plan.getAccountRequests();
					if(Util.size(accounts)>0){
						for(ProvisioningPlan.AccountRequest account : accounts){
							try {
								// handleAccountRequest rethrows the original exception after
								// recording it, so ShouldRetry below sees that exception's own
								// cause.
								handleAccountRequest(account);
							} catch (Exception e) {
								if (_log.isErrorEnabled()) {
									_log.error("\nException occured in handling accountRequest. ",e);
										}
								
								// Only a cause that is a SocketException or TimeoutException
								// triggers retry, for example a ConnectorException wrapping a
								// SocketException. Requests after the failing one are not
								// attempted.
								if (ShouldRetry(e)) //retry particular request if connection timeout.
								{
									result.setStatus("retry");
									result.setRetryInterval(600);
                                    account.setResult(result);
									if (_log.isErrorEnabled()) 
										_log.error("Set status retry");
										
									return result;
								}
								result.addError(e.getMessage());
								result.setStatus("failed");
								account.setResult(result);
								// This ConnectorException is caught by the outer catch and wrapped
								// once more before leaving provision.
								throw new ConnectorException(e);
							}
						}
					}
				} 
				catch (Exception e) {
					if (_log.isErrorEnabled()) {
						_log.error("\nException occured in handling accountRequest. ",e);
							}								
					throw new ConnectorException(e);
				}			
				if (_log.isDebugEnabled()) 
					_log.debug("Provisioning completed.");
			}
			return result;
		}

		/**
		 * Process a single account request and record the outcome in the
		 * shared ProvisioningResult.
		 * 
		 * @param accountReq
		 *            The single account request to process.
		 * @throws Exception
		 */
		private void handleAccountRequest(
				ProvisioningPlan.AccountRequest accountReq) throws Exception {
			// Turns one account request into a "DoOperation" payload in which each attribute is a
			// map of op, name, value and optionally isMulti and type. Group changes are deferred
			// to separate per-group requests sent only after the account call succeeds. Committed
			// group changes are appended to accountReq.
			ProvisioningPlan.AccountRequest.Operation op = accountReq.getOperation();
			boolean isUserOperation=false;
			boolean isaddConnection=false;
			String appName=accountReq.getApplication();
			// The application is looked up by the name in the request, not taken from the
			// connector, so one connector can provision for several proxied applications.
			Application app=(Application) BranoBexFactory.getCurrentContext().getObject(Application.class,appName);
			    if(app==null){
			        throw new GeneralException("Unable to find application named[" + appName + "]");
			    }			
			Map<String,Object> App = new HashMap<String,Object>(getAttributes());
			Map<String,Object> Data  = new HashMap<String, Object>();
			// A request with no operation is treated as Modify.
			if(op==null)
				op=ProvisioningPlan.AccountRequest.Operation.Modify;
			Data.put("*password*", App.get("password"));
			App.remove("password");
			// isUserOperation is true for the FIM application itself (no proxy). It decides which
			// attribute request supplies a missing native identity.
			if(app.getProxy()!=null){
				App.put("Proxy","false");
				App.put("AppName", appName);
			}
			else{
				App.put("Proxy","true");
				App.put("AppName", appName);
				isUserOperation=true;
			}
			Data.put("Application",App);
			String operation=op.toString();
			
			Data.put("Operation", operation);
			String accountId = accountReq.getNativeIdentity();
			// A new account has no native identity yet, so it is taken from the "accountName" (FIM
			// application) or "mvaccountName" (managed system) attribute request.
			if(Util.isNullOrEmpty(accountId)){			
					if(isUserOperation)
						accountId=(String) accountReq.getAttributeRequest("accountName").getValue();
					else
						accountId=(String) accountReq.getAttributeRequest("mvaccountName").getValue();
			}
            if ( _log.isDebugEnabled() )
                _log.debug("ObjectID being passed to FIM is " + accountId);
            
			Data.put("NativeIdentity", accountId);			
			// An account request is always about a person, also when it carries no attribute (enable, disable, unlock, delete).
			Data.put("ResourceType", "Person");
			if (_log.isInfoEnabled()) {
				_log.info("Received " + "Account" + " request op[" + accountReq.getOperation() + "] "
						+ "for application [" + app.getName() + "] " + "Account ["
						+ accountReq.getNativeIdentity() + "]");
			}
			if (_log.isDebugEnabled()) {
				_log.debug("APP Def: " + app.toXml());
			}
			List<ProvisioningPlan.AttributeRequest> attrRequests=accountReq.getAttributeRequests();
			if(attrRequests!=null && attrRequests.size()>0){
				for (ListIterator<ProvisioningPlan.AttributeRequest> iterator =  attrRequests.listIterator(); iterator.hasNext();){
					ProvisioningPlan.AttributeRequest attrRequest  = iterator.next();
					String attrName = attrRequest.getName();
					// Group requests are only noted here. They become one group-side Modify per
					// group after the account request has been processed.
					if(attrName.equalsIgnoreCase("Groups")){
						 isaddConnection=true;
						continue;
					}
					Data.put("ResourceType", "Person");
					AttributeDefinition attrDef=null;
					boolean isMulti=false;
					// Every attribute other than "password" must be defined in the application's
					// "account" schema; an unknown name aborts the whole request before anything
					// is sent.
					if(! attrName.equalsIgnoreCase("password")){
					  attrDef=app.getSchema("account").getAttributeDefinition(attrName);
					  if(attrDef==null){
						  if (_log.isErrorEnabled()) {
								_log.error("Attribute Name " + attrName + " does not exists in schema"); 
								}
						  throw new ConnectorException("Attribute Name " + attrName + " does not exists in schema");
					  }
					// A missing attribute operation defaults to Add, and this is written back into
					// the request itself.
					if ( attrRequest.getOperation() == null ) attrRequest.setOperation(ProvisioningPlan.Operation.Add);
					String _attrName=attrRequest.getName();
					String _attrValue=null;
					 // Multi-valued lists are joined with ";" in list order, for example
					 // ["a","b","c"] becomes "a;b;c". A non-list value for a multi-valued
					 // attribute is sent as its toString().
					 if( attrDef.isMulti() ){
						 	Object attrValue=attrRequest.getValue();
						 	if(attrValue instanceof List )
						 	{
						 		List<String> incommingValues = Util.asList(attrValue);
							    for( String inString: incommingValues){
							    	if(_attrValue==null)
							    		_attrValue=inString;
							    	else
							    		_attrValue=_attrValue + ";" + inString;
							    }
						 	}else 
						 		_attrValue=attrValue.toString();
					 }
					 else
						_attrValue=(String) attrRequest.getValue();
					Map<String,Object> AttrDetails= new HashMap<String,Object>();
					AttrDetails.put("op",attrRequest.getOperation().toString());
					AttrDetails.put("name",_attrName);
					AttrDetails.put("value",_attrValue);	
					if (attrDef != null) {
							AttrDetails.put("isMulti",attrDef.isMulti());
							AttrDetails.put("type", attrDef.getType());
					}
					 // The payload is keyed by attribute name, so a later request for the same
					 // attribute replaces an earlier one.
					 Data.put(attrName,(Map) AttrDetails);	
					}else{
						// A password request switches the whole call's Operation to "setPassword",
						// so in the same request it wins over the account operation. The value is
						// encoded with RPCService.encode and sent under "setPwd".
						String _attrName=attrRequest.getName();
						String _attrValue=(String)(attrRequest.getValue().toString());
						Data.put("Operation", "setPassword");
						Map<String,Object> AttrDetails= new HashMap<String,Object>();
						AttrDetails.put("op",attrRequest.getOperation().toString());
						AttrDetails.put("name",_attrName);
						AttrDetails.put("value",RPCService.encode(_attrValue));
						Data.put("setPwd",(Map) AttrDetails);
						Data.put("ResourceType", "Person");

					}
				}
			}
			RPCService service;
			try{				
				service=getService();			
				RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_PROVISION,Data);
				if(_log.isDebugEnabled()){
					// create a copy of data to mask the password
					Map<String, Object> logData = new HashMap<String, Object>();
					logData.putAll(Data);
					if (logData != null) {
						if (logData.containsKey("*password*")) {
							logData.put("*password*","*****");
						}
						// The "setPwd" map is copied before masking, so the payload that is
						// actually sent keeps the encoded value.
						if (logData.containsKey("setPwd")){
							// create a copy of the password details
							Map<String, Object> AttrDetail = (Map)logData.get("setPwd");
							Map<String, Object> setPwdDetails = new HashMap<String, Object>();
							setPwdDetails.putAll(AttrDetail);
							setPwdDetails.put("value", "*****");
							logData.put("setPwd", (Map)setPwdDetails);
						}
					}						
					_log.debug("Request " + RPC_METHOD_PROVISION + " sent to IQservice");
					_log.debug("Data Sent to IQservice: " + logData);
				}  				
				RpcResponse response = service.execute(request);
				// A null reply counts as a failure; replies with errors are turned into exceptions
				// by processResponse.
				if (response == null) 
					throw new ConnectorException("Empty response returned by the IQService. ");
				if( _log.isDebugEnabled() ) {
					_log.debug("RPC Response " + toXml(response));
	            }				
				// ResourceType is always "Person" at this point, so processResponse takes one of
				// its person branches.
				processResponse(response,accountReq,Data.get("ResourceType").toString());
				// Reached only when processResponse did not throw, so group updates follow a
				// successful account call.
				if(isaddConnection){								
					// The copy collects a committed "groups" attribute request for every group
					// update that succeeds; only those new entries are later moved back into
					// accountReq.
					ProvisioningPlan.AccountRequest newAccReq = (ProvisioningPlan.AccountRequest) accountReq.deepCopy(BranoBexFactory.getCurrentContext());
					RpcResponse newResponse=null;
					String group=null;
					if(attrRequests!=null && attrRequests.size()>0){
						for (ListIterator<ProvisioningPlan.AttributeRequest> iterator =  attrRequests.listIterator(); iterator.hasNext();){
							ProvisioningPlan.AttributeRequest attrReq  = iterator.next();
							if("groups".equals(attrReq.getName())){
							Object value=attrReq.getValue();
							ProvisioningPlan.Operation innerop=attrReq.getOperation();
							List grps=new ArrayList();
							 // A single String group becomes a one-element list, for example "G1"
							 // becomes ["G1"]; a List is used as it is.
							 if(value instanceof String)
								 grps.add(value.toString());
							 else if(value instanceof List)
								 grps=(List) attrReq.getValue();
							for(int i=0;i<grps.size();i++){
								group=grps.get(i).toString();
								// The group must exist as a ManagedAttribute with that value. Its
								// first match supplies the FIM-side names: "accountName" for the
								// FIM application, "mvaccountName" and "mvcsDN" for a managed
								// system.
								List<ManagedAttribute> fetchedGroups = BranoBexFactory.getCurrentContext().getContext().getObjects(ManagedAttribute.class, new QueryOptions(branobex.object.Filter.eq("ManagedAttribute.value", group)));
								if(fetchedGroups != null && fetchedGroups.size()==0){
							        throw new GeneralException("Unable to find group [" + group + "]");
								}
								
								Map<String,Object> newData  = new HashMap<String, Object>();
								
								Map<String,Object> newApp = new HashMap<String,Object>(getAttributes());					
								newData.put("*password*", newApp.get("password"));
								newApp.remove("password");		
								
								Map<String,Object> AttrDetails;
								if(app.getProxy()==null){
									newApp.put("Proxy","true");
									String accountNameAtt="accountName";
									Map<String,Object> AttrDetails1= new HashMap<String,Object>();
									AttrDetails1.put("op","Add");
									AttrDetails1.put("name",accountNameAtt);
									AttrDetails1.put("type", "string");
									if(fetchedGroups != null && fetchedGroups.size()>0)
										AttrDetails1.put("value",fetchedGroups.get(0).getAttribute(accountNameAtt));
									newData.put(accountNameAtt,(Map) AttrDetails1);														
								}
								else{
									newApp.put("Proxy","false");									
									String mvaccountNameAtt="mvaccountName";
									AttrDetails= new HashMap<String,Object>();
									AttrDetails.put("op","Add");
									AttrDetails.put("name",mvaccountNameAtt);
									AttrDetails.put("type", "string");
									if(fetchedGroups != null && fetchedGroups.size()>0)
										AttrDetails.put("value",fetchedGroups.get(0).getAttribute(mvaccountNameAtt));
									newData.put(mvaccountNameAtt,(Map) AttrDetails);
									String mvcsDNAtt="mvcsDN";
									AttrDetails= new HashMap<String,Object>();
									AttrDetails.put("op","Add");
									AttrDetails.put("name",mvcsDNAtt);
									AttrDetails.put("type", "string");
									if(fetchedGroups != null && fetchedGroups.size()>0)
										AttrDetails.put("value",fetchedGroups.get(0).getAttribute(mvcsDNAtt));
									newData.put(mvcsDNAtt,(Map) AttrDetails);
								}
								newApp.put("AppName", appName);
								newData.put("Application",newApp);								
								// Each group gets its own Modify request with the group value as
								// NativeIdentity, sent over the same service.
								newData.put("ResourceType", "Group");
								newData.put("Operation","Modify");								
								newData.put("NativeIdentity", group);				
								
								AttributeDefinition newattrDef=null;			  							
								newattrDef=app.getSchema("group").getAttributeDefinition("member");
								// For Add on a managed system, the member value is the account's
								// mvcsDN from its link. For a new account without a link it comes
								// from the "mvcsDN" attribute request that processResponse just
								// appended from the reply's "DN".
								if(attrReq.getOperation().equals(ProvisioningPlan.Operation.Add)){
								if(app.getProxy()==null){									
									AttrDetails= new HashMap<String,Object>();
									AttrDetails.put("op","Add");
									AttrDetails.put("name", "member");
									AttrDetails.put("value",accountId);	
									AttrDetails.put("isMulti",newattrDef.isMulti());
									AttrDetails.put("type", "string");																	
								}
								else{
									 List<Link> links= BranoBexFactory.getCurrentContext().getObjects(Link.class, new QueryOptions(branobex.object.Filter.and(branobex.object.Filter.eq("nativeIdentity", accountId),branobex.object.Filter.eq("application.name", app.getName() ) ) ) );									 
									String acMvcsDNAtt="mvcsDN";									
									AttrDetails= new HashMap<String,Object>();
									AttrDetails.put("op","Add");									
									AttrDetails.put("name","member");
									AttrDetails.put("isMulti","true");
									AttrDetails.put("type", "string");
									if(links!=null && links.size()>0)
										AttrDetails.put("value", links.get(0).getAttribute(acMvcsDNAtt));
									else{
										ProvisioningPlan.AttributeRequest attrRequest=accountReq.getAttributeRequest("mvcsDN");
										if(attrRequest!=null)
											AttrDetails.put("value",attrRequest.getValue());
									}
								}
								newData.put("member",(Map) AttrDetails);}
								else if (attrReq.getOperation().equals(ProvisioningPlan.Operation.Remove)){
									if(app.getProxy()==null){									
										AttrDetails= new HashMap<String,Object>();
										AttrDetails.put("op","Remove");
										AttrDetails.put("name", "member");
										AttrDetails.put("value",accountId);	
										AttrDetails.put("isMulti",newattrDef.isMulti());
										AttrDetails.put("type", "string");																				
									}
									else{
										 List<Link> links= BranoBexFactory.getCurrentContext().getObjects(Link.class, new QueryOptions(branobex.object.Filter.and(branobex.object.Filter.eq("nativeIdentity", accountId),branobex.object.Filter.eq("application.name", app.getName() ) ) ) );									 
										String acMvcsDNAtt="mvcsDN";									
										AttrDetails= new HashMap<String,Object>();
										AttrDetails.put("op","Remove");									
										AttrDetails.put("name","member");
										AttrDetails.put("isMulti","true");
										AttrDetails.put("type", "string");
										if(links!=null && links.size()>0)
											AttrDetails.put("value", links.get(0).getAttribute(acMvcsDNAtt));
									}	
									newData.put("member",(Map) AttrDetails);
								}
								
								RpcRequest newRequest = new RpcRequest(RPC_SERVICE, RPC_METHOD_PROVISION,newData);
								if(_log.isDebugEnabled()){
									Map<String, Object> logData = new HashMap<String, Object>();
									logData.putAll(newData);
									if (logData != null) {
										if (logData.containsKey("*password*")) {
											logData.put("*password*","*****");
										}
									}			
									_log.debug("Request " + RPC_METHOD_PROVISION + " sent to IQservice");
									_log.debug("Data Sent to IQservice: " + logData);
								} 						
								newResponse = service.execute(newRequest);
								if( _log.isDebugEnabled() ) {
									_log.debug("RPC Response " + toXml(newResponse));
					            }
								// A failed group update is logged only; it neither throws nor adds
								// a result, so the caller just sees that group missing from the
								// committed entries.
								if(!newResponse.hasErrors()){									
									ProvisioningPlan.AttributeRequest grpAttrReq=new AttributeRequest("groups",group);
									grpAttrReq.setOperation(attrReq.getOperation());
									ProvisioningResult newResult=new ProvisioningResult();
									newResult.setStatus("committed");
									grpAttrReq.setResult(newResult);
									newAccReq.add(grpAttrReq);
								}
								else{
						            List<String> errors = newResponse.getErrors();
					                if (errors != null && (errors.size() > 0) ) {
					                    String str = Util.listToCsv(errors);
					                    if ( _log.isErrorEnabled() )
					                        _log.error("Error(s) reported back from the IIQService. " + str);					                    
					                }
								}
							}
							}
						}
						// The group requests added to the copy are appended to the original request,
						// so the committed group results reach the caller.
						attrRequests=newAccReq.getAttributeRequests();
						// The iterator starts at the original request's size, so only the entries
						// appended to the copy are added. For example, with 3 original requests
						// and 2 committed groups the copy holds 5, and entries 3 and 4 are added.
						for (ListIterator<ProvisioningPlan.AttributeRequest> iterator =  attrRequests.listIterator(accountReq.getAttributeRequests().size()); iterator.hasNext();){
							accountReq.add(iterator.next());
						}
					}
				}
			}
			catch (ConnectorException ce) {
				if (_log.isErrorEnabled())
					{
					 _log.error("Exception occured in provision:" + ce.getMessage()	, ce); 
					}
				shouldRetry(ce, null, result);   			
				accountReq.setResult(result);
                   throw ce;
            }
			catch (GeneralException ge) {
				if (_log.isErrorEnabled()) 
					{_log.error("Exception occured in provision:" + ge.getMessage(), ge);
					}
				shouldRetry(ge, null, result);
				accountReq.setResult(result);
                throw ge;
			} 
			catch (Exception e) {
				if (_log.isErrorEnabled()) 
				{_log.error("Exception occured in provision:"+ e.getMessage(), e);				
				}
				shouldRetry(e, null, result);
				accountReq.setResult(result);
                 throw e;
				
			}
	}	

			
		/**
		 * Turns one "DoOperation" reply into the shared result and attaches it to accountReq.
		 * Reported errors become a ConnectorException with the errors joined as CSV. Otherwise the
		 * branch is chosen by whether the application has a proxy and by objectType.
		 */
		private void processResponse(RpcResponse response,AccountRequest accountReq,String objectType) throws ConnectorException , GeneralException	{
			String appName=accountReq.getApplication();
			Application app=(Application) BranoBexFactory.getCurrentContext().getObject(Application.class,appName);
			// Unlike handleAccountRequest, a missing application falls back to the connector's
			// own.
			if(app==null)
				app=getApplication();
			Schema schema = null;
			ResourceObject obj=null;
			// A reply flagged with errors but an empty error list does not throw and is processed
			// like a success.
			if (response.hasErrors()) {
                List<String> errors = response.getErrors();
                if (errors != null && (errors.size() > 0) ) {
                    String str = Util.listToCsv(errors);
                    if ( _log.isErrorEnabled() )
                        _log.error("Error(s) reported back from the IIQService. " + str);
                    throw new ConnectorException("Error(s) reported back from the IIQService. " + str);
                }
                List<String> messages = response.getMessages();
                if(messages !=null && messages.size()>0){
                	messages.addAll(messages);
      			}			
			}
			// The FIM application gets the returned person converted into a ResourceObject on the
			// result.
			if(app.getProxy()==null && objectType.compareToIgnoreCase("Person")==0){	
				if(objectType.compareToIgnoreCase("Person")==0){
					Map<String, Object> _personMap = (Map<String, Object>)response.getResultAttributes().get("object");
					schema = app.getSchema("account");					
					if (_personMap!=null) {
						obj=personToResourceObject(schema, _personMap);
						result.setObject(obj);
					}
				}
				result.setStatus("committed");
			}
			else if(app.getProxy()!=null && objectType.compareToIgnoreCase("Person")==0){
				result.setStatus("committed");
				Map<String, Object> _personMap = (Map<String, Object>)response.getResultAttributes().get("object");
				if (_personMap!=null){
					String mvcsDN= (String) _personMap.get("DN");
					ProvisioningPlan.AttributeRequest attrRequest= new ProvisioningPlan.AttributeRequest();
					attrRequest.setOp(ProvisioningPlan.Operation.Add);
					attrRequest.setName("mvcsDN");
					attrRequest.setValue(mvcsDN);
					accountReq.add(attrRequest);
				}
			}
			else if ((objectType.compareToIgnoreCase("Group")==0)){
				Map<String, Object> _groupMap = (Map<String, Object>)response.getResultAttributes().get("object");
				schema = app.getSchema("group");	
				if (_groupMap!=null) {
					obj=groupToResourceObject(schema, _groupMap);	
					result.setObject(obj);
				}
				result.setStatus("committed");
			}				
			accountReq.setResult(result);
		}
		
	     /**
	      * Looks one level down only. For example, a ConnectorException whose cause is a
	      * SocketException gives true, while a SocketException with no cause gives false.
	      */
	     boolean ShouldRetry(Exception e){ //Method checks for allowed exceptions for retrying request.
		        boolean ret=false;		           
		           Throwable th=e.getCause();
		           if (th!=null)
		           {
		        	   if(th instanceof SocketException || th instanceof java.util.concurrent.TimeoutException)
		        		   ret=true;
		           }
		           
		        return ret;
		    }

		public ResourceObject personToResourceObject(Schema schema, Map<String,Object> attrs) {
			 return buildResourceObjectFromMap(schema, attrs);
		}

		/**
		 * A map containing "groups" is treated as a membership fragment and marked incremental,
		 * and its enable and lock status is not set. Every other map gets IIQDisabled and
		 * IIQLocked from setAccountStatus.
		 */
		@Override
		public ResourceObject buildResourceObjectFromMap(Schema schema,
				Map<String, Object> attrs) {
            ResourceObject obj;
			if( attrs.containsKey("groups") ) {
				obj = super.buildResourceObjectFromMap(schema, convertMultiValuedAttributes(schema, attrs));
				obj.setIncremental(true);
			} else {
				obj = super.buildResourceObjectFromMap(schema, convertMultiValuedAttributes(schema, attrs));
				setAccountStatus(attrs,obj);
			}
			return obj;
		}
	
		/**
		 * Nothing is set unless "enableStatus" is present. "false" in any case gives IIQDisabled
		 * true, and IIQLocked is true only for a "lockStatus" of "true"; for example, enableStatus
		 * "False" with no lockStatus gives disabled true and locked false.
		 */
		private void setAccountStatus( Map<String,Object> record, ResourceObject obj ) {
			if ( record.containsKey("enableStatus") ) {
				if ( record.get("enableStatus").toString().equalsIgnoreCase("false") )
				    obj.setAttribute("IIQDisabled", new Boolean(true));
				else
					obj.setAttribute("IIQDisabled", new Boolean(false));
				if  ( record.containsKey("lockStatus")  && record.get("lockStatus").toString().equalsIgnoreCase("true") )
				    obj.setAttribute("IIQLocked", new Boolean(true));
				else
					obj.setAttribute("IIQLocked", new Boolean(false));
			}
		}
		
		/**
		 * Only multi-valued schema attributes whose value is a String and whose definition has a
		 * source are passed to convertToList. A result replaces the String only when it is a
		 * non-empty list, so with the convertToList below every value stays as received.
		 */
		protected Map<String, Object> convertMultiValuedAttributes(Schema schema, Map<String,Object> map ) {
			Attributes<String,Object> converted = new Attributes<String,Object>(map);
			if ( map != null ) {
		    	converted = new Attributes<String,Object>(map);
		    	Iterator<String> keys = map.keySet().iterator();
		    	while( keys.hasNext() ) {
		    		String key = keys.next();
		    		AttributeDefinition def = schema.getAttributeDefinition(key);
		    		if ( def != null ) {
			    		if ( def.isMulti() ) {
                            Object obj = map.get(key);
                            if ( obj instanceof String ) {
                                String val = (String)obj;
                                if ( val != null && def.getSource() != null ) {
                                    List<String> listValue = convertToList(val);
                                    if ( Util.size(listValue) > 0 ) {
                                        converted.put(key, listValue);
                                    }
                                }
                            }
			    		}
		    		}
		    	}
			}
			return converted;
		}
		
		/**
		 * Called from convertMultiValuedAttributes for multi-valued attributes
		 * whose value arrives as a single String. Returns null here, so such
		 * values are left unchanged; override this method to split them.
		 */
		public List<String> convertToList(String val) {
			return null;
		}
		

		/**
		 * Groups go through the same conversion as persons, so a group map containing "groups"
		 * would also be marked incremental.
		 */
		protected ResourceObject groupToResourceObject(Schema schema, Map group) {
			return buildResourceObjectFromMap(schema, group);
		}
	

		/**
		 * Renames keys from an attribute's source to its schema name and keeps unknown keys
		 * unchanged. For example, a definition named "Email" with source "mail" turns key "mail"
		 * into "Email".
		 */
		private Attributes<String,Object> convertAttributeNames(Schema schema, HashMap<String,Object> map ) {
			Attributes<String,Object> revisedMap = new Attributes<String,Object>();
			Iterator<String> keys = map.keySet().iterator();
			while( keys.hasNext() ) {
				String key = keys.next();
				AttributeDefinition def = getAttributeDefinitionById(schema, key);
				String displayName  = null;
				if ( def != null ) 
					displayName = def.getName();
				if ( displayName == null ) 
					displayName = key;
				if ( _log.isDebugEnabled() )
					_log.debug("Converting object key[" + key + "] to display[" + displayName + "]" );
				revisedMap.put(displayName, map.get(key));
			}
			return revisedMap;
		}
		
		/**
		 * Compares the id with each definition's source, or its name when it has none. The
		 * comparison is case-sensitive and the first match wins.
		 */
		private AttributeDefinition getAttributeDefinitionById(Schema schema, String id ){
			List<AttributeDefinition> defs = schema.getAttributes();
			if ( Util.size(defs) > 0 ) {
				for(AttributeDefinition def  : defs ) {
					String source = def.getSource();
					if ( source == null )
						source = def.getName();
					if ( id.compareTo(source)  == 0 )
						return def;
				}
			}
			return null;
		}
		
		
	    /**
	     * Wraps the GeneralException from getCurrentContext in a ConnectorException.
	     */
	    private BranoBexContext getContext() throws ConnectorException
	    {
	        BranoBexContext con = null;
	        try
	        {
	            con = BranoBexFactory.getCurrentContext();
	        }
	        catch (GeneralException ge)
	        {
	            throw new ConnectorException(ge);
	        }	        
	        return con;
	    }		
				

		// Returns the list of managed systems reported by the IQService.
		public ArrayList<HashMap<String, Object>> getAllManagedSystems()  throws ConnectorException {			
			Map<String,Object> App = new HashMap<String,Object>(getAttributes());
			Map<String,Object> Data  = new HashMap<String, Object>();   
			Data.put("*password*", App.get("password"));
			App.remove("password");			
			Application app=null;
			app=getTargetApplication();
			if(app==null)
				app=getApplication();
			if(app!=null)	{
				if(app.getProxy()!=null){
					App.put("Proxy","false");
					App.put("AppName", app.getName());
				}
				else{
					App.put("Proxy","true");
					App.put("AppName", app.getName());
				}
			}
			
			Data.put("Application",App);					
			try {
				RPCService service=null;
				try {
					service = getService();				
				} 
				catch (ConnectorException e) {
					if (_log.isErrorEnabled()) {
						_log.error("Failed to connect to IQ Service "+ e.getMessage()	);
						}			
					throw new ConnectorException("Failed to connect to IQ Service "+ e.getMessage());					
				}			
				RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_GETAPPLICATIONS, Data);				
				if(_log.isDebugEnabled()){
					// create a copy of data to mask the password
					Map<String, Object> logData = new HashMap<String, Object>();
					logData.putAll(Data);
					if (logData != null) {
						if (logData.containsKey("*password*")) {
							logData.put("*password*","*****");
						}
					}						
					_log.debug("Request " + RPC_METHOD_GETAPPLICATIONS + " sent to IQservice");
					_log.debug("Data Sent to IQservice: " + logData);
				}    			
				RpcResponse response = service.execute(request);
				if (response == null) {
					if (_log.isErrorEnabled()) 
					    _log.error("No Response returned from the remote rpc.");
					throw new GeneralException("No Response returned from the remote rpc.");
				}
				if( _log.isDebugEnabled() ) {					
					_log.debug("RPC Response " + toXml(response));
				}
				_requestId = response.getRequestId();									  	
				_complete = response.isComplete();
				ArrayList<HashMap<String, Object>> _manegedSystemList = (ArrayList<HashMap<String, Object>>)
						response.getResultAttributes().get("applicationList");
				if(!(_manegedSystemList instanceof List)) return null;
				return _manegedSystemList;								
			} catch (GeneralException e) {
				if (_log.isErrorEnabled()) {
					_log.error(e);
					}				
				throw new ConnectorException(e);
			}	
			
		}
		
		
	/**
	 * On a cache miss, asks the IQService to discover the named managed system and builds its
	 * Application from the first entry of the reply. The result is cached under appName. An empty
	 * list falls through to the final return null without caching.
	 */
	@Override
    public Application getProxiedApplication(String appName,	Map<String, Object> options) throws ConnectorException {
	  if (!_appCache.containsKey(appName)) {
		Map<String,Object> App = new HashMap<String,Object>(getAttributes());
		Map<String,Object> Data  = new HashMap<String, Object>();   
		Data.put("*password*", App.get("password"));
		App.remove("password");			
		Application app=null;
		// A named system is requested with Proxy "false"; an empty or null name asks about the FIM
		// application itself with Proxy "true".
		if(appName!=null && !appName.equals("")){
				App.put("Proxy","false");
				App.put("AppName", appName);
		}
		else{
				App.put("Proxy","true");
				App.put("AppName", getApplication().getName());			
		}
		Data.put("Application",App);					
		try {
			RPCService service=null;
			try {
				service = getService();				
			} 
			catch (ConnectorException e) {
				if (_log.isErrorEnabled()) {
					_log.error("Failed to connect to IQ Service "+ e.getMessage()	);
				}			
				throw new ConnectorException("Failed to connect to IQ Service "+ e.getMessage());					
			}			
			RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_GETAPPLICATIONS, Data);				
			if(_log.isDebugEnabled()){
				// create a copy of data to mask the password
				Map<String, Object> logData = new HashMap<String, Object>();
				logData.putAll(Data);
				if (logData != null) {
					if (logData.containsKey("*password*")) {
						logData.put("*password*","*****");
					}
				}						
				_log.debug("Request " + RPC_METHOD_GETAPPLICATIONS + " sent to IQservice");
				_log.debug("Data Sent to IQservice: " + logData);
			}    			
			RpcResponse response = service.execute(request);
			if (response == null) {
				if (_log.isErrorEnabled()) 
				    _log.error("No Response returned from the remote rpc.");
				throw new GeneralException("No Response returned from the remote rpc.");
			}
			if( _log.isDebugEnabled() )  					
				_log.debug("RPC Response " + toXml(response));			
			
			_requestId = response.getRequestId();									  							
			ArrayList<HashMap<String, Object>> _manegedSystemList = (ArrayList<HashMap<String, Object>>)
					response.getResultAttributes().get("applicationList");
			if(!(_manegedSystemList instanceof List)) return null;
			ArrayList<HashMap<String, Object>> managedSystems=_manegedSystemList;
			// The loop returns on its first element, so only the first discovered system is used.
			for (Iterator i = managedSystems.iterator(); i.hasNext(); ) {
				HashMap<String, Object>	system=(HashMap<String, Object>) i.next();
				Attributes<String, Object> args=new Attributes<String, Object>();
				Application appl=getApplication();
				Application multiplexed = getMAApplication(system, appl, args);
				// A null from getMAApplication is cached as well, so later calls for that name
				// also return null without a remote call.
				_appCache.put(appName, multiplexed);
				return multiplexed;
				}
				
		} catch (GeneralException e) {
			if (_log.isErrorEnabled()) {
				_log.error(e);
				}				
			throw new ConnectorException(e);
		}
		
		
	}
	else if (_appCache.containsKey(appName)){
	if (_log.isErrorEnabled()) 
			_log.error(appName + "Application Definition peeked from AppCache.");
		return _appCache.get(appName);
	}
	return null;
}

/**
 * Each system map holds managed-system names mapped to maps with "Type" and "Schema". When there
 * are several entries, the last non-null key and its values win. The built application copies the
 * FIM application's attributes and has that application as proxy, which is what makes getProxy()
 * non-null in the "Proxy" "false" branches.
 */
public Application getMAApplication( HashMap<String, Object> system, Application fimApp, Attributes<String, Object> args ) throws ConnectorException {
	String appName = null;
	String appType = null;
	HashMap<String, Object> schema = null;
	Attributes<String, Object> appAttrs = null;
	Application fimApplication=getApplication();
	//FIM Application's attributes are duplicated for MA Applications.
	Attributes<String, Object> baseAppAttrs= fimApplication.getAttributes();
	if(baseAppAttrs!=null){ 
		appAttrs=new Attributes<String, Object>(baseAppAttrs);
		
		Set<Entry<String, Object>> mapEntry = system.entrySet();
		for (Entry<String, Object> entry : mapEntry) 
		{
			if(entry.getKey()!=null)
				appName=entry.getKey();
			if(entry.getValue()!=null)
			{
				HashMap<String, Object> app=(HashMap<String, Object>)entry.getValue();
				if(app.get("Type")!=null)
					appType=app.get("Type").toString();
			
			//No application is built for the FIM MA itself when it is an Extensible2 MA.
			if(appName.equals(appAttrs.get("FIMMAName")) && appType.equals("Extensible2")){
				return null;
				}	
			
			if(app.get("Schema")!=null)
				schema=(HashMap<String, Object>) app.get("Schema");
			}				
			
		}
		Application application=new Application();
		application.setName(appName);
		// The type joins the FIM application's name and the discovered type, for example
		// "FIM::Extensible2" for an application named "FIM".
		application.setType(fimApp.getName() + "::"+ appType);
		application.setConnector("branobex.connector.MicrosoftForefrontIdentityManager");
		application.setAttributes(appAttrs);		
		application.setOwner(fimApplication.getOwner());		
		// Empty args are passed, so account and group schema types are chosen by key name alone.
		List<Schema> schemas = buildSchemasFromManagedApplication(schema,args);
		application.setSchemas(schemas);
		List<Template> templates = buildStubTemplatesFromSchemas(application, schemas);
		if (Util.size(templates) > 0) 
			application.setOldTemplates(templates);		
		// The "account" schema always exists because buildSchemasFromManagedApplication adds it
		// unconditionally, and "groups" is its group attribute pointing at the "group" schema.
		application.getSchema("account").setGroupAttribute("groups", "group");  
		application.addFeature(Feature.ENABLE);
		application.addFeature(Feature.UNLOCK);
		application.addFeature(Feature.SEARCH);
		application.addFeature(Feature.PASSWORD);
		application = setFromPathInApplication(fimApplication,application);
		application.setProvisioningConfig(fimApp.getProvisioningConfig());
		application.setProxy(fimApp);
		return application;
	}
	else if(_log.isErrorEnabled()) {
		_log.error("Unable to load Microsoft Forefront Identity Manager Application's attributes");
	}
	throw new ConnectorException("Unable to load Microsoft Forefront Identity Manager Application's attributes");		
}

/**
 * Copies the form path of the application template registered for the FIM application's type. When
 * no template is found the path is set to null.
 */
private Application setFromPathInApplication(Application fimApplication,	Application childApplication) {
	String _appType=fimApplication.getType();
	Application template = null;
	try {
		template = DefaultApplicationFactory.getTemplateByType( _appType );
	} catch (GeneralException e) {
		if (_log.isDebugEnabled()) {
			_log.debug("Unable to get the application template by type ",e);
		}
	}
	String attributesForm = null;
	if ( template != null )
		attributesForm  = template.getFormPath();
	childApplication.setFormPath(attributesForm);
	return childApplication;
}

/**
 * Only the first "account" schema is used. Every required attribute becomes a review-required
 * field, and only "mvaccountName" is also marked required on the field. A field whose name equals
 * the application's name or type gets that value as its default.
 */
private List<Template> buildStubTemplatesFromSchemas( Application app, List<Schema> schemas ) {
	/* Build a create template with stub fields for the required attributes of the first account schema. */
	List<Template>  templates = new ArrayList<Template>();
	if ( Util.size(schemas) > 0 ) {
		String appName = app.getName();
		String appType = app.getType();
		for( Schema schema : schemas ) { 
			if( "account".equals(schema.getObjectType()) ) {
				Template template = new Template();
				template.setName("account");
				template.setUsage(branobex.object.Template.Usage.Create);
				templates.add(template);
				List<Field> fields = new ArrayList<Field>();
				for( AttributeDefinition  def : schema.getAttributes() ) {
					if ( def.isRequired() ){
						Field field = new Field(); 
						field.setName(def.getName());
						field.setPrompt(def.getName());
						field.setType(def.getType());
						if(def.getName().equalsIgnoreCase("mvaccountName"))
							field.setRequired(true);
						field.setReviewRequired(true);
						if(app.getName().equals(field.getName()))
							field.setDefaultValue(appName);
						else if(app.getType().equals(field.getName()))
							field.setDefaultValue(appType);
						fields.add(field);
					}
				}
				if (Util.size(fields) > 0) 
					template.setFields(fields);
				break;
			}
			
		}
	}
	return templates;
}

/**
 * Picks which discovered schema key is the account type and which is the group type, then builds
 * exactly two schemas, "account" and "group", both using "DN" as identity and display attribute.
 * With no type lists in args, any key other than "group" or "groups" counts as an account type,
 * for example keys "person" and "group" give account "person" and group "group".
 */
private List<Schema> buildSchemasFromManagedApplication(HashMap<String, Object> schema,Attributes<String, Object> args) throws ConnectorException {
	String type=null;
	ArrayList<String> _acTypes = null;
	ArrayList<String> _grpTypes = null;		
	String acSchemaType = null;
	String grpSchemaType = null;
	List<Schema> schemas = new ArrayList<Schema>();		
	
	if(args.getString(ARG_IN_FIM_ACCOUNT_TYPES) != null)
		_acTypes = new ArrayList<String>(Arrays.asList(args.getString(ARG_IN_FIM_ACCOUNT_TYPES).split("\n")));
	if(args.getString(ARG_IN_FIM_GROUP_TYPES) != null)
		_grpTypes = new ArrayList<String>(Arrays.asList(args.getString(ARG_IN_FIM_GROUP_TYPES).split("\n")));

	if ( schema != null )	{
		Set<Entry<String, Object>> mapEntry = schema.entrySet();
		for(Entry<String, Object> entry : mapEntry) {
			if(entry.getKey()!=null){
				type = entry.getKey().trim();
				// Keys are read in HashMap order, so when several keys match, the last one read is
				// used.
				if (_acTypes != null)	{
					for (String acNativeObjtype : _acTypes) {
						if(acNativeObjtype.trim().equalsIgnoreCase(type)){
							acSchemaType = type;
							break;
						}
					}
				}
				else if	(!(type.equalsIgnoreCase("group") || type.equalsIgnoreCase("groups")))
					acSchemaType = type;
					
				if (_grpTypes != null)	{
					for (String grpNativeObjtype : _grpTypes) {
						if(grpNativeObjtype.trim().equalsIgnoreCase(type)){
							grpSchemaType = type;
							break;
						}
					}
				}
				else if	(type.equalsIgnoreCase("group") || type.equalsIgnoreCase("groups"))
					grpSchemaType = type;
			}
		}

		Schema account = new Schema("account", "account");
		// A missing account type leaves the schema with only the static "groups" attribute.
		if(schema!=null && schema.get(acSchemaType)!=null){		
			List<AttributeDefinition> defs =buildAttributeDefsFromKeywords((HashMap)schema.get(acSchemaType),acSchemaType);				
			if(Util.size(defs)>0)
				account.setAttributes(defs);
		} 
		// Statically add 'groups' as an entitlement. Accounts carrying groups
		// are marked incremental in buildResourceObjectFromMap.
		AttributeDefinition groups = new AttributeDefinition("groups", "string");
		groups.setMulti(true);
		groups.setEntitlement(true);
		groups.setManaged(true);
		groups.setGroup(true);
		account.addAttributeDefinition(groups);
		
		// Statically add the id and display attribute here.
		account.setIdentityAttribute("DN");
		account.setDisplayAttribute("DN");
		
		schemas.add(account);

		Schema group = new Schema(RESOURCE_GROUP, RESOURCE_GROUP);
		if(schema!=null && schema.get(grpSchemaType)!=null){		
			List<AttributeDefinition> defs =buildAttributeDefsFromKeywords((HashMap)schema.get(grpSchemaType),grpSchemaType);				
			if(Util.size(defs)>0) 
				group.setAttributes(defs);
		}
		
		//Set the Declared identity and display attribute here.
		group.setIdentityAttribute("DN");
		group.setDisplayAttribute("DN");
		
		schemas.add(group);				

		// Two schemas are always added, so this returns the list and never null.
		return	Util.size(schemas)>0 ? schemas : null;	
	}
	if(_log.isErrorEnabled()) {
		_log.error("Schema not found.");
	}
	throw new ConnectorException("Schema not found.");
}	

/**
 * Each discovered attribute becomes a string definition except the reserved names DN, mvcsDN,
 * enableStatus, lockStatus and mvaccountName, which are appended afterwards in fixed form. For
 * example {"mail": {"single-value":"true","required":"true"}} yields a required, single-valued,
 * free-text "mail".
 */
private List<AttributeDefinition> buildAttributeDefsFromKeywords(HashMap<String,Object> schema, String type) throws ConnectorException{
	List<AttributeDefinition> defs= new ArrayList<AttributeDefinition>();	

	if(schema!=null){
		Set<Entry<String, Object>> map = schema.entrySet();
		for(Entry<String, Object> entry : map) {			
			String key=entry.getKey();					
			//Create the attribute definitions. The names of core attributes like DN, mvcsDN, enableStatus,
			//lockStatus, mvaccountName exposed in FIM schema are used internally hence their modifications and removal is not allowed.
			if(key!=null && !(key.equals("DN") || key.equals("mvcsDN") || key.equals("enableStatus") || key.equals("lockStatus") || key.equals("mvaccountName"))){				
				AttributeDefinition def= new AttributeDefinition(key,"string");				
				// Each attribute's value must itself be a map of String flags; any other value
				// fails the cast.
				HashMap<String,String> value=(HashMap<String,String>)entry.getValue();
				if((value.get("single-value")!=null && value.get("single-value").equals("false")))
					def.setMulti(true);
				// Since && binds tighter than ||, the attribute is read-only when "isreadonly" is
				// "true" or "user-modification" is "false".
				if(value.get("isreadonly")!=null && value.get("isreadonly").equals("true") || (value.get("user-modification")!=null && value.get("user-modification").equals("false")))
					//If data of this particular attribute is read only then disable user modification .
					def.setRemediationModificationType(AttributeDefinition.UserInterfaceInputType.None);
				else
					def.setRemediationModificationType(AttributeDefinition.UserInterfaceInputType.Freetext);
				if((value.get("required")!=null && value.get("required").equals("true")))
					def.setRequired(true);
				if(def!=null)
					defs.add(def);
			}		
		} 		
		
		AttributeDefinition DNAttDef=new AttributeDefinition("DN","string");		
		defs.add(DNAttDef);
		AttributeDefinition mvcsDNAttDef=new AttributeDefinition("mvcsDN","string");		
		defs.add(mvcsDNAttDef);
		if (type.compareToIgnoreCase("group") == 0 || type.compareToIgnoreCase("groups") == 0){//Then the schema is of a group.
			
		} else {				
			//Add the core attributes 'enableStatus' and 'lockStatus'. Even if they are supported by the schema, if they 
			//are not marked as core features for the application they are not added	
			if(this.getApplication().getFeaturesString().contains("ENABLE")){
					AttributeDefinition enableStatusAttDef=new AttributeDefinition("enableStatus","string");
					defs.add(enableStatusAttDef);
			}
			if(this.getApplication().getFeaturesString().contains("UNLOCK")){
					AttributeDefinition lockStatusAttDef=new AttributeDefinition("lockStatus","string");
					defs.add(lockStatusAttDef);	
			}

		}
		// "mvaccountName" is always appended as required, and buildStubTemplatesFromSchemas also
		// marks its create field as required.
		AttributeDefinition mvaccountNameAttDef=new AttributeDefinition("mvaccountName","string");
		mvaccountNameAttDef.setRequired(true);		
		defs.add(mvaccountNameAttDef);							
		return defs;
		
	}else 
		if(_log.isErrorEnabled()) {
			_log.error("Unable to create schema");	
		}
		throw new ConnectorException("Unable to create schema");
}		

		
		/**
		 * Common base for both iterators. prepare assigns the outer class's shared service, and
		 * the block fetchers depend on it. close does nothing because no resources are held
		 * between pages.
		 */
		abstract protected class FIMIterator extends AbstractObjectIterator<ResourceObject> {
			Map<String,Object> _options;
			Filter _filter;
			int _blockSize;

			public FIMIterator( Schema schema, Filter filter, Map<String,Object> ops ) {
				super(schema);
				_filter = filter;
				_options = ops;
			}

			public void prepare() throws ConnectorException {
				service = getService();
			}

			@Override
			public void close() 	{
			}
		}
		
		//ResourceObjects are returned for user with multiplexed identity attribute and each account link 
		protected class FIMUserIterator extends FIMIterator {

			// Fields for Persons
			Iterator<List> _personIterator;
			// Fields for Groups
			Iterator<List> _groupIterator;

			/**
			 * Person phase: one PersonIterator per person map. Group phase: one MemberIterator per
			 * group map, which gives account-to-group membership fragments. fetchGroup switches
			 * between them, and isProxy is true when the application has no proxy (the FIM
			 * application).
			 */
			PersonIterator _currentIterator;
			MemberIterator _currentGroupIterator;
			boolean fetchGroup=false;
			boolean isProxy=false;
			

			/**
			 * The users argument is replaced by the first fetched block in prepare, so a value
			 * passed here only matters if prepare is not called.
			 */
			public FIMUserIterator( Schema schema, Filter filter, Map<String,Object> ops, Iterator<List> users) {
				super(schema, filter, ops);
				_filter = filter;
				_options = ops;
				_personIterator = users;
				_groupIterator=null;
				
			}

			/**
			 * Fetches the first person page before anything else, so a non-person native type
			 * fails here with a RuntimeException.
			 */
			@Override
			public void prepare() throws ConnectorException
			{
				super.prepare();
				_personIterator = getNextBlockOfUsers();
				Application app=null;
				app=getTargetApplication();
				if(app==null)
					app=getApplication();
				if(app!=null)	{
					if(app.getProxy()!=null){
						isProxy=false;
					}
					else
						isProxy=true;
				}
				
			}
			
			/**
			 * _personIterator turns null when persons run out, so after that the membership
			 * iterator is the current one.
			 */
			public Iterator<ResourceObject> getAppropriateIter() {				
				if (  _personIterator != null ) {
					return _currentIterator;
				} else {
					return  _currentGroupIterator;
				}
			}

			/**
			 * Loops until some inner iterator has an element or groups run out. When persons are
			 * exhausted the group phase starts and fetches its first page at once; an empty group
			 * list then ends iteration with false.
			 */
			@Override
			public boolean hasNext() {
				boolean hasNext = false;
				while(true) {
					if ( getAppropriateIter() != null ) {
						if ( _log.isDebugEnabled() )
							_log.debug("Checking current iterator");
						hasNext = getAppropriateIter().hasNext();
						if ( hasNext ) break;
					}
					if ( getAppropriateIter() == null || !hasNext )     {
						// need to get the next Person
						try {

							if(!fetchGroup){
								if ( _log.isDebugEnabled() )
									_log.debug("Getting next Person.");
								Map person = getNextUser();
								if ( person == null ) {
									if ( _log.isDebugEnabled() )
										_log.debug("ran out of Persons.");
									_personIterator = null;
									// The first group page is requested even if _complete was set
									// by the last person page, and its reply resets _complete for
									// the group pages.
									_groupIterator=getNextBlockOfGroups();
									fetchGroup=true;
								} else {
									_currentIterator = new PersonIterator(person, getSchema());
									_currentIterator.prepare();
									if ( _log.isDebugEnabled() )
											_log.debug(" Created a new PersonIterator for Person [" + person + "]");
								}
							}		
							else{
								//only if it detects that it is a proxy then it needs
								//to create the memeber/account which is not present in the links 
								if ( _log.isDebugEnabled() )
									_log.debug("Fetching Groups to create account-group connections...");
								Map person = getNextGroup();
								if ( _log.isDebugEnabled() )
									_log.debug("Getting next Group...");
								if (person != null){
									_currentGroupIterator = new MemberIterator(person, getSchema(),isProxy);	
									_currentGroupIterator.prepare();
									if ( _log.isDebugEnabled() )
											_log.debug("Created a new MemberIterator for Connections ");
								}
								else{
									if ( _log.isDebugEnabled() )
										_log.debug("ran out of connections.");
									_groupIterator = null;
									break;
									}
							}//End if fetchGroup
						} catch (ConnectorException e) {
							// need to bubble up exception
							throw new RuntimeException(e);
						}
					}
				}//While true
				return hasNext;
			}

			/**
			 * Relies on hasNext having created the current inner iterator. Calling next first, or
			 * again after the last element, fails.
			 */
			@Override
			public ResourceObject next() {
				ResourceObject obj = null;
				if(!fetchGroup)
					obj=_currentIterator.next();			
				else
					obj=_currentGroupIterator.next();
				if (obj == null ) {
					throw new NoSuchElementException();
				}
				return obj;
			}

			/**
			 * Moves across page boundaries: when a page is used up and _complete is false it
			 * fetches the next page. It returns null when the enumeration is complete or a reply
			 * carried no "objectList".
			 */
			private Map<String,Object> getNextUser() {
				if ( _log.isDebugEnabled() )
						_log.debug("getNextPerson");
				Map nextPerson = null;
				while ( _personIterator != null ) {
					if ( _personIterator.hasNext() ) {
						nextPerson = (Map) _personIterator.next();
						break;
					} else {
						if ( _complete ) break;
						_personIterator = getNextBlockOfUsers();
					}
				}
				if ( _log.isDebugEnabled() )
					_log.debug("nextPerson == " + nextPerson);
				return nextPerson;
			}
			
			private Map<String,Object> getNextGroup() {
				if ( _log.isDebugEnabled() )
						_log.debug("getNextGroup");
				Map nextGroup = null;
				while ( _groupIterator != null ) {
					if ( _groupIterator.hasNext() ) {
						nextGroup = (Map) _groupIterator.next();
						break;
					} else {
						if ( _complete ) break;
						_groupIterator = getNextBlockOfGroups();
					}
				}
				if ( _log.isDebugEnabled() )
					_log.debug("getNextGroup nextGroup == " + nextGroup);
				return nextGroup;
			}

			
			/**
			 * Builds the usual payload with ResourceType "Person", sends "iterateObjects" with the
			 * current request id, and records the new id and completion flag. Any failure,
			 * including a non-person native type, becomes a RuntimeException because Iterator
			 * methods cannot throw checked exceptions.
			 */
			private Iterator<List> getNextBlockOfUsers() {
				Map<String,Object> App = new HashMap<String,Object>(getAttributes());
				Map<String,Object> Data  = new HashMap<String, Object>();   
				Data.put("*password*", App.get("password"));
				App.remove("password");			
				Application app=null;
				app=getTargetApplication();
				if(app==null)
					app=getApplication();
				if(app!=null)	{
					if(app.getProxy()!=null){
						App.put("Proxy","false");
						App.put("AppName", app.getName());
					}
					else{
						App.put("Proxy","true");
						App.put("AppName", app.getName());
					}
				}
				if(_options!=null && _options.containsKey(ATT_DELTA_AGGREGATION) && _options.get(ATT_DELTA_AGGREGATION).equals("true")){
					App.put(ATT_DELTA_AGGREGATION, "true");
				}
				Data.put("Application",App);
				Schema schema=this.getSchema();
				String type=schema.getNativeObjectType();
				try {
					Iterator<List> iter = null;
					if( ((type != null) && ((type.compareToIgnoreCase("Person")==0)||(type.compareToIgnoreCase("account")==0))))  {
						Data.put("ResourceType", "Person");
					}
					else{
							throw new ConnectorException("Cannot retreive person schema..");
						}
					RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_ITERATEOBJECTS, Data);
					if(_log.isDebugEnabled()){
						// create a copy of data to mask the password
						Map<String, Object> logData = new HashMap<String, Object>();
						logData.putAll(Data);
						if (logData != null) {
							if (logData.containsKey("*password*")) {
								logData.put("*password*","*****");
							}
						}					
						_log.debug("Request " + RPC_METHOD_ITERATEOBJECTS + " sent to IQservice");
						_log.debug("Data Sent to IQservice: " + logData);
					} 						
					if (_requestId != null)  request.setRequestId(_requestId);
					RpcResponse response = service.execute(request);
					if (response == null) 
					    throw new GeneralException("NULL Response returned from the remote rpc.");
					if( _log.isDebugEnabled() ) {
					    _log.debug("RPC Response " + toXml(response));
					}
					_requestId = response.getRequestId();
					_complete = response.isComplete();
					List _personList = (List<Map<String, Object>>) response.getResultAttributes().get("objectList");
					if(!(_personList instanceof List)) return null;
					iter = _personList.iterator();					
					return iter;
				} catch (Exception e) {
				//catch all Exceptions that get thrown
					throw new RuntimeException("Error while iterating.", e);
				}
			}
			/**
			 * Same paging request as getNextBlockOfUsers but always with ResourceType "Group",
			 * whatever the schema's native type.
			 */
			private Iterator<List> getNextBlockOfGroups() {
				Map<String,Object> App = new HashMap<String,Object>(getAttributes());
				Map<String,Object> Data  = new HashMap<String, Object>();   
				Data.put("*password*", App.get("password"));
				App.remove("password");			
				Application app=null;
				app=getTargetApplication();
				if(app==null)
					app=getApplication();
				if(app!=null)	{
					if(app.getProxy()!=null){
						App.put("Proxy","false");
						App.put("AppName", app.getName());
					}
					else{
						App.put("Proxy","true");
						App.put("AppName", app.getName());
					}
				}
				if(_options!=null && _options.containsKey(ATT_DELTA_AGGREGATION) && _options.get(ATT_DELTA_AGGREGATION).equals("true")){					
					App.put(ATT_DELTA_AGGREGATION, "true");
				}
				Data.put("Application",App);
				Schema schema=this.getSchema();
				String type=schema.getNativeObjectType();
				try {
					Iterator<List> iter = null;
					Data.put("ResourceType", "Group");		
					RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_ITERATEOBJECTS, Data);
					if(_log.isDebugEnabled()){
						// create a copy of data to mask the password
						Map<String, Object> logData = new HashMap<String, Object>();
						logData.putAll(Data);
						if (logData != null) {
							if (logData.containsKey("*password*")) {
								logData.put("*password*","*****");
							}
						}						
						_log.debug("Request " + RPC_METHOD_ITERATEOBJECTS + " sent to IQservice");
						_log.debug("Data Sent to IQservice: " + logData);
					} 	
					if (_requestId != null)  request.setRequestId(_requestId);
					RpcResponse response = service.execute(request);
					if (response == null) 
					    throw new GeneralException("NULL Response returned from the remote rpc.");
					if( _log.isDebugEnabled() ) {
					    _log.debug("RPC Response " + toXml(response));
					}

					_requestId = response.getRequestId();
					_complete = response.isComplete();
					List _groupList = (List<Map<String, Object>>) response.getResultAttributes().get("objectList");
					
					if(!(_groupList instanceof List)) return null;
					iter = _groupList.iterator();				
					
					return iter;
				} catch (Exception e) {
				//catch all Exceptions that get thrown
					throw new RuntimeException("Error while iterating.", e);
				}
			}	
			
		}
		
		//Returns a resource object with the account links for that user		
		protected class PersonIterator implements Iterator<ResourceObject> {
			
			/**
			 * Expands one person map into the person's own ResourceObject followed by one
			 * ResourceObject per account in the person's "targetLinks", all sharing
			 * IIQMultiplexIdentity set to the person's "DN".
			 */
			Map _person = null;
			ResourceObject _personRO;
			Iterator<ResourceObject> _internalIterator;
			Map<String,Set<String>> _profileGroupMapping;
			
			Schema _schema;

			private PersonIterator(){}

			public PersonIterator(Map person, Schema schema){
			    this();
				_person = person;
				_schema = schema;
			}
			

			/**
			 * Must run before hasNext or next, which report nothing until it sets the internal
			 * iterator.
			 */
			private void prepare() throws ConnectorException {
				
				List< ResourceObject > objects = new ArrayList<ResourceObject>();
				boolean includePerson = true;
				
				Object username = null;
				if ( includePerson ) {
					// Construct a PersonRO from the HashMap
					username = _person.get("DN"); 
					// The person map itself is changed: its "DN" is copied into
					// "IIQMultiplexIdentity" before conversion.
					_person.put("IIQMultiplexIdentity", username);
					_personRO = buildResourceObjectFromMap(_schema, _person);
						objects.add(_personRO);
				}
				List<ResourceObject> accountList = buildAccountList(username);
				if ( Util.size(accountList) > 0 ) {
					objects.addAll(accountList);
				}				
				if ( objects.size() > 0 )
					_internalIterator = objects.iterator();

			}

			@Override
			public boolean hasNext() {
				boolean hasNext = false;
				if (_internalIterator != null ) {
					hasNext = _internalIterator.hasNext();
				}
				return hasNext;

			}

			@Override
			public ResourceObject next() {
				ResourceObject obj = null;
				if (_internalIterator != null ) {
					obj = _internalIterator.next();
				}
				return obj;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Remove is unsupported.");
			}
			
			
			/**
			 * "targetLinks" is parsed as TargetResourceLinks XML whose result attributes map
			 * application names to account maps. Each account becomes a ResourceObject tagged with
			 * its source application. Any failure, including an unknown application, becomes a
			 * ConnectorException.
			 */
			private List<ResourceObject> buildAccountList(Object username) throws ConnectorException {
				ArrayList<ResourceObject> objs = new ArrayList<ResourceObject>();
				Map<String,Object> map = new HashMap<String,Object>();					
				ArrayList<HashMap<String, Object>> managedSystems = null;
				
				try {
					String targetLinks= (String)_person.get("targetLinks");	
											
					if (targetLinks!=null) {
						XMLObjectFactory _factory = XMLObjectFactory.getInstance();
						TargetResourceLinks response = (TargetResourceLinks) _factory.parseXml(null, targetLinks, false);						
                        if ((response!=null) && (_log.isDebugEnabled())) {
							_log.debug("Targetlinks received for User:  "+ username + ":" +toXml(response));
						}
					
						Map accounts = response.getResultAttributes();
						Iterator it = accounts.entrySet().iterator();
					    while (it.hasNext()) {
					    	Map.Entry pairs = (Map.Entry)it.next();
					    	Map account=(Map) pairs.getValue();	
					    	String appName=(String) pairs.getKey();
					    	map = new HashMap<String,Object>();
					    	Attributes args=new Attributes();
							Application app=(Application) BranoBexFactory.getCurrentContext().getObject(Application.class,appName);
						    if(app==null)
						    	app=getProxiedApplication(appName, map);
						    Schema schema=app.getSchema("account");
					    	String applName = (String) pairs.getKey();
					    	Iterator itattr = account.entrySet().iterator();
					    	Entry attr = null;
					    	
					    	while(itattr.hasNext()){
					    		try{
					    			attr = (Entry) itattr.next();
							    	List valueList = new ArrayList();
							    	// Each attribute value is expected to be a map and is reduced
							    	// to the list of its values, for example {k1=v1, k2=v2}
							    	// becomes [v1, v2]. A value of another kind fails the cast and
							    	// is stored unchanged by the catch below.
							    	Map tempMap = (Map) attr.getValue();
							    	Iterator itval = tempMap.entrySet().iterator();
							    	while(itval.hasNext()){
							    		valueList.add(((Entry)itval.next()).getValue());
							    		}
							    	map.put((String) attr.getKey(), valueList);
					    		}catch(Exception e){
					    			map.put((String) attr.getKey(), attr.getValue());
					    		}
					    	
					    	}
							ResourceObject tempResObject=buildResourceObjectFromMap(schema,map);
							tempResObject.setAttribute("IIQMultiplexIdentity", username);
							tempResObject.setAttribute("IIQSourceApplication", applName);
							objs.add(tempResObject);
							// Each processed entry is removed from the parsed response map.
							it.remove();
					    }
					}
				}catch(Exception e){
					if (_log.isErrorEnabled()) {
						_log.error("\n Exception occurred in buildAccountList "+ e.getMessage() );
						}
					throw new ConnectorException(e);
				}
				return objs;
			}
		}	
	

		/**
		 * Expands one group map into membership fragments: each ResourceObject carries a member
		 * "DN" and "groups" set to the group's DN. Because of that key, buildResourceObjectFromMap
		 * marks every one of them incremental.
		 */
		protected class MemberIterator implements Iterator<ResourceObject> {

			Schema _schema;
			Map _person;
			Boolean _isProxy;
			public MemberIterator(Map person, Schema schema,Boolean isProxy){
				_person = person;
				_schema = schema;
				_isProxy=isProxy;
			}
			
			Iterator<ResourceObject> _internalIterator = null;

			/**
			 * For the FIM application, the group's ";"-separated "member" string is split into one
			 * fragment per member using the application's account schema. For example, "cn=a;cn=b"
			 * on group "cn=g" gives two fragments whose "groups" is "cn=g". Fragments from
			 * buildMembersList follow.
			 */
			private void prepare() throws ConnectorException {

				List< ResourceObject > objects = new ArrayList<ResourceObject>();
				if(_isProxy){
					String members= (String)_person.get("member");
					if(members!=null){						
						for(String member : members.split(";")){
							Map<String,Object> tempAttr= new HashMap<String,Object>();
							tempAttr.put("DN",member);
							tempAttr.put("groups", _person.get("DN"));								
							objects.add(buildResourceObjectFromMap(getApplication().getSchema("account"), tempAttr));
							}
						}
				}
				List<ResourceObject> accountList = buildMembersList();

				if ( Util.size(accountList) > 0 ) {
					objects.addAll(accountList);
				}

				if ( objects.size() > 0 )
					_internalIterator = objects.iterator();

				}

			@Override
			public boolean hasNext() {
				boolean hasNext = false;
				if (_internalIterator != null ) {
					hasNext = _internalIterator.hasNext();
				}
				return hasNext;

			}

			@Override
			public ResourceObject next() {
				ResourceObject obj = null;
				if (_internalIterator != null ) {
					obj = _internalIterator.next();
				}
				if (obj == null ) {
					throw new NoSuchElementException();
				}
				return obj;

			}

			@Override
			public void remove() {
			}
			
			/**
			 * For the FIM application, members come from each managed system listed in the group's
			 * "targetLinks", using that system's account schema and name. Otherwise they come from
			 * the group map's own "member" or "Member" map. A missing member map gives no
			 * fragments.
			 */
			private List<ResourceObject> buildMembersList() throws ConnectorException {
				ArrayList<ResourceObject> objs = new ArrayList<ResourceObject>();
				Map<String,Object> map = new HashMap<String,Object>();					
				Map<String,Object> groups= new HashMap<String,Object>();					
				String appName = null;
				Schema schema = null;
				try {
				if(_isProxy){
					String targetLinks= (String)_person.get("targetLinks");						
					if (targetLinks!=null) {
						XMLObjectFactory _factory = XMLObjectFactory.getInstance();
						TargetResourceLinks response = (TargetResourceLinks) _factory.parseXml(null, targetLinks, false);						
						groups = response.getResultAttributes();
						Iterator it = groups.entrySet().iterator();
					    while (it.hasNext()) {
					    	Map.Entry pairs = (Map.Entry)it.next();
					    	Map group=(Map) pairs.getValue();
					    	appName=(String) pairs.getKey();
					    	Application app=(Application) BranoBexFactory.getCurrentContext().getObject(Application.class,appName);
					    	if(app==null)
					    		app=getProxiedApplication(appName, map);
					    	schema=app.getSchema("account");
					    	Map members= (Map)group.get("member");
					    	if(members==null)
					    		members= (Map)group.get("Member");
					    	String groupName= (String)group.get("DN");
					    	List tmpList =  new ArrayList();
							tmpList.add(groupName);					
	
                            // Only the values of the member map are used as DNs; its keys are
                            // ignored.
                            Iterator itval = (members==null ? new HashMap() : members).entrySet().iterator();
                            while(itval.hasNext()){
                                Map.Entry memberPair = (Map.Entry)itval.next();
                                // need DN and group for link and iiq multiplex identity 
                                map.put("DN", memberPair.getValue());
                                map.put("groups", tmpList);
                                map.put("IIQSourceApplication", appName);
                                objs.add(buildResourceObjectFromMap(schema, map));
                                }
					    }
				}}
				else{					
					Application app=getTargetApplication();
					if(app==null)
						app=getApplication();
					schema=app.getAccountSchema();
					Map members= (Map)_person.get("member");
					if(members==null)
						members=(Map)_person.get("Member");
					String groupName= (String)_person.get("DN");
					List tmpList =  new ArrayList();
					tmpList.add(groupName);
					Iterator itval = (members==null ? new HashMap() : members).entrySet().iterator();
					while(itval.hasNext()){
						Map.Entry memberPair = (Map.Entry)itval.next();
						map.put("DN", memberPair.getValue());
						map.put("groups", tmpList);
						map.put("IIQSourceApplication", app.getName());
						objs.add(buildResourceObjectFromMap(schema, map));
					}
				}				
			}
			catch(Exception e){
				if (_log.isErrorEnabled()) {
					_log.error("\n Exception occurred in buildMembersList "+ e.getMessage());
					}
				throw new ConnectorException(e);
			}				
				return objs;
			}
		}	
		

		
		 /**
		  * Each group map is expanded with a PersonIterator, so a group gives its own
		  * ResourceObject (with "IIQMultiplexIdentity" set to its DN) followed by one per entry in
		  * its "targetLinks".
		  */
		 protected class FIMGroupIterator extends FIMIterator {

				Iterator<List> _groupObjectIterator;
			// Fields for Persons
				Iterator<List> _personIterator;
			// Fields for Groups
				Iterator<List> _groupIterator;

				PersonIterator _currentIterator;

			public FIMGroupIterator( Schema schema, Filter filter, Map<String,Object> ops, Iterator<List> users) {
				super(schema, filter, ops);
				_filter = filter;
				_options = ops;
				_groupObjectIterator = users;
			}

			/**
			 * Fetches the first group page at once, so a schema whose native type is not "Group"
			 * fails here.
			 */
			@Override
			public void prepare() throws ConnectorException	{
				super.prepare();
				_groupObjectIterator = getNextBlockOfGroups();
			}

			/**
			 * Keeps taking the next group until one yields an element. It stops with false once
			 * getNextGroup returns null.
			 */
			@Override
			public boolean hasNext() {
				boolean hasNext = false;
				while(true) {
					if (_currentIterator != null ) {
						hasNext = _currentIterator.hasNext();
					}
					if ( hasNext  ) {
						break;
					}
					else { 
							if ( (_currentIterator == null || !hasNext ) ) {
						// need to get the next group
							try {
								Map group = getNextGroup();
								if ( group == null ) {
									if ( _log.isDebugEnabled() )
											_log.debug("ran out of Groups.");
										_currentIterator = null;
								} else {
									_currentIterator = new PersonIterator(group, getSchema());
									_currentIterator.prepare();
									if ( _currentIterator != null )
										continue;										
								}
							} catch (ConnectorException e) {
							// need to bubble up exception
								throw new RuntimeException(e);
							}
						}
						break;
					}
				}//While true
				return hasNext;
			}

			/**
			 * Needs a preceding hasNext that returned true; otherwise there is no current iterator
			 * and a NoSuchElementException is thrown.
			 */
			@Override
			public ResourceObject next() {
				ResourceObject obj = null;
				Boolean success = false;
				Map group = null;
				if ( _currentIterator != null ) {
					obj = _currentIterator.next();
				}
				if (obj == null ) {
					throw new NoSuchElementException();
				}
				return obj;
			}

			/**
			 * Same page-advancing loop as FIMUserIterator.getNextGroup, but over this iterator's
			 * own group page and its own fetcher.
			 */
			private Map<String,Object> getNextGroup() {
				if ( _log.isDebugEnabled() )
						_log.debug("getNextGroup");
				Map nextGroup = null;
				while ( _groupObjectIterator != null ) {
					if ( _groupObjectIterator.hasNext() ) {
						nextGroup = (Map) _groupObjectIterator.next();
						break;
					} else {
						if ( _complete ) break;
						_groupObjectIterator = getNextBlockOfGroups();
					}
				}
				if ( _log.isDebugEnabled() )
					_log.debug("getNextGroup nextGroup == " + nextGroup);
				return nextGroup;
			}

			/**
			 * Requires the schema's native type to be "Group" in any case. Otherwise it fails with
			 * a RuntimeException; paging uses the shared _requestId and _complete like the other
			 * fetchers.
			 */
			private Iterator<List> getNextBlockOfGroups() {
				Map<String,Object> App = new HashMap<String,Object>(getAttributes());
				Map<String,Object> Data  = new HashMap<String, Object>();   
				Data.put("*password*", App.get("password"));
				App.remove("password");			
				Application app=null;
				app=getTargetApplication();
				if(app==null)
					app=getApplication();
				if(app!=null)	{
					if(app.getProxy()!=null){
						App.put("Proxy","false");
						App.put("AppName", app.getName());
					}
					else{					
						App.put("Proxy","true");
						App.put("AppName", app.getName());
					}
				}
				if(_options!=null && _options.containsKey(ATT_DELTA_AGGREGATION) && _options.get(ATT_DELTA_AGGREGATION).equals("true")){
					App.put(ATT_DELTA_AGGREGATION, "true");
				}
				Data.put("Application",App);
				Schema schema=this.getSchema();
				String type=schema.getNativeObjectType();
				try {
					Iterator<List> iter = null;
					if( ((type != null) && (type.compareToIgnoreCase("Group")==0)))  {
							Data.put("ResourceType", "Group");
					}
					else{
							throw new ConnectorException("Cannot retreive person schema..");
						}
					RpcRequest request = new RpcRequest(RPC_SERVICE, RPC_METHOD_ITERATEOBJECTS, Data);
					if(_log.isDebugEnabled()){
						// create a copy of data to mask the password
						Map<String, Object> logData = new HashMap<String, Object>();
						logData.putAll(Data);
						if (logData != null) {
							if (logData.containsKey("*password*")) {
								logData.put("*password*","*****");
							}
						}					   						
					_log.debug("Request " + RPC_METHOD_ITERATEOBJECTS + " sent to IQservice");
					_log.debug("Data Sent to IQservice: " + logData);
					} 	
					if (_requestId != null)  request.setRequestId(_requestId);
					RpcResponse response = service.execute(request);
					if (response == null)
					    throw new GeneralException("NULL Response returned from the remote rpc.");
					if( _log.isDebugEnabled() ) {
					   _log.debug("RPC Response " + toXml(response));
					}
					_requestId = response.getRequestId();
					_complete = response.isComplete();
					List _groupList = (List<Map<String, Object>>) response.getResultAttributes().get("objectList");
					if(!(_groupList instanceof List)) return null;
						iter = _groupList.iterator();				
					return iter;
				} catch (Exception e) {
				//catch all Exceptions that get thrown
					throw new RuntimeException("Error while iterating.", e);
				}
			}

		}//FIMGroupIterator
		 
}
