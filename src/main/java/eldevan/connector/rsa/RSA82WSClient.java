/*
 * Connects an identity-management connector to the command server's SOAP admin API. Each account,
 * group, password and authentication operation becomes one or more command objects sent through a
 * single binding stub. Every public operation first makes sure a session exists: login builds the
 * stub from configuration and authenticates. For the service account, login also resolves the
 * realm, security domain and identity source into fields that later searches and updates use as
 * their scope. Reads turn principal and group DTOs into attribute maps keyed by guid, driven by
 * the configured schema. Writes turn Item lists into modification DTOs plus separate group, admin
 * role and token link calls. Most operations log out in a finally block, so the session id is
 * short-lived shared state that the next call re-creates, and getAccounts and getGroups also share
 * paging state across calls.
 */
package eldevan.connector.rsa;

import com.rsa82.admin.AddGroupCommand;
import com.rsa82.admin.AddPrincipalsCommand;
import com.rsa82.admin.DeleteGroupCommand;
import com.rsa82.admin.DeletePrincipalsCommand;
import com.rsa82.admin.EndSearchGroupsIterativeCommand;
import com.rsa82.admin.EndSearchPrincipalsIterativeCommand;
import com.rsa82.admin.GetPrincipalAdminRolesCommand;
import com.rsa82.admin.GetPrincipalGroupsCommand;
import com.rsa82.admin.GetSecurityDomainHierarchyCommand;
import com.rsa82.admin.LinkAdminRolesPrincipalsCommand;
import com.rsa82.admin.LinkGroupPrincipalsCommand;
import com.rsa82.admin.LookupGroupCommand;
import com.rsa82.admin.LookupIdentitySourceCommand;
import com.rsa82.admin.LookupPrincipalCommand;
import com.rsa82.admin.LookupSecurityDomainCommand;
import com.rsa82.admin.SearchAdminRolesCommand;
import com.rsa82.admin.SearchGroupsCommand;
import com.rsa82.admin.SearchGroupsIterativeCommand;
import com.rsa82.admin.SearchPrincipalsCommand;
import com.rsa82.admin.SearchPrincipalsIterativeCommand;
import com.rsa82.admin.SearchRealmsCommand;
import com.rsa82.admin.SearchSecurityDomainCommand;
import com.rsa82.admin.UnlinkAdminRolesPrincipalsCommand;
import com.rsa82.admin.UnlinkGroupPrincipalsCommand;
import com.rsa82.admin.UpdateGroupCommand;
import com.rsa82.admin.UpdatePrincipalCommand;
import com.rsa82.admin.data.AdminRoleDTO;
import com.rsa82.admin.data.AdminRoleDTOBase;
import com.rsa82.admin.data.AttributeDTO;
import com.rsa82.admin.data.GroupDTO;
import com.rsa82.admin.data.IdentitySourceDTO;
import com.rsa82.admin.data.ModificationDTO;
import com.rsa82.admin.data.PrincipalDTO;
import com.rsa82.admin.data.RealmDTO;
import com.rsa82.admin.data.SecurityDomainDTO;
import com.rsa82.admin.data.SecurityDomainHierarchyDTO;
import com.rsa82.admin.data.UpdateGroupDTO;
import com.rsa82.admin.data.UpdatePrincipalDTO;
import com.rsa82.authmgr.admin.tokenmgt.ClearPinsCommand;
import com.rsa82.authmgr.admin.tokenmgt.GetNextAvailableTokenCommand;
import com.rsa82.authmgr.admin.tokenmgt.LinkTokensWithPrincipalCommand;
import com.rsa82.authmgr.admin.tokenmgt.ListTokensByPrincipalCommand;
import com.rsa82.authmgr.admin.tokenmgt.LookupTokenCommand;
import com.rsa82.authmgr.admin.tokenmgt.UnlinkTokensFromPrincipalsCommand;
import com.rsa82.authmgr.admin.tokenmgt.UpdateTokenCommand;
import com.rsa82.authmgr.admin.tokenmgt.data.ListTokenDTO;
import com.rsa82.authmgr.admin.tokenmgt.data.TokenDTO;
import com.rsa82.authn.AuthenticationCommandException;
import com.rsa82.authn.InvalidLoginCommandException;
import com.rsa82.authn.LoginCommand;
import com.rsa82.authn.data.AbstractParameterDTO;
import com.rsa82.authn.data.FieldParameterDTO;
import com.rsa82.command.CommandException;
import com.rsa82.command.exception.ConcurrentUpdateException;
import com.rsa82.command.exception.DataNotFoundException;
import com.rsa82.command.exception.DuplicateDataException;
import com.rsa82.command.exception.InsufficientPrivilegeException;
import com.rsa82.command.exception.InvalidArgumentException;
import com.rsa82.command.exception.ObjectInUseException;
import com.rsa82.command.exception.ValidationException;
import com.rsa82.common.search.Equal;
import com.rsa82.common.search.Filter;
import com.rsa82.common.search.FilterHelper;
import com.rsa82.common.search.Simple;
import com.rsa82.ims.common.IMSGUID;
import com.rsa82.session.LogoutCommand;
import com.rsa82.webservice.CommandServerServiceLocator;
import com.rsa82.webservice.CommandServerSoapBindingStub;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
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
 * Every operation reads and rewrites the same plain fields (session id, resolved domain objects,
 * paging cursor) without synchronization, so calls on one instance have to run one at a time.
 */
public class RSA82WSClient implements RSAWSInterface {
	/**
	 * One static commons-logging log serves all instances; every call site checks isDebugEnabled
	 * or isErrorEnabled first, so the message strings are only built when that level is on.
	 */
	private static Log _log = LogFactory.getLog(RSA82WSClient.class);
	/**
	 * Source of the connection settings, page size, sub-domain flag and the account and group
	 * schemas; login and the paging methods read it again on every call instead of caching the
	 * values.
	 */
	private ConnectorConfig  appConfig;
	private String _host = null;
	private String _port = null;
	private String _adminUser = null;
	private String _adminPassword = null;
	private String _cmdClientUser = null;
	private String _cmdClientPassword = null;
	/**
	 * Filled from configuration in login; a null security domain name means the realm's top-level
	 * domain, and verifyDomain then replaces the null with the top-level domain's name.
	 */
	private String _realmName = null;
	private String _identitySourceName = null;
	private String _securityDomainName = null;
	/**
	 * Resolved by verifyDomain. It scopes user and group searches, and it is the domain given to
	 * accounts and groups created without a securityDomain item.
	 */
	private SecurityDomainDTO _securityDomain = null;
	/**
	 * The realm's top-level domain; getAllChildSecurityDomains uses it as the hierarchy root,
	 * lookupRoleGuid searches admin roles in it, and getEntitlements compares it with
	 * _securityDomain to pick its group-filtering mode.
	 */
	private SecurityDomainDTO _topLevelDomain = null;
	/**
	 * Identity source matched by name in verifyDomain; nearly every command sends its guid, so it
	 * must be set by a service-account login before any read or write.
	 */
	private IdentitySourceDTO _idSource = null;
	/**
	 * Recreated on every login; it carries the command-client credentials at the transport level,
	 * while the admin or end user is identified by the session id passed with each command.
	 */
	CommandServerSoapBindingStub binding = null;
	/**
	 * Null means no session; logout resets it, and most public methods test it to decide whether
	 * to call login(null, null) first.
	 */
	String _sessionid = null;
	/**
	 * Page size for the iterative searches; getAccounts and getGroups reset it to 100 and then
	 * override it from the "pageSize" setting on each call.
	 */
	private int _pageSize = 100;
	private boolean bSearchSubDomains = false;
	/**
	 * Stays true until a paging call receives an empty page; isMoreEntities exposes it to the
	 * caller that drives the paging loop.
	 */
	private boolean m_bMoreEntity = true;
	private int m_nEntityPage;
	private Iterator<Map<String,Object>> it = null;
	/**
	 * Last page returned by getAccounts; the next getAccounts call clears this same map in place
	 * before building a new one.
	 */
	private Map<String,Map<String,Object>>_accountsMap = null;
	private Map<String,Map<String,Object>>_groupsMap = null;
	/**
	 * True until the first page of an iterative search has been fetched; getAccounts and getGroups
	 * both read and clear it, together with searchContextId.
	 */
	private boolean m_bStartpoint = true;
	/**
	 * Server-side cursor of the running iterative search; the page that comes back empty ends it
	 * on the server and sets this back to null.
	 */
	private String searchContextId = null;
	/**
	 * Lazily built cache of the configured domain and all its descendant domain names, used by
	 * getEntitlements to filter groups; cleanUp drops it.
	 */
	private List<String> _secDomainHierarchyList = null;
	/**
	 * Attribute names shared by the schema, the result maps and incoming Items; every comparison
	 * against them uses equalsIgnoreCase.
	 */
	public static final String ATTR_USERID = "userID";
	public static final String ATTR_FIRSTNAME = "firstName";
	public static final String ATTR_MIDDLENAME = "middleName";
	public static final String ATTR_LASTNAME = "lastName";
	public static final String ATTR_EMAIL = "email";
	public static final String ATTR_GROUPS = "groups";
	public static final String ATTR_ROLES = "roles";
	public static final String ATTR_NOTES = "notes";
	public static final String ATTR_GUID = "guid";
	public static final String ATTR_CERTIFICATE_DN = "certificateDN";
	public static final String ATTR_START_DATE = "accountStartDate";
	public static final String ATTR_EXPIRE_DATE = "accountExpireDate";
	public static final String ATTR_LAST_LOGIN = "lastLogin";
	public static final String ATTR_LAST_MODIFIED_BY = "lastModifiedBy";
	public static final String ATTR_LAST_MODIFIED_ON = "lastModifiedOn";
	/**
	 * Written to the server inverted, as ENABLE_FLAG = !value, by setUserAttributes.
	 */
	public static final String ATTR_ACCOUNT_DISABLED = "IIQDisabled";
	public static final String ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON = "forceChangePassword";
	/**
	 * ATTR_PASSWORD is the Item name used by create and update, while ATTR_PASSWD and
	 * ATTR_PASSCODE below are option keys read only by loginWithOption to choose the login method.
	 */
	public static final String ATTR_PASSWORD = "*password*";
	public static final String ATTR_PASSWD = "password";
	public static final String ATTR_PASSCODE = "passcode";
	public static final String ATTR_SEC_DOMAIN = "securityDomain";
	public static final String ATTR_ID_SRC = "identitySource";
	
	/**
	 * Extended attribute that setUserAttributes writes under this exact name instead of mapping it
	 * to a core field.
	 */
	public static final String ATTR_MOBILE_NUMBER = "Mobile Number";
	
	/**
	 * Only groupName is read by createGroup and updateGroup, where it maps to the group's NAME
	 * field.
	 */
	public static final String GROUP_ATTR_NAME = "groupName";
	public static final String GROUP_ATTR_ROLE = "GroupRole";
	public static final String GROUP_ATTR_OWNERS = "GroupOwners";
	public static final String GROUP_ATTR_SERVICES = "GroupServices";
	
	/**
	 * Item names that updateUser routes to updateTokenPIN rather than to attribute modifications.
	 */
	public  static final String ARG_TOKEN_PIN = "tokenPIN";
	public static final String ARG_TOKEN_SERIAL_NUMBER = "tokenSerialNumber";
	
	/**
	 * Chooses the getEntitlements branch: GROUP returns group guids, ROLE returns admin role
	 * names.
	 */
	public enum ENTITLEMENT_TYPE {
        GROUP,
        ROLE
    }

	
	/**
	 * Makes no connection; init only resets the paging fields, and the first operation that finds
	 * no session performs the login.
	 */
	public RSA82WSClient(ConnectorConfig config) throws Exception {
		this.appConfig = config;
		// Set up the application
		init();
	}
	
	/**
	 * Same setup as the single-argument constructor.
	 */
	public RSA82WSClient(ConnectorConfig config,eldevan.Log logger) throws Exception {
		this.appConfig = config;
		// Set up the application
		init();
	}

