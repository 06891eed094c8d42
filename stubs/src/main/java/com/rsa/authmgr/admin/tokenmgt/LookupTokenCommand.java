package com.rsa.authmgr.admin.tokenmgt;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LookupTokenCommand: reads a token by serial number in the in-memory RsaStore. */
public class LookupTokenCommand extends com.rsa.command.Command
{
    private String serialNumber;
    public void setSerialNumber(String v) { serialNumber = v; }
    private com.rsa.authmgr.admin.tokenmgt.data.TokenDTO token;
    public com.rsa.authmgr.admin.tokenmgt.data.TokenDTO getToken() { return token; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        java.util.Map<String, Object> t = s.findBy(s.tokens, "serialNumber", serialNumber);
        if (t == null) throw new com.rsa.command.exception.DataNotFoundException("No token " + serialNumber, serialNumber);
        token = s.dto(t, com.rsa.authmgr.admin.tokenmgt.data.TokenDTO.class);
    }
}
