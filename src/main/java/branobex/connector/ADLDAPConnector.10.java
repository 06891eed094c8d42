package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ActiveDirectoryMembershipCache;
import branobex.connector.activedirectory.DomainConfig;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * A subclass of LDAPConnector for Active Directory.
 */
public class ADLDAPConnector extends LDAPConnector {

    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    //////////////////////////////////////////////////////////////////////
    //
    // CONSTANTS
    //
    //////////////////////////////////////////////////////////////////////
    public static String ATTR_ACCESS_CONTROL    = "userAccountControl";
    public static String ATTR_LAST_KNOWN_PARENT = "lastknownParent";
    public static String ATTR_IS_DELETED        = "isDeleted";
    public static String ATTR_IS_RECYCLED       = "isRecycled";
    public static String ATTR_NAME              = "name";
    public static String ATTR_PARENT_GUID       = "parentGUID";
    public static String ATTR_LOCKOUT_TIME      = "lockoutTime";
    public static String ATTR_MEMBER            = "member";

    // //////////////////////////////////////////////////////////////////
    //
    // FIELDS
    //
    // //////////////////////////////////////////////////////////////////
    HashMap<String, HashMap<String, String>> cookieMap;
    
    /**
     * Iterator over the results of an Active Directory DirSync search.
     */
    public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
        //////////////////////////////////////////////////////////////////////
        //
        // FIELDS
        //
        //////////////////////////////////////////////////////////////////////
        Schema _schema;

        String _objectType      = null;
        
        /**
         * Domain DNs to search.
         */
        Set<String> _domainDNs             = new HashSet<String>();

        private Map<String,String> iterateSearchFilterMap = new HashMap<String, String>();
        
        private Map<String,String> domainIterateSearchFilterMap = new HashMap<String, String>();

        /**
         * List of search DNs.
         */
        ArrayList<String> _containerList           = new ArrayList<String>();
        
        ArrayList<String> _accountContainerList           = new ArrayList<String>();

        /**
         * Iterator over results from NamingEnumeration.
         */
        NamingEnumeration<SearchResult> _resultSet = null;

        /**
         * Search controls.
         */
        SearchControls _sclt       = null;

        /**
         * Search filter.
         */
        String _searchFilter       = "";

        boolean _isDomainSettingDefined = false;

        boolean _isCookieSaveTask       = false;

        boolean _twoPhaseDeltaAgg = false;

        boolean _manageRecyclBin        = false;

        ArrayList<String> _groupMembershipOnlyDomain = new ArrayList<String>();

        boolean _disableContainerFilterForDelta = false;
        
        boolean _groupMemberDelta = false;

        boolean _primaryGroupIdInSchema = false;
        
        boolean _skipGetObjForMemChanges  = false;
        
        String _partitionContextDN = null;

        boolean _groupMembershipPreload;

        String _phaseName = null;
        
        Set<String> accountSearchList;

        ActiveDirectoryMembershipCache cacheStoreForCookie;
    	
    	RPCService _rpcService;

        boolean _initializeDirSync = false;

        //////////////////////////////////////////////////////////////////////
        //
        // CONSTRUCTOR
        //
        //////////////////////////////////////////////////////////////////////

        public DirSyncIterator(Schema schema, Map<String, Object> options, boolean manageRecyclBin) {
            super(schema);
            _schema = schema;
            _objectType = getObjectType();
            // With no options map, every option flag stays false and the partition context stays
            // null. init(Schema, RPCService) then takes the branch that reads saved cookies from
            // the application.
            if (options != null) {
                _twoPhaseDeltaAgg = Util.getBoolean(options, "twoPhaseDeltaAgg");
                _initializeDirSync = Util.getBoolean(options, "initializeDirSync");
                _groupMembershipPreload = Util.getBoolean(options, "GroupMembershipPerloading");
                _groupMemberDelta = Util.getBoolean(options, "GroupMembershipDelta");
                _partitionContextDN = Util.getString(options, "partitionCtx");
                _phaseName = Util.otoa(options.get("phaseName"));
            }
            
            // The membership store is fetched only for a membership delta scoped to one partition;
            // otherwise cacheStoreForCookie stays null.
            if(_groupMemberDelta && Util.isNotNullOrEmpty(_partitionContextDN)) {
            	cacheStoreForCookie = getUtility().groupMembershipStore();
            }
            
            _manageRecyclBin = manageRecyclBin;
            this._disableContainerFilterForDelta = getBooleanAttribute("disableContainerFilterForDelta");
            this._skipGetObjForMemChanges = getBooleanAttribute("skipGetObjInMembershipDelta");
            if ( _log.isDebugEnabled() ) {
                _log.debug(get_requestID() + "skipGetObjInMembershipDelta" + " = "+ this._skipGetObjForMemChanges);
            }
            // The constant is on the left of equalsIgnoreCase, so a null object type is not an
            // error. Primary group lookup runs only for accounts; for any other type the flag
            // stays false.
            if("account".equalsIgnoreCase(_objectType)) {
                _primaryGroupIdInSchema = primaryGroupLookup(schema);
            }
        }

