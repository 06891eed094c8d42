/*
 * Declares a flat set of String constants, one per message key, grouped under banner comments by
 * connector in the order generic, LDAP and mainframe directory, SAP, Box, client-credential,
 * Salesforce, RWS, AirWatch, MobileIron, SuccessFactors, DropBox, Workday, SCIM, AWS, delimited
 * file, PeopleSoft, Sybase, Cloud Bridge, Oracle, MSSQL, JWT, delta partition, NIDM and
 * passthrough. Fields of an interface are implicitly public, static and final, and each of these
 * is a compile-time constant, so javac copies the value into every class that reads it; after
 * editing a value, those callers must be recompiled or they keep the old text. There are no
 * methods and no mutable state, so there is no call order. Code either writes
 * ConnectorMessageKeys.NAME or implements the interface to use the names unqualified.
 */
package connector.common.messages;

/**
 * Common connector message keys
 */
public interface ConnectorMessageKeys {

    /**
     * Most values in this file are the constant's own name in lower case, as here. Upper-casing a
     * value therefore usually gives back the field name, which helps when tracing a key found in
     * output back to this interface.
     */
    String QUERY_SYNTAX_ERROR = "query_syntax_error";
    /**
     * Its value is distinct from QUERY_SYNTAX_ERROR and SQL_ERROR, so the three can be told apart
     * with String.equals or used as separate case labels in a switch on strings.
     */
    String SUBQUERY_ERROR = "subquery_error";
    /**
     * Because this is a compile-time constant, a caller that compares against SQL_ERROR holds an
     * inlined copy of the value. Changing the string here without recompiling that caller breaks
     * the match.
     */
    String SQL_ERROR = "sql_error";
    /**
     * None of these first four values carries a connector prefix. A prefix test for any connector
     * group below will not select them.
     */
    String USER_PERMISSION_ERROR = "user_permission_error";
    
    /**
     * This group has five keys, and each value starts with "auth_failure_". No other value in the
     * file starts that way, so startsWith("auth_failure_") selects exactly these five. The NIDM
     * values near the end begin with "nidm_" and fall outside that test.
     */
    String AUTH_FAILURE_DISABLED_USER = "auth_failure_disabled_user";
 	/**
 	 * This key is separate from LDAP_ERROR_SUGGESTION_ACCOUNT_LOCKED_USER, whose value begins with
 	 * "ldap_error_suggestion_". Choosing one does not cover the other.
 	 */
 	String AUTH_FAILURE_LOCKED_USER = "auth_failure_locked_user";
 	/**
 	 * This value is not shared with LDAP_ERROR_SUGGESTION_ACCOUNT_PASSWORD_EXPIRED or with the
 	 * OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_ keys below. Each of those is its own key.
 	 */
 	String AUTH_FAILURE_ACCOUNT_EXPIRED = "auth_failure_account_expired";
 	String AUTH_FAILURE_ACCOUNT_RESTRICTION = "auth_failure_account_restriction";
 	/**
 	 * This is the last of the five "auth_failure_" keys. The LDAP block begins on the next line.
 	 */
 	String AUTH_FAILURE_INVALID_LOGON_HOURS = "auth_failure_invalid_logon_hours";
 	/**
 	 * From here, most LDAP_ERROR_ keys come in MESSAGE/SUGGESTION pairs. The two values share a
 	 * stem and differ only in "message" or "suggestion" after "ldap_error_", as this line and the
 	 * next show.
 	 */
 	String LDAP_ERROR_MESSAGE_IOEXCEPTION = "ldap_error_message_ioexception";
 	String LDAP_ERROR_SUGGESTION_IOEXCEPTION = "ldap_error_suggestion_ioexception";
 	/**
 	 * The socket-exception pair follows the same pattern as the IO-exception pair above: message
 	 * first, suggestion next, with the same stem.
 	 */
 	String LDAP_ERROR_MESSAGE_SOCKETEXCEPTION = "ldap_error_message_socketexception";
 	String LDAP_ERROR_SUGGESTION_SOCKETEXCEPTION = "ldap_error_suggestion_socketexception";
 	/**
 	 * Refer to this key through the constant rather than retyping the value. The value must match
 	 * character for character wherever it is compared, and the constant guarantees that.
 	 */
 	String LDAP_ERROR_MESSAGE_UKNOWNHOSTEXCEPTION = "ldap_error_message_uknownhostexception";
 	String LDAP_ERROR_SUGGESTION_UKNOWNHOSTEXCEPTION = "ldap_error_suggestion_uknownhostexception";
 	/**
 	 * There are four connect-exception keys. The timeout pair and the connection-refused pair
 	 * share "connectexception" in their values and differ in the tail after it.
 	 */
 	String LDAP_ERROR_MESSAGE_CONNECTEXCEPTION_TIMEOUT = "ldap_error_message_connectexception_timeout";
 	String LDAP_ERROR_SUGGESTION_CONNECTEXCEPTION_TIMEOUT = "ldap_error_suggestion_connectexception_timeout";
 	String LDAP_ERROR_MESSAGE_CONNECTEXCEPTION_CONNECTION_REFUSED = "ldap_error_message_connectexception_connection_refused";
 	String LDAP_ERROR_SUGGESTION_CONNECTEXCEPTION_CONNECTION_REFUSED = "ldap_error_suggestion_connectexception_connection_refused";
 	/**
 	 * This port pair is separate from LDAP_ERROR_MESSAGE_INVALID_PORT and its suggestion further
 	 * down. Those values have no "illegalargumentexception" in them.
 	 */
 	String LDAP_ERROR_MESSAGE_ILLEGALARGUMENTEXCEPTION_PORT = "ldap_error_message_illegalargumentexception_port";
 	String LDAP_ERROR_SUGGESTION_ILLEGALARGUMENTEXCEPTION_PORT = "ldap_error_suggestion_illegalargumentexception_port";
 	/**
 	 * This naming-exception message has no suggestion with the same stem. The suggestion on the
 	 * next line appends "_malformedurlexception" to the stem, so the two do not form a symmetric
 	 * pair.
 	 */
 	String LDAP_ERROR_MESSAGE_NAMINGEXCEPTION = "ldap_error_message_namingexception";
 	/**
 	 * A startsWith test on "ldap_error_suggestion_namingexception" matches this value, because it
 	 * is the only suggestion with that stem.
 	 */
 	String LDAP_ERROR_SUGGESTION_NAMINGEXCEPTION_MALFORMEDURLEXCEPTION = "ldap_error_suggestion_namingexception_malformedurlexception";
 	/**
 	 * These are three aggregation messages with no same-stem suggestion. The full-versus-delta
 	 * distinction sits only in the word "delta" inside the value.
 	 */
 	String LDAP_ERROR_MESSAGE_AGGREGATION_FAILED = "ldap_error_message_aggregation_failed";
 	String LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_FAILED = "ldap_error_message_delta_aggregation_failed";
 	/**
 	 * This value differs from LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_FAILED only in its last words.
 	 * A prefix test on "ldap_error_message_delta_aggregation_" matches both.
 	 */
 	String LDAP_ERROR_MESSAGE_DELTA_AGGREGATION_NOT_SUPPORTED = "ldap_error_message_delta_aggregation_not_supported";
 	/**
 	 * This suggestion has its own stem and no matching "ldap_error_message_" value.
 	 */
 	String LDAP_ERROR_SUGGESTION_RUN_FULL_ACCT_GROUP_AGGREGATION_ONCE = "ldap_error_suggestion_run_full_acct_group_aggregation_once";
 	/**
 	 * This is the plain LDAP authentication-exception pair. The RACF and TSS authentication
 	 * suggestions below are separate keys with their own prefixes, not aliases of this one.
 	 */
 	String LDAP_ERROR_MESSAGE_AUTHENTICATIONEXCEPTION = "ldap_error_message_authenticationexception";
 	String LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION = "ldap_error_suggestion_authenticationexception";
 	/**
 	 * The number 197 is part of both the name and the value. The suggestion on the next line
 	 * leaves it out of both, so these two do not share a full stem.
 	 */
 	String LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_LOCKED_USER_197 = "ldap_error_message_operationnotsupportedexcp_account_expired_locked_user_197";
 	/**
 	 * Because the value has no numeric suffix, a lookup that appends a number to this stem finds
 	 * nothing here.
 	 */
 	String LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_LOCKED_USER = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user";
 	/**
 	 * Both this message and the next suggestion carry 220, so they share a full stem apart from
 	 * the message/suggestion word.
 	 */
 	String LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_220 = "ldap_error_message_operationnotsupportedexcp_account_expired_220";
 	String LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_220 = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_220";
 	/**
 	 * The pair with 222 differs from the 220 pair only in the number and in "_bad_password".
 	 * Copying one pair to make another must change both parts.
 	 */
 	String LDAP_ERROR_MESSAGE_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_BAD_PASSWORD_222 = "ldap_error_message_operationnotsupportedexcp_account_expired_bad_password_222";
 	String LDAP_ERROR_SUGGESTION_OPERATIONNOTSUPPORTEDEXCP_ACCOUNT_EXPIRED_BAD_PASSWORD_222 = "ldap_error_suggestion_operationnotsupportedexcp_account_expired_bad_password_222";
 	/**
 	 * There are three account suggestions here with no message keys of the same stem. Their values
 	 * share the prefix "ldap_error_suggestion_account_".
 	 */
 	String LDAP_ERROR_SUGGESTION_ACCOUNT_EXPIRED_OR_DISABLE = "ldap_error_suggestion_account_expired_or_disable";
 	String LDAP_ERROR_SUGGESTION_ACCOUNT_LOCKED_USER = "ldap_error_suggestion_account_locked_user";
 	String LDAP_ERROR_SUGGESTION_ACCOUNT_PASSWORD_EXPIRED = "ldap_error_suggestion_account_password_expired";
 	/**
 	 * This is the invalid-name message and suggestion pair, which follows the stem rule of the
 	 * pairs above.
 	 */
 	String LDAP_ERROR_MESSAGE_INVALIDNAMEEXCEPTION = "ldap_error_message_invalidnameexception";
 	String LDAP_ERROR_SUGGESTION_INVALIDNAMEEXCEPTION = "ldap_error_suggestion_invalidnameexception";
 	/**
 	 * The value starts with "login_", not "ldap_", even though it sits among the LDAP keys. A
 	 * prefix test on "ldap_" therefore misses it.
 	 */
 	String LOGIN_INVALID_CURRENT_PASSWORD = "login_invalid_current_password";
 	/**
 	 * The two PROVIDE_RIGHT_CREDENTIALS values differ only in the "_and_password" tail. As a
 	 * worked case, startsWith("ldap_provide_right_credentials") is true for both, while equals
 	 * tells them apart.
 	 */
 	String LDAP_PROVIDE_RIGHT_CREDENTIALS_AND_PASSWORD = "ldap_provide_right_credentials_and_password";
 	String LDAP_PROVIDE_RIGHT_CREDENTIALS = "ldap_provide_right_credentials";
 	/**
 	 * Six message-only keys start here and run to the highest-committed and last-change-number
 	 * entries. None of them has a suggestion counterpart.
 	 */
 	String LDAP_ERROR_MESSAGE_COULD_NOT_FOUND_SAVED_CHANGE_NUMBER = "ldap_error_message_could_not_found_saved_change_number";
 	String LDAP_ERROR_MESSAGE_COULD_NOT_FIND_DETA_AGGREGATION_KEY_IN_APP = "ldap_error_message_could_not_find_deta_aggregation_key_in_app";
 	/**
 	 * Like the others in this run, this value matches its name in lower case letter for letter.
 	 */
 	String LDAP_ERROR_MESSAGE_ERROR_OCCERED_IN_USNITERATOR_INIT = "ldap_error_message_error_occered_in_usniterator_init";
 	String LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_SAVEDUSNCHANGED_NUMBER = "ldap_error_message_could_not_retrieve_savedusnchanged_number";
 	/**
 	 * This value and the next differ only in their last word after "could_not_retrieve_". Each is
 	 * a separate key.
 	 */
 	String LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_HIGHESTCOMMITTEDUSN = "ldap_error_message_could_not_retrieve_highestcommittedusn";
 	String LDAP_ERROR_MESSAGE_COULD_NOT_RETRIEVE_LASTCHANGENUMBER = "ldap_error_message_could_not_retrieve_lastchangenumber";
 	/**
 	 * The no-route-to-host pair follows the same message/suggestion stem rule as the other
 	 * exception pairs.
 	 */
 	String LDAP_ERROR_MESSAGE_NOROUTETOHOSTEXCEPTION = "ldap_error_message_noroutetohostexception";
 	String LDAP_ERROR_SUGGESTION_NOROUTETOHOSTEXCEPTION = "ldap_error_suggestion_noroutetohostexception";
 	/**
 	 * There are two search suggestions, one for the filter and one for the DN. Their values share
 	 * "ldap_error_suggestion_provide_valid_search_".
 	 */
 	String LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SEARCH_FILTER = "ldap_error_suggestion_provide_valid_search_filter";
 	String LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SEARCH_DN = "ldap_error_suggestion_provide_valid_search_dn";
 	/**
 	 * The next value extends this one's topic with "_and_provide_valid_search_dn". The two are
 	 * still separate keys, and neither contains the other as a prefix.
 	 */
 	String LDAP_ERROR_SUGGESTION_AGGREGATION_USER_HAS_SUFFICIENT_PRIVILEGE = "ldap_error_suggestion_aggregation_user_has_sufficient_privilege";
 	String LDAP_ERROR_SUGGESTION_AGGREGATION_USER_PRIVILEGE_AND_PROVIDE_VALID_SEARCH_DN = "ldap_error_suggestion_aggregation_user_privilege_and_provide_valid_search_dn";
 	/**
 	 * This is a standalone suggestion. No message key shares its stem.
 	 */
 	String LDAP_ERROR_SUGGESTION_PROVIDE_VALUE_IN_CORRECT_FORMAT = "ldap_error_suggestion_provide_value_in_correct_format";
 	/**
 	 * The attribute-not-defined pair shares its stem in the usual way.
 	 */
 	String LDAP_ERROR_MESSAGE_ATTR_NOT_DEFINED = "ldap_error_message_attr_not_defined";
 	String LDAP_ERROR_SUGGESTION_ATTR_NOT_DEFINED = "ldap_error_suggestion_attr_not_defined";
 	/**
 	 * This invalid-port pair is separate from the ILLEGALARGUMENTEXCEPTION_PORT pair above, and
 	 * its values do not overlap with that pair's.
 	 */
 	String LDAP_ERROR_MESSAGE_INVALID_PORT = "ldap_error_message_invalid_port";
 	String LDAP_ERROR_SUGGESTION_INVALID_PORT = "ldap_error_suggestion_invalid_port";
 	/**
 	 * These are two message-only keys, and their values share the prefix
 	 * "ldap_error_message_failed_to_".
 	 */
 	String LDAP_ERROR_MESSAGE_FAILED_TO_READ_FROM = "ldap_error_message_failed_to_read_from";
 	String LDAP_ERROR_MESSAGE_FAILED_TO_CONNECT_TO_SERVER = "ldap_error_message_failed_to_connect_to_server";
 	/**
 	 * The RACF values start with "racf_ldap_". The trailing codes R000102 and R004062 belong to
 	 * the value and are the only difference between the two keys.
 	 */
 	String RACF_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_R000102 = "racf_ldap_error_suggestion_authenticationexception_r000102";
 	String RACF_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_R004062 = "racf_ldap_error_suggestion_authenticationexception_r004062";
 	/**
 	 * This value starts with "racf_tss_". Worked case: startsWith("racf_") is true here and for
 	 * the two lines above, while startsWith("tss_") is false here and true only for the two TSS
 	 * keys that follow.
 	 */
 	String RACF_TSS_LDAP_ERROR_SUGGESTION_PROVIDE_VALID_ACCOUNT_FILTER = "racf_tss_ldap_error_suggestion_provide_valid_account_filter";
 	/**
 	 * The TSS values start with "tss_ldap_". The trailing 001 is part of the value, so it must be
 	 * kept exactly.
 	 */
 	String TSS_LDAP_ERROR_SUGGESTION_AUTHENTICATIONEXCEPTION_001 = "tss_ldap_error_suggestion_authenticationexception_001";
 	String TSS_LDAP_ERROR_SUGGESTION_PROVIDE_VALID_SUFFIX = "tss_ldap_error_suggestion_provide_valid_suffix";
 	/**
 	 * There are four SAP date keys, and each value starts with "sap_". The SAP destination key
 	 * further down begins with "error_message_sap_", so it falls outside a "sap_" prefix test.
 	 */
 	String SAP_START_DATE_BEFORE_END_DATE_ERROR = "sap_start_date_before_end_date_error";
 	String SAP_DATE_VALIDATION_ERROR = "sap_date_validation_error";
 	String SAP_DATE_FORMATTING_ERROR = "sap_date_formatting_error";
 	String SAP_INVALID_DATE_FORMAT_ERROR = "sap_invalid_date_format_error";
	/**
	 * The value joins "success_factor" with an underscore, unlike the "successfactor" form in the
	 * SuccessFactors block below. A search for one spelling does not find the other.
	 */
	String SUCCESS_FACTOR_SOAP_AUTHENTICATION_FAILED = "success_factor_soap_authentication_failed";

