/* Stand-in for the generated Axis port type of the site's Search service (not served): the called operation. */
package branobex.connector.sharepoint.webservices.search;

public interface QueryServiceSoap_PortType extends java.rmi.Remote {
    String query(String queryXml) throws java.rmi.RemoteException;
}
