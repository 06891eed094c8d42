// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jadmin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRegistry;
import com.tivoli.pd.jutil.PDRgyGroupName;

/**
 * Keeps groups as JSON objects in the context's registry, saving it after each change; listGroups
 * ignores attrs, deleteGroup ignores fromRegistry and msgs goes unused throughout, whereas the
 * real admin API acts through the policy server.
 */
public class PDGroup {
	private final String id;
	private final JSONObject group;
	private final PDRegistry registry;

	public PDGroup(PDContext ctxt, String id, PDMessages msgs) throws PDException {
		this.id = id;
		this.registry = ctxt.getRegistry();
		this.group = registry.get("groups", id);
	}

	public String getId() { return id; }
	public String getRgyName() { return group.optString("rgyName", null); }
	public String getDescription() { return group.optString("description", null); }

	public void addMembers(PDContext ctxt, ArrayList<String> users, PDMessages msgs) throws PDException {
		JSONArray members = group.getJSONArray("members");
		for (String u : users) {
			registry.get("users", u);
			if (members.toList().contains(u))
				throw new PDException(PDRegistry.EXISTS, "The user " + u + " is already a member of " + id + ".");
			members.put(u);
		}
		registry.save();
	}

	public void removeMembers(PDContext ctxt, ArrayList<String> users, PDMessages msgs) throws PDException {
		List<Object> members = group.getJSONArray("members").toList();
		for (String u : users)
			if (!members.remove(u))
				throw new PDException(PDRegistry.NOT_FOUND, "The user " + u + " is not a member of " + id + ".");
		group.put("members", members);
		registry.save();
	}

	public void setDescription(PDContext ctxt, String description, PDMessages msgs) throws PDException {
		group.put("description", description);
		registry.save();
	}

	public static void setDescription(PDContext ctxt, String id, String description, PDMessages msgs) throws PDException {
		new PDGroup(ctxt, id, msgs).setDescription(ctxt, description, msgs);
	}

	public static ArrayList<String> listGroups(PDContext ctxt, String filter, int limit, boolean attrs, PDMessages msgs) throws PDException {
		return PDUser.list(ctxt.getRegistry().data.getJSONObject("groups"), filter, limit);
	}

	public static void createGroup(PDContext ctxt, String id, PDRgyGroupName rgy, String description, String container, PDMessages msgs) throws PDException {
		JSONObject groups = ctxt.getRegistry().data.getJSONObject("groups");
		if (groups.has(id))
			throw new PDException(PDRegistry.EXISTS, "The group " + id + " already exists.");
		JSONObject g = new JSONObject().put("rgyName", rgy.rgyName).put("members", new JSONArray());
		if (description != null)
			g.put("description", description);
		groups.put(id, g);
		ctxt.getRegistry().save();
	}

	public static void deleteGroup(PDContext ctxt, String id, boolean fromRegistry, PDMessages msgs) throws PDException {
		ctxt.getRegistry().get("groups", id);
		ctxt.getRegistry().data.getJSONObject("groups").remove(id);
		ctxt.getRegistry().save();
	}
}
