package eldevan.rest.response;

import com.google.gson.JsonObject;

/**
 * Jive get Response
 */

public class GetResponse extends Response {

    /**
     * Constructor to initiate this class
     * @param getResponse response to parse
     * @param rootEle root attribute in the response
     */
    public GetResponse(String getResponse, String rootEle) {
        super(getResponse, rootEle);
    }

    @Override
    protected String getRoot() {
        return root;
    }

    /**
     * Get the object from the response
     * @return Jive object
     */
    public JsonObject getObject() {
        // The whole result is the object here, with no nested wrapper; null when the call failed.
        return (wasSuccessful()) ? result : null;
    }
}
