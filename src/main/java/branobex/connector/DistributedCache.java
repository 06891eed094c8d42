package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.FactoryConfiguration;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.RMIAsynchronousCacheReplicator;
import net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory;
import net.sf.ehcache.distribution.RMICacheManagerPeerProviderFactory;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Server;
import branobex.tools.Util;

/**
 * A generic cache built on top of EHCache API, that supports replication.
 *
 */
public class DistributedCache implements GenericCache {

    /**
     * Logger.
     */
    private static Log _log = LogFactory.getLog(DistributedCache.class);

    /**
     * The underlying EHCache cache.
     */
    private Cache _cache = null;
    /**
     * A map of cache managers by cache name. Do not access this map directly,
     * instead use the helper methods for thread safety:
     *
     *  - {@link #getCacheManager(String)}
     *  - {@link #addCacheManager(net.sf.ehcache.CacheManager, String)}
     *  - {@link #removeCacheManager(String)}
     */
    private static Map<String,CacheManager> _cacheManagers = null;
    /**
     * The name of the cache.
     */
    private String _cacheName = null;

    /** List of Cache Hosts. */
    protected List<CacheHost> _cacheHosts;

    /**
     *  Indicates whether cache change notifications are enabled.
     */
    private boolean _notificationsEnabled;

    /**
     * The cache change notification event listener. Should only be unregistered from the cache when a
     * re-bootstrap is in progress - in all other cases it should be registered.
     */
    private CacheListener _eventListener;
    
    /**
     * New instance of the Distributed cache.
     *
     * @param socketTimeoutMillis  the socketTimeout value for remoteObjectPort in in milliseconds
     * @param cacheName  the cache Name
     * @param cacheHosts  the cache hosts
     * @param rmiPort  the RMI port
     * @param remoteObjectPort  the remote object port
     * 
     * @return  the distributed cache
     * @throws ConnectorException  throws a connector exception
     */
    public static DistributedCache newInstance(final int socketTimeoutMillis, final String cacheName, final Object cacheHosts,
                       final int rmiPort, final int remoteObjectPort) throws ConnectorException  { 
        // Passes -1 for maxElementsInMemory, so the cache has no disk store and holds up to
        // Integer.MAX_VALUE entries in memory. Creation is still treated as initial.
        return newInstance( socketTimeoutMillis,  cacheName, cacheHosts,  rmiPort,  remoteObjectPort, -1);
    }
    /**
     * New instance of the Distributed cache.
     *
     * @param socketTimeoutMillis  the socketTimeout value for remoteObjectPort in in milliseconds
     * @param cacheName  the cache Name
     * @param cacheHosts  the cache hosts
     * @param rmiPort  the RMI port
     * @param remoteObjectPort  the remote object port
     * @param maxElementsInMemory if #elements in cache exceeds this limit, the cache goes to a write heavy phase and spills to disk
     * 
     * @return  the distributed cache
     * @throws ConnectorException  throws a connector exception
     */
    public static DistributedCache newInstance(final int socketTimeoutMillis, final String cacheName, final Object cacheHosts,
                       final int rmiPort, final int remoteObjectPort, int maxElementsInMemory) throws ConnectorException  { 
        // With isInitialCreation true, construction throws ConnectorException if a cache of this
        // name already holds entries in its memory store.
        return new DistributedCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
    }
    
