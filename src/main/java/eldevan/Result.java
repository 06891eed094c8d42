package eldevan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The result of a provisioning action.
 */
public class Result {

    // The completion status of a provisioning request.
    Status status;

    // A token used to query the status of a pending operation.
    String token;

    // A list of messages reported by the operation.
    List<String> messages;
    
    // The suggested number of seconds before the operation status
    // should be checked again.
    int retryInterval;

    // An optional object describing the state of the target after the operation.
    Map<String,Object> object;

    public enum Status {
        Queued,
        Committed,      
        Failed, 
        Retry
    }

    public Result() {
    }

    public Result(Status status) {
        this.status = status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
    
    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Set the retry interval in seconds when a request is pending or has
     * failed and it is worth retrying at some point in the future.
     */
    public void setRetryInterval(int seconds) {
        retryInterval = seconds;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setObject(Map<String,Object> obj) {
        object = obj;
    }

    public Map<String,Object> getObject() {
        return object;
    }

    public void add(String msg) {
        if (msg != null) {
            if (messages == null)
                messages = new ArrayList<String>();
            messages.add(msg);
        }
    }

    /**
     * Appends to any existing messages rather than replacing them.
     */
    public void add(List<String> msgs) {
        if (msgs != null) {
            if (messages == null)
                messages = new ArrayList<String>();
            messages.addAll(msgs);
         }
    }

    /**
     * Uses toString, so the message also carries the exception class name. t must not be null.
     */
    public void add(Throwable t) {
        add(t.toString());
    }

    public void fail(Throwable t) {
        status = Status.Failed;
        add(t);
    }

    public void fail(String msg) {
        status = Status.Failed;
        add(msg);
    }

    /**
     * Adds only getMessage, unlike fail. A null message adds nothing, since add(String) skips
     * null.
     */
    public void setRetryableFailure(Throwable t) {
        status = Status.Retry;
        add(t.getMessage());
    }

    public boolean isFailed() {
        return (status == Status.Failed);
    }

    public boolean isRetry() {
        return (status == Status.Retry);
    }

    /**
     * A null status, Failed and Retry all count as not submitted.
     */
    public boolean isSubmitted() {
        return ((status == Status.Queued) ||
                (status == Status.Committed));
    }   

    public void toJson(JsonBuilder jb) {

        jb.start();

        if (status != null)
            jb.add("status", status.toString());

        jb.add("token", token);

        // A zero or negative interval is left out of the JSON.
        if (retryInterval > 0)
            jb.add("retryInterval", Integer.valueOf(retryInterval));

        jb.add("object", object);

        jb.add("messages", messages);

        jb.end();
    }

    public String toJson() {
        JsonBuilder b = new JsonBuilder();
        toJson(b);
        return b.toString();
    }
}
