/*
 * Checks the delimited-file connector on the examples/delimited configuration, which these tests
 * read directly through APP. Schema discovery, filtered and unfiltered iteration, get, partitions
 * and delimiter parsing are all judged from RunnerSupport's text output. Two tests run on
 * rewritten temporary copies of the configuration instead.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DelimitedFileConnectorTest {

    static final String APP = "examples/delimited/app.json";

    @Test
    void testAndDiscoverSchema() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        String schema = RunnerSupport.run(APP, "schema", "account");
        assertTrue(schema.contains("  department string"), schema);
        assertTrue(schema.contains("  groups string"), schema);
    }

    @Test
    void iterateWithAndWithoutFilter() throws Exception {
        String all = RunnerSupport.run(APP, "iterate", "account");
        assertEquals(4, all.split("\n").length, all);
        assertTrue(all.contains("account u1001 (Ada Lovelace)") && all.contains("\"groups\":[\"admins\",\"dev\"]"), all);
        // The fourth runner argument is a filter expression over attributes. Only u1004 matches
        // both department Research and a name starting with Ed, so the first line, cut before its
        // attribute JSON, must be that account.
        String some = RunnerSupport.run(APP, "iterate", "account", "department == \"Research\" && name.startsWith(\"Ed\")");
        assertEquals("account u1004 (Edsger Dijkstra)", some.substring(0, some.indexOf(" {")));
        String groups = RunnerSupport.run(APP, "iterate", "group");
        assertTrue(groups.startsWith("group admins (Administrators)") && groups.split("\n").length == 3, groups);
    }

    @Test
    void getAndPartitions() throws Exception {
        assertTrue(RunnerSupport.run(APP, "get", "account", "u1003").startsWith("account u1003 (Grace Hopper)"));
        ConnectorException e = assertThrows(ConnectorException.class, () -> RunnerSupport.run(APP, "get", "account", "u9"));
        assertTrue(e.getMessage().contains("u9"), e.getMessage());
        String parts = RunnerSupport.run(APP, "partitions", "account");
        // Splitting on "partition " and subtracting one counts its occurrences. Four partitions
        // and four account lines together mean one account per partition.
        assertEquals(4, parts.split("partition ").length - 1, parts);
        assertEquals(4, parts.split("\naccount ").length - 1, parts);
    }

    @Test
    void unicodeDelimiterIsHex() throws Exception {
        String all = RunnerSupport.run(RunnerSupport.copy(APP, "\"delimiter\": \",\"", "\"delimiter\": \"\\\\u002C\""), "iterate", "account");
        assertTrue(all.contains("account u1002 (Alan Turing)") && all.split("\n").length == 4, all);
    }

    @Test
    void missingFileIsAnError() throws Exception {
        java.nio.file.Path app = java.nio.file.Files.createTempFile("app", ".json");
        // Only the CSV path changes in the copy, so any failure comes from the missing file. The
        // text is read and written with the platform default charset.
        java.nio.file.Files.write(app, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(APP)))
            .replace("examples/delimited/users.csv", "examples/delimited/none.csv").getBytes());
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "iterate", "account"));
    }
}
