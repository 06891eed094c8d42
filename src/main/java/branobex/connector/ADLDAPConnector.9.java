package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ActiveDirectoryMembershipCache;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Active Directory variant of the LDAP connector. It resolves primary group and tokenGroups SIDs
 * to group DNs, always fetches the userAccountControl attributes, and reuses per-domain contexts
 * when checking whether an object is inside a configured search container.
 */
public class ADLDAPConnector extends LDAPConnector {

    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    public static String ATTR_DN                  = "distinguishedName";

    public static String ATTR_ACCESS_CONTROL          = "userAccountControl";
    public static String ATTR_ACCESS_CONTROL_COMPUTED = "msds-user-account-control-computed";
    public static String ATTR_TOKEN_GROUPS        = "tokenGroups";

    // map to hold primary group DNs for a SID value
    Map<String, Set<String>> _primaryGroupMapSID = new HashMap<String, Set<String>>();

    /**
     * Contexts used by isObjectPresent, keyed by domain DN. An entry is replaced with a fresh
     * context after a reconnect, so later checks for that domain reuse the new one.
     */
    Map<String, LdapContext> _filterCheckdomainContextMap = new HashMap<String, LdapContext>();
    /**
     * Single shared context for isObjectPresent when no per-domain context exists. It is created
     * by connect() at most once, unless a retry replaces it.
     */
    LdapContext _filterContext = null;

    /**
     * The three static filter lists are built lazily on first use and shared by every connector
     * instance. Changing a returned list changes it for all callers.
     */
    private static List<String> _userAttrFilters = null;
    private static List<String> _groupAttrFilters = null;
    private static List<String> _configAttrFilters = null;

