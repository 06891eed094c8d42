// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

import javax.xml.rpc.ServiceException;

public interface ProvisioningService {
	Provisioning getProvisioningPort() throws ServiceException;
}
