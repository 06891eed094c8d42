package eldevan.oauth.jwt;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import connector.common.Util;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.rest.RestApi;

import org.apache.http.Header;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

import branobex.tools.Message;

/**
 * Holds client credentials and the current access and refresh tokens. Subclasses supply the token
 * request and response parsing through executeRequest and extractTokenInfo.
 */
public abstract class AbstractJwtClient {

	/** This is required to utilize the Bouncy Castle crypto library */
	static {
		// Runs once when the class loads. Security.addProvider does nothing when the provider is
		// already installed, so later loads do not add a duplicate.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Definitions of the various keys used in JSON token serialization and
	 * deserialization
	 */
	public static final String JWT_ACCESS_TOKEN = "accessToken";
	/**
	 * These key names are shared by serialize and deserialize. Renaming one stops previously
	 * stored token JSON from being read back.
	 */
	public static final String JWT_REFRESH_TOKEN = "refreshToken";
	public static final String JWT_ACCESS_TOKEN_TTL = "accessTokenTtl";
	public static final String JWT_LAST_REFRESH = "lastRefreshed";

	/**
	 * Algorithm used to sign tokens
	 */
	private EncryptionAlgorithm encryptionAlgorithm;
	/**
	 * Client ID that is used to identify the client with the service it is
	 * requesting a JSON Web Token for
	 */
	private String clientId;
	/**
	 * Client secret that is used to identify the client with the service it is
	 * requesting a JSON Web Token for
	 */
	private String clientSecret;
	/**
	 * Subject of the JWT
	 */
	private String subject;
	/**
	 * Private key used to sign tokens
	 */
	private Key privateKey;
	/**
	 * The current access token
	 */
	private String accessToken;
	/**
	 * The current refresh token
	 */
	private String refreshToken;
	/**
	 * The last time the access token was refreshed
	 */
	private Long lastRefresh;
	/**
	 * The time to live of the access token
	 */
	private Long accessTokenTtl;
	/**
	 * URL to submit JWT token to retrieve an access and refresh tokens
	 */
	private String tokenUrl;
	/**
	 * Identifies the principal that issued JWT
	 */
	private String issuer;
	/**
	 * Identifies the recipients that the JWT is intended for
	 */
	private String audience;

	/**
	 * Constructor
	 * 
	 * @param tokenUrl
	 *            Url used to access tokens
	 * @param clientId
	 *            Client ID
	 * @param clientSecret
	 *            Client Secret
	 * @param issuer
	 *            Issuer
	 * @param subject
	 *            Subject
	 * @param audience
	 *            Audience
	 * @param privateKey
	 *            PEM format encoded private key
	 * @param privateKeyPassword
	 *            Private key password
	 * @param encAlgo
	 *            Encryption algorithm
	 */
	protected AbstractJwtClient(final String tokenUrl, final String clientId, final String clientSecret,
			final String issuer, final String subject, final String audience, final String privateKey,
			final String privateKeyPassword, final EncryptionAlgorithm encAlgo) {
		// Checks run in order: token URL, client ID, client secret, then private key. The first
		// one that is missing throws and the rest are not checked.
		if (Util.isNotNullOrEmpty(tokenUrl)) {
			this.tokenUrl = tokenUrl;
		} else {
			throw new IllegalArgumentException(new Message("jwt_err_token_url_empty").toString());
		}
		if (Util.isNotNullOrEmpty(clientId)) {
			this.clientId = clientId;
		} else {
			throw new IllegalArgumentException(new Message("jwt_err_client_id_empty").toString());
		}

		if (Util.isNotNullOrEmpty(clientSecret)) {
			this.clientSecret = clientSecret;
		} else {
			throw new IllegalArgumentException(new Message("jwt_err_client_secret_empty").toString());
		}

		this.issuer = issuer;
		this.subject = subject;
		this.audience = audience;

		// Both key and password are required even for an unencrypted PEM. In that case the
		// password is never used.
		if (Util.isNotNullOrEmpty(privateKey) && Util.isNotNullOrEmpty(privateKeyPassword)) {
			try {
				this.privateKey = AbstractJwtClient.decryptPrivateKey(privateKey, privateKeyPassword);
			} catch (final Exception e) {
				throw new IllegalStateException(new Message("jwt_err_private_key_parsing").toString(), e);
			}
		} else {
			throw new IllegalArgumentException(new Message("jwt_err_private_key_or_password_empty").toString());
		}
		// Stored without a check. getAlgorithmIdentifier switches on this value, and switching on
		// a null enum throws NullPointerException.
		this.encryptionAlgorithm = encAlgo;
	}

	/**
	 * Constructor which does not require some JWT parameters, used for
	 * authentication approaches which do not need the extra claims.
	 * 
	 * @param tokenUrl
	 *            Url used to access tokens
	 * @param clientId
	 *            Client ID
	 * @param clientSecret
	 *            Client Secret
	 */
	protected AbstractJwtClient(final String tokenUrl, final String clientId, final String clientSecret) {
		// This form leaves the key, algorithm, issuer, subject and audience null.
		// getAlgorithmIdentifier therefore throws if called on such an instance.
		if (Util.isNotNullOrEmpty(tokenUrl)) {
			this.tokenUrl = tokenUrl;
		} else {
			throw new IllegalArgumentException(new Message("jwt_err_token_url_empty").toString());
		}
		if (Util.isNotNullOrEmpty(clientId)) {
			this.clientId = clientId;
		} else {
			throw new IllegalArgumentException(new Message("jwt_err_client_id_empty").toString());
		}

		if (Util.isNotNullOrEmpty(clientSecret)) {
			this.clientSecret = clientSecret;
		} else {
			throw new IllegalArgumentException(new Message("jwt_err_client_secret_empty").toString());
		}
	}

	/**
	 * @return the lastRefresh
	 */
	protected final Long getLastRefresh() {
		// An unset value reads as 0, so refresh logic that checks age or TTL sees a token that has
		// never been refreshed and has no lifetime.
		return (null == this.lastRefresh) ? 0L : this.lastRefresh;
	}

	/**
	 * @param lastRefresh
	 *            the lastRefresh to set
	 */
	protected final void setLastRefresh(final Long lastRefresh) {
		this.lastRefresh = lastRefresh;
	}

	/**
	 * @return the accessTokenTtl
	 */
	protected final Long getAccessTokenTtl() {
		return (null == this.accessTokenTtl) ? 0L : this.accessTokenTtl;
	}

	/**
	 * @param accessTokenTtl
	 *            the accessTokenTtl to set
	 */
	protected final void setAccessTokenTtl(final Long accessTokenTtl) {
		this.accessTokenTtl = accessTokenTtl;
	}

	/**
	 * @return the clientId
	 */
	protected final String getClientId() {
		return this.clientId;
	}

	/**
	 * @return the clientSecret
	 */
	protected final String getClientSecret() {
		return this.clientSecret;
	}

	/**
	 * @return the issuer
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * @param issuer
	 *            the issuer to set
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * @return the audience
	 */
	public String getAudience() {
		return audience;
	}

	/**
	 * @param audience
	 *            the audience to set
	 */
	public void setAudience(String audience) {
		this.audience = audience;
	}

	/**
	 * @return the tokenUrl
	 */
	protected final String getTokenUrl() {
		return this.tokenUrl;
	}

	/**
	 * @param accessToken
	 *            the accessToken to set
	 */
	protected final void setAccessToken(final String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * @return the refreshToken
	 */
	protected final String getRefreshToken() {
		return this.refreshToken;
	}

	/**
	 * @param refreshToken
	 *            the refreshToken to set
	 */
	protected final void setRefreshToken(final String refreshToken) {
		this.refreshToken = refreshToken;
	}

	/**
	 * @return the subject
	 */
	protected final String getSubject() {
		return this.subject;
	}

	/**
	 * @return the privateKey
	 */
	protected final Key getPrivateKey() {
		return this.privateKey;
	}

	/**
	 * Gets the JWT algorithm code for the encryption algorithm used to sign the
	 * data. (RS256|RS384|RS512)
	 * 
	 * @return JWT algorithm code
	 */
	protected String getAlgorithmIdentifier() {
		// Any algorithm other than the two below maps to RS256.
		String algorithmId = "RS256";
		switch (this.encryptionAlgorithm) {
			case RSA_SHA_384:
				algorithmId = "RS384";
				break;
			case RSA_SHA_512:
				algorithmId = "RS512";
				break;
			default:
				break;
		}

		return algorithmId;
	}

	/**
	 * Returns current access token.
	 * 
	 * @return Current access token
	 */
	public final String getAccessToken() {
		// The unlocked check keeps calls with a fresh token from waiting on the lock. The check
		// repeats inside the lock so that only one of several waiting threads refreshes. With the
		// base defaults both checks are true, so every call fetches a new token.
		if (this.canRefresh() && this.needsRefresh()) {
			synchronized (this) {
				if (this.needsRefresh()) {
					this.refresh();
				}
			}
		}

		return this.accessToken;
	}

	/**
	 * Returns current access token.
	 * 
	 * @param payload
	 *            Payload to send with authentication call (if necessary)
	 * @param headers
	 *            Optional headers
	 * @return Current access token
	 * @throws MalformedURLException
	 *             Thrown if there are issues with the token URL
	 * @throws IllegalStateException
	 *             Thrown if the response from the API is null or empty
	 * @throws IOException
	 *             Thrown if there are issues connecting to the token URL
	 */
	public final String getAccessToken(String payload, List<Header> headers)
			throws MalformedURLException, IllegalStateException, IOException {
		if (this.canRefresh() && this.needsRefresh()) {
			synchronized (this) {
				if (this.needsRefresh()) {
					// Exceptions from the refresh pass straight to the caller, and accessToken
					// keeps its previous value.
					refresh(payload, headers);
				}
			}
		}

		return this.accessToken;
	}

	/**
	 * If the JWT client has everything it needs to handle refreshes
	 * 
	 * @return true if the JWT client has everything, false if the JWT client still
	 *         needs some data to do refreshes (e.g. grant code, authorization code,
	 *         etc.)
	 */
	public boolean canRefresh() {
		// Base default. Subclasses override this when tokens cannot be fetched until more data
		// arrives.
		return true;
	}

	/**
	 * Flag used to indicate that a new access token needs to be retrieved.
	 * 
	 * @return True if a new access token needs to be retrieved, otherwise false
	 */
	protected boolean needsRefresh() {
		// Base default that always forces a refresh. Subclasses override it to reuse a token until
		// it expires.
		return true;
	}

	/**
	 * Authenticates the JWT client with the given service by executing the token
	 * request and extracting the access and refresh tokens from the response.
	 */
	public final void authenticate() {
		// Tokens change only inside extractTokenInfo. If the request fails, no stored state
		// changes.
		final Object jo = this.executeRequest();
		this.extractTokenInfo(jo);
	}
	
	/**
	 * Authenticates the JWT client with the given service by using the supplied
	 * payload and headers.
	 * 
	 * @param payload
	 *            Payload to send with authentication call
	 * @param headers
	 *            Optional headers
	 * @throws MalformedURLException
	 *             Thrown if there are issues with the token URL
	 * @throws IllegalStateException
	 *             Thrown if the response from the API is null or empty
	 * @throws IOException
	 *             Thrown if there are issues connecting to the token URL
	 */
	private final void authenticate(String payload, List<Header> headers)
			throws MalformedURLException, IllegalStateException, IOException {
		final Object jo = this.executeRequest(payload, headers);
		this.extractTokenInfo(jo);
	}

	/**
	 * Refreshes the access token. Subclasses may override how the refresh is
	 * handled.
	 */
	public void refresh() {
		this.authenticate();
	}

	/**
	 * Refreshes the access token using a payload and headers. Subclasses may
	 * override how the refresh is handled.
	 * 
	 * @param payload
	 *            Payload to send with authentication call (if necessary)
	 * @param headers
	 *            Optional headers
	 * @throws MalformedURLException
	 *             Thrown if there are issues with the token URL
	 * @throws IllegalStateException
	 *             Thrown if the response from the API is null or empty
	 * @throws IOException
	 *             Thrown if there are issues connecting to the token URL
	 */
	public void refresh(String payload, List<Header> headers) throws MalformedURLException, IllegalStateException, IOException {
		this.authenticate(payload, headers);
	}

	/**
	 * Converts the access token and refresh token to JSON
	 * 
	 * @return JSON string representing the access and refresh tokens
	 */
	public final String serialize() {
		// The TTL and last-refresh time go out as JSON numbers, and Gson reads these back as
		// Double (see deserialize).
		final Map<String, Object> tokenInfo = new HashMap<String, Object>();
		tokenInfo.put(AbstractJwtClient.JWT_ACCESS_TOKEN, this.accessToken);
		tokenInfo.put(AbstractJwtClient.JWT_REFRESH_TOKEN, this.refreshToken);
		tokenInfo.put(AbstractJwtClient.JWT_ACCESS_TOKEN_TTL, this.accessTokenTtl);
		tokenInfo.put(AbstractJwtClient.JWT_LAST_REFRESH, this.lastRefresh);
		return new Gson().toJson(tokenInfo);
	}

	/**
	 * Retrieves an access and refresh token from the JSON
	 * 
	 * @param tokenInfoJson
	 *            JSON string containing Access and Refresh tokens
	 */
	public final void deserialize(final String tokenInfoJson) {
		// A null or empty string leaves all current token state as it is.
		if (Util.isNullOrEmpty(tokenInfoJson)) {
			return;
		}

		final Map<String, Object> tokenInfo = new Gson().fromJson(tokenInfoJson,
				new TypeToken<Map<String, Object>>(){}.getType());
		this.accessToken = (String) tokenInfo.get(AbstractJwtClient.JWT_ACCESS_TOKEN);
		this.refreshToken = (String) tokenInfo.get(AbstractJwtClient.JWT_REFRESH_TOKEN);
		// Gson turns untyped JSON numbers into Double, hence the cast and longValue. For example,
		// a TTL of 3600 is read back as 3600.0 and becomes 3600L. A missing key leaves the field
		// null, and the getter then returns 0.
		final Double ttl = (Double) tokenInfo.get(AbstractJwtClient.JWT_ACCESS_TOKEN_TTL);
		this.accessTokenTtl = (null != ttl) ? ttl.longValue() : null;
		final Double lastRefreshed = (Double) tokenInfo.get(AbstractJwtClient.JWT_LAST_REFRESH);
		this.lastRefresh = (null != lastRefreshed) ? lastRefreshed.longValue() : null;
	}

	/**
	 * Executes a request to the tokenUrl and returns the object resulting from
	 * the response.
	 * 
	 * @return Object resulting from the request
	 */
	protected abstract Object executeRequest();

	/**
	 * Executes a request to the tokenUrl and returns the JsonObject resulting from
	 * the response.
	 * 
	 * @param payload
	 *            Payload to send with authentication call (if necessary)
	 * @param headers
	 *            Optional headers
	 * @return JsonObject resulting from the request
	 * @throws MalformedURLException
	 *             Thrown if there are issues with the token URL
	 * @throws IllegalStateException
	 *             Thrown if the response from the API is null or empty
	 * @throws IOException
	 *             Thrown if there are issues connecting to the token URL
	 */
	public final Object executeRequest(String payload, List<Header> headers) throws MalformedURLException, IllegalStateException, IOException {
		final URL url = new URL(this.getTokenUrl());
		// Only the headers are passed in. Each call builds its own RestApi and closes it after the
		// POST.
		RestApi api = new RestApi(null, null, null, null, null, headers);
		String json;
		try {
			json = api.doPost(url.toString(), payload);
		} finally {
			api.close();
		}

		// A null or empty response body counts as a failed token request.
		if (Util.isNullOrEmpty(json)) {
			// no token data was retrieved
			throw new IllegalStateException(MessageFormat.format("Failed to retrieve tokens", this.getTokenUrl()));
		}

		JsonParser parser = new JsonParser();
		// getAsJsonObject throws IllegalStateException when the response is valid JSON but not an
		// object, such as an array.
		return parser.parse(json).getAsJsonObject();
	}

	/**
	 * Handles the response from executeRequest() and extracts the information out
	 * of it. The extract info logic depends on the service so it is done in
	 * subclasses.
	 * 
	 * @param jsonObject
	 *            Response returned by the token request
	 */
	protected abstract void extractTokenInfo(Object jsonObject);

	/**
	 * Helper method used to convert a PEM formatted private key into a
	 * ready-to-use private key for API requests
	 * 
	 * @param privateKey
	 *            PEM formatted private key
	 * @param privateKeyPassword
	 *            Private key password
	 * @return Private key that can be used to sign API requests
	 * @throws NoSuchAlgorithmException
	 *             Thrown if the algorithm cannot be found
	 * @throws InvalidKeySpecException
	 *             Thrown if the key specification is invalid
	 */
	private static final PrivateKey decryptPrivateKey(final String privateKey, final String privateKeyPassword)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		try {
			// Only the first PEM object in the string is read.
			final PEMParser keyReader = new PEMParser(new StringReader(privateKey));
			Object keyPair = keyReader.readObject();
			keyReader.close();

			/*
			 * Encrypted keys are read as a PEM encrypted key pair instead of a PEM key
			 * pair. In that case the private key password is used to decrypt it.
			 */
			if (keyPair instanceof PEMEncryptedKeyPair) {
				final JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder();
				final PEMDecryptorProvider decryptionProvider = builder.build(privateKeyPassword.toCharArray());
				keyPair = ((PEMEncryptedKeyPair) keyPair).decryptKeyPair(decryptionProvider);
			}

			// Accepts PKCS#8 keys, encrypted or not, and key pairs. Any other PEM object fails this cast.
			final PrivateKeyInfo keyInfo;
			if (keyPair instanceof PKCS8EncryptedPrivateKeyInfo) {
				keyInfo = ((PKCS8EncryptedPrivateKeyInfo) keyPair).decryptPrivateKeyInfo(
						new JceOpenSSLPKCS8DecryptorProviderBuilder().build(privateKeyPassword.toCharArray()));
			} else if (keyPair instanceof PrivateKeyInfo) {
				keyInfo = (PrivateKeyInfo) keyPair;
			} else {
				keyInfo = ((PEMKeyPair) keyPair).getPrivateKeyInfo();
			}
			final PrivateKey decryptedPrivateKey = new JcaPEMKeyConverter().getPrivateKey(keyInfo);

			return decryptedPrivateKey;
		} catch (final IOException | PKCSException | OperatorCreationException e) {
			// IOException is rethrown as unchecked, and the constructor then wraps it again as
			// IllegalStateException.
			throw new RuntimeException(new Message("jwt_err_private_key_parsing").toString(), e);
		}
	}
}
