/*
 * Wraps one HTTP client, which configure creates and sets up from a map of url, username, password
 * and timeout, and offers GET, POST, PUT, PATCH and DELETE calls on top of it. Each call sends the
 * request, reads the response body back from the shared client, and passes the status to
 * validateResponse before returning that body. validateResponse accepts statuses from the caller's
 * list (exact codes or prefix patterns ending in *), or 200 to 299 when no list is given. It can
 * still raise ConnectorException for listed error codes or error messages found in the body.
 * Request methods need configure to have run first, since _client and _baseUrl are assigned only
 * there.
 */
package branobex.connector.webservices;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.ApacheHttpClient;
import connector.common.http.client.HttpClient;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;

public class WebServicesClient {

    private static Log log = LogFactory.getLog(WebServicesClient.class);

    /**
     * Read from the url argument; executeGet falls back to it when no url is given, and configure
     * derives the HTTPS flag and port from it.
     */
    protected String _baseUrl;

    /**
     * Created once in configure and shared by every request method, each of which reads the body
     * back from it right after sending.
     */
    protected HttpClient _client;

    protected StringBuffer _builder;

    /**
     * Keys that configure looks up in its argument map.
     */
    public static final String ARG_URL = "url";
    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_TIMEOUT = "timeoutInSeconds";

    /*
     * Constructors 
     */
    public WebServicesClient() {

    }

    /**
     * A null map leaves the object unconfigured, so configure must be called before any request.
     */
    public WebServicesClient(Map args) throws Exception {
        if (args != null)
            configure(args);
    }

    /**
     * Values are read with toString, so non-string entries are accepted; a URL that java.net.URL
     * cannot parse fails in getPort with MalformedURLException.
     */
    public void configure(Map args) throws Exception {

        if ( args == null ) {
            throw new Exception("Missing argumenets");
        }

        _baseUrl = getString(args, ARG_URL);
        if ( _baseUrl == null ) {
            throw new Exception("Missing base URL");
        }

        _builder = new StringBuffer();

        // done once, reused for every request
        _client = new ApacheHttpClient();

        // Any of these may be null when absent and is passed to setup as it is, together with the
        // whole argument map.
        String username = getString(args, ARG_USERNAME);
        String password = getString(args, ARG_PASSWORD);
        String timeoutInSeconds = getString(args, ARG_TIMEOUT);
        _client.setup(checkHttpsUrl(_baseUrl), getPort(_baseUrl), username, password, timeoutInSeconds, args);
    }

    /**
     * Gives null when the map is null or has no entry for the name.
     */
    private String getString(Map map, String name) {
        String value = null;
        if ( map != null ) {
            Object o = map.get(name);
            if ( o != null )
                value = o.toString();
        }
        return value;
    }

    private boolean checkHttpsUrl(String url) {
        return url.startsWith("https") || url.startsWith("HTTPS");
    }

