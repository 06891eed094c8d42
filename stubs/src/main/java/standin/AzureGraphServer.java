// Stand-in for the cloud directory's legacy Graph API (graph host) and its OAuth token endpoint
// (login host) that AzureADConnector calls: an in-memory JDK HttpServer on loopback holding users,
// groups, directory roles and subscribed SKUs from a JSON file, storing what is written so that it
// is read back, with a change log for delta links. The connector's graphURL and loginURL settings
// point at it (both http://127.0.0.1:PORT).
// Start: java -cp target/security.jar standin.AzureGraphServer DATA.json PORT
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AzureGraphServer {

	private final HttpServer server;
	private final JSONObject clients;
	private final Map<String, JSONObject> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(),
			roles = new LinkedHashMap<>();
	private final JSONArray skus;
	private final Map<String, List<String>> members = new HashMap<>(); // group or role id -> member ids
	private final Map<String, Long> changed = new HashMap<>(); // object id -> change number
	private final Map<String, JSONObject> deleted = new HashMap<>();
	private final List<String> tokens = new ArrayList<>();
	private long seq = 1;

	public static void main(String[] args) throws Exception {
		AzureGraphServer s = new AzureGraphServer(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("graph stand-in on http://127.0.0.1:" + s.port());
	}

	public AzureGraphServer(String data, int port) throws IOException {
		JSONObject d = new JSONObject(data);
		clients = d.optJSONObject("clients") == null ? new JSONObject() : d.getJSONObject("clients");
		skus = d.optJSONArray("subscribedSkus") == null ? new JSONArray() : d.getJSONArray("subscribedSkus");
		load(d.optJSONArray("users"), users, "User");
		load(d.optJSONArray("groups"), groups, "Group");
		load(d.optJSONArray("directoryRoles"), roles, "Role");
		for (Map<String, JSONObject> m : List.of(groups, roles))
			for (JSONObject o : m.values()) {
				List<String> l = new ArrayList<>();
				JSONArray a = (JSONArray) o.remove("members");
				for (int i = 0; a != null && i < a.length(); i++)
					l.add(find(users, a.getString(i)).getString("objectId"));
				members.put(o.getString("objectId"), l);
			}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	private void load(JSONArray a, Map<String, JSONObject> into, String type) {
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			o.put("objectType", type);
			if (!o.has("objectId"))
				o.put("objectId", UUID.randomUUID().toString());
			into.put(o.getString("objectId"), o);
			changed.put(o.getString("objectId"), 0L);
		}
	}

	private JSONObject find(Map<String, JSONObject> m, String id) {
		if (m.containsKey(id))
			return m.get(id);
		for (JSONObject o : m.values())
			if (id.equalsIgnoreCase(o.optString("userPrincipalName")))
				return o;
		return null;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			if (ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") != null)
				method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String p : raw == null ? new String[0] : raw.split("&"))
				if (!p.isEmpty())
					q.put(URLDecoder.decode(p.split("=", 2)[0], "UTF-8"), p.contains("=") ? URLDecoder.decode(p.split("=", 2)[1], "UTF-8") : "");
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			in.transferTo(bo);
			String body = bo.toString("UTF-8");
			String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
			if (seg.length >= 3 && seg[1].equals("oauth2") && seg[2].equals("token")) {
				token(ex, body);
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Tokens here are random UUIDs that stay valid for the life of the server and never
			// expire, although the token response states 3600 seconds; the real service issues
			// tokens that lapse after their lifetime.
			if (auth == null || !tokens.contains(auth.substring(auth.indexOf(' ') + 1))) {
				error(ex, 401, "Authentication_MissingOrMalformed", "Access token missing or invalid.");
				return;
			}
			graph(ex, method, seg, q, body.isEmpty() ? new JSONObject() : new JSONObject(body));
		} catch (RuntimeException e) {
			error(ex, 400, "Request_BadRequest", String.valueOf(e.getMessage()));
		}
	}

	private void token(HttpExchange ex, String body) throws IOException {
		Map<String, String> f = new HashMap<>();
		for (String p : body.split("&"))
			if (p.contains("="))
				f.put(URLDecoder.decode(p.split("=", 2)[0], "UTF-8"), URLDecoder.decode(p.split("=", 2)[1], "UTF-8"));
		if (!f.getOrDefault("client_secret", "").equals(clients.optString(f.getOrDefault("client_id", ""), null))) {
			send(ex, 401, new JSONObject().put("error", "invalid_client").put("error_description", "Invalid client secret is provided."));
			return;
		}
		if ("password".equals(f.get("grant_type"))) {
			JSONObject u = find(users, f.getOrDefault("username", ""));
			if (u == null || !f.getOrDefault("password", "").equals(u.optString("password", null))) {
				send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Error validating credentials due to invalid username or password."));
				return;
			}
			if (!u.optBoolean("accountEnabled", true)) {
				send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "AADSTS50057: The user account is disabled."));
				return;
			}
		}
		String t = UUID.randomUUID().toString();
		tokens.add(t);
		send(ex, 200, new JSONObject().put("access_token", t).put("token_type", "Bearer").put("expires_in", "3600"));
	}

	/**
	 * Neither the tenant segment nor an api-version query parameter is checked, while the real
	 * Graph API requires a known tenant and a supported api-version on each request.
	 */
	private void graph(HttpExchange ex, String method, String[] seg, Map<String, String> q, JSONObject in) throws IOException {
		String base = "http://127.0.0.1:" + port() + "/" + seg[0] + "/";
		String kind = seg.length > 1 ? seg[1] : "";
		Map<String, JSONObject> store = kind.equals("users") ? users : kind.equals("groups") ? groups : kind.equals("directoryRoles") ? roles : null;
		if (q.containsKey("deltaLink")) {
			delta(ex, base, kind, q.get("deltaLink"), ex.getRequestHeaders().getFirst("ocp-aad-dq-include-only-delta-token") != null || q.containsKey("ocp-aad-dq-include-only-delta-token"));
			return;
		}
		if (kind.equals("subscribedSkus")) {
			send(ex, 200, new JSONObject().put("value", skus));
			return;
		}
		if (store == null) {
			error(ex, 404, "Request_ResourceNotFound", "Resource not found for the segment '" + kind + "'.");
			return;
		}
		if (seg.length == 2 && method.equals("GET")) {
			List<JSONObject> all = new ArrayList<>();
			for (JSONObject o : store.values())
				if (matches(o, q.get("$filter")))
					all.add(view(o, q.get("$expand")));
			int from = q.containsKey("$skiptoken") ? Integer.parseInt(q.get("$skiptoken")) : 0;
			// $skiptoken here is a plain row offset and $top has no upper bound, unlike the real
			// API, whose skip tokens are opaque and whose pages hold at most 999 objects.
			int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : 100;
			JSONObject page = new JSONObject().put("value", new JSONArray(all.subList(Math.min(from, all.size()), Math.min(from + top, all.size()))));
			if (from + top < all.size())
				page.put("odata.nextLink", kind + "?$skiptoken=" + (from + top));
			send(ex, 200, page);
			return;
		}
		if (seg.length == 2 && method.equals("POST")) {
			// No required property is checked on create, while the real API rejects a user that
			// lacks, for example, displayName, mailNickname or passwordProfile; only a duplicate
			// userPrincipalName is refused here.
			JSONObject o = new JSONObject(in.toString());
			o.put("objectId", UUID.randomUUID().toString()).put("objectType", kind.equals("users") ? "User" : "Group");
			if (kind.equals("users") && o.has("passwordProfile"))
				o.put("password", o.getJSONObject("passwordProfile").optString("password"));
			o.remove("passwordProfile");
			if (kind.equals("groups"))
				members.put(o.getString("objectId"), new ArrayList<>());
			for (JSONObject other : store.values())
				if (o.has("userPrincipalName") && o.getString("userPrincipalName").equalsIgnoreCase(other.optString("userPrincipalName")))
					throw new IllegalArgumentException("Another object with the same value for property userPrincipalName already exists.");
			store.put(o.getString("objectId"), o);
			changed.put(o.getString("objectId"), seq++);
			send(ex, 201, view(o, null));
			return;
		}
		JSONObject o = find(store, seg[2]);
		if (o == null) {
			error(ex, 404, "Request_ResourceNotFound", "Resource '" + seg[2] + "' does not exist or one of its queried reference-property objects are not present.");
			return;
		}
		String id = o.getString("objectId");
		if (seg.length == 3 && method.equals("GET")) {
			send(ex, 200, view(o, q.get("$expand")));
		} else if (seg.length == 3 && method.equals("PATCH")) {
			// Every property is stored as sent, read-only and unknown ones included, which the
			// real API rejects with an error.
			for (String k : in.keySet())
				if (k.equals("passwordProfile"))
					o.put("password", in.getJSONObject(k).optString("password"));
				else
					o.put(k, in.get(k));
			changed.put(id, seq++);
			send(ex, 204, null);
		} else if (seg.length == 3 && method.equals("DELETE")) {
			store.remove(id);
			for (List<String> l : members.values())
				l.remove(id);
			changed.put(id, seq++);
			deleted.put(id, new JSONObject().put("objectId", id).put("objectType", o.getString("objectType")).put("aad.isDeleted", true));
			send(ex, 204, null);
		} else if (seg.length == 4 && seg[3].equals("memberOf")) {
			JSONArray a = new JSONArray();
			for (Map<String, JSONObject> m : List.of(groups, roles))
				for (JSONObject g : m.values())
					if (members.get(g.getString("objectId")).contains(id))
						a.put(view(g, null));
			send(ex, 200, new JSONObject().put("value", a));
		} else if (seg.length == 4 && seg[3].equals("assignLicense")) {
			JSONArray lic = o.optJSONArray("assignedLicenses") == null ? new JSONArray() : o.getJSONArray("assignedLicenses");
			JSONArray keep = new JSONArray();
			List<Object> remove = in.optJSONArray("removeLicenses") == null ? List.of() : in.getJSONArray("removeLicenses").toList();
			JSONArray add = in.optJSONArray("addLicenses") == null ? new JSONArray() : in.getJSONArray("addLicenses");
			// The SKU's free units and the user's usageLocation are not checked, and consumed
			// units are never counted, though the real API refuses a license when no units are
			// left or no usage location is set.
			for (int i = 0; i < lic.length(); i++) {
				String sku = lic.getJSONObject(i).getString("skuId");
				boolean readded = false;
				for (int j = 0; j < add.length(); j++)
					readded |= sku.equals(add.getJSONObject(j).getString("skuId"));
				if (!remove.contains(sku) && !readded)
					keep.put(lic.getJSONObject(i));
			}
			for (int j = 0; j < add.length(); j++) {
				if (sku(add.getJSONObject(j).getString("skuId")) == null)
					throw new IllegalArgumentException("License " + add.getJSONObject(j).getString("skuId") + " does not correspond to a valid company License.");
				keep.put(add.getJSONObject(j));
			}
			o.put("assignedLicenses", keep);
			JSONArray plans = new JSONArray();
			for (int i = 0; i < keep.length(); i++) {
				JSONObject s = sku(keep.getJSONObject(i).getString("skuId"));
				List<Object> off = keep.getJSONObject(i).optJSONArray("disabledPlans") == null ? List.of() : keep.getJSONObject(i).getJSONArray("disabledPlans").toList();
				JSONArray sp = s.getJSONArray("servicePlans");
				for (int k = 0; k < sp.length(); k++)
					plans.put(new JSONObject().put("servicePlanId", sp.getJSONObject(k).getString("servicePlanId"))
							.put("service", sp.getJSONObject(k).getString("servicePlanName"))
							.put("capabilityStatus", off.contains(sp.getJSONObject(k).getString("servicePlanId")) ? "Suspended" : "Enabled"));
			}
			o.put("assignedPlans", plans);
			changed.put(id, seq++);
			send(ex, 200, view(o, null));
		} else if (seg.length >= 5 && seg[3].equals("$links") && seg[4].equals("members")) {
			List<String> l = members.get(id);
			if (method.equals("POST")) {
				String url = in.optString("url");
				// Only users can be linked as members; a URL that names a group gives the invalid
				// identifier error, whereas the real API also takes groups as members of a group.
				JSONObject u = find(users, url.substring(url.lastIndexOf('/') + 1));
				if (u == null)
					throw new IllegalArgumentException("Invalid object identifier '" + url + "'.");
				if (l.contains(u.getString("objectId")))
					throw new IllegalArgumentException("One or more added object references already exist for the following modified properties: 'members'.");
				l.add(u.getString("objectId"));
				changed.put(u.getString("objectId"), seq++);
			} else if (seg.length == 6 && l.remove(seg[5])) {
				changed.put(seg[5], seq++);
			} else {
				error(ex, 404, "Request_ResourceNotFound", "Member '" + (seg.length == 6 ? seg[5] : "") + "' is not a member of " + id + ".");
				return;
			}
			changed.put(id, seq++);
			send(ex, 204, null);
		} else {
			error(ex, 405, "Request_BadRequest", "Unsupported request " + method + " " + String.join("/", seg));
		}
	}

	private JSONObject sku(String id) {
		for (int i = 0; i < skus.length(); i++)
			if (skus.getJSONObject(i).getString("skuId").equals(id))
				return skus.getJSONObject(i);
		return null;
	}

	/** The object as the API returns it: no password; the expanded manager or owners when asked. */
	private JSONObject view(JSONObject o, String expand) {
		JSONObject v = new JSONObject(o.toString());
		v.remove("password");
		if ("manager".equals(expand) && o.has("manager")) {
			JSONObject m = find(users, o.getString("manager"));
			v.put("manager", m == null ? JSONObject.NULL : view(m, null));
		} else
			v.remove("manager");
		if ("owners".equals(expand)) {
			JSONArray a = new JSONArray();
			JSONArray ids = o.optJSONArray("owners");
			for (int i = 0; ids != null && i < ids.length(); i++)
				if (find(users, ids.getString(i)) != null)
					a.put(view(find(users, ids.getString(i)), null));
			v.put("owners", a);
		} else
			v.remove("owners");
		return v;
	}

	/** $filter: "ATTR eq 'VALUE'" (or a bare true/false/number) or "startswith(ATTR,'VALUE')". */
	private static boolean matches(JSONObject o, String filter) {
		if (filter == null || filter.isEmpty())
			return true;
		// Only a single eq or startswith clause is understood, on any stored property; clauses
		// joined with and/or, which the real API accepts, end in the invalid filter error.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\w+)\\s+eq\\s+'?([^']*)'?\\s*").matcher(filter);
		if (m.matches())
			return m.group(2).equalsIgnoreCase(String.valueOf(o.opt(m.group(1))));
		m = java.util.regex.Pattern.compile("\\s*startswith\\((\\w+)\\s*,\\s*'(.*)'\\)\\s*").matcher(filter);
		if (m.matches())
			return String.valueOf(o.opt(m.group(1))).toLowerCase().startsWith(m.group(2).toLowerCase());
		throw new IllegalArgumentException("Unsupported or invalid query filter clause specified.");
	}

	/** Delta query: the objects changed after the link's number (all for an empty link), then a new link. */
	private void delta(HttpExchange ex, String base, String kind, String link, boolean tokenOnly) throws IOException {
		long after = link.isEmpty() ? -1 : Long.parseLong(link);
		JSONArray a = new JSONArray();
		if (!tokenOnly)
			for (Map.Entry<String, Long> e : changed.entrySet()) {
				if (e.getValue() <= after)
					continue;
				JSONObject o = users.containsKey(e.getKey()) ? users.get(e.getKey()) : groups.get(e.getKey());
				if (o == null && deleted.containsKey(e.getKey()))
					o = deleted.get(e.getKey());
				if (o != null && (kind.equals("directoryObjects") || o.getString("objectType").equals("Group")))
					a.put(o.has("aad.isDeleted") ? o : view(o, null));
			}
		// All changes come back in one response that carries only aad.deltaLink, never split into
		// pages with aad.nextLink as the real service does.
		send(ex, 200, new JSONObject().put("value", a).put("aad.deltaLink", base + kind + "?deltaLink=" + (seq - 1)));
	}

	private void error(HttpExchange ex, int code, String errCode, String msg) throws IOException {
		send(ex, code, new JSONObject().put("odata.error", new JSONObject().put("code", errCode)
				.put("message", new JSONObject().put("lang", "en").put("value", msg))));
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
