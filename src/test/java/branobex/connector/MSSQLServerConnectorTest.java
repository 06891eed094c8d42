/*
 * Runs the SQL Server login connector against an H2 database in MSSQLServer mode. Each test calls
 * app, which hands the chosen configuration, the H2 URL and examples/mssql/init.sql to
 * H2Example.create. Parameterized tests repeat the same steps with app.json and app-v2.json, while
 * the plain tests cover app.json only: paging, dropping logins, reusing a connector and closing
 * connections. Provisioning is checked by reading the account back with get. A failed request
 * shows up as "failed" in the provision output instead of an exception.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** MSSQLServerConnector on V1 (app.json) and V2 (app-v2.json) against the stand-in driver's mssql dialect. */
class MSSQLServerConnectorTest {

    static Path app(String file) throws Exception {
        // The database file lives under ./target/mssql/master, and MODE=MSSQLServer makes H2
        // accept SQL Server syntax.
        return H2Example.create("examples/mssql/" + file, "jdbc:h2:./target/mssql/master;MODE=MSSQLServer", "examples/mssql/init.sql");
    }

    @ParameterizedTest
    @ValueSource(strings = {"app.json", "app-v2.json"})
    void testIterateAndGet(String file) throws Exception {
        Path app = app(file);
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // Logins carry the @STANDIN suffix, while database users appear in DBUser as
        // user@database, here alice@master.
        assertTrue(accounts.contains("account alice@STANDIN") && accounts.contains("\"DBUser\":[\"alice@master\"]")
                   && accounts.contains("dbcreator@STANDIN") && accounts.contains("account bob@STANDIN"), accounts);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.contains("group sysadmin@STANDIN") && groups.contains("group db_datareader@master"), groups);
        assertTrue(RunnerSupport.run(app, "get", "account", "alice@STANDIN").contains("\"roles\":["));
        assertTrue(RunnerSupport.run(app, "get", "group", "sysadmin@STANDIN").contains("sysadmin@STANDIN"));
        // An unknown login must raise ObjectNotFoundException, not a generic error.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "nobody@STANDIN"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"app.json", "app-v2.json"})
    void createModifyAndStatus(String file) throws Exception {
        Path app = app(file);
        assertTrue(RunnerSupport.run(app, "provision", "examples/mssql/plan-create.json").contains("result Create carol@STANDIN: committed"));
        String carol = RunnerSupport.run(app, "get", "account", "carol@STANDIN");
        assertTrue(carol.contains("securityadmin@STANDIN") && carol.contains("\"DBUser\":[\"carol@master\"]"), carol);
        RunnerSupport.run(app, "provision", "examples/mssql/plan-modify.json");
        carol = RunnerSupport.run(app, "get", "account", "carol@STANDIN");
        // The modify plan must both add sysadmin and remove securityadmin, so both halves are
        // asserted.
        assertTrue(carol.contains("sysadmin@STANDIN") && !carol.contains("securityadmin"), carol);
        assertTrue(RunnerSupport.run(app, "provision", "examples/mssql/plan-password.json").contains("committed"));
        // a new password and a role in one request: both are applied
        Path plan = Files.write(Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"carol@STANDIN\", \"attributes\": ["
            + "{\"name\": \"password\", \"op\": \"Set\", \"value\": \"Carol#3\"}, {\"name\": \"roles\", \"op\": \"Add\", \"value\": \"securityadmin@STANDIN\"}]}]}").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("committed"));
        carol = RunnerSupport.run(app, "get", "account", "carol@STANDIN");
        assertTrue(carol.contains("securityadmin@STANDIN"), carol);
        RunnerSupport.run(app, "provision", "examples/mssql/plan-disable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "carol@STANDIN").contains("\"IIQDisabled\":true"));
        RunnerSupport.run(app, "provision", "examples/mssql/plan-enable.json");
        // Enable leaves IIQDisabled present and false, where disable set it to true.
        assertTrue(RunnerSupport.run(app, "get", "account", "carol@STANDIN").contains("\"IIQDisabled\":false"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"app.json", "app-v2.json"})
    void deleteLogin(String file) throws Exception {
        Path app = app(file);
        assertTrue(RunnerSupport.run(app, "provision", "examples/mssql/plan-delete.json").contains("result Delete bob@STANDIN: committed"));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "bob@STANDIN"));
        // deleting it again: the server's error comes back
        assertTrue(RunnerSupport.run(app, "provision", "examples/mssql/plan-delete.json").contains("failed"));
    }

    @Test
    void newLoginGetsNoIdOfADroppedOne() throws Exception {
        // DeleteLoginBYdefault Y drops the login and leaves its database user
        Path app = RunnerSupport.copy(app("app.json").toString(), "\"DeleteLoginBYdefault\": \"N\"", "\"DeleteLoginBYdefault\": \"Y\"");
        RunnerSupport.run(app, "provision", "examples/mssql/plan-create.json");
        assertTrue(RunnerSupport.run(app, "provision", "examples/mssql/plan-delete-carol.json").contains("result Delete carol@STANDIN: committed"));
        RunnerSupport.run(app, "provision", "examples/mssql/plan-create-dave.json");
        String dave = RunnerSupport.run(app, "get", "account", "dave@STANDIN");
        // The second create must get its own database user and exactly the asserted login_id, not
        // values left behind by the login dropped just before.
        assertTrue(dave.contains("\"DBUser\":[\"dave@master\"]") && dave.contains("\"login_id\":\"263\""), dave);
    }

    @Test
    void loginWithDatabaseUserIsKeptOnV1() throws Exception {
        Path app = app("app.json");
        String result = RunnerSupport.run(app, "provision", "examples/mssql/plan-delete-alice.json");
        // With the default app.json setting, deleting a login that still has a database user
        // fails, and the server's message appears in the result text.
        assertTrue(result.contains("having one or more database user associated with it"), result);
    }

    @Test
    void loginsAreReadOncePageByPageOnV1() throws Exception {
        Path app = app("app.json");
        for (String login : new String[] {"bob2", "o'neil"}) {
            // Replacing "carol" in plan-create.json yields create plans for bob2 and o'neil; the
            // apostrophe checks that login names are quoted correctly.
            RunnerSupport.run(app, "provision", RunnerSupport.copy("examples/mssql/plan-create.json", "carol", login).toString());
        }
        // pages of two: alice, bob | bob2, o'neil | sa
        String accounts = RunnerSupport.run(RunnerSupport.copy(app.toString(), "\"DeleteLoginBYdefault\"", "\"chunkToFetch\": 2, \"DeleteLoginBYdefault\""), "iterate", "account");
        // A split with limit -1 gives exactly two parts only when o'neil appears once, so a page
        // read twice would fail this check.
        assertTrue(accounts.contains("account bob2@STANDIN") && accounts.split("account o'neil@STANDIN", -1).length == 2, accounts);
        // a second aggregation on the same connector reads the logins again
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(app), "UTF-8"));
        branobex.object.Application a = new branobex.object.Application();
        a.setAttributes(new branobex.object.Attributes<String, Object>(json.getJSONObject("attributes").toMap()));
        branobex.object.Schema schema = new branobex.object.Schema("account", "account");
        schema.setIdentityAttribute("native_identity");
        schema.setDisplayAttribute("name");
        schema.addAttributeDefinition("name", "string");
        a.setSchemas(java.util.Arrays.asList(schema));
        Connector c = new MSSQLServerConnector(a);
        // A dynamic proxy implements ConnectorServices: decrypt returns its first argument
        // unchanged, and every other method returns null.
        c.setConnectorServices((eldevan.ConnectorServices) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { eldevan.ConnectorServices.class }, (p, m, args) -> "decrypt".equals(m.getName()) ? args[0] : null));
        for (int pass = 0; pass < 2; pass++) {
            java.util.List<String> names = new java.util.ArrayList<String>();
            // A null filter and empty options ask for every account; each iterator is closed
            // before the next pass starts.
            branobex.tools.CloseableIterator<branobex.object.ResourceObject> it = c.iterateObjects("account", null, new java.util.HashMap<String, Object>());
            while (it.hasNext()) names.add(it.next().getIdentity());
            it.close();
            // The second pass must still include alice, so reading logins in the first pass must
            // leave nothing that stops the second from reading them again.
            assertTrue(names.contains("alice@STANDIN"), pass + " " + names);
        }
    }

    @Test
    void failedIterationClosesItsConnectionOnV1() throws Exception {
        Path app = app("app.json");
        // Naming a database that does not exist in includeDatabases makes the iteration fail with
        // a ConnectorException.
        Path bad = RunnerSupport.copy(app.toString(), "\"DeleteLoginBYdefault\"", "\"includeDatabases\": \"nosuchdb\", \"DeleteLoginBYdefault\"");
        assertThrows(ConnectorException.class, () -> RunnerSupport.run(bad, "iterate", "account"));
        // A separate connection to the same H2 file, found next to the app file, counts open
        // sessions; a count of one means only this check's own session is left.
        try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:h2:" + app.getParent() + "/mssql/master;MODE=MSSQLServer", "sa", "");
             java.sql.ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            assertTrue(rs.next() && rs.getInt(1) == 1, "sessions left open");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"app.json", "app-v2.json"})
    void failedRequestsKeepTheirOwnErrors(String file) throws Exception {
        Path plan = Files.write(Files.createTempFile("plan", ".json"), ("{\"accountRequests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"ghost1@STANDIN\"},"
            + " {\"op\": \"Delete\", \"nativeIdentity\": \"ghost2@STANDIN\"}]}").getBytes("UTF-8"));
        String out = RunnerSupport.run(app(file), "provision", plan.toString());
        // The text from the second result onward must start with its own failure and must not
        // mention ghost1, so one request's error cannot leak into the next.
        String second = out.substring(out.indexOf("result Delete ghost2@STANDIN"));
        assertTrue(second.startsWith("result Delete ghost2@STANDIN: failed") && !second.contains("ghost1"), out);
    }
}
