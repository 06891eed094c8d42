/*
 * Exercises the database account and role connector against an H2 database that H2Example.createAs
 * sets up from init.sql before every test, using the URL's MODE setting and the given
 * administrator name. Reads go through the runner's test, schema, iterate and get commands.
 * Changes go through provision, either with plan files from examples/db2 or with temp plan files
 * written inline. The tests expect the accounts ALICE, BOB and CAROL and the roles DEVELOPER,
 * AUDITOR and REPORTING to be present as seeded.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DB2WindowsServerConnectorTest {

    Path app;

    @BeforeEach
    void database() throws Exception {
        // The returned path is the configuration that every runner call in the test uses. MODE=DB2
        // in the URL selects H2's compatibility mode of that name.
        app = H2Example.createAs("examples/db2/app.json", "jdbc:h2:./target/db2-example;MODE=DB2", "DB2ADMIN", "secret", "examples/db2/init.sql");
    }

    @Test
    void testSchemaIterateAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        assertTrue(RunnerSupport.run(app, "schema", "account").contains("  roles string multi"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Exactly three lines means one account per line and no other output. The trailing newline
        // adds no empty element, because split drops trailing empty strings.
        assertEquals(3, accounts.split("\n").length, accounts);
        // The expected rights text keeps a trailing space ("SELECT : GRANT "), so the match
        // depends on the value being passed through with exactly that spacing.
        assertTrue(accounts.contains("account CAROL (CAROL)") && accounts.contains("\"rights\":\"SELECT : GRANT \",\"target\":\"TABLE HR.DEPARTMENT\""), accounts);
        String alice = RunnerSupport.run(app, "get", "account", "ALICE");
        assertTrue(alice.contains("\"roles\":[\"DEVELOPER\"]") && alice.contains("\"CREATETABAUTH\":\"Y\"")
                   && alice.contains("\"rights\":\"INSERT : YES \",\"target\":\"TABLE HR.EMPLOYEE\"") && alice.contains("\"target\":\"SCHEMA HR\""), alice);
        String groups = RunnerSupport.run(app, "iterate", "group");
        // REPORTING's record lists AUDITOR under HierarchicalRoles, so role-to-role grants appear
        // on the group object.
        assertTrue(groups.contains("group REPORTING (REPORTING) {\"HierarchicalRoles\":[\"AUDITOR\"]"), groups);
        assertTrue(RunnerSupport.run(app, "get", "group", "AUDITOR").contains("\"target\":\"TABLE HR.EMPLOYEE\""));
        // A missing name raises ObjectNotFoundException rather than producing empty output.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "NOBODY"));
    }

    @Test
    void createModifyAndDeleteAccounts() throws Exception {
        // plan-create adds DAVE. The following get must show roles DEVELOPER then AUDITOR, and
        // both CONNECTAUTH and CREATETABAUTH set to Y.
        assertTrue(RunnerSupport.run(app, "provision", "examples/db2/plan-create.json").contains("result Create dave: committed"));
        String dave = RunnerSupport.run(app, "get", "account", "DAVE");
        assertTrue(dave.contains("\"roles\":[\"DEVELOPER\",\"AUDITOR\"]") && dave.contains("\"CONNECTAUTH\":\"Y\"") && dave.contains("\"CREATETABAUTH\":\"Y\""), dave);
        // Running the same plan a second time does not throw. The duplicate is reported in the
        // output text as the server's already-exist message.
        assertTrue(RunnerSupport.run(app, "provision", "examples/db2/plan-create.json").contains("already exist on server"));
        RunnerSupport.run(app, "provision", "examples/db2/plan-modify.json");
        String alice = RunnerSupport.run(app, "get", "account", "ALICE");
        // After plan-modify, ALICE holds only REPORTING, LOADAUTH is granted and CREATETABAUTH
        // revoked, and the table INSERT right is gone while SELECT remains.
        assertTrue(alice.contains("\"roles\":[\"REPORTING\"]") && alice.contains("\"LOADAUTH\":\"Y\"") && alice.contains("\"CREATETABAUTH\":\"N\"")
                   && !alice.contains("INSERT : YES") && alice.contains("SELECT : YES"), alice);
        // revoking what the user no longer holds is refused by the server
        assertTrue(RunnerSupport.run(app, "provision", "examples/db2/plan-modify.json").contains("SQLCODE=-556"));
        // After plan-delete, BOB can still be read but carries no direct permissions and no
        // CONNECTAUTH.
        RunnerSupport.run(app, "provision", "examples/db2/plan-delete.json");
        String bob = RunnerSupport.run(app, "get", "account", "BOB");
        assertTrue(!bob.contains("directPermissions") && !bob.contains("CONNECTAUTH"), bob);
    }

    @Test
    void modifyAndDeleteRoles() throws Exception {
        RunnerSupport.run(app, "provision", "examples/db2/plan-role-modify.json");
        String developer = RunnerSupport.run(app, "get", "group", "DEVELOPER");
        assertTrue(developer.contains("\"rights\":\"UPDATE : YES \",\"target\":\"TABLE HR.EMPLOYEE\"") && developer.contains("\"target\":\"SCHEMA HR\""), developer);
        // plan-role-modify must leave AUDITOR without direct permissions. No account line may be
        // named DEVELOPER, so roles stay out of the account list.
        assertTrue(!RunnerSupport.run(app, "get", "group", "AUDITOR").contains("directPermissions"));
        assertTrue(!RunnerSupport.run(app, "iterate", "account").contains("DEVELOPER ("));
        // what was granted "to role" is revoked "FROM ROLE"
        assertTrue(RunnerSupport.run(app, "provision", "examples/db2/plan-role-revoke.json").contains("result Modify DEVELOPER: committed"));
        assertTrue(!RunnerSupport.run(app, "get", "group", "DEVELOPER").contains("directPermissions"));
        RunnerSupport.run(app, "provision", "examples/db2/plan-role-delete.json");
        // After the role delete, reading REPORTING raises ObjectNotFoundException. Repeating the
        // delete is reported in the output as an undefined name rather than thrown.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "group", "REPORTING"));
        assertTrue(RunnerSupport.run(app, "provision", "examples/db2/plan-role-delete.json").contains("is an undefined name"));
    }

    @Test
    void setRolesGrantsTheRequestedRole() throws Exception {
        // Set is given a single string instead of a list. ALICE starts with DEVELOPER, so the
        // roles list ending as exactly REPORTING proves the old role was replaced and not just
        // added to.
        Path plan = Files.write(Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"ALICE\","
            + " \"attributes\": [{\"name\": \"roles\", \"op\": \"Set\", \"value\": \"REPORTING\"}]}]}").getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        String alice = RunnerSupport.run(app, "get", "account", "ALICE");
        assertTrue(alice.contains("\"roles\":[\"REPORTING\"]"), alice);
    }

    @Test
    void tablePermissionsUseTheTargetSchema() throws Exception {
        // The target names the PAYROLL schema. The absence of TABLE HR.EMPLOYEE in DEVELOPER's
        // record proves the table was not resolved in HR.
        Path plan = Files.write(Files.createTempFile("plan", ".json"), ("{\"objectRequests\": [{\"type\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"DEVELOPER\","
            + " \"permissions\": [{\"target\": \"TABLE PAYROLL.EMPLOYEE\", \"rights\": \"UPDATE\", \"op\": \"Add\"}]}]}").getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        String developer = RunnerSupport.run(app, "get", "group", "DEVELOPER");
        assertTrue(developer.contains("\"target\":\"TABLE PAYROLL.EMPLOYEE\"") && !developer.contains("TABLE HR.EMPLOYEE"), developer);
    }

    @Test
    void otherAttributesStayOutOfTheGrant() throws Exception {
        // GRANTEETYPE is set in the same request as LOADAUTH. The committed result and the granted
        // LOADAUTH show that an attribute which is not an authority does not break the grant.
        Path plan = Files.write(Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"BOB\", \"attributes\": ["
            + "{\"name\": \"GRANTEETYPE\", \"op\": \"Set\", \"value\": \"Y\"}, {\"name\": \"LOADAUTH\", \"op\": \"Add\", \"value\": \"Y\"}]}]}").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("result Modify BOB: committed"));
        assertTrue(RunnerSupport.run(app, "get", "account", "BOB").contains("\"LOADAUTH\":\"Y\""));
    }
}
