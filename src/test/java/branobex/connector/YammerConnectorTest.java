/*
 * Runs the Yammer example app end to end through the command runner, against one local SaaS server
 * shared by every test in the class. The app definition is copied so that it targets that server.
 * Each test drives the runner with commands such as test, iterate and get, then checks either the
 * printed JSON lines or the message of the exception thrown.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.SaasServer;

class YammerConnectorTest {

    static SaasServer server;
    static Path app;

    @BeforeAll
    static void start() throws Exception {
        // The server has to be running before the copy is made, because the copied app is built
        // from this server.
        server = SaasSupport.start();
        app = SaasSupport.copy(server, "examples/yammer/app.json");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void testAndIterateWithMemberships() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // The output has one line per account, so three lines mean three accounts. The failure
        // message prints the whole output.
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"*disabled*\":true") && accounts.contains("\"Groups\":[\"202\"]"), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.contains("\"GroupMembers\":[\"ada\",\"alan\"]"), groups);
    }

    @Test
    void readAndErrors() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "101").contains("\"Groups\":[\"201\"]"));
        assertTrue(RunnerSupport.run(app, "get", "group", "202").contains("\"GroupMembers\":[\"grace\"]"));
        // No account has id 9, so the runner must throw and pass the server's 404 status through
        // in its message.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "9"));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
        // This variant is built from the same example with the extra arguments "yammer-secret" and
        // "wrong". With it, the test command must fail with the server's token rejection.
        Path bad = SaasSupport.app(server, "examples/yammer/app.json", "yammer-secret", "wrong");
        e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        assertTrue(e.getMessage().contains("Invalid Access Token"), e.getMessage());
    }
}
