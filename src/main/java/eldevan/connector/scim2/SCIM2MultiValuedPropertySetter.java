/*
 * Flattens a SCIM multi-valued attribute into a resource object map using dotted keys, the layout
 * that the matching getter reads back. setPropertyValue takes the complex path when the mapping
 * has child mappings, and otherwise stores the value under the mapping name through Util.asList.
 * On the complex path, each Map element of a List value is written either with type-qualified keys
 * (name.type.field, or name.type.primary|secondary.field) or with plain name.field keys. Plain
 * keys are used when the element has no "type" key or excludeTypeFromAttributeName is set, and
 * repeated values for them accumulate into lists. Non-Map elements and non-List values write
 * nothing, and getCurrentValue always returns null.
 */
package eldevan.connector.scim2;

import connector.common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Attributes;
import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.ImmutableAttributePropertySetter;

/**
 * When some attribute in SCIM has complex data type like List or Map, this class flattens its values
 * into the resource object map using dotted keys built from the attribute name, the value's "type",
 * "primary"/"secondary" (when the mapping has a primary child) and the child attribute name.
 */
public class SCIM2MultiValuedPropertySetter implements ImmutableAttributePropertySetter<SCIM2Context> {
	/**
	 * This is the mapping attribute that, when true, sends typed elements down the untyped
	 * name.field path.
	 */
	public static final String ATTR_EXCLUDE_TYPE_FROM_ATTRIBUTE_NAME = "excludeTypeFromAttributeName";
	private static final String TYPE = "type";
	private static final String PRIMARY = "primary";
	private static final String SECONDARY = "secondary";

	private static final Log log = LogFactory.getLog(SCIM2MultiValuedPropertySetter.class);

	@Override
	public void setPropertyValue(Object object, AttributeMapping mapping, SCIM2Context context, Object value)
			throws SCIMException {
		if (object instanceof Map) {
			Map<String, Object> resourceObject = (Map) object;
			if(isComplex(mapping)) {
				setComplexPropertyValue(resourceObject, mapping, value);
			} else {
				setSimplePropertyValue(resourceObject, mapping, value);
			}

		}
	}

	private boolean isComplex(AttributeMapping mapping) {
		return !Util.isEmpty(mapping.getChildAttributeMappingList());
	}

	private void setComplexPropertyValue(Map<String, Object> resourceObject, AttributeMapping mapping, Object value) {
		List<AttributeMapping> childAttributes = mapping.getChildAttributeMappingList();
		// The names are gathered once so each element can check for a "primary" child with
		// contains.
		List<String> childAttributeNames = new ArrayList<>();
		for(AttributeMapping childAttribute : childAttributes) {
			childAttributeNames.add(childAttribute.getName());
		}

		// On the complex path, a value that is not a List writes nothing.
		if(value instanceof List) {
			List<Object> listOfValues = (List<Object>) value;
			for(Object val : listOfValues) {
				if(val instanceof Map) {
					Map valMap = (Map) val;
					// Both conditions must hold for the typed form, so {type:work, value:x} under
					// "emails" becomes "emails.work.value".
					if(valMap.containsKey(TYPE) && !excludeTypeFromAttributeName(mapping)) {
						prepareTypedAttributeValue(resourceObject, childAttributes, valMap, childAttributeNames, mapping.getName());
					} else {
						prepareNonTypedAttributeValue(resourceObject, valMap, childAttributeNames, mapping.getName());
					}
				}
			}
		}

	}

	private boolean excludeTypeFromAttributeName(AttributeMapping mapping) {
		Attributes<String, Object> attrs = mapping.getAttributes();
		// Missing mapping attributes default the flag to false.
		return null != attrs ? attrs.getBoolean(SCIM2MultiValuedPropertySetter.ATTR_EXCLUDE_TYPE_FROM_ATTRIBUTE_NAME, false) : false;
	}

