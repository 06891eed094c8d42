package eldevan.rest.response;

import com.google.gson.JsonObject;

public class UpdateResponse extends Response {

    public UpdateResponse(String updateResponse, String rootEle) {
        super(updateResponse, rootEle);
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
        // Null when the call failed; otherwise the nested "Object" member.
        return (wasSuccessful()) ? result.getAsJsonObject("Object") : null;
    }
    
    
    /**
     * Get the object when the response is not root element object. 
     * @return Jive object
     */
    public JsonObject getObjectNoRoot() {
        // For responses whose result is the object itself rather than an "Object" wrapper.
        return (wasSuccessful()) ? result : null;
    }
    
    /**
     * Get the error 
     * @return Jive error
     */
    public JsonObject getError() {
        // Not gated on wasSuccessful; null when there is no "error" member.
        return result.getAsJsonObject("error");
    }
}
