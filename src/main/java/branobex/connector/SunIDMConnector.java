/*
 * Connects to an identity manager server over SPML through a LighthouseClient, reading user and
 * admin-role objects and turning provisioning plans into SPML requests. Reads log in a fresh
 * client, search for one object by search base, and build a ResourceObject either from the
 * schema's attributes or, when includeResources is set, as one user object plus per-resource
 * account objects parsed from "accounts[...]" view paths. provision resets a group of cached
 * request fields, compilePlan and its helpers fill them from each account request, and the
 * requests are then sent in a fixed order: add, modify, deletes, enables, disables, passwords.
 * Every request passes through sendRequest2, which logs in again and resends on SPML exceptions or
 * credential-timeout failures, up to three retries. The cached request fields are instance state,
 * so overlapping provision calls on one instance would share them.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openspml.client.LighthouseClient;
import org.openspml.client.SOAPMonitor;
import org.openspml.client.SOAPMonitorListener;
import org.openspml.message.AddRequest;
import org.openspml.message.Attribute;
import org.openspml.message.DeleteRequest;
import org.openspml.message.ExtendedRequest;
import org.openspml.message.FilterTerm;
import org.openspml.message.Identifier;
import org.openspml.message.Modification;
import org.openspml.message.ModifyRequest;
import org.openspml.message.SearchRequest;
import org.openspml.message.SearchResponse;
import org.openspml.message.SearchResult;
import org.openspml.message.SpmlRequest;
import org.openspml.message.SpmlResponse;
import org.openspml.util.SpmlException;

import branobex.object.Application;
import branobex.object.Application.Feature;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ManagedResource;
import branobex.object.ProvisioningConfig;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Configuration is read through inherited getters such as getRequiredStringAttribute and
 * getBooleanAttribute, while the fields below hold per-call provisioning state rebuilt at the
 * start of each provision call.
 */
@Deprecated
public class SunIDMConnector extends ProvisioningConnector {

    /**
     * Shared by the inner iterator and monitor classes, which log through it as well.
     */
    private static Log log = LogFactory.getLog(SunIDMConnector.class);

    public static final String CONNECTOR_TYPE = "Sun IDM Connector";

    // configuration arguments
    private static final String CONFIG_URL = "rpcRouterURL";
    /**
     * Names a rule run in loadObjectNames; only FilterTerm elements of the List it returns are
     * added to the initial search.
     */
    private static final String CONFIG_FILTER_TERM_RULE = "filterTermRule";
    /**
     * Applied only when the iterated schema's type is "account", where it adds an equality filter
     * hasCapabilities=true to the id search.
     */
    private static final String CONFIG_INCLUDE_ONLY_ADMINS = "includeOnlyAdmins";
    /**
     * When true, account reads use the IIQUserView object class and yield a user object followed
     * by one account object per resource found in the view.
     */
    public static final String CONFIG_INCLUDE_RESOURCES = "includeResources";
    
    
    // Default data member that is used to parse idm user objects 
    public static final String DEFAULT_OBJECT_CLASS = "customIIQUser";
    public static final String DEFAULT_ID_ATTR = "name";
    
    /**
     * Object WSu name and contstants.
     */
    // The SPML objectclass
    public static final String SPML_OBJECT_CLASS = "objectclass";
    /**
     * Used both to fetch the whole user view in getIDMObject and as the object class on the
     * provisioning ModifyRequest, so modification paths like "accounts[X].attr" address the same
     * view.
     */
    public static final String SPML_CLASS_USER_VIEW = "IIQUserView";
    /**
     * Default class for account reads when resources are not included and the schema gives no
     * native object type.
     */
    public static final String SPML_CLASS_USER_SIMPLE = "customIIQUser";    
    /**
     * Fallback class for non-account schemas that carry no native object type.
     */
    public static final String SPML_CLASS_GROUP = "customIIQAdminRole";

    // attribute keys
    public static final String ATT_ACCOUNT_ID = "accountId"; 

    // resource name used for IDM WSUser
    public static final String WSUSER_RESOURCE_NAME = "IdentityManager";   

    // operational attribute holding the list of accounts
    public static final String SPML_OP_ACCOUNTS = "accounts";

    // cached objects for building provisioning requests
    String _spmlTargetUser;
    /**
     * Stays null unless the plan has a Create for the IDM user with an account id; only the first
     * such Create is kept.
     */
    AddRequest _spmlAdd;
    /**
     * Collects every attribute change for the target user; provision sends it only when
     * getModifications() is non-null.
     */
    ModifyRequest _spmlModify;
    /**
     * Resource names whose accounts are deleted; joined into one deleteUser request.
     */
    List<String> _spmlDeletes;
    /**
     * Resource names to disable; joined into one disableUser request.
     */
    List<String> _spmlDisables;
    /**
     * Resource names to enable; joined into one enableUser request.
     */
    List<String> _spmlEnables;
    /**
     * One changeUserPassword request per password attribute request, sent one by one after the
     * other requests.
     */
    List<ExtendedRequest> _spmlPasswords;

    /** Max number of retries if there is an error **/
    private final static int MAX_RETRIES = 3;
    
	
	//////////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	//////////////////////////////////////////////////////////////////////

	public SunIDMConnector(Application app)
	{
		// The application passed here is the source of every configuration value read later.
		super(app);		
	}

    public String getConnectorType()
    {
        return CONNECTOR_TYPE;
    }

	//////////////////////////////////////////////////////////////////////
	//
	// Schema support
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * No default schemas are provided.
	 */
	public List<Schema> getDefaultSchemas()
	{
	    // Callers get null rather than an empty list.
	    return null;
	}

	/**
	 * Return a list of default configuration attributes includng:
	 * <ul>
	 * <li>user</li>
	 * <li>password</li>
	 * <li>rpcRouterURL</li>
     * <li>includeOnlyAdmins</li>
     * <li>filterTermRule</li>
     * <li>includeResources</li>
	 * </ul>
	 */
	public List<AttributeDefinition> getDefaultAttributes()
	{
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		// administrator account for connection
		config.add(new AttributeDefinition("user", "string", "Sun IDM Administrator account", true, "Administrator"));
		// Read in login through getEncryptedAttribute, unlike the other values.
		config.add(new AttributeDefinition("password", "secret", "Connection User's Password"));

		// Sun IDM rpcrouter2 servlet URL
		config.add(new AttributeDefinition(CONFIG_URL, "string", "URL to rpcrouter2 servlet", true, "http://localhost:8080/idm/servlet/rpcrouter2"));

		// if true use additional logic to determine if account should be aggregated
		config.add(new AttributeDefinition(CONFIG_INCLUDE_ONLY_ADMINS, "boolean", "Set to true to aggregate only IDM users that have capabilities."));		

        // Rule to aplly additional filter terms to the iteration
        config.add(new AttributeDefinition(CONFIG_FILTER_TERM_RULE, "string", 
                                           "Rule that returns a list of FilterTerms to be applied when iterating over objects."));        

		// if true, include resource accoutns when performing account aggregation
		config.add(new AttributeDefinition(CONFIG_INCLUDE_RESOURCES, "boolean", 
		                                   "True if the connector should bring in accounts for the managed " + 
		                                   "resources as well as the IDM system users."));

		return config;
	}

	public List<Feature> getSupportedFeatures()
	{
		List<Feature> features = new ArrayList<Feature>();
		// Provisioning is the only feature reported.
		features.add(Feature.PROVISIONING);
		return features;
	}	

	//////////////////////////////////////////////////////////////////////
	//
	// Lighthouse SOAP - going against the idm servlet
	//
	//////////////////////////////////////////////////////////////////////

