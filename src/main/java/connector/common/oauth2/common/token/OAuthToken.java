package connector.common.oauth2.common.token;

/**
 * An OAuth 2.0 access token as returned by a token server.
 */
public interface OAuthToken {

	String getAccessToken();

	String getTokenType();

	String getRefreshToken();

	String getScope();

	/**
	 * Lifetime in seconds as the server gave it.
	 */
	Long getExpiresIn();

	/**
	 * Expiry time in epoch milliseconds, or null when the lifetime is unknown.
	 */
	Long getExpiresAt();
}
