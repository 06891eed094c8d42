// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoParameterFieldIterator {
    private final JCoRecord record;
    private int i;

    JCoParameterFieldIterator(JCoRecord record) { this.record = record; }

    public boolean hasNextField() { return i < record.names.size(); }

    public JCoParameterField nextParameterField() { return new JCoParameterField(record, record.names.get(i++)); }
}
