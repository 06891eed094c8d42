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
}
