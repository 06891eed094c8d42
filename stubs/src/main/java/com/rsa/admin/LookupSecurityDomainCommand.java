package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command LookupSecurityDomainCommand: reads the security domain in the in-memory RsaStore. */
public class LookupSecurityDomainCommand extends com.rsa.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa.admin.data.SecurityDomainDTO securityDomain;
    public com.rsa.admin.data.SecurityDomainDTO getSecurityDomain() { return securityDomain; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        if (!s.domain().get("guid").equals(guid)) throw new com.rsa.command.exception.DataNotFoundException("No security domain " + guid, guid);
        securityDomain = s.dto(s.domain(), com.rsa.admin.data.SecurityDomainDTO.class);
    }
}
