/*
 * Copies the example data and two app files into a new temp directory before each test and points
 * the gmc.data system property at the data copy, so provisioning only ever edits that copy. The
 * app file reads users and roles, while the devices file reads devices and policy sets and is used
 * for the provisioning tests.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoodConnectorTest {

    static final String DIR = "examples/good/";
    Path app, devices;

    @BeforeEach
    void start() throws Exception {
        Path dir = Files.createTempDirectory("good");
        Path data = Files.copy(Paths.get(DIR + "data.json"), dir.resolve("data.json"));
        // The property is JVM-wide and is not cleared, but every test resets it to its own fresh
        // copy first.
        System.setProperty("gmc.data", data.toString());
        app = Files.copy(Paths.get(DIR + "app.json"), dir.resolve("app.json"));
        devices = Files.copy(Paths.get(DIR + "devices.json"), dir.resolve("devices.json"));
    }

    @Test
    void testConnectionAndBadPassword() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        // Edits the copied app file in place; the refusal may arrive either in the exception
        // message or in its cause, so both are checked for 401.
        Files.writeString(app, Files.readString(app).replace("gmc-secret", "wrong"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
        assertTrue(String.valueOf(e.getMessage()).contains("401") || String.valueOf(e.getCause()).contains("401"), String.valueOf(e));
    }

    @Test
    void iterateRoleMembersAndRoles() throws Exception {
        String users = RunnerSupport.run(app, "iterate", "account");
        // Users carry their role ids as a multi-valued Roles attribute.
        assertTrue(users.contains("\"Roles\":[\"role-1\",\"role-2\"]") && users.contains("account ce-2 (Alan Turing)"), users);
        assertEquals(2, RunnerSupport.run(app, "iterate", "group").split("\n").length);
        assertTrue(RunnerSupport.run(app, "get", "account", "ce-2").contains("\"Roles\":[\"role-2\"]"));
    }

    @Test
    void iterateDevicesAndPolicySets() throws Exception {
        String out = RunnerSupport.run(devices, "iterate", "account");
        assertTrue(out.contains("\"Applications\":[\"Mail\",\"Docs\"]") && out.contains("\"Policy Set\":\"ps-2\""), out);
        // Policy-set attributes come back as strings, including the flag and the count.
        assertTrue(RunnerSupport.run(devices, "iterate", "group").contains("\"Default\":\"true\",\"Handheld Count\":\"1\""));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(devices, "get", "account", "hh-9"));
    }

    @Test
    void disableDevice() throws Exception {
        Path plan = Files.writeString(Files.createTempFile("plan", ".json"),
            "{\"accountRequests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"hh-1\"}]}");
        String out = RunnerSupport.run(devices, "provision", plan.toString());
        // The result line names the plan as a whole rather than the device.
        assertTrue(out.startsWith("result plan: committed"), out);
    }

    @Test
    void provisionEnablePolicyUnlockWipe() throws Exception {
        // The example plan references unknown policy set ps-9. That error appears in the output,
        // yet the other requests still apply: afterwards hh-1 has ps-2 and hh-2 is no longer
        // listed.
        String out = RunnerSupport.run(devices, "provision", DIR + "plan.json");
        assertTrue(out.contains("Policy set ps-9 not found"), out);
        String after = RunnerSupport.run(devices, "iterate", "account");
        assertTrue(after.contains("CN=Grace Hopper") && after.contains("\"Policy Set\":\"ps-2\"") && !after.contains("hh-2"), after);
        assertTrue(RunnerSupport.run(devices, "get", "account", "hh-1").contains("\"Policy Set\":\"ps-2\""));
    }
}
