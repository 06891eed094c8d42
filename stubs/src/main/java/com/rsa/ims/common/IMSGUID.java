package com.rsa.ims.common;

/** Stand-in for the vendor admin API bean IMSGUID: plain properties (stored by standin.rsa.RsaStore). */
public class IMSGUID
{
    private String value;
    public String getValue() { return value; }
    public void setValue(String v) { value = v; }
}