	/**
	 * Ends the session if one is open and drops the cached page maps and the domain hierarchy
	 * list, so a later getEntitlements rebuilds the hierarchy from the server.
	 */
	public void cleanUp()
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering  cleanUp");
		try {
			// Logging out comes first because it needs the binding and the session id, which the
			// remaining steps do not touch.
			if (null != _sessionid)
			   logout();
			// Only non-empty maps are cleared and set to null; an empty map is left as it is.
			if(null != _accountsMap && _accountsMap.size()>0)
			{
				_accountsMap.clear();
				_accountsMap = null;
			}
			if(null != _groupsMap && _groupsMap.size()>0)
			{
				_groupsMap.clear();
				_groupsMap = null;
			}

			if (null != _secDomainHierarchyList && _secDomainHierarchyList.size() > 0) {
				_secDomainHierarchyList.clear();
				_secDomainHierarchyList = null;
			}
			
		} catch (Exception e) {
			if(_log.isErrorEnabled())
		         _log.error("Exception Occured",e);  
		}
		if(_log.isDebugEnabled())
            _log.debug("Exiting  cleanUp");
	}
	
	/*
	 * Looks up the configured realm, security domain and identity source
	 */
	private void verifyDomain() throws ConnectorException {
		// Resolves _topLevelDomain, _securityDomain and _idSource for the current session. Login
		// runs it only for service-account logins, and any failure ends as a ConnectorException
		// from the catch at the bottom.
		if(_log.isDebugEnabled())
            _log.debug("Entering  verifyDomain");
		// The realm search uses an equality filter on the core attribute "name".
		SearchRealmsCommand searchRealmCmd = new SearchRealmsCommand();
		
		try {
			Simple simple = new Simple();
			simple.setCore(true);
			simple.setType(new Equal());
			simple.setAttr("name");
			// With a security domain configured, the realm is searched by the configured realm
			// name. Without one, the literal "SystemDomain" is searched, and the top-level name
			// check below still requires it to equal the configured realm name, ignoring case.
			if(_securityDomainName!=null)
			{
				simple.setValue(_realmName);
			}
			else
			{
				simple.setValue("SystemDomain");
			}

			Filter filter = new Filter();
			filter.setComp(simple);
			searchRealmCmd.setFilter(filter);
			SearchRealmsCommand resultCmd = null;

			try {
				resultCmd = (SearchRealmsCommand) binding.executeCommand(_sessionid, searchRealmCmd);
			}
			catch (CommandException exception) {
				if(_log.isDebugEnabled())
		            _log.debug("Command  Exception during SearchRealmsCommand execution: " + exception);
				throw new ConnectorException(exception);
			}
			catch (RemoteException exception) {
				if(_log.isDebugEnabled())
		            _log.debug("Remote  Exception during SearchRealmsCommand execution: " + exception);
				throw new ConnectorException(exception);
			}

			// An empty result means the filter matched no realm, which is reported with the
			// configured realm name.
			RealmDTO realms[] = resultCmd.getRealms();
			if (realms.length == 0)
			{
				throw new ConnectorException("Could not find the realm: " + _realmName);
			}

			// Each returned realm overwrites the resolved fields. Its top-level domain must carry
			// the configured realm name, ignoring case, or the whole lookup fails.
			for (int i = 0; i <realms.length; ++i) {
				_topLevelDomain = realms[i].getTopLevelSecurityDomain();
				if (!_topLevelDomain.getName().equalsIgnoreCase(_realmName)) {
					throw new ConnectorException("Could not find the realm: " + _realmName);
				}
				if(_log.isDebugEnabled())
		            _log.debug("Found Realm: " + _realmName);

				/*
				 * Find the security domain
				 */
				if (_securityDomainName == null) { //root level domain i.e use all accounts as per the user source
					// The top-level domain's name is copied into _securityDomainName, so later log
					// lines and getEntitlements' fallback list see a real name instead of null.
					_securityDomain = _topLevelDomain;
					_securityDomainName = _topLevelDomain.getName();
					if(_log.isDebugEnabled())
	                    _log.debug("Using Top level security domain: " + _securityDomainName);
				}
				else if(_securityDomainName!=null) {
					/*
					 * Case for sub-domain
					 */
					if (_securityDomainName.equalsIgnoreCase(_realmName)) {
						// A domain named like the realm is the top-level domain itself and needs
						// no extra remote lookup; any other name goes through
						// lookupSecurityDomain, which throws when the name is not found.
						_securityDomain = _topLevelDomain;
						if(_log.isDebugEnabled())
		                    _log.debug("Found Top level security domain: " + _securityDomainName);
					} 
					else {
						_securityDomain = lookupSecurityDomain(_securityDomainName);
					}
				}
				
				if (_securityDomain == null){
					throw new ConnectorException("Could not find the security domain: " + _securityDomainName);
				}
				
				// The identity source must belong to this realm; the names are compared ignoring
				// case, and the first match ends the scan.
				IdentitySourceDTO idSources[] = realms[i].getIdentitySources();

				for (int j = 0; j < idSources.length; ++j) {

					if (!idSources[j].getName().equalsIgnoreCase(_identitySourceName))
					{
					
						continue;
					}
					else
					{
						_idSource = idSources[j];
						if(_log.isDebugEnabled())
		                    _log.debug("Found identitySource: " + _identitySourceName);
						break;
					}
				}

				if (_idSource == null) { //Identity source match is a mandatory criteria
					throw new ConnectorException("Could not find the identity Source: " + _identitySourceName);
				}

			}

		} 
		catch (Exception e) {
			// Every exception, including the ConnectorExceptions raised above for missing realm,
			// domain or source, is wrapped once more in a ConnectorException.
			if(_log.isErrorEnabled())
                _log.error("Caught Exception in verifyDomain: ",e);
			throw new ConnectorException(e);
		}
		if(_log.isDebugEnabled())
            _log.debug("Exiting  verifyDomain");
	}
	
	/**
	 * Sends a LogoutCommand for the current session and clears _sessionid on success. Errors are
	 * only logged, and in that case _sessionid keeps its value, so the next operation sees a
	 * session and skips login. With no session it does nothing, so a second logout after another
	 * one is harmless.
	 */
	public void logout(){
		if(_log.isDebugEnabled())
            _log.debug("Entering  logout");
		try
		{
			if (_sessionid != null) {
				LogoutCommand cmd = new LogoutCommand();
				cmd.setSessionIds(new String[]{_sessionid});
				cmd = (LogoutCommand)binding.executeCommand(_sessionid, cmd);
				if(_log.isDebugEnabled())
                    _log.debug("Logout  Successfull");
				_sessionid = null;
			}
		}
		catch(Exception e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught Exception during logout",e);
		}
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting  logout");		
	}

	/*
	 * Logs in to the RSA command server, with the given credentials or with
	 * the configured admin credentials when they are null
	 */
	public String login(String userName, String password) throws AuthenticationFailedException {
		// Returns the logged-in principal's guid. Service-account logins (both arguments null)
		// also run verifyDomain; user logins leave the resolved domain fields as the last service
		// login set them.
		if(_log.isDebugEnabled())
    		_log.debug("Entering  login");
		
		// Configuration is read again on every login, so changed settings take effect at the next
		// session without building a new client.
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
		
		// Default timeout handed to the binding stub's setTimeout, overridable through
		// "bindingTimeOut".
		Integer bindingTimeOut = 60000;
		
		// The security domain and the sub-domain flag are optional; every other connection,
		// credential and scope setting must be present.
		if (_host == null || _port == null || 
			_adminUser == null || _adminPassword == null || 
			_cmdClientUser == null || _cmdClientPassword == null || 
			_realmName == null || _identitySourceName == null)
		{
			if(_log.isDebugEnabled())
	    		_log.debug("Required Parameters are missing");
			throw new ConnectorException("Mandatory fields are missing.");
		}
		
		
		// An Integer or a String value replaces the default; other types are ignored. This block
		// sits outside the try below, so a non-numeric string makes parseInt's
		// NumberFormatException leave login unwrapped.
		Object oTime = appConfig.getAttribute("bindingTimeOut");
		if (oTime != null) {
			
			if (oTime instanceof Integer) {
				
				bindingTimeOut = ((Integer) oTime).intValue();
			} else if (oTime instanceof String) {
				bindingTimeOut = Integer.parseInt(oTime.toString());
				
			} 
		}

		/*
		 * Going to create a binding here, using the stubs generated using ws
		 */
		try {
			CommandServerServiceLocator csl = new CommandServerServiceLocator();
			// The endpoint is always HTTPS on the configured host and port, at the fixed
			// CommandServer service path.
			String url = "https://" + _host + ":" + _port + "/ims-ws/services/CommandServer";
			csl.setCommandServerEndpointAddress(url);
			binding = (CommandServerSoapBindingStub) csl.getCommandServer();
			// The stub's own username and password are the command-client account, separate from
			// the admin or user credentials sent in the LoginCommand below.
			binding.setUsername(_cmdClientUser);
			binding.setPassword(_cmdClientPassword);
			// Keeps the HTTP session between calls on this stub, so the session id and transport
			// session stay paired.
			binding.setMaintainSession(true);
			binding.setTimeout(bindingTimeOut.intValue());
		}	
		catch (ServiceException e) {
			if(_log.isErrorEnabled())
    			_log.error("Caught Exception while binding to command server" + e.getMessage(),e);
			throw new ConnectorException(e);
		}

		// The server tells the two login parameters apart by their prompt keys, not by their order
		// in the array.
		FieldParameterDTO usernameField = new FieldParameterDTO();
		FieldParameterDTO passwordField = new FieldParameterDTO();

		try {
			/*
			 * Construct Admin User For Authentication
			 */
			if(userName==null)
				usernameField.setValue(_adminUser);			
			else
				usernameField.setValue(userName);			
			usernameField.setPromptKey("AUTHENTICATIONSERVICE_PRINCIPALID");
			// User name and password fall back to the admin values independently, so login(user,
			// null) would pair the given user with the admin password.
			if(password==null)
				passwordField.setValue(_adminPassword);
			else
				passwordField.setValue(password);
			
			passwordField.setPromptKey("PASSWORD_CREDENTIAL");
			
			/*
			 * Login to RSA server and create a session
			 */
			LoginCommand cmd = new LoginCommand();
			cmd.setAuthenticationMethodId("RSA_Password");
			cmd.setParameters(new AbstractParameterDTO[] {usernameField, passwordField});
			// A null session id is passed because no session exists before the login command.
			cmd = (LoginCommand) binding.executeCommand(null, cmd);
			// An in-progress login whose step is the change-password step means an expired
			// password. The session id is kept and ExpiredPasswordException is raised, so
			// _sessionid is non-null when the caller catches it. Other in-progress steps fall
			// through to the success branch.
			if (cmd.getAuthenticationState() != null && cmd.getAuthenticationState().equalsIgnoreCase("in_progress")) 
			{
				if (cmd.getAuthenticationStep().equalsIgnoreCase("IMSPASSWORD_CHANGE_PASSWORD_USER")) 
				{
					_sessionid = cmd.getSessionId();
					if(_log.isDebugEnabled())
		    			_log.debug("Password expired for User : " + userName);
					throw new ExpiredPasswordException(userName);
				}
			}
			
			// A missing or "failed" state is reported with the server's message key; any other
			// state counts as success, but only if a session id came back.
			if (cmd.getAuthenticationState() == null || cmd.getAuthenticationState().equalsIgnoreCase("failed")) 
			{
				if(_log.isErrorEnabled())
		    		_log.error("Failed to login with given credentials: " + cmd.getMessage().getKey());
				throw new AuthenticationFailedException("Failed to login: " + cmd.getMessage().getKey());
			}
			else
			{
				_sessionid = cmd.getSessionId();
				
				if (_sessionid == null)
					throw new ConnectorException("Failed to get the session ID");
				
				if(_log.isDebugEnabled())
		    		_log.debug("Session ID : " + _sessionid);
			}
			
			// The guid is returned to callers such as authenticate, which otherwise look it up by
			// user ID.
			prinicipalGuid = cmd.getPrincipalGuid();
			if(_log.isDebugEnabled())
	    		_log.debug("user Guid of logged-in user: " + prinicipalGuid);

			/*
			 * A login with both user name and password given skips the domain verification
			 */
			if(userName!=null && password!=null)
			{
				if (_log.isDebugEnabled())
					_log.debug("Exiting  login");
				return prinicipalGuid;
			}
			
			// Only service-account logins reach this point, because a login with both user name
			// and password given has already returned.
			if (_sessionid != null)
			{
				verifyDomain();
			}
		}
		
		catch (AuthenticationCommandException exception) {
			// Authentication command failures become AuthenticationFailedException with the
			// server's message key. ExpiredPasswordException passes through unchanged, other
			// command failures become ConnectorException with the message key, and remote or
			// unexpected errors are wrapped whole.
			if(_log.isErrorEnabled())
	    		_log.error("Caught AuthenticationCommandException : " + exception.getMessage1(),exception);
			throw new AuthenticationFailedException(exception.getMessageKey());			
		}
		catch (ExpiredPasswordException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Caught ExpiredPasswordException : " + exception.getMessage(),exception);
			throw exception;			
		}
		catch (InvalidLoginCommandException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Caught InvalidLoginCommandException : " + exception.getMessage1(),exception);
			throw new AuthenticationFailedException(exception.getMessageKey());			
		}
		catch (CommandException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Command  Exception: " + exception.getMessage1(),exception);
			throw new ConnectorException(exception.getMessageKey());
		}
		catch (RemoteException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Remote  Exception: " + exception.getMessage(),exception);
			throw new ConnectorException(exception);
		}
		catch (Exception e) {
			if(_log.isErrorEnabled())
	    		_log.error("Unhandled  Exception: " + e.getMessage(),e);
			throw new ConnectorException(e);
		}
		
		if (_log.isDebugEnabled())
			_log.debug("Exiting  login");
		
		return prinicipalGuid;
	}
	
	/*
	 * Logs in to the RSA command server with the user's password or passcode
	 * given in the options
	 */
	public String loginWithOption(String userName, Map<String, Object> options) throws AuthenticationFailedException {
		// Authenticates an end user with a password or a token passcode taken from options, and
		// returns the principal guid reported by the server. It reads only the endpoint and
		// command-client settings and never calls verifyDomain, so the domain fields keep their
		// earlier values.
		if(_log.isDebugEnabled())
    		_log.debug("Entering  login with options");
		
		_host = appConfig.getString("host");
		_port = appConfig.getString("port");
		_cmdClientUser = appConfig.getString("cmdClientUser");
		_cmdClientPassword = appConfig.getString("cmdClientPassword");
		String prinicipalGuid = null;
		
		Integer bindingTimeOut = 60000;
		
		if (_host == null || _port == null ||  
			_cmdClientUser == null || _cmdClientPassword == null)
		{
			if(_log.isDebugEnabled())
	    		_log.debug("Required Parameters are missing");
			throw new ConnectorException("Mandatory fields are missing.");
		}
		
		
		Object oTime = appConfig.getAttribute("bindingTimeOut");
		if (oTime != null) {
			
			if (oTime instanceof Integer) {
				
				bindingTimeOut = ((Integer) oTime).intValue();
			} else if (oTime instanceof String) {
				bindingTimeOut = Integer.parseInt(oTime.toString());
				
			} 
		}

		/*
		 * Going to create a binding here, using the stubs generated using ws
		 */
		try {
			CommandServerServiceLocator csl = new CommandServerServiceLocator();
			String url = "https://" + _host + ":" + _port + "/ims-ws/services/CommandServer";
			csl.setCommandServerEndpointAddress(url);
			binding = (CommandServerSoapBindingStub) csl.getCommandServer();
			binding.setUsername(_cmdClientUser);
			binding.setPassword(_cmdClientPassword);
			binding.setMaintainSession(true);
			binding.setTimeout(bindingTimeOut.intValue());
		}	
		catch (ServiceException e) {
			if(_log.isErrorEnabled())
    			_log.error("Caught Exception while binding to command server" + e.getMessage(),e);
			throw new ConnectorException(e);
		}

		FieldParameterDTO usernameField = new FieldParameterDTO();
		FieldParameterDTO passwordField = new FieldParameterDTO();

		try {
			/*
			 * Construct User For Authentication
			 */
			usernameField.setValue(userName);			
			usernameField.setPromptKey("AUTHENTICATIONSERVICE_PRINCIPALID");
			
			/*
			 * Login to RSA server and create a session
			 */
			LoginCommand cmd = new LoginCommand();
			
			// A null options map is rejected before anything is sent, because the credential can
			// only come from it.
			if (options == null)
				throw new ConnectorException("One or more Credentials to authenticate: " + userName + " are missing!!!");
			
			// A "passcode" key selects the token passcode method with the passcode prompt key, and
			// a "password" key selects the password method. Keys are matched ignoring case. If
			// both are present, the one iterated last wins; if neither is, the command has no
			// method id and an empty password field.
			for (String attr : options.keySet())
			{
				if (attr.equalsIgnoreCase(ATTR_PASSCODE))
				{
					passwordField.setValue((String) options.get(attr));
					
					passwordField.setPromptKey("ACEPROXY_PASSCODE");
					
					cmd.setAuthenticationMethodId("SecurID_Native");
				}
				else if (attr.equalsIgnoreCase(ATTR_PASSWD))
				{
					passwordField.setValue((String) options.get(attr));
					
					passwordField.setPromptKey("PASSWORD_CREDENTIAL");
					
					cmd.setAuthenticationMethodId("RSA_Password");
				}
			}
			
			cmd.setParameters(new AbstractParameterDTO[] {usernameField, passwordField});

			cmd = (LoginCommand) binding.executeCommand(null, cmd);
			if (cmd.getAuthenticationState() != null && cmd.getAuthenticationState().equalsIgnoreCase("in_progress")) 
			{
				if (cmd.getAuthenticationStep().equalsIgnoreCase("IMSPASSWORD_CHANGE_PASSWORD_USER")) 
				{
					_sessionid = cmd.getSessionId();
					if(_log.isDebugEnabled())
		    			_log.debug("Password expired for User : " + userName);
					throw new ExpiredPasswordException(userName);
				}
			}
			
			if (cmd.getAuthenticationState() == null || cmd.getAuthenticationState().equalsIgnoreCase("failed")) 
			{
				if(_log.isErrorEnabled())
		    		_log.error("Failed to login with given credentials: " + cmd.getMessage().getKey());
				throw new AuthenticationFailedException("Failed to login: " + cmd.getMessage().getKey());
			}
			else
			{
				_sessionid = cmd.getSessionId();
				
				if (_sessionid == null)
					throw new ConnectorException("Failed to get the session ID");
				
				if(_log.isDebugEnabled())
		    		_log.debug("Session ID : " + _sessionid);
			}
			
			prinicipalGuid = cmd.getPrincipalGuid();
			if(_log.isDebugEnabled())
	    		_log.debug("user Guid of logged-in user: " + prinicipalGuid);
		}
		
		catch (AuthenticationCommandException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Caught AuthenticationCommandException : " + exception.getMessage1(),exception);
			throw new AuthenticationFailedException(exception.getMessageKey());			
		}
		catch (ExpiredPasswordException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Caught ExpiredPasswordException : " + exception.getMessage(),exception);
			throw exception;			
		}
		catch (InvalidLoginCommandException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Caught InvalidLoginCommandException : " + exception.getMessage1(),exception);
			throw new AuthenticationFailedException(exception.getMessageKey());			
		}
		catch (CommandException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Command  Exception: " + exception.getMessage1(),exception);
			throw new ConnectorException(exception.getMessageKey());
		}
		catch (RemoteException exception) {
			if(_log.isErrorEnabled())
	    		_log.error("Remote  Exception: " + exception.getMessage(),exception);
			throw new ConnectorException(exception);
		}
		catch (Exception e) {
			if(_log.isErrorEnabled())
	    		_log.error("Unhandled  Exception: " + e.getMessage(),e);
			throw new ConnectorException(e);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting  login with options");

		return prinicipalGuid;
	}
	
	/**
	 * Resets the iteration fields that the constructors rely on; m_bStartpoint and searchContextId
	 * are not touched here.
	 */
	public void init() throws Exception {
		if(_log.isDebugEnabled())
            _log.debug("Entering init");
		
	    try {
			it = null;
			m_bMoreEntity = true;
			m_nEntityPage = 1;
	    } catch (Exception e) {
            if(_log.isDebugEnabled())
                _log.debug("Exception occured : ", e);
            throw new ConnectorException(e);
        }
	    if(_log.isDebugEnabled())
            _log.debug("Exiting init");
	}
	
	/**
	 * Appends the names of the given domains and all their descendants in depth-first pre-order.
	 * For children A (with child A1) and B it adds A, A1, B.
	 */
	private void iterateSecurityDomains(SecurityDomainHierarchyDTO[] secDomainChildren)
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering iterateSecurityDomains");
		
		for (SecurityDomainHierarchyDTO securitySubDomainHierarchyDTO : secDomainChildren ){
			
			_secDomainHierarchyList.add(securitySubDomainHierarchyDTO.getName());
			
			SecurityDomainHierarchyDTO[] secSubDomainChildren = securitySubDomainHierarchyDTO.getChildren();
			
			if (secSubDomainChildren != null && secSubDomainChildren.length > 0 )
			{
				iterateSecurityDomains(secSubDomainChildren);
			}
		}
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting iterateSecurityDomains");
		
	}
	
	
	/**
	 * Fills _secDomainHierarchyList with the name of the domain whose guid is given and the names
	 * of all its descendants. Failures are only logged, which can leave the list empty.
	 */
	private void getAllChildSecurityDomains(String secDomainGuid) 
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering getAllChildSecurityDomains");
		GetSecurityDomainHierarchyCommand searchDomainHierarchyCmd;
		List<String> secList = new ArrayList<String>();
		// The list is created once and only appended to; getEntitlements calls this method only
		// while the list is still null.
		if(_secDomainHierarchyList == null)
			_secDomainHierarchyList = new ArrayList<String>();
		
		try 
		{
			searchDomainHierarchyCmd = new GetSecurityDomainHierarchyCommand();

			// The hierarchy is always fetched from the top-level domain; the argument is only used
			// to find the matching node.
			searchDomainHierarchyCmd.setGuid(_topLevelDomain.getGuid());
				
			searchDomainHierarchyCmd = (GetSecurityDomainHierarchyCommand) binding.executeCommand(_sessionid, searchDomainHierarchyCmd);
				
			//Iterate through the sub-domains of the top level domain to find the desired domain.
			// Its own sub-domains are then collected recursively
			if (searchDomainHierarchyCmd != null) {
				SecurityDomainHierarchyDTO secDomainHierarchyDTO = searchDomainHierarchyCmd.getDomainHierarchy();
				
				if (secDomainHierarchyDTO != null) {
					
					SecurityDomainHierarchyDTO[] secDomainChildren = secDomainHierarchyDTO.getChildren();
					
					// Only direct children of the top-level domain are compared with the requested
					// guid. A domain nested deeper finds no match here, which leaves the list
					// empty, and getEntitlements then falls back to the configured domain name
					// alone.
					for (SecurityDomainHierarchyDTO securityDomainHierarchyDTO : secDomainChildren ) 
					{
						if (securityDomainHierarchyDTO.getGuid().equalsIgnoreCase(secDomainGuid))
						{
							_secDomainHierarchyList.add(securityDomainHierarchyDTO.getName());
							
							iterateSecurityDomains(securityDomainHierarchyDTO.getChildren());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if(_log.isDebugEnabled())
				_log.debug("Exception during getting the domain hierarchy: " + e.getMessage(), e);
		}
		if(_log.isDebugEnabled())
            _log.debug("Exiting getAllChildSecurityDomains");
	}
 
	
	/**
	 * Finds a security domain by exact name anywhere under the realm and returns the first match;
	 * no match, or any failure, becomes a ConnectorException.
	 */
	public SecurityDomainDTO lookupSecurityDomain(String domainName) {
		if(_log.isDebugEnabled())
            _log.debug("Entering lookupSecurityDomain");
	
		SecurityDomainDTO secDomainDTO = null;
	
		try {
			SearchSecurityDomainCommand cmd = new SearchSecurityDomainCommand();
	
			// Set the Filter
			cmd.setFilter(FilterHelper.equal("name", domainName));
			// Limit 1 with base "*" and scope "sub" searches the whole domain tree and keeps only
			// the first match, so two domains with the same name in different branches cannot be
			// told apart.
			cmd.setLimit(1);
			cmd.setSearchBase("*");
			cmd.setSearchScope("sub");
			SearchSecurityDomainCommand resultCmd = null;
	
			try {
				resultCmd = (SearchSecurityDomainCommand) binding.executeCommand(_sessionid, cmd);
			}
			catch (CommandException exception) {
				if(_log.isDebugEnabled())
		            _log.debug("Command  Exception during SearchSecurityDomainCommand execution: " + exception);
				throw new ConnectorException(exception);
			}
			catch (RemoteException exception) {
				if(_log.isDebugEnabled())
		            _log.debug("Remote  Exception during SearchSecurityDomainCommand execution: " + exception);
				throw new ConnectorException(exception);
			}
			
			if (resultCmd.getSecurityDomains().length == 0) {
				if(_log.isDebugEnabled())
		           _log.debug("Could not find security domain " + domainName);
				throw new ConnectorException("Security domain <" + domainName + "> Not Found");
			}
	
			secDomainDTO = (SecurityDomainDTO) resultCmd.getSecurityDomains()[0];
			if(_log.isDebugEnabled())
	            _log.debug("Found child security domain " + domainName);
	
		} catch (Exception e) {
			// Everything, including the not-found ConnectorException above, is rethrown as a
			// ConnectorException carrying only the text of the original, without the original as
			// cause.
			throw new ConnectorException("Exception during child domain lookup: " + e);
		}
	
		if(_log.isDebugEnabled())
            _log.debug("Exiting lookupSecurityDomain");
	
		return secDomainDTO;
	}

	/**
	 * This method is to get all the attributes of the account to be read 
	 * from the connector.
	 */
	public Map<String,Object> readAccount(String nativeIdentifier)
	{
		// Returns one account's attribute map in the same shape as the paged reads. The identifier
		// may be a guid or a login user ID, and the session is always closed in the finally block.
		if(_log.isDebugEnabled())
            _log.debug("Entering  readAccount to get: " + nativeIdentifier);
		try{
			
			if (_sessionid == null)
				login(null,null);
			
			Map<String,Object> acct = null;
			PrincipalDTO user = null;
	    		
			// Identifiers starting with "ims." are treated as guids. Anything else is searched as
			// a login user ID and then replaced by the found guid, because populateAccountsMap
			// keys its result by guid. For example, "user1" resolves to its guid, which is then
			// the key looked up below.
			if (nativeIdentifier.startsWith("ims."))
			{
				user = getPrincipalDTO(nativeIdentifier);
			}
			else
			{
				user = getPrincipalDTOByUserID(nativeIdentifier);
				
				if (user != null)
					nativeIdentifier = user.getGuid();
			}
			
			if (user == null)
			{
				if (_log.isDebugEnabled())
					_log.debug("Could not get account with guid: " + nativeIdentifier);
				
				throw new ObjectNotFoundException(" for account: " + nativeIdentifier);
			}
			
			if (_log.isDebugEnabled())
				_log.debug("Got the account: " + user.getUserID() + "with Guid : " + user.getGuid());
 
			// Reuses the bulk mapper on a single principal, so this one read also fetches tokens,
			// groups and roles when the schema asks for them.
			PrincipalDTO userDTO[] = new PrincipalDTO[] {user};
      	
			// Fetch all the attributes for the account
			
			acct = populateAccountsMap(userDTO).get(nativeIdentifier) ;
	      	
			if (acct == null)
			{
				if (_log.isDebugEnabled())
					_log.debug("Could not fill atrributes for account with guid: " + nativeIdentifier);
				
				throw new ObjectNotFoundException(" for account: " + nativeIdentifier);
			}
			
			if (_log.isDebugEnabled())
					_log.debug("Exiting  readAccount");
	      	
			return acct;
            
        } catch (DataNotFoundException e) {
            if (_log.isErrorEnabled())
                _log.error("Group Not Found: ", e);
            throw new ObjectNotFoundException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        finally {
			// Logs out even when the session existed before the call, so whoever runs next must
			// log in again.
			logout();
		}
	}
	
	/**
	 * This method is to get all the attributes of the group to be read 
	 * from the connector.
	 */
	public Map<String, Object> readGroup(String nativeIdentifier) {
		
		// Reads one group by guid, using the same schema-driven mapping as getGroups, and always
		// logs out at the end.
		if(_log.isDebugEnabled())
            _log.debug("Entering  readGroup to get: " + nativeIdentifier);
		try{
			
			if (_sessionid == null)
				login(null,null);
			
			Map<String,Object> grp = null;
			GroupDTO groupDTO = null;
	    		
			// Only guids are accepted; unlike readAccount there is no lookup by name.
			groupDTO = getGroupDTO(nativeIdentifier);
	    			
			if (groupDTO == null)
			{
				if (_log.isDebugEnabled())
					_log.debug("There is no group with guid : " + nativeIdentifier);
			
				throw new ObjectNotFoundException(" for group: " + nativeIdentifier);
			}
			   
			// Fetch all the attributes for the group
			grp = (Map<String, Object>) populateGroupsMap(new GroupDTO[]{groupDTO}).get(nativeIdentifier) ;
			
			if (grp == null)
			{
				if (_log.isDebugEnabled())
					_log.debug("Could not fill atrributes for group with guid: " + nativeIdentifier);
			
				throw new ObjectNotFoundException(" for group: " + nativeIdentifier);
			}
			
			if (_log.isDebugEnabled())
				_log.debug("Exiting  readGroup");
			
			return grp;
            
        } catch (DataNotFoundException e) {
            if (_log.isErrorEnabled())
                _log.error("Group Not Found: ", e);
            throw new ObjectNotFoundException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        finally {
			logout();
		}
	}
		
	/**
	 * Reports whether the last getAccounts or getGroups call may have more pages; it turns false
	 * once a page comes back empty.
	 */
	public Boolean isMoreEntities() {
		return m_bMoreEntity;
	}
	
	/**
	 * Returns the next page of accounts, at most _pageSize of them, as maps keyed by guid. The
	 * caller keeps calling while isMoreEntities is true; the call that receives an empty page ends
	 * the server search and logs out.
	 */
	public Map<String, Map<String, Object>> getAccounts() {
		if(_log.isDebugEnabled())
            _log.debug("Entering getAccounts");
		SearchPrincipalsIterativeCommand srcPriItrCmd = null;
		PrincipalDTO[] principals = null;
		// The map returned by the previous call is emptied in place, so a caller must finish with
		// one page before asking for the next.
		if(_accountsMap!=null)
		{
			_accountsMap.clear();
		}
		try {
			
			if (_sessionid == null)
			{
				login(null,null);
			}
			
			if(appConfig!=null)
	        {
				// Page size falls back to 100 when "pageSize" is missing or not a number; for
				// example "abc" gives 100.
				String sizeOfPage = appConfig.getString("pageSize");
				_pageSize = 100;
	            if(null != sizeOfPage)
	           {
	        	   try
	        	   {
	        		   _pageSize = Integer.parseInt(sizeOfPage);
	            	}
	        	   catch(Exception e)
	            	{
	            		if(_log.isDebugEnabled())
	        	            _log.debug("parseInt Exception for pagesize ",e);
	            	}
	            }
	        
				bSearchSubDomains = appConfig.getBoolean("searchSubDomains");
				
				if(_log.isDebugEnabled())
		            _log.debug("SearchSubDomains is set to : "+Boolean.toString(bSearchSubDomains));
	        }
			
			srcPriItrCmd = new SearchPrincipalsIterativeCommand();
			srcPriItrCmd.setLimit(_pageSize);
			// Core and extended attributes are both requested, so populateAccountsMap can copy
			// extended values without another lookup.
			srcPriItrCmd.setAttributeMask(new String[] {"ALL_ATTRIBUTES","ALL_EXTENDED_ATTRIBUTES"});
			srcPriItrCmd.setSecurityDomainGuid(_securityDomain.getGuid());
			if(bSearchSubDomains)
			{
				srcPriItrCmd.setSearchSubDomains(true);
			}
			srcPriItrCmd.setIdentitySourceGuid(_idSource.getGuid());
			// The first page starts a new search with a login ID wildcard filter; later pages send
			// only the context id, and the server continues the search it already holds.
			if(m_bStartpoint)
			{
				srcPriItrCmd.setFilter(FilterHelper.startsWith("LOGINUID","*"));
			}
			else
			{
				if(_log.isDebugEnabled())
		            _log.debug("Setting the existing context id  "+searchContextId);
				srcPriItrCmd.setSearchContextId(searchContextId);
			}
			srcPriItrCmd = (SearchPrincipalsIterativeCommand) binding.executeCommand(_sessionid, srcPriItrCmd);
			
			principals = srcPriItrCmd.getPrincipals();
			
			// The context id is captured only from the first page; m_bStartpoint is cleared so the
			// following calls take the continuation branch.
			if(m_bStartpoint)
			{
				searchContextId = srcPriItrCmd.getSearchContextId();
				if(_log.isDebugEnabled())
		            _log.debug("Got the context id  1st time for account: "+searchContextId);
				m_bStartpoint = false;
			}
			_accountsMap = populateAccountsMap(principals);
			
			if(_log.isDebugEnabled())
		        _log.debug("Exiting getObjectsMap");
		}
		
		catch (Exception e) {
			if(_log.isDebugEnabled())
	            _log.debug("Caught Exception getObjectsMap" + e);
			throw new ConnectorException(e);
		}
		finally
		{
			// Runs even after an exception. An empty page ends the search on the server, marks
			// that no entities remain, drops the context id and logs out. A non-empty page keeps
			// paging open. A null page, left when an exception came before the search returned,
			// changes nothing.
			if( null != searchContextId)
			{
				if(principals!=null && principals.length == 0)
				{
					if(_log.isDebugEnabled())
			            _log.debug("Finished fetching users!!!");
					
					m_bMoreEntity = false;
					EndSearchPrincipalsIterativeCommand endSearch = null;
					try
					{
						endSearch = new EndSearchPrincipalsIterativeCommand();
						endSearch.setSearchContextId(searchContextId);
						endSearch = (EndSearchPrincipalsIterativeCommand)binding.executeCommand(_sessionid,endSearch);
					}
					catch(Exception e)
					{
						if(_log.isDebugEnabled())
				            _log.error("Exception while endSearch ",e);
					}
					
					searchContextId = null;
					endSearch = null;
					logout();
						
				}
				else if(principals!=null &&principals.length>0)
				{
					m_bMoreEntity = true;
				}
			}
		}
		
		return _accountsMap;
	}
	
	/**
	 * Pages through groups with the same protocol as getAccounts, but with a name wildcard filter
	 * and the group search commands. The two methods share m_bStartpoint, searchContextId and
	 * m_bMoreEntity, so a paging run of one must not be interleaved with the other.
	 */
	public Map<String, Map<String, Object>> getGroups() {
		if(_log.isDebugEnabled())
            _log.debug("Entering getGroups");
		GroupDTO[] groups = null;
		if(_groupsMap!=null)
		{
			_groupsMap.clear();
		}
		try {

			if (_sessionid == null)
			{
				login(null,null);
			}
			if(appConfig!=null)
	        {
				String sizeOfPage = appConfig.getString("pageSize");
				_pageSize = 100;
	            if(null != sizeOfPage)
	           {
	        	   try
	        	   {
	        		   _pageSize = Integer.parseInt(sizeOfPage);
	            	}
	        	   catch(Exception e)
	            	{
	            		if(_log.isDebugEnabled())
	        	            _log.debug("parseInt Exception for pagesize ",e);
	            	}
	            }
	        
				bSearchSubDomains = appConfig.getBoolean("searchSubDomains");
				
				if(_log.isDebugEnabled())
		            _log.debug("SearchSubDomains is set to : "+Boolean.toString(bSearchSubDomains));
	        }

			SearchGroupsIterativeCommand srcGrpItrCmd = null;
			srcGrpItrCmd = new SearchGroupsIterativeCommand();
			srcGrpItrCmd.setLimit(_pageSize);
			srcGrpItrCmd.setSecurityDomainGuid(_securityDomain.getGuid());
			if(bSearchSubDomains)
				srcGrpItrCmd.setSearchSubDomains(true);
			srcGrpItrCmd.setIdentitySourceGuid(_idSource.getGuid());
			if(m_bStartpoint)
			{
				srcGrpItrCmd.setFilter(FilterHelper.startsWith("NAME","*"));
			}
			else
			{
				if(_log.isDebugEnabled())
		            _log.debug("Setting the existing context id  "+searchContextId);
				srcGrpItrCmd.setSearchContextId(searchContextId);
			}

			srcGrpItrCmd = (SearchGroupsIterativeCommand)binding.executeCommand(_sessionid, srcGrpItrCmd);
			groups = srcGrpItrCmd.getGroups();
			
			if(m_bStartpoint)
			{
				searchContextId = srcGrpItrCmd.getSearchContextId();
				if(_log.isDebugEnabled())
		            _log.debug("Got the context id  1st timefor group: "+searchContextId);
				m_bStartpoint = false;
			}			
				// Groups are mapped through the "group" schema and keyed by guid.
				_groupsMap =  populateGroupsMap(groups);
			
		}
		catch (Exception e) {
			if(_log.isDebugEnabled())
	            _log.debug("Caught Exception during SearchGroupsIterativeCommand executeCommand " + e);
			// The original exception reaches the caller only as text in the message.
			throw new ConnectorException("Caught Exception during SearchGroupsIterativeCommand executeCommand " + e);
		}
		finally
		{
			if( null != searchContextId)
			{
				if(groups!=null && groups.length == 0)
				{
					if(_log.isDebugEnabled())
			            _log.debug("Finished fetching groups!!!");
					
					m_bMoreEntity = false;
					EndSearchGroupsIterativeCommand endSearch = null;
					try
					{
						endSearch = new EndSearchGroupsIterativeCommand();
						endSearch.setSearchContextId(searchContextId);
						endSearch = (EndSearchGroupsIterativeCommand)binding.executeCommand(_sessionid,endSearch);
					}
					catch(Exception ex)
					{
						if(_log.isDebugEnabled())
				            _log.error("Exception while group endSearch ",ex);
					}
					
					searchContextId = null;						
					endSearch = null;
					logout();
				}
				else if(groups!=null &&groups.length >0)
				{
					m_bMoreEntity = true;
				}
			}
			
		}
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting getGroups");
		
		return _groupsMap;
	     
	}
	
	/*
	 * Method to get the Entitlements of the Users
	 */
	private ArrayList<String> getEntitlements(String guid, ENTITLEMENT_TYPE type) throws ConnectorException {
		// Collects a principal's group guids or admin role names. For groups, the configured
		// domain and the "searchSubDomains" setting decide which of the principal's groups are
		// kept.
		if (_log.isDebugEnabled() )
			_log.debug("Entering getEntitlements");
		
		ArrayList<String> entList = new ArrayList<String>();
		GroupDTO[] groups = null;
		AdminRoleDTO[] roles = null;
		boolean bGetAllEntitlements = false;
		
		try {
			
			if (type == ENTITLEMENT_TYPE.GROUP) {
				// Get the Group Name based on the mode of configured "SearchSubDomains" parameter
				bSearchSubDomains = appConfig.getBoolean("searchSubDomains");
				
				// With sub-domain search on and a configured domain below the top level, groups
				// are kept only when their domain is the configured domain or one of its
				// descendants. For example, with D1 configured and D2 its child, the list is [D1,
				// D2]: a group in D2 is kept and a group in sibling D3 is dropped.
				if(bSearchSubDomains && !(_topLevelDomain.getGuid().equalsIgnoreCase(_securityDomain.getGuid())))
				{
					if (_secDomainHierarchyList == null)
					{
						getAllChildSecurityDomains(_securityDomain.getGuid());
						
						if ((_secDomainHierarchyList == null) || (_secDomainHierarchyList.isEmpty()))
						{
							_secDomainHierarchyList = new ArrayList<String>();
							_secDomainHierarchyList.add(_securityDomainName);
						}
					}
						
				}
				else if (bSearchSubDomains && _topLevelDomain.getGuid().equalsIgnoreCase(_securityDomain.getGuid()))
				{
					// With sub-domain search on at the top-level domain, every group the principal
					// belongs to is kept.
					bGetAllEntitlements = true;
				}
				
				GetPrincipalGroupsCommand getGroupsCmd = new GetPrincipalGroupsCommand();
	    
				getGroupsCmd.setGuid(guid);
				
				// The server query is scoped by identity source only, so the domain filtering in
				// the loop below runs on this side.
				getGroupsCmd.setIdentitySourceGuid(_idSource.getGuid());
				getGroupsCmd = (GetPrincipalGroupsCommand)binding.executeCommand(_sessionid, getGroupsCmd);

				groups = getGroupsCmd.getGroups();
	    		
				if (groups != null && groups.length > 0)
				{
					if (_log.isDebugEnabled())
						_log.debug("Total no of groups fetched: " + groups.length);
	    			   
					for (GroupDTO grpDTO : groups)
					{
						// In the hierarchy mode each group costs one extra domain lookup to get
						// its name. Without sub-domain search, only groups whose domain guid
						// equals the configured domain's guid are kept.
						if (bSearchSubDomains && !bGetAllEntitlements)
	    				{
	    					SecurityDomainDTO secDomainDTO = getSecurityDomainDTO(grpDTO.getSecurityDomainGuid());
	    					String domainName = secDomainDTO.getName();
	    					if(_log.isDebugEnabled())
	    						_log.debug("Fetched group: " + grpDTO.getName() + " From domain " + domainName);
								    					
	    					if (_secDomainHierarchyList.contains(domainName)) {
	    						entList.add(grpDTO.getGuid());
	    					}
	    				} else if (bSearchSubDomains && bGetAllEntitlements){
	    					
	    					entList.add(grpDTO.getGuid());
	    				} else if (!bSearchSubDomains && grpDTO.getSecurityDomainGuid().equalsIgnoreCase(_securityDomain.getGuid())) {
	    					//Put groups only from the domain selected in IIQ
	    					entList.add(grpDTO.getGuid());
	    				}
	    			}
	    		}
	    		else
	    		{
	    			if(_log.isDebugEnabled())
	    				_log.debug("No groups found");
	    		}
			} 

			// Roles are returned by name and are not filtered by domain.
			if (type == ENTITLEMENT_TYPE.ROLE) {
				GetPrincipalAdminRolesCommand getRolesCmd = new GetPrincipalAdminRolesCommand();
				 
				getRolesCmd.setGuid(guid);
				
				getRolesCmd = (GetPrincipalAdminRolesCommand)binding.executeCommand(_sessionid, getRolesCmd);
				roles = getRolesCmd.getAdminRoles();
				for(AdminRoleDTO adminRoleDTO :roles)
	    		{
					if (_log.isDebugEnabled())
						_log.debug("Fetched role: " + adminRoleDTO.getName());
					
	    			entList.add(adminRoleDTO.getName());
	    		}
			} 
		}  catch (DataNotFoundException e) {
            // A missing principal becomes ObjectNotFoundException carrying the server's fault
            // string; every other failure is wrapped in a ConnectorException.
            if (_log.isErrorEnabled())
                _log.error("account does not exist: ", e);
        
            throw new ObjectNotFoundException(e.getFaultString());
        } catch (Exception e) {
        	if(_log.isDebugEnabled())
                _log.error("Exception while getting Entitlements ",e);
            throw new ConnectorException(e);
        }
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting getEntitlements");
		
		return entList;	
	}
	
	/**
	 * Returns null when the lookup fails, after logging the error.
	 */
	public SecurityDomainDTO getSecurityDomainDTO(String strGuid) {
		if (_log.isDebugEnabled())
			_log.debug("Entering getSecurityDomainDTO");

		SecurityDomainDTO sdto = null;
	
		LookupSecurityDomainCommand sdmCmd = new LookupSecurityDomainCommand();
	
		sdmCmd.setGuid(strGuid);
	
		try {
			sdmCmd = (LookupSecurityDomainCommand)binding.executeCommand(_sessionid, sdmCmd);
			
			sdto = sdmCmd.getSecurityDomain();
			
			if(_log.isDebugEnabled())
	            _log.debug("Domain name is: " + sdto.getName());
			
		} catch (Exception e) {
			if(_log.isErrorEnabled())
                _log.error("Exception during getting security domain: " + e.getMessage(),e);
		}

		if(_log.isDebugEnabled())
            _log.debug("Exiting getSecurityDomainDTO");
		
		return sdto;
	}
	
	/**
	 * Returns the domain's name, or null when the lookup fails; populateAccountsMap and
	 * populateGroupsMap call it once per object whose schema has securityDomain.
	 */
	public String getSecurityDomainName(String strGuid) {
		if(_log.isDebugEnabled())
            _log.debug("Entering getSecurityDomainName");
		String domainName = null;
	
		LookupSecurityDomainCommand sdmCmd = new LookupSecurityDomainCommand();
	
		sdmCmd.setGuid(strGuid);
	
		try {
			sdmCmd = (LookupSecurityDomainCommand)binding.executeCommand(_sessionid, sdmCmd);
			
			SecurityDomainDTO sdto = sdmCmd.getSecurityDomain();
			
			domainName = sdto.getName();
			
			if(_log.isDebugEnabled())
	            _log.debug("Domain name is: " + domainName);
			
		} catch (Exception e) {
			if(_log.isErrorEnabled())
                _log.error("Exception during getting security domain: ",e);
		}
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting getSecurityDomainName");
		
		return domainName;
	}
	
	/**
	 * Returns the identity source name, or null on any failure.
	 */
	public String getIdentitySourceName(String strGuid) {
		if(_log.isDebugEnabled())
            _log.debug("Entering getIdentitySourceName");
		String idSourceName = null;
	
		LookupIdentitySourceCommand iscCmd = new LookupIdentitySourceCommand();
	
		iscCmd.setGuid(strGuid);
	
		try {
			iscCmd = (LookupIdentitySourceCommand)binding.executeCommand(_sessionid, iscCmd);
			
			IdentitySourceDTO sdto = iscCmd.getIdentitySource();
			
			idSourceName = sdto.getName();
			
			if(_log.isDebugEnabled())
	            _log.debug("Identity Source name is: " + idSourceName);
			
		} catch (Exception e) {
			if(_log.isErrorEnabled())
                _log.error("Exception during getting Identity Source ==> " ,e);
		}
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting getIdentitySourceName");
		
		return idSourceName;
	 }
	
	/**
	 * Turns the numeric token type into the label used in permission target strings; for example 2
	 * gives "KEYFOB", and any value outside 0 to 10 gives "UNKNOWN".
	 */
	public String tokenTypeToString(int tokenType)
	{
		switch (tokenType) 
		{
	       case 0:
	    	   return "STDCARD";

	       case 1:
	    	   return "PINPAD";

	       case 2:
	    	   return "KEYFOB";

	       case 3:
	    	   return "WATCH";

	       case 4:
	    	   return "SOFTID";

	       case 5:
	    	   return "SMARTID";

	       case 6:
	    	   return "MODEM";

	       case 7:
	    	   return "CRYPTO";

	       case 8:
	    	   return "PROTEUS";

	       case 9:
	    	   return "USBCOSMO";

	       case 10:
	    	   return "FLEXTOKEN";
	    	   
	       default:
	    	   return "UNKNOWN"; 
		}
	}
	
	/**
	 * Returns the tokens linked to the user, or null when the command result is null; any failure
	 * becomes a ConnectorException.
	 */
	private ListTokenDTO[] lookupAssignedTokens(String userGuid)
    {
		if(_log.isDebugEnabled())
           _log.debug("Entering lookupAssignedTokens");

      	ListTokenDTO[] tokenDTOs = null;
     	try
     	{
            ListTokensByPrincipalCommand listToknCmd = new ListTokensByPrincipalCommand();
            
            listToknCmd.setPrincipalId(userGuid);
            
            listToknCmd = (ListTokensByPrincipalCommand)binding.executeCommand(_sessionid, listToknCmd);
            
            if (listToknCmd != null)
            	tokenDTOs = listToknCmd.getTokenDTOs();
            else
            {
            	if(_log.isDebugEnabled())
        	           _log.debug("No token assigned to the user");
            }
     	}
     	catch (Exception e)
     	{
     		if(_log.isErrorEnabled())
     			_log.error("Caught Exception", e);
     		
     		throw new ConnectorException(e);
     	}
     	
     	if(_log.isDebugEnabled())
           _log.debug("Exiting lookupAssignedTokens");
     	
        return tokenDTOs;
   }
	
	/**
	 * Represents each assigned token as a Permission whose target reads, for example, "ENABLED
	 * token of TYPE KEYFOB which EXPIRES ON <date>, SERIAL NUMBER-<serial>", with rights
	 * "Assigned" and the token guid as annotation. Failures are logged, and the list built so far
	 * is returned.
	 */
	private List<Permission> getTokensAsPermissions(String userGuid) {
      if(_log.isDebugEnabled())
            _log.debug("Entering getTokensAsPermissions for user guid: " + userGuid);
  
      List<Permission> permList = null;
  
  	try {
  
  		permList = new ArrayList<Permission>();
  		String strTargetName = null;
  
  		ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);
  
              if( null != tokenDTOs) {
                  for (ListTokenDTO token: tokenDTOs) {
                      strTargetName = null;
                      
                      if(_log.isDebugEnabled())
                            _log.debug("Got token with Serial no: " + token.getSerialNumber());
  
                      if(token.isEnable())
                      {
                      	strTargetName = "ENABLED";
                      }
                      else
                      {
                      	strTargetName = "DISABLED";
                      }
  
                      strTargetName = strTargetName + " token of TYPE " + tokenTypeToString(token.getTokenType());
  
                      // A token with no expiration date fails here, and the catch below returns
                      // only the tokens handled before it.
                      strTargetName = strTargetName + " which EXPIRES ON " + converDateToString(token.getExpirationDate().getTime());
                      
                      strTargetName = strTargetName + ", SERIAL NUMBER-" + token.getSerialNumber();
  
                      Permission perm = new Permission();
  
                      perm.setTarget(strTargetName);
                      
                      perm.setRights("Assigned");
                      
                      // The annotation keeps the token guid next to the readable target text.
                      perm.setAnnotation(token.getGuid());
                      
                      permList.add(perm);
                      
                }
              }
  	} catch (Exception e) {
  		if(_log.isErrorEnabled())
  				_log.error("Exception during getToken ", e);
  	}
      if(_log.isDebugEnabled())
         _log.debug("Exiting getTokensAsPermissions");
  
      return permList;
  }

	/*
	 * This method populates the attributes of the user
	 */
	private Map<String, Map<String, Object>> populateAccountsMap(PrincipalDTO[] principals) 
	{
		// Builds one attribute map per principal, keyed by guid. The flags and, if enabled, the
		// token permissions come first, then extended attributes named in the schema, then one
		// entry for each schema attribute matching a known constant. Group and role attributes
		// make extra remote calls per principal, and their errors end the whole mapping.
		if(_log.isDebugEnabled())
            _log.debug("Entering populateAccountsMap");
		
		Map<String,Map<String,Object>> acctsMap  = new HashMap<String,Map<String,Object>>();
		Map<String,Object> acct = null;
		
		// The "account" schema decides what is fetched; with an empty attribute list each map only
		// holds the disabled and locked flags and any permissions.
		Schema schema = appConfig.getSchema("account");
		
		List<Schema.Attribute> schemaAttrList = schema.getAttributes(); 
		
		if (schemaAttrList.isEmpty()) {
			if(_log.isDebugEnabled())
		         _log.debug("Could not get the Schema attributes!!! " );
		}
		else {
			if(_log.isDebugEnabled())
	        _log.debug("Total schema attr: " + String.valueOf(schemaAttrList.size()) );
		}
	
		
		if(null != principals)
		{
			for(int i = 0; i<principals.length; ++i)
			{
				acct = new HashMap<String,Object>();
				
				String userName = (String)principals[i].getUserID();
				
				// These two flags are stored for every principal whatever the schema says;
				// "*disabled*" is the inverse of the server's enabled flag.
				acct.put("*disabled*", !principals[i].isEnabled());
				acct.put("*locked*", principals[i].isLockoutStatus());
				
				if (_log.isDebugEnabled())
					_log.debug("Calling populate for user ==> "+ userName +" having guid: " + principals[i].getGuid());
				
				// Permissions are stored only when the user has at least one token.
				if(schema.getIncludePermissions()) {
					if(_log.isDebugEnabled())
	                    _log.debug("Fetch the permission for: " + principals[i].getGuid());
					
					List<Permission> permList = getTokensAsPermissions(principals[i].getGuid());
					
					if (permList != null && permList.size() > 0) {
						acct.put("*permissions*", permList);
					}
				}
				
				// An extended attribute is copied only when the schema lists its exact name, and
				// it is always stored as a list of all its values.
				if (principals[i].getAttributes() != null && principals[i].getAttributes().length != 0)
            	{
            		//Put extended attributes
            		if(_log.isDebugEnabled())
                        _log.debug("Extracting extended attributes" );
            		
            		AttributeDTO[] extendenedAttrVals  = null;
            		extendenedAttrVals  = principals[i].getAttributes();
            		List<String> AttributeList = schema.getAttributeNames();
            		
		            for (int j=0;j<extendenedAttrVals.length;j++) {  
		            	// Only extended attributes that are in the schema
		            	if (AttributeList.contains(extendenedAttrVals[j].getName())) {
							if (_log.isDebugEnabled())
		            			_log.debug("Extended attribute found: " + extendenedAttrVals[j].getName() + "for User" + principals[i].getGuid());
		           
							acct.put(extendenedAttrVals[j].getName(), Arrays.asList(extendenedAttrVals[j].getValues()));
		            	}    	
	            	}	
            	}
				
				// Schema names are compared ignoring case, but values are stored under the
				// constant's spelling; a schema attribute "EMAIL" is stored as "email". Schema
				// names matching no constant add nothing here.
				for(Iterator schAttrIterator =(Iterator) schemaAttrList.iterator(); schAttrIterator.hasNext();)
				{
					
					Schema.Attribute mappedAttr = (Schema.Attribute) schAttrIterator.next();
					String attrName = mappedAttr.getName();
					
					if(_log.isDebugEnabled())
	                     _log.debug("Fetching Attribute " + attrName);
					
					
					if(attrName.equalsIgnoreCase(ATTR_GUID))
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getGuid());
						
						acct.put(ATTR_GUID, principals[i].getGuid());
					}
		            
					if(attrName.equalsIgnoreCase(ATTR_USERID))
					{
						acct.put(ATTR_USERID, userName);
					}
					if(attrName.equalsIgnoreCase(ATTR_LASTNAME))
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getLastName());
						
						acct.put(ATTR_LASTNAME, principals[i].getLastName());
					}
					if(attrName.equalsIgnoreCase(ATTR_FIRSTNAME))
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getFirstName());
						
						acct.put(ATTR_FIRSTNAME, principals[i].getFirstName());
					}
					if(attrName.equalsIgnoreCase(ATTR_MIDDLENAME))
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getMiddleName());
						
						acct.put(ATTR_MIDDLENAME, principals[i].getMiddleName());
					}
					if(attrName.equalsIgnoreCase(ATTR_EMAIL)	)
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getEmail());
						
						acct.put(ATTR_EMAIL, principals[i].getEmail());
					}
					if(attrName.equalsIgnoreCase(ATTR_CERTIFICATE_DN)	)
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getCertificateDN());
						
						acct.put(ATTR_CERTIFICATE_DN, principals[i].getCertificateDN());
					}
					// The schema's notes attribute is filled from the principal's description.
					if(attrName.equalsIgnoreCase(ATTR_NOTES))
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getGuid());
						
						acct.put(ATTR_NOTES, principals[i].getDescription());
					}
					// Date attributes are stored as text in converDateToString's format, which
					// getDate parses back; null dates are left out of the map.
					if(attrName.equalsIgnoreCase(ATTR_START_DATE))
					{
						Calendar cal = principals[i].getAccountStartDate();
						if(cal != null)
						{
							String temp = converDateToString(cal.getTime());
							if(_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_START_DATE,temp);
						}
					}
					if(attrName.equalsIgnoreCase(ATTR_EXPIRE_DATE))
					{
						Calendar cal = principals[i].getAccountExpireDate();
						if(cal != null)
						{
							String temp = converDateToString(cal.getTime());
							if(_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_EXPIRE_DATE,temp);
						}
					}
					if(attrName.equalsIgnoreCase(ATTR_LAST_LOGIN))
					{
						Calendar cal = principals[i].getLastLogin();
						if(cal != null)
						{
							String temp = converDateToString(cal.getTime());
							if(_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_LAST_LOGIN,temp);
						}
					}
					
					if(attrName.equalsIgnoreCase(ATTR_LAST_MODIFIED_ON))
					{
						Calendar cal = principals[i].getLastModifiedOn();
						if(cal != null)
						{
							String temp = converDateToString(cal.getTime());
							if(_log.isDebugEnabled())
								_log.debug("Attribute Value: " + temp);
							acct.put(ATTR_LAST_MODIFIED_ON,temp);
						}
					}
					
					if(attrName.equalsIgnoreCase(ATTR_LAST_MODIFIED_BY))
					{
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + principals[i].getLastModifiedBy());
						acct.put(ATTR_LAST_MODIFIED_BY,principals[i].getLastModifiedBy());
					}
					
					// The domain name costs one remote lookup per account and is null when that
					// lookup fails.
					if(attrName.equalsIgnoreCase(ATTR_SEC_DOMAIN))
					{
						String secDomain = getSecurityDomainName(principals[i].getSecurityDomainGuid());
						
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + secDomain);
						
						acct.put(ATTR_SEC_DOMAIN, secDomain);
					}
					
					// The identity source name comes from the configured source, not from the
					// principal.
					if(attrName.equalsIgnoreCase(ATTR_ID_SRC))
					{
						String idSrc = _idSource.getName();
						
						if(_log.isDebugEnabled())
	                         _log.debug("Attribute Value: " + idSrc);
						
						acct.put(ATTR_ID_SRC, idSrc);
					}
					// The server's password-expired flag is exposed under the
					// force-change-password name, and authenticate reads it back as a Boolean.
					if(attrName.equalsIgnoreCase(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON))
					{
						if(_log.isDebugEnabled())
	                         _log.debug("password expired is " + principals[i].isPasswordExpired());
						
						acct.put(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON, principals[i].isPasswordExpired());
					}
					// Each account with groups or roles in its schema costs further remote calls,
					// and a failure there throws out of this method, losing the whole page.
					if(attrName.equalsIgnoreCase(ATTR_GROUPS))
					{
						ArrayList<String> grpList = getEntitlements(principals[i].getGuid(), ENTITLEMENT_TYPE.GROUP);
						acct.put(ATTR_GROUPS, grpList);
					}
					if(attrName.equalsIgnoreCase(ATTR_ROLES))
					{
						ArrayList<String> roleList = getEntitlements(principals[i].getGuid(), ENTITLEMENT_TYPE.ROLE);
						acct.put(ATTR_ROLES, roleList);
					}
            } 
				// Keyed by guid, so a principal that appears twice keeps only its last map.
				acctsMap.put(principals[i].getGuid(), acct);
         }	
    }
    
    if(_log.isDebugEnabled())
            _log.debug("Exiting populateAccountsMap");
		return acctsMap;
	}
	
	/**
	 * Same schema-driven mapping as populateAccountsMap, using the "group" schema, with no flags,
	 * permissions or extended attributes.
	 */
	private Map<String, Map<String, Object>> populateGroupsMap(GroupDTO[] principals) 
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering populateGroupsMap");
		
		Map<String, Map<String, Object>> grpsMap = new HashMap<String, Map<String, Object>>();
		
		Map<String,Object> grp = null;
		
		List<Schema.Attribute> schemaAttrList = appConfig.getSchema("group").getAttributes();
		
		if (schemaAttrList.isEmpty()) {
			if(_log.isDebugEnabled())
		         _log.debug("Could not get the Schema attributes!!! " );
		}
		else {
			if(_log.isDebugEnabled())
	        _log.debug("Total schema attr: " + String.valueOf(schemaAttrList.size()) );
		}
	
		
		if(null != principals)
		{
			for(int i = 0; i<principals.length; ++i)
			{
				grp = new HashMap<String,Object>();
				
				String grpName = (String) principals[i].getName();
				
				if(_log.isDebugEnabled())
                       _log.debug("Calling populate for group ==> "+ grpName);
				
				for(Iterator schAttrIterator =(Iterator) schemaAttrList.iterator(); schAttrIterator.hasNext();)
				{
					
					Schema.Attribute mappedAttr = (Schema.Attribute) schAttrIterator.next();
					
					String attrName = mappedAttr.getName();
					
										
					if(attrName.equalsIgnoreCase(GROUP_ATTR_NAME))
					{
						grp.put(GROUP_ATTR_NAME, grpName);
					}
					
					if(attrName.equalsIgnoreCase(ATTR_NOTES))
					{
						grp.put(ATTR_NOTES, principals[i].getDescription());
					}
					
					if(attrName.equalsIgnoreCase(ATTR_GUID))
					{
						grp.put(ATTR_GUID, principals[i].getGuid());
					}
					
					if(attrName.equalsIgnoreCase(ATTR_SEC_DOMAIN))
					{
						grp.put(ATTR_SEC_DOMAIN, getSecurityDomainName(principals[i].getSecurityDomainGuid()));
					}
					
					if(attrName.equalsIgnoreCase(ATTR_ID_SRC))
					{
						grp.put(ATTR_ID_SRC, _idSource.getName());
					}
					
            } 
				grpsMap.put(principals[i].getGuid(), grp);
       }
    }
    if(_log.isDebugEnabled())
        _log.debug("Exiting populateGroupsMap");	
    
	return grpsMap;
	
	}
	
	/**
	 * Resolves group names to guids in the configured identity source and domain. Names with no
	 * match are skipped, so the result can be shorter than the input. Any failure is only logged
	 * and returns the guids found so far.
	 */
	private List<String> lookupGroupGuid(List<String> groupList) 
    {
		if(_log.isDebugEnabled())
            _log.debug("Entering lookupGroupGuid");
		List<String> guidList = new ArrayList<String>();
		String guid = null;
		GroupDTO[] group = null;
		try
		{
            SearchGroupsCommand searchGrpCmd = new SearchGroupsCommand();
            searchGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
            searchGrpCmd.setSecurityDomainGuid(_securityDomain.getGuid());
            searchGrpCmd.setSearchSubDomains(bSearchSubDomains);
            searchGrpCmd.setLimit(1);
            
            // One command object is reused: each pass sets a new equality filter and keeps the
            // returned command, and with limit 1 only the first match counts.
            for(String groupName : groupList)
            {
	            if(_log.isDebugEnabled())
	                _log.debug("Getting guid for Group : "+ groupName);
	            searchGrpCmd.setFilter(FilterHelper.equal("NAME",groupName));
	            searchGrpCmd = (SearchGroupsCommand)binding.executeCommand(_sessionid, searchGrpCmd);
	            group = searchGrpCmd.getGroups();
	            
	            if(group!=null )
	            {
	            	if( group.length <1)
	            	{
	            		if(_log.isDebugEnabled())
		            		_log.debug("Error: Group "+groupName +" not found");
	            	}
	            	else
	            	{
	            		guid = (String )group[0].getGuid();
	            		guidList.add(guid);
	            	}
	            }
	            else
	            {
	            	if(_log.isDebugEnabled())
	            		_log.debug("Error: Group null");
	            }
            }
		}
		catch(Exception e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: "+e);
		}
		if(_log.isDebugEnabled())
            _log.debug("Exiting lookupGroupGuid");
		return guidList;
	}
	
	/**
	 * Finds a principal by exact login ID in the configured domain and identity source; it returns
	 * null when there is no match and rethrows any failure after logging it.
	 */
	private PrincipalDTO getPrincipalDTOByUserID(String userID) throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Entering getPrincipalDTOByUserID for userID: " + userID );
	
		PrincipalDTO priDTO = null;
	
		try {
			
			SearchPrincipalsCommand searchUserCmd = new SearchPrincipalsCommand();
	    	
            searchUserCmd.setIdentitySourceGuid(_idSource.getGuid());
            searchUserCmd.setSecurityDomainGuid(_securityDomain.getGuid());
            searchUserCmd.setSearchSubDomains(bSearchSubDomains);
            searchUserCmd.setLimit(1);
            searchUserCmd.setFilter(FilterHelper.equal("LOGINUID", userID));
            
            searchUserCmd = (SearchPrincipalsCommand)binding.executeCommand(_sessionid, searchUserCmd);
            
            PrincipalDTO priDTOs[] = searchUserCmd.getPrincipals();
            
            if(priDTOs!=null)
            {
            	if(_log.isDebugEnabled())
            		_log.debug("USER length: " + priDTOs.length);
            	
	            	if( priDTOs.length <1)
	            	{
	            		if(_log.isErrorEnabled())
	                    	_log.error("Error: User: " + userID + " not found");
	            	}
	            	else
	            	{
	            		priDTO = priDTOs[0];
	            	}
            }
            else
            {
            	if(_log.isDebugEnabled())
            		_log.debug("USER NULL");
            }
	    
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
            	_log.error("Caught Excption: ", e);
            }
            throw e;
        }
	    
    	if(_log.isDebugEnabled())
            _log.debug("Exiting getPrincipalDTOByUserID");
		
	    return priDTO;
	}
	
	
	/**
	 * Same search as getPrincipalDTOByUserID but returns only the guid, and returns null instead
	 * of throwing when the search fails.
	 */
	private String lookupUserGuid(String userName) 
    {
		if(_log.isDebugEnabled())
            _log.debug("Entering lookupUserGuid");
		String guid = null;
		PrincipalDTO user[] = null;
		try
		{
			if(_log.isDebugEnabled())
                _log.debug("getting guid for userName "+userName  );
			
			SearchPrincipalsCommand searchUserCmd = new SearchPrincipalsCommand();
	    	
            searchUserCmd.setIdentitySourceGuid(_idSource.getGuid());
            searchUserCmd.setSecurityDomainGuid(_securityDomain.getGuid());
            searchUserCmd.setSearchSubDomains(bSearchSubDomains);
            searchUserCmd.setLimit(1);
            searchUserCmd.setFilter(FilterHelper.equal("LOGINUID",userName));
            
            searchUserCmd = (SearchPrincipalsCommand)binding.executeCommand(_sessionid, searchUserCmd);
            
            user = searchUserCmd.getPrincipals();
            
            if(user!=null)
            {
            	if(_log.isDebugEnabled())
            		_log.debug("USER length: " + user.length);
            	
	            	if( user.length <1)
	            	{
	            		if(_log.isErrorEnabled())
	                    	_log.error("Error: User: " + userName + " not found");
	            	}
	            	else
	            	{
	            		guid = (String )user[0].getGuid();
	            		if(_log.isDebugEnabled())
	                        _log.debug("USER Guid: "+guid);
	            	}
            }
            else
            {
            	if(_log.isDebugEnabled())
            		_log.debug("USER NULL");
            }
		}
		catch(Exception e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: "+e);
		}
		if(_log.isDebugEnabled())
            _log.debug("Exiting lookupUserGuid");
		return guid;
	}
	
	/**
	 * Resolves admin role names to guids, searching the top-level domain. Names not found are
	 * skipped. Privilege errors become ConnectorException with the message or message key, missing
	 * data becomes ObjectNotFoundException, and other failures become ConnectorException with
	 * their text.
	 */
	private List<String> lookupRoleGuid(List<String> roleList) 
    {
		if(_log.isDebugEnabled())
            _log.debug("Entering lookupRoleGuid");
		List<String> guidList = new ArrayList<String>();
		String guid = null;
		AdminRoleDTOBase[] role = null;
		
		try
		{
            SearchAdminRolesCommand searchRoleCmd = new SearchAdminRolesCommand();
            searchRoleCmd.setSecurityDomainGuid(_topLevelDomain.getGuid());
            searchRoleCmd.setLimit(1);
            for(String roleName : roleList)
            {
	            if(_log.isDebugEnabled())
	                _log.debug("Getting guid for role: "+ roleName);
	            
	            searchRoleCmd.setFilter(FilterHelper.equal("NAME",roleName));
	            searchRoleCmd = (SearchAdminRolesCommand)binding.executeCommand(_sessionid, searchRoleCmd);
	            role =  searchRoleCmd.getAdminRoles();
	            
	            if(role!=null )
	            {
	            	if( role.length <1)
	            	{
	            		if(_log.isDebugEnabled())
	                    	_log.debug("Error: Role "+ roleName +" not found");
	            	}
	            	else
	            	{
	            		guid = (String )role[0].getGuid();
	            		guidList.add(guid);
	            	}
	            }
	            else
	            {
	            	if(_log.isDebugEnabled())
	            		_log.debug("Error: role null");
	            }
            }
		} catch (InsufficientPrivilegeException e) {
	        if (_log.isErrorEnabled())
	            _log.error("Caught InsufficientPrivilegeException: ", e);
	        
	        String errMsg = e.getMessage();
	        
	        if (errMsg == null)
	        	errMsg = e.getMessageKey();
	        
	        throw new ConnectorException(errMsg);
	    }	catch (DataNotFoundException e) {
	        if (_log.isErrorEnabled())
	            _log.error("Caught DataNotFoundException: ", e);
	        throw new ObjectNotFoundException(e);
		}	
		catch(Exception e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: ",e);
			
			throw new ConnectorException(e.toString());
		}
		if(_log.isDebugEnabled())
            _log.debug("Exiting lookupRoleGuid");
		return guidList;
	}
	
	/**
	 * Adds the user to and removes them from groups given as guids. With both lists null it
	 * removes the user from every group getEntitlements reports. Failures are returned as a failed
	 * Result instead of being thrown.
	 */
	private Result linkUserToGroup(String userGuid, List<String> groupAddList,List<String> groupRemoveList)
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering linkUserToGroup");
		Result result = new Result(Result.Status.Committed);
		try
		{
			// link
	        if (groupAddList !=null && groupAddList.size() > 0) 
	        {
	        	if(_log.isDebugEnabled())
                    _log.debug("Start adding " + userGuid + " to groups");
	        	
		        LinkGroupPrincipalsCommand cmd = new LinkGroupPrincipalsCommand();
		        cmd.setGroupGuids(groupAddList.toArray(new String[groupAddList.size()]));
		        cmd.setPrincipalGuids(new String[] {userGuid});
		        cmd.setIdentitySourceGuid(_idSource.getGuid());
		        // Linking a group the user already belongs to is not an error, so Add and Set can
		        // send groups that are already assigned.
		        cmd.setIgnoreDuplicateLink(true);
	
		        cmd = (LinkGroupPrincipalsCommand)binding.executeCommand(_sessionid, cmd);
		        
		        if(_log.isDebugEnabled())
                    _log.debug("Finished adding to groups" );
	        }
	        
	        if (groupRemoveList !=null && groupRemoveList.size() > 0)
	        {
	        	if(_log.isDebugEnabled())
                    _log.debug("Start removing " + userGuid + " from groups");
	        	
	        	UnlinkGroupPrincipalsCommand cmd = new UnlinkGroupPrincipalsCommand();
	    		cmd.setGroupGuids(groupRemoveList.toArray(new String[groupRemoveList.size()]));
	    		cmd.setPrincipalGuids(new String[] {userGuid});
	    		cmd.setIdentitySourceGuid(_idSource.getGuid());
	    		// Unlinking a group the user is not in is not an error either.
	    		cmd.setIgnoreNotLinked(true);
	    		
	    		cmd = (UnlinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
	    		
	    		if(_log.isDebugEnabled())
                    _log.debug("Finished removing to groups" );
	        }
	        
	        // Both lists null is the "clear all" request from provisionGroups; only groups that
	        // pass getEntitlements' domain filter are removed.
	        if (groupAddList == null && groupRemoveList == null)
	        {
	        	if(_log.isDebugEnabled())
                    _log.debug("Start removing " + userGuid + " from all groups");
	        	
	        	List<String> grpList = getEntitlements(userGuid, ENTITLEMENT_TYPE.GROUP);
	        	
	        	UnlinkGroupPrincipalsCommand cmd = new UnlinkGroupPrincipalsCommand();
	    		cmd.setGroupGuids(grpList.toArray(new String[grpList.size()]));
	    		cmd.setPrincipalGuids(new String[] {userGuid});
	    		cmd.setIdentitySourceGuid(_idSource.getGuid());
	    		cmd.setIgnoreNotLinked(true);
	    		
	    		cmd = (UnlinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
	    		
	    		if(_log.isDebugEnabled())
                    _log.debug("Finished removing to all groups" );
	        }
		}
		catch(InsufficientPrivilegeException e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught InsufficientPrivilegeException Exception: ",e);
			
			String errMsg = e.getMessage();
			
			if (errMsg == null)
            result.fail(e.getMessageKey());
            else
            	result.fail(errMsg);
		}
		catch(DataNotFoundException e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught DataNotFoundException Exception: ",e);
			
			// The failure message lists the guids the server reported as missing, taken from the
			// exception's IMSGUID parameters; two such parameters give "g1 g2 ", and none gives
			// the message key.
			String strGrps="";
			
		    IMSGUID temp = null;
		    
			Object[] objGrp =e.getParameters();
			
			if( objGrp != null && objGrp.length >0)
			{
				for(Object obj : objGrp)
				{
					if(obj.getClass().equals(IMSGUID.class))
					{
						temp = null;
						temp = (IMSGUID)obj;
						
						if(temp!=null)
							strGrps = strGrps + temp.getValue()+" ";
					}
				}
			}
			
			if(strGrps.isEmpty())
				strGrps = e.getMessageKey();
				
			result.fail(new ObjectNotFoundException(strGrps));
		}
		catch(ConnectorException e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ",e);
			
			result.fail(e.getMessage());
		}
		catch(Exception e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: ",e);
			
			result.fail(e.getMessage());
		}
		
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting linkUserToGroup");
		
		return result;
	}
	
	/**
	 * Adds and removes admin roles given by name, resolving them through lookupRoleGuid, which
	 * drops names it cannot find. Failures are returned in the Result instead of being thrown.
	 */
	private Result linkUserToAdminRole(String userGuid, List<String> roleAddList,List<String> roleRemoveList)
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering linkUserToAdminRole");
		Result result = new Result();
		try
		{
			// link
	        if (roleAddList !=null && roleAddList.size() > 0) 
	        {
		        if(_log.isDebugEnabled())
                    _log.debug("Start adding "+userGuid+" to roles");
		        
		        List<String> roleGuid = lookupRoleGuid(roleAddList);
		        
		        LinkAdminRolesPrincipalsCommand cmd = new LinkAdminRolesPrincipalsCommand();
		        cmd.setAdminRoleGuids(roleGuid.toArray(new String[0]));
		        cmd.setPrincipalGuids(new String[] {userGuid});
		        cmd.setIgnoreDuplicateLink(true);
		        
		        cmd = (LinkAdminRolesPrincipalsCommand)binding.executeCommand(_sessionid, cmd);
		        
		        if(_log.isDebugEnabled())
                    _log.debug("Finished adding to roles" );
	        }
	        
	        if (roleRemoveList !=null && roleRemoveList.size() > 0) 
	        {
	        	if(_log.isDebugEnabled())
                    _log.debug("Start removing "+userGuid+" from roles");
	        	
	        	UnlinkAdminRolesPrincipalsCommand cmd = new UnlinkAdminRolesPrincipalsCommand();
	    		List<String> roleGuid = lookupRoleGuid(roleRemoveList);
	    		cmd.setAdminRoleGuids(roleGuid.toArray(new String[0]));
	    		cmd.setPrincipalGuids(new String[] {userGuid});
	    		cmd.setIgnoreNotLinked(true);
	    		
	    		 cmd = (UnlinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
	    		 
	    		 if(_log.isDebugEnabled())
                     _log.debug("Finished removing from roles" );
	        }
	        
	        if (roleAddList == null && roleRemoveList == null)
	        {
	        	if(_log.isDebugEnabled())
                    _log.debug("Start removing "+userGuid+" from all roles");
	        	
	        	List<String> grpList = getEntitlements(userGuid, ENTITLEMENT_TYPE.ROLE);
	        	
	        	UnlinkAdminRolesPrincipalsCommand cmd = new UnlinkAdminRolesPrincipalsCommand();
	         
	        	List<String> groupGuid = lookupGroupGuid(grpList);
	        	
	            cmd.setAdminRoleGuids(groupGuid.toArray(new String[0]));
	            cmd.setPrincipalGuids(new String[] {userGuid});
	            cmd.setIgnoreNotLinked(true);
	    		
	            cmd = (UnlinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
	    		
	    		if(_log.isDebugEnabled())
                    _log.debug("Finished removing from all roles" );
	        }
		}
		catch(InsufficientPrivilegeException e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught InsufficientPrivilegeException Exception: ",e);
			
			String errMsg = e.getMessage();
			
			// A privilege error with no message is reported with its key plus a fixed explanation.
			if (errMsg == null)
				errMsg = e.getMessageKey() + ": Administrative privileges not broader than the admin role to be assigned";
			
			result.fail(errMsg);
		}
		catch(DataNotFoundException e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught DataNotFoundException Exception: ",e);
			
			String errMsg = e.getMessage1();
			
			if (errMsg == null)
				errMsg = e.getMessageKey();
			
			result.fail(errMsg);
		}
		catch(ConnectorException e) 
		{
			if(_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ",e);
			
			result.fail(e.getMessage());
		}
		catch(Exception e)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: ",e);
			
			result.fail(e.getMessage());
		}
		
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting linkUserToAdminRole");

		return result;
	}

	/**
	 * Creates a principal from the items and returns its guid. userID, lastName, password and
	 * securityDomain go into the create command. The other items are applied right after creation
	 * through setUserAttributes and updateUser, which also link groups, roles and tokens.
	 */
	public String createAccount(List<Item> items)
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering createAccount");
		PrincipalDTO user = null;
        String secDomainName = null;
        String userGuid = null;
        List<ModificationDTO> modsList = null;
        
		try {
			if (_sessionid == null)
				login(null,null);
			// Accounts cannot be created in a read-only identity source
        	if(_idSource.isReadOnly()){
        		String strMessage = "Identity Source '" + _idSource.getName() + "' is read-only. Failed to create account!!!";
        		if(_log.isDebugEnabled())
                   _log.debug(strMessage);
        		
        		throw new ConnectorException(strMessage);
        	}
        	
        	// A null item list creates nothing and returns null.
        	if(items != null)
            {
        		//create temp list
        		List<Item> tempList = new ArrayList<Item>(items);
            	PrincipalDTO principal = new PrincipalDTO();
            	principal.setEnabled(true);
        	
            	for(Item item : items)
	            {
                	// A null value is replaced by an empty string on the caller's Item itself, so
                	// later steps can call toString safely.
                	if (item.getValue() == null)
                		item.setValue("");
                	
                	// The password value is never written to the debug log.
                	if(_log.isDebugEnabled() && !item.getName().equalsIgnoreCase(ATTR_PASSWORD))
                		_log.debug("Processing attribute: "+ item.getName() + " value: " + item.getValue().toString());
                   
	                // Items used for the create command are removed from tempList, so
	                // setUserAttributes and updateUser do not apply them a second time.
	                if(item.getName().equalsIgnoreCase(ATTR_USERID)){
	                	principal.setUserID(item.getValue().toString());
	               	    tempList.remove(item);
	                }
	                if(item.getName().equalsIgnoreCase(ATTR_LASTNAME)){
	                	principal.setLastName(item.getValue().toString());
	                	tempList.remove(item);
	                }
	                if(item.getName().equalsIgnoreCase(ATTR_PASSWORD)){
	                	principal.setPassword(item.getValue().toString());
	                	tempList.remove(item);
	                }
	                if(item.getName().equalsIgnoreCase(ATTR_SEC_DOMAIN)){
	                	secDomainName = item.getValue().toString();
	                	tempList.remove(item);
	                }
	            }
            	
            	// Without a securityDomain item the account goes into the configured domain; with
            	// one, the name must exist or lookupSecurityDomain throws.
            	if (secDomainName == null)
            		principal.setSecurityDomainGuid(_securityDomain.getGuid());
            	else
            	{
            		SecurityDomainDTO secDomainDTO = lookupSecurityDomain(secDomainName);
            		
            		principal.setSecurityDomainGuid(secDomainDTO.getGuid());
            	}
            	
            	principal.setIdentitySourceGuid(_idSource.getGuid());
            	
            	AddPrincipalsCommand principalCmd = new AddPrincipalsCommand();
            	principalCmd.setPrincipals(new PrincipalDTO[] {principal});
            	principalCmd = (AddPrincipalsCommand)binding.executeCommand(_sessionid, principalCmd);
            	
            	if (principalCmd == null)
            	{
            		if(_log.isDebugEnabled())
                    	 _log.debug("Failed to execute AddPrincipalsCommand");
            		
            		throw new ConnectorException("Failed to create User");
            	}
            		
            	PrincipalDTO[] users = principalCmd.getPrincipals();
            	
            	if (users == null)
            	{
            		if(_log.isErrorEnabled())
                   	     _log.error("Failed to create user...");
                   	
                   	throw new ConnectorException("Failed to create User...");
            	}
            	else if(users.length > 0)
            	{
            		user = users[0];
            		userGuid = user.getGuid();
            		// When the create result has no guid, it is looked up by user ID.
            		if (userGuid == null)
            			userGuid = lookupUserGuid(user.getUserID());
            		
            		if(_log.isDebugEnabled())
                   	     _log.debug("User created with guid: " + userGuid);
            		
            		// setUserAttributes removes the items it turns into modifications from
            		// tempList, and updateUser gets what is left, such as groups, roles and
            		// tokens. Items firstName and groups, for example, give one FIRST_NAME
            		// modification, and groups stays for updateUser.
            		if(tempList.size()>0)
            		{
            			modsList = setUserAttributes(userGuid, tempList);//add other member to set
        	         	
        	         	if (!modsList.isEmpty())
                        {
            	         	updateUser(modsList, userGuid, tempList);
            	        }
        	         	else
        	         	{
        	         		if(_log.isDebugEnabled())
        	         			_log.debug("No User Attributes to update in list");
        	         	}
            		}
            	}
            	
            	if(_log.isDebugEnabled())
               	     _log.debug("User created successfully...");
            }
		} catch (DuplicateDataException ddx) {
	            // An existing account becomes ObjectAlreadyExistsException, invalid arguments keep
	            // their message key, and connector errors pass through unchanged.
	            if(_log.isErrorEnabled())
	                _log.error("Object already exists : ",ddx);
	            throw new ObjectAlreadyExistsException("Object already exists: "+ddx);
	     } catch(InvalidArgumentException e)
	     {
	    	 if(_log.isErrorEnabled())
	                _log.error("Caught InvalidArgumentException : ",e);
	    	 throw new ConnectorException(e.toString() + ", Message: " + e.getMessageKey());
	     }
		 catch (ConnectorException e) {
			 if(_log.isErrorEnabled())
	              _log.error("Caught ConnectorException in createUser: "+e);
			 throw e;
	     }
		 catch (Exception e) {
	              if(_log.isErrorEnabled())
	              _log.error("Caught Exception in createUser: "+e);
	            throw new ConnectorException(e);
	     }
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting createAccount");
		
		return userGuid;
	
	}
	
	/**
	 * Creates a group from groupName, notes and an optional securityDomain, in the configured
	 * identity source, and returns its guid. Every failure becomes a ConnectorException.
	 */
	public String createGroup(List<Item> items) throws ConnectorException {
		if(_log.isDebugEnabled())
            _log.debug("Entering createGroup");
		
		String groupGuid = null;
		GroupDTO group = null;
		AddGroupCommand cmd = null;
        String secDomainName = null;
        
	    try {
	    	
	    	if (_sessionid == null)
	    		login(null,null);

	    	// Items with other names are ignored, and a null value becomes an empty string first.
	    	GroupDTO groupAddDTO = new GroupDTO();
	        
	        for(Item item : items) {
	        	if (item.getValue() == null)
	            		item.setValue("");

	        	if(_log.isDebugEnabled())
	        		_log.debug("Processing attribute: "+ item.getName() + " value: " + item.getValue().toString());
	       
				if(item.getName().equalsIgnoreCase(GROUP_ATTR_NAME)){
					groupAddDTO.setName(item.getValue().toString());
				}
				
		        if(item.getName().equalsIgnoreCase(ATTR_NOTES)){
					groupAddDTO.setDescription(item.getValue().toString());
				}
	
	            if(item.getName().equalsIgnoreCase(ATTR_SEC_DOMAIN)){
	            	secDomainName = item.getValue().toString();
	            }
	        }
	        
	        if (secDomainName == null)
        		groupAddDTO.setSecurityDomainGuid(_securityDomain.getGuid());
        	else
        	{
        		SecurityDomainDTO secDomainDTO = lookupSecurityDomain(secDomainName);
        		
        		groupAddDTO.setSecurityDomainGuid(secDomainDTO.getGuid());
        	}
	        
	        groupAddDTO.setIdentitySourceGuid(_idSource.getGuid());
	        
	        cmd = new AddGroupCommand();
	        cmd.setGroup(groupAddDTO);
	        cmd = (AddGroupCommand)binding.executeCommand(_sessionid, cmd);
	        
	        if (cmd == null)
	        {
	        	if(_log.isErrorEnabled())
	                _log.error("Failed to execute AddGroupCommand");
	        		        
	        	throw new ConnectorException("Failed to create Group...");
	        }
	        else
	        {
	        	group = cmd.getGroup();
	        	
	        	if (group != null)
	        	{
	        		groupGuid = group.getGuid();
	        		
	        		// When the create result carries no guid, the group is looked up by name. If
	        		// that lookup finds nothing, get(0) throws and the catch below wraps the
	        		// error.
	        		if (groupGuid == null)
	        		{
	        			List<String> tempList = new ArrayList<String>();
	        			tempList.add((String)group.getName());
	        			
	        			groupGuid = lookupGroupGuid(tempList).get(0);
	        		}
	        		
	        		if(_log.isDebugEnabled())
	                	_log.debug("Group created with guid: " + groupGuid);
	        	}
	        	else
	            {
	            	if(_log.isErrorEnabled())
	            		_log.error("Failed to get groupDTO");
	            	
	            }
	        }
	    } catch(Exception e) {
            if(_log.isErrorEnabled())
                _log.error("Caught Exception in createGroup: ",e);

            throw new ConnectorException(e);
        }
		if(_log.isDebugEnabled())
            _log.debug("Exiting createGroup");
	
		return groupGuid;
	}
	
	/**
	 * Deletes a principal by guid in the configured identity source. A null identifier or a server
	 * not-found error becomes ObjectNotFoundException, and the session is always closed.
	 */
	public Result deleteAccount(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		if (_log.isDebugEnabled())
			_log.debug("Entering deleteAccount");

			Result result = new Result(Result.Status.Committed);
		
		try {
			
			if (_sessionid == null)
				login(null,null);
			
			if(null == nativeIdentifier)
			{
				if(_log.isErrorEnabled())
		            _log.error("Failed to delete user with guid: " + nativeIdentifier);
				
				throw new ObjectNotFoundException("User not found!!!");
			}
			else
			{
				if(_log.isDebugEnabled())
					_log.debug("Going to delete user with guid: " + nativeIdentifier);
				
				DeletePrincipalsCommand cmd = new DeletePrincipalsCommand();
				cmd.setGuids(new String[] {nativeIdentifier});
				cmd.setIdentitySourceGuid(_idSource.getGuid());
				cmd =(DeletePrincipalsCommand)binding.executeCommand(_sessionid, cmd);
			}
		} 
		catch (DataNotFoundException e)
		{
			if(_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			
			throw new ObjectNotFoundException(e.getMessage());
		}
		catch (ObjectNotFoundException e)
		{
			if(_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			
			throw e;
		}
		catch (ConnectorException e)
		{
			if(_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			
			throw e;
		}
		catch (Exception e)
		{
			throw new ConnectorException("Exception occured " + e);
		}
		finally {
			// Logs out on every path, including the early ObjectNotFoundException.
			logout();
		}
		
		if (_log.isDebugEnabled())
			_log.debug("Exiting deleteAccount");
		
		return result;
		
	}

	/**
	 * Deletes a group by guid with the same error mapping and logout as deleteAccount.
	 */
	public Result deleteGroup(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		if(_log.isDebugEnabled())
            _log.debug("Entering deleteGroup");
		Result result = new Result(Result.Status.Committed);
		try {
			
			if (_sessionid == null)
				login(null,null);
			
			if(null == nativeIdentifier)
			{
				if(_log.isErrorEnabled())
		            _log.error("Failed to delete group with guid: " + nativeIdentifier);
				
				throw new ObjectNotFoundException("Group not found!!!");
			}
			else
			{
				if(_log.isDebugEnabled())
					_log.debug("Going to delete group with guid: " + nativeIdentifier);
				
				DeleteGroupCommand cmd = new DeleteGroupCommand();
				cmd.setGuids(new String[] {nativeIdentifier});
				cmd.setIdentitySourceGuid(_idSource.getGuid());
				cmd=(DeleteGroupCommand) binding.executeCommand(_sessionid, cmd);
			}
		} 
		catch (DataNotFoundException e)
		{
			if(_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			
			throw new ObjectNotFoundException(e.getMessage());
		}
		catch (ObjectNotFoundException e)
		{
			if(_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			
			throw e;
		}
		catch (ConnectorException e)
		{
			if(_log.isDebugEnabled())
				_log.debug("Exception occured ", e);
			
			throw e;
		}
		catch (Exception e)
		{
			throw new ConnectorException("Exception occured " + e);
		}
		finally {
			logout();
		}
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting deleteGroup");
		
		return result;
	}

	
	
	/**
	 * Fetches a principal by guid. Not-found errors become ObjectNotFoundException; validation
	 * errors become ConnectorException carrying the first parameter of the error, which is the
	 * rejected input.
	 */
	private PrincipalDTO getPrincipalDTO(String guid) throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Entering getPrincipalDTO");
		
		PrincipalDTO priDTO = null;
      try {
    	  LookupPrincipalCommand getUserCmd = new LookupPrincipalCommand();
  	      getUserCmd.setIdentitySourceGuid(_idSource.getGuid());
  	      getUserCmd.setGuid(guid);
  	      
  	      getUserCmd = (LookupPrincipalCommand)binding.executeCommand(_sessionid, getUserCmd);
  	      priDTO = getUserCmd.getPrincipal();
  	      
  	      if (priDTO == null)
  	      {
  	    	  if (_log.isErrorEnabled())
  	    		  _log.error("Error: User with guid: " + guid + " not found");
  	    	  
  	    	  throw new ObjectNotFoundException("User " + guid + " not found");
  	      }
          
      } catch (DataNotFoundException e) {
          if (_log.isErrorEnabled())
              _log.error("User Not Found: ", e);
          throw new ObjectNotFoundException(e);
      } catch(ValidationException e) {
    	  String temp = e.getParameters()[0].toString();
    	  if (_log.isErrorEnabled())
            _log.error("Invalid input Data: " + temp);
    	  
    	  throw new ConnectorException("Invalid input Data: " + temp);
      } catch (Exception e) {
          if (_log.isErrorEnabled())
              _log.error("Caught Exception: ", e);
          throw new ConnectorException(e);
      }
      
      if (_log.isDebugEnabled())
			_log.debug("Exiting getPrincipalDTO");
      
      return priDTO;
	}
	
	/**
	 * Fetches a group by guid and rethrows every exception unchanged, leaving the mapping of
	 * server errors to the callers.
	 */
	private GroupDTO getGroupDTO(String guid) throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Entering getGroupDTO");
		
		GroupDTO priDTO = null;
      try {
    	  LookupGroupCommand getGrpCmd = new LookupGroupCommand();
  	      getGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
  	      getGrpCmd.setGuid(guid);
  	      
  	      getGrpCmd = (LookupGroupCommand)binding.executeCommand(_sessionid, getGrpCmd);
  	      priDTO = getGrpCmd.getGroup();
  	      
  	    if (priDTO == null)
	      {
	    	  if (_log.isErrorEnabled())
	    		  _log.error("Error: Group with guid: " + guid + " not found");
	    	  
	    	  throw new ObjectNotFoundException("Group " + guid + " not found");
	      }
          
      } catch (Exception e) {
          throw e;
      }
      
      if (_log.isDebugEnabled())
			_log.debug("Exiting getGroupDTO");
      
      return priDTO;
	}
	
	private void changePassword(String userGuid , String password, Boolean bReset) throws Exception      
    {
        try {
        	if(_log.isDebugEnabled())
                _log.debug("Entering changePassword");
        	// Replaces the password and sets or clears the force-change flag in one update, using
        	// the row version from a fresh principal lookup made just before.
        	List<ModificationDTO> modDTOList = new ArrayList<ModificationDTO>();
        	
        	//Get User DTO for rowVersion
        	PrincipalDTO userDTO = getPrincipalDTO(userGuid);
        	
        	ModificationDTO modReplace = new ModificationDTO();
		    // Operation 2 is the same code setUserAttributes uses for Set items.
		    modReplace.setOperation(2);
		    modReplace.setName("PASSWORD");
		    modReplace.setValues(new Object[] { password });
            modDTOList.add(modReplace);
            
            ModificationDTO modReset = new ModificationDTO();
            modReset.setOperation(2);
            modReset.setName("CHANGE_PASSWORD_FLAG");
  	        
            // setPassword passes true when the preExpire option is set, so the user has to change
            // the new password at the next login.
            if (bReset)
        	    modReset.setValues(new Object[] {Boolean.TRUE });
            else
            	modReset.setValues(new Object[] {Boolean.FALSE });
            
            modDTOList.add(modReset);
            
            UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
            UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
            
            updateDTO.setGuid(userGuid);
            updateDTO.setRowVersion(userDTO.getRowVersion());
            updateDTO.setModifications(modDTOList.toArray(new ModificationDTO[modDTOList.size()]));
            
            cmd.setIdentitySourceGuid(_idSource.getGuid());
            cmd.setPrincipalModification(updateDTO);
            
            cmd = (UpdatePrincipalCommand)binding.executeCommand(_sessionid, cmd);
            
        } catch (DataNotFoundException e)
    	{
    		if(_log.isErrorEnabled())
    			   _log.error("Object not found Exception while changePassword: ", e);
            throw new ObjectNotFoundException(e);
    	}
        catch(InvalidArgumentException e)
        {
        	if(_log.isErrorEnabled())
     			   _log.error("Invalid Argument Exception while changePassword: ", e);
        	
        	throw new ConnectorException(e.toString() + ", Message: " + e.getMessageKey());
        }catch (Exception e) {
        	if(_log.isErrorEnabled())
  			   _log.error("Exception while changePassword: ", e);
            throw e;
            
        }
        if(_log.isDebugEnabled())
            _log.debug("Exiting changePassword");
    }
	
	/**
	 * Sets ENABLE_FLAG in a single-modification update, using a row version read just before.
	 */
	private void setAccountStatus(String userGuid , Boolean bEnable)      
    {
		if(_log.isDebugEnabled())
            _log.debug("Entering setAccountStatus");
        try {
    	   PrincipalDTO userDTO = getPrincipalDTO(userGuid);
        	
	       ModificationDTO mod = new ModificationDTO();
		   mod.setOperation(2);
		   mod.setName("ENABLE_FLAG");
	
		   if (bEnable)
			   mod.setValues(new Object[] {Boolean.TRUE });
		   else
			   mod.setValues(new Object[] {Boolean.FALSE });
		
		   UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
		   UpdatePrincipalDTO  updateDTO = new UpdatePrincipalDTO();
  	          
		   updateDTO.setGuid(userGuid);
		   updateDTO.setRowVersion(userDTO.getRowVersion());
  	  
		   updateDTO.setModifications(new ModificationDTO[] { mod });
  	
		   cmd.setIdentitySourceGuid(_idSource.getGuid());
		   cmd.setPrincipalModification(updateDTO);
  	        
		   cmd = (UpdatePrincipalCommand)binding.executeCommand(_sessionid, cmd);
              
        } catch (DuplicateDataException e)
    	{
    		if(_log.isErrorEnabled())
                  _log.error("User Not Found: ", e);
            throw new ObjectNotFoundException(e);
    	} catch (Exception e) {
            if(_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);
            throw new ConnectorException(e);
        }
        if(_log.isDebugEnabled())
            _log.debug("Exiting setAccountStatus");
    }
	
	/**
	 * Turns each options entry with a non-null key into a Set item; null values are kept and later
	 * become empty strings.
	 */
	private List<Item> mapToItems(Map<String,Object> map)
    {
		List<Item> items = new ArrayList<Item>();
		if( null != map )
		{
			for( Map.Entry<String,Object>entry : map.entrySet() )
			{
				String key = entry.getKey();
				if(key != null)
				{
					Item itm = new Item();
					itm.setName(key);
					itm.setValue(entry.getValue());
					itm.setOperation(Item.Operation.Set);
					items.add(itm);
				}
			}
		}
	return items;
    }
	
	
	/**
	 * Enables the account and then applies the options as Set attribute updates. updateAccount
	 * logs out in its own finally, so the logout here may find no session and do nothing. When
	 * options are given, the returned Result is the one from updateAccount.
	 */
	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		if(_log.isDebugEnabled())
            _log.debug("Entering enable");
	
		Result rst = new Result(Result.Status.Committed);
		
		try {
			
			if (_sessionid == null)
				login(null,null);
			
			setAccountStatus(nativeIdentifier , true);
			//Set Any other attibutes
			if( null != options)
		     {
		   	  rst = updateAccount(nativeIdentifier,mapToItems(options));
		     }
		}
		 catch (ObjectNotFoundException e)
	     {
	           rst.add(e.getMessage());

	           throw e;
	     } catch (Exception e) {
	       if(_log.isDebugEnabled())
	           _log.debug("Exception occured ", e);
	       
	       rst.add(e.getMessage());
	       
	       throw new ConnectorException(e);
	     }
		 finally {
			logout();
		 }

		 if(_log.isDebugEnabled())
			_log.debug("Exiting enable");
		 
		 return rst;
	}

	/**
	 * Disables the account the same way enable enables it, followed by the same options handling.
	 */
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		if(_log.isDebugEnabled())
            _log.debug("Entering disable");
		
			Result rst = new Result(Result.Status.Committed);
			
		try {
		
			if (_sessionid == null)
				login(null,null);
			
			setAccountStatus(nativeIdentifier , false);
			if( null != options)
		     {
		   	  rst = updateAccount(nativeIdentifier,mapToItems(options));
		     }
		}
	    catch (ObjectNotFoundException e)
	     {
	           rst.add(e.getMessage());

	           throw e;
	     } catch (Exception e) {
	       if(_log.isDebugEnabled())
	           _log.debug("Exception occured ", e);
	       
	       rst.add(e.getMessage());
	       
	       throw new ConnectorException(e);
	     }
		 finally {
			logout();
		 }
		
		 if(_log.isDebugEnabled())
			_log.debug("Exiting disable");
		 
		 return rst;
	}

	/**
	 * Parses a date written in converDateToString's format; text that does not match becomes a
	 * ConnectorException.
	 */
	private Date getDate(String strDate)
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering getDate");
		
		Date dt = new Date();

		 try
		 {
			 // SimpleDateFormat uses the default locale and time zone, so month abbreviations must
			 // match the JVM locale. The literal "GMT" is followed by a numeric offset such as
			 // +0000.
			 SimpleDateFormat  df = new SimpleDateFormat ("MMM dd, yyyy hh:mm:ss a 'GMT'Z");
			 
			 dt = df.parse(strDate);
		 } 
		 catch(ParseException e)
		 {
			 if(_log.isErrorEnabled())
                 _log.error("Caught exception during conversion from string to date ", e);
			 
			 throw new ConnectorException(e);
		 }
		 
		 if(_log.isDebugEnabled())
				 _log.debug("Exiting getDate");
		 
		return dt;	
	}
	
	/**
	 * Formats dates for the account map and permission targets in the same pattern getDate parses,
	 * so values read out can be written back unchanged.
	 */
	private String converDateToString(Date date)
	{
		if(_log.isDebugEnabled())
            _log.debug("Entering converDateToString");
		String strDate = null;
		
		SimpleDateFormat  df = new SimpleDateFormat ("MMM dd, yyyy hh:mm:ss a 'GMT'Z");
		 
		strDate = df.format(date);
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting converDateToString");

		return strDate;	
	}

	/**
	 * Applies attribute modifications first, then walks the items. Permission items link, unlink
	 * or replace tokens directly. Group, role, next-token and PIN items are collected, and after
	 * the loop each group is processed and its Result is stored on its items.
	 */
	private void updateUser(List<ModificationDTO> mods, String userGuid, List<Item> items)
    {
        if(_log.isDebugEnabled())
            _log.debug("Entering updateUser");
        
        boolean bAssignNextAvailableToken = false;  //nextAvailableToken
    	
        PrincipalDTO userMaint = null;
        UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
        UpdatePrincipalDTO  updateDTO = new UpdatePrincipalDTO();
        List<Item> groupItemsList = new ArrayList<Item>();
        List<Item> roleItemsList = new ArrayList<Item>();
        List<Item> tokenItemsList = new ArrayList<Item>();
        List<Item> updateTokenPINItemsList = new ArrayList<Item>();
        
        try {
	        // All modifications go in one update carrying a row version from a lookup made just
	        // before; an empty list skips both the lookup and the update.
	        if( !mods.isEmpty())
	        {
	            userMaint = getPrincipalDTO(userGuid);
	            updateDTO.setGuid(userMaint.getGuid());
	            updateDTO.setRowVersion(userMaint.getRowVersion());
	            updateDTO.setModifications(mods.toArray(new ModificationDTO[mods.size()]));
	            cmd.setIdentitySourceGuid(_idSource.getGuid());
	            cmd.setPrincipalModification(updateDTO);
	            
	            cmd =(UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd);               
	        }
         
	          for(Item item : items){
	        	  // Items scoped "*permissions*" stand for tokens and are handled here, not as
	        	  // attributes.
	        	  if(item.getScope()!=null && item.getScope().equalsIgnoreCase("*permissions*")){
	        		  //Token
	        		  if(_log.isDebugEnabled())
	        			 _log.debug("provision permissions");
	        		  
	        		  // Name and value are read crosswise: the item's value is checked for
	        		  // "nextAvailableToken", and the item's name supplies the token target text.
	        		  Object value = item.getName();
	        		  Object name = item.getValue();
	        		  List nameList = new ArrayList();
	        		  List tokenList = new ArrayList();
	        		  
	        		  if(name!=null)
	        		  {
	        			
	        			  if(name instanceof String)
	        			  {
	        				  nameList.add(name);
	        			  }
	        			  else
	        			  {
	        				  nameList=(List)name;
	        			  }
	        			  	        			  
	        			  // When the first value entry is "nextAvailableToken", a free token is
	        			  // assigned and the rest of the item is skipped; that Result is not kept.
	        			  if(!nameList.isEmpty() && (nameList.get(0).toString().equalsIgnoreCase("nextAvailableToken")))
	        			  {
	        				  assignNextAvailableToken(userGuid);
	        				  continue;
	        			  }
	        		  }
	        		  
	        		  if(value!=null )
	        		  {	        			 
	        			  if(value instanceof String)
	        			  {
	        				  tokenList.add(value);
	        			  }
	        			  else
	        			  {
	        				  tokenList = (List)value;
	        			  }
	        		  }	        				        		  
	        		  
	        		  // Only targets containing a hyphen yield a serial; see parseTargetName.
	        		  List<String> tokenSerialNumbers = parseTargetName(tokenList);
	        		  
	                  if(item.getOperation()==Item.Operation.Remove)
	                  {
	                	  processTokens(userGuid, null, tokenSerialNumbers);
	                  }
	                  else  if(item.getOperation()==Item.Operation.Add)
	                  {
	                	  processTokens(userGuid, tokenSerialNumbers, null);
	                  }
	                  else if(item.getOperation()==Item.Operation.Set)
	                  {
	                	  // Set replaces the user's tokens. With current serials [A, B] and
	                	  // requested entries [B, C], the shared B is dropped from both lists, so
	                	  // C is linked and A is unlinked.
	                	  if(value!=null && !value.equals(""))  
	  	        		  {
	                		  ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);
	  	                  
	  	                   	     List<String> currentTokenList = new ArrayList();
	  	                   	     if( null != tokenDTOs)
	  	                   	     {
	  		                   	     for (ListTokenDTO token: tokenDTOs) 
	  		                   	     {
	  		                   	    	if(token!=null)
	  		                   	    	 {
                                              currentTokenList.add(token.getSerialNumber());
	  		                   	    	 } 	  		                   	    	  
	  		                   	     }
	  	                   	     }
	  	                   	     
	  	                         if(_log.isDebugEnabled())
	  	                    		  _log.debug("Existing Token/s  - "+ currentTokenList);
	  	                         
	  	                         List<String> commonTokenList= new ArrayList<String>(currentTokenList); 
	  	                         
	  	                         commonTokenList.retainAll(tokenList);
	  	                         
	  	                         if(commonTokenList.size()>0)
	  	                         {
	  	                      	    tokenList.removeAll(commonTokenList);
	  	                      	    currentTokenList.removeAll(commonTokenList);
	  	                         }
	  	                         
	  	                         processTokens(userGuid, tokenList, currentTokenList);
	  	        		  }
	  	                  
	                	  else
	                	  {
	                		  // A Set with an empty value unlinks every token the user has.
	                		  processTokens(userGuid, null, null);
	                	  } 	        		 
	                  }	        		  
	        	  }	        		  
	        	  else {
	            	 // Items without the permissions scope are sorted by name into the lists
	            	 // processed after the loop; names matching none of them are ignored here.
	            	 String name = item.getName();
	            	
	               	 if(name.equalsIgnoreCase("nextAvailableToken")){
	            		 tokenItemsList.add(item);
	            		 // When several nextAvailableToken items are present, the last one's
	            		 // boolean decides.
	            		 bAssignNextAvailableToken = item.getBoolean();
	            	 }
	               	 else if(name.equalsIgnoreCase(RSA82WSClient.ARG_TOKEN_SERIAL_NUMBER)){
	            		updateTokenPINItemsList.add(item);
	            	 }
	               	 else if(name.equalsIgnoreCase(RSA82WSClient.ARG_TOKEN_PIN)){
	            		 updateTokenPINItemsList.add(item);
	            	 }
	               	 else
	               	 {
	               		item.getOperation();
	               		
	               		if(name.equalsIgnoreCase(ATTR_GROUPS))
	               			groupItemsList.add(item);	
	               		
	               		if(name.equalsIgnoreCase(ATTR_ROLES))
	               			roleItemsList.add(item);    		
	               	 }
	            }
        	}
        	  
        	  // Every group item receives the same Result, with its object cleared.
        	  if(groupItemsList.size()>0)
        	  {
        		  Result groupResult = provisionGroups(userGuid,groupItemsList);
        		  if(null != groupResult)
        		  {
        			  groupResult.setObject(null);
        			  for(Item item : groupItemsList)
        			  {
        				  item.setResult(groupResult);
        			  }
        		  }
        	  }
        	  
        	  if(roleItemsList.size()>0)
        	  {
        		  
        		  Result roleResult = provisionRoles(userGuid,roleItemsList);
        		  
        		  if(null != roleResult)
        		  {
        			  roleResult.setObject(null);
        			  for(Item item : roleItemsList)
        			  {
        				  item.setResult(roleResult);
        			  }
        		  }
        	  }
	          
	          // The next available token is assigned once, however many items asked for it, and
	          // its Result is copied onto each of those items.
	          if(bAssignNextAvailableToken)
	          {
	        	  Result tokenResult = assignNextAvailableToken(userGuid);
	        	  if(!tokenItemsList.isEmpty())
				  {
					  tokenResult.setObject(null);// No need to set the token/guid as result.object
					  
					  for(Item item : tokenItemsList)
						  item.setResult(tokenResult);
				  }
	          }
	          
	          // Serial-number and PIN items are handled together, so one PIN applies to every
	          // listed serial.
	          if(updateTokenPINItemsList.size()>0)
	          {
	        	  Result updateTokenResult = updateTokenPIN(userGuid,updateTokenPINItemsList);
	        	  if(null != updateTokenResult)
	        	  {
	        		  updateTokenResult.setObject(null);
	        		  for(Item item : updateTokenPINItemsList)
	        		  {
	        			  item.setResult(updateTokenResult);
	        		  }        			  
	        	  }
	          }
	            
        } catch (DataNotFoundException e)
    	{
    		 // A server not-found error becomes ObjectNotFoundException, connector errors pass
    		 // through, and anything else is wrapped.
    		 if(_log.isErrorEnabled())
                   _log.error("account does not exist: ", e);
             throw new ObjectNotFoundException(e);
    	}
        catch(ConnectorException e)
        {
        	 if(_log.isErrorEnabled())
        		  _log.error("Caught ConnectorException : ",e);
        	  throw e;
        }
        catch(Exception e)
        {
        	 if(_log.isErrorEnabled())
        		  _log.error("Caught exception : ", e);
        	 throw new ConnectorException(e);
        }
        if(_log.isDebugEnabled())
            _log.debug("Exiting updateUser");

    }
	
	
	/**
	 * Merges all role items into one add list and one remove list, then makes a single
	 * linkUserToAdminRole call; roles are compared and sent by name.
	 */
	private Result provisionRoles(String userGuid, List<Item> roleItemsList) {
		if(_log.isDebugEnabled())
		   _log.debug("Entering provisionGroups");
		Result roleResult = null;
		List addRoleList = new ArrayList();
		List removeRoleList = new ArrayList();

		for(Item item : roleItemsList)
		{
			Item.Operation op = item.getOperation();
			Object value = item.getValue();
			
			switch(op)
			{
				case Set:
				{
					// Set with a value keeps the requested roles and removes the rest. With
					// current roles [R1, R2] and requested [R2, R3], R3 is added and R1 is
					// removed.
					if(value!=null && !value.equals(""))  
	        		  {
						ArrayList<String> currentRoles = getEntitlements(userGuid, ENTITLEMENT_TYPE.ROLE);
	                    
                         if(_log.isDebugEnabled())
	                    		  _log.debug("Existing Role/s  - "+ currentRoles);
	                    
                         if(value instanceof String)
    	        			  addRoleList.add(value.toString());
    	        		  else
    	        			  addRoleList=(List)value;
                      
                	     List<String> commonRoleList= new ArrayList<String>(currentRoles); 
                      
                	     commonRoleList.retainAll(addRoleList);
                      
                     
                	     if(commonRoleList.size()>0)
                	     {
                	    	 addRoleList.removeAll(commonRoleList);
                	    	 currentRoles.removeAll(commonRoleList);
                	     }
                      
                	     removeRoleList.addAll(currentRoles);
	        		  }
					else
					{
						linkUserToAdminRole(userGuid,null,null);//Set Blank
					}
					
					break;
				}
				
				// Add and Remove accept a single name or a list of names.
				case Add:
					if(value instanceof String)
	        			 addRoleList.add(value);
	        		  else
	        			  addRoleList=(List)value;
					break;
				case Remove:      
					if(item.getValue() instanceof String)
	        			  removeRoleList.add(value);
	        		  else
	        			  removeRoleList=(List)value;
					break;
			}
		}
		
		// No call is made when nothing is to be added or removed, and the method then returns
		// null.
		if((addRoleList.size()>0 || removeRoleList.size()>0 ))
		{
			roleResult = linkUserToAdminRole(userGuid,addRoleList,removeRoleList);
		}
		if(_log.isDebugEnabled())
			_log.debug("Exiting provisionGroups");  
		return roleResult;
	}
	
	/**
	 * Merges all group items into one add list and one remove list, with values used as group
	 * guids, then makes a single linkUserToGroup call.
	 */
	private Result provisionGroups(String userGuid,
			List<Item> groupItemsList) {
		if(_log.isDebugEnabled())
	    	_log.debug("Entering provisionGroups");
		List addGroupList = new ArrayList();
		List removeGroupList = new ArrayList();
		Result grpResult = null;
		
		for(Item item : groupItemsList)
		{
			Item.Operation op = item.getOperation();
			Object value = item.getValue();
			switch(op)
			{
				case Set:
					// Set with a value makes the membership equal the requested guids. With
					// current [g1, g2] and requested [g2, g3], g3 is added and g1 is removed.
					if(value!=null && !value.equals(""))  
	        		  {
	                   ArrayList<String> currentGroups = getEntitlements(userGuid, ENTITLEMENT_TYPE.GROUP);
	                    
	                   if(_log.isDebugEnabled())
	                		  _log.debug("Existing Group/s  - "+ currentGroups);
	                    
	  	        		 if(value instanceof String)
	  	        		 {
	  	        			 addGroupList.add(value.toString());
	  	        		 }
	  	        		 else
	  	        		 {
	  	        			 addGroupList.addAll((List)value);
	  	        		 }
	        		  
	                   List<String> commonGroupList= new ArrayList<String>(currentGroups); 
	                      
	                   commonGroupList.retainAll(addGroupList);
	                      
	                   if(commonGroupList.size()>0)
	                   {
	                	   addGroupList.removeAll(commonGroupList);
	                	   currentGroups.removeAll(commonGroupList);
	                   }
	                      
	                   removeGroupList.addAll(currentGroups);
	  		  }
					else
					{
						// An empty Set removes the user from every group. Its Result is returned
						// unless later items leave add or remove work, in which case that call's
						// Result replaces it.
						grpResult = linkUserToGroup(userGuid,null,null);
					}
					break;
				// Add and Remove accept a single guid or a list, appending to what earlier items
				// collected.
				case Add:
					if(value instanceof String)
	        			 addGroupList.add(value.toString());
	        		  else
	        			  addGroupList.addAll((List)value);
					break;
				case Remove:
					if(value instanceof String)
	        			  removeGroupList.add(value.toString());
	        		  else
	        			  removeGroupList.addAll((List)value);
	        			  break;  			  
			}
		}
		if(addGroupList.size()>0 || removeGroupList.size()>0 )
		{
			grpResult = linkUserToGroup(userGuid,addGroupList,removeGroupList);
		}
		if(_log.isDebugEnabled())
	    	_log.debug("Exiting provisionGroups");
		return grpResult;
	}

	/**
	 * Pulls the token serial out of each permission target as the text between the first and
	 * second hyphen. "..., SERIAL NUMBER-000123" gives "000123" when that is its only hyphen.
	 * Targets without a hyphen are skipped, and so is "X-", since split drops trailing empty
	 * strings and leaves one element.
	 */
	private List<String> parseTargetName(List<String> targetNames) {
		if(_log.isDebugEnabled())
	    	_log.debug("Entering parseTargetName");
		
		List<String> serialNumbers = new ArrayList<String>();
		
		if (!targetNames.isEmpty())
		{
			for (String targetName : targetNames)
			{
				if(targetName.contains("-"))
				{
					String[] targetArr = targetName.split("-");
					
					if(targetArr!= null && targetArr.length > 1)
					{
						if (_log.isDebugEnabled())
							_log.debug("Got Token Serial Number: " + targetArr[1]);
						
						serialNumbers.add(targetArr[1]);
					}
				}
			}
		}
		else
		{
			if(_log.isDebugEnabled())
		    	_log.debug("Target permission is not in the format as expected: " + targetNames);
		}
		
		
		if(_log.isDebugEnabled())
	    	_log.debug("Exiting parseTargetName");
		return serialNumbers;
	}
    
    /**
     * Fetches a token by serial number; a missing token becomes ObjectNotFoundException, and other
     * failures become ConnectorException.
     */
    private TokenDTO lookupTokenDTO(String serialNumber)
    {
      	if(_log.isDebugEnabled())
           _log.debug("Entering lookupTokenDTO");
      	
      	TokenDTO tknDTO = null;
      	
          try {

              LookupTokenCommand cmd =  new LookupTokenCommand();
              cmd.setSerialNumber(serialNumber);
              cmd = (LookupTokenCommand)binding.executeCommand(_sessionid, cmd);

              if(cmd != null)
              {
            	  tknDTO = cmd.getToken();
            	  
            	  if(_log.isDebugEnabled())
                      _log.debug("Got the token with guid: "+tknDTO.getId() );
              }
          } catch (DataNotFoundException e) {
              if(_log.isErrorEnabled())
                  _log.error("Token not found: ",e);
              
              throw new ObjectNotFoundException("Token Not found");
          } catch (Exception e) {
              if(_log.isErrorEnabled())
                  _log.error("Caught Exception : ",e);
              throw new ConnectorException(e);
          }

          if(_log.isDebugEnabled())
             _log.debug("Exiting lookupTokenDTO");

          return tknDTO;
    }
    
    /**
     * Links and unlinks tokens given by serial number, resolving each serial to a token id first,
     * so one unknown serial aborts the whole call before any change. With both lists null, every
     * token assigned to the user is unlinked.
     */
    private void processTokens(String userGuid, List<String> addTokenList, List<String> removeTokenList)
    {
      	if(_log.isDebugEnabled())
           _log.debug("Entering processTokens");
      	
        try {	            
            if(null != addTokenList && addTokenList.size() > 0)
            {
            	if(_log.isDebugEnabled())
                   _log.debug("Start assigning Tokens");
            	
            	List<String> tokenGuids = new ArrayList<String>();
            	
            	for(String tokenSerialNo : addTokenList)
            	{
            		String tokenGuid = lookupTokenDTO(tokenSerialNo).getId();
            		
            		tokenGuids.add(tokenGuid);
            	}
            	
            	LinkTokensWithPrincipalCommand cmd = new LinkTokensWithPrincipalCommand();
                cmd.setPrincipalGuid(userGuid);
                cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));

                cmd = (LinkTokensWithPrincipalCommand) binding.executeCommand(_sessionid, cmd);
                
                if(_log.isDebugEnabled())
                   _log.debug("Finished assigning Tokens");
            }

            if(null != removeTokenList && removeTokenList.size() > 0)
            {
            	if(_log.isDebugEnabled())
                   _log.debug("Start removing Tokens");
            	
            	List<String> tokenGuids = new ArrayList<String>();
            	
            	for(String tokenSerialNo : removeTokenList)
            	{
            		String tokenGuid = lookupTokenDTO(tokenSerialNo).getId();
            		
            		tokenGuids.add(tokenGuid);
            	}
            	
            	// The unlink command names only the tokens, not the principal.
            	UnlinkTokensFromPrincipalsCommand cmd = new UnlinkTokensFromPrincipalsCommand();
                cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));

                cmd = (UnlinkTokensFromPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                
                if(_log.isDebugEnabled())
                    _log.debug("Finished removing Tokens");
            }

            // Both lists null is the "remove all" request used by Set with an empty value.
            if(null == removeTokenList && null == addTokenList)
            {
            	if(_log.isDebugEnabled())
                   _log.debug("Start removing all Tokens");

            	ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);
            		            	
            	List<String> tokenGuids = new ArrayList<String>();
            	
              	if(null != tokenDTOs)
              	{
	              	 for ( ListTokenDTO token: tokenDTOs) 
	              	 {
		                 if(token != null)
		                 {
		                 	tokenGuids.add(token.getGuid());
		                 }
	              	 }
              	}
            	
              	UnlinkTokensFromPrincipalsCommand cmd = new UnlinkTokensFromPrincipalsCommand();
                cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));
                cmd = (UnlinkTokensFromPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                
                if(_log.isDebugEnabled())
                    _log.debug("Finished removing all Tokens");            	
            }

            
        } catch (Exception e) {
            if(_log.isErrorEnabled())
                _log.error("Caught Exception : ",e);

            throw new ConnectorException(e);
		}    

        if(_log.isDebugEnabled())
            _log.debug("Exiting processTokens");

    }

    /**
     * Links the server's next available token to the user. It never throws: having no free token,
     * or any other failure, comes back as a failed Result.
     */
    private Result assignNextAvailableToken(String userGuid){
      	if(_log.isDebugEnabled())
            _log.debug("Entering assignNextAvailableToken");
    	
        Result result = new Result(Result.Status.Committed);
        
        try
        {
        	GetNextAvailableTokenCommand cmd = new GetNextAvailableTokenCommand();
            try
            {
            	cmd = (GetNextAvailableTokenCommand)binding.executeCommand(_sessionid, cmd);
            }
            catch(DataNotFoundException e)
            {
        		if(_log.isErrorEnabled())
        		    _log.error("No tokens available",e);
        		
        		// The failure text is the exception's message1, or its message key when message1
        		// is null or empty.
        		String strErrMsg = "";
        		
        		if(e.getMessage1()!=null)
        			strErrMsg = e.getMessage1();
        		
        		if(strErrMsg.isEmpty() && e.getMessageKey() != null)
        			strErrMsg = e.getMessageKey();
        		
        		result.fail(strErrMsg);
              	return result;
            }
        	
	        String[] tokens = {cmd.getToken().getId()};
	        LinkTokensWithPrincipalCommand cmd2 = new LinkTokensWithPrincipalCommand();
	        
	        cmd2.setPrincipalGuid(userGuid);
	        cmd2.setTokenGuids(tokens);
	        
	        cmd2 = (LinkTokensWithPrincipalCommand)binding.executeCommand(_sessionid, cmd2);
        }
        catch (Exception e) {
        	if(_log.isErrorEnabled())
    		    _log.error("Caught Exception",e);
        	result.fail(e.getMessage());
		}

        if(_log.isDebugEnabled())
            _log.debug("Exiting assignNextAvailableToken");
        
        return result;
   }
    
    /**
     * Sets or clears the PIN of the listed tokens. Add and Set items are treated alike and Remove
     * items are ignored. Every serial must be assigned to the user and enabled before anything
     * changes.
     */
    private Result updateTokenPIN(String userGuid, List<Item> updateTokenPINItemsList){
      	if(_log.isDebugEnabled())
           _log.debug("Entering updateTokenPIN");
    	
        Result result = new Result(Result.Status.Committed);
        
        List tokenSerialNoList = new ArrayList();
        List<String> tokenGuids = new ArrayList<String>();
        List<TokenDTO> tokenDTOs = new ArrayList();
        String tokenPIN = null;
        
    	try
    	{
    		for(Item item : updateTokenPINItemsList)
    		{
    			Item.Operation op = item.getOperation();
    			String name = item.getName();
    			Object value = item.getValue();
    			
    			switch(op)
    			{
    				case Add:
    				case Set:
    					if (name.equalsIgnoreCase(ARG_TOKEN_PIN))
    					{
    						// An empty or null PIN value means "clear the PIN"; the last PIN item
    						// wins.
    						if(value!= null && !value.equals(""))
    							tokenPIN = value.toString();
    						else
    							tokenPIN = null;
    					}
    					
    					if (name.equalsIgnoreCase(ARG_TOKEN_SERIAL_NUMBER))
    					{
    						// A serial item with an empty value aborts the call; the catch-all
    						// below rethrows its message as a ConnectorException.
    						if(value!= null && !value.equals(""))
    						{
	    						if(value instanceof String)
	       	        			 tokenSerialNoList.add(value.toString());
	       	        		   	else
	       	        			tokenSerialNoList=(List)value;
    						}
    						else
    							throw new ConnectorException("Invalid token !!!");
    					}		
    					break;
    				
    				case Remove:
    					break;
    					
    				default:
    					break;
    			}
    			
    		}
    		
    		if(tokenSerialNoList.size()>0)
    		{ 
        		// All checks run before any change: the user must have tokens, each serial must be
        		// one of them (compared ignoring case), and each token must be enabled.
        		ListTokenDTO[] lstTokenDTOs = lookupAssignedTokens(userGuid );
        		
        		if ( lstTokenDTOs == null || lstTokenDTOs.length == 0)
        			throw new Exception("There is no Token assigned to this user");
        		
        		int tokenCount = 0;
        		
        			
        		
        		for(String tokenSNo : (List<String>)tokenSerialNoList)
        		{
        			tokenCount = 0;
        			
        			for (int i = 0; i < lstTokenDTOs.length; i++)
        			{
        				if (lstTokenDTOs[i].getSerialNumber().equalsIgnoreCase(tokenSNo))
        				{
        					tokenCount++;	
        					break;
        				}
        			}
        			
        			if (tokenCount == 0)
        				throw new Exception("Token: " + tokenSNo + " is unassigned to this user");
        			   	        			
       				TokenDTO tokenDTO = lookupTokenDTO(tokenSNo);
        			
       				if (!tokenDTO.isTokenEnabled())
       					throw new Exception("Token: " + tokenDTO.getSerialNumber() + " is disabled");
        			
       				tokenDTOs.add(tokenDTO);
        			tokenGuids.add(tokenDTO.getId());      			
        		}
        		
		        // Clearing uses one command for all tokens; setting a PIN sends one update command
		        // per token.
		        if(tokenPIN==null)
		        {
		              ClearPinsCommand cmd = new ClearPinsCommand();
		              cmd.setTokenGuids(tokenGuids.toArray(new String[tokenGuids.size()]));
		              cmd = (ClearPinsCommand)binding.executeCommand(_sessionid, cmd);
		        }
		        else
		        {
		        	for(TokenDTO tokenDTO : tokenDTOs)
		        	{
		        		UpdateTokenCommand updateTokenCmd = new UpdateTokenCommand();
		              	tokenDTO.setPin(tokenPIN);
		              	updateTokenCmd.setToken(tokenDTO);
		              	updateTokenCmd = (UpdateTokenCommand)binding.executeCommand(_sessionid, updateTokenCmd);
		        	}
		        }
    		}
    	}
        catch(InvalidArgumentException e)
        {
        	// Each expected server failure is rethrown as a ConnectorException carrying its
        	// message1 text.
        	if(_log.isErrorEnabled())
        		_log.error("Caught InvalidArgumentException during setting PIN",e);
        	
        	throw new ConnectorException(e.getMessage1());
        }
    	catch(InsufficientPrivilegeException e)
    	{
    		if(_log.isErrorEnabled())
        		_log.error("Caught InsufficientPrivilegeException during setting PIN",e);
    		
    		throw new ConnectorException(e.getMessage1());
    	}
    	catch(ConcurrentUpdateException e)
    	{
    		if(_log.isErrorEnabled())
        		_log.error("Caught ConcurrentUpdateException during setting PIN",e);
    		
    		throw new ConnectorException(e.getMessage1());
    	}
    	catch(ObjectInUseException e)
    	{
    		if(_log.isErrorEnabled())
        		_log.error("Caught ObjectInUseException during setting PIN",e);
    		
    		throw new ConnectorException(e.getMessage1());
    	}
    	catch(DuplicateDataException e)
    	{
    		if(_log.isErrorEnabled())
        		_log.error("Caught DuplicateDataException during setting PIN",e);
    		
    		throw new ConnectorException(e.getMessage1());
    	}
    	catch (Exception e) {
        	if(_log.isErrorEnabled())
    		    _log.error("Caught Exception during setting PIN",e);
        	
        	throw new ConnectorException(e.getMessage());
		}

        if(_log.isDebugEnabled())
            _log.debug("Exiting updateTokenPIN");
        
        return result;
   }

	
	/*
	 * This method sets the user attributes in PrincipalDTO
	 */
	private List<ModificationDTO> setUserAttributes(String userGuid, List<Item> items)
	{
		// Turns recognised items into modification DTOs and removes them from the caller's list,
		// leaving only items for updateUser. For example, firstName=x (Set) plus groups gives one
		// FIRST_NAME replace modification, and the list then holds only the groups item.
		if(_log.isDebugEnabled())
            _log.debug("Entering setUserAttributes");
		
		// Consumed items are removed from this copy, because removing them from the list being
		// iterated would break the loop; the caller's list gets the copy's contents at the end.
		List<Item> remainingItemsList = new ArrayList<Item>(items);
		
		List<ModificationDTO> mods_list = new ArrayList<ModificationDTO>();
		
		ModificationDTO mod = null;
		
		for(Item item : items)
        {   
			int modConst;
			
            String name = item.getName();
           
            // A null value is replaced by an empty string on the Item itself before it is read.
            if (item.getValue() == null)
            	item.setValue("");
           
            Object value = item.getValue();
           
			Item.Operation op = item.getOperation();
			 
			// 2 = replace, 3 = delete, 1 = add
			if (op == Item.Operation.Set) { 
		  		 modConst = 2; 
		  	 } 
		  	 else if (op == Item.Operation.Remove) { 
		  		 modConst = 3; 
		  	 }
		  	 else { 
		  		 // Add and any operation other than Set or Remove become the add code.
		  		 modConst = 1; 
		  	 }
		  	  
			 // A fresh modification is made for every item but kept only if a name was set, so
			 // unrecognised items produce nothing and stay in the list.
			 mod = new ModificationDTO(); 
			 mod.setOperation(modConst);
			
			 if (name.equalsIgnoreCase(ATTR_FIRSTNAME))
			 { 
				 mod.setName("FIRST_NAME"); 
				 mod.setValues(new Object[] {value.toString()});
				 remainingItemsList.remove(remainingItemsList.indexOf(item));
			} 
			
			if (name.equalsIgnoreCase(ATTR_LASTNAME)) 
			{ 
				mod.setName("LAST_NAME"); 
				mod.setValues(new Object[] {value.toString()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_MIDDLENAME))
			{ 
				mod.setName("MIDDLE_NAME"); 
				mod.setValues(new Object[] {value.toString()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_PASSWORD)) 
			{ 
				mod.setName("PASSWORD");
				mod.setValues(new Object[] {value.toString()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_EMAIL))
			{ 
				mod.setName("EMAIL"); 
				mod.setValues(new Object[] {value.toString()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_CERTIFICATE_DN))
			{ 
				mod.setName("CERT_DN"); 
				mod.setValues(new Object[] {value.toString()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_NOTES))
			{ 
				mod.setName("DESCRIPTION");  
				mod.setValues(new Object[] {value.toString()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_START_DATE))
			{ 
				mod.setName("START_DATE");
				// Start and expiration dates are parsed with getDate, so a value in any other
				// format throws and no modification at all is returned.
				mod.setValues(new Object[] {getDate(value.toString())});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_EXPIRE_DATE))
			{ 
				mod.setName("EXPIRATION_DATE"); 
				mod.setValues(new Object[] {getDate(value.toString())});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if (name.equalsIgnoreCase(ATTR_ACCOUNT_DISABLED)) 
			{ 
				mod.setName("ENABLE_FLAG"); 
				// IIQDisabled is inverted into the enable flag: true disables the account.
				mod.setValues(new Object[] {!item.getBoolean()}); 
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			// The item name "IIQLocked" maps to the lockout flag.
			if (name.equalsIgnoreCase("IIQLocked"))
			{ 
				mod.setName("LOCKOUT_FLAG"); 
				mod.setValues(new Object[] {item.getBoolean()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			} 
			
			if (name.equalsIgnoreCase(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON))
			{ 
				mod.setName("CHANGE_PASSWORD_FLAG"); 
				mod.setValues(new Object[] {item.getBoolean()});
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			} 
			
			//Temp handling for any extended attribute: Mobile Number
			if(name.equalsIgnoreCase(ATTR_MOBILE_NUMBER)) {
				mod.setName(name);
				if (value != null) {
					if (value instanceof String) {
						mod.setValues(new Object[] {value.toString()});
					} else if (value instanceof Collection) {
						mod.setValues(((Collection<?>) value).toArray());
					}
				}
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			// The domain name is resolved to a guid and written as OWNER_ID; an unknown name makes
			// lookupSecurityDomain throw.
			if(name.equalsIgnoreCase(ATTR_SEC_DOMAIN)) {
				mod.setName("OWNER_ID");
				
				String secDomainName = value.toString();
				SecurityDomainDTO secDTO = lookupSecurityDomain(secDomainName);
				String secGuid = null;
				if (secDTO != null) {
					secGuid = secDTO.getGuid();
				}
				mod.setValues(new Object[] {secGuid });
				remainingItemsList.remove(remainingItemsList.indexOf(item));
			}
			
			if(mod.getName() != null) {
				mods_list.add(mod); 
			}
		}
		
		// The caller's list is modified: afterwards it holds only the items that produced no
		// modification.
		items.clear();
		items.addAll(remainingItemsList);
		
		if(_log.isDebugEnabled())
            _log.debug("Exiting setUserAttributes");

		return mods_list;
	}

	/**
	 * Updates a group's description and name from notes and groupName items; other items are
	 * ignored. No session is closed here.
	 */
	public Result updateGroup(String grpGuid, List<Item> items)
    {
        if(_log.isDebugEnabled())
            _log.debug("Entering updateGroup");
        
        GroupDTO groupDTO = null;
        Result result = new Result(Result.Status.Committed);
        
        try
        {
            if (_sessionid == null)
              login(null,null);
            
            List<ModificationDTO> modList = new ArrayList<ModificationDTO>();
            
            if(items != null)
            {
                for(Item item : items)
                {
                    String name = item.getName();
                    
                    if (item.getValue() == null)
                    	item.setValue("");
                   
                    Object value = item.getValue();
                   
        			Item.Operation op = item.getOperation();
        			
        			int modConst;
        			 
        			if (op == Item.Operation.Set) { 
        		  		 modConst = 2; 
        		  	 } 
        			if (op == Item.Operation.Remove) { 
        		  		 modConst = 3; 
        		  	 }
        		  	 else { 
        		  		 modConst = 1; 
        		  	 }
        		  	  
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
            
            // The row version is fetched only when there is something to change.
            if (modList.size() > 0)
            {
            	UpdateGroupDTO groupMod = new UpdateGroupDTO();
                groupMod.setGuid(grpGuid);
                groupDTO = getGroupDTO(grpGuid);
                groupMod.setRowVersion(groupDTO.getRowVersion());
               
                groupMod.setModifications(modList.toArray(new ModificationDTO[modList.size()]));

                UpdateGroupCommand updGrpCmd = new UpdateGroupCommand();
                updGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
                updGrpCmd.setGroupModification(groupMod);
                updGrpCmd = (UpdateGroupCommand)binding.executeCommand(_sessionid, updGrpCmd);
            }
        } catch (DataNotFoundException e)
    	{
    		if(_log.isErrorEnabled())
    			   _log.error("Object Not found: ", e);
            throw new ObjectNotFoundException(e);
    	}
        catch (Exception e) {
            if(_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);
            throw new ConnectorException(e);
        }
        
        if(_log.isDebugEnabled())
            _log.debug("Exiting updateGroup");
        
        return result;
    }

	/**
	 * Applies item changes to an account and always logs out. setUserAttributes empties the
	 * caller's list of the items it turns into modifications, and updateUser gets the rest. The
	 * same trimmed list then goes to updateGroup, which acts only on group-named items.
	 */
	public Result updateAccount(String nativeIdentifier, List<Item> items)
            throws ConnectorException, ObjectNotFoundException {
        if(_log.isDebugEnabled())
        	_log.debug("Entering updateAccount");
         
        Result result = new Result(Result.Status.Committed);
        
        List<ModificationDTO> modsList = null;
        
        try {
            if (_sessionid == null)
              login(null,null);
            
            if("account".equals("account")) {
                if(items != null)
                {
                	modsList = setUserAttributes(nativeIdentifier, items);
                	
                    // updateUser is skipped only when there are neither modifications nor leftover
                    // items.
                    if (modsList.isEmpty() && items.size()<=0)
                    {
                    	if(_log.isDebugEnabled())
                            _log.debug("No User Attributes to update in list");
                    }
                    else
                    {
                    	updateUser(modsList, nativeIdentifier, items);
                    }
                }
            }
            if("group".equals("group")) {
                if(items != null)
                {
                	updateGroup(nativeIdentifier, items);
                }
            }
        } catch(ObjectNotFoundException e){
                    if(_log.isErrorEnabled())
                        _log.error("ObjectNotFoundException occured ",e);
                    result.add("User Not Found");
                    throw e;
        } catch(ConnectorException e) {
            if(_log.isErrorEnabled())
                _log.error("ConnectorException occured ",e);
            result.add("Connector Exception during update: "+e.getMessage());
            throw e;
        } catch (Exception e) {
            if(_log.isErrorEnabled())
                _log.error("Exception occured ",e);
            result.add("Exception during update: "+e.getMessage());
            throw new ConnectorException(e);
        } finally {
            // Logs out on every path, so enable and disable find no session after calling this.
            logout();
        }
        if(_log.isDebugEnabled())
        	_log.debug("Exiting updateAccount");
        return result;
    }

	/**
	 * Sets or clears the lockout flag in a single-modification update, using a row version read
	 * just before.
	 */
	private void setLockoutStatus(String userGuid , Boolean bLock) 
    {
        if(_log.isDebugEnabled())
            _log.debug("Entering setLockoutStatus");
        try {
            
        	PrincipalDTO userDTO = getPrincipalDTO(userGuid);
            ModificationDTO mod = new ModificationDTO();
    	    mod.setOperation(2);
    	    mod.setName("LOCKOUT_FLAG");
            if (bLock)
            	mod.setValues(new Object[] {Boolean.TRUE });
            else
            	mod.setValues(new Object[] { Boolean.FALSE });
            
            UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
            UpdatePrincipalDTO  updateDTO = new UpdatePrincipalDTO();
  	        updateDTO.setGuid(userGuid);
  	        updateDTO.setRowVersion(userDTO.getRowVersion());
  	  
  	        updateDTO.setModifications(new ModificationDTO[] { mod });
  	        cmd.setIdentitySourceGuid(_idSource.getGuid());
  	        cmd.setPrincipalModification(updateDTO);
  	        cmd = (UpdatePrincipalCommand)binding.executeCommand(_sessionid, cmd);
            
        } catch (DuplicateDataException e)
    	{
    		if(_log.isErrorEnabled())
                  _log.error("User Not Found: ", e);
            throw new ObjectNotFoundException(e);
    	} catch (Exception e) {
            if(_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);
            throw new ConnectorException(e);
        }
        if(_log.isDebugEnabled())
            _log.debug("Exiting setLockoutStatus");
    }
	
	/**
	 * Only clears the lockout flag; options are not applied.
	 */
	public Result unlock(String nativeIdentifier, Map<String, Object> options)
    throws ConnectorException, ObjectNotFoundException 
	{
		if(_log.isDebugEnabled())
			_log.debug("Entering unlock");
		
		Result result = new Result(Result.Status.Committed);
		try {
			
			if (_sessionid == null)
				login(null,null);
			
			setLockoutStatus(nativeIdentifier,false);
		
		} 
		catch (ObjectNotFoundException e)
		{
			if(_log.isErrorEnabled())
                _log.error("User Not Found: ", e);
            throw e;
		}
		catch (Exception exception)
		{
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: ", exception);
			
			throw new ConnectorException(exception);
		}
		finally {
			logout();
		}
		
		if(_log.isDebugEnabled())
			_log.debug("Exiting unlock");
		return result;
	}
	
	/**
	 * Changes a user's password as the service account. When currentPassword is given, it is first
	 * checked by logging in as the user with it, and a failed check stops the change. The
	 * preExpire option also forces a change at the next login.
	 */
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expirationDate, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException
	{
		if(_log.isDebugEnabled())
			_log.debug("Entering setPassword for - guid - "+ nativeIdentifier);
		
		Result result = new Result(Result.Status.Committed);
		try {
            
			// The service login finds the user's login ID, because the check needs the user ID,
			// not the guid.
			if (currentPassword != null && !currentPassword.isEmpty())
			{
				String identity = null;

				//login from service account
				login(null,null);
			
			//get username from guid to verify current password
			PrincipalDTO pDTO = getPrincipalDTO(nativeIdentifier);
			if (pDTO != null)
				identity = pDTO.getUserID();      
			
			//logout service account login
			logout(); 
			
			try {
				login(identity, currentPassword);//logs in with user's credentials
				
				if (_sessionid != null && _log.isDebugEnabled())
					_log.debug("login successfull with current password for user: " + identity);
			} catch (ExpiredPasswordException e) {
				// An expired current password still counts as correct, so a user whose password
				// has expired can still set a new one.
				if (_log.isDebugEnabled())
					_log.debug("Ignoring ExpiredPasswordException for user: " + identity);
			}
			}
			
			//login as service account to reset/change password 
			login(null, null);
					
			// A null identifier skips the change and still returns a committed Result.
			if (nativeIdentifier != null)
			{
				if (options != null && options.get("preExpire") != null && (Boolean)options.get("preExpire")) {
					
					if(_log.isDebugEnabled())
						_log.debug("Going to reset the password and set the force change password");					
					
					changePassword(nativeIdentifier, newPassword, true);
				}
				else
				{
					if(_log.isDebugEnabled())
						_log.debug("Going to change the password");
					
					changePassword(nativeIdentifier, newPassword, false);
				}
				
			}
			
		} catch (ObjectNotFoundException e)
		{
			if(_log.isErrorEnabled())
                _log.error("ObjectNotFoundException while setPassword: ", e);
			
			throw e;
		} catch (ConnectorException e)
		{
			if(_log.isErrorEnabled())
                _log.error("ConnectorException while setPassword: ", e);
			
			throw e;
		} catch (Exception e)
		{
			if(_log.isErrorEnabled())
                _log.error("Exception while setPassword: ", e);
			
			throw new ConnectorException(e);
		}
		
		finally {
			logout();
		}
		
		if(_log.isDebugEnabled())
			_log.debug("Exiting setPassword");
		
		return result;

	}
	
	/**
	 * Checks a user's password or passcode, then reads the user's account as the service account.
	 * A set force-change flag is reported as ExpiredPasswordException.
	 */
	public Map<String, Object> authenticate(String identity, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
		
		Map<String,Object> obj = new HashMap<String, Object>();
		String userGuid = null;
		
		
		try {
			//Authenticate against current user based on configuration
			userGuid = loginWithOption(identity, options); //logins with user's credentials
            			
			if (_sessionid == null) {
				if (_log.isDebugEnabled())
					_log.debug("login failed for user id: " + identity);
				throw new AuthenticationFailedException("Authentication failed...");
			} 
			
			if (_log.isDebugEnabled())
				_log.debug("login successfull for user: " + identity);
					
			//login as service account for get attributes
			login(null,null);
			
			// When the login result carries no guid, it is found by login ID using the service
			// session.
			if (userGuid == null) {
				userGuid = lookupUserGuid(identity);
			}
			
			if (userGuid == null) {
				throw new ObjectNotFoundException("Failed to get the user");			
			}
			
			if (_log.isDebugEnabled())
				_log.debug("Get attributes of authenticated user");
			
			// readAccount logs out in its own finally, so the logout at the end of this method has
			// nothing left to close.
			obj = readAccount(userGuid);
			
			if (obj == null || obj.size() <= 0 ) {
				throw new ConnectorException("Failed to read attributes of authenticated user...");
			}
			
			if (_log.isDebugEnabled())
				_log.debug("Got the attributes of authenticated user...");  
			
			// The password-expiry check works only when the account schema includes
			// forceChangePassword, because otherwise that key is missing from the map.
			if (obj.containsKey(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON)) {
				Boolean bChangePassword = (Boolean) obj.get(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON);
				
				if (bChangePassword) {
					if (_log.isDebugEnabled())
						_log.debug("ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON is true");
					
					throw new ExpiredPasswordException(identity);
				}
			}
						
		} catch (ExpiredPasswordException e) {
			throw e;
		}
		catch (AuthenticationFailedException e) {
			if(_log.isErrorEnabled())
				_log.error("Authentication failed: ", e);
			throw e;
		}
		catch (ObjectNotFoundException e) {
			if(_log.isErrorEnabled())
                _log.error("ObjectNotFoundException : ", e);
			throw e;
		}
		catch (ConnectorException e) {
			if(_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ", e);
			throw e;
		}
		catch (Exception e) {
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);
			throw new ConnectorException(e);
		}
		finally {
			logout();
		}
		
		if(_log.isDebugEnabled())
			_log.debug("Exiting authenticate with options");
		
		return obj;
	}
	
	
	/**
	 * Same flow as the options-based authenticate, but the password goes through login, whose
	 * user-level login skips domain verification.
	 */
	public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
		if(_log.isDebugEnabled())
			_log.debug("Entering authenticate");
		
		if(_log.isDebugEnabled())
			_log.debug("Authenticating for user: "+identity);
		
		Map<String,Object> obj = new HashMap<String, Object>();
		String userGuid = null;
		
		
		try {
			//Authenticate against current user with password
			userGuid = login(identity, password); //logins with user's credentials
            			
			if (_sessionid == null) {
				if (_log.isDebugEnabled())
					_log.debug("login failed for user id: " + identity);
				throw new AuthenticationFailedException("Authentication failed...");
			} 
			
			if (_log.isDebugEnabled())
				_log.debug("login successfull for user: " + identity);
					
			//login as service account for get attributes
			login(null,null);
			
			if (userGuid == null) {
				userGuid = lookupUserGuid(identity);
			}
			
			if (userGuid == null) {
				throw new ObjectNotFoundException("Failed to get the user");			
			}
			
			if (_log.isDebugEnabled())
				_log.debug("Get attributes of authenticated user");
			
			obj = readAccount(userGuid);
			
			if (obj == null || obj.size() <= 0 ) {
				throw new ConnectorException("Failed to read attributes of authenticated user...");
			}
			
			if (_log.isDebugEnabled())
				_log.debug("Got the attributes of authenticated user...");  
			
			if (obj.containsKey(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON)) {
				Boolean bChangePassword = (Boolean) obj.get(ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON);
				
				if (bChangePassword) {
					if (_log.isDebugEnabled())
						_log.debug("ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON is true");
					
					throw new ExpiredPasswordException(identity);
				}
			}
						
		} catch (ExpiredPasswordException e) {
			throw e;
		}
		catch (AuthenticationFailedException e) {
			if(_log.isErrorEnabled())
				_log.error("Authentication failed: ", e);
			throw e;
		}
		catch (ObjectNotFoundException e) {
			if(_log.isErrorEnabled())
                _log.error("ObjectNotFoundException : ", e);
			throw e;
		}
		catch (ConnectorException e) {
			if(_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ", e);
			throw e;
		}
		catch (Exception e) {
			if(_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);
			throw new ConnectorException(e);
		}
		finally {
			logout();
		}
		
		if(_log.isDebugEnabled())
			_log.debug("Exiting authenticate");
		
		return obj;
	}

}
