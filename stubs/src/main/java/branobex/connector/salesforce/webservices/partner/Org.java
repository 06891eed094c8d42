// Stand-in for the CRM organisation behind the partner web service: records in memory, loaded from
// and written back to org.json in the directory a file: URL names (trailing version segments are
// ignored; "defaults" gives the values a created record starts with). It answers a small SOQL
// subset: SELECT paths FROM type [WHERE a = 'v' | a != v | a IN ('x', ...) | a IN (SELECT ...),
// AND, OR, parentheses] [ORDER BY path [DESC]] [LIMIT n]. A path may go through relationships
// (Profile.UserLicense.Name: field ProfileId, then type Profile).
package branobex.connector.salesforce.webservices.partner;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.message.MessageElement;
import org.json.JSONArray;
import org.json.JSONObject;

class Org {
	private static final String NS = "urn:partner.soap.sforce.com";
	private static final Map<String, Org> OPEN = new HashMap<String, Org>();
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:('(?:\\\\.|[^'\\\\])*')|(!=|[(),=<>])|([A-Za-z_][A-Za-z0-9_.]*)|(-?\\d+(?:\\.\\d+)?))");

	private final File file;
	private final String url;
	private final JSONObject data;
	private final Map<String, List<SObject>> cursors = new HashMap<String, List<SObject>>();

	private Org(File file, String url) throws Exception {
		this.file = file;
		this.url = url;
		if (!file.isFile())
			throw new ApiFault("INVALID_URL: no org at " + url);
		this.data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Only file: URLs open an org here, each backed by an org.json file and shared per file path;
	 * the real partner service is reached over HTTPS.
	 */
	static synchronized Org open(URL url) throws Exception {
		if (!"file".equals(url.getProtocol()))
			throw new ApiFault("INVALID_URL: the stand-in serves file: URLs only, not " + url);
		String path = url.getPath();
		while (path.matches(".*/[0-9.]+/?") || path.endsWith("/"))
			path = path.replaceAll("/[0-9.]*/?$", "");
		File file = new File(path.isEmpty() ? "." : path, "org.json");
		Org org = OPEN.get(file.getAbsolutePath());
		if (org == null) {
			org = new Org(file, url.toString());
			OPEN.put(file.getAbsolutePath(), org);
		}
		return org;
	}

	// ---- calls ----

	synchronized LoginResult login(String username, String password) throws ApiFault {
		// Login here checks only the username, the active flag and a stored password, with no
		// security token. The session id is a random UUID and the server URL is the org's own URL,
		// whereas the real service returns its own session and endpoint.
		for (Object o : table("User")) {
			JSONObject user = (JSONObject) o;
			if (username != null && username.equalsIgnoreCase(user.optString("Username"))
					&& "true".equals(String.valueOf(user.opt("IsActive")))
					&& password != null && password.equals(data.optJSONObject("passwords").optString(user.getString("Id"), null)))
				return new LoginResult(UUID.randomUUID().toString(), url);
		}
		throw new ApiFault("INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
	}

	synchronized QueryResult query(String soql) throws ApiFault {
		Tokens t = new Tokens(soql);
		List<SObject> rows = select(t);
		if (t.peek() != null)
			throw new ApiFault("MALFORMED_QUERY: unexpected '" + t.peek() + "' in " + soql);
		String locator = UUID.randomUUID().toString();
		cursors.put(locator, rows);
		QueryResult page = queryMore(locator);
		return new QueryResult(page.isDone(), page.getQueryLocator(), page.getRecords(), rows.size());
	}

	synchronized QueryResult queryMore(String locator) throws ApiFault {
		List<SObject> rest = cursors.remove(locator);
		if (rest == null)
			throw new ApiFault("INVALID_QUERY_LOCATOR: invalid query locator");
		// Pages hold the org's batchSize, or 200 records here, while the real query call defaults
		// to batches of 500.
		int batch = data.optInt("batchSize", 200);
		List<SObject> page = new ArrayList<SObject>(rest.subList(0, Math.min(batch, rest.size())));
		boolean done = rest.size() <= batch;
		if (!done)
			cursors.put(locator, new ArrayList<SObject>(rest.subList(batch, rest.size())));
		return new QueryResult(done, done ? null : locator, page.toArray(new SObject[page.size()]), page.size());
	}

	synchronized SObject[] retrieve(String fieldList, String type, String[] ids) throws ApiFault {
		String t = tableName(type);
		List<String[]> paths = new ArrayList<String[]>();
		for (String f : fieldList.split(","))
			paths.add(path(t, f.trim()));
		List<SObject> out = new ArrayList<SObject>();
		for (String id : ids) {
			JSONObject rec = find(t, id);
			if (rec != null)
				out.add(toSObject(t, rec, paths));
		}
		return out.toArray(new SObject[out.size()]);
	}

	synchronized SaveResult[] save(SObject[] objects, boolean create) throws ApiFault {
		SaveResult[] results = new SaveResult[objects.length];
		for (int i = 0; i < objects.length; i++) {
			try {
				results[i] = new SaveResult(create ? insert(objects[i]) : update(objects[i]), null);
			} catch (ApiFault e) {
				results[i] = new SaveResult(null, new Error[] { new Error(e.getFaultString()) });
			}
		}
		write();
		return results;
	}

	synchronized DeleteResult[] delete(String[] ids) throws ApiFault {
		DeleteResult[] results = new DeleteResult[ids.length];
		for (int i = 0; i < ids.length; i++) {
			boolean found = false;
			for (String t : data.getJSONObject("records").keySet()) {
				JSONArray recs = table(t);
				for (int j = 0; j < recs.length(); j++)
					if (ids[i] != null && ids[i].equals(recs.getJSONObject(j).optString("Id"))) {
						recs.remove(j);
						found = true;
						break;
					}
			}
			results[i] = found ? new DeleteResult(ids[i], null)
					: new DeleteResult(null, new Error[] { new Error("ENTITY_IS_DELETED: entity is deleted") });
		}
		write();
		return results;
	}

	synchronized DescribeSObjectResult describe(String type) throws ApiFault {
		// Describe gives field names only; the real describeSObject result also carries types,
		// labels, lengths and other field properties.
		JSONArray names = fields(tableName(type));
		Field[] fields = new Field[names.length()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = new Field(names.getString(i));
		return new DescribeSObjectResult(fields);
	}

	synchronized void setPassword(String userId, String password) throws ApiFault {
		if (find("User", userId) == null)
			throw new ApiFault("INVALID_CROSS_REFERENCE_KEY: invalid cross reference id " + userId);
		data.getJSONObject("passwords").put(userId, password);
		write();
	}

	// ---- writes ----

	private String insert(SObject o) throws ApiFault {
		String t = tableName(o.getType());
		JSONObject rec = new JSONObject();
		JSONObject defaults = data.has("defaults") ? data.getJSONObject("defaults").optJSONObject(t) : null;
		for (String k : defaults == null ? Collections.<String>emptySet() : defaults.keySet())
			rec.put(k, defaults.get(k));
		apply(t, rec, o);
		// Only Username is required for a User here; the real service also requires fields such as
		// LastName, Email and Alias.
		if ("User".equals(t)) {
			String name = rec.optString("Username", null);
			if (name == null)
				throw new ApiFault("REQUIRED_FIELD_MISSING: Required fields are missing: [Username]");
			// Username uniqueness is checked only within this org, whereas the real service
			// rejects a username taken in any org, as its message says.
			for (Object u : table("User"))
				if (name.equalsIgnoreCase(((JSONObject) u).optString("Username")))
					throw new ApiFault("DUPLICATE_USERNAME: Duplicate Username. The username already exists in this or another Salesforce organization");
		}
		String id = newId(t);
		rec.put("Id", id);
		table(t).put(rec);
		if ("User".equals(t) && data.getJSONObject("records").has("UserLogin"))
			table("UserLogin").put(new JSONObject().put("Id", newId("UserLogin")).put("UserId", id).put("IsFrozen", "false"));
		return id;
	}

	private String update(SObject o) throws ApiFault {
		String t = tableName(o.getType());
		JSONObject rec = find(t, o.getId());
		if (rec == null)
			throw new ApiFault("INVALID_ID_FIELD: no " + t + " with id " + o.getId());
		apply(t, rec, o);
		return o.getId();
	}

	private void apply(String t, JSONObject rec, SObject o) throws ApiFault {
		if (o.get_any() != null)
			for (MessageElement e : o.get_any()) {
				if (e == null || "Id".equalsIgnoreCase(e.getName()))
					continue;
				String f = field(t, e.getName());
				String v = e.getValue();
				if (v == null)
					rec.remove(f);
				else
					rec.put(f, v);
			}
		if (o.getFieldsToNull() != null)
			for (String n : o.getFieldsToNull())
				rec.remove(field(t, n));
	}

	private String newId(String t) {
		int n = data.optInt("nextId", 1);
		data.put("nextId", n + 1);
		String prefix = table(t).length() > 0 ? table(t).getJSONObject(0).optString("Id", t) : t;
		// Ids are three upper-case characters, taken from the table's first id or the type name,
		// followed by a 12-digit counter shared by all types. A first User in an empty table with
		// no nextId gives USE000000000001. Real ids are base-62 and also come in an 18-character
		// form.
		return (prefix + "000").substring(0, 3).toUpperCase() + String.format("%012d", n);
	}

	private void write() throws ApiFault {
		try {
			Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new ApiFault("UNKNOWN_EXCEPTION: cannot save the org: " + e);
		}
	}

	// ---- SOQL ----

	private List<SObject> select(Tokens t) throws ApiFault {
		t.expect("SELECT");
		List<String> names = new ArrayList<String>();
		do {
			names.add(t.next());
		} while (t.accept(","));
		t.expect("FROM");
		String table = tableName(t.next());
		List<String[]> paths = new ArrayList<String[]>();
		for (String n : names)
			paths.add(path(table, n));
		Cond where = t.accept("WHERE") ? or(t, table) : null;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Object o : table(table))
			if (where == null || where.test((JSONObject) o))
				rows.add((JSONObject) o);
		if (t.accept("ORDER")) {
			t.expect("BY");
			final String[] by = path(table, t.next());
			final String tab = table;
			final int sign = t.accept("DESC") ? -1 : 1;
			t.accept("ASC");
			final Map<JSONObject, String> keys = new IdentityHashMap<JSONObject, String>();
			for (JSONObject rec : rows)
				keys.put(rec, value(tab, rec, by));
			// ORDER BY compares values as text, ignoring case, so numbers sort as strings ("10"
			// before "9"). SOQL instead sorts by the field's type.
			Collections.sort(rows, (a, b) -> {
				String x = keys.get(a), y = keys.get(b);
				return sign * (x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareToIgnoreCase(y));
			});
		}
		if (t.accept("LIMIT")) {
			int n = Integer.parseInt(t.next());
			if (rows.size() > n)
				rows = rows.subList(0, n);
		}
		List<SObject> out = new ArrayList<SObject>();
		for (JSONObject rec : rows)
			out.add(toSObject(table, rec, paths));
		return out;
	}

	private interface Cond {
		boolean test(JSONObject rec) throws ApiFault;
	}

	private Cond or(Tokens t, String table) throws ApiFault {
		Cond left = and(t, table);
		while (t.accept("OR")) {
			Cond l = left, r = and(t, table);
			left = rec -> l.test(rec) || r.test(rec);
		}
		return left;
	}

	private Cond and(Tokens t, String table) throws ApiFault {
		Cond left = factor(t, table);
		while (t.accept("AND")) {
			Cond l = left, r = factor(t, table);
			left = rec -> l.test(rec) && r.test(rec);
		}
		return left;
	}

	private Cond factor(Tokens t, String table) throws ApiFault {
		if (t.accept("(")) {
			Cond c = or(t, table);
			t.expect(")");
			return c;
		}
		final String[] p = path(table, t.next());
		if (t.accept("IN")) {
			t.expect("(");
			final Set<String> values = new HashSet<String>();
			if ("SELECT".equalsIgnoreCase(t.peek())) {
				for (SObject o : select(t))
					values.add(o.get_any()[0].getValue());
			} else {
				do {
					values.add(literal(t.next()));
				} while (t.accept(","));
			}
			t.expect(")");
			return rec -> {
				String v = value(table, rec, p);
				for (String x : values)
					if (x != null && x.equalsIgnoreCase(v))
						return true;
				return false;
			};
		}
		String op = t.next();
		// Only = and != are served; SOQL also offers <, >, <=, >=, LIKE, NOT IN, INCLUDES and
		// EXCLUDES. The tokenizer reads < and >, but they stop here.
		if (!"=".equals(op) && !"!=".equals(op))
			throw new ApiFault("INVALID_QUERY_FILTER_OPERATOR: operator '" + op + "' is not served here");
		final String lit = literal(t.next());
		final boolean eq = "=".equals(op);
		return rec -> {
			String v = value(table, rec, p);
			return eq == (lit == null ? v == null : lit.equalsIgnoreCase(v));
		};
	}

	private static String literal(String token) {
		if (token.startsWith("'"))
			return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
		return "null".equalsIgnoreCase(token) ? null : token;
	}

	/** The path's segments, without a leading type name; checks that each field exists. */
	private String[] path(String table, String name) throws ApiFault {
		String[] p = name.split("\\.");
		if (p.length > 1 && p[0].equalsIgnoreCase(table)) {
			String[] q = new String[p.length - 1];
			System.arraycopy(p, 1, q, 0, q.length);
			p = q;
		}
		String t = table;
		for (int i = 0; i < p.length; i++) {
			if (i < p.length - 1) {
				field(t, p[i] + "Id");
				t = tableName(p[i]);
			} else {
				p[i] = field(t, p[i]);
			}
		}
		return p;
	}

	private String value(String table, JSONObject rec, String[] p) throws ApiFault {
		for (int i = 0; i < p.length - 1 && rec != null; i++) {
			rec = find(tableName(p[i]), rec.optString(field(table, p[i] + "Id"), null));
			table = tableName(p[i]);
		}
		Object v = rec == null ? null : rec.opt(p[p.length - 1]);
		return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
	}

	private SObject toSObject(String table, JSONObject rec, List<String[]> paths) throws ApiFault {
		SObject o = new SObject();
		o.setType(table);
		o.setId(rec.optString("Id", null));
		List<MessageElement> any = elements(table, rec, paths, false);
		o.set_any(any.toArray(new MessageElement[any.size()]));
		return o;
	}

	/** Fields as elements in the order asked; fields of one relationship go into one element. */
	private List<MessageElement> elements(String table, JSONObject rec, List<String[]> paths, boolean nested) throws ApiFault {
		Map<String, List<String[]>> groups = new LinkedHashMap<String, List<String[]>>();
		List<MessageElement> out = new ArrayList<MessageElement>();
		if (nested) {
			out.add(text("type", table));
			boolean withId = false;
			for (String[] p : paths)
				withId |= p.length == 1 && "Id".equals(p[0]);
			out.add(text("Id", withId ? rec.optString("Id", null) : null));
		}
		for (String[] p : paths) {
			String key = p.length == 1 ? "." + p[0] : p[0];
			if (!groups.containsKey(key))
				groups.put(key, new ArrayList<String[]>());
			String[] rest = new String[p.length - 1];
			System.arraycopy(p, 1, rest, 0, rest.length);
			groups.get(key).add(rest);
		}
		for (Map.Entry<String, List<String[]>> g : groups.entrySet()) {
			String key = g.getKey();
			if (key.startsWith(".")) {
				if (!(nested && "Id".equals(key.substring(1))))
					out.add(text(key.substring(1), value(table, rec, new String[] { key.substring(1) })));
				continue;
			}
			MessageElement rel = new MessageElement(NS, key);
			String t = tableName(key);
			JSONObject related = find(t, rec.optString(field(table, key + "Id"), null));
			if (related != null)
				for (MessageElement e : elements(t, related, g.getValue(), true))
					add(rel, e);
			out.add(rel);
		}
		return out;
	}

	private static MessageElement text(String name, String value) throws ApiFault {
		MessageElement e = new MessageElement(NS, name);
		try {
			if (value != null)
				e.addTextNode(value);
		} catch (Exception x) {
			throw new ApiFault("UNKNOWN_EXCEPTION: " + x);
		}
		return e;
	}

	private static void add(MessageElement parent, MessageElement child) throws ApiFault {
		try {
			parent.addChild(child);
		} catch (Exception x) {
			throw new ApiFault("UNKNOWN_EXCEPTION: " + x);
		}
	}

	// ---- tables ----

	private String tableName(String type) throws ApiFault {
		if (type != null) {
			// Role is taken as UserRole here, while the real API knows that type only as UserRole.
			if ("Role".equalsIgnoreCase(type))
				type = "UserRole";
			for (String t : data.getJSONObject("records").keySet())
				if (t.equalsIgnoreCase(type))
					return t;
		}
		throw new ApiFault("INVALID_TYPE: sObject type '" + type + "' is not supported.");
	}

	private JSONArray table(String t) {
		return data.getJSONObject("records").getJSONArray(t);
	}

	private JSONArray fields(String t) {
		return data.getJSONObject("fields").getJSONArray(t);
	}

	private String field(String t, String name) throws ApiFault {
		for (Object f : fields(t))
			if (((String) f).equalsIgnoreCase(name))
				return (String) f;
		throw new ApiFault("INVALID_FIELD: No such column '" + name + "' on entity '" + t + "'.");
	}

	private JSONObject find(String t, String id) {
		if (id != null)
			for (Object o : table(t))
				if (id.equals(((JSONObject) o).optString("Id")))
					return (JSONObject) o;
		return null;
	}

	private static class Tokens {
		private final List<String> tokens = new ArrayList<String>();
		private int pos;

		Tokens(String s) throws ApiFault {
			Matcher m = TOKEN.matcher(s);
			int at = 0;
			while (!s.substring(at).trim().isEmpty()) {
				m.region(at, s.length());
				if (!m.lookingAt())
					throw new ApiFault("MALFORMED_QUERY: cannot read '" + s.substring(at).trim() + "'");
				for (int g = 1; g <= 4; g++)
					if (m.group(g) != null)
						tokens.add(m.group(g));
				at = m.end();
			}
		}

		String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		String next() throws ApiFault {
			if (pos >= tokens.size())
				throw new ApiFault("MALFORMED_QUERY: unexpected end of query");
			return tokens.get(pos++);
		}

		boolean accept(String s) {
			if (s.equalsIgnoreCase(peek())) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(String s) throws ApiFault {
			if (!accept(s))
				throw new ApiFault("MALFORMED_QUERY: expected " + s + " at '" + peek() + "'");
		}
	}
}
