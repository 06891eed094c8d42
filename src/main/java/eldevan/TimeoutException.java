package eldevan;

/**
 * Exception to indicate that a call to the target did not answer in time.
 */
public class TimeoutException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(Throwable t) {
		super(t);
	}

	/**
	 * The error and the suggestion become the detailed error and the possible suggestion.
	 */
	public TimeoutException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
