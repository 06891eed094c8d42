package eldevan.connector.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.CreateAccessKeyResult;
import com.amazonaws.services.identitymanagement.model.CreateGroupRequest;
import com.amazonaws.services.identitymanagement.model.CreateGroupResult;
import com.amazonaws.services.identitymanagement.model.CreateLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.DeactivateMFADeviceRequest;
import com.amazonaws.services.identitymanagement.model.DeleteAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.DeleteSigningCertificateRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListAccessKeysResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyResult;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsResult;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesRequest;
import com.amazonaws.services.identitymanagement.model.ListMFADevicesResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysRequest;
import com.amazonaws.services.identitymanagement.model.ListSSHPublicKeysResult;
import com.amazonaws.services.identitymanagement.model.ListServiceSpecificCredentialsRequest;
import com.amazonaws.services.identitymanagement.model.ListServiceSpecificCredentialsResult;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesRequest;
import com.amazonaws.services.identitymanagement.model.ListSigningCertificatesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.MFADevice;
import com.amazonaws.services.identitymanagement.model.MalformedPolicyDocumentException;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.PolicyGroup;
import com.amazonaws.services.identitymanagement.model.PolicyRole;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.amazonaws.services.identitymanagement.model.Role;
import com.amazonaws.services.identitymanagement.model.SSHPublicKeyMetadata;
import com.amazonaws.services.identitymanagement.model.ServiceSpecificCredentialMetadata;
import com.amazonaws.services.identitymanagement.model.SigningCertificate;
import com.amazonaws.services.identitymanagement.model.StatusType;
import com.amazonaws.services.identitymanagement.model.UpdateAccessKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateLoginProfileRequest;
import com.amazonaws.services.identitymanagement.model.UpdateSSHPublicKeyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateServiceSpecificCredentialRequest;
import com.amazonaws.services.identitymanagement.model.User;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.AWSOrganizationsException;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.InvalidInputException;
import com.amazonaws.services.organizations.model.ListAccountsResult;
import com.amazonaws.services.organizations.model.ListOrganizationalUnitsForParentResult;
import com.amazonaws.services.organizations.model.OrganizationalUnit;
import com.amazonaws.services.organizations.model.Parent;
import com.amazonaws.services.organizations.model.PolicySummary;
import com.amazonaws.services.organizations.model.Root;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.services.aws.AWSAccountService;
import connector.services.aws.AWSOrganizationUnitService;
import connector.services.aws.IAMGroupService;
import connector.services.aws.IAMPolicyService;
import connector.services.aws.IAMRoleService;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;
import connector.services.aws.SCPService;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import eldevan.connector.aws.serviceimpl.AWSExceptionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.Untraced;

/**
 * Bridges the connector to the IAM and Organizations clients and turns SDK results into attribute
 * maps keyed by schema attribute names. It also holds the mutable state of a running aggregation:
 * the page marker, the inline-policy phase flags, the organization queue, the schema attribute
 * list and the collected exceptions. None of this is synchronized, so an instance should serve one
 * sequence of calls at a time.
 */
public class AWSConnectorHelper {

	private static Log log = LogFactory.getLog(AWSConnectorHelper.class);
	/**
	 * Receives the service exceptions that thowAnExceptionForAggregation selects, together with
	 * _currOpType.
	 */
	AWSExceptionHandlerService _exceptionService = new AWSExceptionHandler();

	/**
	 * Each aggregation entry point sets this to ITERATE, and only thowAnExceptionForAggregation
	 * reads it. Nothing in this class sets it back, so later calls on the same instance also
	 * report ITERATE.
	 */
	private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;

	/**
	 * Both clients start as null and must be set through the setters before any call that reaches
	 * AWS. The methods here pass them on without checking for null.
	 */
	AmazonIdentityManagement iamClient = null;
	AWSOrganizations orgClient = null;

	/** Class names of the related service classes */
	String groupServiceClassName = "connector.services.aws.IAMGroupService";
	/**
	 * getServiceClass creates the service fields below by reflection from these names. Renaming or
	 * moving a service class means changing its string here, because the compiler will not catch a
	 * stale name.
	 */
	String policyServiceClassName = "connector.services.aws.IAMPolicyService";
	String iamUserServiceClassName = "connector.services.aws.IAMUserService";
	String iamRoleServiceClassName = "connector.services.aws.IAMRoleService";
	String awsAccountServiceClassName = "connector.services.aws.AWSAccountService";
	String scpServiceClassName = "connector.services.aws.SCPService";
	String awsOrganizationUnitServiceClassName = "connector.services.aws.AWSOrganizationUnitService";

	/** Service objects */

	IAMGroupService _groupServ = null;
	/**
	 * Created lazily by getAllPolicies, getPolicy, createIAMPolicy and initializeIAMPolicyService.
	 * getPolicyDetail uses it without creating it.
	 */
	IAMPolicyService policyServ;
	IAMUserService _iamUserServ = null;
	IAMRoleService iamRoleServ = null;
	AWSAccountService awsAccountService = null;
	SCPService scpService = null;
	AWSOrganizationUnitService awsOrganizationUnitService = null;

	/** List of attributes returned from schema object. */
	List<String> attr = null;

	/** Marker is used for iterating in paginated data */
	String marker = null;

	/** Root Arn for AWS Organization */
	String rootARN = null;

	/** Queue of organization unit ARNs whose children are yet to be fetched */
	Queue<String> orgARNsQueue = null;

	/** AWS Object Type */
	String objectType = null;

	/** Flag to monitor user inline policy aggregation is completed or not */
	boolean doneWithUserInlinePolicyAggregation = false;

	/** Flag to monitor role inline policy aggregation is completed or not */
	boolean doneWithRoleInlinePolicyAggregation = false;

	/** Flag to monitor group inline policy aggregation is completed or not */
	boolean doneWithGroupInlinePolicyAggregation = false;

	/** Variable contains all the exceptions while aggregation */
	Map<String, Exception> exceptionMap = new HashMap<String, Exception>();

	/** ConnectorConfig object corresponding to the application */
	ConnectorConfig appl;

	/**
	 * @return the exceptionMap
	 */
	public Map<String, Exception> getExceptionMap() {
		// Returns the live map, not a copy, so entries that setErrorMessage adds later show up in
		// it.
		return exceptionMap;
	}

	/**
	 * To reset exception map
	 */
	public void resetExceptionMap() {
		// Call this between aggregation runs. logAggregationSummary throws whenever this map is
		// non-empty, and nothing else here clears it.
		this.exceptionMap = new HashMap<String, Exception>();
	}

	/**
	 * @param iamClient
	 *            the iamClient to set
	 */
	public void setIamClient(AmazonIdentityManagement iamClient) {
		this.iamClient = iamClient;
	}

	/**
	 * @param orgClient
	 *            the orgClient to set
	 */
	public void setOrgClient(AWSOrganizations orgClient) {
		this.orgClient = orgClient;
	}

	/**
	 * @param marker
	 *            the marker to set
	 */
	public void setMarker(String marker) {
		this.marker = marker;
	}

	/**
	 * @return the marker
	 */
	public String getMarker() {
		return marker;
	}

	/**
	 * @return the orgARNsQueue
	 */
	public Queue<String> getOrgARNsQueue() {
		return orgARNsQueue;
	}

	/**
	 * @param orgARNsQueue
	 *            the orgARNsQueue to set
	 */
	public void setOrgIdsQueue(Queue<String> orgARNsQueue) {
		// The first call of getAllOrganizationUnits that emits the root replaces this with a fresh
		// LinkedList. A queue passed in here is therefore only used once rootARN is already set.
		this.orgARNsQueue = orgARNsQueue;
	}

