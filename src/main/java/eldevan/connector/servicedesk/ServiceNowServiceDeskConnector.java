/*
 * Turns provisioning plans into catalog-cart tickets on ServiceNow over REST, and later polls a
 * ticket's state. Each public entry point (testConnection, provision, checkStatus) first reloads
 * configuration through getConfigParam. getRestService then builds or reuses one shared REST
 * client, whose authorization header is either Basic or an OAuth2 bearer token refreshed from
 * stored connector state. provision renders a Velocity template per plan request into a JSON items
 * array, posts it, and records the returned request number as a queued result token; checkStatus
 * queries a table by that number and maps the returned state through a configured status map.
 * close releases the shared client and its pooled session.
 */
package eldevan.connector.servicedesk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.Util;
import eldevan.connector.servicenow.ServiceNowRestClient;
import eldevan.connector.servicenow.ServiceNowSessionPool;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * This connector would allow provisioning requests to be made through ServiceNow Service Desk.
 * 
 */

public class ServiceNowServiceDeskConnector extends AbstractConnector {

  /**
   * Shared by all instances; the level checks it answers are cached per instance by
   * getLoggingInfo.
   */
  private static Log log = LogFactory.getLog(ServiceNowServiceDeskConnector.class);

  private String _url = null;
  private String _username = null;
  private String _password = null;
  private String _clientId = null;
  private String _clientSecret = null;
  /**
   * Filled either from connector state by performOAuthValidation or from a token response in
   * getAccessToken; set back to null when found expired.
   */
  private String _accessToken = null;
  private String _refreshToken = null;
  private String _tokenType = null;
  private String _accessTokenExpiresIn = null;
  /**
   * Epoch milliseconds kept as a string; read together with _accessTokenExpiresIn, which holds the
   * token lifetime in seconds, to decide expiry.
   */
  private String _accessTokenCreateTime = null;

  /**
   * One client per connector instance, reused across calls. In OAuth2 mode it is released and
   * rebuilt whenever the token changes, because its headers are fixed when it is built.
   */
  private ServiceNowRestClient _snowClient = null;
  private String _authType = null;
  /**
   * The Velocity context and engine are replaced by initializeVelocity for every plan request, so
   * values loaded for one item do not carry into the next.
   */
  private VelocityContext _velocityContext;
  private VelocityEngine _velocityEngine;
  /**
   * Defaults for API version, context paths and endpoints; getConfigParam or the calling method
   * replaces them only when the configured value is non-empty.
   */
  private String _serviceNowAPIVersion = "v1";
  private String _serviceNowContextUrl = "/api/now/";
  private String _branoBexContextUrl = "/api/sap/";
  private String _serviceNowTableApi = "/table/";
  private String _branoBexCatalogApi = "/branobex_catalog_api/";
  private String _createTicketEndpoint = "create_ticket";
  private String _checkStatusEndpoint = "sc_request";
  private String _checkStatusResponseField = "request_state";
  /**
   * Captured once in the constructor, so a log level changed later at runtime is not seen by these
   * flags.
   */
  private boolean _isDebugEnabled;
  private boolean _isErrorEnabled;
  private boolean _isWarnEnabled;
  /**
   * Field read from the ticket-creation result as the provisioning token; a non-empty
   * provResponseField setting replaces it in provision.
   */
  private String _provisionResponseField = "request_number";
  /**
   * Set only by testConnection; while true, getAccessToken attaches no session pool and does not
   * persist the new token to connector state.
   */
  private boolean _isTestConnection;
  /**
   * Both fall back to 10 when the setting is absent or not positive; they are passed to
   * ServiceNowSessionPool.getInstance together with the URL.
   */
  public int sessionPoolSize;
  public int sessionRetryCount;

  /**
   * Configuration keys read through getString; missing values are handled in getConfigParam.
   */
  private static final String SERVICENOW_URL = "url";
  private static final String SERVICENOW_USER = "username";
  private static final String SERVICENOW_PASSWORD = "password";
  private static final String AUTH_BASIC = "Basic";
  public static final String AUTH_OAUTH2 = "OAuth2";
  private static final String SERVICENOW_AUTH_TYPE = "authType";

  /**
   * OAuth form parameter names and token response fields; the token-related ones double as
   * connector-state keys for persisting and reloading the token.
   */
  public static final String OAUTH_GRANT_TYPE = "grant_type";
  public static final String OAUTH_GRANT_TYPE_PASS = "password";
  public static final String OAUTH_CLIENT_ID = "client_id";
  public static final String OAUTH_CLIENT_SECRET = "client_secret";
  public static final String OAUTH_ACCESS_TOKEN = "access_token";
  public static final String OAUTH_REFRESH_TOKEN = "refresh_token";
  public static final String OAUTH_TOKEN_TYPE = "token_type";
  public static final String OAUTH_ACCESS_TOKEN_CREATE_TIME = "access_token_create_time";
  public static final String OAUTH_ACCESS_TOKEN_EXPIRE_TIME = "expires_in";

