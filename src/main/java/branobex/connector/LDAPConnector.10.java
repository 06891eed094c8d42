package branobex.connector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Lightweight generic LDAP connector supporting multiple LDAP platforms.
 */
public class LDAPConnector extends AbstractIQserviceConnector {

    private static Log log = LogFactory.getLog(branobex.connector.LDAPConnector.class);

    /**
     * The type of directory being managed.
     */
    protected String serverType = null;

    /**
     * Flag indicating that the target application is a multigroup application.
     */
    protected boolean isMultiGroupApp = false;

    /**
     * Flag indicating that application is linux.
     */
    protected boolean isPosixEnabledInOldConfig = false;

    /**
     * Flag indicating that application is nisNet.
     */
    protected boolean isNisNetEnabledInOldConfig = false;

    /**
     * Flag indicating that IQService is fetching group memberships.
     */
    protected boolean isFetchingGrpMemberships = false;

    /**
     * Array used to initialize a set of controls that asks for no returning attributes.
     */
    protected static String[] EMPTY_ARRAY = new String[0];

    /**
     * Holds the ldap context for each domain name specified for domain setting support
     */
    private Map<String, LdapContext> _domainSettingContextMapForMembership;

    /**
     * id for the request
     */
    Integer _requestID;

    /////////////////////////////////////////////////////////////////
    //
    // Group Membership
    //
    /////////////////////////////////////////////////////////////////

    /**
     * Returns a List of strings representing the groups to which the user belongs.
     * An LDAP search is performed to determine which groups contain the user
     * as a member.
     * 
     * return List of groups names to which the user belongs, or null if no there
     * are no matches. Group names are fully distinguished DNs.
     * 
     * @param identity
     *                  The identity to use in the filter when looking up  groups
     *                  that have this identity specified as a member.
     * @param searchString
     *                  search string for fetching groups,
     * @param groupObjectType
     *                  The group object class to be used as the filter when
     *                  looking up groups.
     * @param identityObjectClass
     *                  The object class of the identityName. This is needed to
     *                  query the specific group object class
     */
    protected List<String> getGroupMembership(String identity, String searchString,
                                              String groupObjectType, List<String> identityObjectClass)
            throws ConnectorException {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within getGroupMembership()");
        }
        //get groups membership DN
        String[] baseDNs = getGroupMembershipDNs(groupObjectType, identity, identityObjectClass);

        // Groups from all base DNs are appended in search order; nothing here removes a group
        // found under two base DNs.
        List<String> groups = new ArrayList<String>();
        //Search only when group membership search DNs were found
        if (!Util.isEmpty(baseDNs)) {

            // A missing or non-positive pageSize falls back to 500 entries per page. The value is
            // set once here and used for every paged request across all base DNs.
            setPageSize((getIntAttribute("pageSize") <= 0) ?
                    500 : getIntAttribute("pageSize"));

            // Upper bound on the paging loop for one base DN, 100 by default. See the check at the
            // end of the loop for how emptyPageCount is counted against it.
            int emptyEnumerationCount = getIntAttribute("maxEmptyEnumerationCount") > 0 ?
                    getIntAttribute("maxEmptyEnumerationCount") : 100;

            Map<String, LdapContext> domainSettingContextMap = null;
            // Defaults the object type so schema and search-control lookups never receive null.
            // After this, groupObjectType is never empty below.
            if (Util.isNullOrEmpty(groupObjectType)) {
                //Prevent NULL to be passed to getSchema - will return null if the schema name is null
                groupObjectType = "group";
            }

            Schema groupSchema = getSchema("group");
            //Fetch groupschema appropriately (it can be null if there is no group object type attribute)
            if (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig) {
                groupSchema = getSchema("group");
            } else {
                groupSchema = getSchema(groupObjectType);
            }

            // Without a group schema there is no native object type to build the membership filter
            // from, so the lookup fails outright.
            if (groupSchema == null) {
                throw new ConnectorException(_requestID + " Unable to find schema for " + groupObjectType + " objects. " +
                        "This is necessary to resolve a user's group membership.");
            }

            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Retrieved group schema");
            }

