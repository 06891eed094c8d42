/*
 * Defines a connector that forwards every data operation (object lookup, plain and partitioned
 * iteration, configuration test, provisioning and authentication) to another connector, fetched
 * again on each call through the inherited getRealConnector with a fixed class-name string. The
 * work it does itself is metadata: the default user and role schemas, the default configuration
 * attributes and the supported feature list. The user schema is built from the shared static
 * AttributeMapper, whose native-to-display name map is filled once when the class loads. The long
 * run of public string constants gives shared names for configuration keys, native fields, display
 * attributes and remote function parameters.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class SAPConnector extends AbstractConnector {

	private static Log _log = LogFactory.getLog(SAPConnector.class);

	/**
	 * One shared instance, built during class initialization, so its map is already filled when
	 * getDefaultSchemas first reads display names from it.
	 */
	public static final AttributeMapper ATTRIBUTE_MAPPER = new AttributeMapper();

	/**
	 * Fully qualified class name handed to the inherited lookup in getRealConnector(). Because it
	 * is a plain string, renaming that class will not update this value and the compiler will not
	 * report the mismatch.
	 */
	private static final String CONNECTOR_INTERNAL = "branobex.connector.SAPInternalConnector";
	/**
	 * Returned as-is by getConnectorType.
	 */
	public static final String CONNECTOR_TYPE = "SAP Connector";

	public static final String CONFIG_SYSNR = "systemID";

	public static final String CONFIG_TRACE_ON = "trace";

	public static final String CONFIG_CLIENT = "clientNumber";

	public static final String CONFIG_LANG = "clientLanguage";

	public static final String CONFIG_USE_TCODE_TABLE = "useTcodeTable";

	public static final String CONFIG_ROUTER = "router";

	/**
	 * This key and CONFIG_SNC_MODE are dotted property-style names, unlike the camelCase keys
	 * around them, so they must be matched exactly as written.
	 */
	public static final String CONFIG_X509CERT = "jco.client.x509cert";

	public static final String CONFIG_SNC_MODE = "jco.client.snc_mode";

	/**
	 * Not final, unlike its neighbours. getDefaultAttributes reads it on every call as the default
	 * for CONFIG_SNC_MODE, so reassigning it changes the default offered from then on.
	 */
	public static String SNC_MODE_OFF = "0";

	public static final String CONFIG_ROLE_DISABLE_RANGES_PARAMETER = "disableRangesParameterForRoles";

	public static final String CONFIG_IS_CUA_SYSTEM = "IsCUASystem";

	public static final String CONFIG_IS_UNLOCK_CHG_PWD = "unlockOnChangePassword";

	public static final String CONFIG_DESCRIPTION_LANGUAGE = "descriptionLanguage";

	public static final String CONFIG_LIC_DATA = "skipLicenseData";

	public static final String OP_PARTITION = "partition";

	/**
	 * The plural and singular keys differ only by the trailing "s", so a misspelling silently
	 * selects the other key.
	 */
	public static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";

	public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";

	public static final String CONFIG_PARTITION_MODE = "partitionMode";

	public static final String CONFIG_PRODUCTIVE_PWD_VALUE = "productivePasswordValue";

	public static final String CONFIG_SKIP_INACTIVE_ROLES = "skipInactiveRoles"; // parameter to skip inactive
																					// roles

	public static final String TRUE = "true";

	public static final String FALSE = "false";

	public static final String PREEXPIRE = "preExpire";

	/**
	 * Has the same text as COMPOSITE_ROLE_TYPE and COMPOSITE_PROFILE_TYPE, so a comparison against
	 * any one of them matches all three.
	 */
	public static final String COMPOSITE_PROFILES = "Composite";

	/**
	 * Name of a remote table-read function. The constants down to DATA name its import parameter,
	 * tables and fields as plain strings.
	 */
	public static final String RFC_READ_TABLE = "RFC_READ_TABLE";

	public static final String QUERY_TABLE = "QUERY_TABLE";

	public static final String FIELDS = "FIELDS";

	public static final String FIELDNAME = "FIELDNAME";

	/**
	 * The returned data column is read under this short field name, not under the DATA table name.
	 */
	public static final String RFC_READ_TABLE_DATA_RETURN = "WA";

	public static final String OPTIONS = "OPTIONS";

	public static final String TEXT = "TEXT";

	public static final String DATA = "DATA";

	public static final String INCLAUSE = "IN";

	public static final String CONFIG_LOADBALANCE_MODE = "loadBalancerMode";

	/**
	 * Same text as ATTR_LANGU, so this constant also matches the AttributeMapper key mapped to
	 * "Logon Language".
	 */
	public static final String LANGU = "LANGU";

	// Begin of User Attributes
	public static final String ATTR_ALIAS = "USERALIAS";

	/**
	 * Maps to "Alias" just like ATTR_ALIAS. Two native fields therefore share a single display
	 * name, and getDefaultSchemas declares that name only once.
	 */
	public static final String ATTR_BAPIALIAS = "BAPIALIAS";

	public static final String ATTR_ADDR_NO = "ADDR_NO";

	public static final String ATTR_ADR_NOTES = "ADR_NOTES";

	public static final String ATTR_BIRTH_NAME = "BIRTH_NAME";

	public static final String ATTR_BUILDING = "BUILDING";

	/**
	 * The _P variants (BUILDING_P, FLOOR_P, ROOM_NO_P) get the plain display names, while the
	 * unsuffixed fields get a " 2" suffix in AttributeMapper.
	 */
	public static final String ATTR_BUILDING_P = "BUILDING_P";

	public static final String ATTR_BUILD_LONG = "BUILD_LONG";

	public static final String ATTR_CHCKSTATUS = "CHCKSTATUS";

	public static final String ATTR_CITY = "CITY";

	public static final String ATTR_CITY_NO = "CITY_NO";

	public static final String ATTR_COMPANY = "COMPANY";

	public static final String ATTR_COMM_TYPE = "COMM_TYPE";

	public static final String ATTR_COUNTRY = "COUNTRY";

	public static final String ATTR_COUNTRYISO = "COUNTRYISO";

	public static final String ATTR_C_O_NAME = "C_O_NAME";

	public static final String ATTR_DELIV_DIS = "DELIV_DIS";

	public static final String ATTR_DEPARTMENT = "DEPARTMENT";

	public static final String ATTR_DISTRCT_NO = "DISTRCT_NO";

	public static final String ATTR_DISTRICT = "DISTRICT";

	public static final String ATTR_DONT_USE_P = "DONT_USE_P";

	public static final String ATTR_DONT_USE_S = "DONT_USE_S";

	public static final String ATTR_E_MAIL = "E_MAIL";

	public static final String ATTR_FAX_EXTENS = "FAX_EXTENS";

	public static final String ATTR_FAX_NUMBER = "FAX_NUMBER";

	public static final String ATTR_FIRSTNAME = "FIRSTNAME";

	public static final String ATTR_FLOOR = "FLOOR";

	public static final String ATTR_FLOOR_P = "FLOOR_P";

	public static final String ATTR_FULLNAME = "FULLNAME";

	public static final String ATTR_FULLNAME_X = "FULLNAME_X";

	public static final String ATTR_FUNCTION = "FUNCTION";

	public static final String ATTR_HOMECITYNO = "HOMECITYNO";

	public static final String ATTR_HOME_CITY = "HOME_CITY";

	public static final String ATTR_HOUSE_NO = "HOUSE_NO";

	public static final String ATTR_HOUSE_NO2 = "HOUSE_NO2";

	public static final String ATTR_HOUSE_NO3 = "HOUSE_NO3";

	public static final String ATTR_INHOUSE_ML = "INHOUSE_ML";

	public static final String ATTR_INITIALS = "INITIALS";

	public static final String ATTR_INITS_SIG = "INITS_SIG";

	public static final String ATTR_LANGU = "LANGU";

	public static final String ATTR_LANGUCPISO = "LANGUCPISO";

	public static final String ATTR_LANGUP_ISO = "LANGUP_ISO";

	public static final String ATTR_LANGU_CR_P = "LANGU_CR_P";

	public static final String ATTR_LANGU_ISO = "LANGU_ISO";

	public static final String ATTR_LANGU_P = "LANGU_P";

	public static final String ATTR_LASTNAME = "LASTNAME";

	public static final String ATTR_LOCATION = "LOCATION";

	public static final String ATTR_MIDDLENAME = "MIDDLENAME";

	public static final String ATTR_NAMCOUNTRY = "NAMCOUNTRY";

	public static final String ATTR_NAME = "NAME";

	public static final String ATTR_NAMEFORMAT = "NAMEFORMAT";

	public static final String ATTR_NAME_2 = "NAME_2";

	public static final String ATTR_NAME_3 = "NAME_3";

	public static final String ATTR_NAME_4 = "NAME_4";

	public static final String ATTR_NICKNAME = "NICKNAME";

	public static final String ATTR_PBOXCIT_NO = "PBOXCIT_NO";

	public static final String ATTR_PCODE1_EXT = "PCODE1_EXT";

	public static final String ATTR_PCODE2_EXT = "PCODE2_EXT";

	public static final String ATTR_PCODE3_EXT = "PCODE3_EXT";

	public static final String ATTR_PERS_NO = "PERS_NO";

	public static final String ATTR_POBOX_CTRY = "POBOX_CTRY";

	public static final String ATTR_POSTL_COD1 = "POSTL_COD1";

	public static final String ATTR_POSTL_COD2 = "POSTL_COD2";

	public static final String ATTR_POSTL_COD3 = "POSTL_COD3";

	public static final String ATTR_PO_BOX = "PO_BOX";

	public static final String ATTR_PO_BOX_CIT = "PO_BOX_CIT";

	public static final String ATTR_PO_BOX_REG = "PO_BOX_REG";

	public static final String ATTR_PO_CTRYISO = "PO_CTRYISO";

	public static final String ATTR_PO_W_O_NO = "PO_W_O_NO";

	public static final String ATTR_PREFIX1 = "PREFIX1";

	public static final String ATTR_PREFIX2 = "PREFIX2";

	public static final String ATTR_REGIOGROUP = "REGIOGROUP";

	public static final String ATTR_REGION = "REGION";

	public static final String ATTR_ROOM_NO = "ROOM_NO";

	public static final String ATTR_ROOM_NO_P = "ROOM_NO_P";

	public static final String ATTR_SECONDNAME = "SECONDNAME";

	public static final String ATTR_SORT1 = "SORT1";

	public static final String ATTR_SORT1_P = "SORT1_P";

	public static final String ATTR_SORT2 = "SORT2";

	public static final String ATTR_SORT2_P = "SORT2_P";

	public static final String ATTR_STREET = "STREET";

	public static final String ATTR_STREET_NO = "STREET_NO";

	public static final String ATTR_STR_ABBR = "STR_ABBR";

	public static final String ATTR_STR_SUPPL1 = "STR_SUPPL1";

	public static final String ATTR_STR_SUPPL2 = "STR_SUPPL2";

	public static final String ATTR_STR_SUPPL3 = "STR_SUPPL3";

	public static final String ATTR_TAXJURCODE = "TAXJURCODE";

	public static final String ATTR_TEL1_EXT = "TEL1_EXT";

	public static final String ATTR_TEL1_NUMBR = "TEL1_NUMBR";

	public static final String ATTR_TIME_ZONE = "TIME_ZONE";

	public static final String ATTR_TITLE = "TITLE";

	public static final String ATTR_TITLE_ACA1 = "TITLE_ACA1";

	public static final String ATTR_TITLE_ACA2 = "TITLE_ACA2";

	public static final String ATTR_TITLE_P = "TITLE_P";

	public static final String ATTR_TITLE_SPPL = "TITLE_SPPL";

	public static final String ATTR_TRANSPZONE = "TRANSPZONE";

	public static final String ATTR_USERNAME = "USERNAME";

	/**
	 * Unlike most constants here, the native names of this field and the two validity dates do not
	 * match the constant names, so search by value when tracing them.
	 */
	public static final String ATTR_USER_TYPE = "USTYP";

	public static final String ATTR_USER_VALID_FROM = "GLTGV";

	public static final String ATTR_USER_VALID_TO = "GLTGB";

	/**
	 * Contains spaces and is not an AttributeMapper key, so getDisplayName would return it
	 * unchanged.
	 */
	public static final String ATTR_LIC_USER_TYPE = "Contractual User Type ID";

	/**
	 * The constants from here to ATTR_CHILD_ROLES are already display-style names and have no
	 * entries in AttributeMapper. getDefaultSchemas writes the same texts as literals ("Roles",
	 * "Profiles", "User Groups", "Name", "Type", "Description", "Subsystem", "Child Roles"), so
	 * editing a constant here does not rename a schema attribute.
	 */
	public static final String ATTR_ROLES = "Roles";

	/**
	 * Lower-case, unlike the other display-style names, so it cannot be swapped for
	 * ATTR_USER_GROUPS.
	 */
	public static final String ATTR_GROUPS = "groups";

	public static final String ATTR_PROFILES = "Profiles";

	public static final String ATTR_PROFILE_ID = "ID";

	/**
	 * ATTR_ROLE_NAME and ATTR_PROFILE_NAME share the value "Name", which is also the identity and
	 * display attribute of the group schema.
	 */
	public static final String ATTR_ROLE_NAME = "Name";

	public static final String ATTR_PROFILE_NAME = "Name";

	public static final String ATTR_TYPE = "Type";

	public static final String ATTR_USER_GROUPS = "User Groups";

	public static final String ATTR_DESCRIPTION = "Description";

	public static final String ATTR_SUBSYSTEM = "Subsystem";

	public static final String ATTR_TCODE = "TCodes";

	public static final String ATTR_CHILD_PROFILES = "Child Profiles";

	public static final String ATTR_GENERATED_PROFILE = "Generated Profile";

	public static final String ATTR_CHILD_ROLES = "Child Roles";

	public static final String START_DATE = "startDate";

	public static final String END_DATE = "endDate";

	public static final String ATTR_INDIRECT_PERMISSIONS = "indirectPermissions";

	// Begin of Role Attributes

	public static final String ATTR_ROLE_TYPE = "Type";

	public static final String ATTR_LONG_DESCRIPTION = "Long Description";

	public static final String ATT_PARAMETERS = "Parameters";

	/**
	 * Same text as the "LocalProfiles" attribute that getDefaultSchemas declares as multi-valued
	 * on the user schema.
	 */
	public static final String ATTR_LOCAL_PROFILES = "LocalProfiles";

	public static final String ATTR_LOCAL_ROLES = "LocalRoles";

	/**
	 * Although it sits among the role attributes, it is also an AttributeMapper key mapped to
	 * "Systems", so it enters the user schema as a single-valued string.
	 */
	public static final String ATTR_SYSTEMS = "Systems";

	public static final String ATTR_ROLE_DETAILS = "Role Details";

	// End Role Attributes

	// All profiles : "S" identifies a single profile

	public static final String SAP_SINGLE_PROFILES = "S";

	// Key identifying composite profiles

	public static final String SAP_COMPOSITE_PROFILES = "C";

	// Key identifying generated profiles
	public static final String SAP_GENERATED_PROFILES = "G";

	// Single role

	public static final String SINGLE_ROLE_TYPE = "Single";

	// Composite Role

	public static final String COMPOSITE_ROLE_TYPE = "Composite";

	// Single Profile

	public static final String SINGLE_PROFILE_TYPE = "Single";

	// Composite Profile

	public static final String COMPOSITE_PROFILE_TYPE = "Composite";

	// Generated Profile

	public static final String GENERATED_PROFILE_TYPE = "Generated";

	// All Single Profiles will start with this "SINGLE#" to differentiate from
	// S_ROLES

	public static final String SINGLE_PROFILE_DIFFERENTIATOR = "SINGLE#";

	// Column delimiter for SAP table data

	public static final String SAP_TABLE_COLUMN_DELIMITER = "#";

	/**
	 * More native fields, each of which has an AttributeMapper entry and therefore appears in the
	 * user schema under its display name.
	 */
	public static final String ATTR_DELI_SERV_TYPE = "DELI_SERV_TYPE";

	public static final String ATTR_DELI_SERV_NUMBER = "DELI_SERV_NUMBER";

	public static final String ATTR_PO_BOX_LOBBY = "PO_BOX_LOBBY";

	public static final String ATTR_ACCNT = "ACCNT";

	public static final String ATTR_CLASS = "CLASS";

	public static final String ATTR_CODVN = "CODVN";

	public static final String ATTR_LTIME = "LTIME";

	public static final String ATTR_TZONE = "TZONE";

	public static final String ATTR_BAPIPWD = "BAPIPWD";

	public static final String ATTR_PNAME = "PNAME";

	public static final String ATTR_GUIFLAG = "GUIFLAG";

	public static final String ATTR_CATTKENNZ = "CATTKENNZ";

	public static final String ATTR_DATFM = "DATFM";

	public static final String ATTR_DCPFM = "DCPFM";

	public static final String ATTR_KOSTL = "KOSTL";

	public static final String ATTR_SPDA = "SPDA";

	public static final String ATTR_SPDB = "SPDB";

	public static final String ATTR_SPLD = "SPLD";

	public static final String ATTR_SPLG = "SPLG";

	public static final String ATTR_START_MENU = "START_MENU";

	public static final String ATTR_TIMEFM = "TIMEFM";

	public static final String ATTR_REF_USER = "REF_USER";

	public static final String ATTR_TRDAT = "TRDAT";

	public static final String ATTR_SELF_REGISTER = "SELF_REGISTER";

	public static final String ATTR_PRODUCTIVE_PWD = "PRODUCTIVE_PWD";

	/**
	 * Display names for list-shaped data, with no AttributeMapper entries, so none of these is
	 * added to the default user schema.
	 */
	public static final String ATT_ADDCOMREM = "Remote Communication List";

	public static final String ATT_ADDFAX = "Fax List";

	public static final String ATT_ADDPAG = "Pager SMS List";

	public static final String ATT_ADDPRT = "Printer List";

	public static final String ATT_ADDRFC = "Remote Function Call List";

	public static final String ATT_ADDRML = "Remote Mail List";

	public static final String ATT_ADDSMTP = "E-Mail List";

	public static final String ATT_ADDSSF = "Secure Store and Forward List";

	public static final String ATT_ADDTEL = "Telephone List";

	public static final String ATT_ADDTLX = "Telex List";

	public static final String ATT_ADDTTX = "Teletex List";

	public static final String ATT_ADDURI = "URL Homepage List";

	public static final String ATT_ADDX400 = "X.400 List";

	// errCode for a user that does not exist

	public static final String STR_USER_DOES_NOT_EXIST = "124";

	// errCode for multiple client

	public static final String LIC_MULTIPLE_CLIENT_ERRORCODE = "261";

	// errCode for user type substitution

	public static final String LIC_SUSTITUTE_ERRORCODE1 = "256";

	/**
	 * A second code for the same case as LIC_SUSTITUTE_ERRORCODE1. Both values have to be checked.
	 */
	public static final String LIC_SUSTITUTE_ERRORCODE2 = "258";

	public static final String BV_APPLICATION_CLASS = "BV";

	// Option to fetch the deltaAggregation mode

	public static final String OPTIONS_DELTA_AGGREGATION = "deltaAggregation";

	// Options for storing the last aggregated date and time

	public static final String CONFIG_LAST_AGGR_DATE = "lastAggregationDate";

	public static final String CONFIG_LAST_AGGR_TIME = "lastAggregationTime";

	// BAPI for delta aggregation

	public static final String DELTA_AGGR_BAPI = "/SAILPOIN/USR_CHANGE_DOC_USERS";

	// BAPI for delta role aggregation

	public static final String DELTA_AGGR_ROLES_BAPI = "/SAILPOIN/USR_CHANGE_DOC_ROLES";

	/**
	 * Name of a remote function, kept apart from the configurable filter and attribute function
	 * keys below.
	 */
	public static final String BAPI_MSS_GET_SY_DATE_TIME = "MSS_GET_SY_DATE_TIME";

	/**
	 * Two wording variants of the same message fragment. Matching either one needs both constants.
	 */
	public static final String STR_ENTRY_IS_IGNORED = "entry is ignored";

	public static final String STR_ENTRY_IGNORED = "entry ignored";

	// Aggregation filter BAPI

	public static final String AGG_FILTER_BAPI = "aggregateFilterBAPI";

	// Constant for tracking the aggregation mode

	public static final String AGG_MODE = "AGGREGATION_MODE";

	/**
	 * Keys for an employee status and two offsets, kept with the aggregation filter settings.
	 */
	public static final String EMP_STATUS = "EMPLOYEE_STATUS";

	public static final String FUTURE_HIRE_OFFSET = "FUTURE_HIRE_OFFSET";

	public static final String INACTIVE_OFFSET = "INACTIVE_OFFSET";

	// Custom parameter for the aggregation filter BAPI

	public static final String CUST_ATTR_AGG_FILTER_BAPI = "customParameterForAggregationFilterBAPI";

	// Constant for employee status

	public static final String EMP_STATUS_ACTIVE = "ACTIVE";

	// Constants for aggregation mode

	public static final String AGG_MODE_FULL = "FULL";

	/**
	 * Paired with AGG_MODE_FULL as the two values tracked under AGG_MODE.
	 */
	public static final String AGG_MODE_DELTA = "DELTA";

	/**
	 * These three end in an underscore, unlike the other keys in this class.
	 */
	public static final String MANDATORY_INPUT_PARAMS = "mandatoryInputParams_";

	public static final String METADATA = "metadata_";

	public static final String ADDITIONAL_INPUT_PARAMS = "additionalInputParams_";

	public static final String BAPI_NAME = "bapiName";

	public static final String DESTINATION = "destination";

	public static final String STRUCTURE_NAME = "structureName";

	public static final String TABLE_NAME = "tableName";

	// String to denote the field name containing the additional attributes

	public static final String BAPI_ADD_ATTR = "BAPIAdditionalAttributes";

	// Structure and table names of the filter BAPI

	public static final String FILTER_BAPI_STRUCT_NAME = "AGGREGATION_FILTER";

	public static final String FILTER_BAPI_TABLE_NAME = "AGGREGATION_FILTERED_LIST";

	public static final String BLANK_VALUE = "-1";

	public static final String MESSAGE = "MESSAGE";

	public static final String TYPE = "TYPE";

	public static final String RETURN_TABLE = "RETURN";

	/**
	 * One-letter message type codes. SUCCESS shares "S" with SAP_SINGLE_PROFILES, so a bare "S"
	 * can mean either, depending on the field it was read from.
	 */
	public static final String ERROR = "E";

	public static final String WARN = "W";

	public static final String SUCCESS = "S";

	public static final String INFO = "I";

	// The following constants are used for storing the begin and end dates of the
	// employee

	public static final String BEGDA = "BEGDA";

	/**
	 * Kept next to BEGDA as the closing date of the same employment period.
	 */
	public static final String ENDDA = "ENDDA";

	public static final String STAT2 = "STAT2";

	public static final String PERNR = "PERNR";

	// Additional Attribute pulling BAPI

	public static final String ADDITIONAL_ATTR_BAPI = "additionalAttrBAPI";

	// Structure name of the additional attribute BAPI

	public static final String ATTRIBUTES_BAPI_STRUCT_NAME = "EMPLOYEE_DETAILS";

	// Constant for additional attribute fetching BAPI

	public static final String CUST_ADDITIONAL_ATTR_BAPI = "customParameterForAdditionalAttrBAPI";

	/**
	 * Pairs with ATTRIBUTES_BAPI_STRUCT_NAME the way FILTER_BAPI_TABLE_NAME pairs with
	 * FILTER_BAPI_STRUCT_NAME.
	 */
	public static final String ATTRIBUTES_BAPI_TABLE_NAME = "ADDITIONAL_ATTRIBUTE_LIST";

	public static final String SCHEMA = "schema";

	public static final String RESOURCEOBJECT = "ResourceObject";

	/**
	 * A dot, distinct from the "#" column delimiter SAP_TABLE_COLUMN_DELIMITER used for table
	 * rows.
	 */
	public static final String DELIMITER = ".";

	/**
	 * A date string made entirely of zeros, in year-month-day layout.
	 */
	public static final String EMPTY_DATE = "0000-00-00";

	public static final String EXCEPTION_TO_IGNORE = "exceptionsToIgnore";

	/**
	 * Passes the application straight to AbstractConnector and does no setup of its own.
	 */
	public SAPConnector(Application app) {

		super(app);

	}

	public String getConnectorType() {

		return CONNECTOR_TYPE;

	}

	/**
	 * Builds two schemas on every call. The "account" schema holds one single-valued string
	 * attribute per distinct AttributeMapper display name, plus Roles and three multi-valued
	 * lists. The "group" schema, named "Role", is keyed by "Name". Because a fresh list is
	 * returned each time, callers may change it without affecting later calls.
	 */
	public List<Schema> getDefaultSchemas() {

		List<Schema> schemaList = new ArrayList<>();

		Schema userSchema = new Schema("account", "User");

		// getDisplayName("USERNAME") looks up the USERNAME key and returns "User Name", so the
		// account identity uses the display name, not the native field name.
		userSchema.setIdentityAttribute(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"));

		userSchema.setDisplayAttribute(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"));

		// The list is sorted and keeps duplicates. For example, "Alias" appears twice (from
		// USERALIAS and BAPIALIAS), and so does "Productive Password".
		List<String> displayNames = ATTRIBUTE_MAPPER.getDisplayNames();

		// Starts as null so the first name is always kept, because name.equals(null) is false.
		String previousName = null;

		for (String name : displayNames) {

			// Equal display names are adjacent in the sorted list, so each is declared once.
			if (name.equals(previousName)) {

				continue;

			}

			// Only the last kept name is remembered, so this de-duplication depends on the list
			// being sorted.
			previousName = name;

			// For example, the sorted run "Alias", "Alias", "Birth Name" declares "Alias" once and
			// then "Birth Name".
			userSchema.addAttributeDefinition(name, "string");

		}

		// Roles is declared separately from the mapped names and is the only user attribute marked
		// as multi-valued, group and entitlement together.
		AttributeDefinition roledef = new AttributeDefinition("Roles", "string");

		roledef.setMulti(true);

		roledef.setGroup(true);

		roledef.setEntitlement(true);

		userSchema.addAttributeDefinition(roledef);

		// Profiles, LocalProfiles and User Groups are multi-valued strings that carry none of the
		// group or entitlement flags set on Roles.
		userSchema.addMultiValuedAttributeDefinition("Profiles", "string", "");

		userSchema.addMultiValuedAttributeDefinition("LocalProfiles", "string", "");

		userSchema.addMultiValuedAttributeDefinition("User Groups", "string", "");

		schemaList.add(userSchema);

		// The role schema is filled by hand and does not use AttributeMapper at all.
		Schema groupSchema = new Schema("group", "Role");

		groupSchema.setIdentityAttribute("Name");

		groupSchema.setDisplayAttribute("Name");

		// Turns on permissions for the group schema only. The user schema gets no such setting
		// here.
		groupSchema.setIncludePermissions(true);

		groupSchema.addAttributeDefinition("Name", "string");

		groupSchema.addAttributeDefinition("Type", "string", "");

		groupSchema.addAttributeDefinition("Description", "string");

		groupSchema.addMultiValuedAttributeDefinition("Child Roles", "string", "");

		// Unlike Description, which is single-valued, Long Description is declared multi-valued.
		groupSchema.addMultiValuedAttributeDefinition("Long Description", "string", "");

		groupSchema.addAttributeDefinition("Subsystem", "string");

		schemaList.add(groupSchema);

		return schemaList;

	}

	/**
	 * Returns a new list of eight configuration attributes. Host, user and password use the
	 * four-argument constructor with false and no default. Client, system number, language and SNC
	 * mode use true with defaults of "001", "00", "EN" and SNC_MODE_OFF. The router uses the
	 * three-argument form.
	 */
	public List<AttributeDefinition> getDefaultAttributes() {

		List<AttributeDefinition> config = new ArrayList<>();

		config.add(new AttributeDefinition("host", "string", "SAP Server", false));

		config.add(new AttributeDefinition("user", "string", "SAP Administrator", false));

		config.add(new AttributeDefinition("password", "secret", "Password for SAP Administrator", false));

		config.add(new AttributeDefinition(CONFIG_CLIENT, "string", "Client Number", true, "001"));

		// The stored key is "systemID" even though the label says System Number, so configuration
		// must use that key.
		config.add(new AttributeDefinition(CONFIG_SYSNR, "string", "System Number", true, "00"));

		config.add(new AttributeDefinition(CONFIG_LANG, "string", "Client Language", true, "EN"));

		config.add(new AttributeDefinition(CONFIG_ROUTER, "string", "SAP ROUTER"));

		// The default value is read from the mutable SNC_MODE_OFF field at call time.
		config.add(new AttributeDefinition(CONFIG_SNC_MODE, "string", "SAP SNC setting is disabled", true,
				SNC_MODE_OFF));

		return config;

	}

	/**
	 * No field keeps the result, so every public operation below resolves the internal connector
	 * again through the inherited lookup.
	 */
	private Connector getRealConnector()

			throws ConnectorException {

		return getRealConnector(CONNECTOR_INTERNAL);

	}

	/**
	 * Builds a new list of seven features on each call, so callers may edit it without touching
	 * later results.
	 */
	public List<Application.Feature> getSupportedFeatures() {

		List<Application.Feature> features = new ArrayList<>();

		features.add(Application.Feature.DIRECT_PERMISSIONS);

		features.add(Application.Feature.ENABLE);

		features.add(Application.Feature.MANAGER_LOOKUP);

		features.add(Application.Feature.PASSWORD);

		features.add(Application.Feature.PROVISIONING);

		features.add(Application.Feature.UNLOCK);

		features.add(Application.Feature.AUTHENTICATE);

		return features;

	}

	/**
	 * Forwards the call unchanged. Any exception from the lookup or from the internal connector
	 * reaches the caller as is.
	 */
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)

			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

		return getRealConnector().getObject(objectType, identity, options);

	}

	/**
	 * Returns the internal connector's iterator directly, so the caller owns it and is responsible
	 * for closing it.
	 */
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,

			Map<String, Object> options)

			throws ConnectorException {

		return getRealConnector().iterateObjects(objectType, filter, options);

	}

	/**
	 * The suggested count and the filter are forwarded untouched. This class does not compute the
	 * partitions itself.
	 */
	public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,

			Map<String, Object> ops) throws ConnectorException {

		return getRealConnector().getIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);

	}

	/**
	 * Resolves the internal connector separately from the getIteratorPartitions call that produced
	 * the partition.
	 */
	public CloseableIterator<ResourceObject> iterateObjects(Partition partition)

			throws ConnectorException {

		return getRealConnector().iterateObjects(partition);

	}

	/**
	 * A failure to resolve the internal connector surfaces here as a ConnectorException, before
	 * any connection test is run.
	 */
	public void testConfiguration()

			throws ConnectionFailedException, ConnectorException {

		getRealConnector().testConfiguration();

	}

	/**
	 * The plan is passed on unchanged, and the ProvisioningResult comes entirely from the internal
	 * connector.
	 */
	public ProvisioningResult provision(ProvisioningPlan plan)

			throws ConnectorException, GeneralException {

		return getRealConnector().provision(plan);

	}

	/**
	 * Credentials are handed straight to the internal connector, and this class does no checking
	 * of its own.
	 */
	public ResourceObject authenticate(String userName, String password) throws ConnectorException,

			ObjectNotFoundException, SchemaNotDefinedException, ExpiredPasswordException,

			AuthenticationFailedException {

		return getRealConnector().authenticate(userName, password);

	}

	/**
	 * Maps native field names to display names. getDefaultSchemas uses getDisplayNames to declare
	 * user attributes and getDisplayName to pick the identity attribute.
	 */
	public static class AttributeMapper {

		/**
		 * Keyed by native name. Values may repeat across keys, and init() replaces the whole map
		 * with a new one.
		 */
		protected Map<String, String> _nativeToDisplay;

		/**
		 * Builds the map during construction, so the getters never see a null map.
		 */
		public AttributeMapper() {

			init();

		}

		/**
		 * Copies the values into a new list and sorts them in natural String order, which is
		 * case-sensitive. For example, "password" (lower case) sorts after every capitalized name.
		 * Duplicate values are kept.
		 */
		public List<String> getDisplayNames() {

			List<String> displayNames = new ArrayList<>(_nativeToDisplay.values());

			Collections.sort(displayNames);

			return displayNames;

		}

		/**
		 * Falls back to the input for names not in the map. For example, getDisplayName("Roles")
		 * returns "Roles", and a null input returns null because HashMap.get(null) finds no entry.
		 */
		public String getDisplayName(String nativeName) {

			String disName = _nativeToDisplay.get(nativeName);

			if (disName == null) {

				disName = nativeName;

			}

			return disName;

		}

		/**
		 * Calling this again discards the current map, along with anything added through the
		 * protected field, and builds a fresh one.
		 */
		public void init() {

			buildNativeToDisplay();

		}

		/**
		 * Each native name may appear only once as a key, because a repeated put would overwrite
		 * the earlier entry. Display names may repeat, and getDefaultSchemas handles that case.
		 */
		private void buildNativeToDisplay() {

			_nativeToDisplay = new HashMap<String, String>();

			_nativeToDisplay.put(ATTR_ALIAS, "Alias");

			_nativeToDisplay.put(ATTR_BAPIALIAS, "Alias");

			_nativeToDisplay.put(ATTR_ADDR_NO, "Addr Number");

			_nativeToDisplay.put(ATTR_ADR_NOTES, "Notes");

			_nativeToDisplay.put(ATTR_BIRTH_NAME, "Birth Name");

			_nativeToDisplay.put(ATTR_BUILDING, "Building 2");

			_nativeToDisplay.put(ATTR_BUILDING_P, "Building");

			_nativeToDisplay.put(ATTR_BUILD_LONG, "Building Long");

			_nativeToDisplay.put(ATTR_CHCKSTATUS, "Check Status");

			_nativeToDisplay.put(ATTR_CITY, "City");

			_nativeToDisplay.put(ATTR_CITY_NO, "City Number");

			_nativeToDisplay.put(ATTR_COMM_TYPE, "Communication type");

			_nativeToDisplay.put(ATTR_COMPANY, "Company");

			_nativeToDisplay.put(ATTR_COUNTRY, "Country");

			_nativeToDisplay.put(ATTR_COUNTRYISO, "Country ISO");

			_nativeToDisplay.put(ATTR_C_O_NAME, "Care of");

			_nativeToDisplay.put(ATTR_DELIV_DIS, "Delivery District");

			_nativeToDisplay.put(ATTR_DEPARTMENT, "Department");

			_nativeToDisplay.put(ATTR_DISTRCT_NO, "District Number");

			_nativeToDisplay.put(ATTR_DISTRICT, "District");

			_nativeToDisplay.put(ATTR_E_MAIL, "E-Mail");

			_nativeToDisplay.put(ATTR_FAX_EXTENS, "Fax Extension");

			_nativeToDisplay.put(ATTR_FAX_NUMBER, "Fax");

			_nativeToDisplay.put(ATTR_FIRSTNAME, "First name");

			_nativeToDisplay.put(ATTR_FLOOR, "Floor 2");

			_nativeToDisplay.put(ATTR_FLOOR_P, "Floor");

			_nativeToDisplay.put(ATTR_FULLNAME, "FullName");

			_nativeToDisplay.put(ATTR_FULLNAME_X, "FullName2");

			_nativeToDisplay.put(ATTR_FUNCTION, "Function");

			_nativeToDisplay.put(ATTR_HOMECITYNO, "Other City Number");

			_nativeToDisplay.put(ATTR_HOME_CITY, "Other City");

			_nativeToDisplay.put(ATTR_HOUSE_NO, "House Number");

			_nativeToDisplay.put(ATTR_HOUSE_NO2, "House  Number 2");

			_nativeToDisplay.put(ATTR_HOUSE_NO3, "HouseNumber 3");

			_nativeToDisplay.put(ATTR_INHOUSE_ML, "Inhouse ML");

			_nativeToDisplay.put(ATTR_INITIALS, "Initials");

			_nativeToDisplay.put(ATTR_INITS_SIG, "Code");

			// The key ATTR_LANGU has the same text as LANGU, so this one entry covers both
			// constants.
			_nativeToDisplay.put(ATTR_LANGU, "Logon Language");

			_nativeToDisplay.put(ATTR_LANGUCPISO, "Language UCP ISO");

			_nativeToDisplay.put(ATTR_LANGUP_ISO, "Language UP ISO");

			_nativeToDisplay.put(ATTR_LANGU_CR_P, "Language CR P");

			_nativeToDisplay.put(ATTR_LANGU_ISO, "Language ISO");

			_nativeToDisplay.put(ATTR_LANGU_P, "Communication Language");

			_nativeToDisplay.put(ATTR_LASTNAME, "Last name");

			_nativeToDisplay.put(ATTR_LOCATION, "Location");

			_nativeToDisplay.put(ATTR_MIDDLENAME, "Middle Name");

			_nativeToDisplay.put(ATTR_NAMCOUNTRY, "Name Country");

			_nativeToDisplay.put(ATTR_NAME, "Company Address");

			_nativeToDisplay.put(ATTR_NAMEFORMAT, "Format");

			_nativeToDisplay.put(ATTR_NAME_2, "Company Address2");

			_nativeToDisplay.put(ATTR_NAME_3, "Company Address3");

			_nativeToDisplay.put(ATTR_NAME_4, "Company Address4");

			_nativeToDisplay.put(ATTR_NICKNAME, "Nickname");

			_nativeToDisplay.put(ATTR_PBOXCIT_NO, "Pboxcity Number");

			_nativeToDisplay.put(ATTR_PCODE1_EXT, "PCODE 1 Ext");

			_nativeToDisplay.put(ATTR_PCODE2_EXT, "PCODE 2 Ext");

			_nativeToDisplay.put(ATTR_PCODE3_EXT, "PCODE 3 Ext");

			_nativeToDisplay.put(ATTR_PERS_NO, "Employee Number");

			_nativeToDisplay.put(ATTR_POBOX_CTRY, "PO Box Country");

			_nativeToDisplay.put(ATTR_POSTL_COD1, "Postal Code");

			_nativeToDisplay.put(ATTR_POSTL_COD2, "Postal Code2");

			_nativeToDisplay.put(ATTR_POSTL_COD3, "Postal Code3");

			_nativeToDisplay.put(ATTR_PO_BOX, "PO Box");

			_nativeToDisplay.put(ATTR_PO_BOX_CIT, "PO Box City");

			_nativeToDisplay.put(ATTR_PO_BOX_REG, "PO Box Region");

			_nativeToDisplay.put(ATTR_PO_CTRYISO, "PO Box City ISO");

			_nativeToDisplay.put(ATTR_PO_W_O_NO, "PO Box Without Number");

			_nativeToDisplay.put(ATTR_PREFIX1, "Prefix 1");

			_nativeToDisplay.put(ATTR_PREFIX2, "Prefix 2");

			_nativeToDisplay.put(ATTR_REGIOGROUP, "Region Group");

			_nativeToDisplay.put(ATTR_REGION, "Region");

			_nativeToDisplay.put(ATTR_ROOM_NO, "Room Number 2");

			_nativeToDisplay.put(ATTR_ROOM_NO_P, "Room Number");

			_nativeToDisplay.put(ATTR_SECONDNAME, "Second Name");

			_nativeToDisplay.put(ATTR_SORT1, "Search Term1");

			_nativeToDisplay.put(ATTR_SORT1_P, "Search Term P");

			_nativeToDisplay.put(ATTR_SORT2, "Search Term2");

			_nativeToDisplay.put(ATTR_SORT2_P, "Searc Term2 P");

			_nativeToDisplay.put(ATTR_STREET, "Street Address");

			_nativeToDisplay.put(ATTR_STREET_NO, "Street Number");

			_nativeToDisplay.put(ATTR_STR_ABBR, "Street Abbreviation");

			_nativeToDisplay.put(ATTR_STR_SUPPL1, "Street Address2");

			_nativeToDisplay.put(ATTR_STR_SUPPL2, "Street Address3");

			_nativeToDisplay.put(ATTR_STR_SUPPL3, "Street Address4");

			_nativeToDisplay.put(ATTR_TAXJURCODE, "Tax Jurisdiction  Code");

			_nativeToDisplay.put(ATTR_TEL1_EXT, "Telephone Extension");

			_nativeToDisplay.put(ATTR_TEL1_NUMBR, "Telephone");

			_nativeToDisplay.put(ATTR_TIME_ZONE, "TimeZone");

			_nativeToDisplay.put(ATTR_TITLE, "Title");

			_nativeToDisplay.put(ATTR_TITLE_ACA1, "Academic Title");

			_nativeToDisplay.put(ATTR_TITLE_ACA2, "Academic Title 2");

			_nativeToDisplay.put(ATTR_TITLE_P, "User Title");

			_nativeToDisplay.put(ATTR_TITLE_SPPL, "Title SPPL");

			_nativeToDisplay.put(ATTR_TRANSPZONE, "Transportation Zone");

			// getDefaultSchemas uses this display name as the identity and display attribute of
			// the user schema.
			_nativeToDisplay.put(ATTR_USERNAME, "User Name");

			_nativeToDisplay.put(ATTR_USER_TYPE, "User Type");

			_nativeToDisplay.put(ATTR_USER_VALID_FROM, "User Valid From");

			_nativeToDisplay.put(ATTR_USER_VALID_TO, "User Valid To");

			_nativeToDisplay.put(ATTR_DELI_SERV_TYPE, "Delivery Service Type");

			_nativeToDisplay.put(ATTR_DELI_SERV_NUMBER, "Delivery Service Number");

			_nativeToDisplay.put(ATTR_PO_BOX_LOBBY, "PO Box Lobby");

			_nativeToDisplay.put(ATTR_ACCNT, "Account Number");

			_nativeToDisplay.put(ATTR_CLASS, "User Group");

			_nativeToDisplay.put(ATTR_CODVN, "Password Deactivated");

			_nativeToDisplay.put(ATTR_LTIME, "User Last Logon Time");

			_nativeToDisplay.put(ATTR_TZONE, "TZone");

			// The native password field appears in the user schema under the lower-case name
			// "password".
			_nativeToDisplay.put(ATTR_BAPIPWD, "password");

			_nativeToDisplay.put(ATTR_PNAME, "SNC Name");

			_nativeToDisplay.put(ATTR_GUIFLAG, "GUI Flag");

			_nativeToDisplay.put(ATTR_CATTKENNZ, "Check Indicator");

			_nativeToDisplay.put(ATTR_DATFM, "Date Format");

			_nativeToDisplay.put(ATTR_DCPFM, "Decimal Notation");

			_nativeToDisplay.put(ATTR_KOSTL, "Cost Center");

			_nativeToDisplay.put(ATTR_SPDA, "Delete After Printing");

			_nativeToDisplay.put(ATTR_SPDB, "Print Immediately");

			_nativeToDisplay.put(ATTR_SPLD, "Output Device");

			_nativeToDisplay.put(ATTR_SPLG, "System Time Zone");

			_nativeToDisplay.put(ATTR_START_MENU, "Start Menu");

			_nativeToDisplay.put(ATTR_TIMEFM, "Time Format");

			// A role-attribute constant that is also mapped here, so "Systems" becomes a
			// single-valued string attribute of the user schema.
			_nativeToDisplay.put(ATTR_SYSTEMS, "Systems");

			_nativeToDisplay.put(ATTR_REF_USER, "Reference User");

			_nativeToDisplay.put(ATTR_TRDAT, "User Last Logon Date");

			_nativeToDisplay.put(ATTR_SELF_REGISTER, "Productive Password");

			// Shares "Productive Password" with ATTR_SELF_REGISTER above, so the schema declares
			// that display name only once for the two native fields.
			_nativeToDisplay.put(ATTR_PRODUCTIVE_PWD, "Productive Password");

		}

	}

}
