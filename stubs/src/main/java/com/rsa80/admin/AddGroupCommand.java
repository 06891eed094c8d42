package com.rsa80.admin;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command AddGroupCommand: adds a group in the in-memory RsaStore. */
public class AddGroupCommand extends com.rsa80.command.Command
{
    private com.rsa80.admin.data.GroupDTO group;
    public com.rsa80.admin.data.GroupDTO getGroup() { return group; }
    public void setGroup(com.rsa80.admin.data.GroupDTO v) { group = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        if (s.findBy(s.groups, "name", group.getName()) != null) throw new com.rsa80.command.exception.DuplicateDataException("Group exists: " + group.getName());
        java.util.Map<String, Object> r = s.record(group);
        r.put("guid", RsaStore.newGuid());
        s.groups.put((String) r.get("guid"), r);
        group = s.dto(r, com.rsa80.admin.data.GroupDTO.class);
    }
}
