package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ActiveDirectoryMembershipCache;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {

    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    public static String ATTR_DN = "distinguishedName";

    public static String ATTR_SAMACCOUNT_NAME = "sAMAccountName";

    public static String ATTR_PRIMARY_GROUP_ID = "primaryGroupID";

    public static String ATTR_ACCESS_CONTROL = "userAccountControl";

    public static String ATTR_MEMBER_OF = "memberOf";

    public static String ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";

    public static String ATTR_LAST_KNOWN_PARENT = "lastknownParent";

    public static String ATTR_IIQ_RESTORABLE = "IIQRestorable";

    public static String ATTR_IS_DELETED = "isDeleted";

    public static String ATTR_IS_RECYCLED = "isRecycled";

    public static String ATTR_NAME = "name";

    public static String ATTR_LOCKOUT_TIME = "lockoutTime";

    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

        /**
         * Holds type of object under iteration. For example group, account can be
         * the array elements
         */
        String _objectType = null;

        /**
         * Cache keys ("+" or "-" followed by the user DN) of users whose
         * membership changes were found in the cache.
         */
        Set<String> _usersWithMembershipChanges = new HashSet<String>();

        /**
         * Map of searchfilters defined for all searchbases Key : Container name Value :
         * Searchfilter
         */
        private Map<String, String> iterateSearchFilterMap = new HashMap<String, String>();

        /**
         * Map of constructed baseDN for deleted objects. Key : GUID value : constructed
         * baseDN string
         */
        Map<String, String> _deletedContainer = null;

        /**
         * Holds the fully qualified DN of the containers which needs to be iterated
         */
        ArrayList<String> _containerList = new ArrayList<String>();

        /**
         * This holds containers specified in config for account schema.
         */
        ArrayList<String> _accountContainerList = new ArrayList<String>();

        /**
         * List of users which are modified while processing the dirsync change result.
         * Separate object will be created and returned for these users.
         */
        Map<String, List<String>> _addUsersMembershipList = new HashMap<String, List<String>>();

        /**
         * Pending membership removals per user, drained after the additions in next().
         */
        Map<String, List<String>> _removeUsersMembershipList = new HashMap<String, List<String>>();

        LdapContext _currentContext = null;

        String _currentrootDN = null;

        /**
         * Change results currently being iterated.
         */
        NamingEnumeration<SearchResult> _resultSet = null;

        /**
         * associated searchFilter with searchDN
         */
        String _searchFilter = "";

        /**
         * Schema object to get the attribute list which needs to be fetched for change
         * result.
         */
        Schema _schema;

        boolean _twoPhaseDeltaAgg = false;

        boolean _manageRecyclBin = false;

        boolean _disableContainerFilterForDelta = false;

        /**
         * If set to true, group membership delta will be performed.
         */
        boolean _groupMemberDelta = false;

        /**
         * Enables returning the pending membership maps as separate objects from next().
         */
        boolean _listMemberOfProcessing = false;

        /**
         * True when the primary group id attribute is part of the schema.
         */
        boolean _primaryGroupIdInSchema = false;

        /**
         * DNs of processed accounts, mapped to whether the complete object was fetched.
         */
        Map<String, Boolean> _processedDNs = new HashMap<String, Boolean>();

        /**
         * Do not call getObject() for a user which has membership changes.
         * The default value of this setting is false.
         */
        boolean _skipGetObjForMemChanges = false;

        boolean _groupMembershipPreload;

        /**
         * Only the value "account" turns on use of the membership cache.
         */
        String _phaseName = null;

        @Override
        public Object next() {
            if (_log.isDebugEnabled()) {
                _log.debug("within next");
            }

            String targetDN = "";

            try {
                // Pending membership objects are drained before the next change result is read.
                // All additions go out before any removal, and this only happens when memberOf
                // list processing is on.
                if ((!_addUsersMembershipList.isEmpty()) && (_listMemberOfProcessing)) {
                    return buildMembershipRO(_addUsersMembershipList, "Add");
                } else if ((!_removeUsersMembershipList.isEmpty()) && (_listMemberOfProcessing)) {
                    return buildMembershipRO(_removeUsersMembershipList, "Remove");
                }

                if (_resultSet != null && _resultSet.hasMoreElements()) {

                    SearchResult sr = _resultSet.next();

                    Attributes attributes = sr.getAttributes();
                    if (attributes != null && attributes.size() != 0) {
                        NamingEnumeration<String> allAttrs = attributes.getIDs();
                        if (_log.isDebugEnabled()) {
                            _log.debug("Printing all attributes which are returned in result");
                        }
                        while (allAttrs.hasMore()) {
                            String name = allAttrs.next();
                            Attribute attr = attributes.get(name);
                            if (_log.isDebugEnabled()) {
                                _log.debug("Name: " + attr.getID());
                            }
                        }
                    }

                    // Fully qualified dn
                    targetDN = sr.getNameInNamespace();

                    String sIsDeleted = getSingleLDAPAttrValue(attributes, ATTR_IS_DELETED);
                    String strIsRecycled = getSingleLDAPAttrValue(attributes, ATTR_IS_RECYCLED);
                    String sObjectGUID = null;
                    String deletedObjectDN = null;

                    // An object counts as deleted if the isDeleted attribute says so or if its DN
                    // alone marks it as deleted.
                    boolean isDeleted = Util.atob(sIsDeleted) || isDeleted(targetDN);
                    boolean isRecycled = Util.atob(strIsRecycled);

                    Attributes deletedObjectAttributs = null;

                    /**
                     * Matching searchfilter for this object
                     */
                    String matchingFilter = null;
                    byte[] guidBytes = null;

                    try {
                        // A change with no DN or no objectGUID is skipped by returning null. The
                        // GUID is what identifies deleted objects.
                        if (Util.isNullOrEmpty(targetDN)) {
                            if (_log.isDebugEnabled()) {
                                _log.debug(get_requestID() + " targetDN is null.");
                            }
                            return null;
                        } else {
                            if (_log.isDebugEnabled()) {
                                _log.debug(get_requestID() + " Finding objectGUID of object:" + targetDN);
                            }
                            Attribute guidAttr = attributes.get("objectguid");
                            if (guidAttr == null) {
                                if (_log.isWarnEnabled()) {
                                    _log.warn(get_requestID() + " objectGUID attribute not found of object:" + targetDN);
                                }
                                return null;
                            }
                            guidBytes = (byte[]) guidAttr.get();
                            if (guidBytes != null) {
                                sObjectGUID = getObjectGUIDAsString(guidBytes);
                            }
                        }
                    } catch (Exception e) {
                        if (_log.isErrorEnabled()) {
                            _log.error(get_requestID() + " Failed to convert objectGUID to string.Message:" + e.getMessage(), e);
                        }
                        return null;
                    }
                    boolean skipDeletedObjScopeCheckInDelta = getBooleanAttribute(
                            "skipDeletedObjScopeCheckInDelta");

                    // for deleted object, do not check scope check
                    // (return the required
                    // attributes only)
                    if ((isDeleted || isRecycled) && skipDeletedObjScopeCheckInDelta) {
                        /*
                         * Return the deleted object without binding, identified only by its GUID.
                         */
                        branobex.object.ResourceObject ro = new branobex.object.ResourceObject();

                        ro.setUuid(sObjectGUID);
                        ro.setDelete(true);
                        if (_log.isInfoEnabled()) {
                            _log.info("Found deleted object with GUID : " + sObjectGUID + ", processing it without binding");
                        }
                        ro.setObjectType(_objectType);
                        return ro;
                    }

                    /*
                     * For deleted/recycled objects, if the target dn is inside the deleted object
                     * container(cn=deleted objects), we cannot get the attributes from AD. so the
                     * last known parent is used to check the scope of the object.
                     */

                    if ((isDeleted || isRecycled) && !_groupMemberDelta) {

                        // The tombstone DN is kept because targetDN is swapped for the last known
                        // parent for the scope check. That DN later becomes the identity of the
                        // deleted object.
                        deletedObjectDN = targetDN;
                        targetDN = getSingleLDAPAttrValue(attributes, ATTR_LAST_KNOWN_PARENT);

                        // For deleted and recycle object, verify if the DN is under actual search base
                        if (targetDN != null) {

                            // Check if lastknownParent holds deleted container reference
                            // for example:
                            // Multiple accounts are getting created in same active OU
                            // and all the user objects are getting deleted from active OU at a time
                            // for these objects we are not getting 'lastknownParent' so trying to
                            // construct the DN
                            if (targetDN.toLowerCase().contains("cn=deleted objects")) {
                                // The last known parent may itself be a deleted container. If no
                                // live DN can be built, the object is returned as a delete
                                // carrying only its GUID.
                                targetDN = getDNOfDeletedContainer(targetDN);

                                if (Util.isEmpty(targetDN)
                                        || (targetDN.toLowerCase().contains("cn=deleted objects"))) {
                                    branobex.object.ResourceObject ro = new branobex.object.ResourceObject();

                                    ro.setUuid(sObjectGUID);
                                    ro.setDelete(true);
                                    if (_log.isInfoEnabled()) {
                                        _log.info("Found deleted object with GUID : " + sObjectGUID
                                                + ", processing it without binding");
                                    }
                                    ro.setObjectType(_objectType);
                                    return ro;
                                }
                            }

                        } else {
                            // With no lastknownParent in the change result, the object is looked
                            // up by GUID. If that also fails, targetDN stays null and the object
                            // falls out of scope.
                            deletedObjectAttributs = getDeletedObjectAttributes(sObjectGUID);
                            if (deletedObjectAttributs != null) {
                                targetDN = getSingleLDAPAttrValue(deletedObjectAttributs, ATTR_LAST_KNOWN_PARENT);
                            }
                        }

                    }

                    if (_log.isDebugEnabled()) {
                        _log.debug(get_requestID() + " object :" + targetDN);
                    }

                    boolean withinScope = false;

                    // Scope is a case-insensitive substring match of a configured container inside
                    // the target DN. Only the first matching container is used, because of the
                    // break below.
                    for (int i = 0; i < _containerList.size(); i++) {
                        String ouName = _containerList.get(i);
                        if (targetDN != null && (targetDN.toLowerCase().contains(ouName.toLowerCase()))) {

                            withinScope = true;

                            // We need not check if the objects are there in delta if
                            // the two phased agg is enabled. containerlist will
                            // be ignored here.
                            if (!(_twoPhaseDeltaAgg) && !(_disableContainerFilterForDelta) && !(_groupMemberDelta)) {

                                if (!(Util.isEmpty(iterateSearchFilterMap))) {
                                    // The filter map is keyed by the lower-cased container name,
                                    // so the lookup must lower-case it too.
                                    matchingFilter = iterateSearchFilterMap.get(ouName.toLowerCase());
                                    // The per-container filter is checked only for live objects. A
                                    // deleted or recycled object is not looked up again with a
                                    // filter.
                                    if ((!(Util.isNullOrEmpty(matchingFilter)))
                                            && (!isDeleted) && (!isRecycled)
                                            && (!isObjectPresent(targetDN, ouName,
                                            matchingFilter, guidBytes, null))) {
                                        withinScope = false;
                                    }
                                } else if (!(Util.isNullOrEmpty(_searchFilter)) && (!isDeleted) && (!isRecycled)) {
                                    if (!isObjectPresent(targetDN, ouName, _searchFilter, guidBytes, null)) {
                                        withinScope = false;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    boolean onlyFsps = false;

                    /**
                     * If groupMemberDelta is set to true all the group changes should be processed
                     * without scope check.
                     */
                    if (_groupMemberDelta && !withinScope) {
                        onlyFsps = true;
                        withinScope = true;
                    }
                    /**
                     * With two phased delta aggregation only deleted or recycled groups are returned.
                     */
                    else if (_twoPhaseDeltaAgg && ("group").equalsIgnoreCase(_objectType) && !isRecycledOrIsDeleted(
                            attributes)) {
                        withinScope = false;
                        if (_log.isDebugEnabled()) {
                            _log.debug(get_requestID()
                                    + " Dropping object as it is neither deleted or recycled: "
                                    + targetDN);
                        }
                    }

                    // target dn should be under one of the configured containers
                    if (withinScope) {

                        if (_log.isDebugEnabled()) {
                            _log.debug(get_requestID() + " Constructing resource object with identity:" + targetDN);
                        }

                        branobex.object.ResourceObject ro = new branobex.object.ResourceObject();

                        // Deleted but not recycled: with the recycle bin managed, the object is
                        // rebuilt from its attributes found by GUID. Otherwise it is a delete with
                        // no identity.
                        if ((isDeleted) && (!isRecycled) && !_groupMemberDelta) {

                            /**
                             * Build the deleted object from its attributes when the recycle bin is managed.
                             */
                            if (!_twoPhaseDeltaAgg && _manageRecyclBin) {

                                if (deletedObjectAttributs == null) {
                                    deletedObjectAttributs = getDeletedObjectAttributes(sObjectGUID);
                                }

                                if (deletedObjectAttributs != null) {

                                    Map<String, Object> map = buildAttributes(null, _schema, deletedObjectAttributs);

                                    // msDS-PrincipalName is derived from DN and sAMAccountName
                                    // when the directory did not return it. Neither being null is
                                    // required.
                                    if (!(map.containsKey(ATTR_MSDS_PRINCIPAL_NAME))) {
                                        String samAccountName = (String) map.get(ATTR_SAMACCOUNT_NAME);
                                        String dn = (String) map.get(ATTR_DN);
                                        if (samAccountName != null && dn != null) {
                                            String msdsPrincipalName = ADUtil.getMSDSPrincipalName(dn, samAccountName);
                                            map.put(ATTR_MSDS_PRINCIPAL_NAME, msdsPrincipalName);
                                        }
                                    }

                                    // Replaces the empty object. If no attributes were found, the
                                    // empty object stays and only identity and delete are set.
                                    ro = AbstractConnector.defaultTransformObject(_schema, map, true);

                                    /**
                                     * A boolean attribute indicating whether deleted object is recoverable.
                                     */
                                    ro.setAttribute(ATTR_IIQ_RESTORABLE, true);
                                }

                                /*
                                 * The object looked up from AD using the GUID does not have the proper
                                 * DN, so the deleted object's DN is set as identity.
                                 */
                                if (deletedObjectDN != null) {
                                    ro.setIdentity(deletedObjectDN);
                                }

                            } else {
                                ro.setIdentity(null);
                            }

                            ro.setDelete(true);

                        } else if (!_twoPhaseDeltaAgg && _manageRecyclBin && isRecycled && !_groupMemberDelta) {
                            // if ONLY recycled then return as is
                            ro.setDelete(true);
                            ro.setIdentity(deletedObjectDN);

                        } else if (isDeleted && isRecycled) {
                            ro.setDelete(true);
                        } else {

                            if (_groupMemberDelta) {
                                if (_groupMembershipPreload) {

                                    // Return the group together with its membership changes
                                    // so they can be processed later.
                                    String groupDN = sr.getNameInNamespace();
                                    // Preload mode returns the group with a map of member changes
                                    // under "member". It returns before the UUID and object type
                                    // are set below.
                                    ro.setIdentity(groupDN);
                                    HashMap<String, List<String>> usersWithMemberChanges = processDeltaGroupMembership(sr,
                                            onlyFsps);
                                    ro.setAttribute("member", usersWithMemberChanges);
                                    return ro;
                                } else {
                                    // Propagating group membership change.
                                    // Current group attributes are used to update the
                                    // user object later.
                                    processDeltaGroupMembership(sr, onlyFsps);
                                    // Without preload, the group change only updates the pending
                                    // membership maps and yields no object itself.
                                    return null;
                                }
                            } else {

                                /*
                                 * If the target dn is under the search base configured, construct the
                                 * resource object for the same
                                 */

                                boolean isCompleteRO = false;
                                Map<String, Object> options = new HashMap<String, Object>();
                                options.put("isDeltaAgg", true);
                                String key = null;

                                ActiveDirectoryMembershipCache cacheStore = null;
                                // The membership cache is consulted only in the "account" phase.
                                // In other phases, cacheStore stays null and the merging below is
                                // skipped.
                                if ("account".equals(_phaseName)) {
                                    cacheStore = getUtility().groupMembershipStore();
                                }

                                // The full object is fetched when the change touches primary
                                // group, name or sAMAccountName, when the user has pending
                                // membership changes (unless this is skipped), or always for
                                // groups. Otherwise a partial object is built from the change
                                // attributes alone.
                                if ((_primaryGroupIdInSchema && attributes.get(ATTR_PRIMARY_GROUP_ID.toLowerCase()) != null)
                                        || (attributes.get(ATTR_NAME.toLowerCase()) != null)
                                        || (attributes.get(ATTR_SAMACCOUNT_NAME.toLowerCase()) != null)
                                        || ((!_skipGetObjForMemChanges) && userHasMembershipChanges(targetDN, _addUsersMembershipList,
                                        _removeUsersMembershipList))
                                        || ("group").equalsIgnoreCase(_objectType)) {
                                    /*
                                     * The directory change result may not hold all values of multi valued
                                     * attributes, so the complete object is fetched with getObject.
                                     */

                                    if (Util.isNotNullOrEmpty(sObjectGUID)) {
                                        // Lookup by GUID is preferred. The DN travels in the
                                        // options alongside it.
                                        options.put(ADLDAPConnector.ATTR_DN, targetDN);
                                        ro = getObject(_schema.getObjectType(), sObjectGUID, options);
                                    } else {
                                        ro = getObject(_schema.getObjectType(), targetDN, options);
                                    }

                                    // A failed fetch skips this change.
                                    if (ro == null) return null; // Continue

                                    key = ADUtil.removeSpacesFromDN(ro.getIdentity());

                                    isCompleteRO = true;
                                    // The fetched object already holds current memberships, so
                                    // this user's pending membership entries are dropped and are
                                    // not emitted separately.
                                    removeStoredMembershipsOfUserFromMap(targetDN, _addUsersMembershipList,
                                            _removeUsersMembershipList);
                                } else {

                                    ro = buildObject(null, attributes, _schema, targetDN);

                                    key = ADUtil.removeSpacesFromDN(ro.getIdentity());
                                    if ("account".equalsIgnoreCase(_objectType)) {

                                        if (attributes.get(ATTR_ACCESS_CONTROL) != null) {

                                            // A change in userAccountControl always yields an
                                            // IIQDisabled value, defaulting to false when
                                            // buildObject set none.
                                            if (ro.getAttribute("IIQDisabled") == null) {
                                                ro.put("IIQDisabled", false);
                                            }

                                        }

                                        if (attributes.get(ATTR_LOCKOUT_TIME) != null) {
                                            String lockoutValue = (String) attributes.get(ATTR_LOCKOUT_TIME).get();
                                            // A lockoutTime of "0" means not locked; any other
                                            // value means locked.
                                            if (lockoutValue.equalsIgnoreCase("0")) {
                                                ro.put("IIQLocked", false);
                                            } else {
                                                ro.put("IIQLocked", true);
                                            }
                                        }

                                    }

                                    /*
                                     * Attributes returned without a readable value are set
                                     * explicitly to null.
                                     */

                                    NamingEnumeration<? extends Attribute> attrs = attributes.getAll();
                                    // In JNDI, get() throws when an attribute has no value, such
                                    // as a cleared attribute. Those attributes are set to null so
                                    // the clearing is not lost.
                                    while (attrs.hasMore()) {
                                        Attribute singleAttribute = attrs.next();
                                        try {
                                            singleAttribute.get();
                                        } catch (Exception e) {
                                            ro.put(singleAttribute.getID(), null);
                                        }
                                    }
                                }

                                if (null != cacheStore) {

                                    Set<String> groups = null;

                                    List<String> members = Util.otol(ro.getAttribute(ATTR_MEMBER_OF));
                                    if (members != null) {
                                        groups = new HashSet<String>(members);
                                    } else {
                                        groups = new HashSet<String>();
                                    }

                                    // Cached additions ("+" + DN with spaces removed) are merged
                                    // into memberOf through a set. Duplicates collapse and list
                                    // order is not kept.
                                    if (cacheStore.contains("+" + key)) {
                                        List<String> cachedGroup = Util.otol(cacheStore.get("+" + key));

                                        if (null != cachedGroup) {
                                            groups.addAll(cachedGroup);
                                            ro.setAttribute(ATTR_MEMBER_OF, new ArrayList<String>(groups));
                                        }
                                        _usersWithMembershipChanges.add("+" + key);
                                    }

                                    // complete objects record pending removals, partial
                                    // objects are marked incremental
                                    if (isCompleteRO) {
                                        if (cacheStore.contains("-" + key)) {
                                            _usersWithMembershipChanges.add("-" + key);
                                        }
                                    } else {
                                        ro.setIncremental(true);
                                    }
                                }

                                /*
                                 * if the marked accounts are user objects and we have not
                                 * fetched it's full details, we should mark the
                                 * account as incomplete
                                 */
                                if ("account".equalsIgnoreCase(_objectType)) {
                                    // A partial account is incomplete. It is the final update
                                    // unless cached removals for it are still pending.
                                    if (!isCompleteRO) {
                                        ro.setIncomplete(true);
                                        ro.setFinalUpdate(true);
                                        if (null != cacheStore && cacheStore.contains("-" + key)) {
                                            ro.setFinalUpdate(false);
                                        }
                                    }
                                    if (Util.isNotNullOrEmpty(targetDN)) {
                                        // Records each account DN with whether its complete object
                                        // was fetched.
                                        _processedDNs.put(targetDN, isCompleteRO);
                                    }
                                }
                            }
                        }

                        /**
                         * returning objectGUID as UUID for the resource object
                         */

                        ro.setUuid(sObjectGUID);
                        ro.setObjectType(_objectType);
                        return ro;
                    }
                    return null;
                } else {
                    return null;
                }
            } catch (CommunicationException ce) {
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " Caught CommunicationException for : " + targetDN + ce.getMessage(), ce);
                }
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " CommunicationException while reading " + targetDN);
                }
                /**
                 * Check name servers which were failed.
                 */
                try {

                    // After a connection failure, the result set and context are dropped, the
                    // error is recorded for this root DN, and the delta search is rerun. null is
                    // returned either way.
                    _resultSet = null;
                    _currentContext = null;
                    collectErrors(ce, _currentrootDN);
                    // search the delta again
                    if (!searchDelta())
                        return null;
                    else
                        return null;
                } catch (Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID() + " Exception while calling searchDelta");
                    }
                    return null;
                }
            } catch (ServiceUnavailableException sae) {
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " Caught ServiceUnavailableException for : " + targetDN + sae.getMessage(),
                            sae);
                }
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " ServiceUnavailableException while reading " + targetDN);
                }
                /**
                 * Check name servers which were failed.
                 */
                try {
                    // Same recovery as for a communication failure.
                    _resultSet = null;
                    _currentContext = null;
                    collectErrors(sae, _currentrootDN);
                    // search the delta again
                    if (!searchDelta())
                        return null;
                    else
                        return null;
                } catch (Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID() + " Exception while calling searchDelta");
                    }
                    return null;
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " Exception occured while processing changes for " + targetDN + " "
                            + e.getMessage(), e);
                }
                try {
                    // Any other failure uses the same recovery path, so one bad change restarts
                    // the delta search.
                    _currentContext = null;
                    _resultSet = null;
                    // handling all the exceptions
                    collectErrors(e, _currentrootDN);
                    // search the delta again
                    if (!searchDelta())
                        return null;
                    else
                        return null;
                } catch (Exception ex) {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID() + " Exception while calling searchDelta");
                    }
                    return null;
                }
            }
        }

        /**
         * Adds the containers configured for the specified schema to the account container list.
         *
         * @param schema
         */
        public void populateAccountCotainers(Schema schema) {
            // Container DNs are stored lower-cased with spaces removed, to match the normalized
            // DNs used elsewhere.
            List<SearchDNConfig> baseDns = getADApplicationConfig().getSchemaConfig(schema);
            SearchDNConfig settings = null;
            if (Util.size(baseDns) > 0) {
                for (int i = 0; i < baseDns.size(); i++) {
                    settings = baseDns.get(i);
                    String searchDN = settings.getSearchDN();
                    settings.getDomainDN();
                    _accountContainerList.add(ADUtil.removeSpacesFromDN(searchDN).toLowerCase());
                }
            }
        }

        // Construct the DN for deleted objects
        public String getDNOfDeletedContainer(String targetDN) {
            try {
                // Splits an AD deleted-object DN. For "OU=Sales\0ADEL:1234,CN=Deleted
                // Objects,DC=corp,DC=example", ouName is "OU=Sales" (the text before the literal
                // backslash-zero) and guid is "1234" (from the first ':' to the first ','). If
                // there is no "\0", indexOf gives -1, substring throws, and the DN passed in is
                // returned unchanged.
                int dnIndex = targetDN.indexOf("\\0");
                String ouName = targetDN.substring(0, dnIndex);
                int index = targetDN.indexOf(':');
                int indexOfComma = targetDN.indexOf(',');
                String guid = targetDN.substring(index + 1, indexOfComma);
                Attributes deletedObjectAttributs = null;

                // Call getDeletedObjectAttributes() only for new deleted objects
                if (_deletedContainer == null) {
                    _deletedContainer = new HashMap<String, String>();
                }

                // Built DNs are cached by GUID, so each deleted container costs at most one
                // directory lookup per iterator. A failed lookup is not cached.
                if (!_deletedContainer.containsKey(guid)) {
                    deletedObjectAttributs = getDeletedObjectAttributes(guid);

                    if (deletedObjectAttributs != null) {
                        targetDN = getSingleLDAPAttrValue(deletedObjectAttributs, ATTR_LAST_KNOWN_PARENT);
                    }

                    // The result is the original RDN plus the parent found by GUID, e.g.
                    // "OU=Sales," + "OU=Corp,DC=corp,DC=example". If nothing is found by GUID, the
                    // deleted DN is prefixed instead, so it still contains "cn=deleted objects"
                    // and the caller treats the object as unresolved. A null parent makes concat
                    // throw, so null is returned.
                    String lastKnownParent = ouName.concat(",");
                    targetDN = lastKnownParent.concat(targetDN);
                    _deletedContainer.put(guid, targetDN);
                } else {
                    targetDN = _deletedContainer.get(guid);
                }
            } catch (Exception exp) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Error occurred while getting DN of deleted container " + exp.getMessage(), exp);
                }
            }
            return targetDN;
        }
    }
}
