// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

import java.util.*;

public class JCoTable extends JCoRecord {
    final List<Map<String, Object>> rows = new ArrayList<>();
    private int row = -1;

    JCoTable(Collection<String> columns) { names.addAll(columns); }

    Map<String, Object> current() {
        if (row < 0 || row >= rows.size()) throw new IndexOutOfBoundsException("No current row in table");
        return rows.get(row);
    }

    public int getNumRows() { return rows.size(); }

    public boolean isEmpty() { return rows.isEmpty(); }

    public void setRow(int i) { row = i; }

    public boolean firstRow() { row = 0; return !rows.isEmpty(); }

    public boolean nextRow() { if (row + 1 >= rows.size()) return false; row++; return true; }

    /**
     * Every column starts as an empty string here, whatever its type, whereas JCo sets each field
     * to its type's initial value.
     */
    public void appendRow() {
        Map<String, Object> r = new HashMap<>();
        for (String n : names) r.put(n, "");
        rows.add(r);
        row = rows.size() - 1;
    }

    public void clear() { rows.clear(); row = -1; }

    public JCoRecordFieldIterator getRecordFieldIterator() { return new JCoRecordFieldIterator(rows.isEmpty() ? new JCoStructure(names) : this); }
}
