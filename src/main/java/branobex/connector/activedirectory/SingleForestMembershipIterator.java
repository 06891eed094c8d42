package branobex.connector.activedirectory;

import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.MembershipCache;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Reads the groups of one search (base DN and filter) in the connector's own forest and stores
 * each member's group DNs in the membership cache, so account aggregation reads them from there.
 */
public class SingleForestMembershipIterator extends MembershipIterator {

    private Log _log = LogFactory.getLog(SingleForestMembershipIterator.class);

    public SingleForestMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search,
            RPCService rpcService) {
        super(connectorInstance, connectorInstance.new LDAPIterator(groupSchema(connectorInstance), null, null,
                createGroupMembershipOptions()), groupSchema(connectorInstance), search, rpcService);
    }

    private static Schema groupSchema(ADLDAPConnector connectorInstance) {
        Schema schema = connectorInstance.getApplication().getGroupSchema();
        return schema != null ? schema : new Schema();
    }

    @Override
    protected String getFilterString(MembershipSearch search) throws ConnectorException {
        // Groups, unless the searchDN sets its groupMemberFilterString.
        return Util.isNotNullOrEmpty(search.getFilter()) ? search.getFilter() : "(objectClass=group)";
    }

    @Override
    protected SearchControls getSearchControls(String objectType, Map<String, Object> searchAttributes)
            throws ConnectorException {
        return _connectorInstance.getSearchControls(objectType, searchAttributes);
    }

    @Override
    public void init() throws ConnectorException {
        ldapIteratorInit();
    }

    @Override
    public void preloadMembership(boolean doRollover) throws ConnectorException {
        MembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        try {
            while (hasNext()) {
                ResourceObject group = next();
                if (group == null || store == null)
                    continue;
                List<String> members = Util.otol(group.getAttribute(ADLDAPConnector.ATTR_MEMBER));
                // The searches run in parallel threads: one adds to a member's list at a time.
                synchronized (store) {
                    for (String member : Util.safeIterable(members))
                        store.addMembershipForUser(member, group.getIdentity());
                }
            }
        } finally {
            if (_log.isDebugEnabled())
                _log.debug(get_requestID() + " Membership preloaded for " + _baseDN);
        }
    }
}
