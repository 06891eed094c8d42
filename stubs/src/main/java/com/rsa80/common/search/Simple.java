package com.rsa80.common.search;

/** Stand-in for the vendor admin API bean Simple: plain properties (stored by standin.rsa.RsaStore). */
public class Simple
{
    private boolean core;
    private Equal type;
    private String attr;
    private String value;
    public void setCore(boolean v) { core = v; }
    public void setType(Equal v) { type = v; }
    public String getAttr() { return attr; }
    public void setAttr(String v) { attr = v; }
    public String getValue() { return value; }
    public void setValue(String v) { value = v; }
}

