// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. The fields set go into the request as child elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracIdmInboundAuditLogs extends GrcBean {

	public void setRequestNumber(functions.rfc.sap.document.sap_com.String value) {
		set("RequestNumber", value);
	}
}
