/* Stand-in for the generated Axis stub PermissionsSoap_BindingStub of the site's Permissions web service (not served); no operation of it is called. */
package branobex.connector.sharepoint.webservices.permissions;

public class PermissionsSoap_BindingStub extends org.apache.axis.client.Stub implements PermissionsSoap_PortType {

    public PermissionsSoap_BindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }
}
