package com.rsa82.admin.data;

/** Stand-in for the vendor admin API bean AttributeDTO: plain properties (stored by standin.rsa.RsaStore). */
public class AttributeDTO
{
    private String name;
    private Object[] values;
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public Object[] getValues() { return values; }
    public void setValues(Object[] v) { values = v; }
}

