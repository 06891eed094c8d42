// Stand-in for the host platform class branobex.scim.common.AbstractSCIMContext (holds the SCIM schemas and resource types by id and name).
package branobex.scim.common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

// No built-in definitions: subclasses fill both maps (e.g. from a server's /Schemas and /ResourceTypes).
public abstract class AbstractSCIMContext implements SCIMContext {

	private Map<String, Schema> _schemas;
	private Map<String, ResourceType> _resourceTypes;

	public Schema getSchema(String id) throws SCIMException {
		return id == null ? null : getSchemaMap().get(id);
	}

	public ResourceType getResourceType(String name) throws SCIMException {
		return name == null ? null : getResourceTypeMap().get(name);
	}

	ResourceType findResourceTypeBySchema(String urn) throws SCIMException {
		for (ResourceType type : getResourceTypeMap().values())
			if (urn.equals(type.getSchema())) return type;
		return null;
	}

	protected Map<String, Schema> getSchemaMap() throws SCIMException {
		if (_schemas == null) {
			_schemas = new LinkedHashMap<String, Schema>();
			try {
				initSchemaMap(new JSONArray());
			} catch (RuntimeException e) {
				_schemas = null;
				throw new SCIMException("Could not load the SCIM schemas: " + e.getMessage(), e);
			}
		}
		return _schemas;
	}

	protected void initSchemaMap(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			Schema schema = new Schema();
			try {
				new JSONReader(this).read(schema, array.getJSONObject(i));
			} catch (SCIMException e) {
				throw new JSONException(e);
			}
			_schemas.put(schema.getId(), schema);
		}
	}

	protected Map<String, ResourceType> getResourceTypeMap() throws SCIMException {
		if (_resourceTypes == null) {
			_resourceTypes = new LinkedHashMap<String, ResourceType>();
			try {
				initResourceTypeMap();
			} catch (SCIMException | RuntimeException e) {
				_resourceTypes = null;
				throw e;
			}
		}
		return _resourceTypes;
	}

	protected void initResourceTypeMap() throws SCIMException {
	}

	protected void appendCommonAttributes(ListResponse<Schema> schemas) {
		for (Schema schema : schemas.getResources()) appendCommonAttributes(schema);
	}

	protected void appendCommonAttributes(Schema schema) {
		if (schema == null) return;
		if (schema.getAttribute("id") == null) {
			SchemaAttribute id = new SchemaAttribute();
			id.setName("id");
			id.setCaseExact(true);
			id.setRequired(true);
			id.setMutability(SchemaAttribute.Mutability.readOnly);
			id.setReturned(SchemaAttribute.Returned.ALWAYS);
			schema.addAttribute(id);
		}
		if (schema.getAttribute("externalId") == null) {
			SchemaAttribute ext = new SchemaAttribute();
			ext.setName("externalId");
			ext.setCaseExact(true);
			schema.addAttribute(ext);
		}
	}
}
