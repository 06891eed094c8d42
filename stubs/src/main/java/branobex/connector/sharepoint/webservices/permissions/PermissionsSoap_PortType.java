/* Stand-in for the generated Axis port type of the site's Permissions web service (not served); no operation of it is called. */
package branobex.connector.sharepoint.webservices.permissions;

public interface PermissionsSoap_PortType extends java.rmi.Remote {
}
