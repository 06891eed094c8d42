/*
 * Runs Active Directory provisioning end to end against an in-process LDAP directory that is
 * restarted for every test, through one IQService instance shared by the whole class, then reads
 * the results back with the runner's get, iterate and authenticate commands. Each test writes its
 * own copy of examples/ad/app-provision.json with the directory's and the service's actual ports.
 * Tests that need Olga's account run the create plan first, because each directory starts again
 * from the LDIF. Delta tests set the "delta" system property and clear it in finally, so later
 * tests in the JVM run full aggregations again.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import branobex.launch.LdapServer;
import iqservice.IQService;

/** Active Directory provisioning from the start: ADLDAPConnector → IQService stand-in (ADConnector) → directory, read back over LDAP. */
class ADProvisioningTest {

    static final String OLGA = "cn=Olga Orr,cn=Users,dc=corp,dc=test";
    static final String STAFF = "cn=Staff,cn=Users,dc=corp,dc=test", ADMINS = "cn=Admins,cn=Users,dc=corp,dc=test";

    /**
     * Created once in startService and read by every test through getPort, while the directory
     * below is replaced for each test so one test's accounts never reach the next.
     */
    static IQService service;
    InMemoryDirectoryServer server;
    Path app;
    @TempDir
    Path dir;

    @BeforeAll
    static void startService() throws Exception {
        service = new IQService("examples/iqservice/data.json", 0);
    }

    @AfterAll
    static void stopService() throws Exception {
        service.stop();
    }

    @BeforeEach
    void start() throws Exception {
        server = LdapServer.start("examples/ad/directory.ldif", 0);
        app = dir.resolve("app.json");
        String json = new String(Files.readAllBytes(Paths.get("examples/ad/app-provision.json")), "UTF-8");
        // Only the quoted strings "10394" and "5050" are replaced, so other occurrences of those
        // digits in the configuration are left as they are.
        Files.write(app, json.replace("\"10394\"", "\"" + server.getListenPort() + "\"").replace("\"5050\"", "\"" + service.getPort() + "\"").getBytes("UTF-8"));
    }

    @AfterEach
    void stop() {
        server.shutDown(true);
    }

    /**
     * A plan name maps to a file, e.g. "create" reads examples/ad/plan-create.json.
     */
    String provision(String plan) throws Exception {
        return RunnerSupport.run(app, "provision", "examples/ad/plan-" + plan + ".json");
    }

    /**
     * Throws once the account is gone, which deleteLeavesTheGroups checks with assertThrows.
     */
    String olga() throws Exception {
        return RunnerSupport.run(app, "get", "account", OLGA);
    }

