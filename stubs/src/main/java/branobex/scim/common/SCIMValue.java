// Stand-in for the host platform class branobex.scim.common.SCIMValue (one attribute value being mapped).
package branobex.scim.common;

import java.util.Collection;
import java.util.Map;

public class SCIMValue {

	private final Object _value;

	public SCIMValue(Object value) {
		_value = value;
	}

	public Object getValue() {
		return _value;
	}

	public boolean isEmpty() {
		return _value == null || "".equals(_value) || (_value instanceof Collection && ((Collection<?>) _value).isEmpty())
				|| (_value instanceof Map && ((Map<?, ?>) _value).isEmpty());
	}
}
