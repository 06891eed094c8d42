package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchGroupsCommand: searches groups in the in-memory RsaStore. */
public class SearchGroupsCommand extends com.rsa82.command.Command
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
    private com.rsa82.admin.data.GroupDTO[] groups;
    public com.rsa82.admin.data.GroupDTO[] getGroups() { return groups; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        groups = s.dtos(filter.select(s.groups.values(), limit), com.rsa82.admin.data.GroupDTO.class);
    }
}
