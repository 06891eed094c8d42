package branobex.connector.activedirectory;

import java.util.List;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.MembershipCache;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.tools.Util;

/**
 * Reads the groups of one search (a configured domain) for their foreign members: each foreign
 * security principal member is stored in the membership cache under its SID (taken from its DN),
 * which the connector reads for an account by its objectSid.
 */
public class MultiForestMembershipIterator extends SingleForestMembershipIterator {

    public MultiForestMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search, RPCService rpcService) {
        super(connectorInstance, search, rpcService);
    }

    @Override
    public void preloadMembership(boolean doRollover) throws ConnectorException {
        MembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        ForestUtil forestUtil = _connectorInstance.getUtility();
        while (hasNext()) {
            ResourceObject group = next();
            if (group == null || store == null)
                continue;
            List<String> members = Util.otol(group.getAttribute(ADLDAPConnector.ATTR_MEMBER));
            synchronized (store) {
                for (String member : Util.safeIterable(members))
                    if (forestUtil.isForeignUser(member))
                        store.addMembershipForUser(forestUtil.getForeignUserObjectSid(member), group.getIdentity());
            }
        }
    }
}
