package connector.common.oauth2.common;

/**
 * Access token types, in the form used in an Authorization header.
 */
public enum TokenType {
	BEARER("Bearer");

	private final String value;

	TokenType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
