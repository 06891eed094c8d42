package com.rsa80.authmgr.admin.tokenmgt;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command ClearPinsCommand: clears token PINs in the in-memory RsaStore. */
public class ClearPinsCommand extends com.rsa80.command.Command
{
    private String[] tokenGuids;
    public void setTokenGuids(String[] v) { tokenGuids = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String t : tokenGuids) s.require(s.tokens, t).remove("pin");
    }
}
