/* Stand-in for the generated Axis stub of the site's SiteData web service (not served); no operation of it is called. */
package branobex.connector.sharepoint.webservices.sitedata;

public class SiteDataSoap12Stub extends org.apache.axis.client.Stub implements SiteDataSoap_PortType {

    public SiteDataSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }
}
