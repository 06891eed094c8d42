/*
 * Reads users and groups from SharePoint Online site collections over the REST API, and provisions
 * group memberships and site groups there. initialise loads the settings and generateAccessToken
 * stores one token in _accessToken; every request method reads that token, so these two calls come
 * first. Aggregation builds a SiteCollectionsIterator. It resolves the site set, either through
 * parallel search windows in getAllSites or from the inclusion list, then pages users through a
 * SitesIterator per site or groups through a GroupIterator per site. Account objects come from a
 * merge across sites by LoginName. Instance flags such as _isGetObject, _isPartitionRequired,
 * _isCreateOperation and _isDeleteGrpOP are set by one method and change the URLs that other
 * methods build.
 */
package branobex.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.SharePointOnlineConstants;
import branobex.connector.sharepointonline.sharepointauthentication.SharePointAuthenticationInstancefactory;
import branobex.connector.sharepointonline.sharepointauthentication.SharePointOnlineAuthentication;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * The inner classes are non-static, so they read and write this instance's fields directly:
 * _siteCollections, _accessToken, _poolSize, _threadPool and the operation flags. Worker threads
 * read and write them too, through UserPropertiesLoader and AllSiteCollector. One connector
 * instance therefore carries state from one call into the next, and _siteCollections in particular
 * is only refilled when it is empty.
 */
