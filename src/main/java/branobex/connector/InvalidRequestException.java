package branobex.connector;

import branobex.tools.Message;

/**
 * An exception that can be thrown in a connector to signal that
 * a request given to a connector is not valid.
 */
public class InvalidRequestException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public InvalidRequestException() {
	}

	public InvalidRequestException(String message) {
		super(message);
	}

	public InvalidRequestException(Throwable t) {
		super(t);
	}

	public InvalidRequestException(String message, Throwable t) {
		super(message, t);
	}

	public InvalidRequestException(Message message) {
		super(message);
	}

	/**
	 * super(t) sets only the cause; the Message is attached afterwards as the localized message.
	 */
	public InvalidRequestException(Message message, Throwable t) {
		super(t);
		setLocalizedMessage(message);
	}
	
	/**
	 * Carries an error text and a separate suggestion text through to ConnectorException.
	 */
	public InvalidRequestException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
