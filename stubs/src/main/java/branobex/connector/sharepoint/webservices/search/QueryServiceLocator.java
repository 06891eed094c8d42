/* Stand-in for the generated Axis service locator of the site's QueryService web service (not served): the called members. */
package branobex.connector.sharepoint.webservices.search;

public class QueryServiceLocator extends org.apache.axis.client.Service {

    public QueryServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public QueryServiceSoap_PortType getQueryServiceSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new QueryServiceSoap12Stub(portAddress, this);
    }
}
