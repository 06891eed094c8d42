package connector.common.oauth2.common.credentials;

import java.util.Map;

/**
 * Credentials of the JWT bearer grant: the standard claims of the assertion, its expiry in
 * minutes, the PEM private key that signs it, and extra header entries and claims.
 */
public class JwtGrantCredentials extends Credentials {

	private String issuer;
	private String audience;
	private String subject;
	private String assertionExpiry;
	private String privateKey;
	private String privateKeyPassword;
	private Map<String, String> header;
	private Map<String, String> payload;

	public JwtGrantCredentials(String clientId, String clientSecret, String issuer, String audience, String subject,
			String assertionExpiry, String privateKey, String privateKeyPassword, Map<String, String> header,
			Map<String, String> payload) {
		super(clientId, clientSecret);
		this.issuer = issuer;
		this.audience = audience;
		this.subject = subject;
		this.assertionExpiry = assertionExpiry;
		this.privateKey = privateKey;
		this.privateKeyPassword = privateKeyPassword;
		this.header = header;
		this.payload = payload;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getAudience() {
		return audience;
	}

	public String getSubject() {
		return subject;
	}

	public String getAssertionExpiry() {
		return assertionExpiry;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public Map<String, String> getPayload() {
		return payload;
	}
}
