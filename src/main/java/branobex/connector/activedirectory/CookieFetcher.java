/*
 * Runs a DirSync delta search for one domain through the connector's inner DirSyncIterator, only
 * to read the resulting cookies, discarding every returned entry. call() builds and initializes
 * the iterator, then alternates between draining the current result set and requesting more until
 * searchDelta returns false. As a Callable it can be run on an executor; failures are logged, not
 * thrown.
 */
package branobex.connector.activedirectory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.RPCService;
import branobex.object.Schema;

public class CookieFetcher implements Callable<Map<String, HashMap<String, String>>> {

    private static Log _log = LogFactory.getLog(CookieFetcher.class);
    private String _domainDN;
    private String _searchDN;
    private Schema _schema;
    private ADLDAPConnector _connectorInstance;
    private RPCService _rpcService;

    public CookieFetcher(ADLDAPConnector connectorInstance, Schema schema, String domainDN, String searchDN, RPCService rpcService) {
        _domainDN = domainDN;
        _searchDN = searchDN;
        _schema = schema;
        _connectorInstance = connectorInstance;
        _rpcService = rpcService;
    }

    @Override
    public Map<String, HashMap<String, String>> call() throws Exception {

        Map<String, Object> options = new HashMap<>();
        options.put("initializeDirSync", true);
        Map<String,HashMap<String, String>>  cookieMap = new HashMap<>();
        try {
            ADLDAPConnector.DirSyncIterator dirSync;
            // Inner-class creation bound to this connector instance.
            dirSync = _connectorInstance.new DirSyncIterator(_schema, options, false);
            dirSync.init(_schema, _domainDN, _searchDN, _rpcService);
            if (_log.isDebugEnabled()) {
                _log.debug("Initiating delta coookie search for domain: " + _domainDN);
            }
            dirSync.searchDelta();
            boolean completed = true;
            // Loops while searchDelta returns true; a non-empty result set is drained and checked
            // again before searchDelta is called next.
            while (completed) {
                if (dirSync.getResultSet() != null && dirSync.getResultSet().hasMoreElements()) {
                    // drain the results; only the cookie is needed
                    while (dirSync.getResultSet().hasMoreElements()) {
                        dirSync.getResultSet().next();
                    }
                    continue;
                }
                completed = dirSync.searchDelta();
            }
            cookieMap = dirSync.getCookieMap();
        } catch (Exception e) {
            if(_log.isErrorEnabled()) {
                _log.error("Failed to get cookie for domain : " + _domainDN +". Exception : " +  e);
            }
        }


        // Covers both a null map from getCookieMap and the exception path, where cookieMap is
        // still the empty map created before the try; either way the result becomes a single entry
        // mapping _domainDN to null.
        if(null == cookieMap || cookieMap.size() == 0){
            cookieMap = new HashMap<>();
            // when dirSync search fails to return cookie insert empty cookie entry in the map so that next search
            // won't return all the objects
            cookieMap.put(_domainDN, null);
        }
        return cookieMap;
    }
}
