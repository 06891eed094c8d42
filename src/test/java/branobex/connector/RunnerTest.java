/*
 * Checks the runner's own steps around connector calls. These cover reporting no partitions, one
 * connector per partition, and writing delta state back into the application file. They also cover
 * passing a schema option through, refusing an authenticate that yields no account, the status of
 * a queued request, deletions in a delta run, and forwarding connector logging. Each test runs
 * commands through RunnerSupport on a copied application file. Tests that set system properties,
 * loggers or servers restore or stop them in finally blocks, so later tests see the earlier state.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RestServer;
import standin.SaasServer;

/** The host's steps that the runner takes around the connectors' own calls. */
class RunnerTest {

    @TempDir
    Path dir;

    /**
     * The delta property is set for one run only; clearing it in finally keeps a failing run from
     * leaving later commands in delta mode.
     */
    static String delta(Path app, String... command) throws Exception {
        System.setProperty("delta", "true");
        try {
            return RunnerSupport.run(app, command);
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void noPartitionsIsSaidSo() throws Exception {
        // Replacing "{}" with itself only makes a throwaway copy of the example file, so the
        // example file is never written.
        assertEquals("The connector offers no partitions for account.\n",
                     RunnerSupport.run(RunnerSupport.copy("examples/example/app.json", "{}", "{}"), "partitions", "account"));
        // This connector may print other lines first, so only the ending is checked.
        assertTrue(RunnerSupport.run(RunnerSupport.copy("examples/psoft/app.json", "{}", "{}"), "partitions", "account")
                   .endsWith("The connector offers no partitions for account.\n"));
    }

    @Test
    void eachPartitionHasItsOwnConnector() throws Exception {
        // The earlier value is kept so finally can restore it, or set target/ibmi when none was
        // set.
        String work = System.getProperty("as400.work");
        System.setProperty("as400.work", dir.toString());
        try {
            String out = RunnerSupport.run(RunnerSupport.copy("examples/ibmi/app.json", "\"useSSL\": false",
                                           "\"useSSL\": false, \"partitionStatements\": [\"A*\", \"B*\"]"), "partitions", "account");
            // Only output from the B* partition onward is checked: it must hold BOB and not ALICE,
            // which shows that partition's connector filtered by its own statement.
            String b = out.substring(out.indexOf("B*"));
            assertTrue(b.contains("\"USRPRF\":\"BOB\"") && !b.contains("ALICE"), out);
        } finally {
            System.setProperty("as400.work", work != null ? work : "target/ibmi");
        }
    }

    @Test
    void deltaStateGoesBackIntoTheAppFile() throws Exception {
        Path app = RunnerSupport.copy("examples/simulated/app.json", "\"resultStatus\"", "\"simulateDeltaAggregation\": true, \"resultStatus\"");
        // Two delta runs in a row; the state each run leaves is written back into the copied
        // application file.
        delta(app, "iterate", "account");
        delta(app, "iterate", "account");
        assertTrue(new String(Files.readAllBytes(app), "UTF-8").contains("\"deltaAggregationState\": {\"watermark\": \"2\"}"));
    }

    @Test
    void schemaIncludePermissionsReachesTheEldevanSchema() throws Exception {
        SaasServer server = SaasSupport.start();
        // The property sends the connector's calls to the local server's /iam path; finally clears
        // it and stops the server.
        System.setProperty("aws.iam.endpoint", "http://127.0.0.1:" + server.getPort() + "/iam");
        try {
            Path app = SaasSupport.app(server, "examples/aws-classic/app.json", "\"identityAttribute\": \"UserName\"",
                                       "\"includePermissions\": true, \"identityAttribute\": \"UserName\"");
            String out = RunnerSupport.run(app, "iterate", "account");
            assertTrue(out.contains("\"*permissions*\":[{\"rights\":\"Allow\",\"target\":\"arn:aws:iam::aws:policy/ReadOnlyAccess\"}]"), out);
        } finally {
            server.stop();
            System.clearProperty("aws.iam.endpoint");
        }
    }

    @Test
    void noAccountFromAuthenticateIsARefusal() throws Exception {
        Exception e = assertThrows(Exception.class,
                                   () -> RunnerSupport.run(RunnerSupport.copy("examples/vms/app.json", "{}", "{}"), "authenticate", "JDOE", "x"));
        // The runner turns an authenticate that returns no account into an exception with exactly
        // this message.
        assertEquals("JDOE was not authenticated: the connector returned no account.", e.getMessage());
    }

    @Test
    void statusOfAQueuedRequest() throws Exception {
        RestServer server = new RestServer();
        try {
            server.load(new String(Files.readAllBytes(Paths.get("examples/servicenow/data.json")), "UTF-8"));
            Path app = WebServicesConnectorTest.startApp(server, "examples/servicedesk/app.json");
            // Provisioning the ticket plan queues REQ1001, which status then reports as Queued
            // with that token.
            RunnerSupport.run(app, "provision", "examples/servicedesk/plan-ticket.json");
            assertEquals("result status REQ1001: {status:\"Queued\",token:\"REQ1001\"}\n", RunnerSupport.run(app, "status", "REQ1001"));
        } finally {
            server.stop();
        }
    }

    @Test
    void deletedObjectOfADeltaRun() throws Exception {
        iqservice.IQService iq = new iqservice.IQService("examples/iqservice/data.json", 0);
        try {
            // The names file is copied into the temporary directory and the app points there, so
            // the delete plan changes only the copy.
            Files.copy(Paths.get("examples/lotusdomino/names.nsf.json"), dir.resolve("names.nsf.json"));
            Path app = RunnerSupport.copy("examples/lotusdomino/app.json", "file:examples/lotusdomino", "file:" + dir);
            // The IQService's chosen port replaces the configured 5050, and a deltaAggregation
            // start date is added so the iterate below has a window to read.
            Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("\"5050\"", "\"" + iq.getPort() + "\"")
                        .replace("\"pageSize\": \"2\"", "\"pageSize\": \"2\", \"deltaAggregation\": {\"accountDate\": \"20000101000000\"}")
                        .getBytes("UTF-8"));
            RunnerSupport.run(app, "provision", "examples/lotusdomino/plan-delete.json");
            // The delta iterate after the delete prints only the deleted object's id.
            assertEquals("object 8fe deleted\n", delta(app, "iterate", "account"));
        } finally {
            iq.stop();
        }
    }

    @Test
    void connectorLoggingReachesJavaUtilLogging() throws Exception {
        List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        Logger root = Logger.getLogger("");
        Level level = root.getLevel();
        // The root level drops to FINE and a collecting handler is added so connector messages are
        // kept; finally undoes both so other tests log as before.
        root.setLevel(Level.FINE);
        root.addHandler(handler);
        try {
            RunnerSupport.run("examples/delimited/app.json", "get", "account", "u1002");
        } finally {
            root.removeHandler(handler);
            root.setLevel(level);
        }
        // One FINE record from a logger under branobex.connector is enough to show connector
        // logging reaches java.util.logging; on failure the message gives the record count.
        assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.FINE && r.getLoggerName().startsWith("branobex.connector.")), "" + records.size());
    }
}
