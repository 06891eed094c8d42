/*
 * Runs the PeopleSoft connector end to end through RunnerSupport, asserting on the text that the
 * test, iterate, schema, get and provision commands print or the exceptions they throw. Read-only
 * tests use the shared example app file. Tests that provision first call app(), which copies the
 * data file to a temporary file and points an app copy at it, so changes stay out of the example
 * data. The static data field holds the path of the latest copy, and tests read it back to check
 * what provisioning wrote, such as passwords that iterate and get never print.
 */
package eldevan.connector;

import branobex.connector.RunnerSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** PeopleSoftConnector against the component-interface client stand-in, on a copy of examples/psoft/data.json. */
class PeopleSoftConnectorTest {

    static final String APP = "examples/psoft/app.json";

    /**
     * Set by each app() call and read afterwards by the same test, so it is only meaningful after
     * app() has run in that test.
     */
    static Path data;

    static Path app() throws Exception {
        // A fresh copy per call means every provisioning test starts from the same three accounts.
        data = Files.createTempFile("psoft", ".json");
        Files.copy(Paths.get("examples/psoft/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The app copy swaps the example data path for the temporary one, so the connector reads
        // and writes only the copy.
        return RunnerSupport.copy(APP, "examples/psoft/data.json", data.toString());
    }

    /**
     * Writes the inline plan JSON to a temporary file because the provision command takes a plan
     * path, then returns the printed result lines.
     */
    static String plan(Path app, String json) throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        Files.write(plan, json.getBytes(StandardCharsets.UTF_8));
        return RunnerSupport.run(app, "provision", plan.toString());
    }

    @Test
    void testConnectsAndChecksTheLogin() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        // Replacing the configured password with a wrong one must make the test command throw with
        // the server's login message instead of printing success.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(APP, "Secret1", "wrong"), "test"));
        assertTrue(e.getMessage().contains("Invalid user ID or password for PSADMIN"), e.getMessage());
        // Renaming the role component interface to one that does not exist must also fail the test
        // command, so it checks the interfaces as well as the login.
        e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(APP, "\"ROLE_MAINT\"", "\"NO_CI\""), "test"));
        assertTrue(e.getMessage().contains("Component interface NO_CI does not exist"), e.getMessage());
    }

    @Test
    void iterateAccountsAndRoles() throws Exception {
        String accounts = RunnerSupport.run(APP, "iterate", "account");
        // One printed line per object, so three lines means exactly three accounts in the example
        // data.
        assertEquals(3, accounts.split("\n").length, accounts);
        // A disabled account carries IIQDisabled true, roles come back as a roleNames list, and no
        // Password attribute may appear in iterate output.
        assertTrue(accounts.contains("\"PrimaryEmailAddress\":\"ann.adams@example.com\"") && accounts.contains("\"roleNames\":[\"EMPLOYEE\",\"HR_ADMIN\"]")
                   && accounts.contains("\"IIQDisabled\":true,\"UserID\":\"BAKER\"") && !accounts.contains("Password"), accounts);
        // A filter on the identity attribute must narrow the output to that single account line.
        String one = RunnerSupport.run(APP, "iterate", "account", "UserID == \"CLARK\"");
        assertTrue(one.startsWith("account {") && one.contains("\"UserID\":\"CLARK\"") && one.split("\n").length == 1, one);
        String groups = RunnerSupport.run(APP, "iterate", "group");
        // Roles are iterated as groups, and their permission lists come back as an array.
        assertTrue(groups.contains("\"ROLENAME\":\"HR_ADMIN\"") && groups.contains("\"RolePermissionLists\":[\"HCCPHR\",\"HCCPALL\"]") && groups.split("\n").length == 3, groups);
    }

    @Test
    void schemaIsReadFromTheComponentInterface() throws Exception {
        String schema = RunnerSupport.run(APP, "schema", "account");
        // The schema lists LanguageCode, which comes from the interface, but not roleNames, which
        // iterate adds to accounts.
        assertTrue(schema.contains("  LanguageCode STRING") && !schema.contains("roleNames"), schema);
    }

    @Test
    void getOneAccountOrRole() throws Exception {
        assertTrue(RunnerSupport.run(APP, "get", "account", "BAKER").contains("\"UserDescription\":\"Bob Baker\""));
        assertTrue(RunnerSupport.run(APP, "get", "group", "PAYROLL").contains("\"DESCR\":\"Payroll clerk\""));
        // An unknown identity throws, and its message names the missing ID.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(APP, "get", "account", "NOBODY"));
        assertTrue(e.getMessage().contains("NOBODY"), e.getMessage());
    }

    @Test
    void createAccountWithRoleAndPassword() throws Exception {
        Path app = app();
        String out = RunnerSupport.run(app, "provision", "examples/psoft/plan-create.json");
        // The create result echoes the role it assigned.
        assertTrue(out.startsWith("result Create DAVIS: {status:\"Committed\"") && out.contains("\"roleNames\" : [\"EMPLOYEE\"]"), out);
        // The password is not printed, so it is checked in the copied data file that provisioning
        // wrote.
        assertTrue(new String(Files.readAllBytes(data), StandardCharsets.UTF_8).contains("\"Password\": \"Start123\""));
        out = plan(app, "{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"ADAMS\", \"attributes\": [{\"name\": \"UserDescription\", \"value\": \"A\"}]}]}");
        // Creating an existing account fails that request with an already-exists message instead
        // of overwriting it.
        assertTrue(out.contains("Failed") && out.contains("'ADAMS' already exists"), out);
    }

    @Test
    void updateAttributesAndRoles() throws Exception {
        Path app = app();
        // One Modify both sets an attribute and adds and removes roles, so all three changes are
        // checked together after a single commit.
        String out = plan(app, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"ADAMS\", \"attributes\": ["
                          + "{\"name\": \"UserDescription\", \"value\": \"Ann Adams-Ng\"}, {\"name\": \"roleNames\", \"op\": \"Add\", \"value\": [\"PAYROLL\"]},"
                          + "{\"name\": \"roleNames\", \"op\": \"Remove\", \"value\": [\"HR_ADMIN\"]}]}]}");
        assertTrue(out.contains("Committed"), out);
        String ann = RunnerSupport.run(app, "get", "account", "ADAMS");
        // Starting from EMPLOYEE and HR_ADMIN, removing HR_ADMIN and adding PAYROLL leaves PAYROLL
        // listed before EMPLOYEE, and the assertion depends on that order.
        assertTrue(ann.contains("\"UserDescription\":\"Ann Adams-Ng\"") && ann.contains("\"roleNames\":[\"PAYROLL\",\"EMPLOYEE\"]"), ann);
        out = RunnerSupport.run(app, "provision", "examples/psoft/plan-update.json");
        // This test's fresh data copy has no DAVIS account, so the example update plan fails and
        // its output names DAVIS.
        assertTrue(out.contains("Failed") && out.contains("DAVIS"), out);
    }

    @Test
    void disableAndEnable() throws Exception {
        Path app = app();
        assertTrue(plan(app, "{\"accountRequests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"CLARK\"}]}").contains("Committed"));
        String carol = RunnerSupport.run(app, "get", "account", "CLARK");
        // Disabling sets AccountLocked to 1 and marks the account with IIQDisabled true.
        assertTrue(carol.contains("\"AccountLocked\":1,") && carol.contains("\"IIQDisabled\":true"), carol);
        assertTrue(plan(app, "{\"accountRequests\": [{\"op\": \"Enable\", \"nativeIdentity\": \"BAKER\"}]}").contains("Committed"));
        String bob = RunnerSupport.run(app, "get", "account", "BAKER");
        // Enabling an account that iterate showed as disabled sets AccountLocked to 0 and drops
        // IIQDisabled completely rather than setting it false.
        assertTrue(bob.contains("\"AccountLocked\":0") && !bob.contains("IIQDisabled"), bob);
    }

    @Test
    void setPassword() throws Exception {
        Path app = app();
        // The plan attribute is named password in lower case, but the data file stores it under
        // Password.
        assertTrue(plan(app, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"CLARK\", \"attributes\": [{\"name\": \"password\", \"value\": \"Changed9\"}]}]}")
                   .contains("Committed"));
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        assertTrue(text.contains("\"Password\": \"Changed9\""), text);
    }

    @Test
    void deleteAccount() throws Exception {
        Path app = app();
        String out = plan(app, "{\"accountRequests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"BAKER\"}]}");
        // A successful delete prints exactly one result line with no messages.
        assertEquals("result Delete BAKER: {status:\"Committed\"}\n", out);
        // The example data has three accounts, so one delete leaves two lines.
        assertEquals(2, RunnerSupport.run(app, "iterate", "account").split("\n").length);
        out = plan(app, "{\"accountRequests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"BAKER\"}]}");
        // Deleting the same account again fails with a not-found message instead of succeeding
        // silently.
        assertTrue(out.contains("Failed") && out.contains("'BAKER' was not found"), out);
    }
}
