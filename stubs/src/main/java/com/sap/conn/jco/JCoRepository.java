// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoRepository {
    private final InMemorySapSystem system;

    JCoRepository(InMemorySapSystem system) { this.system = system; }

    public JCoFunction getFunction(String name) throws JCoException { return system.newFunction(name); }
}