	public ResourceObject getObject(String objectType, String identity, Map<String,Object> options) 
                throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException
	{
	    ResourceObject obj = null;
	    LighthouseClient client = null;

	    // Schema lookup runs before getClient, so anything it throws leaves no session open.
	    Schema schema = getSchema(objectType);
	    try {
	        client = getClient();
	        Attributes<String,Object> view = getIDMObject(client, schema, options, identity);
	        // A null view means the search returned no results for this id.
	        if ( view == null ) {
	           throw new ObjectNotFoundException("Object [" + identity + " ] of type [" + schema.getNativeObjectType() + "].");
	        } 
	        // Here the view is the full user view keyed by paths, so the user object is built from
	        // mapped paths and the resource accounts are nested under its "accounts" attribute.
	        if ( isRawUserView(objectType) ) {
	            obj = buildWSUserObject(view, options);
	            // Don't forget to add the account objects
	            List<ResourceObject> accounts = buildAccountObjects(view, options);
	            // buildAccountObjects returns null when the view held no per-resource paths other
	            // than the server's own entry.
	            if ( accounts != null )
	                obj.setAttribute("accounts", accounts);	            
	        } else {
	            obj = buildObject(schema, view, options);
	        }	        
	    } finally {
	        // Logs out even when building fails, so each getObject call costs one login and one
	        // logout.
	        closeClient(client);
	        client = null;
	    }
	    
		return obj;
	}
	
