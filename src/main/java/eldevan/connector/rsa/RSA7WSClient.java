/*
 * Acts as a client for an identity management command server reached over a SOAP web service. It
 * logs in for a session id, runs command objects through one shared binding stub, and converts
 * users, groups, admin roles and tokens to and from string-keyed attribute maps. An admin login
 * reads the connection settings, opens the binding and resolves the realm, security domain and
 * identity source into fields that most later commands use. Many public operations log in when no
 * session is held and log out in a finally block, so each call usually runs in a session of its
 * own. getAccounts and getGroups page through an iterative search whose context id and progress
 * flags live in fields between calls. Updates pass through setUserAttributes into updateUser,
 * which hands groups, roles, tokens and PINs to their own helpers.
 */
package eldevan.connector.rsa;

import com.rsa.admin.AddGroupCommand;
import com.rsa.admin.AddPrincipalsCommand;
import com.rsa.admin.DeleteGroupCommand;
import com.rsa.admin.DeletePrincipalsCommand;
import com.rsa.admin.EndSearchGroupsIterativeCommand;
import com.rsa.admin.EndSearchPrincipalsIterativeCommand;
import com.rsa.admin.GetPrincipalAdminRolesCommand;
import com.rsa.admin.GetPrincipalGroupsCommand;
import com.rsa.admin.GetSecurityDomainHierarchyCommand;
import com.rsa.admin.LinkAdminRolesPrincipalsCommand;
import com.rsa.admin.LinkGroupPrincipalsCommand;
import com.rsa.admin.LookupGroupCommand;
import com.rsa.admin.LookupIdentitySourceCommand;
import com.rsa.admin.LookupPrincipalCommand;
import com.rsa.admin.LookupSecurityDomainCommand;
import com.rsa.admin.SearchAdminRolesCommand;
import com.rsa.admin.SearchGroupsCommand;
import com.rsa.admin.SearchGroupsIterativeCommand;
import com.rsa.admin.SearchPrincipalsCommand;
import com.rsa.admin.SearchPrincipalsIterativeCommand;
import com.rsa.admin.SearchRealmsCommand;
import com.rsa.admin.SearchSecurityDomainCommand;
import com.rsa.admin.UnlinkAdminRolesPrincipalsCommand;
import com.rsa.admin.UnlinkGroupPrincipalsCommand;
import com.rsa.admin.UpdateGroupCommand;
import com.rsa.admin.UpdatePrincipalCommand;
import com.rsa.admin.data.AdminRoleDTO;
import com.rsa.admin.data.AdminRoleDTOBase;
import com.rsa.admin.data.GroupDTO;
import com.rsa.admin.data.IdentitySourceDTO;
import com.rsa.admin.data.ModificationDTO;
import com.rsa.admin.data.PrincipalDTO;
import com.rsa.admin.data.RealmDTO;
import com.rsa.admin.data.SecurityDomainDTO;
import com.rsa.admin.data.SecurityDomainHierarchyDTO;
import com.rsa.admin.data.UpdateGroupDTO;
import com.rsa.admin.data.UpdatePrincipalDTO;
import com.rsa.authmgr.admin.tokenmgt.ClearPinsCommand;
import com.rsa.authmgr.admin.tokenmgt.GetNextAvailableTokenCommand;
import com.rsa.authmgr.admin.tokenmgt.LinkTokensWithPrincipalCommand;
import com.rsa.authmgr.admin.tokenmgt.ListTokensByPrincipalCommand;
import com.rsa.authmgr.admin.tokenmgt.LookupTokenCommand;
import com.rsa.authmgr.admin.tokenmgt.UnlinkTokensFromPrincipalsCommand;
import com.rsa.authmgr.admin.tokenmgt.UpdateTokenCommand;
import com.rsa.authmgr.admin.tokenmgt.data.ListTokenDTO;
import com.rsa.authmgr.admin.tokenmgt.data.TokenDTO;
import com.rsa.authn.AuthenticationCommandException;
import com.rsa.authn.InvalidLoginCommandException;
import com.rsa.authn.LoginCommand;
import com.rsa.authn.data.AbstractParameterDTO;
import com.rsa.authn.data.FieldParameterDTO;
import com.rsa.command.CommandException;
import com.rsa.command.exception.ConcurrentUpdateException;
import com.rsa.command.exception.DataNotFoundException;
import com.rsa.command.exception.DuplicateDataException;
import com.rsa.command.exception.InsufficientPrivilegeException;
import com.rsa.command.exception.InvalidArgumentException;
import com.rsa.command.exception.ObjectInUseException;
import com.rsa.command.exception.ValidationException;
import com.rsa.common.search.Equal;
import com.rsa.common.search.Filter;
import com.rsa.common.search.FilterHelper;
import com.rsa.common.search.Simple;
import com.rsa.ims.common.IMSGUID;
import com.rsa.session.LogoutCommand;
import com.rsa.webservice.CommandServerServiceLocator;
import com.rsa.webservice.CommandServerSoapBindingStub;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Permission;
import eldevan.Result;
import eldevan.Schema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The instance fields carry the session, the paging state and the resolved domain state from one
 * call to the next. No method here synchronizes on them, so one instance should serve one caller
 * at a time.
 */
public class RSA7WSClient implements RSAWSInterface {

	private static Log _log = LogFactory.getLog(RSA7WSClient.class);

	/**
	 * Supplies the connection settings, the paging options and the account and group schemas. It
	 * is read again on every login and every page request, so a changed setting takes effect at
	 * those points.
	 */
	private ConnectorConfig appConfig;
	private String _host = null;
	private String _port = null;
	private String _adminUser = null;
	private String _adminPassword = null;
	private String _cmdClientUser = null;
	private String _cmdClientPassword = null;
	private String _realmName = null;
	private String _identitySourceName = null;
	private String _securityDomainName = null;
	/**
	 * These three are set only by verifyDomain during an admin login. Until that runs, any method
	 * that reads a guid from them throws NullPointerException.
	 */
	private SecurityDomainDTO _securityDomain = null;
	private SecurityDomainDTO _topLevelDomain = null;
	private IdentitySourceDTO _idSource = null;
	
	
	/**
	 * Every login call replaces this stub. Each command executed on it is sent with the current
	 * _sessionid.
	 */
	CommandServerSoapBindingStub binding = null;

	/**
	 * Non-null while a session is held. Public operations test it to decide whether to log in
	 * first. logout sets it back to null only when the logout command succeeds.
	 */
	String _sessionid = null;
	/**
	 * getAccounts and getGroups reset this to 100 on each page, then overwrite it with the
	 * configured pageSize when that value parses as an integer.
	 */
	private int _pageSize = 100;
	private boolean bSearchSubDomains = false;

	/**
	 * Returned by isMoreEntities. init sets it to true, and a paging call sets it to false once
	 * the server returns an empty page.
	 */
	private boolean m_bMoreEntity = true;
	private int m_nEntityPage;
	private Iterator<Map<String, Object>> it = null;

	
	
	/**
	 * Hold the page most recently returned by getAccounts or getGroups. Each call clears the old
	 * map before building a new one, and cleanUp drops both.
	 */
	private Map<String, Map<String, Object>> _accountsMap = null;
	private Map<String, Map<String, Object>> _groupsMap = null;
	/**
	 * True until the first page of an iterative search has been fetched. The server's context id
	 * is then kept in searchContextId, and later pages resume from that id instead of sending a
	 * filter.
	 */
	private boolean m_bStartpoint = true;
	private String searchContextId = null;

	/**
	 * Holds the name of the configured security domain and the names of its descendants.
	 * getEntitlements builds it on first need and uses it to filter a user's groups when
	 * sub-domain search is on.
	 */
	private List<String> _secDomainHierarchyList = null;
	/**
	 * Selects what getEntitlements returns: group guids for GROUP, admin role names for ROLE.
	 */
	public enum ENTITLEMENT_TYPE {     GROUP, ROLE }
	
	
	/**
	 * These strings are the keys of the maps returned to callers and the Item names accepted on
	 * create and update. The code compares them case-insensitively everywhere.
	 */
	public static final String ATTR_USERID = "userID";
	public static final String ATTR_FIRSTNAME ="firstName";
	public static final String ATTR_MIDDLENAME ="middleName";
	public static final String ATTR_LASTNAME ="lastName";
	public static final String ATTR_EMAIL ="email";
	public static final String ATTR_GROUPS = "groups";
	public static final String ATTR_ROLES = "roles";
	public static final String ATTR_NOTES ="notes";
	public static final String ATTR_GUID ="guid";
	public static final String ATTR_CERTIFICATE_DN ="certificateDN";
	public static final String ATTR_START_DATE ="accountStartDate";
	public static final String ATTR_EXPIRE_DATE ="accountExpireDate";
	public static final String ATTR_LAST_LOGIN ="lastLogin";
	public static final String ATTR_LAST_MODIFIED_BY ="lastModifiedBy";
	public static final String ATTR_LAST_MODIFIED_ON ="lastModifiedOn";
	public static final String ATTR_ACCOUNT_DISABLED ="IIQDisabled";
	public static final String ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON ="forceChangePassword";
	/**
	 * Item name that carries a new password on create and update. createAccount keeps its value
	 * out of the debug log.
	 */
	public static final String ATTR_PASSWORD="*password*";
	public static final String ATTR_PASSWD="password";
	public static final String ATTR_PASSCODE="passcode";
	public static final String ATTR_SEC_DOMAIN="securityDomain";
	public static final String ATTR_ID_SRC="identitySource";
	public static final String GROUP_ATTR_NAME ="groupName";
	public static final String GROUP_ATTR_ROLE ="GroupRole";
	public static final String GROUP_ATTR_OWNERS ="GroupOwners";
	public static final String GROUP_ATTR_SERVICES ="GroupServices";
	/**
	 * Item names read by updateTokenPIN. The serial numbers pick the user's tokens, and the
	 * presence or absence of a PIN value decides between setting and clearing the PIN.
	 */
	public static final String ARG_TOKEN_PIN ="tokenPIN";
	public static final String ARG_TOKEN_SERIAL_NUMBER ="tokenSerialNumber";

	
	
	/**
	 * Stores the configuration and resets the paging state. The server is not contacted until a
	 * method logs in.
	 */
	public RSA7WSClient(ConnectorConfig config) throws Exception {
		appConfig = config;
		init();
	}

	public RSA7WSClient(ConnectorConfig config, eldevan.Log logger) throws Exception {
		appConfig = config;
		init();
	}
	
