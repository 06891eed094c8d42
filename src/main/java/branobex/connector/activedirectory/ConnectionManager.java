package branobex.connector.activedirectory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.connector.activedirectory.Constants.BindType;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Util;

/**
 * Active Directory connection manager.
 * 
 */
public class ConnectionManager {

    /* Log file object */
    private static Log _log = LogFactory.getLog(ConnectionManager.class);

    public static final String LDAP_URL = "ldap://";

    /**
     * Per-domain lock objects for lock and unlock; the map's monitor guards the get-then-put in
     * lock.
     */
    private static Map<String, Object> domainLevelLocks = new ConcurrentHashMap<String, Object>();

    /**
     * Holds user LoginContexts
     */
    public static Map<String, LoginContext> _userTickets = null;

    static {
        // Keyed by the rewritten UPN; in this class it is read and written only inside the class
        // lock in createSaslContext.
        _userTickets = new HashMap<String, LoginContext>();
    }

    /**
     * This method creates a Context based on the supplied environment settings.
     * 
     * @param env
     *            The environment settings
     * @return The LDAP context
     * @throws ConnectorException
     *             If the context creation fails
     */
    public static LdapContext createContext(Hashtable<String, Object> env) throws ConnectorException {
        LdapContext ldapContext = null;
        try {
            long start = System.currentTimeMillis();
            ldapContext = new InitialLdapContext(env, null);
            long end = System.currentTimeMillis();

            // Binds slower than 15 seconds are logged as warnings. The timing covers the whole
            // InitialLdapContext construction, including the bind.
            if (_log.isWarnEnabled()) {
                long delay = end - start;
                if (delay > 15000) {
                    _log.warn("There is delay of " + delay + " milliseconds while creating Initial LDAP Context");
                }
            }
            if ((env.containsKey(Context.PROVIDER_URL)) && (_log.isInfoEnabled())) {
                _log.info(" Connected server with url:" + env.get(Context.PROVIDER_URL));
            }
        } catch (Exception e) {
            Exception ex = new Exception("Failed to connect to server:" + env.get(Context.PROVIDER_URL) + " " + e.getMessage());
            if (_log.isErrorEnabled()) {
                _log.error(" Failed to connect to server:" + env.get(Context.PROVIDER_URL) + " " + e.getMessage() + " ", e);
            }
            // Every failure, including network errors and bad URLs, is reported as
            // AuthenticationFailedException with the provider URL in its message.
            throw new AuthenticationFailedException(ex);
        }

        return ldapContext;

    }

