package branobex.connector;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import branobex.connector.azuread.CachedObjectIdIterator;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

/**
 * An implementation of an IdentityIQ Connector that communicates with Azure AD
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector {
	private String _accessToken;
	private String _domainName;
	private String _api_version;

	/**
	 * Lowered to 100 when manager or owners are expanded.
	 */
	private int _pageSize;
	private String _skipToken;
	private JSONObject _jsonObject;
	private boolean _partitionedAggregation = false;
	private boolean _isFirstPartition = false;
	/**
	 * Get Logger for the class
	 */
	private static Log _log = LogFactory.getLog(AzureADConnector.class);

	/**
	 * Set default group filter
	 */
	private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";
	/**
	 * Added only when skipMailEnabledGroup is set.
	 */
	private static String MAILENABLED_GROUP_FILTER = "mailEnabled eq false";
	public GenericCache _cache;
	
	private Iterator<branobex.object.ResourceObject> _iteratorObject = null;

	private String _filter = null;
	boolean _stop = false;
	boolean _first = true;
	boolean _deltaAggregation = false;
	boolean _fetchDeltaKey = false;
	private boolean _isContinueOnError = false;
	private String _objectType = "account";
	private ArrayList<String> _schemaAttributes = new ArrayList<String>();
	private Map<String, branobex.object.ResourceObject> _objects = new HashMap<String, branobex.object.ResourceObject>();
	List<Server> _taskServers = null;

	/**
	 * Returned by partitions that do all their work while the iterator is being set up. It yields
	 * nothing.
	 */
	public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator {


		@Override
		public boolean hasNext() {

			// always returns false.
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

	private void waitForGroupMembershipStoreReady(DistributedCache membershipStore, boolean allowRebootstrap,
			Map<String, Object> options) throws ConnectorException {

		_log.info("Waiting for group membership store to replicate");

		int MAX_WAIT_MILLIS = 5 * 60 * 1000; /* default: 5 Minutes */

		final int WAIT_INTERVAL_MILLIS = 100;
		String maxWaitInMin = getStringAttribute("cacheReplicationTimeout");
		if (Util.isNotNullOrEmpty(maxWaitInMin)) {
			// The setting is in minutes, so "2" gives 120000 ms. A non-numeric value throws
			// NumberFormatException.
			MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin) * 60 * 1000;
		}
		long waitTimeMillis = 0;
		boolean timedOut = false;

		if (!Util.isEmpty(options)) {
			options.put("printInfoLogs", true);
		}

		// Polls every 100 ms. Info logging is switched off between polls and back on every 500 ms,
		// so "Cache is not ready" is logged on every fifth poll.
		while (!isCacheReady(membershipStore, options) && !timedOut) {
			options.put("printInfoLogs", false);
			if (waitTimeMillis < MAX_WAIT_MILLIS) {
				try {
					Thread.sleep(WAIT_INTERVAL_MILLIS);
					waitTimeMillis += WAIT_INTERVAL_MILLIS;
					if (waitTimeMillis % 500 == 0) {
						options.put("printInfoLogs", true);
					}
				} catch (InterruptedException e) {
					throw new ConnectorException(e);
				}
			} else {
				timedOut = true;
				break;
			}
		}
		if (timedOut) {
			// Rebootstrap happens at most once. The retry passes false, so a second timeout
			// throws. Without remote cache hosts it throws at once.
			if (!allowRebootstrap || membershipStore.getRemoteCacheHosts().size() <= 0) {
				throw new ConnectorException(
						"Timed out waiting for group membership store to become ready after " + waitTimeMillis + " ms");
			}
			// The cache appears broken, so reload it
			if (_log.isInfoEnabled()) {
				_log.info("Timed out waiting for cache to replicate, but rebootstrapping");
			}
			membershipStore.replicate();
			waitForGroupMembershipStoreReady(membershipStore, false, options);
		}

		if (_log.isInfoEnabled()) {
			_log.info("Cache is ready on " + Util.getHostName() + " : " + membershipStore);
		}

	}

	private boolean isCacheReady(DistributedCache membershipStore, Map<String, Object> options) {
		boolean isCacheReady = membershipStore.isReplicated();

		if (_log.isInfoEnabled()) {
			boolean printInfoLogs = true;

			if (!Util.isEmpty(options) && options.get("printInfoLogs") != null) {
				printInfoLogs = Util.getBoolean(options, "printInfoLogs");
			}
			if (printInfoLogs) {
				_log.info(" Cache is " + ((isCacheReady) ? "ready" : " not ready"));
			}

		}

		return isCacheReady;
	}

	@Override
	public CloseableIterator<branobex.object.ResourceObject> iterateObjects(Partition partition)
			throws ConnectorException {
		
		String objectType = partition.getObjectType();
		Schema schema = getApplication().getSchema(objectType);
		Map options = (Map) partition.get("partitionOps");
	
		if (!Util.isEmpty(options)) {

			if (options.get("SERVER_INFO") != null) {
				_taskServers = (List<Server>) options.get("SERVER_INFO");
			}

			_deltaAggregation = Util.getBoolean(options, "deltaAggregation");

		}
		
		
		try {

			// A delta search partition yields no objects itself. Its work is storing the new delta
			// cookie before it returns.
			if (_deltaAggregation && isDeltaSearchPartition(partition)) {
				DeltaSyncIterator delta = new DeltaSyncIterator(schema);
				delta.setPartitionedAggregation(true);
				delta.performDeltaSearch();
				setConnectorState("account".equals(objectType) ? "accountDeltaLink" : "groupDeltaLink", delta._cookie);
				saveConnectorState();
				return new EmtpyCloseableIterator();
			}

			if(_deltaAggregation && isDeltaObjectPartition(partition)) {

				// A configured RMI port selects the shared distributed cache, which must finish
				// replicating before it is read. Otherwise the per-application local cache is
				// used.
				if(Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))){
					_cache = DeltaObjectCache.existingInstance(-1, encodeCacheName(getApplication().getName()), getCacheHosts(), getCachePort(), getRemoteObjectPort());

					waitForGroupMembershipStoreReady((DistributedCache)_cache, options);

				}else {

					// standalone instance
					_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());
				}

				return new CachedObjectIdIterator(getSchema("account"),options, this, partition);
			}

			if (_deltaAggregation && isDeltaCacheCleanUpPartition(partition)) {

				_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());

				if (_cache != null) {
					destroyCache();
				}

				return new EmtpyCloseableIterator();
			}

		} catch (Exception e) {

			// in case of any exceptions while retrieving the delta link reset the
			// previous delta cookie.
			if (_deltaAggregation) {
				// Puts back the cookie the run started with, so the next delta run resumes from
				// there. Execution then falls through to the normal partition path below.
				setConnectorState("account".equals(_objectType)
						? "accountDeltaLink" : "groupDeltaLink", Util.getString(options,
								"prevDeltaCookie"));
				saveConnectorState();

				if (_log.isErrorEnabled()) {

					_log.error("Restored previous delta cookie");
				}
			}

		}

		if (_log.isDebugEnabled())
			_log.debug("Inside iterate(Partition)");

		// Per-partition state is reset so paging starts at the first page and no objects from an
		// earlier partition are returned.
		_partitionedAggregation = true;
		_stop = false;
		_skipToken = null;
		_objects.clear();
		String partitionName = partition.getName();
		if (Util.isNullOrEmpty(objectType)) {
			throw new ConnectorException("No objectType found for partition:" + partitionName);
		}
		String partitionString = (String) partition.getAttribute("value");
		// The key spelling must match the one set in getIteratorPartitions.
		_isFirstPartition = partition.getAttribute("isFirstPatition") != null ? true : false;

		Object obj = partition.get("partitionFilter");
		Map<String, Object> ops = null;

		obj = partition.get("partitionOps");
		if (obj != null)
			ops = (HashMap<String, Object>) obj;
		else
			ops = new HashMap<String, Object>();

		// The partition value becomes the account filter in iterateObjects.
		ops.put("partitionString",partitionString);

		if (_log.isDebugEnabled())
			_log.debug("Exiting iterate(Partition)");

		return iterateObjects(objectType, null, ops);
	}

	@Override
	public CloseableIterator<branobex.object.ResourceObject> iterateObjects(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException {

		if (_log.isDebugEnabled())
			_log.debug("Inside iterateObjects");

		//Get schema for object type
		Schema schema = getSchema(objectType);
		_objectType = objectType;
		_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();
		_deltaAggregation = Util.getBoolean(options, "deltaAggregation");
		boolean isSkipMailEnabledGroup = getBooleanAttribute("skipMailEnabledGroup");

		if (_deltaAggregation) {
			if (_log.isInfoEnabled()) {
				_log.info("Initiating Delta Aggregation");
			}

			// A delta run needs a stored delta link for this object type. Without one it falls
			// back to a full aggregation.
			if (getStringAttribute(
					"account".equals(_objectType) ? "accountDeltaLink" : "groupDeltaLink") != null) {
				return new DeltaSyncIterator(schema);
			} else {
				_deltaAggregation = false;

				if (_log.isInfoEnabled()) {

					_log.info("No delta cookie found.Initiating full " + objectType + " aggregation");

				}
			}
		}

		if (objectType.equals("account")) {

			if (_log.isDebugEnabled()) {
				_log.debug("Object Type is a account");
				_log.debug("Populate filter variable");
			}

			if (!Util.isEmpty(options) && options.get("partitionString") != null) {

				_filter = (String) options.get("partitionString");
				if (_log.isDebugEnabled())
					_log.debug("Filter = " + _filter);

			}
		}

		// Store the retrieved filter value in a string
		String filterString = getFilterStrings();
		if (!_partitionedAggregation) {
			if (objectType.equals("group")) {
				if (_log.isDebugEnabled())
					_log.debug("Object Type is a group");
				if (!isSkipMailEnabledGroup) {
					if (Util.isNotNullOrEmpty(filterString)) {
						// With configured filter x this gives "( securityEnabled eq true ) and x".
						// With skipMailEnabledGroup and no filter it gives "securityEnabled eq
						// true and mailEnabled eq false".
						filterString = "( " + DEFAULT_GROUP_FILTER + " ) and " + filterString;
					} else {
						filterString = DEFAULT_GROUP_FILTER;
					}
				} else {
					if (Util.isNotNullOrEmpty(filterString)) {
						filterString = "( " + DEFAULT_GROUP_FILTER + " and " + MAILENABLED_GROUP_FILTER + " ) and "
								+ filterString;
					} else {
						filterString = DEFAULT_GROUP_FILTER + " and " + MAILENABLED_GROUP_FILTER;
					}
				}

			}
			if (Util.isNotNullOrEmpty(filterString))
				_filter = filterString;
		} else {
			// Partitioned runs AND the partition value with the configured filter, so "a" and "b"
			// give "a and b". The default security-group filter is not added on this path.
			if (_filter != null) {
				if (filterString != null)
					_filter = _filter + " and " + filterString;
			} else {
				_filter = filterString;
			}
		}


		// An explicit Filter replaces every filter built above. Its string form is rewritten to
		// the query syntax, so name == "x" becomes name eq 'x'.
		if (filter != null && Util.isNotNullOrEmpty(filter.toString()))
			_filter = filter.toString().replace("\"", "'").replace("==", "eq");

		if (objectType.equals("account")) {

			try {
				// License details are fetched once per aggregation: only without an explicit
				// filter, and either unpartitioned or on the first partition. A failure is logged
				// and the aggregation goes on.
				if ((filter == null) && ((_partitionedAggregation && _isFirstPartition) || !_partitionedAggregation)) {

					populateLicenseDetail();
					if (_isFirstPartition)
						_isFirstPartition = false;

				}
			} catch (Exception e) {

				if (_log.isErrorEnabled())
					_log.error("Exception occurred while getting license details. ", e);
			}
		}

		/**
		 * Prepare a map of objects for _iteratorObject
		 */

		try {
			_first = true;
			// The first page is fetched here. Its values are copied so that a later clear of
			// _objects for the next page does not change this iterator.
			_iteratorObject = new ArrayList<>(getObjectsMap().values()).iterator();
		}

		catch (Exception e) {

			String message = getExceptionMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred.  " + message, e);
			throw new ConnectorException("Exception occurred.  Error message - " + message);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting iterate(Filter)");

		return new AzureADIterator(schema);

	}

	@Override
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
			Map<String, Object> ops) throws ConnectorException {

		if (_log.isDebugEnabled())
			_log.debug("Inside getIteratorPartitions");

		String deltaAttribute = "account".equals(objectType) ? "accountDeltaLink" : "groupDeltaLink";
		// Delta partitioning is used only when a delta link is stored.
		if (Util.getBoolean(ops, "deltaAggregation")
				&& getStringAttribute(deltaAttribute) != null) {

			return getDeltaIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
		}

		List<Partition> partitions = new ArrayList<Partition>();
		List partitionsObject = new ArrayList();

		if (objectType.equals("account")) {

			// Only accounts are partitioned. Each userPartitions entry is a filter string for one
			// partition.
			partitionsObject = (List) getListAttribute("userPartitions");
			if (_log.isDebugEnabled())
				_log.debug("Initiated partitionanig for accounts");

		}

		int total = 0;
		if (!Util.isEmpty(partitionsObject)) {
			total = partitionsObject.size();
			if (_log.isDebugEnabled())
				_log.debug("total partitions - " + total);
			for (int i = 0; i < partitionsObject.size(); i++) {
				Partition p = new Partition();
				p.setName(getPartitionName(objectType, i, total, (String) partitionsObject.get(i)));
				p.setObjectType(objectType);
				p.setAttribute("partitionFilter", filter);
				p.setAttribute("value",partitionsObject.get(i));
				if (i == 0)
					p.setAttribute("isFirstPatition", true);
				partitions.add(p);
			}
			if (_log.isDebugEnabled())
				_log.debug("partitionsObject - " + partitionsObject);
		} else {
			if (_log.isDebugEnabled())
				_log.debug("No partitions defined for " + objectType);
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getIteratorPartitions");

		// Returns null, not an empty list, when no partitions are defined.
		return partitions.size() > 0 ? partitions : null;
	}

	/**
	 * The getObjectsMap() method is used to return a Map<String, ResourceObject> of objects
	 *
	 * @return Map - Map of ResourceObject objects
	 * @throws Exception
	 */
	private Map<String, branobex.object.ResourceObject> getObjectsMap() throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Inside getObjectsMap");

		// The first call initialises the connection if no access token is held. Later calls drop
		// the previous page before fetching the next one.
		if (_first) {
			if (Util.isNullOrEmpty(_accessToken)) {
				init();
			}

			getMap();
			_first = false;
			return _objects;
		} else {
			if (_log.isDebugEnabled())
				_log.debug("_first=false");

			// Clear objects temporary storage
			_objects.clear();
			//Get next batch of users or groups and store it in a map
			getMap();
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getObjectsMap");
		return _objects;
	}

	/*
	 * This method is used to update the delta link for the object type which was triggered for aggregation
	 */

	private void updateDeltaLink() {

		if (_log.isDebugEnabled()) {
			_log.debug("Inside updateDeltaLink");
		}

		StringBuffer urlBuffer = new StringBuffer("");
		String deltaAttribute = "accountDeltaLink";
		urlBuffer.append("https://graph.windows.net/");
		urlBuffer.append(_domainName + "/");

		if ("account".equalsIgnoreCase(_objectType)) {
			urlBuffer.append("directoryObjects?");

		} else {
			urlBuffer.append("groups?");
			deltaAttribute = "groupDeltaLink";
		}
		urlBuffer.append("&api-version=" + _api_version);
		urlBuffer.append("&deltaLink=");
		// Asks only for a delta token, not for the changed objects.
		urlBuffer.append("&ocp-aad-dq-include-only-delta-token=true");


		Map<String, Object> objectMap = null;
		try {
			// The flag is set only for this request and reset in finally. A failure is only
			// logged, so the stored delta link stays unchanged.
			_fetchDeltaKey = true;
			processReadRequest(urlBuffer.toString());
			objectMap = new HashMap<String, Object>(_jsonObject);
			String deltaLink = (String) objectMap.get("aad.deltaLink");
			setConnectorState(deltaAttribute, deltaLink);
			saveConnectorState();
		} catch (ConnectorException | IOException | ParseException e) {
			if (_log.isWarnEnabled()) {
				_log.warn("Excpetion occured while fetching delta link for " + _objectType + " : " + e);
			}
		} finally {
			_fetchDeltaKey = false;
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exiting updateDeltaLink");
		}
	}

	/**
	 * The getMap() method is used to read Map of objects from DataSource and process them into iterator
	 *
	 * @throws Exception
	 *
	 */
	@SuppressWarnings("unchecked")
	private void getMap() throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Inside getMap");

		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> objectMap = null;
		List<Map<String, Object>> objectList = null;
		Iterator<Map<String, Object>> iterator;
		String nativeID = "";

		StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append("https://graph.windows.net/");
		urlBuffer.append(_domainName + "/");

		if (_objectType.equalsIgnoreCase("account")) {
			urlBuffer.append("users?");
		} else
			urlBuffer.append("groups?");

		if (_schemaAttributes.contains("manager")) {

			urlBuffer.append("$expand=manager&");

			// Expanding manager or owners limits a page to 100 objects, so larger configured sizes
			// are lowered permanently.
			if (_pageSize > 100) {
				_pageSize = 100;

				if (_log.isDebugEnabled())
					_log.debug("Manager attribute is present in the schema. Due to api limitation resetting page size to 100");
			}
		}

		if (_schemaAttributes.contains("owners")) {
			urlBuffer.append("$expand=owners&");

			if (_pageSize > 100) {
				_pageSize = 100;

				if (_log.isDebugEnabled())
					_log.debug("Owners attribute is present in the schema. Due to api limitation resetting page size to 100");
			}
		}

		urlBuffer.append("$top=" + _pageSize);

		if (Util.isNotNullOrEmpty(_skipToken)) {
			urlBuffer.append("&$skiptoken=" + _skipToken);
			if (_log.isDebugEnabled())
				_log.debug("skipToken is not null. Retrieving next page");
		}

		urlBuffer.append("&api-version=" + _api_version);

		if (Util.isNotNullOrEmpty(_filter)) {
			if (_log.isDebugEnabled())
				_log.debug("_filter is not null");
			String tempfilter = URLEncoder.encode(_filter, "UTF-8");

			urlBuffer.append("&$filter=" +  tempfilter);

		}

		if (_jsonObject != null) {
			_jsonObject.clear();
		}

		processReadRequest(urlBuffer.toString());

		objectMap = new HashMap<String, Object>(_jsonObject);
		if (objectMap.containsKey("odata.nextLink") && objectMap.get("odata.nextLink").toString() != null) {
			// The skip token from nextLink drives the next page. With no next link the iteration
			// is marked finished below.
			_skipToken = getSkipToken((objectMap.get("odata.nextLink").toString()));
		} else {
			_skipToken = null;
			if (_log.isDebugEnabled())
				_log.debug("skipToken is null");
		}

		objectList = (List) objectMap.get("value");

		if (!Util.isEmpty(objectList)) {
			iterator = objectList.iterator();

			while (iterator.hasNext()) {
				map = iterator.next();
				Schema schema = getSchema(_objectType);

				// Display name and native ID are read from the raw record before the build step
				// removes attributes that are not in the schema.
				String displayAttr = schema.getDisplayAttribute();
				String identityAttr = schema.getIdentityAttribute();

				String displayName = null;

				if (Util.isNotNullOrEmpty(displayAttr)) {
					displayName = (String) map.get(displayAttr);
				} else {
					displayName = (String) map.get("displayName");
				}

				if (Util.isNotNullOrEmpty(identityAttr)) {
					nativeID = (String) map.get(identityAttr);
				} else {
					nativeID = (String) map.get("objectId");
				}

				try {
					if (_objectType.equalsIgnoreCase("account")) {
						map = buildUserObject(map);
					} else {
						map = buildGroupObject(map);
					}
				} catch (Exception e) {

					String objectDisplayName = null;
					if (map.containsKey("displayName")) {
						objectDisplayName = (String) map.get("displayName");
					}

					if (_log.isErrorEnabled())
						_log.error("Error occurred while building object: " + objectDisplayName, e);
					// With continueOnError the object is skipped. Otherwise the whole page fails.
					if (_isContinueOnError) {
						if (_log.isInfoEnabled())
							_log.info("continueOnError  is set to true, skipping object build for: " + objectDisplayName);
						continue;
					} else {
						throw new Exception("Error occurred while building object: " + objectDisplayName + " Error: "
								+ e.getMessage());
					}
				}


				// Objects are keyed by native ID, so a duplicate ID in one page replaces the
				// earlier object.
				_objects.put(nativeID, new branobex.object.ResourceObject(nativeID, displayName,
						_objectType, map));
			}
		} else {
			if (_log.isDebugEnabled())
				_log.debug("objectList is null");
		}

		if (Util.isNullOrEmpty(_skipToken)) {
			if (_log.isDebugEnabled())
				_log.debug("Before _stop=true");
			_stop = true;
		}

		if (_log.isDebugEnabled())
			_log.debug("Exiting getMap");
	}

	/**
	 * The buildUserObject() method is used to build a user map of user object to be aggregated
	 *
	 * @param map - user map
	 * @return Map of user map to be aggregated
	 * @throws Exception
	 */
	private Map<String, Object> buildUserObject(Map<String, Object> map) throws Exception {
		if (_log.isDebugEnabled())
			_log.debug("Enter buildUserObject");

		// Licenses and memberships are added before the schema filter below, so they survive only
		// if named in the schema.
		if (_schemaAttributes.contains("assignedPlans") || _schemaAttributes.contains("assignedLicenses")) {
			map = getLicense(map, false);
		}
		if (_schemaAttributes.contains("groups") || _schemaAttributes.contains("roles")) {
			map = processGroupMembership(map);
		}

		// remove all the attribute which are not defined in schema
		ArrayList<String> keySet = new ArrayList<String>(map.keySet());
		// Drops attributes that are not in the schema and attributes with null values.
		for (String attributeName : keySet) {
			if (!_schemaAttributes.contains(attributeName)) {
				map.remove(attributeName);
			}else if(map.get(attributeName) == null) {
				map.remove(attributeName);
			}
		}
		// The expanded manager object is reduced to its display name. It is removed when that name
		// is blank.
		if (map.containsKey("manager")) {
			Map<String, Object> managerObject = (Map<String, Object>) map.get("manager");
			String managerDisplayName = (String) managerObject.get("displayName");
			if (Util.isNotNullOrEmpty(managerDisplayName)) {
				map.put("manager", managerDisplayName);
			} else {
				map.remove("manager");
			}
		}

		// Add IIQDisabled based accountEnabled
		if (map.containsKey("accountEnabled")) {
			// Added after the schema filter, so it is kept even though it is not in the schema.
			// For example, accountEnabled false gives IIQDisabled true.
			map.put("IIQDisabled", !(Boolean) map.get("accountEnabled"));
		}

		if (_log.isDebugEnabled())
			_log.debug("Exit buildUserObject");

		return map;

	}

}
