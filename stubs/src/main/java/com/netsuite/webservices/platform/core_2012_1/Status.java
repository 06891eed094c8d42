// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public class Status {
	private StatusDetail[] statusDetail;
	private boolean isSuccess;

	public StatusDetail[] getStatusDetail() { return statusDetail; }
	public void setStatusDetail(StatusDetail[] statusDetail) { this.statusDetail = statusDetail; }
	public boolean isIsSuccess() { return isSuccess; }
	public void setIsSuccess(boolean isSuccess) { this.isSuccess = isSuccess; }

	public static Status of(boolean success, String code, String message) {
		Status s = new Status();
		s.setIsSuccess(success);
		StatusDetail d = new StatusDetail();
		d.setCode(code);
		d.setMessage(message);
		s.setStatusDetail(success ? new StatusDetail[0] : new StatusDetail[] { d });
		return s;
	}
}
