// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jutil;

public class PDRgyGroupName {
	public final String rgyName;

	public PDRgyGroupName(String rgyName) {
		this.rgyName = rgyName;
	}
}
