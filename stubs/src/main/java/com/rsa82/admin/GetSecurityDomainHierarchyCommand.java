package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command GetSecurityDomainHierarchyCommand: returns the (single-level) domain hierarchy in the in-memory RsaStore. */
public class GetSecurityDomainHierarchyCommand extends com.rsa82.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa82.admin.data.SecurityDomainHierarchyDTO domainHierarchy;
    public com.rsa82.admin.data.SecurityDomainHierarchyDTO getDomainHierarchy() { return domainHierarchy; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        domainHierarchy = s.dto(s.domain(), com.rsa82.admin.data.SecurityDomainHierarchyDTO.class);
    }
}
