/*
 * Builds a delete request whose URL is the stored reference, returned unchanged.
 */
package eldevan.rest.request;

public class DeleteRequest extends Request {
    private String ref;

    public DeleteRequest(String ref) {
        this.ref = ref;
    }

    @Override
    public String toUrl() {
        return this.ref;
    }
}
