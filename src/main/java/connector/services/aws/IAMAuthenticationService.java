/*
 * Creates IAM SDK clients and the credentials they sign with. The public entry points lead into
 * the two static build methods. credentials chooses static key credentials or, when the map names
 * a role, an STS assume-role provider that signs with the key. OrgAuthenticationService reuses
 * credentials for its own client. The region is us-east-1 when none is given.
 */
package connector.services.aws;

import java.util.Map;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;

/**
 * Builds the IAM client from an access key and secret (and a client configuration, region); with an
 * "AssumeRoleARN" in the credentials map it works with that role's temporary credentials from STS.
 * The system properties "aws.iam.endpoint" and "aws.sts.endpoint" point the clients at other URLs.
 */
public class IAMAuthenticationService {

    public AmazonIdentityManagement getAWSSDKClient(String accessKey, String secretKey) {
        return getAWSSDKClient(accessKey, secretKey, null);
    }

    /**
     * No region and no credentials map are passed, so this path never assumes a role. It lands in
     * us-east-1 unless aws.iam.endpoint is set.
     */
    public AmazonIdentityManagement getAWSSDKClient(String accessKey, String secretKey, ClientConfiguration config) {
        return build(accessKey, secretKey, config, null);
    }

    public AmazonIdentityManagement getAWSIAMClient(Map<String, Object> credentials) {
        // The map supplies accessKey, secretKey, and the optional clientConfig and region. The map
        // also goes to credentials, so its AssumeRoleARN entries apply. A value of another type
        // than the cast expects throws.
        return build(credentials((String) credentials.get("accessKey"), (String) credentials.get("secretKey"), credentials),
                     (ClientConfiguration) credentials.get("clientConfig"), (String) credentials.get("region"));
    }

    /** The key's credentials, or those of the role named by "AssumeRoleARN", assumed with them. */
    static AWSCredentialsProvider credentials(String accessKey, String secretKey, Map<String, Object> map) {
        AWSCredentialsProvider base = new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey));
        String role = map == null ? null : (String) map.get("AssumeRoleARN");
        if (role == null || role.isEmpty()) {
            return base;
        }
        // The STS client signs its AssumeRole call with the static key credentials. It is fixed to
        // us-east-1, or, when aws.sts.endpoint is set, to that URL with us-east-1 as the signing
        // region.
        AWSSecurityTokenServiceClientBuilder sts = AWSSecurityTokenServiceClientBuilder.standard().withCredentials(base);
        String endpoint = System.getProperty("aws.sts.endpoint");
        if (endpoint != null) {
            sts.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"));
        } else {
            sts.withRegion("us-east-1");
        }
        Object session = map.get("assumeRoleSessionName"), duration = map.get("assumeRoleDurationInSeconds");
        STSAssumeRoleSessionCredentialsProvider.Builder b = new STSAssumeRoleSessionCredentialsProvider.Builder(role,
            session == null || session.toString().isEmpty() ? "connector-session" : session.toString()).withStsClient(sts.build());
        // Only a positive Integer sets the session length. A Long, a String or zero is ignored,
        // and the SDK default applies.
        if (duration instanceof Integer && (Integer) duration > 0) {
            b.withRoleSessionDurationSeconds((Integer) duration);
        }
        return b.build();
    }

    static AmazonIdentityManagement build(String accessKey, String secretKey, ClientConfiguration config, String region) {
        return build(credentials(accessKey, secretKey, null), config, region);
    }

    static AmazonIdentityManagement build(AWSCredentialsProvider credentials, ClientConfiguration config, String region) {
        AmazonIdentityManagementClientBuilder b = AmazonIdentityManagementClientBuilder.standard().withCredentials(credentials);
        if (config != null) {
            b.withClientConfiguration(config);
        }
        String endpoint = System.getProperty("aws.iam.endpoint");
        if (endpoint != null) {
            // With the endpoint override, the region still serves as the signing region. For
            // example, region null with the endpoint set gives the override URL signed for
            // us-east-1.
            b.withEndpointConfiguration(new EndpointConfiguration(endpoint, region == null ? "us-east-1" : region));
        } else {
            b.withRegion(region == null ? "us-east-1" : region);
        }
        return b.build();
    }
}