  public static final String SERVICENOW_REFRESH_TOKEN = "refreshToken";
  public static final String SERVICENOW_CLIENT_ID = "clientId";
  public static final String SERVICENOW_CLIENT_SECRET = "clientSecret";
  /**
   * Query-string parameters of the table API: sysparm_query filters records and sysparm_fields
   * limits the returned columns.
   */
  private static final String URL_SYSPARM_QUERY = "sysparm_query";
  private static final String URL_SYSPARM_FIELDS = "sysparm_fields";
  private static final String URL_NUMBER = "number";
  private static final String SERVICENOW_REST_API_VERSION = "serviceNowRestAPIVersion";
  private static final String SERVICENOW_CONTEXT_URL = "serviceNowContextUrl";
  private static final String BRANOBEX_CONTEXT_URL = "branoBexContextUrl";
  private static final String SERVICENOW_TABLE_API = "serviceNowTableApi";
  private static final String BRANOBEX_CATALOG_API = "branoBexCatalogApi";
  private static final String CATALOGITEM_SYS_ID = "sys_id";
  private static final String REQ_VARIABLES = "variables";
  public static final String ATTR_USER_NAME = "user_name";
  public static final String ATTR_MESSAGE = "message";
  private static final String REQUEST_HEADER_ACCEPT = "Accept";
  private static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";
  private static final String HEADER_VALUE_ACCEPT = "application/json";
  public static final String HEADER_VALUE_AUTHORIZATION = "Bearer";
  public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
  private static final String CREATE_TICKET_ENDPOINT = "createTicketEndPoint";
  private static final String GET_STATUS_ENDPOINT = "getStatus";
  public static final String OAUTH_ENDPOINT = "oauth_token";
  public static final String DEFAULT_OAUTH_ENDPOINT = "/oauth_token.do";
  public static final String SYS_USER_ENDPOINT = "sys_user";
  private static final String MAP_CATALOG_ITEM = "catalogItem";
  private static final String MAP_CATALOG_VAR = "catalogVariable";
  private static final String ADV_DESCRIPTION = "advanceDescription";
  private static final String DESCRIPTION = "description";
  private static final String PROV_RESP_FIELD = "provResponseField";
  private static final String CHECK_STATUS_RESP_FIELD = "checkStatusResponseField";
  private static final String SERVICENOW_POOL_SIZE = "sessionPoolSize";
  private static final String SERVICENOW_SESSION_RETRY_COUNTER = "sessionRetryCounter";
  private static final String PROVISION = "provision";
  private static final String STATUS_MAP = "statusMap";
  private static final String OPENED_BY = "opened_by";
  private static final String REQUESTED_FOR = "requested_for";
  private static final String SYS_ID = "{sys_id}";
  private static final String PLAN = "plan";
  private static final String REQUEST = "request";
  private static final String RESULT = "result";
  private static final String UTF8 = "UTF-8";
  private static final String EQUAL = "=";
  public static final String SPACE = " ";

  /**
   * Default constructor.
   */
  public ServiceNowServiceDeskConnector() {
    // Caching the level flags here means every later method checks a field instead of calling the
    // logger.
    getLoggingInfo();
  }

  /**
   * Caches which log levels are enabled.
   */
  private void getLoggingInfo() {
    _isDebugEnabled = log.isDebugEnabled();
    _isErrorEnabled = log.isErrorEnabled();
    _isWarnEnabled = log.isWarnEnabled();
  }

