package eldevan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A ConnectorConfig contains the configuration data that a Connector is given
 * when initialized.
 */
public class ConnectorConfig {
    /**
     * Keys for the delta aggregation flag and its saved state in the config map. Read them with
     * getBoolean or getAttribute.
     */
    public final static String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
    public final static String CONFIG_DELTA_AGGREGATION_STATE = "deltaAggregationState";
      
    /**
     * Use a Map to keep track of the attribute values.
     */
    private Map<String,Object> config;
    
    /**
     * The list of schemas which describe the data returned by the Connector
     * when aggregating.
     */
    private List<Schema> schemas;
    
    /**
     * Default Constructor.
     */
    public ConnectorConfig() {
        super();
    }
    
    /**
     * Return the map containing all of the configuration attributes.
     */
    public Map<String,Object> getConfig() {
        // May return null until setConfig or setAttribute has run.
        return this.config;
    }

    /**
     * Set all of the configuration attributes.
     */
    public void setConfig(Map<String,Object> config) {
        // Keeps the caller's map itself, so later setAttribute calls write into that same map.
        this.config = config;
    }
    
    /**
     * Return the List of Schema objects that describe the data returned by
     * the Connector during the aggregation process.
     */
    public List<Schema> getSchemas() {
        return this.schemas;
    }

    /**
     * Set the List of Schema objects that describe the data returned by the
     * Connector during the aggregation process.
     */
    public void setSchemas(List<Schema> schemas) {
        this.schemas = schemas;
    }

    /**
     * Add a schema to the managed schema list.
     * @param schema  The schema to add.
     */
    public void addSchema(Schema schema) {
        // Null schemas are ignored. The list is created on the first non-null add.
        if (null != schema) {
            if (null == this.schemas) {
                this.schemas = new ArrayList<Schema>();
            }
            this.schemas.add(schema);
        }
    }
    
    /**
     * Return the first Schema with the given objectType.
     * 
     * @param  objectType  The object type of the schema to return.
     * @return The first Schema matching the given objectType, or null if one
     *         is not found.
     */
    public Schema getSchema(String objectType) {
        // Only the first match is returned, so a later schema with the same objectType is never
        // reached here. A null objectType or no schemas gives null.
        Schema schema = null;
        if ((null != objectType) && (null != this.schemas)) {
            for (Schema s : this.schemas) {
                if (objectType.equals(s.getObjectType())) {
                    schema = s;
                    break;
                }
            }
        }
        return schema;
    }
    
    /**
     * Generic method to set a configuration attribute.
     * 
     * @param  attributeName  The attribute name.
     * @param  value          The attribute value.
     */
    public void setAttribute(String attributeName, Object value) {
        if (null == this.config) {
            // Created lazily so that a config built with the default constructor accepts
            // attributes without setConfig.
            this.config = new HashMap<String,Object>();
        }
        this.config.put(attributeName, value);
    }
    
    /**
     * Generic method to return the value of a configuration attribute.
     * 
     * @param  name  The attribute name.
     * @return The value of the named attribute, or null if not found.
     */
    public Object getAttribute(String name) {
        return (null != this.config) ? this.config.get(name) : null;
    }

    /**
     * Return the attribute with the given name.  If {@code objectType} is given,
     * looks for the {@code objectType} + "." + {@code attributeName}.  If it is not
     * found, fall back to {@code attributeName} and return that if found.
     * 
     * @param  attributeName  The base attribute name to lookup.
     * @param  objectType     The object type to lookup provisioning attributes for.
     * @return The attribute with the given name, or null if not found.
     */
    public String getTypedAttribute(String attributeName, String objectType) {
        // Fails fast here, so getString and getBoolean with a null name throw too.
        if (null == attributeName) {
            throw new IllegalArgumentException("attributeName is required.");
        }
        
        String value = null;
        if (null != this.config) {
            Object val = null;
            
            // Look for objectType.attributeName first.
            if (null != objectType) {
                // For objectType "group" and attributeName "url" this reads "group.url" first.
                val = this.config.get(objectType + "." + attributeName);
            }
        
            // Fall back to look at the raw attribute name.
            if (null == val) {
                // Only a missing or null typed value falls back. An empty string under the typed
                // key is returned as is.
                val = this.config.get(attributeName);
            }
        
            if (null != val) {
                // Non-string values come back in their toString form, e.g. Integer 5 as "5".
                value = val.toString();
            }
        }
        
        return value;
    }
    
    /**
     * Return the attribute with the given name as a String.
     * 
     * @param  name  The name of the attribute to return.
     * @return The attribute with the given name as a String.
     */
    public String getString(String name) {
        return this.getTypedAttribute(name, null);
    }
    
    /**
     * Return the attribute with the given name as a Boolean.
     * 
     * @param  name  The name of the attribute to return.
     * @return The attribute with the given name as a Boolean.
     */
    public boolean getBoolean(String name) {
        String s = this.getTypedAttribute(name, null);
        return Util.otob(s);
    }

}
