/*
 * Rebuilds a SCIM multi-valued attribute from a flat map whose keys are the mapping name alone or
 * dotted forms of it. getAttributeValue scans the keys that belong to the mapping. Keys with three
 * or more tokens go to prepareValueMap, which groups them by type, plus the primary or secondary
 * marker, into one map per group. Shorter keys become plain values, or {"value": x} maps when the
 * mapping has child mappings. setValue writes the field, the "type" entry and the primary flag
 * into a group map. The result is the collected list, and null when the object is not a Map.
 */
package eldevan.connector.scim2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.AttributePropertyGetter;
import branobex.tools.Util;

/**
 * When some attribute in SCIM has complex data type like List or Map, this class transforms the value saved
 * in provisioningPlanMap into List/Map forst.
 */
public class SCIM2MultiValuedPropertyGetter implements AttributePropertyGetter<SCIM2Context> {
    private static final Log log = LogFactory.getLog(SCIM2MultiValuedPropertyGetter.class);

    @Override
    public Object getAttributeValue(Object object, AttributeMapping mapping, SCIM2Context context)
            throws SCIMException {
        if (object instanceof Map) {
            // This list collects values from every matching key, so element order follows the
            // map's key iteration order.
            List<Object> valueList = new ArrayList<>();
            Map<String,Object> provisioningPlanMap = (Map<String,Object>)object;
            Set<String> attrNames = provisioningPlanMap.keySet();
            // Lists and maps are destructured with the key name containing a dot.
            if(!Util.isEmpty(attrNames)) {
                // valueMap stays null here; prepareValueMap looks up or creates the group map
                // itself.
                Map<String, Object> valueMap = null;
                // Group maps are keyed by type or "type#marker" and shared across keys, so
                // "emails.work.value" and "emails.work.display" fill the same map.
                Map<String, Map<String, Object>> mapTypes = new HashMap<>();
                for (String schemaAttributeName : attrNames) {
                    // Matching is by the exact mapping name, or the mapping name followed by a dot,
                    // so only this mapping's keys are collected.
                    if(schemaAttributeName.equals(mapping.getName())
                            || schemaAttributeName.startsWith(mapping.getName() + ".")) {
                        Object value = provisioningPlanMap.get(schemaAttributeName);
                        // The key is split on a literal dot, so "emails.work.primary.value" gives
                        // four tokens.
                        String[] attributeTokens = schemaAttributeName.split("\\.");
                        int tokenLength = attributeTokens.length;
                        // Three or more tokens mean a type-qualified key; one or two tokens, such
                        // as "roles" or "roles.value", are handled below.
                        if(tokenLength > 2) {
                            prepareValueMap(attributeTokens, valueMap, mapTypes, valueList, value);
                        } else {
                            // With no child mappings, values pass through flat, and a List
                            // contributes each of its elements.
                            if(Util.isEmpty(mapping.getChildAttributeMappingList())) {
                                if(value instanceof List) {
                                    valueList.addAll((List<Object>) value);
                                } else {
                                    valueList.add(value);
                                }
                            } else  if(value instanceof List){
                                // With child mappings, each list element is cast to String and
                                // wrapped as {"value": element}.
                                List<String> entitlementList = (List<String>) value;
                                for(String entitlement : entitlementList) {
                                    Map<String,Object> innerValue = new HashMap<>();
                                    innerValue.put("value", entitlement);
                                    valueList.add(innerValue);
                                }
                            } else if(value instanceof String) {
                                // Values that are neither List nor String are skipped on this
                                // path.
                                Map<String,Object> innerValue = new HashMap<>();
                                innerValue.put("value",value);
                                valueList.add(innerValue);
                            }
                        }
                    }
                }


                if(log.isDebugEnabled()){
                    log.debug("SCIM atribute : " + mapping.getName() + " with SCIM value : "+ valueList);
                }
                // The list can be empty when no key matches the mapping name.
                return valueList;
            }
        }
        return null;
    }


    private void prepareValueMap(String[] attribuuteTokens, Map<String, Object> valueMap,
                                 Map<String, Map<String, Object>> mapTypes, List<Object> valueList, Object value) {
        // Token 1 is the type; with four or more tokens, token 2 is the marker and token 3 the
        // field name. So "emails.work.primary.value" gives type work, marker primary, field value
        // and group "work#primary". Tokens after index 3 are ignored.
        int tokenLength = attribuuteTokens.length;
        String valueKey= null;
        String primary= null;
        String valueType = attribuuteTokens[1];
        if(tokenLength > 3) {
            primary = attribuuteTokens[2];
            valueKey = attribuuteTokens[3];
        } else {
            valueKey = attribuuteTokens[2];
        }

        String objectReference = valueType;
        if(Util.isNotNullOrEmpty(primary)) {
            objectReference += "#"+primary;
        }
        // Only the first key of a group creates its map and appends it to valueList; later keys of
        // that group reuse the same map.
        if(mapTypes.get(objectReference) == null) {
            valueMap = new HashMap<>();
            mapTypes.put(objectReference, valueMap);
            valueList.add(valueMap);
        } else if(mapTypes.get(objectReference) != null){
            valueMap = mapTypes.get(objectReference);
        }
        // The first list element fills the group map and each later element gets a fresh map
        // appended. For example, ["a","b"] under "phoneNumbers.mobile.value" yields
        // {value:a,type:mobile} and {value:b,type:mobile}.
        if(value instanceof List) {
            List<String> valList = (List<String>)value;
            Map<String, Object> targetMap = valueMap;
            for(String innerValue : valList) {
                if(targetMap == null) {
                    targetMap = new HashMap<>();
                    valueList.add(targetMap);
                }
                setValue(targetMap, valueKey, innerValue, valueType, primary);
                targetMap = null;
            }
        } else if (value instanceof String) {
            setValue(valueMap, valueKey,  value, valueType, primary);
        }

    }


    /**
     * "type" is written on every call. The primary flag is set true for the "primary" marker and
     * false for "secondary"; any other marker adds no flag.
     */
    private void setValue(Map<String, Object> valueMap, String valueKey, Object value, String valueType, String primary) {
        valueMap.put(valueKey, value);
        valueMap.put("type" ,valueType );
        if(Util.isNotNullOrEmpty(primary)) {
            if (primary.equals("primary")) {
                valueMap.put("primary", true);
            } else if (primary.equals("secondary")) {
                valueMap.put("primary", false);
            }
        }
    }
}
