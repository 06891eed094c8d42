package eldevan.rest.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Base of the REST requests: the URL part the request adds to the API URL, and its parameters.
 */
public abstract class Request {

    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    public List<NameValuePair> getParams() {
        return params;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    /**
     * The URL part of this request, appended to the API URL.
     */
    public abstract String toUrl();
}
