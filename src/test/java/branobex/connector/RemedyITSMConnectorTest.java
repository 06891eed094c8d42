/*
 * Exercises RemedyITSMConnector through RunnerSupport on in-memory servers, one per test. Setup
 * loads the example data under a fresh server name and writes a temporary application file whose
 * quoted host is replaced by that name, so ARServerUser connects to the data just loaded. One test
 * covers test, iterate, get and authenticate. Another walks a provisioning sequence in which each
 * plan relies on the ones before it. The last checks that disabling works with an empty reset
 * password.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bmc.arsys.api.ARServerUser;

/** RemedyITSMConnector (Remedy User and Group forms) on the in-memory AR System API stand-in. */
class RemedyITSMConnectorTest {

    /**
     * JUnit builds a new instance for each test, so the counter is static; each setup then takes a
     * name not used before in this JVM, for example remedy-test-1 and then remedy-test-2.
     */
    static int servers;
    Path app;

    @BeforeEach
    void start() throws Exception {
        // each test gets a server of its own, loaded from the example's data
        String server = "remedy-test-" + (++servers);
        ARServerUser.load(server, new String(Files.readAllBytes(Paths.get("examples/remedyitsm/data.json")), "UTF-8"));
        app = Files.createTempFile("app", ".json");
        // The host in the copied file is the quoted loopback address; swapping it for the server
        // name routes this test's connector to its own loaded data, and the example file itself is
        // left unchanged.
        Files.write(app, new String(Files.readAllBytes(Paths.get("examples/remedyitsm/app.json")), "UTF-8")
            .replace("\"127.0.0.1\"", "\"" + server + "\"").getBytes("UTF-8"));
    }

    @Test
    void readJobsAndAuthentication() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Each account prints on one line, so three lines means three user entries.
        assertEquals(3, accounts.split("\n").length, accounts);
        // the group list field holds group ids; they come back as the Group entries' ids
        assertTrue(accounts.contains("\"104\":[\"000000000000101\",\"000000000000102\"]") && accounts.contains("\"*disabled*\":true"), accounts);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"107\":\"View\""));
        assertTrue(RunnerSupport.run(app, "get", "account", "jdoe").contains("\"8\":\"John Doe\""));
        // A missing user surfaces as the thrown ObjectNotFoundException, not as printed text.
        assertThrows(eldevan.ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
        assertTrue(RunnerSupport.run(app, "authenticate", "jdoe", "Secret1!").startsWith("Authenticated: account {"));
        // A wrong password and an unknown user fail in different ways: the first carries the
        // server's error number, the second a missing-user message.
        Exception bad = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "jdoe", "wrong"));
        assertTrue(bad.getMessage().contains("ERROR (623)"), bad.getMessage());
        Exception guest = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "ghost", "x"));
        assertTrue(guest.getMessage().contains("No such user exists"), guest.getMessage());
    }

    @Test
    void provision() throws Exception {
        String created = RunnerSupport.run(app, "provision", "examples/remedyitsm/plan-create.json");
        assertTrue(created.contains("Committed") && created.contains("\"101\" : \"bwayne\"") && created.contains("\"104\" : [\"000000000000102\"]"), created);
        assertTrue(RunnerSupport.run(app, "authenticate", "bwayne", "Secret9!").contains("Bruce Wayne"));
        // The modify plan runs on the data left by the create plan, and its output lists both
        // group ids for jdoe.
        String modified = RunnerSupport.run(app, "provision", "examples/remedyitsm/plan-modify.json");
        assertTrue(modified.contains("john.doe@example.test") && modified.contains("[\"000000000000101\", \"000000000000102\"]"), modified);
        assertTrue(RunnerSupport.run(app, "provision", "examples/remedyitsm/plan-disable.json").contains("Committed"));
        // After disable, the account keeps its other attributes and gains the disabled flag,
        // printed last.
        assertTrue(RunnerSupport.run(app, "iterate", "account").contains("\"101\":\"jdoe\",\"103\":\"john.doe@example.test\",\"104\":[\"000000000000101\",\"000000000000102\"],\"8\":\"John Doe\",\"*disabled*\":true"));
        assertTrue(RunnerSupport.run(app, "provision", "examples/remedyitsm/plan-enable.json").contains("Committed"));
        assertTrue(RunnerSupport.run(app, "authenticate", "asmith", "Welcome-2!").contains("Alice Smith"));
        assertTrue(RunnerSupport.run(app, "provision", "examples/remedyitsm/plan-delete.json").contains("Committed"));
        // After the delete plan, jdoe is gone from the listing entirely.
        assertFalse(RunnerSupport.run(app, "iterate", "account").contains("jdoe"));
    }

    @Test
    void disableWithAnEmptyResetPasswordStillDisables() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // A copy of the disable plan with its reset password blanked; the original plan file stays
        // as it was.
        Files.write(plan, new String(Files.readAllBytes(Paths.get("examples/remedyitsm/plan-disable.json")), "UTF-8")
            .replace("Locked-0ut!", "").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("Committed"));
        assertTrue(RunnerSupport.run(app, "iterate", "account").contains("\"8\":\"John Doe\",\"*disabled*\":true"));
    }
}
