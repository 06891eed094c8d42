/*
 * A ConnectorException subtype whose constructors each pass their arguments unchanged to the
 * matching parent constructor, so configuration failures can be caught on their own while message,
 * cause and suggestion handling stay in the parent.
 */
package branobex.connector;

import branobex.tools.Message;

/**
 * Exception thrown when the connector configuration is invalid.
 */
public class InvalidConfigurationException extends ConnectorException {
	
	private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
        super();
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable t) {
        super(t);
    }

    public InvalidConfigurationException(String s, Throwable t) {
        super(s, t);
    }

    public InvalidConfigurationException(Message message) {
        super(message);
    }

    public InvalidConfigurationException(Message message, Throwable t) {
        super(message, t);
    }

    public InvalidConfigurationException(String error, String suggestion, Throwable t) {
        super(error, suggestion, t);
    }
}
