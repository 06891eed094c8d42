package connector.common.oauth2.common.credentials;

/**
 * Credentials of the client_credentials grant.
 */
public class CcGrantCredentials extends Credentials {

	public CcGrantCredentials(String clientId, String clientSecret) {
		super(clientId, clientSecret);
	}
}
