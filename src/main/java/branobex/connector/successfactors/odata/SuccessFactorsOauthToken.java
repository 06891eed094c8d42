package branobex.connector.successfactors.odata;

import connector.common.Util;
import connector.common.http.client.ApacheHttpClient;
import connector.common.http.client.HttpClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Untraced;

/**
 * Class to get authorization token using a SAML assertion from the
 * identity provider endpoint
 */
public class SuccessFactorsOauthToken {

	/**
	 * A token takes two POSTs: an assertion from /oauth/idp, then /oauth/token trades it for a
	 * Bearer token that is set on restClient.
	 */
	private static Log log = LogFactory
			.getLog(SuccessFactorsOauthToken.class);

	private String _userName;

	private String _baseURL; 

	private String _clientID;

	private String _companyID;

	private String _privateKey;

	private String _timeOut;
	
	private String _userId;

	/* HttpClient instance carrying the access token in its headers */
	HttpClient restClient;

	/**
	 * Constructor
	 * 
	 * @param sfConfigMap
	 *            Configuration parameters
	 */
	@Untraced
	public SuccessFactorsOauthToken(Map<String, String> sfConfigMap) {
		log.debug("Initializing the SuccessFactorsOauthToken object");
		_userName = sfConfigMap.get("userName");
		_baseURL = sfConfigMap.get("baseUrl");
		_clientID = sfConfigMap.get("client_id");
		_companyID = sfConfigMap.get("companyId"); 
		_privateKey = sfConfigMap.get("private_key");
		// apiTimeout is in minutes and is parsed with Integer.parseInt on every request, so a
		// missing or non-numeric value throws NumberFormatException then, not here.
		_timeOut = sfConfigMap.get("apiTimeout");
		_userId = sfConfigMap.get("userId");

	}

	/**
	 * This method generates access token and sets it in http client
	 * 
	 * @throws Exception
	 */
	protected void generateValidToken() throws Exception {
		if (log.isDebugEnabled())
			log.debug("In generateValidToken method");

		// createNewToken must succeed before restClient is touched; if it throws, any earlier
		// client and its headers stay as they were.
		String accessToken = createNewToken();
		log.info("Rest authenticate successfull");
		initializeRestClient(accessToken);
	}

	/**
	 * Initializes and sets the header properties to Restclient
	 * 
	 * @param accessToken
	 *            Access token
	 * @throws MalformedURLException
	 * @throws Exception
	 * 
	 */
	@Untraced
	protected void initializeRestClient(String accessToken)
			throws MalformedURLException, Exception {
		int timeOut = Integer.parseInt(_timeOut);
		// The client is built once and reused across token refreshes; each call sets headers
		// carrying the latest token.
		if (restClient == null) {
			restClient = getRestClient(_baseURL, timeOut);
		}

		Map<String, String> headerMap = new HashMap<String, String>(2);
		headerMap.put("Authorization", "Bearer " + accessToken);
		headerMap.put("Content-Type", "application/json;charset=utf-8");
		restClient.setHeaders(headerMap);

	}

	/**
	 * Method to get Access Token using private key
	 * 
	 * @return Access token
	 * @throws Exception
	 */
	@SensitiveTraceReturn
	private String createNewToken() throws Exception {
		String assertion = getSAMLAssertion();
		return getAccessToken(assertion);
	}

	/**
	 * Method to get access token using SAML assertion.Generates the HTTP
	 * request POST
	 * 
	 * @param assertion
	 *            XML document containing SAML Grant data, includes a digital
	 *            signature section
	 * @return Access Token
	 */
	@SensitiveTraceReturn
	@Untraced
	private String getAccessToken(String assertion) throws Exception {
		if (log.isDebugEnabled())
			log.debug("In getAccessToken method");

		String accessToken = null;

		try {
			/*
			 * Build the form variables
			 */
			Map<String, String> accessMap = new HashMap<String, String>();
			accessMap.put("company_id", _companyID);
			accessMap.put("client_id", _clientID);
			// The token request always sends userName as user_id, even when the assertion was made
			// for userId.
			accessMap.put("user_id", _userName);
			accessMap.put("grant_type",
					"urn:ietf:params:oauth:grant-type:saml2-bearer");
			accessMap.put("assertion", assertion);

			StringBuffer response = new StringBuffer();
			int timeOut = Integer.parseInt(_timeOut);
			// Goes through a fresh client from executePostRequest, so this request carries no
			// Bearer header from restClient.
			int status = executePostRequest(_baseURL + "/oauth/token",
					accessMap, timeOut, response);
			log.debug("response status for generate token is-" + status);

			if (status == 200) {
				JSONObject jsonObject = new JSONObject(response.toString());
				// getString throws JSONException if access_token is absent; the empty check below
				// handles a present but empty value.
				accessToken = jsonObject.getString("access_token");
				if (Util.isNullOrEmpty(accessToken)) {
					log.error("Error in generating token for user " + _userName);
					throw new Exception(response.toString());
				}
			} else if (status == 400) {
				log.error("Error in generating token for user " + _userName);
				throw new Exception(response.toString());
			} else {
				log.error("Error in generating token for user " + _userName);
				throw new Exception(response.toString());
			}

		} catch (MalformedURLException e) {
			throw new Exception(e);
		}

		return accessToken;
	}

