// Stand-in for the identity-vault user application provisioning SOAP client (com.novell.soa.af.impl.soap, not served): called members only.
package com.novell.soa.af.impl.soap;

public class DataItemArray implements java.io.Serializable {
	private DataItem[] dataitem;

	public DataItem[] getDataitem() {
		return dataitem;
	}

	public void setDataitem(DataItem[] dataitem) {
		this.dataitem = dataitem;
	}
}
