package com.rsa80.admin;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command DeletePrincipalsCommand: deletes principals and frees their tokens in the in-memory RsaStore. */
public class DeletePrincipalsCommand extends com.rsa80.command.Command
{
    private String[] guids;
    public void setGuids(String[] v) { guids = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String g : guids) {
            s.require(s.principals, g);
            s.principals.remove(g);
            for (java.util.Map<String, Object> t : s.tokens.values()) if (g.equals(t.get("assignedUserGuid"))) t.remove("assignedUserGuid");
        }
    }
}
