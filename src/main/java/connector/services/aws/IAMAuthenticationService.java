package connector.services.aws;

import java.util.Map;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;

/**
 * Builds the IAM client from an access key and secret (and a client configuration, region). The
 * system property "aws.iam.endpoint" points the client at another URL.
 */
public class IAMAuthenticationService {

    public AmazonIdentityManagement getAWSSDKClient(String accessKey, String secretKey) {
        return getAWSSDKClient(accessKey, secretKey, null);
    }

    public AmazonIdentityManagement getAWSSDKClient(String accessKey, String secretKey, ClientConfiguration config) {
        return build(accessKey, secretKey, config, null);
    }

    public AmazonIdentityManagement getAWSIAMClient(Map<String, Object> credentials) {
        return build((String) credentials.get("accessKey"), (String) credentials.get("secretKey"),
                     (ClientConfiguration) credentials.get("clientConfig"), (String) credentials.get("region"));
    }

    static AmazonIdentityManagement build(String accessKey, String secretKey, ClientConfiguration config, String region) {
        AmazonIdentityManagementClientBuilder b = AmazonIdentityManagementClientBuilder.standard()
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
        if (config != null) {
            b.withClientConfiguration(config);
        }
        String endpoint = System.getProperty("aws.iam.endpoint");
        if (endpoint != null) {
            b.withEndpointConfiguration(new EndpointConfiguration(endpoint, region == null ? "us-east-1" : region));
        } else {
            b.withRegion(region == null ? "us-east-1" : region);
        }
        return b.build();
    }
}
