// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

/** A hierarchical name: canonical CN=a/OU=b/O=c, abbreviated a/b/c. */
public class Name {
	private final String canonical;

	Name(String name) {
		String[] parts = name.split("/");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			if (parts.length > 1 && p.indexOf('=') < 0)
				p = (i == 0 ? "CN=" : i == parts.length - 1 ? "O=" : "OU=") + p;
			b.append(i > 0 ? "/" : "").append(p);
		}
		canonical = b.toString();
	}

	public String getCanonical() throws NotesException {
		return canonical;
	}

	public String getAbbreviated() throws NotesException {
		return canonical.replaceAll("(^|/)[A-Za-z]+=", "$1");
	}
}
