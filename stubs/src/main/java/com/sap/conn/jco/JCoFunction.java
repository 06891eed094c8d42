// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

public class JCoFunction {
    final String name;
    final JCoParameterList imports = new JCoParameterList(), exports = new JCoParameterList(), tables = new JCoParameterList();

    JCoFunction(String name) { this.name = name; }

    public String getName() { return name; }

    public JCoParameterList getImportParameterList() { return imports; }

    public JCoParameterList getExportParameterList() { return exports; }

    public JCoParameterList getTableParameterList() { return tables; }

    public void execute(JCoDestination destination) throws JCoException { destination.system().execute(this); }
}