	/**
	 * True only for a null or "account" type with includeResources set; for example, "group" gives
	 * false whatever the configuration says.
	 */
	private boolean isRawUserView(String objectType) {
	    return ( ( objectType == null ) || "account".equals(objectType) ) &&
	           getBooleanAttribute(CONFIG_INCLUDE_RESOURCES);	    
	}

	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options) 
	        throws ConnectorException
	{
        Schema schema = getSchema(objectType);
        // The iterator takes over this logged-in client and logs it out in its close method.
        LighthouseClient lh = getClient();
        try {
            return new IDMObjectIterator(schema, lh, filter, options);
        } catch (ConnectorException e) {
            // Construction runs the id search and can throw; no iterator then exists to close the
            // client, so it is logged out here before rethrowing.
            closeClient(lh);
            throw e;
        }
	}    	

	public void testConfiguration()
	        throws ConnectionFailedException, ConnectorException
	{
	    // The test reads the configured login user itself as an account, proving URL, credentials
	    // and search all work.
	    Schema schema = getSchema("account");
	    LighthouseClient client = null;
	    ResourceObject obj = null;
	    
	    try {
	        client = getClient();
	        // Use the "user" property in the configuration
	        String accountId = getRequiredStringAttribute("user");
	        // An empty options map makes getAttributeNames decide which attributes to request from
	        // the schema alone.
	        Attributes<String,Object> view = getIDMObject(client, schema, new HashMap<String,Object>() , accountId);
            obj = buildObject(schema, view, null);	        
	    } catch (GeneralException ex) {
	        throw new ConnectorException(ex);
	    } finally {
	        closeClient(client);
	        client = null;
	    }
	    
	    // Reached when the search found no object for the login user, since buildObject returns
	    // null for a null view.
	    if ( obj == null ) 
	       throw new ConnectorException("Test Failed.. Unable to fetch admin object.");
	}    	
	    
	private LighthouseClient getClient()
    throws ConnectorException {
	    // Each caller gets its own client and session; nothing is pooled.
	    LighthouseClient lhClient = new LighthouseClient();
	    login(lhClient);
	    return lhClient;
    }
	
	private void login(LighthouseClient client)
	        throws ConnectorException
	{
		try {    
		    // get a fresh login
            closeClient(client);
			// Routes the raw SOAP traffic to the debug log through SPMLMonitor.
			SOAPMonitor monitor = new SPMLMonitor();
            // Use the configured URL, user name and password to
            // authenticate against the idm system
			String url = getRequiredStringAttribute(CONFIG_URL);
			String accountId = getRequiredStringAttribute("user");
			String password = getEncryptedAttribute("password");		    
	        client.setUrl(url);
	        client.setUser(accountId);
	        client.setPassword(password);
	        client.setMonitor(monitor);			    
		    client.login();
		} catch (Exception ex )  {
	        throw new ConnectorException(ex);
	    }
	}
	
    private void closeClient(LighthouseClient client) {
        try {
            // Logout errors are logged and swallowed, so a finally block calling this cannot hide
            // the exception already in flight.
            if ( client != null ) client.logout();
        } catch (Exception e) {
            if ( log.isErrorEnabled() )
                log.error("while closing: " + e.getMessage(), e);            
        }        
    }
	
	private SpmlResponse sendRequest (LighthouseClient client, SpmlRequest request) 
	throws ConnectorException
    {
	    // Starts the retry count at zero; callers get the last response or a ConnectorException.
	    return sendRequest2(client, request, 0);
    }
    
    private SpmlResponse sendRequest2 (LighthouseClient client, SpmlRequest request, int retries)
    throws ConnectorException
    {
            SpmlResponse response = null;
            boolean needsRetry = false;
            
            try {
                // A null response is returned unchanged to the caller.
                response = client.request(request);
                // A failed response is retried only if it mentions a credential timeout and
                // retries remain; any other failure is thrown through throwResponseErrors.
                if (response != null && response.isFailure())
                {
                    // retry on some failures
                    if ( retries < MAX_RETRIES && isRetryable(response) )
                        needsRetry = true;
                    else                    
                        throwResponseErrors(response);
                }
            } catch (SpmlException ex) {
                // retry on these too
                if ( retries < MAX_RETRIES )
                    needsRetry = true;
                else
                    throw new ConnectorException(ex);
            }
            
            if ( needsRetry ) {
                if ( log.isWarnEnabled() ) {
                    log.warn("Retrying SPML request");
                    log.warn(request.getClass().getName());
                }
                
                // Logs in again on the same client before resending, since a timed-out session is
                // the retried case.
                login(client);

                // have to remove the session attribute 
                List atts = request.getOperationalAttributes();
                if ( atts != null ) {
                    ListIterator it = atts.listIterator();
                    while ( it.hasNext() ) {
                            Attribute att = (Attribute)it.next();
                         if ( "session".equals( att.getName() ) ) {
                        	 it.remove();
                         }	
                    }
                }
                // Recursion carries the count: after a timeout on attempts 0, 1 and 2, the call
                // with retries=3 throws if it fails again, otherwise its response is returned up
                // the chain.
                response = sendRequest2(client, request, retries+1);
            }                   
            
        
        return response;
    }    
    
    /**
     *  Messages: java.rmi.RemoteException: Remote Exception; nested exception is:
            	com.waveset.ui.rpc.soap.WSRemoteSOAPException: WSCredentialsTimeoutException : There was an error processing your request.

    com.waveset.ui.rpc.soap.WSRemoteSOAPException: WSCredentialsTimeoutException : There was an error processing your request.

    java.rmi.ServerException: Remote Exception
            	/get/remote error Remote Exception
     *
     */
    private boolean isRetryable(SpmlResponse response) {
        // Joins the error code, error message and extended messages into one space-separated
        // string and looks for the credential-timeout name in it; for example an error of null and
        // a message containing "WSCredentialsTimeoutException : ..." gives true.
        StringBuffer b = new StringBuffer();
        
        String error = response.getError();
        if ( error != null ) b.append(error);
        String msg = response.getErrorMessage();
        if ( msg != null ) b.append(" ").append(msg);
        List errors = response.getExtendedErrorMessages();
        if ( errors != null ) {
            for ( int i = 0 ; i < errors.size(); i++ ){
                msg = (String)errors.get(i);
                b.append(" ").append(msg);
            }
        }
        
        String all = b.toString();
        return ( all.indexOf("WSCredentialsTimeoutException") >= 0 );
    }
    
	private void throwResponseErrors(SpmlResponse response)
		throws ConnectorException
	{
		// Stays null while no error text has been found; the method throws only once it is
		// non-null.
		StringBuffer buf = null;

		// get all error messages and throw as one exception
		if (response.isFailure())
		{
			buf = new StringBuffer();
			String error = response.getError();
			buf.append("Failure: ");
			if (error != null)
				buf.append(error);
			else
				buf.append("unspecified error");
			buf.append("\n");
		}
		
		// The error message and extended messages are appended even for a response not marked
		// failed, so any such text makes the method throw.
		String msg = response.getErrorMessage();
		if (msg != null)
		{
			if (buf == null)
				buf = new StringBuffer();
			if (buf.length() > 0)
				buf.append("\n");
			buf.append(msg);
		}
		
		List errors = response.getExtendedErrorMessages();
		if (errors != null)
		{
			if (buf == null)
				buf = new StringBuffer();
			for (int i = 0 ; i < errors.size() ; i++)
			{
				msg = (String)errors.get(i);
				if (buf.length() > 0)
					buf.append("\n");
				buf.append(msg);
			}
		}
		
		if (buf != null)
		{
			// All collected texts go out as one exception, separated by newlines.
			throw new ConnectorException(buf.toString());
		}
	}

	/**
	 * Extract errors from the response and add them to the result.
	 */
	private void transferErrors(SpmlResponse response, ProvisioningResult result)
	{
		// Same sources as throwResponseErrors, but each text is added as its own error on the
		// result and nothing is thrown, so provisioning can go on with later requests.
		if (response.isFailure())
		{
			String error = response.getError();
			if (error != null)
				result.addError("Failure: " + error);
			else
				result.addError("Failure: unspecified error");
		}
		
		String msg = response.getErrorMessage();
		if (msg != null)
			result.addError(msg);
		
		List errors = response.getExtendedErrorMessages();
		if (errors != null)
		{
			for (int i = 0 ; i < errors.size() ; i++)
			{
				msg = (String)errors.get(i);
				result.addError(msg);
			}
		}
	}	

	//////////////////////////////////////////////////////////////////////
	//
	// Object Read Operations
	//
	//////////////////////////////////////////////////////////////////////

	public Attributes<String,Object> getIDMObject(LighthouseClient client, 
	                                              Schema schema, 
	                                              Map<String,Object> options,
	                                              String id) 
	                throws ConnectorException
    {
		Attributes<String,Object> view = null;
        // The object class decides what the server returns: the whole user view, a simple user, or
        // an admin role.
        String objectClass = null ;

        // figure out what type of object we are building
        if ( (schema != null) && ( ! "account".equals(schema.getObjectType()) )) {
            objectClass = schema.getNativeObjectType();
            if ( objectClass == null )
                objectClass = SPML_CLASS_GROUP;
        } else {
            // An account schema or a null schema starts from the simple user class;
            // includeResources overrides it with the full view, otherwise the schema's native type
            // wins if set.
            objectClass = SPML_CLASS_USER_SIMPLE;
            // If we want to multiplex both the resources and the IDM
            // user, search with the "IIQUserView" object class
            if ( getBooleanAttribute(CONFIG_INCLUDE_RESOURCES) )
                objectClass = SPML_CLASS_USER_VIEW;
            else if ( schema != null ) {
                String oc = schema.getNativeObjectType();
                if ( oc != null )
                    objectClass = oc;
            }
        }        
	    
		SearchRequest req = new SearchRequest();
        req.setOperationalAttribute(SPML_OBJECT_CLASS, objectClass);

		// The id is passed as search base, so at most the one named object should match.
		req.setSearchBase(id);
		
		// the search base selects the object, no filter needed
        if ( SPML_CLASS_USER_VIEW.equals(objectClass) ) {
            // With the view class the single "view" attribute brings back every path of the user
            // view.
            req.addAttribute("view");
        } else {
            // Otherwise only the names chosen by getAttributeNames are requested; with none, the
            // request lists no attributes and leaves the choice to the server.
            List<String> attrNames = getAttributeNames(schema, options);            
            if ( ( attrNames != null ) && ( attrNames.size() > 0 ) ) {
                req.setAttributes(attrNames);
            }
        }

		SearchResponse response = (SearchResponse)sendRequest(client, req);
		throwResponseErrors(response);

		// take the first result or NULL if none came back
		List results = response.getResults();
		// Only the first result is used; any others are ignored, and an empty result list leaves
		// the view null.
		if ( results != null && results.size() > 0 ) {
		    
		    view = new Attributes<String,Object>();
		    
    		SearchResult res = (SearchResult)results.get(0);
    		
    		// keep the identifier of the result
    		Identifier identifier = res.getIdentifier();
    		// Stored under "identifier", which an attribute of that same name later in the loop
    		// would overwrite.
    		view.put("identifier",identifier.getId());
    		    
    		List atts = res.getAttributes();
    		if ( atts != null ) {
                Iterator it = atts.iterator();
                while ( it.hasNext() ) {
                    Attribute att = (Attribute)it.next();
                    // Attributes arrive in server order, and a later attribute with a repeated
                    // name replaces the earlier value.
                    view.put(att.getName(), att.getValue());	
                }
    		}
		}

		return view;
	}	  

	private ResourceObject buildObject(Schema schema, 
	                                   Attributes<String,Object> view, 
	                                   Map<String,Object> options) 
		throws ConnectorException
	{
	    // A missing object yields null, which testConfiguration treats as a failed test.
	    if ( view == null ) 
	        return null;

		String identityAttribute = schema.getIdentityAttribute();
		    
		// The identity and display attribute values are cast to String, so the view must hold
		// strings or nulls under those names.
		String id = (String)view.get(identityAttribute);

		String displayAttribute = schema.getDisplayAttribute();
		String name = (String)view.get(displayAttribute);

		String type = schema.getObjectType();
		
		ResourceObject ro = new ResourceObject(id, name, type);
		
		Attributes<String,Object> attrs = buildAttributes(schema, view, options);

		ro.setAttributes(attrs);
		
		if ( log.isDebugEnabled() ) {
		    // toXml runs only under debug logging, so its cost is paid only then.
		    log.debug("ResourceObject [" + toXml(ro) + "]");
		}
		    
		return ro;
	}

	private Attributes<String,Object> buildAttributes(Schema schema, 
	                                                  Attributes<String,Object> view, 
	                                                  Map<String,Object> options) 
		throws ConnectorException
	{		
		Attributes<String,Object> attrs = null;

		List<String> attrNames = getAttributeNames(schema, options);
		// With no requested names the whole view is copied, including the "identifier" entry added
		// by getIDMObject.
		if ( attrNames == null || attrNames.size() == 0 ) {
            attrs = new Attributes<String,Object>(view);
		} else {
    		attrs = new Attributes<String,Object>();
    		
    		List<AttributeDefinition> defs = schema.getAttributes();
    		// Walks the schema's definitions in schema order; requested names that the schema does
    		// not define are never copied.
    		for ( AttributeDefinition def : defs ) {
    			
    	        String name = def.getName();
    		    if ( ! attrNames.contains(name) ) {
            		if ( log.isDebugEnabled() )
            		    log.debug("Filtering attribute [" + name + "]");
                    continue;
    		    }
    			
        		if ( log.isDebugEnabled() )
        		    log.debug("Building attribute [" + name + "] multi '" + def.isMultiValued() + "'");
        		    
        	    Object value = view.get(name);

        		if ( value != null ) {
        		    
        		    // A list value is coerced element by element and stays a list whatever the
        		    // definition says.
        		    if ( value instanceof List ) {
        		        List list = new ArrayList();
            		    for ( Object v : (List)value ) {
            		        list.add(coerceValue(def, v));
            		    }
        		        value = list;
        		    } else {
            		    value = coerceValue(def, value);
            		    // A single value on a multi-valued definition is wrapped: a string goes
            		    // through buildStringList, anything else through buildList.
            		    if ( def.isMultiValued() ) {
            		        if ( value instanceof String )
            		            value = buildStringList((String)value, true);
            		        else
            		            value = buildList(value);
            		    }    
        		    }
        		    
        			// Values that coerce to null are left out of the result.
        			if ( name != null && value != null )
        			    attrs.put(name, value);
        		} else {
        			if ( log.isDebugEnabled() )
        			    log.debug("Value for [" + name + "] not found!");
        		}	
    		}
		}
		
		return attrs;		
	}	
	
    private ManagedResource getWSUserResource() {
        
        // create the managed resource describing the IDM user
        // on first use
        Application app = getApplication();
        ProvisioningConfig config = app.getProvisioningConfig();    
        if ( config == null ) {
            config = new ProvisioningConfig();
            app.setProvisioningConfig(config);
        }

        ManagedResource res = config.getManagedResource(WSUSER_RESOURCE_NAME);
        if ( res == null ) {
            res = new ManagedResource();
            res.setName(WSUSER_RESOURCE_NAME);
            config.add(res);

            // Each entry pairs a user-view path with a short attribute name; compileUserRequest
            // looks entries up by the plan's attribute name and writes to the entry's getName().
            res.add(new ManagedResource.ResourceAttribute("accounts[Lighthouse].firstname", "firstname"));
            res.add(new ManagedResource.ResourceAttribute("accounts[Lighthouse].lastname", "lastname"));
            res.add(new ManagedResource.ResourceAttribute("accounts[Lighthouse].fullname", "fullname"));
            
            res.add(new ManagedResource.ResourceAttribute("waveset.email", "email"));
            res.add(new ManagedResource.ResourceAttribute("waveset.accountId", "accountId"));
            res.add(new ManagedResource.ResourceAttribute("waveset.id", "dbId"));
            res.add(new ManagedResource.ResourceAttribute("waveset.controlledOrganizations", "controlledOrganizations"));
            res.add(new ManagedResource.ResourceAttribute("waveset.organization", "organization"));
            res.add(new ManagedResource.ResourceAttribute("waveset.capabilities", "capabilities"));
            res.add(new ManagedResource.ResourceAttribute("waveset.adminRoles", "adminRoles"));
            res.add(new ManagedResource.ResourceAttribute("waveset.resources", "resources"));
            res.add(new ManagedResource.ResourceAttribute("waveset.resourceAssignments", "resourceAssignments"));
            res.add(new ManagedResource.ResourceAttribute("waveset.roles", "roles"));
            res.add(new ManagedResource.ResourceAttribute("waveset.disabled", "disabled"));
            res.add(new ManagedResource.ResourceAttribute("waveset.locked", "locked"));
                        
        }
        
        return res;
    }
	
    private ResourceObject buildWSUserObject(Attributes<String,Object> view, Map<String,Object> options) 
        throws ConnectorException
    {    
    	ResourceObject obj = null;
		
    	view.getString("waveset.id");
    	// The account id becomes the identity; no display name is set and the type is "account".
    	String name = view.getString("waveset.accountId");    	
    	obj = new ResourceObject(name, null, "account");
        ManagedResource res = getWSUserResource();
        // transferAttributes fills the object from the view through the managed resource's
        // mappings.
        transferAttributes(res, view, obj);    		

    	return obj;
    }
    
    /**
     * Build one account object per resource from the view attributes
     * of the form "accounts[resource].attribute".
     */
    private List<ResourceObject> buildAccountObjects(Attributes<String,Object> view, Map<String,Object> options) 
        throws ConnectorException 
    {
    	// Returned as null when no per-resource paths are found; otherwise a list holding only the
    	// accounts that received an identity.
    	List<ResourceObject> result = null;
    	
    	// collect the accounts into objects keyed by the resource name
    	Map<String,ResourceObject> accounts = new HashMap<String,ResourceObject>();

    	// process all attributes of the form "accounts[dengine].status"
    	Iterator<Map.Entry<String,Object>> entries = view.entrySet().iterator();
    	while ( entries.hasNext() ) {
    		Map.Entry<String,Object> entry = entries.next();
    		String path = entry.getKey();
    		Object value = entry.getValue();
    		
    		String resource = getViewResourceName(path);
    		String attribute = getViewAttributeName(path, resource);

    		// The server's own account entry is skipped because buildWSUserObject already covers
    		// it.
    		if ( "Lighthouse".equals(resource) ) 
    		    continue;
    		
    		if ( resource != null && attribute != null ) {
    		    
        		// see if we can dig up a better connection between this
        		// resource name out view and the IIQ resource name
        		ManagedResource resdef = getManagedResource(resource);

    			// Accounts are grouped by resource name, so every path of one resource lands on
    			// the same object.
    			ResourceObject account = accounts.get(resource);
    			if ( account == null ) {
    				account = new ResourceObject();
    				account.setObjectType("account");
    				accounts.put(resource, account);

    				// remember what the resource name is for the aggregator
    				// to recalculate link attributes
    				String appname = resource;
    				// The recorded source application is the managed resource's local name when
    				// set, else the raw resource name from the path.
    				if ( resdef != null && resdef.getLocalName() != null )
    				    appname = resdef.getLocalName();
    				account.setAttribute("IIQSourceApplication", appname);

    		    }
    		
    			// If the path element is "accountId" then the value fills
    			// in the account identity
    			if (ATT_ACCOUNT_ID.equals(attribute)) {
    				// A null accountId is ignored, leaving the account without identity so it is
    				// dropped below.
    				if ( value != null ) {
        			    account.setIdentity(value.toString());
        			    account.setAttribute(attribute,  value);
    				}	
    			} else {

    			    // Target name rules: a declared remote attribute maps to its local name; an
    			    // undeclared one is dropped only if the resource declares attributes at all;
    			    // with no managed resource the view name is kept.
    			    String destName = attribute;
                    if ( resdef != null ) {
                        ManagedResource.ResourceAttribute rat = 
                            resdef.getRemoteResourceAttribute(attribute);
                        if ( rat == null ) {
                            if ( resdef.hasResourceAttributes() ) {
                                // something undeclared, ignore it 
                                if ( log.isDebugEnabled() ) 
                                    log.debug("Supressing attribute: " + attribute);
                                destName = null;
                            } 
                        } else if ( rat.getLocalName() != null ) {
                            destName = rat.getLocalName();
                        }
                    }
        
                    if ( destName != null )
        			  account.setAttribute(destName, value);                     
    			}	
    		}	    		
    	}

    	// transfer to the final result
    	if ( accounts.size() > 0 ) {
    		result = new ArrayList<ResourceObject>();
    		// Result order follows HashMap iteration, not the order of paths in the view.
    		for ( ResourceObject obj : accounts.values() ) {
    		    if ( obj.getIdentity() != null )
    		        result.add(obj);
    		    else
    		        log.error("Extracted account object with no identity");
    		}
    	}
    	
    	return result;
    }
    
    /**
     *  /Sets/id:       "Sets"
     *  /accounts[LDAP]:       "LDAP"
     *  /accounts[IDM].id:       "IDM"
     * 
     * /accounts[LDAP].id:       "LDAP"
     * /accounts[LDAP].__SUNIDENTITYENTITLEMENTS:       "entitlement1"
     */
    private String getViewResourceName(String path) {
	    // Parses the name between "accounts[" and the closing bracket, or between quotes when
	    // quoted; for "accounts[LDAP].id" start is 9, the scan stops at ']' at 13, giving "LDAP".
	    String resname = null;
	    String prefix = "accounts["; // not "_view." - this already been chopped!
	    
	    // may be "accounts[LDAP]" or "accounts["LDAP"]"
	    if ( path != null && path.startsWith(prefix) ) {
            int max = path.length();
            int start = prefix.length();
            char endchar = ']';
            // A quoted form like accounts["A]B"].x skips the quote and ends at the next quote, so
            // a name containing ']' still parses as "A]B".
            if ( path.charAt(start) == '\"' ) {
                endchar = '\"';
                start++;
            }    
            int end = start;
            
            while ( end < max && path.charAt(end) != endchar )
                end++;
            
	    	// No closing character before the end leaves the name null and logs the path as
	    	// malformed.
	    	if ( end < max )
	    		resname = path.substring(start, end);
	    	else if ( log.isErrorEnabled() )
	    		log.error("Malformed view path: " + path);
	    }

	    return resname;
	}
	
	private String getViewAttributeName(String path, String resource) {
	    // Returns everything after the first '.' following the resource name; for
	    // "accounts[LDAP].id" the name ends at 13, the '.' is at 14 and "id" is returned.
	    String attname = null;
	    if ( resource != null ) {
	        // must be past the close of the resource name
	        int start = path.indexOf(resource);
	        // The name is found with indexOf, so the first occurrence of the text in the path is
	        // the one used.
	        if ( start < 0 ) {
	            if ( log.isErrorEnabled() )
	                log.error("Malformed view path: " + path);
	        } else {
                // should be point to ']' or '"'
                int max = path.length();
                start += resource.length();
                // find the '.' of the expected ".fullname"
	            while ( start < max && path.charAt(start) != '.' )
	                start++;
	            
	            // move passed the end char
	            if ( start < max ) {
	                start++;
	                if ( start < max )
	                    attname = path.substring(start);
                    else if ( log.isErrorEnabled() )
                        log.error("Malformed view path: " + path);	            	                
	            }
	            
	        }    
	    }
	    return attname;
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Iterator support
	//
	//////////////////////////////////////////////////////////////////////

	protected class IDMObjectIterator extends AbstractObjectIterator
	{
		/**
		 * Options are passed unchanged to getIDMObject and the build methods for each fetched id.
		 */
		private Map<String,Object> _options;
		private Filter _filter;		
		private LighthouseClient _client;
		/**
		 * Ids collected by the initial search; stays null when the search found none, which ends
		 * iteration at once.
		 */
		private Iterator<String> _accountIds;
		/**
		 * Start of the current timing block that printProgress reports and resets.
		 */
		private Date _blockStart;
		private int _processed;
        /**
         * One-object lookahead filled by hasNext or next and cleared when next hands it out.
         */
        private ResourceObject _nextObject;
        /**
         * Account objects from the last multiplexed user view, handed out before the next id is
         * fetched.
         */
        private List<ResourceObject> _queue;
        private boolean _multiplexing;
        /**
         * Incremented once per fetch of a new user, not for queued accounts, so the first user and
         * its accounts carry "1" and the next user "2".
         */
        private int _multiplexId;
        /**
         * True when the first requested attribute is "name", in which case only identities are
         * returned and no per-id search is sent.
         */
        private boolean _nameOnly;
        
		public IDMObjectIterator(Schema schema, LighthouseClient client, 
								 Filter filter, 
	                             Map<String,Object> options) 
			throws ConnectorException
		{
			super(schema);
			
			_client = client;
			_options = options;
			_filter = filter;
			_multiplexing = getBooleanAttribute(CONFIG_INCLUDE_RESOURCES);
			 
            // Only the first entry of "attributeNames" is checked; other entries do not affect
            // name-only mode.
            if ( options != null ) {
                Object obj = _options.get("attributeNames");
                if ( obj instanceof List ) {
                    List list = (List)obj;
                    if ( list.size() > 0 ) {
                        obj = list.get(0);
                        _nameOnly = "name".equals(obj);
                    }
                }
            }
            // All ids are read during construction, so a failed search throws out of the
            // constructor and iterateObjects closes the client.
            loadObjectNames();	
            
		}

		private void loadObjectNames()
	        throws ConnectorException
		{
			try {				
    		    Date loadStart = new Date();
    		    		    
    			// Set when the configuration maps the native type to a list class, which changes
    			// how ids are read from the response.
    			boolean usingListView = false;                

    			SearchRequest request = new SearchRequest();
    	        String objectClass = _schema.getNativeObjectType();
                if ( objectClass != null )  {
                    // A configuration value named "<native type>.listClass" replaces the search
                    // class; ids are then read from the "objectList" attribute of the first result
                    // instead of from result identifiers.
                    String alt = getStringAttribute(objectClass + ".listClass");
                    if ( alt != null ) {
                        objectClass = alt;
                        usingListView = true;
                    }
                }
    			request.setOperationalAttribute(SPML_OBJECT_CLASS, objectClass);

                // do we filter out unapproved users
                if ( getSchema().getObjectType().equals("account") ) { 
                    boolean onlyAdmins = getBooleanAttribute(CONFIG_INCLUDE_ONLY_ADMINS);                    
                    if ( onlyAdmins ) {
                        FilterTerm term = new FilterTerm("equalityMatch");
                        term.setName("hasCapabilities");
                        term.setValue("true");
                        request.addFilterTerm(term);
                    }	
                }
                
                // Add any additional filter terms to the search request
                String filterRule = getStringAttribute(CONFIG_FILTER_TERM_RULE);
                // The rule gets the application and schema in its context; a non-List result is
                // ignored and non-FilterTerm elements are skipped.
                if ( filterRule != null ) {
                    HashMap<String,Object> ctx = new HashMap<String,Object>();
                    ctx.put("application", getApplication());
                    ctx.put("schema", _schema);
                    Object filters = runRule(filterRule, ctx);
                    if ( filters != null && filters instanceof List) {
                        // We are expecting a list of filter terms, anything
                        // else in the list is skipped
                        List filterList = (List)filters;
                        for ( int i = 0 ; i < filterList.size() ; i++ ) {
                            Object filter = filterList.get(i);
                            if ( filter != null && filter instanceof FilterTerm ) {
                                FilterTerm term = (FilterTerm)filter;
                                request.addFilterTerm(term);
                            }
                        }                        
                    }
                }
                
                // Only the name is requested here; full attributes are fetched per id later in
                // fetchNext.
                request.addAttribute("name");

                SearchResponse response = (SearchResponse)sendRequest(_client, request);
    			if ( response == null )
    				throw new ConnectorException("Search response was null!");
    			// Error texts in the response are raised before results are read.
    			response.throwErrors();   

    			List<SearchResult> results = response.getResults();
    			if ( results == null )
    				throw new ConnectorException("SPML request to Lighthouse did not return any search results." +
    			                                 " RequestXML: " + request.toXml());
	
    			// The normal basic basic search result will be a list of ids
    			// in the identifiers of a container of searchresults
    			// The sun idm view of object list is all the attributes of the
    			// object set.  The current Attributes/SearchResult and 
    			// Attribute/SearchResults are not up to the task of
    			// dealing with this in a broad way, but we
    			// should be able retrieve a single atribute of type list of strings
    			// for the new "objectlist"
    			//
    			List<String> acctids = new ArrayList<String>(); 
    			// In the normal search each result's identifier becomes one id.
    			if ( !usingListView ) {
    			    for ( SearchResult result : results ) {
                        Identifier identifier = result.getIdentifier();
                        acctids.add(identifier.getId());    			    
    			    }    
    			} else {
                    SearchResult res = null;
    			    if ( results.size() > 0 ) {
    			        res = results.get(0);
    			    }    
    			    // With the list view the id list comes whole from the "objectList" attribute;
    			    // if no such attribute exists the list stays empty.
    			    if ( res != null ) {
    			            
                        List attrs = res.getAttributes();
    		    		Iterator it = attrs.iterator();
    		    		while (it.hasNext() ) {
    		    		    Attribute att = (Attribute)it.next();
    		    		    String attrName = att.getName();
    		    		    if ( ( attrName != null ) && 
    		    		         "objectList".compareTo(att.getName()) == 0 ) {
    		    		         List objList = (List)att.getValue();
    		    		         acctids = objList;
    		    		    }    
    		    		}
                    }
    			}
    			
	
    			// An empty id list leaves _accountIds null, so fetchNext returns null on its first
    			// call.
    			if ( acctids.size() > 0 ) {
    			    
    				_accountIds = acctids.iterator();
    				if (log.isDebugEnabled())
    					log.debug("Number accountIds fetched: " + acctids.size());
    			}	 
    			
        	    if ( log.isInfoEnabled() ) {
        	        try {
                        log.info ("Initial Object Read... Number of ids read from idm [" 
        	                       + acctids.size() + "] in " + 
        	                       Util.computeDifference(loadStart,new Date()));
        	        } catch (GeneralException e) {
                        log.error( e.getMessage() , e);            
                    }
        	    }
        	    
                _blockStart = new Date();                
                
			}	catch (Exception e) {
			    // Every exception, including a ConnectorException from sendRequest, is wrapped
			    // once more here, with the original as cause.
			    throw new ConnectorException(e);
			}
		}

        public boolean hasNext()
        {
            // Caching the fetched object means repeated hasNext calls do not move forward.
            if (_nextObject == null)
                _nextObject = getNext();
            return (_nextObject != null);
        }
        
        public ResourceObject next()
        {
            // next also works without a preceding hasNext, fetching on demand.
            if (_nextObject == null)
                _nextObject = getNext();
            if (_nextObject == null)
                throw new NoSuchElementException("No more matching elements.");
            
            ResourceObject obj = _nextObject;
            _nextObject = null;
            
            return obj;
        }

		private ResourceObject getNext()
		{
		    ResourceObject obj = null;
		    
			try {
			    // Queued accounts of the current user are handed out first, one per call, before
			    // the next id is read.
			    if ( _queue != null && _queue.size() > 0 ) {
			        obj = _queue.remove(0);
			    } else {
			        _multiplexId++;
			        obj = fetchNext();    
			    }
			    
                if ( obj != null && _multiplexing ) {
                    // Only in multiplexed mode is the counter attached, letting the user object
                    // and its accounts be matched up.
                    String mid = Util.itoa(_multiplexId);
                    obj.setAttribute("IIQMultiplexIdentity", mid);
                }    			    
			    
			} catch (Exception e) {
				// Iterator methods cannot throw checked exceptions, so any failure surfaces as a
				// RuntimeException.
				throw new RuntimeException(e);
			}

			return obj;
		}

		/**
		 * return the next matching user ResourceObject.
		 */
		private ResourceObject fetchNext()
			throws Exception
		{
			ResourceObject obj = null;

			// no ids are loaded when the search came back empty
			while ( obj == null && _accountIds != null && _accountIds.hasNext() ) {
		        String id = _accountIds.next();
		        
				if (log.isDebugEnabled())
					log.debug("Fetching [" + id + "]");

		        // Name-only mode builds an identity-only account from the id, and the loop ends
		        // because obj is now set.
		        if ( _nameOnly ) {   		            
		            obj = new ResourceObject();
		            obj.setIdentity(id);
		            obj.setObjectType("account");
		            // avoid the communication overhead
		            continue;
		        }
		        
		        // One search per id, over the iterator's own logged-in client.
		        Attributes<String,Object>  userView = getIDMObject(_client, _schema, _options, id);
				if (log.isDebugEnabled())
				{
				    if (userView == null)
				        log.debug("UserView view [NULL].");
				    else
				        log.debug("UserView view [" + toXml(userView) + "]");
				}		        	        

				
                
			    if ( userView == null ) {
                    if ( log.isWarnEnabled() )
                        log.warn("Previously fetched user id no longer valid: " + id);
                    continue;  			        
			    }

			    if ( !_multiplexing ) {
			        obj = buildObject(_schema, userView, _options);   
			    } else {
                    obj = buildWSUserObject(userView, _options);
                    // The queue is replaced with this user's accounts; getNext calls fetchNext
                    // only once the queue is empty, so no queued objects are lost.
                    _queue = buildAccountObjects(userView, _options);
			    }
			}	

		    return obj;
		}

		protected void printProgress()
		{
    	    if ( log.isInfoEnabled() ) {
    	        try {
                    // Logs when the count is a multiple of 1000, including zero, then starts a new
                    // timing block.
                    if ( _processed % 1000 == 0 ) {
                        log.info("Processing " + 
                                 _processed + " " +
                                 Util.computeDifference(_blockStart,new Date()));

                        _blockStart = new Date();
                    }
    	        } catch (GeneralException e) {
                    log.error( e.getMessage() , e);            
                }
    	    }    			    		    
		}

        public void close()
        {
            // Further fetches stop once the lookahead and queue are drained; account objects
            // already queued can still be returned.
            _accountIds = null;
            // Ends the session opened in iterateObjects.
            closeClient(_client);
            _client = null;
        }
		    
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Provisioning
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Translate the plan into SPML requests and send them to IDM.
	 */
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException
	{
		// Stays "queued" unless a send fails, in which case result.fail() is called on it.
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("queued");

		// A null plan returns the queued result without contacting the server.
		if (plan != null)
		{
			// The plan must name the IDM user; every request below is addressed to this identity.
			String nativeId = getMetaUserName(plan);
			if (nativeId == null)
				throw new ConnectorException("Missing IDM system identity");

			LighthouseClient client = null;

			try {
			    
			    client = getClient();

			    // Target user and request caches are reset here, so helpers that read them, like
			    // addPasswordRequest, must run after this point.
			    _spmlTargetUser = nativeId;
			    _spmlAdd = null;

    			_spmlModify = new ModifyRequest();
    		    _spmlModify.setIdentifier(nativeId);
    			// The modify request targets the full user view class so paths like
    			// "accounts[X].attr" and "waveset.locked" resolve.
    			_spmlModify.setOperationalAttribute(SPML_OBJECT_CLASS, SPML_CLASS_USER_VIEW);
    			_spmlDeletes = new ArrayList<String>();
    			_spmlEnables = new ArrayList<String>();
    			_spmlDisables = new ArrayList<String>();
    			_spmlPasswords = new ArrayList<ExtendedRequest>();
    
    			// Compiling happens before anything is sent, so an exception here, such as a
    			// missing application name, means no request goes out.
    			compilePlan(plan, result);
    
    			// Each send records its failure on the result but does not stop later sends; the
    			// add goes first so the user exists for what follows.
    			if (_spmlAdd != null)
    				sendRequest(client, _spmlAdd, result);
    		    
    			if (_spmlModify.getModifications() != null)
    				sendRequest(client, _spmlModify, result);
    			
    			if (_spmlDeletes.size() > 0)
    			{
    			    boolean useDeleteRequest = false;
    			    
    				if ( useDeleteRequest ) {
    					DeleteRequest req = new DeleteRequest();
    					req.setIdentifier(nativeId);
    					req.setOperationalAttribute(SPML_OP_ACCOUNTS, _spmlDeletes);
    					sendRequest(client, req, result);
    				} else {
    					ExtendedRequest req = new ExtendedRequest();
    					req.setOperationIdentifier("deleteUser");
    					req.setAttribute("accountId", nativeId);
    					// The resource names are joined by Util.listToCsv into one deleteUser
    					// request for all of them.
    					req.setAttribute("accounts", Util.listToCsv(_spmlDeletes));
    					sendRequest(client, req, result);
    				}
    			}
    
    			if (_spmlEnables.size() > 0) {
    				ExtendedRequest req = new ExtendedRequest();
    				req.setOperationIdentifier("enableUser");
    				req.setAttribute("accountId", nativeId);
    				req.setAttribute("accounts", Util.listToCsv(_spmlEnables));
    				sendRequest(client, req, result);
    			}
    
    			if (_spmlDisables.size() > 0) {
    				ExtendedRequest req = new ExtendedRequest();
    				req.setOperationIdentifier("disableUser");
    				req.setAttribute("accountId", nativeId);
    				req.setAttribute("accounts", Util.listToCsv(_spmlDisables));
    				sendRequest(client, req, result);
    			}
    			
    			// Password changes go last, one request each.
    			for (ExtendedRequest req : _spmlPasswords)
    				sendRequest(client, req, result);
			
			} finally {
			    // The client is logged out even if a send throws; the cached request fields are
			    // left as they are until the next provision call.
			    closeClient(client);    
			}			
		}

		return result;
	}	

	/**
	 * Send an SPML request to Lighthouse and extract error messages.
	 * Return true if the operation failed.
	 */
	private boolean sendRequest(LighthouseClient client, SpmlRequest request, ProvisioningResult result)
	{
		// Returns true on failure; both failed responses and exceptions are turned into errors on
		// the result rather than thrown.
		boolean fail = false;
		try
		{
			SpmlResponse response = sendRequest(client, request);
			if (response != null && response.isFailure())
			{
				result.fail();
				transferErrors(response, result);
				fail = true;
			}
		}
		catch (ConnectorException ex)
		{
			result.fail();
			result.addError(ex.toString());
			fail = true;
		}

		return fail;			
	}

	/**
	 * The main conversion engine from the plan to the SPML request document.
	 */
	private void compilePlan(ProvisioningPlan plan, ProvisioningResult result)
		throws ConnectorException
	{
		// Each account request is routed by application name: the "IdentityManager" resource or
		// this connector's own application compiles against the IDM user, any other against a
		// resource account.
		List<ProvisioningPlan.AccountRequest> accounts = plan.getAccountRequests();
		if ( accounts != null ) {
			for (  ProvisioningPlan.AccountRequest account : accounts ) {
			    
				String appname = account.getApplication();
				if (appname == null)
					throw new ConnectorException("Missing application name");

				// either the SunIDM system or one of the resources
                if ( appname.equals(WSUSER_RESOURCE_NAME) || 
                     appname.equals( getApplication().getName() ) )                     
					compileUserRequest(plan, account, result);
				else
					compileAccountRequest(plan, account, result);
			}
		}
	}	

	/**
	 * Compile an account request for the native IDM user.
	 */
	private void compileUserRequest(ProvisioningPlan plan, ProvisioningPlan.AccountRequest account, ProvisioningResult result) 
		throws ConnectorException
	{
		// A request with no operation is treated as Modify.
		AccountRequest.Operation op = account.getOperation();
		if (op == null)
			op = AccountRequest.Operation.Modify;

	    ManagedResource res = getWSUserResource();
		
		// Delete, Disable and Enable of the IDM user add the server's own "Lighthouse" entry to
		// the matching list; provision joins it with any resource names into one request per list.
		if (op == AccountRequest.Operation.Delete) {
            _spmlDeletes.add("Lighthouse");
		} else if (op == AccountRequest.Operation.Disable) {
		    boolean useModify = false;
			if (useModify) {
				String path = "waveset.disabled";
				Modification m = new Modification(path, "true");
				m.setOperation("replace");
				_spmlModify.addModification(m);
			} else {
				_spmlDisables.add("Lighthouse");
			}
		} else if (op == AccountRequest.Operation.Enable) {
		    boolean useModify = false;
			if (useModify) {
				String path = "waveset.disabled";
				Modification m = new Modification(path, "false");
				m.setOperation("replace");
				_spmlModify.addModification(m);
			} else {
				_spmlEnables.add("Lighthouse");
			}
		} else if (op == AccountRequest.Operation.Lock) {
			// Lock and Unlock replace "waveset.locked" in the single modify request.
			String path = "waveset.locked";
			Modification m = new Modification(path, "true");
			m.setOperation("replace");
			_spmlModify.addModification(m);		
		} else if (op == AccountRequest.Operation.Unlock) {
			String path = "waveset.locked";
			Modification m = new Modification(path, "false");
			m.setOperation("replace");
			_spmlModify.addModification(m);		
		} else {
			// if this is a create we are adding, otherwise this is an error
			if (op == AccountRequest.Operation.Create) {
				// Only the first Create builds an add request; later ones in the same plan are
				// logged and ignored.
				if ( _spmlAdd != null ) {
					log.error("Ignoring extra Create request for IDM user");
				} else {
					// The account's own native identity is preferred, then the plan's; with
					// neither, no add request is made and attributes fall through to
					// modifications.
					String accountId = account.getNativeIdentity();
					if ( accountId == null )
						accountId = plan.getNativeIdentity();
	
					if ( accountId == null )	
						log.error("Missing account id");
					else {
						_spmlAdd = new AddRequest();
						_spmlAdd.setIdentifier(accountId);
					}	
				}	
			}

			// prefix to be added to attribute names in the account request
            String viewPrefix = getViewPrefix("Lighthouse");
			List<AttributeRequest> atts = account.getAttributeRequests();
			if (atts != null)
			{
				for (AttributeRequest att : atts) {

	                String name = att.getName();

	                String viewName=null;
	                ManagedResource.ResourceAttribute ratt = res.getResourceAttribute(name);
	                if ( ratt != null ) {
	                    // A managed-resource entry wins, and its view name is used as the path.
	                    viewName = ratt.getName();
	                } else if ( "password".equals(name) ) {
	                    // just pass the password along
	                    // this is stored at "password.password" in the user view
	                	if ( _spmlAdd == null ) {
	                		addPasswordRequest("Lighthouse", att.getValue());	
	                	} else {
	    				 	_spmlAdd.setAttribute("password.password", att.getValue());	                		
	                	}
	                } else if ( ! name.startsWith(viewPrefix) ) {
	                    // viewName stays null for the password, so it is not also written as an
	                    // ordinary attribute.
	                    viewName = viewPrefix + name;
	                } else {
	                	if ( log.isWarnEnabled() )
	                		log.warn("Passing undefined WSUser attribute: " + name);
                        viewName = name;	                	                
	                }

	                // remember to ignore anything filtered
	                if ( viewName != null ) {
	                	// The choice depends on whether any add request exists, not on this
	                	// request's operation, so once a Create has been compiled later attribute
	                	// requests for the user also go into the add.
	                	if ( _spmlAdd != null ) {
	        				 _spmlAdd.setAttribute(viewName, att.getValue());	                		
	                	} else {
	                		addModification(att, viewName);		                				    
	                	}
	                }    
				}
			}
		}
	}		
	

	/**
	 * Compile an account request for an appliaction.
	 */
	private void compileAccountRequest(ProvisioningPlan plan, ProvisioningPlan.AccountRequest account, ProvisioningResult result) 
		throws ConnectorException
	{

		// The plan's application name, used for the managed resource lookup and for password
		// requests.
		String appname = account.getApplication();

		AccountRequest.Operation op = account.getOperation();
		if (op == null)
			op = AccountRequest.Operation.Modify;

		// see if we can dig up a better connection between this
		// resource name out view and the IIQ resource name
		// the view name is the key for the LH attributes
		// the admin name is the top level "resources" name that
		// is reported as the object link
		ManagedResource resdef = getManagedResource(appname);
		// The managed resource's resource name replaces the application name in view paths and
		// operation lists; for application "AD" with no managed resource, paths start with
		// "accounts[AD].".
		String resname = appname;
		if ( resdef != null )
            resname = resdef.getResourceName();
		
		// prefix to be added to attribute names in the account request
		String viewPrefix = getViewPrefix(resname);

		if (op == AccountRequest.Operation.Delete) {
		    boolean useModify = false; 
			if (useModify) {
				String path = viewPrefix + "delete";
				Modification m = new Modification(path, "true");
				m.setOperation("replace");
				_spmlModify.addModification(m);
			} else {
				// Delete, Disable and Enable add the resource name to the lists sent as single
				// requests in provision.
				_spmlDeletes.add(resname);
			}
		} else if (op == AccountRequest.Operation.Disable) {
		    boolean useModify = false;
			if (useModify) {
				String path = viewPrefix + "disabled";
				Modification m = new Modification(path, "true");
				m.setOperation("replace");
				_spmlModify.addModification(m);
			} else {
				_spmlDisables.add(resname);
			}
		} else if (op == AccountRequest.Operation.Enable) {
		    boolean useModify = false;
			if (useModify) {
				String path = viewPrefix + "disabled";
				Modification m = new Modification(path, "false");
				m.setOperation("replace");
				_spmlModify.addModification(m);
			} else {
				_spmlEnables.add(resname);
			}
		} else if (op == AccountRequest.Operation.Lock) {
			// Lock and Unlock are only logged for resource accounts; nothing is sent.
			if ( log.isErrorEnabled() )  
			    log.error(op.toString() + " not supported for accounts");
		} else if (op == AccountRequest.Operation.Unlock) {
            if ( log.isErrorEnabled() )  
                log.error(op.toString() + " not supported for accounts");
        } else {
			// if this is a create we are adding, otherwise this is an error
			if (op == AccountRequest.Operation.Create) {
			    // Create sets "accounts[res].accountId" and adds the resource to
			    // "waveset.resources", both through the user's single modify request.
			    String accountId = account.getNativeIdentity();
			    if ( accountId == null )
			        log.error("Missing account id");
			    else
                    addModification(viewPrefix + ATT_ACCOUNT_ID, accountId);      
         	    // add the resource to the user's resource list
				Modification m = new Modification("waveset.resources", resname);
				m.setOperation("add");
				_spmlModify.addModification(m);				    
			}

			List<AttributeRequest> atts = account.getAttributeRequests();
			if (atts != null) {
                
    			for (AttributeRequest att : atts) {

    			    String name = att.getName();
                    
    			    String viewName=null;
    			    boolean noPrefix = false;
    			    
                    ManagedResource.ResourceAttribute ratt = null;
                    // Passwords become separate change requests addressed by the plan's
                    // application name.
                    if ( "password".equals(name) ) { 
                        // just pass the password along
                        addPasswordRequest(appname, att.getValue());
                    } else {
                        if ( resdef != null )
                            ratt = resdef.getResourceAttribute(name);
                        
                        // A declared attribute uses its view name; an undeclared one is dropped
                        // only when the resource declares attributes at all, otherwise its plan
                        // name is used as is.
                        if ( ratt != null  ) {
                            viewName = ratt.getName();
                        } else {
                            if ( ( resdef != null ) && resdef.hasResourceAttributes() )  {
                                // undeclared attributes are skipped
                                if ( log.isWarnEnabled() )
                                    log.warn("Undeclared attribute in plan: " + name);
                            } else {
                                viewName = name;    
                            }    
                        } 
                    }
                    
                    // remember to ignore anything filtered
                    if ( ( viewName != null ) && !viewName.equals(ATT_ACCOUNT_ID) ) {
                        String path = noPrefix ? viewName : viewPrefix + viewName;
                        addModification(att, path);    
                    }    
    			}
			}
		}
	}

	private void addPasswordRequest(String resource, Object value) 
	   throws ConnectorException 
    {
	    // A null value sends a null password; any other non-string value throws, which aborts
	    // compiling before anything is sent.
	    String password = null;
	    if ( value instanceof String )
	        password = (String)value;
	    else if ( value != null )
	        throw new ConnectorException("Password value not a string");

	    ExtendedRequest req = new ExtendedRequest();
        req.setOperationIdentifier("changeUserPassword");
        // The account id comes from the per-call target user, so this works only after provision
        // has set it.
        req.setAttribute("accountId", _spmlTargetUser);
        req.setAttribute("password", password);
        req.setAttribute("accounts", resource);
            	        
        _spmlPasswords.add(req);
	}
		
	private String getViewPrefix(String resource ) {
        // For example "LDAP" gives "accounts[LDAP].".
        return getViewPrefix("accounts", resource);	    
	}

    private String getViewPrefix(String start, String resource ) {
        // The resource must be non-null because indexOf is called on it.
        String prefix = null;
        
        // quote resource names containing ']'
        if ( resource.indexOf("]") < 0 ) {
            prefix = start + "[" + resource + "].";
        } else {
            prefix = start + "[\"" + resource + "\"].";
        }
        
        return prefix;
     
    }	
	
	private void addModification(ProvisioningPlan.AttributeRequest att, String path) 
	{
		// have to translate the SPML operaitons to Modification operations
		ProvisioningPlan.Operation op = att.getOperation();
		String spmlOp = null;

		if ( op == ProvisioningPlan.Operation.Set )
			spmlOp = "replace";
		else if ( op == ProvisioningPlan.Operation.Add )
			spmlOp = "add";
		else if ( op == ProvisioningPlan.Operation.Remove )
			spmlOp = "delete";
		else if (log.isErrorEnabled()) 
		    log.error("Unsupported operation: " + op.toString());

		if ( spmlOp != null ) {
			Modification m = new Modification(path, att.getValue());
			m.setOperation(spmlOp);
			// Attribute changes always go into the single user modify request, even when an add
			// request was also compiled.
			_spmlModify.addModification(m);
		}
	}


    private void addModification(String path, Object value) 
	{

			// Used for values that must be overwritten outright, such as the account id on Create.
			Modification m = new Modification(path, value);
			m.setOperation("replace");
			_spmlModify.addModification(m);
	}	
	
    public Application getProxiedApplication(String name, Map<String, Object> options) throws ConnectorException {
        
        
        // Builds a minimal in-memory application for a resource seen in the view: the given name,
        // a fixed type, and one account schema keyed by accountId; nothing is read from the
        // server.
        Application app = new Application();
        app.setName(name);
        app.setType("Unknown IDM Resource");
        Schema schema = new Schema();
        
        schema.setObjectType("account");
        schema.setIdentityAttribute("accountId");
        app.addSchema(schema);

        return app;
        
    }
	
    
    /**
     * Installed on each client in login; it only forwards payloads to the debug log and keeps no
     * listeners.
     */
    private class SPMLMonitor implements SOAPMonitor {

        public void addListener(SOAPMonitorListener listener) {
            // don't really need this
        }

        public void removeListener(SOAPMonitorListener listener) {
            // don't really need this
        }

        /**
         * Outgoing SPML documents are logged in full at debug level.
         */
        public void send(String payload) {
            // this is a SPML command
            if ( log.isDebugEnabled() )
                log.debug("SPML Send:\n" + payload);
        }

        /**
         * Incoming SPML responses are logged in full at debug level.
         */
        public void receive(String payload) {
            // this is a SPML status
            if ( log.isDebugEnabled() )
                log.debug("SPML Receive:\n" + payload);
        }

        /**
         * Client trace output is logged at debug level.
         */
        public void trace(String payload) {
            if ( log.isDebugEnabled() )
                log.debug("SPML Trace:\n" + payload);
        }	    
	}
}
