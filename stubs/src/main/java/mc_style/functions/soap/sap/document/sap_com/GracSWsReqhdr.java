// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. The fields set go into the request as child elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsReqhdr extends GrcBean {

	public void setReqtype(functions.rfc.sap.document.sap_com.String value) {
		set("Reqtype", value);
	}

	public void setPriority(functions.rfc.sap.document.sap_com.String value) {
		set("Priority", value);
	}

	public void setReqInitSystem(functions.rfc.sap.document.sap_com.String value) {
		set("ReqInitSystem", value);
	}

	public void setRequestorid(functions.rfc.sap.document.sap_com.String value) {
		set("Requestorid", value);
	}

	public void setEmail(functions.rfc.sap.document.sap_com.String value) {
		set("Email", value);
	}

	public void setRequestReason(functions.rfc.sap.document.sap_com.String value) {
		set("RequestReason", value);
	}

	public void setReqDueDate(functions.rfc.sap.document.sap_com.String value) {
		set("ReqDueDate", value);
	}

	public void setFuncarea(functions.rfc.sap.document.sap_com.String value) {
		set("Funcarea", value);
	}

	public void setBproc(functions.rfc.sap.document.sap_com.String value) {
		set("Bproc", value);
	}
}
