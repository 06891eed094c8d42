// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {
    void deleted(String destinationName);

    void updated(String destinationName);
}
