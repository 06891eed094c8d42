/*
 * Exercises the AWS connector against a local HTTP server that answers IAM, Organizations and STS
 * requests. Each test starts a new server, points the three SDK endpoint system properties at its
 * port and copies examples/aws/app.json for it. The tests drive the runner's test, iterate, get
 * and provision commands and check the printed JSON. Variants built by SaasSupport.app, with a
 * replaced key, secret or role name, check the error the service reports. The last test calls the
 * policy parser directly and needs no server.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.Permission;
import eldevan.connector.aws.AWSPolicyPermissionParser;
import standin.SaasServer;

class AWSConnectorSDKTest {

    static final String DIR = "examples/aws/";
    static final String ADA = "arn:aws:iam::123456789012:user/ada";
    SaasServer server;
    Path app;

    @BeforeEach
    void start() throws Exception {
        server = SaasSupport.start();
        // Each service is reached under its own path on the same port, so one server answers all
        // three clients.
        System.setProperty("aws.iam.endpoint", "http://127.0.0.1:" + server.getPort() + "/iam");
        System.setProperty("aws.org.endpoint", "http://127.0.0.1:" + server.getPort() + "/org");
        System.setProperty("aws.sts.endpoint", "http://127.0.0.1:" + server.getPort() + "/sts");
        // Keeps the AWS SDK for Java v1 deprecation announcement out of the test output.
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        app = SaasSupport.copy(server, DIR + "app.json");
    }

    @AfterEach
    void stop() {
        server.stop();
        // The endpoints are cleared after each test, so nothing later in the JVM reaches the
        // stopped server's port.
        System.clearProperty("aws.iam.endpoint");
        System.clearProperty("aws.org.endpoint");
        System.clearProperty("aws.sts.endpoint");
    }

    String get(String type, String id) throws Exception {
        return RunnerSupport.run(app, "get", type, id);
    }

    @Test
    void testAndPagedIterate() throws Exception {
        assertTrue(RunnerSupport.run(app, "test").startsWith("Test succeeded."));
        // page size 2 over 3 users: the Marker is followed
        String accounts = RunnerSupport.run(app, "iterate", "account");
        assertEquals(3, accounts.split("\n").length, accounts);
        // Inline policies are identified by the user's ARN followed by ":InlinePolicy:" and the
        // policy name.
        assertTrue(accounts.contains("\"InlinePolicies\":[\"arn:aws:iam::123456789012:user/alan:InlinePolicy:DenyDelete\"]"), accounts);
        assertTrue(accounts.contains("\"Groups\":[\"arn:aws:iam::123456789012:group/Developers\"]"), accounts);
        assertTrue(RunnerSupport.run(app, "iterate", "group").contains("\"AWSManagedPolicies\":[\"arn:aws:iam::aws:policy/ReadOnlyAccess\"]"));
        assertTrue(RunnerSupport.run(app, "iterate", "Role").contains("\"RoleName\":\"Deploy\""));
        String aws = RunnerSupport.run(app, "iterate", "AWSManagedPolicy");
        // Iterating AWSManagedPolicy lists only AWS-managed policies, so the customer policy
        // S3Reader must not appear.
        assertTrue(aws.contains("ReadOnlyAccess") && !aws.contains("S3Reader"), aws);
        // Inline policy statements become rights strings of effect and action, e.g.
        // deny:s3:Delete*.
        assertTrue(RunnerSupport.run(app, "iterate", "InlinePolicy").contains("\"rights\":\"deny:s3:Delete*\""));
    }

    @Test
    void readAndErrors() throws Exception {
        assertTrue(get("account", ADA).contains("\"ConsoleAccess\":\"Enabled\""));
        // A get for an unknown user throws, and the message names the user that was asked for.
        Exception e = assertThrows(Exception.class, () -> get("account", "arn:aws:iam::123456789012:user/nobody"));
        assertTrue(e.getMessage().contains("nobody"), e.getMessage());
        // Replacing the access key makes the service reject the caller with InvalidClientTokenId,
        // while replacing only the secret leaves the key valid and fails with
        // SignatureDoesNotMatch instead.
        Path bad = SaasSupport.app(server, DIR + "app.json", "AKIASTANDIN", "AKIAWRONG");
        e = assertThrows(Exception.class, () -> RunnerSupport.run(bad, "test"));
        assertTrue(e.getMessage().contains("InvalidClientTokenId"), e.getMessage());
        Path wrongSecret = SaasSupport.app(server, DIR + "app.json", "aws-secret", "wrong-secret");
        e = assertThrows(Exception.class, () -> RunnerSupport.run(wrongSecret, "test"));
        assertTrue(e.getMessage().contains("SignatureDoesNotMatch"), e.getMessage());
    }

    @Test
    void createAndUpdate() throws Exception {
        String out = RunnerSupport.run(app, "provision", DIR + "plan-create.json");
        // Provisioning output prints its JSON with spaces around the colon, unlike the compact
        // JSON of get and iterate, so the expected strings differ in spacing.
        assertTrue(out.contains("\"Groups\" : [\"arn:aws:iam::123456789012:group/Auditors\"]") && out.contains("\"ConsoleAccess\" : \"Enabled\""), out);
        RunnerSupport.run(app, "provision", DIR + "plan-modify.json");
        String ada = get("account", ADA);
        // The modify plan swaps S3Reader for ReadOnlyAccess and Developers for Auditors; both the
        // additions and the removals are checked.
        assertTrue(ada.contains("\"AWSManagedPolicies\":[\"arn:aws:iam::aws:policy/ReadOnlyAccess\"]") && !ada.contains("S3Reader")
                   && ada.contains("group/Auditors") && !ada.contains("group/Developers"), ada);
        out = RunnerSupport.run(app, "provision", DIR + "plan-group.json");
        assertTrue(out.contains("\"GroupName\" : \"Research\"") && out.contains("policy/S3Reader"), out);
        out = RunnerSupport.run(app, "provision", DIR + "plan-policy.json");
        assertTrue(out.contains("\"PolicyName\" : \"EC2Reader\"") && !out.contains("Failed"), out);
    }

    /**
     * Two group requests in one plan add different policies. Auditors must end up with only its
     * own policy, so nothing from the Developers request may carry over to the next request.
     */
    @Test
    void groupUpdatesInOnePlanKeepTheirOwnPolicies() throws Exception {
        Path plan = Files.createTempFile("plan", ".json");
        Files.write(plan, ("{\"objectRequests\": [{\"type\": \"group\", \"nativeIdentity\": \"arn:aws:iam::123456789012:group/Developers\", \"attributes\": "
            + "[{\"name\": \"CustomerManagedPolicies\", \"op\": \"Add\", \"value\": [\"arn:aws:iam::123456789012:policy/S3Reader\"]}]}, "
            + "{\"type\": \"group\", \"nativeIdentity\": \"arn:aws:iam::123456789012:group/Auditors\", \"attributes\": "
            + "[{\"name\": \"AWSManagedPolicies\", \"op\": \"Add\", \"value\": [\"arn:aws:iam::aws:policy/ReadOnlyAccess\"]}]}]}").getBytes("UTF-8"));
        RunnerSupport.run(app, "provision", plan.toString());
        String auditors = get("group", "arn:aws:iam::123456789012:group/Auditors");
        assertTrue(auditors.contains("policy/ReadOnlyAccess") && !auditors.contains("S3Reader"), auditors);
    }

    @Test
    void disableEnablePasswordDelete() throws Exception {
        RunnerSupport.run(app, "provision", DIR + "plan-disable.json");
        String ada = get("account", ADA);
        // the access key, SSH public key and service-specific credential are set inactive
        assertTrue(ada.contains("\"ConsoleAccess\":\"Disabled\"") && ada.split("\"Status\":\"Inactive\"").length == 4, ada);
        assertTrue(RunnerSupport.run(app, "provision", DIR + "plan-enable.json").contains("Committed"));
        RunnerSupport.run(app, "provision", DIR + "plan-password.json");
        assertTrue(get("account", "arn:aws:iam::123456789012:user/alan").contains("\"ConsoleAccess\":\"Enabled\""));
        // alan's signing certificate and MFA device go first, else IAM refuses the delete
        assertEquals(2, RunnerSupport.run(app, "provision", DIR + "plan-delete.json").split("Committed").length - 1);
        assertThrows(Exception.class, () -> get("account", "arn:aws:iam::123456789012:user/alan"));
        assertThrows(Exception.class, () -> get("group", "arn:aws:iam::123456789012:group/Developers"));
    }

    @Test
    void organizationTypesThroughAnAssumedRole() throws Exception {
        // app-org.json reads the Organizations types and the accounts through an assumed role, and
        // the test command must pass with it too.
        Path org = SaasSupport.copy(server, DIR + "app-org.json");
        assertTrue(RunnerSupport.run(org, "test").startsWith("Test succeeded."));
        String accounts = RunnerSupport.run(org, "iterate", "AWSAccount");
        assertTrue(accounts.contains("\"OrganizationUnit\":\"arn:aws:organizations::123456789012:ou/o-exampleorg1/ou-ab12-eng\"")
                   && accounts.contains("root/o-exampleorg1/r-ab12"), accounts);
        assertTrue(RunnerSupport.run(org, "iterate", "SCP").contains("\"SCPName\":\"DenyLeave\""));
        String ous = RunnerSupport.run(org, "iterate", "OrganizationUnit");
        assertTrue(ous.contains("\"OUName\":\"Engineering\"") && ous.contains("service_control_policy/p-deny1"), ous);
        assertEquals(3, RunnerSupport.run(org, "iterate", "account").split("\n").length);
        // Replacing the role name "Deploy" with "Nobody" makes assuming the role fail, and either
        // an AccessDenied message or the sts:AssumeRole action is accepted as the reported cause.
        Path badRole = SaasSupport.app(server, DIR + "app-org.json", "\"Deploy\"", "\"Nobody\"");
        Exception e = assertThrows(Exception.class, () -> RunnerSupport.run(badRole, "iterate", "SCP"));
        assertTrue(e.getMessage().contains("AccessDenied") || e.getMessage().contains("sts:AssumeRole"), e.getMessage());
    }

    @Test
    void policyPermissionParsing() throws Exception {
        // Three statements give four permissions: the first Allow statement has two actions and
        // yields entries 0 and 1, the Deny statement is entry 2 and the Principal statement is
        // entry 3.
        List<Permission> perms = new AWSPolicyPermissionParser("{\"Version\":\"2012-10-17\",\"Statement\":["
            + "{\"Effect\":\"Allow\",\"Action\":[\"s3:GetObject\",\"s3:ListBucket\"],\"Resource\":\"arn:aws:s3:::docs\"},"
            + "{\"Effect\":\"Deny\",\"Action\":\"iam:*\",\"Resource\":\"*\",\"Condition\":{\"Bool\":{\"aws:SecureTransport\":\"false\"}}},"
            + "{\"Effect\":\"Allow\",\"Principal\":{\"AWS\":\"arn:aws:iam::123456789012:root\"},\"Action\":\"sts:AssumeRole\"}]}").getAll();
        assertEquals(4, perms.size());
        assertEquals("arn:aws:s3:::docs", perms.get(0).getTarget());
        assertEquals("allow:s3:GetObject", perms.get(0).getRights());
        assertEquals("deny:iam:*", perms.get(2).getRights());
        // A statement with a Condition block is marked with an annotation instead of being
        // evaluated.
        assertEquals("Has dynamic conditions", perms.get(2).getAnnotation());
        // A statement with a Principal and no Resource takes as its target the principal's type
        // and value joined by "/".
        assertEquals("AWS/arn:aws:iam::123456789012:root", perms.get(3).getTarget());
        // Text that is not JSON is rejected when the parser is constructed, before getAll is
        // called.
        assertThrows(IllegalArgumentException.class, () -> new AWSPolicyPermissionParser("not json"));
    }
}
