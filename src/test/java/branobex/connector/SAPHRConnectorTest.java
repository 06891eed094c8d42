/*
 * Checks the HR connector's test, iterate, get and partitions jobs through RunnerSupport. Before
 * each test, app.json is rewritten into a temp directory so that it points at that test's own copy
 * of system.json. Tests turn on options by text-replacing keys in that app file before running a
 * job, for example by inserting a setting ahead of "deltaAggregation" or by renaming the
 * "Supervisor" attribute. Delta aggregation is switched on through the system property "delta",
 * and afterwards the stored lastAggregationDate in the app file is expected to differ from its
 * seeded value.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SAP HR connector jobs against the in-memory RFC system seeded from examples/sap/system.json (copied per test). */
class SAPHRConnectorTest {

    /**
     * Path of the per-test app.json inside the temp directory.
     */
    Path app;

    @BeforeEach
    void system() throws Exception {
        Path dir = Files.createTempDirectory("saphr");
        Path system = dir.resolve("system.json");
        Files.copy(Path.of("examples/sap/system.json"), system);
        app = dir.resolve("app.json");
        // Swaps the template's system path for the copy; this depends on the template holding that
        // exact path string.
        Files.writeString(app, Files.readString(Path.of("examples/sap/hr-app.json")).replace("examples/sap/system.json", system.toString()));
    }

    @Test
    void testIterateGetAndManager() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String employees = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, employees.split("\n").length, employees);
        assertTrue(employees.contains("account 00001001 (Peter Miller) {\"Email\":\"peter.miller@example.com\"") && employees.contains("account 00001002 (Anna Baker)"), employees);
        String anna = RunnerSupport.run(app, "get", "account", "00001002");
        assertTrue(anna.contains("\"Supervisor\":\"00001001\"") && anna.contains("\"Organization Description\":\"Finance\"")
                   && anna.contains("\"City\":\"Boston\"") && anna.contains("\"STAT2_Current\":\"Active\""), anna);
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "get", "account", "00009999"));
    }

    @Test
    void effectiveDatesAreWholeJsonWithoutTheSupervisorAttribute() throws Exception {
        // Renaming the attribute in the app file makes get report Effective Dates in its place,
        // with a value that is itself JSON text.
        Files.writeString(app, Files.readString(app).replace("\"Supervisor\"", "\"Effective Dates\""));
        String anna = RunnerSupport.run(app, "get", "account", "00001002");
        // get prints "account <id> (<name>) {...}", so parsing from the first brace yields the
        // attribute object.
        String dates = new org.json.JSONObject(anna.substring(anna.indexOf('{'))).getString("Effective Dates");
        assertEquals("Baker", new org.json.JSONObject(dates).getJSONArray("LastNameChanges").getJSONObject(0).getString("LastName"), dates);
    }

    @Test
    void terminatedEmployeesOnlyWhenConfigured() throws Exception {
        // The inserted text ends with a comma, so putting it before "deltaAggregation" adds an
        // option and keeps the JSON valid.
        Files.writeString(app, Files.readString(app).replace("\"deltaAggregation\"", "\"includeTerminatedEmployees\": true, \"deltaAggregation\""));
        String employees = RunnerSupport.run(app, "iterate", "account");
        // Four lines: the three default employees plus the terminated one.
        assertTrue(employees.contains("account 00001003 (Tom Clark)") && employees.split("\n").length == 4, employees);
    }

    @Test
    void futureHiresWithinTheConfiguredOffset() throws Exception {
        String base = Files.readString(app);
        // With an offset of 30 the future hire 00001004 is left out and only two lines print; the
        // 30000 variant below, built from the same base text, includes it.
        Files.writeString(app, base.replace("\"deltaAggregation\"", "\"futureOffset\": \"30\", \"deltaAggregation\""));
        String employees = RunnerSupport.run(app, "iterate", "account");
        assertTrue(!employees.contains("00001004") && employees.split("\n").length == 2, employees);
        Files.writeString(app, base.replace("\"deltaAggregation\"", "\"futureOffset\": \"30000\", \"deltaAggregation\""));
        assertTrue(RunnerSupport.run(app, "iterate", "account").contains("account 00001004 (Nina Young)"));
    }

    @Test
    void partitionsCoverAllEmployees() throws Exception {
        String out = RunnerSupport.run(app, "partitions", "account");
        // The job prints a partition header before its objects, and the first header reads
        // partition 1 of 4.
        assertTrue(out.startsWith("partition Account partition 1 of 4") && out.contains("account 00001001") && out.contains("account 00001002")
                   && out.contains("account 00001004 (Nina Young)"), out);
    }

    @Test
    void deltaReadsRecordsChangedSinceLastRun() throws Exception {
        // Cleared in finally so that delta mode does not leak into other tests.
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(app, "iterate", "account");
            assertTrue(out.startsWith("account 00001002 (Anna Baker)") && out.split("\n").length == 1, out);
        } finally {
            System.clearProperty("delta");
        }
        // The delta run must have replaced the seeded lastAggregationDate in app.json.
        assertTrue(!Files.readString(app).contains("\"lastAggregationDate\": \"20250101\""));
    }
}
