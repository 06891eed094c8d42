// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class SFParameter {
	private String name;
	private String value;

	public String getName() { return name; }
	public void setName(String value) { this.name = value; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
