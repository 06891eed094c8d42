// Stand-in for the host platform class branobex.scim.common.ResourceType (a SCIM resource type: endpoint, core schema, extensions).
package branobex.scim.common;

import java.util.ArrayList;
import java.util.List;

public class ResourceType {

	public static class SchemaExtension {
		String _schema;
		public String getSchema() { return _schema; }
	}

	String _name;
	String _endpoint;
	String _schema;
	final List<SchemaExtension> _schemaExtensions = new ArrayList<SchemaExtension>();

	public String getName() { return _name; }
	public String getEndpoint() { return _endpoint; }
	public String getSchema() { return _schema; }
	public List<SchemaExtension> getSchemaExtensions() { return _schemaExtensions; }
}