    /**
     * Existing instance of the Distributed cache.
     *
     * @param socketTimeoutMillis  the socketTimeout value for remoteObjectPort in in milliseconds
     * @param cacheName  the cache name
     * @param cacheHosts  the cache hosts
     * @param rmiPort  the RMI port
     * @param remoteObjectPort  the remote object port
     * 
     * @return  the distributed cache
     * @throws ConnectorException  throws a connector exception
     */
    public static DistributedCache existingInstance(final int socketTimeoutMillis, final String cacheName, final Object cacheHosts,
                           final int rmiPort, final int remoteObjectPort) throws ConnectorException {
        // Connects without the initial-creation check, so existing data is accepted.
        DistributedCache instance = new DistributedCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort);
        // Rebootstraps only when the Cache.TotalSizeKey entry is missing or its value differs from
        // the current size.
        if (!instance.isReplicated()) {
            instance.replicate();
        }
        return instance;
    }

    /**
     * Destroy the instance of the Distributed cache.
     *
     * @param cacheName
     * @throws ConnectorException
     */
    public static void destroyInstance(String cacheName) throws ConnectorException {
        // The name-only constructor neither builds a manager nor reads hosts. destroy then finds
        // the cache through the registered manager.
        if (getCacheManager(cacheName) != null) {
            DistributedCache instance = new DistributedCache(cacheName);
            instance.destroy();
        }
    }

    /**
     * Get the cache manager for a cache with the given name.
     * @param cacheName Name of cache to get cache manager for.
     * @return The cache manager for the given cache name.
     */
    public static CacheManager getCacheManager(String cacheName) {
        // Reads the map under the class lock. Returns null both before the first manager
        // is added and when the map is empty.
        synchronized (DistributedCache.class) {
            if (!Util.isEmpty(_cacheManagers)) {
                return _cacheManagers.get(cacheName);
            }
            return null;
        }
    }

    /**
     * Remove an instance of the cache manager for a given cache name.
     * @param cacheName Name of cache to remove the cache manager for.
     */
    public static void removeCacheManager(String cacheName) {
        // Locks the same class monitor as addCacheManager and the creation blocks, so removal
        // cannot interleave with them.
        synchronized (DistributedCache.class) {
            if (!Util.isEmpty(_cacheManagers)) {
                if (_log.isInfoEnabled()) {
                    _log.info("Removing cache manager for " + cacheName + " from map");
                }
                _cacheManagers.remove(cacheName);
            }
        }
    }

    /**
     * Add a cache manager for the given cache name.
     * @param cacheManager CacheManager instance to add.
     * @param cacheName Name of cache to add cache manager for.
     */
    public static void addCacheManager(CacheManager cacheManager, String cacheName) {
        synchronized (DistributedCache.class) {
            // The map is created on the first add. A second add for the same name replaces the
            // earlier manager without shutting it down.
            if (_cacheManagers == null) {
                _cacheManagers = new HashMap<>();
            }
            _cacheManagers.put(cacheName, cacheManager);
            if (_log.isInfoEnabled()) {
                _log.info("Cache manager for " + cacheName + " added to map");
            }
        }
    }

    // ******************************************************
    //
    // Constructors
    //
    // ******************************************************

    /**
     * Constructor that only sets the cache name. Used by the static destroy cache method
     * and by the other constructors.
     */
    protected DistributedCache(String cacheName) throws ConnectorException {
        // Every instance starts with notifications enabled.
        _cacheName = cacheName;
        enableNotifications();
    }

    /**
     * Constructor. 
     * Set isInitialCreation  to false and max elements in memory (and so disk store config) to -1.
     *
     * @param socketTimeoutMillis  the socketTimeout value for remoteObjectPort in in milliseconds
     * @param cacheName  the cache  name
     * @param cacheHosts  the cache hosts
     * @param rmiPort  the RMI port
     * @param remoteObjectPort  the remote object port
     * @throws ConnectorException  throws a connector exception
     */
    public  DistributedCache(final int socketTimeoutMillis, final String cacheName, final Object cacheHosts,
                             final int rmiPort, final int remoteObjectPort) throws ConnectorException { 

        // Connects to an existing cache. -1 means no disk store and no overflow to disk.
        this(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);
    }


    /**
     * Constructor. 
     * A max elements in memory of -1 means no cache disk store config.
     *
     * @param socketTimeoutMillis  the socketTimeout value for remoteObjectPort in in milliseconds
     * @param cacheName  the cache name
     * @param cacheHosts  the cache hosts
     * @param rmiPort  the RMI port
     * @param remoteObjectPort  the remote object port
     * @param maxElementsInMemory  max elements in memory
     * @param isInitialCreation true if creating cache for first time, false if connect to existing cache
     * @throws ConnectorException  throws a connector exception
     */
    public  DistributedCache(final int socketTimeoutMillis, final String cacheName, final Object cacheHosts,
            final int rmiPort, final int remoteObjectPort,  final int maxElementsInMemory, final boolean isInitialCreation) throws ConnectorException { 
        // Runs first so the name is set and notifications are enabled before any listener is
        // registered.
        this(cacheName);
        // This call also fills _cacheHosts, and the replication check below depends on it. It must
        // stay before that check.
        CacheManager manager = getCacheManager(this._cacheName, cacheHosts, rmiPort, remoteObjectPort,
                                          maxElementsInMemory, isInitialCreation, socketTimeoutMillis);
        if (null == manager) {
            if (_log.isErrorEnabled()) {
                _log.error("Failed to create Cache Manager");
            }
            throw new ConnectorException("Could not create cache manager");
        }

        // synchronize on the class to prevent thread safety issues when creating the cache.
        synchronized (DistributedCache.class) {
            // The whole lookup-or-create runs under the class lock, so two constructors for one
            // name cannot both build a cache.
            _cache = manager.getCache(this._cacheName);
            if ( null != _cache ) {
                if ( _log.isInfoEnabled() ) {
                    _log.info("Got cache " + this._cacheName + " having " + _cache.getSize() + " elements from cache manager");
                }
                // Get the existing CacheListener from the cache manager
                Set<CacheEventListener> cacheEventListeners = _cache.getCacheEventNotificationService().getCacheEventListeners();
                // Adopts the listener that an earlier instance registered on this cache. That
                // listener reads the notification flag of the instance that created it and clears
                // that instance's _cache. If none is found, _eventListener stays null and
                // replicate neither unregisters nor re-registers a listener.
                for (CacheEventListener listener : Util.safeIterable(cacheEventListeners)) {
                    if (listener instanceof CacheListener) {
                        _eventListener = (CacheListener)listener;
                        if (_log.isInfoEnabled()) {
                            _log.info("Got cache listener, for  " + cacheName);
                        }
                        break;
                    }
                }
            } else {
                if (maxElementsInMemory == -1) {
                    // The arguments are name, capacity, overflow to disk (off), eternal (on, so
                    // entries never expire), then time-to-live and time-to-idle.
                    _cache = new Cache(this._cacheName, Integer.MAX_VALUE, false, true, Long.MAX_VALUE, Long.MAX_VALUE);
                    if (_log.isInfoEnabled()) {
                        _log.info ("[Default] Created Cache with maxElementsInMemory as " + Integer.MAX_VALUE);
                    }
                } else {
                    // Overflow to disk is on here. It matches the disk store that getCacheManager
                    // adds whenever maxElementsInMemory is not -1.
                    _cache = new Cache(this._cacheName, maxElementsInMemory, true, true, Long.MAX_VALUE, Long.MAX_VALUE);
                    if (_log.isInfoEnabled()) {
                        _log.info ("Created Cache with maxElementsInMemory as " + maxElementsInMemory);
                    }                   
                }
                // If there are more than just the local server, set up replication
                if ( _cacheHosts != null && _cacheHosts.size() > 1) {
                    // Replicates puts, updates (by copy) and removals to peers asynchronously, in
                    // batches every 500 ms.
                    RMIAsynchronousCacheReplicator replicator = new RMIAsynchronousCacheReplicator(true, true, true, true, true, 500, 1000);
    
                    _cache.getCacheEventNotificationService().registerListener(replicator);

                    // bootstrap the cache entries from the cache cluster it replicates with
                    BootstrapCacheLoader bootstrapLoader   =   new DistributedCacheReplicator(true,  5000000);
                    _cache.setBootstrapCacheLoader(bootstrapLoader);              
                }
                            
                // Registered after the replicator. This listener handles a remote removeAll by
                // tearing down the local cache and manager.
                _eventListener = new CacheListener();
                _cache.getCacheEventNotificationService().registerListener(_eventListener);

                // check again in case it has been added by another thread while we've been setting up
                Cache found = manager.getCache(this._cacheName);

                // manager.addCache rejects a duplicate name. If a cache is already registered, the
                // cache built above is dropped and the registered one is used.
                if ( null == found ) {
                    // add the cache to manager
                    manager.addCache(_cache);
                    if ( _log.isInfoEnabled() ) {
                        _log.info("New Cache " + this._cacheName + " was added to the manager");
                    }
                } else {
                    _log.warn("Found cache when not expecting it - using the configured cache.");
                    _cache = found;
                 }
            }
        }
    }

    /**
     * @param cn  cacheName needs to be URLEncoded
     * @return encoded CacheName
     */
    private String encodeCacheName( String cn) throws ConnectorException {
        try {
            cn = java.net.URLEncoder.encode(cn,"UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw  new ConnectorException(e);
        } 
        
        return cn;
    }
    
    
    /**
     * Get the CacheManager stored in this cache. If the cache manager does not
     * exist, create a new one for the given cache hosts, RMI port, and remote object port.
     *
     * @param cacheName  the cache Name
     * @param cacheHosts  the cache Hosts
     * @param rmiPort  the RMI port
     * @param remoteObjectPort  the remote object port
     * @param isInitialCreation true if creating cache for first time, false if connect to existing cache
     * @param socketTimeoutMillis  the socketTimeout value for remoteObjectPort in in milliseconds
     * 
     * @return  the cache manager
     * @throws ConnectorException  throws a connector exception
     */
    private CacheManager getCacheManager(String cacheName, Object cacheHosts, int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation, final int socketTimeoutMillis)
    throws ConnectorException {
        // Sets _cacheHosts before the lock is taken. getRemoteCacheHosts and getLocalCacheHost
        // read it.
        _cacheHosts = toCacheHost(cacheHosts, rmiPort, remoteObjectPort);

        // Synchronize on the class, we want to make sure we're thread-safe while we're creating a new
        // cache manager.
        synchronized (DistributedCache.class) {
            // Only the first caller for a name builds a manager. Later callers reuse it, and their
            // ports, timeout and disk settings are ignored.
            if ( null == getCacheManager(cacheName) ) {
                // make a new cache manager
                net.sf.ehcache.config.Configuration config =
                        new net.sf.ehcache.config.Configuration();

                // set up the manager peer provider factory.
                FactoryConfiguration peerProviderConfig = new FactoryConfiguration();
                peerProviderConfig.setClass(RMICacheManagerPeerProviderFactory.class.getName());
                // Remote hosts are all hosts whose name differs, ignoring case, from the local
                // host name.
                List<CacheHost> remoteHosts = getRemoteCacheHosts();
                // With no remote hosts, no peer provider or peer listener is configured and the
                // cache stays local. The local host is then never looked up.
                if (!Util.isEmpty(remoteHosts)) {
                    // set up the cache manager with the hosts
                    String rmiUrls = "";
                    String separator = "";
                    for (CacheHost remoteHost : remoteHosts) {
                        // Example: hosts srv2 and srv3 on port 40001 with cache accounts give
                        // "//srv2:40001/accounts|//srv3:40001/accounts".
                        rmiUrls += separator + createRmiUrl(remoteHost, cacheName);
                        // use | as it does not conflict with the colons in rmi urls
                        separator = "|";
                    }

                    // peerDiscovery=manual - nodes will be discovered by the rmi urls
                    peerProviderConfig.setProperties("peerDiscovery=manual, rmiUrls=" + rmiUrls);
                    config.addCacheManagerPeerProviderFactory(peerProviderConfig);

                    // the instance of cache manager peer listener factory
                    String peerListenerProps = "port=" + rmiPort;
                    // The listener port comes from the rmiPort argument, but the remote object
                    // port comes from the local host entry. Throws unless exactly one host matches
                    // the local name.
                    CacheHost localCacheHost = getLocalCacheHost();
                    // Do not add remote object port if it is not set
                    if(null != localCacheHost.getRemoteObjectPort()) {
                        // A null port, from remoteObjectPort -1 in toCacheHost, leaves this
                        // property out.
                        peerListenerProps = peerListenerProps + ", remoteObjectPort=" + localCacheHost.getRemoteObjectPort();
                    }
                    // a value of -1 is treated as "not set" so don't do anything in that case
                    if (socketTimeoutMillis != -1) {
                        // Leaving the property out keeps the library default timeout.
                        peerListenerProps = peerListenerProps + ", socketTimeoutMillis=" + socketTimeoutMillis;
                    }
                    FactoryConfiguration peerListenerConfig = new FactoryConfiguration();
                    peerListenerConfig.setClass(RMICacheManagerPeerListenerFactory.class.getName());
                    peerListenerConfig.setProperties(peerListenerProps);
                    config.addCacheManagerPeerListenerFactory(peerListenerConfig);
                }

                CacheConfiguration defaultCacheConfig = new CacheConfiguration();
                config.addDefaultCache(defaultCacheConfig);
                
                //Add Disk Store Tier if maxElementsInMemory is set to non default value.
                if (maxElementsInMemory != -1) {
                	// The disk store is configured only for a bounded cache, to back the
                	// overflowToDisk flag set in the constructor.
                	if (_log.isWarnEnabled()) {
                		_log.warn(" Enabling Cache Disk Store Tier ");
                	}
                	DiskStoreConfiguration cacheDiskStoreConfig = new  DiskStoreConfiguration();
                	cacheDiskStoreConfig.setPath(System.getProperty("java.io.tmpdir"));
                	config.addDiskStore(cacheDiskStoreConfig);
                	if (_log.isWarnEnabled()) {
                		_log.warn(" Cache Disk Store Tier would be maintained at [" + System.getProperty("java.io.tmpdir") + "\\"+ cacheName + ".data ]" );
                	}
                }
                // addCacheManager locks the class again. This is allowed because this thread
                // already holds that monitor.
                addCacheManager(new CacheManager(config), cacheName);
            }
            else {
                if ( _log.isInfoEnabled() ) {
                    _log.info("Found cacheManager in map");
                }            
            }
        }

        // Runs after the lock is released. Only the memory store size counts, so a cache whose
        // entries are all on disk passes the check.
        if (isInitialCreation && getCacheManager(cacheName) != null) {
            Cache cache = getCacheManager(cacheName).getCache(cacheName);
            if (null != cache && cache.getMemoryStoreSize() > 0L) {
                throw new ConnectorException("Cache already exists with data for '" + cacheName + "'");
            }
        }

        // Looked up again rather than kept, so the caller gets whatever manager is registered now.
        // The constructor treats null as failure.
        return getCacheManager(cacheName);
    }

    /**
     * Create an RMI url from the host name, RMI port, and cache name.
     * @param cacheHost Host to create RMI url for.
     * @param cacheName  the cachename
     * @return RMI url for the host and port.
     */
    private String createRmiUrl(CacheHost cacheHost, String cacheName) {
        // Uses the port of the given host entry. Example: srv2, 40001, accounts gives
        // "//srv2:40001/accounts".
        return "//" + cacheHost.getHostname() + ":" + cacheHost.getRmiPort() + "/" + cacheName;
    }

    /**
     * Get the cache hosts.
     * @param local True to return the local host, false to return the remote hosts.
     * @return The cache hosts (either local, one remote, or multiple remote).
     */
    private List<CacheHost> getCacheHosts(boolean local) {
        _log.debug("Entering getCacheHosts(local = " + local + ")");
        // Stays null, not an empty list, when no hosts are set.
        List<CacheHost> hosts = null;
        String localHost = Util.getHostName();

        if (!Util.isEmpty(this._cacheHosts)) {
            hosts = new ArrayList<>();
            for (CacheHost cacheHost : _cacheHosts) {
                _log.debug("Checking host: " + cacheHost.getHostname());
                // Selects hosts that match the local name when local is true, and hosts that do
                // not match when it is false. Only case is ignored, so a short name and a fully
                // qualified name for one machine count as different hosts.
                boolean add = local == localHost.toUpperCase().equals(cacheHost.getHostname().toUpperCase());
                if (add) {
                    _log.debug("Adding: " + cacheHost.getHostname());
                    hosts.add(cacheHost);
                } else {
                    _log.debug("Not adding: " + cacheHost);
                }
            }
        }
        _log.debug("Exiting getCacheHosts(local = " + local + ")");

        return hosts;
    }

    
    /**
     * Convert a list of servers (or a list of cache hosts) to a list of cache hosts.
     * @param servers  the servers or cache hosts
     * @param rmiPort  the RMI port
     * @param remoteObjectPort  the remote object port, -1 if not set
     * @return the cache hosts
     */
    protected List<CacheHost> toCacheHost( Object servers, int rmiPort, int remoteObjectPort) {      
              
        ArrayList<CacheHost> cacheHosts = new ArrayList<>();
        List<Server> serversList = null;
        if ( servers instanceof List){
            // Only the first element is checked. An empty list is treated as servers and yields an
            // empty result.
            if ( Util.isEmpty((List)servers) || !(((List)servers).get(0) instanceof CacheHost )) {
                serversList = (List<Server>)servers;
            } else {
                //It's already a list of cacheHost, so just construct and return.
                cacheHosts = ( ArrayList<CacheHost>)servers;
                // The caller's list is returned as is, not copied, and must be an ArrayList for
                // the cast to succeed.
                return cacheHosts;
            }
        } 
        // servers must be a List. Anything else, including null, leaves serversList null and this
        // loop throws NullPointerException.
        for (Server server:serversList) {
            // Every host gets the same ports. A remoteObjectPort of -1 becomes null.
            cacheHosts.add(new CacheHost(server.getName(), rmiPort, (remoteObjectPort == -1? null: remoteObjectPort)));
        }
    
        return cacheHosts;
    }
    // ******************************************************
    //
    // Public API
    //
    // ******************************************************
    /* (non-Javadoc)
     * @see branobex.connector.GenericCache.put(java.lang.String, java.lang.Object)
     */
    @Override
    public void put(String keyName, Object value) {
        // With more than one host, the replicator sends this put to the peers.
        _cache.put(new Element(keyName, value));
    }

    /* (non-Javadoc)
     * @see branobex.connector.GenericCache.get(java.lang.String)
     */
    @Override
    public Object get(String keyName) {
        // Returns null for an absent key and also for a key stored with a null value.
        Element element = _cache.get(keyName);
        if (null != element) {
            return element.getObjectValue();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see branobex.connector.GenericCache.remove(java.lang.String)
     */
    @Override
    public void remove(String keyName) {
        _cache.remove(keyName);
    }

    /* (non-Javadoc)
     * @see branobex.connector.GenericCache.getKeys()
     */
    @Override
    public List<String> getKeys() {
        // After putCompletionKey the keys include Cache.TotalSizeKey. A copy, as callers sort it.
        return new ArrayList<String>(_cache.getKeys());
    }

    /* (non-Javadoc)
     * @see branobex.connector.GenericCache.isReplicated()
     */
    @Override
    public boolean isReplicated() {
        boolean isReplicated = false;
        Element cacheTotalSizeElement = _cache.get("Cache.TotalSizeKey");
        if ( null != cacheTotalSizeElement ) {
            // The size includes the Cache.TotalSizeKey entry itself.
            long totalCacheSize = _cache.getSize();
            // got entry in destination repository check if its is the same as ours
            long size = ((Long)cacheTotalSizeElement.getValue());
            // Example: 10 data entries plus the key give size 11. putCompletionKey stored 11, so
            // the cache counts as replicated.
            isReplicated = (size == totalCacheSize);
            if (_log.isDebugEnabled()) {
                _log.debug("Cache.TotalSizeKey = " + size + " and cache current size = " + totalCacheSize);
            }
        }
        else if (_log.isDebugEnabled()) {
            _log.debug("cacheTotalSizeElement is null - cache size = " + _cache.getSize());
        }
        return isReplicated;
    }

    /* (non-Javadoc)
     * @see branobex.connector.GenericCache.replicate()
     */
    @Override
    public void replicate() throws ConnectorException {
        // The listener is unregistered and the flag cleared before rebootstrapping. Otherwise a
        // removeAll reaching notifyRemoveAll would remove the cache and shut down its manager
        // mid-bootstrap.
        try {
            // as we want to bootstrap, we need to make sure the cache is not listening to other
            // changes while this replicator is doing its stuff
            if ( null != getCacheEventListener() ) {
                getCache().getCacheEventNotificationService().unregisterListener(getCacheEventListener());
            }
            // get rid of any events from our caches
            disableNotifications();

            // log the listeners for the cache
            Set<CacheEventListener> cacheListeners =
                    getCache().getCacheEventNotificationService().getCacheEventListeners();
            if (_log.isInfoEnabled()) {
                _log.info("The count of listeners for cache is : " + (cacheListeners != null ? cacheListeners.size() : 0));
                for (CacheEventListener eventListener : Util.safeIterable(cacheListeners)) {
                    _log.info("Listener type is " + eventListener.getClass().toString() );
                }
            }

            // use our synchronizer to coordinate with other instances
            new DistributedCacheReplicatorSynchronizer(this).rebootstrap();
        } finally {
            // make sure we get the event listener back in the notification service
            if ( null != getCacheEventListener() ) {
                // Runs even if rebootstrap throws, so the listener and the flag are always
                // restored.
                getCache().getCacheEventNotificationService().registerListener(getCacheEventListener());
            }
            // allow notifications
            enableNotifications();
        }
    }

    /* (non-Javadoc)
     * @see branobex.connector.GenericCache.destroy()
     */
    @Override
    public void destroy() {
        // Does nothing when no manager is registered for the name. When called through
        // destroyInstance, _cache starts null and is fetched from the manager.
        if (null != getCacheManager(_cacheName)) {
            if (null == _cache) {
                _cache = getCacheManager(_cacheName).getCache(_cacheName);
            }
            if (null != _cache) {
                // The provider is null for a single-host cache, so only the local entries are
                // cleared.
                CacheManagerPeerProvider cachePeerProvider = getCacheManager(_cacheName).getCacheManagerPeerProvider("RMI");
                if (cachePeerProvider != null) {
                    List<CachePeer> cachePeers = cachePeerProvider.listRemoteCachePeers(getCacheManager(_cacheName).getCache(_cacheName));
                    for (CachePeer cachePeer : Util.safeIterable(cachePeers)) {
                        try {
                            if (_log.isInfoEnabled()) {
                                _log.info("Trying to remove keys from peer " + cachePeer.getUrl());
                            }
                            // A failing peer is logged and skipped, so the remaining peers and the
                            // local cache are still cleared.
                            cachePeer.removeAll();
                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("Exception while removing keys from peer " + e);
                            }
                        }
                    }
                }
                if (_log.isInfoEnabled()) {
                    _log.info("Destroyed Peers, Now destroying myself (" + Util.getHostName() + ") ");
                }
                if (_cache != null) {
                    // true stops the replicators from sending this clear again, since the peers
                    // were cleared directly above.
                    _cache.removeAll(true);
                }
            }
        }

    }

    /**
     * Add a special entry in the cache, so we can check if the source and destination caches are in sync
     * or not. At the end of the flush operation, the source is populated with the aggregated data so that clients
     * can check if the caches (source and destination) are in sync before use.
     */
    @Override
    public void putCompletionKey() {        
        // The size is read twice because the first put can add the key itself. Example: 10
        // entries, so 10 is stored; the size becomes 11 and 11 is stored. If the key already
        // existed, both puts store the same value.
        long beforeTotalSize = _cache.getSize();
        long totalSize = beforeTotalSize;
        Element cacheSizeElement = new net.sf.ehcache.Element("Cache.TotalSizeKey", Long.valueOf(totalSize));
        _cache.put(cacheSizeElement);
        // get the value again and put in cache
        totalSize = _cache.getSize();
        cacheSizeElement = new net.sf.ehcache.Element("Cache.TotalSizeKey", Long.valueOf(totalSize));
        _cache.put(cacheSizeElement);
        if (_log.isInfoEnabled()) {
            _log.info ("Total current size of the cache " + Long.toString(totalSize) + ", before size update it was " + beforeTotalSize); 
        }
    }

    /**
     * Get the cache
     * @return the cache
     */
    public Cache getCache() {
        return _cache;
    }

    /**
     * Get the remote cache hosts.
     * @return the remote cache hosts.
     */
    public List<CacheHost> getRemoteCacheHosts() {
        return getCacheHosts(false);
    }

    /**
     * Get the local cache host.
     *
     * @return the local cache host
     */
    public CacheHost getLocalCacheHost() {
        List<CacheHost> hosts = getCacheHosts(true);
        // Zero or several entries matching the local name throw. With no hosts at all, hosts is
        // null and this line throws NullPointerException instead.
        if (1 != hosts.size()) {
            throw new IllegalArgumentException("Expected a single local cache host.  Found: " + hosts);
        }
        return hosts.get(0);
    }

    /**
     * Indicate that cache change notifications should not be processed.
     */
    public void disableNotifications() {
        // Read only by CacheListener.notifyRemoveAll.
        _notificationsEnabled = false;
    }

    /**
     * Indicate that cache change notifications should be processed.
     */
    public void enableNotifications() {
        _notificationsEnabled = true;
    }

    /**
     * Get the cache listener that is registered to process cache change notifications.
     * @return The cache listener.
     */
    public CacheListener getCacheEventListener() {
        return _eventListener;
    }

    /**
     * Inner class: it reads the flag and clears _cache of the instance that created it. It reacts
     * only to removeAll and ignores all other events.
     */
    class CacheListener implements CacheEventListener {

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * @see net.sf.ehcache.event.CacheEventListener#dispose()
         */
        public void dispose() {
            // nothing to do
        }

        /**
         * @see net.sf.ehcache.event.CacheEventListener#notifyElementEvicted(net.sf.ehcache.Ehcache,
         *                                                                   net.sf.ehcache.Element)
         */
        public void notifyElementEvicted(Ehcache arg0, Element arg1) {
            // nothing to do
        }

        /**
         * @see net.sf.ehcache.event.CacheEventListener#notifyElementExpired(net.sf.ehcache.Ehcache,
         *                                                                   net.sf.ehcache.Element)
         */
        public void notifyElementExpired(Ehcache arg0, Element arg1) {
            // nothing to do
        }

        /**
         * @see net.sf.ehcache.event.CacheEventListener#notifyElementPut(net.sf.ehcache.Ehcache,
         *                                                               net.sf.ehcache.Element)
         */
        public void notifyElementPut(Ehcache arg0, Element arg1) throws CacheException {
            // nothing to do
        }

        /**
         * @see net.sf.ehcache.event.CacheEventListener#notifyElementRemoved(net.sf.ehcache.Ehcache,
         *                                                                   net.sf.ehcache.Element)
         */
        public void notifyElementRemoved(Ehcache arg0, Element arg1) throws CacheException {
            // nothing to do
        }

        /**
         * @see net.sf.ehcache.event.CacheEventListener#notifyElementUpdated(net.sf.ehcache.Ehcache,
         *                                                                   net.sf.ehcache.Element)
         */
        public void notifyElementUpdated(Ehcache arg0, Element arg1) throws CacheException {
            // nothing to do
        }

        /**
         * @see net.sf.ehcache.event.CacheEventListener#notifyRemoveAll(net.sf.ehcache.Ehcache)
         */        
        public void notifyRemoveAll(Ehcache ehache) {
            String cacheName = ehache.getName();
                        
            // make sure the notification is not just for a re-bootstrapping cache and that we want to pay attention!
            if ( DistributedCacheReplicatorSynchronizer.isRebootstrapping(cacheName) ||
                 !_notificationsEnabled  ) {
                // A removeAll is ignored while the synchronizer reports a rebootstrap for this
                // cache or while notifications are off.
                if ( _log.isInfoEnabled() ) {
                    _log.info("notifyRemoveAll on " + Util.getHostName() + " called. Not responding since" +
                              ((DistributedCacheReplicatorSynchronizer.isRebootstrapping(cacheName)) ?
                                      " cache is being rebootstrapped" : "notifications are off"));
                }
                return;
            }
            if ( _log.isInfoEnabled() ) {
                _log.info("notifyRemoveAll on " + Util.getHostName() + " called, input = " + cacheName);
            }

            // Another listener may already have torn down this cache and its manager.
            if ( null == getCacheManager(cacheName) || null == getCacheManager(cacheName).getCache(cacheName) ) {
                // give up, nothing to do here
                return;
            }

            try {
                if ( _log.isInfoEnabled() ) {
                    _log.info("notifyRemoveAll: " + Util.getHostName() + " Cache size is " +
                              getCacheManager(cacheName).getCache(cacheName).getSize());
                }

                // Unregistered so the removeAll below does not call back into this method.
                if ( null != _eventListener ) {
                    // we're actually doing all the work here, so we don't want to handle
                    // any event this causes so unregister listener.
                    getCacheManager(cacheName).getCache(cacheName).getCacheEventNotificationService().
                                                    unregisterListener(_eventListener);
                }
                // true keeps the clear from being sent back to the peers.
                getCacheManager(cacheName).getCache(cacheName).removeAll(true);
                if ( _log.isInfoEnabled() ) {
                    _log.info("notifyRemoveAll: " + Util.getHostName() + " Cache size is now " +
                              getCacheManager(cacheName).getCache(cacheName).getSize());
                }

                // The cache is removed before the manager is shut down, while the manager is still
                // in the map so these lookups find it.
                removeCache(cacheName);
                shutdownCacheManager(cacheName);
            }
            catch (Exception e) {
                if  (_log.isErrorEnabled( )) {
                    _log.error("Failed in notifyRemoveAll: " + e);
                }
            }
            finally {
                // The map entry is dropped even after a failure, so the next constructor for this
                // name builds a fresh manager.
                if ( null != getCacheManager(cacheName) ) {
                    // remove the cache manager from the list
                    removeCacheManager(cacheName);
                }
                // After this, put, get and the other cache calls on the owning instance fail. A
                // new instance is needed.
                _cache = null;
            }
        }

        /**
         * Remove th cache from the manager.
         * @param cacheName  the cache name
         */
        private void removeCache(String cacheName) {
            try {
                if ( null != getCacheManager(cacheName) && null != getCacheManager(cacheName).getCache(cacheName) ) {
                    if (_log.isInfoEnabled()) {
                        _log.info("Removing cache " + cacheName + " from cache manager");
                    }

                    // Goes through the cache's own manager, which is the one registered under this
                    // name.
                    getCacheManager(cacheName).getCache(cacheName).getCacheManager().removeCache(cacheName);
                }
            }
            catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failed to remove cache: " + e.getMessage());
                }
            }
        }

        /**
         * Shutdown the cache manager.
         * @param cacheName  the cache name
         */
        private void shutdownCacheManager(String cacheName) {
            try {
                if (null != getCacheManager(cacheName)) {
                    if (_log.isInfoEnabled()) {
                        _log.info("Shutting down cache manager");
                    }
                    getCacheManager(cacheName).shutdown();
                }
            }
            catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failed to shutdown cache manager: " + e.getMessage());
                }
            }
        }
    }
}