	/**
	 * The Box block runs to the line before the client-credential keys. All 27 values in it start
	 * with "box_connector_", so that prefix selects exactly this block.
	 */
	String BOX_CONNECTOR_CHECK_PUBLIC_KEY_ID = "box_connector_check_public_key_id";
	String BOX_CONNECTOR_CHECK_ENTERPRISE_ID = "box_connector_check_enterprise_id";
	String BOX_CONNECTOR_CHECK_CLIENT_ID = "box_connector_check_client_id";
	String BOX_CONNECTOR_ENTER_VALID_CREDS = "box_connector_enter_valid_creds";
	/**
	 * Four token-state keys follow: expired, serialization error, retrieval failure and newly
	 * generated. Each has its own value and none is a prefix of another.
	 */
	String BOX_CONNECTOR_CURRENT_TOKENS_EXPIRED = "box_connector_current_tokens_expired";
	String BOX_CONNECTOR_ERROR_SERIALIZING_TOKEN = "box_connector_error_serializing_token";
	String BOX_CONNECTOR_FAILED_TO_RETRIEVE_BOX_TOKENS = "box_connector_failed_to_retrieve_box_tokens";
	String BOX_CONNECTOR_NEW_TOKENS_GENERATED = "box_connector_new_tokens_generated";
	/**
	 * This is a different key from BOX_CONNECTOR_REFRESH_TOKEN_HAS_EXPIRED two lines down,
	 * although both concern the refresh token.
	 */
	String BOX_CONNECTOR_NO_REFRESH_TOKEN_CONFIGURED = "box_connector_no_refresh_token_configured";
	/**
	 * This value and BOX_CONNECTOR_COULD_NOT_GET_ACCESS_REFRESH_TOKEN_FROM_BOX below are distinct
	 * keys. One does not stand in for the other.
	 */
	String BOX_CONNECTOR_FAILED_TO_RETRIEVE_NEW_ACCESS_OR_REFRESH_TOKEN = "box_connector_failed_to_retrieve_new_access_or_refresh_token";
	String BOX_CONNECTOR_REFRESH_TOKEN_HAS_EXPIRED = "box_connector_refresh_token_has_expired";
	/**
	 * This is a group-retrieval failure key. It is separate from
	 * BOX_CONNECTOR_COULD_NOT_RETRIEVE_BOX_OBJECT two lines down.
	 */
	String BOX_CONNECTOR_FAILED_TO_RETRIEVE_BOX_GROUPS = "box_connector_failed_to_retrieve_box_groups";
	String BOX_CONNECTOR_FAILED_TO_LOGIN_INTO_BOX_SERVER = "box_connector_failed_to_login_into_box_server";
	String BOX_CONNECTOR_COULD_NOT_RETRIEVE_BOX_OBJECT = "box_connector_could_not_retrieve_box_object";
	String BOX_CONNECTOR_COULD_NOT_GET_ACCESS_REFRESH_TOKEN_FROM_BOX = "box_connector_could_not_get_access_refresh_token_from_box";
	/**
	 * The token URL key differs from the generic ERROR_INVALID_URL_FORMED and ERROR_URL_MALFORMED
	 * below, because its value carries the Box prefix.
	 */
	String BOX_CONNECTOR_INVALID_TOKEN_URL = "box_connector_invalid_token_url";
	String BOX_CONNECTOR_PASSWORD_MODIFICATION_NOT_ALLOWED = "box_connector_password_modification_not_allowed";
	/**
	 * This is separate from BOX_CONNECTOR_CHECK_PUBLIC_KEY_ID at the top of the block. One value
	 * ends in "_empty" and the other begins with "check_" after the prefix.
	 */
	String BOX_CONNECTOR_PUBLIC_KEY_ID_EMPTY = "box_connector_public_key_id_empty";
	/**
	 * There are two attribute-not-found keys, one for login and one for name. Their values differ
	 * only in that word.
	 */
	String BOX_CONNECTOR_LOGIN_ATTRIBUTE_NOT_FOUND = "box_connector_login_attribute_not_found";
	String BOX_CONNECTOR_NAME_ATTRIBUTE_NOT_FOUND = "box_connector_name_attribute_not_found";
	String BOX_CONNECTOR_OBJECT_DETAILS_NEEDED = "box_connector_object_details_needed";
	/**
	 * This is the longest Box value. It is compared as a whole string, so shortening it here
	 * changes which key callers match.
	 */
	String BOX_CONNECTOR_OBJECT_ID_NOT_SPECIFIED_FOR_MODIFY_PROVISIONING_REQUEST = "box_connector_object_id_not_specified_for_modify_provisioning_request";
	String BOX_CONNECTOR_OBJECT_NOT_FOUND = "box_connector_object_not_found";
	/**
	 * Three null-check keys follow. Their values share
	 * "box_connector_cannot_retrieve_new_auth_token_" and differ only in client id, client secret
	 * or refresh token.
	 */
	String BOX_CONNECTOR_ERROR_TOKEN_OBJECT_NOT_NULL = "box_connector_error_token_object_not_null";
	String BOX_CONNECTOR_CANNOT_RETRIEVE_NEW_AUTH_TOKEN_CLIENT_ID_CANNOT_BE_NULL = "box_connector_cannot_retrieve_new_auth_token_client_id_cannot_be_null";
	String BOX_CONNECTOR_CANNOT_RETRIEVE_NEW_AUTH_TOKEN_CLIENT_SECRET_CANNOT_BE_NULL = "box_connector_cannot_retrieve_new_auth_token_client_secret_cannot_be_null";
	String BOX_CONNECTOR_CANNOT_RETRIEVE_NEW_AUTH_TOKEN_REFRESH_TOKEN_CANNOT_BE_NULL = "box_connector_cannot_retrieve_new_auth_token_refresh_token_cannot_be_null";

