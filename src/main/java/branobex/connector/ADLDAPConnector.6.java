package branobex.connector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

@SuppressWarnings("unchecked")
public class ADLDAPConnector extends LDAPConnector {
	private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

	public static String ATTR_OBJECT_GUID = "objectGUID";
	public static String ATTR_PRIMARY_GROUP_ID = "primaryGroupID";
	public static String ATTR_PRIMARY_GROUP_DN = "primaryGroupDN";
	public static String ATTR_ACCESS_CONTROL = "userAccountControl";
	public static String ATTR_ACCESS_CONTROL_COMPUTED = "msds-user-account-control-computed";
	public static String ATTR_ACCOUNT_FLAGS = "accountFlags";
	public static String ATTR_OBJECT_SID = "objectSid";


	public static String ATTR_DEPARTMENT = "department";

	public static String ATTR_SAMACCOUNT_NAME = "sAMAccountName";

	/**
	 * Computer objects are never returned as accounts from getObject.
	 */
	private static final Collection<String> NOT_ALLOWED_OBJECT_CLASSES = Arrays.asList(new String[] { "computer" });

	// IQService connection properties read once from the application
	String strIQserviceHost = (String) getApplication().getAttributeValue("IQServiceHost"); 
	String strIQservicePort = (String) getApplication().getAttributeValue("IQServicePort"); 

	private String _requestId = null;
	
	String _createdOnServer = null;
	
	boolean _isAggFlow = false;
	
	private boolean _isDeltaAgg;

	protected String buildDefaultFilterString(String nativeType, String filterFor) {
	    String searchString = "(&(objectClass=" + nativeType + "))";
	    // For user types the default filter is the sAMAccountType one. "both" widens it to all
	    // Person objects and "contact" narrows it to contacts. Any other filterFor value keeps the
	    // default, and non-user types filter on objectClass.
	    if (isUserType(nativeType)) {
	        searchString="(sAMAccountType=805306368)";
	        if (Util.isNotNullOrEmpty(filterFor)) {
	            switch(filterFor.toLowerCase()) {
	            case "both":
                    searchString = "(objectCategory=Person)";
	                break;
	            case "contact":
                    searchString="(&(objectCategory=Person)(objectClass=Contact))";
	                break;
	            default:
                    searchString="(sAMAccountType=805306368)";

	            }
	        }
	    }
	    if (_log.isDebugEnabled()) {
            _log.debug(get_requestID() + " SearchString: " + searchString);
        }
		return searchString;
	}

