package branobex.connector;

import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * An abstract iterator base class for iterating objects from an Application.
 */
public abstract class AbstractObjectIterator<E> implements CloseableIterator {

    /**
     * Schema for the object.
     */
    Schema _schema;
    
    /**
     * Constructor.
     */
    public AbstractObjectIterator(Schema schema) {
        // A null schema is allowed; the getters then return null.
        _schema = schema;
    }
    
    /**
     * Return the object type.
     */
    public String getObjectType() {
        String objectType = null;
        // Null schema gives a null type instead of throwing.
        if (null != _schema) {
            objectType = _schema.getObjectType();
        }
        
        return objectType;
    }
    
    /**
     * Return the identity attribute name.
     */
    public String getIdentityAttribute() {
        String identityAttribute = null;
        if (null != _schema) {
            identityAttribute = _schema.getIdentityAttribute();
        }
        
        return identityAttribute; 
    }
    
    /**
     * Return the display attribute name.
     */
    public String getDisplayAttribute() {
        String displayAttribute = null;
        if (null != _schema) {
            displayAttribute = _schema.getDisplayAttribute();
        }
        
        return displayAttribute; 
    }
    
    /**
     * Return the schema for the object. 
     */
    public Schema getSchema() {
        // May be null when built with a null schema.
        return _schema;
    }
}