	/**
	 * These generic credential keys carry no connector prefix. Their values are not all lower
	 * case: several keep capital letters, as the next lines show.
	 */
	String ERROR_CLIENT_ID_EMPTY = "error_client_id_empty";
	/**
	 * The value contains a capital S. Java string comparison is case-sensitive, so
	 * "error_client_secret_empty" in all lower case would be a different key.
	 */
	String ERROR_CLIENT_SECRET_EMPTY = "error_client_Secret_empty";
	String ERROR_DOMAIN_EMPTY = "error_domain_empty";
	/**
	 * The value keeps "User_Name" in mixed case. A case-insensitive search finds it, but equals
	 * against a lower-case copy does not.
	 */
	String ERROR_USER_NAME_EMPTY = "error_User_Name_empty";
	/**
	 * "Native_Identity" is capitalised in this value and in SUGGESTION_NATIVE_IDENTITY_EMPTY
	 * below, so the error and its suggestion share that casing.
	 */
	String ERROR_NATIVE_IDENTITY_EMPTY = "error_Native_Identity_empty";
	/**
	 * This is the only value in the file containing "Azure". It also keeps mixed case.
	 */
	String ERROR_AZURE_GROUP_LOGIN_NAME_MISSING = "error_Azure_group_login_name_missing";
	/**
	 * There are three invalid-value keys, for client id, client secret and domain. The empty-value
	 * keys above are separate, so empty and invalid input map to different values.
	 */
	String ERROR_INVALID_CLIENT_ID = "error_invalid_client_id";
	String ERROR_INVALID_CLIENT_SECRET = "error_invalid_client_secret";
	String ERROR_INVALID_DOMAIN = "error_invalid_domain";
	String ERROR_INVALID_URL_FORMED = "error_invalid_url_formed";
	/**
	 * The suggestion keys begin with "suggestion_". Note that the client-secret one adds "_id" to
	 * its value, so it is not simply "suggestion_client_secret_empty".
	 */
	String SUGGESTION_CLIENT_ID_EMPTY = "suggestion_client_id_empty";
	String SUGGESTION_CLIENT_SECRET_ID_EMPTY = "suggestion_client_secret_id_empty";
	String SUGGESTION_CLIENT_ID_NOT_CORRECT = "suggestion_client_id_not_correct";
	String SUGGESTION_CLIENT_SECRET_IS_NOT_CORRECT = "suggestion_client_secret_is_not_correct";
	/**
	 * This is the suggestion for a mismatched id and secret. No "error_" key shares its stem.
	 */
	String SUGGESTION_CLIENT_ID_SECRET_NOT_MATCH = "suggestion_client_id_secret_not_match";
	String SUGGESTION_DOMAIN_EMPTY = "suggestion_domain_empty";
	String SUGGESTION_NATIVE_IDENTITY_EMPTY = "suggestion_Native_Identity_empty";
	/**
	 * These are four broad suggestions, for retry, domain, network and permission. Each is a
	 * separate value with no error counterpart of the same stem.
	 */
	String SUGGESTION_RETRY = "suggestion_retry";
	String SUGGESTION_SHAREPOINT_DOMAIN = "suggestion_sharepoint_domain";
	String SUGGESTION_NETWORK_CONNECTION = "suggestion_network_connection";
	String SUGGESTION_INSUFFICIENT_PERMISSION = "suggestion_insufficient_permission";
	/**
	 * ERROR_URL_MALFORMED and ERROR_INVALID_URL_FORMED are two distinct values, so a check for one
	 * does not catch the other.
	 */
	String ERROR_URL_MALFORMED = "error_url_malformed";
	/**
	 * The value keeps "Operation_Set" in mixed case, which matters for exact comparison.
	 */
	String ERROR_OPERATION_SET_NOT_SUPPORTED = "error_Operation_Set_not_supported";
	/**
	 * Here the suggestion is declared before its error. The two values share the stem
	 * "plan_without_request".
	 */
	String SUGGESTION_PLAN_WITHOUT_REQUEST = "suggestion_plan_without_request";
	String ERROR_PLAN_WITHOUT_REQUEST = "error_plan_without_request";
	/**
	 * The value keeps "Get_Return" in mixed case.
	 */
	String ERROR_GET_RETURN_NULL = "error_Get_Return_null";
	/**
	 * This differs from SUGGESTION_SHAREPOINT_DOMAIN above both in the "_invalid" tail and in the
	 * capital S of "Sharepoint".
	 */
	String SUGGESTION_SHAREPOINT_DOMAIN_INVALID = "suggestion_Sharepoint_domain_invalid";
	String ERROR_REQUIRED_ATTRIBUTE_MISSING = "error_required_attribute_missing";
	String ERROR_PARTITION_AGGREGATION_NOT_SUPPORTED = "error_partition_aggregation_not_supported";
	/**
	 * There are two tenant-id keys. The resource variant adds "resource_" before "tenant", and the
	 * two values do not overlap.
	 */
	String ERROR_RESOURCE_TENANT_ID_IS_NULL = "error_resource_tenant_id_is_null";
	String ERROR_TENANT_ID_IS_NULL = "error_tenant_id_is_null";
	
	// Salesforce messages.
	String SUGG_MESSAGE_SALEFORCE_OAUTH_CONNECT = "sugg_message_saleforce_oauth_connect";
	/**
	 * Values in this group use two spellings, "saleforce" and "salesforce", exactly as their names
	 * do. A text search on one spelling finds only part of the Salesforce keys.
	 */
	String SUGG_MESSAGE_SALEFORCE_UNSUPPORTED_CLIENT = "sugg_message_saleforce_unsupported_client";
	String SUGG_MESSAGE_SALEFORCE_INVALID_URL = "sugg_message_saleforce_invalid_url";
	/**
	 * This value starts with "error_msg_", unlike the "sugg_message_" keys around it. A prefix
	 * test on "sugg_message_" skips it.
	 */
	String ERROR_MSG_SALESFORCE_INVALID_OP = "error_msg_salesforce_invalid_op";
	String SUGG_MESSAGE_SALEFORCE_INVALID_OAUTH_URL = "sugg_message_saleforce_invalid_oauth_url";
	/**
	 * This query-field suggestion uses the "salesforce" spelling, while the OAuth-URL suggestion
	 * just above uses "saleforce".
	 */
	String SUGG_MESSAGE_SALESFORCE_INVALID_QUERY_FIELD = "sugg_message_salesforce_invalid_query_field";
	String SUGG_MESSAGE_SALEFORCE_CONNECT = "sugg_message_saleforce_connect";
	String SUGG_MESSAGE_SALEFORCE_INVALID_LOGIN = "sugg_message_saleforce_invalid_login";
	String SUGG_MESSAGE_SALEFORCE_TIMEOUT = "sugg_message_saleforce_timeout";
	String SUGG_MESSAGE_SALESFORCE_MALFORMED_QUERY = "sugg_message_salesforce_malformed_query";
	String SUGG_MESSAGE_SALEFORCE_INACTIVE_USER = "sugg_message_saleforce_inactive_user";
	String SUGG_MESSAGE_SALEFORCE_INVALID_SECURITY_TOKEN = "sugg_message_saleforce_invalid_security_token";
	/**
	 * There are two role keys, for multiple assignment and mismatch. They share the prefix
	 * "error_msg_salesforce_role" only in part, because the first has "multiple_role" instead.
	 */
	String ERROR_MSG_SALESFORCE_MULTIPLE_ROLE_ASSIGN = "error_msg_salesforce_multiple_role_assign";
	String ERROR_MSG_SALESFORCE_ROLE_MISMATCH = "error_msg_salesforce_role_mismatch";
	/**
	 * These three "sugg_message_salesforce_" keys have "error_message_salesforce_" counterparts a
	 * few lines down with the same tail, except that the client-id error keeps "clientID" in mixed
	 * case.
	 */
	String SUGG_MESSAGE_SALESFORCE_INVALID_CLIENT_SECRET = "sugg_message_salesforce_invalid_client_secret";
	String SUGG_MESSAGE_SALESFORCE_INVALID_USER_PASSWORD = "sugg_message_salesforce_invalid_user_password";
	String SUGG_MESSAGE_SALESFORCE_INVALID_CLIENTID = "sugg_message_salesforce_invalid_clientid";
	String SUGG_MESSAGE_SALESFORCE_INVALID_PROXY_AUTH_ATTR = "sugg_message_salesforce_invalid_proxy_auth_attr";
	/**
	 * The two partner-URL values differ only in the "_exp" tail, so the shorter one is a prefix of
	 * the longer.
	 */
	String ERROR_MESSAGE_SALESFORCE_PARTNER_URL = "error_message_salesforce_partner_url";
	String ERROR_MESSAGE_SALESFORCE_PARTNER_URL_EXP = "error_message_salesforce_partner_url_exp";
	String ERROR_MESSAGE_SALESFORCE_INVALID_CLIENT_SECRET = "error_message_salesforce_invalid_client_secret";
	String ERROR_MESSAGE_SALESFORCE_INVALID_USER_PASSWORD = "error_message_salesforce_invalid_user_password";
	/**
	 * The value ends in "clientID" with capitals, while the suggestion's value ends in lower-case
	 * "clientid". The two do not form an exact stem pair.
	 */
	String ERROR_MESSAGE_SALESFORCE_INVALID_CLIENTID = "error_message_salesforce_invalid_clientID";
	String ERROR_MESSAGE_SALESFORCE_FAILED_TO_GENERATE_ACCESS_TOKEN = "error_message_salesforce_failed_to_generate_access_token";
	String ERROR_MESSAGE_SALESFORCE_UNABLE_TO_LOGIN = "error_message_salesforce_unable_to_login";
	/**
	 * This value names no connector. It starts with "err_", so prefix tests on "error_" or on a
	 * Salesforce spelling both miss it.
	 */
	String ERR_INVALID_PROXY_AUTH_ATTR = "err_invalid_proxy_auth_attr";

