// Stand-in for the HR suite's web services on loopback (JDK HttpServer): the OAuth endpoints
// (/oauth/idp, /oauth/token), the OData v2 calls the connector makes (User, TimeZone, EmpEmployment
// with its $filter, the FO and Country lists, picklist options, upsert of PerEmail, PerPhone and
// User; the delta queries of User, EmpEmployment and EmpJob, answered from each record's
// last_modified_on, which an upsert sets on the employee) and the SFAPI calls the SFAPIServiceStub
// stand-in carries (login, session, logout, query and queryMore of CompoundEmployee, with its
// start_date term). The company lives in memory, loaded from and written back to a JSON file; its
// "serverDate" is the date the service reports as today (and the time written records get).
// Start: java -cp security.jar com.successfactors.sfapi.server.StandInServer PORT COMPANY.json
package com.successfactors.sfapi.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	private final Path file;
	private final JSONObject data;
	private final HttpServer server;
	private final Set<String> tokens = new HashSet<String>();
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, List<String>> cursors = new HashMap<String, List<String>>();

	public StandInServer(int port, Path file) throws Exception {
		this.file = file;
		this.data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StandInServer s = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("HR suite stand-in on 127.0.0.1:" + s.getPort());
	}

	private synchronized void handle(HttpExchange ex) {
		int status = 200;
		String body;
		String type = "application/json";
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
			String query = ex.getRequestURI().getRawQuery();
			String request = read(ex.getRequestBody());
			if (path.equals("/oauth/idp")) {
				Map<String, String> f = form(request);
				if (!data.getString("clientId").equals(f.get("client_id")) || !data.getString("privateKey").equals(f.get("private_key")))
					throw new Fault(400, "{\"error\": \"invalid_client\"}");
				// The real endpoint returns a signed SAML assertion. Here the private key is only
				// compared as text, and the assertion is just Base64 of user_id|client_id, which
				// /oauth/token decodes and checks.
				body = Base64.getEncoder().encodeToString((f.get("user_id") + "|" + f.get("client_id")).getBytes(StandardCharsets.UTF_8));
				type = "text/plain";
			} else if (path.equals("/oauth/token")) {
				Map<String, String> f = form(request);
				String assertion = new String(Base64.getDecoder().decode(String.valueOf(f.get("assertion"))), StandardCharsets.UTF_8);
				if (!data.getString("companyId").equals(f.get("company_id")) || !assertion.equals(f.get("user_id") + "|" + f.get("client_id")))
					throw new Fault(400, "{\"error\": \"invalid_grant\"}");
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				// No expires_in is returned, and tokens stay valid until the server stops, unlike
				// the real token endpoint, whose tokens expire.
				body = new JSONObject().put("access_token", token).put("token_type", "Bearer").toString();
			} else if (path.startsWith("/sfapi/")) {
				body = sfapi(new JSONObject(request)).toString();
			} else if (path.startsWith("/odata/v2/")) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))
					throw new Fault(401, "{\"error\": {\"code\": \"UNAUTHORIZED\"}}");
				String entity = URLDecoder.decode(path.substring("/odata/v2/".length()), "UTF-8");
				if (entity.equals("TimeZone")) {
					type = "application/atom+xml";
					body = "<feed><title>TimeZone</title><updated>" + data.getString("serverDate") + "T00:00:00Z</updated></feed>";
				} else if (entity.equals("upsert")) {
					body = upsert(new JSONObject(request)).toString();
				} else {
					// Query options other than $filter, fromDate and toDate are not read, so no
					// $select, $expand or $top applies. Every result comes in one array, without
					// the __next link the real service uses for paging.
					body = odata(entity, params(query)).toString();
				}
			} else {
				throw new Fault(404, "{\"error\": \"no such path " + path + "\"}");
			}
		} catch (Fault f) {
			status = f.status;
			body = f.getMessage();
		} catch (Exception e) {
			status = 500;
			body = new JSONObject().put("error", String.valueOf(e)).toString();
		}
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	private static class Fault extends Exception {
		final int status;

		Fault(int status, String body) {
			super(body);
			this.status = status;
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toString("UTF-8");
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : body.split("&"))
			if (kv.contains("="))
				m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	private static Map<String, String> params(String query) throws Exception {
		return query == null ? new HashMap<String, String>() : form(query);
	}

	private void save() throws Exception {
		Files.write(file, data.toString(1).getBytes(StandardCharsets.UTF_8));
	}

	private List<JSONObject> employees() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray("employees"))
			list.add((JSONObject) o);
		return list;
	}

	// ---- OData ----

	private JSONObject odata(String entity, Map<String, String> p) throws Exception {
		Matcher user = Pattern.compile("User\\('(.*)'\\)").matcher(entity);
		if (user.matches()) {
			String id = user.group(1);
			boolean known = data.getJSONObject("apiUsers").has(id);
			for (JSONObject e : employees())
				known |= id.equals(e.getString("userId"));
			if (!known)
				throw new Fault(404, "{\"error\": {\"code\": \"COE_RECORD_NOT_FOUND\", \"message\": \"User " + id + " not found\"}}");
			// Only the userId comes back, where the real User entity carries all its properties.
			return new JSONObject().put("d", new JSONObject().put("userId", id));
		}
		Matcher picklist = Pattern.compile("Picklist\\('(.*)'\\)/picklistOptions").matcher(entity);
		JSONArray results = new JSONArray();
		if (picklist.matches()) {
			for (Object o : data.getJSONObject("picklists").optJSONArray(picklist.group(1)) == null ? new JSONArray() : data.getJSONObject("picklists").getJSONArray(picklist.group(1))) {
				JSONObject opt = (JSONObject) o;
				JSONObject label = new JSONObject().put("id", opt.getString("id")).put("label", opt.getString("label")).put("locale", "en_US");
				results.put(new JSONObject().put("externalCode", opt.getString("externalCode"))
						.put("picklistLabels", new JSONObject().put("results", new JSONArray().put(label))));
			}
		} else if (entity.matches("User|EmpJob") || entity.equals("EmpEmployment") && p.getOrDefault("$filter", "").startsWith("lastModified")) {
			for (JSONObject e : employees())
				for (Object r : entity.equals("User") ? new JSONArray().put(e) : entity.equals("EmpJob") ? e.getJSONArray("jobs")
						: new JSONArray().put(e.getJSONObject("employment")))
					if (modified(((JSONObject) r).optString("last_modified_on"), p.getOrDefault("$filter", "")))
						results.put(new JSONObject().put("userId", e.getString("userId")).put("lastModifiedWithTZ", ((JSONObject) r).getString("last_modified_on")));
		} else if (entity.equals("EmpEmployment")) {
			String filter = p.getOrDefault("$filter", "");
			for (JSONObject e : employees())
				if (matches(e, filter, p.get("fromDate"), p.get("toDate")))
					results.put(employment(e));
		} else if (data.getJSONObject("foObjects").has(entity)) {
			// The list is returned as stored, and any $filter on these entities is ignored.
			results = data.getJSONObject("foObjects").getJSONArray(entity);
		} else {
			throw new Fault(404, "{\"error\": {\"code\": \"COE_ENTITY_NOT_FOUND\", \"message\": \"Entity " + entity + " is not served here\"}}");
		}
		return new JSONObject().put("d", new JSONObject().put("results", results));
	}

	private JSONObject employment(JSONObject e) {
		JSONObject job = currentJob(e, null, null);
		return new JSONObject().put("userId", e.getString("userId"))
				.put("personNav", new JSONObject().put("personId", e.getString("personId")))
				.put("userNav", new JSONObject().put("username", e.getString("username")))
				.put("jobInfoNav", new JSONObject().put("results", new JSONArray().put(new JSONObject().put("emplStatus", job == null ? "" : optionId("employee-status", job.optString("emplStatus"))))));
	}

	/** The job record in force on the server date, else the last one that started. */
	private JSONObject currentJob(JSONObject e, String from, String to) {
		JSONObject last = null;
		for (Object o : e.getJSONArray("jobs")) {
			JSONObject j = (JSONObject) o;
			if (j.getString("start_date").compareTo(data.getString("serverDate")) <= 0 && j.optString("end_date", "9999-12-31").compareTo(data.getString("serverDate")) >= 0)
				return j;
			if (last == null || j.getString("start_date").compareTo(last.getString("start_date")) > 0)
				last = j;
		}
		return last;
	}

	private String optionId(String picklist, String code) {
		for (Object o : data.getJSONObject("picklists").optJSONArray(picklist) == null ? new JSONArray() : data.getJSONObject("picklists").getJSONArray(picklist))
			if (((JSONObject) o).getString("externalCode").equals(code))
				return ((JSONObject) o).getString("id");
		return code;
	}

	/** The $filter terms, joined by "and": in-lists, eq, and gt/lt on job start dates. */
	private boolean matches(JSONObject e, String filter, String from, String to) throws Fault {
		List<JSONObject> jobs = new ArrayList<JSONObject>();
		if (from != null && to != null) {
			for (Object o : e.getJSONArray("jobs"))
				jobs.add((JSONObject) o);
		} else if (currentJob(e, null, null) != null) {
			jobs.add(currentJob(e, null, null));
		}
		List<String[]> jobTerms = new ArrayList<String[]>();
		for (String term : filter.trim().split("\\s+and\\s+")) {
			if (term.isEmpty())
				continue;
			Matcher m = Pattern.compile("(\\S+)\\s+(in|eq|gt|lt)\\s+(.*)").matcher(term.trim());
			if (!m.matches())
				throw new Fault(400, "{\"error\": {\"code\": \"COE_GENERAL_BAD_REQUEST\", \"message\": \"Invalid filter " + term + "\"}}");
			String field = m.group(1), op = m.group(2), arg = m.group(3).trim();
			if (field.startsWith("jobInfoNav/")) {
				jobTerms.add(new String[] { field, op, arg });
				continue;
			}
			String value = field.equals("userId") ? e.getString("userId") : field.equals("personNav/personId") ? e.getString("personId")
					: field.equals("userNav/status") ? e.getString("status") : null;
			if (value == null)
				throw new Fault(400, "{\"error\": {\"code\": \"COE_PROPERTY_NOT_FOUND\", \"message\": \"" + field + "\"}}");
			if (!compare(value, op, arg))
				return false;
		}
		if (jobTerms.isEmpty())
			return true;
		for (JSONObject j : jobs) {
			boolean all = true;
			for (String[] t : jobTerms) {
				String value = t[0].equals("jobInfoNav/emplStatus") ? optionId("employee-status", j.optString("emplStatus"))
						: t[0].equals("jobInfoNav/event") ? optionId("events", j.optString("event")) : j.getString("start_date");
				all &= compare(value, t[1], t[2]);
			}
			if (all)
				return true;
		}
		return false;
	}

	/** The lastModified... ge/le/gt/lt datetimeoffset'...' terms of a delta $filter, on a record's last-modified time. */
	private static boolean modified(String value, String filter) throws Fault {
		for (String term : filter.trim().split("\\s+and\\s+")) {
			Matcher m = Pattern.compile("lastModified\\w*\\s+(ge|le|gt|lt)\\s+datetime(?:offset)?'(.*)'").matcher(term.trim());
			if (!m.matches())
				throw new Fault(400, "{\"error\": {\"code\": \"COE_GENERAL_BAD_REQUEST\", \"message\": \"Invalid filter " + term + "\"}}");
			if (value.isEmpty())
				return false;
			int c = Instant.parse(value).compareTo(OffsetDateTime.parse(m.group(2)).toInstant());
			if (m.group(1).equals("ge") ? c < 0 : m.group(1).equals("le") ? c > 0 : m.group(1).equals("gt") ? c <= 0 : c >= 0)
				return false;
		}
		return true;
	}

	private static boolean compare(String value, String op, String arg) {
		if (op.equals("in") || op.equals("eq")) {
			for (String a : arg.split("\\s*,\\s*"))
				if (value.equals(a.replaceAll("^'|'$", "")))
					return true;
			return false;
		}
		String date = arg.replaceAll("^datetime'|'$", "").substring(0, 10);
		return op.equals("gt") ? value.compareTo(date) > 0 : value.compareTo(date) < 0;
	}

	private JSONObject upsert(JSONObject body) throws Exception {
		// One entity per request: the body is read as a single object, while the real upsert also
		// takes an array.
		String uri = body.getJSONObject("__metadata").getString("uri");
		Matcher per = Pattern.compile("(PerEmail|PerPhone)\\(personIdExternal='(.*)',(?:emailType|phoneType)='(.*)'\\)").matcher(uri);
		Matcher user = Pattern.compile("User\\('(.*)'\\)").matcher(uri);
		JSONObject result = new JSONObject().put("key", uri).put("status", "OK").put("editStatus", "UPSERTED").put("httpCode", 200);
		JSONObject e = null;
		if (per.matches()) {
			for (JSONObject x : employees())
				if (x.getString("personIdExternal").equals(per.group(2)))
					e = x;
		} else if (user.matches()) {
			for (JSONObject x : employees())
				if (x.getString("userId").equals(user.group(1)))
					e = x;
		}
		if (e == null) {
			result.put("status", "ERROR").put("httpCode", 404).put("message", "No record for " + uri);
		} else if (user.matches()) {
			// Only username is written, and other User properties in the body are dropped.
			e.put("username", body.getString("username"));
		} else {
			boolean email = per.group(1).equals("PerEmail");
			String list = email ? "emails" : "phones";
			if (!e.has(list))
				e.put(list, new JSONArray());
			JSONObject entry = null;
			for (Object o : e.getJSONArray(list))
				if (((JSONObject) o).getString("type").equals(per.group(3)))
					entry = (JSONObject) o;
			if (entry == null)
				e.getJSONArray(list).put(entry = new JSONObject().put("type", per.group(3)));
			for (String k : new String[] { "emailAddress:address", "phoneNumber:number", "countryCode:country_code", "extension:extension", "isPrimary:isPrimary" })
				if (body.has(k.split(":")[0]))
					entry.put(k.split(":")[1], body.get(k.split(":")[0]));
		}
		if (e != null)
			e.put("last_modified_on", data.getString("serverDate") + "T00:00:00.000Z"); // the user record's change time, on the service's today
		save();
		return new JSONObject().put("d", new JSONArray().put(result));
	}

	// ---- SFAPI ----

	private JSONObject sfapi(JSONObject req) throws Exception {
		String op = req.getString("op");
		JSONObject res = new JSONObject();
		if (op.equals("login")) {
			String pw = data.getJSONObject("apiUsers").optString(req.optString("username"), null);
			if (!data.getString("companyId").equals(req.optString("companyId")) || pw == null || !pw.equals(req.optString("password")))
				return res.put("error", new JSONArray().put(new JSONObject().put("errorCode", "INVALID_CREDENTIALS").put("errorMessage", "Invalid login credentials.")));
			String session = UUID.randomUUID().toString();
			// Sessions never time out here; they end only by logout or when the server stops,
			// unlike on the real service.
			sessions.add(session);
			return res.put("sessionId", session);
		}
		if (!sessions.contains(req.optString("session")))
			return res.put("fault", new JSONObject().put("errorCode", "INVALID_SESSION").put("errorMessage", "The session is not valid."));
		if (op.equals("logout")) {
			sessions.remove(req.getString("session"));
			return res.put("result", true);
		}
		if (op.equals("isValidSession"))
			return res.put("result", true);
		List<String> rest;
		if (op.equals("query")) {
			rest = query(req.getString("query"));
		} else {
			rest = cursors.remove(req.optString("querySessionId"));
			if (rest == null)
				return res.put("fault", new JSONObject().put("errorCode", "INVALID_QUERY_SESSION").put("errorMessage", "Unknown query session."));
		}
		int max = Math.max(1, req.optInt("maxRows", 200));
		String id = UUID.randomUUID().toString();
		if (rest.size() > max)
			cursors.put(id, new ArrayList<String>(rest.subList(max, rest.size())));
		List<String> page = rest.subList(0, Math.min(max, rest.size()));
		return res.put("records", new JSONArray(page)).put("numResults", page.size()).put("hasMore", rest.size() > max).put("querySessionId", id);
	}

	/** select SEGMENTS from CompoundEmployee [where TERM and ...] [ORDER BY ...]. */
	private List<String> query(String sfql) throws Exception {
		Matcher m = Pattern.compile("(?is)\\s*select\\s+(.*?)\\s+from\\s+CompoundEmployee(?:\\s+where\\s+(.*?))?(?:\\s+order\\s+by\\s+.*)?\\s*").matcher(sfql);
		if (!m.matches())
			throw new Fault(200, new JSONObject().put("fault", new JSONObject().put("errorCode", "INVALID_QUERY").put("errorMessage", "Cannot read " + sfql)).toString());
		Set<String> segments = new HashSet<String>();
		for (String s : m.group(1).split("\\s*,\\s*"))
			segments.add(s.trim());
		String effective = null, startDate = null;
		Set<String> userIds = null, personIds = null;
		String contingent = null;
		for (String term : m.group(2) == null ? new String[0] : m.group(2).trim().split("(?i)\\s+and\\s+")) {
			Matcher t = Pattern.compile("(?is)(\\w+)\\s*(>=|=|in)\\s*(.*)").matcher(term.trim());
			if (!t.matches())
				continue;
			String field = t.group(1).toLowerCase(), arg = t.group(3);
			List<String> values = new ArrayList<String>();
			Matcher v = Pattern.compile("'([^']*)'").matcher(arg);
			while (v.find())
				values.add(v.group(1));
			// Only these five fields filter. Any other term, last_modified_on included, is skipped
			// and so lets every employee through, where the real CompoundEmployee query filters on
			// it.
			if (field.equals("effective_end_date"))
				effective = values.get(0);
			else if (field.equals("start_date"))
				startDate = values.get(0);
			else if (field.equals("user_id"))
				userIds = new HashSet<String>(values);
			else if (field.equals("person_id"))
				personIds = new HashSet<String>(values);
			else if (field.equals("iscontingentworker") && values.size() == 1)
				contingent = values.get(0);
		}
		// Employees come out in file order: the pattern accepts an ORDER BY clause but it is never
		// applied.
		List<String> out = new ArrayList<String>();
		for (JSONObject e : employees()) {
			String isContingent = e.getJSONObject("employment").optString("isContingentWorker", "false");
			boolean started = startDate == null || e.getJSONObject("employment").getString("start_date").compareTo(startDate) >= 0;
			for (Object j : e.getJSONArray("jobs"))
				started |= startDate != null && ((JSONObject) j).getString("start_date").compareTo(startDate) >= 0;
			if (started && (userIds == null || userIds.contains(e.getString("userId"))) && (personIds == null || personIds.contains(e.getString("personId")))
					&& (contingent == null || contingent.equals(isContingent)))
				out.add(compound(e, segments, effective));
		}
		return out;
	}

	private static String esc(Object v) {
		return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void fields(StringBuilder b, JSONObject o) {
		for (String k : o.keySet())
			b.append('<').append(k).append('>').append(esc(o.get(k))).append("</").append(k).append('>');
	}

	/** The CompoundEmployee record of one person: the person element with the asked segments. */
	private String compound(JSONObject e, Set<String> segments, String effective) {
		StringBuilder b = new StringBuilder("<person>");
		b.append("<person_id>").append(esc(e.getString("personId"))).append("</person_id>");
		b.append("<person_id_external>").append(esc(e.getString("personIdExternal"))).append("</person_id_external>");
		if (e.has("dateOfBirth"))
			b.append("<date_of_birth>").append(esc(e.getString("dateOfBirth"))).append("</date_of_birth>");
		if (segments.contains("personal_information") && e.has("personal")) {
			b.append("<personal_information>");
			fields(b, e.getJSONObject("personal"));
			b.append("</personal_information>");
		}
		if (segments.contains("email_information"))
			for (Object o : e.optJSONArray("emails") == null ? new JSONArray() : e.getJSONArray("emails")) {
				JSONObject m = (JSONObject) o;
				b.append("<email_information><email_type>").append(esc(m.getString("type"))).append("</email_type><email_address>")
						.append(esc(m.getString("address"))).append("</email_address><isPrimary>").append(m.optBoolean("isPrimary"))
						.append("</isPrimary></email_information>");
			}
		if (segments.contains("phone_information"))
			for (Object o : e.optJSONArray("phones") == null ? new JSONArray() : e.getJSONArray("phones")) {
				JSONObject p = (JSONObject) o;
				b.append("<phone_information><phone_type>").append(esc(p.getString("type"))).append("</phone_type>");
				for (String k : new String[] { "number:phone_number", "country_code:country_code", "extension:extension", "isPrimary:isPrimary" })
					if (p.has(k.split(":")[0]))
						b.append('<').append(k.split(":")[1]).append('>').append(esc(p.get(k.split(":")[0]))).append("</").append(k.split(":")[1]).append('>');
				b.append("</phone_information>");
			}
		if (segments.contains("employment_information")) {
			b.append("<employment_information>");
			fields(b, e.getJSONObject("employment"));
			b.append("<user_id>").append(esc(e.getString("userId"))).append("</user_id>");
			if (segments.contains("job_information"))
				for (Object o : e.getJSONArray("jobs")) {
					JSONObject j = (JSONObject) o;
					if (effective != null && j.optString("end_date", "9999-12-31").compareTo(effective) < 0)
						continue;
					b.append("<job_information>");
					fields(b, j);
					b.append("</job_information>");
				}
			b.append("</employment_information>");
		}
		return b.append("</person>").toString();
	}
}
