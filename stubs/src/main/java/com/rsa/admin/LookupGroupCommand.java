package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LookupGroupCommand: reads a group in the in-memory RsaStore. */
public class LookupGroupCommand extends com.rsa.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa.admin.data.GroupDTO group;
    public com.rsa.admin.data.GroupDTO getGroup() { return group; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        group = s.dto(s.require(s.groups, guid), com.rsa.admin.data.GroupDTO.class);
    }
}
