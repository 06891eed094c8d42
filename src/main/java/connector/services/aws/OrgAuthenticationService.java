/*
 * Builds an AWS Organizations client with the same credential rules as the IAM client, so an
 * AssumeRoleARN in the map makes it act as that role.
 */
package connector.services.aws;

import java.util.Map;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.AWSOrganizationsClientBuilder;

/** Builds the Organizations client from the credentials map (see IAMAuthenticationService); the system property "aws.org.endpoint" names another URL. */
public class OrgAuthenticationService {

    public AWSOrganizations getAWSOrgClient(Map<String, Object> credentials) {
        AWSOrganizationsClientBuilder b = AWSOrganizationsClientBuilder.standard().withCredentials(IAMAuthenticationService.credentials(
            (String) credentials.get("accessKey"), (String) credentials.get("secretKey"), credentials));
        // An absent clientConfig leaves the SDK defaults in place. A value that is not a
        // ClientConfiguration fails the cast.
        if (credentials.get("clientConfig") != null) {
            b.withClientConfiguration((ClientConfiguration) credentials.get("clientConfig"));
        }
        String endpoint = System.getProperty("aws.org.endpoint");
        if (endpoint != null) {
            // No region is read from the map. The client is always set to us-east-1, or to the
            // override URL signed for us-east-1.
            b.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"));
        } else {
            b.withRegion("us-east-1");
        }
        return b.build();
    }
}
