// Stand-in for the host platform interface branobex.scim.mapping.AttributePropertyGetter (reads the value of a mapped attribute from an object).
package branobex.scim.mapping;

import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;

public interface AttributePropertyGetter<C extends SCIMContext> {

	Object getAttributeValue(Object object, AttributeMapping mapping, C context) throws SCIMException;
}
