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
import java.util.HashSet;
import branobex.connector.activedirectory.CachedAccountIterator;
import branobex.connector.activedirectory.MembershipStoreDestroyIterator;
import branobex.tools.CloseableIterator;
import java.util.Iterator;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import branobex.object.AttributeDefinition;
import javax.naming.directory.SearchResult;
import branobex.connector.activedirectory.DomainConfig;
import branobex.object.Server;
import java.util.Hashtable;
import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.InitialLdapContext;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.ForestConfig;
import branobex.tools.Message;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import javax.naming.Name;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Rule;
import java.io.IOException;
import java.util.ListIterator;
import javax.naming.directory.DirContext;
import branobex.connector.activedirectory.ConnectionManager.SaslContext;
import branobex.object.Field;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ResourceObject;
import branobex.object.Template;
import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import branobex.connector.activedirectory.ActiveDirectoryMembershipCache;
import com.sun.jndi.ldap.ctl.DirSyncControl;
import com.sun.jndi.ldap.ctl.DirSyncResponseControl;
import branobex.tools.Base64;
import branobex.connector.activedirectory.ForestStats;
import java.util.Stack;
import org.joda.time.DateTime;
/**
 * LDAP Connector for Active Directory
 */
/**
 * Active Directory connector built on top of the LDAP connector.
 */
/**
 * Active Directory variant of the LDAP connector. It resolves primary group and tokenGroups SIDs
 * to group DNs, always fetches the userAccountControl attributes, and reuses per-domain contexts
 * when checking whether an object is inside a configured search container.
 */
/**
 * A subclass of LDAPConnector for Active Directory.
 */
