/*
 * Runs the RSA connector over an admin API whose data is a JSON store file named by the rsa.store
 * system property. Before each test, freshStore copies the example store to a temporary file, sets
 * the property to that copy and gives the test its own app file through RunnerSupport.copy.
 * Because the property is set for the whole JVM, every later command in that test works on the
 * same store copy. Tests then chain provision plans and read back the results with get and
 * authenticate, or by reading the store file directly.
 */
package eldevan.connector;

import branobex.connector.RunnerSupport;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** RSAConnector from the start, over the in-memory admin API stand-in seeded from examples/rsa/store.json. */
class RSAConnectorTest {

    static final String DIR = "examples/rsa/";
    /**
     * Reset by freshStore and replaced inside the version loop, so run always uses the app that
     * was set last.
     */
    Path app;

    @BeforeEach
    void freshStore() throws Exception {
        Path store = Files.createTempFile("rsa-store", ".json");
        Files.copy(Paths.get(DIR + "store.json"), store, StandardCopyOption.REPLACE_EXISTING);
        // The store test reads the store back from this property, so the property and the copy
        // must stay in step.
        System.setProperty("rsa.store", store.toString());
        // Every test gets its own app path, apart from the example app.json.
        app = RunnerSupport.copy(DIR + "app.json", "", "");
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testIterateAndCreateOnEachVersion() throws Exception {
        for (String version : new String[] { "7", "8", "8.2" }) {
            // The store is re-seeded on each pass because the previous version's create left an
            // extra account behind.
            freshStore();
            // Runs after freshStore because freshStore resets app, and this line then overrides it
            // with the version under test.
            app = RunnerSupport.copy(DIR + "app.json", "\"rsaVersion\": \"8\"", "\"rsaVersion\": \"" + version + "\"");
            assertTrue(run("test").startsWith("Test succeeded."), version);
            String accounts = run("iterate", "account");
            // Two account lines, and group membership comes back as a list of group GUIDs.
            assertTrue(accounts.split("\n").length == 2 && accounts.contains("\"groups\":[\"ims.g-vpn\"]"), accounts);
            assertTrue(run("iterate", "group").contains("\"notes\":\"support staff\""), version);
            assertTrue(run("provision", DIR + "plan-create.json").contains("Committed"), version);
            // The account made by the create plan is checked for the group the plan gave it.
            assertTrue(run("get", "account", "mjones").contains("\"groups\":[\"ims.g-help\"]"), version);
        }
    }

    @Test
    void iterateOneAccountByIdentity() throws Exception {
        // Fails the test if iterating by identity does not finish within 20 seconds, instead of
        // letting a slow or stuck run block the suite.
        String out = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> run("iterate", "account", "guid == \"ims.p-jsmith\""));
        assertTrue(out.split("\n").length == 1 && out.contains("\"userID\":\"jsmith\""), out);
    }

    @Test
    void getByGuidOrUserId() throws Exception {
        // Looking up by user ID still returns the GUID.
        assertTrue(run("get", "account", "jsmith").contains("\"guid\":\"ims.p-jsmith\""));
        assertTrue(run("get", "group", "ims.g-vpn").contains("\"groupName\":\"VPN Users\""));
        Exception e = assertThrows(Exception.class, () -> run("get", "account", "nobody"));
        assertTrue(e.getMessage().contains("nobody"), e.getMessage());
    }

    @Test
    void createGroupAndModifyMembershipsAndTokens() throws Exception {
        // The group plan's result echoes the new group's name.
        assertTrue(run("provision", DIR + "plan-group.json").contains("\"groupName\" : \"Auditors\""));
        assertTrue(run("provision", DIR + "plan-modify.json").contains("Committed"));
        String out = run("get", "account", "jsmith");
        assertTrue(out.contains("\"groups\":[\"ims.g-help\"]") && out.contains("\"roles\":[\"HelpDeskAdmin\"]")
                   && out.contains("john.smith@example.com"), out);
        // Whitespace is removed so the regular expression can require token ims.t-2's object to
        // hold assignedUserGuid for this account, and [^}]* keeps the match inside that single
        // object.
        assertTrue(new String(Files.readAllBytes(Paths.get(System.getProperty("rsa.store"))))
                   .replaceAll("\\s", "").matches(".*\"ims.t-2\":\\{[^}]*\"assignedUserGuid\":\"ims.p-jsmith\".*"));
    }

    @Test
    void disableEnableUnlockPasswordAndAuthenticate() throws Exception {
        run("provision", DIR + "plan-disable.json");
        // Disabling shows up in get output as the *disabled* attribute set to true.
        assertTrue(run("get", "account", "jsmith").contains("\"*disabled*\":true"));
        run("provision", DIR + "plan-enable.json");
        run("provision", DIR + "plan-unlock.json");
        // After the enable and unlock plans, the account reads as not disabled.
        assertTrue(run("get", "account", "jsmith").contains("\"*disabled*\":false"));
        run("provision", DIR + "plan-password.json");
        // The new password from the password plan authenticates, while the one before it is
        // rejected with INVALID_CREDENTIALS.
        assertTrue(run("authenticate", "jsmith", "Newer#456").startsWith("Authenticated"));
        Exception e = assertThrows(Exception.class, () -> run("authenticate", "jsmith", "Secret#1"));
        assertTrue(e.getMessage().contains("INVALID_CREDENTIALS"), e.getMessage());
    }

    @Test
    void delete() throws Exception {
        assertTrue(run("provision", DIR + "plan-delete.json").contains("Committed"));
        // After the delete plan, get on the same account throws.
        assertThrows(Exception.class, () -> run("get", "account", "jsmith"));
    }
}
