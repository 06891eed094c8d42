/*
 * Runs the CRM employee connector against a JSON repository file copied into a JUnit temporary
 * directory. The app file is rewritten to point at that copy, so every test starts from the
 * example data and may freely change it. plan() wraps request JSON in an accountRequests array,
 * writes it to a temporary plan file, provisions it and returns the runner's output. The tests
 * cover connection, iteration, reads and authentication, creation, membership changes, and the
 * enable, disable, password and delete operations.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CRM employee connector from the start, over a copy of examples/siebel/repository.json. */
class SiebelConnectorTest {

    /**
     * JUnit supplies a new directory for each test, so each test gets its own repository copy.
     */
    @TempDir
    Path dir;
    Path app;

    @BeforeEach
    void copyExample() throws Exception {
        Files.copy(Paths.get("examples/siebel/repository.json"), dir.resolve("repository.json"));
        String s = new String(Files.readAllBytes(Paths.get("examples/siebel/app.json")), StandardCharsets.UTF_8);
        app = dir.resolve("app.json");
        // Replacing the literal repository path sends all of the connector's reads and writes to
        // the copy instead of the examples directory.
        Files.write(app, s.replace("examples/siebel/repository.json", dir.resolve("repository.json").toString()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The request text is inserted as it stands, so callers must pass valid JSON objects,
     * separated by commas if there is more than one.
     */
    String plan(String request) throws Exception {
        Path p = Files.createTempFile(dir, "plan", ".json");
        Files.write(p, ("{\"accountRequests\": [" + request + "]}").getBytes(StandardCharsets.UTF_8));
        return RunnerSupport.run(app, "provision", p.toString());
    }

    @Test
    void testConnection() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded"));
        // A wrong password in the app makes the connection test throw with "password" in the
        // message.
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("\"passwd\": \"Sadm1n-pass\"", "\"passwd\": \"x\"")
                          .getBytes(StandardCharsets.UTF_8));
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(app, "test")).getMessage().contains("password"));
    }

    @Test
    void iterateAccountsAndGroups() throws Exception {
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertTrue(accounts.contains("\"Position\":[\"1-P2\",\"1-P3\"]") && accounts.contains("\"Responsibility\":[\"Sales Rep\"]"), accounts);
        // The (?s) flag lets . match newlines, so the pattern can find the login name anywhere in
        // the multi-line output.
        assertTrue(accounts.matches("(?s).*\"Login Name\":\"MCHEN\".*") && accounts.contains("\"*disabled*\":true"), accounts);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"Id\":\"1-P4\",\"Name\":\"Support Agent\""));
    }

    @Test
    void readAndAuthenticate() throws Exception {
        assertTrue(RunnerSupport.run(app, "get", "account", "JSMITH").contains("\"EMail Addr\":\"jsmith@example.test\""));
        assertTrue(RunnerSupport.run(app, "get", "group", "1-P3").contains("\"Name\":\"Sales Manager\""));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "NOBODY"));
        assertTrue(RunnerSupport.run(app, "authenticate", "JSMITH", "Sm1th-pass").startsWith("Authenticated"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "JSMITH", "wrong"));
    }

    @Test
    void createWithPositionsAndResponsibilities() throws Exception {
        String create = "{\"op\": \"Create\", \"nativeIdentity\": \"ALOPEZ\", \"attributes\": [{\"name\": \"Last Name\", \"value\": \"Lopez\"},"
            + "{\"name\": \"Employment Status\", \"value\": \"Active\"}, {\"name\": \"Position\", \"op\": \"Add\", \"value\": [\"1-P4\"]},"
            + "{\"name\": \"Responsibility\", \"op\": \"Add\", \"value\": [\"Call Center Agent\"]}]}";
        String out = plan(create);
        assertTrue(out.contains("Committed") && out.contains("\"Position\" : [\"1-P4\"]") && out.contains("\"Responsibility\" : [\"Call Center Agent\"]"), out);
        // Repeating the identical create for ALOPEZ fails, because the identity already exists
        // after the first run.
        assertTrue(plan(create).contains("Failed"));
    }

    @Test
    void updateAttributesAndMemberships() throws Exception {
        // One Modify sets the job title, removes 1-P3 from [1-P2, 1-P3], and appends a
        // responsibility after the existing Sales Rep.
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": [{\"name\": \"Job Title\", \"value\": \"Sales Manager\"},"
             + "{\"name\": \"Position\", \"op\": \"Remove\", \"value\": [\"1-P3\"]}, {\"name\": \"Responsibility\", \"op\": \"Add\", \"value\": [\"Call Center Agent\"]}]}");
        String read = RunnerSupport.run(app, "get", "account", "JSMITH");
        assertTrue(read.contains("\"Job Title\":\"Sales Manager\"") && read.contains("\"Position\":[\"1-P2\"]")
                   && read.contains("\"Responsibility\":[\"Sales Rep\",\"Call Center Agent\"]"), read);
        // the primary position is not removed: the request is aborted
        assertTrue(plan("{\"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": [{\"name\": \"Position\", \"op\": \"Remove\", \"value\": [\"1-P2\"]}]}")
                   .contains("Aborting"));
        // The aborted request changes nothing, so 1-P2 is still present.
        assertTrue(RunnerSupport.run(app, "get", "account", "JSMITH").contains("\"Position\":[\"1-P2\"]"));
    }

    @Test
    void enableDisablePasswordDelete() throws Exception {
        // Disable shows up as an Employment Status of Terminated when the account is read.
        plan("{\"op\": \"Disable\", \"nativeIdentity\": \"JSMITH\"}");
        assertTrue(RunnerSupport.run(app, "get", "account", "JSMITH").contains("\"Employment Status\":\"Terminated\""));
        plan("{\"op\": \"Enable\", \"nativeIdentity\": \"MCHEN\"}");
        // MCHEN is enabled and then given a new password. Authenticating with that password then
        // shows the account as not disabled.
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"MCHEN\", \"attributes\": [{\"name\": \"password\", \"value\": \"Ch3n-pass\"}]}");
        assertTrue(RunnerSupport.run(app, "authenticate", "MCHEN", "Ch3n-pass").contains("\"*disabled*\":false"));
        assertTrue(plan("{\"op\": \"Delete\", \"nativeIdentity\": \"MCHEN\"}").contains("Committed"));
        // After the delete commits, reading the account throws.
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "MCHEN"));
    }
}
