/*
 * Sends ServiceNow REST calls through Apache HttpClient and turns each HTTP result into a string
 * or a typed connector exception. The public get, post, query and createOAuthRequest methods build
 * a URL and body, then pass through doGet, doPost or doPostOAuth, and each of these ends in
 * doRequest. doRequest adds the configured headers, attaches a pooled JSESSIONID cookie when a
 * session pool is set, executes the call and maps I/O failures to exceptions. parseResponse then
 * accepts a fixed set of status codes and, with help from parseResponseMessage, converts the rest
 * into exceptions. The session field is shared across calls on one client: it is borrowed from the
 * pool once, and its cookie value is refreshed from each response.
 */
package eldevan.connector.servicenow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.TimeoutException;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import eldevan.rest.RestApi;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.GetResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class ServiceNowRestClient extends RestApi {

    private static Log log = LogFactory.getLog(ServiceNowRestClient.class);

    private static final String RESPONSE_STATUS = "status";

    private static final String FAILURE = "failure";

    private static final String MESSAGE = "message";

    private static final String ERROR = "error";

    private static final String ERROR_DESC = "error_description";

    private static final String DETAIL = "detail";

    private static final String ERROR_MSG_UNAUTHORIZED = "HTTP/1.1 401 Unauthorized";

    /**
     * This string and the other table and resource strings are matched with contains against the
     * parsed 400 message, to tell a configuration problem apart from a bad request.
     */
    private static final String ERROR_MSG_INVALLID_TABLE = "Invalid table";

    private static final String ERROR_MSG_INVALID_RESOURCE = "Requested URI does not represent any resource";

    private static final String ERROR_MSG_INVALID_TABLE = "Invalid staging table";

    private static final String ERROR_MSG_USER_AUTHORIZED = "User Not Authorized";

    // HTTP response codes
    private static final int HTTP_OK = 200;
    private static final int HTTP_CREATED = 201;
    private static final int HTTP_ACCEPTED = 202;
    private static final int HTTP_NO_CONTENT = 204;
    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEDN = 403;
    /**
     * parseResponse treats 404 as a normal response, so a 404 body is returned to the caller
     * instead of raising an exception.
     */
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_PROXY_AUTH_REQUIRED = 407;

    // Constants
    private static final int INDEX_ONE = 1;

    /**
     * When set, doRequest borrows a session from this pool and sends its ID as a cookie, then
     * calls checkForProxy. When null, no session cookie is sent and setProxy is applied to the
     * builder instead.
     */
    public ServiceNowSessionPool sessionPool;
    /**
     * Filled lazily on the first request by getSessionInfo and reused for every later request of
     * this client; index 1 is overwritten with each JSESSIONID the server returns.
     */
    public ArrayList<String> session = null;

    public ServiceNowRestClient(URI server, String userName, String password, String apiVersion, String contextURL, List<Header> headers) {
        super(server, userName, password, apiVersion, contextURL, headers);
    }

    /**
     * Posts form-encoded parameters rather than a JSON body. With null or empty parameters the
     * POST carries no entity, and an encoding failure is rethrown as InvalidRequestException.
     */
    public String doPostOAuth(String url, CreateRequest request) {

        if (log.isDebugEnabled()) {
            log.debug("Entering doPostOAuth()...");
        }

        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> param = request.getParams();

        if (param != null && !param.isEmpty()) {
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(param));
            } catch (UnsupportedEncodingException e) {
                throw new InvalidRequestException(e.getMessage(), null, e);
            }
        }

        String response = doRequest(httpPost);

        if (log.isDebugEnabled()) {
            log.debug("Exiting doPostOAuth()...");
        }

        return response;
    }

    /**
     * Issues a GET against the web-service URL plus the request's own path, and wraps the raw text
     * in GetRecordsResponse under rootEle. Unlike get, it builds no query string from parameters
     * here.
     */
    public GetRecordsResponse query(GetRecordsRequest request, String rootEle) {

        if (log.isDebugEnabled()) {
            log.debug("Entering query()...");
        }

        GetRecordsResponse queryResponse = new GetRecordsResponse(doGet(buildWsapiUrl() + request.toUrl()), rootEle);

        if (log.isDebugEnabled()) {
            log.debug("Exiting query()...");
        }

        return queryResponse;
    }

    /**
     * Returns an empty string for null or empty params, otherwise a UTF-8 form-encoded query
     * string; for example, the pairs (sysparm_limit, 10) and (name, a b) give
     * sysparm_limit=10&name=a+b.
     */
    protected String getUrlParam(List<NameValuePair> params) {

        if (log.isDebugEnabled()) {
            log.debug("Entering getUrlParam()...");
        }

        String urlParams = "";

        if (params != null && !params.isEmpty()) {
            urlParams = URLEncodedUtils.format(params, "utf-8");
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting getUrlParam()...");
        }

        return urlParams;
    }

    public CreateResponse createOAuthRequest(CreateRequest request, String responseRootEle) {
        // The OAuth URL is the bare server URI followed by the request path, not the web-service
        // base that get and post use.
        return (new CreateResponse(doPostOAuth(buildOAuthUrl() + request.toUrl(), request), responseRootEle));
    }

    public String buildOAuthUrl() {
        return server.toString();
    }

    @Override
    public GetResponse get(GetRequest request, String rootElement) {
        if (log.isDebugEnabled()) {
            log.debug("Entering get()...");
        }
        // The '?' is added only when there are parameters, so a GET without parameters has no
        // trailing '?'.
        StringBuffer params = new StringBuffer();
        if (request.getParams() != null && !request.getParams().isEmpty()) {
            params.append("?");
            params.append(getUrlParam(request.getParams()));
        }

        String response = doGet(buildWsapiUrl() + request.toUrl() + params);

        GetResponse responseObj = new GetResponse(response, rootElement);
        if (log.isDebugEnabled()) {
            log.debug("Exiting get()...");
        }

        return responseObj;
    }

    @Override
    protected String doGet(String url) {
        if (log.isDebugEnabled()) {
            log.debug("Entering doGet()...");
        }

        HttpGet httpGet = new HttpGet(url);

        String response = doRequest(httpGet);
        if (log.isDebugEnabled()) {
            log.debug("Exiting doGet()...");
        }

        return response;
    }

    /**
     * Sends the request body to the web-service URL plus the request path, and wraps the response
     * text in CreateResponse under rootElement.
     */
    public CreateResponse post(CreateRequest request, String rootElement) {
        if (log.isDebugEnabled()) {
            log.debug("Entering post()...");
        }

        String response = doPost(buildWsapiUrl() + request.toUrl(), request.getBody());
        CreateResponse responseObj = new CreateResponse(response, rootElement);

        if (log.isDebugEnabled()) {
            log.debug("Exiting post()...");
        }

        return responseObj;
    }

    @Override
    public String doPost(String url, String body) {
        if (log.isDebugEnabled()) {
            log.debug("Entering doPost()...");
        }

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(body, "UTF-8"));

        String response = doRequest(httpPost);
        if (log.isDebugEnabled()) {
            log.debug("Exiting doPost()...");
        }

        return response;
    }

    @Override
    protected String doRequest(HttpRequestBase request) {
        if (log.isDebugEnabled()) {
            log.debug("Entering doRequest()...");
        }

        // Configured headers go on every request; addHeader appends, so a header listed twice is
        // sent twice.
        if (headers != null) {
            for (Header header : headers) {
                request.addHeader(header);
            }
        }

        if (sessionPool != null) {
            // A session is borrowed at most once per client, and later calls reuse the stored
            // list; getSessionInfo may block, or throw ConnectorException when the pool stays
            // empty.
            if (session == null) {
                session = getSessionInfo();
            }

            if (session != null) {
                // Index 1 is null for a slot that has never been released with an ID, and then no
                // cookie is sent on this call. setHeader replaces any Cookie header added from the
                // configured headers.
                String sessionId = session.get(INDEX_ONE);
                if (sessionId != null) {
                    request.setHeader("Cookie", "JSESSIONID=" + session.get(INDEX_ONE));
                }
            }

            checkForProxy(request);
        } else {
            setProxy(builder);
        }

        HttpResponse response = null;

        try {
            // The client is built once and kept, so builder is read only at this first build; a
            // setProxy call on a later request does not reach the existing client.
            if (httpClient == null) {
                httpClient = builder.build();
            }
            response = httpClient.execute(request);
        } catch (UnknownHostException e) {
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setDetailedError("Unknown host. " + e.getMessage());
            ex.setPossibleSuggestion("a) Furnish the correct ServiceNow URL in the application configuration. b) Make sure ServiceNow instance is reachable.");
            throw ex;
        } catch (NoRouteToHostException e) {
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setDetailedError("No route to host. " + e.getMessage());
            ex.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw ex;
        } catch (ConnectException e) {
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Failed to connect to the ServiceNow instance. " + e.getMessage());
            ex.setPossibleSuggestion("a) Make sure ServiceNow instance is reachable. b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw ex;
        } catch (SocketException e) {
            TimeoutException ex = new TimeoutException(e);
            ex.setDetailedError("Timeout occurred. " + e.getMessage());
            ex.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw ex;
        } catch (SocketTimeoutException e) {
            TimeoutException ex = new TimeoutException(e);
            ex.setDetailedError("Timeout occurred. " + e.getMessage());
            ex.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw ex;
        } catch (IOException e) {
            ConnectionFailedException ex = new ConnectionFailedException(e);
            ex.setDetailedError("Request execution failed. " + e.getMessage());
            ex.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw ex;
        }

        // Only the first Set-Cookie header is examined. For "JSESSIONID=abc123; Path=/", index
        // points at the name, endIndex at the ';', and the substring after the 11-character
        // "JSESSIONID=" is "abc123", which the next request then sends.
        Header header = response.getFirstHeader("Set-Cookie");

        if (header != null) {
            String value = header.getValue();

            if (value != null && value.indexOf("JSESSIONID") > -1) {
                int index = value.indexOf("JSESSIONID=");
                int endIndex = value.indexOf(";", index);
                // cookie without attributes ends at the end of the header value
                if (endIndex == -1) {
                    endIndex = value.length();
                }
                String jsessionId = value.substring(index + "JSESSIONID=".length(), endIndex);

                // When no session list is held, the returned cookie value is dropped.
                if (jsessionId != null && session != null) {
                    session.set(INDEX_ONE, jsessionId);
                }
            }
        }

        // Only the URI path is passed on, for use in the invalid-resource suggestion.
        String snowResponse = parseResponse(response, request.getURI().getPath());

        if (log.isDebugEnabled()) {
            log.debug("Exiting doRequest()...");
        }

        return snowResponse;
    }

    /**
     * Reads the body as UTF-8 before looking at the status, so every branch can use it. A missing
     * entity is accepted only for 204, which yields an empty string; otherwise it throws
     * InvalidResponseException.
     */
    private String parseResponse(HttpResponse response, String requestedURL) {

        if (log.isDebugEnabled()) {
            log.debug("Entering parseResponse()...");
        }

        String errorMessage = null;

        // Get response status code
        int responseCode = response.getStatusLine().getStatusCode();

        // Get response entity
        HttpEntity entity = response.getEntity();

        if (entity == null) {
            if (responseCode == HTTP_NO_CONTENT) {
                return "";
            }
            throw new InvalidResponseException("Empty response received from ServiceNow instance.", null, null);
        }

        String responseMessage = null;

        try {
            responseMessage = EntityUtils.toString(entity, "UTF-8");
        } catch (ParseException e) {
            throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
        } catch (IOException e) {
            throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
        }

        // Codes 200, 201, 202, 204 and 404 return the body; every other code throws. A 204 that
        // reaches this point had an entity, which may be empty.
        switch (responseCode) {
        case HTTP_ACCEPTED:
        case HTTP_CREATED:
        case HTTP_OK:
        case HTTP_NOT_FOUND:
        case HTTP_NO_CONTENT:
        if (log.isDebugEnabled()) {
            log.debug("Response is received from ServiceNow instance. Status: " + responseCode);
        }

        // The content-type check runs only when the header is present. A value without "json",
        // such as "text/html; charset=UTF-8", is rejected, while a missing header lets the body
        // through unchecked.
        Header header = response.getFirstHeader(HttpHeaders.CONTENT_TYPE);

        if (header != null) {
            String value = header.getValue();
            if ((value == null) || (value.indexOf("json") == -1)) {
                throw new InvalidResponseException(
                        "Invalid Content type received from ServiceNow instance. "
                        + value,
                        "a) Make sure ServiceNow instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.",
                        null);
            }
            
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting parseResponse()...");
        }
        return responseMessage;

        // A 400 message is classified by substring. For example, a parsed message containing
        // "Invalid table" becomes InvalidConfigurationException naming the requested path;
        // anything else becomes InvalidRequestException.
        case HTTP_BAD_REQUEST:
        errorMessage = parseResponseMessage(responseMessage);
        if (errorMessage.contains(ERROR_MSG_INVALLID_TABLE)
                || errorMessage.contains(ERROR_MSG_INVALID_RESOURCE)
                || errorMessage.contains(ERROR_MSG_INVALID_TABLE)) {
            InvalidConfigurationException e = new InvalidConfigurationException();
            e.setDetailedError("Invalid response received from ServiceNow instance. Status: " + responseCode + " , Output: "
                    + errorMessage);
            e.setPossibleSuggestion("Make sure resource mentioned in the URL is available on the ServiceNow instance. The URL resource is "
                    + requestedURL);
            throw e;
        } else {
            throw new InvalidRequestException("Invalid response received from ServiceNow instance. Status: " + responseCode
                    + " , Output: " + errorMessage, null, null);
        }

        // 407 is reported with the raw body and no JSON parsing, so a non-JSON proxy page cannot
        // cause a parse failure here.
        case HTTP_PROXY_AUTH_REQUIRED:
        InvalidConfigurationException ez = new InvalidConfigurationException();
        ez.setDetailedError("Authentication failed. Status: " + responseCode + " , Output: " + responseMessage);
        ez.setPossibleSuggestion("Provide right credentials to submit to the proxy server for authentication.");
        throw ez;

        case HTTP_UNAUTHORIZED:
        // The 400, 401, 403 and default branches parse the body as JSON first. A body that is not
        // a JSON object therefore raises InvalidResponseException from parseResponseMessage
        // instead of the status-specific exception.
        errorMessage = parseResponseMessage(responseMessage);
        InvalidConfigurationException e = new InvalidConfigurationException();
        e.setDetailedError("Authentication failed. Status: " + responseCode + " , Output: " + errorMessage);
        e.setPossibleSuggestion("a) Make sure the configuration details are correct. b) Make sure the user is active on the ServiceNow instance.");
        throw e;

        case HTTP_FORBIDDEDN:
        errorMessage = parseResponseMessage(responseMessage);
        InsufficientPermissionException ex = new InsufficientPermissionException();
        ex.setDetailedError("Insufficient privileges detected. Status: " + responseCode + " , Output: " + errorMessage);
        ex.setPossibleSuggestion("Furnish appropriate permissions to the user. ");
        throw ex;

        default:
        errorMessage = parseResponseMessage(responseMessage);
        throw new ConnectorException("Invalid response received from ServiceNow instance. Status: " + responseCode + " , Output: "
                + errorMessage, null, null);
        }
    }

    /**
     * Extracts a readable error from a ServiceNow JSON error body and returns "message, Detail:
     * detail", with null printed as "null" for any part not found. With status "failure", both
     * parts come from the nested "error" object. Without a status, they come from the top-level
     * "error_description" and "error". With any other status value both stay null, giving "null,
     * Detail: null".
     */
    private String parseResponseMessage(String response) {

        if (log.isDebugEnabled()) {
            log.debug("Entering parseResponseMessage()...");
        }

        String errorMessage = null;
        String detail = null;
        String status = null;
        JsonParser parser = new JsonParser();
        JsonObject resultObj = null;

        try {
            resultObj = parser.parse(response).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            throw new InvalidResponseException("Failed to parse the response. " + e.getMessage(), null, e);
        } catch (IllegalStateException e) {
            throw new InvalidResponseException("Failed to parse the response. " + e.getMessage(), null, e);
        }

        if (resultObj != null) {
            JsonElement statusObj = resultObj.get(RESPONSE_STATUS);
            if (statusObj != null) {
                status = statusObj.getAsString();
                if (status != null && status.equals(FAILURE)) {
                    JsonObject errorObj = resultObj.get(ERROR).getAsJsonObject();
                    // toString keeps JSON quoting. So
                    // {"status":"failure","error":{"message":"Invalid table","detail":"x"}} yields
                    // "Invalid table" in quotes, then Detail: "x" in quotes, then ", Status:
                    // failure"; the caller's contains checks still match inside the quotes.
                    errorMessage = errorObj.get(MESSAGE).toString();
                    detail = errorObj.get(DETAIL).toString() + ", Status: " + status;
                }
            } else {
                // A body with no "status" member may carry "error_description" and "error"; a
                // missing member gives null.
                JsonElement descElem = resultObj.get(ERROR_DESC);
                JsonElement errorElem = resultObj.get(ERROR);
                // For a body such as {"error":"invalid_grant","error_description":"bad
                // credentials"}, the result is: bad credentials, Detail: "invalid_grant", with the
                // quotes kept on the detail.
                errorMessage = descElem != null ? descElem.getAsString() : null;
                detail = errorElem != null ? errorElem.toString() : null;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting parseResponseMessage()...");
        }

        return errorMessage + ", Detail: " + detail;
    }

    /**
     * Borrows a session from the pool, waiting when none is free. Each pass polls the pool, then
     * polls again under LOCK and waits up to 600000 ms (10 * 60 * 1000) for a notify from a
     * release. The inner loop exits after that one wait because its local session is still null,
     * so count grows by one per outer pass. With a retry counter of 3 it throws ConnectorException
     * after the third wait; with 0 or 1, after the first. An interrupt also becomes
     * ConnectorException.
     */
    private ArrayList<String> getSessionInfo() {
        int count = 0;
        ArrayList<String> session = null;

        while (session == null) {
            session = sessionPool.getSession();

            if (log.isTraceEnabled()) {
                log.trace("Thread ID :: " + Thread.currentThread().getId() + " session key :: "
                        + (session != null ? session.get(0) : null));
            }

            if (session == null) {
                // Polling again while holding LOCK means a release made between the first poll and
                // taking the lock cannot be missed before waiting, since releaseSession notifies
                // under the same lock.
                synchronized (sessionPool.LOCK) {
                    session = sessionPool.getSession();
                    if (session == null) {
                        while (count <= (sessionPool.getSessionRetryCounter())) {
                            try {
                                sessionPool.LOCK.wait(10 * 60 * 1000);
                            } catch (InterruptedException e) {
                                throw new ConnectorException(e.getMessage(), null, e);
                            }

                            count++;

                            if (log.isTraceEnabled()) {
                                log.trace("Thread ID :: " + Thread.currentThread().getId() + " count :: " + count + " session info :: " + session);
                            }

                            if (session == null) {
                                break;
                            }
                        }

                        if (count >= (sessionPool.getSessionRetryCounter())) {
                            if (log.isErrorEnabled()) {
                                log.error("Thread ID :: " + Thread.currentThread().getId() + " count :: " + count + " session info :: " + session);
                            }

                            throw new ConnectorException("No session information available.", "Tune the application configuration attribute 'sessionPoolSize'.", null);
                        }
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Thread ID :: " + Thread.currentThread().getId() + " count :: " + count + " session key :: "
                    + session.get(0));
        }

        return session;
    }
}
