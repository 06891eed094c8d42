// Stand-in for the cloud SharePoint REST API (tenant host: client.svc realm probe, search query,
// site users and site groups of each site collection) and its access-control token endpoint, as
// O365SharepointOnlineConnector and SPOClientSecretAuthorizer call them: an in-memory JDK HttpServer
// on loopback holding sites, users and groups from a JSON file, storing what is written so that it
// is read back. A token is refused once its tokenSeconds (data, default 3599) have passed; a request
// the data's "fail" names ({PATH: {QUERY PARAM: VALUE}}) answers 500 once. The
// connector's sharepointURL and loginURL settings point at it.
// Start: java -cp target/security.jar standin.SharePointOnlineServer DATA.json PORT
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Every request goes through one synchronized handler, so the token map and the JSON data are
 * never touched by two requests at once. That data is edited in place by group creation,
 * membership changes, merges and the one-shot fail entries. The realm probe and the token endpoint
 * answer without a token. Every other path needs an Authorization header whose last word is a live
 * token from token(); it then meets the fail list, the search, or site(). site() finds the site by
 * the path before /_api/ and picks the operation from the rest. Users and groups link only through
 * the numeric Ids in each group's members array, which user() and group() expand in both
 * directions.
 */
public class SharePointOnlineServer {

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, Long> tokens = new HashMap<>(); // token -> expiry (ms)

