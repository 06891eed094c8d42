/*
 * Rejects a group whose name is already in the in-memory groups, stores it under a fresh guid,
 * then rebuilds the DTO from the stored record.
 */
package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command AddGroupCommand: adds a group in the in-memory RsaStore. */
public class AddGroupCommand extends com.rsa.command.Command
{
    private com.rsa.admin.data.GroupDTO group;
    public com.rsa.admin.data.GroupDTO getGroup() { return group; }
    public void setGroup(com.rsa.admin.data.GroupDTO v) { group = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        if (s.findBy(s.groups, "name", group.getName()) != null) throw new com.rsa.command.exception.DuplicateDataException("Group exists: " + group.getName());
        java.util.Map<String, Object> r = s.record(group);
        r.put("guid", RsaStore.newGuid());
        s.groups.put((String) r.get("guid"), r);
        group = s.dto(r, com.rsa.admin.data.GroupDTO.class);
    }
}
