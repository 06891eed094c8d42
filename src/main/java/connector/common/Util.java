package connector.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by the connectors: emptiness checks, conversions between objects,
 * strings, numbers and lists, CSV handling and SQL quoting.
 */
public class Util {

	/**
	 * Returns true if the string is null or has a length of 0.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(Iterator it) {
		return it == null || !it.hasNext();
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isNotNullOrEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Returns true if the string is null or holds only whitespace.
	 */
	public static boolean isNothing(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Returns the trimmed string, or null when it is null or holds only whitespace.
	 */
	public static String getString(String s) {
		return isNothing(s) ? null : s.trim();
	}

	public static int size(Collection c) {
		return c == null ? 0 : c.size();
	}

	/**
	 * Converts an object into a string; null stays null.
	 */
	public static String otos(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * Converts a string into an int. A null, empty or non-numeric string gives 0.
	 */
	public static int atoi(String s) {
		if (isNothing(s)) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Converts an object into an int: numbers by their value, anything else through atoi.
	 */
	public static int otoi(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return atoi(otos(o));
	}

	public static String itoa(int i) {
		return Integer.toString(i);
	}

	/**
	 * Returns true only for the text "true", in any case and ignoring surrounding whitespace.
	 */
	public static boolean atob(String s) {
		return s != null && "true".equalsIgnoreCase(s.trim());
	}

	/**
	 * Converts an object into a boolean: a Boolean by its value, anything else through atob.
	 */
	public static boolean otob(Object o) {
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		return atob(otos(o));
	}

	public static boolean isBooleanOrNumberOrList(Object o) {
		return o instanceof Boolean || o instanceof Number || o instanceof List;
	}

	/**
	 * Returns the object as a list: a list as it is, another collection or an array copied, and a
	 * single value wrapped in a new list. Null stays null.
	 */
	public static List asList(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof List) {
			return (List) o;
		}
		if (o instanceof Collection) {
			return new ArrayList((Collection) o);
		}
		if (o instanceof Object[]) {
			return new ArrayList(Arrays.asList((Object[]) o));
		}
		List list = new ArrayList();
		list.add(o);
		return list;
	}

	/**
	 * Converts an object into a list like asList, except that a string is read as CSV.
	 */
	public static List<String> otol(Object o) {
		if (o instanceof String) {
			return csvToList((String) o);
		}
		return asList(o);
	}

	/**
	 * Splits a comma separated string into its trimmed, non-empty values. A null string gives an
	 * empty list.
	 */
	public static List<String> csvToList(String src) {
		return convertStringToList(src, ",");
	}

	/**
	 * Splits the string on the literal delimiter into trimmed, non-empty values.
	 */
	public static List<String> convertStringToList(String stringValue, String delimiter) {
		List<String> list = new ArrayList<String>();
		if (stringValue != null) {
			int start = 0;
			int end;
			while ((end = stringValue.indexOf(delimiter, start)) != -1) {
				addTrimmed(list, stringValue.substring(start, end));
				start = end + delimiter.length();
			}
			addTrimmed(list, stringValue.substring(start));
		}
		return list;
	}

	private static void addTrimmed(List<String> list, String value) {
		String trimmed = value.trim();
		if (trimmed.length() > 0) {
			list.add(trimmed);
		}
	}

	public static Set<String> convertStringToSet(String stringValue, String delimiter) {
		return new LinkedHashSet<String>(convertStringToList(stringValue, delimiter));
	}

	public static String listToCsv(List list) {
		return listToCsv(list, false);
	}

	public static String listToCsv(List list, boolean filterEmpty) {
		return listToQuotedCsv(list, null, filterEmpty);
	}

	public static String setToCsv(Set set) {
		return set == null ? null : listToCsv(new ArrayList(set));
	}

	public static String listToQuotedCsv(List list, Character quoteChar, boolean filterEmpty) {
		return listToQuotedCsv(list, quoteChar, filterEmpty, false);
	}

	public static String listToQuotedCsv(List list, Character quoteChar, boolean filterEmpty, boolean conditionallyQuote) {
		return listToQuotedCsv(list, quoteChar, filterEmpty, conditionallyQuote, false);
	}

	/**
	 * Joins the values with commas. With a quote character each value is quoted (only the values
	 * holding that character when conditionallyQuote), doubling quote characters inside it.
	 * filterEmpty leaves out null and empty values; conditionallyAddSpace puts a space after each
	 * comma. A null list gives null.
	 */
	public static String listToQuotedCsv(List list, Character quoteChar, boolean filterEmpty, boolean conditionallyQuote,
			boolean conditionallyAddSpace) {
		if (list == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		for (Object o : list) {
			String value = otos(o);
			if (filterEmpty && isEmpty(value)) {
				continue;
			}
			if (b.length() > 0) {
				b.append(conditionallyAddSpace ? ", " : ",");
			}
			if (value == null) {
				continue;
			}
			if (quoteChar != null && (!conditionallyQuote || value.indexOf(quoteChar.charValue()) != -1)) {
				String q = quoteChar.toString();
				b.append(q).append(value.replace(q, q + q)).append(q);
			} else {
				b.append(value);
			}
		}
		return b.toString();
	}

	/**
	 * Lets a possibly null collection be used in a for-each loop.
	 */
	public static <T> Iterable<T> iterate(Collection<T> c) {
		return c == null ? Collections.<T>emptyList() : c;
	}

	public static <T> Iterable<T> safeIterable(Iterable<T> it) {
		return it == null ? Collections.<T>emptyList() : it;
	}

	public static Object getValueFromMap(Map attrs, String name) {
		return attrs == null ? null : attrs.get(name);
	}

	public static String replaceCharacter(String charToReplace, String stringToReplace, String stringToBeReplaced) {
		if (stringToBeReplaced == null || isEmpty(charToReplace)) {
			return stringToBeReplaced;
		}
		return stringToBeReplaced.replace(charToReplace, stringToReplace);
	}

	public static String stackToString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Quotes a SQL Server object name in brackets, doubling any closing bracket inside it:
	 * my]db becomes [my]]db].
	 */
	public static String quoteNameSQLObject(String name) {
		return name == null ? null : "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * Doubles single quotes so the password can stand between quotes in a SQL statement.
	 */
	public static String quoteSQLPassword(String password) {
		return password == null ? null : password.replace("'", "''");
	}

	/**
	 * Returns the payload as JSON text: a string as it is, anything else rendered by JsonUtil.
	 * Null stays null.
	 */
	public static String preparePayloadJson(Object payload) throws Exception {
		return JsonUtil.render(payload);
	}
}
