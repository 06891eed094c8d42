// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jadmin;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRegistry;
import com.tivoli.pd.jutil.PDRgyUserName;

/**
 * The PDMessages arguments are ignored here, so they stay empty, unlike the access-manager admin
 * API, which returns the call's warning and informational messages in them.
 */
public class PDUser {
	private final String id;
	private final JSONObject user;
	private final PDRegistry registry;

	public PDUser(PDContext ctxt, String id, PDMessages msgs) throws PDException {
		this.id = id;
		this.registry = ctxt.getRegistry();
		this.user = registry.get("users", id);
	}

	public String getId() { return id; }
	public String getRgyName() { return user.optString("rgyName", null); }
	public String getFirstName() { return registry.data.getJSONObject("registry").getJSONObject(getRgyName()).optString("firstName", null); }
	public String getLastName() { return registry.data.getJSONObject("registry").getJSONObject(getRgyName()).optString("lastName", null); }
	public String getDescription() { return user.optString("description", null); }
	public boolean isSSOUser() { return user.optBoolean("ssoUser"); }
	public boolean isPasswordValid() { return user.optBoolean("passwordValid", true); }
	public boolean isAccountValid() { return user.optBoolean("accountValid", true); }

	public ArrayList<String> getGroups() {
		ArrayList<String> groups = new ArrayList<String>();
		JSONObject all = registry.data.getJSONObject("groups");
		for (String g : all.keySet())
			if (all.getJSONObject(g).getJSONArray("members").toList().contains(id))
				groups.add(g);
		return groups;
	}

	private void put(String key, Object value) throws PDException {
		user.put(key, value);
		registry.save();
	}

	public void setDescription(PDContext ctxt, String description, PDMessages msgs) throws PDException { put("description", description); }
	public void setSSOUser(PDContext ctxt, boolean sso, PDMessages msgs) throws PDException { put("ssoUser", sso); }
	public void setPasswordValid(PDContext ctxt, boolean valid, PDMessages msgs) throws PDException { put("passwordValid", valid); }
	public void setAccountValid(PDContext ctxt, boolean valid, PDMessages msgs) throws PDException { put("accountValid", valid); }
	public void setPassword(PDContext ctxt, char[] password, PDMessages msgs) throws PDException { put("password", new String(password)); }

	public static void setDescription(PDContext ctxt, String id, String description, PDMessages msgs) throws PDException {
		new PDUser(ctxt, id, msgs).setDescription(ctxt, description, msgs);
	}

	public static void setAccountValid(PDContext ctxt, String id, boolean valid, PDMessages msgs) throws PDException {
		new PDUser(ctxt, id, msgs).setAccountValid(ctxt, valid, msgs);
	}

	public static void setPasswordValid(PDContext ctxt, String id, boolean valid, PDMessages msgs) throws PDException {
		new PDUser(ctxt, id, msgs).setPasswordValid(ctxt, valid, msgs);
	}

	/** The ids of the users whose id matches the filter (* matches any text); a limit of 0 lists all. */
	public static ArrayList<String> listUsers(PDContext ctxt, String filter, int limit, boolean attrs, PDMessages msgs) throws PDException {
		return list(ctxt.getRegistry().data.getJSONObject("users"), filter, limit);
	}

	static ArrayList<String> list(JSONObject entries, String filter, int limit) {
		Pattern p = Pattern.compile(("\\Q" + filter + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
		ArrayList<String> ids = new ArrayList<String>();
		for (String id : new java.util.TreeSet<String>(entries.keySet()))
			if (p.matcher(id).matches() && (limit <= 0 || ids.size() < limit))
				ids.add(id);
		return ids;
	}

	public static void createUser(PDContext ctxt, String id, PDRgyUserName rgy, String description, char[] password,
			ArrayList<String> groups, boolean ssoUser, boolean noPwdPolicy, PDMessages msgs) throws PDException {
		PDRegistry r = ctxt.getRegistry();
		if (r.data.getJSONObject("registry").has(rgy.rgyName))
			throw new PDException(PDRegistry.EXISTS, "The registry entry " + rgy.rgyName + " already exists.");
		r.data.getJSONObject("registry").put(rgy.rgyName, new JSONObject().put("firstName", rgy.firstName).put("lastName", rgy.lastName));
		add(ctxt, id, rgy, groups, ssoUser);
		JSONObject u = r.data.getJSONObject("users").getJSONObject(id).put("password", password == null ? JSONObject.NULL : new String(password));
		if (description != null)
			u.put("description", description);
		r.save();
	}

	public static void importUser(PDContext ctxt, String id, PDRgyUserName rgy, ArrayList<String> groups, boolean ssoUser, PDMessages msgs) throws PDException {
		if (rgy.rgyName == null || !ctxt.getRegistry().data.getJSONObject("registry").has(rgy.rgyName))
			throw new PDException(PDRegistry.NOT_FOUND, "The registry entry " + rgy.rgyName + " was not found.");
		add(ctxt, id, rgy, groups, ssoUser);
		ctxt.getRegistry().save();
	}

	private static void add(PDContext ctxt, String id, PDRgyUserName rgy, ArrayList<String> groups, boolean ssoUser) throws PDException {
		JSONObject users = ctxt.getRegistry().data.getJSONObject("users");
		if (users.has(id))
			throw new PDException(PDRegistry.EXISTS, "The user " + id + " already exists.");
		for (String u : users.keySet())
			if (rgy.rgyName.equals(users.getJSONObject(u).optString("rgyName")))
				throw new PDException(PDRegistry.EXISTS, "The registry entry " + rgy.rgyName + " is already user " + u + ".");
		users.put(id, new JSONObject().put("rgyName", rgy.rgyName).put("ssoUser", ssoUser).put("accountValid", true).put("passwordValid", true));
		for (String g : groups == null ? new ArrayList<String>() : groups)
			ctxt.getRegistry().get("groups", g).getJSONArray("members").put(id);
	}

	public static void deleteUser(PDContext ctxt, String id, boolean fromRegistry, PDMessages msgs) throws PDException {
		PDRegistry r = ctxt.getRegistry();
		JSONObject u = r.get("users", id);
		r.data.getJSONObject("users").remove(id);
		JSONObject groups = r.data.getJSONObject("groups");
		for (String g : groups.keySet()) {
			java.util.List<Object> members = groups.getJSONObject(g).getJSONArray("members").toList();
			members.remove(id);
			groups.getJSONObject(g).put("members", members);
		}
		r.data.getJSONObject("ssoCreds").remove(id);
		if (fromRegistry)
			r.data.getJSONObject("registry").remove(u.getString("rgyName"));
		r.save();
	}
}
