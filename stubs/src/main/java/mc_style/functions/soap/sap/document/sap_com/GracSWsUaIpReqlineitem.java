// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. The fields set go into the request as child elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsUaIpReqlineitem extends GrcBean {

	public void setItemName(functions.rfc.sap.document.sap_com.String value) {
		set("ItemName", value);
	}

	public void setConnector(functions.rfc.sap.document.sap_com.String value) {
		set("Connector", value);
	}

	public void setProvItemType(functions.rfc.sap.document.sap_com.String value) {
		set("ProvItemType", value);
	}

	public void setProvType(functions.rfc.sap.document.sap_com.String value) {
		set("ProvType", value);
	}

	public void setProvStatus(functions.rfc.sap.document.sap_com.String value) {
		set("ProvStatus", value);
	}

	public void setAssignmentType(functions.rfc.sap.document.sap_com.String value) {
		set("AssignmentType", value);
	}

	public void setProvAction(functions.rfc.sap.document.sap_com.String value) {
		set("ProvAction", value);
	}

	public void setRoleType(functions.rfc.sap.document.sap_com.String value) {
		set("RoleType", value);
	}

	public void setValidFrom(functions.rfc.sap.document.sap_com.String value) {
		set("ValidFrom", value);
	}

	public void setValidTo(functions.rfc.sap.document.sap_com.String value) {
		set("ValidTo", value);
	}

	public void setFfOwner(functions.rfc.sap.document.sap_com.String value) {
		set("FfOwner", value);
	}

	public void setComments(functions.rfc.sap.document.sap_com.String value) {
		set("Comments", value);
	}
}
