// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoField {
    final JCoRecord record;
    final String name;

    JCoField(JCoRecord record, String name) { this.record = record; this.name = name; }

    public String getName() { return name; }

    public Object getValue() { return record.getValue(name); }

    public String getString() { return record.getString(name); }

    public void setValue(Object value) { record.setValue(name, value); }

    /**
     * Every non-record field reports CHAR, where JCo gives the field's own type, such as DATE or
     * INT.
     */
    public String getTypeAsString() {
        Object v = record.current().get(name);
        return v instanceof JCoTable ? "TABLE" : v instanceof JCoStructure ? "STRUCTURE" : "CHAR";
    }

    public boolean isStructure() { return record.current().get(name) instanceof JCoStructure; }

    public boolean isTable() { return record.current().get(name) instanceof JCoTable; }

    public JCoStructure getStructure() { return record.getStructure(name); }

    public JCoTable getTable() { return record.getTable(name); }
}
