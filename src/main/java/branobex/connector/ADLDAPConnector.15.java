package branobex.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ActiveDirectoryMembershipCache;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ForestStats;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {

    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    public static String ATTR_SAMACCOUNT_NAME = "sAMAccountName";
    public static String ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";

    ADUSNIterator _adUSNIterator;
    String _lastSentRoIdentity;
    /**
     * Domain contexts built from the domain settings, keyed for lookup by search DN. This map is
     * shared across iterator inits.
     */
    private Map<String, LdapContext> _domainSettingContextMap = new HashMap<>();
    /**
     * Highest USN change numbers. The last change number is saved only when this map is non-empty.
     */
    HashMap<String, String> _uSNChangeHighestChangeNumMap = new HashMap<>();
    private boolean isPartitionedAggregation;
    private boolean _doStatsOnCompletionOfHasNext;
    HashMap<String, HashMap<String, String>> cookieMap;

    /**
     * Adds Active Directory behaviour to LDAP iteration: principal-name lookups, recycle bin
     * containers, per-partition statistics, and saving delta or USN state when the last container
     * finishes.
     */
    protected class ADLDAPIterator extends LDAPIterator {

        boolean _manageRecycleBin = false;

        /**
         * Map to store ldap contexts specified in the
         * Application Configuration.
         */
        Map<String, LdapContext> _domainContextMap = new HashMap<String, LdapContext>();
        
        ArrayList<String> _containerList = new ArrayList<String>();

        String _strPrincipalName = "";
        Schema _schema = getSchema();

        private Map<String, ForestStats> _forestStatsMap;

        /**
         * Rewrites the caller's filter in place. Every child must be a LeafFilter. The
         * msDS-PrincipalName child is never sent to LDAP; its value is kept in _strPrincipalName,
         * and the remaining values are LDAP-escaped.
         */
        private void updateFilter() {

            if (_filter != null && _filter instanceof Filter.CompositeFilter) {
                Filter.CompositeFilter compFilter = (Filter.CompositeFilter) _filter;
                List<Filter> filters = new ArrayList<Filter>();
                _strPrincipalName = "";

                for (Filter flt : compFilter.getChildren()) {
                    Filter.LeafFilter lf = (Filter.LeafFilter) flt;
                    String account = (String) lf.getValue();
                    if (lf.getProperty().toLowerCase()
                            .contains(ATTR_MSDS_PRINCIPAL_NAME.toLowerCase())) {
                        _strPrincipalName = (String) lf.getValue();
                        continue;
                    }
                    account = escapeLDAPSearchFilter(account);
                    if (_log.isInfoEnabled()) {
                        _log.info(
                                "updateFilter - Account name after escaping special characters - "
                                        + account);
                    }
                    lf.setValue(account);
                    filters.add(lf);
                }
                if (Util.isNotNullOrEmpty(_strPrincipalName)
                        && _strPrincipalName.contains("\\")
                        && !_strPrincipalName.toLowerCase().contains("dc=")) {
                    String[] sAMAccountName = _strPrincipalName.split("\\\\");
                    if (sAMAccountName != null && sAMAccountName.length > 1) {
                        String usersAMAccountName = sAMAccountName[1];
                        if (Util.isNotNullOrEmpty(usersAMAccountName)) {
                            usersAMAccountName = escapeLDAPSearchFilter(
                                    usersAMAccountName);
                            if (_log.isInfoEnabled()) {
                                _log.info("User's sAMAccountName : "
                                        + usersAMAccountName);
                            }
                            Filter.LeafFilter filter = new Filter.LeafFilter(
                                    Filter.LogicalOperation.EQ,
                                    ATTR_SAMACCOUNT_NAME, usersAMAccountName);
                            // All other escaped children are dropped, so the search sends only
                            // sAMAccountName=user. The exact principal is checked later, in
                            // hasNext.
                            filters.clear();
                            filters.add(filter);
                        }
                    }
                } else {
                    // Clearing the value stops the per-object principal matching in hasNext and
                    // the domain filtering of search DNs.
                    _strPrincipalName = "";
                }
                compFilter.setChildren(filters);
            }
        }

        @Override
        public branobex.object.ResourceObject next() {
            branobex.object.ResourceObject resourceObj = super.next();
            if (null != resourceObj) {
                _lastSentRoIdentity = resourceObj.getIdentity();
            }
            return resourceObj;
        }

        @Override
        public boolean hasNext() {

            if (_log.isDebugEnabled())
                _log.debug(get_requestID() + " Entering hasNext");

            boolean hasNext = false;
            String partitionName = null;
            ContainerIterator it = null;

            if (_currenContainerIterator == null) {
                it = getIterator();
                if (it != null) {
                    setCurrenContainerIterator(it);
                    _currenContainerIterator.setAggStartTimeStamp();
                }
            }
            it = _currenContainerIterator;
            while (it != null && !hasNext) {
                try {
                    hasNext = it.hasNext();

                    // A sAMAccountName search can return entries from more than one configured
                    // domain. Entries are read through next() until msDS-PrincipalName equals the
                    // requested value, ignoring case. Any failure while reading lands in the catch
                    // below.
                    if (!Util.isNullOrEmpty(_strPrincipalName)) {
                        while (hasNext) {
                            branobex.object.ResourceObject obj = next();

                            String strPrincipalName = (String) obj
                                    .getAttribute(ATTR_MSDS_PRINCIPAL_NAME);

                            if (strPrincipalName.toLowerCase()
                                    .equals(_strPrincipalName.toLowerCase())) {

                                break;
                            } else {
                                hasNext = it.hasNext();
                            }
                        }

                    }
                } catch (Exception ex) {
                    if (_log.isErrorEnabled())
                        _log.error(
                                "Exception occurred in ADLPDAIterator.hasNext.",
                                ex);
                    collateErrors(ex);

                    hasNext = false;
                }

                if (!hasNext) {
                    // Within one call, the partition context of the first exhausted container is
                    // kept. Without partitioning, the name is always "DN:" plus the base DN, the
                    // same form init stores in userPartitionsList.
                    partitionName = (partitionName == null)
                            ? _currenContainerIterator.getPartitionContext()
                            : partitionName;
                    if (!isPartitionedAggregation()
                            && _currenContainerIterator != null) {
                        partitionName = "DN:"
                                + _currenContainerIterator._baseDn;
                    }
                    /* Do analysis per partition */
                    if ("account".equals(_schema.getObjectType())
                            && getUtility()
                                    .isDataAnalysisPhaseEnabled()) {
                        if (_forestStatsMap == null) {
                            _forestStatsMap = new HashMap<String, ForestStats>();
                        }
                        calculatePartitionTimeInHasNext(partitionName);
                    }
                    // The exhausted container is closed and _currentIterator is cleared before the
                    // next container is taken, so next() cannot read from the old one.
                    it.close();
                    _currentIterator = null;
                    it = getIterator();
                    if (it != null) {
                        setCurrenContainerIterator(it);
                        _currenContainerIterator.setAggStartTimeStamp();
                    }
                } else {
                    // This per-container count becomes the object total for the partition
                    // statistics.
                    _currenContainerIterator._totalObjectsAggreated += 1;
                }
            }

            // This runs only when the current container is exhausted and no other container
            // remains.
            if (!hasNext && !checkForMoreContainerIterator()) {
                if (_log.isInfoEnabled()) {
                    _log.info(
                            "ADLDAPIterator- hasNext = False. Finished last container - "
                                    + partitionName);
                }
                finishContainerAggregation(partitionName);
            }
            if (_log.isDebugEnabled())
                _log.debug(get_requestID() + " Exiting hasNext");

            // Data analysis is on completion of aggregation.
            if (!hasNext && _doStatsOnCompletionOfHasNext
                    && "account".equals(_schema.getObjectType())) {
                dataAnalysis();
            }
            return hasNext;
        }

        /**
         * Records the object count and start time of the finished container under its forest.
         * Nothing is recorded when the domain of the base DN has no configuration or the partition
         * name is empty.
         */
        private void calculatePartitionTimeInHasNext(String partitionName) {
            String domainDN = null;
            String forestName = null;
            // calculating partition
            DateTime containerStartTime = _currenContainerIterator
                    .getAggStartTimeStamp();
            domainDN = getDomainDNFromSearchDN(
                    _currenContainerIterator._baseDn);
            DomainConfig domainConfObject = getADApplicationConfig()
                    .getDomainConfigFromDomainDN(domainDN);
            if (domainConfObject != null) {
                forestName = domainConfObject.getForestName();
            } else {
                if (_log.isWarnEnabled()) {
                    _log.warn(
                            "Domain configuration not found for the domain : "
                                    + domainDN
                                    + " while doing data analysis in the hasNext");
                }
            }

            if (Util.isNotNullOrEmpty(partitionName)
                    && Util.isNotNullOrEmpty(forestName)) {
                calculateAndStorePartitionTime(_forestStatsMap, partitionName,
                        forestName,
                        _currenContainerIterator._totalObjectsAggreated,
                        containerStartTime, false);
            }
        }

        /**
         * Collected errors are thrown before any state is saved. A failed run therefore never
         * stores delta cookies or USN change numbers, and the next delta run starts from the
         * previous saved point.
         */
        private void finishContainerAggregation(String partitionName) {
            if (_aggErrors != null) {
                // errorCount is reset before the throw.
                errorCount = 0;
                throw new RuntimeException(_aggErrors.toString());
            }
            
            //update membership cache
            if (getUtility().isDataAnalysisPhaseEnabled() &&
                "account".equals(_schema.getObjectType())) {
                ActiveDirectoryMembershipCache cache = getUtility().groupMembershipStore();
                if (cache != null) {
                    try {
                        // A failure to store the statistics is only logged and does not fail the
                        // aggregation.
                        cache.addParitionStatistics(partitionName, _forestStatsMap);
                    } catch (ConnectorException e) {
                        if (_log.isWarnEnabled()) {
                            _log.warn("Exception occurred while storing aggregation statistics for the partition" + partitionName, e);
                        }
                    }
                }
            }
            
            if (null != cookieMap) {
                // The delta cookies are saved as connector state under "deltaAggregation".
                setConnectorState("deltaAggregation", cookieMap);
                saveConnectorState();
            }
            
            // The last change number is saved only when at least one highest USN was recorded.
            if (null != _adUSNIterator && _uSNChangeHighestChangeNumMap != null
                    && _uSNChangeHighestChangeNumMap.size() > 0) {
                _adUSNIterator.saveLastChangeNumber(_schema);
            }

        }

        /**
         * Builds the stack of container iterators for this run. When the recycle bin is managed,
         * its iterators come first, then the search DNs, then the contact search DNs. Any failure,
         * including having no containers at all, surfaces as a ConnectorException.
         */
        @Override
        public void init(String partitionCtx) throws ConnectorException {
            try {
                if (_log.isDebugEnabled())
                    _log.debug(get_requestID()
                            + " Initializing ADLDAPIterator object.");

                boolean autoPartioning = getApplication()
                        .getBooleanAttributeValue("allowAutoPartitioning");

                /*
                 * Check if Data analysis is enabled for non-partioned approach.
                 */
                boolean dataAnalysisEnabledForNonPartitionedAgg = !isPartitionedAggregation
                        && getUtility().isDataAnalysisEnabled();
                List<SearchDNConfig> contactSearchDns = getADApplicationConfig()
                        .getContactSearchDN();
                boolean useAccountScopeForContact = getApplication()
                        .getBooleanAttributeValue("useAccountScopeForContact");
                // Explicit contact search DNs override useAccountScopeForContact. Contacts then
                // get their own containers with a contact-only filter instead of a combined
                // account and contact filter.
                if (!Util.isEmpty(contactSearchDns)) {
                    useAccountScopeForContact = false;
                }
                List<String> dataAnalysisContainerList = null;
                if (dataAnalysisEnabledForNonPartitionedAgg) {
                    dataAnalysisContainerList = new ArrayList<String>();
                }
                String primaryGroupSearchDn = null;
                String filterStr = null;
                String contactDefaultFilter = null;
                // Filter precedence: a caller filter is translated to an LDAP string. Without one,
                // the schema's iterateSearchFilter is used, and failing that, a default filter is
                // built from the native object type.
                if (_filter == null) {

                    /**
                     * Allow override of search filter through the schema
                     * config.
                     **/

                    filterStr = (String) getSchemaConfig(_schema,
                            "iterateSearchFilter");
                    if (filterStr == null) {
                        // Get the object type
                        String nativeType = _schema.getNativeObjectType();
                        if (nativeType == null) {
                            if (_log.isErrorEnabled()) {
                                _log.error(get_requestID()
                                        + " Unable to generate search string because native type is null.");
                            }
                            throw new ConnectorException(
                                    "Unable to generate search string because native type is null.");
                        }
                        filterStr = buildDefaultFilterString(nativeType);
                        if (isUserType(nativeType)) {
                            if (useAccountScopeForContact) {
                                filterStr = buildDefaultFilterString(nativeType,
                                        "both");
                            } else if (!Util.isEmpty(contactSearchDns)) {
                                contactDefaultFilter = buildDefaultFilterString(
                                        nativeType,
                                        "contact");
                            }
                        }
                    }
                } else // Expand filter into native string
                {
                    updateFilter();
                    LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
                    try {
                        _filter.accept(v);
                    } catch (GeneralException e) {
                        throw new ConnectorException(e);
                    }
                    filterStr = v.getStringValue();
                }
                List<SearchDNConfig> baseDns = getADApplicationConfig()
                        .getSchemaConfig(_schema);
                if (_manageRecycleBin) {
                    initRecyclebin();
                    if (_iterators == null) {
                        _iterators = new Stack<>();
                    }

                    if (!Util.isEmpty(_domainContextMap)) {
                        for (Map.Entry<String, LdapContext> domainCtx : _domainContextMap
                                .entrySet()) {
                            if (domainCtx != null && domainCtx.getValue() != null) {
                                RecycleBinIterator rbinIterator = new RecycleBinIterator(
                                        _schema, domainCtx.getValue(),
                                        domainCtx.getKey(), _options,_containerList);
                                _iterators.push(rbinIterator);
                            }
                        }
                    }
                }
                // Domain contexts are built only when the map is empty, so later inits reuse the
                // existing connections.
                if (_domainSettingContextMap == null
                        || (_domainSettingContextMap != null
                                && _domainSettingContextMap.size() <= 0)) {

                    _domainSettingContextMap = createDomainCtxMapFromDomainSetting(
                            true);
                }
                if (Util.size(baseDns) > 0) {
                    createContainerObjectForSearchDNs(partitionCtx,
                            autoPartioning,
                            dataAnalysisEnabledForNonPartitionedAgg,
                            dataAnalysisContainerList, filterStr, baseDns);
                }
                if (Util.isNotNullOrEmpty(contactDefaultFilter)
                        && !Util.isEmpty(contactSearchDns)) {
                    createContainerObjectForSearchDNs(partitionCtx,
                            autoPartioning,
                            dataAnalysisEnabledForNonPartitionedAgg,
                            dataAnalysisContainerList, contactDefaultFilter,
                            contactSearchDns);
                }
                if (_iterators == null || _iterators.empty()) {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID()
                                + " No containers specified to iterate.");
                    }
                    throw new GeneralException(
                            "No containers specified to iterate.");
                }
                // Partition names are stored only for non-partitioned aggregation with data
                // analysis enabled. They use the same "DN:<baseDn>" names that hasNext passes to
                // the statistics.
                if (dataAnalysisEnabledForNonPartitionedAgg) {
                    getUtility().storePartitionNames(
                            "userPartitionsList",
                            dataAnalysisContainerList);
                }
            } catch (Exception i) {
                if (_log.isErrorEnabled()) {
                    _log.error(
                            get_requestID()
                                    + " Error occured while initializing AD iterator : "
                                    + i.getMessage(),
                            i);
                }
                throw new ConnectorException(i);
            }
            if (_log.isDebugEnabled())
                _log.debug(get_requestID()
                        + " Exiting ADLDAPIterator.init().");
        }

        /**
         * Pushes one ContainerIterator for each search DN that applies to this run. DNs are
         * skipped when they are duplicates under a caller filter, belong to another partition,
         * fall outside the requested principal's domain, or have no LDAP context.
         */
        private void createContainerObjectForSearchDNs(String partitionCtx,
                boolean autoPartioning,
                boolean dataAnalysisEnabledForNonPartitionedAgg,
                List<String> dataAnalysisContainerList, String filterStr,
                List<SearchDNConfig> baseDns)
                throws ConnectorException, GeneralException, IOException,
                NamingException {
            String primaryGroupSearchDn = null;
            Set<String> groupMembershipSearchDNs = null;
            String groupMembershipSearchFilter = null;
            Set<String> searchContainerSet = new HashSet<String>();
            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID()
                        + " Building iterator objects for multiple search DNs");
            }
            if (_iterators == null) {
                _iterators = new Stack<>();
            }
            for (SearchDNConfig settings : baseDns) {
                String dn = settings.getSearchDN();
                String mapFilterStr = "";
                String iterateFilter = settings.getIterateSearchFilter();
                // With no caller filter, a DN's own iterateSearchFilter takes precedence over the
                // shared filter. With a caller filter, the per-DN filter is ignored and each DN is
                // searched once, compared without case.
                if (_filter == null) {
                    if (Util.isNotNullOrEmpty(iterateFilter)) {
                        mapFilterStr = iterateFilter;
                    } else {
                        mapFilterStr = filterStr;
                    }
                } else {
                    if (_filter != null) {
                        // Don't iterate through the same DN more than once.
                        if (searchContainerSet.contains(dn.toLowerCase())) {
                            continue;
                        } else {
                            searchContainerSet.add(dn.toLowerCase());
                        }
                    }
                    mapFilterStr = filterStr;
                }
                /* filter based on partition */
                if (!autoPartioning && Util.isNotNullOrEmpty(partitionCtx)
                        && !partitionCtx.equalsIgnoreCase(
                                getPartitionContext(dn, mapFilterStr))) {
                    continue;
                }

                if (Util.isNotNullOrEmpty(_strPrincipalName)) {
                    String[] PrincipalName = _strPrincipalName.split("\\\\");
                    String domainName = "DC=" + PrincipalName[0];
                    if (!dn.toLowerCase().contains(domainName.toLowerCase())) {
                        continue;
                    }

                }
                primaryGroupSearchDn = settings.getPrimaryGroupSearchDN();
                groupMembershipSearchDNs = settings
                        .getGroupMembershipSearchDNs();
                groupMembershipSearchFilter = settings
                        .getGroupMemberFilterString();
                if (_log.isInfoEnabled()) {
                    String groupMembershipSearchDNsToString = Util
                            .isEmpty(groupMembershipSearchDNs) ? ""
                                    : groupMembershipSearchDNs.toString();
                    String groupMembershipScopeLog = concatenateStrings(
                            new String[] {
                                    "primaryGroupSearchDn : "
                                            + primaryGroupSearchDn,
                                    "groupMembershipSearchDNs : "
                                            + groupMembershipSearchDNsToString,
                                    "groupMembershipSearchFilter : "
                                            + groupMembershipSearchFilter });
                    _log.info("Additional search scope for " + dn + " "
                            + groupMembershipScopeLog);
                }
                String scope = settings.getSearchScope();
                SearchControls controls = getSearchControls(
                        _schema.getObjectType(), _options);
                // A per-DN search scope replaces the default scope of the controls.
                if (scope != null) {
                    controls = getSearchControls(_schema.getObjectType(),
                            _options);
                    controls.setSearchScope(resolveScope(scope));
                }
                LdapContext ctx = null;
                ContainerIterator containerIter = null;
                // The context is chosen from the domain settings by DN when any are configured.
                // Otherwise a single connection is opened. A DN without a context is skipped and
                // not treated as an error.
                if (!Util.isEmpty(_domainSettingContextMap)) {
                    ctx = getContextForDN(_domainSettingContextMap, dn);
                } else {
                    ctx = connect();
                }
                if (ctx == null) {
                    if (_log.isDebugEnabled()) {
                        _log.debug(get_requestID()
                                + " Could not create Ldap context for : " + dn);
                    }
                    continue;
                }
                containerIter = new ContainerIterator(_schema, ctx, dn,
                        mapFilterStr, controls);
                containerIter.setSearchDNConfig(settings);
                containerIter.setPrimaryGroupSearchDn(primaryGroupSearchDn);
                containerIter.setGroupMembershipSearchDNs(
                        groupMembershipSearchDNs);
                if (Util.isNotNullOrEmpty(groupMembershipSearchFilter)) {
                    containerIter.setGroupMembershipSearchFilter(
                            groupMembershipSearchFilter);
                }
                modifyContainerIterator(containerIter, dn);
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID()
                            + " Inserted Containeriterator object for " + dn
                            + ";filter:" + mapFilterStr);
                }

                // With no partition context, every remaining DN gets its own container.
                if (!Util.isNotNullOrEmpty(partitionCtx)) {
                    _iterators.push(containerIter);
                    if (dataAnalysisEnabledForNonPartitionedAgg) {
                        dataAnalysisContainerList
                                .add("DN:" + containerIter._baseDn);
                    }
                    continue;
                }
                containerIter.setPartitionContext(partitionCtx);
                // With an explicit partition, only the first matching DN is used, and the loop
                // stops.
                if (!autoPartioning) {
                    _iterators.push(containerIter);
                    break;
                }

                // With auto-partitioning, each DN is searched with the filter narrowed to the
                // given partition.
                containerIter.setSearchString(ADUtil
                        .getLDAPFilterForPartition(mapFilterStr, partitionCtx));
                _iterators.push(containerIter);
            }
        }
    }
}
