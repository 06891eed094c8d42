package branobex.connector;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ForestConfig;
import branobex.connector.activedirectory.ForestStats;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector
{
    private static Log _log;
    public static String ATTR_OBJECT_GUID = "objectGUID";
    public static String ATTR_OBJECT_SID = "objectSid";
    /**
     * Must be set through setADApplicationConfig before any method that initialises or reads it is
     * called. Those methods dereference it.
     */
    ADApplicationConfig _adApplicationConfig;
    private String _requestId = null;
    /**
     * Lower-cased domain DN to last server address, or null after a failed connect.
     */
    Map<String, String> _serverMap = new HashMap<String, String>();
    
    protected Hashtable<String, Object> getCommonConnectionSetting() throws GeneralException, ConnectorException {
        final Hashtable<String, Object> env = new Hashtable<String, Object>();
        final boolean useSSL = this.getBooleanAttribute("useSSL");
        if (useSSL) {
            env.put("java.naming.security.protocol", "ssl");
        }
        if (ADLDAPConnector._log.isDebugEnabled()) {
            ADLDAPConnector._log.debug(String.valueOf(this.get_requestID()) + " Incorporating facility to retrieve " + "objectGUID");
        }
        // Space-separated list of attributes that JNDI must return as byte[] rather than String.
        // buildResourceObject casts objectGUID to byte[] and relies on this. Removing a name here
        // changes the value type callers receive.
        final String binaryAttributes = "objectguid " + ADLDAPConnector.ATTR_OBJECT_SID + " " + "msExchMailboxGuid" + " " + "mS-DS-ConsistencyGuid" + " " + "sIDHistory";
        env.put("java.naming.ldap.attributes.binary", binaryAttributes);
        String ldapContext = this.getStringAttribute("ldapContextFactory");
        // Defaults to the standard Sun LDAP factory when none is configured.
        if (ldapContext == null) {
            ldapContext = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        env.put("java.naming.factory.initial", ldapContext);
        String referral = this.getStringAttribute("referral");
        // Referrals are followed unless configured otherwise.
        if (referral == null) {
            referral = "follow";
        }
        env.put("java.naming.referral", referral);
        final String drefAliases = this.getStringAttribute("ldapDrefAliases");
        if (drefAliases != null) {
            env.put("java.naming.ldap.derefAliases", drefAliases);
        }
        // Enables the Sun provider's connection pool unless pooling is disabled for the
        // application.
        if (!this.isConnectionPoolingDisabled()) {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }
        // pass through any JNDI provider settings configured on the application
        final Map<String, Object> attrs = this.getAttributes();
        if (attrs != null) {
            final Set<String> set = attrs.keySet();
            if (set != null) {
                // Any application attribute whose name starts with com.sun.jndi is copied
                // verbatim. These are put last, so they override the values set above, including
                // connect.pool.
                for (final String name : set) {
                    if (name.startsWith("com.sun.jndi")) {
                        final Object value = attrs.get(name);
                        env.put(name, value);
                    }
                }
            }
        }
        return env;
    }
    
    @Override
    public LdapContext createContextForDN(final String domainDN) throws ConnectorException {
        // Prefers an already assigned RPC service over asking for one.
        return this.createContextForDN(domainDN, true, (this.getRPCService() != null) ? this.getRPCService() : this.getService(true));
    }
    
    public LdapContext createContextForDN(final String domainDN, final RPCService rpcService) throws ConnectorException {
        return this.createContextForDN(domainDN, true, rpcService);
    }
    
    public LdapContext createContextForDN(final String domainDN, final boolean retryRequired) throws ConnectorException {
        return this.createContextForDN(domainDN, retryRequired, null);
    }
    
    /**
     * Returns a context for the domain, or null when domainDN is null or empty. _serverMap
     * remembers the server each domain last connected to and hands it to ConnectionManager as
     * serverAddress. The key is the lower-cased DN, so "DC=Corp,DC=com" and "dc=corp,dc=com" share
     * one entry.
     */
    public LdapContext createContextForDN(final String domainDN, final boolean retryRequired, final RPCService rpcService) throws ConnectorException {
        LdapContext ldapContext = null;
        String serverAddress = null;
        if (Util.isNotNullOrEmpty(domainDN)) {
            try {
                if (!Util.isEmpty(this._serverMap)) {
                    serverAddress = this._serverMap.get(domainDN.toLowerCase());
                }
                ldapContext = ConnectionManager.createContextForDN(domainDN, retryRequired, this._adApplicationConfig, rpcService, serverAddress);
                if (ldapContext == null && ADLDAPConnector._log.isErrorEnabled()) {
                    ADLDAPConnector._log.error((Object)("Couldn't create context for " + domainDN));
                }
                this._serverMap.put(domainDN.toLowerCase(), ADUtil.getServerAddressFromUrl(this.getURLFromContext(ldapContext)));
            }
            finally {
                // Runs on a null return and on an exception alike. The domain's cached server is
                // reset to null, so the next attempt is not steered back to the server that just
                // failed.
                if (ldapContext == null) {
                    this._serverMap.put(domainDN.toLowerCase(), null);
                }
            }
        }
        return ldapContext;
    }
    
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting(final boolean bRemoveSpaces, final String domainDN) throws GeneralException, ConnectorException {
        return this.createDomainCtxMapFromDomainSetting(bRemoveSpaces, domainDN, null);
    }
    
    /**
     * Initialises the AD config, then builds DN-to-context entries. With domainDN empty it covers
     * every configured domain. Otherwise it covers only the case-insensitively matching one and
     * stops there. Domains whose context comes back null are left out. Any failure is rethrown as
     * ConnectorException.
     */
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting(final boolean bRemoveSpaces, final String domainDN, final RPCService rpcService) throws GeneralException, ConnectorException {
        this.initADApplicationConfig();
        if (ADLDAPConnector._log.isDebugEnabled()) {
            ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Entering createDomainCtxMapFromDomainSetting"));
        }
        final Hashtable<String, LdapContext> dnToContextMap = new Hashtable<String, LdapContext>();
        try {
            final List<DomainConfig> domainSetting = this._adApplicationConfig.getDomainList();
            for (final DomainConfig settings : domainSetting) {
                String dn = settings.getDomainDN();
                if (!Util.isEmpty(domainDN) && !domainDN.equalsIgnoreCase(dn)) {
                    if (ADLDAPConnector._log.isDebugEnabled()) {
                        ADLDAPConnector._log.debug((Object)(" Skipping context creation for : " + dn + " as user specified context creation for domain : " + domainDN));
                    }
                }
                else {
                    if (ADLDAPConnector._log.isDebugEnabled()) {
                        ADLDAPConnector._log.debug((Object)(" Going to create the context for domain DN : " + dn));
                    }
                    if (bRemoveSpaces) {
                        dn = ADUtil.removeSpacesFromDN(dn);
                    }
                    // The map key is the DN after optional space removal. getContextForDN strips
                    // spaces from its argument before looking it up.
                    final LdapContext ctx = this.createContextForDN(dn, true, rpcService);
                    if (ctx != null) {
                        dnToContextMap.put(dn, ctx);
                    }
                    if (!Util.isEmpty(domainDN) && domainDN.equalsIgnoreCase(dn)) {
                        if (ADLDAPConnector._log.isDebugEnabled()) {
                            ADLDAPConnector._log.debug((Object)(" Done with creating context for : " + dn));
                        }
                        break;
                    }
                    continue;
                }
            }
        }
        catch (Exception e) {
            if (ADLDAPConnector._log.isErrorEnabled()) {
                ADLDAPConnector._log.error((Object)" Caught exception during creating the map of domainDN to context for : ", (Throwable)e);
            }
            throw new ConnectorException(e.getMessage(), (Throwable)e);
        }
        if (ADLDAPConnector._log.isDebugEnabled()) {
            ADLDAPConnector._log.debug((Object)" Exiting createDomainCtxMapFromDomainSetting");
        }
        return dnToContextMap;
    }
    
    @Override
    public Map<String, LdapContext> createDomainCtxMapFromDomainSetting(final boolean bRemoveSpaces) throws GeneralException, ConnectorException {
        return this.createDomainCtxMapFromDomainSetting(bRemoveSpaces, null);
    }
    
    @Override
    public String getHostFromContext(final LdapContext ldapContext) {
        return ADUtil.getServerAddressFromUrl(this.getURLFromContext(ldapContext));
    }
    
    @Override
    public LdapContext getContextForDN(final Map<String, LdapContext> domainContextMap, String searchDN) throws ConnectorException {
        this.initADApplicationConfig();
        LdapContext ctx = null;
        searchDN = ADUtil.removeSpacesFromDN(searchDN);
        ctx = domainContextMap.get(searchDN);
        if (ctx == null) {
            final String domainDN = ADUtil.lookupDNFromDomainCtxMap(domainContextMap, searchDN);
            if (Util.isNotNullOrEmpty(domainDN) && !Util.isEmpty(domainContextMap)) {
                ctx = domainContextMap.get(domainDN);
                if (ADLDAPConnector._log.isDebugEnabled()) {
                    ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Unable to created LdapContext from DomainSettings."));
                }
            }
        }
        return ctx;
    }
    
    /**
     * Maps each lower-cased search DN to its iterate filter. A null filter means the container is
     * searched without one. Any exception, including the one for an empty result, is logged here
     * and not rethrown. The caller then receives the map as built so far.
     */
    protected Map<String, String> getConainerListForDN(final Schema schema, final String strDN, final boolean searchInContainers) {
        Map<String, String> containerList = new HashMap<String, String>();
        try {
            final List<SearchDNConfig> baseDns = this.getADApplicationConfig().getSchemaConfig(schema);
            if (Util.size(baseDns) > 0) {
                if (ADLDAPConnector._log.isDebugEnabled()) {
                    ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Start getting the the container having :" + strDN));
                }
                if (Util.isNotNullOrEmpty(strDN)) {
                    for (final SearchDNConfig settings : baseDns) {
                        final String searchDN = settings.getSearchDN();
                        String iterateSearchFilter = settings.getIterateSearchFilter();
                        // Case-insensitive substring test. For example, strDN "dc=corp" selects
                        // "OU=Users,DC=Corp,DC=com".
                        if (Util.isNotNullOrEmpty(searchDN) && searchDN.toLowerCase().contains(strDN.toLowerCase())) {
                            // Filters are kept only when searchInContainers is set or exactly one
                            // base DN is configured. Otherwise every matching container gets a
                            // null filter.
                            if (!searchInContainers && 1 != baseDns.size()) {
                                containerList.put(searchDN.toLowerCase(), null);
                            }
                            else {
                                // The same container listed twice has its filters ORed into one
                                // entry instead of the later one replacing the earlier.
                                if (containerList.containsKey(searchDN.toLowerCase())) {
                                    iterateSearchFilter = this.joinSameContainerFilter(containerList, searchDN, iterateSearchFilter);
                                }
                                containerList.put(searchDN.toLowerCase(), iterateSearchFilter);
                                if (!ADLDAPConnector._log.isDebugEnabled()) {
                                    continue;
                                }
                                ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Found the container: " + searchDN));
                            }
                        }
                    }
                    if (Util.isEmpty(containerList)) {
                        if (ADLDAPConnector._log.isErrorEnabled()) {
                            ADLDAPConnector._log.error((Object)(String.valueOf(this.get_requestID()) + " Search scope details are missing for " + strDN));
                        }
                        throw new Exception("Search scope details are missing for " + strDN);
                    }
                }
                else {
                    for (final SearchDNConfig settings : baseDns) {
                        final String searchDN = settings.getSearchDN();
                        if (Util.isNotNullOrEmpty(searchDN)) {
                            if (!searchInContainers && 1 != baseDns.size()) {
                                containerList.put(searchDN.toLowerCase(), null);
                            }
                            else {
                                String iterateSearchFilter = settings.getIterateSearchFilter();
                                if (containerList.containsKey(searchDN.toLowerCase())) {
                                    iterateSearchFilter = this.joinSameContainerFilter(containerList, searchDN, iterateSearchFilter);
                                }
                                containerList.put(searchDN.toLowerCase(), iterateSearchFilter);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            if (ADLDAPConnector._log.isErrorEnabled()) {
                ADLDAPConnector._log.error((Object)(String.valueOf(this.get_requestID()) + " Caught exception during getConainerListForDN : "), (Throwable)e);
            }
        }
        return containerList;
    }
    
    /**
     * Only multi-forest setups touch the lists. Otherwise both arguments are left as they are.
     */
    public void populateGroupMembershipOnlyDomains(final Set<String> domainDNs, final List<String> groupMembershipOnlyDNs) {
        if (this.isMultiForest()) {
            this.getUtility().populateGroupMembershipOnlyDomains(domainDNs, groupMembershipOnlyDNs);
        }
    }
    
    @Override
    public String joinSameContainerFilter(final Map<String, String> containerList, final String searchDN, String iterateSearchFilter) {
        String existingFilter = containerList.get(searchDN.toLowerCase());
        if (Util.isNotNullOrEmpty(existingFilter) && Util.isNotNullOrEmpty(iterateSearchFilter)) {
            if (!iterateSearchFilter.startsWith("(") && !iterateSearchFilter.endsWith(")")) {
                iterateSearchFilter = "(" + iterateSearchFilter + ")";
            }
            if (!existingFilter.startsWith("(") && !existingFilter.endsWith(")")) {
                existingFilter = "(" + existingFilter + ")";
            }
            iterateSearchFilter = "(|" + existingFilter + iterateSearchFilter + ")";
        }
        else if (Util.isNullOrEmpty(existingFilter) || Util.isNullOrEmpty(iterateSearchFilter)) {
            iterateSearchFilter = null;
        }
        return iterateSearchFilter;
    }
    
    /**
     * Sends one getObject RPC flagged as a shell disposal request, with the attributes of a deep
     * copy of the application. It does nothing when no request id is held. RPC errors are logged
     * and never thrown to the caller.
     */
    public void initiateRPCToDisposeShell() {
        if (ADLDAPConnector._log.isDebugEnabled()) {
            ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Entering initiateRPCToDisposeShell"));
        }
        final Map<String, Object> data = new HashMap<String, Object>();
        Application appObj = null;
        data.put("isRequestToDisposeShell", true);
        final RpcRequest request = new RpcRequest("ADConnector", "getObject", data);
        if (this._requestId != null) {
            request.setRequestId(this._requestId);
            try {
                appObj = (Application)this.getConnectorServices().deepCopy((Object)this.getApplication());
                data.put("Application", appObj.getAttributes());
                final RPCService service = this.getService();
                final RpcResponse response = service.execute(request);
                if (response != null) {
                    if (ADLDAPConnector._log.isDebugEnabled()) {
                        ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " RPC Response " + this.toXml(response)));
                    }
                    this.processResponse(response);
                }
            }
            catch (Exception ex) {
                if (ADLDAPConnector._log.isErrorEnabled()) {
                    ADLDAPConnector._log.error((Object)(String.valueOf(this.get_requestID()) + " Error from additional RPC call to dispose powershell : " + ex));
                }
            }
            finally {
                appObj = null;
                // The request id is cleared whether or not the call succeeded, so a second call
                // sends nothing.
                this._requestId = null;
            }
        }
        else if (ADLDAPConnector._log.isDebugEnabled()) {
            ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " RequestID is null!!, not invoking RPC to dispose powershell"));
        }
        if (ADLDAPConnector._log.isDebugEnabled()) {
            ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Exiting initiateRPCToDisposeShell"));
        }
    }
    
    /**
     * Opens a simple-bind context to the forest global catalog. It returns null without connecting
     * when the admin, password or GC server is still empty after the fallback. This context uses a
     * fixed factory and only the GUID and SID binary attributes. It does not apply
     * ldapContextFactory or the com.sun.jndi pass-through settings. NamingException and
     * GeneralException both surface as AuthenticationFailedException.
     */
    protected LdapContext connectGC(final String forestName) throws ConnectorException {
        LdapContext ldapContext = null;
        try {
            if (ADLDAPConnector._log.isDebugEnabled()) {
                ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Within connectGC()"));
            }
            String forestAdmin = null;
            String forestAdminPassword = null;
            String forestGC = null;
            Hashtable<String, Object> env = null;
            ForestConfig forestConfObject = null;
            String pass = null;
            long end = 0L;
            long start = 0L;
            if (Util.isNotNullOrEmpty(forestName) && !Util.isEmpty(this.getADApplicationConfig().getForestList())) {
                forestConfObject = this.getADApplicationConfig().getForestFromName(forestName);
                forestAdmin = forestConfObject.getUserName();
                forestAdminPassword = forestConfObject.getPassword();
                forestGC = forestConfObject.getGcServer();
            }
            // fall back to the application-level forest settings
            if (forestConfObject == null || Util.isNullOrEmpty(forestAdmin) || Util.isNullOrEmpty(forestAdminPassword) || Util.isNullOrEmpty(forestGC)) {
                forestAdmin = (String)this.getAttribute("forestAdmin");
                forestAdminPassword = (String)this.getAttribute("forestAdminPassword");
                forestGC = (String)this.getAttribute("forestGC");
            }
            if (Util.isNotNullOrEmpty(forestAdmin) && Util.isNotNullOrEmpty(forestAdminPassword) && Util.isNotNullOrEmpty(forestGC)) {
                env = new Hashtable<String, Object>();
                final String ldapURL = "ldap://" + forestGC;
                env.put("java.naming.provider.url", ldapURL);
                env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
                env.put("java.naming.security.authentication", "simple");
                env.put("java.naming.security.principal", forestAdmin);
                // The stored password is decrypted only here, just before it goes into the
                // credentials entry.
                pass = this.getDecryptedAttributeValue(forestAdminPassword);
                env.put("java.naming.ldap.attributes.binary", "objectguid " + ADLDAPConnector.ATTR_OBJECT_SID);
                env.put("java.naming.security.credentials", pass);
                final boolean useSSL = this.getBooleanAttribute("useSSLForGC");
                if (useSSL) {
                    env.put("java.naming.security.protocol", "ssl");
                }
                start = System.currentTimeMillis();
                ldapContext = (LdapContext)new InitialLdapContext(env, null);
                end = System.currentTimeMillis();
                if (ADLDAPConnector._log.isWarnEnabled()) {
                    final long delay = end - start;
                    // Warns when the bind takes more than 15000 ms, that is 15 seconds.
                    if (delay > 15000L) {
                        ADLDAPConnector._log.warn("There is delay of " + delay + " milliseconds while connecting to Forest global catalog");
                    }
                }
                if (env.containsKey("java.naming.provider.url") && ADLDAPConnector._log.isInfoEnabled()) {
                    ADLDAPConnector._log.info(String.valueOf(this.get_requestID()) + " Connected Forest GC with url:" + env.get("java.naming.provider.url") + " Administrator :" + forestAdmin);
                }
            }
        }
        catch (NamingException e) {
            final Exception ex = new Exception("Failed to connect to server:" + e.getMessage());
            if (ADLDAPConnector._log.isErrorEnabled()) {
                ADLDAPConnector._log.error((Object)(String.valueOf(this.get_requestID()) + " Failed to connect to server:" + e.getMessage() + " "), (Throwable)e);
            }
            throw new AuthenticationFailedException(ex);
        }
        catch (GeneralException e2) {
            final Exception ex = new Exception(String.valueOf(this.get_requestID()) + " Failed to connect to server:" + e2.getMessage());
            if (ADLDAPConnector._log.isErrorEnabled()) {
                ADLDAPConnector._log.error((Object)(String.valueOf(this.get_requestID()) + " Failed to connect to server:" + e2.getMessage() + " "), (Throwable)e2);
            }
            throw new AuthenticationFailedException(ex);
        }
        if (ADLDAPConnector._log.isDebugEnabled()) {
            ADLDAPConnector._log.debug((Object)(String.valueOf(this.get_requestID()) + " Exitted connectGC()."));
        }
        return ldapContext;
    }
    
    /**
     * In partial mode the object carries only the identity, display name, user access controls and
     * the GUID as uuid. Otherwise the full buildObject path is used. guidAsBytes stays null when
     * the entry has no objectGUID.
     */
    private branobex.object.ResourceObject buildResourceObject(final Attributes ldapAttrs, final Schema schema, final LdapContext adminContext, final String identity, final boolean isBuildPartialRoConfigured) throws NamingException, ConnectorException {
        branobex.object.ResourceObject ro = null;
        if (isBuildPartialRoConfigured) {
            Attribute attr = ldapAttrs.get(ADLDAPConnector.ATTR_OBJECT_GUID);
            byte[] guidAsBytes = null;
            String displayName = null;
            String objectGUID = null;
            if (attr != null) {
                guidAsBytes = (byte[])attr.get();
            }
            objectGUID = this.getObjectGUIDAsString(guidAsBytes);
            final String nameAttr = schema.getDisplayAttribute();
            if (nameAttr != null) {
                attr = ldapAttrs.get(nameAttr);
                if (attr != null) {
                    displayName = (String)attr.get();
                }
            }
            if (ADLDAPConnector._log.isInfoEnabled()) {
                ADLDAPConnector._log.info(String.valueOf(this.get_requestID()) + " Building partial ResourceObject with display attribute:" + nameAttr + " value:" + displayName);
            }
            ro = new branobex.object.ResourceObject(identity, displayName, "account");
            this.processUserAccessControls(ldapAttrs, ro);
            ro.setUuid(objectGUID);
        }
        else {
            if (ADLDAPConnector._log.isInfoEnabled()) {
                ADLDAPConnector._log.info(String.valueOf(this.get_requestID()) + " Building full ResourceObject.");
            }
            ro = this.buildObject(adminContext, ldapAttrs, schema, identity);
        }
        return ro;
    }
    
    private void initADApplicationConfig() throws ConnectorException {
        this.getADApplicationConfig().init();
    }
    
    public ADApplicationConfig getADApplicationConfig() {
        return this._adApplicationConfig;
    }
    
    public void setADApplicationConfig(final ADApplicationConfig _adConfig) throws GeneralException {
        this._adApplicationConfig = _adConfig;
    }
    
    /**
     * Returns "UNKNOWN" when options is null or empty, or has no phaseName.
     */
    public String getPhaseName(final Map<String, Object> options) {
        String partitionName = "UNKNOWN";
        if (Util.isEmpty(options)) {
            partitionName = "UNKNOWN";
        }
        else if (null != options.get("phaseName")) {
            partitionName = Util.otoa(options.get("phaseName"));
        }
        return partitionName;
    }
    
    /**
     * Read-modify-write of one key in the per-domain map. The map is put back so that a newly
     * created map is stored.
     */
    public void storeAgainstDomanName(final String domainDN, final String key, final Object value) {
        Map<String, Object> dataInCacheForCurrentDomain = (Map)this.getUtility().groupMembershipStore().get(domainDN);
        if (null == dataInCacheForCurrentDomain) {
            dataInCacheForCurrentDomain = new HashMap<String, Object>();
        }
        dataInCacheForCurrentDomain.put(key, value);
        this.getUtility().groupMembershipStore().put(domainDN, dataInCacheForCurrentDomain);
    }
    
    /**
     * Returns null when the store is null, the domain has no entry, or its map is empty.
     */
    public Object getValueForDomainName(final String domainDN, final String key) {
        Map<String, Object> dataInCacheForCurrentDomain = null;
        if (null != this.getUtility().groupMembershipStore()) {
            dataInCacheForCurrentDomain = (Map)this.getUtility().groupMembershipStore().get(domainDN);
        }
        return Util.isEmpty(dataInCacheForCurrentDomain) ? null : dataInCacheForCurrentDomain.get(key);
    }
    
    /**
     * Does nothing when startTime or searchDN is null. Without preloading, an existing forest
     * entry accumulates. For example, 100 users, 2000 ms and 2 containers plus a partition of 50
     * users and 500 ms give 150 users, 2500 ms and 3 containers. With preloading enabled, the
     * entry is replaced by this partition's figures alone.
     */
    public void calculateAndStorePartitionTime(final Map<String, ForestStats> forestStatsMap, final String searchDN, final String forestName, long totalUsers, final DateTime startTime, final boolean isPreloadingEnabled) {
        if (startTime != null && searchDN != null) {
            final DateTime currentDate = new DateTime();
            // Elapsed milliseconds from startTime to now.
            long diffInMillis = currentDate.getMillis() - startTime.getMillis();
            if (ADLDAPConnector._log.isDebugEnabled()) {
                ADLDAPConnector._log.debug((Object)("Total time taken for " + searchDN + " :" + diffInMillis));
            }
            ForestStats statsObj = null;
            if (forestStatsMap.containsKey(forestName) && !isPreloadingEnabled) {
                statsObj = forestStatsMap.get(forestName);
                totalUsers += statsObj.getTotalUsers();
                statsObj.setTotalUsers(totalUsers);
                diffInMillis += statsObj.getTotalTimeInMilli();
                statsObj.setTotalTimeInMilli(diffInMillis);
                statsObj.setTotalContainers(statsObj.getTotalContainers() + 1);
            }
            else {
                statsObj = new ForestStats(forestName, totalUsers, diffInMillis);
                statsObj.setTotalTimeInMilli(diffInMillis);
                statsObj.setTotalContainers(1);
            }
            statsObj.setPreloadingEnabled(isPreloadingEnabled);
            if (statsObj != null) {
                forestStatsMap.put(forestName, statsObj);
            }
        }
    }
    
    static {
        ADLDAPConnector._log = LogFactory.getLog((Class)ADLDAPConnector.class);
    }
}
