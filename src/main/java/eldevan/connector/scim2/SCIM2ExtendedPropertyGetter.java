/*
 * Reads one property from a Map source object for a SCIM attribute mapping and shapes it as a list
 * of maps. When the mapping has child mappings, Gson parses each JSON text element and the results
 * form a List of HashMaps; otherwise the raw value is returned, with a one-element list unwrapped.
 * A non-Map object, a missing key or a null value gives null.
 */
package eldevan.connector.scim2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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

public class SCIM2ExtendedPropertyGetter implements AttributePropertyGetter<SCIM2Context>
{
	private static final Log log = LogFactory.getLog(SCIM2ExtendedPropertyGetter.class);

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
						log.debug("SCIM Extended mapping : "+mapping.getName()+". Value : "+value+". Instance : "+value.getClass());
					}
					if (value instanceof List) {
						List<Object> valueList=(List)value;
						if (!Util.isEmpty(mapping.getChildAttributeMappingList())) {
							// Stays null until a String element appears, so an empty list, or one
							// with no String elements, never builds a JSON array.
							JsonArray arr=null;
							for (Object currentObject : valueList) {
								if (currentObject instanceof String) {
									if (arr==null)
										arr=new JsonArray();
									String currentValue=(String)currentObject;
									JsonObject jsonObject=new JsonParser().parse(currentValue).getAsJsonObject();
									arr.add(jsonObject);
								} else {
									propertyValue=value;
								}
							}
							// String elements take priority: a list holding
							// ["{\"type\":\"work\"}"] plus one map element gives [{type=work}],
							// and the whole raw list is returned only when no element is a String.
							if (arr!=null) {
								List<HashMap<String,Object>> map=new Gson().fromJson(arr, new TypeToken<List<HashMap<String,Object>>>(){}.getType());
								propertyValue=map;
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
							// A single JSON object string becomes a one-element list, whereas
							// SCIM2ExtendedComplexPropertyGetter returns the map itself.
							JsonArray arr=new JsonArray();
							JsonObject jsonObject=new JsonParser().parse(valueList).getAsJsonObject();
							arr.add(jsonObject);
							List<HashMap<String,Object>> map=new Gson().fromJson(arr, new TypeToken<List<HashMap<String,Object>>>(){}.getType());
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
			log.debug("Prepared SCIM Extended atribute : "+mapping.getName()+" with value : "+propertyValue);
		}
        return propertyValue;
	}

}
