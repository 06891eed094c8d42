/*
 * Reads one mapped property from a map-shaped object and unwraps a list to its first element; a
 * non-map object or an absent property yields null.
 */
package eldevan.connector.scim2;

import java.util.List;
import java.util.Map;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.AttributePropertyGetter;

public class SCIM2PropertyGetter implements AttributePropertyGetter<SCIM2Context> {

    @Override
    public Object getAttributeValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
      Object propertyValue = null;
      if(object instanceof Map) {
	  Map provisioningPlanMap = (Map)object;
	  // Before the lookup, a password held only under the "*password*" key is moved to "password",
	  // keeping the first list element and changing the caller's map.
	  if(mapping.getProperty().equals("password") && 
		  !provisioningPlanMap.containsKey("password") && provisioningPlanMap.containsKey("*password*")) {
	      provisioningPlanMap.put("password", ((List)provisioningPlanMap.remove("*password*")).get(0));
	  }
	  if(((Map)object).containsKey(mapping.getProperty())) {	
	      Object value = ((Map)object).get(mapping.getProperty());
	      if(value instanceof List) {
		  propertyValue = ((List)value).get(0);
	      } else {
	          propertyValue = value;
	      }
	  }
      }
      
      return propertyValue;
    }

}
