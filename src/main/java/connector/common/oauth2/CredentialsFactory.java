package connector.common.oauth2;

import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.credentials.CcGrantCredentials;
import connector.common.oauth2.common.credentials.Credentials;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;
import connector.common.oauth2.common.credentials.RefreshTokenGrantCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory to construct and return {@link Credentials} as per the supplied grant type, such that,
 * one of the concrete {@link TokenGenerator} builders can be configured with the credentials.
 */
final class CredentialsFactory {

	/**
	 * Disables instantiation.
	 */
	private CredentialsFactory() {
	}

	/**
	 * Factory method to return the credential object to the respective grant's oauth2 token client builder.
	 *
	 * @param type Type of grant for which an oauth2 client is being prepared.
	 * @param attributes A map of source attributes required by OAuth 2.0 to prepare credentials.
	 * @return Initialized credentials object
	 * @throws Exception Any exception which might occur during processing
	 */
	public static Credentials prepareCredentials(GrantType type, Map<String, Object> attributes) throws Exception {
		// A null type throws NullPointerException at the switch. Any GrantType constant not listed
		// here reaches the exception below.
		switch (type) {
			case REFRESH_TOKEN:
				return prepareRefreshTokenCredentials(attributes);
			case JWT_BEARER:
				return prepareJwtCredentials(attributes);
			case CLIENT_CREDENTIALS:
				return prepareClientCredGrant(attributes);
			default:
				throw new Exception("Unable to prepare credentials for unsupported grant type: " + type.toString());
		}
	}

	/**
	 * Helper to prepare Refresh token credentials
	 *
	 * @param attributes Source attributes to prepare credentials from
	 * @return Initialized credentials object for Refresh token grant
	 */
	private static Credentials prepareRefreshTokenCredentials(Map<String, Object> attributes) {
		// A missing attribute becomes null. A value that is not a String throws
		// ClassCastException.
		return new RefreshTokenGrantCredentials(
				(String) attributes.get("client_id"),
				(String) attributes.get("client_secret"),
				(String) attributes.get("refresh_token"));
	}

	/**
	 * Helper to prepare JWT credentials
	 *
	 * @param attributes Source attributes to prepare credentials from
	 * @return Initialized credentials object for JWT Bearer grant
	 */
	private static Credentials prepareJwtCredentials(Map<String, Object> attributes) {
		// The payload is copied so that removing claims leaves the caller's map unchanged. A
		// missing oAuthJwtPayload makes putAll throw NullPointerException.
		Map<String, String> payloadMap = new HashMap<>();
		// This cast is unchecked, so non-String values in the payload are not detected at this
		// point.
		payloadMap.putAll((Map<String, String>) (attributes.get("oAuthJwtPayload")));
		String issuer = payloadMap.get("iss");
		String audience = payloadMap.get("aud");
		String subject = payloadMap.get("sub");
		String expiry = payloadMap.get("exp");
		// The standard claims are passed as separate arguments, so only extra claims remain in the
		// map: {iss=a, aud=b, foo=c} leaves {foo=c}.
		payloadMap.remove("iss");
		payloadMap.remove("aud");
		payloadMap.remove("sub");
		payloadMap.remove("exp");
		return new JwtGrantCredentials(
				(String) attributes.get("client_id"),
				(String) attributes.get("client_secret"),
				issuer,
				audience,
				subject,
				expiry,
				(String) attributes.get("private_key"),
				(String) attributes.get("private_key_password"),
				(Map) attributes.get("oAuthJwtHeader"),
				payloadMap
		);
	}

	/**
	 * Helper to prepare Client Credentials grant credentials
	 *
	 * @param attributes Source attributes to prepare credentials from
	 * @return Initialized credentials object for Client Credentials grant
	 */
	private static Credentials prepareClientCredGrant(Map<String, Object> attributes) {
		return new CcGrantCredentials(
				(String) attributes.get("client_id"),
				(String) attributes.get("client_secret"));
	}
}
