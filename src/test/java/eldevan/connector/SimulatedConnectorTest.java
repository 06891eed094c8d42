/*
 * Runs the simulated connector through RunnerSupport. Its iterate output comes from the example
 * app file, and its provisioning result depends only on settings in that file, whatever the plan
 * holds.
 */
package eldevan.connector;

import branobex.connector.RunnerSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SimulatedConnectorTest {

    static final String APP = "examples/simulated/app.json";
    static final String PLAN = "examples/simulated/plan.json";

    @Test
    void testAndIterate() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        String accounts = RunnerSupport.run(APP, "iterate", "account");
        // Exactly two accounts, printed one per line with the object type in front.
        assertTrue(accounts.startsWith("account {") && accounts.contains("\"id\":\"u1\"") && accounts.split("\n").length == 2, accounts);
        String groups = RunnerSupport.run(APP, "iterate", "group");
        assertTrue(groups.startsWith("group {") && groups.split("\n").length == 2, groups);
        assertTrue(RunnerSupport.run(APP, "iterate", "account", "name == \"Alan Turing\"").contains("\"id\":\"u2\""));
    }

    @Test
    void provisionTakesTheConfiguredStatus() throws Exception {
        String out = RunnerSupport.run(APP, "provision", PLAN);
        // Splitting on the committed status and subtracting one counts its uses: six results give
        // seven pieces, because a newline follows the last one and split keeps that non-empty
        // tail.
        assertEquals(6, out.split("\\{status:\"Committed\"\\}").length - 1, out);
        assertTrue(out.contains("result Create u3") && out.contains("result Delete u2"), out);
        // without a configured status the plan is queued; a simulated error fails it
        assertTrue(RunnerSupport.run(RunnerSupport.copy(APP, "\"resultStatus\": \"Committed\",", ""), "provision", PLAN)
                   .startsWith("result plan: {status:\"Queued\"}"));
        // Swaps the resultStatus key for a provisioningError entry and renames the old key to x,
        // so the JSON stays valid and the whole plan fails with the error text.
        String failed = RunnerSupport.run(RunnerSupport.copy(APP, "\"resultStatus\"", "\"provisioningError\": \"boom\", \"x\""), "provision", PLAN);
        assertTrue(failed.startsWith("result plan: {status:\"Failed\"") && failed.contains("boom"), failed);
    }

    @Test
    void getAndAuthenticateAreErrorsByDesign() throws Exception {
        // Get throws IllegalArgumentException with this exact not-found message even for an
        // account that iterate lists.
        Exception e = assertThrows(IllegalArgumentException.class, () -> RunnerSupport.run(APP, "get", "account", "u1"));
        assertEquals("account u1 was not found.", e.getMessage());
        // Authenticate is not supported at all and throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> RunnerSupport.run(APP, "authenticate", "u1", "pw"));
    }

    @Test
    void closeSavesTheWatermarkInTheApplicationFile() throws Exception {
        // Turns on connector state in an app copy so that each run's saved state lands in that
        // copy.
        Path app = RunnerSupport.copy(APP, "\"resultStatus\"", "\"simulateConnectorState\": true, \"resultStatus\"");
        RunnerSupport.run(app, "test");
        RunnerSupport.run(app, "test");
        // Two test runs must leave a watermark of 2 written back into the app file.
        assertTrue(new String(Files.readAllBytes(app)).contains("\"watermark\": 2"));
    }
}
