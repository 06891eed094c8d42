package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ForestConfig;
import branobex.connector.activedirectory.ForestUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * LDAP Connector for Active Directory
 */
public class ADLDAPConnector extends LDAPConnector
        {
    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);
    
    public static String ATTR_DN = "distinguishedName";
    public static String ATTR_SAMACCOUNT_NAME = "sAMAccountName";
    public static String ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";
    public static String ATTR_USER_PRINCIPAL_NAME = "userPrincipalName";

    private static Map<Integer, String> _userControlMap = null;
    ADApplicationConfig _adApplicationConfig;
    private ForestUtil _forestUtil;

    /**
     * Authenticates the user against the directory and returns the matching account.
     */
    @Override
    public branobex.object.ResourceObject authenticate(String userName, String password) 
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

    	this.initADApplicationConfig();
    	Map<String, DomainConfig> domainDNToDomainConfMap = this.getADApplicationConfig().getDomainDNToDomainConfigMap();
    	//Map of search DN to iterate search filter
    	Map<String, String> containerList  = new HashMap<String, String>();
    	if (_log.isDebugEnabled()) {
			_log.debug(this.get_requestID() + " Within authenticate() for User: " + userName);
		}
    	
    	boolean searchInContainers = this.getBooleanAttribute("searchInContainers");
    	boolean buildPartialRO = this.getBooleanAttribute("buildPartialROOnAuthentication");
    	branobex.object.ResourceObject obj = null;
    	String tempUserName = null;
    	String domainName = null;
    	String identity = null;
    	boolean ismsDS_PrincipalNameAuthAttr = false;
    	DomainConfig userDomainConfig = null;
    	String userPrincipalName = null;
    	String userForestName = null;

    	Schema schema = getSchema("account");
		if (_log.isInfoEnabled()) {
			_log.info(this.get_requestID() + " Retrieved account schema");
		}
		NamingEnumeration<SearchResult> entry = null;
		
		Set<String> controls = null;
		
		try {
			
			if (Util.isNullOrEmpty(userName) || Util.isNullOrEmpty(password)) {
				throw new AuthenticationFailedException("Username or password cannot have null or empty value");
			}
			if (_log.isInfoEnabled()) {
    			_log.info(this.get_requestID() + " Locating user:" + userName);
    		}    		
    		String searchFilter = null;
    		Hashtable<String, Object> env = null;
    		String strDN = "";
    		//Check if username is in msDS-PrincipalName format
    		if (userName.contains("\\") && !userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ATTR_MSDS_PRINCIPAL_NAME)) {
			   if (_log.isInfoEnabled()) {
					_log.info("Username is in the form of msDS-PrincipalName");
				}
			   // The regex "\\\\" matches one backslash, so "CORP\jdoe" gives domainName "CORP",
			   // tempUserName "jdoe" and strDN "DC=CORP". Only the bare account name goes into the
			   // search filter.
			   String[] temp = userName.split("\\\\");
			   domainName = temp[0];
			   tempUserName = temp[1];
			   ismsDS_PrincipalNameAuthAttr = true;
			   //Build domain dn
			   strDN = "DC=" + domainName;
			   
			   if (!Util.isEmpty(domainDNToDomainConfMap)) {
				   for (String domainDN : domainDNToDomainConfMap.keySet()) {
					   // Only the first configured domain DN that starts with "DC=<domain>"
					   // (case-insensitive) contributes containers. If none matches, containerList
					   // stays empty and the schema searchDN fallback below applies.
					   if (domainDN.toLowerCase().startsWith(strDN.toLowerCase())) {
						   containerList.putAll(this.getConainerListForDN(schema, domainDN, searchInContainers));
						   break;
					   }
				   }
			   } 
		    } else if (userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ATTR_DN)) {
		    	if (_log.isInfoEnabled()) {
		    		_log.info("Username is in the form of distinguished name");
		    	}
		    	tempUserName = userName;
		    	strDN = this.getDomainDNFromSearchDN(userName);
		    	containerList.putAll(this.getConainerListForDN(schema, strDN, searchInContainers));
		    }  else {
			   tempUserName = userName;
			   // In this branch strDN is still the empty string.
			   containerList.putAll(this.getConainerListForDN(schema, strDN, searchInContainers));
		    }
			
			boolean isSingleSearchDN = false;
			
			// If there are no containers, the schema searchDN is searched together with its
			// iterateSearchFilter. If searchDN is also unset, the loop never runs and the user is
			// reported as not found.
			if (Util.isEmpty(containerList)) {
				isSingleSearchDN = true;
				String baseDn = (String) getSchemaConfig(getSchema("account"), "searchDN");
				String baseIterateSearchFilter = (String) getSchemaConfig(getSchema("account"), "iterateSearchFilter");
				if (Util.isNotNullOrEmpty(baseDn)) {
					containerList.put(baseDn, baseIterateSearchFilter);
				}
			} else if (1 == containerList.size()) {
				isSingleSearchDN = true;
			}
			
			// This flag makes isSingleSearchDN false, so the iterateSearchFilter is only combined
			// with the auth filter when searchInContainers is set.
			if (getBooleanAttribute("skipIterateSearchFilterInPTA")) {
				isSingleSearchDN = false;
			}
			     
			// must escape parenthesis/backslash/asterisks/null in authentication user names
			tempUserName = escapeLDAPSearchFilter(tempUserName);
			searchFilter = this.createAuthSearchString(tempUserName);
			
			if (_log.isInfoEnabled()) {
				_log.info(this.get_requestID() + " search filter:" + searchFilter);	
			}
			
			SearchControls ctls = this.getSearchControls("account", null);    			
			List<String> domainsProcessed = new ArrayList<String>();
			List<String> forestProcessed = new ArrayList<String>();
			
			boolean useHasMoreElements = getBooleanAttribute("useHasMoreElements");
    		for (String searchDN : containerList.keySet()) {
    			CompositeName name = null;
    			LdapContext adminContext = null;
    			String domainDN  = searchDN;
    			String forestName = null;
    			String finalSearchFilter = null;
    			SearchDNConfig searchDNConfObject = this.getADApplicationConfig().getSearchDNConfigFromName(searchDN);
    			if(searchDNConfObject != null) {
    				forestName = searchDNConfObject.getForestName();
    				domainDN = searchDNConfObject.getDomainDN(); 
    				// When containers are neither searched individually nor single, the search
    				// starts at the domain root instead.
    				if(Util.isNotNullOrEmpty(domainDN) && !searchInContainers && !isSingleSearchDN)
                        searchDN = domainDN;
    			}

    			try {
    				// domainsProcessed is only filled when searchInContainers is false, so each
    				// domain is then searched once. Otherwise every container gets its own search.
    				if(Util.isNotNullOrEmpty(domainDN) && domainsProcessed.contains(domainDN)) {
    					continue;
    				}
    				//Create context for domain defined in searchDN
    				adminContext = createContextForAuthentication(domainDN, forestName);
    				if (!searchInContainers && !isSingleSearchDN) {
    					finalSearchFilter = searchFilter;
    				} else {
    					String iterateSearchfilter = containerList.get(searchDN);
    					if (Util.isNotNullOrEmpty(iterateSearchfilter)) {
    						// A bare filter is wrapped only if it has neither parenthesis. For
    						// example "objectClass=user" becomes "(objectClass=user)" and is then
    						// ANDed as "(&(objectClass=user)<authFilter>)".
    						if (!iterateSearchfilter.startsWith("(") && !iterateSearchfilter.endsWith(")")) {
    							iterateSearchfilter = "(" + iterateSearchfilter + ")";
    						}
    						if (Util.isNotNullOrEmpty(searchFilter)) {
    							finalSearchFilter = "(&" + iterateSearchfilter + searchFilter + ")" ;
    							if (_log.isInfoEnabled()) {
    								_log.info("iterateSearchFilter combined with authSearchFilter : " + finalSearchFilter);	
    							}
    						} else {
    							finalSearchFilter = iterateSearchfilter ;
    						}
    					} else {
    						finalSearchFilter = searchFilter ;
    					}
    				}
    				name = this.getCompositeName(searchDN, adminContext);
    				
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Searching in " + name);
    				}
    				
    				
    				
    				entry = this.search(adminContext, name, finalSearchFilter, ctls);
    				
    				// The next hasMore value is read before the current result is processed. This
    				// keeps the "continue" below from stalling the loop.
    				boolean hasMore = false;
    				if (useHasMoreElements) {
    					hasMore = entry.hasMoreElements();
    				} else {
    					hasMore = entry.hasMore();
    				}
    				
    				while(hasMore) {
    					SearchResult sr = entry.next();
    					if (useHasMoreElements) {
    						hasMore = entry.hasMoreElements();
    					} else {
    						hasMore = entry.hasMore();
    					}
    					
    					identity = sr.getNameInNamespace();
    					boolean inScope = false;
						for (String str : containerList.keySet()) {
							// A result counts only if its DN contains one of the container keys,
							// lowercased with spaces removed. Hits under the search base but
							// outside every configured container are ignored.
							if ((identity.toLowerCase().indexOf(ADUtil.removeSpacesFromDN(str.toLowerCase()))) != -1) {
								if (_log.isInfoEnabled()) {
									_log.info("Found user under :" + str);
								}
								inScope = true;
								break;
							}
						}
    					if (inScope) {
	    					Attributes ldapAttrs = sr.getAttributes();
	    					// The filter matched only the bare name, so same-named accounts in
	    					// other domains are skipped unless the full msDS-PrincipalName equals
	    					// the given userName.
	    					if (ismsDS_PrincipalNameAuthAttr) {
	    						Attribute attr = ldapAttrs.get(ATTR_MSDS_PRINCIPAL_NAME);
	    						Object val = attr.get();
	    						if (val == null || !val.toString().equalsIgnoreCase(userName)) {
	    							continue;
	    						}
	    					}
	    					// userPrincipalName is captured only when SASL is enabled for the
	    					// user's domain or its forest. The SASL bind below requires it.
	    					userDomainConfig = this.getADApplicationConfig().getDomainConfigFromDomainDN(ADUtil.getDomainDNFromSearchDN(searchDN));
							if (userDomainConfig != null && (ADUtil.isSASLEnabled(userDomainConfig) || 
								ADUtil.isSASLEnabled(_adApplicationConfig.getForestFromName(userDomainConfig.getForestName())))) {
								Attribute userPrincipalNameAttr = ldapAttrs.get(ATTR_USER_PRINCIPAL_NAME);
								Object val = (userPrincipalNameAttr != null) ? userPrincipalNameAttr.get() : null;
								if (val != null) {
									userPrincipalName = val.toString();
									if (_log.isDebugEnabled()) {
										_log.debug("Got " +  ATTR_USER_PRINCIPAL_NAME +  " as " + userPrincipalName);
									}
								}
							}
	    					//Save copy in case of one object is match
				        	branobex.object.ResourceObject objCopy = null;
				        	if (obj != null) {
				        		objCopy = (branobex.object.ResourceObject)this.getConnectorServices().deepCopy(obj);
				        	}
							obj = this.buildResourceObject(ldapAttrs, schema, adminContext, identity, buildPartialRO);
							
							if (objCopy != null && objCopy.getUuid() != null && !objCopy.getUuid().equals(obj.getUuid())) {
								if (_log.isErrorEnabled()) {
		    						_log.error(this.get_requestID() + " Multiple matches found for User: " + userName);
		    					}
								throw new ConnectorException("Multiple matches found");
							}
							// env and controls come from the context that found the user. The
							// later bind reuses that environment.
							env = (Hashtable<String, Object>)adminContext.getEnvironment();
							controls = this.getSupportedControls(adminContext);
							userForestName = forestName;
    					}
    				}
    				if (!searchInContainers) {
    					if(Util.isNotNullOrEmpty(domainDN))
    						domainsProcessed.add(domainDN);
    					if(Util.isNotNullOrEmpty(forestName))
    						forestProcessed.add(forestName);
    				}
    			} catch (javax.naming.ServiceUnavailableException ce) {
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Caught ServiceUnavailableException while trying to read from : " + domainDN + " - " + this.getURLFromContext(adminContext) + " - " + ce.getMessage(), ce);
    				}
                	this.closeContext(adminContext);
                	adminContext = null;
        			LdapContext ctxTemp = this.createContextForAuthentication(domainDN, forestName);
                	if(ctxTemp == null)
                		throw ce;
                	adminContext = ctxTemp;
                	
                	entry = this.search(adminContext, name, finalSearchFilter, ctls);
    				
    				boolean hasMore = false;
    				if (useHasMoreElements) {
    					hasMore = entry.hasMoreElements();
    				} else {
    					hasMore = entry.hasMore();
    				}
    				
    				while(hasMore) {
    					SearchResult sr = entry.next();
    					if (useHasMoreElements) {
    						hasMore = entry.hasMoreElements();
    					} else {
    						hasMore = entry.hasMore();
    					}
    					
    					identity = sr.getNameInNamespace();
    					boolean inScope = false;
						for (String str : containerList.keySet()) {
							if ((identity.toLowerCase().indexOf(ADUtil.removeSpacesFromDN(str.toLowerCase()))) != -1) {
								inScope = true;
								break;
							}
						}
    					if (inScope) {
	    					Attributes ldapAttrs = sr.getAttributes();
	    					if (ismsDS_PrincipalNameAuthAttr) {
	    						Attribute attr = ldapAttrs.get(ATTR_MSDS_PRINCIPAL_NAME);
	    						Object val = attr.get();
	    						if (val == null || !val.toString().equalsIgnoreCase(userName)) {
	    							continue;
	    						}
	    					}
	    					//Save copy in case of one object is match
				        	branobex.object.ResourceObject objCopy = null;
				        	if (obj != null) {
				        		objCopy = (branobex.object.ResourceObject)this.getConnectorServices().deepCopy(obj);
				        	}
							obj = this.buildResourceObject(ldapAttrs, schema, adminContext, identity, buildPartialRO);
							
							if (objCopy != null && objCopy.getUuid() != null && !objCopy.getUuid().equals(obj.getUuid())) {
								if (_log.isErrorEnabled()) {
		    						_log.error(this.get_requestID() + " Multiple matches found for User: " + userName);
		    					}
								throw new ConnectorException("Multiple matches found");
							}
							env = (Hashtable<String, Object>)adminContext.getEnvironment();
							controls = this.getSupportedControls(adminContext);
    					}
    				}
                	domainsProcessed.add(domainDN);
                	
                	if (_log.isDebugEnabled()) {
        				_log.debug(this.get_requestID() + " Successfully connected after retry.");
        			}
    			} catch (javax.naming.NamingException e) {
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Failed to search in " + domainDN, e);
    				}	
    			} catch(ConnectorException e) {
    				throw e;
    			} catch (Exception e) {
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Failed to search in : " + domainDN, e);	
    				}
    				
    			} finally {				
    				//Close Enumeration
    				this.closeEnumeration(entry);
    				entry = null;
    				//Close context
    				this.closeContext(adminContext);
    				adminContext = null;
    			}
    		}
    		//if record not found throw NameNotFoundException
    		if (obj == null) {
    			throw new NameNotFoundException();
    		}
    		
    		// An account flagged IIQDisabled is rejected before any bind is attempted.
    		if (obj.get("IIQDisabled")!= null && (Boolean)obj.get("IIQDisabled")) {             
                    throw new AuthenticationFailedException(new Message("passthrough_account_disabled"));
            }
			// Verify that we can successfully create a context using the
			// username and password
			// password should be passed as is to the directory
			LdapContext authContext = null;
			try {
				if (password != null) {
					// The bind uses the found entry's identity as principal, not the name the user
					// typed.
					env.put(Context.SECURITY_CREDENTIALS,password);
				}
				
				if (Util.isNotNullOrEmpty(userName)) {
    				env.put(Context.SECURITY_PRINCIPAL, obj.getIdentity());
    			}
				// A SASL bind needs the userPrincipalName. If it is missing, the plain Exception
				// thrown here becomes a ConnectorException below.
				if (env.get(Context.SECURITY_AUTHENTICATION) != null && ADUtil.isSASLEnabled(env.get(Context.SECURITY_AUTHENTICATION).toString())) {
    				if (Util.isNullOrEmpty(userPrincipalName)) {
    					throw new Exception("User's pricipal name not found in AD database. User is "+ obj.getIdentity());
    				}
    				authContext = ConnectionManager.createSaslContext(userPrincipalName, password, getADApplicationConfig(), 
    															  getService(true), ADUtil.getServerAddressFromUrl((String) env.get(Context.PROVIDER_URL)), env);
				} else {
	    			authContext = new InitialLdapContext(env, null);
					// Reconnecting with the user's credentials is the actual password check. A
					// rejection arrives as javax.naming.AuthenticationException.
					authContext.reconnect(null);
				}
				if (_log.isDebugEnabled()) {
    				_log.debug(this.get_requestID() + " User " + userName + " authenticated with ResourceObject: " +  obj.toXml());
    			}
			} finally {
				this.closeContext(authContext);
				authContext = null;
			}

		} catch (javax.naming.AuthenticationException e) {
			if (Util.isNotNullOrEmpty(userName)) {
				// The server controls read during the search let an expired password be reported
				// before the generic authentication failure.
				this.checkForExpiredPasswordException(controls, userName, obj, e);
			}
			if (_log.isErrorEnabled()) {
				_log.error(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);
			}
			throw new AuthenticationFailedException(e);
		} catch (NameNotFoundException e) {
			if (_log.isInfoEnabled()) {
				_log.info(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);
			}
			throw new ObjectNotFoundException("ObjectNotFound " + userName);
		} catch (NamingException e) {
			if (_log.isErrorEnabled()) {
				_log.error(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);	
			}
			throw new ConnectorException(e);
		} catch(ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error(this.get_requestID() + " Authetication failed " + userName + " ", e);
			}
			throw e;
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
    			_log.error(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);
    		}
			// Any other failure whose message contains "password has expired" becomes
			// ExpiredPasswordException and carries the matched account.
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("password has expired")) {
				ExpiredPasswordException expEx = new ExpiredPasswordException(userName);
				expEx.setResourceObject(obj);
				throw expEx;
			} else {
				throw new ConnectorException(e);
			}
		} 
        return obj;
       
    }
	
 

	/**
	 * Creates an admin context for the given domain, trying the Global Catalog,
	 * then the domain settings and finally the host defined in the application.
	 */
	private LdapContext createContextForAuthentication(String domainDN, String forestName) throws ConnectorException {
		LdapContext context = null;
		ConnectorException connException = null;
		/*If we have forest configuration, try to connect to Global Catalog*/
		try {
			ForestConfig forestConfig = this.getADApplicationConfig().getForestFromName(forestName);
			// When no forest has this name, a forest config is built from the application's GC
			// attributes.
			if(forestConfig == null)
				forestConfig = ADUtil.populateForestConfigFromGCAttributes(this);
			context = ConnectionManager.connectGC(forestConfig, this.getADApplicationConfig(), null);
		} catch (ConnectorException ex) {
			connException = ex;
			if (_log.isWarnEnabled()) {
				_log.warn("Failed to create context using GC " + ex.getMessage());	
			}
		} 
		/*If domain setting defined in app configuration, use them to connect to server*/
		if (isDomainSettingDefined() && context == null) {
			try {
				context = createContextForDN(domainDN, true);
			} catch (ConnectorException ex) {
				connException = ex;
				if (_log.isWarnEnabled()) {
					_log.warn("Failed to create context using domainSettings info " + ex.getMessage());
				}
			} 
		}
		/*Create LDAP context using host configure in app*/
		if (context == null) {
			try {
				context = connect();
			} catch (ConnectorException ex) {
				connException = ex;
				if (_log.isWarnEnabled()) {
					_log.warn("Failed to create context using host defined in app " + ex.getMessage());
				}
			}
		}
		//Throw original exception
		if (context == null) {
			// connException holds the most recently caught failure, which is the last fallback
			// that was tried.
			if(connException != null) {
				throw connException;
			} else {
				throw new ConnectorException("Failed to connect to server, could not authenticate user");
			}
		}
		return context;
	}

	//Maps Active Directory User Access Control values to their corresponding
	//integer key
	private static Map<Integer, String> getUserAccessControlMap() {
		if (_userControlMap == null) {
			synchronized (ADLDAPConnector.class) {
				if (_userControlMap == null) {
					_userControlMap = new HashMap<Integer, String>();
					_userControlMap.put(new Integer(1), "Login Script Executable");
					_userControlMap.put(new Integer(2), "User Account is Disabled");
					_userControlMap.put(new Integer(8),"Home Directory Required");
					_userControlMap.put(new Integer(16), "Account is Locked Out");
					_userControlMap.put(new Integer(32), "Password Not Required");
					_userControlMap.put(new Integer(64), "Password Cannot Change");
					_userControlMap.put(new Integer(128), "Encrypted Text Password Allowed");
					_userControlMap.put(new Integer(256), "Temporary Duplicate Account");
					_userControlMap.put(new Integer(512), "Normal User Account");
					_userControlMap.put(new Integer(2048), "Interdomain Trust Account");
					_userControlMap.put(new Integer(4096), "Workstation Trust Account");
					_userControlMap.put(new Integer(8192), "Server Trust Account");
					_userControlMap.put(new Integer(65536), "Password Cannot Expire");
					_userControlMap.put(new Integer(131072), "MNS Logon Account");
					_userControlMap.put(new Integer(262144), "Smartcard Required");
					_userControlMap.put(new Integer(524288), "Trusted for Delegation");
					_userControlMap.put(new Integer(1048576),"Not Delegated");
					_userControlMap.put(new Integer(2097152),"Use Data Encryption Standard (DES) Encryption");
					_userControlMap.put(new Integer(4194304),"Pre-authentication Not Required");
					_userControlMap.put(new Integer(8388608),"Password Expired");
					_userControlMap.put(new Integer(16777216),"Trusted to Authenticate for Delegation");
				}
			}
		}
		return _userControlMap;
	}


	public ADLDAPConnector(Application application) throws GeneralException {
		super(application);
		// The AD config is built after super(application), so the base connector is already
		// initialised when the config receives this instance.
		this.setADApplicationConfig(new ADApplicationConfig(application, this));
		_forestUtil = new ForestUtil(this); 
	}

	@Override
	public  String getConnectorType( )
	{
		return "Active Directory - Direct";
	}
	
	
      
    @Override
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        // A configured list replaces the defaults completely, so sAMAccountName is not added to
        // it. An empty configured list stays empty. Only a missing setting falls back to the
        // defaults.
        List<String> configuredAttrs = getListAttribute("authSearchAttributes");
        
        List<String> attrs = new ArrayList<String>();
        if (configuredAttrs != null) {
            attrs.addAll(configuredAttrs);
        }
        else {
            attrs = getDefaultAuthAttrs();
        }

        return attrs;
    }

    /**
     * Adds sAMAccountName to the default authentication attributes.
     */
    @Override
    public List<String> getDefaultAuthAttrs() {

        List<String> attrs = super.getDefaultAuthAttrs();
        if (null == attrs)
            attrs = new ArrayList<String>();
        
        // sAMAccountName is added once, after whatever the parent class supplies.
        if (!attrs.contains(ATTR_SAMACCOUNT_NAME))
            attrs.add(ATTR_SAMACCOUNT_NAME);
        
        return attrs;
    }      
    
    /**
     * Builds the default filter for the native type without a filter value.
     */
	@Override
	protected String buildDefaultFilterString(String nativeType) {

		// A null value builds the filter for the native type alone.
		return buildDefaultFilterString(nativeType, null);
	}
}