	/* (non-Javadoc)
	 * @see branobex.connector.LDAPConnector#getDefaultSchemas()
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemaList = super.getDefaultSchemas();

		// get the objectClass and change the account "objectClass" to "User"
		AttributeDefinition memberOf = new AttributeDefinition(
			"memberOf", "string", "Group Membership");
		memberOf.setMultiValued(true);
		
		AttributeDefinition objectSid = new AttributeDefinition(
				ATTR_OBJECT_SID, "string", "Windows Security Identifier");

		// The same memberOf and objectSid definition objects are added to both the account and the
		// group schema.
		for (Schema schema: schemaList) {
			String type = schema.getObjectType();
			if ("account".compareTo(type) == 0) {
				schema.setNativeObjectType("User");
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);
				schema.setDisplayAttribute(ATTR_SAMACCOUNT_NAME);
				// Filtering runs before the AD attributes are added, so the user filter list never
				// removes memberOf, objectSid or the others added below.
				List<AttributeDefinition> newdefs = removeDefs(schema.getAttributes(), getUserAttrFilterList());  
				schema.setAttributes(newdefs);
				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_SAMACCOUNT_NAME, "string", ATTR_SAMACCOUNT_NAME));
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_PRIMARY_GROUP_ID, "string", "RID of users primary group"));
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_PRIMARY_GROUP_DN, "string", "DN of users primary group"));
					AttributeDefinition accountFlags = new AttributeDefinition(
					ATTR_ACCOUNT_FLAGS, "string", "List of the flags enabled on an account");
					accountFlags.setMulti(true);
				schema.addAttributeDefinition(accountFlags);
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_DEPARTMENT, "string", "User's department"));
			} else if ("group".compareTo(type) == 0) {
				schema.setNativeObjectType("Group");
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);
				List<AttributeDefinition> newdefs = removeDefs(schema.getAttributes(), getGroupAttrFilterList());  
				schema.setAttributes(newdefs);
				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				AttributeDefinition member = new AttributeDefinition(
				"member", "string", "Group Members");
				member.setMultiValued(true);
				schema.addAttributeDefinition(member);
			}
		}

		return schemaList;
	}

	/* (non-Javadoc)
	 * @see branobex.connector.LDAPConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		
		config.add(new AttributeDefinition("useSSL", "boolean", "Use SSL during connections", false, "false"));
		config.add(new AttributeDefinition("authorizationType", "string", "Authorization scheme", true, "simple"));
		config.add(new AttributeDefinition("user", "string", "Connection User", false, "cn=Admin,dc=example,dc=com"));
		config.add(new AttributeDefinition("password", "secret", "Connection User's Password"));
		config.add(new AttributeDefinition("port", "string", "Port to connect", true, "389"));
		config.add(new AttributeDefinition("host", "string", "Hostname of LDAP server", true, "host.example.com"));
		config.add(new AttributeDefinition("searchScope", "string", "Default scope of searches", true, "SUBTREE"));
		config.add(new AttributeDefinition("group.searchScope", "string", "Default scope of searches", true, "SUBTREE"));
		config.add(new AttributeDefinition("searchDN", "string", "Place in ldap tree to start searches", true, "ou=People,dc=example, dc=com"));
		config.add(new AttributeDefinition("iterateSearchFilter", "string", "Optional filter to apply when iterating over account objects."));
		config.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the LDAP server.", false, "100"));
		config.add(new AttributeDefinition("groupMemberSearchDN", "string", "Where to start searching when resolving user's groups membership."));
		config.add(new AttributeDefinition("filterString", "string", "BranoBex Filter which can filter object after the've been returned from the underlying "));
		config.add(new AttributeDefinition("groupMemberFilterString", "string", "Filter string template for querying group membership. (e.g. (&(objectClass=$(objectClass)($(memberAttribute)=$(identity)))) )"));
		AttributeDefinition searchAttributes = new AttributeDefinition(
		"authSearchAttributes", "string", "Attribute that will be used when authenticating to this application using pass-through authentication", false, this.getDefaultAuthAttrs());
		searchAttributes.setMulti(true);
		config.add(searchAttributes);

		// Filtering runs before "user" is removed and before primaryGroupSearchDN is added, so the
		// config filter list never removes primaryGroupSearchDN.
		config = removeDefs(config, getConfigAttrFilterList());
		
		// Remove the user attribute
		int nIndex = 0;
		for (AttributeDefinition obj : config) {
			if ("user".equals(obj.getInternalOrName())) {
				// Removing by index inside the for-each is only valid because the loop breaks at
				// once; going on would make the iterator throw ConcurrentModificationException.
				// Only the first "user" entry is removed.
				config.remove(nIndex);
				break;
			}
			nIndex++;
		}           

		config.add(new AttributeDefinition("primaryGroupSearchDN", "string", "Where to start searching in the tree when resolving user's primary group membership."));
		
		return config;
	}
	
	@Override
	protected branobex.object.ResourceObject buildObject(LdapContext context, 
			Attributes attrs,
			Schema schema,
			String identity) 
	throws ConnectorException
	{
		// The AD configuration must be loaded before isMultiForest is asked.
		initADApplicationConfig();
		if (isMultiForest()) {
			return buildObjectMultiForest(context, attrs, schema, identity);
		}
		return buildObjectSingleForest(context, attrs, schema, identity);
	}

	/**
	 * With noThrow set, any failure to get the service is swallowed and null is returned. Without
	 * it, the exception is rethrown unchanged.
	 */
	protected RPCService getService(boolean noThrow) throws ConnectorException {
		RPCService rpcService;
		
		rpcService = null;
		try {
		    rpcService = super.getService();
		} catch(Exception e) {
		    if (!noThrow) {
		        throw e;
		    }
		}
		return rpcService;
	}
	
