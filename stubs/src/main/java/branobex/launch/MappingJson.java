// Stand-in for the host platform's part: as the host stores SCIM schema mappings in the application,
// the runner writes them to APP.json as JSON ({"@class": "SchemaPropertyMapping", ...}) and reads them back.
package branobex.launch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import branobex.object.Attributes;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.SchemaMapping;
import branobex.service.scim.AttributePropertyMapping;
import branobex.service.scim.SchemaPropertyMapping;

class MappingJson {

    static boolean isMappingList(Object v) {
        return v instanceof Collection && !((Collection<?>) v).isEmpty()
            && ((Collection<?>) v).stream().allMatch(o -> o instanceof SchemaPropertyMapping);
    }

    @SuppressWarnings("unchecked")
    static JSONArray toJson(Collection<?> mappings) {
        JSONArray arr = new JSONArray();
        for (Object o : mappings) {
            SchemaPropertyMapping m = (SchemaPropertyMapping) o;
            try {
                java.lang.reflect.Field f = SchemaMapping.class.getDeclaredField("_mappings");
                f.setAccessible(true);
                arr.put(new JSONObject().put("@class", "SchemaPropertyMapping").put("urn", m.getUrn())
                    .put("mappings", attrs((List<AttributeMapping>) f.get(m))));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return arr;
    }

    static JSONArray attrs(List<AttributeMapping> list) {
        JSONArray arr = new JSONArray();
        for (AttributeMapping a : list) {
            if (a == null) continue;
            JSONObject j = new JSONObject().put("name", a.getName()).putOpt("property", a.getProperty())
                .putOpt("getter", a.getGetter()).putOpt("setter", a.getSetter());
            if (a.getChildAttributeMappingList() != null) j.put("children", attrs(a.getChildAttributeMappingList()));
            if (a.getAttributes() != null && Runner.plain(a.getAttributes())) j.put("attributes", new JSONObject(a.getAttributes()));
            arr.put(j);
        }
        return arr;
    }

    static SchemaPropertyMapping fromMap(Map<String, Object> map) {
        SchemaPropertyMapping m = new SchemaPropertyMapping();
        m.setUrn((String) map.get("urn"));
        m.addAttributePropertyMappings(mappings(map.get("mappings")));
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<AttributeMapping> mappings(Object list) {
        List<AttributeMapping> out = new ArrayList<AttributeMapping>();
        for (Object o : (List<Object>) list) {
            Map<String, Object> j = (Map<String, Object>) o;
            AttributeMapping a = new AttributePropertyMapping();
            a.setName((String) j.get("name"));
            a.setProperty((String) j.get("property"));
            a.setGetter((String) j.get("getter"));
            a.setSetter((String) j.get("setter"));
            if (j.get("children") != null) a.setChildAttributeMappingList(mappings(j.get("children")));
            if (j.get("attributes") != null) a.setAttributes(new Attributes<String, Object>((Map<String, Object>) j.get("attributes")));
            out.add(a);
        }
        return out;
    }
}
