/*
 * Manages team members (the "account" object type) and groups (the "group" type) through a
 * JSON-over-HTTP team API, covering connection testing, create, read, update, delete and paged
 * listing. Each public operation builds a RestApi with getRestService from the configured host,
 * API version and access token. Attribute maps are turned into Gson objects by prepareJsonRequest
 * and posted through update or create calls, and the client is released in a finally block.
 * Responses are flattened into attribute maps filtered by the schema field, which read and delete
 * assign from config and which getSchemaAttributeList needs. Remote failures arrive as exception
 * text and are turned into Message keys by substring matching, while network-level causes turn
 * into Retry results.
 */
package eldevan.connector;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import connector.common.Util;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.rest.RestApi;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.UpdateResponse;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import branobex.tools.Message;

/**
 * Instances keep per-call state in the schema field and in _includeRemovedUsers, so results from
 * the parsing helpers depend on which operation set them last.
 */
public class DropBoxConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(DropBoxConnector.class);

	/**
	 * ***********************************************************************
	 * * CONSTANTS ** DEFINITION *
	 * ***********************************************************************
	 */

	// Configuration constants

	public static final String DROPBOX_URL = "host";
	/**
	 * Config key for the listing page size. testConnection rejects values outside 1..1000, and
	 * PageIterator reads it with getInt, falling back to DEFAULT_PAGE_SIZE.
	 */
	public static final String PAGESIZE = "memberpagesize";
	/**
	 * Page size used when PAGESIZE is not configured; it is also the largest value testConnection
	 * accepts.
	 */
	public static final int DEFAULT_PAGE_SIZE = 1000;
	public static final String LIMIT = "limit";
	public static final String CURSOR = "cursor";
	/**
	 * Config key for the version segment of the context path. getRestService defaults it to 2,
	 * giving "/2/team".
	 */
	public static final String DROPBOX_WSAPI_VERSION = "dpWsapiVersion";


	public static final String PROFILE = "profile";
	public static final String PERMISSION = "permissions";
	public static final String ROLE = "role";
	public static final String MEMBERS = "members";
	public static final String GROUPS = "groups";
	/**
	 * Config key for the token that createDropBoxHeaders sends as "Authorization: Bearer <token>".
	 */
	public static final String DROPBOX_APP_ACCESSTOKEN = "accesstoken";

	// Resource Contexts

	public static final String DROPBOX_CONTEXT_URL = "/team";
	/**
	 * The first page of a member listing posts here; once a cursor is known, PageIterator switches
	 * to the continue path below.
	 */
	public static final String DROPBOX_MEMBER_LIST = "/members/list";
	public static final String DROPBOX_MEMBER_LIST_CONTINUE = "/members/list/continue";
	public static final String DROPBOX_MEMBER_ADD = "/members/add";
	public static final String DROPBOX_DELETE_MEMBER = "/members/remove";
	public static final String DROPBOX_GROUP_LIST = "/groups/list";
	public static final String DROPBOX_GROUP_LIST_CONTINUE = "/groups/list/continue";
	public static final String DROPBOX_GROUP_CREATE = "/groups/create";
	public static final String DROPBOX_GROUP_DELETE = "/groups/delete";
	/**
	 * Used by setGroupMemberPermission to make a group member an owner or turn an owner back into
	 * a member.
	 */
	public static final String DROPBOX_GROUP_SET_PERMISSION = "/groups/members/set_access_type";
	/**
	 * Used by update to change a member's role, both on Add/Set and when a role is removed (reset
	 * to member_only).
	 */
	public static final String DROPBOX_MEMBER_SET_PERMISSION = "/members/set_admin_permissions";
	public static final String DROPBOX_MEMBER_GET_INFO = "/members/get_info";
	public static final String DROPBOX_GROUPS_GET_INFO = "/groups/get_info";
	public static final String DROPBOX_SET_PROFILE = "/members/set_profile";
	public static final String DROPBOX_ADD_MEMBERS_TO_GROUP = "/groups/members/add";
	public static final String DROPBOX_REMOVE_MEMBERS_FROM_GROUP = "/groups/members/remove";
	
	// Resource Data fields

	public static final String DROPBOX_SET_PROFILE_GIVEN_NAME = "new_given_name";
	/**
	 * Profile field names as they appear in responses. On create they are sent with a "member_"
	 * prefix, and on update with a "new_" prefix.
	 */
	public static final String DROPBOX_GIVEN_NAME = "given_name";
	public static final String DROPBOX_SURNAME = "surname";
	public static final String DROPBOX_EXTERNAL_ID = "external_id";
	public static final String DROPBOX_MEMBER_PERMISSION = "permission";
	public static final String DROPBOX_IS_NEW_ADMIN = "new_is_admin";
	/**
	 * The lowest role. Removing a role from an account resets the member to this value.
	 */
	public static final String DROPBOX_MEMBER_ONLY_ROLE = "member_only";
	public static final String USER_TYPE_TEAM_ADMIN = "Team Admin";
	public static final String USER_TYPE_MEMBER = "Member";
	public static final String HAS_MORE = "has_more";
	public static final String TEAM_MEMBER_ID = "team_member_id";
	public static final String ACCESS_TYPE = "access_type";
	public static final String ACCESS_TYPE_OWNER = "owner";
	public static final String ACCESS_TYPE_MEMBER = "member";

	// Constants to get specific information from the rest response

	public static final List<String> modifiedAttName = Arrays.asList(GROUPS,
			ROLE);

	// Default attributes
	public static final String ATTR_GROUPS_OWNERS = "group owners";
	/**
	 * The picker attributes feed the same owner and member sets as "group owners" and "members".
	 * They do not set isOwners or isMembers, so on their own they only add and never remove.
	 */
	public static final String ATTR_GROUPS_OWNERS_PICKER = "group_owners_picker";
	public static final String ATTR_GROUPS_MEMBERS_PICKER = "group_members_picker";
	public static final String ATTR_MEMBERS = "members";
	public static final String ATTR_EMAIL = "email";
	public static final String ATTR_GROUP_ID = "group_id";
	
	public static final String ATTR_GROUPS = "groups";
	public static final String ATTR_STATUS = "status";
	public static final String ATTR_EXTERNAL_ID = "external_id";
	public static final String ATTR_ACCESS_TYPE = "access_type";


	// Delete member options
	public static final String TRANSFER_FILE_TO_DEST_MEMBERID = "transfer_dest_member_id";
	public static final String TRANSFER_ERR_TO_DEST_MEMBERID = "transfer_admin_member_id";
	public static final String TRANSFER_FILE_TO_DEST_EMAILID = "transfer_dest_email_id";
	public static final String TRANSFER_ERR_TO_DEST_EMAILID = "transfer_admin_email_id";
	public static final String WIPE_DEVICE_DATA = "wipe_data";
	public static final String KEEP_ACCOUNT = "keep_account";

	/**
	 * Matched as a substring of exception messages, so any message containing "409" selects the
	 * conflict-specific Message.
	 */
	public static final String ERR_CODE_409 = "409";
	public static final String USER_NOT_ON_TEAM = "user_not_on_team";

	/**
	 * Error text that read treats, like user_not_on_team, as "object not found" rather than as a
	 * general failure.
	 */
	public static final String SOME_GROUPS_ARE_NOT_ON_THE_TEAM = "Some groups are not on the team";

	// internationalization messages
	public static final String ERROR_MSG_PREFIX = "err_msg_dropbox_";
	/**
	 * Error tags are searched for as substrings of exception text. In handleUpdateException they
	 * are also prefixed with ERROR_MSG_PREFIX to form a Message key, e.g. "user_not_found" becomes
	 * "err_msg_dropbox_user_not_found".
	 */
	public static final String USER_NOT_FOUND = "user_not_found";
	public static final String USER_NOT_IN_TEAM = "user_not_in_team";
	public static final String EXTERNAL_ID_AND_NEW_EXTERNAL_ID_UNSAFE = "external_id_and_new_external_id_unsafe";
	public static final String NO_NEW_DATA_SPECIFIED = "no_new_data_specified";
	public static final String EXTERNAL_ID_USED_BY_OTHER_USER = "external_id_used_by_other_user";
	public static final String EMAIL_RESERVED_FOR_OTHER_USER = "email_reserved_for_other_user";
	public static final String SET_PROFILE_DISALLOWED = "set_profile_disallowed";
	public static final String PARAM_CANNOT_BE_EMPTY = "param_cannot_be_empty";
	public static final String PERSISTENT_ID_DISABLED = "persistent_id_disabled";
	public static final String PERSISTENT_ID_USED_BY_OTHER_USE = "persistent_id_used_by_other_use";
	public static final String CANNOT_SET_PERMISSIONS = "cannot_set_permissions";
	public static final String TEAM_LICENSE_LIMIT = "team_license_limit";
	public static final String LAST_ADMIN = "last_admin";
	public static final String GROUP_NOT_FOUND = "group_not_found";
	public static final String SYSTEM_MANAGED_GROUP_DISALLOWED = "system_managed_group_disallowed";
	public static final String DUPLICATE_USER = "duplicate_user";
	public static final String GROUP_NOT_IN_TEAM = "group_not_in_team";
	public static final String USER_MUST_BE_ACTIVE_TO_BE_OWNER = "user_must_be_active_to_be_owner";
	public static final String MEMBERS_NOT_IN_TEAM = "members_not_in_team";
	public static final String USER_CANNOT_BE_MANAGER_OF_COMPANY_MANAGED_GROUP = "user_cannot_be_manager_of_company_managed_group";
	public static final String USERS_NOT_FOUND = "users_not_found";
	public static final String MEMBER_NOT_IN_GROUP = "member_not_in_group";
	public static final String TRANSFER_DEST_USER_NOT_FOUND = "transfer_dest_user_not_found";
	public static final String TRANSFER_DEST_USER_NOT_IN_TEAM = "transfer_dest_user_not_in_team";
	public static final String TRANSFER_ADMIN_NOT_FOUND = "transfer_admin_user_not_found";
	public static final String TRANSFER_ADMIN_NOT_IN_TEAM = "transfer_admin_user_not_in_team";
	public static final String REMOVE_LAST_ADMIN = "remove_last_admin";
	public static final String REMOVED_AND_TRANSFER_DEST_SHOULD_DIFFER = "removed_and_transfer_dest_should_differ";
	public static final String REMOVED_AND_TRANSFER_ADMIN_SHOULD_DIFFER = "removed_and_transfer_admin_should_differ";
	public static final String UNSPECIFIED_TRANSFER_ADMIN_ID = "unspecified_transfer_admin_id";
	public static final String TRANSFER_ADMIN_IS_NOT_ADMIN = "transfer_admin_is_not_admin";
	public static final String CANNOT_KEEP_ACCOUNT_AND_TRANSFER = "cannot_keep_account_and_transfer";
	public static final String CANNOT_KEEP_ACCOUNT_AND_DELETE_DATA = "cannot_keep_account_and_delete_data";
	public static final String EMAIL_ADDRESS_TOO_LONG_TO_BE_DISABLED = "email_address_too_long_to_be_disabled";


	//member set permission in error message
	public static final List<String> MEMBER_SET_PERMISSION_ERROR_MESSAGES=Arrays.asList(
			USER_NOT_FOUND,
			LAST_ADMIN,
			USER_NOT_IN_TEAM,
			CANNOT_SET_PERMISSIONS,
			TEAM_LICENSE_LIMIT
			);
	
	
	/**
	 * Tags checked in list order by handleUpdateException when adding a member to a group; the
	 * first tag contained in the message wins.
	 */
	public static final List<String> GROUP_MEMBERS_ADD_ERROR_MESSAGES=Arrays.asList(
			GROUP_NOT_FOUND,
			SYSTEM_MANAGED_GROUP_DISALLOWED,
			DUPLICATE_USER,
			GROUP_NOT_IN_TEAM,
			MEMBERS_NOT_IN_TEAM,
			USERS_NOT_FOUND,
			USER_MUST_BE_ACTIVE_TO_BE_OWNER,
			USER_CANNOT_BE_MANAGER_OF_COMPANY_MANAGED_GROUP
			);
	
	/**
	 * Tags recognised when a set_profile call fails. A failure matching none of them is rethrown
	 * to the per-item handler in update.
	 */
	public static final List<String> MEMBER_SET_PROFILE_ERROR_MESSAGES=Arrays.asList(
			USER_NOT_FOUND,
			USER_NOT_IN_TEAM,
			EXTERNAL_ID_AND_NEW_EXTERNAL_ID_UNSAFE,
			NO_NEW_DATA_SPECIFIED,
			EMAIL_RESERVED_FOR_OTHER_USER,
			EXTERNAL_ID_USED_BY_OTHER_USER,
			SET_PROFILE_DISALLOWED,
			PARAM_CANNOT_BE_EMPTY,
			PERSISTENT_ID_DISABLED,
			PERSISTENT_ID_USED_BY_OTHER_USE
			);
	
	/**
	 * Tags recognised when removing a member from a group. A non-matching 409 goes on to
	 * handleSpecificException.
	 */
	public static final List<String> GROUP_MEMBERS_REMOVE_ERROR_MESSAGES=Arrays.asList(
			GROUP_NOT_FOUND,
			SYSTEM_MANAGED_GROUP_DISALLOWED,
			MEMBER_NOT_IN_GROUP,
			GROUP_NOT_IN_TEAM,
			MEMBERS_NOT_IN_TEAM,
			USERS_NOT_FOUND
			);
	
	/**
	 * Attribute filter used instead of the schema when member profiles are parsed for a group
	 * object, so group member entries expose at least email and status.
	 */
	public static final List<String> MEMBER_DEFAULT_ATTRIBUTE = Arrays.asList(
			DROPBOX_GIVEN_NAME,DROPBOX_SURNAME,ATTR_STATUS,TEAM_MEMBER_ID,ATTR_EMAIL,ATTR_EXTERNAL_ID,ATTR_ACCESS_TYPE
			);
	
	/**
	 * The key that marks a tagged union in both request and response JSON, e.g.
	 * {".tag":"team_member_id","team_member_id":"x"}.
	 */
	public static final String TAG_ATTRIBUTE=".tag";
	
	
	public static final String NEW_MEMBERS = "new_members";
	public static final String FORCE_ASYNC = "force_async";
	public static final String MEMBER_ONLY= "member_only";
	public static final String SUPPORT_ADMIN="support_admin";
	public static final String USER_MANAGEMENT_ADMIN="user_management_admin";
	public static final String TEAM_ADMIN="team_admin";
	/**
	 * Object type name compared against getObjectType() throughout to choose member versus group
	 * behaviour.
	 */
	private static final String ACCOUNT="account";
	public static final String GROUP="group";
	public static final String MEMBER="member";
	public static final String USER="user";
	public static final String USERS = "users";
	public static final String COMPLETE = "complete";
	public static final String  RETURN_MEMBERS = "return_members";
	/**
	 * Config key and request field. When true, the first member-list request also asks for removed
	 * members.
	 */
	public static final String INCLUDE_REMOVED_ACCOUNT = "include_removed";
	public static final String GROUP_IDS = "group_ids";
	
	//Create operation error msgs
	public static final String FREE_TEAM_MEMBER_LIMIT_REACHED = "free_team_member_limit_reached";
	public static final String USER_ON_ANOTHER_TEAM = "user_on_another_team";
	public static final String USER_ALREADY_PAIRED = "user_already_paired";
	public static final String USER_MIGRATION_FAILED = "user_migration_failed";
	public static final String DUPLICATE_EXTERNAL_MEMBER_ID = "duplicate_external_member_id";
	public static final String  DUPLICATE_MEMBER_PERSISTENT_ID= "duplicate_member_persistent_id";
	public static final String USER_CREATION_FAILED = "user_creation_failed";
	public static final String  USER_ALREADY_ON_TEAM = "user_already_on_team";
	
	/**
	 * Tags checked against the ".tag" of the first "complete" entry after a member add. Any match
	 * turns the create into a failure.
	 */
	public static final List<String> CREATE_OPR_ERR_LST = Arrays.asList(USER_ALREADY_ON_TEAM, USER_CREATION_FAILED, DUPLICATE_MEMBER_PERSISTENT_ID,
			DUPLICATE_EXTERNAL_MEMBER_ID,USER_MIGRATION_FAILED,  FREE_TEAM_MEMBER_LIMIT_REACHED, TEAM_LICENSE_LIMIT,
			USER_ON_ANOTHER_TEAM,USER_ALREADY_PAIRED);
	/**
	 * Overwritten from config each time a first-page account listing request is built.
	 */
	private boolean _includeRemovedUsers = false;

	/**
	 * **************************************************************************************
	 * Connector APIS Overridden *
	 * *************************************************************************************
	 */

	
	private RestApi getRestService() throws Exception {
		// Builds the REST client for one operation: it validates the host and token, derives the
		// "/<version>/team" context path, and attaches the JSON and bearer headers. Callers own
		// the returned client and must pass it to release.
		RestApi restApi = null;
		String url = getRequiredString(DROPBOX_URL);
		String dbAccesstoken = getRequiredString(DROPBOX_APP_ACCESSTOKEN);
		String dbApiVer=null;
		// If getInt throws for a non-integer value, the raw string is used instead, so both 2 and
		// a value like "2" yield "/2/team".
		try{
			dbApiVer=String.valueOf(getInt(DROPBOX_WSAPI_VERSION, 2));
		}catch(Exception e){
			 dbApiVer=getString(DROPBOX_WSAPI_VERSION);
		}
		String contextUrl="/"+dbApiVer+DROPBOX_CONTEXT_URL;
		// Empty host or token is logged and thrown as a plain Exception, which callers translate
		// into their own error handling.
		if (Util.isNullOrEmpty(url)) {
			if (log.isErrorEnabled())
				log.error(new Message("err_msg_empty_dropbox_url").toString());
			throw new Exception(new Message("err_msg_empty_dropbox_url")
					.toString());
		}
		if (Util.isNullOrEmpty(dbAccesstoken)) {
			if (log.isErrorEnabled())
				log.error(new Message("err_msg_empty_dropbox_access_token")
						.toString());
			throw new Exception(
					new Message("err_msg_empty_dropbox_access_token").toString());
		}
		if(log.isDebugEnabled()) log.debug("Dropbox url :" + url + contextUrl);
		// new URI throws on a malformed host string, and that exception propagates to the caller.
		restApi = new RestApi(new URI(url), null, null, null,contextUrl, createDropBoxHeaders(dbAccesstoken));		

		return restApi;
	}

	/**
	 * Test the connection to the connected system
	 * 
	 * @throws ConnectorException
	 *             test connection fails
	 */
	@Override
	public void testConnection() throws ConnectorException {
		// testConnection lists a single member, then rewrites that member's given name with its
		// current value to exercise a write call, and finally validates the page-size setting.
		RestApi restApi = null;
		// Set once the read succeeds and a member was returned. It lets a later 403 be reported as
		// a partial success: reading works but writing is refused.
		boolean isPartialTestConSuc=false;
		try {
			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			// A limit of 1 keeps the probe request small; only the first returned member is used.
			reqMap.put(LIMIT, 1);
			JsonObject jsonObj = prepareJsonRequest(reqMap);
			UpdateRequest updateRequest = new UpdateRequest(DROPBOX_MEMBER_LIST,
					jsonObj);
			UpdateResponse updateResponse = restApi.update(updateRequest,"");
			JsonObject jsonResponse = updateResponse.getObjectNoRoot();
			// jsonResponse is not null when rest calls made successfully
			Map<String, Object> attributeMap = new HashMap<String, Object>();
			// A null response or an empty member list skips the write probe, and the test can then
			// still pass on the read alone.
			if (jsonResponse != null) {
				Object membersObj=jsonResponse.get(MEMBERS);
				List<Map<String, Object>> ListofMembers=convertJsonMemberObjectToMap(membersObj);
				if(null!=ListofMembers && ListofMembers.size()>0){
					attributeMap=ListofMembers.get(0);
				}
				if(!Util.isEmpty(attributeMap)){
					isPartialTestConSuc=true;
					String gname=(String) attributeMap.get(DROPBOX_GIVEN_NAME);
					String member_id=(String) attributeMap.get(TEAM_MEMBER_ID);
					reqMap.clear();
					// A null given name is sent as an empty string, so the set_profile probe
					// always carries a value.
					if(gname==null) gname="";
					Map<String, Object> userMap = new HashMap<String, Object>();
					userMap.put(TAG_ATTRIBUTE, TEAM_MEMBER_ID);
					userMap.put(TEAM_MEMBER_ID, member_id);
					reqMap.put(USER, userMap);
					reqMap.put(DROPBOX_SET_PROFILE_GIVEN_NAME, gname);
					jsonObj = prepareJsonRequest(reqMap);
					updateRequest = new UpdateRequest(DROPBOX_SET_PROFILE,
							jsonObj);
					// Any failure here, such as a 403 when the token lacks write scope, lands in
					// the catch with isPartialTestConSuc already true.
					updateResponse = restApi.update(updateRequest,"");
				}
			}
			// Page size is checked last, so connection errors take precedence over a bad setting.
			// Integer.parseInt on non-numeric text throws NumberFormatException, which the catch
			// below maps to the page-size message.
			String str=config.getString(PAGESIZE);
			if(Util.isNotNullOrEmpty(str)){
				int pageSize=Integer.parseInt(str);
				if(pageSize<1||pageSize>1000){
					throw new ConnectorException("con_form_dropbox_err_pagesize_value");
				}
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorStr=null;
			Message msg=null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// Codes are matched as substrings in this order, so text containing both "400" and
				// "401" is reported as 400.
				if(errorMsg.contains("400")){
					msg =new Message("err_msg_dropbox_test_connection_400");
				}else if(errorMsg.contains("401")){
					msg =new Message("err_msg_dropbox_401");
				}else if(errorMsg.contains("403")){
					if(isPartialTestConSuc){
						msg =new Message("err_msg_dropbox_testsuccess_403");
					}else{
						msg =new Message("err_msg_dropbox_403");
					}
				}else if(errorMsg.contains(ERR_CODE_409)){
					msg =new Message("err_msg_dropbox_409");
				}else if(errorMsg.toLowerCase().contains("connectexception")){
					msg =new Message("err_msg_dropbox_server_unreachable");
				}else{
					msg =new Message(handleCommonException(errorMsg));
				}
			} 
			// Overrides any message picked above, so a non-numeric page size is always reported as
			// a page-size error.
			if(e instanceof NumberFormatException){
				msg =new Message("con_form_dropbox_err_pagesize_value");
			}
			// With a partial success the read has already worked, so the partial-success prefix is
			// joined to the specific error text.
			if(isPartialTestConSuc && msg!=null){
				errorStr=new Message("err_msg_dropbox_partial_success").toString()+" "+msg.toString();
			}else if(msg!=null){
				errorStr=msg.toString();
			}
			if(log.isErrorEnabled()) log.error(errorStr, e);
			// When the exception has no message and is not a NumberFormatException, errorStr stays
			// null and the thrown exception carries no text.
			throw new ConnectorException(errorStr);
		} finally {
			release(restApi);
		}

	}

	//Method to fetch user information to be included in request body
	private Map<String, String> getUserToCreateReq(String nativeIdentifier) {
		// Builds the tagged member selector {".tag":"team_member_id","team_member_id":id} used as
		// the "user" field of update requests.
		Map<String, String> userMap = new HashMap<String, String>();
		userMap.put(TAG_ATTRIBUTE, TEAM_MEMBER_ID);
		userMap.put(TEAM_MEMBER_ID, nativeIdentifier);
		return userMap;
	}
	
	//Method to fetch role information to be included in request body
	private Map<String, String> getRoleToCreateReq(String roleName) {
		// A role is sent as a tagged value with no payload, e.g. {".tag":"team_admin"}.
		Map<String, String> roleMap = new HashMap<String, String>();
		roleMap.put(TAG_ATTRIBUTE, roleName);
		return roleMap;
	}
	
	//Method to fetch group information to be included in request body
	private Map<String, String> getGroupToCreateReq(String group_id) {
		// Builds {".tag":"group_id","group_id":id}, which selects a group in group member
		// requests.
		Map<String, String> groupMap = new HashMap<String, String>();
		groupMap.put(TAG_ATTRIBUTE, ATTR_GROUP_ID);
		groupMap.put(ATTR_GROUP_ID, group_id);
		return groupMap;
	}
	
	//Method to fetch access type information to be included in request body
	private Map<String, String> getAccessTypToCreateReq(String accesTyp) {
		// Access type is tagged like a role, e.g. {".tag":"member"}.
		Map<String, String> accesTypMap = new HashMap<String, String>();
		accesTypMap.put(TAG_ATTRIBUTE, accesTyp);
		return accesTypMap;
	}
	
	//Request body json for getting member info
	private JsonObject generateGetMemberInfoRequest(List<String> ids) {
		// The list is placed in the map before it is filled; this works because the same list
		// reference is then filled. Ids ["a","b"] give
		// {"members":[{".tag":"team_member_id","team_member_id":"a"},{...:"b"}]}.
		Map<String, Object> getMemberInfoRequest = new HashMap<String, Object>();
		List<Map> memberLst=new ArrayList<Map>();
		getMemberInfoRequest.put(MEMBERS, memberLst);
		for (String memberid : ids) {
			Map<String, String> memberMap = new HashMap<>();
			memberMap.put(TAG_ATTRIBUTE, TEAM_MEMBER_ID);
			memberMap.put(TEAM_MEMBER_ID, memberid);
			memberLst.add(memberMap);
		}
		return prepareJsonRequest(getMemberInfoRequest);
	}
	
	//Request body json for get group info
	private String generateGetGroupInfoRequest(List<String> groupIdList) {
		// Returns a JSON string rather than a JsonObject. Callers pass it as the raw request body,
		// e.g. ["g1"] gives {".tag":"group_ids","group_ids":["g1"]}.
		Map<String, Object> groupMap = new HashMap<String, Object>();
		groupMap.put(TAG_ATTRIBUTE, GROUP_IDS);
		groupMap.put(GROUP_IDS, groupIdList);
		return new Gson().toJson(groupMap);
	}
	
	//Request body json for adding members to group body
	private JsonObject generateAddMemToGrpReq(String nativeIdentifier,String groupid ) {		
		// Builds one add request per member and group, always with plain member access;
		// return_members=false asks for no member list in the reply.
		Map<String, Object> groupMemAddReq = new HashMap<String, Object>();
		List<Object> memberLst=new ArrayList<Object>();			
		groupMemAddReq.put(GROUP,getGroupToCreateReq(groupid));
		groupMemAddReq.put(MEMBERS,memberLst);
		groupMemAddReq.put(RETURN_MEMBERS, false);
		Map<String, Object> userMap = new HashMap<String, Object>();
		userMap.put(USER, getUserToCreateReq(nativeIdentifier));
		userMap.put(ACCESS_TYPE, getAccessTypToCreateReq(ACCESS_TYPE_MEMBER));
		memberLst.add(userMap);				
		return prepareJsonRequest(groupMemAddReq);
	}
	
	//Request map with tagged ids, as a list or a single entry, under the given attribute
	private Map<String, Object> generateRequestMap(Object ids, String attributeName, String childAttributeName){
		// A List of ids becomes a list of tagged selectors, and a String becomes a single
		// selector. Any other type leaves the map empty, so the attribute is simply absent from
		// the request.
		Map<String, Object> reqeustMap = new HashMap<String, Object>();
		if (ids instanceof List) {
			List<Map> memberLst = new ArrayList<Map>();
			List<String> memberIds = (List<String>) ids;
			for (String memberid : memberIds) {
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put(TAG_ATTRIBUTE, childAttributeName);
				memberMap.put(childAttributeName, memberid);
				memberLst.add(memberMap);
			}
			reqeustMap.put(attributeName, memberLst);
		} else if (ids instanceof String) {
			// Example: "id1" with "user" and team_member_id gives
			// {"user":{".tag":"team_member_id","team_member_id":"id1"}}.
			String memberId = (String) ids;
			Map<String, String> memberMap = new HashMap<String, String>();
			memberMap.put(TAG_ATTRIBUTE, childAttributeName);
			memberMap.put(childAttributeName, memberId);
			reqeustMap.put(attributeName, memberMap);
		}
		return reqeustMap;
	}
	
	//Request body json for  removing members  to group 
	private JsonObject generateRemoveMemToGrpReq(String nativeIdentifier,String groupid ) {		
		// Removal names the member in a "users" list of plain selectors. Unlike the add request,
		// it has no access_type wrapper.
		Map<String, Object> groupMemAremoveReq = new HashMap<String, Object>();
		groupMemAremoveReq.put(GROUP,getGroupToCreateReq(groupid));
		List<Object> userList=new ArrayList<Object>();				
		userList.add(getUserToCreateReq(nativeIdentifier));
		groupMemAremoveReq.put(USERS,userList);
		groupMemAremoveReq.put(RETURN_MEMBERS, false);				
		return prepareJsonRequest(groupMemAremoveReq);
	}
	
	
	//*******************************CREATE OPERATION ***************************************
	private JsonObject generateCreateAccountRequest(List<Item> items)  throws ConnectorException {
		// Turns create items into a single-member add request. Profile names gain a "member_"
		// prefix, a role becomes a tagged value, and groups are left for the later update call.
		Map<String, Object> attrMap = new HashMap<String, Object>();
		Map<String, Object> reqMap=new HashMap<String, Object>();
		List<Object> accntLst = new ArrayList<Object>();
		try {
			String name;
			Object value;
			for (Item item : items) {
				name = item.getName();
				value = item.getValue();
				// Items with an empty name are skipped entirely.
				if (Util.isNotNullOrEmpty(name)) {
					if (name.equals("email")
							|| name.equals("given_name")
							|| name.equals("surname")
							|| name.equals("external_id")) {
						// Example: "email" becomes "member_email" and "given_name" becomes
						// "member_given_name", the field names the add endpoint expects.
						name = "member_" + name;
					}
					// Empty strings are dropped, and Lists and other types fall through both
					// branches, so only non-empty strings and booleans reach the request.
					if(value instanceof String && Util.isNotNullOrEmpty(value.toString())){
						// Role is sent as {".tag":value} only for accounts. For other object types
						// it falls into the next branch and goes out as a plain string.
						if (name.equals(ROLE) && ACCOUNT.equals(getObjectType())) {
							attrMap.put(ROLE, getRoleToCreateReq(value.toString()));
						} else if(!name.equals(GROUPS)) {
							//groups are assigned after creation through update
							attrMap.put(name, value.toString());
						}
					}else if(value instanceof Boolean) {
						// Booleans are kept as JSON booleans rather than converted to text.
						attrMap.put(name, ((Boolean)value).booleanValue());
					}					
				}
			}
			// If nothing usable was supplied, creation stops before any network call. The
			// ConnectorException thrown here is itself wrapped by the catch below.
			if(Util.isEmpty(attrMap)){
				throw new ConnectorException(new Message("err_msg_dropbox_mandatory_flds_add_user").toString());
			}
			// Example: email a@x, given_name Ann and role team_admin give
			// {"new_members":[{"member_email":"a@x","member_given_name":"Ann","role":{".tag":"team_admin"}}],"force_async":false}.
			accntLst.add(attrMap);
			reqMap.put(NEW_MEMBERS, accntLst);
			// force_async=false asks for a synchronous reply, so the result can be read from the
			// "complete" array in create.
			reqMap.put(FORCE_ASYNC, false);
			return prepareJsonRequest(reqMap);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}
	
	private List<Item> getEntitlementItems(List<Item> items) throws ConnectorException{
		// Collects the role and groups items with a non-empty String or List value, for accounts
		// only. create replays these items through update once the member exists.
		List<Item> entitlementItems = new ArrayList<Item>();
		try{
			String name = null;
			Object value = null;
			for (Item item : items) {
				name = item.getName();
				value = item.getValue();
				if (Util.isNotNullOrEmpty(name) && (name.equals(ROLE)|| name.equals(ATTR_GROUPS)) 
						&& (value instanceof String || value instanceof List)
						&& Util.isNotNullOrEmpty(value.toString())
						&& ACCOUNT.equals(getObjectType())) {
					entitlementItems.add(item);
				}
			}
			return entitlementItems;
		}catch (Exception e) {
			throw new ConnectorException(e);
		}
	}
	
	@Override
	public Result create(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectAlreadyExistsException {
		// Starts as Committed. The catch replaces it with Failed, or returns a fresh Retry result.
		Result result = new Result(Result.Status.Committed);
		RestApi _restApi = null;
		try {
			// prepare json request and check mandatory attributes
			JsonObject createReq = generateCreateAccountRequest(items);
			// The request is built before the client, so missing mandatory attributes fail without
			// opening a connection.
			log.debug("Create dropbox account request : " + createReq);
			_restApi = getRestService();
			// The endpoint depends on object type: accounts go to members/add and everything else
			// to groups/create.
			CreateResponse createRes = _restApi.create(new CreateRequest(ACCOUNT.equals(getObjectType())?DROPBOX_MEMBER_ADD:DROPBOX_GROUP_CREATE, createReq),"");
			JsonObject respJson = createRes.getObjectFromRoot();
			log.debug("Create dropbox account response : " + respJson);
			Map<String, Object> _objectMap=null;
			// For accounts, the first "complete" entry is inspected for an error tag and then
			// flattened. Other types, and accounts with an empty array, are parsed as a group
			// reply.
			if(ACCOUNT.equals(getObjectType())&&(respJson!=null && respJson.getAsJsonArray(COMPLETE).size()>0)){
				handleCreateErrIfAny(respJson);
				_objectMap = convertProfileObjectToMap((JsonObject) respJson.getAsJsonArray(COMPLETE).get(0));
			}else{
				_objectMap = parseGroupJsonObject(respJson);
			}
			// Role and groups cannot be set by the add call itself, so they are applied through
			// update on the new team_member_id, and the member is then re-read so the result shows
			// them.
			List<Item> entitlementItems = getEntitlementItems(items);
			if(!Util.isEmpty(entitlementItems) && !Util.isEmpty(_objectMap)){
				update((String)_objectMap.get(TEAM_MEMBER_ID),entitlementItems);
				_objectMap = read((String)_objectMap.get(TEAM_MEMBER_ID));
			}
			if(!Util.isEmpty(_objectMap)) result.setObject(_objectMap);
		} catch (Exception e) {
			log.error(e);
			// Network-level causes short-circuit to Retry before any message mapping.
			if(shouldRetry(e)){
				return new Result(Result.Status.Retry);
			}
			String errorMsg = e.getMessage();
			String errorStr =null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// A 409 is reported as "member add" or "group already exists" depending on object
				// type. Other messages go through handleCommonException, and a message-less
				// exception is reported by its toString.
				if(errorMsg.contains(ERR_CODE_409) && ACCOUNT.equals(getObjectType())){
					errorStr = new Message("err_msg_dropbox_member_add_exception_409").toString();
				}else if(errorMsg.contains(ERR_CODE_409) && GROUP.equals(getObjectType())){
					errorStr = new Message("err_msg_dropbox_creating_group_already_exist_409").toString();
				}else{
					errorStr = handleCommonException(errorMsg);
				}
			} else {
				errorStr = e.toString();
			}
			result.setStatus(Result.Status.Failed);
			result.add(errorStr);
			return result;
		} finally {
			release(_restApi);
		}
		return result;
	}
	
	
	private void handleCreateErrIfAny(JsonObject respJson) throws ConnectorException{
		// toString of the ".tag" element keeps its JSON quotes, which does not affect the
		// substring match below.
		String respMessage =
				((JsonObject)respJson.getAsJsonArray(COMPLETE).get(0)).get(TAG_ATTRIBUTE).toString();
		if(respMessage!=null) {
			// The first listed tag found in the tag text aborts with the member-add 409 message.
			// The matched tag is only logged.
			for( String errorresp : CREATE_OPR_ERR_LST) {
				if(respMessage.contains(errorresp)) {
					log.error(errorresp);
					throw new ConnectorException(new Message("err_msg_dropbox_member_add_exception_409").toString());
				}
			}		
		}
	}
	
	
	private Map<String, Object> parseGroupJsonObject(JsonObject groupobject){
		// Flattens a group create reply. "members" is split into owners and members, and other
		// schema attributes are read as primitive strings.
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		List<String> _attributes = getSchemaAttributeList();
		String attrValue = null;
		Set<Map.Entry<String, JsonElement>> objmap = groupobject.entrySet();
		for (Map.Entry<String, JsonElement> innerEntry : objmap) {
			String attrKey = innerEntry.getKey();
			if (Util.isNotNullOrEmpty(attrKey) && attrKey.equals(MEMBERS)) {
				setMemberAndOwnerToGroupResourceObject(innerEntry, attributeMap);
			} else if (Util.isNotNullOrEmpty(attrKey) && _attributes.contains(attrKey)) {
				// The cast assumes schema-listed fields in the reply are primitives.
				attrValue = ((JsonPrimitive)innerEntry.getValue()).getAsString();
				attributeMap.put(attrKey, attrValue);
			}
		}
		return attributeMap;
	}
	
	/**
	 * Update attributes of the object specified.
	 * 
	 * @param nativeIdentifier
	 *            Unique identifier
	 * @param items
	 *            Attributes to be updated
	 * @throws ConnectorException
	 *             : throw exception
	 * @throws ObjectNotFoundException
	 *             : throw exception to fail gracefully
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Result update(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {
		// update reads the current object, then applies each item with a separate call. Per-item
		// failures are stored on the item; failures outside the item loop mark the whole result
		// Failed. The object is re-read at the end.
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		Map<String, Object> attrMap=null;
		// Group owner and member values are only gathered in the loop; they are applied together
		// after it by updateGroupMembers and updateGroupOwners.
		Set<String> grpMemberSet = new HashSet<String>();
		Set<String> grpOwnerSet = new HashSet<String>();
		boolean isMembers = false;
		boolean isOwners = false;
		try{
			// An empty identifier returns null, not a Result.
			if (Util.isNullOrEmpty(nativeIdentifier)){
				if(log.isDebugEnabled()) log.debug(getObjectType()
						+ "Native Identity is null or empty");
				return null;
			}
			// Fetch the existing attribute values
			attrMap = read(nativeIdentifier);
		}catch(Exception e){
			// Read failures with a network cause become Retry; anything else, including not-found
			// raised by read, is rethrown as a ConnectorException with the same message.
			if (shouldRetry(e)) {
				return new Result(Result.Status.Retry);
			}
			throw new ConnectorException(e.getMessage());
		}
		// Reached only when read returned an empty map. The object is then reported as not found.
		if(Util.isEmpty(attrMap)) throw new ObjectNotFoundException(nativeIdentifier);
		
		// A single client serves every item call and is released in the finally below.
		try {
			// Rest client for the update calls
			restApi = getRestService();
		} catch (Exception e) {
			if(log.isErrorEnabled()) {
				log.error("Exception occurred while fetching rest client. ");
			}
			throw new ConnectorException(e);
		}
		try {
			// Iterate through the attribute names that need to be updated
			log.debug("Object type:" + getObjectType());
			// Counts role items in this request; only the first is applied, and any later role
			// item is marked failed.
			int roleCounter = 0;
			
			for (Item item : items) {
				try{
					// Built fresh for each item, so profile fields are sent one set_profile call
					// per item.
					Map<String, Object> requestMap = new HashMap<String, Object>();
					String name = item.getName();
					Object value = item.getValue();
					Item.Operation ops = item.getOperation();
					log.debug("trying to update item: " + name + " with value: "
							+ value + " op:" + ops);
					// Profile names gain a "new_" prefix to match the set_profile fields, e.g.
					// "surname" becomes "new_surname". Later name checks see the prefixed name.
					if (name.equals("email") || name.equals("given_name")
							|| name.equals("surname")
							|| name.equals("external_id")) {
						name = "new_" + name;
					}
					if (Util.isNotNullOrEmpty(name)) {
						// The item value is copied into requestMap by type; empty strings are
						// dropped. Only the profile branch and the group branch read this map.
						if(value instanceof String && Util.isNotNullOrEmpty(value.toString())){
							
							requestMap.put(name, value.toString());
						}else if(value instanceof Boolean) {
							requestMap.put(name, ((Boolean)value).booleanValue());
						}else if(value instanceof List) {
							requestMap.put(name, ((List)value));
						}
				
					}
					log.debug("trying to update item: " + name + " with value: "
							+ value + " op:" + ops);
					// Single values leave listValue empty, so the role size check below accepts
					// them.
					List listValue = new ArrayList();
					if (value instanceof List)
						listValue = (List) value;
					// Accounts use Add/Set/Remove on role, groups and profile fields; groups use
					// only Set, on owner and member attributes.
					if (ACCOUNT.equals(getObjectType())) {
						switch (ops) {
						case Add:
						case Set:
							if (name.equals(ROLE)) {
								// A role is applied only if it is the first role item and holds at
								// most one value; a two-element list fails the item.
								if (++roleCounter <= 1
										&& listValue.size() <= 1) {
									// A one-element list is unwrapped so its value is sent, e.g.
									// ["team_admin"] becomes "team_admin".
									if (listValue.size() == 1)
										value = listValue.get(0);
									// pushing the JSON body to update the
									// permission
									Map<String, Object> requestInputMap = new HashMap<String, Object>();
									requestInputMap.put("user",
											getUserToCreateReq(nativeIdentifier));
									// The request is {"user":{...},"new_role":value}, the role
									// name prefixed like profile fields.
									requestInputMap.put(new StringBuilder(
											"new_").append(name).toString(),
											value.toString());
									JsonObject jsonObj = prepareJsonRequest(requestInputMap);
									updateRequest = new UpdateRequest(
											DROPBOX_MEMBER_SET_PERMISSION, jsonObj);
									try {
										updateResponse = restApi.update(
												updateRequest,"");
									} catch (Exception e) {
										log.error(e);
										// Known permission errors fail only this item. Unknown
										// errors are rethrown to the per-item catch at the end of
										// the loop.
										String errorStr=handleUpdateException(e, MEMBER_SET_PERMISSION_ERROR_MESSAGES);
										if(null!=errorStr){
											Result itemResult = new Result(
													Result.Status.Failed);
											itemResult.add(errorStr);
											item.setResult(itemResult);
										}else{
											throw e;
										}
									}
								} else {
									log.error("Only one role can be assigned to the user");
									Result itemResult = new Result(
											Result.Status.Failed);
									itemResult
											.add(new Message("err_msg_dropbox_only_one_role_can_be_assigned_to_the_user")
													.toString());
									item.setResult(itemResult);
								}
							} else if (name.equals(GROUPS)) {
								// A single group id is treated as a one-element list, so each
								// group gets its own add call.
								List<String> groupList = new ArrayList<String>();
								String singleGroup = null;
								if (value != null) {
									if (value instanceof List) {
										groupList = getAsStringList(value);
									} else {
										singleGroup = value.toString();
										groupList.add(singleGroup);
									}
								}
								// A failure for one group does not stop the others; each failure
								// writes a Failed result to the item.
								for (String groupid : groupList) {
									try {
										log.debug("adding members to groupid:"+ groupid);						
										updateRequest = new UpdateRequest(DROPBOX_ADD_MEMBERS_TO_GROUP,generateAddMemToGrpReq(nativeIdentifier, groupid));										
										updateResponse = restApi.update(updateRequest,"");
									} catch (Exception excp) {
										log.error(excp);
										Result itemResult = new Result(
												Result.Status.Failed);
										String errorStr=handleUpdateException(excp, GROUP_MEMBERS_ADD_ERROR_MESSAGES);
										// If no group-add tag matched, a 409 gets the group-update
										// message and other text goes through
										// handleCommonException.
										if(null==errorStr){
											String errorMsg = excp.getMessage();										
											if (Util.isNotNullOrEmpty(errorMsg)) {
												if (errorMsg.contains(ERR_CODE_409)) {
													errorStr= new Message(
															"err_msg_dropbox_updating_group_409").toString();
												}else{
													errorStr= handleCommonException(errorMsg);
												}
											} else {
												errorStr= excp.toString();
											}
										}
										itemResult.add(errorStr);
										item.setResult(itemResult);
									}
								}
								
							} else if (Util.isNotNullOrEmpty(name)) {
								// Any other attribute name is sent as a profile change, e.g.
								// given_name Bob gives {"user":{...},"new_given_name":"Bob"} to
								// set_profile.
								requestMap.put("user",
										getUserToCreateReq(nativeIdentifier));
								JsonObject jsonObj = prepareJsonRequest(requestMap);
								updateRequest = new UpdateRequest(
										DROPBOX_SET_PROFILE, jsonObj);
								try {
									updateResponse = restApi.update(
											updateRequest,"");
								} catch (Exception e) {
									log.error(e);
									// Matching set_profile errors fail only this item, while
									// others are rethrown to the per-item catch.
									String errorStr=handleUpdateException(e, MEMBER_SET_PROFILE_ERROR_MESSAGES);
									if(null!=errorStr){
										Result itemResult = new Result(
												Result.Status.Failed);
										itemResult.add(errorStr);
										item.setResult(itemResult);
									}else{
										throw e;
									}
								}
							}
							break;
						// Remove applies only to groups and role; other attribute names are
						// ignored.
						case Remove:
							if (name.equals(GROUPS)) {
								List<String> groupList = new ArrayList<String>();
								String singleGroup = null;
								if (value != null) {
									if (value instanceof List) {
										groupList = getAsStringList(value);
									} else {
										singleGroup = value.toString();
										groupList.add(singleGroup);
									}
								}
								// Each group removal is a separate call, and its errors are
								// recorded per item.
								for (String groupid : groupList) {
									try {								
										log.debug("removing members from groupid:"+ groupid);	
										updateRequest = new UpdateRequest(DROPBOX_REMOVE_MEMBERS_FROM_GROUP,generateRemoveMemToGrpReq(nativeIdentifier, groupid));										
										updateResponse = restApi.update(updateRequest,"");									
									} catch (Exception excp) {
										log.error(excp);
										Result itemResult = new Result(
												Result.Status.Failed);
										String errorStr=handleUpdateException(excp, GROUP_MEMBERS_REMOVE_ERROR_MESSAGES);
										// When no removal tag matched, a 409 is checked against
										// the member's current groups before it is reported.
										if(null==errorStr){
											String errorMsg = excp.getMessage();											
											boolean noExceFlag=false;
											if (Util.isNotNullOrEmpty(errorMsg)) {
												// handleSpecificException throws only if the member
												// still belongs to the group. If it does not,
												// noExceFlag suppresses the error, because the
												// desired end state already holds.
												if (errorMsg.contains(ERR_CODE_409)) {
													try{
													//If removing members from group fails, check if the group is in existing attributes
													handleSpecificException(
															nativeIdentifier, groupid);
													noExceFlag=true;
													}catch(Exception exce){
														log.error(exce);
														errorStr=exce.getMessage();
													}
												}else{
													errorStr= handleCommonException(errorMsg);
												}
											} else {
												errorStr= excp.toString();
											}
											// Any other unmatched error, or the exception thrown
											// by handleSpecificException, fails the item.
											if(!noExceFlag){
										        itemResult.add(errorStr);
										        item.setResult(itemResult);
											}
										}else{
										        itemResult.add(errorStr);
										        item.setResult(itemResult);
										}
									}
								}
							} else if(name.equals(ROLE)) {
								//Check if the attibute is role and given member role
								if(MEMBER_ONLY.equals(value)) {
									// Removing member_only itself marks the item failed.
									Result itemResult = new Result(Result.Status.Failed);
									itemResult.add("err_msg_dropbox_minimum_permission_cannot_be_removed");
									item.setResult(itemResult);
								}
								//reset the permission to member_only
								Map<String, Object> requestInputMap = new HashMap<String, Object>();
								// Removing a role resets the member to member_only through
								// set_admin_permissions.
								requestInputMap.put("user",
										getUserToCreateReq(nativeIdentifier));
								requestInputMap.put(new StringBuilder(
										"new_").append(name).toString(),
										MEMBER_ONLY);
								JsonObject jsonObj = prepareJsonRequest(requestInputMap);
								updateRequest = new UpdateRequest(
										DROPBOX_MEMBER_SET_PERMISSION, jsonObj);
								try {
									updateResponse = restApi.update(
											updateRequest,"");
								} catch (Exception e) {
									log.error(e);
									Result itemResult = new Result(
											Result.Status.Failed);
									String errorStr=handleUpdateException(e, MEMBER_SET_PERMISSION_ERROR_MESSAGES);
									if(null!=errorStr){
										itemResult.add(errorStr);
									}else{
										errorStr=e.getMessage();
										itemResult.add(errorStr);
									}
									item.setResult(itemResult);
								}
							}
							
							break;
						default:
							break;
						}
					}else{
						// For groups only Set is handled; Add and Remove on group attributes are
						// ignored here.
						switch (ops) {
						case Set:
							// Owner values from either attribute go into grpOwnerSet, and
							// duplicates across items collapse. Only "group owners" enables
							// removal of owners not listed.
							if(name.equals(ATTR_GROUPS_OWNERS) ||name.equals(ATTR_GROUPS_OWNERS_PICKER)){
								Object ownerList= requestMap.get(name);
								if(ownerList instanceof List){
									grpOwnerSet.addAll((List<String>) ownerList);
								}else if(ownerList!=null){
									grpOwnerSet.add((String) ownerList);
								}
								if(name.equals(ATTR_GROUPS_OWNERS)){
									isOwners=true;
								}
							}else if(name.equals(ATTR_MEMBERS) ||name.equals(ATTR_GROUPS_MEMBERS_PICKER)){
								// Members are gathered the same way; only "members" switches
								// updateGroupMembers into replace mode.
								Object memberList= requestMap.get(name);
								if(memberList instanceof List){
									grpMemberSet.addAll((List<String>) memberList);
								}else if(memberList!=null){
									grpMemberSet.add((String) memberList);
								}
								if(name.equals(ATTR_MEMBERS)){
									isMembers=true;
								}
							}
							break;
						default:
							break;
						}
					}
				}catch(Exception excp){
					// Catches failures of a single item, such as errors rethrown above, marks that
					// item Failed or Retry, and continues with the next item.
					Result itemResult = new Result(Result.Status.Failed);
					String errorMsg = excp.getMessage();
					String errorStr=null;
					if (Util.isNotNullOrEmpty(errorMsg)) {
						if(errorMsg.contains(ERR_CODE_409) && ACCOUNT.equals(getObjectType())){
							errorStr= new Message("err_msg_dropbox_updating_member_409").toString();
						}else if(errorMsg.contains(ERR_CODE_409) && GROUP.equals(getObjectType())){
							errorStr= new Message("err_msg_dropbox_updating_group_409").toString();
						}else{
							errorStr= handleCommonException(errorMsg);
						}
					} else {
						errorStr= excp.toString();
					}
					log.error(errorStr, excp);
					// The Retry status is set on the item only; the overall result stays
					// Committed.
					if(shouldRetry(excp)){
						itemResult.setStatus(Result.Status.Retry);
					}else{
						itemResult.setStatus(Result.Status.Failed);
					}
					itemResult.add(errorStr);
					item.setResult(itemResult);
				}
			}
			// Members are applied before owners, because updateGroupOwners re-reads the group and
			// only promotes existing members, so owners can include members added in the same
			// request.
			updateGroupMembers(grpMemberSet,attrMap,restApi, nativeIdentifier,isMembers);
			updateGroupOwners(grpOwnerSet,restApi, nativeIdentifier,isOwners);			
		} catch (Exception excp) {
			// Failures outside the item loop, including those from the group member and owner
			// passes, mark the whole result Failed with one mapped message.
			String errorMsg = excp.getMessage();
			String errorStr=null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				if(errorMsg.contains(ERR_CODE_409) && ACCOUNT.equals(getObjectType())){
					errorStr= new Message("err_msg_dropbox_updating_member_409").toString();
				}else if(errorMsg.contains(ERR_CODE_409) && GROUP.equals(getObjectType())){
					errorStr= new Message("err_msg_dropbox_updating_group_409").toString();
				}else{
					errorStr= handleCommonException(errorMsg);
				}
			} else {
				errorStr= excp.toString();
			}
			log.error(errorStr, excp);
			result.setStatus(Result.Status.Failed);
			result.add(errorStr);
		} finally {
			release(restApi);
		}
		// The object is re-read after the client is released; read builds its own client. The
		// fresh state is returned with the result.
		attrMap=read(nativeIdentifier);
		if(!Util.isEmpty(attrMap)) result.setObject(attrMap);
		return result;
	}
	
	/**
	 * Re-reads the member and throws the member 409 message only if its groups still contain the
	 * group. Otherwise the failed removal is only logged.
	 */
	private void handleSpecificException(String id, String groupId) {
		// id is the member's team_member_id; the current groups come from a fresh read.
		String errorStr;
		List<String> groupList = new ArrayList<String>();
		Map<String, Object> requestMap = read(id);
		groupList = (List<String>)requestMap.get(GROUPS);
		//Raise an exception if the member still belongs to the group
		if (!Util.isEmpty(groupList)
				&& groupList.contains(groupId)) {
			// The member still belongs to the group, so the failed removal is a real error.
			errorStr = new Message(
					"err_msg_dropbox_updating_member_409")
					.toString();
			throw new ConnectorException(
					errorStr);
		} else {
			// The group is already absent, so the failure is only logged at debug level and the
			// caller treats the removal as done.
			if(log.isDebugEnabled()) log.debug(new Message(
					"err_msg_dropbox_updating_member_remove_group_409")
					.toString());
		}
	}
	
	private void updateGroupMembers(Set<String> inputMemberSet,Map<String, Object> attrMap,RestApi restApi, String nativeIdentifier,boolean isMembers) throws ConnectorException,IOException {
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;	
		// Input and existing values are emails, as set_profile and group parsing store them.
		List<String> inputMemberList = new ArrayList<String>(inputMemberSet);
		List<String> existingMemberList=(List<String>) attrMap.get(ATTR_MEMBERS);		
		List<String> removeMemberList=null;
		List<String> addMemberList=null;
		// In replace mode the change is a list difference, e.g. existing [a,b] and input [b,c]
		// give add [c] and remove [a].
		if(isMembers){
			if(existingMemberList!=null){				
				// ListUtils.subtract removes one occurrence per matching element from a copy; the
				// existing list is not modified.
				removeMemberList = (List<String>) ListUtils.subtract(existingMemberList, inputMemberList);
				addMemberList=(List<String>) ListUtils.subtract(inputMemberList,existingMemberList);
			}else{
				addMemberList=inputMemberList;
				removeMemberList=new ArrayList<String>();
			}
		}else{
			// Without "members" in the request, the input is added and nothing is removed;
			// removeMemberList stays null and the loop below is skipped.
			addMemberList=inputMemberList;
		}
		// Each email is resolved to a member id and added with its own call; the first failure
		// throws and stops the rest.
		for(String member_email:addMemberList){				
			addremoveGroupMembers(member_email, restApi, nativeIdentifier, true);
			
		}		
		if(!Util.isEmpty(removeMemberList)){			
			
			for(String member_email:removeMemberList){
				addremoveGroupMembers(member_email, restApi, nativeIdentifier, false);
			}
		}
	}
	
	
	private void updateGroupOwners(Set<String>inputOwnerSet,RestApi restApi, String nativeIdentifier,boolean isOwners) throws ConnectorException,IOException {
		
		// Re-reads the group so members added by updateGroupMembers count as existing members.
		Map<String, Object> attrMap=read(nativeIdentifier);
		List<String> inputMemberList = new ArrayList<String>(inputOwnerSet);
		// The "group owners" key appears only when the group has at least one owner, so a group
		// with none takes the branch that adds all input owners.
		List<String> existingOwnerList= (List<String>)attrMap.get(ATTR_GROUPS_OWNERS);
		List<String> existingMemberList=(List<String>)attrMap.get(ATTR_MEMBERS);
		List<String> removeOwnerList =null;
		List<String> addOwnerList=null;
		// Same difference rules as for members, e.g. current owners [a] and input [b] give promote
		// b and demote a.
		if(isOwners){
			if(existingOwnerList!=null){
				removeOwnerList = (List<String>) ListUtils.subtract(existingOwnerList, inputMemberList);
				addOwnerList=(List<String>) ListUtils.subtract(inputMemberList,existingOwnerList);
			}else{
				addOwnerList=inputMemberList;
				removeOwnerList=new ArrayList<String>();
			}
				
		}else{
			// Without "group owners" in the request, owners are only added.
			addOwnerList=inputMemberList;
		}
		// Each owner change is a separate call; the first failure throws out of update's item
		// handling into its outer catch.
		for(String member_email:addOwnerList){
			addremoveGroupOwners(member_email, existingMemberList, restApi, nativeIdentifier, true);
			
		}
		if(!Util.isEmpty(removeOwnerList)){	
			for(String member_email:removeOwnerList){
				addremoveGroupOwners(member_email, existingMemberList, restApi, nativeIdentifier, false);
			}
		}			
	}
	
	private void addremoveGroupOwners(String member_email,List<String> existingMemberList,RestApi restApi, String nativeIdentifier,boolean isOpAddOwner) throws IOException{
		// Only current members can change access type. Otherwise this throws a message naming the
		// add or remove case, which stops the remaining owner changes.
		if(null!=existingMemberList && existingMemberList.contains(member_email)){
			String id=null;
			if(Util.isNotNullOrEmpty(member_email)){
				// getMemberIdByEmail throws if the email cannot be resolved. An empty id, with no
				// error, skips the change.
				id=getMemberIdByEmail(member_email, restApi);
				if(Util.isNotNullOrEmpty(id)){
					if(isOpAddOwner){
						// Adding an owner sets access type "owner"; removing an owner sets it back
						// to "member" rather than removing the member from the group.
						setGroupMemberPermission(nativeIdentifier,id,ACCESS_TYPE_OWNER,restApi);
					}else{
						setGroupMemberPermission(nativeIdentifier,id,ACCESS_TYPE_MEMBER,restApi);
					}	
				}
			}
		}else{
			if(isOpAddOwner){
				throw new ConnectorException(new Message("err_msg_dropbox_add_group_owner_member_not_exist").toString());
			}else{
				throw new ConnectorException(new Message("err_msg_dropbox_remove_group_owner_member_not_exist").toString());
			}
		}
	}
	
	private void addremoveGroupMembers(String member_email,RestApi restApi, String nativeIdentifier,boolean isOperationAdd) throws IOException{
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		// Throws with a mapped message if the email is unknown or not on the team, which stops the
		// member pass.
		String id=getMemberIdByEmail(member_email, restApi);
		if(Util.isNotNullOrEmpty(id)){
			// The body is built as text. JsonPrimitive.toString yields a quoted, escaped JSON
			// string, so an id g1 is written as "g1".
			StringBuffer body=new StringBuffer();
			// ids are written as escaped JSON strings
			body.append("{\"group\":{\".tag\":\"group_id\",\"group_id\":"+new JsonPrimitive(nativeIdentifier)+"},");
			if(isOperationAdd){
				// Example add body:
				// {"group":{".tag":"group_id","group_id":"g1"},"members":[{"user":{".tag":"team_member_id","team_member_id":"m1"},"access_type":{".tag":"member"}}],"return_members":false}.
				body.append("\"members\":[{\"user\":{\".tag\":\"team_member_id\",\"team_member_id\":"+new JsonPrimitive(id)+"},");
				body.append("\"access_type\":{\".tag\":\"member\"}}],\"return_members\":false}");
				// The request carries no JsonObject; the raw string is passed as the body to the
				// three-argument update.
				updateRequest = new UpdateRequest(DROPBOX_ADD_MEMBERS_TO_GROUP, null);
				updateResponse = restApi.update(updateRequest,body.toString(),"");
				
			}else{
				// The removal body lists the member under "users" with no access type, matching
				// generateRemoveMemToGrpReq.
				body.append("\"users\":[{\".tag\":\"team_member_id\",\"team_member_id\":"+new JsonPrimitive(id)+"}],\"return_members\":false}");
				updateRequest = new UpdateRequest(DROPBOX_REMOVE_MEMBERS_FROM_GROUP, null);
				updateResponse = restApi.update(updateRequest,body.toString(),"");
			}
		}
	}
	/**
	 * For setting user group permissions,owner and member
	 * 
	 * @param group_id
	 * 
	 * @param memberId,
	 * 
	 * @param permission,
	 * 
	 * @param restApi
	 * 
	 * @throws ConnectorException
	 * @throws IOException
	 */
	private void setGroupMemberPermission(String group_id, String memberId,
			String permission,RestApi restApi) throws ConnectorException,IOException {
		String id = null;
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		Map<String, Object> attrMap = null;
		Map<String, Object> reqMap = new HashMap<String, Object>();
		try {
			// The body is flat: group_id, access_type and team_member_id are plain strings, not
			// tagged selectors.
			reqMap = new HashMap<String, Object>();
			reqMap.put(ATTR_GROUP_ID, group_id);
			reqMap.put(ATTR_ACCESS_TYPE, permission);
			reqMap.put(TEAM_MEMBER_ID, memberId);
			JsonObject jsonObj = prepareJsonRequest(reqMap);
			updateRequest = new UpdateRequest(DROPBOX_GROUP_SET_PERMISSION, jsonObj);
			updateResponse = restApi.update(updateRequest,"");
			JsonObject jsonResponse = updateResponse.getObjectNoRoot();
			return;
		} catch (Exception e) {
			if(log.isErrorEnabled()) log.error("Exception occurred while Setting Group Permission. ");
			// Any failure, including a remote error, is wrapped so the owner loop stops.
			throw new ConnectorException(e);
		}

	}
	
	private String getMemberIdByEmail(String memberEmail,RestApi restApi) throws ConnectorException{
		String id=null;
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		try{
			List<String> memberEmails = new ArrayList<String>();
			memberEmails.add(memberEmail);
			// Looks up one member by email with {"members":[{".tag":"email","email":x}]}.
			Map<String, Object> reqMap = generateRequestMap(memberEmails, MEMBERS, ATTR_EMAIL);
			log.debug("Requesting member information for below emails : " + reqMap);
			JsonObject jsonObj = prepareJsonRequest(reqMap);
			log.debug("Request jsonObject for getMembersInfo using email : " + jsonObj);
			updateRequest = new UpdateRequest(DROPBOX_MEMBER_GET_INFO, jsonObj);
			updateResponse = restApi.update(updateRequest,"");
			// The parsed reply holds the result array under the "jsonObject" member, which is read
			// next.
			JsonObject jsonResponse = updateResponse.getObjectNoRoot();
			//check if the response contains any errors
			JsonElement response = jsonResponse.get("jsonObject");
			// A result entry tagged id_not_found throws here, before any id is extracted.
			checkForGetUserViaEmailErrors(response);
			List<Map<String, Object>> ListofMembers=convertJsonMemberObjectToMap(response);
			// Returns the team_member_id of the first entry; an empty result leaves null.
			if(!Util.isEmpty(ListofMembers)) id=(String) ListofMembers.get(0).get(TEAM_MEMBER_ID);
			return id;
		}catch (Exception e) {
			log.error("Exception occurred while fetching memberid by using email ", e);
			String errorStr =null;
			String errorMsg = e.getMessage();
			// user_not_found and user_not_in_team get specific messages. With no exception
			// message, errorStr stays null and only the cause is kept.
			if (Util.isNotNullOrEmpty(errorMsg)) {
				if(errorMsg.contains(USER_NOT_FOUND)){
					errorStr = new Message("err_msg_dropbox_user_not_found").toString();
				}else if(errorMsg.contains(USER_NOT_IN_TEAM)){
					errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
				}else{
					errorStr = handleCommonException(errorMsg);
				}
			}
			throw new ConnectorException(errorStr, e);
		}
	}
	
	/**
	 * Delete the specified object.
	 * 
	 * @param nativeIdentifier
	 *            Unique identifier
	 * @param options
	 *            delete options
	 * @throws ConnectorException
	 *             : exception to handle error case
	 * @throws ObjectNotFoundException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Result delete(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateResponse updateResponse = null;
		UpdateRequest updateRequest = null;
		// Defaults to wiping devices and not keeping the account, but these flags are sent only
		// when options are given.
		boolean isDeleteData=true;
		// Set from options only when KEEP_ACCOUNT is present; absent means false.
		boolean isKeepAccount=false;
		try {
			// An empty identifier returns null, not a Result.
			if (Util.isNullOrEmpty(nativeIdentifier)){
				if(log.isDebugEnabled()) log.debug(getObjectType()
							+ "Native Identity is null or empty");
				return null;
			}
			// rest client for the delete call
			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			// Accounts are removed through members/remove, groups through groups/delete.
			if (ACCOUNT.equals(getObjectType())) {
				Map<String, Object> userMap = generateRequestMap(nativeIdentifier, "user",
						TEAM_MEMBER_ID);
				log.debug("User map before delete : " + userMap);
				reqMap.putAll(userMap);
				// Sets the shared schema field for later parsing.
				schema = config.getSchema(ACCOUNT);
				// With no options the body carries only the user selector and leaves the rest to
				// the server's defaults.
				if (Util.isEmpty(options)) {
					// Do nothing
				} else {
					// Transfer options hold emails; each is resolved to a member id before it is
					// added to the body.
					String valueDestMemberId = (String) options.get(TRANSFER_FILE_TO_DEST_EMAILID);
					String valueDestAdminId = (String) options.get(TRANSFER_ERR_TO_DEST_EMAILID);
					Object delDataObj=options.get(WIPE_DEVICE_DATA);
					if(delDataObj!=null){
						// A non-Boolean value makes this cast throw, and the catch below reports
						// the delete as failed.
						isDeleteData=(boolean) delDataObj;
					}
					reqMap.put(WIPE_DEVICE_DATA, isDeleteData);
					
					// Example: options {keep_account:true} give keep_account=true and
					// wipe_data=true in the body.
					isKeepAccount = (null != options.get(KEEP_ACCOUNT)) ? (boolean) options
									.get(KEEP_ACCOUNT) : false;
					reqMap.put(KEEP_ACCOUNT, isKeepAccount);

					// Resolves the file-transfer recipient. A failed lookup throws out of delete,
					// and the catch maps the message.
					if (Util.isNotNullOrEmpty(valueDestMemberId)) {
						String destMemberId = getMemberIdByEmail(valueDestMemberId, restApi);
						log.debug("Destination member id for email : " + valueDestMemberId + " is : " + destMemberId);
						// Adds
						// {"transfer_dest_member_id":{".tag":"team_member_id","team_member_id":id}}.
						if (Util.isNotNullOrEmpty(destMemberId)) {
							Map<String, Object> destMemberMap = generateRequestMap(destMemberId,
									TRANSFER_FILE_TO_DEST_MEMBERID, TEAM_MEMBER_ID);
							log.debug("Destination member map : " + destMemberMap);
							reqMap.putAll(destMemberMap);
						}
					}
					// The admin who receives transfer errors is resolved and added the same way,
					// under transfer_admin_member_id.
					if (Util.isNotNullOrEmpty(valueDestAdminId)) {
						String destAdminId = getMemberIdByEmail(valueDestAdminId,
								restApi);
						log.debug("Destination admin id for email : " + valueDestAdminId + " is : " + destAdminId);
						if (Util.isNotNullOrEmpty(destAdminId)) {
							Map<String, Object> destMemberMap = generateRequestMap(destAdminId,
									TRANSFER_ERR_TO_DEST_MEMBERID, TEAM_MEMBER_ID);
							log.debug("Destination admin map : " + destMemberMap);
							reqMap.putAll(destMemberMap);
						}
					}
				}
				JsonObject jsonObj = prepareJsonRequest(reqMap);
				log.debug("JsonObject before deletion of member : " + nativeIdentifier);
				updateRequest = new UpdateRequest(DROPBOX_DELETE_MEMBER,
						jsonObj);
			} else {
				// Group delete sends the id as a plain group_id string.
				reqMap.put(ATTR_GROUP_ID,nativeIdentifier);
				JsonObject jsonObj = prepareJsonRequest(reqMap);
				updateRequest = new UpdateRequest(DROPBOX_GROUP_DELETE, jsonObj);
			}
			// A success response is not examined; only an exception changes the result.
			updateResponse = restApi.update(updateRequest,"");
		} catch (Exception excp) {
			String errorMsg = excp.getMessage();
			String errorStr =null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// A 409 on a group means it does not exist. Other messages, and all account
				// messages, go through handleDeleteUserExceptions.
				if (errorMsg.contains(ERR_CODE_409) && GROUP.equals(getObjectType())) {
					errorStr = new Message("err_msg_dropbox_deleting_group_not_exist_409").toString();
				} else {
					errorStr = handleDeleteUserExceptions(errorMsg);
				}
			} else {
				errorStr = excp.toString();
			}
			if(log.isErrorEnabled()) log.error(errorStr, excp);
			// Retry is checked after logging and takes precedence over the Failed result.
			if (shouldRetry(excp)) {
				return new Result(Result.Status.Retry);
			}
			result.setStatus(Result.Status.Failed);
			result.add(errorStr);
			return result;
		} finally {
			release(restApi);
		}
		return result;
	}


	private void checkForGetUserViaEmailErrors(JsonElement response) {
		// Scans a result array for entries whose ".tag" contains "id_not_found" and throws on the
		// first one. A non-array response is ignored.
		if(response!=null && response instanceof JsonArray){
			JsonArray responseArray=(JsonArray) response;
			for(JsonElement res:responseArray){
				if(res instanceof JsonObject){
					JsonObject errorJson=(JsonObject)res;
					if(errorJson!=null && errorJson.has(TAG_ATTRIBUTE)){
						String chkErrorResp=((JsonPrimitive)errorJson.get(TAG_ATTRIBUTE)).getAsString();
						if(Util.isNotNullOrEmpty(chkErrorResp) && chkErrorResp.contains("id_not_found")) {
							log.error(response);
							throw new ConnectorException(new Message("err_msg_dropbox_id_not_found").toString());
						}
					}
				}
			}
		}
	}

	
	private String handleDeleteUserExceptions(String errorMsg) {
		String errorStr =null;
		// Checks run in order, so any account message containing "409" gets the generic
		// delete-conflict message before the specific tags are tried.
		if (errorMsg.contains(ERR_CODE_409) && ACCOUNT.equals(getObjectType())) {
			errorStr = new Message("err_msg_dropbox_deleting_member_409").toString();
		} else if (errorMsg.contains(USER_NOT_FOUND)) {
			errorStr = new Message("err_msg_dropbox_user_not_found").toString();
		} else if (errorMsg.contains(USER_NOT_ON_TEAM)) {
			errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
		} else if (errorMsg.contains(REMOVE_LAST_ADMIN)) {
			errorStr = new Message("err_msg_dropbox_remove_last_admin").toString();
		} else if (errorMsg.contains(REMOVED_AND_TRANSFER_DEST_SHOULD_DIFFER)) {
			errorStr = new Message("err_msg_dropbox_removed_and_transfer_dest_should_differ").toString();
	    } else if (errorMsg.contains(REMOVED_AND_TRANSFER_ADMIN_SHOULD_DIFFER)) {
        	errorStr = new Message("err_msg_dropbox_removed_and_transfer_admin_should_differ").toString();
        } else if (errorMsg.contains(TRANSFER_ADMIN_NOT_FOUND)) {
        	errorStr = new Message("err_msg_dropbox_transfer_admin_user_not_found").toString();
        } else if (errorMsg.contains(TRANSFER_DEST_USER_NOT_FOUND)) {
        	errorStr = new Message("err_msg_dropbox_transfer_dest_user_not_found").toString();
        } else if (errorMsg.contains(TRANSFER_ADMIN_NOT_IN_TEAM)) {
        	errorStr = new Message("err_msg_dropbox_transfer_admin_user_not_in_team").toString();
        } else if (errorMsg.contains(TRANSFER_DEST_USER_NOT_IN_TEAM)) {
        	errorStr = new Message("err_msg_dropbox_transfer_dest_user_not_in_team").toString();
        } else if (errorMsg.contains(UNSPECIFIED_TRANSFER_ADMIN_ID)) {
        	errorStr = new Message("err_msg_dropbox_unspecified_transfer_admin_id").toString();
        } else if (errorMsg.contains(TRANSFER_ADMIN_IS_NOT_ADMIN)) {
        	errorStr = new Message("err_msg_dropbox_transfer_admin_is_not_admin").toString();
        } else if (errorMsg.contains(CANNOT_KEEP_ACCOUNT_AND_TRANSFER)) {
        	errorStr = new Message("err_msg_dropbox_cannot_keep_account_and_transfer").toString();
        } else if (errorMsg.contains(CANNOT_KEEP_ACCOUNT_AND_DELETE_DATA)) {
        	errorStr = new Message("err_msg_dropbox_cannot_keep_account_and_delete_data").toString();
        } else if (errorMsg.contains(EMAIL_ADDRESS_TOO_LONG_TO_BE_DISABLED)) {
        	errorStr = new Message("err_msg_dropbox_email_address_too_long_to_be_disabled").toString();
        } else{
        	errorStr = handleCommonException(errorMsg);
        }
		return errorStr;
	}

	/**
	 * Get a single object values
	 * 
	 * @param id
	 *            Unique objects ID
	 * @return A map of attributes
	 * @throws ConnectorException
	 *             : exception to handle error case
	 * @throws ObjectNotFoundException
	 *             : Exception will be caught
	 * @throws UnsupportedOperationException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> read(String id) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {
		// read fetches one member or one group and returns its flattened attributes. It throws
		// ObjectNotFoundException when the remote reports the id as not on the team or when
		// nothing is parsed.
		RestApi restApi = null;
		Map<String, Object> attributeMap = null;
		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
		if(log.isDebugEnabled()) log.debug("Trying to read "+getObjectType()+" id - "+id);
		try {
			// An empty id returns null rather than throwing.
			if (Util.isNullOrEmpty(id)){
				log.debug(getObjectType() + "Native Identity is null or empty");
				return null;
			}
			restApi = getRestService();
			if (ACCOUNT.equals(getObjectType())) { // user 'id' is the
													// team member id
				schema = config.getSchema(ACCOUNT);
				// Reads one member through members/get_info with a one-id request.
				List<String> idLst = new ArrayList<String>();
				idLst.add(id);
				UpdateRequest updateRequest = new UpdateRequest(
						DROPBOX_MEMBER_GET_INFO, generateGetMemberInfoRequest(idLst));
				UpdateResponse updateResponse = restApi.update(updateRequest,"");
				JsonObject jsonResponse = updateResponse.getObjectNoRoot();
				// The member result array is taken from the "jsonObject" member, as in
				// getMemberIdByEmail.
				List<Map<String, Object>> ListofMembers=convertJsonMemberObjectToMap(jsonResponse.get("jsonObject"));
				if(null!=ListofMembers && ListofMembers.size()>0){
					attributeMap=ListofMembers.get(0);
				}
			} else {
				// Groups are read through groups/get_info, using a raw string body built with
				// Gson.
				schema = config.getSchema(GROUP);
				List<String> groupIds = new ArrayList<String>();
				groupIds.add(id);
				String grpJsonRequest = generateGetGroupInfoRequest(groupIds);
				log.debug("Json request to fetch group info : " + grpJsonRequest);
				UpdateRequest dropboxRequest = new UpdateRequest(DROPBOX_GROUPS_GET_INFO,null);
				// Posts the raw body with no JsonObject, using the three-argument update.
				UpdateResponse response = restApi.update(dropboxRequest, grpJsonRequest,"");
				JsonObject jsongroupObject = response.getObjectNoRoot();
				if(jsongroupObject!=null){
					returnList=convertJsonGroupArrayToResourceObjectList(jsongroupObject);
				}
				// Takes the first parsed group; a request for one id yields at most one group.
				attributeMap=returnList.get(0);			
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorStr = null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// These tags mean the object is absent, so ObjectNotFoundException is thrown with
				// a type-specific message instead of a general error.
				if(errorMsg.contains(USER_NOT_ON_TEAM) || errorMsg.contains(SOME_GROUPS_ARE_NOT_ON_THE_TEAM)){
					if(ACCOUNT.equals(getObjectType()))  {
						errorStr=new Message("err_msg_dropbox_user_not_on_team").toString();
					}
					else  {
						errorStr=new Message("err_msg_dropbox_some_groups_are_not_on_the_team").toString();
					}
					throw new ObjectNotFoundException(errorStr, e);
				}
				// Other errors, including missing-host or token messages, are mapped by
				// handleCommonException and thrown as a ConnectorException.
				errorStr = handleCommonException(errorMsg);
				
			} else {
				errorStr = e.toString();
			}
			throw new ConnectorException(errorStr);
		}			
		finally {
			release(restApi);
		}
		// An empty or missing map also means not found.
		if(Util.isEmpty(attributeMap)) throw new ObjectNotFoundException(id);
		return attributeMap;
	}

	
	private JsonArray prepareJsonRequest(List<Object> objLst){
		// Converts a list to a JsonArray. Strings, integers and booleans are converted by Gson,
		// maps and lists recurse, and nulls and other types are logged and skipped.
		JsonObject myJson=new JsonObject();
		JsonArray jsonArray=new JsonArray();
		for(Object value:objLst){
			if (value != null && (value instanceof String || value instanceof Integer || value instanceof Boolean)) {
				jsonArray.add(new Gson().toJsonTree(value));
			} else if (value != null && value instanceof Map) {
				jsonArray.add(prepareJsonRequest((Map<String, Object>) value));
			} else if (value != null && value instanceof List) {
				jsonArray.add(prepareJsonRequest((List<Object>) value));
			} else {
				log.warn("Cannot convert data type of "+ value + " to JsonObject");
			}
		}
		myJson.add(NEW_MEMBERS, jsonArray);
		// The array itself is returned, so lists nest directly as JSON arrays inside their parent
		// object.
		return jsonArray;
	}
	/**
	 * Converts a map to a JsonObject. Only String, Integer, Boolean, Map and List values are
	 * written, while null values and other types such as Long are skipped with a warning.
	 */
	private JsonObject prepareJsonRequest(Map<String, Object> attrMap) {
		JsonObject dropBoxJsonObject = new JsonObject();
		String key;
		for (String innerkey : attrMap.keySet()) {
			Object value = attrMap.get(innerkey);
			// Entries with an empty key are skipped.
			if (!Util.isNullOrEmpty(innerkey)) {
				key = innerkey;
				if (value != null && value instanceof String) {
					// Each string property is logged at info level with its key.
					log.info("Key:" + key + "Value" + value);
					String strValue = (String) value;
					dropBoxJsonObject.addProperty(key, strValue);
				}else if(value != null && value instanceof Integer) {
					int i=((Integer)value).intValue();
					dropBoxJsonObject.addProperty(key, i);
				} else if(value != null && value instanceof Boolean) {
					boolean boolVal=((Boolean)value).booleanValue();
					dropBoxJsonObject.addProperty(key, boolVal);
				} else if (value != null && value instanceof Map) {
					dropBoxJsonObject.add(key,
							prepareJsonRequest((Map<String, Object>) value));
				} else if (value != null && value instanceof List) {
					dropBoxJsonObject.add(key,
							prepareJsonRequest((List<Object>) value));
				} else {
					// Skipped keys are absent from the JSON rather than written as null.
					if (log.isWarnEnabled())
						log.warn("Cannot convert data type of " + key
								+ " to JsonObject");
				}
			}
		}
		return dropBoxJsonObject;
	}

	
	

	/**
	 * Create an iterator based upon the specified filter
	 * 
	 * @param filter
	 *            Iterator filter
	 * @return iterator
	 * @throws ConnectorException
	 *             : throws exception to be handled gracefully
	 * @throws UnsupportedOperationException
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
			throws ConnectorException, UnsupportedOperationException {
		// The client is created here and handed to the iterator, which owns it from then on and
		// releases it when paging ends.
		RestApi restApi;
		try {
			restApi = getRestService();
		} catch (Exception e) {

			// Only the message is kept; the cause is not passed on.
			throw new ConnectorException(e.getMessage());
		}
		// No request is made yet; the first page is fetched on the first hasNext call.
		return new PageIterator(filter, restApi);
	}
	
	/**
	 * Lazily pages through members or groups. It keeps the current page's iterator and fetches the
	 * next page with the cursor only once that page is used up and the server reported more.
	 */
	private class PageIterator implements Iterator<Map<String, Object>> {
		/**
		 * Iterator over the current page. Null means no page is loaded or the last one was used
		 * up.
		 */
		private Iterator<Map<String, Object>> dropboxIterator;
		private RestApi _restapi;
		private int pageSize;
		/**
		 * An empty cursor means the next request is for the first page.
		 */
		private String cursorId = "";
		/**
		 * Starts true so that the first hasNext triggers a fetch; afterwards it holds the has_more
		 * flag from the last response.
		 */
		private boolean has_more=true;
		/**
		 * The last entry returned by next.
		 */
		private  Map<String, Object> dropboxObject;


		/**
		 * Constructor
		 * 
		 * @param filter
		 *            requested filtering
		 * @param restApi
		 *            restApi for making rest calls
		 * @throws ConnectorException
		 *             Throw connector exceptions
		 */
		public PageIterator(Filter filter, RestApi restApi)
				throws ConnectorException {
			_restapi = restApi;
			// The filter is not used; paging is driven only by the page size.
			pageSize = getInt(PAGESIZE, DEFAULT_PAGE_SIZE);
		}

		/**
		 * Fetch the iterator over the next page of objects
		 * 
		 * @return Iterator
		 */
		public Iterator<Map<String, Object>> getIterator() throws ConnectorException {
			// Fetches a page only when the previous one is used up and more remain. The new
			// iterator is returned, or the current one, or null when listing is complete.
			if (ACCOUNT.equals(getObjectType())) {
				// For accounts, a page is fetched only when more remain and no page is loaded.
				if (has_more && dropboxIterator == null) {
					try{
						//set request json for members/list
						JsonObject jsonObjForUpdateRequest = CreateUpdateRequestForAccountAggregation(cursorId, pageSize);
						log.debug("Json request : " + jsonObjForUpdateRequest);
						String refUrl = DROPBOX_MEMBER_LIST;
						// Once a cursor is known, the continue endpoint is used, and the body then
						// carries only the cursor.
						if (Util.isNotNullOrEmpty(cursorId))
							refUrl = DROPBOX_MEMBER_LIST_CONTINUE;
						log.debug("requesting dropbox members from url " + refUrl);
						UpdateRequest updateRequest = new UpdateRequest(refUrl, jsonObjForUpdateRequest);
						UpdateResponse updateResponse = _restapi.update(updateRequest,"");
						JsonObject jsonResponse = updateResponse.getObjectNoRoot();
						// A missing cursor keeps the previous one, and a missing has_more keeps
						// the previous flag.
						JsonPrimitive cursorvalue = (JsonPrimitive)jsonResponse.get(CURSOR);
						if(cursorvalue!=null)cursorId=cursorvalue.getAsString();
						Object has_more_value=jsonResponse.get(HAS_MORE);
						if(has_more_value!=null)has_more=((JsonElement) has_more_value).getAsBoolean();
						// the below method transforms the JsonObject which
						// contains arrayof JsonObject to a ListArray
						List<Map<String, Object>> returnList = getResourceObjectList(jsonResponse);
						// A null list leaves dropboxIterator null, which ends iteration.
						if(returnList!=null) dropboxIterator = returnList.iterator();
						log.debug("dropbox iterator list : " + returnList);
					}catch(Exception e){
						String errorMsg = e.getMessage();
						Message msg = null;
						String errorStr = null;
						if (Util.isNotNullOrEmpty(errorMsg)) {
							// Account listing errors are wrapped with an iterate-failed prefix; a
							// 409 gets the member-list message.
							if(errorMsg.contains(ERR_CODE_409)){
								msg = new Message("err_msg_dropbox_member_list_exception_409");
							}else{
								msg = new Message(handleCommonException(errorMsg));
							}
							errorStr = msg.toString();						
						} else {
							errorStr = e.toString();
						}
						log.error(errorStr, e);
						throw new ConnectorException(new Message("err_msg_dropbox_iterate_account_failed").toString()+errorStr);
					}
				}else{
					release(_restapi);
				}					
			} else if (GROUP.equals(getObjectType()) && dropboxIterator == null) {
				if (has_more) {
					//set json create request for groups/list
					JsonObject jsonObjForUpdateRequest = CreateUpdateRequestForGroupAggregation(cursorId, pageSize);
					// Each group page is enriched with member details by getResourceObjectList
					// through one extra get_info call per page.
					log.debug("Json request : " + jsonObjForUpdateRequest);
					String refUrl = DROPBOX_GROUP_LIST;
					if (Util.isNotNullOrEmpty(cursorId))
						refUrl = DROPBOX_GROUP_LIST_CONTINUE;
					log.debug("requesting dropbox groups from url " + refUrl);
					UpdateRequest updateRequest = new UpdateRequest(refUrl, jsonObjForUpdateRequest);
					try{
						UpdateResponse updateResponse = _restapi.update(updateRequest,"");
						JsonObject jsonResponse = updateResponse.getObjectNoRoot();
						JsonPrimitive cursorvalue = (JsonPrimitive)jsonResponse.get(CURSOR);
						if(cursorvalue!=null)cursorId=cursorvalue.getAsString();
						Object has_more_value=jsonResponse.get(HAS_MORE);
						if(has_more_value!=null)has_more=((JsonElement) has_more_value).getAsBoolean();
						List<Map<String, Object>> returnList = getResourceObjectList(jsonResponse);
						if(returnList!=null) dropboxIterator = returnList.iterator();
					}catch (Exception e) {
						String errorMsg = e.getMessage();
						Message msg = null;
						String errorStr = null;
						if (Util.isNotNullOrEmpty(errorMsg)) {
							msg = new Message(handleCommonException(errorMsg));
							errorStr = msg.toString();
						} else {
							errorStr = e.toString();
						}
						log.error(errorStr, e);
						throw new ConnectorException(errorStr);
					}finally{
						// If no page was produced, for example on failure, the client is released
						// here because iteration cannot go on.
						if (dropboxIterator == null) release(_restapi);
					}
				}else{
					release(_restapi);
				}				
			}

			return dropboxIterator;
		}

		/**
		 * Check of there is another entry available in the iterator
		 * 
		 * @return true if there are more entries
		 */
		@Override
		public boolean hasNext() {
			// Dropping a used-up page makes getIterator fetch the next one. Example with page size
			// 2 and 3 members: two entries, then one fetch with the cursor for the third, then
			// has_more=false and hasNext returns false.
			if(null!=dropboxIterator && !dropboxIterator.hasNext()){
				dropboxIterator=null;
			}
			Iterator<Map<String, Object>> it = getIterator();
			return (it != null && it.hasNext());
		}

		/**
		 * Return the next entry
		 * 
		 * @return Next entry in the iterator
		 */
		@Override
		public Map<String, Object> next() {
			// Assumes hasNext returned true first, since dropboxIterator may be null otherwise.
			dropboxObject = dropboxIterator.next();
			log.debug("Resource object : " + dropboxObject);
			// Each returned entry is removed from the page list, so used entries are not kept.
			if (dropboxObject != null) {
				remove();
			}
			return dropboxObject;
		}

		@Override
		public void remove() {
			// Removes the last element returned by the page iterator.
			dropboxIterator.remove();
		}
	}

	// the below method transforms the JsonObject which contains array of
	// JsonObject to a ListArray
	
	@SuppressWarnings({"unchecked", "rawtypes" })
	private List<Map<String, Object>> getResourceObjectList(JsonObject response) throws ConnectorException {
		// Turns one listing response into attribute maps. Members are flattened directly, while
		// groups need a second get_info call because the listing lacks member details.
		List<Map<String, Object>> returnResourceObjectList = null;
		// Account responses carry the member entries under "members".
		if (ACCOUNT.equals(getObjectType())) {
			if(response!=null){
				Object memberObject=response.get(MEMBERS);				
				returnResourceObjectList = 
						convertJsonMemberObjectToMap(memberObject);
				log.debug("Dropbox members  : " + returnResourceObjectList);
			}
		} else {
			// Group responses list summaries under "groups"; only each group_id is collected from
			// them.
			Object groupObject=response.get(GROUPS);
			if(groupObject!=null && groupObject instanceof JsonArray){
				List<String> groupIdList=new ArrayList<String>();
				String groupId="";
				JsonArray jsonGroupArray=(JsonArray)groupObject;
				for(JsonElement jsonGroupElement:jsonGroupArray){
					JsonObject innerJsonGroupObject=(JsonObject)jsonGroupElement;
					Set<Map.Entry<String, JsonElement>> innerMap = innerJsonGroupObject.entrySet();
					for (Map.Entry<String, JsonElement> jsonEntry : innerMap) {
						String innerkey = jsonEntry.getKey();
						if (Util.isNotNullOrEmpty(innerkey)
								&& innerkey.equals(ATTR_GROUP_ID)) {
							// groupId is declared outside the loop, so an entry without group_id
							// reuses the previous value.
							groupId=((JsonPrimitive)jsonEntry.getValue()).getAsString();
						}
					}
					groupIdList.add(groupId);
				}
				JsonObject jsonGroupInfoObject=null;
				if(log.isDebugEnabled()) log.debug("groupIdList : " + groupIdList);
				// An empty page skips the get_info call and leaves the result null, which ends
				// iteration.
				if(groupIdList!=null && !groupIdList.isEmpty()){
					jsonGroupInfoObject=fetchGroupInfoResponse(groupIdList);
				}
				if(jsonGroupInfoObject!=null){
					// The get_info reply carries the full group records, including members, which
					// are parsed into maps.
					returnResourceObjectList=convertJsonGroupArrayToResourceObjectList(jsonGroupInfoObject);								
				}
			}
		}
		return returnResourceObjectList;
	}
	

	/**
	 * Fetches full records for a batch of group ids with its own client, released in finally,
	 * independent of the iterator's client.
	 */
	public JsonObject fetchGroupInfoResponse(List<String> groupIdList) throws ConnectorException {
		JsonObject jsonGroupInfoResponse = null;
		RestApi _restapi=null;
		try {
			// Failures are mapped by handleCommonException and thrown; a null result is never
			// returned from a failed call.
			_restapi = getRestService();				
			String grpJsonRequest = generateGetGroupInfoRequest(groupIdList);
			log.debug("Json request to fetch group info : " + grpJsonRequest);
			UpdateRequest dropboxRequest = new UpdateRequest(DROPBOX_GROUPS_GET_INFO,null);
			UpdateResponse updateResponse = _restapi.update(dropboxRequest, grpJsonRequest,"");
			jsonGroupInfoResponse = updateResponse.getObjectNoRoot();
			log.debug("response from groups/get_info "+jsonGroupInfoResponse);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			Message msg = null;
			String errorStr = null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				msg = new Message(handleCommonException(errorMsg));	
				errorStr = msg.toString();
			} else {
				errorStr = e.toString();
			}
			log.error(errorStr, e);
			throw new ConnectorException(errorStr);
		}finally{
			release(_restapi);
		}
		return jsonGroupInfoResponse;
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> convertJsonGroupArrayToResourceObjectList(Object attVal )throws ConnectorException{
		List<Map<String, Object>> returnResourceobjectList=new ArrayList<Map<String, Object>>();
		Map<String, Object> attributeMap = null;
		// The reply is an object whose value holds the group array. If there are several entries,
		// the last entry's value is used.
		JsonObject jsonGroupObject=(JsonObject)attVal;
		JsonArray jsonGroupArray=null;
		Set<Map.Entry<String, JsonElement>> entry = jsonGroupObject.entrySet();
		List<String> _attributes = getSchemaAttributeList();
		// Every value is cast to JsonArray, so the reply is expected to hold only arrays.
		for (Map.Entry<String, JsonElement> groupentry : entry) {
			jsonGroupArray=(JsonArray)groupentry.getValue();
		}
		// Each group record becomes one map holding schema attributes plus owner and member email
		// lists.
		for(JsonElement jsonGroupElement:jsonGroupArray){
			attributeMap = new HashMap<String, Object>();
			JsonObject groupobject=(JsonObject)jsonGroupElement;
			Set<Map.Entry<String, JsonElement>> objmap = groupobject.entrySet();
			String attrValue = null;
			for (Map.Entry<String, JsonElement> innerEntry : objmap) {
				String attrKey = innerEntry.getKey();
				// "members" is split by access type into "group owners" and "members".
				if (Util.isNotNullOrEmpty(attrKey) && attrKey.equals(MEMBERS)) {
					setMemberAndOwnerToGroupResourceObject(innerEntry, attributeMap);
				} else if (Util.isNotNullOrEmpty(attrKey) && _attributes.contains(attrKey)) {
					// Tagged values keep only their tag, e.g. {".tag":"x"} becomes "x"; plain
					// primitives are stored as strings.
					if(innerEntry.getValue() instanceof JsonObject){
						JsonObject innerObject=(JsonObject)innerEntry.getValue();
						if(innerObject.has(TAG_ATTRIBUTE)){
							attrValue = ((JsonPrimitive)innerObject.get(TAG_ATTRIBUTE)).getAsString();
						}
					}else{
						attrValue = ((JsonPrimitive)innerEntry.getValue()).getAsString();
					}
					attributeMap.put(attrKey, attrValue);
				}
			}
			// One map per group record, in reply order.
			returnResourceobjectList.add(attributeMap);				
		}
		return returnResourceobjectList;
	}

	private void setMemberAndOwnerToGroupResourceObject( Map.Entry<String, JsonElement> innerEntry,
			Map<String, Object> attributeMap) throws ConnectorException {		
			// Splits a group's member array into owner and member email lists.
			List<String> membersList = new ArrayList<String>();
			List<String> ownerList=new ArrayList<String>();
			String accesstype=null;
			// Each entry holds access_type and profile. The access type must come before the
			// profile in the entry, since the profile branch reads the last access type seen.
			JsonArray memberJsonList = innerEntry.getValue().getAsJsonArray();
			for (JsonElement memberObject : memberJsonList) {
				JsonObject js = (JsonObject) memberObject;
				Set<Map.Entry<String, JsonElement>> Membermap = js.entrySet();
				for (Map.Entry<String, JsonElement> member : Membermap) {
					String memberkey = member.getKey();
					// access_type may be tagged, giving the tag value, or a plain string.
					if (Util.isNotNullOrEmpty(memberkey) && memberkey.equals(ACCESS_TYPE)) {
						if(member.getValue() instanceof JsonObject){
							JsonObject innerObject=(JsonObject)member.getValue();
							if(innerObject.has(TAG_ATTRIBUTE)){
								accesstype = ((JsonPrimitive)innerObject.get(TAG_ATTRIBUTE)).getAsString();
							}
						}else{
							accesstype = ((JsonPrimitive) member.getValue()).getAsString();
						}
					} else if (Util.isNotNullOrEmpty(memberkey) && memberkey.equals(PROFILE)){
						// The profile is flattened with the member attribute filter, the schema
						// for accounts and MEMBER_DEFAULT_ATTRIBUTE for groups, and only its email
						// is kept.
						JsonObject profobj = (JsonObject) member.getValue();
						Map<String, Object> members=convertMemberInfoToMap(profobj);
						log.debug("Group member : " + members);
						if(!Util.isEmpty(members)){
							// Example: an owner entry for a@x and a member entry for b@x give
							// "group owners"=[a@x] and "members"=[b@x]; an owner appears only in
							// the owners list.
							if(Util.isNotNullOrEmpty(accesstype) && accesstype.equals(ACCESS_TYPE_OWNER)){
								ownerList.add((String)members.get(ATTR_EMAIL));
							}else{
								membersList.add((String)members.get(ATTR_EMAIL));
							}
						}
					}
				}
			}	
			// Empty lists are not stored, so a group without owners has no "group owners" key at
			// all.
			if (ownerList != null
					&& !ownerList.isEmpty()) {
				logInfo(ATTR_GROUPS_OWNERS, ownerList);
				attributeMap.put(ATTR_GROUPS_OWNERS,ownerList);
			}
			if (membersList != null && !membersList.isEmpty()) {
				logInfo(ATTR_MEMBERS, membersList);
				attributeMap.put(ATTR_MEMBERS,membersList);
			}
	}

	/*
	 * Return the Map attributeMap which is transformed from the JsonObject
	 * returned by the rest call
	 * 
	 * Takes JsonObject returns List<Map<String,Object>
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Map<String, Object>> convertJsonMemberObjectToMap(
			Object membersJsonObject) throws ConnectorException {
		// Accepts a member array, a single member object, null or JsonNull; the last two give an
		// empty list.
		List<Map<String,Object>> returnResourceObjectList=new ArrayList<Map<String,Object>>();
		Map<String,Object> attributeMap=null;
		if(membersJsonObject!=null && !(membersJsonObject instanceof JsonNull)){
			// Each array element is cast to JsonObject and flattened on its own.
			if(membersJsonObject instanceof JsonArray){
				JsonArray jsonMemberObjectarray=(JsonArray)membersJsonObject;
				for(int i=0;i<jsonMemberObjectarray.size();i++){
					JsonObject memberObject=(JsonObject) jsonMemberObjectarray.get(i);
					attributeMap=convertProfileObjectToMap(memberObject);
					returnResourceObjectList.add(attributeMap);
				}		
			}else{
				// A single object gives a one-element list.
				attributeMap=convertProfileObjectToMap((JsonObject)membersJsonObject);
				returnResourceObjectList.add(attributeMap);
			}
		}
		return returnResourceObjectList;
	}
	
	/**
	 * Flattens one member entry: its "profile" object goes through the attribute filter, and its
	 * "role" object adds the role tag.
	 */
	private Map<String,Object> convertProfileObjectToMap(JsonObject  jsonMemberObject) throws ConnectorException{
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		Object profileObj=jsonMemberObject.get(PROFILE);
		Object rolesObject=jsonMemberObject.get(ROLE);
		// JsonNull and array values for profile are skipped, leaving an empty map that callers
		// treat as missing.
		if(profileObj!=null && !jsonMemberObject.get(PROFILE).isJsonNull() && !(profileObj instanceof JsonArray)){
			attributeMap=convertMemberInfoToMap(profileObj);
		}
		// Role is added after the profile so it lands in the same map.
		if(rolesObject!=null && !jsonMemberObject.get(ROLE).isJsonNull() && !(rolesObject instanceof JsonArray)){
			setMemberRoles(rolesObject,attributeMap);
		}
		return attributeMap;
	}
	
	private Map<String, Object> convertMemberInfoToMap(Object memberObj)
			throws ConnectorException {
		// Returns an empty map for anything that is not a JsonObject.
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		List<String> _attributes=getMembersSchemaAttribute();
		if(memberObj instanceof JsonObject) getMembersAttributes((JsonObject)memberObj,_attributes,attributeMap);
		return attributeMap;
	}
	
	private void getMembersAttributes(JsonObject memberObj,List<String> attributes,Map<String, Object> attributeMap){
		// Flattens nested objects into one map. Schema keys take primitive values or tag values,
		// "groups" becomes a list of ids, and untagged or non-schema objects are searched
		// recursively.
		String attrValue;
		if(memberObj!=null){
			Set<Map.Entry<String, JsonElement>> innerMap = memberObj.entrySet();
			for (Map.Entry<String, JsonElement> innerEntry : innerMap) {
				String innerKey = innerEntry.getKey();
				// groups and role are excluded here by modifiedAttName; groups is handled by the
				// next branch and role by setMemberRoles.
				if(Util.isNotNullOrEmpty(innerKey) && !modifiedAttName.contains(innerKey) && attributes.contains(innerKey)){
					if(innerEntry.getValue()!=null && !innerEntry.getValue().isJsonNull()){
						// Example: status {".tag":"active"} becomes "active"; an untagged object
						// such as a name object recurses, so a nested given_name can be found.
						if(innerEntry.getValue() instanceof JsonObject){
							JsonObject innerObject=(JsonObject) innerEntry.getValue();
							if(innerObject.has(TAG_ATTRIBUTE)){
								attrValue = ((JsonPrimitive)innerObject.get(TAG_ATTRIBUTE)).getAsString();
								logInfo(innerKey, attrValue);
								attributeMap.put(innerKey, attrValue);
							}else{
								// A recursive call writes into the same map, so a nested key
								// overwrites an earlier value with the same name.
								getMembersAttributes(innerObject,attributes,attributeMap);
							}							
						}else {
							attrValue = ((JsonPrimitive)innerEntry.getValue()).getAsString();
							logInfo(innerKey, attrValue);
							attributeMap.put(innerKey, attrValue);
						}
					}
				}else if(Util.isNotNullOrEmpty(innerKey) && innerKey.equals(ATTR_GROUPS) && attributes.contains(innerKey)){
					// The groups array is stored as a list of group ids.
					setGroupsListForMemberResourceObject(innerEntry,attributeMap);
				}else{
					// Non-schema primitives and arrays are dropped; non-schema objects are
					// searched recursively.
					if(innerEntry.getValue()!=null && !innerEntry.getValue().isJsonNull()){
						if(innerEntry.getValue() instanceof JsonObject) getMembersAttributes((JsonObject)innerEntry.getValue(),attributes,attributeMap);
					}
				}
			}
		}
	}
	
	private List<String> getMembersSchemaAttribute(){
		// Accounts filter by the schema; groups use the fixed default list so member details do
		// not depend on the group schema.
		if(getObjectType().equals(ACCOUNT)){
			return getSchemaAttributeList();
		}else{
			return MEMBER_DEFAULT_ATTRIBUTE;	
		}
	}
	

	private void setGroupsListForMemberResourceObject(
			Map.Entry<String, JsonElement> innerEntry,
			Map<String, Object> attributeMap)throws ConnectorException {
			String innerKey=innerEntry.getKey();
			// Each array element is read as a string, e.g. ["g1","g2"] gives a list of both ids
			// under the same key.
			JsonArray jsonGroupsArray=(JsonArray)innerEntry.getValue();
			if(jsonGroupsArray!=null){
				Iterator<JsonElement> groupsiterator=jsonGroupsArray.iterator();
				List<String> groupsList=new ArrayList<String>();
				while(groupsiterator.hasNext()){
					groupsList.add(groupsiterator.next().getAsString());
				}
				logInfo(innerKey, groupsList);
	    		attributeMap.put(innerKey,groupsList);
			}
	}
	private void setMemberRoles(Object rolesObject,Map<String, Object> attributeMap){
			String attrValue;
			// The role tag is stored only when the member attribute filter includes "role".
			List<String> _attributes=getMembersSchemaAttribute();
			if(rolesObject instanceof JsonObject){
				JsonObject innerJsonPermissionObj=(JsonObject) rolesObject;
				if(innerJsonPermissionObj!=null){
					Set<Map.Entry<String, JsonElement>> innerMap = innerJsonPermissionObj.entrySet();
					for (Map.Entry<String, JsonElement> innerEntry : innerMap) {
						String innerKey = innerEntry.getKey();
						// Example: {".tag":"team_admin"} gives role=team_admin.
						if(Util.isNotNullOrEmpty(innerKey) && innerKey.equals(TAG_ATTRIBUTE) && _attributes.contains(ROLE)){
							attrValue = ((JsonPrimitive)innerEntry.getValue()).getAsString();
							logInfo(ROLE, attrValue);
							attributeMap.put(ROLE, attrValue);
						}
					}
				}
			}
	}

	/**
	 * Builds the body for a member listing page: the first page carries limit and include_removed,
	 * and later pages carry only the cursor.
	 */
	private JsonObject CreateUpdateRequestForAccountAggregation(
			String cursorId, int pageSize) throws ConnectorException {
		Map<String, Object> jsonParameterMap = new HashMap<String, Object>();
		
		// The config value is read again on each call, so it holds for the whole listing.
		_includeRemovedUsers = config.getAttribute(INCLUDE_REMOVED_ACCOUNT) != null ? config
				.getBoolean(INCLUDE_REMOVED_ACCOUNT) : false;
		log.debug("LIMIT : " + pageSize + " CURSOR : "
				+ cursorId);
		log.debug("Include removed users : "
				+ _includeRemovedUsers);
		// A continuation request carries only the cursor; limit and include_removed apply from the
		// first request.
		if (Util.isNotNullOrEmpty(cursorId)) {
			jsonParameterMap.put(CURSOR, cursorId);
		} else {
			jsonParameterMap.put(LIMIT, pageSize);
			jsonParameterMap.put(INCLUDE_REMOVED_ACCOUNT,
					_includeRemovedUsers);
		}
		return prepareJsonRequest(jsonParameterMap);
	}
	
	/**
	 * Same as the account version but without include_removed: the first page sends limit and
	 * later pages send only the cursor.
	 */
	private JsonObject CreateUpdateRequestForGroupAggregation(String cursorId,
			int pageSize)throws ConnectorException {
		Map<String, Object> jsonParameterMap = new HashMap<String, Object>();
		log.debug("LIMIT : " + pageSize + " CURSOR : "
				+cursorId);
		if (Util.isNotNullOrEmpty(cursorId)) {
			jsonParameterMap.put(CURSOR, cursorId);
		} else {
			jsonParameterMap.put(LIMIT, pageSize);
		}
		return prepareJsonRequest(jsonParameterMap);
	}
	
	
	/**
	 * Method for handling common exceptions
	 * 
	 * @param errorMsg
	 * @return errorString
	 */
	private String handleCommonException(String errorMsg) {
		// Null input returns null; any other text becomes a Message string.
		String errorString=errorMsg;
		if(errorMsg!=null){
			Message msg;
			// Checked in order on substrings, so a message containing "400" anywhere maps to the
			// 400 message first.
			if(errorMsg.contains("400")){
				msg=new Message("err_msg_dropbox_400");
			}else if(errorMsg.contains("401")){
				msg=new Message("err_msg_dropbox_401");
			}else if(errorMsg.contains("403")){
				msg=new Message("err_msg_dropbox_403");
			}else if(errorMsg.toLowerCase().contains("connectexception")||errorMsg.toLowerCase().contains("unknownhostexception")||
					errorMsg.toLowerCase().contains("clientprotocolexception")||errorMsg.toLowerCase().contains("sslexception")){
				msg=new Message("err_msg_dropbox_server_unreachable");
			}else if(errorMsg.contains("is not within range [1, 1000]")){
				// The remote range error for limit maps to the page-size message, e.g. a
				// configured 5000 reaching members/list.
				msg =new Message("con_form_dropbox_err_pagesize_value");
			}else{
				// Unrecognised text is used as the Message key itself.
				msg=new Message(errorMsg);
			}	
			errorString=msg.toString();
		}
		return errorString;
	}

	/**
	 * Method for handling common exceptions during update
	 * 
	 * @param excp
	 * @param errorMessages
	 * @return errorString, or null when no known error matches
	 */
	private String handleUpdateException(Exception excp,List<String> errorMessages){
		// Returns the Message for the first tag in errorMessages found in the exception text, or
		// null so the caller can choose its own handling.
		String errorMsg = excp.getMessage();
		String errorStr=null;
		if (Util.isNotNullOrEmpty(errorMsg)) {
			for(String errorresp : errorMessages){
				if(errorMsg.contains(errorresp)){
						// Example: text containing "last_admin" gives
						// Message("err_msg_dropbox_last_admin").
						errorStr=new Message(ERROR_MSG_PREFIX+errorresp).toString();
						break;
				}
			}
		}
		return errorStr;
	}
	/**
	 * Returns schema attribute names
	 * 
	 */
	private List<String> getSchemaAttributeList() {
		List<String> _attributes = new ArrayList<String>();
		// Needs the schema field to be set; read and delete assign it from config before parsing.
		for (int i = 0; i < this.schema.getAttributes().size(); i++) {
			_attributes.add(this.schema.getAttributes().get(i)
					.getName());
		}
		return _attributes;
	}

	/**
	 * Debug-level trace of each attribute stored in a result map.
	 */
	private void logInfo(String attName, Object val){
		if(log.isDebugEnabled()) log.debug("Adding attribute " + attName
				+ " with value " + val + " to resource map ");
	}
	private List<Header> createDropBoxHeaders(String dbAccessToken) throws Exception {		
		List<Header> headers =new ArrayList<Header>();
        headers.add(new BasicHeader("Content-Type", "application/json"));
        // The token is sent as a bearer credential on every request made by this client.
        headers.add(new BasicHeader("Authorization", "Bearer "+dbAccessToken));	        
		return headers;
	}	

	private void release(RestApi restApi) {
		// Null clients are ignored, so finally blocks can call this even when client creation
		// failed.
		if (restApi != null) {
			try {
				restApi.close();
			} catch (IOException e) {
				// A close failure becomes a ConnectorException; thrown from a finally block, it
				// replaces any exception already in flight.
				throw new ConnectorException(e);
			}
		}
	}
	
	// Retry only on network-level failures
	boolean shouldRetry(Exception e) {
		boolean ret = false;
		// Only the direct cause is checked, or the exception itself when it has no cause. A socket
		// error wrapped two levels deep is not retried.
		Throwable th = e.getCause();
		if(null == th) {
			th = e;
		}
		// Example: a ConnectorException wrapping a SocketException returns true, while one built
		// from a message alone returns false.
		if (th instanceof SocketException ||
				th instanceof TimeoutException ||
				th instanceof SSLPeerUnverifiedException) {
			ret = true;
		}
		return ret;
	}
	
}
