package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command EndSearchGroupsIterativeCommand: ends an iterative search in the in-memory RsaStore. */
public class EndSearchGroupsIterativeCommand extends com.rsa.command.Command
{
    private String searchContextId;
    public void setSearchContextId(String v) { searchContextId = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        s.searches.remove(searchContextId);
    }
}
