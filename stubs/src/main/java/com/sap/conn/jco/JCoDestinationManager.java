// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco;

import java.util.*;
import com.sap.conn.jco.ext.Environment;

public class JCoDestinationManager {
    private static final Map<String, JCoDestination> destinations = new HashMap<>();

    public static synchronized JCoDestination getDestination(String name) throws JCoException {
        JCoDestination d = destinations.get(name);
        if (d != null) return d;
        Properties props = Environment.getProvider() == null ? null : Environment.getProvider().getDestinationProperties(name);
        // With no registered provider this stub throws, whereas JCo reads a properties file named
        // after the destination instead.
        if (props == null)
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + name + " does not exist");
        d = new JCoDestination(props);
        destinations.put(name, d);
        return d;
    }

    public static synchronized void forget(String name) { destinations.remove(name); }
}
