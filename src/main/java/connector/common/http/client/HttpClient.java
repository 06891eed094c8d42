package connector.common.http.client;

import java.util.List;
import java.util.Map;

/**
 * A reusable HTTP client. Each request returns the status code; the body and headers of the
 * latest response stay readable through getBody and getResponseHeaders. Headers added with
 * addHeader or setHeaders go with every request, together with the headers given to a call.
 */
public interface HttpClient {

    /**
     * Prepares the client. The user and password, when both given, are sent as Basic
     * authentication; the timeout is in seconds. Options: "trustAllCerts" (https only).
     */
    void setup(boolean https, int port, String user, String password, String timeoutInSeconds, Map options)
            throws Exception;

    /**
     * As setup, with the SSL protocol (e.g. "TLSv1.2") used for https.
     */
    void setup(boolean https, int port, String user, String password, String timeoutInSeconds, Map options,
            String sslProtocol) throws Exception;

    void addHeader(String name, String value);

    void setHeaders(Map<String, String> headers);

    int get(String url) throws Exception;

    int get(String url, Map headers) throws Exception;

    int post(String url, String body) throws Exception;

    int post(String url, String body, Map headers) throws Exception;

    /**
     * Posts the map as an URL-encoded form.
     */
    int post(String url, Map formParams) throws Exception;

    int post(String url, Map headers, Map formParams) throws Exception;

    int put(String url, String body, Map headers) throws Exception;

    int put(String url, Map headers, Map formParams) throws Exception;

    int patch(String url, String body, Map headers) throws Exception;

    int patch(String url, Map headers, Map formParams) throws Exception;

    /**
     * Sends a DELETE, with the body when it is not null.
     */
    int delete(String url, Map headers, String body) throws Exception;

    String getBody();

    Map<String, String> getResponseHeaders();

    List getCookies();

    void addCookies(List cookies);
}
