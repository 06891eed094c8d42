// Stand-in for the host platform class branobex.scim.mapping.ReflectionGetter (the default getter: reads a property path from maps and bean getters).
package branobex.scim.mapping;

import java.lang.reflect.Method;
import java.util.Map;

import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;

public class ReflectionGetter implements AttributePropertyGetter<SCIMContext> {

	public Object getAttributeValue(Object object, AttributeMapping mapping, SCIMContext context) throws SCIMException {
		String property = mapping.getProperty() != null ? mapping.getProperty() : mapping.getName();
		if (object instanceof Map && ((Map<?, ?>) object).containsKey(property)) return ((Map<?, ?>) object).get(property);
		Object value = object;
		for (String part : property.split("\\.")) {
			if (value == null) return null;
			if (value instanceof Map) {
				value = ((Map<?, ?>) value).get(part);
				continue;
			}
			String getter = Character.toUpperCase(part.charAt(0)) + part.substring(1);
			try {
				Method m;
				try {
					m = value.getClass().getMethod("get" + getter);
				} catch (NoSuchMethodException e) {
					m = value.getClass().getMethod("is" + getter);
				}
				value = m.invoke(value);
			} catch (NoSuchMethodException e) {
				return null;
			} catch (ReflectiveOperationException e) {
				throw new SCIMException("Could not read " + property + ": " + e.getMessage(), e);
			}
		}
		return value;
	}
}
