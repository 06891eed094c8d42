/* Stand-in for the generated Axis service locator of the site's UserGroup web service (not served): the called members. */
package branobex.connector.sharepoint.webservices.usergroup;

public class UserGroupLocator extends org.apache.axis.client.Service {

    public UserGroupLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public UserGroupSoap_PortType getUserGroupSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        return new UserGroupSoap12Stub(portAddress, this);
    }
}
