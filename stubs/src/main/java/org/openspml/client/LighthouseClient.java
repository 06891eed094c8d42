// Stand-in for the SPML 1.0 client toolkit class (org.openspml, not served by any registry). Its
// requests go to an in-memory identity system kept in the JSON file its file: URL names:
// {"classes": {objectclass: {attribute: view path}}, "users": {id: {view path: value}},
// "adminRoles": {name: {attribute: value}}, "passwords": {id: {resource: password}}}. The object
// class IIQUserView answers a user's whole view; other classes answer the attributes their map
// names (users, or adminRoles for a class whose map has no "accountId").
package org.openspml.client;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openspml.message.AddRequest;
import org.openspml.message.Attribute;
import org.openspml.message.ExtendedRequest;
import org.openspml.message.FilterTerm;
import org.openspml.message.Identifier;
import org.openspml.message.Modification;
import org.openspml.message.ModifyRequest;
import org.openspml.message.SearchRequest;
import org.openspml.message.SearchResponse;
import org.openspml.message.SearchResult;
import org.openspml.message.SpmlRequest;
import org.openspml.message.SpmlResponse;
import org.openspml.util.SpmlException;

public class LighthouseClient {
	private static final String VIEW = "IIQUserView";
	private String url, user, password;
	private SOAPMonitor monitor;
	private File file;
	private JSONObject data;
	private boolean loggedIn;

	public void setUrl(String url) { this.url = url; }
	public void setUser(String user) { this.user = user; }
	public void setPassword(String password) { this.password = password; }
	public void setMonitor(SOAPMonitor monitor) { this.monitor = monitor; }