            LdapContext ldapContext = null;
            try {
                // Marks the membership search as running while search controls are fetched and
                // searches run; cleared in the finally below.
                isFetchingGrpMemberships = true;
                SearchControls ctls = getSearchControls("group", null);
                //Fetch search controls appropriately
                if (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig) {
                    ctls = getSearchControls("group", null);
                } else {
                    ctls = getSearchControls(groupObjectType, null);
                }

                //default group member attr name
                String attrName = "uniqueMember";

                //Override group member attribute if provided by user
                String override = null;
                // The member attribute comes from the group schema first, then from the
                // application attribute. Both are consulted only when an application with a group
                // schema exists; otherwise "uniqueMember" stays.
                if (getApplication() != null && getApplication().getGroupSchema() != null) {

                    override = getApplication().getGroupSchema()
                            .getStringAttributeValue("groupMemberAttribute");

                    if (Util.isNullOrEmpty(override)) {
                        override = getStringAttribute("groupMemberAttribute");
                    }
                }

                if (override != null) {
                    attrName = override;
                }

                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Group membership attribute: " + attrName);
                }
                // Don't need to return any group attributes, but do get
                // the DN of the matching group.
                ctls.setReturningAttributes(EMPTY_ARRAY);

                if ("AD".equalsIgnoreCase(serverType)) {
                    ctls.setReturningAttributes(new String[]{"distinguishedName"});
                }

                // Default to a full subtree search for group membership
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // A configured membership search scope only applies to single-group applications.
                // Multigroup applications always search the full subtree.
                if (!isMultiGroupApp) {
                    String groupScope = getStringAttribute("groupMemberSearchScope");
                    if (Util.getString(groupScope) != null) {
                        if (log.isDebugEnabled())
                            log.debug("Setting scope:" + groupScope);

                        ctls.setSearchScope(resolveScope(groupScope));
                    }
                }

                //In case of multigroup application we need to iterate object type to fetch it groups
                if (Util.isNotNullOrEmpty(groupObjectType) && isMultiGroupApp &&
                        !serverType.equalsIgnoreCase("AD")) {
                    if (getCurrenContainerIterator() != null &&
                            getCurrenContainerIterator()._multiGroupMembershipSearchFilter != null &&
                            !Util.isEmpty(getCurrenContainerIterator().get_multiGroupMembershipSearchFilter())) {
                        //Configure membership search filter for objecttype under iteration
                        String customeFilter = getCurrenContainerIterator()
                                ._multiGroupMembershipSearchFilter.get(groupObjectType);
                        if (Util.isNotNullOrEmpty(customeFilter)) {
                            searchString = getMultiGroupMembershipFilterString(identity, groupObjectType,
                                    attrName, customeFilter, searchString);
                        }
                    }
                } else {
                    if (getCurrenContainerIterator() != null &&
                            Util.isNotNullOrEmpty(getCurrenContainerIterator()._groupMembershipSearchFilter)) {
                        searchString = getCurrenContainerIterator().getGroupMembershipSearchFilter();
                        // For AD the member attribute is forced to "member" and the identity is
                        // filter-escaped. Other servers get the identity unescaped.
                        if (serverType.equalsIgnoreCase("AD")) {
                            attrName = "member";
                            searchString = getGroupMembershipFilterString(
                                    escapeLDAPSearchFilter(identity),
                                    groupSchema.getNativeObjectType(),
                                    attrName, searchString);
                        } else {
                            searchString = getGroupMembershipFilterString(identity,
                                    groupSchema.getNativeObjectType(), attrName,
                                    searchString);
                        }
                    }

                    // Falls back to the plain membership filter when neither the caller nor the
                    // container iterator supplied one.
                    if (searchString == null) {
                        if (serverType.equalsIgnoreCase("AD")) {
                            searchString = getGroupMembershipFilterString(
                                    escapeLDAPSearchFilter(identity),
                                    groupSchema.getNativeObjectType(), attrName);
                        } else {
                            searchString = getGroupMembershipFilterString(identity,
                                    groupSchema.getNativeObjectType(), attrName);
                        }
                    }
                }

                if (!Util.isEmpty(baseDNs)) {
                    // Remove case-insensitive duplicate base DNs
                    List<String> baseDNsList = new ArrayList<String>(Arrays.asList(baseDNs));
                    // Case-insensitive TreeSet: base DNs differing only in case collapse to the
                    // first one seen. For example, "OU=G,DC=x" and "ou=g,dc=x" give one search.
                    // The resulting order is case-insensitively sorted, not the configured order.
                    Set<String> baseDNsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    baseDNsSet.addAll(baseDNsList);
                    baseDNsList = new ArrayList<String>(baseDNsSet);
                    baseDNs = (String[]) baseDNsList.toArray(new String[baseDNsList.size()]);
                }

                //BASE DNs
                if (log.isDebugEnabled())
                    log.debug(_requestID + " Search string: " + searchString);

