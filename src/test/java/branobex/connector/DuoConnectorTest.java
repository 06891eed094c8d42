/*
 * Runs the user connector against a local SaasServer started for each test and stopped after it,
 * through a configuration SaasSupport.copy makes for that server. get is shorthand for reading one
 * account by id. Each test applies plans from examples/duo and then reads accounts back to check
 * their status, groups and phones.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SaasServer;

class DuoConnectorTest {

    static final String DIR = "examples/duo/";
    SaasServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = SaasSupport.start();
        app = SaasSupport.copy(server, DIR + "app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    String get(String id) throws Exception {
        return RunnerSupport.run(app, "get", "account", id);
    }

    @Test
    void testIterateAndRead() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded."));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Splitting on a newline followed by "account " leaves one piece per account, so three
        // pieces means three accounts.
        assertEquals(3, accounts.split("\naccount ").length, accounts);
        // Locked and disabled states are reported as the *locked* and *disabled* attributes.
        assertTrue(accounts.contains("\"*locked*\":true") && accounts.contains("\"*disabled*\":true"), accounts);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"name\":\"Admins\""));
        // With one value each, groups and phones come back as plain strings, not arrays.
        assertTrue(get("DU1").contains("\"groups\":\"DG1\",\"phones\":\"+15555550101\""));
        Exception e = assertThrows(Exception.class, () -> get("DU9"));
        assertTrue(e.getMessage().contains("DU9"), e.getMessage());
    }

    @Test
    void createWithGroupsAndPhones() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // The output must contain the created body with this exact spacing, with the new group and
        // phone as single strings.
        assertTrue(out.contains("\"groups\" : \"DG2\", \"phones\" : \"+15555550199\"") && out.contains("\"username\" : \"edsger\""), out);
    }

    @Test
    void updateGroupsAndPhones() throws Exception {
        RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        String ada = get("DU1");
        assertTrue(ada.contains("\"groups\":\"DG2\",\"phones\":\"+15555550102\"") && ada.contains("\"realname\":\"Ada King\""), ada);
    }

    @Test
    void statusChangesAndDelete() throws Exception {
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        assertTrue(get("DU1").contains("\"status\":\"disabled\""));
        RunnerSupport.run(app, "provision", DIR + "plan-enable.json");
        assertTrue(get("DU2").contains("\"status\":\"active\""));
        RunnerSupport.run(app, "provision", DIR + "plan-unlock.json");
        // Unlock returns DU3 to status active, the same status that enable gives DU2.
        assertTrue(get("DU3").contains("\"status\":\"active\""));
        RunnerSupport.run(app, "provision", DIR + "plan-delete.json");
        assertThrows(Exception.class, () -> get("DU2"));
    }

    @Test
    void wrongSecretFailsTheSignature() throws Exception {
        // With the wrong value for the named setting, the request signature fails, and the
        // server's 401 text must reach the exception message.
        Path bad = SaasSupport.app(server, DIR + "app.json", "duo-secret-key", "wrong");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        assertTrue(e.getMessage().contains("401 Invalid signature"), e.getMessage());
    }

    @Test
    void deletingAMissingAccountCommits() throws Exception {
        RunnerSupport.run(app, "provision", DIR + "plan-delete.json");
        // Running the delete plan again, after its accounts are already gone, still reports
        // Committed instead of failing.
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-delete.json").contains("Committed"));
    }
}
