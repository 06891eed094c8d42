/*
 * Runs the AIX and Solaris connectors end to end against two UnixHost servers, one per flavor,
 * started once for the whole class and logged in as root. app writes a temporary copy of an
 * example app definition with the port set to the host's port. run sends commands through
 * RunnerSupport, and plan builds the path of a prepared plan file. The job tests walk a fixed
 * sequence: test, iterate and get, then provision create, modify, disable, enable, password,
 * unlock and delete. Later steps read what earlier ones changed on the shared host, so the order
 * inside each test matters. The last test builds command strings directly with CommandBuilder,
 * without any host.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eldevan.connector.unix.CommandBuilder;
import unixhost.UnixHost;

/** The AIX and Solaris connectors from the start, against UNIX host stand-ins on free loopback ports. */
class UnixConnectorsTest {

    /**
     * Both hosts are shared by every test in the class, so whatever one test provisions is still
     * there for the others.
     */
    static UnixHost aix, solaris;

    @BeforeAll
    static void start() throws Exception {
        // The port argument is 0 here. app reads the port actually in use back with getPort.
        aix = new UnixHost("aix", Paths.get("examples/aix/host"), Paths.get("target/test-unixhost-aix"), 0, "root", "Secret1");
        solaris = new UnixHost("solaris", Paths.get("examples/solaris/host"), Paths.get("target/test-unixhost-solaris"), 0, "root", "Secret1");
    }

    @AfterAll
    static void stop() throws Exception {
        aix.stop();
        solaris.stop();
    }

    static Path app(String name, UnixHost host) throws Exception {
        Path app = Files.createTempFile(name, ".json");
        // The example app definition is read from examples/<name>/app.json as UTF-8.
        String text = new String(Files.readAllBytes(Paths.get("examples", name, "app.json")), "UTF-8");
        // The regex matches a quoted all-digit port value, and replaceAll rewrites every match.
        // For a host on 40123, "port": "22" becomes "port": "40123". Each call writes a new temp
        // file, so edits such as the schema removal below stay in one test.
        Files.write(app, text.replaceAll("\"port\": \"\\d+\"", "\"port\": \"" + host.getPort() + "\"").getBytes("UTF-8"));
        return app;
    }

