package branobex.connector.azuread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.GenericCache;
import branobex.tools.Util;

/**
 * 
 * LocalObjectsCache class is used for storing key value pair in memory.
 *
 */
public class LocalObjectsCache implements GenericCache
{
    
    /**
     * Logger
     */
    private static Log _log = LogFactory.getLog(LocalObjectsCache.class);    
    
    /**
     * Cache map local to connector
     */
    private Map _cache             = null;
    
    /**
     * Name of the local cache to use
     */
    private String _cacheName = null;
    
    /**
     * Cache Manager
     */
    private static Map<String,Map> _cacheManager = null;

    /**
     * Constructor
     */
    private LocalObjectsCache(String cacheName)
    {
        _cacheName = cacheName;        
    }
    
    /**
     * Constructor
     * @param cacheName - Name of the cache instance
     * @param isInitialCreation - Is initial creation for current instance of the cache.
     */
    private LocalObjectsCache(String cacheName, boolean isInitialCreation) 
        throws ConnectorException
    {
        this(cacheName);
        
        //Get Cache manager holding all created instances of Caches
        getCacheManager();
        
        // Creation fails only if a non-empty map already exists under this name. An existing empty
        // map is replaced by a new one.
        if (isInitialCreation)
        {
            //Valid cache instance
            Map cache = _cacheManager.get(cacheName);
            if ((null != cache) && (cache.size() > 0))
            {
                String errMsg = "Cache already exists with data for '" + cacheName + "'";
                
                throw new ConnectorException(errMsg);
            }
            
            //Create new instance of cache
            _cache = new HashMap();
            _cacheManager.put(cacheName, _cache);
        }
        
        else
        {
        	//Get existing cache instance
            _cache = getCacheFromManager(_cacheName);
        }
    }
    
    /**
     * Static function to get new instance of the LocalObjectsCache. Synchronized, so the check
     * for an existing cache and the creation are one step.
     */
    public static synchronized LocalObjectsCache getNewInstance(String cacheName) 
        throws ConnectorException
    {
        return new LocalObjectsCache(cacheName, true);
    }
    
    /**
     * Static function to get existing instance of the LocalObjectsCache
     */
    public static LocalObjectsCache getExistingInstance(String cacheName) 
        throws ConnectorException
    {
        return new LocalObjectsCache(cacheName, false);
    }
    
    /**
     * Returns cacheManager
     */
    private Map<String,Map> getCacheManager()
    {
        // Creates the shared manager lazily, under the class lock so concurrent first calls create
        // only one.
        synchronized (LocalObjectsCache.class)
        {
            if (_cacheManager == null)
                _cacheManager = new ConcurrentHashMap<String, Map>();
        }
        return _cacheManager;
    }
    
    /**
     * Returns actual cache from cache manager.
     */
    private Map getCacheFromManager(String cacheName)
    {
        if(!Util.isEmpty(_cacheManager))
        	return _cacheManager.get(cacheName);
        
        return null;
    }

    /**
     * Cache this key and value.
     */
    @Override
    public void put(String keyName, Object value)
    {
        _cache.put(keyName, value);
    }
    
    /**
     * Add the cache complete
     */
    @Override
    public void putCompletionKey()
    {
    	/*
    	 * Nothing to add here as this is local cache data fetch from graph happens before putting data in cache
    	 * So no need to set completion key in cache.
    	 */    	
    }

    /**
     * Retrieve the cached value for this key.
     */
    @Override
    public Object get(String keyName)
    {
        return _cache.get(keyName);
    }
    
    /**
     * This remove this key from cache.
     */
    @Override
    public void remove(String keyName)
    {
        _cache.remove(keyName);
    }

    /**
     * Fetch all Keys in cache.
     */
    @Override
    public List<String> getKeys()
    {
        // Returns a copy of the keys, so changes to the cache afterwards do not alter the returned
        // list.
        return new ArrayList<String>(_cache.keySet());
    }
    
    /**
     * All portion of cache are replicated - for consistency with distributed cache.
     */
    @Override
    public boolean isReplicated()
    {
    	// Always true, because a local map has nothing to wait for.
    	return true;    	
    }
    
    /**
     * No replication for local cache.
     */
    @Override
    public void replicate()
    	throws ConnectorException
    {
    	//Nothing here
    }

    /**
     * Remove all cache items.
     */
    @Override
    public void destroy()
    {
        //This will remove all cache entries
        _cache.clear();
        
        //This will remove cache from container
        _cacheManager.remove(_cacheName);
        
        _cache = null;
    }
}
