/*
 * Sends HTTP requests through one Apache CloseableHttpClient built by setup and returns the status
 * of each. Every verb method funnels into execute; the body-carrying ones go through send, which
 * attaches a JSON string or URL-encoded form entity. execute sets the Basic authorization header,
 * then the instance's default headers merged with per-call headers. It stores the response body
 * and headers in fields that reflect only the latest call. The cookie store lives outside the
 * client, so cookies survive a later setup and can be read or seeded by callers.
 */
package connector.common.http.client;

import connector.common.Base64;
import connector.common.Util;
import connector.common.http.client.ssl.BasicSSLProtocolSocketFactory;
import connector.common.http.client.ssl.BasicX509TrustManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HttpClient over Apache HttpClient 4.5. String bodies default to JSON content when the headers
 * name no Content-Type.
 */
public class ApacheHttpClient implements HttpClient {

    private static Log log = LogFactory.getLog(ApacheHttpClient.class);

    private CloseableHttpClient httpClient;
    /**
     * Created once with the instance and handed to every client that setup builds, so rebuilding
     * the client keeps its cookies.
     */
    private BasicCookieStore cookieStore = new BasicCookieStore();
    /**
     * Headers sent on every request, in insertion order. Keys are compared case-sensitively in
     * this map.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    private String authorization;
    /**
     * Body of the most recent response; execute resets it and responseHeaders before each request.
     */
    private String body;
    private Map<String, String> responseHeaders = new HashMap<String, String>();

