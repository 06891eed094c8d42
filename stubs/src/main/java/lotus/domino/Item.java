// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.util.Vector;

public class Item {
	private final String name;
	final Vector<Object> values;

	Item(String name, Vector<Object> values) {
		this.name = name;
		this.values = values;
	}

	public String getName() throws NotesException {
		return name;
	}

	public Vector getValues() throws NotesException {
		return new Vector<Object>(values);
	}

	/** The first value as text ("" when empty). */
	public String getValueString() throws NotesException {
		return values.isEmpty() ? "" : String.valueOf(values.get(0));
	}
}
