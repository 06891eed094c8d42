/*
 * Runs the Webex connector against a SaasServer that SaasSupport starts fresh before each test,
 * with a copy of the example app pointed at it. The server stops after each test, so every test
 * begins from the seed users. get runs the get command for one account id. The tests cover paged
 * iteration of users and groups, reads of single users, create and modify plans, disable, enable,
 * unlock, password and delete plans, and a password containing & and <.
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

class WebexTest {

    static final String DIR = "examples/webex/";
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
    void testAndPagedIterate() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        // page size 2 over 4 users: startFrom moves on until the total is reached
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // The output must include a disabled user and give MeetingType as a list of two types.
        assertEquals(4, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"*disabled*\":true") && accounts.contains("\"MeetingType\":[\"PRO\",\"STD\"]"), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        // Groups carry both a DisplayName and a GroupName.
        assertTrue(groups.contains("\"DisplayName\":\"Pro Meeting\"") && groups.contains("\"GroupName\":\"STD\""), groups);
    }

    @Test
    void readAndUnknownId() throws Exception {
        assertTrue(get("grace").contains("\"Locked\":\"true\""));
        // An unknown id fails with the server's not-found text in the message.
        Exception e = assertThrows(Exception.class, () -> get("nobody"));
        assertTrue(e.getMessage().contains("Corresponding User not found"), e.getMessage());
    }

    @Test
    void createAndUpdate() throws Exception {
        // The created user must then appear in the paged iteration and in a direct get, with its
        // meeting type and last name.
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-create.json").contains("Committed"));
        // page size 2 over 5 users: the third page brings the fifth
        assertTrue(RunnerSupport.run(app, "iterate", "account").contains("\"WebexID\":\"edsger\""));
        String edsger = get("edsger");
        assertTrue(edsger.contains("\"MeetingType\":[\"STD\"]") && edsger.contains("\"LastName\":\"Dijkstra\""), edsger);
        RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        String ada = get("ada");
        assertTrue(ada.contains("\"MeetingType\":[\"STD\"]") && ada.contains("\"LastName\":\"King\""), ada);
    }

    @Test
    void statusPasswordAndDelete() throws Exception {
        // The plans run in order on one server, each checked by a fresh get of the affected user.
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        assertTrue(get("ada").contains("\"Active\":\"DEACTIVATED\""));
        RunnerSupport.run(app, "provision", DIR + "plan-enable.json");
        assertTrue(get("alan").contains("\"Active\":\"ACTIVATED\""));
        RunnerSupport.run(app, "provision", DIR + "plan-unlock.json");
        assertTrue(get("grace").contains("\"Locked\":\"false\""));
        // After the password plan the new password authenticates. The old one fails with the
        // server's wrong-credential text.
        RunnerSupport.run(app, "provision", DIR + "plan-password.json");
        assertTrue(RunnerSupport.run(app, "authenticate", "ada", "Ada-2").startsWith("Authenticated"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "ada", "Ada-1"));
        assertTrue(e.getMessage().contains("Incorrect user or password"), e.getMessage());
        // Delete goes last, and get must then fail for the deleted user.
        RunnerSupport.run(app, "provision", DIR + "plan-delete.json");
        assertThrows(Exception.class, () -> get("alan"));
    }

    @Test
    void specialCharactersInPasswordAndReplies() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // The Modify changes the admin password to a value with & and <, and the password
        // attribute carries no op.
        Files.write(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"admin\", \"attributes\": [{\"name\": \"password\", \"value\": \"A&b<1\"}]}]}".getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        // A second app copy is made by SaasSupport.app with the strings Admin-1 and the new
        // password. Iterating groups through it must still succeed and return a number containing
        // + and -.
        String groups = RunnerSupport.run(SaasSupport.app(server, DIR + "app.json", "Admin-1", "A&b<1"), "iterate", "group");
        assertTrue(groups.contains("\"PrimaryTollCallInNumber\":\"+1-555-0100\""), groups);
    }
}
