package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SybaseDirectConnector against the stand-in driver's sybase dialect (examples/sybase). */
class SybaseDirectConnectorTest {

    Path app;

    @BeforeEach
    void database() throws Exception {
        app = H2Example.create("examples/sybase/app.json", "jdbc:h2:./target/sybase/master;MODE=MSSQLServer", "examples/sybase/init.sql");
    }

    @Test
    void testIterateAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertTrue(accounts.contains("\"roles\":[\"oper_role\"],\"database_groups\":[\"master.sales\"]") && accounts.contains("\"aliases\":[\"master.dbo\"]"), accounts);
        assertEquals(4, RunnerSupport.run(app, "iterate", "group").split("\n").length);
        assertTrue(RunnerSupport.run(app, "iterate", "dbgroup").contains("dbgroup master.sales (sales)"));
        assertTrue(RunnerSupport.run(app, "get", "account", "alice").contains("\"db_user_name_detail\":[\"master.alice\"]"));
        assertTrue(RunnerSupport.run(app, "get", "group", "sa_role").startsWith("group sa_role"));
        assertTrue(RunnerSupport.run(app, "get", "dbgroup", "master.sales").startsWith("object master.sales"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
    }

    @Test
    void accountLifecycle() throws Exception {
        assertTrue(RunnerSupport.run(app, "provision", "examples/sybase/plan-create.json").contains("result Create carol: committed"));
        String carol = RunnerSupport.run(app, "get", "account", "carol");
        assertTrue(carol.contains("\"roles\":[\"oper_role\"]") && carol.contains("\"db_user_name_detail\":[\"master.carol\"]"), carol);
        RunnerSupport.run(app, "provision", "examples/sybase/plan-modify.json");
        carol = RunnerSupport.run(app, "get", "account", "carol");
        assertTrue(carol.contains("\"roles\":[\"sso_role\"]") && carol.contains("\"db_user_name_detail\":[]") && carol.contains("Carol C. Clark"), carol);
        RunnerSupport.run(app, "provision", "examples/sybase/plan-alias.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "carol").contains("\"aliases\":[\"master.dbo\"]"));
        RunnerSupport.run(app, "provision", "examples/sybase/plan-disable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "carol").contains("\"IIQDisabled\":true"));
        RunnerSupport.run(app, "provision", "examples/sybase/plan-enable.json");
        assertTrue(RunnerSupport.run(app, "provision", "examples/sybase/plan-unlock.json").contains("Account is unlocked"));
        assertTrue(RunnerSupport.run(app, "provision", "examples/sybase/plan-delete.json").contains("result Delete carol: committed"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "carol"));
    }

    @Test
    void roleLifecycle() throws Exception {
        assertTrue(RunnerSupport.run(app, "provision", "examples/sybase/plan-role-create.json").contains("result Create audit_role: committed"));
        RunnerSupport.run(app, "provision", "examples/sybase/plan-role-modify.json");
        assertTrue(RunnerSupport.run(app, "get", "group", "audit_role").contains("\"member_roles\":[\"sso_role\"]"));
        RunnerSupport.run(app, "provision", "examples/sybase/plan-role-delete.json");
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "group", "audit_role"));
    }

    @Test
    void roleNameWithASpaceIsOneName() throws Exception {
        Path plan = RunnerSupport.copy("examples/sybase/plan-role-create.json", "audit_role", "audit role");
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("result Create audit role: committed"));
        RunnerSupport.run(app, "provision", RunnerSupport.copy("examples/sybase/plan-role-modify.json", "audit_role", "audit role").toString());
        assertTrue(RunnerSupport.run(app, "get", "group", "audit role").contains("\"member_roles\":[\"sso_role\"]"));
    }

    @Test
    void rolesAndDatabasesOfAModify() throws Exception {
        // a missing role among the added ones: the others are still granted
        Path plan = java.nio.file.Files.write(java.nio.file.Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", \"attributes\": ["
            + "{\"name\": \"roles\", \"op\": \"Add\", \"value\": [\"no_such_role\", \"sso_role\"]}]}]}").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("Cannot add  role no_such_role, it does not exist"));
        assertTrue(RunnerSupport.run(app, "get", "account", "alice").contains("\"roles\":[\"oper_role\",\"sso_role\"]"));
        // a database that is not on the server's list is refused before any statement names it
        java.nio.file.Files.write(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": [{\"name\": \"database_groups\", \"op\": \"Add\", \"value\": [\"nodb.sales\"]}]}]}".getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("result Modify bob: failed errors=[Database name nodb invalid]"));
    }

    @Test
    void loginWithAQuoteEndingAChunkIsReadOnce() throws Exception {
        Path plan = java.nio.file.Files.write(java.nio.file.Files.createTempFile("plan", ".json"),
            "{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"o'neil\", \"attributes\": [{\"name\": \"password\", \"op\": \"Set\", \"value\": \"Oneil#1x\"}]}]}".getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        // alice, bob and o'neil make the first chunk of three
        String accounts = RunnerSupport.run(RunnerSupport.copy(app.toString(), "\"DeleteLoginBYdefault\"", "\"chunkToFetch\": 3, \"DeleteLoginBYdefault\""), "iterate", "account");
        assertEquals(4, accounts.split("\n").length, accounts);
    }

    @Test
    void shortPasswordIsRefused() throws Exception {
        java.nio.file.Path plan = java.nio.file.Files.createTempFile("plan", ".json");
        java.nio.file.Files.write(plan, "{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"dan\", \"attributes\": [{\"name\": \"password\", \"op\": \"Set\", \"value\": \"abc\"}]}]}".getBytes());
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("Password length is less then the minimum length required 6"));
    }
}