    /** DELETE with a body, which HttpDelete cannot carry. */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        HttpDeleteWithBody(String url) {
            setURI(java.net.URI.create(url));
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }
    }

    @Override
    public void setup(boolean https, int port, String user, String password, String timeoutInSeconds, Map options)
            throws Exception {
        setup(https, port, user, password, timeoutInSeconds, options, null);
    }

    @Override
    public void setup(boolean https, int port, String user, String password, String timeoutInSeconds, Map options,
            String sslProtocol) throws Exception {
        HttpClientBuilder builder = HttpClients.custom().setDefaultCookieStore(cookieStore);
        // Converts seconds to milliseconds for the connect, socket and pool-lease timeouts, so
        // "30" gives 30000. A null, blank or non-numeric value gives 0 and leaves the client's
        // defaults in place.
        int timeoutMillis = Util.atoi(timeoutInSeconds) * 1000;
        if (timeoutMillis > 0) {
            builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis)
                    .setSocketTimeout(timeoutMillis).setConnectionRequestTimeout(timeoutMillis).build());
        }
        boolean trustAll = options != null && Util.otob(options.get("trustAllCerts"));
        // A custom SSL context is built only for https with either trustAllCerts set or an
        // explicit protocol. Otherwise the builder keeps its default SSL handling, and the
        // protocol falls back to TLS when none is given.
        if (https && (trustAll || Util.isNotNullOrEmpty(sslProtocol))) {
            SSLContext context = SSLContext.getInstance(Util.isNotNullOrEmpty(sslProtocol) ? sslProtocol : "TLS");
            context.init(null, new TrustManager[] { new BasicX509TrustManager(null, trustAll) }, null);
            builder.setSSLSocketFactory(new BasicSSLProtocolSocketFactory(context, trustAll, true));
        }
        // Basic credentials need both user and password; if either is null, execute adds no
        // Authorization header.
        authorization = (user != null && password != null)
                ? "Basic " + Base64.encodeBytes((user + ":" + password).getBytes(StandardCharsets.UTF_8)) : null;
        // The previous client is closed before being replaced, so a repeated setup does not keep
        // its connections open.
        if (httpClient != null) {
            httpClient.close();
        }
        httpClient = builder.build();
        if (log.isDebugEnabled()) {
            log.debug("Client set up, https=" + https + ", port=" + port + ", timeout=" + timeoutInSeconds);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // Replaces the default headers with a copy, so later changes to the caller's map have no
        // effect. A null map clears them.
        this.headers = new LinkedHashMap<String, String>();
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    @Override
    public int get(String url) throws Exception {
        return get(url, null);
    }

    @Override
    public int get(String url, Map headers) throws Exception {
        return execute(new HttpGet(url), headers);
    }

    @Override
    public int post(String url, String body) throws Exception {
        return post(url, body, null);
    }

    @Override
    public int post(String url, String body, Map headers) throws Exception {
        return send(new HttpPost(url), headers, stringEntity(body));
    }

    @Override
    public int post(String url, Map formParams) throws Exception {
        // The cast picks the headers-and-form overload, since a bare null would also fit
        // post(String, String, Map).
        return post(url, (Map) null, formParams);
    }

    @Override
    public int post(String url, Map headers, Map formParams) throws Exception {
        return send(new HttpPost(url), headers, formEntity(formParams));
    }

    @Override
    public int put(String url, String body, Map headers) throws Exception {
        return send(new HttpPut(url), headers, stringEntity(body));
    }

    @Override
    public int put(String url, Map headers, Map formParams) throws Exception {
        return send(new HttpPut(url), headers, formEntity(formParams));
    }

    @Override
    public int patch(String url, String body, Map headers) throws Exception {
        return send(new HttpPatch(url), headers, stringEntity(body));
    }

    @Override
    public int patch(String url, Map headers, Map formParams) throws Exception {
        return send(new HttpPatch(url), headers, formEntity(formParams));
    }

    @Override
    public int delete(String url, Map headers, String body) throws Exception {
        // HttpDeleteWithBody lets a DELETE carry the body; a null body sends none.
        return send(new HttpDeleteWithBody(url), headers, stringEntity(body));
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public List getCookies() {
        // Returns a copy, so changing the list does not change the store.
        return new ArrayList<Cookie>(cookieStore.getCookies());
    }

    @Override
    public void addCookies(List cookies) {
        if (cookies != null) {
            for (Object cookie : cookies) {
                // Each element must be a Cookie; anything else throws ClassCastException.
                cookieStore.addCookie((Cookie) cookie);
            }
        }
    }

    private static HttpEntity stringEntity(String body) {
        // ContentType.APPLICATION_JSON declares application/json with UTF-8. A Content-Type set
        // through the headers takes precedence, because the client adds the entity's type only
        // when the request has none.
        return body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON);
    }

    private static HttpEntity formEntity(Map formParams) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (formParams != null) {
            for (Object o : formParams.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                params.add(new BasicNameValuePair(Util.otos(entry.getKey()), Util.otos(entry.getValue())));
            }
        }
        // Never returns null, so a null or empty form map still sends an empty form body.
        return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
    }

    private int send(HttpEntityEnclosingRequestBase request, Map headers, HttpEntity entity) throws Exception {
        if (entity != null) {
            request.setEntity(entity);
        }
        return execute(request, headers);
    }

    private int execute(HttpRequestBase request, Map callHeaders) throws Exception {
        if (httpClient == null) {
            // A call before setup builds a default client with no timeouts, no custom SSL and no
            // authorization.
            setup(false, -1, null, null, null, null);
        }
        if (authorization != null) {
            request.setHeader("Authorization", authorization);
        }
        // Per-call headers override defaults with the same key. A per-call null overwrites the
        // default and is then skipped, so it drops that header for this request: defaults {X-A: 1}
        // with call {X-A: null} send no X-A. Because these headers are set after Authorization and
        // setHeader replaces, an Authorization entry here overrides the Basic one.
        Map<Object, Object> all = new LinkedHashMap<Object, Object>(headers);
        if (callHeaders != null) {
            all.putAll(callHeaders);
        }
        for (Map.Entry<Object, Object> header : all.entrySet()) {
            if (header.getValue() != null) {
                request.setHeader(header.getKey().toString(), header.getValue().toString());
            }
        }
        // Cleared before sending, so a failed request leaves no stale body or headers from an
        // earlier call.
        body = null;
        responseHeaders = new HashMap<String, String>();
        HttpResponse response = httpClient.execute(request);
        try {
            for (Header header : response.getAllHeaders()) {
                // When a header name repeats, only its last value is kept.
                responseHeaders.put(header.getName(), header.getValue());
            }
            HttpEntity entity = response.getEntity();
            // UTF-8 is used when the response states no charset.
            body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
        } finally {
            // Fully consumes the entity so the connection is released even if reading the body
            // failed.
            EntityUtils.consumeQuietly(response.getEntity());
        }
        // Any status is returned as is; 4xx and 5xx raise no exception, so callers must check it.
        int status = response.getStatusLine().getStatusCode();
        if (log.isDebugEnabled()) {
            log.debug(request.getMethod() + " " + request.getURI() + " returned " + status);
        }
        return status;
    }
}
