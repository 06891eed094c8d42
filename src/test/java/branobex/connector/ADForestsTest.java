package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import branobex.launch.LdapServer;

/** ADLDAPConnector on two forests (examples/ad/forest-*.ldif): corp.test with child domain emea, and other.test. */
class ADForestsTest {

    static final String ADA = "cn=Ada Alm,cn=Users,dc=corp,dc=test";
    static final String CLEO = "cn=Cleo Cruz,cn=Users,dc=emea,dc=corp,dc=test";
    static final String DAN = "cn=Dan Dahl,cn=Users,dc=emea,dc=corp,dc=test";
    static final String STAFF = "cn=Staff,cn=Users,dc=corp,dc=test", TRAVEL = "cn=Travel,cn=Users,dc=corp,dc=test";
    static final String SALES = "cn=Sales,cn=Users,dc=emea,dc=corp,dc=test", PROJECTS = "cn=Projects,cn=Users,dc=emea,dc=corp,dc=test";
    static final String PARTNERS = "cn=Partners,cn=Users,dc=other,dc=test";

    @TempDir
    Path dir;
    InMemoryDirectoryServer corp, other;

    @BeforeEach
    void start() throws Exception {
        corp = LdapServer.start("examples/ad/forest-corp.ldif", 0, 0);
        other = LdapServer.start("examples/ad/forest-other.ldif", 0, 0);
    }

    @AfterEach
    void stop() {
        corp.shutDown(true);
        other.shutDown(true);
    }

    /** A copy of examples/ad/NAME pointing at the two in-process forests. */
    Path app(String name) throws Exception {
        Path app = dir.resolve(name);
        String json = new String(Files.readAllBytes(Paths.get("examples/ad", name)), "UTF-8")
                .replace("10395", String.valueOf(corp.getListenPort("ldap"))).replace("13269", String.valueOf(corp.getListenPort("gc")))
                .replace("10396", String.valueOf(other.getListenPort("ldap"))).replace("13270", String.valueOf(other.getListenPort("gc")));
        Files.write(app, json.getBytes("UTF-8"));
        return app;
    }

    /** The memberOf list printed for the account. */
    static String memberOf(String out, String dn) {
        String line = out.substring(out.indexOf("account " + dn + " "));
        line = line.substring(0, line.indexOf('\n'));
        return line.substring(line.indexOf("\"memberOf\":"));
    }

    /** Local, cross-domain and foreign memberships of each user. */
    static void assertMemberships(String out) {
        assertTrue(memberOf(out, ADA).contains(STAFF) && memberOf(out, ADA).contains(PROJECTS), out);
        String cleo = memberOf(out, CLEO);
        assertTrue(cleo.contains(SALES) && cleo.contains(TRAVEL) && cleo.contains(PARTNERS), cleo);
        assertEquals("\"memberOf\":[\"" + SALES + "\"]}", memberOf(out, DAN));
    }

    @Test
    void iterateAndPartitionsWithDomainSettings() throws Exception {
        Path app = app("app-forests.json");
        String all = RunnerSupport.run(app, "iterate", "account");
        assertEquals(7, all.split("\n").length, all);
        assertMemberships(all);
        String parts = RunnerSupport.run(app, "partitions", "account");
        assertTrue(parts.contains("OU retrieved = dn:cn=Users,dc=emea,dc=corp,dc=test"), parts);
        assertMemberships(parts);
    }

    /**
     * With enableCache the memberships are preloaded into the membership cache (groups by default,
     * foreign members by SID) and account building reads them there: a direct member value that only
     * the preload of other.test sees reaches Bo. A second aggregation in the process finds the cache
     * destroyed, and partitions read the same cache.
     */
    @Test
    void iterateTwiceAndPartitionsWithTheMembershipCache() throws Exception {
        Entry guests = new Entry("cn=Guests,cn=Users,dc=other,dc=test");
        guests.addAttribute("objectClass", "group");
        guests.addAttribute("member", "cn=Bo Berg,cn=Users,dc=corp,dc=test");
        other.add(guests);
        Path app = app("app-forests-cache.json");
        for (String command : new String[] { "iterate", "iterate", "partitions" }) {
            String out = RunnerSupport.run(app, command, "account");
            assertMemberships(out);
            assertTrue(memberOf(out, "cn=Bo Berg,cn=Users,dc=corp,dc=test").contains("cn=Guests,cn=Users,dc=other,dc=test"), out);
        }
    }

    /** A cross-domain membership change: Dan added to corp's Travel, read by DirSync's incremental values. */
    @Test
    void deltaAfterCrossDomainMembershipChange() throws Exception {
        Path plain = app("app-forests.json"), cached = app("app-forests-cache.json");
        RunnerSupport.run(plain, "iterate", "account");
        RunnerSupport.run(cached, "partitions", "account");
        corp.getConnection().modify("dn: " + TRAVEL, "changetype: modify", "add: member", "member: " + DAN);
        System.setProperty("delta", "true");
        try {
            String out = RunnerSupport.run(plain, "iterate", "account");
            assertEquals("object " + DAN + " {\"memberOf\":[\"" + TRAVEL + "\"]}\n", out);
            out = RunnerSupport.run(cached, "partitions", "account");
            // The cached change comes from a membership partition (its key is the DN in lower case).
            assertTrue(out.contains("partition Membership Aggregation:0\nobject " + DAN.toLowerCase() + " {\"memberOf\":[\"" + TRAVEL + "\"]}\n"), out);
            // Only the change: each domain's cookie was saved by the full run (the fetch tasks run in parallel).
            assertEquals(1, out.split("\nobject ", -1).length - 1, out);
        } finally {
            System.clearProperty("delta");
        }
    }
}
