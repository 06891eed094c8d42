/*
 * Holds a provisioning schema: the object type, identity attribute, native object type, a
 * permissions flag and an ordered list of Attribute descriptors. Attribute constructors fill in
 * defaults when arguments are left out: type STRING, single-valued, and a null size. The
 * addAttribute overloads build an Attribute through those constructors and append it to the list
 * that the Schema constructor creates. getAttributeNames and getGroupAttribute compute their
 * results on each call by walking that list in insertion order, and both return a fallback value
 * when setAttributes has stored null.
 */
package eldevan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Schema describes what objects are to be provisioned on a target 
 * resource, and which attributes are representative of those objects.
 */
public class Schema {

    /**
     * Enumeration of data types for a schema attribute.
     */
    public static enum Type {

        /**
         * STRING is the type the one-argument Attribute constructor and addAttribute(String)
         * assign when no type is given.
         */
        STRING,
        LONG,
        INT,
        BOOLEAN,
        SECRET,
        DATE,
        PERMISSION,
        TIME,
        DATETIME
    }

    /**
     * A SchemaAttribute describes one of the attributes in 
     * the schema.
     */
    public static class Attribute {

        //////////////////////////////////////////////////////////////////////
        //
        // Fields
        //
        //////////////////////////////////////////////////////////////////////

        private String name;
        private Type type;
        /**
         * Null when the attribute was built without a size, as the two- and three-argument
         * constructors pass null through the chain.
         */
        private Integer size;
        private boolean multi;
        /**
         * Set only through setObjectType; getGroupAttribute looks for the value "group" here, not
         * in schemaObjectType.
         */
        private String objectType;
        /**
         * Set only by the five- and six-argument constructors or the setter; the shorter
         * constructors leave it null.
         */
        private String schemaObjectType;

        /**
         * Like entitlement below, this has no constructor parameter and stays false until its
         * setter is called.
         */
        private boolean managed;
        private boolean entitlement;
        private String description;

        //////////////////////////////////////////////////////////////////////
        //
        // Constructors
        //
        //////////////////////////////////////////////////////////////////////

        public Attribute() {
        }
        
        /**
         * Defaults the type to STRING and then defers to the two-argument form, so new
         * Attribute("mail") ends as STRING, size null, single-valued.
         */
        public Attribute(String name) {
            this(name, Type.STRING);
        }

        /**
         * Defaults to single-valued.
         */
        public Attribute(String name, Type type) {
            this(name, type, false);
        }

        /**
         * Passes a null size so a multi-valued attribute can be declared without a length.
         */
        public Attribute(String name, Type type, boolean multi) {
            this(name, type, null, multi);
        }

        public Attribute(String name, Type type, Integer size) {
            this(name, type, size, false);
        }

        /**
         * End of the constructor chain; objectType, schemaObjectType, managed, entitlement and
         * description keep their defaults.
         */
        public Attribute(String name, Type type, Integer size, boolean multi) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.multi = multi;
        }

