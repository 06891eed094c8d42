package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchRealmsCommand: finds the realm in the in-memory RsaStore. */
public class SearchRealmsCommand extends com.rsa82.command.Command
{
    private com.rsa82.common.search.Filter filter;
    public void setFilter(com.rsa82.common.search.Filter v) { filter = v; }
    private com.rsa82.admin.data.RealmDTO[] realms;
    public com.rsa82.admin.data.RealmDTO[] getRealms() { return realms; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        java.util.Map<String, Object> realm = new java.util.HashMap<>();
        realm.put("name", s.realm);
        realm.put("topLevelSecurityDomain", s.domain());
        realm.put("identitySources", new Object[] { s.source() });
        realms = s.dtos(filter.select(java.util.List.of(realm), 0), com.rsa82.admin.data.RealmDTO.class);
    }
}