	private void prepareTypedAttributeValue(Map<String, Object> resourceObject, List<AttributeMapping> childAttributes,
											Map valMap, List<String> childAttributeNames, String mappingName) {
		String attrType = (String)valMap.get(SCIM2MultiValuedPropertySetter.TYPE);
		if(!Util.isEmpty(childAttributes)) {
			for(AttributeMapping childAttribute : childAttributes) {
				//type and primary are encoded in the key, not stored as separate entries
				if(!(childAttribute.getName().equals(SCIM2MultiValuedPropertySetter.TYPE) || childAttribute.getName().equals(SCIM2MultiValuedPropertySetter.PRIMARY))) {
					// The primary or secondary segment depends on whether the mapping declares a
					// "primary" child, not on whether the element carries one.
					if (childAttributeNames.contains(SCIM2MultiValuedPropertySetter.PRIMARY)) {
						Object childAttrValue = valMap.get(childAttribute.getName());
						// The primary entry is cast to Boolean, so it must hold a Boolean or be
						// absent.
						Boolean isPrimary = (Boolean) valMap.get(SCIM2MultiValuedPropertySetter.PRIMARY);
						String attrKeyForRO = null;
						// A missing or false flag counts as secondary. {type:work, primary:true,
						// value:a} gives "emails.work.primary.value", while omitting primary gives
						// "emails.work.secondary.value". A later element with the same type and
						// flag overwrites the key.
						if (null != isPrimary && isPrimary) {
							attrKeyForRO = mappingName + "." + attrType + "." + SCIM2MultiValuedPropertySetter.PRIMARY
									+ "." +childAttribute.getName();
						} else {
							attrKeyForRO = mappingName + "." + attrType + "." + SCIM2MultiValuedPropertySetter.SECONDARY
									+ "." +childAttribute.getName();
						}
						resourceObject.put(attrKeyForRO, childAttrValue);
						if (log.isDebugEnabled()) {
							log.debug("Attribute Name : " + attrKeyForRO + " Value :" + childAttrValue);
						}
					} else {
						Object childAttrValue = valMap.get(childAttribute.getName());
						// Without a primary child, two elements of the same type share a key and
						// the last one wins.
						String attrKeyForRO = mappingName + "." + attrType + "." +childAttribute.getName();
						resourceObject.put(attrKeyForRO, childAttrValue);
						if (log.isDebugEnabled()) {
							log.debug("Attribute Name : " + attrKeyForRO + " Value :" + childAttrValue);
						}
					}
				}
			}
		}
	}

	private void prepareNonTypedAttributeValue(Map<String, Object> resourceObject, Map valMap, List<String> childAttributeNames,
											   String mappingName) {
		if(!Util.isEmpty(childAttributeNames)) {
			for(String childAttribute : childAttributeNames) {
				// A child missing from the element is stored as null.
				Object childAttrValue = valMap.get(childAttribute);
				String attrKeyForRO = mappingName + "." +childAttribute;
				// A repeated key accumulates: the first element stores its raw value, and the
				// second turns it into [first, second]. An existing List is copied element by
				// element, so its items are spread into the new list rather than nested.
				if(resourceObject != null && resourceObject.containsKey(attrKeyForRO)) {
					List<Object> valueList = new ArrayList<>();
					Object existingValues = resourceObject.get(attrKeyForRO);
					if(existingValues instanceof List) {
						for(Object existingVal : (List<Object>) existingValues) {
							valueList.add(existingVal);
						}
					} else {
						valueList.add(existingValues);
					}
					valueList.add(childAttrValue);
					// The stored value is replaced by a new list, so the previous list object is
					// left unchanged.
					resourceObject.put(attrKeyForRO, valueList);
				}else {
					resourceObject.put(attrKeyForRO, childAttrValue);
				}
				if(log.isDebugEnabled()){
					log.debug("Child attribute name : " + attrKeyForRO +" Value :"+childAttrValue);
				}
			}
		}else {
			if (log.isDebugEnabled()) {
				log.debug("Child attribute are not present in mapping for attribute "+mappingName);
			}
			resourceObject.put(mappingName, valMap);
			if(log.isDebugEnabled()){
				log.debug("Attribute name  : "+ mappingName +" Value :"+valMap);
			}
		}
	}


	private void setSimplePropertyValue(Map<String, Object> resourceObject, AttributeMapping mapping, Object value) {
		String attrName = mapping.getName();

		// This one is a mapping to a list.  Might be a list already, might be a single value .. convert it to a list
		// to be safe.
		List<Object> valueToSet = Util.asList(value);

		// Any earlier value under the mapping name is replaced, unlike the accumulating untyped
		// path.
		resourceObject.put(attrName, valueToSet);

	}

	@Override
	public Object getCurrentValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
		// This setter reports no current value; it returns null for every input.
		return null;
	}
}
