/* Stand-in for the generated Axis port type of the site's Webs web service (not served); no operation of it is called. */
package branobex.connector.sharepoint.webservices.webs;

public interface WebsSoap_PortType extends java.rmi.Remote {
}
