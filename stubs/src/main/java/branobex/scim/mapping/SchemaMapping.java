// Stand-in for the host platform class branobex.scim.mapping.SchemaMapping (the attribute mappings of one SCIM schema).
package branobex.scim.mapping;

import java.util.ArrayList;
import java.util.List;

public class SchemaMapping {

	private String _urn;
	protected final List<AttributeMapping> _mappings = new ArrayList<AttributeMapping>();

	public String getUrn() { return _urn; }
	public void setUrn(String urn) { _urn = urn; }

	public AttributeMapping getAttributePropertyMapping(String name) {
		for (AttributeMapping m : _mappings)
			if (m.getName() != null && m.getName().equalsIgnoreCase(name)) return m;
		return null;
	}
}
