package connector.common.oauth2.common;

/**
 * The OAuth 2.0 grants a token client can be built for.
 */
public enum GrantType {
	REFRESH_TOKEN, JWT_BEARER, CLIENT_CREDENTIALS
}
