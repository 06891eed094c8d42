package eldevan.rest.response;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Base of the REST responses. The body is parsed as a JSON object; result is the member named by
 * root when there is one, else the whole object. Errors are the strings of an "Errors"/"errors"
 * array and the message of an "error" member; warnings those of a "Warnings"/"warnings" array.
 */
public abstract class Response {

    protected JsonObject result;
    protected String root;

    public Response(String json, String root) {
        this.root = root;
        JsonElement parsed = (json == null || json.trim().isEmpty()) ? null : JsonParser.parseString(json);
        JsonObject raw = (parsed != null && parsed.isJsonObject()) ? parsed.getAsJsonObject() : new JsonObject();
        // A reply that is a JSON array is held under "jsonObject", where callers look for it.
        if (parsed != null && parsed.isJsonArray()) raw.add("jsonObject", parsed);
        JsonElement rooted = (root != null && !root.isEmpty()) ? raw.get(root) : null;
        result = (rooted != null && rooted.isJsonObject()) ? rooted.getAsJsonObject() : raw;
    }

    protected abstract String getRoot();

    public boolean wasSuccessful() {
        return getErrors().length == 0;
    }

    public String[] getErrors() {
        List<String> errors = collect("Errors", "errors");
        JsonElement error = result.get("error");
        if (error != null && !error.isJsonNull()) {
            JsonElement message = error.isJsonObject() ? error.getAsJsonObject().get("message") : null;
            errors.add(message != null && message.isJsonPrimitive() ? message.getAsString()
                    : (error.isJsonPrimitive() ? error.getAsString() : error.toString()));
        }
        return errors.toArray(new String[0]);
    }

    public String[] getWarnings() {
        return collect("Warnings", "warnings").toArray(new String[0]);
    }

    private List<String> collect(String... names) {
        List<String> values = new ArrayList<String>();
        for (String name : names) {
            JsonElement element = result.get(name);
            if (element != null && element.isJsonArray()) {
                for (JsonElement value : element.getAsJsonArray()) {
                    values.add(value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        }
        return values;
    }
}
