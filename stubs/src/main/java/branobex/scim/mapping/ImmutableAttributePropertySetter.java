// Stand-in for the host platform interface branobex.scim.mapping.ImmutableAttributePropertySetter (writes a mapped SCIM value into an object).
package branobex.scim.mapping;

import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;

public interface ImmutableAttributePropertySetter<C extends SCIMContext> {

	void setPropertyValue(Object object, AttributeMapping mapping, C context, Object value) throws SCIMException;

	Object getCurrentValue(Object object, AttributeMapping mapping, C context) throws SCIMException;
}
