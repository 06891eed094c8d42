package branobex.connector;

import org.slf4j.MDC;

import branobex.object.ProvisioningPlan;
import branobex.tools.Util;

public class LoggerUtil {

	private static String keyApplication = "Application";
	private static String keyAppType = "AppType";
	private static String keyObjectType = "ObjectType";
	private static String keyOperation = "Operation";
	private static String keyNativeIdentity = "NativeIdentity";
	
	// Connector Operations
	private static final String authenticate = "authenticate";
	/**
	 * These strings are the message keys of the matching LoggerOperation constants, kept exactly
	 * as written, including the lowercase "authenticate".
	 */
	private static final String iterate = "Iterate";
	private static final String iterateP = "IteratePartition";
	private static final String testConnection = "TestConnection";
	private static final String getObject = "GetObject";
	private static final String changePassword = "SetPassword";
	private static final String doHealthCheck = "DoHealthCheck";
	
	// Operations
	public final static String opTestConfiguration = LoggerOperation.TestConfiguration.toString();
	public final static String opGetObject = LoggerOperation.GetObject.toString();
	public final static String opIterateObjects = LoggerOperation.Iterate.toString();
	public final static String opIterateWithPartition = LoggerOperation.IterateP.toString();
	public final static String opAuthenticate = LoggerOperation.Authenticate.toString();
	public final static String opCreate = LoggerOperation.Create.toString();
	public final static String opModify = LoggerOperation.Modify.toString();
	public final static String opDelete = LoggerOperation.Delete.toString();
	public final static String opEnable = LoggerOperation.Enable.toString();
	public final static String opDisable = LoggerOperation.Disable.toString();
	public final static String opUnlock = LoggerOperation.Unlock.toString();
	public final static String opChangePassword = LoggerOperation.ChangePassword.toString();
	public final static String opDoHealthCheck = LoggerOperation.DoHealthCheck.toString();
	
	// These are used to replace "," in ObjectType, Operation, Application etc
	private final static String  toReplace = ",";
	/**
	 * The Java literal "\\" is one backslash character. Commas in MDC values are swapped for it.
	 */
	private final static String replaceWith = "\\";
	
	
	
	/**
	 * This sets the MDC to the data for each key 
	 * @param key
	 * @param value
	 */
	private static void setMDC(String key, String value) {
		// Empty keys and null values are skipped, so calling a setter with null leaves any earlier
		// value for that key in place.
		if (Util.isNotNullOrEmpty(key) && null != value) {
			MDC.put(key, value);
		}
	}
	
	/**
	 * This is used to set Application Name 
	 * @param application
	 */
	public static void setApplication(String application) {
		setMDC(keyApplication, Util.replaceCharacter(toReplace, replaceWith, application));
	}
	
	/**
	 * This is used to set AppType
	 * @param appType
	 */
	public static void setAppType(String appType){
		setMDC(keyAppType, Util.replaceCharacter(toReplace, replaceWith, appType));
	}
	
	/**
	 * This is used to set Operation
	 * @param operation
	 */
	public static void setOperation(String operation){
		setMDC(keyOperation, Util.replaceCharacter(toReplace, replaceWith, operation));
	}
	
	/**
	 * This is used to set ObjectType
	 * @param objectType
	 */
	public static void setObjectType(String objectType) {
		setMDC(keyObjectType, Util.replaceCharacter(toReplace, replaceWith, objectType));
	}
	
	/**
	 * This is used to set NativeIdentity
	 * @param nativeIdentity
	 */
	public static void setNativeIdentity(String nativeIdentity) {
		setMDC(keyNativeIdentity, Util.replaceCharacter(toReplace, replaceWith, nativeIdentity));
	}
	
	/**
	 * This is used to unset the NativeIdentity
	 */
	public static void unsetNativeIdentity() {
		// slf4j MDC values are held per thread, so this affects only the current thread's logging
		// context.
		if (null != MDC.get(keyNativeIdentity)) {
			MDC.remove(keyNativeIdentity);
		}
	}
	
	/**
	 * This is used to clear the MDC data
	 */
	public static void clearMDCData() {
		clearData(keyNativeIdentity);
		clearData(keyApplication);
		clearData(keyAppType);
		clearData(keyObjectType);
		clearData(keyOperation);
	}
	
	/**
	 * This is used to clear the MDC data for the given key
	 * @param key
	 */
	public static void clearData(String key) {
		if (null != MDC.get(key)) {
			MDC.remove(key);
		}
	}
	
	// Type of operations 
	public enum LoggerOperation {
		
		Create(ProvisioningPlan.ObjectOperation.Create),
		Modify(ProvisioningPlan.ObjectOperation.Modify), 
		Delete(ProvisioningPlan.ObjectOperation.Delete), 
		Disable(ProvisioningPlan.ObjectOperation.Disable), 
		Enable(ProvisioningPlan.ObjectOperation.Enable), 
		Unlock(ProvisioningPlan.ObjectOperation.Unlock), 
		Authenticate(authenticate), 
		Iterate(iterate), 
		IterateP(iterateP), 
		TestConfiguration(testConnection), 
		GetObject(getObject), 
		ChangePassword(changePassword),
		DoHealthCheck(doHealthCheck);
		
	    private Object messageKey;
		
		/**
		 * The key is either a ProvisioningPlan.ObjectOperation constant or a String, which is why
		 * it is held as Object.
		 */
		LoggerOperation(Object messageKey) {
			this.messageKey = messageKey;
		}
		
		public Object getMessageKey() {
			return messageKey;
		}
	}
	
}
