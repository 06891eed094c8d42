package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchPrincipalsCommand: searches principals in the in-memory RsaStore. */
public class SearchPrincipalsCommand extends com.rsa82.command.Command
{
    private com.rsa82.common.search.Filter filter;
    public void setFilter(com.rsa82.common.search.Filter v) { filter = v; }
    private int limit;
    public void setLimit(int v) { limit = v; }
    /**
     * Ignored in this stub; the real command also searches subdomains when this is true.
     */
    private boolean searchSubDomains;
    public void setSearchSubDomains(boolean v) { searchSubDomains = v; }
    private com.rsa82.admin.data.PrincipalDTO[] principals;
    public com.rsa82.admin.data.PrincipalDTO[] getPrincipals() { return principals; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        principals = s.dtos(filter.select(s.principals.values(), limit), com.rsa82.admin.data.PrincipalDTO.class);
    }
}
