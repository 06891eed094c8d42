package com.rsa82.authmgr.admin.tokenmgt;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UnlinkTokensFromPrincipalsCommand: unassigns tokens in the in-memory RsaStore. */
public class UnlinkTokensFromPrincipalsCommand extends com.rsa82.command.Command
{
    private String[] tokenGuids;
    public void setTokenGuids(String[] v) { tokenGuids = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String t : tokenGuids) s.require(s.tokens, t).remove("assignedUserGuid");
    }
}