	/**
	 * The value keeps "profileValue" in mixed case. The missing spaces around = make no difference
	 * to the constant.
	 */
	String ERROR_MESSAGE_SALESFORCE_REQUIRED_PROFILEVALUE="error_message_salesforce_required_profileValue";
	String ERROR_MESSAGE_SALESFORCE_ENTITLEMENT_NOT_PRESENT="error_message_salesforce_entitlement_not_present";
	String ERROR_MESSAGE_SALESFORCE_UNABLE_TO_GETOBJECT="error_message_salesforce_unable_to_getobject";
	/**
	 * This login-failed key is separate from ERROR_MESSAGE_SALESFORCE_UNABLE_TO_LOGIN above. Both
	 * exist with different values.
	 */
	String ERROR_MESSAGE_SALESFORCE_LOGIN_FAILED="error_message_salesforce_login_failed";
	String ERROR_MESSAGE_SALESFORCE_OPERATION_PROFILE_NOTSUPPORTED="error_message_salesforce_operation_profile_notsupported";
	String ERROR_MESSAGE_SALESFORCE_REQUIRED_ROLEID="error_message_salesforce_required_roleid";
	String ERROR_MESSAGE_SALESFORCE_ITERATION_FAILED="error_message_salesforce_iteration_failed";
	/**
	 * This test-connection failure value is specific to this group and does not share a value with
	 * ERR_SCIM_TEST_CONNECTION_FAILED or the others.
	 */
	String ERROR_MESSAGE_SALESFORCE_TEST_CONNECTION_FAILED = "error_message_salesforce_test_connection_failed";
	/**
	 * This value differs from ERROR_MESSAGE_SALESFORCE_FAILED_TO_GENERATE_ACCESS_TOKEN only in
	 * lacking "access_". It is a separate key.
	 */
	String ERROR_MESSAGE_SALESFORCE_FAILED_TO_GENERATE_TOKEN="error_message_salesforce_failed_to_generate_token";
	/**
	 * This value differs from the line above only in "successforce" replacing "salesforce". Each
	 * is its own key, and neither matches the other.
	 */
	String ERROR_MESSAGE_SUCCESSFORCE_FAILED_TO_GENERATE_TOKEN="error_message_successforce_failed_to_generate_token";
	/**
	 * This shares the "successforce" spelling with the previous key and covers the SAML assertion
	 * case.
	 */
	String ERROR_MESSAGE_SUCCESSFORCE_FAILED_TO_GENERATE_SAML_ASSERTION="error_message_successforce_failed_to_generate_saml_assertion";
	// End
	
	// start testConnection error messages for RWS connector

	String ERR_MSG_RWS_AUTHENTICATIONEXCEPTION = "err_msg_rws_authenticationexception";
	/**
	 * The underscore-joined words after the prefix are part of the key, so "ent_multi_value_true"
	 * must be kept whole.
	 */
	String ERR_MSG_RWS_ENT_MULTI_VALUE_TRUE="err_msg_rws_ent_multi_value_true";
	String ERR_MSG_RWS_FORMDATA_XML="err_msg_rws_formdata_xml";
	String ERR_MSG_RWS_USERNOTFOUND_EXCEPTION="err_msg_rws_usernotfound_exception";
	String ERR_MSG_RWS_HASMORE_BOOLEAN="err_msg_rws_hasmore_boolean";
	
	// end
	// For sap operation errors
	String ERROR_MESSAGE_SAP_DESTINATION_GET_FAILED = "error_message_sap_destination_get_failed";
    /********************************************AIRWATCH Connector messages***********************************************************************/

	String ERROR_MESSAGE_SERVER_UNREACHABLE_FOR_AIR_WATCH = "error_message_server_unreachable_for_air_watch";
	
	/**
	 * This mirrors the unreachable-server key above. The pair differs only in "unknownhost" versus
	 * "server_unreachable".
	 */
	String ERROR_MESSAGE_UNKNOWNHOST_FOR_AIR_WATCH = "error_message_unknownhost_for_air_watch";
	
	/**
	 * The numeric part of each of these values is what separates them, for example "400" here and
	 * "401" on the next key. The number is part of the key text.
	 */
	String ERROR_MESSAGE_400_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE =  "error_message_400_for_air_watch_profile_add_or_remove";
	
	String ERROR_MESSAGE_401_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE =  "error_message_401_for_air_watch_profile_add_or_remove";
	
	/**
	 * There are three 400 keys: add-or-remove above, add-only here and remove-only next. They are
	 * distinct values, so a caller must pick the one matching its case.
	 */
	String ERROR_MESSAGE_400_FOR_AIR_WATCH_PROFILE_ADD = "error_message_400_for_air_watch_profile_add";
	
	String ERROR_MESSAGE_400_FOR_AIR_WATCH_PROFILE_REMOVE ="error_message_400_for_air_watch_profile_remove";
	
	/**
	 * These are the 403, 404 and 500 keys. Each exists only in the add-or-remove form, with no
	 * add-only or remove-only variant.
	 */
	String ERROR_MESSAGE_403_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_403_for_air_watch_profile_add_or_remove";
	
	String ERROR_MESSAGE_404_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_404_for_air_watch_profile_add_or_remove";
	
	String ERROR_MESSAGE_500_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE =  "error_message_500_for_air_watch_profile_add_or_remove";
	
	/**
	 * This value starts with "airwatch_", so a search for "air_watch" does not find it.
	 */
	String AIRWATCH_PROFILE_GROUP_AGGREGATION_EXCEPTION_MESSAGE = "airwatch_profile_group_aggregation_exception_message";

	/**
	 * This key has no numeric part and shares the "for_air_watch_profile_add_or_remove" tail with
	 * the numbered keys above.
	 */
	String ERROR_MESSAGE_GENERAL_FOR_AIR_WATCH_PROFILE_ADD_OR_REMOVE = "error_message_general_for_air_watch_profile_add_or_remove";
	
	/**
	 * This Jive key sits under the AirWatch banner. Its value ends in "_for_jive", not
	 * "_for_air_watch".
	 */
	String ERROR_MESSAGE_SERVER_UNREACHABLE_FOR_JIVE = "error_message_server_unreachable_for_jive";
	
	/**
	 * This is the only value in the file that starts with "warning_".
	 */
	String WARNING_MESSAGE_AIR_WATCH_DEVICE_SECURITYPIN_EMPTY = "warning_message_air_watch_device_securitypin_empty";


    /***************************************MOBILE IRON Connector messages***********************************************************************/

	String ERROR_MESSAGE_SERVER_UNREACHABLE_FOR_MOBILEIRON = "error_message_server_unreachable_for_mobileiron";
	
	String ERROR_MESSAGE_UNKNOWNHOST_FOR_MOBILEIRON = "error_message_unknownhost_for_mobileiron";
	
	/**************************************SuccessFactors Connector messages*********************************************************************/

	String GET_OBJECT_SUCCESSFACTOR_INVALID_CONFIG_EMPL_STATUS_ERROR = "get_object_successfactor_invalid_config_empl_status_error";
	
	String GET_OBJECT_SUCCESSFACTOR_INVALID_CONFIG_EMPL_STATUS_SUGGESTION = "get_object_successfactor_invalid_config_empl_status_suggestion";

	/**
	 * The value starts with "success_factor_", the same form as
	 * SUCCESS_FACTOR_SOAP_AUTHENTICATION_FAILED near the top. It is not under "successfactor".
	 */
	String SUCCESS_FACTOR_EXCEPTION_DEFAULT_ERROR = "success_factor_exception_default_error";
	
	/**
	 * The aggregation error and suggestion for employee status use "emplstatus" as one word, while
	 * the get-object keys above use "empl_status".
	 */
	String AGGREGATE_SUCCESSFACTOR_INVALID_EMPLSTATUS_CONF_ERROR = "aggregate_successfactor_invalid_emplstatus_conf_error";
	
	String AGGREGATE_SUCCESSFACTOR_INVALID_EMPLSTATUS_CONF_SUGGESTION = "aggregate_successfactor_invalid_emplstatus_conf_suggestion";
	
	/**
	 * This transport-error key has no suggestion counterpart.
	 */
	String AGGREGATE_SUCCESSFACTOR_ERR_MSG_TRANSPORT_ERROR = "aggregate_successfactor_err_msg_transport_error";
	
	/**
	 * This is separate from TEST_CONF_SUCCESSFACTOR_SERVER_BAD_GATEWAY_EXCEPTION_SUGGESTION below.
	 * The aggregate and test-configuration variants do not share a value.
	 */
	String AGGREGATE_SUCCESSFACTOR_SERVER_BAD_GATEWAY_EXCEPTION_SUGGESTION = "aggregate_successfactor_server_bad_gateway_exception_suggestion";
	
	/**
	 * There are 14 keys from here to the version suggestion, and each value starts with
	 * "test_conf_successfactor_". That prefix selects exactly these.
	 */
	String TEST_CONF_SUCCESSFACTOR_CONNECTION_FAILED_EXCEPTION_JAR_NOT_PRESENT_SUGGESTION = "test_conf_successfactor_connection_failed_exception_jar_not_present_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_EMAIL_EXCEPTION_SUGGESTION = "test_conf_successfactor_email_exception_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_INSUFFICIENT_PERMISSION_EXCEPTION_SUGGESTION = "test_conf_successfactor_insufficient_permission_exception_suggestion";
	
	/**
	 * Five keys share "test_conf_successfactor_invalidconfig_exception_" and differ in their tail.
	 * The locked-account one ends without "_suggestion".
	 */
	String TEST_CONF_SUCCESSFACTOR_INVALIDCONFIG_EXCEPTION_INVALID_COMPANY_ID_SUGGESTION = "test_conf_successfactor_invalidconfig_exception_invalid_company_id_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_INVALIDCONFIG_EXCEPTION_INVALID_CONFIG_SUGGESTION = "test_conf_successfactor_invalidconfig_exception_invalid_config_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_INVALIDCONFIG_EXCEPTION_INVALID_USERNAME_OR_PASSWORD_SUGGESTION = "test_conf_successfactor_invalidconfig_exception_invalid_username_or_password_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_INVALIDCONFIG_EXCEPTION_USER_ACCOUNT_IS_LOCKED = "test_conf_successfactor_invalidconfig_exception_user_account_is_locked";
	
	String TEST_CONF_SUCCESSFACTOR_INVALIDCONFIG_EXCEPTION_WRONG_BASE_URL_SUGGESTION = "test_conf_successfactor_invalidconfig_exception_wrong_base_url_suggestion";
	
	/**
	 * This value runs "invalidusername" together, apart from the invalid-username-or-password key
	 * above. The two are separate.
	 */
	String TEST_CONF_SUCCESSFACTOR_INVALIDUSERNAME_EXCEPTION_SUGGESTION = "test_conf_successfactor_invalidusername_exception_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_OBJECTNOTFOUND_EXCEPTION_SUGGESTION = "test_conf_successfactor_objectnotfound_exception_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_PHONE_EXCEPTION_SUGGESTION = "test_conf_successfactor_phone_exception_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_SERVER_BAD_GATEWAY_EXCEPTION_SUGGESTION = "test_conf_successfactor_server_bad_gateway_exception_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_USER_EXCEPTION_SUGGESTION = "test_conf_successfactor_user_exception_suggestion";
	
	String TEST_CONF_SUCCESSFACTOR_VERSION_EXCEPTION_SUGGESTION = "test_conf_successfactor_version_exception_suggestion";
	
	/**
	 * This DropBox form key sits under the SuccessFactors banner. Its value starts with
	 * "con_form_dropbox_", not "err_msg_dropbox_".
	 */
	String CON_FORM_DROPBOX_ERR_PAGESIZE_VALUE = "con_form_dropbox_err_pagesize_value";
	
	/********************************************General DropBox connector********************************************/
	
	String ERR_MSG_DROPBOX_TESTSUCCESS_403="err_msg_dropbox_testsuccess_403";
	
	/**
	 * The test-connection 400 key is separate from the plain 400 key on the next line. It is also
	 * separate from the "testsuccess_403" value above, which uses different words.
	 */
	String ERR_MSG_DROPBOX_TEST_CONNECTION_400 = "err_msg_dropbox_test_connection_400";
	
