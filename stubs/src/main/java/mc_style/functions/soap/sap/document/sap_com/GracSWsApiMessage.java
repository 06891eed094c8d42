// Stands in for the class generated (Axis2 ADB) from the GRC web services' WSDL; not served by any
// registry. A return message read from its XML element (MsgNo, MsgType, MsgStatement).
package mc_style.functions.soap.sap.document.sap_com;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import functions.rfc.sap.document.sap_com.Char3;
import functions.rfc.sap.document.sap_com.Char7;

public class GracSWsApiMessage {

	private Char3 msgNo;

	private Char7 msgType;

	private functions.rfc.sap.document.sap_com.String msgStatement;

	GracSWsApiMessage(OMElement e) {
		if (text(e, "MsgNo") != null) {
			msgNo = new Char3();
			msgNo.setChar3(text(e, "MsgNo"));
		}
		if (text(e, "MsgType") != null) {
			msgType = new Char7();
			msgType.setChar7(text(e, "MsgType"));
		}
		if (text(e, "MsgStatement") != null) {
			msgStatement = new functions.rfc.sap.document.sap_com.String();
			msgStatement.setString(text(e, "MsgStatement"));
		}
	}

	private static String text(OMElement e, String name) {
		OMElement child = e.getFirstChildWithName(new QName(name));
		return child == null ? null : child.getText();
	}

	public Char3 getMsgNo() {
		return msgNo;
	}

	public Char7 getMsgType() {
		return msgType;
	}

	public functions.rfc.sap.document.sap_com.String getMsgStatement() {
		return msgStatement;
	}
}
