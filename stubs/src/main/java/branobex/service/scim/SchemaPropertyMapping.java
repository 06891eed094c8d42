// Stand-in for the host platform class branobex.service.scim.SchemaPropertyMapping (a schema mapping as stored in configuration).
package branobex.service.scim;

import java.util.List;

import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.SchemaMapping;
import branobex.tools.GeneralException;

public class SchemaPropertyMapping extends SchemaMapping {

	public void addAttributePropertyMappings(List<AttributeMapping> mappings) {
		if (mappings != null) _mappings.addAll(mappings);
	}

	public String toXml() throws GeneralException {
		StringBuilder sb = new StringBuilder("<SchemaPropertyMapping");
		attr(sb, "urn", getUrn());
		sb.append('>');
		for (AttributeMapping m : _mappings) toXml(sb, m);
		return sb.append("</SchemaPropertyMapping>").toString();
	}

	private static void toXml(StringBuilder sb, AttributeMapping m) {
		sb.append("<AttributePropertyMapping");
		attr(sb, "name", m.getName());
		attr(sb, "property", m.getProperty());
		attr(sb, "getter", m.getGetter());
		attr(sb, "setter", m.getSetter());
		if (m.getChildAttributeMappingList() == null || m.getChildAttributeMappingList().isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		for (AttributeMapping child : m.getChildAttributeMappingList()) toXml(sb, child);
		sb.append("</AttributePropertyMapping>");
	}

	private static void attr(StringBuilder sb, String name, String value) {
		if (value != null)
			sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
	}
}