    private int getPort(String url) throws MalformedURLException {
        URL checkurl = new URL(url);
        int port = checkurl.getPort();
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
     * The status is first matched against the allowed list. An accepted status then goes through
     * the optional error rules; a rejected status goes to throwHttpException.
     */
    private void validateResponse(Integer status, List<String> allowedStatusList,
            Map<String, List<?>> possibleHttpErrors) throws ConnectorException {

        boolean statusFound = false;
        String statusStr = null;
        if (status != null) {
            statusStr = status.toString().trim();
        }

        // Only the text before the first '*' is compared as a prefix, so "4*" accepts 404 and 429.
        // An entry without '*' must equal the status string exactly, so "201" accepts only 201.
        if (!Util.isEmpty(allowedStatusList)) {
            for (String allowedStatus : allowedStatusList) {
                /*
                 * Ex If allowedStatus == 2* then valid response code range is: 200 - 299
                 */
                int starIndex = allowedStatus.indexOf("*");
                if (starIndex != -1) {
                    String startingSequence = allowedStatus.substring(0, starIndex);
                    if (statusStr.startsWith(startingSequence)) {
                        statusFound = true;
                        break;
                    }
                } else if (statusStr.equals(allowedStatus)) {
                    statusFound = true;
                    break;
                }
            }
        } else {
            // With no allowed list, any 2xx status is accepted and every other status fails.
            if (status >= 200 && status <= 299) {
                statusFound = true;
            }
        }

        // Error rules run only on otherwise accepted responses, so a 200 reply can still fail.
        // This happens when its code appears in errorCodes or its body contains an entry of
        // errorMessages; the first matching message becomes the exception text.
        if (statusFound && !Util.isEmpty(possibleHttpErrors)) {
            // contains compares against the Integer status, so entries must be Integers; a string
            // "200" would never match.
            List<Integer> errorCodes = (List<Integer>) possibleHttpErrors.get("errorCodes");
            if (!Util.isEmpty(errorCodes) && (errorCodes.contains(status))) {
                log.debug("==> Status code " + status + " encountered in error code list: "
                        + errorCodes);
                throwHttpException(status);
            }
            List<String> errorMessages = (List<String>) possibleHttpErrors.get("errorMessages");
            String body = _client.getBody();
            if (!Util.isEmpty(errorMessages)) {
                for (String errorMessage : errorMessages) {
                    if (body.contains(errorMessage)) {
                        log.debug("==> Error message '" + errorMessage + "' found in body.");
                        throw new ConnectorException(errorMessage);
                    }
                }
            }
        } else if (!statusFound) {
            throwHttpException(status);
        }
    }

    /**
     * Sends to the configured base URL.
     */
    public String executeGet(Map headers, List<String> allowedStatuses) throws Exception {
        return executeGet(null, headers, allowedStatuses);
    }

    public String executeGet(String url, Map headers, List<String> allowedStatuses) throws Exception {
        return executeGet(url, headers, allowedStatuses, null);
    }

    public String executeGet(String url, Map headers, List<String> allowedStatuses,
            Map<String, List<?>> possibleHttpErrors) throws Exception {

        // A null or empty url falls back to _baseUrl.
        Integer status = _client.get(Util.isNullOrEmpty(url) ? _baseUrl : url, headers);
        // The body is captured before validation; if validation throws, it is still available
        // through getResponseBody.
        String body = _client.getBody();
        validateResponse(status, allowedStatuses, possibleHttpErrors);
        return body;
    }

    /**
     * POST overloads default parsePayload to true and have no error rules unless given.
     */
    public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses) throws Exception {
        return executePost(url, payload, headers, allowedStatuses, true, null);
    }

