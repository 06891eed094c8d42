package connector.common.oauth2.common.token;

/**
 * A token with its expiry fixed at creation: now plus expires_in seconds. Plain fields, so it
 * can be stored and read back as JSON.
 */
public class BaseOAuth2Token implements OAuthToken {

	private String accessToken;
	private String tokenType;
	private Long expiresIn;
	private Long expiresAt;
	private String refreshToken;
	private String scope;

	public BaseOAuth2Token(String accessToken, String tokenType) {
		this(accessToken, tokenType, null, null, null);
	}

	public BaseOAuth2Token(String accessToken, String tokenType, Long expiresIn, String refreshToken, String scope) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.expiresIn = expiresIn;
		this.refreshToken = refreshToken;
		this.scope = scope;
		if (expiresIn != null && expiresIn > 0) {
			this.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
		}
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public String getTokenType() {
		return tokenType;
	}

	@Override
	public Long getExpiresIn() {
		return expiresIn;
	}

	@Override
	public Long getExpiresAt() {
		return expiresAt;
	}

	@Override
	public String getRefreshToken() {
		return refreshToken;
	}

	@Override
	public String getScope() {
		return scope;
	}
}
