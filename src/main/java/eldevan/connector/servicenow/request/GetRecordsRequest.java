package eldevan.connector.servicenow.request;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import eldevan.rest.request.Request;

/**
 * Reads the records of a ServiceNow table (or one record by its path); the parameters
 * (sysparm_query, sysparm_fields, sysparm_limit, ...) form the query string.
 */
public class GetRecordsRequest extends Request {

    private String path;

    public GetRecordsRequest(String path) {
        this.path = path;
    }

    public void addParam(String name, String value) {
        getParams().add(new BasicNameValuePair(name, value));
    }

    @Override
    public String toUrl() {
        // "/api/now/table/sys_user" with sysparm_limit=2 gives "/api/now/table/sys_user?sysparm_limit=2".
        String query = URLEncodedUtils.format(getParams(), "utf-8");
        if (query.isEmpty()) {
            return path;
        }
        return path + (path.contains("?") ? "&" : "?") + query;
    }
}
