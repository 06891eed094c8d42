/*
 * Drives the database-account connector through RunnerSupport against an H2 database in Oracle
 * mode that holds dictionary tables such as DBA_USERS. database() writes a fresh app file before
 * every test. The run and provision helpers wrap RunnerSupport so each test reads as a list of
 * commands. The tests cover listing accounts and roles, password checks and the error codes they
 * surface, and provisioning of accounts, roles and privileges. They also cover per-request results
 * in multi-request plans and the mapping of connection errors to ConnectorException.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;

class OracleDBConnectorTest {

    /**
     * Set anew by the BeforeEach method for every test; run and provision read it.
     */
    Path app;

    @BeforeEach
    void database() throws Exception {
        app = H2Example.createAs("examples/oracledb/app.json", "jdbc:h2:./target/oracledb-example;MODE=Oracle", "SYSTEM", "manager",
                                 "examples/oracledb/init.sql");
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    String provision(String plan) throws Exception {
        // The plan text goes to a temp file because the provision command takes a file path, not
        // JSON.
        Path file = Files.createTempFile("plan", ".json");
        Files.write(file, plan.getBytes(StandardCharsets.UTF_8));
        return run("provision", file.toString());
    }

    @Test
    void testIterateGetAndAuthenticate() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        String accounts = run("iterate", "account");
        // BOB starts out disabled, shown as IIQDisabled true, and holds the roles CONNECT and
        // HR_READ in that order.
        assertTrue(accounts.contains("account BOB (BOB) {\"IIQDisabled\":true") && accounts.contains("\"ROLES\":[\"CONNECT\",\"HR_READ\"]"), accounts);
        assertTrue(run("iterate", "group").contains("group HR_ADMIN (HR_ADMIN) {\"PASSWORD_REQUIRED\":\"NO\",\"ROLE\":\"HR_ADMIN\""));
        // Direct object grants show up as permission entries whose target is written as
        // schema.table.
        assertTrue(run("get", "account", "ALICE").contains("\"target\":\"HR.EMPLOYEES\""));
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "NOBODY"));
        assertTrue(run("authenticate", "ALICE", "alice1").startsWith("Authenticated: account ALICE"));
        // A wrong password and a locked account both fail with a plain Exception whose message
        // carries the database error code: 01017 for the first, 28000 for the second.
        Exception wrong = assertThrows(Exception.class, () -> run("authenticate", "ALICE", "bad"));
        assertTrue(wrong.getMessage().contains("ORA-01017"), wrong.getMessage());
        Exception locked = assertThrows(Exception.class, () -> run("authenticate", "BOB", "bob1"));
        assertTrue(locked.getMessage().contains("ORA-28000"), locked.getMessage());
    }

    @Test
    void provisionAccounts() throws Exception {
        // These steps build on each other. CAROL exists only after plan-create, and plan-delete at
        // the end removes her, which the last get confirms.
        run("provision", "examples/oracledb/plan-create.json");
        String carol = run("get", "account", "CAROL");
        assertTrue(carol.contains("\"ROLES\":[\"HR_READ\"]") && carol.contains("\"CREATE SESSION (ADMIN_OPTION ='NO')\",\"CREATE TABLE (ADMIN_OPTION ='NO')\""), carol);
        assertTrue(run("authenticate", "CAROL", "carol1").startsWith("Authenticated"));
        run("provision", "examples/oracledb/plan-modify.json");
        run("provision", "examples/oracledb/plan-revoke.json");
        String alice = run("get", "account", "ALICE");
        // After the modify and revoke plans, ALICE's roles are CONNECT and HR_ADMIN, she still has
        // SELECT ANY TABLE, and no directPermissions entry remains.
        assertTrue(alice.contains("\"ROLES\":[\"CONNECT\",\"HR_ADMIN\"]") && alice.contains("SELECT ANY TABLE") && !alice.contains("directPermissions"), alice);
        // Running the same revoke plan a second time reports error 01927 inside the printed result
        // instead of throwing.
        assertTrue(run("provision", "examples/oracledb/plan-revoke.json").contains("ORA-01927"));
        run("provision", "examples/oracledb/plan-disable.json");
        assertTrue(run("get", "account", "ALICE").contains("\"ACCOUNT_STATUS\":\"LOCKED\""));
        run("provision", "examples/oracledb/plan-enable.json");
        // Enable is checked on BOB, the account that started disabled.
        assertTrue(run("get", "account", "BOB").contains("\"IIQDisabled\":false"));
        run("provision", "examples/oracledb/plan-delete.json");
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "CAROL"));
    }

    @Test
    void provisionRoles() throws Exception {
        run("provision", "examples/oracledb/plan-role-create.json");
        // Role system privileges print with an ADMIN_OPTION suffix, and granted roles appear in a
        // separate ROLES list.
        assertTrue(run("get", "group", "APP_USER").contains("\"SYSTEM_PRIVILEGES\":[\"CREATE SESSION (ADMIN_OPTION ='NO')\"],\"ROLES\":[\"HR_READ\"]"));
        run("provision", "examples/oracledb/plan-role-modify.json");
        // After the role modify plan, CREATE TABLE is the only system privilege left on APP_USER.
        assertTrue(run("get", "group", "APP_USER").contains("\"SYSTEM_PRIVILEGES\":[\"CREATE TABLE (ADMIN_OPTION ='NO')\"]"));
        run("provision", "examples/oracledb/plan-role-delete.json");
        assertThrows(ObjectNotFoundException.class, () -> run("get", "group", "APP_USER"));
    }

    @Test
    void provisionPlanRequestsKeepTheirOwnResults() throws Exception {
        // ALICE's request must fail while BOB's commits. The output has to keep a separate result
        // line for each request.
        String out = provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"ALICE\", \"attributes\": [{\"name\": \"SYSTEM_PRIVILEGES\", \"op\": \"Add\", \"value\": \"CREATE TABLE\"}]},"
                               + " {\"op\": \"Modify\", \"nativeIdentity\": \"BOB\", \"attributes\": [{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": \"HR_ADMIN\"}]}]}");
        assertTrue(out.contains("result Modify ALICE: failed") && out.contains("result Modify BOB: committed"), out);
    }

    @Test
    void modifyWithPermissionsAlsoAppliesAttributes() throws Exception {
        // A single Modify carries both a permission removal and a role add. The check requires
        // both to take effect, so handling the permissions list must not skip the attribute
        // changes.
        provision("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"ALICE\", \"permissions\": [{\"target\": \"HR.EMPLOYEES\", \"rights\": \"SELECT\", \"op\": \"Remove\"}],"
                  + " \"attributes\": [{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": \"HR_ADMIN\"}]}]}");
        String alice = run("get", "account", "ALICE");
        assertTrue(alice.contains("\"ROLES\":[\"CONNECT\",\"HR_READ\",\"HR_ADMIN\"]") && !alice.contains("directPermissions"), alice);
    }

    @Test
    void modifyAfterDisableLeavesAccountOpen() throws Exception {
        // BOB's Disable runs before ALICE's password change in the same plan. ALICE must stay OPEN
        // and accept the new password, so the earlier lock must not carry over to the next
        // request.
        provision("{\"accountRequests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"BOB\"},"
                  + " {\"op\": \"Modify\", \"nativeIdentity\": \"ALICE\", \"attributes\": [{\"name\": \"PASSWORD\", \"op\": \"Set\", \"value\": \"alice2\"}]}]}");
        assertTrue(run("get", "account", "ALICE").contains("\"ACCOUNT_STATUS\":\"OPEN\""));
        assertTrue(run("authenticate", "ALICE", "alice2").startsWith("Authenticated: account ALICE"));
    }

    @Test
    void rolesOfNameWithApostrophe() throws Exception {
        // The quote character in O'NEIL checks that the new account's role grant is still found
        // when the name contains an apostrophe.
        provision("{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"O'NEIL\", \"attributes\": ["
                  + "{\"name\": \"PASSWORD\", \"op\": \"Set\", \"value\": \"oneil1\"}, {\"name\": \"ROLES\", \"op\": \"Add\", \"value\": [\"HR_READ\"]}]}]}");
        String oneil = run("get", "account", "O'NEIL");
        assertTrue(oneil.contains("\"ROLES\":[\"HR_READ\"]"), oneil);
    }

    @Test
    void authenticateWithExpiredPassword() throws Exception {
        // The regex pulls the H2 URL out of the generated app file, taking the text after the
        // connector's JDBC prefix. The test then opens the same database and marks ALICE as
        // EXPIRED directly in DBA_USERS.
        String url = new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replaceAll("(?s).*\"jdbc:standin:oracle:([^\"]*)\".*", "$1");
        try (Connection c = DriverManager.getConnection(url, "SYSTEM", "manager")) {
            c.createStatement().execute("update DBA_USERS set ACCOUNT_STATUS = 'EXPIRED' where USERNAME = 'ALICE'");
        }
        // An EXPIRED status must surface as ExpiredPasswordException even though the password is
        // correct.
        assertThrows(ExpiredPasswordException.class, () -> run("authenticate", "ALICE", "alice1"));
    }

    @Test
    void lockedAccountAndMessagelessErrorsAreMapped() throws Exception {
        // Copies the app file with SYSTEM's credentials swapped for those of the locked BOB, so
        // opening the connection itself fails.
        Path locked = RunnerSupport.copy(app.toString(), "\"user\": \"SYSTEM\",\n    \"password\": \"manager\"", "\"user\": \"BOB\",\n    \"password\": \"bob1\"");
        Exception e = assertThrows(ConnectorException.class, () -> RunnerSupport.run(locked, "iterate", "account"));
        // The failure arrives as a ConnectorException whose message is a key built around the
        // 28000 code, not the raw database text.
        assertTrue(e.getMessage().contains("con_preopcheck_oracle_invalidconfig_exception_28000_error"), e.getMessage());
        // A RuntimeException with no message, passed with a null second argument, must still be
        // turned into a ConnectorException.
        assertThrows(ConnectorException.class, () -> new ExceptionHandlerService().handleOracleDBException(new RuntimeException(), null, ExceptionOperationTypes.ITERATE));
    }
}
