// Stand-in for the access-manager admin Java API class (com.tivoli.pd, not served by any registry).
package com.tivoli.pd.jutil;

public class PDException extends Exception {
	private final PDMessages messages = new PDMessages();

	public PDException(int code, String text) {
		super(text);
		messages.add(new PDMessage(code, text));
	}

	public PDMessages getMessages() { return messages; }
}
