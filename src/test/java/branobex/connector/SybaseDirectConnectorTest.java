/*
 * Exercises SybaseDirectConnector through RunnerSupport against an H2 database that H2Example sets
 * up from the example config and init script before every test. Plans come from example files,
 * from copies with a name swapped, or from JSON written inline to temp files, and results are read
 * back with get or iterate. Three nested subclasses hook into the connector, and a test rewrites
 * the config's class name to the nested one so a run records the lists passed to
 * createDBUserwithList, reads from a second instance in the middle of a modify, or makes one
 * database unenterable after a read.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Application;
import branobex.object.ProvisioningPlan;

/** SybaseDirectConnector against the stand-in driver's sybase dialect (examples/sybase). */
class SybaseDirectConnectorTest {

    /**
     * Config path that H2Example.create returns; every run in a test uses it unless a test
     * rewrites a copy.
     */
    Path app;

    @BeforeEach
    void database() throws Exception {
        // Called before every test with the example config, a file-based H2 URL under target in
        // the mode the URL names, and the init script.
        app = H2Example.create("examples/sybase/app.json", "jdbc:h2:./target/sybase/master;MODE=MSSQLServer", "examples/sybase/init.sql");
    }

    @Test
    void testIterateAndGet() throws Exception {
        // The whole output is compared, trailing newline included.
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Role and database-group memberships come back as lists, groups written as
        // database.group, and aliases the same way.
        assertTrue(accounts.contains("\"roles\":[\"oper_role\"],\"database_groups\":[\"master.sales\"]") && accounts.contains("\"aliases\":[\"master.dbo\"]"), accounts);
        // split drops trailing empty strings, so a closing newline adds no element and four means
        // four printed groups, one per line.
        assertEquals(4, RunnerSupport.run(app, "iterate", "group").split("\n").length);
        assertTrue(RunnerSupport.run(app, "iterate", "dbgroup").contains("dbgroup master.sales (sales)"));
        assertTrue(RunnerSupport.run(app, "get", "account", "alice").contains("\"db_user_name_detail\":[\"master.alice\"]"));
        assertTrue(RunnerSupport.run(app, "get", "group", "sa_role").startsWith("group sa_role"));
        // A single database group is printed with an object header, while iterate prints the
        // dbgroup type.
        assertTrue(RunnerSupport.run(app, "get", "dbgroup", "master.sales").startsWith("object master.sales"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
    }

    @Test
    void accountLifecycle() throws Exception {
        // The plan files run in a fixed order on the same account, and the checks between them
        // read the state each one leaves.
        assertTrue(RunnerSupport.run(app, "provision", "examples/sybase/plan-create.json").contains("result Create carol: committed"));
        String carol = RunnerSupport.run(app, "get", "account", "carol");
        assertTrue(carol.contains("\"roles\":[\"oper_role\"]") && carol.contains("\"db_user_name_detail\":[\"master.carol\"]"), carol);
        RunnerSupport.run(app, "provision", "examples/sybase/plan-modify.json");
        carol = RunnerSupport.run(app, "get", "account", "carol");
        // After the modify, the role list holds only the new role, the database users are empty
        // and the full name has changed.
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
        // The role made by the create plan now lists a member role.
        assertTrue(RunnerSupport.run(app, "get", "group", "audit_role").contains("\"member_roles\":[\"sso_role\"]"));
        RunnerSupport.run(app, "provision", "examples/sybase/plan-role-delete.json");
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "group", "audit_role"));
    }

