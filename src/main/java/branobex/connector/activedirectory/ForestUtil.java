package branobex.connector.activedirectory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.CacheHost;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.Util;

public class ForestUtil {

	/**
	 * Static, so it is shared by every ForestUtil instance; setActiveServers replaces it only with
	 * a non-empty list, so an earlier list otherwise stays in place. It feeds the thread limits
	 * and, when no cache hosts are configured, the generated cache host list.
	 */
	private static List<Server> _activeServers; 

	
	private static Log _log = LogFactory.getLog(ForestUtil.class);

	/**
	 * Stores LdapContexts, keyed by the domain root DN, used for resolving account SIDs
	 */
	private Map<String, LdapContext> _contextMapToResolveSID = null;

	/**
	 * Stores a map of the security identifier of the domain and the corresponding root distinguished name of the domain
	 */
	private Map<String, String> _domainSecurityIdentifierMap = null;
	
	/**
	 * Stores a map of the ObjectSid of the foreign user and the corresponding distinguished name
	 */
	private Map<String, String> _objectSidToDNMap = null;

	/**
	 * Domain DNs, with spaces removed, whose group memberships are preloaded. It is null until
	 * populateGroupMembershipPreloadDomains first builds it, and lookups must use the same
	 * space-stripped form.
	 */
	Set<String> _preloadGroupMembershipDomains = null;

	/**
	 * The group membership store.
	 */
	private ActiveDirectoryMembershipCache _groupMembershipStore = null;

	/**
	 * Supplies configuration, LDAP contexts and request state; nearly every method delegates to
	 * it, so it must be non-null.
	 */
	private ADLDAPConnector _connectorInstance;

	/**
	 * Built lazily by getCacheHosts and kept for the life of this instance once non-null; it stays
	 * null when no host source applies, and each later call then tries the build again.
	 */
	private List<CacheHost> _cacheHosts = null;

	/**
	 * Used to store number of threads allowed to run on this server.
	 */
	private int _maxThreadsAvailable = 4;

	private boolean _isEhcacheEnabled = false;

	/**
	 * Membership counts keyed by DN, filled through setMembershipCountForDn.
	 * getCacheMembershipsCount sums them for progress logs, and they are cleared after each local
	 * or foreign prefetch run, so the totals cover one run only.
	 */
	private Map<String, Integer> _cacheMembershipsCount ;

	/**
	 * Non-null only while a prefetch run with info logging is in progress; it is created and
	 * cancelled in pairs around execute.
	 */
	private Timer _cacheMembershipsStatsTimer = null;

	/**
	 * @return _isEhcacheEnabled
	 */
	public boolean isEhcacheEnabled() {
		return _isEhcacheEnabled;
	}

	/**
	 * @param isEhcacheEnabled
	 */
	public void setIsEhcacheEnabled(boolean isEhcacheEnabled) {
		_isEhcacheEnabled = isEhcacheEnabled;
	}

	/**
	 * Whether the data analysis phase is enabled
	 */
	private boolean _enableDataAnalysisPhase = true;
	
	/**
	 * @return _enableDataAnalysisPhase
	 */
	public boolean isDataAnalysisPhaseEnabled() {
		return _enableDataAnalysisPhase;
	}
	
	/**
	 * @param enableDataAnalysis
	 */
	public void setEnableDataAnalysis(boolean enableDataAnalysis) {
		_enableDataAnalysisPhase = enableDataAnalysis;
	}
	
	/**
	 * Only the SID-context, domain-SID and count maps are created here; the preload domain set,
	 * the SID-to-DN map, the cache hosts and the membership store start null and are filled by
	 * later calls.
	 */
	public ForestUtil(ADLDAPConnector connectorInstance) {
		this._connectorInstance = connectorInstance;
		this._contextMapToResolveSID = new HashMap<String, LdapContext>();
		this._domainSecurityIdentifierMap = new HashMap<String, String>();
		this._cacheMembershipsCount = new HashMap<String, Integer>();
	}

	private String removeSpacesFromDN(String rootDn) {
		return ADUtil.removeSpacesFromDN(rootDn);
	}

	/**
	 * Counts the keys in the current membership store and guards each step of the chain, so a
	 * missing store, cache or key list gives 0 instead of failing. Only the completion log lines
	 * of the prefetch methods use it.
	 */
	private int getMembershipCacheCount() {
		int cacheSize = 0;

		if(groupMembershipStore() != null && groupMembershipStore().getCache() != null
				&& groupMembershipStore().getCache().getKeys() != null) {
			cacheSize = groupMembershipStore().getCache().getKeys().size();
		}

		return cacheSize;
	}

