/*
 * Tests connectors that read fixed-column text unload files, one connector per security product,
 * each configured by an example app file. Most tests run commands through RunnerSupport, sometimes
 * on a copy of the app file with one string replaced. The last test calls the column slicer and
 * putValue directly.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import branobex.object.Application;

class RecordParsingConnectorTest {

    static final String RACF = "examples/racf/app.json";
    static final String TSS = "examples/topsecret/app.json";

    @Test
    void racfTestIterateAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(RACF, "test"));
        String users = RunnerSupport.run(RACF, "iterate", "account");
        // Three output lines means three users in the example unload.
        assertEquals(3, users.split("\n").length, users);
        assertTrue(users.contains("\"GROUPS\":[\"PAYROLL\",\"SYS1\"]") && users.contains("\"REVOKE\":true"), users);
        String groups = RunnerSupport.run(RACF, "iterate", "group");
        // Group lines list their member user ids, and dataset access shows up as permission
        // targets.
        assertTrue(groups.contains("\"MEMBERS\":[\"JSMITH\",\"MJONES\"]") && groups.contains("\"target\":\"SYS1.PARMLIB\""), groups);
        // permissions come from the 0404 (dataset) and 0505 (class) records in a second pass
        String jsmith = RunnerSupport.run(RACF, "get", "account", "JSMITH");
        // The annotation keeps a trailing space after each quoted value, and the access level
        // becomes a one-item rightsList.
        assertTrue(jsmith.contains("\"annotation\":\"Access Count '00012' \",\"rightsList\":[\"UPDATE\"]"), jsmith);
        assertTrue(jsmith.contains("\"annotation\":\"Access Count '00041' Class 'TCICSTRN' \""), jsmith);
        assertThrows(Exception.class, () -> RunnerSupport.run(RACF, "get", "account", "NOBODY"));
    }

    @Test
    void racfKerberosEncryptionFlagsReadTheirOwnColumns() throws Exception {
        // Builds a blank 358-character line and writes flag i at index 270 + 5*i. Index 270 is
        // column 271 in 1-based columns, so i = 4 lands at index 290, column 291.
        char[] kerb = new char[358];
        java.util.Arrays.fill(kerb, ' ');
        // DES, DES3, DESD, A128 and A256 are YES/NO flags at columns 271, 276, 281, 286 and 291
        String[] flags = {"NO", "YES", "YES", "NO", "YES"};
        for (int i = 0; i < flags.length; i++)
            flags[i].getChars(0, flags[i].length(), kerb, 270 + 5 * i);
        "02D0 JSMITH   jsmith@EXAMPLE.TEST".getChars(0, 33, kerb, 0);
        java.nio.file.Path unload = java.nio.file.Files.createTempFile("racf", ".txt");
        // With only a 0200 base record for JSMITH followed by his 02D0 line, get account JSMITH
        // must find the user along with the Kerberos flags.
        java.nio.file.Files.write(unload, ("0200 JSMITH   2019-04-12 IBMUSER  NO   NO   NO   NO   NO   90  2025-11-02 JOHN   SMITH         PAYROLL\n"
                + new String(kerb) + "\n").getBytes("UTF-8"));
        String jsmith = RunnerSupport.run(RunnerSupport.copy(RACF, "examples/racf/racf-unload.txt", unload.toString()), "get", "account", "JSMITH");
        assertTrue(jsmith.contains("\"KERB_ENCRYPT_DES3\":true") && jsmith.contains("\"KERB_ENCRYPT_DESD\":true")
                   && jsmith.contains("\"KERB_ENCRYPT_A256\":true"), jsmith);
        // Flags set to NO leave their keys out rather than storing false. The quote after DES
        // stops that check from matching DES3 or DESD.
        assertTrue(!jsmith.contains("KERB_ENCRYPT_DES\"") && !jsmith.contains("KERB_ENCRYPT_A128"), jsmith);
    }

    @Test
    void topSecretTestIterateAndGet() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(TSS, "test"));
        String users = RunnerSupport.run(TSS, "iterate", "account");
        // The output must hold exactly two account lines, with JSMITH first.
        assertTrue(users.startsWith("account JSMITH (JOHN SMITH)") && users.split("\n").length == 2, users);
        String groups = RunnerSupport.run(TSS, "iterate", "group");
        assertTrue(groups.contains("group PAYPROF (PAYROLL PROFILE)") && groups.split("\n").length == 2, groups);
        // rights are the 8-column chunks of the 2011 line after the 2002 dataset line
        String mjones = RunnerSupport.run(TSS, "get", "account", "MJONES");
        assertTrue(mjones.contains("\"rightsList\":[\"READ\",\"WRITE\",\"ALTER\"]") && mjones.contains("\"target\":\"AUDIT.LOG\""), mjones);
        // PROFILE ACID, a name containing a space, is a multi-valued attribute listing the
        // profiles in the order shown.
        assertTrue(mjones.contains("\"PROFILE ACID\":[\"PAYPROF\",\"AUDPROF\"]"), mjones);
    }

    @Test
    void topSecretDefaultSchemaKeysAccountsByAcid() throws Exception {
        // Renaming the schemas key hides the configured schemas, so the connector falls back to
        // its default schema. The check shows that schema still finds MJONES by acid and gives his
        // display name.
        java.nio.file.Path app = RunnerSupport.copy(TSS, "\"schemas\": [", "\"unusedSchemas\": [");
        assertTrue(RunnerSupport.run(app, "get", "account", "MJONES").startsWith("account MJONES (MARY JONES)"));
    }

    @Test
    void fixedColumnSlicing() {
        RACFConnector c = new RACFConnector(new Application());
        String line = "0200 JSMITH   2019-04-12";
        // columns are 1-based and inclusive; a field past the end of the line is absent
        assertEquals("JSMITH", c.parseValue(new LineRecordField("NAME", 6, 13), line));
        // DATE reaches column 30 but the line ends at column 24, so a field that starts inside the
        // line is cut off at the line's end.
        assertEquals("2019-04-12", c.parseValue(new LineRecordField("DATE", 15, 30), line));
        assertNull(c.parseValue(new LineRecordField("OWNER", 40, 47), line));
        Map<String, Object> map = new HashMap<String, Object>();
        // putValue trims and collapses the inner run of spaces. A value made only of spaces is not
        // stored at all, so the map ends up with one key.
        RecordParsingConnector.putValue(map, "PROGRAMMER", " JOHN    SMITH ");
        RecordParsingConnector.putValue(map, "EMPTY", "    ");
        assertEquals("{PROGRAMMER=JOHN SMITH}", map.toString());
    }
}
