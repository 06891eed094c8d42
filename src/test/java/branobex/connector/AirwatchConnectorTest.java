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

import branobex.launch.AirwatchServer;

class AirwatchConnectorTest {

    static final String DIR = "examples/airwatch/";
    HttpServer server;
    Path app, devices;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS pick a free port; the real one is read back through
        // getAddress().getPort().
        server = AirwatchServer.start(DIR + "data.json", 0);
        // Both files share one directory so that devices.json sits beside app.json under their
        // original names.
        Path dir = Files.createTempDirectory("airwatch");
        app = dir.resolve("app.json");
        devices = dir.resolve("devices.json");
        // The regex replaces any port in the loopback URL, whatever value the example file holds.
        Files.writeString(app, Files.readString(Paths.get(DIR + "app.json"))
            .replaceAll("http://127.0.0.1:\\d+", "http://127.0.0.1:" + server.getAddress().getPort()));
        Files.copy(Paths.get(DIR + "devices.json"), devices);
    }

    @AfterEach
    void stop() {
        // Stops with no grace delay.
        server.stop(0);
    }

    @Test
    void testConnectionAndBadTenantCode() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        // Changing the tenant key alone is enough to make the connection test fail.
        Files.writeString(app, Files.readString(app).replace("tenant-key-1", "other"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
        assertTrue(e.getMessage().contains("credentials are missing or wrong"), e.getMessage());
    }

    @Test
    void iterateUsersOverPagesAndGet() throws Exception {
        String users = RunnerSupport.run(app, "iterate", "account");
        // Users come back in id order across pages: account 11 first, with 12 after it.
        assertTrue(users.startsWith("account 11 (ada)") && users.contains("account 12 (alan)"), users);
        // A split into two pieces means "IIQDisabled" occurs exactly once, so only one user is
        // reported as disabled.
        assertTrue(users.contains("\"IIQDisabled\":\"true\"") && users.split("IIQDisabled").length == 2, users);
        assertTrue(RunnerSupport.run(app, "get", "account", "12").startsWith("account 12 (alan)"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "99"));
        assertTrue(e.getMessage().contains("User not found"), e.getMessage());
    }

    @Test
    void iterateDevicesAndProfilesThroughTheProxy() throws Exception {
        String out = RunnerSupport.run(devices, "iterate", "account");
        // A device carries its application names and profile ids as lists.
        assertTrue(out.contains("\"Applications\":[\"Mail\",\"Maps\"]") && out.contains("\"Profiles\":[\"901\"]"), out);
        assertTrue(RunnerSupport.run(devices, "iterate", "group").contains("(VPN)"));
        assertTrue(RunnerSupport.run(devices, "get", "account", "502").startsWith("account 502 (Alan Pixel)"));
    }

    @Test
    void iterateGroupsWithoutProfilesGivesNone() throws Exception {
        // The shared server is swapped for one whose data has an empty profiles list.
        server.stop(0);
        Path data = Files.createTempFile("airwatch", ".json");
        // replaceFirst with [^\]]* matches only the first "profiles" array, up to its first
        // closing bracket, and empties it.
        Files.writeString(data, Files.readString(Paths.get(DIR + "data.json")).replaceFirst("\"profiles\": \\[[^\\]]*\\]", "\"profiles\": []"));
        server = AirwatchServer.start(data.toString(), 0);
        // Only the user app is re-pointed; the devices run below still reaches the new server.
        Files.writeString(app, Files.readString(app).replaceAll("http://127.0.0.1:\\d+", "http://127.0.0.1:" + server.getAddress().getPort()));
        // Empty output: with no profiles there are no groups, so group iteration is built from
        // profiles.
        assertEquals("", RunnerSupport.run(devices, "iterate", "group"));
    }

    @Test
    void provisionProfilesUnlockWipeAndGroups() throws Exception {
        RunnerSupport.run(devices, "provision", DIR + "plan-profiles.json");
        // After the plan, device 502 lists the added profile 902 ahead of its existing 901.
        assertTrue(RunnerSupport.run(devices, "get", "account", "502").contains("\"Profiles\":[\"902\",\"901\"]"));
        // Device 501 must carry no Profiles attribute at all, not even an empty one.
        assertTrue(!RunnerSupport.run(devices, "get", "account", "501").contains("Profiles"));
        assertTrue(RunnerSupport.run(devices, "provision", DIR + "plan-unlock.json").contains("Unlock 501: committed"));
        assertTrue(RunnerSupport.run(devices, "provision", DIR + "plan-delete.json").contains("Delete 502: committed"));
        assertThrows(Exception.class, () -> RunnerSupport.run(devices, "get", "account", "502"));
        String groups = RunnerSupport.run(devices, "provision", DIR + "plan-group.json");
        assertTrue(groups.contains("Modify 21: committed") && groups.contains("Delete 22: committed"), groups);
        // The same group plan run through the user app is refused, because group operations are
        // device-only.
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-group.json").contains("not supported for user"));
    }
}