	public static void main(String[] args) throws Exception {
		SharePointOnlineServer s = new SharePointOnlineServer(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("SharePoint stand-in on http://127.0.0.1:" + s.port());
	}

	public SharePointOnlineServer(String json, int port) throws IOException {
		data = new JSONObject(json);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	private String base() { return "http://127.0.0.1:" + port(); }

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String p : raw == null ? new String[0] : raw.split("&"))
				if (!p.isEmpty())
					q.put(URLDecoder.decode(p.split("=", 2)[0], "UTF-8"), p.contains("=") ? URLDecoder.decode(p.split("=", 2)[1], "UTF-8") : "");
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(bo);
			String body = bo.toString("UTF-8");
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/_vti_bin/client.svc")) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + data.getString("realm") + "\",client_id=\"" + data.getString("resourceId") + "\"");
				send(ex, 401, null);
			} else if (path.matches("/login/[^/]+/tokens/OAuth/2")) {
				token(ex, path.split("/")[2], body);
			} else {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				if (auth == null || tokens.getOrDefault(auth.substring(auth.indexOf(' ') + 1), 0L) <= System.currentTimeMillis())
					error(ex, 401, "Invalid JWT token.");
				else if (failing(path, q)) // a request the data names in "fail": {PATH: {PARAM: VALUE}} fails once
					error(ex, 500, "The operation has timed out.");
				else if (path.equals("/_api/search/query") && data.has("searchStatus")) // a search the site refuses
					error(ex, data.getInt("searchStatus"), "Search request failed.");
				else if (path.equals("/_api/search/query"))
					search(ex, Integer.parseInt(q.getOrDefault("startrow", "1")), Integer.parseInt(q.getOrDefault("rowlimit", "500")));
				else
					site(ex, path, q, body.isEmpty() ? new JSONObject() : new JSONObject(body));
			}
		} catch (RuntimeException e) {
			error(ex, 400, String.valueOf(e.getMessage()));
		}
	}

	private boolean failing(String path, Map<String, String> q) {
		JSONObject f = data.has("fail") ? data.getJSONObject("fail").optJSONObject(path) : null;
		return f != null && f.keySet().stream().allMatch(k -> f.get(k).toString().equals(q.get(k))) && data.getJSONObject("fail").remove(path) != null;
	}

	private void token(HttpExchange ex, String tenant, String body) throws IOException {
		Map<String, String> f = new HashMap<>();
		for (String p : body.split("&"))
			if (p.contains("="))
				f.put(URLDecoder.decode(p.split("=", 2)[0], "UTF-8"), URLDecoder.decode(p.split("=", 2)[1], "UTF-8"));
		String client = f.getOrDefault("client_id", "");
		String id = client.contains("@") ? client.substring(0, client.indexOf('@')) : client;
		// The form's grant_type and resource fields are not read here, whereas the real token
		// endpoint rejects a request whose grant_type it does not support; the access_token handed
		// out is a random UUID rather than the signed JWT the service issues.
		if (!tenant.equals(data.getString("realm")) || !client.endsWith("@" + tenant)
				|| !f.getOrDefault("client_secret", "").equals(data.getJSONObject("clients").optString(id, null))) {
			send(ex, 401, new JSONObject().put("error", "invalid_client").put("error_description", "AADSTS7000215: Invalid client secret is provided."));
			return;
		}
		String t = UUID.randomUUID().toString();
		int seconds = data.optInt("tokenSeconds", 3599);
		tokens.put(t, System.currentTimeMillis() + seconds * 1000L);
		send(ex, 200, new JSONObject().put("token_type", "Bearer").put("access_token", t).put("expires_in", String.valueOf(seconds)));
	}

	private void search(HttpExchange ex, int start, int limit) throws IOException {
		// The querytext parameter is not read and every site in the data is listed, whereas
		// SharePoint search returns only the rows that match the query.
		JSONArray sites = data.getJSONArray("sites"), rows = new JSONArray();
		for (int i = start - 1; i >= 0 && i < Math.min(sites.length(), start - 1 + limit); i++)
			rows.put(new JSONObject().put("Cells", new JSONArray().put(new JSONObject().put("Key", "SiteName").put("Value", base() + sites.getJSONObject(i).getString("path")))));
		send(ex, 200, new JSONObject().put("PrimaryQueryResult", new JSONObject().put("RelevantResults",
				new JSONObject().put("RowCount", rows.length()).put("Table", new JSONObject().put("Rows", rows)))));
	}

	private JSONObject findSite(String path) {
		JSONArray sites = data.getJSONArray("sites");
		for (int i = 0; i < sites.length(); i++)
			if (path.equalsIgnoreCase(sites.getJSONObject(i).getString("path")))
				return sites.getJSONObject(i);
		return null;
	}

	private void site(HttpExchange ex, String path, Map<String, String> q, JSONObject in) throws IOException {
		int at = path.toLowerCase().indexOf("/_api/");
		JSONObject site = at < 0 ? null : findSite(path.substring(0, at));
		if (site == null) {
			error(ex, 404, "Site not found: " + path);
			return;
		}
		String rest = path.substring(at + 6).toLowerCase();
		String siteUrl = base() + site.getString("path");
		JSONArray users = site.getJSONArray("users"), groups = site.getJSONArray("groups");
		Matcher m;
		if (rest.equals("web/siteusers") && ex.getRequestMethod().equals("GET")) {
			List<JSONObject> all = new ArrayList<>();
			for (int i = 0; i < users.length(); i++)
				if (userMatches(users.getJSONObject(i), q.get("$filter")))
					all.add(user(site, users.getJSONObject(i)));
			all.sort((a, b) -> a.getString("LoginName").compareTo(b.getString("LoginName")));
			int skip = Integer.parseInt(q.getOrDefault("$skip", "0")), top = Integer.parseInt(q.getOrDefault("$top", "100"));
			send(ex, 200, new JSONObject().put("value", new JSONArray(all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size())))));
		} else if (rest.equals("web/siteusers(@v)")) {
			String login = q.getOrDefault("@v", "").replaceAll("^'|'$", "");
			JSONObject u = byLogin(users, login);
			if (u == null)
				error(ex, 404, "User cannot be found.");
			else
				send(ex, 200, user(site, u));
		} else if (rest.equals("web/sitegroups") && ex.getRequestMethod().equals("GET")) {
			JSONArray all = new JSONArray();
			int skip = Integer.parseInt(q.getOrDefault("$skip", "0")), top = Integer.parseInt(q.getOrDefault("$top", "100"));
			for (int i = skip; i < Math.min(groups.length(), skip + top); i++)
				all.put(group(site, groups.getJSONObject(i)));
			send(ex, 200, new JSONObject().put("value", all));
		} else if (rest.equals("web/sitegroups")) {
			int id = data.optInt("nextId", 100);
			data.put("nextId", id + 1);
			JSONObject g = new JSONObject(in.toString()).put("Id", id).put("members", new JSONArray());
			g.remove("__metadata");
			g.remove("odata.type");
			for (int i = 0; i < groups.length(); i++)
				if (groups.getJSONObject(i).getString("Title").equalsIgnoreCase(g.optString("Title")))
					throw new IllegalArgumentException("The specified name is already in use.");
			groups.put(g);
			send(ex, 201, group(site, g));
		} else if ((m = Pattern.compile("web/sitegroups(?:/getbyid)?\\((\\d+)\\)(/users(/removebyloginname)?)?").matcher(rest)).matches()
				|| (m = Pattern.compile("web/sitegroups/removebyid\\((\\d+)\\)()()").matcher(rest)).matches()) {
			int gi = -1;
			for (int i = 0; i < groups.length(); i++)
				if (groups.getJSONObject(i).getInt("Id") == Integer.parseInt(m.group(1)))
					gi = i;
			if (gi < 0) {
				error(ex, 404, "Group cannot be found.");
				return;
			}
			JSONObject g = groups.getJSONObject(gi);
			if (rest.contains("removebyid")) {
				groups.remove(gi);
				send(ex, 200, new JSONObject().put("odata.null", true));
			} else if (m.group(3) != null) {
				JSONObject u = byLogin(users, in.optString("loginName"));
				JSONArray mem = g.getJSONArray("members");
				for (int i = 0; u != null && i < mem.length(); i++)
					if (mem.getInt(i) == u.getInt("Id")) {
						mem.remove(i);
						send(ex, 200, new JSONObject().put("odata.null", true));
						return;
					}
				error(ex, 404, "User cannot be found.");
			} else if (m.group(2) != null) {
				String login = in.optString("LoginName");
				JSONObject u = byLogin(users, login);
				if (u == null) { // the site takes in the user first, as SharePoint does
					int id = data.optInt("nextId", 100);
					data.put("nextId", id + 1);
					u = new JSONObject().put("Id", id).put("LoginName", login).put("PrincipalType", 1).put("IsSiteAdmin", false)
							.put("Title", login.substring(login.lastIndexOf('|') + 1)).put("Email", login.substring(login.lastIndexOf('|') + 1));
					for (int i = 0; i < data.getJSONArray("sites").length(); i++) { // the name the directory knows
						JSONObject known = byLogin(data.getJSONArray("sites").getJSONObject(i).getJSONArray("users"), login);
						if (known != null)
							u.put("Title", known.getString("Title")).put("Email", known.getString("Email"));
					}
					users.put(u);
				}
				g.getJSONArray("members").put(u.getInt("Id"));
				send(ex, 201, user(site, u));
			} else if (ex.getRequestMethod().equals("GET")) {
				send(ex, 200, group(site, g));
			} else { // MERGE
				// The X-HTTP-Method header is not read, so any request to a group's own URL that
				// is not a GET is applied as a merge, whereas SharePoint takes MERGE from that
				// header on a POST.
				for (String k : in.keySet())
					if (!k.equals("__metadata") && !k.equals("odata.type"))
						g.put(k, in.get(k));
				send(ex, 204, null);
			}
		} else {
			error(ex, 400, "Unsupported request " + ex.getRequestMethod() + " " + path + " " + siteUrl);
		}
	}

	private static JSONObject byLogin(JSONArray users, String login) {
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("LoginName").equalsIgnoreCase(login))
				return users.getJSONObject(i);
		return null;
	}

	/** $filter: PrincipalType eq N (or-ed), and startswith(LoginName,'X') (or-ed). */
	private static boolean userMatches(JSONObject u, String filter) {
		if (filter == null)
			return true;
		boolean type = false, name = !filter.contains("startswith");
		Matcher m = Pattern.compile("PrincipalType eq (\\d+)").matcher(filter);
		while (m.find())
			type |= u.getInt("PrincipalType") == Integer.parseInt(m.group(1));
		m = Pattern.compile("startswith\\(LoginName,'(.*?)'\\)").matcher(filter);
		while (m.find())
			name |= u.getString("LoginName").startsWith(m.group(1).replace("''", "'"));
		return type && name;
	}

	private JSONObject groupUrl(JSONObject site, JSONObject g) {
		return new JSONObject().put("odata.id", base() + site.getString("path") + "/_api/Web/SiteGroups/GetById(" + g.getInt("Id") + ")")
				.put("Id", g.getInt("Id")).put("Title", g.getString("Title"));
	}

	private JSONObject user(JSONObject site, JSONObject u) {
		JSONObject v = new JSONObject(u.toString());
		JSONArray gs = new JSONArray(), groups = site.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++)
			if (groups.getJSONObject(i).getJSONArray("members").toList().contains(u.getInt("Id")))
				gs.put(groupUrl(site, groups.getJSONObject(i)));
		return v.put("Groups", gs);
	}

	private JSONObject group(JSONObject site, JSONObject g) {
		JSONObject v = new JSONObject(g.toString());
		v.remove("members");
		JSONArray us = new JSONArray(), users = site.getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (g.getJSONArray("members").toList().contains(users.getJSONObject(i).getInt("Id")))
				us.put(new JSONObject().put("LoginName", users.getJSONObject(i).getString("LoginName"))
						.put("PrincipalType", users.getJSONObject(i).getInt("PrincipalType")).put("Title", users.getJSONObject(i).getString("Title")));
		return v.put("odata.id", groupUrl(site, g).getString("odata.id")).put("Users", us);
	}

	private void error(HttpExchange ex, int code, String msg) throws IOException {
		send(ex, code, new JSONObject().put("odata.error", new JSONObject().put("code", "-1, Microsoft.SharePoint.SPException")
				.put("message", new JSONObject().put("lang", "en-US").put("value", msg))));
	}

	private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
		byte[] b = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
