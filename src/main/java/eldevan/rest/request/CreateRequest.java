package eldevan.rest.request;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import eldevan.rest.Util.Fetch;

/**
 * Request that posts a JSON object; its URL is the object type alone and its body is the object as
 * serialized by Gson.
 */
public class CreateRequest extends Request{
    private String type;
    private JsonElement obj;
    private Fetch fetch = new Fetch();

    /**
     * Constructor with type of object to create and obj to create
     * @param type type of object to create
     * @param obj the obj to create
     */
    public CreateRequest(String type, JsonElement obj) {
        this.type = type;
        this.obj = obj;
    }

    public String getBody() {
        // A null obj serializes to the JSON literal "null", not an empty string.
        return new Gson().toJson(obj);
    }

    public Fetch getFetch() {
        return fetch;
    }

    public void setFetch(Fetch fetch) {
        this.fetch = fetch;
    }

    @Override
    public String toUrl() {
        return type;
    }
}
