package eldevan;

import eldevan.tools.Message;

/**
 * Exception to indicate that connector was given an invalid configuration.
 */
public class InvalidConfigurationException extends ConnectorException {

	/**
	 * This is the serialized form version. Changing it stops earlier serialized instances from
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException() {

	}

    public InvalidConfigurationException(String message) {
		super(message);
	}

	public InvalidConfigurationException(Message message) {
	    super(message);
    }

	public InvalidConfigurationException(Throwable t) {
		super(t);
	}

    public InvalidConfigurationException(String message, Throwable t) {
		super(message, t);
	}

	public InvalidConfigurationException(Message message, Throwable cause) {
	    super(message, cause);
	}
	
    /**
     * Creates a new InvalidConfigurationException with the passed message as the detailed error, the passed string as the
     * possible suggestion. The message will also be added to the created exception but in slightly different format.
     * 
     * @param error
     *            The detailed error the exception will point to.
     * @param suggestion
     *            The possible suggestion the exception will report.
     */
    public InvalidConfigurationException(String error, String suggestion, Throwable t) {
        // error and suggestion become message keys. getMessage then composes them with this
        // class's simple name.
        super(error, suggestion, t);
    }
}
