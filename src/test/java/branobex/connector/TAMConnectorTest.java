/*
 * Tests TAMConnector in two ways: through RunnerSupport commands on a config rewritten to read a
 * temp copy of the example registry, and directly on instances that instance() configures by hand.
 * plan and account wrap provision and get so a test can assert on one request's result or one
 * account's JSON. The direct instances serve the cases that call iterate several times on one
 * object: partitions in turn and repeated aggregations.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorConfig;
import eldevan.Partition;
import eldevan.Schema;
import eldevan.SystemOutLog;
import eldevan.connector.TAMConnector;

/** The access-manager connector from the start, over a copy of examples/tam/registry.json. */
class TAMConnectorTest {

    @TempDir
    Path dir;
    Path app;

    @BeforeEach
    void copyExample() throws Exception {
        Files.copy(Paths.get("examples/tam/registry.json"), dir.resolve("registry.json"));
        String s = new String(Files.readAllBytes(Paths.get("examples/tam/app.json")), StandardCharsets.UTF_8);
        app = dir.resolve("app.json");
        // The registry path is replaced as a plain file path, so provisioning writes to the copy
        // in the temporary directory.
        Files.write(app, s.replace("examples/tam/registry.json", dir.resolve("registry.json").toString()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The request argument is spliced raw into the array, so it may hold several comma-separated
     * requests.
     */
    String plan(String request) throws Exception {
        Path p = Files.createTempFile(dir, "plan", ".json");
        Files.write(p, ("{\"accountRequests\": [" + request + "]}").getBytes(StandardCharsets.UTF_8));
        return RunnerSupport.run(app, "provision", p.toString());
    }

    String account(String id) throws Exception {
        String out = RunnerSupport.run(app, "get", "account", id);
        // Drops whatever the runner prints before the account JSON; without an "account {" marker
        // indexOf gives -1 and substring throws.
        return out.substring(out.indexOf("account {"));
    }

    @Test
    void testConnection() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").contains("Test succeeded"));
        // A wrong admin password in the config must make the test command throw.
        Files.write(app, new String(Files.readAllBytes(app), StandardCharsets.UTF_8).replace("Sec-pass1", "wrong").getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
    }

    /** A connector on the test registry, called directly, with account and group schemas. */
    private TAMConnector instance(Map<String, Object> settings) throws Exception {
        ConnectorConfig config = new ConnectorConfig();
        // A mutable copy, since Map.of is immutable, and putAll then lays the test's settings over
        // these defaults.
        config.setConfig(new HashMap<String, Object>(Map.of("config_url", dir.resolve("registry.json").toString(), "admin_name", "sec_master",
                                                             "admin_password", "Sec-pass1", "continueOnError", "false")));
        config.getConfig().putAll(settings);
        for (String type : new String[] {"account", "group"}) {
            Schema schema = new Schema();
            schema.setObjectType(type);
            // Each schema gets one attribute: userid for accounts, name for groups.
            schema.setAttributes(new ArrayList<Schema.Attribute>(List.of(new Schema.Attribute("account".equals(type) ? "userid" : "name"))));
            config.addSchema(schema);
        }
        TAMConnector tam = new TAMConnector();
        // configure takes the config and a log that writes to standard output; the tests set the
        // object type before each iterate.
        tam.configure(config, new SystemOutLog());
        return tam;
    }

    @Test
    void iterateAccountsGroupsAndPartitions() throws Exception {
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // The disabled flag uses the key *disabled*, escaped in the regex, and must precede the
        // disabled account's userid in the listing.
        assertTrue(accounts.contains("\"groups\":[\"auditors\",\"webadmins\"]") && accounts.contains("\"gsoWebCreds\":[\"payroll:jdoe1\"]")
                   && accounts.matches("(?s).*\"\\*disabled\\*\":true.*\"userid\":\"bsmith\".*"), accounts);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"name\":\"webadmins\""));
        String parts = RunnerSupport.run(app, "partitions", "account");
        // Each partition statement is printed before the accounts it yields, so the order of the
        // matches ties each account to its range.
        assertTrue(parts.matches("(?s).*Statement = a-c.*\"userid\":\"cwu\".*Statement = d-z.*\"userid\":\"jdoe\".*"), parts);
        // one instance aggregating a range partition, then a plain-name partition
        TAMConnector tam = instance(Map.of("partitionMode", true));
        tam.setObjectType("account");
        List<Object> ids = new ArrayList<Object>();
        // ids is cleared on each pass, so after the loop it holds only what the plain-name
        // partition returned.
        for (String statement : new String[] {"a-c", "jdoe"}) {
            Partition p = new Partition();
            p.setObjectType("account");
            p.setAttribute("partitionStatement", statement);
            ids.clear();
            tam.iterate(p).forEachRemaining(u -> ids.add(u.get("userid")));
        }
        // Exactly one id from the second partition means nothing from the range partition carried
        // over into it.
        assertEquals(List.of("jdoe"), ids);
        // a range end that is no number fails, not a rerun of the last partition
        Partition bad = new Partition();
        // A range with a non-numeric bound, on a partition without an object type.
        bad.setAttribute("partitionStatement", "x1-20");
        // iterate itself must throw for this statement.
        assertThrows(Exception.class, () -> tam.iterate(bad));
    }

    @Test
    void secondAggregationOnOneInstance() throws Exception {
        TAMConnector tam = instance(Map.of());
        // Alternating types on one instance: every pass must find two groups or three accounts, so
        // nothing from an earlier aggregation may remain.
        for (String type : new String[] {"group", "account", "group", "account"}) {
            tam.setObjectType(type);
            List<Object> seen = new ArrayList<Object>();
            // The cast picks the Filter overload of iterate over the Partition one.
            tam.iterate((eldevan.Filter) null).forEachRemaining(seen::add);
            assertEquals("group".equals(type) ? 2 : 3, seen.size(), type);
        }
    }

    @Test
    void readAndAuthenticate() throws Exception {
        assertTrue(account("jdoe").contains("\"first_name\":\"Jane\""));
        assertTrue(RunnerSupport.run(app, "get", "group", "auditors").contains("\"description\":\"Auditors\""));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
        // Authentication succeeds with the right password, fails with a wrong one, and is refused
        // as not valid for the disabled account even with its correct password.
        assertTrue(RunnerSupport.run(app, "authenticate", "jdoe", "Jd0e-pass").contains("Authenticated"));
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "jdoe", "bad")).getMessage().contains("Authentication failed"));
        assertTrue(assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "bsmith", "Bsm1th-pass")).getMessage().contains("not valid"));
    }

    @Test
    void authenticateFailsWithoutAConfigurationFile() throws Exception {
        String s = new String(Files.readAllBytes(app), StandardCharsets.UTF_8);
        String registry = dir.resolve("registry.json").toString();
        // Three broken configs, each made from the original text: the registry path turned into
        // the directory, a missing file, and the config_url key renamed so it is absent.
        for (String other : new String[] {s.replace(registry, dir.toString()), s.replace(registry, registry + ".missing"), s.replace("\"config_url\"", "\"unset\"")}) {
            Files.write(app, other.getBytes(StandardCharsets.UTF_8));
            // Each must throw within thirty seconds with a message about the configuration file;
            // the preemptive timeout runs the call on another thread and fails the test instead of
            // waiting.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "jdoe", "Jd0e-pass")))
                       .getMessage().contains("configuration file"));
        }
    }

    @Test
    void createNewAndImportedUsers() throws Exception {
        // The gsoWebCreds value carries a resource, user and password; the account read back next
        // shows only resource and user.
        assertTrue(plan("{\"op\": \"Create\", \"nativeIdentity\": \"epark\", \"attributes\": [{\"name\": \"registryUID\", \"value\": \"cn=epark,o=example\"},"
                        + "{\"name\": \"last_name\", \"value\": \"Park\"}, {\"name\": \"password\", \"value\": \"Ep4rk-pass\"},"
                        + "{\"name\": \"gsoWebCreds\", \"value\": [\"payroll:epark1:Pay-pass2\"]}]}").contains("Committed"));
        assertTrue(account("epark").contains("\"gsoWebCreds\":[\"payroll:epark1\"]"));
        assertTrue(RunnerSupport.run(app, "authenticate", "epark", "Ep4rk-pass").contains("Authenticated"));
        // Importing from the registry fills the first name from the registry entry, which the
        // create output shows.
        assertTrue(plan("{\"op\": \"Create\", \"nativeIdentity\": \"dkim\", \"attributes\": [{\"name\": \"registryUID\", \"value\": \"cn=dkim,o=example\"},"
                        + "{\"name\": \"importFromRegistry\", \"value\": \"true\"}, {\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"webadmins\"]}]}")
                   .contains("\"first_name\" : \"Dana\""));
        // A second import of the same registryUID under another identity is not committed.
        assertFalse(plan("{\"op\": \"Create\", \"nativeIdentity\": \"dkim2\", \"attributes\": [{\"name\": \"registryUID\", \"value\": \"cn=dkim,o=example\"},"
                         + "{\"name\": \"importFromRegistry\", \"value\": \"true\"}]}").contains("Committed"));
    }

    @Test
    void updateGroupsAndAttributes() throws Exception {
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"cwu\", \"attributes\": [{\"name\": \"description\", \"value\": \"Support lead\"},"
             + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"auditors\"]}]}");
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"jdoe\", \"attributes\": [{\"name\": \"groups\", \"op\": \"Remove\", \"value\": [\"auditors\"]}]}");
        // Description and groups are compared as adjacent JSON fields, so their order in the
        // output matters.
        assertTrue(account("cwu").contains("\"description\":\"Support lead\",\"groups\":[\"auditors\"]"));
        assertTrue(account("jdoe").contains("\"groups\":[\"webadmins\"]"));
        // A group request, marked by its type, removes a member; the account then no longer lists
        // that group.
        assertTrue(plan("{\"type\": \"group\", \"nativeIdentity\": \"auditors\", \"attributes\": [{\"name\": \"members\", \"op\": \"Remove\", \"value\": [\"bsmith\"]}]}")
                   .contains("Committed"));
        assertFalse(account("bsmith").contains("auditors"));
    }

    @Test
    void enableDisablePasswordDelete() throws Exception {
        plan("{\"op\": \"Disable\", \"nativeIdentity\": \"jdoe\"}");
        // A disable shows up as the *disabled* flag set to true.
        assertTrue(account("jdoe").contains("\"*disabled*\":true"));
        plan("{\"op\": \"Enable\", \"nativeIdentity\": \"bsmith\"}");
        plan("{\"op\": \"Modify\", \"nativeIdentity\": \"bsmith\", \"attributes\": [{\"name\": \"password\", \"value\": \"N3w-pass1\"}]}");
        // Enabling, then setting a new password, lets the account authenticate with it.
        assertTrue(RunnerSupport.run(app, "authenticate", "bsmith", "N3w-pass1").contains("Authenticated"));
        assertTrue(plan("{\"op\": \"Delete\", \"nativeIdentity\": \"bsmith\"}").contains("Committed"));
        // After the delete, get on the account throws.
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "bsmith"));
    }
}
