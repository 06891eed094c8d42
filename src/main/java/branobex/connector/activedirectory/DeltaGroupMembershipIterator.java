package branobex.connector.activedirectory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.RPCService;

/**
 * Reads the groups of one search for a delta run into the membership cache, as the
 * single-forest iterator does.
 */
public class DeltaGroupMembershipIterator extends SingleForestMembershipIterator {

    public DeltaGroupMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search, RPCService rpcService) {
        super(connectorInstance, search, rpcService);
    }
}
