// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. The fields set go into the request as child elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsSimulation extends GrcBean {

	public void setConnector(functions.rfc.sap.document.sap_com.String value) {
		set("Connector", value);
	}

	public void setSimuobtype(functions.rfc.sap.document.sap_com.String value) {
		set("Simuobtype", value);
	}

	public void setExcludesimu(functions.rfc.sap.document.sap_com.Char1 value) {
		set("Excludesimu", value);
	}

	public void setSimuobjidLst(GracTSimobjLst value) {
		set("SimuobjidLst", value);
	}
}