        /**
         * This delegates with no RPC service.
         */
        public void init(Schema schema, String domainDN, String searchDN) throws ConnectorException {                   
            init(schema, domainDN, searchDN, null);
        }

        public void init(Schema schema, String domainDN, String searchDN,RPCService rpcService) throws ConnectorException {
            this._rpcService=rpcService;
            if (_log.isDebugEnabled()) {
                _log.debug("Within DirSyncIterator.init(schema = "+
                        schema.getName()+", domainDN = "+domainDN+", searchDN = "+searchDN+")");
            }
            // Any exception thrown in this block is only logged and never reaches the caller.
            // Fields assigned after the failing step keep their previous values.
            try {
                // Only this variant marks the iterator as a cookie-save task; the schema-only init
                // never sets the flag.
                _isCookieSaveTask   = true;
                _isDomainSettingDefined = isDomainSettingDefined();

                List<String>  schemaAttributes = getReturnAttributes(schema);
                _searchFilter = (String)ADLDAPConnector.this.getSchemaConfig(_schema, "iterateSearchFilter");

                String[] attributesToGet = schemaAttributes.toArray(new String[0]);

                String attributesToFetch = getStringAttribute("attributesToFetchDirSync");

                // The value "all", in any case, clears the attribute list. In SearchControls a
                // null attribute array means every attribute is returned.
                if( attributesToFetch != null && "all".equalsIgnoreCase(attributesToFetch)){
                    attributesToGet = null;
                }

                // In SearchControls a count or time limit of 0 means no limit. Both branches
                // search the subtree, return objects and do not dereference links.
                if ( getBooleanAttribute("setMaxTimeAndCountLimitDirSync") ) {
                    int timeLimit = 0; // If 0, the search will take as long as it needs to
                    int sizeLimit = 0; // If 0, all the entries will be returned. 

                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, sizeLimit, timeLimit, attributesToGet, true, false);
                } else {
                    // Without the flag the count limit is Integer.MAX_VALUE instead of 0, and the
                    // time limit stays unlimited.
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0x7FFFFFFF, 0, attributesToGet, true, false);
                }

