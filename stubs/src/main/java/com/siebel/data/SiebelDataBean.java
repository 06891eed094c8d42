// Stand-in for the CRM vendor Java data API class (com.siebel.data, not served by any registry).
// login takes a connection string whose part after "://" names the JSON file of the in-memory
// repository (see Repository); the user must be one of its logins.
package com.siebel.data;

public class SiebelDataBean {
	private Repository repository;

	public boolean login(String connectString, String user, String password, String language) throws SiebelException {
		int at = connectString == null ? -1 : connectString.indexOf("://");
		if (at < 0)
			throw new SiebelException(SiebelBusComp.ERR_CONNECT, "Invalid connect string: " + connectString);
		Repository r = Repository.open(connectString.substring(at + 3));
		if (password == null || !password.equals(r.login(user)))
			throw new SiebelException(SiebelBusComp.ERR_LOGIN, "The user ID or password that you entered is incorrect.");
		repository = r;
		return true;
	}

	public boolean logoff() throws SiebelException {
		repository = null;
		return true;
	}

	public SiebelBusObject getBusObject(String name) throws SiebelException {
		if (repository == null)
			throw new SiebelException(SiebelBusComp.ERR_LOGIN, "Not logged in.");
		return new SiebelBusObject(repository, name);
	}

	public SiebelPropertySet newPropertySet() {
		return new SiebelPropertySet();
	}
}
