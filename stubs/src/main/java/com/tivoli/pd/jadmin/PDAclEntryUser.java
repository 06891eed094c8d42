// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jadmin;

public class PDAclEntryUser {
	private final String id;
	private String permission;

	public PDAclEntryUser(String id, String permission) {
		this.id = id;
		this.permission = permission;
	}

	public String getId() { return id; }
	public String getPermission() { return permission; }
	public void setPermission(String permission) { this.permission = permission; }
}
