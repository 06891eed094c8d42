// Stand-in for the CRM vendor Java data API class (com.siebel.data, not served by any registry).
package com.siebel.data;

public class SiebelBusObject {
	private final Repository repository;
	private final String name;

	SiebelBusObject(Repository repository, String name) {
		this.repository = repository;
		this.name = name;
	}

	public SiebelBusComp getBusComp(String name) throws SiebelException {
		return new SiebelBusComp(repository, repository.table(name), null, null);
	}

	public void release() {
	}
}
