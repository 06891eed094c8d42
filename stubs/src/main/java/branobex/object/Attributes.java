// Stand-in for the host platform API class branobex.object.Attributes (a map with typed getters).
package branobex.object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Attributes<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public Attributes() {
	}

	public Attributes(Map<? extends K, ? extends V> map) {
		if (map != null) putAll(map);
	}

	public Map<K, V> getMap() { return this; }
	public List<K> getKeys() { return new ArrayList<K>(keySet()); }

	public String getString(String name) { return str(get(name)); }
	public boolean getBoolean(String name) { return bool(get(name), false); }
	public boolean getBoolean(String name, boolean dflt) { return bool(get(name), dflt); }
	public int getInt(String name) { return toInt(get(name), 0); }
	public int getInt(String name, int dflt) { return toInt(get(name), dflt); }
	public long getLong(String name) { return toLong(get(name), 0L); }
	public List getList(String name) { return list(get(name)); }
	public List<String> getStringList(String name) { return strings(get(name)); }
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMap(String name) { Object v = get(name); return (v instanceof Map) ? (Map<String, Object>) v : null; }

	// Typed conversions shared by the other host objects.
	static String str(Object v) {
		if (v == null) return null;
		if (v instanceof Collection || v instanceof Object[]) {
			StringBuilder sb = new StringBuilder();
			for (Object o : list(v)) { if (sb.length() > 0) sb.append(','); sb.append(o); }
			return sb.toString();
		}
		return v.toString();
	}

	static boolean bool(Object v, boolean dflt) {
		if (v == null) return dflt;
		if (v instanceof Boolean) return (Boolean) v;
		String s = v.toString().trim();
		return s.length() == 0 ? dflt : s.equalsIgnoreCase("true");
	}

	static int toInt(Object v, int dflt) {
		if (v instanceof Number) return ((Number) v).intValue();
		try { return (v == null) ? dflt : Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return dflt; }
	}

	static long toLong(Object v, long dflt) {
		if (v instanceof Number) return ((Number) v).longValue();
		try { return (v == null) ? dflt : Long.parseLong(v.toString().trim()); } catch (NumberFormatException e) { return dflt; }
	}

	// A collection as a list, a comma separated string as its trimmed parts, any other value as a one-element list.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static List list(Object v) {
		if (v == null) return null;
		if (v instanceof List) return (List) v;
		if (v instanceof Collection) return new ArrayList((Collection) v);
		if (v instanceof Object[]) return new ArrayList(Arrays.asList((Object[]) v));
		List l = new ArrayList();
		if (v instanceof String) {
			for (String s : ((String) v).split(",")) if (s.trim().length() > 0) l.add(s.trim());
		} else l.add(v);
		return l;
	}

	static List<String> strings(Object v) {
		List<?> l = list(v);
		if (l == null) return null;
		List<String> out = new ArrayList<String>();
		for (Object o : l) out.add(o == null ? null : o.toString());
		return out;
	}
}
