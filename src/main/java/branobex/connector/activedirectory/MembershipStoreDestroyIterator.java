/*
 * Delegates iteration to a wrapped iterator and, on close, also tells the ForestUtil to destroy
 * its membership store.
 */
package branobex.connector.activedirectory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;

/**
 * This class clean membership store after iterating through whole iterator.
 *
 */
public class MembershipStoreDestroyIterator implements CloseableIterator<ResourceObject> {
    private CloseableIterator<ResourceObject> _it;
    private  ForestUtil _forestUtil;
    private Log _log = LogFactory.getLog(MembershipStoreDestroyIterator.class);
    
    /**
     * constructor
     * @param it
     * @param forestUtil
     */
    public MembershipStoreDestroyIterator(CloseableIterator<ResourceObject> it, ForestUtil forestUtil) {
        this._it = it;
        // Supplies destroyMembershipStore, which is called each time close runs.
        this._forestUtil = forestUtil;
    }

    @Override
    public boolean hasNext() {
        return this._it.hasNext();
    }

    @Override
    public ResourceObject next() {
        return this._it.next();
    }

    @Override
    public void close() {        
        // The store is destroyed only after the wrapped iterator closes without throwing. A
        // ConnectorException from either step is logged and swallowed, so callers of close never
        // see that exception.
        try {
            this._it.close();
            this._forestUtil.destroyMembershipStore();
        } catch (ConnectorException connException) {
            if(_log.isErrorEnabled()) {
                _log.error("Failed to close iterator. Reason : " + connException);
            }
        }
    }
}