    static String run(Path app, String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    /**
     * For example, plan("aix", "create") gives examples/aix/plan-create.json.
     */
    static String plan(String name, String plan) {
        return "examples/" + name + "/plan-" + plan + ".json";
    }

    @Test
    void aixJobs() throws Exception {
        Path app = app("aix", aix);
        assertEquals("Test succeeded.\n", run(app, "test"));
        String accounts = run(app, "iterate", "account");
        // Three lines means three accounts. split drops trailing empty strings, so the final
        // newline adds no element.
        assertEquals(3, accounts.split("\n").length, accounts);
        // The seed data must contain a locked and a disabled account, reported in the *locked* and
        // *disabled* attributes.
        assertTrue(accounts.contains("\"*locked*\":true") && accounts.contains("\"*disabled*\":true"), accounts);
        String groups = run(app, "iterate", "group");
        assertTrue(groups.contains("\"groupname\":\"dev\"") && groups.contains("\"users\":\"alice\""), groups);
        assertTrue(run(app, "get", "account", "alice").contains("\"gecos\":\"Alice Archer\""));
        // An unknown account makes get throw, not print an empty result.
        assertThrows(Exception.class, () -> run(app, "get", "account", "nobody"));
        // The provision output echoes the requested values. One group prints as a string and two
        // as a list, as the next check shows.
        assertTrue(run(app, "provision", plan("aix", "create")).contains("\"groups\" : \"dev\""));
        assertTrue(run(app, "provision", plan("aix", "modify")).contains("\"groups\" : [\"dev\", \"admins\"]"));
        // Disable and enable are each checked with a fresh get of the account that create added
        // above.
        run(app, "provision", plan("aix", "disable"));
        assertTrue(run(app, "get", "account", "dave").contains("\"*disabled*\":true"));
        run(app, "provision", plan("aix", "enable"));
        assertTrue(run(app, "get", "account", "dave").contains("\"*disabled*\":false"));
        assertTrue(run(app, "provision", plan("aix", "password")).contains("Committed"));
        // The Unlock plan is written beside the temp app file and named after it, so each run has
        // its own file.
        Files.write(app.resolveSibling(app.getFileName() + ".unlock.json"), "{\"accountRequests\": [{\"op\": \"Unlock\", \"nativeIdentity\": \"bob\"}]}".getBytes());
        run(app, "provision", app.resolveSibling(app.getFileName() + ".unlock.json").toString());
        assertTrue(run(app, "get", "account", "bob").contains("\"*locked*\":false"));
        // Delete comes last because get must then fail for the account created at the start.
        run(app, "provision", plan("aix", "delete"));
        assertThrows(Exception.class, () -> run(app, "get", "account", "dave"));
    }

    @Test
    void solarisJobs() throws Exception {
        Path app = app("solaris", solaris);
        assertEquals("Test succeeded.\n", run(app, "test"));
        String accounts = run(app, "iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"profiles\":\"Basic Solaris User\""), accounts);
        String groups = run(app, "iterate", "group");
        // Solaris gives group members under memberlist as a list, where AIX gave users as a
        // string.
        assertTrue(groups.contains("\"groupname\":\"admins\"") && groups.contains("\"memberlist\":[\"carol\"]"), groups);
        assertTrue(run(app, "get", "account", "bob").contains("\"*locked*\":true"));
        assertTrue(run(app, "provision", plan("solaris", "create")).contains("\"groups\" : [\"other\", \"dev\"]"));
        assertTrue(run(app, "provision", plan("solaris", "modify")).contains("\"comment\" : \"Dave D. Dunn\""));
        run(app, "provision", plan("solaris", "disable"));
        assertTrue(run(app, "get", "account", "dave").contains("\"*disabled*\":true"));
        run(app, "provision", plan("solaris", "enable"));
        // Only the password step is checked here, by Committed in its output. The enable result is
        // not read back.
        assertTrue(run(app, "provision", plan("solaris", "password")).contains("Committed"));
        Files.write(app.resolveSibling(app.getFileName() + ".unlock.json"), "{\"accountRequests\": [{\"op\": \"Unlock\", \"nativeIdentity\": \"bob\"}]}".getBytes());
        run(app, "provision", app.resolveSibling(app.getFileName() + ".unlock.json").toString());
        assertTrue(run(app, "get", "account", "bob").contains("\"*locked*\":false"));
        run(app, "provision", plan("solaris", "delete"));
        assertThrows(Exception.class, () -> run(app, "get", "account", "dave"));
    }

