// Stand-in for the groupware server Java API (lotus.domino, not served): called members only, over a
// directory database kept in DIR/<dbName>.json, where the session host is file:DIR.
package lotus.domino;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** Registers new users: a Person document in the directory, certified by the certifier ID file. */
public class Registration {
	private final Database names;
	private final Map<String, Object> settings = new HashMap<String, Object>();

	Registration(Database names) {
		this.names = names;
	}

	private Object get(String key) {
		return settings.get(key);
	}

	public void setCertifierIDFile(String v) throws NotesException { settings.put("CertifierIDFile", v); }
	public void setCertifierName(String v) throws NotesException { settings.put("CertifierName", v); }
	public void setCreateMailDb(boolean v) throws NotesException { settings.put("CreateMailDb", v); }
	public void setEnforceUniqueShortName(boolean v) throws NotesException { settings.put("EnforceUniqueShortName", v); }
	public void setExpiration(DateTime v) throws NotesException { settings.put("Expiration", v); }
	public void setGroupList(Vector v) throws NotesException { settings.put("GroupList", v); }
	public void setIDType(int v) throws NotesException { settings.put("IDType", v); }
	public void setMailACLManager(String v) throws NotesException { settings.put("MailACLManager", v); }
	public void setMailInternetAddress(String v) throws NotesException { settings.put("InternetAddress", v); }
	public void setMailOwnerAccess(int v) throws NotesException { settings.put("MailOwnerAccess", v); }
	public void setMailQuotaSizeLimit(int v) throws NotesException { settings.put("MailQuotaSizeLimit", v); }
	public void setMailQuotaWarningThreshold(int v) throws NotesException { settings.put("MailQuotaWarningThreshold", v); }
	public void setMailReplicaServers(Vector v) throws NotesException { settings.put("MailReplicaServers", v); }
	public void setMailSystem(int v) throws NotesException { settings.put("MailSystem", v); }
	public void setMailTemplateName(String v) throws NotesException { settings.put("MailTemplate", v); }
	public void setMinPasswordLength(int v) throws NotesException { settings.put("MinPasswordLength", v); }
	public void setNorthAmerican(boolean v) throws NotesException { settings.put("NorthAmerican", v); }
	public void setPolicyName(String v) throws NotesException { settings.put("Policy", v); }
	public void setRegistrationLog(String v) throws NotesException { settings.put("RegistrationLog", v); }
	public void setRegistrationServer(String v) throws NotesException { settings.put("RegistrationServer", v); }
	public void setRoamingCleanupPeriod(int v) throws NotesException { settings.put("RoamingCleanupPeriod", v); }
	public void setRoamingCleanupSetting(int v) throws NotesException { settings.put("RoamingCleanupSetting", v); }
	public void setRoamingServer(String v) throws NotesException { settings.put("RoamingServer", v); }
	public void setRoamingSubdir(String v) throws NotesException { settings.put("RoamingSubdir", v); }
	public void setRoamingUser(boolean v) throws NotesException { settings.put("RoamingUser", v); }
	public void setShortName(String v) throws NotesException { settings.put("ShortName", v); }
	public void setStoreIDInAddressBook(boolean v) throws NotesException { settings.put("StoreIDInAddressBook", v); }
	public void setStoreIDInMailfile(boolean v) throws NotesException { settings.put("StoreIDInMailfile", v); }
	public void setSynchInternetPassword(boolean v) throws NotesException { settings.put("SynchInternetPassword", v); }
	public void setUpdateAddressBook(boolean v) throws NotesException { settings.put("UpdateAddressBook", v); }
	public void setUseCertificateAuthority(boolean v) throws NotesException { settings.put("UseCertificateAuthority", v); }

	/**
	 * Unlike the real registerNewUser, no ID file or mail database is made: idFile, mailServer and
	 * the mail, roaming and expiration settings are stored or passed but never acted on, and the
	 * only effect is a Person document in names plus its group memberships.
	 */
	public boolean registerNewUser(String lastName, String idFile, String mailServer, String firstName, String middleInitial,
			String certifierPassword, String location, String comment, String mailFile, String forwardingAddress,
			String userPassword) throws NotesException {
		if (lastName == null || lastName.isEmpty())
			throw new NotesException(4000, "A last name is required to register a user");
		if (userPassword == null || userPassword.length() < (get("MinPasswordLength") == null ? 0 : (Integer) get("MinPasswordLength")))
			throw new NotesException(4469, "The password is shorter than the minimum password length");
		String cert = Boolean.TRUE.equals(get("UseCertificateAuthority")) ? (String) get("CertifierName")
				: AdministrationProcess.certifier(names, (String) get("CertifierIDFile"), certifierPassword);
		cert = cert.replaceFirst("^/", "");
		String cn = "CN=" + (firstName == null || firstName.isEmpty() ? "" : firstName + " ")
				+ (middleInitial == null || middleInitial.isEmpty() ? "" : middleInitial + " ") + lastName;
		String full = cn + "/" + cert;
		String shortName = get("ShortName") == null ? null : (String) get("ShortName");
		if (names.findPerson(full) != null)
			throw new NotesException(4000, "User " + full + " is already registered");
		if (shortName != null && Boolean.TRUE.equals(get("EnforceUniqueShortName")) && names.findPerson(shortName) != null)
			throw new NotesException(4000, "Short name " + shortName + " is already in use");
		// When UpdateAddressBook is not set to true, the stub saves nothing and skips GroupList,
		// yet still reports success.
		if (!Boolean.TRUE.equals(get("UpdateAddressBook")))
			return true;
		Document p = names.createDocument();
		p.replaceItemValue("Form", "Person");
		p.replaceItemValue("Type", "Person");
		Vector<String> fullName = new Vector<String>();
		fullName.add(full);
		if (shortName != null)
			fullName.add(shortName);
		p.replaceItemValue("FullName", fullName);
		p.replaceItemValue("LastName", lastName);
		p.replaceItemValue("FirstName", firstName);
		p.replaceItemValue("MiddleInitial", middleInitial);
		if (shortName != null)
			p.replaceItemValue("ShortName", shortName);
		p.replaceItemValue("MailServer", mailServer);
		p.replaceItemValue("MailFile", mailFile);
		p.replaceItemValue("MailAddress", forwardingAddress);
		p.replaceItemValue("Location", location);
		p.replaceItemValue("Comment", comment);
		if (get("InternetAddress") != null)
			p.replaceItemValue("InternetAddress", get("InternetAddress"));
		p.replaceItemValue("HTTPPassword", userPassword);
		p.save();
		if (get("GroupList") != null)
			for (Object g : (Vector<?>) get("GroupList"))
				new AdministrationProcess(names).addGroupMembers(g.toString(), new Vector<String>(java.util.Collections.singletonList(full)));
		return true;
	}
}
