/*
 * Extends the distributed cache to hold the sets of changed and deleted object IDs gathered for
 * delta aggregation. newInstance creates the cache fresh. existingInstance attaches to a cache
 * already created and calls replicate when isReplicated reports that the expected entries have not
 * all arrived. isReplicated compares a stored total against the sizes of the two ID sets, so the
 * writer must store both sets and the total under the keys read there.
 */
package branobex.connector.azuread;

import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;
import branobex.connector.DistributedCache;

public class DeltaObjectCache extends DistributedCache
{
	private static Log _log = LogFactory.getLog(DeltaObjectCache.class);
	
	public DeltaObjectCache(int socketTimeoutMillis, String cacheName, Object cacheHosts, int rmiPort,
			int remoteObjectPort, int maxElementsInMemory, boolean isInitialCreation) throws ConnectorException
	{
		super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory,
				isInitialCreation);
	}

    public static DeltaObjectCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts,
            int rmiPort, int remoteObjectPort) throws ConnectorException
	{
        // Delegates with maxElementsInMemory of -1, the same value that existingInstance passes.
        return newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
    }

    public static DeltaObjectCache newInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts,
            int rmiPort, int remoteObjectPort, int maxElementsInMemory) throws ConnectorException
    {
        return new DeltaObjectCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
    }

    public static DeltaObjectCache existingInstance(int socketTimeoutMillis, String cacheName, Object cacheHosts,
            int rmiPort, int remoteObjectPort) throws ConnectorException
    {
        // Passes false for isInitialCreation, unlike newInstance; replicate is then called only
        // when the counts do not yet match.
        DeltaObjectCache instance = new DeltaObjectCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort,	remoteObjectPort, -1, false);
        if (!instance.isReplicated())
            instance.replicate();

        return instance;
    }

    /**
     * Checks whether the cache has received all delta object IDs: the stored total size
     * must equal the number of changed and deleted IDs plus two.
     */
    @Override
    @SuppressWarnings("rawtypes")
	public boolean isReplicated()
    {
    	boolean isReplicated = false;
    	Cache cache = getCache();
		long changedObjIDsListSize = 0;
		long deletedObjectIDsListSize = 0;
		Element cacheTotalSizeElement = cache.get("Cache.TotalSizeKey");
		if (null != cacheTotalSizeElement)
		{
			// A missing key or a null value counts as zero IDs.
			if (cache.get(AzureADConnector.CHANGED_OBJECT_ID) != null)
			{
				Element changedObjIDs = cache.get(AzureADConnector.CHANGED_OBJECT_ID);
				if ((changedObjIDs.getValue() != null))
				{
					Set changedObjIDsList = (Set) changedObjIDs.getValue();
					changedObjIDsListSize = changedObjIDsList.size();
				}

			}

			if (cache.get(AzureADConnector.DELETED_OBJECT_ID) != null)
			{
				Element deletedObjectIDs = cache.get(AzureADConnector.DELETED_OBJECT_ID);

				if ((deletedObjectIDs.getValue() != null))
				{
					Set deletedObjectIDsList = (Set) deletedObjectIDs.getValue();
					deletedObjectIDsListSize = deletedObjectIDsList.size();
				}
			}

			int size = (Integer) cacheTotalSizeElement.getValue();
			// For example, 3 changed and 2 deleted IDs are reported as replicated only when the
			// stored total is 7. The total must be stored as an Integer, or the cast above throws
			// ClassCastException.
			isReplicated = (size == changedObjIDsListSize + deletedObjectIDsListSize +2);
			if (_log.isDebugEnabled())
			{
				_log.debug("Cache.TotalSizeKey = " + size + " and cache current size = ");
			}
		} else
		{
			// Without the total size entry, the method always returns false.
			if (_log.isDebugEnabled())
				_log.debug("cacheTotalSizeElement is null - cache size = " + cache.getSize());
		}
		return isReplicated;
	}    
}
