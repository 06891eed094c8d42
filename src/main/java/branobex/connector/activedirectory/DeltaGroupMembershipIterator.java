/*
 * Builds a DirSync reader over the account schema, with options asking for the group membership
 * changes under the search's base DN. It then drains that reader and adds each changed group's
 * identity to the shared membership cache under "+" or "-" followed by the member DN with spaces
 * removed. init must run before preloadMembership, since it hands the schema and RPC service to
 * the DirSync reader.
 */
package branobex.connector.activedirectory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.MembershipCache;
import branobex.connector.RPCService;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Reads the group membership changes of one domain since its saved cookie (DirSync) for a delta
 * run and stores them in the membership cache: "+" + member DN holds the groups the member was
 * added to, "-" + member DN the groups it was removed from.
 */
public class DeltaGroupMembershipIterator extends MembershipIterator {

    public DeltaGroupMembershipIterator(ADLDAPConnector connectorInstance, MembershipSearch search, RPCService rpcService) {
        // DirSyncIterator is an inner class of the connector, so it is created on the connector
        // instance; the same account schema also goes to the superclass.
        super(connectorInstance, connectorInstance.new DirSyncIterator(accountSchema(connectorInstance),
                options(search), false), accountSchema(connectorInstance), search, rpcService);
    }

    private static Schema accountSchema(ADLDAPConnector connectorInstance) {
        return connectorInstance.getApplication().getAccountSchema();
    }

    /** A membership delta of the search's domain that returns each changed group with its member changes. */
    private static Map<String, Object> options(MembershipSearch search) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("GroupMembershipDelta", true);
        options.put("GroupMembershipPerloading", true);
        // partitionCtx limits the DirSync to the search's base DN, so one iterator covers one
        // domain.
        options.put("partitionCtx", search.getBaseDN());
        return options;
    }

    @Override
    protected String getFilterString(MembershipSearch search) throws ConnectorException {
        // The search's filter is passed on as it is, even when null; no group filter is supplied
        // in its place.
        return search.getFilter();
    }

    @Override
    protected SearchControls getSearchControls(String objectType, Map<String, Object> searchAttributes)
            throws ConnectorException {
        return _connectorInstance.getSearchControls(objectType, searchAttributes);
    }

    @Override
    public void init() throws ConnectorException {
        ((ADLDAPConnector.DirSyncIterator) _iterator).init(_schema, _rpcService);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void preloadMembership(boolean doRollover) throws ConnectorException {
        // With no store the loop still drains the reader, but stores nothing.
        MembershipCache store = _connectorInstance.getUtility().groupMembershipStore();
        while (hasNext()) {
            ResourceObject group = next();
            if (group == null || store == null || !(group.getAttribute("member") instanceof Map))
                continue;
            Map<String, List<String>> changes = (Map<String, List<String>>) group.getAttribute("member");
            // Locks the store because other membership iterators write to the same store.
            synchronized (store) {
                // A member in membersAdded, say DN X, adds the group identity under "+" and X
                // after ADUtil.removeSpacesFromDN; safeIterable turns a missing list into no
                // iterations.
                for (String member : Util.safeIterable(changes.get("membersAdded")))
                    store.addMembershipForUser("+" + ADUtil.removeSpacesFromDN(member), group.getIdentity());
                for (String member : Util.safeIterable(changes.get("membersRemoved")))
                    store.addMembershipForUser("-" + ADUtil.removeSpacesFromDN(member), group.getIdentity());
            }
        }
    }
}
