/*
 * Runs the SCIM 2 connector's jobs through RunnerSupport against a RestServer started before each
 * test and stopped after, with the app file given by WebServicesConnectorTest.startApp.
 * Provisioning tests run iterate on accounts and groups first, then apply the plan files and read
 * the results back. Two tests call the library directly: SCIM2Patcher turns item lists into a
 * PATCH body under a hand-built config, and SCIM2FilterBuilder turns Filter trees into filter
 * strings.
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

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.connector.scim2.SCIM2FilterBuilder;
import standin.RestServer;

class SCIM2ConnectorTest {

    RestServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = new RestServer();
        app = WebServicesConnectorTest.startApp(server, "examples/scim2/app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void testSchemaIterateAndRead() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String schema = RunnerSupport.run(app, "schema", "account");
        // Schema lines are indented two spaces and give the attribute name, its type, then any
        // multi or entitlement flags.
        assertTrue(schema.contains("  name.givenName STRING") && schema.contains("  groups STRING multi entitlement"), schema);
        String all = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, all.split("\n").length, all);
        // An inactive user is shown by the "*disabled*" attribute set to true.
        assertTrue(all.contains("\"groups\":[\"sg1\",\"sg2\"]") && all.contains("\"*disabled*\":true"), all);
        // The runner's filter syntax joins the two name tests with ||, and exactly the two
        // matching users print.
        String one = RunnerSupport.run(app, "iterate", "account", "userName == \"alan\" || userName == \"grace\"");
        assertEquals(2, one.split("\n").length, one);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"members\":[\"s1\",\"s2\"]"));
        assertTrue(RunnerSupport.run(app, "get", "account", "s2").contains("\"name.familyName\":\"Turing\""));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nope"));
    }

    @Test
    void provisionAndMembership() throws Exception {
        // As after the host's aggregations: the schema mappings of both types are in the application.
        RunnerSupport.run(app, "iterate", "account");
        RunnerSupport.run(app, "iterate", "group");
        String created = RunnerSupport.run(app, "provision", "examples/scim2/plan-create.json");
        // Provision output holds the pretty-printed JSON the server returned, hence the spaces
        // around each colon.
        assertTrue(created.contains("Committed") && created.contains("\"groups\" : [\"sg2\"]"), created);
        String modified = RunnerSupport.run(app, "provision", "examples/scim2/plan-modify.json");
        assertTrue(modified.contains("\"title\" : \"Analyst\"") && modified.contains("\"groups\" : [\"sg2\"]"), modified);
        RunnerSupport.run(app, "provision", "examples/scim2/plan-disable.json");
        RunnerSupport.run(app, "provision", "examples/scim2/plan-enable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "s3").contains("\"active\":true"));
        RunnerSupport.run(app, "provision", "examples/scim2/plan-delete.json");
        String all = RunnerSupport.run(app, "iterate", "account");
        assertFalse(all.contains("\"s3\""), all);
        // After the plans, s2 is still listed as inactive with both groups and s3 is gone.
        assertTrue(all.contains("\"active\":false,\"groups\":[\"sg1\",\"sg2\"],\"id\":\"s2\""), all);
        // The group's member list reads s2 alone.
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"members\":[\"s2\"]"));
    }

    @Test
    void patchOfGivenNameKeepsFamilyNameAndDeltaReadsIt() throws Exception {
        RunnerSupport.run(app, "iterate", "account");
        RunnerSupport.run(app, "iterate", "group");
        RunnerSupport.run(app, "provision", "examples/scim2/plan-rename.json");
        // Delta mode is cleared in finally so it cannot affect other tests.
        System.setProperty("delta", "true");
        try {
            String delta = RunnerSupport.run(app, "iterate", "account");
            // Only the renamed account prints, and it keeps its family name beside the new given
            // name.
            assertEquals(1, delta.split("\n").length, delta);
            assertTrue(delta.contains("\"name.familyName\":\"Turing\"") && delta.contains("\"name.givenName\":\"Alan M.\""), delta);
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void patchBuilding() throws Exception {
        eldevan.ConnectorConfig config = new eldevan.ConnectorConfig();
        // A hand-made config with host, basic auth and login details; the host uses the running
        // server's port.
        config.setConfig(new java.util.HashMap<String, Object>(java.util.Map.of("host", "http://127.0.0.1:" + server.port() + "/scim/v2",
            "authType", "Basic", "user", "admin", "password", "admin-secret")));
        eldevan.Schema schema = new eldevan.Schema();
        schema.setObjectType("group");
        eldevan.Schema.Attribute members = new eldevan.Schema.Attribute("members");
        // members is marked multi-valued, while displayName stays single-valued.
        members.setMulti(true);
        schema.setAttributes(java.util.List.of(new eldevan.Schema.Attribute("displayName"), members));
        config.addSchema(schema);
        eldevan.connector.scim2.SCIM2Connector c = new eldevan.connector.scim2.SCIM2Connector();
        c.configure(config, new eldevan.SystemOutLog());
        // The object type is set to group, the type of the only schema added to this config.
        c.setObjectType("group");
        String body = new eldevan.connector.scim2.SCIM2Patcher(c).prepareJsonForPatch(java.util.List.of(
            new eldevan.Item("members", eldevan.Item.Operation.Add, "s1"), new eldevan.Item("members", eldevan.Item.Operation.Add, "s2"),
            new eldevan.Item("members", eldevan.Item.Operation.Remove, "s3"), new eldevan.Item("displayName", eldevan.Item.Operation.Set, "Ops")));
        org.json.JSONArray ops = new org.json.JSONObject(body).getJSONArray("Operations");
        // adds of one attribute fold into one operation; each removal is filtered by value; a Set replaces
        assertTrue(ops.getJSONObject(0).similar(new org.json.JSONObject("{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"s1\"},{\"value\":\"s2\"}]}")), body);
        // The removal of s3 becomes a path filtered by value with an escaped quote, and the Set on
        // displayName becomes a replace.
        assertTrue(body.contains("\"path\":\"members[value eq \\\"s3\\\"]\"") && body.contains("\"op\":\"replace\""), body);
        // items after "groups" still make operations; removing a simple attribute names it in the path
        String after = new eldevan.connector.scim2.SCIM2Patcher(c).prepareJsonForPatch(java.util.List.of(
            new eldevan.Item("groups", eldevan.Item.Operation.Add, "g1"), new eldevan.Item("displayName", eldevan.Item.Operation.Remove, "Ops")));
        // The removal names displayName in the path and does not carry it as a value object.
        assertTrue(after.contains("\"path\":\"displayName\"") && !after.contains("\"value\":{\"displayName\""), after);
    }

    @Test
    void filterBuilding() {
        Filter or = new Filter(Filter.Conjunct.OR);
        or.add("userName", Filter.Operator.EQ, "a\"b");
        // The NULL test with the negate flag true is written as a presence check, title pr.
        or.add("title", Filter.Operator.NULL, null, true);
        Filter and = new Filter();
        and.add("active", Filter.Operator.EQ, Boolean.TRUE, true);
        and.add("displayName", Filter.Operator.STARTS_WITH, "Al");
        // A quote inside a value is escaped with a backslash within the quoted string.
        assertEquals("(userName eq \"a\\\"b\" or title pr)", SCIM2FilterBuilder.buildFilter(or));
        // A new Filter joins its terms with and, and a negated EQ is written as ne.
        assertEquals("(active ne true and displayName sw \"Al\")", SCIM2FilterBuilder.buildFilter(and));
        Filter isNull = new Filter();
        isNull.add("title", Filter.Operator.NULL, null);
        // A NULL test without negation has no filter form, so buildFilter throws
        // ConnectorException.
        assertThrows(ConnectorException.class, () -> SCIM2FilterBuilder.buildFilter(isNull));
    }
}
