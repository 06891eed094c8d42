// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

public class NotesFactory {
	/** Opens a session on host file:DIR as user (a name of a Person document with that HTTPPassword). */
	public static Session createSession(String host, String user, String password) throws NotesException {
		if (host == null || !host.startsWith("file:"))
			throw new NotesException(4063, "Could not open Notes session: server " + host + " is not responding");
		Session s = new Session(new java.io.File(host.substring(5)));
		Database names = s.getDatabase(null, "names.nsf");
		Document person = names.findPerson(user);
		if (person == null || !String.valueOf(password).equals(person.getItemValueString("HTTPPassword")))
			throw new NotesException(4469, "Invalid user name or password for " + user);
		s.user = person.getItemValueString("FullName");
		return s;
	}
}
