package branobex.connector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.ForestUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {
    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    public static String ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";

    ADUSNIterator _adUSNIterator;

    private ForestUtil _forestUtil;

    private int _currentPartitionPhase;

    private boolean isPartitionedAggregation;
    private boolean _doStatsOnCompletionOfHasNext;
    private boolean _isDeltaAgg;
    boolean _isDeltaPartitionAggregation = false;
    
    /**
     * Empty closeable iterator class
     */
    public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator {

        public boolean hasNext() {
            return false;
        }

        public Object next() {
            return null;
        }

        public void close() {
        }

    }

    /**
     * This will search through the searchDN list and find the first object that
     * matches. It checks based on the domain of the searchDN.
     */
    protected HashMap<String, Object> getSearchDNMapFromIdentity(String identity, List<String> identityObjectClass) {
        // An empty map means no search DN matched. The first configured search DN wins when it is
        // in the identity's domain (compared without case) and is contained in the identity DN,
        // after spaces are removed from both.
        HashMap<String, Object> searchDNEntry = new HashMap<String, Object>();
        List<SearchDNConfig> searchDNs = null;
        String domain = ADUtil.getDomainDNFromSearchDN(ADUtil.removeSpacesFromDN(identity));
        if (_log.isDebugEnabled()) {
            _log.debug("Identity - " + identity);
            _log.debug("Domain name from Identity - " + domain);
        }
        // Identities whose object classes include "contact" are matched against the contact search
        // DNs instead of the account search DNs.
        if (!Util.isEmpty(identityObjectClass) && identityObjectClass.contains("contact")) {
            searchDNs = getADApplicationConfig().getContactSearchDN();
        } else {
            searchDNs = getADApplicationConfig().getSearchDN();
        }
        for (SearchDNConfig searchDN : Util.safeIterable(searchDNs)) {
            String searchDN1 = searchDN.getSearchDN();
            if (searchDN1 == null)
                continue;
            String dnWithoutSpace = ADUtil.removeSpacesFromDN(searchDN1);
            String identityDNWithoutSpace = ADUtil.removeSpacesFromDN(identity);
            String domainFromSearchDN = ADUtil.getDomainDNFromSearchDN(dnWithoutSpace);
            if (domainFromSearchDN != null && domainFromSearchDN.equalsIgnoreCase(domain)) {
                if (identityDNWithoutSpace.contains(dnWithoutSpace)) {
                    searchDNEntry.put("searchDN", searchDN1);
                    searchDNEntry.put("groupMemberFilterString", searchDN.getGroupMemberFilterString());
                    searchDNEntry.put("groupMembershipSearchDN", searchDN.getGroupMembershipSearchDNs());
                    searchDNEntry.put("iterateSearchFilter", searchDN.getIterateSearchFilter());
                    searchDNEntry.put("crossDomainGroupSearchDN", searchDN.getCrossGroupMembershipSearchDNs());
                    break;
                }
            }
        }
        return searchDNEntry;
    }

    /**
     * @return Returns the utility object used for incremental
     *         aggregation/Partitioning.
     */
    public ForestUtil getUtility() {
        return _forestUtil;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    protected List<String> getScopeGroupMember(String objectType, List<String> memberGroups, String[] baseDN, String identity) {
        // The incoming baseDN is always replaced. When no local group membership DNs exist,
        // memberGroups is returned unchanged without a search.
        baseDN = getLocalGroupMembershipDNs(objectType, identity);
        if (null == baseDN) {
            return memberGroups;
        }
        return super.getScopeGroupMember(objectType, memberGroups, baseDN, identity);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public CloseableIterator<branobex.object.ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        // The stats-on-completion flag is set only for an unfiltered call whose options are empty
        // or carry "doStatsOnCompletitionOfHasNext" as true. This method never clears it, so it
        // stays set for later calls on this instance.
        if (filter == null && (Util.isEmpty(options) || Util.getBoolean(options, "doStatsOnCompletitionOfHasNext")))
            _doStatsOnCompletionOfHasNext = true;
        initADApplicationConfig();
        storeApplication();
        if (!Util.isEmpty(options)) {
            getUtility().setActiveServers((List<Server>) options.get("SERVER_INFO"));
        }
        _isDeltaAgg = Util.getBoolean(options, "deltaAggregation");
        isPartitionedAggregation = isPartitionedIteration(options);

        // Partitioned delta mode needs both flags. A delta run without partitions, or a
        // partitioned full run, leaves it false.
        _isDeltaPartitionAggregation = isPartitionedAggregation && _isDeltaAgg;

        boolean isDataAnalysisEnabled = getUtility().isDataAnalysisEnabled();
        if (_log.isInfoEnabled()) {
            _log.info(concatenateStrings(String.valueOf(get_requestID()),
                    " Flags:    Data Analysis = " + (isDataAnalysisEnabled ? "on" : "off"),
                    "Multi Forest = " + (isMultiForest() ? "yes" : " no"),
                    "Delta Aggregation = " + (isDeltaAgg() ? "yes" : "no"),
                    "Partitioned Delta Aggregation = " + (_isDeltaPartitionAggregation ? "yes" : "no"),
                    "Preloading = " + (getUtility().isPreloadingEnabled() ? "on" : "off"),
                    "Preloading Phase = " + (isPreloadingPartition(options) ? "yes" : "no"),
                    "Save Cookie Phase = " + (isCookieSavePhase(options) ? "yes" : "no"),
                    "Statistics Phase = " + (isStatisticsPhase(options) ? "yes" : "no"),
                    "Cache Port = " + getUtility().getCachePort(),
                    "Suggested Partitions = " + getSuggestedPartitionCount(options), "Object Type = " + objectType));
        }
        // In the cookie-save phase no objects are read. The caller always gets an empty iterator,
        // and the statistics work below is a side effect of that call.
        if (saveCookie(options)) {
            if (isStatisticsPhase(options)) {
                if (_log.isDebugEnabled())
                    _log.debug("Statistics phase started.");
                // Statistics are collected only for a partitioned, non-delta account aggregation.
                // Other object types and delta runs get the empty iterator and nothing more.
                if (isPartitionedAggregation && "account".equals(objectType) && !_isDeltaAgg) {
                    // Restore AD Data Analysis to the detected state.
                    getUtility().setEnableDataAnalysis(isDataAnalysisEnabled);
                    // Wait for initial partitioning cache data replication
                    // before attempting to collect data
                    // analysis statistics
                    getUtility().waitForCacheToReplicate(options);
                    dataAnalysis();
                }
            }
            return new EmtpyCloseableIterator();
        }

        if (isMultiForest())
            return iterateObjectsMultiForest(objectType, filter, options);

        return iterateObjectsSingleForest(objectType, filter, options);
    }

    private boolean saveCookie(Map<String, Object> options) throws ConnectorException {
        boolean saveApplicationPartition = false;
        // This is a no-op unless options are present and mark the cookie-save phase. The return
        // value tells the caller to stop iterating.
        if (null != options && isCookieSavePhase(options)) {
            saveApplicationPartition = true;
            //grab cookie map and put it in connector state
            Map cookiemap = Util.otom(options.get("cookieMap"));
            // A cookie map passed in options takes priority. Only when it is absent do we wait for
            // cache replication, so the cache read sees every partition's cookies.
            if (null == cookiemap) {
                //read from cache
                getUtility().waitForCacheToReplicate(options);
                cookiemap = readCookieFromCache();

            }
            if (_log.isDebugEnabled()) {
                printCookieMap(cookiemap);
            }
            // An empty or null map leaves the stored connector state untouched, so earlier cookies
            // are not wiped.
            if (!Util.isEmpty(cookiemap)) {
                setConnectorState("deltaAggregation", cookiemap);
                saveConnectorState();
            }
        }
        return saveApplicationPartition;
    }

    private Map readCookieFromCache() {
        Map<String, Object> mergedCookieMap = new HashMap<String, Object>();
        HashMap<String, HashMap<String, String>> cookieMapFromApp = null;
        Application app = getStoredApplication() != null ? getStoredApplication() : getApplication();
        // The application's "deltaAggregation" attribute holds cookie maps keyed by domain DN.
        // Missing data is treated as an empty map, so the cache value alone is used per domain.
        Object cookiesObjFromApp = app.getAttributeValue("deltaAggregation");
        if (cookiesObjFromApp != null) {
            cookieMapFromApp = (HashMap<String, HashMap<String, String>>) cookiesObjFromApp;
        } else {
            //No value in store object
            cookieMapFromApp = new HashMap<String, HashMap<String, String>>();
        }
        List<DomainConfig> configs = getADApplicationConfig().getDomainList();
        for (DomainConfig domainConfig : configs) {
            // Null domain entries are skipped. Each remaining domain DN gets one merged entry,
            // even when both sources lack a cookie for it.
            if(null != domainConfig) {
                HashMap<String, String> temp = (HashMap<String, String>) getValueForDomainName(domainConfig.getDomainDN(), "DeltaCookie");
                mergedCookieMap.put(domainConfig.getDomainDN(), ADUtil.mergeCookieMapsForDomain(cookieMapFromApp.get(domainConfig.getDomainDN()), temp));
            }
        }
        return mergedCookieMap;
    }

    private void printCookieMap(Map cookieMap) {
        if (Util.isEmpty(cookieMap)) {
            if (_log.isDebugEnabled()) {
                _log.debug("Cookie map is empty");
            }
            return;
        }
        List<DomainConfig> configs = getADApplicationConfig().getDomainList();
        for (DomainConfig domainConfig : Util.safeIterable(configs)) {
            HashMap<String, String> temp = (HashMap<String, String>) cookieMap.get(domainConfig.getDomainDN());
            if (null != temp) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Cookie found for domain " + domainConfig.getDomainDN() + ". Cookie is " + temp);
                }
            } else if (_log.isDebugEnabled()) {
                _log.debug("No Cookies found for domain " + domainConfig.getDomainDN());
            }
        }
    }

    private HashMap<String, HashMap<String, String>> initializeDirSyncForDelta(Map<String, Object> options, Schema schema) throws ConnectorException {

        boolean completed = true;
        if (_log.isDebugEnabled()) {
            _log.debug(get_requestID() + " getting latest cookies for dirSync.");
        }
        Object partitionCtx = null;
        boolean partitionCtxRemoved = false;
        // A null options map is replaced by a local one, so the "initializeDirSync" flag is only
        // left set in a map the caller passed in.
        if (options == null) {
            options = new HashMap<String, Object>();
        }
        options.put("initializeDirSync", true);
        // The partition context is taken out while the DirSync search runs and put back
        // afterwards, but only if it was there to begin with.
        if (options.containsKey("partitionCtx")) {
            partitionCtx = options.remove("partitionCtx");
            partitionCtxRemoved = true;
        }
        DirSyncIterator dir = new DirSyncIterator(schema, options, false);
        dir.init(schema);
        // Each page of results is drained only so the search moves forward to the next cookie.
        // searchDelta returning false, or any exception, ends the loop. Whatever cookies were
        // gathered up to then are returned.
        while (completed) {
            try {
                if (dir._resultSet != null && dir._resultSet.hasMoreElements()) {
                    while (dir._resultSet.hasMoreElements()) {
                        dir._resultSet.next();
                    }
                } else {
                    completed = dir.searchDelta();
                }
            } catch (Exception e) {
                completed = false;
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " dirSync initialisation failed ", e);
                }
            }

        }
        if (partitionCtxRemoved) {
            options.put("partitionCtx", partitionCtx);
        }
        return (HashMap<String, HashMap<String, String>>) dir.getCookieMap();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
        initADApplicationConfig();
        storeApplication();
        // The phase counter restarts at zero each time partitions are built.
        _currentPartitionPhase = 0;
        List<branobex.object.Partition> partitions = null;
        if (null != ops) {
            List<Server> activeServers = (List<Server>) ops.get("SERVER_INFO");
            if (!Util.isEmpty(activeServers)) {
                getUtility().setActiveServers(activeServers);
                if (_log.isInfoEnabled()) {
                    _log.info(get_requestID() + " Active Servers obtained from upper layer : ");
                    for (Server server : activeServers) {
                        _log.info(get_requestID() + " " + server.getName());
                    }
                }
            }
            // Here the delta-partition flag comes from "deltaAggregation" alone, with no separate
            // partition check as in iterateObjects.
            _isDeltaPartitionAggregation = Util.getBoolean(ops, "deltaAggregation");
        }

        // Turn on data analysis mode if that is how the connector instance is
        // configured.
        boolean isDataAnalysisEnabled = getUtility().isDataAnalysisEnabled();
        getUtility().setEnableDataAnalysis(isDataAnalysisEnabled);
        if (_log.isInfoEnabled()) {
            _log.info((concatenateStrings(String.valueOf(get_requestID()) + " Flags:  Data Analysis = " + (isDataAnalysisEnabled ? "on" : "off"),
                    "Multi Forest = " + (isMultiForest() ? "yes" : " no"),
                    "Delta Aggregation = " + (isDeltaAgg() ? "yes" : "no"),
                    "Partitioned Delta Aggregation = " + (_isDeltaPartitionAggregation ? "yes" : "no"),
                    "Preloading = " + (getUtility().isPreloadingEnabled() ? "on" : "off"),
                    "Suggested Partitions = " + suggestedPartitionCount, "Cache Port = " + getUtility().getCachePort())));
        }
        if (isMultiForest()) {
            if (_isDeltaPartitionAggregation) {
                // Check if size of domain list is greater than 1, else throw the exception
                if (getADApplicationConfig() != null && Util.size(getADApplicationConfig().getDomainList()) <= 1)
                    throw new ConnectorException("task_result_warn_ad_delta_partition_not_supported_single_domain");
                partitions = getDeltaIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
            } else {
                partitions = getIteratorPartitionsMultiForest(objectType, suggestedPartitionCount, filter, ops);
            }
            // Server info is attached to partitions only in multi-forest mode.
            getUtility().insertServerInfoInPartitions(partitions, ops);
        } else {
            // A single forest cannot do partitioned delta aggregation, so the request fails before
            // any partitions are built.
            if(_isDeltaPartitionAggregation)
                throw new ConnectorException("task_result_warn_delta_not_supported_for_partition");
            partitions = getIteratorPartitionsSingleForest(objectType, suggestedPartitionCount, filter, ops);
        }
        return partitions;
    }

    @Override
    protected branobex.object.ResourceObject buildDeltaObject(DeltaIterationMode deltaIterationMode, SearchResult sr) throws ConnectorException {
        initADApplicationConfig();
        branobex.object.ResourceObject robj = null;
        if (_log.isInfoEnabled()) {
            _log.info(get_requestID() + " Found delta change object:" + sr.getName());
        }
        // USN_CHANGE is the only supported mode. Any other mode, or an uninitialized USN iterator,
        // throws instead of returning null.
        if (deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
            if (_adUSNIterator != null) {
                robj = _adUSNIterator.getDeltaObject(sr);
                return robj;
            } else {
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " _aduSNIterator is not initialzed");
                }
                throw new ConnectorException("_aduSNIterator is not initialzed");
            }
        } else {
            if (_log.isErrorEnabled()) {
                _log.error(get_requestID() + " Unknown deltaIteration mode found");
            }
            throw new ConnectorException("Unknown deltaIteration mode found");
        }
    }

    /**
    * {@inheritDoc}
    */
    protected String createAuthSearchString(String userName) throws SchemaNotDefinedException {

        // Escape LDAP filter special characters in the user name
        String filterValue = userName;
        if (userName != null) {
            // Backslash, '*', '(', ')' and NUL become hex escapes so the user name is matched
            // literally inside the filter. For example, "a*b(c)" becomes "a\2ab\28c\29".
            StringBuilder escaped = new StringBuilder();
            for (char c : userName.toCharArray()) {
                switch (c) {
                    case '\\': escaped.append("\\5c"); break;
                    case '*': escaped.append("\\2a"); break;
                    case '(': escaped.append("\\28"); break;
                    case ')': escaped.append("\\29"); break;
                    case '\0': escaped.append("\\00"); break;
                    default: escaped.append(c);
                }
            }
            filterValue = escaped.toString();
        }

        // This builds an OR of equality terms over the auth search attributes, skipping
        // msDS-PrincipalName. With [sAMAccountName, mail] and "bob" the result is
        // "(|(sAMAccountName=bob)(mail=bob))". A null list, or one holding only
        // msDS-PrincipalName, gives "(|)".
        StringBuffer sb = new StringBuffer("(|");
        List<String> attrs = getAuthSearchAttrs();
        if (attrs != null) {
            for (String attr : attrs) {
                if (!ATTR_MSDS_PRINCIPAL_NAME.equalsIgnoreCase(attr)) {
                    sb.append("(");
                    sb.append(attr);
                    sb.append("=");
                    sb.append(filterValue);
                    sb.append(")");
                }
            }
        }
        sb.append(")");

        return sb.toString();
    }
}
