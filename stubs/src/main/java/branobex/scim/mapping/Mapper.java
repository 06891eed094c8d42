// Stand-in for the host platform class branobex.scim.mapping.Mapper (maps between objects and SCIM resources through a MappingConfiguration).
package branobex.scim.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.scim.common.Resource;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.common.SCIMValue;
import branobex.scim.common.Schema;
import branobex.scim.common.SchemaAttribute;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Mapper {

	private final SCIMContext _context;
	private final MappingConfiguration _config;
	private final ReflectionGetter _defaultGetter;
	private final Map<String, Object> _instances = new HashMap<String, Object>();

	public Mapper(SCIMContext context, MappingConfiguration config) {
		this(context, config, new ReflectionGetter());
	}

	public Mapper(SCIMContext context, MappingConfiguration config, ReflectionGetter getter) {
		_context = context;
		_config = config;
		_defaultGetter = getter;
	}

	public Resource build(Object object, String resourceType, List<String> include, List<String> exclude) throws SCIMException {
		ResourceType type = resourceType(resourceType);
		Resource resource = new Resource();
		resource.getMeta().setResourceType(type.getName());
		for (String urn : schemaIds(type)) {
			boolean core = urn.equals(type.getSchema());
			Schema schema = _context.getSchema(urn);
			SchemaMapping mapping = _config.getSchemaPropertyMapping(urn);
			Map<String, Object> values = core ? resource.getAttributes() : new LinkedHashMap<String, Object>();
			if (schema != null && mapping != null) {
				for (SchemaAttribute attr : schema.getAttributes()) {
					AttributeMapping m = mapping.getAttributePropertyMapping(attr.getName());
					if (m == null || !isWritableAttribute(attr) || !shouldReturnAttribute(urn, core, attr, include, exclude)) continue;
					Object value = getValue(object, m);
					validateRequiredAttribute(attr, new SCIMValue(value));
					if (value != null) values.put(attr.getName(), value);
				}
			}
			if (core || !values.isEmpty()) resource.getSchemas().add(urn);
			if (!core && !values.isEmpty()) resource.setAttribute(urn, values);
		}
		return resource;
	}

	public void apply(String resourceType, Resource resource, Object object) throws SCIMException {
		ResourceType type = resourceType(resourceType);
		for (String urn : schemaIds(type)) {
			boolean core = urn.equals(type.getSchema());
			Schema schema = _context.getSchema(urn);
			SchemaMapping mapping = _config.getSchemaPropertyMapping(urn);
			Object values = core ? resource.getAttributes() : resource.getAttribute(urn);
			if (schema == null || mapping == null || !(values instanceof Map)) continue;
			for (SchemaAttribute attr : schema.getAttributes()) {
				AttributeMapping m = mapping.getAttributePropertyMapping(attr.getName());
				Object value = ((Map) values).get(attr.getName());
				if (m != null && value != null && shouldReturnAttribute(urn, core, attr, null, null)) setValue(object, m, value);
			}
		}
	}

	protected boolean shouldReturnAttribute(String schemaId, boolean isCoreSchema, SchemaAttribute attrDef,
			List<String> requestedAttributes, List<String> excludedAttributes) {
		if (attrDef.getReturned() == SchemaAttribute.Returned.ALWAYS) return true;
		if (attrDef.getReturned() == SchemaAttribute.Returned.NEVER) return false;
		if (requestedAttributes != null && !requestedAttributes.isEmpty())
			return named(schemaId, isCoreSchema, attrDef, requestedAttributes);
		if (excludedAttributes != null && named(schemaId, isCoreSchema, attrDef, excludedAttributes)) return false;
		return attrDef.getReturned() != SchemaAttribute.Returned.REQUEST;
	}

	private static boolean named(String schemaId, boolean core, SchemaAttribute attr, List<String> names) {
		String name = attr.getName().toLowerCase();
		for (String n : names) {
			if (n == null) continue;
			String s = n.toLowerCase();
			if (s.startsWith(schemaId.toLowerCase() + ":")) s = s.substring(schemaId.length() + 1);
			else if (!core) continue;
			if (s.equals(name) || s.startsWith(name + ".")) return true;
		}
		return false;
	}

	protected boolean isWritableAttribute(SchemaAttribute scimAttribute) {
		return scimAttribute.getMutability() != SchemaAttribute.Mutability.readOnly;
	}

	protected void validateRequiredAttribute(SchemaAttribute scimAttribute, SCIMValue attrValue) throws SCIMException {
		if (scimAttribute.isRequired() && (attrValue == null || attrValue.isEmpty()))
			throw new SCIMException("Required attribute " + scimAttribute.getName() + " has no value");
	}

	private ResourceType resourceType(String name) throws SCIMException {
		ResourceType type = _context.getResourceType(name);
		if (type == null) throw new SCIMException("Unknown resource type " + name);
		return type;
	}

	private static List<String> schemaIds(ResourceType type) {
		List<String> ids = new ArrayList<String>();
		if (type.getSchema() != null) ids.add(type.getSchema());
		for (ResourceType.SchemaExtension ext : type.getSchemaExtensions())
			if (ext != null && ext.getSchema() != null) ids.add(ext.getSchema());
		return ids;
	}

	private Object getValue(Object object, AttributeMapping m) throws SCIMException {
		List<AttributeMapping> children = m.getChildAttributeMappingList();
		if (m.getGetter() == null && children != null && !children.isEmpty()) {
			Map<String, Object> complex = new LinkedHashMap<String, Object>();
			for (AttributeMapping child : children) {
				Object v = getValue(object, child);
				if (v != null) complex.put(child.getName(), v);
			}
			return complex.isEmpty() ? null : complex;
		}
		AttributePropertyGetter getter = m.getGetter() == null ? _defaultGetter : (AttributePropertyGetter) instance(m.getGetter());
		return getter.getAttributeValue(object, m, _context);
	}

	private void setValue(Object object, AttributeMapping m, Object value) throws SCIMException {
		List<AttributeMapping> children = m.getChildAttributeMappingList();
		if (m.getSetter() == null && value instanceof Map && children != null && !children.isEmpty()) {
			for (AttributeMapping child : children) {
				Object v = ((Map) value).get(child.getName());
				if (v != null) setValue(object, child, v);
			}
		} else if (m.getSetter() != null) {
			((ImmutableAttributePropertySetter) instance(m.getSetter())).setPropertyValue(object, m, _context, value);
		} else if (object instanceof Map) {
			((Map) object).put(m.getProperty() != null ? m.getProperty() : m.getName(), value);
		}
	}

	private Object instance(String className) throws SCIMException {
		Object o = _instances.get(className);
		if (o == null) {
			try {
				o = Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new SCIMException("Could not create " + className + ": " + e, e);
			}
			_instances.put(className, o);
		}
		return o;
	}
}