        /**
         * Assigns the fields directly rather than chaining, so any change to the four-argument
         * constructor must be repeated here and in the six-argument form.
         */
        public Attribute(String name, Type type, Integer size, boolean multi, String schemaObjectType) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.multi = multi;
            this.schemaObjectType = schemaObjectType;
        }

        /**
         * Creates an attribute with a description.
         */
        public Attribute(String name, Type type, Integer size, boolean multi, String schemaObjectType, String description) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.multi = multi;
            this.schemaObjectType = schemaObjectType;
            this.description = description;
        }

        //////////////////////////////////////////////////////////////////////
        //
        // getters & setters
        //
        //////////////////////////////////////////////////////////////////////

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Type getType() {
            return this.type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Integer getSize() {
            return this.size;
        }

        public void setSize(Integer size) {
            this.size = size;
        }

        public boolean isMulti() {
            return this.multi;
        }

        public void setMulti(boolean multi) {
            this.multi = multi;
        }

        public String getObjectType() {
            return this.objectType;
        }

        public void setObjectType(String objectType) {
            this.objectType = objectType;
        }

        public String getSchemaObjectType() {
            return this.schemaObjectType;
        }

        public void setSchemaObjectType(String schemaObjectType) {
            this.schemaObjectType = schemaObjectType;
        }

        public boolean isManaged() {
            return this.managed;
        }

        public void setManaged(boolean managed) {
            this.managed = managed;
        }

        public boolean isEntitlement() {
            return this.entitlement;
        }

        public void setEntitlement(boolean entitlement) {
            this.entitlement = entitlement;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

    private String objectType;
    private String identityAttribute;
    private String nativeObjectType;
    /**
     * Order matters: getGroupAttribute returns the earliest match, and getAttributeNames keeps
     * this order.
     */
    private List<Attribute> attributes;
    /**
     * Defaults to false until setIncludePermissions is called.
     */
    private boolean _includePermissions;
    private String groupAttribute;

    //////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    //////////////////////////////////////////////////////////////////////

    public Schema() {
        // Created eagerly so addAttribute can append right after construction; setAttributes can
        // later replace it, including with null.
        this.attributes = new ArrayList<Attribute>();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Getters & Setters
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Returns the object type this schema is to model. 
     */
    public String getObjectType() { return this.objectType; }
    
    /**
     * Sets the object type this schema is to model.
     */
    public void setObjectType(String type) { this.objectType = type; }

    /**
     * Returns the name of the native identity used on the system.
     */
    public String getIdentityAttribute() { return this.identityAttribute; }
    
    /**
     * Sets the name of the native identity used on the system.
     */
    public void setIdentityAttribute(String name) { this.identityAttribute = name; }
       
    /**
     * Returns the native object type.
     */
    public String getNativeObjectType() { return this.nativeObjectType; }
    
    /**
     * Sets the native object type.
     */
    public void setNativeObjectType(String name) { this.nativeObjectType = name; }

    /**
     * Return the list of attributes.
     */
    public List<Attribute> getAttributes() { return this.attributes; }
    
    /**
     * Set the list of attributes.
     */
    public void setAttributes(List<Attribute> attributes) { this.attributes = attributes; }

    /**
     * Return a list with the names of the attributes, without type information.
     */
    public List<String> getAttributeNames() {
        
        // A new list is built on every call, so changing the returned list does not change the
        // schema.
        List<String> nameList = new ArrayList<String>();
        // A null attribute list, possible after setAttributes(null), yields an empty list rather
        // than an exception.
        if ( attributes != null ) {
            for ( Schema.Attribute def : attributes ) {
                String attrName = def.getName();
                // Attributes without a name are skipped, so three attributes with one unnamed give
                // a two-element result.
                if ( attrName != null ) nameList.add(attrName);
            }
        }
        return nameList;
    }

    /**
     * True if permissions are included.
     */
    public boolean getIncludePermissions() { return this._includePermissions; }

    public void setIncludePermissions(boolean b) { this._includePermissions = b; }

    /**
     * Return the name of the first attribute whose object type is "group",
     * or null if there is none.
     */
    public String getGroupAttribute() {
        String attname = null;
        if (attributes != null) {
            for (Attribute att : attributes) {
                // Comparing from the literal side means an attribute with a null object type
                // simply fails to match.
                if ("group".equals(att.getObjectType())) {
                    attname = att.getName();
                    // Stops at the first match: with attributes b and c both typed "group", the
                    // result is "b".
                    break;
                }
            }
        }

        // Null when the list is null, empty, or holds no "group" attribute.
        return attname;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Helper Methods
    //
    //////////////////////////////////////////////////////////////////////

    public void addAttribute(Attribute attr) {
        // Appends without checking for an existing attribute of the same name, and requires the
        // list to be non-null.
        attributes.add(attr);
    }
    
    public void addAttribute(String name) {
        addAttribute(new Attribute(name));
    }        
    
    /**
     * For example addAttribute("uid", Type.LONG) adds a LONG attribute with a null size that is
     * single-valued.
     */
    public void addAttribute(String name, Type type) {
        addAttribute(new Attribute(name, type));
    }        
    
    public void addAttribute(String name, Type type, boolean multi) {
        addAttribute(new Attribute(name, type, multi));
    }

    /**
     * The size overloads leave the attribute single-valued unless the four-argument form is used.
     */
    public void addAttribute(String name, Type type, Integer size) {
        addAttribute(new Attribute(name, type, size));
    }        

    public void addAttribute(String name, Type type, Integer size, boolean multi) {
        addAttribute(new Attribute(name, type, size, multi));
    }        
   
}
