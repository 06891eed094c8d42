package com.rsa.authmgr.admin.tokenmgt;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LinkTokensWithPrincipalCommand: assigns tokens in the in-memory RsaStore. */
public class LinkTokensWithPrincipalCommand extends com.rsa.command.Command
{
    private String principalGuid;
    public void setPrincipalGuid(String v) { principalGuid = v; }
    private String[] tokenGuids;
    public void setTokenGuids(String[] v) { tokenGuids = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        s.require(s.principals, principalGuid);
        for (String t : tokenGuids) {
            java.util.Map<String, Object> r = s.require(s.tokens, t);
            if (r.get("assignedUserGuid") != null) throw new com.rsa.command.exception.ObjectInUseException("Token assigned: " + r.get("serialNumber"));
            r.put("assignedUserGuid", principalGuid);
        }
    }
}
