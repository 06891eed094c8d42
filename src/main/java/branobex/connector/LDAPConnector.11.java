package branobex.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.activedirectory.ConnectionManager;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {

    /** Commons logger. **/
    private static Log log = LogFactory.getLog(LDAPConnector.class);


    /* Type of LDAP server. */
    protected String serverType = null;

    protected boolean isMultiGroupApp = false;

    protected boolean grpAggrInTwoPhaseDelta = false;

    private Boolean _disableConnectionPooling;

    Integer _requestID; // Used for connecting log entries

    /**
     * Utility method to determine if paging is supported by this connected LDAP server.
     *
     * @return Boolean
     */
    public Boolean isPagingSupported(LdapContext ldapContext) throws Exception {
        Boolean isPagingSupported = null;
        Set<String> supportedControls = null;

        // Active Directory is always treated as supporting paging, without querying the server;
        // every other server type is asked for its supported controls.
        if ("AD".equalsIgnoreCase(serverType)) {
            isPagingSupported = true;
            if (log.isDebugEnabled()) {
                log.debug("AD - Paging control support set to true.");
            }

        } else {
            try {
                // Get all the controls
                supportedControls = getSupportedControls(ldapContext);
                // The OID checked here is the simple paged results control. A missing or empty
                // control set yields false, so this method returns true or false and never null.
                if (supportedControls != null &&
                        supportedControls.contains("1.2.840.113556.1.4.319")) {
                    if (log.isDebugEnabled()) {
                        log.debug("Paging control found.");
                    }
                    isPagingSupported = true;
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Server doesn't have paging control.");
                    }
                    isPagingSupported = false;
                }
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error occurred in isPagingSupported.", ex);
                }
                // getSupportedControls wraps failures in ConnectorException. Rethrowing the cause
                // hands callers the underlying naming exception instead of the wrapper.
                if (ex.getCause() != null) {
                    throw (Exception) ex.getCause();
                } else {
                    throw ex;
                }
            }
        }
        return isPagingSupported;
    }

    /** Returns the provider URL of the given context. **/
    public String getURLFromContext(LdapContext ctx) {
        // A null context or a failure while reading the environment returns "". A context whose
        // environment lacks the provider URL returns null.
        String strURL="";
        if(ctx!=null)
        {
            try {
                final Hashtable<String, Object> env = (Hashtable<String, Object>)ctx.getEnvironment();
                strURL = (String)env.get("java.naming.provider.url");
            } catch (Exception e) {
                if(log.isErrorEnabled())
                    log.error(_requestID + " Exception during getURLFromContext : " , e);
            }
        }
        return strURL;
    }

    /**
     * Method return host for Context; none by default.
     * @param ldapContext
     * @return
     */
    public String getHostFromContext(LdapContext ldapContext) {

        return null;

    }

    // Incase of Multiple domain feature is ON, Each context associated with domain
    public void closeContextForDomains(Map<String, LdapContext> domainSettingContextMap) {
        // The map is cleared in every case, including when a close throws, so it never keeps
        // references to contexts after this call.
        if (domainSettingContextMap != null && !domainSettingContextMap.isEmpty()) {
            try {
                for (Map.Entry<String, LdapContext> entry : domainSettingContextMap.entrySet()) {
                    LdapContext ldapContext = entry.getValue();
                    ConnectionManager.closeContext(ldapContext);
                    ldapContext = null;
                }
            } catch(Exception e) {
                if (log.isErrorEnabled())
                    log.error(_requestID + " " + e.getMessage(), e);
            } finally {
                domainSettingContextMap.clear();
            }
        }
    }

    /**
     * Close a context quietly.
     *
     * @param ldapContext The context to close.
     */
    public void closeContext(DirContext ldapContext) {
        // Exceptions from closing are only logged as warnings, so this method does not throw.
        if (ldapContext != null) {
            try {
                if (ldapContext instanceof LdapContext) {
                    LdapContext ldap = (LdapContext) ldapContext;
                    ldap.setRequestControls(null);
                }
                ldapContext.close();
                if (log.isDebugEnabled())
                    log.debug(_requestID + " Closed LDAP context");
            } catch (NoInitialContextException nice) {
                if (log.isWarnEnabled())
                    log.warn(_requestID + " Exception occured while closing context - " + nice.getMessage());
            } catch (Exception e) {
                if (log.isWarnEnabled())
                    log.warn(_requestID + " Exception occured while closing context - " + e.getMessage());
            } finally {
                // This only clears the local parameter. The caller's reference is unchanged.
                ldapContext = null;
            }
        }
    }

    /**
     * Checks whether the enumeration has more elements, using
     * hasMoreElements() when the useHasMoreElements setting is on.
     *
     * @param enumeration
     * @return
     * @throws NamingException
     */
    public boolean hasMore(NamingEnumeration enumeration)
            throws NamingException
    {
        boolean hasMore = false;

        // The setting is read on every call, so a configuration change takes effect on the next
        // check.
        boolean useHasMoreElements = getBooleanAttribute("useHasMoreElements");

        // A null enumeration is reported as exhausted rather than throwing, so loops over missing
        // results simply end.
        if (enumeration == null) {
            if (log.isErrorEnabled())
                log.error(_requestID + " hasMore encountered a null enumeration");
            return false;
        }

        if (useHasMoreElements) {
            hasMore = enumeration.hasMoreElements();
        } else {
            hasMore = enumeration.hasMore();
        }
        return hasMore;
    }

    /**
     * LDAP modifications will balk on some characters.
     * @param filter
     * @return filter string
     */

    public String encodeFilterString(String filter) {
        // Each filter metacharacter is replaced by a backslash and its two-digit hex code in one
        // pass, so an inserted backslash is never escaped again. For example, a*(b) becomes
        // a\2a\28b\29. An empty input gives an empty result.
        StringBuffer sb = new StringBuffer();
        char[] chars = filter.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];

            if (ch == '\\') {
                sb.append("\\5c");
            } else if (ch == ')') {
                sb.append("\\29");
            } else if (ch == '(') {
                sb.append("\\28");
            } else if (ch == '*') {
                sb.append("\\2a");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Tries to close the enumeration, catching any exceptions that might occur.
     *
     * @param enumeration
     */
    protected void closeEnumeration(NamingEnumeration enumeration) {
        try {
            if (enumeration != null) {
                enumeration.close();
                enumeration = null;
            }
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(_requestID + " " + e.getMessage(), e);
        }
    }

    protected void disableConnectionPooling() {
        // Once this is called, pooling stays disabled for this instance and the disablePooling
        // setting is no longer consulted.
        _disableConnectionPooling = new Boolean(true);
    }

    protected boolean isConnectionPoolingDisabled() {

        boolean disabled = false;

        // An internally set value overrides the configured setting
        if (_disableConnectionPooling != null) {
            disabled = _disableConnectionPooling.booleanValue();
        } else {
            disabled = getBooleanAttribute("disablePooling");
        }

        return disabled;
    }

    /**
	 * Since baseDN or DN can contains slash (/) and/ or back slash(\), it is added
	 * as a single component so these characters are not parsed.
	 *
	 * @param baseDN
	 * @return
	 * @throws InvalidNameException
	 */
	protected CompositeName getCompositeName(String baseDN) throws InvalidNameException {
		// A null or empty baseDN leaves the name with no components, which refers to the context
		// itself. Otherwise the whole DN is one component, so a DN such as cn=a/b,dc=x is not
		// split at the slash.
		CompositeName name = new CompositeName();
		if (Util.getString(baseDN) != null) {
		   name.add(baseDN);
	   }

		return name;
	}

    /**
     *
     * Builds a composite name holding the base DN as a single component.
     *
     * @param baseDN
     * @param ctx
     * @return
     * @throws InvalidNameException
     */
    public CompositeName getCompositeName(String baseDN, LdapContext ctx)
            throws InvalidNameException {
        if (log.isDebugEnabled()) {
            log.debug(_requestID + " baseDN : " + baseDN);
        }
        // This builds the same name as the single-argument form, with debug logging of the DN
        // added.
        CompositeName name = new CompositeName();
        if (Util.getString(baseDN) != null) {
            name.add(baseDN);
        }
        return name;
    }

    /**
     * Clones and return new dir context
     * @param dirContext
     * @throws Exception
     */
    protected DirContext getNewInstance(DirContext dirContext) throws Exception {

        // newInstance(null) gives a separate context with no request controls, so controls on the
        // caller's context are untouched. The caller must close the copy.
        return (dirContext != null) ? ((LdapContext)dirContext).newInstance(null) : null;

    }

    /**
     * Retrieve set of supported controls from a directory.
     * Leaves DirContext Object opened.
     *
     * @param dirContext
     * @return
     * @throws ConnectorException
     */
    protected Set<String> getSupportedControls(DirContext dirContext)
            throws ConnectorException {
        return getSupportedControls(dirContext, true);
    }

    /**
     * Retrieve set of supported controls from a directory.
     * Leaves DirContext Object opened.
     *
     * @param dirContext
     * @param printLog
     * @return
     * @throws ConnectorException
     */
    protected Set<String> getSupportedControls(DirContext dirContext, boolean printLog)
            throws ConnectorException {
        // A server that does not return the attribute yields an empty set, never null.
        Set<String> set = new HashSet<>();

        LdapContext ctx = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Within getSupportedControls()");
            }
            // The query runs on a copy that is closed in the finally block, which leaves the
            // caller's context open and unchanged.
            ctx = (LdapContext) getNewInstance(dirContext);

            // The empty name addresses the server's root entry, where the supported controls are
            // listed.
            Attributes attrs = ctx.getAttributes("", new String[] { "supportedcontrol" });
            Attribute attr = attrs.get("supportedcontrol");
            if (attr != null) {
                // collect the control OIDs
                NamingEnumeration values = attr.getAll();

                while (hasMore(values)) {
                    Object value = values.next();
                    if (value != null) {
                        String valueString = value.toString();
                        if (valueString != null) { 
                            set.add(valueString);
                        }
                    }
                }

                if (printLog && log.isInfoEnabled()) {
                    log.info(_requestID + " Found supported control:" +
                              set.toString());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " " + "supportedcontrol" + " was not found.");
                }
            }
        } catch (OperationNotSupportedException e) {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Caught OperationNotSupportedException: in getSupportedControls" + e.getMessage(), e);
            }

            // For Tivoli, an unsupported operation here is reported as a permission problem, with
            // a suggestion key pointing at the user's privileges and the search DN.
            if (serverType.equalsIgnoreCase("Tivoli")) {
                InsufficientPermissionException ex = new InsufficientPermissionException(e);
                ex.setDetailedError(e.getMessage());
                ex.setPossibleSuggestion("ldap_error_suggestion_aggregation_user_privilege_and_provide_valid_search_dn");
                throw ex;
            }
            throw new ConnectorException(e.getMessage(), null, e);
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), null, e);
        } finally {
            closeContext(ctx);
            ctx = null;
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting getSupportedControls()");
        }

        return set;
    }

    /**
     * Class to handle the iteration of LDAP searches across multiple search bases.
     */
    public class LDAPIterator extends AbstractObjectIterator<ResourceObject> {
        protected LdapContext _ctx;
        protected Map<String,Object> _options;
        protected Filter _filter;

        protected Stack<ContainerIterator> _iterators;
        public  ContainerIterator _currentIterator;
        protected StringBuilder _aggErrors = null;
        protected int errorCount = 0;

        public LDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> ops) {
            super(schema);
            _ctx = ctx;
            _filter = filter;
            _options = ops;
            _iterators = new Stack<ContainerIterator>();
        }

        public void init(String partitionCtx) throws ConnectorException {
            try {

                if (log.isDebugEnabled())
                    log.debug(_requestID + " Initializing LDAPIterator object");

                // Only the exact string "true" turns this on. The value is stored on the enclosing
                // connector, not on the iterator.
                grpAggrInTwoPhaseDelta = (Util.get(_options, "twoPhaseDeltaAgg") != null && ((String)Util.get(_options, "twoPhaseDeltaAgg")).equals("true"));

                // Multi-group applications use their own initialization path unless the server is
                // Active Directory.
                if (isMultiGroupApp && !serverType.equals("AD")) {

                    if (log.isDebugEnabled())
                        log.debug(_requestID + " Calling multiGroupInit to initialise multigroup containerIterator Objects");

                    multiGroupInit(partitionCtx);
                } else {
                    String groupMembershipSearchDNs = null;
                    String groupMembershipSearchFilter = null;
                    String filterStr = null;

                    if (_filter == null) {
                        // See if we have an explicit iterator filter
                        filterStr = (String)getSchemaConfig(_schema, "iterateSearchFilter");

                        if (filterStr == null) {
                            //Determine if native object type is specified and generate proper DN filter
                            String nativeType = _schema.getNativeObjectType();
                            if (!Util.isNotNullOrEmpty(nativeType)) {
                                if (log.isDebugEnabled())
                                    log.debug(_requestID + " Unable to generate search string because native type is null");
                                throw new ConnectorException(" Unable to generate search string because native type is null.", null, null);
                            }

                            filterStr = buildDefaultFilterString(nativeType);
                        }

                    } else {
                        LDAPSearchFilterVisitor filterVisitor = new LDAPSearchFilterVisitor();
                        try {
                            _filter.accept(filterVisitor);
                        } catch (GeneralException e) {
                            throw new ConnectorException(e.getMessage(), null, e);
                        }

                        filterStr = filterVisitor.getStringValue();
                    }

                    SearchControls ctls = getSearchControls(_schema.getObjectType(), _options);
                    // This application-level value is only a starting point. Each container below
                    // replaces it with its own primaryGroupSearchDN entry, including when that
                    // entry is null.
                    String primaryGroupSearchDn = getStringAttribute("primaryGroupSearchDN");     //Check for primary group search dn in application configuration

                    //Determine if multiple base DNs specified - may be legacy searchDN
                    //or multiple groupsearchDN for use with group aggregation
                    List<Map<String,Object>> baseDns = getSearchDNs();

                    if (baseDns != null && log.isInfoEnabled() && baseDns.size() > 1) {
                        log.info(_requestID + " Mulitiple searchDNs found :");
                    }


                    if(Util.size(baseDns) > 0) {
                        Set<String> searchContainerSet = new HashSet<String>();

                        if (log.isDebugEnabled())
                            log.debug(_requestID + " Building iterator objects for multiple search DNs");

                        // The stack is rebuilt here, so repeated init calls do not accumulate
                        // iterators from earlier runs.
                        _iterators = new Stack<ContainerIterator>();

                        for (Map<String, Object> settings : baseDns) {

                            ContainerIterator containerIter;

                            String dn = ((String) settings.get("searchDN"));
                            // RACF servers rewrite a non-empty DN according to the schema's object
                            // type before it is used.
                            if (serverType.equalsIgnoreCase("RACFLDAP") &&
                                    Util.isNotNullOrEmpty(dn)) {
                                dn = getRACFSearchDN(dn, _schema.getObjectType());
                            }

                            // See if we have an explicit iterator filter
                            String mapFilterStr = "";
                            String iterateFilter = (String) settings.get("iterateSearchFilter");
                            // Without a caller filter, each container may use its own
                            // iterateSearchFilter. With a caller filter, every container uses that
                            // filter.
                            if (_filter == null) {
                                // if no filter, use this container's iterator filter
                                // or the global filter we generated earlier
                                if (Util.isNotNullOrEmpty(iterateFilter)) {
                                    mapFilterStr = iterateFilter;
                                } else {
                                    mapFilterStr = filterStr;
                                }
                            } else {
                                // With a filter, each container is searched only once
                                if (searchContainerSet.contains(dn.toLowerCase())) {
                                    continue;
                                } else {
                                    searchContainerSet.add(dn.toLowerCase());
                                    mapFilterStr = filterStr;
                                }
                            }

                            // Per-container primary group and group membership settings
                            primaryGroupSearchDn = (String)settings.get("primaryGroupSearchDN");
                            groupMembershipSearchDNs = (String)settings.get("groupMembershipSearchDN");
                            groupMembershipSearchFilter = (String)settings.get("groupMemberFilterString");

                            if (log.isInfoEnabled()) {
                                if (dn != null) {
                                    log.info(_requestID + " Multiple searchDNs-searchDN : " + dn);
                                }
                                if (iterateFilter != null) {
                                    log.info(_requestID + " Multiple searchDNs-iterateFilter : " + iterateFilter);
                                }
                                if (mapFilterStr != null) {
                                    log.info(_requestID + " Multiple searchDNs-mapFilterStr : " + mapFilterStr);
                                }
                                if (primaryGroupSearchDn != null) {
                                    log.info(_requestID + " Multiple searchDNs-primaryGroupSearchDn : " + primaryGroupSearchDn);
                                }
                                if (groupMembershipSearchDNs != null) {
                                    log.info(_requestID + " Multiple searchDNs-groupMembershipSearchDNs : " + groupMembershipSearchDNs);
                                }
                                if (groupMembershipSearchFilter != null) {
                                    log.info(_requestID + " Multiple searchDNs-groupMembershipSearchFilter : " + groupMembershipSearchFilter);
                                }
                            }

                            // A searchScope entry overrides the default scope for this container
                            // only.
                            String scope = (String) settings.get("searchScope");
                            SearchControls controls  = getSearchControls(_schema.getObjectType(), _options);
                            if(scope != null) {
                                controls = getSearchControls(_schema.getObjectType(), _options);
                                controls.setSearchScope(resolveScope(scope));
                            }

                            containerIter = new ContainerIterator(_schema, _ctx, dn, mapFilterStr, controls);
                            if(primaryGroupSearchDn != null) {
                                containerIter.setPrimaryGroupSearchDn(primaryGroupSearchDn);
                            }

                            if (Util.isNotNullOrEmpty(groupMembershipSearchDNs)) {
                                containerIter.setGroupMembershipSearchDN(groupMembershipSearchDNs);
                            }

                            if (Util.isNotNullOrEmpty(groupMembershipSearchFilter)) {
                                containerIter.setGroupMembershipSearchFilter(groupMembershipSearchFilter);
                            }

                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Inserted Containeriterator object for " + dn + ";filter:" + mapFilterStr);
                            }
                            // Without a partition context every container is iterated,
                            // otherwise only the container matching the partition
                            if (Util.isNullOrEmpty(partitionCtx)) {
                                _iterators.push(containerIter);
                            } else {
                                // The partition match ignores case. At most one container is
                                // pushed, and the loop stops at the first match.
                                if (partitionCtx.equalsIgnoreCase(getPartitionContext(dn, mapFilterStr))) {
                                    _iterators.push(containerIter); // this will be only one element in stack
                                    break;
                                }
                            }
                        }
                    }

                    // An empty stack, for example when no container matches the partition, fails
                    // initialization. The GeneralException is wrapped as a ConnectorException by
                    // the handler below.
                    if (_iterators.empty()) {
                        throw new GeneralException(_requestID + " No containers specified to iterate.");
                    }

                }
            } catch (IOException i) {
                throw new ConnectorException(i.getMessage(), null, i);

            } catch (NamingException e) {
                throw new ConnectorException(e.getMessage(), null, e);
            } catch (GeneralException e) {
                throw new ConnectorException(e.getMessage(), null, e);
            }
        }

        protected List<Map<String,Object>> getSearchDNs() throws ConnectorException, GeneralException {
            // A null schema returns null rather than an empty list.
            List<Map<String,Object>> searchDNs = null;

            if (_schema != null) {
                if (_schema.getObjectType().equalsIgnoreCase("account")) {
                    searchDNs = (List<Map<String,Object>>)getSchemaConfig(_schema, "searchDNs");
                    // For accounts, an empty schema searchDNs list falls back to one entry made
                    // from the base DN and the application-level primaryGroupSearchDN.
                    if(Util.isEmpty(searchDNs)) {
                        searchDNs = new ArrayList<Map<String,Object>>();

                        Map<String, Object> settings = new HashMap<String, Object>();
                        settings.put("searchDN", getBaseDN(_schema));
                        settings.put("primaryGroupSearchDN", getStringAttribute("primaryGroupSearchDN"));
                        searchDNs.add(settings);
                    }
                } else {
                    //Check for group.searchDNs
                    searchDNs = (List<Map<String,Object>>) getAttribute("group.searchDNs");
                    if(Util.isEmpty(searchDNs)) {
                        //we would like to make sure if groupsearchDNs is available
                        searchDNs = (List<Map<String,Object>>)getAttribute("groupsearchDNs");
                        if(Util.isEmpty(searchDNs)) {
                            //determine if group DN is specified - newer configurations may support specifying
                            //a separate group DN and account DN.  Use legacy attribute as fallback
                            String searchDN = getStringAttribute("group.searchDN");
                            if (Util.isEmpty(searchDN)) {
                                searchDN = getStringAttribute("groupsearchDN");
                                if (Util.isEmpty(searchDN)) {
                                    searchDNs = (List<Map<String,Object>>)getAttribute("searchDNs");
                                    if(Util.isEmpty(searchDNs)) {
                                        // When none of the earlier sources is set, this throws if
                                        // searchDN is also absent.
                                        searchDN = getRequiredStringAttribute("searchDN");
                                    }
                                }
                            }

                            // A searchDNs list found above is used as it is. Only a single DN is
                            // wrapped into a one-entry list, without a primaryGroupSearchDN.
                            if(Util.isEmpty(searchDNs)) {
                                searchDNs = new ArrayList<Map<String,Object>>();
                                Map<String, Object> settings = new HashMap<String, Object>();
                                settings.put("searchDN", searchDN);
                                searchDNs.add(settings);
                            }
                        }

                    }
                }
            }

            return searchDNs;
        }

    }
}
