package branobex.connector;

import branobex.tools.Message;

/**
 * An exception that can be thrown in a connector to signal that
 * an operation on the managed system timed out.
 */
public class TimeoutException extends ConnectorException {

	private static final long serialVersionUID = 1L;

	public TimeoutException() {
	}

	public TimeoutException(String message) {
		super(message);
	}

	public TimeoutException(Throwable t) {
		super(t);
	}

	public TimeoutException(String message, Throwable t) {
		super(message, t);
	}

	public TimeoutException(Message message) {
		super(message);
	}

	/**
	 * super(t) sets only the cause; the Message is attached afterwards as the localized message.
	 */
	public TimeoutException(Message message, Throwable t) {
		super(t);
		setLocalizedMessage(message);
	}
	
	/**
	 * Carries an error text and a separate suggestion text through to ConnectorException.
	 */
	public TimeoutException(String error, String suggestion, Throwable t) {
		super(error, suggestion, t);
	}
}
