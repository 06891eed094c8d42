// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoFieldIterator {
    private final JCoRecord record;
    private int i;

    JCoFieldIterator(JCoRecord record) { this.record = record; }

    public boolean hasNextField() { return i < record.names.size(); }

    public JCoField nextField() { return new JCoField(record, record.names.get(i++)); }
}
