/*
 * Runs the LDIF file connector end to end by passing the example app.json, or a temporary copy of
 * it, to RunnerSupport.run with a command such as test, schema, iterate, get or partitions, then
 * checking the returned text. copyApp rewrites the example's data file path. That lets a test
 * point the same configuration at an LDIF file it wrote itself, or at a file that does not exist.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class LDIFConnectorTest {

    static final String APP = "examples/ldif/app.json";
    /**
     * ADA serves as the identity argument to get and as the expected start of get's output line.
     */
    static final String ADA = "uid=ada,ou=people,dc=example,dc=test";

    @Test
    void testAndSchema() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        assertTrue(RunnerSupport.run(APP, "schema", "account").contains("  uniqueMember string"));
    }

    @Test
    void iterateAccountsWithMembershipFromGroupFile() throws Exception {
        String all = RunnerSupport.run(APP, "iterate", "account");
        // Iterate prints one line per object, so three lines means three accounts; the message
        // argument prints the whole output if the check fails.
        assertEquals(3, all.split("\n").length, all);
        // The account's uniqueMember list holds the DNs of the two groups it belongs to, in this
        // order, even though memberships are listed in the group entries.
        assertTrue(all.contains("\"uniqueMember\":[\"cn=dev,ou=groups,dc=example,dc=test\",\"cn=admins,ou=groups,dc=example,dc=test\"]"), all);
        String groups = RunnerSupport.run(APP, "iterate", "group");
        assertTrue(groups.contains("group cn=admins,ou=groups,dc=example,dc=test (admins)") && groups.split("\n").length == 2, groups);
    }

    @Test
    void getAndPartitions() throws Exception {
        String ada = RunnerSupport.run(APP, "get", "account", ADA);
        assertTrue(ada.startsWith("account " + ADA + " (Ada Lovelace)"), ada);
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(APP, "get", "account", "uid=nobody"));
        assertTrue(e.getMessage().contains("uid=nobody"), e.getMessage());
        String parts = RunnerSupport.run(APP, "partitions", "account");
        // Splitting on a newline followed by "account " yields one more part than there are
        // partition headers after the first line, so three means three partitions.
        assertEquals(3, parts.split("\naccount ").length - 1, parts);
    }

    @Test
    void foldedAndBase64ValuesAndMissingFile() throws Exception {
        // "Q29tcHV0ZXIgU2NpZW50aXN0" is "Computer Scientist", split over an unindented base64 continuation line
        Path ldif = Files.createTempFile("users", ".ldif");
        // The temporary file holds a version line, a comment line, a base64 value split over two
        // lines and a description folded onto a continuation line that starts with one space. The
        // expected "folded line" shows that the leading space is dropped when the lines are
        // joined.
        Files.write(ldif, ("version: 1\n# comment\ndn: uid=x,dc=t\ncn: Xa\ntitle:: Q29tcHV0ZXIg\nU2NpZW50aXN0\n"
                           + "description: fol\n ded line\nmail: x@t\n").getBytes());
        Path app = copyApp(ldif.toString());
        String x = RunnerSupport.run(app, "iterate", "account");
        assertTrue(x.contains("\"title\":\"Computer Scientist\""), x);
        assertTrue(x.contains("\"description\":\"folded line\"") && x.contains("\"mail\":\"x@t\""), x);
        // copyApp does not check that the path exists, so the error comes from iterate, and its
        // message must name the missing file.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(copyApp("examples/ldif/none.ldif"), "iterate", "account"));
        assertTrue(e.getMessage().contains("none.ldif"), e.getMessage());
    }

    @Test
    void modifyRecordKeepsTheAddedValue() throws Exception {
        Path ldif = Files.createTempFile("users", ".ldif");
        // The single record is a changetype: modify with add: title, ended by "-"; iterate must
        // still return the entry carrying the added value.
        Files.write(ldif, "version: 1\ndn: uid=x,dc=t\nchangetype: modify\nadd: title\ntitle: Analyst\n-\n".getBytes());
        String x = RunnerSupport.run(copyApp(ldif.toString()), "iterate", "account");
        assertTrue(x.contains("\"title\":\"Analyst\""), x);
    }

    static Path copyApp(String file) throws Exception {
        Path app = Files.createTempFile("app", ".json");
        // String.replace swaps every occurrence of the example data path; if app.json lost that
        // exact text, the copy would still read the example data.
        Files.write(app, new String(Files.readAllBytes(Paths.get(APP))).replace("examples/ldif/users.ldif", file).getBytes());
        return app;
    }
}
