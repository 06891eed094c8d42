/*
 * Wraps IAM calls on users and their credentials. Some reads come in pairs: a Result method
 * fetches one page using the caller's marker, and a list method pulls the entries out of that
 * page. Other reads walk all pages themselves, as getUserInlinePolicy does. The remaining methods
 * pass a prepared request straight to the client and return the SDK result, and IAM errors come
 * out as SDK exceptions.
 */
package connector.services.aws;

import java.util.ArrayList;
import java.util.List;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.*;

/** IAM calls on users: each takes the client and a request and returns the SDK result. */
public class IAMUserService {

    public ListUsersResult getUserListResult(AmazonIdentityManagement client, ListUsersRequest req, String marker, int maxItems) {
        // A null request is replaced by a new one. A given request is changed in place: it keeps
        // its other settings, such as a path prefix, but takes the marker and page size given
        // here.
        req = req == null ? new ListUsersRequest() : req;
        return client.listUsers(req.withMarker(marker).withMaxItems(maxItems));
    }

    public List<User> getUserList(ListUsersResult result) {
        // Only the users of the page in hand. To see the rest, follow getMarker while isTruncated
        // is true.
        return result.getUsers();
    }

    /** The user named by an ARN or a name. */
    public User getIamUser(AmazonIdentityManagement client, String userArnOrName) {
        // A plain user name has no slash, so it passes through unchanged.
        // arn:aws:iam::ACCOUNT:user/staff/builder is cut to builder.
        return client.getUser(new GetUserRequest().withUserName(IAMUtil.getNativeIdentity(userArnOrName))).getUser();
    }

    /** The ARN of the calling user. */
    public String getUserARN(AmazonIdentityManagement client) {
        // A GetUser request with no user name asks IAM about the identity whose credentials the
        // client signs with.
        return client.getUser(new GetUserRequest()).getUser().getArn();
    }

    public ListAccountAliasesResult getAccountAliasResult(AmazonIdentityManagement client) {
        // A single call with no marker, so only the first page of aliases is returned.
        return client.listAccountAliases(new ListAccountAliasesRequest());
    }

    /** The inline policies of a user as "USER-ARN:InlinePolicy:NAME". */
    public List<String> getUserInlinePolicy(AmazonIdentityManagement client, String userName, String arn) {
        List<String> out = new ArrayList<String>();
        String marker = null;
        // Each page's policy names become ids at once. The loop ends when isTruncated is false or
        // null.
        do {
            ListUserPoliciesResult r = client.listUserPolicies(new ListUserPoliciesRequest().withUserName(userName).withMarker(marker));
            for (String name : r.getPolicyNames()) {
                out.add(arn + ":InlinePolicy:" + name);
            }
            marker = Boolean.TRUE.equals(r.getIsTruncated()) ? r.getMarker() : null;
        } while (marker != null);
        return out;
    }

    public GetLoginProfileResult getUserLoginProfile(AmazonIdentityManagement client, String userName) {
        // Returns the console password profile of the named user, as IAM reports it.
        return client.getLoginProfile(new GetLoginProfileRequest().withUserName(userName));
    }

    public ListAttachedUserPoliciesResult listUserAttachedPolicies(AmazonIdentityManagement client, String userName,
                                                                   ListAttachedUserPoliciesRequest req, String marker) {
        // The user name and marker given here override those in a given request. The page size
        // stays as the request sets it.
        req = req == null ? new ListAttachedUserPoliciesRequest() : req;
        return client.listAttachedUserPolicies(req.withUserName(userName).withMarker(marker));
    }

    public List<AttachedPolicy> getAttachedUserPoliciesList(ListAttachedUserPoliciesResult result) {
        // Only the entries of the page in hand. Further pages need another call with the result's
        // marker.
        return result.getAttachedPolicies();
    }

    public ListGroupsForUserResult getGroupsForUsers(AmazonIdentityManagement client, String userName, ListGroupsForUserRequest req, String marker) {
        req = req == null ? new ListGroupsForUserRequest() : req;
        // Works like listUserAttachedPolicies: one page per call, with the user name and marker
        // written into the request.
        return client.listGroupsForUser(req.withUserName(userName).withMarker(marker));
    }

    public List<Group> getListOfGroupsForUser(ListGroupsForUserResult result) {
        return result.getGroups();
    }

