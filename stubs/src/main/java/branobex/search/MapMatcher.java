// Stand-in for the host platform API class branobex.search.MapMatcher (evaluates a Filter against a map).
package branobex.search;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import branobex.object.Filter;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.tools.GeneralException;

public class MapMatcher {

	protected Filter _filter;

	public MapMatcher(Filter filter) {
		_filter = filter;
	}

	public boolean matches(Map<String, Object> map) throws GeneralException {
		return matches(_filter, new ValueSource() {
			public Object get(String property) { return lookup(map, property); }
		});
	}

	interface ValueSource {
		Object get(String property);
	}

	// The value of a property; a dotted name not found as such is followed through nested maps.
	@SuppressWarnings("unchecked")
	static Object lookup(Map<String, Object> map, String property) {
		if (map == null || property == null) return null;
		if (map.containsKey(property)) return map.get(property);
		int dot = property.indexOf('.');
		if (dot > 0 && map.get(property.substring(0, dot)) instanceof Map)
			return lookup((Map<String, Object>) map.get(property.substring(0, dot)), property.substring(dot + 1));
		return null;
	}

	boolean matches(Filter f, ValueSource src) throws GeneralException {
		if (f == null) return true;
		if (f instanceof CompositeFilter) {
			CompositeFilter c = (CompositeFilter) f;
			switch (c.getOperation()) {
			case AND:
				for (Filter k : c.getChildren()) if (!matches(k, src)) return false;
				return true;
			case OR:
				for (Filter k : c.getChildren()) if (matches(k, src)) return true;
				return false;
			case NOT:
				return c.getChildren().isEmpty() || !matches(c.getChildren().get(0), src);
			default:
				throw new GeneralException("Unknown composite operation " + c.getOperation());
			}
		}
		LeafFilter l = (LeafFilter) f;
		Object actual = src.get(l.getProperty());
		Object expected = l.getValue();
		boolean ic = l.isIgnoreCase();
		switch (l.getOperation()) {
		case EQ: return any(actual, expected, 0, ic);
		case NE: return !any(actual, expected, 0, ic);
		case LT: return any(actual, expected, -2, ic);
		case GT: return any(actual, expected, 2, ic);
		case LE: return any(actual, expected, -1, ic);
		case GE: return any(actual, expected, 1, ic);
		case IS_NULL: return isNull(actual);
		case NOT_NULL: return !isNull(actual);
		case IN:
			for (Object e : values(expected)) if (any(actual, e, 0, ic)) return true;
			return false;
		case CONTAINS_ALL:
			for (Object e : values(expected)) if (!any(actual, e, 0, ic)) return false;
			return true;
		case LIKE:
			if (actual instanceof Collection) {
				for (Object a : (Collection<?>) actual) if (like(a, expected, l.getMatchMode(), ic)) return true;
				return false;
			}
			return like(actual, expected, l.getMatchMode(), ic);
		default:
			throw new GeneralException("Unknown leaf operation " + l.getOperation());
		}
	}

	static boolean isNull(Object v) {
		return v == null || (v instanceof String && ((String) v).length() == 0) || (v instanceof Collection && ((Collection<?>) v).isEmpty());
	}

	static List<?> values(Object v) {
		return (v instanceof List) ? (List<?>) v : java.util.Collections.singletonList(v);
	}

	// Whether the value (or one element of a multi-valued one) relates to the expected one as asked:
	// 0 equal, -2 less, 2 greater, -1 less or equal, 1 greater or equal.
	static boolean any(Object actual, Object expected, int rel, boolean ignoreCase) {
		if (actual instanceof Collection) {
			for (Object a : (Collection<?>) actual) if (any(a, expected, rel, ignoreCase)) return true;
			return false;
		}
		if (actual == null || expected == null) return rel == 0 && actual == expected;
		int c = compare(actual, expected, ignoreCase);
		switch (rel) {
		case 0: return c == 0;
		case -2: return c < 0;
		case 2: return c > 0;
		case -1: return c <= 0;
		default: return c >= 0;
		}
	}

	// Numbers compare by value, dates by time, anything else by its text.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b, boolean ignoreCase) {
		Double na = number(a), nb = number(b);
		if (na != null && nb != null && (a instanceof Number || b instanceof Number)) return na.compareTo(nb);
		if (a instanceof Boolean || b instanceof Boolean)
			return Boolean.valueOf(a.toString().trim()).compareTo(Boolean.valueOf(b.toString().trim()));
		if (a.getClass() == b.getClass() && a instanceof Comparable && !(a instanceof String)) return ((Comparable) a).compareTo(b);
		String sa = a.toString(), sb = b.toString();
		return ignoreCase ? sa.compareToIgnoreCase(sb) : sa.compareTo(sb);
	}

	static Double number(Object o) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		if (o instanceof java.util.Date) return (double) ((java.util.Date) o).getTime();
		try { return Double.valueOf(o.toString().trim()); } catch (NumberFormatException e) { return null; }
	}

	static boolean like(Object actual, Object expected, Filter.MatchMode mode, boolean ignoreCase) {
		if (actual == null || expected == null) return false;
		String a = actual.toString(), e = expected.toString();
		if (ignoreCase) { a = a.toLowerCase(); e = e.toLowerCase(); }
		if (mode == null) mode = Filter.MatchMode.ANYWHERE;
		switch (mode) {
		case START: return a.startsWith(e);
		case END: return a.endsWith(e);
		case EXACT: return a.equals(e);
		default: return a.contains(e);
		}
	}
}