	/**
	 * Ends any open session and releases the cached page maps and the domain list. Errors are
	 * logged instead of thrown, so the method can run as a last step whatever state the client is
	 * in.
	 */
	@Override
	public void cleanUp() {
		if (_log.isDebugEnabled())  _log.debug("Entering  cleanUp");
		try {
			if (null != _sessionid) {
				logout();
			}
			if(null != _accountsMap && _accountsMap.size() > 0) {
				_accountsMap.clear();
				_accountsMap = null;
			}
			if(null != _groupsMap && _groupsMap.size() > 0) {
				_groupsMap.clear();
				_groupsMap = null;
			}
			if(null != _secDomainHierarchyList && _secDomainHierarchyList.size() > 0) {
				_secDomainHierarchyList.clear();
				_secDomainHierarchyList = null;
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled())  _log.error("Exception Occured", e);
		}
		if (_log.isDebugEnabled())  _log.debug("Exiting  cleanUp");
	}
	
	
	//Verifies the configured realm, security domain and identity source
	private void verifyDomain() throws ConnectorException {
		if (_log.isDebugEnabled())  _log.debug("Entering  verifyDomain");
		
		// Searches realms by name and requires the top-level domain of each realm returned to
		// carry the configured realm name. It then resolves _securityDomain and picks _idSource
		// from that realm's identity sources by name. Any miss throws ConnectorException, and any
		// failure leaves the fields unusable for the admin operations that follow.
		SearchRealmsCommand searchRealmCmd = new SearchRealmsCommand();
		
        try {
        	
			Simple simple = new Simple();
			simple.setCore(true);
			simple.setType(new Equal());
			simple.setAttr("name");
			if(_securityDomainName != null) {
				simple.setValue(_realmName);
			}
			else {
				simple.setValue("SystemDomain");
			}
			
			// package it up in a filter
			Filter filter = new Filter();
			filter.setComp(simple);
			searchRealmCmd.setFilter(filter);
			
			SearchRealmsCommand resultCmd = null;
			try {
				resultCmd = (SearchRealmsCommand) binding.executeCommand(_sessionid, searchRealmCmd);

			} catch (CommandException exception) {

				if (_log.isDebugEnabled())
					_log.debug("Command  Exception during SearchRealmsCommand execution: " + exception);
				throw new ConnectorException(exception);

			} catch (RemoteException exception) {

				if (_log.isDebugEnabled())
					_log.debug("Remote  Exception during SearchRealmsCommand execution: " + exception);
				throw new ConnectorException(exception);
			}
			
			// A search that matches nothing is reported as a missing realm.
			RealmDTO[] realms = resultCmd.getRealms();
			if(realms.length == 0){
				throw new ConnectorException("Could not find the realm: " + _realmName);
			}
			for(int i=0; i<realms.length; i++){
				_topLevelDomain = realms[i].getTopLevelSecurityDomain();
				// Names are compared case-insensitively, so a configured "corp" matches a realm
				// whose top-level domain is named "CORP".
				if(!_topLevelDomain.getName().equalsIgnoreCase(_realmName)){
					throw new ConnectorException("Could not find the realm: " + _realmName);
				}
				if(_log.isDebugEnabled()) _log.debug("Found Realm: " + _realmName);
				
				// there were no security domain name in the configuration parameter, so use the top realm name
				if(_securityDomainName == null) {
					_securityDomain = _topLevelDomain;
					_securityDomainName = _topLevelDomain.getName();
					if(_log.isDebugEnabled())  _log.debug("Using Top level security domain: "+_securityDomainName);
				}
				else if(_securityDomainName != null) {
					// A configured domain whose name equals the realm name is taken as the
					// top-level domain without another server call. Any other name goes through
					// lookupSecurityDomain, which throws when the name does not exist.
					if(_securityDomainName.equalsIgnoreCase(_realmName) ) {
						 _securityDomain = _topLevelDomain;
						if(_log.isDebugEnabled()) _log.debug("Found Top level security domain: " + _securityDomainName);
					}
					else {
						// user specified non top level security domain
						_securityDomain = lookupSecurityDomain(_securityDomainName);
					}
				}
					
				if(_securityDomain == null){
					throw new ConnectorException("Could not find the security domain: " + _securityDomainName);
				}
				
				// match the identity source
				IdentitySourceDTO[] idSources  = realms[i].getIdentitySources();
				// Identity source names are compared case-insensitively, and the first match wins.
				for(int j=0; j<idSources.length; j++){
					if(idSources[j].getName().equalsIgnoreCase(_identitySourceName)){
						_idSource = idSources[j];
						if(_log.isDebugEnabled()) _log.debug("Found identitySource: " + _identitySourceName);
						break;
					}
				}
				if(_idSource == null){
					throw new ConnectorException("Could not find the identity Source: " + _identitySourceName);
				}
			}
        }
		catch(Exception e){
			if (_log.isErrorEnabled())  _log.error("Caught Exception in verifyDomain: ", e);
			throw new ConnectorException(e);
		}
		
		if (_log.isDebugEnabled())  _log.debug("Exiting  verifyDomain");
	}
	
	
	/**
	 * Sends a logout for the current session. Every failure is logged and swallowed, so the
	 * finally blocks that call this method never receive an exception from it.
	 */
	public void logout() {
		if (_log.isDebugEnabled())
			_log.debug("Entering  logout");
		try {
			if (_sessionid != null) {

				LogoutCommand cmd = new LogoutCommand();
				// The command names the session to end and is also run under that same session id.
				cmd.setSessionIds(new String[] { _sessionid });
				cmd = (LogoutCommand) binding.executeCommand(_sessionid, cmd);

				if (_log.isDebugEnabled())
					_log.debug("Logout  Successfull");

				_sessionid = null;
			}

		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Caught Exception during logout", e);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting  logout");
	}

	
	/**
	 * Reads all connection settings again, builds a new binding and logs in with the password
	 * method. A null userName or password falls back to the configured admin credentials. Returns
	 * the guid of the logged-in principal. When both arguments are non-null the method returns
	 * right after authenticating; otherwise it goes on to verifyDomain, so the domain and identity
	 * source fields are ready for admin work.
	 */
	@Override
	public String login(String userName, String password)
	throws AuthenticationFailedException {

		if (_log.isDebugEnabled())
			_log.debug("Entering  login");

		_host = appConfig.getString("host");
		_port = appConfig.getString("port");
		_adminUser = appConfig.getString("user");
		_adminPassword = appConfig.getString("password");
		_cmdClientUser = appConfig.getString("cmdClientUser");
		_cmdClientPassword = appConfig.getString("cmdClientPassword");
		_realmName = appConfig.getString("realm");
		_identitySourceName = appConfig.getString("identitySource");
		_securityDomainName = appConfig.getString("securityDomain");
		bSearchSubDomains = appConfig.getBoolean("searchSubDomains");
		
		String prinicipalGuid = null;
		// The default binding timeout is 60000. A bindingTimeOut attribute replaces it when given
		// as an Integer or as a numeric String. A non-numeric string throws NumberFormatException
		// straight out of this method, because the parse sits before the try block.
		Integer bindingTimeOut = 60000;
		// securityDomain and searchSubDomains are optional. If any other setting is null, the
		// method throws ConnectorException outside the try block, so that exception is not wrapped
		// again.
		if (_host != null && _port != null && _adminUser != null
				&& _adminPassword != null && _cmdClientUser != null
				&& _cmdClientPassword != null && _realmName != null && _identitySourceName != null
						){

			Object oTime = appConfig.getAttribute("bindingTimeOut");
			if(null != oTime){
				if(oTime instanceof Integer) bindingTimeOut = ((Integer)oTime).intValue();
				else if(oTime instanceof String) bindingTimeOut = Integer.parseInt(oTime.toString());
			}
			try {
				CommandServerServiceLocator csl = new CommandServerServiceLocator();
				// The endpoint is always https on the configured host and port, at a fixed command
				// server path.
				String url = "https://" + _host + ":" + _port + "/ims-ws/services/CommandServer";
				csl.setCommandServerEndpointAddress(url);
				binding = (CommandServerSoapBindingStub) csl.getCommandServer();
				// The stub authenticates to the web service as the command client account. This is
				// separate from the principal credentials sent in the LoginCommand below.
				binding.setUsername(_cmdClientUser);
				binding.setPassword(_cmdClientPassword);
				// Keeps the transport session alive across the commands that later reuse this
				// binding.
				binding.setMaintainSession(true);
				binding.setTimeout(bindingTimeOut);

				FieldParameterDTO usernameField = new FieldParameterDTO();
				FieldParameterDTO passwordField = new FieldParameterDTO();
				if(userName == null)
					usernameField.setValue(_adminUser);
				else
					usernameField.setValue(userName);
				usernameField.setPromptKey("AUTHENTICATIONSERVICE_PRINCIPALID");

				if(password == null)
					passwordField.setValue(_adminPassword);
				else
					passwordField.setValue(password);
				passwordField.setPromptKey("PASSWORD_CREDENTIAL");

				LoginCommand cmd = new LoginCommand();
				cmd.setAuthenticationMethodId("RSA_Password");

				cmd.setParameters(new AbstractParameterDTO[] {usernameField, passwordField });
				// The login command is sent with a null session id because no session exists yet.
				cmd = (LoginCommand) binding.executeCommand((String)null, cmd);

				// An in-progress state at the password-change step means the login stopped there.
				// The session id is kept and ExpiredPasswordException is raised; its own catch
				// below rethrows it unchanged, so callers can tell it apart from a failure.
				if(cmd.getAuthenticationState() != null && cmd.getAuthenticationState().equalsIgnoreCase("in_progress") && cmd.getAuthenticationStep().equalsIgnoreCase("IMSPASSWORD_CHANGE_PASSWORD_USER") ) {
					_sessionid = cmd.getSessionId();
					if (_log.isDebugEnabled())
						_log.debug("Password expired for User : " + userName);
					throw new ExpiredPasswordException(userName);
				}

				else if(cmd.getAuthenticationState() == null || cmd.getAuthenticationState().equalsIgnoreCase("failed")) {
					if (_log.isErrorEnabled())
						_log.error("Failed to login with given credentials: " + cmd.getMessage().getKey());
					throw new AuthenticationFailedException("Failed to login: " + cmd.getMessage().getKey());
				}
				_sessionid = cmd.getSessionId();
				
				// This ConnectorException is caught by the general handler below and wrapped once
				// more.
				if (_sessionid == null){
					throw new ConnectorException("Failed to get the session ID");
				}
				
				if (_log.isDebugEnabled())
					_log.debug("Session ID obtained");
				
				prinicipalGuid = cmd.getPrincipalGuid();
				if (_log.isDebugEnabled())
					_log.debug("user Guid of logged-in user: " + prinicipalGuid);
				
				// this login was made only on authentication
				if(userName != null && password != null){
					if (_log.isDebugEnabled())
						_log.debug("Exiting  login");
					return prinicipalGuid;
				}
				
				// verify the configured realm, domain and identity source once the login was successful
				if(_sessionid != null){
					verifyDomain();
				}
				
			} catch (ServiceException e) {
				if (_log.isErrorEnabled())
					_log.error("Caught Exception while binding to command server" + e.getMessage(), e);
				throw new ConnectorException(e);
			} catch (AuthenticationCommandException exception) {
				if (_log.isErrorEnabled())
					_log.error("Caught AuthenticationCommandException : " + exception.getMessage1(), exception);
				throw new AuthenticationFailedException(exception.getMessageKey());

			} catch (ExpiredPasswordException exception) {
				if (_log.isErrorEnabled())
					_log.error("Caught ExpiredPasswordException : " + exception.getMessage(), exception);
				throw exception;
			} catch (InvalidLoginCommandException exception) {
				if (_log.isErrorEnabled())
					_log.error("Caught InvalidLoginCommandException : " + exception.getMessage1(), exception);
				throw new AuthenticationFailedException(exception.getMessageKey());
			} catch (CommandException exception) {
				if (_log.isErrorEnabled())
					_log.error("Command  Exception: " + exception.getMessage1(), exception);
				throw new ConnectorException(exception.getMessageKey());
			} catch (RemoteException exception) {
				if (_log.isErrorEnabled())
					_log.error("Remote  Exception: " + exception.getMessage(), exception);
				throw new ConnectorException(exception);
			} catch (Exception e) {
				if (_log.isErrorEnabled())
					_log.error(
							"Unhandled  Exception: " + e.getMessage(), e);
				throw new ConnectorException(e);
			} 

			if (_log.isDebugEnabled())
				_log.debug("Exiting  login");
			return prinicipalGuid;
		}
		else{
			if (_log.isDebugEnabled())
				_log.debug("Required Parameters are missing");
            throw new ConnectorException("Mandatory fields are missing.");
		}
	}
	
	
	//logs in with the user name and the password or passcode given in the options
	public String loginWithOption(String userName, Map<String, Object> options) 
	throws AuthenticationFailedException {

		
		// Like login, but for end-user authentication: the credential comes from options instead
		// of from the configuration. No admin settings are required and verifyDomain is never
		// called. Returns the guid of the authenticated principal.
		if (_log.isDebugEnabled())
			_log.debug("Entering  login with options");

		_host = appConfig.getString("host");
		_port = appConfig.getString("port");
		_cmdClientUser = appConfig.getString("cmdClientUser");
		_cmdClientPassword = appConfig.getString("cmdClientPassword");

		String prinicipalGuid = null;
		Integer bindingTimeOut = 60000;
		if (_host != null && _port != null
				&& _cmdClientUser != null
				&& _cmdClientPassword != null
				) {

			Object oTime = appConfig.getAttribute("bindingTimeOut");
			if(null != oTime){
				if(oTime instanceof Integer) bindingTimeOut = ((Integer)oTime).intValue();
				else if(oTime instanceof String) bindingTimeOut = Integer.parseInt(oTime.toString());
			}
			try {
				CommandServerServiceLocator csl = new CommandServerServiceLocator();
				String url = "https://" + _host + ":" + _port
				+ "/ims-ws/services/CommandServer";
				csl.setCommandServerEndpointAddress(url);
				binding = (CommandServerSoapBindingStub) csl.getCommandServer();
				binding.setUsername(_cmdClientUser);
				binding.setPassword(_cmdClientPassword);

				binding.setMaintainSession(true);
				binding.setTimeout(bindingTimeOut);

				FieldParameterDTO usernameField = new FieldParameterDTO();
				FieldParameterDTO passwordField = new FieldParameterDTO();

				usernameField.setValue(userName);
				usernameField.setPromptKey("AUTHENTICATIONSERVICE_PRINCIPALID");

				LoginCommand cmd = new LoginCommand();
				// Option keys are matched case-insensitively. A "passcode" key selects the token
				// passcode method and a "password" key selects the password method. When both keys
				// are present, whichever the map's iteration reaches last decides the value and
				// the method. With neither key, the command is sent with no method id and an unset
				// password field.
				if(options != null) {

					for ( String attr : options.keySet() ){
						if(attr.equalsIgnoreCase("passcode")) {
							passwordField.setValue((String) options.get(attr));
							passwordField.setPromptKey("ACEPROXY_PASSCODE");
							cmd.setAuthenticationMethodId("SecurID_Native");
						}
						else if(attr.equalsIgnoreCase("password")) {
							passwordField.setValue((String) options.get(attr));
							passwordField.setPromptKey("PASSWORD_CREDENTIAL");
							cmd.setAuthenticationMethodId("RSA_Password");
						}
					}
				}
				else{
					// A null options map is rejected here. The exception is caught by the general
					// handler below and wrapped again.
					throw new ConnectorException("One or more Credentials to authenticate: " + userName+" are missing!!!");
				}
				cmd.setParameters(new AbstractParameterDTO[] {usernameField, passwordField });
				cmd = (LoginCommand) binding.executeCommand((String)null, cmd);

				if(cmd.getAuthenticationState() != null && cmd.getAuthenticationState().equalsIgnoreCase("in_progress") && cmd.getAuthenticationStep().equalsIgnoreCase("IMSPASSWORD_CHANGE_PASSWORD_USER") ) {
					_sessionid = cmd.getSessionId();
					if (_log.isDebugEnabled())
						_log.debug("Password expired for User : " + userName);
					throw new ExpiredPasswordException(userName);
				}

				else if(cmd.getAuthenticationState() == null || cmd.getAuthenticationState().equalsIgnoreCase("failed")) {
					if (_log.isErrorEnabled())
						_log.error("Failed to login with given credentials: " + cmd.getMessage().getKey());
					throw new AuthenticationFailedException("Failed to login: " + cmd.getMessage().getKey());
				}

				// No domain verification follows, so fields such as _idSource are only usable when
				// an earlier admin login has set them.
				_sessionid = cmd.getSessionId();

				if (_sessionid == null){
					throw new ConnectorException("Failed to get the session ID");
				}
				
				if (_log.isDebugEnabled())
					_log.debug("Session ID obtained");
				
				prinicipalGuid = cmd.getPrincipalGuid();
				
				if (_log.isDebugEnabled())
					_log.debug("user Guid of logged-in user: " + prinicipalGuid);
			} catch (ServiceException e) {
				if (_log.isErrorEnabled())
					_log.error("Caught Exception while binding to command server" + e.getMessage(), e);
				throw new ConnectorException(e);
			} catch (AuthenticationCommandException exception) {
				if (_log.isErrorEnabled())
					_log.error("Caught AuthenticationCommandException : " + exception.getMessage1(), exception);
				throw new AuthenticationFailedException(exception.getMessageKey());
			} catch (ExpiredPasswordException exception) {
				if (_log.isErrorEnabled())
					_log.error("Caught ExpiredPasswordException : " + exception.getMessage(), exception);
				throw exception;
			} catch (InvalidLoginCommandException exception) {
				if (_log.isErrorEnabled())
					_log.error("Caught InvalidLoginCommandException : " + exception.getMessage1(), exception);
				throw new AuthenticationFailedException(exception.getMessageKey());
			} catch (CommandException exception) {
				if (_log.isErrorEnabled())
					_log.error("Command  Exception: " + exception.getMessage1(), exception);
				throw new ConnectorException(exception.getMessageKey());
			} catch (RemoteException exception) {
				if (_log.isErrorEnabled())
					_log.error("Remote  Exception: " + exception.getMessage(), exception);
				throw new ConnectorException(exception);
			} catch (Exception e) {
				if (_log.isErrorEnabled())
					_log.error(
							"Unhandled  Exception: " + e.getMessage(), e);
				throw new ConnectorException(e);
			} 

			if (_log.isDebugEnabled())
				_log.debug("Exiting  login with options");
			return prinicipalGuid;
		}
		else{
			if (_log.isDebugEnabled())
				_log.debug("Required Parameters are missing");
            throw new ConnectorException("Mandatory fields are missing.");
		}
	}

	
	
