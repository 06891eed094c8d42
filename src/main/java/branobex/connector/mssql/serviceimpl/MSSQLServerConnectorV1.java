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

public class MSSQLServerConnectorV1 extends JDBCConnector {
	/**
	 * The logger category is MSSQLServerConnector, not this class, so output shares that category.
	 */
	private static final Log _log = LogFactory
			.getLog(MSSQLServerConnector.class);

	private List<String> includedDatabases = new ArrayList<String>();
	private List<String> excludedDatabases = new ArrayList<String>();
	public static final String TYPE = "Microsoft SQL Server";
	/**
	 * This separates the principal name from the database or server name in a native identity.
	 */
	private static final String DELIMITER = "@";

	private String _finalObjectName = "";

	public Schema _finalSchema = null;

	public boolean _no_rows_now = false;

	public boolean _bAccountWithoutLoginFetched = false;

	JDBCConnector.JDBCObjectIterator iterator = null;

	protected ResourceObject _next;
	protected ArrayList<String> _dblist;
	private HashSet<String> _dbNameList;
	private HashSet<String> _priviledgedDBList;
	private java.util.HashSet<String> _restrictedDBList;
	private java.util.HashSet<String> _invalidDBList;
	private java.util.HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
	private java.util.HashMap<String, String> hMapDBData;

	// attribute name used to configure the no of rows to fetched from
	// resultSet.
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	public static final String DELETE_LOGIN_USER = "DeleteLoginBYdefault";
	String ErrRole = "";

	private String serverName = null;

	private Connection conn = null;

	/**
	 * This is overwritten from chunkToFetch on every iterateObjects call.
	 */
	public int _pageSize = 1000;

	private static final String DB_USER_NAME = "DBUser";

	public int connectionCount = 0;
	private Stack<String> _dbListStack;
	private boolean _isObjectTypeAccount;
	private boolean _fetchNonLoginUsers;
	private List<String> _permissionList;
	private boolean _databaseRolesFlag;
	private List<ResourceObject> _roList;
	private static final String IS_SERVER = "IS_SERVER";
	private static final String IS_DATABASE = "IS_DATABASE";
	private static final String UNKNOWN_USER = "UNKNOWN_USER";
	public String finalObjectName = null;
	public static final String GET_ALL_DB_QUERY = "select name, database_id, owner_sid from sys.databases";
	/**
	 * The result is filtered by the principal_id bound to the single placeholder.
	 */
	public static final String SERVER_PERMISSION_QUERY = " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , 'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ";
	public static final String FIXED_DBROLE_QUERY = "exec sp_helpdbfixedrole";
	public static final String FIXED_DBROLE_PERMISSION_QUERY = "exec sp_dbfixedrolepermission ?";
	public static final String FIXED_SERVERROLE_QUERY = "exec sp_helpsrvrole";
	public static final String FIXED_SERVERROLE_PERMISSION_QUERY = "exec sp_srvrolepermission ?";
	/**
	 * Keyset paging: only logins whose name sorts after the bound value, excluding server roles,
	 * are returned in name order.
	 */
	public static final String ACCOUNT_LOGIN_QUERY = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' and name > ?  order by name  ";
	public static final String SERVER_ROLE_QUERY = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
	public static final String GROUP_LOGIN_QUERY = "SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";
	public static final String EXCEPTION_MESSAGE_CREATE_USER = "already exists in the current database";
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

	public MSSQLServerConnectorV1(Application application) {
		super(application);
		_dbNameList = new HashSet<String>();
		hMapDBData = new java.util.HashMap<String, String>();
		_isObjectTypeAccount = true;
		_fetchNonLoginUsers = false;
	}

	@Override
	public String getConnectorType() {
		return TYPE;
	}

	@Override
	public List<Application.Feature> getSupportedFeatures() {

		List<Application.Feature> features = new ArrayList();
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		features.add(Application.Feature.DISCOVER_SCHEMA);

		return features;
	}

	@Override
	public void testConfiguration() throws ConnectionFailedException,
			ConnectorException {
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

		Connection connection = null;

		try {
			connection = getConnection(getSchema("account"), null);

			checkDatabaseAccess(connection);

			// The test fails if any database ended up restricted. The message is followed by the
			// restricted set.
			if (!Util.isEmpty(_restrictedDBList)) {
				throw new ConnectorException(
						new Message(
								"mssql_test_connection_exception_message", new Object[0])
								.getLocalizedMessage() + this._restrictedDBList);
			}

		} catch (GeneralException e) {

			if (_log.isDebugEnabled())
				_log.debug("Exception: ", e);

			throw new ConnectorException(e);
		} catch (ConnectorException e) {

			if (_log.isDebugEnabled()) {
				_log.debug("Exception: ", e);
			}

			throw e;
		} finally {
			// Runs on success and on every exception, so the test connection is always closed.
			closeConnection(connection);
		}

	}

