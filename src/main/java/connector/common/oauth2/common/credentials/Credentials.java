/*
 * Base of the grant credential classes. It holds a client id and secret, which only subclasses can
 * set, through the protected constructor.
 */
package connector.common.oauth2.common.credentials;

/**
 * The client credentials common to every grant.
 */
public abstract class Credentials {

	private String clientId;
	private String clientSecret;

	protected Credentials(String clientId, String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
}
