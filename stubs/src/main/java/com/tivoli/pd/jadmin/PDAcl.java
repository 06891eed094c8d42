// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jadmin;

import java.util.HashMap;

import org.json.JSONObject;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRegistry;

/**
 * Edits the ACL as a JSON object in the context's registry, saving it after each change; instance
 * methods ignore ctxt and msgs, where the real admin API goes through the policy server.
 */
public class PDAcl {
	private final JSONObject acl;
	private final PDRegistry registry;

	public PDAcl(PDContext ctxt, String id, PDMessages msgs) throws PDException {
		registry = ctxt.getRegistry();
		acl = registry.get("acls", id);
	}

	public HashMap<String, PDAclEntryUser> getPDAclEntriesUser() {
		HashMap<String, PDAclEntryUser> map = new HashMap<String, PDAclEntryUser>();
		for (String u : acl.getJSONObject("users").keySet())
			map.put(u, new PDAclEntryUser(u, acl.getJSONObject("users").getString(u)));
		return map;
	}

	public HashMap<String, PDAclEntryGroup> getPDAclEntriesGroup() {
		HashMap<String, PDAclEntryGroup> map = new HashMap<String, PDAclEntryGroup>();
		for (String g : acl.getJSONObject("groups").keySet())
			map.put(g, new PDAclEntryGroup(g, acl.getJSONObject("groups").getString(g)));
		return map;
	}

	public void removePDAclEntryUser(PDContext ctxt, String id, PDMessages msgs) throws PDException {
		remove("users", id);
	}

	public void removePDAclEntryGroup(PDContext ctxt, String id, PDMessages msgs) throws PDException {
		remove("groups", id);
	}

	private void remove(String kind, String id) throws PDException {
		if (acl.getJSONObject(kind).remove(id) == null)
			throw new PDException(PDRegistry.NOT_FOUND, "The ACL has no entry for " + id + ".");
		registry.save();
	}

	public void setPDAclEntryGroup(PDContext ctxt, PDAclEntryGroup entry, PDMessages msgs) throws PDException {
		acl.getJSONObject("groups").put(entry.getId(), entry.getPermission());
		registry.save();
	}

	public static void setPDAclEntryUser(PDContext ctxt, String aclId, PDAclEntryUser entry, PDMessages msgs) throws PDException {
		PDAcl acl = new PDAcl(ctxt, aclId, msgs);
		acl.acl.getJSONObject("users").put(entry.getId(), entry.getPermission());
		acl.registry.save();
	}
}
