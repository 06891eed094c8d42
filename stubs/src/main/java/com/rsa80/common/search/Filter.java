package com.rsa80.common.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Stand-in for the vendor search filter: one attribute compared equal (ignoring case) or by prefix. */
public class Filter
{
    private Simple comp;
    boolean prefix;

    public void setComp(Simple comp) { this.comp = comp; }

    /** The records matching this filter, at most limit of them (0: all). */
    public List<Map<String, Object>> select(Collection<Map<String, Object>> records, int limit)
    {
        String attr = comp.getAttr().equalsIgnoreCase("LOGINUID") ? "userID" : comp.getAttr().toLowerCase();
        String value = comp.getValue() == null ? "" : comp.getValue().replace("*", "").toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : records)
        {
            String s = String.valueOf(r.get(attr)).toLowerCase();
            if ((prefix ? s.startsWith(value) : s.equals(value)) && (limit <= 0 || found.size() < limit))
                found.add(r);
        }
        return found;
    }
}
