/*
 * Tests the identity-vault connector against a copy of examples/nidm/vault.json in a per-test
 * temporary directory, with app.json rewritten to point at it. provision writes the given JSON to
 * plan.json and runs it, and results are read back with get. Edits to the vault or app copies
 * replace exact text, so they depend on how the example files are formatted.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


class NIDMConnectorTest {

    static final String JDOE = "cn=jdoe,ou=users,o=acme";

    @TempDir
    Path dir;
    Path app;

    @BeforeEach
    void copyVault() throws Exception {
        Files.copy(Paths.get("examples/nidm/vault.json"), dir.resolve("vault.json"));
        app = dir.resolve("app.json");
        // Only the "file:examples/nidm" prefix is rewritten, so every file: reference resolves
        // inside dir.
        write(app, read(Paths.get("examples/nidm/app.json")).replace("file:examples/nidm", "file:" + dir));
    }

    static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), "UTF-8");
    }

    static void write(Path p, String s) throws Exception {
        Files.write(p, s.getBytes("UTF-8"));
    }

    String run(String... cmd) throws Exception {
        return RunnerSupport.run(app, cmd);
    }

    String provision(String json) throws Exception {
        Path plan = dir.resolve("plan.json");
        write(plan, json);
        return run("provision", plan.toString());
    }

    @Test
    void testConfigurationChecksCredentials() throws Exception {
        assertEquals("Test succeeded.\n", run("test"));
        // With the configured password changed, test must fail with the bare error key as its
        // whole message.
        write(app, read(app).replace("\"novell\"", "\"wrong\""));
        ConnectorException e = assertThrows(ConnectorException.class, () -> run("test"));
        assertEquals("nidm_auth_failure_invalid_username_password", e.getMessage());
    }

    @Test
    void iterateAccountsAndGroups() throws Exception {
        String accounts = run("iterate", "account");
        // the service account has no LastName, so the query's LastName STARTWITH '*' leaves it out
        assertEquals(2, accounts.split("\n").length, accounts);
        // An enabled account still reports IIQDisabled, as false.
        assertTrue(accounts.contains("account " + JDOE + " (jdoe)") && accounts.contains("\"IIQDisabled\":false"), accounts);
        String groups = run("iterate", "group");
        assertTrue(groups.contains("group cn=Sales,ou=groups,o=acme (Sales team)") && groups.split("\n").length == 2, groups);
    }

    @Test
    void getAccount() throws Exception {
        assertTrue(run("get", "account", JDOE).contains("\"Email\":\"jdoe@acme.example\""));
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "cn=nobody,o=acme"));
        // two certificates (binary values) come as two byte arrays, as one alone does, not as text
        Path vault = dir.resolve("vault.json");
        // jdoe's entry gains a userCertificate with two binary values, and app.json declares the
        // attribute multi-valued so both are returned.
        write(vault, read(vault).replace("\"Group\": [\"cn=Sales,ou=groups,o=acme\"]}", "\"Group\": [\"cn=Sales,ou=groups,o=acme\"], \"userCertificate\": {\"binary\": [\"MIL/AQ==\", \"MIHDAg==\"]}}"));
        write(app, read(app).replace("{\"name\": \"Email\"},", "{\"name\": \"Email\"}, {\"name\": \"userCertificate\", \"multi\": true},"));
        String got = run("get", "account", JDOE);
        // "[B@" starts Java's default toString of a byte[], so the regex checks that both values
        // arrive as byte arrays rather than as decoded text.
        assertTrue(got.matches("(?s).*\"userCertificate\":\\[\"\\[B@\\w+\",\"\\[B@\\w+\"\\].*"), got);
    }

    @Test
    void versionMappingWithoutLoginDisabledKeepsItsName() throws Exception {
        // Inserting a "3.0" mapping that holds only Email must not rename or drop IIQDisabled in
        // the output.
        write(app, read(app).replace("\"version\": \"3.6\",", "\"version\": \"3.6\", \"3.0\": {\"Email\": \"Email\"},"));
        assertTrue(run("get", "account", JDOE).contains("\"IIQDisabled\":false"));
    }

    @Test
    void createModifyDelete() throws Exception {
        String id = "cn=bwayne,ou=users,o=acme";
        // Create reports "queued" instead of "committed", yet the get below already finds the new
        // account.
        assertTrue(provision("{\"accountRequests\":[{\"op\":\"Create\",\"nativeIdentity\":\"" + id + "\",\"attributes\":["
            + "{\"name\":\"CN\",\"op\":\"Set\",\"value\":\"bwayne\"},{\"name\":\"LastName\",\"op\":\"Set\",\"value\":\"Wayne\"}]}]}")
            .contains("Create " + id + ": queued"));
        assertTrue(run("get", "account", id).contains("\"LastName\":\"Wayne\""));
        provision("{\"accountRequests\":[{\"op\":\"Modify\",\"nativeIdentity\":\"" + id + "\",\"attributes\":["
            + "{\"name\":\"Group\",\"op\":\"Set\",\"value\":[\"cn=Sales,ou=groups,o=acme\",\"cn=Admins,ou=groups,o=acme\"]}]}]}");
        String got = run("get", "account", id);
        // the modify sends the Create template's fields with their current values, so CN stays
        assertTrue(got.contains("\"Group\":[\"cn=Sales,ou=groups,o=acme\",\"cn=Admins,ou=groups,o=acme\"]") && got.contains("\"CN\":\"bwayne\""), got);
        provision("{\"accountRequests\":[{\"op\":\"Delete\",\"nativeIdentity\":\"" + id + "\"}]}");
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", id));
        // Deleting the same account a second time reports the not-found error inside the result
        // text instead of throwing.
        assertTrue(provision("{\"accountRequests\":[{\"op\":\"Delete\",\"nativeIdentity\":\"" + id + "\"}]}")
            .contains("failed errors=[User " + id + " not found]"));
    }

    @Test
    void disableAndEnable() throws Exception {
        provision("{\"accountRequests\":[{\"op\":\"Disable\",\"nativeIdentity\":\"" + JDOE + "\"}]}");
        assertTrue(run("get", "account", JDOE).contains("\"IIQDisabled\":true"));
        provision("{\"accountRequests\":[{\"op\":\"Enable\",\"nativeIdentity\":\"" + JDOE + "\"}]}");
        assertTrue(run("get", "account", JDOE).contains("\"IIQDisabled\":false"));
    }
}
