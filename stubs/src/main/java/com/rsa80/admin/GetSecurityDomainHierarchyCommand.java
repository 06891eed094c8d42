package com.rsa80.admin;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command GetSecurityDomainHierarchyCommand: returns the (single-level) domain hierarchy in the in-memory RsaStore. */
public class GetSecurityDomainHierarchyCommand extends com.rsa80.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa80.admin.data.SecurityDomainHierarchyDTO domainHierarchy;
    public com.rsa80.admin.data.SecurityDomainHierarchyDTO getDomainHierarchy() { return domainHierarchy; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        domainHierarchy = s.dto(s.domain(), com.rsa80.admin.data.SecurityDomainHierarchyDTO.class);
    }
}