    @Test
    void aixAccountsWithoutAGroupSchema() throws Exception {
        Path app = app("aix", aix);
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(app), "UTF-8"));
        // Removing index 1 of the schemas array leaves one schema entry. Account iteration must
        // still return attributes.
        json.getJSONArray("schemas").remove(1);
        Files.write(app, json.toString().getBytes("UTF-8"));
        assertTrue(run(app, "iterate", "account").contains("\"gecos\":\"Alice Archer\""));
    }

    @Test
    void hostKeyNotInTheKnownHostsFileIsRefused() throws Exception {
        // A knownHosts setting pointing at a new, empty temp file is inserted before the port key,
        // so the host's key matches no entry. The connection must fail with reject HostKey in the
        // message.
        Path app = RunnerSupport.copy(app("solaris", solaris).toString(), "\"port\":", "\"knownHosts\": \"" + Files.createTempFile("known_hosts", "") + "\", \"port\":");
        Exception e = assertThrows(Exception.class, () -> run(app, "test"));
        assertTrue(e.getMessage().contains("reject HostKey"), e.getMessage());
    }

    @Test
    void solarisAccountPastItsExpiryDayIsLocked() throws Exception {
        // The shadow file in the host's target directory is edited in place and restored in
        // finally, because the host is shared with later tests.
        Path app = app("solaris", solaris), shadow = Paths.get("target/test-unixhost-solaris/etc/shadow");
        String seed = new String(Files.readAllBytes(shadow), "UTF-8");
        assertTrue(run(app, "get", "account", "alice").contains("\"*locked*\":false"));
        // Group 1 keeps the account's name, hash and last-change day 20000. The six empty fields
        // after it become four empty ones, then an expire day of 1, then an empty flag:
        // name:HASH:20000:::::: turns into name:HASH:20000:::::1:. Day 1 after the epoch is long
        // past, so the account must read as locked.
        Files.write(shadow, seed.replaceFirst("(alice:[^:]*:20000)::::::", "$1:::::1:").getBytes("UTF-8"));
        try {
            assertTrue(run(app, "get", "account", "alice").contains("\"*locked*\":true"));
        } finally {
            Files.write(shadow, seed.getBytes("UTF-8"));
        }
    }

    @Test
    void addAndRemoveOfOneAttributeInOneRequest() throws Exception {
        Path app = app("aix", aix);
        Path plan = app.resolveSibling(app.getFileName() + ".groups.json");
        // One Modify carries an Add and a Remove on groups. Afterwards groups must hold only the
        // added group, so the removal must not undo the add.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": \"admins\"}, {\"name\": \"groups\", \"op\": \"Remove\", \"value\": \"staff\"}]}]}").getBytes());
        run(app, "provision", plan.toString());
        assertTrue(run(app, "get", "account", "bob").contains("\"groups\":\"admins\""));
    }

    @Test
    void wrongPasswordIsAClearError() throws Exception {
        Path app = app("solaris", solaris);
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("Secret1", "Wrong").getBytes("UTF-8"));
        Exception e = assertThrows(Exception.class, () -> run(app, "test"));
        assertTrue(e.getMessage().contains("Cannot log in to root@127.0.0.1"), e.getMessage());
    }

    @Test
    void commandsQuoteValuesAndUseFlagsOrAttributes() {
        // commandNames maps an operation name to a program, and commandInfo gives usermod a -c
        // flag for comment. chuser has no flags entry.
        Map<String, Object> defaults = new LinkedHashMap<String, Object>();
        Map<String, String> names = new LinkedHashMap<String, String>();
        names.put("modify.account", "usermod");
        names.put("chuser", "chuser");
        defaults.put("commandNames", names);
        defaults.put("commandInfo", java.util.Collections.singletonMap("usermod", java.util.Collections.singletonMap("flags", java.util.Collections.singletonMap("comment", "-c"))));
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        attrs.put("comment", "O'Neil; rm -rf /");
        // The value is single-quoted, and each embedded quote becomes '\'' so that the semicolon
        // and the rm text stay inside one argument. The identity is quoted too.
        assertEquals("usermod -c 'O'\\''Neil; rm -rf /' 'bob'", new CommandBuilder("modify.account", null, null, defaults).buildCommand("bob", attrs, null).getCommandString());
        attrs.clear();
        attrs.put("groups", java.util.Arrays.asList("staff", "dev"));
        // Without a flag, an attribute is written as name=value, and a list is joined with commas,
        // e.g. groups='staff,dev'.
        assertEquals("chuser groups='staff,dev' 'bob'", new CommandBuilder("chuser", null, null, defaults).buildCommand("bob", attrs, null).getCommandString());
        // Passing an attribute name as the third argument, with no attribute map, gives -a
        // followed by that name.
        assertEquals("chuser -a groups 'bob'", new CommandBuilder("chuser", null, null, defaults).buildCommand("bob", null, "groups").getCommandString());
    }
}
