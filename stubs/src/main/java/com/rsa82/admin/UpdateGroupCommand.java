package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UpdateGroupCommand: updates a group in the in-memory RsaStore. */
public class UpdateGroupCommand extends com.rsa82.command.Command
{
    private com.rsa82.admin.data.UpdateGroupDTO groupModification;
    public void setGroupModification(com.rsa82.admin.data.UpdateGroupDTO v) { groupModification = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        java.util.Map<String, Object> r = s.require(s.groups, groupModification.getGuid());
        for (com.rsa82.admin.data.ModificationDTO m : groupModification.getModifications()) s.modify(r, m.getName(), m.getOperation(), m.getValues());
    }
}
