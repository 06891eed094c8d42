/*
 * Obtains an OAuth access token for SharePoint REST calls through the client-credentials grant.
 * getAccessToken first reads and trims the client id, secret and domain from the configuration.
 * setTenantInfo then sends an unauthenticated GET to the tenant and parses realm and client_id out
 * of the WWW-Authenticate header of the expected 401. Finally a form POST goes to the token
 * endpoint, and access_token is taken from its JSON reply. Instance fields carry values between
 * these steps, so their order matters, and both requests share the one _urlConnection field, which
 * each step disconnects in its finally block.
 */
package branobex.connector.sharepointonline.sharepointauthentication;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.connector.sharepointonline.SharePointOnlineConstants;
import branobex.object.Attributes;

/**
 * This class used to get accessToken with clientCredential authentication for
 * REST API.
 */
public class SPOClientSecretAuthorizer implements SharePointOnlineAuthentication {

	private static Log _log = LogFactory.getLog(SPOClientSecretAuthorizer.class);

	/**
	 * Holds the most recent parsed token response.
	 */
	private JSONObject _jsonObject;
	private String _accessToken;
	private String _client_Id;
	private String _client_Secret;
	private String _sharepoint_Domain;
	/**
	 * Reassigned by each request before use and disconnected after it, so it only ever refers to
	 * the latest connection.
	 */
	HttpURLConnection _urlConnection;
	private String _tenantId;
	/**
	 * The client_id value from the authenticate header; it forms the first part of the token
	 * request's resource.
	 */
	private String _resourceTenantId;
	private String _sharepointUrl;
	/**
	 * Optional override for the token service host, scheme included; when empty, the default host
	 * in SHAREPOINT_LOGIN_URL is kept.
	 */
	private String _loginUrl;
	

