// Stand-in for the CRM server behind the vendor data API: business components as tables of records
// in memory, loaded from and written back to a JSON file: {"logins": {user: password}, "tables":
// {name: {"key": user-key field, "fields": [...], "mvg": {field: {"table", "primary"}}, "records":
// [...]}}}. A multi-value group field of a record holds the ids of the records it links.
package com.siebel.data;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class Repository {
	private static final Map<String, Repository> OPEN = new HashMap<String, Repository>();

	private final File file;
	private final JSONObject data;

	private Repository(File file) throws Exception {
		this.file = file;
		this.data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	static synchronized Repository open(String path) throws SiebelException {
		File file = new File(path);
		Repository r = OPEN.get(file.getAbsolutePath());
		if (r == null) {
			try {
				r = new Repository(file);
			} catch (Exception e) {
				throw new SiebelException(SiebelBusComp.ERR_CONNECT, "Cannot reach the server at " + path + ": " + e);
			}
			OPEN.put(file.getAbsolutePath(), r);
		}
		return r;
	}

	String login(String user) {
		return user == null ? null : data.getJSONObject("logins").optString(user, null);
	}

	JSONObject table(String name) throws SiebelException {
		JSONObject t = data.getJSONObject("tables").optJSONObject(name);
		if (t == null)
			throw new SiebelException(SiebelBusComp.ERR_UNKNOWN, "Business component '" + name + "' is not defined.");
		return t;
	}

	String newId() {
		int n = data.optInt("nextId", 1);
		data.put("nextId", n + 1);
		return "1-" + Integer.toString(n, 36).toUpperCase();
	}

	synchronized void save() throws SiebelException {
		try {
			Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new SiebelException(SiebelBusComp.ERR_CONNECT, "Cannot save to " + file + ": " + e);
		}
	}
}
