package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command GetPrincipalGroupsCommand: lists the groups of a principal in the in-memory RsaStore. */
public class GetPrincipalGroupsCommand extends com.rsa.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa.admin.data.GroupDTO[] groups;
    public com.rsa.admin.data.GroupDTO[] getGroups() { return groups; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        groups = s.dtos(s.linked(s.groups, s.require(s.principals, guid), "groups"), com.rsa.admin.data.GroupDTO.class);
    }
}
