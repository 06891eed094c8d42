package branobex.connector.activedirectory;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.CacheHost;
import branobex.connector.ConnectorException;
import branobex.connector.MembershipCache;

/**
 * Bean for interacting with peer group cache.
 * Caches member to list of group mappings.
 */
public class ActiveDirectoryMembershipCache extends MembershipCache {

    private Log _log = LogFactory.getLog(ActiveDirectoryMembershipCache.class);

    /**
     * Static factory method to return a new instance of MembershipCache with the given
     * configuration parameters but without setting the maximum cache size.
     */
    public static ActiveDirectoryMembershipCache newInstance(int socketTimeoutMillis,
                                                             String cacheName,
                                                             Object cacheHosts,
                                                             int rmiPort,
                                                             int remoteObjectPort)
            throws ConnectorException {

        // A maxElementsInMemory of -1 is below zero, so the cache falls back to its default size.
        // This path also always creates the cache rather than joining one.
        return newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
    }

    /**
     * Static factory method to return a new instance of MembershipCache with the given
     * configuration parameters and maximum number of elements in memory.
     */
    public static ActiveDirectoryMembershipCache newInstance(int socketTimeoutMillis,
                                                             String cacheName,
                                                             Object cacheHosts,
                                                             int rmiPort,
                                                             int remoteObjectPort,
                                                             int maxElementsInMemory)
            throws ConnectorException {

        // Passes true for isInitialCreation, so every instance built by either newInstance
        // overload initializes the cache. existingInstance passes false to join one instead.
        return new ActiveDirectoryMembershipCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort,
                remoteObjectPort, maxElementsInMemory, true);
    }

    /**
     * Static factory method to return a new instance of MembershipCache with the given
     * configuration parameters but without setting the maximum cache size.  This
     * is used to connect a client to an existing cache that doesn't need to
     * be initialized.
     */
    public static ActiveDirectoryMembershipCache existingInstance(int socketTimeoutMillis,
                                                                  String cacheName,
                                                                  Object cacheHosts,
                                                                  int rmiPort,
                                                                  int remoteObjectPort)
            throws ConnectorException {

        // Passes false for isInitialCreation, so this connects as a client to a cache that is
        // already set up. The -1 keeps the default size limit.
        ActiveDirectoryMembershipCache instance = new ActiveDirectoryMembershipCache(socketTimeoutMillis, cacheName,
                cacheHosts, rmiPort, remoteObjectPort, -1, false);
        
        return instance;
    }
    
    /**
     * Static method to return a new instance of MembershipCache with the given
     * name and destroy it.
     */
    public static void destroyInstance(String cacheName)
            throws ConnectorException {

        // Only a name that already has a cache manager leads to destruction. For an unknown name
        // this returns without building anything and without throwing.
        if (getCacheManager(cacheName) != null) {
            // The name-only constructor is used because destroy needs nothing but the cache name.
            ActiveDirectoryMembershipCache instance = new ActiveDirectoryMembershipCache(cacheName);
            instance.destroy();
        }
    }

    /**
     * Returns a bean populated with information from the parameters.
     *
     * @param cacheName the name of the membership cache
     * @throws ConnectorException
     */
    protected ActiveDirectoryMembershipCache(String cacheName)
            throws ConnectorException {
        super(cacheName);
    }

    /**
     * Returns a bean populated with information from the parameters.
     *
     * @param socketTimeout     number of milliseconds to wait for a tcp connection
     * @param cacheName         the name of the membership cache
     * @param cacheHosts        List of servers that host the cache in the format <server>:<port>
     * @param rmiPort           the port used to send rmi messages for the local cache
     * @param remoteObjectPort  the port used to connect to remote cache listeners
     * @throws ConnectorException
     */
    public ActiveDirectoryMembershipCache(int socketTimeout, String cacheName, Object cacheHosts,
                                          int rmiPort, int remoteObjectPort)
            throws ConnectorException {
        super(socketTimeout, cacheName, cacheHosts, rmiPort, remoteObjectPort);
    }


    /**
     * Returns a bean populated with information from the parameters.
     *
     * @param socketTimeout       number of milliseconds to wait for a tcp connection
     * @param cacheName           the name of the membership cache
     * @param cacheHosts          List of servers that host the cache in the format <server>:<port>
     * @param rmiPort             the port used to send rmi messages for the local cache
     * @param remoteObjectPort    the port used to connect to remote cache listeners
     * @param maxElementsInMemory the maximum number of elements to be stored in memory.
     *                            If set less than zero, the default value is used.
     * @param isInitialCreation   true if this is the initial creation of the membership cache, false
     *                            if this is a client connection to an existing cache
     * @throws ConnectorException
     */
    public ActiveDirectoryMembershipCache(int socketTimeout, String cacheName, Object cacheHosts,
                                          int rmiPort, int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation)
            throws ConnectorException {
        super(socketTimeout, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, isInitialCreation);
    }

    /**
     * Converts the object into a list of cache hosts.
     *
     * @param servers          List of cache hosts
     * @param rmiPort          port used by local cache to send RMI messages
     * @param remoteObjectPort port used to connect to remote cache listeners
     * @return the servers cast to a list of cache hosts
     */
    @Override
    protected List<CacheHost> toCacheHost(Object servers, int rmiPort, int remoteObjectPort) {
        // The ports are not used here, so callers must already pass a List of CacheHost. The cast
        // checks only that the object is a List; a wrong element type surfaces only when an
        // element is read.
        return (List<CacheHost>) servers;
    }

    @Override
    public String toString() {
        // Reports the entry count only while a cache is attached; otherwise it falls back to the
        // default text.
        if (null != getCache()) {
            return "Cache Size : " + getCache().getSize();
        }
        return super.toString();
    }


    public boolean contains(String key) {
        // Presence is decided by fetching the value, so a key stored with a null value counts as
        // absent.
        if (null != get(key)) {
            return true;
        }
        return false;
    }
    
    
    public void addParitionStatistics(String partitionName, Map<String, ForestStats> forestStatsMap) throws ConnectorException {
        // The partition name is used as the cache key as given.
        put(partitionName, forestStatsMap);
    }
    
}
