package com.rsa82.common.search;

/** Stand-in for the vendor search API's filter factory. */
public class FilterHelper
{
    public static Filter equal(String attr, String value)
    {
        Simple s = new Simple();
        s.setType(new Equal());
        s.setAttr(attr);
        s.setValue(value);
        Filter f = new Filter();
        f.setComp(s);
        return f;
    }

    public static Filter startsWith(String attr, String value)
    {
        Filter f = equal(attr, value);
        f.prefix = true;
        return f;
    }
}