	/**
	 * Resets the paging flag and page counter so that isMoreEntities reports true again. The
	 * session, the search context id and m_bStartpoint are left unchanged.
	 */
	public void init() throws Exception {

		if (_log.isDebugEnabled())
			_log.debug("Entering init");
		try {			
			it = null;
						
			m_bMoreEntity = true;						
			m_nEntityPage = 1;

		} catch (Exception e) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured : ", e);
			throw new ConnectorException(e);
		}
		if (_log.isDebugEnabled())
			_log.debug("Exiting init");
	}
	
	// recursively adds the names of all sub-domains to the hierarchy list
	private void iterateSecurityDomains(SecurityDomainHierarchyDTO[] secDomainChildren) {
		if(_log.isDebugEnabled()) _log.debug("Entering iterateSecurityDomains");
		// Walks the tree depth-first and adds each domain's name before its children's names. For
		// example, children A (containing A1) and B give the order A, A1, B. The caller must pass
		// a non-null array and must have created _secDomainHierarchyList. Recursion stops at
		// children arrays that are null or empty.
		for (SecurityDomainHierarchyDTO securitySubDomainHierarchyDTO : secDomainChildren) {
			
			_secDomainHierarchyList.add(securitySubDomainHierarchyDTO.getName());
			SecurityDomainHierarchyDTO secSubDomainChildren[] = securitySubDomainHierarchyDTO.getChildren();
	        if(secSubDomainChildren!= null && secSubDomainChildren.length >0){
	        	iterateSecurityDomains(secSubDomainChildren); 
	        }
	    }
		if(_log.isDebugEnabled()) _log.debug("Exiting iterateSecurityDomains");
	}
	
	// collects the name of the given domain and of all its sub-domains, looking only at the first child of the top level domain
	private void getAllChildSecurityDomains(String secDomainGuid) {
		if(_log.isDebugEnabled()) _log.debug("Entering getAllChildSecurityDomains");
		
		SecurityDomainHierarchyDTO secDomainHierarchyDTO;
		if( _secDomainHierarchyList == null) {
			_secDomainHierarchyList = new ArrayList<String>();
		}
		// Errors are logged at debug level and swallowed. If nothing is added, getEntitlements
		// falls back to a list that holds only the configured domain name.
		try {
			GetSecurityDomainHierarchyCommand searchDomainHierarchyCmd = new GetSecurityDomainHierarchyCommand();
			// The hierarchy is always fetched from the top-level domain. The given guid is only
			// used to pick the starting node within it.
			searchDomainHierarchyCmd.setGuid(_topLevelDomain.getGuid());

		    searchDomainHierarchyCmd = (GetSecurityDomainHierarchyCommand) binding.executeCommand(_sessionid, searchDomainHierarchyCmd);
		    
		    if(searchDomainHierarchyCmd!=null){
		    	
		        secDomainHierarchyDTO=searchDomainHierarchyCmd.getDomainHierarchy();
		        
		        if(secDomainHierarchyDTO != null){
		         	SecurityDomainHierarchyDTO secDomainChildren[] = secDomainHierarchyDTO.getChildren();
		         	SecurityDomainHierarchyDTO dtos[];
		         	int length = (dtos = secDomainChildren).length;
		         	if(0 < length) {
		         		SecurityDomainHierarchyDTO securityDomainHierarchyDTO = dtos[0];
		         		if(securityDomainHierarchyDTO.getGuid().equalsIgnoreCase(secDomainGuid)) {
		         			_secDomainHierarchyList.add(securityDomainHierarchyDTO.getName());
		         			
		         			iterateSecurityDomains(securityDomainHierarchyDTO.getChildren());
		         		}
		         	}
		         }           
		    }
		}
		catch(Exception e){
			if (_log.isDebugEnabled()) _log.debug("Exception during getting the domain hierarchy: "+e.getMessage(), e);
		}
		
		if(_log.isDebugEnabled()) _log.debug("Exiting getAllChildSecurityDomains");
	}
	
	
	// finds security domain by name
	public SecurityDomainDTO lookupSecurityDomain(String domainName){
		if(_log.isDebugEnabled()) _log.debug("Entering lookupSecurityDomain");
		
		SecurityDomainDTO secDomainDTO = null;
        try {
		    // Searches every domain, with base "*" and scope "sub", for an exact name and a limit
		    // of one, so with duplicate names the server's first match is taken. A missing name, a
		    // command failure and a transport failure all end as one ConnectorException whose
		    // message embeds the inner exception.
		    SearchSecurityDomainCommand cmd = new SearchSecurityDomainCommand();
		    cmd.setFilter(FilterHelper.equal("name", domainName));
		    cmd.setLimit(1);
		    cmd.setSearchBase("*");
		    cmd.setSearchScope("sub");
		    SearchSecurityDomainCommand resultCmd = null;
			try {
				resultCmd = (SearchSecurityDomainCommand) binding.executeCommand(_sessionid, cmd);
			} catch (CommandException exception) {
				if(_log.isDebugEnabled()) _log.debug("Command  Exception during SearchSecurityDomainCommand execution: " + exception);
				throw new ConnectorException(exception);
			} catch (RemoteException exception) {
				if(_log.isDebugEnabled()) _log.debug("Remote  Exception during SearchSecurityDomainCommand execution: " + exception);
				throw new ConnectorException(exception);
			}
			
			if(resultCmd.getSecurityDomains().length == 0){
				if(_log.isDebugEnabled()) _log.debug("Could not find security domain "+domainName);
				throw new ConnectorException("Security domain <"+domainName+"> Not Found");
			}
			secDomainDTO = resultCmd.getSecurityDomains()[0]; 
			if(_log.isDebugEnabled()) _log.debug("Found child security domain "+domainName);
        }
        catch(Exception e){
        	throw new ConnectorException("Exception during child domain lookup: "+e);
        }
		
		if(_log.isDebugEnabled()) _log.debug("Exiting lookupSecurityDomain");
		return secDomainDTO;
	}
	
	
	@Override
	public Map<String, Object> readAccount(String nativeIdentifier) {
		if (_log.isDebugEnabled())
			_log.debug("Entering  readAccount to get: " + nativeIdentifier);
		
		// Accepts either a guid or a login user id. An identifier starting with "ims." goes to the
		// guid lookup. Any other identifier is searched as a user id and then replaced by the
		// principal's guid, because populateAccountsMap keys its result by guid. When nothing
		// matches, ObjectNotFoundException is thrown.
		try{
	        if(_sessionid == null) {
	        	login(null, null);
	        }
	        
			PrincipalDTO user = null;
			Map<String, Object> acct = null;
			
			if(nativeIdentifier.startsWith("ims."))
				user = getPrincipalDTO(nativeIdentifier);
			else{
				user = getPrincipalDTOByUserID(nativeIdentifier);
				if(user != null)
				nativeIdentifier = user.getGuid();
				
			}
			if(user == null){
				if (_log.isDebugEnabled())
					_log.debug("Could not get account with guid: " + nativeIdentifier);
				throw new ObjectNotFoundException(" for account: " + nativeIdentifier);
			}
			if (_log.isDebugEnabled())
				_log.debug("Got the account: " + user.getUserID() + "with Guid : "+user.getGuid());
			// A single-element array reuses the page-building code, including group, role and
			// token lookups when the schema asks for them.
			acct = populateAccountsMap(new PrincipalDTO[]{user}).get(nativeIdentifier);
			if(acct == null){
				if (_log.isDebugEnabled())
					_log.debug("Could not fill atrributes for account with guid: " + nativeIdentifier);
				throw new ObjectNotFoundException(" for account: " + nativeIdentifier);
			}
			if (_log.isDebugEnabled())
				_log.debug("Exiting  readAccount");
			return acct;
		}
		catch(DataNotFoundException e){
			if (_log.isErrorEnabled())
				_log.error("Group Not Found: ", e);
			throw new ObjectNotFoundException(e);
		} catch(ObjectNotFoundException e){
			throw e;
		} catch(Exception e){
			throw new ConnectorException(e);
		}
		finally{
			// Logout runs even after an error, so every read ends its session. A caller that
			// logged in before calling, such as authenticate, loses that session here as well.
			logout();
		}
	}

	
	@Override
	public Map<String, Object> readGroup(String nativeIdentifier) {
		if (_log.isDebugEnabled())
			_log.debug("Entering  readGroup to get: " + nativeIdentifier);
		
		// Looks a group up by guid only; there is no lookup by name. Builds the group's map from
		// the group schema, turns a missing group into ObjectNotFoundException and logs out
		// afterwards.
		try{
	        if(_sessionid == null) {
	        	login(null, null);
	        }
	        
			Map<String, Object> grp = null;
			GroupDTO groupDTO = null;
			
			groupDTO = getGroupDTO(nativeIdentifier);
			
			if(groupDTO == null){
				if (_log.isDebugEnabled())
					_log.debug("There is no group with guid : " + nativeIdentifier);
				throw new ObjectNotFoundException(" for group: " + nativeIdentifier);
			}
			
			grp = populateGroupsMap(new GroupDTO[]{groupDTO}).get(nativeIdentifier);
			if(grp == null){
				if (_log.isDebugEnabled())
					_log.debug("Could not fill atrributes for group with guid: " + nativeIdentifier);
				throw new ObjectNotFoundException(" for group: " + nativeIdentifier);
			}
			if (_log.isDebugEnabled())
				_log.debug("Exiting  readGroup");
			return grp;
		}
		catch(DataNotFoundException e){
			if (_log.isErrorEnabled())
				_log.error("Group Not Found: ", e);
			throw new ObjectNotFoundException(e);
		} catch(ObjectNotFoundException e){
			throw e;
		} catch(Exception e){
			throw new ConnectorException(e);
		}
		finally{
			logout();
		}
	}
	

	// Returns true while more entities remain to be fetched.
	// Returns false, when all entities have been read.
	@Override
	public Boolean isMoreEntities() {
		return m_bMoreEntity;
	}

	/**
	 * Returns one page of users per call, keyed by guid. The first call starts an iterative search
	 * in the configured domain and identity source with a "*" login-id filter and keeps the
	 * server's context id. Later calls send only that id to get the next page. When a page comes
	 * back empty, the search is ended, the context id is cleared, m_bMoreEntity becomes false and
	 * the session is logged out.
	 */
	@Override
	public Map<String, Map<String, Object>> getAccounts() {

		if (_log.isDebugEnabled()) _log.debug("Entering getAccounts");

		SearchPrincipalsIterativeCommand srcPriItrCmd = null;
		PrincipalDTO[] principals = null;
		if(_accountsMap!=null)
			_accountsMap.clear();
		
	    try{
	        if(_sessionid == null) {
	        	login(null, null);
	        }
	        // pageSize and searchSubDomains are read again for every page. A non-numeric pageSize
	        // is logged, and the default of 100 stays in force.
	        if(appConfig != null){
	        	String sizeOfPage = appConfig.getString("pageSize");
				_pageSize = 100;
				if(null != sizeOfPage){
					try{
						_pageSize = Integer.parseInt(sizeOfPage);
					}catch (Exception e) {
						if (_log.isDebugEnabled())
							_log.debug("parseInt Exception for pagesize ",e);
					}
				}
				bSearchSubDomains = appConfig.getBoolean("searchSubDomains"); 
				if (_log.isDebugEnabled()) _log.debug("SearchSubDomains is set to : "+Boolean.toString(bSearchSubDomains));
	        }       
		
			srcPriItrCmd = new SearchPrincipalsIterativeCommand();
			srcPriItrCmd.setLimit(_pageSize);
			// login(null, null) above runs verifyDomain, which fills the _securityDomain and
			// _idSource read here. A session left over from a user-only login would leave these
			// fields as they were.
			srcPriItrCmd.setSecurityDomainGuid(_securityDomain.getGuid());
		
			if(bSearchSubDomains){
				srcPriItrCmd.setSearchSubDomains(true);
			}
			
			srcPriItrCmd.setIdentitySourceGuid(_idSource.getGuid());

			if(m_bStartpoint){
				srcPriItrCmd.setFilter(FilterHelper.startsWith("LOGINUID", "*"));
			}else{
				if (_log.isDebugEnabled()) _log.debug("Setting the existing context id  "+searchContextId);
				srcPriItrCmd.setSearchContextId(searchContextId);
			}
			srcPriItrCmd = (SearchPrincipalsIterativeCommand) binding.executeCommand(_sessionid, srcPriItrCmd);
			
			
			principals = srcPriItrCmd.getPrincipals();
			// The context id is captured only from the first response; the ids in later responses
			// are ignored.
			if(m_bStartpoint){
				searchContextId = srcPriItrCmd.getSearchContextId();
				if (_log.isDebugEnabled()) _log.debug("Got the context id  1st time for account: "+searchContextId);
				m_bStartpoint = false;
			}
			
			_accountsMap = populateAccountsMap(principals);
						
			if (_log.isDebugEnabled()) _log.debug("Exiting getObjectsMap");
		}
	    catch(Exception e){
			if (_log.isDebugEnabled()) _log.debug("Caught Exception getObjectsMap"+ e);
			throw new ConnectorException(e);
	    }
		finally {
			// This block also runs when fetching the page failed. principals is then null and
			// neither branch runs, so the search stays open and m_bMoreEntity keeps its value.
			if(null != searchContextId){
				if(principals != null && principals.length == 0) {
					if (_log.isDebugEnabled()) _log.debug("Finished fetching users!!!");
					m_bMoreEntity = false;
					EndSearchPrincipalsIterativeCommand endSearch = null;
					try {
						 
						endSearch = new EndSearchPrincipalsIterativeCommand();
						endSearch.setSearchContextId(searchContextId);
						endSearch = (EndSearchPrincipalsIterativeCommand) binding.executeCommand(_sessionid, endSearch);
						
					}
					catch(Exception e){
						// A failure while ending the search is logged, but the reset and logout
						// below still happen.
						if (_log.isDebugEnabled()) _log.error("Exception while endSearch ", e);
					}
					searchContextId = null;
					endSearch = null;
					// Logging out here ends the session opened for the paging run, so the next
					// getAccounts or getGroups call logs in again.
					logout();
				}
				else if(principals != null && principals.length > 0) {
					m_bMoreEntity = true;
				}
			}
		}
		return _accountsMap;
	}

	@Override
	public Map<String, Map<String, Object>> getGroups() {

		// Works like getAccounts for groups: the same page size, sub-domain and context-id
		// handling, a "*" name filter, results keyed by group guid, and an end-search command once
		// an empty page arrives. Accounts and groups share m_bStartpoint, searchContextId and
		// m_bMoreEntity, so one iteration has to finish before the other begins.
		if (_log.isDebugEnabled()) _log.debug("Entering getGroups");

		GroupDTO[] groups = null;
		if(_groupsMap!=null)
			_groupsMap.clear();
		
	    try{
	    
	        if(_sessionid == null) {
	        	login(null, null);
	        }
			if(appConfig != null){
	        	String sizeOfPage = appConfig.getString("pageSize");
				
				_pageSize = 100;
				if(null != sizeOfPage){
					try{
						_pageSize = Integer.parseInt(sizeOfPage);
					}catch (Exception e) {
						if (_log.isDebugEnabled())
							_log.debug("parseInt Exception for pagesize ",e);
					}
				}
				bSearchSubDomains = appConfig.getBoolean("searchSubDomains"); 
				if (_log.isDebugEnabled()) _log.debug("SearchSubDomains is set to : "+Boolean.toString(bSearchSubDomains));
	        }
		
			SearchGroupsIterativeCommand srcGrpItrCmd = null;
			
			srcGrpItrCmd = new SearchGroupsIterativeCommand();
			srcGrpItrCmd.setLimit(_pageSize);
			srcGrpItrCmd.setSecurityDomainGuid(_securityDomain.getGuid());
		
			if(bSearchSubDomains){
				srcGrpItrCmd.setSearchSubDomains(true);
			}
			
			srcGrpItrCmd.setIdentitySourceGuid(_idSource.getGuid());
			if(m_bStartpoint){
				srcGrpItrCmd.setFilter(FilterHelper.startsWith("NAME", "*"));
			}else{
				if (_log.isDebugEnabled()) _log.debug("Setting the existing context id  "+searchContextId);
				srcGrpItrCmd.setSearchContextId(searchContextId);
			}
			srcGrpItrCmd = (SearchGroupsIterativeCommand) binding.executeCommand(_sessionid, srcGrpItrCmd);
		    
			groups = srcGrpItrCmd.getGroups();
			if(m_bStartpoint){
				
				searchContextId = srcGrpItrCmd.getSearchContextId();
				if (_log.isDebugEnabled()) _log.debug("Got the context id  1st timefor group: "+searchContextId);
				m_bStartpoint = false;
			}
			
			_groupsMap = populateGroupsMap(groups);
		
        }
        catch (Exception e){
            // Errors are rethrown as a ConnectorException built from the exception's text alone;
            // the original exception is not attached as the cause.
            if(_log.isDebugEnabled()) _log.debug("Caught Exception during SearchGroupsIterativeCommand executeCommand "+e);
            throw new ConnectorException("Caught Exception during SearchGroupsIterativeCommand executeCommand "+e);
    	}
	    finally {
			if(null != searchContextId){
				if(groups != null && groups.length == 0) {
					if (_log.isDebugEnabled()) _log.debug("Finished fetching groups!!!");
					m_bMoreEntity = false;
					EndSearchGroupsIterativeCommand endSearch = null;
					try {
						 
						endSearch = new EndSearchGroupsIterativeCommand();
						endSearch.setSearchContextId(searchContextId);
						endSearch = (EndSearchGroupsIterativeCommand) binding.executeCommand(_sessionid, endSearch);
						
					}
					catch(Exception ex){
						if (_log.isDebugEnabled()) _log.error("Exception while group endSearch ", ex);
					}
					searchContextId = null;
					endSearch = null;
					logout();
				}
				else if(groups != null && groups.length > 0) {
					m_bMoreEntity = true;
				}
			}
		}		
		
        if (_log.isDebugEnabled()) _log.debug("Exiting getGroups");
		return _groupsMap;
	}
	
	
	private ArrayList<String> getEntitlements(String guid, ENTITLEMENT_TYPE type) throws ConnectorException
	{
		// For GROUP, returns the guids of the user's groups that are in scope. For ROLE, returns
		// the names of the user's admin roles, not their guids. Group scope depends on
		// searchSubDomains. When it is off, only groups in the configured domain are kept. When it
		// is on and the top-level domain is configured, all groups are kept. When it is on and a
		// child domain is configured, groups whose domain name is in _secDomainHierarchyList are
		// kept.
		if (_log.isDebugEnabled()) _log.debug("Entering getEntitlements");
		
		ArrayList<String> entList = new ArrayList<String>();
		GroupDTO groups[] = null;
		AdminRoleDTO roles[] = null;
		
		boolean bGetAllEntitlements = false;
		
		try{
			
			if(type == ENTITLEMENT_TYPE.GROUP) {
				
				//verify whether security domain fetch is enabled
				bSearchSubDomains = appConfig.getBoolean("searchSubDomains");
				// The hierarchy list is built once and reused until cleanUp discards it. If the
				// lookup finds nothing, the configured domain name alone is used, so groups in
				// that domain still pass the filter.
				if(bSearchSubDomains && !_topLevelDomain.getGuid().equalsIgnoreCase(_securityDomain.getGuid())){
					if(_secDomainHierarchyList == null)
					{	
						// get the child hierarchy of the user specified security domain
						getAllChildSecurityDomains(_securityDomain.getGuid());
						
						if( _secDomainHierarchyList == null || _secDomainHierarchyList.isEmpty()) {
							_secDomainHierarchyList = new ArrayList<String>();
							_secDomainHierarchyList.add(_securityDomainName);
						}
						
					}
				}else if(bSearchSubDomains && _topLevelDomain.getGuid().equalsIgnoreCase(_securityDomain.getGuid())){
					bGetAllEntitlements = true;
				}
				
				
				GetPrincipalGroupsCommand getGroupsCmd = new GetPrincipalGroupsCommand();
				getGroupsCmd.setGuid(guid);
				getGroupsCmd.setIdentitySourceGuid(_idSource.getGuid());
				getGroupsCmd = (GetPrincipalGroupsCommand) binding.executeCommand(_sessionid, getGroupsCmd);
				
				groups = getGroupsCmd.getGroups();
				if (groups != null && groups.length > 0){
					
					if (_log.isDebugEnabled()) _log.debug("Total no of groups fetched: "+groups.length);
					for (GroupDTO grpDTO : groups) {		
						if(bSearchSubDomains && !bGetAllEntitlements) {
							// The filter compares domain names, so each group costs one extra
							// domain lookup by guid.
							SecurityDomainDTO secDomainDTO = getSecurityDomainDTO(grpDTO.getSecurityDomainGuid());
							String domainName = secDomainDTO.getName();
							if(_log.isDebugEnabled()) _log.debug("Fetched group: "+grpDTO.getName()+" From domain "+domainName);
							if(_secDomainHierarchyList.contains(domainName)){
								entList.add(grpDTO.getGuid());
							}					
						}
						else if(bSearchSubDomains && bGetAllEntitlements) {
							entList.add(grpDTO.getGuid());
						}
						else if(!bSearchSubDomains && grpDTO.getSecurityDomainGuid().equalsIgnoreCase(_securityDomain.getGuid())){
							entList.add(grpDTO.getGuid());
						}
					}
				}
				else{
					 if (_log.isDebugEnabled()) _log.debug("No groups found");
				}
			}
			if(type == ENTITLEMENT_TYPE.ROLE) {
				// linkUserToAdminRole turns these role names back into guids through
				// lookupRoleGuid before unlinking.
				GetPrincipalAdminRolesCommand getRolesCmd = new GetPrincipalAdminRolesCommand();
				getRolesCmd.setGuid(guid);
				getRolesCmd = (GetPrincipalAdminRolesCommand) binding.executeCommand(_sessionid, getRolesCmd);
			    roles = getRolesCmd.getAdminRoles();
			    for(AdminRoleDTO adminRoleDTO : roles){
			    	if (_log.isDebugEnabled()) _log.debug("Fetched role: "+adminRoleDTO.getName());
			    	entList.add(adminRoleDTO.getName());
			    }
			}
		}
		catch (DataNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("account does not exist: ", e);
			throw new ObjectNotFoundException(e.getFaultString());
		} 
		catch (Exception e){
			if(_log.isDebugEnabled()) _log.error("Exception while getting Entitlements ", e);
			throw new ConnectorException(e);
		}	
		if (_log.isDebugEnabled()) _log.debug("Exiting getEntitlements");
		return entList;
	}
	
	

	public SecurityDomainDTO getSecurityDomainDTO(String strGuid)
	{
		if(_log.isDebugEnabled()) _log.debug("Entering getSecurityDomainDTO");
		// Looks a domain up by guid. Any failure is logged and null is returned, so callers must
		// handle a null result.
		SecurityDomainDTO sdto = null;
		LookupSecurityDomainCommand sdmCmd = new LookupSecurityDomainCommand();
		sdmCmd.setGuid(strGuid);
		
		try{
			sdmCmd = (LookupSecurityDomainCommand) binding.executeCommand(_sessionid, sdmCmd);
			sdto = sdmCmd.getSecurityDomain();
			if(_log.isDebugEnabled()) _log.debug("Domain name is: "+sdto.getName());
		}
		catch(Exception e){
			if(_log.isErrorEnabled()) _log.error("Exception during getting security domain: "+e.getMessage(), e);
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting getSecurityDomainDTO");
		return sdto;
	}
	
	public String getSecurityDomainName(String strGuid)
	{
		if(_log.isDebugEnabled()) _log.debug("Entering getSecurityDomainName");
		// Performs the same lookup as getSecurityDomainDTO but returns only the name. On failure
		// it returns null, which then appears as a null value under securityDomain in the maps
		// built by populateAccountsMap and populateGroupsMap.
		String domainName = null;
		LookupSecurityDomainCommand sdmCmd = new LookupSecurityDomainCommand();
		sdmCmd.setGuid(strGuid);
		try{
			sdmCmd = (LookupSecurityDomainCommand) binding.executeCommand(_sessionid, sdmCmd);
			final SecurityDomainDTO sdto = sdmCmd.getSecurityDomain();
			domainName = sdto.getName();
			if(_log.isDebugEnabled()) _log.debug("Domain name is: "+domainName);
		}
		catch(Exception e){
			if(_log.isErrorEnabled()) _log.error("Exception during getting security domain: ", e);
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting getSecurityDomainName");
		return domainName;
	}

	//gets the name of the identity source
	public String getIdentitySourceName(String strGuid)
	{
		if(_log.isDebugEnabled()) _log.debug("Entering getIdentitySourceName");
		// Failures are logged and give null instead of an exception, as in getSecurityDomainName.
		String idSourceName = null;
		LookupIdentitySourceCommand iscCmd = new LookupIdentitySourceCommand();
		iscCmd.setGuid(strGuid);
		try{
			iscCmd = (LookupIdentitySourceCommand) binding.executeCommand(_sessionid, iscCmd);
			final IdentitySourceDTO sdto = iscCmd.getIdentitySource();
			idSourceName = sdto.getName();
			if(_log.isDebugEnabled()) _log.debug("Identity Source name is: "+idSourceName);
		}
		catch(Exception e){
			if(_log.isErrorEnabled()) _log.error("Exception during getting Identity Source ==> ", e);
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting getIdentitySourceName");
		return idSourceName;
	}
	
	
	public String tokenTypeToString(final int tokenType){
		// Turns the numeric token type into the label used in permission text. Values outside 0 to
		// 10 give "UNKNOWN".
		String strToken = "UNKNOWN";
    	switch(tokenType)
    	{
			case 0:
			{
			    	strToken = "STDCARD";
				break;
			}
			case 1:
			{
				strToken = "PINPAD";
				break;
			}
			case 2:
			{
				strToken = "KEYFOB";
				break;
			}
			case 3:
			{
			    	strToken = "WATCH";
				break;
			}
			case 4:
			{
				strToken = "SOFTID";
				break;
			}
			case 5:
			{
			    	strToken = "SMARTID";
				break;
			}
			case 6:
			{
				strToken = "MODEM";
				break;
			}
			case 7:
			{
			    	strToken = "CRYPTO";
				break;
			}
			case 8:
			{
				strToken = "PROTEUS";
				break;
			}
			case 9:
			{
				strToken = "USBCOSMO";
				break;
			}
			case 10:
			{
				strToken = "FLEXTOKEN";
				break;
			}
    	}
    	return strToken;
    }
	
	//Gets a list of tokens assigned to a user
	private ListTokenDTO[] lookupAssignedTokens(String userGuid){

		if(_log.isDebugEnabled()) _log.debug("Entering lookupAssignedTokens");

		ListTokenDTO[] tokenDTOs = null;
		
		// Returns null when the command result is null; otherwise returns whatever array the
		// server gave, which may be empty. Callers check for null before looping. Failures become
		// ConnectorException.
		try {
			ListTokensByPrincipalCommand listToknCmd=new ListTokensByPrincipalCommand();
			listToknCmd.setPrincipalId(userGuid);
			listToknCmd = (ListTokensByPrincipalCommand) binding.executeCommand(_sessionid, listToknCmd);  

			if (listToknCmd != null) {
				tokenDTOs   = listToknCmd.getTokenDTOs();
			}
			else {
				if(_log.isDebugEnabled()) _log.debug("No token assigned to the user");
			}
		}catch (Exception e) {
			if(_log.isErrorEnabled()) _log.error("Caught Exception",e);
			throw new ConnectorException(e);
		}

		if(_log.isDebugEnabled()) _log.debug("Exiting lookupAssignedTokens");
		return tokenDTOs;
	}
	
	//method to map assigned token as permission for a user
	private List<Permission> getTokensAsPermissions(String userGuid) {
		if(_log.isDebugEnabled()) _log.debug("Entering getTokensAsPermissions for user guid: "+userGuid);
		
		ListTokenDTO[] tokenDTOs = null;
		List<Permission> permList = null;
		
		try{
			// Builds one Permission per assigned token. Each has rights "Assigned", the token guid
			// as its annotation, and target text shaped like "ENABLED token of TYPE KEYFOB which
			// EXPIRES ON ..., SERIAL NUMBER-000123". parseTargetName later reads the serial back
			// from the text after a hyphen, so this format and that parser must change together.
			permList = new ArrayList<Permission>();

			tokenDTOs = lookupAssignedTokens(userGuid);
			if(null != tokenDTOs){
				for (final ListTokenDTO token : tokenDTOs) {
					String strTargetName = null;
					if(_log.isDebugEnabled()) _log.debug("Got token with Serial no: "+token.getSerialNumber());
					
					if(token.isEnable())
						strTargetName = "ENABLED";
					else
						strTargetName = "DISABLED";

					strTargetName = strTargetName+" token of TYPE "+tokenTypeToString(token.getTokenType());
					strTargetName = strTargetName+" which EXPIRES ON "+converDateToString(token.getExpirationDate().getTime());
					strTargetName = strTargetName+", SERIAL NUMBER-"+token.getSerialNumber();

					final Permission perm = new Permission();
					perm.setTarget(strTargetName);
					perm.setRights("Assigned");
					perm.setAnnotation(token.getGuid());
					permList.add(perm);
				}
			}	

		}
		catch(Exception e)
		{
			if(_log.isErrorEnabled()) _log.error("Exception during getToken ", e);
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting getTokensAsPermissions");
		return permList;
	}
	
	
	//Maps the attributes of the users to an object map keyed by guid
	private Map<String, Map<String, Object>> populateAccountsMap(
			PrincipalDTO[] principals) {
		if(_log.isDebugEnabled()) _log.debug("Entering populateAccountsMap");

		// Every principal gets *disabled* and *locked* flags. Other attributes are added only when
		// the account schema names them, and *permissions* only when the schema includes
		// permissions and the user holds tokens. Schema names match case-insensitively but are
		// stored under this class's constant spelling. The securityDomain, identitySource, groups
		// and roles attributes each cost extra server calls per user.
		final Map<String, Map<String, Object>> acctsMap = new HashMap<String, Map<String, Object>>();
		Schema schema = appConfig.getSchema("account");
		final List<Schema.Attribute> schemaAttrList = schema.getAttributes();
		// An empty schema is only logged. The principals are still mapped, with the flag entries
		// and any permissions.
		if (schemaAttrList.isEmpty()) {
			if (_log.isDebugEnabled()) _log.debug("Could not get the Schema attributes!!! ");

		} else {
			if (_log.isDebugEnabled())
				_log.debug("Total schema attr: "
						+ String.valueOf(schemaAttrList.size()));
		}

		if (null != principals) {

			for (int i = 0; i < principals.length; i++) {
				final Map<String, Object> acct = new HashMap<String, Object>();
				final Iterator<Schema.Attribute> schAttrIterator = schemaAttrList.iterator();
				String user = principals[i].getUserID();

				// *disabled* is the inverse of the enabled flag, so an enabled user maps to false.
				acct.put("*disabled*",
							!principals[i].isEnabled());
				acct.put("*locked*", principals[i]
				                             					.isLockoutStatus());
				if (_log.isDebugEnabled()) 
					_log.debug("Calling populate for user ==> "+ user+" having guid: "+principals[i].getGuid());
				
				if(schema.getIncludePermissions()){
					if (_log.isDebugEnabled()) 
						_log.debug("Fetch the permission for: "+principals[i].getGuid());
					final List<Permission> permList = getTokensAsPermissions(principals[i].getGuid());
					if (permList != null && permList.size() > 0) {
						acct.put("*permissions*", permList);
					}
				}
				
				while (schAttrIterator.hasNext()) {
					final Schema.Attribute mappedAttr = schAttrIterator.next();

					final String attrName = mappedAttr.getName();

					if (_log.isDebugEnabled())
						_log.debug("Fetching Attribute " + attrName);					
					
					if (attrName.equalsIgnoreCase(ATTR_GUID)) {
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: "
									+ principals[i].getGuid());
						acct.put(ATTR_GUID, principals[i].getGuid());
					}
					if (attrName.equalsIgnoreCase(ATTR_USERID)) {
						acct.put(ATTR_USERID, user);
					}
					if (attrName.equalsIgnoreCase(ATTR_LASTNAME)) {
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: "
									+ principals[i].getLastName());
						acct.put(ATTR_LASTNAME, principals[i].getLastName());
					}
					if (attrName.equalsIgnoreCase(ATTR_FIRSTNAME)) {
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: "
									+ principals[i].getFirstName());
						acct.put(ATTR_FIRSTNAME, principals[i].getFirstName());
					}
					if (attrName.equalsIgnoreCase(ATTR_MIDDLENAME)) {
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: "
									+ principals[i].getMiddleName());
						acct.put(ATTR_MIDDLENAME, principals[i].getMiddleName());
					}
					if (attrName.equalsIgnoreCase(ATTR_EMAIL)) {
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: "
									+ principals[i].getEmail());
						acct.put(ATTR_EMAIL, principals[i].getEmail());
					}
					if (attrName.equalsIgnoreCase(ATTR_CERTIFICATE_DN)) {
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: "
									+ principals[i].getCertificateDN());
						acct
								.put(ATTR_CERTIFICATE_DN, principals[i]
										.getCertificateDN());
					}

					// notes is filled from the principal's description.
					if (attrName.equalsIgnoreCase(ATTR_NOTES)) {
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: "
									+ principals[i].getGuid());
						acct.put(ATTR_NOTES, principals[i].getDescription());
					}
					// Each date is stored as a string formatted by converDateToString. When the
					// server has no value, the key is left out rather than mapped to null.
					if (attrName.equalsIgnoreCase(ATTR_START_DATE)) {
						final Calendar cal = principals[i].getAccountStartDate();
						if (cal != null) {
							final String temp = converDateToString(cal.getTime());
							if (_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_START_DATE, temp);
						}
					}
					if (attrName.equalsIgnoreCase(ATTR_EXPIRE_DATE)) {
						final Calendar cal = principals[i].getAccountExpireDate();
						if (cal != null) {
							final String temp = converDateToString(cal.getTime());
							if (_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_EXPIRE_DATE, temp);
						}
					}
					if (attrName.equalsIgnoreCase(ATTR_LAST_LOGIN)) {
						final Calendar cal = principals[i].getLastLogin();
						if (cal != null) {
							final String temp = converDateToString(cal.getTime());
							if (_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_LAST_LOGIN, temp);
						}
					}
					if (attrName.equalsIgnoreCase(ATTR_LAST_MODIFIED_ON)) {
						final Calendar cal = principals[i].getLastModifiedOn();
						if (cal != null) {
							final String temp = converDateToString(cal.getTime());
							if (_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_LAST_MODIFIED_ON, temp);
						}
					}
					if (attrName.equalsIgnoreCase(ATTR_LAST_MODIFIED_BY)) {
						if (_log.isDebugEnabled())
							_log
									.debug("Attribute Value: "
											+ principals[i]
													.getLastModifiedBy());

						acct.put(ATTR_LAST_MODIFIED_BY, principals[i]
								.getLastModifiedBy());
					}
					if (attrName.equalsIgnoreCase(ATTR_SEC_DOMAIN)) {
						final String secDomain = getSecurityDomainName(principals[i]
								.getSecurityDomainGuid());
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: " + secDomain);
						acct.put(ATTR_SEC_DOMAIN, secDomain);
					}
					if (attrName.equalsIgnoreCase(ATTR_ID_SRC)) {
						final String idSrc = getIdentitySourceName(principals[i]
								.getIdentitySourceGuid());
						if (_log.isDebugEnabled())
							_log.debug("Attribute Value: " + idSrc);
						acct.put(ATTR_ID_SRC, idSrc);
					}
					// forceChangePassword takes the principal's password-expired flag.
					// authenticate reads this key to decide on ExpiredPasswordException.
					if (attrName.equalsIgnoreCase(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON)) {
						if (_log.isDebugEnabled())
							_log.debug("password expired is "
									+ principals[i].isPasswordExpired());
						acct.put(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON, principals[i]
								.isPasswordExpired());
					}

					// groups holds group guids and roles holds role names, both as returned by
					// getEntitlements.
					if (attrName.equalsIgnoreCase(ATTR_GROUPS)) {
						final ArrayList<String> grpList = getEntitlements(principals[i].getGuid(), ENTITLEMENT_TYPE.GROUP);
						acct.put(ATTR_GROUPS, grpList);
					}
					
					if (attrName.equalsIgnoreCase(ATTR_ROLES)) {
						final ArrayList<String> roleList = getEntitlements(principals[i].getGuid(), ENTITLEMENT_TYPE.ROLE);
						acct.put(ATTR_ROLES, roleList);
					}
				}
				// Entries are keyed by guid, so two principals with the same guid leave only the
				// later one in the map.
				acctsMap.put(principals[i].getGuid(), acct);
			}
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting populateAccountsMap");
		return acctsMap;
	}

	//Maps the attributes of the groups to an object map keyed by guid
    private Map<String, Map<String, Object>> populateGroupsMap(final GroupDTO[] principals)
    {
    	if(_log.isDebugEnabled()) _log.debug("Entering populateGroupsMap");

		// Maps each group to name, notes, guid, domain name and identity source name as the group
		// schema asks, keyed by group guid. There are no fixed flag entries here, so an empty
		// schema gives empty maps.
		final Map<String, Map<String, Object>> grpsMap = new HashMap<String, Map<String, Object>>();

		final List<Schema.Attribute> schemaAttrList = appConfig.getSchema("group").getAttributes();
		if (schemaAttrList.isEmpty()) {
			if (_log.isDebugEnabled())
				_log.debug("Could not get the Schema attributes!!! ");
		} else {
			if (_log.isDebugEnabled())
				_log.debug("Total schema attr: "
						+ String.valueOf(schemaAttrList.size()));
		}

		if (null != principals) {

			for (int i = 0; i < principals.length; i++) {

				final Map<String, Object> grp = new HashMap<String, Object>();
				final Iterator<Schema.Attribute> schAttrIterator = schemaAttrList.iterator();
				String grpName = principals[i].getName();
				if(_log.isDebugEnabled()) _log.debug("Calling populate for group ==> "+ grpName);
				while (schAttrIterator.hasNext()) {
					final Schema.Attribute mappedAttr = schAttrIterator.next();
					final String attrName = mappedAttr.getName();

					if (attrName.equalsIgnoreCase(GROUP_ATTR_NAME)) {
						grp.put(GROUP_ATTR_NAME, grpName);
					}
					if (attrName.equalsIgnoreCase(ATTR_NOTES)) {
						grp.put(ATTR_NOTES, principals[i]
								.getDescription());
					}
					if (attrName.equalsIgnoreCase(ATTR_GUID)) {
						grp.put(ATTR_GUID, principals[i].getGuid());
					}
					if (attrName.equalsIgnoreCase(ATTR_SEC_DOMAIN)) {
						grp.put(ATTR_SEC_DOMAIN, getSecurityDomainName(principals[i]
								.getSecurityDomainGuid()));
					}
					if (attrName.equalsIgnoreCase(ATTR_ID_SRC)) {
						grp.put(ATTR_ID_SRC, getIdentitySourceName(principals[i]
								.getIdentitySourceGuid()));
					}
						
				} // end while (schAttrIterator.hasNext())
				grpsMap.put(principals[i].getGuid(),
						grp);
			}
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting populateGroupsMap");
		return grpsMap;
	}

	//Gets the list of group GUIDs for the list of group names passed in argument
	private List<String> lookupGroupGuid(List<String> groupList)
	{
		if(_log.isDebugEnabled()) _log.debug("Entering lookupGroupGuid");
		List<String> guidList = new ArrayList<String>();
		GroupDTO [] group = null;
		
		try
		{
			// One search command object is reused for every name. Each search has a limit of one,
			// runs in the configured domain and identity source, follows the current sub-domain
			// flag, and keeps the first match's guid. Names with no match are skipped, so the
			// result can be shorter than the input and positions may not line up. Any failure is
			// logged, and the guids found so far are returned.
			SearchGroupsCommand searchGrpCmd = new SearchGroupsCommand();
			searchGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
			searchGrpCmd.setSecurityDomainGuid(_securityDomain.getGuid());
			searchGrpCmd.setSearchSubDomains(bSearchSubDomains);
			searchGrpCmd.setLimit(1);
			
			for(String groupName : groupList){
				if(_log.isDebugEnabled()) _log.debug("Getting guid for Group : "+groupName);
				searchGrpCmd.setFilter(FilterHelper.equal("NAME",groupName));
				
				searchGrpCmd =(SearchGroupsCommand) binding.executeCommand(_sessionid, searchGrpCmd);
				group = searchGrpCmd.getGroups();
				if(group != null) {
					if (group.length < 1) {
						if (_log.isDebugEnabled()) _log.debug("Error: Group " + groupName + " not found");
					} 
					else {
						final String guid = group[0].getGuid();
						guidList.add(guid);						
					}
				}
				else{
					if (_log.isDebugEnabled()) _log.debug("Error: Group null");
				}
			}
		}
		catch (Exception e) {
			if (_log.isErrorEnabled()) _log.error("Caught Exception: " + e);
		}

		if(_log.isDebugEnabled()) _log.debug("Exiting lookupGroupGuid");
		return guidList;
	}
	
	//gets the PrincipalDTO based on the userID passed in argument
	private PrincipalDTO getPrincipalDTOByUserID(String userID) throws Exception	
	{
		if (_log.isDebugEnabled()) _log.debug("Entering getPrincipalDTOByUserID for userID: "+userID);
		PrincipalDTO priDTO = null;
		
		try
		{
			// Searches for an exact login id with a limit of one. Returns null when nothing
			// matches and rethrows any failure unchanged; readAccount turns these into
			// ObjectNotFoundException or ConnectorException.
			SearchPrincipalsCommand searchUserCmd=new SearchPrincipalsCommand();  
			searchUserCmd.setIdentitySourceGuid(_idSource.getGuid());
			searchUserCmd.setSecurityDomainGuid(_securityDomain.getGuid());
			searchUserCmd.setSearchSubDomains(bSearchSubDomains);
			searchUserCmd.setLimit(1);
			searchUserCmd.setFilter(FilterHelper.equal("LOGINUID",userID));
			searchUserCmd =(SearchPrincipalsCommand) binding.executeCommand(_sessionid, searchUserCmd);
			final PrincipalDTO [] priDTOs = searchUserCmd.getPrincipals();
			if(priDTOs != null) {
				if (_log.isDebugEnabled())
					_log.debug("USER length: " + priDTOs.length);
				if (priDTOs.length < 1) {
					if (_log.isErrorEnabled())
						_log.error("Error: User: " + userID + " not found");
				} else {
					priDTO = priDTOs[0];
				}
			}
			else{
				if (_log.isDebugEnabled()) _log.debug("USER NULL");
			}		

		} catch (Exception e) {
			if (_log.isErrorEnabled()) _log.error("Caught Excption: ", e);
			throw (e);
		}
		if (_log.isDebugEnabled()) _log.debug("Exiting getPrincipalDTOByUserID");
		return priDTO;
	}
	
	//gets the guid by the userName passed in argument
	private String lookupUserGuid(String userName)
	{
		if(_log.isDebugEnabled()) _log.debug("Entering lookupUserGuid");
		String guid = null;
		PrincipalDTO[] user = null;
		try
		{
			if(_log.isDebugEnabled()) _log.debug("getting guid for userName "+userName);
			
			// Runs the same search as getPrincipalDTOByUserID but returns only the guid and
			// swallows failures. Both "not found" and "error" give null, so callers test for null.
			SearchPrincipalsCommand searchUserCmd=new SearchPrincipalsCommand();  
			searchUserCmd.setIdentitySourceGuid(_idSource.getGuid());
			searchUserCmd.setSecurityDomainGuid(_securityDomain.getGuid());
			searchUserCmd.setSearchSubDomains(bSearchSubDomains);
			searchUserCmd.setLimit(1);
			searchUserCmd.setFilter(FilterHelper.equal("LOGINUID",userName));
			searchUserCmd =(SearchPrincipalsCommand) binding.executeCommand(_sessionid, searchUserCmd);
			user = searchUserCmd.getPrincipals();
			if(user != null) {
				if (_log.isDebugEnabled()) _log.debug("USER length: "+user.length );
				if (user.length < 1) {
					if (_log.isErrorEnabled()) _log.error("Error: User: " + userName+ " not found");
				} 
				else {
					guid = user[0].getGuid();
					if(_log.isDebugEnabled()) _log.debug("USER Guid: "+guid);
				}
			}
			else{
				if (_log.isDebugEnabled()) _log.debug("USER NULL");
			}
			
		} catch (Exception e) {
			if(_log.isErrorEnabled()) _log.error("Caught Exception: " +e);
		}	
		if(_log.isDebugEnabled()) _log.debug("Exiting lookupUserGuid");
		return guid;
	}
	
	//Gets the list of role GUIDs for the list of role names passed in argument
	private List<String> lookupRoleGuid(List<String> roleList)
	{	
		if(_log.isDebugEnabled()) _log.debug("Entering lookupRoleGuid");
		List<String> guidList = new ArrayList<String>();
		AdminRoleDTOBase [] role = null;
		try
		{
			// Resolves role names one at a time against the top-level domain with a limit of one,
			// skipping names with no match. Errors are not swallowed: missing privileges and other
			// failures become ConnectorException, missing data becomes ObjectNotFoundException,
			// and linkUserToAdminRole records either on its Result.
			SearchAdminRolesCommand searchRoleCmd = new SearchAdminRolesCommand();
			searchRoleCmd.setSecurityDomainGuid(_topLevelDomain.getGuid());
			searchRoleCmd.setLimit(1);
			
			for(String roleName : roleList){
				if(_log.isDebugEnabled()) _log.debug("Getting guid for role: "+roleName);
				searchRoleCmd.setFilter(FilterHelper.equal("NAME",roleName));
				searchRoleCmd =(SearchAdminRolesCommand) binding.executeCommand(_sessionid, searchRoleCmd);
				role = searchRoleCmd.getAdminRoles();
				if(role != null) {
					if (role.length < 1) {
						if (_log.isDebugEnabled()) _log.debug("Error: Role " + roleName + " not found");
					} 
					else {
						final String guid = role[0].getGuid();
						guidList.add(guid);						
					}
				}
				else{
					if (_log.isDebugEnabled()) _log.debug("Error: role null");
				}
			}
		}
		catch(InsufficientPrivilegeException e){
			if(_log.isErrorEnabled()) _log.error("Caught InsufficientPrivilegeException: ",e);
			String errMsg = e.getMessage();
			if(errMsg == null) errMsg = e.getMessageKey();
			throw new ConnectorException(errMsg);
		}
		catch(DataNotFoundException e){
			if(_log.isErrorEnabled()) _log.error("Caught DataNotFoundException: ",e);
			throw new ObjectNotFoundException(e);
		}
		catch(Exception e){
			if(_log.isErrorEnabled()) _log.error("Caught Exception: ",e);
			throw new ConnectorException(e.toString());
		}	
		if(_log.isDebugEnabled()) _log.debug("Exiting lookupRoleGuid");
		return guidList;
	}
	
		
	// links user to group
	private Result linkUserToGroup(String userGuid, List<String> groupAddList, List<String> groupRemoveList){
		if(_log.isDebugEnabled()) _log.debug("Entering linkUserToGroup");
	    
	    // Runs up to two commands that both take group guids. The link command ignores duplicate
	    // links and the unlink command ignores missing links. When both lists are null, the user
	    // is removed from every in-scope group found by getEntitlements. Exceptions never leave
	    // this method; each one is recorded on the returned Result, which starts as Committed.
	    final Result result = new Result(Result.Status.Committed);
	    
	    try{
        	
    		// Adding and removing share one try block, so a failed add skips the remove step.
    		if(groupAddList!= null && groupAddList.size() > 0){
    			
    			if(_log.isDebugEnabled()) _log.debug("Start adding " +userGuid+" to groups");
    			
    			LinkGroupPrincipalsCommand cmd = new LinkGroupPrincipalsCommand();
    		   	
    			cmd.setGroupGuids(groupAddList.toArray(new String[groupAddList.size()]));
    		   	cmd.setPrincipalGuids( new String[] { userGuid });
    		   	cmd.setIdentitySourceGuid(_idSource.getGuid());
    		   	cmd.setIgnoreDuplicateLink(true);
    		   	
    		   	cmd = (LinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
    		   	
    		   	if(_log.isDebugEnabled()) _log.debug("Finished adding to groups");
    		}
        	
        	if(groupRemoveList!= null && groupRemoveList.size() > 0){
        		
        		if(_log.isDebugEnabled()) _log.debug("Start removing " +userGuid+" from groups");
        		
        		UnlinkGroupPrincipalsCommand cmd = new UnlinkGroupPrincipalsCommand();
				
        		cmd.setGroupGuids(groupRemoveList.toArray(new String[groupRemoveList.size()]));
        		cmd.setPrincipalGuids( new String[] { userGuid });
        		cmd.setIdentitySourceGuid(_idSource.getGuid());
        		cmd.setIgnoreNotLinked(true);
        		
        		cmd = (UnlinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
        		
        		if(_log.isDebugEnabled()) _log.debug("Finished removing to groups");
        	}
        	// Only two nulls mean "remove from all". Two empty lists do nothing.
        	if(groupAddList== null && groupRemoveList== null){
        		if(_log.isDebugEnabled()) _log.debug("Start removing " +userGuid+" from all groups");
        		
	    		List<String> grpList = getEntitlements(userGuid, ENTITLEMENT_TYPE.GROUP);
	    		
	    		UnlinkGroupPrincipalsCommand cmd = new UnlinkGroupPrincipalsCommand();
				
	    		cmd.setGroupGuids(grpList.toArray(new String[grpList.size()]));
	    		cmd.setPrincipalGuids( new String[] { userGuid });
	    		cmd.setIdentitySourceGuid(_idSource.getGuid());
	    		cmd.setIgnoreNotLinked(true);
	    		
	    		cmd = (UnlinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
        		
	    		if(_log.isDebugEnabled()) _log.debug("Finished removing to all groups");
        	}
       }
       catch(InsufficientPrivilegeException e){
    	   if(_log.isErrorEnabled()) _log.error("Caught InsufficientPrivilegeException Exception: ",e);
    	   String errMsg = e.getMessage();
       	   if(errMsg == null) errMsg = e.getMessageKey();
    	   result.fail(errMsg);
       }
       catch(DataNotFoundException e){
    	   if(_log.isErrorEnabled()) _log.error("Caught DataNotFoundException Exception: ",e);
    	   // Collects the guid parameters of the exception into the message; for example, two
    	   // missing groups give "g1 g2 ". When none of the parameters is a guid, the message key
    	   // is used instead.
    	   String strGrps = "";
    	   final Object[] objGrp = e.getParameters();
    	   IMSGUID temp = null;
    	   if(objGrp != null && objGrp.length > 0){
    		   for(Object obj : objGrp){
    		   		if(obj.getClass().equals(IMSGUID.class)){
    		   			temp = (IMSGUID)obj;
    		   			if(temp != null)
    		   				strGrps += (temp.getValue() + " ");
    		   		}
    		   }
    	   }
    	   if(strGrps.isEmpty()){
    		   strGrps = e.getMessageKey();
    	   }
    	   result.fail(new ObjectNotFoundException(strGrps));
       }
       catch(ConnectorException e){
    	   if(_log.isErrorEnabled()) _log.error("Caught ConnectorException: ",e);
    	   result.fail(e.getMessage());
       }
       catch(Exception e){
    	   if(_log.isErrorEnabled()) _log.error("Caught Exception: ",e);
    	   result.fail(e.getMessage());
       }
       if(_log.isDebugEnabled()) _log.debug("Exiting linkUserToGroup");
       return result;
	}
	
	// links user to admin role
	private Result linkUserToAdminRole(String userGuid, List<String> roleAddList, List<String> roleRemoveList){
		if(_log.isDebugEnabled()) _log.debug("Entering linkUserToAdminRole");
		
		// Works like linkUserToGroup but takes role names and resolves them through lookupRoleGuid
		// before each command. Its Result is created with the no-argument constructor, not as
		// Committed; failures are recorded on it with fail.
		final Result result = new Result();
		
		try{
			if(roleAddList!= null && roleAddList.size() > 0){
        		if(_log.isDebugEnabled()) _log.debug("Start adding " +userGuid+" to roles");
        		
        		List<String> roleGuid = lookupRoleGuid(roleAddList);
        		LinkAdminRolesPrincipalsCommand cmd = new LinkAdminRolesPrincipalsCommand();
        		cmd.setAdminRoleGuids(roleGuid.toArray(new String[0]));
        		cmd.setPrincipalGuids(new String[] { userGuid });       	
        		cmd.setIgnoreDuplicateLink(true);
        		cmd = (LinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
        		
        		if(_log.isDebugEnabled()) _log.debug("Finished adding to roles");
        	}
			
			if(roleRemoveList!= null && roleRemoveList.size() > 0){
        		if(_log.isDebugEnabled()) _log.debug("Start removing " +userGuid+" from roles");
        		
        		UnlinkAdminRolesPrincipalsCommand cmd = new UnlinkAdminRolesPrincipalsCommand();
        		List<String> roleGuid = lookupRoleGuid(roleRemoveList);
        		cmd.setAdminRoleGuids(roleGuid.toArray(new String[0]));
        		cmd.setPrincipalGuids(new String[] { userGuid });        		
        		cmd.setIgnoreNotLinked(true);
        		cmd = (UnlinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
        		
        		if(_log.isDebugEnabled()) _log.debug("Finished removing from roles");
        	}
			// With both lists null, the current role names from getEntitlements are resolved back
			// to guids, and all of them are unlinked in one command.
			if(roleAddList== null && roleRemoveList== null){
        		if(_log.isDebugEnabled()) _log.debug("Start removing " +userGuid+" from all roles");
        		
	    		final List<String> grpList = getEntitlements(userGuid, ENTITLEMENT_TYPE.ROLE);
	    		UnlinkAdminRolesPrincipalsCommand cmd = new UnlinkAdminRolesPrincipalsCommand();
	    		List<String> groupGuid = lookupRoleGuid(grpList);
        		cmd.setAdminRoleGuids(groupGuid.toArray(new String[0]));
        		cmd.setPrincipalGuids(new String[] { userGuid });
        		cmd.setIgnoreNotLinked(true);
        		cmd = (UnlinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);       		
	    		if(_log.isDebugEnabled()) _log.debug("Finished removing from all roles");
        	}
		}
		catch(InsufficientPrivilegeException e){
	    	  if(_log.isErrorEnabled()) _log.error("Caught InsufficientPrivilegeException Exception: ",e);
			  String errMsg = e.getMessage();
			  // When the server gives no message, the key is extended with a note that the admin's
			  // own privileges must be broader than the role being assigned.
			  if(errMsg == null) errMsg = e.getMessageKey() +": Administrative privileges not broader than the admin role to be assigned";
			  result.fail(errMsg);
		}
		catch(DataNotFoundException e){
	      	if(_log.isErrorEnabled()) _log.error("Caught DataNotFoundException Exception: ",e);
	      	String errMsg = e.getMessage1();
	 	   	if(errMsg == null) errMsg = e.getMessageKey();
	 	   	result.fail(errMsg);
		}
		catch(ConnectorException e){
			if(_log.isErrorEnabled()) _log.error("Caught ConnectorException: ",e);
			result.fail(e.getMessage());
		}
		catch(Exception e){
		   	if(_log.isErrorEnabled()) _log.error("Caught Exception: ",e);
		   	result.fail(e.getMessage());
		}
		
		if(_log.isDebugEnabled()) _log.debug("Exiting linkUserToAdminRole");
		return result;
	}
	
	@Override
	// creates user
	public String createAccount(List<Item> items) {

		// Creates an enabled principal in the configured identity source from userID, lastName,
		// the password item and an optional securityDomain name; without that name, the configured
		// domain is used. The remaining items then go through setUserAttributes and updateUser, so
		// other attributes, groups, roles and tokens are applied once the user exists. Returns the
		// new guid. The session is left open afterwards.
		if (_log.isDebugEnabled())
			_log.debug("Entering createAccount");
		PrincipalDTO user = null;
		String secDomainName = null;
		String userGuid = null;
		List<ModificationDTO> modsList = null;
		
		try {
			if (_sessionid == null) {
				login(null, null);
			}
			
			// A read-only identity source is rejected before anything is sent.
			if(_idSource.isReadOnly()){
				String strMessage = "Identity Source '"+_idSource.getName()+"' is read-only. Failed to create account!!!";
				if(_log.isDebugEnabled()) _log.debug(strMessage);
				throw new ConnectorException(strMessage);
			}
			
			if(items != null) {
				// tempList starts as a copy of the items and loses each item used to build the
				// principal. What remains is what the update step must apply.
				final List<Item> tempList = new ArrayList<Item>(items);
				
				final PrincipalDTO principal = new PrincipalDTO();
				principal.setEnabled(true);
				
				for (Item item : items) {
					// Password and PIN values are kept out of the debug log.
					if(_log.isDebugEnabled() && !item.getName().equalsIgnoreCase("*password*") && !item.getName().equalsIgnoreCase(ARG_TOKEN_PIN)) _log.debug("Processing attribute: "+ item.getName()+ " value: "+ item.getValue().toString());
					
					if (item.getName().equalsIgnoreCase(ATTR_USERID)) {
						principal.setUserID(item.getValue().toString());
						tempList.remove(item);
					}
					if (item.getName().equalsIgnoreCase(ATTR_LASTNAME)) {
						principal.setLastName(item.getValue().toString());
						tempList.remove(item);
					}		
			        if (item.getName().equalsIgnoreCase(ATTR_PASSWORD)) {
			          	principal.setPassword(item.getValue().toString());
			         	tempList.remove(item);
		           	}
		          	if (item.getName().equalsIgnoreCase(ATTR_SEC_DOMAIN)) {
		           	   secDomainName = item.getValue().toString();
		           	   tempList.remove(item);
		          	}
				}
				
				if(secDomainName == null){
					principal.setSecurityDomainGuid(_securityDomain.getGuid());
				}
				else{
					final SecurityDomainDTO secDomainDTO = lookupSecurityDomain(secDomainName);
					principal.setSecurityDomainGuid(secDomainDTO.getGuid());
				}
				principal.setIdentitySourceGuid(_idSource.getGuid());
				
				
				AddPrincipalsCommand principalCmd = new AddPrincipalsCommand();
				
				principalCmd.setPrincipals(new PrincipalDTO[] { principal });
				//  Get the output command
				
				principalCmd = (AddPrincipalsCommand) binding.executeCommand(_sessionid, principalCmd);
				
				if(principalCmd == null){
					if (_log.isDebugEnabled()) _log.debug("Failed to execute AddPrincipalsCommand");
					throw new ConnectorException("Failed to create User");
				}
				
				final PrincipalDTO[] users = principalCmd.getPrincipals();
				
				if(users == null){
					if (_log.isErrorEnabled()) _log.error("Failed to create user...");
					throw new ConnectorException("Failed to create User...");
				}
				
				if(users.length > 0){
					user = users[0];
					userGuid = user.getGuid();
					
					// When the add response carries no guid, the user is looked up again by user
					// id.
					if(userGuid == null){
						//user GUID is null, get the GUID from RSA server by UserID
						userGuid = lookupUserGuid(user.getUserID());
					}
					
					if (_log.isDebugEnabled()) _log.debug("User created with guid: " + userGuid);
					
					// The update step runs only when items remain after the initial fields were
					// taken out.
					if(tempList.size() > 0) {
						modsList = setUserAttributes(userGuid, tempList);
						if (!modsList.isEmpty()) {
							updateUser(modsList, userGuid, tempList);
						} else {
							if (_log.isDebugEnabled())
								_log.debug("No User Attributes to update in list");
						}
					}
				}
				if (_log.isDebugEnabled()) _log.debug("User created successfully...");
			}
		}
		catch(DuplicateDataException ddx) {
			if (_log.isErrorEnabled()) _log.error("Object already exists : ", ddx);
			throw new ObjectAlreadyExistsException("Object already exists: "+ ddx);
		} catch (InvalidArgumentException e) {
			if (_log.isErrorEnabled()) _log.error("Caught InvalidArgumentException : ", e);
			throw new ConnectorException(e.toString() + ", Message: " + e.getMessageKey());
		}
		catch(ConnectorException e){
			if (_log.isErrorEnabled()) _log.error("Caught ConnectorException in createUser: " + e);
			throw e;
		} catch(Exception e) {
			if (_log.isErrorEnabled()) _log.error("Caught Exception in createUser: " + e);
			throw new ConnectorException(e);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting createAccount");

		return userGuid;
	}

	
	@Override
	// creates group
	public String createGroup(List<Item> items) throws ConnectorException {
		// Creates a group from groupName, notes and an optional securityDomain name in the
		// configured identity source. When the response lacks a guid, the guid is found by a name
		// search. Every failure is wrapped in ConnectorException, and the session is not logged
		// out here.
		if (_log.isDebugEnabled())
			_log.debug("Entering createGroup");

		String groupGuid = null;
		GroupDTO group = null;
		AddGroupCommand cmd = null;
		String secDomainName = null;
		
		try {
			
			if(_sessionid == null) {
	        	login(null, null);
	        }
			
			GroupDTO groupAddDTO = new GroupDTO();
			
			for (Item item : items) {
				if(_log.isDebugEnabled()) _log.debug("Processing attribute: "+ item.getName()+ " value: "+ item.getValue().toString());
				if (item.getName().equalsIgnoreCase(GROUP_ATTR_NAME)) {
					groupAddDTO.setName(item.getValue().toString());
				}
				if (item.getName().equalsIgnoreCase(ATTR_NOTES)) {
					groupAddDTO.setDescription(item.getValue().toString());
				}
				if (item.getName().equalsIgnoreCase(ATTR_SEC_DOMAIN)) {
					secDomainName = item.getValue().toString();
				}
			}
			
			if(secDomainName == null){
				groupAddDTO.setSecurityDomainGuid(_securityDomain.getGuid());
			}
			else{
				final SecurityDomainDTO secDomainDTO = lookupSecurityDomain(secDomainName);
				groupAddDTO.setSecurityDomainGuid(secDomainDTO.getGuid());
			}
			groupAddDTO.setIdentitySourceGuid(_idSource.getGuid());
			
		    cmd = new AddGroupCommand();
	        cmd.setGroup(groupAddDTO);
	        cmd =(AddGroupCommand) binding.executeCommand(_sessionid, cmd);
	        
	        if(cmd == null){
	        	if (_log.isErrorEnabled()) _log.error("Failed to execute AddGroupCommand");
	        	throw new ConnectorException("Failed to create Group...");
	        }

			group = cmd.getGroup();
			
			if (group != null) {
				groupGuid = group.getGuid();
				if (groupGuid == null) {
					final List<String> tempList = new ArrayList<String>();
					tempList.add(group.getName());
					groupGuid = lookupGroupGuid(tempList).get(0);
				}
				if (_log.isDebugEnabled()) _log.debug("Group created with guid: " + groupGuid);
			}else {
				if (_log.isErrorEnabled()) _log.error("Failed to get groupDTO");
			}
		}
		catch (Exception e) {
			if (_log.isErrorEnabled()) _log.error("Caught Exception in createGroup: ", e);
			throw new ConnectorException(e);
		}
		if (_log.isDebugEnabled()) _log.debug("Exiting createGroup");
		return groupGuid;
	}
	
	
	@Override
	public Result deleteAccount(String nativeIdentifier, Map<String, Object> options)
	throws ConnectorException, ObjectNotFoundException {

		// Deletes one principal by guid in the configured identity source and logs out afterwards.
		// A null identifier and a not-found reply from the server both end as
		// ObjectNotFoundException.
		if (_log.isDebugEnabled())
			_log.debug("Entering deleteAccount");

		final Result result = new Result(Result.Status.Committed);

		try {

			if (_sessionid == null) {
				login(null, null);
			}
			if (null == nativeIdentifier) {
				if (_log.isErrorEnabled())
					_log.error("Failed to delete user with guid: "
							+ nativeIdentifier);
				throw new ObjectNotFoundException("User not found!!!");
			}
			if (_log.isDebugEnabled())
				_log.debug("Going to delete user with guid: "
						+ nativeIdentifier);

			DeletePrincipalsCommand cmd = new DeletePrincipalsCommand();
			cmd.setGuids(new String[] { nativeIdentifier });
			cmd.setIdentitySourceGuid(_idSource.getGuid());
			cmd = (DeletePrincipalsCommand) binding.executeCommand(_sessionid, cmd);

		}
		catch(DataNotFoundException e){
			if(_log.isDebugEnabled()) _log.debug("Exception occured ", e);
			throw new ObjectNotFoundException(e.getMessage());
		}
		catch (ObjectNotFoundException e) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			throw e;
		}
		catch (ConnectorException e) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			throw e;
		} catch (Exception e) {
			throw new ConnectorException("Exception occured " + e);
		}
		finally {
			logout();
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting deleteAccount");
		return result;
	}
	
	@Override
	// deletes group from RSA server
	public Result deleteGroup(String nativeIdentifier, Map<String, Object> options)
	throws ConnectorException, ObjectNotFoundException {
		// Works like deleteAccount for groups, with the same null check, the same error mapping
		// and the same final logout.
		if (_log.isDebugEnabled())
			_log.debug("Entering deleteGroup");

		final Result result = new Result(Result.Status.Committed);

		try {

			if (_sessionid == null) {
				login(null, null);
			}
			
			if (null == nativeIdentifier) {
				if (_log.isErrorEnabled())
					_log.error("Failed to delete group with guid: " + nativeIdentifier);
				throw new ObjectNotFoundException("Group not found!!!");
			}
			
			if (_log.isDebugEnabled()) _log.debug(
					"Going to delete group with guid: "+ nativeIdentifier);

			DeleteGroupCommand cmd = new DeleteGroupCommand();
			
			cmd.setGuids(new String[] { nativeIdentifier });
			cmd.setIdentitySourceGuid(_idSource.getGuid());
			cmd = (DeleteGroupCommand) binding.executeCommand(_sessionid, cmd);

		}
		catch(DataNotFoundException e){
			if(_log.isDebugEnabled()) _log.debug("Exception occured ", e);
			throw new ObjectNotFoundException(e.getMessage());
		}
		catch (ObjectNotFoundException e) {
			if (_log.isDebugEnabled()) _log.debug("Exception occured ", e);
			throw e;
		}
		catch (ConnectorException e) {
			if (_log.isDebugEnabled()) _log.debug("Exception occured ", e);
			throw e;
		} catch (Exception e) {
			throw new ConnectorException("Exception occured " + e);
		}
		finally {
			logout();
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting deleteGroup");
		return result;
	}

	
	//gets the PrincipalDTO based on the guid of the user passed in argument
	private PrincipalDTO getPrincipalDTO(String guid) throws Exception {
		// Looks a principal up by guid in the configured identity source. A not-found reply from
		// the server becomes ObjectNotFoundException. A ValidationException becomes
		// ConnectorException quoting its first parameter.
		if (_log.isDebugEnabled()) _log.debug("Entering getPrincipalDTO");
		PrincipalDTO priDTO = null;
		try {
			LookupPrincipalCommand getUserCmd = new LookupPrincipalCommand();
			getUserCmd.setIdentitySourceGuid(_idSource.getGuid());
			getUserCmd.setGuid(guid);
			getUserCmd = (LookupPrincipalCommand) binding.executeCommand(
					_sessionid, getUserCmd);
			priDTO = getUserCmd.getPrincipal();
			if (priDTO == null) {
				if (_log.isErrorEnabled())
					_log.error("Error: User with guid: " + guid
							+ " not found");
				// This ObjectNotFoundException is caught by the general handler below, so callers
				// receive it wrapped in ConnectorException.
				throw new ObjectNotFoundException("User "+guid+" not found");
			} 
		}
		catch (DataNotFoundException e) {
			if (_log.isErrorEnabled()) _log.error("User Not Found: ",e);
			throw new ObjectNotFoundException(e);
		} catch (ValidationException e) {
			final String temp = e.getParameters()[0].toString();
			if (_log.isErrorEnabled()) _log.error("Invalid input Data: " + temp);
			throw new ConnectorException("Invalid input Data: " + temp);
		} catch (Exception e) {
			if (_log.isErrorEnabled()) _log.error("Caught Exception: ", e);
			throw new ConnectorException(e);
		}
		if (_log.isDebugEnabled()) _log.debug("Exiting getPrincipalDTO");
		return priDTO;
	}
	
	private GroupDTO getGroupDTO(String guid) throws Exception {
		// Looks a group up by guid and rethrows everything unchanged. A not-found reply therefore
		// reaches readGroup as DataNotFoundException, and a null group reaches it as
		// ObjectNotFoundException.
		if (_log.isDebugEnabled()) _log.debug("Entering getGroupDTO");
		GroupDTO priDTO = null;
		try {
			LookupGroupCommand getGrpCmd = new LookupGroupCommand();
			getGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
			getGrpCmd.setGuid(guid);
			getGrpCmd = (LookupGroupCommand) binding.executeCommand(
					_sessionid, getGrpCmd);
			priDTO = getGrpCmd.getGroup();
			if (priDTO == null) {
				if (_log.isErrorEnabled())
					_log.error("Error: Group with guid: " + guid
							+ " not found");
				throw new ObjectNotFoundException("Group "+guid+" not found");
			} 
		} catch (Exception e) {	
			throw e;
		}
		if (_log.isDebugEnabled()) _log.debug("Exiting getGroupDTO");
		return priDTO;
	}
	
	// changes password
	private void changePassword(String userGuid, String password, Boolean bReset) throws Exception {
		
		try{
			if(_log.isDebugEnabled()) _log.debug("Entering changePassword");
			final List<ModificationDTO> modDTOList = new ArrayList<ModificationDTO>();
			
			// The principal is read first only for its current row version, which the update must
			// carry.
			final PrincipalDTO userDTO = getPrincipalDTO(userGuid);
			
			final ModificationDTO mod = new ModificationDTO();
	     	// Sends the new password and the change-password flag together in one update, both
	     	// with operation code 2. setPassword passes bReset as true when the preExpire option
	     	// is set.
	     	mod.setOperation(2);
	     	mod.setName("PASSWORD");
	     	mod.setValues(new Object[]{password});
	     	
	     	modDTOList.add(mod);
	     	
	     	ModificationDTO modReset =  new ModificationDTO();
	     	modReset.setOperation(2);
	     	modReset.setName("CHANGE_PASSWORD_FLAG");
	     	
	   		if(bReset)
	   			modReset.setValues(new Object[]{Boolean.TRUE});
	  		else
	  			modReset.setValues(new Object[]{Boolean.FALSE});
	   	 
	     	modDTOList.add(modReset);
	    
	     	UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
	     	
	     	final UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
	
			updateDTO.setGuid(userGuid);
			updateDTO.setRowVersion(userDTO.getRowVersion());
			updateDTO.setModifications(modDTOList.toArray(new ModificationDTO[modDTOList.size()]));
		
			cmd.setIdentitySourceGuid(_idSource.getGuid());
			cmd.setPrincipalModification(updateDTO);
	
			cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd);
		}
		catch(DataNotFoundException e)
		{
			if (_log.isErrorEnabled())_log.error("Object not found Exception while changePassword: ",e);
			throw new ObjectNotFoundException(e);
		} catch (InvalidArgumentException e) {
			
			if (_log.isErrorEnabled())_log.error("Invalid Argument Exception while changePassword: ", e);
			throw new ConnectorException(e.toString() + ", Message: " + e.getMessageKey());
		}
		catch(Exception e)
		{
			if (_log.isErrorEnabled()) _log.error("Exception while changePassword: ",e);
		    throw e;
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting changePassword");
    }
	
	// sets status/Enable/Disable
	private void setAccountStatus(String userGuid, Boolean bEnable){
		
		// Sets the enable flag through a single modification with operation code 2, carrying the
		// current row version. Failures reach the caller wrapped in ConnectorException, including
		// a missing user reported by getPrincipalDTO.
		if(_log.isDebugEnabled()) _log.debug("Entering setAccountStatus");
		
		try{
	      
	     	final PrincipalDTO userDTO = getPrincipalDTO(userGuid);
	     	
	     	final ModificationDTO mod = new ModificationDTO();
	     	mod.setOperation(2);
	     	mod.setName("ENABLE_FLAG");
	     	
	     	if(bEnable)
	     		mod.setValues(new Object[]{Boolean.TRUE});
	    	else
	    		mod.setValues(new Object[]{Boolean.FALSE});
	     		 
	     	UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
			final UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
			updateDTO.setGuid(userGuid);
			updateDTO.setRowVersion(userDTO.getRowVersion());
			updateDTO.setModifications(new ModificationDTO[]{mod});
			cmd.setIdentitySourceGuid(_idSource.getGuid());
			cmd.setPrincipalModification(updateDTO);
		
	   	 	cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd); 
	     }
	     catch(DuplicateDataException e)
	     {
	    	if (_log.isErrorEnabled())_log.error("User Not Found: ",e);
	    	throw new ObjectNotFoundException(e);
	     }
	     catch(Exception e){
	    	if (_log.isErrorEnabled())_log.error("Caught Exception: ",e);
	    	throw new ConnectorException(e);
	     }
	     if(_log.isDebugEnabled()) _log.debug("Exiting setAccountStatus");
	}
	
	//Converts a Map to List of items.
    private List<Item> mapToItems(final Map<String, Object> map){
		// Turns each option entry into a Set item with the same name and value, skipping null
		// keys; a null map gives an empty list. enable and disable use it to apply extra options
		// as account updates.
		final List<Item> items = new ArrayList<Item>();
		if(map != null){
			for(final Map.Entry<String, Object> entry : map.entrySet()) {
				final String key = entry.getKey();
				if(key != null){
					final Item itm = new Item();
					itm.setName(key);
					itm.setValue(entry.getValue());
					itm.setOperation(Item.Operation.Set);
					items.add(itm);
				}
	    	}
		}
		return items;
	}
	
	@Override
	// enables user
	public Result enable(String nativeIdentifier,Map<String, Object> options)
	throws ConnectorException, ObjectNotFoundException {
		// Enables the account, then applies any options as Set updates through updateAccount,
		// whose Result replaces the local one. updateAccount's own logout ends the session, so the
		// finally logout here has nothing left to do.
		if (_log.isDebugEnabled())
			_log.debug("Entering enable");

		Result result = new Result(Result.Status.Committed);

		try {
			if (_sessionid == null) {
				login(null, null);
			}
			
			setAccountStatus(nativeIdentifier, true);
			if(options != null){
				result = updateAccount(nativeIdentifier, mapToItems(options));
			}
		} catch (ObjectNotFoundException e) {
			result.add(e.getMessage());
			throw e;
		} catch(Exception e){
			if (_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			result.add(e.getMessage());
			throw new ConnectorException(e);
		}
		finally {
			logout();
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting enable");

		return result;
	}
	
	@Override
	// disables user
	public Result disable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		// Same steps as enable, with the enable flag set to false.
		if (_log.isDebugEnabled())
			_log.debug("Entering disable");

		Result result = new Result(Result.Status.Committed);

		try {
			if (_sessionid == null) {
				login(null, null);
			}
			
			setAccountStatus(nativeIdentifier, false);
			if(options != null){
				result = updateAccount(nativeIdentifier, mapToItems(options));
			}
			
		} catch (ObjectNotFoundException e) {
			result.add(e.getMessage());
			throw e;
		} catch(Exception e){
			if (_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			result.add(e.getMessage());
			throw new ConnectorException(e);
		}
		finally {
			logout();
		}	

		if (_log.isDebugEnabled())
			_log.debug("Exiting disable");

		return result;
	}
	
	private Date getDate(String strDate){
		// Parses text in the format converDateToString produces, so a date read from an account
		// map can be sent back in an update. Text in any other shape raises ConnectorException.
		// The formatter uses the default locale, so the month and AM/PM words must match that
		// locale.
		if(_log.isDebugEnabled()) _log.debug("Entering getDate");
		Date dt = new Date();
		try{
			final SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a 'GMT'Z");
			dt = df.parse(strDate);
		}
		catch(ParseException e){
			if(_log.isErrorEnabled()) _log.error("Caught exception during conversion from string to date ",e);
			throw new ConnectorException(e);
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting getDate");
		return dt;
	}
	
	//converts a date object to String
	private String converDateToString(Date date){
		// Formats the date in the JVM's default time zone and locale. A new formatter is made for
		// each call, so no SimpleDateFormat instance, which is not thread-safe, is shared.
		if(_log.isDebugEnabled()) _log.debug("Entering converDateToString");
		String strDate = null;
		final SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a 'GMT'Z");
		strDate = df.format(date);
		
		if(_log.isDebugEnabled()) _log.debug("Exiting converDateToString");
		return strDate;
	}
	
	// updates user
    private void updateUser(List<ModificationDTO> mods, String userGuid, List<Item> items){
    	
    	// Applies an update in two phases. First the prepared modifications go out as one
    	// principal update at the current row version; then the leftover items are handled.
    	// Leftover items with scope *permissions* are token assignments and are handled at once.
    	// The rest are sorted into group, role, next-available-token and token-PIN buckets; each
    	// bucket is provisioned once, and its Result is attached to every item in it.
    	if(_log.isDebugEnabled()) _log.debug("Entering updateUser");
    	boolean bAssignNextAvailableToken = false;
    	PrincipalDTO userMaint = null;
    	UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
    	UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
    	List<Item> groupItemsList = new ArrayList<Item>();
        List<Item> roleItemsList = new ArrayList<Item>();
        List<Item> tokenItemsList = new ArrayList<Item>();
        List<Item> updateTokenPINItemsList = new ArrayList<Item>();

        try{
	    	if(!mods.isEmpty()){
	          	userMaint = getPrincipalDTO(userGuid);
	          	updateDTO.setGuid(userMaint.getGuid());
	          	updateDTO.setRowVersion(userMaint.getRowVersion());
	          	updateDTO.setModifications(mods.toArray(new ModificationDTO[mods.size()]));
	          	cmd.setIdentitySourceGuid(_idSource.getGuid());
	          	cmd.setPrincipalModification(updateDTO);
	          	cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd);
	    	}
	    	
	    	for(Item item : items) {
	    		// For permission items the item's value is checked for "nextAvailableToken", and
	    		// the item's name holds the permission target text from which serial numbers are
	    		// parsed.
	    		if(item.getScope() != null && item.getScope().equalsIgnoreCase("*permissions*")) {
	    			if(_log.isDebugEnabled()) _log.debug("provision permissions");
	    			
	    			Object value = item.getName();
	    			Object name = item.getValue();
	    			List nameList = new ArrayList();
	    			List tokenList = new ArrayList();
	    			
	    			if(name != null) {
	    				if(name instanceof String){
	        				nameList.add(name);
	        			}
	        			else{
	        				nameList = (List)name;
	        			}
	        			// A "nextAvailableToken" value assigns a free token, skips the target
	        			// parsing, and discards the Result of the assignment.
	        			if(!nameList.isEmpty() && nameList.get(0).toString().equalsIgnoreCase("nextAvailableToken")){
	        				assignNextAvailableToken(userGuid);
	                		continue;
	                	}
	    			}
	    			
	    			if(value != null ) {
	    				if(value instanceof String){
	        				tokenList.add(value);
	        			}
	        			else{
	        				tokenList = (List)value;
	        			}
	    			}
	    			
                	List<String> tokenSerialNumbers = parseTargetName(tokenList);
                	
                	// Remove unlinks the parsed serials and Add links them. Set with an empty
                	// target unlinks every token the user holds.
                	if(item.getOperation() == Item.Operation.Remove){
                		processTokens(userGuid, null, tokenSerialNumbers);
                	}
                	else if(item.getOperation() == Item.Operation.Add){
                		processTokens(userGuid, tokenSerialNumbers, null);
                	}
                	else if(item.getOperation() == Item.Operation.Set){
                		if(value==null || value.equals("")){
                			processTokens(userGuid, null, null);
                		}
                		else{
                			final ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);
	                		final List<String> currentTokenList = new ArrayList<String>();
							if(null != tokenDTOs){
								for (final ListTokenDTO token : tokenDTOs) {
									if(token != null){
										currentTokenList.add(token.getSerialNumber());
									}
								}
							}
							if(_log.isDebugEnabled()) _log.debug("Existing Token/s  - "+currentTokenList);
							final List<String> commonTokenList = new ArrayList<String>(currentTokenList);
							commonTokenList.retainAll(tokenList);
							
							if(commonTokenList.size() > 0) {
								tokenList.removeAll(commonTokenList);
								currentTokenList.removeAll(commonTokenList);
							}
	    	              	
	    					processTokens(userGuid, tokenList, currentTokenList);
	                		
                		}
					}
	    		}
	    		else {
	    			
		    		String name = item.getName();
		    		
		    		// Top-level nextAvailableToken items only record the flag, so the boolean of
		    		// the last such item decides whether a token is assigned once after the loop.
		    		if(name.equalsIgnoreCase("nextAvailableToken")){
		    			tokenItemsList.add(item);
		    			bAssignNextAvailableToken = item.getBoolean();
		    			continue;
		    		}
		    		if(name.equalsIgnoreCase(RSA7WSClient.ARG_TOKEN_SERIAL_NUMBER)){
		    			updateTokenPINItemsList.add(item);
		    			continue;
		    		}
		    		
		    		if(name.equalsIgnoreCase(RSA7WSClient.ARG_TOKEN_PIN)){
		    			updateTokenPINItemsList.add(item);
		    			continue;
		    		}
		    		
		    		// Items that match no branch here, such as unrecognised attributes left over
		    		// by setUserAttributes, are ignored.
		    		if(name.equalsIgnoreCase(ATTR_GROUPS)){	 
	        			groupItemsList.add(item);
		        	}
		    		if(name.equalsIgnoreCase(ATTR_ROLES)){ 
		    			roleItemsList.add(item);
		    		}
	    		}
	    	}
	    	
	    	if(groupItemsList.size() > 0) {
	    		Result groupResult = provisionGroups(userGuid, groupItemsList);
	    		if(null != groupResult){
	    			// setObject(null) clears any payload before the shared Result is attached to
	    			// each item in the bucket.
	    			groupResult.setObject(null);
	        		for(Item item : groupItemsList){
	        			item.setResult(groupResult);
	        		}
	    		}
	    	}
	    	if(roleItemsList.size() > 0) {
	    		Result roleResult = provisionRoles(userGuid, roleItemsList);
	    		if(null != roleResult){
	    			roleResult.setObject(null);
	        		for(Item item : roleItemsList){
	        			item.setResult(roleResult);
	        		}
	    		}
	    	}
	    		
	    	if(bAssignNextAvailableToken) {
	    		Result tokenResult = assignNextAvailableToken(userGuid);
	    		// assignNextAvailableToken records failures on its Result instead of throwing, so
	    		// a missing token does not fail the rest of the update.
	    		if(!tokenItemsList.isEmpty()){
	    			tokenResult.setObject(null);
	    			for(Item item : tokenItemsList){
	    				item.setResult(tokenResult);
	    			}
	    		}
			}
	    	
	    	if(updateTokenPINItemsList.size() > 0) {
				Result updateTokenResult = updateTokenPIN(userGuid, updateTokenPINItemsList);
				if(null != updateTokenResult){
					updateTokenResult.setObject(null);
					for(Item item : updateTokenPINItemsList){
		    			item.setResult(updateTokenResult);
		    		}
				}
			}
        }
		catch(DataNotFoundException e)
		{
			if(_log.isErrorEnabled())_log.error("account does not exist: ",e);
		    throw new ObjectNotFoundException(e);
		}
		catch(ConnectorException e){
			if(_log.isErrorEnabled())_log.error("Caught ConnectorException : ",e);
            throw e;
		}
		catch(Exception e)
		{
			if(_log.isErrorEnabled())_log.error("Caught exception : ",e);
		    throw new ConnectorException(e);
		}
        if(_log.isDebugEnabled()) _log.debug("Exiting updateUser");
    }
    
    // links user to role
    private Result provisionRoles(String userGuid, List<Item> roleItemsList){
    	// Collects role names to add and remove from the role items, then makes one
    	// linkUserToAdminRole call for both lists. Set with a value computes the difference
    	// against the current roles: for example, current {R1, R2} and requested {R2, R3} add R3
    	// and remove R1. Set with no value unlinks all roles directly, and the Result of that call
    	// is not kept.
    	if(_log.isDebugEnabled()) _log.debug("Entering provisionGroups");
    	
    	Result roleResult = null;
    	List addRoleList = new ArrayList();
    	List removeRoleList = new ArrayList();
		for(Item item : roleItemsList){
			Item.Operation op = item.getOperation();
        	final Object value = item.getValue();
        	switch(op){
	           case Add:
	        	   if(value instanceof String){
	        		   addRoleList.add(value);
	        	   }
	        	   else{
	        		   addRoleList = (List)value;
	        	   }
	        	  break;
	        	  
	           case Set:
	   			if(value!=null && !value.equals("")){
	        	      final ArrayList<String> currentRoles =  getEntitlements(userGuid, ENTITLEMENT_TYPE.ROLE);
	        	      if(_log.isDebugEnabled()) _log.debug("Existing Role/s  - " + currentRoles);
	        	    		  
	        	      	if(value instanceof String){
	        	      		addRoleList.add(value.toString());
	        	      	}
	        	      	else{
	        	      		addRoleList = (List)value;
	        	      	}
	        	      	
	        	      	
	        	      	//Get the list of current roles which are present in addRoleList, and retain them 
	       		   		final List<String> commonRoleList = new ArrayList<String>(currentRoles);
	       		   		commonRoleList.retainAll(addRoleList);
	       		   		if(commonRoleList.size() > 0) {
	           				addRoleList.removeAll(commonRoleList);
	           				currentRoles.removeAll(commonRoleList);
	       		   		}
	       		   		removeRoleList.addAll(currentRoles);
	        	   }
	   				else{
	   					linkUserToAdminRole(userGuid, null, null);
	   				}
	           		break;
	           		
	           case Remove:
	        	   if(item.getValue() instanceof String ){
	        		   removeRoleList.add(value);
	        	   }
	        	   else{
	        		   removeRoleList = (List)value;
	        	   }
	        	   break;
	        	   
	        	 default:
	        		break;
        	}
		}
        // No call is made when both lists are empty, and the method then returns null, which
        // updateUser checks before attaching results.
        if(addRoleList.size() > 0 || removeRoleList.size() > 0) {
        	roleResult = linkUserToAdminRole(userGuid, addRoleList, removeRoleList);
        }
		if(_log.isDebugEnabled()) _log.debug("Exiting provisionGroups");
		return roleResult;
    }
    
    // links user to group
    private Result provisionGroups(String userGuid, List<Item> groupItemsList){
    	// Does the same for groups, comparing against the guids getEntitlements returns. Set with
    	// a value keeps groups present on both sides: for example, current {g1, g2} and requested
    	// {g2, g3} link g3 and unlink g1. Set with no value removes all in-scope groups, and its
    	// Result is returned unless a later add or remove call replaces it.
    	if(_log.isDebugEnabled()) _log.debug("Entering provisionGroups");
    	final List addGroupList = new ArrayList();
    	final List removeGroupList = new ArrayList();
    	Result grpResult = null;
		for(Item item : groupItemsList){
			Item.Operation op = item.getOperation();
        	final Object value = item.getValue();
        	switch(op){
	           case Add:
	        	   if(value instanceof String){
	        		   addGroupList.add(value.toString());
	        	   }
	        	   else{
	        		   addGroupList.addAll((List)value);
	        	   }
	        	   break;
	        	   
	           case Set:
	        	if(value!=null && !value.equals("")){
		          	//Get list of currently assigned groups
	        	  	final ArrayList<String> currentGroups = getEntitlements(userGuid, ENTITLEMENT_TYPE.GROUP);
	        	  	if(_log.isDebugEnabled()) _log.debug("Existing Group/s  - " + currentGroups);
	        	  		
	        	  	if(value instanceof String){
	        	  		addGroupList.add(value.toString());
	        	  	}
	        	  	else{
	        	  		addGroupList.addAll((List)value);
				    }
	        	  	
	        	  	//Get the list of current groups which are present in addGroupList, and retain them 
	        	  	final List<String> commonGroupList = new ArrayList<String>(currentGroups);
	        	  	commonGroupList.retainAll(addGroupList);
	        	  	if(commonGroupList.size() > 0) {
	        	  		addGroupList.removeAll(commonGroupList);
	        	  		currentGroups.removeAll(commonGroupList);
	        	  	}
	        	  	removeGroupList.addAll(currentGroups);
	        	}
	        	else{
	        		grpResult = linkUserToGroup(userGuid, null, null);
	        	}
	        	break;
	        	
	           case Remove:
	       	   if(value instanceof String ){
	       		   removeGroupList.add(value.toString());
	       	   }
	       	   else{
	       		   removeGroupList.addAll((List)value);
	       	   }
	       	   break;
        	}
		}
        if(addGroupList.size() > 0 || removeGroupList.size() > 0) {
        	grpResult = linkUserToGroup(userGuid, addGroupList, removeGroupList);
        }
		if(_log.isDebugEnabled()) _log.debug("Exiting provisionGroups");
		return grpResult;
    }
    
	// gets serial number from target name
    private List<String> parseTargetName(List<String> targetNames){
    	// Takes the text between the first and second hyphen of each target as the serial number;
    	// for example, "..., SERIAL NUMBER-000123" gives "000123". Targets without a hyphen are
    	// skipped, so the result can be shorter than the input.
    	if(_log.isDebugEnabled()) _log.debug("Entering parseTargetName");
    	List<String> serialNumbers = new ArrayList<String>();
    	if(!targetNames.isEmpty()){
	    	for(String targetName : targetNames){
		    	if(targetName.contains("-")){
					final String[] targetArr = targetName.split("-");
					if(targetArr!=null && targetArr.length > 1){
						if(_log.isDebugEnabled()) _log.debug("Got Token Serial Number: " + targetArr[1]);
						serialNumbers.add(targetArr[1]);
					}
				}
	    	}
		}
		else{
			if(_log.isDebugEnabled()) _log.debug("Target permission is not in the format as expected: "+targetNames);
		}
    	if(_log.isDebugEnabled()) _log.debug("Exiting parseTargetName");
    	return serialNumbers;
    }
    
    //Lookup for token DTO by serial number
    private TokenDTO lookupTokenDTO(String serialNumber){
    	// Finds a token by serial number. A missing token becomes ObjectNotFoundException, and the
    	// general handler does not rewrap it because it is thrown from a catch block.
    	if(_log.isDebugEnabled()) _log.debug("Entering lookupTokenDTO");
		TokenDTO tknDTO = null;
    	try{
    		LookupTokenCommand cmd = new LookupTokenCommand();
    		cmd.setSerialNumber(serialNumber);
    		
    		cmd = (LookupTokenCommand) binding.executeCommand(_sessionid, cmd);
    		if(cmd != null){
    			tknDTO = cmd.getToken();
    			if(_log.isDebugEnabled()) _log.debug("Got the token with guid: "+tknDTO.getId());
    		}	
    	}
    	catch(DataNotFoundException e){
    		if(_log.isErrorEnabled()) _log.error("Token not found: ", e);
    		throw new ObjectNotFoundException("Token Not found");
    	}
    	catch(Exception e){
    		if(_log.isErrorEnabled()) _log.error("Caught Exception : ", e);
    		throw new ConnectorException(e);
    	}
    	if(_log.isDebugEnabled()) _log.debug("Exiting lookupTokenDTO");
    	return tknDTO;
    }
    
    //assigns and removes token to/from user
    private void processTokens(String userGuid, List<String> addTokenList, List<String> removeTokenList)
    {
    	// Resolves each serial number to a token guid with one lookup per serial, links the add
    	// list to the user, then unlinks the remove list. With both lists null, every token the
    	// user holds is unlinked. The unlink commands name only token guids, not the principal.
    	// Any failure, including an unknown serial, is wrapped in ConnectorException and stops the
    	// remaining steps.
    	if(_log.isDebugEnabled()) _log.debug("Entering processTokens");
    	try{	    		
    		
    		if(null != addTokenList && addTokenList.size() > 0){
    			if(_log.isDebugEnabled()) _log.debug("Start assigning Tokens");
    			final List<String> tokenGuids = new ArrayList<String>();
    			
    			for(String tokenSerialNo : addTokenList) {

    				String tokenGuid = lookupTokenDTO(tokenSerialNo).getId();
  	    			tokenGuids.add(tokenGuid);
                }
  		    			
  		    	LinkTokensWithPrincipalCommand cmd = new LinkTokensWithPrincipalCommand();
  		    	cmd.setPrincipalGuid(userGuid);
  		    	cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));
  		   	 	cmd = (LinkTokensWithPrincipalCommand) binding.executeCommand(_sessionid, cmd);
  		   	 	
    			if(_log.isDebugEnabled()) _log.debug("Finished assigning Tokens");
    		}
    		
    		if(null != removeTokenList && removeTokenList.size() > 0){
    			if(_log.isDebugEnabled()) _log.debug("Start removing Tokens");
    			final List<String> tokenGuids = new ArrayList<String>();
			    
			    for(String tokenSerialNo : removeTokenList) {

                    final String tokenGuid = lookupTokenDTO(tokenSerialNo).getId();
	    			tokenGuids.add(tokenGuid);
                }    					
  		    			
  		    	UnlinkTokensFromPrincipalsCommand cmd = new UnlinkTokensFromPrincipalsCommand();
  		    	cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));
  		   	 	cmd = (UnlinkTokensFromPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
  		   	 	
    			if(_log.isDebugEnabled()) _log.debug("Finished removing Tokens");
    		}
    		
    		// When the user holds no tokens, the unlink command is still sent, with an empty guid
    		// array.
    		if(null == removeTokenList && null == addTokenList){
    			if(_log.isDebugEnabled()) _log.debug("Start removing all Tokens");
    			ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);
    			final List<String> tokenGuids = new ArrayList<String>();
    			
    			if(null != tokenDTOs){
    				for (final ListTokenDTO token : tokenDTOs) {
						if(token != null){
							tokenGuids.add(token.getGuid());
						}
					}
    			}
    					
	    		UnlinkTokensFromPrincipalsCommand cmd = new UnlinkTokensFromPrincipalsCommand();
	    		cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));
	   	 		cmd = (UnlinkTokensFromPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
  		   	 	
	   	 		if(_log.isDebugEnabled()) _log.debug("Finished removing all Tokens");
    		}
    	}
    	catch(Exception e){
    		if(_log.isErrorEnabled()) _log.error("Caught Exception : ", e);
    		throw new ConnectorException(e);
    	}
    	if(_log.isDebugEnabled()) _log.debug("Exiting processTokens");
    }
    
    private Result assignNextAvailableToken(String userGuid) {
    	// Asks the server for the next unassigned token and links it to the user. When none is
    	// available, the Result fails with the server's message, or with its key when the message
    	// is empty. Every other Exception also ends up on the Result, so this method does not
    	// throw one.
    	if (_log.isDebugEnabled()) _log.debug("Entering assignNextAvailableToken");
    	final Result result = new Result(Result.Status.Committed);
    	try {
    		GetNextAvailableTokenCommand cmd = new GetNextAvailableTokenCommand();
    		try {
    			cmd = (GetNextAvailableTokenCommand) binding.executeCommand(_sessionid, cmd);
		    } catch (DataNotFoundException e) {
		    	if (_log.isErrorEnabled()) _log.error("No tokens available", e);
		        String strErrMsg = "";
		    	if(e.getMessage1() != null)
		    		strErrMsg = e.getMessage1();
		    	if(strErrMsg.isEmpty() && e.getMessageKey() != null)
		    		strErrMsg = e.getMessageKey();	    	
		    	result.fail(strErrMsg);
		        return result;
		    }
			
    		final String[] tokens = { cmd.getToken().getId() };
    		LinkTokensWithPrincipalCommand cmd2 = new LinkTokensWithPrincipalCommand();
    		cmd2.setPrincipalGuid(userGuid);
    		cmd2.setTokenGuids(tokens);
    		cmd2 = (LinkTokensWithPrincipalCommand) binding.executeCommand(_sessionid, cmd2);
    	}
    	catch(Exception e){
    		if(_log.isErrorEnabled()) _log.error("Caught Exception", e);
    		result.fail(e.getMessage());
    	}
    	if (_log.isDebugEnabled()) _log.debug("Exiting assignNextAvailableToken");
    	return result;
    }
    
    private Result updateTokenPIN(String userGuid, List<Item> updateTokenPINItemsList)
    {
    	// Sets or clears the PIN of tokens named by serial number. A non-empty tokenPIN sets the
    	// PIN; an empty or missing one means clear. A tokenSerialNumber must be non-empty, and
    	// Remove items are ignored. Every serial must be assigned to the user and enabled, or the
    	// call fails before any change. Then one clear command covers all tokens, or each token
    	// gets its own update carrying the new PIN.
    	if (_log.isDebugEnabled()) _log.debug("Entering updateTokenPIN");
    	final Result result = new Result(Result.Status.Committed);
    	
    	List tokenSerialNoList = new ArrayList();
    	final List<String> tokenGuids = new ArrayList<String>();
    	final List<TokenDTO> tokenDTOs = new ArrayList<TokenDTO>();
    	String tokenPIN = null;

    	try
    	{
    		for (Item item : updateTokenPINItemsList) {
    			
    			Item.Operation op = item.getOperation();
	    		String name = item.getName();
	    		Object value = item.getValue();
	    		
    			switch(op){
		           case Add:
		           case Set:
		               if(name.equalsIgnoreCase(RSA7WSClient.ARG_TOKEN_PIN)){
		            	   if(value == null || value.equals("")){		            		   
		            		   tokenPIN = null;
		            	   }
		            	   else{
		            		   tokenPIN =  value.toString();
		            	   }
		               }
		               if(name.equalsIgnoreCase(RSA7WSClient.ARG_TOKEN_SERIAL_NUMBER)){
		            	   if(value == null || value.equals("")){		            		   
		            		   throw new ConnectorException("Invalid token !!!");
		            	   }
		            	   else{
		            		   if(value instanceof String){
		            			   tokenSerialNoList.add(value.toString());
			               	}
			               	else{
			            		   tokenSerialNoList =  (List)value;
			            	   }
		            	   }
		               }
              }
    		}
    		
    		// Without any serial number nothing is sent, even when a PIN was given.
    		if(tokenSerialNoList.size()>0){
		           	
			          	final ListTokenDTO[] lstTokenDTOs = lookupAssignedTokens(userGuid);
		           	
	           	if(lstTokenDTOs == null || lstTokenDTOs.length == 0){
	     				throw new Exception("There is no Token assigned to this user");
	           	}
	           	else{
		           	for(final String tokenSNo : (List<String>)tokenSerialNoList){
		           		
		           		boolean flag = false;
		     			// Serials are compared case-insensitively against the serials of the
		     			// user's assigned tokens.
		     			for(int i =0; i<lstTokenDTOs.length; i++){
			           		if(lstTokenDTOs[i].getSerialNumber().equalsIgnoreCase(tokenSNo)){
			           			flag = true;
			           			break;
			           		}
			           	}
			           	if(!flag) {
		           			throw new Exception("Token: " + tokenSNo + " is unassigned to this user");
			           	}
			           	
			           	final TokenDTO tokenDTO = lookupTokenDTO(tokenSNo);
			   			
			           	if(!tokenDTO.isTokenEnabled()){
				   			throw new Exception("Token: " + tokenDTO.getSerialNumber() + " is disabled");
				   		}
			           	tokenDTOs.add(tokenDTO);
			           	tokenGuids.add(tokenDTO.getId());
		           	}
	           	}
		    		
		           	if(tokenPIN == null) {
			           	ClearPinsCommand cmd = new ClearPinsCommand();
			           	cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));
			           	cmd = (ClearPinsCommand) binding.executeCommand(_sessionid, cmd);
		           	}
	           	else {
		           	for(final TokenDTO tokenDTO: tokenDTOs){
		           		UpdateTokenCommand updateTokenCmd = new UpdateTokenCommand();
		           		tokenDTO.setPin(tokenPIN);
		           		
		           		updateTokenCmd.setToken(tokenDTO);
		           		updateTokenCmd = (UpdateTokenCommand) binding.executeCommand(_sessionid, updateTokenCmd);
		           	}
	           	}
    		}    		
    	}
    	catch(InvalidArgumentException e){
	    	if(_log.isErrorEnabled()) _log.error("Caught InvalidArgumentException during setting PIN", e);
	    	throw new ConnectorException(e.getMessage1());
    	}
    	catch(InsufficientPrivilegeException e){
	    	if(_log.isErrorEnabled()) _log.error("Caught InsufficientPrivilegeException during setting PIN", e);
	    	throw new ConnectorException(e.getMessage1());
    	}
    	catch(ConcurrentUpdateException e){
	    	if(_log.isErrorEnabled()) _log.error("Caught ConcurrentUpdateException during setting PIN", e);
	    	throw new ConnectorException(e.getMessage1());
    	}
    	catch(ObjectInUseException e){
	    	if(_log.isErrorEnabled()) _log.error("Caught ObjectInUseException during setting PIN",e);
	    	throw new ConnectorException(e.getMessage1());
    	}
    	
    	catch(DuplicateDataException e){
	    	if(_log.isErrorEnabled()) _log.error("Caught DuplicateDataException during setting PIN", e);
	    	throw new ConnectorException(e.getMessage1());
    	}
    	
    	catch(Exception e){
	    	if(_log.isErrorEnabled()) _log.error("Caught Exception during setting PIN",e);
	    	throw new ConnectorException(e.getMessage());
    	}
    	if (_log.isDebugEnabled()) _log.debug("Exiting updateTokenPIN");
    	return result;
    }
	
	
	// prepares the list of modifications
    private List<ModificationDTO> setUserAttributes(String userGuid, List<Item> items) {
    	
    	// Turns each recognised item into one server modification, with operation code 3 for
    	// Remove items and 1 for all others, and removes that item from items in place. What is
    	// left for updateUser is groups, roles, token items and anything unrecognised. Dates go
    	// through getDate, and a securityDomain name is resolved to its guid.
    	if(_log.isDebugEnabled()) _log.debug("Entering setUserAttributes");
    	
    	final List<Item> remainingItemsList = new ArrayList<Item>(items);
    	final List<ModificationDTO> mods_list = new ArrayList<ModificationDTO>();
    	
    	ModificationDTO mod = null;
    	for (Item item : items) {
    		String name = item.getName();
    		Object value = item.getValue();
    		int modConst = 1;
    		Item.Operation op = item.getOperation();
    		if(op == Item.Operation.Remove)
    			modConst = 3;

    		mod = new ModificationDTO();
    		mod.setOperation(modConst);
    		
    		if (name.equalsIgnoreCase(ATTR_FIRSTNAME)) {
    			mod.setName("FIRST_NAME");
    			mod.setValues(new Object[]{value.toString()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_LASTNAME)) {
    			mod.setName("LAST_NAME");
    			mod.setValues(new Object[]{value.toString()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_MIDDLENAME)) {
    			mod.setName("MIDDLE_NAME");
    			mod.setValues(new Object[]{value.toString()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_PASSWORD)) {
    			mod.setName("PASSWORD");
    			mod.setValues(new Object[]{value.toString()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_EMAIL)) {
    			mod.setName("EMAIL");
    			mod.setValues(new Object[]{value.toString()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_CERTIFICATE_DN)) {
    			mod.setName("CERT_DN");
    			mod.setValues(new Object[]{value.toString()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_NOTES)) {
    			mod.setName("DESCRIPTION");
    			mod.setValues(new Object[]{value.toString()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_START_DATE)) {
    			
    			mod.setName("START_DATE");
    			mod.setValues(new Object[]{getDate(value.toString())});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_EXPIRE_DATE)) {
    			mod.setName("EXPIRATION_DATE");
    			mod.setValues(new Object[]{getDate(value.toString())});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_ACCOUNT_DISABLED)) {
    			mod.setName("ENABLE_FLAG");
    			// For example, IIQDisabled set to true sends an enable flag of false.
    			mod.setValues(new Object[]{!item.getBoolean()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase("IIQLocked")) {
    			mod.setName("LOCKOUT_FLAG");
    			mod.setValues(new Object[]{item.getBoolean()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		if (name.equalsIgnoreCase(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON)) {
    			mod.setName("CHANGE_PASSWORD_FLAG");
    			mod.setValues(new Object[]{item.getBoolean()});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		
    		if (name.equalsIgnoreCase(ATTR_SEC_DOMAIN)) {
    			mod.setName("OWNER_ID");
    			final String secDomainName = value.toString();
    			final SecurityDomainDTO secDTO = lookupSecurityDomain(secDomainName);
    			String secGuid = null;
    			if(secDTO != null){
    				secGuid = secDTO.getGuid();
    			}
    			mod.setValues(new Object[]{secGuid});
    			remainingItemsList.remove(remainingItemsList.indexOf(item));
    		}
    		
    		// An item that matched no attribute leaves the name unset; it is not added to the
    		// modifications and stays in items.
    		if(mod.getName() != null) {
    			mods_list.add(mod);
    		}
    	}
    	// items is rewritten in place, so afterwards the caller's list holds only the items not
    	// used here. createAccount and updateAccount rely on this when they pass the same list on
    	// to updateUser.
    	items.clear();
    	items.addAll(remainingItemsList);
    	if(_log.isDebugEnabled()) _log.debug("Exiting setUserAttributes");
    	return mods_list;
    }
	
	@Override
	// updates group
	public Result updateGroup(String grpGuid, List<Item> items) {
		// Only notes and groupName items change a group, as description and name modifications;
		// other items are ignored. The group is read for its row version only when at least one
		// modification exists. The session stays open afterwards.
		if (_log.isDebugEnabled())
			_log.debug("Entering updateGroup");
		
		GroupDTO groupDTO =  null;
		
		final Result result = new Result(Result.Status.Committed);
		
		try{
			
			if (_sessionid == null) {
				login(null, null);
			}
			List<ModificationDTO> modList = new ArrayList<ModificationDTO>();
		
			if(items!=null){
				
				for (Item item : items) {
		    		String name = item.getName();
		    		Object value = item.getValue();
		    		Item.Operation op = item.getOperation();
		    		int modConst = 1;
		    		if(op == Item.Operation.Remove)
		    			modConst = 3;
		    		
		    		ModificationDTO mod = new ModificationDTO();
		    		mod.setOperation(modConst);
		    		
		    		if (name.equalsIgnoreCase(ATTR_NOTES)) {
		    			mod.setName("DESCRIPTION");
		    			mod.setValues(new Object[]{value.toString()});
		    			modList.add(mod);
		    		}
		    		if (name.equalsIgnoreCase(GROUP_ATTR_NAME)) {
		    			mod.setName("NAME");
		    			mod.setValues(new Object[]{value.toString()});
		    			modList.add(mod);
		    		}
		    	}
			}
			
			if(modList.size() > 0){
			
				UpdateGroupDTO groupMod = new UpdateGroupDTO();
	        	groupMod.setGuid(grpGuid);
	        	groupDTO = getGroupDTO(grpGuid);
	        	groupMod.setRowVersion(groupDTO.getRowVersion());
	        	groupMod.setModifications(modList.toArray(new ModificationDTO[modList.size()]));
	        	
	        	UpdateGroupCommand updGrpCmd = new UpdateGroupCommand();
				updGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
				updGrpCmd.setGroupModification(groupMod);
				
				
				updGrpCmd = (UpdateGroupCommand) binding.executeCommand(_sessionid, updGrpCmd);
			}
		}
		catch(DataNotFoundException e){
			if(_log.isErrorEnabled())_log.error("Object Not found: ",e);
			throw new ObjectNotFoundException(e);
		} catch(Exception e){
			if(_log.isErrorEnabled())_log.error("Caught Exception: ",e);
			throw new ConnectorException(e);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting updateGroup");
		return result;
	}
	
	
	@Override
	public Result updateAccount(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {

		// Converts the items to modifications through setUserAttributes, then applies those and
		// the leftover items through updateUser. The session is logged out at the end.
		if (_log.isDebugEnabled())
			_log.debug("Entering updateAccount");

		Result result = new Result(Result.Status.Committed);

		List<ModificationDTO> modsList = null;

		try {
			if (_sessionid == null) {
				login(null, null);
			}
			if ("account".equals("account") && items != null) {
				
				modsList = setUserAttributes(nativeIdentifier, items);

				// The update is skipped only when there are no modifications and no leftover
				// items.
				if (modsList.isEmpty() && items.size() <=0 ) {
					if (_log.isDebugEnabled())
						_log.debug("No User Attributes to update in list");
				} else {
					updateUser(modsList, nativeIdentifier, items);
				}
			}
			
			if ("group".equals("group") && items != null) {
				updateGroup(nativeIdentifier, items);
			}
		} catch (ObjectNotFoundException e) {
			if(_log.isErrorEnabled())_log.error("ObjectNotFoundException occured ", e);
			result.add("User Not Found");
			throw e;
		} catch(ConnectorException e) {
			if(_log.isErrorEnabled())_log.error("ConnectorException occured ", e);
			result.add("Connector Exception during update: "+e.getMessage());
			throw e;
		} catch(Exception e) {
			if(_log.isErrorEnabled())_log.error("Exception occured ",e);
			result.add("Exception during update: "+e.getMessage());
			throw new ConnectorException(e);
		}
		finally {
			logout();
		}
		
		if (_log.isDebugEnabled())
			_log.debug("Exiting updateAccount");

		return result;
	}
	
	// sets the lockout status of a user account
	private void setLockoutStatus(String userGuid, Boolean bLock){
	
		if(_log.isDebugEnabled()) _log.debug("Entering setLockoutStatus");
		
	    try{
	      
	     	// Sends the same single-modification update as setAccountStatus, but on the lockout
	     	// flag; unlock calls it with false.
	     	final PrincipalDTO userDTO = getPrincipalDTO(userGuid);
	     	
	     	final ModificationDTO mod = new ModificationDTO();
	     	mod.setOperation(2);
	     	mod.setName("LOCKOUT_FLAG");
	     	
	     	if(bLock)
	     		mod.setValues(new Object[]{Boolean.TRUE});
	    	else
	    		mod.setValues(new Object[]{Boolean.FALSE});
	     		 
	     	UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
			final UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
			updateDTO.setGuid(userGuid);
			updateDTO.setRowVersion(userDTO.getRowVersion());
			updateDTO.setModifications(new ModificationDTO[]{mod});
			cmd.setIdentitySourceGuid(_idSource.getGuid());
			cmd.setPrincipalModification(updateDTO);
		
	   	 	cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd); 
	     }
	     catch(DuplicateDataException e)
	     {
	    	if (_log.isErrorEnabled())_log.error("User Not Found: ",e);
	    	throw new ObjectNotFoundException(e);
	     }
	     catch(Exception e){
	    	if (_log.isErrorEnabled())_log.error("Caught Exception: ",e);
	    	throw new ConnectorException(e);
	     }
	     if(_log.isDebugEnabled()) _log.debug("Exiting setLockoutStatus");
	}
	
	
	@Override
	// unlocks user account
	public Result unlock(String nativeIdentifier, Map<String, Object> options)
	throws ConnectorException, ObjectNotFoundException {
	
		// Clears the lockout flag of the user with the given guid and logs out afterwards.
		if(_log.isDebugEnabled()) _log.debug("Entering unlock");
		
		final Result result = new Result(Result.Status.Committed);
		try {
			if (_sessionid == null) {
				login(null, null);
			}
		
			setLockoutStatus(nativeIdentifier, false);
	      
		}
		catch(ObjectNotFoundException e) {
			if (_log.isErrorEnabled())_log.error("User Not Found: ",e);
			throw e;
		}
		catch(Exception e){
		    if (_log.isErrorEnabled())_log.error("Caught Exception: ",e);
		    throw new ConnectorException(e);
		}
		finally {
			logout();
		}
	     if(_log.isDebugEnabled()) _log.debug("Exiting unlock");
	     return result;
	}
	
	// sets password
	 @Override
	 public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expirationDate, Map<String,Object> options) 
	    throws ConnectorException, ObjectNotFoundException 
	   {
	    // When a current password is given it is checked first. An admin session finds the user id
	    // for the guid, then a login as that user with the current password must succeed; an
	    // expired password is accepted. An admin login then sets the new password, with the
	    // change-password flag set when options has preExpire true. A wrong current password ends
	    // the call before anything changes.
	    if(_log.isDebugEnabled()) _log.debug("Entering setPassword for - guid - "+nativeIdentifier);
	    final Result result = new Result(Result.Status.Committed);
	    PrincipalDTO pDTO = null;
	    
		try {
			
			// verify the current password here
			if (currentPassword != null && !currentPassword.isEmpty()){
				
				String identityWS = null;
				login(null, null);	
				pDTO = getPrincipalDTO(nativeIdentifier);
				if(pDTO != null)
				{
					identityWS = pDTO.getUserID();
				}
				logout();
				
				try{
					login(identityWS, currentPassword);
					if(_sessionid != null){								
						if (_log.isDebugEnabled()) _log.debug("login successfull with current password for user: " + identityWS);
					}
				}		
				catch(ExpiredPasswordException e){
					if (_log.isDebugEnabled()) _log.debug("Ignoring ExpiredPasswordException for user: "+identityWS);
				}
			}
			// The check above leaves a session for the user, so a new admin login is made before
			// the change.
			login(null, null);	
			
			if(nativeIdentifier != null) {
	    	
				// preExpire is cast to Boolean, so a value of any other type throws
				// ClassCastException, which is wrapped as ConnectorException.
				if(options!= null && options.get("preExpire") != null && (Boolean)options.get("preExpire")){
	    			if(_log.isDebugEnabled()) _log.debug("Going to reset the password and set the force change password");
				    changePassword(nativeIdentifier, newPassword, true);
				}
				else{
					if(_log.isDebugEnabled()) _log.debug("Going to change the password");
					changePassword(nativeIdentifier, newPassword, false);
				}
			}
		}
		catch(ObjectNotFoundException e) {
			if (_log.isErrorEnabled())_log.error("ObjectNotFoundException while setPassword: ",e);
			throw e;
		}
		catch(ConnectorException e){
		    if (_log.isErrorEnabled())_log.error("ConnectorException while setPassword: ",e);
		    throw e;
		}
		catch(Exception e){
			if (_log.isErrorEnabled())_log.error("Exception while setPassword: ",e);
			throw new ConnectorException(e);
		}
		finally {
			logout();
		}
		if(_log.isDebugEnabled()) _log.debug("Exiting setPassword");
		return result;
	}
	 
	 
	 @Override
	public Map<String, Object> authenticate(String identity,
				Map<String, Object> options) throws ConnectorException,
				ObjectNotFoundException, AuthenticationFailedException,
				ExpiredPasswordException {
			
			// Authenticates the user with loginWithOption, then opens an admin session to read the
			// account and returns its attribute map. If the map says forceChangePassword is true,
			// ExpiredPasswordException is raised even though the login succeeded.
			Map<String, Object> obj = new HashMap<String, Object>();
			String userGuid = null;
			try {
				userGuid = loginWithOption(identity, options);
				
				if(_sessionid == null){
					if(_log.isDebugEnabled())_log.debug("login failed for user id: " + identity);
					throw new AuthenticationFailedException("Authentication failed...");
				}

				
				if(_log.isDebugEnabled())_log.debug("login successfull for user: " + identity);
		         
				// The admin login replaces the user's session id. readAccount later logs that
				// admin session out, which leaves the final logout here with nothing to end.
				login(null, null);
		            
				// The guid normally comes from the login response; the search by user id is only a
				// fallback.
				if (userGuid == null) {
					userGuid = lookupUserGuid(identity);
				}
				
				if (userGuid == null) {
					throw new ObjectNotFoundException("Failed to get the user");
				}
	            
				if(_log.isDebugEnabled())_log.debug("Get attributes of authenticated user");
				
				obj = readAccount(userGuid);
	
				if (obj  == null || obj.size() <= 0) {
					throw new ConnectorException("Failed to read attributes of authenticated user...");
				} 
				else {
					if(_log.isDebugEnabled())_log.debug("Got the attributes of authenticated user...");
				}
				
		        // This key exists only when the account schema includes forceChangePassword.
		        if(obj.containsKey(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON)) {
		        	final Boolean bChangePassword = (Boolean)obj.get(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON);
		        	if(bChangePassword){
		        		if(_log.isDebugEnabled())_log.debug("ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON is true");
		        		throw new ExpiredPasswordException(identity);
		        	}
		        }
				
			}
	        catch(ExpiredPasswordException e){
			    throw e;
		        
			}
			catch(AuthenticationFailedException e){
				if (_log.isErrorEnabled())_log.error("Authentication failed: ",e);
			    throw e;
			}
			catch(ObjectNotFoundException e){
				if (_log.isErrorEnabled())_log.error("ObjectNotFoundException : ",e);
				throw e;
			}
			catch(ConnectorException e){
	            if(_log.isErrorEnabled())_log.error("Caught ConnectorException: ",e);
	            throw e;
			}
	        catch(Exception e){
			    if(_log.isErrorEnabled())_log.error("Caught Exception: ",e);
			    throw new ConnectorException(e);
			} 
			finally {
				logout();
			}
			if(_log.isDebugEnabled()) _log.debug("Exiting authenticate with options");
			return obj;
		}

	 @Override
		public Map<String, Object> authenticate(String identity, String password)
		throws ConnectorException, ObjectNotFoundException,
		AuthenticationFailedException, ExpiredPasswordException {

			// Password form of the options variant. login(identity, password) checks the
			// credentials without domain verification, then the same admin read and
			// change-password check follow.
			if (_log.isDebugEnabled()) {
				_log.debug("Entering authenticate");
				_log.debug("Authenticating for user: "+identity);
			}
			
			Map<String, Object> obj = new HashMap<String, Object>();
			String userGuid = null;
			try {
				userGuid = login(identity, password);
				if(_sessionid == null){
					if(_log.isDebugEnabled())_log.debug("login failed for user id: " + identity);
					throw new AuthenticationFailedException("Authentication failed...");
				}
				
				if(_log.isDebugEnabled())_log.debug("login successfull for user: " + identity);
		         
				login(null, null);
		            
				if (userGuid == null) {
					userGuid = lookupUserGuid(identity);
				}
				
				if (userGuid == null) {
					throw new ObjectNotFoundException("Failed to get the user");
				}
	            
				if(_log.isDebugEnabled())_log.debug("Get attributes of authenticated user");
				
				obj = readAccount(userGuid);
	
				if (obj  == null || obj.size() <= 0) {
					throw new ConnectorException("Failed to read attributes of authenticated user...");
				} 
				else {
					if(_log.isDebugEnabled())_log.debug("Got the attributes of authenticated user...");
				}
				
		        if(obj.containsKey(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON)) {
		        	final Boolean bChangePassword = (Boolean)obj.get(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON);
		        	if(bChangePassword){
		        		if(_log.isDebugEnabled())_log.debug("ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON is true");
		        		throw new ExpiredPasswordException(identity);
		        	}
		        }
				
			}
	        catch(ExpiredPasswordException e){
			    throw e;
		        
			}
			catch(AuthenticationFailedException e){
				if (_log.isErrorEnabled())_log.error("Authentication failed: ",e);
			    throw e;
			}
			catch(ObjectNotFoundException e){
				if (_log.isErrorEnabled())_log.error("ObjectNotFoundException : ",e);
				throw e;
			}
			catch(ConnectorException e){
	            if(_log.isErrorEnabled())_log.error("Caught ConnectorException: ",e);
	            throw e;
			}
	        catch(Exception e){
			    if(_log.isErrorEnabled())_log.error("Caught Exception: ",e);
			    throw new ConnectorException(e);
			} 
			finally {
				logout();
			}
			if(_log.isDebugEnabled()) _log.debug("Exiting authenticate");
			return obj;
		}

	

}