	/**
	 * Execute SF API
	 * 
	 * @param url
	 *            SF URL
	 * @param bodyMap
	 *            HTTP post body content
	 * @param timeOut
	 *            Custom HTTP timeout
	 * @param response
	 *            HTTP response
	 * @return Response code
	 * @throws MalformedURLException
	 * @throws Exception
	 */
	@Untraced
	private int executePostRequest(String url, Map<String, String> bodyMap,
			int timeOut, StringBuffer response) throws MalformedURLException,
			Exception {
		if (log.isDebugEnabled())
			log.debug("In executePostRequest method to execute SF API");
		// A new client per call, set up from the full URL, so host, port and scheme come from it.
		HttpClient client = getRestClient(url, timeOut);
		int status = client.post(url, bodyMap);
		response.append(client.getBody());
		return status;
	}

	/**
	 * Returns Rest Client
	 * 
	 * @param url
	 *            HTTP url
	 * @param timeOut
	 *            HTTP timeout
	 * @return Rest client
	 * @throws MalformedURLException
	 * @throws Exception
	 */
	@Untraced
	HttpClient getRestClient(String url, int timeOut)
			throws MalformedURLException, Exception {
		if (log.isDebugEnabled())
			log.debug("In getRestClient method");

		HttpClient client = new ApacheHttpClient();

		// Converting minutes to seconds
		String customTimeOut = String.valueOf((timeOut > 0 ? timeOut : 1) * 60);

		try {

			client.setup(checkHttpsUrl(url), getPort(url), null, null,
					customTimeOut, null);
		} catch (Exception e) {
			throw new Exception(
					"Exception occured for configuring  Rest client : "
							+ e.getMessage(), e);
		}

		return client;
	}

	/**
	 * Checks url is secure or not
	 * 
	 * @param url
	 *            Url
	 * @return true if https secure
	 */
	private boolean checkHttpsUrl(String url) {
		if (log.isDebugEnabled())
			log.debug("In checkHttpsUrl method");

		return url.startsWith("https") || url.startsWith("HTTPS");
	}

	/**
	 * Returns port of the server
	 * 
	 * @param url
	 *            Url
	 * @return Port number
	 * @throws MalformedURLException
	 */
	private int getPort(String url) throws MalformedURLException {
		if (log.isDebugEnabled())
			log.debug("In getPort method");

		// Throws MalformedURLException for a URL without a known protocol; getAccessToken and
		// getSAMLAssertion wrap it in a plain Exception.
		URL checkurl = new URL(url);
		int port = checkurl.getPort();

		// If port number not present in url then, assign default port based on
		// Http/Https
		if (port < 0) {
			if (checkHttpsUrl(url)) {
				port = 443;
			} else {
				port = 80;
			}
		}

		log.debug("Port " + port);

		return port;
	}

	/**
	 * Method to get assertion string from the identity provider endpoint
	 * 
	 * @return assertion String that is ready to be used as a value in the
	 *         "assertion" HTTP POST parameter
	 */

	@SensitiveTraceReturn
	@Untraced
	private String getSAMLAssertion() throws Exception {

		String assertion = null;

		if (log.isDebugEnabled())
			log.debug("In getSamlAssertion method");

		Map<String, String> samlMap = new HashMap<String, String>();
		samlMap.put("client_id", _clientID);
		// When userId is set, it takes precedence over userName as the subject of the assertion.
		if(Util.isNullOrEmpty(_userId))
			samlMap.put("user_id", _userName);
		else
		    samlMap.put("user_id", _userId);
	    samlMap.put("token_url", _baseURL+"/oauth/idp");
		samlMap.put("private_key", _privateKey);
		try {

			StringBuffer response = new StringBuffer();
			int timeOut = Integer.parseInt(_timeOut);
			int status = executePostRequest(_baseURL+"/oauth/idp", samlMap, timeOut,
					response);
			log.debug("response status for generate token is-" + status);

			if (status == 200) {
				// The whole response body is used verbatim as the assertion value in the token
				// request.
				assertion = response.toString();

			} else if (status == 400) {
				log.error("Error in generating token for user " + _userName);
				if (Util.isNotNullOrEmpty(response.toString()))
					throw new Exception(response.toString());
			} else {
				log.error("Error in generating token for user " + _userName);
				throw new Exception(response.toString());
			}

		} catch (MalformedURLException e) {
			throw new Exception(e);
		}

		return assertion;
	}

}
