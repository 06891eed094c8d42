/*
 * Runs the example 3270 app straight from the examples folder against the scripted host described
 * in host.json. The file can be shared because these tests only read. The wrong-password test
 * instead writes a temp copy of the app with a different password and with the host script path
 * made absolute, so the copy's location does not affect where that script is found.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The 3270 host-access connector from the start, against the scripted host of examples/hostaccess. */
class HostAccessConnectorTest {

    static final String APP = "examples/hostaccess/app.json";

    @Test
    void logonAndLogoff() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
    }

    @Test
    void iterateReadsEveryPage() throws Exception {
        String all = RunnerSupport.run(APP, "iterate", "account");
        // The full iteration must span every screen page and yield 13 lines.
        assertEquals(13, all.split("\n").length, all);
        assertTrue(all.contains("account CAROL (CAROL CLARK) {\"GROUP\":[\"AUDIT\",\"SYS1\",\"DEV\"]"), all);
    }

    @Test
    void getAccount() throws Exception {
        assertTrue(RunnerSupport.run(APP, "get", "account", "ERIN").startsWith("account ERIN (ERIN EVANS)"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(APP, "get", "account", "NOBODY"));
        // An unknown user id is reported with its bracketed name in the error.
        assertTrue(e.getMessage().contains("[NOBODY] was not found"), e.getMessage());
    }

    @Test
    void wrongPasswordFailsTheLogonRule() throws Exception {
        Path app = Files.createTempFile("ha", ".json");
        // Replaces the quoted password value and turns the relative host.json path into an
        // absolute one.
        Files.write(app, new String(Files.readAllBytes(Paths.get(APP)), "UTF-8").replace("\"Secret1\"", "\"Wrong\"")
                .replace("examples/hostaccess/host.json", Paths.get("examples/hostaccess/host.json").toAbsolutePath().toString()).getBytes("UTF-8"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
        // The failure must carry the host screen's refusal text.
        assertTrue(e.getMessage().contains("PASSWORD NOT AUTHORIZED"), e.getMessage());
    }
}
