package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.SaasServer;

/** The connector that signs its own IAM queries, against the same IAM stand-in. */
class AWSConnectorTest {

    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    static final String DIR = "examples/aws-classic/";
    SaasServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = SaasSupport.start();
        // Built from the port the server actually got, so it has to be set after the server starts
        // and before any run.
        System.setProperty("aws.iam.endpoint", "http://127.0.0.1:" + server.getPort() + "/iam");
        // Silences the AWS SDK v1 deprecation announcement during the runs below.
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        // Each test gets its own app file, tied to this server.
        app = SaasSupport.copy(server, DIR + "app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
        // Cleared so that no later test inherits an endpoint that points at a server which has
        // stopped.
        System.clearProperty("aws.iam.endpoint");
    }

    @Test
    void testIterateAndRead() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        // Same app, but with the aws-secret attribute set to a different value, so every request
        // it signs fails verification on the server.
        Path wrongSecret = SaasSupport.app(server, DIR + "app.json", "aws-secret", "wrong-secret");
        Exception bad = assertThrows(Exception.class, () -> RunnerSupport.run(wrongSecret, "test"));
        assertTrue(bad.getMessage().contains("SignatureDoesNotMatch"), bad.getMessage());
        String accounts = RunnerSupport.run(app, "iterate", "account");
        // One line per account, so three lines means three accounts; split drops a trailing empty
        // piece, so a final newline adds no count.
        assertEquals(3, accounts.split("\n").length, accounts);
        assertTrue(accounts.contains("\"Groups\":[\"Developers\"]") && accounts.contains("\"Has Password\""), accounts);
        // Managed policies are reported by their full ARN.
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"ManagedPolicies\":[\"arn:aws:iam::aws:policy/ReadOnlyAccess\"]"));
        // the members listed after the group do not overwrite the group's own values
        assertTrue(RunnerSupport.run(app, "get", "group", "Developers").contains("\"Arn\":\"arn:aws:iam::123456789012:group/Developers\""));
        // An unknown account must fail with a message that names the missing id.
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "nobody"));
        assertTrue(e.getMessage().contains("nobody"), e.getMessage());
    }

    @Test
    void provisioning() throws Exception {
        // Provisioning output is pretty-printed (" : "), unlike the compact read output checked
        // elsewhere.
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-create.json").contains("\"Groups\" : [\"Auditors\"]"));
        RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "ada").contains("\"Groups\":[\"Auditors\"]"));
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        // ada's access key and signing certificate go inactive, her password and MFA device go
        String ada = RunnerSupport.run(app, "get", "account", "ada");
        // Disabling is checked twice: through the account's disabled flag and through the Inactive
        // status of its credentials.
        assertTrue(ada.contains("\"*disabled*\":true") && ada.contains("\"Status\":\"Inactive\""), ada);
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-enable.json").contains("Committed"));
        RunnerSupport.run(app, "provision", DIR + "plan-password.json");
        assertTrue(RunnerSupport.run(app, "get", "account", "alan").contains("\"Has Password\""));
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-group.json").contains("Committed"));
        // alan's signing certificate and MFA device go first, else IAM refuses the delete
        assertEquals(2, RunnerSupport.run(app, "provision", DIR + "plan-delete.json").split("Committed").length - 1);
        // After the delete plan, reading alan must fail.
        assertThrows(Exception.class, () -> RunnerSupport.run(app, "get", "account", "alan"));
    }
}
