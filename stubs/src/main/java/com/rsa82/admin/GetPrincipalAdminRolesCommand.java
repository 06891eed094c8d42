package com.rsa82.admin;

import com.rsa82.command.CommandException;
import standin.rsa.RsaStore;

/** Stand-in for the vendor admin API command GetPrincipalAdminRolesCommand: lists the admin roles of a principal in the in-memory RsaStore. */
public class GetPrincipalAdminRolesCommand extends com.rsa82.command.Command
{
    private String guid;
    public void setGuid(String v) { guid = v; }
    private com.rsa82.admin.data.AdminRoleDTO[] adminRoles;
    public com.rsa82.admin.data.AdminRoleDTO[] getAdminRoles() { return adminRoles; }

    @Override
    public void execute(RsaStore s, String sessionId) throws CommandException
    {
        adminRoles = s.dtos(s.linked(s.roles, s.require(s.principals, guid), "roles"), com.rsa82.admin.data.AdminRoleDTO.class);
    }
}
