/*
 * Runs EPICConnector end to end through the command runner against the in-memory EHR data. Before
 * each test the data is reseeded from a fresh temporary copy of the seed file, so writes made by
 * one test never reach another. Each test issues runner commands such as test, iterate,
 * partitions, get, authenticate and provision with a named plan file, then checks the printed
 * lines or the exception message. Some tests make variant apps or plans by replacing text in a
 * copy, for example a site name, a password or a user id.
 */
package eldevan.connector;

import branobex.connector.RunnerSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** EPICConnector from the start, against the in-memory EHR stand-in filled from a copy of examples/epic/seed.txt. */
class EPICConnectorTest {

    static final String APP = "examples/epic/app.json";
    Path app;

    @BeforeEach
    void freshStore() throws Exception {
        // The app copy replaces "file:examples/epic" with the new temporary directory.
        // Provisioning then writes to that copy and leaves the seed file untouched.
        Path dir = Files.createTempDirectory("epic");
        Files.copy(Paths.get("examples/epic/seed.txt"), dir.resolve("seed.txt"));
        app = RunnerSupport.copy(APP, "file:examples/epic", "file:" + dir);
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    String provision(String plan) throws Exception {
        // A short plan name such as "create" resolves to examples/epic/plan-create.json.
        return run("provision", "examples/epic/plan-" + plan + ".json");
    }

    @Test
    void testChecksTheAdminUser() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // With site 8888 instead of 1001, the admin user is not found. With the password replaced
        // by "wrong", authentication fails for user 1001.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(app.toString(), "\"siteName\": \"1001\"", "\"siteName\": \"8888\""), "test"));
        assertTrue(e.getMessage().contains("Epic system admin user not found"), e.getMessage());
        e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(app.toString(), "Adm1n-pass", "wrong"), "test"));
        assertTrue(e.getMessage().contains("Authentication failed for user '1001'"), e.getMessage());
    }

    @Test
    void iterateAccountsGroupsDepartmentsAndCategories() throws Exception {
        String accounts = run("iterate", "account");
        // The seed holds three accounts, one output line each.
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"UserID\":\"1002\",\"LinkedTemplateID\":[\"T200\"],\"IsPasswordChangeRequired\":false,\"Name\":\"SMITH, JANE\""), accounts);
        assertEquals("group {\"LinkedTemplateID\":\"T200\",\"LinkedTemplateName\":\"ER NURSE TEMPLATE\"}\n", run("iterate", "group"));
        assertTrue(run("iterate", "Department").contains("Department {\"ExternalID\":\"D20\",\"Name\":\"CARDIOLOGY\"}"));
        assertTrue(run("iterate", "InBasketClassification").contains("{\"Abbreviation\":\"RN\",\"Number\":\"2\",\"Title\":\"Nurse\"}"));
    }

    @Test
    void partitionsSplitTheUsers() throws Exception {
        String out = run("partitions", "account");
        // The output has a "partition" header line followed by that partition's accounts. The
        // first partition starts with user 1001, and a third partition exists with DOE, JOHN among
        // the output.
        assertTrue(out.startsWith("partition Epic Connector Partition 1\naccount {\"IsActive\":true,\"UserID\":\"1001\""), out);
        assertTrue(out.contains("partition Epic Connector Partition 3\n") && out.contains("\"Name\":\"DOE, JOHN\""), out);
    }

    @Test
    void getReadsOneUser() throws Exception {
        assertTrue(run("get", "account", "1003").contains("\"Name\":\"DOE, JOHN\""));
        Exception e = assertThrows(Exception.class, () -> run("get", "account", "9999"));
        // A missing id is reported with the id in single quotes.
        assertTrue(e.getMessage().contains("'9999' was not found"), e.getMessage());
    }

    @Test
    void createWritesAllServices() throws Exception {
        // Reading the created user back shows fields from several services together, including
        // sex, BI default user, last name and group membership.
        assertTrue(provision("create").startsWith("result Create 2001: {status:\"Committed\""));
        String user = run("get", "account", "2001");
        assertTrue(user.contains("\"Sex\":\"Female\",\"BIDefaultUser\":\"1002\",\"UserComplexName_LastName\":\"White\"")
                && user.contains("\"UserGroups\":[\"ER Nurses\"]"), user);
    }

    @Test
    void updateAddsToExistingGroupsAndTemplates() throws Exception {
        provision("create");
        assertTrue(provision("modify").startsWith("result Update 2001: {status:\"Committed\""));
        String user = run("get", "account", "2001");
        // Modify adds ICU Nurses while keeping ER Nurses, and it links template T100 and
        // sub-template S300.
        assertTrue(user.contains("\"Notes\":\"Night shift\"") && user.contains("\"UserGroups\":[\"ER Nurses\",\"ICU Nurses\"]"), user);
        assertTrue(run("iterate", "group").contains("group {\"LinkedTemplateID\":\"T100\""));
        assertEquals("linkedSubTemplate {\"LinkedSubTemplateName\":\"\",\"LinkedSubtemplateIDs\":\"S300\"}\n", run("iterate", "linkedSubTemplate"));
    }

    @Test
    void subTemplatesAfterPagesWithoutNewOnesAreRead() throws Exception {
        provision("create");
        // A second user, 2002, is created and modified from the same plans by replacing the id
        // text. Sub-template S300 must still be listed exactly once.
        run("provision", RunnerSupport.copy("examples/epic/plan-create.json", "2001", "2002").toString());
        run("provision", RunnerSupport.copy("examples/epic/plan-modify.json", "2001", "2002").toString());
        assertEquals("linkedSubTemplate {\"LinkedSubTemplateName\":\"\",\"LinkedSubtemplateIDs\":\"S300\"}\n", run("iterate", "linkedSubTemplate"));
    }

    @Test
    void disableEnableUnlock() throws Exception {
        provision("create");
        // Disable and enable flip IsActive between false and true. Unlock only has to commit.
        assertEquals("result Update 2001: {status:\"Committed\"}\n", provision("disable"));
        assertTrue(run("get", "account", "2001").contains("\"IsActive\":false"));
        provision("enable");
        assertTrue(run("get", "account", "2001").contains("\"IsActive\":true"));
        assertEquals("result Update 2001: {status:\"Committed\"}\n", provision("unlock"));
    }

    @Test
    void setPasswordAndAuthenticate() throws Exception {
        provision("create");
        assertEquals("result Update 2001: {status:\"Committed\"}\n", provision("password"));
        assertTrue(run("authenticate", "2001", "N3w-pass").startsWith("Authenticated: account {\"IsActive\":true,\"UserID\":\"2001\""));
        // A password change for an absent user does not throw. The runner prints a Failed result
        // that carries the not-found message.
        String out = RunnerSupport.run(app, "provision", RunnerSupport.copy("examples/epic/plan-password.json", "2001", "9999").toString());
        assertTrue(out.contains("Failed") && out.contains("'9999' was not found"), out);
    }

    @Test
    void deleteRemovesTheUser() throws Exception {
        provision("create");
        assertEquals("result Delete 2001: {status:\"Committed\"}\n", provision("delete"));
        // After the delete commits, reading the user must throw.
        assertThrows(Exception.class, () -> run("get", "account", "2001"));
    }
}
