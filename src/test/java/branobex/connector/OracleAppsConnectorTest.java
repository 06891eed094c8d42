/*
 * Tests the Oracle Apps example app against an H2 database in Oracle mode, set up before each test
 * by H2Example.createAs from init.sql under user APPS. Commands run through RunnerSupport. The
 * provision test runs its plans in order, and each step checks the state left by the ones before
 * it. RunnerSupport.copy makes app variants with one piece of text replaced, to add a schema
 * attribute or a setting.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OracleAppsConnectorTest {

    Path app;

    @BeforeEach
    void database() throws Exception {
        // The H2 database file lives under target.
        app = H2Example.createAs("examples/oracleapps/app.json", "jdbc:h2:./target/oracleapps-example;MODE=Oracle", "APPS", "apps",
                                 "examples/oracleapps/init.sql");
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testIterateGetAndAuthenticate() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        String accounts = run("iterate", "account");
        // Three output lines mean three accounts.
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"ROLES\":[\"General Ledger Super User\",\"System Administrator\"]") && accounts.contains("\"EMPLOYEE_NUMBER\":\"E501\"")
                   && accounts.contains("account OLDUSER (Left the company) {\"END_DATE\":\"2019/01/01\",\"IIQDisabled\":true"), accounts);
        assertTrue(run("iterate", "group").contains("\"MENU_NAME\":\"HR_NAVIGATOR\",\"APPLICATION_NAME\":\"Human Resources\""));
        assertTrue(run("get", "group", "HR Manager").startsWith("group HR Manager"));
        // An unknown user raises ConnectorException naming the id.
        assertTrue(assertThrows(ConnectorException.class, () -> run("get", "account", "NOBODY")).getMessage().contains("Object not found: NOBODY"));
        assertTrue(run("authenticate", "JSMITH", "welcome1").startsWith("Authenticated: account JSMITH"));
        assertThrows(Exception.class, () -> run("authenticate", "JSMITH", "wrong"));
        // A wrong password and an end-dated user are both refused.
        assertThrows(Exception.class, () -> run("authenticate", "OLDUSER", "gone"));
    }

    @Test
    void provision() throws Exception {
        run("provision", "examples/oracleapps/plan-create.json");
        assertTrue(run("get", "account", "KLEE").contains("\"ROLES\":[\"HR Manager\"]"));
        assertThrows(ExpiredPasswordException.class, () -> run("authenticate", "KLEE", "start123")); // a new password must be changed first
        run("provision", "examples/oracleapps/plan-modify.json");
        String john = run("get", "account", "JSMITH");
        assertTrue(john.contains("\"ROLES\":[\"General Ledger Super User\",\"HR Manager\"]") && john.contains("john.smith@example.test"), john);
        run("provision", "examples/oracleapps/plan-disable.json");
        assertTrue(run("get", "account", "MJONES").contains("\"IIQDisabled\":true"));
        run("provision", "examples/oracleapps/plan-enable.json");
        assertTrue(run("get", "account", "OLDUSER").contains("\"IIQDisabled\":false"));
        // Running the same create plan again reports failed, because KLEE already exists.
        assertTrue(run("provision", "examples/oracleapps/plan-create.json").contains("failed"));
        run("provision", "examples/oracleapps/plan-resp-create.json");
        assertTrue(run("get", "group", "GL Inquiry").contains("\"RESPONSIBILITY_KEY\":\"GL_INQUIRY\",\"VERSION\":\"Oracle Application\""));
        // A second create of the same responsibility fails with a unique-constraint error.
        assertTrue(run("provision", "examples/oracleapps/plan-resp-create.json").contains("unique constraint"));
        assertTrue(run("provision", "examples/oracleapps/plan-resp-modify.json").contains("\"DESCRIPTION\":\"GL inquiry and reports\""));
        run("provision", "examples/oracleapps/plan-resp-delete.json");
        // The variant app adds END_DATE after REQUEST_GROUP_NAME so the group's end date is read.
        Path dated = RunnerSupport.copy(app.toString(), "{\"name\": \"REQUEST_GROUP_NAME\"}", "{\"name\": \"REQUEST_GROUP_NAME\"}, {\"name\": \"END_DATE\"}");
        String inquiry = RunnerSupport.run(dated, "get", "group", "GL Inquiry");
        // After the delete plan, GL Inquiry can still be read and its END_DATE is today's date in
        // yyyy/MM/dd, so a delete end-dates the responsibility.
        assertTrue(inquiry.contains("\"MENU_NAME\":\"FND_NAVIGATE4\"") && inquiry.contains("\"END_DATE\":\"" + new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date())), inquiry);
    }

    @Test
    void planWithSeveralRequests() throws Exception {
        // The variant app adds a START_DATE setting next to chunkToFetch.
        Path dated = RunnerSupport.copy(app.toString(), "\"chunkToFetch\": 2", "\"chunkToFetch\": 2, \"START_DATE\": \"2024/01/01\"");
        Path plan = Files.createTempFile("plan", ".json");
        // Three requests: a create without a password, a modify of an unknown user and a role add
        // for MJONES.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"NOPASS\", \"attributes\": [{\"name\": \"DESCRIPTION\", \"op\": \"Set\", \"value\": \"No Password\"}]},"
                           + " {\"op\": \"Modify\", \"nativeIdentity\": \"NOBODY\", \"attributes\": [{\"name\": \"EMAIL_ADDRESS\", \"op\": \"Set\", \"value\": \"x@example.test\"}]},"
                           + " {\"op\": \"Modify\", \"nativeIdentity\": \"MJONES\", \"attributes\": [{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": \"General Ledger Super User\"}]}]}")
                           .getBytes(StandardCharsets.UTF_8));
        String out = RunnerSupport.run(dated, "provision", plan.toString());
        // The failed modify of NOBODY must not stop the other two requests from being committed.
        assertTrue(out.contains("result Create NOPASS: committed object=account NOPASS") && out.contains("result Modify NOBODY: failed")
                   && out.contains("result Modify MJONES: committed object=account MJONES (Mary Jones) {") && out.contains("General Ledger Super User") && !out.contains("ROLES: failed"), out);
        // The failed modify must not have created NOBODY.
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "NOBODY"));
    }
}
