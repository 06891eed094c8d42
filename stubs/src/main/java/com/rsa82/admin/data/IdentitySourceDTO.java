package com.rsa82.admin.data;

/** Stand-in for the vendor admin API bean IdentitySourceDTO: plain properties (stored by standin.rsa.RsaStore). */
public class IdentitySourceDTO
{
    private String guid;
    private String name;
    private boolean readOnly;
    public String getGuid() { return guid; }
    public void setGuid(String v) { guid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public boolean isReadOnly() { return readOnly; }
}