	String ERR_MSG_DROPBOX_400="err_msg_dropbox_400";
	
	String ERR_MSG_DROPBOX_401="err_msg_dropbox_401";
	
	String ERR_MSG_DROPBOX_409="err_msg_dropbox_409";
	
	/**
	 * This value and the next start with "err_msg_empty_dropbox_". A prefix test on
	 * "err_msg_dropbox_" therefore skips both.
	 */
	String ERR_MSG_EMPTY_DROPBOX_URL="err_msg_empty_dropbox_url";
	
	String ERR_MSG_EMPTY_DROPBOX_ACCESS_TOKEN="err_msg_empty_dropbox_access_token";
	
	/**
	 * This is separate from ERR_MSG_DROPBOX_REMOVE_LAST_ADMIN further down. The two values differ
	 * by "remove_".
	 */
	String ERR_MSG_DROPBOX_LAST_ADMIN = "err_msg_dropbox_last_admin";
	
	String ERR_MSG_DROPBOX_PARAM_CANNOT_BE_EMPTY = "err_msg_dropbox_param_cannot_be_empty";
	
	String ERR_MSG_DROPBOX_NO_NEW_DATA_SPECIFIED = "err_msg_dropbox_no_new_data_specified";
	
	/**
	 * Four transfer keys follow, for the admin and the destination, each with not-found and
	 * not-in-team forms. Their values differ only in "admin" versus "dest" and in the tail.
	 */
	String ERR_MSG_DROPBOX_UNSPECIFIED_TRANSFER_ADMIN_ID = "err_msg_dropbox_unspecified_transfer_admin_id";
	
	String ERR_MSG_DROPBOX_TRANSFER_ADMIN_USER_NOT_FOUND = "err_msg_dropbox_transfer_admin_user_not_found";
	
	String ERR_MSG_DROPBOX_TRANSFER_ADMIN_USER_NOT_IN_TEAM = "err_msg_dropbox_transfer_admin_user_not_in_team";
	
	String ERR_MSG_DROPBOX_TRANSFER_DEST_USER_NOT_FOUND = "err_msg_dropbox_transfer_dest_user_not_found";
	
	String ERR_MSG_DROPBOX_TRANSFER_DEST_USER_NOT_IN_TEAM = "err_msg_dropbox_transfer_dest_user_not_in_team";
	
	/**
	 * The two must-differ keys are split by "admin" versus "dest", as the transfer keys are.
	 */
	String ERR_MSG_DROPBOX_REMOVED_AND_TRANSFER_ADMIN_SHOULD_DIFFER = "err_msg_dropbox_removed_and_transfer_admin_should_differ";
	
	String ERR_MSG_DROPBOX_REMOVED_AND_TRANSFER_DEST_SHOULD_DIFFER = "err_msg_dropbox_removed_and_transfer_dest_should_differ";
	
	String ERR_MSG_DROPBOX_CANNOT_KEEP_ACCOUNT_AND_DELETE_DATA = "err_msg_dropbox_cannot_keep_account_and_delete_data";
	
	String ERR_MSG_DROPBOX_CANNOT_KEEP_ACCOUNT_AND_TRANSFER = "err_msg_dropbox_cannot_keep_account_and_transfer";
	
	String ERR_MSG_DROPBOX_EMAIL_RESERVED_FOR_OTHER_USER = "err_msg_dropbox_email_reserved_for_other_user";
	
	String ERR_MSG_DROPBOX_DUPLICATE_USER = "err_msg_dropbox_duplicate_user";
	
	/**
	 * This is a distinct value from ERR_MSG_DROPBOX_USER_NOT_IN_TEAM further down. "on_team" and
	 * "in_team" are different keys.
	 */
	String ERR_MSG_DROPBOX_USER_NOT_ON_TEAM = "err_msg_dropbox_user_not_on_team";
	
	String ERR_MSG_DROPBOX_EXTERNAL_ID_USED_BY_OTHER_USER = "err_msg_dropbox_external_id_used_by_other_user";
	
	/**
	 * The value matches its name in lower case exactly, including the tail "other_use". Any
	 * comparison must use that text as written.
	 */
	String ERR_MSG_DROPBOX_PERSISTENT_ID_USED_BY_OTHER_USE = "err_msg_dropbox_persistent_id_used_by_other_use";
	
	String ERR_MSG_DROPBOX_USER_MUST_BE_ACTIVE_TO_BE_OWNER = "err_msg_dropbox_user_must_be_active_to_be_owner";
	
	String ERR_MSG_DROPBOX_PERSISTENT_ID_DISABLED = "err_msg_dropbox_persistent_id_disabled";
	
	String ERR_MSG_DROPBOX_TEAM_LICENSE_LIMIT = "err_msg_dropbox_team_license_limit";
	
	String ERR_MSG_DROPBOX_EXTERNAL_ID_AND_NEW_EXTERNAL_ID_UNSAFE = "err_msg_dropbox_external_id_and_new_external_id_unsafe";
	
	String ERR_MSG_DROPBOX_EMAIL_ADDRESS_TOO_LONG_TO_BE_DISABLED = "err_msg_dropbox_email_address_too_long_to_be_disabled";
	
	String ERR_MSG_DROPBOX_MANDATORY_FLDS_ADD_USER = "err_msg_dropbox_mandatory_flds_add_user";
	
	String ERR_MSG_DROPBOX_SET_PROFILE_DISALLOWED = "err_msg_dropbox_set_profile_disallowed";
	
	/**
	 * This plural "users" key is separate from the singular ERR_MSG_DROPBOX_USER_NOT_FOUND near
	 * the end of the block.
	 */
	String ERR_MSG_DROPBOX_USERS_NOT_FOUND = "err_msg_dropbox_users_not_found";
	
	String ERR_MSG_DROPBOX_GROUP_NOT_FOUND = "err_msg_dropbox_group_not_found";
	
	String ERR_MSG_DROPBOX_PARTIAL_SUCCESS = "err_msg_dropbox_partial_success";
	
	/**
	 * Several 409 keys follow. Each value keeps "409" in a different place, usually at the end,
	 * and the surrounding words alone tell them apart.
	 */
	String ERR_MSG_DROPBOX_MEMBER_ADD_EXCEPTION_409 = "err_msg_dropbox_member_add_exception_409";
	
	String ERR_MSG_DROPBOX_CREATING_GROUP_ALREADY_EXIST_409 = "err_msg_dropbox_creating_group_already_exist_409";
	
	/**
	 * This group-not-in-team key is separate from ERR_MSG_DROPBOX_SOME_GROUPS_ARE_NOT_ON_THE_TEAM
	 * below. One says "in_team" and the other "on_the_team".
	 */
	String ERR_MSG_DROPBOX_GROUP_NOT_IN_TEAM = "err_msg_dropbox_group_not_in_team";
	
	String ERR_MSG_DROPBOX_MEMBERS_NOT_IN_TEAM = "err_msg_dropbox_members_not_in_team";
	
	String ERR_MSG_DROPBOX_MEMBER_NOT_IN_GROUP = "err_msg_dropbox_member_not_in_group";
	
	String ERR_MSG_DROPBOX_SYSTEM_MANAGED_GROUP_DISALLOWED = "err_msg_dropbox_system_managed_group_disallowed";
	
	String ERR_MSG_DROPBOX_DELETING_MEMBER_409 = "err_msg_dropbox_deleting_member_409";
	
	String ERR_MSG_DROPBOX_UPDATING_MEMBER_409 = "err_msg_dropbox_updating_member_409";
	
	String ERR_MSG_DROPBOX_UPDATING_GROUP_409 = "err_msg_dropbox_updating_group_409";
	
	/**
	 * The value puts "not_exist" before "409". The member-not-found 409 key below uses
	 * "not_found".
	 */
	String ERR_MSG_DROPBOX_DELETING_GROUP_NOT_EXIST_409 = "err_msg_dropbox_deleting_group_not_exist_409";
	
	String ERR_MSG_DROPBOX_SOME_GROUPS_ARE_NOT_ON_THE_TEAM = "err_msg_dropbox_some_groups_are_not_on_the_team";
	
	String ERR_MSG_DROPBOX_USER_CANNOT_BE_MANAGER_OF_COMPANY_MANAGED_GROUP = "err_msg_dropbox_user_cannot_be_manager_of_company_managed_group";
	
	/**
	 * This value extends "updating_member" with "_remove_group" before 409, so it is not the same
	 * key as ERR_MSG_DROPBOX_UPDATING_MEMBER_409.
	 */
	String ERR_MSG_DROPBOX_UPDATING_MEMBER_REMOVE_GROUP_409 = "err_msg_dropbox_updating_member_remove_group_409";
	
	String ERR_MSG_DROPBOX_USER_NOT_IN_TEAM = "err_msg_dropbox_user_not_in_team";
	
	String ERR_MSG_DROPBOX_CANNOT_SET_PERMISSIONS = "err_msg_dropbox_cannot_set_permissions";
	
	String ERR_MSG_DROPBOX_MEMBER_LIST_EXCEPTION_409 = "err_msg_dropbox_member_list_exception_409";
	
	String ERR_MSG_DROPBOX_MEMBER_NOT_FOUND_409 = "err_msg_dropbox_member_not_found_409";
	
	/**
	 * The extra space before = has no effect. The value is still a plain compile-time constant.
	 */
	String ERR_MSG_DROPBOX_ID_NOT_FOUND  = "err_msg_dropbox_id_not_found";
	
	/**
	 * The plain 403 key differs from the test-success 403 key at the top of the block.
	 */
	String ERR_MSG_DROPBOX_403 = "err_msg_dropbox_403";
	
	String ERR_MSG_DROPBOX_REVOKE_MEMBER_PERMISSION = "err_msg_dropbox_revoke_member_permission";
	
	String ERR_MSG_DROPBOX_TRANSFER_ADMIN_IS_NOT_ADMIN = "err_msg_dropbox_transfer_admin_is_not_admin";
	
	String ERR_MSG_DROPBOX_REMOVE_LAST_ADMIN = "err_msg_dropbox_remove_last_admin";
	
	/**
	 * The add and remove group-owner keys below and here share the tail
	 * "group_owner_member_not_exist" and differ in "add" versus "remove".
	 */
	String ERR_MSG_DROPBOX_REMOVE_GROUP_OWNER_MEMBER_NOT_EXIST = "err_msg_dropbox_remove_group_owner_member_not_exist";
	
	String ERR_MSG_DROPBOX_MINIMUM_PERMISSION_CANNOT_BE_REMOVED = "err_msg_dropbox_minimum_permission_cannot_be_removed";
	
	String ERR_MSG_DROPBOX_USER_NOT_FOUND = "err_msg_dropbox_user_not_found";
	
	String ERR_MSG_DROPBOX_ADD_GROUP_OWNER_MEMBER_NOT_EXIST = "err_msg_dropbox_add_group_owner_member_not_exist";
	
	String ERR_MSG_DROPBOX_ADD_INVALID_PERMISSION = "err_msg_dropbox_add_invalid_permission";
	
	/**
	 * This is the longest DropBox value. It is matched as a whole, so its words cannot be
	 * reordered.
	 */
	String ERR_MSG_DROPBOX_ONLY_ONE_ROLE_CAN_BE_ASSIGNED_TO_THE_USER = "err_msg_dropbox_only_one_role_can_be_assigned_to_the_user";
    
