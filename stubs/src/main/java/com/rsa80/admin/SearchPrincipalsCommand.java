package com.rsa80.admin;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchPrincipalsCommand: searches principals in the in-memory RsaStore. */
public class SearchPrincipalsCommand extends com.rsa80.command.Command
{
    private com.rsa80.common.search.Filter filter;
    public void setFilter(com.rsa80.common.search.Filter v) { filter = v; }
    private int limit;
    public void setLimit(int v) { limit = v; }
    private boolean searchSubDomains;
    public void setSearchSubDomains(boolean v) { searchSubDomains = v; }
    private com.rsa80.admin.data.PrincipalDTO[] principals;
    public com.rsa80.admin.data.PrincipalDTO[] getPrincipals() { return principals; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        principals = s.dtos(filter.select(s.principals.values(), limit), com.rsa80.admin.data.PrincipalDTO.class);
    }
}
