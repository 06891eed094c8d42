/*
 * Connects to a remote identity server's SOAP command service to read and provision user accounts,
 * groups, admin roles and tokens. It turns server DTOs into attribute maps keyed by GUID, and
 * turns lists of Item changes back into modification and link commands. Each public operation gets
 * a session through login, which builds the SOAP stub, authenticates and, for the configured
 * admin, resolves the realm, security domain and identity source that later calls depend on; most
 * operations log out again in a finally block. Account and group listing is paged: the caller
 * repeats getAccounts or getGroups while isMoreEntities is true, and both share one search context
 * id and start flag. An account update runs setUserAttributes first, which turns plain attributes
 * into modifications, then updateUser, which applies them and passes the group, role, token and
 * PIN items that remain to provisionGroups, provisionRoles, processTokens,
 * assignNextAvailableToken and updateTokenPIN.
 */
package eldevan.connector.rsa;

import com.rsa80.admin.AddGroupCommand;
import com.rsa80.admin.AddPrincipalsCommand;
import com.rsa80.admin.DeleteGroupCommand;
import com.rsa80.admin.DeletePrincipalsCommand;
import com.rsa80.admin.EndSearchGroupsIterativeCommand;
import com.rsa80.admin.EndSearchPrincipalsIterativeCommand;
import com.rsa80.admin.GetPrincipalAdminRolesCommand;
import com.rsa80.admin.GetPrincipalGroupsCommand;
import com.rsa80.admin.GetSecurityDomainHierarchyCommand;
import com.rsa80.admin.LinkAdminRolesPrincipalsCommand;
import com.rsa80.admin.LinkGroupPrincipalsCommand;
import com.rsa80.admin.LookupGroupCommand;
import com.rsa80.admin.LookupIdentitySourceCommand;
import com.rsa80.admin.LookupPrincipalCommand;
import com.rsa80.admin.LookupSecurityDomainCommand;
import com.rsa80.admin.SearchAdminRolesCommand;
import com.rsa80.admin.SearchGroupsCommand;
import com.rsa80.admin.SearchGroupsIterativeCommand;
import com.rsa80.admin.SearchPrincipalsCommand;
import com.rsa80.admin.SearchPrincipalsIterativeCommand;
import com.rsa80.admin.SearchRealmsCommand;
import com.rsa80.admin.SearchSecurityDomainCommand;
import com.rsa80.admin.UnlinkAdminRolesPrincipalsCommand;
import com.rsa80.admin.UnlinkGroupPrincipalsCommand;
import com.rsa80.admin.UpdateGroupCommand;
import com.rsa80.admin.UpdatePrincipalCommand;
import com.rsa80.admin.data.AdminRoleDTO;
import com.rsa80.admin.data.AdminRoleDTOBase;
import com.rsa80.admin.data.AttributeDTO;
import com.rsa80.admin.data.GroupDTO;
import com.rsa80.admin.data.IdentitySourceDTO;
import com.rsa80.admin.data.ModificationDTO;
import com.rsa80.admin.data.PrincipalDTO;
import com.rsa80.admin.data.RealmDTO;
import com.rsa80.admin.data.SecurityDomainDTO;
import com.rsa80.admin.data.SecurityDomainHierarchyDTO;
import com.rsa80.admin.data.UpdateGroupDTO;
import com.rsa80.admin.data.UpdatePrincipalDTO;
import com.rsa80.authmgr.admin.tokenmgt.ClearPinsCommand;
import com.rsa80.authmgr.admin.tokenmgt.GetNextAvailableTokenCommand;
import com.rsa80.authmgr.admin.tokenmgt.LinkTokensWithPrincipalCommand;
import com.rsa80.authmgr.admin.tokenmgt.ListTokensByPrincipalCommand;
import com.rsa80.authmgr.admin.tokenmgt.LookupTokenCommand;
import com.rsa80.authmgr.admin.tokenmgt.UnlinkTokensFromPrincipalsCommand;
import com.rsa80.authmgr.admin.tokenmgt.UpdateTokenCommand;
import com.rsa80.authmgr.admin.tokenmgt.data.ListTokenDTO;
import com.rsa80.authmgr.admin.tokenmgt.data.TokenDTO;
import com.rsa80.authn.AuthenticationCommandException;
import com.rsa80.authn.InvalidLoginCommandException;
import com.rsa80.authn.LoginCommand;
import com.rsa80.authn.data.AbstractParameterDTO;
import com.rsa80.authn.data.FieldParameterDTO;
import com.rsa80.command.CommandException;
import com.rsa80.command.exception.ConcurrentUpdateException;
import com.rsa80.command.exception.DataNotFoundException;
import com.rsa80.command.exception.DuplicateDataException;
import com.rsa80.command.exception.InsufficientPrivilegeException;
import com.rsa80.command.exception.InvalidArgumentException;
import com.rsa80.command.exception.ObjectInUseException;
import com.rsa80.command.exception.ValidationException;
import com.rsa80.common.search.Equal;
import com.rsa80.common.search.Filter;
import com.rsa80.common.search.FilterHelper;
import com.rsa80.common.search.Simple;
import com.rsa80.ims.common.IMSGUID;
import com.rsa80.session.LogoutCommand;
import com.rsa80.webservice.CommandServerServiceLocator;
import com.rsa80.webservice.CommandServerSoapBindingStub;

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
 * All state lives in instance fields: the stub, the session id, the resolved domains and identity
 * source, cached maps and paging markers. Methods read and overwrite these fields with no
 * synchronization, so concurrent calls on one instance would share and replace the same session
 * and search context.
 */
public class RSA8WSClient implements RSAWSInterface
{
    private static Log _log = LogFactory.getLog(RSA8WSClient.class);
    /**
     * Supplies connection settings and the account and group schemas. login reads it again on
     * every call and each page fetch reads pageSize and searchSubDomains again, so changes made
     * between calls take effect on the next call.
     */
    private ConnectorConfig appConfig;

    /**
     * login fills these connection and admin fields from appConfig. loginWithOption loads only
     * host, port and the command-client pair, so the realm, domain and identity-source names keep
     * whatever an earlier login stored.
     */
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
     * Set by verifyDomain. Its GUID scopes searches, new accounts and new groups. It stays null
     * until a login with default admin credentials has run verifyDomain, so any method that
     * dereferences it needs such a login first.
     */
    private SecurityDomainDTO _securityDomain = null;
    /**
     * The realm's top-level domain. It is compared with _securityDomain to decide how group
     * entitlements are filtered, it is the root for the hierarchy lookup, and it scopes admin-role
     * searches in lookupRoleGuid.
     */
    private SecurityDomainDTO _topLevelDomain = null;
    /**
     * Identity source matched by name in verifyDomain. Its GUID goes on nearly every principal,
     * group and link command, and its name fills the identitySource attribute in populated maps.
     */
    private IdentitySourceDTO _idSource = null;

    /**
     * SOAP stub, rebuilt on every login call. Every command goes through executeCommand on this
     * stub together with _sessionid.
     */
    CommandServerSoapBindingStub binding = null;
    /**
     * Non-null while a session is open. Public methods call login only when it is null. logout
     * resets it only after the logout command succeeds; if that command throws, the old id is
     * kept.
     */
    String _sessionid = null;
    /**
     * Page size for iterative searches. Each page fetch resets it to 100 and then overrides it
     * from the pageSize setting when that parses as an integer.
     */
    private int _pageSize = 100;

    /**
     * Whether searches also cover sub-domains of _securityDomain. It is re-read from config by
     * login, by each page fetch and by group entitlement lookups.
     */
    private boolean bSearchSubDomains = false;

    /**
     * Returned by isMoreEntities. The finally blocks of getAccounts and getGroups set it: false
     * once a page comes back empty, true after a non-empty page.
     */
    private boolean m_bMoreEntity = true;
    private int m_nEntityPage;
    private Iterator<Map<String, Object>> it = null;

    private Map<String, Map<String, Object>> _accountsMap = null;
    private Map<String, Map<String, Object>> _groupsMap = null;

    /**
     * True until the first page of an iterative search has been fetched. getAccounts and getGroups
     * both clear it and share it, so one instance pages through a single entity type.
     */
    private boolean m_bStartpoint = true;
    /**
     * Server-side handle of the running iterative search. It is captured on the first page, sent
     * on each later page, and ended and reset to null when an empty page arrives.
     */
    private String searchContextId = null;

    /**
     * Names of the configured security domain and all its descendants. It is built lazily by
     * getEntitlements, reused for every later account on this instance, and cleared by cleanUp.
     */
    private List<String> _secDomainHierarchyList = null;

    /**
     * Attribute and option keys used in the attribute maps and Item lists. Most methods below
     * compare the same text as string literals, so renaming a value here also means changing those
     * literals.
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
     * In setUserAttributes this key maps to ENABLE_FLAG with its boolean inverted, so true here
     * disables the account.
     */
    public static final String ATTR_ACCOUNT_DISABLED = "IIQDisabled";
    public static final String ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON = "forceChangePassword";
    /**
     * "*password*" is the Item name that carries a new password in create and update lists.
     * ATTR_PASSWD and ATTR_PASSCODE are option keys that loginWithOption reads.
     */
    public static final String ATTR_PASSWORD = "*password*";
    public static final String ATTR_PASSWD = "password";
    public static final String ATTR_PASSCODE = "passcode";
    public static final String ATTR_SEC_DOMAIN = "securityDomain";
    public static final String ATTR_ID_SRC = "identitySource";
    public static final String ATTR_MOBILE_NUMBER = "Mobile Number";
    public static final String GROUP_ATTR_NAME = "groupName";
    public static final String GROUP_ATTR_ROLE = "GroupRole";
    public static final String GROUP_ATTR_OWNERS = "GroupOwners";
    public static final String GROUP_ATTR_SERVICES = "GroupServices";
    public static final String ARG_TOKEN_PIN = "tokenPIN";
    public static final String ARG_TOKEN_SERIAL_NUMBER = "tokenSerialNumber";

    /**
     * Selects what getEntitlements returns: GROUP gives group GUIDs, filtered by security domain,
     * and ROLE gives admin-role names.
     */
    public enum ENTITLEMENT_TYPE
    {
        GROUP, ROLE
    }

    /**
     * Only stores the config and resets the paging fields. No connection is made until a method
     * needs a session and calls login.
     */
    public RSA8WSClient(ConnectorConfig config) throws Exception
    {
        appConfig = config;
        init();
    }

    public RSA8WSClient(ConnectorConfig config, eldevan.Log logger) throws Exception
    {
        appConfig = config;
        init();
    }

    /**
     * Ends the session if one is open, then drops the cached page maps and the domain hierarchy.
     * Any exception is logged and not rethrown, so cleanup cannot fail the caller.
     */
    @Override
    public void cleanUp()
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering  cleanUp");

