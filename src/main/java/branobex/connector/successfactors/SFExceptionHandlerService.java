/*
 * Turns exceptions raised while talking to the server into typed ConnectorExceptions that carry a
 * detailed error and a suggestion key, then throws them. handleException picks a handler by
 * operation type. Each handler tests the exception message with ordered substring checks against
 * the constants below, and the first match decides the exception class and the suggestion key.
 * Every match, and every fallback, ends in buildAndThrowException, which creates the chosen class
 * by reflection, attaches the original exception as its cause, logs it and throws it, so no
 * handler returns normally. Apart from its static logger, the class keeps no state between calls.
 */
package branobex.connector.successfactors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;
import branobex.connector.ObjectNotFoundException;
import branobex.tools.Message;

public class SFExceptionHandlerService implements IMSFExceptionHandlerService {
	
	private static Log log = LogFactory.getLog(SFExceptionHandlerService.class);

	/**
	 * Error messages(s) returned from the SucessFactor server are not fixed. 
	 * To handle different cases i.e. TestConfiguration, iterateObjects and 
	 * Provisioning, we are using constants and comparing them with actual error message returned from server. 
	 *  
	 */

	// Below messages are used for Test configuration
	private static final String ERR_MSG_INACCESSIBLEWSDLEXCEPTION = "InaccessibleWSDLException";
	/**
	 * Every constant is matched with String.contains, so it is case-sensitive and may occur
	 * anywhere in the message text; a message can therefore hit several constants, and the order
	 * of the checks below decides which one wins.
	 */
	private static final String ERR_MSG_INVALIF_COMPANY_ID = "Login failure due to the invalid company";
	private static final String ERR_MSG_INVALID_USEDID_OR_PASSWORD = "invalid user id or password";
	private static final String ERR_MSG_JAR_NOT_PRESENT = "SFWebServiceFaultException jar not present";
	private static final String ERR_MSG_NO_API_LOGIN_PERMISSION = "no API login permission";
	private static final String ERR_MSG_INVALID_CONFIGURATION_EXCEPTION = "InvalidConfigurationException";
	private static final String ERR_MSG_FAILED_AUTHENTICATION = "FAILED_AUTHENTICATION";
	private static final String ERR_MSG_UNKNOWNHOSTEXCEPTION = "UnknownHostException";
	private static final String ERR_MSG_NO_PERMISSIONS_EXCEPTION = "NO_PERMISSIONS_EXCEPTION";
	
	// Below messages are valid for provisioning operations. 
	private static final String ERR_MSG_EMAIL_REQUIRED = "email-address is a required";
	private static final String ERR_MSG_PHONE_REQUIRED = "phone-number is a required";
	private static final String ERR_MSG_OBJECTNOTFOUND = "No data exists for the provided user";
	
	// Below messages are common for above operations.
	private static final String ERR_MSG_STATUS_CODE_THIRTEEN = "status code = 13";
	private static final String ERR_MSG_STATUS_CODE_FOURTEEN = "status code = 14";
	private static final String ERR_MSG_STATUS_CODE_FOUR = "status code = 4";
	
	// Below messages are error codes returned from the server
	private static final String ERR_MSG_ERROR_CODE_401 = "401";
	/**
	 * These codes are matched as bare digits anywhere in the message, so a longer number or an
	 * identifier that contains "500" or "404" also counts as that code.
	 */
	private static final String ERR_MSG_ERROR_CODE_500 = "500";
	private static final String ERR_MSG_ERROR_CODE_404 = "404";
	private static final String ERR_MSG_ERROR_CODE_403 = "403";



