// Stand-in for the host platform API class branobex.api.BranoBexContext: an in-memory object store that runs BeanShell rules.
package branobex.api;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.TargetError;

import branobex.object.BranoBexObject;
import branobex.object.Configuration;
import branobex.object.QueryOptions;
import branobex.object.Rule;
import branobex.search.MapMatcher;
import branobex.tools.GeneralException;

public class BranoBexContext {

	private final Map<Class<?>, Map<String, Object>> _objects = new LinkedHashMap<Class<?>, Map<String, Object>>();
	private Configuration _configuration = new Configuration();

	public BranoBexContext getContext() {
		return this;
	}

	public synchronized void saveObject(Object obj) throws GeneralException {
		if (obj == null) return;
		if (obj instanceof Configuration) {
			_configuration = (Configuration) obj;
			return;
		}
		String key = null;
		if (obj instanceof BranoBexObject) {
			BranoBexObject bo = (BranoBexObject) obj;
			key = bo.getName() != null ? bo.getName() : bo.getId();
		}
		if (key == null) key = String.valueOf(System.identityHashCode(obj));
		Map<String, Object> byName = _objects.get(obj.getClass());
		if (byName == null) _objects.put(obj.getClass(), byName = new LinkedHashMap<String, Object>());
		byName.put(key, obj);
	}

	// Objects are stored when saved; there is nothing to commit.
	public void commitTransaction() throws GeneralException {
	}

	public synchronized <T> T getObject(Class<T> cls, String nameOrId) throws GeneralException {
		T obj = getObjectByName(cls, nameOrId);
		if (obj == null && nameOrId != null) {
			for (T o : getObjects(cls))
				if (o instanceof BranoBexObject && nameOrId.equals(((BranoBexObject) o).getId())) return o;
		}
		return obj;
	}

	public synchronized <T> T getObjectByName(Class<T> cls, String name) throws GeneralException {
		if (name == null) return null;
		for (Map.Entry<Class<?>, Map<String, Object>> e : _objects.entrySet())
			if (cls.isAssignableFrom(e.getKey()) && e.getValue().containsKey(name)) return cls.cast(e.getValue().get(name));
		return null;
	}

	public synchronized <T> List<T> getObjects(Class<T> cls) throws GeneralException {
		List<T> list = new ArrayList<T>();
		for (Map.Entry<Class<?>, Map<String, Object>> e : _objects.entrySet())
			if (cls.isAssignableFrom(e.getKey()))
				for (Object o : e.getValue().values()) list.add(cls.cast(o));
		return list;
	}

	public synchronized <T> List<T> getObjects(Class<T> cls, QueryOptions ops) throws GeneralException {
		List<T> list = new ArrayList<T>();
		for (T o : getObjects(cls)) {
			boolean match = true;
			// Only the filters are applied, checked in memory against each object's getters; a
			// later filter is skipped once one fails. Any ordering or result limit the host
			// platform's query options carry is ignored by this stub.
			for (int i = 0; ops != null && match && i < ops.getFilters().size(); i++)
				match = new MapMatcher(ops.getFilters().get(i)).matches(properties(o));
			if (match) list.add(o);
		}
		return list;
	}

	private static Map<String, Object> properties(Object obj) {
		return new AbstractMap<String, Object>() {
			public Set<Map.Entry<String, Object>> entrySet() { return Collections.emptySet(); }
			public boolean containsKey(Object key) { return true; }
			public Object get(Object key) {
				String path = (String) key;
				if (path.startsWith(obj.getClass().getSimpleName() + ".")) path = path.substring(obj.getClass().getSimpleName().length() + 1);
				Object v = obj;
				for (String p : path.split("\\.")) {
					if (v == null) return null;
					v = (v instanceof Map) ? ((Map<?, ?>) v).get(p) : getter(v, p);
				}
				return v;
			}
		};
	}

	private static Object getter(Object obj, String property) {
		String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				return obj.getClass().getMethod(prefix + name).invoke(obj);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Could not read " + property + " of " + obj, e);
			}
		}
		return null;
	}

	public Configuration getConfiguration() throws GeneralException {
		return _configuration;
	}

	// The stand-in stores no secret encrypted, so a value comes back unchanged.
	public String decrypt(String value) throws GeneralException {
		return value;
	}

	public Object runRule(Rule rule, Map<String, Object> args) throws GeneralException {
		if (rule == null) throw new GeneralException("No rule to run");
		try {
			Interpreter bsh = new Interpreter();
			if (args != null)
				for (Map.Entry<String, Object> e : args.entrySet()) bsh.set(e.getKey(), e.getValue());
			bsh.set("context", this);
			return bsh.eval(rule.getSource() != null ? rule.getSource() : "");
		} catch (TargetError e) {
			throw new GeneralException("Rule " + rule.getName() + " failed: " + e.getTarget(), e.getTarget());
		} catch (EvalError e) {
			throw new GeneralException("Rule " + rule.getName() + " failed: " + e.getMessage(), e);
		}
	}
}
