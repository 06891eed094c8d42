package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LookupPrincipalCommand: reads a principal in the in-memory RsaStore. */
public class LookupPrincipalCommand extends com.rsa.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa.admin.data.PrincipalDTO principal;
    public com.rsa.admin.data.PrincipalDTO getPrincipal() { return principal; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        principal = s.dto(s.require(s.principals, guid), com.rsa.admin.data.PrincipalDTO.class);
    }
}
