package com.rsa80.admin;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LinkGroupPrincipalsCommand: links principals to groups in the in-memory RsaStore. */
public class LinkGroupPrincipalsCommand extends com.rsa80.command.Command
{
    private String[] groupGuids;
    public void setGroupGuids(String[] v) { groupGuids = v; }
    private String[] principalGuids;
    public void setPrincipalGuids(String[] v) { principalGuids = v; }
    private boolean ignoreDuplicateLink;
    public void setIgnoreDuplicateLink(boolean v) { ignoreDuplicateLink = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (String p : principalGuids) for (String g : groupGuids) {
            s.require(s.groups, g);
            java.util.List<String> l = RsaStore.list(s.require(s.principals, p), "groups");
            if (l.contains(g)) { if (!ignoreDuplicateLink) throw new com.rsa80.command.exception.DuplicateDataException("Already linked: " + g); }
            else l.add(g);
        }
    }
}
