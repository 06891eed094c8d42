// Stand-in for eldevan.connector.cerner.CernerConnectorImpl, the connector implementation the
// CernerConnector shell loads as a plug-in (absent: nothing in the tree says what system it talks
// to). Its users live in memory, loaded from and written back to the JSON file named by the
// "dataFile" setting: {"users": [{"id", "password", "active", ...attributes}]}; a delete disables
// the user, as the connector shell's delete does. Partitions split
// the users by the first letter of the last name ("lastName").
package eldevan.connector.cerner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Result;

public class CernerConnectorImpl extends AbstractConnector {
	private File file;
	private JSONObject data;

	public void setConfigAndLog(ConnectorConfig config, Log log) {
		configure(config, log);
		String name = config.getString("dataFile");
		if (name == null)
			throw new ConnectorException("The setting dataFile is missing.");
		file = new File(name);
	}

	public void setObjectTypeImpl(String type) {
		setObjectType(type);
	}

	public void closeImpl() {
		data = null;
	}

	private JSONArray users() {
		if (data == null) {
			try {
				data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new ConnectorException("Cannot read " + file + ": " + e.getMessage());
			}
		}
		return data.getJSONArray("users");
	}

	private JSONObject user(String id) {
		for (Object o : users())
			if (((JSONObject) o).getString("id").equalsIgnoreCase(id))
				return (JSONObject) o;
		throw new ObjectNotFoundException(id);
	}

	private void save() {
		try {
			Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new ConnectorException("Cannot write " + file + ": " + e.getMessage());
		}
	}

	private static Map<String, Object> toMap(JSONObject user) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (String k : user.keySet())
			if (!"password".equals(k) && !"active".equals(k))
				map.put(k, user.get(k) instanceof JSONArray ? ((JSONArray) user.get(k)).toList() : user.get(k));
		map.put("*disabled*", !user.optBoolean("active", true));
		return map;
	}

	public void testConnection() {
		users();
	}

	public Map<String, Object> read(String id) {
		return toMap(user(id));
	}

	public Iterator<Map<String, Object>> iterate(Filter filter) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Object o : users())
			all.add(toMap((JSONObject) o));
		return filter == null ? all.iterator() : new FilteredIterator(all.iterator(), filter);
	}

	public List<Partition> getIteratorPartitions(int count, Filter filter, Map<String, Object> ops) {
		List<Partition> partitions = new ArrayList<Partition>();
		int n = Math.max(1, Math.min(count, 26));
		for (int i = 0; i < n; i++) {
			char from = (char) ('A' + i * 26 / n), to = (char) ('A' + (i + 1) * 26 / n - 1);
			Partition p = new Partition();
			p.setName(from + "-" + to);
			p.setObjectType(getObjectType());
			p.setAttribute("from", String.valueOf(from));
			p.setAttribute("to", String.valueOf(to));
			partitions.add(p);
		}
		return partitions;
	}

	public Iterator<Map<String, Object>> iterate(Partition partition) {
		String from = (String) partition.getAttribute("from"), to = (String) partition.getAttribute("to");
		List<Map<String, Object>> in = new ArrayList<Map<String, Object>>();
		for (Object o : users()) {
			String initial = ((JSONObject) o).optString("lastName", " ").substring(0, 1).toUpperCase();
			if (initial.compareTo(from) >= 0 && initial.compareTo(to) <= 0)
				in.add(toMap((JSONObject) o));
		}
		return in.iterator();
	}

	public Result create(String id, List<Item> items) {
		for (Object o : users())
			if (((JSONObject) o).getString("id").equalsIgnoreCase(id))
				throw new ObjectAlreadyExistsException(id);
		JSONObject user = new JSONObject().put("id", id).put("active", true);
		apply(user, items);
		users().put(user);
		save();
		return new Result(Result.Status.Committed);
	}

	public Result update(String id, List<Item> items) {
		apply(user(id), items);
		save();
		return new Result(Result.Status.Committed);
	}

	private static void apply(JSONObject user, List<Item> items) {
		for (Item item : items == null ? new ArrayList<Item>() : items) {
			String name = "*password*".equals(item.getName()) ? "password" : item.getName();
			Object v = item.getValue();
			if (item.getOperation() == Item.Operation.Set || !(v instanceof List || user.opt(name) instanceof JSONArray)) {
				user.put(name, v instanceof List ? new JSONArray((List<?>) v) : v == null ? JSONObject.NULL : v);
				continue;
			}
			List<Object> values = user.optJSONArray(name) == null ? new ArrayList<Object>() : user.getJSONArray(name).toList();
			for (Object x : v instanceof List ? (List<?>) v : java.util.Collections.singletonList(v))
				if (item.getOperation() == Item.Operation.Add && !values.contains(x))
					values.add(x);
				else if (item.getOperation() == Item.Operation.Remove)
					values.remove(x);
			user.put(name, new JSONArray(values));
		}
	}

	public Result enable(String id, Map<String, Object> options) {
		user(id).put("active", true);
		save();
		return new Result(Result.Status.Committed);
	}

	public Result disable(String id, Map<String, Object> options) {
		user(id).put("active", false);
		save();
		return new Result(Result.Status.Committed);
	}

	/** Personnel records are kept: a delete disables the user. */
	public Result delete(String id, Map<String, Object> options) {
		return disable(id, options);
	}

	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
		user(id).put("password", newPassword);
		save();
		return new Result(Result.Status.Committed);
	}

	/** Hands out the maps of an iterator one by one, for the connector's paging iterator. */
	public class CernerIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> it;

		public void setPagingData(Iterator<Map<String, Object>> it, String type) {
			this.it = it;
		}

		public boolean hasNext() {
			return it != null && it.hasNext();
		}

		public Map<String, Object> next() {
			return it.next();
		}

		public void remove() {
			it.remove();
		}
	}
}
