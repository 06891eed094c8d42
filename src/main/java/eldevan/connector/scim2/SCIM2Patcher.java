package eldevan.connector.scim2;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Item.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to provide utility to create JSON string from the Item objects required
 * to update an account using PATCH method.
 */
public class SCIM2Patcher {

    	private static final Log log = LogFactory.getLog(SCIM2Patcher.class);

	public static final String TYPE_WORK = "work";
	public static final String TYPE_HOME = "home";

	/**
	 * Constants to identify operations for the JSON object.
	 */
	private static final String PATCH_URI = "urn:ietf:params:scim:api:messages:2.0:PatchOp";
	private static final String SCHEMAS = "schemas";
	private static final String OPERATIONS = "Operations";
	private static final String OP = "op";
	private static final String PATH = "path";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String OP_ADD = "add";
	private static final String OP_REMOVE = "remove";
	private static final String OP_REPLACE = "replace";
	private static final String PRIMARY = "primary";

	private SCIM2Connector connector;

	public SCIM2Patcher(SCIM2Connector connector) {
		this.connector = connector;
	}

	/**
	 * Method to prepare Json string for the PATCH operation.
	 * 
	 * @param items
	 *            - List of items to be processed.
	 * @return - Json String.
	 * @throws JSONException
	 */
	public String prepareJsonForPatch(List<Item> items) throws JSONException {
	    	
		// The top-level object carries the PatchOp message schema URI under "schemas"; all
		// operations go under "Operations" once the loop ends.
		JSONObject finalJson = new JSONObject();
		JSONArray schemaArray = new JSONArray();
		schemaArray.put(PATCH_URI);
		finalJson.put(SCHEMAS, schemaArray);

		JSONArray operationArray = new JSONArray();
		
		/**
		 * Map to keep track of the MultiValued Object reference using attribute+Operation
		 * as key. This will help in creating single SCIM opertions for the
		 * mutli-valued attributes which are being set and added.
		 */
		Map<String, JSONArray> mapAttributeByOpToMultiValuedObject = new HashMap<String, JSONArray>();

		/**
		 * List to keep the track of the multi-valued attributes for this entity
		 * type.
		 */
		List<String> iiqMultiAttributes = connector.getIIQMultiValuedAttributes();
		
		/**
		 * Map to keep track of the mapped attributes which are being modified.
		 * If we are trying to modify more than one sub-option in an attribute
		 * then we want to make sure they are part of the same JSON object
		 * Eg: If both home and work data for a complex attribute is being
		 * modified then home work should be part of single op Object.
		 */
		Map<String, Object> mappedAttrsToValue = new HashMap<String, Object>();
				
		for (Item item : items) {

			String itemName = item.getName();
			// The dot is escaped because split takes a regex, so "addresses.work.country" gives
			// three tokens and "userName" gives one.
			String[] itemNameTokens = itemName.split("\\.");

			boolean isEntitlement = false;
			
			Operation iiqOp = item.getOperation();
			String scimOp = getScimPatchOperation(iiqOp);
			
			if (iiqMultiAttributes.contains(itemName)) {
				isEntitlement = true;
			} else if(itemName.equals("groups")) {
				// "groups" becomes one operation on path "members" whose value is a one-element
				// array wrapping the whole item value, e.g.
				// {"op":"add","path":"members","value":[{"value":...}]}.
				JSONArray valueObject = new JSONArray();
				
				JSONObject operationJson = new JSONObject();
				operationJson.put(OP, scimOp);
				operationJson.put(PATH, "members");
				operationArray.put(operationJson);
				
				JSONObject innerValue = new JSONObject();
				innerValue.put(VALUE, item.getValue());
				
				valueObject.put(innerValue);
				operationJson.put(VALUE, valueObject);
				
				// Processing continues with the next item, so items after "groups" still
				// produce their operations.
				continue;
				
			}
			
			if (!isEntitlement) { 
			    prepareSimpleOrComplexAttribute(scimOp, itemNameTokens, item, mappedAttrsToValue);
			} else {				
			    prepareEntitlements(scimOp, itemNameTokens, item, mapAttributeByOpToMultiValuedObject, operationArray);
			}			
		}
		
		// Simple and complex operations are appended after the loop, so they follow every
		// entitlement and groups operation. Their order among themselves follows HashMap iteration
		// and is not fixed.
		for(Object value: mappedAttrsToValue.values()) {
			operationArray.put(value);
		}
		
		finalJson.put(OPERATIONS, operationArray);

		String jsonBody = finalJson.toString();

		if(log.isDebugEnabled())
		    log.debug("Update Account JSON using PATCH : " + jsonBody);
		
		return jsonBody;

	}

