/*
 * Runs the LDAP connector family end to end against in-memory UnboundID directories, each loaded
 * from an example's directory.ldif. Most tests copy the example's app.json into a per-test
 * temporary directory with the live port written in, then drive the connector through
 * RunnerSupport commands and check the printed output or the server's entries. Some tests edit the
 * copied JSON to change settings, or swap the connector class for one of the nested subclasses
 * that inject a failure before a search. A few build an Application directly and call connector
 * methods without the runner.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import branobex.launch.LdapServer;
import branobex.object.Application;

/** The LDAP family against the in-memory directory, started from each example's LDIF. */
class LDAPConnectorTest {

    /**
     * Alice's DN, used both in expected output and in hand-written plans; every example here that
     * uses it keeps her under ou=people,dc=example,dc=test.
     */
    static final String ALICE = "uid=alice,ou=people,dc=example,dc=test";
    /**
     * Dave's DN: he is absent from the LDIF and only exists after the create plan runs, so tests
     * using him provision first.
     */
    static final String DAVE = "uid=dave,ou=people,dc=example,dc=test";

    /**
     * JUnit gives each test a fresh directory, so edits to the copied app file and any state the
     * connector saves into it never reach the examples folder or other tests.
     */
    @TempDir
    Path dir;
    /**
     * Shared between the setup helpers, the test bodies and stop(); each test that needs a
     * directory assigns it, either through start or by building its own server.
     */
    InMemoryDirectoryServer server;

    /** Starts the directory of examples/NAME on a free port; returns a copy of its app file pointing there. */
    Path start(String name) throws Exception {
        // The ad example is started with 0 as the last argument and the others with -1; the AD
        // discovery test later reads a listener named "gc" from this server.
        server = LdapServer.start("examples/" + name + "/directory.ldif", 0, "ad".equals(name) ? 0 : -1);
        Path app = dir.resolve(name + ".json");
        // Paths are relative, so the examples folder is found only when the tests run from the
        // project root.
        String json = new String(Files.readAllBytes(Paths.get("examples", name, "app.json")), "UTF-8");
        // replaceFirst rewrites only the first quoted all-digit port with the exact spacing
        // "port": "…"; for example "port": "389" becomes "port": "40123" when the server listens
        // on 40123. Any other spelling leaves the file unchanged.
        Files.write(app, json.replaceFirst("\"port\": \"\\d+\"", "\"port\": \"" + server.getListenPort() + "\"").getBytes("UTF-8"));
        return app;
    }

    /**
     * Builds the relative path of a provisioning plan in the ldap example, e.g. plan("create")
     * gives examples/ldap/plan-create.json.
     */
    static String plan(String name) {
        return "examples/ldap/plan-" + name + ".json";
    }

    /**
     * Tests that only build an Application, such as the escaping and SID tests, never start a
     * server, hence the null check; shutDown(true) also closes open client connections so the port
     * is released.
     */
    @AfterEach
    void stop() {
        if (server != null)
            server.shutDown(true);
    }

