package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command UpdatePrincipalCommand: updates a principal in the in-memory RsaStore. */
public class UpdatePrincipalCommand extends com.rsa.command.Command
{
    private com.rsa.admin.data.UpdatePrincipalDTO principalModification;
    public void setPrincipalModification(com.rsa.admin.data.UpdatePrincipalDTO v) { principalModification = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        java.util.Map<String, Object> r = s.require(s.principals, principalModification.getGuid());
        for (com.rsa.admin.data.ModificationDTO m : principalModification.getModifications()) s.modify(r, m.getName(), m.getOperation(), m.getValues());
        r.put("lastModifiedOn", java.util.Calendar.getInstance());
    }
}