    /**
     * Resolve the DN attribute for the primary group.
     *
     * @param ctx
     *      LdapContext of object
     * @param SIDBytes
     *      binary SID of primary group
     * @param identity
     *      DN of object being resolved to detect cross-domain users
     * @return Primary group DN
     * @throws ConnectorException
     */
    private String resolveDN(LdapContext ctx, byte[] SIDBytes, String identity)
        throws ConnectorException {

        String dn = null;
        // The byte-string form of the SID serves both as the cache key and as the value in the
        // objectSID search filter, so the two always agree.
        String sid = ADUtil.SIDToByteString(SIDBytes);

        // Cache hit with one DN: return it at once. With several DNs (the same SID was found in
        // more than one domain), pick the one whose domain DN matches the identity's domain. If
        // none matches, fall through to a fresh directory search.
        if (_primaryGroupMapSID != null && _primaryGroupMapSID.containsKey(sid)) {
            Set<String> primaryGroupDNSet = _primaryGroupMapSID.get(sid);
            if (!Util.isEmpty(primaryGroupDNSet)) {
                if (primaryGroupDNSet.size() == 1) {
                    dn = primaryGroupDNSet.iterator().next();
                    if (_log.isDebugEnabled())
                        _log.debug(this.get_requestID() + " Primary Group found in map based on SID " + dn);
                    return dn;
                } else {
                    // Only reached when the cached set holds more than one DN, so here the result
                    // depends on the identity argument.
                    String tempIdentity = getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
                    for (String primaryGroupDN : primaryGroupDNSet) {
                        if (tempIdentity.equalsIgnoreCase(getDomainDNFromSearchDN(primaryGroupDN))) {
                            dn = primaryGroupDN;
                            break;
                        }
                    }
                    if (dn != null) {
                        if (_log.isDebugEnabled())
                            _log.debug(this.get_requestID() + " Primary Group found in map based on closest match user DN " + dn);
                        return dn;
                    }
                }
            }
        }

        // Fallback when the cache gave no answer: search the subtree for the object whose
        // objectSID equals the SID, and return only its distinguishedName.
        SearchControls searchCtls = new SearchControls();
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String returnedAtts[] = { ATTR_DN };
        searchCtls.setReturningAttributes(returnedAtts);
        String searchFilter = "(objectSID=" + sid + ")";
        Attributes attrs;
        Attribute attr;
        Set<String> primaryGroupDNSet = new HashSet<String>();
        NamingEnumeration<SearchResult> answer = null;
        try {
            //Lookup group DN by SID in the domain
            String baseDN = null;
            // A failure to resolve the primary search DN is ignored on purpose, so that the
            // configured fallback base DNs below still get a chance.
            try {
                baseDN = getPrimarySearchDN();
            } catch (Exception e) {
                //Exception while trying to resolve primary searchDN, ignore it and continue on
            }
            // Base DN order is: primary search DN, then primaryGroupSearchDN, then searchDN. If
            // all three are empty, no search runs and null is returned.
            if(Util.isNullOrEmpty(dn)) {
                if(Util.isNullOrEmpty(baseDN)) {
                    baseDN = (String)getStringAttribute("primaryGroupSearchDN");
                }
                if(Util.isNullOrEmpty(baseDN)) {baseDN = (String)getStringAttribute("searchDN");
            }
                if (Util.isNotNullOrEmpty(baseDN)) {
                    Name name = getCompositeName(baseDN, ctx);
                    answer = search(ctx, name, searchFilter, searchCtls);
                    while (hasMore(answer)) {
                        // Only the first result that has attributes is used. Any further matches
                        // for the same SID are ignored.
                        SearchResult sr = answer.next();
                        attrs = sr.getAttributes();
                        if (attrs == null)
                            continue;
                        attr = attrs.get(ATTR_DN);
                        dn = (String) attr.get();
                        if (dn != null && this._primaryGroupMapSID != null) {
                            // Caches the found DN under the SID. A SID resolved in several domains
                            // builds up several DNs, and the match step above then tells them
                            // apart.
                            populatePrimaryGroupMap(dn, sid);
                        }
                        // only the first result with attributes is used
                        break;
                    }
                }
            }
        } catch (NamingException ne) {
            throw new ConnectorException(ne);
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            // The enumeration is always closed. A failure while closing is only logged, so it
            // cannot hide the resolved DN or the original exception.
            if(answer != null) {
                try {
                    answer.close();
                } catch (Throwable t) {
                    _log.error(this.get_requestID() + " Problem closing connection after getting primary group for object sid. " + t);
                }
            }
        }
        // Null when no base DN is configured or no object carries this SID.
        return dn;
    }

    /**
     * Populate the primary group DN to SID map.
     *
     * @param dn
     *       User's primarygroup DN
     * @param sid
     *        User's SID
     */
    private void populatePrimaryGroupMap(String dn, String sid) {
        // Adds dn to the set kept for sid and creates the set when it is missing. Being a Set, a
        // DN that is added again is stored once.
        if (this._primaryGroupMapSID.containsKey(sid)) {
            Set<String> groupDNSet = this._primaryGroupMapSID.get(sid);
            if (groupDNSet != null) {
                groupDNSet.add(dn);
            } else {
                groupDNSet = new HashSet<String>();
                groupDNSet.add(dn);
            }
            // this should not be needed but to play safe
            this._primaryGroupMapSID.put(sid, groupDNSet);
        } else {
            Set<String> groupDNSet = new HashSet<String>();
            groupDNSet.add(dn);
            this._primaryGroupMapSID.put(sid, groupDNSet);
        }
    }

