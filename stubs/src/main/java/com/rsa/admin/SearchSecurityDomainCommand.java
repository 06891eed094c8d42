package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchSecurityDomainCommand: searches security domains in the in-memory RsaStore. */
public class SearchSecurityDomainCommand extends com.rsa.command.Command
{
    private com.rsa.common.search.Filter filter;
    public void setFilter(com.rsa.common.search.Filter v) { filter = v; }
    private int limit;
    public void setLimit(int v) { limit = v; }
    private String searchBase;
    public void setSearchBase(String v) { searchBase = v; }
    private String searchScope;
    public void setSearchScope(String v) { searchScope = v; }
    private com.rsa.admin.data.SecurityDomainDTO[] securityDomains;
    public com.rsa.admin.data.SecurityDomainDTO[] getSecurityDomains() { return securityDomains; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        securityDomains = s.dtos(filter.select(java.util.List.of(s.domain()), limit), com.rsa.admin.data.SecurityDomainDTO.class);
    }
}
