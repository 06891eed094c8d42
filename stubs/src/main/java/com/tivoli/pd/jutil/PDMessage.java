// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jutil;

public class PDMessage {
	private final int code;
	private final String text;

	public PDMessage(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getMsgCode() { return code; }

	public String getMsgText() { return text; }
}
