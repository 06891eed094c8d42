/* Stand-in for the generated Axis service locator of the site's Webs web service (not served): the called members. */
package branobex.connector.sharepoint.webservices.webs;

public class WebsLocator extends org.apache.axis.client.Service {

    public WebsLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public WebsSoap_PortType getWebsSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new WebsSoap12Stub(portAddress, this);
    }
}
