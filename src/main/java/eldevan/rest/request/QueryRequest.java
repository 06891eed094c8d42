package eldevan.rest.request;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Query for the objects of a type; the parameters form the query string.
 */
public class QueryRequest extends Request {
    private String type;

    public QueryRequest(String type) {
        this.type = type;
    }

    @Override
    public String toUrl() {
        // Type "people" with one parameter q=a gives "/people?q=a".
        String query = URLEncodedUtils.format(getParams(), "utf-8");
        return "/" + type + (query.isEmpty() ? "" : "?" + query);
    }
}
