/*
 * Holds one provisioning request: an operation on a resource and native id, a list of Item
 * changes, free-form arguments and an optional Result. getSchemaItems and getSystemItems share one
 * filter that splits items by a leading "*" in their name. getEffectiveOperation reads an unset
 * operation as Update. toJson(JsonBuilder) writes this request as one object into a caller's
 * builder, so a plan can nest it, while toJson() renders it alone with a fresh builder.
 */
package eldevan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Describes a provisioning request to perform.
 */
public class Request {

    // A type for the request.
    String type;

    // The requested application operation.
    Operation op;

    // The resource on which the operation is performed.
    String resource;

    // Native identity of the object being changed.
    String id;

    // A list of items to apply to the resource.
    List<Item> items;

    // Optional map of arbitrary properties.
    Map<String,Object> arguments;

    // Optional result of the request.
    Result result;

    public enum Operation {
        Update,
        Create,
        Delete,
    }

    public Request() {
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setOperation(Operation op) {
        this.op = op;
    }

    public Operation getOperation() {
        return op;
    }

    public void setResource(String res) {
        resource = res;
    }

    public String getResource() {
        return resource;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setArguments(Map<String,Object> args) {
        this.arguments = args;
    }

    public Map<String,Object> getArguments() {
        return arguments;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public Object getArgument(String name) {
        return (arguments != null) ? arguments.get(name) : null;
    }

    public String getString(String name) {
        Object arg = getArgument(name);
        return (arg != null) ? arg.toString() : null;
    }

    /**
     * Return the operation if explicitly defined, defaulting to Update.
     */
    public Operation getEffectiveOperation() {
        // A request built without setOperation is therefore handled as an update by callers of
        // this method, while toJson still leaves out "op" because the field itself stays null.
        return (op != null) ? op : Request.Operation.Update;
    }

    public void add(Item item) {
        if (item != null) {
            if (items == null)
                items = new ArrayList<Item>();
            items.add(item);
        }
    }

    /**
     * Return the schema items, items without "*" names.
     */
    public List<Item> getSchemaItems() {
        return getFilteredItems(false);
    }

    /**
     * Return the system items, items with "*" names.
     */
    public List<Item> getSystemItems() {
        return getFilteredItems(true);
    }

    /**
     * Returns null rather than an empty list when items is null or nothing matches. Items with a
     * null name belong to neither list, so names "*a", "b" and null give system ["*a"] and schema
     * ["b"].
     */
    private List<Item> getFilteredItems(boolean system) {
        List<Item> filtered = null;
        if (items != null) {
            for (Item item : items) {
                String name = item.getName();
                if (name != null) {
                    boolean isSystem = name.startsWith("*");
                    if (system == isSystem) {
                        if (filtered == null)
                            filtered = new ArrayList<Item>();
                        filtered.add(item);
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * type and op are only added when set, while resource, id and arguments are passed to the
     * builder even when they are null. Each Item and the Result write themselves into this same
     * builder between the calls that open and close their sections.
     */
    public void toJson(JsonBuilder jb) {
        
        jb.start();

        if (type != null)
            jb.add("type", type);

        if (op != null)
            jb.add("op", op.toString());

        jb.add("resource", resource);
        jb.add("id", id);

        if (items != null) {
            jb.start("items");
            jb.startArray();
            for (Item item : items) {
                item.toJson(jb);
            }
            jb.endArray();
        }

        jb.add("arguments", arguments);

        if (result != null) {
            jb.start("result");
            result.toJson(jb);
        }
        
        jb.end();
    }

    /**
     * Uses a new builder for each call, so the returned text contains only this request.
     */
    public String toJson() {
        JsonBuilder b = new JsonBuilder();
        toJson(b);
        return b.toString();
    }
}
