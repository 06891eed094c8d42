/*
 * Adds a refresh token to the client id and secret kept by Credentials. All three are fixed at
 * construction.
 */
package connector.common.oauth2.common.credentials;

/**
 * Credentials of the refresh_token grant.
 */
public class RefreshTokenGrantCredentials extends Credentials {

	private String refreshToken;

	public RefreshTokenGrantCredentials(String clientId, String clientSecret, String refreshToken) {
		super(clientId, clientSecret);
		this.refreshToken = refreshToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
