package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OracleDBConnectorTest {

    Path app;

    @BeforeEach
    void database() throws Exception {
        app = H2Example.createAs("examples/oracledb/app.json", "jdbc:h2:./target/oracledb-example;MODE=Oracle", "SYSTEM", "manager",
                                 "examples/oracledb/init.sql");
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testIterateGetAndAuthenticate() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        String accounts = run("iterate", "account");
        assertTrue(accounts.contains("account BOB (BOB) {\"IIQDisabled\":true") && accounts.contains("\"ROLES\":[\"CONNECT\",\"HR_READ\"]"), accounts);
        assertTrue(run("iterate", "group").contains("group HR_ADMIN (HR_ADMIN) {\"PASSWORD_REQUIRED\":\"NO\",\"ROLE\":\"HR_ADMIN\""));
        assertTrue(run("get", "account", "ALICE").contains("\"target\":\"HR.EMPLOYEES\""));
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "NOBODY"));
        assertTrue(run("authenticate", "ALICE", "alice1").startsWith("Authenticated: account ALICE"));
        Exception wrong = assertThrows(Exception.class, () -> run("authenticate", "ALICE", "bad"));
        assertTrue(wrong.getMessage().contains("ORA-01017"), wrong.getMessage());
        Exception locked = assertThrows(Exception.class, () -> run("authenticate", "BOB", "bob1"));
        assertTrue(locked.getMessage().contains("ORA-28000"), locked.getMessage());
    }

    @Test
    void provisionAccounts() throws Exception {
        run("provision", "examples/oracledb/plan-create.json");
        String carol = run("get", "account", "CAROL");
        assertTrue(carol.contains("\"ROLES\":[\"HR_READ\"]") && carol.contains("\"CREATE SESSION (ADMIN_OPTION ='NO')\",\"CREATE TABLE (ADMIN_OPTION ='NO')\""), carol);
        assertTrue(run("authenticate", "CAROL", "carol1").startsWith("Authenticated"));
        run("provision", "examples/oracledb/plan-modify.json");
        run("provision", "examples/oracledb/plan-revoke.json");
        String alice = run("get", "account", "ALICE");
        assertTrue(alice.contains("\"ROLES\":[\"CONNECT\",\"HR_ADMIN\"]") && alice.contains("SELECT ANY TABLE") && !alice.contains("directPermissions"), alice);
        assertTrue(run("provision", "examples/oracledb/plan-revoke.json").contains("ORA-01927"));
        run("provision", "examples/oracledb/plan-disable.json");
        assertTrue(run("get", "account", "ALICE").contains("\"ACCOUNT_STATUS\":\"LOCKED\""));
        run("provision", "examples/oracledb/plan-enable.json");
        assertTrue(run("get", "account", "BOB").contains("\"IIQDisabled\":false"));
        run("provision", "examples/oracledb/plan-delete.json");
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "CAROL"));
    }

    @Test
    void provisionRoles() throws Exception {
        run("provision", "examples/oracledb/plan-role-create.json");
        assertTrue(run("get", "group", "APP_USER").contains("\"SYSTEM_PRIVILEGES\":[\"CREATE SESSION (ADMIN_OPTION ='NO')\"],\"ROLES\":[\"HR_READ\"]"));
        run("provision", "examples/oracledb/plan-role-modify.json");
        assertTrue(run("get", "group", "APP_USER").contains("\"SYSTEM_PRIVILEGES\":[\"CREATE TABLE (ADMIN_OPTION ='NO')\"]"));
        run("provision", "examples/oracledb/plan-role-delete.json");
        assertThrows(ObjectNotFoundException.class, () -> run("get", "group", "APP_USER"));
    }
}
