// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. The fields set go into the request as child elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsUaIpPrameterList extends GrcBean {

	public void setParameter(functions.rfc.sap.document.sap_com.String value) {
		set("Parameter", value);
	}

	public void setParameterValue(functions.rfc.sap.document.sap_com.String value) {
		set("ParameterValue", value);
	}

	public void setParameterDesc(functions.rfc.sap.document.sap_com.String value) {
		set("ParameterDesc", value);
	}
}
