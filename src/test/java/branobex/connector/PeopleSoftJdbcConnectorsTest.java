/*
 * Runs the direct-database and HR applications of the same suite through RunnerSupport. direct()
 * gives each test its own copy of the direct app, with the database path under target replaced by
 * one in a new temp directory. Provisioning in one test therefore cannot change another test's
 * data. The HR app is only read, straight from its example file.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PeopleSoftJdbcConnectorsTest {

    static final String DIRECT = "examples/peoplesoft/direct.json", HRMS = "examples/peoplesoft/hrms.json";

    /** A copy of the Direct application over its own database in a temp directory. */
    static Path direct() throws Exception {
        // Backslashes become forward slashes so a temp path from a system that uses backslashes
        // still fits inside the JDBC URL in the JSON.
        return RunnerSupport.copy(DIRECT, "./target/psft-direct", Files.createTempDirectory("psft").toString().replace('\\', '/') + "/psft");
    }

    @Test
    void directTestIterateGet() throws Exception {
        Path app = direct();
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String out = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, out.split("\n").length, out);
        assertTrue(RunnerSupport.run(app, "get", "account", "K0G002").contains("\"EMAIL_ADDR\":\"alan@example.test\""));
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "NOPE"));
    }

    @Test
    void directProvisionRuleWritesThroughTheConnection() throws Exception {
        Path app = direct();
        // The whole plan produces a single result line labelled plan, rather than one per request.
        assertEquals("result plan: committed\n", RunnerSupport.run(app, "provision", "examples/peoplesoft/plan-direct.json"));
        String alan = RunnerSupport.run(app, "get", "account", "K0G002");
        assertTrue(alan.contains("\"EMAIL_ADDR\":\"alan.turing@example.test\"") && alan.contains("\"FIRST_NAME\":\"Alan M.\""), alan);
        assertTrue(RunnerSupport.run(app, "get", "account", "K0G004").contains("(Johnson,Katherine) {\"EMAIL_ADDR\":\"katherine@example.test\""));
        // Deleting K0G004 succeeds once. Running the same plan again fails with the rule's own
        // error text inside the result line, rather than throwing.
        assertEquals("result plan: committed\n", RunnerSupport.run(app, "provision", "examples/peoplesoft/plan-direct-delete.json"));
        assertEquals("result plan: failed errors=[No person K0G004]\n", RunnerSupport.run(app, "provision", "examples/peoplesoft/plan-direct-delete.json"));
    }

    @Test
    void hrmsTestIterateWithCurrentJobAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(HRMS, "test"));
        String out = RunnerSupport.run(HRMS, "iterate", "account");
        // A person with several job rows shows only the current one. ENG2 must appear, and no line
        // may pair ENG1 with phone 555-0101.
        assertTrue(out.contains("\"JOBCODE\":\"ENG2\"") && !out.contains("\"JOBCODE\":\"ENG1\",\"PHONE\":\"555-0101\""), out);
        // K0G003 is listed but marked disabled.
        assertTrue(out.contains("account K0G003 (Hopper,Grace) {\"IIQDisabled\":true"), out);
        String alan = RunnerSupport.run(HRMS, "get", "account", "K0G002");
        assertTrue(alan.contains("\"SUPERVISOR_ID\":\"K0G001\"") && alan.contains("\"PHONE\":\"555-0102\""), alan);
        // Here an unknown id only has to raise some Exception, not specifically
        // ObjectNotFoundException.
        assertThrows(Exception.class, () -> RunnerSupport.run(HRMS, "get", "account", "NOPE"));
    }
}
