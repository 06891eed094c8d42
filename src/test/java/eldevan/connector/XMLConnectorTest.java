package eldevan.connector;

import branobex.connector.RunnerSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import eldevan.connector.transport.FileTransport;

class XMLConnectorTest {

    static final String APP = "examples/xml/app.json";

    @Test
    void testValidatesTheFilesAgainstTheSchema() throws Exception {
        assertEquals("Test succeeded.\n", RunnerSupport.run(APP, "test"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(APP, "directory.xml", "none.xml"), "test"));
        assertTrue(e.getMessage().contains("File does not exist: examples/xml/none.xml"), e.getMessage());
        File bad = File.createTempFile("bad", ".xml");
        Files.write(bad.toPath(), "<directory><user><name>x</name></user></directory>".getBytes());
        e = assertThrows(Exception.class, () -> RunnerSupport.run(RunnerSupport.copy(APP, "examples/xml/directory.xml", bad.getPath()), "iterate", "account"));
        assertTrue(e.getMessage().contains("Invalid content was found starting with element 'name'"), e.getMessage());
    }

    @Test
    void iterateAccountsAndGroups() throws Exception {
        String accounts = RunnerSupport.run(APP, "iterate", "account");
        assertTrue(accounts.contains("\"id\":\"u1001\",\"memberOf\":[\"admins\",\"dev\"]") && accounts.contains("\"Password\":\"analytical\""), accounts);
        assertEquals(2, accounts.split("\n").length, accounts);
        String groups = RunnerSupport.run(APP, "iterate", "group");
        assertTrue(groups.contains("\"name\":\"admins\"") && groups.contains("\"description\":\"Developers\"") && groups.split("\n").length == 2, groups);
    }

    @Test
    void getAndAuthenticateFindNothing() throws Exception {
        // read() returns null in this connector, so every id is unknown
        assertThrows(IllegalArgumentException.class, () -> RunnerSupport.run(APP, "get", "account", "u1001"));
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(APP, "authenticate", "u1001", "analytical"));
        assertTrue(e.getMessage().contains("u1001"), e.getMessage());
    }

    @Test
    void provisionLeavesTheFileAsItIs() throws Exception {
        byte[] before = Files.readAllBytes(Paths.get("examples/xml/directory.xml"));
        String out = RunnerSupport.run(APP, "provision", "examples/xml/plan.json");
        assertTrue(out.startsWith("result Create u1003: {status:\"Committed\"}\nresult Update u1002: {}\nresult Delete u1001: {}"), out);
        assertEquals(new String(before), new String(Files.readAllBytes(Paths.get("examples/xml/directory.xml"))));
    }

    @Test
    void transports() throws Exception {
        File copy = File.createTempFile("copy", ".xml");
        FileTransport local = new FileTransport(null);
        assertTrue(local.connect(null));
        assertEquals(Files.size(Paths.get("examples/xml/directory.xml")), local.downloadFile("examples/xml/directory.xml", copy.getPath()).length());
        // remote paths: after a failed download the connector deletes the local copies it named
        String remote = new String(Files.readAllBytes(Paths.get(APP))).replace("examples/xml/", "/srv/export/").replace("\"filetransport\": \"local\"",
            "\"filetransport\": \"ftp\", \"host\": \"127.0.0.1\", \"transportUser\": \"u\", \"port\": \"2121\"");
        java.nio.file.Path app = Files.createTempFile("app", ".json");
        Files.write(app, remote.getBytes());
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("Test Connection failed. Error: "), e.getMessage());
    }
}
