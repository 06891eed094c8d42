package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eldevan.ConnectorConfig;
import eldevan.Filter;
import eldevan.Schema;
import eldevan.SystemOutLog;
import eldevan.connector.BoxNetConnector;
import standin.SaasServer;

class BoxNetConnectorTest {

    static final String DIR = "examples/box/";
    SaasServer server;
    Path app;
    String trustStore;

    @BeforeEach
    void start() throws Exception {
        // Saved so stop() can restore it, or clear it when none was set.
        trustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", "examples/saas/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 0 picks a free port; the seed file supplies the users and groups, and the .p12 file
        // supplies the server's key.
        server = SaasServer.start(0, "examples/saas/seed.json", "examples/saas/standin.p12");
        app = copy(DIR + "app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
        if (trustStore == null) System.clearProperty("javax.net.ssl.trustStore");
        else System.setProperty("javax.net.ssl.trustStore", trustStore);
    }

    Path copy(String file) throws Exception {
        Path p = Files.createTempFile("box", ".json");
        Files.write(p, new String(Files.readAllBytes(java.nio.file.Paths.get(file)), "UTF-8")
            .replace("127.0.0.1:8791", "127.0.0.1:" + server.getPort()).getBytes("UTF-8"));
        return p;
    }

    /** The app file with the stand-in's current access token in place of the stale one. */
    static Path valid(Path p) throws Exception {
        // Rewrites the file in place and returns the same path, so all later runs on it use the
        // current token.
        Files.write(p, new String(Files.readAllBytes(p), "UTF-8").replace("box-at-stale", "box-at-0").getBytes("UTF-8"));
        return p;
    }

    @Test
    void refreshTokenIsRenewedAndSaved() throws Exception {
        // the stale access token is refused; the refresh token grant gives new tokens, saved in the app file
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
        // The first run fails even though it succeeded in fetching new tokens; the message key
        // reports that new tokens were generated.
        assertTrue(e.getMessage().contains("box_connector_new_tokens_generated"), e.getMessage());
        String saved = new String(Files.readAllBytes(app), "UTF-8");
        // The refresh token is rotated: a new box-rt- value is saved, and the original box-rt-0 is
        // gone.
        assertTrue(saved.contains("\"refresh_token\": \"box-rt-") && !saved.contains("box-rt-0"), saved);
        // The next run picks up the saved tokens and succeeds.
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
    }

    @Test
    void jwtTokenIsFetchedAndKept() throws Exception {
        Path jwt = copy(DIR + "app-jwt.json");
        assertTrue(RunnerSupport.run(jwt, "test").startsWith("Test succeeded."));
        assertTrue(RunnerSupport.run(jwt, "get", "account", "11").contains("\"login\":\"ada@example.test\""));
        // The fetched JWT token is kept in the app file as a JSON string under box_token_info.
        assertTrue(new String(Files.readAllBytes(jwt), "UTF-8").contains("\"box_token_info\": \"{"));
        Path badKid = copy(DIR + "app-jwt.json");
        Files.write(badKid, new String(Files.readAllBytes(badKid), "UTF-8").replace("kid-1", "kid-2").getBytes("UTF-8"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(badKid, "get", "account", "11"));
        assertTrue(e.getMessage().contains("box_connector_check_public_key_id"), e.getMessage());
    }

    @Test
    void jwtWithEncryptedPkcs8Key() throws Exception {
        // the key as a Box app's configuration file holds it: "BEGIN ENCRYPTED PRIVATE KEY"
        Path jwt = copy(DIR + "app-jwt.json");
        JsonObject app = JsonParser.parseString(new String(Files.readAllBytes(jwt), "UTF-8")).getAsJsonObject();
        JsonObject attrs = app.getAsJsonObject("attributes");
        char[] pass = attrs.get("private_key_password").getAsString().toCharArray();
        // The example key is a traditional encrypted PEM key pair; it is decrypted with the file's
        // own password.
        PEMEncryptedKeyPair pair = (PEMEncryptedKeyPair) new PEMParser(new StringReader(attrs.get("private_key").getAsString())).readObject();
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(pem)) {
            // It is re-encoded as PKCS#8, encrypted with AES-256-CBC under the same password, so
            // only the key format changes.
            w.writeObject(new PKCS8Generator(pair.decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(pass)).getPrivateKeyInfo(),
                new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setPassword(pass).build()));
        }
        attrs.addProperty("private_key", pem.toString());
        // Gson's toString writes compact JSON, which the runner still reads as the app file.
        Files.write(jwt, app.toString().getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(jwt, "test").startsWith("Test succeeded."));
    }

