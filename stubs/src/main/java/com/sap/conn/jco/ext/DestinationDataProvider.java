// Stand-in for SAP Java Connector (JCo 3) type of the same name; records live in memory (see InMemorySapSystem).
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
    String JCO_ASHOST = "jco.client.ashost", JCO_SYSNR = "jco.client.sysnr", JCO_CLIENT = "jco.client.client",
        JCO_USER = "jco.client.user", JCO_PASSWD = "jco.client.passwd", JCO_LANG = "jco.client.lang",
        JCO_SAPROUTER = "jco.client.saprouter", JCO_X509CERT = "jco.client.x509cert";

    Properties getDestinationProperties(String destinationName);

    void setDestinationDataEventListener(DestinationDataEventListener listener);

    boolean supportsEvents();
}
