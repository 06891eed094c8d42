package eldevan.connector.servicenow.response;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eldevan.rest.response.Response;

/**
 * A ServiceNow table reply: {"result": [records]} for a query, {"result": {record}} for one record,
 * or {"error": {"message", "detail"}} on failure.
 */
public class GetRecordsResponse extends Response {

    public GetRecordsResponse(String json, String root) {
        super(json, root);
    }

    @Override
    protected String getRoot() {
        return root;
    }

    /** The records of a query reply, or null when the result is not a list. */
    public JsonArray getResults() {
        JsonElement r = result.get("result");
        return r != null && r.isJsonArray() ? r.getAsJsonArray() : null;
    }

    /** The record of a single-record reply, or null when the result is not an object. */
    public JsonObject getResultObject() {
        JsonElement r = result.get("result");
        return r != null && r.isJsonObject() ? r.getAsJsonObject() : null;
    }

    /** The error member of the reply, or null when there is none. */
    public JsonObject getError() {
        JsonElement e = result.get("error");
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The status member of the reply ("failure" on some errors), or null when there is none. */
    public JsonElement getStatus() {
        return result.get("status");
    }

    /** The number of records in a query reply, or null when the result is not a list. */
    public Integer getRecordsCount() {
        JsonArray r = getResults();
        return r == null ? null : r.size();
    }
}
