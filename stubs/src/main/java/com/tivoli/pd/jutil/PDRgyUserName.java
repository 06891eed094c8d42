// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jutil;

public class PDRgyUserName {
	public final String rgyName, firstName, lastName;

	public PDRgyUserName(String rgyName, String firstName, String lastName) {
		this.rgyName = rgyName;
		this.firstName = firstName;
		this.lastName = lastName;
	}
}
