// Stand-in for the CRM vendor Java data API class (com.siebel.data, not served by any registry): a
// business component over one table of the in-memory Repository. A search spec per field is a
// value, optionally after "=" and in quotes, with * as a wildcard. Field changes wait for
// writeRecord; multi-value group links are written when made (associate, deleteRecord).
package com.siebel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiebelBusComp {
	static final int ERR_CONNECT = 4116;
	static final int ERR_LOGIN = 4117;
	static final int ERR_DUPLICATE = 7668069;
	static final int ERR_NORECORD = 7667927;
	static final int ERR_DELPRIMARY = 7667990;
	static final int ERR_UNKNOWN = 8716503;
	static final String NO_MATCH = "No Match Row Id";

	private final Repository repository;
	private final JSONObject table;
	private final JSONObject parent;      // the record whose links an MVG or association component works on
	private final String mvgField;
	private final boolean assoc;
	private final Map<String, String> specs = new LinkedHashMap<String, String>();
	private List<JSONObject> rows = new ArrayList<JSONObject>();
	private int pos = -1;
	private JSONObject pending;
	private final Map<String, String> changes = new HashMap<String, String>();

	SiebelBusComp(Repository repository, JSONObject table, JSONObject parent, String mvgField) {
		this(repository, table, parent, mvgField, false);
	}

	private SiebelBusComp(Repository repository, JSONObject table, JSONObject parent, String mvgField, boolean assoc) {
		this.repository = repository;
		this.table = table;
		this.parent = parent;
		this.mvgField = mvgField;
		this.assoc = assoc;
	}

	public void setViewMode(int mode) {
	}

	public boolean activateField(String name) {
		return true;
	}

	public boolean activateMultipleFields(SiebelPropertySet fields) {
		return true;
	}

	public boolean clearToQuery() {
		specs.clear();
		return true;
	}

	public boolean setSearchSpec(String field, String spec) throws SiebelException {
		specs.put(field(field), spec);
		return true;
	}

	public boolean executeQuery(boolean forwardOnly) throws SiebelException {
		rows = new ArrayList<JSONObject>();
		for (JSONObject rec : candidates())
			if (matches(rec))
				rows.add(rec);
		pos = -1;
		pending = null;
		changes.clear();
		return true;
	}

	public boolean executeQuery2(boolean forwardOnly, boolean allRecords) throws SiebelException {
		return executeQuery(forwardOnly);
	}

	private List<JSONObject> candidates() throws SiebelException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray records = table.getJSONArray("records");
		if (parent != null && !assoc) {
			JSONArray links = parent.optJSONArray(mvgField);
			for (int i = 0; links != null && i < links.length(); i++)
				for (Object o : records)
					if (links.getString(i).equals(((JSONObject) o).getString("Id")))
						list.add((JSONObject) o);
		} else {
			for (Object o : records)
				list.add((JSONObject) o);
		}
		return list;
	}

	private boolean matches(JSONObject rec) {
		for (Map.Entry<String, String> s : specs.entrySet()) {
			String spec = s.getValue() == null ? "" : s.getValue().trim();
			if (spec.startsWith("="))
				spec = spec.substring(1).trim();
			if (spec.length() > 1 && (spec.startsWith("'") && spec.endsWith("'") || spec.startsWith("\"") && spec.endsWith("\"")))
				spec = spec.substring(1, spec.length() - 1);
			String regex = ("\\Q" + spec + "\\E").replace("*", "\\E.*\\Q");
			if (!Pattern.matches(regex, rec.optString(s.getKey(), "")))
				return false;
		}
		return true;
	}

	public boolean firstRecord() throws SiebelException {
		pos = rows.isEmpty() ? -1 : 0;
		changes.clear();
		return pos == 0;
	}

	public boolean nextRecord() throws SiebelException {
		changes.clear();
		if (pos >= 0 && pos + 1 < rows.size()) {
			pos++;
			return true;
		}
		pos = rows.size();
		return false;
	}

	private JSONObject current() throws SiebelException {
		if (pending != null)
			return pending;
		if (pos < 0 || pos >= rows.size())
			throw new SiebelException(ERR_NORECORD, "There are no records in the business component.");
		return rows.get(pos);
	}

	private String field(String name) throws SiebelException {
		if ("Id".equals(name))
			return name;
		for (Object f : table.getJSONArray("fields"))
			if (f.equals(name))
				return name;
		if (table.optJSONObject("mvg") != null && table.getJSONObject("mvg").has(name))
			return name;
		throw new SiebelException(ERR_UNKNOWN, "Field '" + name + "' does not exist in the business component.");
	}

	private boolean primaryField(String name) {
		JSONObject mvg = table.optJSONObject("mvg");
		if (mvg != null)
			for (String f : mvg.keySet())
				if (name.equals(mvg.getJSONObject(f).optString("primary", null)))
					return true;
		return false;
	}

	public String getFieldValue(String name) throws SiebelException {
		JSONObject rec = current();
		field(name);
		if (changes.containsKey(name))
			return changes.get(name);
		Object v = rec.opt(name);
		if (v instanceof JSONArray)
			return ((JSONArray) v).length() > 0 ? ((JSONArray) v).getString(0) : "";
		if (v == null || "".equals(v))
			return primaryField(name) ? NO_MATCH : "";
		return String.valueOf(v);
	}

	public boolean setFieldValue(String name, String value) throws SiebelException {
		current();
		changes.put(field(name), value);
		return true;
	}

	public boolean getMultipleFieldValues(SiebelPropertySet names, SiebelPropertySet values) throws SiebelException {
		for (String name : names.properties.keySet())
			values.setProperty(name, getFieldValue(name));
		return true;
	}

	public boolean setMultipleFieldValues(SiebelPropertySet values) throws SiebelException {
		for (Map.Entry<String, String> e : values.properties.entrySet())
			setFieldValue(e.getKey(), e.getValue());
		return true;
	}

	public boolean newRecord(boolean insertAfter) throws SiebelException {
		if (parent != null)
			throw new SiebelException(ERR_UNKNOWN, "Records are added to a multi-value group by association.");
		pending = new JSONObject().put("Id", repository.newId());
		changes.clear();
		return true;
	}

	public boolean writeRecord() throws SiebelException {
		JSONObject rec = current();
		String key = table.optString("key", null);
		String value = changes.containsKey(key) ? changes.get(key) : rec.optString(key, null);
		if (key != null)
			for (Object o : table.getJSONArray("records"))
				if (o != rec && value != null && value.equals(((JSONObject) o).optString(key)))
					throw new SiebelException(ERR_DUPLICATE, "The same values for '" + key + "' already exist.");
		for (Map.Entry<String, String> e : changes.entrySet())
			rec.put(e.getKey(), e.getValue());
		changes.clear();
		if (pending != null) {
			table.getJSONArray("records").put(pending);
			rows.add(pending);
			pos = rows.size() - 1;
			pending = null;
		}
		repository.save();
		return true;
	}

	public boolean deleteRecord() throws SiebelException {
		JSONObject rec = current();
		if (parent != null) {
			JSONObject mvg = parentTable().getJSONObject("mvg").getJSONObject(mvgField);
			if (rec.getString("Id").equals(parent.optString(mvg.optString("primary", "\u0000"), null)))
				throw new SiebelException(ERR_DELPRIMARY, "The primary record of the multi-value group cannot be deleted.");
			JSONArray links = parent.getJSONArray(mvgField);
			for (int i = 0; i < links.length(); i++)
				if (links.getString(i).equals(rec.getString("Id")))
					links.remove(i--);
		} else {
			JSONArray records = table.getJSONArray("records");
			for (int i = 0; i < records.length(); i++)
				if (records.getJSONObject(i) == rec)
					records.remove(i--);
		}
		rows.remove(pos);
		changes.clear();
		repository.save();
		return true;
	}

	private JSONObject parentTable;

	private JSONObject parentTable() {
		return parentTable;
	}

	public SiebelBusComp getMVGBusComp(String field) throws SiebelException {
		JSONObject mvg = table.optJSONObject("mvg") == null ? null : table.getJSONObject("mvg").optJSONObject(field);
		if (mvg == null)
			throw new SiebelException(ERR_UNKNOWN, "Field '" + field + "' is not a multi-value group.");
		SiebelBusComp bc = new SiebelBusComp(repository, repository.table(mvg.getString("table")), current(), field);
		bc.parentTable = table;
		bc.executeQuery(true);
		return bc;
	}

	public SiebelBusComp getAssocBusComp() throws SiebelException {
		if (parent == null || assoc)
			throw new SiebelException(ERR_UNKNOWN, "Only a multi-value group has an association component.");
		SiebelBusComp bc = new SiebelBusComp(repository, table, parent, mvgField, true);
		bc.parentTable = parentTable;
		return bc;
	}

	public boolean associate(boolean insertAfter) throws SiebelException {
		if (!assoc)
			throw new SiebelException(ERR_UNKNOWN, "Only an association component associates.");
		String id = current().getString("Id");
		JSONArray links = parent.optJSONArray(mvgField) == null ? new JSONArray() : parent.getJSONArray(mvgField);
		if (!links.toList().contains(id))
			links.put(id);
		parent.put(mvgField, links);
		String primary = parentTable.getJSONObject("mvg").getJSONObject(mvgField).optString("primary", null);
		if (primary != null && parent.optString(primary, "").isEmpty())
			parent.put(primary, id);
		repository.save();
		return true;
	}

	public String getUserProperty(String name) {
		JSONObject props = table.optJSONObject("userProperties");
		return props == null ? "" : props.optString(name, "");
	}

	public void release() {
	}
}
