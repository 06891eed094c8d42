// Stand-in for the Axis 1 service locator generated from the ERP SuiteTalk 2012_1 WSDL (not served by
// any registry). The endpoint address is a file: URL naming the JSON file of the in-memory account.
package com.netsuite.webservices.platform_2012_1;

import java.net.URL;

import javax.xml.rpc.ServiceException;

public class NetSuiteServiceLocator {
	private String address = "https://webservices.example.invalid/services/NetSuitePort_2012_1";
	private boolean maintainSession;

	public void setMaintainSession(boolean maintainSession) {
		this.maintainSession = maintainSession;
	}

	public void setNetSuitePortEndpointAddress(String address) {
		this.address = address;
	}

	public NetSuitePortType getNetSuitePort() throws ServiceException {
		try {
			NetSuiteBindingStub stub = new NetSuiteBindingStub(NetSuiteAccount.open(new URL(address)));
			stub.setMaintainSession(maintainSession);
			return stub;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