    /**
     * These two iteration and reachability keys close the DropBox block and keep the
     * "err_msg_dropbox_" prefix.
     */
    String ERR_MSG_DROPBOX_ITERATE_ACCOUNT_FAILED = "err_msg_dropbox_iterate_account_failed";
    
    String ERR_MSG_DROPBOX_SERVER_UNREACHABLE = "err_msg_dropbox_server_unreachable";


    /***************************************Workday connector messages*****************************************************************************/

    String ERR_WORKDAY_INVALID_DEFAULT_PRIMARY_VALUE = "err_workday_invalid_default_primary_value";

    String ERR_WORKDAY_NULL_VALUE_IN_UPDATE_ATTR = "err_workday_null_value_in_update_attr";

    /**
     * The three empty-list keys, for the items list map, the add list and the set list, each have
     * their own value.
     */
    String ERR_WORKDAY_EMPTY_ITEMS_LIST_MAP = "err_workday_empty_items_list_map";

    String ERR_WORKDAY_EMPTY_ADD_LIST = "err_workday_empty_add_list";

    String ERR_WORKDAY_WORKER_WID_NOT_FOUND = "err_workday_worker_wid_not_found";
    
    /**
     * This value has no connector word in it, so it is usable outside Workday.
     */
    String ERR_USER_ID_MISSING_IN_PLAN = "err_user_id_missing_in_plan";
    
    String ERR_WORKDAY_INVALID_SCHEMA_UPDATE_ATTR = "err_workday_invalid_schema_update_attr";
    
    String ERR_WORKDAY_EMPTY_SET_LIST = "err_workday_empty_set_list";
    
    /**
     * There are two phone-format keys. The second adds "_without_devicetype", so the first is a
     * prefix of the second.
     */
    String ERR_WORKDAY_PHONE_NUMBER_VALID_FORMAT = "err_workday_phone_number_valid_format";
    
    String ERR_WORKDAY_PHONE_NUMBER_VALID_FORMAT_WITHOUT_DEVICETYPE = "err_workday_phone_number_valid_format_without_devicetype";
    
    String ERR_WORKDAY_PHONE_NUMBER_NULL = "err_workday_phone_number_null";
    
    /**
     * Four REST keys follow. Their values share "err_workday_rest_" only for the first two, while
     * the access-token and missing-mapping keys use other wording.
     */
    String ERR_WORKDAY_REST_CONFIG_NOT_ENABLED = "err_workday_rest_config_not_enabled";
    
    String ERR_WORKDAY_REST_ALIAS_MAP_NOT_CONFIGURED = "err_workday_rest_alias_map_not_configured";
    
    String ERR_WORKDAY_ACCESS_TOKEN_INVALID = "err_workday_access_token_invalid";
    
    String ERR_WORKDAY_MISSING_REST_ALIAS_MAPPING = "err_workday_missing_rest_alias_mapping";

    /***************************************SCIM connector messages*****************************************************************************/

    String ERR_SCIM_DELTA_AGGREGATION_NOT_SUPPORTED = "err_scim_delta_aggregation_not_supported";
    String ERR_SCIM_TEST_CONNECTION_FAILED = "err_scim_test_connection_failed";
    String ERR_SCIM_MSG_INCORRECT_OAUTH2TOKEN = "err_scim_msg_incorrect_oauth2token";
    /**
     * The value keeps "usernameOrPassword" in mixed case, so an all-lower-case copy would not
     * match.
     */
    String ERR_SCIM_MSG_INCORRECT_USERNAMEORPASSWORD = "err_scim_msg_incorrect_usernameOrPassword";
    String ERR_SCIM_MSG_INCORRECT_BASE_URL = "err_scim_msg_incorrect_base_url";
    String ERR_SCIM_RESOURCE_DOESNT_EXIST = "err_scim_resource_doesnt_exist";
    String ERR_SCIM_DISCOVER_SCHEMA = "err_scim_discover_schema";
    /**
     * This 403 key keeps the number in its value, as the DropBox 403 keys do, but with the
     * "err_scim_msg_error_" prefix.
     */
    String ERR_SCIM_MSG_ERROR_403 = "err_scim_msg_error_403";
    
    /***************************************AWS connector messages*****************************************************************************/
    
    String TEST_CONF_AWS_USER_IN_DIFFERENT_ACCOUNT = "test_conf_aws_user_in_different_account";
    
    String TEST_CONF_AWS_ROLE_NAME_MISSING = "test_conf_aws_role_name_missing";
    
    /**
     * Use the constant rather than retyping "tocken". The value must match exactly as spelled
     * wherever it is compared.
     */
    String TEST_CONF_AWS_TOCKEN_INVALID = "test_conf_aws_tocken_invalid";
    
    String TEST_CONF_AWS_INSUFFICIENT_PERMISSION = "test_conf_aws_insufficient_permission";
    
    String TEST_CONF_AWS_INVALID_CONFIG_COMBINATION = "test_conf_aws_invalid_config_combination";

    /**
     * The two account-ids-list conflict keys differ only in "exclude_" before "account".
     */
    String TEST_CONF_AWS_ACCOUNT_IDS_LIST_CONFLICT = "test_conf_aws_account_ids_list_conflict";

    String TEST_CONF_AWS_EXCLUDE_ACCOUNT_IDS_LIST_CONFLICT = "test_conf_aws_exclude_account_ids_list_conflict";

    /**
     * Three account-test keys follow. The suggestion comes first and ends in "suggesion" exactly
     * as its name does, so it must be used through the constant.
     */
    String TEST_CONF_AWS_ACCOUNT_TEST_CONN_FAILED_SUGGESION = "test_conf_aws_account_test_conn_failed_suggesion";

    String TEST_CONF_AWS_ACCOUNT_TEST_CONN_FAILED = "test_conf_aws_account_test_conn_failed";

    String TEST_CONF_AWS_ACCOUNT_TEST_FAILURE_REASON = "test_conf_aws_account_test_failure_reason";

    /**
     * This is the only AWS value that does not start with "test_conf_".
     */
    String AWS_DEFAULT_ERROR = "aws_default_error";
    
    /********************************************DelimitedAgent messages************************************/
    String ERR_MSG_DELIMITED_APPLICATION_IS_NULL = "err_msg_delimited_application_is_null";

    /**
     * The null and empty object keys are separate. The value's last word, "null" or "empty", is
     * the only difference.
     */
    String ERR_MSG_DELIMITED_OBJECT_IS_NULL  = "err_msg_delimited_object_is_null";

    String ERR_MSG_DELIMITED_OBJECT_IS_EMPTY = "err_msg_delimited_object_is_empty";

    String ERR_MSG_DELIMITED_DELIMITER_NOT_DEFINED  = "err_msg_delimited_delimiter_not_defined";

    String ERR_MSG_DELIMITED_ATTRIBUTES_NOT_DEFINED = "err_msg_delimited_attributes_not_defined";

    String ERR_MSG_DELIMITED_IDENTITY_ATTRIBUTE_NOT_DEFINED = "err_msg_delimited_identity_attribute_not_defined";

    /**
     * The existing and new object index keys differ only in "existing" versus "new".
     */
    String ERR_MSG_DELIMITED_EXISTING_OBJ_INDEX_VALUE_IS_NULL = "err_msg_delimited_existing_obj_index_value_is_null";

    String ERR_MSG_DELIMITED_NEW_OBJ_INDEX_VALUE_IS_NULL = "err_msg_delimited_new_obj_index_value_is_null";

    /**
     * The header-column key is separate from ERR_MSG_DELIMITED_HEADER_ERROR further down. Both
     * values start with "err_msg_delimited_header_".
     */
    String ERR_MSG_DELIMITED_HEADER_COLUMN_ERROR    = "err_msg_delimited_header_column_error";

    /**
     * There are three iterator keys: error retrieving, null and iterate failure. Each has its own
     * value.
     */
    String ERR_MSG_DELIMITED_ERROR_RETRIEVING_ITERATOR  = "err_msg_delimited_error_retrieving_iterator";

    String ERR_MSG_DELIMITED_ITERATOR_IS_NULL  = "err_msg_delimited_iterator_is_null";

    String ERR_MSG_DELIMITED_ITERATE_FAILURE  = "err_msg_delimited_iterate_failure";

    String ERR_MSG_DELIMITED_RETRIEVE_STREAM_ERROR  = "err_msg_delimited_retrieve_stream_error";

    /**
     * This schema-not-found key is separate from ERR_MSG_DELIMITED_SCHEMA_NOT_DEFINED at the end
     * of the block.
     */
    String ERR_MSG_DELIMITED_SCHEMA_NOT_FOUND  = "err_msg_delimited_schema_not_found";

    String ERR_MSG_DELIMITED_DELIMITER_IS_NOT_CORRECT   = "err_msg_delimited_delimiter_is_not_correct";

    String ERR_MSG_DELIMITED_FOUND_EMPTY_PARSING_TEXT   = "err_msg_delimited_found_empty_parsing_text";

    /**
     * This no-stream key is separate from the retrieve-stream error and the filestream error, and
     * all three have distinct values.
     */
    String ERR_MSG_DELIMITED_NO_STREAM_RETURNED =  "err_msg_delimited_no_stream_returned";

    String ERR_MSG_DELIMITED_CONNECTOR_EXCEPTION    = "err_msg_delimited_connector_exception";

    String ERR_MSG_DELIMITED_FILESTREAM_ERROR = "err_msg_delimited_filestream_error";

    String ERR_MSG_DELIMITED_HEADER_ERROR = "err_msg_delimited_header_error";

    String ERR_MSG_DELIMITED_INDEX_COLUMN_IS_NULL = "err_msg_delimited_index_column_is_null";

    String ERR_MSG_DELIMITED_PARTITION_IS_NULL  = "err_msg_delimited_partition_is_null";

    String ERR_MSG_DELIMITED_MISSING_ATTRIBUTE_COLUMNNAMES = "err_msg_delimited_missing_attribute_columnnames";

    String ERR_MSG_DELIMITED_BUILD_RULE_ERROR = "err_msg_delimited_build_rule_error";

    String ERR_MSG_DELIMITED_SCHEMA_NOT_DEFINED  = "err_msg_delimited_schema_not_defined";

    /**
     * The value starts with "err_msg_parse_", so it falls outside the "err_msg_delimited_" prefix
     * that covers the rest of the block.
     */
    String ERR_MSG_PARSE_TEXT_TYPE_EMPTY = "err_msg_parse_text_type_empty";
    
    /********************************************PeopleSoft connector messages***********************************************************/
    
    String ERROR_MESSAGE_BLANK_HOSTPORT_FOR_PEOPLESOFT_TEST_CONFIGURATION  = "error_message_blank_hostport_for_peoplesoft_test_configuration";
    
    String ERROR_MESSAGE_BLANK_USERPASS_FOR_PEOPLESOFT_TEST_CONFIGURATION  = "error_message_blank_userpass_for_peoplesoft_test_configuration";
    
    /**
     * This error and the suggestion after it share the stem "collectorservice_obligatory_string".
     * One starts with "error_message_" and the other with "sugg_message_".
     */
    String ERROR_MESSAGE_COLLECTORSERVICE_OBLIGATORY_STRING = "error_message_collectorservice_obligatory_string";
    
