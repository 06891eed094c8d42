package eldevan.rest.request;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eldevan.rest.Util.Fetch;

/**
 * Request that sends a JSON object to the resource at ref; the ref is the URL and Gson output is
 * the body.
 */
public class UpdateRequest extends Request {
    private String ref;
    private JsonObject obj;
    private Fetch fetch = new Fetch();

    /**
     * Constructor with ref link and obj to update
     * @param ref resource link
     * @param obj payload to update
     */
    public UpdateRequest(String ref, JsonObject obj) {
        this.ref = ref;
        this.obj = obj;
    }

    public String getBody() {
        // A null obj serializes to the JSON literal "null".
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
        return ref;
    }
}
