/*
 * Wraps AWS Organizations calls on the accounts of an organization, each using a client built
 * elsewhere. Account listing comes in two forms: one page driven by the caller's token, or the
 * whole list gathered by following nextToken until it is null.
 */
package connector.services.aws;

import java.util.ArrayList;
import java.util.List;

import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.*;

/** Organizations calls on member accounts. */
public class AWSAccountService {

    public ListAccountsResult getAWSAccountListResult(AWSOrganizations client, ListAccountsRequest req, String nextToken, int maxResults) {
        // A null request is replaced by a new one. A given request is changed in place, since the
        // SDK's with-setters write the token and page size into it and return it.
        req = req == null ? new ListAccountsRequest() : req;
        return client.listAccounts(req.withNextToken(nextToken).withMaxResults(maxResults));
    }

    public List<Account> getAWSAccountList(ListAccountsResult result) {
        return result.getAccounts();
    }

    /** All accounts of the organization, page by page. */
    public List<Account> getAWSAccountList(AWSOrganizations client) {
        List<Account> all = new ArrayList<Account>();
        String token = null;
        // The first call goes out with a null token. The loop ends once Organizations returns no
        // next token, so the list holds every account.
        do {
            ListAccountsResult r = client.listAccounts(new ListAccountsRequest().withNextToken(token));
            all.addAll(r.getAccounts());
            token = r.getNextToken();
        } while (token != null);
        return all;
    }

    public Account getAWSAccount(AWSOrganizations client, String accountId) {
        return client.describeAccount(new DescribeAccountRequest().withAccountId(accountId)).getAccount();
    }

    /** The parent (root or OU) of an account or OU. */
    public Parent getParent(AWSOrganizations client, String childId) {
        List<Parent> parents = client.listParents(new ListParentsRequest().withChildId(childId)).getParents();
        return parents.isEmpty() ? null : parents.get(0);
    }
}
