package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.RestServer;

class OIMConnectorTest {

    RestServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        app = WebServicesConnectorTest.startApp(server, "examples/oim/app.json");
        // A plain text replace of the quoted "8089", so only that exact quoted value in the app
        // copy changes.
        java.nio.file.Files.write(app, new String(java.nio.file.Files.readAllBytes(app), "UTF-8")
            .replace("\"8089\"", "\"" + server.port() + "\"").getBytes("UTF-8"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void testIterateAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Iteration has to begin with jdoe for this check to pass.
        assertTrue(accounts.startsWith("account jdoe (Doe)"), accounts);
        assertTrue(accounts.contains("\"IIQDisabled\":\"true\",\"IIQLocked\":\"true\""), accounts);
        // Two output lines mean two groups.
        assertEquals(2, RunnerSupport.run(app, "iterate", "group").split("\n").length);
        assertTrue(RunnerSupport.run(app, "get", "account", "asmith").contains("\"groups\":[\"Finance\",\"Audit\"]"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "none"));
        // The unknown id must fail with the server's 404 in the message.
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }

    @Test
    void provisionResultsComeFromTheServer() throws Exception {
        // A create answered as queued is reported as queued.
        assertTrue(RunnerSupport.run(app, "provision", "examples/oim/plan-create.json").contains("result Create bwayne: queued"));
        // a queued result of any other request counts as committed
        assertTrue(RunnerSupport.run(app, "provision", "examples/oim/plan-modify.json").contains("result Modify jdoe: committed"));
        RunnerSupport.run(app, "provision", "examples/oim/plan-disable.json");
        RunnerSupport.run(app, "provision", "examples/oim/plan-enable.json");
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // bwayne, created by the first plan, must now be listed with the Audit group and the
        // IIQDisabled flag.
        assertTrue(accounts.contains("account bwayne (Wayne)") && accounts.contains("\"groups\":[\"Audit\"],\"IIQDisabled\":\"true\""), accounts);
        // No account carries IIQLocked after the disable and enable plans.
        assertFalse(accounts.contains("IIQLocked"), accounts);
        RunnerSupport.run(app, "provision", "examples/oim/plan-delete.json");
        // After the delete plan, bwayne no longer appears in the listing.
        assertFalse(RunnerSupport.run(app, "iterate", "account").contains("bwayne"));
    }
}
