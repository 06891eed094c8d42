/*
 * Reads paging data and the result array from the parsed JSON result, using the keys
 * TotalResultCount, Results, PageSize and StartIndex.
 */
package eldevan.rest.response;

import com.google.gson.JsonArray;

/**
 * Jive Query Response
 */

public class QueryResponse extends Response {
    public QueryResponse(String queryResponse, String rootEle) {
        super(queryResponse, rootEle);
    }

    @Override
    protected String getRoot() {
        return root;
    }

    public int getTotalResultCount() {
        // A missing key makes get return null, so getAsInt throws NullPointerException.
        return result.get("TotalResultCount").getAsInt();
    }

    public JsonArray getResults() {
        return result.getAsJsonArray("Results");
    }

    public int getPageSize() {
        return result.get("PageSize").getAsInt();
    }

    public int getStart() {
        return result.get("StartIndex").getAsInt();
    }
}
