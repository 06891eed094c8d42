package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LookupIdentitySourceCommand: reads the identity source in the in-memory RsaStore. */
public class LookupIdentitySourceCommand extends com.rsa.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa.admin.data.IdentitySourceDTO identitySource;
    public com.rsa.admin.data.IdentitySourceDTO getIdentitySource() { return identitySource; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        if (!s.source().get("guid").equals(guid)) throw new com.rsa.command.exception.DataNotFoundException("No identity source " + guid, guid);
        identitySource = s.dto(s.source(), com.rsa.admin.data.IdentitySourceDTO.class);
    }
}
