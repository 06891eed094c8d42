// Stand-in for the host platform API class branobex.object.ResourceObject (one object read from a target).
package branobex.object;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceObject extends BranoBexObject implements Cloneable {

	private String _identity;
	private String _uuid;
	private String _displayName;
	private String _objectType;
	private String _instance;
	private boolean _incomplete;
	private boolean _incremental;
	private boolean _delete;
	private boolean _remove;
	private boolean _finalUpdate;
	private Attributes<String, Object> _attributes = new Attributes<String, Object>();

	public ResourceObject() {
	}

	public ResourceObject(String identity, String displayName, String objectType) {
		_identity = identity;
		_displayName = displayName;
		_objectType = objectType;
	}

	public ResourceObject(String identity, String displayName, String objectType, Map<String, Object> attributes) {
		this(identity, displayName, objectType);
		if (attributes != null) _attributes.putAll(attributes);
	}

	// Builds the object from a map as written by toMap.
	@SuppressWarnings("unchecked")
	public ResourceObject(Map map) {
		_identity = Attributes.str(map.get("identity"));
		_uuid = Attributes.str(map.get("uuid"));
		_displayName = Attributes.str(map.get("displayName"));
		_objectType = Attributes.str(map.get("objectType"));
		_instance = Attributes.str(map.get("instance"));
		_incomplete = Attributes.bool(map.get("incomplete"), false);
		_incremental = Attributes.bool(map.get("incremental"), false);
		_delete = Attributes.bool(map.get("delete"), false);
		_remove = Attributes.bool(map.get("remove"), false);
		_finalUpdate = Attributes.bool(map.get("finalUpdate"), false);
		if (map.get("attributes") instanceof Map) _attributes.putAll((Map<String, Object>) map.get("attributes"));
	}

	public String getIdentity() { return _identity; }
	public void setIdentity(String s) { _identity = s; }
	public String getNativeIdentity() { return _identity; }
	public String getUuid() { return _uuid; }
	public void setUuid(String s) { _uuid = s; }
	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String s) { _displayName = s; }
	public String getNameOrId() { return (_displayName != null) ? _displayName : _identity; }
	public String getObjectType() { return _objectType; }
	public void setObjectType(String s) { _objectType = s; }
	public String getInstance() { return _instance; }
	public void setInstance(String s) { _instance = s; }
	public boolean isIncomplete() { return _incomplete; }
	public void setIncomplete(boolean b) { _incomplete = b; }
	public boolean isIncremental() { return _incremental; }
	public void setIncremental(boolean b) { _incremental = b; }
	public boolean isDelete() { return _delete; }
	public void setDelete(boolean b) { _delete = b; }
	public boolean isRemove() { return _remove; }
	public void setRemove(boolean b) { _remove = b; }
	public boolean isFinalUpdate() { return _finalUpdate; }
	public void setFinalUpdate(boolean b) { _finalUpdate = b; }

	public Attributes<String, Object> getAttributes() { return _attributes; }
	public void setAttributes(Map<String, Object> attrs) {
		_attributes = (attrs instanceof Attributes) ? (Attributes<String, Object>) attrs : new Attributes<String, Object>(attrs);
	}
	public Object get(String name) { return _attributes.get(name); }
	public Object getAttribute(String name) { return _attributes.get(name); }
	public void put(String name, Object value) { _attributes.put(name, value); }
	public void setAttribute(String name, Object value) { _attributes.put(name, value); }
	public Object remove(String name) { return _attributes.remove(name); }
	public Set<String> keySet() { return _attributes.keySet(); }
	public boolean containsKey(String name) { return _attributes.containsKey(name); }
	public String getString(String name) { return _attributes.getString(name); }
	public String getStringAttribute(String name) { return _attributes.getString(name); }
	public List<String> getStringList(String name) { return _attributes.getStringList(name); }
	public boolean getBoolean(String name) { return _attributes.getBoolean(name); }
	public boolean getBoolAttribute(String name) { return _attributes.getBoolean(name); }

	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("identity", _identity);
		if (_uuid != null) m.put("uuid", _uuid);
		m.put("displayName", _displayName);
		m.put("objectType", _objectType);
		if (_instance != null) m.put("instance", _instance);
		if (_incomplete) m.put("incomplete", true);
		if (_incremental) m.put("incremental", true);
		if (_delete) m.put("delete", true);
		if (_remove) m.put("remove", true);
		if (_finalUpdate) m.put("finalUpdate", true);
		m.put("attributes", new LinkedHashMap<String, Object>(_attributes));
		return m;
	}

	public Object deepCopy(Object context) {
		try {
			ResourceObject ro = (ResourceObject) clone();
			ro._attributes = Application.copyAttributes(_attributes);
			return ro;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	// A copy with its own attribute map (values are shared).
	public Object clone() throws CloneNotSupportedException {
		ResourceObject ro = (ResourceObject) super.clone();
		ro._attributes = new Attributes<String, Object>(_attributes);
		return ro;
	}

	protected void xmlProps(Map<String, Object> p) {
		p.put("identity", _identity);
		p.put("uuid", _uuid);
		p.put("displayName", _displayName);
		p.put("objectType", _objectType);
		p.put("instance", _instance);
		if (_incomplete) p.put("incomplete", true);
		if (_incremental) p.put("incremental", true);
		if (_delete) p.put("delete", true);
		if (_remove) p.put("remove", true);
		if (_finalUpdate) p.put("finalUpdate", true);
		p.put("attributes", _attributes);
	}
}