    private HashMap<String, byte[]> resolveObjectSID(DirContext ctx,
                                                     String objectType,
                                                     String identity,
                                                     String[] returnedAtts)
            throws ConnectorException {

        HashMap<String, byte[]> returnMap = new HashMap<String, byte[]>();
        Attribute attr;
        try {
            // Builds a space-separated list of the requested names, e.g. {"objectSid",
            // "objectGUID"} becomes "objectSid objectGUID".
            String strAttributes = "";
            for (String strAtt : returnedAtts) {
                strAttributes = strAttributes + strAtt;
                strAttributes = strAttributes + " ";
            }
            strAttributes = strAttributes.trim();
            // Tells JNDI to return these attributes as byte[] rather than String. The (byte[])
            // cast below depends on this setting.
            ctx.addToEnvironment("java.naming.ldap.attributes.binary", strAttributes);

            Name name = getCompositeName(identity, (LdapContext) ctx);
            Attributes attrs = ctx.getAttributes(name, returnedAtts);
            if (attrs == null) {
                if (_log.isErrorEnabled()) {
                    _log.error(this.get_requestID() + " Unable to get attributes for [" + identity + "]");
                }
                throw new ConnectorException("Unable to get attributes for [" + identity + "]");
            }

            // All or nothing: if any requested attribute is missing, ConnectorException is thrown
            // and no partial map is returned.
            for (String strAtt : returnedAtts) {
                attr = attrs.get(strAtt);
                if (attr == null) {
                    if (_log.isErrorEnabled()) {
                        _log.error(this.get_requestID() + " " + strAtt + " was not found for " + identity);
                    }
                    throw new ConnectorException(strAtt + " was not found for " + identity);
                } else {
                    returnMap.put(strAtt, (byte[]) attr.get());
                }
            }
        } catch(NamingException ne) {
            if (_log.isErrorEnabled()) {
                _log.error(this.get_requestID() + " Problem resolving SID for object " + identity + " exception - ", ne);
            }

            throw new ConnectorException("Problem resolving SID for object " + identity + " exception " + ne.toString());
        } finally {
            try {
                // Always removes the binary setting, so other reads on this shared context see
                // these attributes in their usual form again.
                ctx.removeFromEnvironment("java.naming.ldap.attributes.binary");
            } catch (NamingException ne) {
                if (_log.isWarnEnabled()) {
                    _log.warn(this.get_requestID() + " Unable to remove binary attribute list.");
                }
            }
        }

        return returnMap;
    }

    private List<String> flattenAllGroups(LdapContext ctx, String identity)
        throws Exception {

        List<String> groups = new ArrayList<String>();
        try {
            SearchControls searchCtls = this.getSearchControls("account", null);
            // Base scope on the identity itself, so only that one entry is read. The filter makes
            // the search return nothing unless the entry is a user of category Person.
            searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
            String searchFilter="(&(objectClass=user)(objectCategory=Person))";
            String searchBase = identity;
            String returnedAtts[] = { ATTR_TOKEN_GROUPS };
            searchCtls.setReturningAttributes(returnedAtts);

            Name name = getCompositeName(searchBase, ctx);
            NamingEnumeration answer = search(ctx, name, searchFilter, searchCtls);
            while (hasMore(answer)) {
                SearchResult sr = (SearchResult)answer.next();

                Attributes attrs = sr.getAttributes();
                if (attrs == null)
                    continue;

                NamingEnumeration ae = attrs.getAll();
                while (hasMore(ae)) {

                    Attribute attr = (Attribute)ae.next();
                    // Each tokenGroups value is one binary group SID, resolved to a DN in turn.
                    NamingEnumeration e = attr.getAll();
                    while (hasMore(e)) {
                        byte[] SIDBytes = (byte[])e.next();
                        // Null identity is passed here. Domain matching in resolveDN therefore
                        // cannot apply to these SIDs.
                        String dn = resolveDN(ctx, SIDBytes, null);
                        if (dn != null) {
                            groups.add(dn);
                        } else {
                            // SIDs that resolve to no DN are logged and left out of the result
                            // instead of failing the whole list.
                            String sidString = SIDToString(SIDBytes);
                            if (_log.isWarnEnabled()) {
                                _log.warn(this.get_requestID() + " Group SID " + sidString + " returned null dn, maybe bad baseDn!");
                            }
                        }
                    }
                }
            }
        } catch (NamingException ne) {
            // A NamingException ends the walk early. The groups collected so far are still
            // returned.
            System.err.println(this.get_requestID() + " Problem flattening groups: " + ne);
        }

        return groups;
    }

