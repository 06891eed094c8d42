// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. A table: its rows go into the request as "item" elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracTWsUaIpUserGroup extends GrcBean {

	public void addItem(GracSWsUaIpUserGroup item) {
		add(item);
	}
}
