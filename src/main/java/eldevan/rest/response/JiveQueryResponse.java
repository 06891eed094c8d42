/*
 * Reads paging data and the result list from the parsed JSON held in result by the Response base,
 * using the keys TotalResultCount, list, count and startIndex.
 */
package eldevan.rest.response;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class JiveQueryResponse extends Response {
    public JiveQueryResponse(String queryResponse, String rootEle) {
        super(queryResponse, rootEle);
    }

    @Override
    protected String getRoot() {
        return root;
    }

    public int getTotalResultCount() {
        return result.get("TotalResultCount").getAsInt();
    }

    public JsonArray getResults() {
        return result.getAsJsonArray("list");
    }

    public int getPageSize() {
        return result.get("count").getAsInt();
    }

    public int getStart() {
        return result.get("startIndex").getAsInt();
    }

    /**
     * Get the link for next page, if there is any
     * @return link if there is any, null otherwise
     */
    public String getNextLink() {
        String nextLink = "";
        Object linkObj = result.get("links");
        if(linkObj != null) {
            // The links value must be a JSON object, or this cast throws ClassCastException.
            JsonObject jsonObj = (JsonObject) linkObj;
            // Returns the next string only when both links and next exist; otherwise the result is
            // null, so the starting empty string never leaves the method.
            if(jsonObj.get("next") != null) {
                nextLink = jsonObj.get("next").getAsString();
            } else {
                nextLink = null;
            }
        } else {
            nextLink = null;
        }
        
        return nextLink;
    }
}
