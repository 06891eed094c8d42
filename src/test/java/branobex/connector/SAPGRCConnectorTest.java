/*
 * Checks the GRC connector's test job against a GrcServer on a free port. Setup starts the server
 * from the example data and copies the app file with the server's port in place of the fixed
 * 18452. The server is stopped after each test. error rewrites the app file and returns the
 * message of the exception the test run throws.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.GrcServer;

class SAPGRCConnectorTest {

    static final String DIR = "examples/sapgrc/";
    GrcServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server pick a free port, read back through port().
        server = new GrcServer(DIR + "data.json", 0);
        app = RunnerSupport.copy(DIR + "app.json", "127.0.0.1:18452", "127.0.0.1:" + server.port());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    String error(String from, String to) throws Exception {
        // Edits are saved to the app file, so within one test a later call builds on the earlier
        // changes.
        Files.writeString(app, Files.readString(app).replace(from, to));
        return assertThrows(Exception.class, () -> RunnerSupport.run(app, "test")).getMessage();
    }

    @Test
    void testSucceeds() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
    }

    @Test
    void wrongPasswordFails() throws Exception {
        assertTrue(error("Grc#Secret1", "wrong").contains("provide correct authentication credentials"));
    }

    @Test
    void userWithoutRiskAnalysisAuthorizationFails() throws Exception {
        // the risk service answers message number 4; the other services answer normally
        Files.writeString(app, Files.readString(app).replace("GRCWSUSER", "GRCNORISK"));
        // error also changes the configured password for this user, and the failure points to the
        // web service connection.
        assertTrue(error("Grc#Secret1", "Grc#Secret2").contains("Connection to one or more web service URL is failed"));
    }

    @Test
    void aLaterTestOfTheSameConnectorSucceedsOnceTheServicesAnswer() throws Exception {
        branobex.object.Application a = new branobex.object.Application();
        a.setAttributes(new branobex.object.Attributes<String, Object>(new org.json.JSONObject(Files.readString(app)).getJSONObject("attributes").toMap()));
        // One connector instance is used for both test runs below, so any state it keeps after a
        // failure is carried into the second run.
        SAPGRCConnector c = new SAPGRCConnector(a);
        c.setConnectorServices((eldevan.ConnectorServices) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { eldevan.ConnectorServices.class }, (p, m, args) -> "decrypt".equals(m.getName()) ? args[0] : null));
        int port = server.port();
        server.stop();
        assertThrows(ConnectorException.class, c::testConfiguration);
        // The new server reuses the old port, so the same unchanged configuration reaches it, and
        // the second testConfiguration must succeed without throwing.
        server = new GrcServer(DIR + "data.json", port);
        c.testConfiguration();
    }
}
