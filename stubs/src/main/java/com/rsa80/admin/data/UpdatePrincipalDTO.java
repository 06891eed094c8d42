package com.rsa80.admin.data;

/** Stand-in for the vendor admin API bean UpdatePrincipalDTO: plain properties (stored by standin.rsa.RsaStore). */
public class UpdatePrincipalDTO
{
    private String guid;
    private int rowVersion;
    private ModificationDTO[] modifications;
    public String getGuid() { return guid; }
    public void setGuid(String v) { guid = v; }
    public int getRowVersion() { return rowVersion; }
    public void setRowVersion(int v) { rowVersion = v; }
    public ModificationDTO[] getModifications() { return modifications; }
    public void setModifications(ModificationDTO[] v) { modifications = v; }
}

