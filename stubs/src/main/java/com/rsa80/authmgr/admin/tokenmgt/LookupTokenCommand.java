package com.rsa80.authmgr.admin.tokenmgt;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LookupTokenCommand: reads a token by serial number in the in-memory RsaStore. */
public class LookupTokenCommand extends com.rsa80.command.Command
{
    private String serialNumber;
    public void setSerialNumber(String v) { serialNumber = v; }
    private com.rsa80.authmgr.admin.tokenmgt.data.TokenDTO token;
    public com.rsa80.authmgr.admin.tokenmgt.data.TokenDTO getToken() { return token; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        java.util.Map<String, Object> t = s.findBy(s.tokens, "serialNumber", serialNumber);
        if (t == null) throw new com.rsa80.command.exception.DataNotFoundException("No token " + serialNumber, serialNumber);
        token = s.dto(t, com.rsa80.authmgr.admin.tokenmgt.data.TokenDTO.class);
    }
}
