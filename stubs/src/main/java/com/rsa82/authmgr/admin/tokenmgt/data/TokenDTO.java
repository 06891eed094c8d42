package com.rsa82.authmgr.admin.tokenmgt.data;

/** Stand-in for the vendor admin API bean TokenDTO: plain properties (stored by standin.rsa.RsaStore). */
public class TokenDTO
{
    private String id;
    private String serialNumber;
    private boolean tokenEnabled;
    private String pin;
    private String assignedUserGuid;
    public String getId() { return id; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String v) { serialNumber = v; }
    public boolean isTokenEnabled() { return tokenEnabled; }
    public void setPin(String v) { pin = v; }
}

