package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Active Directory variant of the LDAP connector.
 */
public class ADLDAPConnector extends LDAPConnector {

    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);
    /**
     * Holds one LdapContext per domain, keyed by domain name. It is filled only when empty or
     * null, and close() closes these contexts.
     */
    private Map<String, LdapContext> _domainSettingContextMap = new HashMap<String, LdapContext>();
    /**
     * Maps lowercase domain name to a change number kept as a string. It starts with each domain's
     * highestCommittedUSN, objects are processed against it, and saveLastChangeNumber writes it
     * out.
     */
    HashMap<String, String> _uSNChangeHighestChangeNumMap = new HashMap<String, String>();
    
    /**
     * When set, connect() opens contexts against this one server instead of using the base
     * connector's connection.
     */
    String _createdOnServer = null;
    // Iterator for uSNChanged based delta aggregation
    public class ADUSNIterator extends AbstractObjectIterator<branobex.object.ResourceObject>  {
         
        SearchControls _ctls;
        //The underlying LDAP iterator
        ADLDAPIterator _adLdapIterator;
        int _lastSavedChangeNumber;
        ArrayList<String> _changedObjMap;
        boolean _twoPhaseDeltaAgg = false;
        
        private static final String	ATTR_USNCHANGED        	= "uSNChanged";
        private static final String	ATTR_USNCREATED   		= "uSNCreated";
        private static final String ATTR_ISDELETED          = "isDeleted";
        
        Map<String, Object> _adUSNOptions;
        
        Schema _schema = null;
        
        /**
         * Constructor
         * @param schema Schema of the objects to iterate.
         * @param filter Filter applied to the search.
         * @param ops Iteration options.
         */
        public ADUSNIterator(Schema schema, Filter filter, Map<String, Object> ops) 
        {
            super(schema);
            _adLdapIterator = new ADLDAPIterator(schema, null,filter, ops,false);
            _ctls = new SearchControls();
            _ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            _changedObjMap = new java.util.ArrayList<String>();
            _adUSNOptions = ops;
            _twoPhaseDeltaAgg = Util.getBoolean(ops, "twoPhaseDeltaAgg");
            _schema = schema;
        }
        /**
         * Reads the highest change numbers if not known yet and starts the
         * underlying iterator as a delta aggregator.
         * @throws ConnectorException if the delta aggregation can not be started
         */
        public void init() throws ConnectorException
        {
        	try{
        		  /* Search control for delta aggregation */
                Control ctrl = new GenericLDAPControl("1.2.840.113556.1.4.417");
                // The highest change numbers are read only while the map is empty, so later init()
                // calls on the same connector reuse the numbers already held.
                if(Util.isEmpty(_uSNChangeHighestChangeNumMap))
                {
                	getHighestChangeNumber();
                }
    	        _adLdapIterator.initAsDeltaAggregator(ctrl, null, null, DeltaIterationMode.USN_CHANGE);
                
        	}catch(Exception e)
        	{
        		if(_log.isErrorEnabled())
        			_log.error(get_requestID() + " Error occured in ADUSNIterator.init()",e);
        		throw new ConnectorException("Error occurred while executing USNChange delta aggregation. Error: " + e.getMessage(),e);
        	}
        	
        }
        /**
         * Builds the delta object for a search result.
         * @param sr Current SearchResult
         * @return ResourceObject the result, or null if nothing is to be sent
         */
        protected branobex.object.ResourceObject getDeltaObject(SearchResult sr) 
        {
        	branobex.object.ResourceObject ro = null;
        	try{
	            String type = _schema.getObjectType();
	        	if(null != sr)
	        	{
	        		if(_log.isDebugEnabled())
		 	   			_log.debug(get_requestID() + " Retrieving attributes of object:" + sr.getName());
	        		Attributes objAttrs = (Attributes)sr.getAttributes();
	         	    String targetDN = sr.getNameInNamespace();
	         	    String sUSNChanged = getSingleLDAPAttrValue(objAttrs,ATTR_USNCHANGED);
	         	    String sUSNCreated = getSingleLDAPAttrValue(objAttrs,ATTR_USNCREATED);
	         	    String sIsDeleted = getSingleLDAPAttrValue(objAttrs,ATTR_ISDELETED);
	         	    
	         	    // Objects whose uSNChanged parses to zero or less are dropped by the check
	         	    // below.
	         	    int uSNChanged = Util.atoi(sUSNChanged);
	         	    int uSNCreated =  Util.atoi(sUSNCreated);
	         	    boolean isDeleted = Util.atob(sIsDeleted);
	         	    
	         	    // Without a DN or a positive uSNChanged, nothing is built and the method
	         	    // returns null.
	         	    if(Util.isNotNullOrEmpty(targetDN) && uSNChanged > 0)
	         	    {
	         	    	Map<String, Object> ops = new HashMap<String, Object>();
	         	    	String sObjectGUID = null;
	         	    	try
	         	    	{
	         	    		if (_log.isDebugEnabled())
	         	    			_log.debug(get_requestID() + " Finding objectGUID of object:" + targetDN);
	         	    		// A failure to read or convert objectGUID is logged and processing
	         	    		// continues with a null GUID, which affects both branches below.
	         	    		Attribute guidAttr = objAttrs.get("objectguid");
	         	    		if (guidAttr != null)
	         	    		{
	         	    			byte[] guidBytes = (byte[]) guidAttr.get();
	         	    			if (guidBytes != null)
	         	    			{
	         	    				sObjectGUID = getObjectGUIDAsString(guidBytes);
	         	    			}
	         	    		}
	         	    		else if(_log.isWarnEnabled())
	         	    		{
	         	    			_log.warn(get_requestID() + " objectGUID attribute not found.");
	         	    		}
	         	    	}
	         	    	catch(Exception e)
	         	    	{
	         	    		if (_log.isErrorEnabled())
	         	    			_log.error(get_requestID() + " Failed to convert objectGUID to string.Message:" + e.getMessage(), e);
	         	    	}
	         	    	
	         	    	// A deleted object is sent with only its GUID as uuid, a null identity and
	         	    	// the delete flag set. Without a GUID nothing is sent for it.
	         	    	if(isDeleted)
	         	    	{
	         	    		if(_log.isInfoEnabled())
	         	    			_log.info(get_requestID() + " Object " + targetDN + " has been deleted.");
	         	    		
	         	    		if(sObjectGUID != null)
	         	    		{
	         	    			if (_log.isDebugEnabled())
	         	    				_log.debug(get_requestID() + " Found ObjectGUID:" + sObjectGUID);
	         	    			ro = new branobex.object.ResourceObject();
	         	    			ro.setUuid(sObjectGUID);
	         	    			ro.setIdentity(null);
		    					ro.setDelete(true);
		    					if (_log.isDebugEnabled())
	         	    				_log.debug(get_requestID() + " Sent object with uUID:" + sObjectGUID + " as deleted object to IIQ.");
	         	    		}
		    				else{
		    					if (_log.isWarnEnabled())
		    					_log.warn(get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not be able" +
		         	    				"to delete account link.");
		    				}
	         	    	}
	         	    	else{
		         	    	// Only objects created or changed after _lastSavedChangeNumber are
		         	    	// fetched. All others are logged and give null.
		         	    	if((uSNCreated > _lastSavedChangeNumber) || (uSNChanged > _lastSavedChangeNumber))
		         	    	{
		     	    			if(_log.isInfoEnabled())
		         	    			_log.info(get_requestID() + " Object :" + targetDN +" with usnchanged:" + uSNChanged +" has been created or modified.");
		         	    		if(_changedObjMap == null)
		         	    		{
		         	    			if(_log.isErrorEnabled())
		         	    				_log.error(get_requestID() + " Found changedObjMap set to null.");
		         	    			throw new Exception("Found changedObjMap set to null.");
		         	    		}
		         	    		
		         	    		// The DN list stops one object from being fetched twice when it
		         	    		// appears more than once in the result stream.
		         	    		if(!_changedObjMap.contains(targetDN))
								{
		         	    			// Asks for uSNChanged in addition to the schema attributes of
		         	    			// the fetched object.
		         	    			ops.put("additionalAttrs" , new String[]{ATTR_USNCHANGED} );
								    try
								    {
				         	    		if(_log.isDebugEnabled())
			        	    				_log.debug(get_requestID() + " Retrieving the object from server.");
			        	    			
				         	    		// A failed fetch is only logged at debug level. The DN is
				         	    		// still added below, so it is not retried while it stays
				         	    		// in the list.
				         	    		ro  = getObject(type, targetDN, ops);
				         	    		if(ro != null && sObjectGUID != null )
				         	    		{
				         	    			if (_log.isDebugEnabled())
				         	    				_log.debug(get_requestID() + " Set resourceObject uuid as:" + sObjectGUID);
				         	    			ro.setUuid(sObjectGUID);
				         	    			// Overwrites the stored number for the current search
				         	    			// base's domain with this object's uSNChanged. The
				         	    			// saved value is therefore the last processed object's
				         	    			// number. It is written only when the domain is
				         	    			// already a key.
				         	    			if(_adLdapIterator._currentIterator != null)
				         	    			{
				         	    				String iteratorBaseDn = _adLdapIterator._currentIterator._baseDn;
				         	    				String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
				         	    				// The key is lowercased to match the keys written in
				         	    				// getHighestChangeNumber.
				         	    				if(Util.isNotNullOrEmpty(domainName) && !Util.isEmpty(_uSNChangeHighestChangeNumMap) 
				         	    						&& _uSNChangeHighestChangeNumMap.containsKey(domainName.toLowerCase()))
				         	    					_uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), sUSNChanged);
				         	    			}
				         	    		}
				         	    		else{
				         	    			if(_log.isWarnEnabled())
				         	    				_log.warn(get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not be able to delete account link when object gets deleted.");
				         	    		}
								    }catch(Exception e)
								    {
								    	if(_log.isDebugEnabled())
	    	    	         	    			_log.debug(get_requestID() + " object :" + targetDN + " is invalid IIQ object.Message:" + e.getMessage());
								    }
									// The list is capped at 1000 by clearing it completely. After
									// a clear, a DN seen earlier can be fetched again.
									if(_changedObjMap.size() >= 1000)
									{
										if(_log.isDebugEnabled())
		        	                		_log.debug(get_requestID() + " Clearing changes cache.");
		        	                  _changedObjMap.clear();
									}
									_changedObjMap.add(targetDN);
								}
								else
								{	
                                  if(_log.isDebugEnabled())
		        	                 _log.debug(get_requestID() + " Object " + targetDN + " has already been processed.");
								}
		         	    		
		         	    	}
	         	    		else
	         	    		{
	         	    			if(_log.isDebugEnabled())
	        	                 _log.warn(get_requestID() + " Unknown uSNChange number:" + uSNChanged);
	         	    		}
	         	    	}
	         	    }else
	         	    {
    	         		if(_log.isDebugEnabled())
        	                 _log.debug(get_requestID() + " Could not find targetDN or uSNChanged value of object.");
	         	    }
				}
        	}catch(Exception e)
			{
        		// Any other error is logged and whatever ro holds at that point is returned,
        		// usually null.
        		if(_log.isErrorEnabled())
        			_log.error(get_requestID() + " Error occurred in getDeltaObject().Message:" + e.getMessage(), e);
			}
			
			return ro;
        }
		 
       @Override
       public boolean hasNext()  {
           boolean hasMore = ( _adLdapIterator.hasNext());
           if(!hasMore)
           {
        	   if(_log.isDebugEnabled())
        		  _log.debug(get_requestID() + " DeltaAggregation completed.");
        	   // This runs every time hasNext() returns false, so repeated calls after the end
        	   // save the numbers again.
        	   saveLastChangeNumber(_schema);
           }
           else if(_log.isDebugEnabled())
        	   _log.debug(get_requestID() + " HasMore objects to retrieve.");
           
           return hasMore;
       }
       
       /**
        * Builds the domain contexts when none exist, then reads highestCommittedUSN for each
        * domain. Domains that return null or empty get no entry. The returned map is the shared
        * field, not a copy.
        */
       public HashMap<String, String> getHighestChangeNumber() throws GeneralException, ConnectorException
       {
    	   if(_log.isDebugEnabled())
    		   _log.debug(get_requestID() +" Entering getHighestChangeNumber");
    	   String changeNumber = null;
    	   if(_domainSettingContextMap == null || ((_domainSettingContextMap != null)&&(_domainSettingContextMap.size() <= 0)))
			{
    		   _domainSettingContextMap = createDomainCtxMapFromDomainSetting(true);
			}
			   

    	   for (String domainName : _domainSettingContextMap.keySet()) {
    		   changeNumber = null;
    		   LdapContext domainContext = _domainSettingContextMap.get(domainName);
    		   if (_log.isDebugEnabled())
    			   _log.debug(get_requestID() + " Retrieving highetstChange number for " + domainName);
    		   changeNumber = getHighestChangeNumber("highestCommittedUSN", domainContext);
    		   
    		   if(Util.isNotNullOrEmpty(changeNumber))
    		   {
    			   if(_log.isInfoEnabled())
    				   _log.info(get_requestID() + " Found highest uSNchange number for " + domainName + ": " + changeNumber);
    			   _uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), changeNumber);
    			   continue;
    		   }
    		   
    		   if(_log.isInfoEnabled())
				   _log.info(get_requestID() + " HighetstChange number for " + domainName + " ruturend null, skiipping...");
    	   }
    	   
    	   
    	   if(_log.isDebugEnabled())
    		   _log.debug(get_requestID() +" Exiting getHighestChangeNumber");
    	   
    	   return _uSNChangeHighestChangeNumMap;
       }
       
       /**
        * The key is chosen by object type. Accounts use "change_saved_for_users". Groups use
        * "change_saved_for_groups", or the users key when twoPhaseDeltaAgg is on. Any other type
        * throws, the exception is caught below, and nothing is saved.
        */
       public void saveLastChangeNumber(Schema schema) 
       {
    	   HashMap<String, HashMap<String, String>> changeNumberMap = null;
    	   try
    	   {
    		   
    		   String save4Str = null;
    		   if("account".equals(schema.getObjectType()))
    		   {
    			   save4Str = "change_saved_for_users"; 
    			   if (_log.isDebugEnabled()) 
    				   _log.debug("Saving last change number for accounts");
    		   }
    		   else if("group".equals(schema.getObjectType()))
    		   {
    			   if (_twoPhaseDeltaAgg) 
         				save4Str = "change_saved_for_users";
    			   else 
    				   save4Str = "change_saved_for_groups";
    			   if (_log.isDebugEnabled()) 
    				   _log.debug(get_requestID() + " Saving last change number for groups");
    		   }
    		   else
    		   {
    			   if(_log.isErrorEnabled())
    				   _log.error(get_requestID() + " Unknown object type found:" + schema.getObjectType());
    			   throw new ConnectorException("Unknown object type found:" + schema.getObjectType());
    		   }
    		   
    		   changeNumberMap = new HashMap<String, HashMap<String, String>>();
    		   Object applicationObj = getApplication().getAttributeValue("deltaAggregation");
    		   // An existing deltaAggregation map is reused, so domains not in the current run
    		   // keep their saved values.
    		   if(applicationObj != null)
    			   changeNumberMap = (HashMap)applicationObj;
    		   
    		   HashMap<String, String> temp = null;
    		   if(changeNumberMap != null)
    		   {
    			   for (String rootDN : _uSNChangeHighestChangeNumMap.keySet()) {
    				   String changeNumber = _uSNChangeHighestChangeNumMap.get(rootDN);
    				   if(Util.isNotNullOrEmpty(changeNumber))
    				   {
    					   // Keys are already lowercase from getHighestChangeNumber, so
    					   // lowercasing here does not change the lookup.
    					   if (changeNumberMap.containsKey(rootDN.toLowerCase())) {
    		 				   temp = changeNumberMap.get(rootDN);
    					   }
    					   else {
    						   temp = new HashMap<String, String>();
    					   }
    					   temp.put(save4Str, changeNumber);
    					   if(_log.isInfoEnabled())
        					   _log.info(get_requestID() + " Change number for " + rootDN + ": " + changeNumber);
    					   changeNumberMap.put(rootDN, temp);
    				   }
    				   else {
    					   if(_log.isInfoEnabled())
        					   _log.info(get_requestID() + " Unable to save change number for domain " + rootDN + " because it is null of empty.");						   
    				   }
    			   }
    			   
    		   }
    		   
    		   // The attribute is removed and then set again with the merged map.
    		   getApplication().removeAttribute("deltaAggregation");
    		   getApplication().setAttribute("deltaAggregation", changeNumberMap);
    		   if(_log.isInfoEnabled())
    			   _log.info(get_requestID() + " Stored lastchangenumber value in map.");
    		   
    	   }
    	   catch(Exception e)
    	   {
    		   if(_log.isErrorEnabled())
    			   _log.error(get_requestID() + " Error occurred while saving latest changenumber.Error:" + e.getMessage(), e);
    	   }
       }
	   
       /**
         * Iterator.next
         */
        @Override
        public branobex.object.ResourceObject next() {
            return _adLdapIterator.next();
        }

        /**
         * Close the iterator.  This also closes the domain contexts and the
         * underlying LDAP iterator.
         */
        @Override
        public void close() 
        { 	
        	// Domain contexts are closed before the underlying LDAP iterator.
        	closeContextForDomains(_domainSettingContextMap);
            _adLdapIterator.close();
        }

    }

    /**
     * With a non-empty map, the context for containerDN serves as a template and its environment
     * gets this server's URL. Otherwise connect() supplies the template. A new InitialLdapContext
     * is always opened, and the template context is not closed here.
     */
    protected LdapContext connect(Map<String, LdapContext> domainContextMap, String containerDN, String server, String user, String password) throws ConnectorException
    {
    	LdapContext ldapContext = null;
		Hashtable<String,Object> env = null;
		String url = null;
		try {
            if(domainContextMap.size() > 0){
          	  ldapContext = getContextForDN(domainContextMap, containerDN);
            }else{
          	  ldapContext = connect();
            }
            
            if(ldapContext != null)
            {
				env = (Hashtable<String,Object>)ldapContext.getEnvironment();
				url = (String)env.get(Context.PROVIDER_URL);
				
				url = ADUtil.getNewURL(url, server, null);
				
				env.put(Context.PROVIDER_URL, url);
				
				String authType = getRequiredStringAttribute("authorizationType");
				
				// Credentials are set unless authorizationType equals "none", ignoring case. A
				// null user or password leaves the template's value in place.
				if("none".compareToIgnoreCase(authType) != 0)
				{
					if(user != null)
					{
					    env.put(Context.SECURITY_PRINCIPAL, user);
					}
					if(password != null)
					{
					    env.put(Context.SECURITY_CREDENTIALS, password);
					}
				}
            }    
            else{
				if(user != null && password != null)
					env = getConnectionSettings(user, password);
				else
					env = getConnectionSettings();
				
				url = "ldap://" + server + ":" + getRequiredStringAttribute("port");
				
				if(env.containsKey(Context.PROVIDER_URL)){
					env.put(Context.PROVIDER_URL, url);
				}
            }
            ldapContext = new InitialLdapContext(env, null);
			if(env.containsKey(Context.PROVIDER_URL))
			{
				if(_log.isDebugEnabled())
					_log.debug(get_requestID() + " Connected server with url:" + env.get(Context.PROVIDER_URL));
			}
		} catch (NamingException e) {
			Exception ex = new Exception("Failed to connect to server:"  + e.getMessage());
			if(_log.isErrorEnabled())
				_log.error(get_requestID() + " Failed to connect to server:" + e.getMessage(),e);
			throw new AuthenticationFailedException(ex);
		} catch (GeneralException e) {
			Exception ex = new Exception("Failed to connect to server:" + e.getMessage());
			if(_log.isErrorEnabled())
				_log.error(get_requestID() + " Failed to connect to server:" + e.getMessage(),e);
			throw new AuthenticationFailedException(ex);
		}
		return ldapContext;
    }

    @Override
    public LdapContext connect() throws ConnectorException {
    	LdapContext context = null;
    	// A non-null server pins the connection to that host, using the port attribute and the
    	// default connection settings.
    	if(_createdOnServer != null){
				    try {
				            Hashtable<String,Object> env = getConnectionSettings();
				
				    		String url = "ldap://" + _createdOnServer + ":" + getRequiredStringAttribute("port");
				    		env.put(Context.PROVIDER_URL, url);
				    		long start = System.currentTimeMillis();
				    		context = new InitialLdapContext(env, null);
				    		long end = System.currentTimeMillis();
				    		if(_log.isWarnEnabled())
				    		{
				    			long delay = end-start;
				    			// A slow connect, over 15000 ms, is only logged and does not fail.
				    			if(delay > 15000)
				    				_log.warn("There was delay of " +  delay + " milliseconds while creating Initial LDAP Context");
				    		}
				
				    		if(env.containsKey(Context.PROVIDER_URL))
				    		{
				    			if(_log.isDebugEnabled())
				    				_log.debug(get_requestID() + " Connected server with url:" + env.get(Context.PROVIDER_URL));
				    		}
				    } catch (NamingException e) {
				        if (_log.isErrorEnabled())
				            _log.error(get_requestID() + " Naming exception occured while creating LDAP context ", e);
				        // The server name and the error text are joined without a separator.
				        Exception ex = new Exception("Failed to connect to server: "  + _createdOnServer + e.getMessage());
				    	throw new AuthenticationFailedException(ex);
				    } catch (GeneralException e) {
				        if (_log.isErrorEnabled())
				            _log.error(get_requestID() + " General exception occured while creating LDAP context ", e);
				        Exception ex = new Exception("Failed to connect to server: " + _createdOnServer + e.getMessage());
				    	throw new AuthenticationFailedException(ex);
				    }
    	} else{
    		context = super.connect();
    	}
    	return context;
    }

}
