// Stand-in helper for the access-manager admin Java API (com.tivoli.pd, not served by any registry):
// the policy server's data in memory, loaded from and written back to the JSON file the
// configuration URL names (a path the file URL makes absolute is also looked up relative to the
// working directory): {"admins": {id: password}, "domains": [...], "registry": {dn: {"firstName",
// "lastName"}}, "users": {id: {"rgyName", "description", "password", "accountValid",
// "passwordValid", "ssoUser"}}, "groups": {id: {"rgyName", "description", "members": [...]}},
// "acls": {id: {"users": {id: perms}, "groups": {id: perms}}}, "ssoCreds": {user: [{"resource",
// "type", "user", "password"}]}}.
package com.tivoli.pd.jutil;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PDRegistry {
	public static final int NOT_FOUND = 348132082;
	public static final int EXISTS = 348132088;
	public static final int AUTH_FAILED = 813334628;

	private static final Map<String, PDRegistry> OPEN = new HashMap<String, PDRegistry>();

	private final File file;
	public final JSONObject data;

	private PDRegistry(File file) throws Exception {
		this.file = file;
		this.data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	public static synchronized PDRegistry of(URL url) throws PDException {
		File file = new File(url.getPath());
		if (!file.isFile())
			file = new File(url.getPath().replaceFirst("^/+", ""));
		PDRegistry r = OPEN.get(file.getAbsolutePath());
		if (r == null) {
			try {
				r = new PDRegistry(file);
			} catch (Exception e) {
				throw new PDException(AUTH_FAILED, "Cannot reach the policy server configured in " + url + ": " + e);
			}
			OPEN.put(file.getAbsolutePath(), r);
		}
		return r;
	}

	/** The entry of the given kind ("users", "groups", "acls"), or a not-found exception. */
	public JSONObject get(String kind, String id) throws PDException {
		JSONObject e = id == null ? null : data.getJSONObject(kind).optJSONObject(id);
		if (e == null)
			throw new PDException(NOT_FOUND, "The " + kind.replaceAll("s$", "") + " " + id + " was not found.");
		return e;
	}

	public synchronized void save() throws PDException {
		try {
			Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new PDException(AUTH_FAILED, "Cannot save the policy data: " + e);
		}
	}
}
