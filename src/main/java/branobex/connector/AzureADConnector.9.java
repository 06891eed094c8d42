package branobex.connector;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Server;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	private int _currentPartitionPhase = 0;

	private static Log _log = LogFactory.getLog(AzureADConnector.class);
	public GenericCache _cache;
	private List<CacheHost> _cacheHosts = null;
	List<Server> _taskServers = null;

	/**
	 * This method identifies Partitions to be created based on the Connector's
	 * Architecture. This method is specific to Delta Aggregation.
	 *
	 * @return List containing the Created Partition details.
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
			Map<String, Object> ops) throws ConnectorException {
		List<Partition> partitionsList = new ArrayList<Partition>();
		getApplication().getAttributeValue("deltaAggregation");
		_currentPartitionPhase = 0;
		_taskServers = (List<Server>) ops.get("SERVER_INFO");

		suggestedPartitionCount = getSuggestedPartitionCount(suggestedPartitionCount);

		// Create Cache builder partition as first partition
		Partition deltaChangePreloadParition = getCacheBuilderPartition(objectType, ops, suggestedPartitionCount,
				_currentPartitionPhase);
		// The cache builder is always first and always present. Its partitionOps is the same map
		// that later receives NumberOfPartitionThread and partitionIndex.
		partitionsList.add(deltaChangePreloadParition);
		_currentPartitionPhase++;

		// create 2nd Phase of processing, one read only partition per
		// suggested partition
		if (suggestedPartitionCount <= 0)
			suggestedPartitionCount = 5;
		// Recorded after the count is final, so the partition threads and cleanup see the actual
		// number of read-only partitions.
		ops.put("NumberOfPartitionThread", suggestedPartitionCount);

		for (int prtitionIndex = 0; prtitionIndex < suggestedPartitionCount; prtitionIndex++) {
			ops.put("partitionIndex", prtitionIndex);
			Partition partition = createChangedObjectsPartitions(objectType, prtitionIndex, filter,
					(Map<String, Object>) ((HashMap<String, Object>) ops).clone());
			partitionsList.add(partition);
		}

		// Create Cache Clean Up partition as last partition
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty((String) this.getAttribute("cacheRmiPort"))) {
			Partition partition = getCacheCleanUpPartition(objectType, ops);
			partitionsList.add(partition);
		}
		if (_log.isDebugEnabled())
			_log.debug("Task Servers " + (ArrayList<Server>) ops.get("SERVER_INFO"));
		insertServerInfoInPartitions(partitionsList, ops);
		return !partitionsList.isEmpty() ? partitionsList : null;
	}

	/**
	 * This method is to suggest number of partitions to be queued based on
	 * number of suggested partitions and number of active servers.
	 */
	private int getSuggestedPartitionCount(int suggestedPartitionCount) {
		int partitionCount = suggestedPartitionCount;
		boolean hostPartitionsFound = false;
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
			int activeServerCount = 0;
			String hostName = Util.getHostName();

			if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
				hostName = (String) this.getAttribute("partitionHost");
			}

			for (Server server : _taskServers) {
				if (!server.isInactive()) {
					activeServerCount++;
					/*
					 * When the current host is this server and its
					 * maxRequestThreads is configured, that setting decides
					 * the partition count.
					 */
					if (hostName.equals(server.getName()) && server.getInt("maxRequestThreads") > 0) {
						partitionCount = server.getInt("maxRequestThreads");
						hostPartitionsFound = true;
						break;
					}
				}
			}
			// If partitions for the host are not found and we have active
			// servers suggest partitions as per the number of active servers
			if (!hostPartitionsFound && activeServerCount > 0) {
				// Integer division spreads the suggested count over active servers, e.g. 10
				// suggested and 3 active gives 3. A result of 0, e.g. 2 over 3, is raised to 5 by
				// the caller.
				partitionCount = suggestedPartitionCount / activeServerCount;
			}
			return partitionCount;
		}
		return partitionCount;

	}

	/**
	 * This method creates the partition definition for the Predefined Number of
	 * partitions.
	 *
	 * @return Partition
	 */
	private Partition createChangedObjectsPartitions(String objectType, int prtitionIndex, Filter filter,
			Map<String, Object> ops) {
		ops.put("PHASE", "ROProcessing");
		ops.put("phaseName", "RO");

		Partition partitionPhaseTwo = new Partition();
		partitionPhaseTwo.setName("DeltaROProcessor:" + prtitionIndex);
		partitionPhaseTwo.setObjectType(objectType);
		partitionPhaseTwo.setAttribute("partitionIndex", ops.get("partitionIndex"));
		partitionPhaseTwo.setAttribute("partitionCtx", ops.get("partitionIndex"));
		partitionPhaseTwo.setAttribute("partitionFilter", filter);
		partitionPhaseTwo.setAttribute("partitionOps", ops);
		partitionPhaseTwo.setAttribute("PHASE", _currentPartitionPhase);
		partitionPhaseTwo.setAttribute("deltaAggregation", true);
		// add hostAffinity to partition
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
			String hostName = Util.getHostName();

			if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
				hostName = (String) this.getAttribute("partitionHost");
			}

			// This uses the same host rule as the cache builder partition, so both are pinned to
			// one host.
			partitionPhaseTwo.setAttribute("hostAffinity", hostName);
		}
		return partitionPhaseTwo;
	}

	private boolean isCacheEnabled() {
		return true;
	}

	/**
	 * This method creates the partition definition for the Cache Builder
	 *
	 * @return Partition
	 * @throws ConnectorException
	 */

	public Partition getCacheBuilderPartition(String objectType, Map<String, Object> ops,
			int suggestedPartitionCount, int currentPartitionPhase) throws ConnectorException {
		Partition preloadDeltaChangePartition = new Partition();
		preloadDeltaChangePartition.setName("DeltaSync");
		preloadDeltaChangePartition.setAttribute("partitionCtx", "DeltaSync");
		preloadDeltaChangePartition.setObjectType(objectType);
		if (!Util.isEmpty(_taskServers) && _taskServers.size() > 1
				&& Util.isNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
			String hostName = Util.getHostName();

			if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
				hostName = (String) this.getAttribute("partitionHost");
			}

			preloadDeltaChangePartition.setAttribute("hostAffinity", hostName);
		}
		if (null != ops) {
			ops.put("suggestedPartitionCount", suggestedPartitionCount);
		}
		preloadDeltaChangePartition.setAttribute("partitionOps", ops);
		// Post-increment on the parameter stores the phase that was passed in. The caller advances
		// its own counter separately.
		preloadDeltaChangePartition.setAttribute("PHASE", currentPartitionPhase++);
		return preloadDeltaChangePartition;
	}

	@SuppressWarnings("rawtypes")
	public class EmtpyCloseableIterator<ResourceObject> implements CloseableIterator {
		/**
		 * Gets a value indicating whether calling next() will return an Object
		 * or not.
		 * 
		 * @return false
		 */
		@Override
		public boolean hasNext() {
			return false;
		}

		/**
		 * Gets the next object from the iterator or null if there are none
		 * left.
		 * 
		 * @return null
		 */
		@Override
		public Object next() {
			// Returns null instead of throwing, since hasNext() is always false.
			return null;
		}

		/**
		 * Closes the iterator, if necessary release any resource.
		 */
		@Override
		public void close() {
		};
	}

	@Override
	public boolean supportsPartitionedDeltaAggregation() {
		return true;
	}

	/**
	 * This method creates the partition definition for the Cache Cleanup
	 *
	 * @return Partition
	 * @throws ConnectorException
	 */

	public Partition getCacheCleanUpPartition(String objectType, Map<String, Object> ops) throws ConnectorException {
		Partition deltaCacheCleanUpPartition = new Partition();
		deltaCacheCleanUpPartition.setName("cacheCleanUp");
		deltaCacheCleanUpPartition.setAttribute("partitionCtx", "cacheCleanUp");
		deltaCacheCleanUpPartition.setObjectType(objectType);
		String hostName = Util.getHostName();
		if (Util.isNotNullOrEmpty((String) this.getAttribute("partitionHost"))) {
			hostName = (String) this.getAttribute("partitionHost");
		}
		deltaCacheCleanUpPartition.setAttribute("hostAffinity", hostName);

		deltaCacheCleanUpPartition.setAttribute("partitionOps", ops);
		deltaCacheCleanUpPartition.setAttribute("PHASE", _currentPartitionPhase++);
		return deltaCacheCleanUpPartition;
	}

	@SuppressWarnings("unchecked")
	private <ReturnType> ReturnType getAttribute(Map<String, Object> optionsMap, String attributeName,
			Class<ReturnType> type) {
		// Returns null for an empty map or a missing key. A value of another type makes the cast
		// throw.
		if (!Util.isEmpty(optionsMap) && optionsMap.containsKey(attributeName))
			return (ReturnType) type.cast(optionsMap.get(attributeName));
		else
			return null;
	}

	public String concatenateStrings(String... strings) {
		return this.concatenateStrings(',', strings);
	}

	public String concatenateStrings(char separatorSymbol, String... strings) {
		StringBuilder stringConcatenator = new StringBuilder();
		for (String aString : strings) {
			stringConcatenator.append(aString).append(separatorSymbol).append(" ");
		}
		// Drops the trailing ", ", e.g. "a", "b" gives "a, b". At least one string is required,
		// otherwise the end index is negative.
		return stringConcatenator.substring(0, stringConcatenator.length() - 2);
	}

	/**
	 * This method makes a call to clear the cache populated and utilized
	 * during the operation.
	 * @throws ConnectorException 
	 */
	@Override
	public void destroy(Map<String, Object> optionsMap) throws ConnectorException {
		String aggregationType = this.getAttribute(optionsMap, "aggregationType", String.class);
		String phaseName = this.getAttribute(optionsMap, "phaseName", String.class);
		boolean isTerminate = this.getAttribute(optionsMap, "isTerminate", Boolean.class);
		boolean deltaAggregation = this.getAttribute(optionsMap, "deltaAggregation", Boolean.class);
		boolean isPartitioned = this.getAttribute(optionsMap, "isPartitioned", Boolean.class);
		if (_log.isInfoEnabled()) {
			_log.info(" Trying to destroy connector resources on " + Util.getHostName());

			_log.info(this.concatenateStrings(" Flags: aggregationType = " + aggregationType, "phaseName = " + phaseName,
					"isTerminate = " + isTerminate, "deltaAggregation = " + deltaAggregation,
					"isPartitioned = " + isPartitioned));
		}
		// finished or single phase aggregation, or termination, destroys the
		// delta cache
		if (null == aggregationType
				&& ("finish".equals(phaseName) || ("".equals(phaseName) && !isPartitioned) || isTerminate))
		{
			destroyCache();
			if (_log.isInfoEnabled()) {
				_log.info(" Connector resources destroyed successfully on " + Util.getHostName());
			}
		} else if (_log.isInfoEnabled()) {
			_log.info(" Ignoring call to destroy ");
		}
	}

	public void destroyCache() throws ConnectorException {
		try {
			if (_log.isDebugEnabled()) {
				_log.debug(" Trying to destroy group membership store");
			}
			// A configured cacheRmiPort means an external cache, destroyed by its encoded
			// application name. Otherwise only a LocalObjectsCache is destroyed.
			if (Util.isNotNullOrEmpty(((String) this.getAttribute("cacheRmiPort")))) {
				DistributedCache.destroyInstance(this.encodeCacheName(this.getApplication().getName()));
			} else if (_cache != null && _cache instanceof LocalObjectsCache) {
				_cache.destroy();
			}
			_cache = null;
			if (_log.isDebugEnabled()) {
				_log.debug(" Group membership store destroyed successfully on " + Util.getHostName());
			}
		} catch (Exception connException) {
			if (_log.isErrorEnabled()) {
				_log.error(
						" Failed to destroy group membership store on " + Util.getHostName() + ". Reason " + connException);
			}
		}
	}

	public int getCachePort() throws ConnectorException {
		// Explicitly configured cache hosts take precedence. Only the first host's port is used.
		if (!Util.isEmpty(this.getCacheHosts())) {
			return this.getCacheHosts().get(0).getRmiPort();
		}

		if (!AzureADConnector.isNumeric((String) this.getAttribute("cacheRmiPort")))
			throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort provided is not valid");
		if (this.getIntAttribute("cacheRmiPort") > 0)
			return this.getIntAttribute("cacheRmiPort");
		// -1 signals that no positive port is configured.
		return -1;
	}

	/**
	 * Returns the list of CacheHosts either required to connect to existing
	 * cache host or for task servers
	 * 
	 * @throws ConnectorException 
	 */
	@SuppressWarnings("unchecked")
	public List<CacheHost> getCacheHosts() throws ConnectorException {
		// Built lazily once. It stays null when there are no configured hosts and no positive
		// port, so the next call tries again.
		if (null == _cacheHosts) {
			List<Map<String, Object>> hostsFromAppConfig = this.getListAttribute("cacheHosts");
			if (!Util.isEmpty(hostsFromAppConfig)) {
				if (_log.isDebugEnabled())
					_log.debug("Cache hosts are defined in application : " + hostsFromAppConfig.toArray());
				_cacheHosts = new ArrayList<CacheHost>();
				for (Map<String, Object> hostConfig : hostsFromAppConfig) {
					_cacheHosts.add(new CacheHost(hostConfig));
				}
			} else if (!Util.isEmpty(_taskServers)) {
				if (!AzureADConnector.isNumeric((String) this.getAttribute("cacheRmiPort")))
					throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort is not valid");
				if (_log.isDebugEnabled())
					_log.debug("Reading from task Servers  : " + _taskServers.toArray());
				int rmiPort = this.getIntAttribute("cacheRmiPort");
				int remoteObjectPort = this.getIntAttribute("cacheRemoteObjectPort");
				if (rmiPort > 0) {
					_cacheHosts = new ArrayList<CacheHost>();
					for (Server server : _taskServers) {
						// A remote object port of -1 means unset and is stored as null.
						_cacheHosts.add(new CacheHost(server.getName(), rmiPort,
								(remoteObjectPort == -1) ? null : remoteObjectPort));
					}
				}
			}

		}
		return _cacheHosts;
	}

	public int getRemoteObjectPort() throws ConnectorException {
		if (!AzureADConnector.isNumeric((String) this.getAttribute("cacheRemoteObjectPort")))
			throw new ConnectorException(
					"Invalid Cache Configuration: cacheRemoteObjectPort provided is not valid");

		int remoteObjectPort = this.getIntAttribute("cacheRemoteObjectPort");
		if (!Util.isEmpty(this.getCacheHosts())) {
			// The first cache host overrides the application attribute, and a null port there maps
			// to -1.
			remoteObjectPort = (this.getCacheHosts().get(0).getRemoteObjectPort() == null) ? -1
					: this.getCacheHosts().get(0).getRemoteObjectPort();
		}
		return remoteObjectPort;
	}

	public String encodeCacheName(String cacheName) throws ConnectorException {
		try {
			// URL-encoding keeps the application name usable as a cache name, e.g. "My App"
			// becomes "My+App".
			cacheName = URLEncoder.encode(cacheName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should not happen, UTF-8 is supported by all JVMs
			throw new ConnectorException(e);
		}
		return cacheName;
	}

	public static boolean isNumeric(String stringToParse) {
		// An unset value counts as numeric, so a missing port passes validation.
		if (null == stringToParse)
			return true;
		try {
			Integer.parseInt(stringToParse);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
