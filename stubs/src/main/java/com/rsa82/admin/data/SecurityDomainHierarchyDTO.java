package com.rsa82.admin.data;

/** Stand-in for the vendor admin API bean SecurityDomainHierarchyDTO: plain properties (stored by standin.rsa.RsaStore). */
public class SecurityDomainHierarchyDTO
{
    private String guid;
    private String name;
    private SecurityDomainHierarchyDTO[] children;
    public String getGuid() { return guid; }
    public void setGuid(String v) { guid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public SecurityDomainHierarchyDTO[] getChildren() { return children; }
}

