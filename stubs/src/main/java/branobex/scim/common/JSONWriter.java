// Stand-in for the host platform class branobex.scim.common.JSONWriter (writes a SCIM resource as JSON).
package branobex.scim.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JSONWriter {

	private final SCIMContext _context;

	public JSONWriter(SCIMContext context) {
		_context = context;
	}

	public String toString(Resource resource, String resourceType) throws SCIMException {
		List<String> schemas = new ArrayList<String>(resource.getSchemas());
		if (schemas.isEmpty() && resourceType != null) {
			ResourceType type = _context.getResourceType(resourceType);
			if (type == null) throw new SCIMException("Unknown resource type " + resourceType);
			schemas.add(type.getSchema());
		}
		JSONObject json = new JSONObject();
		json.put("schemas", schemas);
		for (Map.Entry<String, Object> e : resource.getAttributes().entrySet())
			if (!"schemas".equals(e.getKey()) && e.getValue() != null) json.put(e.getKey(), plain(e.getValue()));
		return json.toString();
	}

	private static Object plain(Object value) {
		if (value instanceof Date) return SCIMTypeConverter.formatDate((Date) value);
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(e.getKey(), plain(e.getValue()));
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Collection<?>) value) list.add(plain(o));
			return list;
		}
		return value;
	}
}
