/*
 * Wraps AWS Organizations calls on the root and on organizational units. OU listing is paged by
 * the caller. Accounts under a parent and the service control policies of a target are gathered
 * across all pages here, following nextToken until it is null.
 */
package connector.services.aws;

import java.util.ArrayList;
import java.util.List;

import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.*;

/** Organizations calls on roots and organizational units. */
public class AWSOrganizationUnitService {

    public Root getRoot(AWSOrganizations client) {
        List<Root> roots = client.listRoots(new ListRootsRequest()).getRoots();
        // Only the first root is returned, or null when the list is empty; just one page is read.
        return roots.isEmpty() ? null : roots.get(0);
    }

    public ListOrganizationalUnitsForParentResult getOrganizationalUnitsForParent(AWSOrganizations client, ListOrganizationalUnitsForParentRequest req,
                                                                                  String nextToken, int maxResults, String parentId) {
        // A given request is modified in place: the parent id, token and page size overwrite
        // whatever it held.
        req = req == null ? new ListOrganizationalUnitsForParentRequest() : req;
        return client.listOrganizationalUnitsForParent(req.withParentId(parentId).withNextToken(nextToken).withMaxResults(maxResults));
    }

    public List<OrganizationalUnit> getOrganizationUnitList(ListOrganizationalUnitsForParentResult result) {
        return result.getOrganizationalUnits();
    }

    public OrganizationalUnit getOrganizationalUnit(AWSOrganizations client, String ouId) {
        return client.describeOrganizationalUnit(new DescribeOrganizationalUnitRequest().withOrganizationalUnitId(ouId)).getOrganizationalUnit();
    }

    public List<Account> getAWSAccountListForParent(AWSOrganizations client, String parentId) {
        List<Account> all = new ArrayList<Account>();
        String token = null;
        // Follows nextToken until it is null, so the list holds every account directly under the
        // parent, across all pages.
        do {
            ListAccountsForParentResult r = client.listAccountsForParent(new ListAccountsForParentRequest().withParentId(parentId).withNextToken(token));
            all.addAll(r.getAccounts());
            token = r.getNextToken();
        } while (token != null);
        return all;
    }

    /** The service control policies attached to a root, OU or account. */
    public List<PolicySummary> getSCPListForTarget(AWSOrganizations client, String targetId) {
        List<PolicySummary> all = new ArrayList<PolicySummary>();
        String token = null;
        do {
            // The filter limits the listing to service control policies, so other policy types
            // attached to the target are left out.
            ListPoliciesForTargetResult r = client.listPoliciesForTarget(new ListPoliciesForTargetRequest().withTargetId(targetId)
                .withFilter(PolicyType.SERVICE_CONTROL_POLICY).withNextToken(token));
            all.addAll(r.getPolicies());
            token = r.getNextToken();
        } while (token != null);
        return all;
    }
}
