/*
 * Runs the SharePoint connector on a per-test copy of the example data and app file in a new
 * temporary directory, with no server. The sharepoint.data system property points the connector at
 * the copied data file. The tests cover the connection test with a bad password, iteration of
 * accounts and groups, and single reads including a missing account.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SharePointConnectorTest {

    static final String DIR = "examples/sharepoint/";
    Path app;

    @BeforeEach
    void start() throws Exception {
        Path dir = Files.createTempDirectory("sharepoint");
        // The property is set again before every test to that test's fresh copy, so edits made by
        // one test never reach another test's data.
        System.setProperty("sharepoint.data", Files.copy(Paths.get(DIR + "data.json"), dir.resolve("data.json")).toString());
        app = Files.copy(Paths.get(DIR + "app.json"), dir.resolve("app.json"));
    }

    @Test
    void testConnectionAndBadPassword() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        // Changing the credential in the app copy makes the connection test throw with
        // Unauthorized in the message.
        Files.writeString(app, Files.readString(app).replace("sp-secret", "wrong"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
        assertTrue(e.getMessage().contains("Unauthorized"), e.getMessage());
    }

    @Test
    void iterateAccountsOverSearchPagesAndGroups() throws Exception {
        String users = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, users.split("\n").length, users);
        assertTrue(users.contains("\"SharePointGroups\":[\"Site Members\",\"Site Visitors\"]") && users.contains("\"SharePointRoles\":[\"Contribute\"]"), users);
        String groups = RunnerSupport.run(app, "iterate", "group");
        // Group output must begin with the domain group and hold four lines in total.
        assertTrue(groups.startsWith("group EXAMPLE\\Engineering") && groups.split("\n").length == 4, groups);
        assertTrue(groups.contains("\"Description\":\"Read the site\"") && groups.contains("\"OwnerID\":\"3\""), groups);
    }

    @Test
    void getAccountAndGroup() throws Exception {
        // The Java literal "EXAMPLE\\alan" is a single backslash between domain and user.
        assertTrue(RunnerSupport.run(app, "get", "account", "EXAMPLE\\alan").startsWith("account EXAMPLE\\alan (Alan Turing)"));
        assertTrue(RunnerSupport.run(app, "get", "group", "Site Members").startsWith("group Site Members"));
        // A missing account throws, with ERROR_NO_RESULTS_FOUND in the message.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "EXAMPLE\\nobody"));
        assertTrue(e.getMessage().contains("ERROR_NO_RESULTS_FOUND"), e.getMessage());
    }
}
