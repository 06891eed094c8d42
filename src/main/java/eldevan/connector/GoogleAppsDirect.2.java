package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class GoogleAppsDirect extends AbstractConnector {

	private String _clientID;
	private String _clientSecret;
	private String _refreshToken;
	private String _accessToken;
	private String _domainName;
	private String _customerID = "my_customer";
	private String _groupDetails;
	private int _pageSize;
	private String _tokenType;
	/**
	 * Defaults below apply until init() reads configured values.
	 */
	private int _maxReadRetryCount = 5;
	private int _maxReadTimeout = 180;
	private boolean _isContinueOnError = false;
	private boolean _skipAlias = false;
	private int _maxDataTransferStatusRetryCount = 5;
	private URL _url;
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	private JSONObject _jsonObject;
	/**
	 * Set true after any 200 and false after a 401-triggered refresh. It allows one refresh per
	 * run of failures.
	 */
	private boolean _validAccess;
	private String _separator = ".";
	static private Log _log = LogFactory.getLog(GoogleAppsDirect.class);
	private static int _maxPoolSize;

	/** Constructor */
	public GoogleAppsDirect(ConnectorConfig config, eldevan.Log _log) throws Exception {
		super(config, _log);
		_pageSize = 100;
		_validAccess = true;
		if (_log.isDebugEnabled())
			_log.debug("Inside parameterised constructor of GoogleAppsDirect");
	}

	/** Implementing abstract Method of Interface **/
	public void close() {
	}

	/** Implementing abstract Method of Abstract connector **/
	public List<Connector.Feature> getSupportedFeatures(String objectType) {
		// Every feature is reported for every object type, and objectType is ignored.
		return Arrays.asList(Connector.Feature.values());
	}

	/**
	 * This function send a read request to the google server with given url.
	 * The variable emailsettings specifies whether the request should be for
	 * read email settings or others i.e. user accounts, group accounts,
	 * membership etc.
	 * 
	 */
	private void processReadRequest(String urlString, boolean emailSettings)
			throws IOException, ParseException {
		try {
			int nRetryCount = 1;
			if (_log.isDebugEnabled()) {
				_log.debug("Inside Process Read Request with emailSettings - "
						+ emailSettings + " and urlString - " + urlString);
			}
			boolean bRetry = processRead(urlString, emailSettings);
			// The first call is outside the loop, so at most 1 + _maxReadRetryCount requests are
			// made. Zero or a negative count means no retries at all.
			while (bRetry && nRetryCount <= _maxReadRetryCount) {
				bRetry = processRead(urlString, emailSettings);
				// Apply retry mechanism.
				Random randomGenerator = new Random();
				if (_log.isDebugEnabled()) {
					_log.debug("Applying retry mechanasim : Retry count : "
							+ nRetryCount);
				}
				// Backoff doubles with each attempt and adds up to 1000 ms of jitter. Attempt 1
				// sleeps 2000–3000 ms, attempt 5 sleeps 32000–33000 ms.
				int sleepInterval = (1 << nRetryCount) * 1000
						+ randomGenerator.nextInt(1001);
				if (_log.isDebugEnabled()) {
					_log.debug("Sleep Interval : " + sleepInterval + "");
				}
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					if (_log.isDebugEnabled()) {
						_log.debug("Inside the catch block of while loop. ");
					}
				}
				nRetryCount++;
			}
			// bRetry can only still be true here once the retry budget is used up.
			if (bRetry && nRetryCount > _maxReadRetryCount) {
				if (_log.isErrorEnabled()) {
					_log.error("Exceeded max retry count " + _maxReadRetryCount);
				}
				throw new Exception(
						"Exception occurred while trying to receive data from Server.");
			}
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled()){
				_log.error("ObjectNotFoundException occurred in processReadRequest. ",e);
			}
			throw e;
		}catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in processReadRequest. ", e);
			throw new ConnectorException(
					"Exception occurred in processReadRequest.  Error - " + e, e);
		}
	}

	/**
	 * This function makes a multithreaded read request to the server with given
	 * url. the parameter emailSettings specifies whether the request is for
	 * email setting readRequest. It returns a jsonObject which calling method
	 * shall use to check for the need of retry
	 * 
	 */
	@SuppressWarnings("unchecked")
	private JSONObject processReadRequestMultithreaded(String urlString,
			boolean emailSettings) throws IOException, ParseException {
		JSONObject object = null;
		try {
			int nRetryCount = 1;
			if (_log.isDebugEnabled()) {
				_log.debug("Inside processReadRequestMultithreaded with emailSettings - "
						+ emailSettings + " and urlString - " + urlString);
			}
			// The "retry" key is removed so the returned object carries only response data back to
			// the caller.
			Boolean bRetry = false;
			object = processReadMultithreaded(urlString, emailSettings);
			if (object != null && object.get("retry") != null) {
				bRetry = (Boolean) object.get("retry"); // Retry Mechanism Call
				object.remove("retry");
			}
			while (bRetry && nRetryCount <= _maxReadRetryCount) {
				object = processReadMultithreaded(urlString, emailSettings);
				// A null result stops retrying, and the null is returned as is.
				if (object == null)
					break;
				if (object.get("retry") != null) {
					bRetry = (Boolean) object.get("retry");
					object.remove("retry");
				}
				// Apply retry mechanism.
				Random randomGenerator = new Random();
				if (_log.isDebugEnabled()) {
					_log.debug("processReadRequestMultithreaded :Applying retry mechanism : Retry count : "
							+ nRetryCount);
				}
				int sleepInterval = (1 << nRetryCount) * 1000
						+ randomGenerator.nextInt(1001);
				if (_log.isDebugEnabled()) {
					_log.debug("Sleep Interval : " + sleepInterval + "");
				}
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException e) {
					if (_log.isDebugEnabled()) {
						_log.debug("processReadRequestMultithreaded : InterruptedExceptionException occurred Inside the catch block of while loop. ");
					}
				}
				nRetryCount++;
			}
			if (bRetry && nRetryCount > _maxReadRetryCount) {
				if (_log.isErrorEnabled()) {
					_log.error("processReadRequestMultithreaded : InterruptedException Exceeded max retry count "
							+ _maxReadRetryCount);
				}
				throw new Exception(
						"Exception occurred while trying to receive data from Server.");
			}
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled()){
				_log.error("ObjectNotFoundException occurred in processReadRequestMultithreaded. ",e);
			}
			throw e;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in processReadRequestMembership. ", e);
			throw new ConnectorException(
					"Exception occurred in processReadRequestMembership.  Error - "
							+ e, e);
		}
		// Holds the last attempt's data, with the "retry" key already stripped.
		return object;
	}

	/**
	 * This function makes a multithreaded readRequest using given url. The
	 * parameter emailSetting specifies whether the request is for email
	 * settings. Returns a JSON object to calling function, which it can use to
	 * check for need of the retry again.
	 * 
	 */
	@SuppressWarnings("unchecked")
	private JSONObject processReadMultithreaded(String urlString,
			boolean emailSettings) throws IOException, ParseException {
		if (_log.isDebugEnabled()) {
			_log.debug("Inside processReadMultithreaded with emailSettings - "
					+ emailSettings + " and urlString - " + urlString);
		}
		// This empty object exists to carry the "retry" flag. On 200 it is replaced by the parsed
		// result.
		JSONObject jsonObject = new JSONObject();
		HttpURLConnection urlConnection;
		try {
			int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			URL url = new URL(urlString);
			ConnectorProxy connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(url);
			if (proxy != null) {
				if (_log.isDebugEnabled())
					_log.debug("proxy configured");
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				if (_log.isDebugEnabled())
					_log.debug("No proxy configured");
				urlConnection = (HttpURLConnection) url.openConnection();
			}
			if (emailSettings) {
				urlConnection.setRequestProperty("Content-Type",
						"application/atom+xml");
			} else {
				urlConnection.setRequestProperty("Content-Type",
						"application/json");
				urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
			// _maxReadTimeout is in seconds. The default 180 gives 180000 ms.
			urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization", _tokenType + " "
					+ _accessToken);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			responseCode = urlConnection.getResponseCode();

			if (_log.isDebugEnabled()) {
				_log.debug("responseCode - " + responseCode
						+ " response message - "
						+ urlConnection.getResponseMessage()
						+ " for URL Connection - "
						+ urlConnection.toString());
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				_validAccess = true;
				jsonObject = setObjectValueMultithreaded(emailSettings,
						urlConnection);
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
					&& _validAccess) {
				_validAccess = false;
				init();
				jsonObject.put("retry", true);
				if (_log.isInfoEnabled()) {
					_log.info("Inside HTTP_UNAUTHORIZED and calling init again and retry for url:"
							+ urlString);
				}
			} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE
					|| responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
					|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
					&& "|rate limit exceeded|user rate limit exceeded|"
							.contains("|" + 
									this.getErrorMessage(null)
									.toLowerCase() + "|")) {
				if (_log.isInfoEnabled()) {
					_log.info("responseCode - " + responseCode
							+ " response message - "
							+ urlConnection.getResponseMessage()
							+ " for url:" + urlString + "Retry:True");
				}
				jsonObject.put("retry", true);
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				if(_log.isErrorEnabled()){
					_log.error("ObjectNotFoundException occurred in processReadMultithreaded. ");
				}
				throw new ObjectNotFoundException();
			} else {
				if (_log.isErrorEnabled()) {
					_log.error("In processReadMemebership HTTP not ended OK. Reponse Code - "
							+ responseCode
							+ " Error - "
							+ urlConnection.getResponseMessage());
				}
				throw new ConnectorException(
						"HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - "
								+ urlConnection.getResponseMessage());
			}
		} catch (SocketTimeoutException ex) {
			if (_log.isDebugEnabled())
				_log.debug(
						"SocketTimeoutException in processReadMultithreaded in reading "
								+ urlString, ex);
			jsonObject.put("retry", true);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exiting processReadMultithreaded");
		}
		return jsonObject;
	}

	/**
	 * This function reads the response from the given URL. emailSettings
	 * determines if the request is for read of email settings or not. Returns
	 * true if the request shall be retried.
	 * 
	 */
	private boolean processRead(String urlString, boolean emailSettings)
			throws IOException, ParseException {
		if (_log.isDebugEnabled())
			_log.debug("Inside processRead with emailSettings - "
					+ emailSettings + " and urlString - " + urlString);
		boolean bRetryRequest = false;
		try {
			int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
			// The URL and connection live in instance fields shared with processUpdateRequest and
			// getAccessToken. Two overlapping calls on one instance overwrite each other's
			// connection, whereas processReadMultithreaded keeps its connection local.
			_url = new URL(urlString);
			ConnectorProxy connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(_url);
			if (proxy != null) {
				if (_log.isDebugEnabled())
					_log.debug("Inside proxy != null");
				_urlConnection = (HttpURLConnection) _url.openConnection(proxy);
			} else {
				if (_log.isDebugEnabled())
					_log.debug("No proxy configured");
				_urlConnection = (HttpURLConnection) _url.openConnection();
			}
			if (emailSettings) {
				_urlConnection.setRequestProperty("Content-Type",
						"application/atom+xml");
			} else {
				_urlConnection.setRequestProperty("Content-Type",
						"application/json");
				_urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout); // Set Read
																	// Timeout in
																	// Milli
																	// Seconds.
			_urlConnection.setRequestMethod("GET");
			_urlConnection.setRequestProperty("Authorization", _tokenType + " "
					+ _accessToken);
			_urlConnection.setDoOutput(true);
			_urlConnection.setDoInput(true);
			responseCode = _urlConnection.getResponseCode();

			if (_log.isDebugEnabled()) {
				_log.debug("responseCode - " + responseCode
						+ " response message - "
						+ _urlConnection.getResponseMessage()
						+ " for URL Connection - "
						+ _urlConnection.toString());
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (_log.isDebugEnabled())
					_log.debug("Valid response");
				_validAccess = true;
				setObjectValue(emailSettings);
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
					&& _validAccess) {
				_validAccess = false;
				if (_log.isDebugEnabled()) {
					_log.debug("Inside HTTP_UNAUTHORIZED and calling init again");
				}
				init();
				// A 401 triggers one token refresh and a retry. _validAccess was cleared before
				// init(), so a second 401 before any 200 throws instead of looping.
				bRetryRequest = true; // Set Flag if Request shall be retried
			} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE
					|| responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
					|| responseCode == HttpURLConnection.HTTP_FORBIDDEN
					&& "|rate limit exceeded|user rate limit exceeded|"
							.contains("|" 
									+ this.getErrorMessage(null)
									.toLowerCase() + "|")) {
				if (_log.isDebugEnabled()) {
					_log.debug("Inside HTTP_UNAVAILABLE,HTTP_INTERNAL_ERROR,HTTP_FORBIDDEN");
				}
				if (_log.isInfoEnabled()) {
					_log.info("responseCode - " + responseCode
							+ " response message - "
							+ _urlConnection.getResponseMessage()
							+ " for url:" + urlString + "Retry:True");
				}
				bRetryRequest = true; // Set Flag if Request shall be retried
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				if(_log.isErrorEnabled()){
					_log.error("ObjectNotFoundException occurred in processRead. ");
				}
				throw new ObjectNotFoundException();
			} else {
				if (_log.isErrorEnabled()) {
					_log.error("In processRead HTTP not ended OK. Reponse Code - "
							+ responseCode
							+ " Error - "
							+ _urlConnection.getResponseMessage());
				}
				throw new ConnectorException(
						"HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - "
								+ _urlConnection.getResponseMessage());
			}
		} catch (SocketTimeoutException ex) {
			if (_log.isDebugEnabled())
				_log.debug("SocketTimeoutException in processRead in reading "
						+ urlString, ex);
			bRetryRequest = true;
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exiting processRead");
		}
		return bRetryRequest;
	}

	/**
	 * This function is used for every patch, push and create request to the
	 * server. It takes urlstring, emailSettings flag, RequestType, Paramter of
	 * request ,paramBuffer to send to the server and encoded Flag which
	 * sepecifies that the data is to be sent to the server has to be encoded
	 * with the reuest.
	 */
	private int processUpdateRequest(String urlString, boolean emailSettings,
			String requestType, StringBuffer paramBuffer, boolean encoded)
			throws IOException, ParseException {
		// With debug on, a body containing "password" must be valid JSON, because it is parsed
		// only to drop that key before logging. A non-JSON body makes this throw ParseException.
		if (_log.isDebugEnabled()) {
			if (paramBuffer != null && paramBuffer.length() > 0
					&& paramBuffer.toString().contains("password")) {
				JSONParser parser = new JSONParser();
				JSONObject jsonobj = (JSONObject) parser.parse(paramBuffer
						.toString());
				jsonobj.remove("password");
				_log.debug("Inside processUpdateRequest with emailSettings - "
						+ emailSettings + " requestType - " + requestType
						+ " paramBuffer - " + jsonobj + " urlString - "
						+ urlString);
			} else if (paramBuffer == null
					|| (paramBuffer != null
							&& paramBuffer.length() > 0
							&& !paramBuffer.toString().contains("client_id")
							&& !paramBuffer.toString().contains("refresh_token")
							&& !paramBuffer.toString().contains("client_secret")))
				_log.debug("Inside processUpdateRequest with emailSettings - "
						+ emailSettings + " requestType - " + requestType
						+ " paramBuffer - " + paramBuffer + " urlString - "
						+ urlString);
		}

		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		_url = new URL(urlString);
		ConnectorProxy connProxy = new ConnectorProxy();
		Proxy proxy = connProxy.getProxy(_url);
		if (proxy != null) {
			if (_log.isDebugEnabled())
				_log.debug("Inside proxy != null");
			_urlConnection = (HttpURLConnection) _url.openConnection(proxy);
		} else {
			if (_log.isDebugEnabled())
				_log.debug("No proxy configured");
			_urlConnection = (HttpURLConnection) _url.openConnection();
		}
		if (paramBuffer != null) {
			_urlConnection.setRequestProperty("Content-Length",
					paramBuffer.length() + "");
		}
		if (emailSettings) {
			_urlConnection.setRequestProperty("Content-Type",
					"application/atom+xml");
		} else {
			_urlConnection.setRequestProperty("Content-Type",
					"application/json");
			// Form-encoded bodies, such as the token request, replace the JSON content type set
			// just above.
			if (encoded) {
				_urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
		}
		// The token request itself runs before any access token exists, so the header is sent only
		// when one is present.
		if (Util.isNotNullOrEmpty(_accessToken))
			_urlConnection.setRequestProperty("Authorization", _tokenType + " "
					+ _accessToken);
		_urlConnection.setRequestMethod(requestType);
		_urlConnection.setDoOutput(true);
		_urlConnection.setDoInput(true);
		// The body must be written before getResponseCode(), which sends the request. Writing
		// afterwards would fail once the request is committed.
		if (paramBuffer != null) {
			if (_log.isDebugEnabled())
				_log.debug("inside paramBuffer!=null");
			_outputStreamWriter = new OutputStreamWriter(
					_urlConnection.getOutputStream(), "UTF-8");
			_outputStreamWriter.write(paramBuffer.toString());
			_outputStreamWriter.flush();
			_outputStreamWriter.close();
		}
		responseCode = _urlConnection.getResponseCode();
		if (_log.isDebugEnabled())
			_log.debug("responseCode - " + responseCode);
		// Only 200 and 201 parse a response body. Every other code is returned to the caller to
		// judge, and no exception is raised here.
		if (responseCode == HttpURLConnection.HTTP_OK
				|| responseCode == HttpURLConnection.HTTP_CREATED)
			setObjectValue(emailSettings);

		if (_log.isDebugEnabled()) {
			_log.debug("Exiting processUpdateRequest");
		}
		return responseCode;
	}

	/**
	 * This function is used to get the access token by sending the stored
	 * refresh token to the authroisation server and getting the access token.
	 * It also gets access token Type.
	 * 
	 */
	private void getAccessToken() {
		if (_log.isDebugEnabled())
			_log.debug("Inside getAccessToken");
		try {
			StringBuffer paramBuffer = new StringBuffer();
			paramBuffer.append("refresh_token=" + _refreshToken);
			paramBuffer.append("&client_id=" + _clientID);
			paramBuffer.append("&client_secret=" + _clientSecret);
			// The refresh-token grant exchanges the stored refresh token for a new access token.
			paramBuffer.append("&grant_type=refresh_token");
			int responseCode = processUpdateRequest(
					"https://accounts.google.com/o/oauth2/token", false, "POST",
					paramBuffer, true);
			if (_log.isDebugEnabled())
				_log.debug("responseCode - " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (_log.isErrorEnabled()) {
					_log.error("In getAccessToken HTTP not ended OK. Reponse Code - "
							+ responseCode
							+ " Error - "
							+ _urlConnection.getResponseMessage());
				}
				throw new ConnectorException(
						"HTTP not ended OK. Reponse Code - " + responseCode
								+ " Error - "
								+ _urlConnection.getResponseMessage());
			}
			// Both token and type are needed, because every request sends "Authorization: <type>
			// <token>".
			_accessToken = (String) _jsonObject.get("access_token");
			_tokenType = (String) _jsonObject.get("token_type");
			_urlConnection.disconnect();
			// Null and empty tokens are both rejected, so later requests never go out with a blank
			// credential.
			if (Util.isNullOrEmpty(_accessToken)) {
				if (_log.isErrorEnabled()) {
					_log.error("Access Token is null");
				}
				throw new ConnectorException("Access Token is null");
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception occurred  in getAccessToken", e);
			}
			throw new ConnectorException(e);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exiting getAccessToken");
		}
	}

	/**
	 * This function is used to initialise the connector with given parameters
	 * and get the access token and checks if maximum number of thread count and
	 * retry count is configured in the connector.
	 */
	private void init() {
		if (_log.isDebugEnabled())
			_log.debug("Inside init");
		// Configuration is re-read on every call, including the re-init after a 401.
		this._clientID = config.getString("clientID");
		this._clientSecret = config.getString("clientSecret");
		this._refreshToken = config.getString("refreshToken");
		this._domainName = config.getString("domainName");
		this._groupDetails = config.getString("groupDetails");
		_skipAlias = config.getBoolean("isSkipAlias");
		String poolSize = config.getString("maxThreadCount");
		// _maxPoolSize is static, so the last instance to run init() sets it for all instances. A
		// blank value leaves the previous one unchanged.
		if (Util.isNotNullOrEmpty(poolSize))
			_maxPoolSize = Integer.parseInt(poolSize);
		this._separator = config.getString("separator");
		if (Util.isNullOrEmpty(_separator))
			_separator = ".";
		String strMaxRetryCount = config.getString("maxReadRetryCount"); // Get
																			// the
																			// max
																			// retry
																			// count
																			// from
																			// the
																			// Application.
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			// A non-numeric value makes parseInt throw NumberFormatException, which aborts init.
			_maxReadRetryCount = Integer.parseInt(strMaxRetryCount);
		}
		strMaxRetryCount = config.getString("maxDataTransferStatusRetryCount"); // Get
																				// the
																				// maxDataTransferRetryCount
																				// from
																				// the
																				// Application.
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			_maxDataTransferStatusRetryCount = Integer
					.parseInt(strMaxRetryCount);
		}
		String strMaxReadTimeout = config.getString("maxReadTimeout");
		if (Util.isNotNullOrEmpty(strMaxReadTimeout)) {
			_maxReadTimeout = Integer.parseInt(strMaxReadTimeout);
		}
		_isContinueOnError = config.getBoolean("isContinueOnError");

		// A blank customerID falls back to "my_customer", the same value as the field default.
		_customerID = config.getString("customerID");
		if (Util.isNullOrEmpty(_customerID)) {
			_customerID = "my_customer";
		}
		// The token is fetched last because it needs the client ID, secret and refresh token
		// loaded above.
		getAccessToken();
		if (_log.isDebugEnabled())
			_log.debug("Exiting init");
	}

	/**
	 * This function determines whether a given attribute MANAGERS and OWENERS
	 * is involved or not in the schema which needs to be provisioned.
	 */
	public boolean isGetMemberRequired() {
		List<String> attributeList = getSchema().getAttributeNames();
		// Returns true only when both attributes are in the schema. Either one alone is not
		// enough.
		if(attributeList.contains("MANAGERS")
				&& attributeList.contains("OWNERS"))
			return true;
		return false;
	}
}
