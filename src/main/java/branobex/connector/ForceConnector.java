/*
 * Connects an identity-management application to Salesforce through the SOAP partner API: it logs
 * in with a plain SOAP login or an OAuth2 password grant, reads users, profiles, permission sets
 * and roles with SOQL, and writes account changes back. Reads go from getObject or
 * SalesForceObjectIterator through a query builder (formAccountQuery or formGroupQuery) and the
 * shared _service stub, then through builders that turn returned SObject field elements into
 * ResourceObjects. Writes go from provision through handleProvisionRequest into create, update and
 * per-attribute helpers that build MessageElement field lists or call create and delete directly.
 * All calls share the _service field, which login() and the session handlers replace, and a static
 * cache of login results keyed by encoded credentials. Most read and write paths catch an
 * exception, log in again when its text mentions INVALID_SESSION_ID, and then run the same step
 * again.
 */
package branobex.connector;

import connector.common.http.client.ApacheHttpClient;
import connector.common.http.client.HttpClient;

import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.Text;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.w3c.dom.Element;

import branobex.connector.salesforce.webservices.partner.ApiFault;
import branobex.connector.salesforce.webservices.partner.DeleteResult;
import branobex.connector.salesforce.webservices.partner.DescribeSObjectResult;
import branobex.connector.salesforce.webservices.partner.EmailHeader;
import branobex.connector.salesforce.webservices.partner.Field;
import branobex.connector.salesforce.webservices.partner.LoginResult;
import branobex.connector.salesforce.webservices.partner.QueryResult;
import branobex.connector.salesforce.webservices.partner.SObject;
import branobex.connector.salesforce.webservices.partner.SaveResult;
import branobex.connector.salesforce.webservices.partner.SessionHeader;
import branobex.connector.salesforce.webservices.partner.SforceServiceLocator;
import branobex.connector.salesforce.webservices.partner.SoapBindingStub;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Util;

/**
 * Methods that read _service directly, such as executeQueryAndProcessData and
 * findIsFrozenNamesMap, do not log in themselves, so a login must have stored a stub in _service
 * before they run.
 */
public class ForceConnector extends AbstractConnector {
	 
	
	/**
	 * Key of the single entry in the per-request counter map that handleRoleProvisionReq uses to
	 * allow only one role add or remove per account request.
	 */
	private static final String ADD_REMOVE_ROLE_REQ_COUNT = "AddRemoveRoleReqCount";

	private static Log log = LogFactory.getLog(ForceConnector.class);
	
	public static final String CONFIG_URL = "url";

	public static final String CONFIG_ISACTIVE = "isActive";

	public static final String CONFIG_SEARCHSTRING_USER = "SearchStringForUser";

	public static final String CONFIG_SEARCHSTRING_PROFILE = "SearchStringForProfile";

	public static final String CONFIG_SEARCHSTRING_PERMISSIONSET = "SearchStringForPermissionSet";

	public static final String CONFIG_SEARCHSTRING_ROLE = "SearchStringForRole";

	public static final String DEFAULT_QUERY = "select id from";

	public static final String CONFIG_ITERATE_QUERY = "iterateQuery";

	public static final String CONFIG_IS_OAUTH2_ENABLED = "isOAuth2ConfigEnabled";

	public static final String CONFIG_CLIENT_ID = "clientId";

	public static final String CONFIG_CLIENT_SECRET = "clientSecret";

	public static final String PERMISSIONS_PREFIX = "Permissions";

	private static final String ATT_PUBLIC_GROUPS = "PublicGroups";

	private static final String ATT_PROFILE_NAME = "ProfileName";

	private static final String ATT_PASSWORD = "password";

	private static final String ATT_COMMUNITY_NICKNAME = "CommunityNickname";

	private static final String ATT_USERNAME  = "Username";

	private static final String ATT_USER_ROLENAME  = "UserRoleName";

	private static final String ATT_USER_ROLEID  = "UserRoleId";

	private static final String ATT_PERMISSION_FLAGS  = "PermissionFlags";

	private static final String ATT_USER_TYPE  = "User";

	private static final String ATT_PERMISSION_SET  = "PermissionSet";

	private static final String ATT_ROLE  = "Role";

	private static final String ATT_USER_LICENSE = "UserLicense";

	private static final String ATT_USER_ID = "Id";

	private static final String ATT_NAME = "Name";

	private static final String ATT_ISFROZEN = "IsFrozen";

	private static final String ATT_PROFILE = "Profile";

	/**
	 * Compared with Class.toString() output, which is exactly this text for Boolean, to detect the
	 * runtime type of attribute values.
	 */
	private static final String BOOLEAN_CLASS_STR ="class java.lang.Boolean";

	private static final String STRING_CLASS_STR ="class java.lang.String";

	private static final String ATT_PERMISSION = "Permission";

	private static final String SOQL_ATT_PROFILE_ID = "Profile.Id";

	private static final String SOQL_ATT_USERROLE_ID = "UserRole.Id";

	private static final String SOQL_ATT_PROFILE_NAME = "Profile.Name";

	private static final String SOQL_ATT_PROFILE_USERLICENSE_NAME = "Profile.UserLicense.Name";
	
	private static final String SOQL_ATT_USERROLE_NAME = "UserRole.Name";

	private static final String SOQL_TABLE_USERROLE = "UserRole";

	private static final String SOQL_TABLE_PERMISSIONSET = "PermissionSet";

	private static final String SOQL_ATT_USERLICENSEID = "UserLicenseId";

	private static final String SOQL_ATT_USERLICENSE_NAME = "UserLicense.Name";

	public static final String BOOLEAN_ISACTIVE = "IsActive";

	private static final String USER_ROLE = "UserRole";

	private static final String DISBALE_USER_CREATION_EMAIL_NOTIFICATION = "disableUserCreationEmail";

	private static final String ATT_PROFILE_ID = "ProfileId";

	private static final String OPENING_BRACES = "(";

	private static final String CLOSING_BRACES = ")";

	private static final String SINGLE_QUOTES = "'";

	private static final String OAUTH2_TOKEN_URL = "https://login.salesforce.com/services/oauth2/token";

	private static final String OAUTH2_PARAM_GRANT_TYPE = "grant_type";

	private static final String OAUTH2_PARAM_CLIENT_ID = "client_id";

	private static final String OAUTH2_PARAM_CLIENT_SECRET = "client_secret";

	private static final String OAUTH2_PARAM_USERNAME = "username";

	private static final String OAUTH2_PARAM_PASSWORD = "password";

	public static final String OAUTH2_PARAM_ACCESS_TOKEN = "access_token";

	private static final String OAUTH2_PARAM_ID = "id";

	private static final String OAUTH2_PARAM_URLS = "urls";

	public static final String OAUTH2_PARAM_PARTNER = "partner";

	public static final String OAUTH2_PARAM_VALUE_GRANT_TYPE = "password";

	private static final String CONFIG_OAUTH2_TOKEN_URL = "OAuth2TokenURL";

	public static final String SESSION_ENABLED = "sessionEnabled";

	private static final String DISABLE_GET_OBJECT_AFTER_CREATE = "disableGetObject";

	public static final String EXCLUDE_FROZEN = "excludeFrozen";

	/**
	 * Base subquery over login records; callers append their own WHERE clause, and
	 * updateQueryToExcludeFrozen nests it in an IN filter so only users whose login has IsFrozen
	 * false remain.
	 */
	private static final String SELECT_FROZEN_QRY = "SELECT UserId, IsFrozen FROM UserLogin";

	/**
	 * Default permission set search filter; it keeps the WHERE keyword so
	 * updateQryForIdentityAndSearchFilter can split on it, and it leaves out permission sets owned
	 * by a profile.
	 */
	private static final String PERMISSIONSET_QRY = "where IsOwnedByProfile=false";

	/**
	 * Configuration key for the TLS protocol; setTLSProtocol falls back to TLS_PROTOCOL and
	 * getRestClient falls back to TLSV1_1 when the value is empty.
	 */
	private static final String SSL_PROTOCOL = "SSL_PROTOCOL_VERSION";

	private static final String TLSV1_1 = "TLSv1.1";
	
	public ForceConnector(Application app) {
		super(app);
	}

	/**
	 * Protocol for the JVM-wide default SSLContext that setTLSProtocol installs when SSL_PROTOCOL
	 * is not configured.
	 */
	private static String TLS_PROTOCOL = "TLSv1.2";

	/**
	 * Timeout in minutes; the SOAP stub gets it converted to milliseconds and the REST client to
	 * seconds.
	 */
	private static final String CUSTOM_TIMEOUT = "customTimeOut";
	
	/**
	 * Last path segment of the generated locator's SOAP address, set by getStubClassVersion;
	 * getFormatedUrl and the OAuth2 login both splice it into endpoint URLs, so it must be set
	 * before either runs.
	 */
	private String _stubVersion = null;
	/**
	 * Stub shared by every query and update in this class and its inner classes; login(), the
	 * session handlers and SalesForceProvisioningContext replace it.
	 */
	SoapBindingStub _service;	

	/**
	 * Connector-side attributes that are not plain User fields; getScrubbedAttributeList removes
	 * them from the schema attribute list.
	 */
	private static final List<String> INTERNAL = Arrays.asList(ATT_PASSWORD,ATT_PROFILE_NAME,ATT_PUBLIC_GROUPS,ATT_USER_ROLENAME,ATT_PERMISSION_FLAGS);
	 

	/**
	 * Looks up one user or group by identity: it logs in, builds a SOQL query for the schema type,
	 * takes the first returned record, and for accounts gathers that user's permission sets,
	 * frozen flag and public groups before building the ResourceObject. Returns null when no
	 * record matches. On any exception the session is refreshed through
	 * handleInvalidSessionException, and if that returns without throwing the whole lookup runs
	 * again with the same arguments.
	 */
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		Schema schema = getSchema(objectType);
		ResourceObject ro = null;
		String query = null;
		QueryResult queryResult = null;
		SObject[] returnedRecords = null;
		SObject object = null;

		// Each map goes from a user Id to comma-joined names or a frozen flag; here they receive
		// only the one user's rows.
		Map<String, String> assigneeIdPermissionSetNamesMap = new HashMap<String, String>();
		Map<String, String> isFreezeUsrMap = new HashMap<String, String>();
		Map<String, String> userOrGroupIdAndGroupNameMap = new HashMap<String, String>();

		 // Always false here, so the lookup also finds inactive users.
		 boolean isActive = false;
		 
