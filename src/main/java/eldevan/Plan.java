package eldevan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Container for arguments, provisioning requests, and results.
 */
public class Plan {
    
    // The provisioning requests to perform.
    List<Request> requests;
    
    // Arbitrary properties passed into the connector describing context.
    Map<String,Object> arguments;
    
    // The result to return when all requests have completed.
    Result result;

    public Plan() {
    }

    public void setRequests(List<Request> reqs) {
        requests = reqs;
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void setArguments(Map<String,Object> args) {
        arguments = args;
    }

    public Map<String,Object> getArguments() {
        return arguments;
    }

    public void setResult(Result r) {
        result = r;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Add a request to the plan
     */
    public void add(Request req) {
        // Null requests are ignored. The list is created on first add, so getRequests stays null
        // until then.
        if (req != null) {
            if (requests == null) 
                requests = new ArrayList<Request>();
            requests.add(req);
        }
    }

    public void toJson(JsonBuilder jb) {

        jb.start();

        jb.add("arguments", arguments);

        if (requests != null) {
            jb.start("requests");
            jb.startArray();
            for (Request req : requests) {
                req.toJson(jb);
            }
            jb.endArray();
        }

        if (result != null) {
            jb.add("result");
            result.toJson(jb);
        }

        jb.end();
    }

    /**
     * Only this entry point registers Item.SecretAttributes. Request.toJson() and Result.toJson()
     * build without them, and toJson(JsonBuilder) uses whatever the caller's builder already
     * holds.
     */
    public String toJson() {
        JsonBuilder b = new JsonBuilder();
        // register the secret attribute names with the builder
        b.addSecrets(Item.SecretAttributes);
        toJson(b);
        return b.toString();
    }

    /**
     * Return an argument value.
     */
    public Object getArgument(String name) {
        return (arguments != null) ? arguments.get(name) : null;
    }

    /**
     * Return an argument value converted to a string.
     * Intended primarily for string arguments but is will render any object.
     */
    public String getString(String name) {
        Object value = getArgument(name);
        // Any argument type renders through toString. A missing argument or a null map gives null.
        return (value != null) ? value.toString() : null;
    }

}
