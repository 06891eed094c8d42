/*
 * Maps failures from login, OAuth login, query and provisioning calls onto categorised connector
 * exceptions, each carrying a suggestion message key. handleException is the entry point for
 * operations: it rethrows exceptions that are already ConnectorException, tries the handler chosen
 * by the operation type, then the generic network checks, and finally wraps whatever is left, so
 * it never returns normally. handleProvisionResult instead records errors on a ProvisioningResult,
 * bucketing the exception or response text by substring against the phrase lists gathered in
 * EXCEPTION_MAP_FOR_PROVISION. Several branches treat SSL failures differently when any HTTP or
 * HTTPS proxy user or host system property is set.
 */
package branobex.connector;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.axis.AxisFault;

import branobex.connector.salesforce.webservices.partner.ApiFault;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Stateless utility with only static members; the only shared state is the phrase lists and the
 * map built from them at class load, which this code never modifies.
 */
public class ForceConnectorExceptionHandler {

	// ****************** PROVISION EXCEPTION CATEGORIES *****************//
	private static final String OBJECT_ALREADY_EXISTS_EXCEPTION = "ObjectAlreadyExistsException";
	/**
	 * These values must equal the simple class names used as map keys in
	 * createExceptionMapForProvision, because the switch statements compare those keys against
	 * them; if a category class name stopped matching its constant, its matches would fall to the
	 * default ConnectorException branch.
	 */
	private static final String INVALID_REQUEST_EXCEPTION = "InvalidRequestException";
	private static final String TIMEOUT_EXCEPTION = "TimeoutException";
	private static final String INSUFFICIENT_PERMISSION_EXCEPTION = "InsufficientPermissionException";
	private static final String INVALID_CONFIGURATIN_EXCEPTION = "InvalidConfigurationException";

	/**
	 * Proxy system property names; a proxy counts as configured when any one of the four is
	 * non-empty according to Util.isNotNullOrEmpty.
	 */
	private static final String HTTP_PROXYUSER = "http.proxyUser";
	private static final String HTTPS_PROXYUSER = "https.proxyUser";
	private static final String HTTP_PROXYHOST = "http.proxyHost";
	private static final String HTTPS_PROXYHOST = "https.proxyHost";

	// ******************** EXCEPTION LISTS FROM ERROR MESSAGES
	// *************************//
	private static final List<String> invalidRequestExceptionList = Arrays.asList("User not created.Required Field is missing :ProfileName",
			"User not created.Please select one Profile", "Cannot create a portal user without contact",
			"Username must be in the form of an email address (for example, john@acme.com): Username",
			"Email: invalid email address", "Locale: bad value for restricted picklist field:",
			"Language: bad value for restricted picklist field:", "Email Encoding: bad value for restricted picklist field:"
			, "MALFORMED_QUERY", "INVALID_FIELD",
					"Unable to coerce attribute",
					"Disable account will not be created by Salesforce",
					"You can only assign profiles that are compatible with the user's license",
					"Could not execute JDBC batch",
					"INVALID_NEW_PASSWORD", "invalid repeated password",
					"INACTIVE_OWNER_OR_USER", "Only one role can be assigned",
					"License Limit Exceeded", "Please check Client ID",
					"user license doesn't match",
					"A duplicate value was specified for field 'ProfileId'",
					"owner or user is inactive",
					"This change in license types is not allowed",
					"data value too large:",
					"Required fields are missing:",
					"Select a different profile", "license limit exceeded");

	/**
	 * Phrases matched by substring, so any message that contains them, whatever its prefix, falls
	 * into this bucket.
	 */
	private static final List<String> objectAlreadyExistsExceptionList = Arrays.asList("The username already exists in this or another Salesforce organization",
			"The specified Federation ID already exists for this organization");

	/**
	 * Network phrases that provisioning treats as timeouts rather than configuration errors.
	 */
	private static final List<String> timeoutExceptionList = Arrays.asList("Connection timed out",
			"Network is unreachable");

	/**
	 * "user not active" also appears in the configuration list, so which bucket it lands in
	 * depends on map iteration order.
	 */
	private static final List<String> insufficientPermissionExceptionList = Arrays.asList("user not active",
			"insufficient access rights on cross-reference id",
			"INSUFFICIENT_ACCESS");