	/**
	 * Add and replace fold all values of one attribute and op into a single operation. Remove
	 * emits one filtered operation per value.
	 */
	private void prepareEntitlements(String scimOp, String[] itemNameTokens, Item item,
		Map<String, JSONArray> mapAttributeByOpToMultiValuedObject, JSONArray operationArray) throws JSONException {
		/**
		 * Fetch the path/attribute name from the attribute map.
		 */
		String attrName = connector.getAttributeName(itemNameTokens[0]);
		
		/**
		 * Add and replace operations collect the values into a single
		 * operation per attribute and operation.
		 */
		if(scimOp.equals(OP_ADD) || scimOp.equals(OP_REPLACE)) {
		        
			JSONObject multiValuedAttrJson = new JSONObject();
			multiValuedAttrJson.put(OP, scimOp);
			multiValuedAttrJson.put(PATH, attrName);
			
			JSONArray valueArray = null;
			
			/**
			 * The attribute name along with the scimOperation type is used to
			 * decide if the same object can be used or the new one should be
			 * created. e.g. If one attribute is SET twice then both values go
			 * into the same set operation, but if it is ADD and SET then
			 * separate operations are created.
			 */
			String key = itemNameTokens[0] + "#" + scimOp;
			
			// The operation is added to operationArray when first seen. Later items with the same
			// key append to the same JSONArray that the operation already references, so adding
			// one attribute twice gives one add op with two values.
			if(mapAttributeByOpToMultiValuedObject.get(key) == null) {
				valueArray = new JSONArray();
				multiValuedAttrJson.put(VALUE, valueArray);
				operationArray.put(multiValuedAttrJson);
				mapAttributeByOpToMultiValuedObject.put(key, valueArray);
			} else {
				valueArray = mapAttributeByOpToMultiValuedObject.get(key);
			}
			
			Object itemValueObject = item.getValue();
			
			// Only a String or a List of Strings contributes values. Any other value, including
			// null, leaves the operation with its array as it was, possibly empty.
			if(itemValueObject != null && itemValueObject instanceof String) {
				addEntitlementValue(valueArray, (String)itemValueObject);
			} else if(itemValueObject instanceof List) {
				List<String> itemValues = (List)itemValueObject;
				for(String itemValue: itemValues) {
					addEntitlementValue(valueArray, itemValue);
				}
			}
		} else {
		    /**
		     * If the operation is REMOVE then prepare SCIM Filter for filtering Entitlement before sending it to SCIM client
		     */
			Object itemValueObject = item.getValue();
			
			// Each removed value becomes its own operation, e.g. values [a, b] give two remove ops
			// with paths attr[value eq "a"] and attr[value eq "b"].
			if(itemValueObject instanceof List) {
				List<Object> valueList = (List)itemValueObject;
				for(Object value: valueList) {
					removeQueryForEntitlement(scimOp, attrName, value, operationArray);
				}
			} else {
				removeQueryForEntitlement(scimOp, attrName, itemValueObject, operationArray);
			}
		}
	}

	/**
	 * The remove op carries no value. The entry to remove is selected by the filter in its path.
	 */
	private void removeQueryForEntitlement(String scimOp, String attrName, Object itemValueObject, JSONArray operationArray) throws JSONException {
		JSONObject simpleJson = new JSONObject();
		simpleJson.put(OP, scimOp);

		String pathForMutliValuedObjecByType = null;
		
		/** Escape the value so it stays a single string in the SCIM filter */
		String filterValue = String.valueOf(itemValueObject).replace("\\", "\\\\").replace("\"", "\\\"");
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b becomes attr[value eq "a\"b"]. A null value becomes the text
		// "null".
		pathForMutliValuedObjecByType = attrName + "[value eq \"" + filterValue + "\"]";				
		simpleJson.put(PATH, pathForMutliValuedObjecByType);
		
		operationArray.put(simpleJson);
	}
	
	private void addEntitlementValue(JSONArray valueArray, String itemValue) throws JSONException {
		JSONObject valueObject = new JSONObject();
		valueObject.put(VALUE, itemValue);
		valueArray.put(valueObject);
	}

