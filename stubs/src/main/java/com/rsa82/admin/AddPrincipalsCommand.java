package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command AddPrincipalsCommand: adds principals in the in-memory RsaStore. */
public class AddPrincipalsCommand extends com.rsa82.command.Command
{
    private com.rsa82.admin.data.PrincipalDTO[] principals;
    public com.rsa82.admin.data.PrincipalDTO[] getPrincipals() { return principals; }
    public void setPrincipals(com.rsa82.admin.data.PrincipalDTO[] v) { principals = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (int i = 0; i < principals.length; i++) {
            if (s.findBy(s.principals, "userID", principals[i].getUserID()) != null) throw new com.rsa82.command.exception.DuplicateDataException("Principal exists: " + principals[i].getUserID());
            java.util.Map<String, Object> r = s.record(principals[i]);
            r.put("guid", RsaStore.newGuid());
            r.put("lastModifiedOn", java.util.Calendar.getInstance());
            s.principals.put((String) r.get("guid"), r);
            principals[i] = s.dto(r, com.rsa82.admin.data.PrincipalDTO.class);
        }
    }
}