	private void checkDatabaseAccess(Connection connection)
			throws ConnectorException {
		// All per-call sets are recreated, so no result from an earlier call carries over.
		List<String> _tempPriviledgedDBList = new ArrayList<String>();
		_priviledgedDBList = new HashSet<String>();
		_restrictedDBList = new HashSet<String>();
		_dbListStack = new Stack<String>();
		_invalidDBList = new HashSet<String>();

		// setting the included/excluded databases.
		initializeIncludedExcludeLists();
		// This must run after the include and exclude lists are loaded on the line above.
		checkIncludedDB(connection, true);
		// Looping over a copy keeps the loop valid if useDatabase changes _priviledgedDBList.
		_tempPriviledgedDBList.addAll(_priviledgedDBList);

		for (String dbName : _tempPriviledgedDBList) {

			useDatabase(dbName, connection);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("User have access on following databases "
					+ _priviledgedDBList);
		}

		// The stack is filled last, so it holds the privileged set as it stands after the
		// useDatabase calls.
		_dbListStack.addAll(_priviledgedDBList);
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> response = new ArrayList();

		// add default account schema
		Schema account = new Schema("account", "account");
		// native_identity holds the name@database or name@server form that getObject splits.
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
		// On accounts, roles is a multi-valued entitlement that refers to groups. On groups (line
		// 248) it is only multi-valued.
		AttributeDefinition attribute = new AttributeDefinition("roles",
				"string");
		attribute.setEntitlement(true);
		attribute.setGroup(true);
		attribute.setMulti(true);
		account.addAttributeDefinition(attribute);
		response.add(account);

		// add default group schema.
		Schema group = new Schema("group", "group");
		group.setIdentityAttribute("native_identity");
		group.setDisplayAttribute("name");
		group.setIncludePermissions(true);
		group.addAttributeDefinition("native_identity", "string");
		group.addAttributeDefinition("name", "string");
		group.addAttributeDefinition("database_name", "string");
		group.addAttributeDefinition("database_id", "string");
		group.addAttributeDefinition("type_desc", "string");
		group.addAttributeDefinition("principal_id", "string");
		attribute = new AttributeDefinition("roles", "string");
		attribute.setMulti(true);
		group.addAttributeDefinition(attribute);
		group.addAttributeDefinition("server_name", "string");
		response.add(group);
		return response;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> response = new ArrayList();
		response.add(new AttributeDefinition("user", "string",
				"Connection User", true, "sa"));
		response.add(new AttributeDefinition("password", "secret", "Password"));
		response.add(new AttributeDefinition(
				"url",
				"string",
				"url to the database.",
				true,
				"jdbc:sqlserver://<server\\[instance]>:<port>"));
		response.add(new AttributeDefinition("driverClass", "string",
				"JDBC DriverClass", true,
				"com.microsoft.sqlserver.jdbc.SQLServerDriver"));
		response.add(new AttributeDefinition(
				"chunkToFetch",
				"int",
				"attribute which is used for getting n number of data in one chunk while iteration",
				false, Integer.valueOf(1000)));
		// "N" is the default value for this flag.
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
		includedDatabases = getDatabaseList("includeDatabases");
		excludedDatabases = getDatabaseList("excludeDatabases");

		if (!includedDatabases.isEmpty()) {

			Collections.sort(includedDatabases);
		}

		if (!excludedDatabases.isEmpty()) {

			Collections.sort(excludedDatabases);
		}
	}

	private List<String> getDatabaseList(String attributeName) {

		String includedDatabasesCsv = (String) getAttribute(attributeName);

		// A null or whitespace-only value yields an empty list, which cannot be modified.
		if (isStringEmpty(includedDatabasesCsv)) {

			return Collections.emptyList();
		}

		return Util.csvToList(includedDatabasesCsv);
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	private boolean isStringEmpty(String string) {

		return (string == null || string.trim().length() == 0);
	}

	@Override
	public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter in IterateObject method");
		}

		Schema schema = getSchema(objectType);

