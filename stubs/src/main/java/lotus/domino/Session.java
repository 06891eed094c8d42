// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Session {
	private final File dir;
	private final Map<String, Database> open = new HashMap<String, Database>();
	private boolean valid = true;
	String user;

	Session(File dir) {
		this.dir = dir;
	}

	/** The database file DIR/dbName.json (the server name is not used: one server here). */
	public Database getDatabase(String server, String dbName) throws NotesException {
		Database db = open.get(dbName.toLowerCase());
		if (db == null) {
			File f = new File(dir, dbName + ".json");
			if (!f.isFile())
				throw new NotesException(4005, "File does not exist: " + dbName);
			db = new Database(f);
			open.put(dbName.toLowerCase(), db);
		}
		return db;
	}

	public Name createName(String name) throws NotesException {
		return new Name(name);
	}

	public DateTime createDateTime(String when) throws NotesException {
		return new DateTime();
	}

	public Registration createRegistration() throws NotesException {
		return new Registration(getDatabase(null, "names.nsf"));
	}

	public AdministrationProcess createAdministrationProcess(String server) throws NotesException {
		return new AdministrationProcess(getDatabase(server, "names.nsf"));
	}

	public boolean isValid() throws NotesException {
		return valid;
	}

	public void recycle() throws NotesException {
		valid = false;
	}
}
