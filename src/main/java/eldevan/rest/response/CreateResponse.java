package eldevan.rest.response;

import com.google.gson.JsonObject;

/**
 * Jive create Response
 */

public class CreateResponse extends Response {

    /**
     * Constructor to initiate this class
     * @param createResponse response to parse
     * @param root root attribute in the response
     */
    public CreateResponse(String createResponse, String root) {
        super(createResponse, root);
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
        // Null when the call failed; otherwise the nested "Object" member, which is null if
        // absent.
        return (wasSuccessful()) ? result.getAsJsonObject("Object") : null;
    }

    /**
     * Get the object which do not have the object root
     * @return Jive object
     */
    public JsonObject getObjectFromRoot() {
        // Returns result itself, for responses that carry the object without an "Object" wrapper.
        if (wasSuccessful() && result != null) {
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Get the error 
     * @return Jive error
     */
    public JsonObject getError() {
        // Not gated on wasSuccessful, so it also reads a successful result; null when there is no
        // "error" member.
        return result.getAsJsonObject("error");
    }
}
