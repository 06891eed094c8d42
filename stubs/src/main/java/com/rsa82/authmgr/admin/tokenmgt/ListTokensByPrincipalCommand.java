package com.rsa82.authmgr.admin.tokenmgt;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command ListTokensByPrincipalCommand: lists the tokens of a principal in the in-memory RsaStore. */
public class ListTokensByPrincipalCommand extends com.rsa82.command.Command
{
    private String principalId;
    public void setPrincipalId(String v) { principalId = v; }
    private com.rsa82.authmgr.admin.tokenmgt.data.ListTokenDTO[] tokenDTOs;
    public com.rsa82.authmgr.admin.tokenmgt.data.ListTokenDTO[] getTokenDTOs() { return tokenDTOs; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        s.require(s.principals, principalId);
        java.util.List<java.util.Map<String, Object>> l = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> t : s.tokens.values())
            if (principalId.equals(t.get("assignedUserGuid"))) {
                java.util.Map<String, Object> r = new java.util.HashMap<>(t);
                r.put("guid", t.get("id"));
                r.put("enable", t.get("tokenEnabled"));
                l.add(r);
            }
        tokenDTOs = s.dtos(l, com.rsa82.authmgr.admin.tokenmgt.data.ListTokenDTO.class);
    }
}
