// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

/** Fault of the provisioning service (unknown process, unknown PRD, ...). */
public class AdminException extends Exception {
	public AdminException(String reason) {
		super(reason);
	}
}
