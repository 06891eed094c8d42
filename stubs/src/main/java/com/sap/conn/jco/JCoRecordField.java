// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoRecordField extends JCoField {
    JCoRecordField(JCoRecord record, String name) { super(record, name); }
}