	/**
	 * Never returns normally: every branch ends in a throw, either the original exception or a
	 * newly built one. A null opType fails with a NullPointerException at toString before any
	 * classification takes place.
	 */
	@Override
	public void handleException(Exception ex, String nativeIdentity, ExceptionOperationTypes opType)
			throws ConnectorException {
		// do not process exceptions that are already
		// translated into properly formatted ConnectorExceptions
		if (ex instanceof ConnectorException && ((ConnectorException) ex).getDetailedError() != null) {
			// Only a ConnectorException whose detailed error is already set skips
			// reclassification. One without a detailed error still goes through the handlers
			// below, so an exception built here with a non-null message passes through a second
			// call unchanged.
			throw (ConnectorException) ex;
		}

		String opTypeStr = opType.toString();

		switch (opType) {

		case TESTCONNECTION:
			handleTestConfigurationException(ex);
			break;
		case ITERATE:
			 handleIterateException(ex);
			break;
		case MODIFY:
			this.preOperationCheck(ex, opTypeStr);
			handleProvisionException(ex, opTypeStr, nativeIdentity);
			break;
		default:
			// Unknown operation types skip message matching: the exception is wrapped in a plain
			// ConnectorException with no detailed error and no suggestion, and nativeIdentity is
			// included only in the log line.
			buildAndThrowException(ex, ConnectorException.class, null, null, null, nativeIdentity);
			break;

		}

	}

