package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import standin.RestServer;

class ServiceNowConnectorTest {

    /**
     * A new instance is created for every test, so provisioning done in one test does not carry
     * over into the next.
     */
    RestServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        server.load(new String(Files.readAllBytes(Paths.get("examples/servicenow/data.json")), "UTF-8"));
        // The app file returned here is passed to every RunnerSupport.run call below.
        app = WebServicesConnectorTest.startApp(server, "examples/servicenow/app.json");
    }

    @AfterEach
    void stop() {
        // Pairs with the new server created in start, so each test's server is stopped once that
        // test ends.
        server.stop();
    }

    @Test
    void testIteratePagedAndRead() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Four output lines means four account records. The output is passed as the failure
        // message, so a wrong count prints what was actually returned.
        assertEquals(4, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"roles\":[\"r01\"],\"active\":\"true\",\"groups\":[\"g01\"]"), accounts);
        // Both status flags must appear somewhere in the iteration, so at least one seeded account
        // is locked and at least one is disabled.
        assertTrue(accounts.contains("\"*locked*\":true") && accounts.contains("\"*disabled*\":true"), accounts);
        assertEquals(2, RunnerSupport.run(app, "iterate", "group").split("\n").length);
        assertTrue(RunnerSupport.run(app, "get", "account", "u02").contains("\"user_name\":\"beth.anglin\""));
        // An unknown id makes run throw rather than print an empty result, and the message names
        // the id that was asked for.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nope"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
    }

    @Test
    void provisionThroughImportSets() throws Exception {
        // Plans run in this order against the same data: create, modify, disable, unlock, enable,
        // then delete. Each later assertion depends on every earlier step having been applied.
        String created = RunnerSupport.run(app, "provision", "examples/servicenow/plan-create.json");
        assertTrue(created.contains("Committed") && created.contains("\"user_name\" : \"dana.scully\"") && created.contains("\"groups\" : [\"g02\"]"), created);
        String modified = RunnerSupport.run(app, "provision", "examples/servicenow/plan-modify.json");
        assertTrue(modified.contains("\"roles\" : [\"r01\", \"r02\"]") && modified.contains("\"groups\" : [\"g02\"]")
            && modified.contains("abel.tuter@example.test"), modified);
        RunnerSupport.run(app, "provision", "examples/servicenow/plan-disable.json");
        RunnerSupport.run(app, "provision", "examples/servicenow/plan-unlock.json");
        RunnerSupport.run(app, "provision", "examples/servicenow/plan-enable.json");
        String beth = RunnerSupport.run(app, "get", "account", "u02");
        // The expected values for u02 and u03 are the combined result of the disable, unlock and
        // enable plans above, not of any single plan.
        assertTrue(beth.contains("\"active\":\"false\"") && beth.contains("\"locked_out\":\"false\""), beth);
        assertTrue(RunnerSupport.run(app, "get", "account", "u03").contains("\"active\":\"true\""));
        assertTrue(RunnerSupport.run(app, "provision", "examples/servicenow/plan-delete.json").contains("Committed"));
        // After the delete plan, the removed user name no longer appears anywhere in a full
        // iteration.
        assertFalse(RunnerSupport.run(app, "iterate", "account").contains("carl.moody"));
        // a second create of the same user name is refused by the instance
        assertTrue(RunnerSupport.run(app, "provision", "examples/servicenow/plan-create.json").contains("already exists"));
    }

    @Test
    void passwordSetIsTheLoginAuthenticateChecks() throws Exception {
        // Login works with the seeded credential, and the output names the matching user; a wrong
        // password makes run throw.
        assertTrue(RunnerSupport.run(app, "authenticate", "u01", "Secret1!").contains("abel.tuter"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "u01", "wrong"));
        // After the password plan commits, u02 can log in with the value that plan set. This shows
        // the provisioned password is the one authenticate checks.
        assertTrue(RunnerSupport.run(app, "provision", "examples/servicenow/plan-password.json").contains("Committed"));
        assertTrue(RunnerSupport.run(app, "authenticate", "u02", "Beth2026!").contains("beth.anglin"));
    }

    @Test
    void deltaReadsUsersChangedSinceLastRun() throws Exception {
        // A full iteration runs first, so the delta iteration later has a previous run to compare
        // against.
        RunnerSupport.run(app, "iterate", "account");
        RunnerSupport.run(app, "provision", "examples/servicenow/plan-modify.json");
        // u02 only leaves a group: the delete is seen in sys_audit_delete
        RunnerSupport.run(app, "provision", "examples/servicenow/plan-leave-group.json");
        // Delta mode is read from a JVM-wide system property. It is cleared in finally so later
        // tests go back to full iteration even if an assertion fails.
        System.setProperty("delta", "true");
        try {
            String delta = RunnerSupport.run(app, "iterate", "account");
            // Two lines are expected: the account changed by the modify plan, and an incomplete
            // final-update marker for u02 that comes from the group removal alone.
            assertEquals(2, delta.split("\n").length, delta);
            assertTrue(delta.contains("abel.tuter@example.test") && delta.contains("{\"finalUpdate\":true,\"sys_id\":\"u02\",\"incomplete\":true}"), delta);
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void groupRolesAreReadAndWrittenOnTheGroup() throws Exception {
        // Before the plan, g01 carries role r01.
        assertTrue(RunnerSupport.run(app, "get", "group", "g01").contains("\"roles\":[\"r01\"]"));
        RunnerSupport.run(app, "provision", "examples/servicenow/plan-group-roles.json");
        String groups = RunnerSupport.run(app, "iterate", "group");
        // After the group-roles plan, g01 has no roles key and g02 has r02. Account iteration
        // shows no r02, so roles written on a group do not appear on its members.
        assertTrue(groups.contains("\"sys_id\":\"g01\"}") && groups.contains("\"sys_id\":\"g02\",\"roles\":[\"r02\"]"), groups);
        assertFalse(RunnerSupport.run(app, "iterate", "account").contains("r02"));
        // a group read by its name gets the roles of its sys_id
        assertTrue(RunnerSupport.run(app, "get", "group", "Network").contains("\"roles\":[\"r02\"]"));
    }

    @Test
    void queryBuildingAndErrorMapping() {
        // Parameters are encoded and joined in insertion order. Example: user_name=a b^active=true
        // becomes user_name%3Da+b%5Eactive%3Dtrue, with = as %3D, space as + and ^ as %5E.
        GetRecordsRequest r = new GetRecordsRequest("/table/sys_user");
        r.addParam("sysparm_query", "user_name=a b^active=true");
        r.addParam("sysparm_limit", "2");
        assertEquals("/table/sys_user?sysparm_query=user_name%3Da+b%5Eactive%3Dtrue&sysparm_limit=2", r.toUrl());
        // An error body exposes the error object and the status, and getResults is null.
        GetRecordsResponse notFound = new GetRecordsResponse("{\"error\":{\"message\":\"No Record found\",\"detail\":\"x\"},\"status\":\"failure\"}", "");
        assertEquals("No Record found", notFound.getError().get("message").getAsString());
        assertEquals("failure", notFound.getStatus().getAsString());
        assertNull(notFound.getResults());
        // A result array gives a count of 2, with no error and no single result object.
        GetRecordsResponse page = new GetRecordsResponse("{\"result\":[{\"sys_id\":\"a\"},{\"sys_id\":\"b\"}]}", "");
        assertEquals(2, page.getRecordsCount());
        assertNull(page.getError());
        assertNull(page.getResultObject());
    }
}
