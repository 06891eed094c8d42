// Stand-in for the identity vault's web services (vdx query service and user-application
// provisioning service) that NIDMConnector calls: entities with attributes, provisioning request
// definitions and started processes, kept in DIR/vault.json where the endpoint is file:DIR/<service path>.
package standin.nidm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

import com.novell.soa.af.impl.soap.AdminException;
import com.novell.soa.af.impl.soap.DataItem;
import com.novell.soa.af.impl.soap.DataItemArray;
import com.novell.soa.af.impl.soap.Process;
import com.novell.soa.ws.portable.ApplicationException;
import com.novell.soa.ws.portable.ClientResponse;

import branobex.connector.nidm.vdx.*;

public class IdentityVault {
	static final String NS = "http://www.novell.com/vdx/service";
	private static final Pattern TERM = Pattern.compile("\\s*(\\S+)\\s*(STARTWITH|!=|=)\\s*'(.*)'\\s*");
	private static final Pattern JOIN = Pattern.compile("\\s+(AND|OR)\\s+");

	private final File file;
	private final JSONObject data;

	private IdentityVault(File file) throws Exception {
		this.file = file;
		this.data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** The vault of an endpoint address file:DIR/vdx/service or file:DIR/provisioning/service. */
	public static IdentityVault open(String endpoint) throws RemoteException {
		// Only file:DIR endpoints are opened here, with the state kept in DIR/vault.json; the real
		// vdx and provisioning services are SOAP endpoints reached over HTTP.
		if (endpoint == null || !endpoint.startsWith("file:"))
			throw new java.rmi.ConnectException("Connection refused: " + endpoint + " (only file:DIR endpoints are served here)");
		String dir = endpoint.substring(5).replaceAll("/+(vdx|provisioning)/service$", "");
		File f = new File(dir, "vault.json");
		if (!f.isFile())
			throw new RemoteException("HTTP 404 Not Found: no identity vault at " + endpoint + " (" + f + ")");
		try {
			return new IdentityVault(f);
		} catch (Exception e) {
			throw new RemoteException("Cannot read " + f + ": " + e.getMessage(), e);
		}
	}

	/** Basic authentication against the vault's "credentials" (user: password). */
	public void login(String user, String password) throws RemoteException {
		JSONObject creds = data.optJSONObject("credentials");
		if (user == null || creds == null || !creds.has(user) || !creds.getString(user).equals(password))
			throw new RemoteException("HTTP 401 Unauthorized for user " + user);
	}

	// ---- vdx service ----

	public ClientResponse handle(String action, QName name, Object request) throws ApplicationException {
		Object response;
		String op;
		if (request instanceof GetVersionRequest) {
			op = "getVersion";
			response = new GetVersionResponse(VersionVO.fromValue(data.optString("version", VersionVO._value1)));
		} else if (request instanceof QueryRequest) {
			op = "query";
			QueryRequest q = (QueryRequest) request;
			response = new QueryResponse(query(q.getArg0(), q.getArg1(), q.getArg2()));
		} else if (request instanceof GetAttributesRequest) {
			op = "getAttributes";
			GetAttributesRequest g = (GetAttributesRequest) request;
			JSONObject e = entities(g.getArg1()).optJSONObject(g.getArg0());
			if (e == null)
				throw fault("Entity " + g.getArg0() + " of type " + g.getArg1() + " not found");
			response = new GetAttributesResponse(attributes(e, g.getArg2()));
		} else {
			throw fault("Operation " + action + " is not offered by this vault");
		}
		return new ClientResponse().add(new QName(NS, op + "Response"), response);
	}

	private static ApplicationException fault(String reason) {
		QName q = new QName(NS, "VdxServiceException");
		return new ApplicationException(q, reason, new ClientResponse().add(q, new VdxServiceException(reason)));
	}

	private JSONObject entities(String type) throws ApplicationException {
		JSONObject all = data.optJSONObject("entities");
		if (all == null || !all.has(type))
			throw fault("Unknown entity type " + type);
		return all.getJSONObject(type);
	}

	private EntityAttributeMap query(String type, StringArray names, String expression) throws ApplicationException {
		JSONObject es = entities(type);
		List<Entry> entries = new ArrayList<Entry>();
		for (String dn : es.keySet()) {
			JSONObject e = es.getJSONObject(dn);
			if (matches(e, expression))
				entries.add(new Entry(dn, attributes(e, names)));
		}
		return new EntityAttributeMap(new EntryArray(entries.toArray(new Entry[0])));
	}

	/** Terms ATTR (STARTWITH|=|!=) 'VALUE' joined by AND / OR, evaluated left to right. */
	static boolean matches(JSONObject e, String expression) throws ApplicationException {
		if (expression == null || expression.trim().isEmpty())
			return true;
		Matcher j = JOIN.matcher(expression);
		boolean result = false;
		String join = null;
		int start = 0;
		while (true) {
			boolean found = j.find();
			boolean t = term(e, expression.substring(start, found ? j.start() : expression.length()));
			result = join == null ? t : join.equals("AND") ? result && t : result || t;
			if (!found)
				break;
			join = j.group(1);
			start = j.end();
		}
		return result;
	}

	private static boolean term(JSONObject e, String term) throws ApplicationException {
		Matcher m = TERM.matcher(term);
		if (!m.matches())
			throw fault("Bad query expression: " + term);
		Object v = e.opt(m.group(1));
		if (v == null)
			return false;
		List<String> values = new ArrayList<String>();
		if (v instanceof JSONArray)
			for (Object o : (JSONArray) v)
				values.add(String.valueOf(o));
		else
			values.add(String.valueOf(v));
		String want = m.group(3);
		for (String s : values) {
			if (m.group(2).equals("STARTWITH") ? want.equals("*") || s.startsWith(want.replace("*", ""))
					: m.group(2).equals("=") ? s.equalsIgnoreCase(want) : !s.equalsIgnoreCase(want))
				return true;
		}
		return false;
	}

	/** One Attribute per requested name, in order; null where the entity has no value. */
	private static AttributeArray attributes(JSONObject e, StringArray names) {
		String[] n = names == null || names.getString() == null ? new String[0] : names.getString();
		Attribute[] out = new Attribute[n.length];
		for (int i = 0; i < n.length; i++) {
			Object v = e.opt(n[i]);
			if (v == null)
				continue;
			Attribute a = new Attribute();
			if (v instanceof Boolean) {
				a.setType(AttributeType.Boolean);
				a.setBooleans(new BooleanArray(new boolean[] { (Boolean) v }));
			} else if (v instanceof JSONObject && ((JSONObject) v).has("binary")) {
				// {"binary": [BASE64, ...]}: a Binary attribute with one value per item
				JSONArray b = ((JSONObject) v).getJSONArray("binary");
				byte[][] bytes = new byte[b.length()][];
				for (int k = 0; k < bytes.length; k++)
					bytes[k] = java.util.Base64.getDecoder().decode(b.getString(k));
				a.setType(AttributeType.Binary);
				a.setBinaries(new ByteArrayArray(bytes));
			} else {
				List<String> s = new ArrayList<String>();
				if (v instanceof JSONArray)
					for (Object o : (JSONArray) v)
						s.add(String.valueOf(o));
				else
					s.add(String.valueOf(v));
				a.setType(AttributeType.String);
				a.setStrings(new StringArray(s.toArray(new String[0])));
			}
			out[i] = a;
		}
		return new AttributeArray(out);
	}

	// ---- provisioning service ----

	/**
	 * Starts the request definition processId for recipient. The vault's "prds" map gives what
	 * each definition does to the recipient's user entity: create, modify or delete.
	 */
	public String start(String processId, String recipient, DataItemArray items) throws AdminException, RemoteException {
		// The request's change is applied to the user entity right away, and the process is
		// recorded as Approved; the real provisioning service starts the request definition's
		// workflow, and that workflow produces the outcome.
		JSONObject prds = data.optJSONObject("prds");
		String kind = prds == null ? null : prds.optString(processId, null);
		if (kind == null)
			throw new AdminException("Unknown provisioning request definition: " + processId);
		JSONObject users = data.getJSONObject("entities").getJSONObject("user");
		JSONObject user = users.optJSONObject(recipient);
		if (kind.equals("create")) {
			if (user != null)
				throw new AdminException("User " + recipient + " already exists");
			user = new JSONObject();
			users.put(recipient, user);
		} else if (user == null) {
			throw new AdminException("User " + recipient + " not found");
		}
		if (kind.equals("delete")) {
			users.remove(recipient);
		} else if (kind.equals("create") || kind.equals("modify")) {
			DataItem[] di = items == null || items.getDataitem() == null ? new DataItem[0] : items.getDataitem();
			for (DataItem d : di) {
				if (d == null)
					continue;
				String[] v = d.getValue() == null || d.getValue().getString() == null ? new String[0] : d.getValue().getString();
				if (v.length == 0 || (v.length == 1 && v[0].isEmpty()))
					user.remove(d.getName());
				else if (v.length == 1 && (v[0].equals("true") || v[0].equals("false")))
					user.put(d.getName(), Boolean.parseBoolean(v[0]));
				else
					user.put(d.getName(), v.length == 1 ? (Object) v[0] : new JSONArray(v));
			}
		} else {
			throw new AdminException("Request definition " + processId + " has unknown kind " + kind);
		}
		int id = data.optInt("nextRequestId", 1);
		data.put("nextRequestId", id + 1);
		if (!data.has("processes"))
			data.put("processes", new JSONObject());
		data.getJSONObject("processes").put(String.valueOf(id),
				new JSONObject().put("prd", processId).put("recipient", recipient).put("status", "Approved"));
		save();
		return String.valueOf(id);
	}

	public Process getProcess(String requestId) throws AdminException {
		JSONObject p = data.has("processes") ? data.getJSONObject("processes").optJSONObject(requestId) : null;
		if (p == null)
			throw new AdminException("No process with request id " + requestId);
		return new Process(requestId, p.getString("status"));
	}

	private void save() throws RemoteException {
		try {
			Files.write(file.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RemoteException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}
}
