package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FtpServer;
import standin.ScpServer;

/** DelimitedFile (host transports) and XML (eldevan transports) apps reading their files over FTP and SCP. */
class FileTransportTest {

    /**
     * Relative to the working directory; the app files sit here and the served data sits in its
     * "files" subfolder.
     */
    static final String DIR = "examples/filetransport/";
    static FtpServer ftp;
    static ScpServer scp;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets each server pick a free port, and getPort later yields the real one that
        // replaces the example's fixed port. The servers are started once for the whole class, so
        // no test may change the files they serve.
        ftp = new FtpServer(0, "hrfeed", "feed-secret", new File(DIR + "files"));
        scp = new ScpServer(0, "hrfeed", "feed-secret", DIR + "files");
    }

    @AfterAll
    static void stop() throws Exception {
        ftp.stop();
        scp.stop();
    }

    /** Reads accounts through the app, then checks that a wrong password fails with the transport's error. */
    static String iterate(String app, String port, int actual, String refused) throws Exception {
        // The ports are quoted so the replacement hits only the JSON string value and no other
        // digits. The bad copy is made from the already ported copy, so both runs reach the same
        // server and differ only in the password.
        Path copy = RunnerSupport.copy(DIR + app, "\"" + port + "\"", "\"" + actual + "\"");
        Path bad = RunnerSupport.copy(copy.toString(), "feed-secret", "wrong");
        // The refused run comes first, so a transport that ignored the password would fail here
        // before any output is checked.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "iterate", "account"));
        assertTrue(e.getMessage().contains(refused), e.getMessage());
        return RunnerSupport.run(copy, "iterate", "account");
    }

    @Test
    void delimitedOverFtp() throws Exception {
        // 2121 is the example's FTP port; 530 is the FTP reply code for a refused login.
        String out = iterate("delimited-ftp.json", "2121", ftp.getPort(), "530 Authentication failed");
        // Expects exactly three output lines from the served file.
        assertEquals(3, out.split("\n").length, out);
        assertTrue(out.startsWith("account f2001 (Barbara Liskov)") && out.contains("\"groups\":[\"ftpusers\",\"staff\"]"), out);
    }

    @Test
    void delimitedOverScp() throws Exception {
        // For SCP the example port is 2224, and the refusal surfaces as the SSH client's "Auth
        // fail" message.
        String out = iterate("delimited-scp.json", "2224", scp.getPort(), "Auth fail");
        assertEquals(3, out.split("\n").length, out);
        assertTrue(out.contains("account f2003 (Frances Allen)") && out.contains("\"department\":\"Compilers\""), out);
    }

    @Test
    void xmlOverFtp() throws Exception {
        String out = iterate("xml-ftp.json", "2121", ftp.getPort(), "530 Authentication failed");
        assertEquals(3, out.split("\n").length, out);
        assertTrue(out.contains("\"id\":\"x3002\",\"memberOf\":[\"fortran\",\"pascal\"]"), out);
    }

    @Test
    void xmlOverScp() throws Exception {
        String out = iterate("xml-scp.json", "2224", scp.getPort(), "Auth fail");
        assertEquals(3, out.split("\n").length, out);
        assertTrue(out.contains("\"name\":\"Niklaus Wirth\",\"id\":\"x3001\""), out);
    }

    @Test
    void xmlOverScpRefusesAHostKeyNotInTheKnownHostsFile() throws Exception {
        // The port string is replaced by the real port plus an extra knownHosts property that
        // names a freshly created, empty file. The server's host key then matches no entry, so the
        // connection must be rejected.
        Path app = RunnerSupport.copy(DIR + "xml-scp.json", "\"2224\"", "\"" + scp.getPort() + "\", \"knownHosts\": \""
                                      + java.nio.file.Files.createTempFile("known_hosts", "") + "\"");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("reject HostKey"), e.getMessage());
    }

    @Test
    void xmlChangesAreSentBackOverFtpAndScp() throws Exception {
        Path plan = java.nio.file.Files.createTempFile("plan", ".json");
        // The plan creates x3004 with a name and deletes x3003, so one run covers both adding and
        // removing an entry in the uploaded file.
        java.nio.file.Files.write(plan, ("{\"accountRequests\": [{\"op\": \"Create\", \"nativeIdentity\": \"x3004\", \"attributes\": ["
            + "{\"name\": \"name\", \"op\": \"Set\", \"value\": \"Grace Murray\"}]}, {\"op\": \"Delete\", \"nativeIdentity\": \"x3003\"}]}").getBytes());
        for (String transport : new String[] {"ftp", "scp"}) {
            // Each transport gets a private folder holding copies of the XML file and its schema,
            // so the shared servers' data is never modified.
            Path folder = java.nio.file.Files.createTempDirectory(transport);
            for (String name : new String[] {"directory.xml", "directory.xsd"}) {
                java.nio.file.Files.copy(Path.of(DIR + "files", name), folder.resolve(name));
            }
            // Exactly one of the two servers is started in each pass; the other stays null, and
            // the finally block relies on that.
            FtpServer ownFtp = transport.equals("ftp") ? new FtpServer(0, "hrfeed", "feed-secret", folder.toFile()) : null;
            ScpServer ownScp = ownFtp == null ? new ScpServer(0, "hrfeed", "feed-secret", folder.toString()) : null;
            try {
                Path app = transport.equals("ftp") ? RunnerSupport.copy(DIR + "xml-ftp.json", "\"2121\"", "\"" + ownFtp.getPort() + "\"")
                                                   : RunnerSupport.copy(DIR + "xml-scp.json", "\"2224\"", "\"" + ownScp.getPort() + "\"");
                // The whole output is compared exactly, so the results must come back in plan
                // order, one line per request.
                assertEquals("result Create x3004: {status:\"Committed\"}\nresult Delete x3003: {status:\"Committed\"}\n",
                             RunnerSupport.run(app, "provision", plan.toString()));
                // The file is read straight from disk to prove the change was actually sent back
                // over the transport, not merely reported.
                String file = java.nio.file.Files.readString(folder.resolve("directory.xml"));
                assertTrue(file.contains("Grace Murray") && !file.contains("x3003"), file);
            } finally {
                // Stops whichever server this pass started, even when an assertion fails, so its
                // port and thread are released before the next pass.
                if (ownFtp != null) ownFtp.stop(); else ownScp.stop();
            }
        }
    }
}
