// Stand-in for the Axis2 ADB class generated from the HR suite's SFAPI WSDL (not served by any registry).
package com.successfactors.sfapi.sfobject;

import org.apache.axiom.om.OMElement;

public class SFObject {
	private SFObjectChoice_type0 sFObjectChoice_type0;
	private OMElement[] extraElement;

	public SFObjectChoice_type0 getSFObjectChoice_type0() { return sFObjectChoice_type0; }
	public void setSFObjectChoice_type0(SFObjectChoice_type0 value) { this.sFObjectChoice_type0 = value; }
	public OMElement[] getExtraElement() { return extraElement; }
	public void setExtraElement(OMElement[] value) { this.extraElement = value; }
}