	private void createTimerForCacheMembershipStats() {

		// The first report fires 60 seconds after scheduling and then every 60 seconds on the
		// named timer thread, reading the per-DN counts that prefetch tasks update; it keeps
		// running until destoryTimerForCacheMembershipStats cancels it.
		_cacheMembershipsStatsTimer = new Timer("membership-stats");
		_cacheMembershipsStatsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(_log.isInfoEnabled()) {
					_log.info("Preloading in progress. Current membership count is "
							+ ForestUtil.this.getCacheMembershipsCount());
				}
			}
		}, 60000L, 60000L);

	}

	/**
	 * Cancelling and nulling the field lets the next prefetch phase create a fresh timer; calling
	 * it when no timer exists does nothing.
	 */
	private void destoryTimerForCacheMembershipStats() {
		if(_cacheMembershipsStatsTimer != null) {
			_cacheMembershipsStatsTimer.cancel();
			_cacheMembershipsStatsTimer = null;
		}

	}

	protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
		return ADUtil.removeSpacesFromDNWithoutCaseChange(strDN);
	}

	private CompositeName getCompositeName(String rootDN, LdapContext domainCtx) throws InvalidNameException {
		return _connectorInstance.getCompositeName(rootDN, domainCtx);
	}
	
	private LdapContext createContextForDN(String domainDn) throws ConnectorException {
		return _connectorInstance.createContextForDN(domainDn);
	}
	
	private boolean isRetryRequired(Exception ex) {
		return _connectorInstance.isRetryRequired(ex);
	}

	/**
	 * Builds the preload domain set on first use, so callers can ask before prefetchMemberships
	 * has run; an empty set means no domain preloads.
	 */
	private boolean isGroupMembershipPreloadingEnabledForAnyDomain() {
		if(getPreloadGroupMembershipDomains() == null) {
			populateGroupMembershipPreloadDomains();
		}

		return !Util.isEmpty(getPreloadGroupMembershipDomains());
	}

	/**
	 * Compares this machine's host name with each configured cache host, ignoring case. A null
	 * host list gives false, which isCacheConfigurationValid reports as an error.
	 */
	private boolean isLocalCacheHostConfigured() throws ConnectorException {
		List<CacheHost> cacheHosts = getCacheHosts();

		for(CacheHost cacheHost : Util.safeIterable(cacheHosts)) {
			if(Util.getHostName().toUpperCase().equals(cacheHost.getHostname().toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private boolean isPortAvailableForUse(int port) {
		// Binds a TCP server socket and then a UDP socket on the same port. An IOException from
		// either bind means the port is taken and gives false, and both sockets are closed in
		// finally so the check does not keep holding the port.
		ServerSocket tcpSocket = null;
		DatagramSocket udpSoket = null;
		try {

			tcpSocket = new ServerSocket(port);
			tcpSocket.setReuseAddress(true);

			udpSoket = new DatagramSocket(port);
			udpSoket.setReuseAddress(true);

			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (udpSoket != null) {
				udpSoket.disconnect();
				udpSoket.close();
			}

			if (tcpSocket != null) {
				try {
					tcpSocket.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Example: 30 percent of 1,000,000,000 gives 300000000.0, computed as a float.
	 */
	private float getPercent(int howMuchPercent, long ofWhat) {
		return ((ofWhat * howMuchPercent) / 100.0f);
	}

	/**
	 * Allows the cache 30 percent of the JVM's currently free heap, read through
	 * getConfigurationInfo from Runtime.freeMemory.
	 */
	private long getMemoryAvailableForUseByCache() {
		// Check for max we may use
		return (long) getPercent(30, ((Long) getConfigurationInfo("freeMemory")));
	}

	// Approximate size in bytes of a single cache element
	private int getSizeOfSingleElementInCache() {
		return 6528;
	}

	/**
	 * Defaults to 2048 MiB, which is 2,147,483,648 bytes. A cacheMinDiskSpaceInBytes attribute
	 * replaces it and must parse as a long, otherwise NumberFormatException propagates.
	 */
	private long getMinNeededDiskSpace() {
		long minDiskSpace = 2048l * 1024 * 1024;
		if(null != getAttribute("cacheMinDiskSpaceInBytes")) {
			minDiskSpace = Long.parseLong(getAttribute("cacheMinDiskSpaceInBytes").toString());
		}
		return minDiskSpace;
	}

	private void setMaxThreadsAllowedOnThisTaskServer(int suggestedPartitionCount) {
		// The suggested partition count is spread over the active servers by integer division. For
		// example, 8 partitions on 3 servers gives 2 threads, and 2 partitions on 3 servers gives
		// 1, since at least one thread is kept. With no active servers the full count is used. A
		// count of 0 or less falls back to 4.
		_maxThreadsAvailable = (!Util.isEmpty(_activeServers) && suggestedPartitionCount > 0) ? Math.max(1, suggestedPartitionCount / _activeServers.size())
				: (suggestedPartitionCount > 0) ? suggestedPartitionCount : 4;
	}

	/**
	 * Starts from the value set by setMaxThreadsAllowedOnThisTaskServer. An active server whose
	 * name matches this host, ignoring case, can override it with a positive maxRequestThreads; if
	 * several servers match, the last one wins.
	 */
	private int getMaxThreadsAllowedOnThisTaskServer() {

		int maxThreads = _maxThreadsAvailable;

		if(null != _activeServers) {
			for(Server server : _activeServers) {
				if(Util.getHostName().toUpperCase().equals(server.getName().toUpperCase()) && server.getInt("maxRequestThreads") > 0) {
					maxThreads = server.getInt("maxRequestThreads");
				}
			}
		}

		return maxThreads;
	}

	/**
	 * Uses strict greater-than and integer division, so 1024 prints as "1024 bytes", 1536 as "1
	 * KB" and 2,147,483,648 as "2 GB".
	 */
	private String toHumanReadable(long bytes) {
		long humanReadableValue = bytes;
		String humanReadableValueAsString = "";
		int oneKb = 1024, oneMb = 1024 * 1024, oneGb = 1024 * 1024 * 1024;
		if (humanReadableValue > oneGb) {
			humanReadableValue = humanReadableValue / oneGb;
			humanReadableValueAsString = humanReadableValue + " GB";
		} else if (humanReadableValue > oneMb) {
			humanReadableValue = humanReadableValue / oneMb;
			humanReadableValueAsString = humanReadableValue + " MB";
		} else if (humanReadableValue > oneKb) {
			humanReadableValue = humanReadableValue / oneKb;
			humanReadableValueAsString = humanReadableValue + " KB";
		} else {
			humanReadableValueAsString = humanReadableValue + " bytes";
		}
		return humanReadableValueAsString;
	}

	private boolean isCacheReady(ActiveDirectoryMembershipCache membershipStore,
			Map<String, Object> options) {

		// Ready means the store reports itself replicated and, in the delta group phase, every
		// domain's changed-user set has reached its expected size; the second check runs only when
		// the first passes.
		boolean isCacheReady = membershipStore.isReplicated();

		if (_log.isInfoEnabled()) {

			boolean printInfoLogs = true;
			// The printInfoLogs option lets the polling loop in waitForGroupMembershipStoreReady
			// throttle this message; without the option the status is logged on every call.
			if (!Util.isEmpty(options) && options.get("printInfoLogs") != null) {
				printInfoLogs = Util.getBoolean(options, "printInfoLogs");
			}
			if (printInfoLogs) {
				_log.info(get_requestID() + " Cache is " + ((isCacheReady) ? "ready" : " not ready"));
			}

		}

		boolean areAdditionalKeysReplicated = true;
		if(isCacheReady) {
			areAdditionalKeysReplicated = areAdditionalKeysReplicated(options);

			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Additional Keys are "
						+ ((areAdditionalKeysReplicated) ? "available" : " not available"));
			}

		}

		return isCacheReady & areAdditionalKeysReplicated;
	}

	private void waitForGroupMembershipStoreReady(
			ActiveDirectoryMembershipCache membershipStore, boolean allowRebootstrap, Map<String, Object> options)
					throws ConnectorException {
		_log.info("Waiting for group membership store to replicate");

		// The default timeout is five minutes. cacheReplicationTimeout, given in minutes, replaces
		// it, so a value of 2 gives 120000 ms, or 1200 polls at 100 ms each.
		int MAX_WAIT_MILLIS = 5 * 60 * 1000;
		int WAIT_INTERVAL_MILLIS = 100;

		String maxWaitInMin = _connectorInstance.getStringAttribute("cacheReplicationTimeout");
		if (Util.isNotNullOrEmpty(maxWaitInMin)) {
			MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin) * 60 * 1000;
		}

		// Milliseconds waited so far.
		long waitTimeMillis = 0;
		boolean timedOut = false;
		// Forces the first readiness check to log its status.
		if(!Util.isEmpty(options)) {
			options.put("printInfoLogs", true);
		}

		// Each pass mutes the status log, and every fifth sleep (each 500 ms waited) turns it back
		// on, so a slow replication logs about twice a second instead of ten times.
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

		// On timeout with remote hosts present, asks the store to replicate again and waits one
		// more full period with rebootstrapping turned off. That allows at most one retry before
		// the exception is thrown.
		if (timedOut) {
			if (allowRebootstrap && (membershipStore.getRemoteCacheHosts().size() > 0)) {

				if (_log.isInfoEnabled()) {
					_log.info("Timed out waiting for cache to replicate, but rebootstrapping");
				}
				membershipStore.replicate();
				waitForGroupMembershipStoreReady(membershipStore, false, options);
			} else {
				throw new ConnectorException(
						"Timed out waiting for group membership store to become ready after "
								+ waitTimeMillis + " ms");
			}
		}
		if (_log.isInfoEnabled()) {
			_log.info("Cache is ready on " + Util.getHostName() + " : " + membershipStore);
		}
	}
	
	/**
	 * Runs a subtree search under the domain DN for the domainDNS object and converts the binary
	 * objectSid of the first hit to its string form. Returns an empty string when nothing matches,
	 * and that empty string then becomes a map key in createDomainObjectSidMapFromDomainCtxMap.
	 */
	private String getObjectSecurityIdentifierDomain(LdapContext ctx,
			String domainDN) throws NamingException {

		String domainSecurityIdentifier = "";

		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		NamingEnumeration<SearchResult> result = ctx.search(_connectorInstance.getCompositeName(domainDN, ctx),
				"(&(objectClass=domainDNS))", searchControls);
		if(_log.isDebugEnabled()) {
			_log.debug("getObjectSecurityIdentifierDomain :  Search Result " + result.hasMoreElements());
		}
		if (result.hasMoreElements()) {
			SearchResult searchResult = result.nextElement();
			// Get its objectSid attribute
			domainSecurityIdentifier = ADLDAPConnector.SIDToString((byte[]) searchResult.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_SID).get());
			if(_log.isDebugEnabled()) {
				_log.debug("getObjectSecurityIdentifierDomain :  Decoded Sid : " + domainSecurityIdentifier);
			}
		}
		if(_log.isDebugEnabled()) {
			_log.debug("getObjectSecurityIdentifierDomain :  Returning Sid as : " + domainSecurityIdentifier);
		}
		return domainSecurityIdentifier;
	}
	
	/**
	 * Keeps the leading S and the first six dash groups of a SID and drops the final relative
	 * part, so S-1-5-21-111-222-333-1105 yields S-1-5-21-111-222-333, the key form used in
	 * _domainSecurityIdentifierMap. Input with no match gives an empty string.
	 */
	private String getDomainSecurityIdentifier(String identifier) {

		String domainSecurityIdentifier = "";
		String regex = "S(-\\d*){6}";

		Matcher cnMatcher = Pattern.compile(regex).matcher(identifier);
		if(cnMatcher.find()) {
			domainSecurityIdentifier = cnMatcher.group();
		}
		return domainSecurityIdentifier;
	}
	
	/**
	 * Returns the first run of an S followed by digits and dashes. For
	 * CN=S-1-5-21-1-2-3-500,CN=ForeignSecurityPrincipals,DC=x this is S-1-5-21-1-2-3-500; input
	 * with no such run yields an empty string.
	 */
	public String getForeignUserObjectSid(String identifier) {

		String foreignIdentityObjectSID = "";
		String regex = "S[-\\d]+";

		Matcher sidMatcher = Pattern.compile(regex).matcher(identifier);
		if(sidMatcher.find()) {
			foreignIdentityObjectSID = sidMatcher.group();
		}
		return foreignIdentityObjectSID;
	}

	/**
	 * Reuses a context cached per space-stripped root DN, creating and caching one on first use.
	 * It then searches the domain subtree for a person user with the given objectSid and returns
	 * the DN of the first match, or null when there is none.
	 */
	private String queryManagedSystemForObjectSid(String objectSid, String rootDN) throws Exception {

		if(_log.isDebugEnabled()) {
			_log.debug("queryManagedSystemForObjectSid : Input args as 'objectSid' = " + objectSid + ", 'rootDN' = " + rootDN);
		}
		String nativeIdentity = null;
		LdapContext domainCtx = null;

		if(!Util.isEmpty(_contextMapToResolveSID) && _contextMapToResolveSID.containsKey(removeSpacesFromDN(rootDN))) {
			domainCtx = _contextMapToResolveSID.get(removeSpacesFromDN(rootDN));
		} else {
			domainCtx = createContextForDN(rootDN);
			_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
		}

		if (null != domainCtx) {

			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchControls.setReturningAttributes(new String[] { ADLDAPConnector.ATTR_DN });

			NamingEnumeration<SearchResult> result = null;

			// A NamingException on the cached context is treated as a stale connection: the
			// context is closed, replaced in the cache and the search is run once more. A failure
			// on that second search propagates to the caller.
			try {
				result = domainCtx.search(getCompositeName(rootDN, domainCtx),
						"(&(objectSid=" + objectSid + ")(objectClass=user)(objectCategory=person))",
						searchControls);

			} catch(NamingException ex) {
				if(_log.isDebugEnabled()) {
					_log.debug("ObjectSid look up failed with cached context " + ex.getMessage());
				}
				// Recreate the cached context and retry
				_connectorInstance.closeContext(domainCtx);

				domainCtx = createContextForDN(rootDN);
				_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);

				result = domainCtx.search(getCompositeName(rootDN, domainCtx),
						"(&(objectSid="+objectSid+")(objectClass=User)(objectCategory=person))",
						searchControls);

				if(_log.isDebugEnabled()) {
					_log.debug("ObjectSid look up succeeded on retry with new ldapContext");
				}
			}

			if (result != null && result.hasMoreElements()) {
				SearchResult searchResult = result.nextElement();
				nativeIdentity = _connectorInstance.getSingleLDAPAttrValue(searchResult.getAttributes(),
						ADLDAPConnector.ATTR_DN);
			}
		}
		return nativeIdentity;
	}

	/**
	 * Gets the number of memberships inserted in memory cache for this task server 
	 * @return
	 */

	public int getCacheMembershipsCount() {

		// Sums every per-DN count; for example, counts of 120 and 30 give 150. The stats timer
		// thread calls this while prefetch tasks are still updating the map.
		int membershipsCount = 0;

		for(String dn: Util.safeIterable(_cacheMembershipsCount.keySet())) {
			membershipsCount = membershipsCount + _cacheMembershipsCount.get(dn);
		}

		return membershipsCount;
	}

	/**
	 * Sets number of memberships in local memory cache for this task server per domain
	 * @param dn
	 * @param count
	 */
	public void setMembershipCountForDn(String dn, int count) {
		if(null != _cacheMembershipsCount) {
			_cacheMembershipsCount.put(dn, count);
		}
	}

	/**
	 * Prints number of memberships inserted in memory cache for this task server
	 */
	public void printCacheMembershipsCount() {

		if(!Util.isEmpty(_cacheMembershipsCount)) {
			for (String dn : _cacheMembershipsCount.keySet()) {
				if(_log.isInfoEnabled()) {
					_log.info("Total memberships for " + dn +  " are " + _cacheMembershipsCount.get(dn));
				}
			}
		}


	}
	/**
	 * Clears number of memberships in local memory cache for this task server per domain
	 */
	public void clearMembershipCountForAllDns() {
		if(null != _cacheMembershipsCount) {
			_cacheMembershipsCount.clear();
		}
	}
	/**
	 * To retrieve a String boolean value as boolean from application attributes
	 *
	 * @param name  The name of the application attribute.
	 */
	public boolean getBooleanAttribute(String name) {
		return _connectorInstance.getBooleanAttribute(name);	
	}
	
	/**
	 * @return
	 */
	public int get_requestID() {
		return _connectorInstance.get_requestID();
	}
	
	/**
	 * @return
	 */
	public Application getApplication() {
		return _connectorInstance.getApplication();
	}
	
	/**
	 * Retrieve an attribute from the application by name.
	 *
	 * If the attribute does not exist return null.
	 */
	public Object getAttribute(String name) {
		return _connectorInstance.getAttribute(name);
	}

	/**
	 * Returns a dedicated preload partition only when caching is required and either delta
	 * partitioned aggregation runs or preloading is enabled. Otherwise it returns null and the
	 * caller gets no preload step.
	 */
	public Partition getCacheBuilderPartition(String objectType, Map<String, Object> ops, int suggestedPartitionCount, int currentPartitionPhase) throws ConnectorException {
		boolean isCacheRequired = isCacheRequired();
		if(isCacheRequired && (_connectorInstance.isDeltaPartitionedAggregation() || isPreloadingEnabled())) {
			// Creating partition for preloading all memberships for full and delta partition aggregation
			Partition preloadMembershipsPartition = new Partition();
			preloadMembershipsPartition.setName("Preload Memberships");
			preloadMembershipsPartition.setAttribute("partitionCtx", preloadMembershipsPartition.getName());
			preloadMembershipsPartition.setObjectType(objectType);

			if(null != ops) {
				// The caller's ops map is changed in place and also becomes the partition's
				// partitionOps.
				ops.put("suggestedPartitionCount", suggestedPartitionCount);
			}
			preloadMembershipsPartition.setAttribute(
					"partitionOps", ops);

			// Post-increment stores the current phase number; the increment changes only the local
			// parameter, so the caller's counter is unchanged.
			preloadMembershipsPartition.setAttribute("PHASE", currentPartitionPhase++);

			return preloadMembershipsPartition;
		} 
		else {
			if(_log.isInfoEnabled()) {
				_log.debug(get_requestID() + " Membership Preloading is not required as " +
						((!isCacheRequired)?"Caching not required":
							(!_connectorInstance.isDeltaPartitionedAggregation() && !isPreloadingEnabled())?"This is full aggregation and preloading is off":""));
			}
		}

		return null;
	}

	/**
	 * Runs only while the set is null or empty, so an earlier result is kept. Three sources are
	 * tried in order: saved data-analysis statistics when the analysis phase is on, then all
	 * domains on an analysed run with no statistics yet, then the explicit forest and domain
	 * flags.
	 */
	public void populateGroupMembershipPreloadDomains() {

		if(_log.isDebugEnabled()) {
			_log.debug("Entering populateGroupMembershipPreloadDomains()");
		}

		if (Util.isEmpty(getPreloadGroupMembershipDomains())) {

			_preloadGroupMembershipDomains = new HashSet<String>();

			Map<String, Boolean> preloadPerForestMap = new HashMap<String, Boolean>();

			List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();

			List<ForestConfig> forestConfigList =  _connectorInstance.getADApplicationConfig().getForestList();

			// Smart Default First:
			Map<String, Map<String, Object>> dataAnalysisObject = (Map<String, Map<String, Object>>) getSavedStatsObjectForAllForest();

			// Statistics come from the application's computePreload attribute. Each forest entry
			// is unboxed from its preloading value, and a true value adds every domain of that
			// forest.
			if(isDataAnalysisPhaseEnabled() && dataAnalysisObject != null) {
				// enable preloading for the domains of forests whose saved stats ask for it
				for(String forestName:dataAnalysisObject.keySet()) {
					Map<String, Object> singleForestStats = dataAnalysisObject.get(forestName);
					if(singleForestStats!=null && ((boolean)singleForestStats.get("preloading"))) {
						List<DomainConfig> domainConfigList = _connectorInstance.getADApplicationConfig().getDomainsFromForest(forestName);
						if(!Util.isEmpty(domainConfigList)) {
							for(DomainConfig domainConf : domainConfigList) {
								if(Util.isNotNullOrEmpty(domainConf.getDomainDN())) {
									getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainConf.getDomainDN()));

									if(_log.isDebugEnabled()) {
										_log.debug("Smart Default : Group membership prelaoding enabled fo the domain "
												+ domainConf.getDomainDN());
									}
								}
							}
						}
					}
				}
				// forests not present in the saved stats are assumed to be preloaded
				for(ForestConfig forestObj:  Util.safeIterable(forestConfigList)) {
					String forestName = forestObj.getForestName();
					if(Util.isNotNullOrEmpty(forestName) && !dataAnalysisObject.keySet().contains(forestName)) {
						List<DomainConfig> domainList =  _connectorInstance.getADApplicationConfig().getDomainListFromForestName(forestName);
						for(DomainConfig domainConf: Util.safeIterable(domainList)) {
							String domainName = domainConf.getDomainDN();
							if(Util.isNotNullOrEmpty(domainName)) {
								getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainName));

								if(_log.isDebugEnabled()) {
									_log.debug("Smart Default : Group membership prelaoding enabled fo the domain "
											+ domainName);
								}
							}
						}
					}
				}
			} else if(dataAnalysisObject == null && Util.isEmpty(_preloadGroupMembershipDomains) && isDataAnalysisEnabled()){
				if(_log.isDebugEnabled()) {
					_log.debug("First run with data analysis on, enabling group membership preloading for all domains");
				}

				for(DomainConfig domain : Util.safeIterable(domains)) {
					getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
				}
			}
			else {

				// Explicit configuration: a forest's groupMembershipPreloading flag wins over the
				// domain flag and is remembered in preloadPerForestMap, so later domains of that
				// forest skip the lookup. A domain without a forest flag falls back to its own
				// flag, then to false; for example, a forest flag of false with a domain flag of
				// true leaves that domain out.
				for(DomainConfig domain : Util.safeIterable(domains)) {
					boolean useGroupMembershipPreload = false;
					String forestName = domain.getForestName();

					if(preloadPerForestMap.get(forestName) != null) {
						useGroupMembershipPreload = Util.otob(preloadPerForestMap.get(domain.getForestName()));
					} else {

						ForestConfig confObject =  _connectorInstance.getADApplicationConfig().getForestFromName(forestName);
						// check if the forest has the flag
						if(Util.isNotNullOrEmpty(forestName) &&  confObject !=null && confObject.getGroupMembershipPreloading() != null) {
							useGroupMembershipPreload =  Util.otob(confObject.getGroupMembershipPreloading());
							preloadPerForestMap.put(domain.getForestName(), useGroupMembershipPreload);

							if(_log.isDebugEnabled()) {
								_log.debug("useGroupMembershipPreload is " + useGroupMembershipPreload +
										" as defined in forest " + forestName);
							}
						} // check if domain level values is defined
						else if(domain.getUseGroupMembershipPreloading() != null) {
							useGroupMembershipPreload = Util.atob(domain.getUseGroupMembershipPreloading());
							if(_log.isDebugEnabled()) {
								_log.debug("useGroupMembershipPreload is " + useGroupMembershipPreload +
										" as defined in domain " + domain.getDomainDN());
							}
						}
						else {
							useGroupMembershipPreload = false;

							if(_log.isDebugEnabled()) {
								_log.debug("useGroupMembershipPreload is " + useGroupMembershipPreload +
										" as default for " + domain.getDomainDN());
							}
						}
					}

					if(useGroupMembershipPreload) {
						getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
					}

					if(_log.isDebugEnabled()) {
						_log.debug("Group Membership Preloading is "+ ((useGroupMembershipPreload)?"enabled":"disabled")
								+" for " + domain.getDomainDN());
					}
				}
			}

		}

		if(_log.isDebugEnabled()) {
			_log.debug("Exiting populateGroupMembershipPreloadDomains()");
		}
	}

	public Set<String> getPreloadGroupMembershipDomains() {
		return _preloadGroupMembershipDomains;
	}

	/**
	 * Preloading applies only to multi-forest applications with more than one configured domain.
	 * Even then, at least one domain must preload local memberships or foreign membership loading
	 * must be on.
	 */
	public boolean isPreloadingEnabled() {

		if(_connectorInstance.isMultiForest()) {
			
			if( _connectorInstance != null && _connectorInstance.getADApplicationConfig() != null
					&&  Util.size(_connectorInstance.getADApplicationConfig().getDomainList())<=1) {
				if(_log.isDebugEnabled()) {
					_log.debug("Only one domain is configured in application, hence skipping all local and foreign membership preloading.");
				}
				return false;
			}
			else {
				return(isGroupMembershipPreloadingEnabledForAnyDomain() || isForeignMembershipLoadingEnabled());
			}


		} else {
			return false;
		}
	}

	/**
	 * The domain must be passed in the same space-stripped form stored in the set, otherwise the
	 * lookup misses.
	 */
	public boolean isGroupPreloadingEnabledFor(String domain) {
		if(!isGroupMembershipPreloadingEnabledForAnyDomain()) {
			return false;
		}

		return _preloadGroupMembershipDomains.contains(domain);
	}

	public ActiveDirectoryMembershipCache groupMembershipStore() {
		return _groupMembershipStore;
	}

	/**
	 * Attaches to an existing cache instance instead of creating one, using the same encoded
	 * application name, hosts and ports as createCache. It then blocks until the cache is
	 * replicated or the wait times out.
	 */
	public void waitForCacheToReplicate(Map<String, Object> options) throws ConnectorException {
		if(!isCacheRequired()){
			return;
		}
		// A non-positive timeout is turned into -1 before it is passed to the cache.
		int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis");
		if (socketTimeoutMillis <= 0){
			socketTimeoutMillis = -1;
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Using socketTimeoutMillis as " + socketTimeoutMillis);
		}
		_groupMembershipStore = ActiveDirectoryMembershipCache.existingInstance(socketTimeoutMillis, 
				encodeCacheName(getApplication().getName()),
				getCacheHosts(), getCachePort(), getRemoteObjectPort());

		waitForGroupMembershipStoreReady(_groupMembershipStore, options);
		if(_log.isInfoEnabled()) {
			_log.info(get_requestID() + " [" + Thread.currentThread().getName() + "] Cache Replicated on " + Util.getHostName());
		}
	}

	/**
	 * Checked only for delta partitioned aggregation in the group phase. For each domain, the
	 * stored set of users with membership changes must match the expected count, or the set must
	 * be absent with a count of zero. Example: 3 users stored against a count of 4 keeps the
	 * result false until the last user arrives.
	 */
	public boolean areAdditionalKeysReplicated(Map<String, Object> options) {

		boolean areAdditionalKeysReplicated = true;
		if ((_connectorInstance.isDeltaPartitionedAggregation()) && (getPhaseName(options).equals("group"))) {
			List<DomainConfig> allDomains = _connectorInstance.getADApplicationConfig().getDomainList();
			for(DomainConfig domain : allDomains) {
				Set<String> usersWithMembershipChanges = (Set<String>) _connectorInstance.getValueForDomainName(
						domain.getDomainDN(), "UsersWithMemChanges");
				int usersWithMembershipChangesCount = Util.otoi(_connectorInstance.getValueForDomainName(
						domain.getDomainDN(), "UsersWithMemChangesCount"));
				if((null != usersWithMembershipChanges && usersWithMembershipChanges.size() == usersWithMembershipChangesCount) ||
						(null == usersWithMembershipChanges && 0 == usersWithMembershipChangesCount)){
					areAdditionalKeysReplicated &= true;
				} else {
					areAdditionalKeysReplicated &= false;
				}
			}
		}

		return areAdditionalKeysReplicated;
	}

	public String getPhaseName(Map<String, Object> options) {
		return _connectorInstance.getPhaseName(options);
	}



	/**
	 * Rebuilds the domain SID map from the union of both DN sources and replaces any earlier map;
	 * an empty union makes the map null.
	 */
	public void populateGroupMembershipOnlyDomains(Set<String> domainDNs, List<String> groupMembershipOnlyDNs) {
		Set<String> allDNs = new HashSet<String>(domainDNs);
		allDNs.addAll(groupMembershipOnlyDNs);
		_domainSecurityIdentifierMap = createDomainObjectSidMapFromDomainCtxMap(allDNs);
	}

	/**
	 * Extracts the SID from the identifier's string form and maps it to a native DN. Returns null
	 * when it cannot be resolved, so callers must handle a null in place of the original value.
	 */
	public Object resolveUserIdentifier(Object val) {

		String foregignUserObjectSid = getForeignUserObjectSid(val.toString());
		val = getNativeIdentityForIdentity(foregignUserObjectSid);
		if(null != val) {
			if(_log.isDebugEnabled()) {
				_log.debug("Obtained nativeIdentity = [" + val + "] for objectSid = [" + foregignUserObjectSid + "]");
			}
		}
		else {
			if(_log.isDebugEnabled()) {
				_log.warn("Failed to get nativeIdentity for objectSid = "+ foregignUserObjectSid);
			}
		}

		return val;
	}

	/**
	 * Null when no store is attached, which differs from an empty list returned by the store.
	 */
	public List<String> getForeignMemberships(String objectSid) throws ConnectorException {
		return (null != _groupMembershipStore) ? _groupMembershipStore.getMembershipsForUser(objectSid) : null;
	}

	/**
	 * Without a usable port there is no cache. Otherwise full aggregation needs preloading or data
	 * analysis, and delta aggregation needs partitioning. Exceptions are logged and rethrown
	 * unchanged.
	 */
	public boolean isCacheRequired() throws ConnectorException {
		boolean isCacheRequired = true;

		try {
			if (getCachePort() < 0) {
				isCacheRequired = false;
				if (_log.isDebugEnabled()){
					_log.debug("Cache Port is not defined. So Caching is not enabled");
				}
			} else {
				if(!_connectorInstance.isDeltaAgg()) {
					if(!isPreloadingEnabled() && !isDataAnalysisEnabled()) {
						isCacheRequired = false;
						if (_log.isDebugEnabled()){
							_log.debug("Full aggregation running but neither preloading nor data analysis enabled. So Caching is not enabled");
						}
					}
				}
				else {
					if(!_connectorInstance.isDeltaPartitionedAggregation()) {
						isCacheRequired = false;
						if (_log.isDebugEnabled()){
							_log.debug("Delta aggregation running, but is not partitioned. So Caching is not enabled");
						}
					}
				}
			}
			return isCacheRequired;
		}
		catch (Exception e) {
			if (_log.isErrorEnabled()){
				_log.error("Exception: " + e);
			}
			throw e;
		}
	}

	/**
	 * Checks the configuration first and fails with the collected messages, so no cache is built
	 * from an invalid setup. A memory size of -2, meaning keep all elements in memory, is passed
	 * to the cache as -1.
	 */
	public void createCache() throws ConnectorException {
		StringBuilder errorMsg = new StringBuilder();
		if(!isCacheConfigurationValid(errorMsg)) {
			if(_log.isErrorEnabled()) {
				_log.error("Invalid Cache Configuration : " + errorMsg.toString());
			}
			throw new ConnectorException("Invalid Cache Configuration : " + errorMsg.toString());
		}

		printConfiguration();

		int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis");
		if (socketTimeoutMillis <= 0){
			socketTimeoutMillis = -1;
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Using socketTimeoutMillis as " + socketTimeoutMillis);
		}
		_groupMembershipStore = ActiveDirectoryMembershipCache.newInstance(
				socketTimeoutMillis,
				encodeCacheName(getApplication().getName()),
				getCacheHosts(),
				getCachePort(), getRemoteObjectPort(), 
				(getDefaultNumberOfElementsInCacheMemory() == -2)? -1 : getDefaultNumberOfElementsInCacheMemory());

		if(_log.isInfoEnabled()) {
			_log.info(get_requestID() + " New Cache Created on " + Util.getHostName());
		}
	}

	/**
	 * Order matters here. Active servers must be set before getCacheHosts first builds its cached
	 * list and before thread limits are computed, and the preload domain set must exist before
	 * isCacheRequired evaluates preloading. Delta aggregation preloads only changed users;
	 * otherwise local memberships are loaded, then foreign ones.
	 */
	public void prefetchMemberships(Map<String, Object> ops, int suggestedPartitionCount) throws ConnectorException {

		if(null != ops) {
			setActiveServers((List<Server>) ops.get("SERVER_INFO"));
		}
		setMaxThreadsAllowedOnThisTaskServer(suggestedPartitionCount);

		populateGroupMembershipPreloadDomains();
		if(!isCacheRequired()) {
			return;
		}

		// Create cache
		createCache();

		if(!Util.isEmpty(ops) && Util.otob(ops.get("deltaAggregation"))) {
			// Delta aggregation. Only preload delta users' memberships
			prefetchDeltaGroupMemberships();
		} else {
			// Normal Aggregation
			prefetchLocalMemberships();
			prefetchForeignMemberships();
		}
	}

	/**
	 * Each partition with partitionOps receives its own shallow clone of the server list, so
	 * adding or removing entries in one partition's list does not reach the others. SERVER_INFO
	 * must be an ArrayList.
	 */
	public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> ops) {

		// if partitions were created and if server info information was also provided.
		if(null != ops && null != ops.get("SERVER_INFO")) {
			for(Partition partition : Util.safeIterable(partitions)) {
				if(partition.getAttribute("partitionOps")!=null) {
					((Map<String, Object>) partition.getAttribute("partitionOps")).put("SERVER_INFO", ((ArrayList) ops.get("SERVER_INFO")).clone());
				}
			}
		}
	}

	/**
	 * Stores the partition names in the options, or else in the cache
	 * @param partitionListName
	 */
	public void storePartitionNames(String partitionListName, List<Partition> partitions,  Map<String, Object> ops) {

		// The preload partition itself is left out. When ops is present and names exist, the names
		// go into ops; otherwise they are written to the cache, followed by the completion key
		// even if the list was empty.
		List<String> partitionNames = new ArrayList<String>();

		for(Partition partition : Util.safeIterable(partitions)) {
			String partitionName = (String) partition.getAttribute("partitionCtx");

			if("Preload Memberships".equals(partitionName)) {
				// ignore "Preload Memberships" partition
				continue;
			}
			if(Util.isNotNullOrEmpty(partitionName)) {
				partitionNames.add(partitionName);
			}
		}

		if (ops != null && !Util.isEmpty(partitionNames)) {
			// Full partition aggregation
			ops.put(partitionListName, partitionNames);
		} else if (_groupMembershipStore != null) {
			storePartitionNames(partitionListName, partitionNames);
			// mark completion in the cache
			groupMembershipStore().putCompletionKey();
		}
	}

	/**
	 * Each partition name becomes a key with a null value, and the full list is stored under
	 * partitionListName. Nothing is written when the store is missing or the list is empty.
	 */
	public void storePartitionNames(String partitionListName, List<String> partitionsList) {

		if((_groupMembershipStore != null) && (!Util.isEmpty(partitionsList))) {
			// Putting list of partitions in cache.
			for(String paritionName:partitionsList) {
				_groupMembershipStore.put(paritionName, null);
			}
			_groupMembershipStore.put(partitionListName, partitionsList);
		}

		return;
	}

	/**
	 * Reads the list stored under partitionNamesList, so callers must have used that name with
	 * storePartitionNames; it needs an attached store.
	 */
	public List<String> getPartitionNames() {
		return (List<String>) _groupMembershipStore.get("partitionNamesList");
	}

	/**
	 * Answers from _objectSidToDNMap when it can. Otherwise it maps the SID's domain part to a
	 * domain root DN and queries that domain. Every failure, including an unknown domain or no
	 * match, is logged and returns null, and only successful lookups are cached, so a failed SID
	 * is queried again next time.
	 */
	private String getNativeIdentityForIdentity(String objectSid) {

		String nativeIdentity = null;
		if(!Util.isEmpty(_objectSidToDNMap) && _objectSidToDNMap.containsKey(objectSid)) {
			nativeIdentity = _objectSidToDNMap.get(objectSid);
			if(_log.isDebugEnabled()) {
				_log.debug("getNativeIdentityForIdentity: DN found in map for " + objectSid);
			}
		} else {

			try {
				if(null == _domainSecurityIdentifierMap) {
					throw new Exception("Encountered map of domain security identifier as null while trying to resolve foregign identity");
				}

				if(_log.isDebugEnabled()) { 
					_log.debug("Below " + _domainSecurityIdentifierMap.size() + " entries exists in _domainSecurityIdentifierMap" );
					_log.debug("Querying for chopped objectSid = " + getDomainSecurityIdentifier(objectSid));
				}
				// look up the domain by the domain part of the objectSid
				String domainRootDN = _domainSecurityIdentifierMap.get(getDomainSecurityIdentifier(objectSid));
				if(Util.isNotNullOrEmpty(domainRootDN)) {

					nativeIdentity = queryManagedSystemForObjectSid(objectSid, domainRootDN);
				}
				else {
					if(_log.isDebugEnabled()) {
						_log.debug("domainRootDN is null for the chopped objectSid = ["+getDomainSecurityIdentifier(objectSid)+"]");
					}
				}
				if(null == nativeIdentity) {
					throw new Exception("Could not resolve nativeIdentity");
				}
				if(_objectSidToDNMap == null) {
					_objectSidToDNMap = new HashMap<String, String>();
				}
				_objectSidToDNMap.put(objectSid, nativeIdentity);
				if(_log.isDebugEnabled()) {
					_log.debug("Putting sid in map");
				}
			} catch (Exception e) {
				if(_log.isErrorEnabled()) {
					_log.error("Exception while getting nativeIdentity for objectSid " +objectSid + ", Exception : "+e);
				}
			}
		}
		return nativeIdentity;
	}

	/**
	 * Matches DNs of the form CN=S-1-5-...,CN=ForeignSecurityPrincipals,DC=...; find lets the
	 * pattern occur anywhere in the identifier.
	 */
	public boolean isForeignUser(String identifier) {
		String foreignUserRegex = "CN=S(-\\d*)*,CN=ForeignSecurityPrincipals,(DC=[\\w]+[,]*)+";
		Pattern foreignUserPattern = Pattern.compile(foreignUserRegex);

		return (foreignUserPattern.matcher(identifier)).find();
	}

	/**
	 * Requires disableFspAggregation to be false and more than one configured forest.
	 */
	public boolean isForeignMembershipLoadingEnabled() {
		return !getBooleanAttribute("disableFspAggregation")
				&& (Util.size(_connectorInstance.getADApplicationConfig().getForestList()) > 1);
	}

	public Map<String, String> createDomainObjectSidMapFromDomainCtxMap(Set<String> dnSet) {

		// An empty input set returns null instead of an empty map, and callers store that result
		// as _domainSecurityIdentifierMap; getNativeIdentityForIdentity then logs and returns null
		// for every SID.
		Map<String, String> domainObjectSidAndDNs = (dnSet.size() > 0) ? new HashMap<String, String>() : null;
		if (_log.isDebugEnabled()) {
			_log.debug("createDomainObjectSidMapFromDomainCtxMap : I got "+dnSet.size()+" items in dnSet");
		}
		// Each context is closed once its domain SID is read or the read fails. Any exception ends the loop, and the
		// entries gathered so far are returned.
		try {
			for (String domainDN : dnSet) {

				if(_log.isDebugEnabled()) {
					_log.debug("createDomainObjectSidMapFromDomainCtxMap :  Finding objectSid for "+domainDN);
				}
				LdapContext contextForDomain = _connectorInstance.createContextForDN(domainDN);
				if (_log.isDebugEnabled()) { 
					if(null!=contextForDomain) {
						_log.debug("createDomainObjectSidMapFromDomainCtxMap :  Context created for "+domainDN);
					} else {
						_log.debug("createDomainObjectSidMapFromDomainCtxMap :  Failed to create context for "+domainDN);
					}
				}
				try {
					String securityIdentifierForDomain = getObjectSecurityIdentifierDomain(contextForDomain, domainDN);
					if(_log.isDebugEnabled()) {
						_log.debug("createDomainObjectSidMapFromDomainCtxMap :  Got objectSid "+securityIdentifierForDomain+" for domain "+domainDN);
					}
					domainObjectSidAndDNs.put(securityIdentifierForDomain, domainDN);
					if(_log.isDebugEnabled()) {
						_log.debug("createDomainObjectSidMapFromDomainCtxMap :  Stored in map <"+securityIdentifierForDomain+", "+domainDN+">. Map size of now : "+domainObjectSidAndDNs.size());
					}
				} finally {
					if(null != contextForDomain) {
						contextForDomain.close();
					}
				}
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("createDomainObjectSidMapFromDomainCtxMap : Exception occured : "+e);
			}
		}

		return domainObjectSidAndDNs;
	}

	/**
	 * Gets default number of elements that Ehcache can hold in memory.
	 * For local instance that will be as configured.
	 * @return
	 */
	public int getDefaultNumberOfElementsInCacheMemory() {

		// -2 and positive values pass through unchanged. Zero or other negatives fall back to 30
		// percent of free heap divided by 6528 bytes per element, so 1,000,000,000 free bytes give
		// 300,000,000 / 6528 = 45955 elements.
		int userDefinedSize = _connectorInstance.getIntAttribute("memoryStoreSizeInElements");

		if((userDefinedSize == -2) || (userDefinedSize > 0)) {
			return userDefinedSize;
		} else {
			return (int)(getMemoryAvailableForUseByCache()/getSizeOfSingleElementInCache());
		}
	}

	/**
	 * Validates if Ehcache maxElementsInMemory was overridden with value -2.
	 * @return
	 */
	public boolean storeAllElementsInMemory() {
		// -2 also turns off the disk store in printConfiguration and skips the temp directory
		// write check.
		return (getDefaultNumberOfElementsInCacheMemory() == -2);
	}


	/**
	 * Validates if Cache configuration is valid for using cache.
	 * @param errorMsg
	 * @return
	 * @throws ConnectorException
	 */
	public boolean isCacheConfigurationValid(StringBuilder errorMsg) throws ConnectorException {

		// Runs every check instead of stopping at the first one. Each message is appended to
		// errorMsg, with a comma separator once an earlier check has failed, so the caller gets
		// the full list.
		String errorTxt = "";

		boolean isValid = true;

		List<CacheHost> cacheHosts = (List<CacheHost>) getConfigurationInfo("cacheHosts");
		long freeMemoryAvailableOnServer = (long) getConfigurationInfo("freeMemory");
		long usableSpace = (long) getConfigurationInfo("usableSpace");

		// 1. Cache Hosts Configuration check
		// Verify that there is atleast 1 CacheHost Configured
		if(null==cacheHosts || cacheHosts.size() < 1) {
			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = "Expected CacheHosts to be atleast 1";
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}


		// Verify that local host is configured as Cache Host
		if(!isLocalCacheHostConfigured()) {
			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = Util.getHostName() + " not configured in CacheHosts";
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}

		// With the default minimum, less than 2 GB usable in java.io.tmpdir fails with "Expected
		// Free Disk Space to be minimum 2 GB".
		if(usableSpace < getMinNeededDiskSpace()) {
			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = "Expected Free Disk Space to be minimum " + toHumanReadable(getMinNeededDiskSpace());
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}

		if(getDefaultNumberOfElementsInCacheMemory() > Integer.MAX_VALUE) {
			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = "Invalid value for attribute 'memoryStoreSizeInElements'. Max permitted is " + Integer.MAX_VALUE;
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}

		// The product is computed in long so it cannot overflow int. With the computed default it
		// always fits, so this check mainly catches a configured memoryStoreSizeInElements that is
		// too large for 30 percent of free heap; for example, 100000 elements need 652,800,000
		// bytes.
		if((getMemoryAvailableForUseByCache() < ((long)getSizeOfSingleElementInCache() * (long)getDefaultNumberOfElementsInCacheMemory()))) {

			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = "Insufficient memory for cache. Expected " + toHumanReadable((long)getSizeOfSingleElementInCache() * (long)getDefaultNumberOfElementsInCacheMemory())
					+ "Available " + toHumanReadable(getMemoryAvailableForUseByCache());
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}

		File tmpFile = new File(System.getProperty("java.io.tmpdir"));
		// The temp directory must be writable only when elements may overflow to disk, that is,
		// when the size is not -2.
		if(!storeAllElementsInMemory() && !tmpFile.canWrite()){
			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = "Insucfficient permissions on " + System.getProperty("java.io.tmpdir");
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}

		// A cache port of -1, returned when caching is off or no RMI port is set, gives the
		// rmiPort not configured message.
		int portToUse = getCachePort();
		if((portToUse < 0) || (portToUse < 0 || portToUse > 65535)) {
			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = (portToUse == -1) ? "Ehcache rmiPort not configured" : "Port " + portToUse + " is not valid. Expected between " + 0 + " - " + 65535;
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}


		int remoteObjPortToUse = getRemoteObjectPort();
		if((remoteObjPortToUse >= 0) && (remoteObjPortToUse < 0 || remoteObjPortToUse > 65535)) {
			errorMsg = (!isValid)? errorMsg.append(", "):errorMsg;
			errorTxt = "Port " + remoteObjPortToUse + " is not valid. Expected between " + 0 + " - " + 65535;
			errorMsg.append(errorTxt);
			isValid &= false;

			if(_log.isDebugEnabled()) {
				_log.debug("Cache Configuration Error: " + errorTxt);
			}
		}

		return isValid;
	}


	/**
	 * Prints current cache configuration for this server
	 */
	public void printConfiguration() {
		// Logs only at info level; any failure while gathering the values is swallowed, so
		// printing never stops cache creation.
		if(_log.isInfoEnabled()) {
			try {
				_log.info("----------------------- Ehcache Configuration ----------------------");
				List<CacheHost> cacheHosts = (List<CacheHost>) getConfigurationInfo("cacheHosts");

				int maxElementsInMemory = getDefaultNumberOfElementsInCacheMemory();

				_log.info("Following Cache Hosts are configured");
				for(CacheHost cacheHost : cacheHosts) {
					_log.info("Host " + cacheHost.getHostname() + " on port " + cacheHost.getRmiPort()
							+ (cacheHost.getRemoteObjectPort() != null ? " with remote object port as " + cacheHost.getRemoteObjectPort() : ""));
				}

				_log.info("Memory Store max size: " + (storeAllElementsInMemory() ? Integer.MAX_VALUE: maxElementsInMemory));				
				_log.info("Disk Store status: " + (storeAllElementsInMemory() ? "disabled": "enabled"));				
				_log.info("---------------------------------------------------------------------");
			}catch (Exception e) {
			}
		}
	}


	/**
	 * Used for storing active servers on which run this task.
	 * @param activeServers
	 */
	public void setActiveServers(List<Server> activeServers) {
		if(!Util.isEmpty(activeServers)){
			_activeServers = activeServers;
		}
	}

	/**
	 * Allows us to get a Ehcache related information
	 * @param whatToGet
	 * @return
	 */
	public Object getConfigurationInfo(String whatToGet) {
		// Single lookup point for the checking and sizing methods. A cacheHosts failure becomes
		// null, and unknown keys return null.
		switch(whatToGet) {
		case "cacheHosts":
			try {
				return getCacheHosts();
			} catch (Exception e) {
				return null;
			}
		case "freeMemory":
			return getFreeMemoryOnServer();
		case "usableSpace":
			return getUsableSpaceOnServer();
		default:
			return null;
		}
	}

	/**
	 * cacheRemoteObjectPort must be numeric even when cache hosts are configured, because that
	 * check runs first. After it, the first cache host's remote object port wins, and a missing
	 * one is returned as -1.
	 */
	public int getRemoteObjectPort() throws ConnectorException {

		if (!ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRemoteObjectPort"))) {
			throw new ConnectorException("Invalid Cache Configuration: cacheRemoteObjectPort provided is not valid");
		}

		int remoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");

		if (!Util.isEmpty(getCacheHosts())) {
			// Ignoring Application configured Remote Object port if a Cache Host is configured
			remoteObjectPort = (getCacheHosts().get(0).getRemoteObjectPort() == null) ? -1: (getCacheHosts().get(0).getRemoteObjectPort());
		}

		return remoteObjectPort;
	}

	/**
	 * Returns -1 when enableCache is off, which callers read as caching disabled. Otherwise the
	 * first cache host's RMI port takes precedence over cacheRmiPort, and a non-positive
	 * cacheRmiPort also gives -1.
	 */
	public int getCachePort() throws ConnectorException {

		if(_connectorInstance != null && !_connectorInstance.getBooleanAttribute("enableCache")){
			if(_log.isInfoEnabled()) {
				_log.info("enableCache is not set to true in application, hence skipping all local and foreign membership preloading.");
			}
			return -1;
		}

		if (!Util.isEmpty(getCacheHosts())) {
			// Ignoring Application configured RMIPort if a Cache Host is configured
			return (getCacheHosts().get(0).getRmiPort());
		}

		if (!ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRmiPort"))) {
			throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort provided is not valid");
		}

		// Clustering hosts 
		if(_connectorInstance.getIntAttribute("cacheRmiPort") > 0) {
			return _connectorInstance.getIntAttribute("cacheRmiPort");
		}

		return -1;
	}

	public List<CacheHost> getCacheHosts() throws ConnectorException {

		// Host sources in priority order: explicit cacheHosts entries first, then one host per
		// active server using the shared cacheRmiPort and cacheRemoteObjectPort (a remote port of
		// -1 is stored as null), then this host alone when caching is on for a non-partitioned
		// aggregation. A non-positive RMI port in the second case leaves the list null.
		if(null == _cacheHosts) {

			List<Map<String, Object>> hostsFromAppConfig =
					(List<Map<String, Object>>) _connectorInstance.getListAttribute("cacheHosts");

			// Case 1: Generate from application configured CacheHosts
			if (!Util.isEmpty(hostsFromAppConfig)) {
				// Clustering hosts 
				_cacheHosts = new ArrayList<CacheHost>();

				for (Map<String, Object> hostConfig : hostsFromAppConfig) {
					_cacheHosts.add(new CacheHost(hostConfig));
				}

			} // Case 2: Generate from active servers
			else if (!Util.isEmpty(_activeServers)) {

				if (!ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRmiPort"))) {
					throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort is not valid");
				}

				int rmiPort = _connectorInstance.getIntAttribute("cacheRmiPort");
				int remoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");

				// Clustering hosts 
				if(rmiPort > 0) {
					_cacheHosts = new ArrayList<CacheHost>();

					for(Server server:_activeServers) {
						_cacheHosts.add(new CacheHost(server.getName(), rmiPort,
								(remoteObjectPort == -1) ? null : remoteObjectPort));
					}
				}
			} // Case 3: Where localhost is configured
			else if(_connectorInstance.getBooleanAttribute("enableCache") 
					&& _connectorInstance != null && !_connectorInstance.isPartitionedAggregation()) {
				_cacheHosts = new ArrayList<CacheHost>();

				int rmiPort = _connectorInstance.getIntAttribute("cacheRmiPort");

				_cacheHosts.add(new CacheHost(Util.getHostName(), rmiPort));
			}
		}

		return _cacheHosts;
	}

	/**
	 * Gets Free memory available on this server. Also called as Usable memory.
	 * @return
	 */
	public long getFreeMemoryOnServer() {
		// Reports the free part of the currently allocated heap, not the maximum the JVM may grow
		// to.
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * Usable bytes for java.io.tmpdir, the same directory whose writability
	 * isCacheConfigurationValid checks.
	 */
	public long getUsableSpaceOnServer() {
		return new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
	}

	/**
	 * URL-encodes the application name for use as the cache name; "AD App" becomes "AD+App".
	 */
	public String encodeCacheName(String cacheName) throws ConnectorException {
		try {
			cacheName = URLEncoder.encode(cacheName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e);
		}
		return cacheName;
	}

	/**
	 * Example: host1 on port 40001 with cache AD+App gives //host1:40001/AD+App.
	 */
	public String createRmiUrl(CacheHost host, String cacheName) {
		return "//" + host.getHostname() + ":" + host.getRmiPort()
				+ "/" + cacheName;
	}

	/**
	 * Builds one search for each group membership search DN of each preloading domain and runs one
	 * aggregator task per search. When the analysis phase is on, the list of base DNs is also
	 * stored in the cache under groupMembershipPartitionsList.
	 */
	public void prefetchLocalMemberships() throws SchemaNotDefinedException, ConnectorException {
		if (!isGroupMembershipPreloadingEnabledForAnyDomain()) {
			if (_log.isInfoEnabled()) {
				_log.info(get_requestID() + " Local membership prefetching is disabled");
			}
			return;
		}

		if (_log.isInfoEnabled()) {
			_log.info(get_requestID() + " Starting prefetching of local memberships ");
		}

		Collection<MembershipSearch> searches = getSingleForestMembershipSearches(_connectorInstance);
		if(!Util.isEmpty(searches)){
			List<String> groupMembershipSearchDns = new ArrayList<String>();
			for(MembershipSearch memSearchObj: searches) {
				groupMembershipSearchDns.add(memSearchObj.getBaseDN());
			}
			if(isDataAnalysisPhaseEnabled() && _groupMembershipStore!=null && !Util.isEmpty(groupMembershipSearchDns)) {
				_groupMembershipStore.put("groupMembershipPartitionsList", groupMembershipSearchDns);
			}

			// One RPC service is shared by the connector and all iterator tasks; it is null when
			// no host or a zero port is configured.
			RPCService rpcService = getRPCService();
			_connectorInstance.setRPCService(rpcService);
			
			List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
			for (MembershipSearch search : searches) {
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Creating thread for local membership prefetch for " + search.getBaseDN() + " " + search.getFilter());
				}
				callables.add(new GroupMembershipAggregator(new SingleForestMembershipIterator(_connectorInstance, search, rpcService)));
			}

			int numThreads = getMaxThreadsToUse();

			try {
				if (_log.isInfoEnabled()) {
					createTimerForCacheMembershipStats();
				}

				// Starting Group Membership prefetch
				execute(_connectorInstance, callables, numThreads);
			} finally {
				// Cleanup runs even when a task fails, so the timer thread stops and the per-DN
				// counts are logged and cleared before the exception leaves.
				if (_log.isInfoEnabled()) {
					destoryTimerForCacheMembershipStats();
				}
				printCacheMembershipsCount();
				clearMembershipCountForAllDns();
			}
		}
		if(_log.isInfoEnabled()) {
			_log.info(
					get_requestID() + " Done prefeching local memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
		}
	}

	/**
	 * Runs one task per configured domain with a null filter through
	 * MultiForestMembershipIterator; unlike the local path, it stores no partition list.
	 */
	public void prefetchForeignMemberships() throws SchemaNotDefinedException, ConnectorException {
		if (!isForeignMembershipLoadingEnabled()) {
			return;
		}

		if (_log.isInfoEnabled()) {
			_log.info(get_requestID() + " Starting prefetching of foreign memberships ");
		}

		Collection<MembershipSearch> searches = getMultiForestMembershipSearches(_connectorInstance);
		List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
		RPCService rpcService = getRPCService();
		_connectorInstance.setRPCService(rpcService);
		for (MembershipSearch search : searches) {
			if (_log.isDebugEnabled()) {
				_log.debug(get_requestID() + " Creating thread for foreign membership prefetch for " + search.getBaseDN() + " " + search.getFilter());
			}
			callables.add(new GroupMembershipAggregator(new MultiForestMembershipIterator(_connectorInstance, search, rpcService)));
		}

		int numThreads = getMaxThreadsToUse();

		try {
			if (_log.isInfoEnabled()) {
				createTimerForCacheMembershipStats();
			}

			// Starting Group Membership prefetch
			execute(_connectorInstance, callables, numThreads);
		} finally {
			if (_log.isInfoEnabled()) {
				destoryTimerForCacheMembershipStats();
			}
			printCacheMembershipsCount();
			clearMembershipCountForAllDns();
		}

		if(_log.isInfoEnabled()) {
			_log.info(
					get_requestID() + " Done prefeching foreign memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
		}
	}

	/**
	 * Used for delta aggregation. The domain SID map is rebuilt for all configured domains before
	 * any task starts. failedPreloadDomain is then reset in the connector's utility store, and one
	 * DeltaGroupMembershipIterator task runs per domain, with no stats timer or count reporting.
	 */
	public void prefetchDeltaGroupMemberships() throws SchemaNotDefinedException, ConnectorException {

		List<DomainConfig> allDomains = _connectorInstance.getADApplicationConfig().getDomainList();

		Set<String> allDNs = new HashSet<String>();

		for (DomainConfig domain : Util.iterate(allDomains)) {
			allDNs.add(domain.getDomainDN());
		}

		// build security identifier map for all configured domains
		_domainSecurityIdentifierMap = createDomainObjectSidMapFromDomainCtxMap(allDNs); 

		Collection<MembershipSearch> searches = getMultiForestMembershipSearches(_connectorInstance);

		_log.debug("Delta Partition: Searching for group membership in " + searches);
		_connectorInstance.getUtility().groupMembershipStore().put("failedPreloadDomain", null);

		RPCService rpcService = getRPCService();
		_connectorInstance.setRPCService(rpcService);
		List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
		for(MembershipSearch search : searches) {
			callables.add(new GroupMembershipAggregator(new DeltaGroupMembershipIterator(_connectorInstance, search, rpcService)));			
		}
		
		int numThreads = getMaxThreadsToUse();

		// Starting Group Membership prefetch
		execute(_connectorInstance, callables, numThreads);
	}

	/**
	 * A domain's DN must appear in the preload set exactly as its search DN config names it. The
	 * LinkedHashSet keeps the searches in configuration order.
	 */
	public Collection<MembershipSearch> getSingleForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
		LinkedHashSet<MembershipSearch> searches = new LinkedHashSet<MembershipSearch>();

		if(!Util.isEmpty(getPreloadGroupMembershipDomains())) {
			Set<String> preloadingDomains = getPreloadGroupMembershipDomains();

			List<SearchDNConfig> searchDNs = _connectorInstance.getADApplicationConfig().getSearchDN();
			for(SearchDNConfig searchDN : searchDNs ) {
				String domainName = searchDN.getDomainDN();
				if(Util.isNotNullOrEmpty(domainName) && preloadingDomains.contains(domainName)) {

					Set<String> groupDNsOfDomain = searchDN.getGroupMembershipSearchDNs();

					for(String groupDN : groupDNsOfDomain) {

						if (_log.isDebugEnabled()) {

							_log.debug(get_requestID() + " Local Membership prefetch would take place in OU " + groupDN + "|"
									+ searchDN.getGroupMemberFilterString());
						}

						addSearches(searches, groupDN, searchDN.getGroupMemberFilterString());
					}
				}
			}
		}
		return searches;
	}

	/**
	 * One search per configured domain DN, with no filter.
	 */
	public Collection<MembershipSearch> getMultiForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
		LinkedHashSet<MembershipSearch> searches = new LinkedHashSet<MembershipSearch>();

		List<DomainConfig> allDomains = _connectorInstance.getADApplicationConfig().getDomainList();

		for (DomainConfig domain : allDomains) {

			if (_log.isDebugEnabled()) {
				_log.debug(get_requestID() + " Foreign Membership prefetch would take place in OU "
						+ domain.getDomainDN());
			}

			addSearches(searches, domain.getDomainDN(), null);
		}
		return searches;
	}

	private static void addSearches(Collection<MembershipSearch> searches, String groupDN, String filter) {
		MembershipSearch search = new MembershipSearch(groupDN, filter);
		searches.add(search);
	}

	/**
	 * invokeAll blocks until every task finishes. Each returned iterator is then closed in order,
	 * and the first task failure, surfaced by Future.get, is wrapped in a ConnectorException.
	 * numThreads must be at least 1, which getMaxThreadsToUse provides.
	 */
	public void execute(ADLDAPConnector connectorInstance, List<GroupMembershipAggregator> callables, int numThreads) throws ConnectorException {


		if (_log.isDebugEnabled()) {
			_log.debug(get_requestID() + " Creating thread pool with " + numThreads + " threads");
		}

		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60L,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		try {
			List<Future<MembershipIterator>> futures = threadPool.invokeAll(callables);

			// Go through the futures to bubble any errors
			for (Future<MembershipIterator> future : futures) {
				try {
					// A task that failed to get memberships surfaces here as an exception
					future.get().close();
				} catch (Exception e) {
					throw new ConnectorException(e);
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			threadPool.shutdown();
		}
	}

	/**
	 * This public entry point allows one rebootstrap on timeout.
	 */
	public void waitForGroupMembershipStoreReady(ActiveDirectoryMembershipCache membershipStore, Map<String, Object> options)
			throws ConnectorException {
		waitForGroupMembershipStoreReady(membershipStore, true, options);
	}

	/**
	 * Skipped when caching is off; failures are only logged, so cleanup never fails the caller.
	 */
	public void destroyMembershipStore() throws ConnectorException {
		try {
			// Destroy Cache
			if(getCachePort() >=0) {    	
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Trying to destroy group membership store");
				}
				ActiveDirectoryMembershipCache.destroyInstance(encodeCacheName(_connectorInstance.getApplication().getName()));

				_groupMembershipStore = null;
				if (_log.isDebugEnabled()) {
					_log.debug(get_requestID() + " Group membership store destroyed successfully on " + Util.getHostName());
				}
			}
		} catch(Exception connException) {
			if (_log.isErrorEnabled()) {
				_log.error(get_requestID() + " Failed to destroy group membership store on " + Util.getHostName() + ". Reason " + connException);
			}
		}

		return;
	}

	/**
	 * Collects the memberOf values of the foreign security principal entry for sid under the
	 * CN=ForeignSecurityPrincipals container of each base DN, paging through the results. Returns
	 * an empty list when no base DNs are found. Any error, including those turned into
	 * RuntimeException inside, leaves as a ConnectorException.
	 */
	public List<String> getFSPGroupMembership(String sid, String identity) throws ConnectorException {
		
		Set<String> baseDNs = getFSPGroupBaseDNs(identity);
		
		List<String> groups = new ArrayList<String>();

		try {
			if(null != baseDNs) {
				
				// Page size defaults to 500 when pageSize is not positive; the maximum number of
				// empty pages defaults to the connector's constant.
				_connectorInstance.setPageSize(((_connectorInstance.getIntAttribute("pageSize") <= 0)?500:_connectorInstance.getIntAttribute("pageSize")));
				int emptyEnumerationCount = (_connectorInstance.getIntAttribute("maxEmptyEnumerationCount") >0)?_connectorInstance.getIntAttribute("maxEmptyEnumerationCount"):LDAPConnector.DEFAULT_MAX_EMPTY_ENUMERATION_COUNT;
				LdapContext ldapContext = null;
				NamingEnumeration<SearchResult> results = null;
				String searchString = null;
				SearchControls ctls = _connectorInstance.getSearchControls("ForeignSecurityPrincipals", null);
				
				if(searchString == null) {
					searchString = ADUtil.getDefaultGroupMembershipFilterString(sid, "foreignSecurityPrincipal", "CN");
				}
				
				for(String baseDN : baseDNs) {
					// Paging state is reset for each base DN, but the LDAP context is not, so
					// without per-domain settings a context from an earlier base DN or page is
					// reused.
					Boolean isPageControlFound = null;

					results = null;
					byte[] cookie = null;
					boolean hasMore = false;
					int emptyPageCount = 0;
					CompositeName name = null;
					do {
						
						try{
							// check before querying the ldap and use the existing connection if it is already available 
							if(_connectorInstance.isDomainSettingDefined()) {
								ldapContext = _connectorInstance.getContextFromMembershipContextMap(baseDN);

								if(_log.isDebugEnabled()) {
									_log.debug(get_requestID() + " Getting the context from _domainContextMap");
								}
							}

							// Try to create new one if it is not available
							if (ldapContext == null) {
								try {
									ldapContext = _connectorInstance.getMembershipConnection();
								} catch(ConnectorException e) {
									if(_log.isErrorEnabled()) {
										_log.error(get_requestID() + " Caught ConnectorException in getGroupMembership: "+baseDN+ " " + e.getMessage());
									}
									throw new RuntimeException(get_requestID() + " Could not bind to: "+baseDN+ " " + e.getMessage());
								}
							}
							
							// Search under the ForeignSecurityPrincipals container of the domain
							String fspBaseDN = "CN=ForeignSecurityPrincipals,"+baseDN;
							
							name = getCompositeName(fspBaseDN, ldapContext);
							if (ldapContext != null) {
								if (isPageControlFound == null){
									isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
								}
								// Paging support is probed once per base DN. The cookie from the
								// previous page asks the server for the next one, with the control
								// marked critical.
								if (isPageControlFound != null && isPageControlFound){
									ldapContext.setRequestControls(new Control[] {
											new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true)});
								}
								results = ldapContext.search(name, searchString, ctls);
							}
						} catch(CommunicationException ce){

							if(_log.isDebugEnabled()) {
								_log.debug(get_requestID() + " Caught  CommunicationException in getGroupMembership: "+ ce.getMessage());
							}
							
							if(_log.isDebugEnabled()) {
								_log.debug(get_requestID() + " Found CommunicationException: Creating ldap context again");
							}
							
							// Connection errors share one recovery path: open a new context for
							// the base DN, close the old one, fall back to a general connect,
							// rethrow the original error if both fail, and repeat the same page
							// request once through retryOnException.
							LdapContext tempLdapContext = createContextForDN(baseDN);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;

							if(tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							if(tempLdapContext == null){
								throw ce;
							}
							ldapContext = tempLdapContext;

							results = retryOnException(baseDN, ldapContext, isPageControlFound, name, searchString, ctls, cookie);

						} catch(ServiceUnavailableException ce) {
							if (_log.isDebugEnabled()) {
								_log.debug(get_requestID() + " Caught ServiceUnavailableException while trying to read from : "
										+ name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + ce.getMessage(), ce);
							}						    				

							LdapContext tempLdapContext = createContextForDN(baseDN);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;

							if(tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							if(tempLdapContext == null){
								throw ce;
							}
							ldapContext = tempLdapContext;

							results = retryOnException(baseDN, ldapContext, isPageControlFound, name, searchString, ctls, cookie);
						}catch(NoInitialContextException ce){
							if(_log.isDebugEnabled()) {
								_log.debug(get_requestID() + " Caught NoInitialContextException in getGroupMembership: "+ ce.getMessage(), ce);
							}

							LdapContext tempLdapContext = createContextForDN(baseDN);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;

							if(tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							if(tempLdapContext == null){
								throw ce;
							}
							ldapContext = tempLdapContext;

							results = retryOnException(baseDN, ldapContext, isPageControlFound, name, searchString, ctls, cookie);

						} catch (OperationNotSupportedException ex) {
							// Logged and not retried; the loop continues with whatever results
							// currently holds.
							if (_log.isErrorEnabled()) {
								_log.error(get_requestID() + " Caught Exception: " + ex.getMessage()
										+ " during fetching the group membership for " + identity);
							}
						} catch (InvalidSearchFilterException ex) {
							if (_log.isErrorEnabled()) {
								_log.error(get_requestID() + " Exception while reading from : "
										+ name + " - " + _connectorInstance.getURLFromContext(ldapContext) 
										+ " for group type : " + "ForeignSecurityPrincipals"+ " reason is : " 
										+ ex.getMessage());
							}
							// A bad filter points at the group schema configuration, so it stops
							// the whole call.
							throw new RuntimeException("Exception : " + ex.getMessage()
							+ ". Please check configuration of group schema :" + "ForeignSecurityPrincipals");
						} catch(NullPointerException ne){
							if(_log.isDebugEnabled()) {
								_log.debug("Caught NullPointerException in getGroupMembership for setRequestControls: "+ ne.getMessage(), ne);
							}

							LdapContext tempLdapContext = createContextForDN(baseDN);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;

							if(tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							if(tempLdapContext == null){
								throw ne;
							}

							ldapContext = tempLdapContext;
							results = retryOnException(baseDN, ldapContext, isPageControlFound, name, searchString, ctls, cookie);

						} catch(Exception e){
							if (_log.isDebugEnabled()) {
								_log.debug(get_requestID() + " Exception in reading from : " + name + " - " + _connectorInstance.getURLFromContext(ldapContext)
								+ " - " + e.getMessage(), e);							
							}

							// Other exceptions are retried only when the connector judges them
							// retryable; otherwise they stop the call.
							if(!_connectorInstance.shouldRetry(e, null, null)) {
								throw new RuntimeException(get_requestID() + " Exception in reading changes for : " + name + " - "
										+ _connectorInstance.getURLFromContext(ldapContext) + " - " + e.getMessage(), e);
							}

							if(_log.isDebugEnabled()) {
								_log.debug(get_requestID() + " Retrying connection");  
							}
							LdapContext tempLdapContext = createContextForDN(baseDN);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;

							if(tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							if(tempLdapContext == null){
								throw e;
							}
							ldapContext = tempLdapContext;
							results = retryOnException(baseDN, ldapContext, isPageControlFound, name, searchString, ctls, cookie);

						}

						if (_log.isDebugEnabled()) {
							_log.debug(get_requestID() + " Completed search");
						}

						if (results != null) {

							while (((hasMore = _connectorInstance.hasMore(results))) ) {

								if (_log.isDebugEnabled()) {
									_log.debug(get_requestID() + " Got some results");
								}

								// Each entry resets the empty-page counter, so only cookie pages
								// in a row without entries count toward the limit.
								emptyPageCount = 0;

								SearchResult sr = results.next();
								Attribute attr = null;
								if(sr != null) {
									Attributes attrs = sr.getAttributes();
									if (attrs != null) {
										attr = attrs.get("memberOf");
									}
								}

								if (null != attr) {
									if(_log.isDebugEnabled()){
										_log.debug(get_requestID() + " Got memberOf as "+attr.size());
									}

									List list = new ArrayList(attr.size());

									// Multi-valued attributes are copied value by value, skipping
									// nulls; a single value goes through Util.otoa.
									if (attr.size() > 1){
										NamingEnumeration values = attr.getAll();
										if (values != null) {
											while (values.hasMore()) {
												Object value = values.next();
												if (value != null){
													if(_log.isDebugEnabled()){
														_log.debug(get_requestID() + " Added "+value+"to list");
													}
													list.add(value);
												}
											}
										}
									} else {
										try {
											list.add(Util.otoa(attr.get()));
											if(_log.isDebugEnabled()){
												_log.debug(get_requestID() + " Added "+attr.get()+"to list");
											}
										} catch(NoSuchElementException nEx){
											// A NoSuchElementException on a single memberOf value
											// is taken to mean the values exceed the server's
											// range limit, so they are fetched again by range
											// retrieval, which replaces the list.
											if (attr.getID().equalsIgnoreCase("member") || attr.getID().equalsIgnoreCase("memberOf")){
												if(_log.isWarnEnabled()){
													_log.warn(" Vals for member attribute exceeded maxValsRange. Using range based retrieval");
												}
												if (attr.getID().equalsIgnoreCase("memberOf")){
													list = _connectorInstance.retrieveAttrValUsingRanger(sr.getNameInNamespace(), "memberOf");
												}
											}
										}
									}

									if(null != list) {
										groups.addAll(list);
									}
								}

							}

							// Once the page is used up, a PagedResultsResponseControl with a
							// non-null cookie requests another page and raises emptyPageCount,
							// while a null cookie or no controls ends this base DN. Example: with
							// a limit of 3, a page with entries leaves the count at 1, and two
							// empty pages after it raise the count to 3, which ends the loop.
							if (!hasMore) {
								Control[] controls = ldapContext.getResponseControls();
								if (controls != null) {
									for (int i = 0; i < controls.length; i++) {
										if (controls[i] instanceof PagedResultsResponseControl) {
											if(_log.isDebugEnabled()) {
												_log.debug(get_requestID() + " Paged result response control found in get user group membership");
											}
											PagedResultsResponseControl pageResultResponseCtrl = (PagedResultsResponseControl) controls[i];
											cookie = pageResultResponseCtrl.getCookie();
											if (cookie != null) {
												if(_log.isDebugEnabled()) {
													_log.debug(get_requestID() + " Page response control returned non null cookie");
												}

												hasMore = true;
												emptyPageCount++;

											} else {
												if(_log.isDebugEnabled()) {
													_log.debug(get_requestID() + " Page response control returned null cookie.");
												}

												hasMore = false;
											}
										}
									}
								}
								else {
									if(_log.isDebugEnabled()) {
										_log.debug("No response control  found.");
									}
									hasMore = false;
								}
							}
						} else {
							if(_log.isDebugEnabled()) {
								_log.debug(get_requestID() + " No groups found for  " + identity + " in "+baseDN);
							}
							hasMore = false;
						}
						
						if (emptyPageCount > 1){
							if(_log.isDebugEnabled()){
								_log.debug("Empty page count: "+emptyPageCount);
							}
						}
					} while (hasMore && emptyPageCount < emptyEnumerationCount); 
				}
			}
			return groups;

		} catch (NamingException e) {
			throw new ConnectorException(e);
		} catch(Exception e){
			throw new ConnectorException(e);
		}
	}
	
	
	/**
	 * Uses the current container iterator's FSP search DNs when one exists. Otherwise it finds the
	 * identity's domain and returns the DNs of every domain in other forests; for a domain in
	 * forest A with others in forests B and C, only the B and C domains are returned. An unknown
	 * domain or missing forest name gives an empty set.
	 */
	public Set<String> getFSPGroupBaseDNs(String identity) {
		
		Set<String> fsp = null;

		LDAPConnector.ContainerIterator _currenContainerIterator = _connectorInstance.getCurrenContainerIterator();
		ADApplicationConfig _adConfig = _connectorInstance.getADApplicationConfig();
		
		if (null!=_currenContainerIterator) {
			fsp = _currenContainerIterator.getSearchDNConfig().getFSPMembershipSearchDNs();
		} 
		else {
			fsp = new HashSet<String>();
			String domainDN = ADUtil.getDomainDNFromSearchDN(identity);
			
			DomainConfig domain = _connectorInstance.getADApplicationConfig()
					.getDomainDetailsFromDomainName(domainDN); 
			
			if (null != domain) {
				
				String forestName = domain.getForestName();
				
				if (null != forestName) {
					
					List<DomainConfig> domainList = _adConfig.getDomainList();
					
					if (!Util.isEmpty(domainList)) {
						for (DomainConfig domainConfig : domainList){
							
							if (null != domainConfig && (null != domainConfig.getForestName())
									&& !forestName.equals(domainConfig.getForestName()))
							{
								fsp.add(domainConfig.getDomainDN());
							}
						}
					}
				}
			}
		}
		
		return fsp;
	}
	
	/**
	 * Starts from the stored application's deltaAggregation map, which is updated in place, and
	 * merges in cookies fetched in parallel for every configured domain. Failures for single
	 * domains are logged and skipped, so the result may cover only some domains.
	 */
	public HashMap<String, HashMap<String, String>> fetchCookiesFromActiveDirectory() {

		HashMap<String, HashMap<String, String>> cookies = null;

		Application app = _connectorInstance.getStoredApplication() != null ? _connectorInstance.getStoredApplication() : _connectorInstance.getApplication();
		Object cookiesObj = app.getAttributeValue("deltaAggregation");
		if (cookiesObj != null) {
			cookies = (HashMap<String, HashMap<String, String>>) cookiesObj;
		} else {
			cookies = new HashMap<String, HashMap<String, String>>();
		}
		ThreadPoolExecutor threadPool = null;

		try {
			
			Schema accountSchema = _connectorInstance.getSchema("account");
			Collection<CookieFetcher> cookieFetchingTasks = new ArrayList<CookieFetcher>();

			// Go though each domain and get cookies
			List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainList();
			for (DomainConfig settings : Util.safeIterable(domainList)) {
				String domainDN = settings.getDomainDN();
				if (_log.isDebugEnabled()) {
					_log.debug("Creating cookie fetching task for domain: " + domainDN);
				}

				// Each task gets its own RPC service from getRPCService.
				cookieFetchingTasks.add(new CookieFetcher(_connectorInstance, accountSchema, domainDN, domainDN, getRPCService()));			}

			int numThreads = getMaxThreadsToUse();

			if (_log.isInfoEnabled()) {
				_log.info("Will use " + numThreads + " for fetching cookies");
			}
			threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60L,
					TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

			List<Future<Map<String, HashMap<String, String>>>> cookieFetchingTaskResults = threadPool.invokeAll(cookieFetchingTasks);
			

			for (Future<Map<String, HashMap<String, String>>> cookieFetchingTaskResult : cookieFetchingTaskResults) {

				try {
					Map<String, HashMap<String, String>> cookieMap = cookieFetchingTaskResult.get();
					
					// Only the first key of each task's map is used; each task was created for a
					// single domain.
					if(!isEmptyCookieMap(cookieMap)) {
						Set<String> domains = cookieMap.keySet();
						Iterator<String> iterator = domains.iterator();
						if(iterator.hasNext()) {
							String domainDN = iterator.next();
							cookies.put(domainDN,
									ADUtil.mergeCookieMapsForDomain(
											cookies.get(domainDN),
											cookieMap.get(domainDN)));		
							if (_log.isInfoEnabled()){
								_log.info("Got cookie for [" + domainDN +"]. Cookie Map: " + cookieMap.get(domainDN));
							}
						}
					} else {
						// A map whose domains all have null cookies is reported as a failure for
						// its first domain.
						if(cookieMap != null && Util.size(cookieMap.keySet()) > 0) {
							Set<String> domains = cookieMap.keySet();
							Iterator<String> iterator = domains.iterator();
							if(iterator.hasNext()) {
								String domain = iterator.next();	
								if (_log.isErrorEnabled()) {
									_log.error("Failed to get cookies for domain " + domain);
								}
							}
						}
					}
				} catch (Exception e) {
					if(_log.isDebugEnabled()) {
						_log.debug("Failed in getting cookie : "+e);
					}
					continue;
				}

			}

		} catch(Exception e) {

			if(_log.isDebugEnabled()) {
				_log.debug("Failed in fetching cookies : "+e);
			}
		} finally {
			if(null != threadPool) {
				threadPool.shutdown();
			}
		}
		return cookies;
	}
	
	/**
	 * Returns null unless IQServiceHost is set and IQServicePort converts to a non-zero value.
	 * Callers pass the possibly null service on to the connector and tasks.
	 */
	private RPCService getRPCService(){
		if(_log.isDebugEnabled()){
			_log.debug("Got into getRPCService()");
		}
		RPCService rpcService = null;
		String host = null;
		int port = 0;

		host = Util.otoa(_connectorInstance.getApplication().getAttributeValue("IQServiceHost"));
		port = Util.otoi(_connectorInstance.getApplication().getAttributeValue("IQServicePort"));

		if (host != null && port != 0){
			rpcService = new RPCService(host, port, true);
			if(_log.isDebugEnabled()){
				_log.debug("Created rpc service with host = "+host+" and port = "+port);
			}
		}
		return rpcService;
	}
	
	/**
	 * True when the map is null or empty, or when every domain maps to null; a single non-null
	 * cookie map makes it false.
	 */
	private boolean isEmptyCookieMap(Map<String, HashMap<String, String>> cookieMap) {
		boolean isEmptyCookieMap = false;
	    if(cookieMap != null && cookieMap.keySet() !=  null && cookieMap.keySet().size() != 0) {
			isEmptyCookieMap = true;
			Set<String>  domains = cookieMap.keySet();
			for(String domain: domains) {
				if(null == cookieMap.get(domain)) {
					isEmptyCookieMap &= true;
				} else {
					isEmptyCookieMap &= false;
				}
			}
		} else {
			isEmptyCookieMap = true;
		}
		
		return isEmptyCookieMap;
	}

	/**
	 * A positive maxThreads attribute wins. Otherwise the per-server limit is used, which is
	 * always at least 1.
	 */
	public int getMaxThreadsToUse() {
		int numThreads = _connectorInstance.getIntAttribute("maxThreads");
		numThreads = (numThreads <= 0) ? getMaxThreadsAllowedOnThisTaskServer() : numThreads;
		return numThreads;
	}

	/**
	 * Puts the new context into the connector's membership context map under the base DN's domain
	 * before searching, so later lookups reuse it. Any failure of the repeated search is wrapped
	 * in a RuntimeException.
	 */
	public NamingEnumeration<SearchResult> retryOnException(String baseDN,LdapContext ldapContext, 
			Boolean isPageControlFound, CompositeName name, String searchString, SearchControls ctls, byte[] cookie) throws Exception{
		NamingEnumeration<SearchResult> results = null;

		String domainDN = _connectorInstance.getDomainDNFromSearchDN(baseDN);
		_connectorInstance.getDomainSettingContextMapForMembership().put(domainDN, ldapContext);

		try {
			if (isPageControlFound == null){
				isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
			}

			if (isPageControlFound != null && isPageControlFound){
				ldapContext.setRequestControls(new Control[] {
						new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true)});
			}
			results = ldapContext.search(name, searchString, ctls);

			if(_log.isDebugEnabled()) {
				_log.debug(get_requestID() + " Successfully connected after retry.");   	
			}
		} catch(Exception excp) {
			if (_log.isErrorEnabled()) {
				_log.error(get_requestID() + " Failed to read from : "
						+ name + " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
			}
			throw new RuntimeException(get_requestID() + " Failed to read from : " + name 
					+ " - " + _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
		}
		return results;
	}

	/**
	 * Returns the computePreload attribute cast to a per-forest statistics map, or null when no
	 * earlier run saved one.
	 */
	public Object getSavedStatsObjectForAllForest() {
		Object appObect = getApplication().getAttributeValue("computePreload");
		Map<String, Map<String, Object>> dataAnalysisObject = null;
		if(appObect != null) {
			dataAnalysisObject = (Map<String, Map<String, Object>>)appObect;
			if(_log.isDebugEnabled()) {
				_log.debug("Found previous aggregation statistic");
			}
			return dataAnalysisObject;
		}
		_log.debug("Previous stasts not found");
		return null;
	}

	/**
	 * Smart defaults apply only when there is a cache port, computePreloading is not turned off,
	 * more than one domain is configured, and no forest, nor any domain that names a forest,
	 * carries an explicit true or false preloading flag. An exception while reading the port is
	 * logged and the remaining checks still run.
	 */
	public boolean isDataAnalysisEnabled() {
		try {
			if(getCachePort() < 0) {
				return false;
			}
		} catch (ConnectorException e) {
			if(_log.isErrorEnabled()) {
				_log.error("Exception occurred while getting RMI replication port.", e);
			}
		}
		if(getApplication().getBooleanAttributeValue("disableComputePreloading")) {
			return false;
		}

		List<ForestConfig> forestList =  _connectorInstance.getADApplicationConfig().getForestList();
		List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainList();

		if(Util.size(domainList) == 1) {
			return false;
		}

		if(!Util.isEmpty(forestList)) {

			for(ForestConfig forestConf:forestList) {
				String preloadingValue = forestConf.getGroupMembershipPreloading();
				if(Util.isNotNullOrEmpty(preloadingValue) && 
						("true".equalsIgnoreCase(preloadingValue)
								||"false".equalsIgnoreCase(preloadingValue))) {
					return false;
				}
			}
		}

		if(!Util.isEmpty(domainList)) {

			for(DomainConfig domainConf: domainList) {
				if(Util.isNotNullOrEmpty(domainConf.getForestName())) {
					String preloadingValue = domainConf.getUseGroupMembershipPreloading();
					if(Util.isNotNullOrEmpty(preloadingValue) && 
							("true".equalsIgnoreCase(preloadingValue)
									||"false".equalsIgnoreCase(preloadingValue))) {
						return false;
					}
				}
			}
		}

		return true;
	}

}
