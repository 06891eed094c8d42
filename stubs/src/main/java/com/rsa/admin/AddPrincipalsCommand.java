package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command AddPrincipalsCommand: adds principals in the in-memory RsaStore. */
public class AddPrincipalsCommand extends com.rsa.command.Command
{
    private com.rsa.admin.data.PrincipalDTO[] principals;
    public com.rsa.admin.data.PrincipalDTO[] getPrincipals() { return principals; }
    public void setPrincipals(com.rsa.admin.data.PrincipalDTO[] v) { principals = v; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        for (int i = 0; i < principals.length; i++) {
            if (s.findBy(s.principals, "userID", principals[i].getUserID()) != null) throw new com.rsa.command.exception.DuplicateDataException("Principal exists: " + principals[i].getUserID());
            java.util.Map<String, Object> r = s.record(principals[i]);
            r.put("guid", RsaStore.newGuid());
            r.put("lastModifiedOn", java.util.Calendar.getInstance());
            s.principals.put((String) r.get("guid"), r);
            principals[i] = s.dto(r, com.rsa.admin.data.PrincipalDTO.class);
        }
    }
}