                initContainers(searchDN, domainDN);

            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " "+ e.getMessage());
                }
            }
        }

        /**
         * This delegates with no RPC service.
         */
        public void init(Schema schema) throws ConnectorException {                   
            init(schema, null);
        }

        public void init(Schema schema, RPCService rpcService) throws ConnectorException {
            this._rpcService=rpcService;
            if (_log.isDebugEnabled()) {
                _log.debug("Within DirSyncIterator.init()");
            }
            try {   
                _isDomainSettingDefined = isDomainSettingDefined();

                List<SearchDNConfig> baseDns = null;

                List<String>  schemaAttributes = getReturnAttributes(schema);

                _searchFilter = (String)ADLDAPConnector.this.getSchemaConfig(_schema, "iterateSearchFilter");

                String[] attributesToGet = schemaAttributes.toArray(new String[0]);

                // The attribute override and the limit flag apply only when initializing DirSync.
                // A delta run always gets the fixed controls below.
                if (_initializeDirSync) {
                    String attributesToFetch = getStringAttribute("attributesToFetchDirSync");
                    if( attributesToFetch != null && "all".equalsIgnoreCase(attributesToFetch)){
                        attributesToGet = null;
                    }

                    if ( getBooleanAttribute("setMaxTimeAndCountLimitDirSync") ) {
                        // If either timeLimit or count is 0, the search will have no time or size limit, respectively. 
                        int timeLimit = 0;
                        int sizeLimit = 0;
                        _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, sizeLimit, timeLimit, attributesToGet, true, false);
                    } else {
                        _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0x7FFFFFFF, 0, attributesToGet, true, false);
                    }
                } else {
                    _sclt = new SearchControls(SearchControls.SUBTREE_SCOPE, 0x7FFFFFFF, 0, attributesToGet, true, false);
                }

                // This is the normal path unless this is a membership delta, or a two-phase delta
                // that shouldProceedWithTwoPhaseDelta() accepts. With _twoPhaseDeltaAgg false that
                // helper is not called.
                if (!_groupMemberDelta && (!_twoPhaseDeltaAgg || !shouldProceedWithTwoPhaseDelta())) {
                    baseDns = getADApplicationConfig().getSchemaConfig(schema);

                    if (Util.size(baseDns) > 0) {
                        for(SearchDNConfig settings : baseDns) {
                            String searchDN = settings.getSearchDN();
                            String domainDN = settings.getDomainDN();
                            // A partition context replaces each config's own domain DN.
                            if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                                initContainers(searchDN, _partitionContextDN);
                            } else {
                                initContainers(searchDN, domainDN);
                            }

                            // This is normalized as in initContainers, so filter map keys match
                            // container list entries.
                            searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();

                            String iterateSearchStr = settings.getIterateSearchFilter();
                            // Per-container filters are dropped when
                            // disableContainerFilterForDelta is set. If two configs normalize to
                            // the same search DN, their filters are combined rather than the
                            // second overwriting the first.
                            if(!Util.isNullOrEmpty(iterateSearchStr)  && _disableContainerFilterForDelta == false) {
                                if (iterateSearchFilterMap.containsKey(searchDN))
                                    iterateSearchStr=joinSameContainerFilter(iterateSearchFilterMap,searchDN,iterateSearchStr);
                                iterateSearchFilterMap.put(searchDN, iterateSearchStr);
                            }

                        }

                    }

                    // Null configs are skipped. These domain DNs are added as configured, without
                    // the space removal and lower-casing that initContainers applies.
                    if (_initializeDirSync) {
                        List<DomainConfig> domainConfigs = getADApplicationConfig().getDomainList();
                        for (DomainConfig config : Util.safeIterable(domainConfigs)) {
                            if (null != config) {
                                _domainDNs.add(config.getDomainDN());
                            }
                        }
                    }

                    if (_initializeDirSync && "account".equalsIgnoreCase(_objectType)) {
                        String[] groupMembershipSearchDns = getGroupMembershipSearchDNs();

                        if (groupMembershipSearchDns != null && groupMembershipSearchDns.length > 0) {
                            for (String grpMemDN : groupMembershipSearchDns) {
                                // The domain DN is the tail from the first "dc=". For example,
                                // "CN=Groups,DC=corp,DC=example" gives "dc=corp,dc=example". A DN
                                // with no "dc=" makes indexOf return -1, so substring throws and
                                // the catch below handles it.
                                String domainDN = grpMemDN.toLowerCase().substring(grpMemDN.toLowerCase().indexOf("dc="));
                                domainDN = ADUtil.removeSpacesFromDN(domainDN);

                                if(Util.isNotNullOrEmpty(_partitionContextDN)) {
                                    initContainers(grpMemDN, _partitionContextDN);
                                } else {
                                    initContainers(grpMemDN, domainDN);
                                }
                            }
                        }
                    }

                    // A delta run needs cookies saved by a full aggregation. A missing or empty
                    // deltaAggregation value throws, and the catch below wraps it again because
                    // _initializeDirSync is false.
                    if (!_initializeDirSync) {
                        Object appObj = getApplication().getAttributeValue("deltaAggregation");
                        if (appObj == null) {
                            if (_log.isErrorEnabled()) {
                                _log.error(get_requestID() + " Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                            }
                            throw new ConnectorException( "Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        }

                        // This local hides the outer cookieMap field, which is not assigned here.
                        // A value of another type fails the cast and ends in the same catch.
                        HashMap<String, HashMap<String, String>> cookieMap = (HashMap<String, HashMap<String, String>>) appObj;
                        if (Util.isEmpty(cookieMap)) {
                            if (_log.isErrorEnabled()) {
                                _log.error(get_requestID() + " Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                            }
                            throw new ConnectorException("Failed to initialize delta aggregation. Full aggregation needs to be run before running delta aggregation.");
                        }

                        List<DomainConfig> domainDns = getADApplicationConfig().getDomainList();
                        // Domain filters are gathered only for accounts, and only when at least
                        // one search DN config exists. _accountContainerList copies the containers
                        // gathered so far.
                        if ("account".equalsIgnoreCase(_objectType)) {
                            if ( Util.size(baseDns) > 0 ) {
                                for (DomainConfig settings : domainDns) {
                                    String domainDN = settings.getDomainDN();
                                    domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                                    String iterateSearchStr = settings.getDomainIterateSearchFilter();
                                    if (!Util.isNullOrEmpty(iterateSearchStr)) {
                                        domainIterateSearchFilterMap.put(domainDN, iterateSearchStr);
                                    }
                                }

                                if(!Util.isEmpty(_containerList)) {
                                    _accountContainerList.addAll(_containerList);
                                }
                            }
                        }
                    }

                } else { // group membership delta or two-phase delta
                    String[] groupMembershipSearchDns = null;

                    if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                        String forestName = getADApplicationConfig().getDomainConfigFromDomainDN(_partitionContextDN).getForestName();
                        List<String> groupMemberSearchDNs = getADApplicationConfig().getGroupSearchDnForForest(schema.getObjectType().toLowerCase(), forestName);
                        if (!Util.isEmpty(groupMemberSearchDNs)) {
                            groupMembershipSearchDns = groupMemberSearchDNs.toArray(new String[0]);
                        }
                    } else {
                        groupMembershipSearchDns = getGroupMembershipSearchDNs();
                    }

                    if (groupMembershipSearchDns != null && (groupMembershipSearchDns == null || groupMembershipSearchDns.length > 0)) {
                        for (String grpMemDN : groupMembershipSearchDns) {
                            if (Util.isNotNullOrEmpty(_partitionContextDN)) {
                                initContainers(grpMemDN, _partitionContextDN);
                            } else {
                                // Without a partition, each group search DN supplies its own
                                // domain.
                                initContainers(grpMemDN, ADUtil.getDomainDNFromSearchDN(grpMemDN));

                                // This is recomputed for each group search DN.
                                // _groupMembershipOnlyDomain receives every gathered domain that
                                // no schema search DN falls in.
                                List<SearchDNConfig> searchDns = getADApplicationConfig().getSchemaConfig(schema);
                                ArrayList<String> searchDNDomain = new ArrayList<String>();
                                if (Util.size(searchDns) > 0) {
                                    for (SearchDNConfig settings : searchDns) {
                                        String searchDN = settings.getSearchDN().toString().toLowerCase();
                                        String domainDN = searchDN.substring(searchDN.indexOf("dc="));
                                        domainDN = ADUtil.removeSpacesFromDN(domainDN);
                                        searchDNDomain.add(domainDN);
                                    }
                                }

                                if (Util.size(searchDNDomain) > 0 && !Util.isEmpty(_domainDNs)) {
                                    for(String domainName : _domainDNs) {
                                        if (!searchDNDomain.contains(domainName.toLowerCase())) {
                                            _groupMembershipOnlyDomain.add(domainName.toLowerCase());
                                        }
                                    }
                                }
                            }
                        }

                        // Account containers and the account search list are filled only when a
                        // partition context is set. Otherwise accountSearchList stays null.
                        if(!Util.isEmpty(_containerList) && Util.isNotNullOrEmpty(_partitionContextDN)) {
                            _accountContainerList.addAll(_containerList);

                            List<SearchDNConfig> configs = getADApplicationConfig().getSearchDN();
                            accountSearchList = new HashSet<String>();
                            for(SearchDNConfig searchDNConfig : Util.iterate(configs)){
                                if(null != searchDNConfig) {
                                    accountSearchList.add(searchDNConfig.getSearchDN());
                                }
                            }
                        }


                    }else {
                        // With no group membership search DNs, the schema's own search DNs are
                        // used as containers.
                        List<SearchDNConfig> searchDns = getADApplicationConfig().getSchemaConfig(schema);
                        if (Util.size(searchDns) > 0) {
                            for (SearchDNConfig settings : searchDns) {
                                String searchDN = settings.getSearchDN().toString().toLowerCase();
                                String domainDN = searchDN.substring(searchDN.indexOf("dc="));
                                domainDN = ADUtil.removeSpacesFromDN(domainDN);
                                initContainers(searchDN, domainDN);
                            }
                        }
                    }

                    // In a multi-forest setup without a partition, each domain not yet gathered
                    // gets a marker entry "FSP_ONLY_DOMAIN:" plus its DN. initContainers
                    // lower-cases the whole string, prefix included.
                    if (Util.isEmpty(_partitionContextDN) && getADApplicationConfig().getForestList() != null && getADApplicationConfig().getForestList().size() > 1) {
                        List<DomainConfig> domainsInApp = getADApplicationConfig().getDomainList();
                        for(DomainConfig domainInApp : domainsInApp) {
                            if (!_domainDNs.contains(ADUtil.removeSpacesFromDN(domainInApp.getDomainDN()).toLowerCase())) {
                                initContainers(null, "FSP_ONLY_DOMAIN:" + domainInApp.getDomainDN());
                            }
                        }
                    }
                }

                // This runs for every path that has no partition context.
                if (Util.isEmpty(_partitionContextDN)) {
                    populateGroupMembershipOnlyDomains(_domainDNs, _groupMembershipOnlyDomain);
                }

            }  catch (Exception e) {
                // In a delta run any failure is rethrown as a new ConnectorException, even one
                // that already was a ConnectorException. When initializing DirSync it is only
                // logged.
                if (!_initializeDirSync) {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID() + " Error occurred while executing DirSync delta aggregation. Error: " + e.getMessage(), e);
                    }
                    throw new ConnectorException("Error occurred while executing DirSync delta aggregation. Error: " + e.getMessage(), e);
                } else {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID() + " " + e.getMessage());
                    }
                }
            }

            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " Exiting DirSyncIterator.init()");
            }
        }

        public NamingEnumeration<SearchResult> getResultSet() {
            return _resultSet;
        }

        /**
         * A two-phase delta takes precedence over a membership delta. Each of those modes asks
         * only for its own fixed attributes.
         */
        public List<String> getReturnAttributes(Schema schema) {
            List<String> schemaAttributes = null;

            if (_twoPhaseDeltaAgg) {
                schemaAttributes = new ArrayList<String>();
                schemaAttributes.add(ATTR_IS_DELETED);
                schemaAttributes.add(ATTR_IS_RECYCLED);
                schemaAttributes.add(ATTR_PARENT_GUID);
                schemaAttributes.add(ATTR_LAST_KNOWN_PARENT);
            } else if (_groupMemberDelta) {
                schemaAttributes = new ArrayList<String>();
                schemaAttributes.add(ATTR_MEMBER);
            } else {
                // The extra names are appended to the list the schema returns. No de-duplication
                // is done, so names already in the schema can appear twice.
                schemaAttributes = schema.getAttributeNames();
                schemaAttributes.add(ATTR_IS_DELETED);
                schemaAttributes.add(ATTR_IS_RECYCLED);
                schemaAttributes.add(ATTR_LAST_KNOWN_PARENT);

                schemaAttributes.add(ADLDAPConnector.ATTR_ACCESS_CONTROL);
                schemaAttributes.add(ADLDAPConnector.ATTR_PARENT_GUID);
                schemaAttributes.add(ADLDAPConnector.ATTR_NAME);
                schemaAttributes.add(ADLDAPConnector.ATTR_LOCKOUT_TIME);
            }
            return schemaAttributes;
        }


        /**
         * Adds the search DN to the container list and the domain DN
         * to the domain set, with spaces removed and in lower case.
         */
        protected void initContainers(String searchDN, String domainDN) {
            // Null or empty DNs are skipped. Search DNs keep insertion order and are de-duplicated
            // after normalization. Domain DNs go into a set.
            if (Util.isNotNullOrEmpty(searchDN)) {
                searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
                if (!_containerList.contains(searchDN)) {
                    _containerList.add(searchDN);
                }
            }

            if(Util.isNotNullOrEmpty(domainDN)) {
                domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
                _domainDNs.add(domainDN) ;
            }
        }

    }
}