    @Test
    void testConfigurationThroughTheService() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
    }

    @Test
    void create() throws Exception {
        String out = provision("create");
        assertTrue(out.startsWith("result Create " + OLGA + ": committed object=account " + OLGA + " (oorr)"), out);
        assertTrue(out.contains("\"memberOf\":[\"" + STAFF + "\"]") && out.contains("\"objectSid\":\"S-1-5-21-1000-2000-3000-1203\""), out);
        assertTrue(RunnerSupport.run(app, "get", "group", STAFF).contains(OLGA));
        assertTrue(RunnerSupport.run(app, "authenticate", "oorr", "Start-1").startsWith("Authenticated: account " + OLGA));
        Path plan = dir.resolve("plan.json");
        // A second plan is made from the create plan by text replacement, so that authentication
        // is also checked for a CN and a login that contain parentheses.
        Files.write(plan, new String(Files.readAllBytes(Paths.get("examples/ad/plan-create.json")), "UTF-8")
                .replace("Olga Orr,", "Olga Orr (ext),").replace("\"oorr\"", "\"oorr(ext)\"").getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        assertTrue(RunnerSupport.run(app, "authenticate", "oorr(ext)", "Start-1").startsWith("Authenticated: account cn=Olga Orr (ext),"));
        // Running the same create plan again does not throw: the runner prints the service's error
        // inside the result line.
        assertTrue(provision("create").contains("failed errors=[Errors returned from IQService. \"Object " + OLGA + " already exists\"]"));
    }

    @Test
    void modifyAttributesAndGroups() throws Exception {
        provision("create");
        assertEquals("result Modify " + OLGA + ": committed\n", provision("modify"));
        String out = olga();
        assertTrue(out.contains("\"displayName\":\"Olga Orr-Lind\"") && out.contains("\"memberOf\":[\"" + ADMINS + "\"]"), out);
        // The modify plan replaces Staff with Admins, and the group objects must show the same
        // change as Olga's memberOf.
        assertFalse(RunnerSupport.run(app, "get", "group", STAFF).contains(OLGA));
        assertTrue(RunnerSupport.run(app, "get", "group", ADMINS).contains(OLGA));
    }

    @Test
    void setPassword() throws Exception {
        provision("create");
        provision("password");
        assertTrue(RunnerSupport.run(app, "authenticate", "oorr", "Next-2").startsWith("Authenticated: account " + OLGA));
        // After the password plan, the old password must fail, and the runner reports a failed
        // authentication by throwing.
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "oorr", "Start-1"));
    }

    @Test
    void disableAndEnable() throws Exception {
        provision("create");
        provision("disable");
        assertTrue(olga().contains("\"accountFlags\":[\"Normal User Account\",\"User Account is Disabled\"]"));
        provision("enable");
        assertTrue(olga().contains("\"accountFlags\":[\"Normal User Account\"]"));
    }

    @Test
    void unlock() throws Exception {
        provision("create");
        // The lock is written straight into the directory, outside the connector, with both
        // attributes in one modify, so the next read reports IIQLocked.
        server.getConnection().modify("dn: " + OLGA, "changetype: modify", "replace: userAccountControl", "userAccountControl: 528",
                "-", "replace: lockoutTime", "lockoutTime: 134000000000000000");
        assertTrue(olga().contains("\"IIQLocked\":true"));
        provision("unlock");
        assertTrue(olga().contains("\"accountFlags\":[\"Normal User Account\"]") && !olga().contains("IIQLocked"));
    }

    @Test
    void deleteLeavesTheGroups() throws Exception {
        provision("create");
        assertEquals("result Delete " + OLGA + ": committed\n", provision("delete"));
        assertThrows(Exception.class, this::olga);
        // After the delete, Staff no longer lists Olga, and a second delete is reported as a
        // failed result with the service's not-found error.
        assertFalse(RunnerSupport.run(app, "get", "group", STAFF).contains(OLGA));
        assertTrue(provision("delete").contains("failed errors=[Errors returned from IQService. \"Object " + OLGA + " could not be found\"]"));
    }

    // Delta runs (USN and DirSync) after changes made through the service

    Path dirSync() throws Exception {
        // Copies the configuration with the quoted "uSNChanged" replaced by "dirSync", so app
        // keeps USN deltas while the copy runs DirSync deltas.
        return RunnerSupport.copy(app.toString(), "\"uSNChanged\"", "\"dirSync\"");
    }

    @Test
    void dirSyncDeltaReportsTheChangedGroup() throws Exception {
        Path dirSync = dirSync();
        // The full group aggregation runs before the change, so the delta run afterwards has a
        // starting point and returns only Staff, which gained Olga.
        RunnerSupport.run(dirSync, "iterate", "group");
        provision("create");
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(dirSync, "iterate", "group");
            assertEquals(1, out.split("\n").length, out);
            assertTrue(out.startsWith("group " + STAFF) && out.contains(OLGA), out);
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void deletionReachesUsnAndDirSyncDelta() throws Exception {
        provision("create");
        // The objectguid is taken from the single output line, because after the delete the
        // account can only be matched by its GUID.
        String guid = RunnerSupport.run(app, "get", "account", OLGA).replaceAll(".*\"objectguid\":\"([^\"]+)\".*\n", "$1");
        Path dirSync = dirSync();
        RunnerSupport.run(app, "iterate", "account");
        RunnerSupport.run(dirSync, "iterate", "account");
        provision("delete");
        // The deleted entry must sit under CN=Deleted Objects with isDeleted TRUE and its old
        // container as lastKnownParent before either delta run is checked.
        SearchResultEntry tomb = server.getConnection().searchForEntry("CN=Deleted Objects,dc=corp,dc=test", SearchScope.ONE, "(objectGUID=*)");
        assertEquals("TRUE", tomb.getAttributeValue("isDeleted"));
        assertEquals("cn=Users,dc=corp,dc=test", tomb.getAttributeValue("lastKnownParent"));
        System.setProperty("delta", "true");
        try {
            // Both the USN app and the DirSync app must report exactly one line: the GUID followed
            // by "deleted".
            for (Path a : new Path[] { app, dirSync }) {
                String out = RunnerSupport.run(a, "iterate", "account");
                assertEquals(1, out.split("\n").length, out);
                assertTrue(out.endsWith(" " + guid + " deleted\n"), out);
            }
        } finally {
            System.clearProperty("delta");
        }
    }
}
