// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jadmin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;
import com.tivoli.pd.jutil.PDRegistry;

/**
 * Every method takes a PDMessages argument but never adds anything to it, unlike the
 * access-manager admin API, which returns the call's warning and informational messages in that
 * collection.
 */
public class PDSSOCred {
	public static final char[] PDSSOCRED_EMPTYPASSWORD = new char[0];

	public static class CredInfo {
		private final String resourceName, resourceType, resourceUser;

		CredInfo(JSONObject c) {
			resourceName = c.getString("resource");
			resourceType = c.getString("type");
			resourceUser = c.getString("user");
		}

		public String getResourceName() { return resourceName; }
		public String getResourceType() { return resourceType; }
		public String getResourceUser() { return resourceUser; }
	}

	private static JSONArray creds(PDContext ctxt, String uid) throws PDException {
		ctxt.getRegistry().get("users", uid);
		JSONObject all = ctxt.getRegistry().data.getJSONObject("ssoCreds");
		if (!all.has(uid))
			all.put(uid, new JSONArray());
		return all.getJSONArray(uid);
	}

	private static int find(JSONArray creds, String resource, String type) {
		for (int i = 0; i < creds.length(); i++)
			if (creds.getJSONObject(i).getString("resource").equals(resource) && creds.getJSONObject(i).getString("type").equalsIgnoreCase(type))
				return i;
		return -1;
	}

	public static ArrayList<CredInfo> listAndShowSSOCreds(PDContext ctxt, String uid, PDMessages msgs) throws PDException {
		ArrayList<CredInfo> list = new ArrayList<CredInfo>();
		for (Object o : creds(ctxt, uid))
			list.add(new CredInfo((JSONObject) o));
		return list;
	}

	public static void createSSOCred(PDContext ctxt, String resource, String type, String uid, String user, char[] password, PDMessages msgs) throws PDException {
		JSONArray creds = creds(ctxt, uid);
		if (find(creds, resource, type) >= 0)
			throw new PDException(PDRegistry.EXISTS, "The credential for " + resource + " already exists.");
		creds.put(new JSONObject().put("resource", resource).put("type", type).put("user", user).put("password", new String(password)));
		ctxt.getRegistry().save();
	}

	public static void setSSOCred(PDContext ctxt, String uid, String resource, String type, String user, char[] password, PDMessages msgs) throws PDException {
		JSONArray creds = creds(ctxt, uid);
		int i = find(creds, resource, type);
		if (i < 0)
			throw new PDException(PDRegistry.NOT_FOUND, "There is no credential for " + resource + ".");
		creds.getJSONObject(i).put("user", user);
		if (password.length > 0)
			creds.getJSONObject(i).put("password", new String(password));
		ctxt.getRegistry().save();
	}

	public static void deleteSSOCred(PDContext ctxt, String resource, String type, String uid, PDMessages msgs) throws PDException {
		JSONArray creds = creds(ctxt, uid);
		int i = find(creds, resource, type);
		if (i < 0)
			throw new PDException(PDRegistry.NOT_FOUND, "There is no credential for " + resource + ".");
		creds.remove(i);
		ctxt.getRegistry().save();
	}
}
