/*
 * Wraps IAM calls on managed policies. It offers a listing paged by the caller, reads of a policy
 * and of one version's document, the entities a policy is attached to, and creation.
 */
package connector.services.aws;

import java.net.URLDecoder;
import java.util.List;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.*;

/** IAM calls on managed policies. */
public class IAMPolicyService {

    public ListPoliciesResult getPolicyListResult(AmazonIdentityManagement client, ListPoliciesRequest req, String marker, int maxItems) {
        req = req == null ? new ListPoliciesRequest() : req;
        // A null request is replaced by a new one. A given request keeps its other settings but
        // gets the marker and page size set in place.
        return client.listPolicies(req.withMarker(marker).withMaxItems(maxItems));
    }

    public List<Policy> getPolicyList(ListPoliciesResult result) {
        return result.getPolicies();
    }

    public Policy getPolicy(AmazonIdentityManagement client, String policyArn) {
        return client.getPolicy(new GetPolicyRequest().withPolicyArn(policyArn)).getPolicy();
    }

    public String getPolicyDesc(AmazonIdentityManagement client, String policyArn) {
        // Makes a full GetPolicy call just to read the description.
        return getPolicy(client, policyArn).getDescription();
    }

    /** The JSON document of a policy version (IAM returns it URL-encoded). */
    public static String getPolicyDocument(AmazonIdentityManagement client, String policyArn, String versionId) {
        String doc = client.getPolicyVersion(new GetPolicyVersionRequest().withPolicyArn(policyArn).withVersionId(versionId))
            .getPolicyVersion().getDocument();
        // URLDecoder also turns + into a space. So %7B%22Version%22 becomes {"Version", and a null
        // document stays null.
        return doc == null ? null : URLDecoder.decode(doc, java.nio.charset.StandardCharsets.UTF_8);
    }

    public ListEntitiesForPolicyResult getEntitiesForPolicy(AmazonIdentityManagement client, String policyArn, String marker, String entityFilter) {
        // Returns one page only. To go on, the caller passes back the marker from a truncated
        // result.
        return client.listEntitiesForPolicy(new ListEntitiesForPolicyRequest().withPolicyArn(policyArn).withMarker(marker).withEntityFilter(entityFilter));
    }

    /** Creates the policy and gives its ARN. */
    public String createPolicy(AmazonIdentityManagement client, CreatePolicyRequest req) {
        return client.createPolicy(req).getPolicy().getArn();
    }
}
