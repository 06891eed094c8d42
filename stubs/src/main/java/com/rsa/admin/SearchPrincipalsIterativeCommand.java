package com.rsa.admin;

import com.rsa.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchPrincipalsIterativeCommand: pages through principals in the in-memory RsaStore. */
public class SearchPrincipalsIterativeCommand extends com.rsa.command.Command
{
    private com.rsa.common.search.Filter filter;
    public void setFilter(com.rsa.common.search.Filter v) { filter = v; }
    private int limit;
    public void setLimit(int v) { limit = v; }
    private boolean searchSubDomains;
    public void setSearchSubDomains(boolean v) { searchSubDomains = v; }
    private String[] attributeMask;
    public void setAttributeMask(String[] v) { attributeMask = v; }
    private String searchContextId;
    public String getSearchContextId() { return searchContextId; }
    public void setSearchContextId(String v) { searchContextId = v; }
    private com.rsa.admin.data.PrincipalDTO[] principals;
    public com.rsa.admin.data.PrincipalDTO[] getPrincipals() { return principals; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        if (searchContextId == null) {
            searchContextId = RsaStore.newGuid();
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (java.util.Map<String, Object> r : filter.select(s.principals.values(), 0)) ids.add((String) r.get("guid"));
            s.searches.put(searchContextId, ids);
        }
        java.util.List<String> ids = s.searches.get(searchContextId);
        if (ids == null) throw new com.rsa.command.exception.InvalidArgumentException("No search " + searchContextId);
        java.util.List<java.util.Map<String, Object>> page = new java.util.ArrayList<>();
        while (!ids.isEmpty() && (limit <= 0 || page.size() < limit)) {
            java.util.Map<String, Object> r = s.principals.get(ids.remove(0));
            if (r != null) page.add(r);
        }
        principals = s.dtos(page, com.rsa.admin.data.PrincipalDTO.class);
    }
}
