/*
 * Holds the status code, body text and optional header map of one response. They are set by a
 * constructor and read through getters.
 */
package connector.common.http.client;

import java.util.Map;

/**
 * Status, body and (when known) headers of an HTTP response.
 */
public class HttpResponseWrapper {

    private int status;
    private String response;
    private Map<String, String> headers;

    public HttpResponseWrapper(int status, String response) {
        // This form leaves headers null, so callers of getHeaders must handle null.
        this(status, response, null);
    }

    public HttpResponseWrapper(int status, String response, Map<String, String> headers) {
        this.status = status;
        this.response = response;
        this.headers = headers;
    }

    public int getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