    public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses,
            Map<String, List<?>> possibleHttpErrors) throws Exception {
        return executePost(url, payload, headers, allowedStatuses, true, possibleHttpErrors);
    }

    public String executePost(String url, Object payload, List<String> allowedStatuses) throws Exception {
        return executePost(url, payload, null, allowedStatuses, true, null);
    }

    public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses, boolean parsePayload)
            throws Exception {
        return executePost(url, payload, headers, allowedStatuses, parsePayload, null);
    }

    /**
     * Dispatch: null headers go to the header-less private overload, and a Content-Type of
     * application/x-www-form-urlencoded (any case, exact key "Content-Type") goes to the form
     * post. Everything else is sent as a JSON string with the headers.
     */
    public String executePost(String url, Object payload, Map headers, List<String> allowedStatuses, boolean parsePayload,
            Map<String, List<?>> possibleHttpErrors) throws Exception {
        String body = null;
        String json = null;
        if (headers == null) {
            body = executePost(url, payload, allowedStatuses, parsePayload, possibleHttpErrors);
        } else if ("application/x-www-form-urlencoded".equalsIgnoreCase((String) headers.get("Content-Type"))) {

            body = excecuteURLEncodedPost(url, payload, headers, allowedStatuses, parsePayload, possibleHttpErrors);
        } else {
            json = parsePayloadtoJsonString(payload, parsePayload);
            Integer status = _client.post(url, json, headers);
            body = _client.getBody();
            validateResponse(status, allowedStatuses, possibleHttpErrors);
        }
        return body;
    }

    private String excecuteURLEncodedPost(String url, Object payload, Map headers, List<String> allowedStatuses,
            boolean parsePayload) throws Exception, ConnectorException {
        return excecuteURLEncodedPost(url, payload, headers, allowedStatuses, parsePayload, null);
    }

    /**
     * A Map payload is sent as form fields unchanged. Other payloads are turned into JSON and then
     * parsed into a string map, so a payload rendering to {"a":"1","b":"2"} is posted as fields
     * a=1 and b=2.
     */
    private String excecuteURLEncodedPost(String url, Object payload, Map headers, List<String> allowedStatuses,
            boolean parsePayload, Map<String, List<?>> possibleHttpErrors) throws Exception, ConnectorException {
        int status;
        String json;
        if (payload instanceof Map) {
            status = _client.post(url, headers, (Map) payload);
        } else {
            json = parsePayloadtoJsonString(payload, parsePayload);
            Map<String, String> map = convertJsonStringToMap(json);
            status = _client.post(url, headers, map);
        }
        String body = _client.getBody();
        validateResponse(status, allowedStatuses, possibleHttpErrors);
        return body;
    }

    /**
     * Gson reads the JSON into a Map of strings, so the payload should form a flat JSON object
     * whose values can be read as strings.
     */
    private Map<String, String> convertJsonStringToMap(String json) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * Goes through Util.preparePayloadJson, unlike the one-argument overload, which uses
     * JsonUtil.render.
     */
    private String parsePayloadtoJsonString(Object payload, boolean parsePayload) throws Exception {
        return Util.preparePayloadJson(payload);
    }

    public String executePost(String url, Object payload, List<String> allowedStatuses, boolean parsePayload)
            throws Exception {
        return executePost(url, payload, allowedStatuses, parsePayload, null);
    }

    /**
     * Used when no headers are given: a Map payload goes to the client's map post, and anything
     * else goes as a JSON string.
     */
    private String executePost(String url, Object payload, List<String> allowedStatuses, boolean parsePayload,
            Map<String, List<?>> possibleHttpErrors) throws Exception {
        Integer status = null;
        String json = null;
        if (payload instanceof Map) {
            status = _client.post(url, (Map) payload);
        } else {
            json = parsePayloadtoJsonString(payload, parsePayload);
            status = _client.post(url, json);
        }
        String body = _client.getBody();

        validateResponse(status, allowedStatuses, possibleHttpErrors);
        return body;
    }

    /**
     * An empty header map is passed so the full overload can look up Content-Type without a null
     * map.
     */
    public String executePut(String url, Object payload, List<String> allowedStatuses) throws Exception {
        return executePut(url, payload, Collections.emptyMap(), allowedStatuses);
    }

    public String executePut(String url, Object payload, Map headers, List<String> allowedStatuses) throws Exception {

        return executePut(url, payload, headers, allowedStatuses, null);
    }

    public String executePut(String url, Object payload, Map headers, List<String> allowedStatuses,
            Map<String, List<?>> possibleHttpErrors) throws Exception {
        String body = null;
        String json = null;

        int status;
        // The form-encoded branch converts the payload the same way as the form POST; otherwise
        // the payload is sent as a JSON string.
        if ("application/x-www-form-urlencoded".equalsIgnoreCase((String) headers.get("Content-Type"))) {

            if (payload instanceof Map) {
                status = _client.put(url, headers, (Map) payload);
            } else {
                json = parsePayloadtoJsonString(payload);
                Map<String, String> map = convertJsonStringToMap(json);
                status = _client.put(url, headers, map);
            }

        } else {
            json = parsePayloadtoJsonString(payload);
            status = _client.put(url, json, headers);
        }
        body = _client.getBody();
        validateResponse(status, allowedStatuses, possibleHttpErrors);
        return body;
    }

    public String executePatch(String url, Object payload, List<String> allowedStatuses) throws Exception {

        return executePatch(url, payload, Collections.emptyMap(), allowedStatuses);
    }

    public String executePatch(String url, Object payload, Map headers, List<String> allowedStatuses) throws Exception {

        return executePatch(url, payload, headers, allowedStatuses, null);
    }

    /**
     * The isEmpty check lets null or empty headers fall through to the JSON branch.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String executePatch(String url, Object payload, Map headers, List<String> allowedStatuses,
            Map<String, List<?>> possibleHttpErrors) throws Exception {
        String body = null;
        String json = null;
        int status;
        if (!Util.isEmpty(headers)
                && "application/x-www-form-urlencoded".equalsIgnoreCase((String) headers.get("Content-Type"))) {
            Map<String, String> map;
            if (payload instanceof Map) {
                map = (Map) payload;
            } else {
                map = convertJsonStringToMap(parsePayloadtoJsonString(payload));
            }
            status = _client.patch(url, headers, map);
        } else {
            json = parsePayloadtoJsonString(payload);
            status = _client.patch(url, json, headers);
        }

        body = _client.getBody();
        validateResponse(status, allowedStatuses, possibleHttpErrors);
        return body;
    }

    /**
     * A String is taken as already-serialised text and passed through unchanged; any other object
     * is rendered by JsonUtil.
     */
    @SuppressWarnings("unchecked")
    private String parsePayloadtoJsonString(Object payload) throws Exception {
        String json;
        if (!(payload instanceof String)) {
            json = JsonUtil.render(payload);
        } else {
            json = (String) payload;
        }
        return json;
    }

    public String executeDelete(String url, List<String> allowedStatuses) throws Exception {
        return executeDelete(url, Collections.emptyMap(), allowedStatuses);
    }

    public String executeDelete(String url, Map headers, List<String> allowedStatuses) throws Exception {
        return executeDelete(url, null, headers, allowedStatuses);
    }

    public String executeDelete(String url, Object payload, Map headers, List<String> allowedStatuses)
            throws Exception {

        return executeDelete(url, payload, headers, allowedStatuses, null);
    }

    /**
     * The payload always goes through Util.preparePayloadJson, including the null payload passed
     * by the shorter overloads.
     */
    @SuppressWarnings("unchecked")
    public String executeDelete(String url, Object payload, Map headers, List<String> allowedStatuses,
            Map<String, List<?>> possibleHttpErrors) throws Exception {

        int status = _client.delete(url, headers, Util.preparePayloadJson(payload));
        String body = _client.getBody();
        validateResponse(status, allowedStatuses, possibleHttpErrors);
        return body;
    }

    /**
     * Comes from the shared client, so it describes the most recent request made through this
     * object.
     */
    public Map<String, String> getResponseHeaders() {
        return _client.getResponseHeaders();
    }

    public String getResponseBody() {
        return _client.getBody();
    }

    /**
     * A few codes get a short name. For example, 404 produces "404 : Not Found", and the body is
     * only logged at debug level. An unmapped code such as 500 produces "500 : " followed by the
     * response body.
     */
    private void throwHttpException(int status) throws ConnectorException {
        String info = null;
        String errorMessage = null;
        if (status == 404) {
            info = "Not Found";
        } else if (status == 408) {
            info = "Request Timeout";
        } else if (status == 503) {
            info = "Service Unavailable";
        } else if (status == 403) {
            info = "Forbidden";
        } else if (status == 401) {
            info = "Unauthorized";
        } else if (status == 400) {
            info = "Bad Request";
        } else if (status == 201) {
            info = "Created";

        }

        String body = _client.getBody();

        if (Util.isNotNullOrEmpty(info)) {
            errorMessage = itoa(status) + " : " + info;

            if (log.isDebugEnabled()) {
                log.debug("Connection failed : " + errorMessage + " : " + body);
            }
        } else {
            errorMessage = itoa(status) + " : " + body;
        }

        throw new ConnectorException(errorMessage);

    }

    /**
     * Decimal string of the status, used to build error messages.
     */
    public static String itoa(int i) {
        return new Integer(i).toString();
    }

}
