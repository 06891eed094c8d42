// Stands in for the class generated (Axis2 ADB) from the GRC risk analysis web service's WSDL; not
// served by any registry. Read from the answer's body element: its MsgReturn.
package mc_style.functions.soap.sap.document.sap_com;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class GracIdmRiskWoutNoServicesResponse {

	private final GracSWsApiMessage msgReturn;

	GracIdmRiskWoutNoServicesResponse(OMElement answer) {
		OMElement e = answer.getFirstChildWithName(new QName("MsgReturn"));
		msgReturn = e == null ? null : new GracSWsApiMessage(e);
	}

	public GracSWsApiMessage getMsgReturn() {
		return msgReturn;
	}
}
