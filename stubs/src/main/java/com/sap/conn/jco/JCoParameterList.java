// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

import java.util.*;

public class JCoParameterList extends JCoRecord {
    private final Map<String, Object> values = new HashMap<>();
    final Set<String> inactive = new HashSet<>();

    Map<String, Object> current() { return values; }

    public void setActive(String name, boolean active) { if (active) inactive.remove(name); else inactive.add(name); }

    public JCoParameterFieldIterator getParameterFieldIterator() { return new JCoParameterFieldIterator(this); }
}
