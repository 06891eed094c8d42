package eldevan;

/**
 * Exception to indicate that the connector could not connect to the target.
 */
public class ConnectionFailedException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public ConnectionFailedException(Throwable t) {
		super(t);
	}

	/**
	 * The error and the suggestion become the detailed error and the possible suggestion.
	 */
	public ConnectionFailedException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