                for (String baseDN : baseDNs) {

                    //Without a container iterator use the membership filter configured for the base DN
                    if (getCurrenContainerIterator() == null) {
                        if (serverType.equalsIgnoreCase("AD")) {
                            if (searchString == null) {
                                String configGroupMemberFilter = getGroupMembershipFilterString(baseDN);
                                if (Util.isNotNullOrEmpty(configGroupMemberFilter)) {
                                    attrName = "member";
                                    searchString = getGroupMembershipFilterString(
                                            escapeLDAPSearchFilter(identity),
                                            groupSchema.getNativeObjectType(),
                                            attrName, configGroupMemberFilter);
                                }
                            }
                        } else {
                            String configGroupMemberFilter = getGroupMembershipFilterString(baseDN);
                            if (Util.isNotNullOrEmpty(configGroupMemberFilter)) {
                                searchString = getGroupMembershipFilterString(identity,
                                        groupSchema.getNativeObjectType(), attrName,
                                        configGroupMemberFilter);
                            }
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " Searching in base: " + baseDN);
                        log.debug(_requestID + " Search: " + searchString + " dn: " + baseDN);
                    }

                    //For domain setting support retrieve ldap context for membership
                    if (isDomainSettingDefined()) {
                        // With domain settings, each base DN gets the context of its own domain
                        // from the membership map, replacing the context of the previous base DN.
                        ldapContext = getContextFromMembershipContextMap(baseDN);
                    }

                    // Without domain settings the context from the previous base DN is kept. One
                    // connection then serves all base DNs.
                    if (ldapContext == null) {
                        //Get an ldap context for use in the loop below
                        ldapContext = getMembershipConnection();
                    }

                    if (ldapContext == null) {
                        try {
                            ldapContext = getMembershipConnection();
                        } catch (ConnectorException e) {
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " Caught ConnectorException in getGroupMembership: " + baseDN + " " + e.getMessage());
                            }
                            throw new RuntimeException(_requestID + " Could not bind to: " + baseDN + " " + e.getMessage());
                        }
                    }

                    // Paging support is probed at most once per base DN and the answer is kept
                    // across reconnects. null means it has not been probed yet.
                    Boolean isPageControlFound = null;
                    // The composite name is built once per base DN with the context of that
                    // moment, and reused after any reconnect.
                    CompositeName name = getCompositeName(baseDN, ldapContext);

                    NamingEnumeration<SearchResult> results = null;
                    // The cookie starts null for the first page and survives a reconnect. A
                    // retried request therefore asks for the page after the last one read, not the
                    // first page again.
                    byte[] cookie = null;
                    boolean hasMore = false;
                    int emptyPageCount = 0;
                    while (true) {

                        try {
                            if (ldapContext != null) {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }

                                if (isPageControlFound != null && isPageControlFound) {
                                    // Critical paging control: the server must either page the
                                    // result or refuse the search. It is only sent when the probe
                                    // found paging supported.
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);
                            }
                        } catch (CommunicationException ce) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Caught  CommunicationException in getGroupMembership: "
                                        + ce.getMessage());
                            }

                            //Create contxt again
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found CommunicationException: " + "Creating ldap context again");
                            }
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            // The failed context is closed before the replacement takes its place,
                            // so only one context per base DN stays open.
                            closeContext(ldapContext);
                            ldapContext = null;
                            // Plain connect() is only a fallback without domain settings. With
                            // them, a domain that cannot be reached rethrows the original
                            // exception.
                            if (tempLdapContext == null && !isDomainSettingDefined()) {
                                //create ldap context again and store
                                tempLdapContext = connect();
                            }
                            // If even after retry it is not possible the throw the
                            // existing exception
                            if (tempLdapContext == null) {
                                throw ce;
                            }
                            ldapContext = tempLdapContext;

                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            // The new context replaces the map entry for the domain, so later base
                            // DNs or nested lookups in the same domain reuse it.
                            getDomainSettingContextMapForMembership().put(domainDN, ldapContext);

                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }

                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception excp) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
                            }
                        } catch (ServiceUnavailableException ce) {
                            // Socket is closed, try creating new one and retry
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Caught ServiceUnavailableException while trying to read from : " +
                                        name + " - " + getURLFromContext(ldapContext) + " - " + ce.getMessage(), ce);
                            }

                            //Create context again
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            closeContext(ldapContext);
                            ldapContext = null;

                            if (tempLdapContext == null) {
                                //Not able to create either bad connection
                                throw ce;
                            }
                            ldapContext = tempLdapContext;
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }

                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Successfully connected after retry.");
                            }
                        } catch (NoInitialContextException ce) {
                            //Retry with a new connection
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Caught NoInitialContextException in " +
                                        "getGroupMembership: " + ce.getMessage(), ce);

                            // get a new connection
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            closeContext(ldapContext);
                            ldapContext = null;
                            if (tempLdapContext == null) {
                                //Not able to create either bad connection
                                throw ce;
                            }
                            ldapContext = tempLdapContext;
                            if (ldapContext == null) {
                                throw ce;
                            }
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }
                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Successfully connected after retry.");
                            }
                        } catch (OperationNotSupportedException ex) {
                            //Search Operation not supported
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " Caught Exception: " + ex.getMessage()
                                        + " during fetching the group membership for " + identity);
                            }
                        } catch (InvalidSearchFilterException ex) {
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " Exception while reading from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " for group type : " + groupObjectType + " reason is : " + ex.getMessage());
                            }
                            throw new RuntimeException("Exception : " + ex.getMessage() + ". Please check " +
                                    "configuration of group schema :" + groupObjectType);
                        } catch (NullPointerException ne) {
                            if (log.isDebugEnabled())
                                log.debug("Caught NullPointerException in getGroupMembership " +
                                        "for setRequestControls: " + ne.getMessage(), ne);

                            // get a new connection
                            ldapContext = null;
                            LdapContext tempLdapContext = createContextForDN(baseDN);

                            if (tempLdapContext == null) {
                                throw ne;
                            }
                            ldapContext = tempLdapContext;
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            getDomainSettingContextMapForMembership().put(baseDN, ldapContext);

                            try {
                                // This retry path sends the paging control as non-critical and
                                // without probing. A server that cannot page may then answer the
                                // search in one unpaged result.
                                ldapContext.setRequestControls(
                                        new Control[]{new PagedResultsControl(getPageSize(), cookie, false)});
                                results = search(ldapContext, name, searchString, ctls);
                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error("Failed to read from : " + name + " - "
                                            + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException("Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Successfully connected after retry.");
                            }
                        } catch (Exception e) {
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Exception in reading from : " + name + " - " +
                                        getURLFromContext(ldapContext) + " - " + e.getMessage(), e);
                            if (!shouldRetry(e, null, null)) {
                                throw new RuntimeException(_requestID + " Exception in reading changes for : "
                                        + name + " - " + getURLFromContext(ldapContext) + " - " + e.getMessage(), e);
                            }

                            if (log.isDebugEnabled())
                                log.debug(_requestID + " Retrying connection");

                            // get a new connection
                            LdapContext tempLdapContext = createContextForDN(baseDN);
                            closeContext(ldapContext);
                            ldapContext = null;
                            if (tempLdapContext == null) {
                                //Not able to create either bad connection
                                throw new RuntimeException(_requestID + " Create LdapContext returned null ", e);
                            }
                            ldapContext = tempLdapContext;
                            //For domain setting support set the created ldapcontext to
                            //map will be usefull if there is nested group
                            String domainDN = getDomainDNFromSearchDN(baseDN);
                            getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
                            try {
                                if (isPageControlFound == null) {
                                    isPageControlFound = isPagingSupported(ldapContext);
                                }
                                if (isPageControlFound != null && isPageControlFound) {
                                    ldapContext.setRequestControls(
                                            new Control[]{new PagedResultsControl(getPageSize(), cookie, true)});
                                }
                                results = search(ldapContext, name, searchString, ctls);

                            } catch (Exception ex) {
                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Failed to read from : " + name
                                            + " - " + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                                }
                                throw new RuntimeException(_requestID + " Failed to read from : " + name + " - "
                                        + getURLFromContext(ldapContext) + " - " + ex.getMessage(), ex);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Successfully connected after retry.");
                            }
                        }
                        if (log.isDebugEnabled())
                            log.debug(_requestID + " Completed search");

                        if (results != null) {
                            // emptyPageCount is reset by every entry read. So it only grows across
                            // pages that end with a cookie and yield nothing after the last entry
                            // seen. With the default of 100, a base DN that keeps returning
                            // cookies for empty pages stops after 100 increments; the first page
                            // to yield entries counts as 1.
                            while (hasMore = hasMore(results)) {
                                emptyPageCount = 0;  // reset
                                SearchResult sr = results.next();
                                String dn = sr.getNameInNamespace();
                                if (log.isDebugEnabled())
                                    log.debug(_requestID + " Found group:" + dn);

                                if (dn != null) {
                                    // Returned group DNs have spaces removed without changing
                                    // case. Hex escapes for the configured characters are turned
                                    // back into those characters.
                                    dn = removeSpacesFromDNWithoutCaseChange(dn);
                                    groups.add(replaceHexToChar(dn, getCharactersToEscapeList()));
                                }
                            }

                            if (!hasMore) {
                                // Response controls are only read after the current enumeration is
                                // exhausted, since the paging cookie arrives with the end of the
                                // page.
                                Control[] controls = ldapContext.getResponseControls();
                                if (controls != null) {
                                    for (int i = 0; i < controls.length; i++) {
                                        if (controls[i] instanceof PagedResultsResponseControl) {
                                            if (log.isDebugEnabled())
                                                log.debug(_requestID + " Paged result response control " +
                                                        "found in get user group membership");

                                            PagedResultsResponseControl pageResultResponseCtrl =
                                                    (PagedResultsResponseControl) controls[i];

                                            cookie = pageResultResponseCtrl.getCookie();
                                            if (cookie != null) {
                                                if (log.isDebugEnabled()) {
                                                    log.debug(_requestID + " Page response control returned non null cookie");
                                                }
                                                hasMore = true;
                                                emptyPageCount++;
                                            } else {
                                                if (log.isDebugEnabled()) {
                                                    log.debug(_requestID + " Page response control returned null cookie.");
                                                }
                                                // A null cookie means the server has no further
                                                // pages for this base DN.
                                                hasMore = false;
                                            }
                                        }
                                    } // for
                                } else {
                                    if (log.isDebugEnabled())
                                        log.debug("No response control  found.");
                                    // No response controls means the result was not paged, so this
                                    // base DN is complete.
                                    hasMore = false;
                                }
                            }
                        } else {
                            // No search results, continue with the next dn
                            if (log.isDebugEnabled())
                                log.debug(_requestID + " No groups found for  " + identity + " in " + baseDN);
                            // A null result, for example after an unsupported operation, ends this
                            // base DN and goes on with the next.
                            hasMore = false;
                        }
                        if (emptyPageCount > 1) {
                            if (log.isDebugEnabled()) {
                                log.debug("Empty page count: " + emptyPageCount);
                            }
                        }

                        // Leaves the page loop when the server sent no cookie, or after too many
                        // cookie-bearing pages in a row without entries. Either way the loop moves
                        // on to the next base DN with the groups gathered so far.
                        if (!hasMore || emptyPageCount >= emptyEnumerationCount) {
                            break;
                        }
                    }
                }
            } catch (NamingException e) {
                throw new ConnectorException(e);
            } finally {
                // Reset in finally so the flag is cleared on every exit, including the
                // RuntimeExceptions thrown above.
                isFetchingGrpMemberships = false;
            }
        } else {
            if (log.isDebugEnabled())
                log.debug(_requestID + " No group memberserch DN found which requires explicit membership search");
        }

        if (log.isDebugEnabled())
            log.debug(_requestID + " Exiting getGroupMembership()");

        // An empty result is returned as null, as documented, including when no membership DNs
        // were found.
        return (groups.isEmpty() ? null : groups);
    }

    /**
     * Retrieve domain settings ldap context corresponding to per domain policy baseDN
     * configured under domainsetting with group membership attribute
     * @param baseDN
     *              DN of the group
     */
    public LdapContext getContextFromMembershipContextMap(String baseDN) throws ConnectorException {
        // Looks up, or creates and caches, the membership context for the domain of a base DN. A
        // cached context is returned as is.
        LdapContext ldapContext = null;
        if (!Util.isEmpty(getDomainSettingContextMapForMembership())) {
            ldapContext = getContextForDN(getDomainSettingContextMapForMembership(), baseDN);
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Getting the context from MembershipContextMap");
            }
        }
        // The domain DN has spaces removed so map keys match regardless of spacing; case is kept.
        String domainDN = removeSpacesFromDNWithoutCaseChange(getDomainDNFromSearchDN(baseDN));
        if (ldapContext == null) {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Creating context for membership search for baseDN: " + baseDN);
            }
            // A new context is created for the domain, not for the base DN itself, so all base DNs
            // of one domain share it.
            ldapContext = createContextForDN(domainDN);
            if (getDomainSettingContextMapForMembership() == null) {
                // The map is created lazily on the first miss. A Hashtable accepts neither null
                // keys nor null values, so a null context from createContextForDN makes the put
                // below throw NullPointerException.
                setDomainSettingContextMapForMembership(new Hashtable<String, LdapContext>());
            }
            // A null domain DN is not stored, since the map cannot take a null key; the created
            // context is still returned.
            if (domainDN != null) {
                _domainSettingContextMapForMembership.put(domainDN, ldapContext);

                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Storing the contextin  MembershipContextMap for :" + domainDN);
                }
            }
        }
        return ldapContext;
    }
}
