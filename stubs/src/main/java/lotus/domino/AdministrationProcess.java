// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

/** Administration requests, carried out at once on the directory (names.nsf). */
public class AdministrationProcess {
	private final Database names;
	private String certifierFile;
	private String certifierPassword;
	private boolean useCA;
	/**
	 * Pending moves live only in this object's map, so moveUserInHierarchyComplete works only on
	 * the same instance; the real class finds the request in the Administration Requests database.
	 */
	private final Map<String, String[]> moves = new HashMap<String, String[]>();

	AdministrationProcess(Database names) {
		this.names = names;
	}

	public void setCertifierFile(String file) throws NotesException {
		certifierFile = file;
	}

	public void setCertifierPassword(String password) throws NotesException {
		certifierPassword = password;
	}

	public void setUseCertificateAuthority(boolean b) throws NotesException {
		useCA = b;
	}

	/** The certifier name (canonical) of the current certifier ID file and password. */
	static String certifier(Database names, String file, String password) throws NotesException {
		JSONObject c = names.data.optJSONObject("certifiers");
		JSONObject cert = c == null || file == null ? null : c.optJSONObject(file);
		if (cert == null)
			throw new NotesException(4173, "Certifier ID file not found: " + file);
		if (!cert.getString("password").equals(password))
			throw new NotesException(4174, "Wrong password for certifier " + file);
		return cert.getString("name");
	}

	/**
	 * The returned ID comes from a counter kept in the JSON file (the first call gives 1 + 0x4000,
	 * "4001") and names no document, whereas the real methods return the note ID of a request
	 * document posted for the server's administration process to carry out later.
	 */
	private String requestId() {
		int id = names.data.optInt("nextRequestId", 1);
		names.data.put("nextRequestId", id + 1);
		return Integer.toHexString(id + 0x4000).toUpperCase();
	}

	private Document person(String user) throws NotesException {
		Document p = names.findPerson(user);
		if (p == null)
			throw new NotesException(4091, "User " + user + " not found in the directory");
		return p;
	}

	/** Replaces the name in the Members of every group (or removes it when to is null). */
	private void renameMember(String from, String to) throws NotesException {
		String f = new Name(from).getCanonical();
		for (Document g : names.docs.values()) {
			Vector<Object> m = g.getItemValue("Members");
			boolean changed = false;
			for (int i = m.size() - 1; i >= 0; i--) {
				if (new Name(m.get(i).toString()).getCanonical().equalsIgnoreCase(f)) {
					changed = true;
					if (to == null)
						m.remove(i);
					else
						m.set(i, to);
				}
			}
			if (changed)
				g.replaceItemValue("Members", m);
		}
	}

	/**
	 * immediate and mailFileAction are ignored: the Person is removed at once and no mail file is
	 * touched.
	 */
	public String deleteUser(String user, boolean immediate, int mailFileAction, String denyGroup) throws NotesException {
		Document p = person(user);
		String canonical = p.getItemValueString("FullName");
		renameMember(canonical, null);
		if (denyGroup != null && !denyGroup.isEmpty())
			addGroupMembers(denyGroup, new Vector<String>(java.util.Collections.singletonList(canonical)));
		names.remove(p);
		return requestId();
	}

	public String deleteGroup(String group, boolean immediate) throws NotesException {
		Document g = names.findGroup(group);
		if (g == null)
			throw new NotesException(4091, "Group " + group + " not found in the directory");
		renameMember(group, null);
		names.remove(g);
		return requestId();
	}

	/** Adds the members to the group, creating the group when it does not exist. */
	public String addGroupMembers(String group, Vector members) throws NotesException {
		Document g = names.findGroup(group);
		if (g == null) {
			g = names.createDocument();
			g.replaceItemValue("Form", "Group");
			g.replaceItemValue("Type", "Group");
			g.replaceItemValue("ListName", group);
			g.replaceItemValue("GroupType", "0");
		}
		Vector<Object> m = g.getItemValue("Members");
		for (Object o : members) {
			String c = new Name(String.valueOf(o)).getCanonical();
			if (!c.isEmpty() && !m.contains(c))
				m.add(c);
		}
		g.replaceItemValue("Members", m);
		g.save();
		return requestId();
	}

	public String changeHTTPPassword(String user, String oldPassword, String newPassword) throws NotesException {
		Document p = person(user);
		if (!p.getItemValueString("HTTPPassword").equals(oldPassword))
			throw new NotesException(4469, "The current password of " + user + " is wrong");
		p.replaceItemValue("HTTPPassword", newPassword);
		p.save();
		return requestId();
	}

	public String recertifyUser(String user) throws NotesException {
		Document p = person(user);
		// useCA is stored but never read, so every certifier step here still checks the certifier
		// ID file and password, unlike the real class, which with a certificate authority needs no
		// ID file.
		String cert = certifier(names, certifierFile, certifierPassword);
		if (!p.getItemValueString("FullName").toUpperCase().endsWith("/" + cert.toUpperCase()))
			throw new NotesException(4175, user + " is not certified by " + cert);
		p.replaceItemValue("Certificate", cert);
		p.save();
		return requestId();
	}

	/** Renames the user; a "*" argument keeps that part. */
	public String renameNotesUser(String user, String lastName, String firstName, String middleInitial, String orgUnit,
			String altCommonName, String altOrgUnit, String altLanguage, boolean renameWindowsUser) throws NotesException {
		Document p = person(user);
		certifier(names, certifierFile, certifierPassword);
		String old = p.getItemValueString("FullName");
		if (!"*".equals(lastName))
			p.replaceItemValue("LastName", lastName);
		if (!"*".equals(firstName))
			p.replaceItemValue("FirstName", firstName);
		if (!"*".equals(middleInitial))
			p.replaceItemValue("MiddleInitial", middleInitial);
		String rest = old.substring(old.indexOf('/') < 0 ? old.length() : old.indexOf('/'));
		if (!"*".equals(orgUnit))
			rest = rest.replaceFirst("^(/OU=[^/]*)?", orgUnit.isEmpty() ? "" : "/OU=" + orgUnit);
		String mi = p.getItemValueString("MiddleInitial");
		String cn = "CN=" + p.getItemValueString("FirstName") + (mi.isEmpty() ? "" : " " + mi) + " " + p.getItemValueString("LastName");
		Vector<Object> full = p.getItemValue("FullName");
		full.set(0, cn + rest);
		p.replaceItemValue("FullName", full);
		renameMember(old, cn + rest);
		p.save();
		return requestId();
	}

	public String moveUserInHierarchyRequest(String user, String targetCertifier) throws NotesException {
		person(user);
		certifier(names, certifierFile, certifierPassword);
		String id = requestId();
		moves.put(id, new String[] { user, new Name("X/" + targetCertifier.replaceFirst("^/", "")).getCanonical().substring(5) });
		return id;
	}

	public String moveUserInHierarchyComplete(String requestId) throws NotesException {
		String[] move = moves.remove(requestId);
		if (move == null)
			throw new NotesException(4091, "No move request " + requestId);
		String target = certifier(names, certifierFile, certifierPassword);
		if (!move[1].equalsIgnoreCase(target))
			throw new NotesException(4175, "Target certifier ID file is for " + target + ", not " + move[1]);
		Document p = person(move[0]);
		String old = p.getItemValueString("FullName");
		String moved = old.replaceFirst("/.*$", "") + "/" + target;
		Vector<Object> full = p.getItemValue("FullName");
		full.set(0, moved);
		p.replaceItemValue("FullName", full);
		renameMember(old, moved);
		p.save();
		return requestId();
	}
}
