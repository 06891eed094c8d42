// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Document {
	final Database db;
	String noteId;
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	boolean deleted;

	Document(Database db, String noteId) {
		this.db = db;
		this.noteId = noteId;
	}

	public String getNoteID() throws NotesException {
		return noteId;
	}

	public Vector getItemValue(String name) throws NotesException {
		Item i = item(name);
		return i == null ? new Vector<Object>() : i.getValues();
	}

	/** The first value of the item as text ("" when absent). */
	public String getItemValueString(String name) throws NotesException {
		Item i = item(name);
		return i == null ? "" : i.getValueString();
	}

	public Vector getItems() throws NotesException {
		return new Vector<Item>(items.values());
	}

	Item item(String name) throws NotesException {
		for (Item i : items.values())
			if (i.getName().equalsIgnoreCase(name))
				return i;
		return null;
	}

	/** Replaces (or adds) the item; a List gives several values, anything else one. */
	public Item replaceItemValue(String name, Object value) throws NotesException {
		Vector<Object> v = new Vector<Object>();
		if (value instanceof List)
			for (Object o : (List<?>) value)
				v.add(String.valueOf(o));
		else if (value != null)
			v.add(String.valueOf(value));
		Item old = item(name);
		if (old != null)
			items.remove(old.getName());
		Item i = new Item(old == null ? name : old.getName(), v);
		items.put(i.getName(), i);
		return i;
	}

	public boolean save() throws NotesException {
		db.store(this);
		return true;
	}

	public boolean save(boolean force, boolean makeResponse) throws NotesException {
		return save();
	}

	public boolean isDeleted() throws NotesException {
		return deleted;
	}

	public void recycle() throws NotesException {
	}
}
