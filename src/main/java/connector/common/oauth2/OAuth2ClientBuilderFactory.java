package connector.common.oauth2;

import connector.common.oauth2.client.OAuth2ClientCredentialsClient;
import connector.common.oauth2.client.OAuth2JwtClient;
import connector.common.oauth2.client.OAuth2RefreshTokenClient;
import connector.common.oauth2.common.GrantType;

/**
 * Factory class for obtaining the OAuth2 client builder per the supplied grant type.
 */
final class OAuth2ClientBuilderFactory {

	/**
	 * Disables instantiation
	 */
	private OAuth2ClientBuilderFactory() {
	}

	/**
	 * Factory method to return the oauth2 client builder implementation corresponding to the grant type that needs to
	 * be initialized with appropriate credentials.
	 *
	 * @param type Enumerated value of grant type present in {@link GrantType}
	 * @return An instance of a token generator client builder.
	 * @throws Exception Any exception, if type is not supported by the oauth2 module.
	 */
	public static BaseTokenClient.OAuth2TokenClientBuilder getBuilder(GrantType type) throws Exception {
		// Each call returns a new builder, because builders accumulate headers, parameters and
		// options. A null type throws NullPointerException.
		switch (type) {
			case REFRESH_TOKEN:
				return new OAuth2RefreshTokenClient.OAuth2RefreshTokenBuilder();
			case JWT_BEARER:
				return new OAuth2JwtClient.OAuth2JwtBuilder();
			case CLIENT_CREDENTIALS:
				return new OAuth2ClientCredentialsClient.OAuth2ClientCredentialsBuilder();
			default:
				throw new Exception("Unsupported grant type: " + type);
		}
	}
}