    @Test
    void pagedIterateWithMembershipsAndRead() throws Exception {
        app = valid(app);
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // The first record has no newline before it, so three accounts give three pieces.
        assertEquals(3, accounts.split("\naccount ").length, accounts);
        // Account 12 belongs to group 21, and one account is disabled.
        assertTrue(accounts.contains("\"groups\":[\"21\"],\"id\":\"12\"") && accounts.contains("\"*disabled*\":true"), accounts);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"name\":\"Finance\""));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "99"));
        // A missing user surfaces the HTTP 404 status in the error.
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }

    @Test
    void createUpdateAndDelete() throws Exception {
        app = valid(app);
        String out = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // Create output echoes the new account's groups and job title.
        assertTrue(out.contains("\"groups\" : [\"22\"]") && out.contains("\"job_title\" : \"Professor\""), out);
        out = RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        assertTrue(out.contains("\"groups\" : [\"22\"]") && out.contains("\"login\" : \"ada.king@example.test\""), out);
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        // Disabling shows as status "inactive".
        assertTrue(RunnerSupport.run(app, "get", "account", "11").contains("\"status\":\"inactive\""));
        RunnerSupport.run(app, "provision", DIR + "plan-enable.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "12").contains("\"status\":\"active\""));
        out = RunnerSupport.run(app, "provision", DIR + "plan-group.json");
        // One group plan both creates Research and updates Finance's description.
        assertTrue(out.contains("\"name\" : \"Research\"") && out.contains("\"description\" : \"Finance team\""), out);
        RunnerSupport.run(app, "provision", DIR + "plan-delete.json");
        // After the delete plan, reading account 13 must fail.
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "13"));
    }

    /** One account connector on these settings, kept as a host keeps it. */
    BoxNetConnector instance(Map<String, Object> attrs) throws Exception {
        // Attributes are handed over as they are; the schema declares only id, which is also the
        // identity attribute, and login.
        ConnectorConfig config = new ConnectorConfig();
        config.setConfig(attrs);
        Schema schema = new Schema();
        schema.setObjectType("account");
        schema.setIdentityAttribute("id");
        schema.setAttributes(Arrays.asList(new Schema.Attribute("id"), new Schema.Attribute("login")));
        config.addSchema(schema);
        BoxNetConnector box = new BoxNetConnector();
        // Configured with a log that prints to standard output, then bound to accounts.
        box.configure(config, new SystemOutLog());
        box.setObjectType("account");
        return box;
    }

    @Test
    void aggregationsWithoutPageSizeStartAtTheFirstUser() throws Exception {
        // one instance, as a host keeps it: a read, then two aggregations
        Map<String, Object> attrs = new JSONObject(new String(Files.readAllBytes(valid(app)), "UTF-8")).getJSONObject("attributes").toMap();
        // Without page_size the connector falls back on its own paging.
        attrs.remove("page_size");
        BoxNetConnector box = instance(attrs);
        assertEquals("ada@example.test", box.read("11").get("login"));
        // The second pass must start again at user 11 rather than continue from where the first
        // pass's paging stopped.
        for (int i = 0; i < 2; i++) {
            List<Object> ids = new ArrayList<Object>();
            // The cast selects the Filter overload of iterate for the null.
            box.iterate((Filter) null).forEachRemaining(o -> ids.add(o.get("id")));
            assertEquals(Arrays.asList("11", "12", "13"), ids);
        }
    }

    @Test
    void readDuringPagedAggregationSkipsNoUser() throws Exception {
        // one instance, as a host keeps it: a read by id between the objects of a two-user page
        Map<String, Object> attrs = new JSONObject(new String(Files.readAllBytes(valid(app)), "UTF-8")).getJSONObject("attributes").toMap();
        BoxNetConnector box = instance(attrs);
        List<Object> ids = new ArrayList<Object>();
        java.util.Iterator<Map<String, Object>> it = box.iterate((Filter) null);
        while (it.hasNext()) {
            ids.add(it.next().get("id"));
            // The read happens right after the first object, while the rest of the two-user page
            // is still pending.
            if (ids.size() == 1)
                assertEquals("ada@example.test", box.read("11").get("login"));
        }
        // Order is not checked, but sorting and comparing to three ids proves that no user was
        // skipped or returned twice.
        ids.sort(null);
        assertEquals(Arrays.asList("11", "12", "13"), ids);
    }

    @Test
    void addingAGroupTheUserHasCommits() throws Exception {
        app = valid(app);
        Path plan = Files.createTempFile("box", ".json");
        // Adds group 21 to account 11; the request must still commit.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"11\","
            + " \"attributes\": [{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"21\"]}]}]}").getBytes("UTF-8"));
        String out = RunnerSupport.run(app, "provision", plan.toString());
        assertTrue(out.contains("status:\"Committed\""), out);
    }

    @Test
    void failedGroupChangesFailTheirRequestOnly() throws Exception {
        // one plan, one instance: group 99 does not exist; the last two requests carry no group, the last keeps its login
        app = valid(app);
        Path plan = Files.createTempFile("box", ".json");
        // Requests e and 11 name group 99, which does not exist; 12 changes only its job title and
        // 13 only its login.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"e\", \"attributes\": [{\"name\": \"name\", \"value\": \"E\"},"
            + " {\"name\": \"login\", \"value\": \"e@example.test\"}, {\"name\": \"groups\", \"value\": [\"99\"]}]},"
            + " {\"op\": \"Modify\", \"nativeIdentity\": \"11\", \"attributes\": [{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"99\", \"22\"]}]},"
            + " {\"op\": \"Modify\", \"nativeIdentity\": \"12\", \"attributes\": [{\"name\": \"job_title\", \"value\": \"Analyst\"}]},"
            + " {\"op\": \"Modify\", \"nativeIdentity\": \"13\", \"attributes\": [{\"name\": \"login\", \"value\": \"grace@example.test\"}]}]}").getBytes("UTF-8"));
        String out = RunnerSupport.run(app, "provision", plan.toString());
        // Account 12's result still shows only group 21, so the failed group change of request 11
        // did not leak into it.
        for (String s : new String[] { "Create e: {status:\"Failed\"", "Update 11: {status:\"Failed\"", "Update 12: {status:\"Committed\"",
                                       "\"Alan Turing\", \"groups\" : [\"21\"]", "Update 13: {status:\"Committed\"" })
            assertTrue(out.contains(s), out);
    }

    @Test
    void tokenTheServerNoLongerTakesFailsAfterOneRetry() throws Exception {
        // the JWT token kept from the first server is still within its lifetime; a new server never issued it
        Path jwt = copy(DIR + "app-jwt.json");
        // The first run fetches a JWT token and stores it in the app file.
        RunnerSupport.run(jwt, "get", "account", "11");
        String old = "127.0.0.1:" + server.getPort();
        server.stop();
        server = SaasServer.start(0, "examples/saas/seed.json", "examples/saas/standin.p12");
        // Only the port is moved, so the stored token, still within its lifetime, goes to a server
        // that never issued it.
        Files.write(jwt, new String(Files.readAllBytes(jwt), "UTF-8").replace(old, "127.0.0.1:" + server.getPort()).getBytes("UTF-8"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(jwt, "get", "account", "11"));
        // The run must end with the 401 rather than succeed or keep retrying.
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }
}