    String SUGG_MESSAGE_COLLECTORSERVICE_OBLIGATORY_STRING = "sugg_message_collectorservice_obligatory_string";
    
    /**
     * The custom provisioning key carries no connector name in its value.
     */
    String ERROR_MESSAGE_CUSTOM_PROVISIONING_CONFIGURATION = "error_message_custom_provisioning_configuration";
    
    /********************************************SYBASE direct connector*****************************************************************/
	
	String CONNECTION_EXCEPTION = "connection_exception";
	
	/**
	 * The Sybase values start with "sybase_". The create-login keys share "create_login_user" and
	 * differ in the check, alias and database-group wording.
	 */
	String SYBASE_CHECK_CREATE_LOGIN_USER_LIST = "sybase_check_create_login_user_list";
	
	String SYBASE_ERROR_MESSAGE_FOR_CREATE_LOGIN_USER = "sybase_error_message_for_create_login_user";
	
	String SYBASE_ERROR_MESSAGE_FOR_ALIAS_IN_CREATE_LOGIN_USER = "sybase_error_message_for_alias_in_create_login_user";
	
	String SYBASE_ERROR_MESSAGE_FOR_DATABASE_GROUP_IN_CREATE_LOGIN_USER_LIST = "sybase_error_message_for_database_group_in_create_login_user_list";
	
	/**
	 * These are the delete and test-connection exception keys, both ending in
	 * "_exception_message".
	 */
	String SYBASE_DELETE_LOGIN_USER_EXCEPTION_MESSAGE = "sybase_delete_login_user_exception_message";
	
	String SYBASE_TEST_CONNECTION_EXCEPTION_MESSAGE = "sybase_test_connection_exception_message";
	
	/**
	 * This is separate from ERR_CLOUD_BRIDGE_CONNECTION_BROKEN below, whose value adds
	 * "cloud_bridge_".
	 */
	String ERR_CONNECTION_BROKEN = "err_connection_broken";
	
	/********************************************Cloud Bridge Messages*******************************************************************/

	String ERR_CLOUD_BRIDGE_AGGREGATION = "err_cloud_bridge_aggregation";
	String ERR_CLOUD_BRIDGE_CONNECTION_BROKEN = "err_cloud_bridge_connection_broken";
	String ERR_CLOUD_BRIDGE_DISCOVER_SCHEMA = "err_cloud_bridge_discover_schema";
	String ERR_CLOUD_BRIDGE_GET_OBJECT = "err_cloud_bridge_get_object";
	String ERR_CLOUD_BRIDGE_NOT_RESPONDING = "err_cloud_bridge_not_responding";
	String ERR_CLOUD_BRIDGE_PROVISIONING = "err_cloud_bridge_provisioning";
	String ERR_CLOUD_BRIDGE_SERVER_UNREACHABLE = "err_cloud_bridge_server_unreachable";
	String ERR_CLOUD_BRIDGE_UNKNOWN_HOST = "err_cloud_bridge_unknown_host";
	
	/******************************Provisioning policy and Oracle connector messages*****************************************/

    String CON_PROV_POLICY_GMC_WIPEFIELD  = "con_prov_policy_gmc_wipeField";

    String CON_PROV_POLICY_GMC_WIPE  = "con_prov_policy_gmc_wipe";

    String CON_PROV_POLICY_GMC_UNLOCKID = "con_prov_policy_gmc_unlockId";

    String CON_PROV_POLICY_GMC_UNLOCK = "con_prov_policy_gmc_unlock";

    /**
     * There are four enroll keys: policy, Gmm, Dn and the bare enroll. Each shorter value is a
     * prefix of the others in turn, so a startsWith("con_prov_policy_gmc_enroll") test matches all
     * four.
     */
    String CON_PROV_POLICY_GMC_ENROLLPOLICY  = "con_prov_policy_gmc_enrollPolicy";

    String CON_PROV_POLICY_GMC_ENROLLGMM = "con_prov_policy_gmc_enrollGmm";

    String CON_PROV_POLICY_GMC_ENROLLDN  = "con_prov_policy_gmc_enrollDn";

    String CON_PROV_POLICY_GMC_ENROLL = "con_prov_policy_gmc_enroll";

    /**
     * Two "con_prov_policy_air_" keys follow, for wipe and account.
     */
    String CON_PROV_POLICY_AIR_WIPE = "con_prov_policy_air_wipe";

    String CON_PROV_POLICY_AIR_ACCOUNT  = "con_prov_policy_air_account";
    
    /**
     * This value names no connector and sits apart from the Oracle keys that follow.
     */
    String GETOBJECTSQL_ERROR = "getobjectsql_error";
    
    /**
     * From here the Oracle keys come in ERROR/SUGGESTION pairs whose values share a stem and
     * differ in the final word. The ClassNotFoundException part keeps its mixed case.
     */
    String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_ERROR="con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_error";
    
    String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_SUGGESTION="con_preopcheck_oracle_invalidconfig_exception_ClassNotFoundException_suggestion";
	
    String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_ERROR="con_preopcheck_oracle_invalidconfig_exception_network_error";
    
    String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_SUGGESTION="con_preopcheck_oracle_invalidconfig_exception_network_suggestion";
    
    /**
     * The number in these values, such as 01017 here, is kept exactly with its leading zero. It is
     * compared as text, not as a number.
     */
    String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01017_ERROR="con_preopcheck_oracle_invalidconfig_exception_01017_error";
	
    String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01017_SUGGESTION="con_preopcheck_oracle_invalidconfig_exception_01017_suggestion";
	
	/**
	 * The preopcheck keys with 28000, 12505 and 01089 all have counterparts under
	 * "con_test_conf_oracle_" below. Those are separate keys with their own values.
	 */
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_28000_ERROR="con_preopcheck_oracle_invalidconfig_exception_28000_error";
	
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_28000_SUGGESTION="con_preopcheck_oracle_invalidconfig_exception_28000_suggestion";
	
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_12505_ERROR="con_preopcheck_oracle_invalidconfig_exception_12505_error";
	
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_12505_SUGGESTION="con_preopcheck_oracle_invalidconfig_exception_12505_suggestion";
	
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_ERROR="con_preopcheck_oracle_invalidconfig_exception_password_expire_error";
	
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_SUGGESTION="con_preopcheck_oracle_invalidconfig_exception_password_expire_suggestion";
	
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01089_ERROR="con_preopcheck_oracle_invalidconfig_exception_01089_error";
	
	String CON_PREOPCHECK_ORACLE_INVALIDCONFIG_EXCEPTION_01089_SUGGESTION="con_preopcheck_oracle_invalidconfig_exception_01089_suggestion";
	
	/**
	 * The first enable-deleted key has no number, while the three after it each carry one. The
	 * 01918 key has both an error and a suggestion, whereas 00972 and 01031 have only suggestions.
	 */
	String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_ERROR="con_enable_deleted_oracle_exception_ora_error";
	
	String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_00972_ERROR_SUGGESTION="con_enable_deleted_oracle_exception_ora_00972_error_suggestion";
	
	String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_01031_ERROR_SUGGESTION="con_enable_deleted_oracle_exception_ora_01031_error_suggestion";
	
	String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_01918_ERROR="con_enable_deleted_oracle_exception_ora_01918_error";
	
	String CON_ENABLE_DELETED_ORACLE_EXCEPTION_ORA_01918_ERROR_SUGGESTION="con_enable_deleted_oracle_exception_ora_01918_error_suggestion";
	
	/**
	 * The create keys split by exception kind, invalidconfig, objectexists, invalid_request and
	 * invalidresponse, which appears in each value before the number.
	 */
	String CON_CREATE_ORACLE_INVALIDCONFIG_EXCEPTION_ROLE_ASSIGNMENT_ERROR="con_create_oracle_invalidconfig_exception_role_assignment_error";
	
	String CON_CREATE_ORACLE_INVALIDCONFIG_EXCEPTION_ROLE_ASSIGNMENT_ERROR_SUGGESTION="con_create_oracle_invalidconfig_exception_role_assignment_error_suggestion";
	
	String CON_CREATE_ORACLE_OBJECTEXISTS_EXCEPTION_ORA_01920_ERROR="con_create_oracle_objectexists_exception_ora_01920_error";
	
	String CON_CREATE_ORACLE_OBJECTEXISTS_EXCEPTION_ORA_01920_ERROR_SUGGESTION="con_create_oracle_objectexists_exception_ora_01920_error_suggestion";
	
	String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_00959_ERROR="con_create_oracle_invalid_request_exception_ora_00959_error";
	
	String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_00959_ERROR_SUGGESTION="con_create_oracle_invalid_request_exception_ora_00959_error_suggestion";
	
	String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_02380_ERROR="con_create_oracle_invalid_request_exception_ora_02380_error";
	
	String CON_CREATE_ORACLE_INVALID_REQUEST_EXCEPTION_ORA_02380_ERROR_SUGGESTION="con_create_oracle_invalid_request_exception_ora_02380_error_suggestion";
	
	String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00922_ERROR="con_create_oracle_invalidresponse_exception_ora_00922_error";
	
	String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00922_ERROR_SUGGESTION="con_create_oracle_invalidresponse_exception_ora_00922_error_suggestion";
	
	/**
	 * This create value with 00972 is separate from the enable-deleted 00972 suggestion above. The
	 * two differ in both their prefix and their middle words.
	 */
	String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00972_ERROR="con_create_oracle_invalidresponse_exception_ora_00972_error";
	
	String CON_CREATE_ORACLE_INVALIDRESPONSE_EXCEPTION_ORA_00972_ERROR_SUGGESTION="con_create_oracle_invalidresponse_exception_ora_00972_error_suggestion";
	
	/**
	 * The create object-not-found 01919 pair is separate from the provision 01919 pair below.
	 */
	String CON_CREATE_ORACLE_OBJECTNOTFOUND_EXCEPTION_01919_ERROR="con_create_oracle_objectnotfound_exception_01919_error";
	
	String CON_CREATE_ORACLE_OBJECTNOTFOUND_EXCEPTION_01919_SUGGESTION="con_create_oracle_objectnotfound_exception_01919_suggestion";
	
	/**
	 * The provision values keep "insufficientPermission" in mixed case.
	 */
	String CON_PROVISION_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_ERROR="con_provision_oracle_insufficientPermission_exception_error";
	
	String CON_PROVISION_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_SUGGESTION="con_provision_oracle_insufficientPermission_exception_suggestion";

	String CON_PROVISION_ORACLE_OBJECT_NOT_FOUND_EXCEPTION_01919_ERROR="con_provision_oracle_object_not_found_exception_01919_error";

	String CON_PROVISION_ORACLE_OBJECT_NOT_FOUND_EXCEPTION_01919_SUGGESTION="con_provision_oracle_object_not_found_exception_01919_suggestion";

	String CON_PROVISION_ORACLE_OBJECT_EXIST_EXCEPTION_01920_ERROR="con_provision_oracle_object_exist_exception_01920_error";
	
	String CON_PROVISION_ORACLE_OBJECT_EXIST_EXCEPTION_01920_SUGGESTION="con_provision_oracle_object_exist_exception_01920_suggestion";
	
	/**
	 * The test-configuration keys mirror most preopcheck keys with the same numbers but begin with
	 * "con_test_conf_oracle_". As a worked case, the 01017 error here and the preopcheck 01017
	 * error above are two different strings.
	 */
	String CON_TEST_CONF_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_ERROR="con_test_conf_oracle_insufficientPermission_exception_01045_error";
	
