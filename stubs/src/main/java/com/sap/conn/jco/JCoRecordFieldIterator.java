// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoRecordFieldIterator {
    private final JCoRecord record;
    private int i;

    JCoRecordFieldIterator(JCoRecord record) { this.record = record; }

    public boolean hasNextField() { return i < record.names.size(); }

    public JCoRecordField nextRecordField() { return new JCoRecordField(record, record.names.get(i++)); }
}
