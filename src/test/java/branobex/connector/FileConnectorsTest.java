/*
 * Runs four file-reading connectors, each on its example configuration. Error cases use copy,
 * which writes a temp configuration with one literal text replaced, to point a connector at a
 * broken or missing file or to change its options. They then check that the error message names
 * the problem.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** Rule file, Unix, VMS and vault report connectors, each on its files in examples/. */
class FileConnectorsTest {

    @Test
    void ruleFileIterateAndRuleError() throws Exception {
        String app = "examples/rulefile/app.json";
        String all = RunnerSupport.run(app, "iterate", "account");
        // Two lines means the only account is jdoe, and the multi-valued ROLE attribute must keep
        // the order clerk, auditor.
        assertTrue(all.startsWith("account jdoe (Jane Doe) {\"ROLE\":[\"clerk\",\"auditor\"]") && all.split("\n").length == 2, all);
        Path bad = Files.createTempFile("report", ".txt");
        Files.write(bad, "# header\nUSER=x\nbroken\n".getBytes());
        // The bad report holds a comment line, one USER=x line and one line with no =. The error
        // must quote the line it could not parse.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(copy(app, "examples/rulefile/users.txt", bad.toString()), "iterate", "account"));
        assertTrue(e.getMessage().contains("Malformed line [broken]"), e.getMessage());
    }

    @Test
    void unixIterateAndGet() throws Exception {
        String app = "examples/unix/app.json";
        String users = RunnerSupport.run(app, "iterate", "account");
        // secondary groups from the group file, plus the primary group named from its id
        assertTrue(users.contains("\"primaryGroupName\":\"users\",\"groups\":[\"users\",\"developers\"],\"userName\":\"bob\""), users);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertTrue(groups.contains("group users (users) {\"groupName\":\"users\",\"groupId\":\"100\",\"members\":[\"alice\",\"bob\"]}"), groups);
        // alice must show all four groups, in exactly this order.
        assertTrue(RunnerSupport.run(app, "get", "account", "alice").contains("\"groups\":[\"users\",\"alice\",\"wheel\",\"developers\"]"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
    }

    @Test
    void vmsTestIterateAndGet() throws Exception {
        String app = "examples/vms/app.json";
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        assertEquals(2, RunnerSupport.run(app, "iterate", "account").split("\n").length);
        String jdoe = RunnerSupport.run(app, "get", "account", "JDOE");
        // UIC is shown in numeric form with the named form in parentheses after it.
        assertTrue(jdoe.contains("\"Flags\":[\"DISMAIL\",\"RESTRICTED\"]") && jdoe.contains("\"UIC\":\"[200,12] ([PAYROLL,JDOE])\""), jdoe);
        assertTrue(jdoe.contains("\"Batch Primary\":\"##### Full access ######\"") && jdoe.contains("\"Batch Secondary\":\"-----  No access  ------\""), jdoe);
        assertTrue(jdoe.contains("\"Identifier\":[\"PAYROLL_CLERK\",\"PAYROLL_AUDIT\"]"), jdoe);
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "NOBODY"));
        assertTrue(e.getLocalizedMessage().contains("NOBODY"));
        // copy's replace works on the configuration text, so sysuaf.lis becomes none.lis, and the
        // test command must fail with a message naming that file.
        e = assertThrows(Exception.class, () -> RunnerSupport.run(copy(app, "sysuaf.lis", "none.lis"), "test"));
        assertTrue(e.getLocalizedMessage().contains("none.lis"), e.getLocalizedMessage());
    }

    @Test
    void vaultReportTestIterateAndGet() throws Exception {
        String app = "examples/cyberark/app.json";
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String all = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, all.split("\n").length, all);
        // merged rows: one permission per "Yes" of Use/Retrieve/Change on account/system
        assertEquals(4, all.split("\n")[0].split("\"target\"").length - 1, all);
        String bwong = RunnerSupport.run(app, "get", "account", "bwong");
        // bwong's permission targets the account/system path, and the Target system header text
        // must never show up in the values.
        assertTrue(bwong.contains("\"rights\":\"Use\",\"target\":\"root/db01.example.test\"") && !bwong.contains("Target system"), bwong);
    }

    @Test
    void vaultReportWithoutHeaderKeepsTheFirstRecord() throws Exception {
        java.util.List<String> lines = Files.readAllLines(Paths.get("examples/cyberark/vault-report.csv"));
        Path csv = Files.createTempFile("report", ".csv");
        // The CSV is written without its first line, and that same header is supplied as
        // columnNames with hasHeader false. Getting the same three accounts and four targets
        // proves the first data row is not swallowed as a header.
        Files.write(csv, lines.subList(1, lines.size()));
        // Each comma in the header becomes "," so a,b,c turns into ["a","b","c"]. This only works
        // while no header field contains a comma or a quote.
        String columns = "\"columnNames\": [\"" + lines.get(0).replace(",", "\",\"") + "\"]";
        Path app = copy(copy("examples/cyberark/app.json", "examples/cyberark/vault-report.csv", csv.toString()).toString(),
                        "\"hasHeader\": true", "\"hasHeader\": false, " + columns);
        String all = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, all.split("\n").length, all);
        assertEquals(4, all.split("\n")[0].split("\"target\"").length - 1, all);
    }

    /**
     * Every occurrence of from is replaced, and if from is absent the copy is identical. Both the
     * read and the write use the platform default charset.
     */
    static Path copy(String app, String from, String to) throws Exception {
        Path copy = Files.createTempFile("app", ".json");
        Files.write(copy, new String(Files.readAllBytes(Paths.get(app))).replace(from, to).getBytes());
        return copy;
    }
}