    @Override
    protected List<String> getAttributesToRetrieve(String objectType, Map<String,Object> options)
        throws ConnectorException {
        // put this one always at the end
        List<String> strs = super.getAttributesToRetrieve(objectType, options);

        // Make sure strs is never null.
        if (null == strs) {
            // A null list from the superclass is replaced here, so the two additions below can
            // always be made.
            strs = new ArrayList<String>();
        }

        // These two are appended after whatever the superclass returned, so they always end the
        // list.
        strs.add(ATTR_ACCESS_CONTROL);
        strs.add(ATTR_ACCESS_CONTROL_COMPUTED);

        return strs;
    }

    /**
     * Initializes and returns the list of user unsupported app config attributes.
     *
     * @return list of user unsupported app config attributes
     */
    private static List<String> getUserAttrFilterList() {

        // The check is repeated inside the class lock so that two threads arriving together build
        // the list only once.
        if (null == _userAttrFilters) {
            synchronized (ADLDAPConnector.class) {
                if (null == _userAttrFilters) {
                    _userAttrFilters = new ArrayList<String>();
                    _userAttrFilters.add("groups");
                }
            }
        }

        return _userAttrFilters;
    }

    /**
     * Initializes and returns the list of group unsupported app config attributes.
     *
     * @return list of group unsupported app config attributes
     */
    private static List<String> getGroupAttrFilterList() {

        if (null == _groupAttrFilters) {

            synchronized (ADLDAPConnector.class) {

                if (null == _groupAttrFilters) {
                    _groupAttrFilters = new ArrayList<String>();
                    _groupAttrFilters.add("uniqueMember");
                }
            }
        }

        return _groupAttrFilters;
    }

    /**
     * Initializes and returns the list of config attribute names to filter out.
     *
     * @return List of config attributes
     */
    private static List<String> getConfigAttrFilterList() {

        if (null == _configAttrFilters) {

            synchronized (ADLDAPConnector.class) {

                if (null == _configAttrFilters) {
                    _configAttrFilters = new ArrayList<String>();
                    _configAttrFilters.add("groupMemberSearchDN");
                    _configAttrFilters.add("user");
                    _configAttrFilters.add("password");
                    _configAttrFilters.add("host");
                    _configAttrFilters.add("searchDN");
                    _configAttrFilters.add("port");
                    _configAttrFilters.add("searchScope");
                    _configAttrFilters.add("group.searchScope");
                    _configAttrFilters.add("authorizationType");
                }
            }
        }

        return _configAttrFilters;
    }

    /**
     * Remove list of attribute definitions from a given attribute definition list.
     *
     * @param defs  List of attribute definitions
     * @param attrNames  List of attribute names to be removed
     * @return  List of attribute definitions with attribute names removed
     */
    private List<AttributeDefinition> removeDefs(List<AttributeDefinition> defs, List<String> attrNames) {

        // With null names the same list instance is returned. Otherwise a new list is built and
        // defs is left unchanged.
        if (null == attrNames) {
            return defs;
        }

        List<AttributeDefinition> newDefs = new ArrayList<AttributeDefinition>();
        for (AttributeDefinition def : defs) {
            String name = def.getInternalOrName();
            // Matching is by exact, case-sensitive equality with the internal name, or with the
            // name when there is no internal name.
            if (!attrNames.contains(name)) {
                newDefs.add(def);
            }
        }

        return newDefs;
    }

