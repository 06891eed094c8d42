package branobex.connector;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.RMIBootstrapCacheLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.Util;

/**
 * Bootstrap loader that fetches only from peers already holding Cache.TotalSizeKey, and waits for
 * peers to appear.
 */
public class DistributedCacheReplicator extends RMIBootstrapCacheLoader {
    
    private Log _log = LogFactory.getLog(DistributedCacheReplicator.class);

    /**
     * Construct an instance of the DistributedCacheReplicator.
     * @param asynchronous
     * @param maximumChunkSize
     */
    public DistributedCacheReplicator(boolean asynchronous, int maximumChunkSize) {
        super(asynchronous, maximumChunkSize);
    }

    /**
     * Indicates if we should retry if we cannot acquire the cache peers.  
     * @return  a boolean, that indicates if we should retry acquiring peers
     */
    private boolean shouldRetryAcquiringPeers(Ehcache cache) {
        long timeForClusterToForm = 0;
        // Without an RMI provider the time stays 0 and retrying is allowed.
        CacheManagerPeerProvider cacheManagerPeerProvider = cache.getCacheManager().getCacheManagerPeerProvider("RMI");
        if ( cacheManagerPeerProvider != null ) { 
            timeForClusterToForm = cacheManagerPeerProvider.getTimeForClusterToForm();
        }
        // Peers are retried only when the provider reports zero time for the cluster to form.
        return (0 == timeForClusterToForm);
    }

    /**
     * Check to see if the peer is ready to be queried. The cache size temp key is set after the
     * cache has been populated. We'll consider the peer ready to query when the key is found.
     * @param peer Peer to query if it is ready.
     * @return True if the peer is ready to query, false otherwise.
     */
    private boolean isReady(CachePeer peer) {
        try {
            // getQuiet reads the key without touching access statistics. The key is present once
            // putCompletionKey has run on that peer.
            Element cacheSizeEl = peer.getQuiet("Cache.TotalSizeKey");
            return (null != cacheSizeEl);
        } catch (RemoteException e) {
            // An unreachable peer is treated as not ready and skipped.
            _log.warn("Cache peer unreachable during ready check - skipping", e);
            return false;
        }
    }

    /**
     * @see net.sf.ehcache.distribution.RMIBootstrapCacheLoader#listRemoteCachePeers(net.sf.ehcache.Ehcache)
     */
    @Override
    protected List listRemoteCachePeers(Ehcache cache) {
        List<CachePeer> peers = super.listRemoteCachePeers(cache);
        List<CachePeer> readyPeers = new ArrayList<CachePeer>();
        _log.info("Full list of cache peers: " + peers);
        // A null or empty list from the superclass is returned unchanged.
        if (!Util.isEmpty(peers)) {
            for (CachePeer peer : peers) {
                _log.info("Checking if cache peer is ready: " + peer);
                if (isReady(peer)) {
                    _log.info(" - cache peer " + peer.toString() + " is READY!");
                    readyPeers.add(peer);
                } else {
                    _log.info(" - cache peer is not ready - skipping");
                }
            }
            // From here only ready peers are returned, possibly none, so bootstrap never reads
            // from a peer that has not finished loading.
            peers = readyPeers;
        }
        return Util.isEmpty(readyPeers) ? peers : readyPeers;
    }
    
    /**
     *  If necessary, poll for a period of time to get the cache peers.
     * 
     * @see net.sf.ehcache.distribution.RMIBootstrapCacheLoader#acquireCachePeers(net.sf.ehcache.Ehcache)
     */
    @Override
    protected List acquireCachePeers( Ehcache cache ) {
        List peers = super.acquireCachePeers(cache);
        // A null or empty result triggers polling.
        if ( shouldRetryAcquiringPeers(cache) ) {
            final int MAX_TIME_TO_WAIT_MS = 180000;
            final int WAIT_CYCLE_TIME_MS  = 500;
            int totalWaitTime = 0;

            // Polls every 500 ms while the total wait is at most 180000 ms. That is 361 sleeps,
            // about 180.5 s.
            while ( Util.isEmpty(peers) && totalWaitTime <= MAX_TIME_TO_WAIT_MS  ) {
                try {
                    //try again for 3 minutes max.
                    Thread.sleep(WAIT_CYCLE_TIME_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }

                // An interrupt restores the interrupt status and ends polling; otherwise polling
                // continues until peers appear or time runs out.
                totalWaitTime += WAIT_CYCLE_TIME_MS;
                peers = super.acquireCachePeers(cache);
            }
        }

        return peers;
    }

    public void setAsynchronous(boolean async) {
        this.asynchronous = async;
    }
}
