// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry).
package org.openspml.message;

import java.util.List;

import org.openspml.util.SpmlException;

/**
 * A response counts as failed only once fail() sets a non-null error; throwErrors then throws
 * "error: message".
 */
public class SpmlResponse {
	private String error;
	private String errorMessage;
	private List<String> extendedErrorMessages;

	public boolean isFailure() { return error != null; }
	public String getError() { return error; }
	public String getErrorMessage() { return errorMessage; }
	public List<String> getExtendedErrorMessages() { return extendedErrorMessages; }

	public void fail(String error, String message) {
		this.error = error;
		this.errorMessage = message;
	}

	public void throwErrors() throws SpmlException {
		if (isFailure())
			throw new SpmlException(error + (errorMessage != null ? ": " + errorMessage : ""));
	}
}
