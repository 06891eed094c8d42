// Stand-in for the CRM vendor Java data API class (com.siebel.data, not served by any registry).
package com.siebel.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class SiebelPropertySet {
	final Map<String, String> properties = new LinkedHashMap<String, String>();

	public String getProperty(String name) { return properties.get(name); }

	public boolean setProperty(String name, String value) {
		properties.put(name, value);
		return true;
	}
}
