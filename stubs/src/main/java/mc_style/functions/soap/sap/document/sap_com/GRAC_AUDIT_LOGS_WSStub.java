// Stands in for the Axis2 stub generated from the GRC web services' WSDL; not served by any registry.
// The operation is a SOAP call to the endpoint (GrcStub); the caller reads nothing of its answer.
package mc_style.functions.soap.sap.document.sap_com;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

public class GRAC_AUDIT_LOGS_WSStub extends GrcStub {

	public GRAC_AUDIT_LOGS_WSStub(String url) throws AxisFault {
		super(url);
	}

	public void gracIdmInboundAuditLogs(GracIdmInboundAuditLogs request) throws RemoteException {
		call("GracIdmInboundAuditLogs", request);
	}
}
