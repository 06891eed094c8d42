package eldevan.rest.response;

/**
 * Delete response with no accessors beyond those inherited from Response.
 */
public class DeleteResponse extends Response {
    /**
     * * Constructor to create the object and get the response, http code
     * @param deleteResponse http response body
     * @param rootEle root element
     */
    public DeleteResponse(String deleteResponse, String rootEle) {
        super(deleteResponse, rootEle);
    }

    @Override
    protected String getRoot() {
        // Returns the root element passed in at construction.
        return root;
    }
}
