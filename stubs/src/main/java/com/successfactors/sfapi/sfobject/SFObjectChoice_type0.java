// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

public class SFObjectChoice_type0 {
	private String id;
	private String type;

	public String getId() { return id; }
	public void setId(String value) { this.id = value; }
	public String getType() { return type; }
	public void setType(String value) { this.type = value; }
}
