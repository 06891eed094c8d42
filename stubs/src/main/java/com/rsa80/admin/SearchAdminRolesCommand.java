package com.rsa80.admin;

import com.rsa80.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command SearchAdminRolesCommand: searches admin roles in the in-memory RsaStore. */
public class SearchAdminRolesCommand extends com.rsa80.command.Command
{
    private com.rsa80.common.search.Filter filter;
    public void setFilter(com.rsa80.common.search.Filter v) { filter = v; }
    private int limit;
    public void setLimit(int v) { limit = v; }
    private com.rsa80.admin.data.AdminRoleDTO[] adminRoles;
    public com.rsa80.admin.data.AdminRoleDTO[] getAdminRoles() { return adminRoles; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        adminRoles = s.dtos(filter.select(s.roles.values(), limit), com.rsa80.admin.data.AdminRoleDTO.class);
    }
}
