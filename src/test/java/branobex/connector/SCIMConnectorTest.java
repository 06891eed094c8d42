/*
 * Runs the connector's test, schema, iterate, get and provision jobs through RunnerSupport against
 * a RestServer started before each test and stopped after, with the app path given by
 * WebServicesConnectorTest.startApp. Plans from examples/scim are applied in turn and their effect
 * is read back from both the account side and the group side.
 */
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

/** SCIM 1.1 through the UnboundID SCIM SDK (XML data format), against the stand-in's /scim/v1. */
class SCIMConnectorTest {

    RestServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        app = WebServicesConnectorTest.startApp(server, "examples/scim/app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void testSchemaIterateReadDelete() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String schema = RunnerSupport.run(app, "schema", "account");
        // Schema lines are indented two spaces and give name, type and a multi flag.
        assertTrue(schema.contains("  active BOOLEAN") && schema.contains("  groups STRING multi"), schema);
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"familyName\":\"Turing\"") && accounts.contains("\"groups\":[\"sg1\",\"sg2\"]"), accounts);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"members\":[\"s1\",\"s2\"]"));
        // An inactive account carries "*disabled*" true.
        assertTrue(RunnerSupport.run(app, "get", "account", "s3").contains("\"*disabled*\":true"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nope"));
        // The failure message names the missing identity.
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
        assertTrue(RunnerSupport.run(app, "provision", "examples/scim/plan-delete.json").contains("Committed"));
        // After the delete plan, grace no longer appears in the listing.
        assertFalse(RunnerSupport.run(app, "iterate", "account").contains("grace"));
    }

    @Test
    void createUpdateEnableDisableAndMembership() throws Exception {
        String created = RunnerSupport.run(app, "provision", "examples/scim/plan-create.json");
        assertTrue(created.contains("Committed") && created.contains("\"familyName\" : \"Dijkstra\""), created);
        // With DOTALL, the regex pulls the server-assigned id from the create output; if nothing
        // matches, replaceAll leaves the text whole and the get below fails.
        String id = created.replaceAll("(?s).*\"id\" : \"([^\"]+)\".*", "$1");
        assertTrue(RunnerSupport.run(app, "get", "account", id).contains("\"groups\":[\"sg2\"]"));
        // Running the same create again fails with a duplicate-name message instead of making a
        // second user.
        assertTrue(RunnerSupport.run(app, "provision", "examples/scim/plan-create.json").contains("already exists: edsger"));
        RunnerSupport.run(app, "provision", "examples/scim/plan-modify.json");
        String s1 = RunnerSupport.run(app, "get", "account", "s1");
        assertTrue(s1.contains("\"title\":\"Analyst\"") && s1.contains("\"groups\":[\"sg2\"]"), s1);
        // Moving s1 out of sg1 shows on the group side as well as on the account.
        assertFalse(RunnerSupport.run(app, "get", "group", "sg1").contains("\"s1\""));
        RunnerSupport.run(app, "provision", "examples/scim/plan-disable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "s2").contains("\"active\":false"));
        RunnerSupport.run(app, "provision", "examples/scim/plan-enable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "s3").contains("\"active\":true"));
        RunnerSupport.run(app, "provision", "examples/scim/plan-group.json");
        // The group plan leaves s3 in sg1 only.
        assertTrue(RunnerSupport.run(app, "get", "account", "s3").contains("\"groups\":[\"sg1\"]"));
        // an Add and a Remove of members in one request both reach the group
        RunnerSupport.run(app, "provision", "examples/scim/plan-members.json");
        String sg2 = RunnerSupport.run(app, "get", "group", "sg2");
        assertTrue(sg2.contains("\"s3\"") && !sg2.contains("\"s2\""), sg2);
    }
}
