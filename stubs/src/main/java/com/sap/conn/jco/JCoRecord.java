// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Fields hold untyped strings or nested records with no metadata, so unlike JCo, values are
 * neither converted nor length-checked, and clear empties every scalar.
 */
public abstract class JCoRecord {
    final List<String> names = new ArrayList<>();

    abstract Map<String, Object> current();

    void define(String name, Object initial) { names.add(name); current().put(name, initial); }

    public Object getValue(String name) {
        Object v = current().get(name);
        // Any string shaped like a date or time comes back as a Date, whatever the field's
        // declared use.
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}"))
            try { return new SimpleDateFormat("yyyy-MM-dd").parse((String) v); } catch (Exception e) { }
        if (v instanceof String && ((String) v).matches("\\d{2}:\\d{2}:\\d{2}"))
            try { return new SimpleDateFormat("HH:mm:ss").parse((String) v); } catch (Exception e) { }
        return v;
    }

    public String getString(String name) {
        Object v = current().get(name);
        if (v instanceof Date) return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        return v == null ? "" : v.toString();
    }

    public void setValue(String name, Object value) {
        if (!names.contains(name)) throw new RuntimeException("Field " + name + " not a member of " + this);
        if (value instanceof Date) value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        current().put(name, value == null ? "" : value instanceof String || value instanceof JCoRecord ? value : value.toString());
    }

    public JCoStructure getStructure(String name) { return (JCoStructure) current().get(name); }

    public JCoTable getTable(String name) { return (JCoTable) current().get(name); }

    public int getFieldCount() { return names.size(); }

    public void clear() {
        for (String n : names)
            if (current().get(n) instanceof JCoRecord) ((JCoRecord) current().get(n)).clear();
            else current().put(n, "");
    }

    public JCoRecordFieldIterator getRecordFieldIterator() { return new JCoRecordFieldIterator(this); }

    public JCoFieldIterator getFieldIterator() { return new JCoFieldIterator(this); }

    Map<String, String> strings() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : names) if (!(current().get(n) instanceof JCoRecord)) m.put(n, getString(n));
        return m;
    }
}
