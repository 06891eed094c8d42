// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.platform.core_2012_1;

public abstract class BaseRef {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
