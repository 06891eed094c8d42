/*
 * Tests the XML connector, which reads and writes a directory XML file checked against an XSD and
 * fetches files through a local or FTP transport. Read-only tests use the example app. ownApp
 * gives other tests an app copy that points at a temporary copy of a separate test directory, so
 * provisioning can change it. After provisioning, dataFile finds that copy through the app's file
 * attribute and validates checks it against the example XSD before the results are read back. The
 * transport test uses FileTransport directly, then rewrites the app to FTP on an unused local port
 * to check how connection failures are reported.
 */
package eldevan.connector;

import branobex.connector.RunnerSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;

import eldevan.AuthenticationFailedException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.transport.FileTransport;

class XMLConnectorTest {

    static final String APP = "examples/xml/app.json";

    @Test
    void testValidatesTheFilesAgainstTheSchema() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        // A missing data file fails the test command with a message naming the full configured
        // path.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(APP, "directory.xml", "none.xml"), "test"));
        assertTrue(e.getMessage().contains("File does not exist: examples/xml/none.xml"), e.getMessage());
        File bad = File.createTempFile("bad", ".xml");
        // This user lacks the content the XSD requires before name, so validation rejects it where
        // name begins.
        Files.write(bad.toPath(), "<directory><user><name>x</name></user></directory>".getBytes());
        // Validation also runs on iterate, not only in the test command.
        e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(APP, "examples/xml/directory.xml", bad.getPath()), "iterate", "account"));
        assertTrue(e.getMessage().contains("Invalid content was found starting with element 'name'"), e.getMessage());
    }

    @Test
    void iterateAccountsAndGroups() throws Exception {
        String accounts = RunnerSupport.run(APP, "iterate", "account");
        // Group membership is a list, and the stored password is returned as an ordinary attribute
        // in iterate output.
        assertTrue(accounts.contains("\"id\":\"u1001\",\"memberOf\":[\"admins\",\"dev\"]") && accounts.contains("\"Password\":\"analytical\""), accounts);
        assertEquals(2, accounts.split("\n").length, accounts);
        String groups = RunnerSupport.run(APP, "iterate", "group");
        assertTrue(groups.contains("\"name\":\"admins\"") && groups.contains("\"description\":\"Developers\"") && groups.split("\n").length == 2, groups);
    }

    /** An app on a copy of the test directory (x201-x203, groups ops and audit). */
    static java.nio.file.Path ownApp() throws Exception {
        File data = File.createTempFile("directory", ".xml");
        // The test resources hold a separate directory, so these tests do not depend on the
        // example file's contents.
        Files.copy(Paths.get("src/test/resources/xml/directory.xml"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return RunnerSupport.copy(APP, "examples/xml/directory.xml", data.getPath());
    }

    static String dataFile(java.nio.file.Path app) throws Exception {
        // Reads the data path back from the app copy's attributes, which after ownApp is the
        // temporary file.
        return new org.json.JSONObject(new String(Files.readAllBytes(app))).getJSONObject("attributes").getString("file");
    }

    /** The changed file still validates against the example's XSD. */
    static void validates(java.nio.file.Path app) throws Exception {
        // Validates the provisioned file with the JDK's W3C XML Schema support, independent of the
        // connector.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File("examples/xml/directory.xsd"))
            .newValidator().validate(new StreamSource(new File(dataFile(app))));
    }

    @Test
    void getFindsAnyAccountOrGroupOfTheFile() throws Exception {
        java.nio.file.Path app = ownApp();
        // Get prints a single line in this exact attribute order.
        assertEquals("account {\"name\":\"Sofia Kovalevskaya\",\"email\":\"sofia@example.test\",\"id\":\"x203\"}\n", RunnerSupport.run(app, "get", "account", "x203"));
        assertTrue(RunnerSupport.run(app, "get", "account", "x202").contains("\"memberOf\":[\"ops\",\"audit\"]"));
        assertEquals("group {\"name\":\"audit\"}\n", RunnerSupport.run(app, "get", "group", "audit"));
        // Looking up an account ID as a group throws, because accounts and groups are searched
        // separately.
        Exception e = assertThrows(IllegalArgumentException.class, () -> RunnerSupport.run(app, "get", "group", "x201"));
        assertEquals("group x201 was not found.", e.getMessage());
    }

    @Test
    void authenticateChecksTheStoredPassword() throws Exception {
        java.nio.file.Path app = ownApp();
        // Success prints Authenticated followed by the account line.
        assertTrue(RunnerSupport.run(app, "authenticate", "x201", "orbits-201").startsWith("Authenticated: account {\"name\":\"Mary Somerville\""));
        assertThrows(AuthenticationFailedException.class, () -> RunnerSupport.run(app, "authenticate", "x201", "orbits-202"));
        // An empty password is rejected with the authentication error, like a wrong password.
        assertThrows(AuthenticationFailedException.class, () -> RunnerSupport.run(app, "authenticate", "x202", ""));
        // An unknown ID gives ObjectNotFoundException, not an authentication failure, so the two
        // cases stay distinct.
        assertThrows(ObjectNotFoundException.class, () -> RunnerSupport.run(app, "authenticate", "x299", "orbits-201"));
    }

    @Test
    void provisionAccountsWritesTheFile() throws Exception {
        java.nio.file.Path app = ownApp();
        String out = RunnerSupport.run(app, "provision", "src/test/resources/xml/plan-accounts.json");
        // A failed create of an existing ID is reported with its exception class, while the
        // requests before it commit.
        assertTrue(out.contains("result Create x204: {status:\"Committed\"}\nresult Update x202: {status:\"Committed\"}\nresult Delete x203: {status:\"Committed\"}\n"
            + "result Create x201: {status:\"Failed\",messages:[\"eldevan.ObjectAlreadyExistsException"), out);
        // An update of an unknown ID fails with a not-found exception instead of creating the
        // account.
        assertTrue(out.contains("result Update x299: {status:\"Failed\",messages:[\"eldevan.ObjectNotFoundException"), out);
        // The provisioned file must still pass the schema.
        validates(app);
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertTrue(accounts.contains("{\"name\":\"Emmy Noether\",\"id\":\"x202\",\"memberOf\":[\"audit\",\"dev\"],\"email\":\"emmy@example.test\"}")
                   && accounts.contains("\"id\":\"x201\"") && !accounts.contains("x203") && accounts.split("\n").length == 3, accounts);
        // The created account can authenticate with its planned password and has its planned
        // group.
        assertTrue(RunnerSupport.run(app, "authenticate", "x204", "engine-204").contains("\"memberOf\":[\"audit\"]"));
    }

    @Test
    void provisionGroupsWritesTheFile() throws Exception {
        java.nio.file.Path app = ownApp();
        // All three group requests commit, and exactly these three result lines are printed.
        assertEquals("result Create dev: {status:\"Committed\"}\nresult Update audit: {status:\"Committed\"}\nresult Delete ops: {status:\"Committed\"}\n",
                     RunnerSupport.run(app, "provision", "src/test/resources/xml/plan-groups.json"));
        validates(app);
        // After ops is deleted, the groups print audit before dev with their descriptions.
        assertEquals("group {\"name\":\"audit\",\"description\":\"Auditors\"}\ngroup {\"name\":\"dev\",\"description\":\"Developers\"}\n",
                     RunnerSupport.run(app, "iterate", "group"));
    }

    @Test
    void transports() throws Exception {
        File copy = File.createTempFile("copy", ".xml");
        // The local transport connects with a null argument and copies the file unchanged, which
        // the byte size comparison checks.
        FileTransport local = new FileTransport(null);
        assertTrue(local.connect(null));
        assertEquals(Files.size(Paths.get("examples/xml/directory.xml")), local.downloadFile("examples/xml/directory.xml", copy.getPath()).length());
        // ftp to files that are also on this machine: a failed download leaves them in place
        java.nio.file.Path dir = Files.createTempDirectory("remote");
        Files.copy(Paths.get("examples/xml/directory.xml"), dir.resolve("directory.xml"));
        Files.copy(Paths.get("examples/xml/directory.xsd"), dir.resolve("directory.xsd"));
        // Points the app at the temporary copies and switches the transport to FTP on a local port
        // where nothing should be listening.
        String remote = new String(Files.readAllBytes(Paths.get(APP))).replace("examples/xml/", dir + "/").replace("\"filetransport\": \"local\"",
            "\"filetransport\": \"ftp\", \"host\": \"127.0.0.1\", \"transportUser\": \"u\", \"port\": \"" + freePort() + "\"");
        java.nio.file.Path app = Files.createTempFile("app", ".json");
        Files.write(app, remote.getBytes());
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "iterate", "account"));
        // Iterate surfaces the failed connection with the Test Connection failed prefix.
        assertTrue(e.getMessage().contains("Test Connection failed. Error: "), e.getMessage());
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "test"));
        // Provisioning does not throw but reports a Failed result carrying the ConnectorException
        // text.
        assertTrue(RunnerSupport.run(app, "provision", "examples/xml/plan.json").contains("{status:\"Failed\",messages:[\"eldevan.ConnectorException: Provisioning failed. Error: "));
        // Both files are still there after the failed runs.
        assertTrue(Files.exists(dir.resolve("directory.xml")) && Files.exists(dir.resolve("directory.xsd")));
    }

    static int freePort() throws Exception {
        // Binding port 0 gets a port from the OS, and try-with-resources closes the socket, so the
        // returned port normally has no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void testWithoutTheValidationSetting() throws Exception {
        // With the xmlValidation setting removed, the test command still succeeds.
        assertEquals("Test succeeded.\n", RunnerSupport.run(RunnerSupport.copy(APP, "\"xmlValidation\": \"true\",", ""), "test"));
    }
}
