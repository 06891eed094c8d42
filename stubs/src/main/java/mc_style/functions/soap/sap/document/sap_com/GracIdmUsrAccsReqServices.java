// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. The fields set go into the request as child elements (GrcBean).
package mc_style.functions.soap.sap.document.sap_com;

public class GracIdmUsrAccsReqServices extends GrcBean {

	public void setLanguage(functions.rfc.sap.document.sap_com.String value) {
		set("Language", value);
	}

	public void setRequestHeaderData(GracSWsReqhdr value) {
		set("RequestHeaderData", value);
	}

	public void setParameter(GracTWsUaIpPrameterList value) {
		set("Parameter", value);
	}

	public void setCustomFieldsVal(GracTWsUaIpCustfldVal value) {
		set("CustomFieldsVal", value);
	}

	public void setUserGroup(GracTWsUaIpUserGroup value) {
		set("UserGroup", value);
	}

	public void setRequestedLineItem(GracTWsUaIpReqlineitem value) {
		set("RequestedLineItem", value);
	}

	public void setUserInfo(GracTWsUserInfo value) {
		set("UserInfo", value);
	}
}
