package com.rsa.admin.data;

/** Stand-in for the vendor admin API bean ModificationDTO: plain properties (stored by standin.rsa.RsaStore). */
public class ModificationDTO
{
    private String name;
    private int operation;
    private Object[] values;
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public int getOperation() { return operation; }
    public void setOperation(int v) { operation = v; }
    public Object[] getValues() { return values; }
    public void setValues(Object[] v) { values = v; }
}

