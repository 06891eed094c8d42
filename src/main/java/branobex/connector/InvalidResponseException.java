/*
 * A ConnectorException subtype whose constructors each forward their arguments unchanged to the
 * matching parent constructor, letting callers catch bad resource responses separately while the
 * parent keeps the message, cause and suggestion handling.
 */
package branobex.connector;

import branobex.tools.Message;

/**
 * Exception thrown when the connector encounters an invalid response from a 
 * resource.
 */
public class InvalidResponseException extends ConnectorException {
	
	private static final long serialVersionUID = 1L;

    public InvalidResponseException() {
        super();
    }

    public InvalidResponseException(String message) {
        super(message);
    }

    public InvalidResponseException(Throwable t) {
        super(t);
    }

    public InvalidResponseException(String s, Throwable t) {
        super(s, t);
    }

    public InvalidResponseException(Message message) {
        super(message);
    }

    public InvalidResponseException(Message message, Throwable t) {
        super(message, t);
    }

    public InvalidResponseException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }
}
