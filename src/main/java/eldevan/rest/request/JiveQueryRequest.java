/*
 * Holds paging, sort and filter settings for a query on one object type and turns them into a
 * relative URL with an encoded query string. Setters change the settings and toUrl reads them back
 * through the getters, so a clone can be moved to another page without changing the original.
 */
package eldevan.rest.request;

import java.util.ArrayList;
import java.util.List;

import eldevan.rest.Util.Fetch;
import eldevan.rest.Util.QueryFilter;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class JiveQueryRequest extends Request implements Cloneable {
    private String type;
    private Fetch fetch = new Fetch();
    private String order = "lastNameAsc";
    private QueryFilter queryFilter = null;
    private int count = 100;
    private int startIndex = 0;
    private int limit = 0;
    private int fields = 0;

    public JiveQueryRequest(String type) {
        this.type = type;
    }

    public QueryFilter getQueryFilter() {
        return queryFilter;
    }

    /**
     * Callers must supply a queryFilter when creating a new QueryRequest.
     * If the QueryRequest is null is ok, pass in new QueryFilter(QueryFilter.Op.Null).
     *
     * @param queryFilter the query condition to fetch objects
     */
    public void setQueryFilter(QueryFilter queryFilter) {
        this.queryFilter = queryFilter;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getStart() {
        return startIndex;
    }

    public void setStart(int start) {
        this.startIndex = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Fetch getFetch() {
        return fetch;
    }

    public void setFetch(Fetch fetch) {
        this.fetch = fetch;
    }

    public int getPageSize() {
        return count;
    }

    public void setPageSize(int pageSize) {
        this.count = pageSize;
    }

    @Override
    public JiveQueryRequest clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares its Fetch and QueryFilter
            // objects with the original while int and String fields can be set independently.
            return (JiveQueryRequest) super.clone();
        } catch (CloneNotSupportedException c) {
            return null;
        }
    }

    @Override
    public String toUrl() {
        // Copies the base params into a new list so the parameters added here stay out of that
        // list.
        List<NameValuePair> params = new ArrayList<NameValuePair>(getParams());
        params.add(new BasicNameValuePair("startIndex", Integer.toString(getStart())));
        params.add(new BasicNameValuePair("count", Integer.toString(getPageSize())));
        params.add(new BasicNameValuePair("fields", "@all"));
        String order = getOrder();
        // The check is a substring test: an order of "firstNameAsc" becomes
        // "firstNameAsc,lastNameAsc", while the default "lastNameAsc" is kept as is.
        if (!order.contains("lastNameAsc")) {
            order = order + ",lastNameAsc";
        }
        params.add(new BasicNameValuePair("sort", order));
        // A filter parameter is sent only when a filter is set, and its value is the fixed
        // "include-disabled(true)".
        if (getQueryFilter() != null) {
            params.add(new BasicNameValuePair("filter", "include-disabled(true)"));
        }

        // For example, type "people" with the defaults and no base params gives
        // "/people?startIndex=0&count=100&fields=%40all&sort=lastNameAsc".
        return "/" + type + "?" + URLEncodedUtils.format(params, "utf-8");
    }
}