	@Override
	public branobex.object.ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		initADApplicationConfig();
		branobex.object.ResourceObject rObj = null;
		// Foreign security principals are answered with null without querying the directory.
		if(getUtility().isForeignUser(identity)) {
            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " Dropping RO " + identity + " as it is FSP");
            }
		} else {
			rObj = super.getObject(objectType, identity, options);
			// Only account objects are checked for object class. A refused object is returned as
			// null, like an identity that was not found.
			if ("account".equals(objectType) && rObj != null) {
				List<String> objectClassesInRO = (List<String>) rObj.getAttribute("objectClass");
				if (!isAllowedObjectClass(objectClassesInRO)) {
				    if (_log.isDebugEnabled()) {
		                _log.debug(get_requestID() + " Ignoring RO " + rObj.getIdentity() + " as it is not an allowed type of object. It belongs to classes "
		                        + (objectClassesInRO != null ? objectClassesInRO.toString() : "[none]"));
		            }
				    rObj = null;
				}
			}
		}
		return rObj;
	}

    @Override
    protected boolean isContactObject(String objectClassValue) {
        boolean isContactSchema;
        List<String> searchDN;

        isContactSchema = false;
        // An object is a contact only when the contact schema has searchDNs configured. The class
        // name is matched case-insensitively.
        searchDN = (List<String>)getADApplicationConfig().getSchemaConfig("contact", "searchDNs");
        if (!Util.isEmpty(searchDN)) {
            if ("contact".equalsIgnoreCase(objectClassValue)) {
                isContactSchema = true;
            }
        }
        return isContactSchema;
    }

	@Override
	public boolean supportsPartitionedDeltaAggregation() {
		return true;
	}
	public String concatenateStrings(String... strings) {
		return concatenateStrings(',',strings);
	}

	public String concatenateStrings(char separatorSymbol, String... strings) {
		StringBuilder stringConcatenator = new StringBuilder();
		for (String aString: strings) {
			stringConcatenator.append(aString);
			stringConcatenator.append(separatorSymbol);
			stringConcatenator.append(" ");
		}
		// Each string is followed by the separator and a space, so the last two characters are
		// dropped. For ("a", "b") the builder holds "a, b, " and the result is "a, b".
		return stringConcatenator.substring(0, stringConcatenator.length()-2);
	}

	@Override
	public void destroy(Map<String, Object> optionsMap)
	        throws ConnectorException {
		String aggregationType = getAttribute(optionsMap, "aggregationType",String.class);
		String phaseName = getAttribute(optionsMap, "phaseName",String.class);
		boolean isTerminate = getAttribute(optionsMap, "isTerminate", Boolean.class);
		boolean deltaAggregation = getAttribute(optionsMap, "deltaAggregation",	Boolean.class);
		boolean isPartitioned = getAttribute(optionsMap, "isPartitioned", Boolean.class); 

		if (_log.isInfoEnabled()) {
			_log.info(get_requestID() + " Trying to destroy connector resources on " + Util.getHostName());
			_log.info(concatenateStrings(
					get_requestID() + " Flags: " + "aggregationType" + " = " + aggregationType,
					"phaseName" + " = " + phaseName,
					"isTerminate" + " = " + isTerminate,
					"deltaAggregation" + " = " + deltaAggregation,
					"isPartitioned" + " = " + isPartitioned
					));
		}
		//Flow through for:
		//Multiple forest
		//NON Partitioned aggregation with phase end 
		//NON Partitiioned aggregation with phase ""
		//Partitioned aggregation, terminate
		if (isMultiForest() && null == aggregationType && ((("finish".equals(phaseName))) || ("".equals(phaseName)) && !isPartitioned || isTerminate)) {			
			initADApplicationConfig();
			getUtility().destroyMembershipStore();
			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Connector resources destroyed successfully on " + Util.getHostName());
			}
		}
		else { 
			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Ignoring call to destroy ");
			}
		}
	}

	/**
	 * A null or empty list counts as allowed. Contacts are refused only during delta aggregation,
	 * case-insensitively. The classes in NOT_ALLOWED_OBJECT_CLASSES are refused always, with a
	 * case-sensitive match.
	 */
	public boolean isAllowedObjectClass(List<String> objectClassesInRO) {
	    boolean isAllowed;
	    
	    isAllowed = true;
	    for (String objectClass: Util.safeIterable(objectClassesInRO)) {
	        if (_isDeltaAgg && objectClass.equalsIgnoreCase("contact")) {
	            isAllowed = false;
	            break;
	        }
	        if (NOT_ALLOWED_OBJECT_CLASSES.contains(objectClass)) {
	            isAllowed = false;
	            break;
	        }
	    }
	    return isAllowed;
	}	
	/**
	 * Process a few ACCESS_CONTROL attributes for ACTIVEDIRECTORY
	 * @param obj <code>ResourceObject</code> we return from buildObject
	 */
	private void processUserAccessControls(Attributes attrs, branobex.object.ResourceObject obj) {
		Attribute attr;
		String controlFlags;
		Attribute computedValue;
		String computedControlFlags;
		
		controlFlags = null;
		attr = attrs.get(ATTR_ACCESS_CONTROL);
		if (attr != null) {
			computedControlFlags = null;
			computedValue = attrs.get(ATTR_ACCESS_CONTROL_COMPUTED);
			// If userAccountControl reads but the computed value fails, the warning is logged and
			// the states are still resolved from userAccountControl alone, with null computed
			// flags.
			try { 
				controlFlags = (String) attr.get();
				if (computedValue != null) {
					computedControlFlags = (String) computedValue.get();
				}
			}
			catch (Exception e) {
				//catch NamingExceptions & general NULL pointer issues
				if (_log.isWarnEnabled()) _log.warn("unable to resolve " + ATTR_ACCESS_CONTROL + " : " +  e.toString());
			}
			// Account states are resolved only when userAccountControl has a non-empty value.
			// Otherwise obj gets no account state values here.
			if (Util.isNotNullOrEmpty(controlFlags)) {
				resolveAccountStates(obj, controlFlags, computedControlFlags);
			}
		}
	}
	
	/**
	 * Fetch the prefixed terminal services attributes and, if enabled, the Lync
	 * attributes of an account through the IQService
	 */
	private Map <String, Object> getLyncTerServiceAttr(String identity, boolean isLyncEnabled) throws Exception
	{
		Map <String, Object> Data = null;
		Map<String, Object> objects = null;
		List <String> TSAttr = new ArrayList<String> ();
		List<String> schAttr = getSchema("account").getAttributeInternalOrNames();
		String strTSPrefix = (String) getApplication().getAttributeValue("TSPrefix"); 
	    if(Util.isNullOrEmpty(strTSPrefix))
            strTSPrefix = "TS_";
		//Collect the schema attributes carrying the prefix
		for (String strAttr : schAttr)
		{
			// Matching uses contains, not startsWith, so an attribute with the prefix anywhere in
			// its name is requested. With no prefix configured it is "TS_".
			if (strAttr.contains(strTSPrefix))
			{
				TSAttr.add(strAttr);	
			}
		}
		
		// With no prefixed attributes and Lync off, no RPC is made and null is returned.
		if (TSAttr.size() > 0 || isLyncEnabled) 
		{
			Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
			Map<String, Object> appAttributes = appObj.getAttributes();
			
			// These entries are written into the attribute map of the deepCopy result, not into
			// getApplication()'s attributes directly.
			appAttributes.put("readLync", isLyncEnabled);
			appAttributes.put("reusePowShell", this._isAggFlow);
			EncodePasswords(appAttributes); 
			appAttributes.put("SchemaAttributes", getSchema("account").getAttributeInternalOrNames());
			
			Data = new HashMap<String, Object>();
			Data.put("Application", appAttributes);        
			Data.put("EntityType", "Account");
			Data.put("nativeIdentity", identity);
			Data.put("TSAttributes", TSAttr );
			Data.put("createdOnServer", _createdOnServer);
			if(Util.isNullOrEmpty(strTSPrefix))			
				Data.put("TSPrefix", "TS_");
			else
				Data.put("TSPrefix", strTSPrefix);

			RpcRequest request = new RpcRequest("ADConnector", "getObject", Data);
			
            // The stored request id is reused only for Lync reads during aggregation. It is saved
            // after a successful response and cleared on any failure, so the next call after an
            // error starts a fresh request.
            if (this._requestId != null && isLyncEnabled && this._isAggFlow) {
                // Reuse the request id of the previous Lync call during aggregation
                request.setRequestId(this._requestId);
            }
            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " RPC Request" + toXml(request));
            }
            RPCService service =getService();
            RpcResponse response = null;
            try {
                response = service.execute(request);
                if (response == null) {
        			if (_log.isErrorEnabled()) {
        				_log.error(get_requestID() + " NULL Response returned from the remote rpc for getObject for object:" + identity);
        			}
        			throw new Exception("NULL Response returned from the remote rpc for getObject.");
        		}
        		if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " RPC Response " + toXml(response));
                }
        		processResponse(response);
        		if (isLyncEnabled && this._isAggFlow) {
        			this._requestId = response.getRequestId();
        		}
        		// A response without result attributes yields null, the same as when the remote
        		// side returns no "object".
        		Map retAttrs = response.getResultAttributes();
        		if(retAttrs != null) {
        			objects = (Map<String, Object>) retAttrs.get("object");
        		} else {
        			objects = null;
        		}
            } catch(Exception ex) {
            	if (isLyncEnabled) {
            		this._requestId = null;
            	}
            	throw ex;
            }
		}
		
		return objects;
	}
	
	/**
	 * Returns null when the map is null or empty or lacks the key. A value of another type makes
	 * type.cast throw ClassCastException.
	 */
	private <ReturnType> ReturnType getAttribute (Map<String,Object> optionsMap, String attributeName, Class<ReturnType> type) {
		if (!Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName)) {
			return (ReturnType)type.cast(optionsMap.get(attributeName));
		} else {
			return null;
		}
	}

	@Override
	public void testConfiguration() throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug(get_requestID() + " Entering testConfiguration");
		}
		Map data;
		initADApplicationConfig();
		data = null;
		// At least one domain setting or a host is required before any connection is tried.
		if(!isDomainSettingDefined()&&Util.isNullOrEmpty(getStringAttribute("host"))) {
			if (_log.isErrorEnabled()) {
				_log.error(get_requestID() + " Domain details for at least one domain is mandatory.");
			}
			throw new ConnectorException("Domain details for at least one domain is mandatory.");
		}
		
		List <String> searchDNs = new ArrayList <String> (testConnection());
		
		testIQServiceConnection(searchDNs);

		if (_log.isDebugEnabled()) {
			_log.debug(get_requestID() + " Exiting testConfiguration");
		}

	}
	
	private void testIQServiceConnection(List <String> searchDNs) throws ConnectorException{
		Map<String, Object> Data;
		RPCService service;
		Map<String, Object> App = null;
		
		try {
			// The IQService test runs only when a host or a port is configured. Otherwise it is
			// skipped without error.
			if (Util.isNotNullOrEmpty(strIQserviceHost) ||  Util.isNotNullOrEmpty(strIQservicePort)) {
				
				try {
					service = getService();		
				}
				catch (ConnectorException e) {
					if (_log.isErrorEnabled()) {
						_log.error(get_requestID() + " Failed to connect to IQ Service. ", e);
					}
					throw new ConnectorException("Failed to connect to IQ Service.");
				}
				
				Data = new HashMap <String, Object> ();
	
				// Passwords are encoded in a new map, not in the map returned by getAttributes().
				App = new HashMap <String, Object> (this.getAttributes());
				EncodePasswords(App);
	
				Data.put("Application", App);			
				Data.put("searchDNsToTest", searchDNs);
				RpcRequest request = new RpcRequest("ADConnector", "testConfiguration", Data);
	
				RpcResponse response = service.execute(request);
				processResponse(response);
			}
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
	}
	
	private Set <String> testConnection() throws ConnectorException{
		// The service is requested with noThrow, so the connection tests run with a null service
		// when the IQService cannot be reached.
		RPCService rpcService = getService(true);

		Set<String> testedDomainDN = new HashSet<String>(); 
		// The same testedDomainDN set is passed to the search DN test and then to the domain test.
		// The search DNs this returns are what testIQServiceConnection sends to the IQService.
		Set<String> dnsPro = ConnectionManager.testConnectionForSearchDNs(getADApplicationConfig(), testedDomainDN,rpcService);
		ConnectionManager.testConnectionForForest(getADApplicationConfig(), rpcService);

		ConnectionManager.testConnectionDomain(getADApplicationConfig(), testedDomainDN, rpcService);
		return dnsPro;
	}
	
	/*
	 * Get the GC IP address and user / password from UI
	 * Retrieve appropriate forest / DC info from the active directory forest
	 * return retrieved information to UI
	 * */
	@Override
	public Map<String, Object> discoverApplicationAttributes(Map<String, Object> option) throws ConnectionFailedException, ConnectorException{
		Map<String, Object> retDiscoveredAtt = new HashMap<String, Object>();
		ArrayList domains = new ArrayList();
		String Admin = "";
		String pass = "";
		String GCIpAddress = "";
		String domainName = "";
		String forestAuthenticationType = "";
		String iqServicePort = "";
		String iqServiceHost = "";

		boolean forestUseTLS = false;

		try 
		{		
			if (option.containsKey("forestAdmin"))
			{
				Admin = option.get("forestAdmin").toString();
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Administrator : " + Admin);
				}
			}

			if (option.containsKey("forestAdminPassword"))
			{
				pass = option.get("forestAdminPassword").toString();
				// The password is decrypted before use and is never written to the log.
				pass = this.getDecryptedAttributeValue(pass);
			}

			if (option.containsKey("forestGC"))
			{
				GCIpAddress = option.get("forestGC").toString();
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Forest GC IP : " + GCIpAddress);
				}
			}

			if (option.containsKey("forestUseTLS"))
			{
				// The option must hold a Boolean. Any other type makes the cast throw.
				forestUseTLS = Boolean.valueOf((Boolean) option.get("forestUseTLS"));
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Forest useTLS : " + forestUseTLS);
				}
			}

			if (option.containsKey("authenticationType"))
			{
				forestAuthenticationType = (String) option.get("authenticationType");
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Forest AuthenticationType : " + forestAuthenticationType);
				}
			}

			if (option.containsKey("forestDomain"))
			{
				domainName = option.get("forestDomain").toString();
			}
			
            if (option.containsKey("IQServiceHost"))
            {
                iqServiceHost = option.get("IQServiceHost").toString();
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " IQService Host : " + iqServiceHost);
                }
            }

            if (option.containsKey("IQServicePort"))
            {
                iqServicePort = option.get("IQServicePort").toString();
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " IQService Port : " + iqServicePort);
                }
            }
			// Without a domain name the forest's domains are discovered under "forestDomain". With
			// one, that domain's controllers are returned under "domainController".
			if (Util.isNullOrEmpty(domainName)) {
				domains = getDomains(Admin, pass, GCIpAddress, forestUseTLS,forestAuthenticationType,iqServiceHost,iqServicePort);
				retDiscoveredAtt.put("forestDomain", domains);
			} else {
				domains = getDomainController(Admin, pass, GCIpAddress, domainName, forestUseTLS,forestAuthenticationType);
				retDiscoveredAtt.put("domainController", domains);
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error(get_requestID() + " Exception in discoverApplicationAttributes ", e);
			}
			throw new ConnectorException(e);
		}
		return retDiscoveredAtt;
	}
	
	/*
	 * Get the GC IP address and user / password from UI
	 * Retrieve appropriate forest / DC info from the active directory forest
	 * without authentication type or IQService settings
	 * */
	public ArrayList getDomains(String userName, String password, String GCIpAddress, boolean forestUseTLS) throws ConnectorException{
		// Passes null for the authentication type and the IQService host and port.
		return getDomains(userName, password, GCIpAddress, forestUseTLS, null, null, null);
	}

}
