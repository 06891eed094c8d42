package com.rsa80.authmgr.admin.tokenmgt.data;

import java.util.Calendar;

/** Stand-in for the vendor admin API bean ListTokenDTO: plain properties (stored by standin.rsa.RsaStore). */
public class ListTokenDTO
{
    private String guid;
    private String serialNumber;
    private int tokenType;
    private Calendar expirationDate;
    private boolean enable;
    public String getGuid() { return guid; }
    public void setGuid(String v) { guid = v; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String v) { serialNumber = v; }
    public int getTokenType() { return tokenType; }
    public Calendar getExpirationDate() { return expirationDate; }
    public boolean isEnable() { return enable; }
}

