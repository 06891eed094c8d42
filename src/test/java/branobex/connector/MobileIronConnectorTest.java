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

import branobex.launch.MobileIronServer;

class MobileIronConnectorTest {

    static final String DIR = "examples/mobileiron/";
    HttpServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress for the
        // URL rewrite.
        server = MobileIronServer.start(DIR + "data.json", 0);
        app = Files.createTempFile("mobileiron", ".json");
        Files.writeString(app, Files.readString(Paths.get(DIR + "app.json"))
            .replaceAll("http://127.0.0.1:\\d+", "http://127.0.0.1:" + server.getAddress().getPort()));
    }

    @AfterEach
    void stop() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testConnectionAndBadPassword() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        Files.writeString(app, Files.readString(app).replace("mi-secret", "wrong"));
        Exception e = assertThrows(Exception.class, () -> run("test"));
        assertTrue(e.getMessage().contains("credentials are missing or wrong"), e.getMessage());
    }

    @Test
    void iterateDevicesAndLabels() throws Exception {
        String devices = run("iterate", "account");
        // A device lists its app names and its labels as arrays, in this order in the output.
        assertTrue(devices.contains("\"appName\":[\"Mail\",\"Maps\"],\"label\":[\"Sales\",\"VIP\"]"), devices);
        assertEquals(2, devices.split("\n").length, devices);
        assertEquals(3, run("iterate", "group").split("\n").length);
    }

    @Test
    void getDeviceAndUnknownId() throws Exception {
        assertTrue(run("get", "account", "d-1002").startsWith("account d-1002 (alan)"));
        // An unknown id surfaces as an exception whose message names the missing device.
        Exception e = assertThrows(Exception.class, () -> run("get", "account", "nope"));
        assertTrue(e.getMessage().contains("Device not found: nope"), e.getMessage());
    }

    @Test
    void getDeviceWithItsApps() throws Exception {
        assertTrue(run("get", "account", "d-1001").contains("\"appName\":[\"Mail\",\"Maps\"]"));
    }

    @Test
    void labelListAppliesEachLabel() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        Files.writeString(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"d-1002\", \"attributes\": ["
            + "{\"name\": \"label\", \"op\": \"Add\", \"value\": [\"Sales\", \"VIP\"]}]}]}");
        run("provision", plan.toString());
        assertTrue(run("get", "account", "d-1002").contains("\"label\":[\"Kiosk\",\"Sales\",\"VIP\"]"));
    }

    @Test
    void provisionRegisterLabelsUnlockRetire() throws Exception {
        // A registered device has no identity yet, hence "null" and "queued" in the result. It is
        // found afterwards by its "(grace)" display name, with its label and phone number taken
        // from the plan.
        assertTrue(run("provision", DIR + "plan-register.json").contains("result Create null: queued"));
        String grace = run("iterate", "account").lines().filter(l -> l.contains("(grace)")).findFirst().orElse("");
        assertTrue(grace.contains("\"label\":[\"Sales\"]") && grace.contains("\"phoneNumber\":\"5550103\""), grace);
        run("provision", DIR + "plan-labels.json");
        assertTrue(run("get", "account", "d-1002").contains("\"label\":[\"VIP\"]"));
        assertTrue(run("provision", DIR + "plan-unlock.json").contains("result Unlock d-1001: committed"));
        assertTrue(run("provision", DIR + "plan-retire.json").contains("result Delete d-1002: committed"));
        assertThrows(Exception.class, () -> run("get", "account", "d-1002"));
    }

    @Test
    void unknownLabelFailsOnlyThatAttribute() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        Files.writeString(plan, "{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"d-1001\", \"attributes\": ["
            + "{\"name\": \"label\", \"op\": \"Add\", \"value\": \"Nope\"}, {\"name\": \"label\", \"op\": \"Add\", \"value\": \"Kiosk\"}]}]}");
        String out = run("provision", plan.toString());
        // Two label Adds in one Modify each get their own result: the unknown label fails with
        // "Invalid label" while the valid one is still committed.
        assertTrue(out.contains("label: failed errors=[Invalid label]") && out.contains("label: committed"), out);
    }
}