	/**
	 * Operations are stored in processedOpValues, which the caller emits after its loop. This
	 * method never writes to the operation array.
	 */
	private void prepareSimpleOrComplexAttribute(String scimOp, String[] itemNameTokens, Item item, Map<String, Object> processedOpValues) {
	        
            Map<String, Object> attrMap = new HashMap<String, Object>();
            attrMap.put(OP, scimOp);
            
            Object itemValue = item.getValue();
            
            /** Set multiple values for complex attributes in a single OP */
            Object existingValue = processedOpValues.get(itemNameTokens[0] + "#" + scimOp);
            // With up to two tokens each item gets its own operation keyed by the full item name,
            // so name.givenName and name.familyName become two operations, the first with value
            // {name:{givenName:v}}.
            if(itemNameTokens.length <= 2) {
                /** For Simple attribute and complex on 2 level attribute, directly pass the map with keys and attributes */
                if(OP_REMOVE.equals(scimOp)) {
                    attrMap.put(PATH, item.getName());
                } else {
                    attrMap.put(VALUE, getChildValueMap(itemNameTokens, itemValue));
                }
                processedOpValues.put(item.getName(), attrMap);
            } else {
                
                /**
                 * For complex attributes with 3 lavel, set type/primary
                 * attribute from itemTokens[1] and 3rd name.
                 */
                Map<String, Object> valueMap = new HashMap<String, Object>();
                
                Object type = null;

                /** Parsing complex SCIM filter */
                /**
                 * If itemNameTokens.length is greater than 2 and the second
                 * token value is not in JSON format then consider it as "type" property of the complex attribute.
                 * addresses.work.country then type="work", for emails.work.primary.value the "primary" property
                 */
                try {
                	// The second token may be a JSON object whose "value" gives the type. A plain
                	// token such as "work" fails to parse and is used as the type itself.
                	Map<String, Object> typeMap = new Gson().fromJson(itemNameTokens[1], new TypeToken<Map<String, Object>>(){}.getType());
                	type = typeMap.get(VALUE);
                } catch(JsonSyntaxException exception) {
                	type = itemNameTokens[1];
                }
                
                valueMap.put(TYPE, type);
                valueMap.put(VALUE, itemValue);
                
                // primary is set only with four or more tokens, and is true when the third token
                // equals "primary" ignoring case. The last token's name is not kept; the value
                // always goes under "value".
                if(itemNameTokens.length > 3) {
                    valueMap.put(PRIMARY, itemNameTokens[2].equalsIgnoreCase(PRIMARY));
                }
                
                List<Object> valueList = new ArrayList<Object>();
                valueList.add(valueMap);
                
                // The first item for an attribute and op creates {op, value:{attr:[entry]}}.
                // Later items for that attribute with the same op append entries to it.
                if(null == existingValue) {
                    existingValue = new HashMap<String, Object>();
                    ((Map)existingValue).put(itemNameTokens[0], valueList);                        
                    attrMap.put(VALUE, existingValue);
                    processedOpValues.put(itemNameTokens[0] + "#" + scimOp, attrMap);
                } else {
                    // This cast chain relies on the entry under itemNameTokens[0] having the shape
                    // built in the branch above.
                    valueList = (List)((Map)((Map)existingValue).get(VALUE)).get(itemNameTokens[0]);
                    valueList.add(valueMap);
                }    
            }
        }

        /**
         * Method is to generate multi level Map for complex complex attribute.
         * e.g. name.givenName -> {name: {givenName: "value"}}
         * @param subKeys
         * @param value
         */
        private Map<String, Object> getChildValueMap(String[] subKeys, Object value) {
            // Null or empty token arrays give null. Otherwise each token adds one nesting level,
            // and the last level holds the value.
            if(null == subKeys || subKeys.length == 0)
                return null;
            Map<String, Object> returnMap = new HashMap<String, Object>(1);
            if (subKeys.length == 1) {
                returnMap.put(subKeys[0], value);
            } else
                returnMap.put(subKeys[0], getChildValueMap(Arrays.copyOfRange(subKeys, 1, subKeys.length), value));
            return returnMap;
        }

	private void throwException(String itemName) {
	    if(log.isErrorEnabled())
		    log.error("Can not update account. Value is expected in String format for attribute : " + itemName);
	    
	    throw new ConnectorException(
			"Can not update account. Value is expected in String format for attribute : "
					+ itemName);
	}

	/**
	 * A null operation is treated as add. Operations other than Add, Remove and Set give null.
	 */
	private String getScimPatchOperation(Operation iiqOp) {
		String scimOperation = null;

		if (iiqOp == null || iiqOp.equals(Operation.Add)) {
			scimOperation = OP_ADD;
		} else if (iiqOp.equals(Operation.Remove)) {
			scimOperation = OP_REMOVE;
		} else if (iiqOp.equals(Operation.Set)) {
			scimOperation = OP_REPLACE;
		}

		return scimOperation;
	}

	private void setInnerValue(JSONArray valueArray, String[] itemNameTokens, Object value)
			throws JSONException {

		JSONObject valueObject = null;

		if (valueArray.length() == 1) {
			valueObject = valueArray.getJSONObject(0);
		} else {
			valueObject = new JSONObject();
			valueArray.put(valueObject);
		}

		valueObject.put(TYPE, itemNameTokens[1]);

		if (itemNameTokens.length > 3) {
			String primaryAttribute = itemNameTokens[2];
			if (primaryAttribute.equals(PRIMARY)) {
				valueObject.put(PRIMARY, true);
			} else {
				valueObject.put(PRIMARY, false);
			}
			valueObject.put(itemNameTokens[3], value);
		} else {
			valueObject.put(itemNameTokens[2], value);
		}
	}
}
