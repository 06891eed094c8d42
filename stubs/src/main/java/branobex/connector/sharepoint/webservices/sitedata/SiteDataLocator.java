/* Stand-in for the generated Axis service locator of the site's SiteData web service (not served): the called members. */
package branobex.connector.sharepoint.webservices.sitedata;

public class SiteDataLocator extends org.apache.axis.client.Service {

    public SiteDataLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public SiteDataSoap_PortType getSiteDataSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new SiteDataSoap12Stub(portAddress, this);
    }
}
