package branobex.connector;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This handles the bootstrapping of newly replicated caches.
 */
public class DistributedCacheReplicatorSynchronizer {
    /*
     * Used to test if we're in the midst of rebootstraping a cache.
     * Objects are the name of the cache currently rebootstrapping.
     */
    private final static Set<String>      rebootstrappingCaches            = Collections.synchronizedSet( new HashSet<String>() );

    /*
     * Re-bootstrapping an ALCache can be an expensive operation (to pull data from
     * the other host) so we need to synchronize the rebootstrap() calls to assure
     * only one is running at any one time.
     *
     * However, caches with different names shouldn't block one another when
     * they're bootstrapping. To facilitate this, we'll manage this list of semaphores
     * being used to lock the rebootstrap() operation keyed by the name of the
     * cache being re-bootstrapped.
     */
    private final static Map<String, Object> rebootstrapSemaphoresByCache = new HashMap<String, Object>();

    private Log                 _log;

    /*
     * The DistributedCache we'll re-bootstrap.
     */
    private DistributedCache    _distributedCacheInstance;




    /**
     * Creates a synchronizer for the given distributed cache.
     */
    public DistributedCacheReplicatorSynchronizer( DistributedCache distributedCacheInstance ) {
        _log                      = LogFactory.getLog(DistributedCacheReplicatorSynchronizer.class);
        _distributedCacheInstance = distributedCacheInstance;
    } // CONSTRUCTOR: DistributedCacheReplicatorSynchronizer



    /**
     * Clears the cache and (re)bootstraps it in a synchronous manner.
     */
    public void rebootstrap() {
        _log.info( "Entering rebootstrap()" );

        // When the cache is null nothing is cleared or bootstrapped; only the entry and exit
        // messages are logged.
        if ( null != _distributedCacheInstance.getCache() ) {
                /*
                 * This has to be synchronized for this particular cache name. Only one rebootstrap can happen at any given time
                 * per cache name.
                 */
                synchronized ( getRebootstrapSemaphore() ) {
                    /*
                     * We have the lock for this cache name.
                     * Now see if anything else has already done it for us...
                     */
                    if ( shouldRebootstrap() ) {
                        try {
                            _log.info( " ... clearing and rebootstrapping the cache" );
                            // The name is added inside the try so the finally removes it even if
                            // removeAll() or bootstrap() throws. Otherwise isRebootstrapping()
                            // would report true for good.
                            startRebootstrapping();
                            _distributedCacheInstance.getCache().removeAll( true );

                            /*
                             * Bootstrap synchronously so that the call blocks until all the elements are copied.
                             */
                            DistributedCacheReplicator replicator = (DistributedCacheReplicator)_distributedCacheInstance.getCache().getBootstrapCacheLoader();
                            // The loader is left synchronous afterwards; nothing here sets it
                            // back.
                            replicator.setAsynchronous( false );
                            _distributedCacheInstance.getCache().bootstrap();
                        } finally {
                            rebootstrapComplete();
                        }
                    } else {
                        _log.info( " ... cache has already been rebootstrapped - skipping" ); 
                    }
            } // synchronized: Synchronize on the rebootstrap for this particular cache name.
        }

        _log.info( "Exiting rebootstrap()" );
    } // rebootstrap()




    /**
     * To be called BEFORE we rebootstrap the cache.
     * Basically, are we already in the midst of rebooting the cache and is the cache
     * already replicated?
     */
    private boolean shouldRebootstrap() {
        boolean isRebootstrapping = rebootstrappingCaches.contains( _distributedCacheInstance.getCache().getName() );
        // Either condition alone is enough to skip.
        return (   ( ! isRebootstrapping )                    // If not already rebootstrapping ...
                && ( ! _distributedCacheInstance.isReplicated() )           // ... and cache isn't already replicated
               );
    } // shouldRebootstrap()




    private void startRebootstrapping() {
        _log.info( "Starting rebootstrap" );
        rebootstrappingCaches.add( _distributedCacheInstance.getCache().getName() );
    } // startRebootstrapping()




    private void rebootstrapComplete() {
        _log.info( "Rebootstrap complete" );
        rebootstrappingCaches.remove( _distributedCacheInstance.getCache().getName() );
    } // rebootstrapComplete()



    /**
     * Returns the object used to synchronize a rebootstrap(). This object is unique
     * for a given cache name.
     */
    private Object getRebootstrapSemaphore() {
        Object semaphore = null;

        // The map lock makes the get-then-put atomic, so two threads asking for the same name
        // always get the same lock object. Entries are never removed, so one object stays per
        // distinct cache name.
        synchronized ( rebootstrapSemaphoresByCache ) {
            semaphore = rebootstrapSemaphoresByCache.get( _distributedCacheInstance.getCache().getName() );

            if ( null == semaphore ) {
                semaphore = new Object();
                rebootstrapSemaphoresByCache.put( _distributedCacheInstance.getCache().getName(), semaphore );
            }
        }

        return semaphore;
    } // getRebootstrapSemaphore()



    /**
     * Static, so callers with only a cache name can see whether a rebootstrap is in progress. The
     * name stays in the set from startRebootstrapping() until the finally block ends.
     */
    public static boolean isRebootstrapping( final String cacheName ) {
        return rebootstrappingCaches.contains( cacheName );
    } // isRebootstrapping()

} // class: DistributedCacheReplicatorSynchronizer
