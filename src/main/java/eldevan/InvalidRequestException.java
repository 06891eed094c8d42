package eldevan;

/**
 * Exception to indicate that the request cannot be carried out as given.
 */
public class InvalidRequestException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public InvalidRequestException(String message) {
		super(message);
	}

	public InvalidRequestException(Throwable t) {
		super(t);
	}

	public InvalidRequestException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * The error and the suggestion become the detailed error and the possible suggestion.
	 */
	public InvalidRequestException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
