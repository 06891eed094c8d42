/*
 * Tests ApacheHttpClient and RestClient against a JDK HttpServer started fresh on a free loopback
 * port before each test and stopped after it. The server echoes every request back as a JSON
 * string, so the assertions can read the method, URI, headers and body that actually reached it.
 * ApacheHttpClient is checked verb by verb for how persistent and per-call headers combine.
 * RestClient is checked for URL building, JSON decoding of the reply and its exception on an error
 * status.
 */
package connector.common.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The server echoes "METHOD path?query X-Test=header Authorization=header body" as a JSON string,
 * and answers /missing with 404.
 */
class HttpClientTest {

	private HttpServer server;
	private String base;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port. The real port is read back after start to build
		// base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " X-Test="
					+ exchange.getRequestHeaders().getFirst("X-Test") + " Authorization="
					+ exchange.getRequestHeaders().getFirst("Authorization") + " " + body;
			boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
			// Double quotes in the echo are turned into single quotes, so that wrapping the echo
			// in quotes gives a valid JSON string literal.
			byte[] answer = ("\"" + echo.replace("\"", "'") + "\"").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Echo", "yes");
			// The declared length must equal the byte count written below, or the response would
			// be cut short or left incomplete.
			exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void httpClientSendsEachVerbWithHeadersAndBody() throws Exception {
		HttpClient client = new ApacheHttpClient();
		// With the credentials u and p, every request carries the Basic header "Basic dTpw" seen
		// in the expectations below.
		client.setup(false, server.getAddress().getPort(), "u", "p", "10", null);
		client.addHeader("X-Test", "persistent");
		Map<String, String> headers = new HashMap<>();
		headers.put("X-Test", "call");

		// Where a per-call header map is passed, its X-Test value replaces the persistent one. The
		// patch call passes null, so the persistent value is sent instead.
		assertEquals(200, client.get(base + "/a?q=1"));
		assertEquals("\"GET /a?q=1 X-Test=persistent Authorization=Basic dTpw \"", client.getBody());
		assertTrue(client.getResponseHeaders().containsValue("yes"));
		client.post(base + "/a", "{'x':1}", headers);
		assertEquals("\"POST /a X-Test=call Authorization=Basic dTpw {'x':1}\"", client.getBody());
		// The map form is sent URL-encoded, so the space in "v w" arrives as "k=v+w".
		client.put(base + "/a", headers, Map.of("k", "v w"));
		assertEquals("\"PUT /a X-Test=call Authorization=Basic dTpw k=v+w\"", client.getBody());
		client.patch(base + "/a", "p", null);
		assertEquals("\"PATCH /a X-Test=persistent Authorization=Basic dTpw p\"", client.getBody());
		client.delete(base + "/a", headers, null);
		assertEquals("\"DELETE /a X-Test=call Authorization=Basic dTpw \"", client.getBody());
		assertEquals(404, client.get(base + "/missing"));
	}

	@Test
	void restClientParsesJsonAndThrowsOnErrorStatus() throws Exception {
		RestClient rest = new RestClient();
		Map<String, Object> config = new HashMap<>();
		config.put("url", base + "/api");
		rest.configure(config);
		rest.addHeader("X-Test", "h");

		// The id is appended as a path segment with its space encoded as %20. In the query value,
		// "=" is encoded as %3D. No credentials are configured, so no Authorization header is
		// sent.
		assertEquals("GET /api/users/a%20b?filter=x%3Dy X-Test=h Authorization=null ",
				rest.get("users", "a b", "filter", "x=y"));
		// The map body reaches the server as {"n" : 1}. The server's quote swap makes it read {'n'
		// : 1}.
		assertEquals("POST /api X-Test=h Authorization=null {'n' : 1}", rest.post(Map.of("n", 1), null));
		assertEquals("DELETE /api/users X-Test=h Authorization=null ", rest.delete("users", null, null));
		assertEquals("PUT /api/x X-Test=h Authorization=null body", rest.put(base + "/api/x", "body"));

		// A 404 reply makes the client throw ConnectionProblemException, and the exception carries
		// that status.
		RestClient.ConnectionProblemException e = assertThrows(RestClient.ConnectionProblemException.class,
				() -> rest.put(base + "/missing", ""));
		assertEquals(404, e.getStatus());
	}
}
