// Stand-in for the host platform class branobex.service.scim.AttributePropertyMapping (an attribute mapping as stored in configuration).
package branobex.service.scim;

import branobex.scim.mapping.AttributeMapping;

public class AttributePropertyMapping extends AttributeMapping {
}
