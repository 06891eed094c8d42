/* Stand-in for the generated Axis service interface of the site's Permissions web service (not served). */
package branobex.connector.sharepoint.webservices.permissions;

public interface Permissions extends javax.xml.rpc.Service {
}
