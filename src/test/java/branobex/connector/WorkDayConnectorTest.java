/*
 * Runs the Workday connector against a WorkdayServer that serves a temporary copy of the example
 * workers file, and calls the static helpers in WorkDayCommonHelperUtility directly. Before each
 * test the workers file is copied, the server starts on port 0, and the example app is copied with
 * its URL pointed at the server's port. The server stops after each test. config builds a
 * ConnectorConfig with a server time zone, a lastAggregationDate and an account schema of three
 * attributes, for the helpers that read them. Delta runs are switched on by the delta system
 * property. The test clears that property in finally so it cannot reach later tests.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.ConnectorConfig;
import eldevan.Schema;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;
import standin.WorkdayServer;

class WorkDayConnectorTest {

    WorkdayServer server;
    Path app, data;

    @BeforeEach
    void start() throws Exception {
        data = Files.createTempFile("workers", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already made the file. Working on
        // a copy lets fullThenDeltaAggregation edit worker data without touching the example.
        Files.copy(Paths.get("examples/workday/workers.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new WorkdayServer(0, data.toString());
        app = Files.createTempFile("workday", ".json");
        Files.writeString(app, Files.readString(Paths.get("examples/workday/app.json"))
            .replace("http://127.0.0.1:18460", "http://127.0.0.1:" + server.port()));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    String run(String... command) throws Exception {
        return RunnerSupport.run(app, command);
    }

    @Test
    void testAndFaults() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // A wrong password shows up in the message as invalid username or password.
        Files.writeString(app, Files.readString(app).replace("Secret-123", "wrong"));
        assertTrue(assertThrows(Exception.class, () -> run("iterate", "account")).getMessage().contains("invalid username or password"));
        // After the password is restored, a ChunkSize of 5000 makes even test fail with the 1 to
        // 999 range message.
        Files.writeString(app, Files.readString(app).replace("wrong", "Secret-123").replace("\"ChunkSize\": \"2\"", "\"ChunkSize\": \"5000\""));
        assertTrue(assertThrows(Exception.class, () -> run("test")).getMessage().contains("Count must be between 1 and 999"));
    }

    @Test
    void fullThenDeltaAggregation() throws Exception {
        String full = run("iterate", "account");
        // All five workers come back. A pending hire shows as FUTURE_ACTION.
        assertEquals(5, full.split("\n").length, full);
        assertTrue(full.contains("\"FILENUMBER\":\"21005\"") && full.contains("\"FUTURE_ACTION\":\"Hire Employee\""), full);
        // (?s) lets .* cross lines, while [^\n]* keeps disabled true and TERMINATED on the same
        // worker's line.
        assertTrue(full.matches("(?s).*\"\\*disabled\\*\":true[^\n]*\"WORKER_STATUS\":\"TERMINATED\".*"), full);
        // The full run must write lastAggregationDate back into the app file.
        assertTrue(Files.readString(app).contains("\"lastAggregationDate\""));
        Thread.sleep(1100); // the file's change time may keep whole seconds only
        // The edit changes a title and appends a Change Job event effective today after the
        // 2020-05-15 entry.
        Files.writeString(data, Files.readString(data).replace("\"title\": \"Engineer\"", "\"title\": \"Senior Engineer\"")
            .replace("\"entered\": \"2020-05-15T10:00:00Z\"}", "\"entered\": \"2020-05-15T10:00:00Z\"}, {\"process\": \"Change Job\", \"effective\": \"today\"}"));
        System.setProperty("delta", "true");
        try {
            String delta = run("iterate", "account");
            // The delta returns only the changed worker with its new title. An immediate second
            // delta prints nothing.
            assertEquals(1, delta.split("\n").length, delta);
            assertTrue(delta.contains("\"FILENUMBER\":\"21002\"") && delta.contains("Senior Engineer"), delta);
            assertEquals("", run("iterate", "account"));
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void aggregationByOrganization() throws Exception {
        // Inactive workers are excluded, workers are fetched by organization, and the page holds
        // one organization. Four workers come back, CC-100 before CC-200, with no worker 21004.
        Files.writeString(app, Files.readString(app).replace("\"isInactiveWorkersAllowed\": true",
            "\"isInactiveWorkersAllowed\": false, \"FetchWorkersByOrganization\": true, \"Organization_Page_Size\": \"1\""));
        String all = run("iterate", "account");
        assertEquals(4, all.split("\n").length, all);
        assertTrue(all.indexOf("CC-100") < all.indexOf("CC-200") && !all.contains("21004"), all);
        Files.writeString(app, Files.readString(app).replace("\"Organization_Page_Size\": \"1\"", "\"Organization_Page_Size\": \"5000\""));
        // A page size of 5000 fails with this exact range message.
        assertEquals("The value for Count must be between 1 and 999.", assertThrows(Exception.class, () -> run("iterate", "account")).getMessage());
    }

    @Test
    void getWorker() throws Exception {
        String active = run("get", "account", "21002");
        // Employees are found by number, and a contingent worker by its C-prefixed id, reported
        // with WORKER_TYPE Contingent_Worker_ID. A missing id is named in the not-found message.
        assertTrue(active.contains("\"WORKER_WID\":\"5a1c9e0d21002\"") && active.contains("\"WORKER_STATUS\":\"ACTIVE\""), active);
        assertTrue(run("get", "account", "C3001").contains("\"WORKER_TYPE\":\"Contingent_Worker_ID\""));
        assertTrue(run("get", "account", "21005").contains("\"FUTURE_ACTION\":\"Hire Employee\""));
        assertTrue(assertThrows(Exception.class, () -> run("get", "account", "99999")).getMessage().contains("99999 was not found"));
    }

    /**
     * lastAggregationDate is put as given: a Date, its toString text, or null.
     */
    static ConnectorConfig config(Object lastAggregationDate) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("ServerTimeZone", "Asia/Kolkata");
        attrs.put("lastAggregationDate", lastAggregationDate);
        ConnectorConfig config = new ConnectorConfig();
        config.setConfig(attrs);
        Schema schema = new Schema();
        schema.setObjectType("account");
        List<Schema.Attribute> list = new ArrayList<Schema.Attribute>();
        for (String a : new String[] { "HIREDATE", "TERMINATION_DATE", "WORKER_STATUS" }) list.add(new Schema.Attribute(a));
        schema.setAttributes(list);
        config.addSchema(schema);
        return config;
    }

    @Test
    void aggregationDayRules() throws Exception {
        Date now = new Date();
        // A lastAggregationDate of now counts as delta done, whether given as a Date or as text.
        assertTrue(WorkDayCommonHelperUtility.isEffectiveDatedDeltaDone(config(now)));
        assertTrue(WorkDayCommonHelperUtility.isEffectiveDatedDeltaDone(config(now.toString())));
        // The text form parses back to the same second. The check divides by 1000 because
        // Date.toString drops milliseconds.
        assertEquals(now.getTime() / 1000, WorkDayCommonHelperUtility.getLastAggregationDate(config(now.toString())).getTime() / 1000);
        Date twoDaysAgo = new Date(now.getTime() - 2 * 86400000L);
        // Two days back, 2 * 86400000 ms, the delta is not done, yet isEffectiveDeltaExecutedInDay
        // is still true.
        assertFalse(WorkDayCommonHelperUtility.isEffectiveDatedDeltaDone(config(twoDaysAgo)));
        assertTrue(WorkDayCommonHelperUtility.isEffectiveDeltaExecutedInDay(config(twoDaysAgo)));
        // start and end of day are in the server's zone, not the JVM's
        Calendar kolkata = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        kolkata.setTime(WorkDayCommonHelperUtility.getStartOfDay(WorkDayCommonHelperUtility.intializeTransactionDate("Asia/Kolkata"), now));
        // Hour plus minute equal to 0 means the start of day is midnight in Kolkata.
        assertEquals(0, kolkata.get(Calendar.HOUR_OF_DAY) + kolkata.get(Calendar.MINUTE));
        Date end = WorkDayCommonHelperUtility.getEndOfDay(WorkDayCommonHelperUtility.intializeTransactionDate("UTC"), now);
        // The end of the UTC day minus its start is 86399000 ms, one second short of 24 hours, so
        // the end is 23:59:59.000.
        assertEquals(86399000L, end.getTime() - WorkDayCommonHelperUtility.getStartOfDay(WorkDayCommonHelperUtility.intializeTransactionDate("UTC"), now).getTime());
        long asOf = WorkDayCommonHelperUtility.setAsOfEffectiveDateEntry(-1, "UTC").getTime();
        // An offset of -1 gives a date about one day before now, and 60000 ms allows a minute of
        // slack.
        assertTrue(Math.abs(now.getTime() - 86400000L - asOf) < 60000, "" + asOf);
    }

    @Test
    void workerDateAndFutureRules() throws Exception {
        Map<String, Object> w = new HashMap<String, Object>(Map.of("HIREDATE", "2020-01-06+05:30", "TERMINATION_DATE", "2021-02-03Z",
            "IS_ACTIVE", "false", "IS_TERMINATED", "true"));
        // HIREDATE and TERMINATION_DATE carry zone suffixes such as +05:30 or Z. Both come back as
        // MM/dd/yyyy.
        WorkDayCommonHelperUtility.processWorkerObject(w, config(null), false);
        assertEquals("01/06/2020", w.get("HIREDATE"));
        assertEquals("02/03/2021", w.get("TERMINATION_DATE"));
        // IS_TERMINATED true yields status TERMINATED and disabled true, and IS_ACTIVE is removed
        // from the map.
        assertEquals("TERMINATED", w.get("WORKER_STATUS"));
        assertEquals(true, w.get("*disabled*"));
        assertFalse(w.containsKey("IS_ACTIVE"));

        Map<String, Object> hire = new HashMap<String, Object>(Map.of("FUTURE_ACTION", "Hire Employee"));
        // With false, a future hire is disabled. With true, as the read map shows, no *disabled*
        // entry is set.
        WorkDayCommonHelperUtility.formatFutureRecord(hire, false);
        assertEquals(true, hire.get("*disabled*"));
        Map<String, Object> read = new HashMap<String, Object>(Map.of("FUTURE_ACTION", "Hire Employee"));
        WorkDayCommonHelperUtility.formatFutureRecord(read, true);
        assertNull(read.get("*disabled*"));
        Map<String, Object> term = new HashMap<String, Object>(Map.of("FUTURE_ACTION", "Terminate Employee", "WORKER_DESCRIPTOR", "x"));
        // A future termination marks the record incomplete and leaves it enabled.
        WorkDayCommonHelperUtility.formatFutureRecord(term, false);
        assertEquals(Boolean.TRUE, term.get("incomplete"));
        assertEquals(false, term.get("*disabled*"));

        // a future hire date makes the worker inactive; a past hire with a future termination gives a partial record
        List<String> schema = Arrays.asList("HIREDATE", "TERMINATION_DATE");
        // A HIREDATE of 2999-01-01 gives IS_ACTIVE false.
        Map<String, Object> future = WorkDayCommonHelperUtility.determineWorkerStatus(new HashMap<String, Object>(Map.of("FILENUMBER", "1",
            "HIREDATE", "2999-01-01")), "HIREDATE", "UTC", schema, null);
        assertEquals(false, future.get("IS_ACTIVE"));
        // There is a past hire and a future termination, and TERMINATION_DATE is in the last list.
        // Only FILENUMBER and TERMINATION_DATE are kept, so JOBTITLE and HIREDATE are dropped.
        // incomplete true, *disabled* false, and null FUTURE_ACTION and FUTURE_DATE are added.
        Map<String, Object> leaving = WorkDayCommonHelperUtility.determineWorkerStatus(new HashMap<String, Object>(Map.of("FILENUMBER", "2",
            "HIREDATE", "2000-01-01", "TERMINATION_DATE", "2999-01-01", "JOBTITLE", "x")), "HIREDATE", "UTC", schema, Arrays.asList("TERMINATION_DATE"));
        assertEquals(Map.of("FILENUMBER", "2", "TERMINATION_DATE", "2999-01-01", "incomplete", true, "*disabled*", false,
            "FUTURE_ACTION", "", "FUTURE_DATE", ""), withEmpty(leaving));
    }

    @Test
    void phoneWithoutDeviceTypeAddsNoValue() {
        // Each entry is number^code. The code in the first entry yields (Mobile) in this expected
        // result. The entry with nothing after ^ adds no value at all.
        assertEquals(Arrays.asList("555-0101 (Mobile)"),
            WorkDayCommonHelperUtility.setDescriptor(Arrays.asList("555-0101^1063.1", "555-0102^"), null));
    }

    static Map<String, Object> withEmpty(Map<String, Object> m) {
        // Map.of rejects null values. Nulls are therefore turned into empty strings on a copy
        // before the comparison.
        Map<String, Object> copy = new HashMap<String, Object>(m);
        copy.replaceAll((k, v) -> v == null ? "" : v);
        return copy;
    }
}
