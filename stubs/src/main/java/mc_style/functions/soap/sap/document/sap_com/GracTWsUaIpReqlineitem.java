// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. A table: its rows go into the request as "item" elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracTWsUaIpReqlineitem extends GrcBean {

	public void addItem(GracSWsUaIpReqlineitem item) {
		add(item);
	}
}
