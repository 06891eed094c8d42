/*
 * Writes a value into a map-shaped resource under a mapping's property and merges it with any
 * value already there into a list. For entitlements, roles, groups and members, only the "value"
 * entries of map inputs are stored, and they go under the mapping name rather than the property. A
 * null value or a non-map object leaves the resource untouched.
 */
package eldevan.connector.scim2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.ImmutableAttributePropertySetter;
import branobex.tools.Util;

public class SCIM2PropertySetter implements ImmutableAttributePropertySetter<SCIM2Context>  {
    private static final Log log = LogFactory.getLog(SCIM2PropertySetter.class);
    
    private static final String VALUE = "value";
    
    @Override
    public void setPropertyValue(Object object, AttributeMapping mapping, SCIM2Context context, Object value) throws SCIMException {
        
        /**
         * Values for an existing property are collected into a list. For
         * entitlements, roles, groups and members only the "value" entries
         * are stored, under the mapping name.
         */
        
	if(object instanceof Map) {
	    Map<String, Object> resourceObject = (Map)object;
	    String propertyName = mapping.getProperty();
	    String mappingName = mapping.getName();
	    
	    if (value != null) {
		// When the property already holds something, the old value (or each element of an old
		// list) comes first and the new value follows, so an existing "x" plus "y" gives ["x",
		// "y"].
		if (resourceObject != null && resourceObject.containsKey(propertyName)) {
		    List<Object> valueList = new ArrayList<Object>();
		    if(Util.isNullOrEmpty(propertyName))
			    propertyName = mappingName;
		    
		    Object existingValues = resourceObject.get(propertyName);
		    if(existingValues instanceof List) {
			for(Object existingVal: (List)existingValues)
			    valueList.add(existingVal);
		    } else
			valueList.add(existingValues);
		    
		    // For these four names the merged list is stored under the mapping name, so an
		    // existing ["a"] plus a new {value: "b"} is stored as ["a", "b"].
		    if(mappingName.equals("entitlements") || mappingName.equals("roles") || 
	    		    mappingName.equals("groups")|| mappingName.equals("members")) {
			Object extractedValue = getValueAttribute(value);
			if(extractedValue instanceof List)
			    valueList.addAll((List)extractedValue);
			else
			    valueList.add(extractedValue);
			resourceObject.put(mappingName, valueList);
		    } else {
		        valueList.add(value);
			resourceObject.put(propertyName, valueList);
		    }

		    if(log.isDebugEnabled())
			log.debug("Attribute name :" + propertyName + " value :" + valueList);
		} else if(mappingName.equals("entitlements") || mappingName.equals("roles") || 
		    mappingName.equals("groups")|| mappingName.equals("members")) {
		    resourceObject.put(mappingName, getValueAttribute(value));
		    if(log.isDebugEnabled())
			log.debug("Attribute name :" + propertyName + " value :" + getValueAttribute(value));
		} else {
		    resourceObject.put(propertyName, value);
		    if(log.isDebugEnabled())
			log.debug("Attribute name :" + propertyName + " value :" + value);
		}
	    }
	}
    }

    /**
     * A list yields a list of the "value" entries of its map elements and skips non-map elements;
     * a single map yields its own "value" entry; any other input yields null.
     */
    private Object getValueAttribute(Object value) {
        /**
         * Extracts the "value" entries from a map or a list of maps.
         */
        if(value instanceof List) {
	    List<String> listOfValue = new ArrayList<String>();
	    List valueList = (List)value;
	    for(Object obj: valueList) {
		if(obj instanceof Map) {
		    Map valueMap = (Map)obj;
		    listOfValue.add((String)valueMap.get(VALUE));
		}
	    }
	    return listOfValue;
	} else if(value instanceof Map) {
	    Map valueMap = (Map)value;
	    return (String)valueMap.get(VALUE);
        }
        
        return null;
    }

    @Override
    public Object getCurrentValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
        // No current value is read, so callers always get null here.
        return null;
    }

}
