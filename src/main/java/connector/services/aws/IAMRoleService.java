/*
 * Wraps IAM calls on roles. It offers a role listing paged by the caller, reads by ARN or name,
 * and the role's attached and inline policies, each gathered over all pages.
 * IAMGroupService.byKind splits the attached policies into AWS-managed and customer-managed ARNs.
 */
package connector.services.aws;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.*;

/** IAM calls on roles. */
public class IAMRoleService {

    public ListRolesResult getRoleListResult(AmazonIdentityManagement client, ListRolesRequest req, String marker, int maxItems) {
        req = req == null ? new ListRolesRequest() : req;
        // A given request is changed in place; only its marker and page size are overwritten.
        return client.listRoles(req.withMarker(marker).withMaxItems(maxItems));
    }

    public List<Role> getRoleList(ListRolesResult result) {
        return result.getRoles();
    }

    /** The role named by an ARN. */
    public Role getRole(AmazonIdentityManagement client, String roleArn) {
        // The role name is what follows the last slash, so any path in the ARN is dropped:
        // role/service/App gives App.
        return getRoleFromRoleName(client, IAMUtil.getNativeIdentity(roleArn));
    }

    public Role getRoleFromRoleName(AmazonIdentityManagement client, String roleName) {
        return client.getRole(new GetRoleRequest().withRoleName(roleName)).getRole();
    }

    public Map<String, List<String>> getRoleManagedPolicy(AmazonIdentityManagement client, String roleName) {
        List<AttachedPolicy> all = new ArrayList<AttachedPolicy>();
        String marker = null;
        do {
            ListAttachedRolePoliciesResult r = client.listAttachedRolePolicies(new ListAttachedRolePoliciesRequest().withRoleName(roleName).withMarker(marker));
            all.addAll(r.getAttachedPolicies());
            // Stops when isTruncated is false or null; otherwise the returned marker requests the
            // next page.
            marker = Boolean.TRUE.equals(r.getIsTruncated()) ? r.getMarker() : null;
        } while (marker != null);
        return IAMGroupService.byKind(all);
    }

    /** The inline policies as "ROLE-ARN:InlinePolicy:NAME". */
    public List<String> getRoleInlinePolicy(AmazonIdentityManagement client, String roleName, String arn) {
        List<String> out = new ArrayList<String>();
        String marker = null;
        do {
            ListRolePoliciesResult r = client.listRolePolicies(new ListRolePoliciesRequest().withRoleName(roleName).withMarker(marker));
            // Names become ids page by page, in IAM's order. The ids have the same shape as those
            // from getUserInlinePolicy: the ARN, then :InlinePolicy:, then the name.
            for (String name : r.getPolicyNames()) {
                out.add(arn + ":InlinePolicy:" + name);
            }
            marker = Boolean.TRUE.equals(r.getIsTruncated()) ? r.getMarker() : null;
        } while (marker != null);
        return out;
    }

    /**
     * These three pass the caller's request straight to the client and return the SDK result
     * unchanged. Errors from IAM come out as SDK exceptions.
     */
    public AttachRolePolicyResult addPolicyToRole(AmazonIdentityManagement client, AttachRolePolicyRequest req) { return client.attachRolePolicy(req); }
    public DetachRolePolicyResult removeRoleManagedPolicy(AmazonIdentityManagement client, DetachRolePolicyRequest req) { return client.detachRolePolicy(req); }
    public DeleteRolePolicyResult deleteRoleInlinePolicy(AmazonIdentityManagement client, DeleteRolePolicyRequest req) { return client.deleteRolePolicy(req); }
}
