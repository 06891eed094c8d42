package eldevan;

import org.slf4j.MDC;

/**
 * The LoggerUtil is used to manage MDC data for the connector's logging
 * subsystem. This allows use to use the Mapped Diagnostic Context (MDC)
 * provided by slf4j via the %X{key} replacement. The properties retained by
 * the MDC are specified below.
 * 
 * Note: The slf4j MDC data is ThreadLocal, so threads taken from a pool
 *       do not share MDC data with the threads that created them.
 *       In order to ensure that the MDC data is cleared out, when a
 *       request has completed the clearMDCData method should be used. 
 */
public class LoggerUtil {
	
	/**
	 * The keys under which values are stored in the slf4j MDC.
	 */
	private static String keyApplication = "Application";
	private static String keyAppType = "AppType";
	private static String keyObjectType = "ObjectType";
	private static String keyOperation = "Operation";
	private static String keyNativeIdentity = "NativeIdentity";
	
	// Names of the operations that are not request operations.
	private static final String disable	= "Disable";
	private static final String enable	= "Enable";
	private static final String unlock	= "Unlock";
	private static final String authenticate = "authenticate";
	private static final String iterate	= "Iterate";
	private static final String iterateP	= "IteratePartition";
	private static final String testConnection = "TestConfiguration";
	private static final String getObject = "GetObject";
	private static final String changePassword = "SetPassword";
	
	// String forms of the logger operations.
	public static final String opTestConfiguration = LoggerOperation.TestConfiguration.toString();
	/**
	 * These hold the enum constant names, not their message keys: opIterateWithPartition is
	 * "IterateP". Reading them initializes LoggerOperation, which reads the constant name strings
	 * above without needing LoggerUtil to be initialized.
	 */
	public static final String opGetObject			= LoggerOperation.GetObject.toString();
	public static final String opIterateObjects		= LoggerOperation.Iterate.toString();
	public static final String opIterateWithPartition  = LoggerOperation.IterateP.toString();
	public static final String opAuthenticate       = LoggerOperation.Authenticate.toString();
	public static final String opCreate			= LoggerOperation.Create.toString();
	public static final String opModify			= LoggerOperation.Modify.toString();
	public static final String opDelete			= LoggerOperation.Delete.toString();
	public static final String opEnable			= LoggerOperation.Enable.toString();
	public static final String opDisable			= LoggerOperation.Disable.toString();
	public static final String opUnlock			= LoggerOperation.Unlock.toString();
	public static final String opChangePassword	= LoggerOperation.ChangePassword.toString();

	// Commas are replaced so that they don't segment whatever log output format is used.
	private static final String toReplace   = ",";
	/**
	 * The Java literal is a single backslash character.
	 */
	private static final String replaceWith = "\\";
	
	// Helper function for setting values in the MDC
	private static void setMDC(String key, String value) {
		// A null value is ignored, leaving any earlier value under the key in place.
		if (connector.common.Util.isNotNullOrEmpty(key) && null != value) {
			MDC.put(key, value);
		}
	}

	public static void setApplication(String application)	{ setMDC(keyApplication, connector.common.Util.replaceCharacter(toReplace, replaceWith, application));	}
	public static void setAppType(String appType)			{ setMDC(keyAppType, connector.common.Util.replaceCharacter(toReplace, replaceWith, appType)); }
	public static void setOperation(String operation)		{ setMDC(keyOperation, connector.common.Util.replaceCharacter(toReplace, replaceWith, operation)); }
	public static void setObjectType(String objectType)		{ setMDC(keyObjectType, connector.common.Util.replaceCharacter(toReplace, replaceWith, objectType)); }
	public static void setNativeIdentity(String nativeIdentity) { setMDC(keyNativeIdentity, connector.common.Util.replaceCharacter(toReplace, replaceWith, nativeIdentity));	}
	public static void unsetNativeIdentity() {
		if (null != MDC.get(keyNativeIdentity)) {
			MDC.remove(keyNativeIdentity);
		}
	}
	
	public static void clearMDCData() {
		clearData(keyNativeIdentity);
		clearData(keyApplication);
		clearData(keyAppType);
		clearData(keyObjectType);
		clearData(keyOperation);
	}
	
	public static void clearData(String key) {
		if (null != MDC.get(key)) {
			MDC.remove(key);
		}
	}
	
	/**
	 * These are the operations the we wish to log. They are represented here as an enum so that
	 * they can be reused in a strongly type way.
	 *
	 */
	public enum LoggerOperation {
		Create(Request.Operation.Create), 
		Modify(Request.Operation.Update), 
		Delete(Request.Operation.Delete),
		Disable(disable),
		Enable(enable),
		Unlock(unlock),
		Authenticate(authenticate),
		Iterate(iterate),
		IterateP(iterateP),
		TestConfiguration(testConnection),
		GetObject(getObject), 
		ChangePassword(changePassword);
		
		/**
		 * A Request.Operation for Create, Modify and Delete, where Modify maps to Update, and a
		 * String for the rest, so callers must not assume one type.
		 */
		private Object messageKey;
		
		private LoggerOperation(Object messageKey) {
			this.messageKey = messageKey;
		}
		
		public Object getMessageKey() {
			return this.messageKey;
		}
	}
}
