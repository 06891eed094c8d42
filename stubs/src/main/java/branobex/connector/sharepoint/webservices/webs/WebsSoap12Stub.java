/* Stand-in for the generated Axis stub of the site's Webs web service (not served); no operation of it is called. */
package branobex.connector.sharepoint.webservices.webs;

public class WebsSoap12Stub extends org.apache.axis.client.Stub implements WebsSoap_PortType {

    public WebsSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }
}
