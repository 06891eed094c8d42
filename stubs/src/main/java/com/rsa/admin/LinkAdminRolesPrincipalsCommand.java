package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LinkAdminRolesPrincipalsCommand: links principals to roles in the in-memory RsaStore. */
public class LinkAdminRolesPrincipalsCommand extends com.rsa.command.Command
{
    private String[] adminRoleGuids;
    public void setAdminRoleGuids(String[] v) { adminRoleGuids = v; }
    private String[] principalGuids;
    public void setPrincipalGuids(String[] v) { principalGuids = v; }
    private boolean ignoreDuplicateLink;
    public void setIgnoreDuplicateLink(boolean v) { ignoreDuplicateLink = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String p : principalGuids) for (String g : adminRoleGuids) {
            s.require(s.roles, g);
            java.util.List<String> l = RsaStore.list(s.require(s.principals, p), "roles");
            if (l.contains(g)) { if (!ignoreDuplicateLink) throw new com.rsa.command.exception.DuplicateDataException("Already linked: " + g); }
            else l.add(g);
        }
    }
}
