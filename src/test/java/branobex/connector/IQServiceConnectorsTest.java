package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import iqservice.IQService;

/** The Windows helper-service connectors from the start, against the IQService stand-in on a free loopback port. */
class IQServiceConnectorsTest {

    /**
     * Shared by all tests; changes made through it persist until the class ends.
     */
    static IQService service;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port, which app then writes into each app copy.
        service = new IQService("examples/iqservice/data.json", 0);
    }

    @AfterAll
    static void stop() throws Exception {
        service.stop();
    }

    static Path app(String name) throws Exception {
        Path app = Files.createTempFile(name, ".json");
        String text = new String(Files.readAllBytes(Paths.get("examples", name, "app.json")), "UTF-8");
        // Matches the port written either as a number or as a string. Group 1 keeps the optional
        // opening quote, so "IQServicePort": "5050" becomes "IQServicePort": "43117" and a bare
        // number stays bare.
        Files.write(app, text.replaceAll("\"IQServicePort\": (\"?)5050", "\"IQServicePort\": $1" + service.getPort()).getBytes("UTF-8"));
        return app;
    }

    static String run(Path app, String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    /**
     * e.g. plan("nt", "create") gives examples/nt/plan-create.json.
     */
    static String plan(String name, String plan) {
        return "examples/" + name + "/plan-" + plan + ".json";
    }

    @Test
    void ntTestIterateGetAuthenticate() throws Exception {
        Path app = app("nt");
        assertEquals("Test succeeded.\n", run(app, "test"));
        String accounts = run(app, "iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        // Both the locked and the disabled flag appear across the example accounts.
        assertTrue(accounts.contains("\"IIQLocked\":true") && accounts.contains("\"IIQDisabled\":true"), accounts);
        assertEquals(2, run(app, "iterate", "group").split("\n").length);
        assertTrue(run(app, "get", "account", "alice").startsWith("account alice (Alice Archer)"));
        // Unknown names must raise ObjectNotFoundException specifically, not just any failure.
        assertThrows(ObjectNotFoundException.class, () -> run(app, "get", "account", "nobody"));
        assertTrue(run(app, "authenticate", "alice", "Alice#1").startsWith("Authenticated: account alice"));
        Exception e = assertThrows(Exception.class, () -> run(app, "authenticate", "alice", "wrong"));
        assertTrue(e.getMessage().contains("bad password"), e.getMessage());
    }

    @Test
    void ntProvisionLifecycle() throws Exception {
        Path app = app("nt");
        assertTrue(run(app, "provision", plan("nt", "create")).startsWith("result Create dave: committed object=account dave"));
        assertTrue(run(app, "provision", plan("nt", "modify")).contains("committed"));
        // The modify plan leaves dave in both Users and Admins.
        assertTrue(run(app, "get", "account", "dave").contains("\"groups\":[\"Users\",\"Admins\"]"));
        run(app, "provision", plan("nt", "disable"));
        assertTrue(run(app, "get", "account", "dave").contains("\"IIQDisabled\":true"));
        run(app, "provision", plan("nt", "enable"));
        run(app, "provision", plan("nt", "unlock"));
        String dave = run(app, "get", "account", "dave");
        // After enable and unlock, the disabled flag is dropped altogether rather than set to
        // false, while the lockout flag reads false.
        assertTrue(!dave.contains("IIQDisabled") && dave.contains("\"Lockedout\":false"), dave);
        run(app, "provision", plan("nt", "password"));
        assertTrue(run(app, "authenticate", "dave", "Dave#2").startsWith("Authenticated: account dave"));
        assertTrue(run(app, "provision", plan("nt", "delete")).contains("committed"));
        assertThrows(ObjectNotFoundException.class, () -> run(app, "get", "account", "dave"));
    }

    @Test
    void office365ReadAndProvision() throws Exception {
        Path app = app("office365");
        assertEquals("Test succeeded.\n", run(app, "test"));
        assertEquals(2, run(app, "iterate", "account").split("\n").length);
        assertTrue(run(app, "get", "group", "Sales").startsWith("group Sales (Sales team)"));
        assertTrue(run(app, "authenticate", "alice@example.test", "Alice#1").startsWith("Authenticated: account alice@example.test"));
        assertTrue(run(app, "provision", plan("office365", "create")).contains("committed object=account dave@example.test"));
        run(app, "provision", plan("office365", "modify"));
        run(app, "provision", plan("office365", "disable"));
        String dave = run(app, "get", "account", "dave@example.test");
        assertTrue(dave.contains("\"Groups\":[\"Sales\",\"Support\"]") && dave.contains("\"IIQDisabled\":true"), dave);
        run(app, "provision", plan("office365", "enable"));
        assertTrue(run(app, "provision", plan("office365", "password")).contains("committed"));
        assertTrue(run(app, "authenticate", "dave@example.test", "Dave#2").startsWith("Authenticated"));
        run(app, "provision", plan("office365", "delete"));
        assertThrows(Exception.class, () -> run(app, "get", "account", "dave@example.test"));
    }

    @Test
    void office365TwoFailedRequestsKeepTheirOwnErrors() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // Two Modifies without attributes for identities that do not exist.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"nobody1@example.test\"},"
            + " {\"op\": \"Modify\", \"nativeIdentity\": \"nobody2@example.test\"}]}").getBytes("UTF-8"));
        String out = run(app("office365"), "provision", plan.toString());
        // Each failed result must carry only its own object's message, so errors from one request
        // are neither merged into nor swapped with the other.
        assertTrue(out.contains("nobody1@example.test: failed errors=[Errors returned from IQService. Object nobody1@example.test could not be found]\n")
                   && out.contains("nobody2@example.test: failed errors=[Errors returned from IQService. Object nobody2@example.test could not be found]\n"), out);
    }

    @Test
    void projectServerReadAndProvision() throws Exception {
        Path app = app("projectserver");
        assertEquals("Test succeeded.\n", run(app, "test"));
        assertEquals(3, run(app, "iterate", "account").split("\n").length);
        assertEquals(2, run(app, "iterate", "group").split("\n").length);
        // In Java source "\\" is one backslash, so the id looked up is EXAMPLE\bob.
        assertTrue(run(app, "get", "account", "EXAMPLE\\bob").contains("\"Groups\":[\"Project Managers\"]"));
        assertTrue(run(app, "provision", plan("projectserver", "create")).contains("committed object=account EXAMPLE\\dave"));
        run(app, "provision", plan("projectserver", "modify"));
        run(app, "provision", plan("projectserver", "disable"));
        String dave = run(app, "get", "account", "EXAMPLE\\dave");
        assertTrue(dave.contains("\"IIQDisabled\":true") && dave.contains("\"Project Managers\""), dave);
        run(app, "provision", plan("projectserver", "enable"));
        run(app, "provision", plan("projectserver", "delete"));
        assertThrows(Exception.class, () -> run(app, "get", "account", "EXAMPLE\\dave"));
    }

    @Test
    void sharePointReadAndProvision() throws Exception {
        // Both connectors go through the same read, create and modify steps.
        for (String name : new String[] { "sharepointrw", "sharepointserver" }) {
            Path app = app(name);
            assertEquals("Test succeeded.\n", run(app, "test"));
            assertEquals(2, run(app, "iterate", "account").split("\n").length);
            assertEquals(2, run(app, "iterate", "group").split("\n").length);
            assertTrue(run(app, "get", "account", "EXAMPLE\\alice").contains("Site Members"));
            assertTrue(run(app, "provision", plan(name, "create")).contains("committed object=account EXAMPLE\\dave"));
            run(app, "provision", plan(name, "modify"));
            // The connector name is the assertion message, which shows which pass failed.
            assertTrue(run(app, "get", "account", "EXAMPLE\\dave").contains("\"Site Members\",\"Site Owners\""), name);
        }
        // Only the sharepointrw user is deleted here; the sharepointserver delete is expected to
        // fail.
        assertTrue(run(app("sharepointrw"), "provision", plan("sharepointrw", "delete")).contains("committed"));
        // The server connector offers no delete.
        assertTrue(run(app("sharepointserver"), "provision", plan("sharepointserver", "delete")).contains("failed"));
    }

    @Test
    void projectServerFailedRequestGetsItsOwnResult() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // "\\\\" in Java becomes "\\" in the JSON, which parses to the single backslash in
        // EXAMPLE\bob.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"EXAMPLE\\\\bob\", \"attributes\": [{\"name\": \"Email\", \"op\": \"Set\", \"value\": \"bob@example.test\"}]},"
            + "{\"op\": \"Modify\", \"nativeIdentity\": \"EXAMPLE\\\\nobody\", \"attributes\": [{\"name\": \"Email\", \"op\": \"Set\", \"value\": \"x@example.test\"}]}]}").getBytes("UTF-8"));
        String out = run(app("projectserver"), "provision", plan.toString());
        // One request failing must not stop or mark the other; each gets its own result line.
        assertTrue(out.contains("result Modify EXAMPLE\\bob: committed\n") && out.contains("result Modify EXAMPLE\\nobody: failed errors=["), out);
    }

    @Test
    void iteratorsSkipNothingWhenHasNextIsCalledTwice() throws Exception {
        for (String name : new String[] { "ProjectServer", "SharePointRWConnector", "SharePointServerConnector" }) {
            // e.g. "SharePointRWConnector" becomes "sharepointrw" and "ProjectServer" becomes
            // "projectserver", the example folder names.
            Path app = app(name.replace("Connector", "").toLowerCase());
            // The Application carries only the connection attributes and a minimal account schema.
            // The connector class is loaded by name and built through its Application constructor.
            branobex.object.Application a = new branobex.object.Application();
            branobex.object.Attributes<String, Object> attrs = new branobex.object.Attributes<String, Object>();
            attrs.put("IQServiceHost", "127.0.0.1");
            attrs.put("IQServicePort", service.getPort());
            attrs.put("user", "admin");
            attrs.put("password", "Secret1");
            a.setAttributes(attrs);
            branobex.object.Schema schema = new branobex.object.Schema("account", "User");
            schema.setIdentityAttribute("AccountName");
            schema.addAttributeDefinition("AccountName", "string");
            a.setSchemas(java.util.Arrays.asList(schema));
            Connector c = (Connector) Class.forName("branobex.connector." + name).getConstructor(branobex.object.Application.class).newInstance(a);
            // Iterates accounts with a null filter and no options.
            branobex.tools.CloseableIterator<branobex.object.ResourceObject> it = c.iterateObjects("account", null, new java.util.HashMap<String, Object>());
            int n = 0;
            // Each pass calls hasNext twice before next. If the second call advanced the iterator,
            // n would fall short of the runner's count.
            for (; it.hasNext() && it.hasNext(); n++) it.next();
            it.close();
            // The runner's iteration of the same app gives the expected count.
            assertEquals(run(app, "iterate", "account").split("\n").length, n, name);
        }
    }

    /** The example plan for dave, made for a user of this test. */
    static String planFor(String name, String plan, String user) throws Exception {
        // Copies the example plan, given "dave" and the user name as the text to swap, so delta
        // tests work on a user of their own.
        return RunnerSupport.copy(plan(name, plan), "dave", user).toString();
    }

    @Test
    void sharePointDeltaAfterTheChangeToken() throws Exception {
        Path app = app("sharepointrw");
        // The full iteration writes the change token into the app file; the next line checks for
        // its marker.
        run(app, "iterate", "account");
        assertTrue(new String(Files.readAllBytes(app), "UTF-8").contains("change_saved_for_users"));
        run(app, "provision", planFor("sharepointrw", "create", "erin"));
        // The property switches the runner to delta iteration; finally clears it so later tests
        // iterate fully.
        System.setProperty("delta", "true");
        try {
            String out = run(app, "iterate", "account");
            // After the token, the delta lists only the newly created user.
            assertTrue(out.startsWith("account EXAMPLE\\erin (Dave Dunn)") && out.split("\n").length == 1, out);
            run(app, "provision", planFor("sharepointrw", "delete", "erin"));
            out = run(app, "iterate", "account");
            // A deletion is reported as a deleted-object line. The following run is empty because
            // nothing changed since the previous delta.
            assertEquals("object EXAMPLE\\erin deleted\n", out);
            assertEquals("", run(app, "iterate", "account"));
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void fimDeltaSinceTheLastRun() throws Exception {
        Path app = app("fim");
        run(app, "provision", planFor("fim", "create", "erin"));
        // The full iteration sits between create and disable, so only the disable counts as a
        // change for the delta.
        run(app, "iterate", "account");
        run(app, "provision", planFor("fim", "disable", "erin"));
        System.setProperty("delta", "true");
        try {
            String out = run(app, "iterate", "account");
            assertTrue(out.startsWith("account erin (Dave Dunn)") && out.contains("\"enableStatus\":\"false\""), out);
            assertEquals(1, out.split("\n").length, out);
            // A second delta right after finds nothing new.
            assertEquals("", run(app, "iterate", "account"));
        } finally {
            System.clearProperty("delta");
        }
        // Removes erin so the shared service is left without this test's user.
        run(app, "provision", planFor("fim", "delete", "erin"));
    }

    @Test
    void fimReadAndProvision() throws Exception {
        Path app = app("fim");
        assertEquals("Test succeeded.\n", run(app, "test"));
        String accounts = run(app, "iterate", "account");
        assertTrue(accounts.contains("account bob (Bob Baker)") && accounts.contains("\"IIQLocked\":true"), accounts);
        // alice appears without a display name, showing just her groups and DN.
        assertTrue(accounts.contains("account alice {\"groups\":[\"Staff\"],\"DN\":\"alice\"}"), accounts);
        assertEquals(2, run(app, "iterate", "group").split("\n").length);
        assertTrue(run(app, "get", "account", "alice").startsWith("account alice (Alice Archer)"));
        assertTrue(run(app, "provision", plan("fim", "create")).contains("result Create dave: committed"));
        assertTrue(run(app, "provision", plan("fim", "modify")).contains("groups: committed"));
        assertTrue(run(app, "provision", plan("fim", "disable")).contains("\"enableStatus\":\"false\""));
        assertTrue(run(app, "provision", plan("fim", "enable")).contains("\"enableStatus\":\"true\""));
        assertTrue(run(app, "provision", plan("fim", "unlock")).contains("\"lockStatus\":\"false\""));
        assertTrue(run(app, "provision", plan("fim", "password")).contains("committed"));
        // The group's members come back as one semicolon-joined value.
        assertTrue(run(app, "iterate", "group").contains("\"member\":[\"bob;dave\"]"));
        run(app, "provision", plan("fim", "delete"));
        assertTrue(!run(app, "iterate", "account").contains("dave"));
    }

    @Test
    void fimGetWithoutStoredLink() throws Exception {
        Path app = app("fim");
        // Swaps the stored nativeIdentity bob in the app file for nobody; get must still find bob.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("\"nativeIdentity\": \"bob\"", "\"nativeIdentity\": \"nobody\"").getBytes("UTF-8"));
        assertTrue(run(app, "get", "account", "bob").startsWith("account bob (Bob Baker)"));
    }

    @Test
    void fimTargetLinkToAnUnknownApplicationFailsTheAggregation() throws Exception {
        Path data = Files.createTempFile("iq", ".json");
        // A data copy gives alice a targetLinks entry naming the application "Old MA". A separate
        // IQService serves it so the shared service keeps the original data.
        Files.write(data, new String(Files.readAllBytes(Paths.get("examples/iqservice/data.json")), "UTF-8").replace("\"DN\": \"alice\",", "\"DN\": \"alice\", \"targetLinks\": "
            + "\"<TargetResourceLinks><ResultAttributes><Map><entry key='Old MA'><value><Map><entry key='DN' value='A7'/></Map></value></entry></Map></ResultAttributes></TargetResourceLinks>\",").getBytes("UTF-8"));
        IQService other = new IQService(data.toString(), 0);
        Path app = app("fim");
        // For fim the port is quoted in the app file, so the quoted port string is replaced.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("\"" + service.getPort() + "\"", "\"" + other.getPort() + "\"").getBytes("UTF-8"));
        try {
            // Aggregation must fail with a message naming the unknown application.
            assertTrue(assertThrows(Exception.class, () -> run(app, "iterate", "account")).getMessage().contains("Old MA"));
        } finally {
            // Stops the extra service even when the assertion fails.
            other.stop();
        }
    }

    @Test
    void fimProxiedApplication() throws Exception {
        branobex.object.Application fim = new branobex.object.Application();
        fim.setName("FIM");
        branobex.object.Attributes<String, Object> attrs = new branobex.object.Attributes<String, Object>();
        attrs.put("IQServiceHost", "127.0.0.1");
        // The port is passed as a String here, whereas the iterator test passes an int.
        attrs.put("IQServicePort", String.valueOf(service.getPort()));
        attrs.put("user", "fimadmin@example.test");
        attrs.put("password", "Secret1");
        fim.setAttributes(attrs);
        MicrosoftForefrontIdentityManager c = new MicrosoftForefrontIdentityManager(fim);
        // The proxied application takes the requested name and the type FIM::Extensible2, and
        // comes with account and group schemas. An unknown name raises ConnectorException.
        branobex.object.Application hr = c.getProxiedApplication("HR MA", null);
        assertEquals("HR MA", hr.getName());
        assertEquals("FIM::Extensible2", hr.getType());
        assertTrue(hr.getSchema("account").getAttributeDefinition("phones").isMulti());
        assertTrue(hr.getSchema("group").getAttributeDefinition("member") != null);
        assertThrows(ConnectorException.class, () -> c.getProxiedApplication("No MA", null));
    }

    @Test
    void wrongConnectionPasswordIsAnError() throws Exception {
        Path app = app("nt");
        // Replaces the password everywhere it appears in the app file.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("Secret1", "Wrong").getBytes("UTF-8"));
        Exception e = assertThrows(Exception.class, () -> run(app, "test"));
        // The error names the connection user.
        assertTrue(e.getMessage().contains("Login failed for admin"), e.getMessage());
    }
}