    public static LdapContext connectGC(ForestConfig forestConfig, ADApplicationConfig adConfig, RPCService rpcService) throws ConnectorException {

        LdapContext ldapContext = null;
        if (null != forestConfig) {
            String ldapURL = null;
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug(" Within connectGC()");
                }

                Hashtable<String, Object> env = null;
                String forestAdmin = forestConfig.getUserName();
                String forestAdminPassword = forestConfig.getPassword();
                String forestGC = forestConfig.getGcServer();

                // Without all three of user, password and GC server, the method returns null
                // instead of throwing, so callers must handle a null result.
                if ((Util.isNotNullOrEmpty(forestAdmin)) && (Util.isNotNullOrEmpty(forestAdminPassword)) && (Util.isNotNullOrEmpty(forestGC))) {

                    env = new Hashtable<String, Object>();

                    ldapURL = LDAP_URL + forestGC;
                    env.put(Context.PROVIDER_URL, ldapURL);
                    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                    env.put(Context.SECURITY_AUTHENTICATION, "simple");

                    env.put(Context.SECURITY_PRINCIPAL, forestAdmin);

                    String pass = forestConfig.getDecryptedPassword();
                    // JNDI returns the listed attributes as byte arrays instead of strings.
                    env.put("java.naming.ldap.attributes.binary", "objectguid objectSid");

                    env.put(Context.SECURITY_CREDENTIALS, pass);
                    boolean useSSL = forestConfig.isUseTLS();
                    if (useSSL) {
                        env.put(Context.SECURITY_PROTOCOL, "ssl");
                    }
                    /**
                     * If SASL is enabled then create a SASL context.
                     * Else create GC context
                     */
                    if (ADUtil.isSASLEnabled(forestConfig)) {
                        // The SASL path gets the GC address as reduced by
                        // ADUtil.getGCIpAddressOnly and marks the call as a GC call; ticket
                        // caching is off.
                        ldapContext = createSaslContext(forestAdmin, pass, adConfig, rpcService, ADUtil.getGCIpAddressOnly(forestGC), true, env);
                    } else {
                        ldapContext = new InitialLdapContext(env, null);
                    }

                    if (ldapContext == null) {
                        throw new Exception("Could not create context");
                    }
                    if ((env.containsKey(Context.PROVIDER_URL)) && (_log.isInfoEnabled())) {
                        _log.info(" Connected Forest GC with url:" + env.get(Context.PROVIDER_URL) + " Administrator :" + forestAdmin);
                    }
                }
            } catch (NamingException e) {
                Exception ex = new Exception("Failed to connect to server: " + ldapURL + e.getMessage());
                if (_log.isErrorEnabled()) {
                    _log.error(" Failed to connect to server:" + e.getMessage() + " ", e);
                }
                throw new AuthenticationFailedException(ex);
            } catch (Exception e) {
                Exception ex = new Exception(" Failed to connect to server: " + ldapURL + e.getMessage());
                if (_log.isErrorEnabled()) {
                    _log.error(" Failed to connect to server:" + e.getMessage() + " ", e);
                }
                throw new AuthenticationFailedException(ex);
            }
        }
        if (_log.isDebugEnabled()) {
            _log.debug(" Exitted connectGC().");
        }
        return ldapContext;
    }

    public static boolean isIQServiceConfigured(ADApplicationConfig adConfig) {
        if (adConfig != null) {
            Application app = adConfig.getApplication();

            String host = (String) app.getAttributeValue("IQServiceHost");
            String port = (String) app.getAttributeValue("IQServicePort");

            // Both host and port must be non-empty; the port value is not parsed here.
            if (Util.isNotNullOrEmpty(host) && Util.isNotNullOrEmpty(port)) {
                return true;
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("IQService is not configured on the application.");
                }
            }
        }
        return false;
    }

    public static boolean areServersConfigured(DomainConfig domainConfig) {
        // An empty server list counts as not configured.
        return ((domainConfig != null) && (!Util.isEmpty(domainConfig.getServerList())));
    }

    public static boolean isDnsBindConfigured(ADApplicationConfig adConfig) {
        // The attribute is a skip flag, so the result is its negation: DNS bind is on unless
        // skipBindUsingDNS is true.
        boolean dnsBindConfigured = Util.otob(adConfig.getApplication().getAttributeValue("skipBindUsingDNS"));
        return (!dnsBindConfigured);
    }

    public static void sleep(final int sleepInMs) {
        if (_log.isInfoEnabled()) {
            _log.info("Sleeping for " + sleepInMs + " ms");
        }
        try {
            // An interrupt is logged and swallowed. Thread.sleep clears the interrupt flag when it
            // throws, so the caller continues its retry loop without seeing it.
            Thread.sleep(sleepInMs);
        } catch (InterruptedException e) {
            if (_log.isErrorEnabled()) {
                _log.error("I was woken up from my sleep due to " + e);
            }
        }
    }

    public static int getMaxTimesToRetry(ADApplicationConfig adConfig) {
        int retryCounter = Util.otoi(adConfig.getApplication().getAttributeValue("aggregationMaxRetries"));

        // If value is not set or is not valid let us use value 5.
        if (retryCounter < 1) {
            // Anything below 1 falls back to 5 attempts.
            retryCounter = Constants.Domain.MAX_RETRY_AGGREGATION_ATTEMPT;
        }
        return retryCounter;
    }

    public static int getSleepTimeBetweenRetries(ADApplicationConfig adConfig) {
        int retryInterval = Util.otoi(adConfig.getApplication().getAttributeValue("aggregationRetryThreshold"));
        // If value is not set or is not valid let us use value 10.
        if (retryInterval < 1) {
            retryInterval = Constants.Domain.RETRY_INTERVAL_SECONDS;
        }
        // Configured in seconds and returned in milliseconds: the default 10 gives 10000. Values
        // above 2147483 overflow the int product.
        return retryInterval * 1000;
    }

    public static BindType getBindTypeForRetry(ADApplicationConfig adConfig, DomainConfig domainSettings, int attemptsSoFar, int maxRetries) {
        BindType bindType = BindType.DEFAULT;
        // Check first if Servers are configured.
        if (areServersConfigured(domainSettings) && (!isUseServerlessConfigured(domainSettings))) {
            bindType = BindType.SERVERBIND;
        } else {
            // We know that next attempts can be done
            // using iqservice or using DNS. So let us
            // check which one is enabled.
            int iqServiceRetryCount = 0;
            if (isIQServiceConfigured(adConfig)) {
                // This is the share of the retry budget given to IQService. With 5 in total, it is
                // 5 when DNS bind is off and ceil(5 / 2.0) = 3 when DNS bind is on, leaving the
                // other 2 for DNS.
                iqServiceRetryCount = ConnectionManager.getMaxRetryCounter(maxRetries, true, ConnectionManager.isDnsBindConfigured(adConfig));
            }
            // attemptsSoFar counts the failed passes, including the DEFAULT one. IQService gets
            // the first iqServiceRetryCount of them and DNS the rest. With no IQService the count
            // is 0, so every retry uses DNS. With DNS bind off the count equals maxRetries, so
            // every retry stays on IQService.
            if (attemptsSoFar < iqServiceRetryCount) {
                // If we should still try with IQService.
                bindType = BindType.IQSERVICE;
            } else {
                // Either we have exhausted retry count
                // with IQService or IQService is not configured.
                bindType = BindType.DNS;
            }
        }
        return bindType;
    }

    /**
     * This method creates a Context for a particular domain.
     *
     * @param domainDN
     *            The domain DN.
     * @param retryRequired
     *            If retry is required.
     * @param adConfig
     *            AD application configuration (aka Application).
     * @param rpcService
     *            IQ service.
     * @param serverAddress
     *            A specific server to bind with; may be null.
     *
     * @return The AD context
     * @throws ConnectorException
     *             if the context creation fails.
     */
    public static LdapContext createContextForDN(String domainDN, boolean retryRequired, ADApplicationConfig adConfig, RPCService rpcService,
            String serverAddress) throws ConnectorException {
        // Normalize the domain DN before we use it.
        domainDN = ADUtil.getDomainDNFromSearchDN(domainDN);
        LdapContext context = null;
        int attempt = 0;
        // Fetch the maximum number of retries that are configured.
        int maxRetries = getMaxTimesToRetry(adConfig);
        BindType bindType = BindType.DEFAULT;
        DomainConfig domainSettings = adConfig.getDomainDetailsFromDomainName(domainDN);
        // The first pass uses DEFAULT; each failure picks the next bind type from
        // getBindTypeForRetry and then sleeps. Example with the defaults (5 attempts, 10 s),
        // IQService configured and DNS bind allowed: attempt 1 is DEFAULT, attempts 2-3 use
        // IQSERVICE (ceil(5 / 2.0) = 3), attempts 4-5 use DNS. The last failure is thrown after 40
        // s of sleeping in total.
        do {
            try {
                if (domainSettings == null) {
                    if (_log.isErrorEnabled()) {
                        _log.error("Failed to find connection settings for the " + domainDN);
                    }
                    // A domain with no settings is never retried. The exception is thrown on the
                    // first pass before attempt is incremented, so the log shows attempt #0.
                    retryRequired = false;
                    throw new Exception("Failed to find connection settings for the " + domainDN);
                } else {
                    ++attempt;

                    if (_log.isDebugEnabled()) {
                        _log.debug("Attempt #" + attempt + ": Trying to connect to AD for domain " + domainDN + " using " + bindType);
                    }

                    switch (bindType) {
                    case DEFAULT:
                        context = createContextDefaultBind(domainSettings, rpcService, serverAddress, adConfig);
                        break;
                    case SERVERBIND:
                        context = createContextUsingServers(domainSettings, adConfig);
                        break;
                    case IQSERVICE:
                        context = createContext(domainSettings, BindType.IQSERVICE, adConfig, rpcService);
                        break;
                    case DNS:
                        context = createContext(domainSettings, BindType.DNS, adConfig);
                        break;
                    default:
                        break;

                    }
                    // Validate the connection created
                    validateLDAPContext(context, domainDN);

                    if (_log.isInfoEnabled()) {
                        _log.info("Context created for the " + domainDN + ". URL is " + ADUtil.getURLFromContext(context));
                    }
                }
            } catch (Exception exp) {
                closeContext(context);
                context = null;
                if (_log.isErrorEnabled()) {
                    _log.error("Attempt #" + attempt + ": Failed to connect to " + domainDN + " using " + bindType + ". Exception is ", exp);
                }

                // If we have done all our attempts set flag to false.
                if (attempt >= maxRetries) {
                    retryRequired = false;
                }

                // Le me throw the exception if retry is not required
                if (retryRequired) {
                    // Find the next bind type.
                    bindType = getBindTypeForRetry(adConfig, domainSettings, attempt, maxRetries);
                    // Sleep for a while.
                    sleep(getSleepTimeBetweenRetries(adConfig));
                } else {
                    // When retryRequired was false on entry, the first failure ends the call
                    // without any sleep.
                    throw new ConnectorException(exp);
                }
            }
        } while ((context == null) && (retryRequired));

        return context;
    }

    /**
     *
     * @param domainSettings
     *            Domain settings.
     * @param rpcService
     *            IQ service.
     * @param serverAddress
     *            If provided then bind with this specific DC.
     * @return The context.
     * @throws Exception
     *             When unable to create context.
     */
    public static LdapContext createContextDefaultBind(DomainConfig domainSettings, RPCService rpcService, String serverAddress,
            ADApplicationConfig adConfig) throws Exception {
        LdapContext ctx = null;

        // If server address has been provided then let us use that
        if (Util.isNotNullOrEmpty(serverAddress)) {
            // Precedence is: explicit server, then configured servers unless serverless is set,
            // then IQService, then DNS. When none applies, null is returned, and
            // validateLDAPContext turns that into a failed attempt.
            ctx = createContextUsingBindType(domainSettings, BindType.SERVERBIND, serverAddress, adConfig, null);
        } else if (areServersConfigured(domainSettings) && (!isUseServerlessConfigured(domainSettings))) {
            // If servers are configured then let us try to connect using them.
            ctx = createContextUsingServers(domainSettings, adConfig);
        } else if (isIQServiceConfigured(adConfig)) {
            ctx = createContext(domainSettings, BindType.IQSERVICE, adConfig, rpcService);
        } else if (isDnsBindConfigured(adConfig)) {
            ctx = createContext(domainSettings, BindType.DNS, adConfig);
        }

        return ctx;
    }

    private static boolean isUseServerlessConfigured(DomainConfig domainSettings) {
        return domainSettings.getUseServerless();
    }

    private static LdapContext createContextUsingServers(DomainConfig domainSettings, ADApplicationConfig adConfig) throws Exception {
        LdapContext ctx = null;
        // Servers are tried in list order; a failure is logged at info level and the next server
        // is tried. An empty list and a list where every server fails both end in the same generic
        // exception, and the individual causes appear only in the log.
        for (String server : domainSettings.getServerList()) {
            try {
                ctx = createContextUsingBindType(domainSettings, BindType.SERVERBIND, server, adConfig, null);
                if (ctx != null) {
                    break;
                }
            } catch (Exception e) {
                if (_log.isInfoEnabled())
                    _log.info("Failed to connect to " + server, e);
            }
        }

        if (ctx == null) {
            throw new Exception("Failed to connect to all configured servers");
        }
        return ctx;
    }

    /**
     * Option to create context for DNS or IQService bind type.
     * 
     * @param domainConfig
     *            Domain Configuration.
     * @param bindType
     *            Bind type.
     * @return LDAPContext
     * @throws Exception
     *             Connection exception
     */
    public static LdapContext createContext(DomainConfig domainConfig, final BindType bindType, ADApplicationConfig adConfig) throws Exception {
        return createContextUsingBindType(domainConfig, bindType, null, adConfig, null);
    }

    /**
     * Option to create context for DNS or IQService bind type.
     * 
     * @param domainConfig
     *            Domain Configuration.
     * @param bindType
     *            Bind type.
     * @return LDAPContext
     * @throws Exception
     *             Connection exception
     */
    public static LdapContext createContext(DomainConfig domainConfig, final BindType bindType, ADApplicationConfig adConfig, RPCService rpcService)
            throws Exception {
        return createContextUsingBindType(domainConfig, bindType, null, adConfig, rpcService);
    }

    /**
     * 
     * @param domainConfig
     *            Domain config.
     * @param bindType
     *            Bind type.
     * @param serverAddress
     *            Server address.
     * @return LDAP Context.
     * @throws Exception
     *             Connection exception
     */
    public static LdapContext createContextUsingBindType(DomainConfig domainConfig, final BindType bindType, String serverAddress,
            ADApplicationConfig adConfig, RPCService rpcService) throws Exception {
        String domainControllerAddress = null;

        // SERVERBIND uses the given address, IQSERVICE asks IQService for the fastest DC of the
        // domain, and DNS uses the domain name itself as the host. Any other bind type leaves the
        // address null.
        switch (bindType) {
        case SERVERBIND:
            domainControllerAddress = serverAddress;
            break;
        case IQSERVICE:
            domainControllerAddress = getFastestDCUsingIQService(ADUtil.getDomainNameFromDN(domainConfig.getDomainDN()), adConfig, rpcService);
            break;
        case DNS:
            domainControllerAddress = ADUtil.getDomainNameFromDN(domainConfig.getDomainDN());
            break;
        default:
            break;
        }

        Hashtable<String, Object> environmentSettings = ConnectionManager.initializeEnvironment(domainControllerAddress, domainConfig, adConfig);

        LdapContext ctx = null;
        // SASL failures are logged and rethrown unchanged, while simple binds go through
        // createContext, which wraps them in AuthenticationFailedException.
        if (ADUtil.isSASLEnabled(domainConfig)) {
            try {
                ctx = createSaslContext(domainConfig.getUser(), domainConfig.getDecryptedPassword(), adConfig, rpcService, domainControllerAddress,
                        environmentSettings, bindType);
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failed to create context using SASL: " + e);
                }
                throw (e);
            }
        } else {
            ctx = ConnectionManager.createContext(environmentSettings);
        }

        if (ctx == null) {
            throw new Exception("Could not create context");
        }
        return ctx;

    }

    /**
     * SASL method is used to generate encrypted based context.
     * 
     * @param userName
     *            Domain Administrator or Forest GC.
     * @param password
     *            Password
     * @param adConfig
     *            Application object
     * @param rpcService
     *            IQ Service
     * @param domainControllerAddress
     *            Domain Controller returned by IQ Service.
     * @param environmentSettings
     *            Environmental Settings for Context creation.
     * @return Generate LDAPContext.
     * @throws Exception
     *             User failure in SASL context creation.
     */
    @SensitiveTraceReturn
    public static LdapContext createSaslContext(String userName, String password, ADApplicationConfig adConfig, RPCService rpcService,
            String domainControllerAddress, Hashtable<String, Object> environmentSettings, BindType bindType) throws Exception {
        return createSaslContext(userName, password, adConfig, rpcService, domainControllerAddress, false, environmentSettings, false, bindType);
    }

    /**
     * SASL method is used to generate encrypted based context.
     * 
     * @param userName
     *            Domain Administrator or Forest GC.
     * @param password
     *            Password
     * @param adConfig
     *            Application object
     * @param rpcService
     *            IQ Service
     * @param domainControllerAddress
     *            Domain Controller returned by IQ Service.
     * @param environmentSettings
     *            Environmental Settings for Context creation.
     * @return Generate LDAPContext.
     * @throws Exception
     *             User failure in SASL context creation.
     */
    @SensitiveTraceReturn
    public static LdapContext createSaslContext(String userName, String password, ADApplicationConfig adConfig, RPCService rpcService,
            String domainControllerAddress, Hashtable<String, Object> environmentSettings) throws Exception {
        return createSaslContext(userName, password, adConfig, rpcService, domainControllerAddress, false, environmentSettings, false, BindType.DEFAULT);
    }

    /**
     * SASL method is used to generate encrypted based context.
     * 
     * @param userName
     *            Domain Administrator or Forest GC.
     * @param password
     *            Password
     * @param adConfig
     *            Application object
     * @param rpcService
     *            IQ Service
     * @param isGcCall
     *            Gc call for Forest processing.
     * @param environmentSettings
     *            Environmental Settings for Context creation.
     * @return Generate LDAPContext.
     * @throws Exception
     *             User failure in SASL context creation.
     */
    @SensitiveTraceReturn
    public static LdapContext createSaslContext(String userName, String password, ADApplicationConfig adConfig, RPCService rpcService,
            String domainControllerAddress, boolean isGcCall, Hashtable<String, Object> environmentSettings) throws Exception {
        return createSaslContext(userName, password, adConfig, rpcService, domainControllerAddress, isGcCall, environmentSettings, false, BindType.DEFAULT);
    }

    /**
     * SASL method is used to generate encrypted based context.
     * 
     * @param userName
     *            Domain Administrator or Forest GC.
     * @param password
     *            Password
     * @param adConfig
     *            Application object
     * @param rpcService
     *            IQ Service
     * @param isGcCall
     *            Gc call for Forest processing.
     * @param cacheTicket
     *            Cache the Kerberos ticket.
     * @param environmentSettings
     *            Environmental Settings for Context creation.
     * @param bindType
     *            Bind type.
     * @return Generate LDAPContext.
     * @throws Exception
     *             User failure in SASL context creation.
     */
    @SensitiveTraceReturn
    public static LdapContext createSaslContext(String userName, String password, ADApplicationConfig adConfig, RPCService rpcService,
            String domainControllerAddress, boolean isGcCall, Hashtable<String, Object> environmentSettings,
            boolean cacheTicket, BindType bindType) throws Exception {
        LdapContext ctx = null;

        /**
         * All arguments must be present and the username must be in UPN format.
         */
        if ((userName != null) && (password != null) && (adConfig != null) && (environmentSettings != null)) {
            // SASL requires the user in UPN form. A name without "@" is rejected before any lookup
            // is made or any file is written.
            if (!userName.contains("@")) {
                throw new ConnectorException("Username " + userName + " must be in User Principal Name (UPN) format");
            }

            if (_log.isDebugEnabled()) {
                _log.debug("Creating SASL context with user " + userName);
            }

            // The cache key and the name handed to the login callback are the rewritten UPN, while
            // the SaslContext receives the original userName.
            String user = ADUtil.changeUpnSuffix(userName, true);

            // For DNS bind replace the domain name with its IP address
            if (bindType == BindType.DNS) {
                String ipAddressOfDns = InetAddress.getByName(domainControllerAddress).getHostAddress();
                String existingURL = (String) environmentSettings.get(Context.PROVIDER_URL);
                // Replace domainControllerAddress everywhere
                existingURL = existingURL.replace(domainControllerAddress, ipAddressOfDns);
                environmentSettings.put(Context.PROVIDER_URL, existingURL);
                domainControllerAddress = ipAddressOfDns;
                if (_log.isDebugEnabled())
                    _log.debug("Got IP address for DNS as " + domainControllerAddress);
            }

            // If we have a custom kerberos configuration then utilize that else
            // generate the kerberos config file on the runtime.
            if (!isCustomKerberosConfigDefined(adConfig)) {
                // Get the FQDN of the DC from the IP address.
                // If IQService returned the DC then let us make
                // sure that we use the FQDN of the DC.
                String fqdnOfServerToBind = InetAddress.getByName(domainControllerAddress).getHostName();

                String domainOfServerToBind = ADUtil.getDomainNameFromFqdn(fqdnOfServerToBind);
                // Figure out the domain of the service account
                String domainOfServiceAccount = ADUtil.getDomainName(userName);
                // getConfiguredDomains guarantees that the service account's domain appears in the
                // list, so at least one matching domain is searched for candidate DCs.
                List<String> fqdnsOfServiceAccount = getFqdnsForDomainName(domainOfServiceAccount, getConfiguredDomains(adConfig, domainOfServiceAccount),
                        rpcService);

                // Each candidate DC for the service account's domain is tried in order, and the
                // first one that yields a context ends the loop. An empty candidate list skips the
                // loop and the method returns null, which callers treat as a failed bind.
                for (int inx = 0; inx < fqdnsOfServiceAccount.size(); ++inx) {
                    String fqdnOfServiceAccount = fqdnsOfServiceAccount.get(inx);

                    Map<String, String> domainToDcMapping = new HashMap<String, String>();
                    Map<String, Boolean> domains = new HashMap<String, Boolean>();

                    // Always add the domain of the server we bind to.
                    domainToDcMapping.put(domainOfServerToBind, fqdnOfServerToBind);
                    domains.put(domainOfServerToBind, true);

                    // Add this as well if it is not matching the domain we are already binding
                    if ((Util.isNotNullOrEmpty(domainOfServiceAccount) && (!domainOfServiceAccount.equalsIgnoreCase(domainOfServerToBind)))) {
                        domainToDcMapping.put(domainOfServiceAccount, InetAddress.getByName(fqdnOfServiceAccount).getHostName());
                        domains.put(domainOfServiceAccount, true);
                    }

                    /*
                     * The config files and system properties are shared,
                     * so only one thread at a time may use them.
                     */
                    synchronized (ConnectionManager.class) {
                        LoginContext userTicket = null;
                        // The Kerberos file name carries the current thread id, while the JAAS
                        // file name is fixed. Both files are written here, pointed to by JVM-wide
                        // system properties, used by the login and the bind below, and deleted in
                        // the finally block. All of that has to stay inside this class-level lock.
                        String kerberosFileName = Constants.Kerberos.FILE_NAME_SUFFIX + "." + Thread.currentThread().getId() + ".conf";
                        try {
                            generateJassConfigFile(Constants.JaasConfig.FILE_NAME, adConfig);
                            generateKerberosConfigFile(kerberosFileName, domains, domainToDcMapping);

                            String existingURL = (String) environmentSettings.get(Context.PROVIDER_URL);
                            // Replace domainControllerAddress everywhere
                            existingURL = existingURL.replace(domainControllerAddress, fqdnOfServerToBind);
                            environmentSettings.put(Context.PROVIDER_URL, existingURL);
                            // Configure the JAAS and Kerberos files to be used
                            System.setProperty("java.security.auth.login.config", Constants.JaasConfig.FILE_NAME);
                            System.setProperty("java.security.krb5.conf", kerberosFileName);

                            if (_log.isDebugEnabled()) {
                                _log.debug("Picking JaasConfig file for " + domainOfServiceAccount + " from: " + Constants.JaasConfig.FILE_NAME);
                                _log.debug("Picking Kerberos file for " + domainOfServiceAccount + " from  : " + kerberosFileName);
                            }
                            // Tickets are cached under the rewritten UPN. In this class
                            // _userTickets is read and written only while the class lock is held,
                            // so that lock serializes access to the plain HashMap. With
                            // cacheTicket false, a fresh login is made every time and nothing is
                            // stored.
                            if (cacheTicket && _userTickets.get(user) != null) {
                                userTicket = _userTickets.get(user);
                            } else {
                                userTicket = new LoginContext(ConnectionManager.class.getName(),
                                        new CallbackHandler() { // Anonymous CallbackHandler supplying the login credentials
                                            private String _user;
                                            private String _password;

                                            // Initializes the user name and password used to handle callbacks
                                            public CallbackHandler initVars(String user, String password) {
                                                _user = user;
                                                _password = password;
                                                return this;
                                            }

                                            // Defining methods to handle the callback
                                            @Override
                                            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                                                if (callbacks != null && callbacks.length > 0) {
                                                    if (callbacks[0] instanceof NameCallback) {
                                                        ((NameCallback) callbacks[0]).setName(_user);
                                                    } else if (callbacks[0] instanceof PasswordCallback) {
                                                        ((PasswordCallback) callbacks[0]).setPassword(_password.toCharArray());
                                                    }
                                                }

                                            }
                                        }.initVars(user, password));
                                userTicket.login();
                            }
                            if (cacheTicket) {
                                _userTickets.put(user, userTicket);
                            }

                            if (_log.isDebugEnabled()) {
                                _log.debug("Got user ticket for [" + user + "] as : " + userTicket.getSubject().getPrincipals());
                            }

                            // We are intentionally copying it for Inner class to use.
                            LoginContext finalTicketToBePassed = userTicket;

                            // Anonymous PrivilegedAction<LdapContext> that creates
                            // the context on behalf of the client by using the ticket
                            ctx = Subject.doAs(userTicket.getSubject(), new PrivilegedAction<LdapContext>() {
                                private String _user;
                                private String _password;
                                private String _domainControllerAddress;
                                private ADApplicationConfig _adConfig;
                                private RPCService _rpcService;
                                private boolean _isGcCall;
                                private Hashtable<String, Object> _environmentSettings;
                                private boolean _cacheTicket;
                                private BindType _bindType;

                                // Initializes all variables required for ctx creation and returns this for chaining
                                public PrivilegedAction<LdapContext> initVars(String user, String password, ADApplicationConfig adConfig,
                                        RPCService rpcService, String domainControllerAddress, boolean isGcCall,
                                        Hashtable<String, Object> environmentSettings, boolean cacheTicket, BindType bindType) {
                                    _user = user;
                                    _password = password;
                                    _adConfig = adConfig;
                                    _rpcService = rpcService;
                                    _domainControllerAddress = domainControllerAddress;
                                    _isGcCall = isGcCall;
                                    _environmentSettings = environmentSettings;
                                    _cacheTicket = cacheTicket;
                                    _bindType = bindType;
                                    if (_log.isDebugEnabled()) {
                                        _log.debug("Within PrivilegedAction::initVars(user = " + _user + ", password = "
                                                + (_password != null ? "******" : _password) + ", adConfig = " + _adConfig
                                                + ", domainControllerAddress = " + _domainControllerAddress + ", isGcCall = " + _isGcCall
                                                + ",  cacheTicket = " + _cacheTicket + ", bindType = " + _bindType + ") ");

                                    }
                                    return this;
                                }

                                // Defining method which will create LdapContext on behalf of client using ticket.
                                @Override
                                public LdapContext run() {
                                    // These two settings are written into the shared environment
                                    // table just before the SASL bind. GSSAPI selects Kerberos,
                                    // and the quality of protection "auth-conf" asks for integrity
                                    // plus confidentiality on the connection.
                                    environmentSettings.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
                                    environmentSettings.put("javax.security.sasl.qop", "auth-conf");

                                    SaslContext saslCtx = null;
                                    LdapContext ldapCtx = null;

                                    // A NamingException here is logged at debug level and becomes
                                    // a null return, which the caller turns into "Could not create
                                    // SASL Context".
                                    try {
                                        saslCtx = new SaslContext(_environmentSettings, null, finalTicketToBePassed, _user, _password, _adConfig,
                                                _rpcService, _domainControllerAddress, _isGcCall, environmentSettings, _cacheTicket, _bindType);
                                        ldapCtx = saslCtx;
                                    } catch (NamingException e) {
                                        // Log the warning here.
                                        if (_log.isDebugEnabled()) {
                                            _log.debug("(SASL)Failed to create context for " + user + " : " + e);
                                        }
                                    }
                                    return ldapCtx;
                                }
                            }.initVars(userName, password, adConfig, rpcService, domainControllerAddress, isGcCall, environmentSettings, cacheTicket, bindType));

                            if (ctx == null) {
                                throw new Exception("Could not create SASL Context for " + domainOfServiceAccount);
                            } else {
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Context created for " + domainOfServiceAccount);
                                }
                                // We got the context, so stop trying the other FQDNs.
                                break;
                            }
                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("Failed to create SASL context for " + domainOfServiceAccount + " : " + e);
                            }
                            // On failure the ticket is logged out and dropped from the cache, so
                            // the next candidate or the next call performs a fresh login.
                            if (userTicket != null) {
                              userTicket.logout();
                            }

                            if (cacheTicket) {
                                _userTickets.remove(user);
                            }

                            // I need to throw exception only when I am processing last one
                            if (inx == fqdnsOfServiceAccount.size() - 1) {
                                throw new Exception(e.getMessage());
                            }
                        } finally {
                            // Delete the file as required
                            deleteFile(kerberosFileName);
                            deleteFile(Constants.JaasConfig.FILE_NAME);
                        }
                    }
                }
            }
        }
        // Some of the arguments are invalid.
        else {
            // The message names the first missing argument, checked in the order user name,
            // password, config, environment.
            throw new ConnectorException((userName == null) ? "Username cannot be empty"
                    : ((password == null) ? "Password cannot be empty"
                            : ((adConfig == null) ? "AD Application Config cannot be null" : "Environment settings map cannot be null")));
        }

        return ctx;
    }

    private static List<String> getFqdnsForDomainName(String domainName, List<DomainConfig> allConfiguredDomains, RPCService rpcService) throws Exception {
        List<String> fqdnsForDomain = new ArrayList<String>();

        for (DomainConfig domainConfig : Util.safeIterable(allConfiguredDomains)) {
            if (ADUtil.getDomainNameFromDN(domainConfig.getDomainDN()).compareToIgnoreCase(domainName) == 0) {
                String fqdnForDomain = null;

                // Servers are configured.
                if (areServersConfigured(domainConfig)) {
                    // If we have multiple servers configured then
                    // I should be add those DC's as well.
                    for (String server : domainConfig.getServerList()) {
                        // Every configured server of the matching domain becomes a candidate,
                        // reverse-resolved to its host name.
                        fqdnsForDomain.add(InetAddress.getByName(server).getHostName());
                    }
                } else {
                    // Get the fastest active DC from the IQService
                    if (rpcService != null) {
                        try {
                            // adConfig is passed as null, so this lookup happens only because
                            // rpcService is non-null here.
                            fqdnForDomain = getFastestDCUsingIQService(ADUtil.getDomainNameFromDN(domainConfig.getDomainDN()), null, rpcService);
                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("Failed to get fastest DC from IQ service " + e + " Will try to using DNS for " + domainConfig.getDomainDN());
                            }
                        }
                    }

                    // If either client did not send us RPCService
                    // or we got an exception then use the DNS way.
                    if (Util.isNullOrEmpty(fqdnForDomain)) {
                        // Use DNS
                        fqdnForDomain = InetAddress.getByName(ADUtil.getDomainNameFromDN(domainConfig.getDomainDN())).getHostAddress();
                        // If possible get the FQDN for this IP address
                        fqdnForDomain = InetAddress.getByName(fqdnForDomain).getHostName();

                    }
                    fqdnsForDomain.add(fqdnForDomain);
                }
            }
        }
        return fqdnsForDomain;
    }

    private static List<DomainConfig> getConfiguredDomains(ADApplicationConfig adConfig, String domainName) {
        List<DomainConfig> allConfiguredDomains = new ArrayList<DomainConfig>();
        // Add all configured domains here
        if (!Util.isEmpty(adConfig.getDomainList())) {
            allConfiguredDomains.addAll(adConfig.getDomainList());
        }

        // Check if the service account domain is configured
        boolean domainFound = false;
        for (DomainConfig domainConfig : Util.safeIterable(allConfiguredDomains)) {
            if (ADUtil.getDomainNameFromDN(domainConfig.getDomainDN()).compareToIgnoreCase(domainName) == 0) {

                domainFound = true;
            }
        }

        // If we could not find it create one domain config with that
        if (!domainFound) {
            // When the service account's domain is not configured, a minimal entry with only its
            // DN and "strong" authentication is appended. getFqdnsForDomainName then still finds a
            // match, and since the entry has no servers it is resolved through IQService or DNS.
            DomainConfig currentDomain = new DomainConfig(null);
            currentDomain.setDomainDN(ADUtil.getDomainDnFromName(domainName));
            currentDomain.setAuthenticationType("strong");

            allConfiguredDomains.add(currentDomain);
        }
        return allConfiguredDomains;
    }

    /**
     * Returns the same object for a domain until unlock removes it; a later call then creates a
     * new one. Both steps hold the map's monitor, so two callers cannot create two locks for the
     * same key.
     */
    private static Object lock(String domainOfServiceAccount) {
        Object lock = null;
        synchronized (domainLevelLocks) {
            lock = domainLevelLocks.get(domainOfServiceAccount);
            if (null == lock) {
                lock = new Object();
                domainLevelLocks.put(domainOfServiceAccount, lock);
            }
        }
        return lock;
    }

    /**
     * Returns the removed lock, or null when none existed.
     */
    private static Object unlock(String domainOfServiceAccount) {
        Object lock = null;
        synchronized (domainLevelLocks) {
            lock = domainLevelLocks.get(domainOfServiceAccount);
            if (null != lock) {
                domainLevelLocks.remove(domainOfServiceAccount);
            }
        }
        return lock;
    }

    /**
     * This method will initialize the environment settings using the parameters either passed on by the invoking
     * method, or by those invoked by the application.
     *
     * @param domainSetting
     *            The current domain.
     * @param adConfig
     *            Application configuration.
     * @param domainControllerAddress
     *            The domain controller fully qualified domain name.
     * @return The environment settings.
     * @throws Exception
     *             If failed to initialize environment.
     */
    public static Hashtable<String, Object> initializeEnvironment(String domainControllerAddress, DomainConfig domainSetting, ADApplicationConfig adConfig)
            throws Exception {

        String domainDN = domainSetting.getDomainDN();

        Application app = adConfig.getApplication();

        Hashtable<String, Object> env = ConnectionManager.getCommonConnectionSetting(app);

        // Domain-level SSL overrides the application-level setting from getCommonConnectionSetting
        // in both directions.
        boolean useSSL = domainSetting.getUseSSL();
        if (useSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        } else {
            env.remove(Context.SECURITY_PROTOCOL);
        }

        Util.otob(app.getAttributeValue("useServerless"));

        domainDN = ADUtil.removeSpacesFromDNWithoutCaseChange(domainDN);

        String port = domainSetting.getPort();
        // The port must parse to a positive number; the original string is what goes into the URL.
        if (Util.atoi(port) <= 0) {
            throw new ConnectorException("Port number provided is invalid");
        }

        String authType = "simple";
        authType = domainSetting.getAuthType();
        if (Util.isNotNullOrEmpty(authType)) {
            env.put(Context.SECURITY_AUTHENTICATION, authType);
        }

        String user = domainSetting.getUser();

        String password = domainSetting.getDecryptedPassword();

        /**
         * Do not add credentials if authentication is 'none' (DirContext.NONE)
         */
        if (!"none".equalsIgnoreCase(authType)) {
            if (user != null) {
                user = user.trim();
                env.put(Context.SECURITY_PRINCIPAL, user);
            }
            if (password != null) {
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
        }

        String url = LDAP_URL + domainControllerAddress + ":" + port;
        env.put(Context.PROVIDER_URL, url);

        return env;
    }

    /**
     * @param domainName
     *            The AD domain name (not the DN).
     * @param adConfig
     *            Application configuration.
     * @param rpcService
     *            IQService
     * @return The fastest domain controller address.
     * @throws Exception
     *             When unable to get fastest DC from IQService.
     */
    public static String getFastestDCUsingIQService(String domainName, ADApplicationConfig adConfig, RPCService rpcService) throws Exception {

        String domainController = null;

        // Only look for fastest DC when iqservice host is configured or rpcservice is not null
        if (rpcService != null || isIQServiceConfigured(adConfig)) {
            try {
                // The domain name is sent both at the top level of the request and inside its
                // "Application" attributes.
                Map<String, Object> Data = new HashMap<String, Object>();
                Data.put("domainName", domainName);
                Attributes<String, Object> args = new Attributes();
                args.put("domainName", domainName);
                Data.put("Application", args);

                RPCService service = null;

                // If RPCService is not passed then fetch it.
                if (rpcService != null) {
                    service = rpcService;
                } else {
                    service = getService(adConfig.getApplication());
                }

                RpcRequest request = new RpcRequest("ADConnector", "getDomainController", Data);
                RpcResponse response = service.execute(request);

                if (response != null) {
                    Map attrs = response.getResultAttributes();
                    if (!Util.isEmpty(attrs)) {
                        List<String> fastestDCList = Util.otol(attrs.get("fastestDC"));
                        if (!Util.isEmpty(fastestDCList)) {
                            // Only the first entry of fastestDC is used.
                            domainController = fastestDCList.get(0);
                        }
                    }
                } else {
                    if (_log.isDebugEnabled()) {
                        _log.debug("IQService returned null response for the request of fastest DC for the domain " + domainName);
                    }
                }
            } catch (Exception e) {
                // Errors are logged and swallowed here. The single exception below covers a failed
                // call, a null or empty response and a skipped lookup alike.
                if (_log.isErrorEnabled()) {
                    _log.error("IQService call failed to retrieve fastest DC for the domain : " + domainName + " Error : " + e.getMessage(), e);
                }
            }

            if (_log.isInfoEnabled()) {
                _log.info("IQService returned Domain Controller " + domainController + " for the domain : " + domainName);
            }
        }

        if (Util.isNullOrEmpty(domainController)) {
            throw new Exception("Failed to get fastest DC for domain " + domainName + " using IQService");
        }

        return domainController;
    }

    /**
     * This returns remote service based on the application's parameters.
     * 
     * @param app
     *            AD Application
     * @return Remote Service object based on Application parameters
     * @throws ConnectorException
     */
    public static RPCService getService(Application app) throws ConnectorException {
        String host = null;
        // 5050 is only the initial value; the result of otoi replaces it.
        int port = 5050;
        try {
            host = Util.otoa(app.getAttributeValue("IQServiceHost"));
            port = Util.otoi(app.getAttributeValue("IQServicePort"));
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return getService(host, port);

    }

    public static RPCService getService(String host, int port) throws ConnectorException {
        return getService(host, "" + port);
    }

    public static RPCService getService(String host, String port) throws ConnectorException {
        return getService(host, port, false);
    }

    public static RPCService getService(String host, String port, boolean noThrow) throws ConnectorException {
        int _port = 5050;
        boolean noException = false;
        RPCService service = null;
        try {
            // With noThrow set, an unparsable port returns null instead of throwing.
            _port = Integer.parseInt(port);
            noException = true;
        } catch (Exception e) {
            // Swallow the exception when noThrow is set
            if (!noThrow)
                throw new ConnectorException(e);
        }
        if (noException)
            service = new RPCService(host, _port);
        return service;
    }

    /**
     * This will retrieve the common connection settings from the Application level.
     *
     * @param app
     *            The application object.
     * @return The common connection settings.
     * @throws GeneralException
     *             if it fails to retrieve common connection settings.
     * @throws ConnectorException
     */
    public static Hashtable<String, Object> getCommonConnectionSetting(Application app) throws GeneralException, ConnectorException {

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        boolean useSSL = Util.otob(app.getAttributeValue("useSSL"));
        if (useSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        if (_log.isDebugEnabled()) {
            _log.debug(" Incorporating facility to retrieve objectGUID");
        }

        // Only these attributes come back as byte arrays; all others come back as strings.
        String binaryAttributes = "objectguid objectSid msExchMailboxGuid mS-DS-ConsistencyGuid sIDHistory";
        env.put("java.naming.ldap.attributes.binary", binaryAttributes);

        String ldapContext = Util.otoa(app.getAttributeValue("ldapContextFactory"));
        if (ldapContext == null) {
            ldapContext = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapContext);

        String referral = Util.otoa(app.getAttributeValue("referral"));
        if (referral == null)
            referral = "follow";
        env.put(Context.REFERRAL, referral);

        String drefAliases = Util.otoa(app.getAttributeValue("ldapDrefAliases"));
        if (drefAliases != null)
            env.put("java.naming.ldap.derefAliases", drefAliases);

        if (!ConnectionManager.isConnectionPoolingDisabled(app)) {
            // Pooling is on unless disablepooling is true.
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }

        Map<String, Object> attrs = app.getAttributes();
        if (attrs != null) {
            Set<String> set = attrs.keySet();
            if (set != null) {
                Iterator<String> it = set.iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    // Any application attribute whose name starts with "com.sun.jndi" is copied as
                    // is. This runs last, so such attributes override the pooling flag and other
                    // defaults set above.
                    if (name.startsWith("com.sun.jndi")) {
                        Object value = attrs.get(name);
                        env.put(name, value);
                    }
                }
            }
        }

        return env;
    }

    /**
     * This is a test connection logic.
     * 
     * @param domainDN
     *            The domain DN.
     * @param retryRequired
     *            Boolean flag to indicate if retry is required.
     * @param adConfig
     *            The AD Applicayion configuration.
     * @param rpcService
     *            An IQ Service, if if is configured.
     * @return The LDAP context.
     * @throws ConnectorException
     */
    public static LdapContext createContextForTestConnection(String domainDN, boolean retryRequired, ADApplicationConfig adConfig, RPCService rpcService)
            throws ConnectorException {
        LdapContext context = null;
        try {
            context = createContextForDN(domainDN, retryRequired, adConfig, rpcService, null);
        } catch (ConnectorException e) {
            // If we have exception and we have IQService configured then let us try with DNS.
            DomainConfig domainSettings = adConfig.getDomainDetailsFromDomainName(domainDN);
            // A failed bind is retried once with DNS only when three conditions hold: IQService is
            // configured, the domain has no usable server list (none, or serverless), and DNS bind
            // is not skipped. Otherwise the original exception is rethrown.
            if (isIQServiceConfigured(adConfig) && (!areServersConfigured(domainSettings) || isUseServerlessConfigured(domainSettings))
                    && isDnsBindConfigured(adConfig)) {
                if (_log.isWarnEnabled()) {
                    _log.warn("Failed to connect to " + domainDN + ". Exception is ", e);
                }
                if (_log.isInfoEnabled()) {
                    _log.info("Retrying with DNS bind ");
                }
                try {
                    context = createContext(domainSettings, BindType.DNS, adConfig);
                } catch (Exception ex) {
                    throw new ConnectorException(ex);
                }
            } else {
                throw e;
            }
        }
        return context;
    }

    public static Set<String> testConnectionForSearchDNs(ADApplicationConfig adApplicationConfig, Set<String> testedDomainDN, RPCService rpcService)
            throws ConnectorException {
        List<SearchDNConfig> baseDns = new ArrayList<SearchDNConfig>();
        List<SearchDNConfig> accountSearchDNs = adApplicationConfig.getSearchDN();
        if (!Util.isEmpty(accountSearchDNs)) {
            baseDns.addAll(accountSearchDNs);
        }

        // Group search DNs are added only when account search DNs exist; without account search
        // DNs, the method throws.
        if (!Util.isEmpty(baseDns)) {
            List<SearchDNConfig> groupSearchDns = adApplicationConfig.getGroupSearchDN();
            if (!Util.isEmpty(groupSearchDns)) {
                baseDns.addAll(groupSearchDns);
            }

            Set<String> dnsProcessed = new HashSet<String>();
            Boolean bError = false;
            StringBuilder strError = new StringBuilder();
            strError.append("Failed to connect to ");
            // Duplicates are removed by SearchDNConfig equality, and the loop order then follows
            // the HashSet, not the configuration.
            Set<SearchDNConfig> temp = new HashSet<SearchDNConfig>(baseDns);
            baseDns = new ArrayList<SearchDNConfig>(temp);
            LdapContext adminContext = null;
            for (SearchDNConfig baseDn : baseDns) {
                DomainConfig domainConfig = null;
                String searchDN = baseDn.getSearchDN();
                if (null != baseDn.getDomainDN()) {
                    domainConfig = adApplicationConfig.getDomainConfigFromDomainDN(baseDn.getDomainDN());
                }

                if (_log.isDebugEnabled()) {
                    _log.debug(" Test connection processing " + searchDN);
                }

                try {
                    // dnsProcessed records every search DN, whether or not its domain was bound in
                    // this pass.
                    dnsProcessed.add(searchDN);
                    // testedDomainDN is shared with testConnectionDomain. add returns false for a
                    // domain already tested, so each domain is bound once even when several search
                    // DNs point at it.
                    if (testedDomainDN.add(baseDn.getDomainDN()) == true) {
                        adminContext = createContextForTestConnection(domainConfig.getDomainDN(), false, adApplicationConfig, rpcService);
                        if (adminContext == null) {
                            bError = true;
                            strError.append(getTestConfigError(domainConfig.getDomainDN(), null));
                            if (_log.isDebugEnabled()) {
                                _log.debug(" Test connection failed for " + domainConfig.getDomainDN());
                            }
                        } else {
                            if (_log.isDebugEnabled()) {
                                _log.debug(" Test connection sucessful for " + domainConfig.getDomainDN());
                            }
                        }
                    }

                } catch (Exception ex) {
                    bError = true;
                    strError.append(getTestConfigError(domainConfig.getDomainDN(), ex));
                    if (_log.isDebugEnabled()) {
                        _log.debug(" Test connection failed for " + domainConfig.getDomainDN() + " - ", ex);
                    }
                } finally {
                    closeContext(adminContext);
                    adminContext = null;
                }
            }

            // Errors from all search DNs are collected into one message and thrown once at the
            // end.
            if (bError) {
                // throw the exception to notify test connection failed
                throw new ConnectorException(strError.toString());
            }
            return dnsProcessed;
        } else {
            if (_log.isErrorEnabled()) {
                _log.error(" Required attribute searchDNs is not defined.");
            }
            throw new ConnectorException("Required attribute searchDNs is not defined.");
        }
    }

    /**
     *
     * Processing for Forest Admin Search.
     *
     * @param adApplicationConfig
     *            Application object.
     * @param rpcService
     *            IQServices for Catalog Lookups
     */
    public static void testConnectionForForest(ADApplicationConfig adApplicationConfig, RPCService rpcService) throws ConnectorException {
        List<ForestConfig> forestList = adApplicationConfig.getForestList();
        if (null != forestList) {
            LdapContext adminContext = null;
            Boolean bError = false;
            StringBuilder strError = new StringBuilder();
            strError.append("Failed to connect to forest");
            for (ForestConfig forestConfig : forestList) {
                try {
                    // GC server and its credentials both should be configured
                    if (Util.isNotNullOrEmpty(forestConfig.getGcServer()) && Util.isNotNullOrEmpty(forestConfig.getPassword())
                            && Util.isNotNullOrEmpty(forestConfig.getUserName())) {
                        adminContext = connectGC(forestConfig, adApplicationConfig, rpcService);
                        if (adminContext == null) {
                            bError = true;
                            strError.append(getTestConfigError(forestConfig.getGcServer(), null));
                            if (_log.isDebugEnabled()) {
                                _log.debug(" Test connection failed for " + forestConfig.getGcServer());
                            }
                        } else {
                            if (_log.isDebugEnabled()) {
                                _log.debug(" Test connection sucessful for " + forestConfig.getGcServer());
                            }
                        }
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug(" Test connection skipped as GC server/credetials not configured for:  " + forestConfig.getForestName());
                        }
                    }
                } catch (Exception ex) {
                    bError = true;
                    strError.append(getTestConfigError(forestConfig.getGcServer(), ex));
                    if (_log.isDebugEnabled()) {
                        _log.debug(" Test connection failed for " + forestConfig.getGcServer() + " - ", ex);
                    }
                } finally {
                    closeContext(adminContext);
                    adminContext = null;
                }
            }

            if (bError) {
                // throw the exception to notify test connection failed
                throw new ConnectorException(strError.toString());
            }

        }
    }

    /**
     * Utility method for processing Domain configurations during testConnection.
     *
     */
    public static void testConnectionDomain(ADApplicationConfig adApplicationConfig, Set<String> testedDomainDN, RPCService rpcService)
            throws ConnectorException {

        List<DomainConfig> domaiList = adApplicationConfig.getDomainList();
        if (null != domaiList) {
            for (DomainConfig domainConfig : domaiList) {
                if (null != domainConfig) {
                    LdapContext adminContext = null;
                    Boolean bError = false;
                    StringBuilder strError = new StringBuilder();
                    strError.append("Failed to connect to domain");
                    // Domains already tested through search DNs are skipped here.
                    if (testedDomainDN.contains(domainConfig.getDomainDN()) == false) {
                        try {
                            adminContext = createContextForTestConnection(domainConfig.getDomainDN(), false, adApplicationConfig, rpcService);
                            if (adminContext == null) {
                                bError = true;
                                strError.append(getTestConfigError(domainConfig.getDomainDN(), null));
                                if (_log.isDebugEnabled()) {
                                    _log.debug(" Test connection failed for " + domainConfig.getDomainDN());
                                }
                            } else {
                                if (_log.isDebugEnabled()) {
                                    _log.debug(" Test connection sucessful for " + domainConfig.getDomainDN());
                                }
                            }
                        } catch (Exception ex) {
                            bError = true;
                            strError.append(getTestConfigError(domainConfig.getDomainDN(), ex));
                            if (_log.isDebugEnabled()) {
                                _log.debug(" Test connection failed for " + domainConfig.getDomainDN() + " - ", ex);
                            }
                        } finally {
                            closeContext(adminContext);
                            adminContext = null;
                        }
                    }

                    // Unlike the other tests, this throws at the first failing domain, leaving
                    // later domains untested.
                    if (bError) {
                        // throw the exception to notify test connection failed
                        throw new ConnectorException(strError.toString());
                    }
                }
            }

        }
    }

    /**
     * Method to log test connection error.
     * 
     * @param searchDN
     *            The domain DN being tested.
     * @param ex
     *            The exception thrown, if any.
     * @return The error text.
     */
    public static String getTestConfigError(String searchDN, Exception ex) {
        StringBuilder strError = new StringBuilder();
        // Example: searchDN "DC=a,DC=b" with message "timeout" gives " - DC=a,DC=b : timeout".
        strError.append(" - ");
        strError.append(searchDN);
        if (ex != null) {
            strError.append(" : ");
            strError.append(ex.getMessage());
        }
        if (_log.isDebugEnabled()) {
            _log.debug(" Failed to connect to " + strError.toString());
        }

        return strError.toString();
    }

    /**
     * This will check whether connection pooling is disabled.
     *
     * @param app
     *            The application object.
     */
    public static boolean isConnectionPoolingDisabled(Application app) {
        return Util.otob(app.getAttributeValue("disablepooling"));
    }

    /**
     * This method validates the context created
     *
     * @param ctx
     *            The LDAP Context created
     * @return True if context is valid, false otherwise
     * @throws NamingException
     *
     */
    public static boolean validateLDAPContext(LdapContext ctx, String domainDN) throws NamingException {
        if (_log.isDebugEnabled()) {
            _log.debug(" Entering validateLDAPContext");
        }

        if (ctx == null) {
            throw new NamingException("Got a null context for " + domainDN);
        }

        boolean isContextValid = false;

        // Only the base object of the domain DN is read, asking for "name" alone. Any result, even
        // an empty one, shows the bind works, and errors propagate so the caller can retry.
        String searchfilter = "(samaccountType=0x0)";
        List<String> attributes = new ArrayList<String>();
        attributes.add("name");
        String[] attributesToGet = attributes.toArray(new String[0]);

        // Object scope with a time limit of 0, which means no limit, and the returned objects are
        // not read.
        SearchControls sclt = new SearchControls(SearchControls.OBJECT_SCOPE, Integer.MAX_VALUE, 0, attributesToGet, true, false);

        // Wrapping the DN as a single CompositeName component keeps characters such as "/" inside
        // the DN from being taken as composite-name separators.
        Name name = getCompositeName(domainDN, ctx);

        /*
         * This is a light object-scope search only to check that the context works. Any exception is passed on to the
         * invoker so that the connection can be re-tried.
         */
        NamingEnumeration<SearchResult> searchRes = ctx.search(name, searchfilter, sclt);
        if (searchRes != null) {
            if (_log.isDebugEnabled()) {
                _log.debug(" LDAP Search successful, context validated!!!");
            }
            isContextValid = true;
            searchRes.close();
            searchRes = null;
        }

        if (_log.isDebugEnabled()) {
            _log.debug(" Exiting validateLDAPContext");
        }
        return isContextValid;
    }

    /**
     * This will create the composite name based on the base DN. Intentionally written as a method to reuse in multiple class
     * 
     * @param baseDN
     *            - The base DN.
     * @param ctx
     *            - The LDAP Context
     * @return CompositeName for the base DN
     * @throws InvalidNameException
     */
    protected static CompositeName getCompositeName(String baseDN, LdapContext ctx) throws InvalidNameException {

        if (_log.isDebugEnabled()) {
            _log.debug("getCompositeName :: baseDN : " + baseDN);
        }
        CompositeName compositeName = new CompositeName();
        try {
            // When Util.getString gives null for the DN, the name stays empty, which names the
            // context itself.
            if (Util.getString(baseDN) != null) {
                compositeName.add(baseDN);
            }

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured during getting composite name" + e);
            }
            if (Util.getString(baseDN) != null) {
                compositeName.add(baseDN);
            }

        }

        return compositeName;
    }

    /**
     * This will close the DirContext
     *
     * @param ldapContext
     *            - The ldapContext
     *
     */
    public static void closeContext(DirContext ldapContext) {
        if (ldapContext != null) {
            try {
                if (ldapContext instanceof LdapContext) {
                    LdapContext ldap = (LdapContext) ldapContext;
                    // Request controls are cleared before closing. Failures are logged, never
                    // thrown, so this can be called from finally blocks.
                    ldap.setRequestControls(null);
                }
                ldapContext.close();
                if (_log.isDebugEnabled()) {
                    _log.debug(" Closed LDAP context");
                }

            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occured while closing context " + e.getMessage(), e);
                }
            } finally {
                ldapContext = null;
            }
        }
    }

    /**
     * This method returns the maximum number of times to try for, given all the properties.
     * 
     * @param totalCount
     *            Total number of retries.
     * @param isDCLocator
     *            True if DC Locator is enabled.
     * @param isDNSBindEnabled
     *            True if DNS bind is enabled.
     * @return Number of times to retry.
     */
    public static int getMaxRetryCounter(int totalCount, boolean isDCLocator, boolean isDNSBindEnabled) {
        // IQService is required.
        if (isDCLocator && (!isDNSBindEnabled)) {
            // We do not need to further divide
            return totalCount;
        } else if (isDCLocator) {
            // Half of the retries, rounded up.
            return (int) Math.ceil((totalCount / 2.0));
        } else {
            // Half of the retries, rounded down.
            return (int) Math.floor((totalCount / 2.0));
        }

    }

    /**
     * Derived class of InitialLdapContext extended to provide the JAAS capability to authenticate a user target.
     */
    public static class SaslContext extends InitialLdapContext {
        /** Login Context object */
        private LoginContext _loginCtx = null;
        private String _user;
        private String _password;
        private String _domainControllerAddress;
        private ADApplicationConfig _adConfig;
        private RPCService _rpcService;
        private boolean _isGcCall;
        private Hashtable<String, Object> _environmentSettings;
        private boolean _cacheTicket;
        private BindType _bindType;

        /**
         * Constructor for the class, inheriting from InitialLdapContext and setting the LoginContext using the input
         * parameter.
         *
         * @param environment
         *            The properties used to create the initial context.
         * @param connCtls
         *            The default controls to use for the new context. Make a copy of the controls array before adding
         *            or removing controls from it.
         * @param loginCtx
         *            The LoginContext containing Subject for which Authentication has been performed.
         * @param user
         *            Complete UPN of domain admin.
         * @param password
         *            Password
         * @param adConfig
         *            Application object
         * @param rpcService
         *            IQ Service
         * @param domainControllerAddress
         *            Domain Controller returned by IQ Service.
         * @param isGcCall
         *            Gc call for Forest processing.
         * @param environmentSettings
         *            Environmental Settings for Context creation.
         * @param cacheTicket
         *            Cache the Kerberos user tickets.
         * @param bindType
         *            Bind type.
         *
         * @exception javax.naming.NamingException
         *                if a naming exception is encountered
         */
        public SaslContext(final Hashtable<?, ?> environment, Control[] connCtls, LoginContext loginCtx, String user, String password,
                ADApplicationConfig adConfig, RPCService rpcService, String domainControllerAddress, boolean isGcCall,
                Hashtable<String, Object> environmentSettings, boolean cacheTicket, BindType bindType) throws NamingException {

            // Call base class constructor.
            super(environment, connCtls);

            // Save off the LoginContext for logout.
            setLoginCtx(loginCtx);

            _user = user;
            _password = password;
            _adConfig = adConfig;
            _domainControllerAddress = domainControllerAddress;
            _isGcCall = isGcCall;
            _environmentSettings = environmentSettings;
            _cacheTicket = cacheTicket;
            _bindType = bindType;
            if (_log.isDebugEnabled()) {
                _log.debug("Within SaslContext(user = " + _user + ", password = " + (_password != null ? "******" : _password) + ", adConfig = "
                        + _adConfig + ", domainControllerAddress = " + _domainControllerAddress + ", isGcCall = " + _isGcCall + ",  cacheTicket = "
                        + _cacheTicket + ", bindType = " + _bindType + ") ");

            }

        }

        /**
         * @return the _loginCtx
         */
        public LoginContext getLoginCtx() {
            return _loginCtx;
        }

        /**
         * @param loginCtx
         *            the _loginCtx to set
         */
        public void setLoginCtx(LoginContext loginCtx) {
            _loginCtx = loginCtx;
        }

        /**
         * @return the _user
         */
        public String getUser() {
            return _user;
        }

        /**
         * @return the _password
         */
        public String getPassword() {
            return _password;
        }

        /**
         * @return the _domainControllerAddress
         */
        public String getDomainControllerAddress() {
            return _domainControllerAddress;
        }

        /**
         * @return the _adConfig
         */
        public ADApplicationConfig getAdConfig() {
            return _adConfig;
        }

        /**
         * @return the _rpcService
         */
        public RPCService getRpcService() {
            return _rpcService;
        }

        /**
         * @return the _isGcCall
         */
        public boolean isGcCall() {
            return _isGcCall;
        }

        /**
         * @return the _environmentSettings
         */
        public Hashtable<String, Object> getEnvironmentSettings() {
            return _environmentSettings;
        }

        /**
         * @return the cacheTicket
         */
        public boolean isCacheTicket() {
            return _cacheTicket;
        }

        /**
         * @return the bindType
         */
        public BindType getBindType() {
            return _bindType;
        }

        /**
         * Override close method to perform the required logouts.
         *
         * @throws NamingException
         *             Thrown if a naming error occurs.
         * @see javax.naming.ldap.LdapContext#close()
         */
        @Override
        public void close() throws NamingException {
            try {
                SaslContext saslContext = this;
                // Logout runs before the underlying connection is closed, and a logout failure is
                // logged without stopping the close. With ticket caching, this LoginContext is the
                // same one held in _userTickets.
                if (saslContext.getLoginCtx() != null) {
                    saslContext.getLoginCtx().logout();
                    if (_log.isDebugEnabled()) {
                        _log.debug("User " + saslContext.getLoginCtx().getSubject().getPrincipals() + " logged out successfully");
                    }
                }
            } catch (LoginException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failed to logout the user in SASL context: " + e.getMessage(), e);
                }
            }
            super.close();
        }
    }

    /**
     * Function to generate Kerberos configuration file
     *
     * @param kerberosConfigFileName
     *            - The kerberos configuration file name
     * @param domains
     *            - The current domain for which user tcket need to be generated
     * @param domainToDcMapping
     *            Mapping of NetBIOS/fully qualified domain names to domain controller names
     * @return The created kerberos configuration file name
     */
    private static synchronized String generateKerberosConfigFile(String kerberosConfigFileName, Map<String, Boolean> domains,
            Map<String, String> domainToDcMapping) throws Exception {
        BufferedWriter configFileWriter = null;
        try {
            // Any old file with this name is removed first, and the file is then rewritten
            // completely in the order header, [realms], [domain_realm], footer.
            deleteFile(kerberosConfigFileName);

            configFileWriter = new BufferedWriter(new FileWriter(kerberosConfigFileName));
            configFileWriter.write(Constants.Kerberos.HEADER);
            configFileWriter.write(Constants.NEW_LINE);

            configFileWriter.write("[realms]");
            configFileWriter.write(Constants.NEW_LINE);

            StringBuilder realmSection = new StringBuilder();
            StringBuilder domainRealmSection = new StringBuilder();
            for (String domainName : Util.safeIterable(domains.keySet())) {
                // A domain gets entries only when it has a DC mapping and is flagged true. In the
                // realm template, the upper-case placeholder becomes the realm name and the
                // lower-case one the DC host. For example, "corp.example.com" with DC
                // "dc1.corp.example.com" yields realm CORP.EXAMPLE.COM served by
                // dc1.corp.example.com.
                if (domainToDcMapping.containsKey(domainName) && domains.get(domainName)) {
                    realmSection
                            .append(new String(Constants.Kerberos.REALMS_SECTION_ENTRY).replace("DOMAIN.NAME".toUpperCase(),
                                    domainName.toUpperCase()).replace("DOMAIN.NAME".toLowerCase(),
                                            domainToDcMapping.get(domainName).toLowerCase()));

                    realmSection.append(Constants.NEW_LINE);

                    // In the domain_realm entry, both placeholders take the domain name, once in
                    // upper case and once in lower case.
                    domainRealmSection.append(new String(Constants.Kerberos.DOMAIN_REALM_SECTION_ENTRY)
                            .replace("DOMAIN.NAME".toUpperCase(), domainName.toUpperCase())
                            .replace("DOMAIN.NAME".toLowerCase(), domainName.toLowerCase()));

                    domainRealmSection.append(Constants.NEW_LINE);
                }
            }
            configFileWriter.write(realmSection.toString());
            configFileWriter.write(Constants.NEW_LINE);
            configFileWriter.write("[domain_realm]");
            configFileWriter.write(Constants.NEW_LINE);
            configFileWriter.write(domainRealmSection.toString());
            configFileWriter.write(Constants.NEW_LINE);
            configFileWriter.write(Constants.Kerberos.FOOTER);

        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occured while generating kerberos config file " + kerberosConfigFileName + " : " + e);
            }

            throw e;
        } finally {
            try {
                if (configFileWriter != null) {
                    configFileWriter.close();
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occured while closing file " + e);
                }

                // A failure while closing the writer is rethrown, so the caller sees it.
                throw e;
            }
        }

        return kerberosConfigFileName;
    }

    /**
     * Function to generate Jaas configuration file
     *
     * @param fileName
     *            -The jaas configuration file name
     */
    private static synchronized void generateJassConfigFile(String fileName, ADApplicationConfig adConfig) throws Exception {
        BufferedWriter configFileWriter = null;
        try {
            configFileWriter = new BufferedWriter(new FileWriter(fileName));
            if (_log.isDebugEnabled()) {
                // DEBUG follows the logger's debug level at every write.
                Constants.JaasConfig.DEBUG = true;
                _log.debug("Setting debug enabled for JAAS");
            } else {
                Constants.JaasConfig.DEBUG = false;
                _log.debug("Setting debug disabled for JAAS");
            }
            configFileWriter.write(Constants.JaasConfig.LOGIN_CONFIG);

            configFileWriter.close();
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occured while generating Jass config file " + e);
            }

            throw e;
        } finally {
            if (configFileWriter != null) {
                configFileWriter.close();
            }
        }
    }

    /**
     * Function to delete a file
     *
     * @param fileName
     *            - File name to be deleted
     *
     */
    private static synchronized void deleteFile(String fileName) {
        File file = new File(fileName);
        // A missing file is not an error, and the result of delete is ignored.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Function to generate a mapping of domain names to DCs (either fully qualified domain names or the IP addresses)
     *
     * @param adConfig
     *            The AD Application Configuration
     * @param rpcService
     *            The IQService to get the fastest DC, if configured
     * @return Domain name to DC FQDN (or IP address if failed to get FQDN) mapping
     * @throws Exception
     *             If fails to generate the domain-DC map
     */
    private static Map<String, String> generateDomainControllerMap(ADApplicationConfig adConfig, RPCService rpcService) throws Exception {
        List<DomainConfig> domainConfigs = adConfig.getDomainList();

        Map<String, String> domainControllerMap = new HashMap<String, String>();
        for (DomainConfig domainConfig : Util.safeIterable(domainConfigs)) {
            String domainController = null;

            // Servers are configured
            if (areServersConfigured(domainConfig)) {
                // Get the first server which is configured
                InetAddress addr = InetAddress.getByName(domainConfig.getServerList().get(0));
                domainController = addr.getHostName();

                if (_log.isDebugEnabled()) {
                    _log.debug("generateDomainControllerMap:: Domain Controller FQDN is " + domainController);
                }
            } else {
                // IQService is enabled. Get the name of the fastest DC using IQService
                if (isIQServiceConfigured(adConfig)) {
                    domainController = getFastestDCUsingIQService(domainConfig.getDomainDN(), adConfig, rpcService);
                } else {
                    // IQ Service is also not enabled. So we need to use the FQDN of the domain.
                    // So generate FQDN from the DomainDN
                    domainController = ADUtil.getDomainNameFromDN(domainConfig.getDomainDN());
                }
            }
            // The map is keyed by the domain name derived from the DN.
            domainControllerMap.put(ADUtil.getDomainNameFromDN(domainConfig.getDomainDN()), domainController);
        }

        return domainControllerMap;
    }

    /**
     * Checks whether a custom kerberos configuration is defined. Always false, so the configuration is generated at runtime.
     *
     * @param adConfig
     *            The AD Application Configuration
     *
     * @return Always false
     */
    private static boolean isCustomKerberosConfigDefined(ADApplicationConfig adConfig) {
        return false;
    }

    /**
     * Checks whether a custom kerberos configuration file is present.
     *
     * @param adConfig
     *            The AD Application Configuration
     *
     * @return The result of isCustomKerberosConfigDefined
     */
    private static boolean isCustomKerberosConfigFilePresent(ADApplicationConfig adConfig) {
        return (isCustomKerberosConfigDefined(adConfig));
    }
}
