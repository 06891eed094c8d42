package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.MSSQLServerConnector;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;
import java.util.HashMap;
import java.util.Iterator;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.object.Attributes;
import branobex.object.Permission;
import branobex.object.ProvisioningResult;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import branobex.object.ProvisioningPlan.PermissionRequest;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import branobex.connector.AbstractConnector;

public class MSSQLServerConnectorV1 extends JDBCConnector {
	/**
	 * The logger is obtained for the MSSQLServerConnector class, so this class's messages appear
	 * under that logging category rather than under its own name.
	 */
	private static final Log _log = LogFactory
			.getLog(MSSQLServerConnector.class);

	/**
	 * Replaced by initializeIncludedExcludeLists on every checkDatabaseAccess call; an empty
	 * include list means no include filter, and an empty exclude list means nothing is excluded.
	 */
	private List<String> includedDatabases = new ArrayList<String>();
	private List<String> excludedDatabases = new ArrayList<String>();
	public static final String TYPE = "Microsoft SQL Server";
	/**
	 * Separator between the name and its container in native identities; getObject splits on its
	 * first occurrence, while the other methods use a literal "@".
	 */
	private static final String DELIMITER = "@";

	/**
	 * Set by getAttribute to the escaped name@container of the row being read.
	 */
	private String _finalObjectName = "";

	/**
	 * Schema of the current iterateObjects or getObject call; getAttribute and IterateNextPage
	 * check it to tell an account read from a group read.
	 */
	public Schema _finalSchema = null;

	/**
	 * Set by IterateNextPage to true when the page it just ran has no rows.
	 */
	public boolean _no_rows_now = false;

	/**
	 * Once true, getAttribute builds the object name from name and database_name instead of
	 * server_login and database_id; IterateNextPage sets it the first time an account page comes
	 * back empty.
	 */
	public boolean _bAccountWithoutLoginFetched = false;

	/**
	 * Holds the iterator most recently returned by iterateObjects.
	 */
	JDBCConnector.JDBCObjectIterator iterator = null;

	/**
	 * Object prepared by the iterator's hasNext for next() to hand out; assembleObject returns it
	 * too, so both paths see the same object.
	 */
	protected ResourceObject _next;
	protected ArrayList<String> _dblist;
	/**
	 * Created once in the constructor and filled by checkIncludedDB from sys.databases; excluded
	 * names are removed from it, and checkUserType, enable, disable, create and delete use it to
	 * recognise a container as a database.
	 */
	private HashSet<String> _dbNameList;
	/**
	 * Databases that reads and provisioning may touch; rebuilt by checkDatabaseAccess, and when no
	 * include list applies it becomes the same set object as _dbNameList, so a later removal from
	 * one shows in the other.
	 */
	private HashSet<String> _priviledgedDBList;
	/**
	 * Databases whose USE failed because they are inaccessible or offline; a non-empty set makes
	 * testConfiguration fail and makes the iterator throw once aggregation ends.
	 */
	private java.util.HashSet<String> _restrictedDBList;
	/**
	 * Names from the include or exclude setting that sys.databases does not list; checkIncludedDB
	 * throws if any are found.
	 */
	private java.util.HashSet<String> _invalidDBList;
	/**
	 * Role requests that target a database rather than the server, keyed by their attribute
	 * request; each value is a role@database string or a list of them, and
	 * getAllDBRolesForSingleDBUser removes string entries as it hands them out.
	 */
	private java.util.HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
	/**
	 * Maps each database name to its database_id as text, read from sys.databases; queries bind it
	 * as the database_id column and OBJECT_NAME's database argument.
	 */
	private java.util.HashMap<String, String> hMapDBData;

	// attribute name used to configure the no of rows to fetched from
	// resultSet.
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	/**
	 * Application attribute read by delete to choose whether a login is dropped directly ("Y") or
	 * only after sp_helplogins shows no database users ("N").
	 */
	public static final String DELETE_LOGIN_USER = "DeleteLoginBYdefault";
	String ErrRole = "";

	private String serverName = null;

	/**
	 * Connection opened by iterateObjects or getObject; getPerms, getRoles and
	 * getDBUsersForLoginUser calls in the read path run on this field, and the iterator closes the
	 * same connection when it is closed.
	 */
	private Connection conn = null;

	/**
	 * Maximum rows per login page, passed to setMaxRows; iterateObjects replaces the default of
	 * 1000 with the chunkToFetch attribute.
	 */
	public int _pageSize = 1000;

	private static final String DB_USER_NAME = "DBUser";

	public int connectionCount = 0;
	/**
	 * Filled with the reachable databases at the end of checkDatabaseAccess; processGroup pops one
	 * database each time the current result set runs out, in the set's iteration order.
	 */
	private Stack<String> _dbListStack;
	/**
	 * True for account reads; it picks the login query over the server role query in
	 * getSQLLoginData, the login branch in buildObjectInternal, and stops getDirectPermissions
	 * from rewriting the identity.
	 */
	private boolean _isObjectTypeAccount;
	/**
	 * Marks the second phase of account aggregation, in which processAccount only drains the queue
	 * of users that have no login.
	 */
	private boolean _fetchNonLoginUsers;
	/**
	 * Uppercased permission names the server knows; modify reloads it before each account
	 * permission request and modifyAccountPermission checks the requested right against it.
	 */
	private List<String> _permissionList;
	/**
	 * Tells dbUserOperation that database roles are waiting to be assigned, so an Add creates a
	 * user only where a pending role targets that database.
	 */
	private boolean _databaseRolesFlag;
	/**
	 * Queue of built objects waiting to be returned; getDBUsersForLoginUser and
	 * getSingleDatabaseUser append database users, getNonLoginUsers appends users without a login,
	 * and processAccount removes from the front.
	 */
	private List<ResourceObject> _roList;
	private static final String IS_SERVER = "IS_SERVER";
	private static final String IS_DATABASE = "IS_DATABASE";
	private static final String UNKNOWN_USER = "UNKNOWN_USER";
	/**
	 * Keyset paging key: the name of the last login or role row read, bound as the lower bound of
	 * the name > ? filter when the next page is queried.
	 */
	public String finalObjectName = null;
	/**
	 * Lists every database with its id; checkIncludedDB runs the same text inline.
	 */
	public static final String GET_ALL_DB_QUERY = "select name, database_id, owner_sid from sys.databases";
	/**
	 * Same server permission query that getPerms builds inline for logins and server roles: one
	 * row per permission granted to the principal id bound at ?, with a readable object name per
	 * securable class.
	 */
	public static final String SERVER_PERMISSION_QUERY = " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , 'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ";
	public static final String FIXED_DBROLE_QUERY = "exec sp_helpdbfixedrole";
	public static final String FIXED_DBROLE_PERMISSION_QUERY = "exec sp_dbfixedrolepermission ?";
	public static final String FIXED_SERVERROLE_QUERY = "exec sp_helpsrvrole";
	public static final String FIXED_SERVERROLE_PERMISSION_QUERY = "exec sp_srvrolepermission ?";
	/**
	 * Same text as the login query in getSQLLoginData: every server principal except server roles
	 * whose name sorts after the bound value, in name order, so a page capped by setMaxRows can be
	 * continued from its last name.
	 */
	public static final String ACCOUNT_LOGIN_QUERY = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' and name > ?  order by name  ";
	/**
	 * Same server role membership query that getRoles uses for logins: the roles whose member
	 * principal id equals the bound value.
	 */
	public static final String SERVER_ROLE_QUERY = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
	/**
	 * Same text as the group query in getSQLLoginData; iterateObjects binds both placeholders to
	 * the same key value.
	 */
	public static final String GROUP_LOGIN_QUERY = "SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";
	/**
	 * Error text that dbUserOperation tolerates when a database user already exists while database
	 * roles are pending.
	 */
	public static final String EXCEPTION_MESSAGE_CREATE_USER = "already exists in the current database";
	/**
	 * Holds the user@database strings whose CREATE USER dbUserOperation ran for an Add;
	 * getAccountRequest marks the matching split-out requests committed.
	 */
	private List<String> _returnedPlanList = new ArrayList<String>();
	private static final String NATIVE_IDENTITY = "native_identity";
	private static final String DATABASE_NAME = "database_name";
	private static final String DATABASE_ID = "database_id";
	private static final String SERVER_LOGIN = "server_login";
	private static final String NAME = "name";
	private static final String PRINICPAL_ID = "principal_id";
	private static final String TYPE_FIELD = "type";
	private static final String TYPE_DESC = "type_desc";
	private static final String DEFAULT_SCHEMA_NAME = "default_schema_name";
	private static final String CREATE_DATE = "create_date";
	private static final String MODIFY_DATE = "modify_date";
	private static final String OWNING_PRINCIPAL_ID = "owning_principal_id";
	private static final String SID = "sid";
	private static final String IS_FIXED_ROLE = "is_fixed_role";
	private static final String SERVER_NAME = "server_name";

	/**
	 * Only _dbNameList and hMapDBData are created here; the other database sets stay null until
	 * checkDatabaseAccess runs, and reads start in account mode with the login phase.
	 */
	public MSSQLServerConnectorV1(Application application) {
		super(application);
		_dbNameList = new HashSet<String>();
		hMapDBData = new java.util.HashMap<String, String>();
		_isObjectTypeAccount = true;
		_fetchNonLoginUsers = false;
	}

	@Override
	public String getConnectorType() {
		// Connector type name reported to the framework.
		return TYPE;
	}

	@Override
	public List<Application.Feature> getSupportedFeatures() {

		// Advertises direct permissions, which getDirectPermissions produces, and schema
		// discovery.
		List<Application.Feature> features = new ArrayList();
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		features.add(Application.Feature.DISCOVER_SCHEMA);

		return features;
	}

	@Override
	public void testConfiguration() throws ConnectionFailedException,
			ConnectorException {
		// Tags later log output with the application, its type and the test operation.
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

		Connection connection = null;

		try {
			// The account schema supplies the connection settings even though only database access
			// is checked.
			connection = getConnection(getSchema("account"), null);

			// Throws when an include or exclude name is unknown; databases that cannot be opened
			// do not throw but land in _restrictedDBList.
			checkDatabaseAccess(connection);

			// Any database that could not be opened fails the test, and the message lists the
			// restricted names after the localized text.
			if (!Util.isEmpty(_restrictedDBList)) {
				throw new ConnectorException(
						new Message(
								"mssql_test_connection_exception_message", new Object[0])
								.getLocalizedMessage() + this._restrictedDBList);
			}

		} catch (GeneralException e) {

			if (_log.isDebugEnabled())
				_log.debug("Exception: ", e);

			// A GeneralException from the connection call is wrapped so callers see a single
			// exception type.
			throw new ConnectorException(e);
		} catch (ConnectorException e) {

			if (_log.isDebugEnabled()) {
				_log.debug("Exception: ", e);
			}

			// ConnectorException is passed on unchanged after the debug log.
			throw e;
		} finally {
			// The connection is closed whether the test passed or not.
			closeConnection(connection);
		}

	}

	/**
	 * Rebuilds the per-call database sets: reads the include and exclude settings, lists
	 * sys.databases through checkIncludedDB, then issues USE for each candidate so that
	 * unreachable databases move from _priviledgedDBList to _restrictedDBList, and finally stacks
	 * the survivors for group iteration. Looping over a copy lets useDatabase remove entries from
	 * the live set while the loop runs.
	 */
	private void checkDatabaseAccess(Connection connection)
			throws ConnectorException {
		List<String> _tempPriviledgedDBList = new ArrayList<String>();
		// Fresh sets on every call, so results from an earlier operation do not carry over; only
		// _dbNameList and hMapDBData persist.
		_priviledgedDBList = new HashSet<String>();
		_restrictedDBList = new HashSet<String>();
		_dbListStack = new Stack<String>();
		_invalidDBList = new HashSet<String>();

		// setting the included/excluded databases.
		initializeIncludedExcludeLists();
		// mode true makes checkIncludedDB apply the include or exclude lists as well as loading
		// the names.
		checkIncludedDB(connection, true);
		_tempPriviledgedDBList.addAll(_priviledgedDBList);

		for (String dbName : _tempPriviledgedDBList) {

			// Each USE leaves the session in that database, so later steps that need a specific
			// database issue their own USE.
			useDatabase(dbName, connection);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("User have access on following databases "
					+ _priviledgedDBList);
		}

		// The stack receives the survivors in the set's iteration order, so the order in which
		// databases are visited is not defined.
		_dbListStack.addAll(_priviledgedDBList);
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		// Two default schemas are returned: account and group.
		List<Schema> response = new ArrayList();

		// add default account schema
		Schema account = new Schema("account", "account");
		// native_identity is the identity for both schemas; values look like name@server for
		// logins and name@database for database users.
		account.setIdentityAttribute("native_identity");
		account.setDisplayAttribute("name");
		account.setIncludePermissions(true);
		account.addAttributeDefinition("native_identity", "string");
		account.addAttributeDefinition("database_name", "string");
		account.addAttributeDefinition("database_id", "string");
		account.addAttributeDefinition("server_login", "string");
		account.addAttributeDefinition("name", "string");
		account.addAttributeDefinition("principal_id", "string");
		account.addAttributeDefinition("type", "string");
		account.addAttributeDefinition("type_desc", "string");
		account.addAttributeDefinition("default_schema_name", "string");
		account.addAttributeDefinition("create_date", "string");
		account.addAttributeDefinition("modify_date", "string");
		account.addAttributeDefinition("owning_principal_id", "string");
		account.addAttributeDefinition("sid", "string");
		account.addAttributeDefinition("is_fixed_role", "string");
		account.addAttributeDefinition("server_name", "string");
		// The account roles attribute is the entitlement: multi-valued and group-linked, with
		// values that getDirectPermissions writes as role@container.
		AttributeDefinition attribute = new AttributeDefinition("roles",
				"string");
		attribute.setEntitlement(true);
		attribute.setGroup(true);
		attribute.setMulti(true);
		account.addAttributeDefinition(attribute);
		response.add(account);

		// add default group schema.
		Schema group = new Schema("group", "group");
		// Group identities are role@server for server roles and role@database for database roles.
		group.setIdentityAttribute("native_identity");
		group.setDisplayAttribute("name");
		group.setIncludePermissions(true);
		group.addAttributeDefinition("native_identity", "string");
		group.addAttributeDefinition("name", "string");
		group.addAttributeDefinition("database_name", "string");
		group.addAttributeDefinition("database_id", "string");
		group.addAttributeDefinition("type_desc", "string");
		group.addAttributeDefinition("principal_id", "string");
		// Group roles is multi-valued but not marked as an entitlement.
		attribute = new AttributeDefinition("roles", "string");
		attribute.setMulti(true);
		group.addAttributeDefinition(attribute);
		group.addAttributeDefinition("server_name", "string");
		response.add(group);
		return response;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Configuration attributes offered when the application is defined, with their defaults.
		List<AttributeDefinition> response = new ArrayList();
		// Connection user defaulting to sa.
		response.add(new AttributeDefinition("user", "string",
				"Connection User", true, "sa"));
		response.add(new AttributeDefinition("password", "secret", "Password"));
		// JDBC URL template with server, optional instance and port.
		response.add(new AttributeDefinition(
				"url",
				"string",
				"url to the database.",
				true,
				"jdbc:sqlserver://<server\\[instance]>:<port>"));
		// Driver class of the SQL Server JDBC driver.
		response.add(new AttributeDefinition("driverClass", "string",
				"JDBC DriverClass", true,
				"com.microsoft.sqlserver.jdbc.SQLServerDriver"));
		// Read into _pageSize by iterateObjects; it caps each login page through setMaxRows,
		// default 1000.
		response.add(new AttributeDefinition(
				"chunkToFetch",
				"int",
				"attribute which is used for getting n number of data in one chunk while iteration",
				false, Integer.valueOf(1000)));
		// Defaults to "N", which makes delete refuse to drop a login that still has database
		// users.
		response.add(new AttributeDefinition(
				"DeleteLoginBYdefault",
				"string",
				"Attribute is used for deleting Login with check for corresponding DBuser",
				false, "N"));

		return response;
	}

	/**
	 * Reads the includeDatabases and excludeDatabases attributes, splits
	 * each comma separated value into a list and sorts the non-empty lists.
	 */
	private void initializeIncludedExcludeLists() {
		// A blank or missing attribute yields an empty list, which later means no filter.
		includedDatabases = getDatabaseList("includeDatabases");
		excludedDatabases = getDatabaseList("excludeDatabases");

		// Sorting is skipped for empty lists, which may be the immutable Collections.emptyList()
		// from getDatabaseList.
		if (!includedDatabases.isEmpty()) {

			Collections.sort(includedDatabases);
		}

		if (!excludedDatabases.isEmpty()) {

			Collections.sort(excludedDatabases);
		}
	}

	/**
	 * Returns Collections.emptyList() for a blank value; otherwise Util.csvToList splits the comma
	 * separated text.
	 */
	private List<String> getDatabaseList(String attributeName) {

		String includedDatabasesCsv = (String) getAttribute(attributeName);

		if (isStringEmpty(includedDatabasesCsv)) {

			return Collections.emptyList();
		}

		return Util.csvToList(includedDatabasesCsv);
	}

	/**
	 * Whitespace counts as empty: null, "" and "   " all return true, " a " returns false.
	 */
	private boolean isStringEmpty(String string) {

		return (string == null || string.trim().length() == 0);
	}

