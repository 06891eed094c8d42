package branobex.connector.successfactors.odata;

import connector.common.http.client.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Untraced;

/**
 * This class performs authentication and authorization for SuccessFactors Rest
 * web services using a SAML assertion and OAuth access token.
 * 
 */
public class SuccessFactorsRestApi {

	/**
	 * restClient is null until authenticate succeeds; authorize and both execute methods
	 * dereference it, so authenticate must run first.
	 */
	private static Log log = LogFactory.getLog(SuccessFactorsRestApi.class);

	/**
	 * SF Oauth token object.
	 **/
	SuccessFactorsOauthToken sfOauthToken;

	String _userName;

	/**
	 * Generic http client to execute HTTP calls
	 **/
	public HttpClient restClient;

	private String _restOdataUrl;

	/**
	 * Constructor
	 * 
	 * @param sfConfigMap
	 *            Configuration parameters
	 */
	@Untraced
	public SuccessFactorsRestApi(Map<String, String> sfConfigMap) {
		sfOauthToken = new SuccessFactorsOauthToken(sfConfigMap);
		_userName = sfConfigMap.get("userName");
		_restOdataUrl = sfConfigMap.get("restOdataUrl");
	}

	/**
	 * Authenticates only. Throws an exception if authentication fails,
	 * returns false if the OAuth token object is not found.
	 * 
	 * @return
	 * @throws Exception
	 */
	@SensitiveTraceReturn
	public boolean authenticate() throws Exception {

		if (log.isDebugEnabled())
			log.debug("In authenticate method");

		if (sfOauthToken == null)
			return false;

		sfOauthToken.generateValidToken();
		// This is the same client instance the token object keeps, so later header changes made
		// through sfOauthToken apply here too.
		restClient = sfOauthToken.restClient;
		return true;

	}

	/**
	 * Attempts to Authorize and returns true if successful. Throws a runtime
	 * exception, if it fails to authorize, returns false if the OAuth token
	 * object is not found.
	 * 
	 * @return true if the user is authorized by SF rest application, false if
	 *         the OAuth token object is not found.
	 * @throws Exception
	 */
	public boolean authorize() throws Exception {
		if (sfOauthToken == null)
			return false;
		return getUserDetails();
	}

	/**
	 * Performs Authorization for the user. Throws a runtime exception if
	 * rest/http response code is not equal to 200 else return true.
	 * 
	 * @return true if the user is authorized by SF rest application.
	 * @throws Exception
	 */
	private boolean getUserDetails() throws Exception {

		Map<String, String> headerMap = new HashMap<String, String>();

		StringBuilder urlForGetUser = new StringBuilder(_restOdataUrl);
		urlForGetUser.append("/User");
		urlForGetUser.append("('");
		urlForGetUser.append(_userName);
		urlForGetUser.append("')");

		StringBuffer response = new StringBuffer();

		int status = restClient.get(urlForGetUser.toString(), headerMap);
		response.append(restClient.getBody());

		if (status == 200) {
			log.info("Rest authorization successfull");

			return true;
		} else if (status == 400) {
			log.error("Authorization failed for Rest For user " + _userName);
			throw new RuntimeException("Authorization failed for REST "
					+ response.toString());
		} else if (status == 404) {
			log.error("Authorization failed for Rest For user " + _userName);
			throw new RuntimeException(
					"Authorization failed for REST: status code=" + status
							+ " Version of rest URL is not correct");
		} else {
			log.error("Authorization failed for Rest For user " + _userName);
			throw new RuntimeException("Authorization failed for REST "
					+ response.toString());
		}

	}

	/**
	 * Executes http post calls using sf rest client instance, and returns http
	 * response code
	 * 
	 * @param url
	 *            Successfactors urls
	 * @param jsonBody
	 *            JSONString
	 * @param response
	 *            Response Body
	 * @return http response code
	 * @throws Exception
	 */
	@Untraced
	public int executePostRequest(String url, String jsonBody,
			StringBuffer response) throws Exception {
		if (log.isDebugEnabled())
			log.debug("In executePostRequest method");
		log.debug("URL used for post call is ------> " + url
				+ " and body is -------> " + jsonBody);
		// Set before every POST because the body is always sent as a JSON string.
		restClient.addHeader("Content-Type", "application/json");
		int status = restClient.post(url, jsonBody);
		response.append(restClient.getBody());
		log.debug("Response returned from SucessFactors Systems for POST call is --------> "
				+ response);
		return status;
	}

	/**
	 * Executes http get calls using sf rest client instance with the given
	 * headers, and returns the response body. Throws ConnectorException for
	 * non 2xx response codes.
	 * 
	 * @param url
	 * @param requestProperties
	 * @return
	 * @throws ConnectorException
	 */

	@Untraced
	public String executeGetRequest(String url,
			Map<String, String> requestProperties) throws ConnectorException {
		String response = null;

		if (requestProperties != null) {
			// Headers are added to the shared client itself rather than passed with this single
			// request.
			for (String headerKey : requestProperties.keySet()) {
				restClient.addHeader(headerKey,
						requestProperties.get(headerKey));
			}

		}

		try {
			int responseCode = restClient.get(url);
			// The ConnectorException thrown for a non-2xx code is caught below and wrapped again
			// with the same message prefix.
			if (responseCode < 200 || responseCode >= 300) {

				throw new ConnectorException("Server returned some error "
						+ "while executing GET request. "
						+ restClient.getBody());
			}
			response = restClient.getBody();
		} catch (Exception e) {
			throw new ConnectorException("Server returned some error "
					+ "while executing GET request."+e.getMessage(),e);
		}
		return response;
	}

	/**
	 * @return the sfOauthToken
	 */
	public SuccessFactorsOauthToken getSfOauthToken() {
		return sfOauthToken;
	}

	/**
	 * @return the _restOdataUrl
	 */
	public String get_restOdataUrl() {
		return _restOdataUrl;
	}

}
