package branobex.integration.oim;

import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.connector.AbstractConnector;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.integration.RequestResult;
import branobex.integration.RestClient;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.IntegrationConfig;
import branobex.object.Link;
import branobex.object.ManagedResource;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.QueryOptions;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector implementation which communicates 
 * with an Oracle Identity Manager (OIM) server via REST. 
 */

public class OIMConnector extends AbstractConnector {

    //////////////////////////////////////////////////////////////////////
    //
    // Constants
    // 
    //////////////////////////////////////////////////////////////////////
		
    /**
     * This connector type is displayed on the IIQ UI
     */
    public static final String CONNECTOR_TYPE = "Oracle Identity Manager";

    /**
     * Attribute used to fetch application attribute 
     * values.
     */
    public static final String ATT_INTEGRATION = "integration";
    public static final String ATT_USERS = "users";
	public static final String ATT_GROUPS = "groups";
	public static final String ATT_USERNAME = "username";
	public static final String ATT_PASSWORD = "password";
	
	/**
     * Names of configuration parameters. 
     * These have fixed names.
     */
    public static final String CONFIG_AGGREGATE_ALL = "aggregateAll";
    public static final String CONFIG_AGGREGATE_EXCLUDE = "aggregateExclude";
    
    /**
     * The names of the REST resources.
     */
    public static final String RESOURCE_USER = "user";
    public static final String RESOURCE_USERS = "users";
    public static final String RESOURCE_GROUP  = "group";
    public static final String RESOURCE_GROUPS = "groups"; 
    
    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

    private static Log log = LogFactory.getLog(OIMConnector.class);
    
    IntegrationConfig _integration;
    List<String> _restrictions;
    RestClient _client;
    Map<String,String> _identityAttributes;
    Map<String,Boolean> _resourceFilters;
    ResourceObject _lastObject;
	
	//////////////////////////////////////////////////////////////////////
    //
    // Construction/Initialization
    //
    //////////////////////////////////////////////////////////////////////
	
