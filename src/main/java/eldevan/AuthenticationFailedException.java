package eldevan;

import eldevan.tools.Message;

/**
 * Exception to indicate that the given credentials were not accepted by the target.
 */
public class AuthenticationFailedException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException() {
	}

	public AuthenticationFailedException(String message) {
		super(message);
	}

	public AuthenticationFailedException(Message message) {
		super(message);
	}

	public AuthenticationFailedException(Throwable t) {
		super(t);
	}

	public AuthenticationFailedException(String message, Throwable t) {
		super(message, t);
	}

	public AuthenticationFailedException(Message message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The error and the suggestion become the detailed error and the possible suggestion.
	 */
	public AuthenticationFailedException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
