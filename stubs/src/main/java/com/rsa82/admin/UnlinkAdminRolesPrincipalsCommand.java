package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UnlinkAdminRolesPrincipalsCommand: unlinks principals from roles in the in-memory RsaStore. */
public class UnlinkAdminRolesPrincipalsCommand extends com.rsa82.command.Command
{
    private String[] adminRoleGuids;
    public void setAdminRoleGuids(String[] v) { adminRoleGuids = v; }
    private String[] principalGuids;
    public void setPrincipalGuids(String[] v) { principalGuids = v; }
    private boolean ignoreNotLinked;
    public void setIgnoreNotLinked(boolean v) { ignoreNotLinked = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String p : principalGuids) for (String g : adminRoleGuids) {
            if (!RsaStore.list(s.require(s.principals, p), "roles").remove(g) && !ignoreNotLinked) throw new com.rsa82.command.exception.DataNotFoundException("Not linked: " + g, g);
        }
    }
}
