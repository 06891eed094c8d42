/*
 * Wraps AWS Organizations calls on service control policies: a listing paged by the caller and a
 * read of one policy.
 */
package connector.services.aws;

import java.util.List;

import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.*;

/** Organizations calls on service control policies. */
public class SCPService {

    public ListPoliciesResult getSCPListResult(AWSOrganizations client, ListPoliciesRequest req, String nextToken, int maxResults) {
        req = req == null ? new ListPoliciesRequest() : req;
        // The filter is always set to service control policy, overwriting any filter on a given
        // request.
        return client.listPolicies(req.withFilter(PolicyType.SERVICE_CONTROL_POLICY).withNextToken(nextToken).withMaxResults(maxResults));
    }

    public List<PolicySummary> getSCPList(ListPoliciesResult result) {
        return result.getPolicies();
    }

    public Policy getPolicy(AWSOrganizations client, String policyId) {
        // describePolicy returns the full policy, including its content.
        return client.describePolicy(new DescribePolicyRequest().withPolicyId(policyId)).getPolicy();
    }
}
