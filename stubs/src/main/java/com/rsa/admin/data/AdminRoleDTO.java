package com.rsa.admin.data;

/** Stand-in for the vendor admin API bean AdminRoleDTO: plain properties (stored by standin.rsa.RsaStore). */
public class AdminRoleDTO extends AdminRoleDTOBase
{
}