	public void setConfig(ConnectorConfig config) {
		// initializeSchemaAttribute does nothing until a config has been set.
		this.appl = config;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * @param doneWithUserInlinePolicyAggregation
	 *            the doneWithUserInlinePolicyAggregation to set
	 */
	public void setDoneWithUserInlinePolicyAggregation(
			boolean doneWithUserInlinePolicyAggregation) {
		this.doneWithUserInlinePolicyAggregation = doneWithUserInlinePolicyAggregation;
	}

	/**
	 * @return the doneWithUserInlinePolicyAggregation
	 */
	public boolean getDoneWithUserInlinePolicyAggregation() {
		return doneWithUserInlinePolicyAggregation;
	}

	/**
	 * @param doneWithRoleInlinePolicyAggregation
	 *            the doneWithRoleInlinePolicyAggregation to set
	 */
	public void setDoneWithRoleInlinePolicyAggregation(
			boolean doneWithRoleInlinePolicyAggregation) {
		this.doneWithRoleInlinePolicyAggregation = doneWithRoleInlinePolicyAggregation;
	}

	/**
	 * @return the doneWithRoleInlinePolicyAggregation
	 */
	public boolean getDoneWithRoleInlinePolicyAggregation() {
		return doneWithRoleInlinePolicyAggregation;
	}

	/**
	 * @param doneWithGroupInlinePolicyAggregation
	 *            the doneWithGroupInlinePolicyAggregation to set
	 */
	public void setDoneWithGroupInlinePolicyAggregation(
			boolean doneWithGroupInlinePolicyAggregation) {
		this.doneWithGroupInlinePolicyAggregation = doneWithGroupInlinePolicyAggregation;
	}

	/**
	 * @return the doneWithGroupInlinePolicyAggregation
	 */
	public boolean getDoneWithGroupInlinePolicyAggregation() {
		return doneWithGroupInlinePolicyAggregation;
	}

	/**
	 * Method to format date from java.util.Date format
	 *
	 * @param epoch
	 *            - Epoch date
	 * @return - converted date
	 */
	public String formatDate(Date epoch) {
		String date = null;
		try {
			// Uses the JVM default locale and time zone, so the same Date renders differently on
			// hosts configured differently. When reached through fillValuesInMap, epoch is never
			// null, because null values are dropped before this point.
			date = SimpleDateFormat.getDateTimeInstance().format(epoch);
		} catch (Exception e) {
			log.error("Got exception while conversion of date " + date, e);
		}
		return date;
	}

	/**
	 * This method returns iterated list of policy details relevant to provided
	 * list of policies.
	 *
	 * @param policies
	 *            - list of policies
	 * @return map -list of Policy details relevant to provided list.
	 * @throws Exception
	 */

	public Map<String, Map<String, Object>> getPolicyDetailMap(
			List<Policy> policies) throws Exception {
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> eachPolicyDetail = null;

		// A null list throws, while an empty list returns an empty map. Aggregation callers hand
		// the throw to thowAnExceptionForAggregation.
		if (null != policies) {
			map = new HashMap<String, Map<String, Object>>();
			for (Policy policy : policies) {
				eachPolicyDetail = this.getPolicyDetail(policy);
				String arn = policy.getArn();
				// The result is keyed by policy ARN. A policy with no ARN, or with an empty detail
				// map, is skipped without notice.
				if (Util.isNotNullOrEmpty(arn) && !Util.isEmpty(eachPolicyDetail)) {
					map.put(arn, eachPolicyDetail);
				}
			}
		} else {
			throw new Exception("List of Policies is null.");
		}
		return map;
	}

	/**
	 * This method returns details of each policy object.
	 *
	 * @param policy
	 *            - The policy output from fetched result from getPolicy.
	 * @return map - Policy detail map corresponding to provided policy object
	 */
	public Map<String, Object> getPolicyDetail(Policy policy) {

		// Builds the attribute map of one managed policy. Groups, roles and the document each cost
		// extra API calls, so they are fetched only when the current schema lists them. policyServ
		// must already exist; getAllPolicies and getPolicy create it before calling here.
		Map<String, Object> map = null;

		if (null != policy) {
			map = new HashMap<String, Object>();
			String arn = policy.getArn();

			String policyDesc = policy.getDescription();
			// The description is fetched with a separate call only when the listed policy carries
			// none and the schema asks for it.
			if (Util.isNullOrEmpty(policyDesc) && null != attr
					&& attr.contains("Description")) {
				policyDesc = this.policyServ.getPolicyDesc(this.iamClient, arn);
			}

			String defaultVersionId = policy.getDefaultVersionId();

			// fillValuesInMap drops null values, so a key missing from the map means AWS returned
			// no value for it.
			this.fillValuesInMap(map, "ARN", arn);
			this.fillValuesInMap(map, "CreateDate", policy.getCreateDate());
			this.fillValuesInMap(map, "DefaultVersionId", defaultVersionId);

			this.fillValuesInMap(map, "Description", policyDesc);

			this.fillValuesInMap(map, "Attachable", policy.getIsAttachable());

			this.fillValuesInMap(map, "Path", policy.getPath());
			this.fillValuesInMap(map, "PolicyId", policy.getPolicyId());
			this.fillValuesInMap(map, "PolicyName", policy.getPolicyName());

			this.fillValuesInMap(map, "UpdateDate", policy.getUpdateDate());

			if (null != attr && attr.contains("PolicyGroups")) {
				this.getGroupsForPolicy(map, arn);
			}

			if (null != attr && attr.contains("PolicyRoles")) {
				this.getRolesForPolicy(map, arn);
			}

			if (null != attr && attr.contains("PolicyJSON")) {

				// Only the default version's document is read; other policy versions are not
				// looked at.
				String policyDocument = IAMPolicyService
						.getPolicyDocument(this.iamClient, arn, defaultVersionId);

				this.fillValuesInMap(map, "PolicyJSON", policyDocument);
				// A parse failure loses only "*permissions*". PolicyJSON and the other attributes
				// stay in the map.
				if (Util.isNotNullOrEmpty(policyDocument)) {
					try {
						final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
								policyDocument);

						this.fillValuesInMap(map, "*permissions*",
								policyPermissionParser.getAll());
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error(
									"Got exception while creating direct permission for Managed policy::"
											+ arn, e);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * Method gets list of group associated with provided policy arn
	 *
	 * @param map
	 *            - Map to be filled
	 * @param policyArn
	 *            - Policy Arn to be searched
	 */
	public void getGroupsForPolicy(Map<String, Object> map, String policyArn) {

		// Collects the ARNs of the groups this policy is attached to, following the marker until
		// the service returns none. A PolicyGroup carries only the name, so each group is looked
		// up once more to get its ARN: n groups cost n extra calls. Any failure is logged, and
		// PolicyGroups is then left out instead of failing the whole policy.
		String nextToken = null;
		List<String> policyGroups = null;
		ListEntitiesForPolicyResult result = null;
		List<PolicyGroup> groups = null;
		Group grp = null;

		try {
			this.initializeIAMPolicyService();
			this.initializeIAMGroupService();
			policyGroups = new ArrayList<String>();
			do {
				result = this.policyServ.getEntitiesForPolicy(this.iamClient,
						policyArn, nextToken, "Group");
				nextToken = result.getMarker();
				groups = result.getPolicyGroups();
				for (PolicyGroup group : groups) {
					grp = this._groupServ.getGroup(this.iamClient,
							group.getGroupName());

					policyGroups.add(grp.getArn());
				}
			} while (nextToken != null);

			// Stored even when empty. An empty list therefore means no groups are attached, while
			// a missing key means the lookup failed.
			this.fillValuesInMap(map, "PolicyGroups", policyGroups);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(
						"Exception while getting groups associated with policy: "
								+ policyArn, e);
			}

		}

	}

	/**
	 * Method gets list of roles associated with provided policy arn
	 *
	 * @param map
	 *            - Map to be filled
	 * @param policyArn
	 *            - Policy Arn to be searched
	 */
	public void getRolesForPolicy(Map<String, Object> map, String policyArn) {

		// Same pattern as getGroupsForPolicy, for roles: one extra lookup per role to get its ARN.
		// A failure is logged and PolicyRoles is left out.
		String nextToken = null;
		List<String> policyRoles = null;
		ListEntitiesForPolicyResult result = null;
		List<PolicyRole> roles = null;
		Role role = null;

		try {
			this.initializeIAMPolicyService();
			this.initializeIAMRoleService();

			policyRoles = new ArrayList<String>();
			do {
				result = this.policyServ.getEntitiesForPolicy(this.iamClient,
						policyArn, nextToken, "Role");
				nextToken = result.getMarker();
				roles = result.getPolicyRoles();

				for (PolicyRole policyRole : roles) {
					role = this.iamRoleServ.getRoleFromRoleName(this.iamClient,
							policyRole.getRoleName());

					policyRoles.add(role.getArn());
				}
			} while (nextToken != null);

			// Stored even when empty, so an empty list and a missing key mean different things, as
			// for PolicyGroups.
			this.fillValuesInMap(map, "PolicyRoles", policyRoles);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while getting roles associated with policy: "
						+ policyArn, e);
			}

		}
	}

	/**
	 * Method to get the details of IAM user.
	 *
	 * @param userArn
	 *            - user arn
	 * @return map - details of user
	 * @throws Exception
	 */
	public Map<String, Object> getIamUser(String userArn,
			boolean _isNativeIdentityARN)
			throws AmazonIdentityManagementException, IllegalArgumentException,
			Exception {

		// Only the fetch is wrapped: NoSuchEntityException becomes ObjectNotFoundException, and
		// any other failure becomes ConnectorException. Errors while building the details
		// propagate unwrapped from getIAMUserDetails. _iamUserServ is created here, and
		// getIAMUserDetails relies on that for the group and attached-policy lookups.
		User user = null;

		try {
			if (this._iamUserServ == null) {
				this._iamUserServ = (IAMUserService) this
						.getServiceClass(this.iamUserServiceClassName);
			}
			user = this._iamUserServ.getIamUser(this.iamClient, userArn);
		} catch (Exception e) {
			if (e instanceof NoSuchEntityException) {
				throw new ObjectNotFoundException(userArn
						+ " doesn't exist on AWS system- ", e);
			} else {
				throw new ConnectorException("Failed to retrieve user "
						+ userArn + ". Exception -", e);
			}
		}

		return getIAMUserDetails(user, _isNativeIdentityARN);
	}

	/**
	 * Method gets list of each inline policy associated with provided user name
	 *
	 * @param userName
	 *            - User Name to be searched
	 * @param arn
	 *            - ARN of user
	 * @return list of inline policies corresponding to user
	 * @throws Exception
	 */
	public List<String> getAllUserInlinePolicy(String userName, String arn)
			throws Exception {
		if (null == this._iamUserServ) {
			this._iamUserServ = (IAMUserService) this
					.getServiceClass(this.iamUserServiceClassName);
		}
		List<String> permissionList = this._iamUserServ.getUserInlinePolicy(
				this.iamClient, userName, arn);

		return permissionList;
	}

	/**
	 * Method to get the details of IAM user.
	 *
	 * @param user
	 *            - user object
	 * @return map - details of user
	 * @throws Exception
	 */
	public Map<String, Object> getIAMUserDetails(User user,
			boolean _isNativeIdentityARN)
			throws AmazonIdentityManagementException, IllegalArgumentException,
			Exception {

		// Builds the attribute map of one user. Each optional attribute is fetched only when the
		// current schema lists it, and each one costs its own API calls. The group and
		// attached-policy lookups use _iamUserServ without creating it; getIamUser and
		// getAllIamUsers create it first. Returns null for a null user.
		Map<String, Object> map = null;

		if (null != user) {

			map = new HashMap<String, Object>();
			List<Map<String, Object>> securityCredentialList = null;

			this.fillValuesInMap(map, "UserName", user.getUserName());
			this.fillValuesInMap(map, "Path", user.getPath());
			this.fillValuesInMap(map, "ARN", user.getArn());
			this.fillValuesInMap(map, "CreateDate", user.getCreateDate());
			this.fillValuesInMap(map, "UserId", user.getUserId());

			// fetching groups for current user
			if (null != this.attr && this.attr.contains("Groups")) {
				List<Group> groups = this.getGroupsForUsers(user.getUserName());
				if (!Util.isEmpty(groups)) {
					// With _isNativeIdentityARN the list holds group ARNs, otherwise group names.
					// Groups is left out entirely when the user belongs to no group.
					List<String> groupsForUser = this.getGroupARNFromGroups(
							groups, _isNativeIdentityARN);
					if (!Util.isEmpty(groupsForUser)) {
						this.fillValuesInMap(map, "Groups", groupsForUser);
					}
				}
			}

			// fetching managed policies for current user.
			if (null != this.attr
					&& (this.attr.contains("CustomerManagedPolicies")
					|| this.attr.contains("AWSManagedPolicies"))) {
				List<AttachedPolicy> policies = this
						.getUserAttachedPolicies(user.getUserName());
				if (!Util.isEmpty(policies)) {
					// policyMap holds only non-empty buckets. A missing bucket therefore yields
					// null, and fillValuesInMap leaves that attribute out.
					Map<String, List<String>> policyMap = this
							.getPolicyArnFromAttachedPolicy(policies);

					if (this.attr.contains("AWSManagedPolicies")) {
						this.fillValuesInMap(map, "AWSManagedPolicies",
								policyMap.get("AWSManagedPolicies"));
					}

					if (this.attr.contains("CustomerManagedPolicies")) {
						this.fillValuesInMap(map, "CustomerManagedPolicies",
								policyMap.get("CustomerManagedPolicies"));
					}
				}
			}

			// fetching inline permission for user
			if (null != this.attr && this.attr.contains("InlinePolicies")) {
				this.fillValuesInMap(map, "InlinePolicies",
						this.getAllUserInlinePolicy(user.getUserName(),
								user.getArn()));
			}

			//fetching console access status for current user
			if (null != this.attr && this.attr.contains("ConsoleAccess")) {
				String status = this.getIamUserConsoleAccessStatus(user
						.getUserName());
				this.fillValuesInMap(map, "ConsoleAccess", status);
			}

			//fetching accessKey credentials for current user
			if (null != this.attr && this.attr.contains("Access Keys")) {
				// Access key CreateDate arrives as a Date and is formatted here, in place. Signing
				// certificates and MFA devices are formatted inside their list builders, so they
				// must not pass through this step again.
				securityCredentialList = this
						.listAccessKeysForIAMUser(user.getUserName());
				this.setDateFormatForSecurityCredentials(
						securityCredentialList, "CreateDate");
				this.fillValuesInMap(map, "Access Keys",
						securityCredentialList);
			}

			//fetching signingCert credentials for current user
			if (null != this.attr
					&& this.attr.contains("Signing Certificates")) {
				this.fillValuesInMap(map, "Signing Certificates",
						this.listSigningCertificatesForIAMUser(user
								.getUserName()));
			}

			//fetching  SSH credentials for current user
			if (null != this.attr
					&& this.attr.contains("AWS CodeCommit SSH Keys")) {
				// SSH keys carry UploadDate where the other credentials carry CreateDate.
				securityCredentialList = this.listSSHPublicKeysForIAMUser(user
						.getUserName());
				this.setDateFormatForSecurityCredentials(
						securityCredentialList, "UploadDate");
				this.fillValuesInMap(map, "AWS CodeCommit SSH Keys",
						securityCredentialList);
			}

			//fetching HTTPS credentials for current user
			if (null != this.attr
					&& this.attr.contains("AWS CodeCommit HTTPS Credentials")) {
				securityCredentialList = this
						.listServiceSpecificCredentialsForIAMUser(user
								.getUserName());
				this.setDateFormatForSecurityCredentials(
						securityCredentialList, "CreateDate");
				this.fillValuesInMap(map, "AWS CodeCommit HTTPS Credentials",
						securityCredentialList);
			}

			//fetching MFA details for current user
			if (null != this.attr
					&& this.attr.contains("Multi-Factor Authentication Device")) {
				this.fillValuesInMap(map,
						"Multi-Factor Authentication Device",
						this.listMFAsForIAMUser(user.getUserName()));
			}

			// This runs after every optional attribute because the status is derived from what was
			// just put into the map. Credential attributes the schema does not request count as
			// inactive.
			boolean userStatusDisabled = !this
					.calculateAndReturnIAMUserStatus(map);

			// Always present for a non-null user. A user whose schema requests none of the
			// credential attributes is always reported disabled.
			map.put("*disabled*", userStatusDisabled);

		}

		return map;
	}

	/**
	 * Replaces each entry's Date under dateAttributeName with its formatted text, in place. Every
	 * entry must hold a non-null Date under that key. A String left by an earlier pass fails the
	 * cast, and a null date fails inside format.
	 */
	public void setDateFormatForSecurityCredentials(
			List<Map<String, Object>> securityCredentialList,
			String dateAttributeName) {
		if (!Util.isEmpty(securityCredentialList) && !Util.isNothing(dateAttributeName)) {
			for (Map<String, Object> securityCredentialMap : Util
					.iterate(securityCredentialList)) {
				Date securityDate = (Date) securityCredentialMap
						.get(dateAttributeName);
				securityCredentialMap.put(dateAttributeName, SimpleDateFormat
						.getDateTimeInstance().format(securityDate));
			}
		}
	}

	/**
	 * Method to calculate the disabled status of IAM user.
	 *
	 * @param resourceObject
	 *            - Map containing data
	 */
	private boolean calculateAndReturnIAMUserStatus(
			Map<String, Object> resourceObject) throws Exception {

		// A user counts as enabled when at least one sign-in path is live: a login profile, or any
		// access key, SSH key or CodeCommit HTTPS credential with status Active. Signing
		// certificates and MFA devices do not count. Only attributes already in the map are seen,
		// so the result depends on which attributes the schema requests. Returns true for enabled.
		boolean isConsoleAccessEnabled = false;
		boolean isAccessKeysEnabled = false;
		boolean isSSHKeysEnabled = false;
		boolean isHTTPSCredentialsEnabled = false;
		List<Map<String, Object>> accessKeyList = null;
		List<Map<String, Object>> sshKeyList = null;
		List<Map<String, Object>> securityCredentialList = null;

		// getIamUserConsoleAccessStatus writes "Enabled" when a login profile exists.
		String consoleAccess = Util.otos(resourceObject.get("ConsoleAccess"));

		if (null != consoleAccess && consoleAccess.equalsIgnoreCase("Enabled")) {
			isConsoleAccessEnabled = true;
		}

		// These unchecked casts expect the list-of-maps shape built by the list*ForIAMUser
		// helpers. Another shape under these keys fails at runtime.
		accessKeyList = (List<Map<String, Object>>) resourceObject
				.get("Access Keys");
		if (null != accessKeyList) {
			isAccessKeysEnabled = this.getSecurityCredentialStatus(accessKeyList);
		}

		sshKeyList = (List<Map<String, Object>>) resourceObject
				.get("AWS CodeCommit SSH Keys");
		if (null != sshKeyList) {
			isSSHKeysEnabled = this.getSecurityCredentialStatus(sshKeyList);
		}

		securityCredentialList = (List<Map<String, Object>>) resourceObject
				.get("AWS CodeCommit HTTPS Credentials");
		if (null != securityCredentialList) {
			isHTTPSCredentialsEnabled = this.getSecurityCredentialStatus(securityCredentialList);
		}

		if (isConsoleAccessEnabled || isAccessKeysEnabled || isSSHKeysEnabled
				|| isHTTPSCredentialsEnabled) {

			if (log.isDebugEnabled()) {
				log.debug("Status of ConsoleAccess: " + isConsoleAccessEnabled
						+ ",status of AccessKeys: " + isAccessKeysEnabled
						+ " ,status of SSHPublicKeys: " + isSSHKeysEnabled + " ,status of HTTPS git credentials: "
						+ isHTTPSCredentialsEnabled);
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Method to get the status of the accessKey or SSHKeys
	 *
	 * @param securityCredentialList
	 * @return true if any credential in the list is active
	 */
	private boolean getSecurityCredentialStatus(
			List<Map<String, Object>> securityCredentialList) {

		// Returns true as soon as one entry has status Active, compared as text and ignoring case.
		// Inactive, empty or missing statuses count as not active, and an empty or null list gives
		// false.
		String status = null;
		boolean isSecurityCredentialActive = false;

		if (!Util.isEmpty(securityCredentialList)) {

			for (Map<String, Object> credentialMap : Util
					.iterate(securityCredentialList)) {
				status = Util.otos(credentialMap.get("Status"));
				if (!Util.isNothing(status)
						&& status.equalsIgnoreCase("Active")) {
					isSecurityCredentialActive = true;
				}
			}
		}

		return isSecurityCredentialActive;
	}

	/**
	 * Method to get ConsoleAccess status for user
	 *
	 * @param userName
	 *            - user Name
	 * @return status of console access
	 * @throws Exception
	 */
	public String getIamUserConsoleAccessStatus(String userName)
			throws Exception {
		// A login profile exists only while the user has a console password, so
		// NoSuchEntityException means Disabled. Any other failure propagates. The method therefore
		// returns either Enabled or Disabled, never null.
		String status = null;
		try {
			this.initializeIAMUserService();
			this._iamUserServ.getUserLoginProfile(this.iamClient, userName);
			status = "Enabled";
		} catch (NoSuchEntityException e) {
			status = "Disabled";
		}
		return status;
	}

	/**
	 * Method to get policyArn from policy object
	 *
	 * @param policies
	 *            - list of policies need to be search from
	 * @return map containing arn's of managed and customer managed policies
	 */
	public Map<String, List<String>> getPolicyArnFromAttachedPolicy(
			List<AttachedPolicy> policies) {
		// Splits attached policies by the account part of their ARN. Returns null for an empty
		// input, and a key is present only when its list is non-empty. Entries with an empty ARN
		// are skipped.
		Map<String, List<String>> map = null;

		List<String> awsManagedPolicies = null;
		List<String> customerManagedPolicies = null;
		String policyArn = null;

		if (!Util.isEmpty(policies)) {
			map = new HashMap<String, List<String>>();
			for (AttachedPolicy policy : policies) {
				policyArn = policy.getPolicyArn();
				if (!Util.isEmpty(policyArn)) {
					// AWS managed policies use the literal account "aws". For example,
					// arn:aws:iam::aws:policy/ReadOnlyAccess goes to AWSManagedPolicies, and
					// arn:aws:iam::123456789012:policy/Custom goes to CustomerManagedPolicies.
					if (policyArn.contains(":iam::aws:")) {
						if (null == awsManagedPolicies) {
							awsManagedPolicies = new ArrayList<String>();
						}
						awsManagedPolicies.add(policyArn);
					} else {
						if (null == customerManagedPolicies) {
							customerManagedPolicies = new ArrayList<String>();
						}
						customerManagedPolicies.add(policyArn);
					}
				}
			}

			if (!Util.isEmpty(awsManagedPolicies)) {
				map.put("AWSManagedPolicies", awsManagedPolicies);
			}
			if (!Util.isEmpty(customerManagedPolicies)) {
				map.put("CustomerManagedPolicies", customerManagedPolicies);
			}
		}

		return map;
	}

	/**
	 * Method to fetch the managed policies attached to user name
	 *
	 * @param userName
	 *            - user Name
	 * @return list of attached policies
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	public List<AttachedPolicy> getUserAttachedPolicies(String userName)
			throws AmazonIdentityManagementException, IllegalArgumentException,
			Exception {
		// Reads every page, following the marker while the result is truncated. Uses _iamUserServ
		// without creating it, so the caller must have initialized it.
		String requestMarker = null;
		List<AttachedPolicy> policies = new ArrayList<AttachedPolicy>();
		ListAttachedUserPoliciesResult result = null;
		boolean isPoliciesForUserDone = false;

		while (!isPoliciesForUserDone) {

			result = this._iamUserServ.listUserAttachedPolicies(
					this.iamClient, userName, null, requestMarker);

			policies.addAll(this._iamUserServ
					.getAttachedUserPoliciesList(result));
			if (result.isTruncated()) {
				requestMarker = result.getMarker();
			} else {
				log.debug("No more attached policies for user " + userName
						+ " in the result");
				isPoliciesForUserDone = true;
			}
		}

		return policies;
	}

	/**
	 * Method to create IAM Group
	 *
	 * @param paramMap
	 *            - dynamic form
	 * @throws Exception
	 */
	public String createIAMGroup(Map<String, Object> paramMap) throws Exception {
		// Returns the ARN of the new group. GroupName and Path go into the request unchecked, and
		// IAM validates them.
		this.initializeIAMGroupService();
		CreateGroupRequest req = this.createIamGroupRequest(paramMap);
		CreateGroupResult result = this._groupServ.createIAMGroup(
				this.iamClient, req);
		Group group = result.getGroup();
		return group.getArn();
	}

	/**
	 * Method to create IAM CreateGroupRequest
	 *
	 * @param paramMap
	 *            - dynamic form
	 */
	public CreateGroupRequest createIamGroupRequest(
			Map<String, Object> paramMap) {
		CreateGroupRequest req = new CreateGroupRequest();
		String groupName = Util.otos(paramMap.get("GroupName"));
		String path = Util.otos(paramMap.get("Path"));
		req.setGroupName(groupName);
		req.setPath(path);
		return req;
	}

	/**
	 * Method to attach managed policy to Group
	 *
	 * @param policyArn
	 *            - policy which needs to be attached
	 * @param groupName
	 *            - resource identity
	 */
	public void attachManagedPolicyToGroup(String policyArn, String groupName)
			throws Exception {
		this.initializeIAMGroupService();
		AttachGroupPolicyRequest req = new AttachGroupPolicyRequest();
		req.setPolicyArn(policyArn);
		req.setGroupName(groupName);
		this._groupServ.addPolicyToGroup(this.iamClient, req);
	}

	/**
	 * Method to detach managed policy from Group
	 *
	 * @param policyArn
	 *            - policy which needs to be detached
	 * @param groupName
	 *            - resource identity
	 */
	public void detachGroupManagedPolicy(String policyArn, String groupName)
			throws AmazonIdentityManagementException, Exception {
		this.initializeIAMGroupService();
		DetachGroupPolicyRequest req = new DetachGroupPolicyRequest();
		req.setGroupName(groupName);
		req.setPolicyArn(policyArn);
		this._groupServ.removeGroupManagedPolicy(this.iamClient, req);
	}

	/**
	 * Method to get list of group ARNs or names from iamGroup objects
	 *
	 * @param groups
	 *            - group objects
	 * @return List of group ARNs or group names
	 */
	public List<String> getGroupARNFromGroups(List<Group> groups,
			boolean _isNativeIdentityARN) {

		// Returns null, not an empty list, when there are no groups.
		List<String> groupNameList = null;
		if (!Util.isEmpty(groups)) {
			groupNameList = new ArrayList<String>();
			for (Group group : groups) {
				if (_isNativeIdentityARN) {
					groupNameList.add(group.getArn());
				} else {
					groupNameList.add(group.getGroupName());
				}
			}
		}

		return groupNameList;
	}

	/**
	 * Method to fetch groups corresponding to user name
	 *
	 * @param userName
	 *            - user Name
	 * @return list of groups
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	public List<Group> getGroupsForUsers(String userName)
			throws AmazonIdentityManagementException, IllegalArgumentException,
			Exception {
		// Reads every page while the result is truncated. Like getUserAttachedPolicies, it uses
		// _iamUserServ without creating it.
		String requestMarker = null;
		List<Group> groups = new ArrayList<Group>();
		ListGroupsForUserResult result = null;
		boolean isGroupsForUserDone = false;

		while (!isGroupsForUserDone) {

			result = this._iamUserServ.getGroupsForUsers(this.iamClient,
					userName, null, requestMarker);

			groups.addAll(this._iamUserServ.getListOfGroupsForUser(result));

			if (result.isTruncated()) {

				requestMarker = result.getMarker();
			} else {
				isGroupsForUserDone = true;
			}
		}
		return groups;
	}

	/**
	 * Method to fetch the managed policies corresponding to group name
	 *
	 * @param groupName
	 *            - group name
	 * @return managed policies mapped to group name
	 * @throws Exception
	 */
	public Map<String, List<String>> getAllGroupManagedPolicy(String groupName)
			throws Exception {
		this.initializeIAMGroupService();
		Map<String, List<String>> managedPoliciesMap = this._groupServ
				.getGroupManagedPolicy(this.iamClient, groupName);

		return managedPoliciesMap;
	}

	/**
	 * Method to load the schema attribute names of the given object type
	 *
	 * @param objectType
	 *            - objectType Name
	 */
	public void initializeSchemaAttribute(String objectType) {

		// attr is replaced only when the schema exists. With no config, or no schema for
		// objectType, the previous type's attribute list stays in effect. attr gates every
		// optional lookup in the detail methods; while it is null, those methods return only the
		// basic attributes.
		if (null != this.appl) {
			final Schema schema = this.appl.getSchema(objectType);

			if (null != schema) {
				this.attr = schema.getAttributeNames();
			}
		}
	}

	/**
	 * Method gets list of each inline policy associated with provided group name
	 *
	 * @param groupName
	 *            - Group Name to be searched
	 * @param arn
	 *            - ARN of group
	 * @return list of inline policies corresponding to group
	 * @throws Exception
	 */
	public List<String> getAllGroupInlinePolicy(String groupName, String arn)
			throws Exception {
		this.initializeIAMGroupService();
		List<String> permissionList = this._groupServ.getGroupInlinePolicy(
				this.iamClient, groupName, arn);

		return permissionList;
	}

	public void deleteGroup(String nativeIdentifier)
			throws NoSuchEntityException, Exception {
		// Order matters: IAM refuses to delete a group that still has members, attached managed
		// policies or inline policies, so these are removed first. The service is initialized here
		// because the three helpers use _groupServ directly. A failure midway leaves the group
		// partly emptied, and nothing is restored.
		this.initializeIAMGroupService();
		this.deleteUsersInGroup(nativeIdentifier);
		this.removeManagedPolicyInGroup(nativeIdentifier);
		this.removeInlinePolicyInGroup(nativeIdentifier);
		this._groupServ.deleteIAMGroup(this.iamClient, nativeIdentifier);
	}

	/**
	 * Method to delete all the users in group
	 *
	 * @param groupName
	 *            - group name
	 * @throws NoSuchEntityException
	 * @throws Exception
	 */
	public void deleteUsersInGroup(String groupName)
			throws NoSuchEntityException, Exception {
		// Requires _groupServ to exist; deleteGroup creates it. Only the memberships are removed;
		// the users themselves remain.
		List<User> usersInGroup = this._groupServ.getUsersInGroup(this.iamClient, groupName);
		if (!Util.isEmpty(usersInGroup)) {
			for (User user : usersInGroup) {
				RemoveUserFromGroupRequest req = new RemoveUserFromGroupRequest();
				req.setGroupName(groupName);
				req.setUserName(user.getUserName());
				this._groupServ.removeUserFromGroup(this.iamClient, req);
			}
		}
	}

	/**
	 * Method to remove managed policies mapped to group
	 *
	 * @param groupName
	 *            - group name
	 * @throws Exception
	 */
	public void removeManagedPolicyInGroup(String groupName) throws Exception {

		// Detaches both AWS managed and customer managed policies from the group; the policies
		// themselves remain. Requires _groupServ to exist.
		Map<String, List<String>> policyMap = this._groupServ
				.getGroupManagedPolicy(this.iamClient, groupName);

		if (!Util.isEmpty(policyMap)) {
			List<String> managedPolicyList = new ArrayList<String>();

			if (null != policyMap.get("AWSManagedPolicies")) {
				managedPolicyList.addAll(Util.otol(policyMap.get("AWSManagedPolicies")));
			}

			if (null != policyMap.get("CustomerManagedPolicies")) {
				managedPolicyList.addAll(Util.otol(policyMap.get("CustomerManagedPolicies")));
			}

			for (String policyArn : managedPolicyList) {
				DetachGroupPolicyRequest req = new DetachGroupPolicyRequest();
				req.setGroupName(groupName);
				req.setPolicyArn(policyArn);
				this._groupServ.removeGroupManagedPolicy(this.iamClient, req);
			}
		}
	}

	/**
	 * Method to remove inline policies mapped to group
	 *
	 * @param groupName
	 *            - group name
	 * @throws Exception
	 */
	public void removeInlinePolicyInGroup(String groupName) throws Exception {

		List<String> inlinePolicyList = this._groupServ
				.getGroupInlinePoliciesName(this.iamClient, groupName);
		if (!Util.isEmpty(inlinePolicyList)) {
			for (String policyName : inlinePolicyList) {

				DeleteGroupPolicyRequest req = new DeleteGroupPolicyRequest();
				req.setGroupName(groupName);
				// Keeps the text after the last colon, so "...:InlinePolicy:ReadOnly" becomes
				// "ReadOnly". A bare name with no colon is kept as is, because lastIndexOf gives
				// -1 and the substring starts at 0.
				policyName = policyName.substring(
						policyName.lastIndexOf(":") + 1, policyName.length());
				req.setPolicyName(policyName);

				this._groupServ.removeInlinePolicyFromGroup(this.iamClient, req);
			}
		}
	}

	/**
	 * Method to fetch map of IAM user corresponding to provided list of user
	 *
	 * @param userLs
	 *            - list of users
	 * @return map - details of users keyed by ARN
	 * @throws Exception
	 */
	public Map<String, Map<String, Object>> getIAMUsersDetailMap(
			List<User> userLs, boolean _isNativeIdentityARN)
			throws AmazonIdentityManagementException, IllegalArgumentException,
			Exception {
		// Keyed by user ARN, and returns null for an empty list. A failure while building any one
		// user aborts the whole page.
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> userMap = null;

		if (!Util.isEmpty(userLs)) {

			map = new HashMap<String, Map<String, Object>>();

			for (User user : userLs) {
				userMap = this.getIAMUserDetails(user, _isNativeIdentityARN);
				if (!Util.isEmpty(userMap)) {
					map.put(user.getArn(), userMap);
				}
			}

		}
		return map;
	}

	/**
	 * Method to fetch map of IAM all user's details
	 *
	 * @param pageSize
	 *            - pagesize of fetched result
	 * @param requestMarker
	 *            - last returned marker
	 * @return map of all user'd details
	 */
	public Map<String, Map<String, Object>> getAllIamUsers(int pageSize,
			String requestMarker, boolean _isNativeIdentityARN) {
		// Fetches one page of users and creates a new _iamUserServ on every call. Errors go to
		// thowAnExceptionForAggregation; if that does not throw, null is returned.
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;

		Map<String, Map<String, Object>> iamUserMap = null;
		ListUsersResult userResult = null;
		List<User> iamUserList = null;

		try {
			this._iamUserServ = (IAMUserService) this
					.getServiceClass(this.iamUserServiceClassName);

			userResult = this._iamUserServ.getUserListResult(this.iamClient,
					null, requestMarker, pageSize);

			// The caller reads this through getMarker to request the next page.
			this.marker = userResult.getMarker();
			iamUserList = this._iamUserServ.getUserList(userResult);
			iamUserMap = this.getIAMUsersDetailMap(iamUserList,
					_isNativeIdentityARN);
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}

		return iamUserMap;
	}

	/**
	 * This method contains the exception handling logic corresponding to aggregation
	 *
	 * @param e
	 *            - Exception Object
	 */
	public void thowAnExceptionForAggregation(Exception e) {
		// Logs the failure and sends IAM or Organizations errors with the three codes checked
		// below to the exception handler, along with the current operation type. SDK client errors
		// are turned into ConnectionFailedException. An exception that is not an
		// SdkClientException and is not rethrown by the handler is only logged. The method then
		// returns normally, and the calling aggregation method returns null.
		log.error("Exception in Aggregation for objectType " + this.objectType,
				e);

		if (e instanceof AmazonIdentityManagementException || e instanceof AWSOrganizationsException) {
			final AmazonServiceException ex = (AmazonServiceException) e;

			if (ex.getErrorCode().equalsIgnoreCase("AccessDenied")) {
				this._exceptionService.handleException(e, null, this._currOpType);
			}
			if (ex.getErrorCode().equalsIgnoreCase("SignatureDoesNotMatch")) {
				this._exceptionService.handleException(e, null, this._currOpType);
			}

			if (ex.getErrorCode().equalsIgnoreCase("InvalidClientTokenId")) {
				this._exceptionService.handleException(e, null, this._currOpType);
			}
		}

		if (e instanceof SdkClientException) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new ConnectionFailedException(e.getMessage(), null, null);
		}
	}

	/**
	 * Method to fetch map of IAM managed policy's details corresponding to
	 * object type
	 *
	 * @param pageSize
	 *            - pagesize of fetched result
	 * @param requestMarker
	 *            - last returned marker
	 * @param objectType
	 *            - the object type
	 * @return map of AWS managed or customer managed policy details
	 */

	public Map<String, Map<String, Object>> getAllPolicies(int pageSize,
			String requestMarker, String objectType) {
		// Fetches one page of managed policies.
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;

		Map<String, Map<String, Object>> policyMap = null;
		ListPoliciesResult policyResult = null;
		ListPoliciesRequest listPoliciesRequest = null;
		List<Policy> policyList = null;

		try {
			if (this.policyServ == null) {
				this.policyServ = (IAMPolicyService) this
						.getServiceClass(this.policyServiceClassName);
			}

			listPoliciesRequest = new ListPoliciesRequest();

			// Any objectType other than AWSManagedPolicy lists the customer managed ("Local")
			// policies.
			if (objectType.equalsIgnoreCase("AWSManagedPolicy")) {
				listPoliciesRequest.setScope("AWS");
			} else {
				listPoliciesRequest.setScope("Local");
			}

			policyResult = this.policyServ.getPolicyListResult(
					this.iamClient, listPoliciesRequest, requestMarker,
					pageSize);

			this.marker = policyResult.getMarker();
			policyList = this.policyServ.getPolicyList(policyResult);
			policyMap = this.getPolicyDetailMap(policyList);
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}

		return policyMap;
	}

	/**
	 * Method to get single policy details from policy ARN
	 *
	 * @param policyARN
	 *            - the policy ARN
	 * @return map of single policy's details
	 * @throws ObjectNotFoundException
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public Map<String, Object> getPolicy(String policyARN)
			throws ObjectNotFoundException, ConnectorException, Exception {

		// NoSuchEntityException becomes ObjectNotFoundException. Every other failure, including
		// failures while building the details, becomes ConnectorException. Returns null when the
		// service returns no policy.
		Map<String, Object> map = null;
		try {
			if (this.policyServ == null) {
				this.policyServ = (IAMPolicyService) this
						.getServiceClass(this.policyServiceClassName);
			}

			final Policy policy = this.policyServ.getPolicy(this.iamClient,
					policyARN);
			if (policy != null) {
				map = this.getPolicyDetail(policy);
			}
		} catch (Exception e) {
			if (e instanceof NoSuchEntityException) {
				throw new ObjectNotFoundException(policyARN
						+ " doesn't exist on AWS system- ", e);
			} else {
				throw new ConnectorException("Failed to retrieve policy "
						+ policyARN + ". Exception -", e);
			}

		}

		return map;
	}

	/**
	 * Method to create a AWS customer managed policy based on provided inputs
	 *
	 * @param items
	 * @return policyARN - ARN of the created policy
	 * @throws ConnectorException,InvalidRequestException
	 */
	public String createIAMPolicy(List<Item> items)
			throws ConnectorException, InvalidRequestException {
		// Returns the ARN of the new policy. A document that is not valid JSON, or a
		// MalformedPolicyDocumentException from AWS, is reported as InvalidRequestException, and
		// every other failure becomes ConnectorException.
		String policyARN = null;
		String policyName = null;

		try {
			this.policyServ = (IAMPolicyService) this
					.getServiceClass(this.policyServiceClassName);

			final CreatePolicyRequest createPolicyRequest = this.formCreatePolicyReq(items);
			policyName = createPolicyRequest.getPolicyName();
			policyARN = this.policyServ.createPolicy(this.iamClient,
					createPolicyRequest);

		} catch (Exception e) {
			if (e instanceof InvalidRequestException) {
				throw (InvalidRequestException) e;
			}
			if (e instanceof MalformedPolicyDocumentException) {
				log.error("PolicyDocument contains invalid JSON: ", e);
				throw new InvalidRequestException(
						"Policy " + policyName + " contains invalid JSON PolicyDocument. "
								+ e);
			}
			log.error("Failed to create AWS customer managed policy. ", e);

			throw new ConnectorException(
					"Failed to create AWS Customer Managed Policy. ", e);

		}
		return policyARN;
	}

	/**
	 * This method will form the Reqeust Object to create a AWS customer managed
	 * policy.
	 *
	 * @param items
	 *            - List of Items to create a request
	 * @return CreatePolicyRequest - request for creating the policy
	 * @throws InvalidRequestException
	 */
	private CreatePolicyRequest formCreatePolicyReq(List<Item> items)
			throws InvalidRequestException, Exception {

		// Item names match ignoring case, and a later item with the same name overrides an earlier
		// one. Empty values are left unset rather than sent, so a missing PolicyName or PolicyJSON
		// is rejected by AWS, not here. The document is checked only for JSON syntax before
		// sending.
		final CreatePolicyRequest createPolicyRequest = new CreatePolicyRequest();
		String policyName = null;
		String description = null;
		String path = null;
		String policyDocument = null;

		for (final Item item : items) {
			if (item.getName().equalsIgnoreCase("PolicyName")) {
				policyName = Util.otos(item.getValue());
			}
			if (item.getName().equalsIgnoreCase("Description")) {
				description = Util.otos(item.getValue());
			}
			if (item.getName().equalsIgnoreCase("Path")) {
				path = Util.otos(item.getValue());
			}
			if (item.getName().equalsIgnoreCase("PolicyJSON")) {
				policyDocument = Util.otos(item.getValue());
			}
		}

		if (Util.isNotNullOrEmpty(policyName)) {
			createPolicyRequest.setPolicyName(policyName);
		}
		if (Util.isNotNullOrEmpty(description)) {
			createPolicyRequest.setDescription(description);
		}
		if (Util.isNotNullOrEmpty(path)) {
			createPolicyRequest.setPath(path);
		}

		if (Util.isNotNullOrEmpty(policyDocument)) {
			this.validatePolicyDocument(policyDocument);
			createPolicyRequest.setPolicyDocument(policyDocument);
		}

		return createPolicyRequest;
	}

	/**
	 * This method will validate the Policy Document passed in the request
	 *
	 * @param policyDocument
	 *            - String representation of JSON for create policy
	 * @throws InvalidRequestException
	 */
	private void validatePolicyDocument(String policyDocument)
			throws InvalidRequestException {

		// Checks syntax only: any parsable JSON passes, and the policy grammar is left to IAM.
		try {
			JsonUtil.parse(policyDocument);
		} catch (Exception e) {
			log.error("PolicyDocument contains invalid JSON: ", e);
			throw new InvalidRequestException(
					"PolicyDocument contains invalid JSON.", e);
		}
	}

	/**
	 * Method to fill the value in map.
	 *
	 * @param map
	 *            - map needs to be filled
	 * @param attributeName
	 *            - name of the attribute
	 * @param attributeValue
	 *            - value of the attribute
	 */
	public void fillValuesInMap(Map<String, Object> map, String attributeName,
			Object attributeValue) {
		// A null map, an empty attribute name or a null value is ignored, so absent keys stand for
		// null. Dates are stored as text from formatDate. All other values, empty lists included,
		// are stored unchanged.
		if (null != map && Util.isNotNullOrEmpty(attributeName)
				&& null != attributeValue) {

			if (attributeValue instanceof Date) {
				attributeValue = formatDate((Date) attributeValue);
			}

			map.put(attributeName, attributeValue);
		}
	}

	/**
	 * Method to get group details from a list of group
	 *
	 * @param groups
	 *            - list of group
	 * @return Map group details corresponding to each group
	 * @throws Exception
	 */
	public Map<String, Map<String, Object>> getGroupDetailMap(List<Group> groups)
			throws Exception {
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> eachGroupDetail = null;
		if (null != groups) {
			map = new HashMap<String, Map<String, Object>>();

			for (Group group : groups) {
				eachGroupDetail = this.getGroupDetail(group);
				String groupArn = group.getArn();
				if (Util.isNotNullOrEmpty(groupArn) && !Util.isEmpty(eachGroupDetail)) {
					map.put(groupArn, eachGroupDetail);
				}
			}

		} else {
			throw new Exception("No group present.");
		}

		return map;
	}

	/**
	 * This method returns details of each group object.
	 *
	 * @param group
	 *            - group object
	 * @return map of group details
	 */
	public Map<String, Object> getGroupDetail(Group group) throws Exception {
		// When either managed attribute is requested, both AWSManagedPolicies and
		// CustomerManagedPolicies are filled from the one lookup.
		Map<String, Object> map = null;

		Map<String, List<String>> managedPoliciesMap = null;
		List<String> inlinePermissionList = null;

		if (null != group) {
			map = new HashMap<String, Object>();
			String arn = group.getArn();
			String groupName = group.getGroupName();

			this.fillValuesInMap(map, "ARN", arn);
			this.fillValuesInMap(map, "CreateDate", group.getCreateDate());
			this.fillValuesInMap(map, "Path", group.getPath());
			this.fillValuesInMap(map, "GroupId", group.getGroupId());
			this.fillValuesInMap(map, "GroupName", groupName);

			// fetching managed policies map associated with groups
			if (null != this.attr
					&& (this.attr.contains("AWSManagedPolicies") || this.attr
					.contains("CustomerManagedPolicies"))) {
				managedPoliciesMap = this.getAllGroupManagedPolicy(groupName);
				if (!Util.isEmpty(managedPoliciesMap)) {
					this.fillValuesInMap(map, "AWSManagedPolicies",
							managedPoliciesMap.get("AWSManagedPolicies"));
					this.fillValuesInMap(map, "CustomerManagedPolicies",
							managedPoliciesMap.get("CustomerManagedPolicies"));
				}
			}

			// fetching inline permissions associated with group
			if (null != this.attr && this.attr.contains("InlinePolicies")) {
				inlinePermissionList = this.getAllGroupInlinePolicy(groupName,
						arn);
				this.fillValuesInMap(map, "InlinePolicies",
						inlinePermissionList);
			}
		}
		return map;
	}

	/**
	 * Method to get the IAM group from group arn
	 *
	 * @param groupARN
	 *            - the group ARN
	 * @return the group map
	 * @throws ObjectNotFoundException
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public Map<String, Object> getIAMGroup(String groupARN)
			throws ObjectNotFoundException, ConnectorException, Exception {
		Map<String, Object> map = null;
		this.initializeIAMGroupService();
		// A null group becomes ObjectNotFoundException. Exceptions from the lookup itself
		// propagate unchanged.
		Group group = this._groupServ.getGroup(this.iamClient, groupARN);
		if (group != null) {
			map = this.getGroupDetail(group);
		} else if (null == group) {
			throw new ObjectNotFoundException("Group object not found.");
		}

		return map;
	}

	/**
	 * Method to get one page of group details.
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - marker to be fetched
	 * @return map of group details corresponding to give marker
	 */
	public Map<String, Map<String, Object>> getAllGroups(int pageSize,
			String requestMarker) {
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String, Map<String, Object>> groupMap = null;
		ListGroupsResult groupResult = null;
		List<Group> groupList = null;
		try {
			// Uses a fresh local service instance for this page and leaves _groupServ untouched.
			IAMGroupService groupServ = (IAMGroupService) this
					.getServiceClass(this.groupServiceClassName);

			groupResult = groupServ.getGroupListResult(this.iamClient, null,
					requestMarker, pageSize);

			this.marker = groupResult.getMarker();
			groupList = groupServ.getGroupList(groupResult);
			groupMap = this.getGroupDetailMap(groupList);
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return groupMap;
	}

	/**
	 * Method to get one page of role details
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - marker to be fetched
	 * @return Map role details corresponding to each role
	 */
	public Map<String, Map<String, Object>> getAllRoles(int pageSize,
			String requestMarker) {
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String, Map<String, Object>> roleMap = null;
		ListRolesResult roleResult = null;
		List<Role> roleList = null;

		try {
			IAMRoleService roleServ = (IAMRoleService) this
					.getServiceClass(this.iamRoleServiceClassName);

			roleResult = roleServ.getRoleListResult(this.iamClient, null,
					requestMarker, pageSize);

			this.marker = roleResult.getMarker();
			roleList = roleServ.getRoleList(roleResult);
			roleMap = this.getRoleDetailMap(roleList);
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}

		return roleMap;
	}

	/**
	 * Method to get role details from a list of Role
	 *
	 * @param roles
	 *            - list of roles
	 * @return Map role details corresponding to each role
	 * @throws Exception
	 */
	public Map<String, Map<String, Object>> getRoleDetailMap(List<Role> roles)
			throws Exception {
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> eachGroupDetail = null;
		if (null != roles) {
			map = new HashMap<String, Map<String, Object>>();

			for (Role role : roles) {
				eachGroupDetail = this.getRoleDetail(role);
				String groupArn = role.getArn();
				if (Util.isNotNullOrEmpty(groupArn) && !Util.isEmpty(eachGroupDetail)) {
					map.put(groupArn, eachGroupDetail);
				}
			}

		} else {
			throw new Exception("No group present.");
		}

		return map;
	}

	/**
	 * Method to get role detail
	 *
	 * @param role
	 *            - role object
	 * @return Map role details
	 */
	public Map<String, Object> getRoleDetail(Role role) throws Exception {
		// The trust policy, managed policies and inline policies are each fetched only when the
		// schema requests them. Each one costs separate calls per role.
		Map<String, Object> map = null;
		Map<String, List<String>> managedPoliciesMap = null;
		List<String> inlinePermissionList = null;
		String roleDoc = null;

		if (null != role) {
			map = new HashMap<String, Object>();
			String arn = role.getArn();

			String roleName = role.getRoleName();

			this.fillValuesInMap(map, "ARN", arn);

			this.fillValuesInMap(map, "CreateDate", role.getCreateDate());

			this.fillValuesInMap(map, "Path", role.getPath());

			this.fillValuesInMap(map, "RoleId", role.getRoleId());

			this.fillValuesInMap(map, "Description", role.getDescription());

			// MaxSessionDuration is stored as text.
			this.fillValuesInMap(map, "MaxSessionDuration",
					Util.itoa(role.getMaxSessionDuration()));

			this.fillValuesInMap(map, "RoleName", roleName);

			if (null != this.attr && this.attr.contains("TrustPolicyJSON")) {
				// Fetching Role Document

				roleDoc = role.getAssumeRolePolicyDocument();
				if (null != roleDoc) {
					// IAM returns the trust policy URL-encoded, so it is decoded before being
					// stored and parsed. The "*permissions*" of a role come from this trust
					// policy, not from its attached or inline policies.
					roleDoc = URLDecoder.decode(roleDoc, "UTF-8");
					this.fillValuesInMap(map, "TrustPolicyJSON", roleDoc);
				}

				if (Util.isNotNullOrEmpty(roleDoc)) {
					try {
						final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
								roleDoc);
						this.fillValuesInMap(map, "*permissions*",
								policyPermissionParser.getAll());
					} catch (Exception e) {
						if (log.isErrorEnabled()) {
							log.error(
									"Got exception while creating direct permission for Role::policy "
											+ arn, e);
						}
					}
				}
			}

			// fetching managed policies associated with roles.
			if (null != this.attr
					&& (this.attr.contains("AWSManagedPolicies") || this.attr
					.contains("CustomerManagedPolicies"))) {
				managedPoliciesMap = this.getAllRoleManagedPolicy(roleName);
				if (!Util.isEmpty(managedPoliciesMap)) {
					this.fillValuesInMap(map, "AWSManagedPolicies",
							managedPoliciesMap.get("AWSManagedPolicies"));
					this.fillValuesInMap(map, "CustomerManagedPolicies",
							managedPoliciesMap.get("CustomerManagedPolicies"));
				}
			}

			// fetching inline permission associated roles.
			if (null != this.attr && this.attr.contains("InlinePolicies")) {
				inlinePermissionList = this.getAllRoleInlinePolicy(roleName,
						arn);
				this.fillValuesInMap(map, "InlinePolicies",
						inlinePermissionList);
			}
		}
		return map;
	}

	/**
	 * Method to get the IAM role from role arn
	 *
	 * @param roleARN
	 *            - the role ARN
	 * @return the role map
	 * @throws ObjectNotFoundException
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public Map<String, Object> getIAMRole(String roleARN)
			throws ObjectNotFoundException, ConnectorException, Exception {
		Map<String, Object> map = null;
		this.initializeIAMRoleService();
		Role role = this.iamRoleServ.getRole(this.iamClient, roleARN);
		if (role != null) {
			map = this.getRoleDetail(role);
		} else if (null == role) {
			throw new ObjectNotFoundException("Role object not found.");
		}

		return map;
	}

	/**
	 * Method to fetch the managed policies corresponding to role name
	 *
	 * @param roleName
	 *            - role name
	 * @return managed policies mapped to role name
	 * @throws Exception
	 */
	public Map<String, List<String>> getAllRoleManagedPolicy(String roleName)
			throws Exception {
		this.initializeIAMRoleService();
		Map<String, List<String>> managedPoliciesMap = this.iamRoleServ
				.getRoleManagedPolicy(this.iamClient, roleName);

		return managedPoliciesMap;
	}

	/**
	 * Method gets list of each inline policy associated with provided role name
	 *
	 * @param roleName
	 *            - Role Name to be searched
	 * @param arn
	 *            - ARN of role
	 * @return list of inline policies corresponding to Role
	 * @throws Exception
	 */
	public List<String> getAllRoleInlinePolicy(String roleName, String arn)
			throws Exception {
		this.initializeIAMRoleService();
		List<String> permissionList = this.iamRoleServ.getRoleInlinePolicy(
				this.iamClient, roleName, arn);

		return permissionList;
	}

	/**
	 * Method to detach managed policy from Role
	 *
	 * @param policyArn
	 *            - Policy which needs to be detached
	 * @param roleName
	 *            - resource identity
	 */
	public void detachRoleManagedPolicy(String policyArn, String roleName)
			throws AmazonIdentityManagementException, Exception {
		this.initializeIAMRoleService();
		DetachRolePolicyRequest req = new DetachRolePolicyRequest();
		req.setRoleName(roleName);
		req.setPolicyArn(policyArn);
		this.iamRoleServ.removeRoleManagedPolicy(this.iamClient, req);
	}

	/**
	 * Method to attach managed policy to Role
	 *
	 * @param policyArn
	 *            - Policy which needs to be attached
	 * @param roleName
	 *            - resource identity
	 */
	public void attachManagedPolicyToRole(String policyArn, String roleName)
			throws Exception {
		this.initializeIAMRoleService();
		AttachRolePolicyRequest req = new AttachRolePolicyRequest();
		req.setPolicyArn(policyArn);
		req.setRoleName(roleName);
		this.iamRoleServ.addPolicyToRole(this.iamClient, req);
	}

	/**
	 * Method used to list all the AWS account under the Org Tree
	 *
	 * @return List if accounts
	 * @throws Exception
	 */
	public List<Account> listAWSAccounts() throws Exception {
		if (null == this.awsAccountService) {
			this.awsAccountService = (AWSAccountService) this
					.getServiceClass(this.awsAccountServiceClassName);
		}
		return this.awsAccountService.getAWSAccountList(this.orgClient);
	}

	/**
	 * Method to recreate the inline policy
	 *
	 * @param inlinePolicyId
	 *            - Inline Policy Id
	 * @return map - details of inline policy
	 */
	public Map<String, Object> getInlinePolicy(String inlinePolicyId)
			throws ObjectNotFoundException, ConnectorException, Exception {
		// Reads an inline policy back from its composite id; see parseInlinePolicyId. Returns null
		// when the id is empty or any of its three parts is missing. A malformed id throws
		// ConnectorException from the parser.
		Map<String, Object> map = null;
		String inlinePolicyName = null;
		String inlinePolicyObjectType = null;
		String inlinePolicyObjectName = null;

		final Map<String, String> inlinePolicyDetailMap = this
				.parseInlinePolicyId(inlinePolicyId);

		if (log.isDebugEnabled()) {
			log.debug("Inline policy detail map is " + inlinePolicyDetailMap);
		}

		if (!Util.isEmpty(inlinePolicyDetailMap)) {

			inlinePolicyName = inlinePolicyDetailMap.get("InlinePolicyName");
			inlinePolicyObjectType = inlinePolicyDetailMap
					.get("inlinePolicyObjectType");
			inlinePolicyObjectName = inlinePolicyDetailMap
					.get("inlinePolicyObjectName");

			if (Util.isNotNullOrEmpty(inlinePolicyName)
					&& Util.isNotNullOrEmpty(inlinePolicyObjectType)
					&& Util.isNotNullOrEmpty(inlinePolicyObjectName)) {
				map = this.prepareInlinePolicyRO(inlinePolicyId,
						inlinePolicyName, inlinePolicyObjectType,
						inlinePolicyObjectName);
			}
		}
		return map;
	}

	/**
	 * Method to fetch the inline policy from AWS by using the details provided
	 * through inline policy id
	 *
	 * @param inlinePolicyId
	 *            - Inline Policy Id
	 * @param inlinePolicyName
	 *            - Inline Policy Name
	 * @param objectType
	 *            - Object Type(User,Role or Group)
	 * @param objectName
	 *            - Object Name
	 * @return inlinePolicyMap - Inline Policy Map
	 */
	public Map<String, Object> prepareInlinePolicyRO(String inlinePolicyId,
			String inlinePolicyName, String objectType, String objectName)
					throws AmazonIdentityManagementException, IllegalArgumentException,
					Exception {
		Map<String, Object> inlinePolicyMap = null;

		// The type must be the lowercase resource type taken from the ARN. Any other value yields
		// null.
		if (objectType.equals("user")) {
			inlinePolicyMap = this.getUserInlinePolicy(inlinePolicyId,
					objectName, inlinePolicyName);
		} else if (objectType.equals("role")) {
			inlinePolicyMap = this.getRoleInlinePolicy(inlinePolicyId,
					objectName, inlinePolicyName);
		} else if (objectType.equals("group")) {
			inlinePolicyMap = this.getGroupInlinePolicy(inlinePolicyId,
					objectName, inlinePolicyName);
		}

		return inlinePolicyMap;
	}

	/**
	 * Method to recreate Role inline policy by using roleName and policy name
	 * from inline policy id
	 *
	 * @param inlinePolicyId
	 *            - Inline Policy Id
	 * @param objectName
	 *            - Object Name
	 * @param inlinePolicyName
	 *            - Inline Policy Name
	 * @return inlinePolicyMap- Inline Policy Map
	 */
	public Map<String, Object> getRoleInlinePolicy(String inlinePolicyId,
			String objectName, String inlinePolicyName)
					throws AmazonIdentityManagementException, IllegalArgumentException,
					Exception {
		// On the fetch, NoSuchEntityException becomes ObjectNotFoundException and any other error
		// becomes ConnectorException. A document that fails to decode or parse is only logged. The
		// map then keeps Name and Id, plus PolicyJSON if decoding succeeded.
		Map<String, Object> inlinePolicyMap = null;

		if (Util.isNotNullOrEmpty(objectName)
				&& Util.isNotNullOrEmpty(inlinePolicyName)) {
			final GetRolePolicyRequest reqPerPolicy = new GetRolePolicyRequest();
			reqPerPolicy.setRoleName(objectName);
			reqPerPolicy.setPolicyName(inlinePolicyName);
			GetRolePolicyResult resPerPolicy = new GetRolePolicyResult();
			try {
				resPerPolicy = this.iamClient.getRolePolicy(reqPerPolicy);
			} catch (Exception e) {
				log.error("Failed to retrieve inline policy: "
						+ inlinePolicyId, e);
				if (e instanceof NoSuchEntityException) {
					throw new ObjectNotFoundException(inlinePolicyId
							+ " doesn't exist on AWS system: ", e);

				} else {
					throw new ConnectorException(
							"Failed to retrieve inline policy " + inlinePolicyId, e);

				}
			}

			inlinePolicyMap = new HashMap<String, Object>();
			this.fillValuesInMap(inlinePolicyMap, "Name", inlinePolicyName);
			this.fillValuesInMap(inlinePolicyMap, "Id", inlinePolicyId);
			if (log.isDebugEnabled()) {
				log.debug("user name is " + objectName);
				log.debug("policy name is " + inlinePolicyName);
			}
			String jsonDoc = resPerPolicy.getPolicyDocument();
			if (null != jsonDoc) {
				try {
					jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
					this.fillValuesInMap(inlinePolicyMap, "PolicyJSON", jsonDoc);

					if (Util.isNotNullOrEmpty(jsonDoc)) {
						final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
								jsonDoc);
						final Object permList = policyPermissionParser.getAll();
						if (null != permList) {
							this.fillValuesInMap(inlinePolicyMap,
									"*permissions*",
									policyPermissionParser.getAll());
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error(
								"Got exception while creating direct permission for Inline policy::"
										+ inlinePolicyId, e);
					}
				}
			}

			return inlinePolicyMap;
		} else {
			throw new ConnectorException(
					"The Inline Policy don't have a proper format.");
		}

	}

	/**
	 * Method to recreate group inline policy by using groupName and policy
	 * name from inline policy id
	 *
	 * @param inlinePolicyId
	 *            - Inline Policy Id
	 * @param objectName
	 *            - Object Name
	 * @param inlinePolicyName
	 *            - Inline Policy Name
	 * @return inlinePolicyMap- Inline Policy Map
	 */
	public Map<String, Object> getGroupInlinePolicy(String inlinePolicyId,
			String objectName, String inlinePolicyName)
					throws AmazonIdentityManagementException, IllegalArgumentException,
					Exception {
		// Same contract as getRoleInlinePolicy, for groups. Here the thrown exceptions carry only
		// the message text of the original error.
		Map<String, Object> inlinePolicyMap = null;

		if (Util.isNotNullOrEmpty(objectName)
				&& Util.isNotNullOrEmpty(inlinePolicyName)) {

			final GetGroupPolicyRequest reqPerPolicy = new GetGroupPolicyRequest();
			reqPerPolicy.setGroupName(objectName);
			reqPerPolicy.setPolicyName(inlinePolicyName);
			GetGroupPolicyResult resPerPolicy = new GetGroupPolicyResult();
			try {
				resPerPolicy = this.iamClient.getGroupPolicy(reqPerPolicy);
			} catch (Exception e) {
				if (e instanceof NoSuchEntityException) {
					throw new ObjectNotFoundException(inlinePolicyId
							+ " does not exist on AWS system- " + e.getMessage());
				} else {
					throw new ConnectorException("Failed to retrieve user "
							+ inlinePolicyId + ". Exception -" + e.getMessage());
				}
			}

			inlinePolicyMap = new HashMap<String, Object>();
			this.fillValuesInMap(inlinePolicyMap, "Name", inlinePolicyName);
			this.fillValuesInMap(inlinePolicyMap, "Id", inlinePolicyId);
			if (log.isDebugEnabled()) {
				log.debug("group name is " + objectName);
				log.debug("policy name is " + inlinePolicyName);
			}
			String jsonDoc = resPerPolicy.getPolicyDocument();
			if (null != jsonDoc) {

				try {

					jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
					this.fillValuesInMap(inlinePolicyMap, "PolicyJSON", jsonDoc);
					if (Util.isNotNullOrEmpty(jsonDoc)) {
						final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
								jsonDoc);
						final Object permList = policyPermissionParser.getAll();
						if (null != permList) {
							this.fillValuesInMap(inlinePolicyMap,
									"*permissions*",
									policyPermissionParser.getAll());
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error(
								"Got exception while creating direct permission for Inline policy::"
										+ inlinePolicyId, e);
					}
				}
			}

			return inlinePolicyMap;
		} else {
			throw new ConnectorException(
					"The Inline Policy don't have a proper format.");
		}
	}

	/**
	 * Method to recreate User inline policy by using userName and policy name
	 * from inline policy id
	 *
	 * @param inlinePolicyId
	 *            - Inline Policy Id
	 * @param objectName
	 *            - Object Name
	 * @param inlinePolicyName
	 *            - Inline Policy Name
	 * @return inlinePolicyMap- Inline Policy Map
	 */
	public Map<String, Object> getUserInlinePolicy(String inlinePolicyId,
			String objectName, String inlinePolicyName)
					throws AmazonIdentityManagementException, IllegalArgumentException,
					Exception {
		// Same contract as getRoleInlinePolicy, for users.
		Map<String, Object> inlinePolicyMap = null;

		if (Util.isNotNullOrEmpty(objectName)
				&& Util.isNotNullOrEmpty(inlinePolicyName)) {
			final GetUserPolicyRequest reqPerPolicy = new GetUserPolicyRequest();
			reqPerPolicy.setUserName(objectName);
			reqPerPolicy.setPolicyName(inlinePolicyName);
			GetUserPolicyResult resPerPolicy = new GetUserPolicyResult();

			try {
				resPerPolicy = this.iamClient.getUserPolicy(reqPerPolicy);
			} catch (Exception e) {

				if (e instanceof NoSuchEntityException) {
					throw new ObjectNotFoundException(inlinePolicyId
							+ " doesn't exist on AWS system- ", e);
				} else {
					throw new ConnectorException("Failed to retrieve user "
							+ inlinePolicyId + ". Exception -", e);
				}
			}

			inlinePolicyMap = new HashMap<String, Object>();
			this.fillValuesInMap(inlinePolicyMap, "Name", inlinePolicyName);
			this.fillValuesInMap(inlinePolicyMap, "Id", inlinePolicyId);

			if (log.isDebugEnabled()) {
				log.debug("user name is " + objectName);
				log.debug("policy name is " + inlinePolicyName);
			}
			String jsonDoc = resPerPolicy.getPolicyDocument();
			if (null != jsonDoc) {
				try {

					// Document is URL encoded as returned by GetUserPolicy, so
					// decode it to get the actual document
					jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
					this.fillValuesInMap(inlinePolicyMap, "PolicyJSON", jsonDoc);

					if (Util.isNotNullOrEmpty(jsonDoc)) {
						final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
								jsonDoc);
						final Object permList = policyPermissionParser.getAll();
						if (null != permList) {
							this.fillValuesInMap(inlinePolicyMap,
									"*permissions*",
									policyPermissionParser.getAll());
						}
					}
				} catch (Exception e) {
					if (log.isErrorEnabled()) {
						log.error(
								"Got exception while creating direct permission for Inline policy::"
										+ inlinePolicyId, e);
					}

				}
			}

			return inlinePolicyMap;
		} else {
			throw new ConnectorException(
					"The Inline Policy don't have a proper format.");
		}
	}

	/**
	 * This method is to parse the inline policy id to get username/roleName/policyName
	 *
	 * @param inlinePolicyId
	 *            - Inline Policy Id
	 * @return inlinePolValueMap - Inline Policy Map
	 */
	public Map<String, String> parseInlinePolicyId(String inlinePolicyId)
			throws ConnectorException {
		// Splits ids of the form "<entity ARN>:InlinePolicy:<policy name>", as built by the
		// get*InlinePolicyDetailMap methods. For
		// "arn:aws:iam::123456789012:role/Deploy:InlinePolicy:S3Read", the ARN part is
		// "arn:aws:iam::123456789012:role/Deploy", the name is "S3Read", the type is "role" and
		// the object name is "Deploy". An id without ":InlinePolicy:", or an ARN part without "/",
		// makes substring throw, which is reported as ConnectorException. Returns null for an
		// empty id, and parts that come out empty are left out of the map.
		Map<String, String> inlinePolValueMap = null;
		String arn = null;
		String objectType = null;
		String objectTypeName = null;
		String inlinePolicyName = null;
		try {
			if (Util.isNotNullOrEmpty(inlinePolicyId)) {
				inlinePolValueMap = new HashMap<String, String>();
				arn = inlinePolicyId.substring(0,
						inlinePolicyId.indexOf(":InlinePolicy:"));

				inlinePolicyName = inlinePolicyId.substring(
						inlinePolicyId.lastIndexOf(":") + 1,
						inlinePolicyId.length());

				if (Util.isNotNullOrEmpty(inlinePolicyName)) {
					inlinePolValueMap.put("InlinePolicyName", inlinePolicyName);
				}

				objectType = arn.substring(arn.lastIndexOf(":") + 1,
						arn.indexOf("/", arn.lastIndexOf(":")));
				objectTypeName = arn.substring(arn.lastIndexOf("/") + 1,
						arn.length());

				if (Util.isNotNullOrEmpty(objectType)) {
					inlinePolValueMap.put("inlinePolicyObjectType", objectType);
				}
				if (Util.isNotNullOrEmpty(objectTypeName)) {
					inlinePolValueMap.put("inlinePolicyObjectName",
							objectTypeName);
				}

			}
		} catch (Exception e) {
			throw new ConnectorException(
					"ARN of inline policy is not in correct format " + e);
		}
		return inlinePolValueMap;
	}

	/**
	 * Method to get all the inline policy associated to user,role and group
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - marker to be fetched
	 * @return map of inline policy details corresponding to give marker
	 */
	public Map<String, Map<String, Object>> getAllInlinePolicy(int pageSize,
			String requestMarker) {
		// Returns one non-empty batch of inline policies per call, working through users, then
		// groups, then roles. Apart from errors, an empty map comes back only once all three
		// phases are done. The phase flags must be reset with
		// setInlinePolicyBooleanAttributesToFalse before a new run.
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;

		Map<String, Map<String, Object>> inlinePoliciesMap = null;
		try {

			if (null == inlinePoliciesMap) {
				inlinePoliciesMap = new HashMap<String, Map<String, Object>>();
			}
			if (log.isDebugEnabled()) {
				log.debug("doneWithUserInlinePolicyAggregation "
						+ this.doneWithUserInlinePolicyAggregation);
				log.debug("doneWithRoleInlinePolicyAggregation "
						+ this.doneWithRoleInlinePolicyAggregation);
				log.debug("doneWithRoleInlinePolicyAggregation "
						+ this.doneWithRoleInlinePolicyAggregation);
			}

			// Keeps fetching pages while nothing has been found and some phase is unfinished. A
			// stretch of entities without inline policies therefore does not end the iteration
			// early. A phase that fails is marked done, which keeps this loop finite.
			while (Util.isEmpty(inlinePoliciesMap)
					&& (!this.doneWithUserInlinePolicyAggregation
					|| !this.doneWithGroupInlinePolicyAggregation
					|| !this.doneWithRoleInlinePolicyAggregation)) {

				if (!this.doneWithUserInlinePolicyAggregation) {
					this.populateInlinePolicyMap(inlinePoliciesMap,
							this.getAllUserInlinePolicy(pageSize, requestMarker));
				}

				// The flags are checked again after the user call, so the last user page and the
				// first group page can land in the same batch.
				if (this.doneWithUserInlinePolicyAggregation
						&& !this.doneWithGroupInlinePolicyAggregation) {
					this.populateInlinePolicyMap(inlinePoliciesMap,
							this.getAllGroupInlinePolicy(pageSize, requestMarker));
				}

				if (this.doneWithUserInlinePolicyAggregation
						&& this.doneWithGroupInlinePolicyAggregation
						&& !this.doneWithRoleInlinePolicyAggregation) {
					this.populateInlinePolicyMap(inlinePoliciesMap,
							this.getAllRoleInlinePolicy(pageSize, requestMarker));
				}
			}
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}

		return inlinePoliciesMap;
	}

	/**
	 * Method to reset the inline policy booleans variables
	 */
	public void setInlinePolicyBooleanAttributesToFalse() {
		// Resets only the flags. The shared marker is cleared by each phase when it finishes.
		this.setDoneWithUserInlinePolicyAggregation(false);
		this.setDoneWithRoleInlinePolicyAggregation(false);
		this.setDoneWithGroupInlinePolicyAggregation(false);
	}

	/**
	 * This method will populate all the inline policy fetched in one iteration
	 * cycle
	 *
	 * @param inlinePolicyMap
	 *            - Map to be filled
	 * @param tempMap
	 *            -fetched data inline policy
	 * @return inlinePolicyMap - filled inline Policy map
	 */
	private Map<String, Map<String, Object>> populateInlinePolicyMap(
			Map<String, Map<String, Object>> inlinePolicyMap,
			Map<String, Map<String, Object>> tempMap) {

		// Keys are inline policy ids that include the owning entity's ARN, so entries from
		// different phases do not collide.
		if (!Util.isEmpty(tempMap)) {
			inlinePolicyMap.putAll(tempMap);
		}
		return inlinePolicyMap;
	}

	/**
	 * Method to fetch User inline policy map
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - Last fetched marker
	 * @return map of user inline details corresponding to give marker
	 */

	public Map<String, Map<String, Object>> getAllUserInlinePolicy(int pageSize,
			String requestMarker) {

		Map<String, Map<String, Object>> iamUserInlinePolicyMap = null;
		ListUsersResult userResult = null;
		List<User> iamUserList = null;
		try {

			// The parameter is overridden. The phase's position lives in the marker field, which
			// users, groups and roles share in turn.
			requestMarker = this.marker;

			this._iamUserServ = (IAMUserService) this
					.getServiceClass(this.iamUserServiceClassName);

			userResult = this._iamUserServ.getUserListResult(this.iamClient,
					null, requestMarker, pageSize);
			if (userResult.isTruncated()) {
				this.marker = userResult.getMarker();
				if (log.isDebugEnabled()) {
					log.debug("Fetching next chunk of users inline policy");
				}
			} else {
				// no further pages of users remain
				this.setDoneWithUserInlinePolicyAggregation(true);
				// Cleared so the group phase starts from its first page instead of reusing a user
				// marker.
				this.marker = null;
				if (log.isDebugEnabled()) {
					log.debug("Done with inline policy aggregation associated to user of one account");
				}
			}

			iamUserList = this._iamUserServ.getUserList(userResult);
			iamUserInlinePolicyMap = this
					.getIAMUsersInlinePolicyDetailMap(iamUserList);
		} catch (Exception e) {
			// Marking the phase done on failure stops getAllInlinePolicy from requesting the same
			// page again and again. This page's results are dropped, and the same handling applies
			// in the role and group phases.
			this.setDoneWithUserInlinePolicyAggregation(true);
			final String exceptionMessage = "User's Inline Policy Aggregation Error";
			this.setErrorMessage(e, exceptionMessage);
		}

		return iamUserInlinePolicyMap;
	}

	/**
	 * Method to fetch Role inline policy map
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - Last fetched marker
	 * @return map of role inline details corresponding to give marker
	 */
	public Map<String, Map<String, Object>> getAllRoleInlinePolicy(int pageSize,
			String requestMarker) {
		Map<String, Map<String, Object>> iamRoleInlinePolicyMap = null;
		ListRolesResult roleResult = null;
		List<Role> iamRoleList = null;
		try {

			requestMarker = this.marker;

			this.iamRoleServ = (IAMRoleService) this
					.getServiceClass(this.iamRoleServiceClassName);

			roleResult = this.iamRoleServ.getRoleListResult(this.iamClient,
					null, requestMarker, pageSize);
			if (roleResult.isTruncated()) {
				this.marker = roleResult.getMarker();
				if (log.isDebugEnabled()) {
					log.debug("Fetching next chunk of roles inline policy");
				}
			} else {
				// no further pages of roles remain
				this.setDoneWithRoleInlinePolicyAggregation(true);
				// The role phase is last, so clearing the marker here leaves it empty for the next
				// run.
				this.marker = null;
				if (log.isDebugEnabled()) {
					log.debug("Done with inline policy aggregation associated to role    of one account");
				}
			}

			iamRoleList = this.iamRoleServ.getRoleList(roleResult);
			iamRoleInlinePolicyMap = this
					.getIAMRoleInlinePolicyDetailMap(iamRoleList);

		} catch (Exception e) {
			this.setDoneWithRoleInlinePolicyAggregation(true);
			final String exceptionMessage = "Role's Inline Policy Aggregation Error";
			this.setErrorMessage(e, exceptionMessage);
		}
		return iamRoleInlinePolicyMap;
	}

	/**
	 * This Method will catch the exception in iterate method and put the
	 * Exception details in map.
	 *
	 * @param e
	 *            - Exception Object
	 * @param exceptionMessage
	 *            - Exception Message
	 */

	private void setErrorMessage(Exception e, String exceptionMessage) {
		// Records the error only when thowAnExceptionForAggregation throws. Exceptions it merely
		// logs are not recorded, and the phase just ends. Recorded entries make
		// logAggregationSummary fail the aggregation. A later failure with the same message
		// replaces the earlier one.
		try {
			this.thowAnExceptionForAggregation(e);
		} catch (Exception ex) {
			this.exceptionMap.put(exceptionMessage, ex);
		}
	}

	/**
	 * Method to fetch group inline policy map
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - Last fetched marker
	 * @return map of group inline details corresponding to give marker
	 */

	public Map<String, Map<String, Object>> getAllGroupInlinePolicy(
			int pageSize, String requestMarker) {
		Map<String, Map<String, Object>> iamGroupInlinePolicyMap = null;
		ListGroupsResult groupResult = null;
		List<Group> iamRoleList = null;
		try {

			// Reads the shared marker, which the user phase cleared when it finished.
			requestMarker = this.marker;

			this._groupServ = (IAMGroupService) this
					.getServiceClass(this.groupServiceClassName);

			groupResult = this._groupServ.getGroupListResult(this.iamClient,
					null, requestMarker, pageSize);
			if (groupResult.isTruncated()) {
				this.marker = groupResult.getMarker();
				if (log.isDebugEnabled()) {
					log.debug("Fetching next chunk of group inline policy");
				}
			} else {
				// no further pages of groups remain
				this.setDoneWithGroupInlinePolicyAggregation(true);
				// Cleared so the role phase starts from its first page.
				this.marker = null;
				if (log.isDebugEnabled()) {
					log.debug("Done with inline policy aggregation associated to group of one account");
				}
			}

			iamRoleList = this._groupServ.getGroupList(groupResult);
			iamGroupInlinePolicyMap = this
					.getIAMGroupInlinePolicyDetailMap(iamRoleList);
		} catch (Exception e) {
			this.setDoneWithGroupInlinePolicyAggregation(true);
			final String exceptionMessage = "Group's Inline Policy Aggregation Error";
			this.setErrorMessage(e, exceptionMessage);
		}
		return iamGroupInlinePolicyMap;
	}

	/**
	 * Method to fetch map of All Group inline policies belongs to the account
	 *
	 * @param groupLs
	 *            - List Of Groups of one AWS account
	 * @return map of IAM Group Inline Policy details( key = InlinePolicyId )
	 * @throws Exception
	 */

	public Map<String, Map<String, Object>> getIAMGroupInlinePolicyDetailMap(
			List<Group> groupLs)
					throws AmazonIdentityManagementException, IllegalArgumentException,
					Exception {
		// One entry per inline policy, keyed by the composite id that parseInlinePolicyId reads
		// back. This costs one list call per group plus one get call per policy. An IAM error on
		// any call aborts the whole page.
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> inlinePolicyMap = null;
		String inlinePolicyid = null;
		if (!Util.isEmpty(groupLs)) {

			map = new HashMap<String, Map<String, Object>>();

			for (Group group : groupLs) {
				inlinePolicyid = null;
				String arn = group.getArn();
				String groupName = group.getGroupName();

				final ListGroupPoliciesRequest req = new ListGroupPoliciesRequest();
				req.setGroupName(groupName);
				ListGroupPoliciesResult res = new ListGroupPoliciesResult();
				res = this.iamClient.listGroupPolicies(req);
				final List<String> policyNamesList = res.getPolicyNames();
				for (String policyName : policyNamesList) {
					inlinePolicyMap = new HashMap<String, Object>();
					inlinePolicyMap.put("Name", policyName);

					// For example: "arn:aws:iam::123456789012:group/Admins:InlinePolicy:S3Read".
					inlinePolicyid = new StringBuilder().append(arn).append(":")
							.append("InlinePolicy").append(":").append(policyName)
							.toString();
					inlinePolicyMap.put("Id", inlinePolicyid);

					final GetGroupPolicyRequest reqPerPolicy = new GetGroupPolicyRequest();
					reqPerPolicy.setGroupName(groupName);
					reqPerPolicy.setPolicyName(policyName);
					GetGroupPolicyResult resPerPolicy = new GetGroupPolicyResult();
					resPerPolicy = this.iamClient.getGroupPolicy(reqPerPolicy);
					String jsonDoc = resPerPolicy.getPolicyDocument();

					if (log.isDebugEnabled()) {
						log.debug("group name is " + groupName);
						log.debug("policy name is " + policyName);
					}

					if (null != jsonDoc) {

						try {

							// Document is URL encoded as returned by
							// GetGroupPolicy, so decode it to get the actual
							// document

							jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
							inlinePolicyMap.put("PolicyJSON", jsonDoc);

							if (Util.isNotNullOrEmpty(jsonDoc)) {
								try {
									final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
											jsonDoc);
									final Object permList = policyPermissionParser
											.getAll();
									if (null != permList) {
										inlinePolicyMap.put("*permissions*",
												policyPermissionParser.getAll());
									}
								} catch (Exception e) {
									if (log.isErrorEnabled()) {
										log.error(
												"Got exception while creating direct permission for Inline policy::"
														+ inlinePolicyid, e);
									}
								}
							}

							if (log.isDebugEnabled()) {
								log.debug("Json doc is " + jsonDoc);
							}
						} catch (Exception e) {
							if (log.isDebugEnabled()) {
								log.debug("Not able to get policy document for inline policy "
										+ policyName);
							}

						}
					}
					// Stored even when the document could not be read, so every listed policy has
					// at least Name and Id.
					map.put(inlinePolicyid, inlinePolicyMap);
				}

			}
		}

		return map;
	}

	/**
	 * Method to fetch map of All Roles inline policies belongs to the account
	 *
	 * @param roleLs
	 *            - List Of roles of one AWS account
	 * @return map of IAM Role Inline Policy details( key = InlinePolicyId )
	 * @throws Exception
	 */
	public Map<String, Map<String, Object>> getIAMRoleInlinePolicyDetailMap(
			List<Role> roleLs)
					throws AmazonIdentityManagementException, IllegalArgumentException,
					Exception {
		// Same shape and cost as getIAMGroupInlinePolicyDetailMap, for roles.
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> inlinePolicyMap = null;
		String inlinePolicyid = null;
		if (!Util.isEmpty(roleLs)) {
			map = new HashMap<String, Map<String, Object>>();
			for (Role role : roleLs) {
				inlinePolicyid = null;
				String arn = role.getArn();
				String roleName = role.getRoleName();
				final ListRolePoliciesRequest req = new ListRolePoliciesRequest();
				req.setRoleName(roleName);
				ListRolePoliciesResult res = new ListRolePoliciesResult();
				res = this.iamClient.listRolePolicies(req);
				final List<String> policyNamesList = res.getPolicyNames();
				for (String policyName : policyNamesList) {
					inlinePolicyMap = new HashMap<String, Object>();
					inlinePolicyMap.put("Name", policyName);
					inlinePolicyid = new StringBuilder().append(arn).append(":")
							.append("InlinePolicy").append(":").append(policyName)
							.toString();
					inlinePolicyMap.put("Id", inlinePolicyid);
					final GetRolePolicyRequest reqPerPolicy = new GetRolePolicyRequest();
					reqPerPolicy.setRoleName(roleName);
					reqPerPolicy.setPolicyName(policyName);
					GetRolePolicyResult resPerPolicy = new GetRolePolicyResult();
					resPerPolicy = this.iamClient.getRolePolicy(reqPerPolicy);
					String jsonDoc = resPerPolicy.getPolicyDocument();
					if (log.isDebugEnabled()) {
						log.debug("role name is " + roleName);
						log.debug("policy name is " + policyName);
					}
					if (null != jsonDoc) {
						try {
							jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
							inlinePolicyMap.put("PolicyJSON", jsonDoc);

							if (Util.isNotNullOrEmpty(jsonDoc)) {
								try {
									final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
											jsonDoc);
									final Object permList = policyPermissionParser
											.getAll();
									if (null != permList) {
										inlinePolicyMap.put("*permissions*",
												policyPermissionParser.getAll());
									}
								} catch (Exception e) {
									if (log.isErrorEnabled()) {
										log.error(
												"Got exception while creating direct permission for Inline policy::"
														+ inlinePolicyid, e);
									}
								}
							}
							if (log.isDebugEnabled()) {
								log.debug("Json doc is " + jsonDoc);
							}
						} catch (Exception e) {
							if (log.isDebugEnabled()) {
								log.debug("Not able to get policy document for inline policy "
										+ policyName);
							}
						}
					}
					map.put(inlinePolicyid, inlinePolicyMap);
				}
			}

		}
		return map;
	}

	/**
	 * Method to fetch map of All User Inline Policies belongs to the account
	 *
	 * @param userLs
	 *            - List Of User of one AWS account
	 * @return map of IAM User Inline Policy details( key = InlinePolicyId )
	 * @throws Exception
	 */

	public Map<String, Map<String, Object>> getIAMUsersInlinePolicyDetailMap(
			List<User> userLs)
					throws AmazonIdentityManagementException, IllegalArgumentException,
					Exception {

		// Same shape and cost as getIAMGroupInlinePolicyDetailMap, for users.
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> inlinePolicyMap = null;
		String inlinePolicyid = null;
		if (!Util.isEmpty(userLs)) {

			map = new HashMap<String, Map<String, Object>>();

			for (User user : userLs) {
				inlinePolicyid = null;
				String arn = user.getArn();
				String userName = user.getUserName();

				final ListUserPoliciesRequest req = new ListUserPoliciesRequest();
				req.setUserName(userName);
				ListUserPoliciesResult res = new ListUserPoliciesResult();
				res = this.iamClient.listUserPolicies(req);
				final List<String> policyNamesList = res.getPolicyNames();
				for (String policyName : policyNamesList) {
					inlinePolicyMap = new HashMap<String, Object>();
					inlinePolicyMap.put("Name", policyName);
					inlinePolicyid = new StringBuilder().append(arn).append(":")
							.append("InlinePolicy").append(":").append(policyName)
							.toString();
					inlinePolicyMap.put("Id", inlinePolicyid);

					final GetUserPolicyRequest reqPerPolicy = new GetUserPolicyRequest();
					reqPerPolicy.setUserName(userName);
					reqPerPolicy.setPolicyName(policyName);
					GetUserPolicyResult resPerPolicy = new GetUserPolicyResult();
					resPerPolicy = this.iamClient.getUserPolicy(reqPerPolicy);
					String jsonDoc = resPerPolicy.getPolicyDocument();
					if (log.isDebugEnabled()) {
						log.debug("user name is " + userName);
						log.debug("policy name is " + policyName);
					}
					if (null != jsonDoc) {
						try {

							jsonDoc = URLDecoder.decode(jsonDoc, "UTF-8");
							inlinePolicyMap.put("PolicyJSON", jsonDoc);

							if (Util.isNotNullOrEmpty(jsonDoc)) {
								try {
									final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
											jsonDoc);
									final Object permList = policyPermissionParser
											.getAll();
									if (null != permList) {
										inlinePolicyMap.put("*permissions*",
												policyPermissionParser.getAll());
									}
								} catch (Exception e) {
									if (log.isErrorEnabled()) {
										log.error(
												"Got exception while creating direct permission for Inline policy::"
														+ inlinePolicyid, e);
									}
								}
							}

							if (log.isDebugEnabled()) {
								log.debug("Json doc is " + jsonDoc);
							}
						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log.error(
										"Unable to get policy document for inline policy "
												+ policyName, e);
							}

						}
					}
					map.put(inlinePolicyid, inlinePolicyMap);
				}
			}

		}
		return map;
	}

	/**
	 * Method to fetch map of all aws accounts details
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - Last fetched marker
	 * @return map of AWS account details corresponding to give marker
	 */
	public Map<String, Map<String, Object>> getAllAWSAccounts(int pageSize,
			String requestMarker) {
		// Organizations uses NextToken where IAM uses Marker. It is stored in the same marker
		// field.
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String, Map<String, Object>> awsAccountMap = null;
		ListAccountsResult awsAccountResult = null;
		List<Account> awsAccountList = null;
		try {
			if (null == this.awsAccountService) {
				this.awsAccountService = (AWSAccountService) this
						.getServiceClass(this.awsAccountServiceClassName);
			}
			awsAccountResult = this.awsAccountService.getAWSAccountListResult(
					this.orgClient, null, requestMarker, pageSize);

			this.marker = awsAccountResult.getNextToken();
			awsAccountList = this.awsAccountService
					.getAWSAccountList(awsAccountResult);
			awsAccountMap = this.getAWSAccountDetailMap(awsAccountList);
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return awsAccountMap;
	}

	/**
	 * Method to list the ids of all the AWS accounts under the Org Tree
	 *
	 * @return List of account ids
	 * @throws Exception
	 */

	public List<String> getAllAWSAccountId() throws Exception {
		// Returns an empty list, not null, when the service returns no accounts.
		if (null == this.awsAccountService) {
			this.awsAccountService = (AWSAccountService) this
					.getServiceClass(this.awsAccountServiceClassName);
		}
		final List<String> accountIdList = new ArrayList<String>();
		final List<Account> accounts = this.awsAccountService
				.getAWSAccountList(this.orgClient);
		if (null != accounts) {
			for (final Account account : accounts) {
				accountIdList.add(account.getId());
			}
		}
		return accountIdList;
	}

	/**
	 * Method to get AWS account details from a list of AWS Accounts
	 *
	 * @param accounts
	 *            - list of AWS account
	 * @return Map AWS account details corresponding to each AWS account
	 * @throws Exception
	 */
	public Map<String, Map<String, Object>> getAWSAccountDetailMap(
			List<Account> accounts) throws Exception {
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> eachGroupDetail = null;

		if (null != accounts) {
			map = new HashMap<String, Map<String, Object>>();
			for (Account account : accounts) {
				eachGroupDetail = this.getAccountDetail(account);
				String groupArn = account.getArn();
				if (Util.isNotNullOrEmpty(groupArn) && !Util.isEmpty(eachGroupDetail)) {
					map.put(groupArn, eachGroupDetail);
				}
			}

		} else {
			throw new Exception("No AWS account present.");
		}
		return map;
	}

	/**
	 * Method to get AWS account detail of Account object
	 *
	 * @param account
	 *            - Account Object
	 * @return Map AWS account details
	 * @throws Exception
	 */
	public Map<String, Object> getAccountDetail(Account account)
			throws Exception {
		// OrganizationUnit costs two Organizations calls per account: one for the parent, then one
		// for the parent OU to get its ARN.
		Map<String, Object> map = null;
		if (null != account) {
			map = new HashMap<String, Object>();
			String arn = account.getArn();
			String accountId = account.getId();
			this.fillValuesInMap(map, "ARN", arn);
			this.fillValuesInMap(map, "AWSAccountId", accountId);
			this.fillValuesInMap(map, "AWSAccountName", account.getName());
			this.fillValuesInMap(map, "Email", account.getEmail());
			this.fillValuesInMap(map, "JoinedMethod", account.getJoinedMethod());
			this.fillValuesInMap(map, "JoinedTimestamp", account.getJoinedTimestamp());
			this.fillValuesInMap(map, "Status", account.getStatus());
			if (null != this.attr && this.attr.contains("OrganizationUnit")) {
				String ouId = null;
				String ouARN = null;
				try {
					ouId = this.getParent(accountId).getId();
					this.initializeOrgUnitService();
					ouARN = this.awsOrganizationUnitService.getOrganizationalUnit(
							this.orgClient, ouId).getArn();
				} catch (InvalidInputException e) {
					// The code treats InvalidInputException as meaning the parent is the root,
					// which is not an OU. The root's ARN is used only when its id equals the
					// parent id; otherwise OrganizationUnit stays out of the map.
					final Root root = this.awsOrganizationUnitService.getRoot(this.orgClient);
					if (root.getId().equals(ouId)) {
						ouARN = root.getArn();
					}
				}
				this.fillValuesInMap(map, "OrganizationUnit", ouARN);
			}

		}

		return map;
	}

	/**
	 * Method to get single AWS account details from AWS account arn
	 *
	 * @param awsAccountARN
	 *            - the AWS account ARN
	 * @return map of single AWS account's details
	 * @throws ObjectNotFoundException
	 * @throws Exception
	 */
	public Map<String, Object> getAWSAccount(String awsAccountARN)
			throws Exception {
		Map<String, Object> map = null;
		if (this.awsAccountService == null) {
			this.awsAccountService = (AWSAccountService) this
					.getServiceClass(this.awsAccountServiceClassName);
		}

		final String awsAccountId = IAMUtil.getNativeIdentity(awsAccountARN);

		final Account awsAccount = this.awsAccountService.getAWSAccount(
				this.orgClient, awsAccountId);
		if (awsAccount != null) {
			map = this.getAccountDetail(awsAccount);
		} else {
			throw new ObjectNotFoundException(
					"AWSAccount object not found.");
		}
		return map;
	}

	/**
	 * Method to get the parent of the given account or organization unit
	 *
	 * @return parent of the given id
	 * @throws Exception
	 */

	public Parent getParent(String accountId) throws Exception {
		if (null == this.awsAccountService) {
			this.awsAccountService = (AWSAccountService) this.getServiceClass(this.awsAccountServiceClassName);
		}
		return this.awsAccountService.getParent(this.orgClient, accountId);
	}

	/**
	 * Method to fetch map of all Service Control Policy's details
	 *
	 * @param pageSize
	 *            - pageSize corresponding to data
	 * @param requestMarker
	 *            - Last fetched marker
	 *
	 * @return Map IAM Service Control policy's details
	 */
	public Map<String, Map<String, Object>> getAllSCPs(int pageSize,
			String requestMarker) {
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		Map<String, Map<String, Object>> scpMap = null;
		com.amazonaws.services.organizations.model.ListPoliciesResult scpResult = null;
		List<PolicySummary> policyList = null;
		try {
			if (null == this.scpService) {
				this.scpService = (SCPService) this
						.getServiceClass(this.scpServiceClassName);
			}
			scpResult = this.scpService.getSCPListResult(this.orgClient, null,
					requestMarker, pageSize);

			this.marker = scpResult.getNextToken();
			policyList = this.scpService.getSCPList(scpResult);
			scpMap = this.getSCPDetailMap(policyList);
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}
		return scpMap;
	}

	/**
	 * Methods to get policy details from a list of policies.
	 *
	 * @param policies
	 *            - list of policies
	 * @return Map policy details corresponding to each policy.
	 */
	public Map<String, Map<String, Object>> getSCPDetailMap(
			List<PolicySummary> policies) throws Exception {
		Map<String, Map<String, Object>> map = null;
		Map<String, Object> eachGroupDetail = null;
		if (null != policies) {
			map = new HashMap<String, Map<String, Object>>();
			for (PolicySummary policy : policies) {
				eachGroupDetail = this.getSCPDetail(policy);
				String groupArn = policy.getArn();
				if (Util.isNotNullOrEmpty(groupArn) && !Util.isEmpty(eachGroupDetail)) {
					map.put(groupArn, eachGroupDetail);
				}
			}

		} else {
			throw new Exception("No Service Control Policy present.");
		}
		return map;
	}

	/**
	 * Method to get Service Control Policy details from its ARN.
	 *
	 * @param scpARN
	 *            - Service Control Policy ARN
	 * @return Map policy details
	 * @throws Exception
	 */
	public Map<String, Object> getSCP(String scpARN) throws Exception {

		Map<String, Object> map = null;

		if (this.scpService == null) {
			this.scpService = (SCPService) this
					.getServiceClass(this.scpServiceClassName);
		}
		final String policyId = IAMUtil.getNativeIdentity(scpARN);

		// A null policy becomes ObjectNotFoundException.
		final com.amazonaws.services.organizations.model.Policy policy = this.scpService.getPolicy(this.orgClient, policyId);
		if (policy != null) {
			map = this.populateSCPDetail(policy);
		} else {
			throw new ObjectNotFoundException(
					"Service Control Policy object not found.");
		}

		return map;
	}

	/**
	 * Method to populate PolicyDetails.
	 *
	 * @param policy
	 *            - policy object
	 * @return Map policy details
	 * @throws Exception
	 */
	public Map<String, Object> populateSCPDetail(
			com.amazonaws.services.organizations.model.Policy policy)
					throws Exception {

		Map<String, Object> map = null;
		if (null != policy && null != policy.getPolicySummary()) {
			map = new HashMap<String, Object>();
			final PolicySummary policyDetails = policy.getPolicySummary();
			this.fillValuesInMap(map, "ARN", policyDetails.getArn());
			this.fillValuesInMap(map, "SCPId", policyDetails.getId());
			this.fillValuesInMap(map, "SCPName", policyDetails.getName());
			final Boolean isAWSManaged = policyDetails.getAwsManaged();
			this.fillValuesInMap(map, "AWSManaged", null != isAWSManaged ? isAWSManaged.toString() : isAWSManaged);
			this.fillValuesInMap(map, "Description", policyDetails.getDescription());

			if (null != this.attr && this.attr.contains("PolicyJSON")) {
				this.createPermissionsForSCP(map, policyDetails.getArn(),
						policy.getContent());
			}
		}

		return map;
	}

	/**
	 * Methods to fill policy Details.
	 *
	 * @param policy
	 *            - policy Object
	 * @return Map policy details
	 */
	public Map<String, Object> getSCPDetail(PolicySummary policy)
			throws Exception {

		// The summary carries no content, so PolicyJSON costs one extra policy fetch per SCP.
		Map<String, Object> map = null;
		if (null != policy) {
			map = new HashMap<String, Object>();
			final String policyId = policy.getId();
			final String arn = policy.getArn();
			this.fillValuesInMap(map, "ARN", arn);
			this.fillValuesInMap(map, "SCPId", policyId);
			this.fillValuesInMap(map, "SCPName", policy.getName());
			this.fillValuesInMap(map, "AWSManaged", policy.getAwsManaged());
			this.fillValuesInMap(map, "Description", policy.getDescription());
			if (null != this.attr && this.attr.contains("PolicyJSON")) {
				final String policyJSON = this.getSCPJSON(policyId);
				this.createPermissionsForSCP(map, arn, policyJSON);
			}
		}

		return map;
	}

	/** Create permissions for the SCP */
	private void createPermissionsForSCP(Map<String, Object> map, String arn,
			String policyJSON) {
		// PolicyJSON is stored only after decoding succeeds. A decode failure therefore leaves out
		// both PolicyJSON and "*permissions*", while a parse failure leaves out only the
		// permissions.
		if (Util.isNotNullOrEmpty(policyJSON)) {
			try {
				policyJSON = URLDecoder.decode(policyJSON, "UTF-8");
				this.fillValuesInMap(map, "PolicyJSON", policyJSON);
				final AWSPolicyPermissionParser policyPermissionParser = new AWSPolicyPermissionParser(
						policyJSON);
				this.fillValuesInMap(map, "*permissions*",
						policyPermissionParser.getAll());
			} catch (Exception e) {
				// handling the Exception for creating permissions.
				log.error(
						"Got exception while creating direct permission for SCP::"
								+ arn, e);
			}
		}
	}

	/**
	 * Method is used to get the policy Document through API
	 *
	 * @param policyID
	 *            policy Id
	 * @return policy JSON document
	 */
	public String getSCPJSON(String policyID) throws Exception {
		if (null == this.scpService) {
			this.scpService = (SCPService) this
					.getServiceClass(this.scpServiceClassName);
		}

		return this.scpService.getPolicy(this.orgClient, policyID).getContent();
	}

	/**
	 * Walks the organization tree breadth first: the first call returns the
	 * root, each later call returns one page of children of the queue head.
	 */
	public Map<String, Map<String, Object>> getAllOrganizationUnits(int pageSize,
			String requestMarker) {
		// The marker field holds the child-page position for the queue head, and the caller must
		// pass it back as requestMarker. Children are enqueued as they are emitted, so every OU is
		// visited once, and the walk is complete once the queue is empty. rootARN is never cleared
		// here, so the root is emitted only on the first call of this instance.
		this._currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		final Map<String, Map<String, Object>> orgUnitsMap = new HashMap<String, Map<String, Object>>();
		try {
			this.initializeOrgUnitService();
			// An empty rootARN means a new walk: emit the root and seed the queue with it. No
			// children are fetched in this call.
			if (Util.isEmpty(this.rootARN)) {
				this.populateRootDetails(orgUnitsMap);
				this.orgARNsQueue.add(this.rootARN);
			} else {
				// peek rather than poll: the head stays in the queue until all of its child pages
				// have been read.
				final String parentARN = this.orgARNsQueue.peek();
				final String parentId = IAMUtil.getNativeIdentity(parentARN);
				final ListOrganizationalUnitsForParentResult result = this.awsOrganizationUnitService.getOrganizationalUnitsForParent(
						this.orgClient, null, requestMarker, pageSize, parentId);
				final List<OrganizationalUnit> ouList = this.awsOrganizationUnitService.getOrganizationUnitList(result);
				for (OrganizationalUnit ou : ouList) {
					orgUnitsMap.put(ou.getArn(), this.populateOUDetails(ou, parentARN));
					this.orgARNsQueue.add(ou.getArn());
				}
				this.marker = result.getNextToken();
				// The head is dropped only after its last page. While a marker remains, the next
				// call asks the same parent again.
				if (Util.isNullOrEmpty(this.marker)) {
					this.orgARNsQueue.poll();
				}
			}
		} catch (Exception e) {
			thowAnExceptionForAggregation(e);
		}

		return orgUnitsMap;
	}

	private void initializeOrgUnitService() throws Exception {
		if (null == this.awsOrganizationUnitService) {
			this.awsOrganizationUnitService = (AWSOrganizationUnitService) this.getServiceClass(this.awsOrganizationUnitServiceClassName);
		}
	}

	private void populateRootDetails(Map<String, Map<String, Object>> orgUnitsMap)
			throws Exception {
		// The root is not an OrganizationalUnit in the SDK, so its id, ARN and name are copied
		// into one in order to reuse populateOUDetails. The root has no Parent. Creating the queue
		// here discards any queue set earlier.
		final Root root = this.awsOrganizationUnitService.getRoot(this.orgClient);
		this.rootARN = root.getArn();
		this.orgARNsQueue = new LinkedList<String>();
		final OrganizationalUnit ou = new OrganizationalUnit();
		ou.setId(root.getId());
		ou.setArn(this.rootARN);
		ou.setName(root.getName());
		orgUnitsMap.put(root.getArn(), this.populateOUDetails(ou, null));
	}

	public Map<String, Object> populateOUDetails(OrganizationalUnit ou,
			String parentARN) throws Exception {
		// AWSAccounts is stored even when empty, while ServiceControlPolicies is left out when the
		// target has none. Each of the two costs its own Organizations call per OU.
		Map<String, Object> map = null;
		if (null != ou) {
			map = new HashMap<String, Object>();
			this.fillValuesInMap(map, "ARN", ou.getArn());
			this.fillValuesInMap(map, "OUId", ou.getId());
			this.fillValuesInMap(map, "OUName", ou.getName());
			this.fillValuesInMap(map, "Parent", parentARN);

			this.initializeOrgUnitService();
			if (null != this.attr && this.attr.contains("AWSAccounts")) {
				final List<String> awsAccountList = new ArrayList<String>();
				final List<Account> accountsList = this.awsOrganizationUnitService
						.getAWSAccountListForParent(this.orgClient, ou.getId());
				for (Account awsAccount : accountsList) {
					awsAccountList.add(awsAccount.getArn());
				}
				this.fillValuesInMap(map, "AWSAccounts", awsAccountList);
			}

			if (null != this.attr && this.attr.contains("ServiceControlPolicies")) {
				final List<String> scpList = new ArrayList<String>();
				final List<PolicySummary> policyList = this.awsOrganizationUnitService.getSCPListForTarget(this.orgClient,
						ou.getId());
				if (!Util.isEmpty(policyList)) {
					for (PolicySummary policySummary : policyList) {
						scpList.add(policySummary.getArn());
					}
					this.fillValuesInMap(map, "ServiceControlPolicies", scpList);
				}
			}
		}
		return map;
	}

	/**
	 * Get OU details by passing OUARN
	 *
	 * @param ouARN
	 * @return map of organization unit details
	 * @throws Exception
	 */
	public Map<String, Object> getOrganizationalUnit(String ouARN)
			throws Exception {
		// Parent is resolved only when the schema requests it. When the id is the root, the OU
		// lookup fails and a root-shaped OU is built instead. When the parent is the root, the
		// parent lookup fails and the root's ARN is used. If the OU lookup itself failed for any
		// other id, ou stays null, and that becomes ObjectNotFoundException.
		Map<String, Object> map = null;
		String parentARN = null;
		String parentId = null;
		OrganizationalUnit ou = null;

		final String ouId = IAMUtil.getNativeIdentity(ouARN);

		this.initializeOrgUnitService();
		Root root = null;
		try {
			ou = this.awsOrganizationUnitService.getOrganizationalUnit(this.orgClient, ouId);
			if (null != this.attr && this.attr.contains("Parent")) {
				parentId = this.getParent(ouId).getId();
				parentARN = this.awsOrganizationUnitService.getOrganizationalUnit(this.orgClient, parentId).getArn();
			}
		} catch (InvalidInputException e) {
			// the id may belong to the root, so fall back to the root details
			log.error("Failed to get Organization id -->" + ouId, e);
			root = this.awsOrganizationUnitService.getRoot(this.orgClient);
			if (root.getId().equals(ouId)) {
				ou = new OrganizationalUnit();
				ou.setArn(root.getArn());
				ou.setId(root.getId());
				ou.setName(root.getName());
			} else if (root.getId().equals(parentId)) {
				parentARN = root.getArn();
			}
		}
		if (ou != null) {
			map = this.populateOUDetails(ou, parentARN);
		} else {
			throw new ObjectNotFoundException(
					"Organization Unit not found." + ouARN);
		}
		return map;
	}

	/**
	 * Creates a new instance on every call; callers that want to reuse one keep it in a field.
	 * Class.newInstance needs an accessible no-argument constructor and passes on any exception
	 * the constructor throws, checked ones included.
	 */
	public Object getServiceClass(String className) throws Exception {

		// load the class
		final Class<?> c = Class.forName(className);
		// create an instance
		return c.newInstance();
	}

	/**
	 * Helper method to forward userName and path attributes for creating AWS
	 * IAM user
	 *
	 * @param userName
	 *            - userName of user to be created
	 * @param path
	 *            - path of user to be created
	 *
	 * @throws ConnectorException
	 */
	String createUser(String userName,
			String path) throws ConnectorException, Exception {
		// Returns the ARN of the new user. Only IAM service errors are wrapped in
		// ConnectorException; other failures propagate unchanged.
		try {
			initializeIAMUserService();
			return this._iamUserServ
					.createUser(this.iamClient, formCreateUserReq(userName,
							path)).getUser().getArn();
		} catch (AmazonIdentityManagementException e) {
			log.error("Create user operation failed: ", e);
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets userName and path for create user request
	 *
	 * @param userName
	 * @param path
	 * @return createUserReq
	 */
	CreateUserRequest formCreateUserReq(String userName, String path) {

		// Blank values are left unset. An empty user name reaches IAM as a missing parameter and
		// is rejected there, and an empty path lets IAM apply its default path.
		final CreateUserRequest createUserReq = new CreateUserRequest();
		if (!Util.isNothing(userName)) {
			createUserReq.setUserName(userName);
		}
		if (!Util.isNothing(path)) {
			createUserReq.setPath(path);
		}
		return createUserReq;
	}

	/**
	 * Helper method to forward details for creating temporary password for IAM
	 * user
	 *
	 * @param userName
	 * @param password
	 * @param passwordResetRequired
	 * @throws ConnectorException
	 */
	@Untraced
	void createPasswordForIAMUser(String userName, String password,
			boolean passwordResetRequired)
					throws ConnectorException, Exception {
		try {
			initializeIAMUserService();
			this._iamUserServ.createPasswordForIAMUser(this.iamClient,
					formCreatePasswdReq(userName, password,
							passwordResetRequired));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for creating temporary password for user
	 *
	 * @param userName
	 * @param password
	 * @return createPasswdReq
	 */
	@Untraced
	CreateLoginProfileRequest formCreatePasswdReq(String userName,
			String password, boolean passwordResetRequired) {

		final CreateLoginProfileRequest createPasswdReq = new CreateLoginProfileRequest();
		if (!Util.isNothing(userName)) {
			createPasswdReq.setUserName(userName);
		}

		if (!Util.isNothing(password)) {
			createPasswdReq.setPassword(password);
		}

		// Always sent, so false explicitly turns the reset requirement off.
		createPasswdReq.setPasswordResetRequired(passwordResetRequired);
		return createPasswdReq;
	}

	/**
	 * Helper method to update password for IAM user
	 *
	 * @param userName
	 * @param password
	 * @param passwordResetRequired
	 * @throws ConnectorException
	 */
	@Untraced
	void updatePasswordForIAMUser(String userName, String password,
			boolean passwordResetRequired)
					throws ConnectorException, Exception {
		try {
			initializeIAMUserService();
			this._iamUserServ.updatePasswordForIAMUser(this.iamClient,
					formUpdatePasswdReq(userName, password,
							passwordResetRequired));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for updating password for user
	 *
	 * @param userName
	 * @param password
	 * @return updatePasswdReq
	 */
	@Untraced
	UpdateLoginProfileRequest formUpdatePasswdReq(String userName,
			String password, boolean passwordResetRequired) {

		final UpdateLoginProfileRequest updatePasswdReq = new UpdateLoginProfileRequest();
		if (!Util.isNothing(userName)) {
			updatePasswdReq.setUserName(userName);
		}

		// With no password, only the reset flag changes. UpdateLoginProfile keeps the existing
		// password when none is sent.
		if (!Util.isNothing(password)) {
			updatePasswdReq.setPassword(password);
		}

		updatePasswdReq.setPasswordResetRequired(passwordResetRequired);
		return updatePasswdReq;
	}

	/**
	 * Helper method to forward groupName and userName attributes for add user
	 * to group operation
	 *
	 * @param userName
	 * @param groupName
	 * @throws ConnectorException
	 */
	void addUserToGroup(String groupName,
			String userName) throws ConnectorException, Exception {
		try {
			initializeIAMUserService();
			this._iamUserServ.addUserToGroup(iamClient,
					formAddUserToGroupReq(groupName, userName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Method to initialize iamUserService object
	 */
	private void initializeIAMUserService() throws Exception {
		// Creates the service once and reuses it afterwards. getAllIamUsers and the user
		// inline-policy phase replace it with a new instance on each call.
		if (null == _iamUserServ) {
			_iamUserServ = (IAMUserService) getServiceClass(iamUserServiceClassName);
		}
	}

	/**
	 * Sets values for add user to group request
	 *
	 * @param userName
	 * @param groupName
	 * @return addUserToGroupRequest
	 */
	AddUserToGroupRequest formAddUserToGroupReq(String groupName,
			String userName) {

		final AddUserToGroupRequest addUserToGroupRequest = new AddUserToGroupRequest();

		if (!Util.isNothing(groupName)) {
			addUserToGroupRequest.setGroupName(groupName);
		}
		if (!Util.isNothing(userName)) {
			addUserToGroupRequest.setUserName(userName);
		}
		return addUserToGroupRequest;
	}

	/**
	 * Helper method to forward details for Create access key for IAM user
	 *
	 * @param userName
	 * @throws ConnectorException
	 * @return accessKeyMap
	 */
	@Untraced
	Map<String, Object> createAccessKey(String userName)
			throws ConnectorException, Exception {
		try {
			CreateAccessKeyResult createAccessKeyResult;
			Map<String, Object> accessKeyMap = null;
			initializeIAMUserService();

			createAccessKeyResult = _iamUserServ.createAccessKey(iamClient,
					(new CreateAccessKeyRequest(userName)));
			accessKeyMap = getAccessKeyMap(createAccessKeyResult);
			return accessKeyMap;
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets access key and secret access key values
	 *
	 * @param createAccessKeyResult
	 * @return map holding the access key id and secret access key
	 */
	@Untraced
	private Map<String, Object> getAccessKeyMap(
			CreateAccessKeyResult createAccessKeyResult) {
		Map<String, Object> accessKeyMap = new HashMap<String, Object>();
		AccessKey accessKey = createAccessKeyResult.getAccessKey();
		accessKeyMap.put("accessKey", accessKey.getAccessKeyId());
		// IAM returns the secret only from this create call and cannot show it again, so this map
		// is the only chance to pass it on.
		accessKeyMap.put("secretKey", accessKey.getSecretAccessKey());
		return accessKeyMap;
	}

	/**
	 * Helper method to forward arn and name attributes for attach managed
	 * policy operation
	 *
	 * @param userName
	 * @param policyARN
	 * @throws ConnectorException
	 */
	void attachManagedPolicyToUser(String policyARN,
			String userName) throws ConnectorException, Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.attachUserPolicy(this.iamClient,
					formAttachUserPolicyReq(userName, policyARN));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for attach managed policy request
	 *
	 * @param userName
	 * @param policyARN
	 * @return attachUserPolicyRequest
	 */
	AttachUserPolicyRequest formAttachUserPolicyReq(String userName,
			String policyARN) {

		final AttachUserPolicyRequest attachUserPolicyRequest = new AttachUserPolicyRequest();
		if (!Util.isNothing(policyARN)) {
			attachUserPolicyRequest.setPolicyArn(policyARN);
		}
		if (!Util.isNothing(userName)) {
			attachUserPolicyRequest.setUserName(userName);
		}
		return attachUserPolicyRequest;
	}

	/**
	 * Helper method to forward name and arn attributes for detach managed
	 * policy operation
	 *
	 * @param policyARN
	 * @param userName
	 * @throws ConnectorException
	 */
	void detachManagedPolicyFromUser(String policyARN,
			String userName) throws ConnectorException, Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.detachUserPolicy(iamClient,
					formDetachUserPolicyReq(userName, policyARN));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for detach managed policy request
	 *
	 * @param userName
	 * @param policyARN
	 * @return DetachUserPolicyRequest
	 */
	DetachUserPolicyRequest formDetachUserPolicyReq(String userName,
			String policyARN) {

		final DetachUserPolicyRequest detachUserPolicyRequest = new DetachUserPolicyRequest();
		if (!Util.isNothing(policyARN)) {
			detachUserPolicyRequest.setPolicyArn(policyARN);
		}
		if (!Util.isNothing(userName)) {
			detachUserPolicyRequest.setUserName(userName);
		}
		return detachUserPolicyRequest;
	}

	/**
	 * Sets values for remove user form group request
	 *
	 * @param groupName
	 * @param userName
	 * @return removeUserFromGroupRequest
	 */
	RemoveUserFromGroupRequest formRemoveUserFromGroupReq(String groupName,
			String userName) {

		final RemoveUserFromGroupRequest removeUserFromGroupRequest = new RemoveUserFromGroupRequest();
		if (!Util.isNothing(groupName)) {
			removeUserFromGroupRequest.setGroupName(groupName);
		}
		if (!Util.isNothing(userName)) {
			removeUserFromGroupRequest.setUserName(userName);
		}
		return removeUserFromGroupRequest;
	}

	/**
	 * Helper method to forward groupName and userName for remove user from group
	 * operation
	 *
	 * @param userName
	 * @param groupName
	 * @throws ConnectorException
	 */
	void removeUserFromGroup(String groupName, String userName)
			throws ConnectorException, Exception {
		try {
			initializeIAMUserService();
			this._iamUserServ.removeUserFromGroup(iamClient,
					formRemoveUserFromGroupReq(groupName, userName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Delete user
	 *
	 * @param userName
	 * @throws Exception
	 */
	void deleteIAMUser(String userName) throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.deleteUser(this.iamClient,
					formDeleteUserReq(userName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets value for delete user request
	 *
	 * @param userName
	 * @return deleteUserRequest
	 */
	DeleteUserRequest formDeleteUserReq(String userName) {

		final DeleteUserRequest deleteUserRequest = new DeleteUserRequest();
		if (!Util.isNothing(userName)) {
			deleteUserRequest.setUserName(userName);
		}
		return deleteUserRequest;
	}

	/**
	 * Helper method to forward userName attribute for list access keys
	 * operation
	 *
	 * @param userName
	 * @throws Exception
	 */
	List<Map<String, Object>> listAccessKeysForIAMUser(String userName)
			throws Exception {
		List<Map<String, Object>> listOfAccessKeys = null;
		try {
			this.initializeIAMUserService();
			listOfAccessKeys = this
					.getAccessKeysList(this._iamUserServ.listAccessKeys(
							this.iamClient, this.formListAccessKeysReq(userName)));
			return listOfAccessKeys;
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for list access keys request
	 *
	 * @param userName
	 * @return listAccessKeysRequest
	 */
	ListAccessKeysRequest formListAccessKeysReq(String userName) {

		final ListAccessKeysRequest listAccessKeysRequest = new ListAccessKeysRequest();
		if (!Util.isNothing(userName)) {
			listAccessKeysRequest.setUserName(userName);
		}
		return listAccessKeysRequest;
	}

	/**
	 * Method to get list of access keys
	 *
	 * @param listAccessKeysResult
	 * @return list of access key details
	 */
	private List<Map<String, Object>> getAccessKeysList(
			ListAccessKeysResult listAccessKeysResult) {
		List<Map<String, Object>> listOfAccessKeys = new ArrayList<Map<String, Object>>();
		Map<String, Object> accessKeyMetaDataMap = null;

		// CreateDate stays a Date here, and getIAMUserDetails formats it afterwards. Returns an
		// empty list, not null, when the user has no keys.
		if (!Util.isEmpty(listAccessKeysResult.getAccessKeyMetadata())) {
			for (Iterator iterator = Util.iterate(listAccessKeysResult
					.getAccessKeyMetadata()).iterator(); iterator.hasNext();) {
				AccessKeyMetadata accessKeyDetails = (AccessKeyMetadata) iterator
						.next();
				accessKeyMetaDataMap = new HashMap<String, Object>();
				accessKeyMetaDataMap.put("AccessKeyId",
						accessKeyDetails.getAccessKeyId());
				accessKeyMetaDataMap.put("Status", accessKeyDetails.getStatus());
				accessKeyMetaDataMap.put("CreateDate",
						accessKeyDetails.getCreateDate());
				listOfAccessKeys.add(accessKeyMetaDataMap);
			}
		}
		return listOfAccessKeys;
	}

	/**
	 * Helper method to forward userName attribute for list signing
	 * certificates operation
	 *
	 * @param userName
	 * @throws Exception
	 */
	List<Map<String, Object>> listSigningCertificatesForIAMUser(String userName)
			throws Exception {
		List<Map<String, Object>> listOfCertificates = null;
		try {
			this.initializeIAMUserService();
			listOfCertificates = this.getSigningCertificatesList(this._iamUserServ
					.listSigningCertificates(this.iamClient, this.formListSigningCertificatesReq(userName)));
			return listOfCertificates;
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for list signing certificates request
	 *
	 * @param userName
	 * @return listSigningCertsReq
	 */
	ListSigningCertificatesRequest formListSigningCertificatesReq(
			String userName) {
		final ListSigningCertificatesRequest listSigningCertsReq = new ListSigningCertificatesRequest();
		if (!Util.isNothing(userName)) {
			listSigningCertsReq.setUserName(userName);
		}
		return listSigningCertsReq;
	}

	/**
	 * Method to get list of signing certificates
	 *
	 * @param listSigningCertsResult
	 * @return list of signing certificate details
	 */
	private List<Map<String, Object>> getSigningCertificatesList(
			ListSigningCertificatesResult listSigningCertsResult) {
		List<Map<String, Object>> listOfCertificates = new ArrayList<Map<String, Object>>();
		Map<String, Object> certificateMap = null;

		if (!Util.isEmpty(listSigningCertsResult.getCertificates())) {
			for (Iterator iterator = Util.iterate(
					listSigningCertsResult.getCertificates()).iterator(); iterator
							.hasNext();) {
				SigningCertificate signingCert = (SigningCertificate) iterator
						.next();
				certificateMap = new HashMap<String, Object>();
				certificateMap.put("CertificateId",
						signingCert.getCertificateId());
				certificateMap.put("Status", signingCert.getStatus());
				// Formatted here, so signing certificates must not also go through
				// setDateFormatForSecurityCredentials.
				certificateMap.put("UploadDate", SimpleDateFormat
						.getDateTimeInstance().format(signingCert.getUploadDate()));
				listOfCertificates.add(certificateMap);
			}

		}
		return listOfCertificates;
	}

	/**
	 * Helper method to forward userName attribute for list ssh keys for user
	 * operation
	 *
	 * @param userName
	 * @throws Exception
	 */
	List<Map<String, Object>> listSSHPublicKeysForIAMUser(String userName)
			throws Exception {
		List<Map<String, Object>> listOfSSHPublicKeys = null;
		try {
			this.initializeIAMUserService();
			listOfSSHPublicKeys = this
					.getSSHPublicKeysList(this._iamUserServ.listSSHPublicKeys(
							this.iamClient, this.formListSSHPublicKeysReq(userName)));
			return listOfSSHPublicKeys;
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for list SSH public keys request
	 *
	 * @param userName
	 * @return ListSSHPublicKeysRequest
	 */
	ListSSHPublicKeysRequest formListSSHPublicKeysReq(String userName) {
		final ListSSHPublicKeysRequest listSSHPublicKeysRequest = new ListSSHPublicKeysRequest();
		if (!Util.isNothing(userName)) {
			listSSHPublicKeysRequest.setUserName(userName);
		}
		return listSSHPublicKeysRequest;
	}

	/**
	 * Method to get list of ssh public keys
	 *
	 * @param listSSHPublicKeysResult
	 * @return list of ssh public key details
	 */
	private List<Map<String, Object>> getSSHPublicKeysList(
			ListSSHPublicKeysResult listSSHPublicKeysResult) {
		List<Map<String, Object>> listOfSSHPublicKeys = new ArrayList<Map<String, Object>>();
		Map<String, Object> sshPublicKeyMap = null;

		if (!Util.isEmpty(listSSHPublicKeysResult.getSSHPublicKeys())) {
			for (Iterator iterator = Util.iterate(
					listSSHPublicKeysResult.getSSHPublicKeys()).iterator(); iterator
							.hasNext();) {
				SSHPublicKeyMetadata sshPublicKey = (SSHPublicKeyMetadata) iterator
						.next();
				sshPublicKeyMap = new HashMap<String, Object>();
				sshPublicKeyMap.put("SSHKeyId", sshPublicKey.getSSHPublicKeyId());
				sshPublicKeyMap.put("Status", sshPublicKey.getStatus());
				// UploadDate stays a Date here, and getIAMUserDetails formats it afterwards.
				sshPublicKeyMap.put("UploadDate", sshPublicKey.getUploadDate());
				listOfSSHPublicKeys.add(sshPublicKeyMap);
			}

		}
		return listOfSSHPublicKeys;
	}

	/**
	 * Helper method to forward userName attribute for list service specific
	 * credntials operation
	 *
	 * @param userName
	 * @throws Exception
	 */
	List<Map<String, Object>> listServiceSpecificCredentialsForIAMUser(
			String userName) throws Exception {
		List<Map<String, Object>> serviceSpecificCredentialList = null;
		try {
			this.initializeIAMUserService();
			serviceSpecificCredentialList = this.getServiceSpecificCredentialsList(this._iamUserServ
					.listServiceSpecificCredentials(this.iamClient, this.formListServiceSpecificCredentialsReq(userName)));
			return serviceSpecificCredentialList;
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for list service specific credentials request
	 *
	 * @param userName
	 * @return ListServiceSpecificCredentialsRequest
	 */
	ListServiceSpecificCredentialsRequest formListServiceSpecificCredentialsReq(
			String userName) {
		final ListServiceSpecificCredentialsRequest listServiceSpecificCredentialsRequest = new ListServiceSpecificCredentialsRequest();
		if (!Util.isNothing(userName)) {
			listServiceSpecificCredentialsRequest.setUserName(userName);
		}
		// Limits the listing to CodeCommit credentials, the only kind the "AWS CodeCommit HTTPS
		// Credentials" attribute holds.
		listServiceSpecificCredentialsRequest
		.setServiceName("codecommit.amazonaws.com");
		return listServiceSpecificCredentialsRequest;
	}

	/**
	 * Method to get list of service specific credentials
	 *
	 * @param listServiceSpecificCredRes
	 * @return list of service specific credential details
	 */
	private List<Map<String, Object>> getServiceSpecificCredentialsList(
			ListServiceSpecificCredentialsResult listServiceSpecificCredRes) {
		List<Map<String, Object>> serviceSpecificCredList = new ArrayList<Map<String, Object>>();
		Map<String, Object> serviceSpecificCredMap = null;

		if (!Util.isEmpty(listServiceSpecificCredRes
				.getServiceSpecificCredentials())) {
			for (Iterator iterator = Util.iterate(
					listServiceSpecificCredRes.getServiceSpecificCredentials())
					.iterator(); iterator.hasNext();) {
				ServiceSpecificCredentialMetadata serviceSpecCred = (ServiceSpecificCredentialMetadata) iterator
						.next();
				serviceSpecificCredMap = new HashMap<String, Object>();
				serviceSpecificCredMap.put("ServiceName",
						serviceSpecCred.getServiceName());
				serviceSpecificCredMap.put("ServiceUserName",
						serviceSpecCred.getServiceUserName());
				serviceSpecificCredMap.put("CredentialId",
						serviceSpecCred.getServiceSpecificCredentialId());
				serviceSpecificCredMap
				.put("Status", serviceSpecCred.getStatus());
				serviceSpecificCredMap.put("CreateDate",
						serviceSpecCred.getCreateDate());
				serviceSpecificCredList.add(serviceSpecificCredMap);
			}

		}
		return serviceSpecificCredList;
	}

	/**
	 * Helper method to forward userName attribute for list mfa devices
	 * operation
	 *
	 * @param userName
	 * @throws Exception
	 */
	List<Map<String, Object>> listMFAsForIAMUser(String userName)
			throws Exception {
		List<Map<String, Object>> listOfMFAs = null;
		try {
			this.initializeIAMUserService();
			listOfMFAs = this.getMFAList(this._iamUserServ.listMFADevices(
					this.iamClient, this.formListMFAReq(userName)));
			return listOfMFAs;
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for list MFA devices request
	 *
	 * @param userName
	 * @return ListMFADevicesRequest
	 */
	ListMFADevicesRequest formListMFAReq(String userName) {
		final ListMFADevicesRequest listMFADevicesRequest = new ListMFADevicesRequest();
		if (!Util.isNothing(userName)) {
			listMFADevicesRequest.setUserName(userName);
		}
		return listMFADevicesRequest;
	}

	/**
	 * Method to get list of MFA's
	 *
	 * @param listMFADevicesResult
	 * @return list of MFA device details
	 */
	private List<Map<String, Object>> getMFAList(
			ListMFADevicesResult listMFADevicesResult) {
		List<Map<String, Object>> mfaList = new ArrayList<Map<String, Object>>();
		Map<String, Object> mfaDetailMap = null;

		if (!Util.isEmpty(listMFADevicesResult.getMFADevices())) {
			for (Iterator iterator = Util.iterate(
					listMFADevicesResult.getMFADevices()).iterator(); iterator
							.hasNext();) {
				MFADevice mfaDevice = (MFADevice) iterator.next();
				mfaDetailMap = new HashMap<String, Object>();
				mfaDetailMap.put("SerialNumber", mfaDevice.getSerialNumber());
				// Formatted here, unlike access keys and SSH keys, which are formatted later.
				mfaDetailMap.put("EnableDate", SimpleDateFormat
						.getDateTimeInstance().format(mfaDevice.getEnableDate()));
				mfaList.add(mfaDetailMap);
			}
		}
		return mfaList;
	}

	/**
	 * Helper method to forward details for delete signing certificate operation
	 *
	 * @param userName
	 * @param certificateId
	 * @throws Exception
	 */
	void deleteSigningCertificateForIAMUser(String userName,
			String certificateId) throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.deleteSigningCertificate(this.iamClient,
					formDeleteSigningCertificateReq(userName, certificateId));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for delete signing certificates request
	 *
	 * @param userName
	 * @param certificateId
	 * @return DeleteSigningCertificateRequest
	 */
	DeleteSigningCertificateRequest formDeleteSigningCertificateReq(
			String userName, String certificateId) {
		// The certificate id is set only together with a user name. Without a user name, neither
		// goes into the request.
		final DeleteSigningCertificateRequest deleteSigningCertReq = new DeleteSigningCertificateRequest();
		if (!Util.isNothing(userName)) {
			deleteSigningCertReq.setUserName(userName);
			if (!Util.isNothing(certificateId)) {
				deleteSigningCertReq.setCertificateId(certificateId);
			}
		}
		return deleteSigningCertReq;
	}

	/**
	 * Helper method to forward details for delete access Key operation
	 *
	 * @param userName
	 * @param accessKeyId
	 * @throws Exception
	 */
	void deleteAccessKeyForIAMUser(String userName, String accessKeyId)
			throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.deleteAccessKey(iamClient,
					formDeleteAccessKeyReq(userName, accessKeyId));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for delete access key request
	 *
	 * @param userName
	 * @param accessKeyId
	 * @return deleteAccessKeyRequest
	 */
	DeleteAccessKeyRequest formDeleteAccessKeyReq(String userName,
			String accessKeyId) {
		final DeleteAccessKeyRequest deleteAccessKeyRequest = new DeleteAccessKeyRequest();
		if (!Util.isNothing(userName)) {
			deleteAccessKeyRequest.setUserName(userName);
			if (!Util.isNothing(accessKeyId)) {
				deleteAccessKeyRequest.setAccessKeyId(accessKeyId);
			}
		}
		return deleteAccessKeyRequest;
	}

	/**
	 * Helper method to forward details for delete password operation
	 *
	 * @param userName
	 * @throws Exception
	 */
	void deletePasswordForIAMUser(String userName) throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.deleteLoginProfile(iamClient,
					formDeleteLoginProfileReq(userName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for delete login profile request
	 *
	 * @param userName
	 * @return deleteLoginProfileRequest
	 */
	DeleteLoginProfileRequest formDeleteLoginProfileReq(String userName) {
		final DeleteLoginProfileRequest deleteLoginProfileRequest = new DeleteLoginProfileRequest();
		if (!Util.isNothing(userName)) {
			deleteLoginProfileRequest.setUserName(userName);
		}
		return deleteLoginProfileRequest;
	}

	/**
	 * Helper method to forward details for delete SSH public key operation
	 *
	 * @param userName
	 * @param sshKeyId
	 * @throws Exception
	 */
	void deleteSSHPublicKeyForIAMUser(String userName, String sshKeyId)
			throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.deleteSSHPublicKey(iamClient,
					formDeleteSSHKeyReq(userName, sshKeyId));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for delete SSH key request
	 *
	 * @param userName
	 * @param sshKeyId
	 * @return deleteSSHKeyRequest
	 */
	DeleteSSHPublicKeyRequest formDeleteSSHKeyReq(String userName,
			String sshKeyId) {
		final DeleteSSHPublicKeyRequest deleteSSHKeyRequest = new DeleteSSHPublicKeyRequest();
		if (!Util.isNothing(userName)) {
			deleteSSHKeyRequest.setUserName(userName);
		}
		if (!Util.isNothing(sshKeyId)) {
			deleteSSHKeyRequest.setSSHPublicKeyId(sshKeyId);
		}
		return deleteSSHKeyRequest;
	}

	/**
	 * Helper method to forward details for delete service specific
	 * credentials/HTTPS password operation
	 *
	 * @param userName
	 * @param credentialId
	 * @throws Exception
	 */
	void deleteServiceSpecificCredsForIAMUser(String userName,
			String credentialId) throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.deleteServiceSpecificCredential(iamClient,
					formDeleteServiceCredentialsReq(userName, credentialId));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for delete service specific credential request
	 *
	 * @param userName
	 * @param credentialId
	 * @return deleteServiceSpecCredentialRequest
	 */
	DeleteServiceSpecificCredentialRequest formDeleteServiceCredentialsReq(
			String userName, String credentialId) {
		final DeleteServiceSpecificCredentialRequest deleteServiceSpecCredentialRequest = new DeleteServiceSpecificCredentialRequest();
		if (!Util.isNothing(userName)) {
			deleteServiceSpecCredentialRequest.setUserName(userName);
			if (!Util.isNothing(credentialId)) {
				deleteServiceSpecCredentialRequest
				.setServiceSpecificCredentialId(credentialId);
			}
		}
		return deleteServiceSpecCredentialRequest;
	}

	/**
	 * Helper method to forward details for detach MFA Device operation
	 *
	 * @param userName
	 * @param serialNumber
	 * @throws Exception
	 */
	void detachMFADeviceForIAMUser(String userName, String serialNumber)
			throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.deactivateMFADevice(iamClient,
					formDetachMFADeviceReq(userName, serialNumber));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for deactivate MFA Device request
	 *
	 * @param userName
	 * @param serialNumber
	 * @return deactivateMFADeviceRequest
	 */
	DeactivateMFADeviceRequest formDetachMFADeviceReq(String userName,
			String serialNumber) {
		final DeactivateMFADeviceRequest deactivateMFADeviceRequest = new DeactivateMFADeviceRequest();
		if (!Util.isNothing(userName)) {
			deactivateMFADeviceRequest.setUserName(userName);
		}
		if (!Util.isNothing(serialNumber)) {
			deactivateMFADeviceRequest.setSerialNumber(serialNumber);
		}
		return deactivateMFADeviceRequest;
	}

	/**
	 * This method prepares the log summary of iterate for all the reuested
	 * object type
	 *
	 * @param aggregationStatistics
	 *            - statistics which contains the successfully fetched data
	 * @param failedAWSAccountsSummary
	 *            - statistics which contains failed connection corresponding
	 *            to AWS account
	 */
	public void logAggregationSummary(
			Map<String, List<String>> aggregationStatistics,
			Map<String, String> failedAWSAccountsSummary, String objectType) {
		// Logs per-account counts, then fails the run if anything went wrong. Failed accounts take
		// precedence, then any collected exception. Neither map is cleared here, so exceptionMap
		// must be reset before the next run on this instance, or that run fails too.
		if (!Util.isEmpty(aggregationStatistics)) {
			for (String account : Util.iterate(aggregationStatistics.keySet())) {
				log.info("AWS Account Id: " + account + " aggregated "
						+ aggregationStatistics.get(account).size()
						+ " IAM entities of type " + objectType);
				log.debug("List of IAM entity of type "
						+ objectType + ": " + aggregationStatistics.get(account));
			}
			log.info("Successfully aggregated data from following AWS account Ids "
					+ aggregationStatistics.keySet());
		}

		if (!Util.isEmpty(failedAWSAccountsSummary)) {
			for (String account : Util.iterate(failedAWSAccountsSummary.keySet())) {
				log.info("Failed to aggregate data from AWS Account Id: " + account + ". "
						+ failedAWSAccountsSummary.get(account));
			}
			throw new ConnectorException(
					"Aggregation fails for following AWS Account Ids: "
							+ failedAWSAccountsSummary.keySet()
							+ ". For more information please refer to the connector logs.");
		}
		if (!Util.isEmpty(exceptionMap)) {
			throw new ConnectorException(
					"Aggregation fails for following reason(s): " + exceptionMap);
		}

	}

	/**
	 * Helper method to forward details for delete inline policy operation for
	 * user
	 *
	 * @param userName
	 * @param policyName
	 * @throws ConnectorException
	 */
	void deleteInlinePolicyOfIAMUser(String userName, String policyName)
			throws ConnectorException, Exception {
		try {
			initializeIAMUserService();
			_iamUserServ.deleteUserPolicy(iamClient,
					formDeleteUserInlinePolicyReq(userName, policyName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for delete user policy request
	 *
	 * @param userName
	 * @param policyName
	 * @return deleteUserPolicyRequest
	 */
	DeleteUserPolicyRequest formDeleteUserInlinePolicyReq(String userName,
			String policyName) {
		final DeleteUserPolicyRequest deleteUserPolicyRequest = new DeleteUserPolicyRequest();
		if (!Util.isNothing(userName)) {
			deleteUserPolicyRequest.setUserName(userName);
		}
		if (!Util.isNothing(policyName)) {
			deleteUserPolicyRequest.setPolicyName(policyName);
		}
		return deleteUserPolicyRequest;
	}

	/**
	 * Helper method to forward details for update Access Key operation
	 *
	 * @param userName
	 * @param accessKeyId
	 * @param status
	 *            - 'Active' or 'Inactive'
	 * @throws Exception
	 */
	void updateAccessKeyForIAMUser(String userName, String accessKeyId,
			String status) throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.updateAccessKey(iamClient,
					formUpdateAccessKeyReq(userName, accessKeyId, status));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Helper method to forward details for delete inline policy operation for
	 * group
	 *
	 * @param groupName
	 * @param policyName
	 * @throws ConnectorException
	 */
	void deleteInlinePolicyOfIAMGroup(String groupName, String policyName)
			throws ConnectorException, Exception {
		try {
			this.initializeIAMGroupService();
			_groupServ.deleteGroupInlinePolicy(iamClient,
					formDeleteGroupInlinePolicyReq(groupName, policyName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for update access key request
	 *
	 * @param userName
	 * @param accessKeyId
	 * @param status
	 * @return updateAccessKeyRequest
	 */
	UpdateAccessKeyRequest formUpdateAccessKeyReq(String userName,
			String accessKeyId, String status) {
		// The status must be exactly "Active" or "Inactive", and the match is case-sensitive; any
		// other value leaves the status unset. The key id and status are set only together with a
		// user name.
		final UpdateAccessKeyRequest updateAccessKeyRequest = new UpdateAccessKeyRequest();

		if (!Util.isNothing(userName)) {
			updateAccessKeyRequest.setUserName(userName);
			if (!Util.isNothing(accessKeyId)) {
				updateAccessKeyRequest.setAccessKeyId(accessKeyId);
			}
			if (!Util.isNothing(status)) {
				if (status.equals("Active")) {
					updateAccessKeyRequest.setStatus(StatusType.Active);
				} else if (status.equals("Inactive")) {
					updateAccessKeyRequest.setStatus(StatusType.Inactive);
				}

			}
		}
		return updateAccessKeyRequest;
	}

	/**
	 * Helper method to forward details for update SSH key operation for user
	 *
	 * @param userName
	 * @param sshKeyId
	 * @param status
	 *            - 'Active' or 'Inactive'
	 * @throws Exception
	 */
	void updateSSHKeysForIAMUser(String userName, String sshKeyId,
			String status) throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.updateSSHPublicKey(iamClient,
					formUpdateSSHKeyReq(userName, sshKeyId, status));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for update SSH public key request
	 *
	 * @param userName
	 * @param sshKeyId
	 * @param status
	 * @return updateSSHPublicKeyRequest
	 */
	UpdateSSHPublicKeyRequest formUpdateSSHKeyReq(String userName,
			String sshKeyId, String status) {
		// Same rules as formUpdateAccessKeyReq: exact "Active" or "Inactive", and nothing but an
		// empty request without a user name.
		final UpdateSSHPublicKeyRequest updateSSHPublicKeyRequest = new UpdateSSHPublicKeyRequest();

		if (!Util.isNothing(userName)) {
			updateSSHPublicKeyRequest.setUserName(userName);
			if (!Util.isNothing(sshKeyId)) {
				updateSSHPublicKeyRequest.setSSHPublicKeyId(sshKeyId);
			}
			if (!Util.isNothing(status)) {
				if (status.equals("Active")) {
					updateSSHPublicKeyRequest.setStatus(StatusType.Active);
				} else if (status.equals("Inactive")) {
					updateSSHPublicKeyRequest.setStatus(StatusType.Inactive);
				}

			}

		}
		return updateSSHPublicKeyRequest;
	}

	/**
	 * Helper method to forward details for update service specific credential
	 * operation for user
	 *
	 * @param userName
	 * @param credentialId
	 * @param status
	 *            - 'Active' or 'Inactive'
	 * @throws Exception
	 */
	void updateServiceCredentialForIAMUser(String userName,
			String credentialId, String status) throws Exception {
		try {
			this.initializeIAMUserService();
			this._iamUserServ.updateServiceSpecificCredential(iamClient,
					formUpdateServiceCredentialReq(userName, credentialId,
							status));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for delete group policy request
	 *
	 * @param groupName
	 * @param policyName
	 * @return deleteGroupPolicyRequest
	 */
	DeleteGroupPolicyRequest formDeleteGroupInlinePolicyReq(String groupName,
			String policyName) {
		final DeleteGroupPolicyRequest deleteGroupPolicyRequest = new DeleteGroupPolicyRequest();
		if (!Util.isNothing(groupName)) {
			deleteGroupPolicyRequest.setGroupName(groupName);
		}
		if (!Util.isNothing(policyName)) {
			deleteGroupPolicyRequest.setPolicyName(policyName);
		}
		return deleteGroupPolicyRequest;
	}

	/**
	 * Method to initialize iamGroupService object
	 */
	private void initializeIAMGroupService() throws Exception {
		// Creates the service once and reuses it afterwards. getAllGroupInlinePolicy replaces it
		// with a new instance on each call.
		if (null == _groupServ) {
			_groupServ = (IAMGroupService) getServiceClass(groupServiceClassName);
		}
	}

	/**
	 * Method to initialize iamPolicyService object
	 */
	private void initializeIAMPolicyService() throws Exception {
		if (null == policyServ) {
			policyServ = (IAMPolicyService) getServiceClass(policyServiceClassName);
		}
	}

	/**
	 * Helper method to forward details for delete inline policy operation for
	 * role
	 *
	 * @param roleName
	 * @param policyName
	 * @throws ConnectorException
	 */
	void deleteInlinePolicyOfIAMRole(String roleName, String policyName)
			throws ConnectorException, Exception {
		try {
			this.initializeIAMRoleService();
			iamRoleServ.deleteRoleInlinePolicy(iamClient,
					formDeleteRoleInlinePolicyReq(roleName, policyName));
		} catch (AmazonIdentityManagementException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Sets values for update service specific credential request
	 *
	 * @param userName
	 * @param credentialId
	 * @param status
	 * @return updateServiceSpecificCredentialRequest
	 */
	UpdateServiceSpecificCredentialRequest formUpdateServiceCredentialReq(
			String userName, String credentialId, String status) {
		// Same rules as formUpdateAccessKeyReq: exact "Active" or "Inactive", and the id and
		// status are set only with a user name.
		final UpdateServiceSpecificCredentialRequest updateServiceSpecificCredentialRequest = new UpdateServiceSpecificCredentialRequest();

		if (!Util.isNothing(userName)) {
			updateServiceSpecificCredentialRequest.setUserName(userName);
			if (!Util.isNothing(credentialId)) {
				updateServiceSpecificCredentialRequest
				.setServiceSpecificCredentialId(credentialId);
			}
			if (!Util.isNothing(status)) {
				if (status.equals("Active")) {
					updateServiceSpecificCredentialRequest
					.setStatus(StatusType.Active);
				} else if (status.equals("Inactive")) {
					updateServiceSpecificCredentialRequest
					.setStatus(StatusType.Inactive);
				}

			}

		}
		return updateServiceSpecificCredentialRequest;
	}

	/**
	 * Sets values for delete role policy request
	 *
	 * @param roleName
	 * @param policyName
	 * @return deleteRolePolicyRequest
	 */
	DeleteRolePolicyRequest formDeleteRoleInlinePolicyReq(String roleName,
			String policyName) {
		final DeleteRolePolicyRequest deleteRolePolicyRequest = new DeleteRolePolicyRequest();
		if (!Util.isNothing(roleName)) {
			deleteRolePolicyRequest.setRoleName(roleName);
		}
		if (!Util.isNothing(policyName)) {
			deleteRolePolicyRequest.setPolicyName(policyName);
		}
		return deleteRolePolicyRequest;
	}

	/**
	 * Method to initialize iamRoleService object
	 */
	private void initializeIAMRoleService() throws Exception {
		if (null == iamRoleServ) {
			iamRoleServ = (IAMRoleService) getServiceClass(iamRoleServiceClassName);
		}
	}

	/**
	 * This method will return the AWS Account Id if we pass AWS Account ARN.
	 * If the string is of AWS Account ID itself, the same will be returned.
	 *
	 * @param awsAccount
	 *            - String representation of Account
	 * @return String representation of AWS Account Id
	 */
	public String getAWSAccountId(String awsAccount) throws Exception {
		// A value starting with "arn:", in any case, is treated as an account ARN. Anything else
		// is taken as a plain account id and returned unchanged. Returns null for null or empty
		// input.
		String accountId = null;
		if (Util.isNotNullOrEmpty(awsAccount)) {
			if (awsAccount.toLowerCase().startsWith("arn:".toLowerCase())) {
				accountId = IAMUtil.getAccountIdfromAccountARN(awsAccount);
			} else {
				accountId = awsAccount;
			}
		}
		return accountId;
	}
}
