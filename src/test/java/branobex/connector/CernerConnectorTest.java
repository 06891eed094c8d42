/*
 * Runs the EHR personnel connector against a private copy of its JSON user store, once for each of
 * the two app configurations. app copies users.json into the JUnit temp directory and rewrites the
 * chosen configuration so its path points there, so provisioning writes land in the copy and not
 * in examples/. plan wraps one request in an accountRequests document and runs it through
 * RunnerSupport's provision command. The iterate, partitions and get checks then read back what
 * that same temp copy holds.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

/** The EHR personnel connector from the start, through the direct and the custom class loader route. */
class CernerConnectorTest {

    @TempDir
    Path dir;

    /**
     * users.json is copied before the configuration is rewritten. The plain string replace only
     * redirects the exact text examples/cerner/users.json, so a configuration that spelled the
     * path any other way would still read the shared example file.
     */
    Path app(String name) throws Exception {
        Files.copy(Paths.get("examples/cerner/users.json"), dir.resolve("users.json"));
        String s = new String(Files.readAllBytes(Paths.get("examples/cerner", name)), StandardCharsets.UTF_8);
        Path app = dir.resolve(name);
        Files.write(app, s.replace("examples/cerner/users.json", dir.resolve("users.json").toString()).getBytes(StandardCharsets.UTF_8));
        return app;
    }

    /**
     * Each call writes a new plan file, because createTempFile picks a unique name in dir, so
     * successive requests in one test never overwrite each other. request is spliced between the
     * array brackets, so it must be one JSON object or a comma-separated list of them.
     */
    String plan(Path app, String request) throws Exception {
        Path p = Files.createTempFile(dir, "plan", ".json");
        Files.write(p, ("{\"accountRequests\": [" + request + "]}").getBytes(StandardCharsets.UTF_8));
        return RunnerSupport.run(app, "provision", p.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = { "app.json", "app-loader.json" })
    void testIterateAndRead(String name) throws Exception {
        Path app = app(name);
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded"));
        String all = RunnerSupport.run(app, "iterate", "account");
        assertTrue(all.contains("\"id\":\"jsmith\"") && all.contains("\"roles\":[\"Nurse\",\"Triage\"]")
                   && all.contains("\"*disabled*\":true"), all);
        String parts = RunnerSupport.run(app, "partitions", "account");
        // (?s) lets .* span lines. The pattern requires partition A-F to hold an account line
        // containing mchen, followed in that order by partitions G-M and N-S.
        assertTrue(parts.matches("(?s).*partition A-F\\s+account \\{[^\\n]*\"id\":\"mchen\".*partition G-M\\s+partition N-S.*"), parts);
        assertTrue(RunnerSupport.run(app, "get", "account", "rpatel").contains("\"position\":\"Pharmacist\""));
        // assertThrows returns the thrown exception, so the message check proves the missing id is
        // named in the error and not just that some failure happened.
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nobody"))
                   .getMessage().contains("nobody"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "app.json", "app-loader.json" })
    void provision(String name) throws Exception {
        Path app = app(name);
        assertTrue(plan(app, "{\"op\": \"Create\", \"nativeIdentity\": \"alopez\", \"attributes\": [{\"name\": \"lastName\", \"value\": \"Lopez\"},"
                   + "{\"name\": \"roles\", \"op\": \"Add\", \"value\": [\"Physician\"]}]}").contains("Committed"));
        // A second Create for the same identity shows up as Failed in the output rather than as a
        // thrown exception.
        assertTrue(plan(app, "{\"op\": \"Create\", \"nativeIdentity\": \"alopez\"}").contains("Failed"));
        plan(app, "{\"op\": \"Modify\", \"nativeIdentity\": \"mchen\", \"attributes\": [{\"name\": \"position\", \"value\": \"Charge Nurse\"},"
             + "{\"name\": \"roles\", \"op\": \"Remove\", \"value\": [\"Triage\"]}, {\"name\": \"password\", \"value\": \"N3w-pass\"}]}");
        plan(app, "{\"op\": \"Enable\", \"nativeIdentity\": \"rpatel\"}");
        plan(app, "{\"op\": \"Disable\", \"nativeIdentity\": \"jsmith\"}");
        // After this Delete, the later iterate still shows lastName Lopez and get still finds
        // alopez with *disabled* true. So with this connector a deleted record stays readable and
        // is marked disabled.
        assertTrue(plan(app, "{\"op\": \"Delete\", \"nativeIdentity\": \"alopez\"}").contains("Committed"));
        String all = RunnerSupport.run(app, "iterate", "account");
        assertTrue(all.contains("\"lastName\":\"Lopez\"") && all.contains("\"roles\":[\"Nurse\"]") && all.contains("Charge Nurse"), all);
        assertTrue(RunnerSupport.run(app, "get", "account", "rpatel").contains("\"*disabled*\":false"));
        assertTrue(RunnerSupport.run(app, "get", "account", "jsmith").contains("\"*disabled*\":true"));
        assertTrue(RunnerSupport.run(app, "get", "account", "alopez").contains("\"*disabled*\":true"));
        // The new password is checked in the stored file itself, because none of the get or
        // iterate assertions look for it.
        assertTrue(new String(Files.readAllBytes(dir.resolve("users.json")), StandardCharsets.UTF_8).contains("N3w-pass"));
    }
}