/**
 * Active Directory variant of the LDAP connector.
 */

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
            _appReference = (Application) getConnectorServices().getObject(Application.class, getApplication().getName());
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
    
    /**
     * Placeholder iterator that always reports no elements. A partitioned membership-preload
     * partition returns it, so that partition emits no accounts.
     */
    public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator {


		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public Object next() {
			return null;
		}

		@Override
		public void close() {
			
		}
    }

    
    @SuppressWarnings("unchecked")
	public List<Partition> getIteratorPartitionsMultiForest(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		
		// Create phase partition
    	Partition membershipPreloadParition = getUtility().getCacheBuilderPartition(objectType, ops, suggestedPartitionCount, _currentPartitionPhase++);
    	
    	List<Partition> partitions = getIteratorPartitionsSingleForest(objectType, suggestedPartitionCount, filter, ops);
    	
    	// Only account partitions get the preload partition appended or the cache created.
    	if("account".equals(objectType) && null != partitions) {
    		if (null != membershipPreloadParition) {
				partitions.add(membershipPreloadParition);
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " Membership Preloading partition added to the paritions list");
				}
			}
    		else {
	    		// Create the cache if data analysis is enabled
	    		if (getUtility().isDataAnalysisPhaseEnabled()) {
	    			getUtility().createCache();
	    		}
    		}
    		if (getUtility().isDataAnalysisPhaseEnabled()) {
    			// The ops map is passed only when there is no group membership store.
    			getUtility().storePartitionNames("userPartitionsList", partitions, getUtility().groupMembershipStore() == null ? ops : null);
    		}
    	}
    	
    	// A null result from the single-forest call passes through unsorted.
    	return null != partitions ? sortPartitions(partitions) : null;
    }
    
    /**
     * Requires the deltaAggregation cookie map saved by a full aggregation; a missing or empty map
     * throws. Partitions are created in this order: preload (phase 0), one account partition per
     * distinct domain DN (phase 1), group partitions (phase 2), then the post-aggregation
     * partition.
     */
    public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
    	List<Partition> patitionsList = new ArrayList<Partition>();
    	Object appObj  =  getApplication().getAttributeValue("deltaAggregation");
    	
		if (appObj != null) { 
			
			HashMap<String, HashMap<String,String>> cookieMap = (HashMap<String, HashMap<String,String>>) appObj;
			
			if(Util.isEmpty(cookieMap)){
				if(_log.isErrorEnabled()){
					_log.error(get_requestID() +"Full aggregation needs to be run before running delta aggregation.");
				}
				throw new ConnectorException("Full aggregation needs to be run before running delta aggregation.");
			}
		}
		else{
			if(_log.isErrorEnabled()){
				_log.error(get_requestID() +"Full aggregation needs to be run before running delta aggregation.");
			}
			throw new ConnectorException("Full aggregation needs to be run before running delta aggregation.");
		}
    		
    	
    	// reset the current phase to start with
    	_currentPartitionPhase = 0;
    	// Create phase partition 
    	Partition membershipPreloadParition = getUtility().getCacheBuilderPartition(objectType, ops, suggestedPartitionCount, _currentPartitionPhase);
    	// Delta partitioning cannot run without the cache builder partition.
    	if (membershipPreloadParition == null) {
    		throw new ConnectorException("task_result_warn_ad_delta_partition_not_supported_without_cache");
    	}
    	patitionsList.add(membershipPreloadParition);
    	
    	// For Delta Phase
    	_currentPartitionPhase++;
    	// This changes the caller's map before any clone is taken, so no account or group
    	// partition carries GroupMembershipDelta. The preload partition was built before the
    	// removal.
    	ops.remove("GroupMembershipDelta");
    	List<SearchDNConfig> searchDNs = getADApplicationConfig().getSearchDN();
    	Set<String> domainList = new HashSet<String>();
    	for(SearchDNConfig searchDN : Util.safeIterable(searchDNs)){
    		
    		// for searchDNs, restrict only one delta search for one DomainDN as searchDN need not to be unique (ex:- two searchDN configured for one Domain, but delta iteration perform only for one Domain.)
    		if(!domainList.contains(searchDN.getDomainDN())){
    			// Each partition gets its own shallow clone of ops, so later puts on ops do not
    			// leak into it. The cast requires ops to be a non-null HashMap; otherwise this
    			// throws.
    			Partition partition = createAccountPartition(objectType, searchDN.getDomainDN(), filter, (Map<String, Object>)((HashMap)ops).clone());
    			domainList.add(searchDN.getDomainDN());
    			patitionsList.add(partition);
    		}
    	}
    	
    	if(null != membershipPreloadParition){
    		_currentPartitionPhase++;
    		// A non-positive count falls back to 5 group partitions, with indices 0 to 4.
    		if (suggestedPartitionCount <= 0) {
                suggestedPartitionCount = 5;
            }
    		ops.put("NumberOfPartitionThread", suggestedPartitionCount);
    		for (int prtitionIndex = 0; prtitionIndex < suggestedPartitionCount; prtitionIndex++) {
				// The index is put on the shared ops and then cloned, so each clone keeps its own
				// index. Afterwards ops holds the last index.
				ops.put("partitionIndex", prtitionIndex);
    			Partition partition = createGroupPartition(objectType, prtitionIndex, filter, (Map<String, Object>)((HashMap)ops).clone());
    			patitionsList.add(partition);
    		}
    	}
    	
    	String deltaIterMode = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
    	
    	// post agg phase
    	Partition  savePhase = getPostAggregationPhase(objectType, deltaIterMode, filter, (Map<String, Object>)((HashMap)ops).clone());
    	patitionsList.add(savePhase);

    	// The preload and post-aggregation partitions are always added, so this never returns
    	// null.
    	return (!patitionsList.isEmpty()) ? patitionsList : null;
	}
    
    private Partition createAccountPartition(String objectType, String domainDN, Filter filter, Map<String, Object> ops){
    	Partition partitionPhaseOne = new Partition();
    	partitionPhaseOne.setName("Account Aggregation: Parition for " + domainDN);
		partitionPhaseOne.setAttribute("partitionCtx", domainDN);
		partitionPhaseOne.setObjectType(objectType);
		partitionPhaseOne.setAttribute("partitionFilter", filter);
		ops.put("DeltaPhase", true);
		ops.put("phaseName", "account");
		partitionPhaseOne.setAttribute("partitionOps",ops);
		partitionPhaseOne.setAttribute("DeltaPhase", true);
		partitionPhaseOne.setAttribute("PHASE", _currentPartitionPhase);
		partitionPhaseOne.setAttribute("deltaAggregation", true);
		return partitionPhaseOne;
    }
    
    private Partition createGroupPartition(String objectType, int prtitionIndex, Filter filter, Map<String, Object> ops){
    	ops.put("PHASE", 1);
    	ops.put("phaseName", "group");
    	Partition partitionPhaseTwo = new Partition();
    	partitionPhaseTwo.setName("Membership Aggregation:" + prtitionIndex);
    	partitionPhaseTwo.setObjectType(objectType);
		partitionPhaseTwo.setAttribute("partitionIndex", ops.get("partitionIndex"));
		// For group partitions the context is the partition index, not a DN.
		partitionPhaseTwo.setAttribute("partitionCtx", ops.get("partitionIndex"));
		partitionPhaseTwo.setAttribute("partitionFilter", filter);
		partitionPhaseTwo.setAttribute("partitionOps",ops);
		partitionPhaseTwo.setAttribute("PHASE", _currentPartitionPhase);
		partitionPhaseTwo.setAttribute("deltaAggregation", true);	
		return  partitionPhaseTwo;
    }
    
    /** returns an iterator object for LDAP
     * @see branobex.connector.ADLDAPConnector.ADLDAPIterator
     */
   
    public CloseableIterator<branobex.object.ResourceObject> iterateObjectsSingleForest(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
		
		CloseableIterator<branobex.object.ResourceObject> iterator = null;
		
		// The group phase is served from the cached data through CachedAccountIterator and returns
		// before any delta or full setup runs.
		if(null != options && getPhaseName(options).equals("group")) {
			Schema schema = getSchema(objectType);
			iterator = new CachedAccountIterator(schema, options, this);

			if (_log.isInfoEnabled()) {
				_log.info("Phase is " + getPhaseName(options) + ". So returning " + CachedAccountIterator.class.toString());
			}
			return iterator;
		}
		
		boolean isPartitionedIterate = isPartitionedIteration(options);
		
		// Cookies are fetched on each partition when the option is set or when
		// _doStatsOnCompletionOfHasNext is set.
		boolean bringCookieOnEachPartition = (Util.getBoolean(options, "bringCookieOnEachPartition"))|| _doStatsOnCompletionOfHasNext;
		
		isDeltaForGroup = _isDeltaAgg;
	    Schema schema = getSchema(objectType);
		// CASE 1: RC config is showing mode as uSNChanged = delta iterator is uSNIterator
		// CASE 2: RC config is showing mode as dirSync = delta iterator is dirSyncIterator
		
		String deltaIterMode = getApplication().getStringAttributeValue(ATTR_DELTA_ITERATION_MODE);
		
		Boolean isRecycleBinEnabled = getApplication().getBooleanAttributeValue(ATTR_MANAGE_RECYCLEBIN);
		
		_isAggFlow = true;
		
		// An unset mode becomes "". In a delta run it then matches neither mode and throws below;
		// in a full run it skips cookie capture.
		if (Util.isNullOrEmpty(deltaIterMode)) {
			deltaIterMode = "";
		}
			
		// Case:: DELTA
		if (_isDeltaAgg) {
			if ("uSNChanged".equalsIgnoreCase(deltaIterMode)) {
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " Starting Delta aggregation using uSNChange...");
				}
				initializeDeltaIterationMode();
				_adUSNIterator = new ADUSNIterator(schema, filter, options);
				_adUSNIterator.init();
				iterator = _adUSNIterator;
			}
			
			else if ("dirSync".equalsIgnoreCase(deltaIterMode)) {
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " Starting Delta aggregation using dirSync...");
				}
				
				// GroupMembershipDelta is set only for non-partitioned account delta runs.
				if(null != options && "account".equalsIgnoreCase(objectType) && !_isDeltaPartitionAggregation){
					options.put("GroupMembershipDelta", true);
				}
				
				DirSyncIterator dirSyncIterator = new DirSyncIterator(schema, options, isRecycleBinEnabled);
				dirSyncIterator.init(schema, null);
				
				if("account".equalsIgnoreCase(objectType) && !_isDeltaPartitionAggregation){
					dirSyncIterator.populateAccountCotainers(schema);
				}
				
				iterator = dirSyncIterator;
			} else {
				// Unsupported delta iteration mode
				String exceptionMessage = "Delta iteration mode can be either uSNChanged or dirSync. Provide correct value for attribute '" + ATTR_DELTA_ITERATION_MODE
						+ "' under application configuration.";
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID() + " " + exceptionMessage);
				}
				throw new ConnectorException(exceptionMessage);
			}
		}
		// Case: NORMAL AGG
		else {
			
			// If iteration mode is dirSync, populate the containers cookies here
			if ("dirSync".equalsIgnoreCase(deltaIterMode) && filter == null) {
				// only do this if we are doing an actual refresh. (filter==null) 
				
				if (!isPartitionedIterate || bringCookieOnEachPartition) {
					
					// The dirSync cookies are taken before the full read starts, and only for
					// unfiltered runs.
					HashMap<String, HashMap<String,String>> cookieMap = initializeDirSyncForDelta(options, schema);
					
					// Non-partitioned aggregation saves the cookies on the application right away
					if (!isPartitionedIterate) {
						if(_log.isDebugEnabled()){
							_log.debug("Saving cookie in application object");
							for(String domainName : Util.safeIterable(cookieMap.keySet())){
								HashMap<String,String> domainData = cookieMap.get(domainName);
								for(String deltaAggKey : Util.safeIterable(domainData.keySet())){
									String value = domainData.get(deltaAggKey);
									_log.debug("For Domain: " + domainName + ", " + deltaAggKey + " = " + value);
								}
							}
						}
						// Partitioned runs do not save cookies on the application here.
						getApplication().setAttribute("deltaAggregation", cookieMap);
					}
				} 
			} else if ("uSNChanged".equalsIgnoreCase(deltaIterMode) && filter == null) {
				if (_log.isInfoEnabled()) {
					_log.info(get_requestID() + " getting latest cookies for uSNChanged.");
				}
				_adUSNIterator = new ADUSNIterator(schema, filter, options);
				// A failure here is logged only at debug level, and the full aggregation
				// continues.
				try {
					_adUSNIterator.getHighestChangeNumber();
				} catch (GeneralException e) {
					if (_log.isDebugEnabled()) {
						_log.debug(get_requestID() + " uSNChange initialisation failed ", e);
					}
				}
				
			}
			
			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Starting Full aggregation ...");
			}
			
			// A partitionCtx marks a partition scan. Without one, init gets null and the whole
			// scope is read.
			String partitionContext = Util.getString(options, "partitionCtx");
			if (partitionContext != null) {
			    /* This is a partition scan */
			    if (_log.isInfoEnabled())
			        _log.info(get_requestID() + " Full aggregation started for partition Context: " + partitionContext);
			} else {
		        if (_log.isInfoEnabled()) 
		            _log.info(get_requestID() + " Performing non-partitioned aggregation");			    
			}
	
			iterator = new ADLDAPIterator(schema, null, filter, options, isRecycleBinEnabled);
			((ADLDAPIterator) iterator).init(partitionContext);
		}
			
		if (_log.isInfoEnabled()) {
			_log.info(get_requestID() + " Iteration initiated...");
		}
		return iterator;
	}

	/**
     * @see branobex.connector.ADLDAPConnector.ADLDAPIterator
     */
	public CloseableIterator<branobex.object.ResourceObject> iterateObjectsMultiForest(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
    	CloseableIterator<branobex.object.ResourceObject> iterator = null;
		
    	isPartitionedAggregation = isPartitionedIteration(options);
		
		// Data analysis is switched on only for full aggregation, that is, with no filter.
		if (filter == null) {
    		// It is full aggregation and we should enable data analysis if it is enabled
    		getUtility().setEnableDataAnalysis(getUtility().isDataAnalysisEnabled());
    	}
		
		if("account".equals(objectType) && filter == null) {
				
			if(null != options) {
				getUtility().setActiveServers((List)options.get("SERVER_INFO"));
			}
			
			// Preload happens for the preloading partition, or for an aggregation
			// that is neither partitioned nor delta; otherwise wait for the cache.
			if(isPreloadingPartition(options) || (!isPartitionedAggregation && !isDeltaAgg())) {
				if (_log.isInfoEnabled()) {
                    _log.info("Prefetching memberships");
                }
				getUtility().prefetchMemberships(options, getSuggestedPartitionCount(options));
				
				if(null != options && null != options.get("userPartitionsList")) {
					getUtility().storePartitionNames("userPartitionsList", (List)options.get("userPartitionsList"));
				}
				if(null != getUtility().groupMembershipStore()) {
					getUtility().groupMembershipStore().putCompletionKey();
				}
				
				// Partitioned preload returns the empty iterator. A non-partitioned run prefetches
				// and then still iterates accounts below.
				if(isPartitionedAggregation) {
					iterator = new EmtpyCloseableIterator<>();
				}
				
			} else {
				getUtility().waitForCacheToReplicate(options);
			}
			
			// Preload failures are read from the failedPreloadDomain entry. The preload partition
			// fails with the whole list. An account partition fails only if an error string
			// contains its partitionCtx as a substring.
			if (_isDeltaPartitionAggregation && null != getUtility().groupMembershipStore() && !Util.isEmpty(options)) {
				List<String> preloadingErrors = Util.otol(getUtility().groupMembershipStore().get("failedPreloadDomain"));
				if(!Util.isEmpty(preloadingErrors)){
					if("Preload Memberships".equals(options.get("partitionCtx"))){
						throw new ConnectorException(preloadingErrors.toString());
					} else if("account".equals(options.get("phaseName")) && null != options.get("partitionCtx")){
						for(String domainErrors :  Util.safeIterable(preloadingErrors)){
							if(domainErrors.contains(Util.otoa(options.get("partitionCtx")))){
								throw new ConnectorException(domainErrors);
							}
						}
					}
				}
			}
		}
		// Any case that did not choose the empty iterator goes through single-forest iteration.
		if(null == iterator) {
			iterator = iterateObjectsSingleForest(objectType, filter, options);
			// A non-partitioned account aggregation destroys the membership store it prefetched when it ends.
			if("account".equals(objectType) && filter == null && !isPartitionedAggregation && !isDeltaAgg()) {
				iterator = new MembershipStoreDestroyIterator(iterator, getUtility());
			}
		}
		return iterator;
    }

    @SuppressWarnings("unchecked")
	protected branobex.object.ResourceObject buildObjectSingleForest(LdapContext context, Attributes attrs, Schema schema, String identity) throws ConnectorException {

        LdapContext ctx = null;
        branobex.object.ResourceObject obj = null;
        // If objectGUID is set as the nativeIdentityAttribute include
        // distinguishedName in the list of fields to read from the directory
        String nativeIdentityAttribute = schema.getIdentityAttribute();
        // This mutates the caller's schema, and it must run before super.buildObject so the parent
        // reads distinguishedName. The null check keeps repeated calls from adding the definition
        // twice.
        if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute) && schema.getAttributeDefinition(ATTR_DN) == null) {
            schema.addAttributeDefinition(new AttributeDefinition(ATTR_DN, "string", "distinguished name"));
        }
        // let the parent handle most of the work
        obj = super.buildObject(context, attrs, schema, identity);
        try {
            byte[] sid = null;
            // compareTo is case-sensitive, so only the exact object type "account" matches.
            if ( schema.getObjectType().compareTo("account") == 0 ) {
            	//Determine if the user object is user or contact
            	List<String> objectClass = (List<String>)obj.getAttribute("objectClass");
            	if ( !Util.isEmpty(objectClass) ) {
            		if ( objectClass.contains("contact") ) {
    					obj.setAttribute("objectType", "contact");
    					// set the correct display name attribute for contact
    					String displayAttributeForContactObject = (String)this.getApplication().getStringAttributeValue("displayAttributeForContacts");
    					if (Util.isNullOrEmpty(displayAttributeForContactObject)) {
    						displayAttributeForContactObject = "cn";
    					}
    					String displayName = obj.getString(displayAttributeForContactObject);
    					if (Util.isNotNullOrEmpty(displayName)) {
    						obj.setDisplayName(displayName);
    					}
    					// since contact is found return the resourceObject built at this point
    					return obj;
    				} else {
    					obj.setAttribute("objectType", "user");
    				}
        		}

                try {
	                if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute)) {
	
	                    Object nativeAttr = obj.getAttribute(nativeIdentityAttribute);
	                    if (nativeAttr == null) nativeAttr = obj.getAttribute("uid");
	
	                    // The identity falls back to uid when objectGUID is absent. Either value
	                    // must be a String, or the cast throws into the catch below.
	                    obj.setIdentity((String) nativeAttr);
	                }
	
	                // Do a second lookup for the primary group when primary group
	                // lookup applies to the schema and the SID is not null.
	                if (primaryGroupLookup(schema) && obj.getAttribute(ATTR_OBJECT_SID) != null) {
	
	                    String primaryGroupId = (String) obj.getAttribute(ATTR_PRIMARY_GROUP_ID);
	                    
	                    if ( primaryGroupId != null ) {
	                    	// A separate context is opened only when primaryGroupID is present.
	                    	// The finally block below closes it even when the lookup throws.
	                    	ctx = (LdapContext) getNewInstance(context);
	
		                    sid = ADUtil.SIDToByteArray(obj.getAttribute(ATTR_OBJECT_SID).toString());
		                    // _userDN is assigned only on this path, so it keeps the previous
		                    // object's DN when no lookup runs.
		                    _userDN = (String) obj.getAttribute(ATTR_DN);
	
		                    String primaryGroupDn = lookupPrimaryGroup(ctx, primaryGroupId, sid, identity);
		                    if (primaryGroupDn != null) {
		                        List<String> groups = (List<String>) obj.getAttribute(ATTR_MEMBER_OF);
		                        if (groups == null) {
		                            groups = new ArrayList<String>();
		                        }
		                        // The primary group DN is appended to memberOf, creating the list
		                        // when memberOf is absent.
		                        groups.add(primaryGroupDn);
		                        obj.setAttribute(ATTR_MEMBER_OF, groups);
	
		                        AttributeDefinition dnDef = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_DN);
		                        if (dnDef != null) {
		                            obj.setAttribute(ATTR_PRIMARY_GROUP_DN, primaryGroupDn);
		                        }
		                    } else {
		                    	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " unable to resolve PrimaryGroupDn for obj:" + obj.getIdentity());
		                    }
	                    } else {
	                    	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " PrimaryGroupId not found for obj: " + obj.getIdentity());
	                    }
	                }
	                // Drop objectSid when it is not part of the schema
	                AttributeDefinition objectSid = schema.getAttributeDefinition(ATTR_OBJECT_SID);
	                // objectSid is dropped only after the primary group lookup has used it.
	                // buildObjectMultiForest reads objectSid from the returned object, so it gets
	                // null when objectSid is not in the schema.
	                if (objectSid == null) {
	                	branobex.object.Attributes<String, Object> attributes = obj.getAttributes();
	                	attributes.remove(ATTR_OBJECT_SID);
	                	obj.setAttributes(attributes);
	                }
                }catch (Exception ex) {
                	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Exception occurred in reading primary group id attributes for obj:" + obj.getIdentity(), ex);
                }finally {
                    if (ctx != null) {
                        closeContext(ctx);
                        ctx = null;
                    }
                }

                // Process Terminal Services UserAccessControl
                processUserAccessControls(attrs, obj);

            }
            /* For native identity as GUID, read the value from GUID and set it as the nativeIdentity of the group. */
            
            if ( schema.getObjectType().compareTo("group") == 0 ) {

                if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute)) {

                    Object nativeAttr = obj.getAttribute(nativeIdentityAttribute);
                    if (nativeAttr == null) nativeAttr = obj.getAttribute("uid");

                    obj.setIdentity((String) nativeAttr);
                    
                }


				// Derive group scope and group type from the groupType bit flags
                int nGroupType = Util.otoi(obj.getAttribute(ATTR_GROUP_TYPE));
                if (schema.getAttributeDefinition(ATTR_GROUP_SCOPE) != null) {
                    if ((nGroupType & 4) == 4) {
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Domain local");
                    } else if ((nGroupType & 2) == 2) {
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Global");
                    } else {
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Universal");
                    }
                }

                if (schema.getAttributeDefinition(ATTR_GROUP_TYPE) != null) {
                    // 0x80000000 is the int sign bit, so any negative groupType is labelled
                    // Security. For example 0x80000002 (-2147483646) gives Security with scope
                    // Global, and 2 gives Distribution with scope Global.
                    if ((nGroupType & 0x80000000) == 0x80000000) {
                        obj.setAttribute(ATTR_GROUP_TYPE, "Security");
                    } else {
                        obj.setAttribute(ATTR_GROUP_TYPE, "Distribution");
                    }
                }
                if (ATTR_MSDS_PRINCIPAL_NAME.equalsIgnoreCase(schema.getDisplayAttribute())) {
                	String attrMSDSPrincipalName  = (String)obj.getAttribute(ATTR_MSDS_PRINCIPAL_NAME);
                    if ( Util.isNotNullOrEmpty(attrMSDSPrincipalName) && attrMSDSPrincipalName.contains("BUILTIN\\")) {
                    	// Replace the BUILTIN prefix with the domain name of the group
                    	String domainDN = getDomainDNFromSearchDN((String)obj.getAttribute(ATTR_DN));
                    	if ( Util.isNotNullOrEmpty(domainDN)) {
                    		// The first RDN of the domain DN supplies the prefix. For example
                    		// "DC=corp,DC=example,DC=com" gives "corp", and
                    		// "BUILTIN\Administrators" becomes "CORP\" plus the sAMAccountName.
                    		String[] splits = domainDN.split(",");
                    		String domainName = splits[0];
                    		String[] domainNameArray = domainName.split("=");
                    		domainName = domainNameArray[1];
                    		attrMSDSPrincipalName = domainName.toUpperCase() + "\\" +(String)obj.getAttribute(ATTR_SAMACCOUNT_NAME); 
                    		obj.setAttribute(ATTR_MSDS_PRINCIPAL_NAME, attrMSDSPrincipalName);
                    		obj.setDisplayName(attrMSDSPrincipalName);
                    	}                		
                	}               	
                }                
            }
            
      

            
            if ( schema.getObjectType().compareTo("account") == 0 ) {

           //Reading Lync, Terminal Services and Dial-In attributes
             
          if(Util.isNotNullOrEmpty(strIQserviceHost) || Util.isNotNullOrEmpty(strIQservicePort) ){
            	boolean isLyncEnabled =false;
            
            	boolean manageLync = getBooleanAttribute("manageLync");
            	boolean adLyncAtt = obj.getBoolAttribute("msRTCSIP-UserEnabled");

            	if (adLyncAtt && manageLync) {
            		isLyncEnabled = true;
            	}
            	try {
            		String distinguishedName = (String) obj.get(ATTR_DN);
            		
            		Map<String, Object> objects = getLyncTerServiceAttr(distinguishedName,isLyncEnabled);
            		if (!Util.isEmpty(objects)) { 
            			Iterator<String> keys = objects.keySet().iterator();
            			while (keys.hasNext()) {
            				String key = keys.next();
            				obj.setAttribute(key, objects.get(key));
            			}
            		} else {				
            			if (_log.isDebugEnabled()) {_log.debug(get_requestID() + " Aggregating Terminal Services and/or Lync attributes is disabled, No schema attributes specified.");}
            		}
            	} catch (Exception e) {
            		if (_log.isErrorEnabled()) {_log.error(get_requestID() + " Exception occurred in getting Terminal Services and/or Lync attributes for obj:" + obj.getIdentity(),e);}
            		throw new ConnectorException("Exception occurred while getting Terminal Services and/or Lync attributes "+e.getMessage());

            	}
         
            }
            	
            try { 
            	if( schema.getAttributeDefinition("msRADIUSFramedIPAddress") != null){ 
            		String strIPAdd = (String) obj.getAttribute("msRADIUSFramedIPAddress");                	
            		if(strIPAdd !=null){
            			// The stored value must parse as a long. A non-numeric value throws, is
            			// logged at debug, and the raw value is kept.
            			String strIPAddress = ADUtil.getIPAddress(Long.valueOf(strIPAdd));                    
            			obj.setAttribute("msRADIUSFramedIPAddress", strIPAddress);
            		}
            	}
            	if( schema.getAttributeDefinition("msNPAllowDialin") != null){
            		Object objAllowDialIn = obj.getAttribute("msNPAllowDialin");
            		if (objAllowDialIn == null){
            			obj.setAttribute("msNPAllowDialin", "Not Set");
            		}
            		else {
            			// Boolean.valueOf yields true only for "true" in any case. Every other
            			// value becomes "false", and a missing value becomes "Not Set".
            			Boolean bAllowDialIn = Boolean.valueOf(objAllowDialIn.toString());
            			if (bAllowDialIn){ 
            				obj.setAttribute("msNPAllowDialin", "true");
            			}else if (!bAllowDialIn) {
            				obj.setAttribute("msNPAllowDialin", "false");
            			}
            		}
            	}
            } catch(Exception e){            	
           		if (_log.isDebugEnabled()) {_log.debug(get_requestID() + " Exception occurred in reading Dial-In attributes ",e);}           
            }                
         }
            
            AttributeDefinition attDef = schema.getAttributeDefinition(ATTR_ACCOUNT_EXPIRES);
            if (attDef != null) {
                Attribute attr = attrs.get(ATTR_ACCOUNT_EXPIRES);
                if (attr != null) {
                    Object value = attr.get();
                    if (value != null) {
                        // The largest long value and 0 are both reported as "never". Any other
                        // value is handed to ADUtil as a String and replaced by the converted
                        // date.
                        if ("9223372036854775807".equals(value) ||
                            "0".equals(value))
                            value = "never";
                        else 
                            value = ADUtil.convertMSNanoToDate((String)value);
                        obj.setAttribute(ATTR_ACCOUNT_EXPIRES, value);
                    }
                }
            }
            
        } catch (Exception ex) {
        	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Exception occurred in reading special attributes for obj:" + obj.getIdentity(), ex);
    	}

        return obj;
    }
    
    protected branobex.object.ResourceObject buildObjectMultiForest(LdapContext context, Attributes attrs, Schema schema, String identity) throws ConnectorException {
    	
    	branobex.object.ResourceObject ro = buildObjectSingleForest( context, attrs, schema, identity );
    
    	 if (schema.getObjectType().compareTo("account") == 0) {
    		 List<String> foreignGroups = null;
    		 
    		 if(getUtility().isForeignMembershipLoadingEnabled()){
    			 
    			 if(null != getCurrenContainerIterator() && getUtility().groupMembershipStore() != null && getUtility().getCachePort() >= 0){
    				 foreignGroups = getUtility().getForeignMemberships(ro.getStringAttribute(ATTR_OBJECT_SID));
    			 }
    			 
    			// The cached foreign memberships are tried first. The FSP lookup runs only when
    			// the cache gave null and this is a full aggregation, or a delta whose changes
    			// need a full object.
    			if(null == foreignGroups && (!_isDeltaAgg || shouldBuildFullROForDelta(schema, attrs))) {
    				foreignGroups = getUtility().getFSPGroupMembership(ro.getStringAttribute(ATTR_OBJECT_SID), ro.getIdentity() );
    			}
    		 }
    		 if(!Util.isEmpty(foreignGroups)){
    			 // Foreign groups come first, then the existing memberOf, whether it is a single
    			 // String or a List. No duplicates are removed.
    			 List<String> memberGroups = new ArrayList<String>();
    			 memberGroups.addAll(foreignGroups);
    			 
    			 Object members = ro.getAttribute(ATTR_MEMBER_OF);
    			 if (null != members) {
                     if (members instanceof String) {
                         memberGroups.add((String) members);
                     } else if (members instanceof List<?>) {
                         memberGroups.addAll((List<String>) members);
                     }
                 }
    			 
    			 ro.setAttribute(ATTR_MEMBER_OF, memberGroups);
    		 }
    	 }
    	
    	return ro;
    }
    
    @Override
	protected boolean shouldBuildFullROForDelta(Schema schema, Attributes attributes)
	{
		boolean buildFullRO = false;
		//Build the whole resource object if the primary group id (when looked up), name or sAMAccountName changed.
		
    	if(attributes != null &&  (schema != null && primaryGroupLookup(schema) && attributes.get(ATTR_PRIMARY_GROUP_ID.toLowerCase()) != null ||
    			attributes.get(ATTR_NAME.toLowerCase()) != null ||
    			attributes.get(ATTR_SAMACCOUNT_NAME.toLowerCase()) != null )){
    		buildFullRO = true;
    	}
    	
    	if(_log.isDebugEnabled()) _log.debug("Exiting shouldBuildFullROForDelta " + buildFullRO);
		return buildFullRO;
		
	}
    
    protected List<String> getGroupMembershipSingleForest(String identity, String searchString, String groupObjectType, List<String> identityObjectClass) throws ConnectorException { 
    	List<String> groups = super.getGroupMembership(identity, searchString, groupObjectType, identityObjectClass);
    	
    	return groups;
    }
    
    /**
     * Populate the search controls, with special handling for ForeignSecurityPrincipals
     * 
     * @param objectType
     * @param options
     * @return search controls to be used during aggregation with the context to search
     * @throws ConnectorException
     */
    @Override
    public SearchControls getSearchControls(String objectType, Map<String, Object> options ) throws ConnectorException {
        
        SearchControls ctls = null;
        // ForeignSecurityPrincipals searches return only memberOf over the whole subtree. The
        // limits and flags come from application attributes.
        if ("ForeignSecurityPrincipals".equals(objectType)) {
        
            int countLimit = getIntAttribute("searchCountLimit");
            int timeLimit = getIntAttribute("searchTimeLimit");
            boolean returningObj = getBooleanAttribute("searchReturningObj");
            boolean deferLink = getBooleanAttribute("searchDeferLink");            
            ctls = new SearchControls();
            ctls.setCountLimit(countLimit);
            ctls.setTimeLimit(timeLimit);
            ctls.setReturningAttributes(new String[] {"memberOf"});
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningObjFlag(returningObj);
            ctls.setDerefLinkFlag(deferLink);
        }
        else
            ctls = super.getSearchControls(objectType, options);
        return ctls;
    }
    
    protected List<String> getGroupMembershipMultiForest(String identity, String searchString, String groupObjectType) throws ConnectorException {
    	_log.debug(get_requestID() + " Entering getGroupMembershipMultiForest() for " + identity);
    	List<String> groups = null;
    	
    	// When the TestNG attribute is set, the iterator's preload flag is recomputed from the
    	// identity's domain before the store is checked.
    	if(getBooleanAttribute("TestNG") && null != getCurrenContainerIterator() ) {
    		getCurrenContainerIterator().setPreloadGroupMembershipEnabled(getUtility().isGroupPreloadingEnabledFor(getDomainDNFromSearchDN(identity)));
    	}
    	
    	// Null is returned when there is no store, no current iterator, or preloading is off, and
    	// getGroupMembership then falls back to the single-forest lookup. An empty list from the
    	// store is returned as is and gets no fallback.
    	if(getUtility().groupMembershipStore() != null && getCurrenContainerIterator() != null && getCurrenContainerIterator().isPreloadGroupMembershipEnabled()) {
    		groups  = getUtility().groupMembershipStore().getMembershipsForUser(identity);
    		if(!Util.isEmpty(groups)){
    			 _log.debug(get_requestID() + " Returning "+groups.size()+" groups from group membership store for identity ["+identity+"]");
    		}
    	}
    	_log.debug(get_requestID() + " Exiting getGroupMembershipMultiForest()");
    	return groups;
    }

    
    protected void modifyContainerIterator(ContainerIterator iterator, String dn) {
    	if(isMultiForest()) {
    		// The preload domain list is filled lazily on first use. Domain DNs are compared with
    		// spaces removed but case kept.
    		if(getUtility().getPreloadGroupMembershipDomains() == null)
    			getUtility().populateGroupMembershipPreloadDomains();
    		if(getUtility().getPreloadGroupMembershipDomains().contains(removeSpacesFromDNWithoutCaseChange(getDomainDNFromSearchDN(dn)))) {
    			iterator.setPreloadGroupMembershipEnabled(true);
    		}
    	}
    	
    }
    
    protected String[] getDomainsWithinForest(String[] baseDNs) {
    	List<String> crossDomainTreeDNs = null;
    	boolean isSearchGroup = false;
    	String domainOfForest =  getCurrentContainerIteratorBaseDN();
    	
    	// When the current iterator has no base DN, the input array is returned unchanged.
    	if ( domainOfForest != null){
    		
    		for (int i =0; i< baseDNs.length ; i++)
    		{ 
    			String base = removeSpacesFromDNWithoutCaseChange(baseDNs[i]);
    			String baseDN = getDomainDNFromSearchDN(base).toLowerCase();
    				// A base in another domain is always kept. A base in the forest's own domain
    				// is kept only when it is a non-leaf node.
    				if (!baseDN.equalsIgnoreCase(getDomainDNFromSearchDN(domainOfForest).toLowerCase())){    				
    					isSearchGroup = true;
    					if(null == crossDomainTreeDNs){
    						crossDomainTreeDNs = new ArrayList<String>();
    					}
    					crossDomainTreeDNs.add(baseDNs[i]);
    					if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Cross domain scope : " + baseDNs[i]);    					
    				}
    				else {
    					boolean nonLeaf = isNonLeafNode(baseDN);
    					
	    					if(!isSearchGroup && nonLeaf)
	    						isSearchGroup = nonLeaf;
	    					
	    					if(nonLeaf) {
	    					if(crossDomainTreeDNs == null)
	    						crossDomainTreeDNs = new ArrayList<String>();
	        					crossDomainTreeDNs.add(baseDNs[i]);
	        					if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Non-Leaf Node Domain : " + baseDNs[i]);
	    					}
					}
    		}
    		
    	}
    	// When no base qualifies, the original array is returned rather than an empty one, and it
    	// can include leaf bases.
    	return crossDomainTreeDNs == null ? baseDNs : crossDomainTreeDNs.toArray(new String[0]);
    }
    @Override
    protected String[] getGroupMembershipDNs(String objectType, String identity) {
    	 return getGroupMembershipDNs( objectType,  identity, null);
    }
    @SuppressWarnings("unchecked")
    @Override
    protected String[] getGroupMembershipDNs(String objectType, String identity,  List<String> identityObjectClass) {

        String[] baseDNs = null;
        if(null != getCurrenContainerIterator()) {
        	Set<String> baseDNSet = null;
        	
        	// A configured group membership search filter selects the group membership search DNs.
        	// Otherwise the cross-domain group search DNs are used.
        	if ( Util.isNotNullOrEmpty(getCurrenContainerIterator().getGroupMembershipSearchFilter())) {
        		baseDNSet= getCurrenContainerIterator().getSearchDNConfig().getGroupMembershipSearchDNs();
        	}else {
        		baseDNSet=getCurrenContainerIterator().getSearchDNConfig().getCrossGroupMembershipSearchDNs();
        	}
        	
        	if(null != baseDNSet) {
      		  baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
      	    }
        	
        	
        } else {
        	Map<String, Object>   identityContainer = getSearchDNMapFromIdentity(identity, identityObjectClass);

            if(null != identityContainer) {
            	        
          	  // Without an iterator, the identity's container map decides the bases in the same
          	  // way. Null is returned when the chosen set is absent or empty.
          	  if(null == identityContainer.get("groupMemberFilterString")) {
          		  if(null != identityContainer.get("crossDomainGroupSearchDN")) {
          			  Set<String> groupSearchDns = (Set<String>) identityContainer.get("crossDomainGroupSearchDN");
          			  if(!Util.isEmpty(groupSearchDns))
          				  baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
          		  }
          	  } else if(null != identityContainer.get("groupMembershipSearchDN")) {
          		Set<String> groupSearchDns  = (Set<String>) identityContainer.get("groupMembershipSearchDN");
          		if(!Util.isEmpty(groupSearchDns))
          		  baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
          	  }
            }
        }
        return baseDNs;
    }
    
    protected String[] getLocalGroupMembershipDNs(String objectType, String identity) {

        String[] baseDNs = null;
        if(null != getCurrenContainerIterator()) {
        	Set<String> baseDNSet = getCurrenContainerIterator().getSearchDNConfig().getLocalMembershipSearchDNs();
        	  if(null != baseDNSet)
        		  baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
        } else {
        	// Spaces are removed from the DN before its domain is extracted. Null is returned when
        	// no domain can be derived or none is configured for it.
        	identity  = ADUtil.removeSpacesFromDN(identity);
        	String domain  = ADUtil.getDomainDNFromSearchDN(identity);
        	if(null != domain) {
	        	List<String> baseDN = getADApplicationConfig().getLocalGroupSearchDnForDomain(objectType, domain);
	        	if(null != baseDN)
	        		  baseDNs = baseDN.toArray(new String[baseDN.size()]);
        	}
        }
        return baseDNs;
    }

    @Override
    protected List<String> getGroupMembership(String identity, String searchString, String groupObjectType, List<String> identityObjectClass) throws ConnectorException {
    	_log.debug(get_requestID() + " Entering getGroupMembership() for " + identity);
    	List<String> groups = null;
    	
    	// The multi-forest store is tried first, and only a null result falls back to the
    	// single-forest lookup.
    	if(isMultiForest() ){
    		groups =  getGroupMembershipMultiForest(identity, searchString, groupObjectType);
    	}

    	if(null == groups){
    		groups =  getGroupMembershipSingleForest(identity, searchString, groupObjectType, identityObjectClass);
    	}
    	
        
    	_log.debug(get_requestID() + " Exiting getGroupMembership()");
        return groups;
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
            // The cookie-save partition is the last one of a partitioned aggregation: the membership
            // store ends with it.
            return isMultiForest() ? new MembershipStoreDestroyIterator(new EmtpyCloseableIterator<>(), getUtility())
                    : new EmtpyCloseableIterator();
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
            // '*', '(', ')' and NUL become hex escapes so the user name is matched literally
            // inside the filter. For example, "a*b(c)" becomes "a\2ab\28c\29". A backslash
            // starts an escape that authenticate has already made and is kept as it is.
            StringBuilder escaped = new StringBuilder();
            for (char c : userName.toCharArray()) {
                switch (c) {
                    case '\\': escaped.append(c); break;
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

    /**
     * Authenticates the user against the directory and returns the matching account.
     */
    @Override
    public branobex.object.ResourceObject authenticate(String userName, String password) 
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

    	this.initADApplicationConfig();
    	Map<String, DomainConfig> domainDNToDomainConfMap = this.getADApplicationConfig().getDomainDNToDomainConfigMap();
    	//Map of search DN to iterate search filter
    	Map<String, String> containerList  = new HashMap<String, String>();
    	if (_log.isDebugEnabled()) {
			_log.debug(this.get_requestID() + " Within authenticate() for User: " + userName);
		}
    	
    	boolean searchInContainers = this.getBooleanAttribute("searchInContainers");
    	boolean buildPartialRO = this.getBooleanAttribute("buildPartialROOnAuthentication");
    	branobex.object.ResourceObject obj = null;
    	String tempUserName = null;
    	String domainName = null;
    	String identity = null;
    	boolean ismsDS_PrincipalNameAuthAttr = false;
    	DomainConfig userDomainConfig = null;
    	String userPrincipalName = null;
    	String userForestName = null;

    	Schema schema = getSchema("account");
		if (_log.isInfoEnabled()) {
			_log.info(this.get_requestID() + " Retrieved account schema");
		}
		NamingEnumeration<SearchResult> entry = null;
		
		Set<String> controls = null;
		
		try {
			
			if (Util.isNullOrEmpty(userName) || Util.isNullOrEmpty(password)) {
				throw new AuthenticationFailedException("Username or password cannot have null or empty value");
			}
			if (_log.isInfoEnabled()) {
    			_log.info(this.get_requestID() + " Locating user:" + userName);
    		}    		
    		String searchFilter = null;
    		Hashtable<String, Object> env = null;
    		String strDN = "";
    		//Check if username is in msDS-PrincipalName format
    		if (userName.contains("\\") && !userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ATTR_MSDS_PRINCIPAL_NAME)) {
			   if (_log.isInfoEnabled()) {
					_log.info("Username is in the form of msDS-PrincipalName");
				}
			   // The regex "\\\\" matches one backslash, so "CORP\jdoe" gives domainName "CORP",
			   // tempUserName "jdoe" and strDN "DC=CORP". Only the bare account name goes into the
			   // search filter.
			   String[] temp = userName.split("\\\\");
			   domainName = temp[0];
			   tempUserName = temp[1];
			   ismsDS_PrincipalNameAuthAttr = true;
			   //Build domain dn
			   strDN = "DC=" + domainName;
			   
			   if (!Util.isEmpty(domainDNToDomainConfMap)) {
				   for (String domainDN : domainDNToDomainConfMap.keySet()) {
					   // Only the first configured domain DN that starts with "DC=<domain>"
					   // (case-insensitive) contributes containers. If none matches, containerList
					   // stays empty and the schema searchDN fallback below applies.
					   if (domainDN.toLowerCase().startsWith(strDN.toLowerCase())) {
						   containerList.putAll(this.getConainerListForDN(schema, domainDN, searchInContainers));
						   break;
					   }
				   }
			   } 
		    } else if (userName.toLowerCase().contains("dc=") && getAuthSearchAttrs().contains(ATTR_DN)) {
		    	if (_log.isInfoEnabled()) {
		    		_log.info("Username is in the form of distinguished name");
		    	}
		    	tempUserName = userName;
		    	strDN = this.getDomainDNFromSearchDN(userName);
		    	containerList.putAll(this.getConainerListForDN(schema, strDN, searchInContainers));
		    }  else {
			   tempUserName = userName;
			   // In this branch strDN is still the empty string.
			   containerList.putAll(this.getConainerListForDN(schema, strDN, searchInContainers));
		    }
			
			boolean isSingleSearchDN = false;
			
			// If there are no containers, the schema searchDN is searched together with its
			// iterateSearchFilter. If searchDN is also unset, the loop never runs and the user is
			// reported as not found.
			if (Util.isEmpty(containerList)) {
				isSingleSearchDN = true;
				String baseDn = (String) getSchemaConfig(getSchema("account"), "searchDN");
				String baseIterateSearchFilter = (String) getSchemaConfig(getSchema("account"), "iterateSearchFilter");
				if (Util.isNotNullOrEmpty(baseDn)) {
					containerList.put(baseDn, baseIterateSearchFilter);
				}
			} else if (1 == containerList.size()) {
				isSingleSearchDN = true;
			}
			
			// This flag makes isSingleSearchDN false, so the iterateSearchFilter is only combined
			// with the auth filter when searchInContainers is set.
			if (getBooleanAttribute("skipIterateSearchFilterInPTA")) {
				isSingleSearchDN = false;
			}
			     
			// must escape parenthesis/backslash/asterisks/null in authentication user names
			tempUserName = escapeLDAPSearchFilter(tempUserName);
			searchFilter = this.createAuthSearchString(tempUserName);
			
			if (_log.isInfoEnabled()) {
				_log.info(this.get_requestID() + " search filter:" + searchFilter);	
			}
			
			SearchControls ctls = this.getSearchControls("account", null);    			
			List<String> domainsProcessed = new ArrayList<String>();
			List<String> forestProcessed = new ArrayList<String>();
			
			boolean useHasMoreElements = getBooleanAttribute("useHasMoreElements");
    		for (String searchDN : containerList.keySet()) {
    			CompositeName name = null;
    			LdapContext adminContext = null;
    			String domainDN  = searchDN;
    			String forestName = null;
    			String finalSearchFilter = null;
    			SearchDNConfig searchDNConfObject = this.getADApplicationConfig().getSearchDNConfigFromName(searchDN);
    			if(searchDNConfObject != null) {
    				forestName = searchDNConfObject.getForestName();
    				domainDN = searchDNConfObject.getDomainDN(); 
    				// When containers are neither searched individually nor single, the search
    				// starts at the domain root instead.
    				if(Util.isNotNullOrEmpty(domainDN) && !searchInContainers && !isSingleSearchDN)
                        searchDN = domainDN;
    			}

    			try {
    				// domainsProcessed is only filled when searchInContainers is false, so each
    				// domain is then searched once. Otherwise every container gets its own search.
    				if(Util.isNotNullOrEmpty(domainDN) && domainsProcessed.contains(domainDN)) {
    					continue;
    				}
    				//Create context for domain defined in searchDN
    				adminContext = createContextForAuthentication(domainDN, forestName);
    				if (!searchInContainers && !isSingleSearchDN) {
    					finalSearchFilter = searchFilter;
    				} else {
    					String iterateSearchfilter = containerList.get(searchDN);
    					if (Util.isNotNullOrEmpty(iterateSearchfilter)) {
    						// A bare filter is wrapped only if it has neither parenthesis. For
    						// example "objectClass=user" becomes "(objectClass=user)" and is then
    						// ANDed as "(&(objectClass=user)<authFilter>)".
    						if (!iterateSearchfilter.startsWith("(") && !iterateSearchfilter.endsWith(")")) {
    							iterateSearchfilter = "(" + iterateSearchfilter + ")";
    						}
    						if (Util.isNotNullOrEmpty(searchFilter)) {
    							finalSearchFilter = "(&" + iterateSearchfilter + searchFilter + ")" ;
    							if (_log.isInfoEnabled()) {
    								_log.info("iterateSearchFilter combined with authSearchFilter : " + finalSearchFilter);	
    							}
    						} else {
    							finalSearchFilter = iterateSearchfilter ;
    						}
    					} else {
    						finalSearchFilter = searchFilter ;
    					}
    				}
    				name = this.getCompositeName(searchDN, adminContext);
    				
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Searching in " + name);
    				}
    				
    				
    				
    				entry = this.search(adminContext, name, finalSearchFilter, ctls);
    				
    				// The next hasMore value is read before the current result is processed. This
    				// keeps the "continue" below from stalling the loop.
    				boolean hasMore = false;
    				if (useHasMoreElements) {
    					hasMore = entry.hasMoreElements();
    				} else {
    					hasMore = entry.hasMore();
    				}
    				
    				while(hasMore) {
    					SearchResult sr = entry.next();
    					if (useHasMoreElements) {
    						hasMore = entry.hasMoreElements();
    					} else {
    						hasMore = entry.hasMore();
    					}
    					
    					identity = sr.getNameInNamespace();
    					boolean inScope = false;
						for (String str : containerList.keySet()) {
							// A result counts only if its DN contains one of the container keys,
							// lowercased with spaces removed. Hits under the search base but
							// outside every configured container are ignored.
							if ((identity.toLowerCase().indexOf(ADUtil.removeSpacesFromDN(str.toLowerCase()))) != -1) {
								if (_log.isInfoEnabled()) {
									_log.info("Found user under :" + str);
								}
								inScope = true;
								break;
							}
						}
    					if (inScope) {
	    					Attributes ldapAttrs = sr.getAttributes();
	    					// The filter matched only the bare name, so same-named accounts in
	    					// other domains are skipped unless the full msDS-PrincipalName equals
	    					// the given userName.
	    					if (ismsDS_PrincipalNameAuthAttr) {
	    						Attribute attr = ldapAttrs.get(ATTR_MSDS_PRINCIPAL_NAME);
	    						Object val = attr.get();
	    						if (val == null || !val.toString().equalsIgnoreCase(userName)) {
	    							continue;
	    						}
	    					}
	    					// userPrincipalName is captured only when SASL is enabled for the
	    					// user's domain or its forest. The SASL bind below requires it.
	    					userDomainConfig = this.getADApplicationConfig().getDomainConfigFromDomainDN(ADUtil.getDomainDNFromSearchDN(searchDN));
							if (userDomainConfig != null && (ADUtil.isSASLEnabled(userDomainConfig) || 
								ADUtil.isSASLEnabled(_adApplicationConfig.getForestFromName(userDomainConfig.getForestName())))) {
								Attribute userPrincipalNameAttr = ldapAttrs.get(ATTR_USER_PRINCIPAL_NAME);
								Object val = (userPrincipalNameAttr != null) ? userPrincipalNameAttr.get() : null;
								if (val != null) {
									userPrincipalName = val.toString();
									if (_log.isDebugEnabled()) {
										_log.debug("Got " +  ATTR_USER_PRINCIPAL_NAME +  " as " + userPrincipalName);
									}
								}
							}
	    					//Save copy in case of one object is match
				        	branobex.object.ResourceObject objCopy = null;
				        	if (obj != null) {
				        		objCopy = (branobex.object.ResourceObject)this.getConnectorServices().deepCopy(obj);
				        	}
							obj = this.buildResourceObject(ldapAttrs, schema, adminContext, identity, buildPartialRO);
							
							if (objCopy != null && objCopy.getUuid() != null && !objCopy.getUuid().equals(obj.getUuid())) {
								if (_log.isErrorEnabled()) {
		    						_log.error(this.get_requestID() + " Multiple matches found for User: " + userName);
		    					}
								throw new ConnectorException("Multiple matches found");
							}
							// env and controls come from the context that found the user. The
							// later bind reuses that environment.
							env = (Hashtable<String, Object>)adminContext.getEnvironment();
							controls = this.getSupportedControls(adminContext);
							userForestName = forestName;
    					}
    				}
    				if (!searchInContainers) {
    					if(Util.isNotNullOrEmpty(domainDN))
    						domainsProcessed.add(domainDN);
    					if(Util.isNotNullOrEmpty(forestName))
    						forestProcessed.add(forestName);
    				}
    			} catch (javax.naming.ServiceUnavailableException ce) {
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Caught ServiceUnavailableException while trying to read from : " + domainDN + " - " + this.getURLFromContext(adminContext) + " - " + ce.getMessage(), ce);
    				}
                	this.closeContext(adminContext);
                	adminContext = null;
        			LdapContext ctxTemp = this.createContextForAuthentication(domainDN, forestName);
                	if(ctxTemp == null)
                		throw ce;
                	adminContext = ctxTemp;
                	
                	entry = this.search(adminContext, name, finalSearchFilter, ctls);
    				
    				boolean hasMore = false;
    				if (useHasMoreElements) {
    					hasMore = entry.hasMoreElements();
    				} else {
    					hasMore = entry.hasMore();
    				}
    				
    				while(hasMore) {
    					SearchResult sr = entry.next();
    					if (useHasMoreElements) {
    						hasMore = entry.hasMoreElements();
    					} else {
    						hasMore = entry.hasMore();
    					}
    					
    					identity = sr.getNameInNamespace();
    					boolean inScope = false;
						for (String str : containerList.keySet()) {
							if ((identity.toLowerCase().indexOf(ADUtil.removeSpacesFromDN(str.toLowerCase()))) != -1) {
								inScope = true;
								break;
							}
						}
    					if (inScope) {
	    					Attributes ldapAttrs = sr.getAttributes();
	    					if (ismsDS_PrincipalNameAuthAttr) {
	    						Attribute attr = ldapAttrs.get(ATTR_MSDS_PRINCIPAL_NAME);
	    						Object val = attr.get();
	    						if (val == null || !val.toString().equalsIgnoreCase(userName)) {
	    							continue;
	    						}
	    					}
	    					//Save copy in case of one object is match
				        	branobex.object.ResourceObject objCopy = null;
				        	if (obj != null) {
				        		objCopy = (branobex.object.ResourceObject)this.getConnectorServices().deepCopy(obj);
				        	}
							obj = this.buildResourceObject(ldapAttrs, schema, adminContext, identity, buildPartialRO);
							
							if (objCopy != null && objCopy.getUuid() != null && !objCopy.getUuid().equals(obj.getUuid())) {
								if (_log.isErrorEnabled()) {
		    						_log.error(this.get_requestID() + " Multiple matches found for User: " + userName);
		    					}
								throw new ConnectorException("Multiple matches found");
							}
							env = (Hashtable<String, Object>)adminContext.getEnvironment();
							controls = this.getSupportedControls(adminContext);
    					}
    				}
                	domainsProcessed.add(domainDN);
                	
                	if (_log.isDebugEnabled()) {
        				_log.debug(this.get_requestID() + " Successfully connected after retry.");
        			}
    			} catch (javax.naming.NamingException e) {
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Failed to search in " + domainDN, e);
    				}	
    			} catch(ConnectorException e) {
    				throw e;
    			} catch (Exception e) {
    				if (_log.isDebugEnabled()) {
    					_log.debug(this.get_requestID() + " Failed to search in : " + domainDN, e);	
    				}
    				
    			} finally {				
    				//Close Enumeration
    				this.closeEnumeration(entry);
    				entry = null;
    				//Close context
    				this.closeContext(adminContext);
    				adminContext = null;
    			}
    		}
    		//if record not found throw NameNotFoundException
    		if (obj == null) {
    			throw new NameNotFoundException();
    		}
    		
    		// An account flagged IIQDisabled is rejected before any bind is attempted.
    		if (obj.get("IIQDisabled")!= null && (Boolean)obj.get("IIQDisabled")) {             
                    throw new AuthenticationFailedException(new Message("passthrough_account_disabled"));
            }
			// Verify that we can successfully create a context using the
			// username and password
			// password should be passed as is to the directory
			LdapContext authContext = null;
			try {
				if (password != null) {
					// The bind uses the found entry's identity as principal, not the name the user
					// typed.
					env.put(Context.SECURITY_CREDENTIALS,password);
				}
				
				if (Util.isNotNullOrEmpty(userName)) {
    				env.put(Context.SECURITY_PRINCIPAL, obj.getIdentity());
    			}
				// A SASL bind needs the userPrincipalName. If it is missing, the plain Exception
				// thrown here becomes a ConnectorException below.
				if (env.get(Context.SECURITY_AUTHENTICATION) != null && ADUtil.isSASLEnabled(env.get(Context.SECURITY_AUTHENTICATION).toString())) {
    				if (Util.isNullOrEmpty(userPrincipalName)) {
    					throw new Exception("User's pricipal name not found in AD database. User is "+ obj.getIdentity());
    				}
    				authContext = ConnectionManager.createSaslContext(userPrincipalName, password, getADApplicationConfig(), 
    															  getService(true), ADUtil.getServerAddressFromUrl((String) env.get(Context.PROVIDER_URL)), env);
				} else {
	    			authContext = new InitialLdapContext(env, null);
					// Reconnecting with the user's credentials is the actual password check. A
					// rejection arrives as javax.naming.AuthenticationException.
					authContext.reconnect(null);
				}
				if (_log.isDebugEnabled()) {
    				_log.debug(this.get_requestID() + " User " + userName + " authenticated with ResourceObject: " +  obj.toXml());
    			}
			} finally {
				this.closeContext(authContext);
				authContext = null;
			}

		} catch (javax.naming.AuthenticationException e) {
			if (Util.isNotNullOrEmpty(userName)) {
				// The server controls read during the search let an expired password be reported
				// before the generic authentication failure.
				this.checkForExpiredPasswordException(controls, userName, obj, e);
			}
			if (_log.isErrorEnabled()) {
				_log.error(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);
			}
			throw new AuthenticationFailedException(e);
		} catch (NameNotFoundException e) {
			if (_log.isInfoEnabled()) {
				_log.info(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);
			}
			throw new ObjectNotFoundException("ObjectNotFound " + userName);
		} catch (NamingException e) {
			if (_log.isErrorEnabled()) {
				_log.error(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);	
			}
			throw new ConnectorException(e);
		} catch(ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error(this.get_requestID() + " Authetication failed " + userName + " ", e);
			}
			throw e;
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
    			_log.error(this.get_requestID() + " Error occured while authenticating User " + userName + " " , e);
    		}
			// Any other failure whose message contains "password has expired" becomes
			// ExpiredPasswordException and carries the matched account.
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("password has expired")) {
				ExpiredPasswordException expEx = new ExpiredPasswordException(userName);
				expEx.setResourceObject(obj);
				throw expEx;
			} else {
				throw new ConnectorException(e);
			}
		} 
        return obj;
       
    }
	
 

	/**
	 * Creates an admin context for the given domain, trying the Global Catalog,
	 * then the domain settings and finally the host defined in the application.
	 */
	private LdapContext createContextForAuthentication(String domainDN, String forestName) throws ConnectorException {
		LdapContext context = null;
		ConnectorException connException = null;
		/*If we have forest configuration, try to connect to Global Catalog*/
		try {
			ForestConfig forestConfig = this.getADApplicationConfig().getForestFromName(forestName);
			// When no forest has this name, a forest config is built from the application's GC
			// attributes.
			if(forestConfig == null)
				forestConfig = ADUtil.populateForestConfigFromGCAttributes(this);
			context = ConnectionManager.connectGC(forestConfig, this.getADApplicationConfig(), null);
		} catch (ConnectorException ex) {
			connException = ex;
			if (_log.isWarnEnabled()) {
				_log.warn("Failed to create context using GC " + ex.getMessage());	
			}
		} 
		/*If domain setting defined in app configuration, use them to connect to server*/
		if (isDomainSettingDefined() && context == null) {
			try {
				context = createContextForDN(domainDN, true);
			} catch (ConnectorException ex) {
				connException = ex;
				if (_log.isWarnEnabled()) {
					_log.warn("Failed to create context using domainSettings info " + ex.getMessage());
				}
			} 
		}
		/*Create LDAP context using host configure in app*/
		if (context == null) {
			try {
				context = connect();
			} catch (ConnectorException ex) {
				connException = ex;
				if (_log.isWarnEnabled()) {
					_log.warn("Failed to create context using host defined in app " + ex.getMessage());
				}
			}
		}
		//Throw original exception
		if (context == null) {
			// connException holds the most recently caught failure, which is the last fallback
			// that was tried.
			if(connException != null) {
				throw connException;
			} else {
				throw new ConnectorException("Failed to connect to server, could not authenticate user");
			}
		}
		return context;
	}

	//Maps Active Directory User Access Control values to their corresponding
	//integer key
	private static Map<Integer, String> getUserAccessControlMap() {
		if (_userControlMap == null) {
			synchronized (ADLDAPConnector.class) {
				if (_userControlMap == null) {
					_userControlMap = new HashMap<Integer, String>();
					_userControlMap.put(new Integer(1), "Login Script Executable");
					_userControlMap.put(new Integer(2), "User Account is Disabled");
					_userControlMap.put(new Integer(8),"Home Directory Required");
					_userControlMap.put(new Integer(16), "Account is Locked Out");
					_userControlMap.put(new Integer(32), "Password Not Required");
					_userControlMap.put(new Integer(64), "Password Cannot Change");
					_userControlMap.put(new Integer(128), "Encrypted Text Password Allowed");
					_userControlMap.put(new Integer(256), "Temporary Duplicate Account");
					_userControlMap.put(new Integer(512), "Normal User Account");
					_userControlMap.put(new Integer(2048), "Interdomain Trust Account");
					_userControlMap.put(new Integer(4096), "Workstation Trust Account");
					_userControlMap.put(new Integer(8192), "Server Trust Account");
					_userControlMap.put(new Integer(65536), "Password Cannot Expire");
					_userControlMap.put(new Integer(131072), "MNS Logon Account");
					_userControlMap.put(new Integer(262144), "Smartcard Required");
					_userControlMap.put(new Integer(524288), "Trusted for Delegation");
					_userControlMap.put(new Integer(1048576),"Not Delegated");
					_userControlMap.put(new Integer(2097152),"Use Data Encryption Standard (DES) Encryption");
					_userControlMap.put(new Integer(4194304),"Pre-authentication Not Required");
					_userControlMap.put(new Integer(8388608),"Password Expired");
					_userControlMap.put(new Integer(16777216),"Trusted to Authenticate for Delegation");
				}
			}
		}
		return _userControlMap;
	}


	public ADLDAPConnector(Application application) throws GeneralException {
		super(application);
		// The AD config is built after super(application), so the base connector is already
		// initialised when the config receives this instance.
		this.setADApplicationConfig(new ADApplicationConfig(application, this));
		_forestUtil = new ForestUtil(this); 
	}

	@Override
	public  String getConnectorType( )
	{
		return "Active Directory - Direct";
	}
	
	
      
    @Override
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        // A configured list replaces the defaults completely, so sAMAccountName is not added to
        // it. An empty configured list stays empty. Only a missing setting falls back to the
        // defaults.
        List<String> configuredAttrs = getListAttribute("authSearchAttributes");
        
        List<String> attrs = new ArrayList<String>();
        if (configuredAttrs != null) {
            attrs.addAll(configuredAttrs);
        }
        else {
            attrs = getDefaultAuthAttrs();
        }

        return attrs;
    }

    /**
     * Adds sAMAccountName to the default authentication attributes.
     */
    @Override
    public List<String> getDefaultAuthAttrs() {

        List<String> attrs = super.getDefaultAuthAttrs();
        if (null == attrs)
            attrs = new ArrayList<String>();
        
        // sAMAccountName is added once, after whatever the parent class supplies.
        if (!attrs.contains(ATTR_SAMACCOUNT_NAME))
            attrs.add(ATTR_SAMACCOUNT_NAME);
        
        return attrs;
    }      
    
    /**
     * Builds the default filter for the native type without a filter value.
     */
	@Override
	protected String buildDefaultFilterString(String nativeType) {

		// A null value builds the filter for the native type alone.
		return buildDefaultFilterString(nativeType, null);
	}

	protected String buildDefaultFilterString(String nativeType, String filterFor) {
	    String searchString = "(&(objectClass=" + nativeType + "))";
	    // For user types the default filter is the sAMAccountType one. "both" widens it to all
	    // Person objects and "contact" narrows it to contacts. Any other filterFor value keeps the
	    // default, and non-user types filter on objectClass.
	    if (isUserType(nativeType)) {
	        searchString="(sAMAccountType=805306368)";
	        if (Util.isNotNullOrEmpty(filterFor)) {
	            switch(filterFor.toLowerCase()) {
	            case "both":
                    searchString = "(objectCategory=Person)";
	                break;
	            case "contact":
                    searchString="(&(objectCategory=Person)(objectClass=Contact))";
	                break;
	            default:
                    searchString="(sAMAccountType=805306368)";

	            }
	        }
	    }
	    if (_log.isDebugEnabled()) {
            _log.debug(get_requestID() + " SearchString: " + searchString);
        }
		return searchString;
	}

	/* (non-Javadoc)
	 * @see branobex.connector.LDAPConnector#getDefaultSchemas()
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemaList = super.getDefaultSchemas();

		// get the objectClass and change the account "objectClass" to "User"
		AttributeDefinition memberOf = new AttributeDefinition(
			"memberOf", "string", "Group Membership");
		memberOf.setMultiValued(true);
		
		AttributeDefinition objectSid = new AttributeDefinition(
				ATTR_OBJECT_SID, "string", "Windows Security Identifier");

		// The same memberOf and objectSid definition objects are added to both the account and the
		// group schema.
		for (Schema schema: schemaList) {
			String type = schema.getObjectType();
			if ("account".compareTo(type) == 0) {
				schema.setNativeObjectType("User");
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);
				schema.setDisplayAttribute(ATTR_SAMACCOUNT_NAME);
				// Filtering runs before the AD attributes are added, so the user filter list never
				// removes memberOf, objectSid or the others added below.
				List<AttributeDefinition> newdefs = removeDefs(schema.getAttributes(), getUserAttrFilterList());  
				schema.setAttributes(newdefs);
				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_SAMACCOUNT_NAME, "string", ATTR_SAMACCOUNT_NAME));
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_PRIMARY_GROUP_ID, "string", "RID of users primary group"));
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_PRIMARY_GROUP_DN, "string", "DN of users primary group"));
					AttributeDefinition accountFlags = new AttributeDefinition(
					ATTR_ACCOUNT_FLAGS, "string", "List of the flags enabled on an account");
					accountFlags.setMulti(true);
				schema.addAttributeDefinition(accountFlags);
				schema.addAttributeDefinition(
						new AttributeDefinition(ATTR_DEPARTMENT, "string", "User's department"));
			} else if ("group".compareTo(type) == 0) {
				schema.setNativeObjectType("Group");
				schema.setIdentityAttribute(ATTR_OBJECT_GUID);
				List<AttributeDefinition> newdefs = removeDefs(schema.getAttributes(), getGroupAttrFilterList());  
				schema.setAttributes(newdefs);
				schema.addAttributeDefinition(memberOf);
				schema.addAttributeDefinition(objectSid);
				AttributeDefinition member = new AttributeDefinition(
				"member", "string", "Group Members");
				member.setMultiValued(true);
				schema.addAttributeDefinition(member);
			}
		}

		return schemaList;
	}

	/* (non-Javadoc)
	 * @see branobex.connector.LDAPConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		
		config.add(new AttributeDefinition("useSSL", "boolean", "Use SSL during connections", false, "false"));
		config.add(new AttributeDefinition("authorizationType", "string", "Authorization scheme", true, "simple"));
		config.add(new AttributeDefinition("user", "string", "Connection User", false, "cn=Admin,dc=example,dc=com"));
		config.add(new AttributeDefinition("password", "secret", "Connection User's Password"));
		config.add(new AttributeDefinition("port", "string", "Port to connect", true, "389"));
		config.add(new AttributeDefinition("host", "string", "Hostname of LDAP server", true, "host.example.com"));
		config.add(new AttributeDefinition("searchScope", "string", "Default scope of searches", true, "SUBTREE"));
		config.add(new AttributeDefinition("group.searchScope", "string", "Default scope of searches", true, "SUBTREE"));
		config.add(new AttributeDefinition("searchDN", "string", "Place in ldap tree to start searches", true, "ou=People,dc=example, dc=com"));
		config.add(new AttributeDefinition("iterateSearchFilter", "string", "Optional filter to apply when iterating over account objects."));
		config.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the LDAP server.", false, "100"));
		config.add(new AttributeDefinition("groupMemberSearchDN", "string", "Where to start searching when resolving user's groups membership."));
		config.add(new AttributeDefinition("filterString", "string", "BranoBex Filter which can filter object after the've been returned from the underlying "));
		config.add(new AttributeDefinition("groupMemberFilterString", "string", "Filter string template for querying group membership. (e.g. (&(objectClass=$(objectClass)($(memberAttribute)=$(identity)))) )"));
		AttributeDefinition searchAttributes = new AttributeDefinition(
		"authSearchAttributes", "string", "Attribute that will be used when authenticating to this application using pass-through authentication", false, this.getDefaultAuthAttrs());
		searchAttributes.setMulti(true);
		config.add(searchAttributes);

		// Filtering runs before "user" is removed and before primaryGroupSearchDN is added, so the
		// config filter list never removes primaryGroupSearchDN.
		config = removeDefs(config, getConfigAttrFilterList());
		
		// Remove the user attribute
		int nIndex = 0;
		for (AttributeDefinition obj : config) {
			if ("user".equals(obj.getInternalOrName())) {
				// Removing by index inside the for-each is only valid because the loop breaks at
				// once; going on would make the iterator throw ConcurrentModificationException.
				// Only the first "user" entry is removed.
				config.remove(nIndex);
				break;
			}
			nIndex++;
		}           

		config.add(new AttributeDefinition("primaryGroupSearchDN", "string", "Where to start searching in the tree when resolving user's primary group membership."));
		
		return config;
	}
	
	@Override
	protected branobex.object.ResourceObject buildObject(LdapContext context, 
			Attributes attrs,
			Schema schema,
			String identity) 
	throws ConnectorException
	{
		// The AD configuration must be loaded before isMultiForest is asked.
		initADApplicationConfig();
		if (isMultiForest()) {
			return buildObjectMultiForest(context, attrs, schema, identity);
		}
		return buildObjectSingleForest(context, attrs, schema, identity);
	}

	/**
	 * With noThrow set, any failure to get the service is swallowed and null is returned. Without
	 * it, the exception is rethrown unchanged.
	 */
	protected RPCService getService(boolean noThrow) throws ConnectorException {
		RPCService rpcService;
		
		rpcService = null;
		try {
		    rpcService = super.getService();
		} catch(Exception e) {
		    if (!noThrow) {
		        throw e;
		    }
		}
		return rpcService;
	}
	
	@Override
	public branobex.object.ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		initADApplicationConfig();
		branobex.object.ResourceObject rObj = null;
		// Foreign security principals are answered with null without querying the directory.
		if(getUtility().isForeignUser(identity)) {
            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " Dropping RO " + identity + " as it is FSP");
            }
		} else {
			rObj = super.getObject(objectType, identity, options);
			// Only account objects are checked for object class. A refused object is returned as
			// null, like an identity that was not found.
			if ("account".equals(objectType) && rObj != null) {
				List<String> objectClassesInRO = (List<String>) rObj.getAttribute("objectClass");
				if (!isAllowedObjectClass(objectClassesInRO)) {
				    if (_log.isDebugEnabled()) {
		                _log.debug(get_requestID() + " Ignoring RO " + rObj.getIdentity() + " as it is not an allowed type of object. It belongs to classes "
		                        + (objectClassesInRO != null ? objectClassesInRO.toString() : "[none]"));
		            }
				    rObj = null;
				}
			}
		}
		return rObj;
	}

    @Override
    protected boolean isContactObject(String objectClassValue) {
        boolean isContactSchema;
        List<String> searchDN;

        isContactSchema = false;
        // An object is a contact only when the contact schema has searchDNs configured. The class
        // name is matched case-insensitively.
        searchDN = (List<String>)getADApplicationConfig().getSchemaConfig("contact", "searchDNs");
        if (!Util.isEmpty(searchDN)) {
            if ("contact".equalsIgnoreCase(objectClassValue)) {
                isContactSchema = true;
            }
        }
        return isContactSchema;
    }

	@Override
	public boolean supportsPartitionedDeltaAggregation() {
		return true;
	}
	public String concatenateStrings(String... strings) {
		return concatenateStrings(',',strings);
	}

	public String concatenateStrings(char separatorSymbol, String... strings) {
		StringBuilder stringConcatenator = new StringBuilder();
		for (String aString: strings) {
			stringConcatenator.append(aString);
			stringConcatenator.append(separatorSymbol);
			stringConcatenator.append(" ");
		}
		// Each string is followed by the separator and a space, so the last two characters are
		// dropped. For ("a", "b") the builder holds "a, b, " and the result is "a, b".
		return stringConcatenator.substring(0, stringConcatenator.length()-2);
	}

	@Override
	public void destroy(Map<String, Object> optionsMap)
	        throws ConnectorException {
		String aggregationType = getAttribute(optionsMap, "aggregationType",String.class);
		String phaseName = getAttribute(optionsMap, "phaseName",String.class);
		boolean isTerminate = Boolean.TRUE.equals(getAttribute(optionsMap, "isTerminate", Boolean.class));
		boolean deltaAggregation = Boolean.TRUE.equals(getAttribute(optionsMap, "deltaAggregation",	Boolean.class));
		boolean isPartitioned = Boolean.TRUE.equals(getAttribute(optionsMap, "isPartitioned", Boolean.class)); 

		if (_log.isInfoEnabled()) {
			_log.info(get_requestID() + " Trying to destroy connector resources on " + Util.getHostName());
			_log.info(concatenateStrings(
					get_requestID() + " Flags: " + "aggregationType" + " = " + aggregationType,
					"phaseName" + " = " + phaseName,
					"isTerminate" + " = " + isTerminate,
					"deltaAggregation" + " = " + deltaAggregation,
					"isPartitioned" + " = " + isPartitioned
					));
		}
		//Flow through for:
		//Multiple forest
		//NON Partitioned aggregation with phase end 
		//NON Partitiioned aggregation with phase ""
		//Partitioned aggregation, terminate
		if (isMultiForest() && null == aggregationType && ((("finish".equals(phaseName))) || ("".equals(phaseName)) && !isPartitioned || isTerminate)) {			
			initADApplicationConfig();
			getUtility().destroyMembershipStore();
			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Connector resources destroyed successfully on " + Util.getHostName());
			}
		}
		else { 
			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Ignoring call to destroy ");
			}
		}
	}

	/**
	 * A null or empty list counts as allowed. Contacts are refused only during delta aggregation,
	 * case-insensitively. The classes in NOT_ALLOWED_OBJECT_CLASSES are refused always, with a
	 * case-sensitive match.
	 */
	public boolean isAllowedObjectClass(List<String> objectClassesInRO) {
	    boolean isAllowed;
	    
	    isAllowed = true;
	    for (String objectClass: Util.safeIterable(objectClassesInRO)) {
	        if (_isDeltaAgg && objectClass.equalsIgnoreCase("contact")) {
	            isAllowed = false;
	            break;
	        }
	        if (NOT_ALLOWED_OBJECT_CLASSES.contains(objectClass)) {
	            isAllowed = false;
	            break;
	        }
	    }
	    return isAllowed;
	}	
	/**
	 * Process a few ACCESS_CONTROL attributes for ACTIVEDIRECTORY
	 * @param obj <code>ResourceObject</code> we return from buildObject
	 */
	private void processUserAccessControls(Attributes attrs, branobex.object.ResourceObject obj) {
		Attribute attr;
		String controlFlags;
		Attribute computedValue;
		String computedControlFlags;
		
		controlFlags = null;
		attr = attrs.get(ATTR_ACCESS_CONTROL);
		if (attr != null) {
			computedControlFlags = null;
			computedValue = attrs.get(ATTR_ACCESS_CONTROL_COMPUTED);
			// If userAccountControl reads but the computed value fails, the warning is logged and
			// the states are still resolved from userAccountControl alone, with null computed
			// flags.
			try { 
				controlFlags = (String) attr.get();
				if (computedValue != null) {
					computedControlFlags = (String) computedValue.get();
				}
			}
			catch (Exception e) {
				//catch NamingExceptions & general NULL pointer issues
				if (_log.isWarnEnabled()) _log.warn("unable to resolve " + ATTR_ACCESS_CONTROL + " : " +  e.toString());
			}
			// Account states are resolved only when userAccountControl has a non-empty value.
			// Otherwise obj gets no account state values here.
			if (Util.isNotNullOrEmpty(controlFlags)) {
				resolveAccountStates(obj, controlFlags, computedControlFlags);
			}
		}
	}
	
	/**
	 * Fetch the prefixed terminal services attributes and, if enabled, the Lync
	 * attributes of an account through the IQService
	 */
	private Map <String, Object> getLyncTerServiceAttr(String identity, boolean isLyncEnabled) throws Exception
	{
		Map <String, Object> Data = null;
		Map<String, Object> objects = null;
		List <String> TSAttr = new ArrayList<String> ();
		List<String> schAttr = getSchema("account").getAttributeInternalOrNames();
		String strTSPrefix = (String) getApplication().getAttributeValue("TSPrefix"); 
	    if(Util.isNullOrEmpty(strTSPrefix))
            strTSPrefix = "TS_";
		//Collect the schema attributes carrying the prefix
		for (String strAttr : schAttr)
		{
			// Matching uses contains, not startsWith, so an attribute with the prefix anywhere in
			// its name is requested. With no prefix configured it is "TS_".
			if (strAttr.contains(strTSPrefix))
			{
				TSAttr.add(strAttr);	
			}
		}
		
		// With no prefixed attributes and Lync off, no RPC is made and null is returned.
		if (TSAttr.size() > 0 || isLyncEnabled) 
		{
			Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
			Map<String, Object> appAttributes = appObj.getAttributes();
			
			// These entries are written into the attribute map of the deepCopy result, not into
			// getApplication()'s attributes directly.
			appAttributes.put("readLync", isLyncEnabled);
			appAttributes.put("reusePowShell", this._isAggFlow);
			EncodePasswords(appAttributes); 
			appAttributes.put("SchemaAttributes", getSchema("account").getAttributeInternalOrNames());
			
			Data = new HashMap<String, Object>();
			Data.put("Application", appAttributes);        
			Data.put("EntityType", "Account");
			Data.put("nativeIdentity", identity);
			Data.put("TSAttributes", TSAttr );
			Data.put("createdOnServer", _createdOnServer);
			if(Util.isNullOrEmpty(strTSPrefix))			
				Data.put("TSPrefix", "TS_");
			else
				Data.put("TSPrefix", strTSPrefix);

			RpcRequest request = new RpcRequest("ADConnector", "getObject", Data);
			
            // The stored request id is reused only for Lync reads during aggregation. It is saved
            // after a successful response and cleared on any failure, so the next call after an
            // error starts a fresh request.
            if (this._requestId != null && isLyncEnabled && this._isAggFlow) {
                // Reuse the request id of the previous Lync call during aggregation
                request.setRequestId(this._requestId);
            }
            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " RPC Request" + toXml(request));
            }
            RPCService service =getService();
            RpcResponse response = null;
            try {
                response = service.execute(request);
                if (response == null) {
        			if (_log.isErrorEnabled()) {
        				_log.error(get_requestID() + " NULL Response returned from the remote rpc for getObject for object:" + identity);
        			}
        			throw new Exception("NULL Response returned from the remote rpc for getObject.");
        		}
        		if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " RPC Response " + toXml(response));
                }
        		processResponse(response);
        		if (isLyncEnabled && this._isAggFlow) {
        			this._requestId = response.getRequestId();
        		}
        		// A response without result attributes yields null, the same as when the remote
        		// side returns no "object".
        		Map retAttrs = response.getResultAttributes();
        		if(retAttrs != null) {
        			objects = (Map<String, Object>) retAttrs.get("object");
        		} else {
        			objects = null;
        		}
            } catch(Exception ex) {
            	if (isLyncEnabled) {
            		this._requestId = null;
            	}
            	throw ex;
            }
		}
		
		return objects;
	}
	
	/**
	 * Returns null when the map is null or empty or lacks the key. A value of another type makes
	 * type.cast throw ClassCastException.
	 */
	private <ReturnType> ReturnType getAttribute (Map<String,Object> optionsMap, String attributeName, Class<ReturnType> type) {
		if (!Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName)) {
			return type.cast(optionsMap.get(attributeName));
		} else {
			return null;
		}
	}

	@Override
	public void testConfiguration() throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug(get_requestID() + " Entering testConfiguration");
		}
		Map data;
		initADApplicationConfig();
		data = null;
		// At least one domain setting or a host is required before any connection is tried.
		if(!isDomainSettingDefined()&&Util.isNullOrEmpty(getStringAttribute("host"))) {
			if (_log.isErrorEnabled()) {
				_log.error(get_requestID() + " Domain details for at least one domain is mandatory.");
			}
			throw new ConnectorException("Domain details for at least one domain is mandatory.");
		}
		
		List <String> searchDNs = new ArrayList <String> (testConnection());
		
		testIQServiceConnection(searchDNs);

		if (_log.isDebugEnabled()) {
			_log.debug(get_requestID() + " Exiting testConfiguration");
		}

	}
	
	private void testIQServiceConnection(List <String> searchDNs) throws ConnectorException{
		Map<String, Object> Data;
		RPCService service;
		Map<String, Object> App = null;
		
		try {
			// The IQService test runs only when a host or a port is configured. Otherwise it is
			// skipped without error.
			if (Util.isNotNullOrEmpty(strIQserviceHost) ||  Util.isNotNullOrEmpty(strIQservicePort)) {
				
				try {
					service = getService();		
				}
				catch (ConnectorException e) {
					if (_log.isErrorEnabled()) {
						_log.error(get_requestID() + " Failed to connect to IQ Service. ", e);
					}
					throw new ConnectorException("Failed to connect to IQ Service.");
				}
				
				Data = new HashMap <String, Object> ();
	
				// Passwords are encoded in a new map, not in the map returned by getAttributes().
				App = new HashMap <String, Object> (this.getAttributes());
				EncodePasswords(App);
	
				Data.put("Application", App);			
				Data.put("searchDNsToTest", searchDNs);
				RpcRequest request = new RpcRequest("ADConnector", "testConfiguration", Data);
	
				RpcResponse response = service.execute(request);
				processResponse(response);
			}
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
	}
	
	private Set <String> testConnection() throws ConnectorException{
		// The service is requested with noThrow, so the connection tests run with a null service
		// when the IQService cannot be reached.
		RPCService rpcService = getService(true);

		Set<String> testedDomainDN = new HashSet<String>(); 
		// The same testedDomainDN set is passed to the search DN test and then to the domain test.
		// The search DNs this returns are what testIQServiceConnection sends to the IQService.
		Set<String> dnsPro = ConnectionManager.testConnectionForSearchDNs(getADApplicationConfig(), testedDomainDN,rpcService);
		ConnectionManager.testConnectionForForest(getADApplicationConfig(), rpcService);

		ConnectionManager.testConnectionDomain(getADApplicationConfig(), testedDomainDN, rpcService);
		return dnsPro;
	}
	
	/*
	 * Get the GC IP address and user / password from UI
	 * Retrieve appropriate forest / DC info from the active directory forest
	 * return retrieved information to UI
	 * */
	@Override
	public Map<String, Object> discoverApplicationAttributes(Map<String, Object> option) throws ConnectionFailedException, ConnectorException{
		Map<String, Object> retDiscoveredAtt = new HashMap<String, Object>();
		ArrayList domains = new ArrayList();
		String Admin = "";
		String pass = "";
		String GCIpAddress = "";
		String domainName = "";
		String forestAuthenticationType = "";
		String iqServicePort = "";
		String iqServiceHost = "";

		boolean forestUseTLS = false;

		try 
		{		
			if (option.containsKey("forestAdmin"))
			{
				Admin = option.get("forestAdmin").toString();
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Administrator : " + Admin);
				}
			}

			if (option.containsKey("forestAdminPassword"))
			{
				pass = option.get("forestAdminPassword").toString();
				// The password is decrypted before use and is never written to the log.
				pass = this.getDecryptedAttributeValue(pass);
			}

			if (option.containsKey("forestGC"))
			{
				GCIpAddress = option.get("forestGC").toString();
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Forest GC IP : " + GCIpAddress);
				}
			}

			if (option.containsKey("forestUseTLS"))
			{
				// The option must hold a Boolean. Any other type makes the cast throw.
				forestUseTLS = Boolean.valueOf((Boolean) option.get("forestUseTLS"));
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Forest useTLS : " + forestUseTLS);
				}
			}

			if (option.containsKey("authenticationType"))
			{
				forestAuthenticationType = (String) option.get("authenticationType");
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Forest AuthenticationType : " + forestAuthenticationType);
				}
			}

			if (option.containsKey("forestDomain"))
			{
				domainName = option.get("forestDomain").toString();
			}
			
            if (option.containsKey("IQServiceHost"))
            {
                iqServiceHost = option.get("IQServiceHost").toString();
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " IQService Host : " + iqServiceHost);
                }
            }

            if (option.containsKey("IQServicePort"))
            {
                iqServicePort = option.get("IQServicePort").toString();
                if (_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " IQService Port : " + iqServicePort);
                }
            }
			// Without a domain name the forest's domains are discovered under "forestDomain". With
			// one, that domain's controllers are returned under "domainController".
			if (Util.isNullOrEmpty(domainName)) {
				domains = getDomains(Admin, pass, GCIpAddress, forestUseTLS,forestAuthenticationType,iqServiceHost,iqServicePort);
				retDiscoveredAtt.put("forestDomain", domains);
			} else {
				domains = getDomainController(Admin, pass, GCIpAddress, domainName, forestUseTLS,forestAuthenticationType);
				retDiscoveredAtt.put("domainController", domains);
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error(get_requestID() + " Exception in discoverApplicationAttributes ", e);
			}
			throw new ConnectorException(e);
		}
		return retDiscoveredAtt;
	}
	
	/*
	 * Get the GC IP address and user / password from UI
	 * Retrieve appropriate forest / DC info from the active directory forest
	 * without authentication type or IQService settings
	 * */
	public ArrayList getDomains(String userName, String password, String GCIpAddress, boolean forestUseTLS) throws ConnectorException{
		// Passes null for the authentication type and the IQService host and port.
		return getDomains(userName, password, GCIpAddress, forestUseTLS, null, null, null);
	}

    /**
     * Method to find out the domains, sub domains and child domains corresponding to the Global Catalog
     */
    public ArrayList getDomains(String userName, String password,
                                String GCIpAddress,
                                boolean forestUseTLS,
                                String authenticationTypeVal,
                                String iqServiceHost,
                                String iqServicePort)
            throws ConnectorException {
        ArrayList domains = null;
        // Setup the environment for creating the initial context
        Hashtable env = new Hashtable();

        String ldapURL = "ldap://" + GCIpAddress;

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);

        getBooleanAttribute("useSSLForGC");
        if (forestUseTLS) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // Provide the URL for initial context
        env.put(Context.PROVIDER_URL, ldapURL);

        LdapContext ctx = null;
        try {
            try {
                if (ADUtil.isSASLEnabled(authenticationTypeVal)) {
                    // The SASL path still receives env, and it gets the global catalog host from
                    // ADUtil instead of the raw address.
                    ctx = ConnectionManager.createSaslContext(userName, password, getADApplicationConfig(), ConnectionManager.getService(iqServiceHost, iqServicePort, true), ADUtil.getGCIpAddressOnly(GCIpAddress), true, env);
                } else {
                    ctx = new InitialLdapContext(env, null);
                }
                    // if null indicates context is not formed
                    if (ctx == null) {
                        throw new Exception("Could not create context");
                    }
                } catch (Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error(get_requestID() + " Failed to create context : " + e);
                    }
                    // Any creation failure, including the null check above, surfaces with only its
                    // message.
                    throw new ConnectorException((e.getMessage()));
                }

                // Create the search controls
                SearchControls searchCtls = new SearchControls();
                String[] returnedAtts = {"distinguishedName"};

                searchCtls.setReturningAttributes(returnedAtts);
                searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String searchFilter = "(&(objectCategory=Domain))";
                String searchBase = "";

                // Search for objects using the filter
                NamingEnumeration answer = search(ctx, getCompositeName(searchBase), searchFilter, searchCtls);
                // The list is created only after the search succeeds, so no results give an empty
                // list, while a failed search throws.
                domains = new ArrayList();
                // Loop through the search results
                while (answer.hasMoreElements()) {
                    // Every value of every returned attribute is added, so the list holds
                    // distinguishedName strings in server order, duplicates kept.
                    SearchResult sr = (SearchResult) answer.next();
                    Attributes attrs = sr.getAttributes();
                    if (attrs != null) {
                        try {
                            NamingEnumeration ae = attrs.getAll();
                            while (ae.hasMore()) {
                                Attribute attr = (Attribute) ae.next();
                                NamingEnumeration e = attr.getAll();
                                while (e.hasMore()) {
                                    String value = e.next().toString();
                                    domains.add(value);
                                }
                            }
                        } catch (Exception e) {
                            // Close the context when we're done
                            closeEnumeration(answer);
                            // On a read failure the enumeration and context are closed here,
                            // because the normal close below is never reached.
                            closeContext(ctx);
                            if (_log.isErrorEnabled()) {
                                _log.error(get_requestID() + " Exception occurred listing attributes: ", e);
                            }
                            throw new ConnectorException("\nException occurred listing attributes: ", e);
                        }
                    }
                }
            // Close the context when we're done
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            if (_log.isErrorEnabled()) {
                _log.error(get_requestID() + " Exception occurred in searching directory: ", e);
            }
            // NamingException from the search or from paging through results is mapped to
            // ConnectorException.
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }
        return domains;
    }

    /**
     * Method to find out domain controllers corresponding to the domain.
     */
    public ArrayList getDomainController(String adminName, String adminPassword,
                                         String domainIpAddress, String Domain, boolean forestUseTLS,
                                         String forestAuthenticationType)
            throws ConnectorException {
        ArrayList domainController = null;
        // Setup the environment for creating the initial context
        Hashtable env = new Hashtable();

        String ldapURL = "ldap://" + domainIpAddress;
        // Set the initial context class name
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, adminName);
        env.put(Context.SECURITY_CREDENTIALS, adminPassword);

        getBooleanAttribute("useSSLForGC");
        if (forestUseTLS) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // Provide the URL for initial context
        env.put(Context.PROVIDER_URL, ldapURL);
        LdapContext ctx = null;
        try {
            try {
                if (ADUtil.isSASLEnabled(forestAuthenticationType)) {
                    // Unlike getDomains, the SASL path here gets no IQService and the full address
                    // as given.
                    ctx = ConnectionManager.createSaslContext(adminName, adminPassword, getADApplicationConfig(), null, domainIpAddress, true, env);
                } else {
                    ctx = new InitialLdapContext(env, null);
                }
                // if null indicates context is not formed
                if (ctx == null) {
                    throw new Exception("Could not create context");
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " Failed to create context : " + e);
                }
                throw new ConnectorException((e.getMessage()));
            }

            // Create the search controls
            SearchControls searchCtls = new SearchControls();
            String[] returnedAtts = {"dNSHostName"};

            searchCtls.setReturningAttributes(returnedAtts);
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // 1.2.840.113556.1.4.803 is the Active Directory bitwise-AND matching rule, so this
            // clause matches computer entries whose userAccountControl has every bit of 8192
            // (0x2000) set, not only entries equal to 8192.
            String searchFilter = "(&(objectCategory=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
            // The search base is built by plain concatenation, so Domain must already be a DN
            // suffix and is not escaped.
            String searchBase = "OU=Domain Controllers," + Domain;

            Name name = getCompositeName(searchBase, ctx);

            // Search for objects using the filter
            NamingEnumeration answer = search(ctx, name, searchFilter, searchCtls);
            // An empty Domain Controllers container yields an empty list, not null.
            domainController = new ArrayList();
            // Loop through the search results
            while (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    try {
                        for (NamingEnumeration ae = attrs.getAll(); ae.hasMore(); ) {
                            Attribute attr = (Attribute) ae.next();
                            for (NamingEnumeration e = attr.getAll(); e.hasMore(); ) {
                                String value = e.next().toString();
                                domainController.add(value);
                            }
                        }
                    } catch (Exception e) {
                        // Close the context when we're done
                        closeEnumeration(answer);
                        // On a read failure the context is closed here, since the close below is
                        // skipped.
                        closeContext(ctx);
                        if (_log.isErrorEnabled()) {
                            _log.error(get_requestID() + " Exception occurred listing attributes: ", e);
                        }
                        throw new ConnectorException("\nException occurred listing attributes: ", e);
                    }
                }
            }
            // Close the context when we're done
            ConnectionManager.closeContext(ctx);
        } catch (NamingException e) {
            if (_log.isErrorEnabled()) {
                _log.error(get_requestID() + " Exception occurred in searching directory: ", e);
            }
            throw new ConnectorException("\nException occurred in searching directory: ", e);
        }
        return domainController;
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
        if (_log.isInfoEnabled()) {
            _log.info(get_requestID() + " Start provisioning.");
        }

        // Application settings must be loaded before any request is handled.
        initADApplicationConfig();

        if (plan != null) {
            if (_log.isInfoEnabled()) {
                try {
                    // Serializing the plan is only for logging, so any failure is swallowed and
                    // never stops provisioning.
                    _log.info(get_requestID() + " provisioning plan: \n" + logPlan(plan).toXml());
                } catch (Throwable t) {
                    _log.error("Unable to serialize plan");
                }
            }

            try {
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        // Each request gets its own result, so one request's errors or warnings
                        // never leak into another.
                        ProvisioningResult result = new ProvisioningResult();
                        try {
                            handleObjectRequest(req);
                            // Warnings set on the request while it was handled are copied over,
                            // since that result is replaced below.
                            if (null != req.getResult()) {
                                List<Message> message = req.getResult().getWarnings();
                                if (message != null && message.size() > 0) {
                                    result.addWarning(message);
                                }
                            }
                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error(get_requestID() + " Exception occurred in handling Object Request. ", e);
                            }

                            String strActualError = e.getMessage();
                            result.addError(strActualError);

                            // Only this exact message text is treated as retryable here; every
                            // other failure is left to shouldRetry to classify.
                            if ((strActualError != null) && (strActualError.contains("Server is not operational"))) {
                                result.setStatus(ProvisioningResult.STATUS_RETRY);
                            } else {
                                shouldRetry(e, null, result);
                            }
                            req.setResult(result);
                            // A failed request keeps its error result, and the remaining requests
                            // are still processed.
                            continue;
                        }

                        // get attributes of the created object and set as a result.
                        // this only applies for create object requests
                        if (ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
                            // Any request type other than "group" is read back as an account.
                            String objectType = "account";
                            if ("group".equals(req.getType())) {
                                objectType = "group";
                            }
                            result.setObject(getObject(objectType, req.getNativeIdentity(), null));
                        }

                        // A request reaches here only if handleObjectRequest did not throw.
                        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        req.setResult(result);
                    }
                }
            } catch (Exception e) {
                // getObject for a Create runs outside the per-request try, so its failure lands
                // here and aborts all remaining requests instead of marking just one.
                if (_log.isErrorEnabled()) {
                    _log.error(get_requestID() + " Exception occurred in handling Object Request. ",e);
                }
                throw new ConnectorException(e);
            }

            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " Provisioning completed.");
            }
        }

        // Outcomes live on each request's result, not on a plan-level result.
        return null;
    }

    /**
     * process the RpcResponse from the IQService
     */
    private ProvisioningResult processResponse(RpcResponse response) throws GeneralException {
        // have we an error here?
        List<String> errors = response.getErrors();
        // Any reported error fails the whole response, even if messages are also present.
        if ((errors != null) && (errors.size() > 0)) {
            // All errors are joined into one comma-separated string for both the log and the
            // exception.
            String str = Util.listToCsv(errors);
            if (_log.isErrorEnabled()) {
                _log.error(get_requestID() + " Error(s) reported back from the IQService - " + str);
            }
            throw new GeneralException("Error(s) reported back from the IQService - " + str);
        }

        // wrap the success in the ProvisioningResult
        ProvisioningResult provResult = new ProvisioningResult();
        List<String> messages = response.getMessages();
        if ((messages != null) && (messages.size() > 0)) {
            // Success messages are kept only as warnings on the result.
            for (String warn : messages) {
                provResult.addWarning(warn);
            }
        }

        return provResult;
    }

    /**
     * Include Rules for the operation
     */
    private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        if ((getAttributes().containsKey("nativeRules"))) {
            String strOperation = "";
            // Disable, enable and unlock share the modify rule types, so "unlock" looks up
            // "rule_type_before_modify" and "rule_type_after_modify".
            if ("disable".equalsIgnoreCase(operation) || "enable".equalsIgnoreCase(operation) || "unlock".equalsIgnoreCase(operation))
                strOperation = "modify";
            else strOperation = operation;
            String strPreScriptType = "rule_type_before_" + strOperation;
            String strPostScriptType = "rule_type_after_" + strOperation;

            // nativeRules must hold a list of rule names; any other value type fails the cast.
            for (Object strRuleName : (ArrayList) getAttributes().get("nativeRules")) {
                Rule ruleObj = null;
                // Names with no stored Rule are skipped silently.
                ruleObj = (Rule) getConnectorServices().getObject(Rule.class, (String) strRuleName);

                if (ruleObj != null) {
                    // pass the deep copy so that modification on Rule object
                    // does not affect the rule object in cache
                    Rule rule = (Rule) getConnectorServices().deepCopy(ruleObj);
                    Rule.Type ruleType = rule.getType();

                    // The stored value is decrypted and then encoded for the IQService, and only
                    // the deep copy is changed.
                    String password = (String) rule.getAttributeValue("password");
                    if (password != null) {
                        String encodedPassword = RPCService.encode(getDecryptedAttributeValue(password));
                        rule.setAttribute("password", encodedPassword);
                    }

                    // Matching is case-insensitive, and if several listed rules share a type, the
                    // last one in nativeRules wins because put overwrites.
                    if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
                        Data.put("preScript", rule);
                    } else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
                        Data.put("postScript", rule);
                    }
                }
            }
        }
    }

    /**
     * Maps are changed in place and the values are not marked as encoded, so calling this twice on
     * the same map encodes the passwords twice.
     */
    void EncodePasswords(Map<String, Object> App) throws GeneralException {
        if (App.get("password") != null) {
            String encodedValue = RPCService.encode(getDecryptedAttributeValue(App.get("password").toString()));
            App.put("password", encodedValue);
        }

        if (App.get("forestAdminPassword") != null) {
            // Unlike the other passwords, this value is encoded as stored, without decryption
            // first.
            App.put("forestAdminPassword", RPCService.encode(App.get("forestAdminPassword").toString()));
        }

        String[] configNameList = {"domainSettings", "forestSettings", "exchangeSettings"};
        for (String configName : configNameList) {
            if (App.get(configName) != null) {
                boolean bUpdated = false;
                List<Map<String, Object>> lst = (List<Map<String, Object>>) App.get(configName);
                if (lst != null) {
                    for (Map<String, Object> setting : lst) {
                        if (setting.containsKey("password")) {
                            String strPassword = (String) setting.get("password");
                            // A null password skips decryption but is still passed to encode and
                            // written back.
                            if (strPassword != null)
                                strPassword = getDecryptedAttributeValue(strPassword);
                            String encodedPassword = RPCService.encode(strPassword);
                            setting.put("password", encodedPassword);
                            bUpdated = true;
                        }
                    }
                    // Settings are updated inside the same list, so it is put back only when at
                    // least one password changed.
                    if (bUpdated)
                        App.put(configName, lst);
                }
            }
        }
    }

  static{
    _log = LogFactory.getLog(ADLDAPConnector.class);
  }
  
  private void handleObjectRequest(AbstractRequest objectReq) throws Exception{
	  
	if (_log.isDebugEnabled()) {
		_log.debug(get_requestID() + " Entering handleObjectRequest");
	}
	  
    Map<String, Object> App = null;
    Map<String, Object> Data = new HashMap<String, Object>();

    // The application is deep-copied so that encoding passwords and rewriting exchangeversion
    // below never alter the connector's own Application object.
    Application appObj = (Application)getConnectorServices().deepCopy(getApplication());
    App = appObj.getAttributes();

    EncodePasswords(App);
    
    // Check exchangeVersion value
    if(App.get("exchangeversion")!=null && !"DEFAULT".equalsIgnoreCase(App.get("exchangeversion").toString()) 
    		&& !"|2007|2010|".contains("|"+App.get("exchangeversion").toString()+"|")){
    	
    	App.put("exchangeversion", "2013");
    }
     
    // Make sure enforcePasswordPolicy is passed as a String
    if(App.get("enforcePasswordPolicy")!=null && !(App.get("enforcePasswordPolicy") instanceof String)){
    	App.put("enforcePasswordPolicy", App.get("enforcePasswordPolicy").toString());
    }

    Data.put("Application", App);
    
    // The field is only assigned when the setting is non-empty. Otherwise it keeps whatever an
    // earlier call left, which starts as false.
    String strSetAttributeLevelResult = (String) App.get("setAttributeLevelResult");
    if(Util.isNotNullOrEmpty(strSetAttributeLevelResult)){
    	_setAttributeLevelResult = Util.atob(strSetAttributeLevelResult);
    }
    
    // Split list valued memberOf requests into one request per group
    if(_setAttributeLevelResult){
    	
    	List<AttributeRequest> attrRequests = objectReq.getAttributeRequests();
    	
        if (null != attrRequests) {
            int nAttrReq = attrRequests.size();
            // The loop counts down from the size taken before it starts, so the per-group requests
            // that objectReq.add appends are never revisited and split again.
            while( 0 <= --nAttrReq ) {
                AttributeRequest attrReq = attrRequests.get(nAttrReq);
                // Only a value whose class is exactly ArrayList is split. Other List types and
                // single values pass through unchanged.
                if(ATTR_MEMBER_OF.equalsIgnoreCase(attrReq.getName()) && ArrayList.class.equals(attrReq.getValue().getClass())) {
                	ArrayList<String> listGrpName = new ArrayList<String>();
                	listGrpName = (ArrayList)attrReq.getValue();
                	for(String grp: listGrpName){
                		AttributeRequest newAttrReq = new AttributeRequest();
                		newAttrReq.setName(attrReq.getName());
                		newAttrReq.setValue(grp);
                		newAttrReq.setOp(attrReq.getOp());
                		newAttrReq.put("assignment", "true");
                		objectReq.add(newAttrReq);
                	}
                	objectReq.remove(attrReq);
                }
            }
        }
    }

    // The rest of the method works on this copy, so secrets are encoded and booleans converted
    // only in what is sent. objectReq keeps the caller's values, and returned results are matched
    // against those values further down.
    AbstractRequest req = (AbstractRequest)getConnectorServices().deepCopy(objectReq);

    List<Template> templates = getApplication().getTemplates();

    ListIterator itr = (templates!=null )?templates.listIterator():null;
    ArrayList<String> booleanAttributeList = new ArrayList<String>();
    ArrayList<String> stringAttributeList = new ArrayList<String>();
    Template.Usage obj = null;

    // Default to Modify when no operation is set
    if(req.getOp() == null){
    	req.setOp(ObjectOperation.Modify);
    }
    if (ObjectOperation.Create.equals(req.getOp())){
    	obj = Template.Usage.Create;
    	// The create check only runs in attribute-level mode; otherwise a Create stays a Create.
    	if(_setAttributeLevelResult){
    		// A real create of a user/contact carries a 'password' attribute
    		// (or objectType contact), a group create carries distinguishedName.
    		boolean isCreateRequest = false;
    		
    		if("group".equals(objectReq.getType())){
    			List<AttributeRequest> objAttrReqs = objectReq.getAttributeRequests();
    			Iterator<AttributeRequest> attrReqItr = objAttrReqs.iterator();
    			
    			// Only handle distinguishedName here
    			while(attrReqItr.hasNext()){
    				AttributeRequest attrReq = attrReqItr.next();
    				if("distinguishedName".equals(attrReq.getName())){
    					isCreateRequest = true;
    					break;
    				}
    			}
    		}
    		else{
    			
    			List<AttributeRequest> objAttrReqs = objectReq.getAttributeRequests();
    			Iterator<AttributeRequest> attrReqItr = objAttrReqs.iterator();
    			
    			// Search for objectType and password attributes
    			while(attrReqItr.hasNext()){
    				AttributeRequest attrReq = attrReqItr.next();
    				
    				if("password".equals(attrReq.getName()) || ("objectType".equalsIgnoreCase(attrReq.getName()) 
    						&& ("contact".equalsIgnoreCase(String.valueOf((Object) attrReq.getValue()))))){
    					isCreateRequest = true;
    					break;
    				}
    			}
    		}
    		
    		// Set the operation to Modify and template usage to Update
    		// if it is not a valid create request
    		if(!isCreateRequest){
    			req.setOp(ObjectOperation.Modify);
    			obj = Template.Usage.Update;
    		}
    		else{
    			obj = Template.Usage.Create;
    		}
    	}
    }
    else if (ObjectOperation.Modify.equals(req.getOp())){
    	obj = Template.Usage.Update;
    }
    else if (ObjectOperation.Delete.equals(req.getOp())){
    	obj = Template.Usage.Delete;
    }

    // Only the first template whose usage matches is read; the break stops any later template of
    // the same usage from adding fields.
    while (itr!=null && itr.hasNext() ){
        Template temp = (Template)itr.next();
        if(!temp.getUsage().equals(obj)) continue;

        List<Field> Fields = temp.getFields();
        ListIterator<Field> itrField = Fields.listIterator();

        while (itrField.hasNext()){
            Field fd = itrField.next();
            if(fd!=null){
                if(fd.isType("boolean")){
                    booleanAttributeList.add(fd.getName());
                }else if(fd.isType("string")){
                    stringAttributeList.add(fd.getName());  
                }
            }
        }
        break;
    } 

    // If the object request includes custom attributes, handle them based on their types.
    Schema objSchema=null;
    if("group".equals(objectReq.getType())){
    	objSchema = getApplication().getSchema("group");
    }
    else{
    	objSchema = getApplication().getAccountSchema();
    }
    
    if (objSchema!=null){

        List<AttributeDefinition> schemaAtt = objSchema.getAttributes();

        ListIterator<AttributeDefinition> itrSchema = schemaAtt.listIterator();
        while (itrSchema.hasNext()){
            AttributeDefinition temp = itrSchema.next();
            if(temp!=null){
                if(temp.isType("boolean")){
                    booleanAttributeList.add(temp.getInternalOrName());
                }else if(temp.isType("string")){
                    stringAttributeList.add(temp.getInternalOrName());
                }
            }
        }
    }
    List<AttributeRequest> attrRequests = req.getAttributeRequests();
    if (attrRequests!=null && attrRequests.size()> 0){
        ListIterator<AttributeRequest> iterator=attrRequests.listIterator();
        while (iterator.hasNext()){
            AttributeRequest attrReq=iterator.next();
            // Secrets are encoded before the boolean check. A null secret aborts the whole request
            // instead of sending an empty value.
            if (ProvisioningPlan.isSecret(attrReq.getName())) {
                // Secret values are sent encoded
                if (attrReq.getValue() == null) {
                	Exception ex = new Exception("Null value for attribute " + attrReq.getName());
                	if (_log.isErrorEnabled()) {
                		_log.error(get_requestID() + " ", ex);
                	}
                    throw ex;
                }
                
                String encodedValue = RPCService.encode(attrReq.getValue().toString());
                attrReq.setValue(encodedValue);
            }
            
            if(booleanAttributeList.contains(attrReq.getName())){
                attrReq.setValue(Util.otob(attrReq.getValue()));           
            }
            
            if ("password".equalsIgnoreCase(attrReq.getName())) {
                // Any non-null SkipPreExpire value, including "false", drops the preExpire
                // argument.
                if(getApplication().getAttributeValue("SkipPreExpire")!=null){
                	attrReq.remove("preExpire");
                }
                
                if (attrReq.getArguments() != null &&
                        attrReq.getArguments().containsKey("currentPassword")) {
                    String encodedValue = RPCService.encode((String)attrReq.getArguments().get("currentPassword"));
                    attrReq.getArguments().put("currentPassword", encodedValue); 
                }
            }
        }
    }
    
    if(_log.isTraceEnabled()){
   	 _log.trace(get_requestID() + " Provisioning plan to be executed: " + req.toXml());
    }
   
    // Calling removeSpacesFromDNWithoutCaseChange method on
    // nativeIdentity
    String nativeIdentity = req.getNativeIdentity();
    req.setNativeIdentity(removeSpacesFromDNWithoutCaseChange(nativeIdentity));
    
    if(_log.isTraceEnabled()){
    	_log.trace(get_requestID() + " Native Identity Before : " + nativeIdentity + " After: " +  req.getNativeIdentity() + " removing spaces.");
    }

    Data.put("Request", req);
    
    IncludeRules(req.getOp().toString(), Data);

    RPCService service = ConnectionManager.getService(getApplication());

    if(_setAttributeLevelResult){
    	// In attribute-level mode the service is told not to check for errors, and each
    	// attribute's returned result is read below instead.
    	service.checkForErrors(false);
    }

    RpcRequest request = new RpcRequest("ADConnector",
    		"provision",
            Data);
    RpcResponse response = service.execute(request);

    Map attrs = response.getResultAttributes();
    
    if(!Util.isEmpty(attrs)){
    	
    	// Remember, per domain, the DC on which the object was created/updated
    	String domainDN = ADUtil.getDomainDNFromSearchDN(req.getNativeIdentity());
    	if (_log.isDebugEnabled()) {
    		_log.debug(get_requestID() + " Domain DN for the native identity is " + domainDN);
    	}
    	
        _createdOnServer = (String)attrs.get("createdOnServer");
        _serverMap.put(domainDN.toLowerCase(), _createdOnServer);
        
        Map<String, Object> groupDCs = Util.otom(attrs.get("groupDCs"));
        
        if (!Util.isEmpty(groupDCs)) {
        	for(String groupDomainDN : groupDCs.keySet()) {
        		// Group domain controllers never replace a server already recorded for a domain,
        		// and null entries are skipped.
        		if (groupDCs.get(groupDomainDN) != null && !_serverMap.containsKey(groupDomainDN.toLowerCase())) {
        			_serverMap.put(groupDomainDN.toLowerCase(), groupDCs.get(groupDomainDN).toString());
        		}
        	}
        }
        
        if(_log.isInfoEnabled()){
        	if (_createdOnServer != null){
        		_log.info(get_requestID() + " _createdOnServer: " + _createdOnServer);
        	}
        	if(groupDCs != null) {
	        	_log.info(get_requestID() + " Got " + groupDCs.size() + " group DCs after provisiong ");
	        	for (String key : groupDCs.keySet()) 
	        		_log.info(get_requestID() + " Got " + groupDCs.get(key) + " for domain " + key);
        	}
        }
    }
    if(_setAttributeLevelResult){
    	// Get return req
    	AbstractRequest objectReqResponse = (AbstractRequest)response.getResultAttributes().get("returnRequest");

    	List<AttributeRequest> attrReqs = objectReq.getAttributeRequests();
    	if(attrReqs != null && objectReqResponse != null){
	    	List<AttributeRequest> attrReqsResponse = objectReqResponse.getAttributeRequests();
	
	    	if(attrReqsResponse!= null && attrReqsResponse.size() > 0)
	    	{
	    		ListIterator<AttributeRequest> itrAttrReqsResponse = attrReqsResponse.listIterator();
	    		// This pairs the returned requests with objectReq's requests by position, so it
	    		// relies on the service returning them in the order sent.
	    		ListIterator<AttributeRequest> itrAttrReqs = attrReqs.listIterator();
	
	    		while(itrAttrReqsResponse.hasNext()){
	    			AttributeRequest attrReqResp = itrAttrReqsResponse.next();
	    			AttributeRequest attrReq = itrAttrReqs.next();
	
	    			if(isEqualAttrReq(attrReqResp, attrReq)){
	    				setAttrReqResult(attrReqResp, attrReq, response);
	    			}
	    			else
	    			{
	    				// Use reverse iteration
	    				for (int i = attrReqs.size() - 1; i >= 0; i--) {
	    					AttributeRequest tempAttrReq = attrReqs.get(i);
	    					if(isEqualAttrReq(attrReqResp, tempAttrReq)){
	    						setAttrReqResult(attrReqResp, tempAttrReq, response);
	    					}
	    				}
	    			}
	    		}
	    	}
    	}
    }
    else{
    	// Process service response
    	ProvisioningResult provResult = processResponse(response);
    	
        objectReq.setResult(provResult);
    }  
	if (_log.isDebugEnabled()) {
		_log.debug(get_requestID() + " Exiting handleObjectRequest");
	}
  
  }

  /**
  * Helper method to compare 2 attribute requests
  */
 protected boolean isEqualAttrReq(AttributeRequest attrReqResp, AttributeRequest attrReq){
     boolean bRet = true;

     if(attrReqResp.getName().equals(attrReq.getName()))
     {
         // If both values are empty the requests are equal, otherwise compare the values
         if((attrReq.getValue() != null && attrReq.getValue()!= "") || (attrReqResp.getValue() != null && attrReqResp.getValue() != "")){
             bRet = attrReqResp.getValue().equals(attrReq.getValue());
             
             // Secret values differ, so they are treated as equal
             if(!bRet && ProvisioningPlan.isSecret(attrReq.getName())){
                 bRet = true;
             }
         }
     }
     else
     {
         bRet = false;
     }

     if(_log.isTraceEnabled() && bRet){
    	 _log.trace(get_requestID() + " Attributes " + attrReqResp.getName() + " & " + attrReq.getName() + " are same.");
     }
     return bRet;
 }
 
 /**
  * Helper method to set the result of an attribute request from the returned one
  * @throws GeneralException 
  */
 protected void setAttrReqResult(AttributeRequest attrReqResp, AttributeRequest attrReq, RpcResponse response) throws GeneralException{
 	 ProvisioningResult setAttrResult = new ProvisioningResult();
 	 
 	 if(attrReqResp.getResult() != null){
     	if(attrReqResp.getResult().getStatus() != null){
         	setAttrResult.setStatus(attrReqResp.getResult().getStatus());
     	}
     	
     	if(attrReqResp.getResult().getErrors() != null)
     	{
     		setAttrResult.addError((Message)attrReqResp.getResult().getErrors().get(0));
     	} 
     	
     	// A failed status is passed to shouldRetry, which may adjust setAttrResult before it is
     	// attached.
     	if("failed".equals(setAttrResult.getStatus())){
     		shouldRetry(null, setAttrResult.getErrors().toString(), setAttrResult);
    	 }
     	
    	if(_log.isTraceEnabled()){
           	 _log.trace(get_requestID() + " Setting status " + setAttrResult.getStatus() + " for attribute " + attrReq.getName());
    	}
        attrReq.setResult(setAttrResult);
 	}
     else
     {
     	// No result for this attribute: let processResponse report the
     	// response errors, then fail
         processResponse(response);

 		_log.error(get_requestID() + " Error(s) provisioning result is not set for attribute - " + attrReqResp.getName());
         throw new GeneralException("Error(s) provisioning result is not set for attribute - " + attrReqResp.getName());
     }

     return;
 }
 
  @Override
  protected boolean isPasswordExpirationException(AuthenticationException e) {
    boolean pe = super.isPasswordExpirationException(e);
    if (!pe) {
      String str = e.toString();
      if ((str.contains("LDAP: error code 49 -") && str.contains("data 773"))
          ||
          (str.contains("data 532"))
          ) {
        pe = true;
      }
    }
    return pe;
  }
  
  /**
   * Each map key is a bit mask, and its name is listed when all of its bits are set in
   * controlFlags. For example, "514" is 512 + 2, so the names for keys 2 and 512 are listed and a
   * key of 4 is not.
   */
  public static void resolveAccountStates(ResourceObject obj, String controlFlags, String computedControlFlags){
      
      Map<Integer, String> uacMap = getUserAccessControlMap();
      long uacValue = Util.atol(controlFlags);
      Iterator<Integer> keys = uacMap.keySet().iterator(); 
      
      List<String> enabledFlags = new ArrayList<String>();
      
      while(keys.hasNext()) {
          Integer key = keys.next();
          String attributeName = uacMap.get(key);
          if((uacValue & key.intValue()) == key.intValue()){
              enabledFlags.add(attributeName);
          }
       }

      // accountFlags is only written when at least one flag is set. IIQDisabled and IIQLocked
      // depend on those exact names.
      if(enabledFlags.size() > 0){
          obj.put(ATTR_ACCOUNT_FLAGS, enabledFlags);
          if(enabledFlags.contains("User Account is Disabled")){
              obj.put("IIQDisabled", new Boolean(true));
          }
          if(enabledFlags.contains("Account is Locked Out")){
              obj.put("IIQLocked", new Boolean(true));
          }
      }
      
      if(computedControlFlags!=null){
          long computed = Util.atol(computedControlFlags);
          // Bit 16 of the computed flags also marks the account locked, even when controlFlags
          // does not.
          if((computed & 16) == 16){
              obj.put("IIQLocked", new Boolean(true));
          }
      }
      
  }
  
  /**
   * This returns true only when the schema defines both memberOf and primaryGroupID.
   */
  private boolean primaryGroupLookup(Schema schema) {

    AttributeDefinition memberOf = schema.getAttributeDefinition(ATTR_MEMBER_OF);
    AttributeDefinition primaryGroup = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_ID);

    if (memberOf != null && primaryGroup != null) {
      return true;
    }
    return false;
  }
  
  @Override
  public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = super.getSupportedFeatures();
		features.add(Application.Feature.UNSTRUCTURED_TARGETS);
		features.add(Application.Feature.UNLOCK);
		features.add(Application.Feature.ENABLE);
		return features;
  }
  
  
  @Override
  protected void preSearch(DirContext context,
		Name name, String filter, SearchControls cons)
				throws NamingException {
	  	// Must cast to LdapContext to use LDAPv3 controls
	  	if (null != context && context instanceof LdapContext) {
	  		LdapContext ldapCtx = (LdapContext)context;
	  		// The current controls are saved so that postSearch can restore them after this
	  		// search.
	  		_ldapRequestControls = ldapCtx.getRequestControls();
	  		
	  		// Add the user defined extended controls to the existing request controls
	  		Object userDefinedControlOidsObj = getListAttribute("ldapExtendedControls");
	  		if (null != userDefinedControlOidsObj && userDefinedControlOidsObj instanceof List) {
	  			List<String> userDefinedControlOids = (List)userDefinedControlOidsObj;
	  			if (!Util.isEmpty(userDefinedControlOids)) {
	  				if (_log.isInfoEnabled()) {
	  					_log.info("User has defined " + userDefinedControlOids.size() + " extended controls. Controls are " + userDefinedControlOids.toString());
	  				}
	  				// The new array holds the existing controls first and then one control per
	  				// configured OID. For example, 2 existing controls and 3 OIDs give 5 slots.
	  				Control[] ldapControls = new Control[userDefinedControlOids.size() + (_ldapRequestControls != null ? _ldapRequestControls.length : 0)];
	  				int index = 0;
	  				if (null != _ldapRequestControls) {
	  					for (Control control : _ldapRequestControls) {
	  						ldapControls[index++] = control;
	  					}
	  				}
	  				for (String controlOid : userDefinedControlOids) {
	  					ldapControls[index++] = new GenericLDAPControl(controlOid);
	  				}
	  				ldapCtx.setRequestControls(ldapControls);
	  			}
	  		}
	  	}
  }

  @Override
  protected void postSearch(DirContext context,
		Name name, String filter, SearchControls cons)
				throws NamingException {
	  	// Must cast to LdapContext to use LDAPv3 controls
	  	if (null != context && context instanceof LdapContext) {
	  		LdapContext ldapCtx = (LdapContext)context;
	  		// This restores the controls saved by preSearch, so every preSearch must be followed
	  		// by postSearch on the same connector.
	  		ldapCtx.setRequestControls(_ldapRequestControls);
	  	}
  }
  
	@Override
	protected DirContext getNewInstance(DirContext dirContext) throws Exception {
		DirContext newInstance = null;
		// A SASL context is rebuilt with all of its original settings. Every other context type
		// goes to the parent.
		if (dirContext instanceof SaslContext) {
			SaslContext oldContext = (SaslContext) dirContext;
			newInstance = ConnectionManager.createSaslContext(oldContext.getUser(), oldContext.getPassword(), oldContext.getAdConfig(), oldContext.getRpcService(),
					oldContext.getDomainControllerAddress(), oldContext.isGcCall(), oldContext.getEnvironmentSettings(), oldContext.isCacheTicket(), oldContext.getBindType());
		} else {
			newInstance = super.getNewInstance(dirContext);
		}
		return newInstance;
	}
	
	@Override
	protected boolean checkForMorePagesOrVirtualPages(ContainerIterator iterator) throws GeneralException, ConnectorException, NamingException, IOException, Exception {
		if (_log.isInfoEnabled() && !Util.isEmpty(_lastSentRoIdentity)) {
			_log.info(get_requestID() + " Last sent RO identity was " + _lastSentRoIdentity);
		}
		return super.checkForMorePagesOrVirtualPages(iterator);
	}
	
  private String lookupPrimaryGroup(LdapContext context, String primaryGroupId, byte[] userSid, String identity)
	              throws ConnectorException {
	  String primaryGroupDn = null;
	  try {
		  // Rebuild the group SID from the user SID and the primary group id
		  String primaryGroupSid = ADUtil.buildPrimaryGroupSID(userSid, primaryGroupId);
		  byte[]  barray = ADUtil.SIDToByteArray(primaryGroupSid);
		  if (_log.isDebugEnabled()) {
			  _log.debug(get_requestID() + " REBUILT-GROUP-SID: " + SIDToString(barray));
		  }
		  
		  if (barray != null) {
			  primaryGroupDn = resolveDN(context, barray, identity);
			  if (_log.isDebugEnabled()) {
				  _log.debug(get_requestID() + " GROUPDN: " + primaryGroupDn);
			  }
		  }
	  } catch (Exception e) {
		  if (_log.isErrorEnabled()) {
			  _log.error(get_requestID() + " Exception looking up primary group - ", e);
		  }
		  throw new ConnectorException("Exception looking up primary group. " + e.toString());
	  }
	  return primaryGroupDn;
  }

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
                    baseDN = getStringAttribute("primaryGroupSearchDN");
                }
                if(Util.isNullOrEmpty(baseDN)) {baseDN = getStringAttribute("searchDN");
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

        // this iterator's saved cookies per domain (the cookie fetch tasks run on one connector)
        HashMap<String,HashMap<String,String>> cookieMap;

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

		@SuppressWarnings("unchecked")
		public boolean searchDelta() throws Exception {

			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Within searchDelta().");
			// return value. True only if there are more accounts to index
			boolean hasMore = false;
            boolean forceSaveCookie = false;

			try
			{
				if(_resultSet != null && _resultSet.hasMore())
				{
					if (_log.isDebugEnabled())
						_log.debug(get_requestID() + " _resultSet.hasMoreElements = true.");
					hasMore = true;
				}

			}catch(Exception ex)
			{
				if (_log.isErrorEnabled())
					_log.error(get_requestID() + " Exception in searchDelta while iterating over " +
							"resultSet - " + ex.getMessage(), ex);
				_resultSet = null;
				boolean connected = false;
				int attemptCount = 0;
				Control[] reqControls = null;
				// The loop exits once a search is issued or once attemptCount exceeds 5. A failure
				// only increments the count, so up to six attempts are made.
				while (!connected && attemptCount <= 5) {
					try {
						if (_currentContext != null)
							reqControls = _currentContext.getRequestControls();

						closeContext(_currentContext);
						_currentContext = null;
						_currentContext = createContextForDN(_currentrootDN, _rpcService);

						if (reqControls != null)
							_currentContext.setRequestControls(reqControls);

						_resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
						connected = true;
						if (_resultSet != null && _resultSet.hasMore()) {
							if (_log.isDebugEnabled())
								_log.debug(get_requestID() + " _resultSet.hasMoreElements = true.");
							hasMore = true;
						} else {
							closeEnumeration(_resultSet);
							closeContext(_currentContext);
							_currentContext = null;
						}
					} catch (Exception e) {
						attemptCount++;
						if (_log.isErrorEnabled())
							_log.error(get_requestID()
									+ " Dirsync-searchDelta-iterateResult-Retry attemp failed to create new LDAPContext for " + "root DN "
									+ _currentrootDN, e);

					}
				}
				// After the retries are used up, the domain is recorded as failed and its state
				// cleared, and searchDelta is called to continue with the next domain.
				if (!connected && attemptCount >= 5) {
					collectErrors(new Exception("Failed to get resultset"),
							_currentrootDN);
					_currentContext = null;
					_resultSet = null;
					_currentrootDN = null;
                    searchDelta();
				}
				if (_log.isDebugEnabled())
					_log.debug(get_requestID() + " New LDAPContext created for " + "root DN "
							+ _currentrootDN);
			}

			try
			{
				if (!hasMore)
				{
					if(_currentContext!= null){
						if (_log.isTraceEnabled())
							_log.trace(get_requestID() + " _currentrootDN is " + _currentrootDN);
						Control[] respctl = null;
						// Reads the response controls up to three times, stopping at the first
						// non-null result.
						for(int i = 0; i < 3 && respctl ==  null; i++){
							try{
								respctl = _currentContext.getResponseControls();
							}catch(NamingException e){
								if (_log.isDebugEnabled())
									_log.debug(get_requestID() + " Error occured while geting response control" + e);
							}
						}
						try{
							if (respctl != null) {
								if (_log.isTraceEnabled())
									_log.trace(get_requestID() + " respctl is not null.");
								for (int i = 0; i < respctl.length; i++) {
									if (respctl[i] instanceof DirSyncResponseControl) {
										DirSyncResponseControl dirSyncRspCtl = (DirSyncResponseControl) respctl[i];
										// The cookie is replaced by the one from the latest
										// response, so the follow-up search continues from there
										// rather than repeating the same changes.
										_cookie = null;
										_cookie = dirSyncRspCtl.getCookie();
										// Assume that if hasMoreData is true,
										// then there are more
										// records on the server
										if (dirSyncRspCtl.hasMoreData()) {
											if (_log.isInfoEnabled())
												_log.info(get_requestID() + "Received flag indicating more data to fetch");

				                            if(_resultSet != null)
				                            {
				                                _resultSet.close();
				                                _resultSet = null;
				                            }
											_resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
		                               if (_resultSet == null){
							               	if (_log.isTraceEnabled())
							                 	_log.trace(get_requestID() + " resultset is null.");
					                  	 throw new RuntimeException(
							                         "Failed to search changes from Domain "
							                               + _currentrootDN);
								   }
								     if (_resultSet.hasMoreElements()){
											if (_log.isInfoEnabled())
												_log.info(get_requestID() + " _resultSet.hasMoreElements = true.");
											hasMore = true;
								     }
                                    else{
			                             if (_log.isInfoEnabled())
                                        _log.info(get_requestID() + " Checking if there is more data" +
                                                 " available in current search in " + _currentrootDN);
                                        // An empty page still returns true, so the next call reads
                                        // the response control again and either continues with the
                                        // new cookie or stores it for this domain.
                                        hasMore = true;
                                    }

										}
										else {
											if (_log.isInfoEnabled())
												_log.info(get_requestID() + " No more data available. Storing cookie in map for "
														+ _currentrootDN);
											// A domain's cookie is stored only once the server
											// reports no more data. Closing the context makes the
											// next call move to the next domain.
											_domainCookie.put(_currentrootDN, _cookie);
											closeContext(_currentContext);
											_currentContext = null;

										}
									}
								}
							} else {
								if (_log.isErrorEnabled())
									_log.error(get_requestID() + " Failed to get response control for "+getURLFromContext(_currentContext));
								if (_log.isErrorEnabled())
									_log.error("Closing correunt context and enumeration and moving to next domain in the list");
								closeEnumeration(_resultSet);
								closeContext(_currentContext);
								_currentContext = null;
							}
						 }catch(Exception ex)
						 {
							if (_log.isErrorEnabled())
								_log.error(get_requestID() + " Exception occured in searchDelta for "
										+ _currentrootDN + ex.getMessage(), ex);
							// Keep the cookie reached so far for this domain before the outer
							// handler moves on.
							_domainCookie.put(_currentrootDN, _cookie);
							throw ex;
						}
					}

				}
				if(_currentContext == null)
				{
					if (_log.isTraceEnabled())
						_log.trace(get_requestID() + " _currentContext is null.");
					String domainName = null;
					// Each domain is removed from the set as it is taken, so it is visited at most
					// once. The loop stops at the first domain whose search starts.
					while(_domainDNs.size() > 0 && !hasMore)
					{
						if (_log.isTraceEnabled())
							_log.trace(get_requestID() + " Checking changes from next domain.");

						try{
							domainName = _domainDNs.iterator().next();
							if(Util.isNotNullOrEmpty(domainName))
							{
								_domainDNs.remove(domainName);
								_isFspOnlyDomain = false;
								// The prefix is compared in lower case. Both cases have the same
								// length, so the substring works either way:
								// "fsp_only_domain:dc=a,dc=b" becomes "dc=a,dc=b".
								if(domainName.startsWith("FSP_ONLY_DOMAIN:".toLowerCase())){
									domainName = domainName.substring("FSP_ONLY_DOMAIN:".length(), domainName.length());
									_isFspOnlyDomain = true;
								}
								_currentrootDN = domainName;
								_cookie = readLastCookie(_currentrootDN);
								_currentContext = createContextForDN(_currentrootDN, _rpcService);
								// Falls back to connect() when no context could be built for this
								// DN.
								if(_currentContext == null)
									_currentContext = connect();

								if (_log.isTraceEnabled())
									_log.trace(get_requestID() + " _currentrootDN = " + _currentrootDN);
								if(_resultSet != null)
								{
									_resultSet.close();
									_resultSet = null;
								}
								_resultSet = getResult(_currentrootDN, _currentContext, _cookie, _sclt);
								if (_resultSet == null){
									if (_log.isTraceEnabled())
										_log.trace(get_requestID() + " _resultSet is null.");
									throw new RuntimeException(
										"Failed to search results from Domain " + _currentrootDN);
								}
								if (_resultSet.hasMoreElements()){
									if (_log.isTraceEnabled())
										_log.trace(get_requestID() + " _resultSet.hasMoreElements() = true.");
									hasMore = true;
								}
								else{
                                    if (_log.isInfoEnabled())
                                      _log.info(get_requestID() + " Checking if there is more data" +
                                                 " available in current search in " + _currentrootDN);
                                    // True even when the first page is empty, so the next call
                                    // reads the DirSync response control for this domain before
                                    // moving on.
                                    hasMore = true;
                                   }
							}
						}catch(Exception ex)
						{
							if (_log.isErrorEnabled())
								_log.error(get_requestID() + " Exception in searchDelta for " + _currentrootDN
										 + ex.getMessage(), ex);
							//Collect failed domain name and call next domain
							_domainCookie.put(_currentrootDN, _cookie);
							collectErrors(ex, _currentrootDN);

							_currentContext = null;
							_currentrootDN = null;
							_resultSet = null;
						}
					}
				}
			}catch(Exception ex)
			{
				if (_log.isErrorEnabled())
					_log.error(get_requestID() + " Exception in searchDelta " + ex.getMessage(), ex);
				//For Retry again
				collectErrors(ex, _currentrootDN);
				_currentContext = null;
				_currentrootDN = null;
				_resultSet = null;
				// The failed domain was already removed from _domainDNs, so the recursive call
				// continues with the remaining domains instead of retrying the same one.
				return searchDelta();
			}
			finally
			{
				//Save cookie
				if (_domainDNs.size() == 0 && !hasMore && !_twoPhaseDeltaAgg) {
					if (_log.isDebugEnabled()) {
						_log.debug(get_requestID()
								+ " calling saveLatestCookie - domainContextMap size"
								+ _domainDNs.size() + " flag " + hasMore
								+ " forceSaveCookie " + forceSaveCookie);
					}
					// No need to update cookie in partition aggregation
					if(Util.isEmpty(_partitionContextDN))
                	saveLatestCookie();
					close();
				}
			}
			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Exiting searchDelta()");
			return hasMore;
		}

        /**
         * Method to collect domain wise errors
         *
         * @param ex
         * @param domain
         */
        protected void collectErrors(Exception ex, String domain) {
        	// _aggErrors is created lazily, on the first error.
        	if(_aggErrors == null){
        		_aggErrors = new StringBuilder();
        	}
        	if(domain != null){
        		_failedDomain.add(domain.toLowerCase());
        	}
        	// The same exception text is appended only once, even when several domains fail with
        	// it. Every failing domain is still added to _failedDomain in lower case.
        	if(ex != null && !(_aggErrors.toString().contains(ex.toString())))
        		if(domain!= null)
        			_aggErrors.append("[ERROR for domain - ").append(domain).append("] ").append(ex.toString()).append(" ");
        		else
        			_aggErrors.append("[ERROR] ").append(ex.toString()).append(" ");
        }


		/**
		 * Method to get search result from AD for delta aggregation. 
		 *
		 * @throws Exception
		 *
		 * @return NamingEnumeration<SearchResult>  -- The search result
		 */
		public NamingEnumeration<SearchResult> getResult(String baseDn, LdapContext ctx,
				byte[] cookies, SearchControls sclt) throws Exception {
			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Within DirSyncIterator.getResult()");
			DirSyncControl dirSyncControl = null;
			// The group-member delta uses a different DirSync flag value from the account delta.
			// Both use Integer.MAX_VALUE as the second argument.
			if(!_groupMemberDelta)
				dirSyncControl = new DirSyncControl(1, Integer.MAX_VALUE, cookies,
                                                                             true);
			else
				dirSyncControl = new DirSyncControl(Integer.MIN_VALUE, Integer.MAX_VALUE, cookies,
                                                                             true);

			String searchfilter = _objectType;

			// _objectType must be non-null here, because toLowerCase is called on it.
			if ("account".equals(searchfilter.toLowerCase())) {
				if(!_groupMemberDelta)
					searchfilter = "(&(objectClass=User)(!(objectCategory=computer)))";
				else
					searchfilter = "(&(objectClass=group))";
			} else
				searchfilter = buildDefaultFilterString(searchfilter);

            // While DirSync is being initialized, this filter replaces the object-type filter and
            // any iterate filter.
            if(_initializeDirSync)
            {
                String dirSyncCookieFilter= getStringAttribute("dirSyncCookieFilter");
                if(Util.isNotNullOrEmpty(dirSyncCookieFilter))
                    searchfilter = getStringAttribute("dirSyncCookieFilter");
                else
            	searchfilter = "(&(objectClass=user)(!(isDeleted=TRUE))(isRecycled=TRUE))";
            }
            else if(!Util.isEmpty(domainIterateSearchFilterMap) && !_twoPhaseDeltaAgg && !_groupMemberDelta)
			{
				String iterateSearchFilterStr = domainIterateSearchFilterMap.get(baseDn);
				if(Util.isNotNullOrEmpty(iterateSearchFilterStr)){

					//append () if not present at the beginning of iterateSearchFilterStr/endif
					if(!iterateSearchFilterStr.startsWith("(") && !iterateSearchFilterStr.endsWith(")"))
						iterateSearchFilterStr = "(" + iterateSearchFilterStr + ")";

					searchfilter = "(&" + searchfilter + iterateSearchFilterStr + ")";
					if (_log.isDebugEnabled())
					      _log.debug(get_requestID() + "SearchFilter: " + searchfilter);
				}
			}


			ArrayList<Control> cntl = new ArrayList<Control>();
			cntl.add(dirSyncControl);

			 // Optionally add the AD domain scope control to the request.
            boolean serverDomainScopeControlEnabled = getBooleanAttribute("useDomainScopeControl");

            if (serverDomainScopeControlEnabled) {
            	cntl.add(new GenericLDAPControl("1.2.840.113556.1.4.1339"));
            }
			 Control[] ca = new Control[cntl.size()];
			 ca = cntl.toArray(ca);

		    NamingEnumeration<SearchResult>		searchRes = null;
		    try
		    {
				ctx.setRequestControls(ca);
	 			Name name = getCompositeName(baseDn, ctx);
	 			if (_log.isInfoEnabled())
	 				_log.info("Performing delta search call on " + baseDn + ", with iterate filter "+
	 						searchfilter+" With cookie "+Base64.encodeBytes(cookies));
	 			searchRes = search(ctx, name, searchfilter, sclt);
		    }
		    catch(Exception e)
		    {
		    	if (_log.isDebugEnabled())
		    		_log.debug(get_requestID() + " Exception in reading from : " + baseDn + " - "+
		    				getURLFromContext(ctx)+" - " + e.getMessage(), e);

		    	int retryCount = 0;
				boolean retryRequired = false;
			    int maxRetryAttempt = getIntAttribute("aggregationMaxRetries");
			    // seconds
			    int retryIntervalInSeconds = getIntAttribute("aggregationRetryThreshold");

			    // Non-positive settings fall back to 5 retries at 10 seconds each. The sleep also
			    // runs before the final throw, so the defaults can wait 50 seconds in total.
			    if (maxRetryAttempt < 1)
				maxRetryAttempt = MAX_RETRY_AGGREGATION_ATTEMPT;
			    if (retryIntervalInSeconds < 1)
				retryIntervalInSeconds = RETRY_INTERVAL_SECONDS;

				do {
					if (_log.isDebugEnabled())
						_log.debug(get_requestID() + " Retrying connection. Retry Count: " + retryCount);

					LdapContext ctxTemp = null;

					// The new context is built before the old one is closed. If it cannot be
					// built, the original search exception is rethrown.
					ctxTemp = createContextForDN(baseDn);

					// relese the old resources before that
					closeEnumeration(searchRes);
					closeContext(ctx);

					if(ctxTemp == null)
					{
						throw e;
					}
					else
					{
						ctx = ctxTemp;
						// we need to assign the connection back to the statemachine
						_currentContext = ctxTemp;
						try
						{
				 			ctx.setRequestControls(ca);
				 			Name name = getCompositeName(baseDn, ctx);
				 			searchRes = search(ctx, name, searchfilter, sclt);
						    retryRequired = false;
						    if(_log.isDebugEnabled())
								_log.debug(get_requestID()+" Successfully connected after retry.");
						}
						catch(Exception ex)
						{
							retryRequired = true;
							retryCount++;
							if (_log.isErrorEnabled())
					    		_log.error(get_requestID()+" Failed to read after retrying "+ retryCount + " times," +
					    				" from : " + baseDn + " - "+
					    				getURLFromContext(ctx) + " - " + ex.getMessage(), ex);
							// Retry interval in milliseconds: for example, 10 seconds gives 10000.
							Thread.sleep(retryIntervalInSeconds * 1000);
							if (retryCount >= maxRetryAttempt) {
								throw new RuntimeException(
										"Failed to read after retrying "
												+ retryCount
												+ " times," + " from : "
												+ baseDn + " - "
												+ getURLFromContext(ctx)
												+ " - "
												+ ex.getMessage(), ex);
							}
						}
					}
				} while (retryRequired && retryCount <= maxRetryAttempt);
		    }
			if(_log.isDebugEnabled())
				_log.debug(get_requestID() + " Exiting DirSyncIterator.getResult()");
		    return searchRes;
		}
        
        /**
         * Returns an empty array, never a saved value, when no usable cookie exists for rootDN. A
         * dirsync search with an empty cookie starts from the beginning.
         */
        public byte[] readLastCookie(String rootDN) throws ConnectorException {

            if(_log.isDebugEnabled()) _log.debug(get_requestID() +" Within DirSyncIterator.readLastCookie()");
            byte[] ck = null;
            HashMap<String,String> savedObject = new HashMap<String,String>();
            Object appObj = null;

            // Once _existingCookieMap is filled, it is read instead of the application attribute.
            if (Util.isEmpty(_existingCookieMap)) {
                appObj = getApplication().getAttributeValue("deltaAggregation");
            } else {
                appObj = _existingCookieMap;
            }

            // For an account delta aggregation with group membership changes
            // keep a copy of the saved cookies.
            if ("account".equalsIgnoreCase(_objectType) && _groupMemberDelta && appObj != null) {
                HashMap<String,HashMap<String,String>> cookieMap = (HashMap<String,HashMap<String,String>>)appObj;
                _existingCookieMap = ADUtil.deepCloneMap(cookieMap);

            }

            if(null != appObj){
                // Saved cookies per domain
                HashMap<String,HashMap<String,String>> cookieMap = (HashMap<String,HashMap<String,String>>)appObj;
                if(_log.isDebugEnabled() && cookieMap != null) printCookieMap(cookieMap);
                if(_log.isDebugEnabled())_log.debug(get_requestID() + " Found map in app object.");
                // Lookup uses rootDN exactly as given, while _serverMap below is keyed in lower
                // case.
                if(cookieMap.containsKey(rootDN)){
                    if(_log.isDebugEnabled()) _log.debug(get_requestID()+ " Found cookies for domain " + rootDN);
                    savedObject = cookieMap.get(rootDN);

                    if(savedObject.containsKey("lastDirsyncServer") && !_initializeDirSync) {
                        String fastestDC = savedObject.get("lastDirsyncServer");
                        if(_log.isDebugEnabled()) _log.debug("Found lastDirsyncServer for "+ rootDN + " : " + fastestDC);
                        _serverMap.put(rootDN.toLowerCase(),fastestDC);
                    }

                    if(savedObject != null){
                        // The type comes from the schema, and the match is case-sensitive, unlike
                        // the _objectType check above.
                        if("account".equals(_schema.getObjectType())) {
                            if(savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))){
                                ck = Base64.decode((savedObject.get("users_cookie")));
                            } else {
                                if(_log.isWarnEnabled()) _log.warn("No last saved user cookies found for " + rootDN + " Performing full aggregation with dirSync control.");
                                ck= new byte[0];
                            }
                        } else if("group".equals(_schema.getObjectType())){
                            // In two phase delta the users cookie is preferred

                            if(_twoPhaseDeltaAgg && savedObject.containsKey("users_cookie") && Util.isNotNullOrEmpty(savedObject.get("users_cookie"))){
                                ck = Base64.decode((savedObject.get("users_cookie")));
                            } else if(savedObject.containsKey("groups_cookie") && Util.isNotNullOrEmpty(savedObject.get("groups_cookie"))){
                                ck = Base64.decode((savedObject.get("groups_cookie")));
                            } else {
                                if(_log.isWarnEnabled()) _log.warn("No last saved group cookies found for " + rootDN + " Performing full aggregation with dirSync control.");
                                ck= new byte[0];
                            }
                        } else {
                            // Only account and group types have cookies, so any other type is
                            // rejected.
                            if(_log.isErrorEnabled())_log.error(get_requestID()+" Unknown object type is being delta aggregated.");
                            throw new ConnectorException("Unknown object type is being delta aggregated.");
                        }
                    }
                    else{
                        if(_log.isWarnEnabled()) _log.warn(get_requestID() + " Null cookies found for " + rootDN+"Setting cookies to null.");
                        ck = new byte[0];
                    }

                }
                else {
                    if(_log.isWarnEnabled())_log.warn(get_requestID()+ " No 'cookies found for " + rootDN);
                    ck = new byte[0];
                }
            }
            else{
                if(_log.isWarnEnabled())_log.warn(get_requestID()+ " key dirSyncCookie doesn't exists. ");
                ck = new byte[0];
            }

            if(_log.isDebugEnabled()) _log.debug(get_requestID()+ " Exiting DirSyncIterator.readLastCookie(). ");
            return ck;
        }

        public void saveLatestCookie() throws ConnectorException
        {
            if (_log.isDebugEnabled()) {
                _log.debug(get_requestID() + " Within DirSyncIterator.saveLatestCookie().");
            }

            try {
                String save4Str = null;
                if(_log.isDebugEnabled())_log.debug(get_requestID()+ " Within ADLDAPConnector.saveLatestCookie().");
                if ("account".equals(_schema.getObjectType())) {
                    save4Str = "users_cookie";
                    if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Saving latest cookies for accounts: ");

                    // 2 phase account group used so we have delta cookies from memebership run as well which needs to be saved
                    if (_groupMemberDelta) {
                        // For 2 phase account group agg we need to save user cookie aswell

                        save4Str = "users_cookie";
                        // Snapshot of the domains covered by the membership run. A later call
                        // without _groupMemberDelta drops these domains from _domainCookie, so
                        // only the other domains are written as account cookies.
                        _cookieMapOfGroupMemRun = (HashMap<String,byte[]>)_domainCookie.clone();

                    }
                    else if (!Util.isEmpty(_cookieMapOfGroupMemRun)) {
                        // removing all domains processsed for group aggregation.
                        for (String domainDN : Util.safeIterable(_cookieMapOfGroupMemRun.keySet())) {
                            if (_domainCookie.containsKey(domainDN)) {
                                _domainCookie.remove(domainDN);
                            }
                        }
                    }
                } else if ("group".equals(_schema.getObjectType())) {
                    save4Str = "groups_cookie";
                    if(_log.isDebugEnabled())_log.debug(get_requestID()+ " Saving latest cookies for groups:");
                } else {
                    if(_log.isErrorEnabled())_log.error(get_requestID()+ " Unknown object type found:" + _schema.getObjectType());
                    throw  new ConnectorException("Unknown object type found:" + _schema.getObjectType());
                }

                Application app = getStoredApplication();
                Object appObj = null;
                if(app!=null) appObj = app.getAttributeValue("deltaAggregation");
                else  { // application object is null so let's check within existing obj.
                    appObj = getApplication().getAttributeValue("deltaAggregation");
                }

                HashMap<String,HashMap<String,String>> localcookieMap=null;
                HashMap<String,String> temp=null;
                // In a cookie save task the stored cookies are ignored. cookieMap then holds only
                // the domains this run produced a cookie for.
                if(appObj!=null && !_isCookieSaveTask){
                    localcookieMap = (HashMap<String,HashMap<String,String>>)appObj;
                }

               // The HashMap copy constructor is shallow. The per-domain inner maps are still the
               // ones held by the stored application, so the temp.put calls below also change
               // them.
               if(null != localcookieMap) cookieMap = new HashMap<String,HashMap<String,String>>(localcookieMap);
               else cookieMap = new HashMap<String,HashMap<String,String>>();
               

                for(String rootdn : _domainCookie.keySet()){

                  // Failed domains are skipped and keep their previously saved cookie, so the next
                  // delta run repeats them. Entries in _failedDomain are lower case.
                  if(!_failedDomain.contains(rootdn.toLowerCase())){

                      String encodedCookie = Base64.encodeBytes(_domainCookie.get(rootdn));
                      // An empty cookie encodes to an empty string and is not saved, leaving any
                      // earlier cookie for that domain in place.
                      if(Util.isNotNullOrEmpty(encodedCookie)) {

                          if (cookieMap.containsKey(rootdn))
                              temp = cookieMap.get(rootdn);
                          else
                              temp = new HashMap<String, String>();
                          if (_log.isInfoEnabled()) {
                              _log.info(">>> SAVING IN APP >>> [" + rootdn + "], Cookie = [" + encodedCookie + "]");
                          }
                          temp.put(save4Str, encodedCookie);

                          // The dirsync server is saved only together with a cookie for the same
                          // domain.
                          if (Util.isNotNullOrEmpty(_serverMap.get(rootdn.toLowerCase()))) {
                              if(_log.isDebugEnabled()) _log.debug("Saving lastDirsyncServer for " + rootdn + " : " + _serverMap.get(rootdn.toLowerCase()));
                              temp.put("lastDirsyncServer", _serverMap.get(rootdn.toLowerCase()));
                          }

                          if (_log.isDebugEnabled())
                              _log.debug(get_requestID() + " cookies value:" + encodedCookie);
                          cookieMap.put(rootdn, temp);
                      }
                      else{
                          if(_log.isDebugEnabled()) _log.debug(get_requestID()+" Unable to save cookise for domain " + rootdn +" because it is null of empty.");
                      }
                  }
                }
                
                // TestCase saving cookie to cookieMap
                if(getBooleanAttribute("TestNG"))
                    getApplication().setAttribute("deltaAggregation", cookieMap);
            } catch(Exception e) {
                 if(_log.isErrorEnabled())_log.error(get_requestID()+ " Error occurred while saving cookies.Error:" + e.getMessage(), e);
                throw  new ConnectorException("Error occurred while saving cookies. Error:" + e.getMessage());
            }
            if(_log.isDebugEnabled())_log.debug(get_requestID()+ " Exiting DirSyncIterator.saveLatestCookie().");
        }
        
        
        /**
         * Null until saveLatestCookie has run at least once.
         */
        public Map<String,HashMap<String,String>> getCookieMap(){
            return cookieMap;
        }

        public void saveCookieInCache() throws ConnectorException {
            if (null != cacheStoreForCookie) {
                // With no cookie captured, or after errors, the last saved cookie is cached
                // instead, so the cache never moves past a failed run.
                if(null == _cookie || null != _aggErrors) {
                    // Partition runs may never set a current domain. The partition context DN then
                    // serves as the domain key.
                    if(_currentrootDN == null && !Util.isEmpty(_partitionContextDN)) {
                        _currentrootDN = _partitionContextDN;
                    }
                    _cookie = readLastCookie(_currentrootDN);
                }
                // An empty cookie means nothing was saved, so nothing is cached.
                if (null != _cookie && _cookie.length > 0) {

                    String encodedCookie = Base64.encodeBytes(_cookie);
                    HashMap<String, String> temp = new HashMap<String, String>();

                    if (_log.isDebugEnabled()) {
                        _log.debug(">>> SAVING IN APP >>> [" + _currentrootDN + "], Cookie = [" + encodedCookie + "]");
                    }
                    // The cached cookie is always stored as users_cookie, whatever object type was
                    // aggregated.
                    temp.put("users_cookie", encodedCookie);


                    if (Util.isNotNullOrEmpty(_serverMap.get(_currentrootDN.toLowerCase()))) {
                        if (_log.isDebugEnabled())
                            _log.debug("Saving lastDirsyncServer for " + _currentrootDN + " : " + _serverMap.get(_currentrootDN.toLowerCase()));
                        temp.put("lastDirsyncServer", _serverMap.get(_currentrootDN.toLowerCase()));
                    }

                    if (_log.isDebugEnabled())
                        _log.debug(get_requestID() + " cookies value:" + encodedCookie);
                    storeAgainstDomanName(_currentrootDN, "DeltaCookie", temp);

                }

            }
        }



        @Override
        public boolean hasNext()
        {
            boolean hasNext = false;

            if(_log.isDebugEnabled())_log.debug(get_requestID() + " In DirSyncIterator.hasNext");

            try
            {
                if(_log.isDebugEnabled()) {
                    _log.debug(get_requestID() + " DirSyncIterator is now processing " + (_twoPhaseDeltaAgg ? "Two phase delta" : (_groupMemberDelta ? "Group Membership changes" : (!_listMemberOfProcessing ? "Account changes" : "Changes stored in list"))));
                }

                if (_twoPhaseDeltaAgg) {
                    if (!shouldProceedWithTwoPhaseDelta()) {
                        return hasNext = false;
                    }
                    hasNext = searchDelta();
                    // Two-phase mode returns here, so the cookie storing, context closing and
                    // error reporting below never run for it.
                    return hasNext;
                } else {
                    if (!_listMemberOfProcessing) {
                        hasNext = searchDelta();
                    }

                    // Account delta runs in up to three stages: group membership changes, then
                    // account changes, then the collected membership lists. Initialization stops
                    // after the first search.
                    if (!_initializeDirSync && !hasNext && "account".equalsIgnoreCase(_objectType)) {
                        if (Util.isEmpty(_partitionContextDN) && !_listMemberOfProcessing && _groupMemberDelta) {
                            // Group membership changes are done, start over for account changes

                            _groupMemberDelta = false;
                            // Cleared so that init rebuilds the container list for the
                            // account-change search.
                            _containerList.clear();

                            init(_schema);
                            if (_log.isInfoEnabled()) {
                                _log.info("Done with group membership changes, now fetching account changes");
                            }
                        }

                        if (!_listMemberOfProcessing) {
                            hasNext = searchDelta();
                        }

                        // Once both searches are exhausted, pending membership additions or
                        // removals switch the iterator to list processing. Later calls then skip
                        // searchDelta.
                        if (!hasNext) {
                            if (_addUsersMembershipList.isEmpty() && _removeUsersMembershipList.isEmpty()) {
                                hasNext = false;
                            } else {
                                if (_log.isInfoEnabled() && !hasNext) {
                                    _log.info("Total Group membership changes to process  - Memberships Added:  " + _addUsersMembershipList.size() + "Memberships Removed" + _removeUsersMembershipList.size());
                                }
                                hasNext = true;
                                _listMemberOfProcessing = true;
                                
                            }
                        }
                    }
                }


                // storing cookies in the application
                if (!hasNext) {
                    // Partition runs do not write cookies to the application. Their cookie goes to
                    // the cache through saveCookieInCache.
                    if (null != cookieMap && Util.isEmpty(_partitionContextDN)) {

                        if (_log.isDebugEnabled()) {
                            _log.debug("Saving cookie in application object for delta aggregation");
                            for (String domainName : Util.safeIterable(cookieMap.keySet())) {
                                HashMap<String,String> domainData = cookieMap.get(domainName);
                                for (String deltaAggKey : Util.safeIterable(domainData.keySet())) {
                                    String value = domainData.get(deltaAggKey);
                                    _log.debug("For Domain: " + domainName + ", " + deltaAggKey + " = " + value);
                                }
                            }
                        }

                        getApplication().setAttribute("deltaAggregation", cookieMap);

                    }
                    closeContextForGetObjects();

                    // Closing all the connection that we had made to resolve SID.
                    closeContextForDomains(_contextMapToResolveSID);

                    // Storing cookie in cache
                    saveCookieInCache();

                    // The changed-user set is stored per domain only for partition runs without
                    // membership preload.
                    if (!_groupMembershipPreload && Util.isNotNullOrEmpty(_partitionContextDN)) {
                        storeAgainstDomanName(_currentrootDN, "UsersWithMemChanges", _usersWithMembershipChanges);
                        storeAgainstDomanName(_currentrootDN, "UsersWithMemChangesCount", _usersWithMembershipChanges.size());
                    }

                    // Errors collected across domains are thrown only after cookies are stored and
                    // contexts closed, so domains that succeeded keep their progress. Clearing
                    // _aggErrors first stops a later call from throwing them again.
                    if (_aggErrors != null) {
                        _failedDomain = null;
                        String aggErrors = _aggErrors.toString();
                        _aggErrors = null;

                        // finally firing exception
                        throw new RuntimeException(aggErrors);
                    }
                }


            } catch(Exception e) {
                // Only the message is kept. The RuntimeException carrying the aggregation errors
                // is wrapped here again.
                throw new RuntimeException(e.getMessage());
            }

            if(_log.isDebugEnabled())_log.debug(get_requestID() + " Existing DirSyncIterator.hasNext = " + hasNext);

            return hasNext;
        }

        private boolean isDeleted(String distinguishedName)
        {
            // Case-insensitive substring match anywhere in the DN. Null or empty returns false.
            return Util.isNotNullOrEmpty(distinguishedName) && distinguishedName.toLowerCase().contains("cn=deleted objects");

        }

        private boolean isRecycledOrIsDeleted(Attributes attributeList)
        {
        	                 
            // Presence alone counts. An isDeleted or isRecycled attribute with any value,
            // including false, makes this return true.
            return (attributeList != null && (attributeList.get(ATTR_IS_DELETED) != null || attributeList.get(ATTR_IS_RECYCLED) != null));
        }

        public Attributes getDeletedObjectAttributes(String objectGuid) throws Exception
        {

            Attributes delObjectAttributs = null;
            try {

                LdapContext deletedObjContext = _currentContext;
                Control[] delArray = new Control[1];
                // This OID is the Active Directory show-deleted control. Without it, a GUID lookup
                // of a tombstoned object finds nothing.
                Control c = new GenericLDAPControl("1.2.840.113556.1.4.417");
                delArray[0] = c;
                // The control is set on the shared current context itself, not on a separate one,
                // so JNDI keeps sending it with every later request made on that context.
                deletedObjContext.setRequestControls(delArray);

                // Braces are stripped, so "{abc-123}" becomes "abc-123" and the lookup name is
                // "<GUID=abc-123>".
                String tempGuid = objectGuid.replaceAll("[{}]","");

                String bindstr = "<GUID=" + tempGuid + ">";

                delObjectAttributs = deletedObjContext.getAttributes(bindstr);


            } catch(Exception exp) {

                if (_log.isDebugEnabled()) {
                    _log.debug("Error occurred while getting attributes of deleted object " + objectGuid, exp);
                }
            }
            return delObjectAttributs;
        }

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

        public Object buildMembershipRO(Map<String, List<String>> membershipList, String operation) throws ConnectorException {

            if(_log.isDebugEnabled()){
                _log.debug(get_requestID() + "Building RO for operaton :" + operation);
            }
            branobex.object.ResourceObject memberResourceObj = null;

            // The map must not be empty, since next() throws on an empty key set. The DN taken is
            // whichever key the HashMap yields first, so users come out in no fixed order.
            String userDN = membershipList.keySet().iterator().next();

            //Process the user only when the userDN has some valid membership changes.
            if ( Util.isNotNullOrEmpty(userDN)) {
                //Process the user only when complete RO not processed for this DN.
                if (!isFullROProcessedForDN(userDN)) {
                    // A user with entries in both the add and remove maps gets one full object
                    // read instead of two partial ROs. The finally block clears the user from both
                    // maps, so the other list never emits a membership-only RO for the same DN.
                    if (!_skipGetObjForMemChanges && userHasMembershipChangesInBothLists(userDN, _addUsersMembershipList, _removeUsersMembershipList)) {
                        if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() + " Building full RO for user " + userDN + " as it has changes in add/remove lists");
                        }
                        Map<String, Object> options = new HashMap<String, Object>();
                        options.put("isDeltaAgg", true);

                        try {
                            memberResourceObj = getObject(_schema.getObjectType(), userDN, options);

                        } catch (Exception exp) {
                            if(_log.isDebugEnabled()){
                                _log.debug("Error occurred while building object for " + userDN, exp);
                            }else if(_log.isInfoEnabled()){
                                _log.info("Error occured while building full RO in membership changes processing" + userDN + exp.getMessage());
                            }
                        }finally {
                            //Remove any stored memberships so that we do not process this user again.
                            removeStoredMembershipsOfUserFromMap(userDN,_addUsersMembershipList, _removeUsersMembershipList);

                        }
                    }else {
                        if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() +" Building membership only RO for user " + userDN);
                        }
                        boolean isInScope = isMemberInScope(userDN);
                        if(isInScope) {
                            memberResourceObj = new branobex.object.ResourceObject();
                            // Get the groups collected for this user.
                            List<String> newMeberList = membershipList.get(userDN);
                            if(_log.isDebugEnabled()){
                                _log.debug(get_requestID() + " New group count for user : " + userDN + " is " + newMeberList.size());
                            }
                            memberResourceObj.setIdentity(userDN);
                            // The operation name is compared ignoring case. Any value other than
                            // Add or Remove yields an RO with neither the incremental nor the
                            // remove flag set.
                            if("Add".equalsIgnoreCase(operation)){
                                memberResourceObj.setIncremental(true);
                            }else if("Remove".equalsIgnoreCase(operation)){
                                memberResourceObj.setRemove(true);
                            }


                            memberResourceObj.setAttribute(ATTR_MEMBER_OF, newMeberList);

                            // Only the first membership-only RO for a DN is flagged final. The
                            // false entry stored here does not make isFullROProcessedForDN true,
                            // so later membership ROs for the same DN are still built, just
                            // without the final flag.
                            if (!_processedDNs.containsKey(userDN)) {
                                memberResourceObj.setFinalUpdate(true);
                                _processedDNs.put(userDN, false);
                            }

                        }else if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() + " isObjectPresent returned false for the user : " +  userDN);
                        }
                    }
                }else if(_log.isDebugEnabled()){
                    _log.debug(get_requestID() + "Discarding membership change for user  :" + userDN + "as complete RO already processed"
                    +"as part of account delta");
                }

            }

            // The DN is removed even when null is returned, so a caller that loops until the map
            // is empty always makes progress. A null return means nothing is emitted for this
            // user.
            membershipList.remove(userDN);

            if(_log.isDebugEnabled()){
                _log.debug(get_requestID() + "RO list size for "+ operation + " " + membershipList.keySet().size());
            }

            return memberResourceObj;
        }

        private boolean shouldProceedWithTwoPhaseDelta(){
            // This is true when no partition context DN is set, or when it contains "dc=" in any
            // case.
            return (Util.isEmpty(_partitionContextDN))
                    ||
                    (!Util.isEmpty(_partitionContextDN) && _partitionContextDN.toLowerCase().contains("dc="));
        }

        private boolean isMemberInScope(String userDN) {

            boolean isInScope = false;
            String ouNameOfObject = null;
            // This filter is used unless the matched container has its own entry in
            // iterateSearchFilterMap.
            String objectDefaultFilter = "(sAMAccountType=805306368)";

            // This is a case-insensitive substring match and the first hit in list order wins.
            // With nested containers, the order of _containerList decides which container's filter
            // applies.
            if(!Util.isEmpty(_containerList))
            for (String ouname : _containerList) {
                if ((userDN.toLowerCase().contains(ouname.toLowerCase()))) {
                    ouNameOfObject = ouname;
                    break;
                }
            }
            if(ouNameOfObject != null){
                if((!Util.isEmpty(iterateSearchFilterMap))&&
                        (iterateSearchFilterMap.containsKey(ouNameOfObject.toLowerCase()))){
                    // Filter map keys are looked up by the lowercased container name, so they must
                    // be stored in lower case to match. Without a match, the default filter above
                    // is used.
                    objectDefaultFilter = iterateSearchFilterMap.get(ouNameOfObject.toLowerCase());
                }

                // If the skipObjTypeCheckForMembersInDelta set to true then skip checking for object type for
                // the user whose membership is changed
                if(!getBooleanAttribute("skipObjTypeCheckForMembersInDelta")){
                    try{
                        if(_log.isDebugEnabled()){
                            _log.debug(get_requestID() + " Checking if member is within scope " + userDN);
                        }
                        isInScope = isObjectPresent(userDN, ouNameOfObject, objectDefaultFilter, null, null);
                    }catch(Exception e){
                        if(_log.isWarnEnabled()){
                            _log.warn(get_requestID() +" Scope validation failed for the user : " + userDN + "  with " +
                                    "the error: " + e.getMessage() + " Ignoring exception and sending resource object", e);
                        }
                        isInScope = true;
                    }
                }else{
                    if(_log.isTraceEnabled()){
                        _log.trace("skipObjTypeCheckForMembersInDelta set to 'True'");
                    }
                    // With the flag set, any DN under a configured container is in scope without a
                    // directory lookup.
                    isInScope = true;
                }

            }else if(_log.isInfoEnabled()){
                _log.info(get_requestID() +" Skip processing membership change for " + userDN + " as it does not " +
                        "fall under scope defined in application");
            }

            return isInScope;
        }


        private boolean userHasMembershipChanges(String userDN, Map<String, List<String>> addMembershipsMap,
                                          Map<String, List<String>> removeMembershipsMap) {
            boolean hasMembershipChanges = false;
            // Null or empty maps count as no change. The remove map is checked only when the add
            // map has no entry for the DN.
            if(!Util.isEmpty(addMembershipsMap)){
                hasMembershipChanges = addMembershipsMap.containsKey(userDN);
            }
            if (!hasMembershipChanges && !Util.isEmpty(removeMembershipsMap) ) {
                hasMembershipChanges = removeMembershipsMap.containsKey(userDN);
            }
            return hasMembershipChanges;
        }

        /**
         * Remove the memberships of given user in both the add and remove membership map
         * @param userDN
         */
        private void removeStoredMembershipsOfUserFromMap(String userDN, Map<String, List<String>> addMembershipsMap,
                                                          Map<String, List<String>> removeMembershipsMap){
            if(!Util.isEmpty(addMembershipsMap)){
                addMembershipsMap.remove(userDN);
            }
            if(!Util.isEmpty(removeMembershipsMap)){
                removeMembershipsMap.remove(userDN);
            }
        }

        private boolean userHasMembershipChangesInBothLists(String userDN, Map<String, List<String>> addMembershipsMap,
                                                            Map<String, List<String>> removeMembershipsMap) {
            // Unlike the helpers around it, this does no empty check, so both maps must be
            // non-null.
            return (removeMembershipsMap.containsKey(userDN) && addMembershipsMap.containsKey(userDN));
        }

        private boolean isFullROProcessedForDN(String userDN){
            boolean isProcessed = false;
            // Only an entry whose value is true counts as a fully processed DN. The containsKey
            // guard keeps the Boolean unboxing off a missing key.
            if(_processedDNs.containsKey(userDN) && _processedDNs.get(userDN)){
                isProcessed = true;
            }
            return isProcessed;
        }

        public boolean isWithinScope(String userDN, ArrayList<String> containerList) {
            boolean inScope = false;
            boolean inExclusionList = false;

            //Performs a check to ensure the object is not filted out by a specified restriction.
            List<String> blackListContainers = getListAttribute("exclusionOUList");
            if(blackListContainers != null){
                for(String conatiner: blackListContainers){
                    // The exclusion match is case-sensitive, unlike the scope matches below, which
                    // lowercase both sides. An excluded DN is out of scope even if a container or
                    // search list also matches it.
                    if(userDN.contains(conatiner)){
                        inExclusionList = true;
                        if(_log.isDebugEnabled()){
                            _log.debug("Rejecting userDN as it conatins exclusion OU " + conatiner + " UserDN" + userDN);
                        }
                        break;
                    }
                }
            }

            if(!inExclusionList && (!Util.isEmpty(containerList))){
                for (String ouName : containerList) {

                    if (Util.isNotNullOrEmpty(userDN) && (userDN.toLowerCase().contains(ouName.toLowerCase()))){
                        inScope = true;
                        break;
                    }
                }
            }
            // accountSearchList is consulted only when a partition context DN is set. A match here
            // can put a DN in scope that _containerList alone would reject.
            if (!inExclusionList && Util.isNotNullOrEmpty(_partitionContextDN) && !Util.isEmpty(accountSearchList)) {
                for (String ouName : accountSearchList) {
                    if (Util.isNotNullOrEmpty(userDN) && (userDN.toLowerCase().contains(ouName.toLowerCase()))) {
                        inScope = true;
                        break;
                    }
                }
            }

            return inScope;
        }


        private HashMap<String,List<String>> processDeltaGroupMembership(SearchResult groupObject){
            return processDeltaGroupMembership(groupObject,false);
        }

        private HashMap<String,List<String>> processDeltaGroupMembership(SearchResult groupObject, boolean onlyFsps){
            String groupDN = groupObject.getNameInNamespace();

            if (_log.isDebugEnabled()) {
                _log.debug("Start processing membership changes for the group : " + groupDN);
            }

            Attributes attrs = groupObject.getAttributes();

            List<String> listOfAddedDn = new ArrayList<String>();
            List<String> listOfRemovedDn = new ArrayList<String>();

            // In these results, member;range=1-1 is read as the values added and member;range=0-0
            // as the values removed.
            Attribute membersAdded = attrs.get("member;range=1-1");
            Attribute membersRemoved = attrs.get("member;range=0-0");
            //Sending this information back to caller, so that membership data can be loaded before proceeding with full RO build
            HashMap<String, List<String>> changedGroupMebMap = new HashMap<String, List<String>>();

            try {
                if (membersAdded != null) {
                    NamingEnumeration vals = membersAdded.getAll();

                    if (vals != null) {
                        while (vals.hasMore()) {
                            Object val = vals.next();
                            boolean isWithinScope = false;
                            // Foreign members skip the container check. When loading is enabled
                            // they are resolved and always accepted; otherwise they are dropped as
                            // null.
                            if (getUtility().isForeignUser(val.toString())) {
                                if (getUtility().isForeignMembershipLoadingEnabled()) {
                                    if (_log.isDebugEnabled())
                                        _log.debug("Resolving User account for SID: " + val);
                                    val = getUtility().resolveUserIdentifier(val);
                                    isWithinScope = true;
                                } else {
                                    if (_log.isDebugEnabled())
                                        _log.debug("disableFspAggregation is set to 'false' hence rejecting Foreign User having SID: " + val);
                                    val = null;
                                }
                            } else if(!_isFspOnlyDomain && !onlyFsps) {
                                isWithinScope = isWithinScope((String) val, _accountContainerList);
                            }else{
                                isWithinScope = false;
                            }

                            if ((null != val ) && isWithinScope) {
                                listOfAddedDn.add((String) val);
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member added : " + val);
                                }
                            }else {
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member addition rejected because  : " +
                                            ((val == null) ? "null" : "out of scope"));
                                }
                            }
                        }
                        // The key is stored only when the attribute was present. A caller must
                        // treat a missing "membersAdded" or "membersRemoved" key as no change, and
                        // a stored list can be empty when every value was rejected.
                        changedGroupMebMap.put("membersAdded", listOfAddedDn);
                    }
                }
            } catch (NamingException e) {
                if (_log.isErrorEnabled())
                    _log.error("Error occurred while processing attribute member;range=1-1", e);
            }

            try {
                if (null != membersRemoved) {
                    NamingEnumeration vals = membersRemoved.getAll();
                    if (vals != null) {
                        while (vals.hasMore()) {
                            Object val = vals.next();
                            boolean isWithinScope = false;
                            if (getUtility().isForeignUser(val.toString())) {
                                if (getUtility().isForeignMembershipLoadingEnabled()) {
                                    if (_log.isDebugEnabled())
                                        _log.debug("Resolving User account for SID: " + val);
                                    val = getUtility().resolveUserIdentifier(val);
                                    isWithinScope = true;
                                } else {
                                    if (_log.isDebugEnabled())
                                        _log.debug("disableFspAggregation is set to 'false' hence rejecting Foreign User having SID: " + val);
                                    val = null;
                                }
                            } else if(!_isFspOnlyDomain && !onlyFsps) {
                                isWithinScope = isWithinScope((String) val, _accountContainerList);
                            }else{
                                isWithinScope = false;
                            }

                            if ((null != val) && isWithinScope) {
                                listOfRemovedDn.add((String) val);
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member removed : "  + val);
                                }
                            }else{
                                if(_log.isDebugEnabled()){
                                    _log.debug("Member removal rejected because  : " + ((val == null) ? "null" :"out of scope"));
                                }
                            }
                        }
                        changedGroupMebMap.put("membersRemoved", listOfRemovedDn);
                    }
                }
            } catch (NamingException e) {
                if (_log.isErrorEnabled())
                    _log.error("Error occurred while processing attribute member;range=0-0",e);
            }

            // In preload mode the per-user maps are left untouched. Only the returned map carries
            // the changes.
            if(_groupMembershipPreload){
                //stop updating the class level added/remove member list as the data will be preloaded during scope check.
                return changedGroupMebMap;
            }
            if (!listOfAddedDn.isEmpty()) {
                for (String dn : listOfAddedDn) {
                    // Group DNs accumulate per user across calls, one entry per group seen.
                    // Duplicates are not filtered.
                    if (_addUsersMembershipList.containsKey(dn)) {
                        List<String> existingMemberOf = _addUsersMembershipList.get(dn);
                        if (existingMemberOf != null) {
                            existingMemberOf.add(groupDN);

                        } else {
                            existingMemberOf = new ArrayList<String>();
                            existingMemberOf.add(groupDN);

                        }
                    } else {
                        List<String> memberOfList = new ArrayList<String>();
                        memberOfList.add(groupDN);
                        _addUsersMembershipList.put(dn, memberOfList);
                    }
                }
            }
            // Record removed memberships per user
            if (!listOfRemovedDn.isEmpty()) {
                for (String dn : listOfRemovedDn) {
                    if (_removeUsersMembershipList.containsKey(dn)) {
                        List<String> existingMemberOf = _removeUsersMembershipList.get(dn);
                        if (existingMemberOf != null) {
                            existingMemberOf.add(groupDN);

                        } else {
                            existingMemberOf = new ArrayList<String>();
                            existingMemberOf.add(groupDN);

                        }
                    } else {
                        List<String> memberOfList = new ArrayList<String>();
                        memberOfList.add(groupDN);
                        _removeUsersMembershipList.put(dn, memberOfList);
                    }
                }
            }
            return changedGroupMebMap;
        }

        @Override
        public void close() {
            // _closed is set before cleanup, so a failing close is never retried. Any exception
            // skips the remaining steps and is only logged. For example, a failure closing the
            // result set leaves the contexts open and skips the shell RPC.
            if (!_closed) {
                _closed = true;
                try {

                    // The result set is closed before the context it was read from.
                    if(_resultSet != null) {
                        _resultSet.close();
                        _resultSet = null;
                    }
                    ConnectionManager.closeContext(_currentContext);
                    _currentContext = null;

                    // _filterContext and _filterCheckdomainContextMap belong to the outer
                    // connector. Closing this iterator closes them for every user of the
                    // connector.
                    ConnectionManager.closeContext(_filterContext);
                    _filterContext = null;

                    closeContextForDomains(_filterCheckdomainContextMap);
                    /* Init. Delta aggregation RPC request call if we have creted any dynamic Shell */
                    if (_requestId != null) {
                        initiateRPCToDisposeShell();
                    }
                }
                catch (Exception e) {
                    if(_log.isWarnEnabled())
                        _log.warn(e.getMessage());
                }
            }
        }
    }

    protected class ADLDAPIterator extends LDAPIterator {
        Hashtable<String, Object> _env = null;
        boolean _manageRecycleBin = false;
        Map<String, LdapContext> _domainContextMap = new HashMap<String, LdapContext>();
        private Map<String, LdapContext> domainSettingContextMap=new HashMap<String, LdapContext>();
        ArrayList<String> _containerList = new ArrayList<String>();
        boolean _isDomainSettingDefined = false;
        String _strPrincipalName ="";
        boolean _twoPhaseDeltaAgg = false;
        /**
         * Field initializers run after super(...) returns, so _schema comes from getSchema()
         * rather than directly from the schema argument.
         */
        Schema _schema = getSchema();
        private Map<String, ForestStats> _forestStatsMap;

        public Map<String, ForestStats> get_forestStatsMap() {
            return _forestStatsMap;
        }
        public void set_forestStatsMap(Map<String, ForestStats> _forestStatsMap) {
            this._forestStatsMap = _forestStatsMap;
        }

        public ADLDAPIterator(Schema schema, LdapContext ctx, Filter filter, Map<String, Object> ops, boolean manageRecyclebin) {
            super(schema, ctx, filter, ops);

            this._manageRecycleBin = manageRecyclebin;
            // Read twoPhaseDeltaAgg value from the options
            this._twoPhaseDeltaAgg = Util.getBoolean(ops, "twoPhaseDeltaAgg");
        }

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
	
		/**
		 * Only USN_CHANGE mode is accepted. Any other mode, and any failure inside, is rethrown as
		 * ConnectorException prefixed with the request id. Containers without a saved or highest
		 * number for their domain are not narrowed or initialized for delta, and only a warning is
		 * logged.
		 */
		@Override
		public void initAsDeltaAggregator(Control ctrl,
				String startChangeNumber, String highestChangeNumber,
				DeltaIterationMode deltaIterateMode) throws ConnectorException {
			// Keyed by domain DN so that at most one Deleted Objects iterator is added per domain,
			// however many containers share it.
			HashMap<String, ContainerIterator> deletedObjectsIteratorMap = new HashMap<String, ContainerIterator>();
			
			try {
				//reads the last saved uSNChanged numbers per domain
				HashMap<String, String> savedChangeNumberForDomain = readLastChangeNumber();
				String ldapFilterStr = null;
				String deletedObjectsFilterStr = null;
				//Only uSNChanged based delta iteration is supported
				if (deltaIterateMode == DeltaIterationMode.USN_CHANGE) {
					//Intialize the ContainerIterator object for group or account oject if ot initialized
					this.init(null);
					//This flag will decide inclusion of deletedObjectsContainer in LDAPiterator
					boolean containsDeletedObjectsContainer = false;
					//Following for loop iterates over all containers that are returned from init() method call
					for (ContainerIterator cIter : _iterators) {
						String startingChangeNumber = "0";
						String highestChangeNumberForDomain = null;
						String iteratorBaseDn = cIter._baseDn;
						String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
						
						if(!Util.isEmpty(savedChangeNumberForDomain)){
										
							//get last saved change number for domain which is assigned to container
							startingChangeNumber = savedChangeNumberForDomain.get(domainName);
							
							//Intialize the _uSNChangeHighestChangeNumMap values with usnChange number for all domains
							if(Util.isEmpty(_uSNChangeHighestChangeNumMap)){
								// The highest committed USN is read only while the map is empty,
								// which is for the first container that reaches this point. Later
								// containers, even in other domains, take their value from the map
								// and are skipped with a warning when their domain is not in it.
								highestChangeNumberForDomain = getHighestChangeNumber("highestCommittedUSN", cIter._dirContext);
								
								if(Util.isNotNullOrEmpty(domainName)){
									// The key is lowercased so the lookup for later containers
									// matches regardless of DN case.
									_uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), highestChangeNumberForDomain);
								}
							} else {
								highestChangeNumberForDomain = _uSNChangeHighestChangeNumMap.get(domainName.toLowerCase());
							
								if (Util.isNullOrEmpty(highestChangeNumberForDomain)) {
									if (_log.isWarnEnabled()) {
										_log.warn(get_requestID()
												+ " Highest change number not found for "
												+ domainName
												+ ".Skipping "
												+ iteratorBaseDn);
									}
									continue;
								}
							}
							
							if (_log.isInfoEnabled()) {
								_log.info(get_requestID()
										+ " Retrieving delta changes for "
										+ domainName + " from "
										+ startingChangeNumber + " to "
										+ highestChangeNumberForDomain);
							}
							//incrementing CurrrentHighestCommittedUsn number by 1
							int _startChangeIndex = Util.atoi(startingChangeNumber);

							// The saved number was already covered by the previous run, so the
							// window starts one past it. For example, a saved 1500 with a highest
							// of 1800 gives uSNChanged>=1501 and <=1800.
							startingChangeNumber = Util.itoa(_startChangeIndex+1);
							
							//creating filter for delta aggregation, Filter will contain last_saved_change_number+1 as starting change number
							ldapFilterStr = "(&(objectClass="
									+ _schema.getNativeObjectType() + ")("
									+ "uSNChanged" + ">="
									+ startingChangeNumber + ")("
									+ "uSNChanged" + "<="
									+ highestChangeNumberForDomain + "))";

							deletedObjectsFilterStr = "(&(uSNChanged>="+ startingChangeNumber + ")("
									+ "uSNChanged" + "<="
									+ highestChangeNumberForDomain + "))";

							//attaching usns changed filter to container specific search stirng from application and overriding it in the current cIter object(ContainerIterator)
							if (!_twoPhaseDeltaAgg
									&& Util.isNotNullOrEmpty(cIter._searchString)) {
								// The window is ANDed onto the configured filter. In two-phase
								// mode the group-membership filter is used instead, and with
								// neither filter the window alone becomes the search.
								cIter._searchString = "(&" + cIter._searchString
										+ ldapFilterStr + ")";
							} else if (_twoPhaseDeltaAgg
									&& Util.isNotNullOrEmpty(cIter._groupMembershipSearchFilter)) {
								cIter._searchString = "(&"
										+ cIter._groupMembershipSearchFilter
										+ ldapFilterStr + ")";
							} else {
								cIter._searchString = ldapFilterStr;
							}
										
							if (_log.isDebugEnabled()) {
								_log.debug(get_requestID()
										+ " Initializing ContainerIterator:"
										+ iteratorBaseDn + " with filter:"
										+ ldapFilterStr);
							}
							Control[] usnIterCtls = null;

							// The delta control is appended after any controls already on the
							// context instead of replacing them. Controls set on a context apply
							// to its later requests, and this context is also handed to the
							// Deleted Objects iterator below.
							if (null != ctrl && cIter._dirContext != null) {
								int i =0;
								if (_log.isDebugEnabled()) {
									_log.debug(get_requestID()+ " Found DeltaAgg control.");
								}
								Control[] ldapIterCtls = cIter._dirContext.getRequestControls();
								
								if (null != ldapIterCtls) {
									if (_log.isDebugEnabled()) {
										_log.debug(get_requestID()+ " Found existing LDAP controls");
									}
									
									usnIterCtls = new Control[ldapIterCtls.length + 1];

									for (i = 0; i < ldapIterCtls.length; i++) {
										usnIterCtls[i] = ldapIterCtls[i];
									}

									// After the copy loop, i equals ldapIterCtls.length, the last
									// slot. For example, 2 existing controls give a 3-slot array
									// with ctrl at index 2.
									usnIterCtls[i] = ctrl;
								} else {
									usnIterCtls = new Control[] { ctrl };
								}

								cIter._dirContext.setRequestControls(usnIterCtls);

								if (_log.isDebugEnabled()) {
									_log.debug(get_requestID()+" Attached all controls to LDAPContext");
								}
							}

							// When the configured container is this domain's Deleted Objects
							// container searched with subtree scope, no extra iterator is needed
							// for the domain.
							String tmpDeletedObjContainer = "CN=Deleted Objects,"+ domainName;
							if(tmpDeletedObjContainer.equalsIgnoreCase(cIter._baseDn)){
								if(cIter._controls.getSearchScope() == SearchControls.SUBTREE_SCOPE){
									if(_log.isDebugEnabled()){
										_log.debug(get_requestID()+" Deleted objects container for "+ domainName+ " already exists.");
									}
									if(deletedObjectsIteratorMap != null && deletedObjectsIteratorMap.containsKey(domainName)){
										//As Already CN Deleted objects exists within _iterators, this delete object custom iterator should be removed from deletedObjectsIteratorMap.
										deletedObjectsIteratorMap.remove(domainName);
									}
									// This flag is declared outside the loop, so once it is set it
									// stays true for every later container, including those of
									// other domains.
									containsDeletedObjectsContainer = true;
								}
							}
							
							//initiiating ContainerIterator for delta aggregation
							cIter.initAsDeltaAggregator(deltaIterateMode);
							
							//check weather CN=Deleted objects container specified in _options(Application configuration)
							if(!containsDeletedObjectsContainer){
								tmpDeletedObjContainer = "CN=Deleted Objects,"+ domainName;
								
								if (_log.isInfoEnabled()) {
									_log.info(get_requestID()+" Inserting deletedObjectsContainer:"+ tmpDeletedObjContainer);
								}
								
								SearchControls deletedObjSearchCtrl = new SearchControls();
								deletedObjSearchCtrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
								
								//create new ContainerIterator object for CN=Deleted Objects container for deleted objects attributes aggregation
								if(!deletedObjectsIteratorMap.containsKey(domainName)){
									// This reuses the container's context, so it carries the same
									// request controls, including the delta control attached
									// above.
									ContainerIterator deletedObjectsIterator = new ContainerIterator(_schema, cIter._dirContext, tmpDeletedObjContainer, deletedObjectsFilterStr, deletedObjSearchCtrl);
									deletedObjectsIterator.initAsDeltaAggregator(DeltaIterationMode.USN_CHANGE);
									deletedObjectsIteratorMap.put(domainName, deletedObjectsIterator);
								}
							}
 						} else {
							if(_log.isWarnEnabled()){
								_log.warn("Last saved usnChange number not found for "+ domainName+ ".Skipping "+iteratorBaseDn);
							}
						}
					}//end for
					
					// The extra iterators are pushed only after the loop, so the loop over
					// _iterators never narrows or initializes them again.
					if (!Util.isEmpty(deletedObjectsIteratorMap)) {
						for (String domain : deletedObjectsIteratorMap.keySet()) {
							if (this._iterators != null) {
								this._iterators.push(deletedObjectsIteratorMap.get(domain));
							}
						}
					}
				} else {
					if (_log.isErrorEnabled()) {
						_log.error(get_requestID()+" Could not resolve deltaIterationMode.");
					}
					throw new ConnectorException("Could not resolve deltaIterationMode.");
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+ e.getMessage(), e);
				}
				throw new ConnectorException(get_requestID()+" Error occurred in ADLDAPIterator.initAsDeltaAggregator(). Message:"+ e.getMessage());
			}
		}	
		
		/**
		 * Returns root DN to the saved change number for this schema's object type. It returns
		 * null when the deltaAggregation attribute is absent, and an empty map when no domain has
		 * a non-empty value. Groups use the user number when twoPhaseDeltaAgg is set.
		 */
		public HashMap<String, String> readLastChangeNumber(){
			if(_log.isDebugEnabled()){
				_log.debug(get_requestID()+" Within readLastChangeNumber()");
			}
			HashMap<String, String> savedChangeNumberForDomain = null;
			HashMap<String, String> savedObject = new HashMap<String, String>();
			// This is read from _options for this call only; the iterator field of the same name
			// is not changed.
			boolean _twoPhaseDeltaAgg = Util.getBoolean(_options, "twoPhaseDeltaAgg");
			//read object from application attribute deltaAggregation
			Object appObj = getApplication().getAttributeValue("deltaAggregation");

			if (appObj != null) {

				// This is an unchecked cast. The attribute must map root DN to a map of
				// change_saved_for_users / change_saved_for_groups to a change number; other
				// shapes fail with ClassCastException once entries are read.
				HashMap<String, HashMap<String, String>> deltaMap = (HashMap<String, HashMap<String, String>>) appObj;
				String searchObjectType = null;
				if ("account".equals(_schema.getObjectType())) {
					searchObjectType = "change_saved_for_users";
					
				} else if ("group".equals(_schema.getObjectType())) {
					if (_twoPhaseDeltaAgg) {
						searchObjectType = "change_saved_for_users";
					} else {
					searchObjectType = "change_saved_for_groups";
				}
				}
				
				savedChangeNumberForDomain = new HashMap<String, String>();
			
				for (String rootDN : deltaMap.keySet()) {

					savedObject = deltaMap.get(rootDN);

					if (savedObject != null) {
						if (savedObject.containsKey(searchObjectType) && Util.isNotNullOrEmpty(savedObject.get(searchObjectType))) {
							savedChangeNumberForDomain.put(rootDN,savedObject.get(searchObjectType));
						} else {
							if (_log.isDebugEnabled()) {
								_log.debug(get_requestID()+ " There is no "+ searchObjectType+ " found for "+ rootDN+ ".");
							}
						}
					} else {
						if (_log.isDebugEnabled()) {
							_log.debug(get_requestID()
									+ " No last saved uSNChange number found for "
									+ rootDN + ".");
						}
					}
				}
			}
			return savedChangeNumberForDomain;
		}
		
		/**
		 * Fills _containerList and _domainContextMap, one entry per configured search DN, or a
		 * single entry from the schema base DN when none is configured. Exceptions are only
		 * logged, so the lists may be left partly filled.
		 */
		public void initRecyclebin() {
			if(_log.isDebugEnabled()){
				_log.debug(get_requestID()+ " Initializing RecycleBinIterator object.");
			}
			try {
				_isDomainSettingDefined = isDomainSettingDefined();
				// control to return deleted objects
				Control[] requestControls = new Control[] {new GenericLDAPControl("1.2.840.113556.1.4.417")};
				//retrieves schema config object for iterator
				List<SearchDNConfig> baseDns = getADApplicationConfig().getSchemaConfig(_schema);
				//if domain setting is defined and domainSettingCtxMap is empty, that is this is very first call to initRecyclebin
				if (_isDomainSettingDefined && Util.isEmpty(domainSettingContextMap)) {
						// Domain contexts are built once per iterator and reused by later calls.
						domainSettingContextMap = createDomainCtxMapFromDomainSetting(false);
				} 
				//if searchDN config resolves at least one schema.config section
				if (Util.size(baseDns) > 0) {
					for (SearchDNConfig settings : baseDns) {
						LdapContext ctx = null;
						String searchDN = settings.getSearchDN();
						// A search DN inside a configured domain uses that domain's context.
						// Otherwise a new connection is opened and the domain DN is derived from
						// the search DN.
						String domainDN = ADUtil.lookupDNFromDomainCtxMap(domainSettingContextMap,searchDN);
						if (domainDN != null) {
							ctx = domainSettingContextMap.get(domainDN);
						} else {
							//if matching domain is not found for searchDN extract domain DN from searchDN
							//TODO:handle special characters in searchDN
							domainDN = getDomainDNFromSearchDN(searchDN);
							ctx = connect();
						}
						//TODO: if ctx is null that is cannot connect to dirctor, throw exception or continue?
						ctx.setRequestControls(requestControls);
						if (Util.isNotNullOrEmpty(searchDN)
								&& Util.isNotNullOrEmpty(domainDN)) {
							initContainersAndDomainContext(searchDN, domainDN,
									ctx);
						}
					}
				} else {
					
					LdapContext ctx = connect();
					String baseDn = getBaseDN(_schema);
					String domainName = getDomainDNFromSearchDN(baseDn);
					ctx.setRequestControls(requestControls);
					if (Util.isNotNullOrEmpty(baseDn) && Util.isNotNullOrEmpty(domainName)) {
						initContainersAndDomainContext(baseDn, domainName, ctx);
					}
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+" Error occured while initializing RecyclebinIterator: "+ e.getMessage(), e);
				}
			}
		}
			
		protected void initContainersAndDomainContext(String searchDN, String domainDN, LdapContext ctx) {
			// Both DNs pass through ADUtil.removeSpacesFromDN and are lowercased before they are
			// stored.
			searchDN = ADUtil.removeSpacesFromDN(searchDN).toLowerCase();
			domainDN = ADUtil.removeSpacesFromDN(domainDN).toLowerCase();
			_containerList.add(searchDN);
			// There is one context per domain, so a second search DN in the same domain replaces
			// the stored context.
			_domainContextMap.put(domainDN, ctx);
		}
				
		@Override
		public void close() {

			super.close();
			closeContextForDomains(_domainSettingContextMap);
			
			if(_requestId != null){
				// The remote shell is disposed only when a request id has been set.
				initiateRPCToDisposeShell();
			}
		}

    }

	/**
	 * Walks deleted, not yet recycled users or groups under one root DN and yields only those
	 * whose lastknownParent contains a configured container.
	 */
	protected class RecycleBinIterator extends ContainerIterator {

		Map<String, Object> _options;
		LdapContext _ctx;
		NamingEnumeration<SearchResult> _resultSet = null;
		ArrayList<String> _containerList = new ArrayList<String>();
		LdapContext _currentContext = null;
		String _currentrootDN = null;
		SearchControls _searchControl = null;
		Schema _schema = null;
		SearchResult _currentSearchResult = null;

		public RecycleBinIterator(Schema schema, LdapContext ctx, String baseDN, Map<String, Object> ops, ArrayList<String> containerList) throws ConnectorException, GeneralException, IOException, NamingException {
			// The superclass gets no base DN, filter or controls; searches here use _currentrootDN
			// and the controls built in init().
			super(schema, ctx,null,null,null);
			_options = ops;
			_ctx = ctx;
			_schema = schema;
			_containerList = containerList;
			_currentContext = ctx;
			_currentrootDN = baseDN;
		}
	
		@Override
		public void init() {
			if(_log.isInfoEnabled()){
				_log.info(get_requestID()+ " Initializing RecycleBinIterator object.");
			}
			// Subtree scope, a count limit of Integer.MAX_VALUE, a time limit of 0 (none), all
			// attributes, returning objects, no alias dereferencing.
			_searchControl = new SearchControls(SearchControls.SUBTREE_SCOPE, 2147483647L, 0,null, true, false);
		}

		public NamingEnumeration<SearchResult>  getResult(String baseDN, LdapContext ctx) {

			if (_log.isDebugEnabled()) {
				_log.debug(get_requestID()+" Entering RecycleBinIterator.getResultt().");
			}
			NamingEnumeration<SearchResult> searchResult = null;
			try {
				String ObjectType = getObjectType();
				String searchFilter = null;
				
				//create search filter
				if ("Group".equalsIgnoreCase(ObjectType)) {
					// Groups match objectClass=group; anything else is treated as users. Computers
					// are excluded because they also carry objectClass=user.
					searchFilter = "(&(objectClass=group)(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				} else {
					searchFilter = "(&(objectClass=user)(!(objectClass=computer))(isDeleted=TRUE)(!(isRecycled=TRUE)))";
				}
				
				//adding binary attributes
				ctx.addToEnvironment("java.naming.ldap.attributes.binary",
						ATTR_OBJECT_GUID + " " + ATTR_OBJECT_SID);
				Name name = getCompositeName(baseDN, ctx);
				searchResult = search(ctx, name, searchFilter,_searchControl);
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID()+" Exiting RecycleBinIterator.getResultt().");
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+" Error occured in RecycleBinIterator" + e.getMessage(), e);
				}
			}
			return searchResult;
		}

		@Override
		public boolean hasNext() {
			try {
				// The search runs on the first call only. A failed search leaves _resultSet null,
				// so each later call repeats it.
				if (_resultSet == null) {
					_resultSet = getResult(_currentrootDN, _currentContext);
				}

				if (_resultSet != null && _resultSet.hasMoreElements()) {
					// Entries whose lastknownParent contains none of the containers are passed
					// over. Matching is by substring, so a container also matches entries under
					// its child OUs. A true result leaves the match in _currentSearchResult for
					// next(), and any exception ends iteration with false.
					while (_resultSet != null && _resultSet.hasMoreElements()) {
						_currentSearchResult = _resultSet.next();
						Attributes attrs = _currentSearchResult
								.getAttributes();
						String lastknownParent = getSingleLDAPAttrValue(attrs, ATTR_LAST_KNOWN_PARENT);
						for (int i = 0; i < _containerList.size(); i++) {
							String ouName = _containerList.get(i);
							if (lastknownParent.toLowerCase().contains(
									ouName.toLowerCase())){
								return true;
							} 
						 }
					}
				} else {
					return false;
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID()+ " Error occured in RecycleBinIterator hasNext()" + e.getMessage(),e);
				}
			}
			return false;
		}

		@Override
		public branobex.object.ResourceObject next() {
			try {
				// A result exists only after hasNext() returned true, and it is cleared below, so
				// a second next() without hasNext() returns null.
				if (_currentSearchResult == null) {
					return null;
				}
				Attributes attrs = _currentSearchResult.getAttributes();
				Map<String, Object> map = buildAttributes(null,_schema, attrs);

				String objectGuid = (String) map.get("objectguid");
				//for recycled users the name is modifed on server. In such cases msDS-PrincipalName is not available in result. Compute explicitly.
				if(!map.containsKey(ATTR_MSDS_PRINCIPAL_NAME)){
					
					String samAccountName = (String)map.get(ATTR_SAMACCOUNT_NAME);
					String dn = (String)map.get(ATTR_DN);
					
					if(samAccountName != null && dn != null){
						String msdsPrincipalName = ADUtil.getMSDSPrincipalName(dn, samAccountName);
						map.put(ATTR_MSDS_PRINCIPAL_NAME, msdsPrincipalName);
					}
				}
				

				branobex.object.ResourceObject obj = AbstractConnector.defaultTransformObject(_schema, map, true);

				// Only entries with an objectGUID get a uuid and are flagged IIQRestorable.
				if (Util.isNotNullOrEmpty(objectGuid)) {
					obj.setUuid(objectGuid);
					obj.setAttribute(ATTR_IIQ_RESTORABLE, true);
				}
				_currentSearchResult = null;
				return obj;
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(get_requestID() + " " + e.getMessage() + " ", e);
				}
				return null;
			}
		}

		@Override
		public void close() {
			if (_resultSet != null) {
				try {
					_resultSet.close();
					_currentrootDN = null;
					_currentContext = null;
					
				} catch (NamingException e) {
					if (_log.isErrorEnabled()) {
						_log.error(get_requestID()
								+ " Error occured while closing iterator of RecyclebinObject"
								+ e.getMessage(), e);
					}
				}
				_resultSet = null;
			}
		}
	}
    // Iterator for uSNChanged based delta aggregation
    public class ADUSNIterator extends AbstractObjectIterator<branobex.object.ResourceObject>  {
         
        SearchControls _ctls;
        //The underlying LDAP iterator
        ADLDAPIterator _adLdapIterator;
        int _lastSavedChangeNumber;
        ArrayList<String> _changedObjMap;
        boolean _twoPhaseDeltaAgg = false;
        
        private static final String	ATTR_USNCHANGED        	= "uSNChanged";
        private static final String	ATTR_USNCREATED   		= "uSNCreated";
        private static final String ATTR_ISDELETED          = "isDeleted";
        
        Map<String, Object> _adUSNOptions;
        
        Schema _schema = null;
        
        /**
         * Constructor
         * @param schema Schema of the objects to iterate.
         * @param filter Filter applied to the search.
         * @param ops Iteration options.
         */
        public ADUSNIterator(Schema schema, Filter filter, Map<String, Object> ops) 
        {
            super(schema);
            _adLdapIterator = new ADLDAPIterator(schema, null,filter, ops,false);
            _ctls = new SearchControls();
            _ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            _changedObjMap = new java.util.ArrayList<String>();
            _adUSNOptions = ops;
            _twoPhaseDeltaAgg = Util.getBoolean(ops, "twoPhaseDeltaAgg");
            _schema = schema;
        }
        /**
         * Reads the highest change numbers if not known yet and starts the
         * underlying iterator as a delta aggregator.
         * @throws ConnectorException if the delta aggregation can not be started
         */
        public void init() throws ConnectorException
        {
        	try{
        		  /* Search control for delta aggregation */
                Control ctrl = new GenericLDAPControl("1.2.840.113556.1.4.417");
                // The highest change numbers are read only while the map is empty, so later init()
                // calls on the same connector reuse the numbers already held.
                if(Util.isEmpty(_uSNChangeHighestChangeNumMap))
                {
                	getHighestChangeNumber();
                }
    	        _adLdapIterator.initAsDeltaAggregator(ctrl, null, null, DeltaIterationMode.USN_CHANGE);
                
        	}catch(Exception e)
        	{
        		if(_log.isErrorEnabled())
        			_log.error(get_requestID() + " Error occured in ADUSNIterator.init()",e);
        		throw new ConnectorException("Error occurred while executing USNChange delta aggregation. Error: " + e.getMessage(),e);
        	}
        	
        }
        /**
         * Builds the delta object for a search result.
         * @param sr Current SearchResult
         * @return ResourceObject the result, or null if nothing is to be sent
         */
        protected branobex.object.ResourceObject getDeltaObject(SearchResult sr) 
        {
        	branobex.object.ResourceObject ro = null;
        	try{
	            String type = _schema.getObjectType();
	        	if(null != sr)
	        	{
	        		if(_log.isDebugEnabled())
		 	   			_log.debug(get_requestID() + " Retrieving attributes of object:" + sr.getName());
	        		Attributes objAttrs = sr.getAttributes();
	         	    String targetDN = sr.getNameInNamespace();
	         	    String sUSNChanged = getSingleLDAPAttrValue(objAttrs,ATTR_USNCHANGED);
	         	    String sUSNCreated = getSingleLDAPAttrValue(objAttrs,ATTR_USNCREATED);
	         	    String sIsDeleted = getSingleLDAPAttrValue(objAttrs,ATTR_ISDELETED);
	         	    
	         	    // Objects whose uSNChanged parses to zero or less are dropped by the check
	         	    // below.
	         	    int uSNChanged = Util.atoi(sUSNChanged);
	         	    int uSNCreated =  Util.atoi(sUSNCreated);
	         	    boolean isDeleted = Util.atob(sIsDeleted);
	         	    
	         	    // Without a DN or a positive uSNChanged, nothing is built and the method
	         	    // returns null.
	         	    if(Util.isNotNullOrEmpty(targetDN) && uSNChanged > 0)
	         	    {
	         	    	Map<String, Object> ops = new HashMap<String, Object>();
	         	    	String sObjectGUID = null;
	         	    	try
	         	    	{
	         	    		if (_log.isDebugEnabled())
	         	    			_log.debug(get_requestID() + " Finding objectGUID of object:" + targetDN);
	         	    		// A failure to read or convert objectGUID is logged and processing
	         	    		// continues with a null GUID, which affects both branches below.
	         	    		Attribute guidAttr = objAttrs.get("objectguid");
	         	    		if (guidAttr != null)
	         	    		{
	         	    			byte[] guidBytes = (byte[]) guidAttr.get();
	         	    			if (guidBytes != null)
	         	    			{
	         	    				sObjectGUID = getObjectGUIDAsString(guidBytes);
	         	    			}
	         	    		}
	         	    		else if(_log.isWarnEnabled())
	         	    		{
	         	    			_log.warn(get_requestID() + " objectGUID attribute not found.");
	         	    		}
	         	    	}
	         	    	catch(Exception e)
	         	    	{
	         	    		if (_log.isErrorEnabled())
	         	    			_log.error(get_requestID() + " Failed to convert objectGUID to string.Message:" + e.getMessage(), e);
	         	    	}
	         	    	
	         	    	// A deleted object is sent with only its GUID as uuid, a null identity and
	         	    	// the delete flag set. Without a GUID nothing is sent for it.
	         	    	if(isDeleted)
	         	    	{
	         	    		if(_log.isInfoEnabled())
	         	    			_log.info(get_requestID() + " Object " + targetDN + " has been deleted.");
	         	    		
	         	    		if(sObjectGUID != null)
	         	    		{
	         	    			if (_log.isDebugEnabled())
	         	    				_log.debug(get_requestID() + " Found ObjectGUID:" + sObjectGUID);
	         	    			ro = new branobex.object.ResourceObject();
	         	    			ro.setUuid(sObjectGUID);
	         	    			ro.setIdentity(null);
		    					ro.setDelete(true);
		    					if (_log.isDebugEnabled())
	         	    				_log.debug(get_requestID() + " Sent object with uUID:" + sObjectGUID + " as deleted object to IIQ.");
	         	    		}
		    				else{
		    					if (_log.isWarnEnabled())
		    					_log.warn(get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not be able" +
		         	    				"to delete account link.");
		    				}
	         	    	}
	         	    	else{
		         	    	// Only objects created or changed after _lastSavedChangeNumber are
		         	    	// fetched. All others are logged and give null.
		         	    	if((uSNCreated > _lastSavedChangeNumber) || (uSNChanged > _lastSavedChangeNumber))
		         	    	{
		     	    			if(_log.isInfoEnabled())
		         	    			_log.info(get_requestID() + " Object :" + targetDN +" with usnchanged:" + uSNChanged +" has been created or modified.");
		         	    		if(_changedObjMap == null)
		         	    		{
		         	    			if(_log.isErrorEnabled())
		         	    				_log.error(get_requestID() + " Found changedObjMap set to null.");
		         	    			throw new Exception("Found changedObjMap set to null.");
		         	    		}
		         	    		
		         	    		// The DN list stops one object from being fetched twice when it
		         	    		// appears more than once in the result stream.
		         	    		if(!_changedObjMap.contains(targetDN))
								{
		         	    			// Asks for uSNChanged in addition to the schema attributes of
		         	    			// the fetched object.
		         	    			ops.put("additionalAttrs" , new String[]{ATTR_USNCHANGED} );
								    try
								    {
				         	    		if(_log.isDebugEnabled())
			        	    				_log.debug(get_requestID() + " Retrieving the object from server.");
			        	    			
				         	    		// A failed fetch is only logged at debug level. The DN is
				         	    		// still added below, so it is not retried while it stays
				         	    		// in the list.
				         	    		ro  = getObject(type, targetDN, ops);
				         	    		if(ro != null && sObjectGUID != null )
				         	    		{
				         	    			if (_log.isDebugEnabled())
				         	    				_log.debug(get_requestID() + " Set resourceObject uuid as:" + sObjectGUID);
				         	    			ro.setUuid(sObjectGUID);
				         	    			// Overwrites the stored number for the current search
				         	    			// base's domain with this object's uSNChanged. The
				         	    			// saved value is therefore the last processed object's
				         	    			// number. It is written only when the domain is
				         	    			// already a key.
				         	    			if(_adLdapIterator._currentIterator != null)
				         	    			{
				         	    				String iteratorBaseDn = _adLdapIterator._currentIterator._baseDn;
				         	    				String domainName = getDomainDNFromSearchDN(iteratorBaseDn);
				         	    				// The key is lowercased to match the keys written in
				         	    				// getHighestChangeNumber.
				         	    				if(Util.isNotNullOrEmpty(domainName) && !Util.isEmpty(_uSNChangeHighestChangeNumMap) 
				         	    						&& _uSNChangeHighestChangeNumMap.containsKey(domainName.toLowerCase()))
				         	    					_uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), sUSNChanged);
				         	    			}
				         	    		}
				         	    		else{
				         	    			if(_log.isWarnEnabled())
				         	    				_log.warn(get_requestID() + " Could not insert objectGUID value for target:" + targetDN + ". IIQ would not be able to delete account link when object gets deleted.");
				         	    		}
								    }catch(Exception e)
								    {
								    	if(_log.isDebugEnabled())
	    	    	         	    			_log.debug(get_requestID() + " object :" + targetDN + " is invalid IIQ object.Message:" + e.getMessage());
								    }
									// The list is capped at 1000 by clearing it completely. After
									// a clear, a DN seen earlier can be fetched again.
									if(_changedObjMap.size() >= 1000)
									{
										if(_log.isDebugEnabled())
		        	                		_log.debug(get_requestID() + " Clearing changes cache.");
		        	                  _changedObjMap.clear();
									}
									_changedObjMap.add(targetDN);
								}
								else
								{	
                                  if(_log.isDebugEnabled())
		        	                 _log.debug(get_requestID() + " Object " + targetDN + " has already been processed.");
								}
		         	    		
		         	    	}
	         	    		else
	         	    		{
	         	    			if(_log.isDebugEnabled())
	        	                 _log.warn(get_requestID() + " Unknown uSNChange number:" + uSNChanged);
	         	    		}
	         	    	}
	         	    }else
	         	    {
    	         		if(_log.isDebugEnabled())
        	                 _log.debug(get_requestID() + " Could not find targetDN or uSNChanged value of object.");
	         	    }
				}
        	}catch(Exception e)
			{
        		// Any other error is logged and whatever ro holds at that point is returned,
        		// usually null.
        		if(_log.isErrorEnabled())
        			_log.error(get_requestID() + " Error occurred in getDeltaObject().Message:" + e.getMessage(), e);
			}
			
			return ro;
        }
		 
       @Override
       public boolean hasNext()  {
           boolean hasMore = ( _adLdapIterator.hasNext());
           if(!hasMore)
           {
        	   if(_log.isDebugEnabled())
        		  _log.debug(get_requestID() + " DeltaAggregation completed.");
        	   // This runs every time hasNext() returns false, so repeated calls after the end
        	   // save the numbers again.
        	   saveLastChangeNumber(_schema);
           }
           else if(_log.isDebugEnabled())
        	   _log.debug(get_requestID() + " HasMore objects to retrieve.");
           
           return hasMore;
       }
       
       /**
        * Builds the domain contexts when none exist, then reads highestCommittedUSN for each
        * domain. Domains that return null or empty get no entry. The returned map is the shared
        * field, not a copy.
        */
       public HashMap<String, String> getHighestChangeNumber() throws GeneralException, ConnectorException
       {
    	   if(_log.isDebugEnabled())
    		   _log.debug(get_requestID() +" Entering getHighestChangeNumber");
    	   String changeNumber = null;
    	   if(_domainSettingContextMap == null || ((_domainSettingContextMap != null)&&(_domainSettingContextMap.size() <= 0)))
			{
    		   _domainSettingContextMap = createDomainCtxMapFromDomainSetting(true);
			}
			   

    	   for (String domainName : _domainSettingContextMap.keySet()) {
    		   changeNumber = null;
    		   LdapContext domainContext = _domainSettingContextMap.get(domainName);
    		   if (_log.isDebugEnabled())
    			   _log.debug(get_requestID() + " Retrieving highetstChange number for " + domainName);
    		   changeNumber = ADLDAPConnector.this.getHighestChangeNumber("highestCommittedUSN", domainContext);
    		   
    		   if(Util.isNotNullOrEmpty(changeNumber))
    		   {
    			   if(_log.isInfoEnabled())
    				   _log.info(get_requestID() + " Found highest uSNchange number for " + domainName + ": " + changeNumber);
    			   _uSNChangeHighestChangeNumMap.put(domainName.toLowerCase(), changeNumber);
    			   continue;
    		   }
    		   
    		   if(_log.isInfoEnabled())
				   _log.info(get_requestID() + " HighetstChange number for " + domainName + " ruturend null, skiipping...");
    	   }
    	   
    	   
    	   if(_log.isDebugEnabled())
    		   _log.debug(get_requestID() +" Exiting getHighestChangeNumber");
    	   
    	   return _uSNChangeHighestChangeNumMap;
       }
       
       /**
        * The key is chosen by object type. Accounts use "change_saved_for_users". Groups use
        * "change_saved_for_groups", or the users key when twoPhaseDeltaAgg is on. Any other type
        * throws, the exception is caught below, and nothing is saved.
        */
       public void saveLastChangeNumber(Schema schema) 
       {
    	   HashMap<String, HashMap<String, String>> changeNumberMap = null;
    	   try
    	   {
    		   
    		   String save4Str = null;
    		   if("account".equals(schema.getObjectType()))
    		   {
    			   save4Str = "change_saved_for_users"; 
    			   if (_log.isDebugEnabled()) 
    				   _log.debug("Saving last change number for accounts");
    		   }
    		   else if("group".equals(schema.getObjectType()))
    		   {
    			   if (_twoPhaseDeltaAgg) 
         				save4Str = "change_saved_for_users";
    			   else 
    				   save4Str = "change_saved_for_groups";
    			   if (_log.isDebugEnabled()) 
    				   _log.debug(get_requestID() + " Saving last change number for groups");
    		   }
    		   else
    		   {
    			   if(_log.isErrorEnabled())
    				   _log.error(get_requestID() + " Unknown object type found:" + schema.getObjectType());
    			   throw new ConnectorException("Unknown object type found:" + schema.getObjectType());
    		   }
    		   
    		   changeNumberMap = new HashMap<String, HashMap<String, String>>();
    		   Object applicationObj = getApplication().getAttributeValue("deltaAggregation");
    		   // An existing deltaAggregation map is reused, so domains not in the current run
    		   // keep their saved values.
    		   if(applicationObj != null)
    			   changeNumberMap = (HashMap)applicationObj;
    		   
    		   HashMap<String, String> temp = null;
    		   if(changeNumberMap != null)
    		   {
    			   for (String rootDN : _uSNChangeHighestChangeNumMap.keySet()) {
    				   String changeNumber = _uSNChangeHighestChangeNumMap.get(rootDN);
    				   if(Util.isNotNullOrEmpty(changeNumber))
    				   {
    					   // Keys are already lowercase from getHighestChangeNumber, so
    					   // lowercasing here does not change the lookup.
    					   if (changeNumberMap.containsKey(rootDN.toLowerCase())) {
    		 				   temp = changeNumberMap.get(rootDN);
    					   }
    					   else {
    						   temp = new HashMap<String, String>();
    					   }
    					   temp.put(save4Str, changeNumber);
    					   if(_log.isInfoEnabled())
        					   _log.info(get_requestID() + " Change number for " + rootDN + ": " + changeNumber);
    					   changeNumberMap.put(rootDN, temp);
    				   }
    				   else {
    					   if(_log.isInfoEnabled())
        					   _log.info(get_requestID() + " Unable to save change number for domain " + rootDN + " because it is null of empty.");						   
    				   }
    			   }
    			   
    		   }
    		   
    		   // The attribute is removed and then set again with the merged map.
    		   getApplication().removeAttribute("deltaAggregation");
    		   getApplication().setAttribute("deltaAggregation", changeNumberMap);
    		   if(_log.isInfoEnabled())
    			   _log.info(get_requestID() + " Stored lastchangenumber value in map.");
    		   
    	   }
    	   catch(Exception e)
    	   {
    		   if(_log.isErrorEnabled())
    			   _log.error(get_requestID() + " Error occurred while saving latest changenumber.Error:" + e.getMessage(), e);
    	   }
       }
	   
       /**
         * Iterator.next
         */
        @Override
        public branobex.object.ResourceObject next() {
            return _adLdapIterator.next();
        }

        /**
         * Close the iterator.  This also closes the domain contexts and the
         * underlying LDAP iterator.
         */
        @Override
        public void close() 
        { 	
        	// Domain contexts are closed before the underlying LDAP iterator.
        	closeContextForDomains(_domainSettingContextMap);
            _adLdapIterator.close();
        }

    }

    /**
     * With a non-empty map, the context for containerDN serves as a template and its environment
     * gets this server's URL. Otherwise connect() supplies the template. A new InitialLdapContext
     * is always opened, and the template context is not closed here.
     */
    protected LdapContext connect(Map<String, LdapContext> domainContextMap, String containerDN, String server, String user, String password) throws ConnectorException
    {
    	LdapContext ldapContext = null;
		Hashtable<String,Object> env = null;
		String url = null;
		try {
            if(domainContextMap.size() > 0){
          	  ldapContext = getContextForDN(domainContextMap, containerDN);
            }else{
          	  ldapContext = connect();
            }
            
            if(ldapContext != null)
            {
				env = (Hashtable<String,Object>)ldapContext.getEnvironment();
				url = (String)env.get(Context.PROVIDER_URL);
				
				url = ADUtil.getNewURL(url, server, null);
				
				env.put(Context.PROVIDER_URL, url);
				
				String authType = getRequiredStringAttribute("authorizationType");
				
				// Credentials are set unless authorizationType equals "none", ignoring case. A
				// null user or password leaves the template's value in place.
				if("none".compareToIgnoreCase(authType) != 0)
				{
					if(user != null)
					{
					    env.put(Context.SECURITY_PRINCIPAL, user);
					}
					if(password != null)
					{
					    env.put(Context.SECURITY_CREDENTIALS, password);
					}
				}
            }    
            else{
				if(user != null && password != null)
					env = getConnectionSettings(user, password);
				else
					env = getConnectionSettings();
				
				url = "ldap://" + server + ":" + getRequiredStringAttribute("port");
				
				if(env.containsKey(Context.PROVIDER_URL)){
					env.put(Context.PROVIDER_URL, url);
				}
            }
            ldapContext = new InitialLdapContext(env, null);
			if(env.containsKey(Context.PROVIDER_URL))
			{
				if(_log.isDebugEnabled())
					_log.debug(get_requestID() + " Connected server with url:" + env.get(Context.PROVIDER_URL));
			}
		} catch (NamingException e) {
			Exception ex = new Exception("Failed to connect to server:"  + e.getMessage());
			if(_log.isErrorEnabled())
				_log.error(get_requestID() + " Failed to connect to server:" + e.getMessage(),e);
			throw new AuthenticationFailedException(ex);
		} catch (GeneralException e) {
			Exception ex = new Exception("Failed to connect to server:" + e.getMessage());
			if(_log.isErrorEnabled())
				_log.error(get_requestID() + " Failed to connect to server:" + e.getMessage(),e);
			throw new AuthenticationFailedException(ex);
		}
		return ldapContext;
    }

    @Override
    public LdapContext connect() throws ConnectorException {
    	LdapContext context = null;
    	// A non-null server pins the connection to that host, using the port attribute and the
    	// default connection settings.
    	if(_createdOnServer != null){
				    try {
				            Hashtable<String,Object> env = getConnectionSettings();
				
				    		String url = "ldap://" + _createdOnServer + ":" + getRequiredStringAttribute("port");
				    		env.put(Context.PROVIDER_URL, url);
				    		long start = System.currentTimeMillis();
				    		context = new InitialLdapContext(env, null);
				    		long end = System.currentTimeMillis();
				    		if(_log.isWarnEnabled())
				    		{
				    			long delay = end-start;
				    			// A slow connect, over 15000 ms, is only logged and does not fail.
				    			if(delay > 15000)
				    				_log.warn("There was delay of " +  delay + " milliseconds while creating Initial LDAP Context");
				    		}
				
				    		if(env.containsKey(Context.PROVIDER_URL))
				    		{
				    			if(_log.isDebugEnabled())
				    				_log.debug(get_requestID() + " Connected server with url:" + env.get(Context.PROVIDER_URL));
				    		}
				    } catch (NamingException e) {
				        if (_log.isErrorEnabled())
				            _log.error(get_requestID() + " Naming exception occured while creating LDAP context ", e);
				        // The server name and the error text are joined without a separator.
				        Exception ex = new Exception("Failed to connect to server: "  + _createdOnServer + e.getMessage());
				    	throw new AuthenticationFailedException(ex);
				    } catch (GeneralException e) {
				        if (_log.isErrorEnabled())
				            _log.error(get_requestID() + " General exception occured while creating LDAP context ", e);
				        Exception ex = new Exception("Failed to connect to server: " + _createdOnServer + e.getMessage());
				    	throw new AuthenticationFailedException(ex);
				    }
    	} else{
    		context = super.connect();
    	}
    	return context;
    }
    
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

    /**
     * Analyze the Partition list stored in cache. This method merges the information of the partition belonging to the same
     * forest and finally output the report.
     */
    public void dataAnalysis() {

        if(_log.isInfoEnabled()) _log.info("Statistics analysis stared");

        long totalUsers = 0;
        long totalTime = 0;
        Map<String,ForestStats> allForestStats = new HashMap<String, ForestStats>();

        // Get all partitions from the cache, a partition represent a collection of users and their groups under an
        // OU on a domain controller

        ActiveDirectoryMembershipCache membershipStore = getUtility().groupMembershipStore();

        // Without a cache, nothing is logged or stored.
        if(membershipStore != null) {

            // Fetch all user partitions from cache

            List<String> partitionNames = (ArrayList<String>) membershipStore.get("userPartitionsList");
            // User and group membership partitions merge into the same map, so a forest's users
            // and times are summed across both lists.
            mergeForestStats(allForestStats, membershipStore, partitionNames);

            // Fetch all group membership partitions from cache

            List<String> groupMembershipPartitionNames = (ArrayList<String>) membershipStore.get("groupMembershipPartitionsList");
            mergeForestStats(allForestStats, membershipStore, groupMembershipPartitionNames);

            // Print Forest statistics
            printForestStatistics(allForestStats);
            // Store Data analysis information report in Application object
            storeDataAnalysis(allForestStats);
            if(_log.isInfoEnabled()) _log.info("Statistics analysis finished");
        }
    }

    /**
     * Print Forest Statistics
     * @param allForestStats
     */
    private void printForestStatistics(Map<String,ForestStats> allForestStats) {
        for(String forestName : allForestStats.keySet()) {
            ForestStats forestStats = allForestStats.get(forestName);
            if(forestStats != null) {
                // Whole seconds are truncated; for example, 1999 ms logs as 1.
                long totalTimeInSeconds = forestStats.getTotalTimeInMilli() != 0 ? forestStats.getTotalTimeInMilli()/1000 : 0;
                if(_log.isInfoEnabled()) {
                    _log.info("Statistics of forest :"+forestName);
                    _log.info("Total users : " + forestStats.getTotalUsers());
                    _log.info("Total time taken to build all user, in secondes :" + totalTimeInSeconds);
                }
            }
            
        }
    }
    
    /**
     * Store the statistics to the application object
     * @param allForestStats
     */
    private void storeDataAnalysis(Map<String,ForestStats> allForestStats) {

        if(!Util.isEmpty(allForestStats)) {
            Object appObect = getApplication().getAttributeValue("computePreload");
            Map<String, Map<String, Object>> dataAnalysisObject = null;

            if (appObect != null) {
                dataAnalysisObject = (Map<String, Map<String, Object>>) appObect;
            }
            if(dataAnalysisObject == null) {
                dataAnalysisObject = new HashMap<String, Map<String, Object>>();
            }
            
            for(String forestName : allForestStats.keySet()) {

                ForestStats statsObj = allForestStats.get(forestName);
                if (null != statsObj) {
                    long totalTimeForForest = statsObj.getTotalTimeInMilli();
                    long totalUsers = statsObj.getTotalUsers();
                    // Forests with no users are skipped to avoid dividing by zero. Any entry
                    // already stored for them stays as it was.
                    if(0 == totalUsers) {
                        continue;
                    }
                // This is integer division; for example, 5000 ms over 200 users gives 25 ms per
                // user.
                long totalTimeForForestPerUser = totalTimeForForest / totalUsers;
                    statsObj.setTotalTimeInMilli(totalTimeForForestPerUser);
                    Map<String, Object> forestOldObject = new HashMap<String, Object>();
                    // An existing forest entry is updated in place. It keeps the timing for the
                    // other mode so the two can be compared.
                    if (dataAnalysisObject.containsKey(forestName)) {
                        forestOldObject = dataAnalysisObject.get(forestName);
                    }
                    if (statsObj.isPreloadingEnabled()) {
                        forestOldObject.put("preloadingTime", statsObj.getTotalTimeInMilli());
                    } else {
                        forestOldObject.put("withoutPreloadingTime", statsObj.getTotalTimeInMilli());
                    }
                    forestOldObject.put("totalUsers", statsObj.getTotalUsers());
                    setNextRunPrelaodigStatus(forestOldObject);
                    dataAnalysisObject.put(forestName, forestOldObject);
                } else {
                _log.debug("Stats not available for forest"+forestName);
                }
            }



            List<ForestConfig> forestList = getADApplicationConfig().getForestList();
            Set<String> forstNamesList = new HashSet<String>();
            for(ForestConfig forestObj : Util.safeIterable(forestList)) {
                forstNamesList.add(forestObj.getForestName());
            }
            // Drop details of forests that are no longer configured, e.g. after forest movements.
            dataAnalysisObject.keySet().retainAll(forstNamesList);
            

            if(_log.isInfoEnabled()) _log.info("computePreloadforest list"+dataAnalysisObject.keySet());
            setConnectorState("computePreload", dataAnalysisObject);
            saveConnectorState();
        } else {
            _log.info("No stats data to store");
        }
    }

    /**
     * Decide the preloading status for the next run from the stored timings.
     * @param forestOldObject
     */
    private void setNextRunPrelaodigStatus(Map<String, Object> forestOldObject) {
        if(forestOldObject != null) {
            if(forestOldObject.containsKey("preloadingTime") && forestOldObject.containsKey("withoutPreloadingTime")) {
                long preloadTime = (long) forestOldObject.get("preloadingTime");
                long withoutPreloadTime = (long) forestOldObject.get("withoutPreloadingTime");

                float differenceInPercentage = 0;
                // This branch applies only once both modes have been timed. A clear gain turns
                // preloading on; for example, 70 ms with preloading against 100 ms without gives
                // 30%.
                if(preloadTime < withoutPreloadTime) {
                    differenceInPercentage = (100 * (withoutPreloadTime - preloadTime)) / withoutPreloadTime;

                    // Because the percentage uses integer arithmetic, it is truncated before the
                    // float widening; for example, 83 ms against 100 ms gives 17. The test
                    // therefore passes for any value above 16. With 16 or less, the "preloading"
                    // flag from the previous run is kept.
                    if((differenceInPercentage > 20) || ((20 - differenceInPercentage) < 4)) {
                        forestOldObject.put("preloading", true);
                    }
                } else {
                    // both timings are zero: no difference
                    differenceInPercentage = preloadTime == 0 ? 0 : (100 * (preloadTime - withoutPreloadTime)) / (preloadTime);
                    if((differenceInPercentage > 20) || ((20 - differenceInPercentage) < 4)) {
                        forestOldObject.put("preloading", false);
                    }
                }
            } else if(forestOldObject.containsKey("preloadingTime")) {
                forestOldObject.put("preloading", false);
            } else {
                forestOldObject.put("preloading", true);
            }
        }
    }

    /**
     * Merge the individual Forest stats to all other partition's forest stats
     * @param membershipStore
     * @param partitionNames
     */
    private void mergeForestStats(Map<String,ForestStats> allforestStats,ActiveDirectoryMembershipCache membershipStore, List<String> partitionNames) {
        if(!Util.isEmpty(partitionNames)) {
            for(String partitionName : partitionNames) {

                Map<String, ForestStats> forestStatsMapForSinglePartition = (Map<String, ForestStats>) membershipStore.get(partitionName);
                    if(!Util.isEmpty(forestStatsMapForSinglePartition)) {
                        for(String forestName : forestStatsMapForSinglePartition.keySet()) {
                            ForestStats partitionsRecord = forestStatsMapForSinglePartition.get(forestName);
                            // The first partition's record is stored as-is, not copied. Later sums
                            // and the per-user overwrite therefore change that record object.
                            if(allforestStats.containsKey(forestName)) {
                                ForestStats existingRecord = allforestStats.get(forestName);
                                existingRecord.setTotalUsers(partitionsRecord.getTotalUsers() + existingRecord.getTotalUsers());
                                existingRecord.setTotalTimeInMilli(partitionsRecord.getTotalTimeInMilli() + existingRecord.getTotalTimeInMilli());
                                // The last partition read decides the preloading mode recorded for
                                // the forest.
                                existingRecord.setPreloadingEnabled(partitionsRecord.isPreloadingEnabled());
                                allforestStats.put(forestName, existingRecord);
                            } else {
                                allforestStats.put(forestName, partitionsRecord);
                            }
                        }
                    }
                }
            }
        }

}