	/**
	 * Iteration failures have three outcomes: FAILED_AUTHENTICATION together with "status code =
	 * 4" gives the username/password suggestion, "Transport error" gives a
	 * ConnectionFailedException with the bad gateway suggestion, and anything else gives a
	 * ConnectorException with the default suggestion.
	 */
	private void handleIterateException(Exception ex) throws ConnectorException {

		String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";

		// A failed authentication with status code 4 is reported as
		// an invalid username or password.
		if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION) && exceptionMessage.contains(ERR_MSG_STATUS_CODE_FOUR)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_username_or_password_suggestion", null);
		}

		else if (exceptionMessage.contains("Transport error")) {
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"aggregate_successfactor_server_bad_gateway_exception_suggestion", null);
		}

		else {
			// The fallback passes exceptionMessage, which is empty rather than null for an
			// exception without a message. A detailed error is therefore still set in that case,
			// while the branches above pass ex.getMessage() directly.
			buildAndThrowException(ex, ConnectorException.class, exceptionMessage, null,
					"success_factor_exception_default_error", null);
		}
	}

	/**
	 * Error messages(s) returned from the server has different cases. We are
	 * handling them in following steps.
	 * 
	 * 1- If we get any InvalidConfigurationException, we just take it as it is and
	 * throw it.
	 * 
	 * 2- We handle some error messages particularly, for which we have particular
	 * message. For ex. if user provide wrong companyID, wrong userID etc.
	 * 
	 * 3 - If we get generic exception like exceptionMessage.contains(ERR_MSG_ERROR_CODE_401),
	 * we take it as InvalidConfigurationException.
	 * 
	 * 4 - In all other cases we report the root cause, or the message if there is no root cause.
	 * 
	 * @param ex
	 * @throws ConnectorException
	 */
	private void handleTestConfigurationException(Exception ex) throws ConnectorException {
		// A null message becomes an empty string, so no contains check below can fail on null; an
		// exception without a message misses every branch and ends in the root cause fallback.
		String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";
		if (ex instanceof InvalidConfigurationException && exceptionMessage.contains(ERR_MSG_INVALID_CONFIGURATION_EXCEPTION)) {
			// An InvalidConfigurationException whose own message names its class is rethrown as it
			// is, without a new suggestion. Any other InvalidConfigurationException goes through
			// the chain like any other exception.
			throw (InvalidConfigurationException) ex;
		} else if (exceptionMessage.contains(ERR_MSG_INACCESSIBLEWSDLEXCEPTION)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_wrong_base_url_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION) && exceptionMessage.contains(ERR_MSG_STATUS_CODE_THIRTEEN)) {
			// The status-specific FAILED_AUTHENTICATION checks must stay ahead of the bare
			// FAILED_AUTHENTICATION branch. A message with FAILED_AUTHENTICATION and "status code
			// = 13" would otherwise get the generic invalid config suggestion instead of the
			// locked account one.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_user_account_is_locked", null);
		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION) && exceptionMessage.contains(ERR_MSG_STATUS_CODE_FOURTEEN)) {
			// During a connection test, status code 14 is reported as a permission problem, not as
			// a configuration error.
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"test_conf_successfactor_insufficient_permission_exception_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_401) || exceptionMessage.contains(ERR_MSG_ERROR_CODE_500)) {
			// Because matching is by substring, a message that contains both "401" and "invalid
			// user id or password" stops here and gets the generic config suggestion, not the
			// username/password one.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALIF_COMPANY_ID)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_company_id_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALID_USEDID_OR_PASSWORD)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_username_or_password_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_JAR_NOT_PRESENT)) {
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"test_conf_successfactor_connection_failed_exception_jar_not_present_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_NO_API_LOGIN_PERMISSION) || exceptionMessage.contains(ERR_MSG_NO_PERMISSIONS_EXCEPTION)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"test_conf_successfactor_insufficient_permission_exception_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_404)) {
			// A 404 is reported as an invalid configuration with the version suggestion, and it is
			// only tested after every more specific text has failed to match.
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_version_exception_suggestion", null);
		}

		else if (exceptionMessage.contains("Transport error")) {
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"test_conf_successfactor_server_bad_gateway_exception_suggestion", null);
		} else {
			// The fallback prefers the root cause's toString, which includes its class name and
			// message, over the outer message. A wrapped connection error therefore reports its
			// own type and text instead of the wrapper's.
			String errorMsg = null;
			if (ExceptionUtils.getRootCause(ex) != null) {
				errorMsg = ExceptionUtils.getRootCause(ex).toString();
			} else {
				errorMsg = ex.getMessage();
			}
			buildAndThrowException(ex, ConnectorException.class, errorMsg, null,
					"success_factor_exception_default_error", null);
		}

	}

	private void preOperationCheck(Exception ex, String exceptionOpType) throws ConnectorException {

	}

	private void handleIterateObjectsException(Exception ex, String exceptionOpType) throws ConnectorException {

	}

	/**
	 * Runs the check methods in a fixed order. Each one throws on its first match and otherwise
	 * returns, so the first check that recognises the message wins, and defaultException throws
	 * for everything the checks leave over.
	 */
	private void handleProvisionException(Exception ex, String opTypeStr, String nativeIdentity)
			throws ConnectorException {

		String exceptionMessage = ex.getMessage() != null ? ex.getMessage() : "";

		// Permission checks run before checkInvalidConfigurationException because both test
		// FAILED_AUTHENTICATION. With "status code = 14" this check reports an
		// InsufficientPermissionException, while the later check would report an invalid
		// configuration.
		checkInsufficientPermissionException(exceptionMessage, ex);

		// Runs before the configuration check so that a "500" message naming a required email or
		// phone, an inactive user or INVALID_USERNAME becomes an InvalidRequestException instead
		// of the generic 500 configuration error.
		checkInvalidRequestException(exceptionMessage, ex);

		// Like the checks around it, this returns quietly when the message does not name a missing
		// user, so the chain moves on to the jar and configuration checks.
		checkObjectNotFound(exceptionMessage, ex, nativeIdentity);

		checkJarNotPresent(exceptionMessage, ex);

		checkInvalidConfigurationException(exceptionMessage, ex);

		defaultException(ex);

	}

	/**
	 * Uses the root cause's toString when a cause chain exists, otherwise the exception's own
	 * message, and always throws a ConnectorException with the default suggestion.
	 */
	private void defaultException(Exception ex) throws ConnectorException {
		String errorMsg = null;
		if (ExceptionUtils.getRootCause(ex) != null) {
			errorMsg = ExceptionUtils.getRootCause(ex).toString();
		} else {
			errorMsg = ex.getMessage();
		}

		buildAndThrowException(ex, ConnectorException.class, errorMsg, null, "success_factor_exception_default_error", null);
	}

	private void checkJarNotPresent(String exceptionMessage, Exception ex) throws ConnectorException {
		if (exceptionMessage.contains(ERR_MSG_JAR_NOT_PRESENT)) {
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"test_conf_successfactor_connection_failed_exception_jar_not_present_suggestion", null);
		}
	}

	private void checkObjectNotFound(String exceptionMessage, Exception ex, String nativeIdentity) throws ConnectorException {
		if (exceptionMessage.contains(ERR_MSG_OBJECTNOTFOUND)) {
			// Unlike the other calls, the suggestion passed here is text already localised by
			// Message, with nativeIdentity filled in, not a bare key.
			buildAndThrowException(ex, ObjectNotFoundException.class, ex.getMessage(), null,
					new Message("test_conf_successfactor_objectnotfound_exception_suggestion", nativeIdentity).getLocalizedMessage(), null);
		}
	}

	/**
	 * Following step needs to be taken in-order to handle Invalid exception
	 * following:
	 * 
	 * 1- check if the error message contains Error code 500
	 * 2- if error code 500 present, execute next statement
	 * 3- if email-address is a required present in error, throw InvalidRequestException
	 * 4- if phone-number is a required present in error, throw InvalidRequestException
	 * 5- If user is Invalid (Inactive user, Invalid username etc.) 
	 *  
	 * @param exceptionMessage
	 * @param ex
	 * @throws ConnectorException
	 */
	private void checkInvalidRequestException(String exceptionMessage, Exception ex) throws ConnectorException {
		// A "500" message that matches none of the four texts returns without throwing and is left
		// to the later checks. Outside a 500, only the inactive user text is recognised; a
		// required email or phone and INVALID_USERNAME are not.
		if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_500)) {

			if (exceptionMessage.contains(ERR_MSG_EMAIL_REQUIRED)) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"test_conf_successfactor_email_exception_suggestion", null);
			} else if (exceptionMessage.contains(ERR_MSG_PHONE_REQUIRED)) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"test_conf_successfactor_phone_exception_suggestion", null);
			} else if (exceptionMessage.contains("The user is an inactive user")) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"test_conf_successfactor_user_exception_suggestion", null);
			} else if(exceptionMessage.contains("INVALID_USERNAME")) {
				buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
						"test_conf_successfactor_invalidusername_exception_suggestion", null);
			}
		} else if (exceptionMessage.contains("The user is an inactive user")) {
			buildAndThrowException(ex, InvalidRequestException.class, ex.getMessage(), null,
					"test_conf_successfactor_user_exception_suggestion", null);
		}
	}

	/**
	 * Three separate triggers produce the same InsufficientPermissionException with the same
	 * suggestion: FAILED_AUTHENTICATION with status code 14, either permission text, or "403"
	 * anywhere in the message.
	 */
	private void checkInsufficientPermissionException(String exceptionMessage, Exception ex) throws ConnectorException {
		if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION) && exceptionMessage.contains(ERR_MSG_STATUS_CODE_FOURTEEN)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"test_conf_successfactor_insufficient_permission_exception_suggestion", null);
		}

		else if (exceptionMessage.contains(ERR_MSG_NO_API_LOGIN_PERMISSION) || exceptionMessage.contains(ERR_MSG_NO_PERMISSIONS_EXCEPTION)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"test_conf_successfactor_insufficient_permission_exception_suggestion", null);
		}

		else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_403)) {
			buildAndThrowException(ex, InsufficientPermissionException.class, ex.getMessage(), null,
					"test_conf_successfactor_insufficient_permission_exception_suggestion", null);
		}
	}

	/**
	 * Compared with the test configuration chain, status code 14 and the jar check are left to
	 * earlier checks, and "401" and "500" are tested separately so that required field messages
	 * can be kept out of the 500 branch.
	 */
	private void checkInvalidConfigurationException(String exceptionMessage, Exception ex) throws ConnectorException {

		if (ex instanceof InvalidConfigurationException && exceptionMessage.contains(ERR_MSG_INVALID_CONFIGURATION_EXCEPTION)) {
			throw (InvalidConfigurationException) ex;
		} else if (exceptionMessage.contains(ERR_MSG_INACCESSIBLEWSDLEXCEPTION)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_wrong_base_url_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION) && exceptionMessage.contains(ERR_MSG_STATUS_CODE_THIRTEEN)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_user_account_is_locked", null);
		} else if (exceptionMessage.contains(ERR_MSG_FAILED_AUTHENTICATION)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_401)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_config_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALIF_COMPANY_ID)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_company_id_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_INVALID_USEDID_OR_PASSWORD)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_invalidconfig_exception_invalid_username_or_password_suggestion", null);
		} else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_404)) {
			buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
					"test_conf_successfactor_version_exception_suggestion", null);
		}

		else if (exceptionMessage.contains(ERR_MSG_ERROR_CODE_500)) {
			// A 500 message that names a required email or phone is not thrown here. Because this
			// is an else-if chain, the Transport error branch is then skipped as well, and the
			// exception reaches defaultException.
			if (!exceptionMessage.contains(ERR_MSG_EMAIL_REQUIRED) && !exceptionMessage.contains(ERR_MSG_PHONE_REQUIRED)) {
				buildAndThrowException(ex, InvalidConfigurationException.class, ex.getMessage(), null,
						"test_conf_successfactor_invalidconfig_exception_invalid_config_suggestion", null);
			}
		}

		else if (exceptionMessage.contains("Transport error")) {
			buildAndThrowException(ex, ConnectionFailedException.class, ex.getMessage(), null,
					"test_conf_successfactor_server_bad_gateway_exception_suggestion", null);
		}

	}

	
	/**
	 * Never returns normally. newInstance needs an accessible no-argument constructor on the
	 * target class. The detailed error is set only when errorMessageKey is non-null, with
	 * rootException.getMessage() as its argument and exOperationType inserted when given. The
	 * suggestion key is likewise set only when it is non-null.
	 */
	private <T extends ConnectorException> void buildAndThrowException(Exception rootException,
			Class<T> identifiedExClassType, String errorMessageKey, String exOperationType,
			String suggestionMessageKey, String nativeIdentity) throws T, ConnectorException {

		T e;
		try {

			e = identifiedExClassType.newInstance();
			e.initCause(rootException);

			if (errorMessageKey != null) {
				if (exOperationType != null) {
					e.setDetailedError(errorMessageKey, exOperationType, rootException.getMessage());
				} else {
					e.setDetailedError(errorMessageKey, rootException.getMessage());
				}
			}

			if (null != suggestionMessageKey) {
				e.setPossibleSuggestion(suggestionMessageKey);
			}

		}

		catch (InstantiationException | IllegalAccessException objCreateEx) {
			ConnectorException connectorException = new ConnectorException(
					"Failed to instantiate exception object." + objCreateEx.getMessage(),
					(String) null, 
		            objCreateEx);
			// T erases to ConnectorException, so this unchecked cast always succeeds. The caller
			// then receives a plain ConnectorException that wraps the reflection failure, not the
			// requested subclass, and this path throws without logging.
			throw (T)connectorException;
		}

		// Logging happens only after the exception is fully built, so the logged throwable carries
		// its cause. nativeIdentity is added to the text only when it is non-null.
		if (log.isErrorEnabled()) {
			if (nativeIdentity != null) {
				log.error("Error occurred in " + exOperationType + " operation. Native identity: " + nativeIdentity
						+ ". " + e.getMessage(), e);
			} else {
				log.error("Error occurred in " + exOperationType + ". " + e.getMessage(), e);
			}
		}

		throw e;

	}


}
