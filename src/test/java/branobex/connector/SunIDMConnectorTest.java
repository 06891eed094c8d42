/*
 * Runs SunIDMConnector end to end through RunnerSupport commands against a copy of the example
 * identity store in a temporary directory. Setup copies the store and rewrites both application
 * configs so their store URL names the copy, which keeps provisioning away from the example file.
 * Tests provision through plan and read the results back with get or iterate, and one checks the
 * raw store file after a password change.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.Application;

/** The SPML identity-system connector from the start, over a copy of examples/sunidm/idm.json. */
class SunIDMConnectorTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so every test starts from
     * the unchanged store.
     */
    @TempDir
    Path dir;
    Path app;
    /**
     * Config that lists the resource accounts behind the identity system, each tagged with its
     * IIQSourceApplication.
     */
    Path resources;

    @BeforeEach
    void copyExample() throws Exception {
        Files.copy(Paths.get("examples/sunidm/idm.json"), dir.resolve("idm.json"));
        app = copy("app.json");
        resources = copy("app-resources.json");
    }

    Path copy(String name) throws Exception {
        // Replaces each file URL of the example store with the URI of the copy; a config without
        // that exact text keeps pointing at the example.
        String s = new String(Files.readAllBytes(Paths.get("examples/sunidm", name)), StandardCharsets.UTF_8);
        Path p = dir.resolve(name);
        Files.write(p, s.replace("file:examples/sunidm/idm.json", dir.resolve("idm.json").toUri().toString()).getBytes(StandardCharsets.UTF_8));
        return p;
    }

    /**
     * The requests argument is spliced raw into the array, so several comma-separated request
     * objects make one plan; the provision output is returned for tests that check per-request
     * results.
     */
    String plan(String requests) throws Exception {
        Path p = Files.createTempFile(dir, "plan", ".json");
        Files.write(p, ("{\"accountRequests\": [" + requests + "]}").getBytes(StandardCharsets.UTF_8));
        return RunnerSupport.run(app, "provision", p.toString());
    }

    @Test
    void testConnection() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded"));
        // Replacing the configured admin password with a wrong one must make the same command
        // throw with an invalid-credentials message.
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("Conf1g-pass", "wrong").getBytes(StandardCharsets.UTF_8));
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(app, "test")).getMessage().contains("Invalid credentials"));
    }

    @Test
    void iterateAndGet() throws Exception {
        String users = RunnerSupport.run(app, "iterate", "account");
        assertTrue(users.contains("account jdoe (Doe)") && users.contains("\"resources\":[\"AD\",\"HR\"]") && users.contains("\"disabled\":true"), users);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("group Help Desk (Resets passwords)"));
        String multiplexed = RunnerSupport.run(resources, "iterate", "account");
        assertTrue(multiplexed.contains("account E1001 {") && multiplexed.contains("\"IIQSourceApplication\":\"HR\""), multiplexed);
        assertTrue(RunnerSupport.run(app, "get", "account", "jdoe").contains("\"email\":\"jdoe@example.test\""));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
    }

    @Test
    void createModifyAndPassword() throws Exception {
        plan("{\"op\": \"Create\", \"nativeIdentity\": \"cwu\", \"attributes\": [{\"name\": \"firstname\", \"value\": \"Chen\"},"
             + "{\"name\": \"email\", \"value\": \"cwu@example.test\"}, {\"name\": \"password\", \"value\": \"Cwu-pass1\"}]}");
        // Entries without an op are set, while the roles entry adds to the existing list, as the
        // ordered list read back shows.
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"jdoe\", \"attributes\": [{\"name\": \"email\", \"value\": \"jane@example.test\"},"
             + "{\"name\": \"roles\", \"op\": \"Add\", \"value\": \"Manager\"}, {\"name\": \"password\", \"value\": \"N3w-pass\"}]}");
        assertTrue(RunnerSupport.run(app, "get", "account", "cwu").contains("\"firstname\":\"Chen\""));
        String jdoe = RunnerSupport.run(app, "get", "account", "jdoe");
        assertTrue(jdoe.contains("\"email\":\"jane@example.test\"") && jdoe.contains("\"roles\":[\"Employee\",\"Manager\"]"), jdoe);
        // The new password is checked in the store file itself, under the key the example uses.
        assertTrue(new String(Files.readAllBytes(dir.resolve("idm.json")), StandardCharsets.UTF_8).contains("\"Lighthouse\": \"N3w-pass\""));
    }

    @Test
    void enableDisableDelete() throws Exception {
        plan("{\"op\": \"Disable\", \"nativeIdentity\": \"jdoe\"}");
        plan("{\"op\": \"Enable\", \"nativeIdentity\": \"bsmith\"}");
        assertTrue(RunnerSupport.run(app, "get", "account", "jdoe").contains("\"disabled\":true"));
        assertTrue(RunnerSupport.run(app, "get", "account", "bsmith").contains("\"disabled\":false"));
        plan("{\"op\": \"Delete\", \"nativeIdentity\": \"bsmith\"}");
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "bsmith"));
        // A request on an unknown identity is reported as failed in the output rather than thrown.
        assertTrue(plan("{\"op\": \"Disable\", \"nativeIdentity\": \"nobody\"}").contains("failed"));
    }

    @Test
    void resourceAccountsThroughTheIdentitySystem() throws Exception {
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"jdoe\"}, {\"op\": \"Create\", \"application\": \"LDAP\", \"nativeIdentity\": \"uid=jdoe\","
             + "\"attributes\": [{\"name\": \"mail\", \"value\": \"jdoe@example.test\"}]}, {\"op\": \"Disable\", \"application\": \"AD\", \"nativeIdentity\": \"CN=Jane Doe,OU=Sales\"},"
             + "{\"op\": \"Delete\", \"application\": \"HR\", \"nativeIdentity\": \"E1001\"}");
        String out = RunnerSupport.run(resources, "iterate", "account");
        // The pattern [^\n]* cannot cross a line, so disabled must appear as the string "true" on
        // the disabled resource account's own line.
        assertTrue(out.contains("account uid=jdoe {") && out.matches("(?s).*CN=Jane Doe,OU=Sales \\{[^\\n]*\"disabled\":\"true\".*") && !out.contains("E1001"), out);
    }

    @Test
    void proxiedApplication() throws Exception {
        // A bare Application is enough here: the proxied application takes the requested name and
        // an account schema keyed on accountId.
        Application proxied = new SunIDMConnector(new Application()).getProxiedApplication("AD", null);
        assertEquals("AD", proxied.getName());
        assertEquals("accountId", proxied.getSchema("account").getIdentityAttribute());
    }
}
