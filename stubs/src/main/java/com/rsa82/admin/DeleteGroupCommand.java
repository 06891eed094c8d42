package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command DeleteGroupCommand: deletes groups and their links in the in-memory RsaStore. */
public class DeleteGroupCommand extends com.rsa82.command.Command
{
    private String[] guids;
    public void setGuids(String[] v) { guids = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String g : guids) {
            s.require(s.groups, g);
            s.groups.remove(g);
            for (java.util.Map<String, Object> p : s.principals.values()) RsaStore.list(p, "groups").remove(g);
        }
    }
}
