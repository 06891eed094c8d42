package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import branobex.launch.SAPPortalServer;

class SAPPortalSOAPConnectorTest {

    /**
     * Folder holding the server data, app template and plan files.
     */
    static final String DIR = "examples/sapportal/";
    HttpServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address.
        server = SAPPortalServer.start(DIR + "data.json", 0);
        app = Files.createTempFile("sapportal", ".json");
        // The regex replaces whatever port the template gives the loopback URL.
        Files.writeString(app, Files.readString(Paths.get(DIR + "app.json"))
            .replaceAll("http://127.0.0.1:\\d+", "http://127.0.0.1:" + server.getAddress().getPort()));
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testConnectionAndBadAdminPassword() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // Swapping the admin password text in the app file makes the test job fail with an
        // authentication message.
        Files.writeString(app, Files.readString(app).replace("portal-secret", "wrong"));
        Exception e = assertThrows(Exception.class, () -> run("test"));
        assertTrue(e.getMessage().contains("Authentication of the administrator failed"), e.getMessage());
    }

    @Test
    void iterateInChunksAcrossSearchCharactersWithoutRepeats() throws Exception {
        String accounts = run("iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        // A locked account is reported with lockStatus LOCKED and Disabled true.
        assertTrue(accounts.contains("\"lockStatus\":\"LOCKED\",\"Disabled\":true"), accounts);
        String groups = run("iterate", "group");
        assertEquals(2, groups.split("\n").length, groups);
        assertTrue(groups.contains("\"userMembers\":[\"ada\",\"grace\"]"), groups);
    }

    @Test
    void iterateWhenNoAccountStartsWithTheFirstSearchCharacter() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // Deleting ada and alan leaves no account starting with the first search character, so
        // iteration must still go on to find grace.
        Files.writeString(plan, "{\"accountRequests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"ada\"}, {\"op\": \"Delete\", \"nativeIdentity\": \"alan\"}]}");
        run("provision", plan.toString());
        String accounts = run("iterate", "account");
        assertTrue(accounts.startsWith("account grace ") && accounts.split("\n").length == 1, accounts);
    }

    @Test
    void twoInstancesKeepTheirOwnObjectType() throws Exception {
        branobex.object.Application a = new branobex.object.Application();
        // Builds the Application by hand from the "attributes" object of the app file's JSON.
        a.setAttributes(new branobex.object.Attributes<String, Object>(new org.json.JSONObject(Files.readString(app)).getJSONObject("attributes").toMap()));
        // Both connectors share one Application, so only their own state can keep their object
        // types apart.
        SAPPortalSOAPConnector reader = new SAPPortalSOAPConnector(a), other = new SAPPortalSOAPConnector(a);
        a.setSchemas(reader.getDefaultSchemas());
        // ConnectorServices proxy whose decrypt returns its first argument unchanged; every other
        // method returns null.
        for (SAPPortalSOAPConnector c : new SAPPortalSOAPConnector[] {reader, other})
            c.setConnectorServices((eldevan.ConnectorServices) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {eldevan.ConnectorServices.class}, (proxy, method, args) -> "decrypt".equals(method.getName()) ? args[0] : null));
        // The account iterator is opened on reader, then other reads a group before the next call,
        // and iteration must go on from ada to alan.
        var accounts = reader.iterateObjects("account", null, null);
        assertTrue(accounts.hasNext() && "ada".equals(accounts.next().getIdentity()));
        other.getObject("group", "Everyone", null);
        assertTrue(accounts.hasNext());
        assertEquals("alan", accounts.next().getIdentity());
    }

    @Test
    void getAndAuthenticate() throws Exception {
        assertTrue(run("get", "account", "grace").startsWith("account grace "));
        // The not-found message names the missing account.
        assertTrue(assertThrows(Exception.class, () -> run("get", "account", "nobody")).getMessage().contains("nobody not found"));
        assertTrue(run("authenticate", "ada", "Ada-pass1").startsWith("Authenticated: account ada"));
        assertThrows(AuthenticationFailedException.class, () -> run("authenticate", "ada", "wrong"));
        // A locked account is refused even with its correct password, and the message says it is
        // locked.
        Exception locked = assertThrows(AuthenticationFailedException.class, () -> run("authenticate", "alan", "Alan-pass1"));
        assertTrue(locked.getMessage().contains("locked"), locked.getMessage());
        assertThrows(branobex.connector.ObjectNotFoundException.class, () -> run("authenticate", "bob", "x"));
    }

    @Test
    void eachRequestOfAPlanGetsItsOwnResult() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        // Two Modify requests, the first on an unknown identity, to check that results stay
        // separate.
        Files.writeString(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"nobody\", \"attributes\": [{\"name\": \"lastName\", \"value\": \"X\"}]},"
            + "{\"op\": \"Modify\", \"nativeIdentity\": \"alan\", \"attributes\": [{\"name\": \"lastName\", \"value\": \"Kay\"}]}]}");
        String out = run("provision", plan.toString());
        assertTrue(out.contains("result Modify nobody: failed errors=[") && out.contains("result Modify alan: committed object="), out);
        // Nothing after alan's result line mentions nobody, so the first request's error does not
        // reach the second result.
        assertTrue(!out.substring(out.indexOf("result Modify alan")).contains("nobody"), out);
    }

    @Test
    void provisionAccountsAndGroups() throws Exception {
        assertTrue(!run("provision", DIR + "plan-account.json").contains("failed"));
        assertTrue(run("get", "account", "ada").contains("\"lastName\":\"King\",\"uniqueName\":\"ada\",\"lockStatus\":\"OPEN\",\"roles\":[\"Everyone\"]"));
        assertTrue(run("get", "account", "grace").contains("\"Disabled\":true"));
        assertTrue(run("get", "account", "alan").contains("\"Disabled\":false"));
        // The account plan changed ada's password, and only the new one authenticates.
        assertTrue(run("authenticate", "ada", "Ada-pass2").startsWith("Authenticated"));
        run("provision", DIR + "plan-group.json");
        assertTrue(run("get", "group", "Auditors").contains("\"userMembers\":[\"alan\"]"));
        assertTrue(run("get", "group", "Everyone").contains("Every portal user"));
        // Account deletion runs before group deletion, then both lookups must fail.
        run("provision", DIR + "plan-delete.json");
        run("provision", DIR + "plan-group-delete.json");
        assertThrows(Exception.class, () -> run("get", "account", "linus"));
        assertThrows(Exception.class, () -> run("get", "group", "Auditors"));
    }
}
