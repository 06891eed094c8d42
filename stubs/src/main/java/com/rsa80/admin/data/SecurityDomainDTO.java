package com.rsa80.admin.data;

/** Stand-in for the vendor admin API bean SecurityDomainDTO: plain properties (stored by standin.rsa.RsaStore). */
public class SecurityDomainDTO
{
    private String guid;
    private String name;
    public String getGuid() { return guid; }
    public void setGuid(String v) { guid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
}