    /**
     * Check if an LDAP Object is present in the subtree of the current DN.
     * Object is identified by objectGUID if given, otherwise by distinguishedName(DN).
     * Objects are also tested against the given search filter.
     *
     * @param targetDN  Distinguished Name of target object.
     * @param matchingDN  Distinguished Name of Matching Object.
     * @param searchfilter  iterateSearchFilter attribute
     * @param guidBytes     Byte Array of objectGUID
     * @param existingContext  existing LdapContext for the match search domain
     * @return  true if object is found in the current subtree else false
     * @throws Exception in case of LDAP errors
     */
    @Override
    public boolean isObjectPresent(String targetDN, String matchingDN,
                                   String searchfilter, byte[] guidBytes, LdapContext existingContext) throws Exception {

        NamingEnumeration<SearchResult> searchRes = null;
        // Subtree scope, no count or time limit (0), all attributes, objects returned, links not
        // dereferenced.
        SearchControls searchClt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,null, true, false);

        boolean isFound = false;
        String byteGUID = "";
        String filter = "";
        String baseDN = "";

        LdapContext ctx = null;

        if (null != guidBytes) {
            for (int i = 0; i < guidBytes.length; i++) {
                // "& 0xff" maps the signed byte to 0..255 (e.g. -1 becomes 255) before formatting.
                // The backslash prefix makes each byte an escaped value in the LDAP filter.
                byteGUID += "\\" + this.addLeadingZero(guidBytes[i] & 0xff);
            }
        }

        // The trimmed filter is wrapped in one more pair of parentheses below. It must therefore
        // be a bare filter body such as "objectClass=user", because "((objectClass=user))" is not
        // a valid LDAP filter.
        if (null != searchfilter)
            searchfilter = searchfilter.trim();

        /* If guidBytes is available, compare the guidBytes value */
        if (Util.isNotNullOrEmpty(byteGUID)) {
            // The GUID takes precedence over the DN. If neither is given, the filter stays empty.
            filter = "(&(objectGUID=" + byteGUID + ")(" + searchfilter + "))";
        } else if (Util.isNotNullOrEmpty(targetDN)) {
            // The DN is escaped so that characters special in LDAP filters inside it do not change
            // the filter's structure.
            targetDN = escapeLDAPSearchFilter(targetDN);
            filter = "(&(distinguishedName=" + targetDN + ")(" + searchfilter + "))";
        }
        baseDN = this.getDomainDNFromSearchDN(matchingDN);

        // Context choice order: the caller's context, then the cached context for this domain,
        // then a new domain context (cached) when domain settings exist, and otherwise the single
        // shared context from connect().
        ctx = existingContext;
        if(ctx == null) {
            ctx = _filterCheckdomainContextMap.get(baseDN);
        }
        if (ctx == null && this.isDomainSettingDefined()) {
            ctx = createContextForDN(baseDN);
            _filterCheckdomainContextMap.put(baseDN, ctx);
        }
        if ((ctx == null) && (_filterContext == null)) {
            ctx = connect();
            _filterContext = ctx;
        }
        if (ctx == null) {
            ctx = _filterContext;
        }

