package branobex.connector.activedirectory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.RPCService;

/**
 * Reads the groups of one search in another forest (foreign members) into the membership cache,
 * as the single-forest iterator does.
 */
public class MultiForestMembershipIterator extends SingleForestMembershipIterator {

    public MultiForestMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search, RPCService rpcService) {
        super(connectorInstance, search, rpcService);
    }
}
