/*
 * Drives the connector against an SMAgent loaded from examples/sm/data.json on a free port,
 * started before each test and stopped after. The app file is a copy of the template with the
 * fixed port replaced, and further variants come from RunnerSupport.copy, which replaces text in a
 * file and returns the new path. These variants switch on options such as encryption, search,
 * two-phase aggregation, a user-admin map and extra multi-valued attributes, or edit plans to
 * remove, rename or add fields. provision maps a short name to the plan file
 * examples/sm/plan-<name>.json.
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

import standin.SMAgent;

/** The mainframe-agent connector from the start, against the agent stand-in on a free loopback port (EBCDIC wire). */
class SMConnectorTest {

    SMAgent agent;
    Path app;

    @BeforeEach
    void start() throws Exception {
        agent = new SMAgent("examples/sm/data.json", 0);
        // The template must hold the exact text "port": "7010" for the agent's real port to
        // replace it.
        app = RunnerSupport.copy("examples/sm/app.json", "\"port\": \"7010\"", "\"port\": \"" + agent.getPort() + "\"");
    }

    @AfterEach
    void stop() throws Exception {
        agent.stop();
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    /**
     * Returns the provision output, which holds one "<op> <identity>: committed" or error line per
     * request.
     */
    String provision(String plan) throws Exception {
        return run("provision", "examples/sm/plan-" + plan + ".json");
    }

    @Test
    void testConnectionAndBadPassword() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // Copies the already rewritten app file, so the bad-password variant keeps the agent's
        // port.
        Path bad = RunnerSupport.copy(app.toString(), "Adm1n#pw", "wrong");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        assertTrue(e.getMessage().contains("Administrator or Password is invalid"), e.getMessage());
    }

    @Test
    void encryptedTransactions() throws Exception {
        // Switches the Encryption setting from "-" to "D"; connection test and get must still
        // work.
        Path enc = RunnerSupport.copy(app.toString(), "\"Encryption\": \"-\"", "\"Encryption\": \"D\"");
        assertEquals("Test succeeded.\n", RunnerSupport.run(enc, "test"));
        assertTrue(RunnerSupport.run(enc, "get", "account", "ALICE").startsWith("account ALICE (Alice Archer)"));
    }

