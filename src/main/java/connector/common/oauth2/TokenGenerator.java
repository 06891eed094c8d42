package connector.common.oauth2;

import connector.common.oauth2.common.token.OAuthToken;

/**
 * Generates OAuth 2.0 access tokens.
 */
public interface TokenGenerator {

	/**
	 * Requests a token from the token server and returns it.
	 */
	OAuthToken getTokenInfo() throws Exception;

	/**
	 * Returns true when there is no token yet or the current one has expired.
	 */
	boolean needsRefresh();
}
