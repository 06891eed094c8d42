/*
 * Reads one property from a Map source object for a SCIM attribute mapping and shapes it for a
 * complex attribute. When the mapping has child mappings, Gson parses the JSON text into a single
 * HashMap; otherwise the raw value is returned, with a one-element list unwrapped. A non-Map
 * object, a missing key or a null value gives null.
 */
package eldevan.connector.scim2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import connector.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.AttributePropertyGetter;

public class SCIM2ExtendedComplexPropertyGetter implements AttributePropertyGetter<SCIM2Context>
{
	private static final Log log = LogFactory.getLog(SCIM2ExtendedComplexPropertyGetter.class);

	@Override
	public Object getAttributeValue(Object object, AttributeMapping mapping,SCIM2Context context)throws SCIMException {
		Object propertyValue=null;
		if (object instanceof Map)
		{
			Map provisioningPlanMap=(Map) object;
			if (((Map)object).containsKey(mapping.getProperty()))
			{
				Object value=((Map)object).get(mapping.getProperty());
				if (value!=null)
				{
					if (log.isDebugEnabled()) {
						log.debug("SCIM Extended complex mapping : "+mapping.getName()+". Value : "+value+". Instance : "+value.getClass());
					}
					if (value instanceof List) {
						List<Object> valueList=(List<Object>)value;
						if (!Util.isEmpty(mapping.getChildAttributeMappingList())) {
							// Each element overwrites propertyValue, so the last one wins:
							// ["{\"type\":\"work\"}", "{\"type\":\"home\"}"] gives {type=home},
							// and a non-String element after a String one makes the result the
							// whole list.
							for (Object currentObject : valueList) {
								if (currentObject instanceof String) {
									String currentValue=(String)currentObject;
									// Text that is not a JSON object makes the parse throw instead
									// of returning null.
									JsonObject jsonObject=new JsonParser().parse(currentValue).getAsJsonObject();
									HashMap<String,Object> map=new Gson().fromJson(jsonObject, new TypeToken<HashMap<String,Object>>(){}.getType());
									propertyValue=map;
								} else {
									propertyValue=value;
								}
							}
						} else {
							// A list of two or more elements is returned as is, a single element
							// is unwrapped, and an empty list throws IndexOutOfBoundsException at
							// get(0).
							if(valueList.size()>1)
							{
								propertyValue=value;
							}
							else
								propertyValue=valueList.get(0);
						}
					} else if (value instanceof String) {
						String valueList=(String)value;
						if (!Util.isEmpty(mapping.getChildAttributeMappingList())) {
							JsonObject jsonObject=new JsonParser().parse(valueList).getAsJsonObject();
							HashMap<String,Object> map=new Gson().fromJson(jsonObject, new TypeToken<HashMap<String,Object>>(){}.getType());
							propertyValue=map;
						} else {
							propertyValue=value;
						}
					} else {
						propertyValue=value;
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Prepared SCIM Extended Complex atribute : "+mapping.getName()+" with value : "+propertyValue);
		}
        return propertyValue;
	}

}