		try {

			_finalSchema = schema;

			conn = getConnection(schema, options);

			checkDatabaseAccess(conn);

			// GET SERVER NAME
			getServer(conn);

			PreparedStatement statement = null;
			String sql = null;

			boolean success = false;

			_roList = new ArrayList<ResourceObject>();

			// A single space is the starting lower bound for the "name > ?" keyset condition. Rows
			// come back ordered by name, starting after this value.
			finalObjectName = " ";

			// Only cleared here, never set back in this method. The flag stays false for later
			// calls on this instance until getObject is called for "account".
			if (objectType.equals("group")) {

				_isObjectTypeAccount = false;
			}

			sql = getSQLLoginData();

			if (_log.isDebugEnabled()) {

				_log.debug("Login Query is " + sql);

			}

			statement = getStatement(conn, sql);

			if (this.finalObjectName != null) {

				this.finalObjectName = JdbcUtil.escapeSpecialCharactor(
						this.finalObjectName,
						JdbcUtil.ConnectorType.MSSQLServerConnector);

			}

			statement.setString(1, finalObjectName);

			// The group query has two placeholders, and both get the same value. With " " bound,
			// the left side becomes " @" followed by the database name.
			if (objectType.equals("group")) {
				statement.setString(2, finalObjectName);
			}

			// chunkToFetch caps how many rows one execution returns. The default attribute value
			// is 1000.
			_pageSize = (getIntAttribute(CHUNK_SIZE_TO_FETCH));
			statement.setMaxRows(_pageSize);
			success = statement.execute();

			// execute() returns false when the first result is not a result set, and that case is
			// treated as a failed query.
			if (!success) {

				throw new ConnectorException("SQL query failed.");
			}

			ResultSet results = statement.getResultSet();
			// The connection, statement and result set are handed to the iterator and are not
			// closed here, so the iterator owns them.
			iterator = new MssqlObjectIterator(schema, statement, results,
					conn, options, filter, objectType);

		} catch (SQLException e) {

			if (_log.isDebugEnabled()) {

				_log.debug("SQL Exception: ", e);
			}

			throw new ConnectorException(e);
		} catch (GeneralException e) {

			if (_log.isDebugEnabled()) {

				_log.debug("General Exception: ", e);
			}

			throw new ConnectorException(e);
		} catch (Exception e) {

			if (_log.isDebugEnabled()) {

				_log.debug("General Exception: ", e);
			}

			throw new ConnectorException(e);
		}
		return iterator;
	}

	private String getSQLLoginData() throws Exception {

		String response = null;

		// The query chosen here depends on _isObjectTypeAccount, so the flag must be set before
		// this call.
		if (_isObjectTypeAccount) {

			// Same text as ACCOUNT_LOGIN_QUERY, and changes need to be made in both places.
			// "collate database_default" gives every text column one collation.
			response = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' and name > ?  order by name  ";
		} else {

			// Same text as GROUP_LOGIN_QUERY, and changes need to be made in both places.
			response = "SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";
		}

		return response;
	}

	public String checkUserType(String checkString) {

		String userType = UNKNOWN_USER;

		// A null database set always yields UNKNOWN_USER, even if the name equals the server name.
		if (_dbNameList != null) {

			// A database name match wins over a server name match. The database check is
			// case-sensitive, but the server check below ignores case.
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
		Schema schema = getSchema(objectType);

		_finalSchema = schema;

		_roList = new ArrayList<ResourceObject>();
		ResourceObject object = null;
		String identity = null;
		String servername = null;
		String usertype = null;

		try {

			conn = getConnection(schema, options);

			// get server name
			getServer(conn);

			checkDatabaseAccess(conn);

			int delimiterIndex = 0;

			// The identity is split at the first "@" only, so "jdoe@Sales" gives identity "jdoe"
			// and target "Sales", and "a@b@c" gives "a" and "b@c". Both halves are trimmed. An
			// identity with no "@" is rejected before any lookup.
			delimiterIndex = nativeIdentity.indexOf(DELIMITER);

			if (delimiterIndex == -1) {

				throw new ConnectorException(
						"Object not received in proper format ");
			}

			// identity holds the principal name, and servername holds either a database name or
			// the server name.
			identity = nativeIdentity.substring(0, delimiterIndex).trim();
			servername = nativeIdentity.substring(delimiterIndex + 1).trim();

			if (_log.isDebugEnabled()) {
				_log.debug("identity " + identity + " servername "
						+ servername);
			}

			// The part after "@" picks the lookup: a known database name gives a database user,
			// and the server name gives a login. _dbNameList and serverName must already be filled
			// by this point.
			usertype = checkUserType(servername);

			if (objectType.equals("account")) {

				_isObjectTypeAccount = true;

				if (usertype.equals(UNKNOWN_USER)) {

					throw new ConnectorException(
							" Either database name is incorect of the server name is incorrect ");

				} else {

					if (_log.isDebugEnabled()) {

						_log.debug("found usertype "+usertype);
					}

					// IS_DATABASE looks up a database user, and IS_SERVER looks up a server login.
					if (usertype.equals(IS_DATABASE)) {

						object = getSingleDatabaseUser(identity, servername,
								conn, schema);

					   // The returned object keeps the identity exactly as the caller passed it,
					   // untrimmed and with the "@" part.
					   object.setIdentity(nativeIdentity); 

					} else {

						if (usertype.equals(IS_SERVER)) {
							object = getSingleLoginUser(identity, conn, schema);

							object.setIdentity(nativeIdentity);
						}
					}

				}

			} else {

				// For groups an unknown database or server is not an error, and the method returns
				// null. For accounts the same case throws.
				if (usertype.equals(UNKNOWN_USER)) {

					// no action
				} else {

					if (_log.isDebugEnabled()) {

						_log.debug("found usertype "+usertype);

					}

					object = getSingleServerRole(identity, usertype,
							servername, conn, schema);

				}

			}

		} catch (GeneralException e) {

			if (_log.isErrorEnabled()) {

				_log.error("Exception occurred in getObject method " + e);
			}

			throw new ConnectorException(e.getMessage());

		} finally {

			// conn is a shared field, so it is cleared after closing. Later code then cannot reuse
			// a closed connection.
			closeConnection(conn);
			conn = null;

		}

		return object;
	}

}
