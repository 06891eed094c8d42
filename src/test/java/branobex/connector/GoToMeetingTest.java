package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SaasServer;

class GoToMeetingTest {

    static final String DIR = "examples/gotomeeting/";
    SaasServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        // A new server per test, unlike the class-wide servers in the other transport tests, so
        // the lifecycle test may change data freely.
        server = SaasSupport.start();
        app = SaasSupport.copy(server, DIR + "app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void testIterateAndRead() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertTrue(accounts.contains("\"OrganizerKey\":\"701\"") && accounts.contains("\"OrganizerKey\":\"702\""), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.contains("\"GroupName\":\"Sales\"") && groups.contains("\"GroupName\":\"Support\""), groups);
        // Account 702 starts out disabled; the enable plan later turns it Active.
        assertTrue(RunnerSupport.run(app, "get", "account", "702").contains("\"*disabled*\":true"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "9"));
    }

    @Test
    void createDisableEnableDelete() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // The create output echoes the request fields, including the email and group 502.
        assertTrue(out.contains("\"Email\" : \"grace@example.test\"") && out.contains("\"Groups\" : \"502\""), out);
        // The example plans act on different ids: disable is checked on 701, enable on 702, and
        // delete on 1001, which the create plan made.
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "701").contains("\"Status\":\"Suspended\""));
        RunnerSupport.run(app, "provision", DIR + "plan-enable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "702").contains("\"Status\":\"Active\""));
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-delete.json").contains("Committed"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "1001"));
    }

    @Test
    void wrongTokenIsRefused() throws Exception {
        // SaasSupport.app is given the token text and its replacement, yielding an app whose token
        // the server refuses.
        Path bad = SaasSupport.app(server, DIR + "app.json", "g2m-secret", "wrong");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        assertTrue(e.getMessage().contains("access token"), e.getMessage());
    }
}
