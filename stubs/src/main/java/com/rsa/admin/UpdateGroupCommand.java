package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UpdateGroupCommand: updates a group in the in-memory RsaStore. */
public class UpdateGroupCommand extends com.rsa.command.Command
{
    private com.rsa.admin.data.UpdateGroupDTO groupModification;
    public void setGroupModification(com.rsa.admin.data.UpdateGroupDTO v) { groupModification = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        java.util.Map<String, Object> r = s.require(s.groups, groupModification.getGuid());
        for (com.rsa.admin.data.ModificationDTO m : groupModification.getModifications()) s.modify(r, m.getName(), m.getOperation(), m.getValues());
    }
}
