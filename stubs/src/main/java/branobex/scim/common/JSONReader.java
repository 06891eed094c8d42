// Stand-in for the host platform class branobex.scim.common.JSONReader (reads SCIM JSON into resources, schemas and lists).
package branobex.scim.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONReader {

	static final String ERROR_URN = "urn:ietf:params:scim:api:messages:2.0:Error";

	private final SCIMContext _context;

	public JSONReader(SCIMContext context) {
		_context = context;
	}

	public void fromInputStream(InputStream in, Object target) throws SCIMException {
		fromInputStream(in, target, null);
	}

	// A ListResponse takes its element class from the target's generic superclass (Resource by default).
	public void fromInputStream(InputStream in, Object target, String type) throws SCIMException {
		JSONObject json;
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			json = new JSONObject(new JSONTokener(reader));
		} catch (JSONException | IOException e) {
			throw new SCIMException("Invalid SCIM JSON: " + e.getMessage(), e);
		}
		JSONArray schemas = json.optJSONArray("schemas");
		if (schemas != null && schemas.toList().contains(ERROR_URN))
			throw new SCIMException(json.optString("detail", "SCIM error") + " (status " + json.opt("status") + ")");
		try {
			if ("ListResponse".equals(type) || target instanceof ListResponse)
				readList((ListResponse<?>) target, json);
			else
				read(target, json);
		} catch (JSONException | ReflectiveOperationException e) {
			throw new SCIMException("Invalid SCIM " + target.getClass().getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void readList(ListResponse list, JSONObject json) throws SCIMException, ReflectiveOperationException {
		Class<?> cls = Resource.class;
		Type sup = list.getClass().getGenericSuperclass();
		if (sup instanceof ParameterizedType && ((ParameterizedType) sup).getActualTypeArguments()[0] instanceof Class)
			cls = (Class<?>) ((ParameterizedType) sup).getActualTypeArguments()[0];
		JSONArray resources = json.optJSONArray("Resources");
		for (int i = 0; resources != null && i < resources.length(); i++) {
			Object item = cls.getDeclaredConstructor().newInstance();
			read(item, resources.getJSONObject(i));
			list.addResource(item);
		}
		list._totalResults = json.optInt("totalResults", list.getResources().size());
	}

	void read(Object target, JSONObject json) throws SCIMException {
		if (target instanceof Schema) {
			Schema schema = (Schema) target;
			schema._id = json.optString("id", null);
			schema._name = json.optString("name", null);
			JSONArray attrs = json.optJSONArray("attributes");
			for (int i = 0; attrs != null && i < attrs.length(); i++) schema.addAttribute(readAttribute(attrs.getJSONObject(i)));
		} else if (target instanceof ResourceType) {
			ResourceType type = (ResourceType) target;
			type._name = json.optString("name", null);
			type._endpoint = json.optString("endpoint", null);
			type._schema = json.optString("schema", null);
			JSONArray exts = json.optJSONArray("schemaExtensions");
			for (int i = 0; exts != null && i < exts.length(); i++) {
				ResourceType.SchemaExtension ext = new ResourceType.SchemaExtension();
				ext._schema = exts.getJSONObject(i).optString("schema", null);
				type._schemaExtensions.add(ext);
			}
		} else if (target instanceof Resource) {
			Resource resource = (Resource) target;
			resource._attributes = json.toMap();
			JSONArray schemas = json.optJSONArray("schemas");
			for (int i = 0; schemas != null && i < schemas.length(); i++) resource._schemas.add(schemas.getString(i));
			JSONObject meta = json.optJSONObject("meta");
			String resourceType = meta == null ? null : meta.optString("resourceType", null);
			// Without meta.resourceType, the type is the one whose core schema the resource names.
			if (resourceType == null && _context instanceof AbstractSCIMContext)
				for (String urn : resource._schemas) {
					ResourceType type = ((AbstractSCIMContext) _context).findResourceTypeBySchema(urn);
					if (type != null) {
						resourceType = type.getName();
						break;
					}
				}
			resource.getMeta().setResourceType(resourceType);
		}
	}

	private static SchemaAttribute readAttribute(JSONObject json) {
		SchemaAttribute attr = new SchemaAttribute();
		attr.setName(json.optString("name", null));
		String type = json.optString("type", "string");
		for (SchemaAttribute.Type t : SchemaAttribute.Type.values())
			if (t._json.equalsIgnoreCase(type)) attr.setType(t);
		attr._multiValued = json.optBoolean("multiValued");
		attr._description = json.optString("description", null);
		attr.setRequired(json.optBoolean("required"));
		attr.setCaseExact(json.optBoolean("caseExact"));
		for (SchemaAttribute.Mutability m : SchemaAttribute.Mutability.values())
			if (m.name().equalsIgnoreCase(json.optString("mutability"))) attr.setMutability(m);
		for (SchemaAttribute.Returned r : SchemaAttribute.Returned.values())
			if (r.name().equalsIgnoreCase(json.optString("returned"))) attr.setReturned(r);
		JSONArray values = json.optJSONArray("canonicalValues");
		for (int i = 0; values != null && i < values.length(); i++) attr._canonicalValues.add(values.getString(i));
		JSONArray subs = json.optJSONArray("subAttributes");
		for (int i = 0; subs != null && i < subs.length(); i++) attr._subAttributes.add(readAttribute(subs.getJSONObject(i)));
		return attr;
	}
}