	/**
	 * "Please check Client ID" is also in the invalid request list; with overlaps the unspecified
	 * HashMap iteration order decides the category.
	 */
	private static final List<String> invalidConfigurationExceptionList = Arrays.asList("you must add a security token to your password to log in",
			"Please check Client ID", "Please check Client Secret",
			"java.net.UnknownHostException: OAuth2TokenURL.com",
			"Please check Username and Password",
			"java.net.MalformedURLException",
			"java.net.UnknownHostException",
			"java.lang.IllegalArgumentException", "Invalid URL", "Connection refused",
			"UnknownHostException", "(404)Not Found",
			"HTTPS Required", "LOGIN_MUST_USE_SECURITY_TOKEN",
			"HttpHostConnectException", "user not active", "port out of range",
			"Unable to retrieve account", "HTTPS Required", "user locked out");

	/**
	 * Chooses the handler in handleException; ITERATE and GETOBJECT share the query handler.
	 */
	public enum ExceptionOperationTypes {
		LOGIN("login"), OAUTHLOGIN("OAuth Login"),
		ITERATE("iterate"),
		GETOBJECT("Get Object");

		private final String exceptionOpType;

		private ExceptionOperationTypes(String operation) {
			exceptionOpType = operation;

		}

		@Override
		public String toString() {
			// Returns the readable label passed to the constructor instead of the constant name.
			return this.exceptionOpType;
		}
	}

	/**
	 * Always ends by throwing: each step throws once it recognises the failure, and the last step
	 * wraps anything left. Example: an AxisFault whose detail is a SocketTimeoutException during
	 * ITERATE becomes a TimeoutException with the timeout suggestion.
	 */
	public static void handleException(Exception e, ExceptionOperationTypes opType, String errorMessage) throws ConnectorException {

		// Normalised so that later concatenations never print "null" and
		// handleGenerateTokenException can call contains safely.
		errorMessage = null == errorMessage ? "" : errorMessage;
		// Only when both are null; with a null exception but a known operation, control continues
		// so the OAuth handler can still inspect errorMessage before the final throw.
		if (null == e && null == opType) {
			handleUnhandledException(errorMessage);
		} else if (e instanceof ConnectorException) {

			// Rethrown unchanged so categorised exceptions from lower layers keep their type.
			throw (ConnectorException) e;
		}

		// Each handler throws when it recognises the failure and returns otherwise, letting
		// control reach the generic checks below.
		if (null != opType) {
			switch (opType) {
				case LOGIN:
					handleLoginException(e, errorMessage);
					break;
				case OAUTHLOGIN:
					handleOauthLoginException(e, errorMessage);
					break;
				case ITERATE:
				case GETOBJECT:
					handleQueryException(e, errorMessage);
					break;
				default:
					break;
			}

		}
		// Default handling of exception;
		handleDefaultException(e, errorMessage);

		// At last if exception has not been handled by us throw generic
		// connector exception
		handleUnhandledException(e, errorMessage);

	}

	/**
	 * Declared after the lists because static initialisers run in textual order; placed earlier,
	 * the lists would still be null when the map is built.
	 */
	private static final Map<String, List<String>> EXCEPTION_MAP_FOR_PROVISION = createExceptionMapForProvision();

	/**
	 * Keys are category class simple names, matched against the string constants above.
	 */
	private static Map<String, List<String>> createExceptionMapForProvision() {
		Map<String, List<String>> provExcepMap = new HashMap<String, List<String>>();
		provExcepMap.put(InvalidRequestException.class.getSimpleName(), invalidRequestExceptionList);
		provExcepMap.put(ObjectAlreadyExistsException.class.getSimpleName(), objectAlreadyExistsExceptionList);
		provExcepMap.put(TimeoutException.class.getSimpleName(), timeoutExceptionList);
		provExcepMap.put(InsufficientPermissionException.class.getSimpleName(), insufficientPermissionExceptionList);
		provExcepMap.put(InvalidConfigurationException.class.getSimpleName(), invalidConfigurationExceptionList);

		return Collections.unmodifiableMap(provExcepMap);
	}

	/**
	 * With no exception, the trimmed buffer text is classified instead, so sb must then be
	 * non-null, and the result is not attached to object in that branch. An already categorised
	 * exception contributes its message; any other exception is bucketed and contributes its
	 * toString.
	 */
	public static ProvisioningResult handleProvisionResult(ProvisioningResult result, ProvisioningPlan.AbstractRequest object, Exception exception, StringBuffer sb) {
		if (result == null)
			result = new ProvisioningResult();

		if (null == exception) {
			result = handleProvisionException(result, sb.toString().trim());
		} else {
			if (checkIfExceptionIsAlreadyCategorised(exception)) {
				result.addError(exception.getMessage());

			} else
				result.addError(typeCastExceptionToBucket(exception).toString());

			object.setResult(result);
		}

		return result;
	}

