// Stands in for the Axis2 stub generated from the GRC risk analysis web service's WSDL; not served by
// any registry. The operation is a SOAP call to the endpoint (GrcStub) whose answer carries the
// return message.
package mc_style.functions.soap.sap.document.sap_com;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

public class ServiceStub extends GrcStub {

	public ServiceStub(String url) throws AxisFault {
		super(url);
	}

	public GracIdmRiskWoutNoServicesResponse gracIdmRiskWoutNoServices(GracIdmRiskWoutNoServices request) throws RemoteException {
		return new GracIdmRiskWoutNoServicesResponse(call("GracIdmRiskWoutNoServices", request));
	}
}
