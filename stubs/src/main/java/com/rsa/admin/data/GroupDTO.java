package com.rsa.admin.data;

/** Stand-in for the vendor admin API bean GroupDTO: plain properties (stored by standin.rsa.RsaStore). */
public class GroupDTO
{
    private String guid;
    private String name;
    private String description;
    private String securityDomainGuid;
    private String identitySourceGuid;
    private int rowVersion;
    public String getGuid() { return guid; }
    public void setGuid(String v) { guid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getSecurityDomainGuid() { return securityDomainGuid; }
    public void setSecurityDomainGuid(String v) { securityDomainGuid = v; }
    public String getIdentitySourceGuid() { return identitySourceGuid; }
    public void setIdentitySourceGuid(String v) { identitySourceGuid = v; }
    public int getRowVersion() { return rowVersion; }
    public void setRowVersion(int v) { rowVersion = v; }
}

