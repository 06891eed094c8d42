package eldevan.rest.request;

import org.apache.http.message.BasicNameValuePair;

/**
 * Request that reads the resource at ref. Parameters added here are kept in getParams; clients
 * that send them append them as the query string.
 */
public class GetRequest extends Request {
    private String ref;

    public GetRequest(String ref) {
        this.ref = ref;
    }

    public void addParam(String name, String value) {
        getParams().add(new BasicNameValuePair(name, value));
    }

    @Override
    public String toUrl() {
        return ref;
    }
}