        try {
            if (_log.isDebugEnabled()) {
                this._log.debug(this.get_requestID() + " Started Check for " + targetDN + " in " + matchingDN + " with respect to Filter = " + filter);
            }
            Name name = getCompositeName(matchingDN, ctx);
            searchRes = search(ctx, name, filter, searchClt);
        } catch(NamingException ne) {
            // Only connection-level failures are retried here. Any other NamingException leaves
            // searchRes null, so the method returns false.
            if (ne instanceof javax.naming.CommunicationException ||
                    ne instanceof javax.naming.ServiceUnavailableException ||
                    ne instanceof javax.naming.NoInitialContextException) {
                if (_log.isDebugEnabled()) {
                    this._log.debug(this.get_requestID() + " Caught " + ne.getClass().toString() + " while trying to read from : " +
                            baseDN + " - " + this.getURLFromContext(ctx) + " - Filter : " + filter + " - " + ne.getMessage(), ne);
                }
                // Retry: build a new context for the domain and close the old one. Fall back to
                // connect() only when no domain settings exist. If no context can be had, the
                // original exception is rethrown.
                LdapContext ctxTemp = null;
                ctxTemp = createContextForDN(baseDN);
                this.closeContext(ctx);
                ctx = null;
                if ((ctxTemp == null) && (!this.isDomainSettingDefined())) {
                    ctxTemp = connect();
                }
                if (ctxTemp == null) {
                    throw(ne);
                }
                ctx = ctxTemp;
                // The new context replaces the cached one, so later calls do not reuse the closed
                // context.
                if (this.isDomainSettingDefined()) {
                    _filterCheckdomainContextMap.put(baseDN, ctx);
                } else {
                    _filterContext = ctx;
                }

                try {
                    Name name = getCompositeName(matchingDN, ctx);
                    searchRes = search(ctx, name, filter, searchClt);
                } catch(Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error(this.get_requestID() + " Failed to read from : " +
                                baseDN + " - " + this.getURLFromContext(ctx) + " - " + e.getMessage(), e);
                    }
                    throw new RuntimeException("Failed to read from : " +
                            baseDN + " - " + this.getURLFromContext(ctx) + " - Filter : " + filter + " - " + e.getMessage(), e);
                }
                if (_log.isDebugEnabled()) {
                    this._log.debug(this.get_requestID() + " Successfully connected after retry.");
                }
            }
        } catch(Exception e) {
            if (_log.isDebugEnabled()) {
                this._log.debug(this.get_requestID() + " Exception in reading from : " + baseDN + " - " +
                        this.getURLFromContext(ctx) + " - Filter : " + filter + " - " + e.getMessage(), e);
            }
            // For other exceptions, shouldRetry decides. Without a retry, the failure is rethrown
            // as a RuntimeException. With a retry, the same reconnect steps as above are taken
            // once.
            if (!this.shouldRetry(e,null,null)) {
                if (_log.isErrorEnabled()) {
                    _log.error(this.get_requestID() + " Exception in reading changes for : " + baseDN +
                            " - " + this.getURLFromContext(ctx) + " - Filter : " + filter + " - " + e.getMessage(), e);
                }

                throw new RuntimeException("Exception in reading changes for : " +
                        baseDN + " - " + this.getURLFromContext(ctx) + " - Filter : " + filter + " - " + e.getMessage(), e);
            }else {
                if (_log.isDebugEnabled()) {
                    this._log.debug(this.get_requestID() + " Retrying connection");
                }

                LdapContext ctxTemp = null;
                ctxTemp = createContextForDN(baseDN);
                this.closeContext(ctx);
                ctx = null;
                if ((ctxTemp == null) && (!this.isDomainSettingDefined())) {
                    ctxTemp = connect();
                }
                if (ctxTemp == null) {
                    throw(e);
                }
                ctx = ctxTemp;
                if (this.isDomainSettingDefined()) {
                    _filterCheckdomainContextMap.put(baseDN, ctx);
                } else {
                    _filterContext = ctx;
                }

                try {
                    Name name = getCompositeName(matchingDN, ctx);
                    searchRes = search(ctx, name, filter, searchClt);
                } catch (Exception ex) {
                    if (_log.isErrorEnabled()) {
                        _log.error(this.get_requestID() + " Failed to read from : " +
                                baseDN + " - " + this.getURLFromContext(ctx) + " - Filter : " + filter + " - " + ex.getMessage(), ex);
                    }
                    throw new RuntimeException("Failed to read from : " +
                            baseDN + " - " + this.getURLFromContext(ctx) + " - Filter : " + filter + " - " + ex.getMessage(), ex);
                }
                if (_log.isDebugEnabled()) {
                    this._log.debug(this.get_requestID() + " Successfully connected after retry.");
                }
            }
        }

        try {
            if (searchRes != null) {
                // Presence only: one hasMore() is enough, and the results themselves are never
                // read.
                if (searchRes.hasMore()) {
                    if (_log.isDebugEnabled()) {
                        this._log.debug(targetDN + " matched with the Filter = " + filter);
                    }
                    isFound = true;
                }
                // The enumeration is closed as soon as the answer is known, so its server-side
                // search does not stay open.
                searchRes.close();
                searchRes = null;
            }
        } catch(Exception e) {
            // hasMore might throw, e.g. a TimeLimitExceededException
            if (_log.isDebugEnabled()) {
                this._log.debug("Exception occurred in isObjectPresent while calling searchRes.hasMore()", e);
            }
        }

        return isFound;
    }


    /**
     * Returns the iterate search filters defined for the configured search DNs that may contain the objectDN.
     *
     * @param objectDN  DN of the object for which the iterate search filter has to be defined
     * @param objectType Object Type
     * @return Iterate search filter or null if no search DN overlaps with the object DN
     */
    @Override
    public Map<String, String> getIterateSearchFilterForDN(String objectDN, String objectType) {

        int bestmatchStringLength = 0;
        Map<String, String> matchedSearchDNAndFilter = new HashMap<String, String>();

        boolean disableContainerFilterForDelta = this.getBooleanAttribute("disableContainerFilterForDelta");

        List<SearchDNConfig> baseDNs = new ArrayList<SearchDNConfig>();
        if ("account".equalsIgnoreCase(objectType)) {
            baseDNs = getADApplicationConfig().getSearchDN();
        } else {
            baseDNs = this.getADApplicationConfig().getGroupSearchDN();
        }

        if (!Util.isEmpty(baseDNs)) {
            for (SearchDNConfig settings : baseDNs) {

                String searchDN = settings.getSearchDN();
                // Remove spaces from searchDN and convert to lowercase
                searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();

                if (Util.isNotNullOrEmpty(searchDN)) {
                    // Containment is a plain substring test of the lowercased, space-stripped
                    // search DN within the lowercased object DN. The object DN itself is not
                    // stripped of spaces.
                    if (objectDN.toLowerCase().contains(searchDN)) {
                        String iterateSearchStr = settings.getIterateSearchFilter();
                        // The longest matching search DN wins. For example, with object DN
                        // "cn=a,ou=sales,dc=corp,dc=com", "ou=sales,dc=corp,dc=com" (23 chars)
                        // replaces "dc=corp,dc=com" (14 chars). Clearing drops only the entries
                        // gathered before this longer match.
                        if (searchDN.length() > bestmatchStringLength) {
                            // Ensure considering substring search with highest number of characters matching
                            matchedSearchDNAndFilter.clear();
                            matchedSearchDNAndFilter.put(searchDN, iterateSearchStr);
                            bestmatchStringLength = searchDN.length();
                        }

                        // A matching search DN that has a non-empty iterate filter is also stored
                        // here, even when it is not the longest match, unless
                        // disableContainerFilterForDelta is set.
                        if (!Util.isNullOrEmpty(iterateSearchStr) &&
                                (!disableContainerFilterForDelta)) {
                            // The same search DN configured more than once has its filters merged
                            // by joinSameContainerFilter rather than overwritten.
                            if (matchedSearchDNAndFilter.containsKey(searchDN)) {
                                iterateSearchStr = this.joinSameContainerFilter(matchedSearchDNAndFilter, searchDN, iterateSearchStr);
                            }
                            matchedSearchDNAndFilter.put(searchDN, iterateSearchStr);
                        }
                    }
                }
            }
        }

        // Returns null, never an empty map, when no search DN lies within the object DN.
        if (matchedSearchDNAndFilter.size() > 0) {
            return matchedSearchDNAndFilter;
        }

        return null;
    }


    /**
     * Iterator based on the DirSync capabilities of AD.
     *
     */
    public class DirSyncIterator extends AbstractObjectIterator <branobex.object.ResourceObject>
    {
        public static final String APP_ATTR_SKIP_GET_OBJ_IN_DELTA = "skipGetObjInMembershipDelta";
        public static final String CN_DEL_OBJ="cn=deleted objects";

        String _objectType = null;

        Set<String> _usersWithMembershipChanges = new HashSet<String>();

        Set<String> _domainDNs = new HashSet<String>();

        List<String> _errorList = new ArrayList<String>();

        List<String> _failedDomain = new ArrayList<String>();

        // collected aggregation errors
        protected StringBuilder _aggErrors = null;

        private Map<String, String>iterateSearchFilterMap = new HashMap<String, String>();

        private Map<String, String> domainIterateSearchFilterMap = new HashMap<String, String>();

        // Map<ContainerName, domainName>
        Map<String , String> _deletedContainer = null;

        // List of valid containers present on AD.
        ArrayList<String> _containerList = new ArrayList<String>();

        // flag for a domain with only foreign security principals
        boolean _isFspOnlyDomain = false;

        // List of all containers for user objects
        ArrayList<String> _accountContainerList = new ArrayList<String>();

        Map<String, List<String>> _addUsersMembershipList = new HashMap<String, List<String>>();
        Map<String, List<String>> _removeUsersMembershipList = new HashMap<String, List<String>>();

        // map to cache context for the domains (domainName->ctx)
        Map<String,LdapContext> _contextMapToResolveSID = new HashMap<String,LdapContext>();

        // context, root DN and cookie of the current container
        LdapContext _currentContext = null;
        String _currentrootDN = null;
        byte[] _cookie = null;

        Hashtable<String, Object> _env = null;
        HashMap<String,byte[]> _domainCookie = new HashMap<String,byte[]>();

        // domain name to cookie of the last finished container in a full membership scan
        HashMap<String,byte[]> _cookieMapOfGroupMemRun = new HashMap<String,byte[]>();

        /**
         * Same value as Integer.MAX_VALUE, 2147483647.
         */
        public static final int MAX_VALUE = 0x7fffffff;
        public static final String COOKIES_FOR_USERS = "users_cookie";
        public static final String COOKIES_FOR_GROUPS = "groups_cookie";
        public static final String COOKIES_FOR_GROUP_MEMBERSHIP = "groupMembership_cookie";

        NamingEnumeration<SearchResult>  _resultSet = null;
        SearchControls _sclt = null;
        String _searchFilter = "";
        Schema _schema;

        /**
         * Flag to disable or enable query for domain
         */
        boolean _isDomainSettingDefined = false;

        /**
         * Flag for the cookie save task
         */
        boolean _isCookieSaveTask = false;

        /**
         * flag to enable and disable old two phase DeltaAgg
         */
        boolean _twoPhaseDeltaAgg = false;

        /**
         * Flag to enable handling for Recycle bin
         */
        boolean _manageRecyclBin = false;

        boolean _closed = false;

        // List of domain for which group membership will take precedence over users
        ArrayList<String> _groupMembershipOnlyDomain = new ArrayList<String>();

        /**
         * config flag to disable the container filter based search for delta agg
         */
        boolean _disableContainerFilterForDelta = false;

        /**
         * group membership delta
         */
        boolean _groupMemberDelta = false;

        /**
         * flag for memberOf list processing
         */
        boolean _listMemberOfProcessing = false;

        // boolean to check if User AccountSchema has primaryGroupId
        boolean _primaryGroupIdInSchema = false;

        Map<String, Map<String,String>> _existingCookieMap = null;

        /**
         * Map used to identify removed members between duplicate groups
         */
        Map<String, Boolean> _processedDNs = new HashMap<String, Boolean>();

        /**
         * flag to skip fetching objects for membership changes
         */
        boolean _skipGetObjForMemChanges = false;


        // Partition Domain Configuration Object such as 'CN=Partitions'
        String _partitionContextDN = null;

        boolean _groupMembershipPreload;

        // This will handle whether it is first, second or last phase when new delta aggregation is used
        String _phaseName = null;

        /**
         * Set including both pre-build filter and search dns.
         * This will be union of pre-build filter, security groups and search dns.
         */
        Set<String> accountSearchList;

        // read the cookie for primary group
        ActiveDirectoryMembershipCache cacheStoreForCookie;

        // rpc client service bean
        RPCService _rpcService;
    }
}