    @Test
    void roleNameWithASpaceIsOneName() throws Exception {
        // The copy names the role with a space; both the result line and the later get need the
        // whole name, so nothing may split it at the space.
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
        // The expected message, two spaces included, must appear word for word in the provision
        // output.
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("Cannot add  role no_such_role, it does not exist"));
        // The valid role is still granted beside the existing one, in this order.
        assertTrue(RunnerSupport.run(app, "get", "account", "alice").contains("\"roles\":[\"oper_role\",\"sso_role\"]"));
        // a database that is not on the server's list is refused before any statement names it; a later request keeps its own result
        java.nio.file.Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": [{\"name\": \"database_groups\", \"op\": \"Add\", \"value\": [\"nodb.sales\"]}]},"
            + "{\"op\": \"Enable\", \"nativeIdentity\": \"alice\"}]}").getBytes("UTF-8"));
        // The same temp file is overwritten with a two-request plan.
        String out = RunnerSupport.run(app, "provision", plan.toString());
        // Each request gets its own result line: the first fails on the invalid database name, the
        // second still commits.
        assertTrue(out.contains("result Modify bob: failed errors=[Database name nodb invalid]") && out.contains("result Enable alice: committed object"), out);
    }

    @Test
    void loginWithAQuoteEndingAChunkIsReadOnce() throws Exception {
        // An account name with a single quote, created through a plan so it is present for the
        // chunked read.
        Path plan = java.nio.file.Files.write(java.nio.file.Files.createTempFile("plan", ".json"),
            "{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"o'neil\", \"attributes\": [{\"name\": \"password\", \"op\": \"Set\", \"value\": \"Oneil#1x\"}]}]}".getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        // alice, bob and o'neil make the first chunk of three
        String accounts = RunnerSupport.run(RunnerSupport.copy(app.toString(), "\"DeleteLoginBYdefault\"", "\"chunkToFetch\": 3, \"DeleteLoginBYdefault\""), "iterate", "account");
        // The config gains chunkToFetch 3 ahead of its DeleteLoginBYdefault key; four lines means
        // each of the four accounts once, and a login read twice at the chunk boundary would add a
        // line.
        assertEquals(4, accounts.split("\n").length, accounts);
    }

    /** Keeps the database-user lists a modify hands on to createDBUserwithList. */
    public static class DbUserListsSeen extends SybaseDirectConnector {
        /**
         * Static, so it is shared by every instance in the JVM and outlives a run; the test clears
         * it before use.
         */
        static final List<List<?>> lists = new ArrayList<List<?>>();
        public DbUserListsSeen(Application application) {
            super(application);
        }
        @Override
        @SuppressWarnings("rawtypes")
        public void createDBUserwithList(Map<String, Object> loginUserMap, List dbUserList, String nativeIdentity, Connection connection,
                ProvisioningPlan.AttributeRequest attrReq, HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups, MultiMap multimap_attrReq, boolean isAdd) throws Exception {
            // Copied before the call, so later changes the superclass makes to the same list do
            // not alter what was recorded.
            lists.add(new ArrayList<Object>(dbUserList));
            super.createDBUserwithList(loginUserMap, dbUserList, nativeIdentity, connection, attrReq, hMap_dbGroups, multimap_attrReq, isAdd);
        }
    }

    @Test
    void setOfDatabaseUsersComparesTheRequestedListOnly() throws Exception {
        // Ending the pattern with a quote matches the class name only where it closes a JSON
        // string value.
        Path seen = RunnerSupport.copy(app.toString(), "SybaseDirectConnector\"", "SybaseDirectConnectorTest$DbUserListsSeen\"");
        // One modify asks to Add and then to Set the same database user.
        Path plan = java.nio.file.Files.write(java.nio.file.Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", \"attributes\": ["
            + "{\"name\": \"db_user_name_detail\", \"op\": \"Add\", \"value\": [\"master.alice\"]}, {\"name\": \"db_user_name_detail\", \"op\": \"Set\", \"value\": [\"master.alice\"]}]}]}").getBytes("UTF-8"));
        // Clearing the static list drops anything earlier runs recorded.
        DbUserListsSeen.lists.clear();
        assertTrue(RunnerSupport.run(seen, "provision", plan.toString()).contains("result Modify alice: committed"));
        // alice is already master.alice, so only the Add hands a list on; her group master.sales is no user to create
        assertEquals("[[master.alice]]", DbUserListsSeen.lists.toString());
        // bob has no user in master, only an alias: the Set looks the alias up and goes through
        java.nio.file.Files.write(plan, new String(java.nio.file.Files.readAllBytes(plan), "UTF-8").replace("alice", "bob").getBytes("UTF-8"));
        // This run uses the unrewritten config, so nothing is recorded; only its result is
        // checked.
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("result Modify bob: committed"));
    }

    /** Another instance reads a database group while this one is in the middle of a modify. */
    public static class ReadMeanwhile extends SybaseDirectConnector {
        public ReadMeanwhile(Application application) {
            super(application);
        }
        @Override
        public MultiMap scanPlanForRedandancy(List<ProvisioningPlan.AttributeRequest> attributeRequests, MultiMap userGroupNameMap) throws ConnectorException {
            // The superclass result is computed first, so the second read happens while the modify
            // is under way, and the map is returned unchanged.
            MultiMap map = super.scanPlanForRedandancy(attributeRequests, userGroupNameMap);
            try {
                // A second connector on the same application and connector services, reading
                // alongside this one.
                SybaseDirectConnector other = new SybaseDirectConnector(getApplication());
                other.setConnectorServices(getConnectorServices());
                // assertTrue throws an Error, which the catch below lets through, so a null read
                // fails the run directly; checked failures of getObject are wrapped to fit the
                // throws clause.
                assertTrue(other.getObject("dbgroup", "master.sales", null) != null);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
            return map;
        }
    }

    @Test
    void aModifyKeepsItsEntityTypeWhileAnotherInstanceReads() throws Exception {
        Path meanwhile = RunnerSupport.copy(app.toString(), "SybaseDirectConnector\"", "SybaseDirectConnectorTest$ReadMeanwhile\"");
        Path plan = java.nio.file.Files.write(java.nio.file.Files.createTempFile("plan", ".json"),
            "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", \"attributes\": [{\"name\": \"full_name\", \"op\": \"Set\", \"value\": \"Alice B. Adams\"}]}]}".getBytes("UTF-8"));
        // The modify must still commit and store the new full name after the other instance's
        // read.
        assertTrue(RunnerSupport.run(meanwhile, "provision", plan.toString()).contains("result Modify alice: committed"));
        assertTrue(RunnerSupport.run(app, "get", "account", "alice").contains("Alice B. Adams"));
    }

    /** The service login loses its access to database accounting once a request has been read back. */
    public static class AccountingClosedAfterARead extends SybaseDirectConnector {
        /**
         * Per instance; set by the first read and never reset.
         */
        boolean closed;
        public AccountingClosedAfterARead(Application application) {
            super(application);
        }
        @Override
        public branobex.object.ResourceObject getObject(String objectType, String nativeIdentity, Map<String, Object> options) throws ConnectorException {
            branobex.object.ResourceObject object = super.getObject(objectType, nativeIdentity, options);
            // Set only after the superclass read returns, so that read can still enter accounting.
            closed = true;
            return object;
        }
        @Override
        protected PreparedStatement getStatement(Connection connection, String sql) throws SQLException {
            // Only this exact statement fails once closed; every other SQL goes on to the
            // superclass.
            if (closed && sql.equals("use accounting")) {
                throw new SQLException("Server user id 1 is not a valid user in database 'accounting'");
            }
            return super.getStatement(connection, sql);
        }
    }

    @Test
    void aDatabaseTheLoginCannotEnterFailsTheRequest() throws Exception {
        // An extra script leaves the server with two databases, accounting listed before master.
        Path accounting = java.nio.file.Files.write(java.nio.file.Files.createTempFile("accounting", ".sql"), "DELETE FROM sysdatabases; INSERT INTO sysdatabases (name, dbid) VALUES ('accounting', 4), ('master', 1);".getBytes("UTF-8"));
        Path two = H2Example.create("examples/sybase/app.json", "jdbc:h2:./target/sybase/master;MODE=MSSQLServer", "examples/sybase/init.sql", accounting.toString());
        Path closing = RunnerSupport.copy(two.toString(), "SybaseDirectConnector\"", "SybaseDirectConnectorTest$AccountingClosedAfterARead\"");
        Path plan = java.nio.file.Files.write(java.nio.file.Files.createTempFile("plan", ".json"), ("{\"accountRequests\": ["
            + "{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", \"attributes\": [{\"name\": \"full_name\", \"op\": \"Set\", \"value\": \"Alice B. Adams\"}]},"
            + "{\"op\": \"Delete\", \"nativeIdentity\": \"bob\"}]}").getBytes("UTF-8"));
        // the server lists accounting before master, so bob's delete scans it first: its alias lookup and drop
        // there must not run in another database
        String out = RunnerSupport.run(closing, "provision", plan.toString());
        // The error of the refused use statement must reach the delete's result, which is reported
        // as failed.
        assertTrue(out.contains("result Delete bob: failed") && out.contains("is not a valid user in database 'accounting'"), out);
    }

    @Test
    void customAttributeStaysConfiguredAfterAnIteration() throws Exception {
        // Two rewrites: the config gains a customAttribute list naming cost_center, and
        // cost_center joins the schema next to full_name.
        Path custom = RunnerSupport.copy(RunnerSupport.copy(app.toString(), "\"DeleteLoginBYdefault\"", "\"customAttribute\": [\"cost_center\"], \"DeleteLoginBYdefault\"").toString(),
            "\"name\": \"full_name\"", "\"name\": \"full_name\"}, {\"name\": \"cost_center\"");
        RunnerSupport.run(custom, "iterate", "account");
        // After the iteration, get must still return the account with its header.
        assertTrue(RunnerSupport.run(custom, "get", "account", "alice").startsWith("account alice"));
    }

    @Test
    void shortPasswordIsRefused() throws Exception {
        java.nio.file.Path plan = java.nio.file.Files.createTempFile("plan", ".json");
        java.nio.file.Files.write(plan, "{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"dan\", \"attributes\": [{\"name\": \"password\", \"op\": \"Set\", \"value\": \"abc\"}]}]}".getBytes());
        // A three-character password is below the minimum of six, and the refusal appears in the
        // provision output.
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("Password length is less then the minimum length required 6"));
    }
}
