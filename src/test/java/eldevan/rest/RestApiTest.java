/*
 * Starts a local HTTP server that stands in for a REST backend, points a RestApi client at it, and
 * checks how responses are read. For GET requests the server answers with a result object naming
 * the request path. For any other method it answers with the request body as a duplicate error
 * plus a warning. The test then checks that the root object, the errors and the warnings reach the
 * response objects.
 */
package eldevan.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.GetResponse;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestApiTest {

    private HttpServer server;
    private RestApi api;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which the client reads back through getAddress,
        // so parallel or repeated runs do not clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/api/v1/" context catches every path below it, so whatever resource the client asks
        // for reaches this one handler.
        server.createContext("/api/v1/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Double quotes in the body become single quotes so the error text stays valid JSON;
            // the test's {"id":"x"} comes back as the error "duplicate {'id':'x'}".
            String answer = "GET".equals(exchange.getRequestMethod())
                    ? "{\"result\":{\"name\":\"" + exchange.getRequestURI().getPath() + "\"}}"
                    : "{\"errors\":[\"duplicate " + body.replace("\"", "'") + "\"],\"warnings\":[\"w1\"]}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the declared size
            // matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        api = new RestApi(new URI("http://127.0.0.1:" + server.getAddress().getPort()), "u", "p", "/v1/", "/api",
                Collections.emptyList());
    }

    @AfterEach
    void stop() throws Exception {
        // The client is closed before the server stops.
        api.close();
        server.stop(0);
    }

    @Test
    void responsesExposeRootObjectErrorsAndWarnings() throws Exception {
        // "result" names the member of the answer whose object getObject is expected to return;
        // the asserted path shows the client joining "/api", "/v1/" and "people/7".
        GetResponse get = api.get(new GetRequest("people/7"), "result");
        assertTrue(get.wasSuccessful());
        assertEquals("/api/v1/people/7", get.getObject().get("name").getAsString());

        JsonObject obj = new JsonObject();
        obj.addProperty("id", "x");
        CreateResponse created = api.create(new CreateRequest("people", obj), "");
        // The status is 200, so this failure can only come from the errors array in the body, not
        // from the HTTP status.
        assertFalse(created.wasSuccessful());
        assertArrayEquals(new String[] { "duplicate {'id':'x'}" }, created.getErrors());
        assertArrayEquals(new String[] { "w1" }, created.getWarnings());
    }
}
