package eldevan.connector.scim2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.ImmutableAttributePropertySetter;
import branobex.tools.Util;

/**
 * When some attribute in SCIM has complex data type  like List or Map ,
 *  this class transforms that attribute into JSON String type and save in ProvisioningPlanMap
 *
 */
public class SCIM2ExtendedPropertySetter implements ImmutableAttributePropertySetter<SCIM2Context> {
	private static final Log log = LogFactory.getLog(SCIM2ExtendedPropertySetter.class);

	@Override
	public void setPropertyValue(Object object, AttributeMapping mapping, SCIM2Context context, Object value)
			throws SCIMException {
		// Only Map targets are written to, and a null value writes nothing, so any existing entry
		// for the property stays as it was.
		if (object instanceof Map) {
			Map<String, Object> resourceObject = (Map) object;
			String propertyName = mapping.getProperty();
			String attributeName = mapping.getName();
			if (value != null) {
				if (value instanceof List || value instanceof Map) {
					List listVal = null;
					Map mapVal = null;
					if (value instanceof List) {
						listVal = (List) value;
					}
					if (value instanceof Map) {
						mapVal = (Map) value;
					}
					// An empty list or map also writes nothing. The existing entry is left
					// unchanged rather than cleared.
					if (Util.isEmpty(listVal) && Util.isEmpty(mapVal)) {

					} else {
						// The value is serialized with Gson and parsed back so that lists and maps
						// are handled the same way, as one JSON tree.
						String json = new Gson().toJson(value);
						JsonElement element = new JsonParser().parse(json);
						// if this attribute has a array of values then we are converting it into List of String
						// where each element represents complex object in String
						boolean isArray = element.isJsonArray();
						if (isArray) {
							List<String> listOfValues = new ArrayList<>();
							JsonArray jsonArray = element.getAsJsonArray();
							for (int i = 0; i <jsonArray.size(); i++) {
								JsonElement jsonElement = jsonArray.get(i);
								// Object elements keep their JSON text and scalars use their plain
								// string. For example, [{"a":"b"},"x"] is stored as
								// ["{\"a\":\"b\"}", "x"].
								if(jsonElement.isJsonObject()) {
									listOfValues.add(jsonElement.getAsJsonObject().toString());
								} else
									listOfValues.add(jsonElement.getAsString());
							}
							resourceObject.put(propertyName, listOfValues);
						} else {
							// A map is stored as a single JSON string, for example {"a":"b"}.
							resourceObject.put(propertyName, json);
						}
					}
				} else {
					resourceObject.put(propertyName, value);
				}
				if (log.isDebugEnabled()) {
					log.debug("Attribute name :" + propertyName+" value :"+value);
				}
			}
		}
	}

	@Override
	public Object getCurrentValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
		// This setter never reports a current value.
		return null;
	}
}