	public void login() throws SpmlException {
		try {
			URL u = new URL(url);
			// Only file: URLs work in this stub, which keeps its whole identity store in that JSON
			// file; the toolkit's client posts SOAP messages over HTTP to the server the URL
			// names.
			if (!"file".equals(u.getProtocol()))
				throw new SpmlException("The stand-in serves file: URLs only, not " + url);
			file = new File(u.getPath());
			data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (SpmlException e) {
			throw e;
		} catch (Exception e) {
			throw new SpmlException("Cannot reach " + url + ": " + e);
		}
		JSONObject u = data.getJSONObject("users").optJSONObject(user == null ? "" : user);
		JSONObject pw = data.getJSONObject("passwords").optJSONObject(user == null ? "" : user);
		// Login here just compares the password with the user's "Lighthouse" entry in the file and
		// refuses a disabled user, where the toolkit's client asks the server to authenticate.
		if (u == null || pw == null || password == null || !password.equals(pw.optString("Lighthouse", null))
				|| "true".equals(String.valueOf(u.opt("waveset.disabled"))))
			throw new SpmlException("Invalid credentials for " + user + ".");
		loggedIn = true;
	}

	public void logout() {
		loggedIn = false;
	}

	public SpmlResponse request(SpmlRequest request) throws SpmlException {
		if (!loggedIn)
			throw new SpmlException("Not logged in.");
		if (monitor != null)
			monitor.send(request.toXml());
		SpmlResponse response = request instanceof SearchRequest ? new SearchResponse() : new SpmlResponse();
		try {
			// Only search, add, modify and extended requests are served; any other request, such
			// as a delete, comes back as a failed response instead of going to a server.
			if (request instanceof SearchRequest)
				search((SearchRequest) request, (SearchResponse) response);
			else if (request instanceof AddRequest)
				add((AddRequest) request);
			else if (request instanceof ModifyRequest)
				modify((ModifyRequest) request);
			else if (request instanceof ExtendedRequest)
				extended((ExtendedRequest) request);
			else
				throw new SpmlException(request.getClass().getSimpleName() + " is not served here.");
			Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (SpmlException e) {
			response.fail("Failure", e.getMessage());
		} catch (Exception e) {
			throw new SpmlException("Cannot save " + file + ": " + e);
		}
		if (monitor != null)
			monitor.receive(response.isFailure() ? response.getErrorMessage() : "success");
		return response;
	}

	private JSONObject user(String id) throws SpmlException {
		JSONObject u = id == null ? null : data.getJSONObject("users").optJSONObject(id);
		if (u == null)
			throw new SpmlException("Object " + id + " was not found.");
		return u;
	}

	private void search(SearchRequest req, SearchResponse response) throws SpmlException {
		String cls = String.valueOf(req.getOperationalAttribute("objectclass"));
		JSONObject map = VIEW.equals(cls) ? null : data.getJSONObject("classes").optJSONObject(cls);
		if (!VIEW.equals(cls) && map == null)
			throw new SpmlException("Unknown object class " + cls + ".");
		JSONObject entries = map == null || map.has("accountId") ? data.getJSONObject("users") : data.getJSONObject("adminRoles");
		for (String id : new java.util.TreeSet<String>(entries.keySet())) {
			if (req.getSearchBase() != null && !req.getSearchBase().equals(id))
				continue;
			JSONObject entry = entries.getJSONObject(id);
			List<Attribute> attrs = new ArrayList<Attribute>();
			for (String name : map == null ? entry.keySet() : map.keySet())
				if (map == null || req.getAttributeNames().isEmpty() || req.getAttributeNames().contains(name) || req.getAttributeNames().contains("view")) {
					Object v = entry.opt(map == null ? name : map.getString(name));
					if (v != null)
						attrs.add(new Attribute(name, v instanceof JSONArray ? ((JSONArray) v).toList() : v));
				}
			if (matches(req.getFilterTerms(), attrs)) {
				SearchResult r = new SearchResult(new Identifier(id));
				r.getAttributes().addAll(attrs);
				response.getResults().add(r);
			}
		}
	}

	private static boolean matches(List<FilterTerm> terms, List<Attribute> attrs) throws SpmlException {
		for (FilterTerm t : terms) {
			// Only equalityMatch filter terms are served; other SPML filter types, such as
			// substrings or present, make the search fail.
			if (!"equalityMatch".equals(t.getType()))
				throw new SpmlException("Filter " + t.getType() + " is not served here.");
			boolean found = false;
			for (Attribute a : attrs)
				if (a.getName().equals(t.getName()))
					found |= a.getValue() instanceof List ? ((List<?>) a.getValue()).contains(t.getValue()) : String.valueOf(a.getValue()).equals(t.getValue());
			if (!found)
				return false;
		}
		return true;
	}

	private void add(AddRequest req) throws SpmlException {
		String id = req.getIdentifier();
		if (id == null || data.getJSONObject("users").has(id))
			throw new SpmlException("User " + id + " already exists.");
		JSONObject u = new JSONObject().put("waveset.accountId", id).put("waveset.disabled", "false").put("waveset.resources", new JSONArray());
		for (Attribute a : req.getAttributes())
			if (!"password.password".equals(a.getName()))
				u.put(a.getName(), a.getValue() instanceof List ? new JSONArray((List<?>) a.getValue()) : a.getValue());
		data.getJSONObject("users").put(id, u);
		JSONObject pw = new JSONObject();
		if (req.getAttribute("password.password") != null)
			pw.put("Lighthouse", String.valueOf(req.getAttribute("password.password")));
		data.getJSONObject("passwords").put(id, pw);
	}

	private void modify(ModifyRequest req) throws SpmlException {
		JSONObject u = user(req.getIdentifier());
		for (Modification m : req.getModifications()) {
			Object v = m.getValue();
			String op = m.getOperation();
			if ("replace".equals(op)) {
				u.put(m.getName(), v instanceof List ? new JSONArray((List<?>) v) : v == null ? JSONObject.NULL : v);
				continue;
			}
			List<Object> values = u.opt(m.getName()) instanceof JSONArray ? u.getJSONArray(m.getName()).toList() : new ArrayList<Object>();
			if (!(u.opt(m.getName()) instanceof JSONArray) && u.has(m.getName()))
				values.add(u.get(m.getName()));
			for (Object x : v instanceof List ? (List<?>) v : java.util.Collections.singletonList(v))
				if ("add".equals(op) && !values.contains(x))
					values.add(x);
				else if ("delete".equals(op))
					values.remove(x);
			u.put(m.getName(), new JSONArray(values));
		}
	}

	private void extended(ExtendedRequest req) throws SpmlException {
		String id = String.valueOf(req.getAttribute("accountId"));
		JSONObject u = user(id);
		String op = req.getOperationIdentifier();
		for (String res : String.valueOf(req.getAttribute("accounts")).split("\\s*,\\s*")) {
			boolean idm = "Lighthouse".equals(res);
			if ("deleteUser".equals(op)) {
				if (idm) {
					data.getJSONObject("users").remove(id);
					data.getJSONObject("passwords").remove(id);
					return;
				}
				for (Iterator<String> it = u.keys(); it.hasNext();)
					if (it.next().startsWith("accounts[" + res + "]."))
						it.remove();
				List<Object> resources = u.optJSONArray("waveset.resources") == null ? new ArrayList<Object>() : u.getJSONArray("waveset.resources").toList();
				resources.remove(res);
				u.put("waveset.resources", new JSONArray(resources));
			} else if ("enableUser".equals(op) || "disableUser".equals(op)) {
				if (!idm && !u.has("accounts[" + res + "].accountId"))
					throw new SpmlException("User " + id + " has no account on " + res + ".");
				u.put(idm ? "waveset.disabled" : "accounts[" + res + "].disabled", String.valueOf("disableUser".equals(op)));
			} else if ("changeUserPassword".equals(op)) {
				JSONObject pw = data.getJSONObject("passwords").optJSONObject(id);
				if (pw == null)
					data.getJSONObject("passwords").put(id, pw = new JSONObject());
				pw.put(res, String.valueOf(req.getAttribute("password")));
			} else {
				throw new SpmlException("Operation " + op + " is not served here.");
			}
		}
	}
}