        try
        {
            if (null != _sessionid)
                logout();

            if (null != _accountsMap && _accountsMap.size() > 0)
            {
                _accountsMap.clear();
                _accountsMap = null;
            }

            if (null != _groupsMap && _groupsMap.size() > 0)
            {
                _groupsMap.clear();
                _groupsMap = null;
            }

            if (null != _secDomainHierarchyList && _secDomainHierarchyList.size() > 0)
            {
                _secDomainHierarchyList.clear();
                _secDomainHierarchyList = null;
            }
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Exception Occured", e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting  cleanUp");
    }

    /**
     * Resolves the fields the other methods rely on. It searches realms by name, requires each
     * returned realm's top-level domain to carry the configured realm name, picks the security
     * domain, and finds the identity source by a case-insensitive name match. Any missing piece
     * raises ConnectorException, and every failure, wrapped or not, is wrapped again by the outer
     * catch.
     */
    private void verifyDomain()
            throws ConnectorException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering  verifyDomain");

        SearchRealmsCommand searchRealmCmd = new SearchRealmsCommand();
        try
        {
            Simple simple = new Simple();
            simple.setCore(true);
            simple.setType(new Equal());
            simple.setAttr("name");
            // When a security domain is configured, the realm name is the search value; otherwise
            // the literal "SystemDomain" is.
            if (_securityDomainName != null)
                simple.setValue(_realmName);
            else
                simple.setValue("SystemDomain");

            Filter filter = new Filter();
            filter.setComp(simple);
            searchRealmCmd.setFilter(filter);

            SearchRealmsCommand resultCmd;
            try
            {
                resultCmd = (SearchRealmsCommand) binding.executeCommand(_sessionid, searchRealmCmd);
            }
            catch (CommandException exception)
            {
                if (_log.isDebugEnabled())
                    _log.debug("Command  Exception during SearchRealmsCommand execution: " + exception);

                throw new ConnectorException(exception);
            }
            catch (RemoteException exception)
            {
                if (_log.isDebugEnabled())
                    _log.debug("Remote  Exception during SearchRealmsCommand execution: " + exception);

                throw new ConnectorException(exception);
            }

            RealmDTO[] realms = resultCmd.getRealms();
            // An empty result means the realm does not exist for this session, so the connection
            // cannot be scoped and the method fails early.
            if (realms.length == 0)
                throw new ConnectorException("Could not find the realm: " + _realmName);

            for (int i = 0; i < realms.length; i++)
            {
                _topLevelDomain = realms[i].getTopLevelSecurityDomain();
                if (!_topLevelDomain.getName().equalsIgnoreCase(_realmName))
                    throw new ConnectorException("Could not find the realm: " + _realmName);
                else if (_log.isDebugEnabled())
                    _log.debug("Found Realm: " + _realmName);

                // Domain choice: no configured domain means the top-level domain is used and its
                // name is stored back into _securityDomainName. A configured name equal to the
                // realm name also means the top-level domain. Any other name is resolved through
                // lookupSecurityDomain, which throws when it finds nothing.
                if (_securityDomainName == null)
                {
                    _securityDomain = _topLevelDomain;
                    _securityDomainName = _topLevelDomain.getName();
                    if (_log.isDebugEnabled())
                        _log.debug("Using Top level security domain: " + _securityDomainName);
                }
                else if (_securityDomainName != null)
                {
                    if (_securityDomainName.equalsIgnoreCase(_realmName))
                    {
                        _securityDomain = _topLevelDomain;
                        if (_log.isDebugEnabled())
                            _log.debug("Found Top level security domain: " + _securityDomainName);
                    }
                    else
                        _securityDomain = lookupSecurityDomain(_securityDomainName);
                }

                if (_securityDomain == null)
                {
                    throw new ConnectorException("Could not find the security domain: " + _securityDomainName);
                }

                IdentitySourceDTO[] idSources = realms[i].getIdentitySources();

                // Only the first identity source whose name matches case-insensitively is kept.
                // Later matches are skipped by the break.
                for (int j = 0; j < idSources.length; j++)
                {
                    if (!idSources[j].getName().equalsIgnoreCase(_identitySourceName)) continue;
                    _idSource = idSources[j];
                    if (_log.isDebugEnabled())
                        _log.debug("Found identitySource: " + _identitySourceName);
                    break;
                }

                if (_idSource == null)
                {
                    throw new ConnectorException("Could not find the identity Source: " + _identitySourceName);
                }
            }
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception in verifyDomain: ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting  verifyDomain");
    }

    /**
     * Sends a logout command for the current session id and clears it. It does nothing when no
     * session is open, and it logs failures without rethrowing, so it can run from finally blocks
     * after other errors.
     */
    public void logout()
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering  logout");
        try
        {
            if (_sessionid != null)
            {
                LogoutCommand cmd = new LogoutCommand();
                cmd.setSessionIds(new String[]{_sessionid});
                cmd = (LogoutCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled())
                    _log.debug("Logout  Successfull");

                _sessionid = null;
            }
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception during logout", e);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting  logout");
    }

    /**
     * Builds a fresh stub and logs in. Null arguments mean the admin user and password from
     * config; in that case, or when only one argument is null, verifyDomain then resolves realm,
     * domain and identity source. It returns the logged-in principal's GUID. Each call replaces
     * binding and _sessionid without ending a session that is already open.
     */
    @Override
    public String login(String userName, String password)
            throws AuthenticationFailedException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering  login");

        // Settings are read again on every call, so all mandatory values must still be present in
        // config, even for a login with explicit user credentials.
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

        // Default of 60000, passed to the stub's setTimeout. A configured bindingTimeOut may be an
        // Integer or a numeric String. A non-numeric String throws NumberFormatException here,
        // before the try block, so it escapes without being wrapped.
        Integer bindingTimeOut = 60000;

        // securityDomain is not required; without it verifyDomain falls back to the realm's
        // top-level domain.
        if (_host == null || _port == null || _adminUser == null || _adminPassword == null || _cmdClientUser == null || _cmdClientPassword == null || _realmName == null || _identitySourceName == null)
        {
            if (_log.isDebugEnabled())
                _log.debug("Required Parameters are missing");

            throw new ConnectorException("Mandatory fields are missing.");
        }

        Object oTime = appConfig.getAttribute("bindingTimeOut");
        if (oTime != null)
        {
            if (oTime instanceof Integer)
                bindingTimeOut = ((Integer) oTime).intValue();
            else if (oTime instanceof String)
                bindingTimeOut = Integer.parseInt(oTime.toString());
        }

        try
        {
            CommandServerServiceLocator csl = new CommandServerServiceLocator();
            String url = "https://" + _host + ":" + _port + "/ims-ws/services/CommandServer";
            csl.setCommandServerEndpointAddress(url);
            binding = (CommandServerSoapBindingStub) csl.getCommandServer();

            // The command-client credentials go on the stub itself. They are separate from the
            // principal credentials carried in the LoginCommand parameters below. Maintaining the
            // session keeps the HTTP session across calls on this stub.
            binding.setUsername(_cmdClientUser);
            binding.setPassword(_cmdClientPassword);
            binding.setMaintainSession(true);

            binding.setTimeout(bindingTimeOut);

            FieldParameterDTO usernameField = new FieldParameterDTO();
            FieldParameterDTO passwordField = new FieldParameterDTO();

            // A null user name or password falls back to the configured admin value, one field at
            // a time.
            if (userName == null)
            {
                usernameField.setValue(_adminUser);
            }
            else
            {
                usernameField.setValue(userName);
            }

            usernameField.setPromptKey("AUTHENTICATIONSERVICE_PRINCIPALID");

            if (password == null)
            {
                passwordField.setValue(_adminPassword);
            }
            else
            {
                passwordField.setValue(password);
            }
            passwordField.setPromptKey("PASSWORD_CREDENTIAL");

            LoginCommand cmd = new LoginCommand();
            cmd.setAuthenticationMethodId("RSA_Password");
            cmd.setParameters(new AbstractParameterDTO[]{
                    usernameField, passwordField});

            // Passes a null session id because no session exists until this command returns one.
            cmd = (LoginCommand) binding.executeCommand(null, cmd);

            // An in-progress state at the change-password step means the password has expired. The
            // session id is still stored so that logout can close it, and ExpiredPasswordException
            // reaches the caller through its own catch clause rather than being wrapped.
            if ((cmd.getAuthenticationState() != null) && (cmd.getAuthenticationState().equalsIgnoreCase("in_progress")) && (cmd.getAuthenticationStep().equalsIgnoreCase("IMSPASSWORD_CHANGE_PASSWORD_USER")))
            {
                _sessionid = cmd.getSessionId();
                if (_log.isDebugEnabled())
                    _log.debug("Password expired for User : " + userName);

                throw new ExpiredPasswordException(userName);
            }

            // A missing state counts as failure, the same as "failed". The server's message key is
            // passed on in the exception text.
            if ((cmd.getAuthenticationState() == null) || (cmd.getAuthenticationState().equalsIgnoreCase("failed")))
            {
                if (_log.isErrorEnabled())
                    _log.error("Failed to login with given credentials: " + cmd.getMessage().getKey());

                throw new AuthenticationFailedException("Failed to login: " + cmd.getMessage().getKey());
            }

            _sessionid = cmd.getSessionId();
            if (_sessionid == null)
            {
                throw new ConnectorException("Failed to get the session ID");
            }
            else if (_log.isDebugEnabled())
                _log.debug("Session ID : " + _sessionid);

            prinicipalGuid = cmd.getPrincipalGuid();
            if (_log.isDebugEnabled())
                _log.debug("user Guid of logged-in user: " + prinicipalGuid);

            // A login with explicit user credentials skips the realm and domain verification
            if ((userName != null) && (password != null))
            {
                if (_log.isDebugEnabled())
                    _log.debug("Exiting  login");

                return prinicipalGuid;
            }

            // This point is reached only when userName or password was null, that is, for admin
            // logins. That is when the domain fields are resolved.
            if (_sessionid != null)
            {
                verifyDomain();
            }

        }
        catch (ServiceException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception while binding to command server" + e.getMessage(), e);

            throw new ConnectorException(e);
        }
        catch (AuthenticationCommandException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught AuthenticationCommandException : " + exception.getMessage1(), exception);

            throw new AuthenticationFailedException(exception.getMessageKey());
        }
        catch (ExpiredPasswordException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ExpiredPasswordException : " + exception.getMessage(), exception);

            throw exception;
        }
        catch (InvalidLoginCommandException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InvalidLoginCommandException : " + exception.getMessage1(), exception);

            throw new AuthenticationFailedException(exception.getMessageKey());
        }
        catch (CommandException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Command  Exception: " + exception.getMessage1(), exception);

            throw new ConnectorException(exception.getMessageKey());
        }
        catch (RemoteException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Remote  Exception: " + exception.getMessage(), exception);

            throw new ConnectorException(exception);
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Unhandled  Exception: " + e.getMessage(), e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting  login");

        return prinicipalGuid;
    }

    /**
     * Authenticates a principal with either a password or a passcode taken from options, and
     * returns its GUID. It needs only host, port and the command-client pair, and it never calls
     * verifyDomain, so the domain fields are not set by this path. authenticate logs in again as
     * admin for that reason.
     */
    public String loginWithOption(String userName, Map<String, Object> options)
            throws AuthenticationFailedException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering  login with options");

        _host = appConfig.getString("host");
        _port = appConfig.getString("port");
        _cmdClientUser = appConfig.getString("cmdClientUser");
        _cmdClientPassword = appConfig.getString("cmdClientPassword");

        String prinicipalGuid = null;

        Integer bindingTimeOut = 60000;

        if (_host == null || _port == null || _cmdClientUser == null || _cmdClientPassword == null)
        {
            if (_log.isDebugEnabled())
                _log.debug("Required Parameters are missing");

            throw new ConnectorException("Mandatory fields are missing.");
        }

        Object oTime = appConfig.getAttribute("bindingTimeOut");
        if (oTime != null)
        {
            if (oTime instanceof Integer)
                bindingTimeOut = ((Integer) oTime).intValue();
            else if (oTime instanceof String)
                bindingTimeOut = Integer.parseInt(oTime.toString());
        }

        try
        {
            CommandServerServiceLocator csl = new CommandServerServiceLocator();
            String url = "https://" + _host + ":" + _port + "/ims-ws/services/CommandServer";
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
            // The check sits inside the try, so the ConnectorException thrown here is wrapped
            // again by the final catch clause.
            if (options == null)
                throw new ConnectorException("One or more Credentials to authenticate: " + userName + " are missing!!!");

            // A passcode selects SecurID authentication, a password the RSA password method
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

            cmd.setParameters(new AbstractParameterDTO[]{
                    usernameField, passwordField});

            // Passes a null session id because this command creates the session.
            cmd = (LoginCommand) binding.executeCommand(null, cmd);

            if ((cmd.getAuthenticationState() != null) && (cmd.getAuthenticationState().equalsIgnoreCase("in_progress")) && (cmd.getAuthenticationStep().equalsIgnoreCase("IMSPASSWORD_CHANGE_PASSWORD_USER")))
            {
                _sessionid = cmd.getSessionId();
                if (_log.isDebugEnabled())
                    _log.debug("Password expired for User : " + userName);

                throw new ExpiredPasswordException(userName);
            }

            if ((cmd.getAuthenticationState() == null) || (cmd.getAuthenticationState().equalsIgnoreCase("failed")))
            {
                if (_log.isErrorEnabled())
                    _log.error("Failed to login with given credentials: " + cmd.getMessage().getKey());

                throw new AuthenticationFailedException("Failed to login: " + cmd.getMessage().getKey());
            }

            _sessionid = cmd.getSessionId();
            if (_sessionid == null)
            {
                throw new ConnectorException("Failed to get the session ID");
            }
            else if (_log.isDebugEnabled())
                _log.debug("Session ID : " + _sessionid);

            prinicipalGuid = cmd.getPrincipalGuid();
            if (_log.isDebugEnabled())
                _log.debug("user Guid of logged-in user: " + prinicipalGuid);
        }
        catch (ServiceException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception while binding to command server" + e.getMessage(), e);

            throw new ConnectorException(e);
        }
        catch (AuthenticationCommandException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught AuthenticationCommandException : " + exception.getMessage1(), exception);

            throw new AuthenticationFailedException(exception.getMessageKey());
        }
        catch (ExpiredPasswordException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ExpiredPasswordException : " + exception.getMessage(), exception);

            throw exception;
        }
        catch (InvalidLoginCommandException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InvalidLoginCommandException : " + exception.getMessage1(), exception);

            throw new AuthenticationFailedException(exception.getMessageKey());
        }
        catch (CommandException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Command  Exception: " + exception.getMessage1(), exception);

            throw new ConnectorException(exception.getMessageKey());
        }
        catch (RemoteException exception)
        {
            if (_log.isErrorEnabled())
                _log.error("Remote  Exception: " + exception.getMessage(), exception);

            throw new ConnectorException(exception);
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Unhandled  Exception: " + e.getMessage(), e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting  login with options");

        return prinicipalGuid;
    }

    /**
     * Resets the paging fields. The try/catch only wraps failures into ConnectorException; the
     * assignments themselves do not throw. m_bStartpoint and searchContextId are not touched here.
     */
    public void init()
            throws Exception
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering init");
        try
        {
            it = null;
            m_bMoreEntity = true;
            m_nEntityPage = 1;
        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured : ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting init");
    }

    /**
     * Appends names depth-first, parent before children. For children B, whose own child is C, and
     * D, the list grows by B, C, D. Children with null or empty sub-arrays end the recursion.
     */
    private void iterateSecurityDomains(SecurityDomainHierarchyDTO[] secDomainChildren)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering iterateSecurityDomains");

        for (SecurityDomainHierarchyDTO securitySubDomainHierarchyDTO : secDomainChildren)
        {
            _secDomainHierarchyList.add(securitySubDomainHierarchyDTO.getName());
            SecurityDomainHierarchyDTO[] secSubDomainChildren = securitySubDomainHierarchyDTO.getChildren();
            if (secSubDomainChildren == null || secSubDomainChildren.length <= 0) continue;
            iterateSecurityDomains(secSubDomainChildren);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting iterateSecurityDomains");
    }


    /**
     * Fetches the hierarchy under the top-level domain. Among the top-level domain's direct
     * children it finds the one whose GUID equals secDomainGuid, then records that domain's name
     * and every descendant name. A domain deeper than one level matches none, and the list stays
     * empty. Errors are logged, not thrown, which leaves the list partial or empty.
     */
    private void getAllChildSecurityDomains(String secDomainGuid)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getAllChildSecurityDomains");

        new ArrayList<>();

        if (_secDomainHierarchyList == null)
        {
            // The list is created here when missing, so getEntitlements sees a non-null list
            // afterwards even when the lookup failed.
            _secDomainHierarchyList = new ArrayList();
        }

        try
        {
            GetSecurityDomainHierarchyCommand searchDomainHierarchyCmd = new GetSecurityDomainHierarchyCommand();
            searchDomainHierarchyCmd.setGuid(_topLevelDomain.getGuid());

            searchDomainHierarchyCmd = (GetSecurityDomainHierarchyCommand) binding.executeCommand(_sessionid, searchDomainHierarchyCmd);

            if (searchDomainHierarchyCmd != null)
            {
                SecurityDomainHierarchyDTO secDomainHierarchyDTO = searchDomainHierarchyCmd.getDomainHierarchy();
                if (secDomainHierarchyDTO != null)
                {
                    SecurityDomainHierarchyDTO[] secDomainChildren = secDomainHierarchyDTO.getChildren();
                    for (SecurityDomainHierarchyDTO securityDomainHierarchyDTO : secDomainChildren)
                    {
                        if (!securityDomainHierarchyDTO.getGuid().equalsIgnoreCase(secDomainGuid)) continue;
                        _secDomainHierarchyList.add(securityDomainHierarchyDTO.getName());
                        iterateSecurityDomains(securityDomainHierarchyDTO.getChildren());
                    }
                }
            }

        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception during getting the domain hierarchy: " + e.getMessage(), e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getAllChildSecurityDomains");
    }

    /**
     * Finds a security domain by exact name. It searches with a limit of one at sub scope, so when
     * names repeat only the first domain returned is used. No match, or any command failure, ends
     * in ConnectorException; it never returns null once a session works.
     */
    public SecurityDomainDTO lookupSecurityDomain(String domainName)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering lookupSecurityDomain");

        SecurityDomainDTO secDomainDTO = null;

        try
        {
            SearchSecurityDomainCommand cmd = new SearchSecurityDomainCommand();
            cmd.setFilter(FilterHelper.equal("name", domainName));
            cmd.setLimit(1);
            cmd.setSearchBase("*");
            cmd.setSearchScope("sub");

            SearchSecurityDomainCommand resultCmd = null;

            try
            {
                resultCmd = (SearchSecurityDomainCommand) binding.executeCommand(_sessionid, cmd);
            }
            catch (CommandException exception)
            {
                if (_log.isDebugEnabled())
                    _log.debug("Command  Exception during SearchSecurityDomainCommand execution: " + exception);

                throw new ConnectorException(exception);
            }
            catch (RemoteException exception)
            {
                if (_log.isDebugEnabled())
                    _log.debug("Remote  Exception during SearchSecurityDomainCommand execution: " + exception);

                throw new ConnectorException(exception);
            }

            if (resultCmd.getSecurityDomains().length == 0)
            {
                if (_log.isDebugEnabled())
                    _log.debug("Could not find security domain " + domainName);

                throw new ConnectorException("Security domain <" + domainName + "> Not Found");
            }

            secDomainDTO = resultCmd.getSecurityDomains()[0];
            if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Found child security domain ").append(domainName).toString());

        }
        catch (Exception e)
        {
            // Every failure, including the not-found case above, is wrapped again with the
            // original exception's text in the message.
            throw new ConnectorException("Exception during child domain lookup: " + e);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting lookupSecurityDomain");

        return secDomainDTO;
    }

    /**
     * Returns the attribute map of one account. Logs in if needed, always logs out in finally, and
     * throws ObjectNotFoundException when the principal is missing.
     */
    @Override
    public Map<String, Object> readAccount(String nativeIdentifier)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering  readAccount to get: " + nativeIdentifier);
        try
        {
            try
            {
                if (_sessionid == null)
                    login(null, null);

                PrincipalDTO user = null;
                Map<String, Object> acct = null;

                // An identifier that starts with "ims." is treated as a GUID and looked up
                // directly. Anything else is treated as a login user ID and replaced by the found
                // GUID. For example, "user01" becomes its GUID, because populateAccountsMap keys
                // its result by GUID and the get below needs that key.
                if (nativeIdentifier.startsWith("ims."))
                {
                    user = getPrincipalDTO(nativeIdentifier);
                }
                else
                {
                    user = getPrincipalDTOByUserID(nativeIdentifier);

                    if (user != null) nativeIdentifier = user.getGuid();
                }

                if (user == null)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Could not get account with guid: " + nativeIdentifier);

                    throw new ObjectNotFoundException(" for account: " + nativeIdentifier);
                }

                if (_log.isDebugEnabled())
                    _log.debug("Got the account: " + user.getUserID() + "with Guid : " + user.getGuid());

                // The single-principal array runs through the same mapping as paged reads, so both
                // give the same attribute set, including entitlement and token lookups.
                acct = populateAccountsMap(new PrincipalDTO[]{user}).get(nativeIdentifier);

                if (acct == null)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Could not fill atrributes for account with guid: " + nativeIdentifier);

                    throw new ObjectNotFoundException(" for account: " + nativeIdentifier);
                }

                if (_log.isDebugEnabled())
                    _log.debug("Exiting  readAccount");
                return acct;
            }
            catch (DataNotFoundException e)
            {
                if (_log.isErrorEnabled())
                    _log.error("Group Not Found: ", e);

                throw new ObjectNotFoundException(e);
            }
            catch (ObjectNotFoundException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new ConnectorException(e);
            }

        }
        finally
        {
            // Runs after the return value has been computed. The session is closed on every path,
            // so a caller that needs more commands must log in again.
            logout();
        }
    }

    /**
     * Looks a group up by GUID only; no name lookup is done. It maps the group through the group
     * schema and logs out in finally.
     */
    @Override
    public Map<String, Object> readGroup(String nativeIdentifier)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering  readGroup to get: " + nativeIdentifier);
        try
        {
            try
            {
                if (_sessionid == null)
                    login(null, null);

                Map<String, Object> grp = null;
                GroupDTO groupDTO = null;
                groupDTO = getGroupDTO(nativeIdentifier);

                if (groupDTO == null)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("There is no group with guid : " + nativeIdentifier);

                    throw new ObjectNotFoundException(" for group: " + nativeIdentifier);
                }

                // populateGroupsMap keys its result by GUID, so nativeIdentifier must be the exact
                // GUID string the server returns.
                grp = populateGroupsMap(new GroupDTO[]{groupDTO}).get(nativeIdentifier);

                if (grp == null)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Could not fill atrributes for group with guid: " + nativeIdentifier);

                    throw new ObjectNotFoundException(" for group: " + nativeIdentifier);
                }

                if (_log.isDebugEnabled())
                    _log.debug("Exiting  readGroup");
                return grp;
            }
            catch (DataNotFoundException e)
            {
                if (_log.isErrorEnabled())
                    _log.error("Group Not Found: ", e);

                throw new ObjectNotFoundException(e);
            }
            catch (ObjectNotFoundException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new ConnectorException(e);
            }

        }
        finally
        {
            logout();
        }
    }

    /**
     * Only meaningful between paged calls to getAccounts or getGroups. It is true before the first
     * page because the field starts true.
     */
    @Override
    public Boolean isMoreEntities()
    {
        return Boolean.valueOf(m_bMoreEntity);
    }

    /**
     * Fetches one page of accounts and returns it as a map from GUID to attributes. The first call
     * starts an iterative search with a filter and stores its context id; later calls continue it
     * with that id. The caller loops while isMoreEntities is true. With pages of 100, 100, 50 and
     * 0 entries, the flag stays true through the third call and turns false on the fourth, which
     * also ends the search and logs out.
     */
    @Override
    public Map<String, Map<String, Object>> getAccounts()
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getAccounts");

        SearchPrincipalsIterativeCommand srcPriItrCmd = null;
        PrincipalDTO[] principals = null;

        // The previous page's map is cleared in place before the new page is fetched, so a map
        // returned by an earlier call empties as well.
        if (_accountsMap != null) _accountsMap.clear();
        try
        {
            if (_sessionid == null)
            {
                this.login(null, null);
            }

            if (appConfig != null)
            {
                // A missing or unparsable pageSize leaves 100. For example, "250" gives 250 and
                // "abc" keeps 100 and is only logged.
                String sizeOfPage = appConfig.getString("pageSize");
                _pageSize = 100;
                if (null != sizeOfPage)
                    try
                    {
                        _pageSize = Integer.parseInt(sizeOfPage);
                    }
                    catch (Exception e)
                    {
                        if (_log.isDebugEnabled())
                            _log.debug("parseInt Exception for pagesize ", e);
                    }
                bSearchSubDomains = appConfig.getBoolean("searchSubDomains");
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("SearchSubDomains is set to : ").append(Boolean.toString(bSearchSubDomains)).toString());

            }

            srcPriItrCmd = new SearchPrincipalsIterativeCommand();
            srcPriItrCmd.setLimit(_pageSize);
            // Requests core and extended attributes so that populateAccountsMap can fill
            // schema-listed extended attributes without another call per account.
            srcPriItrCmd.setAttributeMask(new String[]{"ALL_ATTRIBUTES", "ALL_EXTENDED_ATTRIBUTES"});

            // _securityDomain and _idSource are dereferenced here, so a default admin login must
            // have run verifyDomain. A session from loginWithOption alone would fail at this
            // point.
            srcPriItrCmd.setSecurityDomainGuid(_securityDomain.getGuid());

            if (bSearchSubDomains)
            {
                srcPriItrCmd.setSearchSubDomains(true);
            }

            srcPriItrCmd.setIdentitySourceGuid(_idSource.getGuid());

            // Only the first page carries a filter. Later pages send only the context id, which
            // holds the server-side search state.
            if (m_bStartpoint)
            {
                srcPriItrCmd.setFilter(FilterHelper.startsWith("LOGINUID", "*"));
            }
            else
            {
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Setting the existing context id  ").append(searchContextId).toString());

                srcPriItrCmd.setSearchContextId(searchContextId);
            }

            srcPriItrCmd = (SearchPrincipalsIterativeCommand) binding.executeCommand(_sessionid, srcPriItrCmd);
            principals = srcPriItrCmd.getPrincipals();

            // The context id is captured once. From then on m_bStartpoint is false, and every call
            // continues the same search.
            if (m_bStartpoint)
            {
                searchContextId = srcPriItrCmd.getSearchContextId();

                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Got the context id  1st time for account: ").append(searchContextId).toString());

                m_bStartpoint = false;
            }

            _accountsMap = populateAccountsMap(principals);

            if (_log.isDebugEnabled())
                _log.debug("Exiting getObjectsMap");
        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Caught Exception getObjectsMap" + e);

            throw new ConnectorException(e);
        }
        finally
        {
            // An empty page ends the iterative search
            if (null != searchContextId)
            {
                // When the command threw, principals stays null and neither branch runs, so
                // isMoreEntities keeps its previous value. Failures while ending the search are
                // logged only, and the context id is cleared regardless.
                if ((principals != null) && (principals.length == 0))
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Finished fetching users!!!");

                    m_bMoreEntity = false;
                    EndSearchPrincipalsIterativeCommand endSearch = null;
                    try
                    {
                        endSearch = new EndSearchPrincipalsIterativeCommand();
                        endSearch.setSearchContextId(searchContextId);
                        endSearch = (EndSearchPrincipalsIterativeCommand) binding.executeCommand(_sessionid, endSearch);
                    }
                    catch (Exception e)
                    {
                        if (_log.isDebugEnabled())
                            _log.error("Exception while endSearch ", e);
                    }
                    searchContextId = null;
                    endSearch = null;
                    logout();
                }
                else if ((principals != null) && (principals.length > 0))
                {
                    m_bMoreEntity = true;
                }

            }

        }

        return _accountsMap;
    }

    /**
     * Group counterpart of getAccounts. It uses the same page-size handling, the same shared start
     * flag and context id, and the same empty-page ending. It returns a map from group GUID to
     * schema attributes.
     */
    @Override
    public Map<String, Map<String, Object>> getGroups()
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getGroups");

        GroupDTO[] groups = null;

        if (_groupsMap != null) _groupsMap.clear();
        try
        {

            if (_sessionid == null)
            {
                login(null, null);
            }

            if (appConfig != null)
            {
                String sizeOfPage = appConfig.getString("pageSize");
                _pageSize = 100;
                if (null != sizeOfPage)
                    try
                    {
                        _pageSize = Integer.parseInt(sizeOfPage);
                    }
                    catch (Exception e)
                    {
                        if (_log.isDebugEnabled())
                            _log.debug("parseInt Exception for pagesize ", e);
                    }
                bSearchSubDomains = appConfig.getBoolean("searchSubDomains");
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("SearchSubDomains is set to : ").append(Boolean.toString(bSearchSubDomains)).toString());

            }

            SearchGroupsIterativeCommand srcGrpItrCmd = null;

            srcGrpItrCmd = new SearchGroupsIterativeCommand();
            srcGrpItrCmd.setLimit(_pageSize);

            srcGrpItrCmd.setSecurityDomainGuid(_securityDomain.getGuid());

            if (bSearchSubDomains)
            {
                srcGrpItrCmd.setSearchSubDomains(true);
            }

            srcGrpItrCmd.setIdentitySourceGuid(_idSource.getGuid());

            if (m_bStartpoint)
            {
                // First-page filter on group name. Later pages use the stored context id instead.
                srcGrpItrCmd.setFilter(FilterHelper.startsWith("NAME", "*"));
            }
            else
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("Setting the existing context id  " + searchContextId);
                }
                srcGrpItrCmd.setSearchContextId(searchContextId);
            }

            srcGrpItrCmd = (SearchGroupsIterativeCommand) binding.executeCommand(_sessionid, srcGrpItrCmd);

            groups = srcGrpItrCmd.getGroups();

            if (m_bStartpoint)
            {
                searchContextId = srcGrpItrCmd.getSearchContextId();

                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Got the context id  1st timefor group: ").append(searchContextId).toString());

                m_bStartpoint = false;
            }

            _groupsMap = populateGroupsMap(groups);
        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Caught Exception during SearchGroupsIterativeCommand executeCommand " + e);

            // The cause is folded into the message text rather than kept as a wrapped exception.
            throw new ConnectorException("Caught Exception during SearchGroupsIterativeCommand executeCommand " + e);
        }
        finally
        {
            if (null != searchContextId)
            {
                // As with accounts, an empty page ends the search, clears the context id and logs
                // out, and a non-empty page keeps isMoreEntities true.
                if ((groups != null) && (groups.length == 0))
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Finished fetching groups!!!");

                    m_bMoreEntity = false;
                    EndSearchGroupsIterativeCommand endSearch = null;
                    try
                    {
                        endSearch = new EndSearchGroupsIterativeCommand();
                        endSearch.setSearchContextId(searchContextId);
                        endSearch = (EndSearchGroupsIterativeCommand) binding.executeCommand(_sessionid, endSearch);
                    }
                    catch (Exception ex)
                    {
                        if (_log.isDebugEnabled())
                            _log.error("Exception while group endSearch ", ex);
                    }
                    searchContextId = null;
                    endSearch = null;
                    logout();
                }
                else if ((groups != null) && (groups.length > 0))
                {
                    m_bMoreEntity = true;
                }
            }

        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getGroups");
        return _groupsMap;
    }

    /**
     * GROUP returns the GUIDs of groups the principal belongs to, filtered by security domain.
     * ROLE returns the names of the principal's admin roles, unfiltered. DataNotFoundException
     * becomes ObjectNotFoundException; anything else becomes ConnectorException.
     */
    private ArrayList<String> getEntitlements(String guid, ENTITLEMENT_TYPE type)
            throws ConnectorException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getEntitlements");

        ArrayList entList = new ArrayList();

        GroupDTO[] groups = null;
        AdminRoleDTO[] roles = null;
        boolean bGetAllEntitlements = false;
        try
        {
            if (type == ENTITLEMENT_TYPE.GROUP)
            {
                bSearchSubDomains = appConfig.getBoolean("searchSubDomains");

                // With sub-domain search on and a configured domain below the top level, the
                // domain name list is built once and reused for all later accounts. If the
                // hierarchy lookup gives nothing, the list falls back to just the configured
                // domain name.
                if ((bSearchSubDomains) && (!_topLevelDomain.getGuid().equalsIgnoreCase(_securityDomain.getGuid())))
                {
                    if (_secDomainHierarchyList == null)
                    {
                        getAllChildSecurityDomains(_securityDomain.getGuid());
                        if ((_secDomainHierarchyList == null) || (_secDomainHierarchyList.isEmpty()))
                        {
                            _secDomainHierarchyList = new ArrayList();
                            _secDomainHierarchyList.add(_securityDomainName);
                        }
                    }
                }
                else
                {
                    // With sub-domain search on and the configured domain being the top level,
                    // every group is kept, because the whole realm is in scope.
                    if ((bSearchSubDomains) && (_topLevelDomain.getGuid().equalsIgnoreCase(_securityDomain.getGuid())))
                    {
                        bGetAllEntitlements = true;
                    }
                }

                GetPrincipalGroupsCommand getGroupsCmd = new GetPrincipalGroupsCommand();
                getGroupsCmd.setGuid(guid);
                getGroupsCmd.setIdentitySourceGuid(_idSource.getGuid());

                getGroupsCmd = (GetPrincipalGroupsCommand) binding.executeCommand(_sessionid, getGroupsCmd);

                groups = getGroupsCmd.getGroups();

                if ((groups != null) && (groups.length > 0))
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Total no of groups fetched: " + groups.length);

                    for (GroupDTO grpDTO : groups)
                    {
                        // Three filters: sub-domains below the top level keep groups whose domain
                        // name is in the hierarchy list, which costs one domain lookup per group;
                        // the top level keeps all groups; no sub-domain search keeps only groups
                        // whose domain GUID equals the configured domain's GUID.
                        if ((bSearchSubDomains) && (!bGetAllEntitlements))
                        {
                            SecurityDomainDTO secDomainDTO = getSecurityDomainDTO(grpDTO.getSecurityDomainGuid());
                            String domainName = secDomainDTO.getName();
                            if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Fetched group: ").append(grpDTO.getName()).append(" From domain ").append(domainName).toString());

                            if (_secDomainHierarchyList.contains(domainName))
                            {
                                entList.add(grpDTO.getGuid());
                            }
                        }
                        else if ((bSearchSubDomains) && (bGetAllEntitlements))
                        {
                            entList.add(grpDTO.getGuid());
                        }
                        else if (grpDTO.getSecurityDomainGuid().equalsIgnoreCase(_securityDomain.getGuid()))
                        {
                            entList.add(grpDTO.getGuid());
                        }

                    }
                }
                else if (_log.isDebugEnabled())
                    _log.debug("No groups found");
            }

            if (type == ENTITLEMENT_TYPE.ROLE)
            {
                GetPrincipalAdminRolesCommand getRolesCmd = new GetPrincipalAdminRolesCommand();
                getRolesCmd.setGuid(guid);

                getRolesCmd = (GetPrincipalAdminRolesCommand) binding.executeCommand(_sessionid, getRolesCmd);

                roles = getRolesCmd.getAdminRoles();

                // Role names, not GUIDs, are returned. linkUserToAdminRole later turns names back
                // into GUIDs through lookupRoleGuid.
                for (AdminRoleDTO adminRoleDTO : roles)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Fetched role: " + adminRoleDTO.getName());

                    entList.add(adminRoleDTO.getName());
                }
            }

        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("account does not exist: ", e);

            throw new ObjectNotFoundException(e.getFaultString());
        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
                _log.error("Exception while getting Entitlements ", e);

            throw new ConnectorException(e);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting getEntitlements");

        return entList;
    }

    /**
     * Returns null when the lookup fails for any reason; the error is only logged. A caller that
     * dereferences the result must tolerate that case.
     */
    public SecurityDomainDTO getSecurityDomainDTO(String strGuid)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getSecurityDomainDTO");
        SecurityDomainDTO sdto = null;
        LookupSecurityDomainCommand sdmCmd = new LookupSecurityDomainCommand();
        sdmCmd.setGuid(strGuid);
        try
        {
            sdmCmd = (LookupSecurityDomainCommand) binding.executeCommand(_sessionid, sdmCmd);
            sdto = sdmCmd.getSecurityDomain();
            if (_log.isDebugEnabled())
                _log.debug("Domain name is: " + sdto.getName());

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Exception during getting security domain: " + e.getMessage(), e);

        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getSecurityDomainDTO");

        return sdto;
    }

    /**
     * Same lookup as getSecurityDomainDTO, reduced to the name. It returns null on any failure, so
     * a populated securityDomain attribute can be null.
     */
    public String getSecurityDomainName(String strGuid)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getSecurityDomainName");
        String domainName = null;
        LookupSecurityDomainCommand sdmCmd = new LookupSecurityDomainCommand();
        sdmCmd.setGuid(strGuid);
        try
        {
            sdmCmd = (LookupSecurityDomainCommand) binding.executeCommand(_sessionid, sdmCmd);
            SecurityDomainDTO sdto = sdmCmd.getSecurityDomain();
            domainName = sdto.getName();

            if (_log.isDebugEnabled())
                _log.debug("Domain name is: " + domainName);

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Exception during getting security domain: ", e);

        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getSecurityDomainName");

        return domainName;
    }

    /**
     * Returns null on any failure; the error is only logged.
     */
    public String getIdentitySourceName(String strGuid)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getIdentitySourceName");
        String idSourceName = null;
        LookupIdentitySourceCommand iscCmd = new LookupIdentitySourceCommand();
        iscCmd.setGuid(strGuid);
        try
        {
            iscCmd = (LookupIdentitySourceCommand) binding.executeCommand(_sessionid, iscCmd);
            IdentitySourceDTO sdto = iscCmd.getIdentitySource();
            idSourceName = sdto.getName();

            if (_log.isDebugEnabled())
                _log.debug("Identity Source name is: " + idSourceName);

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Exception during getting Identity Source ==> ", e);

        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getIdentitySourceName");

        return idSourceName;
    }

    /**
     * Maps the token type code to a label. Codes 0 to 10 have names, and any other value gives
     * "UNKNOWN".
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
     * Lists the tokens linked to a principal. It returns null when the command result is null, and
     * it wraps any failure into ConnectorException.
     */
    private ListTokenDTO[] lookupAssignedTokens(String userGuid)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering lookupAssignedTokens");

        ListTokenDTO[] tokenDTOs = null;
        try
        {
            ListTokensByPrincipalCommand listToknCmd = new ListTokensByPrincipalCommand();
            listToknCmd.setPrincipalId(userGuid);

            listToknCmd = (ListTokensByPrincipalCommand) binding.executeCommand(_sessionid, listToknCmd);

            if (listToknCmd != null)
            {
                tokenDTOs = listToknCmd.getTokenDTOs();
            }
            else if (_log.isDebugEnabled())
                _log.debug("No token assigned to the user");

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting lookupAssignedTokens");

        return tokenDTOs;
    }

    /**
     * Describes each assigned token as a Permission whose target reads like "ENABLED token of TYPE
     * KEYFOB which EXPIRES ON <date>, SERIAL NUMBER-000123", with rights "Assigned" and the token
     * GUID as annotation. Failures, including one from lookupAssignedTokens, are logged and end
     * the loop early; the list built so far is returned.
     */
    private List<Permission> getTokensAsPermissions(String userGuid)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getTokensAsPermissions for user guid: " + userGuid);

        List permList = null;

        try
        {
            permList = new ArrayList();

            ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);

            if (null != tokenDTOs)
            {
                for (ListTokenDTO token : tokenDTOs)
                {
                    String strTargetName = null;

                    if (_log.isDebugEnabled())
                        _log.debug("Got token with Serial no: " + token.getSerialNumber());

                    if (token.isEnable())
                    {
                        strTargetName = "ENABLED";
                    }
                    else
                    {
                        strTargetName = "DISABLED";
                    }

                    // The text after "SERIAL NUMBER-" is what parseTargetName extracts when such a
                    // target comes back in an update, so the target format and that parser must
                    // change together.
                    strTargetName = strTargetName + " token of TYPE " + tokenTypeToString(token.getTokenType());

                    strTargetName = strTargetName + " which EXPIRES ON " + converDateToString(token.getExpirationDate().getTime());

                    strTargetName = strTargetName + ", SERIAL NUMBER-" + token.getSerialNumber();

                    Permission perm = new Permission();
                    perm.setTarget(strTargetName);
                    perm.setRights("Assigned");
                    perm.setAnnotation(token.getGuid());
                    permList.add(perm);
                }
            }
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Exception during getToken ", e);

        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getTokensAsPermissions");

        return permList;
    }

    /**
     * Builds one attribute map per principal, keyed by GUID. *disabled* and *locked* are always
     * set. Token permissions are added when the schema asks for them, extended attributes when
     * their names appear in the schema, and core attributes for each schema attribute name. A null
     * array gives an empty map.
     */
    private Map<String, Map<String, Object>> populateAccountsMap(PrincipalDTO[] principals)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering populateAccountsMap");

        Map acctsMap = new HashMap();

        Schema schema = appConfig.getSchema("account");
        List schemaAttrList = schema.getAttributes();
        if (schemaAttrList.isEmpty())
        {
            if (_log.isDebugEnabled())
                _log.debug("Could not get the Schema attributes!!! ");
        }
        else if (_log.isDebugEnabled())
        {
            _log.debug("Total schema attr: " + String.valueOf(schemaAttrList.size()));
        }

        if (null != principals)
        {
            for (int i = 0; i < principals.length; ++i)
            {
                Map acct = new HashMap();

                Iterator schAttrIterator = schemaAttrList.iterator();

                String user = principals[i].getUserID();

                // *disabled* is the inverse of the enabled flag, so an enabled account maps to
                // false.
                acct.put("*disabled*", Boolean.valueOf(!principals[i].isEnabled()));
                acct.put("*locked*", Boolean.valueOf(principals[i].isLockoutStatus()));
                if (_log.isDebugEnabled())
                    _log.debug("Calling populate for user ==> " + user + " having guid: " + principals[i].getGuid());

                if (schema.getIncludePermissions())
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Fetch the permission for: " + principals[i].getGuid());

                    // This causes one remote call per principal. The key is set only when at least
                    // one token was found.
                    List permList = getTokensAsPermissions(principals[i].getGuid());
                    if (permList != null && permList.size() > 0)
                    {
                        acct.put("*permissions*", permList);
                    }

                }

                // Extended attributes are stored as lists of their values, and only when their
                // exact name is a schema attribute name. Names not in the schema are dropped.
                if ((principals[i].getAttributes() != null) && (principals[i].getAttributes().length != 0))
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Extracting extended attributes");
                    AttributeDTO[] extendenedAttrVals = principals[i].getAttributes();
                    List AttributeList = schema.getAttributeNames();
                    for (int j = 0; j < extendenedAttrVals.length; ++j)
                    {
                        if (AttributeList.contains(extendenedAttrVals[j].getName()))
                        {
                            if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Extended attribute found: ").append(extendenedAttrVals[j].getName()).append("for User").append(principals[i].getGuid()).toString());

                            acct.put(extendenedAttrVals[j].getName(), Arrays.asList(extendenedAttrVals[j].getValues()));
                        }
                    }
                }

                // Attribute names are matched case-insensitively, but the map keys are the fixed
                // spellings used below. Some names trigger remote calls, such as securityDomain,
                // groups and roles, so a large schema multiplies the requests per principal.
                while (schAttrIterator.hasNext())
                {
                    Schema.Attribute mappedAttr = (Schema.Attribute) schAttrIterator.next();

                    String attrName = mappedAttr.getName();
                    if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Fetching Attribute ").append(attrName).toString());

                    if (attrName.equalsIgnoreCase("guid"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getGuid()).toString());

                        acct.put("guid", principals[i].getGuid());
                    }

                    if (attrName.equalsIgnoreCase("userID"))
                    {
                        acct.put("userID", user);
                    }

                    if (attrName.equalsIgnoreCase("lastName"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getLastName()).toString());

                        acct.put("lastName", principals[i].getLastName());
                    }

                    if (attrName.equalsIgnoreCase("firstName"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getFirstName()).toString());

                        acct.put("firstName", principals[i].getFirstName());
                    }

                    if (attrName.equalsIgnoreCase("middleName"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getMiddleName()).toString());

                        acct.put("middleName", principals[i].getMiddleName());
                    }

                    if (attrName.equalsIgnoreCase("email"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getEmail()).toString());

                        acct.put("email", principals[i].getEmail());
                    }

                    if (attrName.equalsIgnoreCase("certificateDN"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getCertificateDN()).toString());

                        acct.put("certificateDN", principals[i].getCertificateDN());
                    }

                    if (attrName.equalsIgnoreCase("notes"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getGuid()).toString());

                        // notes maps to the principal's description field.
                        acct.put("notes", principals[i].getDescription());
                    }

                    // The date attributes are formatted by converDateToString and are left out of
                    // the map when the server value is null.
                    if (attrName.equalsIgnoreCase("accountStartDate"))
                    {
                        Calendar cal = principals[i].getAccountStartDate();
                        if (cal != null)
                        {
                            String temp = converDateToString(cal.getTime());
                            if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(temp).toString());

                            acct.put("accountStartDate", temp);
                        }

                    }

                    if (attrName.equalsIgnoreCase("accountExpireDate"))
                    {
                        Calendar cal = principals[i].getAccountExpireDate();
                        if (cal != null)
                        {
                            String temp = converDateToString(cal.getTime());
                            if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(temp).toString());

                            acct.put("accountExpireDate", temp);
                        }

                    }

                    if (attrName.equalsIgnoreCase("lastLogin"))
                    {
                        Calendar cal = principals[i].getLastLogin();
                        if (cal != null)
                        {
                            String temp = converDateToString(cal.getTime());
                            if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(temp).toString());

                            acct.put("lastLogin", temp);
                        }

                    }

                    if (attrName.equalsIgnoreCase("lastModifiedOn"))
                    {
                        Calendar cal = principals[i].getLastModifiedOn();
                        if (cal != null)
                        {
                            String temp = converDateToString(cal.getTime());
                            if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(temp).toString());

                            acct.put("lastModifiedOn", temp);
                        }

                    }

                    if (attrName.equalsIgnoreCase("lastModifiedBy"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(principals[i].getLastModifiedBy()).toString());

                        acct.put("lastModifiedBy", principals[i].getLastModifiedBy());
                    }

                    // This is one remote lookup per principal. The value is null when that lookup
                    // fails.
                    if (attrName.equalsIgnoreCase("securityDomain"))
                    {
                        String secDomain = getSecurityDomainName(principals[i].getSecurityDomainGuid());
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(secDomain).toString());

                        acct.put("securityDomain", secDomain);
                    }

                    if (attrName.equalsIgnoreCase("identitySource"))
                    {
                        String idSrc = _idSource.getName();
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Attribute Value: ").append(idSrc).toString());

                        acct.put("identitySource", idSrc);
                    }

                    // forceChangePassword reflects the password-expired flag. The authenticate
                    // methods read this key to raise ExpiredPasswordException.
                    if (attrName.equalsIgnoreCase("forceChangePassword"))
                    {
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("password expired is ").append(principals[i].isPasswordExpired()).toString());

                        acct.put("forceChangePassword", Boolean.valueOf(principals[i].isPasswordExpired()));
                    }

                    // groups holds group GUIDs filtered by domain; roles holds admin-role names. A
                    // failure in either lookup propagates and aborts the whole map.
                    if (attrName.equalsIgnoreCase("groups"))
                    {
                        ArrayList grpList = getEntitlements(principals[i].getGuid(), ENTITLEMENT_TYPE.GROUP);
                        acct.put("groups", grpList);
                    }

                    if (attrName.equalsIgnoreCase("roles"))
                    {
                        ArrayList roleList = getEntitlements(principals[i].getGuid(), ENTITLEMENT_TYPE.ROLE);
                        acct.put("roles", roleList);
                    }

                }

                acctsMap.put(principals[i].getGuid(), acct);
            }
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting populateAccountsMap");

        return acctsMap;
    }

    /**
     * Group version of populateAccountsMap. Only groupName, notes, guid, securityDomain and
     * identitySource are filled, each when the group schema lists it. The parameter is named
     * principals but holds groups.
     */
    private Map<String, Map<String, Object>> populateGroupsMap(GroupDTO[] principals)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering populateGroupsMap");

        Map grpsMap = new HashMap();

        List schemaAttrList = appConfig.getSchema("group").getAttributes();
        if (schemaAttrList.isEmpty())
        {
            if (_log.isDebugEnabled())
                _log.debug("Could not get the Schema attributes!!! ");
        }
        else if (_log.isDebugEnabled())
        {
            _log.debug("Total schema attr: " + String.valueOf(schemaAttrList.size()));
        }

        if (null != principals)
        {
            for (int i = 0; i < principals.length; ++i)
            {
                Map grp = new HashMap();
                Iterator schAttrIterator = schemaAttrList.iterator();

                String grpName = principals[i].getName();

                if (_log.isDebugEnabled())
                    _log.debug("Calling populate for group ==> " + grpName);

                while (schAttrIterator.hasNext())
                {
                    Schema.Attribute mappedAttr = (Schema.Attribute) schAttrIterator.next();

                    String attrName = mappedAttr.getName();

                    if (attrName.equalsIgnoreCase("groupName"))
                    {
                        grp.put("groupName", grpName);
                    }

                    if (attrName.equalsIgnoreCase("notes"))
                    {
                        grp.put("notes", principals[i].getDescription());
                    }

                    if (attrName.equalsIgnoreCase("guid"))
                    {
                        grp.put("guid", principals[i].getGuid());
                    }

                    if (attrName.equalsIgnoreCase("securityDomain"))
                    {
                        grp.put("securityDomain", getSecurityDomainName(principals[i].getSecurityDomainGuid()));
                    }

                    if (attrName.equalsIgnoreCase("identitySource"))
                    {
                        grp.put("identitySource", _idSource.getName());
                    }

                }

                grpsMap.put(principals[i].getGuid(), grp);
            }
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting populateGroupsMap");

        return grpsMap;
    }

    /**
     * Resolves group names to GUIDs within the configured domain, honouring sub-domain search and
     * keeping the first match per name. Unknown names are skipped, and any exception stops the
     * loop and returns the GUIDs found so far, so the result can be shorter than the input.
     */
    private List<String> lookupGroupGuid(List<String> groupList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering lookupGroupGuid");

        List guidList = new ArrayList();
        String guid = null;
        GroupDTO[] group = null;

        try
        {
            SearchGroupsCommand searchGrpCmd = new SearchGroupsCommand();
            searchGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
            searchGrpCmd.setSecurityDomainGuid(_securityDomain.getGuid());
            searchGrpCmd.setSearchSubDomains(bSearchSubDomains);
            searchGrpCmd.setLimit(1);

            for (String groupName : groupList)
            {
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Getting guid for Group : ").append(groupName).toString());

                searchGrpCmd.setFilter(FilterHelper.equal("NAME", groupName));

                // The same command object is reused and replaced by each result. Only the filter
                // is reset on each pass, so the other settings carry over from the returned
                // command.
                searchGrpCmd = (SearchGroupsCommand) binding.executeCommand(_sessionid, searchGrpCmd);

                group = searchGrpCmd.getGroups();

                if (group != null)
                {
                    if (group.length < 1)
                    {
                        if (_log.isDebugEnabled())
                            _log.debug("Error: Group " + groupName + " not found");
                        continue;
                    }

                    guid = group[0].getGuid();

                    guidList.add(guid);
                }
                else if (_log.isDebugEnabled())
                {
                    _log.debug("Error: Group null");
                }
            }
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: " + e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting lookupGroupGuid");

        return guidList;
    }


    /**
     * Exact login-ID search limited to one result. It returns null when nothing matches and
     * rethrows command failures after logging them.
     */
    private PrincipalDTO getPrincipalDTOByUserID(String userID)
            throws Exception
    {
        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Entering getPrincipalDTOByUserID for userID: ").append(userID).toString());

        PrincipalDTO priDTO = null;
        try
        {
            SearchPrincipalsCommand searchUserCmd = new SearchPrincipalsCommand();
            searchUserCmd.setIdentitySourceGuid(_idSource.getGuid());
            searchUserCmd.setSecurityDomainGuid(_securityDomain.getGuid());
            searchUserCmd.setSearchSubDomains(bSearchSubDomains);
            searchUserCmd.setLimit(1);
            searchUserCmd.setFilter(FilterHelper.equal("LOGINUID", userID));
            searchUserCmd = (SearchPrincipalsCommand) binding.executeCommand(_sessionid, searchUserCmd);

            PrincipalDTO[] priDTOs = searchUserCmd.getPrincipals();
            if (priDTOs != null)
            {
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("USER length: ").append(priDTOs.length).toString());

                if (priDTOs.length < 1)
                {
                    if (_log.isErrorEnabled())
                        _log.error("Error: User: " + userID + " not found");
                }
                else
                {
                    priDTO = priDTOs[0];
                }
            }
            else if (_log.isDebugEnabled())
            {
                _log.debug("USER NULL");
            }

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Excption: ", e);

            throw e;
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getPrincipalDTOByUserID");

        return priDTO;
    }

    /**
     * Same search as getPrincipalDTOByUserID, but it returns only the GUID. Every failure is
     * swallowed and gives null, which callers treat as not found.
     */
    private String lookupUserGuid(String userName)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering lookupUserGuid");

        String guid = null;
        PrincipalDTO[] user = null;

        try
        {
            if (_log.isDebugEnabled())
                _log.debug("getting guid for userName " + userName);

            SearchPrincipalsCommand searchUserCmd = new SearchPrincipalsCommand();
            searchUserCmd.setIdentitySourceGuid(_idSource.getGuid());
            searchUserCmd.setSecurityDomainGuid(_securityDomain.getGuid());
            searchUserCmd.setSearchSubDomains(bSearchSubDomains);
            searchUserCmd.setLimit(1);
            searchUserCmd.setFilter(FilterHelper.equal("LOGINUID", userName));
            searchUserCmd = (SearchPrincipalsCommand) binding.executeCommand(_sessionid, searchUserCmd);

            user = searchUserCmd.getPrincipals();
            if (user != null)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("USER length: " + user.length);
                }

                if (user.length < 1)
                {
                    if (_log.isErrorEnabled())
                    {
                        _log.error("Error: User: " + userName + " not found");
                    }
                }
                else
                {
                    guid = user[0].getGuid();

                    if (_log.isDebugEnabled())
                        _log.debug("USER Guid: " + guid);
                }
            }
            else if (_log.isDebugEnabled())
            {
                _log.debug("USER NULL");
            }

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
            {
                _log.error("Caught Exception: " + e);
            }
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting lookupUserGuid");

        return guid;
    }

    /**
     * Resolves admin-role names to GUIDs. The search is scoped to the top-level domain, so roles
     * anywhere in the realm are searched. Unknown names are skipped. Privilege and not-found
     * errors are turned into ConnectorException and ObjectNotFoundException rather than returning
     * a partial list.
     */
    private List<String> lookupRoleGuid(List<String> roleList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering lookupRoleGuid");

        List guidList = new ArrayList();
        String guid = null;
        AdminRoleDTOBase[] role = null;

        try
        {
            SearchAdminRolesCommand searchRoleCmd = new SearchAdminRolesCommand();
            searchRoleCmd.setSecurityDomainGuid(_topLevelDomain.getGuid());
            searchRoleCmd.setLimit(1);

            for (String roleName : roleList)
            {
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Getting guid for role: ").append(roleName).toString());

                searchRoleCmd.setFilter(FilterHelper.equal("NAME", roleName));

                searchRoleCmd = (SearchAdminRolesCommand) binding.executeCommand(_sessionid, searchRoleCmd);

                role = searchRoleCmd.getAdminRoles();
                if (role != null)
                {
                    if (role.length < 1)
                    {
                        if (_log.isDebugEnabled())
                            _log.debug("Error: Role " + roleName + " not found");
                        continue;
                    }

                    guid = role[0].getGuid();

                    guidList.add(guid);
                }
                else if (_log.isDebugEnabled())
                {
                    _log.debug("Error: role null");
                }
            }
        }
        catch (InsufficientPrivilegeException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InsufficientPrivilegeException: ", e);

            String errMsg = e.getMessage();
            if (errMsg == null) errMsg = e.getMessageKey();
            throw new ConnectorException(errMsg);
        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught DataNotFoundException: ", e);

            throw new ObjectNotFoundException(e);
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e.toString());
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting lookupRoleGuid");

        return guidList;
    }

    /**
     * Adds and removes group links for one principal. Both lists hold group GUIDs, as produced by
     * getEntitlements and provisionGroups. When both lists are null, every current group link is
     * removed instead. Errors are reported by failing the returned Result rather than by throwing.
     */
    private Result linkUserToGroup(String userGuid, List<String> groupAddList, List<String> groupRemoveList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering linkUserToGroup");

        Result result = new Result(Result.Status.Committed);

        try
        {
            if ((groupAddList != null) && (groupAddList.size() > 0))
            {
                if (_log.isDebugEnabled())
                    _log.debug("Start adding " + userGuid + " to groups");

                LinkGroupPrincipalsCommand cmd = new LinkGroupPrincipalsCommand();
                cmd.setGroupGuids(groupAddList.toArray(new String[groupAddList.size()]));
                cmd.setPrincipalGuids(new String[]{userGuid});
                cmd.setIdentitySourceGuid(_idSource.getGuid());
                // Duplicate links are ignored, so adding a group the user already belongs to does
                // not fail the whole batch. The unlink calls likewise ignore links that do not
                // exist.
                cmd.setIgnoreDuplicateLink(true);

                cmd = (LinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled())
                    _log.debug("Finished adding to groups");
            }

            if ((groupRemoveList != null) && (groupRemoveList.size() > 0))
            {
                if (_log.isDebugEnabled())
                    _log.debug("Start removing " + userGuid + " from groups");

                UnlinkGroupPrincipalsCommand cmd = new UnlinkGroupPrincipalsCommand();
                cmd.setGroupGuids(groupRemoveList.toArray(new String[groupRemoveList.size()]));
                cmd.setPrincipalGuids(new String[]{userGuid});
                cmd.setIdentitySourceGuid(_idSource.getGuid());
                cmd.setIgnoreNotLinked(true);

                cmd = (UnlinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled())
                    _log.debug("Finished removing to groups");

            }

            // The null/null case is distinct from empty lists: empty lists change nothing, while
            // both null clears all groups the domain filter in getEntitlements lets through.
            if ((groupAddList == null) && (groupRemoveList == null))
            {
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Start removing ").append(userGuid).append(" from all groups").toString());

                List grpList = getEntitlements(userGuid, ENTITLEMENT_TYPE.GROUP);

                UnlinkGroupPrincipalsCommand cmd = new UnlinkGroupPrincipalsCommand();
                cmd.setGroupGuids((String[]) grpList.toArray(new String[grpList.size()]));
                cmd.setPrincipalGuids(new String[]{userGuid});
                cmd.setIdentitySourceGuid(_idSource.getGuid());
                cmd.setIgnoreNotLinked(true);

                cmd = (UnlinkGroupPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled())
                    _log.debug("Finished removing to all groups");

            }

        }
        catch (InsufficientPrivilegeException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InsufficientPrivilegeException Exception: ", e);

            String errMsg = e.getMessage();
            if (errMsg == null) errMsg = e.getMessageKey();
            result.fail(errMsg);
        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught DataNotFoundException Exception: ", e);

            String strGrps = "";

            // Not-found parameters that are GUID objects are joined with spaces into the failure
            // message. For example, two missing groups give "g1 g2 ". Without such parameters the
            // message key is used.
            Object[] objGrp = e.getParameters();
            if ((objGrp != null) && (objGrp.length > 0))
            {
                for (Object obj : objGrp)
                {
                    if (obj.getClass().equals(IMSGUID.class))
                    {
                        IMSGUID temp = (IMSGUID) obj;
                        if (temp != null)
                        {
                            strGrps = strGrps + temp.getValue() + " ";
                        }

                    }

                }

            }

            if (strGrps.isEmpty()) strGrps = e.getMessageKey();

            result.fail(new ObjectNotFoundException(strGrps));
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ", e);

            result.fail(e.getMessage());
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            result.fail(e.getMessage());
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting linkUserToGroup");

        return result;
    }

    /**
     * Role counterpart of linkUserToGroup, except that the lists hold role names, which are
     * resolved to GUIDs first. Names that lookupRoleGuid cannot find are dropped, so the command
     * can run with fewer roles, or none.
     */
    private Result linkUserToAdminRole(String userGuid, List<String> roleAddList, List<String> roleRemoveList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering linkUserToAdminRole");

        Result result = new Result();

        try
        {
            if ((roleAddList != null) && (roleAddList.size() > 0))
            {
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Start adding ").append(userGuid).append(" to roles").toString());

                List roleGuid = lookupRoleGuid(roleAddList);

                LinkAdminRolesPrincipalsCommand cmd = new LinkAdminRolesPrincipalsCommand();
                cmd.setAdminRoleGuids((String[]) roleGuid.toArray(new String[0]));
                cmd.setPrincipalGuids(new String[]{userGuid});
                cmd.setIgnoreDuplicateLink(true);

                cmd = (LinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled())
                    _log.debug("Finished adding to roles");

            }

            if ((roleRemoveList != null) && (roleRemoveList.size() > 0))
            {
                if (_log.isDebugEnabled())
                    _log.debug("Start removing " + userGuid + " from roles");

                UnlinkAdminRolesPrincipalsCommand cmd = new UnlinkAdminRolesPrincipalsCommand();
                List roleGuid = lookupRoleGuid(roleRemoveList);
                cmd.setAdminRoleGuids((String[]) roleGuid.toArray(new String[0]));
                cmd.setPrincipalGuids(new String[]{userGuid});
                cmd.setIgnoreNotLinked(true);

                cmd = (UnlinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled())
                    _log.debug("Finished removing from roles");

            }

            if ((roleAddList == null) && (roleRemoveList == null))
            {
                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Start removing ").append(userGuid).append(" from all roles").toString());

                // getEntitlements returns role names here, and lookupRoleGuid converts them to
                // GUIDs before unlinking.
                List grpList = getEntitlements(userGuid, ENTITLEMENT_TYPE.ROLE);

                UnlinkAdminRolesPrincipalsCommand cmd = new UnlinkAdminRolesPrincipalsCommand();

                List groupGuid = lookupRoleGuid(grpList);

                cmd.setAdminRoleGuids((String[]) groupGuid.toArray(new String[0]));
                cmd.setPrincipalGuids(new String[]{userGuid});
                cmd.setIgnoreNotLinked(true);

                cmd = (UnlinkAdminRolesPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled())
                    _log.debug("Finished removing from all roles");

            }

        }
        catch (InsufficientPrivilegeException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InsufficientPrivilegeException Exception: ", e);

            String errMsg = e.getMessage();
            // When the exception has no message, the key is combined with a fixed explanation
            // about the scope of admin privileges.
            if (errMsg == null)
                errMsg = e.getMessageKey() + ": Administrative privileges not broader than the admin role to be assigned";
            result.fail(errMsg);
        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught DataNotFoundException Exception: ", e);

            String errMsg = e.getMessage1();
            if (errMsg == null) errMsg = e.getMessageKey();
            result.fail(errMsg);
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ", e);

            result.fail(e.getMessage());
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            result.fail(e.getMessage());
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting linkUserToAdminRole");

        return result;
    }

    /**
     * Creates a principal from the items and returns its GUID. userID, lastName, *password* and
     * securityDomain go into the add command. Every other item is applied afterwards through
     * setUserAttributes and updateUser, so groups, roles, tokens and extra attributes need the
     * account to exist first. The new account is created enabled and placed in the configured
     * identity source.
     */
    @Override
    public String createAccount(List<Item> items)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering createAccount");

        PrincipalDTO user = null;
        String secDomainName = null;
        String userGuid = null;
        List modsList = null;
        try
        {
            if (_sessionid == null)
                this.login(null, null);

            // A read-only identity source cannot take new principals, so the method fails before
            // it sends anything.
            if (_idSource.isReadOnly())
            {
                String strMessage = "Identity Source '" + _idSource.getName() + "' is read-only. Failed to create account!!!";

                if (_log.isDebugEnabled()) _log.debug(strMessage);

                throw new ConnectorException(strMessage);
            }

            if (items != null)
            {
                // tempList collects the items the add command does not consume. Removing from this
                // copy avoids changing items while iterating over it.
                List tempList = new ArrayList(items);

                PrincipalDTO principal = new PrincipalDTO();
                principal.setEnabled(true);
                for (Item item : items)
                {
                    // Null values become empty strings before toString is called, so a missing
                    // value is sent as "" rather than causing a NullPointerException.
                    if (item.getValue() == null) item.setValue("");

                    if ((_log.isDebugEnabled()) && (!item.getName().equalsIgnoreCase("*password*")))
                        _log.debug("Processing attribute: " + item.getName() + " value: " + item.getValue().toString());

                    if (item.getName().equalsIgnoreCase("userID"))
                    {
                        principal.setUserID(item.getValue().toString());
                        tempList.remove(item);
                    }
                    if (item.getName().equalsIgnoreCase("lastName"))
                    {
                        principal.setLastName(item.getValue().toString());
                        tempList.remove(item);
                    }
                    if (item.getName().equalsIgnoreCase("*password*"))
                    {
                        principal.setPassword(item.getValue().toString());
                        tempList.remove(item);
                    }
                    if (item.getName().equalsIgnoreCase("securityDomain"))
                    {
                        secDomainName = item.getValue().toString();
                        tempList.remove(item);
                    }

                }

                // Without a securityDomain item, the account goes into the configured domain.
                // Otherwise the name is resolved, and a name that cannot be found fails the
                // creation.
                if (secDomainName == null)
                {
                    principal.setSecurityDomainGuid(_securityDomain.getGuid());
                }
                else
                {
                    SecurityDomainDTO secDomainDTO = lookupSecurityDomain(secDomainName);
                    principal.setSecurityDomainGuid(secDomainDTO.getGuid());
                }

                principal.setIdentitySourceGuid(_idSource.getGuid());

                AddPrincipalsCommand principalCmd = new AddPrincipalsCommand();
                principalCmd.setPrincipals(new PrincipalDTO[]{principal});

                principalCmd = (AddPrincipalsCommand) binding.executeCommand(_sessionid, principalCmd);
                if (principalCmd == null)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Failed to execute AddPrincipalsCommand");

                    throw new ConnectorException("Failed to create User");
                }

                PrincipalDTO[] users = principalCmd.getPrincipals();
                if (users == null)
                {
                    if (_log.isErrorEnabled())
                        _log.error("Failed to create user...");

                    throw new ConnectorException("Failed to create User...");
                }

                if (users.length > 0)
                {
                    user = users[0];

                    userGuid = user.getGuid();
                    // If the add result has no GUID, the account is found again by its login ID. A
                    // null from that search leaves userGuid null for the steps below.
                    if (userGuid == null)
                    {
                        userGuid = lookupUserGuid(user.getUserID());
                    }
                    if (_log.isDebugEnabled())
                        _log.debug("User created with guid: " + userGuid);

                    // setUserAttributes also trims tempList down to the non-attribute items.
                    // updateUser runs only when at least one attribute modification was produced,
                    // so a create whose extra items are all groups, roles or tokens skips that
                    // step.
                    if (tempList.size() > 0)
                    {
                        modsList = setUserAttributes(userGuid, tempList);
                        if (!modsList.isEmpty())
                            updateUser(modsList, userGuid, tempList);
                        else if (_log.isDebugEnabled())
                            _log.debug("No User Attributes to update in list");
                    }
                }

                if (_log.isDebugEnabled())
                    _log.debug("User created successfully...");
            }
        }
        catch (DuplicateDataException ddx)
        {
            if (_log.isErrorEnabled())
                _log.error("Object already exists : ", ddx);

            throw new ObjectAlreadyExistsException("Object already exists: " + ddx);
        }
        catch (InvalidArgumentException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InvalidArgumentException : ", e);

            throw new ConnectorException(e.toString() + ", Message: " + e.getMessageKey());
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ConnectorException in createUser: " + e);

            throw e;
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception in createUser: " + e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting createAccount");

        return userGuid;
    }

    /**
     * Creates a group from groupName, notes and securityDomain items and returns its GUID. Other
     * item names are ignored. Each call logs in if needed and does not log out. Every failure is
     * wrapped into ConnectorException.
     */
    @Override
    public String createGroup(List<Item> items)
            throws ConnectorException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering createGroup");

        String groupGuid = null;
        GroupDTO group = null;
        AddGroupCommand cmd = null;
        String secDomainName = null;
        try
        {
            if (_sessionid == null)
                login(null, null);

            GroupDTO groupAddDTO = new GroupDTO();

            for (Item item : items)
            {
                if (item.getValue() == null) item.setValue("");

                if (_log.isDebugEnabled())
                    _log.debug("Processing attribute: " + item.getName() + " value: " + item.getValue().toString());

                if (item.getName().equalsIgnoreCase("groupName"))
                {
                    groupAddDTO.setName(item.getValue().toString());
                }
                if (item.getName().equalsIgnoreCase("notes"))
                {
                    groupAddDTO.setDescription(item.getValue().toString());
                }
                if (item.getName().equalsIgnoreCase("securityDomain"))
                {
                    secDomainName = item.getValue().toString();
                }
            }

            if (secDomainName == null)
            {
                groupAddDTO.setSecurityDomainGuid(_securityDomain.getGuid());
            }
            else
            {
                SecurityDomainDTO secDomainDTO = lookupSecurityDomain(secDomainName);
                groupAddDTO.setSecurityDomainGuid(secDomainDTO.getGuid());
            }

            groupAddDTO.setIdentitySourceGuid(_idSource.getGuid());

            cmd = new AddGroupCommand();
            cmd.setGroup(groupAddDTO);
            cmd = (AddGroupCommand) binding.executeCommand(_sessionid, cmd);
            if (cmd == null)
            {
                if (_log.isErrorEnabled())
                    _log.error("Failed to execute AddGroupCommand");

                throw new ConnectorException("Failed to create Group...");
            }

            group = cmd.getGroup();
            if (group != null)
            {
                groupGuid = group.getGuid();

                if (groupGuid == null)
                {
                    List<String> tempList = new ArrayList<>();
                    tempList.add(group.getName());

                    // Falls back to a name search when the result has no GUID. If that search
                    // finds nothing, get(0) throws IndexOutOfBoundsException, which the catch
                    // clause wraps.
                    groupGuid = lookupGroupGuid(tempList).get(0);
                }

                if (_log.isDebugEnabled())
                    _log.debug("Group created with guid: " + groupGuid);
            }
            else if (_log.isErrorEnabled())
            {
                _log.error("Failed to get groupDTO");
            }
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception in createGroup: ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting createGroup");

        return groupGuid;
    }

    /**
     * Deletes one principal by GUID in the configured identity source. It returns a committed
     * Result and throws on failure. A null identifier raises ObjectNotFoundException before any
     * command is sent. The session is closed in finally.
     */
    @Override
    public Result deleteAccount(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering deleteAccount");

        Result result = new Result(Result.Status.Committed);

        try
        {
            if (_sessionid == null)
                this.login(null, null);

            if (null == nativeIdentifier)
            {
                if (_log.isErrorEnabled())
                    _log.error("Failed to delete user with guid: " + nativeIdentifier);

                throw new ObjectNotFoundException("User not found!!!");
            }

            if (_log.isDebugEnabled())
                _log.debug("Going to delete user with guid: " + nativeIdentifier);

            DeletePrincipalsCommand cmd = new DeletePrincipalsCommand();
            cmd.setGuids(new String[]{nativeIdentifier});
            cmd.setIdentitySourceGuid(_idSource.getGuid());

            cmd = (DeletePrincipalsCommand) binding.executeCommand(_sessionid, cmd);
        }
        catch (DataNotFoundException e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            throw new ObjectNotFoundException(e.getMessage());
        }
        catch (ObjectNotFoundException e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            throw e;
        }
        catch (ConnectorException e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            throw e;
        }
        catch (Exception e)
        {
            throw new ConnectorException("Exception occured " + e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting deleteAccount");

        return result;
    }

    /**
     * Same flow as deleteAccount, but for a group GUID.
     */
    @Override
    public Result deleteGroup(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering deleteGroup");
        Result result = new Result(Result.Status.Committed);
        try
        {
            if (_sessionid == null)
                this.login(null, null);

            if (null == nativeIdentifier)
            {
                if (_log.isErrorEnabled())
                    _log.error("Failed to delete group with guid: " + nativeIdentifier);

                throw new ObjectNotFoundException("Group not found!!!");
            }

            if (_log.isDebugEnabled())
                _log.debug("Going to delete group with guid: " + nativeIdentifier);

            DeleteGroupCommand cmd = new DeleteGroupCommand();
            cmd.setGuids(new String[]{nativeIdentifier});
            cmd.setIdentitySourceGuid(_idSource.getGuid());

            cmd = (DeleteGroupCommand) binding.executeCommand(_sessionid, cmd);
        }
        catch (DataNotFoundException e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            throw new ObjectNotFoundException(e.getMessage());
        }
        catch (ObjectNotFoundException e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            throw e;
        }
        catch (ConnectorException e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            throw e;
        }
        catch (Exception e)
        {
            throw new ConnectorException("Exception occured " + e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting deleteGroup");

        return result;
    }

    /**
     * Looks a principal up by GUID in the configured identity source. Callers use it mainly to get
     * the current row version before an update. A missing principal raises
     * ObjectNotFoundException, and a validation failure reports the first parameter of the
     * exception.
     */
    private PrincipalDTO getPrincipalDTO(String guid)
            throws Exception
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getPrincipalDTO");

        PrincipalDTO priDTO = null;
        try
        {
            LookupPrincipalCommand getUserCmd = new LookupPrincipalCommand();
            getUserCmd.setIdentitySourceGuid(_idSource.getGuid());
            getUserCmd.setGuid(guid);

            getUserCmd = (LookupPrincipalCommand) binding.executeCommand(_sessionid, getUserCmd);

            priDTO = getUserCmd.getPrincipal();
            if (priDTO == null)
            {
                if (_log.isErrorEnabled())
                    _log.error("Error: User with guid: " + guid + " not found");
                throw new ObjectNotFoundException("User " + guid + " not found");
            }
        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("User Not Found: ", e);

            throw new ObjectNotFoundException(e);
        }
        catch (ValidationException e)
        {
            // Assumes the validation exception carries at least one parameter. Its first parameter
            // is reported as the invalid input.
            String temp = e.getParameters()[0].toString();
            if (_log.isErrorEnabled())
                _log.error("Invalid input Data: " + temp);

            throw new ConnectorException("Invalid input Data: " + temp);
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exiting getPrincipalDTO");

        return priDTO;
    }

    /**
     * Looks a group up by GUID. Every exception, including the not-found case raised here, is
     * rethrown unchanged.
     */
    private GroupDTO getGroupDTO(String guid)
            throws Exception
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getGroupDTO");

        GroupDTO priDTO = null;
        try
        {
            LookupGroupCommand getGrpCmd = new LookupGroupCommand();
            getGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
            getGrpCmd.setGuid(guid);

            getGrpCmd = (LookupGroupCommand) binding.executeCommand(_sessionid, getGrpCmd);

            priDTO = getGrpCmd.getGroup();
            if (priDTO == null)
            {
                if (_log.isErrorEnabled())
                    _log.error("Error: Group with guid: " + guid + " not found");

                throw new ObjectNotFoundException("Group " + guid + " not found");
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getGroupDTO");

        return priDTO;
    }

    /**
     * Sets a new password and the change-password flag in one update. bReset true forces a change
     * at next login. The principal is read first so that the update carries its current row
     * version. Operation 2 is the code that setUserAttributes uses for Set.
     */
    private void changePassword(String userGuid, String password, Boolean bReset)
            throws Exception {
        try
        {
            if (_log.isDebugEnabled())
                _log.debug("Entering changePassword");

            List modDTOList = new ArrayList();
            PrincipalDTO userDTO = getPrincipalDTO(userGuid);

            ModificationDTO mod = new ModificationDTO();
            mod.setOperation(2);
            mod.setName("PASSWORD");
            mod.setValues(new Object[]{password});
            modDTOList.add(mod);

            ModificationDTO modReset = new ModificationDTO();
            modReset.setOperation(2);
            modReset.setName("CHANGE_PASSWORD_FLAG");
            if (bReset)
            {
                modReset.setValues(new Object[]{Boolean.TRUE});
            }
            else
            {
                modReset.setValues(new Object[]{Boolean.FALSE});
            }

            modDTOList.add(modReset);

            UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
            UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
            updateDTO.setGuid(userGuid);
            updateDTO.setRowVersion(userDTO.getRowVersion());
            updateDTO.setModifications((ModificationDTO[]) modDTOList.toArray(new ModificationDTO[modDTOList.size()]));

            cmd.setIdentitySourceGuid(_idSource.getGuid());
            cmd.setPrincipalModification(updateDTO);

            cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd);
        }
        catch (DataNotFoundException e) {
            if (_log.isErrorEnabled())
                _log.error("Object not found Exception while changePassword: ", e);

            throw new ObjectNotFoundException(e);
        }
        catch (InvalidArgumentException e) {
            if (_log.isErrorEnabled())
                _log.error("Invalid Argument Exception while changePassword: ", e);

            throw new ConnectorException(e.toString() + ", Message: " + e.getMessageKey());
        }
        catch (Exception e) {
            if (_log.isErrorEnabled())
                _log.error("Exception while changePassword: ", e);

            throw e;
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting changePassword");
    }

    /**
     * Sets ENABLE_FLAG with a Set operation, after a fresh lookup for the row version. Any failure
     * becomes a connector exception, and DuplicateDataException is reported as
     * ObjectNotFoundException.
     */
    private void setAccountStatus(String userGuid, Boolean bEnable)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering setAccountStatus");

        try
        {
            PrincipalDTO userDTO = getPrincipalDTO(userGuid);

            ModificationDTO mod = new ModificationDTO();
            mod.setOperation(2);
            mod.setName("ENABLE_FLAG");
            if (bEnable)
            {
                mod.setValues(new Object[]{Boolean.TRUE});
            }
            else
            {
                mod.setValues(new Object[]{Boolean.FALSE});
            }

            UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
            UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
            updateDTO.setGuid(userGuid);
            updateDTO.setRowVersion(userDTO.getRowVersion());
            updateDTO.setModifications(new ModificationDTO[]{mod});

            cmd.setIdentitySourceGuid(_idSource.getGuid());
            cmd.setPrincipalModification(updateDTO);

            cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd);
        }
        catch (DuplicateDataException e)
        {
            if (_log.isErrorEnabled())
                _log.error("User Not Found: ", e);

            throw new ObjectNotFoundException(e);
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting setAccountStatus");
    }

    /**
     * Turns each entry with a non-null key into a Set item. For example, {"notes": "x"} becomes
     * one item named notes with value "x". A null map gives an empty list.
     */
    private List<Item> mapToItems(Map<String, Object> map)
    {
        List items = new ArrayList();
        Item itm;
        if (map != null)
        {
            for (Map.Entry entry : map.entrySet())
            {
                String key = (String) entry.getKey();
                if (key != null)
                {
                    itm = new Item();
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
     * Enables the account, then applies any options as Set attribute updates through
     * updateAccount. That call logs out in its own finally, so the logout here then finds no
     * session.
     */
    @Override
    public Result enable(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering enable");

        Result result = new Result(Result.Status.Committed);
        try
        {
            if (_sessionid == null)
                this.login(null, null);

            setAccountStatus(nativeIdentifier, true);

            if (options != null)
            {
                // The Result from updateAccount replaces the committed Result created above.
                result = updateAccount(nativeIdentifier, mapToItems(options));
            }

        }
        catch (ObjectNotFoundException e)
        {
            result.add(e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            result.add(e.getMessage());
            throw new ConnectorException(e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting enable");

        return result;
    }

    /**
     * Mirror of enable with the flag false; options are applied the same way.
     */
    @Override
    public Result disable(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering disable");

        Result result = new Result(Result.Status.Committed);
        try
        {
            if (_sessionid == null)
                this.login(null, null);

            setAccountStatus(nativeIdentifier, false);

            if (options != null)
            {
                result = updateAccount(nativeIdentifier, mapToItems(options));
            }

        }
        catch (ObjectNotFoundException e)
        {
            result.add(e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured ", e);

            result.add(e.getMessage());
            throw new ConnectorException(e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting disable");

        return result;
    }

    /**
     * Parses dates in the same pattern that converDateToString produces, so values read from an
     * account can be written back unchanged. Text that does not parse raises ConnectorException;
     * the initial new Date() is only a placeholder.
     */
    private Date getDate(String strDate)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering getDate");

        Date dt = new Date();

        try
        {
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a 'GMT'Z");
            dt = df.parse(strDate);
        }
        catch (ParseException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught exception during conversion from string to date ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting getDate");

        return dt;
    }

    /**
     * Pattern: abbreviated month, day, year, 12-hour time with AM/PM marker, literal GMT, then the
     * numeric zone offset. It uses the default locale and time zone.
     */
    private String converDateToString(Date date)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering converDateToString");

        String strDate = null;
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a 'GMT'Z");

        strDate = df.format(date);

        if (_log.isDebugEnabled())
        {
            _log.debug("Exiting converDateToString");
        }
        return strDate;
    }

    /**
     * First applies the attribute modifications in one update with the current row version. Then
     * it walks the remaining items: *permissions*-scoped items link or unlink tokens by serial
     * number; nextAvailableToken, tokenSerialNumber and tokenPIN items are collected; groups and
     * roles items are collected. The collected groups, roles, token and PIN items are then handled
     * in that order, and each item gets the Result of its batch.
     */
    private void updateUser(List<ModificationDTO> mods, String userGuid, List<Item> items)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering updateUser");

        boolean bAssignNextAvailableToken = false;
        PrincipalDTO userMaint = null;
        UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
        UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();

        List groupItemsList = new ArrayList();
        List roleItemsList = new ArrayList();
        List tokenItemsList = new ArrayList();
        List updateTokenPINItemsList = new ArrayList();
        try
        {
            // Skipping an empty modification list avoids an update command with nothing in it; the
            // item-driven work below still runs.
            if (!mods.isEmpty())
            {
                userMaint = getPrincipalDTO(userGuid);

                updateDTO.setGuid(userMaint.getGuid());
                updateDTO.setRowVersion(userMaint.getRowVersion());
                updateDTO.setModifications((ModificationDTO[]) mods.toArray(new ModificationDTO[mods.size()]));

                cmd.setIdentitySourceGuid(_idSource.getGuid());
                cmd.setPrincipalModification(updateDTO);

                cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd);
            }

            for (Item item : items)
            {
                List tokenSerialNumbers;
                // For items scoped as permissions, the variable named value holds the item's name,
                // which is the permission target or targets, and the variable named name holds the
                // item's value. The names are used as they stand below.
                if ((item.getScope() != null) && (item.getScope().equalsIgnoreCase("*permissions*")))
                {
                    if (_log.isDebugEnabled())
                        _log.debug("provision permissions");

                    Object value = item.getName();

                    Object name = item.getValue();

                    List nameList = new ArrayList();
                    List tokenList = new ArrayList();

                    if (name != null)
                    {
                        if ((name instanceof String)) nameList.add(name);
                        else nameList = (List) name;

                        // When the first entry reads nextAvailableToken, a token is assigned right
                        // away and the rest of this item is skipped.
                        if ((!nameList.isEmpty()) && (nameList.get(0).toString().equalsIgnoreCase("nextAvailableToken")))
                        {
                            assignNextAvailableToken(userGuid);
                            continue;
                        }
                    }

                    if (value != null)
                    {
                        if ((value instanceof String)) tokenList.add(value);
                        else tokenList = (List) value;
                    }

                    // Permission targets become serial numbers. Add links them, Remove unlinks
                    // them, and Set with an empty target unlinks every token.
                    tokenSerialNumbers = parseTargetName(tokenList);

                    if (item.getOperation() == Item.Operation.Remove)
                    {
                        processTokens(userGuid, null, tokenSerialNumbers);
                    }
                    else if (item.getOperation() == Item.Operation.Add)
                    {
                        processTokens(userGuid, tokenSerialNumbers, null);
                    }
                    else if (item.getOperation() == Item.Operation.Set)
                    {
                        if ((value == null) || (value.equals("")))
                        {
                            processTokens(userGuid, null, null);
                            continue;
                        }

                        ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);
                        List currentTokenList = new ArrayList();

                        if (null != tokenDTOs)
                        {
                            for (ListTokenDTO token : tokenDTOs)
                            {
                                if (token == null)
                                    continue;
                                currentTokenList.add(token.getSerialNumber());
                            }

                        }

                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Existing Token/s  - ").append(currentTokenList).toString());

                        // Entries found both in the current serial list and in tokenList are
                        // removed from both lists. processTokens then links only what is new and
                        // unlinks only what is no longer wanted.
                        List commonTokenList = new ArrayList(currentTokenList);
                        commonTokenList.retainAll(tokenList);

                        if (commonTokenList.size() > 0)
                        {
                            tokenList.removeAll(commonTokenList);
                            currentTokenList.removeAll(commonTokenList);
                        }
                        processTokens(userGuid, tokenList, currentTokenList);
                    }

                    continue;
                }

                String name = item.getName();
                Object value = item.getValue();

                // Plain items are sorted into the lists handled after the loop. For
                // nextAvailableToken, the boolean of the last such item decides whether a token is
                // assigned.
                if (name.equalsIgnoreCase("nextAvailableToken"))
                {
                    tokenItemsList.add(item);
                    bAssignNextAvailableToken = item.getBoolean();
                }
                else if (name.equalsIgnoreCase("tokenSerialNumber"))
                {
                    updateTokenPINItemsList.add(item);
                }
                else
                {
                    if (name.equalsIgnoreCase("tokenPIN"))
                    {
                        updateTokenPINItemsList.add(item);
                    }
                    else
                    {
                        Object operation = item.getOperation();
                        if (name.equalsIgnoreCase("groups"))
                            groupItemsList.add(item);

                        if (name.equalsIgnoreCase("roles"))
                            roleItemsList.add(item);
                    }
                }
            }

            Result groupResult = null;

            // Every item in a batch gets the same Result, with its object cleared. A null Result,
            // meaning nothing changed, leaves the items untouched.
            if (groupItemsList.size() > 0)
            {
                groupResult = provisionGroups(userGuid, groupItemsList);
                if (null != groupResult)
                {
                    groupResult.setObject(null);
                    for (Object groupItem : groupItemsList)
                    {
                        ((Item) groupItem).setResult(groupResult);
                    }

                }

            }

            Result roleResult = null;
            if (roleItemsList.size() > 0)
            {
                roleResult = provisionRoles(userGuid, roleItemsList);
                if (null != roleResult)
                {
                    roleResult.setObject(null);
                    for (Object roleItem : roleItemsList)
                    {
                        ((Item) roleItem).setResult(roleResult);
                    }
                }

            }

            Result tokenResult = null;
            // tokenResult is used only when bAssignNextAvailableToken is true, and
            // assignNextAvailableToken never returns null, so setObject is safe here.
            if (bAssignNextAvailableToken)
            {
                tokenResult = assignNextAvailableToken(userGuid);
                if (!tokenItemsList.isEmpty())
                {
                    tokenResult.setObject(null);
                    for (Object tokenItem : tokenItemsList)
                    {
                        ((Item) tokenItem).setResult(tokenResult);
                    }

                }

            }

            Result updateTokenResult = null;

            if (updateTokenPINItemsList.size() > 0)
            {
                updateTokenResult = updateTokenPIN(userGuid, updateTokenPINItemsList);
                if (null != updateTokenResult)
                {
                    updateTokenResult.setObject(null);
                    for (Object pinItem : updateTokenPINItemsList)
                    {
                        ((Item) pinItem).setResult(updateTokenResult);
                    }

                }

            }

        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("account does not exist: ", e);

            throw new ObjectNotFoundException(e);
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ConnectorException : ", e);

            throw e;
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught exception : ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting updateUser");
    }

    /**
     * Folds role items into add and remove name lists and applies them in one linkUserToAdminRole
     * call. For Add and Remove, a list value replaces the list gathered so far instead of
     * extending it. Set with an empty value unlinks all roles at once. The method returns null
     * when no names were gathered.
     */
    private Result provisionRoles(String userGuid, List<Item> roleItemsList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering provisionGroups");

        Result roleResult = null;

        List addRoleList = new ArrayList();
        List removeRoleList = new ArrayList();

        for (Item item : roleItemsList)
        {
            Item.Operation op = item.getOperation();
            Object value = item.getValue();

            switch (op)
            {

                case Add:
                    if ((value instanceof String)) addRoleList.add(value);
                    else addRoleList = (List) value;
                    break;
                // Set keeps only the wanted roles. For example, current [A, B] and wanted [B, C]
                // leave add [C] and remove [A], and B is untouched.
                case Set:
                    if ((value == null) || (value.equals("")))
                    {
                        linkUserToAdminRole(userGuid, null, null);
                    }
                    else
                    {
                        ArrayList currentRoles = getEntitlements(userGuid, ENTITLEMENT_TYPE.ROLE);
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Existing Role/s  - ").append(currentRoles).toString());

                        if ((value instanceof String)) addRoleList.add(value.toString());
                        else addRoleList = (List) value;

                        List commonRoleList = new ArrayList(currentRoles);
                        commonRoleList.retainAll(addRoleList);

                        if (commonRoleList.size() > 0)
                        {
                            addRoleList.removeAll(commonRoleList);
                            currentRoles.removeAll(commonRoleList);
                        }
                        removeRoleList.addAll(currentRoles);
                    }
                    break;
                case Remove:
                    if ((item.getValue() instanceof String)) removeRoleList.add(value);
                    else
                        removeRoleList = (List) value;
                    break;
                default:
                    break;
            }

        }

        if ((addRoleList.size() > 0) || (removeRoleList.size() > 0))
        {
            roleResult = linkUserToAdminRole(userGuid, addRoleList, removeRoleList);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting provisionGroups");

        return roleResult;
    }

    /**
     * Group version of provisionRoles. List values are appended here rather than replacing earlier
     * ones, and values are group GUIDs. The Result from clearing all groups is kept but replaced
     * when the add or remove lists are non-empty.
     */
    private Result provisionGroups(String userGuid, List<Item> groupItemsList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering provisionGroups");

        List addGroupList = new ArrayList();
        List removeGroupList = new ArrayList();
        Result grpResult = null;

        for (Item item : groupItemsList)
        {
            Item.Operation op = item.getOperation();
            Object value = item.getValue();
            switch (op)
            {

                case Add:
                    if ((value instanceof String)) addGroupList.add(value.toString());
                    else addGroupList.addAll((List) value);
                    break;
                // Set with values: current [g1, g2] and wanted [g2, g3] give add [g3] and remove
                // [g1]. An empty value instead unlinks every group the domain filter returns.
                case Set:
                    if ((value == null) || (value.equals("")))
                    {
                        grpResult = linkUserToGroup(userGuid, null, null);
                    }
                    else
                    {
                        ArrayList currentGroups = getEntitlements(userGuid, ENTITLEMENT_TYPE.GROUP);
                        if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Existing Group/s  - ").append(currentGroups).toString());

                        if ((value instanceof String)) addGroupList.add(value.toString());
                        else addGroupList.addAll((List) value);

                        List commonGroupList = new ArrayList(currentGroups);
                        commonGroupList.retainAll(addGroupList);
                        if (commonGroupList.size() > 0)
                        {
                            addGroupList.removeAll(commonGroupList);
                            currentGroups.removeAll(commonGroupList);
                        }
                        removeGroupList.addAll(currentGroups);
                    }
                    break;
                case Remove:
                    if ((value instanceof String)) removeGroupList.add(value.toString());
                    else removeGroupList.addAll((List) value);
                    break;
                default:
                    break;
            }

        }

        if ((addGroupList.size() > 0) || (removeGroupList.size() > 0))
        {
            grpResult = linkUserToGroup(userGuid, addGroupList, removeGroupList);
        }

        if (_log.isDebugEnabled()) _log.debug("Exiting provisionGroups");

        return grpResult;
    }

    /**
     * Takes the second piece of each target split on "-". For example, a target ending in "SERIAL
     * NUMBER-000123" with no earlier hyphen gives "000123". Targets without a hyphen are skipped.
     */
    private List<String> parseTargetName(List<String> targetNames)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering parseTargetName");

        List serialNumbers = new ArrayList();

        if (!targetNames.isEmpty())
        {
            for (String targetName : targetNames)
            {
                if (targetName.contains("-"))
                {
                    String[] targetArr = targetName.split("-");
                    if ((targetArr != null) && (targetArr.length > 1))
                    {
                        if (_log.isDebugEnabled())
                            _log.debug("Got Token Serial Number: " + targetArr[1]);

                        serialNumbers.add(targetArr[1]);
                    }
                }
            }

        }
        else if (_log.isDebugEnabled())
        {
            _log.debug("Target permission is not in the format as expected: " + targetNames);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting parseTargetName");

        return serialNumbers;
    }


    /**
     * Resolves a serial number to the full token record. A missing token raises
     * ObjectNotFoundException, and other failures raise ConnectorException. processTokens uses the
     * record's id as the token GUID.
     */
    private TokenDTO lookupTokenDTO(String serialNumber)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering lookupTokenDTO");

        TokenDTO tknDTO = null;

        try
        {
            LookupTokenCommand cmd = new LookupTokenCommand();
            cmd.setSerialNumber(serialNumber);
            cmd = (LookupTokenCommand) binding.executeCommand(_sessionid, cmd);

            if (cmd != null)
            {
                tknDTO = cmd.getToken();

                if (_log.isDebugEnabled()) _log.debug(new StringBuilder().append("Got the token with guid: ").append(tknDTO.getId()).toString());

            }

        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Token not found: ", e);

            throw new ObjectNotFoundException("Token Not found");
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception : ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting lookupTokenDTO");

        return tknDTO;
    }

    /**
     * Links or unlinks tokens given by serial number, resolving each one to a GUID first. One
     * unknown serial aborts the whole call before any command is sent for that list. Both lists
     * null means every token assigned to the user is unlinked.
     */
    private void processTokens(String userGuid, List<String> addTokenList, List<String> removeTokenList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering processTokens");
        try
        {
            if ((null != addTokenList) && (addTokenList.size() > 0))
            {
                if (_log.isDebugEnabled())
                    _log.debug("Start assigning Tokens");

                List tokenGuids = new ArrayList();
                for (String tokenSerialNo : addTokenList)
                {
                    String tokenGuid = lookupTokenDTO(tokenSerialNo).getId();
                    tokenGuids.add(tokenGuid);
                }

                LinkTokensWithPrincipalCommand cmd = new LinkTokensWithPrincipalCommand();
                cmd.setPrincipalGuid(userGuid);
                cmd.setTokenGuids((String[]) tokenGuids.toArray(new String[tokenGuids.size()]));
                cmd = (LinkTokensWithPrincipalCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled()) _log.debug("Finished assigning Tokens");

            }

            if ((null != removeTokenList) && (removeTokenList.size() > 0))
            {
                if (_log.isDebugEnabled()) _log.debug("Start removing Tokens");

                List tokenGuids = new ArrayList();
                for (String tokenSerialNo : removeTokenList)
                {
                    String tokenGuid = lookupTokenDTO(tokenSerialNo).getId();
                    tokenGuids.add(tokenGuid);
                }

                UnlinkTokensFromPrincipalsCommand cmd = new UnlinkTokensFromPrincipalsCommand();
                cmd.setTokenGuids((String[]) tokenGuids.toArray(new String[tokenGuids.size()]));
                cmd = (UnlinkTokensFromPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled()) _log.debug("Finished removing Tokens");

            }

            // This is the only path that does not need serial numbers. Assigned tokens are listed
            // and unlinked by GUID directly.
            if ((null == removeTokenList) && (null == addTokenList))
            {
                if (_log.isDebugEnabled()) _log.debug("Start removing all Tokens");

                ListTokenDTO[] tokenDTOs = lookupAssignedTokens(userGuid);

                List tokenGuids = new ArrayList();
                if (null != tokenDTOs)
                {
                    for (ListTokenDTO token : tokenDTOs)
                    {
                        if (token == null)
                            continue;
                        tokenGuids.add(token.getGuid());
                    }

                }

                UnlinkTokensFromPrincipalsCommand cmd = new UnlinkTokensFromPrincipalsCommand();
                cmd.setTokenGuids((String[]) tokenGuids.toArray(new String[tokenGuids.size()]));
                cmd = (UnlinkTokensFromPrincipalsCommand) binding.executeCommand(_sessionid, cmd);
                if (_log.isDebugEnabled()) _log.debug("Finished removing all Tokens");

            }

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception : ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting processTokens");
    }

    /**
     * Asks the server for a free token and links it to the user. When no token is available, it
     * returns a failed Result with the server's message text or key instead of throwing, and later
     * failures also fail the Result.
     */
    private Result assignNextAvailableToken(String userGuid)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering assignNextAvailableToken");

        Result result = new Result(Result.Status.Committed);

        try
        {
            GetNextAvailableTokenCommand cmd = new GetNextAvailableTokenCommand();
            try
            {
                cmd = (GetNextAvailableTokenCommand) binding.executeCommand(_sessionid, cmd);
            }
            catch (DataNotFoundException e)
            {
                if (_log.isErrorEnabled())
                    _log.error("No tokens available", e);

                String strErrMsg = "";
                if (e.getMessage1() != null) strErrMsg = e.getMessage1();
                if ((strErrMsg.isEmpty()) && (e.getMessageKey() != null)) strErrMsg = e.getMessageKey();

                result.fail(strErrMsg);
                return result;
            }

            String[] tokens = new String[1];
            tokens[0] = cmd.getToken().getId();

            LinkTokensWithPrincipalCommand cmd2 = new LinkTokensWithPrincipalCommand();
            cmd2.setPrincipalGuid(userGuid);
            cmd2.setTokenGuids(tokens);
            cmd2 = (LinkTokensWithPrincipalCommand) binding.executeCommand(_sessionid, cmd2);

        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception", e);

            result.fail(e.getMessage());
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting assignNextAvailableToken");

        return result;
    }

    /**
     * Sets or clears PINs on tokens named by tokenSerialNumber items. Every serial must be
     * assigned to this user and enabled, otherwise nothing is changed and ConnectorException is
     * raised. A non-empty tokenPIN is written to each token. A missing or empty PIN clears the
     * PINs of all listed tokens in one command.
     */
    private Result updateTokenPIN(String userGuid, List<Item> updateTokenPINItemsList)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering updateTokenPIN");

        Result result = new Result(Result.Status.Committed);
        List tokenSerialNoList = new ArrayList();
        List tokenGuids = new ArrayList();
        List tokenDTOs = new ArrayList();
        String tokenPIN = null;
        try
        {
            for (Item item : updateTokenPINItemsList)
            {
                Item.Operation op = item.getOperation();
                String name = item.getName();
                Object value = item.getValue();

                switch (op)
                {

                    // Only Add and Set count; Remove items are ignored. The PIN and the serial
                    // numbers are collected before anything is sent, so their order in the list
                    // does not matter.
                    case Add:
                    case Set:
                        if (name.equalsIgnoreCase("tokenPIN"))
                        {
                            if ((value != null) && (!value.equals("")))
                                tokenPIN = value.toString();
                            else tokenPIN = null;
                        }

                        // An empty serial value is rejected at once, before any token is checked.
                        if (!name.equalsIgnoreCase("tokenSerialNumber")) break;
                        if ((value != null) && (!value.equals("")))
                        {
                            if ((value instanceof String)) tokenSerialNoList.add(value.toString());
                            else tokenSerialNoList = (List) value;
                        }
                        else
                        {
                            throw new ConnectorException("Invalid token !!!");
                        }
                        break;
                    default:
                        break;
                }

            }

            // Without serial items nothing is sent, even when a PIN was supplied.
            if (tokenSerialNoList.size() > 0)
            {
                ListTokenDTO[] lstTokenDTOs = lookupAssignedTokens(userGuid);
                if ((lstTokenDTOs == null) || (lstTokenDTOs.length == 0)) throw new Exception("There is no Token assigned to this user");

                for (String tokenSNo : (List<String>) tokenSerialNoList)
                {
                    int tokenCount = 0;
                    for (int i = 0; i < lstTokenDTOs.length; ++i)
                    {
                        if (!lstTokenDTOs[i].getSerialNumber().equalsIgnoreCase(tokenSNo))
                            continue;
                        ++tokenCount;
                        break;
                    }

                    if (tokenCount == 0) throw new Exception(new StringBuilder().append("Token: ").append(tokenSNo).append(" is unassigned to this user").toString());

                    TokenDTO tokenDTO = lookupTokenDTO(tokenSNo);
                    if (!tokenDTO.isTokenEnabled()) throw new Exception(new StringBuilder().append("Token: ").append(tokenDTO.getSerialNumber()).append(" is disabled").toString());

                    tokenDTOs.add(tokenDTO);
                    tokenGuids.add(tokenDTO.getId());
                }

                if (tokenPIN == null)
                {
                    ClearPinsCommand cmd = new ClearPinsCommand();
                    cmd.setTokenGuids((String[]) tokenGuids.toArray(new String[tokenGuids.size()]));
                    cmd = (ClearPinsCommand) binding.executeCommand(_sessionid, cmd);
                }
                else
                {
                    for (Object tokenObj : tokenDTOs)
                    {
                        TokenDTO tokenDTO = (TokenDTO) tokenObj;

                        UpdateTokenCommand updateTokenCmd = new UpdateTokenCommand();
                        tokenDTO.setPin(tokenPIN);
                        updateTokenCmd.setToken(tokenDTO);
                        updateTokenCmd = (UpdateTokenCommand) binding.executeCommand(_sessionid, updateTokenCmd);
                    }
                }

            }

        }
        catch (InvalidArgumentException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InvalidArgumentException during setting PIN", e);

            throw new ConnectorException(e.getMessage1());
        }
        catch (InsufficientPrivilegeException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught InsufficientPrivilegeException during setting PIN", e);

            throw new ConnectorException(e.getMessage1());
        }
        catch (ConcurrentUpdateException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ConcurrentUpdateException during setting PIN", e);

            throw new ConnectorException(e.getMessage1());
        }
        catch (ObjectInUseException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ObjectInUseException during setting PIN", e);

            throw new ConnectorException(e.getMessage1());
        }
        catch (DuplicateDataException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught DuplicateDataException during setting PIN", e);

            throw new ConnectorException(e.getMessage1());
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception during setting PIN", e);

            throw new ConnectorException(e.getMessage());
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting updateTokenPIN");

        return result;
    }

    /**
     * Turns known attribute items into modifications and removes those items from items, in place,
     * so the caller sees only what is left, such as groups, roles or token items. Operation codes:
     * Set is 2, Remove is 3, anything else is 1. For example, [firstName Set "X", groups Add "g1"]
     * gives one FIRST_NAME modification with code 2 and leaves items as [groups].
     */
    private List<ModificationDTO> setUserAttributes(String userGuid, List<Item> items)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering setUserAttributes");

        List remainingItemsList = new ArrayList(items);

        List mods_list = new ArrayList();
        ModificationDTO mod = null;

        for (Item item : items)
        {
            String name = item.getName();

            // Null values are replaced with "" first, and a Remove still sends that value, so
            // clearing an attribute sends an empty string.
            if (item.getValue() == null) item.setValue("");

            Object value = item.getValue();

            Item.Operation op = item.getOperation();
            int modConst;
            if (op == Item.Operation.Set) modConst = 2;
            else if (op == Item.Operation.Remove) modConst = 3;
            else modConst = 1;
            mod = new ModificationDTO();
            mod.setOperation(modConst);

            if (name.equalsIgnoreCase("firstName"))
            {
                mod.setName("FIRST_NAME");
                mod.setValues(new Object[]{value.toString()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("lastName"))
            {
                mod.setName("LAST_NAME");
                mod.setValues(new Object[]{value.toString()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("middleName"))
            {
                mod.setName("MIDDLE_NAME");
                mod.setValues(new Object[]{value.toString()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("*password*"))
            {
                mod.setName("PASSWORD");
                mod.setValues(new Object[]{value.toString()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("email"))
            {
                mod.setName("EMAIL");
                mod.setValues(new Object[]{value.toString()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("certificateDN"))
            {
                mod.setName("CERT_DN");
                mod.setValues(new Object[]{value.toString()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("notes"))
            {
                mod.setName("DESCRIPTION");
                mod.setValues(new Object[]{value.toString()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("accountStartDate"))
            {
                mod.setName("START_DATE");
                mod.setValues(new Object[]{getDate(value.toString())});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("accountExpireDate"))
            {
                mod.setName("EXPIRATION_DATE");
                mod.setValues(new Object[]{getDate(value.toString())});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            // A true value disables the account, so the flag sent to the server is inverted.
            if (name.equalsIgnoreCase("IIQDisabled"))
            {
                mod.setName("ENABLE_FLAG");
                mod.setValues(new Object[]{Boolean.valueOf(!item.getBoolean())});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("IIQLocked"))
            {
                mod.setName("LOCKOUT_FLAG");
                mod.setValues(new Object[]{Boolean.valueOf(item.getBoolean())});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            if (name.equalsIgnoreCase("forceChangePassword"))
            {
                mod.setName("CHANGE_PASSWORD_FLAG");
                mod.setValues(new Object[]{item.getBoolean()});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            // Mobile Number goes out under its own name and may carry several values from a
            // collection.
            if (name.equalsIgnoreCase("Mobile Number"))
            {
                mod.setName(name);
                if (value != null)
                {
                    if ((value instanceof String))
                        mod.setValues(new Object[]{value.toString()});
                    else if ((value instanceof Collection))
                        mod.setValues(((Collection) value).toArray());
                }
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            // The domain name is resolved to a GUID, and the move is sent as an OWNER_ID change.
            // An unknown name throws from lookupSecurityDomain.
            if (name.equalsIgnoreCase("securityDomain"))
            {
                mod.setName("OWNER_ID");
                String secDomainName = value.toString();
                SecurityDomainDTO secDTO = lookupSecurityDomain(secDomainName);
                String secGuid = null;
                if (secDTO != null) secGuid = secDTO.getGuid();
                mod.setValues(new Object[]{secGuid});
                remainingItemsList.remove(remainingItemsList.indexOf(item));
            }

            // Items that matched no known name leave the modification unnamed, and only named
            // modifications are sent.
            if (mod.getName() != null)
                mods_list.add(mod);
        }
        items.clear();
        items.addAll(remainingItemsList);
        if (_log.isDebugEnabled())
            _log.debug("Exiting setUserAttributes");

        return mods_list;
    }

    /**
     * Maps notes to DESCRIPTION and groupName to NAME, ignores other items, and updates the group
     * with its current row version when at least one modification exists. It logs in if needed but
     * does not log out; when updateAccount calls it, updateAccount's finally ends the session.
     */
    @Override
    public Result updateGroup(String grpGuid, List<Item> items)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering updateGroup");
        GroupDTO groupDTO = null;
        Result result = new Result(Result.Status.Committed);

        try
        {
            if (_sessionid == null)
                login(null, null);

            List modList = new ArrayList();
            if (items != null) {
                for (Item item : items) {
                    ModificationDTO mod;
                    String name = item.getName();

                    if (item.getValue() == null) item.setValue("");

                    Object value = item.getValue();

                    Item.Operation op = item.getOperation();
                    int modConst;
                    if (op == Item.Operation.Set) modConst = 2;
                    else if (op == Item.Operation.Remove) modConst = 3;
                    else {
                        modConst = 1;
                    }

                    mod = new ModificationDTO();
                    mod.setOperation(modConst);
                    if (name.equalsIgnoreCase("notes")) {
                        mod.setName("DESCRIPTION");
                        mod.setValues(new Object[]{value.toString()});
                        modList.add(mod);
                    }

                    if (name.equalsIgnoreCase("groupName")) {
                        mod.setName("NAME");
                        mod.setValues(new Object[]{value.toString()});
                        modList.add(mod);
                    }

                }

            }

            if (modList.size() > 0)
            {
                UpdateGroupDTO groupMod = new UpdateGroupDTO();
                groupMod.setGuid(grpGuid);

                groupDTO = getGroupDTO(grpGuid);

                groupMod.setRowVersion(groupDTO.getRowVersion());
                groupMod.setModifications((ModificationDTO[]) modList.toArray(new ModificationDTO[modList.size()]));

                UpdateGroupCommand updGrpCmd = new UpdateGroupCommand();
                updGrpCmd.setIdentitySourceGuid(_idSource.getGuid());
                updGrpCmd.setGroupModification(groupMod);

                updGrpCmd = (UpdateGroupCommand) binding.executeCommand(_sessionid, updGrpCmd);
            }

        }
        catch (DataNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Object Not found: ", e);

            throw new ObjectNotFoundException(e);
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting updateGroup");

        return result;
    }

    /**
     * Logs in if needed, lets setUserAttributes split the items, and runs updateUser when either
     * attribute modifications or leftover items remain. The items are then also passed to
     * updateGroup. The session is closed in finally whatever the outcome.
     */
    @Override
    public Result updateAccount(String nativeIdentifier, List<Item> items)
            throws ConnectorException, ObjectNotFoundException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering updateAccount");
        Result result = new Result(Result.Status.Committed);
        List modsList = null;
        try
        {
            if (_sessionid == null)
                this.login(null, null);

            if (("account".equals("account")) && (items != null))
            {
                // setUserAttributes empties items of the mapped attributes. Only leftovers such as
                // groups, roles or tokens reach updateUser and the later updateGroup call.
                modsList = setUserAttributes(nativeIdentifier, items);
                if ((modsList.isEmpty()) && (items.size() <= 0))
                {
                    if (_log.isDebugEnabled())
                        _log.debug("No User Attributes to update in list");
                }
                else
                {
                    updateUser(modsList, nativeIdentifier, items);
                }
            }

            if (("group".equals("group")) && (items != null))
            {
                updateGroup(nativeIdentifier, items);
            }

        }
        catch (ObjectNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("ObjectNotFoundException occured ", e);

            result.add("User Not Found");
            throw e;
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("ConnectorException occured ", e);

            result.add("Connector Exception during update: " + e.getMessage());
            throw e;
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Exception occured ", e);

            result.add("Exception during update: " + e.getMessage());
            throw new ConnectorException(e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting updateAccount");

        return result;
    }

    /**
     * Sets LOCKOUT_FLAG with a Set operation after a fresh lookup for the row version. It follows
     * the same error mapping as setAccountStatus.
     */
    private void setLockoutStatus(String userGuid, Boolean bLock)
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering setLockoutStatus");

        try
        {
            PrincipalDTO userDTO = getPrincipalDTO(userGuid);

            ModificationDTO mod = new ModificationDTO();
            mod.setOperation(2);
            mod.setName("LOCKOUT_FLAG");
            if (bLock)
            {
                mod.setValues(new Object[]{Boolean.TRUE});
            }
            else
            {
                mod.setValues(new Object[]{Boolean.FALSE});
            }

            UpdatePrincipalCommand cmd = new UpdatePrincipalCommand();
            UpdatePrincipalDTO updateDTO = new UpdatePrincipalDTO();
            updateDTO.setGuid(userGuid);
            updateDTO.setRowVersion(userDTO.getRowVersion());
            updateDTO.setModifications(new ModificationDTO[]{mod});

            cmd.setIdentitySourceGuid(_idSource.getGuid());
            cmd.setPrincipalModification(updateDTO);

            cmd = (UpdatePrincipalCommand) binding.executeCommand(_sessionid, cmd);

        }
        catch (DuplicateDataException e)
        {
            if (_log.isErrorEnabled())
                _log.error("User Not Found: ", e);

            throw new ObjectNotFoundException(e);
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e);
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting setLockoutStatus");
    }

    /**
     * Clears the lockout flag and closes the session in finally. The options map is not read.
     */
    @Override
    public Result unlock(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering unlock");

        Result result = new Result(Result.Status.Committed);
        try
        {
            if (_sessionid == null)
                this.login(null, null);

            setLockoutStatus(nativeIdentifier, false);
        }
        catch (ObjectNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("User Not Found: ", e);

            throw e;
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting unlock");

        return result;
    }

    /**
     * When a current password is given, it is first checked by logging in as that user. The user
     * ID is taken from an admin lookup of the GUID, and an expired password still counts as
     * verified. Then the method logs in as admin again and writes the new password. The preExpire
     * option forces a change at next login. The session is closed in finally.
     */
    @Override
    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expirationDate, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException
    {
        if (_log.isDebugEnabled())
            _log.debug("Entering setPassword for - guid - " + nativeIdentifier);

        Result result = new Result(Result.Status.Committed);
        try
        {
            if ((currentPassword != null) && (!currentPassword.isEmpty()))
            {
                String identity = null;

                login(null, null);
                PrincipalDTO pDTO = getPrincipalDTO(nativeIdentifier);
                if (pDTO != null) {
                    identity = pDTO.getUserID();
                }
                // The admin session is closed before the user login, because login replaces
                // _sessionid and binding.
                logout();

                try
                {
                    // A wrong current password makes login throw, which stops the change before
                    // the admin session that writes the password is opened.
                    login(identity, currentPassword);

                    if ((_sessionid != null) && (_log.isDebugEnabled())) _log.debug(new StringBuilder().append("login successfull with current password for user: ").append(identity).toString());

                }
                catch (ExpiredPasswordException e)
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Ignoring ExpiredPasswordException for user: " + identity);
                }
            }

            // Called without checking _sessionid, so a fresh admin session replaces the user
            // session opened above.
            login(null, null);

            if (nativeIdentifier != null)
            {
                // preExpire must be a Boolean when present; any other type fails the cast and ends
                // in ConnectorException.
                if ((options != null) && (options.get("preExpire") != null) && ((Boolean) options.get("preExpire")).booleanValue())
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Going to reset the password and set the force change password");

                    changePassword(nativeIdentifier, newPassword, true);
                }
                else
                {
                    if (_log.isDebugEnabled())
                        _log.debug("Going to change the password");

                    changePassword(nativeIdentifier, newPassword, false);
                }
            }
        }
        catch (ObjectNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("ObjectNotFoundException while setPassword: ", e);

            throw e;
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("ConnectorException while setPassword: ", e);

            throw e;
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Exception while setPassword: ", e);

            throw new ConnectorException(e);

        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting setPassword");

        return result;
    }

    /**
     * Verifies the user with a password or a passcode through loginWithOption. It then logs in as
     * admin, because loginWithOption does not resolve domains, and returns the user's attributes.
     * An account flagged forceChangePassword raises ExpiredPasswordException even though the
     * credentials were valid.
     */
    @Override
    public Map<String, Object> authenticate(String identity, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException
    {
        Map obj = new HashMap();
        String userGuid = null;

        try
        {
            userGuid = loginWithOption(identity, options);

            if (_sessionid == null)
            {
                if (_log.isDebugEnabled())
                    _log.debug("login failed for user id: " + identity);

                throw new AuthenticationFailedException("Authentication failed...");
            }

            if (_log.isDebugEnabled())
                _log.debug("login successfull for user: " + identity);

            // The admin login replaces the user session id, so readAccount and the GUID lookup run
            // with admin rights.
            login(null, null);

            if (userGuid == null)
                userGuid = lookupUserGuid(identity);

            if (userGuid == null)
            {
                throw new ObjectNotFoundException("Failed to get the user");
            }

            if (_log.isDebugEnabled())
                _log.debug("Get attributes of authenticated user");

            // readAccount logs out in its own finally, so the session is already closed when the
            // checks below run.
            obj = readAccount(userGuid);
            if ((obj == null) || (obj.size() <= 0))
            {
                throw new ConnectorException("Failed to read attributes of authenticated user...");
            }

            if (_log.isDebugEnabled())
                _log.debug("Got the attributes of authenticated user...");

            // The flag comes from populateAccountsMap, and it is present only when the account
            // schema lists forceChangePassword.
            if (obj.containsKey("forceChangePassword"))
            {
                Boolean bChangePassword = (Boolean) obj.get("forceChangePassword");

                if (bChangePassword)
                {
                    if (_log.isDebugEnabled()) {
                        _log.debug("ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON is true");
                    }
                    throw new ExpiredPasswordException(identity);
                }
            }
        }
        catch (ExpiredPasswordException e)
        {
            throw e;
        }
        catch (AuthenticationFailedException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Authentication failed: ", e);

            throw e;
        }
        catch (ObjectNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("ObjectNotFoundException : ", e);

            throw e;
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ", e);

            throw e;
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting authenticate with options");

        return obj;
    }

    /**
     * Same flow as the options variant, but the user is checked with login and an explicit
     * password. Because both arguments are given, login skips domain verification, and the admin
     * login below does that work.
     */
    @Override
    public Map<String, Object> authenticate(String identity, String password)
            throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("Entering authenticate");
            _log.debug("Authenticating for user: " + identity);
        }
        Map obj = new HashMap();
        String userGuid = null;

        try
        {
            // An expired password makes login throw ExpiredPasswordException, which the first
            // catch passes through unchanged.
            userGuid = login(identity, password);

            if (_sessionid == null)
            {
                if (_log.isDebugEnabled())
                    _log.debug("login failed for user id: " + identity);

                throw new AuthenticationFailedException("Authentication failed...");
            }

            if (_log.isDebugEnabled())
                _log.debug("login successfull for user: " + identity);

            login(null, null);

            if (userGuid == null)
                userGuid = lookupUserGuid(identity);

            if (userGuid == null)
            {
                throw new ObjectNotFoundException("Failed to get the user");
            }

            if (_log.isDebugEnabled())
                _log.debug("Get attributes of authenticated user");

            obj = readAccount(userGuid);
            if ((obj == null) || (obj.size() <= 0))
            {
                throw new ConnectorException("Failed to read attributes of authenticated user...");
            }

            if (_log.isDebugEnabled())
                _log.debug("Got the attributes of authenticated user...");

            if (obj.containsKey("forceChangePassword"))
            {
                Boolean bChangePassword = (Boolean) obj.get("forceChangePassword");

                if (bChangePassword)
                {
                    if (_log.isDebugEnabled()) {
                        _log.debug("ATTR_FORCE_CHANGE_PASSWORD_NEXT_LOGON is true");
                    }
                    throw new ExpiredPasswordException(identity);
                }
            }
        }
        catch (ExpiredPasswordException e)
        {
            throw e;
        }
        catch (AuthenticationFailedException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Authentication failed: ", e);

            throw e;
        }
        catch (ObjectNotFoundException e)
        {
            if (_log.isErrorEnabled())
                _log.error("ObjectNotFoundException : ", e);

            throw e;
        }
        catch (ConnectorException e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught ConnectorException: ", e);

            throw e;
        }
        catch (Exception e)
        {
            if (_log.isErrorEnabled())
                _log.error("Caught Exception: ", e);

            throw new ConnectorException(e);
        }
        finally
        {
            logout();
        }

        if (_log.isDebugEnabled())
            _log.debug("Exiting authenticate");

        return obj;
    }
}
