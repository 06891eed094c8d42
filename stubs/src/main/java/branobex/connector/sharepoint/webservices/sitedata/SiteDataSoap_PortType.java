/* Stand-in for the generated Axis port type of the site's SiteData web service (not served); no operation of it is called. */
package branobex.connector.sharepoint.webservices.sitedata;

public interface SiteDataSoap_PortType extends java.rmi.Remote {
}
