package branobex.connector.sharepointonline;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;

/**
 * This class provides the static methods use to manage and connect to SPO site
 * It includes methods that builds the connection properties for SPO sites.
 * */
public class SPOConnectionManager {

	private static Log _log = LogFactory.getLog(SPOConnectionManager.class);
	private static final String CONTENT_LENGTH = "Content-Length";
	/**
	 * HTTP header names are case-insensitive, so the upper-case spelling is accepted.
	 */
	private static final String AUTHORIZATION = "AUTHORIZATION";
	/**
	 * The trailing space separates the scheme from the token, giving "Bearer <token>".
	 */
	private static final String TOKEN_TYPE = "Bearer ";
	private static final String ENCODE_UTF_8 = "UTF-8";
	private static final String ACCEPT = "Accept";
	private static final String APPLICATION_JSON = "application/json";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String X_HTTP_METHOD = "X-HTTP-Method";
	private static final String MERGE = "MERGE";

	/**
	 * Method to process HTTP POST request ,this method is used to perform
	 * SharePoint REST API POST operation and checks the response code and
	 * responds with suitable exception.
	 * 
	 * @param urlString
	 *            Connection url as per SharePoint REST support
	 * @param requestType
	 *            Type of request POST,GET,DELETE
	 * @param paramBuffer
	 *            data which is to be sent with POST request
	 * @param _urlConnection
	 *            connection object
	 * @param accessToken
	 *            access token
	 * @param isProOperation
	 *            true if Provisioning Operation,false for other
	 * @param isUpdateReq
	 *            true if Update operation, false for other.
	 * @return int responseCode in int format
	 * @throws IOException
	 *             thrown in case of any io exception.
	 * @throws ConnectorException
	 *             thrown in case SharePoint exception
	 */
	public static int processPOSTRequest(URL urlString, String requestType,
			StringBuffer paramBuffer, HttpURLConnection _urlConnection, String accessToken, boolean isProOperation, boolean isUpdateReq)
			throws IOException, ConnectorException {

		int responseCode;
		String response;

		if (_log.isDebugEnabled()) {
			_log.debug("Preparing HTTP POST Request for : " + urlString);
		}
		// Stays 400 when the URL string is empty, so no request is sent. The 400 branch then finds
		// no error stream and returns 400 instead of throwing.
		responseCode = 400;
		try {
			if (Util.isNotNullOrEmpty(urlString.toString())) {

				/*
				 * set content-length of param string which is to be send with POST request
				 * */
				if(paramBuffer != null){
					_urlConnection.setRequestProperty(CONTENT_LENGTH,
						String.valueOf(paramBuffer.length()));
				}
				
				// If accessToken is not null then use accessToken as a request property  
				if (Util.isNotNullOrEmpty(accessToken)) {
					_urlConnection.setRequestProperty(AUTHORIZATION,
							TOKEN_TYPE + accessToken);
				}
				_urlConnection.setRequestMethod(requestType);

				
				/*
				 * Set Accept header with proper media type.
				 * */
				_urlConnection.setRequestProperty(ACCEPT, APPLICATION_JSON);

				/*
				 * if this is provisioning operation then set Content-type
				 * property for connection
				 */
				if (isProOperation) {
					_urlConnection.setRequestProperty(CONTENT_TYPE,
							APPLICATION_JSON);
				}
				/*
				 * if this is operation is for update then set merge is value for 'x-http-method' property
				 * */
				if (isUpdateReq) {
					// MERGE is sent through the X-HTTP-Method header, so the request itself still
					// goes out with requestType.
					_urlConnection.setRequestProperty(X_HTTP_METHOD, MERGE);
				}

				_urlConnection.setDoOutput(true);
				_urlConnection.setDoInput(true);

				if (_log.isDebugEnabled()) {
					_log.debug("POST Request for URL " + urlString);
				}
				// Every request property and the method must be set before connect();
				// HttpURLConnection rejects header changes once connected.
				_urlConnection.connect();
				/*
				 * if paramBuffer is not null then write it to the
				 * connection object
				 * */
				if(paramBuffer != null){
					try (OutputStreamWriter _outputStreamWriter = new OutputStreamWriter(
							_urlConnection.getOutputStream(), ENCODE_UTF_8)) {
						_outputStreamWriter.write(paramBuffer.toString());
						_outputStreamWriter.flush();
					}
				}
				// This call sends the request if it has not been sent yet, and may throw an
				// IOException, which the catches below map.
				responseCode = _urlConnection.getResponseCode();
			}
			/*
			 * if responseCode is appropriate return from this method 
			 * */
			if (responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_CREATED
					|| responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				if (_log.isDebugEnabled()) {
					_log.debug("OK");
				}
				return responseCode;
			} else {
				/*
				 * if responseCode is not appropriate then resolve error
				 * response, bucket it and throw appropriate exception
				 * */
				if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
						|| responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
						|| responseCode == HttpURLConnection.HTTP_FORBIDDEN) {

					/*
					 * no need to read the error stream for client.svc requests
					 * */
					if (urlString.toString().contains("client.svc")
							|| null == _urlConnection.getErrorStream()) {
						// client.svc responses and responses without an error body return the raw
						// code. Only 400/401/403 with a readable body are turned into exceptions.
						return responseCode;
					}
					try (BufferedReader buffer = new BufferedReader(new InputStreamReader(
							_urlConnection.getErrorStream()))) {
						response = buffer.lines().collect(
								Collectors.joining("\n"));

						/*
						 * SharePoint error responses can contain long stack
						 * traces, so only the part before "Trace ID" is kept.
						 */
						if (-1 < response.indexOf("Trace ID")) {
							// Keeps only the text before "Trace ID" and drops every "{". For
							// example, "{error: bad Trace ID: 1" becomes "error: bad ".
							response = response.substring(0,
									response.indexOf("Trace ID")).replace("{", "");
						}
						if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							// An expired token comes back as a plain 401 code instead of an
							// exception, so the caller can tell it apart from bad credentials.
							if (response.contains("Invalid JWT token. The token is expired.")) {
								return responseCode;
							}
							else {
								throw exceptionBucketing(new InvalidConfigurationException(response));
							}
						} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
							throw exceptionBucketing(new InsufficientPermissionException(response));
						} else{
							throw exceptionBucketing(new InvalidConfigurationException(response));
						}
					}
					}else{
						if (null != _urlConnection.getErrorStream()) {
							try (BufferedReader buffer = new BufferedReader(new InputStreamReader(_urlConnection.getErrorStream()))) {
								response = buffer.lines().collect(Collectors.joining("\n"));
								// In POST, status codes other than 2xx/400/401/403 become a plain
								// ConnectorException, whereas GET uses
								// InvalidConfigurationException.
								throw exceptionBucketing(new ConnectorException(response));
							}
						}
						else throw new ConnectorException("Connection refused: connect");
			
					}
				}
		} catch (UnknownHostException ex) {
			// This catch must come before IOException because UnknownHostException is a subclass.
			// exceptionBucketing checks it first for the same reason.
			if (_log.isErrorEnabled()) {
				_log.error("UnknownHostException  : ", ex);
			}
			throw exceptionBucketing(ex);
		} catch (IOException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("IOException  : ", ex);
			}
			throw exceptionBucketing(ex);
		} catch (IllegalArgumentException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("IllegalArgumentException  : ", ex);
			}
			// An IllegalArgumentException from building the request is routed through the
			// configuration bucketing.
			throw exceptionBucketing(new InvalidConfigurationException(ex));
		} 
	}

	/**
	 * Method to process HTTP GET request, this method is used to perform
	 * SharePoint REST GET operation like to get all users/group of site and
	 * checks the response code and responds with suitable exception.
	 * 
	 * @param urlString
	 *            Connection url as per SharePoint REST support
	 * @param _urlConnection
	 *            connection object
	 * @param accessToken
	 *            access token
	 * @return responseCode response Code
	 * @throws IOException
	 *             thrown in case of any io exception.
	 * @throws ConnectorException
	 *             thrown in case SharePoint exception
	 */

	public static int processGETRequest(URL urlString,
			HttpURLConnection _urlConnection, String accessToken)
			throws IOException, ConnectorException {
		int responseCode;
		String response;

		if (_log.isDebugEnabled()) {
			_log.debug("Preparing HTTP GET Request for : " + urlString);
		}
		responseCode = 400;
		try {
			if (Util.isNotNullOrEmpty(urlString.toString())) {
				if (Util.isNotNullOrEmpty(accessToken)) {
					_urlConnection.setRequestProperty(AUTHORIZATION,
							TOKEN_TYPE + accessToken);
				}
				// For client.svc URLs this replaces any token set above with a bare "Bearer ", so
				// those requests never carry the access token.
				if (urlString.toString().contains("client.svc")) {
					_urlConnection.setRequestProperty(AUTHORIZATION,
							TOKEN_TYPE);
				}
				_urlConnection.setRequestMethod("GET");
				// No body is ever written here, so the request method stays GET even though output
				// is enabled.
				_urlConnection.setDoOutput(true);

				/*
				 * Set media type in case of application/json in case of REST
				 * call
				 */
				_urlConnection.setRequestProperty(ACCEPT, APPLICATION_JSON);
				_urlConnection.setDoInput(true);
				_urlConnection.connect();
				if (_log.isDebugEnabled()) {
					_log.debug("GET Request for URL " + urlString);
				}
				responseCode = _urlConnection.getResponseCode();
			}
			if (responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_CREATED) {
				if (_log.isDebugEnabled()) {
					_log.info("OK");
				}
			} else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
					|| responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
					|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
					) {
				if (urlString.toString().contains("client.svc")
						|| null == _urlConnection.getErrorStream()) {
					return responseCode;
				}
				try (BufferedReader buffer = new BufferedReader(new InputStreamReader(
						_urlConnection.getErrorStream()))) {
					response = buffer.lines().collect(
							Collectors.joining("\n"));
					if (-1 < response.indexOf("Trace ID")) {
						response = response.substring(0, response.indexOf("Trace ID")).replace("{", "");
					}
					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

						if (response.contains("Invalid JWT token. The token is expired.")) {
							return responseCode;
						}
						else {
							// Unlike the POST path, a 401 that is not an expired token is only
							// logged and returned here, not thrown.
							if (_log.isWarnEnabled()) {
								_log.warn(response);
							}
							if (urlString.toString().contains("-my")) {
								return responseCode;
							}
							return responseCode;
						}
					}else
						if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
						{
							throw exceptionBucketing(new InsufficientPermissionException(response));
						}
						else{throw exceptionBucketing(new InvalidConfigurationException(response));}
				}
			} 
		
			else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				/*
				 * A non existing user or group is reported with a 500
				 * response, which is returned to the caller.
				 */
				if (null == _urlConnection.getErrorStream()) {
					throw exceptionBucketing(new InvalidConfigurationException("HTTP " + responseCode));
				}
				try (BufferedReader buffer = new BufferedReader(new InputStreamReader(
						_urlConnection.getErrorStream()))) {
					response = buffer.lines()
							.collect(Collectors.joining("\n"));
					// Only a missing user or group keeps the 500 and returns it to the caller. Any
					// other 500 body is thrown as a configuration error.
					if (response.contains("User cannot be found.") || response.contains("Group cannot be found.")) {
						responseCode = 500;
					} else {
						throw exceptionBucketing(new InvalidConfigurationException(response));
					}
				}
			}

			else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				/*
				 * In case of non existing Site URL
				 */
				if (_log.isWarnEnabled()) {
				 // A 404 is only logged and the code is returned, so callers must check for it.
				 _log.warn("404 RESOURCE NOT FOUND for Site URL : "+urlString);
				}		
			} 
			
			else {
				if (null != _urlConnection.getErrorStream()) {
					try (BufferedReader buffer = new BufferedReader(new InputStreamReader(_urlConnection.getErrorStream()))) {
						response = buffer.lines().collect(Collectors.joining("\n"));
						throw exceptionBucketing(new InvalidConfigurationException(response));
					}
				}
				else throw new ConnectorException("Connection refused: connect");							
			}
		} catch (UnknownHostException  ex) {
			if (_log.isErrorEnabled()) {
				_log.error("UnknownHostException  : ", ex);
			}
			throw exceptionBucketing(ex);
		} catch (IOException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("IOException  : ", ex);
			}
			throw exceptionBucketing(ex);
		} catch (IllegalArgumentException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("IllegalArgumentException  : ", ex);
			}
			throw exceptionBucketing(new InvalidConfigurationException(ex));
		}
		return responseCode;
	}

	/**
	 * This method create String using Hashmap and encode variable parameters
	 * 
	 * @param params
	 * 
	 * @return StringBuilder
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public static StringBuilder getDataString(HashMap<String, String> params)
			throws UnsupportedEncodingException {

		if (_log.isInfoEnabled()) {
			_log.info("Creating data String");
		}

		StringBuilder result = new StringBuilder();

		// An empty map yields an empty builder.
		if (!Util.isEmpty(params)) {
			boolean first = true;
			// Pair order follows HashMap iteration, not insertion order.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Pairs with a null or empty key or value are dropped. For example, {a="x y",
				// b=""} gives "a=x+y", because URLEncoder encodes a space as '+'.
				if (Util.isNotNullOrEmpty(entry.getKey()) && Util.isNotNullOrEmpty(entry.getValue())) {
					// The flag puts "&" only between written pairs, so skipped entries never leave
					// a leading "&" or "&&".
					if (first) {
						first = false;
					} else {
						result.append("&");
					}
					result.append(URLEncoder.encode(entry.getKey(), ENCODE_UTF_8));
					result.append("=");
					result.append(URLEncoder.encode(entry.getValue(),ENCODE_UTF_8));
				}
			}
		}
		return result;
	}

	/**
	 * Maps the given exception to a ConnectorException with detailed error
	 * and possible suggestion.
	 * 
	 * @param exception
	 * @return connexcep ConnectorException
	 */

	public static ConnectorException exceptionBucketing(Exception exception) {
		// The exception is returned rather than thrown; callers throw the result.
		ConnectorException conexcep;
		if (_log.isInfoEnabled()) {
			_log.info(" inside exceptionBucketing");
		}
		// Checks run in order and the first matching message substring decides the suggestion key.
		// A message that holds several keys gets only the first.
		if (exception instanceof InvalidConfigurationException) {
			InvalidConfigurationException e = (InvalidConfigurationException) exception;
			if (e.getMessage() != null
					&& e.getMessage().contains("'Domain' is not defined")) {
				e.setDetailedError(e.getMessage());
				e.setPossibleSuggestion("suggestion_domain_empty");
				return e;
			} else if (e.getMessage() != null
					&& e.getMessage().contains("'client_ID' is not defined")) {
				e.setDetailedError(e.getMessage());
				e.setPossibleSuggestion("suggestion_client_id_empty");
				return e;
			} else if (e.getMessage() != null && e.getMessage().contains("'client_secret' is not defined")) {
				e.setDetailedError(e.getMessage());
				e.setPossibleSuggestion("suggestion_client_secret_id_empty");
				return e;
			} else if (e.getMessage() != null && e.getMessage().contains("unauthorized_client")) {
				e.setDetailedError(e.getMessage());
				e.setPossibleSuggestion("suggestion_client_id_not_correct");
				return e;
			} else if (e.getMessage() != null && e.getMessage().contains("Invalid client secret is provided")) {
				e.setDetailedError(e.getMessage());
				e.setPossibleSuggestion("suggestion_client_secret_is_not_correct");
				return  e;
			}
			else if (e.getMessage() != null && (e.getMessage().contains("Domain is Invalid") ||e.getMessage().contains("host = null")
					|| e.getMessage().contains("invalid_resource") || e.getMessage().contains("404 FILE NOT FOUND"))) {
				e.setDetailedError(e.getMessage());
				e.setPossibleSuggestion("suggestion_Sharepoint_domain_invalid");
                   return  e;
			}

			else {
				if (_log.isErrorEnabled()) {
					_log.error("InvalidConfigurationException  : ", e);
				}
				// Any other configuration message falls back to this key.
				e.setDetailedError("suggestion_client_id_secret_not_match", e.getMessage());
				return e;
			}
		} else if (exception instanceof UnknownHostException) {
			InvalidConfigurationException ex = new InvalidConfigurationException(exception);
			ex.setDetailedError("UnKnownHost : " + exception.getMessage());
			ex.setPossibleSuggestion("suggestion_Sharepoint_domain_invalid");
			return ex;
		} else if (exception instanceof IOException) {
			{
				
				// Matched on message text only, so a differently worded OS message falls through
				// to the branches below.
				if(exception.getMessage() != null &&(exception.getMessage().contains("Network is unreachable: connect")||exception.getMessage().contains("Connection refused: connect")))
				{
					   ConnectionFailedException ex = new ConnectionFailedException(exception);
					   ex.setDetailedError("Failed to connect " + ex.getMessage(), exception.getMessage());
					   ex.setPossibleSuggestion("suggestion_network_connection");
					   return ex;
				}
                else if(exception.getCause()!=null && (exception.getClass().equals(MalformedURLException.class)||exception.getCause() instanceof  NumberFormatException))

                {
                    ConnectionFailedException ex = new ConnectionFailedException(exception);
                    ex.setDetailedError("Failed to connect " + ex.getMessage(), ex.getMessage());
                    ex.setPossibleSuggestion("suggestion_Sharepoint_domain_invalid");
                    return  ex;
				}
                else
                if(exception.getCause()!=null && exception.getCause() instanceof  IOException )
                {
                    ConnectionFailedException ex = new ConnectionFailedException(exception);
                    ex.setDetailedError("Failed to connect " + ex.getMessage(), ex.getMessage());
                    ex.setPossibleSuggestion("suggestion_retry");
                    return ex;
                }
                else
                	{
					
	               if (_log.isErrorEnabled()) {
						_log.error("IOException : ", exception);
					}
					// Any other IOException gets no suggestion.
					ConnectionFailedException ex = new ConnectionFailedException(exception);
					ex.setDetailedError("Failed to connect", ex.getMessage());
					return ex;
                	}
			}
		} else if (exception instanceof InsufficientPermissionException) {
			// An InsufficientPermissionException without an audience message falls through to the
			// generic path and is returned unchanged.
			InsufficientPermissionException e = (InsufficientPermissionException) exception;
			if(e.getMessage() != null && (e.getMessage().contains("Microsoft.IdentityModel.Tokens.AudienceUriValidationFailedException") 
					|| e.getMessage().contains("The Security Token failed Audience restriction validation"))) {
			   e.setDetailedError(exception.getMessage());
			   e.setPossibleSuggestion("suggestion_insufficient_permission");
			   return e;
		   }
		}
		else if(exception instanceof InvalidRequestException) {
			// An InvalidRequestException is always returned as is; a suggestion is added only when
			// a known message matches.
			InvalidRequestException e = (InvalidRequestException) exception;
			if (e.getMessage() != null
					&& e.getMessage().contains("Provisioning Plan is invalid")) {
				e.setDetailedError(exception.getMessage());
				e.setPossibleSuggestion("Provide correct Provisioning plan with request object");
			} 
			else if (e.getMessage() != null && e.getMessage().contains("Required attribute 'nativeIdentity' is not defined")) {
				e.setDetailedError(exception.getMessage());
				e.setPossibleSuggestion("Verify that 'nativeIdentity' has a valid value");
			}
			return e;
		}
		if (_log.isErrorEnabled()) {
			_log.error(" ExceptionBucketing : Exception received : " + exception);
		}
		// Connector exceptions that reach here are returned unchanged. Anything else is wrapped,
		// keeping its message and cause.
		if (exception instanceof ConnectorException) {
			conexcep = (ConnectorException) exception;
		} else {
			conexcep = new ConnectorException(exception.getMessage(), exception);
		}
		if (_log.isInfoEnabled()) {
			_log.info(" exiting Exception handling method");
		}
		return conexcep;
	}

}
