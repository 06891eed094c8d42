// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Documents (items with text values) of one database. search and FTSearch evaluate the
 * selection formulas made of terms joined by &amp;: FIELD = "value", [FIELD] = value,
 * {@literal @}IsMember(FIELD; 'value') and {@literal @}Contains(FIELD; "text").
 */
public class Database {
	private static final Pattern FUNC = Pattern.compile("@(IsMember|Contains)\\s*\\(\\s*\\[?(\\w+)\\]?\\s*;\\s*['\"](.*)['\"]\\s*\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern EQ = Pattern.compile("\\[?(\\w+)\\]?\\s*=\\s*(?:\"(.*)\"|'(.*)'|(\\S+))");

	private final File file;
	final JSONObject data;
	final Map<String, Document> docs = new LinkedHashMap<String, Document>();

	Database(File file) throws NotesException {
		this.file = file;
		try {
			data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new NotesException(4005, "Cannot open database " + file + ": " + e.getMessage());
		}
		JSONObject d = data.optJSONObject("documents");
		for (String id : d == null ? new java.util.HashSet<String>() : d.keySet()) {
			Document doc = new Document(this, id);
			JSONObject items = d.getJSONObject(id);
			for (String name : items.keySet()) {
				Object v = items.get(name);
				doc.replaceItemValue(name, v instanceof JSONArray ? ((JSONArray) v).toList() : v);
			}
			docs.put(id.toUpperCase(), doc);
		}
	}

	public boolean isOpen() throws NotesException {
		return true;
	}

	public boolean isFTIndexed() throws NotesException {
		return data.optBoolean("ftIndexed", false);
	}

	public Document getDocumentByID(String noteId) throws NotesException {
		if (noteId == null || !noteId.matches("[0-9A-Fa-f]{1,8}"))
			throw new NotesException(4323, "Invalid note id " + noteId);
		return docs.get(noteId.toUpperCase());
	}

	public DocumentCollection search(String formula) throws NotesException {
		String f = formula.trim().replaceFirst("(?i)^select\\s+", "");
		List<Document> found = new ArrayList<Document>();
		for (Document d : docs.values())
			if (matches(d, f))
				found.add(d);
		return new DocumentCollection(found);
	}

	/**
	 * Unlike the real FTSearch, which takes full-text query syntax and still runs, more slowly, on
	 * a database with no index, this one throws unless ftIndexed is set and reads the query as a
	 * selection formula for search.
	 */
	public DocumentCollection FTSearch(String query) throws NotesException {
		if (!isFTIndexed())
			throw new NotesException(4005, "Database is not full text indexed");
		return search(query);
	}

	private static boolean matches(Document d, String formula) throws NotesException {
		for (String term : formula.split("&")) {
			String t = term.trim();
			Matcher m = FUNC.matcher(t);
			boolean ok = false;
			if (m.matches()) {
				for (Object v : d.getItemValue(m.group(2)))
					ok |= m.group(1).equalsIgnoreCase("IsMember") ? v.toString().equalsIgnoreCase(m.group(3))
							: v.toString().toLowerCase().contains(m.group(3).toLowerCase());
			} else if ((m = EQ.matcher(t)).matches()) {
				String want = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				for (Object v : d.getItemValue(m.group(1)))
					ok |= v.toString().equalsIgnoreCase(want.replace("\\\"", "\""));
			} else {
				throw new NotesException(4001, "Formula error: " + t);
			}
			if (!ok)
				return false;
		}
		return true;
	}

	/** The Person document one of whose FullName values (or ShortName) is the user. */
	Document findPerson(String user) throws NotesException {
		String canonical = new Name(user).getCanonical();
		for (Document d : docs.values()) {
			if (!d.getItemValueString("Form").equals("Person"))
				continue;
			for (Object v : d.getItemValue("FullName"))
				if (v.toString().equalsIgnoreCase(canonical))
					return d;
			if (d.getItemValueString("ShortName").equalsIgnoreCase(user))
				return d;
		}
		return null;
	}

	Document findGroup(String name) throws NotesException {
		for (Document d : docs.values())
			if (d.getItemValueString("Form").equals("Group") && d.getItemValueString("ListName").equalsIgnoreCase(name))
				return d;
		return null;
	}

	Document createDocument() {
		int next = data.optInt("nextNoteId", 0x900);
		data.put("nextNoteId", next + 4);
		return new Document(this, Integer.toHexString(next).toUpperCase());
	}

	void store(Document d) throws NotesException {
		docs.put(d.noteId.toUpperCase(), d);
		touch(d);
	}

	void remove(Document d) throws NotesException {
		docs.remove(d.noteId.toUpperCase());
		d.deleted = true;
		touch(d);
	}

	/** Records when the note was last changed (or deleted), as yyyyMMddHHmmss, then writes the file. */
	private void touch(Document d) throws NotesException {
		if (!data.has("modified"))
			data.put("modified", new JSONObject());
		data.getJSONObject("modified").put(d.noteId.toUpperCase(), new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
		persist();
	}

	/** Note IDs of the documents changed or deleted after the time (yyyyMMddHHmmss). */
	public List<Integer> modifiedSince(String time) {
		List<Integer> ids = new ArrayList<Integer>();
		JSONObject m = data.optJSONObject("modified");
		for (String id : m == null ? new java.util.HashSet<String>() : m.keySet())
			if (m.getString(id).compareTo(time) > 0)
				ids.add(Integer.parseInt(id, 16));
		return ids;
	}

	void persist() throws NotesException {
		JSONObject out = new JSONObject();
		for (Document d : docs.values()) {
			JSONObject items = new JSONObject();
			for (Item i : d.items.values())
				items.put(i.getName(), new JSONArray(i.values));
			out.put(d.noteId, items);
		}
		data.put("documents", out);
		try {
			Files.write(file.toPath(), data.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new NotesException(4000, "Cannot write " + file + ": " + e.getMessage());
		}
	}
}