	/**
	 * Starts an aggregation: opens the connection kept in conn, loads the database sets and server
	 * name, runs the first page of logins (accounts) or server roles (groups), and hands
	 * statement, cursor and connection to a MssqlObjectIterator that reads the rest. Any failure
	 * closes the connection and is rethrown as ConnectorException.
	 */
	@Override
	public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter in IterateObject method");
		}

		Schema schema = getSchema(objectType);

		try {

			// Stored so getAttribute can tell accounts from groups while building rows.
			_finalSchema = schema;

			// The connection lives in a field because helper methods called while iterating read
			// it directly.
			conn = getConnection(schema, options);

			// Database access is checked before the server name is read here; getObject does the
			// reverse, and both must finish before rows are built.
			checkDatabaseAccess(conn);

			// GET SERVER NAME
			getServer(conn);

			PreparedStatement statement = null;
			String sql = null;

			boolean success = false;

			// Fresh queue for database users and users without a login produced during this
			// aggregation.
			_roList = new ArrayList<ResourceObject>();

			// A single space is the starting lower bound for the first page; later pages bind the
			// last name read instead.
			finalObjectName = " ";
			// Each aggregation starts with the logins; the non-login users follow them.
			_fetchNonLoginUsers = false;

			// Set on every call, so an account aggregation after a group one reads logins again.
			if (objectType.equals("group")) {

				// Group reads switch the query in getSQLLoginData to server roles and the object
				// builder to the role branch.
				_isObjectTypeAccount = false;
			} else {
				_isObjectTypeAccount = true;
			}

			// Chooses the login or server role query from the flag just set.
			sql = getSQLLoginData();

			if (_log.isDebugEnabled()) {

				_log.debug("Login Query is " + sql);

			}

			statement = getStatement(conn, sql);

			// The first key is escaped with JdbcUtil for the SQL Server connector type before
			// binding; later pages bind the raw row name set by populateLastObjectName.
			if (this.finalObjectName != null) {

				this.finalObjectName = JdbcUtil.escapeSpecialCharactor(
						this.finalObjectName,
						JdbcUtil.ConnectorType.MSSQLServerConnector);

			}

			statement.setString(1, finalObjectName);

			// The group query has a second placeholder, bound to the same key.
			if (objectType.equals("group")) {
				statement.setString(2, finalObjectName);
			}

			// chunkToFetch decides how many rows one page returns; when the page runs out, the
			// iterator queries again from the last name.
			_pageSize = (getIntAttribute(CHUNK_SIZE_TO_FETCH));
			statement.setMaxRows(_pageSize);
			// execute reports true when the first result is a result set; false means no rows were
			// produced, which is treated as a failed query.
			success = statement.execute();

			if (!success) {

				throw new ConnectorException("SQL query failed.");
			}

			ResultSet results = statement.getResultSet();
			// The iterator takes over statement, cursor and connection and closes them when it is
			// closed.
			iterator = new MssqlObjectIterator(schema, statement, results,
					conn, options, filter, objectType);

		} catch (SQLException e) {

			if (_log.isDebugEnabled()) {

				_log.debug("SQL Exception: ", e);
			}

			// Each failure path closes the connection first, because the iterator that would own
			// it was never built.
			closeConnection(conn);
			throw new ConnectorException(e);
		} catch (GeneralException e) {

			if (_log.isDebugEnabled()) {

				_log.debug("General Exception: ", e);
			}

			closeConnection(conn);
			throw new ConnectorException(e);
		} catch (Exception e) {

			if (_log.isDebugEnabled()) {

				_log.debug("General Exception: ", e);
			}

			closeConnection(conn);
			throw new ConnectorException(e);
		}
		return iterator;
	}

	/**
	 * Returns the login query for accounts and the server role query for groups; both order by
	 * name and take a lower-bound key, so paging works the same way for either.
	 */
	private String getSQLLoginData() throws Exception {

		String response = null;

		// Logins: every server principal except server roles, with is_disabled and the login
		// columns that buildObjectInternal reads.
		if (_isObjectTypeAccount) {

			response = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' and name > ?  order by name  ";
		} else {

			// Server roles wrapped in a derived table so the key filter can compare against
			// name@server built from the database_name column.
			response = "SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";
		}

		return response;
	}

	/**
	 * Classifies a container: IS_DATABASE when _dbNameList holds it, IS_SERVER when it equals the
	 * server name ignoring case, else UNKNOWN_USER. The database test comes first, so a database
	 * whose name matches the server's is treated as a database. Example: with databases {Sales}
	 * and server SRV, "Sales" gives IS_DATABASE, "srv" gives IS_SERVER and "HR" gives
	 * UNKNOWN_USER.
	 */
	public String checkUserType(String checkString) {

		String userType = UNKNOWN_USER;

		if (_dbNameList != null) {

			if (_dbNameList.contains(checkString)) {

				userType = IS_DATABASE;
			} else {

				if (serverName.equalsIgnoreCase(checkString)) {

					userType = IS_SERVER;
				}
			}

		}

		return userType;
	}

	/**
	 * Looks up a single account or group from a native identity of the form
	 * name@database or name@server.
	 */
	@Override
	public ResourceObject getObject(String objectType, String nativeIdentity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		// getObject reads one object from a native identity: it sets up the connection and
		// database sets, classifies the container, then builds the object with the single-object
		// helper for a database user, a login or a role; the connection is closed and cleared in
		// the finally block.
		Schema schema = getSchema(objectType);

		_finalSchema = schema;

		// A fresh queue, because the single-user helpers append the database users they build to
		// it.
		_roList = new ArrayList<ResourceObject>();
		ResourceObject object = null;
		String identity = null;
		String servername = null;
		String usertype = null;

		try {

			// Stored in conn so the permission and role helpers, which read the field, use the
			// same connection.
			conn = getConnection(schema, options);

			// get server name
			getServer(conn);

			checkDatabaseAccess(conn);

			int delimiterIndex = 0;

			// Splits at the first "@": "app@SRV\INST" gives identity "app" and container
			// "SRV\INST".
			delimiterIndex = nativeIdentity.indexOf(DELIMITER);

			if (delimiterIndex == -1) {

				throw new ConnectorException(
						"Object not received in proper format ");
			}

			// Both halves are trimmed, so "app @ Sales" finds user "app" in database "Sales".
			identity = nativeIdentity.substring(0, delimiterIndex).trim();
			servername = nativeIdentity.substring(delimiterIndex + 1).trim();

			if (_log.isDebugEnabled()) {
				_log.debug("identity " + identity + " servername "
						+ servername);
			}

			usertype = checkUserType(servername);

			if (objectType.equals("account")) {

				_isObjectTypeAccount = true;

				// For accounts an unknown container is an error; the group branch below returns
				// null in that case instead.
				if (usertype.equals(UNKNOWN_USER)) {

					throw new ConnectorException(
							" Either database name is incorect of the server name is incorrect ");

				} else {

					if (_log.isDebugEnabled()) {

						_log.debug("found usertype "+usertype);
					}

					if (usertype.equals(IS_DATABASE)) {

						// A database user is looked up in its own database by user name.
						object = getSingleDatabaseUser(identity, servername,
								conn, schema);

					   // The returned identity is reset to the identity passed in.
					   object.setIdentity(nativeIdentity); 

					} else {

						if (usertype.equals(IS_SERVER)) {
							// A login is looked up on the server; its database users are queued on
							// _roList and listed in the DBUser attribute.
							object = getSingleLoginUser(identity, conn, schema);

							object.setIdentity(nativeIdentity);
						}
					}

				}

			} else {

				// For an unrecognised container the group lookup does nothing and getObject
				// returns null.
				if (usertype.equals(UNKNOWN_USER)) {

					// no action
				} else {

					if (_log.isDebugEnabled()) {

						_log.debug("found usertype "+usertype);

					}

					// Server roles and database roles both go through getSingleServerRole, which
					// picks its query from the user type.
					object = getSingleServerRole(identity, usertype,
							servername, conn, schema);

				}

			}

		} catch (GeneralException e) {

			if (_log.isErrorEnabled()) {

				_log.error("Exception occurred in getObject method " + e);
			}

			// Only the message of a GeneralException is carried into the new ConnectorException;
			// other exception types pass through unchanged.
			throw new ConnectorException(e.getMessage());

		} finally {

			// The connection is closed and the field cleared even after success, so nothing later
			// in this call may rely on conn.
			closeConnection(conn);
			conn = null;

		}

		return object;
	}

    /**
     * Maps result set columns onto the schema's attributes; every row builder uses it before
     * adding the computed attributes.
     */
    private final SqlServerAttributeBuilder attributeBuilder = new SqlServerAttributeBuilder();

    /*****************Single Role ResourceObject*******************************************/
    private ResourceObject getSingleServerRole(String roleName, String RoleType, String dbName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {

        // A server role is read from sys.server_principals by name; a database role is read from
        // that database's sys.database_principals, with the database name and id bound as constant
        // columns so both branches yield the same column set.
        String sql = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        ResourceObject object = null;

        try {
            // RoleType is the marker string from checkUserType, so "IS_SERVER" selects the server
            // branch.
            if (RoleType.equalsIgnoreCase("IS_SERVER")) {
                StringBuilder query = new StringBuilder();
                query.append("SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE name = ?");

                sql = query.toString();
                if (_log.isDebugEnabled()) {
                    _log.debug("getSingleServerRole query is  " + query);
                }
                statement = getStatement(connection, sql);
                statement.setString(1, roleName);
                results = executeStatement(statement, true);
            } else {
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
                // The database name is embedded through Util.quoteNameSQLObject because JDBC
                // parameters can bind values but not identifiers such as a database name.
                sqlBuilder.append(Util.quoteNameSQLObject(dbName));
                sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
                sqlBuilder.append(Util.quoteNameSQLObject(dbName));
                sqlBuilder.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id WHERE dp.name = ?");

                sql = sqlBuilder.toString();
                statement = getStatement(connection, sql);
                // Database id as loaded by checkIncludedDB; null when the database was not listed
                // in sys.databases.
                String id = hMapDBData.get(dbName);
                statement.setString(1, dbName);
                statement.setString(2, id);
                statement.setString(3, roleName);
                results = executeStatement(statement, true);
            }

            // Only the first matching row is used; no row raises ObjectNotFoundException, which
            // the catch below passes on unchanged.
            if (!results.next()) {
                throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
            }

            String loginRole = null;
            String serverName = null;
            String databaseName = null;
            String typeDesc = null;
            object = new ResourceObject();
            loginRole = results.getString("name");
            serverName = results.getString("server_name");
            databaseName = results.getString("database_name");
            typeDesc = results.getString("type_desc");
            object.put("name", loginRole);
            // For a server role database_name is @@servername, so "sysadmin" on server SRV gets
            // identity "sysadmin@SRV"; a database role gets "role@database".
            object.put("native_identity", loginRole + "@" + databaseName);
            object.setIdentity(loginRole + "@" + databaseName);
            object.put("database_name", databaseName);
            object.put("type_desc", typeDesc);
            object.put("server_name", serverName);

            if (schema.includePermissions()) {
                // getPerms runs on the conn field, which getObject set to the same connection that
                // was passed in.
                getPerms(conn, object);
            }
            // Direct Permissions
            getDirectPermissions(object);
        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + ex);
            }
            throw ex;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + e);
            }
            // Any other failure, SQL errors included, becomes a ConnectorException with only its
            // message.
            throw new ConnectorException(e.getMessage());
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(results);
        }
        return object;
    }

    /*****************Single Login User ResourceObject*******************************************/
    private ResourceObject getSingleLoginUser(String loginName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {
        String sql = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        ResourceObject object = null;
        try {
            StringBuilder sqlBuilder = new StringBuilder();
            // Looks the login up by name in master.sys.server_principals; the columns mirror the
            // aggregation query so the same attribute names are filled.
            sqlBuilder.append("SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE name = ?");

            sql = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("getSingleLoginUser query is  " + sql);
            }
            statement = getStatement(connection, sql);
            statement.setString(1, loginName);
            result = executeStatement(statement, true);
            // No matching login raises ObjectNotFoundException.
            if (!result.next()) {
                throw new ObjectNotFoundException("Login User " + loginName + " not found on server");
            }
            String id = null;
            ArrayList<String> dbusersList = new ArrayList<>();
            object = new ResourceObject();
            // The identity is built from the name passed in plus the server_name column, e.g.
            // "app" on server SRV gives "app@SRV".
            object.put("native_identity", loginName + "@" + result.getString("server_name"));
            object.put("name", result.getString("name"));
            object.put("server_name", result.getString("SERVER_NAME"));
            // database_name is set to the server name so getRoles and getPerms take their server
            // branches, which they pick by comparing database_name with server_name.
            object.put("database_name", result.getString("SERVER_NAME"));
            // The login's principal id is what getDBUsersForLoginUser matches against in each
            // database.
            id = result.getString("Login_ID");
            String logintype = result.getString("Login_type");
            String logintypedesc = result.getString("Login_type_desc");
            String disabled = result.getString("is_disabled");
            String principalID = result.getString("principal_id");
            String typeDesc = result.getString("type_desc");
            object.put("login_id", id);
            object.put("login_type", logintype);
            object.put("login_type_desc", logintypedesc);
            object.put("login_is_disabled", disabled);
            object.put("principal_id", principalID);
            object.put("type_desc", typeDesc);

            // Fills dbusersList with the user@database names mapped to this login and queues each
            // user object on _roList; getObject returns only the login.
            getDBUsersForLoginUser(id, loginName, conn, schema, dbusersList);

            // is_disabled arrives as the text of a bit column, so "1" means disabled and any other
            // value sets IIQDisabled to false.
            if (disabled.equals("1")) {
                object.put("IIQDisabled", new Boolean(true));
            } else {
                object.put("IIQDisabled", new Boolean(false));
            }
            // For a login the multiplex identity equals its own identity; its database users carry
            // login@server as theirs, which ties them back to this login.
            object.put("IIQMultiplexIdentity", object.get("native_identity"));
            object.setAttribute("DBUser", dbusersList);

            /* Logs the database users found for the login */
            if (_log.isDebugEnabled()) {
                _log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
            }

            // Roles are read before permissions; getDirectPermissions then suffixes each role with
            // the container.
            getRoles(conn, object);

            if (schema.includePermissions()) {
                getPerms(conn, object);
            }
            // Direct Permissions
            getDirectPermissions(object);
            object.setAttribute("DBUser", dbusersList);
        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + ex);
            }
            throw ex;
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + exception);
            }
            throw exception;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleLoginUser method " + e);
            }
            throw new ConnectorException(e.getMessage());
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        return object;
    }

    /*****************Single Database User ResourceObject*******************************************/
    private ResourceObject getSingleDatabaseUser(String dbUser, String dbName, Connection connection, Schema schema) throws ConnectorException, ObjectNotFoundException {

        PreparedStatement statement = null;
        ResultSet result = null;
        ResourceObject ro = null;

        try {
            // Switches the session to the database first; an inaccessible or offline database is
            // moved to _restrictedDBList instead of throwing when the database sets are populated.
            useDatabase(dbName, connection);
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("SELECT dp.create_date, ?  AS database_id, ");
            // The RIGHT JOIN keeps database principals that have no server login, leaving the
            // login columns null; the WHERE clause keeps users and drops database and application
            // roles.
            sqlBuilder.append(" ? AS database_name,  dp.default_schema_name collate database_default as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc, dp.modify_date,dp.name collate database_default AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc  FROM ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            sqlBuilder.append(".sys.server_principals sp RIGHT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            sqlBuilder.append(".sys.database_principals dp  ON sp.sid = dp.sid  LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            sqlBuilder.append(".sys.database_principals owner  ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE'  AND dp.type_desc <> 'APPLICATION_ROLE'  AND dp.name = ? ");
            String sql = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("getSingleDatabaseUser query is  " + sql);
            }
            // Parameters bind in order: database id, database name, user name.
            String id = hMapDBData.get(dbName);
            statement = getStatement(connection, sql);
            statement.setString(1, id);
            statement.setString(2, dbName);
            statement.setString(3, dbUser);
            result = executeStatement(statement, true);

            if (!result.next()) {
                throw new ObjectNotFoundException("Database User " + dbUser + " not found in database " + dbName);
            }

            ro = new ResourceObject();
            // The name is taken from the row, so the stored spelling of the user name is used in
            // the identity.
            dbUser = result.getString("name");
            String fullName = dbUser + "@" + dbName;
            ro.setDisplayName(fullName);
            ro.setIdentity(fullName);
            ro.setAttribute("name", dbUser);
            // The builder fills the schema attributes from the row, replacing the attribute map;
            // name and the computed attributes are then set again on top of it.
            Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, result);
            ro.setAttributes(attrs);
            ro.setAttribute("native_identity", fullName);
            String loginname = result.getString("server_login");
            // The multiplex identity points at the login, login@server, so the user groups under
            // its login.
            ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
            String loginId = result.getString("Login_ID");
            String logintype = result.getString("Login_type");
            String logintypedesc = result.getString("Login_type_desc");
            String loginDisabled = result.getString("Login_is_disabled");
            ro.put("login_id", loginId);
            ro.put("login_type", logintype);
            ro.put("login_type_desc", logintypedesc);
            ro.put("login_is_disabled", loginDisabled);

            // Three cases: "1" sets IIQDisabled true, null or empty sets it false, and "0" leaves
            // it unset.
            if (Util.isNotNullOrEmpty(loginDisabled)) {
                if (loginDisabled.equals("1")) {
                    ro.put("IIQDisabled", new Boolean(true));
                }
            } else {
                ro.put("IIQDisabled", new Boolean(false));
            }

            getRoles(conn, ro);
            // The user object is also queued on _roList.
            _roList.add(ro);

            if (schema.includePermissions()) {
                getPerms(conn, ro);
            }

            // Direct Permissions
            getDirectPermissions(ro);
        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleDatabaseUser method " + ex);
            }
            throw ex;
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleDatabaseUser method " + exception);
            }
            throw exception;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getSingleDatabaseUser method " + e);
            }
            throw new ConnectorException(e.getMessage());
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        return ro;
    }

    /*****************
     * This method build the resouce object from query result*******************************************
     */
    private ResourceObject buildObjectInternal(Schema schema, ResultSet results, Connection conn) throws ConnectorException {

        // getId goes through getAttribute, which also records the row's escaped name in
        // _finalObjectName.
        String id = getId(schema, results);
        String displayAttr = schema.getDisplayAttribute();
        // The display name is the value of the schema's display attribute column, "name" in the
        // default schemas.
        String name = getAttribute(displayAttr, results);
        String type = schema.getObjectType();
        ResourceObject object = new ResourceObject(id, name, type);
        // Schema attributes are filled from the row before the computed ones below are added or
        // replaced.
        Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, results);
        object.setAttributes(attrs);

        try {

            // Computed identity attributes are added only when the schema defines native_identity.
            if (schema.getAttributeType("native_identity") != null) {
                // Account rows are logins from the login query.
                if (_isObjectTypeAccount) {

                    String loginId = null;
                    String loginName = results.getString("name");
                    ArrayList<String> dbusersList = new ArrayList<>();
                    // Built from the name attribute the builder just set and the server_name
                    // column, e.g. "app" on SRV gives "app@SRV".
                    object.put("native_identity", object.get("name") + "@" + results.getString("server_name"));
                    // Tags log output for the rest of this object's processing with its identity.
                    LoggerUtil.setNativeIdentity(object.get("native_identity").toString());

                    object.put("name", results.getString("name"));
                    loginId = results.getString("Login_ID");
                    String logintype = results.getString("Login_type");
                    String logintypedesc = results.getString("Login_type_desc");
                    String disabled = results.getString("is_disabled");

                    object.put("login_id", loginId);
                    object.put("login_type", logintype);
                    object.put("login_type_desc", logintypedesc);
                    object.put("login_is_disabled", disabled);

                    // Builds and queues every database user of this login on _roList;
                    // processAccount returns those before it reads the next login row, so each
                    // login is followed by its users.
                    getDBUsersForLoginUser(loginId, loginName, conn, schema, dbusersList);
                    // The is_disabled bit arrives as "1" or "0"; only "1" marks the login
                    // disabled.
                    if (disabled.equals("1")) {
                        object.put("IIQDisabled", new Boolean(true));
                    } else {
                        object.put("IIQDisabled", new Boolean(false));
                    }

                    // A login's multiplex identity is its own native identity.
                    object.put("IIQMultiplexIdentity", object.get("native_identity"));
                    object.setAttribute("DBUser", dbusersList);

                    /* Logs the database users found for the login */
                    if (_log.isDebugEnabled()) {
                        _log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
                    }
                    getRoles(conn, object);
                    object.setAttribute("DBUser", dbusersList);
                } else {

                    // Group rows are server roles or database roles; native_identity receives the
                    // bare role name here, and getDirectPermissions later sets the object identity
                    // to name@database_name, e.g. "sysadmin" on SRV becomes "sysadmin@SRV".
                    String loginRole = results.getString("name");
                    object.put("name", loginRole);
                    object.put("native_identity", name);
                    LoggerUtil.setNativeIdentity(object.get("native_identity").toString());
                }
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
                }
            }

            // Permission strings are read only when the schema asks for permissions.
            if (schema.includePermissions()) {

                getPerms(conn, object);
            }

            // Direct Permissions
            getDirectPermissions(object);

            return object;
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildObjectInternal method " + exception);
            }
            throw exception;
        } catch (SQLException sqlExp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildObjectInternal method " + sqlExp);
            }
            // SQL errors are rethrown with a prefix naming this method and the original message.
            throw new ConnectorException("SQLException occurred in  buildObjectInternal method " + sqlExp.getMessage());
        } catch (Exception Exp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildObjectInternal method " + Exp);
            }
            throw new ConnectorException("Exception occurred in  buildObjectInternal method " + Exp.getMessage());
        }
    }

    /**
     * For each reachable database, switches to it, runs getDBUserQuery with the login's principal
     * id, and builds one object per matching user: identity user@database, multiplex identity
     * login@server, login columns, roles, permissions. Each object is queued on _roList and its
     * name appended to arr. Works on the caller's connection for the query but on the conn field
     * for roles and permissions.
     */
    public void getDBUsersForLoginUser(String principle_id, String loginname, Connection connection, Schema schema, ArrayList<String> arr) throws Exception {
        PreparedStatement statement = null;
        ResultSet result = null;
        String query = null;
        String dbName = null;

        try {
            ResourceObject ro = null;
            // Walks _priviledgedDBList in the set's iteration order.
            Iterator _priviledgedDBListIterator = _priviledgedDBList.iterator();
            // For every database user we have to query the databse and retreive the data
            while (_priviledgedDBListIterator.hasNext()) {
                dbName = (String) _priviledgedDBListIterator.next();
                useDatabase(dbName, connection);
                // Builds the user query for this database; its last placeholder filters by the
                // login's principal id.
                query = getDBUserQuery(dbName);
                if (_log.isDebugEnabled()) {
                    _log.debug("getDBUsersForLoginUser query=>" + query);
                }
                // Parameters bind in order: database id, database name, login principal id.
                String id = hMapDBData.get(dbName);
                statement = getStatement(connection, query);
                statement.setString(1, id);
                statement.setString(2, dbName);
                statement.setString(3, principle_id);
                result = executeStatement(statement, true);
                // Iterate the result and get each row and build a resourceobject for each
                // database
                // user assigned to login user and add it to the ResourceObject of login user in
                // form of list.
                while (result.next()) {
                    ro = new ResourceObject();
                    String dbUser = result.getString("name");
                    String fullName = dbUser + "@" + dbName;
                    ro.setDisplayName(fullName);
                    ro.setIdentity(fullName);

                    ro.setAttribute("name", dbUser);

                    Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, result);
                    ro.setAttributes(attrs);

                    ro.setAttribute("native_identity", fullName);

                    // Links the user back to its login by login@server, using the login name
                    // passed in.
                    ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
                    String loginId = result.getString("Login_ID");
                    String logintype = result.getString("Login_type");
                    String logintypedesc = result.getString("Login_type_desc");
                    String disabled = result.getString("Login_is_disabled");
                    ro.put("login_id", loginId);
                    ro.put("login_type", logintype);
                    ro.put("login_type_desc", logintypedesc);
                    ro.put("login_is_disabled", disabled);

                    // The login's is_disabled bit arrives as text; "1" marks the user disabled.
                    if (disabled.equals("1")) {
                        ro.put("IIQDisabled", new Boolean(true));
                    } else {
                        ro.put("IIQDisabled", new Boolean(false));
                    }

                    getRoles(conn, ro);
                    _roList.add(ro);
                    // The caller's list collects the user@database names for the DBUser attribute.
                    arr.add(fullName);
                    if (schema.includePermissions()) {
                        getPerms(conn, ro);
                    }
                    // Direct Permissions
                    getDirectPermissions(ro);
                }
                // Each database's statement and cursor are closed before moving on; the finally
                // block closes the last ones again.
                JdbcUtil.closeStatement(statement);
                JdbcUtil.closeResult(result);
            }
        } catch (SQLException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method " + ex);
            }
            // SQL errors are wrapped with this method's name; a ConnectorException passes through
            // unchanged.
            throw new ConnectorException("Exception Occurred  in getDBUsersForLoginUser method  " + ex.getMessage());
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method " + exception);
            }
            throw exception;
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
    }

    /**
     * Builds the role query for one database: every database and application role there, with the
     * owner's name from a self-join. Placeholders take the database name and then the database id,
     * both returned as constant columns.
     */
    public String getDBRoleQuery(String dbname) {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
        sqlBuilder.append(Util.quoteNameSQLObject(dbname));
        sqlBuilder.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc = 'DATABASE_ROLE' OR dp.type_desc = 'APPLICATION_ROLE'");

        return sqlBuilder.toString();
    }

    /**
     * Returns the object prepared by the iterator's hasNext; the arguments are not used.
     */
    @Override
    protected ResourceObject assembleObject(Schema schema, ResultSet results, Connection conn, Map<String, Object> ruleState, String last) throws ConnectorException {

        return _next;

    }

    /***
     * Method that returns a connection to a server or database
     *
     * @param schema
     * @return Connection
     * @throws ConnectorException
     */
    private Connection getConnection(Schema schema) throws ConnectorException {
        // Wraps GeneralException from the base class so callers only handle ConnectorException.
        try {
            return super.getConnection(schema, null);
        } catch (GeneralException ex) {
            throw new ConnectorException("Unable to get connection", ex);
        }
    }

    /***
     * Returns true if the database passes the include list, or, when no include
     * list is set, is not on the exclude list.
     */
    private boolean isIncludedDatabase(String databaseName) {

        // The include list overrides the exclude list: include [A] rejects "B" whatever is
        // excluded, while with no include list and exclude [B], "B" is rejected and "C" accepted.
        if (includedDatabases.isEmpty()) {

            return (!isExcludedDatabase(databaseName));
        }

        return isDatabaseValid(databaseName, includedDatabases);
    }

    /***
     * Returns true if the database is on the exclude list.
     */
    private boolean isExcludedDatabase(String databaseName) {

        // An empty exclude list excludes nothing.
        if (excludedDatabases.isEmpty()) {

            return false;
        }

        return isDatabaseValid(databaseName, excludedDatabases);
    }

    /**
     * Loads every database name and id from sys.databases into _dbNameList and hMapDBData; with
     * mode true it also decides the reachable set. Names on the include list that exist go to
     * _priviledgedDBList, otherwise excluded names are removed from _dbNameList; unknown names of
     * either list collect in _invalidDBList and cause a throw after the set is decided.
     */
    public void checkIncludedDB(Connection connection, boolean mode ) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet databases = null;
        try {
            statement =  getStatement(connection,"select name, database_id, owner_sid from sys.databases");
            boolean success = statement.execute();
            // execute reports false when there is no result set, and then nothing is loaded.
            if (success) {
                databases = statement.getResultSet();
                String dbName;
                String dbId;
                if (null != databases) {
                    while (databases.next()) {
                        dbName = databases.getString("name");
                        dbId = databases.getString("database_id");
                        // Names are added without clearing, so _dbNameList keeps names loaded by
                        // earlier calls.
                        _dbNameList.add(dbName);
                        hMapDBData.put(dbName, dbId);
                    }
                }
                if(mode) {
                    // The exclude list is consulted only when there is no include list.
                    if (!includedDatabases.isEmpty()) {
                        // Example: include [Sales, Xdb] on a server with Sales and HR gives
                        // privileged {Sales} and invalid {Xdb}, so the call throws.
                        for (String val : includedDatabases) {
                            if (!_dbNameList.contains(val)) {
                                _invalidDBList.add(val);
                            } else {
                                _priviledgedDBList.add(val);
                            }
                        }
                    } else if (!excludedDatabases.isEmpty()) {
                        // Example: exclude [HR] on a server with Sales and HR removes HR, leaving
                        // {Sales} for the fallback below.
                        for (String val : excludedDatabases) {
                            if (!_dbNameList.contains(val)) {
                                _invalidDBList.add(val);
                            }
                            if (_dbNameList.contains(val)) {
                                _dbNameList.remove(val);
                            }
                        }
                    }

                    if (_priviledgedDBList.isEmpty()) {
                        // Assigns the same set object, not a copy, so _priviledgedDBList and
                        // _dbNameList share later removals.
                        _priviledgedDBList = _dbNameList;
                    }

                    if (!_invalidDBList.isEmpty()) {
                        // Thrown after the sets are filled, naming every unknown database.
                        throw new ConnectorException("Databases list contain invalid databases " + _invalidDBList);
                    }

                }
            }
        } catch(SQLException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in checkIncludedDB method  " + e);
            }
            throw new ConnectorException("Exception occurred in checkIncludedDB method  " +e.getMessage());
        } finally {
            JdbcUtil.closeResult(databases);
            JdbcUtil.closeStatement(statement);
        }

    }

    // Database validator to verify database exists in included or excluded list
    private boolean isDatabaseValid(String dbName, List<String> listname){
        // Exact, case-sensitive membership test: "sales" does not match "Sales".
        int foundIndex = -1;
        boolean status = false;

        if(listname.contains(dbName)){
            status = true;
        }
        return status;
    }

	/**
	 * Reads one attribute from the current row: native_identity becomes name@database_name, any
	 * other attribute is the column of that name. Along the way it records the row's escaped
	 * name@container in _finalObjectName, using server_login@database_id for accounts before the
	 * no-login phase and name@database_name otherwise. Example: name "app", database_name "SRV"
	 * gives "app@SRV". Any failure is wrapped in ConnectorException.
	 */
	private String getAttribute(String attributeName, ResultSet results)
			throws ConnectorException {
		String response = null;
		String tempName = null, tempDbName = null, tempObjName = null;

		try {
			if (attributeName != null) {
                // Before the no-login phase the account key uses the login name and the database
                // id column.
                if(isAccount(_finalSchema) && !_bAccountWithoutLoginFetched) {
                    tempName = results.getString("server_login");
                    tempDbName = results.getString("database_id");
                    tempObjName = tempName + "@"+ tempDbName;
                } else   if(isAccount(_finalSchema) && _bAccountWithoutLoginFetched){
                    tempName =  results.getString("name");
                    tempDbName = results.getString("database_name");
                    tempObjName = tempName + "@"+ tempDbName;
                }   else   if(isGroup(_finalSchema)) {
                    tempName = results.getString("name");
                    tempDbName = results.getString("database_name");
                    tempObjName = tempName + "@"+ tempDbName;
                }

                // Stays unchanged when the schema is neither account nor group.
                if(tempObjName != null) {
                    _finalObjectName = JdbcUtil.escapeSpecialCharactor(
                            tempObjName,
                            JdbcUtil.ConnectorType.MSSQLServerConnector);
                }

				if (attributeName.equals("native_identity")) {
					try {
						response = results.getString("name") + "@"
								+ results.getString("database_name");
					} catch (SQLException ex) {
						throw new ConnectorException(
								"Unable to get native_identity" + attributeName, ex);
					}
				} else {
					try {
						response = results.getString(attributeName);
					} catch (SQLException ex) {
						throw new ConnectorException(
								"Unable to get display attrbute [ "
										+ attributeName
										+ " ] from result set", ex);
					}
				}
			}
		} catch(Exception e) {
			// ConnectorExceptions thrown above are wrapped a second time here.
			throw new ConnectorException(e);
		}

		return response;
	}

    /**
     * Based on the logged in user name, determine whether it is connected to some other DB name rather
     * then master
     *
     * @param loginName
     * @param connection
     * @return
     * @throws ConnectorException
     */
    public List<String> getDBUsersConnectedtoLoginUser(
            String loginName, Connection connection) throws ConnectorException {
        // Collects entries of the form username@database over the reachable databases.
        List<String> dbUserList = new ArrayList<String>();
        String dbName = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        String query = null;
        try {
            // Visits _priviledgedDBList in set order, switching the session to each database
            // before querying.
            Iterator _priviledgedDBListIterator = _priviledgedDBList.iterator();
            while(_priviledgedDBListIterator.hasNext()) {
                dbName = (String)_priviledgedDBListIterator.next();
                useDatabase(dbName, connection);
                query = getDBUserQuery(loginName);
                if(_log.isDebugEnabled()){
                    _log.debug("********************DBName is  " + dbName);
                    _log.debug("getDBUsersConnectedtoLoginUser db is  "+dbName+" query is  "+query);
                }
                statement = getStatement(connection,query);
                result = executeStatement(statement, true);
                while(result.next()) {
                    if(_log.isDebugEnabled()){
                        _log.debug("Adding to dbUserList  ");
                    }
                    dbUserList.add(result.getString("username")+ "@" + dbName);
                }
            }

        } catch(Exception ex)
        {
            if(_log.isErrorEnabled()){
                _log.error("Exception occurred in getDBUsersConnectedtoLoginUser method  " + ex);
            }
            throw new ConnectorException("getDBUsersConnectedtoLoginUser", ex);
        } finally
        {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        if(_log.isDebugEnabled()){
            _log.debug("size if list is  "+ dbUserList.size());
        }
        return dbUserList;
    }

    /**
     * Removes database name from native identity
     *
     * Eg : sh@msTempDB to sh
     * @param nativeIdentity
     */
    public String getLoginFromNativeIdentity(String nativeIdentity){
        // Cuts at the first "@": "a@b@c" gives "a", and a value with no "@" comes back unchanged.
        int delimiterIndex = nativeIdentity.indexOf("@");
        if(delimiterIndex > -1){
            nativeIdentity =  nativeIdentity.substring(0,delimiterIndex);
        }
        return nativeIdentity;
    }

    /**
     * query to fetch user list connected to login user for rest of the dbs apart from master db.
     * @param dbname
     * @return
     */
	public String getDBUserQuery(String dbname) {
		// Three placeholders: database id, database name and login principal id; database and
		// application roles are left out, so only users remain.
		StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT dp.create_date, ?  AS database_id, ");
        sqlBuilder.append(" ? AS database_name,  dp.default_schema_name collate database_default as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc, dp.modify_date,");
		sqlBuilder.append("dp.name collate database_default AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,");
		sqlBuilder.append("dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc ");
		sqlBuilder.append(" FROM ");
		// Each three-part name uses the database name through Util.quoteNameSQLObject, since it is
		// an identifier and cannot be bound.
		sqlBuilder.append(Util.quoteNameSQLObject(dbname));
		sqlBuilder.append(".sys.server_principals sp");
		sqlBuilder.append(" RIGHT JOIN ");
		sqlBuilder.append(Util.quoteNameSQLObject(dbname));
		sqlBuilder.append(".sys.database_principals dp ");
		// The server principal and database principal are matched on SID, which is how a database
		// user is mapped to its login.
		sqlBuilder.append(" ON sp.sid = dp.sid ");
		sqlBuilder.append(" LEFT JOIN ");
		sqlBuilder.append(Util.quoteNameSQLObject(dbname));
		sqlBuilder.append(".sys.database_principals owner ");
		sqlBuilder
				.append(" ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE' ");
		sqlBuilder.append(" AND dp.type_desc <> 'APPLICATION_ROLE' ");
		// Only the users mapped to the given login match.
		sqlBuilder.append(" AND sp.principal_id =?");

		return sqlBuilder.toString();
	}

    /**
     * Use database query
     *
     * @param dbName Use this database
     * @param connection Using a connetion to mssql server
     *
     * @throws ConnectorException
     */
	public void useDatabase(String dbName, Connection connection)
			throws ConnectorException {
		// USE cannot take a bound parameter, so the quoted database name is put into the statement
		// text.
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("USE ");
		sqlBuilder.append(Util.quoteNameSQLObject(dbName));
		String usedbsql = sqlBuilder.toString();

        if (_log.isDebugEnabled())
			_log.debug("useDatabase " + usedbsql);

		PreparedStatement statement = null;
		try {
			statement = getStatement(connection, usedbsql);
			// false tells executeStatement that no result set is expected.
			executeStatement(statement, false);
			JdbcUtil.closeStatement(statement);
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to use Database " + dbName + " Reason:" + e);
			}
            // an inaccessible or offline database is moved to the restricted list instead of failing
            if((e.getMessage().toString().contains("is not able to access the database")
                    || e.getMessage().toString().contains("cannot be opened because it is offline"))
                    && (!Util.isEmpty(_restrictedDBList) || !Util.isEmpty(_priviledgedDBList))) {
                // An inaccessible or offline database moves to the restricted set only when one of
                // the two sets already has content; otherwise, and for any other error, a
                // ConnectorException with the reason is thrown.
                _priviledgedDBList.remove(dbName);
                _restrictedDBList.add(dbName);
            } else {
                throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
            }
		} finally {
			JdbcUtil.closeStatement(statement);
		}
	}

	/**
	 * Reads the schema's identity attribute through getAttribute; a null value means the row has
	 * no usable identity and raises an error naming the attribute.
	 */
	private String getId(Schema schema, ResultSet result)
			throws ConnectorException {
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);
		if (id == null) {
			throw new ConnectorException("Identity attribute ["
					+ idAttrName + "] was not found.");
		}
		return id;
	}

    /**
     * Parses permissions and roles and add it into direct attributes
     *
     * @param object Resource object to be read.
     */
	private void getDirectPermissions(ResourceObject object) {
        // update roles
        String dbName = (String) object.getAttribute("database_name");
        // Each role gets the container suffix: "db_owner" on database "Sales" becomes
        // "db_owner@Sales", and for logins database_name is the server name, so "sysadmin" becomes
        // "sysadmin@SRV".
        List<String> roles = (List)object.getAttribute("roles");
        List<String> newRoles = new ArrayList<String>();
        if(roles != null) {
            for (String r : roles) {
                newRoles.add(r + "@" + dbName);
            }
            object.put("roles", newRoles);
        }

        // update permissions

        List<String> permissions = (List) object.getAttribute("permissions");
		// The strings come from getPerms as "target: STATE PERMISSION: GRANTOR: name".
		List<Permission> permsList = new ArrayList<Permission>();
        if(permissions != null) {
            for (String p : permissions) {
                // Example "[dbo].[orders] (USER_TABLE): GRANT SELECT: GRANTOR: dbo": target is the
                // text before the first colon, "[dbo].[orders] (USER_TABLE)".
                String target = p.substring(0, p.indexOf(":"));
                // Skipping the colon and its following space leaves "GRANT SELECT: GRANTOR: dbo".
                String right = p.substring(p.indexOf(":") + 2);
                // The annotation is what follows the next colon and space, "GRANTOR: dbo"; for a
                // fixed-role entry "DATABASE: perm:  " it is a single space.
                String anote = right.substring(right.indexOf(":") + 2);
                // The right is cut at its colon, leaving "GRANT SELECT", or "perm" for a
                // fixed-role entry.
                right = right.substring(0, right.indexOf(":"));
                Permission perm = new Permission();
                perm.setRights(right);
                perm.setTarget(target);
                perm.setAnnotation(anote);

                permsList.add(perm);
            }
        }

        // update disp name and identity
        String name = (String) object.getAttribute("name");

        // Only group objects get their identity and display name rewritten to name@database_name;
        // accounts keep the identity set earlier.
        if(!_isObjectTypeAccount){
            object.setDisplayName(name + "@" + dbName);
            object.setIdentity(name + "@" + dbName);
        }

		// directPermissions is set only when at least one permission was parsed.
		if (!permsList.isEmpty())
			object.put("directPermissions", permsList);

		// The raw permission strings are removed, leaving only directPermissions.
		object.put("permissions", null);
	}

    /**
     * Gets the permissions for each account found
     *
     * @param connection Connectiong for mssql server
     * @param object object resourece which is already read.
     * @throws ConnectorException
     */
    private void getPerms(Connection connection, ResourceObject object) throws ConnectorException {
        // Builds one text line per permission for the principal and stores the list under
        // permissions: server-level grants for logins and server roles, database-level grants
        // otherwise. The fixed-role permissions are added to the same list first. Lines have the
        // form "object (object type): STATE PERMISSION: GRANTOR: name", which getDirectPermissions
        // splits again.
        String queryDBUserPerm = null;
		PreparedStatement stmtUserPerm = null;
		ResultSet rsUserPerm = null;

        try {
			ArrayList<String> list = new ArrayList<String>();

            // Logins and server roles carry database_name equal to server_name, which selects the
            // server permission query.
            if (object.getStringAttribute("database_name")
					.equals(object.getStringAttribute("server_name"))) {
                // User permissions query in master db
				stmtUserPerm = getStatement(connection, " SELECT "
						+ "dp.name " + "AS principal_name, dp.principal_id, " +
                        " dp.type_desc AS principal_type_desc, " +
                        "grantor.name AS grantor, "
								+ "p.class_desc, p.major_id, (select  case  type_desc " +
                        "when 'SQL_LOGIN' then 'LOGIN' " +
                        "when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end " +
                        "from sys.server_principals  where principal_id = p.major_id ) " +
                        "as securable , 'object_name' = CASE class_desc "
							+ "    WHEN  'DATABASE' THEN DB_NAME() "
							+ "WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id) "
							+ "    WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id)"
							+ " WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id) "
							+ "    WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id)"
							+ " WHEN  'TYPE' THEN TYPE_NAME(major_id)"
							+ "     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)"
							+ "     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id)"
							+ " WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)"
							+ "     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id)"
							+ " WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id)"
							+ " WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id)"
							+ " WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id)"
							+ " WHEN 'SYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id)"
							+ " WHEN 'CERTIFICATE' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id)"
							+ " WHEN 'ASYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id)"
							+ " WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id)"
							+ " WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id)"
							+ " WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) "
							+ "ELSE '?' END, "
							+ "p.permission_name, "
							+ "ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid "
                            + "FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id "
							+ "LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id "
							+ "LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id "
							+ "WHERE  dp.principal_id = ? " +
                            "ORDER BY object_name  ");
				// The principal id binds the single placeholder.
				String pid = object.getStringAttribute("principal_id");
				stmtUserPerm.setString(1, pid);
				// Adds "SERVER: perm:  " lines only when the object's name equals a fixed server
				// role.
				getServerFixedRolePerms(connection, object, list);

            } else {
                // fetch permissions for db users
                StringBuilder sqlBuilder = new StringBuilder();
                String dbname = object.getStringAttribute("database_name");
				// Database-level grants: the query reads the named database's catalog views, while
				// OBJECT_NAME takes the bound database id.
				sqlBuilder.append("SELECT dp.name ");
				sqlBuilder.append("AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc,  "
								+ "grantor.name AS grantor,");

				// Two class names are rewritten with a space, so the later branches compare
				// against "ASYMMETRIC KEY" and "SYMMETRIC KEY".
				sqlBuilder
						.append("class_desc =  case p.class_desc "
								+ "when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' "
								+ "when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' "
								+ "else p.class_desc end ,");
				// here ? = database_id
				sqlBuilder.append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?)");
                // Columns for each kind of securable are selected side by side; the branch below
                // picks the one that matches class_desc.
                sqlBuilder.append(" as fun_object_name ,( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name");
				sqlBuilder
						.append(",( select name from sys.database_principals where principal_id = p.major_id "
								+ " ) AS object_name,");
                sqlBuilder.append("( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , "
								+ "(select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");
				sqlBuilder.append("( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");

				sqlBuilder
						.append("( select  case  type_desc "
								+ "when 'SQL_USER' then 'USER' "
								+ "when 'CERTIFICATE_MAPPED_USER' then 'USER' "
								+ "when 'DATABASE_ROLE' then 'DATABASE ROLE' "
								+ "when 'APPLICATION_ROLE' then 'APPLICATION ROLE' "
								+ "when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' "
								+ "when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' " +
                                " else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
				sqlBuilder.append("p.permission_name, ao.type_desc AS "
						+ "object_desc, p.state_desc AS permission_state_desc,  "
						+ " dp.sid" + " FROM ");
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.database_permissions p "
                        + "INNER JOIN "); // get permissions for selected
											// principal
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.database_principals dp ");
				sqlBuilder.append(" ON p.grantee_principal_id = dp.principal_id "
						+ "LEFT JOIN ");
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.database_principals grantor "
						+ "ON p.grantor_principal_id = grantor.principal_id "
						+ "LEFT JOIN "); // get grantor name
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.all_objects ao "
						+ "ON p.major_id = ao.object_id WHERE dp.principal_id ="
						+ object.getStringAttribute("principal_id")
						+ " ORDER BY object_name  ");
				queryDBUserPerm = sqlBuilder.toString();

                stmtUserPerm = getStatement(connection, queryDBUserPerm);
				// Binds the database id as OBJECT_NAME's second argument.
				String dbid = object.getStringAttribute("database_id");
				stmtUserPerm.setString(1, dbid);
				// Adds "DATABASE: perm:  " lines only when the object's name equals a fixed
				// database role.
				getDbFixedRolePerms(connection, object, list);

			}
			rsUserPerm = executeStatement(stmtUserPerm, true);

			while (rsUserPerm.next()) {

				String objectname = rsUserPerm.getString("object_name");
				String objectdesc = rsUserPerm.getString("object_desc");
				String permissionname = rsUserPerm.getString("permission_name");
				String permissionstatedesc = rsUserPerm
						.getString("permission_state_desc");
				String classdesc = rsUserPerm.getString("class_desc");
				String grantor = rsUserPerm.getString("grantor");
				String securable = rsUserPerm.getString("securable");

				// The object name is chosen per class; example: class DATABASE_PRINCIPAL,
				// securable "USER", object_name "bob" gives "USER.[bob]".
				if (!Util.isNullOrEmpty(classdesc)) {
					if (classdesc.equals("SERVER_PRINCIPAL")
							|| classdesc.equals("DATABASE_PRINCIPAL")) {
						objectname = securable + ".[" + objectname + "]";
					} else if (classdesc.equals("OBJECT_OR_COLUMN")) {
						objectname = "["
								+ rsUserPerm.getString("fun_object_schema")
								+ "].["
								+ rsUserPerm.getString("fun_object_name") + "]";
					} else if (classdesc.equals("ASSEMBLY")) {

						objectname = classdesc + ".["
								+ rsUserPerm.getString("assembly_name") + "]";

					} else if (classdesc.equals("SYMMETRIC KEY")) {
						objectname = classdesc + ".["
								+ rsUserPerm.getString("symmetric_key") + "]";
					} else if (classdesc.equals("ASYMMETRIC KEY")) {
						objectname = classdesc + ".["
								+ rsUserPerm.getString("asymmetric_key") + "]";
					} else {
                        // fall back to the server principal name when no object name was found
                        if (Util.isNullOrEmpty(objectname)) {
                            objectname = rsUserPerm.getString("ser_object_name");
                        }

                        // Other classes get a "CLASS.[name]" form, e.g. "ENDPOINT.[TSQL Default
                        // TCP]".
                        objectname = classdesc + ".[" + objectname + "]";
					}
				}

                // DATABASE and SERVER grants have no object, so the class name alone becomes the
                // target, e.g. "DATABASE: GRANT CONNECT: GRANTOR: dbo".
                if ("DATABASE".equals(classdesc)
						|| "SERVER".equals(classdesc)) {
					objectname = classdesc;
				}

                // Rows that end with no object name are dropped.
                if (null != objectname) {
					// Example with an object type: "[dbo].[orders] (USER_TABLE): GRANT SELECT:
					// GRANTOR: dbo".
					if (null == objectdesc) {
						list.add(objectname + ": " + permissionstatedesc + " "
								+ permissionname + ": GRANTOR: " + grantor);
					} else {
						list.add(objectname + " (" + objectdesc + "): "
								+ permissionstatedesc + " " + permissionname
								+ ": GRANTOR: " + grantor);
					}
				}

			}
            // An empty list leaves the attribute unset.
            if (!list.isEmpty()) {
				object.put("permissions", list);
			}

		} catch (SQLException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to get permissions " + ex.getMessage());

			}
			throw new ConnectorException("Unable to get permissions "
					+ ex.getMessage());
        } finally {
			JdbcUtil.closeStatement(stmtUserPerm);
			JdbcUtil.closeResult(rsUserPerm);

		}

	}

    /**
     * Reads role memberships for the object's principal id and stores the role names under roles:
     * server role membership for logins and server roles, database role membership for users of an
     * included database.
     */
    private void getRoles(java.sql.Connection connection, ResourceObject object)
            throws ConnectorException {
        String sql = null;
        String principal_id = object.getStringAttribute("principal_id");
        String database_name = object.getStringAttribute("database_name");

        // Same server/database test as getPerms: database_name equal to server_name means a server
        // principal.
        if (database_name.equals(object.getStringAttribute("server_name"))) {

            sql = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";

        } else if (isIncludedDatabase(database_name)) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append(" SELECT rmRoles.role_principal_id,dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (");
            // Membership and principal views are read from the user's own database by three-part
            // name.
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_role_members rmRoles LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(database_name));
            sqlBuilder.append(".sys.database_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id WHERE member_principal_id = ? ORDER BY role_name");
            sql = sqlBuilder.toString();
        }

        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            statement = getStatement(connection, sql);

            // The principal id binds the member filter.
            statement.setString(1, principal_id);

            ArrayList<String> list = new ArrayList<>();

            boolean success = statement.execute();

            if (success) {
                result = executeStatement(statement, true);
                while (result.next()) {
                    String rolename = result.getString("role_name");
                    list.add(rolename);
                }
                // roles is set only when at least one membership was found.
                if (!list.isEmpty()) {
                    object.put("roles", list);
                }

            }
        } catch (SQLException ex) {

            if (_log.isErrorEnabled()) {
                _log.error("Unable to get roles  " + ex);
            }

            throw new ConnectorException("Unable to get roles " + ex.getMessage());
        } finally {
            JdbcUtil.closeResult(result);
            JdbcUtil.closeStatement(statement);
        }

    }

    /**
     * Lists the fixed database roles with sp_helpdbfixedrole; for a role whose name equals the
     * object's name exactly, sp_dbfixedrolepermission supplies its permissions, each added as
     * "DATABASE: perm:  " so that getDirectPermissions reads the target "DATABASE". An ordinary
     * user matches no fixed role and adds nothing.
     */
    private void getDbFixedRolePerms(Connection connection, ResourceObject object, ArrayList<String> list) throws ConnectorException {

        PreparedStatement fixedRoles = null;
        PreparedStatement rolePerm = null;
        ResultSet fRoles = null;
        ResultSet rolePerms = null;
        try {
            fixedRoles = getStatement(connection, "exec sp_helpdbfixedrole");
            boolean success = fixedRoles.execute();
            if (success) {
                fRoles = executeStatement(fixedRoles, true);

                while (fRoles.next()) {
                    String dbFixedRole = fRoles.getString("DbFixedRole");

                    if (dbFixedRole.equals(object.getStringAttribute("name"))) {
                        rolePerm = getStatement(connection, "exec sp_dbfixedrolepermission ?");
                        rolePerm.setString(1, dbFixedRole);

                        success = rolePerm.execute();
                        if (success) {
                            rolePerms = executeStatement(rolePerm, true);
                            while (rolePerms.next()) {
                                String perm = rolePerms.getString("Permission");
                                list.add("DATABASE: " + perm + ":  ");
                            }

                            // The inner cursor is closed per matched role and cleared so the
                            // finally block does not close it twice.
                            rolePerms.close();
                            rolePerms = null;
                        }

                    }

                }

                fRoles.close();
                fRoles = null;
            }

        } catch (SQLException ex) {

            if (_log.isErrorEnabled()) {
                _log.error("Unable to retrieve Fixed roles  " + ex);
            }

            throw new ConnectorException("Unable to retrieve fixed roles " + ex.getMessage());
        } finally {
            JdbcUtil.closeResult(rolePerms);
            JdbcUtil.closeResult(fRoles);
            JdbcUtil.closeStatement(rolePerm);
            JdbcUtil.closeStatement(fixedRoles);
        }
    }

    /**
     * Same pattern at server level with sp_helpsrvrole and sp_srvrolepermission, adding "SERVER:
     * perm:  " lines. One prepared statement is reused for every matching role, and any failure is
     * logged and not rethrown, so the permission read goes on without the fixed-role lines.
     */
    private void getServerFixedRolePerms(Connection connection, ResourceObject object, ArrayList<String> list) throws ConnectorException {

        PreparedStatement fixedRolesStmt = null;

        try {
            fixedRolesStmt = getStatement(connection, "exec sp_helpsrvrole");
            boolean success = fixedRolesStmt.execute();
            if (success) {
                ResultSet fRoles = executeStatement(fixedRolesStmt, true);
                String roleName = object.getStringAttribute("name");
                PreparedStatement rolePermStmt = getStatement(connection, "exec sp_srvrolepermission ?");
                while (fRoles.next()) {
                    String dbFixedRole = fRoles.getString("ServerRole");
                    if (dbFixedRole.equals(roleName)) {

                        rolePermStmt.setString(1, dbFixedRole);

                        success = rolePermStmt.execute();
                        if (success) {
                            ResultSet rolePermsRes = executeStatement(rolePermStmt, true);

                            while (rolePermsRes.next()) {
                                String perm = rolePermsRes.getString("Permission");

                                list.add("SERVER: " + perm + ":  ");
                            }

                            JdbcUtil.closeResult(rolePermsRes);
                            rolePermsRes = null;
                        }
                    }
                }

                JdbcUtil.closeStatement(rolePermStmt);
                rolePermStmt = null;
                JdbcUtil.closeResult(fRoles);
                fRoles = null;
            }

        } catch (Exception e) {

            if (_log.isErrorEnabled()) {
                _log.error("\nException occured in getting ServerFixedRole Permission ", e);
            }
            JdbcUtil.closeStatement(fixedRolesStmt);
            fixedRolesStmt = null;
        } finally {
            JdbcUtil.closeStatement(fixedRolesStmt);
        }
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {

        // The plan-level result starts committed; each request's own outcome goes on that request.
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");
        if (_log.isDebugEnabled())
            _log.debug("Start provisioning");
        if (plan != null) {
            try {
                if (_log.isDebugEnabled()) {
                    _log.debug("Provisioning plan: ");
                    logPlan(plan);
                }
                /** Get All request of the plan **/
                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    ProvisioningResult accountresult = null;
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        String objectType = null;
                        objectType = req.getType();
                        // A request with no type is handled as an account.
                        if (objectType == null)
                            objectType = "account";
                        try {
                            accountresult = new ProvisioningResult();
                            /** handle the request **/
                            handleObjectRequest(req);
                            accountresult.setStatus("committed");
                            // After anything but a delete, the object is read back with getObject;
                            // a failure there also sends the request to the failure branch.
                            if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                                accountresult.setObject(getObject(objectType, req.getNativeIdentity(), null));
                            }

                        } catch (Exception e) {
                            if (_log.isErrorEnabled()) {
                                _log.error("\nException occured in handling Object Request. ", e);
                            }
                            // On failure the request's own result receives the error and is
                            // marked failed.
                            String strActualError = e.getMessage();

                            /** Added error to result **/
                            accountresult.addError(strActualError);
                            accountresult.setStatus("failed");
                            shouldRetry(e, null, accountresult);
                            req.setResult(accountresult);
                            continue;
                        }
                        /** Added request result to a plan **/
                        req.setResult(accountresult);
                        /*
                         * roles will be added while create request if in case if user needs to be
                         * provision with roles.
                         */
                        if (req.getResult().getStatus().equals("committed") && req.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && objectType.equals("account")) {
                            getAccountRequest(plan, req);
                        }

                    }
                    if (_log.isDebugEnabled()) {
                        _log.debug("Provisioning Plan: ");
                        logPlan(plan);
                    }
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("\nException occured in handling Object Request. ", e);
                }

                result.addError(e.getMessage());
                result.setStatus("failed");

                // A failure outside the per-request handling is rethrown as GeneralException, so
                // the result built here is not returned.
                throw new GeneralException(e);

            }

            if (_log.isDebugEnabled()) {
                _log.debug("Provisioning completed.");
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("provision complete : ");
            logPlan(plan);
        }
        return result;
    }

    /**
     * This method handles a single request: create, modify, delete, enable or disable
     * 
     * @param objectReq
     *                  the object request
     * @throws Exception
     *                   the exception
     */

    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {

        // Opens a connection, sets up the server name and database sets, then calls the method for
        // the request's operation.
        java.sql.Connection connection = null;
        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        // Tags log output with the operation, identity and object type.
        LoggerUtil.setOperation(op.toString());
        LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
        if (objectReq.isGroupRequest()) {
            LoggerUtil.setObjectType("group");
        } else {
            LoggerUtil.setObjectType("account");
        }
        try {
            // Get the server.Establish the connection and
            // check the target for user management.
            connection = getConnection(getSchema("account"), null);
            // The server name and database sets must be in place before dispatch, because every
            // operation compares its container against them.
            getServer(connection);
            checkDatabaseAccess(connection);

            if (op == null || objectReq == null)
                throw new ConnectorException("Request is not provided");

            // Determine request type and call appropriate method
            switch (op) {
                case Create:
                    create(connection, objectReq);
                    break;
                case Modify:
                    modify(connection, objectReq);
                    break;
                case Delete:
                    delete(connection, objectReq);
                    break;
                case Disable:
                    // Enable and disable cast the request to AccountRequest.
                    disable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                case Enable:
                    enable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                // Operations other than the five listed do nothing.
                default:
                    break;
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally {
            // The connection is closed after each request, whatever the outcome.
            closeConnection(connection);
        }
    }

    /**
     * This method implements update operation "enable" for a mssql-server
     * account. account object containing info about the account.
     * 
     * @throws ConnectorException
     *                            If any parameters are missing or error occurred
     *                            preparing or
     *                            committing SQL
     * @throws ObjectNotFoundException
     *                                 If account or role is not found.
     *                                 only be applied to an
     *                                 AccountRequests.
     */

    public void enable(Connection connection, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {

        // Applies any attribute changes first through modify, then enables a login; database users
        // cannot be enabled, and a container that is neither the server nor a known database
        // changes nothing.
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in enable");
        }
        String user = null;
        String type = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();

        try {

            user = account.getNativeIdentity();
            String tempuser = user;

            // Splits login@container at the first "@"; tempuser keeps the full identity for the
            // error message.
            if (!user.contains("@")) {
                throw new ConnectorException("nativeIdentity needs to be in form of login@server ");
            } else {
                int delimiterIndex = user.indexOf("@");
                type = user.substring(delimiterIndex + 1, user.length());
                user = user.substring(0, delimiterIndex);

            }

            // Modify | rename ServerAccount
            if (!Util.isEmpty(attrRequests_list)) {
                // Attribute requests on the same request, such as a rename or password, run before
                // the enable.
                modify(connection, account);
            }

            // The server comparison ignores case; enableOrDisableAccount with true issues ALTER
            // LOGIN ... ENABLE.
            if (type != null && serverName.equalsIgnoreCase(type)) {
                enableOrDisableAccount(connection, user, true);
            } else if (type != null && _dbNameList.contains(type)) {
                throw new ConnectorException("Enable functionality not supported for Database User" + tempuser + " ");
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(rs1);
            JdbcUtil.closeStatement(statement1);
        }

    }

    /**
     * This method implements update operation "disable" for a mssql-server
     * account. account objects containing info about the account.
     * 
     * @throws ConnectorException
     *                            If any parameters are missing or there is
     *                            an
     *                            error occurred preparing or committing SQL
     * @throws ObjectNotFoundException
     *                                 If account or role is not found.
     *                                 only be applied to an
     *                                 AccountRequests.
     */
    public void disable(Connection connection, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {
        // Mirror of enable: attribute changes first, then the login is disabled; database users
        // are rejected.
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in disable");
        }
        String user = null;
        String type = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        PreparedStatement statement = null;
        PreparedStatement statement1 = null;
        List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();

        try {

            user = account.getNativeIdentity();
            String tempuser = user;
            if (!user.contains("@")) {

                throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
            } else {
                int delimiterIndex = user.indexOf("@");
                type = user.substring(delimiterIndex + 1, user.length());
                user = user.substring(0, delimiterIndex);

            }
            // Modify | rename ServerAccount
            if (!Util.isEmpty(attrRequests_list)) {
                modify(connection, account);
            }

            if (type != null && serverName.equalsIgnoreCase(type)) {
                // false makes enableOrDisableAccount issue ALTER LOGIN ... DISABLE.
                enableOrDisableAccount(connection, user, false);
            } else if (type != null && _dbNameList.contains(type)) {
                throw new ConnectorException("Disable functionality not supported for Database User " + tempuser + " ");
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled())
                _log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(rs1);
            JdbcUtil.closeStatement(statement1);
        }

    }

    /**
     * This method implements update operation "disable"/"enable" for a mssql-server
     * login.
     * 
     * @throws ConnectorException
     *                            If the login is missing, already in the requested
     *                            state, or an error occurred preparing or
     *                            committing SQL
     */
    private void enableOrDisableAccount(Connection connection, String user, boolean isEnable) throws ConnectorException {
        // Reads the login's is_disabled bit and issues the change only when it differs from the
        // requested state.
        StringBuilder sqlBuilder = new StringBuilder();

        PreparedStatement stmtEnableOrDisable = null;
        ResultSet rsEnableOrDisable = null;

        try {
            sqlBuilder.append("select is_disabled from sys.server_principals where name = ?");
            String status = sqlBuilder.toString();
            if (user == null) {
                throw new ConnectorException("Did not receive a valid username:" + user);
            }
            stmtEnableOrDisable = getStatement(connection, status);
            stmtEnableOrDisable.setString(1, user);
            rsEnableOrDisable = executeStatement(stmtEnableOrDisable, true);
            if (null != rsEnableOrDisable) {
                StringBuffer queryEnableOrDisable = new StringBuffer("alter login ");

                // No row means the login does not exist, which is an error.
                if (rsEnableOrDisable.next()) {
                    String isDisabled = rsEnableOrDisable.getString("is_disabled");

                    if (isDisabled != null) {
                        queryEnableOrDisable.append(Util.quoteNameSQLObject(user));

                        // Example: enabling "app" while is_disabled is "1" builds "alter login "
                        // plus the quoted name plus " enable".
                        if (isDisabled.equals("1") && isEnable) {
                            queryEnableOrDisable.append(" enable");
                            if (_log.isDebugEnabled()) {
                                _log.debug("Enable Account Query is: " + queryEnableOrDisable.toString());
                            }
                        } else if (isDisabled.equals("0") && !isEnable) {

                            queryEnableOrDisable.append(" disable");
                            if (_log.isDebugEnabled()) {
                                _log.debug("Disable Account Query is: " + queryEnableOrDisable.toString());
                            }
                        } else if (isEnable) {
                            throw new ConnectorException("The account " + user + " is already Enabled");
                        } else {
                            throw new ConnectorException("The account " + user + " is already Disabled");
                        }

                        // The statement variable is reused for the ALTER LOGIN, and the finally
                        // block closes that statement.
                        stmtEnableOrDisable = getStatement(connection, queryEnableOrDisable.toString());

                        executeStatement(stmtEnableOrDisable, false);
                    }
                } else {
                    throw new ConnectorException("The user " + user + " does not exist on manage system");
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);
        } finally {
            JdbcUtil.closeResult(rsEnableOrDisable);
            JdbcUtil.closeStatement(stmtEnableOrDisable);
        }

    }

    /**
     * Populates the serverRoleList and databaseRoleList
     * 
     * @param addRoleList    : List of current account roles
     * @param serverRoleList : List of server roles
     */
    @SuppressWarnings("unchecked")
    public void populateRoleList(HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleList, HashMap<ProvisioningPlan.AttributeRequest, Object> serverRoleList) throws ConnectorException {

        // Splits the requested roles by container: roles on the server go to serverRoleList, roles
        // on a database go to _databaseRoleList, which the caller must have created.
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in populateRoleList");
        }

        Iterator<Map.Entry<ProvisioningPlan.AttributeRequest, Object>> roles = addRoleList.entrySet().iterator();

        String tempRoleType = null;
        String currRoleName = null;

        while (roles.hasNext()) {
            Map.Entry<ProvisioningPlan.AttributeRequest, Object> roleAttributeRequest = roles.next();
            Object roleName = roleAttributeRequest.getValue();
            // A single role value must contain "@" with something after it, or the request fails.
            if (roleName instanceof String) {
                String tempRoleName = (String) roleName;
                tempRoleType = null;
                if (tempRoleName.contains("@")) {
                    int delimiterIndex = tempRoleName.indexOf("@");
                    tempRoleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
                }
                if (Util.isNothing(tempRoleType)) {
                    throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                } else {
                    // The container is compared with the server name ignoring case; anything else
                    // is treated as a database.
                    if (tempRoleType.equalsIgnoreCase(serverName)) {

                        serverRoleList.put(roleAttributeRequest.getKey(), roleName);
                    } else {
                        _databaseRoleList.put(roleAttributeRequest.getKey(), roleName);
                    }

                }
            }

            // A list is split into server and database parts under the same request key; entries
            // without "@" are skipped. Example: ["sysadmin@SRV", "db_owner@Sales"] on server SRV
            // puts [sysadmin@SRV] in serverRoleList and [db_owner@Sales] in _databaseRoleList.
            if (roleName instanceof List) {
                List<String> tempRoleNameList = (List<String>) roleName;
                List<Object> tempServerList = new ArrayList<>();
                List<Object> tempDatabaseList = new ArrayList<>();

                if (!Util.isEmpty(tempRoleNameList)) {
                    for (int i = 0; i < tempRoleNameList.size(); i++) {

                        currRoleName = tempRoleNameList.get(i);

                        if (currRoleName.contains("@")) {
                            int delimiterIndex = currRoleName.indexOf("@");
                            tempRoleType = currRoleName.substring(delimiterIndex + 1, currRoleName.length());

                            if (Util.isNothing(tempRoleType)) {
                                throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                            } else {
                                if (tempRoleType.equalsIgnoreCase(serverName)) {
                                    tempServerList.add(currRoleName);
                                } else {
                                    tempDatabaseList.add(currRoleName);
                                }
                            }
                        }
                    }

                    if (!Util.isEmpty(tempServerList)) {
                        serverRoleList.put(roleAttributeRequest.getKey(), tempServerList);
                    }
                    if (!Util.isEmpty(tempDatabaseList)) {
                        _databaseRoleList.put(roleAttributeRequest.getKey(), tempDatabaseList);
                    }
                }
            }

        }

    }
    /**
     * Creates a database or application role for group requests, or a Windows or SQL login for
     * account requests on the server, followed by its role assignments and database users.
     * Database users cannot be created directly; they are only made through the DBUser attribute
     * or for pending database roles of a new login.
     */
    public void create(Connection connection, ProvisioningPlan.AbstractRequest object) throws ConnectorException {

        if(_log.isDebugEnabled()) _log.debug("Enter in create");
        // Reset per create so dbUserOperation only looks for pending roles when this create set
        // it.
        _databaseRolesFlag = false;
        PreparedStatement statement = null;
        String sql = null;
        ProvisioningPlan.Operation operation = null;
        String entityCreated = null;
        String role = null;
        List<String> roleList = null;
        try {

            List<ProvisioningPlan.AttributeRequest> attrRequests = object.getAttributeRequests();
            ProvisioningPlan.AttributeRequest temp = null;
            HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
            HashMap<ProvisioningPlan.AttributeRequest, Object> serverRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
            roleList = new ArrayList<String>();
            String name = null;
            String password = null;
            String database_name = null;
            String server_name = null;
            String type_desc = null;
            String svrLogin = null;
            String maskedPasswordString = null;
            // Group creation needs attribute requests, because the name, container and role type
            // come from them.
            if ((object.getType() != null && object.getType().equals("group")) || (object.isGroupRequest())) {
                if (Util.size(attrRequests) == 0) {
                    throw(new Exception(
                            "GroupRequest for ["
                                    + object.getNativeIdentity()
                                    + "] for ["
                                    + object.getApplication()
                                    + "] did not have any attribute requests."));
                }
                for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
                    if (attrRequest.getName().equalsIgnoreCase("native_identity")) {
                        // The native_identity attribute carries name@database, and the request's
                        // native identity is reset to that value.
                        name = (String) attrRequest.getValue();
                        if(!name.contains("@")){
                            throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
                        }
                        else{
                            int delimiterIndex = name.indexOf("@");
                            database_name = name.substring(delimiterIndex+1,name.length());
                            name = name.substring(0,delimiterIndex);
                            object.setNativeIdentity(name+"@"+database_name);
                        }
                        if(_log.isDebugEnabled()) _log.debug("Group Name - " + name);
                    }
                    if (attrRequest.getName().equalsIgnoreCase("type_desc")) {
                        type_desc = (String) attrRequest.getValue();
                        if(_log.isDebugEnabled()) _log.debug("type_desc - "+ type_desc);
                    }
                    if (attrRequest.getName().equalsIgnoreCase("password")) {
                        password = (String) attrRequest.getValue();
                    }
                }
                // Roles can be created only inside a reachable database, not on the server.
                if (database_name != null && serverName.equals(database_name))
                    throw  new ConnectorException("Server Group name can not be added");
                if (database_name == null || !_priviledgedDBList.contains(database_name)){
                    throw  new ConnectorException("Group name or database name is not valid");
                }
                // DATABASE_ROLE creates a plain role in the chosen database after switching to it.
                if (type_desc.equalsIgnoreCase("DATABASE_ROLE")) {
                    if (database_name == null || name == null) {
                        throw new ConnectorException("Group name or database name is not provided");
                    } else {
                        StringBuilder sqlBuilder = new StringBuilder();
                        useDatabase(database_name, connection);
                        sqlBuilder.append("CREATE ROLE ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sql = sqlBuilder.toString();
                    }
                }
                else if(type_desc.equalsIgnoreCase("APPLICATION_ROLE")){
                    if (database_name == null || name == null||password == null) {
                        throw new ConnectorException("Group name or database name or password is not provided");
                    } else {
                        StringBuilder sqlBuilder = new StringBuilder();
                        useDatabase(database_name, connection);
                        sqlBuilder.append("CREATE APPLICATION ROLE ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sqlBuilder.append("with password = '");
                        sqlBuilder.append(Util.quoteSQLPassword(password));
                        sqlBuilder.append("'");
                        sql = sqlBuilder.toString();
                    }
                }
                // A type_desc other than the two role types builds no statement and creates
                // nothing.
                if (sql != null) {
                    if (null != password) {
                        // The logged copy of the SQL has the password text replaced with
                        // asterisks.
                        maskedPasswordString = sql.toString().replace(password, "********");
                        if (_log.isDebugEnabled()) {
                            _log.debug("Query to Create entitlement is " + maskedPasswordString);
                        }
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug("Query to Create entitlement is " + sql);
                        }
                    }
                    statement = getStatement(connection, sql);
                    executeStatement(statement, false);
                }
            } else if ((object.getType() != null && object.getType().equals("account")) || (object.isAccountRequest())) {
                // For accounts the container comes from the request's native identity, e.g.
                // "app@SRV" gives name "app" and container "SRV".
                String data = object.getNativeIdentity();
                if (data != null) {
                    if (!data.contains("@")) {
                        throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
                    } else {
                        int delimiterIndex = data.indexOf("@");
                        database_name = data.substring(delimiterIndex + 1, data.length());
                        name = data.substring(0, delimiterIndex);
                    }
                }
                for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
                    temp = attrRequest;
                    Object val = attrRequest.getValue();
                    if (val != null) {
                        // roles may be a single role@container string or a list of them; both are
                        // kept keyed by their attribute request.
                        if(attrRequest.getName().equalsIgnoreCase("roles")) {
                            if (val instanceof String) {
                                role = (String) val;
                                addRoleList.put(attrRequest, role);
                            } else if (val instanceof List) {
                                roleList = (List<String>) val;
                                addRoleList.put(temp, roleList);
                                if (_log.isDebugEnabled())
                                    _log.debug("group - " + roleList);
                            }
                        }
                       if (attrRequest.getName().equalsIgnoreCase("password")) {
                           if (val instanceof String) {
                               password = (String) val;
                           }
                       }
                        if (attrRequest.getName().equalsIgnoreCase("type_desc")) {
                            if(val instanceof String) {
                                type_desc = (String) val;
                            }
                            if (_log.isDebugEnabled()) _log.debug("type_desc - " + type_desc);
                        }
                    }
                }
                // Only a server container creates a login.
                if(database_name!= null && serverName.equalsIgnoreCase(database_name)){
                    // WINDOWS_LOGIN needs only the name: "create login [name] from windows".
                    if (type_desc.equalsIgnoreCase("WINDOWS_LOGIN")){
                        if(name == null){
                            throw new ConnectorException("User name is not provided");
                        }
                        entityCreated = name;
                        sql = null;
                        StringBuilder sqlBuilder = new StringBuilder();
                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sqlBuilder.append(" from windows");
                        sql = sqlBuilder.toString();
                    }
                    else if (type_desc.equalsIgnoreCase("SQL_LOGIN")){
                        if (name == null || password == null){
                            throw new ConnectorException("User name or password is not provided");
                        }
                        entityCreated = name;
                        sql = null;
                        StringBuilder sqlBuilder = new StringBuilder();
                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(name));
                        sqlBuilder.append(" with password='");
                        sqlBuilder.append(Util.quoteSQLPassword(password));
                        sqlBuilder.append("'");
                        sql = sqlBuilder.toString();
                    }
                    // A type_desc other than the two login types builds no statement and nothing
                    // is created.
                    if (sql != null) {
                        if (null != password) {
                            maskedPasswordString = sql.toString().replace(password, "********");
                            if (_log.isDebugEnabled()) {
                                _log.debug("Create Account Query is " + maskedPasswordString);
                            }
                        } else {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Create Account Query is " + sql);
                            }
                        }
                        statement = getStatement(connection, sql);
                        // The login is created before any role or database user work, since both
                        // refer to it.
                        executeStatement(statement, false);
                        //Add Role
                        if (!Util.isEmpty(addRoleList)) {
                            // A fresh map for this create, filled by populateRoleList.
                            _databaseRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
                            populateRoleList(addRoleList, serverRoleList);
                            if (!Util.isEmpty(serverRoleList)) {
                                if (_log.isDebugEnabled()) _log.debug("Server role list is " + serverRoleList);
                                // Server roles are applied right away, with the server name as the
                                // container.
                                parseRoleList(connection, name, serverRoleList, database_name);
                            }
                            if (!Util.isEmpty(_databaseRoleList)) {
                                if (_log.isDebugEnabled()) _log.debug("Database role list is " + _databaseRoleList);
                                // Database roles are held back until the matching database users
                                // exist.
                                _databaseRolesFlag = true;
                            }
                        }
                        //For database credentials provisioning
                        if (!Util.isNothing(entityCreated) && !Util.isNothing(database_name)) {
                            // Handles DBUser attribute requests, creating the requested database
                            // users for the new login.
                            createDBUser(connection, object, entityCreated, database_name);
                        }
                        //For database role provisioning
                        if (!Util.isEmpty(_databaseRoleList)) {
                            // Creates database users in the databases that the remaining database
                            // roles target, then assigns those roles.
                            createDBUsersToAssignDatabaseRoles(connection, entityCreated);
                        }
                    }
                }
                else if (database_name != null && _dbNameList.contains(database_name)){
                    throw new ConnectorException("Creation of SQL_USER or WINDOWS_USER is not supported");
                }
                else{
                    throw new ConnectorException("Invalid Server name given");
                }
            }
        } catch (Exception e) {
            if(_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            throw new ConnectorException(e);
        } finally{
            JdbcUtil.closeStatement(statement);
        }
    }
    /**
     * Adds a login to a server role or a database user to a database role. Failures are not
     * thrown: their text becomes a failed result on the attribute request temp, with the trailing
     * comma removed.
     */
    private void addRoleToLogin(Connection connection,
                                ProvisioningPlan.AttributeRequest temp,
                                String rolename,
                                String entity,
                                String database_name) throws ConnectorException {
        if(_log.isDebugEnabled()) _log.debug("Enter in AddRoleToLogin");
        PreparedStatement validateRoleStatement = null;
        PreparedStatement addRoleStatement = null;
        ResultSet validateRoleResult = null;
        String error = null;
        String addRoleQuery = null;
        String isApplicationRole = null;
        String isDatabaseRole = null;
        String ValidateRoleQuery = null;
        try {
            if(database_name!= null && serverName.equalsIgnoreCase(database_name)) {
                // The server role must exist as a principal of type R.
                ValidateRoleQuery = "SELECT * FROM sys.server_principals where type='R'and name= ?";
                validateRoleStatement = getStatement(connection, ValidateRoleQuery);
                validateRoleStatement.setString(1,rolename);
                validateRoleResult = executeStatement(validateRoleStatement, true);
                while (validateRoleResult.next()) {
                    // sp_addsrvrolemember takes the login first and the role second.
                    addRoleQuery = "sp_addsrvrolemember ?,? ";
                    if (_log.isDebugEnabled())
                        _log.debug("Add Server Role to Login Query is " + addRoleQuery);
                    addRoleStatement = getStatement(connection, addRoleQuery);
                    addRoleStatement.setString(1,entity);
                    addRoleStatement.setString(2,rolename);
                    executeStatement(addRoleStatement, false);
                }
            }
            else if(database_name != null && (isIncludedDatabase(database_name))){
                // Database roles are looked up in sys.sysusers of that database after switching to
                // it.
                useDatabase(database_name,connection);
                addRoleQuery = "select name,isapprole,issqlrole from sys.sysusers where name=? ";
                addRoleStatement = getStatement(connection,addRoleQuery);
                addRoleStatement.setString(1,rolename);
                validateRoleResult = executeStatement(addRoleStatement,true);
                while (validateRoleResult.next()){
                    isApplicationRole = validateRoleResult.getString("isapprole");
                    isDatabaseRole = validateRoleResult.getString ("issqlrole");
                    // Application roles cannot take members and are rejected.
                    if(isApplicationRole.equals("1"))
                    {
                        throw  new ConnectorException("Granting application role is not supported");
                    }
                    else if(isDatabaseRole.equals("1"))
                    {
                        // sp_addrolemember takes the role first and the member second, the reverse
                        // of the server procedure.
                        addRoleQuery = "sp_addrolemember ? ,?";
                        if (_log.isDebugEnabled())
                            _log.debug("Add Database Role to Login Query is " + addRoleQuery);
                    }
                    addRoleStatement = getStatement(connection,addRoleQuery);
                    addRoleStatement.setString(1,rolename);
                    addRoleStatement.setString(2,entity);
                    executeStatement(addRoleStatement,false);
                }
            }
            else {
                // A container that is neither the server nor an included database is rejected.
                throw new ConnectorException("Database or Role is not valid for account " + entity);
            }
        } catch (Exception e){
            if(_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            if (error != null && error.length() > 0) {
                error = error + e.toString() + ",";
            } else {
                error = e.toString() + ",";

            }

        }
        finally {
            JdbcUtil.closeStatement(validateRoleStatement);
            JdbcUtil.closeStatement(addRoleStatement);
            JdbcUtil.closeResult(validateRoleResult);
            if (error != null && error.length() > 0) {
                // Drops the trailing comma before the error is recorded.
                error = error.substring(0, error.length() - 1);
                ProvisioningResult provisioningResult = new ProvisioningResult();
                provisioningResult.setStatus("failed");
                provisioningResult.addError(error);
                temp.setResult(provisioningResult);
            }
        }

    }
    /**
     * Removes a login from a server role or a user from a database role with named procedure
     * parameters; like addRoleToLogin it records failures on temp instead of throwing.
     */
    private void removeRoleFromLogin(Connection connection,
                                ProvisioningPlan.AttributeRequest temp,
                                String rolename,
                                String entity,
                                String database_name) throws ConnectorException {
        if (_log.isDebugEnabled()) _log.debug("Enter in removeRoleFromLogin");
        String removeRoleQuery = null ;
        String error=null;
        StringBuilder sqlBuilder;
        PreparedStatement removeRoleStatement = null;
        try{
            if(database_name!= null && serverName.equalsIgnoreCase(database_name)){
                // Named parameters make the order explicit: @loginame is the login, @rolename the
                // role.
                removeRoleQuery = "sp_dropsrvrolemember @loginame = ?, @rolename =?";
                if (_log.isDebugEnabled())
                    _log.debug("Remove ServerRole member query is: " + removeRoleQuery);
                removeRoleStatement = getStatement(connection,removeRoleQuery);
                removeRoleStatement.setString(1,entity);
                removeRoleStatement.setString(2,rolename);
                executeStatement(removeRoleStatement,false);
            }
            else if(database_name != null && (isIncludedDatabase(database_name))){
                // Database role membership is changed inside the role's own database.
                useDatabase(database_name,connection);
                sqlBuilder = new StringBuilder();
                sqlBuilder.append("sp_droprolemember  @rolename =?,");
                sqlBuilder.append("@membername = ? ");
                removeRoleQuery = sqlBuilder.toString();
                if (_log.isDebugEnabled())
                    _log.debug("Remove Database member query is: " + removeRoleQuery);
                removeRoleStatement = getStatement(connection,removeRoleQuery);
                removeRoleStatement.setString(1,rolename);
                removeRoleStatement.setString(2,entity);
                executeStatement(removeRoleStatement,false);
            }
            else {
                throw new ConnectorException("Database or Role is not valid for account " + entity);
            }
       }catch (Exception e){
            if(_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            if (error != null && error.length() > 0) {
                error = error + e.toString() + ",";
            } else {
                error = e.toString() + ",";
            }
        }finally {
            JdbcUtil.closeStatement(removeRoleStatement);
           if (error != null && error.length() > 0) {
            error = error.substring(0, error.length() - 1);
            ProvisioningResult provisioningResult = new ProvisioningResult();
            provisioningResult.setStatus("failed");
            provisioningResult.addError(error);
            temp.setResult(provisioningResult);
           }
        }
    }

    private void parseRoleList(Connection connection, String entity, HashMap<ProvisioningPlan.AttributeRequest, Object> roleListHashMap, String entityType) throws ConnectorException {
        if (_log.isDebugEnabled()) _log.debug("Enter in parseRoleList ");
        String roleName = null;
        String roleType = null;
        String error = null;
        int addRoleListSize;
        List<String> roleList;
        List<String> valueList = new ArrayList<String>();
        ProvisioningPlan.AttributeRequest temp = null;
        ProvisioningPlan.Operation opName = null;
        String operationName = null;
        StringBuilder errorBuilder = new StringBuilder();
        try {
            if (entity.contains("@")) {
                int delimiterIndex = entity.indexOf("@");
                // Example: "app@SRV" becomes "app".
                entity = entity.substring(0, delimiterIndex);
            }
            for (Map.Entry<ProvisioningPlan.AttributeRequest, Object> next : roleListHashMap.entrySet()) {
                errorBuilder = new StringBuilder();
                roleList = new ArrayList<String>();

                addRoleListSize = 0;
                temp = next.getKey();
                opName = temp.getOperation();
                operationName = opName.name();
                Object value = next.getValue();
                // A single string and a list are both turned into roleList.
                if (value instanceof String) {
                    roleList.add((String) value);
                } else if (value instanceof List) {
                    valueList = (List<String>) value;
                    if (!valueList.isEmpty()) {
                        for (int i = 0; i < valueList.size(); i++) {
                            roleList.add((valueList.get(i)));
                        }
                    }
                }
                addRoleListSize = roleList.size();
                for (int i = 0; i < addRoleListSize; i++) {
                    errorBuilder = new StringBuilder();
                    roleName = roleList.get(i);
                    roleType = null;
                    if (roleName != null) {
                        if (roleName.contains("@")) {
                            int delimiterIndex = roleName.indexOf("@");
                            roleType = roleName.substring(delimiterIndex + 1, roleName.length());
                            roleName = roleName.substring(0, delimiterIndex);
                        } else {
                            errorBuilder.append("Role name is wrong,");
                        }
                        if (roleType != null && roleName != null) {
                            if (entityType.equals(roleType)) {
                                // Membership of public cannot change, so the request gets a
                                // warning and the role is skipped.
                                if (roleName.equalsIgnoreCase("public")) {
                                    ProvisioningResult pr = new ProvisioningResult();
                                    pr.addWarning("Membership of the public role cannot be changed. ");
                                    temp.setResult(pr);
                                    continue;
                                } else if (operationName.equalsIgnoreCase("Add")) {
                                    addRoleToLogin(connection, temp, roleName, entity, roleType);
                                } else if (operationName.equalsIgnoreCase("Remove")) {
                                    removeRoleFromLogin(connection, temp, roleName, entity, roleType);
                                }
                            } else if (serverName.equals(entityType)) {
                                _databaseRoleList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
                                _databaseRoleList.put(temp, roleName + "@" + roleType);
                                _databaseRolesFlag = true;
                               createDBUsersToAssignDatabaseRoles(connection, entity);
                            } else {
                                errorBuilder.append(" ");
                                errorBuilder.append(roleName);
                                errorBuilder.append(" is not valid role for account ");
                                errorBuilder.append(entity);
                                errorBuilder.append(" ");
                                // The error text is recorded without its trailing space.
                                error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
                                ProvisioningResult provisioningResult = new ProvisioningResult();
                                provisioningResult.setStatus("failed");
                                provisioningResult.addError(error);
                                temp.setResult(provisioningResult);
                                continue;
                            }
                        } else {
                            errorBuilder.append(" Either proper name or database not provided for role, name provided is ");
                            errorBuilder.append(entity);
                            errorBuilder.append(" And database provided is");
                            errorBuilder.append(roleType);
                            errorBuilder.append(" ");
                        }
                    } else {
                        errorBuilder.append(" valid role is not provided, role provided is ");
                        errorBuilder.append(roleName);
                        errorBuilder.append(" ");
                    }
                    // Errors gathered for this role, such as a missing "@", become a failed result
                    // on the request.
                    if (!Util.isNothing(errorBuilder.toString())) {
                        error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
                        ProvisioningResult provisioningResult = new ProvisioningResult();
                        provisioningResult.setStatus("failed");
                        provisioningResult.addError(error);
                        temp.setResult(provisioningResult);
                    }
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) _log.debug("Exception occured.", e);
            errorBuilder.append(e.toString());
            errorBuilder.append(",");
        }
    }

    /**
     * Gathers DBUser attribute requests by operation and, only when loginType is the server name,
     * runs dbUserOperation for Add, then Remove, then Set. A list value replaces any earlier list
     * for the same operation, and string values add up; when both exist the list is used. The last
     * DBUser request seen receives any failure.
     */
    public void createDBUser(Connection connection, AbstractRequest object, String entityCreated, String loginType) throws ConnectorException {
        Operation operation = null;
        String objAttrName = null;
        Object objAttrValue = null;
        ArrayList<Integer> indexList = new ArrayList<Integer>();

        List<String> addroleList = new ArrayList<String>();
        List<String> removeRoleList = new ArrayList<String>();
        List<String> setRoleList = new ArrayList<String>();

        List<String> directRolesList = new ArrayList<String>();

        ArrayList<String> roleList = new ArrayList<String>();
        List directAddDbUserList = new ArrayList<String>();
        List<String> addDbUserList = new ArrayList<String>();
        List directSetDbUserList = new ArrayList<String>();
        List<String> setDbUserList = new ArrayList<String>();
        List directRemoveDbUserList = new ArrayList<String>();
        List<String> removeDbUserList = new ArrayList<String>();
        AttributeRequest addDBUserReq = null;
        AttributeRequest setDBUserReq = null;
        AttributeRequest removeDBUserReq = null;

        try {

            AttributeRequest tempAttribute = null;

            List<AttributeRequest> attrRequests = object.getAttributeRequests();

            ArrayList<String> accountObjectAddRoleList = new ArrayList<String>();

            String name = null;
            String password = null;
            String database_name = null;
            String server_name = null;
            String type_desc = null;
            String dbuser = null;


            if ((object.getType() != null && object.getType().equals("account")) || object.isAccountRequest()) {
                for (AttributeRequest attrRequest : attrRequests) {
                    Object val = attrRequest.getValue();
                    operation = attrRequest.getOp();
                    if (val != null && attrRequest.getName().equalsIgnoreCase("DBUser")) {

                        tempAttribute = attrRequest;

                        // Example: Add ["app@Sales", "app@HR"] gives one dbUserOperation call
                        // creating both users for the login.
                        if (operation.name().equalsIgnoreCase("Add")) {

                            if (val instanceof String) {
                                dbuser = (String) val;

                                addDbUserList.add(dbuser);


                            } else if (val instanceof List) {
                                directAddDbUserList = (List) val;
                            }


                        }
                        if (operation.name().equalsIgnoreCase("Set")) {

                            if (val instanceof String) {
                                dbuser = (String) val;
                                setDbUserList.add(dbuser);


                            } else if (val instanceof List) {
                                directSetDbUserList = (List) val;
                            }


                        }
                        if (operation.name().equalsIgnoreCase("Remove")) {

                            if (val instanceof String) {
                                dbuser = (String) val;
                                removeDbUserList.add(dbuser);

                            } else if (val instanceof List) {
                                directRemoveDbUserList = (List) val;
                            }


                        }
                    }

                }

                // Database users hang off a login, so nothing is done unless the container is the
                // server.
                if (loginType != null && serverName.equalsIgnoreCase(loginType)) {

                    if (!Util.isEmpty(directAddDbUserList)) {
                        int directAddDbUserListCount = directAddDbUserList.size();
                        for (int i = 0; i < directAddDbUserListCount; i++) {
                            addroleList.add((String) directAddDbUserList.get(i));
                        }
                        dbUserOperation(connection, addroleList, tempAttribute, entityCreated, Operation.Add);
                    } else if (!Util.isEmpty(addDbUserList)) {
                        dbUserOperation(connection, addDbUserList, tempAttribute, entityCreated, Operation.Add);
                    }
                    if (!Util.isEmpty(directRemoveDbUserList)) {
                        int directRemoveDbUserListCount = directRemoveDbUserList.size();
                        for (int i = 0; i < directRemoveDbUserListCount; i++) {
                            removeRoleList.add((String) directRemoveDbUserList.get(i));
                        }

                        dbUserOperation(connection, removeRoleList, tempAttribute, entityCreated, Operation.Remove);

                    } else if (!Util.isEmpty(removeDbUserList)) {
                        dbUserOperation(connection, removeDbUserList, tempAttribute, entityCreated, Operation.Remove);


                    }


                    if (!Util.isEmpty(directSetDbUserList)) {
                        int directSetDbUserListCount = directSetDbUserList.size();
                        for (int i = 0; i < directSetDbUserListCount; i++) {
                            setRoleList.add((String) directSetDbUserList.get(i));
                        }

                        dbUserOperation(connection, setRoleList, tempAttribute, entityCreated, Operation.Set);

                    } else if (!Util.isEmpty(setDbUserList)) {
                        dbUserOperation(connection, setDbUserList, tempAttribute, entityCreated, Operation.Set);


                    }
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            // Any failure is rethrown with the message "User added but roles not added reason is".
            throw new ConnectorException("User added but roles not added reason is ", e);
        }


    }

    /**
     * Creates, drops or renames database users for a login, one user@database entry at a time, in
     * reachable databases only. Errors from each entry are gathered into one comma-joined message
     * set as a failed result on attributeRequest instead of being thrown.
     */
    public void dbUserOperation(Connection connection, List<String> databaseUserList, AttributeRequest attributeRequest, String serverLogin, Operation operationName) throws ConnectorException {
        PreparedStatement dbUserOperationStatement = null, checkDBUserStatement = null;
        String dbuserName = null;
        String database_name = null;
        StringBuffer dbUserOperationQuery = null;
        StringBuffer error = new StringBuffer();
        String tempName = null;
        int delimiterIndex;
        ResultSet checkDBUserResult = null;

        HashMap<AttributeRequest, Object> databaseRoleMap = null;

        if (!Util.isEmpty(databaseUserList)) {
            try {

                int databaseUserListCount = databaseUserList.size();
                for (int i = 0; i < databaseUserListCount; i++) {
                    dbuserName = databaseUserList.get(i);
                    tempName = dbuserName;
                    if (dbuserName.contains("@")) {
                        delimiterIndex = dbuserName.indexOf("@");
                        database_name = dbuserName.substring((delimiterIndex + 1), (dbuserName.length()));
                        dbuserName = dbuserName.substring((0), (delimiterIndex));
                    } else {

                        error.append("User name or database name is wrong,");

                    }
                    // Membership is tested against a list copy of _priviledgedDBList.
                    List<String> databaseList = new ArrayList(_priviledgedDBList);
                    if (_log.isDebugEnabled()) {
                        _log.debug("Database list: " + databaseList);
                    }
                    if (database_name != null && databaseList.contains(database_name)) {
                        try {
                            // A failed USE is recorded, and the statement for that entry is still
                            // attempted.
                            useDatabase(database_name, connection);

                        } catch (ConnectorException e) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Exception occured.", e);
                            }
                            error.append(e.toString());
                            error.append(",");
                        }
                        try {
                            databaseRoleMap = new HashMap<AttributeRequest, Object>();
                            dbUserOperationQuery = new StringBuffer();
                            if (operationName.toString().equals("Set")) {
                                String oldDBuserName = null;
                                // Finds the database user already mapped to the login by comparing
                                // SIDs with the login in master.
                                String checkuser = "SELECT NAME FROM [" + database_name + "].SYS.DATABASE_PRINCIPALS DP WHERE DP.SID =(SELECT SID  FROM [MASTER].SYS.SERVER_PRINCIPALS SP WHERE SP.NAME = ? ) ";
                                checkDBUserStatement = connection.prepareStatement(checkuser);
                                checkDBUserStatement.setString(1, serverLogin);
                                checkDBUserResult = checkDBUserStatement.executeQuery();
                                if (checkDBUserResult.next()) {
                                    // A mapped user exists, so Set renames it: "ALTER USER [old]
                                    // WITH NAME = [new]".
                                    oldDBuserName = checkDBUserResult.getString("NAME");
                                    dbUserOperationQuery.append("ALTER USER ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(oldDBuserName));
                                    dbUserOperationQuery.append(" WITH NAME = ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                } else {
                                    // No mapped user yet, so Set creates one for the login.
                                    dbUserOperationQuery.append("CREATE USER ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                    dbUserOperationQuery.append(" FOR LOGIN ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
                                }

                            } else if (operationName.toString().equals("Add")) {
                                // With database roles pending, a user is created only where one of
                                // them targets this database; otherwise the entry fails.
                                if (_databaseRolesFlag) {
                                    databaseRoleMap = getAllDBRolesForSingleDBUser(database_name);
                                    if (!Util.isEmpty(databaseRoleMap)) {
                                        dbUserOperationQuery.append("CREATE USER ");
                                        dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                        dbUserOperationQuery.append(" FOR LOGIN ");
                                        dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
                                    } else {
                                        error.append("Invalid Database user account ");
                                        error.append(tempName);
                                        error.append(" for provided Database Roles,");
                                    }
                                } else {
                                    dbUserOperationQuery.append("CREATE USER ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                                    dbUserOperationQuery.append(" FOR LOGIN ");
                                    dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
                                }


                            } else if (operationName.toString().equals("Remove")) {
                                // Remove drops the user by name.
                                dbUserOperationQuery.append("DROP USER ");
                                dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
                            }
                            if (_log.isDebugEnabled()) {
                                _log.debug("Query to perform DB user operation is : " + dbUserOperationQuery);
                            }

                            // Entries that built no statement skip execution.
                            if (!Util.isEmpty(dbUserOperationQuery.toString())) {

                                dbUserOperationStatement = getStatement(connection, dbUserOperationQuery.toString());
                                executeStatement(dbUserOperationStatement, false);

                                if (operationName.toString().equalsIgnoreCase("Add")) {
                                    // Added users are recorded by the user@database text given,
                                    // which getAccountRequest compares with the split-out
                                    // identities.
                                    _returnedPlanList.add(tempName);

                                }

                                if (!Util.isEmpty(databaseRoleMap)) {
                                    // Roles taken for this database are assigned to the new user,
                                    // with the database as the container.
                                    parseRoleList(connection, dbuserName, databaseRoleMap, database_name);
                                }
                            }
                        } catch (ConnectorException exception) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Exception occured.", exception);
                            }
                            String message = "already exists in the current database";
                            // "already exists in the current database" while roles are pending
                            // counts as success: the user is still recorded and the roles are
                            // still assigned.
                            if (exception.toString().contains(message) && _databaseRolesFlag && !Util.isEmpty(dbUserOperationQuery.toString())) {
                                if (operationName.toString().equalsIgnoreCase("Add")) {
                                    _returnedPlanList.add(tempName);
                                }
                                if (!Util.isEmpty(databaseRoleMap)) {
                                    parseRoleList(connection, dbuserName, databaseRoleMap, database_name);

                                }

                            } else {

                                error.append(exception.toString());
                                error.append(",");
                            }


                        }
                    } else {

                        error.append(" Either database name is not provided in include database list or database name is invalid ,");
                    }

                }
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                // An unexpected failure adds " Adding <entry> with invalid database " to the
                // message.
                error.append(" Adding ");
                error.append(tempName);
                error.append(" with invalid database ");


            } finally {
                JdbcUtil.closeStatement(dbUserOperationStatement);
                JdbcUtil.closeStatement(checkDBUserStatement);
                JdbcUtil.closeResult(checkDBUserResult);
                if (!Util.isNothing(error.toString())) {
                    // Example: "err1,err2," is recorded as "err1,err2".
                    String errorMessage = error.substring(0, (error.length() - 1));
                    ProvisioningResult pr = new ProvisioningResult();
                    pr.setStatus("failed");
                    pr.addError(errorMessage);
                    attributeRequest.setResult(pr);
                }
            }
        }


    }

    /**
     * Collects the entries of _databaseRoleList whose roles target database_name, compared
     * ignoring case. A matching string entry is also removed from _databaseRoleList; a list entry
     * is returned whole, including roles for other databases, and stays in _databaseRoleList.
     * Example: {r1: "db_owner@Sales", r2: ["a@Sales", "b@HR"]} for "Sales" returns both entries
     * and leaves only r2 behind.
     */
    private HashMap<AttributeRequest, Object> getAllDBRolesForSingleDBUser(String database_name) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in getAllDBRolesForSingleDBUser ");
        }
        ArrayList<String> roleList = new ArrayList<String>();
        HashMap<AttributeRequest, Object> databaseRoleMap = new HashMap<AttributeRequest, Object>();
        HashMap<AttributeRequest, Object> tempDBRoleList = new HashMap<AttributeRequest, Object>();

        String roleType = null;
        int delimiterIndex;
        // Iterating a copy lets entries be removed from _databaseRoleList inside the loop.
        tempDBRoleList.putAll(_databaseRoleList);


        Iterator<Map.Entry<AttributeRequest, Object>> databaseRoles = tempDBRoleList.entrySet().iterator();
        while (databaseRoles.hasNext()) {
            Map.Entry<AttributeRequest, Object> dbRole = databaseRoles.next();

            Object roleName = dbRole.getValue();

            if (roleName instanceof String) {
                String tempRoleName = roleName.toString();
                if (tempRoleName.contains("@")) {

                    delimiterIndex = tempRoleName.indexOf("@");
                    roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                }
                if (roleType.equalsIgnoreCase(database_name)) {
                    databaseRoleMap.put(dbRole.getKey(), roleName);
                    _databaseRoleList.remove(dbRole.getKey());
                    if (_log.isDebugEnabled()) {
                        _log.debug("Removed Role from DB Role list  " + databaseRoleMap);
                    }

                }
            }

            if (roleName instanceof List) {
                List<String> roleNameList = (List) roleName;
                Iterator<String> iterator = roleNameList.iterator();
                while (iterator.hasNext()) {
                    String tempRoleName = iterator.next();
                    if (tempRoleName.contains("@")) {

                        delimiterIndex = tempRoleName.indexOf("@");
                        roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                    }
                    if (roleType.equalsIgnoreCase(database_name)) {
                        databaseRoleMap.put(dbRole.getKey(), roleName);

                    }

                }


            }
        }
        return databaseRoleMap;
    }

    /**
     * Creates, for the login, a database user in each database that a pending role targets,
     * through dbUserOperation with Add, which also assigns the roles. databaseNames tracks which
     * databases have been handled: a database seen again is taken out of the list, and for list
     * values its role goes into pendingRolesList and is assigned through parseRoleList instead of
     * creating the user again.
     */
    private void createDBUsersToAssignDatabaseRoles(Connection connection, String serverLogin) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in createDBUsersToAssignDatabaseRoles ");
        }
        HashMap<AttributeRequest, Object> tempDBRoleList = new HashMap<AttributeRequest, Object>();
        HashMap<AttributeRequest, Object> pendingRolesList = new HashMap<AttributeRequest, Object>();
        String roleType = null;
        int delimiterIndex;
        // Iterating a copy lets dbUserOperation shrink _databaseRoleList while this loop runs.
        tempDBRoleList.putAll(_databaseRoleList);
        if (_log.isDebugEnabled()) {
            _log.debug(" DB Role list for which we need to create DB user accounts " + _databaseRoleList);
        }

        Iterator<Map.Entry<AttributeRequest, Object>> databaseRoles = tempDBRoleList.entrySet().iterator();
        ArrayList<String> databaseNames = new ArrayList<String>();
        while (databaseRoles.hasNext()) {
            Map.Entry<AttributeRequest, Object> dbRole = databaseRoles.next();
            Object roleName = dbRole.getValue();
            if (roleName instanceof String) {
                List<String> createDBUserList = new ArrayList<String>();
                String tempRoleName = roleName.toString();
                if (tempRoleName.contains("@")) {

                    delimiterIndex = tempRoleName.indexOf("@");
                    roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                    if (databaseNames.contains(roleType)) {

                        databaseNames.remove(roleType);
                        createDBUserList.clear();
                    } else {
                        databaseNames.add(roleType);
                        // Example: role "db_owner@Sales" for login app asks for user "app@Sales".
                        createDBUserList.add(serverLogin + "@" + roleType);
                    }
                }
                if (databaseNames.contains(roleType)) {

                    {
                        if (_log.isDebugEnabled()) {
                            _log.debug("Create the database user for database " + roleType);
                        }
                        dbUserOperation(connection, createDBUserList, dbRole.getKey(), serverLogin, Operation.Add);

                    }
                }

            }

            if (roleName instanceof List) {
                List<String> createDBUserList = new ArrayList<String>();
                List<String> roleNameList = (List) roleName;
                Iterator<String> iterator = roleNameList.iterator();
                while (iterator.hasNext()) {
                    String tempRoleName = iterator.next();
                    if (tempRoleName.contains("@")) {
                        delimiterIndex = tempRoleName.indexOf("@");
                        roleType = tempRoleName.substring((delimiterIndex + 1), (tempRoleName.length()));

                        if (databaseNames.contains(roleType)) {
                            pendingRolesList.put(dbRole.getKey(), tempRoleName);
                            databaseNames.remove(roleType);
                            createDBUserList.clear();
                        } else {
                            databaseNames.add(roleType);
                            createDBUserList.add(serverLogin + "@" + roleType);

                        }
                    }
                    if (databaseNames.contains(roleType)) {
                        {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Create the database user for database " + roleType);
                            }
                            dbUserOperation(connection, createDBUserList, dbRole.getKey(), serverLogin, Operation.Add);

                        }

                    } else {
                        // The pending roles are assigned with the login name and the role's
                        // database as the container.
                        parseRoleList(connection, (serverLogin + "@" + roleType), pendingRolesList, roleType);

                    }

                }


            }

        }


    }

    /**
     * Sets a new password on a login with ALTER LOGIN; modify calls it only when a password
     * attribute was seen. Database users are rejected and any other container is invalid.
     */
    public void updatePassword(Connection connection, AbstractRequest object, String entityCreated)
            throws ConnectorException {

        PreparedStatement statement = null;
        String name = "";
        String database_name = null;
        StringBuilder sqlBuilder;
        String alterLoginPasswordQuery = "";
        int delimiterIndex;
        String tempname = null;
        String password = "";
        try {

            if ((object.getType() != null && object.getType().equals("account")) || object.isAccountRequest()) {
                List<AttributeRequest> attrRequests = object.getAttributeRequests();
                String data = object.getNativeIdentity();
                if (data != null) {
                    if (!data.contains("@")) {
                        throw new ConnectorException("nativeIdentity needs to be in form of login@server ") ;
                    }
                    tempname = data;
                    delimiterIndex = data.indexOf("@");
                    database_name = data.substring((delimiterIndex + 1), (data.length()));
                    name = data.substring((0), (delimiterIndex));
                }

                // Only a server container takes a password.
                if (database_name != null && serverName.equalsIgnoreCase(database_name)) {

                    for (AttributeRequest attrRequest : attrRequests) {
                        Object val = attrRequest.getValue();

                        if (val != null && attrRequest.getName().equalsIgnoreCase("password")) {

                            if (val instanceof String) {

                                // The last string password among the attribute requests is used.
                                password = (String) val;
                            }
                        }
                    }
                    if (password != null && name != null) {
                        try {
                            sqlBuilder = new StringBuilder();
                            sqlBuilder.append("ALTER LOGIN ");
                            sqlBuilder.append(Util.quoteNameSQLObject(name));
                            sqlBuilder.append(" WITH PASSWORD ='");
                            // The password passes through Util.quoteSQLPassword inside single
                            // quotes.
                            sqlBuilder.append(Util.quoteSQLPassword(password));
                            sqlBuilder.append("'");
                            alterLoginPasswordQuery = sqlBuilder.toString();
                            String maskedPasswordString;
                            if (null != password) {
                                // The logged copy has the password replaced with asterisks.
                                maskedPasswordString = alterLoginPasswordQuery.toString().replace(password, "********");
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Update Password query is: " + maskedPasswordString);
                                }
                            }
                            statement = getStatement(connection, alterLoginPasswordQuery);
                            executeStatement(statement, false);

                        } catch (ConnectorException e) {
                            if (_log.isDebugEnabled()) {
                                _log.debug("Exception occured.", e);
                            }
                            throw new ConnectorException("Exception occured." + e);
                        }

                    }

                } else if ((database_name != null) && (_dbNameList.contains(database_name)) && (tempname != null)) {
                    throw new ConnectorException("Set password operation not suppoted for Database user " + tempname + " ") ;
                } else {
                    throw new ConnectorException("Not valid account provided,provided is " + tempname + " ") ;
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            // Failures are rethrown with "Exception occured." followed by the cause's text.
            throw new ConnectorException("Exception occured." + e);
        }
    }

	/**
	 * Applies a modify request to name@container: collects roles, password and whether any DBUser
	 * request exists; handles each permission request at once (accounts refresh the known
	 * permission names first); then updates the password, applies the roles with the container as
	 * entityType, and finally runs the DBUser work. Every failure is rethrown as
	 * ConnectorException.
	 */
	@SuppressWarnings("rawtypes")
	public void modify(Connection connection, AbstractRequest object) throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter in modify");
		}

		boolean addDBUserFlag = false;
		PreparedStatement statement = null;

		HashMap roleList = new HashMap();

		String rolename = null;
		String name = null;
		String container = null;
		String value = null;
		String password = null;
		Operation op = null;
		Boolean isAccount = true;
		if (object.isGroupRequest()) {
			isAccount = false;
		}

		try {
			if (object.getNativeIdentity() != null) {

				String entity = object.getNativeIdentity();

				if (!entity.contains("@")) {
					throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
				}

				String tempEntity = entity;
				int delimiterIndex = entity.indexOf("@");
				// The container decides later whether roles and permissions act at server or
				// database level.
				container = entity.substring(delimiterIndex + 1, entity.length());
				entity = entity.substring(0, delimiterIndex);

				if (object.getAttributeRequests() != null || object.getPermissionRequests() != null) {

					List<AttributeRequest> attrRequests = object.getAttributeRequests();
					List<PermissionRequest> permsRequests = object.getPermissionRequests();

					if (attrRequests != null) {

						for (AttributeRequest attrRequest : attrRequests) {

							Object val = attrRequest.getValue();
							op = attrRequest.getOp();

							if (val != null) {

								if ((attrRequest.getName()).equalsIgnoreCase("roles")) {
									rolename = null;
									if (val instanceof String) {
										rolename = (String) val;
										// Each roles request keeps its own value, string or list,
										// keyed by the request itself.
										roleList.put(attrRequest, (String) val);
										if (_log.isDebugEnabled()) {
											_log.debug("Role name - " + rolename);
										}
									} else if (val instanceof List) {
										{
											roleList.put(attrRequest, (List) val);
											if (_log.isDebugEnabled()) {
												_log.debug("Role name - " + roleList);
											}
										}
									}
								}
								if ((attrRequest.getName()).equalsIgnoreCase("name")) {
									if (val instanceof String) {
										name = (String) val;
									}
									if (_log.isDebugEnabled()) {
										_log.debug("name - " + name);
									}
								}
								if ((attrRequest.getName()).equalsIgnoreCase("password")) {

									if (val instanceof String) {
										password = (String) val;
									}

									if (_log.isDebugEnabled()) {
										// Only asterisks are logged, never the password text.
										_log.debug("password - " + password.replace(password, "*******"));
									}
								}
								if ((attrRequest.getName()).equalsIgnoreCase("value")) {

									if (val instanceof String) {
										value = (String) val;
									}

									if (_log.isDebugEnabled()) {
										_log.debug("value - " + value);
									}
								}
								if ((attrRequest.getName()).equalsIgnoreCase("DBUser")) {

									// The DBUser values are read again later by createDBUser, so
									// only their presence is noted here.
									addDBUserFlag = true;
								}

							}

						}
					}

					if (permsRequests != null) {

						for (PermissionRequest permsRequest : permsRequests) {

							if (isAccount) {

								// The known permission names are reloaded for every permission
								// request.
								_permissionList = getPermissionList(connection);
								modifyAccountPermission(container, connection, permsRequest, entity);

							} else {

								modifyGroupPermissions(object, connection, permsRequest, entity, container);
							}
						}

					}
				}

				if (password != null) {
					updatePassword(connection, object, tempEntity);
				}
				if (!roleList.isEmpty()) {
					// Roles whose container matches this principal's container are added or
					// removed; database roles asked for a login go through database user creation.
					parseRoleList(connection, entity, roleList, container);
				}

				if (addDBUserFlag) {

					// The container is passed as loginType, so DBUser work runs only for logins on
					// the server.
					createDBUser(connection, object, entity, container);

				}

			}

		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);

		} finally {
			JdbcUtil.closeStatement(statement);
		}

	}

	/**
	 * Returns every permission name granted anywhere in the current database or at server level,
	 * uppercased; UNION removes duplicates. Example: "Select" is stored as "SELECT".
	 */
	private List<String> getPermissionList(Connection connection) throws ConnectorException {
		List<String> permissionList = new ArrayList<String>();

		PreparedStatement stmtPerm = null;
		ResultSet rsPerm = null;

		try {
			stmtPerm = getStatement(connection,
					"select distinct(permission_name) from sys.database_permissions union select  distinct(permission_name) from sys.server_permissions");

			rsPerm = executeStatement(stmtPerm, true);

			while (rsPerm.next()) {

				String permissionName = rsPerm.getString("permission_name");
				permissionList.add(permissionName.toUpperCase());

			}

		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		} finally {

			JdbcUtil.closeStatement(stmtPerm);
			JdbcUtil.closeResult(rsPerm);
		}

		return permissionList;
	}

	/**
	 * Revokes a permission from a database role. Server targets and fixed database roles are
	 * rejected. The right, e.g. "GRANT SELECT", loses its first word to find an existing grant of
	 * "SELECT" to the role; the revoke is then issued on the schema, on the schema-qualified
	 * object or database-wide, depending on which name the grant row resolves. No matching grant
	 * is an error.
	 */
	public void modifyGroupPermissions(AbstractRequest objectReq, Connection con, PermissionRequest permElement,
			String nativeIdentity, String container) throws ConnectorException

	{

		String db = null;
		String targetName = permElement.getTarget();
		String right = permElement.getRights();
		Operation permOp = null;

		permOp = permElement.getOp();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean status = false;

		try {

			if (targetName.equalsIgnoreCase("SERVER")) {
				if (_log.isDebugEnabled()) {
					_log.debug("Cannot grant, deny or revoke permissions to or from special roles.");
				}

				throw new ConnectorException("Cannot grant, deny or revoke permissions to or from special roles.");
			}

			if (container != null) {
				// The role and its grants live in the container database.
				useDatabase(container, con);
			}
			// Without a role argument, sp_dbfixedrolepermission lists the fixed database roles; a
			// match with the role name stops the request.
			String SQL = "EXEC sp_dbfixedrolepermission";

			stmt = getStatement(con, SQL);
			rs = executeStatement(stmt, false);
			if (rs != null) {
				while (rs.next()) {
					String role = rs.getString("DBFixedRole");

					if (role.equalsIgnoreCase(nativeIdentity)) {
						status = true;
						break;
					}
				}

			}
			// Closed here because both variables are reused for the next query.
			stmt.close();
			rs.close();

			if (status) // When role is of type db_owner , it throws error.
			{
				if (_log.isDebugEnabled()) {
					_log.debug("Cannot grant, deny or revoke permissions to or from special roles.");
				}

				throw new ConnectorException("Cannot grant, deny or revoke permissions to or from special roles.");

			}

			// Drops the first token: "GRANT SELECT" gives "SELECT", the permission_name stored in
			// sys.database_permissions.
			StringTokenizer permissionToken = new StringTokenizer(right.trim(), " ");
			permissionToken.nextToken();
			StringBuilder permission = new StringBuilder();

			while (permissionToken.hasMoreTokens()) {
				permission.append(permissionToken.nextToken() + " ");

			}
			String tempRight = permission.toString().trim();

			// The right may hold only letters, underscores and spaces before it is put into the
			// statement text.
			if (!isKeywordText(right.trim())) {
				throw new ConnectorException("Could not revoke permission as the permission " + right + " is not valid");
			}

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append(
					"select *,OBJECT_SCHEMA_NAME(major_id)as obj_schema_name,SCHEMA_NAME(major_id)AS schema_name from sys.database_permissions pe");
			sqlBuilder.append(" join sys.database_principals pr on pe.grantee_principal_id = pr.principal_id");
			sqlBuilder.append(" where pr.name= ?");
			sqlBuilder.append(" and pe.permission_name= ?");

			String Query = sqlBuilder.toString();

			stmt = getStatement(con, Query);
			stmt.setString(1, nativeIdentity);
			stmt.setString(2, tempRight);
			rs = executeStatement(stmt, false);

			if (rs.next()) {
				String objectSchema = rs.getString("obj_schema_name");
				String schemaName = rs.getString("schema_name");

				String revokeQuery;
				// A grant whose major_id names a schema is revoked on that schema.
				if (Util.isNotNullOrEmpty(schemaName)) {
					revokeQuery = "revoke " + right + " on SCHEMA:: " + Util.quoteNameSQLObject(schemaName) + " from "
							+ Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
				} else if (Util.isNotNullOrEmpty(objectSchema)) {

					// The target's text before "(" is the object name, e.g. "orders (USER_TABLE)"
					// gives "orders", qualified with the row's schema.
					String[] target = targetName.split(Pattern.quote("("));
					revokeQuery =
							"revoke " + right + " on " + Util.quoteNameSQLObject(objectSchema) + "." + Util.quoteNameSQLObject(target[0].trim()) + " from "
									+ Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
				} else {

					// No schema or object resolves, so the revoke has no ON clause.
					revokeQuery = "revoke " + right + " from " + Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
				}

				if (_log.isDebugEnabled()) {
					_log.debug("Revoke group permission query : " + revokeQuery);
				}
				stmt = getStatement(con, revokeQuery);
				executeStatement(stmt, false);

			} else {

				throw new ConnectorException(
						"Some or all of the specified privileges were not revoked because, they were not granted, or they were granted by some other user.");
			}

		} catch (SQLException se) {
			throw new ConnectorException(se.getMessage());
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage());
		} finally {
			JdbcUtil.closeStatement(stmt);
			JdbcUtil.closeResult(rs);
		}

	}

	/**
	 * Revokes a permission from a login or database user. The right loses its first word, e.g.
	 * "GRANT SELECT" gives " SELECT", which must be in _permissionList. The target decides the ON
	 * clause: a bracketed multipart name, a "CLASS.name" securable, or none.
	 */
	void modifyAccountPermission(String container, Connection connection, PermissionRequest permsRequest, String entity)
			throws ConnectorException {

		String queryUseDB = null;
		String queryRevokePermission = null;
		String target = null;
		String rights = null;
		PreparedStatement stmtUseDB = null;
		PreparedStatement stmtRevokePermission = null;

		target = permsRequest.getTarget();
		rights = permsRequest.getRights();

		try {
			rights = rights.substring(rights.indexOf(" "), rights.length());

			// Compared trimmed and uppercased, so " select" matches "SELECT".
			if (!_permissionList.contains(rights.toUpperCase().trim())) {
				throw new ConnectorException("Could not revoke permission as the permission " + rights + " is not valid");
			}
			if ((null != container) && (!serverName.equals(container))) {
				useDatabase(container, connection);
			} else {
				// A server container, or none, revokes from master.
				queryUseDB = "USE [master]";
				stmtUseDB = getStatement(connection, queryUseDB);
				executeStatement(stmtUseDB, false);
			}

			if (target.contains("(")) {
				// Drops the object type, e.g. "[dbo].[orders] (USER_TABLE)" gives "[dbo].[orders]
				// ".
				target = target.substring(0, target.indexOf("("));
			}

			if (target.contains(".")) {
				if (target.indexOf("[") == 0) {
					// Example: "[dbo].[orders] " is quoted part by part, giving "REVOKE  SELECT ON
					// [dbo].[orders] FROM [entity] CASCADE" when Util.quoteNameSQLObject brackets
					// names.
					target = quoteMultipartName(target);
					queryRevokePermission = "REVOKE " + rights + " ON " + target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";
				} else {
					int classIndex = target.indexOf(".");
					// Example: "USER.[bob]" gives class "USER", which must pass isKeywordText
					// before it is put into the statement text.
					String securableClass = target.substring(0, classIndex).trim();
					if (!isKeywordText(securableClass)) {
						throw new ConnectorException("Could not revoke permission as the target " + target + " is not valid");
					}
					String targetName = quoteMultipartName(target.substring(classIndex + 1));
					// Gives "USER::" followed by the quoted name "bob", the class-qualified
					// securable syntax.
					target = securableClass + "::" + targetName;
					queryRevokePermission = "REVOKE " + rights + " ON " + target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";
				}
			} else {
				// A target without a dot, such as "DATABASE", revokes with no ON clause.
				queryRevokePermission = "REVOKE " + rights + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";
			}

			if (_log.isDebugEnabled()) {
				_log.debug("Revoke query for Account permission == > " + queryRevokePermission);
			}
			stmtRevokePermission = getStatement(connection, queryRevokePermission);
			executeStatement(stmtRevokePermission, false);

		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);

			}
			throw new ConnectorException(e);

		} finally {
			JdbcUtil.closeStatement(stmtUseDB);
			JdbcUtil.closeStatement(stmtRevokePermission);
		}
	}

	/**
	 * True when every character is a letter, underscore or space; null and "" are false. Examples:
	 * "GRANT SELECT" and "OBJECT" pass, "SCHEMA1" and "a;b" fail; Character.isLetter also accepts
	 * non-ASCII letters.
	 */
	private static boolean isKeywordText(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (char c : text.toCharArray()) {
			if (!Character.isLetter(c) && c != '_' && c != ' ') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits a dotted name on dots outside brackets, unescapes "]]" inside brackets, trims each
	 * part and requotes it with Util.quoteNameSQLObject, joined by dots. An unclosed bracket is an
	 * error. Example: "[a]]b].c" gives the parts "a]b" and "c".
	 */
	private static String quoteMultipartName(String name) throws ConnectorException {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		boolean inBracket = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (inBracket) {
				if (c == ']') {
					// Inside brackets a doubled "]]" stands for one "]", and the second bracket is
					// skipped.
					if (i + 1 < name.length() && name.charAt(i + 1) == ']') {
						part.append(']');
						i++;
					} else {
						inBracket = false;
					}
				} else {
					part.append(c);
				}
			} else if (c == '[') {
				inBracket = true;
			} else if (c == '.') {
				// A dot outside brackets ends the current part.
				parts.add(part.toString().trim());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		if (inBracket) {
			throw new ConnectorException("Invalid object name " + name);
		}
		// The text after the last dot is the final part.
		parts.add(part.toString().trim());
		StringBuilder quoted = new StringBuilder();
		for (String p : parts) {
			if (quoted.length() > 0) {
				quoted.append('.');
			}
			quoted.append(Util.quoteNameSQLObject(p));
		}
		return quoted.toString();
	}

	/**
	 * Deletes by name@container. Groups: a server container is always refused; in a known database
	 * an application role or a SQL role is dropped according to sys.sysusers. Accounts: a server
	 * container drops the login as DeleteLoginBYdefault says; a reachable database container drops
	 * the user. Other containers change nothing.
	 */
	public void delete(Connection connection, AbstractRequest object)
			throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter in delete");
		}
		PreparedStatement stmtUseDB = null;
		PreparedStatement stmtDropUser = null;
		PreparedStatement stmtSereverRole = null;
		PreparedStatement stmtDBRole = null;
		PreparedStatement stmtDropRole = null;
		PreparedStatement stmtLoginUser = null;
		String queryDBRole = null;
		String queryDropRole = null;
		String queryLoginUser = null;
		String user = null;
		String resource = null;
		String queryUseDB = null;
		String queryDropUser = null;
		String queryServerRole = null;
		ResultSet result = null;
		ResultSet result1 = null;
		try {

			List<AttributeRequest> attrRequests = object
					.getAttributeRequests();
			ArrayList<AttributeRequest> roleList = new ArrayList<AttributeRequest>();
			user = object.getNativeIdentity();

			if (!user.contains("@")) {
				throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
			}

			int delimiterIndex = user.indexOf("@");
			String tempuser = user;

			resource = user.substring((delimiterIndex + 1), user.length());
			user = user.substring(0, delimiterIndex);

			if ((object.getType() != null && object.getType().equals("group")) || (object.isGroupRequest())) {

				if ((resource != null) && serverName.equalsIgnoreCase(resource)) {
					queryServerRole = "SELECT * FROM sys.server_principals where type='R' and name= ? ";
					stmtSereverRole = getStatement(connection, queryServerRole);
					stmtSereverRole.setString(1, user);
					// The server role lookup runs, and the request is then refused either way.
					executeStatement(stmtSereverRole, false);

					throw new ConnectorException("Server role " + tempuser + " can not be deleted");
				} else if ((resource != null) && _dbNameList.contains(resource)) {
					useDatabase(resource, connection);
					queryDBRole = "select name,isapprole,issqlrole from sys.sysusers where name= ? ";
					stmtDBRole = getStatement(connection, queryDBRole);
					stmtDBRole.setString(1, user);
					result1 = executeStatement(stmtDBRole, true);
					// isapprole "1" drops an application role, issqlrole "1" a plain role.
					while (result1.next()) {
						String name = result1.getString("name");
						String isapprole = result1.getString("isapprole");
						String issqlrole = result1.getString("issqlrole");
						if (isapprole.equals("1")) {
							StringBuilder deleteGroupQuery = new StringBuilder();
							deleteGroupQuery.append("DROP APPLICATION ROLE ");
							deleteGroupQuery.append(Util.quoteNameSQLObject(user));
							queryDropRole = deleteGroupQuery.toString();
						} else if (issqlrole.equals("1")) {
							StringBuilder deleteGroupQuery = new StringBuilder();
							deleteGroupQuery.append("DROP ROLE ");
							deleteGroupQuery.append(Util.quoteNameSQLObject(user));
							queryDropRole = deleteGroupQuery.toString();
						}

						if (queryDropRole != null) {

							if (_log.isDebugEnabled()) {
								_log.debug("Delete Entitlement Query is: "
										+ queryDropRole);
							}
							stmtDropRole = getStatement(connection, queryDropRole);
							executeStatement(stmtDropRole, false);
						}
					}
				}

			} else if ((object.getType() != null && object.getType().equals("account")) || (object.isAccountRequest())) {
				if ((resource != null) && serverName.equalsIgnoreCase(resource)) {
					if (user != null) {
						// The setting must be present; "N" checks for database users first, "Y"
						// drops at once, and any other value does nothing.
						if (null == getStringAttribute("DeleteLoginBYdefault")) {
							throw new ConnectorException(
									"DeleteLoginBYdefault parameter is not set");
						} else if (getStringAttribute("DeleteLoginBYdefault").equalsIgnoreCase("N")) {
							queryLoginUser = "exec sp_helplogins ?";
							stmtLoginUser = getStatement(connection, queryLoginUser);
							stmtLoginUser.setString(1, user);
							// sp_helplogins returns the login's details first; its AUser column
							// says whether the login has database users.
							boolean done = stmtLoginUser.execute();
							if (done == true)
								result = stmtLoginUser.getResultSet();

							if (result.next()) {
								String DBUser = result.getString("AUser");
								DBUser = DBUser.trim();

								// The test is case-sensitive: "yes" blocks the drop, "NO" allows
								// it.
								if (DBUser.equals("yes")) {
									throw new ConnectorException(
											"Account " + tempuser + " having one or more database user associated with it.So this account can not be deleted.");
								} else if (DBUser.equals("NO")) {
									StringBuilder deleteAccountQuery = new StringBuilder();
									deleteAccountQuery.append("DROP LOGIN ");
									deleteAccountQuery.append(Util.quoteNameSQLObject(user));
									queryDropUser = deleteAccountQuery.toString();
									if (_log.isDebugEnabled()) {
										_log.debug("Delete Account Query is: "
												+ queryDropUser);
									}
									stmtDropUser = getStatement(connection, queryDropUser);
									executeStatement(stmtDropUser, false);
								}
							} else {
								// No row from sp_helplogins means the login is missing or not
								// visible.
								throw new ConnectorException(
										"Cannot drop the login ' " + user + " ', because it does not exist or you do not have permission.");
							}

						} else if (getStringAttribute("DeleteLoginBYdefault").equalsIgnoreCase("Y")) {
							StringBuilder deleteAccountQuery = new StringBuilder();
							deleteAccountQuery.append("DROP LOGIN ");
							deleteAccountQuery.append(Util.quoteNameSQLObject(user));
							queryDropUser = deleteAccountQuery.toString();
							if (_log.isDebugEnabled()) {
								_log.debug("Delete Account Query is: "
										+ queryDropUser);
							}
							stmtDropUser = getStatement(connection, queryDropUser);
							executeStatement(stmtDropUser, false);
						}
					}

				} else if ((resource != null) && _priviledgedDBList.contains(resource)) {

					try {

						// Database users are dropped from inside their own database.
						useDatabase(resource, connection);
						StringBuilder deleteAccountQuery = new StringBuilder();
						deleteAccountQuery.append("DROP USER ");
						deleteAccountQuery.append(Util.quoteNameSQLObject(user));
						queryDropUser = deleteAccountQuery.toString();

						if (_log.isDebugEnabled()) {
							_log.debug("Delete user Query : "
									+ queryDropUser);
						}
						stmtDropUser = getStatement(connection, queryDropUser);
						executeStatement(stmtDropUser, false);

					} catch (ConnectorException e1) {
						if (_log.isDebugEnabled()) {
							_log.debug("Exception occured. ", e1);
						}
						throw new ConnectorException("Exception occured for account: " + tempuser + " " + e1 + " ");
					}
				}
			}

		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);

		} finally {

			JdbcUtil.closeResult(result);
			JdbcUtil.closeStatement(stmtUseDB);
			JdbcUtil.closeStatement(stmtDropUser);
			JdbcUtil.closeStatement(stmtDBRole);
			JdbcUtil.closeStatement(stmtDropRole);
			JdbcUtil.closeStatement(stmtSereverRole);
			JdbcUtil.closeStatement(stmtLoginUser);
		}

	}

	public void getServer(Connection connection) throws ConnectorException {
		String server = null;
		String queryServerName = null;
		PreparedStatement stmtServerName = null;
		ResultSet result = null;
		try {
			queryServerName = "select @@SERVERNAME as server";
			stmtServerName = getStatement(connection, queryServerName);
			boolean success = stmtServerName.execute();
			if (success) {
				result = executeStatement(stmtServerName, true);

				while (result.next()) {
					server = result.getString("server");
					if (null == server) {
						throw new ConnectorException(
								" Server name property not set properly . Please configure the property on server. ");
					}

					if (_log.isDebugEnabled()) {
						_log.debug(" @@Servername returned ==> " + server);
					}
					// The value from the last row read is kept.
					serverName = server;
				}
			}
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);

		} finally {
			JdbcUtil.closeStatement(stmtServerName);
			JdbcUtil.closeResult(result);
		}
		serverName = server;

	}

    /**
     * Moves the DBUser attribute requests into separate account requests added to the plan.
     *
     * @param plan
     * @param actSingleReq
     */

    private void getAccountRequest(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest actSingleReq) {
        // Names of every DBUser value found on the original request.
        List<String> listAttributeReqName = new ArrayList<String>();
        //try to retrieve the attribute request
        List<ProvisioningPlan.AttributeRequest> attributeRequests = actSingleReq.getAttributeRequests();
        ProvisioningPlan.AttributeRequest provElements = new ProvisioningPlan.AttributeRequest();
        List<Message> message = null;
        // DBUser requests are removed from the original request's list through the iterator, so
        // the create keeps only its other attributes.
        if (!Util.isEmpty(attributeRequests)) {
            ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = attributeRequests.listIterator();
            while (itrProvList.hasNext()) {
                provElements = itrProvList.next();
                String objAttrName = provElements.getName();
                if (objAttrName.equals("DBUser")) {
                    // The errors of a failed DBUser request are kept to attach as warnings; a
                    // later failed one replaces them.
                    ProvisioningResult result = provElements.getResult();
                    if (null != result && result.getStatus().equals("failed")) {
                        message = result.getErrors();
                    }
                    Object dbUser = provElements.getValue();
                    if (dbUser instanceof List) {
                        listAttributeReqName.addAll((List) dbUser);
                    } else {
                        listAttributeReqName.add((String) dbUser);
                    }
                    itrProvList.remove();
                }
            }
        }
        //iterate over list and create new accountrequest for each item in the list
        for (String nativeIdentity : listAttributeReqName) {
            // Each user@database becomes its own create request with one DBUser Add, e.g.
            // "app@Sales".
            ProvisioningPlan.AccountRequest accountRequest = new ProvisioningPlan.AccountRequest();
            ProvisioningResult accountResult = new ProvisioningResult();
            int delmiterIndex = nativeIdentity.indexOf("@");
            String dbName = nativeIdentity.substring(delmiterIndex + 1).trim();
            String dbUser = nativeIdentity.substring(0, delmiterIndex).trim();
            accountRequest.setNativeIdentity(nativeIdentity);
            accountRequest.setApplication(getApplication().getName());
            accountRequest.setOp(ProvisioningPlan.ObjectOperation.Create);
            ProvisioningPlan.AttributeRequest upAttr = new ProvisioningPlan.AttributeRequest();
            upAttr.setName("DBUser");
            upAttr.setValue(nativeIdentity);
            upAttr.setOperation(ProvisioningPlan.Operation.Add);
            accountRequest.add(upAttr);
            if (!Util.isEmpty(_returnedPlanList)) {

                // Committed only if dbUserOperation recorded this exact text; example: DBUser
                // ["app@Sales", "app@HR"] with only Sales created gives app@Sales committed and
                // app@HR failed.
                if (_returnedPlanList.contains(nativeIdentity)) {
                    //success
                    accountResult.setStatus("committed");
                    try {
                        // The created user is read back; failures are only logged and the request
                        // stays committed.
                        accountResult.setObject(getObject("account", accountRequest.getNativeIdentity(), null));
                    } catch (Exception e) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("Exception Occured while getting object for Identity  " + accountRequest.getNativeIdentity() + e);
                        }
                    }
                } else {
                    //failed
                    if (message != null)
                        accountResult.addWarning(message);
                    accountResult.setStatus("failed");

                }
            } else {
                if (message != null)
                    accountResult.addWarning(message);

                // With nothing recorded, every split-out request fails, carrying the saved errors
                // as warnings.
                accountResult.setStatus("failed");

            }
            accountRequest.setResult(accountResult);
            // Added to the plan that provision returns, next to the original request.
            plan.add(accountRequest);
        }
    } //END OF ACCOUNTREQUEST


    /**
     * SQL Server Object Iterator class extending JDBCObjectIterator class to override only hasnext() and close() , next() method
     */
    protected class MssqlObjectIterator extends JDBCObjectIterator {
        /**
         * Options passed to iterateObjects, kept with the other arguments.
         */
        Map<String, Object> _ops;
        /**
         * Cursor being read; it is replaced whenever a new page or a new database's role query
         * runs, and closed through closeOpenCursors.
         */
        protected ResultSet _result;
        protected Schema _schema;
        /**
         * Same connection object as the outer conn field; close() closes it.
         */
        protected Connection _connection;
        protected Filter _filter;
        protected String _objectType;
        protected PreparedStatement _statement = null;
        protected boolean _firstIteration = true;
        protected Iterator<?> _iterator;

        /**
         * @param schema
         * @param statement
         * @param result
         * @param con
         * @param options
         * @param filter
         * @param objectType
         */
        public MssqlObjectIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con,
                                   Map<String, Object> options, Filter filter, String objectType) {
            // The superclass gets the first page's statement, cursor and connection as well.
            super(schema, statement, result, con);
            this._ops = options;
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._connection = con;
            this._filter = filter;
            this._objectType = objectType;
        }//MssqlObjectIterator

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // Clears the logging identity so messages between objects are not tagged with the
            // previous one.
            LoggerUtil.unsetNativeIdentity();
            boolean status = false;

            // hasNext does the work of advancing: each call prepares the next object in _next, so
            // it must be called once before each next().
            if (_objectType.equals("account")) {
                status = processAccount();
            } else//object type group
            {
                status = processGroup();
            }
            // Once every reachable object has been returned, restricted databases turn the end of
            // aggregation into a RuntimeException listing them.
            if (!status && !(Util.isEmpty(_restrictedDBList))) {
                try {
                    throw new Exception(
                            "Aggregation is completed but user could not have access on the following databases "
                                    + _restrictedDBList);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
            return status;
        }//HASNEXT


        /**
         * Two phases. While _fetchNonLoginUsers is false it returns queued database users first,
         * otherwise reads the next login row (which queues that login's users), and fetches a new
         * page when the cursor runs out. When a page comes back empty, getNextChunkofUsers
         * switches to the second phase and queues users without a login, which the second block
         * below then drains.
         */
        public boolean processAccount() {
            // Starts true, so returning a queued database user reports more data.
            boolean status = true;

            if (!_fetchNonLoginUsers) {
                /* Objects already queued in _roList are returned first */
                if (!_roList.isEmpty()) {
                    if (_log.isDebugEnabled())
                        _log.debug(" ROLIST  FOUND for DBuser");
                    _next = _roList.remove(0);
                }
                /* Otherwise read the next login user from the result set */
                else {
                    if (_log.isDebugEnabled())
                        _log.debug(" Going for Sql login data ");
                    try {
                        if (_result.next()) {
                            populateLastObjectName();
                            status = true;
                        }
                        /* Original result Set is exhausted, will execute new query and get fresh result set */
                        else {
                            // An empty next page returns false here but switches the phase, and
                            // the block below then returns the first user without a login in the
                            // same call.
                            status = getNextChunkofUsers();
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            /* To fetch the users having no login accoun execute this block
             * This block will be executed when all the Login Account are fetched */
            if (_fetchNonLoginUsers) {
                // In the second phase only the queue matters; an empty queue ends the aggregation.
                status = false;
                /* If users without Login account are found in _roList then get next object*/
                if (!_roList.isEmpty()) {
                    _next = _roList.remove(0);
                    status = true;
                }
                /* If _roList is exhausted and there is no more users having no Login account */
                else {
                    if (_log.isDebugEnabled())
                        _log.debug("DONE WITH USERS HAVING NO LOGIN ACCOUNT");
                }
            }

            return status;
        }//PROCESSACCOUNT

        /**
         * Databases are popped until one whose role query returns rows is found or none are left.
         */
        public boolean processGroup() {
            // Returns the remaining server roles first, then pops databases one at a time, runs
            // their role query and calls itself again, so a database with no roles leads straight
            // to the next one. The recursion goes at most one level deeper per database left on
            // the stack.
            boolean status = false;
            try {
                if (_result.next()) {
                    populateLastObjectName();
                    status = true;
                } else {
                    /* Close existing result set */
                    closeOpenCursors();

                    /* Database list is popped, so that system can iterate (SQL query) over each database object */
                    if (!_dbListStack.empty()) {
                        // Popping removes the database from the shared stack for good.
                        String dbName = _dbListStack.pop();
                        if (null != dbName) {
                            getGroupIterateSqlDatabase(dbName);
                            status = processGroup();
                        }
                    } else {
                        status = false;
                    }
                }
                return status;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }//PROCESSGROUP

        /**
         * Switches back to master, reruns the login query from the last name read, and counts the
         * rows. A non-empty page returns its first row built as _next; an empty page ends the
         * login phase, closes the cursor and queues the users without a login.
         */
        public boolean getNextChunkofUsers() {
            boolean more = false;
            if (_log.isDebugEnabled())
                _log.debug("FETCFH NEXT LOGIN USER ");
            try {
                // The previous page's statement and cursor are closed before the new query
                // replaces them.
                this.closeOpenCursors();

                // Point to master DB
                MSSQLServerConnectorV1.this.useDatabase("master", this._connection);

                // Execute SQL Query to get user data
                IterateSQLData();

                // Counting by moving to the last row needs a scrollable cursor, which getStatement
                // is relied on to provide.
                _result.last();
                int rowcount = _result.getRow();
                _result.beforeFirst(); // not rs.first() because the rs.next() below will move on, missing the first element
                // An empty page means every login has been read.
                if (rowcount == 0) {
                    more = false;
                    this.closeOpenCursors();
                    _fetchNonLoginUsers = true;
                    // Clearing discards nothing, because processAccount asks for a new page only
                    // after the queue is empty.
                    _roList.clear();

                    if (_objectType.equals("account")) {
                    }

                    getNonLoginUsers();
                } else {
                    // The first row of the new page is built now, since this call must leave _next
                    // ready.
                    if (_result.next()) {
                        populateLastObjectName();
                        more = true;
                    }
                }
                return more;
            } catch (Exception e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception in getNextChunkofUsers Method " + e);
                throw new RuntimeException(e.getMessage());
            }
        }//GETNEXTCHUNK


        /**
         * Runs the role query for one database on the outer conn field, binding the database name
         * and then its id, and makes the result the cursor that processGroup reads.
         */
        private void getGroupIterateSqlDatabase(String dbName) throws ConnectorException {
            String query = null;

            try {
                query = getDBRoleQuery(dbName);
                String id = hMapDBData.get(dbName);
                if (_log.isDebugEnabled()) {
                    _log.debug("Get DatabaseRole is  " + dbName + " query is  " + query);
                }
                _statement = getStatement(MSSQLServerConnectorV1.this.conn, query);
                _statement.setString(1, dbName);
                _statement.setString(2, id);
                _result = _statement.executeQuery();

            } catch (SQLException ex) {
                if (_log.isErrorEnabled())
                    _log.error("Unable to get Database Role " + ex.getMessage());
                throw new ConnectorException("Unable to get Database Role " + ex.getMessage());

            }

        }//END OF GETGROUPITERATESQLDB

        /**
         * This method is used for fetching User(Non-login) from SQL Server.
         * A user will be considered as a Non-login user when sys.server_principals does not have a login present for the user
         */
        public void getNonLoginUsers() throws ConnectorException {
            // Walks the reachable databases, switching to each, and builds an object for every
            // user the query finds, queueing it on _roList for processAccount. Users get identity
            // and multiplex identity user@database, since no login exists to point to.
            String query = null;
            Iterator _priviledgedDBListIterator;
            String dbName = null;
            String dbId = null;
            String dbUser = null;
            ResourceObject ro = null;

            try {
                _priviledgedDBListIterator = _priviledgedDBList.iterator();

                while (_priviledgedDBListIterator.hasNext()) {
                    dbName = (String) _priviledgedDBListIterator.next();
                    dbId = hMapDBData.get(dbName);
                    useDatabase(dbName, this._connection);

                    StringBuilder sqlBuilder = new StringBuilder();
                    sqlBuilder.append("SELECT dp.create_date, ?   AS database_id, ");
                    sqlBuilder.append("? AS database_name, dp.is_fixed_role, dp.modify_date, dp.name collate database_default AS name, dp.principal_id ,@@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid ,sp.issqluser ,dp.type_desc from sys.database_principals dp LEFT JOIN sys.sysusers sp ON sp.sid = dp.sid " +
                            " where sp.issqluser='1' and sp.sid not in (select sp1.sid from  sys.server_principals sp1) or sp.sid is null ");
                    query = sqlBuilder.toString();

                    _statement = getStatement(this._connection, query);
                    // Parameters bind database id, then database name.
                    _statement.setString(1, dbId);
                    _statement.setString(2, dbName);

                    _result = executeStatement(_statement, true);

                    while (_result.next()) {
                        ro = new ResourceObject();

                        dbUser = _result.getString("name");
                        String name_database_name = dbUser + "@" + dbName;

                        ro.setDisplayName(name_database_name);
                        ro.setIdentity(name_database_name);
                        ro.setAttribute("name", _result.getString("name"));
                        ro.setAttribute("native_identity", name_database_name);
                        ro.setAttribute("IIQMultiplexIdentity", name_database_name);
                        ro.setAttribute("create_date", _result.getString("create_date"));
                        ro.setAttribute("database_id", _result.getString("database_id"));
                        ro.setAttribute("database_name", _result.getString("database_name"));
                        ro.setAttribute("modify_date", _result.getString("modify_date"));
                        ro.setAttribute("principal_id", _result.getString("principal_id"));
                        ro.setAttribute("server_name", _result.getString("server_name"));
                        ro.setAttribute("type", _result.getString("type"));
                        ro.setAttribute("type_desc", _result.getString("type_desc"));

                        // is_fixed_role arrives as the text of a bit; "1" is stored as Boolean
                        // true, anything else as false.
                        if (_result.getString("is_fixed_role").equals("1")) {
                            ro.setAttribute("is_fixed_role", new Boolean(Boolean.TRUE));
                        } else {
                            ro.setAttribute("is_fixed_role", new Boolean(Boolean.FALSE));
                        }
                        if (_schema.includePermissions()) {

                            // retrieve the users perms aka grants
                            getPerms(MSSQLServerConnectorV1.this.conn, ro);
                        }

                        // retrieve the users roles
                        getRoles(MSSQLServerConnectorV1.this.conn, ro);

                        // retrieve the users direct permissions
                        getDirectPermissions(ro);
                        _roList.add(ro);
                    } // END WHILE

                    // Each database's cursor is closed before the next database's query.
                    closeOpenCursors();
                } //END of While over the privileged databases

            } catch (ConnectorException exception) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  while getting NonLogin users " + exception);
                throw exception;
            } catch (Exception e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred  while getting NonLogin users " + e);
                throw new ConnectorException(e.getMessage());
            } finally {
                closeOpenCursors();
            }

        }//END OF METHOD NONLOGINUSER

        // Iterate SQL database
        public void IterateSQLData() throws GeneralException {
            // Reruns the login or server role query; for accounts it binds the last name read as
            // the lower bound, so with a page size of 1000 and a last name of "m_user" the next
            // page holds up to 1000 names after "m_user", in name order.
            String sql = null;

            try {
                sql = getSQLLoginData();

                if (_log.isDebugEnabled()) {
                    _log.debug("Sql query is " + sql.toString());
                }

                _statement = getStatement(_connection, sql);
                // Only the account query has its placeholder bound here.
                if (_isObjectTypeAccount) {
                    _statement.setString(1, finalObjectName);
                }
                _statement.setMaxRows(_pageSize);
                _result = executeStatement(_statement, true);
            } catch (Exception e) {
                throw new GeneralException(e);
            }
        }

        /**
         * Sets finalObjectName to the row's name as it is (the next page binds it), then builds
         * _next from the current row. Errors are rethrown unchecked, keeping only the message.
         */
        public void populateLastObjectName() throws Exception {
            try {
                // The raw row name becomes the key for the next page, unlike the first page's
                // escaped key.
                finalObjectName = _result.getString("name");
                // Building the object also queues the login's database users, so processAccount
                // returns them before the next row.
                _next = buildObjectInternal(this.getSchema(), _result, _connection);
            } catch (Exception e) {
                if (_log.isErrorEnabled())
                    _log.error("Exception occurred in  populateLastObjectName Method  " + e);
                // Only the message survives in the RuntimeException.
                throw new RuntimeException(e.getMessage());
            }
        }//POPULATELASTOBJECT

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public ResourceObject next() {
            // Does not advance: calling next twice without hasNext returns the same object, and
            // only a null _next raises NoSuchElementException.
            if (_next != null) {
                return _next;
            }
            throw new NoSuchElementException();
        }//NEXT


        /**
         * Close open cursors.
         */
        public void closeOpenCursors() {
            // Each reference is cleared after closing, so a second call does nothing.
            try {
                if (null != _statement) {
                    _statement.close();
                    _statement = null;
                }
                if (null != _result) {
                    _result.close();
                    _result = null;
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
        }//CLOSEOPENCURSOR

        /**
         * Closes cursors, then the connection shared with the conn field; failures are logged and
         * the references cleared anyway.
         */
        @Override
        public void close() {
            closeOpenCursors();

            try {
                if (_connection != null) {
                    _connection.close();
                    _connection = null;
                }
            } catch (SQLException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing JDBC connection: " + e.getMessage(), e);
                }
            }
            this._connection = null;
            this._statement = null;
            this._result = null;
        } //CLOSE

        //Perform SQL query on next page
        public void IterateNextPage(Filter filter, Map<String, Object> options, String objectType) throws GeneralException {
            // Runs the base class's iterate query for the schema and filter with the page size
            // cap, and records whether it produced rows.
            if (_log.isDebugEnabled()) {
                _log.debug("Enter in IterateNextPage");
            }
            PreparedStatement statement = null;
            String sql = null;
            boolean success = false;

            try {
                this.closeOpenCursors();

                sql = getIterateSQL(_schema, filter);
                statement = getStatement(this._connection, sql);
                statement.setMaxRows(_pageSize);

                success = statement.execute();
                if (!success) {
                    throw new ConnectorException("SQL query failed.");
                }

                _result = statement.getResultSet();
                int resultType = _result.getType();
                // A forward-only cursor reports no rows when isBeforeFirst is false.
                if (resultType == ResultSet.TYPE_FORWARD_ONLY) {
                    _no_rows_now = !_result.isBeforeFirst();
                } else if (resultType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
                    // A scrollable cursor is counted by moving to the last row and then rewound.
                    _result.last();
                    int count = _result.getRow();
                    _result.beforeFirst();

                    if (count <= 0) {
                        _no_rows_now = true;
                        // The first empty account page does not end iteration: it switches to
                        // reading accounts without a login and resets the key, so the next page
                        // starts from the beginning.
                        if (AbstractConnector.isAccount(_finalSchema)) {
                            if (!_bAccountWithoutLoginFetched) {
                                _no_rows_now = false;
                                _bAccountWithoutLoginFetched = true;
                                finalObjectName = "";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new GeneralException(e);
            }

        }//ITERATENEXTPAGE


    }
}