	/**
	 * The first phrase found in the text decides the wrapper. Example: an IOException whose
	 * message contains "Connection timed out" is wrapped in a TimeoutException. A null text
	 * matches nothing, and the exception is returned unchanged.
	 */
	private static Exception typeCastExceptionToBucket(Exception exception) {
		/*
		 * For SOAP faults the fault string is matched, otherwise the
		 * exception message.
		 */
		String exceptionString = exception.getMessage();
		for (Map.Entry<String, List<String>> entry : EXCEPTION_MAP_FOR_PROVISION.entrySet()) {

			// Re-read on every outer iteration, which always yields the same fault string.
			if (exception instanceof ApiFault) {
				exceptionString = ((ApiFault) exception).getFaultString();
			}
			for (String exceptionMessage : entry.getValue()) {

				if (exceptionString != null && exceptionString.contains(exceptionMessage)) {
					switch (entry.getKey()) {
						case INVALID_REQUEST_EXCEPTION:
							exception = new InvalidRequestException(exception);
							break;
						case OBJECT_ALREADY_EXISTS_EXCEPTION:
							exception = new ObjectAlreadyExistsException(exception);
							break;
						case TIMEOUT_EXCEPTION:
							exception = new TimeoutException(exception);
							break;
						case INSUFFICIENT_PERMISSION_EXCEPTION:
							exception = new InsufficientPermissionException(exception);
							break;
						case INVALID_CONFIGURATIN_EXCEPTION:
							exception = new InvalidConfigurationException(exception);
							break;
						default:
							exception = new ConnectorException(exception);
							break;
					}
					// Returns at the first match, so for overlapping phrases the map iteration
					// order picks the category.
					return exception;
				}
			}
		}

		// No phrase matched; the caller then records the original exception's toString.
		return exception;
	}

	private static boolean checkIfExceptionIsAlreadyCategorised(Exception exception) {

		boolean exceptionIsAlreadyCategorises = false;

		// True for ConnectorException and any subclass; a null exception would fail here, but the
		// caller only passes non-null ones.
		if (ConnectorException.class.isAssignableFrom(exception.getClass()))
			exceptionIsAlreadyCategorises = true;

		return exceptionIsAlreadyCategorises;
	}

	/**
	 * Adds at most one error built from the text; because every phrase is non-empty, an empty
	 * string matches nothing and the result is returned untouched. Example: "Email: invalid email
	 * address" adds an InvalidRequestException.
	 */
	private static ProvisioningResult handleProvisionException(ProvisioningResult result, String exceptionString) {

		for (Map.Entry<String, List<String>> entry : EXCEPTION_MAP_FOR_PROVISION.entrySet()) {
			for (String exceptionMessage : entry.getValue()) {
				if (exceptionString.contains(exceptionMessage)) {
					switch (entry.getKey()) {
						case INVALID_REQUEST_EXCEPTION:
							result.addError(new InvalidRequestException(exceptionString));
							return result;
						case OBJECT_ALREADY_EXISTS_EXCEPTION:
							result.addError(new ObjectAlreadyExistsException(exceptionString));
							return result;
						case TIMEOUT_EXCEPTION:
							result.addError(new TimeoutException(exceptionString));
							return result;
						case INSUFFICIENT_PERMISSION_EXCEPTION:
							result.addError(new InsufficientPermissionException(exceptionString));
							return result;
						case INVALID_CONFIGURATIN_EXCEPTION:
							result.addError(new InvalidConfigurationException(exceptionString));
							return result;
						default:
							result.addError(new ConnectorException(exceptionString));
							return result;
					}
				}
			} // Inner For Loop

		} // Outer For Loop

		return result;
	}

	/**
	 * Null falls back to a bare message, a ConnectorException is rethrown as is, and anything else
	 * is wrapped with the caller's prefix and the exception as cause.
	 */
	private static void handleUnhandledException(Exception e, String errorMessage) throws ConnectorException {
		if (null == e) {
			handleUnhandledException(errorMessage);
		} else if (e instanceof ConnectorException) {
			throw (ConnectorException) e;
		} else {
			throw new ConnectorException(errorMessage + e.toString(), null, e);
		}

	}

