// Stand-in for the CRM vendor Java data API class (com.siebel.data, not served by any registry).
package com.siebel.data;

public class SiebelException extends Exception {
	private final int errorCode;

	public SiebelException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }

	public String getErrorMessage() { return getMessage(); }
}
