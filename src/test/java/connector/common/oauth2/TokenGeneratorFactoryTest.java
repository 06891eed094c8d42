/*
 * Calls TokenGeneratorFactory.getTokenInfo for the client-credentials and refresh-token grants
 * against a local /token endpoint. That endpoint accepts only a form-encoded POST whose Basic
 * header matches client_id "id" with secret "secret"; anything else gets a 401 with an
 * invalid_client body. The handler stores the last request body and Authorization header in
 * fields, so each test can check what the client sent after the call returns. A final case checks
 * that a builder given no credentials fails at init.
 */
package connector.common.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import connector.common.oauth2.client.OAuth2ClientCredentialsClient;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TokenGeneratorFactoryTest {

	private HttpServer server;
	private String tokenUrl;
	/**
	 * These fields are set on the server's handler thread and read by the test once getTokenInfo
	 * has returned.
	 */
	private String lastBody;
	private String lastAuthorization;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/token", exchange -> {
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Only the header built from id and secret is accepted. The "wrong" secret used
			// further down produces a different header and therefore the 401 branch.
			boolean ok = "POST".equals(exchange.getRequestMethod()) && "Basic aWQ6c2VjcmV0".equals(lastAuthorization)
					&& exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded");
			byte[] answer = (ok ? "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\",\"expires_in\":3600,"
					+ "\"refresh_token\":\"ref-2\",\"scope\":\"read\"}" : "{\"error\":\"invalid_client\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(ok ? 200 : 401, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		tokenUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/**
	 * Every attribute set carries refresh_token "ref-1". The grant type decides whether that token
	 * is sent at all.
	 */
	private Map<String, Object> attributes(String grantType, String secret) {
		Map<String, Object> attrs = new HashMap<>();
		attrs.put("grant_type", grantType);
		attrs.put("token_url", tokenUrl);
		attrs.put("client_id", "id");
		attrs.put("client_secret", secret);
		attrs.put("refresh_token", "ref-1");
		return attrs;
	}

	@Test
	void clientCredentialsGrantFetchesToken() throws Exception {
		long before = System.currentTimeMillis();
		Map<String, Object> token = TokenGeneratorFactory.getTokenInfo(attributes("CLIENT_CREDENTIALS", "secret"));
		// For client credentials the form body holds only the grant type. The client identity
		// travels in the Basic header.
		assertEquals("grant_type=client_credentials", lastBody);
		assertEquals("tok-1", token.get("access_token"));
		// The server replies "bearer", but the returned map holds "Bearer".
		assertEquals("Bearer", token.get("token_type"));
		assertEquals(3600L, token.get("expires_in"));
		// expires_at is in milliseconds. It must be at least the start time plus 3600 s × 1000 =
		// 3,600,000 ms.
		assertTrue((Long) token.get("expires_at") >= before + 3600_000L);
	}

	@Test
	void refreshTokenGrantFetchesToken() throws Exception {
		Map<String, Object> token = TokenGeneratorFactory.getTokenInfo(attributes("REFRESH_TOKEN", "secret"));
		// The refresh grant sends the stored refresh token and the client secret in the body. It
		// also passes the server's Basic header check.
		assertTrue(lastBody.contains("grant_type=refresh_token"), lastBody);
		assertTrue(lastBody.contains("refresh_token=ref-1"), lastBody);
		assertTrue(lastBody.contains("client_secret=secret"), lastBody);
		assertEquals("tok-1", token.get("access_token"));
		// The map holds the refresh token from the response, ref-2, not the ref-1 that was sent.
		assertEquals("ref-2", token.get("refresh_token"));
		assertEquals("read", token.get("scope"));
	}

	@Test
	void rejectedGrantAndMissingCredentialsFail() {
		Exception rejected = assertThrows(Exception.class,
				() -> TokenGeneratorFactory.getTokenInfo(attributes("CLIENT_CREDENTIALS", "wrong")));
		// The server's error body text is passed through into the exception message.
		assertTrue(rejected.getMessage().contains("invalid_client"), rejected.getMessage());

		// This builder has only a token URL and no client id or secret. init must fail, and its
		// message starts with the text exactly as the code spells it.
		BaseTokenClient.OAuth2TokenClientBuilder builder = new OAuth2ClientCredentialsClient.OAuth2ClientCredentialsBuilder()
				.setTokenUrl(tokenUrl);
		Exception missing = assertThrows(Exception.class, builder::init);
		assertNotNull(missing.getMessage());
		assertTrue(missing.getMessage().startsWith("Missing crendentials"), missing.getMessage());
	}
}
