// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.fault;

public class SFWebServiceFault {
	private SFWebServiceFaultException sFWebServiceFault;

	public SFWebServiceFaultException getSFWebServiceFault() { return sFWebServiceFault; }
	public void setSFWebServiceFault(SFWebServiceFaultException value) { this.sFWebServiceFault = value; }
}