    /**
     * Constructor.
     */
    public OIMConnector(Application application) {
    	 super(application);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Connector methods
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * The name of the connector type.
     * This is the display name that appears on the connector configuration 
     * screen in the UI.
     */
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.PROXY);
		features.add(Application.Feature.PROVISIONING);
		features.add(Application.Feature.ENABLE);
		features.add(Application.Feature.UNLOCK);
        return features;
    }

    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> atts = new ArrayList<AttributeDefinition>();
        atts.add(new AttributeDefinition("host", "string", "Oracle Identity Manager Host", true));
        atts.add(new AttributeDefinition("port", "string", "Oracle Identity Manager Port", true, "14000"));
        return atts;
    }

    public List<Schema> getDefaultSchemas() {
        return null;
    }

    /**
     * Fetches and returns the current BranoBexContext from BranoBexFactory. 
     * This avoids the use of an instance variable.
     */
    private BranoBexContext getContext() throws ConnectorException {
        BranoBexContext con = null;
        try {
            con = BranoBexFactory.getCurrentContext();
        }
        catch (GeneralException ge) {
            throw new ConnectorException(ge);
        }
        return con;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Configuration Cache
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Get a configuration parameter from the Application. 
     * The value is read each time it is needed.
     */
    public Object getConfigAttribute(String name, boolean required) throws ConnectorException {
        Object value = null;
        Application app = getApplication();
        if (app == null)
            throw new ConnectorException("Missing Application");
        value = app.getAttributeValue(name);
        if (value == null && required)
            throw new ConnectorException("Missing requred attribute: " + name);

        return value;
    }
    
    public String getConfigString(String name, boolean required) throws ConnectorException {
        Object value = getConfigAttribute(name, required);
        return (value != null) ? value.toString() : null;
    }
    
    /**
     * Used by all methods that need to access the configuration.
     */
    private IntegrationConfig getIntegrationConfig() throws ConnectorException {

        if (_integration == null) {
            BranoBexContext con = getContext();
            try {
                String name = getConfigString(ATT_INTEGRATION, true);
                _integration = con.getObject(IntegrationConfig.class, name);
                if (_integration == null)
                    throw new ConnectorException("Unknown IntegrationConfig: " + name);
            }
            catch (GeneralException e) {
                throw new ConnectorException(e);
            }
        }
        return _integration;
    }

    /**
    * Returns the url of the OIM server 
    */
    private String getOIMurl() throws ConnectorException {
        String url = null;
		String host = getConfigString("host", true);
		String port = getConfigString("port", true);
		if (Util.isNullOrEmpty(host) || Util.isNullOrEmpty(port))
			throw new ConnectorException("Oracle Identity Manager Host or Port undefined");
		
		url = "http://" + host + ":" + port + "/iiq/resources";
		
		return url;
    }

    private RestClient getClient() throws Exception {

        if (_client == null) {
			_client = new RestClient();
			Map config = new HashMap();
			config.put("url", getOIMurl());
			
			// credentials are only passed when both are configured
			String username = getApplication().getStringAttributeValue(ATT_USERNAME);
			String password = getApplication().getStringAttributeValue(ATT_PASSWORD);
			if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(password)) {
				config.put("username", username);
				config.put("password", password);
			}
			
			_client.configure(config);
		}

        return _client;
    }

    public void testConfiguration() 
        throws ConnectionFailedException, ConnectorException {

        String result = null;
        try {
            RestClient client = getClient();
            Object response = client.get("ping");
            if (response != null) result = response.toString();
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        if (result == null) {
            throw new ConnectorException("No response from OIM");
        }
    }

    /**
     * Connector method to get a Resource Object from the system
     * based on its unique identifier. 
     */    
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException,
            ConnectorException {

        ResourceObject obj = null;
        // users are requested with the "account" object type
        if (objectType == null || objectType.equals("account")) {

            if (identity == null)
                throw new ConnectorException("Missing identity");
			
			String oimUserId = getSystemIdentity();
			if (oimUserId == null) {
				oimUserId = identity;      
			}

            Object response = null;
            try {
                RestClient client = getClient();
                response = client.get(RESOURCE_USER, oimUserId);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

            if (response == null) {
                throw new ObjectNotFoundException();
            }
            else if (!(response instanceof Map)) {
                throw new ConnectorException("Invalid getObject response: " + response);
            }

            Map user = (Map)response;

            // if we were asked for a particular account then return that
            Application target = getTargetApplication();
            if (target != null) {
				String instance = getTargetInstance();
				Map child = getManagedAccount(user, target.getName(), instance, identity);                
				if (child != null) {
                    obj = getChildResourceObject(child);
                }
                else {
                    if (log.isErrorEnabled())
                        log.error("No account information for resource: " + target.getName());
                }
            }
            else {
                // the options tell whether child accounts are wanted
                boolean includeAccounts = Util.getBoolean(options, "includeAccounts");
                obj = getResourceObject(objectType, user, includeAccounts);
            }
        }
        else if (objectType.equals(RESOURCE_GROUP)) {
			Object response = null;
            try {
                RestClient client = getClient();
                response = client.get(RESOURCE_GROUP, identity);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

            if (response == null) {
                throw new ObjectNotFoundException();
            }
            else if (!(response instanceof Map)) {
                throw new ConnectorException("Invalid getObject response: " + response);
            }

            Map group = (Map)response;
			obj = getResourceObject(objectType, group, false);
		}
        else {
            throw new ConnectorException("Unsupported object type: " + objectType);
        }

        return obj;
    }

    /**
     * Connector method to iterate over and object type in a 
     * system to return the set of identifiers.
     */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, 
                                                Map<String, Object> options)
        throws ConnectorException {

        CloseableIterator<ResourceObject> iterator = null;
        
        if (filter != null && log.isWarnEnabled())
            log.warn("Ignoring iterateObjects filter");
			
		String attName = null;
		String resources = null;
		
        if (objectType.equals("account")) {
			attName = ATT_USERS;
			resources = RESOURCE_USERS;
			try {
                List<String> ids = null;
                Object value = getConfigAttribute(attName, false);
                if (value != null)
					ids = Util.csvToList(value.toString());
				
				if (ids != null) {
					iterator = new OIMUserIterator(ids);
				}
				else {
					RestClient client = getClient();
					Object response = client.get(resources);
					if (response instanceof List) {
						iterator = new OIMUserIterator((List)response);
					}
					else if (response != null && log.isErrorEnabled()) {
						log.error("Invalid reaponse from OIM server");
					}
				}
            }
            catch (Exception e) {
                throw new ConnectorException(e);
            }
		} else if (objectType.equals(RESOURCE_GROUP)) {
			attName = ATT_GROUPS;
			resources = RESOURCE_GROUPS;
			try {
                List<String> ids = null;
                Object value = getConfigAttribute(attName, false);
                if (value != null)
					ids = Util.csvToList(value.toString());
				
				if (ids != null) {
					iterator = new OIMGroupIterator(ids);
				}
				else {
					RestClient client = getClient();
					Object response = client.get(resources);
					if (response instanceof List) {
						iterator = new OIMGroupIterator((List)response);
					}
					else if (response != null && log.isErrorEnabled()) {
						log.error("Invalid reaponse from OIM server");
					}
				}
            }
            catch (Exception e) {
                throw new ConnectorException(e);
            }
		} else {
            throw new ConnectorException("Unsupported object type: " + objectType);
		}

        return iterator;
    }
    
	private abstract class OIMIterator implements CloseableIterator<ResourceObject>
    { 
        List _ids;
        int _psn;
        ResourceObject _next;
		String _objType;
		String _resource;

        OIMIterator(List ids) {
            _ids = ids;
        }

		public abstract ResourceObject advance();

        public boolean hasNext() {
            if (_next == null)
                _next = advance();
            return (_next != null);
        }

        public ResourceObject next() {
            ResourceObject obj = _next;
            if (obj == null)
                obj = advance();
            _next = null;
            return obj;
        }

        public void close() {
            // there's nothing to close
        }
    }	
	
    /**
     * Iterator over OIM users that also returns each user's accounts 
     */
    private class OIMUserIterator extends OIMIterator
    {
        List _accounts;
        int _accountPsn;
		String _multiplexId;

        OIMUserIterator(List ids) {
			super(ids);
			_objType = "account";
			_resource = RESOURCE_USER;
        }

        public ResourceObject advance()
        {
            ResourceObject obj = null;

            if (_accounts != null) {
                while (obj == null && _accountPsn < _accounts.size()) {
                    Map account = (Map)_accounts.get(_accountPsn);
                    _accountPsn++;

                    if (account != null) {
                        String resource = Util.getString(account, "resource");
                        if (resource == null) { 
                            if (log.isErrorEnabled())
                                log.error("Missing resource name in account object");
                        }
                        else {
							try {
								obj = getChildResourceObject(account);
							}
                            catch (Exception e) {
                                if (log.isErrorEnabled())
                                    log.error(e.getMessage(), e);
                            }
							
                            if (obj != null) {
								obj.setAttribute("IIQMultiplexIdentity", _multiplexId);
								obj.setAttribute("IIQSourceApplication", resource);
								_lastObject = obj;
							}
                        }
                    }
                }

                if (_accountPsn >= _accounts.size()) {
                    _accounts = null;
                    _accountPsn = 0;
                }
            }
            
            if (obj == null) {
                while (obj == null &&
                        _ids != null &&
                        _psn < _ids.size()) {
                        
                    String id = (String)_ids.get(_psn);
                    _psn++;

                    Object response = null;
                    try {
                        RestClient client = getClient();
						response = client.get(_resource, id);
                    } 
					catch ( RestClient.ConnectionProblemException cpe ) {
						/** A status of 500 is an internal server problem; it is logged
							and the iteration continues with the next id.
						**/
						if ( cpe.getStatus()==500 ) {
							if ( log.isWarnEnabled() ) {
                                log.warn("Received response status 500 on OIM request for an id.  Could not get account [" + id + "].  Attempting to continue.");
                            }							
						} else {
							if ( log.isErrorEnabled() )	log.error(cpe.getMessage(), cpe);
							throw new RuntimeException("There was a problem connecting to OIM while requesting id [" + id + "].  Status "+cpe.getStatus()+".  error: "+cpe.getError(), cpe);
						}
					}
					catch (Exception e) {
                        if (log.isErrorEnabled())
                            log.error(e.getMessage(), e);
                        throw new RuntimeException("There were problems getting a response from OIM while requesting id [" + id + "].", e);
					}

                    if (response == null) {
                        if (log.isWarnEnabled())
                            log.warn("User deleted during iteration: " + id);
                    }
                    else if (!(response instanceof Map)) {
                        if (log.isErrorEnabled())
                            log.error("Invalid getUser response: " + response);
                    }
                    else {
                        Map user = (Map)response;
                        
                        Object o = user.get(ATT_ACCOUNTS);
                        if (o instanceof List) {
                            _accounts = (List)o;
                            _accountPsn = 0;
                        }
                        
						try {
							obj = getResourceObject(_objType, user, false);

							_multiplexId = id;
 							obj.setAttribute("IIQMultiplexIdentity", _multiplexId);
						}
						catch (Exception e) {
							if (log.isErrorEnabled())
								log.error(e.getMessage(), e);

							_accounts = null;
							_accountPsn = 0;
						}
                    }
                }
            }
            return obj;
        }
    }
	
	private class OIMGroupIterator extends OIMIterator
    {
        OIMGroupIterator(List ids) {
			super(ids);
			_objType = RESOURCE_GROUP;
			_resource = RESOURCE_GROUP;
        }

        public ResourceObject advance()
        {
            ResourceObject obj = null;
            
            while (obj == null &&
                    _ids != null &&
                    _psn < _ids.size()) {
                        
                String id = (String)_ids.get(_psn);
                _psn++;

                Object response = null;
                try {
                    RestClient client = getClient();
					response = client.get(_resource, id);
                } 
				catch ( RestClient.ConnectionProblemException cpe ) {
					/** A status of 500 is an internal server problem; it is logged
						and the iteration continues with the next id.
					**/
					if ( cpe.getStatus()==500 ) {
						if ( log.isWarnEnabled() ) {
                            log.warn("Received response status 500 on OIM request for a group.  Could not get group [" + id + "].  Attempting to continue.");
                        }							
					} else {
						if ( log.isErrorEnabled() )	log.error(cpe.getMessage(), cpe);
						throw new RuntimeException("There was a problem connecting to OIM while requesting group [" + id + "].  Status "+cpe.getStatus()+".  error: "+cpe.getError(), cpe);
					}
				}
				catch (Exception e) {
                    if (log.isErrorEnabled())
                        log.error(e.getMessage(), e);
                    throw new RuntimeException("There were problems getting a response from OIM while requesting group [" + id + "].", e);
				}

                if (response == null) {
                    if (log.isWarnEnabled())
                        log.warn("Group deleted during iteration: " + id);
                }
                else if (!(response instanceof Map)) {
                    if (log.isErrorEnabled())
                        log.error("Invalid getGroup response: " + response);
                }
                else {
                    Map group = (Map)response;
					
					try {
						obj = getResourceObject(_objType, group, false);
					}
					catch (Exception e) {
						if (log.isErrorEnabled())
							log.error(e.getMessage(), e);
					}
                }
            }
            return obj;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Object Management
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Catalog of the account attributes that we do not want copied up to the resource object.
     */
    public static final String[] FIXED_ACCOUNT_ATTTRIBUTES = {
        "resource","processDate", 
        "instanceStatus", "objectStatus", "processStatus",
        "objectForm","processForm"
    };

     /*
     * Date format used when sending dates to the server
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Convert a Map into a ResourceObject using the application's
     * schema for the given object type.
     */
	@SuppressWarnings("unchecked")
    public ResourceObject buildResourceObjectFromMap(String objectType, Map src)
	{	    
        Schema schema = getApplication().getSchema(objectType);
        return super.buildResourceObjectFromMap(schema, src);
	}    

    /**
     * Convert a Map into a ResourceObject.
     * For accounts the nested account maps may be converted into
     * child ResourceObjects.
     */
    private ResourceObject getResourceObject(String objectType, Map src, boolean includeChildren) 
        throws ConnectorException {

        List children = null;
        if (objectType.equals("account")) {
            // if we have a schema rule need to copy the account schema attributes
		    // outside the account from, but for now just include
		    // them in the master object
            Object o = src.get(ATT_ACCOUNTS);
            // the accounts are not kept on the master object
            src.remove(ATT_ACCOUNTS);

			if (includeChildren && o instanceof List) {
                children = new ArrayList();
				for ( Object el: (List<Object>)o){
					if ( el instanceof Map )  {
						Map account = (Map)el;
						ResourceObject child = getChildResourceObject((Map)el);
						if (child != null)
							children.add(child);
					}
                }
            }
        }

        ResourceObject obj = buildResourceObjectFromMap(objectType, src);
        if (children != null && obj != null) {
            obj.setAttribute("IIQChildObjects", children);
        }
        
        if (objectType.equals("account")) { 
            if( src!= null && src.get(ATT_LOCKED) != null && "1".compareTo(src.get(ATT_LOCKED).toString())==0) {
                obj.put("IIQLocked", "true");
            }
            if( src!= null && src.get(ATT_DISABLED) != null && "1".compareTo(src.get(ATT_DISABLED).toString())==0) {
                obj.put("IIQDisabled", "true");
			}
        }
        
        return obj;
    }

    /**
     * Returns a single account from the account attribute of 
     * an identity. This is for getObject.
     */
    private Map getManagedAccount(Map user, String resource, String instance, String accountId) 
        throws ConnectorException { 

        Map found = null; 

        Object o = user.get(ATT_ACCOUNTS);
        if (o instanceof List) {
            List accounts = (List)o;
            Iterator it = accounts.iterator();
            while (it.hasNext()) {
                Object el = it.next();
                if (el instanceof Map) {
                    Map account = (Map)el;
                    String ares = Util.getString(account, "resource");
                    if (resource.equals(ares)) {
                        // so here we have a key but we were asked for
                        // an internal id...
                        String internalName = getIdentityAttribute(resource);
                        if (internalName != null) { 
                            String id = Util.getString(account, internalName);
                            if (accountId.equals(id)) {
                                found = account;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Looks up the IIQ application with the name of the resource.
     */
    private Application getResourceApplication(String resource) 
        throws ConnectorException {

        Application app = null;
        try {
            BranoBexContext con = getContext();
            app = con.getObject(Application.class, resource);
        } 
        catch (GeneralException ge) {
            throw new ConnectorException(ge);
        }
        return app;
    }

    private static HashMap<String, Application> _appCache = new HashMap();
    
    private ResourceObject getChildResourceObject(Map src) 
        throws ConnectorException {

        ResourceObject obj = null;

        String resource = Util.getString(src, "resource");
        if (resource == null) {
            if (log.isErrorEnabled()) 
                log.error("Missing resource nane in account object");
        }
        else {
            // check the cache before fetching from the db
            Application resApp;
            synchronized (OIMConnector.class) {
                resApp = _appCache.get(resource);
            }
            if (resApp == null) {
                resApp = getResourceApplication(resource);
            }

            // if there is no application definition, build a pseudo
            // application from the OIM resource
            if (resApp == null) {
                resApp = getProxiedApplication(resource, new HashMap());
            }
            
            Schema schema = resApp.getAccountSchema();
            obj = buildResourceObjectFromMap(schema, src);

            if ( null != src.get("objectStatus") && src.get("objectStatus").toString().equalsIgnoreCase("Disabled") ) {
                obj.put("IIQDisabled","true");  
            }
			if (Util.getBoolean(src, "Users.Disable User")) {
				obj.put("IIQDisabled","true");		
			}
			if (Util.getBoolean(src, "Users.Lock User")) {
				obj.put("IIQLocked","true");
			}
        }
        return obj;
    }

    /**
     * Reverse map to find the internal name of the identity attribute.
     */
    private String getIdentityAttribute(String resource) 
        throws ConnectorException {
        
        if (_identityAttributes == null)
            _identityAttributes = new HashMap<String,String>();
            
        String name = _identityAttributes.get(resource);
        if (name == null) {
            Application app = null;
            try {
                BranoBexContext con = getContext();
                app = con.getObject(Application.class, resource);
            }
            catch (GeneralException ge) {
                throw new ConnectorException(ge);
            }

            // don't cache the result
            if (app == null) {
                app = getProxiedApplication(resource, null);
            }
            
            Schema schema = app.getAccountSchema();
            if (schema != null) {
                name = schema.getIdentityAttribute();

                // the identity attribute is stored as the displayed "name",
                // not as the internal id, so we need to reverse map it
                List<AttributeDefinition> defs = schema.getAttributes();
                if (Util.size(defs) > 0) {
                    for (AttributeDefinition def : defs) {
                        String internalName = null;
                        String label = def.getName();
                        if (name != null && name.compareTo(label) == 0) {
                            internalName = def.getInternalName();
                            return internalName;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    private boolean isFilteredResource(Map account) {
        
        boolean filtered = false;
        if (_resourceFilters == null)
            _resourceFilters = new HashMap<String,Boolean>();
        
        String resource = Util.getString(account, "resource");
        if (resource == null) {
            if (log.isErrorEnabled()) 
                log.error("Missing resource nane in account object");
            filtered = true;
        }
        else {
            // see if we've cached the filter decision
            Boolean b  = _resourceFilters.get(resource);
            if (b != null) {
                filtered = b.booleanValue();
            }
            else {
                IntegrationConfig config = null;
                try {
                    config = getIntegrationConfig();
                }
                catch (Exception e) {
                    if (log.isErrorEnabled()) 
                        log.error(e.getMessage(), e);
                }
                
                if (config == null) {
                    // without a configuration everything is filtered
                    filtered = true;
                }
                else {
                    if (config.getBoolean(CONFIG_AGGREGATE_ALL)) {
                        List<String> excludes = config.getStringList(CONFIG_AGGREGATE_EXCLUDE);
                        if (excludes != null) 
                            filtered = excludes.contains(resource);
                    }
                    else {
                        ManagedResource mr = config.getRemoteManagedResource(resource);
                        filtered = (mr == null);
                    }
                }

                _resourceFilters.put(resource, new Boolean(filtered));
            }
        }
        return filtered;
    }

    /**
     * Make our best effort at getting the schema for a
     * resource that has been proxy accounts for.
     */
    public Application getProxiedApplication(String name, Map<String,Object> options) 
        throws ConnectorException {
        Application app = null;
        if (name == null) {
            if (log.isErrorEnabled()) 
                log.error("Missing name");
        }
        else {
            // the built applications are cached by resource name
            synchronized (OIMConnector.class) {
                app = _appCache.get(name);
            }
            if (app == null) {
                synchronized (OIMConnector.class) {
                    app = _appCache.get(name);
                    if (app != null)
                        return app;

                    Map dummyAccount = new HashMap();
                    dummyAccount.put("resource", name);
                    
                    Object response = null;
                    try {
                        RestClient client = getClient();
                        response = client.get("resource", name);
                    }
                    catch (Exception e) {
                        throw new ConnectorException(e);
                    }

                    if (response == null) {
                        throw new ObjectNotFoundException();
                    }
                    else if (!(response instanceof Map)) {
                        throw new ConnectorException("Invalid getObject response: " + response);
                    }

                    Map resource = (Map)response;

                    // construct a pseudo Application + Schema so we can use the generic
                    // conversion stuff
                    Application proxy = getApplication();
                    app = new Application();
                    app.setName(resource.get("name").toString());
                    app.setType(proxy.getType());
                    // take on the same owner to avoid prompting
                    app.setOwner(getApplication().getOwner());
                    
                    Schema schema = new Schema();
                    schema.setObjectType("account");
                    schema.setNativeObjectType("Resource");
                    if (null != resource.get("identityAttribute")) {
                        schema.setIdentityAttribute(resource.get("identityAttribute").toString());
                    }
                    List defs = new ArrayList();

                    // extract account attribute names from resource
                    // label, name, position, required, type
                    List fields = (List) resource.get("fields");
                    for (int i=0;i<fields.size();i++) {
                        Map atts = new HashMap();
                        atts = (Map) fields.get(i);
                        
                        AttributeDefinition def = new AttributeDefinition();
                        def.setName(atts.get("label").toString());
                        def.setInternalName(atts.get("name").toString());
                        def.setType(atts.get("type").toString().toLowerCase());
                        defs.add(def);
                    }
                    schema.setAttributes(defs);
                    app.addSchema(schema);

                    _appCache.put(name, app);
                }
            }
        }

        return app;
    }

    /**
     * Retrieves the list of resources defined in OIM.
     */
    public List<String> getResources() throws ConnectorException {

        Object response = null;
        try {
            RestClient client = getClient();
            response = client.get("resources");
        }
        catch (Exception e) {
            throw new ConnectorException(e);
        }

        if (response == null) {
            throw new ObjectNotFoundException();
        }
        else if (!(response instanceof List)) {
            throw new ConnectorException("Invalid getObject response: " + response);
        }

        return (List)response;
    }
    
    private static String renderDate (Date d) {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getDefault());
        return df.format(d);
    }

    private String findOIMUser(ProvisioningPlan plan) throws GeneralException, ConnectorException,Exception{

        String identity = plan.getNativeIdentity();
		try {
            List<ProvisioningPlan.AccountRequest> accts = plan.getAccountRequests();
			//Get the OIM account id of the user if it exists in the plan
			if (accts != null && accts.size() > 0) {
				for (int i=0; i<accts.size(); i++) {
					ProvisioningPlan.AccountRequest acctReq = accts.get(i);
					if (acctReq.getApplication().equalsIgnoreCase("OIM")) {
						String oimUserNativeID = acctReq.getNativeIdentity();
						if (oimUserNativeID != null) {
							return oimUserNativeID;
						}
					}
				}
			}
            QueryOptions ops = new QueryOptions();
            ops.add(Filter.ignoreCase(Filter.eq("name", identity)));
            List<Identity> results = getContext().getObjects(Identity.class, ops);

			// unless exactly one identity matches the search query, return null
			if (1 != results.size())
				return null;
			Identity user = results.get(0);
			// get the nativeIdentity of OIM from identity cube
			List accounts = user.getLinks();
			for ( ListIterator iterator = accounts.listIterator(); iterator.hasNext(); ) {
				Link acc = (Link)iterator.next();
				Application app = acc.getApplication();
				// check if the current link is an OIM link and it is an IIQ connected managed system
				if (app.getType().equalsIgnoreCase(CONNECTOR_TYPE) && app.getProxy() == null) {
					// return the native identity of that OIM link
					return acc.getNativeIdentity();
				}
			}
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(e.getMessage(), e);
			//If something fails here, we still need to set the app name back, if applicable
            updatingActApp(plan);
			throw e;
        }

        // name not found, return null
        return null;
    }

	/**
     * Provision to an application through the connector and return the result.
     */
    @Override
	public ProvisioningResult provision(ProvisioningPlan plan) 
        throws GeneralException  {

        ProvisioningResult _result = new ProvisioningResult();

        if (plan != null) { 

            if (log.isDebugEnabled())
                log.debug("Provisioning plan: " + logPlan(plan));
            
            List _accts = plan.getAccountRequests();
            if (_accts != null && _accts.size() > 0) {
                for (int i=0; i<_accts.size(); i++) {
                    ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest) _accts.get(i);
                    List attrRequestList = acctReq.getAttributeRequests();
                    if ( attrRequestList != null && attrRequestList.size() > 0 ) {
                        ListIterator iterator = attrRequestList.listIterator();
                        while ( iterator.hasNext() ) {
							ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest) iterator.next();
                            if (attrReq.getValue() instanceof Date) {
								attrReq.setValue(renderDate((Date)attrReq.getValue()));
							}
                        }    
                    }

				   /** 
					* Requests for the directly connected OIM application are sent 
					* to the server with the application name 'OIM'; the original 
					* name is restored afterwards.
                    */

					String appName = acctReq.getApplication();
					if (appName != null && appName.equalsIgnoreCase("OIM")) {
						if (log.isInfoEnabled()) {
							log.info("Application name is OIM ");
						}
					}
					else {
						//get the IIQ application name from the ID store
						Application app = (Application)BranoBexFactory.getCurrentContext().getObject(Application.class, appName);
						if (app == null) {
							throw new GeneralException("Unable to find application named["+appName+"]");
						}
						if (app.getType().equalsIgnoreCase(CONNECTOR_TYPE) && app.getProxy() == null) {
							//Save the OIM Application name
							OIM_APP_NAME = appName;
							//In the plan and for OIM server the application name for this request should be OIM
							acctReq.setApplication("OIM");
						}
					}		 
                }
            }

            try {
                // This allows the request to be passed to the REST API.
                handleRequest(plan);
            } 
            catch (Exception e) {
                _result.addError(e.getMessage());
                _result.setStatus("failed");
                plan.setResult(_result);
            }
        }

        return null;
	}

    /**
     * Posts the plan to the OIM server and copies the results returned 
     * by the server into the account and attribute requests of the plan.
     */
    private void handleRequest(ProvisioningPlan plan) throws Exception {
        
		/** 
			Either nativeIdentity attribute/identityattribute 
			has the name of the Oracle Identity Manager user name
		*/
		String oimUser = null;
		if (plan.getNativeIdentity() == null) {
			if (log.isErrorEnabled()){
				log.error("Identity in the plan is null ");
			}
		}
		//search for OIM link and then get that user name
		oimUser = findOIMUser(plan);
		//If OIM link is not found, use the display name. 
		if (Util.isNullOrEmpty(oimUser)) {
			if(log.isWarnEnabled()){
				log.warn("OIM User link not found for Identity"+plan.getIdentity().getDisplayName());
			}
			oimUser = plan.getIdentity().getDisplayName();
		}
		if (_client == null) {
			try {
				_client = getClient();
			}
			catch(Exception e) {
				if (log.isErrorEnabled())
					log.error("RemoteClient not initialized" + e.getMessage(), e);
				//If something fails here, we still need to set the app name back, if applicable
				updatingActApp(plan);
				throw e;
			}
		}

        Object response = null;
        try {
            response = _client.post("provision", oimUser, plan.toMap());
            //Update the plan with the result received from OIM Server
			setProvPlan(response, plan);
                
        } 
		/****************************************************************** 
			Some problems are reported back as errors, others are given the "retry" status:
			ConnectExceptions (OIM may be down), ConnectorExceptions, ConnectionProblemExceptions 
			and TimeoutExceptions.
		*******************************************************************/
		catch (ConnectException ex) {
			String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + ex.getMessage();
			if (log.isErrorEnabled()) { 
				log.error(message);
			}
			//Requests without a result are set to retry
			ProvisioningResult prov_result = new ProvisioningResult();
        	prov_result.setStatus("retry");
        	prov_result.addError(message);
			List _accts = plan.getAccountRequests();
			if (_accts != null && _accts.size() > 0) {
				for (int i=0; i<_accts.size(); i++) {
					ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest) _accts.get(i);
					if (acctReq.getResult() == null) {
						acctReq.setResult(prov_result);
					}
				}
			}
        } 
		catch (ConnectorException ce) {
			String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + ce.getMessage();
			if (log.isErrorEnabled()) {
				log.error(message);
			}
			//Requests without a result are set to retry
			ProvisioningResult prov_result = new ProvisioningResult();
        	prov_result.setStatus("retry");
        	prov_result.addError(message);
			List _accts = plan.getAccountRequests();
			if (_accts != null && _accts.size() > 0) {
				for (int i=0; i<_accts.size(); i++) {
					ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest) _accts.get(i);
					if (acctReq.getResult() == null) {
						acctReq.setResult(prov_result);
					}
				}
			}
        }
		catch ( RestClient.ConnectionProblemException cpe ) {
			String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + cpe.getMessage();
			if (log.isErrorEnabled()) {
				log.error(message);
			}

			//Requests without a result are set to retry
			ProvisioningResult prov_result = new ProvisioningResult();
        	prov_result.setStatus("retry");
        	prov_result.addError(message);
			List _accts = plan.getAccountRequests();
			if (_accts != null && _accts.size() > 0) {
				for (int i=0; i<_accts.size(); i++) {
					ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest) _accts.get(i);
					if (acctReq.getResult() == null) {
						acctReq.setResult(prov_result);
					}
				}
			}
		}
		catch (TimeoutException te) {
			String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + te.getMessage();
			if (log.isErrorEnabled()) {
				log.error(message);
			}
			//Requests without a result are set to retry
			ProvisioningResult prov_result = new ProvisioningResult();
        	prov_result.setStatus("retry");
        	prov_result.addError(message);
			List _accts = plan.getAccountRequests();
			if (_accts != null && _accts.size() > 0) {
				for (int i=0; i<_accts.size(); i++) {
					ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest) _accts.get(i);
					if (acctReq.getResult() == null) {
						acctReq.setResult(prov_result);
					}
				}
			}
		}
        catch (Exception e) { 
            if (log.isErrorEnabled()) {
                log.error("Exception in provision:"+e.getMessage(), e);
            }
			//Requests without a result and the plan are set to failed
			List errors = new ArrayList();
			errors.add(e.getMessage());
			ProvisioningResult prov_result = new ProvisioningResult();
        	prov_result.setStatus("failed");
        	prov_result.setErrors(errors);
			List _accts = plan.getAccountRequests();
			if (_accts != null && _accts.size() > 0) {
				for (int i=0; i<_accts.size(); i++) {
					ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest) _accts.get(i);
					if (acctReq.getResult() == null) {
						acctReq.setResult(prov_result);
					}
				}
			}

			plan.setResult(prov_result);
        } 
		finally {
			//Irrespective of the failure or sucess restore the OIM app name in the requests
			updatingActApp(plan);
		}
    }

	private void updatingActApp(ProvisioningPlan plan) throws Exception {
		try {
			if (plan != null && OIM_APP_NAME != null) {
				//If oim application name is not null then we have changed the request level App name to OIM,
				//change it back to the saved application name
				List _accts = plan.getAccountRequests();
				if (_accts != null && _accts.size() > 0) {
					for (int i=0; i<_accts.size(); i++) {
						ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest) _accts.get(i);
						if( acctReq != null && acctReq.getApplication()!=null && acctReq.getApplication().equalsIgnoreCase("OIM")) {
							acctReq.setApplication(OIM_APP_NAME);
						}
					}
				}
			}
		}
		catch (Exception e) {
			String conErr="Error found during updating OIM Application name in the plan:"+ e.getMessage();
			if (log.isErrorEnabled()) {
				log.error(conErr,e);
			}
			throw e;
		}
	}

	/** 
	*This function updates the provisioning result of each account request 
	*and attribute request of the plan
	*/ 
	private void setProvPlan(Object response, ProvisioningPlan plan) throws Exception {
		branobex.integration.ProvisioningPlan oldServerPlan = null;
		if (response instanceof Map) {
			oldServerPlan = new branobex.integration.ProvisioningPlan((Map)response);
			List account = oldServerPlan.getAccountRequests();
			if ( account != null && account.size() > 0 ) {
				for ( int i=0; i<account.size(); i++) {
					branobex.integration.ProvisioningPlan.AccountRequest acctReq = (branobex.integration.ProvisioningPlan.AccountRequest)account.get(i);
					if (acctReq != null && acctReq.getResult() != null) {
						// commit should be the correct status, even though the server responds with queued.
						ProvisioningResult provResult = new ProvisioningResult(acctReq.getResult());
						if(!acctReq.getOperation().equalsIgnoreCase("Create") && provResult != null ) {
							if(provResult.getStatus() != null && provResult.getStatus().equals("queued")) {
								provResult.setStatus("committed");
							}
						}
						// update the result for each request.
						((ProvisioningPlan.AccountRequest)plan.getAccountRequests().get(i)).setResult(provResult);
					}
					List attributes = acctReq.getAttributeRequests();
					for ( int j = 0; attributes != null && j < attributes.size(); j++ ) {
						branobex.integration.ProvisioningPlan.AttributeRequest attReq = (branobex.integration.ProvisioningPlan.AttributeRequest)attributes.get(j);
						if (attReq != null && attReq.getResult() != null) {
							ProvisioningResult provResult = new ProvisioningResult(attReq.getResult());
							//This condition covers even bulk case where i value varies but j is same
							if ( j < ((ProvisioningPlan.AccountRequest)plan.getAccountRequests().get(i)).getAttributeRequests().size() ) {
								// commit should be the correct status, even though the server responds with queued.
								if(!acctReq.getOperation().equalsIgnoreCase("Create") && provResult != null ) {
									if(provResult.getStatus() != null && provResult.getStatus().equals("queued")) {
										provResult.setStatus("committed");
									}
								}
								//update the result for each attribute request.
								((ProvisioningPlan.AttributeRequest)((ProvisioningPlan.AccountRequest)plan.getAccountRequests().get(i)).getAttributeRequests().get(j)).setResult(provResult);
							}
						}
					}
				}
			}
		}
		else if (response != null) {
			throw new Exception("Invalid result: " + response);
		}
	}
	
    /**
     * Use RequestResult as a helper to parse and handle the response from the server. 
     * A List response is treated as a list of errors.
     */
    private RequestResult getRequestResult(Object response) throws Exception {
        
        RequestResult result = null;
        if (response instanceof List) {
            List errors = (List)response;
            result = new RequestResult();
            result.setStatus("failure");
            result.setErrors(errors);
        }
        else if (response instanceof Map) {
            result = new RequestResult((Map)response);
        }
        else if (response != null) {
            throw new Exception("Invalid result: " + response);
        }

        return result;
    }
    
    /**
     * Name of the directly connected OIM application whose requests
     * were renamed to 'OIM' during provisioning.
     */
	public String OIM_APP_NAME ;

	/**	
	 * Attribute names of the user and account maps
	 */
	public static final String ATT_ACCOUNT_ID = "accountId";
	public static final String ATT_ACCOUNTS = "accounts";
	public static final String ATT_RESOURCE = "resource";

	/**	
	 * ATTRS added only for account object 
	 */
	public static final String ATT_PROCESS_DATE = "processDate";
	public static final String ATT_INSTANCE_STATUS = "instanceStatus";
	public static final String ATT_OBJECT_STATUS = "objectStatus"; 
	public static final String ATT_PROCESS_STATUS = "processStatus";
	public static final String ATT_OBJECT_FORM = "objectForm";
	public static final String ATT_PROCESS_FORM = "processForm";
	public static final String ATT_DISABLED = "Users.Disable User";
	public static final String ATT_LOCKED = "Users.Lock User";
}