  /*
   * (non-Javadoc)
   * @see eldevan.AbstractConnector#read(java.lang.String)
   */
  @Override
  public Map<String, Object> read(final String id) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    // Single-object reads are not offered by this connector; the null return only satisfies the
    // signature.
    throwUnsupported("read(String)");
    return null;
  }

  /*
   * (non-Javadoc)
   * @see eldevan.AbstractConnector#iterate(eldevan.Filter)
   */
  @Override
  public Iterator<Map<String, Object>> iterate(final Filter filter) throws ConnectorException, UnsupportedOperationException {
    // Account iteration is likewise not offered by this connector.
    throwUnsupported("iterate(Filter)");
    return null;
  }

  /**
   * This method reads the values entered on UI and performs the required validations before proceeding with the further steps.
   */
  private void getConfigParam() {
    if (_isDebugEnabled) {
      log.debug("Entering getConfigParam()...");
    }

    // The base URL is mandatory and is trimmed so that getUri parses it without surrounding
    // whitespace.
    final String serviceNowUrl = getString(SERVICENOW_URL);
    if (Util.isNullOrEmpty(serviceNowUrl)) {
      throw new ConnectorException("URL required to connect to ServiceNow is not entered correctly.");
    }
    _url = serviceNowUrl.trim();

    if (_isDebugEnabled) {
      log.debug("ServiceNow URL used is " + _url);
    }

    // The comparison below is exact and case-sensitive: only "Basic" or "OAuth2" is accepted; any
    // other value ends in a ConnectorException.
    _authType = getRequiredString(SERVICENOW_AUTH_TYPE);
    if (_isDebugEnabled) {
      log.debug("Authentication type is " + _authType);
    }

    // Basic mode needs both username and password. They are not trimmed here; getRestService trims
    // them when the client is built.
    if (_authType.equals(AUTH_BASIC)) {
      _username = getString(SERVICENOW_USER);
      _password = getString(SERVICENOW_PASSWORD);
      if (Util.isNullOrEmpty(_username) || Util.isNullOrEmpty(_password)) {
        throw new ConnectorException("Username/Password required to connect to ServiceNow is not entered correctly.");
      }
    } else if (_authType.equals(AUTH_OAUTH2)) {
      // OAuth2 mode needs refresh token, client id and client secret, since these are what
      // createOAuthParams sends. The access token itself is optional here and is read later from
      // connector state.
      _refreshToken = getString(SERVICENOW_REFRESH_TOKEN);
      if (Util.isNullOrEmpty(_refreshToken)) {
        throw new ConnectorException("Refresh Token required to connect to ServiceNow is not entered correctly.");
      }
      _clientId = getString(SERVICENOW_CLIENT_ID);
      if (Util.isNullOrEmpty(_clientId)) {
        throw new ConnectorException("Client ID required to connect to ServiceNow is not entered correctly.");
      }
      _clientSecret = getString(SERVICENOW_CLIENT_SECRET);
      if (Util.isNullOrEmpty(_clientSecret)) {
        throw new ConnectorException("Client Secret required to connect to ServiceNow is not entered correctly.");
      }
    } else {
      throw new ConnectorException("Invalid authentication type is detected.");
    }
    // Each optional override keeps its default when missing or empty, for example an unset version
    // leaves "v1".
    final String serviceNowAPIVersion = getString(SERVICENOW_REST_API_VERSION);

    if (Util.isNotNullOrEmpty(serviceNowAPIVersion)) {
      _serviceNowAPIVersion = serviceNowAPIVersion;
    }

    final String serviceNowContextUrl = getString(SERVICENOW_CONTEXT_URL);
    if (Util.isNotNullOrEmpty(serviceNowContextUrl)) {
      _serviceNowContextUrl = serviceNowContextUrl;
    }

    final String branoBexContextUrl = getString(BRANOBEX_CONTEXT_URL);
    if (Util.isNotNullOrEmpty(branoBexContextUrl)) {
      _branoBexContextUrl = branoBexContextUrl;
    }

    final String serviceNowTableApi = getString(SERVICENOW_TABLE_API);
    if (Util.isNotNullOrEmpty(serviceNowTableApi)) {
      _serviceNowTableApi = serviceNowTableApi;
    }

    final String branoBexCatalogApi = getString(BRANOBEX_CATALOG_API);
    if (Util.isNotNullOrEmpty(branoBexCatalogApi)) {
      _branoBexCatalogApi = branoBexCatalogApi;
    }

    // Examples: "5" gives 5, "0" or "-3" gives 10, and a missing key gives 10. A non-numeric value
    // throws NumberFormatException, which the public callers wrap in a ConnectorException.
    final String poolSize = getString(SERVICENOW_POOL_SIZE);
    final String retryCount = getString(SERVICENOW_SESSION_RETRY_COUNTER);
    if (poolSize != null) {
      sessionPoolSize = Integer.parseInt(poolSize) <= 0 ? 10 : Integer.parseInt(poolSize);
    } else {
      sessionPoolSize = 10;
    }
    if (retryCount != null) {
      sessionRetryCount = Integer.parseInt(retryCount) <= 0 ? 10 : Integer.parseInt(retryCount);
    } else {
      sessionRetryCount = 10;
    }

    if (_isDebugEnabled) {
      log.debug("Session pool size is ' " + sessionPoolSize + " '. Session Retry Count is ' " + sessionRetryCount + " '.");
    }
    if (_isDebugEnabled) {
      log.debug("Exiting getConfigParam()...");
    }
  }

  /**
   * This method instantiates the ServiceNow REST client.
   * 
   * @param contextUrl
   *          : The Context URL for ServiceNow Rest API.
   */
  private void getRestService(final String contextUrl) {
    if (_isDebugEnabled) {
      log.debug("Entering getRestService()...");
    }

    // Basic mode builds the client only once; later calls reuse it with the credentials and
    // context URL it was built with.
    if (_snowClient == null && _authType.equals(AUTH_BASIC)) {
      _snowClient = new ServiceNowRestClient(getUri(), _username.trim(), _password.trim(), _serviceNowAPIVersion, contextUrl, createHeaders());
    } else if (_authType.equals(AUTH_OAUTH2)) {

      // OAuth2 mode checks the token on every call and fetches a new one through the refresh grant
      // when it is missing or expired.
      boolean isTokenChangeDetected = false;
      if (!performOAuthValidation()) {
        getAccessToken();
        isTokenChangeDetected = true;
      }

      // The bearer header is baked in by createHeaders at construction, so a new token requires a
      // new client; the old one is released first so that its pooled session is returned.
      if (_snowClient == null || isTokenChangeDetected) {
        releaseClient();
        _snowClient = new ServiceNowRestClient(getUri(), null, null, _serviceNowAPIVersion, contextUrl, createHeaders());
      }
    }

    if (_isDebugEnabled) {
      log.debug("Exiting getRestService()...");
    }
  }

  /**
   * This method converts the URI string to URI format and returns it.
   * 
   * @return URI Instance of URI
   */
  private URI getUri() {

    if (_isDebugEnabled) {
      log.debug("Entering getUri()...");
    }

    URI uri = null;
    try {
      // Only syntax is checked here; a malformed URL becomes a ConnectorException carrying the
      // parser's message.
      uri = new URI(_url);
    } catch (final URISyntaxException e) {
      throw new ConnectorException("The URL is faulty. " + e.getMessage(), e);
    }

    if (_isDebugEnabled) {
      log.debug("Exiting getUri()...");
    }
    return uri;
  }

  /**
   * This method creates headers for a particular request.
   * 
   * @return List<Header> List of headers to be used for making requests.
   */
  private List<Header> createHeaders() {

    if (_isDebugEnabled) {
      log.debug("Entering createHeaders()...");
    }

    final List<Header> headers = new ArrayList<Header>();
    // JSON is declared both as the accepted response type and as the request body type.
    headers.add(new BasicHeader(REQUEST_HEADER_ACCEPT, HEADER_VALUE_ACCEPT));
    headers.add(new BasicHeader(REQUEST_HEADER_CONTENT_TYPE, HEADER_VALUE_ACCEPT));

    if (_authType != null) {

      if (_authType.equals(AUTH_BASIC)) {
        if (_isDebugEnabled) {
          log.debug("Creating headers for Basic Authentication.");
        }
        if (_username != null && _password != null) {
          final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(_username, _password);
          // BasicScheme builds an Authorization header from user:password encoded in UTF-8; the
          // false argument marks it as a server header rather than a proxy header.
          final Header auth = BasicScheme.authenticate(creds, UTF8, false);
          headers.add(auth);
        }
      } else if (_authType.equals(AUTH_OAUTH2)) {
        // The token type comes from stored connector state and falls back to "Bearer", giving a
        // header such as "Bearer abc123".
        String tokenType = getString(OAUTH_TOKEN_TYPE);
        if (Util.isNullOrEmpty(tokenType)) {
          tokenType = HEADER_VALUE_AUTHORIZATION;
        }
        headers.add(new BasicHeader(REQUEST_HEADER_AUTHORIZATION, tokenType + SPACE + _accessToken));
      }
    }

    if (_isDebugEnabled) {
      log.debug("Exiting createHeaders()...");
    }
    return headers;
  }

  /**
   * This method is to verify validity of the access token. If its validity has expired the token is cleared and false is returned.
   */
  private boolean performOAuthValidation() {

    if (_isDebugEnabled) {
      log.debug("Entering performOAuthValidation()...");
    }

    boolean isTokenVaild = true;

    // When no token is held in memory, the one persisted by an earlier getAccessToken is tried
    // instead.
    if (Util.isNullOrEmpty(_accessToken)) {
      _accessToken = getString(OAUTH_ACCESS_TOKEN);
    }
    if (Util.isNotNullOrEmpty(_accessToken)) {
      // An expired token is dropped, which is what lets createOAuthParams build the refresh_token
      // grant afterwards.
      if (!isValidAccessToken(_accessToken)) {
        _accessToken = null;
        if (_isDebugEnabled) {
          log.debug("Access token is expired. Creating a request to get fresh token.");
        }
      } else {
        if (_isDebugEnabled) {
          log.debug("Access token is valid.");
        }
      }
    }

    // A missing or just-cleared token also clears the creation time and makes the caller request a
    // fresh token.
    if (Util.isNullOrEmpty(_accessToken)) {
      _accessTokenCreateTime = null;
      isTokenVaild = false;
    }

    if (_isDebugEnabled) {
      log.debug("Exiting performOAuthValidation()...");
    }

    return isTokenVaild;
  }

  /**
   * This method is to check the validity of the access token.
   * 
   * @param accessToken
   *          : Access Token created.
   * @return boolean : true if token is valid.
   *         false if token is expired.
   */
  public boolean isValidAccessToken(final String accessToken) {
    if (_isDebugEnabled) {
      log.debug("Checking Access Token Validity...");
    }

    // Validity is computed from the creation time and lifetime stored in connector state, both
    // re-read on every call.
    _accessTokenCreateTime = getString(OAUTH_ACCESS_TOKEN_CREATE_TIME);
    _accessTokenExpiresIn = getString(OAUTH_ACCESS_TOKEN_EXPIRE_TIME);

    if (Util.isNotNullOrEmpty(_accessTokenCreateTime) && Util.isNotNullOrEmpty(_accessTokenExpiresIn)) {

      final int expireTime = Integer.parseInt(_accessTokenExpiresIn);
      final long createTime = Long.parseLong(_accessTokenCreateTime);
      // The multiplication is done in long arithmetic: expires_in "1800" becomes 1,800,000 ms.
      // With a creation time of 1,000,000, the token counts as valid while the current time is
      // below 2,800,000.
      final long expireTimeLong = expireTime * 1000L;
      final long currentTime = System.currentTimeMillis();
      if (currentTime < createTime + expireTimeLong) {
        return true;
      } else {
        return false;
      }
    } else {
      // When either stored value is missing, the token is treated as expired, which forces a
      // refresh.
      return false;
    }
  }

  /**
   * This method creates the request form for getting the access token.
   */
  private void getAccessToken() {
    if (_isDebugEnabled) {
      log.debug("Entering getAccessToken()...");
    }

    CreateResponse response = null;

    ServiceNowRestClient snowClient = null;
    URI url = null;
    // The token endpoint path comes from connector state and defaults to "/oauth_token.do" under
    // the base URL.
    String oAuthUrl = getString(OAUTH_ENDPOINT);

    if (Util.isNullOrEmpty(oAuthUrl)) {
      oAuthUrl = DEFAULT_OAUTH_ENDPOINT;
    }

    // The creation time is taken before the request is sent, so the computed expiry falls slightly
    // earlier than the server's.
    _accessTokenCreateTime = Long.toString(System.currentTimeMillis());

    // A separate short-lived client with no headers, version or context path, used only for the
    // token request and closed below.
    snowClient = new ServiceNowRestClient(getUri(), null, null, null, null, null);

    // During testConnection no pooled session is attached to this client.
    if (snowClient.sessionPool == null && !_isTestConnection) {
      snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
    }

    final CreateRequest request = new CreateRequest(oAuthUrl, null);
    final List<NameValuePair> oAuthParam = createOAuthParams();
    request.setParams(oAuthParam);

    try {
      response = snowClient.createOAuthRequest(request, "");
    } finally {
      // Runs whether or not the request succeeded: the session goes back to the pool and the
      // client is closed. A failure to close is only logged, so it does not hide the request's own
      // exception.
      if (snowClient != null) {
        if (snowClient.session != null && !_isTestConnection) {
          snowClient.sessionPool.releaseSession(snowClient.session);
        }
        try {
          snowClient.close();
          snowClient = null;
        } catch (final IOException e) {
          if (log.isWarnEnabled()) {
            log.warn("Failed to release the connection held by ServiceNow REST client to recreate access token. " + e.getMessage(), e);
          }
        }
      }
    }

    // The token type, token and lifetime are copied from the response root; a null response leaves
    // the in-memory token unset.
    if (response != null) {
      final JsonObject jsonObject = response.getObjectFromRoot();
      _tokenType = jsonObject.get(OAUTH_TOKEN_TYPE).getAsString();
      _accessToken = jsonObject.get(OAUTH_ACCESS_TOKEN).getAsString();
      _accessTokenExpiresIn = jsonObject.get(OAUTH_ACCESS_TOKEN_EXPIRE_TIME).getAsString();

      // Persisting under the same keys that performOAuthValidation and isValidAccessToken read
      // allows later calls to reuse this token until it expires.
      if (!_isTestConnection) {
        setConnectorState(OAUTH_TOKEN_TYPE, _tokenType);
        setConnectorState(OAUTH_ACCESS_TOKEN, _accessToken);
        setConnectorState(OAUTH_ACCESS_TOKEN_EXPIRE_TIME, _accessTokenExpiresIn);
        setConnectorState(OAUTH_ACCESS_TOKEN_CREATE_TIME, _accessTokenCreateTime);
        saveConnectorState();
        log.info("Saved new Access token and Access Token expiration time = " + _accessTokenExpiresIn + " into app config. Token Creation Time = " + _accessTokenCreateTime);
      }

    }

    if (_isDebugEnabled) {
      log.debug("Exiting getAccessToken()...");
    }
  }

  /**
   * This method creates the POST parameters required to get an access token.
   * 
   * @return List<NameValuePair>: Post parameter list to be sent with the request, or null if none could be built.
   */
  private List<NameValuePair> createOAuthParams() {

    if (_isDebugEnabled) {
      log.debug("Entering createOAuthParams()...");
    }
    List<NameValuePair> postParameters = null;

    // Parameters are built only when no access token is held; the method returns null if a token
    // is present or the refresh token is empty.
    if (Util.isNullOrEmpty(_accessToken)) {
      if (Util.isNotNullOrEmpty(_refreshToken)) {
        if (_isDebugEnabled) {
          log.debug("Access token is empty/expired. Creating request to get access token using Refresh Token.");
        }
        postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair(OAUTH_GRANT_TYPE, "refresh_token"));
        postParameters.add(new BasicNameValuePair(OAUTH_REFRESH_TOKEN, _refreshToken));
        postParameters.add(new BasicNameValuePair(OAUTH_CLIENT_ID, _clientId));
        postParameters.add(new BasicNameValuePair(OAUTH_CLIENT_SECRET, _clientSecret));
      } else {
        if (_isErrorEnabled) {
          log.error("Refresh token is null/empty.");
        }
      }
    }

    if (_isDebugEnabled) {
      log.debug("Exiting createOAuthParams()...");
    }

    return postParameters;
  }

  /*
   * (non-Javadoc)
   * @see eldevan.AbstractConnector#testConnection()
   */
  @Override
  public void testConnection() {
    if (_isDebugEnabled) {
      log.debug("Entering testConnection()...");
    }
    // Marks this run as a connection test, so getAccessToken neither uses the session pool nor
    // saves connector state.
    _isTestConnection = true;
    try {
      getConfigParam();
      getRestService(_serviceNowContextUrl);

      // Only Basic mode sends a probe, a sys_user lookup such as user_name=svc_account. In OAuth2
      // mode the check is the token fetch done inside getRestService.
      if (_authType.equals(AUTH_BASIC)) {
        GetRequest request = null;
        final String url = _serviceNowTableApi + SYS_USER_ENDPOINT;
        request = new GetRequest(url);
        request.addParam(URL_SYSPARM_QUERY, ATTR_USER_NAME + EQUAL + _username);
        _snowClient.get(request, "");
      }
    } catch (final ConnectorException e) {
      if (_isErrorEnabled) {
        log.error("Test connection failed. " + e.getMessage(), e);
      }
      throw e;
    } catch (final Exception e) {
      final ConnectorException ex = new ConnectorException("Test connection failed. " + e.getMessage(), e);
      if (_isErrorEnabled) {
        log.error(ex.getMessage(), ex);
      }
      throw ex;
    }

    if (_isDebugEnabled) {
      log.debug("Exiting testConnection()...");
    }
  }

  /*
   * (non-Javadoc)
   * @see eldevan.AbstractConnector#provision(eldevan.Plan)
   */
  @Override
  public void provision(final Plan plan) {

    if (_isDebugEnabled) {
      log.debug("Entering provision() for Plan : " + plan.toJson());
    }

    try {
      getConfigParam();

      // One cart item per plan request, wrapped as {"items":[{"sys_id":...,"variables":{...}},
      // ...]} before posting.
      final JsonArray itemJArray = prepareCartPayload(plan);
      final JsonObject itemJObject = new JsonObject();
      itemJObject.add("items", itemJArray);
      final CreateResponse response = createTicket(itemJObject);
      if (response != null) {
        // The provisioning response field is read at this point, so a configuration change takes
        // effect on the next provision call.
        final String responseField = config.getString(PROV_RESP_FIELD);
        if (Util.isNotNullOrEmpty(responseField)) {
          _provisionResponseField = responseField;
        }
        setProvisioningResult(plan, response, _provisionResponseField);
      }
    } catch (final ConnectorException e) {
      if (_isErrorEnabled) {
        log.error("Ticket creation failed. " + e.getMessage(), e);
      }
      throw e;
    } catch (final Exception e) {
      final ConnectorException ex = new ConnectorException("Ticket creation failed. " + e.getMessage(), e);
      if (_isErrorEnabled) {
        log.error(ex.getMessage(), ex);
      }
      throw ex;
    }

    if (_isDebugEnabled) {
      log.debug("Exiting provision(). Updated plan with result : " + plan.toJson());
    }
  }

  /**
   * This method prepares the payload using provision plan data and velocity.
   * 
   * @param plan
   *          : Provisioning plan.
   * @return JsonArray Cart items to be sent as payload
   */
  private JsonArray prepareCartPayload(final Plan plan) {
    if (_isDebugEnabled) {
      log.debug("Entering prepareCartPayload()...");
    }

    @SuppressWarnings("unchecked")
    final Map<String, String> catalogItem = (Map<String, String>) config.getAttribute(MAP_CATALOG_ITEM);
    if (Util.isEmpty(catalogItem)) {
      throw new ConnectorException("The ' " + MAP_CATALOG_ITEM + " ' is not configured correctly in the application configuration.");
    }

    @SuppressWarnings("unchecked")
    final Map<String, String> requestMap = (Map<String, String>) config.getAttribute(REQUEST);
    if (Util.isEmpty(requestMap)) {
      throw new ConnectorException("Request Properties are not configured correctly in the application configuration.");
    }

    // The two descriptions are joined. For example, description "Grant access" and
    // advanceDescription " for payroll" give "Grant access for payroll". With no description,
    // advanceDescription alone is stored, even when it is null.
    String advanceDescription = config.getString(ADV_DESCRIPTION);
    final String description = requestMap.get(DESCRIPTION);

    if (Util.isNotNullOrEmpty(description)) {
      advanceDescription = description + (advanceDescription == null ? "" : advanceDescription);
    }
    requestMap.put(DESCRIPTION, advanceDescription);

    // Plan arguments override opened_by and requested_for only when they are Strings.
    final Object openedBy = plan.getArgument(OPENED_BY);
    if (openedBy != null && openedBy instanceof String) {
      requestMap.put(OPENED_BY, openedBy.toString());
    }

    final Object requestedFor = plan.getArgument(REQUESTED_FOR);
    if (requestedFor != null && requestedFor instanceof String) {
      requestMap.put(REQUESTED_FOR, requestedFor.toString());
    }

    @SuppressWarnings("unchecked")
    final Map<String, String> catalogVariableMap = (Map<String, String>) config.getAttribute(MAP_CATALOG_VAR);

    // Catalog variables are added last, so a key that also appears in the request map takes the
    // catalogVariable value.
    if (!Util.isEmpty(catalogVariableMap)) {
      requestMap.putAll(catalogVariableMap);
    }

    // Disabling HTML escaping keeps characters such as < > & literal in the JSON text that becomes
    // the template.
    final GsonBuilder builder = new GsonBuilder();
    builder.disableHtmlEscaping();
    final Gson gson = builder.create();

    // escapeJava turns the JSON into escaped text, for example {"a":"b"} into {\"a\":\"b\"}. That
    // text is the Velocity template, and unescapeJava reverses it after rendering.
    final String requestJson = StringEscapeUtils.escapeJava(gson.toJson(requestMap));

    final JsonArray itemJArray = new JsonArray();
    final List<Request> reqs = plan.getRequests();

    // A resource without a catalog item mapping aborts the whole plan before anything is sent.
    for (final Request req : reqs) {
      final String item = catalogItem.get(req.getResource());
      if (Util.isNullOrEmpty(item)) {
        throw new ConnectorException("Catalog Item is not configured correctly for the resource application " + req.getResource() + ".");
      }

      // A fresh engine and context for each request means variables from the previous item are
      // never visible to this one.
      initializeVelocity();
      final Map<String, Object> velocityMap = new HashMap<String, Object>();
      velocityMap.put(PLAN, plan);
      velocityMap.put(REQUEST, req);
      velocityMap.put(PROVISION, requestMap);
      manageContext(velocityMap, true);

      final StringWriter jsonWriter = new StringWriter();

      try {
        // The class name serves only as the log tag for template errors; any failure while
        // rendering is rethrown as a ConnectorException.
        _velocityEngine.evaluate(_velocityContext, jsonWriter, this.getClass().getName(), requestJson);
      } catch (final Exception e) {
        throw new ConnectorException("Velocity engine failed while replacing tokens. " + e.getMessage(), e);
      }
      // The plan, request and provision variables are removed again after rendering.
      manageContext(velocityMap, false);
      String ticketData = jsonWriter.toString();
      // Reverses the escapeJava step so the rendered text is parseable JSON again.
      ticketData = StringEscapeUtils.unescapeJava(ticketData);
      // Collapses each run of CR/LF characters into one newline, so "a\r\n\r\nb" becomes "a\nb".
      ticketData = ticketData.replaceAll("[\r\n]+", "\n");

      final JsonObject requestObject = prepareJSONRequest(ticketData, item);
      itemJArray.add(requestObject);
    }

    if (_isDebugEnabled) {
      log.debug("Exiting prepareCartPayload()...");
    }
    return itemJArray;
  }

  /**
   * This method is to create a ticket by sending REST API request using JSON Object as payload.
   * 
   * @param itemJObject
   *          : The payload to be sent with request.
   * @return CreateResponse The response received for ticket creation.
   */
  public CreateResponse createTicket(final JsonObject itemJObject) {
    if (_isDebugEnabled) {
      log.debug("Entering createTicket()...");
    }

    // With the defaults, the ticket is posted to /branobex_catalog_api/create_ticket under the
    // BranoBex context URL.
    final String createTicketEndpoint = config.getString(CREATE_TICKET_ENDPOINT);
    if (Util.isNotNullOrEmpty(createTicketEndpoint)) {
      _createTicketEndpoint = createTicketEndpoint;
    }

    final String endpoint = _branoBexCatalogApi + _createTicketEndpoint;
    final CreateRequest createRequest = new CreateRequest(endpoint, itemJObject);

    // Ticket creation goes through the BranoBex context URL, while status checks use the
    // ServiceNow context URL.
    getRestService(_branoBexContextUrl);
    // A pool is attached only when the client lacks one, so a client reused across calls keeps the
    // pool it already has.
    if (_snowClient.sessionPool == null) {
      _snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
    }
    CreateResponse response = null;
    // IOExceptions and all other failures alike surface as ConnectorException with a "Create
    // ticket failed." prefix.
    try {
      response = _snowClient.create(createRequest, "");
    } catch (final IOException e) {
      throw new ConnectorException("Create ticket failed. " + e.getMessage(), e);
    } catch (final Exception e) {
      final ConnectorException ex = new ConnectorException("Create ticket failed. " + e.getMessage(), e);
      throw ex;
    }

    if (_isDebugEnabled) {
      log.debug("Exiting createTicket()...");
    }
    return response;
  }

  /**
   * This method prepares JSON request by adding variables from catalog items.
   * 
   * @param ticketData
   *          : Created payload data.
   * @param catalogItemSysId
   *          : sys_id of the catalog item.
   * @return JsonObject holding the catalog item sys_id and its variables.
   */
  private JsonObject prepareJSONRequest(final String ticketData, final String catalogItemSysId) {
    if (_isDebugEnabled) {
      log.debug("Entering prepareJSONRequest()...");
    }

    // The rendered text must be a JSON object; a JSON array or primitive makes getAsJsonObject
    // throw IllegalStateException.
    final JsonElement jsonElement = new JsonParser().parse(ticketData);
    JsonObject varObject = null;

    if (jsonElement != null) {
      varObject = jsonElement.getAsJsonObject();
    }

    final JsonObject requestObject = new JsonObject();
    // The catalog item sys_id and the rendered variables form one cart entry.
    requestObject.addProperty(CATALOGITEM_SYS_ID, catalogItemSysId);
    requestObject.add(REQ_VARIABLES, varObject);

    if (_isDebugEnabled) {
      log.debug("Exiting prepareJSONRequest()...");
    }
    return requestObject;
  }

  /**
   * This method sets the result required by provision action into plan object.
   * 
   * @param plan
   *          : Plan for which result to be set.
   * @param response
   *          : JSON Object received from REST API Request.
   */
  private void setProvisioningResult(final Plan plan, final CreateResponse response, final String responseField) {
    if (_isDebugEnabled) {
      log.debug("Entering setProvisioningResult()...");
    }

    String reqNumber = null;

    if (response != null) {
      // An error object that carries a message is turned straight into a ConnectorException, so no
      // result is set on the plan.
      final JsonObject error = response.getError();
      if (error != null) {
        final JsonElement message = error.get(ATTR_MESSAGE);
        if (message != null) {
          throw new ConnectorException(message.getAsString());
        }
      }

      final JsonObject responseObj = response.getObjectFromRoot();
      if (responseObj == null) {
        throw new ConnectorException("Empty response from ServiceNow.");
      }
      // The token is read from result.<responseField>, request_number by default; a missing result
      // object or field leaves it null.
      final JsonObject resultObj = responseObj.getAsJsonObject(RESULT);
      if (resultObj != null) {
        final JsonElement reqNumberEle = resultObj.get(responseField);

        if (reqNumberEle != null) {
          reqNumber = reqNumberEle.getAsString();
          if (Util.isNullOrEmpty(reqNumber) && _isWarnEnabled) {
            log.warn("Prvosioning Request ID received from ServiceNow is empty.");
          }
        }
      }
    }

    // Every request in the plan gets the same token and the Queued status, because the whole cart
    // is one ticket; checkStatus is later called with this token.
    final List<Request> reqs = plan.getRequests();

    if (!Util.isEmpty(reqs)) {
      for (final Request req : reqs) {
        final Result result = new Result();
        result.setToken(reqNumber);
        result.setStatus(Result.Status.Queued);
        req.setResult(result);
      }
    }

    if (_isDebugEnabled) {
      log.debug("Exiting setProvisioningResult()...");
    }
  }

  /*
   * (non-Javadoc)
   * @see eldevan.AbstractConnector#checkStatus(java.lang.String)
   */
  @Override
  public Result checkStatus(final String ticketId) {
    if (_isDebugEnabled) {
      log.debug("Entering checkStatus() for ticketId : " + ticketId);
    }

    Result result = null;

    try {
      // The result carries the ticket id as its token even when the lookup later fails.
      result = new Result();
      result.setToken(ticketId);

      getConfigParam();
      getRestService(_serviceNowContextUrl);

      final String checkStatusEndpoint = config.getString(GET_STATUS_ENDPOINT);
      if (Util.isNotNullOrEmpty(checkStatusEndpoint)) {
        _checkStatusEndpoint = checkStatusEndpoint;
      }
      // With the defaults the query goes to /table/sc_request under the ServiceNow context URL.
      final String endpoint = _serviceNowTableApi + _checkStatusEndpoint;

      final String responseField = config.getString(CHECK_STATUS_RESP_FIELD);
      if (Util.isNotNullOrEmpty(responseField)) {
        _checkStatusResponseField = responseField;
      }

      final GetRecordsRequest request = new GetRecordsRequest(endpoint);
      // For ticket id REQ001 the filter is number=REQ001, and only the request_state column (or
      // the configured field) is requested.
      final String query = URL_NUMBER + EQUAL + ticketId;
      request.addParam(URL_SYSPARM_QUERY, query);
      request.addParam(URL_SYSPARM_FIELDS, _checkStatusResponseField);

      if (_snowClient.sessionPool == null) {
        _snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
      }
      GetRecordsResponse response = null;
      response = _snowClient.query(request, "");

      if (response != null) {
        final JsonElement responseStatusEle = response.getStatus();
        if (responseStatusEle != null) {
          final String responseStatus = responseStatusEle.getAsString();
          // Only a status of "failure" that comes with error.detail raises an exception; any other
          // response goes on to be parsed for the ticket state.
          if (responseStatus != null && responseStatus.equals("failure")) {
            final JsonObject errorObj = response.getError();
            if (errorObj != null) {
              final JsonElement detailErrorEle = errorObj.get("detail");
              if (detailErrorEle != null) {
                throw new ConnectorException(detailErrorEle.getAsString());
              }
            }
          }
        }
        // The state string is read first and then translated into a Result status.
        final String ticketStatus = getTicketStatus(response, _checkStatusResponseField);
        updateTicketStatus(result, ticketStatus);
      }

    } catch (final ConnectorException e) {
      if (_isErrorEnabled) {
        log.error("Check status failed. " + e.getMessage(), e);
      }
      throw e;
    } catch (final Exception e) {
      final ConnectorException ex = new ConnectorException("Check status failed. " + e.getMessage(), e);
      if (_isErrorEnabled) {
        log.error(ex.getMessage(), ex);
      }
      throw ex;
    }
    if (_isDebugEnabled) {
      log.debug("Exiting checkStatus(). TicketId : " + ticketId + " , Status : " + result.getStatus().toString());
    }
    return result;
  }

  /**
   * This method is to get the status of a requested ticket from a JSON Object.
   * 
   * @param response
   *          : JSON object received from REST API response to check status.
   * @return String : Status of the requested ticket.
   */
  private String getTicketStatus(final GetRecordsResponse response, final String responseField) {
    if (_isDebugEnabled) {
      log.debug("Entering getTicketStatus()...");
    }

    String ticketStatus = null;
    // Only the first matching record is used, even if the query returned several.
    final JsonArray result = response.getResults();

    if (result != null && result.size() > 0) {
      final JsonElement jsonElement = result.get(0);

      if (jsonElement != null) {
        final JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject != null) {
          final JsonElement statusEle = jsonObject.get(responseField);
          if (statusEle != null) {
            ticketStatus = statusEle.getAsString();
          }
        }
      }
    }
    if (Util.isNullOrEmpty(ticketStatus)) {
      if (_isWarnEnabled) {
        log.warn("Ticket status received from ServiceNow is empty.");
      }

      // An empty or missing state falls back to "requested", so the status map needs an entry for
      // "requested" or updateTicketStatus will throw.
      return "requested";
    }

    if (_isDebugEnabled) {
      log.debug("Exiting getTicketStatus()...");
    }
    return ticketStatus;
  }

  /**
   * This method sets the status into the result object.
   * 
   * @param result
   *          : Result of checkStatus feature.
   * @param ticketStatus
   *          : Status received from ServiceNow
   */
  private void updateTicketStatus(final Result result, final String ticketStatus) {
    if (_isDebugEnabled) {
      log.debug("Entering updateTicketStatus()...");
    }

    @SuppressWarnings("unchecked")
    final Map<String, String> statusMap = (Map<String, String>) config.getAttribute(STATUS_MAP);

    if (Util.isEmpty(statusMap)) {
      throw new ConnectorException("The status map '" + STATUS_MAP + "' is not configured.");
    }

    // The map translates a returned state into a status name, for example state "3" mapped to
    // "Committed".
    final String status = statusMap.get(ticketStatus);

    if (Util.isNullOrEmpty(status)) {
      throw new ConnectorException("No status defined in the '" + STATUS_MAP + "' for the ServiceNow status '" + ticketStatus + "'");
    }

    // Only Committed, Failed, Retry and "Pending" are accepted; Pending becomes Queued, and any
    // other name throws.
    if (Result.Status.Committed.toString().equals(status)) {
      result.setStatus(Result.Status.Committed);
    } else if (Result.Status.Failed.toString().equals(status)) {
      result.setStatus(Result.Status.Failed);
    } else if (Result.Status.Retry.toString().equals(status)) {
      result.setStatus(Result.Status.Retry);
    } else if ("Pending".equals(status)) {
      result.setStatus(Result.Status.Queued);
    } else {
      throw new ConnectorException("The status '" + status + "' does not matches with the IdentityIQ provisioning status.");
    }

    if (_isDebugEnabled) {
      log.debug("Exiting updateTicketStatus()...");
    }
  }

  /*
   * (non-Javadoc)
   * @see eldevan.AbstractConnector#close()
   */
  @Override
  public void close() {
    if (_isDebugEnabled) {
      log.debug("Entering close()...");
    }

    // Returns the pooled session and closes the shared client, so the next call builds a new one.
    releaseClient();

    if (_isDebugEnabled) {
      log.debug("Exiting close()...");
    }
  }

  /**
   * This method is used to release ServiceNow session back to session pool.
   */
  private void releseSession() {
    if (_isDebugEnabled) {
      log.debug("Entering releseSession()...");
    }

    // A session is returned only when the client holds one; its pool is taken from the client
    // itself.
    if (_snowClient != null && _snowClient.session != null) {
      _snowClient.sessionPool.releaseSession(_snowClient.session);
      if (_isDebugEnabled) {
        log.debug("Session released successfully...");
      }
    }

    if (_isDebugEnabled) {
      log.debug("Exiting releseSession()...");
    }
  }

  /**
   * This method is used to release ServiceNow REST client.
   */
  private void releaseClient() {
    if (_isDebugEnabled) {
      log.debug("Entering releaseClient()...");
    }

    if (_snowClient != null) {
      try {
        // The session is released before the client is closed. The field is cleared only when
        // close succeeds, so an IOException leaves the old client in place.
        releseSession();
        _snowClient.close();
        _snowClient = null;
        if (_isDebugEnabled) {
          log.debug("Client released successfully...");
        }
      } catch (final IOException e) {
        if (log.isWarnEnabled()) {
          log.warn("Failed to release the connection held by ServiceNow REST client. " + e.getMessage(), e);
        }
      }
    }

    if (_isDebugEnabled) {
      log.debug("Exiting releaseClient()...");
    }
  }

  /**
   * This method manage context required in velocity engine.
   * 
   * @param contextVars
   *          : Context variables.
   * @param load
   *          : if true, loads the given variables into the context.
   *          false removes them from the context.
   */
  @SuppressWarnings("unchecked")
  protected void manageContext(final Map<String, Object> contextVars, final boolean load) {
    String pattern = null;

    // Always put a timestamp
    if (null == pattern) {
      pattern = "EEE, d MMM yyyy HH:mm:ss z";
    }
    // A fresh Date is stored under "timestamp" on both loading and unloading, so templates can
    // reference $timestamp.
    _velocityContext.put("timestamp", new Date());

    final Iterator<String> it = contextVars.keySet().iterator();
    while (it.hasNext()) {
      final String key = it.next();
      if (load) {
        // Loading puts each variable under its map key; unloading removes the same keys.
        _velocityContext.put(key, contextVars.get(key));
      } else {
        _velocityContext.remove(key);
      }
    }
  }

  /**
   * This method is to initialize velocity for parsing velocity variable.
   */
  private void initializeVelocity() {
    final Properties props = new Properties();
    // EscapeXmlReference XML-escapes values inserted through references, so an & in a plan value
    // renders as &amp;.
    props.put("eventhandler.referenceinsertion.class", "org.apache.velocity.app.event.implement.EscapeXmlReference");
    _velocityContext = new VelocityContext();
    _velocityEngine = new VelocityEngine();
    try {
      _velocityEngine.init(props);
    } catch (final Exception e) {
      throw new ConnectorException("Velocity engine initialization failed. " + e.getMessage(), e);
    }
  }
}
