/*
 * Builds a token client for the OAuth2 refresh-token grant. The builder's validate requires
 * refresh-token credentials with a client ID, secret and refresh token, plus a token URL. build
 * then casts to that type and sends grant_type, refresh_token, client_id and client_secret as
 * request parameters.
 */
package connector.common.oauth2.client;

import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.RefreshTokenGrantCredentials;

public class OAuth2RefreshTokenClient extends BaseTokenClient {

	private OAuth2RefreshTokenClient() {
	}

	public static class OAuth2RefreshTokenBuilder extends OAuth2TokenClientBuilder {
		@Override
		protected void build() throws Exception {
			client = new OAuth2RefreshTokenClient();

			RefreshTokenGrantCredentials creds = (RefreshTokenGrantCredentials) credentials;
			addRequestParameter("grant_type", "refresh_token");
			addRequestParameter("refresh_token", creds.getRefreshToken());
			addRequestParameter("client_id", credentials.getClientId());
			addRequestParameter("client_secret", credentials.getClientSecret());
			// Client ID and secret go both into the body parameters above and, unless an
			// Authorization header already exists, into a Basic header.
			if (Util.isEmpty(headers) || Util.isEmpty(headers.get("Authorization"))) {
				this.addBasicAuthorizationHeader(credentials.getClientId(), credentials.getClientSecret());
			}
		}

		@Override
		protected void validate() throws Exception {
			// The null check runs first, so the type check below can call getClass on credentials
			// without throwing a NullPointerException.
			if (null == credentials)
				throw new Exception("Missing crendentials: client Id / client secret / refresh token!");
			if (!(credentials instanceof RefreshTokenGrantCredentials))
				throw new Exception("Credentials of type " + RefreshTokenGrantCredentials.class.getSimpleName()
						+ " required. Found " + credentials.getClass().getSimpleName());
			if (Util.isEmpty(credentials.getClientId()))
				throw new Exception("Client Id cannot be empty.");
			if (Util.isEmpty(credentials.getClientSecret()))
				throw new Exception("Client Secret cannot be empty.");
			if (Util.isEmpty(((RefreshTokenGrantCredentials) credentials).getRefreshToken()))
				throw new Exception("Refresh Token cannot be empty.");
			if (Util.isEmpty(tokenUrl))
				throw new Exception("Token URL cannot be empty.");
		}
	}
}
