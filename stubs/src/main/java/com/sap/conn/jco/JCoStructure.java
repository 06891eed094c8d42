// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

import java.util.*;

public class JCoStructure extends JCoRecord {
    private final Map<String, Object> values = new HashMap<>();

    JCoStructure(Collection<String> fields) { for (String f : fields) define(f, ""); }

    Map<String, Object> current() { return values; }
}
