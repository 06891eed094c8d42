/*
 * Runs the team-account connector against a local SaasServer that is started before and stopped
 * after every test, through a configuration SaasSupport.copy makes for that server. The read paths
 * (test, paged iterate, get) and the provisioning plans from examples/dropbox are checked through
 * RunnerSupport's output. A new server is started for each test.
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

class DropBoxConnectorTest {

    static final String DIR = "examples/dropbox/";
    SaasServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        // copy takes the running server as an argument, so start has to come first.
        server = SaasSupport.start();
        app = SaasSupport.copy(server, DIR + "app.json");
    }

    @AfterEach
    void stop() {
        // AfterEach runs even when a test fails, so no server outlives its test.
        server.stop();
    }

    @Test
    void testAndPagedIterate() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        // page size 2: the second page (cursor) must not drop the rest of the first
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Three lines for three accounts, even though they span two pages.
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"groups\":[\"g:10\"],\"given_name\":\"Alan\""), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.contains("\"group owners\":[\"ada@example.test\"]") && groups.contains("\"members\":[\"alan@example.test\"]"), groups);
    }

    @Test
    void readAndUnknownId() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "dbmid:1").contains("\"role\":\"team_admin\""));
        assertTrue(RunnerSupport.run(app, "get", "group", "g:11").contains("\"group_name\":\"Finance\""));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "dbmid:9"));
        assertTrue(e.getMessage().contains("dbmid:9"), e.getMessage());
    }

    @Test
    void createAccountAndGroup() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // The output must contain the JSON body with exactly this spacing, including the surname
        // and the group list.
        assertTrue(out.contains("Committed") && out.contains("\"surname\" : \"Dijkstra\", \"groups\" : [\"g:11\"]"), out);
        out = RunnerSupport.run(app, "provision", DIR + "plan-group.json");
        assertTrue(out.contains("\"group_name\" : \"Research\""), out);
        out = RunnerSupport.run(app, "provision", DIR + "plan-group.json");
        // Creating the same group twice yields a Failed result that carries the server's conflict
        // code, not an exception.
        assertTrue(out.contains("Failed") && out.contains("already_exist_409"), out);
    }

    @Test
    void updateAccountAndGroupMembers() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        assertTrue(out.contains("\"role\" : \"user_management_admin\", \"surname\" : \"Turing-Smith\", \"groups\" : [\"g:11\"]"), out);
        out = RunnerSupport.run(app, "provision", DIR + "plan-group-members.json");
        assertTrue(out.contains("\"group owners\" : [\"ada@example.test\", \"grace@example.test\"]"), out);
    }

    @Test
    void deleteAndWrongToken() throws Exception {
        // The split count minus one is the number of Committed results, so the plan must commit
        // exactly two deletions.
        assertEquals(2, RunnerSupport.run(app, "provision", DIR + "plan-delete.json").split("Committed").length - 1);
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "dbmid:3"));
        // With the wrong value for the named setting, the test command must fail and its error
        // must carry the HTTP 401 status.
        Path bad = SaasSupport.app(server, DIR + "app.json", "dropbox-secret", "wrong");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }
}
