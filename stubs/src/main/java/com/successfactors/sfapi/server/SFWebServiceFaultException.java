// Stand-in for the Axis2 ADB fault class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.server;

import com.successfactors.sfapi.fault.SFWebServiceFault;

public class SFWebServiceFaultException extends Exception {
	private final SFWebServiceFault faultMessage;

	public SFWebServiceFaultException(SFWebServiceFault faultMessage) {
		super(faultMessage.getSFWebServiceFault().getErrorCode() + ": " + faultMessage.getSFWebServiceFault().getErrorMessage());
		this.faultMessage = faultMessage;
	}

	public SFWebServiceFault getFaultMessage() { return faultMessage; }
}
