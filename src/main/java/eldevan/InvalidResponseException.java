package eldevan;

import eldevan.tools.Message;

/**
 * Exception to indicate that the connector received a response from the target
 * system that it wasn't prepared/expecting to receive.
 */
public class InvalidResponseException extends ConnectorException {

	/**
	 * This is the serialized form version. Changing it stops earlier serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidResponseException() {

	}

	public InvalidResponseException(String message) {
		super(message);
	}

	public InvalidResponseException(Message message) {
	    super(message);
	}

	public InvalidResponseException(Throwable t) {
		super(t);
	}
	
    public InvalidResponseException(String message, Throwable t) {
		super(message, t);
	}

    public InvalidResponseException(Message message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new InvalidResponseException with the passed message as the detailed error, the passed string as the
     * possible suggestion. The message will also be added to the created exception but in slightly different format.
     * 
     * @param error
     *            The detailed error the exception will point to.
     * @param suggestion
     *            The possible suggestion the exception will report.
     */
    public InvalidResponseException(String error, String suggestion, Throwable t) {
        // The composed message names InvalidResponseException, since complyMessageStandard uses
        // the runtime class name.
        super(error, suggestion, t);
    }
}
