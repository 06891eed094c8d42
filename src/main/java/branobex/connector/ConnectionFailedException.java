/*
 * Signals that a connector could not establish a connection, as a ConnectorException subtype whose
 * constructors pass their arguments to the superclass.
 */
package branobex.connector;

import branobex.tools.Message;

/**
 * An exception that can be thrown in a connector to signal that a connection
 * failed.
 */
public class ConnectionFailedException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public ConnectionFailedException() {
	}

	public ConnectionFailedException(String message) {
		super(message);
	}

	public ConnectionFailedException(Throwable t) {
		super(t);
	}

	public ConnectionFailedException(String message, Throwable t) {
		super(message, t);
	}

	public ConnectionFailedException(Message message) {
		super(message);
	}

	/**
	 * Only the cause is passed to the superclass; the localized message is then set from the
	 * Message.
	 */
	public ConnectionFailedException(Message message, Throwable t) {
		super(t);
		setLocalizedMessage(message);
	}
	
	public ConnectionFailedException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
