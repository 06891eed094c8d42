package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UnlinkGroupPrincipalsCommand: unlinks principals from groups in the in-memory RsaStore. */
public class UnlinkGroupPrincipalsCommand extends com.rsa82.command.Command
{
    private String[] groupGuids;
    public void setGroupGuids(String[] v) { groupGuids = v; }
    private String[] principalGuids;
    public void setPrincipalGuids(String[] v) { principalGuids = v; }
    private boolean ignoreNotLinked;
    public void setIgnoreNotLinked(boolean v) { ignoreNotLinked = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String p : principalGuids) for (String g : groupGuids) {
            if (!RsaStore.list(s.require(s.principals, p), "groups").remove(g) && !ignoreNotLinked) throw new com.rsa82.command.exception.DataNotFoundException("Not linked: " + g, g);
        }
    }
}