    /**
     * From here on, each method hands the caller's request to the matching IAM call, and nothing
     * is checked or changed. The request must therefore already name the user and any key,
     * certificate, device or credential id.
     */
    public CreateUserResult createUser(AmazonIdentityManagement client, CreateUserRequest req) { return client.createUser(req); }
    public DeleteUserResult deleteUser(AmazonIdentityManagement client, DeleteUserRequest req) { return client.deleteUser(req); }
    public AddUserToGroupResult addUserToGroup(AmazonIdentityManagement client, AddUserToGroupRequest req) { return client.addUserToGroup(req); }
    public RemoveUserFromGroupResult removeUserFromGroup(AmazonIdentityManagement client, RemoveUserFromGroupRequest req) { return client.removeUserFromGroup(req); }
    public AttachUserPolicyResult attachUserPolicy(AmazonIdentityManagement client, AttachUserPolicyRequest req) { return client.attachUserPolicy(req); }
    public DetachUserPolicyResult detachUserPolicy(AmazonIdentityManagement client, DetachUserPolicyRequest req) { return client.detachUserPolicy(req); }
    public DeleteUserPolicyResult deleteUserPolicy(AmazonIdentityManagement client, DeleteUserPolicyRequest req) { return client.deleteUserPolicy(req); }
    /**
     * createPasswordForIAMUser and updatePasswordForIAMUser act on the console login profile,
     * which deleteLoginProfile removes.
     */
    public CreateLoginProfileResult createPasswordForIAMUser(AmazonIdentityManagement client, CreateLoginProfileRequest req) { return client.createLoginProfile(req); }
    public UpdateLoginProfileResult updatePasswordForIAMUser(AmazonIdentityManagement client, UpdateLoginProfileRequest req) { return client.updateLoginProfile(req); }
    public DeleteLoginProfileResult deleteLoginProfile(AmazonIdentityManagement client, DeleteLoginProfileRequest req) { return client.deleteLoginProfile(req); }
    /**
     * The access key, signing certificate, SSH key, service-specific credential and MFA methods
     * below list, change or remove one kind of credential each.
     */
    public CreateAccessKeyResult createAccessKey(AmazonIdentityManagement client, CreateAccessKeyRequest req) { return client.createAccessKey(req); }
    public ListAccessKeysResult listAccessKeys(AmazonIdentityManagement client, ListAccessKeysRequest req) { return client.listAccessKeys(req); }
    public UpdateAccessKeyResult updateAccessKey(AmazonIdentityManagement client, UpdateAccessKeyRequest req) { return client.updateAccessKey(req); }
    public DeleteAccessKeyResult deleteAccessKey(AmazonIdentityManagement client, DeleteAccessKeyRequest req) { return client.deleteAccessKey(req); }
    public ListSigningCertificatesResult listSigningCertificates(AmazonIdentityManagement client, ListSigningCertificatesRequest req) { return client.listSigningCertificates(req); }
    public DeleteSigningCertificateResult deleteSigningCertificate(AmazonIdentityManagement client, DeleteSigningCertificateRequest req) { return client.deleteSigningCertificate(req); }
    public ListSSHPublicKeysResult listSSHPublicKeys(AmazonIdentityManagement client, ListSSHPublicKeysRequest req) { return client.listSSHPublicKeys(req); }
    public UpdateSSHPublicKeyResult updateSSHPublicKey(AmazonIdentityManagement client, UpdateSSHPublicKeyRequest req) { return client.updateSSHPublicKey(req); }
    public DeleteSSHPublicKeyResult deleteSSHPublicKey(AmazonIdentityManagement client, DeleteSSHPublicKeyRequest req) { return client.deleteSSHPublicKey(req); }
    public ListServiceSpecificCredentialsResult listServiceSpecificCredentials(AmazonIdentityManagement client, ListServiceSpecificCredentialsRequest req) { return client.listServiceSpecificCredentials(req); }
    public UpdateServiceSpecificCredentialResult updateServiceSpecificCredential(AmazonIdentityManagement client, UpdateServiceSpecificCredentialRequest req) { return client.updateServiceSpecificCredential(req); }
    public DeleteServiceSpecificCredentialResult deleteServiceSpecificCredential(AmazonIdentityManagement client, DeleteServiceSpecificCredentialRequest req) { return client.deleteServiceSpecificCredential(req); }
    public ListMFADevicesResult listMFADevices(AmazonIdentityManagement client, ListMFADevicesRequest req) { return client.listMFADevices(req); }
    public DeactivateMFADeviceResult deactivateMFADevice(AmazonIdentityManagement client, DeactivateMFADeviceRequest req) { return client.deactivateMFADevice(req); }
}
