// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

/** A started provisioning request (workflow process). */
public class Process implements java.io.Serializable {
	private final String requestId;
	private final String approvalStatus;

	public Process(String requestId, String approvalStatus) {
		this.requestId = requestId;
		this.approvalStatus = approvalStatus;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getApprovalStatus() {
		return approvalStatus;
	}
}
