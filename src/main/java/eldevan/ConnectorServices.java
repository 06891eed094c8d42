package eldevan;

import java.util.Map;

/**
 * Services that a connector can call on its host.
 */
public interface ConnectorServices {

    /**
     * Run the named rule.
     * 
     * @param rule The name of the rule.
     * @param args Named arguments for the rule.
     * @return Result of rule.
     * @throws Exception If it can't run the named rule.
     */
    Object runRule(String rule, Map<String, Object> args) throws Exception;

    /**
     * Retrieve the named object of the given class.
     * 
     * @param clz  Class to object.
     * @param name Name of the object.
     * @return The object.
     * @throws Exception
     */
    Object getObject(Class clz, String name) throws Exception;

    /**
     * Set the value of an attribute of the named application.
     * 
     * @param application The application.
     * @param attribute   The application attribute name.
     * @param value       The application atttribute value.
     * @throws Exception If anything went wrong.
     */
    void setApplicationAttribute(String application, String attribute, Object value) throws Exception;

    /**
     * Set the values of several attributes of the named application.
     * 
     * @param application The application.
     * @param attrs       The application attribute/value pairs.
     * @throws Exception If anything went wrong.
     */
    void setApplicationAttributes(String application, Map<String, Object> attrs) throws Exception;

    /**
     * Decrypt the string.
     *
     * @param value The encrypted value.
     * @return The decrypted value.
     * @throws Exception If anything went wrong.
     */
    String decrypt(String value) throws Exception;

	/**
	 * Create a deep copy of the object.
	 *
	 * @param value The item to copy.
	 * @return The deep copy of value.
	 * @throws Exception If anything went wrong.
     */
	Object deepCopy(Object value) throws Exception;

	/**
	 * Create an empty message.
	 * @return The message.
	 */
	OpenMessagePart createEmptyMessage();
	
	/**
	 * Create an info message.
	 * 
	 * @param key The relevant message key.
	 * @param args Arguments for the message body.
	 * @return The message.
	 */
	OpenMessagePart createInfoMessage(String key, Object... args);

	/**
	 * Create a warning message.
	 * 
	 * @param key The relevant message key.
	 * @param args Arguments for the message body.
	 * @return The message.
	 */
	OpenMessagePart createWarnMessage(String key, Object... args);

	/**
	 * Create an error message.
	 * 
	 * @param key The relevant message key.
	 * @param args Arguments for the message body.
	 * @return The message.
	 */
	OpenMessagePart createErrorMessage(String key, Object... args);
}