public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {

    /**
     * List of included Sites
     */
    private List<String> _includeSites;

    /**
     * List of Exluded Sites
     */
    private List<String> _excludeSites;

    /**
     * Site collection URLs to aggregate
     */
    private Set<String> _siteCollections;

    /**
     * SharePointOnlineAuthentication instance
     */
    private SharePointOnlineAuthentication _sharepointOnlineAuthorization;

    /**
     * Global variable for consuming the access token
     */
    private String _accessToken;

    /**
     * Domain name
     */
    private String _sharepoint_Domain;


    /**
     * Configurable page Size
     */
    private int _pageSize;

    /**
     * Flag to aggregate all site collections of the domain
     */
    private boolean _allSites;

    /**
     * Skipping Domain groups from Users
     */
    private boolean _skipDomainGroups;

    /**
     * List of Userids in which are to be excluded right away
     */
    private List<String> _userExclusionList;

    /**
     * Flag that indicates whether the operation is get object
     */
    private boolean _isGetObject;

    /**
     * Flag that indicates whether partiton is required
     */
    private boolean _isPartitionRequired;

    /**
     * Flag that indicates whether the operation is create
     */
    private boolean _isCreateOperation;

    /**
     * Flag that indicates whether the operation is create is successful.
     */
    private boolean _isCreateOpSuccess;

    /**
     * Flag that indicates whether the group site group is being deleted.
     */
    private boolean _isDeleteGrpOP;

    /**
     * This refers to value that is set to the rowlimit parameter to controll the payload that is sent across by SharePoint endpoints
     */
    private int _rowlimit;

    /**
     * Set when the site search returns no more rows
     */
    private boolean _stopIteration;

    /**
     * Set in a thread while it repeats a request with a fresh token after a 401, so a second 401 is not retried
     */
    private final ThreadLocal<Boolean> _isTokenRetry = new ThreadLocal<>();

    /**
     * Controls/Used to set the pool size for Threads
     */
    private int _poolSize;
    /**
     * ThreadPool object
     */
    ThreadPoolExecutor _threadPool = null;

    /**
     * Thread Pool _keepAliveTime parameter value
     */
    private static int _keepAliveTime = 60;


    /**
     * Controls/Used to check the support of partition
     */
    private boolean _isPartitionSupported;


    /**
     * Log instance
     */
    private static Log _log = LogFactory.getLog(O365SharepointOnlineConnector.class);

    /**
     * Constructor
     * @param application
     */
    public O365SharepointOnlineConnector(Application application) {
        // Only defaults are set here. _pageSize, _rowlimit, _poolSize, _sharepoint_Domain and
        // _accessToken stay 0 or null until initialise runs. getAllSites and the pools size
        // themselves from _poolSize, and Executors.newFixedThreadPool rejects a size of 0, so
        // initialise has to run before any site search or worker pool is used.
        super(application);
        _includeSites = new ArrayList<>();
        _excludeSites = new ArrayList<>();
        _siteCollections = new HashSet<>();
        _allSites = false;
        _skipDomainGroups = true;
        _userExclusionList = new ArrayList<>();
        _isGetObject = false;
        _isPartitionRequired = false;
        _isCreateOperation = false;
        _isCreateOpSuccess = false;
        _isDeleteGrpOP = false;
        _stopIteration = false;
        _threadPool = null;
        _isPartitionSupported=false;
    }

    /**
     * Method to initialize the Connector using the Application Attributes
     * @throws ConnectorException
     */
    public void initialise() throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("initializing  variables");
        // Every read below can throw GeneralException. The catch at the end rethrows it as
        // InvalidConfigurationException, so a single bad attribute fails the whole initialisation
        // and no partial configuration is kept.
        try {
            _sharepoint_Domain = getRequiredStringAttribute("sharepoint_Domain");
            // A value of 0 is treated as unset and replaced by 500, which matches the default in
            // getDefaultAttributes. Any other value, including a negative one, is used as read.
            // The result becomes $top for user and group pages and the step by which their skip
            // offsets advance.
            _pageSize = ((0 == getIntAttribute("pageSize")) ? 500 : getIntAttribute("pageSize"));
            _allSites = getBooleanAttribute("allSites");
            // Both lists are replaced on every call. They are normalised by listCleanUp at the end
            // of this method, so code that runs after initialise always sees trimmed entries.
            _includeSites = getListAttribute("siteInclusionList");
            _excludeSites = getListAttribute("siteExclusionList");
            // The CSV is split twice, once for the empty test and once for the value. An empty
            // result falls back to SharePointOnlineConstants.userList. populateUserMap tests each
            // entry as a substring of a user's LoginName and Title.
            _userExclusionList = ((Util.isEmpty(Util.csvToList(getStringAttribute("userExclusionList")))) ? SharePointOnlineConstants.userList : Util.csvToList(getStringAttribute("userExclusionList")));
            // An unset attribute leaves the current value in place, which the constructor sets to
            // true. A configured value, true or false, is taken from the configuration.
            _skipDomainGroups =  (null != getAttribute("skipDomainGroups")) ? getBooleanAttribute("skipDomainGroups") : _skipDomainGroups;
            // A value of 0 becomes 450. This is the rowlimit of each search window that
            // AllSiteCollector requests, and the step between the start rows of neighbouring
            // windows in getAllSites.
            _rowlimit = (0 == getIntAttribute("rowLimit")) ? 450 : getIntAttribute("rowLimit");
            // A value of 0 becomes 5. The value sizes the fixed pool in getAllSites, the number of
            // collectors started in each search round, and both ThreadPoolExecutor instances used
            // for user loading.
            _poolSize = (0 == getIntAttribute("maxThreads") ? 5 : getIntAttribute("maxThreads"));
            listCleanUp();
        } catch (GeneralException ge) {
            if (_log.isErrorEnabled())
                _log.error("General Exception while initializing Application attributes : " + ge);
            throw new InvalidConfigurationException(ge.getMessage(), ge);
        }
    }

    /**
     * Method removes null entries from the site lists, trims the site URLs
     * and encodes spaces of the included sites.
     */
    public void listCleanUp() {
        // toRemove holds both the literal text "null" and a real null. removeAll drops every
        // occurrence of either one, so an attribute value that was stored as the string "null" is
        // discarded too.
        List<String> toRemove = new ArrayList<>();
        toRemove.add("null");
        toRemove.add(null);
        if (!Util.isEmpty(_includeSites)) {
            _includeSites.removeAll(toRemove);
            // The entries are copied, the list is cleared and then refilled, because the lambda
            // can only change its local copy of each entry. Example: " Sites/My Team " becomes
            // "sites/my%20team", while "Sites/Team" becomes "Sites/Team" unchanged.
            List<String> temp = new ArrayList<>(_includeSites);
            _includeSites.clear();
            if (!Util.isEmpty(temp)) {
                temp.forEach(site -> {
                    //Trimming Leading and Trailing whitespaces if any
                    site = site.trim();
                    // Only entries that contain a space are lower-cased. An entry without spaces
                    // keeps its case, and since site URLs are later compared as exact strings in a
                    // HashSet, case matters there.
                    if (site.contains(" ")) {
                        //If there is any whitespaces
                        //converting the String to Lowercase and
                        //replacing it with %20
                        site = site.toLowerCase().replace(" ", "%20");
                    }
                    _includeSites.add(site);
                });
            }

        }
        // Excluded sites are only trimmed, not lower-cased or encoded. getAllSites removes them by
        // exact string match against the SiteName values of the search, so an excluded entry must
        // match those values character for character.
        if (!Util.isEmpty(_excludeSites)) {
            _excludeSites.removeAll(toRemove);
            List<String> temp = new ArrayList<>(_excludeSites);
            _excludeSites.clear();
            if (!Util.isEmpty(temp)) {
                temp.forEach(site -> {
                    //Trimming Leading and Trailing whitespaces if any
                    site = site.trim();
                    _excludeSites.add(site);
                });
            }
        }
    }


    /**
     * Returns the list of included sites.
     * @return List of String
     */
    public List<String> get_includeSites() {
        // The live list is returned, not a copy. createThreadPool and SiteCollectionsIterator wrap
        // it in a new HashSet before they use it as the site set.
        return _includeSites;
    }

    /**
     * Returns whether all sites are aggregated.
     * @return
     */
    public boolean is_allSites() {
        return _allSites;
    }

    /**
     * Method is used to test the connection, generating the access token if none is present
     * @throws ConnectorException
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        // The logging context is set first so that the messages of initialise and token generation
        // are tagged with this operation.
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        // Configuration is loaded and a token fetched only when no token is cached yet. With a
        // token already present the test makes no network call and only logs success.
        if (Util.isNullOrEmpty(_accessToken)) {
            initialise();
            generateAccessToken();
        }
        if (_log.isDebugEnabled())
            _log.debug("test Connection  Successful");
    }

    /**
     * Method to generate the access Token by invoking the concrete classes.
     * @throws ConnectorException
     */
    public void generateAccessToken() throws ConnectorException {
        // The authentication implementation is looked up from the "authenticationClass" attribute
        // on every call. Each call therefore builds a fresh instance and overwrites the shared
        // _accessToken that all request methods and worker threads read.
        try {
            _sharepointOnlineAuthorization = SharePointAuthenticationInstancefactory.getAuthenticationInstance(getStringAttribute("authenticationClass"));
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            if (_log.isErrorEnabled())
                _log.error("While Generating Access Token :" + e);
            throw new ConnectorException(e.getCause());
        }
        _accessToken = _sharepointOnlineAuthorization.getAccessToken(getAttributes());
    }


    /**
     * Method returns the default configuration information that is required by the Application.
     * @return Default Configuration information as a List of Attribute definitions
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // pageSize is the only default offered. Its "500" matches the fallback that initialise
        // uses when the attribute is 0.
        List<AttributeDefinition> config = new ArrayList<>();
        config.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the SharePoint Online", false, "500"));
        return config;
    }

    /**
     * @param objectType
     * @param suggestedPartitionCount
     * @param filter
     * @param ops: Map
     * @return
     * @throws ConnectorException
     */
    @Override
    public List<Partition> getIteratorPartitions(final String objectType, final int suggestedPartitionCount, final Filter filter, final Map<String, Object> ops) throws ConnectorException {
        if(_log.isDebugEnabled())
            _log.debug("Creating Partitions");
        // With partition support off, the method throws UnsupportedOperationException before
        // building anything. The constructor sets the flag to false.
        if(_isPartitionSupported){
        List<Partition> partitions = new ArrayList<>();
        List partitionsObject = new ArrayList();
        // Only the account type is partitioned. For any other type the list stays empty and the
        // method returns null.
        if ("account".equalsIgnoreCase(objectType)) {
            if (Util.isEmpty(Util.csvToList(getStringAttribute("userPartitions")))) {
                //In case , if user didn't choose the partitions, proceeding with default partition attribute
                partitionsObject = Util.csvToList(SharePointOnlineConstants.PARTITIONS);
                // When no partitions are configured, the default list is written back into the
                // connector state and saved. Later runs then read it as the configured
                // userPartitions value.
                setConnectorState("userPartitions", SharePointOnlineConstants.PARTITIONS);

                //Saving connector state : to update existing applications
                saveConnectorState();
            } else {
                //User has provided the partitions, proceeding with the users input
                partitionsObject = Util.csvToList(getStringAttribute("userPartitions"));
            }

            // With allSites on, the site search runs once here, so the result can be attached to
            // every partition. If it fails, only a warning is logged and each partition searches
            // again in SiteCollectionsIterator.
            if (getBooleanAttribute("allSites")) {
                try {
                    //Generating Access Token
                    initialise();
                    generateAccessToken();
                    //Getting all sites during partitioning phase
                    getAllSites();
                } catch (ConnectorException exception) {
                    if (_log.isWarnEnabled())
                        _log.warn("Failed to get all sites during partitioning phase. Each partition will now attempt to get this info during it's execution ", exception);
                }
            }
            if (!Util.isEmpty(partitionsObject)) {
                // One partition is built per configured value, in list order, and the value is
                // stored under "value" for iterateObjects to read back.
                for (int i = 0; i < partitionsObject.size(); i++) {
                    Partition partition = new Partition();
                    partition.setName(getPartitionName(objectType, i, (String) partitionsObject.get(i)));
                    partition.setObjectType(objectType);
                    partition.setAttribute("value", partitionsObject.get(i));
                    // Every partition receives the same _siteCollections Set object; no copy is
                    // made per partition.
                    if (!Util.isEmpty(_siteCollections)) {
                        partition.setAttribute("SiteCollections", _siteCollections);
                    }
                    partitions.add(partition);
                }
            }
        }
        if (_log.isDebugEnabled())
            _log.debug("Number of Partitions created : " + partitions.size());
        // An empty result is returned as null rather than as an empty list.
        return (partitions.size() > 0) ? partitions : null;
    }
        else
            throw new UnsupportedOperationException("error_partition_aggregation_not_supported");
    }

    /**
     * Method builds the name of a partition from its type, number and filter value
     * @param type
     * @param currentPartition
     * @param filter
     * @return Partition Name
     */
    private String getPartitionName(String type, int currentPartition, String filter) {
        if (_log.isDebugEnabled())
            _log.debug("Creatin Partition Name");
        // The number is 1-based. Example: type "account", index 0 and filter "a" give "ACCOUNT
        // partition 1. Filter = a".
        return type.toUpperCase() + " partition " + (currentPartition + 1) + ". Filter = " + filter;
    }

    /**
     * @param partition with partition specific information
     * @return CloseableIterator ResourceObject
     * @throws ConnectorException
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(final Partition partition) throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("iterateObjects with Partition");
        String partitionName = partition.getName();
        String objectType = partition.getObjectType();

        if (Util.isNullOrEmpty(objectType)) {
            throw new ConnectorException("objectType Not found for partition:" + partitionName);
        }
        // The partition value reaches getUsers as its partitionFilter, where it becomes a
        // startswith condition on LoginName.
        final String partitionString = (String)partition.getAttribute("value");
        // Absent when the sites could not be fetched while partitioning. The set is then empty,
        // and SiteCollectionsIterator fetches them again.
        _siteCollections = (null != partition.getAttribute("SiteCollections")) ? (Set<String>) partition.getAttribute("SiteCollections") : new HashSet<>();
        Map<String, Object> ops = new HashMap<>();
        ops.put("partitionString", partitionString);
        // getUsers adds the LoginName prefix condition only while this flag is set and a partition
        // value is present. Only the constructor sets it back to false.
        _isPartitionRequired = true;
        if (_log.isDebugEnabled())
            _log.debug("Exiting iterateObjects with Partition");
        // The filter is null here. The three-argument overload runs initialise and
        // generateAccessToken again, so each partition works with a fresh token.
        return iterateObjects(objectType, null, ops);
    }

    /**
     * Method will load the external attributes along with LoginName
     *
     * @param objectType
     * @param identity
     * @return single resource Object for a given user
     * @throws ConnectorException
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("Get Object for  : " + objectType);
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opGetObject);
        ResourceObject ro = null;
        // Worker threads in createThreadPool call getUsers, and getAllGroups runs in this thread;
        // both read this flag and build single-object URLs instead of paged ones while it is set.
        // The finally block clears it again.
        _isGetObject = true;
        if (Util.isNullOrEmpty(identity)) {
            throw new ConnectorException("Identity cannot be null");
        }
        // Configuration and token are loaded only when no token is cached yet. This differs from
        // iterateObjects, which reloads both on every call.
        if (Util.isNullOrEmpty(_accessToken)) {
            initialise();
            generateAccessToken();
        }
        try {
            // For accounts the identity is a LoginName, and createThreadPool looks it up in every
            // site and merges the hits into one object.
            if ("account".equalsIgnoreCase(objectType)) {
                try {
                    //User schema attributes are getting loaded and returned in this block
                    ro = createThreadPool(identity);
                } catch (Exception e) {
                    throw new ConnectorException(e);
                }
            } else if ("group".equalsIgnoreCase(objectType)) {
                // For groups the identity must be the group's own REST URL, its odata.id. In
                // get-object mode getAllGroups appends "?$expand=Users" directly to it and returns
                // the single group, so only element 0 is used.
                List<Object> list = getAllGroups(identity, _pageSize, 0);
                if (!Util.isEmpty(list)) {
                    ro = createGroupResourceObject(list.get(0));
                }
            }
            // A null object covers both a lookup that found nothing and an object type that is
            // neither "account" nor "group". Both cases end in ObjectNotFoundException.
            if (null == ro) {
                if (_log.isErrorEnabled()) {
                    _log.error("Object Not Found in Get Object : " + objectType + " : " + identity);
                }
                throw new ObjectNotFoundException("Object Not found : " + objectType + " : " + identity);
            } else {
                if (_log.isDebugEnabled())
                    _log.debug("Resource Object created " + ro);
            }

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Connector Exception from get object : " + objectType + e);
            }
            throw e;
        } finally {
            _isGetObject = false;
        }
        return ro;
    }

    /**
     * Thread pool implementation to fetch the user object for get object
     * @param identity
     * @return
     * @throws Exception
     */
    private ResourceObject createThreadPool(String identity) throws Exception {
        ResourceObject ro = null;
        try {
            // The site set is resolved only when it is empty, so an earlier result is reused. On
            // the create path, updateAccount fills it beforehand through listOfSitesFromGroupId
            // with just the sites of the groups the user joined, which limits this lookup to those
            // sites.
            if (Util.isEmpty(_siteCollections)) {

                if (is_allSites()) {
                    _siteCollections = getAllSites();
                } else {
                    _siteCollections = new HashSet<>(get_includeSites());
                }
            }
            List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<>();
            // One loader is built per site. Each one constructs a SitesIterator in call(), and the
            // constructor itself sends the siteusers(@v) request for the identity.
            for (String site : _siteCollections) {
                userPropertiesLoader.add(new UserPropertiesLoader(site, this, _pageSize, identity, null));
            }
            // The pool is created on first use and is shut down and set to null in the finally
            // block. Each call therefore runs on a pool of its own, and the next user of
            // _threadPool, SiteCollectionsIterator.threadPoolExecutor, starts from null again.
            if (_threadPool == null) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Thread Pool Initiated with PoolSize " + _poolSize);
                }
                _threadPool = new ThreadPoolExecutor(_poolSize, _poolSize, _keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            }
            // invokeAll blocks until every site has answered. future.get rethrows a loader's
            // failure wrapped in ExecutionException, and getObject wraps that in turn in a
            // ConnectorException.
            List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);
            Set<SitesIterator> iter = new HashSet<>();
            for (Future<SitesIterator> future : futures) {
                SitesIterator tempItr = future.get();
                // Sites whose map came back empty, because the user is absent there or excluded,
                // are dropped. finalConsolidatedUser merges the user maps of the sites that
                // remain.
                if (tempItr.allUsersMap != null && tempItr.allUsersMap.size() > 0) {
                    iter.add(tempItr);
                }
            }
            ro = finalConsolidatedUser(identity, iter);
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception in loadUserProperties for thread" + e);
            }
            throw e;
        } finally {
            if (_threadPool != null) {
                _threadPool.shutdown();
                _threadPool = null;
            }
        }
        return ro;
    }



    /**
     * Starts the aggregation of the given object type over the configured site collections.
     * @param objectType
     * @param filter
     * @param options
     * @return Closeable iterator of interface ResourceObject
     * @throws ConnectorException: If any exception from managed system end occurs
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("--Aggregation Starts for --" + objectType);
        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        //Identifying proper Logger Method
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        //Generating Access Token
        initialise();
        // Unlike getObject and provision, aggregation always reloads the configuration and
        // requests a fresh token. initialise replaces the site lists but not _siteCollections,
        // which may still hold sites from the partition or from an earlier call.
        generateAccessToken();
        String partitionFilter = null;

        try {
            // The partition value is present only when the call came through
            // iterateObjects(Partition). Otherwise partitionFilter stays null and users are loaded
            // in parallel.
            if (null != options && null != options.get("partitionString")) {
                //retrieving partition filter if present
                partitionFilter = (String) options.get("partitionString");
            }
            // The iterator's constructor resolves the sites and fetches the first page of every
            // site, so failures of that first load surface here and not in next().
            return new SiteCollectionsIterator(objectType, _pageSize, this, null, partitionFilter);
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled())
                _log.error("Connector Exception while iterate objects :" + e);
            throw new ConnectorException(e);
        }
    }


    /**
     * Class AllSiteCollector
     */
    public class AllSiteCollector implements Callable<Set<String>> {
        //starting row count
        int count = 0;
        //increment incrementCount
        int rowlimit = 0;
        //Initializing the site collection
        Set<String> allSiteCollections = new HashSet<>();

        /**
         * Constructor to initialize the values
         *
         * @param count
         * @param rowLimit
         */
        public AllSiteCollector(int count, int rowLimit) {
            // count is the start row of this collector's search window and rowLimit its size.
            // getAllSites gives each collector a different count so that the windows of a round do
            // not overlap.
            if (_log.isDebugEnabled())
                _log.debug("All Site Collector :  count " + count + " row limit : " + rowLimit);
            this.count = count;
            this.rowlimit = rowLimit;
        }

        /**
         * Callable method which will be invoked by the instantiation of Implementer threads
         *
         * @throws ConnectorException
         */
        @Override
        public Set<String> call() throws Exception {
            HttpURLConnection urlConnection = null;
            // 400 is only a starting value; the status returned by processGETRequest overwrites it
            // before it is tested.
            int responseCode = 400;
            if (_log.isDebugEnabled()) {
                _log.debug("Starting collecting Sites for count " + count);
            }
            try {

                /** The domain placeholder gets replaced by the configured domain **/
                URL url = new URL("https://<domain>/_api/search/query?querytext='contentclass:STS_site%20contentclass:STS_web%20contentclass:STS_List'&startrow=".replace("https://<domain>", Util.isNotNullOrEmpty(getStringAttribute("sharepointURL")) ? getStringAttribute("sharepointURL") : "https://" + _sharepoint_Domain) + count + "&rowlimit=" + rowlimit);
                urlConnection = (HttpURLConnection) url.openConnection();
                responseCode = SPOConnectionManager.processGETRequest(url, urlConnection, _accessToken);
                if (_log.isDebugEnabled())
                    _log.debug("Response code returned from : getAllSites : " + responseCode);
                // Any other status returns an empty set and sets _stopIteration, as a failed search
                // has no further windows.
                if (responseCode == 200) {
                    String response;
                    // The whole body is joined into one string before parsing. try-with-resources
                    // closes the reader even when reading fails.
                    try (BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                        response = buffer.lines().collect(Collectors.joining("\n"));
                        urlConnection.getInputStream().close();
                    }
                    // An empty body yields an empty set for this window and ends the search.
                    if (!Util.isNotNullOrEmpty(response)) {
                        _stopIteration = true;
                        return new HashSet<>();
                    }
                    JSONParser parser = new JSONParser();
                    // The path read is PrimaryQueryResult, then RelevantResults with RowCount and
                    // Table.Rows, then each row's Cells. A missing level yields a null, and the
                    // exception that follows ends up in the catch below.
                    JSONObject _jsonObject = (JSONObject) parser.parse(response);
                    JSONObject jsonPrimaryResults = (JSONObject) _jsonObject.get("PrimaryQueryResult");
                    JSONObject jsonRelevantResults = (JSONObject) jsonPrimaryResults.get("RelevantResults");
                    // json-simple parses JSON integers as Long, which is why RowCount is cast to
                    // Long.
                    long rowCount = (Long) jsonRelevantResults.get("RowCount");
                    JSONObject jsonTables = (JSONObject) jsonRelevantResults.get("Table");
                    JSONArray jsonRows = (JSONArray) (jsonTables.get("Rows"));
                    Iterator jsonRowsIterator = jsonRows.iterator();
                    while (jsonRowsIterator.hasNext()) {
                        JSONObject jsonRow = (JSONObject) jsonRowsIterator.next();
                        JSONArray JsonCells = (JSONArray) (jsonRow.get("Cells"));
                        Iterator jsonCellIterator = JsonCells.iterator();
                        while (jsonCellIterator.hasNext()) {
                            JSONObject jsonCell = (JSONObject) jsonCellIterator.next();
                            // Only cells whose Key is "SiteName" contribute, and their Value is
                            // added to a Set. The same site name appearing in several rows or
                            // windows is kept once.
                            if (null != jsonCell && jsonCell.containsKey("Key") && "SiteName".equals(jsonCell.get("Key"))) {
                                allSiteCollections.add((String) jsonCell.get("Value"));
                            }
                        }
                    }
                    // This advance only affects this collector object. getAllSites computes the
                    // start row of every later window itself.
                    count = count + rowlimit;
                    // RowCount 0 means this window lies past the last result. The shared
                    // _stopIteration flag tells getAllSites not to start another round.
                    if (rowCount == 0) {
                        _stopIteration = true;
                    }
                } else {
                    _stopIteration = true;
                }
                if(null != urlConnection){
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception While fetching All Sites :  " + e);
                }
                // Any failure, including a parse error or a missing JSON field, is converted by
                // exceptionBucketing and thrown. getAllSites receives it from Future.get wrapped
                // in ExecutionException.
                throw SPOConnectionManager.exceptionBucketing(e);
            }
            finally {
                if(null != urlConnection){
                    urlConnection.disconnect();
                }
            }
            return allSiteCollections;
        }

    }

    /**
     * Method collects the URLs of all site collections using parallel search requests
     *
     * @return list of site collections
     * @throws ConnectorException
     */
    public Set<String> getAllSites() throws ConnectorException {

        if (_log.isDebugEnabled())
            _log.debug("Get all Sites : spawning Threads");
        // The search rows are counted from 1 here, so the first window covers rows 1 to _rowlimit.
        int startRow = 1;
        //instantiating executor framework
        ExecutorService es = Executors.newFixedThreadPool(_poolSize);
        // Each call creates a new fixed pool of _poolSize threads, which is shut down before the
        // method returns or throws. Results are queued from this thread only, as it collects the
        // futures.
        ConcurrentLinkedQueue<Set<String>> dataMapQueue = new ConcurrentLinkedQueue<>();
        ConcurrentHashMap<String, Future<Set<String>>> mapFutures = new ConcurrentHashMap<>();
        ConnectorException failure = null;
        // Rounds repeat until some collector sees RowCount 0 or fails and _stopIteration is set.
        // The flag is checked only between rounds, so a round always runs to completion.
        while (true) {
            if (_stopIteration)
                break;
            //Implementing the threads
            for (int i = 1; i <= _poolSize; i++) {
                // Each round submits _poolSize collectors on consecutive windows. Example: pool
                // size 5 and row limit 450 give start rows 1, 451, 901, 1351 and 1801, and the
                // next round begins at 2251.
                Callable<Set<String>> c = new AllSiteCollector(startRow, _rowlimit);
                // The keys "allSite1" to "allSiteN" are reused in every round, so put replaces the
                // previous round's futures and the map only ever holds the current round.
                mapFutures.put("allSite" + i, es.submit(c));
                startRow = startRow + _rowlimit;
            }

            // get() blocks on each future in turn. Every result is queued, including empty sets
            // from windows past the end.
            for (Map.Entry<String, Future<Set<String>>> mapEntry : mapFutures.entrySet()) {
                Future<Set<String>> refMapFuture = mapEntry.getValue();
                try {
                    dataMapQueue.add(refMapFuture.get());
                } catch (Exception e) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Exception while Running Threads " + e);
                    }
                    // A failed collector is passed to exceptionBucketing, the loop moves on to
                    // the remaining futures and no further round is started. Its window's sites
                    // are missing, so the search fails once the round is done.
                    failure = SPOConnectionManager.exceptionBucketing(e);
                    _stopIteration = true;
                }
            }
        }
        // The flag is an instance field, so it is reset here; otherwise the next call to
        // getAllSites would stop before its first round.
        _stopIteration = false;
        // When a collector failed, the sites gathered so far are not added to _siteCollections.
        // The exception of the last failing future in the round is thrown after the pool is shut
        // down.
        if (null != failure) {
            es.shutdown();
            throw failure;
        }
        // Results are added to the existing _siteCollections, so entries already present remain.
        // The returned value is that same field, which is why callers that assign the result to
        // _siteCollections keep the same Set.
        for (Set<String> test : dataMapQueue)
            _siteCollections.addAll(test);

            //Removing site's specifies in _excludeSites
            if (!Util.isEmpty(_excludeSites)) {
                // Removal is by exact string, using the trimmed exclusion entries from
                // listCleanUp.
                _siteCollections.removeAll(_excludeSites);
            }
        if (_log.isDebugEnabled())
            _log.debug("Exiting All Sites with number of site Collections " + _siteCollections.size());
        try {
            // shutdown stops new submissions without waiting. All futures have already been read
            // by this point, so no collector is still running.
            es.shutdown();
        } catch (SecurityException ex) {
            if (_log.isInfoEnabled())
                _log.info("Failed to shutdown threadpool " + ex);
        }
        return _siteCollections;
    }


    /**
     * Loads the users of a site collection in a worker thread
     *
     */
    public class UserPropertiesLoader implements Callable<SitesIterator> {
        /**
         * A null siteItr makes call() load a site's first page. A non-null one makes call() fetch
         * the next page into that existing iterator.
         */
        SitesIterator siteItr;
        O365SharepointOnlineConnector sharepointOnline;
        String url;
        String identity;
        int pageSize;

        /**
         * Constructor
         *
         * @param url
         * @param sharepointOnline
         * @param pageSize
         * @param identity:        value of the LoginName
         * @param iter
         */
        public UserPropertiesLoader(String url, O365SharepointOnlineConnector sharepointOnline, int pageSize, String identity, SitesIterator iter) throws ConnectorException {
            // The constructor only stores its arguments; no request is sent until call() runs on a
            // pool thread.
            this.sharepointOnline = sharepointOnline;
            this.url = url;
            this.identity = identity;
            this.pageSize = pageSize;
            this.siteItr = iter;
        }

        /**
         * Overriding the call method
         *
         * @return site iterator
         * @throws ConnectorException
         */
        @Override
        public SitesIterator call() throws ConnectorException, IOException, ParseException {
            // Both branches send one REST request on the pool thread. The SitesIterator
            // constructor loads the first page, and getNextBatch loads the next page at the
            // iterator's current skip offset.
            if (siteItr == null) {

                siteItr = new SitesIterator(url, sharepointOnline, pageSize, identity, null);

            } else {

                // A false result means the refill brought no users. The flag set below makes
                // threadPoolExecutor drop this site in its "Remove" branch.
                boolean isCleanUp = siteItr.getNextBatch(siteItr);
                if (!isCleanUp) {
                    //flag the site which has no more users, so the caller removes it from the sites being iterated
                    siteItr.setSiteIteratorCleanUp(true);
                }
            }
            return siteItr;
        }
    }

    /**
     * Creating Site Collections iterator
     * Iterates accounts or groups over the site collections
     */
    public class SiteCollectionsIterator implements CloseableIterator<ResourceObject> {
        O365SharepointOnlineConnector sharePointOnlineConnector;
        int pageSize;
        /**
         * Holds one iterator per site that still has users waiting to be returned. cleanUp and
         * threadPoolExecutor remove a site once it is drained and has no further page.
         */
        List<SitesIterator> sitesForAccount = new ArrayList<>();
        List<GroupIterator> sitesForGroup = new ArrayList<>();
        /**
         * hasNext returns this flag directly. It turns false in cleanUp, in getResourceObject once
         * no site is left, and in getGroupsPopulated once every group iterator is used up.
         */
        boolean isSiteAvailable = true;
        String objectType;
        /**
         * The group iterator of the site being read. Sites are read one at a time, starting from
         * the first entry of sitesForGroup.
         */
        GroupIterator processItr = null;
        String identity;
        String filter;

        /**
         * Constructor
         * @param objectType
         * @param pageSize
         * @param sharePointOnlineConnector
         * @param identity
         * @param partitionFilter
         * @throws ConnectorException
         */
        public SiteCollectionsIterator(String objectType, int pageSize, O365SharepointOnlineConnector sharePointOnlineConnector, String identity, String partitionFilter) throws ConnectorException {
            this.pageSize = pageSize;
            this.sharePointOnlineConnector = sharePointOnlineConnector;
            this.objectType = objectType;
            this.identity = identity;
            this.filter = partitionFilter;
            // Site resolution follows the same rule as createThreadPool: the set is kept when it
            // is already filled, otherwise it is searched with allSites or copied from the
            // inclusion list. An empty result leads to the exception at the end of the
            // constructor.
            if (Util.isEmpty(_siteCollections)) {
                if (is_allSites()) {
                    _siteCollections = sharePointOnlineConnector.getAllSites();
                } else {
                    _siteCollections = new HashSet<>(this.sharePointOnlineConnector.get_includeSites());
                }
            }

            if (!Util.isEmpty(_siteCollections)) {
                try {
                    if ("account".equalsIgnoreCase(objectType)) {
                        // With a partition value, the sites are loaded one after another on this
                        // thread, each request filtered by the LoginName prefix. Without one, all
                        // sites load in parallel through threadPoolExecutor with op "Add".
                        if (Util.isNotNullOrEmpty(partitionFilter)) {
                            for (String site : _siteCollections) {
                                SitesIterator itr = new SitesIterator(site, this.sharePointOnlineConnector, pageSize, identity, partitionFilter);
                                //Empty site Checks
                                if (!Util.isEmpty(itr.allUsersMap)) {
                                    sitesForAccount.add(itr);
                                }
                            }
                        } else {
                            List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<>();
                            for (String site : _siteCollections) {
                                userPropertiesLoader.add(new UserPropertiesLoader(site, sharePointOnlineConnector, _pageSize, identity, null));
                            }
                            // The "Add" branch keeps only the sites whose first page contains at
                            // least one user.
                            threadPoolExecutor(userPropertiesLoader, "Add");
                        }
                    } else if ("group".equalsIgnoreCase(objectType)) {
                        for (String site : _siteCollections) {
                            // Every GroupIterator receives the same _siteCollections Set. Each one
                            // removes its own site from it when it runs out of groups, and
                            // getAllGroupsData fetches nothing once that set is empty.
                            GroupIterator itr = new GroupIterator(_siteCollections, pageSize, this, site);
                            sitesForGroup.add(itr);
                        }
                    }

                } catch (ConnectorException e) {
                    if (_log.isErrorEnabled()) {
                        _log.error("ConnectorException : " + e);
                    }
                    // Both catch blocks pass the exception through exceptionBucketing. Checked
                    // failures from the worker pool, such as ExecutionException, reach the caller
                    // in the same converted form as connector errors.
                    throw SPOConnectionManager.exceptionBucketing(e);
                } catch ( Exception e) {
                    if (_log.isErrorEnabled()) {
                        _log.error("Exception : " + e);
                    }
                    throw SPOConnectionManager.exceptionBucketing(e);
                }
            } else {
                _log.error("Received empty sites from manage system");
                throw new ConnectorException("Sites are not present at Managed System");
            }

        }

        /**
         * Implementing close
         */
        @Override
        public void close() {

        }

        /**
         * @return true or false
         */
        @Override
        public boolean hasNext() {
            // No request is made here. For groups, next() can still return null while this is
            // true, once each time a site runs out of groups, so callers must tolerate a null
            // element.
            return isSiteAvailable;
        }

        /**
         * Method creates resource object for Account
         * @return ResourceObject
         * @throws ConnectorException
         */
        public ResourceObject getResourceObject() throws ConnectorException {
            // Performs one step of a merge across sites. Each site's pending users are in
            // ascending LoginName order, because getUsers asks for $orderby LoginName asc and the
            // map keeps insertion order. The step takes the first user of every site and groups
            // the sites by that login name. The smallest name is processed, and only from the
            // sites where it is currently first.
            if (_log.isDebugEnabled())
                _log.debug("Get resource Object");
            Map<String, Set<SitesIterator>> firstUsersFromAllSites = new LinkedHashMap<>();
            String loginName = null;
            ResourceObject ro = null;
            if (!Util.isEmpty(sitesForAccount)) {
                // Example: sites A, B and C have first users "ann", "bob" and "ann". The map
                // becomes ann to {A, C} and bob to {B}. Only ann is built now, and B keeps bob for
                // a later call.
                for (SitesIterator itr : sitesForAccount) {
                    //Get the first element of every iterator in map
                    Object firstUser = itr.getFirstElement(itr);
                    try {
                        loginName = getLoginName(firstUser);
                    } catch (ParseException e) {
                        if (_log.isErrorEnabled())
                            _log.error("Parse Exception " + e);
                        SPOConnectionManager.exceptionBucketing(e);
                    }
                    if (Util.isNotNullOrEmpty(loginName)) {
                        if (firstUsersFromAllSites.containsKey(loginName)) {
                            Set<SitesIterator> itrList = firstUsersFromAllSites.get(loginName);
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        } else {
                            Set<SitesIterator> itrList = new HashSet<>();
                            itrList.add(itr);
                            firstUsersFromAllSites.put(loginName, itrList);
                        }
                    }
                }
                //Sorting by login name
                firstUsersFromAllSites = new TreeMap<>(firstUsersFromAllSites);
                // The TreeMap orders the collected names in natural String order, so key 0 is the
                // smallest login name among the sites' first users.
                if (!Util.isEmpty(firstUsersFromAllSites.keySet())) {
                    String loginNameToProcess = (String) firstUsersFromAllSites.keySet().toArray()[0];
                    if (_log.isDebugEnabled())
                        _log.debug("Processing user : " + loginNameToProcess);
                    ro = finalConsolidatedUser(loginNameToProcess, firstUsersFromAllSites.get(loginNameToProcess));
                    // The user is removed from the sites it came from only after the merge, and
                    // those sites are refilled if that emptied them. The next call then sees each
                    // site's new first user.
                    cleanUp(firstUsersFromAllSites.get(loginNameToProcess), loginNameToProcess);
                    firstUsersFromAllSites.clear();
                }
            }else{
                // Once no site is left, the flag turns false before the exception is thrown, so
                // next() logs it and returns null instead of failing the aggregation.
                isSiteAvailable = false;
                throw new InvalidConfigurationException("Sites are not present at Managed System");
            }
            if (_log.isDebugEnabled())
                _log.debug("resource object " + ro);
            return ro;
        }

        /**
         * Method creates resource objects for both user and group
         * @return ResourceObject
         */
        @Override
        public ResourceObject next() {
            // The work is chosen by object type on each call. A type other than "account" or
            // "group" falls through and returns null.
            try {
                if ("account".equalsIgnoreCase(objectType)) {
                    return getResourceObject();
                } else if ("group".equalsIgnoreCase(objectType)) {
                    return getGroupsPopulated();
                }
            } catch (
                    ConnectorException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception in Next Method : Site Collection Iterator : " + e);
                }
                SPOConnectionManager.exceptionBucketing(e);
                // next() cannot throw a checked exception, so a failure reaches the caller
                // unchecked and fails the aggregation. The exception getResourceObject raises
                // once no site iterator is left (isSiteAvailable already false) only ends it.
                if (isSiteAvailable)
                    throw new RuntimeException(e);
            }
            return null;
        }

        /**
         * Method returns the next group of the site being processed
         * @return resource object
         * @throws ConnectorException
         */
        public ResourceObject getGroupsPopulated() throws ConnectorException {
            // Only one site is read at a time. When a site's iterator is first picked, its first
            // page is fetched. When it runs dry, it is removed and this call returns null; the
            // next call moves on to the next site. Example: three sites give three such nulls,
            // plus a final one once isSiteAvailable turns false.
            if (!Util.isEmpty(sitesForGroup)) {
                if (null == processItr) {
                    processItr = sitesForGroup.get(0);
                    processItr.getAllGroupsData();
                }
                if (processItr.hasNext()) {
                    //Get resource Object
                    return processItr.getResourceObject();
                } else {
                    sitesForGroup.remove(processItr);
                    processItr = null;
                }
            } else {
                isSiteAvailable = false;
            }
            return null;
        }

        /**
         * @param user
         * @return LoginName LoginName of the user which was received from the managing system
         * @throws ParseException
         */
        public String getLoginName(Object user) throws ParseException {
            // A null user gives a null name, which getResourceObject skips, so that site then
            // takes no part in the current merge step.
            Map<String, Object> map = new HashMap<>();
            String loginName = null;
            if (null != user) {
                map = (Map<String, Object>) user;
                loginName = (String) map.get("LoginName");
                if (Util.isNotNullOrEmpty(loginName)) {
                    return loginName;
                }
            }
            return loginName;
        }

        /**
         * @param itr
         * Method removes the processed user from the site iterators and fetches the next batch of exhausted sites
         */
        public void cleanUp(Set<SitesIterator> itr, String loginName) throws ConnectorException {
            // For every site that supplied the merged user, the user is removed first, and only
            // then is the site tested for being drained. A drained site is refilled on this thread
            // when a partition value is set. It is dropped when its last page has already been
            // read, and queued for a background refill otherwise.
            if (null != itr) {
                List<UserPropertiesLoader> userPropertiesLoader = new ArrayList<>();
                for (SitesIterator item : itr) {
                    // The removal uses the exact key that getResourceObject grouped on. That key
                    // came from the same maps, so it matches without the lower-case fallback of
                    // finalConsolidatedUser.
                    if ((null != item.allUsersMap) && !Util.isEmpty(item.allUsersMap)) {
                        item.allUsersMap.remove(loginName);
                    }
                    if (!item.hasNext()) {
                        // In partition mode, getNextBatch fetches the next page on this thread. A
                        // page without users removes the site at once, instead of leaving it to
                        // the flag-based removal in threadPoolExecutor.
                        try {
                            //Populate the map
                            if (Util.isNotNullOrEmpty(filter)) {
                                //with a partition filter the next batch is fetched in this thread
                                if (!item.getNextBatch(item)) {
                                    // Removal from sitesForAccount is safe with respect to this
                                    // loop, since the loop walks the separate set passed in and
                                    // not that list.
                                    sitesForAccount.remove(item);
                                }
                            } else if(item.isCompleted == true) {
                                //Removing the site Collection from list if fetching the all data completed
                                sitesForAccount.remove(item);
                            } else {
                                //adding to background threads
                                userPropertiesLoader.add(new UserPropertiesLoader(null, sharePointOnlineConnector, _pageSize, null, item));
                            }

                        } catch (ParseException | IOException | ConnectorException e ) {
                            if (_log.isErrorEnabled()) {
                                _log.error("Exception  : " + e);
                            }
                            throw SPOConnectionManager.exceptionBucketing(e);
                        }
                    }
                }
                /* Fetching the next batches in worker threads */
                if((userPropertiesLoader !=null) && (userPropertiesLoader.size()>0)){
                    // Background refills run in one invokeAll batch. Sites that come back empty
                    // are flagged by UserPropertiesLoader and removed in the "Remove" branch. A
                    // failed refill fails the aggregation, as its site's page stays empty.
                    try{
                    // The refills run together as one invokeAll batch. The "Remove" branch then
                    // drops the sites that UserPropertiesLoader flagged as empty.
                    threadPoolExecutor(userPropertiesLoader, "Remove");
                } catch (Exception e) {
                        if (_log.isErrorEnabled())
                            _log.error("Exception in site iterator cleanup - " + e.getMessage());
                    throw SPOConnectionManager.exceptionBucketing(e);
                }
            }
            }
            //checking for next site accounts if available
            if (Util.isEmpty(sitesForAccount)) {
                isSiteAvailable = false;
            }
        }

        /**
         * Method to run the process in parallel using threads
         *
         * @param userPropertiesLoader
         * @param op
         * @throws Exception
         */
        public void threadPoolExecutor(List<UserPropertiesLoader> userPropertiesLoader, String op) throws Exception {
            // The pool is created when _threadPool is null and is shut down and reset in the
            // finally block, so every batch runs on a fresh pool. A failure from any worker
            // reaches the caller as the ExecutionException thrown by future.get.
            try {
                if (_threadPool == null) {
                    if (_log.isDebugEnabled())
                        _log.debug("Thread Pool Initiated with PoolSize - " + _poolSize);
                    _threadPool = new ThreadPoolExecutor(_poolSize, _poolSize, _keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
                }
                List<Future<SitesIterator>> futures = _threadPool.invokeAll(userPropertiesLoader);
                for (Future<SitesIterator> future : futures) {
                    SitesIterator tempItr = future.get();
                    // "Add" keeps sites whose first page has users, and "Remove" drops sites
                    // flagged after an empty refill. The comparison ignores case, and any other op
                    // reads the futures without changing the list.
                    if (op.equalsIgnoreCase("Add")) {
                        if ((tempItr.allUsersMap != null) && (tempItr.allUsersMap.size() > 0)) {
                            sitesForAccount.add(tempItr);
                        }
                    } else if (op.equalsIgnoreCase("Remove")) {
                        //checking for the flag to cleanup the empty site.
                        if (tempItr.isSiteIteratorCleanUp()) {
                            sitesForAccount.remove(tempItr);
                        }
                    }
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (_threadPool != null) {
                    _threadPool.shutdown();
                    _threadPool = null;
                }
            }
        }


    }

    /**
     * Pages through the users of a single site collection
     */
    public class SitesIterator {
        /**
         * listOfUsers holds the raw last page. allUsersMap holds the users still waiting to be
         * returned, keyed by LoginName in the order the server returned them.
         */
        List<Object> listOfUsers = new ArrayList<>();
        Map<String, Object> singleUserObjectMap = new HashMap<>();
        Map<String, Object> allUsersMap = new LinkedHashMap<>();
        int pageSize = 0;
        O365SharepointOnlineConnector sharepointOnline;
        String siteUrl;
        /**
         * The $skip value for the next page, advanced by pageSize after each page that contributed
         * users.
         */
        int endRow = 0;
        boolean isCleanUp = false;
        /**
         * Set when the last page came back shorter than pageSize. cleanUp then drops the drained
         * site instead of requesting another page.
         */
        boolean isCompleted = false;
        String identity;
        String partitionFilter;

        /**
         * Construction sends the first request at once, so creating a SitesIterator is a network
         * call that can throw.
         */
        public SitesIterator(String url, O365SharepointOnlineConnector sharepointOnline, int pageSize, String identity,
                String partitionFilter) throws ConnectorException, IOException, ParseException {
            siteUrl = url;
            this.pageSize = pageSize;
            this.sharepointOnline = sharepointOnline;
            this.identity = identity;
            this.partitionFilter = partitionFilter;
            getUsers();
        }

        /**
         * New users are added to allUsersMap without clearing it. Refills only happen when the map
         * is already empty, and an empty or null siteUrl makes this method do nothing.
         */
        public void getUsers() throws ConnectorException, IOException, ParseException {
            if (Util.isNotNullOrEmpty(siteUrl)) {
                listOfUsers = sharepointOnline.getUsers(siteUrl, pageSize, endRow, identity, partitionFilter);
                for (Object user : listOfUsers) {
                    Map<String, Object> userMap = sharepointOnline.populateUserMap(user, siteUrl);
                    if (!Util.isEmpty(userMap.keySet())) {
                        // A second entry with the same LoginName on one page replaces the first
                        // one's value but keeps its original position in the LinkedHashMap.
                        allUsersMap.put((String) userMap.get("LoginName"), userMap);
                    }
                }
                if (!Util.isEmpty(allUsersMap)) {
                    // Example: pageSize 500 gives $skip 0 for the first page and 500 for the
                    // second. In get-object mode the URL ignores both values.
                    endRow += pageSize;
                }
                // A page with fewer users than pageSize is taken as the last one. Example:
                // pageSize 500 and 320 users returned sets isCompleted, and cleanUp then drops the
                // site once it is drained instead of fetching again. The count is of users the
                // site returned, before the exclusion list.
                if (!Util.isEmpty(allUsersMap) && listOfUsers.size() < pageSize) {
                    isCompleted = true;
                }
            }
        }

        public boolean hasNext() {
            if (!Util.isEmpty(allUsersMap)) {
                return true;
            }
            return false;
        }

        /**
         * The first key in insertion order is the smallest LoginName still pending for this site,
         * given the ascending order of the request.
         */
        public Object getFirstElement(SitesIterator itr) {
            if (!Util.isEmpty(itr.allUsersMap)) {
                String ln = (String) itr.allUsersMap.keySet().toArray()[0];
                return itr.allUsersMap.get(ln);
            }
            return null;
        }

        public Object getObjectByLoginName(String loginName) {
            return allUsersMap.get(loginName);
        }

        public void setAllUsersMap(Map<String, Object> allUsersMap) {
            this.allUsersMap = allUsersMap;
        }

        public boolean isSiteIteratorCleanUp() {
            return isCleanUp;
        }

        public void setSiteIteratorCleanUp(boolean isCleanUp) {
            this.isCleanUp = isCleanUp;
        }

        /**
         * getUsers runs on the iterator passed in, while the test reads this object's map. Both
         * callers pass the iterator itself, so the two refer to the same map.
         */
        public boolean getNextBatch(SitesIterator itr) throws ConnectorException, IOException, ParseException {
            itr.getUsers();
            if (!Util.isEmpty(allUsersMap)) {
                return true;
            }
            return false;
        }
    }


    /**
     * Method to get the users of a site collection along with their groups
     * @param siteUrl
     * @param pageSize
     * @param endRow
     * @param identity:      value of the LoginName
     * @param partitionFilter : partition value if present
     * @return list of user objects
     * @throws ConnectorException
     */
    public List<Object> getUsers(String siteUrl, int pageSize, int endRow, String identity, String partitionFilter) throws ConnectorException, IOException, ParseException {
        // One page of users is returned per call. A status other than 200, or a 401 that is not
        // retried, gives an empty list rather than an exception.
        if (_log.isDebugEnabled())
            _log.debug("Get users Method for : " + siteUrl + " with page Size " + pageSize);
        String encodedIdentity = identity;
        // The identity goes into the @v alias of the siteusers(@v) request, so it is URL-encoded
        // as UTF-8 first.
        if (Util.isNotNullOrEmpty(identity)) {
            encodedIdentity = URLEncoder.encode(identity, "UTF-8");
        }
        // Site URLs with spaces get the same treatment as the inclusion list in listCleanUp:
        // lower-cased and with spaces encoded as %20.
        if(siteUrl.contains(" ")){
            siteUrl=siteUrl.toLowerCase().replace(" ","%20");
        }
        URL url = null;
        // By default principals of type 1 or 4 are requested. With _skipDomainGroups only type 1
        // is requested, so the type-4 entries that populateUserMap marks as IsDomainGroup never
        // arrive.
        String filter = "&$filter=((PrincipalType+eq+1)+or+(PrincipalType+eq+4))";
        List<Object> siteUsers = new ArrayList<>();
        HttpURLConnection _urlConnection =null;

        // For these symbols no lower-case alternative is added to the partition filter, because
        // lower-casing would not change them.
        List<String> listOfSupportedSymbols = Arrays.asList("'", "-", "_");
        try {

            if (_skipDomainGroups) {
                filter = "&$filter=PrincipalType+eq+1";
            }
            if (_isGetObject) {
                // The single-user request expands Groups and has no paging, and the response is a
                // single user object rather than a value array.
                url = new URL(siteUrl + String.format("/_api/web/siteusers(@v)?@v='%s'&$expand=Groups", encodedIdentity));
            } else {
                //Checks If partition is required then attaching the following parameter to HTTP Object
                if (_isPartitionRequired) {
                   if (Util.isNotNullOrEmpty(partitionFilter)) {
                        String filterString = null;
                        // The filter is appended with "+and+" to the principal type condition.
                        // Each branch prefixes the partition value with the membership prefix and
                        // encodes the whole text as UTF-8.
                        switch (partitionFilter) {

                            case "'":
                                // A lone quote is written twice, as OData string literals escape a
                                // quote by doubling it. Without that the startswith literal would
                                // end early.
                                filterString = URLEncoder.encode("i:0#.f|membership|" + partitionFilter + partitionFilter, "UTF-8");
                                filterString = String.format("+and+(startswith(LoginName,'%s'))", filterString);
                                filter = filter + filterString;
                                break;
                            default:
                                filterString = URLEncoder.encode("i:0#.f|membership|" + partitionFilter, "UTF-8");
                                filterString = String.format("+and+(startswith(LoginName,'%s'))", filterString);
                                String ORfilter = "";
                                // Example: partition "A" yields startswith on the prefix plus "A",
                                // then an "or" clause on the prefix plus "a". For "-" the "or"
                                // part stays empty.
                                if (Util.isNotNullOrEmpty(partitionFilter.toLowerCase()) && (!listOfSupportedSymbols.contains(partitionFilter))) {
                                    ORfilter = URLEncoder.encode("i:0#.f|membership|" + partitionFilter.toLowerCase(), "UTF-8");
                                    ORfilter = String.format("+or+(startswith(LoginName,'%s'))", ORfilter);
                                }
                                filter = filter + filterString + ORfilter;

                        }
                    }
                    // Users are requested ordered by LoginName ascending. getResourceObject relies
                    // on this order when it merges sites by their first pending user.
                    url = new URL(siteUrl + String.format("/_api/web/siteusers?$expand=Groups&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d&$orderby=+LoginName+asc", filter, pageSize, endRow));

                } else {
                    url = new URL(siteUrl + String.format("/_api/web/siteusers?$expand=Groups&$select=Groups/ID,Groups/Title,Id,Title,Email,IsSiteAdmin,LoginName,principalType%s&$top=%d&$skip=%d&$orderby=+LoginName+asc", filter, pageSize, endRow));
                }
            }
            _urlConnection = (HttpURLConnection) url.openConnection();
            int responseCode = SPOConnectionManager.processGETRequest(url, _urlConnection, _accessToken);
            if (_log.isDebugEnabled())
                _log.debug("response code from getUsers : " + responseCode);
                if (responseCode == 200) {
                    String response;
                    try (BufferedReader buffer = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream()))) {
                        response = buffer.lines().collect(Collectors.joining("\n"));
                    }
                    JSONParser parser = new JSONParser();
                    // An empty body leaves siteUsers as the empty list. In get-object mode the
                    // whole response is one user, otherwise the "value" array is the page.
                    if (Util.isNotNullOrEmpty(response)){
                        JSONObject _jsonObject = (JSONObject) parser.parse(response);
                        if (_isGetObject) {
                            //get object returns the single user object
                            siteUsers.add(_jsonObject);
                        } else {
                            siteUsers = (List) _jsonObject.get("value");
                        }
                    }
                }
                else if (responseCode == 401) {
                    // On 401 the configuration is reloaded, a new token is generated, and the same
                    // page is requested again, once: a 401 on the retry returns an empty list. URLs
                    // containing "-my" are not retried and return an empty list.
                    if (!url.toString().contains("-my") && !Boolean.TRUE.equals(_isTokenRetry.get())) {
                        initialise();
                        generateAccessToken();
                        //Retrying with the new access token
                        _isTokenRetry.set(true);
                        // The ThreadLocal marks the retry only for the current thread, so parallel
                        // loaders each track their own retry. The finally block clears it again
                        // whether the retry succeeds or throws.
                        try {
                            siteUsers = getUsers(siteUrl, pageSize, endRow, identity, partitionFilter);
                        } finally {
                            _isTokenRetry.set(false);
                        }
                    }
                }
        }catch(Exception e){
            if(_log.isErrorEnabled()){
                _log.error("Exception While fetching Users  : "+e);
            }
            // Every failure, including one from the retried call, is converted through
            // exceptionBucketing. A site that fails therefore fails the load instead of returning
            // an empty page.
            throw SPOConnectionManager.exceptionBucketing(e);
        }
        finally{
            if(null != _urlConnection){
                _urlConnection.disconnect();
            }
        }
        return siteUsers;
    }


        /**
     * To create user Map according to account Schema
     * @param user
     * @param url
     * @return the user data in a resource map format
     * @throws SchemaNotDefinedException
     */
    public Map populateUserMap(Object user, String url) throws SchemaNotDefinedException {
        if (_log.isDebugEnabled())
            _log.debug("populates user map Based on Account Schema");
        Map userFinalMap = new HashMap();
        boolean skip = false;
        // Every exclusion entry is tested and the loop does not stop at the first hit. Example: an
        // entry "System" excludes a user whose Title is "System Account". An excluded user yields
        // an empty map, which SitesIterator skips.
        for (String item : _userExclusionList) {
            Map mapper = (Map) user;
            String userName = (String) mapper.get("LoginName");
            String title = (String) mapper.get("Title");
            if (userName.contains(item) || title.contains(item)) {
                skip = true;
            }
        }

        if (!skip) {
            //Creating User Map
            Map<String, Object> userProMap = new HashMap<>();
            userProMap = (Map) user;
            // Raw keys are copied with three exceptions. Groups becomes a list of group odata.id
            // URLs, Title is split into name parts, and Id is stored as ID; every other key is
            // copied unchanged.
            for (Object key : userProMap.keySet()) {
                if ("Groups".equalsIgnoreCase(key.toString())) {
                    List<Object> groups = (List<Object>) userProMap.get(key);
                    //Adding Groups attribute separately because of multiple value
                    List<String> groupInfo = new ArrayList<>();
                    // "Groups" is put inside the loop, so a user with an empty Groups array gets
                    // no "Groups" key at all.
                    groups.forEach(group -> {
                        Map<String, Object> map = (Map) group;
                        groupInfo.add((String) map.get("odata.id"));
                        userFinalMap.put("Groups", groupInfo);
                    });
                } else if ("Title".equalsIgnoreCase(key.toString())) {
                    String title = (String) userProMap.get("Title");
                    // The title is split on single spaces and only the first two parts are used.
                    // Example: "Ann Lee Smith" gives FirstName "Ann", LastName "Lee" and Name "Ann
                    // Lee Smith".
                    String[] array = title.split(" ");
                    if (array.length >= 1) {
                        userFinalMap.put("FirstName", array[0]);
                    }
                    if (array.length >= 2) {
                        userFinalMap.put("LastName", array[1]);
                    }
                    //Setting Name
                    userFinalMap.put("Name", title);
                } else if ("Id".equalsIgnoreCase(key.toString())) {
                    //Id is stored upper-cased as ID
                    userFinalMap.put(key.toString().toUpperCase(), userProMap.get("Id"));
                } else {
                    userFinalMap.put(key, userProMap.get(key));
                }
            }

            //if PricipalType =4 then it is Domain Group
            if (!_skipDomainGroups && SharePointOnlineConstants.SECURITY_GROUP_PRINCIPAL_TYPE == ((Number) userFinalMap.get("PrincipalType")).intValue()) {
                // json-simple returns PrincipalType as a Long, hence the Number cast. The marker
                // is only set while domain groups are requested at all.
                userFinalMap.put("IsDomainGroup", true);
            }
            // SiteCollections holds just this site's URL. finalConsolidatedUser appends the lists
            // of the other sites that contain the same user.
            if (!Util.isEmpty(userFinalMap) && Util.isNotNullOrEmpty(url)) {
                Set siteCollection = new HashSet();
                siteCollection.add(url);
                List<String> sitecoll = new ArrayList<>();
                sitecoll.addAll(siteCollection);
                userFinalMap.put("SiteCollections", sitecoll);
            }
        }
        if (_log.isDebugEnabled())
            _log.debug("User Map created : " + userFinalMap);
        return userFinalMap;
    }

    /**
     * This method invokes "Before" and "After" scripts using the provisioning plan object
     * @param plan the ProvisioningPlan object
     * @return the ProvisioningResult for the requested operation in an AbstractRequest object
     */
    @SuppressWarnings("deprecation")
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException{
        if (_log.isDebugEnabled()) {
            _log.debug("Enter provision");
        }
        ProvisioningResult connectionResult=new ProvisioningResult();
        // A null plan and a plan without requests both end in InvalidRequestException through
        // exceptionBucketing, in the else branches at the end.
        if (plan != null) {
            if (_log.isDebugEnabled()) {
                try {
                    // The plan is serialised only when debug logging is on. A failure to serialise
                    // is logged and does not stop provisioning.
                    ProvisioningPlan log = ProvisioningPlan.getLoggingPlan(plan);
                    _log.debug("provisioning plan: \n" + log.toXml());
                } catch (Throwable t) {
                    if (_log != null && _log.isErrorEnabled()) {
                        _log.error("Unable to serialize plan");
                    }
                }
            }
            List<AbstractRequest> requests = plan.getAllRequests();
            List<AccountRequest> tempAccRequest = new ArrayList<>();
            boolean isPreScriptConfigured=false;
            if (requests != null) {

                // The token is fetched only when none is cached yet, as in getObject.
                if (Util.isNullOrEmpty(_accessToken)) {
                    initialise();
                    generateAccessToken();
                }

                for (AbstractRequest req : Util.safeIterable(requests)) {

                    ObjectOperation operation = req.getOp();
                    Schema schema = getSchema(req);
                    String objectType = schema.getObjectType();

                    // These checks run before the per-request try block, so an unsupported
                    // operation throws out of provision and the remaining requests are not
                    // processed.
                    if ((operation == ObjectOperation.Delete && objectType.equalsIgnoreCase("account")) ||
                        operation == ObjectOperation.Enable ||
                        operation == ObjectOperation.Disable) {
                            throw new ConnectorException(operation.toString() + " operation is not supported by the connector");
                    }

                    ProvisioningResult result = null;
                    try {
                        if (_log.isInfoEnabled()) {
                            _log.info("Handling provisioning request for id:" + req.getNativeIdentity());
                        }
                        //Invoke the Pre Script
                        ObjectOperation op = req.getOp();
                        // IncludeRules fills this map with the matching "preScript" and
                        // "postScript" rules and the encoded application attributes, but only when
                        // "nativeRules" is configured.
                        Map<String, Object> Data = new HashMap<>();
                        IncludeRules(op.toString(),Data);
                        if (Data.containsKey("preScript")) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Application has PreScript configured for the requested operation");
                            }
                            Data.put("Request", req);
                            // The before-script may hand back a replacement request under
                            // "updated_request". Later steps use that replacement, while the
                            // dispatch below still follows the operation read from the original
                            // request.
                            RpcResponse iqserviceResponse = callIQService(Data, "runBeforeScript");
                            if (iqserviceResponse != null) {
                                Map<String, Object> responseAttrbutes = iqserviceResponse.getResultAttributes();
                                if (!Util.isEmpty(responseAttrbutes) && (responseAttrbutes.get("updated_request") != null)) {
                                    req = (AbstractRequest) responseAttrbutes.get("updated_request");
                                    if((req != null) && (req instanceof AccountRequest)) {
                                        isPreScriptConfigured=true;
                                    }
                                }
                            }
                        }
                        List<AttributeRequest> attrRequests = req.getAttributeRequests();
                        // A null operation is handled like Modify. Account requests go to
                        // updateAccount and all other requests to updateGroup.
                        if (op == ProvisioningPlan.ObjectOperation.Create) {
                            result = create(req, attrRequests);
                        } else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
                            if (objectType.equalsIgnoreCase("account")) {
                                result = updateAccount(req.getNativeIdentity(), attrRequests);
                            } else {
                                result = updateGroup(req.getNativeIdentity(), attrRequests);
                            }
                        } else if (op == ProvisioningPlan.ObjectOperation.Delete) {
                            result = deleteGroup(req);
                        }
                        if (result != null && result.getStatus() == "failed") {
                             List<Message> errors = result.getErrors();
                              for (Message msg : errors) {
                                // shouldRetry is called for each error message until it first
                                // returns true.
                                if (shouldRetry(null, msg.getMessage(), result)) {
                                    break;
                                }
                            }
                        }
                        req.setResult(result);

                        //Invoking Pos Script
                        if (Data.containsKey("postScript")) {
                            // The after-script receives the request with its result already set.
                            // Its messages are added to the result as warnings.
                            if (_log.isDebugEnabled()) {
                                _log.debug("Application has PostScript configured for the requested operation");
                            }
                            Data.put("Request", req);
                            RpcResponse iqserviceResponse = callIQService(Data, "runAfterScript");
                            if (iqserviceResponse != null) {
                                Map<String, Object> responseAttrbutes = iqserviceResponse.getResultAttributes();
                                if (!Util.isEmpty(responseAttrbutes) && (responseAttrbutes.get("updated_request") != null)) {
                                    req = (AbstractRequest) responseAttrbutes.get("updated_request");
                                }
                                    if (iqserviceResponse.hasMessages()) {
                                        List<String> resultMessages = iqserviceResponse.getMessages();
                                        for (String warn : resultMessages) {
                                        if (Util.isNotNullOrEmpty(warn)) {
                                            result.addWarning(warn);
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Throwable t) {
                        // Any Throwable is turned into a failed result on that request, and the
                        // loop goes on with the next request.
                        result = new ProvisioningResult();
                        result.addError(t);
                        shouldRetry(null, t.getMessage(), result);
                        req.setResult(result);
                        connectionResult=result;
                        if (_log != null && _log.isErrorEnabled()) {
                            _log.error(t.getMessage());
                        }
                    }
                    finally {
                        // This runs after every request, so the result returned at the end is the
                        // one of the last request processed.
                        connectionResult=result;
                        if((req != null) && (req instanceof AccountRequest)) {
                            tempAccRequest.add((AccountRequest) req);
                        }
                    }
                }
            // The plan's account requests are replaced only when some pre-script returned an
            // AccountRequest. The new list holds every account request processed, each one as
            // replaced by its script where that happened.
            if(isPreScriptConfigured) {
                plan.setAccountRequests(tempAccRequest);
                isPreScriptConfigured=false;
                }
                if (_log.isDebugEnabled()) {
                    _log.debug("Exit provision");
                }
            } else {
                if (_log != null && _log.isErrorEnabled()) {
                    _log.error("ProvisioningPlan does not contain request object");
                }
                throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
            }
        } else {
            if (_log != null && _log.isErrorEnabled()) {
                _log.error("ProvisioningPlan is null");
            }
            throw SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_plan_without_request"));
        }
        return connectionResult;
    }

    /**
     * Any request that is not an AccountRequest is mapped to the group schema.
     */
    private Schema getSchema(AbstractRequest req) {
        Schema schema;
        if (req instanceof AccountRequest) {
            schema = getApplication().getSchema("account");
        } else {
            schema = getApplication().getSchema("group");
        }
        return schema;
    }

    /**
     * This method calls the IQService and invokes rule based on the ruletype
     * @param Data global map variable
     * @param ruleType before or after script type
     * @return RpcResponse object containing the result
     */
    public RpcResponse callIQService(Map<String, Object> Data, String ruleType) throws Exception {
        // The script runs on the service as ScriptExecutor with method ruleType, either
        // "runBeforeScript" or "runAfterScript", and Data as its arguments.
        if (_log.isDebugEnabled()) {
            _log.debug("Enter callIQService");
        }
        RPCService service = getService();
        RpcRequest request = new RpcRequest("ScriptExecutor", ruleType, Data);
        RpcResponse response = service.execute(request);
        if (_log.isDebugEnabled()) {
            _log.debug("Exit callIQService");
        }
        return response;
    }

    private  void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
        Rule ruleObj;
        String strRuleName ;
        if(getAttributes().containsKey("nativeRules")){
            String strOperation="";
            strOperation=operation;
            // Rules are matched by their type's message key, compared without case. Example:
            // operation Create is matched against "rule_type_before_Create" and
            // "rule_type_after_Create". When several rules match one slot, the later rule in the
            // list replaces the earlier one.
            String strPreScriptType="rule_type_before_"+strOperation;
            String strPostScriptType="rule_type_after_"+strOperation;
            for(Object temprule:(ArrayList)getAttributes().get("nativeRules"))
            {
            strRuleName=(String)temprule;
            ruleObj=(Rule)getConnectorServices().getObject(Rule.class, strRuleName);
            if(ruleObj!=null)
            {
               // The rule's password is decrypted and encoded for transport on the result of
               // deepCopy, not on the rule that was loaded.
               Rule rule = (Rule)getConnectorServices().deepCopy(ruleObj);
               Rule.Type ruleType= rule.getType();
               String password = (String)rule.getAttributeValue("password");
               if (password!=null)
                    rule.setAttribute("password", RPCService.encode(getConnectorServices().decrypt(password)));
               if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType))
                   Data.put("preScript", rule);
               else if(ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType))
                   Data.put("postScript", rule);

             }
            }
            Map<String, Object> app = new HashMap<>();
            app = EncodePasswords();
            Data.put("Application", app);

          }
    }


    /**
     * The password and clientSecret values in the attribute map are encoded with RPCService.encode
     * before the map is sent with the script request.
     */
    private Map<String,Object> EncodePasswords() throws Exception {
       Map<String, Object> app = new HashMap<>();
       Application appObj=(Application)getConnectorServices().deepCopy(getApplication());
       app = (Map<String, Object>) appObj.getAttributes();
       if (app.get("password") != null){
           String encodedValue = RPCService.encode(app.get("password").toString());
           app.put("password", encodedValue);
       }
       if (app.get("clientSecret") != null){
           String encodedValue = RPCService.encode(app.get("clientSecret").toString());
           app.put("clientSecret", encodedValue);
       }
       return app;
    }


    public String getExceptionMessage(Exception expObj) {
        String message = null;
        // The cause's toString is preferred, then the message, then the exception's own toString.
        // Example: an ExecutionException caused by IOException("timeout") gives
        // "java.io.IOException: timeout".
        message = (expObj.getCause() != null) ? expObj.getCause().toString() : (expObj.getMessage() != null) ? expObj.getMessage() : expObj.toString();
        return message;
    }


    /**
     * This method creates an account or a group based on the objectType defined in the request object
     * @param req: Carries all the information about the accounts and groups
     * @param attrRequests: The list of individual attribute value pairs
     * @return ProvisioningResult
     * @throws ConnectorException
     */
    public ProvisioningResult create(AbstractRequest req, List<AttributeRequest> attrRequests) throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        try {
            if (_log.isDebugEnabled()) {
                _log.debug("Enter create");
            }

            Schema schema = getSchema(req);
            String objectType = schema.getObjectType();
            String objectID = "";
            String nativeIdentity = null;
            if (objectType.equalsIgnoreCase("account")) {
                // When several "userName" requests occur, the last non-empty one wins. Example:
                // "ann" becomes "i:0#.f|membership|ann".
                for (AttributeRequest attReq : Util.safeIterable(attrRequests)) {
                    String name = attReq.getName();
                    if (name.equalsIgnoreCase("userName")) {
                        String value = (String) attReq.getValue();
                        if (Util.isNotNullOrEmpty(value)) {
                            nativeIdentity = "i:0#.f|membership|" + value.trim();
                        }
                    }
                }
                if (Util.isEmpty(nativeIdentity)) {
                    throw new InvalidRequestException("error_User_Name_empty");
                }
                if (_log.isDebugEnabled()) {
                    _log.debug("Native Identity after adding prefix - " + nativeIdentity);
                }
                // With this flag set, updateAccount fetches the new account after its memberships
                // are added, so create can return the object and its identity.
                _isCreateOperation = true;
                result = updateAccount(nativeIdentity, attrRequests);
            } else if (objectType.equalsIgnoreCase("group")) {
                result = createGroup(req, attrRequests);
            }

            ResourceObject object = result.getObject();
            if (object != null) {
                objectID = object.getIdentity();
                if (Util.isNotNullOrEmpty(objectID)) {
                    // The identity of the fetched object becomes the request's native identity.
                    // Without a fetched object only a warning is added, and the request keeps its
                    // identity.
                    req.setNativeIdentity(objectID);
                    if (_log.isDebugEnabled())
                        _log.debug(object.toMap());
                } else if (_log.isDebugEnabled()) {
                    _log.debug("Identity attribute is null or empty for newly created object");
                }
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("Get operation after create, returned null");
                }
                result.addWarning("error_Get_Return_null");
            }
        } catch (Exception e) {
            String message = "";
            message = getExceptionMessage(e);
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred.  " + message, e);
            }

            // When shouldRetry returns true, the failed result stays on the request and is
            // returned. Otherwise the error is thrown as a ConnectorException.
            if (shouldRetry(e, message, result)) {
                req.setResult(result);
            } else {
                throw new ConnectorException("Exception occurred.  Error message - " + message);
            }
            return result;
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Exit create");
        }
        return result;
    }


    /**
     * This method adds or removes the group memberships of an account
     * @param nativeIdentifier
     * @param items
     * @return
     */
    public ProvisioningResult updateAccount(String nativeIdentifier, List<AttributeRequest> items) throws Exception {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter updateAccount");
        }
        ProvisioningResult proResult = new ProvisioningResult();
        List<String> reqGroups = new ArrayList<>();
        proResult.setStatus("committed");
        try {
            if (Util.isNullOrEmpty(nativeIdentifier)) {
                SPOConnectionManager.exceptionBucketing(new InvalidRequestException("error_Native_Identity_empty"));
            }
            // Only "Groups" attribute requests are processed. Each value is a group's REST URL,
            // and the account is added to or removed from that group.
            for (AttributeRequest item : Util.safeIterable(items)) {
                if (!item.getName().equals("Groups")) {
                    continue;
                }
                ProvisioningResult result = new ProvisioningResult();
                result.setStatus("committed");
                if (_log.isDebugEnabled()) {
                    _log.debug("Operation requested - " + item.getOperation());
                }
                List<String> valueList = null;
                if (item.getValue() instanceof List<?>) {
                    valueList = (List<String>) item.getValue();
                } else {
                    valueList = new ArrayList<>();
                    valueList.add((String) item.getValue());
                }
                for (String lstItem : Util.safeIterable(valueList)) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Processing group membership - " + lstItem);
                    }
                    int responseCode = 400;
                    Operation op = item.getOperation();
                    // A Set operation marks this attribute's result as failed with
                    // error_Operation_Set_not_supported.
                    if (op.equals(Operation.Set)) {
                        //Operation :SET is not supported
                        result.setStatus("failed");
                        result.addError("error_Operation_Set_not_supported");
                        item.setResult(result);
                    }
                    // Add posts an SP.User body with LoginName, and Remove posts a body with
                    // loginName for removeByLoginName. Any other operation posts an empty object.
                    JSONObject jsonReqObject = getAccountJSONObject(nativeIdentifier, op);
                    HttpURLConnection urlConnection = null;
                    try {
                        StringBuffer paramBuffer = new StringBuffer();
                        paramBuffer.append(jsonReqObject.toString());
                        //Getting the REST API URl
                        URL url = new URL(GetGrpRestAPIUrl(lstItem, op));
                        if (_log.isDebugEnabled())
                            _log.debug("REST API URL - " + url.toString() + " Body - " + paramBuffer);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        responseCode = SPOConnectionManager.processPOSTRequest(url, "POST", paramBuffer, urlConnection, _accessToken, true, false);
                        // The POST status is not tested. Reaching this line without an exception
                        // counts as success, and the group URL is recorded for
                        // listOfSitesFromGroupId.
                        _isCreateOpSuccess = true;
                        reqGroups.add(lstItem);
                    } catch (Exception e) {
                        String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
                        result.setStatus("failed");
                        result.addError(errorMsg);
                        item.setResult(result);
                    } finally {
                        if(null != urlConnection){
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        } catch (Exception e) {
            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
            proResult.setStatus("failed");
            proResult.addError(errorMsg);
        }
        // proResult only collects errors from the outer catch. The failure of a single value is
        // stored on that attribute request's result, which is why addRemoveAzureADGroups reads
        // both.
        if (!Util.isEmpty(proResult.getErrors())) {
            proResult.setStatus("failed");
        } else if (_isCreateOperation && _isCreateOpSuccess)  {
            try {
                // The sites of the groups just joined are added to _siteCollections, so getObject
                // searches only those sites for the new account. The finally block clears the
                // flags and the site set for the next operation.
                listOfSitesFromGroupId(reqGroups);
                ResourceObject object = new ResourceObject();
                object = getObject("account", nativeIdentifier, null);
                proResult.setObject(object);
            } catch (Exception e) {
                proResult.addWarning("Error occurred while fetching user " + nativeIdentifier + " - " + e.getMessage());
            }finally {
                _isCreateOperation = false;
                _isCreateOpSuccess = false;
                if (!Util.isEmpty(_siteCollections)) {
                    _siteCollections.clear();
                }
            }
        }
        return proResult;
    }

    private void listOfSitesFromGroupId(List<String> reqGroups) {
        if (!Util.isEmpty(reqGroups)) {
            for (String group : Util.safeIterable(reqGroups)) {
                String url = null;
                if (Util.isNotNullOrEmpty(group)) {
                    // The site URL is the text before "/_api". Example:
                    // "<site>/_api/web/sitegroups/GetById(5)" gives "<site>". index - 1 also drops
                    // the slash in front of _api.
                    int index = group.indexOf("_api");
                    if (index >= 0) {
                        url = group.substring(0, index - 1);
                        if (url.contains(" ")) {
                            url = url.toLowerCase().replace(" ", "%20");
                        }
                        _siteCollections.add(url);
                    }
                }
            }
        }
    }

    /**
     * Create the JSON Object based on the operations
     * @param nativeIdentifier
     * @param op
     * @return JSONObject
     */
    @SuppressWarnings("unchecked")
    private JSONObject getAccountJSONObject(String nativeIdentifier, Operation op) {
        JSONObject jsonReqObject = new JSONObject();
        if (op.equals(Operation.Add)) {
            //adding nativeidentity(LoginName - claims token)
            jsonReqObject.put("odata.type", "SP.User");
            jsonReqObject.put("LoginName", nativeIdentifier);
        } else if (op.equals(Operation.Remove)) {
            jsonReqObject.put("loginName", nativeIdentifier);
        }
        return jsonReqObject;
    }


    /**
     * Method to create the Group REST API Url
     *
     * @param groupUrl
     * @param op
     * @return
     * @throws Exception
     */
    private String GetGrpRestAPIUrl(String groupUrl, Operation op) throws Exception {
        String grpApiURL = null;
        // Example: for ".../SiteGroups/GetById(7)", Add gives ".../SiteGroups(7)/users" and Remove
        // gives ".../SiteGroups(7)/users/removeByLoginName". A null operation gives
        // ".../SiteGroups(7)" for updates, or ".../SiteGroups/removebyid(7)" while _isDeleteGrpOP
        // is set.
        if (groupUrl.contains(("GetById"))) {
            String url = groupUrl.substring(0, groupUrl.indexOf("GetById") - 1);
            String grpID = groupUrl.substring(groupUrl.indexOf("("));
            if (op == null) {
                if (_isDeleteGrpOP) {
                    grpApiURL = url + "/removebyid" + grpID;
                } else {
                    grpApiURL = url + grpID;
                }
            } else if (op == Operation.Remove) {
                grpApiURL = url + grpID + "/users/removeByLoginName";
            } else {
                grpApiURL = url + grpID + "/users";
            }
            // Spaces anywhere in the URL lower-case the whole URL and are encoded as %20, which
            // matches how the site URLs were normalised.
            if (Util.isNotNullOrEmpty(grpApiURL) && grpApiURL.contains(" ")) {
                grpApiURL = grpApiURL.toLowerCase().replace(" ", "%20");
            }
            return grpApiURL;
        } else {
            throw new Exception("GetById string expected in Group Url");
        }
    }

    /**
     * Creation of new Group.
     * @param request
     * @param attrRequests
     * @return ProvisioningResult info
     */
    public ProvisioningResult createGroup(AbstractRequest request, List<AttributeRequest> attrRequests) {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter createGroup");
        }
        ProvisioningResult result = new ProvisioningResult();
        ResourceObject ro = null;
        try {
            int responseCode = 400;
            result.setStatus("committed");
            String url = null;
            String title = null;
            for (AttributeRequest req : Util.safeIterable(attrRequests)) {
                if ("SiteCollection".equalsIgnoreCase(req.getName())) {
                    url = (String) req.getValue();
                } else if ("Title".equalsIgnoreCase(req.getName())) {
                    title = (String) req.getValue();
                }
            }
            // Both the SiteCollection URL and the Title are required. Missing either gives a
            // failed result rather than an exception.
            if (Util.isEmpty(url) || Util.isEmpty(title)) {
                throw new InvalidRequestException("error_required_attribute_missing");
            }
            HttpURLConnection urlConnection = null;
            try {
                JSONObject jsonReqObject = null;
                jsonReqObject = getGroupJsonObject(attrRequests);
                StringBuffer paramBuffer = new StringBuffer();
                paramBuffer.append(jsonReqObject.toString());
                if (Util.isNotNullOrEmpty(url) && url.contains(" ")) {
                    url = url.toLowerCase().replace(" ", "%20");
                }
                URL conUrl = new URL(url + "/_api/web/sitegroups");
                if (_log.isDebugEnabled())
                    _log.debug("REST API URL string - " + conUrl.toString() + " body string - " + paramBuffer);
                urlConnection = (HttpURLConnection) conUrl.openConnection();
                responseCode = SPOConnectionManager.processPOSTRequest(conUrl, "POST", paramBuffer, urlConnection, _accessToken, true, false);
                // Only status 201 leads to reading the body and building the group object. Any
                // other status that raises no exception returns a committed result without an
                // object, and create then adds the error_Get_Return_null warning.
                if (responseCode == 201) {
                    try {
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String response;
                        try {
                            response = buffer.lines().collect(Collectors.joining("\n"));
                            if (Util.isNotNullOrEmpty(response)) {
                                JSONParser parser = new JSONParser();
                                JSONObject _jsonObject = (JSONObject) parser.parse(response);
                                ro = createGroupResourceObject(_jsonObject);
                                if (ro != null) {
                                    result.setObject(ro);
                                }
                            }
                        } finally {
                            if (buffer != null) {
                                buffer.close();
                            }
                        }

                    } catch (Exception e) {
                        result.addWarning("Failed fetch newly created group object" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                String errorMsg = "Create operation failed for group - " + title + ", Error: " + getExceptionMessage(e);
                result.setStatus("failed");
                result.addError(errorMsg);
                request.setResult(result);
                if (_log.isErrorEnabled())
                    _log.error(errorMsg);
            } finally {
                if(null != urlConnection){
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            result.setStatus("failed");
            result.addError(e.getMessage());
            request.setResult(result);
            if (_log.isErrorEnabled())
                _log.error(e.getMessage());
        }
        return result;
    }

    /**
     * This method is used to update the group attributes
     *
     * @param nativeIdentity
     * @param attrRequests
     * @return
     */
    public ProvisioningResult updateGroup(String nativeIdentity, List<AttributeRequest> attrRequests) {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter updateGroup");
        }
        ProvisioningResult result = new ProvisioningResult();
        try {
            int responseCode = 400;
            result.setStatus("committed");
            if (Util.isEmpty(nativeIdentity)) {
                throw new InvalidRequestException("error_Native_Identity_empty");
            }
            // Azure AD group changes are applied first, as membership calls on this group. The
            // attribute update is then posted even if only Azure AD groups changed, as the body
            // always holds at least odata.type.
            for (AttributeRequest req : Util.safeIterable(attrRequests)) {
                if ("Azure AD Groups".equalsIgnoreCase(req.getName())) {
                    addRemoveAzureADGroups(nativeIdentity, req);
                }
            }
            HttpURLConnection urlConnection = null;
            try {
                JSONObject jsonReqObject = null;
                jsonReqObject = getGroupJsonObject(attrRequests);
                StringBuffer paramBuffer = new StringBuffer();
                paramBuffer.append(jsonReqObject.toString());
                URL conUrl = new URL(GetGrpRestAPIUrl(nativeIdentity, null));
                if (_log.isDebugEnabled())
                    _log.debug("REST API URL string - " + conUrl.toString() + " body string - " + paramBuffer);
                urlConnection = (HttpURLConnection) conUrl.openConnection();
                responseCode = SPOConnectionManager.processPOSTRequest(conUrl, "POST", paramBuffer, urlConnection, _accessToken, true, true);
            } catch (Exception e) {
                String errorMsg = "Update operation failed for group - " + nativeIdentity + ", Error: " + getExceptionMessage(e);
                result.setStatus("failed");
                result.addError(errorMsg);
                if (_log.isErrorEnabled())
                    _log.error(errorMsg);
            }
            finally {
                if(urlConnection !=null){
                    urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            result.setStatus("failed");
            result.addError(e.getMessage());
            if (_log.isErrorEnabled())
                _log.error(e.getMessage());
        }
        return result;
    }

    /**
     * Deleting Group from Site
     *
     * @param req
     * @return
     */
    public ProvisioningResult deleteGroup(AbstractRequest req) {

        if (_log.isDebugEnabled())
            _log.debug("Enter delete");
        ProvisioningResult result = new ProvisioningResult();
        try {
            String nativeIdentity = null;
            nativeIdentity = req.getNativeIdentity();
            if (Util.isEmpty(nativeIdentity)) {
                throw new InvalidRequestException("error_Native_Identity_empty");
            }
            int responseCode = 400;
            result.setStatus("committed");
            StringBuffer paramBuffer = new StringBuffer();
            HttpURLConnection _urlConnection = null ;
            try {
                // The flag makes GetGrpRestAPIUrl build the removebyid URL. It is set before that
                // call and cleared in the outer finally block, whatever the outcome.
                _isDeleteGrpOP = true;
                //Getting the REST API URl
                URL conUrl = new URL(GetGrpRestAPIUrl(nativeIdentity, null));
                if (_log.isDebugEnabled())
                    _log.debug("REST API URL string - " + conUrl.toString());
                _urlConnection = (HttpURLConnection) conUrl.openConnection();
                // The body is empty, and only the URL names the group to delete.
                responseCode = SPOConnectionManager.processPOSTRequest(conUrl, "POST", paramBuffer, _urlConnection, _accessToken, false, false);
            } catch (Exception e) {
                String errorMsg = "Delete operation failed for group - " + nativeIdentity + ", Error: " + getExceptionMessage(e);
                result.setStatus("failed");
                result.addError(e.getMessage());
                if (_log.isErrorEnabled())
                    _log.error(errorMsg);
            } finally {
                if(_urlConnection != null){
                    _urlConnection.disconnect();
                }
            }
        } catch (Exception e) {
            result.setStatus("failed");
            result.addError(e.getMessage());
            if (_log.isErrorEnabled())
                _log.error(e.getMessage());
        }
        finally {
            _isDeleteGrpOP = false;
        }
        return result;
    }

    /**
     * Builds the JSON body of a group create or update request.
     *
     * @param attrRequests
     * @return
     */
    @SuppressWarnings("unchecked")
    private JSONObject getGroupJsonObject(List<AttributeRequest> attrRequests) {
        JSONObject jsonReqObject = new JSONObject();
        for (AttributeRequest req : Util.safeIterable(attrRequests)) {
            String name = req.getName();
            Object objVal = req.getValue();
            // Only Boolean and String values are used. Booleans become "true" or "false", and a
            // value of any other type leaves value null, so that attribute is skipped.
            if (objVal != null) {
                String value = null;
                if (objVal instanceof Boolean) {
                    value = String.valueOf(objVal);
                } else if (objVal instanceof String) {
                    value = (String) req.getValue();
                }
                //Skipping the site collection and the Azure AD groups, which are handled separately
                if (Util.isNotNullOrEmpty(value) && ((!"SiteCollection".equalsIgnoreCase(name)) && (!"Azure AD Groups".equalsIgnoreCase(name)))) {
                    // The display values are turned back into flags, the reverse of
                    // handleSpecialValueAtt. Example: AllowMembersEditMembership "Group Members"
                    // becomes "true", OnlyAllowMembersViewMembership "Everyone" becomes "false",
                    // and any other "Yes" or "No" value becomes "true" or "false".
                    if ("Title".equalsIgnoreCase(name)) {
                        jsonReqObject.put("Title", value);
                    } else if ("AllowMembersEditMembership".equalsIgnoreCase(name)) {
                        if ("Group Members".equalsIgnoreCase(value)) {
                            jsonReqObject.put(name, "true");
                        } else {
                            jsonReqObject.put(name, "false");
                        }
                    } else if ("OnlyAllowMembersViewMembership".equalsIgnoreCase(name)) {
                        if ("Everyone".equalsIgnoreCase(value)) {
                            jsonReqObject.put(name, "false");
                        } else {
                            jsonReqObject.put(name, "true");
                        }
                    } else {
                        if ("Yes".equalsIgnoreCase(value)) {
                            jsonReqObject.put(name, "true");
                        } else if ("No".equalsIgnoreCase(value)) {
                            jsonReqObject.put(name, "false");
                        } else {
                            jsonReqObject.put(name, value);
                        }
                    }
                }
            }
        }

        jsonReqObject.put("odata.type", "SP.Group");
        return jsonReqObject;
    }

    /**
     * This method is used to add/remove Azure AD Groups
     *
     * @param groupUrl
     */
    private void addRemoveAzureADGroups(String groupUrl, AttributeRequest req) {

        if (_log.isDebugEnabled())
            _log.debug("Enter addRemoveAzureADGroups");
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");
        List<Message> errorMsg = null;
        String tempMsg = null;

        //Check if requested add / remove groups
        Map<String, List<String>> mapOfGroups = getRequestedAzureGroupMap(groupUrl, req);
        // Each Azure AD group is handled as an account. A "Groups" request naming this SharePoint
        // group is built and run through updateAccount, using the group's login name as the
        // account identity.
        for (String key : Util.safeIterable(mapOfGroups.keySet())) {
            List<String> azureGroups = mapOfGroups.get(key);
            for (String group : Util.safeIterable(azureGroups)) {
                String grpLoginName = null;
                try {
                    if (_log.isDebugEnabled())
                        _log.debug("Processsing Azure AD group - " + group);
                    AttributeRequest grpReq = new AttributeRequest();
                    grpReq.setName("Groups");
                    if (key.equalsIgnoreCase("Add")) {
                        grpReq.setOperation(Operation.Add);
                    } else if (key.equalsIgnoreCase("Remove")) {
                        grpReq.setOperation(Operation.Remove);
                    }
                    grpReq.setValue(groupUrl);
                    List<AttributeRequest> lstReq = new ArrayList<>();
                    lstReq.add(grpReq);
                    ProvisioningResult tempResult = new ProvisioningResult();
                    // The login name is the text between '[' and the trailing ']'
                    int index = group.indexOf(91);
                    if (index >= 0) {
                        // The text after the first '[' up to the last character is taken as the
                        // login name; the last character is assumed to be ']'. Example: "Sales
                        // [grp-login]" gives "grp-login". A value without '[' is used whole.
                        grpLoginName = group.substring(index + 1, group.length() - 1);
                    } else {
                        grpLoginName = group;
                    }
                    if (Util.isNullOrEmpty(grpLoginName)) {
                        if (_log.isErrorEnabled())
                            _log.error("LoginName not found");
                        throw new InvalidRequestException("error_Azure_group_login_name_missing");
                    }

                    if (_log.isDebugEnabled())
                        _log.debug("Azure AD group - " + group + " LoginName - " + grpLoginName);

                    tempResult = updateAccount(grpLoginName, lstReq);

                    List<Message> lstMsg = new ArrayList<>();

                    // Errors are looked for first on the returned result and then on the attribute
                    // request's own result, where updateAccount records per-value failures.
                    if (tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
                        lstMsg = tempResult.getErrors();
                    } else {
                        //Check attribute result if any
                        tempResult = lstReq.get(0).getResult();
                        if (tempResult != null && !Util.isEmpty(tempResult.getErrors())) {
                            lstMsg = tempResult.getErrors();
                        }
                    }

                    if (!Util.isEmpty(lstMsg)) {
                        for (Message error : tempResult.getErrors()) {
                            if (Util.isNullOrEmpty(tempMsg)) {
                                tempMsg = error.toString() + "\t";
                            } else {
                                tempMsg = tempMsg + error.toString() + "\t";
                            }
                        }
                    }

                } catch (Exception e) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Failed to " + req.getOperation().toString() + " Azure AD group " + group + " - " + e.getMessage());
                    }
                    tempMsg = (tempMsg == null ? "" : tempMsg) + e.getMessage();
                }
            }

        }
        // All error texts and exception messages are joined with tabs into one error on the
        // request's result. Without errors the request's result stays unchanged.
        if (Util.isNotNullOrEmpty(tempMsg)) {
            result.setStatus("failed");
            result.addError(tempMsg);
            req.setResult(result);
        }
        if (_log.isDebugEnabled())
            _log.debug("Enter addRemoveAzureADGroups");
    }

    /**
     * This method is used to check the operation request AttributeRequest for add/remove
     *
     * @param groupUrl
     * @param req
     * @return Map of ADD/ REMOVE (key Operation, value of list of group)
     */
    private Map<String, List<String>> getRequestedAzureGroupMap(String groupUrl, AttributeRequest req) {
        if (_log.isDebugEnabled())
            _log.debug("Enter getRequestedAzureGroupMap");
        Map<String, List<String>> azureGroups = new HashMap<>();
        ResourceObject ro = null;
        List<String> addAzureGroups = new ArrayList<>();
        List<String> existingAzureADGroups = new ArrayList<>();
        List<String> requestedAzureADGroups = new ArrayList<>();

        Object objVal = req.getValue();
        Operation op = req.getOperation();
        if (_log.isDebugEnabled())
            _log.debug("AttributeRequest Operation - " + op.toString());
        if (objVal instanceof String) {
            requestedAzureADGroups.add((String) objVal);
        } else if (objVal instanceof List<?>) {
            requestedAzureADGroups.addAll((List<String>) objVal);
        }
        // Add and Remove are returned as given. For any other operation, such as Set, the current
        // Azure AD groups are fetched and compared, so that only the differences are applied.
        if (op == Operation.Add) {
            addAzureGroups.addAll(requestedAzureADGroups);
            azureGroups.put("Add", requestedAzureADGroups);
            return azureGroups;
        } else if (op == Operation.Remove) {
            azureGroups.put("Remove", requestedAzureADGroups);
            return azureGroups;
        }
        try {
            // A failed fetch is only logged, and with no current list every requested group is
            // added.
            ro = getObject("group", groupUrl, null);
        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Failed to get existing Azure AD Groups - " + e.getMessage());
            }
        }
        if (ro != null) {
            existingAzureADGroups = (List<String>) ro.get("Azure AD Groups");
        }
        if (objVal != null) {
            if (!Util.isEmpty(existingAzureADGroups)) {
                // Example: current [A, B] and requested [B, C] give Add [C] and Remove [A]. Groups
                // present on both sides are removed from the current list, which then holds what
                // is to be removed.
                for (String group : Util.safeIterable(requestedAzureADGroups)) {
                    if (!existingAzureADGroups.contains(group)) {
                        addAzureGroups.add(group);
                    } else {
                        existingAzureADGroups.remove(group);
                    }
                }
            } else if (!Util.isEmpty(requestedAzureADGroups)) {
                addAzureGroups.addAll(requestedAzureADGroups);
            }
        }
        if (!Util.isEmpty(existingAzureADGroups)) {
            azureGroups.put("Remove", existingAzureADGroups);
        }
        if (!Util.isEmpty(addAzureGroups)) {
            azureGroups.put("Add", addAzureGroups);
        }
        if (_log.isDebugEnabled())
            _log.debug("Exit getRequestedAzureGroupMap");
        return azureGroups;
    }


    /**
     * Method to consiolidate the user object data from all the site collection set
     * @param loginName  user loginName
     * @param iterators  set of sites Iterator
     * @return
     */
    public ResourceObject finalConsolidatedUser(String loginName, Set<SitesIterator> iterators) {
        if (_log.isDebugEnabled())
            _log.debug("final Consolidation for user : " + loginName);
        Map<String, Object>  finalMap = new LinkedHashMap<>();
        // The first site's user map becomes the base, and it is the same map object held by that
        // site's iterator. Later sites append their Groups and SiteCollections to it. Example:
        // [g1] from site A and [g2] from site B give Groups [g1, g2]. Duplicates are kept.
        for (SitesIterator site : iterators) {
            Map<String, Object> objMap = (Map) site.getObjectByLoginName(loginName);
            // When the exact key is missing, the lower-case form is tried, which covers an
            // identity passed to getObject whose case differs from the stored LoginName.
            if(objMap == null)
                objMap = (Map) site.getObjectByLoginName(loginName.toLowerCase());
            if (finalMap.containsKey(loginName)) {

                //Groups
                List<String> groupList = (List<String>) objMap.get("Groups");
                Map<String, Object> map = (Map) finalMap.get(loginName);
                //Merge All the sites
                List<String> allGroups = (List<String>) map.get("Groups");
                if (null == allGroups) {
                    allGroups = new ArrayList<>();
                }
                if (!Util.isEmpty(groupList)) {
                    allGroups.addAll(groupList);
                }
                map.put("Groups", allGroups);
                finalMap.put(loginName, map);

                List<String> siteList = (List<String>) objMap.get("SiteCollections");
                if (!Util.isEmpty(siteList)) {
                    Map<String, Object> siteMap = (Map) finalMap.get(loginName);
                    List<String> allSites = (List<String>) siteMap.get("SiteCollections");
                    if (!Util.isEmpty(allSites)) {
                        allSites.addAll(siteList);
                        siteMap.put("SiteCollections", allSites);
                        finalMap.put(loginName, siteMap);
                    }
                }
            } else {
                finalMap.put(loginName, objMap);
            }
        }
        // The merged map is turned into the account ResourceObject through the account schema.
        ResourceObject ro = defaultTransformObject(getApplication().getAccountSchema(), (Map) finalMap.get(loginName));
        if(_log.isDebugEnabled())
            _log.debug("final RO : " + ro);
        return ro;
    }

    /**
     * Method to get the All groups from the each site collections.
     *
     * @param siteUrl
     * @param pageSize
     * @param end
     * @throws Exception
     */
    public List<Object> getAllGroups(String siteUrl, int pageSize, int end) throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("fetching Groups for : " + siteUrl);
        List<Object> groups = new ArrayList<>();
        int responseCode = 400;
        if(siteUrl.contains(" ")){
            siteUrl=siteUrl.toLowerCase().replace(" ","%20");
        }
        HttpURLConnection urlConnection = null;
        URL url = null;
        try {
            // In get-object mode siteUrl is a group's REST URL and the single group is fetched.
            // Otherwise one page of the site's groups is requested with $top and $skip, without a
            // sort order.
            if (_isGetObject) {
                url = new URL(siteUrl + "?$expand=Users");
            } else {
                url = new URL(siteUrl + String.format("/_api/web/sitegroups?$expand=Users&$select=Users/LoginName,Users/PrincipalType,Users/Title,Id,odata.id,OwnerTitle,LoginName,Title,Description,AllowMembersEditMembership,AutoAcceptRequestToJoinLeave,AllowRequestToJoinLeave,RequestToJoinLeaveEmailSetting,OnlyAllowMembersViewMembership&$top=%d&$skip=%d", pageSize, end));
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            responseCode = SPOConnectionManager.processGETRequest(url, urlConnection, _accessToken);
            if (_log.isDebugEnabled())
                _log.debug("ResponseCode received " + responseCode);
            if (responseCode == 200) {
                String response;
                try (BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                    response = buffer.lines().collect(Collectors.joining("\n"));
                }
                JSONParser parser = new JSONParser();
                // Unlike getUsers, the body is not tested for emptiness before it is parsed.
                JSONObject _jsonObject = (JSONObject) parser.parse(response);
                if (_isGetObject) {
                    groups.add(_jsonObject);
                } else {
                    groups = (List<Object>) _jsonObject.get("value");
                }
            }
             else if (responseCode == 401) {
                // On 401 the token is regenerated and the same request repeated once, except for
                // "-my" URLs. Other statuses, and a 401 on the retry, give an empty list.
                if (!url.toString().contains("-my") && !Boolean.TRUE.equals(_isTokenRetry.get())) {
                    initialise();
                    generateAccessToken();
                    //Retrying with the new access token
                    _isTokenRetry.set(true);
                    // The retry follows the same ThreadLocal rule as getUsers: it is marked only
                    // for this thread and cleared again afterwards.
                    try {
                        groups = getAllGroups(siteUrl, pageSize, end);
                    } finally {
                        _isTokenRetry.set(false);
                    }
                }
            }
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception While fetching Groups : " + e);
            }
            throw SPOConnectionManager.exceptionBucketing(e);
        }
        finally {
            if(null != urlConnection){
                urlConnection.disconnect();
            }
        }
        return groups;
    }

    /**
     * Pages through the groups of a site collection
     */
    public class GroupIterator {
        /**
         * sites is the Set shared by all GroupIterators of one SiteCollectionsIterator. end is the
         * $skip for the next page, and allGroups holds the current page.
         */
        Set<String> sites = new HashSet<>();
        int pageSize;
        int end = 0;
        List<Object> allGroups = new ArrayList<>();
        SiteCollectionsIterator siteCollectionItr;
        String siteUrl;

        /**
         * Constructor
         *
         * @param sites
         * @param pageSize
         * @param siteCollectionItr
         * @param siteUrl
         * @throws ConnectorException
         */
        public GroupIterator(Set<String> sites, int pageSize, SiteCollectionsIterator siteCollectionItr, String siteUrl) throws ConnectorException {
            // The constructor sends no request; getAllGroupsData loads the first page when
            // getGroupsPopulated picks this site.
            this.sites = sites;
            this.pageSize = pageSize;
            this.siteCollectionItr = siteCollectionItr;
            this.siteUrl = siteUrl;
        }

        /**
         * Method is used to remove the groups from iterator
         *
         * @param group
         */
        public void cleanUp(Object group) throws ConnectorException {
            // List.remove(Object) removes the first equal element. The group passed in was taken
            // from index 0, so that element is the one removed.
            if (!Util.isEmpty(allGroups) && allGroups.contains(group)) {
                allGroups.remove(group);
            }
        }

        /**
         * Method is used to create the resource Object for the given site
         *
         * @return groupResource object
         * @throws ConnectorException
         */
        public ResourceObject getResourceObject() throws ConnectorException {
            // Groups are taken from the front of the page. After the last one is taken, the next
            // page is fetched at once, so hasNext already knows whether more groups exist.
            // Example: pageSize 500 and 520 groups give pages of 500 and 20, then an empty page
            // that removes the site.
            Object group = null;
            if (!Util.isEmpty(allGroups)) {
                group = allGroups.get(0);

            } else {

                if (hasNext()) {
                    group = allGroups.get(0);
                } else {
                    // This branch is reached only with an empty page. The iterator then removes
                    // itself, and createGroupResourceObject gets null and returns null.
                    siteCollectionItr.sitesForGroup.remove(this);
                }
            }
            ResourceObject ro = createGroupResourceObject(group);
            //remove the processed value
            cleanUp(group);
            if (Util.isEmpty(allGroups)) {
                //up to get next batch
                getNextBatch(siteUrl);
            }
            return ro;
        }

        /**
         * Has Next Method
         *
         * @return true iff next batch is available
         * @throws ConnectorException
         */
        public boolean hasNext() throws ConnectorException {
            if (!Util.isEmpty(allGroups)) {
                return true;
            }
            return false;
        }

        /**
         * Method is used to get the Next Batch of Groups
         *
         * @param siteUrl
         * @return true iff next group is available
         * @throws ConnectorException
         */
        public boolean getNextBatch(String siteUrl) throws ConnectorException {
            if (_log.isDebugEnabled())
                _log.debug("Get the Next Batch for Site Collection : " + siteUrl);
            allGroups = getAllGroups(siteUrl, pageSize, end);
            // The offset advances even when the page is empty. Once no groups remain, the site is
            // removed from the shared set.
            end = end + pageSize;
            if (!Util.isEmpty(allGroups)) {
                return true;
            }
            //No more groups, removing the site from the set of sites
            sites.remove(siteUrl);
            return false;
        }

        /**
         * Method is used to populate the all groups data
         *
         * @throws ConnectorException
         */
        public void getAllGroupsData() throws ConnectorException {
            if (_log.isDebugEnabled())
                _log.debug("Getting Groups for  Site Collection : " + siteUrl);
            // Nothing is fetched once the shared site set is empty, so later iterators then report
            // no groups.
            if (!Util.isEmpty(sites)) {
                allGroups = getAllGroups(siteUrl, pageSize, end);
                //Implementing pagination
                if (!Util.isEmpty(allGroups)) {
                    end = end + pageSize;
                }
            }
        }
    }

    /**
     * Method is used to create the Group ResourceObject with required schema information
     *
     * @param object
     * @return Resource Object
     * @throws ConnectorException
     */
    public ResourceObject createGroupResourceObject(Object object) throws ConnectorException {
        if (_log.isDebugEnabled())
            _log.debug("Creating final Map for Group");
        Map<String, Object> finalGroup = new HashMap<>();
        ResourceObject ro = null;
        if (null != object) {
            Map<String, Object> map = (Map) object;
            if (!Util.isEmpty(map)) {
                Schema schema = getApplication().getSchema("group");
                List<String> azureGroups = new ArrayList<>();
                // Only keys that are attribute names of the group schema are copied. Group URL,
                // Name, ID and Azure AD Groups are then set explicitly.
                for (String name : schema.getAttributeNames()) {
                    if (map.containsKey(name)) {
                        finalGroup.put(name, map.get(name));
                    }
                }
                finalGroup.put("Group URL", map.get("odata.id"));

                String grpTitle = (String) map.get("Title");
                // Example: Title "Members" with odata.id "<site>/_api/Web/SiteGroups/GetById(3)"
                // gives Name "Members [<site>]". This keeps groups with the same title on
                // different sites apart.
                if (map.get("odata.id") != null) {
                    String groupUrl = (String) map.get("odata.id");
                    String siteUrl = null;
                    int index = groupUrl.indexOf("_api");
                    if (index >= 0) {
                        siteUrl = groupUrl.substring(0, index - 1);
                        if (Util.isNotNullOrEmpty(siteUrl)) {
                            grpTitle = grpTitle + " [" + siteUrl + "]";

                        }
                    }
                }
                finalGroup.put("Name", grpTitle);

                //Making Id as Account Name
                finalGroup.put("Id".toUpperCase(), map.get("Id"));
                //creating Azure Group
                if (null != map.get("Users")) {
                    List<Object> userList = (List<Object>) map.get("Users");
                    for (Object user : userList) {
                        Map<String, Object> userMap = (Map) user;
                        // Only members whose PrincipalType is 4 are listed, each as "Title
                        // [LoginName]", which is the form addRemoveAzureADGroups reads back.
                        if ((Long) userMap.get("PrincipalType") == Long.valueOf(4L)) {
                            String loginName = (String) userMap.get("LoginName");
                            String title = (String) userMap.get("Title");
                            if (Util.isNotNullOrEmpty(loginName) || Util.isNotNullOrEmpty(title)) {
                                loginName = title + " [" + loginName + "]";
                            } else if (Util.isNotNullOrEmpty(loginName)) {
                                loginName = " [" + loginName + "]";
                            } else {
                                continue;
                            }
                            azureGroups.add(loginName);
                        }
                   }
                }
                if(!Util.isEmpty(azureGroups)){
                   finalGroup.put("Azure AD Groups", azureGroups);
                }

                //handling all the special case
                handleSpecialValueAtt(finalGroup);
                ro = defaultTransformObject(schema, finalGroup);
            }
            if (_log.isDebugEnabled())
                _log.debug("Resource Object created : " + ro);
        }
        return ro;
    }

    /**
     * This method converts the group flag values to their display values
     * @param finalGroup
     */
    private void handleSpecialValueAtt(Map<String, Object> finalGroup) {
        // Each flag is replaced by a display label. AllowMembersEditMembership true gives "Group
        // Members" and false gives "Group Owner". OnlyAllowMembersViewMembership false gives
        // "Everyone" and true gives "Group Members". The two request flags become "Yes" or "No".
        // Any exception is only logged, so the map may be only partly converted.
        try {
            if (finalGroup.containsKey("AllowMembersEditMembership") && (null != finalGroup.get("AllowMembersEditMembership"))) {
                String value = finalGroup.get("AllowMembersEditMembership").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AllowMembersEditMembership", "Group Members");
                } else {
                    finalGroup.put("AllowMembersEditMembership", "Group Owner");
                }
            }
            if (finalGroup.containsKey("OnlyAllowMembersViewMembership") && (null != finalGroup.get("OnlyAllowMembersViewMembership"))) {
                String value = finalGroup.get("OnlyAllowMembersViewMembership").toString();
                if (value.equalsIgnoreCase("false")) {
                    finalGroup.put("OnlyAllowMembersViewMembership", "Everyone");
                } else {
                    finalGroup.put("OnlyAllowMembersViewMembership", "Group Members");
                }
            }
            if (finalGroup.containsKey("AllowRequestToJoinLeave") && (null != finalGroup.get("AllowRequestToJoinLeave"))) {
                String value = finalGroup.get("AllowRequestToJoinLeave").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AllowRequestToJoinLeave", "Yes");
                } else {
                    finalGroup.put("AllowRequestToJoinLeave", "No");
                }
            }
            if (finalGroup.containsKey("AutoAcceptRequestToJoinLeave") && (null != finalGroup.get("AutoAcceptRequestToJoinLeave"))) {
                String value = finalGroup.get("AutoAcceptRequestToJoinLeave").toString();
                if (value.equalsIgnoreCase("true")) {
                    finalGroup.put("AutoAcceptRequestToJoinLeave", "Yes");
                } else {
                    finalGroup.put("AutoAcceptRequestToJoinLeave", "No");
                }
            }
        }catch (Exception e){
            if(_log.isErrorEnabled())
                _log.error("Failed to convert group attribute value -" + e.getMessage());
        }

    }


}
