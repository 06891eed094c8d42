package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SaasServer;

class OktaConnectorTest {

    static final String DIR = "examples/okta/";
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

    /**
     * Runs the runner's get command for one type and native id.
     */
    String get(String type, String id) throws Exception {
        return RunnerSupport.run(app, "get", type, id);
    }

    @Test
    void testSchemaAndPagedIterate() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        String schema = RunnerSupport.run(app, "schema", "account");
        // The schema output lists each attribute indented by two spaces, with multi-valued
        // attributes marked "multi".
        assertTrue(schema.contains("  department STRING") && schema.contains("  costCenters STRING multi"), schema);
        // page size 2 over 4 users: the Link rel="next" header is followed
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertEquals(4, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"groups\":[\"00g1\",\"00g2\"]") && accounts.contains("\"roles\":[\"SUPER_ADMIN\"]"), accounts);
        // Locked and disabled states appear as the *locked* and *disabled* flags.
        assertTrue(accounts.contains("\"*locked*\":true") && accounts.contains("\"*disabled*\":true"), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.contains("\"groupId\":\"00g2\"") && groups.contains("\"applications\":[\"0oa1\"]"), groups);
        // Two output lines mean two applications.
        assertEquals(2, RunnerSupport.run(app, "iterate", "application").split("\n").length);
    }

    @Test
    void readAndUnknownId() throws Exception {
        assertTrue(get("account", "00u2").contains("\"applications\":[\"0oa1\"]"));
        assertTrue(get("group", "00g1").contains("\"name\":\"Everyone\""));
        assertTrue(get("application", "0oa2").contains("\"label\":\"CRM\""));
        Exception e = assertThrows(Exception.class, () -> get("account", "00u9"));
        // An unknown user id fails with the error code E0000007 in the message.
        assertTrue(e.getMessage().contains("E0000007"), e.getMessage());
    }

    @Test
    void createAndUpdateAccount() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // Provision output prints objects as spaced JSON (" : "), unlike the compact JSON of get
        // and iterate.
        assertTrue(out.contains("\"roles\" : [\"READ_ONLY_ADMIN\"]") && out.contains("\"groups\" : [\"00g2\"]")
                   && out.contains("\"applications\" : [\"0oa2\"]") && out.contains("\"status\" : \"PASSWORD_EXPIRED\""), out);
        RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        String ada = get("account", "00u2");
        assertTrue(ada.contains("\"roles\":[\"USER_ADMIN\"]") && ada.contains("\"groups\":[\"00g1\"]")
                   && ada.contains("\"department\":\"Analytics\"") && ada.contains("\"applications\":[\"0oa1\",\"0oa2\"]"), ada);
        RunnerSupport.run(app, "provision", DIR + "plan-set-groups.json");
        assertTrue(get("account", "00u3").contains("\"groups\":[\"00g2\"]"));
        // a decimal profile value read back keeps its digits
        Path plan = Files.createTempFile("plan", ".json");
        // An inline plan setting the decimal 1234567.89 on user 00u2.
        Files.writeString(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"00u2\","
                          + " \"attributes\": [{\"name\": \"costIndex\", \"op\": \"Set\", \"value\": 1234567.89}]}]}");
        // The variant app lists costIndex next to department, so the attribute is written and also
        // read back.
        Path costApp = SaasSupport.app(server, DIR + "app.json", "{\"name\": \"department\"}",
                                       "{\"name\": \"department\"}, {\"name\": \"costIndex\"}");
        RunnerSupport.run(costApp, "provision", plan.toString());
        String cost = RunnerSupport.run(costApp, "get", "account", "00u2");
        assertTrue(cost.contains("\"costIndex\":1234567.89"), cost);
    }

    @Test
    void createAndUpdateGroup() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-group.json");
        assertTrue(out.contains("\"name\" : \"Research\"") && out.contains("\"applications\" : [\"0oa1\"]"), out);
        assertTrue(out.contains("\"description\" : \"Software engineers\"") && out.contains("\"applications\" : []"), out);
    }

    @Test
    void lifecycleAndPassword() throws Exception {
        RunnerSupport.run(app, "provision", DIR + "plan-enable.json");
        assertTrue(get("account", "00u3").contains("\"status\":\"ACTIVE\""));
        RunnerSupport.run(app, "provision", DIR + "plan-unlock.json");
        assertTrue(get("account", "00u4").contains("\"*locked*\":false"));
        RunnerSupport.run(app, "provision", DIR + "plan-password.json");
        // The new password Ada-2 is accepted.
        assertTrue(RunnerSupport.run(app, "authenticate", "ada@example.test", "Ada-2").startsWith("Authenticated: "));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "ada@example.test", "Ada-1"));
        // The old password Ada-1 fails with E0000004.
        assertTrue(e.getMessage().contains("E0000004"), e.getMessage());
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        assertTrue(get("account", "00u2").contains("\"status\":\"SUSPENDED\""));
        // a second disable is refused by the API (not active) and taken as done
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-disable.json").contains("Committed"));
    }

    @Test
    void deleteDeactivatesThenDeletes() throws Exception {
        // Counting pieces between "Committed" gives the number of committed results: two results
        // give three pieces, so 3 - 1 = 2.
        assertEquals(2, RunnerSupport.run(app, "provision", DIR + "plan-delete.json").split("Committed").length - 1);
        assertThrows(Exception.class, () -> get("account", "00u3"));
        // Both the account 00u3 and the group 00g2 are gone afterwards.
        assertThrows(Exception.class, () -> get("group", "00g2"));
    }

    @Test
    void deltaReturnsOnlyTheChangedUser() throws Exception {
        String created = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // Captures the new user's id from the spaced JSON of the create output.
        Matcher id = Pattern.compile("\"id\" : \"(\\w+)\"").matcher(created);
        assertTrue(id.find(), created);
        // A full iteration runs before the change; its output is not checked.
        RunnerSupport.run(app, "iterate", "account");
        Path plan = Files.createTempFile("plan", ".json");
        Files.writeString(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"" + id.group(1)
            + "\", \"attributes\": [{\"name\": \"groups\", \"op\": \"Set\", \"value\": [\"00g1\"]}]}]}");
        RunnerSupport.run(app, "provision", plan.toString());
        // The "delta" property makes the next iteration a delta one; it is cleared in the finally
        // block so later tests iterate in full.
        System.setProperty("delta", "true");
        try {
            String delta = RunnerSupport.run(app, "iterate", "account");
            assertTrue(delta.contains("\"id\":\"" + id.group(1) + "\"") && delta.contains("\"groups\":[\"00g1\"]"), delta);
            // Exactly one record: the user whose groups were just changed.
            assertEquals(1, delta.split("\n").length, delta);
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void rateLimitIsWaitedOutAndRetried() throws Exception {
        server.getSettings().addProperty("okta.throttle", 1);
        long t = System.currentTimeMillis();
        assertTrue(get("account", "00u1").contains("\"login\":\"admin@example.test\""));
        // At least 900 ms must pass, showing the client waited for the rate limit to reset before
        // retrying.
        assertTrue(System.currentTimeMillis() - t >= 900, "waited for the reset");
        // An app variant whose secret text is replaced by "wrong".
        Path bad = SaasSupport.app(server, DIR + "app.json", "okta-secret", "wrong");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        // The bad secret must fail with E0000011.
        assertTrue(e.getMessage().contains("E0000011"), e.getMessage());
    }
}