		try {
			// A fresh login per lookup, stored in _service because the find* helpers below query
			// through that field.
			_service=login();
				if(AbstractConnector.isAccount(schema)) {
					query = formAccountQuery(schema, isActive, identity, null);
				}
				else if (isGroupSchema(schema))
				{
					query = formGroupQuery(_service, schema, identity);
				}
				 queryResult = _service.query(query);
				if (queryResult != null && queryResult.getRecords() != null) {
					returnedRecords = queryResult.getRecords();
				if(returnedRecords != null && returnedRecords.length > 0) {
					object = returnedRecords[0];
				}
				if(object != null) {
					if(AbstractConnector.isAccount(schema)) {
					   SObject user = object;
					   user.setType(ATT_USER_TYPE);

					 if(object.getId() != null){
						String assigneeId = object.getId();
						String userOrGroupId = object.getId();
						// Each helper runs its own paginated query filtered to this Id and fills
						// one map; buildResourceObjectFromUser then reads the maps by the same Id.
						findAssigneeIdPermissionSetNamesMap(assigneeIdPermissionSetNamesMap,assigneeId);
						findIsFrozenNamesMap(isFreezeUsrMap,assigneeId);
						findUserOrGroupIdAndGroupNameMap(userOrGroupIdAndGroupNameMap,userOrGroupId);
					 }
					 ro = buildResourceObjectFromUser(_service, schema, user,assigneeIdPermissionSetNamesMap,userOrGroupIdAndGroupNameMap,isFreezeUsrMap); 
					}else {
					    SObject profile = object;
					    profile.setType(ATT_PROFILE);
					    ro = buildGroupRO(schema, profile);
					  }
				  }
			 }
		} catch(Exception e) {
			log.error("Exception while getObject : ", e);
			handleInvalidSessionException(e,ForceConnectorExceptionHandler.ExceptionOperationTypes.GETOBJECT, new Message("error_message_salesforce_unable_to_getobject").toString());
			// Reached only when the handler did not throw; if the error mentioned
			// INVALID_SESSION_ID a new login is already in _service.
			ro = getObject(objectType,identity,options);
		}
		return ro;
	}
	

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
		// The iterator constructor logs in and runs the first query at once, so configuration and
		// query errors surface here rather than on the first hasNext.
		Schema schema = getSchema(objectType);
		return new SalesForceObjectIterator(schema, filter, options);		
	}
 

	/**
	 * Checks a user's password by logging in as that user, after confirming with the configured
	 * admin login that the user exists. The admin query matches userName against the schema
	 * identity attribute. An unknown user raises ObjectNotFoundException, which is rethrown
	 * unchanged; other failures go to ForceConnectorExceptionHandler. The returned object is built
	 * with the admin stub, and since the frozen map is never filled here, a schema IsFrozen
	 * attribute comes out false.
	 */
	@Override
	public ResourceObject authenticate(String userName, String password) throws ConnectorException,
			ObjectNotFoundException {
               ResourceObject ro=null;
               SoapBindingStub service=null;
               SoapBindingStub adminService = null;
               String query = null;
               QueryResult queryResult = null;
               SObject[] returnedRecords = null;
               Schema schema = null;
               Map<String, String> assigneeIdPermissionSetNamesMap = new HashMap<String, String>();
               Map<String, String> isFreezeUsrMap = new HashMap<String, String>();
               Map<String, String> userOrGroupIdAndGroupNameMap = new HashMap<String, String>();
               try {
                    adminService = login();
                    schema = getSchema("account");
                    boolean isActive = false;
                    String identity = userName;
                    query = formAccountQuery(schema, isActive, identity, null);
                    queryResult = adminService.query(query);
    				returnedRecords = queryResult.getRecords();
 					SObject user = (returnedRecords != null && returnedRecords.length > 0) ? returnedRecords[0] : null;
 					
					if(user == null) {
						if (log.isDebugEnabled())
							log.debug("Authenticate User is null" + user);
						throw new ObjectNotFoundException(query);
					}
                  // The user's own login follows the same OAuth2 or SOAP choice as the admin
                  // login; failures inside these calls are reported through
                  // ForceConnectorExceptionHandler.
                  boolean isOAuth2Enabled = getBooleanAttribute(CONFIG_IS_OAUTH2_ENABLED);
                  if (isOAuth2Enabled) {
                	  String clientId = getObligatoryStringAttribute(CONFIG_CLIENT_ID);
                	  String clientSecret = getObligatoryEncryptedAttr(CONFIG_CLIENT_SECRET);
                	  service = login(userName,password,clientId,clientSecret);
                  } else{
                	  service = login(userName, password);
                  }
					if (log.isDebugEnabled())
						 log.debug("User get authenticated" + service);
					if(service != null && user != null) {
					 if(user.getId() != null){
                         String assigneeId = user.getId();
                         String userOrGroupId = user.getId();
                         // The find* helpers query through _service, so it is pointed at the admin
                         // stub rather than the user's session before they run.
                         _service = adminService; 
                         findAssigneeIdPermissionSetNamesMap(assigneeIdPermissionSetNamesMap,assigneeId);
                         findUserOrGroupIdAndGroupNameMap(userOrGroupIdAndGroupNameMap,userOrGroupId);
                     }
                     ro = buildResourceObjectFromUser(adminService, schema, user,assigneeIdPermissionSetNamesMap,userOrGroupIdAndGroupNameMap,isFreezeUsrMap); 
				}
               } catch(Exception e) {
			   log.error("Authenticate Exception:", e);
			   if (e instanceof ObjectNotFoundException)
				   throw (ObjectNotFoundException) e;
				ForceConnectorExceptionHandler.handleException(e, null, null);
				}                
			return ro;
	}
 

	/**
	 * Forces a real login: when a cache key would be used (OAuth2, or session reuse with
	 * sessionEnabled), that cached entry is removed first so a cached session or token cannot
	 * stand in for the test.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {
		try {
			String encodedUserCredentials = null; 
			String userName = getObligatoryStringAttribute("user");
			String password = getObligatoryEncryptedAttr(OAUTH2_PARAM_PASSWORD);

		if (getBooleanAttribute(CONFIG_IS_OAUTH2_ENABLED)) {
			String clientId = getObligatoryStringAttribute(CONFIG_CLIENT_ID);
			String clientSecret = getObligatoryEncryptedAttr(CONFIG_CLIENT_SECRET);
			encodedUserCredentials = encodeUserCredentials(userName, password,clientId,clientSecret);
			persistedLoginInfo.remove(encodedUserCredentials);
		} else if (getBooleanAttribute(SESSION_ENABLED)) {
			encodedUserCredentials = encodeUserCredentials(userName, password);
           persistedLoginInfo.remove(encodedUserCredentials);
	      }                     
			_service=login();
		} catch(Exception e) {
			log.error("Exception:", e);
			ForceConnectorExceptionHandler.handleException(e,null,new Message("error_message_salesforce_test_connection_failed").toString());
		}
	}

	/**
	 * Reads the admin credentials, optionally installs the configured TLS protocol as the JVM
	 * default, records the stub version, then delegates to the OAuth2 or the SOAP login. Returns
	 * null only when the exception handler returns instead of throwing.
	 */
	protected SoapBindingStub login() throws ConnectorException {
	  try {
			String userName = getObligatoryStringAttribute("user");
			String password = getObligatoryEncryptedAttr(OAUTH2_PARAM_PASSWORD);

          // SSLContext.setDefault changes the default context for every connection in the JVM, not
          // only this connector's, so the step is skipped when useDefaultTLSVersion is set.
          if(!getBooleanAttribute("useDefaultTLSVersion")) {
              setTLSProtocol();
          }
                // Must run before either login variant, because both build endpoint URLs from
                // _stubVersion.
                getStubClassVersion();
                            
          boolean isOAuth2Enabled = getBooleanAttribute(CONFIG_IS_OAUTH2_ENABLED);
          if (isOAuth2Enabled) {
          	return login(userName, password,  getObligatoryStringAttribute(CONFIG_CLIENT_ID),  getObligatoryEncryptedAttr(CONFIG_CLIENT_SECRET));
		}
           return login(userName, password);
			} catch(Exception e) {
				log.error("Exception while login :", e);
				ForceConnectorExceptionHandler.handleException(e,null,new Message("error_message_salesforce_unable_to_login").toString());
				return null;
			}
	 }
	
	/**
	 * Cache key for persistedLoginInfo: Base64 of username, password and application name
	 * concatenated, so two applications with identical credentials get separate entries.
	 */
	private String encodeUserCredentials (String username, String password) {
		String applicationName = getApplication().getName();
		  String userCredentials = username + password + applicationName;    
		  byte[] userCredentialsByte = userCredentials.getBytes();
		  return Base64.encodeBase64String(userCredentialsByte);
	}
	
	@SensitiveTraceReturn
	private String encodeUserCredentials (String username, String password,String clientId, String clientSecret) {
		String userCredentials;
		String applicationName = getApplication().getName();
		
		  userCredentials = username + password + applicationName + clientId + clientSecret;
		  byte[] userCredentialsByte = userCredentials.getBytes();
		  return Base64.encodeBase64String(userCredentialsByte);
	}
	
	 /**
	  * Performs a SOAP username and password login against the configured URL, rewritten to the
	  * stub's API version, and returns a stub carrying the session. With sessionEnabled the
	  * LoginResult is cached under the encoded credentials and reused; otherwise every call logs
	  * in and any cached entry is dropped. After login the endpoint is switched to the server URL
	  * from the result, the timeout is set and a SessionHeader with the session id is attached for
	  * all later calls.
	  */
	 protected SoapBindingStub login(String userName, String password) throws ConnectorException {
		 SforceServiceLocator locator = new SforceServiceLocator();
		 SoapBindingStub service = null;	 
	     try {
			String url = getObligatoryStringAttribute(CONFIG_URL);
			if(url != null) {
			// An empty result means the URL had no usable segments, and the configured value is
			// used unchanged.
			String formatedUrl = getFormatedUrl(url);
			if(Util.isNotNullOrEmpty(formatedUrl)) {
				url = formatedUrl;
			}
			service= (SoapBindingStub) locator.getSoap(new URL(url)); 
			}

			Boolean isSessionEnabled = getBooleanAttribute(SESSION_ENABLED);
			  String encodedUserCredentials = encodeUserCredentials(userName,password);
			  LoginResult loginResult = null;
			 if(isSessionEnabled) {
				 // A cached LoginResult is reused until a session error handler or
				 // testConfiguration evicts it.
				 loginResult = (LoginResult)persistedLoginInfo.get(encodedUserCredentials);
				 
                  if(null == loginResult) {	
				
		          loginResult = login(userName,password,service);
				 persistedLoginInfo.put(encodedUserCredentials,loginResult);			  
                 }			
			 } else {
				 loginResult = login(userName,password,service);
			  // Drops a result cached while session reuse was on, so switching the option off
			  // cannot later bring back an old session.
			  if(!Util.isEmpty(persistedLoginInfo) && persistedLoginInfo.containsKey(encodedUserCredentials)) {
		        persistedLoginInfo.remove(encodedUserCredentials);	
			          }
				  }

           if (loginResult != null) {
           if (log.isDebugEnabled())
	     		log.debug("login successful");
	     		// The login endpoint only authenticates; later calls must go to the instance
	     		// server URL returned in the result.
	     		service._setProperty(SoapBindingStub.ENDPOINT_ADDRESS_PROPERTY, loginResult.getServerUrl());
	    	    int custTimeOut = getIntAttribute(CUSTOM_TIMEOUT);
				// Minutes to milliseconds: 5 becomes 300000. A value of 0 stays 0 here, unlike the
				// OAuth2 path, which raises it to one minute.
				custTimeOut = custTimeOut * 60 * 1000;
				service.setTimeout(custTimeOut);
	            SessionHeader sh = new SessionHeader();
	            sh.setSessionId(loginResult.getSessionId());
                if (log.isDebugEnabled())
                	log.debug("Custom timeout is ------"+custTimeOut);
	            service.setHeader(new SforceServiceLocator().getServiceName().getNamespaceURI(),"SessionHeader", sh);
	 	    }
	     else {
	   	    	// A null LoginResult is reported as a login failure for this user.
	   	    	ForceConnectorExceptionHandler.handleException(null, null, new Message("error_message_salesforce_login_failed",userName).toString());
	      }
        } catch(Exception  e) {
        	ForceConnectorExceptionHandler.handleException(e, ForceConnectorExceptionHandler.ExceptionOperationTypes.LOGIN,new Message("error_message_salesforce_login_failed",userName).toString());	
	 	}
        return service; 
    }
	
	/**
	 * The single place where the SOAP login call is made; the caching logic above wraps it, and
	 * being protected it can be replaced in a subclass.
	 */
	protected LoginResult login(String userName,String password,SoapBindingStub service) throws RemoteException {
		 return service.login(userName, password);
	}
	
		  /**
		   * Shared by all connector instances: SOAP LoginResults or OAuth2 token maps keyed by
		   * encoded credentials. WeakHashMap entries can disappear once no strong reference to the
		   * key string remains, in which case the next call logs in again; the synchronized
		   * wrapper serializes individual get, put and remove calls.
		   */
		  private static Map<String,Object> persistedLoginInfo = Collections.synchronizedMap(new WeakHashMap<String,Object>()); 
	 
	@SensitiveTraceReturn
	protected SoapBindingStub login(String userName, String password,String clientId,String clientSecret) throws ConnectorException {
		SoapBindingStub service = null;	
		 String encodedUserCredentials = null;
       try {
       
    	    encodedUserCredentials = encodeUserCredentials(userName,password,clientId,clientSecret);
    	   
    	    Map<String, String> tokenUrlMap = null;
    	    
    	    tokenUrlMap = (Map<String, String>) persistedLoginInfo.get(encodedUserCredentials);
    	    
			 // A cache miss costs two HTTP calls (token and identity); later logins with the same
			 // credentials reuse the cached token until handleInvalidSessionException,
			 // handleException or testConfiguration evicts it.
			 if(null == tokenUrlMap) {		
    	   tokenUrlMap = generateToken(userName, password, clientId, clientSecret);    	   
    	    persistedLoginInfo.put(encodedUserCredentials,tokenUrlMap);
			 }
		   log.debug("access token generated successfully");

			String accessToken = tokenUrlMap.get(OAUTH2_PARAM_ACCESS_TOKEN);
			// If generateToken returned an empty map because the handler did not throw, get yields
			// null, this line throws, and the catch below reports the failure.
			String partnerURL = tokenUrlMap.get(OAUTH2_PARAM_PARTNER).replace("{version}", _stubVersion);

			 SforceServiceLocator locator = new SforceServiceLocator();
			 service= (SoapBindingStub) locator.getSoap(new URL(partnerURL));
			 
	    	 service._setProperty(SoapBindingStub.ENDPOINT_ADDRESS_PROPERTY, partnerURL);
			 int custTimeOut = getIntAttribute(CUSTOM_TIMEOUT);
		      // A missing or zero timeout is raised to one minute, so the value below is at least
		      // 60000 ms.
		      if (custTimeOut == 0)
		         custTimeOut =1;
			 custTimeOut = custTimeOut * 60 * 1000;
			 service.setTimeout(custTimeOut);
				 
				 SessionHeader sh = new SessionHeader();
				 sh.setSessionId(accessToken);
				 
		    log.debug("Custom timeout ------"+custTimeOut);
		     service.setHeader(locator.getServiceName().getNamespaceURI(),"SessionHeader", sh);
			}
	     catch (Exception e) {
				ForceConnectorExceptionHandler.handleException(e,ForceConnectorExceptionHandler.ExceptionOperationTypes.OAUTHLOGIN,new Message("error_message_salesforce_login_failed", userName).toString());
		}
			 return service;
      }
	
	@SensitiveTraceReturn
	protected Map<String, String> generateToken(String userName, String password,String clientId,String clientSecret) throws ConnectorException{
		 Map<String, String> responseMap = new HashMap<String, String>(2);
		 int timeOut = getIntAttribute(CUSTOM_TIMEOUT);

		 String oAuth2URL = getStringAttribute(CONFIG_OAUTH2_TOKEN_URL);
		 oAuth2URL = Util.isNotNullOrEmpty(oAuth2URL) ? oAuth2URL : OAUTH2_TOKEN_URL;
		 HttpClient client = getRestClient(oAuth2URL, timeOut);

		 Map<String, String> reqParamMap  = new HashMap<String, String>();
		 reqParamMap.put(OAUTH2_PARAM_GRANT_TYPE,OAUTH2_PARAM_VALUE_GRANT_TYPE);
		 reqParamMap.put(OAUTH2_PARAM_CLIENT_ID, clientId);
		 reqParamMap.put(OAUTH2_PARAM_CLIENT_SECRET, clientSecret);
		 reqParamMap.put(OAUTH2_PARAM_USERNAME, userName);
		 reqParamMap.put(OAUTH2_PARAM_PASSWORD, password);
		 
		try {
		
			int status = client.post(oAuth2URL, reqParamMap);
			String responseBody = client.getBody();
			
			log.debug("response status for generate token is-"+status);
				 if (status==200) {
					JSONObject jsonObject = new JSONObject(responseBody); 

					String accessToken = jsonObject.getString(OAUTH2_PARAM_ACCESS_TOKEN);
					String id = jsonObject.getString(OAUTH2_PARAM_ID); 
					
					if (Util.isNotNullOrEmpty(accessToken) && Util.isNotNullOrEmpty(id) ) {
					String partnerURL = getPartnerURL(accessToken, id, client);
					
					responseMap.put(OAUTH2_PARAM_ACCESS_TOKEN, accessToken);
					responseMap.put(OAUTH2_PARAM_PARTNER, partnerURL);
					
				} else {
						log.error("Generate token response-"+ responseBody );
						ForceConnectorExceptionHandler.handleException(null, ForceConnectorExceptionHandler.ExceptionOperationTypes.OAUTHLOGIN,new Message("error_message_salesforce_failed_to_generate_access_token",status,responseBody).toString());

				}
			} else {
				log.error("Generate token response-"+ responseBody );
				ForceConnectorExceptionHandler.handleException(null, ForceConnectorExceptionHandler.ExceptionOperationTypes.OAUTHLOGIN,new Message("error_message_salesforce_failed_to_generate_access_token",status,responseBody).toString());
			}
		} catch (Exception e) {
			ForceConnectorExceptionHandler.handleException(e,ForceConnectorExceptionHandler.ExceptionOperationTypes.OAUTHLOGIN,new Message("error_message_salesforce_failed_to_generate_token").toString());
		}
		
		return responseMap;
	}
	
	/**
	 * Calls the identity URL returned with the token, authorized with the bearer token, and reads
	 * urls.partner from the JSON body; the OAuth2 login later replaces any {version} in it. A
	 * non-200 status or empty value is reported to the handler, and null is returned when the
	 * handler does not throw.
	 */
	private String getPartnerURL(String accessToken, String id,HttpClient client) throws ConnectorException {
		String partnerURL = null;
		try {
			
			Map<String,String> headerMap = new HashMap<String, String>(2);
			headerMap.put("Authorization","Bearer "+accessToken);

			int status = client.get(id, headerMap);
			log.debug("partner url response status-->"+status);
			String responseBody = client.getBody();
			
			if(status==200){
				JSONObject jsonObject = new JSONObject(responseBody);
				JSONObject urls = jsonObject.getJSONObject(OAUTH2_PARAM_URLS);
				partnerURL= urls.getString(OAUTH2_PARAM_PARTNER);

				if (Util.isNotNullOrEmpty(partnerURL))
			 		return partnerURL;
			 	else
			 		ForceConnectorExceptionHandler.handleException(null, null, new Message("error_message_salesforce_partner_url_exp",status,responseBody).toString());
			 	}else{
				log.debug("partner url response -->"+responseBody);
		 		ForceConnectorExceptionHandler.handleException(null, null, new Message("error_message_salesforce_partner_url_exp",status,responseBody).toString());
			}
		}catch(Exception e){
			ForceConnectorExceptionHandler.handleException(e,ForceConnectorExceptionHandler.ExceptionOperationTypes.OAUTHLOGIN,new Message("error_message_salesforce_partner_url").toString());
		}
 	return partnerURL;
	}
	
	/**
	 * Builds the HTTP client for the token and identity calls. The timeout arrives in minutes and
	 * is passed as seconds in a string: 3 becomes "180", and 0 or a negative value becomes "60".
	 * The HTTPS flag and port are derived from the URL, and SSL_PROTOCOL defaults to TLSv1.1 here.
	 */
	protected HttpClient getRestClient(String url,int timeOut) throws ConnectorException {
		HttpClient client = new ApacheHttpClient();
		String customTimeOut = String.valueOf((timeOut > 0 ? timeOut : 1) * 60);
        String sslProtocol = getStringAttribute(SSL_PROTOCOL) ;
        if(Util.isNullOrEmpty(sslProtocol)){
        	sslProtocol = TLSV1_1;
        }
		try {
			client.setup(checkHttpsUrl(url), getPort(url), null, null, customTimeOut, null, sslProtocol);
		} catch (Exception e) {
		ForceConnectorExceptionHandler.handleException(e, null,"Exception occured for configuring  Rest client : "+e.toString());
	}

	return client;	
	}
	 
	/**
	 * Only an all-lowercase or all-uppercase https prefix counts; a mixed-case scheme is treated
	 * as plain HTTP.
	 */
	private  boolean checkHttpsUrl(String url){
	    if(url.startsWith("https") || url.startsWith("HTTPS")){
	        return true;
	    }else{
	        return false;
	    }
	}
	
	/**
	 * Uses the URL's explicit port when present; URL.getPort returns -1 otherwise, which is mapped
	 * to 443 for HTTPS and 80 for anything else.
	 */
	private  int getPort(String url) throws MalformedURLException{
	    URL checkurl = new URL(url);
	    int port = checkurl.getPort();
	    if(port < 0){
	      if(checkHttpsUrl(url)){
	        port = 443;
	      }else{
	        port = 80;
	      }
	    }
		log.debug("Port " +port);
	    return port;
	  }
	
	/**
	 * Installs a new default SSLContext for the configured protocol, or TLSv1.2 when none is set;
	 * an unknown protocol name makes getInstance throw, and the error goes to the handler.
	 */
	private void setTLSProtocol() throws ConnectorException  {
		try {
			String sslProtocol = getStringAttribute(SSL_PROTOCOL) ;
			SSLContext context ;
			if(Util.isNotNullOrEmpty(sslProtocol)){
				context = SSLContext.getInstance(sslProtocol);
			}
			else{
				context = SSLContext.getInstance(TLS_PROTOCOL);
				}
			// default trust managers, so server certificates are still verified
			context.init(null, null, new SecureRandom());
	        SSLContext.setDefault(context);
			} catch (Exception e) {
				ForceConnectorExceptionHandler.handleException(e, null, "Error occured while setting SSL Protocol." +e.toString());
		}
						
	}
	
	public class AllowAllTrustManager extends X509ExtendedTrustManager { 

	    public X509Certificate[] getAcceptedIssuers() {
	        return new X509Certificate[0];
	    }

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)  throws CertificateException	{
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}
	} 
	
	/**
	 * Finds the account by the schema identity attribute and fetches only Id and UserRole.Id;
	 * provisioning relies on Id being the first field of the result and on the UserRole element
	 * for role removal. Returns null when nothing matches.
	 */
	private SObject[] getExistingUser(SoapBindingStub service, String identity) throws Exception {
		Schema schema = getSchema("account");
		String identifier = schema.getIdentityAttribute();
		identity = checkApostropheForIdentity(identity);
		String query = "select Id ,"+SOQL_ATT_USERROLE_ID+" from User where " + identifier + "='"+ identity +"'";
		
		SObject[] user = queryForObjects(service, query);
		if(user != null && log.isDebugEnabled())
			log.debug("Found user representing " + query);
		return user;
	}
	
	/**
	 * Prepares a value for a single-quoted SOQL literal, so each backslash turns into two and each
	 * single quote gets a backslash in front; for example a'b'c becomes a\'b\'c. Empty input is
	 * returned unchanged.
	 */
	private String checkApostropheForIdentity(String identity) {
		// backslashes are escaped first so the quote escapes added below stay intact
		if(!Util.isEmpty(identity) && identity.contains("\\")) {
			identity = identity.replace("\\", "\\\\");
		}
		if(!Util.isEmpty(identity) && identity.contains(SINGLE_QUOTES)) {
			int targetIndex;
			StringBuilder identityStringBuilder = new StringBuilder(identity.toString());
			// targetIndex + 2 lands just past the inserted backslash and the original quote,
			// because each replacement grows the text by one character.
			for(targetIndex = identityStringBuilder.indexOf(SINGLE_QUOTES); targetIndex != -1; targetIndex = identityStringBuilder.indexOf(SINGLE_QUOTES,targetIndex + 2)) {
				identity = identityStringBuilder.replace(targetIndex, targetIndex + 1, "\\'").toString();
			}
		}
		return identity;
	}

	/**
	 * Builds the User SOQL query from the account schema: each attribute becomes a selected field,
	 * connector-side names are mapped to relationship paths, and Profile.Id and UserRole.Id are
	 * always appended. An identity produces an exact match on the identity attribute; otherwise
	 * the part of searchQuery after its first WHERE, in any case, is reused. The active-only and
	 * exclude-frozen filters are added last with AND or WHERE as needed. An empty schema yields an
	 * empty string.
	 */
	private String formAccountQuery(Schema schema,boolean isActive, String identity, String searchQuery) throws Exception {
		StringBuffer query = new StringBuffer();
		try {
			if(schema != null && schema.getAttributes() != null) {
				List<AttributeDefinition> attrList = schema.getAttributes();
				ArrayList<String> invalidSFField = new ArrayList<String>();
				if(!Util.isEmpty(attrList)) {
					query.append("Select Id ");
					for(int i = 0; i < attrList.size(); i++) {
				// Names starting with _# are not User fields; they are only collected for the log
				// message below.
				if(attrList.get(i).getName().startsWith("_#")) {
							invalidSFField.add(attrList.get(i).getName());
						}
				else if(attrList.get(i).getName().matches("Id|IsFrozen")) {
				}
                       else {
				          // Id is already selected and IsFrozen comes from a separate UserLogin
				          // query, so both are skipped above; ProfileName, UserLicense and
				          // UserRoleName are selected through the Profile and UserRole
				          // relationships, which come back as nested elements.
				          if(attrList.get(i).getName().equals(ATT_PROFILE_NAME)) {
                         query = query.append(" , "+ SOQL_ATT_PROFILE_NAME);
				          }		
                         else if(attrList.get(i).getName().equals(ATT_USER_LICENSE)) {
                    	 query = query.append(" , "+SOQL_ATT_PROFILE_USERLICENSE_NAME);             		  
			   	        }  	
                         else if(attrList.get(i).getName().equals(ATT_USER_ROLENAME)) {
                    	 query = query.append(" , "+SOQL_ATT_USERROLE_NAME);             		  
			   	        }  	
                         else if(attrList.get(i).getName().equals(ATT_PUBLIC_GROUPS) || attrList.get(i).getName().equals(ATT_PERMISSION_SET) || attrList.get(i).getName().equals(ATT_ROLE)) {
                    	 //not included
			   	        }
                         else {
                    	 query = query.append(" , "+attrList.get(i).getName());
                     }
				   }
				}
					if(!Util.isEmpty(invalidSFField) && log.isInfoEnabled()) {
						log.info("List of Invalid SalesForce field that are not a part of salesForce system :"+ invalidSFField.toString());
					}
					// Appended whatever the schema holds, so the select list always ends with
					// these two fields followed by the table name.
					query = query.append(" , "+SOQL_ATT_PROFILE_ID +" , "+SOQL_ATT_USERROLE_ID+" from user");

					if(!Util.isEmpty(identity)) {
					String identifier = schema.getIdentityAttribute();
                    identity = checkApostropheForIdentity(identity);
		            query = query.append(" WHERE " + identifier  + " = '" + identity +"'");
			        }
          else if(!Util.isEmpty(searchQuery) && searchQuery.toUpperCase().contains("WHERE")) {
                    // Example: the search string select Id from User where IsActive = true splits
                    // into two parts, and the text IsActive = true is appended after a new WHERE.
                    // A search string without WHERE is ignored.
                    String[] arr = searchQuery.split("(?i)(WHERE)", 2);
                    if(arr.length > 0) {
                        query = query.append(" WHERE "+arr[1]);
                       }
                     }
                  // Both helpers look for WHERE in the text built so far, so they must run after
                  // the identity or search clause is added.
                  updateQueryForIsActive(query, isActive);
                  updateQueryToExcludeFrozen(query);
				 }
			  }
			    } catch(Exception e) {
				log.debug("EXCEPTION: ",e);
				ForceConnectorExceptionHandler.handleException(e, null, null);
		}
		return query.toString();
	}
	
	/**
	 * Adds an IsActive = true condition only when isActive is set, joining with AND if a WHERE is
	 * already present.
	 */
	private void updateQueryForIsActive(StringBuffer query, boolean isActive) {
    if(isActive) {
      if(!Util.isNullOrEmpty(query.toString()) && query.toString().toUpperCase().contains("WHERE")) {
         query.append(" AND user."+BOOLEAN_ISACTIVE+" = true ");
     } else {
         query.append(" WHERE user."+BOOLEAN_ISACTIVE+" = true ");
        }
       }
     }

	/**
	 * Driven by the excludeFrozen setting: keeps only users whose login record is not frozen,
	 * through an IN subquery on UserLogin.
	 */
	private void updateQueryToExcludeFrozen(StringBuffer query) {
	if(getBooleanAttribute(EXCLUDE_FROZEN)){
      if(!Util.isNullOrEmpty(query.toString()) && query.toString().toUpperCase().contains("WHERE")) {
        query.append(" AND USER.ID IN ("+SELECT_FROZEN_QRY + " WHERE IsFrozen = false)");
    } else {
        query.append(" WHERE USER.ID IN ("+SELECT_FROZEN_QRY + " WHERE IsFrozen = false)");
	        }
	     }
    }

	/**
	 * Chooses the query builder by the schema's native object type: Profile needs the permission
	 * flag list and so gets the service; PermissionSet defaults its filter to sets not owned by a
	 * profile; Role reads the UserRole table with no default filter. Any other or missing type
	 * returns null.
	 */
	private String formGroupQuery(SoapBindingStub service,Schema schema, String identity) throws Exception {
		 if(null == schema.getNativeObjectType()) {
			 return null;
		 }
		if(schema.getNativeObjectType().equals(ATT_PROFILE)) {
    	return formProfileGrpQuery(service, schema, identity, getStringAttribute(CONFIG_SEARCHSTRING_PROFILE));
     } else if(schema.getNativeObjectType().equals(ATT_PERMISSION_SET)) {
    	 return formGrpQuery(schema, identity,getStringAttribute(CONFIG_SEARCHSTRING_PERMISSIONSET) != null ? getStringAttribute(CONFIG_SEARCHSTRING_PERMISSIONSET) : PERMISSIONSET_QRY,SOQL_TABLE_PERMISSIONSET);
     } else if(schema.getNativeObjectType().equals(ATT_ROLE)) {
    	 return formGrpQuery(schema, identity,getStringAttribute(CONFIG_SEARCHSTRING_ROLE) != null ? getStringAttribute(CONFIG_SEARCHSTRING_ROLE) : "",SOQL_TABLE_USERROLE);
     }
		return null;
	}

	/**
	 * Selects exactly the schema attributes, comma-separated, from the given table, then applies
	 * the identity or search filter.
	 */
	private String formGrpQuery(Schema schema, String identity, String searchQuery,String tableName) throws ConnectorException {
		StringBuffer query =  new StringBuffer();	
		try {
		query.append("Select ");
		if(schema != null && schema.getAttributes() != null) {
			List<AttributeDefinition> attrList = schema.getAttributes();
			if(!Util.isEmpty(attrList)) {
				for(int i = 0; i < attrList.size(); i++) {
					 query.append(attrList.get(i).getName() + (i == attrList.size() - 1 ? "" : " , "));
				  }
			   }
		    } 
		    query.append(" from "+ tableName);
		   query = updateQryForIdentityAndSearchFilter(schema, identity, searchQuery, query);
		} catch(Exception e) {
			ForceConnectorExceptionHandler.handleException(e, null, null);
		}
		return query.toString();
	}

	/**
	 * Builds the Profile query: schema attributes first, with UserLicense expanded to
	 * UserLicenseId plus UserLicense.Name, then every Permissions field that describeSObject
	 * reports, so buildROFromProfile can see each flag.
	 */
	private String formProfileGrpQuery(SoapBindingStub service, Schema schema, String identity,String searchQuery) throws ConnectorException {
		StringBuffer query =  new StringBuffer();
		try {
			List<String> permFlags = getPermFlags(service);
			query.append("Select ");
			if(schema != null && schema.getAttributes() != null) {
				List<AttributeDefinition> attrList = schema.getAttributes();
				if(!Util.isEmpty(attrList)) {
					for(int i = 0; i < attrList.size(); i++) {
                         if(attrList.get(i).getName().equals(ATT_USER_LICENSE)) {
                    		 // The leading separator is skipped only for the first attribute, so a
                    		 // UserLicense attribute at position 0 starts the list without a
                    		 // comma.
                    		 query.append((i == 0 ? "" : " , ") + SOQL_ATT_USERLICENSEID);
                    		 query.append(" , "+SOQL_ATT_USERLICENSE_NAME);
                    	 }
                         else {
                              query.append((i == 0 ? "" : " , ") + attrList.get(i).getName());
                       }
				   }	
				 }
			   }
		   if(!Util.isEmpty(permFlags)) {
			for(int j = 0; j < permFlags.size(); j++) {
				query.append(" , "+permFlags.get(j));
			 }
		   }
	      query.append(" from "+ATT_PROFILE);
		  query = updateQryForIdentityAndSearchFilter(schema, identity, searchQuery, query);
		}
		catch(Exception e) {
			ForceConnectorExceptionHandler.handleException(e, null, null);
        }
	return query.toString();
	}
	
	/**
	 * Same identity-or-search rule as in formAccountQuery: an identity wins and is escaped;
	 * otherwise the text after the first WHERE in the search string is appended. The buffer is
	 * changed in place and also returned.
	 */
	private StringBuffer updateQryForIdentityAndSearchFilter(Schema schema, String identity, String searchQuery,	StringBuffer query) {
		if(!Util.isEmpty(identity)) {
		   query = query.append(" WHERE " + schema.getIdentityAttribute()  + "  = '" + checkApostropheForIdentity(identity) + "'");
         } 
        else if(!Util.isEmpty(searchQuery) && searchQuery.toUpperCase().contains("WHERE")) {
          String[] arr = searchQuery.split("(?i)(WHERE)", 2);
          if(arr.length> 0) {
              query = query.append(" WHERE " + arr[1]);
           }
          }
		return query;
	}

	/**
	 * Fills the map with user Id to comma-joined permission set names, leaving out sets owned by a
	 * profile. An empty identity loads every assignment, which the iterator uses to avoid one
	 * query per user. On failure the session is refreshed and the whole load runs again.
	 */
	private void findAssigneeIdPermissionSetNamesMap(Map<String, String> assigneeIdPermissionSetNamesMap, String identity) throws Exception {
		try {
     String query = "SELECT PermissionSetAssignment.AssigneeId,PermissionSetAssignment.PermissionSet.Name FROM PermissionSetAssignment where PermissionSetAssignment.PermissionSet.IsOwnedByProfile=false ";
    if(!Util.isEmpty(identity)) {
      query = query+" and PermissionSetAssignment.AssigneeId='"+identity +"'";
  }
    query = query +" order by PermissionSetAssignment.AssigneeId";
    executeQueryAndProcessData(assigneeIdPermissionSetNamesMap,query);
     } catch(Exception e) {
    	log.error("EXCEPTION has occured and its being handled : ",e);
    	handleInvalidSessionException(e, null, null);
    	findAssigneeIdPermissionSetNamesMap(assigneeIdPermissionSetNamesMap,identity);
       } 
	}
	
	/**
	 * Same pattern for public groups: GroupMember rows give member Id to comma-joined Group names,
	 * and an empty identity loads all memberships.
	 */
	private void findUserOrGroupIdAndGroupNameMap(Map<String, String> userOrGroupIdAndGroupNameMap, String identity) throws Exception {
		 try {
     String query = "SELECT UserOrGroupId,Group.Name FROM GroupMember ";
     if(!Util.isEmpty(identity)) {
       query = query+" where UserOrGroupId='"+identity +"'";
  }
     query = query +" order by UserOrGroupId";
     executeQueryAndProcessData(userOrGroupIdAndGroupNameMap,query);
      } catch(Exception e) {
	   log.debug("EXCEPTION has occured and its being handled : ",e);
	   handleInvalidSessionException(e, null, null);
	   findUserOrGroupIdAndGroupNameMap(userOrGroupIdAndGroupNameMap,identity);
         }
	}
	
	/**
	 * Runs a two-field query whose first field is an Id and whose second is a relationship, and
	 * pages through all results with queryMore until isDone. For each record the Id is the text
	 * child of the first element, and the name is the text inside the third child of the second
	 * element. Rows missing either value are skipped.
	 */
	private void executeQueryAndProcessData(Map<String, String> mapToUpdate, String query) throws Exception {
		QueryResult queryResult = _service.query(query);
		boolean isFetchingDataDone = false;
		while(!isFetchingDataDone) {
		if(queryResult != null && queryResult.getRecords() != null) {
			SObject[] sobjArr = queryResult.getRecords();
			log.debug("Query Result length "+sobjArr.length);
								if (sobjArr != null && sobjArr.length > 0) {
									for(int i = 0; i < sobjArr.length; i++) {
										SObject sobj = sobjArr[i];
										if (sobj != null && sobj.get_any() != null) {
											MessageElement[] msgEleArr = sobj.get_any();
										if (msgEleArr != null && msgEleArr.length > 0) {
											MessageElement msgEleOne = msgEleArr[0];
											// Both elements are read by position, so the query's
											// select list must keep the Id field first and the
											// relationship field second.
											MessageElement msgEleTwo = msgEleArr[1];
                                             if(msgEleOne != null && msgEleTwo != null) {
                                            List<Text> msgEleOneList = msgEleOne.getChildren();
                                            List<MessageElement> msgEleTwoList = msgEleTwo.getChildren();
                                      
                        if(!Util.isEmpty(msgEleOneList) && !Util.isEmpty(msgEleTwoList) && msgEleOneList.get(0) != null && msgEleTwoList.get(2) != null && msgEleTwoList.get(2).getChildren() != null) {
                                                Text idText = msgEleOneList.get(0);
                                                String id = idText.getData();
                                                String paramName = null;

                            List<Text> paramNameMseEleList = msgEleTwoList.get(2).getChildren();

                                                if(!Util.isEmpty(paramNameMseEleList) && paramNameMseEleList.get(0) != null) {
                                                Text paramNameText =  paramNameMseEleList.get(0);
                                                paramName = paramNameText.getData();
                                            }
                                                if(!Util.isEmpty(id) && !Util.isEmpty(paramName)) {
                                                		putIdAndValueIntoMap(id,paramName,mapToUpdate);
                                            }
                                        }
                                    
                               }
                                                }
                                                }
                                                }
                                                }
                                                }
												log.debug("Is fetching data done for query ? "+query+" Result of IsDone "+queryResult.isDone());
							if(queryResult.isDone()){
								isFetchingDataDone = true;
						   }
					 else {
						// queryMore continues from the locator of the previous page; the loop ends
						// only when the service reports isDone.
						queryResult = _service.queryMore(queryResult.getQueryLocator());
					}	
				 }
	}

	/**
	 * Fills user Id to the IsFrozen text. For one user it fetches that user's login row whatever
	 * its value; for all users it fetches only frozen rows, so absent users read as not frozen.
	 * When loading all users with excludeFrozen on it returns at once, because the account query
	 * already drops frozen users.
	 */
	private void findIsFrozenNamesMap(Map<String, String> isFreezeUsrMap, String identity) throws Exception {
		if(Util.isNullOrEmpty(identity) && getBooleanAttribute(EXCLUDE_FROZEN)) {
			return;
          }
		try{
       String query = SELECT_FROZEN_QRY + " WHERE " + ATT_ISFROZEN + " = true";
   if(!Util.isNullOrEmpty(identity)) {
        query = SELECT_FROZEN_QRY+" WHERE UserLogin.UserId='"+identity +"'";
   }
        query = query +" order by UserLogin.UserId";
        QueryResult queryResult = _service.query(query);
        boolean isFetchingIsFrozenDone = false;
        while(!isFetchingIsFrozenDone) {
    if(queryResult != null && queryResult.getRecords() != null) {
      SObject[] sobjArr = queryResult.getRecords();
      log.debug("Query Result length "+sobjArr.length);
            if(sobjArr != null && sobjArr.length > 0) {
              for(int i = 0; i < sobjArr.length; i++) {
                   SObject sobj = sobjArr[i];
        if(sobj != null && sobj.get_any() != null) {
                   MessageElement[] msgEleArr = sobj.get_any();
        if(msgEleArr != null && msgEleArr.length > 0) {
                     MessageElement msgEleOne = msgEleArr[0];
                     MessageElement msgEleTwo = msgEleArr[1];
                      	if(msgEleOne != null && msgEleTwo != null) {
                     List<Text> msgEleOneList = msgEleOne.getChildren();
                     List<Text> msgEleTwoList = msgEleTwo.getChildren();
        // Unlike the relationship query above, both fields here are plain, so each value is the
        // first child of its element.
        if(!Util.isEmpty(msgEleOneList) && !Util.isEmpty(msgEleTwoList) && msgEleOneList.get(0) != null && msgEleTwoList.get(0) != null) {         
			    Text userIdText = msgEleOneList.get(0);
        	    Text isFrozenText =  msgEleTwoList.get(0);
        	    String userId = userIdText.getData();
                String isFrozen = isFrozenText.getData();
        if(!Util.isEmpty(userId) && !Util.isEmpty(isFrozen)) {
                    isFreezeUsrMap.put(userId, isFrozen);
                    }
                      }
                          }
                         }
                             }
                                  }
                                       }
												log.debug(" Is Fetching IsFrozen Done ?"+queryResult.isDone());
							if(queryResult.isDone()) {
								isFetchingIsFrozenDone = true;
						}else {
						queryResult = _service.queryMore(queryResult.getQueryLocator());
				}	
			}
			}
	  }catch(Exception e) {
	 log.error("EXCEPTION has occured in fetch IsFrozen Map and its being handled : ",e);
	 handleInvalidSessionException(e, null, null);
	 findIsFrozenNamesMap(isFreezeUsrMap,identity);
   }
	
	}

	/**
	 * Appends to an existing entry with a comma: rows (U1, A) then (U1, B) leave U1 mapped to A,B.
	 */
	private void putIdAndValueIntoMap(String id, String val, Map<String, String> assigneeIdPermissionSetNamesMap) throws Exception {
		try {
		if(assigneeIdPermissionSetNamesMap.containsKey(id)){
			String oldValue = assigneeIdPermissionSetNamesMap.get(id);
			String newValue = oldValue+","+val;
			assigneeIdPermissionSetNamesMap.put(id, newValue);
		}
		else{
			assigneeIdPermissionSetNamesMap.put(id, val);
		}
	}catch(Exception e) {
		log.debug("EXCEPTION: ",e);
		ForceConnectorExceptionHandler.handleException(e, null, null);
	} 
	}
	
	/**
	 * Turns a User record into a ResourceObject by walking its field elements and copying those
	 * the schema asks for. Nested Profile and UserRole elements are read by child position:
	 * profile name at index 2, license name inside child 3 at index 2, role Id at index 1 and role
	 * name at index 2. Permission sets, public groups and the frozen flag come from the prebuilt
	 * maps keyed by record Id. On an exception the session is refreshed and the build repeats
	 * using _service.
	 */
	private ResourceObject buildResourceObjectFromUser(SoapBindingStub service, Schema schema, SObject stub,Map<String, String> assigneeIdPermissionSetNamesMap,Map<String, String> userOrGroupIdAndGroupNameMap,Map<String, String> isFreezeUsrMap) throws Exception  {
		Map<String,Object> map = new HashMap<String,Object>();
		ResourceObject roForUser = null;
		 try {
		if(stub != null && stub.get_any() != null) {
			MessageElement[] msgs = stub.get_any();
			List<String> attributeNames = schema.getAttributeInternalOrNames();
			boolean isStringExistsProfile = attributeNames.contains(ATT_PROFILE_NAME);
			boolean isStringUserRoleName = attributeNames.contains(ATT_USER_ROLENAME);
			boolean isStringRole = attributeNames.contains(ATT_ROLE);
			boolean isStringPublicGroups = attributeNames.contains(ATT_PUBLIC_GROUPS);
			boolean isStringPermissionSets = attributeNames.contains(ATT_PERMISSION_SET);
			boolean isStringUserLicense = attributeNames.contains(ATT_USER_LICENSE);
			
					for(MessageElement msg : msgs) {
						if(msg != null && !Util.isEmpty(msg.getName())) {
							// The Profile element is read only when ProfileName is in the schema,
							// and UserLicense is taken from the same element, so a schema with
							// UserLicense but without ProfileName gets no license value.
							if(msg.getName().equals(ATT_PROFILE) && isStringExistsProfile) {
								if(msg.getChildren() != null) {	
									List<MessageElement> childList = msg.getChildren();
			        if(!Util.isEmpty(childList) && childList.get(2) != null && childList.get(2).getChildren() != null) {					
                   List<String> leafOne = childList.get(2).getChildren();
                   map.put(ATT_PROFILE_NAME, leafOne.get(0));
                    }
				    
		if(!Util.isEmpty(childList) && childList.get(3) != null && childList.get(3).getChildren() != null && isStringUserLicense) {
                   List<MessageElement> leafTwo = childList.get(3).getChildren();
                    if(!Util.isEmpty(leafTwo) && leafTwo.get(2) != null) {
                   List<String> leafTwoChildren = leafTwo.get(2).getChildren(); 
                     if(!Util.isEmpty(leafTwoChildren) && leafTwoChildren.get(0) != null) {	
                   map.put(ATT_USER_LICENSE, leafTwoChildren.get(0));
                       }
                          }
                          }
                     }
				  }else if(msg.getName().equals(USER_ROLE) && isStringUserRoleName) {
								if(!Util.isEmpty(msg.getChildren())) {
			if(msg.getChildren().get(1) != null) {
				MessageElement userRoleIdMsg = (MessageElement)msg.getChildren().get(1);
				if(!Util.isEmpty(userRoleIdMsg.getValue())) { 
				map.put(ATT_USER_ROLEID,userRoleIdMsg.getValue());
                          }
                         }

				if(msg.getChildren().get(2) != null) {
					MessageElement userRoleNameMsg = (MessageElement)msg.getChildren().get(2);
				if(!Util.isEmpty(userRoleNameMsg.getValue())) { 
					 map.put(ATT_USER_ROLENAME,userRoleNameMsg.getValue());
                              }
                            }
                           }
                          }
					else if(msg.getName().equals(USER_ROLE) && isStringRole) {
						// Reached only when UserRoleName is not in the schema; the role Id alone
						// is then reported under Role, so with both in the schema Role stays
						// unset.
						if(null != msg.getChildren() && msg.getChildren().get(1) != null) {
				MessageElement userRoleIdMsg = (MessageElement)msg.getChildren().get(1);
				if(!Util.isEmpty(userRoleIdMsg.getValue())) {
					map.put(ATT_ROLE,userRoleIdMsg.getValue());
                     }
			           }
                     } 
					 else if(attributeNames.contains(msg.getName()) && !Util.isEmpty(msg.getValue())) {
					    map.put(msg.getName(), msg.getValue());
                       }
                      }
                     }
	      // PermissionSet in the schema also adds the record Id under Id, even when the user has
	      // no assignments.
	      if(isStringPermissionSets && stub.getId() != null) {
	 String Id = stub.getId();
       if(!Util.isEmpty(Id)) {
      map.put(ATT_USER_ID,Id);
		if(assigneeIdPermissionSetNamesMap != null) {
			if(assigneeIdPermissionSetNamesMap.containsKey(Id)) {
			String permissionSetNames = assigneeIdPermissionSetNamesMap.get(Id);
            map.put(ATT_PERMISSION_SET,permissionSetNames);
                            }
                         }
                      }
                    }
	      if(isStringPublicGroups&& stub.getId() != null) {
			 String Id = stub.getId();
				if(userOrGroupIdAndGroupNameMap != null) { 
					if(userOrGroupIdAndGroupNameMap.containsKey(Id)) {
					String groupNames = userOrGroupIdAndGroupNameMap.get(Id);
				    map.put(ATT_PUBLIC_GROUPS,groupNames);
                            }
                        }
                     }
              
	      if(attributeNames.contains(ATT_ISFROZEN)&& stub.getId() != null) {
            	// A user missing from the map is stored as the Boolean false, while a map hit
            	// keeps the true or false text.
            	map.put(ATT_ISFROZEN,isFreezeUsrMap != null && isFreezeUsrMap.containsKey(stub.getId()) ? isFreezeUsrMap.get(stub.getId()) : false);
               }
             }
           // Util.getBoolean reads the IsActive value copied above; when it is not true the record
           // is flagged with IIQDisabled.
           boolean isActive = Util.getBoolean(map, BOOLEAN_ISACTIVE);
               if(!isActive) {
                  map.put("IIQDisabled", new Boolean(true));
               }
                if(log.isDebugEnabled()) {
                    log.debug("Exit User Attributes " + map);
                    }
                   }catch(Exception e) {
				handleInvalidSessionException(e,null,null);
				roForUser = buildResourceObjectFromUser(_service, schema, stub,assigneeIdPermissionSetNamesMap,userOrGroupIdAndGroupNameMap,isFreezeUsrMap); 
		}
		 // roForUser is set only by the retry in the catch block; the normal path converts the
		 // collected map here.
		 if(roForUser == null) {
	        return defaultTransformObject(schema, map);
	      	}
		 return roForUser;
	  }
 
	/**
	 * Used by the provisioning paths: when the exception text, message or cause mentions
	 * INVALID_SESSION_ID, the cache entry for the current login mode is evicted, a new login
	 * replaces _service, and the method returns so the caller can retry. Any other exception is
	 * rethrown unchanged.
	 */
	private void handleException(Exception e) throws Exception {
		String toStringExceptionMsg = e.toString(); 
	    Application app = getApplication();
		Boolean isSessionEnabled = app.getBooleanAttributeValue(SESSION_ENABLED);
		String getExceptionMsg = e.getMessage();
		String userName = getObligatoryStringAttribute("user");
		String password = getObligatoryEncryptedAttr(OAUTH2_PARAM_PASSWORD);
		String encodedUserCredentials = null;
		if((Util.isNotNullOrEmpty(toStringExceptionMsg) && toStringExceptionMsg.contains("INVALID_SESSION_ID")) 
				|| (Util.isNotNullOrEmpty(getExceptionMsg) && getExceptionMsg.contains("INVALID_SESSION_ID")) || 
				(e.getCause() != null && e.getCause().toString().contains("INVALID_SESSION_ID"))){
		 if(log.isDebugEnabled())
			 log.debug("It is a invalid session at account aggregation calling login method: ");
		  boolean isOAuth2Enabled = getBooleanAttribute(CONFIG_IS_OAUTH2_ENABLED);
		  if(isOAuth2Enabled) {
			  String clientId = getObligatoryStringAttribute(CONFIG_CLIENT_ID);
		      String clientSecret = getObligatoryEncryptedAttr(CONFIG_CLIENT_SECRET);
		     encodedUserCredentials = encodeUserCredentials(userName,password,clientId,clientSecret);
		   }else if (isSessionEnabled){
		     encodedUserCredentials = encodeUserCredentials(userName,password);
		 }
      // Without OAuth2 or session reuse nothing is cached, so only the new login below is needed.
      if(null != encodedUserCredentials) {
		persistedLoginInfo.remove(encodedUserCredentials);
		log.debug("Key is removed from the Map object as session expired" );
		}
		_service=login();
		log.debug("Exit login method: ");
				}
		else {
		throw e;
		    }  
	}
	
	/**
	 * Same session check as handleException, used by the read paths; exceptions that are not about
	 * an invalid session go to handleServiceApiException instead of being rethrown unchanged.
	 */
	private void handleInvalidSessionException(Exception e, ForceConnectorExceptionHandler.ExceptionOperationTypes opType,String errorMessage) throws ConnectorException {
		String toStringExceptionMsg = e.toString(); 
	    Application app = getApplication();
		Boolean isSessionEnabled = app.getBooleanAttributeValue(SESSION_ENABLED);
		String getExceptionMsg = e.getMessage();
		String userName = getObligatoryStringAttribute("user");
		String password = getObligatoryEncryptedAttr(OAUTH2_PARAM_PASSWORD);
		String encodedUserCredentials = null;
		if((Util.isNotNullOrEmpty(toStringExceptionMsg) && toStringExceptionMsg.contains("INVALID_SESSION_ID")) 
				|| (Util.isNotNullOrEmpty(getExceptionMsg) && getExceptionMsg.contains("INVALID_SESSION_ID")) || 
				(e.getCause() != null && e.getCause().toString().contains("INVALID_SESSION_ID"))){
		 if(log.isDebugEnabled())
			 log.debug("It is a invalid session at account aggregation calling login method: ");
		  boolean isOAuth2Enabled = getBooleanAttribute(CONFIG_IS_OAUTH2_ENABLED);
		  if(isOAuth2Enabled) {
			  String clientId = getObligatoryStringAttribute(CONFIG_CLIENT_ID);
		      String clientSecret = getObligatoryEncryptedAttr(CONFIG_CLIENT_SECRET);
		     encodedUserCredentials = encodeUserCredentials(userName,password,clientId,clientSecret);
		   }else if (isSessionEnabled){
		     encodedUserCredentials = encodeUserCredentials(userName,password);
		 }
      if(null != encodedUserCredentials) {
		persistedLoginInfo.remove(encodedUserCredentials);
		log.debug("Key is removed from the Map object as session expired" );
		}
		_service=login();
		log.debug("Exit login method: ");
	}
	else {
		handleServiceApiException(e, opType, errorMessage);
		} 
	}
	
	/**
	 * Prefers an ApiFault found as the cause over the exception itself and appends its fault
	 * string to the message, so the reported error carries the server's fault text; other
	 * exceptions are passed on with the message alone.
	 */
	private void handleServiceApiException(Exception e, ForceConnectorExceptionHandler.ExceptionOperationTypes opType,String errorMessage) throws ConnectorException {
		errorMessage = null != errorMessage ? errorMessage : "";
		if (e instanceof ApiFault || (e.getCause() != null && e.getCause() instanceof ApiFault)) {
			ApiFault apiFaultException = (ApiFault) e.getCause();
			if (apiFaultException == null) {
				apiFaultException = (ApiFault) e;
			}
			log.error("Exception occured : " + apiFaultException.getFaultString());
			ForceConnectorExceptionHandler.handleException(apiFaultException, opType,errorMessage + apiFaultException.getFaultString());
		} else {
			log.error("Exception: ", e);
			ForceConnectorExceptionHandler.handleException(e, opType, errorMessage);
		}
	}
	
	/**
	 * Finds the names of the user's public groups in two calls: a GroupMember query for group Ids,
	 * then retrieve of Name on Group for those Ids. Returns null when the user has an Id but no
	 * names were found, and an empty list when the user or its Id is missing; callers replace
	 * either with an empty list.
	 */
	private List<String> resolveCurrentPublicGroupNames(SoapBindingStub service,
			SObject user) throws Exception {
		List<String> publicGroups = new ArrayList<String>();
		if (user != null && user.getId() != null) {
			SObject[] groups = queryForObjects(service,
					"select Id, GroupId from GroupMember where UserOrGroupId='"
							+ user.getId() + "'");
			if (groups != null) {
				List<String> ids = new ArrayList<String>();
				for (SObject group : groups) {
					// GroupId is the second selected field
					String groupIds = group.get_any()[1].getValue();
					if (groupIds != null)
						ids.add(groupIds);
				}
				if (ids != null) {
					SObject[] groupNames = service.retrieve("Name",
							"Group",
							ids.toArray(new String[ids.size()]));
					if (groupNames != null) {
						for (SObject groupObj : groupNames) {
							String groupName = groupObj.get_any()[0].getValue();
							if (groupName != null)
								publicGroups.add(groupName);
						}
					}
				}
			}
          return (Util.size(publicGroups) > 0) ? publicGroups : null;
		}
		return publicGroups;
	}

	
	   /**
	    * Maps the schema type text to a Java class: boolean, int and long give Boolean, Integer
	    * and Long; any other type or an undefined attribute gives String.
	    */
	   private Class getClassForAttribute(Schema schema, String name) throws ConnectorException {
	        Class valueType = String.class;
	        AttributeDefinition def = schema.getAttributeDefinition(name);
	        	if (def != null) {
			    if (def.getType() != null && def.getType().equals("boolean"))
				valueType = Boolean.class;
			    else if (def.getType() != null && def.getType().equals("int"))
				valueType = Integer.class;
			    else if (def.getType() != null && def.getType().equals("long"))
				valueType = Long.class;
			}
	        return valueType;
	    }
	

	/**
	 * Dispatches by native object type to the Profile, PermissionSet or Role builder; other types
	 * give null, which next() turns into NoSuchElementException.
	 */
	private ResourceObject buildGroupRO(Schema schema,SObject stub) throws Exception {
   if(null == schema.getNativeObjectType()) {
     return null;
    }
   if(schema.getNativeObjectType().equals(ATT_PROFILE)) {
	   return buildROFromProfile(schema, stub);
  } else if(schema.getNativeObjectType().equals(ATT_PERMISSION_SET)) {
	  return buildROFromPermissionSet(schema,stub);
  } else if(schema.getNativeObjectType() != null && schema.getNativeObjectType().equals(ATT_ROLE)) {
	  return buildROFromRole(schema,stub);
  }
			return null;
	}
	
	/**
	 * Copies the record Id into the first schema attribute named id in any case, because the Id is
	 * held on the SObject rather than among its field elements, then copies every field element
	 * the schema lists, null values included.
	 */
	private ResourceObject buildROFromRole(Schema schema, SObject stub) throws Exception{
		Map<String,Object> map = new HashMap<String,Object>();
		try {
		MessageElement[] msgs = null != stub ? stub.get_any() : null;
		   if(null != msgs) {
		List<String> attributeNames = schema.getAttributeInternalOrNames(); 
		   for(String attr : attributeNames) {
			 if(!attr.equalsIgnoreCase("id")) {
				 continue;
			}
			 if(null != stub.getId()){
				 log.debug("From buildROFromRole idName "+attr+" idValue "+stub.getId());
					map.put(attr,stub.getId());  
			}
			 	break;
			}
		    for(MessageElement msg : msgs) {
		     if(msg != null && msg.getName() != null && attributeNames.contains(msg.getName())) {
		    	 log.debug("From buildROFromRole Name "+msg.getName()+" value "+msg.getValue());
				  map.put(msg.getName(),msg.getValue());
		         }
		        }
		       }
		    } catch(Exception e) {
		    	handleInvalidSessionException(e, null, null);
		    	return buildROFromRole(schema,stub);
		     }
		   return defaultTransformObject(schema, map);
	  }

	/**
	 * Copies the fields the schema lists that have a value, under their own names.
	 */
	private ResourceObject buildROFromPermissionSet(Schema schema, SObject stub) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			if(stub != null && stub.get_any() != null) {
				MessageElement[] msgs = stub.get_any();
				List<String> attributeNames = schema.getAttributeInternalOrNames();
					for(MessageElement msg : msgs) {
						if(msg != null && msg.getName() != null && attributeNames.contains(msg.getName()) && msg.getValue() != null) {
	                  log.debug("From buildROFromPermsnSet Name "+msg.getName()+" Value "+msg.getValue());
                      map.put(msg.getName(),msg.getValue());
                  }
				 }
				}
			 } catch(Exception e) {
				handleInvalidSessionException(e,null,null);
				return buildROFromPermissionSet(schema,stub);
		}
				 return defaultTransformObject(schema, map);
	}

	/**
	 * Name is stored both as Name and as ProfileName, UserLicenseId becomes UserLicense, schema
	 * fields are copied, and any other Permissions field whose value is true becomes a Permission
	 * in directPermissions. A Permissions field that the schema lists is copied as a plain
	 * attribute instead, because the schema check comes first.
	 */
	private ResourceObject buildROFromProfile(Schema schema, SObject stub) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
		List<Permission> permList = new ArrayList<Permission>();
			if(stub != null && stub.get_any() != null) {
				MessageElement[] msgs = stub.get_any();
				List<String> attributeNames = schema.getAttributeInternalOrNames();
					for(MessageElement msg : msgs) {
						if(msg != null && msg.getName() != null) {
								if(msg.getName().equals(ATT_NAME)) {
							       map.put(ATT_NAME, msg.getValue());
							       map.put(ATT_PROFILE_NAME, msg.getValue());
						        } else if(msg.getName().equals(SOQL_ATT_USERLICENSEID) && msg.getValue()!= null) {
							      map.put(ATT_USER_LICENSE, msg.getValue());					
					           } else if(attributeNames.contains(msg.getName())) {
								if(attributeNames.contains(msg.getName()) && msg.getValue() != null) {
							      map.put(msg.getName(), msg.getValue());
						    }
		                     } else if(msg.getName().startsWith(PERMISSIONS_PREFIX) && msg.getValue().equals("true")) {
	                          String noPrefix = stripPrefix(msg.getName());
						if(noPrefix != null) {
						Permission perm = parsePermission(noPrefix);
							permList.add(perm);
							}
						}
			        }
		        }
				 if(Util.size(permList)> 0) {
					    map.put("directPermissions", permList);
				}
			   }
	     } catch(Exception e) {
			handleInvalidSessionException(e,null,null);
			return buildROFromProfile(schema,stub);
		}
			   return defaultTransformObject(schema, map);
	}
	
	/**
	 * Splits camel case into words at each upper-case letter; the first word becomes the rights
	 * and the rest, joined without spaces, the target. ModifyAllData gives rights Modify and
	 * target AllData, and ApiEnabled gives Api and Enabled. A single word leaves the target empty.
	 */
	private Permission parsePermission(String str) {
		Permission perm = new Permission();
		List<String> tokens = new ArrayList<String>();
		char[] chars = (str != null) ? str.toCharArray() : null;
		StringBuffer sb = new StringBuffer();
		if (chars != null) {
			for (int i = 0; i < chars.length; i++) {
				char ch = chars[i];
				if (Character.isUpperCase(ch)) {
					if (sb.length() > 0) {
						// start a new token if we are beginning in an upper case char.
						tokens.add(sb.toString());
						sb = new StringBuffer();
					}
				}
				sb.append(ch);
			}
		}
		if (sb.length() > 0)
			tokens.add(sb.toString());
            int i = 0;
            StringBuffer targetBuf = new StringBuffer();
           for (String token : tokens) {
			if (i++ == 0) {
				perm.setRights(token);
			}
			else {
				targetBuf.append(token);
			}
		}
		perm.setTarget(targetBuf.toString());
		return perm;
	}
	
	/**
	 * Returns the text after the first occurrence of Permissions, or null when it is absent:
	 * PermissionsApiEnabled gives ApiEnabled.
	 */
	private String stripPrefix(String name) {
		String fixed = null;
		int indexOf = name.indexOf(PERMISSIONS_PREFIX);
		if (indexOf != -1) {
			fixed = name.substring(indexOf + (PERMISSIONS_PREFIX).length());
		}
		return fixed;
	}
	
	/**
	 * Asks describeSObject for the Profile fields and keeps the names starting with Permissions;
	 * this adds one call each time a profile query is built.
	 */
	private List<String> getPermFlags(SoapBindingStub service) throws Exception {
		List<String> permFlags = new ArrayList<String>();
        DescribeSObjectResult description = service.describeSObject(ATT_PROFILE);  
        
        Field[] fields = description.getFields();
		if (fields != null && fields.length > 0) {
			for(Field field : fields)
			{
				String name = field.getName();
				if (name != null && name.startsWith(PERMISSIONS_PREFIX)) {
					permFlags.add(name);
				}
			}
		}
		return permFlags;
	}

		/**
		 * Returns only the first page of records, without queryMore, and null when the result is
		 * empty; a failure goes to the exception handler, and null is returned if it does not
		 * throw.
		 */
		private SObject[] queryForObjects(SoapBindingStub service, String queryString) throws ConnectorException {
		try {
		QueryResult result = service.query(queryString);
			if (result != null && result.getSize() > 0) {
			return result.getRecords();
		  }
		}catch(Exception e){
			ForceConnectorExceptionHandler.handleException(e, null, null);
		}
			return null;
		}

	/**
	 * Used for lookups by a unique name: the first record or null.
	 */
	private SObject queryForObject(SoapBindingStub service, String queryString) throws ConnectorException {
		SObject[] records = queryForObjects(service, queryString);
		SObject obj = null;
		if (records != null && records.length > 0) {
			obj = records[0];
		}
		return obj;
	}

	/**
	 * Errors are only logged, so a failed logout never interrupts the caller.
	 */
	private void logout(SoapBindingStub service) {
	   try {
		 if(service != null)
			service.logout();
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Error while logging off salesforce." + e.getMessage(), e);
		}
	}

	/**
	 * Turns group names into Group Ids with one query using an OR of Name conditions; the Id is
	 * read from the first field element. An empty name list returns an empty list without a query.
	 */
	private List<String> resolvePublicGroupIds(SoapBindingStub service,
			List<String> names) throws ConnectorException {
		List<String> groupIds = new ArrayList<String>();
		if (Util.size(names) > 0) {
			SObject[] groups = queryForObjects(service,
					"select Id from Group where " +buildOrWhere(ATT_NAME, names));
			if (groups != null) {
				for (SObject group : groups) {
					String groupId = group.get_any()[0].getValue();
					groupIds.add(groupId);
				}
			}
		}
		return groupIds;
	}
	
	/**
	 * Finds the GroupMember record Ids linking this user to any of the given groups; delete needs
	 * these record Ids to remove memberships.
	 */
	private String[] resolveMemberIds(SoapBindingStub service, SObject user,
			List<String> ids) throws ConnectorException {
		List<String> memberIds = new ArrayList<String>();
		if (Util.size(ids) > 0) {
			String query = "select Id from GroupMember where "
					+ "UserOrGroupId = '" + user.getId() + "' AND ("
					+ buildOrWhere("GroupId", ids) + ")";
			SObject[] members = queryForObjects(service, query);
			if (members != null) {
				for (SObject member : members) {
					String memberId = member.get_any()[0].getValue();
					memberIds.add(memberId);
				}
			}
		}
		return memberIds.toArray(new String[memberIds.size()]);
	}

	/**
	 * Joins escaped equality tests with OR: attr Name and values [a, b] give Name = 'a' OR Name =
	 * 'b'. An empty list gives an empty string.
	 */
	private String buildOrWhere(String attr, List<String> ids) {
		int i = 0;
		StringBuilder sb = new StringBuilder();
		if(Util.size(ids) > 0){
		for (String id : ids) {
			if (i++ > 0)
				sb.append(" OR ");
			sb.append(attr + " = '" + checkApostropheForIdentity(id) + "'");
		    }
	    }
	    return sb.toString();
	}

	/**
	 * Computes which requested values need work. For Add it keeps values not yet assigned, for
	 * Remove values that are assigned: with current [A, B] and request [B, C], Add gives [C] and
	 * Remove gives [B]. A null current list returns the request for Add and null for Remove; a
	 * null request returns null for Add and the whole current list for Remove.
	 */
	private List<String> filter(List<String> currentlyAssigned, List<String> newValues,ProvisioningPlan.Operation op) {
		if (currentlyAssigned == null) {
			if (op.equals(ProvisioningPlan.Operation.Add))
				return newValues;
			else if (op.equals(ProvisioningPlan.Operation.Remove))
				return null;
		}
		if (newValues == null) {
			if (op.equals(ProvisioningPlan.Operation.Add))
				return null;
			else if (op.equals(ProvisioningPlan.Operation.Remove))
				return currentlyAssigned;
		}
		List<String> adds = new ArrayList<String>();
		for (String newValue : newValues) {
			if ((op.equals(ProvisioningPlan.Operation.Remove) && currentlyAssigned.contains(newValue))
					|| op.equals(ProvisioningPlan.Operation.Add) && !currentlyAssigned.contains(newValue)) {
				adds.add(newValue);
			}
		}
		return adds;
	}

	/**
	 * Finds the first attribute request whose name equals attrName ignoring case, or null.
	 */
	private ProvisioningPlan.AttributeRequest getAttributeRequest(ProvisioningPlan.AccountRequest acctReq, String attrName)
			throws GeneralException {
		List<ProvisioningPlan.AttributeRequest> attrRequests = acctReq.getAttributeRequests();
		if (Util.size(attrRequests) > 0) {
			for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
				if (attrRequest.getName().compareToIgnoreCase(attrName) == 0) {
					return attrRequest;
				}
			}
		}
		return null;
	}
 
	/**
	 * Sends every SObject in the array in one update call; provisionIsFrozen relies on this to
	 * update the UserLogin record together with the user.
	 */
	private void saveUser(SObject[] user, SalesForceProvisioningContext sfctx, ProvisioningResult result) throws Exception {

		SaveResult[] results = sfctx.getService().update(user);
		checkSaveResults("Modify", results, result);
	}
	
	/**
	 * Schema attribute names without the connector-only ones in INTERNAL, with Id added when
	 * absent.
	 */
	public List<String> getScrubbedAttributeList(String type)throws ConnectorException {
		List<String> attrs = new ArrayList<String>();
		attrs.addAll(getSchemaAttributeNames(type));
		for (String name : INTERNAL) {
			attrs.remove(name);
		}
		if (!attrs.contains(ATT_USER_ID)) {
			attrs.add(ATT_USER_ID);
		}
		return attrs;
	}

	/**
	 * Collects the error messages of every unsuccessful result, concatenated without a separator,
	 * into the provisioning result and passes them to shouldRetry; returns true in that case. When
	 * all results succeeded, or the array is null, the result is marked committed and false is
	 * returned.
	 */
	protected boolean checkSaveResults(String action, SaveResult[] results, ProvisioningResult provsioningResult) throws ConnectorException {
	boolean failed = false;
    if(results != null) {
		StringBuffer sb = new StringBuffer();
		for(SaveResult r : results){
			if(r.isSuccess()){
				if(log.isDebugEnabled())
					log.debug(action + " Success!!");
			} else {
				branobex.connector.salesforce.webservices.partner.Error[] errors = r.getErrors();
				if(errors != null && errors.length > 0){
					for (branobex.connector.salesforce.webservices.partner.Error error : errors) {						
					sb.append((error.getMessage()));	
					}
					if(log.isErrorEnabled())
						log.error("ERRORs during " + action + sb.toString());
					} 
				}
			}
	if(sb.length() > 0) {
		provsioningResult = ForceConnectorExceptionHandler.handleProvisionResult(provsioningResult,null, null,sb);
		shouldRetry(null, sb.toString(), provsioningResult);
	    failed = true;
		}
	}
	if(!failed){
		provsioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
	}
	return failed;
}

	/**
	 * Same evaluation for delete results, except that errors are added directly with addError and
	 * nothing is returned.
	 */
	private void checkDeleteResults(String action, DeleteResult[] results, ProvisioningResult provsioningResult) throws ConnectorException {
	boolean failed = false;
	   if(results != null) {
		StringBuffer sb = new StringBuffer();
		for(DeleteResult r : results){
			if(r.isSuccess()){
				if(log.isDebugEnabled())
					log.debug(action + " Success!!");
			} else {
				branobex.connector.salesforce.webservices.partner.Error[] errors = r.getErrors();
				if(errors != null && errors.length > 0){
					if(log.isErrorEnabled())
						log.error("ERRORs during " + action);
					for (branobex.connector.salesforce.webservices.partner.Error error : errors) {
					sb.append((error.getMessage()));	
					}
				   }
			   }
		    }
	     if(sb.length() > 0) {
	     provsioningResult.addError(sb.toString());
	     shouldRetry(null, sb.toString(), provsioningResult);
		 failed = true;
			}
	 if(!failed){
       provsioningResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
     }
  }
}
	
	/**
	 * Object types group, PermissionSet and Role are read through the group query builders and
	 * buildGroupRO.
	 */
	public boolean isGroupSchema(Schema schema) {
		if(schema != null && ("group".equals(schema.getObjectType()) || ATT_PERMISSION_SET.equals(schema.getObjectType()) ) || ATT_ROLE.equals(schema.getObjectType())) {
			return true;
		}
		return false;
	 }
	
	/**
	 * Streams query results page by page: the constructor runs the first query, hasNext loads the
	 * next page through queryMore when the current one is used up, and next builds one
	 * ResourceObject from the current record. For accounts the permission set, group and frozen
	 * maps are loaded once for all users, so each next needs no extra queries.
	 */
	protected class SalesForceObjectIterator extends AbstractObjectIterator<ResourceObject> {
		 Map<String, Object> _options;
		 Iterator<Map<String,Object>> _objects = null;
		 /**
		  * Records of the current page; _current indexes the next one to return and _size is the
		  * page length.
		  */
		 SObject[] _returnedRecords;
		 int _current;
		 int _size;
		 /**
		  * Latest page result, whose locator and isDone flag drive paging in hasNext.
		  */
		 QueryResult _queryResult;
		 /**
		  * Filled once for all users by processForAccountSchema; with a filter they stay empty, so
		  * PermissionSet, PublicGroups and IsFrozen are not filled from them.
		  */
		 Map<String, String> _assigneeIdPermissionSetNamesMap = new HashMap<String, String>();
		 Map<String, String> _isFreezeUsrMap = new HashMap<String, String>();
		 Map<String, String> _userOrGroupIdAndGroupNameMap = new HashMap<String, String>();

	
	/**
	 * A filter yields a single-user lookup; otherwise accounts and groups get their full query. An
	 * exception with a null or empty message becomes a RuntimeException; others go to the handler.
	 */
	public SalesForceObjectIterator(Schema schema, Filter filter, Map<String, Object> options) throws ConnectorException {
	  super(schema);
	  _options = options;
	  _service = login();
	  String query = null; 
	  try {
		 if(filter!= null) {
			 query = formQueryforFilters(filter, query);
	 }else {
		if(isAccount(schema)) {
			query = processForAccountSchema(schema);
	    }
			if(isGroupSchema(schema)) {
				query = formGroupQuery(_service,schema,null);
      }
		}
			log.debug("Query "+query);
			getQueryResult(query);
			log.debug("QueryResult "+_queryResult);
			if(_queryResult != null) {
				_returnedRecords = _queryResult.getRecords();
			if(_returnedRecords != null) {
				 _size = _returnedRecords.length;
		     }
				if(log.isDebugEnabled()) {
					log.debug("QueryResult Size "+_size);
					log.debug("Records "+_queryResult.getSize());
				  }
			    }
            } 
        catch (Exception e) {
		 if(!Util.isNotNullOrEmpty(e.getMessage())) {
			throw new RuntimeException("Unable to find any users on host." + e);
		 }
			ForceConnectorExceptionHandler.handleException(e,null,new Message("error_message_salesforce_iteration_failed").toString());
		}
	}
	
	/**
	 * The three maps are loaded for every user before the account query so each record can be
	 * completed from memory; isActive and the user search string come from configuration.
	 */
	private String processForAccountSchema(Schema schema) throws Exception {
		String query;
		boolean isActive = getBooleanAttribute(CONFIG_ISACTIVE);
		String srchQryUsr = getStringAttribute(CONFIG_SEARCHSTRING_USER);
		findAssigneeIdPermissionSetNamesMap(_assigneeIdPermissionSetNamesMap,null);
		findIsFrozenNamesMap(_isFreezeUsrMap,null);
		findUserOrGroupIdAndGroupNameMap(_userOrGroupIdAndGroupNameMap,null);
		query = formAccountQuery(schema,isActive,null,Util.isNotNullOrEmpty(srchQryUsr) ? srchQryUsr : null);
		return query;
	}
		 
	/**
	 * Supports only a single leaf filter on CommunityNickname or Username, producing an
	 * exact-match query that selects Id and that field. Other properties throw ConnectorException,
	 * an empty property or value leaves the query as passed in, and a non-leaf filter fails the
	 * cast.
	 */
	private String formQueryforFilters(Filter filter, String query) throws ConnectorException {
		Filter.LeafFilter lf = (Filter.LeafFilter)filter;
		String name = (String) lf.getProperty();
		String value = (String) lf.getValue();
		if(Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(value)) {
		if(name.equalsIgnoreCase(ATT_COMMUNITY_NICKNAME) || name.equalsIgnoreCase(ATT_USERNAME)) {
			value = checkApostropheForIdentity(value);
        query = "select Id,"+name+" from "+ATT_USER_TYPE+" where "+ name + "='"+ value +"'";
		if(log.isDebugEnabled())
			log.debug("Query "+query);
		} else {	
		throw new ConnectorException("Currently Filter supports only CommunityNickname and username");
	   }
	} 
	return query;
  }

	/**
	 * Retries the query after each session refresh; for other errors the handler decides whether
	 * to throw.
	 */
	protected void getQueryResult(String query) throws Exception  {	
		try {
    	_queryResult = _service.query(query);
     } catch(Exception e) {
         handleInvalidSessionException(e, ForceConnectorExceptionHandler.ExceptionOperationTypes.ITERATE,null);
    	 getQueryResult(query);
    	}
	}

	   /**
	    * Callers must call hasNext before each next, since only hasNext fetches the following
	    * page. When the current page is used up and the result is not done, the counters are
	    * reset, queryMore fetches the next page, and true is returned if it has records.
	    * Exceptions are wrapped in RuntimeException because hasNext declares no checked
	    * exceptions.
	    */
	   public boolean hasNext() {
	       boolean hasNext = false; 
			  try {
   		   if(_current < _size) {
                   if(log.isDebugEnabled()) {
                       log.debug("Current" + _current);
                       log.debug("_size" + _size);
                       }
                      hasNext = true;
                    }
               else if(!_queryResult.isDone()) {        		
   		        _current = 0;
   		        _size = 0;
   		        _returnedRecords = null;
   		        if(log.isDebugEnabled()) {
                   log.debug("More records to fetch");
                   }
   		     if(_queryResult != null) {
                  getQureyMoreResult();
   		       _returnedRecords = _queryResult.getRecords();
   		    if(log.isDebugEnabled()) {
                     log.debug("Records from SF QueryLocator" + _returnedRecords);
                         }
   		    }      		    
          if(_returnedRecords != null) {
               _size = _returnedRecords.length;
          if(log.isDebugEnabled()) {
          	  log.debug("Current " + _current);
              log.debug(" _size " + _size);
              }
             }    
          if(_size > 0) {
             hasNext = true;
          if(log.isDebugEnabled()) {
                  log.debug("Records from QueryLocator : " +_queryResult.getSize() );
                         }
                      } 
                 }          
		       } catch(Exception e) {
			  throw new RuntimeException(e);
		 }
		    return hasNext;
	    }

	/**
	 * Same retry-after-refresh pattern as getQueryResult, for queryMore.
	 */
	private void getQureyMoreResult() throws Exception {
		try {
   		   	_queryResult = _service.queryMore(_queryResult.getQueryLocator());
   		  } catch(Exception e){
          handleInvalidSessionException(e,ForceConnectorExceptionHandler.ExceptionOperationTypes.ITERATE,null);
          getQureyMoreResult();
        }
	}


	/**
	 * Takes the record at _current and advances; account records are completed from the preloaded
	 * maps, others go through buildGroupRO. A missing record or a null build result throws
	 * NoSuchElementException.
	 */
	public ResourceObject next() {
	   ResourceObject obj = null;
       if(_returnedRecords != null) {
    if(log.isDebugEnabled()) {
       log.debug("Records in next Method" + _returnedRecords);
       log.debug("Current record in next Method" + _current);
       log.debug("Resultset size " + _size);
      } 
    SObject object = _returnedRecords[_current];
    	_current++;
       if(log.isDebugEnabled()) {
         log.debug("After evaluation of current" + _current);
       }
         if(object != null) {
           try {
         if(AbstractConnector.isAccount(_schema)) {
            SObject user = object;
            user.setType(ATT_USER_TYPE);
      obj = buildResourceObjectFromUser(_service, _schema, user,_assigneeIdPermissionSetNamesMap,_userOrGroupIdAndGroupNameMap,_isFreezeUsrMap); 
      if(log.isDebugEnabled())
        log.debug("User Account Schema");
     } else {
      obj = buildGroupRO(_schema,object);
      if(log.isDebugEnabled())
    	log.debug("Group Profile Schema"); 	
      }
    } catch(Exception e) {
        throw new RuntimeException(e);
         }
       }
     }
       if(obj == null) {
	     throw new java.util.NoSuchElementException("No more matching elements");
          }
	    	return obj;
          }

   public void close() {
 // No need to close anything here.
    }
	}
	
	
	/**
	 * Hands out the outer _service, logging in only when it is still null, so a provisioning run
	 * reuses whatever stub the connector already holds.
	 */
	private class SalesForceProvisioningContext {
		
		public SalesForceProvisioningContext(){
		}
		
		public SoapBindingStub getService() throws ConnectorException {
			if(_service == null){
				_service = login();
			}
			return _service;
		}
		
	}

	/**
	 * Handles each request of the plan in turn; a request that throws is folded into the shared
	 * result and passed to shouldRetry, and the remaining requests still run. Per-request outcomes
	 * are attached to the requests, so the returned result is null when no request threw. An error
	 * outside the loop is wrapped in ConnectorException.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {

			SalesForceProvisioningContext sfctx = new SalesForceProvisioningContext();
			ProvisioningResult result = null;
			if(log.isDebugEnabled())
				log.debug("Start provisioning");

			try {
				if (plan != null) {
					if (log.isDebugEnabled())
						log.debug("Provisioning plan: " + logPlan(plan));
					List<ProvisioningPlan.AbstractRequest> objects = plan.getAllRequests();
					for(ProvisioningPlan.AbstractRequest object : objects) {
						try {
							handleProvisionRequest(object,plan,sfctx);
						} catch (Exception e) {
							result = ForceConnectorExceptionHandler.handleProvisionResult(result, object,e, null);
							shouldRetry(e, null, result);
						 }
					     }
				     }
						return result;
						} catch (Exception e) {
							if (log.isErrorEnabled())
								log.error(e.getMessage(), e);
							if (result == null){
								result = new ProvisioningResult();
							}
							result.addError(e.toString());
						throw new ConnectorException(e.getMessage());
				
		}
	}
		
	
	/**
	 * Attaches a fresh result to the request, then dispatches by operation: account Create, Enable
	 * or Disable as an update of IsActive, Delete (rejected), Modify (password plus attribute
	 * changes), and group Create. On any exception handleException refreshes an invalid session or
	 * rethrows, and then the whole request is handled again.
	 */
	protected void handleProvisionRequest(ProvisioningPlan.AbstractRequest abstractReq,ProvisioningPlan plan,SalesForceProvisioningContext sfctx) throws Exception {
		Application app = getApplication();
		ProvisioningResult result = new ProvisioningResult();
		abstractReq.setResult(result);
		try {
         if(abstractReq.isAccountRequest()) {
        	List<ProvisioningPlan.AccountRequest> accReq = Arrays.asList((ProvisioningPlan.AccountRequest) abstractReq);
        for(ProvisioningPlan.AccountRequest acctreq : accReq) {
		String accountId = acctreq.getNativeIdentity();
		ProvisioningPlan.AccountRequest.Operation op = acctreq.getOperation();
			if(log.isInfoEnabled()){
				log.info("Recieved Account request op[" + op + "] for application [" + app.getName() + "] Account [" + accountId + "]");
			}
			if(ProvisioningPlan.AccountRequest.Operation.Create.equals(op)) {
				create(acctreq, sfctx, result);
			}else if(ProvisioningPlan.AccountRequest.Operation.Delete.equals(op) || ProvisioningPlan.AccountRequest.Operation.Enable.equals(op) || ProvisioningPlan.AccountRequest.Operation.Disable.equals(op)){
				if(log.isDebugEnabled())
					log.debug(" Account [" + accountId + "].");

			if(ProvisioningPlan.AccountRequest.Operation.Delete.equals(op)) {
				throw  new ConnectorException("Delete Operation is not Supported");
		}	
			// Disable leaves the flag false; only Enable sets it true.
			boolean isActiveFlag = false;
			if(ProvisioningPlan.AccountRequest.Operation.Enable.equals(op)) { 
				isActiveFlag = true;
		} 
	    SObject[] existingUser = getExistingUser(sfctx.getService(),acctreq.getNativeIdentity());
			if(existingUser != null) {
			int index = 0;
			List<ProvisioningPlan.AttributeRequest> attributes = acctreq.getAttributeRequests();	
			MessageElement[] account = new MessageElement[1];
				if(attributes != null && !attributes.isEmpty()) {
				// One slot per attribute request plus one for the IsActive element appended after
				// them.
				account = new MessageElement[attributes.size() + 1];

		       existingUser[0].setType(ATT_USER_TYPE);
			for(ProvisioningPlan.AttributeRequest attrRequest :  attributes) {
			 account[index++] = getObjectAttributes(attrRequest,existingUser[0],sfctx);
		}
			// The Id is read from the first field of the queried record before set_any replaces
			// the field list, since the update needs it on the SObject itself.
			existingUser[0].setId(existingUser[0].get_any()[0].getValue());
           	account[index++] = newMessageElement(BOOLEAN_ISACTIVE,isActiveFlag);
                  existingUser[0].set_any(account);
				saveUser(existingUser, sfctx,result);
				}
		else {
            existingUser[0].setId(existingUser[0].get_any()[0].getValue());
	        // With no attribute requests the array holds only the IsActive element.
	        account[index] = newMessageElement(BOOLEAN_ISACTIVE,isActiveFlag);
		    existingUser[0].set_any(account);
			saveUser(existingUser, sfctx,result);
		}
	 }
	 else{
		 throw new Exception("Unable to retrieve account [" + acctreq.getNativeIdentity() + "] for op [" + op + "]");
		 }	
	  }else if(ProvisioningPlan.AccountRequest.Operation.Modify.equals(op)) {			
			boolean ispassword = false;
			String password = null;
			List<ProvisioningPlan.AttributeRequest> attributes = acctreq.getAttributeRequests();
		    List<String> names = getScrubbedAttributeList("account");
		if(names != null && names.contains(ATT_NAME)) {
		  names.remove(ATT_NAME);
		}
			SObject[] existingUser = getExistingUser(sfctx.getService(),acctreq.getNativeIdentity());
			if(existingUser == null){
			throw new Exception("Unable to retrieve account [" + acctreq.getNativeIdentity() + "] for op [" + op + "]");
		}
	      ProvisioningPlan.AttributeRequest attr = getAttributeRequest(acctreq, "password");
	        Attributes<String, Object> passAttributes = null;
	        if (attr != null)
	        {
	           // The password value, passed through Util.listToCsv in case it arrives as a list.
	           password = Util.listToCsv(Util.asList(attr.getValue()));
	           passAttributes = attr.getArguments();
	        }
		if(password != null) {
			if(log.isDebugEnabled())
				  log.debug("Enter Modify of  Password method");
	      // preExpire set to true asks the server to reset the password and mail the user instead
	      // of setting the given value.
	      if(passAttributes != null && passAttributes.get("preExpire") != null && (Boolean)passAttributes.get("preExpire")) {
	    	boolean preExpireFlag = (Boolean)passAttributes.get("preExpire");
		     if (preExpireFlag) {
			        try {
				if(log.isDebugEnabled())
			    		log.debug("Enter Reset Password method");
				         ispassword = true;
			             EmailHeader emailHeader = new EmailHeader();
			             emailHeader.setTriggerUserEmail(true);
			             // The EmailHeader asks the service to send the user a notification mail
			             // for this call.
			             sfctx.getService().setHeader("urn:partner.soap.sforce.com", "EmailHeader", emailHeader);
			             sfctx.getService().resetPassword(existingUser[0].getId());
             } catch(Exception e){
			          if(log.isErrorEnabled())
				log.error("Error while Reset password " + e.getMessage(), e);
				throw new GeneralException("Error while Reset password: " +e);
		  	}
			       result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			if(log.isDebugEnabled())
			   log.debug(" Reset Password for [" + accountId + "] is sucessful");
		  	}
		  }
		else{
			try {
				if(log.isDebugEnabled())
				 log.debug("Enter Changing  Password Method");
			    ispassword = true;
			    EmailHeader emailHeader = new EmailHeader();
			    emailHeader.setTriggerUserEmail(true);
			    sfctx.getService().setHeader("urn:partner.soap.sforce.com", "EmailHeader", emailHeader);
			    sfctx.getService().setPassword(existingUser[0].getId(), password);
				} catch(Exception e){
					if(log.isErrorEnabled())
					  log.error("Error setting password " + e.getMessage(), e);
			       throw new GeneralException("Error setting password during update: " +e);
				}
			  result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			 if(log.isDebugEnabled())
			   log.debug(" Change Password for [" + accountId + "] is sucessful");
			  }
			  if(log.isDebugEnabled())
				 log.debug("Exit Modify of  Password method");
			 }
			// Builds the update field list; permission set and public group requests act through
			// their own API calls and add nothing to it.
			if(existingUser.length > 0) {
				ArrayList<MessageElement> account = new ArrayList<MessageElement>();
				// Counts role adds and removes within this account request so
				// handleRoleProvisionReq can refuse a second one.
				Map<String,Integer> addRemoveRoleReqCountMap = new HashMap<String,Integer>();
				
				addRemoveRoleReqCountMap.put(ADD_REMOVE_ROLE_REQ_COUNT,0);
				
				for(ProvisioningPlan.AttributeRequest attrRequest :  attributes) {
		if(attrRequest.getName().compareTo(ATT_PASSWORD) == 0 && ispassword) {
		continue;
		}
	// Removing a profile is refused on the attribute's own result; the rest of the request still
	// proceeds.
	if((attrRequest.getName().equalsIgnoreCase(ATT_PROFILE_NAME) || attrRequest.getName().equalsIgnoreCase(ATT_PROFILE_ID)) 
			&& attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
					 ProvisioningResult attributeReqResult = new ProvisioningResult();
					 attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
					 attributeReqResult.addError("error_message_salesforce_operation_profile_notsupported");
					 attrRequest.setResult(attributeReqResult);
					}
               else {
				if(log.isDebugEnabled())
				   log.debug("Updating Attributes in Message Element");
	           if(attrRequest.getName().equals(ATT_PERMISSION_SET) || attrRequest.getName().equals(ATT_PUBLIC_GROUPS)) {
	        	   getObjectAttributes(attrRequest, existingUser[0], sfctx) ;
	     } else if(attrRequest.getName().equals(ATT_ISFROZEN)) {
	     // Returns the array with the user's UserLogin record appended, so the later saveUser
	     // updates both records.
	     existingUser = provisionIsFrozen(existingUser,acctreq,sfctx,attrRequest);
		   } else if(ATT_ROLE.equals(attrRequest.getName())) {
		  MessageElement reqMsg = handleRoleProvisionReq(existingUser,attrRequest,addRemoveRoleReqCountMap);
		     if(null != reqMsg) {
		     account.add(reqMsg);
		   }
		} else {
		   MessageElement reqMsg = getObjectAttributes(attrRequest, existingUser[0], sfctx);
		    if (null != reqMsg) {
		     account.add(reqMsg);
		      }
		     }
		    }
		  }
				existingUser[0].setType(ATT_USER_TYPE);
				// Same order as in Enable and Disable: the Id is taken from the old field list
				// before set_any replaces it.
				existingUser[0].setId(existingUser[0].get_any()[0].getValue());
				existingUser[0].set_any(account.toArray(new MessageElement[account.size()]));
		    }		
			// Skips the update when the password was the only request: then attributes.size() is 1
			// and ispassword is true, while any further attribute forces the update.
			if(!ispassword || attributes.size() > 1) {
			saveUser(existingUser,sfctx,result);
              }
		   } 
		  }
		} else if(abstractReq.isGroupRequest()) {
			// Only group Create is handled; other group operations leave the result as created.
			ProvisioningPlan.ObjectOperation op = abstractReq.getOp();
		if(ProvisioningPlan.ObjectOperation.Create.equals(op)) {
		createGroup(abstractReq,sfctx,result);	
	     }
        }
    } catch(Exception e) {
    	// After handleException returns, the whole request is handled again, including steps that
    	// already completed before the failure.
    	handleException(e);
    	handleProvisionRequest(abstractReq,plan,sfctx);
	}
}
	
	/**
	 * Turns a Role attribute request into a UserRoleId field, or clears that field for Remove.
	 * Only one value and only one role operation per account request are allowed; a second Add or
	 * Remove fails on the attribute result. Remove needs an existing user, so a null existingUser
	 * (as in create) gives the unsupported-operation error, and it clears the role only when the
	 * requested Id equals the current UserRole Id. Returns null whenever no field is to be added.
	 */
	public MessageElement handleRoleProvisionReq(SObject[] existingUser, ProvisioningPlan.AttributeRequest attrRequest, Map<String, Integer> addRemoveRoleReqCountMap) throws Exception {
		 ProvisioningResult attributeReqResult = new ProvisioningResult();
		 
		 ProvisioningPlan.Operation operation = attrRequest.getOperation();

		 List val = (List) Util.asList(attrRequest.getValue());
		 MessageElement account = null;
		 
		 String userId = null != existingUser ? existingUser[0].getId() : null;
		 if(val != null && val.size() > 1) {
		      log.error("Role Id list "+val+" userId"+userId);
			  attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
			  attributeReqResult.addError(new Message("error_msg_salesforce_multiple_role_assign"));
			  attrRequest.setResult(attributeReqResult);
			  return account;
		     }
		  String roleId = Util.listToCsv(val);
		 if (roleId != null )
		 {
			  if(operation.equals(ProvisioningPlan.Operation.Add)){
				      // Counter example: the first Add raises it to 1 and passes; a second Add or
				      // a following Remove raises it to 2 and fails.
				      addRemoveRoleReqCountMap.put(ADD_REMOVE_ROLE_REQ_COUNT, addRemoveRoleReqCountMap.get(ADD_REMOVE_ROLE_REQ_COUNT) + 1);
				if(addRemoveRoleReqCountMap.get(ADD_REMOVE_ROLE_REQ_COUNT) < 2) {
					   log.debug("assigning role "+roleId+" to the user ");
	                     account = newMessageElement(ATT_USER_ROLEID,roleId);
	                    return account;
	                   } 
	             log.error("Only one role can be assigned at a time.Attr Req Failed for role "+roleId+" userid "+userId);
						  attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
						  attributeReqResult.addError(new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));
				}else if(operation.equals(ProvisioningPlan.Operation.Remove) && null != userId){
					  addRemoveRoleReqCountMap.put(ADD_REMOVE_ROLE_REQ_COUNT, addRemoveRoleReqCountMap.get(ADD_REMOVE_ROLE_REQ_COUNT) + 1);
					if(addRemoveRoleReqCountMap.get(ADD_REMOVE_ROLE_REQ_COUNT) < 2) {
					 String userRoleId = null;
					 MessageElement[] msgs = existingUser[0].get_any();
					 for(MessageElement msg : msgs ) {
						 if(msg.getName().equals(USER_ROLE)  && !Util.isEmpty(msg.getChildren()) && msg.getChildren().size() > 1) {
							if(msg.getChildren().get(1) != null)
							{ 
						userRoleId = ((MessageElement)msg.getChildren().get(1)).getValue();
				}
			}
		}
							log.debug(userRoleId+" userRoleId assigned to the existing user "+userId);
							if(roleId.equals(userRoleId)) {
							log.debug("Removing role "+roleId+" from user "+userId);
							// setFieldsToNull makes the next update clear UserRoleId on the user.
							existingUser[0].setFieldsToNull(new String[]{ATT_USER_ROLEID});
			return account;	
             }
				log.error(operation+" Only one role can be removed at a time.Attr Req Failed for role "+roleId+" userid "+userId);
				 attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
				 attributeReqResult.addError(new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));
							}else{
	                   log.error("Only one operation can be performed on Role in account request. Attr Req Failed for role "+roleId+" userid "+userId);
					 attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
	                 attributeReqResult.addError(new InvalidRequestException("error_msg_salesforce_multiple_role_assign"));
		}
			}else {
			log.error(operation+" Operation on Role is not supported or Account didn't present on the target system.");
			attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
			attributeReqResult.addError(new InvalidRequestException("error_msg_salesforce_invalid_op"));
	}
		} else{
		log.error("Role Id must be specified.");
		attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
		attributeReqResult.addError(new InvalidRequestException("error_message_salesforce_required_roleid"));
	}
		attrRequest.setResult(attributeReqResult);
		 return account;
	}
	
	/**
	 * Looks up the user's UserLogin record, gives it a single IsFrozen field with the requested
	 * value, and appends it to the array passed to update. Throws when no login record exists.
	 */
	private SObject[] provisionIsFrozen(SObject[] existingUser,	ProvisioningPlan.AccountRequest acctreq, SalesForceProvisioningContext sfctx,ProvisioningPlan.AttributeRequest attrRequest) throws Exception {
		// The user Id is the first field of the record fetched by getExistingUser.
		SObject[] userLogins = queryForObjects(sfctx.getService(),"SELECT Id, UserId FROM UserLogin WHERE UserId = '"+checkApostropheForIdentity(existingUser[0].get_any()[0].getValue())+"'" + " LIMIT 1");
		   if(userLogins != null) {
			existingUser = extendArray(existingUser);
        for(SObject userLogin : userLogins) {
		MessageElement[] isFrozenLst = new MessageElement[1];
		    isFrozenLst[0] = newMessageElement(ATT_ISFROZEN,attrRequest.getValue());
		     userLogin.set_any(isFrozenLst);
		  existingUser[existingUser.length -1] = userLogin;
		}
         return existingUser;
		}
	throw new Exception("Unable to retrieve account [" + acctreq.getNativeIdentity() + "] for op [" + acctreq.getOperation() + "]"); 
	}

