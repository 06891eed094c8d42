/*
 * Wraps IAM calls on groups. The group listing is paged by the caller through a marker. Reads of a
 * group's members, attached policies and inline policy names loop over pages themselves, until IAM
 * reports the result is not truncated. byKind is shared with IAMRoleService; it splits attached
 * policy ARNs into AWS-managed and customer-managed lists.
 */
package connector.services.aws;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.*;

/** IAM calls on groups. */
public class IAMGroupService {

    public ListGroupsResult getGroupListResult(AmazonIdentityManagement client, ListGroupsRequest req, String marker, int maxItems) {
        req = req == null ? new ListGroupsRequest() : req;
        // A null request is replaced by a new one. A given request gets its marker and page size
        // overwritten in place.
        return client.listGroups(req.withMarker(marker).withMaxItems(maxItems));
    }

    public List<Group> getGroupList(ListGroupsResult result) {
        return result.getGroups();
    }

    /** The group named by an ARN or a name. */
    public Group getGroup(AmazonIdentityManagement client, String groupArnOrName) {
        // getNativeIdentity keeps what follows the last slash. So
        // arn:aws:iam::ACCOUNT:group/team/Admins becomes Admins, and a plain name without a slash
        // passes through unchanged.
        return client.getGroup(new GetGroupRequest().withGroupName(IAMUtil.getNativeIdentity(groupArnOrName))).getGroup();
    }

    public List<User> getUsersInGroup(AmazonIdentityManagement client, String groupName) {
        List<User> users = new ArrayList<User>();
        String marker = null;
        do {
            // The group name is used as given; unlike getGroup, this method does not strip an ARN
            // down to a name.
            GetGroupResult r = client.getGroup(new GetGroupRequest().withGroupName(groupName).withMarker(marker));
            users.addAll(r.getUsers());
            // A null isTruncated counts as false and ends the loop. When a page is truncated, its
            // marker fetches the next page.
            marker = Boolean.TRUE.equals(r.getIsTruncated()) ? r.getMarker() : null;
        } while (marker != null);
        return users;
    }

    /** The attached policies by kind: "AWSManagedPolicies" (account "aws") and "CustomerManagedPolicies". */
    public Map<String, List<String>> getGroupManagedPolicy(AmazonIdentityManagement client, String groupName) {
        List<AttachedPolicy> all = new ArrayList<AttachedPolicy>();
        String marker = null;
        do {
            ListAttachedGroupPoliciesResult r = client.listAttachedGroupPolicies(new ListAttachedGroupPoliciesRequest().withGroupName(groupName).withMarker(marker));
            all.addAll(r.getAttachedPolicies());
            marker = Boolean.TRUE.equals(r.getIsTruncated()) ? r.getMarker() : null;
        } while (marker != null);
        return byKind(all);
    }

    static Map<String, List<String>> byKind(List<AttachedPolicy> policies) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (AttachedPolicy p : policies) {
            // AWS-managed ARNs have aws where the account id goes. So
            // arn:aws:iam::aws:policy/ReadOnlyAccess lands under AWSManagedPolicies, and
            // arn:aws:iam::ACCOUNT:policy/Custom lands under CustomerManagedPolicies. A kind with
            // no policies gets no key, so an empty input gives an empty map.
            String kind = p.getPolicyArn().contains(":iam::aws:") ? "AWSManagedPolicies" : "CustomerManagedPolicies";
            map.computeIfAbsent(kind, k -> new ArrayList<String>()).add(p.getPolicyArn());
        }
        return map;
    }

    public List<String> getGroupInlinePoliciesName(AmazonIdentityManagement client, String groupName) {
        List<String> names = new ArrayList<String>();
        String marker = null;
        do {
            ListGroupPoliciesResult r = client.listGroupPolicies(new ListGroupPoliciesRequest().withGroupName(groupName).withMarker(marker));
            names.addAll(r.getPolicyNames());
            marker = Boolean.TRUE.equals(r.getIsTruncated()) ? r.getMarker() : null;
        } while (marker != null);
        return names;
    }

    /** The inline policies as "GROUP-ARN:InlinePolicy:NAME". */
    public List<String> getGroupInlinePolicy(AmazonIdentityManagement client, String groupName, String arn) {
        List<String> out = new ArrayList<String>();
        for (String name : getGroupInlinePoliciesName(client, groupName)) {
            // For example, an ARN ending in group/Admins with the policy name ReadS3 gives that
            // ARN followed by :InlinePolicy:ReadS3. IAMUtil.getInlinePolicyName splits the name
            // back out at the last colon.
            out.add(arn + ":InlinePolicy:" + name);
        }
        return out;
    }

    public CreateGroupResult createIAMGroup(AmazonIdentityManagement client, CreateGroupRequest req) { return client.createGroup(req); }
    public DeleteGroupResult deleteIAMGroup(AmazonIdentityManagement client, String groupName) { return client.deleteGroup(new DeleteGroupRequest().withGroupName(groupName)); }
    public AttachGroupPolicyResult addPolicyToGroup(AmazonIdentityManagement client, AttachGroupPolicyRequest req) { return client.attachGroupPolicy(req); }
    public DetachGroupPolicyResult removeGroupManagedPolicy(AmazonIdentityManagement client, DetachGroupPolicyRequest req) { return client.detachGroupPolicy(req); }
    /**
     * This method and deleteGroupInlinePolicy both make the same DeleteGroupPolicy call.
     */
    public DeleteGroupPolicyResult removeInlinePolicyFromGroup(AmazonIdentityManagement client, DeleteGroupPolicyRequest req) { return client.deleteGroupPolicy(req); }
    public DeleteGroupPolicyResult deleteGroupInlinePolicy(AmazonIdentityManagement client, DeleteGroupPolicyRequest req) { return client.deleteGroupPolicy(req); }
    public RemoveUserFromGroupResult removeUserFromGroup(AmazonIdentityManagement client, RemoveUserFromGroupRequest req) { return client.removeUserFromGroup(req); }
}
