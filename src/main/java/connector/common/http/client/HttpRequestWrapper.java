/*
 * Holds the method, URL, headers, payload, credentials and success-code patterns of one request.
 * Each getter returns exactly what the constructor stored, and nothing changes them afterwards.
 */
package connector.common.http.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request for HttpClientWrapper. Success codes are patterns such as "200" or "2*";
 * without any, every 2xx status is a success.
 */
public class HttpRequestWrapper {

    public enum Type {
        GET, POST, PUT, PATCH, DELETE
    }

    private Type type;
    private String url;
    private Map<String, String> headers;
    private String payload;
    private String user;
    private String password;
    /**
     * Status patterns such as "200" for an exact code or "2*" for any 2xx. The constructor makes
     * sure this list is never null or empty.
     */
    private List<String> allowedSuccessCodes;

    public HttpRequestWrapper(Type type, String url, Map<String, String> headers, String payload, String user,
            String password, List<String> allowedSuccessCodes) {
        this.type = type;
        this.url = url;
        this.headers = headers;
        this.payload = payload;
        this.user = user;
        this.password = password;
        // A null or empty list becomes the single pattern "2*". A non-empty list is kept as the
        // same reference, so the caller's later changes to it show through.
        this.allowedSuccessCodes = (allowedSuccessCodes == null || allowedSuccessCodes.isEmpty())
                ? Collections.singletonList("2*") : allowedSuccessCodes;
    }

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getPayload() {
        return payload;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getAllowedSuccessCodes() {
        return allowedSuccessCodes;
    }
}
