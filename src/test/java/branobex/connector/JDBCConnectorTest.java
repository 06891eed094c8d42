/*
 * Checks JDBCConnector in two ways. One is through runner commands on an H2 database that is
 * created before each test from examples/jdbc. The other is through direct calls to its
 * SQL-building methods. Several tests first rewrite the application file to switch a rule, break a
 * query or swap in the KeepingStatements subclass. One test reuses a single connector instance
 * across several iterations and lookups. The last test counts the statements that were prepared
 * and checks that each one was closed.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.ConnectorServices;

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

class JDBCConnectorTest {

    /**
     * DATABASE_TO_LOWER=TRUE makes H2 store unquoted names in lower case, so the SQL in the
     * example files can use lower-case table names.
     */
    static final String URL = "jdbc:h2:./target/jdbc-example;DATABASE_TO_LOWER=TRUE";
    Path app;

    @BeforeEach
    void database() throws Exception {
        // This runs before every test, so each test gets an application path fresh from
        // H2Example.create, together with the init script's data.
        app = H2Example.create("examples/jdbc/app.json", URL, "examples/jdbc/init.sql");
    }

    @Test
    void testAndSchema() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        // The schema command prints each attribute on its own indented line as name and type.
        assertTrue(RunnerSupport.run(app, "schema", "account").contains("  groups string"));
    }

    @Test
    void iterateMergesRowsAndFilters() throws Exception {
        String all = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, all.split("\n").length, all);
        // The joined rows are merged into one account per identity, so u1001's groups appear as a
        // single list.
        assertTrue(all.contains("\"groups\":[\"admins\",\"dev\"]"), all);
        String some = RunnerSupport.run(app, "iterate", "account", "dept == \"Engineering\"");
        // The department filter keeps u1001 and u1003 and drops u1002, and the output stays in
        // identity order.
        assertTrue(some.startsWith("account u1001") && some.contains("account u1003") && !some.contains("u1002"), some);
        assertEquals(2, RunnerSupport.run(app, "iterate", "group").split("\n").length);
    }

    @Test
    void getAndPartitions() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "u1002").startsWith("account u1002 (Alan Turing)"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
        String parts = RunnerSupport.run(app, "partitions", "account");
        // Splitting on a newline followed by "account " and subtracting one counts every account
        // line except the first line of the output, so three accounts are spread across the
        // partitions.
        assertEquals(3, parts.split("\naccount ").length - 1, parts);
        // u1002 appears after the header of the second of the two partitions.
        assertTrue(parts.indexOf("account u1002") > parts.indexOf("partition 2 of 2"), parts);
    }

    @Test
    void deltaIterateReadsAndConsumesDeltaTable() throws Exception {
        // The delta property switches the next runs to delta iteration; the finally block clears
        // it so that later tests iterate normally.
        System.setProperty("delta", "true");
        try {
            assertTrue(RunnerSupport.run(app, "iterate", "account").startsWith("account u1002 (Alan Turing)"));
            // Iterating a second time yields nothing, because the first delta run consumed the
            // delta table's row.
            assertEquals("", RunnerSupport.run(app, "iterate", "account"));
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void provisionThroughRules() throws Exception {
        // With the operation rule, the output has one result line for the plan and one for each
        // request.
        assertEquals("result plan: committed\nresult Create u1004: committed\n", RunnerSupport.run(app, "provision", "examples/jdbc/plan-create.json"));
        RunnerSupport.run(app, "provision", "examples/jdbc/plan-modify.json");
        String got = RunnerSupport.run(app, "get", "account", "u1004");
        assertTrue(got.contains("\"groups\":[\"admins\"]") && got.contains("\"dept\":\"Engineering\""), got);
        RunnerSupport.run(app, "provision", "examples/jdbc/plan-disable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "u1004").contains("\"status\":\"disabled\""));
        RunnerSupport.run(app, "provision", "examples/jdbc/plan-enable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "u1004").contains("\"status\":\"active\""));
        RunnerSupport.run(app, "provision", "examples/jdbc/plan-delete.json");
        // Deleting an account that no longer exists is reported as a failed result in the output
        // rather than thrown.
        assertTrue(RunnerSupport.run(app, "provision", "examples/jdbc/plan-delete.json").contains("failed errors=[") );
    }

    @Test
    void globalRuleRunsOnceForThePlan() throws Exception {
        // Renaming the operationRule key to globalRule makes the rule run once for the whole plan;
        // here it reports that u1004 does not exist in the new database.
        Files.write(app, new String(Files.readAllBytes(app)).replace("\"operationRule\"", "\"globalRule\"").getBytes());
        assertTrue(RunnerSupport.run(app, "provision", "examples/jdbc/plan-disable.json").contains("No account u1004"));
        Path plan = Files.createTempFile("plan", ".json");
        Files.write(plan, "{\"accountRequests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"u1001\"}]}".getBytes());
        // Only the plan-level result line is printed, with no line for each request.
        assertEquals("result plan: committed\n", RunnerSupport.run(app, "provision", plan.toString()));
        assertTrue(RunnerSupport.run(app, "get", "account", "u1001").contains("\"status\":\"disabled\""));
    }

    @Test
    void wrongSqlIsAnError() throws Exception {
        // The group query now names a table that does not exist, and the error message must
        // include that table name in either case.
        Files.write(app, new String(Files.readAllBytes(app)).replace("from groups order", "from nosuch order").getBytes());
        ConnectorException e = assertThrows(ConnectorException.class, () -> RunnerSupport.run(app, "iterate", "group"));
        assertTrue(e.getMessage().contains("NOSUCH") || e.getMessage().contains("nosuch"), e.getMessage());
    }

    @Test
    void sqlBuildingRules() throws Exception {
        Application app = new Application();
        app.setAttribute("account.SQL", "select u.id, u.dept as department from users u order by u.id");
        app.setAttribute("account.deltaTable", "user_delta");
        app.setAttribute("group.SQL", "select name from groups where kind = 'x';");
        Schema schema = new Schema("account", "users");
        schema.setIdentityAttribute("id");
        app.addSchema(schema);
        JDBCConnector c = new JDBCConnector(app);
        // Values are upper-cased and single quotes are doubled, so r'd becomes 'R''D'; ne is
        // written as !=, and each value of the in list is upper-cased too.
        assertEquals("(UPPER(dept) = 'R''D' AND (UPPER(id) != 'U1' OR UPPER(id) IN ('A', 'B')))", c.createFilterString(Filter.and(
            Filter.eq("dept", "r'd"), Filter.or(Filter.ne("id", "u1"), Filter.in("id", java.util.Arrays.asList("a", "b"))))));
        // The filter's attribute name "department" is turned back into the column u.dept. The
        // WHERE clause is inserted in front of "order by", which leaves the double space before
        // it.
        assertEquals("select u.id, u.dept as department from users u  WHERE UPPER(u.dept) = 'X' order by u.id",
            c.getIterateSQL(schema, Filter.eq("department", "X")));
        // Delta reads come from the table named in account.deltaTable, with distinct rows.
        assertEquals("select distinct * from user_delta where UPPER(id) = 'U1'", c.getDeltaSQL(schema, Filter.eq("id", "u1")));
        Schema group = new Schema("group", "groups");
        group.setIdentityAttribute("name");
        // The trailing semicolon of group.SQL is dropped and "and name = 'O''N'" is appended;
        // unlike filter values, the identity is not upper-cased.
        assertEquals("select name from groups where kind = 'x'  and name = 'O''N'", c.getDeltaFetchSQL(group, "O'N"));
        assertEquals("NOT (UPPER(dept) = 'R''D')", c.createFilterString(Filter.not(Filter.eq("dept", "r'd"))));
        // Under eq the underscore stays literal, but under a START like it is escaped with a
        // backslash and followed by %, so it is not treated as a wildcard.
        assertEquals("(UPPER(name) = 'MARY_SMITH' OR UPPER(name) LIKE 'MARY\\_%')", c.createFilterString(Filter.or(
            Filter.eq("name", "Mary_Smith"), Filter.like("name", "Mary_", Filter.MatchMode.START))));
    }

    @Test
    void oneInstanceKeepsNoStateOfAnEndedIteration() throws Exception {
        Application a = new Application();
        // The connector is configured from the "attributes" object of the example application
        // file, and the schema is built by hand.
        a.setAttributes(new Attributes<String, Object>(new org.json.JSONObject(new String(Files.readAllBytes(app))).getJSONObject("attributes").toMap()));
        Schema schema = new Schema("account", "users");
        schema.setIdentityAttribute("id");
        for (String name : new String[] { "id", "name", "email", "dept", "status" })
            schema.addAttributeDefinition(name, "string");
        schema.addMultiValuedAttributeDefinition("groups", "string", null);
        a.addSchema(schema);
        JDBCConnector c = new JDBCConnector(a);
        // The ConnectorServices proxy returns the first argument of decrypt unchanged and returns
        // null for every other method.
        c.setConnectorServices((ConnectorServices) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ConnectorServices.class},
                                                                                          (proxy, method, args) -> "decrypt".equals(method.getName()) ? args[0] : null));
        java.util.Map<String, Object> delta = new java.util.HashMap<>();
        delta.put("deltaAggregation", "true");
        // Delta aggregation is asked for through the options map, not through the system property
        // used in the earlier delta test.
        CloseableIterator<ResourceObject> it = c.iterateObjects("account", null, delta);
        assertEquals("u1002", it.next().getIdentity());
        // The iteration is closed after one object, and the calls that follow must work as if it
        // had never been opened.
        it.close();
        assertThrows(ObjectNotFoundException.class, () -> c.getObject("account", "nobody", null));
        List<String> ids = new ArrayList<>();
        it = c.iterateObjects("account", null, null);
        while (it.hasNext())
            ids.add(it.next().getIdentity());
        it.close();
        // After the delta run, a plain iteration on the same instance returns all three accounts
        // in order.
        assertEquals(java.util.Arrays.asList("u1001", "u1002", "u1003"), ids);
        assertEquals("Ada Lovelace", c.getObject("account", "u1001", null).getAttribute("name"));
    }

    /** The JDBC connector keeping each statement it prepares. */
    public static class KeepingStatements extends JDBCConnector {
        /**
         * The list is shared by every instance and by every test, so it has to be cleared before
         * it is counted.
         */
        static final List<PreparedStatement> prepared = new ArrayList<>();

        public KeepingStatements(Application app) {
            super(app);
        }

        @Override
        protected PreparedStatement getStatement(Connection connection, String sql) throws SQLException {
            // The parent prepares the statement, and the subclass records it before handing it
            // back.
            PreparedStatement statement = super.getStatement(connection, sql);
            prepared.add(statement);
            return statement;
        }
    }

    @Test
    void everyStatementIsClosed() throws Exception {
        // The rewrite swaps in the recording subclass, adds a direct-permission query with
        // permissions enabled for accounts, and sets includePermissions on the schema.
        Files.write(app, new String(Files.readAllBytes(app)).replace("\"branobex.connector.JDBCConnector\"", "\"" + KeepingStatements.class.getName() + "\"")
            .replace("\"account.mergeRows\"", "\"account.getDirectPermObjectSQL\": \"select groups, 'member' from user_groups where user_id = '$(identity)'\", \"account.isPermissionEnabled\": true, \"account.mergeRows\"")
            .replace("\"identityAttribute\": \"id\",", "\"identityAttribute\": \"id\", \"includePermissions\": true,").getBytes());
        KeepingStatements.prepared.clear();
        RunnerSupport.run(app, "test");
        assertTrue(RunnerSupport.run(app, "get", "account", "u1002").contains("directPermissions"));
        RunnerSupport.run(app, "iterate", "account");
        RunnerSupport.run(app, "schema", "account");
        // The test, get, iterate and schema runs together prepare eight statements, and each of
        // them must be closed by the time the runs return.
        assertEquals(8, KeepingStatements.prepared.size());
        for (PreparedStatement statement : KeepingStatements.prepared)
            assertTrue(statement.isClosed());
    }
}
