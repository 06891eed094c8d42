// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

import java.util.Properties;
import com.sap.conn.jco.ext.DestinationDataProvider;

public class JCoDestination {
    private final Properties props;

    JCoDestination(Properties props) { this.props = props; }

    InMemorySapSystem system() throws JCoException {
        InMemorySapSystem sys = InMemorySapSystem.open(props.getProperty("jco.inmemory.file"));
        sys.logon(props.getProperty(DestinationDataProvider.JCO_USER), props.getProperty(DestinationDataProvider.JCO_PASSWD));
        return sys;
    }

    public void ping() throws JCoException { system(); }

    public JCoRepository getRepository() throws JCoException { return new JCoRepository(system()); }
}