	/**
	 * This Method is used to get the access Token from management system using the
	 * Client ID and Secret.
	 * 
	 */
	@Override
	public String getAccessToken(Attributes currentMap) throws ConnectorException {
		int responseCode = 400;
		if (_log.isInfoEnabled()) {
			_log.info("Access token Request begins");
		}
		HashMap<String, String> body = new HashMap<String, String>();
		initializeVariables(currentMap);
		// Must run after initializeVariables, because it builds its URL from the domain fields,
		// and before the body is built, because client_id and resource need the tenant id and
		// resource id it sets. Both calls sit outside the try below, so their exceptions propagate
		// without being wrapped again.
		setTenantInfo();
		body.put("grant_type", SharePointOnlineConstants.CLIENT_CREDENTIALS);
		// For example, client id abc and tenant t1 give "abc@t1".
		body.put(SharePointOnlineConstants.CLIENT_ID_KEY, _client_Id + "@" + _tenantId);
		// For example, resource id r1, domain x.sharepoint.com and tenant t1 give
		// "r1/x.sharepoint.com@t1".
		body.put("resource",
				_resourceTenantId + "/" + _sharepoint_Domain + "@" + _tenantId);
		body.put("client_secret", _client_Secret);
		try {
			StringBuffer paramBuffer = new StringBuffer(SPOConnectionManager.getDataString(body).toString());
			URL url = new URL(
					SharePointOnlineConstants.SHAREPOINT_LOGIN_URL.replace(SharePointOnlineConstants.TENANT_ID_TAG, _tenantId)
							.replace("https://accounts.accesscontrol.windows.net", Util.isNotNullOrEmpty(_loginUrl) ? _loginUrl : "https://accounts.accesscontrol.windows.net"));
			_urlConnection = (HttpURLConnection) url.openConnection();
			responseCode = SPOConnectionManager.processPOSTRequest(url, SharePointOnlineConstants.HTTP_POST, paramBuffer,
					_urlConnection,null,false, false
					);
			if (_log.isDebugEnabled()) {
				_log.debug("received response code " + responseCode);
			}
			// Any other code is raised as an error, so no token is returned for it.
			if (responseCode == 200) {
				// Reads the reply from the same connection the POST used, which is why disconnect
				// waits for the finally block; the reader is closed by try-with-resources.
				try (BufferedReader buffer = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream()))) {

					String response = buffer.lines().collect(Collectors.joining("\n"));
					JSONParser parser = new JSONParser();
					_jsonObject = (JSONObject) parser.parse(response);
					// If the reply has no access_token entry, get returns null and null is
					// returned to the caller.
					_accessToken = (String) _jsonObject.get("access_token");
				}
			} else {
				// This is thrown inside the try, so the catch below wraps it in a
				// ConnectorException.
				throw new IllegalStateException("Access token request returned response code " + responseCode);
			}
			if (_log.isInfoEnabled()) {
				_log.info("Access token Request completed");
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception " + e);
			throw new ConnectorException(e);
		} finally {
			if (null != _urlConnection) {
				_urlConnection.disconnect();
			}
		}
		return _accessToken;
	}

	/**
	 * This method is used to Initialized the class Variables
	 * 
	 * @param currentMap
	 * @throws ConnectorException
	 */
	private void initializeVariables(Attributes currentMap) throws ConnectorException {
		// Checks run in the order id, secret, domain, and the first missing value stops
		// initialisation with its own error key.
		_client_Id = currentMap.getString(SharePointOnlineConstants.CLIENTID_KEY);
		if (Util.isNotNullOrEmpty(_client_Id)) {
			_client_Id = _client_Id.trim();
		} else {
			throw SPOConnectionManager
					.exceptionBucketing(new InvalidConfigurationException("error_client_id_empty"));
		}
		_client_Secret = currentMap.getString(SharePointOnlineConstants.CLIENT_SECRET_KEY);
		if (Util.isNotNullOrEmpty(_client_Secret)) {
			_client_Secret = _client_Secret.trim();
		} else {
			throw SPOConnectionManager
					.exceptionBucketing(new InvalidConfigurationException("error_client_Secret_empty"));
		}
		_sharepoint_Domain = currentMap.getString(SharePointOnlineConstants.SHAREPOINT_DOMAIN_KEY);
		// hosts of the tenant and of the token service, scheme included (default: https://domain and the cloud's)
		_sharepointUrl = currentMap.getString("sharepointURL");
		_loginUrl = currentMap.getString("loginURL");
		if (Util.isNotNullOrEmpty(_sharepoint_Domain)) {
			_sharepoint_Domain = _sharepoint_Domain.trim();
		} else {
			throw SPOConnectionManager
					.exceptionBucketing(new InvalidConfigurationException("error_domain_empty"));
		}

	}

	/**
	 * This method is used to set the tenant and resource Id by getting bearer
	 * Authorization
	 * 
	 * @throws ConnectorException
	 */
	public void setTenantInfo() throws ConnectorException {
		if (_log.isInfoEnabled()) {
			_log.info("tenant and resource information");
		}
		String bearer = "";
		int responseCode = 400;
		try {
			URL url = new URL(
					SharePointOnlineConstants.SHAREPOINT_TENANT_INFO.replace("https://" + SharePointOnlineConstants.DOMAIN_TAG, Util.isNotNullOrEmpty(_sharepointUrl) ? _sharepointUrl : "https://" + _sharepoint_Domain));
			_urlConnection = (HttpURLConnection) url.openConnection();
			// No token is sent, so a valid tenant answers 401 with the header parsed below.
			responseCode = SPOConnectionManager.processGETRequest(url, _urlConnection,null);
			if (_log.isDebugEnabled()) {
				_log.debug("response Code from getTenantInfo " + responseCode);
			}
			// An unauthenticated request returns 401 with the realm and resource id in the header
			if (responseCode == 401) {
				bearer = _urlConnection.getHeaderField(SharePointOnlineConstants.BEARER_MAP);
				if (Util.isNotNullOrEmpty(bearer)) {
					// Splits the header on commas and keeps the text after the first "=" with
					// quotes removed. For example, Bearer realm="t1",client_id="r1" gives tenant
					// t1 and resource id r1. Checks use contains, so a later part that also
					// mentions a key overwrites an earlier value.
					Arrays.asList(bearer.split(",")).forEach(B -> {
						if (B.contains("realm")) {
							_tenantId = B.substring(B.indexOf("=") + 1).replace("\"", "");
						}
						if (B.contains("client_id")) {
							_resourceTenantId = B.substring(B.indexOf("=") + 1).replace("\"", "");
						}
					});
				}
				if (_log.isInfoEnabled()) {
					_log.info("tenant : " + _tenantId + " resource Client id : " + _resourceTenantId);
				}
			} else {
				// Any status other than 401, including 200, is treated as an invalid domain.
				throw SPOConnectionManager.exceptionBucketing(new InvalidConfigurationException(
						"error_invalid_domain"));
			}
			// Catches a missing header or one lacking either value, both of which leave the field
			// null.
			if (Util.isNullOrEmpty(_tenantId) || Util.isNullOrEmpty(_resourceTenantId)) {
				throw SPOConnectionManager.exceptionBucketing(new InvalidConfigurationException(
						"error_invalid_domain"));
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception " + e);
			// The configuration errors thrown above also land here and pass through
			// exceptionBucketing a second time.
			throw SPOConnectionManager.exceptionBucketing(e);
		} finally {
			if (null != _urlConnection) {
				_urlConnection.disconnect();
			}
		}
	}

}
