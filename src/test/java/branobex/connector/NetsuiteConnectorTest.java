/*
 * Tests the employee connector against a copy of examples/netsuite/account.json in a per-test
 * temporary directory, with app.json rewritten to that copy's file URI. plan wraps the given
 * request objects in an accountRequests array, writes them to a fresh file and provisions it.
 * Results are checked through get, authenticate and the Committed or Failed text in the provision
 * output. Every test starts from the same example data, so asserted ids such as 100 for a new
 * employee hold for each run.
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
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The ERP employee connector from the start, over a copy of examples/netsuite/account.json. */
class NetsuiteConnectorTest {

    @TempDir
    Path dir;
    Path app;

    @BeforeEach
    void copyExample() throws Exception {
        Files.copy(Paths.get("examples/netsuite/account.json"), dir.resolve("account.json"));
        String s = new String(Files.readAllBytes(Paths.get("examples/netsuite/app.json")), StandardCharsets.UTF_8);
        app = dir.resolve("app.json");
        // toUri turns the copy's path into an absolute file: URI, which replaces the relative URL
        // in app.json.
        Files.write(app, s.replace("file:examples/netsuite/account.json", dir.resolve("account.json").toUri().toString())
                          .getBytes(StandardCharsets.UTF_8));
    }

    String plan(String requests) throws Exception {
        // Each plan gets its own temporary file in dir, so several plans in one test never
        // overwrite each other.
        Path p = Files.createTempFile(dir, "plan", ".json");
        Files.write(p, ("{\"accountRequests\": [" + requests + "]}").getBytes(StandardCharsets.UTF_8));
        return RunnerSupport.run(app, "provision", p.toString());
    }

    @Test
    void testConnection() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded"));
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("Adm1n-pass", "wrong").getBytes(StandardCharsets.UTF_8));
        // A wrong admin password in app.json makes test throw, with the server's login message.
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(app, "test")).getMessage().contains("invalid email address or password"));
    }

    @Test
    void iterateEmployeesOverPagesAndRoles() throws Exception {
        String out = RunnerSupport.run(app, "iterate", "account");
        assertTrue(out.contains("\"Badge\":\"B-8\"") && out.contains("\"Remote\":true") && out.contains("\"StartDate\":\"03/04/2019\""), out);
        // Dates come in month/day/year form, and the disabled flag is reported under the
        // "*disabled*" name.
        assertTrue(out.contains("\"DateOfBirth\":\"06/23/1912\"") && out.contains("\"*disabled*\":true"), out);
        // InternalID is output as a string, and EmployeeStatus never appears as an attribute.
        assertTrue(out.contains("\"InternalID\":\"9\"") && !out.contains("EmployeeStatus"), out);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.contains("\"GroupName\":\"Sales Rep\"") && groups.contains("\"GroupName\":\"Administrator\""), groups);
    }

    @Test
    @Timeout(60)
    void iterateByIdentityEndsAfterTheOneEmployee() throws Exception {
        // The filter on InternalID must yield exactly one line, with that employee's email.
        String out = RunnerSupport.run(app, "iterate", "account", "InternalID == \"8\"");
        assertEquals(1, out.split("\n").length, out);
        assertTrue(out.contains("\"Email\":\"grace@example.test\""), out);
    }

    @Test
    void readEmployee() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "8").contains("\"Supervisor\":\"Ada Admin\""));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "99"));
    }

    @Test
    void authenticate() throws Exception {
        assertTrue(RunnerSupport.run(app, "authenticate", "grace@example.test", "Gr4ce-pass").contains("\"InternalID\":\"8\""));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "grace@example.test", "wrong"));
    }

    @Test
    void createEmployee() throws Exception {
        String req = "{\"op\": \"Create\", \"nativeIdentity\": \"Edsger Dijkstra\", \"attributes\": ["
            + "{\"name\": \"Email\", \"op\": \"Add\", \"value\": \"edsger@example.test\"}, {\"name\": \"Password\", \"op\": \"Add\", \"value\": \"Eds-pass1\"},"
            + "{\"name\": \"Groups\", \"op\": \"Add\", \"value\": [\"15\"]}, {\"name\": \"StartDate\", \"op\": \"Add\", \"value\": \"01/15/2024\"}]}";
        // The new employee is given InternalID 100, and the result reports a Committed status.
        assertTrue(plan(req).contains("result Create 100: {status:\"Committed\"}"));
        String read = RunnerSupport.run(app, "get", "account", "100");
        assertTrue(read.contains("\"Groups\":[\"15\"]") && read.contains("\"StartDate\":\"01/15/2024\""), read);
        assertTrue(RunnerSupport.run(app, "authenticate", "edsger@example.test", "Eds-pass1").contains("\"InternalID\":\"100\""));
        // Sending the same create again reports Failed rather than making a second employee.
        assertTrue(plan(req).contains("Failed"));
    }

    @Test
    void updateAttributesAndRoles() throws Exception {
        // Removing role 1004 from Groups leaves only 15, as the read below checks, while the two
        // attribute Adds change single values.
        assertTrue(plan("{\"op\": \"Modify\", \"nativeIdentity\": \"8\", \"attributes\": ["
            + "{\"name\": \"OfficePhoneNumber\", \"op\": \"Add\", \"value\": \"555-0199\"}, {\"name\": \"Badge\", \"op\": \"Add\", \"value\": \"B-8X\"},"
            + "{\"name\": \"Groups\", \"op\": \"Remove\", \"value\": [\"1004\"]}]}").contains("Committed"));
        String read = RunnerSupport.run(app, "get", "account", "8");
        assertTrue(read.contains("\"OfficePhoneNumber\":\"555-0199\"") && read.contains("\"Groups\":[\"15\"]"), read);
        // A Modify of an id that does not exist reports Failed in the output instead of throwing.
        assertTrue(plan("{\"op\": \"Modify\", \"nativeIdentity\": \"99\", \"attributes\": ["
            + "{\"name\": \"Badge\", \"op\": \"Add\", \"value\": \"x\"}]}").contains("Failed"));
    }

    @Test
    void disableEnableAndPassword() throws Exception {
        plan("{\"op\": \"Disable\", \"nativeIdentity\": \"8\"}");
        assertTrue(RunnerSupport.run(app, "get", "account", "8").contains("\"*disabled*\":true"));
        plan("{\"op\": \"Enable\", \"nativeIdentity\": \"8\"}");
        assertTrue(RunnerSupport.run(app, "get", "account", "8").contains("\"*disabled*\":false"));
        // The password attribute is sent without an op; the authenticate below checks that the new
        // password took effect.
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"8\", \"attributes\": [{\"name\": \"password\", \"value\": \"N3w-pass\"}]}");
        assertTrue(RunnerSupport.run(app, "authenticate", "grace@example.test", "N3w-pass").contains("\"InternalID\":\"8\""));
    }

    @Test
    void deleteEmployee() throws Exception {
        assertTrue(plan("{\"op\": \"Delete\", \"nativeIdentity\": \"9\"}").contains("Committed"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "9"));
        // A second delete of the same employee reports Failed.
        assertTrue(plan("{\"op\": \"Delete\", \"nativeIdentity\": \"9\"}").contains("Failed"));
    }
}
