// Stand-in for the host platform class branobex.scim.common.Schema (a SCIM schema definition).
package branobex.scim.common;

import java.util.ArrayList;
import java.util.List;

public class Schema {

	String _id;
	String _name;
	final List<SchemaAttribute> _attributes = new ArrayList<SchemaAttribute>();

	public String getId() { return _id; }
	public String getName() { return _name; }
	public List<SchemaAttribute> getAttributes() { return _attributes; }

	public SchemaAttribute getAttribute(String name) {
		for (SchemaAttribute a : _attributes)
			if (a.getName() != null && a.getName().equalsIgnoreCase(name)) return a;
		return null;
	}

	public void addAttribute(SchemaAttribute attribute) { _attributes.add(attribute); }
}