	private static void handleUnhandledException(String exceptionMessage) throws ConnectorException {

		// Thrown with only the message, with no suggestion or cause.
		throw new ConnectorException(exceptionMessage, null, null);

	}

	private static void handleQueryException(Exception e, String errorMessage) throws ConnectorException {
		if (null != e) {
			// toString includes the class name and the message, so the checks below see both.
			String exceptionMessage = e.toString();
			String errordetail = errorMessage + exceptionMessage;

			if (exceptionMessage.contains("INVALID_FIELD:")) {
				// Unlike the branches below, the message here omits the caller's errorMessage
				// prefix.
				throw new InvalidConfigurationException(exceptionMessage, "sugg_message_salesforce_invalid_query_field", e);
			} else if (exceptionMessage.contains("MALFORMED_QUERY:")
					|| exceptionMessage.contains("INVALID_QUERY_FILTER_OPERATOR")) {
				throw new InvalidConfigurationException(exceptionMessage, "sugg_message_salesforce_malformed_query", e);
			} else if (e instanceof AxisFault) {
				// Network errors are judged on the AxisFault's detail throwable, not on the fault
				// itself.
				Throwable exception = ((AxisFault) e).detail;

				handleConnectionError(e, errorMessage, errordetail, exception);

			} else if (e instanceof ApiFault) {
				// For ApiFault the cause plays the same role as the AxisFault detail.
				Throwable exception = e.getCause();
				handleConnectionError(e, errorMessage, errordetail, exception);
			}
		} // null!=e

	}

