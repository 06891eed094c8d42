package eldevan;

import java.util.HashMap;
import java.util.Map;

/**
 * One part of a split iteration. getIteratorPartitions fills in the attributes that
 * iterate(Partition) needs to read just this part.
 */
public class Partition {

    private String name;
    private String objectType;
    private int size;
    private Map<String,Object> attributes = new HashMap<String,Object>();

    public Partition() {
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * The number of partitions this one belongs to.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Same as getAttribute.
     */
    public Object get(String name) {
        return getAttribute(name);
    }
}