    @Test
    void iterateAndGet() throws Exception {
        String accounts = run("iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        // A disabled account is marked with IIQDisabled true, and group lists keep the agent's
        // order.
        assertTrue(accounts.contains("account BOB (Bob Baker)") && accounts.contains("\"IIQDisabled\":true"), accounts);
        assertTrue(accounts.contains("\"groups\":[\"ADMINS\",\"STAFF\"]"), accounts);
        assertEquals(3, run("iterate", "group").split("\n").length);
        assertTrue(run("get", "account", "ALICE").contains("\"groups\":[\"STAFF\",\"AUDIT\"]"));
        // Group reads include the GROUP_PR attribute.
        assertTrue(run("get", "group", "AUDIT").contains("\"GROUP_PR\":\"STAFF\""));
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "NOBODY"));
    }

    @Test
    void iterateGroupWithFilter() throws Exception {
        // Inserting the SEARCH feature ahead of the attributes block lets the iterate filter reach
        // a single group.
        Path search = RunnerSupport.copy(app.toString(), "\"attributes\": {", "\"features\": [\"SEARCH\"], \"attributes\": {");
        String out = RunnerSupport.run(search, "iterate", "group", "GROUP_ID == \"AUDIT\"");
        assertTrue(out.startsWith("group AUDIT (AUDIT)") && out.split("\n").length == 1, out);
        assertTrue(RunnerSupport.run(search, "iterate", "account", "USER_ID == \"ALICE\"").contains("\"groups\":[\"STAFF\",\"AUDIT\"]"));
        // With one-phase aggregation disabled, get must still return the account's groups.
        Path twoPhase = RunnerSupport.copy(app.toString(), "\"attributes\": {", "\"attributes\": {\"disableOnePhaseAggregation\": \"true\",");
        assertTrue(RunnerSupport.run(twoPhase, "get", "account", "CAROL").contains("\"groups\":[\"ADMINS\",\"STAFF\"]"));
    }

    @Test
    void accountLifecycle() throws Exception {
        assertTrue(provision("create").contains("Create DAVE: committed"));
        assertTrue(run("get", "account", "DAVE").contains("\"groups\":[\"STAFF\",\"AUDIT\"]"));
        provision("modify");
        String alice = run("get", "account", "ALICE");
        assertTrue(alice.contains("Alice A. Archer") && alice.contains("\"groups\":[\"STAFF\",\"ADMINS\"]"), alice);
        assertTrue(provision("password").contains("\"PWD_LIFE\":\"1\""));
        provision("disable");
        assertTrue(run("get", "account", "ALICE").contains("\"IIQDisabled\":true"));
        provision("enable");
        assertTrue(run("get", "account", "BOB").contains("\"IIQDisabled\":false"));
        assertTrue(provision("delete").contains("Delete CAROL: committed"));
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "CAROL"));
        // Deleting an unknown user is reported in the result text rather than thrown.
        assertTrue(provision("delete-unknown").contains("User NOBODY not found"));
    }

    @Test
    void passwordChangeWithCurrentPasswordAfterDisable() throws Exception {
        // Disables BOB first by renaming the identity in a copy of the disable plan.
        RunnerSupport.run(app, "provision", RunnerSupport.copy("examples/sm/plan-disable.json", "ALICE", "BOB").toString());
        // Adds an arguments block with the current password to the password request, which must
        // still commit for the disabled account.
        Path change = RunnerSupport.copy("examples/sm/plan-password.json", "\"N3w#pass\"}",
                "\"N3w#pass\", \"arguments\": {\"currentPassword\": \"Bob#1\"}}");
        assertTrue(run("provision", change.toString()).contains("Modify BOB: committed"));
    }

    @Test
    void authenticate() throws Exception {
        assertTrue(run("authenticate", "ALICE", "Alice#1").contains("account ALICE (Alice Archer)"));
        assertThrows(AuthenticationFailedException.class, () -> run("authenticate", "ALICE", "wrong"));
        assertThrows(ObjectNotFoundException.class, () -> run("authenticate", "NOBODY", "x"));
    }

    @Test
    void groupLifecycle() throws Exception {
        provision("group");
        provision("group-modify");
        assertTrue(run("get", "group", "OPS").contains("\"DESCRIPTION\":\"Operations staff\""));
        provision("group-delete");
        // Creating and then deleting OPS brings the group count back to three.
        assertEquals(3, run("iterate", "group").split("\n").length);
    }

    /**
     * Writes a one-request plan that modifies BOB with the given attribute requests, encoded as
     * UTF-8.
     */
    Path plan(String attributes) throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"BOB\", \"attributes\": ["
                + attributes + "]}]}").getBytes("UTF-8"));
        return plan;
    }

    @Test
    void modifyWithoutIdentityFailsThePlan() throws Exception {
        // Removing nativeIdentity from the modify plan gives an error in the plan result instead
        // of an exception.
        Path plan = RunnerSupport.copy("examples/sm/plan-modify.json", "\"nativeIdentity\": \"ALICE\", ", "");
        String out = run("provision", plan.toString());
        assertTrue(out.contains("errors=[Modify account failed with error: Missing account identity]"), out);
    }

    @Test
    void addToTwoMultiValuedAttributes() throws Exception {
        // Adds ROLES and CATS as multi-valued schema attributes in a copy of the app file.
        Path multi = RunnerSupport.copy(app.toString(), "{\"name\": \"USER_ADMIN\"},",
                "{\"name\": \"USER_ADMIN\"}, {\"name\": \"ROLES\", \"multi\": true}, {\"name\": \"CATS\", \"multi\": true},");
        String out = RunnerSupport.run(multi, "provision", plan("{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": \"R1\"}, "
                + "{\"name\": \"CATS\", \"op\": \"Add\", \"value\": \"C1\"}").toString());
        // Both Adds in one request must show up, each in its own attribute.
        assertTrue(out.contains("\"CATS\":[\"C1\"]") && out.contains("\"ROLES\":[\"R1\"]"), out);
    }

    @Test
    void groupNamesContainingOneAnother() throws Exception {
        provision("group");
        // A second group, OPS1, has a name that starts with OPS, to test matching of names that
        // contain one another.
        run("provision", RunnerSupport.copy("examples/sm/plan-group.json", "\"OPS\"", "\"OPS1\"").toString());
        String out = run("provision", plan("{\"name\": \"groups\", \"op\": \"Add\", \"value\": \"OPS\"}, "
                + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": \"OPS1\"}").toString());
        // Splitting on the marker and subtracting one counts its occurrences; two means both group
        // Adds committed separately.
        assertEquals(2, out.split("groups: committed").length - 1, out);
    }

    @Test
    void userAdminValueMissingFromMap() throws Exception {
        // The map covers only Y, so the plan's USER_ADMIN value No is missing from it; the account
        // is still created and reads back N.
        Path mapped = RunnerSupport.copy(app.toString(), "\"pageSize\"", "\"UserAdminMap\": {\"Y\": \"Yes\"}, \"pageSize\"");
        Path plan = RunnerSupport.copy("examples/sm/plan-create.json", "\"Dave Dyer\"}", "\"Dave Dyer\"}, {\"name\": \"USER_ADMIN\", \"value\": \"No\"}");
        assertTrue(RunnerSupport.run(mapped, "provision", plan.toString()).contains("Create DAVE: committed"));
        assertTrue(RunnerSupport.run(mapped, "get", "account", "DAVE").contains("\"USER_ADMIN\":\"N\""));
    }
}