	/**
	 * Text checks run before the AxisFault check, so a fault whose text matches one of them is
	 * classified by text; anything unmatched returns for default handling.
	 */
	private static void handleLoginException(Exception e, String errorMessage) throws ConnectorException {
		if (null != e) {
			String exceptionMessage = e.toString();
			String errordetail = errorMessage + exceptionMessage;

			// Needs both the port text and a configured proxy; the non-short-circuit & gives the
			// same result as && here.
			if (exceptionMessage.contains("port out of range")
					& (Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYUSER))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYUSER))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYHOST))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYHOST)))) {
				throw new InvalidConfigurationException(errordetail, "sugg_message_salesforce_invalid_proxy_auth_attr", e);
			} else if (e instanceof MalformedURLException || exceptionMessage.contains("Invalid URL")
					|| exceptionMessage.contains("(404)Not Found")
					|| exceptionMessage.contains("(400)Unknown Version")
					|| exceptionMessage.contains("(303)See Other")
			) {
				// Bad URLs and these HTTP status texts are all reported as an invalid URL.
				throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_invalid_url", e);

			} else if (exceptionMessage.contains("UNSUPPORTED_CLIENT: HTTPS Required")) {
				throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_unsupported_client", e);

			} else if (exceptionMessage.contains("INVALID_LOGIN: Invalid username, password, security token; or user locked out")) {
				// These login texts must match exactly, including punctuation, or they fall
				// through to the network checks.
				throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_invalid_login", e);
			} else if (exceptionMessage.contains("INVALID_LOGIN: Invalid username, user not active")) {
				throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_inactive_user", e);
			} else if (exceptionMessage.contains("LOGIN_MUST_USE_SECURITY_TOKEN: Invalid username, password, security token; or user locked out")) {
				throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_invalid_security_token", e);
			} else if (e instanceof AxisFault) {
				Throwable exception = ((AxisFault) e).detail;
				handleConnectionError(e, errorMessage, errordetail, exception);
			}
		} // null!=e

	}

	/**
	 * Order decides overlapping cases: ConnectException and SocketTimeoutException become timeouts
	 * first; an SSLException becomes a proxy configuration error only when a proxy property is
	 * set, and otherwise, like any other IOException, gets the connect suggestion. A null or
	 * non-IO throwable makes it return without throwing.
	 */
	private static void handleConnectionError(Exception e, String errorMessage, String errordetail, Throwable exception)
			throws InvalidConfigurationException, TimeoutException {
		if ((exception instanceof ConnectException) || (exception instanceof SocketTimeoutException)) {
			throw new TimeoutException(errordetail, "sugg_message_saleforce_timeout", e);
		} else if (exception instanceof SSLException
				&& (Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYUSER))
				|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYUSER))
				|| Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYHOST))
				|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYHOST)))) {

			// The message combines the caller's prefix, the resolved proxy error text and the
			// original exception.
			throw new InvalidConfigurationException(errorMessage + new Message("err_invalid_proxy_auth_attr", new Object[0]).toString() + ". " + e, "sugg_message_salesforce_invalid_proxy_auth_attr", e);

		} else if (exception instanceof SocketException
				|| exception instanceof UnknownHostException
				|| exception instanceof NoRouteToHostException
				|| exception instanceof IOException) {
			throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_connect", e);
		}
	}

	/**
	 * Reached when the operation handler declined or no handler exists, and it tests the exception
	 * itself rather than a cause. Unlike handleConnectionError, a SocketTimeoutException here
	 * becomes a ConnectionFailedException, not a timeout.
	 */
	private static void handleDefaultException(Exception e, String errorMessage) throws ConnectorException {
		if (null != e) {
			String errordetail = errorMessage + e.toString();
			if (e instanceof ConnectException) {
				throw new TimeoutException(errordetail, "sugg_message_saleforce_timeout", e);
			} else if (e instanceof SSLException && (Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYUSER))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYUSER))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYHOST))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYHOST)))) {
				throw new ConnectionFailedException(errorMessage + new Message("err_invalid_proxy_auth_attr", new Object[0]).toString() + ". " + e, "sugg_message_salesforce_invalid_proxy_auth_attr", e);


			} else if (e instanceof SocketException || e instanceof UnknownHostException
					|| e instanceof NoRouteToHostException
					|| e instanceof SocketTimeoutException || e instanceof IOException) {
				throw new ConnectionFailedException(errordetail, "sugg_message_saleforce_connect", e);
			}
		}

	}

	/**
	 * Unlike login, "port out of range" here requires an IllegalArgumentException and no proxy
	 * setting, and I/O failures use the OAuth connect suggestion.
	 */
	private static void handleOauthLoginException(Exception e, String errorMessage) throws ConnectorException {
		if (null != e) {
			String exceptionMessage = e.toString();
			String errordetail = errorMessage + exceptionMessage;

			if (e instanceof IllegalArgumentException && exceptionMessage.contains("port out of range")) {
				throw new InvalidConfigurationException(errordetail, "sugg_message_salesforce_invalid_proxy_auth_attr", e);
			} else if (e instanceof MalformedURLException || exceptionMessage.contains("Invalid URL")) {
				throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_invalid_oauth_url", e);
			} else if (e instanceof ConnectException) {
				// The resolved suggestion text is passed here, where the other branches pass the
				// key itself.
				String detailMessage = new Message("sugg_message_saleforce_timeout", new Object[0]).toString();
				throw new TimeoutException(errordetail, detailMessage, e);

			} else if (e instanceof SSLException && (Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYUSER))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYUSER))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTP_PROXYHOST))
					|| Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYHOST)))) {


				String detailMessage = new Message("sugg_message_salesforce_invalid_proxy_auth_attr", new Object[0]).toString();

				throw new InvalidConfigurationException(errorMessage + new Message("err_invalid_proxy_auth_attr", new Object[0]).toString() + ". " + exceptionMessage,
						detailMessage, e);

			} else if (e instanceof SocketException || e instanceof UnknownHostException
					|| e instanceof NoRouteToHostException
					|| e instanceof SocketTimeoutException || e instanceof IOException) {
				throw new InvalidConfigurationException(errordetail, "sugg_message_saleforce_oauth_connect", e);
			}
		}
		// Runs whenever no branch above threw, including when the exception is null, so the token
		// error text in errorMessage is still classified.
		if (Util.isNotNullOrEmpty(errorMessage)) {
			handleGenerateTokenException(errorMessage);
		}

	}

	//For OAuth token generation
	private static void handleGenerateTokenException(String errorMessage) throws ConnectorException {
		// "invalid_client_id" must be tested before "invalid_client", which is a substring of it;
		// otherwise client ID errors would be reported as client secret errors.
		if (errorMessage.contains("invalid_client_id")) {
			throw new InvalidConfigurationException("error_message_salesforce_invalid_clientID", "sugg_message_salesforce_invalid_clientid", null);
		} else if (errorMessage.contains("invalid_client")) {
			// These exceptions carry only message keys and no cause.
			throw new InvalidConfigurationException("error_message_salesforce_invalid_client_secret",
					"sugg_message_salesforce_invalid_client_secret", null);
		} else if (errorMessage.contains("invalid_grant")) {
			// Any other text returns, and handleException then wraps errorMessage in a generic
			// ConnectorException.
			throw new InvalidConfigurationException("error_message_salesforce_invalid_user_password",
					"sugg_message_salesforce_invalid_user_password", null);
		}

	}

}
