package eldevan;

/**
 * Static method used to obtain the registered ConnectorServices.
 *
 */
public final class MessageLocalizationHelper {
	
	/**
	 * A single process-wide slot: null until registered, and each registration replaces the
	 * previous service.
	 */
	private static ConnectorServices messageLocalizationService;
	
	/**
	 * Private constructor to prevent an instance of this class from being created.
	 */
	private MessageLocalizationHelper() {
	}
	
	/**
	 * Registers an instance of the ConnectorService as the message localization
	 * service.
	 * @param service ConnectorService to register
	 */
	public static void registerMessageLocalizationService(ConnectorServices service) {
		messageLocalizationService = service;
	}
	
	/**
	 * Returns the registered MessageLocalizationService instance.
	 * @return MessageLocalizationService instance or null if not registered.
	 */
	public static ConnectorServices getMessageLocalizationService() {
		return messageLocalizationService;
	}

}
