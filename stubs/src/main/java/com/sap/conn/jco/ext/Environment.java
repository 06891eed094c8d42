// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco.ext;

public class Environment {
    private static DestinationDataProvider provider;

    public static void registerDestinationDataProvider(DestinationDataProvider p) {
        if (provider != null) throw new IllegalStateException("DestinationDataProvider already registered");
        provider = p;
        if (p.supportsEvents())
            p.setDestinationDataEventListener(new DestinationDataEventListener() {
                public void deleted(String name) { com.sap.conn.jco.JCoDestinationManager.forget(name); }

                public void updated(String name) { com.sap.conn.jco.JCoDestinationManager.forget(name); }
            });
    }

    public static DestinationDataProvider getProvider() { return provider; }
}
