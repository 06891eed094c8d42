package com.rsa80.admin;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchGroupsIterativeCommand: pages through groups in the in-memory RsaStore. */
public class SearchGroupsIterativeCommand extends com.rsa80.command.Command
{
    private com.rsa80.common.search.Filter filter;
    public void setFilter(com.rsa80.common.search.Filter v) { filter = v; }
    private int limit;
    public void setLimit(int v) { limit = v; }
    private boolean searchSubDomains;
    public void setSearchSubDomains(boolean v) { searchSubDomains = v; }
    private String searchContextId;
    public String getSearchContextId() { return searchContextId; }
    public void setSearchContextId(String v) { searchContextId = v; }
    private com.rsa80.admin.data.GroupDTO[] groups;
    public com.rsa80.admin.data.GroupDTO[] getGroups() { return groups; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        if (searchContextId == null) {
            searchContextId = RsaStore.newGuid();
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (java.util.Map<String, Object> r : filter.select(s.groups.values(), 0)) ids.add((String) r.get("guid"));
            s.searches.put(searchContextId, ids);
        }
        java.util.List<String> ids = s.searches.get(searchContextId);
        if (ids == null) throw new com.rsa80.command.exception.InvalidArgumentException("No search " + searchContextId);
        java.util.List<java.util.Map<String, Object>> page = new java.util.ArrayList<>();
        while (!ids.isEmpty() && (limit <= 0 || page.size() < limit)) {
            java.util.Map<String, Object> r = s.groups.get(ids.remove(0));
            if (r != null) page.add(r);
        }
        groups = s.dtos(page, com.rsa80.admin.data.GroupDTO.class);
    }
}