	String CON_TEST_CONF_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_SUGGESTION="con_test_conf_oracle_insufficientPermission_exception_01045_suggestion";
	
	/**
	 * The null-password pair has no preopcheck counterpart.
	 */
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NULL_PASSWORD_ERROR="con_test_conf_oracle_invalidconfig_exception_null_password_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NULL_PASSWORD_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_null_password_suggestion";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_28000_ERROR="con_test_conf_oracle_invalidconfig_exception_28000_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_28000_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_28000_suggestion";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_12505_ERROR="con_test_conf_oracle_invalidconfig_exception_12505_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_12505_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_12505_suggestion";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_ERROR="con_test_conf_oracle_invalidconfig_exception_password_expire_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_PASSWORD_EXPIRE_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_password_expire_suggestion";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01017_ERROR="con_test_conf_oracle_invalidconfig_exception_01017_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01017_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_01017_suggestion";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_ERROR="con_test_conf_oracle_invalidconfig_exception_network_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_NETWORK_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_network_suggestion";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_ERROR="con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_CLASSNOTFOUNDEXCEPTION_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_ClassNotFoundException_suggestion";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01089_ERROR="con_test_conf_oracle_invalidconfig_exception_01089_error";
	
	String CON_TEST_CONF_ORACLE_INVALIDCONFIG_EXCEPTION_01089_SUGGESTION="con_test_conf_oracle_invalidconfig_exception_01089_suggestion";	
	
	/**
	 * This aggregate 01045 pair is separate from the test-configuration 01045 pair above, and its
	 * values differ only in "aggregate" versus "test_conf".
	 */
	String CON_AGGREGATE_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_ERROR="con_aggregate_oracle_insufficientPermission_exception_01045_error";
	
	String CON_AGGREGATE_ORACLE_INSUFFICIENTPERMISSION_EXCEPTION_01045_SUGGESTION="con_aggregate_oracle_insufficientPermission_exception_01045_suggestion";
	
	/**
	 * These three keys close the Oracle section without pairs. The JDBC key has no "oracle" in its
	 * value.
	 */
	String CON_ORACLE_EXCEPTION_DEFAULT_ERROR="con_oracle_exception_default_error";
	
	String CON_JDBC_CONNECTION_FAILURE_ERROR="con_jdbc_connection_failure_error";
	
	String ORA_MSG_WITH_SUGGESTION="ora_msg_with_suggestion";
	
	/**
	 * The keystore key carries no connector name in its value.
	 */
	String  KEYSTORE_FILE_PATH_NOT_ENTERED = "keystore_file_path_not_entered";
	/****************************************************MSSQL connector messages************************************/
    String  	TEST_CONF_MSSQL_INVALIDCONFIG_CLASSNOTFOUNDEXCEPTION_SUGGESTION = "test_conf_mssql_invalidconfig_ClassNotFoundException_suggestion";
	
    String  	TEST_CONF_MSSQL_INVALIDCONFIG_CLASSNOTFOUNDEXCEPTION_ERROR = "test_conf_mssql_invalidconfig_ClassNotFoundException_error";
    
    /**
     * The "0_08001" part is kept whole as text, and the next pair differs from it only in "08S01",
     * with a capital S.
     */
    String  	TEST_CONF_MSSQL_INVALIDCONFIG_0_08001_ERROR = "test_conf_mssql_invalidconfig_0_08001_error";
    
	String  	TEST_CONF_MSSQL_INVALIDCONFIG_0_08001_SUGGESTION = "test_conf_mssql_invalidconfig_0_08001_suggestion";
	
    String  	TEST_CONF_MSSQL_INVALIDCONFIG_0_08S01_ERROR = "test_conf_mssql_invalidconfig_0_08S01_error";
	
	String  	TEST_CONF_MSSQL_INVALIDCONFIG_0_08S01_SUGGESTION = "test_conf_mssql_invalidconfig_0_08S01_suggestion";
	
    /**
     * These two numbered pairs carry "_S0001" with a capital S. Exact comparison depends on that
     * casing.
     */
    String  	TEST_CONF_MSSQL_INVALIDCONFIG_18470_S0001_ERROR = "test_conf_mssql_invalidconfig_18470_S0001_error";
	
	String  	TEST_CONF_MSSQL_INVALIDCONFIG_18470_S0001_SUGGESTION = "test_conf_mssql_invalidconfig_18470_S0001_suggestion";
	
    String  	TEST_CONF_MSSQL_INVALIDCONFIG_18456_S0001_ERROR = "test_conf_mssql_invalidconfig_18456_S0001_error";
	
	String  	TEST_CONF_MSSQL_INVALIDCONFIG_18456_S0001_SUGGESTION = "test_conf_mssql_invalidconfig_18456_S0001_suggestion";
	
	/**
	 * The database-list, permission and input pairs do not use "invalidconfig" in their values.
	 */
	String  	TEST_CONF_MSSQL_INVALID_DB_LIST_SUGGESTION = "test_conf_mssql_invalid_db_list_suggestion";
	
	String  	TEST_CONF_MSSQL_INVALID_DB_LIST_ERROR = "test_conf_mssql_invalid_db_list_error";
	
	String  	TEST_CONF_MSSQL_INSUFFICIENT_DB_PERM_ERROR = "test_conf_mssql_insufficient_db_perm_error";
	
	String  	TEST_CONF_MSSQL_INSUFFICIENT_DB_PERM_SUGGESTION = "test_conf_mssql_insufficient_db_perm_suggestion";
	
    String  	TEST_CONF_MSSQL_INVALID_DB_INPUT_ERROR = "test_conf_mssql_invalid_db_input_error";
	
	String  	TEST_CONF_MSSQL_INVALID_DB_INPUT_SUGGESTION = "test_conf_mssql_invalid_db_input_suggestion";
	
	/**
	 * These values write "MSSQL" in capitals after "con_", so a lower-case "con_mssql_" prefix
	 * test does not match them.
	 */
	String	 CON_MSSQL_CREATE_USER_WITH_INVALID_SERVER = "con_MSSQL_create_user_with_invalid_server";
	
	String	 CON_MSSQL_CREATE_USER_WITH_INVALID_TYPE = "con_MSSQL_create_user_with_invalid_type";
	
	String	 CON_MSSQL_CREATE_USER_WITH_EMPTY_NAME = "con_MSSQL_create_user_with_empty_name";
	
	/**
	 * The user and login without-delimiter keys differ only in "user" versus "login". The group
	 * variant below uses "group".
	 */
	String	 CON_MSSQL_CREATE_USER_WITHOUT_DELIMITER = "con_MSSQL_create_user_without_delimiter";
	
	String	 CON_MSSQL_CREATE_USER_WITHOUT_TYPE = "con_MSSQL_create_user_without_type";
	
	String	 CON_MSSQL_CREATE_LOGIN_WITHOUT_DELIMITER = "con_MSSQL_create_login_without_delimiter";
	
	String	 CON_MSSQL_CREATE_GROUP_WITH_INVALID_DATA = "con_MSSQL_create_group_with_invalid_data";
	
	String	 CON_MSSQL_CREATE_GROUP_WITHOUT_DELIMITER = "con_MSSQL_create_group_without_delimiter";
	
	String	 CON_MSSQL_CREATE_SERVER_ROLE = "con_MSSQL_create_server_role";
	
	String	 CON_MSSQL_NO_ACCESS_ON_DATABASES = "con_MSSQL_no_access_on_databases";
	
    String	 CON_MSSQL_CREATE_DBUSER_FAILURE = "con_MSSQL_create_dbuser_failure";
    
    /**
     * This default-error value is all lower case, unlike the "con_MSSQL_" keys around it.
     */
    String	 MSSQL_DEFAULT_ERROR = "mssql_default_error";
    
    /**
     * The delete failure key here and the success key at the end of the block share
     * "con_MSSQL_delete_database_user_" and differ only in the last word.
     */
    String	 CON_MSSQL_DELETE_DATABASE_USER_FAILURE = "con_MSSQL_delete_database_user_failure";
	
    /**
     * The test-connection value has the same "_test_connection_exception_message" tail as the
     * Sybase key above and differs in its leading word.
     */
    String MSSQL_TEST_CONNECTION_EXCEPTION_MESSAGE = "mssql_test_connection_exception_message";
    
    String  	CON_MSSQL_DELETE_DATABASE_USER_SUCCESS = "con_MSSQL_delete_database_user_success";
    
    /**********************************************JWT messages**********************************************/
	
	String JWT_ERR_PRIVATE_KEY_PARSING = "jwt_err_private_key_parsing";
	
	String JWT_ERR_PRIVATE_KEY_OR_PASSWORD_EMPTY = "jwt_err_private_key_or_password_empty";
	
	/**
	 * The client-id and client-secret keys here are separate from the generic
	 * ERROR_CLIENT_ID_EMPTY and ERROR_CLIENT_SECRET_EMPTY above, whose values begin with "error_".
	 */
	String JWT_ERR_CLIENT_ID_EMPTY = "jwt_err_client_id_empty";
	
	String JWT_ERR_CLIENT_SECRET_EMPTY = "jwt_err_client_secret_empty";
	
	/**
	 * Four empty-field keys follow, for issuer, subject, audience and token URL, each ending in
	 * "_empty".
	 */
	String JWT_ERR_ISSUER_EMPTY = "jwt_err_issuer_empty";
	
	String JWT_ERR_SUBJECT_EMPTY = "jwt_err_subject_empty";
	
	String JWT_ERR_AUDIENCE_EMPTY = "jwt_err_audience_empty";
	
	String JWT_ERR_TOKEN_URL_EMPTY = "jwt_err_token_url_empty";
	
	/******************************************Delta aggregation partition warnings*************************************/
	String TASK_RESULT_WARN_DELTA_NOT_SUPPORTED_FOR_PARTITION = "task_result_warn_delta_not_supported_for_partition";
	String TASK_RESULT_WARN_AD_DELTA_PARTITION_NOT_SUPPORTED_SINGLE_DOMAIN = "task_result_warn_ad_delta_partition_not_supported_single_domain";
	String TASK_RESULT_WARN_AD_DELTA_PARTITION_NOT_SUPPORTED_WITHOUT_CACHE = "task_result_warn_ad_delta_partition_not_supported_without_cache";

    /******************************************NIDM authentication messages*************************************/
    String NIDM_AUTH_FAILURE_INVALID_APPL = "nidm_auth_failure_invalid_appl";

    String NIDM_AUTH_FAILURE_INVALID_URL="nidm_auth_failure_invalid_url";

    String NIDM_AUTH_FAILURE_INVALID_IP="nidm_auth_failure_invalid_ip";

    String NIDM_AUTH_FAILURE_INVALID_PORT="nidm_auth_failure_invalid_port";

    String NIDM_AUTH_FAILURE_INVALID_PROTOCOL="nidm_auth_failure_invalid_protocol";

    /**
     * This username-password key is the only NIDM value with two credential words in its tail.
     */
    String NIDM_AUTH_FAILURE_INVALID_USERNAME_PASSWORD="nidm_auth_failure_invalid_username_password";
    
    /*********************************************Generic keys**************************************************/

	String PASSTHROUGH_ACCOUNT_DISABLED="passthrough_account_disabled";

}
