package branobex.connector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.activedirectory.ADApplicationConfig;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ForestUtil;
import branobex.connector.activedirectory.SearchDNConfig;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {
    private static Log _log = LogFactory.getLog(ADLDAPConnector.class);

    /**
     * RPC service name
     */
    private static final String RPC_SERVICE = "ADConnector";

    private static final String ATT_AUTH_SIMPLE = "simple";

    private static final String ATT_USER = "user";

    public static String ATTR_DN = "distinguishedName";
    public static String ATTR_DEPARTMENT="department";
    public static String ATTR_SAMACCOUNT_NAME = "sAMAccountName";
    public static String ATTR_OBJECT_GUID = "objectGUID";
    public static String ATTR_DISPLAY_NAME ="displayName";
    public static String ATTR_PRIMARY_GROUP_ID = "primaryGroupID";
    public static String ATTR_PRIMARY_GROUP_DN = "primaryGroupDN";
    public static String ATTR_ACCESS_CONTROL="userAccountControl";
    public static String ATTR_ACCESS_CONTROL_COMPUTED="msds-user-account-control-computed";
    public static String ATTR_ACCOUNT_FLAGS="accountFlags";
    public static String ATTR_MEMBER_OF="memberOf";
    public static String ATTR_OBJECT_SID="objectSid";
    public static String ATTR_TOKEN_GROUPS="tokenGroups";
    public static String ATTR_GROUP_TYPE = "GroupType";
    public static String ATTR_GROUP_SCOPE = "GroupScope";
    public static String ATTR_DELTA_ITERATION_MODE = "deltaIterationMode";
    public static String ATTR_MANAGE_RECYCLEBIN = "manageRecycleBin";
    public static String ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";
    public static String ATTR_USER_PRINCIPAL_NAME = "userPrincipalName";
    public static String ATTR_LAST_KNOWN_PARENT = "lastknownParent";
    public static String ATTR_IIQ_RESTORABLE = "IIQRestorable";
    public static String ATTR_IS_DELETED = "isDeleted";
    public static String ATTR_IS_RECYCLED = "isRecycled";
    public static String ATTR_NAME = "name";


    public static String ATTR_PARENT_GUID = "parentGUID";
    public static String ATTR_ACCOUNT_EXPIRES = "accountExpires";
    public static String ATTR_LOCKOUT_TIME = "lockoutTime";
    public static String ATTR_MEMBER = "member";

    public final static String NATIVE_USER_TYPE = "User";
    public final static String NATIVE_GROUP_TYPE = "Group";

    public static final String CONFIG_USE_SSL_FOR_GC = "useSSLForGC";

    private static final String ATT_FOREST_ADMIN = "forestAdmin";

    private static final String ATT_FOREST_ADMIN_PASS = "forestAdminPassword";

    private static final String ATT_FOREST_GC = "forestGC";

    public static final String ATTR_TYPE_STRING = "string";

    /**
     * Configuration defining number of retries for aggregator
     */
    private static final String ATT_AGGREGATION_MAX_RETRIES =
            "aggregationMaxRetries";

    public static final String ATTR_OPS_BRING_COOKIE_EACH_PARTITION = "bringCookieOnEachPartition";

    public static final String ATTR_OPS_DO_STATS_ON_HAS_NEXT_COMPLETITION = "doStatsOnCompletitionOfHasNext";

    /**
     * Configuration defining the aggregation retry threshold
     */
    private static final String ATT_AGGREGATION_RETRY_THRESHOLD =
            "aggregationRetryThreshold";
    /**
     * 	Key for the Exchange version
     * */
    public static final String ATTR_EXCHANGE_VERSION = "exchangeversion";
    /**
     * Configuration defining the search base DN for primary groups
     */
    public static final String CONFIG_PRIMARY_GROUP_SEARCH_DN = "primaryGroupSearchDN";

    public static final String CONFIG_DIR_SYNC_MODE = "dirSync";

    /**
     * Option key used to initialize DirSync
     */
    public static final String INITIATE_DIRSYNC = "initializeDirSync";

    /**
     * Option key passed as boolean true to indicate if delta agg is to be run in 2 phases
     */
    public static final String ARG_TWO_PHASE_DELTA_AGG = "twoPhaseDeltaAgg";

    public static final String CONFIG_SEARCH_IN_CONTAINERS = "searchInContainers";

    public static final String CONFIG_SKIP_ITERATE_SEARCH_FILTER_IN_PTA = "skipIterateSearchFilterInPTA";

    public static final String CONFIG_BUILD_PARTIAL_RO_ON_AUTHENTICATION = "buildPartialROOnAuthentication";

    public static final String CONFIG_DOMAIN_ITERATE_SEARCH_FILTER = "domainIterateSearchFilter";

    public static final String DN_IDENTIFIER_TOKEN = "dc=";

    /**
     * Single backslash escape character
     */
    public static final String SINGLE_BACKSLASH = "\\";

    /**
     * Escape backslash character
     */
    public static final String DOUBLE_BACKSLASH = "\\\\";

    public static final String CONFIG_USE_SERVERLESS = "useServerless";

    public static final String CONFIG_DIRSYNC_COOKIE_FILTER = "dirSyncCookieFilter";

    /**
     * Maximum number of aggregation retry attempts
     */
    public static final int MAX_RETRY_AGGREGATION_ATTEMPT = 5;

    /**
     * Interval between retries in seconds
     */
    public static final int RETRY_INTERVAL_SECONDS = 10;

    public static final String ENFORCE_PASSWORD_POLICY = "enforcePasswordPolicy";

    private boolean _setAttributeLevelResult = false;

    /**
     * Connector config constant for legacy AD ldap url ldap://
     */
    private static final String LDAP_URL = "ldap://";

    /**
     * Configuration to determine if in DirSync mode and accountsearchDN is other then domain, then during delta aggregation we skip deleted account if they are not in application Scope
     */
    public static final String CONFIG_SKIP_DELETED_OBJ_SCOPE_CHECK_IN_DELTA = "skipDeletedObjScopeCheckInDelta";


    /**
     * This list from Arrays.asList is fixed-size, so add or remove throws
     * UnsupportedOperationException.
     */
    private static final Collection<String> NOT_ALLOWED_OBJECT_CLASSES =
            Arrays.asList(new String[]{"computer"});

    /**
     * Matches deleted user objects that are not yet recycled, excluding computer objects, which
     * also carry objectClass=user.
     */
    public static final String RECYCLEBIN_USERS_SEARCHFILTER = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
    public static final String RECYCLEBIN_GROUPS_SEARCHFILTER = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";

    private static Map<Integer, String> _userControlMap;

    public static final String ATTR_LOCKED = "Account is Locked Out";
    public static final String ATTR_DISABLED = "User Account is Disabled";

    private static final int UF_LOCKOUT = 0X0010;
    private static final int UF_PWEXPIRED = 0X00800000;

    private static final int GROUP_TYPE_DOMAIN_LOCAL 		= 0X00000004;
    private static final int GROUP_TYPE_GLOBAL 				= 0X00000002;
    /**
     * As an int literal this is the sign bit (Integer.MIN_VALUE), so test it with a bitwise AND,
     * never with a greater-than comparison.
     */
    private static final int GROUP_TYPE_SECURITY_ENABLED 	= 0X80000000;

    /**
     * Equal to Integer.MAX_VALUE.
     */
    private static final int MAX_VALUE = 0X7FFFFFFF;

    private static final String FOREST_ADMIN = "forestAdmin";
    private static final String FOREST_ADMIN_PASS = "forestAdminPassword";
    private static final String FOREST_IP = "forestGC";
    private static final String FOREST_DOMAIN = "forestDomain";
    private static final String FOREST_USE_TLS = "forestUseTLS";
    private static final String FOREST_AUTH_TYPE = "authenticationType";
    private static final String DOMAIN_CONTROLLER = "domainController";

    private static final String IQSERVICE_HOST = "IQServiceHost";
    private static final String IQSERVICE_PORT = "IQServicePort";


    ADUSNIterator _adUSNIterator;

    String _lastSentRoIdentity;
    ADApplicationConfig _adApplicationConfig;

    private Map<String, LdapContext> _domainSettingContextMap = new HashMap<>();

    /**
     * Evaluated once, when the instance is created, after the superclass constructor has run.
     * Later changes to the application's IQService host or port are not picked up by these fields.
     */
    String strIQserviceHost = (String) getApplication().getAttributeValue(IQSERVICE_HOST);
    String strIQservicePort = (String) getApplication().getAttributeValue(IQSERVICE_PORT);

    HashMap<String,String> _uSNChangeHighestChangeNumMap = new HashMap<>();

    private static final String LAST_DIRSYNC_SERVER = "lastDirsyncServer";

    String _userDN = null;

    private String _requestId = null;

    String _createdOnServer = null;

    boolean _isAggFlow = false;

    Map<String, String> _serverMap = new HashMap<>() ;


    Map<String, Set<String>> _primaryGroupMapSID = new HashMap<>();

    // will contain list of domains for preloading group membership
    Set<String> preloadGroupMembershipDomains = null;


    private ForestUtil _forestUtil;

    /**
     * Stores the latest application object
     */
    private Application _appReference;


    private int _currentPartitionPhase;
    private boolean isPartitionedAggregation;
    /**
     * True, when cookie details are to be saved on completion of hasNext
     */
    private boolean _doStatsOnCompletionOfHasNext;

    /**
     * LDAP request controls
     */
    private Control[] _ldapRequestControls;
    /**
     * True, When aggregation is a Delta Aggregation
     */
    private boolean _isDeltaAgg;

    HashMap<String,HashMap<String,String>> cookieMap;

    boolean _isDeltaPartitionAggregation = false;

    /**
     * @return the _isDeltaPartitionAggregation
     */
    public boolean isDeltaPartitionedAggregation() {
        return _isDeltaPartitionAggregation;
    }

    /**
     * Transient instance of RPCService.
     */
    RPCService _rpc = null;

    /**
     * Returns transient instance of RPC service
     */
    public RPCService getRPCService() {
        return _rpc;
    }

    /**
     * Sets transient instance of RPC service
     */
    public void setRPCService(final RPCService rpc){
        _rpc = rpc;
    }

    private void storeApplication() throws ConnectorException
    {
        try
        {
            // Reloads the application by name so later reads see its persisted state rather than
            // the copy this connector was built with. Any lookup failure is rethrown as a
            // ConnectorException.
            _appReference = getConnectorServices().getObject(Application.class, getApplication().getName());
            if(_log.isDebugEnabled())
            {
                _log.debug("Got the latest application");
            }
        }
        catch(Exception e)
        {
            if(_log.isDebugEnabled())
            {
                _log.debug("Failed to get latest application");
            }
            throw new ConnectorException(e);
        }
    }

    /**
     * Returns the latest application
     * @return _appReference
     */
    public Application getStoredApplication()
    {
        return _appReference;
    }


    public boolean isPartitionedAggregation() {
        return isPartitionedAggregation;
    }

    public boolean isMultiForest(){
        // Any non-empty forestSettings list means multi-forest. A value that is not a List throws
        // ClassCastException.
        return !(Util.isEmpty((List<String>)getAttribute("forestSettings")));
    }

    public boolean isStatisticsPhase(Map<String, Object> options)
    {
        // Any non-null value counts, so a Boolean false under PHASE_STATISTICS still returns true.
        if(!Util.isEmpty(options) && options.get("PHASE_STATISTICS")!=null)
        {
            return true;
        }
        return false;
    }

    public boolean isCookieSavePhase(Map<String, Object> options)
    {
        // Only the presence of the key matters; its value is ignored. Only the Application Update
        // partition's options carry this key.
        return Util.isEmpty(options) ? false : options.containsKey("StatisticsPhase");
    }

    public boolean isDeltaAgg() {
        return _isDeltaAgg || _isDeltaPartitionAggregation;
    }


    Map<String, LdapContext> _filterCheckdomainContextMap = new HashMap<>();


    LdapContext _filterContext = null;

    public static final String CONNECTOR_TYPE = "Active Directory - Direct";

    private static List<String> _userAttrFilters = null;

    private static List<String> _groupAttrFilters = null;

    private static List<String> _configAttrFilters;

    /**
     * Returns true if current partition is preloading partition.
     */
    public boolean isPreloadingPartition(final Map<String, Object> options) {
        // Exact, case-sensitive match on the partition context.
        return "Preload Memberships".equals(Util.getString(options, "partitionCtx"));
    }

    /**
     * Returns the suggested partition count from options, or 0 if it is not set.
     */
    public int getSuggestedPartitionCount(final Map<String, Object> options) {
        // The cast unboxes an Integer. A Long or String under this key throws ClassCastException.
        return ((options != null) && (options.get("suggestedPartitionCount") != null)) ?
                (int) options.get("suggestedPartitionCount") : 0;
    }


    /**
     * Sort list of partitions based on PHASE attribute
     */
    private List<Partition> sortPartitions(List<Partition> partitions)
    {
        // Sorts the given list in place and returns that same list. Each partition must have a
        // PHASE whose toString parses as an int. Otherwise a missing PHASE throws
        // NullPointerException and a non-numeric one throws NumberFormatException.
        Collections.sort(partitions, new Comparator<Partition>()
        {
            @Override
            public int compare(Partition a, Partition b)
            {
                return Integer.parseInt(a.getAttribute("PHASE").toString())-Integer.parseInt(b.getAttribute("PHASE").toString());
            }
        });
        return partitions;
    }

    /**
     * Builds the iterator partitions for a single forest, adding recycle bin partitions
     * and the application update partition; returns null when no partitions are built
     */
    public List<Partition> getIteratorPartitionsSingleForest(String objectType, int suggestedPartitionCount,
                                                                  Filter filter, Map<String, Object> ops) throws ConnectorException {

        String deltaIterMode = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);

        List<Partition> patitionsList = null;
        if(getApplication().getBooleanAttributeValue("allowAutoPartitioning"))
        {
            if(_log.isInfoEnabled())
            {
                _log.info("AutoPartitioning is on");
            }
            patitionsList = createAutoPartitions(objectType, filter, ops);
        }
        else{
            patitionsList = createIteratorPartitions(objectType, suggestedPartitionCount, filter,ops);
        }

        // With no search partitions, the iteration runs in one thread. Cookie data is then brought
        // in and saved during iteration, and no recycle-bin or Application Update partition is
        // built.
        if(patitionsList == null)
        {
            if(null != ops)
            {
                //Here setting this attribute to bring cookie details into connector and during iteration save it in cookie
                //in the same thread
                ops.put(ATTR_OPS_BRING_COOKIE_EACH_PARTITION,true);
                if(getUtility().isDataAnalysisEnabled())
                {
                    //Here setting doStatsOnCompletitionOfHasNext to true, to save cookie details during each HasNext() call
                    ops.put(ATTR_OPS_DO_STATS_ON_HAS_NEXT_COMPLETITION,true);
                }
            }
            return null;
        }
        // All search partitions share the current phase. The counter is advanced once afterwards,
        // so they form a single phase.
        for(Partition partition: patitionsList)
        {
            partition.setAttribute("PHASE", _currentPartitionPhase);
        }
        // The recycle-bin partitions below take this new value without advancing it again. The
        // Application Update partition built later therefore gets the same PHASE value.
        _currentPartitionPhase++;

        boolean isRecycleBinEnabled = getApplication().getBooleanAttributeValue(ATTR_MANAGE_RECYCLEBIN);

        // Deleted-object partitions are only added for unfiltered aggregations.
        if(isRecycleBinEnabled && filter == null)
        {
            String deletedObjectFilter = null;
            if(NATIVE_GROUP_TYPE.equalsIgnoreCase(objectType))
            {
                deletedObjectFilter = RECYCLEBIN_GROUPS_SEARCHFILTER;
            }
            else
            {
                deletedObjectFilter = RECYCLEBIN_USERS_SEARCHFILTER;
            }

            Schema schema = getSchema(objectType);
            ArrayList<String> domainList = null;

            List<SearchDNConfig> baseDns = getADApplicationConfig().getSchemaConfig(schema);
            if(Util.size(baseDns)>0)
            {
                domainList = new ArrayList<>();
                for(SearchDNConfig settings : baseDns)
                {
                    String searchDN = settings.getSearchDN();
                    String domainDN = getDomainDNFromSearchDN(searchDN);
                    // Domains are compared lowercased, so search DNs whose domain parts differ
                    // only in case share one partition.
                    if(Util.isNotNullOrEmpty(domainDN) && !domainList.contains(domainDN.toLowerCase()))
                    {
                        domainList.add(domainDN.toLowerCase());
                    }
                }
            }
            if(!Util.isEmpty(domainList))
            {
                int total = domainList.size();
                int currentPartition = 0;
                for(String domainDN : domainList)
                {
                    currentPartition++;

                    String partitionCtx = getPartitionContext(domainDN,deletedObjectFilter);

                    //partition name
                    Partition partition = new Partition();

                    // The count is 1-based. For example, two domains give names ending "partition
                    // 1 of 2" and "partition 2 of 2".
                    String partionName = Util.capitalize(objectType)+" deleted objects partition "+currentPartition+" of "+total+". domain retrieved = "+domainDN;
                    partition.setName(partionName);
                    partition.setAttribute("partitionCtx", partitionCtx);
                    partition.setObjectType(objectType);
                    partition.setAttribute("partitionFilter", filter);
                    partition.setAttribute("partitionOps", ops);
                    partition.setAttribute("PHASE", _currentPartitionPhase);
                    patitionsList.add(partition);
                }
                if(_log.isInfoEnabled())
                {
                    _log.info("Added partitions for RecycleBin");
                }
            }
        }

        // With TestNG set, no Application Update partition is added, so no statistics or cookie
        // phase runs.
        if(!getBooleanAttribute("TestNG"))
        {
            Partition partition = getPostAggregationPhase(objectType, deltaIterMode, filter, ops);
            patitionsList.add(partition);
        }

        return patitionsList;
    }

    /**
     * Forms iterator partitions for the account and contact search DNs
     * @return the partitions, or null when none were built
     * @throws ConnectorException
     */
    public List<Partition> createIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String,Object> ops) throws ConnectorException
    {
        List<Partition> partitions = new ArrayList<>();
        Schema schema = getSchema(objectType);

        List <SearchDNConfig> accountSearchDns = getADApplicationConfig().getSearchDN();
        List <SearchDNConfig> contactSearchDns = getADApplicationConfig().getContactSearchDN();
        String createPartitionFor = null;

        boolean useAccountScopeForContact = getApplication().getBooleanAttributeValue("useAccountScopeForContact");


        // "both" is only used for account partitions when no contact DNs are configured. If
        // contact DNs exist, the account partitions are built with a null value here.
        if(Util.isEmpty(contactSearchDns) && useAccountScopeForContact){
            createPartitionFor = "both";
        }

        // A single account search DN with no contact DNs builds no partitions here.
        if(Util.size(accountSearchDns) > 1 || (!Util.isEmpty(contactSearchDns) && !Util.isEmpty(accountSearchDns))){
            if (_log.isDebugEnabled()) {
                _log.debug(_requestID + " Building partition objects for multiple search DNs");
            }
            partitions = buildPartitionObject( objectType,  filter,  ops, partitions, schema, accountSearchDns,createPartitionFor);
        }

        // Contact partitions are appended to any account partitions already in the list.
        if(!Util.isEmpty(contactSearchDns)){
            createPartitionFor = "contact";
            if (_log.isDebugEnabled()) {
                _log.debug(_requestID + " Building partition objects for contact search DNs");
            }
            partitions = buildPartitionObject( objectType,  filter,  ops, partitions, schema, contactSearchDns,createPartitionFor);
        }
        // An empty result becomes null, which callers treat as "no partitioning".
        return !partitions.isEmpty() ? partitions : null;
    }

    /**
     * Forms partition objects by parsing the given search DNs and setting appropriate attributes
     *
     * @return the given partitions list with the new partitions added
     * @throws ConnectorException
     */
    private List<Partition> buildPartitionObject(String objectType, Filter filter, Map<String, Object> ops, List<Partition> partitions,
                                                 Schema schema, List <SearchDNConfig> baseDns, String createPartitionFor) throws ConnectorException {

        for (SearchDNConfig searchDN : Util.safeIterable(baseDns)) {
            String dn = searchDN.getSearchDN();
            String partitionCtx;
            String mapFilterStr = null;
            if (_log.isDebugEnabled()) {
                _log.debug(_requestID + " Partition DN: " + dn);
            }
            // An explicit filter replaces all configured filters. The per-DN, schema and default
            // filters are only consulted when filter is null.
            if (filter == null) {

                // Filter precedence: per-DN iterateSearchFilter, then the schema's
                // iterateSearchFilter, then a default built from the native object type.
                mapFilterStr = searchDN.getIterateSearchFilter();
                if(mapFilterStr == null) {

                    mapFilterStr = (String)getSchemaConfig(schema, "iterateSearchFilter");
                    if (mapFilterStr == null) {
                        String nativeType = schema.getNativeObjectType();
                        try {
                            if (null != nativeType) {
                                mapFilterStr = buildDefaultFilterString(nativeType, createPartitionFor);
                            } else {
                                throw new ConnectorException(_requestID + " Native object type not found");
                            }
                        } catch (Exception e) {
                            // This also catches the ConnectorException thrown just above, so a
                            // missing native type is reported with this message.
                            throw new ConnectorException(_requestID + " Unable to generate search filter to perform aggregation on OU :"
                                    + dn + ".Message:" + e.getMessage());
                        }
                    }
                }
            } else {
                LDAPSearchFilterVisitor v = new LDAPSearchFilterVisitor();
                try {
                    filter.accept(v);
                }
                catch (GeneralException e) {
                    throw new ConnectorException(e);
                }
                mapFilterStr = v.getStringValue();
            }
            if (_log.isDebugEnabled()) {
                _log.debug(_requestID + " Partition filter:" + mapFilterStr);
            }

            partitionCtx = getPartitionContext(dn, mapFilterStr);

            Partition partition = new Partition();
            // indexOf returns the position of the first equal entry in baseDns, so partition names
            // follow that entry's position.
            partition.setName(getPartitionName(objectType, baseDns.indexOf(searchDN), baseDns.size(), partitionCtx));
            partition.setAttribute("partitionCtx",partitionCtx);
            partition.setObjectType(objectType);
            partition.setAttribute("partitionFilter", filter);
            partition.setAttribute("partitionOps", ops);
            partitions.add(partition);
        }
        return partitions;
    }

    /**
     * Builds the application update partition. In DirSync mode, outside of delta partitioned
     * aggregation, the cookies are fetched and passed in the partition options.
     *
     * @throws SchemaNotDefinedException
     * @throws ConnectorException
     */
    private Partition getPostAggregationPhase(String objectType, String deltaIterMode, Filter filter,
                                              Map<String,Object> ops) throws SchemaNotDefinedException, ConnectorException {

        // This is a copy, so the flags set below apply only to this partition. They do not reach
        // the ops map shared by the search partitions.
        Map<String,Object> opsDeltaStats = new HashMap<>();

        if(null != ops)
        {
            opsDeltaStats.putAll(ops);
        }

        Partition partition = new Partition();

        opsDeltaStats.put("StatisticsPhase", true);
        // The PHASE_STATISTICS key is only added when data analysis is enabled; isStatisticsPhase
        // checks for it.
        if(getUtility().isDataAnalysisPhaseEnabled())
        {
            opsDeltaStats.put("PHASE_STATISTICS",true);
        }
        String phaseName="Application Update";
        partition.setName(phaseName);
        partition.setAttribute("partitionCtx", phaseName);
        partition.setObjectType(objectType);
        partition.setAttribute("partitionFilter", filter);
        partition.setAttribute("partitionOps", opsDeltaStats);
        // Takes the current phase, then advances the counter for the next forest or call.
        partition.setAttribute("PHASE", _currentPartitionPhase++);

        // The mode name matches case-insensitively. Cookies are not fetched here during a delta
        // partitioned aggregation.
        if(CONFIG_DIR_SYNC_MODE.equalsIgnoreCase(deltaIterMode) && !_isDeltaPartitionAggregation)
        {
            try
            {
                // The multi-threaded fetch is the default. The single-threaded path initialises
                // DirSync with this partition's options and schema.
                if(!getBooleanAttribute("useSingleThreadedCookieSearch"))
                {
                    if(_log.isInfoEnabled())
                    {
                        _log.info("Cookie search would be multi threaded");
                    }
                    cookieMap = getUtility().fetchCookiesFromActiveDirectory();
                }
                else
                {
                    cookieMap =initializeDirSyncForDelta(opsDeltaStats,getSchema(objectType));
                }
                // If no cookies were found, the shared ops map is flagged so that each partition
                // brings its own cookie details instead.
                if(!Util.isEmpty(cookieMap))
                {
                    opsDeltaStats.put("cookieMap", cookieMap);
                }
                else if(null != ops)
                {
                    ops.put(ATTR_OPS_BRING_COOKIE_EACH_PARTITION,true);
                }
            }
            catch(ConnectorException e)
            {
                throw e;
            }
        }
        return partition;
    }


    /**
     * Creates partitions of ad objects by dividing into 256 partitions based on objectGUID filters
     */
    public List<Partition> createAutoPartitions(String objectType,Filter filter,Map<String, Object> ops) throws ConnectorException
    {
        List<Partition> partitions = new ArrayList<>();

        List<String> autoPartitionFilters = ADUtil.generateAutoPartitionFilters();
        int partitionIndex = 0;
        if(_log.isDebugEnabled())
        {
            _log.debug(get_requestID()+" Building partition objects based on objectGUIDs");
        }
        for(String autoFilter : Util.safeIterable(autoPartitionFilters))
        {
            partitionIndex++;
            Partition partition = new Partition();
            // The total in the name is fixed at 256 and is not taken from the size of the filter
            // list.
            partition.setName(Util.capitalize(objectType)+" partition "+partitionIndex+" of "+256+". LDAP Filter = "+autoFilter);
            partition.setAttribute("partitionCtx",autoFilter);
            partition.setObjectType(objectType);
            // No partitionFilter is set. Each auto partition is limited only by its objectGUID
            // filter in partitionCtx, and the filter argument is not used.
            partition.setAttribute("partitionOps", ops);

            partitions.add(partition);
        }
        // An empty filter list yields null, and the caller then skips partitioning.
        return !partitions.isEmpty() ? partitions : null;
    }

}
