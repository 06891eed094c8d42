package connector.common.http.client;

import connector.common.JsonUtil;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSON REST client over one HttpClient, rooted at a base URL. Resources are appended to the base
 * URL; bodies go out as JSON and 2xx answers come back parsed by JsonUtil (null when empty). Any
 * other status throws ConnectionProblemException.
 */
public class RestClient {

    private static Log log = LogFactory.getLog(RestClient.class);

    public static final String ARG_URL = "url";
    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_TIMEOUT = "timeoutInSeconds";

    protected String _baseUrl;

    protected HttpClient _client;

    protected StringBuffer _builder;

    /**
     * A status other than 2xx, with the body the server sent.
     */
    public static class ConnectionProblemException extends Exception {
        private int status;
        private String error;

        public ConnectionProblemException(int status, String error) {
            super(status + " : " + error);
            this.status = status;
            this.error = error;
        }

        public int getStatus() {
            return status;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Reads url (required), username, password and timeoutInSeconds; the whole map also goes to
     * the HttpClient setup as its options.
     */
    public void configure(Map args) throws Exception {
        if (args == null || args.get(ARG_URL) == null) {
            throw new Exception("Missing base URL");
        }
        _baseUrl = args.get(ARG_URL).toString();
        _builder = new StringBuffer();
        _client = new ApacheHttpClient();
        URL url = new URL(_baseUrl);
        boolean https = "https".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        _client.setup(https, port, getString(args, ARG_USERNAME), getString(args, ARG_PASSWORD),
                getString(args, ARG_TIMEOUT), args);
    }

    private static String getString(Map map, String name) {
        Object o = map.get(name);
        return o != null ? o.toString() : null;
    }

    public void addHeader(String name, String value) {
        _client.addHeader(name, value);
    }

    public Object get(String resource) throws Exception {
        return get(resource, null, null, null);
    }

    public Object get(String resource, String identity) throws Exception {
        return get(resource, identity, null, null);
    }

    public Object get(String resource, String identity, String arg, String value) throws Exception {
        return handle(_client.get(formatUrl(resource, identity, arg, value)));
    }

    /**
     * GETs the base URL with the given headers.
     */
    public Object get(Map<String, String> headers) throws Exception {
        return handle(_client.get(_baseUrl, headers));
    }

    public Object post(String resource, Object payload) throws Exception {
        return post(resource, null, null, null, payload);
    }

    public Object post(String resource, String identity, Object payload) throws Exception {
        return post(resource, identity, null, null, payload);
    }

    public Object post(String resource, String identity, String arg, String value, Object payload) throws Exception {
        return handle(_client.post(formatUrl(resource, identity, arg, value), JsonUtil.render(payload)));
    }

    /**
     * POSTs the payload to the base URL with the given headers.
     */
    public Object post(Object payload, Map<String, String> headers) throws Exception {
        return handle(_client.post(_baseUrl, JsonUtil.render(payload), headers));
    }

    /**
     * PUTs the body to the given full URL.
     */
    public Object put(String url, String body) throws Exception {
        return handle(_client.put(url, body, null));
    }

    public Object delete(String resource, String identity, Map<String, String> headers) throws Exception {
        return delete(resource, identity, headers, null);
    }

    public Object delete(String resource, String identity, Map<String, String> headers, Object payload)
            throws Exception {
        return handle(_client.delete(formatUrl(resource, identity, null, null), headers, JsonUtil.render(payload)));
    }

    /**
     * The base URL, then "/resource" and "/identity" (encoded) when given, then "?arg=value"
     * (value encoded) when both are given.
     */
    private String formatUrl(String resource, String identity, String arg, String value) throws Exception {
        _builder.setLength(0);
        _builder.append(_baseUrl);
        appendSegment(resource);
        if (identity != null) {
            appendSegment(URLEncoder.encode(identity, "UTF-8").replace("+", "%20"));
        }
        if (arg != null && value != null) {
            _builder.append('?').append(arg).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return _builder.toString();
    }

    private void appendSegment(String segment) {
        if (segment != null && segment.length() > 0) {
            if (_builder.charAt(_builder.length() - 1) != '/' && !segment.startsWith("/")) {
                _builder.append('/');
            }
            _builder.append(segment);
        }
    }

    private Object handle(int status) throws Exception {
        String body = _client.getBody();
        if (status < 200 || status > 299) {
            if (log.isDebugEnabled()) {
                log.debug("Request failed with status " + status + ": " + body);
            }
            throw new ConnectionProblemException(status, body);
        }
        return JsonUtil.parse(body);
    }
}
