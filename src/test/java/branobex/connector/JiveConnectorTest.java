/*
 * Runs the Jive connector against a SaasServer that is started before each test and stopped after
 * it. Each test works on a copy of the application file that SaasSupport points at that server.
 * The tests cover paged iteration with group memberships, lookups, and provisioning plans that
 * create, modify, enable, disable and delete. They also check that errors name their cause, and
 * that setting groups keeps a group the account already has.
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

import standin.SaasServer;

class JiveConnectorTest {

    static final String DIR = "examples/jive/";
    SaasServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        // Each test starts its own server and takes a new copy of the application, so changes made
        // by one provisioning test do not reach the next.
        server = SaasSupport.start();
        app = SaasSupport.copy(server, DIR + "app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void testAndPagedIterateWithMemberships() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        // page size 2 over 3 people: the second page follows startIndex
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        // Account 3003 is the disabled account and belongs only to group 4001.
        assertTrue(accounts.contains("\"*disabled*\":true,\"groups\":[\"4001\"],\"id\":\"3003\""), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        // Group output carries both administrators and members, listed by username.
        assertTrue(groups.contains("\"administrators\":[\"jiveadmin\"],\"members\":[\"ada\",\"alan\"]"), groups);
    }

    @Test
    void readAndUnknownId() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "3002").contains("\"username\":\"ada\""));
        assertTrue(RunnerSupport.run(app, "get", "group", "4002").contains("\"name\":\"Editors\""));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "9"));
    }

    @Test
    void createAndUpdate() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // The provisioning output shows the object as created, with its group list and username.
        assertTrue(out.contains("\"groups\" : [\"4002\"]") && out.contains("\"username\" : \"grace\""), out);
        out = RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        assertTrue(out.contains("\"familyName\" : \"King\", \"groups\" : [\"4002\"]"), out);
        out = RunnerSupport.run(app, "provision", DIR + "plan-group.json");
        assertTrue(out.contains("\"name\" : \"Reviewers\"") && out.contains("\"description\" : \"Editors of content\""), out);
        // Group 4001's membership, as changed by the earlier plans, is read back with a separate
        // get.
        assertTrue(RunnerSupport.run(app, "get", "group", "4001").contains("\"members\":[\"alan\"]"));
    }

    @Test
    void enableDisableDelete() throws Exception {
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "3002").contains("\"*disabled*\":true"));
        RunnerSupport.run(app, "provision", DIR + "plan-enable.json");
        // The enabled attribute comes back as the string "true", not a JSON boolean.
        assertTrue(RunnerSupport.run(app, "get", "account", "3003").contains("\"enabled\":\"true\""));
        RunnerSupport.run(app, "provision", DIR + "plan-delete.json");
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "3003"));
        // The delete plan removes both account 3003 and group 4002.
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "group", "4002"));
    }

    @Test
    void errorsNameTheirCause() throws Exception {
        // This application copy is built with "jive-secret" set to "wrong", so the test command is
        // expected to fail with the server's 401 message.
        Path bad = SaasSupport.app(server, DIR + "app.json", "jive-secret", "wrong");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        assertTrue(e.getMessage().contains("401 Unauthorized: Bad Credentials"), e.getMessage());
        Path plan = java.nio.file.Files.createTempFile("plan", ".json");
        // The regex removes the password attribute entry from the create plan, together with the
        // comma and whitespace after it.
        java.nio.file.Files.write(plan, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(DIR + "plan-create.json")))
            .replaceAll("\\{\"name\": \"password\"[^}]*\\},\\s*", "").getBytes());
        String out = RunnerSupport.run(app, "provision", plan.toString());
        // A failed create is reported in the output together with the server's reason, rather than
        // thrown.
        assertTrue(out.contains("Failed") && out.contains("Missing Password"), out);
    }

    @Test
    void setGroupsKeepsAGroupAlreadyHeld() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // Account 3002 is ada, who is already a member of group 4001 according to the first test's
        // group listing, so Set has to keep 4001 and add 4002.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"3002\","
            + " \"attributes\": [{\"name\": \"groups\", \"op\": \"Set\", \"value\": [\"4001\", \"4002\"]}]}]}").getBytes("UTF-8"));
        String out = RunnerSupport.run(app, "provision", plan.toString());
        assertTrue(out.contains("\"groups\" : [\"4001\", \"4002\"]"), out);
    }
}