/**
 * Returns a copy one element longer, with a blank SObject in the last slot for the caller to
 * replace.
 */
private SObject[] extendArray(SObject[] sObj) {
	ArrayList<SObject> newSObj = new ArrayList<SObject>(Arrays.asList(sObj));
	newSObj.add(new SObject());
         SObject[] tempArray = new SObject[newSObj.size()];
		 return newSObj.toArray(tempArray);
	}

	/**
	 * Creates a Profile whose Name is the request's native identity; at least one attribute
	 * request is required, and on a committed result the new Id is set on the local object.
	 */
	private void createGroup(ProvisioningPlan.AbstractRequest groupReq, SalesForceProvisioningContext sfctx, ProvisioningResult result) throws Exception {
		List<ProvisioningPlan.AttributeRequest> attrRequests = groupReq.getAttributeRequests();
		if(Util.size(attrRequests) == 0) {
			throw new Exception("GroupRequest for [" + groupReq.getNativeIdentity() + "] for [" + groupReq.getApplication()	+ "] did not have any attribute requests.");
		}
		SObject profile = new SObject();
		MessageElement[] profileEle = new MessageElement[attrRequests.size()];
		int index =0;

		profileEle[index++] = newMessageElement(ATT_NAME,groupReq.getNativeIdentity());
		SObject[] profiles = new SObject[1];
		profiles[0] = profile;
		profiles[0].set_any(profileEle);
		profiles[0].setType(ATT_PROFILE);
		SaveResult[] results = sfctx.getService().create(profiles);
		checkSaveResults("Create", results, result);
		if(!result.isCommitted()) {
			if (log.isDebugEnabled())
				log.debug("create failure, returning...");
			return;
		}
		String profileId = results[0].getId();
		profile.setId(profileId);
	}

	/**
	 * Creates a user from an account request. Fields go into one array: the identity attribute,
	 * IsActive true when no isActive request is given, and one element per remaining request,
	 * while password, permission set and public group requests are held back. Exactly one
	 * ProfileName or ProfileId request is required. After a committed create the new Id is used to
	 * add public groups and permission sets, and when the identity attribute is Id the created
	 * account is read back into the result.
	 */
	private void create(ProvisioningPlan.AccountRequest req, SalesForceProvisioningContext sfctx, ProvisioningResult result) throws Exception {
		List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();
		List<ProvisioningPlan.AttributeRequest> permissionSetList = new ArrayList<ProvisioningPlan.AttributeRequest>();
		Application app = getApplication();
		String userId = null;
		if(Util.size(attrRequests) == 0) {
			throw new Exception("AccountRequest for [" + req.getNativeIdentity() + "] for [" + req.getApplication() + "] did not have any attribute requests.");
			}  	
		Schema schema = getSchema("account");
		String idAtt = schema.getIdentityAttribute();
			
		 // When the identity attribute is Id the server assigns it, so a missing native identity
		 // is allowed only then.
		 if (req.getNativeIdentity() == null && !idAtt.equalsIgnoreCase(ATT_USER_ID)) {
					throw new ConnectorException("Identity Attribute need to be present in the create provisioning policy of SalesForce User");  
				} 
		
		List<ProvisioningPlan.AttributeRequest> publicGroups = new ArrayList<ProvisioningPlan.AttributeRequest>();
		int permissionSetCount = 0;
		int publicGroupCount = 0;	
		for(ProvisioningPlan.AttributeRequest attrRequest : attrRequests){
			  if(attrRequest.getName().compareTo(ATT_PERMISSION_SET) == 0) {
				 permissionSetCount ++;
			}			
		   else if(attrRequest.getName().compareTo(ATT_PUBLIC_GROUPS) == 0) {
			publicGroupCount++;
		}
	}
		// Sizing example: LastName, ProfileName, password and PublicGroups give 4 minus 1, so 3
		// here; with no isActive request 2 more slots make 5, the identity, isActive, LastName and
		// ProfileName fill 4, and the copyOfRange below trims the array to 4 because password took
		// a slot but added no element.
		int attrRequestSize =  attrRequests.size()- permissionSetCount - publicGroupCount;
		ProvisioningPlan.AttributeRequest permissionSets = getAttributeRequest(req, ATT_PERMISSION_SET);
		SObject user = new SObject();
 
		ProvisioningPlan.AttributeRequest attr = getAttributeRequest(req, "isActive");
		// An explicit isActive request fills its own slot and so needs only the identity slot; a
		// false value refuses the create.
		int nAdditionalMsgElementSize = 1;
		if(attr == null) {
		nAdditionalMsgElementSize = 2;
		}else if(attr.getValue().toString().equalsIgnoreCase("false")){
		throw new GeneralException("Disable account will not be created by Salesforce"); 
		}
		MessageElement[] account = new MessageElement[attrRequestSize + nAdditionalMsgElementSize];
		    int index = 0;
		    account[index++] = newMessageElement(idAtt,req.getNativeIdentity());
		  if (nAdditionalMsgElementSize == 2) {
		    account[index++] = newMessageElement("isActive",true);
		 }
	    int count = 0;
	     try {
		Map<String,Integer> addRemoveRoleReqCountMap = new HashMap<String,Integer>();
				
				addRemoveRoleReqCountMap.put(ADD_REMOVE_ROLE_REQ_COUNT,0);
  for(ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
	   if(attrRequest.getName().compareTo(ATT_PROFILE_NAME) == 0 || attrRequest.getName().compareTo(ATT_PROFILE_ID) == 0) { 
			  count ++;
   } 
	 else if(attrRequest.getName().compareTo(ATT_PUBLIC_GROUPS) == 0) {
			publicGroups.add(attrRequest);
   continue;
	 }
	 else if(attrRequest.getName().compareTo(ATT_PASSWORD) == 0) {
			  continue;
		}
	 else if(attrRequest.getName().compareTo(ATT_PERMISSION_SET) == 0) {
			 permissionSetList.add(attrRequest);
			  continue;
		}
   else if(nAdditionalMsgElementSize != 1 && attrRequest.getName().compareTo(BOOLEAN_ISACTIVE) == 0) {
			  // Skipped only when IsActive true was already added above.
			  continue;
		}
		if(attrRequest.getName().equals(ATT_ROLE)) {
			// existingUser is null here, so only an Add produces a UserRoleId field.
			MessageElement reqMsg = handleRoleProvisionReq(null,attrRequest,addRemoveRoleReqCountMap);
		     if(null != reqMsg) {
		     log.debug("null object returned from handleRoleProvisionReq");
				  account[index++] = reqMsg;
			}
		}
	else {
		  account[index++] = getObjectAttributes(attrRequest, user, sfctx);
			}
		}
 // Both profile attribute names count, so giving ProfileName and ProfileId together is rejected
 // like two profiles.
 if(count > 1) {
			throw new GeneralException("User not created.Please select one Profile ");
		}
 else if(count == 0) {
			throw new GeneralException("User not created.Required Field is missing :ProfileName ");
			}
 if(attrRequestSize + nAdditionalMsgElementSize > index) {
			account = Arrays.copyOfRange(account,0,index);
			}
       	  SObject[] users = new SObject[1];
		  users[0] = user;
		  users[0].set_any(account);
          users[0].setType(ATT_USER_TYPE);
		  EmailHeader emailHeader = new EmailHeader();
		// disableUserCreationEmail turns off the notification mail for the new user.
		if(getApplication().getBooleanAttributeValue(DISBALE_USER_CREATION_EMAIL_NOTIFICATION)) {
			emailHeader.setTriggerUserEmail(false);
		}
		 else{
			emailHeader.setTriggerUserEmail(true);
			}
			sfctx.getService().setHeader("urn:partner.soap.sforce.com", "EmailHeader", emailHeader);
			SaveResult[] results = sfctx.getService().create(users);
            checkSaveResults("Create", results, result);
			
			if(!result.isCommitted()) {
				if (log.isDebugEnabled())
					log.debug("create failure, returning...");
				return;
			}
			// Group memberships need the new user's Id, so they are added only after the create
			// commits.
			userId = results[0].getId();
			user.setId(userId);
			if(publicGroups != null) {
				//assign Public group to created User
				user.setId(userId);
				for (ProvisioningPlan.AttributeRequest  publicGroup : publicGroups) {
					assignPublicGroupsToUser(publicGroup,user,sfctx);
				} 
			} 
		 } catch(Exception e) {
			// A retry after handleException runs the whole create again from the start.
			handleException(e);
			create(req,sfctx,result);
			return;
		    }	
			 // Permission sets are assigned outside the retry block, after the create has
			 // committed.
			 if(permissionSets != null) {
				//assign PermissionSet to created User
         		setPermissionSetToUser(permissionSetList, user, sfctx,result);
		}
			// Runs only with Id as identity attribute, where the new account's identity comes from
			// the server; disableGetObject skips the extra read and builds the object from the
			// sent fields plus permission set names.
			if(Util.isNotNullOrEmpty(idAtt) && idAtt.equalsIgnoreCase(ATT_USER_ID) && Util.isNotNullOrEmpty(userId)) {
		Boolean isDisableGetObjectAfterCreate = app.getBooleanAttributeValue(DISABLE_GET_OBJECT_AFTER_CREATE);
		   ResourceObject ro = null; 
		   if(!isDisableGetObjectAfterCreate){
				ro = getObject("account", userId, null);
		      } else {
		   Map<String, String> assigneeIdPermissionSetNamesMap = new HashMap<String, String>();
		 String assigneeId = user.getId();
		  if(permissionSets != null) {
		findAssigneeIdPermissionSetNamesMap(assigneeIdPermissionSetNamesMap,assigneeId);		
		}
		  ro = buildResourceObjectFromUser(_service, schema, user,assigneeIdPermissionSetNamesMap,null,null); 
		}
		 if(ro != null) {
			  result.setObject(ro);
		}
	    }	 
	}


	/**
	 * Applies each held-back PermissionSet request; after a failure handleException refreshes the
	 * session or rethrows, and the request is tried one more time.
	 */
	private void setPermissionSetToUser(List<ProvisioningPlan.AttributeRequest> permissionSetList, SObject user, SalesForceProvisioningContext sfctx, ProvisioningResult result) throws Exception {
	  if(!permissionSetList.isEmpty()) {
	for(ProvisioningPlan.AttributeRequest permAttrRequest : permissionSetList) {
		try {
		getObjectAttributes(permAttrRequest, user, sfctx);
		} catch(Exception e) {
		handleException(e);
		getObjectAttributes(permAttrRequest, user, sfctx);
		}
		    }
		   }
	}

	/**
	 * Builds a field element with no namespace, serializes it to DOM to remove any xsi:type and
	 * namespace declaration attributes, and rebuilds it from the DOM, so only the bare name and
	 * value are sent.
	 */
	private MessageElement newMessageElement(String name, Object value) throws Exception {
		MessageElement me = new MessageElement("", name);
		me.setObjectValue(value);
		Element e = me.getAsDOM();
		 e.removeAttribute("xsi:type");
		 e.removeAttribute("xmlns:ns1");
		 e.removeAttribute("xmlns:xsd");
		 e.removeAttribute("xmlns:xsi");
		 me = new MessageElement(e);
		return me;
	}
	
	
	/**
	 * Adds or removes the user's public group memberships for a PublicGroups request. Only the
	 * difference from current memberships is applied: Remove deletes the matching GroupMember
	 * records, and Add creates one GroupMember per name after looking up each group Id. If any
	 * name is not found the attribute fails and nothing is created. The outcome is stored on the
	 * attribute request.
	 */
	private void assignPublicGroupsToUser(ProvisioningPlan.AttributeRequest attrReq, SObject user, SalesForceProvisioningContext sfctx) throws Exception {
		String attrName = attrReq.getName();
		Object attrValue = attrReq.getValue();
		ProvisioningResult attributeReqResult = new ProvisioningResult();
		attributeReqResult.setStatus(ProvisioningResult.STATUS_COMMITTED); 
		SoapBindingStub service = sfctx.getService();
		if (attrName == null) {
			throw new GeneralException("Attribute name was null.");
		}
		ProvisioningPlan.Operation op = attrReq.getOperation();
		if (op == null) {
			throw new GeneralException("Modify Operation was null.");
		}
		if (log.isInfoEnabled())
			log.info("*Modify request attrName[" + attrName + "] value[" + attrValue + "] operation[" + op + "].");
			String name = attrReq.getName();
			if(name.compareTo(ATT_PUBLIC_GROUPS) == 0) {

			List<String> values = Util.asList(attrValue);  // entitlements may be multi valued, so take all values
			//Resolve the currently assigned groups to a list of names
			List<String> currentGroups = resolveCurrentPublicGroupNames(sfctx.getService(),user);

			if (Util.size(currentGroups) == 0)
				currentGroups = new ArrayList<String>();

			// We have all the Names, so now we can determine the diffs.
			List<String> toAddOrRemove = filter(currentGroups, values, attrReq.getOperation());

			if(op.equals(ProvisioningPlan.Operation.Remove)) {
				List<String> groupIds = resolvePublicGroupIds(service, toAddOrRemove);
				if (Util.size(groupIds) > 0) {
					String[] memberIds = resolveMemberIds(service, user, groupIds);
					if (memberIds != null && memberIds.length > 0) 
					{
						DeleteResult[] deleteResults = sfctx.getService().delete(memberIds);
						checkDeleteResults("Delete group membership",
								deleteResults, attributeReqResult);
					}
				}
			} 
         else if(op.equals(ProvisioningPlan.Operation.Add) && Util.size(toAddOrRemove) > 0) {
			List<SObject> toCreate = new ArrayList<SObject>();
			for (String str : toAddOrRemove){
			// The looked-up Group record is reused as the new GroupMember: its type and fields are
			// replaced and its Id cleared before it goes to create.
			SObject group = queryForObject(service, "select Id from Group where Name ='"+checkApostropheForIdentity(str)+"'");  
	 if(null != group) {
			  group.setType("GroupMember");
			  MessageElement groupIds = newMessageElement("groupId", group.getId());
			  MessageElement userOrGroupId = newMessageElement("userOrGroupId",user.getId());
			  group.set_any(new MessageElement[]{groupIds,userOrGroupId});
			  group.setId(null);
			  toCreate.add(group);
				}
                     else {
                  attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
                  attributeReqResult.addError(new Message("error_message_salesforce_entitlement_not_present") + str);
		              attrReq.setResult(attributeReqResult);
		      if(log.isDebugEnabled())
		        log.debug(new Message("error_message_salesforce_entitlement_not_present") + str);
		      break;
			}
          }
           if(!attributeReqResult.isFailed()) {
					SaveResult[] addResults = service.create(toCreate
							.toArray(new SObject[toCreate.size()]));
					checkSaveResults("Add of group membership", addResults,
							attributeReqResult);
					}  
			     }
			  attrReq.setResult(attributeReqResult);
			 }
			
	}
	
	/**
	 * Converts one attribute request into the field element for a create or update, or carries it
	 * out directly when it maps to separate records. UserRoleName and profile names are resolved
	 * to Ids; PermissionSet and PublicGroups changes are made here through create and delete
	 * calls; other attributes are converted by their schema type. Returns null for role removal or
	 * a failed role lookup, and the empty element made at the start when a profile or membership
	 * request produced no field.
	 */
	private MessageElement getObjectAttributes(ProvisioningPlan.AttributeRequest attrReq, SObject user, SalesForceProvisioningContext sfctx) throws Exception {
		MessageElement account = new MessageElement();
		boolean isFailed = false;
		String attrName = attrReq.getName();
		Object attrValue = attrReq.getValue();
		SoapBindingStub service = sfctx.getService();
		 ProvisioningResult attributeReqResult = new ProvisioningResult();
		 attributeReqResult.setStatus(ProvisioningResult.STATUS_COMMITTED); 
		if (attrName == null) {
			throw new GeneralException("Attribute name was null.");
           }
		ProvisioningPlan.Operation op = attrReq.getOperation();
		if (op == null) {
			throw new GeneralException("+opOperation was null."); 
           }
		if (log.isInfoEnabled())
			log.info("*Modify request attrName[" + attrName + "] value[" + attrValue + "] operation[" + op + "].");
			if(attrName.compareTo(ATT_USER_ROLENAME) == 0) {
            List val = (List)Util.asList(attrReq.getValue());
         if(val != null) {
			String roleName = Util.listToCsv(val);
            SObject userRole = null;
		if(roleName != null) {
              userRole = queryForObject(sfctx.getService(), "select Id from UserRole where Name ='"+checkApostropheForIdentity(roleName)+"'");
		}
		if(userRole == null) {
			if(log.isDebugEnabled())
			  log.debug(new Message("error_message_salesforce_entitlement_not_present") + roleName);
			  attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
			  attributeReqResult.addError(new Message("error_message_salesforce_entitlement_not_present") + roleName);
			  attrReq.setResult(attributeReqResult);
			  return null;
	}
	   // Removal compares the looked-up role Id with the user's current UserRole Id and clears
	   // UserRoleId only when they match; a mismatch fails the attribute with both Ids in the
	   // message.
	   if(op.equals(ProvisioningPlan.Operation.Remove)){
		   		String userId = null != user ? user.getId() : null;
		   		String userRoleId = null;
		   		MessageElement[] msgs = user.get_any();
		   		for(MessageElement msg : msgs ) {
		   			if(msg.getName().equals(USER_ROLE)  && !Util.isEmpty(msg.getChildren()) && msg.getChildren().size() > 1) {
		  				if(msg.getChildren().get(1) != null)
		  				{ 
		  					userRoleId = ((MessageElement)msg.getChildren().get(1)).getValue();
		  				}
		  			}
		  		}
		  		String roleId = userRole.getId();
		  		log.debug(userRoleId+" userRoleId assigned to the existing user "+userId);
		  		if(roleId.equals(userRoleId)) {
		  			log.debug("Removing role "+roleId+" from user "+userId);
		  			user.setFieldsToNull(new String[]{ATT_USER_ROLEID});
		  			return null;	
		  		}
   	   log.error("Requested remove role "+roleId+" is different than assigned role "+userRoleId+" on target system for userid "+userId);
		  		attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
		  		attributeReqResult.addError(new Message("error_msg_salesforce_role_mismatch",roleId,userRoleId));
          return null;
	} else { 
	userRole.setType("UserRole");
	account = newMessageElement(ATT_USER_ROLEID, userRole.getId());
		}
			}
        } 
		 else if(attrName.compareTo(ATT_PROFILE_NAME) == 0 || attrName.compareTo(ATT_PROFILE_ID) == 0 ) {
			List val = (List) Util.asList(attrReq.getValue());
         if (val != null) {
			String profileVal = Util.listToCsv(val);
			SObject profileObj = new SObject();
			 if(!Util.isNotNullOrEmpty(profileVal)) {
				throw new ConnectorException(new Message("error_message_salesforce_required_profileValue"));    
		}
				// ProfileName needs a lookup by name; ProfileId is used as given, without a
				// lookup.
				if(attrName.compareTo(ATT_PROFILE_NAME) == 0) {          
			   profileObj = queryForObject(sfctx.getService(), "select Id from Profile where name ='"+checkApostropheForIdentity(profileVal)+"'");
		}
               else if(attrName.compareTo(ATT_PROFILE_ID) == 0){ 
			    profileObj.setId(profileVal);	
		}				
		// When the name lookup finds nothing the attribute fails and the empty element created at
		// the start is returned.
		if(profileObj != null) {
			profileObj.setType(ATT_PROFILE);	
			account =  newMessageElement(ATT_PROFILE_ID, profileObj.getId());
		}
		else {
			if(log.isDebugEnabled())
			   log.debug(new Message("error_message_salesforce_entitlement_not_present") + profileVal);
			   attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
			   attributeReqResult.addError(new Message("error_message_salesforce_entitlement_not_present") + profileVal);
			  attrReq.setResult(attributeReqResult);
		}
	   }
	  }  
			 
			else if(attrName.compareTo(ATT_PERMISSION_SET) == 0) {
			// Permission sets are assignment records, so Add creates one PermissionSetAssignment
			// per found set and Remove deletes the user's assignments for the named sets.
			List val = (List) Util.asList(attrReq.getValue());
			SObject tempuser = new SObject();
			SObject[] users = new SObject[1];
			List<String> currentGroups = resolveCurrentPermissionSetNames(sfctx.getService(),user);
			if (Util.size(currentGroups) == 0)
				currentGroups = new ArrayList<String>();
			List<String> toAddOrRemove = filter(currentGroups, val,attrReq.getOperation());
		if(op.equals(ProvisioningPlan.Operation.Remove)) {
			List<String> permissionIds = resolvePermissionSetIds(service,toAddOrRemove);
			if (Util.size(permissionIds) > 0) {
				String[] memberIds = resolvePermissionMemberIds(service, user, permissionIds);
			 if (memberIds != null && memberIds.length > 0) 
                  {
					DeleteResult[] deleteResults =  sfctx.getService().delete(memberIds);
					checkDeleteResults("Delete Permission membership", deleteResults, attributeReqResult);
				}
			}
	} else if(op.equals(ProvisioningPlan.Operation.Add) && val != null) {
      String permissionName = Util.listToCsv(toAddOrRemove);
		SObject[] permissionId = null;
		if(Util.isNotNullOrEmpty(permissionName) && Util.size(toAddOrRemove) > 0){
	        // Names are rebuilt into a quoted IN list: sets Sales and Ops'Team become
	        // in('Sales','Ops\'Team').
	        StringBuilder partialQuery = new StringBuilder();
	        for (String part : permissionName.split(",")) {
	        	String trimmedPart = part.trim();
	        	if (trimmedPart.length() > 0) {
	        		if (partialQuery.length() > 0) {
	        			partialQuery.append(SINGLE_QUOTES + "," + SINGLE_QUOTES);
	        		}
	        		partialQuery.append(checkApostropheForIdentity(trimmedPart));
	        	}
	        }
		permissionId = queryForObjects(sfctx.getService(), "select "+ATT_USER_ID+" from "+SOQL_TABLE_PERMISSIONSET+" where "+ATT_NAME+" in"+OPENING_BRACES+SINGLE_QUOTES+partialQuery.toString()+SINGLE_QUOTES+CLOSING_BRACES);
		if(null != permissionId) {
         for(SObject finalPermissionId : permissionId) {
			MessageElement permissionSetIds =  newMessageElement("permissionSetId",finalPermissionId.get_any()[0].getValue());
			MessageElement userOrPermissionId = newMessageElement("AssigneeId",user.getId());
			// The same SObject is reused for each assignment and sent alone, so each set gets its
			// own create call and result check.
			users[0] = tempuser;
		            users[0].setType("PermissionSetAssignment");
			users[0].set_any(new MessageElement[]{permissionSetIds,userOrPermissionId});
            SaveResult[] addResults = service.create(users);
				isFailed = checkSaveResults(
				"Add of permission membership", addResults, attributeReqResult);
				if(isFailed) {
				if(log.isDebugEnabled())
				log.debug("Failed to Add permissionset ["	+ attrValue + "] to user");
			} else {
			if(log.isDebugEnabled())
			log.debug("*ADDED  permissionset [" + attrValue + "] to user");
			   }
		     }
                  } else {
		        attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
			   attributeReqResult.addError(new Message("error_message_salesforce_entitlement_not_present") + permissionName);
			  attrReq.setResult(attributeReqResult);
			if(log.isDebugEnabled())
			  log.debug(new Message("error_message_salesforce_entitlement_not_present") + permissionName);
		  }
	    }
	 }
			 attrReq.setResult(attributeReqResult);
		}
			
			else if(attrName.compareTo(ATT_PUBLIC_GROUPS) == 0) {
			// Same membership logic as assignPublicGroupsToUser, with the GroupMember fields named
			// GroupId and UserOrGroupId.
			List<String> values = Util.asList(attrValue);  // entitlements may be multi valued, so take all values
			List<String> currentGroups = resolveCurrentPublicGroupNames(sfctx.getService(),user);
			if (Util.size(currentGroups) == 0)
				currentGroups = new ArrayList<String>();
			List<String> toAddOrRemove = filter(currentGroups, values, attrReq.getOperation());
			if(op.equals(ProvisioningPlan.Operation.Remove)) {
				List<String> groupIds = resolvePublicGroupIds(service, toAddOrRemove);
				if (Util.size(groupIds) > 0) {
					String[] memberIds = resolveMemberIds(service, user, groupIds);
					if (memberIds != null && memberIds.length > 0)
					{
						DeleteResult[] deleteResults = sfctx.getService().delete(memberIds);
						checkDeleteResults("Delete group membership",deleteResults, attributeReqResult);
					}
				}
			} else if(op.equals(ProvisioningPlan.Operation.Add) && Util.size(toAddOrRemove) > 0) {
				List<SObject> toCreate = new ArrayList<SObject>();
			for (String str : toAddOrRemove) {
            SObject group = queryForObject(service, "select Id, Name from Group where Name ='"+checkApostropheForIdentity(str)+"'");
		  if(null != group) {
			  group.setType("GroupMember");
			  MessageElement groupId = newMessageElement("GroupId", group.getId());
			  MessageElement userOrGroupId = newMessageElement("UserOrGroupId",user.getId());
			  group.set_any(new MessageElement[]{groupId,userOrGroupId});
			  group.setId(null);
			  toCreate.add(group);
			    }
            else {
			  attributeReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
			  attributeReqResult.addError(new Message("error_message_salesforce_entitlement_not_present") + str);
		      attrReq.setResult(attributeReqResult);
		     if(log.isDebugEnabled())
		       log.debug(new Message("error_message_salesforce_entitlement_not_present") + str);
		      break;
			}
		} 
		   if(!attributeReqResult.isFailed()) {
					SaveResult[] addResults = service.create(toCreate.toArray(new SObject[toCreate.size()]));
					checkSaveResults("Add of group membership", addResults,attributeReqResult);
				}
			     }
			   attrReq.setResult(attributeReqResult);
			} else {
			// First coercion by runtime type: Boolean true becomes the text true and false stays
			// null; a non-empty String is kept; anything else stays null.
			Object coercedValue = null;
			if (attrValue != null) {
			if(attrValue.getClass().toString().equals(BOOLEAN_CLASS_STR)) {
				if(Util.nullsafeBoolean((Boolean)attrValue)) {
					coercedValue = attrValue.toString();
			}
			} else if(attrValue.getClass().toString().equals(STRING_CLASS_STR) && Util.isNotNullOrEmpty((String)attrValue)) {
					coercedValue = attrValue.toString();
			}
			}
			Class valueType = String.class;
			Schema schema = getSchema("account");
			if (schema == null) {
					log.warn("Schema for account not defined defaulting to String.");
			} else {
			AttributeDefinition def = schema.getAttributeDefinition(attrName);
				if (def == null) {
 			if (log.isWarnEnabled())
		  		log.warn("Schema attribute not defined for [" + attrName + "]");
				} else {
				// A schema definition replaces that result with coerceValue's and supplies the
				// target type through getClassForAttribute.
				coercedValue = coerceValue(def, attrValue);
				valueType = getClassForAttribute(schema, attrName);
				}
			}
				// Boolean fields send the raw value's text or an empty string; String fields send
				// a single space when there is no value; other types send the coerced value cast
				// to String.
				if(valueType.toString().equals(BOOLEAN_CLASS_STR)){
				if(attrValue != null) {
				account = newMessageElement(attrName,attrValue.toString());
				} else{
				account = newMessageElement(attrName,"");	
			     }
				} else if(valueType.toString().equals(STRING_CLASS_STR)){
				if(coercedValue == null){
					account = newMessageElement(attrName," ");
				}else{
					account = newMessageElement(attrName,(String)coercedValue);
				}
		     } else {
		         account = newMessageElement(attrName,(String)coercedValue);
		   }
		 }
	    return account;
	}

	/**
	 * Finds the PermissionSetAssignment Ids linking the user to the given sets, which delete needs
	 * to remove them.
	 */
	private String[] resolvePermissionMemberIds(SoapBindingStub service,
			SObject user, List<String> ids) throws Exception {
		List<String> memberIds = new ArrayList<String>();
		if (Util.size(ids) > 0) {
			String query = "select Id from "+SOQL_TABLE_PERMISSIONSET+"Assignment where "
					+ "AssigneeId = '" + user.getId() + "' AND ("
					+ buildOrWhere("PermissionSetId", ids) + ")";
			SObject[] members = queryForObjects(service, query);
			if (members != null) {
				for (SObject member : members) {
					String memberId = member.get_any()[0].getValue();
					memberIds.add(memberId);
				}
			}
		}
		return memberIds.toArray(new String[memberIds.size()]);

	}

	/**
	 * Turns permission set names into Ids with one OR query; the Id is read from the first field
	 * element.
	 */
	private List<String> resolvePermissionSetIds(SoapBindingStub service,
			List<String> names) throws Exception {
		List<String> permissionIds = new ArrayList<String>();
		if (Util.size(names) > 0) {
			SObject[] permissions = queryForObjects(service,
					"select Id from "+SOQL_TABLE_PERMISSIONSET+" where " +buildOrWhere(ATT_NAME, names));
			if (permissions != null) {
				for (SObject permission : permissions) {
					String permissionId = permission.get_any()[0].getValue();
					permissionIds.add(permissionId);
				}
			}
		}
		return permissionIds;
	}
	
	/**
	 * Reads the user's assignments, takes PermissionSetId from the second field, then retrieves
	 * the set names; the null and empty-list returns follow resolveCurrentPublicGroupNames.
	 */
	private List<String> resolveCurrentPermissionSetNames(SoapBindingStub service,SObject user) throws Exception {
		List<String> permissionSet = new ArrayList<String>();
		if (user != null && user.getId() != null) {
			SObject[] permissions = queryForObjects(service,
					"select Id,PermissionSetId from "+SOQL_TABLE_PERMISSIONSET+"Assignment where AssigneeId='"+user.getId()+"'");
			if(permissions != null) {
				List<String> ids = new ArrayList<String>();
				for(SObject permission : permissions) {
					String permissionIds = permission.get_any()[1].getValue();
					if(permissionIds != null)
						ids.add(permissionIds);
				}
				if(ids != null) {
					SObject[] permissionNames = service.retrieve("Name", 
							"PermissionSet",
							ids.toArray(new String[ids.size()]));
					if (permissionNames != null) {
						for(SObject permissionObj : permissionNames) {
							String permissionName = permissionObj.get_any()[0].getValue();
							if(permissionName != null)
								permissionSet.add(permissionName);
						}
					}
				}
			}
			return (Util.size(permissionSet) > 0) ? permissionSet : null;
		}
		return permissionSet;
	}
	
	/**
	 * Takes the last path segment of the generated locator's default SOAP address as the API
	 * version, so URLs built from it match the stub classes.
	 */
	private void getStubClassVersion() {
		 SforceServiceLocator locator = new SforceServiceLocator();
		 String[] existingStubVersionVals = locator.getSoapAddress().split("/");
		 _stubVersion = existingStubVersionVals[existingStubVersionVals.length-1];
 	}
	  
	  /**
	   * Rewrites the configured URL to end in the stub's version. The URL is split on slashes, a
	   * last segment that parses as a number is dropped, the remaining segments are rejoined each
	   * followed by a slash, and the stub version plus a slash is appended; a non-numeric last
	   * segment is kept and the version follows it. String.split drops trailing empty segments, so
	   * a trailing slash does not hide a numeric last segment, and the empty segment after the
	   * scheme keeps the double slash.
	   */
	  private String getFormatedUrl(String url) {
		String[] partUrl = url.split("/");
		String formatedUrl = "";
		int urlLength = partUrl.length;
		int formatedUrlLength = 0;
		double stVersion = 0.0;

		// stVersion serves only to test whether the last segment is numeric.
		if(urlLength >0) {
			String version = partUrl[urlLength-1];
			try {
					stVersion = Double.parseDouble(version);
					formatedUrlLength = urlLength - 1;
			   }
			catch(NumberFormatException ne) {
				formatedUrlLength = urlLength;
			}
		}
		if(!Util.isEmpty(partUrl)) {
		  for(int i=0; i < formatedUrlLength; i++) {
			 formatedUrl = formatedUrl.concat(partUrl[i]+"/");
		              }
		       }
		if(Util.isNotNullOrEmpty(formatedUrl)) {
			formatedUrl = formatedUrl.concat(_stubVersion+"/");
			}

		 if(log.isDebugEnabled()) {
			 log.debug("Salesforce url used is : "+ formatedUrl);
		    }
	 return formatedUrl;
	}
	
	/**
	 * Default configuration entries; the default URL ends in the current stub version, so
	 * getStubClassVersion runs first.
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		
		getStubClassVersion();
		
		StringBuffer defaulturl = new StringBuffer("https://login.salesforce.com/services/Soap/u/");
		defaulturl.append(_stubVersion+"/");
		config.add(new AttributeDefinition(CONFIG_URL, AttributeDefinition.TYPE_STRING, "Salesforce URL", false, defaulturl.toString()));
		config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "Username ", true, "user@domain.com"));
		config.add(new AttributeDefinition(OAUTH2_PARAM_PASSWORD, AttributeDefinition.TYPE_STRING, "Salesforce URL", true, "*"));
		config.add(new AttributeDefinition(CONFIG_ISACTIVE, AttributeDefinition.TYPE_BOOLEAN, "isActive", false, "ActiveUserFlag"));
		config.add(new AttributeDefinition(CONFIG_SEARCHSTRING_USER, AttributeDefinition.TYPE_STRING, "SearchStringForUser", false, ""));
		config.add(new AttributeDefinition(CONFIG_SEARCHSTRING_PROFILE, AttributeDefinition.TYPE_STRING, "SearchStringForProfile", false, ""));

		return config;
	}
}