    /**
     * The whole output must match exactly, including the trailing newline.
     */
    @Test
    void testConfiguration() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(start("ldap"), "test"));
    }

    @Test
    void iterateAccountsWithMemberAndPosixGroups() throws Exception {
        // split drops the trailing empty piece, so three lines means three account records.
        String out = RunnerSupport.run(start("ldap"), "iterate", "account");
        assertEquals(3, out.split("\n").length, out);
        // Cuts the output from alice's record onward so that startsWith checks her record's header
        // and display name.
        String alice = out.substring(out.indexOf("account " + ALICE));
        assertTrue(alice.startsWith("account " + ALICE + " (Alice Archer)"), alice);
        // Both membership kinds must be resolved for the same account: a group DN under groups and
        // a posix group DN under posixgroups.
        assertTrue(alice.contains("\"groups\":[\"cn=engineering,ou=groups,dc=example,dc=test\"]"), alice);
        assertTrue(alice.contains("\"posixgroups\":[\"cn=unix,ou=groups,dc=example,dc=test\"]"), alice);
    }

    @Test
    void iterateGroupsOfBothKinds() throws Exception {
        String out = RunnerSupport.run(start("ldap"), "iterate", "group");
        assertEquals(3, out.split("\n").length, out);
        // Group records keep their native member attributes: memberUid holds bare uids,
        // uniqueMember holds full DNs.
        assertTrue(out.contains("\"memberUid\":[\"alice\",\"bob\"]"), out);
        assertTrue(out.contains("\"uniqueMember\":[\"uid=bob,ou=people,dc=example,dc=test\"]"), out);
    }

    @Test
    void iterateWithFilterGoesThroughTheSearchFilterVisitor() throws Exception {
        // The filter is a Java-like expression that the connector must turn into an LDAP search;
        // only Bob (title Analyst) and Carol (sn starting with Cl) match.
        String out = RunnerSupport.run(start("ldap"), "iterate", "account", "title == \"Analyst\" || sn.startsWith(\"Cl\")");
        assertEquals(2, out.split("\n").length, out);
        assertTrue(out.contains("(Bob Baker)") && out.contains("(Carol Clark)"), out);
    }

    @Test
    void getAccountAndUnknownAccount() throws Exception {
        Path app = start("ldap");
        assertTrue(RunnerSupport.run(app, "get", "account", ALICE).startsWith("account " + ALICE));
        // An unknown DN surfaces as an exception whose message carries the requested DN.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "uid=nobody,ou=people,dc=example,dc=test"));
        assertTrue(e.getMessage().contains("uid=nobody"), e.getMessage());
    }

    @Test
    void partitionsOnePerSearchDN() throws Exception {
        String out = RunnerSupport.run(start("ldap"), "partitions", "account");
        // The regex matches each "partition " header, whether at the very start or after a
        // newline. Example: "partition A…\npartition B…" splits into "", "A…", "B…": three pieces,
        // minus one gives two headers, one per search DN.
        assertEquals(2, out.split("\npartition |^partition ").length - 1, out);
        // Carol lives in the contractors OU, which gets its own partition.
        assertTrue(out.contains("OU retrieved = dn:ou=contractors,dc=example,dc=test") && out.contains("(Carol Clark)"), out);
    }

    @Test
    void trustAllCertsTrustsOnlyItsOwnConnection() throws Exception {
        Path ks = dir.resolve("server.p12");
        // ManageCertificates.main returns a ResultCode; the cast picks the overload that takes
        // streams, and null streams are passed.
        assertEquals(ResultCode.SUCCESS, ManageCertificates.main((java.io.InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", ks.toString(),
                "--keystore-password", "secret", "--keystore-type", "PKCS12", "--alias", "server", "--subject-dn", "CN=localhost",
                "--subject-alternative-name-ip-address", "127.0.0.1"));
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
        // A null schema turns off schema checking, so the LDIF loads whatever object classes and
        // attributes it uses.
        config.setSchema(null);
        // An LDAPS-only listener on a free port, serving the keystore's certificate; no trust
        // manager is given since the server does not check client certificates.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getByName("127.0.0.1"), 0,
                new SSLUtil(new KeyStoreKeyManager(ks.toFile(), "secret".toCharArray(), "PKCS12", null), null).createSSLServerSocketFactory(), null));
        server = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        server.importFromLDIF(true, "examples/ldap/directory.ldif");
        server.startListening();
        Path app = dir.resolve("ldaps.json");
        String json = new String(Files.readAllBytes(Paths.get("examples/ldap/app.json")), "UTF-8");
        // Injects useSSL and trustAllCerts into the same JSON object as the port, so the connector
        // speaks LDAPS and accepts the self-signed certificate.
        Files.write(app, json.replaceFirst("\"port\": \"\\d+\"", "\"port\": \"" + server.getListenPort() + "\", \"useSSL\": true, \"trustAllCerts\": true")
                .getBytes("UTF-8"));
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        // the process's default SSL factory still checks the certificate
        try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", server.getListenPort())) {
            assertThrows(SSLHandshakeException.class, socket::startHandshake);
        }
    }

    @Test
    void authenticateRightWrongUnknown() throws Exception {
        Path app = start("ldap");
        assertTrue(RunnerSupport.run(app, "authenticate", "alice", "alice-pw").startsWith("Authenticated: account " + ALICE));
        Exception wrong = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "alice", "nope"));
        // A wrong password is reported with the server's bind result code in the message, 49 here.
        assertTrue(wrong.getMessage().contains("error code 49"), wrong.getMessage());
        Exception unknown = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "nobody", "x"));
        // A login name that matches no entry fails before any bind, with a "Could not locate"
        // message.
        assertTrue(unknown.getMessage().contains("Could not locate"), unknown.getMessage());
        // The Java literal "ed\\win" is the uid ed\win; authenticating with that same name must
        // find cn=Ed Win, so the backslash has to be matched literally.
        server.add("dn: cn=Ed Win,ou=people,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: ed\\win", "cn: Ed Win", "sn: Win", "userPassword: ed-pw");
        assertTrue(RunnerSupport.run(app, "authenticate", "ed\\win", "ed-pw").startsWith("Authenticated: account cn=Ed Win"));
        // an expired password names the account
        server.getConnection().modify("dn: " + ALICE, "changetype: modify", "add: pwdReset", "pwdReset: TRUE");
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(app), "UTF-8"));
        // pwdReset is added to the first schema's attributes so the connector reads it; without it
        // the test expects no expiry to be seen.
        json.getJSONArray("schemas").getJSONObject(0).getJSONArray("attributes").put(new org.json.JSONObject("{\"name\": \"pwdReset\"}"));
        Files.write(app, json.toString().getBytes("UTF-8"));
        Exception expired = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "alice", "alice-pw"));
        assertEquals("The password for account alice, has expired.", expired.getMessage());
    }

    @Test
    void createThenModifyMembership() throws Exception {
        Path app = start("ldap");
        // The create plan also adds dave to cn=analysts, checked on the server through its
        // uniqueMember values.
        assertTrue(RunnerSupport.run(app, "provision", plan("create")).contains("Create " + DAVE + ": committed"));
        String[] analysts = server.getEntry("cn=analysts,ou=groups,dc=example,dc=test").getAttributeValues("uniqueMember");
        assertTrue(java.util.Arrays.asList(analysts).contains(DAVE), java.util.Arrays.toString(analysts));
        // The modify plan changes dave's title and leaves engineering as his only group, read back
        // through get.
        RunnerSupport.run(app, "provision", plan("modify"));
        String dave = RunnerSupport.run(app, "get", "account", DAVE);
        assertTrue(dave.contains("\"title\":\"Manager\"") && dave.contains("\"groups\":[\"cn=engineering,ou=groups,dc=example,dc=test\"]"), dave);
    }

    @Test
    void refusedMembershipChangeIsFailed() throws Exception {
        // Builds its own server instead of using start, because an interceptor can only be added
        // before the server is created.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processModifyRequest(InMemoryInterceptedModifyRequest r) throws LDAPException {
                // Refuses every modify whose DN string starts with "cn=analysts,", with
                // INSUFFICIENT_ACCESS_RIGHTS, which is what makes error code 50 appear in the
                // expected text below; the match is case-sensitive.
                if (r.getRequest().getDN().startsWith("cn=analysts,"))
                    throw new LDAPException(ResultCode.INSUFFICIENT_ACCESS_RIGHTS, "no write access to cn=analysts");
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, "examples/ldap/directory.ldif");
        server.startListening();
        Path app = dir.resolve("ldap.json");
        String json = new String(Files.readAllBytes(Paths.get("examples/ldap/app.json")), "UTF-8");
        // Same port rewrite as start, since this server was not created by it.
        Files.write(app, json.replaceFirst("\"port\": \"\\d+\"", "\"port\": \"" + server.getListenPort() + "\"").getBytes("UTF-8"));
        Path plan = dir.resolve("plan-groups.json");
        // Two requests both need to modify cn=analysts: bob's Set to engineering only must take
        // him out of analysts, and alice's Add must put her in, so both are refused.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"uid=bob,ou=people,dc=example,dc=test\", \"attributes\": ["
                           + "{\"name\": \"groups\", \"op\": \"Set\", \"value\": \"cn=engineering,ou=groups,dc=example,dc=test\"}]},"
                           + " {\"op\": \"Modify\", \"nativeIdentity\": \"" + ALICE + "\", \"attributes\": ["
                           + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": \"cn=analysts,ou=groups,dc=example,dc=test\"}]}]}").getBytes("UTF-8"));
        String out = RunnerSupport.run(app, "provision", plan.toString());
        // bob cannot leave analysts: the Set fails with that one error and adds nothing
        assertTrue(out.contains("groups: failed errors=[Error occured while setting group cn=engineering,ou=groups,dc=example,dc=test"
                                + "Unable to remove user uid=bob,ou=people,dc=example,dc=test from cn=analysts,ou=groups,dc=example,dc=test"
                                + " : [LDAP: error code 50 - no write access to cn=analysts]]\n"), out);
        // Alice's Add fails with its own entitlement error, independently of bob's request.
        assertTrue(out.contains("groups: failed errors=[Cannot Add entitlement 'cn=analysts,ou=groups,dc=example,dc=test'"), out);
    }

    @Test
    void setPassword() throws Exception {
        Path app = start("ldap");
        // The password plan targets dave, so the create plan must run first.
        RunnerSupport.run(app, "provision", plan("create"));
        RunnerSupport.run(app, "provision", plan("password"));
        // After the change only the new password binds; the old one from the create plan is
        // rejected.
        assertTrue(RunnerSupport.run(app, "authenticate", "dave", "dave-new-pw").startsWith("Authenticated"));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "dave", "dave-pw"));
    }

    @Test
    void disableEnableUnlock() throws Exception {
        Path app = start("ldap");
        RunnerSupport.run(app, "provision", plan("create"));
        // The disable result is shown through the IIQDisabled flag, and a disabled account cannot
        // authenticate.
        assertTrue(RunnerSupport.run(app, "provision", plan("disable")).contains("\"IIQDisabled\":true"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "dave", "dave-pw"));
        assertTrue(e.getMessage().contains("disabled"), e.getMessage());
        assertTrue(RunnerSupport.run(app, "provision", plan("enable")).contains("\"IIQDisabled\":false"));
        // Bob is locked in the LDIF itself, so unlocking needs no setup.
        assertTrue(RunnerSupport.run(app, "get", "account", "uid=bob,ou=people,dc=example,dc=test").contains("\"IIQLocked\":true"));
        assertTrue(RunnerSupport.run(app, "provision", plan("unlock")).contains("\"IIQLocked\":false"));
        // Unlocking an account that is already unlocked is reported as a failure, not a silent
        // no-op.
        String again = RunnerSupport.run(app, "provision", plan("unlock"));
        assertTrue(again.contains("failed") && again.contains("already unlocked"), again);
    }

    @Test
    void delete() throws Exception {
        Path app = start("ldap");
        RunnerSupport.run(app, "provision", plan("create"));
        assertTrue(RunnerSupport.run(app, "provision", plan("delete")).contains("Delete " + DAVE + ": committed"));
        // After delete, getEntry returns null for dave's DN.
        assertEquals(null, server.getEntry(DAVE));
    }

    @Test
    void selfServicePasswordChangeKeepsLaterAttributes() throws Exception {
        Path app = start("tivoli");
        Path plan = dir.resolve("plan-self.json");
        // The password Set carries currentPassword as an argument and comes before the title Set;
        // the test expects the title to be written too and the new password to work.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"" + ALICE + "\", \"attributes\": ["
                           + "{\"name\": \"password\", \"op\": \"Set\", \"value\": \"alice-new-pw\", \"arguments\": {\"currentPassword\": \"alice-pw\"}},"
                           + " {\"name\": \"title\", \"op\": \"Set\", \"value\": \"Lead Engineer\"}]}]}").getBytes("UTF-8"));
        assertTrue(RunnerSupport.run(app, "provision", plan.toString()).contains("Modify " + ALICE + ": committed"));
        assertEquals("Lead Engineer", server.getEntry(ALICE).getAttributeValue("title"));
        assertTrue(RunnerSupport.run(app, "authenticate", "alice", "alice-new-pw").startsWith("Authenticated"));
    }

    @Test
    void deltaIterateReadsTheChangeLog() throws Exception {
        Path app = start("tivoli");
        // A full iteration writes change_saved_for_users into the copied app file, which is the
        // state the later delta run reads.
        assertEquals(3, RunnerSupport.run(app, "iterate", "account").split("\n").length);
        assertTrue(new String(Files.readAllBytes(app), "UTF-8").contains("change_saved_for_users"));
        RunnerSupport.run(app, "provision", "examples/tivoli/plan-modify.json");
        // Delta mode is switched on through a JVM-wide system property, so it is cleared in
        // finally to keep later tests in full mode even when an assertion fails.
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(app, "iterate", "account");
            // Only alice was changed by the modify plan, so the delta run must return exactly her
            // record with the new title.
            assertEquals(1, out.split("\n").length, out);
            assertTrue(out.startsWith("account " + ALICE) && out.contains("Lead Engineer"), out);
        } finally {
            System.clearProperty("delta");
        }
    }

    /** The Tivoli connector meeting a busy server when it reads alice's entry again. */
    public static class BusyOnAlice extends TivoliDSConnector {
        public BusyOnAlice(Application application) {
            super(application);
        }

        /**
         * Throws before any search whose base name is exactly ALICE, simulating a busy server for
         * that one re-read while other searches go through.
         */
        @Override
        protected void preSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
            if (name.toString().equals(ALICE))
                throw new ServiceUnavailableException("busy");
        }
    }

    /** The LDAP connector losing its connection at its first group membership search. */
    public static class DropsOnGroupSearch extends LDAPConnector {
        /**
         * One-shot flag: only the first group search fails, so the connector's retry after
         * reconnecting can succeed.
         */
        boolean dropped;

        public DropsOnGroupSearch(Application application) {
            super(application);
        }

        @Override
        protected void preSearch(DirContext context, Name name, String filter, SearchControls cons) throws NamingException {
            // Group membership searches in the ldap example start under ou=groups, so this prefix
            // catches them and no account search.
            if (!dropped && name.toString().startsWith("ou=groups")) {
                dropped = true;
                // A CommunicationException stands for a lost connection; the test expects the
                // connector to reconnect and still return alice's groups.
                throw new CommunicationException("connection closed");
            }
        }
    }

    @Test
    void membershipSearchReconnectsWithoutDomainSettings() throws Exception {
        Path app = start("ldap");
        // Swapping the class name in the app file makes the runner build the subclass; it works
        // because the subclass keeps the constructor taking an Application.
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace(LDAPConnector.class.getName(), DropsOnGroupSearch.class.getName()).getBytes("UTF-8"));
        String alice = RunnerSupport.run(app, "get", "account", ALICE);
        assertTrue(alice.contains("\"groups\":[\"cn=engineering,ou=groups,dc=example,dc=test\"]"), alice);
    }

    @Test
    void multiGroupMembershipPlacesGroupsByTypeAndItsFailureFailsTheAggregation() throws Exception {
        Path app = start("ldap");
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(app), "UTF-8"));
        // Sets LDAPApplicationVersion 2.0 and a groupMembershipSearchScope on the first search DN,
        // so group membership is looked up per object type.
        json.getJSONObject("attributes").put("LDAPApplicationVersion", "2.0").getJSONArray("searchDNs").getJSONObject(0).put("groupMembershipSearchScope",
                new org.json.JSONArray("[{\"objectType\": \"group\", \"groupMembershipSearchDN\": [\"ou=groups,dc=example,dc=test\"]}]"));
        // The second schema, the group one, names dn as the member attribute and uniqueMember as
        // the attribute on the group holding it.
        json.getJSONArray("schemas").getJSONObject(1).put("config", new org.json.JSONObject("{\"memberAttribute\": [\"dn\"], \"groupMemberAttribute\": \"uniqueMember\"}"));
        org.json.JSONArray attributes = json.getJSONArray("schemas").getJSONObject(0).getJSONArray("attributes");
        // Tags the account schema's groups attribute with the group object type so found groups
        // land in it.
        for (int i = 0; i < attributes.length(); i++)
            if (attributes.getJSONObject(i).getString("name").equals("groups"))
                attributes.getJSONObject(i).put("schemaObjectType", "group");
        Files.write(app, json.toString().getBytes("UTF-8"));
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertTrue(accounts.contains("\"groups\":[\"cn=engineering,ou=groups,dc=example,dc=test\"]"), accounts);
        // Rewrites every "ou=groups,dc" to "ou=nogroups,dc", pointing membership searches at a
        // missing container; the whole iteration must then fail with that base in the message, not
        // return accounts without groups.
        Files.write(app, json.toString().replace("ou=groups,dc", "ou=nogroups,dc").getBytes("UTF-8"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("ou=nogroups"), e.getMessage());
    }

    @Test
    void deltaReReadFailureIsNoDelete() throws Exception {
        Path app = start("tivoli");
        RunnerSupport.run(app, "iterate", "account");
        RunnerSupport.run(app, "provision", "examples/tivoli/plan-modify.json");
        String json = new String(Files.readAllBytes(app), "UTF-8");
        // BusyOnAlice makes the delta re-read of alice fail.
        Files.write(app, json.replace(TivoliDSConnector.class.getName(), BusyOnAlice.class.getName()).getBytes("UTF-8"));
        System.setProperty("delta", "true");
        try {
            // Empty output means the failed re-read yields neither alice's record nor a delete for
            // her.
            assertEquals("", RunnerSupport.run(app, "iterate", "account"));
        } finally {
            System.clearProperty("delta");
        }
    }

    @Test
    void itimMapsRolesOrgUnitAndStatus() throws Exception {
        // ITIM roles and org unit are mapped into named attributes in the iterated accounts.
        String out = RunnerSupport.run(start("itim"), "iterate", "account");
        assertTrue(out.contains("\"ITIM roles\":[\"Auditors\",\"Approvers\"]") && out.contains("\"ITIM org unit\":\"Example Corp\""), out);
        // The second record is frank, whose inactive flag must also drive IIQDisabled.
        String frank = out.split("\n")[1];
        assertTrue(frank.contains("\"inactive\":true") && frank.contains("\"IIQDisabled\":true"), frank);
        // Reuses the app file start("itim") wrote, which is named after the example.
        Path app = dir.resolve("itim.json");
        // The group plan runs before the create plan, so the group exists when the new account is
        // made.
        RunnerSupport.run(app, "provision", "examples/itim/plan-group.json");
        RunnerSupport.run(app, "provision", "examples/itim/plan-create.json");
        assertTrue(RunnerSupport.run(app, "provision", "examples/itim/plan-disable.json").contains("\"erpersonstatus\":1"));
        assertTrue(RunnerSupport.run(app, "provision", "examples/itim/plan-enable.json").contains("\"IIQDisabled\":false"));
        // After provisioning, a group's member list includes the new account's erglobalid DN.
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"member\":[\"erglobalid=1003,"));
    }

    @Test
    void dominoMapsGroupType() throws Exception {
        // Group types are mapped to descriptive GroupType text.
        String out = RunnerSupport.run(start("domino"), "iterate", "group");
        assertTrue(out.contains("\"GroupType\":\"Deny List only\"") && out.contains("\"GroupType\":\"Multi-purpose\""), out);
        Path app = dir.resolve("domino.json");
        RunnerSupport.run(app, "provision", "examples/domino/plan-group.json");
        RunnerSupport.run(app, "provision", "examples/domino/plan-create.json");
        RunnerSupport.run(app, "provision", "examples/domino/plan-modify.json");
        // Member order is checked exactly: Ivy, added by the plans, comes before Grace.
        assertTrue(RunnerSupport.run(app, "get", "group", "cn=Field Crew,o=Acme").contains("\"member\":[\"cn=Ivy Irons,ou=Sales,o=Acme\",\"cn=Grace Green,ou=Sales,o=Acme\"]"));
    }

    @Test
    void tssCreateModifyEnable() throws Exception {
        Path app = start("tss");
        String created = RunnerSupport.run(app, "provision", "examples/tss/plan-create.json");
        // Creation reports the suspend flag as "N" and the facilities as a list.
        assertTrue(created.contains("(Kim King) {\"tssSuspend\":\"N\"") && created.contains("\"Facilities\":[\"BATCH\",\"TSO\"]"), created);
        // Each resource profile of an account is stored as a child entry under its ProfList group;
        // PAYROLL is created for USER03.
        assertTrue(server.getEntry("tssproflist=PAYROLL,tssacidgrp=ProfList,tssacid=USER03,tssadmingrp=acids,o=tss") != null);
        String modified = RunnerSupport.run(app, "provision", "examples/tss/plan-modify.json");
        assertTrue(modified.contains("(Kim King-Lee)") && modified.contains("\"Facilities\":[\"BATCH\",\"IMS\"]"), modified);
        assertTrue(RunnerSupport.run(app, "provision", "examples/tss/plan-enable.json").contains("\"IIQDisabled\":false"));
        String again = RunnerSupport.run(app, "provision", "examples/tss/plan-enable.json");
        // A second enable is reported as already enabled, not applied again.
        assertTrue(again.contains("already enabled"), again);
        assertTrue(RunnerSupport.run(app, "provision", "examples/tss/plan-disable.json").contains("\"tssSuspend\":\"Y\""));
        RunnerSupport.run(app, "provision", "examples/tss/plan-group.json");
        // The resources plan replaces the facilities with CICS and TSO.
        assertTrue(RunnerSupport.run(app, "provision", "examples/tss/plan-resources.json").contains("\"Facilities\":[\"CICS\",\"TSO\"]"));
        // The profile AUDIT is added as a child entry for USER02.
        assertTrue(server.getEntry("tssproflist=AUDIT,tssacidgrp=ProfList,tssacid=USER02,tssadmingrp=acids,o=tss") != null);
        assertTrue(RunnerSupport.run(app, "provision", "examples/tss/plan-delete.json").contains("committed"));
        // Deleting the account removes its entry from the server.
        assertTrue(server.getEntry("tssacid=USER03,tssadmingrp=acids,o=tss") == null);
    }

    @Test
    void tssDatasetNameWithAMaskIsMatchedAsWritten() throws Exception {
        Path app = start("tss");
        org.json.JSONObject json = new org.json.JSONObject(new String(Files.readAllBytes(app), "UTF-8"));
        // Names tssaccess as the attribute holding dataset access levels.
        json.getJSONObject("attributes").put("dataSetAccessAttr", "tssaccess");
        // Declares Datasets as a multi-valued entitlement in the account schema so the plan's
        // attribute is accepted.
        json.getJSONArray("schemas").getJSONObject(0).getJSONArray("attributes").put(new org.json.JSONObject("{\"name\": \"Datasets\", \"multi\": true, \"entitlement\": true}"));
        Files.write(app, json.toString().getBytes("UTF-8"));
        String datasets = "tssresclass=DATASET,tssacidgrp=permissions,tssacid=USER01,tssadmingrp=acids,o=tss";
        // Creates the parent first, because the server refuses an entry whose parent is missing;
        // the substring after the first comma gives
        // "tssacidgrp=permissions,tssacid=USER01,tssadmingrp=acids,o=tss".
        server.add("dn: " + datasets.substring(datasets.indexOf(',') + 1), "objectClass: tssacidgrp", "tssacidgrp: permissions");
        server.add("dn: " + datasets, "objectClass: top", "tssresclass: DATASET");
        server.add("dn: tssresname=PAY.DATA," + datasets, "objectClass: tssproflist", "tssresclass: DATASET", "tssresname: PAY.DATA", "tssaccess: READ");
        Path plan = dir.resolve("plan-dataset.json");
        // The added value has the form ACCESS-NAME, here UPDATE with the masked name PAY.*.
        Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"tssacid=USER01,tssadmingrp=acids,o=tss\","
                           + " \"attributes\": [{\"name\": \"Datasets\", \"op\": \"Add\", \"value\": \"UPDATE-PAY.*\"}]}]}").getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        // PAY.DATA keeps only READ: the mask is not expanded to match existing dataset names.
        assertEquals("[READ]", java.util.Arrays.toString(server.getEntry("tssresname=PAY.DATA," + datasets).getAttributeValues("tssaccess")));
        // Instead a new entry with the literal name PAY.* is created.
        assertTrue(server.getEntry("tssresname=PAY.*," + datasets) != null);
    }

    @Test
    void searchFilterAndDnEscaping() throws Exception {
        // Built without a server: these escaping methods run on strings only.
        Application a = app("OpenLDAP - Direct");
        a.setAttribute("charsToEscapeWhileProvisioning", "+#");
        LDAPConnector c = new LDAPConnector(a);
        // Parentheses and asterisk become backslash-hex escapes (\28, \29, \2a); the equals sign
        // is left alone.
        assertEquals("cn=a\\28b\\29\\2a", c.escapeLDAPSearchFilter("cn=a(b)*"));
        assertEquals("", c.escapeLDAPSearchFilter(""));
        // Only the configured characters are escaped, in lowercase hex: + becomes \2b and #
        // becomes \23, while comma and equals stay.
        assertEquals("cn=a\\2bb\\23,ou=x", c.escapeCharsWhileProvisioning("cn=a+b#,ou=x"));
    }

    @Test
    void rangedAttributeRetrieval() throws Exception {
        Path app = start("ldap");
        List<String> members = new ArrayList<String>();
        // 1500 distinct member DNs in a fixed order, which the retrieval must return complete and
        // in the same order.
        for (int i = 0; i < 1500; i++)
            members.add("uid=u" + i + ",ou=people,dc=example,dc=test");
        Entry big = new Entry("cn=big,ou=groups,dc=example,dc=test");
        big.addAttribute("objectClass", "groupOfUniqueNames");
        big.addAttribute("uniqueMember", members);
        server.add(big);
        Application a = app("OpenLDAP - Direct");
        // Host, port and authorizationType are set directly on the Application, so connect() binds
        // anonymously without an app file.
        a.setAttribute("host", "127.0.0.1");
        a.setAttribute("port", String.valueOf(server.getListenPort()));
        a.setAttribute("authorizationType", "none");
        LDAPConnector c = new LDAPConnector(a);
        // connect() has to run before retrieveAttrValUsingRanger, which reads through the
        // connector's connection.
        c.connect();
        assertEquals(members, c.retrieveAttrValUsingRanger("cn=big,ou=groups,dc=example,dc=test", "uniqueMember"));
    }

    // Active Directory (ADLDAPConnector) on an AD-like tree

    static final String LENA = "cn=Lena Lund,cn=Users,dc=corp,dc=test";

    @Test
    void adTestIterateGetAndPartitions() throws Exception {
        Path app = start("ad");
        assertEquals("Test succeeded.\n", RunnerSupport.run(app, "test"));
        String marc = RunnerSupport.run(app, "get", "account", "cn=Marc Moss,cn=Users,dc=corp,dc=test");
        // memberOf values come back in the order stored on the entry.
        assertTrue(marc.contains("\"memberOf\":[\"cn=Staff,cn=Users,dc=corp,dc=test\",\"cn=Admins,cn=Users,dc=corp,dc=test\"]"), marc);
        String all = RunnerSupport.run(app, "iterate", "account");
        // The primary group is resolved to a DN in primaryGroupDN.
        assertTrue(all.contains("\"primaryGroupDN\":\"cn=Domain Users,cn=Users,dc=corp,dc=test\""), all);
        // Binary objectSid is rendered as an S- string, and the account flags are turned into
        // descriptive names.
        assertTrue(marc.contains("\"objectSid\":\"S-1-5-21-1000-2000-3000-1102\"") && marc.contains("\"accountFlags\":[\"Normal User Account\"]"), marc);
        String groups = RunnerSupport.run(app, "iterate", "group");
        assertEquals(3, groups.split("\n").length, groups);
        String parts = RunnerSupport.run(app, "partitions", "account");
        // nnovak sits in the Contractors OU partition and is reported as disabled.
        assertTrue(parts.contains("OU retrieved = dn:ou=Contractors,dc=corp,dc=test") && parts.contains("(nnovak) {\"IIQDisabled\":true"), parts);
    }

    @Test
    void adDiscoverDomainsThroughTheGlobalCatalog() throws Exception {
        Path app = start("ad");
        Path options = dir.resolve("discover.json");
        Files.write(options, ("{\"forestAdmin\": \"cn=admin,cn=Users,dc=corp,dc=test\", \"forestAdminPassword\": \"secret\", "
                + "\"forestGC\": \"127.0.0.1:" + server.getListenPort("gc") + "\"}").getBytes("UTF-8"));
        // Discovery finds exactly one domain, the directory's own base.
        assertEquals("forestDomain [dc=corp,dc=test]\n", RunnerSupport.run(app, "discover", options.toString()));
    }

    @Test
    void adAuthenticateRightWrongUnknown() throws Exception {
        Path app = start("ad");
        assertTrue(RunnerSupport.run(app, "authenticate", "llund", "llund-pw").startsWith("Authenticated: account " + LENA));
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "llund", "bad"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "authenticate", "nobody", "x"));
        // For AD an unknown login name is named in the error message.
        assertTrue(e.getMessage().contains("nobody"), e.getMessage());
    }

    @Test
    void adDeltaByUsnChanged() throws Exception {
        Path app = start("ad");
        assertEquals(3, RunnerSupport.run(app, "iterate", "account").split("\n").length);
        String saved = new String(Files.readAllBytes(app), "UTF-8");
        // A full iteration saves the change marker for users as "21" in the app file.
        assertTrue(saved.contains("\"change_saved_for_users\": \"21\""), saved);
        // The change is made through a client connection, so the server updates the entry's change
        // tracking as for a real client.
        server.getConnection().modify("dn: " + LENA, "changetype: modify", "replace: displayName", "displayName: Lena Lund-Berg");
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(app, "iterate", "account");
            assertEquals(1, out.split("\n").length, out);
            assertTrue(out.startsWith("account " + LENA) && out.contains("Lena Lund-Berg"), out);
        } finally {
            System.clearProperty("delta");
        }
        // After the delta run the saved marker has moved to "22", so the next delta starts past
        // this change.
        assertTrue(new String(Files.readAllBytes(app), "UTF-8").contains("\"change_saved_for_users\": \"22\""));
    }

    @Test
    void adDeltaByDirSync() throws Exception {
        Path app = start("ad");
        // Switches the delta method by replacing the quoted "uSNChanged" value in the app file
        // with "dirSync".
        Files.write(app, new String(Files.readAllBytes(app), "UTF-8").replace("\"uSNChanged\"", "\"dirSync\"").getBytes("UTF-8"));
        assertEquals(3, RunnerSupport.run(app, "iterate", "account").split("\n").length);
        // In this mode the state is saved as users_cookie instead, and the expected value changes
        // after the delta run below.
        assertTrue(new String(Files.readAllBytes(app), "UTF-8").contains("\"users_cookie\": \"MjE=\""));
        server.getConnection().modify("dn: " + LENA, "changetype: modify", "replace: displayName", "displayName: Lena Lund-Berg");
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(app, "iterate", "account");
            assertEquals(1, out.split("\n").length, out);
            assertTrue(out.startsWith("account " + LENA) && out.contains("Lena Lund-Berg"), out);
        } finally {
            System.clearProperty("delta");
        }
        assertTrue(new String(Files.readAllBytes(app), "UTF-8").contains("\"users_cookie\": \"MjI=\""));
    }

    @Test
    void sidAndGuidFormatting() throws Exception {
        byte[] sid = {1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, (byte) 0xe8, 3, 0, 0, (byte) 0xd0, 7, 0, 0, (byte) 0xb8, 11, 0, 0, 77, 4, 0, 0};
        // Fixes the string form that SIDToString must produce for this byte array.
        assertEquals("S-1-5-21-1000-2000-3000-1101", LDAPConnector.SIDToString(sid));
        byte[] guid = {0x67, 0x45, 0x23, 0x01, (byte) 0xab, (byte) 0x89, (byte) 0xef, (byte) 0xcd,
                0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef};
        // The GUID is rendered in braces as lowercase hex groups; the method is an instance one,
        // so a connector is built from app().
        assertEquals("{01234567-89ab-cdef-0123-456789abcdef}", new LDAPConnector(app("OpenLDAP - Direct")).getObjectGUIDAsString(guid));
    }

    /**
     * Creates a bare Application of the given type with an empty attribute map, so tests can set
     * keys such as host and port on it without an app file.
     */
    static Application app(String type) {
        Application a = new Application();
        a.setType(type);
        a.setAttributes(new branobex.object.Attributes<String, Object>());
        return a;
    }
}
