/*
 * Reads Oracle database users and roles over JDBC and provisions them with DDL, GRANT and REVOKE
 * statements. getObject and iterateObjects hand each row to buildObject, which maps columns
 * through buildAttributes and then runs further queries for table privileges, system privileges
 * and granted roles. Iteration pages by name under a row limit, and OracleObjectIterator re-runs
 * the query from the last name seen when a page ends. provision sends each request through
 * handleObjectRequest to create, modify, delete, enable or disable, and each of these opens its
 * own connection through doConnection. Instance fields such as _errorString, _operationName,
 * _currOpType and _finalObjectName carry state between these calls.
 */
package branobex.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;
import branobex.tools.Util;

public class OracleDBConnector extends JDBCConnector {
	
	/** The Connector log. */
	private static Log log = LogFactory.getLog(OracleDBConnector.class);
	
	/** The application Type. */
	public static String TYPE = "Oracle";
	
	/** The table contains information on the access privileges that are granted to the users */
	public static String USER_PRIV_TABLE = "SYS.DBA_TAB_PRIVS";
	
	/** The table contains information on authorisation to use DML schema elements to the roles */
	public static String ROLE_PRIV_TABLE = "SYS.ROLE_TAB_PRIVS";
	
	/** The table contains information on the privileges that are granted on the columns of a table or view to the users */
	public static String USER_COL_PRIV_TABLE = "SYS.DBA_COL_PRIVS";

	/**
	 * View of role grants; rolesSQL reads GRANTED_ROLE and ADMIN_OPTION from it filtered by
	 * GRANTEE, and the same query serves users and roles.
	 */
	public static String OBJECT_ROLE_TABLE = "SYS.DBA_ROLE_PRIVS";
	
	/**
	 * View of system privilege grants that getSystemPrivilegesSQL queries; populateSysPrivList
	 * names the same view in its own literal SQL.
	 */
	private static final String DBA_SYS_PRIVS = "SYS.DBA_SYS_PRIVS";
	
	//Attribute Names
	/** The attribute ROLES */
	public static final String ATTR_ROLES = "ROLES";
	
	/** The attribute ADMIN_OPTION */
	private static final String ATTR_ADMIN_OPTION = "ADMIN_OPTION";
	
	/** The attribute GRANTED_ROLE */
	private static final String ATTR_GRANTED_ROLE = "GRANTED_ROLE";
	
	/** The attribute SCHEMA_NAME */
	private static final String ATTR_SCHEMA_NAME = "OWNER";
	
	/** The attribute TABLE_NAME */
	private static final String ATTR_TABLE_NAME = "TABLE_NAME";
	
	/** The attribute COLUMN_NAME */
	private static final String ATTR_COLUMN_NAME = "COLUMN_NAME";
	
	/** The attribute PRIVILEGE */
	private static final String ATTR_PRIVILEGE = "PRIVILEGE";
	
	/** The attribute GRANTEE */
	private static final String ATTR_GRANTEE = "GRANTEE";
	
	/**
	 * Identity column of the discovered account schema, the column the iterator reads to remember
	 * its paging position for accounts, and the only key in the object authenticate returns.
	 */
	private static final String ATTR_USERNAME = "USERNAME";
	
	private static final String ATTR_USERID = "USER_ID";
	
	/**
	 * Column and provisioning attribute for the user's profile; discoverSchema marks it managed
	 * and modifyUser and createUser turn it into a PROFILE clause.
	 */
	private static final String ATTR_PROFILE = "PROFILE";
	
	/**
	 * Identity column of group schemas and the paging key the iterator reads for groups.
	 */
	private static final String ATTR_ROLE = "ROLE";
	
	private static final String ATTR_ACCOUNT_STATUS = "ACCOUNT_STATUS";
	
	private static final String ATTR_DEFAULT_SPACE = "DEFAULT_TABLESPACE";
	
	private static final String ATTR_PASS_REQUIRED = "PASSWORD_REQUIRED";
	
	/**
	 * Not a table column but a synthetic multi-valued attribute whose values read "NAME
	 * (ADMIN_OPTION ='YES')" or 'NO'. Provisioning expects the same text, so values read from the
	 * server can be sent back unchanged. buildColumnNames drops it from SELECT lists and
	 * buildAttributes skips it.
	 */
	private static final String ATTR_SYSTEM_PRIVS = "SYSTEM_PRIVILEGES";
	
	/**
	 * Selected through a to_char expression that buildColumnNames aliases back to this name, then
	 * reparsed and reformatted by buildAttributes.
	 */
	private static final String ATTR_LAST_LOGIN = "LAST_LOGIN";

	/**
	 * Boolean application attribute read by delete; when true, DROP USER gets CASCADE.
	 */
	public static final String DEL_USER_ON_CASCADE = "deleteUserOnCascade";
		
	/**
	 * Key name for the page size; iterateObjects reads the same key as a literal, and
	 * getDefaultAttributes gives it a default of 1000.
	 */
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	
	/**
	 * Default native tables for users and roles. iterateObjectsSQL adds its keyset paging clause
	 * only when the native object type equals one of these names, ignoring case, and
	 * checkIfColumnPresent looks up columns of DBA_USERS by this exact name.
	 */
	private static final String USERS_TABLE = "DBA_USERS";
	private static final String ROLES_TABLE = "DBA_ROLES";  
	
	/**
	 * Schema config keys that let discoverSchema read columns from another user or role table; the
	 * configured name also becomes the discovered native object type.
	 */
	public static final String CONFIG_USER_TABLE = "userTable";
	public static final String CONFIG_ROLE_TABLE = "roleTable";
	  
	/**
	 * Administrative privileges. addAdminPrivsNoAdminOptin pulls bare SYSDBA and SYSOPER entries
	 * out of a system privilege list, and removePermission revokes these two without an ON clause;
	 * SYSASM is only read back, by populateAdminprivileges.
	 */
	public static final String SYSDBA = "SYSDBA";
	public static final String SYSOPER = "SYSOPER";
	public static final String SYSASM = "SYSASM"; 
	
	//Authentication type
	public static final String GLOBAL = "GLOBAL";
	/**
	 * Values of the AUTHENTICATION_TYPE attribute; createUser and createRole accept PASSWORD,
	 * GLOBAL and EXTERNAL, and only modifyRole also accepts NONE.
	 */
	public static final String EXTERNAL = "EXTERNAL";
	public static final String PASSWORD = "PASSWORD";
	public static final String NONE = "NONE";
	
	/**
	 * Key under which handleAttributeRequestGroup stores a role's password in the map passed to
	 * createRole and modifyRole.
	 */
	public static final String PASSWORD_VALUE = "PASSWORD_VALUE";
	
	// Query to retrieve admin privileges
	public static final String ADMIN_PRIVILEGE_QUERY = "select * from V$PWFILE_USERS where USERNAME=?";
	
	/** Direct permissions of the object being built, keyed by target */
    Map<String, List<String>> pMap = null;
    
    // account attributes types
    /** The Default table_space. */
    public String DEFAULT_TABLESPACE = "DEFAULT_TABLESPACE";
    
    /** The Temporary table_space. */
    public String TEMP_TABLESPACE = "TEMPORARY_TABLESPACE";
    
    /** The authentication type */
    public String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
    
    /** The Quota Size an account Has on temp tableSpace */
    public String QUOTA_SIZE_TEMP_TABLE = "quota_sizeTempTableSpace";
    
    /** The Quota Size an account Has on def tableSpace */
  	public String QUOTA_SIZE_DEF_TABLE = "quota_sizeDefTableSpace";
  	
  	/** The password exp */
  	public String PASSWORD_EXP = "PASSWORD_EXP";
  	
  	/** The external name */
  	public String EXTERNAL_NAME = "EXTERNAL_NAME";
	
	/** The finalObjectName. */
	private String _finalObjectName = " ";
	
	/** Collected error messages of the current provisioning. */
	private String _errorString = "";
	
	/** The iterator. */
	JDBCObjectIterator iterator = null;
	
	/** Configuration variable used for iteration */
	public boolean _no_rows_now = false;
	
	/**
	 * Sampled once in the constructor, so the enter and exit tracing it guards follows the log
	 * level at construction time, not later changes.
	 */
	private boolean bLogEnabled = false;
	
	/**
	 * Holds "enable" or "disable" while those operations run and "notEnableDisable" after modify;
	 * modifyUser adds ACCOUNT UNLOCK or ACCOUNT LOCK from it. Create and delete leave it as is, so
	 * it keeps the value of the last enable, disable or modify on this instance.
	 */
	private String _operationName = "notEnableDisable";
	
	/**
	 * False for a single getObject and true during iteration; buildObject uses it to decide
	 * whether a row with no identity value is an error or a row to skip.
	 */
	private boolean _isMulti = false;
	
	public static String _target=null;
	
	/** The custom attributes defined in the configuration. */
	public List<String> iiqCustomAttributeList = null; 
	
	
	private ObjectType _currObjType = ObjectType.UNKNOWN;
	
	/**
	 * Operation reported to the exception handler. testConfiguration, iterateObjects and the
	 * Create, Enable and Disable branches of handleObjectRequest set it; Modify and Delete leave
	 * the previous value in place.
	 */
	private ExceptionOperationTypes _currOpType = ExceptionOperationTypes.UNKNOWN;
	
	/**
	 * Makes getCustomConfigParameter run at most once per instance, on the first account read
	 * through getObject or iterateObjects.
	 */
	private boolean customMetaDataVisted = false;
	
	/**
	 * Receives caught failures together with an identity and an operation type; most callers here
	 * return or continue after calling it, so what reaches the caller depends on whether it
	 * throws.
	 */
	private ExceptionHandlerService _exceptionHandlerService = new ExceptionHandlerService();
	
	/**
	 * Compared case-insensitively with the requested object type; only ACCOUNT triggers any extra
	 * work.
	 */
	enum ObjectType{
		UNKNOWN,ACCOUNT,GROUP
	}
	
	public OracleDBConnector(Application application)
	{
		super(application);
		if ( log.isDebugEnabled() ) {
			bLogEnabled = true;
		}
	}
	
	@Override
	public String getConnectorType() {
		return TYPE;
	}
	
	/**
	 * Fetches a single object from the Oracle database.
	 * 
	 * @param objectType
	 * 			Type of the object.
	 * @param identity
	 * 			Identity of the object.
	 * @param options
	 * 			Map of options.
	 * @return the object.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException
	{
		Schema schema = getSchema(objectType);
		// A single fetch: with this false, buildObject throws ConnectorException instead of
		// skipping when the identity column is null.
		_isMulti = false;
		ResourceObject object = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		String objName = null;
		int count = 1;
		try {
			if(objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())){
				_currObjType = ObjectType.ACCOUNT;
				// Custom attribute names are loaded on the first account read only; they are later
				// removed from the SELECT list and from the attributes built.
				if(!customMetaDataVisted){
					getCustomConfigParameter();
					customMetaDataVisted = true;
				}
			}
			connection = doConnection(schema);
			// Builds "select <columns> from <native table> where <identity attribute>=?", for
			// example "select USERNAME,PROFILE from DBA_USERS where USERNAME=?"; the identity is
			// bound as parameter 1 below, not concatenated.
			String sql = fetchObjectSQL(schema, identity, options, connection);
			if (log.isDebugEnabled()) {
				log.debug("SQL statement[" + sql + "].");
			}
			statement = getStatement(connection, sql);
			statement.setString(count, identity);
			result = executeStatement(statement, true);
			// No row means the account or role does not exist. The ObjectNotFoundException is
			// thrown inside the try, so one of the catches below hands it to the exception handler
			// with GETOBJECT instead of letting it pass straight out.
			if (!result.next()) {
				throw new ObjectNotFoundException("Object not found:" + identity);
			}
			// buildObject runs its privilege and role queries on this same connection before the
			// finally block closes it.
			object = buildObject(connection, schema, result, options);
		} catch (SQLException e) {
			// Each failure branch logs, lets the handler act on the exception, and returns null if
			// the handler returns normally.
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);
			return object;
		} catch (GeneralException e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);
			return object;
		} catch (customOracleException e) {
			// A customOracleException is taken to mean the object is absent: it is logged at debug
			// and null is returned without involving the handler.
			if(bLogEnabled){
				log.debug("Exception " + e.getMessage()
						+ "  This exception is consumed , as the object if not exist on server, even then the iteration should complete without exception");
			}
			return object;
		} catch (Exception e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);
			return object;
		} finally {
			// Result, statement and connection are closed on every path, including the early
			// returns from the catch blocks.
			closeResult(result);
			closeStatement(statement);
			closeConnection(connection);
			result = null;
			statement = null;
			connection = null;
		}
		return object;
	}
	
	/**
	 * Discovers the schema by reading the columns of the users or roles table.
	 * 
	 * @param objectType
	 * 			Type of the object.
	 * @param options
	 * 			Map of options.
	 * @return discovered schema.
	 */
	@Override
	public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException
	{
		// The placeholder schema only carries the object type, so isGroup and getSchemaConfig can
		// be consulted before a real schema exists; it also supplies connection settings.
		Schema mockedUpSchema = new Schema(objectType, objectType);
		Connection connection = null;
		Schema discoveredSchema = null;
		String sql = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		String usersTable = null;
		String rolesTable = null;
		List<AttributeDefinition> attrDefList = new ArrayList<AttributeDefinition>();
		try {
			if (isGroup(mockedUpSchema)) {
				// A configured roleTable replaces DBA_ROLES; with none set the default name is
				// used both in the query and as the native object type.
				rolesTable = (String) getSchemaConfig(mockedUpSchema, CONFIG_ROLE_TABLE);
				if (null == rolesTable) {
					rolesTable = ROLES_TABLE;
				}
				// The whole table is selected only so getColumnNames can read its column names; no
				// rows are processed.
				sql = "select * from " + rolesTable;
			} else {
				usersTable = (String) getSchemaConfig(mockedUpSchema, CONFIG_USER_TABLE);
				if (null == usersTable) {
					usersTable = USERS_TABLE;
				}
				sql = "select * from " + usersTable;
			}
			// Connects through getConnection directly, so doConnection's quoted-user retry does
			// not apply, and a non-empty options map must itself carry "user".
			connection = getConnection(mockedUpSchema, options);
			statement = getStatement(connection, sql);
			result = executeStatement(statement, true);
			List<String> columnNames = getColumnNames(result);
			for (int i = 0; i < columnNames.size(); i++) {
				String columnName = columnNames.get(i);
				AttributeDefinition attrdef = new AttributeDefinition(columnName, "string");
				// Every column becomes a string attribute; PROFILE is the only one marked managed.
				if (columnName.equals(ATTR_PROFILE)) {
					attrdef.setManaged(true);
				}
				attrDefList.add(attrdef);
			}
			// Object types are compared case-sensitively; any type other than "account" or "group"
			// leaves discoveredSchema null, and null is returned.
			if (objectType.equals("account")) {
				// ROLES and SYSTEM_PRIVILEGES are appended after the real columns as managed,
				// multi-valued entitlements; they have no column and are filled by buildObject's
				// extra queries.
				AttributeDefinition attrD = new AttributeDefinition(ATTR_ROLES, "string");
				attrD.setManaged(true);
				attrD.setMultiValued(true);
				attrD.setEntitlement(true);
				attrDefList.add(attrD);
				AttributeDefinition attrSP = new AttributeDefinition(ATTR_SYSTEM_PRIVS, "string");
				attrSP.setManaged(true);
				attrSP.setMultiValued(true);
				attrSP.setEntitlement(true);
				attrDefList.add(attrSP);
				// The schema is named after DBA_USERS but its native object type is the table
				// actually queried, so SQL later built from getNativeObjectType targets the
				// configured table.
				discoveredSchema = new Schema("account", USERS_TABLE, attrDefList);
				discoveredSchema.setIdentityAttribute(ATTR_USERNAME);
				discoveredSchema.setNativeObjectType(usersTable);
				// Marks ROLES as the attribute that links accounts to group objects; the group
				// schema below gets no such link.
				discoveredSchema.setGroupAttribute(ATTR_ROLES, "group");
			}
			if (objectType.equals("group")) {
				AttributeDefinition attrD = new AttributeDefinition(ATTR_ROLES, "string");
				attrD.setManaged(true);
				attrD.setMultiValued(true);
				attrD.setEntitlement(true);
				attrDefList.add(attrD);
				AttributeDefinition attrSP = new AttributeDefinition(ATTR_SYSTEM_PRIVS, "string");
				attrSP.setManaged(true);
				attrSP.setMultiValued(true);
				attrSP.setEntitlement(true);
				attrDefList.add(attrSP);
				discoveredSchema = new Schema("group", ROLES_TABLE, attrDefList);
				discoveredSchema.setIdentityAttribute(ATTR_ROLE);
				discoveredSchema.setNativeObjectType(rolesTable);
			}
		} catch (Exception e) {
			// Any failure, including a missing table, becomes a ConnectorException that carries
			// the SQL text.
			throw new ConnectorException("Error while trying to discover the columns. SQL[" + sql + "]" + e.toString());
		} finally {
			closeResult(result);
			closeStatement(statement);
			closeConnection(connection);
			connection = null;
			statement = null;
			result = null;
		}
		return discoveredSchema;
	}
	
	public ExceptionOperationTypes get_currOpType() {
		return _currOpType;
	}
	
	/**
	 * Reads the version banner of the Oracle database and logs it.
	 * 
	 * @param connection
	 * 			Connection with database.
	 * @throws ConnectorException
	 */
	private void getOracleVersion(Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet dbVersionDetailsResult = null;
		StringBuffer versionText = new StringBuffer();
		// Reads every BANNER row of V$VERSION and concatenates them without separators. The text
		// is only logged at debug, but any failure throws, so a connection that cannot read this
		// view fails testConfiguration and iterateObjects here.
		String dbVersionDetailsQuery = "SELECT BANNER FROM V$VERSION";
		try {
			statement = getStatement(connection, dbVersionDetailsQuery);
			dbVersionDetailsResult = executeStatement(statement, true);
			while (dbVersionDetailsResult.next()) {
				versionText.append(dbVersionDetailsResult.getString("BANNER"));
			}
			if (log.isDebugEnabled()) {
				log.debug("Oracle database version details : " + versionText);
			}
		} catch (Exception exception) {
			writeExceptionInLog(exception);
			throw new ConnectorException(exception);
		} finally {
			// Only the statement and result are closed; the connection stays open for the caller.
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(dbVersionDetailsResult);
		}
	}
	
	/**
	 * Asks DatabaseMetaData for a column of DBA_USERS with the given name, passing null catalog
	 * and schema; one returned row is enough. buildAttributes calls it for each object it builds
	 * while AUTHENTICATION_TYPE is requested, so each such object costs an extra metadata lookup.
	 */
	private boolean checkIfColumnPresent(Connection connection, String columnName) throws ConnectorException {
		ResultSet result = null;
		boolean schemaAttributeExists = false;
		try {
			/** 
			 * Getting all column names to check 
			 * if AUTHENTICATION_TYPE exists in OracleDatabase or not
			 */
			result = connection.getMetaData().getColumns(null, null, USERS_TABLE, columnName);
			 while (result.next()) {
				 schemaAttributeExists = true;
				 if ( log.isDebugEnabled() ) {
					 log.debug("AUTHENTICATION_TYPE Column exists in Oracle Database");
				 }	
				break;
			 } 
		} catch (Exception e) {
			writeExceptionInLog(e);
			throw new ConnectorException(e);
		}  finally {
			JdbcUtil.closeResult(result);
		}
		return schemaAttributeExists;
	}
	/**
	 * Sets the logging context, then proves connectivity by connecting with the configured user
	 * and reading the version banner. Any exception goes to the handler with TESTCONNECTION and
	 * the method returns; the connection is closed in either case.
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		_currOpType = ExceptionOperationTypes.TESTCONNECTION ;
		
		Connection connection = null;
		PreparedStatement statement =null;
		ResultSet result = null;
		
		try {
			Schema schema = getSchema("account");
			connection = doConnection(schema); 
			/** 
			 * Getting version details of Oracle DB
			 */
			getOracleVersion(connection);

		} catch (Exception e) {
			_exceptionHandlerService.handleOracleDBException(e, null, _currOpType);
			return;
		} finally {
			closeResult(result);
			closeStatement(statement);
			closeConnection(connection);
			result=null;
			statement=null;
		}
	}
	
	/**
	 * Tries to connect to Oracle database using given details.
	 * 
	 * @param schema 
	 * 			Schema object
	 * @return connection
	 * 			Connection with database.
	 * @throws ConnectorException
	 */
	private Connection doConnection(Schema schema) throws ConnectorException{
		Connection conn = null;
		boolean bGotConn = false;
		// Connects with the configured "user" as given and, when the failure message contains
		// ORA-01017, once more with the name wrapped in double quotes, so app_user becomes
		// "app_user". Any other connect failure, and a failure of the second attempt, propagates
		// as ConnectorException.
		String userName = getStringAttribute("user");
		Map<String, Object> options = new HashMap<String, Object>();
		try {
			// A non-empty options map makes getConnection take the user from it instead of the
			// schema config.
			options.put("user", userName);
			conn = getConnection(schema, options);
			bGotConn = true;
		} catch (ConnectorException exc) {
			if ( exc.getMessage().contains("ORA-01017")) {
				closeConnection(conn);
			}
			else {
				throw exc;
			}
		}
		if ( !bGotConn ) {
			try {
				options.put("user", "\"" + userName + "\"");
				conn = getConnection(schema, options);
			} catch (ConnectorException exc) {
				throw exc;
			}
		}
		return conn;
	}
	
	/**
	 * Tries to connect to Oracle database using given details.
	 * 
	 * @param schema 
	 * 			Schema object
	 * @param options
	 * 			Map of schema options
	 * @return connection
	 * 			Connection with database.
	 */
	@Override
	protected Connection getConnection(Schema schema, Map<String, Object> options) throws ConnectorException
	{		
		// The application attributes jdbcDriverClass and dbURL take precedence; only when they are
		// null are the schema's driverClass and url settings read.
		String driverClass = getStringAttribute("jdbcDriverClass");
		if (driverClass == null)
			driverClass = (String) getRequiredSchemaConfig(schema, "driverClass");

		String url = getStringAttribute("dbURL");
		if (url == null)
			url = (String) getRequiredSchemaConfig(schema, "url");
		
		String user = null;
		
		// Any non-empty options map is treated as the source of the user name, even one without a
		// "user" entry, in which case the user is null.
		if ( null != options && options.size() > 0 ) {
			user = (String) options.get("user");
		} else {
			user = (String) getRequiredSchemaConfig(schema, "user");			
		}
		
		String password;
		
		try {
			// The password is always taken from the schema config through
			// getEncryptedSchemaConfig; options cannot override it.
			password = getEncryptedSchemaConfig(schema, "password");
		}		
		catch (GeneralException ex) {
			throw new ConnectorException(ex);
		}
		
		Connection connection = null;
		try {
			HashMap<String,Object> connectionMap = new HashMap<String,Object>();
			connectionMap.put("driverClass", driverClass);
			connectionMap.put("url", url);
			connectionMap.put("user", user);
			connectionMap.put("password", password);

			// copy the "pool." settings of the application configuration
			// into the connection map without the prefix
			Attributes<String,Object> a = getAttributes();
			// Keys are copied after the core settings, so "pool.maxActive" arrives as "maxActive",
			// and a key such as "pool.url" would replace the url set above.
			if (a != null) {
				Set<String> keySet = a.keySet();
				if (keySet != null) {
					for (String key : keySet) {
						if (key.startsWith("pool.")) {
							String bareKey = key.substring("pool.".length());
							connectionMap.put(bareKey, a.get(key));
						}
					}
				}
			}

			// JdbcUtil builds the connection from this map; any failure, including loading the
			// driver, is wrapped in ConnectorException.
			connection = JdbcUtil.getConnection(connectionMap);
		}
		catch (Exception e) {
			throw new ConnectorException(e);
		}
		return connection; 

	}
	
	 /**
	  * Makes a Statement whose result set type and concurrency come from configuration:
	  * resultSetType may be TYPE_FORWARD_ONLY or TYPE_SCROLL_SENSITIVE, and any other value keeps
	  * scroll-insensitive; resultSetConcurrancy switches to updatable only for CONCUR_UPDATABLE.
	  * With usePrepareCall the SQL is bound into a CallableStatement; otherwise a plain Statement
	  * is returned and the caller passes the SQL when executing it.
	  */
	 protected Statement getStatementSt(Connection connection, String sql) throws SQLException
	 {
				// result set type and concurrency can be overridden by the configuration
		        int rType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		        String s_rType = getStringAttribute("resultSetType");
		        if (s_rType != null) {
		        	if ( log.isInfoEnabled() )
		        		log.info("Switching resultsettype to " + s_rType);
		        	if ( "TYPE_FORWARD_ONLY".equals(s_rType) )
		        		rType = ResultSet.TYPE_FORWARD_ONLY;
		        	else if ( "TYPE_SCROLL_SENSITIVE".equals(s_rType))
		        		rType =  ResultSet.TYPE_SCROLL_SENSITIVE;
		        }
		        
		        int rConcur = ResultSet.CONCUR_READ_ONLY;
		        s_rType = getStringAttribute("resultSetConcurrancy");
		        if (s_rType != null &&  "CONCUR_UPDATABLE".equals(s_rType) )
		        	rConcur = ResultSet.CONCUR_UPDATABLE;
		        
		        Statement statement = null;
		        if (log.isDebugEnabled())
		        	log.debug("SQL statement[" + sql + "].");
		        
		        if ( getBooleanAttribute("usePrepareCall"))
		        	statement = connection.prepareCall(sql, rType, rConcur);
		        else
		        	statement = connection.createStatement(rType, rConcur);
				 
				return statement;
	 }
	 
	 /**
	 * Tries to iterate objects from Oracle database using given details.
	 * 
	 * @param objectType
	 * 				Type of the object.
	 * @param filter
	 * 				To perform some specific operations on the object.
	 * @param options
	 * 				Map of various map options.
	 * @return iterator object.
	 * @throws ConnectorException
	 */
	@Override
	public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException 
	{
		// Marks the operation for error handling before anything can fail.
		_currOpType = ExceptionOperationTypes.ITERATE;
		if(bLogEnabled){
			enterFunction("iterateObjects");
		}
		 
		 Schema schema = getSchema(objectType);

		 // During iteration a row without an identity value makes buildObject return null instead
		 // of failing the whole aggregation.
		 _isMulti = true;
		 
		 Connection connection = null;
		 PreparedStatement openedStatement = null;
		 
		try {
			// The version banner is read on each iteration start, which also fails early if
			// V$VERSION cannot be read.
			connection = doConnection(schema);
			/** Getting Oracle database version details */
			getOracleVersion(connection);
			
			PreparedStatement statement = null;

			
			String sql=null;
			// Fallback page size; the configured chunkToFetch value read below replaces it.
			int pageSize = 1000;
			if(objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())){
				_currObjType = ObjectType.ACCOUNT;
				if(!customMetaDataVisted){
					getCustomConfigParameter();
					customMetaDataVisted = true;
				}
			}
					
			// With no filter on DBA_USERS or DBA_ROLES the query ends "where username > ? order by
			// username" (or role), with one placeholder that drives keyset paging.
			sql = iterateObjectsSQL(schema, filter, options, connection);

			statement = getStatement(connection,sql);
			openedStatement = statement;
			
			if ( null == filter ) {
				// The first page is bound to _finalObjectName, which starts as a single space and
				// is then advanced by the iterator to the last name read.
				statement.setString(1, _finalObjectName);
			}
			
			if(null !="chunkToFetch") {
				
				pageSize = getIntAttribute("chunkToFetch");
			}
			// Caps each page at pageSize rows. By JDBC rules a value of 0 means no cap, so the
			// first query would then return every row.
			statement.setMaxRows(pageSize);
			if(bLogEnabled ){
				log.debug("Sql query is "+ sql.toString());
			}
			
			
			
			ResultSet results = executeStatement(statement, true);
			
			if(bLogEnabled){
				log.debug("inside sucess");
			}
			
			// Decides whether this first page is empty. A forward-only set is empty when
			// isBeforeFirst is false; a scroll-insensitive set is measured by moving to the last
			// row and reading its number, then rewound with beforeFirst so iteration starts at the
			// top. Other types leave _no_rows_now unchanged.
			int resultType = results.getType();
			
			if(resultType==ResultSet.TYPE_FORWARD_ONLY){
				_no_rows_now = !results.isBeforeFirst();
			}else if(resultType==ResultSet.TYPE_SCROLL_INSENSITIVE){
				results.last();
				int count = results.getRow();
				results.beforeFirst();
				if ( count <= 0 ) {
					_no_rows_now = true;
					if(bLogEnabled){
					log.debug("no_rows_now "+_no_rows_now);
					}
				}
			}
			
			// adding an object to the iterator

			iterator = new OracleObjectIterator(schema, statement, results, connection, options, filter,objectType,sql ,pageSize);
		}catch(Exception e){
			// Until the iterator exists the statement and connection are owned here, so on failure
			// they are closed before the handler receives ITERATE; if the handler returns, the
			// method returns whatever the iterator field already holds.
			if(bLogEnabled){
				writeExceptionInLog(e);
			}
			closeStatement(openedStatement);
			closeConnection(connection);
			_exceptionHandlerService.handleOracleDBException(e, null, ExceptionOperationTypes.ITERATE);
		}
		
		if(bLogEnabled){
			exitFunction("iterateObjects");
		}
		return iterator;
	}
	
	/**
	 * Tries know attributes of the object in Oracle database.
	 * 
	 * @return list of schema.
	 */
	@Override
	public List<Schema> getDefaultSchemas() 
	{
		List<Schema> schemas = new ArrayList<Schema>();
		if(bLogEnabled){
			enterFunction("getDefaultSchemas");
		}
		//Schema Name= "account"
		Schema user = new Schema("account", USERS_TABLE);
		// The default account schema keys on USER_ID and shows USERNAME, unlike discoverSchema,
		// which uses USERNAME as identity; getObjectName prefers the display name, so grantee
		// lookups still get the user name.
		user.setIdentityAttribute("USER_ID");
		user.setDisplayAttribute("USERNAME");
		user.addAttributeDefinition("USERNAME", "string");
		user.addAttributeDefinition("USER_ID", "string");
		user.addAttributeDefinition("ACCOUNT_STATUS", "string");
		user.addAttributeDefinition("DEFAULT_TABLESPACE", "string");
		AttributeDefinition profile = new AttributeDefinition("PROFILE","string");
		// PROFILE, ROLES and SYSTEM_PRIVILEGES are flagged as entitlements; the last two are
		// multi-valued.
		profile.setEntitlement(true);
		user.addAttributeDefinition(profile);
		//Multivalued=TRUE
		AttributeDefinition roles = new AttributeDefinition("ROLES", "string");
		roles.setEntitlement(true);
		roles.setMultiValued(true);
		user.addAttributeDefinition(roles);
		
		//Multivalued=TRUE
		AttributeDefinition systemPrivs = new AttributeDefinition("SYSTEM_PRIVILEGES", "string");
		systemPrivs.setEntitlement(true);
		systemPrivs.setMultiValued(true);
		user.addAttributeDefinition(systemPrivs);
		schemas.add(user);
		//Schema Name= "group"
		Schema role = new Schema("group", ROLES_TABLE);
		role.setIdentityAttribute("ROLE");
		role.setDisplayAttribute("ROLE");
		role.addAttributeDefinition("ROLE", "string");
		role.addAttributeDefinition("PASSWORD_REQUIRED", "string");
		
		// The same SYSTEM_PRIVILEGES definition object goes into both schemas. The group schema
		// gets no ROLES attribute, so buildObject does not query granted roles for groups built
		// with these defaults.
		role.addAttributeDefinition(systemPrivs);
		schemas.add(role);
		if(bLogEnabled){
			exitFunction("getDefaultSchemas");
		}
		return schemas;
				
	}
	
	/**
	 * Tries  to know the unknown attributes in Oracle Database
	 * 
	 * @return list of Attribute Definitions
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() 
	{
		if(bLogEnabled){
			enterFunction("getDefaultAttributes");
		}
		// Connection settings offered in configuration: user defaults to system, url shows the
		// thin-driver template, deleteUserOnCascade defaults to false and chunkToFetch to 1000,
		// the same as the fallback in iterateObjects.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user", "string", "Connection User",true,"system"));
		config.add(new AttributeDefinition("password", "secret", "Password"));
		config.add(new AttributeDefinition("url", "string", "url to the database.", true,"jdbc:oracle:thin:@<HOST>:<PORT>:<SID>"));
		config.add(new AttributeDefinition("driverClass", "string","JDBC DriverClass", true,"oracle.jdbc.driver.OracleDriver"));
		config.add(new AttributeDefinition(DEL_USER_ON_CASCADE, "boolean", "attribute which is used for getting the value whether the user is deleted on cascade or not.", false, false));
		config.add(new AttributeDefinition("chunkToFetch","int", "attribute which is used for getting n number of data in one chunk while iteration",false,1000));

		if(bLogEnabled){
			exitFunction("getDefaultSchemas");
		}
		return config;
	}
	
	/**
	 * Tries to know the features supported by Oracle connector
	 * 
	 * @return list of features
	 */
	@Override
	public List<Application.Feature> getSupportedFeatures() 
	{
		if(bLogEnabled){
			enterFunction("getSupportedFeatures");
		}
		
		// DIRECT_PERMISSIONS matches the table privileges buildObject adds as directPermissions
		// when the schema includes permissions.
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		
		if(bLogEnabled){
			exitFunction("getSupportedFeatures");
		}
		return features;
	}
	
	/**
	 * Fetches the custom attributes defined in config -parameter
	 * and stores them in iiqCustomAttributeList.
	 * 
	 * @throws ConnectorException
	 */
	public void getCustomConfigParameter() throws ConnectorException{
		
		// Loads the "customAttribute" application attribute into iiqCustomAttributeList. A List is
		// taken as is, without checking that its elements are strings; a missing value sets the
		// field to null; any other type throws ConnectorException; a null attribute map leaves the
		// field untouched. buildColumnNames and buildAttributes drop these names from what they
		// read.
		Map<String, Object> _attrList = null;
		_attrList=getAttributes();
		if(null!= _attrList){
			Object tempAttrList = _attrList.get("customAttribute");
			if(null!=tempAttrList){
				if (tempAttrList instanceof List<?>) {
		           iiqCustomAttributeList = (List<String>)tempAttrList;
		           if(null==iiqCustomAttributeList){
		        	   if(log.isDebugEnabled()){
		        		   log.debug("No custom attribute is defined in config parameter");
		        	   }
		           }else{
		        	   if(log.isDebugEnabled()){
		        		   log.debug("custom attr "+iiqCustomAttributeList);
		        	   }
		           }
		           
		        } else {
		        	if(log.isDebugEnabled()){
		        		log.debug("customAttribute defined is not instance of List .Please change it accordingly");
		        	}
		           throw new ConnectorException("customAttribute defined is not instance of List. Please change it accordingly.");
		        }
			}else{
				if(log.isDebugEnabled()){
					log.debug("attribute customAttribute not defined or the value is null.");
				}
				iiqCustomAttributeList = null;
			}
		}
		
	}
	
	
	/**
	 * Builds a ResourceObject for the iterator class containing the result.
	 * 
	 * @param connection
	 *            The connection to the database.
	 * @param schema
	 *            The Schema describing the ResourceObject.
	 * @param result
	 *            The result to process.
	 * @param options
	 *            Map of attributes values.
	 * @return ResourceObject The Resource Object to be returned.
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	private ResourceObject buildObject(Connection connection, Schema schema, ResultSet result, Map <String,Object> options) throws SQLException, ConnectorException,customOracleException,GeneralException{
		if(bLogEnabled){
			enterFunction("buildObject");
		}
		ResourceObject object = null;
		String id = null;
		Map<String,Object> ruleState = new HashMap<String,Object>();
		try{
			// The identity column named by the schema is read from the current row; with no
			// identity attribute configured, id stays null and the checks below apply.
			String idAttrName = schema.getIdentityAttribute();
			if (idAttrName != null) {
					
				id = result.getString(idAttrName);
				LoggerUtil.setNativeIdentity(id);
			}
				if (id == null) {
					if(bLogEnabled){
						log.debug("Identity attribute [" + idAttrName + "] was not found.");
					}
					// A single fetch turns a null identity into a ConnectorException; during
					// iteration a customOracleException is thrown instead and caught at the end of
					// this method, which then returns null.
					if ( !_isMulti ) {
						throw new ConnectorException("Identity attribute [" + idAttrName + "] was not found.");
					}
					if(bLogEnabled){
						log.debug("The object "+idAttrName+" not found on server");
					}
					throw new customOracleException("The object "+idAttrName+" not found on server, continuing iteration for next object");
				}
						
			String displayAttr = schema.getDisplayAttribute();
				
			String name = null;
				
			if (displayAttr != null) {
				name = result.getString(displayAttr);
			}
	
			String type = schema.getObjectType();
				
			// The object gets the identity, the display value (which may be null) and the schema's
			// object type.
			object = new ResourceObject(id, name, type);
			Attributes<String, Object> attrs = buildAttributes(schema, result, options, connection);
			/*
			 * see if there's anything to
			 * build from map rules
			 */
			String buildRule = getStringAttribute("buildMapRule");
			// buildMapRule wins over jdbcbuildMapRule; when either is set, the map from buildMap
			// is merged with putAll, so its keys override column values of the same name.
			if (Util.isNullOrEmpty(buildRule)) {
				buildRule = getStringAttribute("jdbcbuildMapRule");
			}
			if (Util.isNotNullOrEmpty(buildRule)) {
				Map<String,Object> map = buildMap(result, schema, ruleState, connection);
				attrs.putAll(map);
			}
			object.setAttributes(attrs);
			
			if ( schema.includePermissions() ) {		
				// pMap is recreated for each object because addDirectPrivileges adds to it without
				// a null check and must not carry targets over from the previous object.
				pMap = new HashMap<String,List<String>>();
				//Add select privileges ,execute privileges etc
				addDirectPermissions(connection, object);
				
				// Each target and right pair becomes one Permission, and the attribute is set only
				// when at least one survives filterPermissions.
				List<Permission> permList = mapToPermList(pMap);	
				if ( Util.size(permList) > 0 ) {
					object.put("directPermissions", permList);
				}
			}
			
			//System privileges
			AttributeDefinition sysPrivs = schema.getAttributeDefinition("SYSTEM_PRIVILEGES");
			// System privileges and roles are fetched only when the schema defines those
			// attributes, so schemas without them skip the extra queries.
			if ( null!=sysPrivs) {
					addSystemPermission(connection,object);
			}
			AttributeDefinition rolesDef = schema.getAttributeDefinition("ROLES");
			if(null!=rolesDef) {
				addObjectRoles(connection, object);
			}
			if(bLogEnabled){
				exitFunction("ResourceObject");
			}
		}catch(customOracleException e){
			// Only the iteration case above gets here; object is still null, so null is returned.
			if(bLogEnabled){
				log.debug("customOracleException"+e.getMessage());
			}
		}
		return object;
	}
	
	/**
	 * Collects system privileges as "NAME (ADMIN_OPTION ='YES')" or 'NO' strings and, for accounts
	 * only, appends bare SYSDBA, SYSOPER or SYSASM names from the password file view. A user
	 * holding CREATE SESSION and SYSDBA ends up with ["CREATE SESSION (ADMIN_OPTION ='NO')",
	 * "SYSDBA"]. The attribute stays unset when the list is empty.
	 */
	private void addSystemPermission(Connection connection, ResourceObject object)
			throws ConnectorException, SQLException {
		
		if (bLogEnabled) {
			enterFunction("addSystemPermission");
		}
		
		/*Iterate over the ResultSet and store the entitlements in a list*/
		List<String> systemPrivilegeslist = new ArrayList<String>();
		addSystemPrivileges(connection, object ,systemPrivilegeslist);
		
		/*Check if the object is Account or Group*/
		if (object.getObjectType().compareTo("account") == 0) {
			addAdminPrivileges(connection, object ,systemPrivilegeslist);
		}
		
		if (!Util.isEmpty(systemPrivilegeslist)) {
			object.put(ATTR_SYSTEM_PRIVS, systemPrivilegeslist);
		}
		
		if (bLogEnabled) {
			exitFunction("addSystemPermission");
		}
	}

	/**
	 * Builds the attributes for ResourceObject from ResultSet
	 * 
	 * @param schema
	 * 			Schema object
	 * @param result
	 * 			ResultSet
	 * @param ops  
	 * 			Map of account attribute list
	 * @param connection
	 * 			Connection with database.
	 * @return Attributes map of attributes
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	protected Attributes<String,Object> buildAttributes(Schema schema, ResultSet result, Map <String,Object> ops, Connection connection) throws SQLException, ConnectorException
	{
		if(bLogEnabled){
			enterFunction("buildAttributes");
		}
		String type = schema.getObjectType();
		Attributes<String,Object> spAttrs = new Attributes<String,Object>();
		AttributeDefinition def = null;
		Object value = null;
		List list = null;
		// An explicit attributeNames option is used as given; otherwise the schema's names are
		// used minus any custom attribute names.
		List<String> attrNames = (List<String>) Util.get(ops, "attributeNames");
		if ( attrNames == null ) {
			attrNames = schema.getAttributeNames(); 
			if(null!=iiqCustomAttributeList){
				for(String custAttrName : iiqCustomAttributeList){
					if(attrNames.contains(custAttrName)){
						attrNames.remove(custAttrName);
						if(log.isDebugEnabled()){
							log.debug("Skipped the custom Attribute "+custAttrName+" from attribute names");
						}
					}
				}
			}
		}
		
		for (String name : attrNames) 
		{
			def = schema.getAttributeDefinition(name);
			if(bLogEnabled){
				log.debug("Building attribute [" + name + "] multi '" + def.isMultiValued() + "'");
			}
			/** Roles and system privileges are read separately */
			if ( 0 == ATTR_ROLES.compareTo(name) || 0 == ATTR_SYSTEM_PRIVS.compareTo(name)) {
				if(bLogEnabled){
					log.debug("Filtering internal attribute [" + name + "]");
				}
				continue;
			} 
			// AUTHENTICATION_TYPE is read only when DBA_USERS has that column, matching
			// buildColumnNames, which leaves it out of the SELECT otherwise.
			if (0 == AUTHENTICATION_TYPE.compareTo(name)) 
			{
				boolean schemaAttributeExists = checkIfColumnPresent(connection, AUTHENTICATION_TYPE);
				
				if(!schemaAttributeExists) {
					if ( log.isDebugEnabled() ) {
						log.debug("AUTHENTICATION_TYPE Column does not exists in Oracle Database");
					}
					continue;
				}
			}			
			// Values are read by column label; for LAST_LOGIN the label is the alias given to the
			// to_char expression.
			value = result.getObject(name);
			// The to_char text follows "MM/DD/YYYY HH24:MI:SS.FF AM TZR". parse reads only the
			// leading date and time, since DateFormat.parse need not consume the whole string; the
			// meridian and zone text are ignored, and the instant is reformatted in the JVM's
			// default time zone with an AM/PM marker and zone name. A parse failure is logged and
			// the original string kept.
			if (name.equalsIgnoreCase("LAST_LOGIN") && value != null) {

				// LAST_LOGIN is selected as text by to_char in buildColumnNames
				SimpleDateFormat sdfTz = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

				SimpleDateFormat sdfDt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS aa z");

				try {
					Date lastLogindt = sdfTz.parse((String) value);
					value = sdfDt.format(lastLogindt);
				} catch (java.text.ParseException pe) {
					if (log.isErrorEnabled()) {
						log.error("Exception in parsing value for LAST_LOGIN ", pe);
					}
				}

			}
			/** Added to check if the value is not null */
			if(value != null) {
				// coerceValue converts the raw JDBC value to the attribute definition's type
				// before the status checks below.
				value = coerceValue(def, value);
				
				// ACCOUNT_STATUS drives two flags: "OPEN" in any case gives IIQDisabled false, a
				// value containing LOCKED or locked gives IIQDisabled true, and one containing
				// EXPIRED or expired gives IIQLocked true. "EXPIRED & LOCKED" therefore sets both
				// to true, while "EXPIRED" alone sets only IIQLocked.
				if ( type.equalsIgnoreCase("account") && name.equalsIgnoreCase("ACCOUNT_STATUS") && value instanceof String ) {
					
					/** Checking if the value is OPEN so that IIQDisabled is set to false */
					if ( ((String)value).equalsIgnoreCase("OPEN")) {
						spAttrs.put("IIQDisabled", new Boolean(false));
					}
					/** Values like LOCKED or LOCKED(TIMED) disable the account */
					if ( ((String)value).indexOf("LOCKED") > -1 || ((String)value).indexOf("locked") > -1) {
						spAttrs.put("IIQDisabled", new Boolean(true));
					}
					if ( ((String)value).indexOf("EXPIRED") > -1 || ((String)value).indexOf("expired") > -1) {
						spAttrs.put("IIQLocked", new Boolean(true));
					}
				}
				
				// Multi-valued strings are split by buildStringList and other values go through
				// buildList; an empty result is dropped. Null values never reach this point, so an
				// empty column leaves no key at all.
				if ( def.isMultiValued() ) {
						list = new ArrayList();
						/**
						 * If it's a string check to see if it
						 * needs to be split.
						 */
						if ( value instanceof String ) 
							list = buildStringList((String) value, true);
						else
							list = buildList(value);
						
						if ( list != null && list.size() > 0)
							spAttrs.put(name, list);
				} else
		 		  spAttrs.put(name, value);
			}
		}
		if(bLogEnabled){
			exitFunction("buildAttributes");
		}
		return spAttrs;
	}

	/**
	 * Retrieve all object[user or group] roles
	 * 
	 * @param object user or group
	 * @param connection
	 * @exception SQLException
	 * @exception ConnectorException
	 */
	void addObjectRoles(Connection connection, ResourceObject object)  throws SQLException, ConnectorException	{
		if ( bLogEnabled ) {
			enterFunction("addObjectRoles");
		}
		// Looks up roles granted to the object's name (display name, else identity) and stores the
		// GRANTED_ROLE values under ROLES; nothing is stored when there are none. ADMIN_OPTION is
		// selected but not kept, and SQL errors propagate to buildObject's caller.
		PreparedStatement statement = null;
		ResultSet result = null;
		String objName = null;
		try {
			if ( null!=getObjectName(object) ) {
				objName = getObjectName(object);
			}
			String sql = rolesSQL(object);	
			statement = getStatement(connection, sql);
			String roleName = null;			
			statement.setString(1, objName);
			
			result = executeStatement(statement, true);
			List<String> roles = new ArrayList<String>();
			while (result.next()) {
				roleName = result.getString(ATTR_GRANTED_ROLE);
				roles.add(roleName);
			}
			if ( roles.size() > 0 ) {
				object.put(ATTR_ROLES, roles);
			}
		} finally {
			closeResult(result);
			result = null;
			closeStatement(statement);
			statement = null;
		}
		if ( bLogEnabled ) {
			exitFunction("addObjectRoles");
		}		
	}
	
	/**
	 * Retrieve all direct permissions
	 * 
	 * @param connection
	 * @param object
	 * @exception SQLException
	 */
	void addDirectPermissions(Connection connection, ResourceObject object) throws SQLException, ConnectorException {
		if ( bLogEnabled ) {
			enterFunction("addDirectPermissions");
		}
		//add direct permissions for select, insert etc which are directly granted to a table/function
		addDirectPrivileges(connection, object);		
		if( bLogEnabled ) {
			exitFunction("addDirectPermissions");
		}
	}
	
	/**
	 * Fills pMap from DBA_TAB_PRIVS keyed by "OWNER.TABLE_NAME": rows with OWNER HR, TABLE_NAME
	 * EMP and privileges SELECT and UPDATE give pMap["HR.EMP"] = [SELECT, UPDATE], with duplicates
	 * kept. pMap must already exist, as buildObject ensures; an object with no name adds nothing,
	 * and any failure is wrapped in ConnectorException.
	 */
	private void addDirectPrivileges(Connection connection, ResourceObject object) throws ConnectorException {

		PreparedStatement statement = null;
		ResultSet result = null;
		
		String target = null;
		String right = null;
		String schema = null;
		List<String> list = null;
		
		try {
			String objectName = getObjectName(object);
			if (null!=objectName) {
	
				String sql = getObjectPrivilegesSQL(object);
				statement = getStatement(connection, sql);
				statement.setString(1, objectName);
				result = executeStatement(statement, true);	    	
				
				while (result.next()) {
					
					target = result.getString(ATTR_TABLE_NAME); 
					schema = result.getString(ATTR_SCHEMA_NAME);
					if ( schema != null ) {
						target = schema + "." + target;
					}
					right = result.getString(ATTR_PRIVILEGE);
					list = pMap.get(target);
					if ( list==null ) {
						list = new ArrayList<String>();
					}
					list.add(right);
					pMap.put(target, list);
				}   
			}
		} catch(Exception e) {
			throw new ConnectorException(e);
		}finally{
			closeResult(result);
			result=null;
			closeStatement(statement);
			statement=null;
		}
	}
	

	/**
	 * Retrieve all columns permissions
	 * 
	 * @param connection
	 * @param object 
	 * @exception SQLException
	 */
	void addDirectPermissionsOnColumns(Connection connection, ResourceObject object) throws SQLException {
		
		if ( bLogEnabled ) {
			enterFunction("addDirectPermissionsOnColumns");
		}
		String sql;
		Statement statement = null;
		ResultSet result = null;
		
		try {
			// Targets read "TABLE:<table>:COLUMN:<column>", for example TABLE:EMP:COLUMN:SALARY,
			// the format getTargetFromName splits; if either part is null the column name alone is
			// the key. pMap must already exist, and the name is embedded as a literal by
			// getColumnPrivilegesSQL.
			statement = connection.createStatement();
			sql = getColumnPrivilegesSQL(object);
			
			String preTarget = null;
			String target = null;
			String right = null;
			List<String> list = null;
	
			// execute returns true only when the first result is a result set, so nothing is added
			// otherwise.
			boolean success = statement.execute(sql);
			if (success) {
				result = statement.getResultSet();
				while (result.next()) {
					preTarget = result.getString(ATTR_TABLE_NAME);
					
					target = result.getString(ATTR_COLUMN_NAME);
					if (null!=preTarget && null!=target) {
						target = "TABLE:"+preTarget+":"+"COLUMN:"+target;
					}
					right = result.getString(ATTR_PRIVILEGE);
	
					list = pMap.get(target);
					if (list==null) {
						list = new ArrayList<String>();
					}
					list.add(right);
					
					pMap.put(target, list);
				} // while
			} // if
		} finally {
			closeResult(result);
			result=null;
			closeStatement(statement);
			statement=null;
		}
		if ( bLogEnabled ) {
			exitFunction("addDirectPermissionsOnColumns" );
		}
	}
	
	/**
	 * Retrieve all the system privileges for an object
	 * 
	 * @param connection
	 * @param object user or group
	 * @param systemPrivilegeslist 
	 * @exception SQLException
	 * @exception ConnectorException
	 */
	public void addSystemPrivileges(Connection connection, ResourceObject object, List<String> systemPrivilegeslist) throws SQLException ,ConnectorException
	{
		if(bLogEnabled)
		{
			enterFunction("addSystemPrivileges");
		}
		// Appends one entry per grant row, in the layout that checkForSysPrivExist,
		// addSysPrivsAdminOption and removeSysprivs parse back at " (ADMIN_OPTION". The list
		// belongs to the caller and is only appended to.
		PreparedStatement statement = null;
		ResultSet result = null;
		String right = null;
		String adminOption = null;
		String objName = null;
		try
		{
			if (null!=getObjectName(object)) {
				objName = getObjectName(object);
			}
			String sql = getSystemPrivilegesSQL(object);
			statement = getStatement(connection, sql);
			statement.setString(1, objName);
			result = executeStatement(statement,true);
			while(result.next())
			{
				right = result.getString(ATTR_PRIVILEGE);
				adminOption = result.getString(ATTR_ADMIN_OPTION);
				// PRIVILEGE CREATE TABLE with ADMIN_OPTION YES gives "CREATE TABLE (ADMIN_OPTION
				// ='YES')".
				systemPrivilegeslist.add(right+" (ADMIN_OPTION ='"+adminOption+"')");
			}	
		}finally {
			closeResult(result);
			result = null;
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled ) {
			exitFunction("addSystemPrivileges");
		}	
	}
	
	/**
	 * Retrieve all the administrative privileges for an user
	 * 
	 * @param connection
	 * @param object user
	 * @param systemPrivilegeslist 
	 * @exception SQLException
	 * @exception ConnectorException
	 */
	public void addAdminPrivileges(Connection connection, ResourceObject object, List<String> systemPrivilegeslist) throws SQLException ,ConnectorException
	{
		if(bLogEnabled)
		{
			enterFunction("addAdminPrivileges");
		}
		
		// Queries V$PWFILE_USERS for the object's name; only the first matching row is read.
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try
		{
			String objectName = getObjectName(object);
			if (null != objectName) {
				statement = getStatement(connection, ADMIN_PRIVILEGE_QUERY);
				statement.setString(1, objectName);
				result = executeStatement(statement,true);
				
				if (result.next()) {
					populateAdminprivileges(result, systemPrivilegeslist);
				}
			}
		} catch (Exception e) {
			// An error whose message contains "table or view does not exist" is logged and
			// ignored, so accounts still build when the connecting user cannot see the view; an
			// error with no message is also only logged, and any other is wrapped and thrown.
			if (e.getMessage() != null && !e.getMessage().contains("table or view does not exist")) {
				throw new ConnectorException(e);
			}
			if (bLogEnabled) {
				log.debug("Exception while retrieving admin privileges: "+e);
			}
		} finally {
			JdbcUtil.closeResult(result);
			result = null;
			JdbcUtil.closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled ) {
			exitFunction("addAdminPrivileges");
		}	
	}
	
	/**
	 * Appends SYSDBA, SYSOPER and SYSASM, in that order, for each of those columns whose value
	 * equals "TRUE" exactly; any other value, lower case or null, adds nothing.
	 */
	private void populateAdminprivileges(final ResultSet result ,final List<String> rightList) throws SQLException
	{
		final String[] rights = {"SYSDBA","SYSOPER","SYSASM"};
		
		final String istrue = "TRUE";
		
		for (final String right : rights) {
			final String adminPrivilege = result.getString(right);
			if (adminPrivilege != null && adminPrivilege.equals(istrue)) {
				rightList.add(right);
			}
		}
	}
	
	/**
	 * Retrieves SID and HOST from url and stores them in a variable.
	 * 
	 * @param config_url
	 * 			The url to the Oracle database.
	 * @return sid +host
	 * 			The SID and HOST.
	 */
	
	private String parseJdbcUrl(String config_url) {
		if(bLogEnabled){
			enterFunction("parseJdbcUrl");
		}
		// Splits the URL on colons and joins the last part with the third from last.
		// "jdbc:oracle:thin:@dbhost:1521:ORCL" gives sid ORCL and host "@dbhost", so the result is
		// "ORCL@dbhost". A null URL keeps the four-slot array of nulls and returns null; a URL
		// with fewer than three parts throws ArrayIndexOutOfBoundsException.
		String sid = null;
		String host = null;
		String target = null;
		String[] arrayStr = new String[4];
		if(null!=config_url) {
			arrayStr  = config_url.split(":");
		}
		
		if(null!=arrayStr) {
			int count = arrayStr.length;
			sid=arrayStr[count-1];
			host=arrayStr[count-3];
		}
		
		if(sid!=null && host!=null) {
			target=sid+host;
		}
		
		if(bLogEnabled){
			log.debug("target:"+config_url);
		}
		
		if(bLogEnabled){
			exitFunction("parseJdbcUrl");
		}
		return target;
	}
	
	/**
	 * Retrieves all the column names and returns as a list
	 * 
	 * @param schema
	 * 			Schema object
	 * @param ops  
	 * 			Map of account attribute list
	 * @param connection
	 * 			Connection with database.
	 * @return list of column names
	 * @throws ConnectorException
	 */
	private String buildColumnNames(Schema schema, Map<String,Object> ops, Connection connection) throws ConnectorException	{
		if(bLogEnabled){
			enterFunction("buildColumnNames");
		}
		//check for the attributes for IIQ application configuration
		List<String> attrNames = getAttributesToRetrieve(schema.getObjectType(), ops);
		
		// When getAttributesToRetrieve returns null nothing is filtered, and callers substitute
		// "*" for a null CSV.
		if ( attrNames != null ) {
			
			// Synthetic attributes have no column, so they are removed to keep the SELECT list to
			// real columns.
			if ( attrNames.contains(ATTR_ROLES) ) {
				attrNames.remove(ATTR_ROLES);
			}
			if ( attrNames.contains(ATTR_SYSTEM_PRIVS) ) {
				attrNames.remove(ATTR_SYSTEM_PRIVS);
			}
			
			if (attrNames.contains(AUTHENTICATION_TYPE)) 
			{
				boolean schemaAttributeExists = checkIfColumnPresent(connection, AUTHENTICATION_TYPE);
				if(!schemaAttributeExists) {
					if ( log.isDebugEnabled() ) {
						log.debug("AUTHENTICATION_TYPE Column does not exists in Oracle Database");
					}
					attrNames.remove(AUTHENTICATION_TYPE);
				}
			}
			// LAST_LOGIN is replaced by a to_char expression aliased back to LAST_LOGIN, which
			// moves it to the end: [USERNAME, LAST_LOGIN, PROFILE] becomes USERNAME, PROFILE, then
			// the expression.
			if(attrNames.contains(ATTR_LAST_LOGIN)) {
				/** Converting the timestamp to character in oracle through to_char */
				attrNames.remove(ATTR_LAST_LOGIN);
				attrNames.add("to_char(LAST_LOGIN, 'MM/DD/YYYY HH24:MI:SS.FF AM TZR') AS LAST_LOGIN");
			}
			
			// Custom attribute names are removed here as in buildAttributes, so they are neither
			// selected nor read.
			if(null!=iiqCustomAttributeList){
				for(String custAttrName : iiqCustomAttributeList){
					if(attrNames.contains(custAttrName)){
						attrNames.remove(custAttrName);
						if(log.isDebugEnabled()){
							log.debug("Skipped the custom Attribute "+custAttrName+" from CSV list");
						}
					}
				}
			}
		}
		
		String csvList = Util.listToCsv(attrNames);
		
		if(bLogEnabled){
			exitFunction("buildColumnNames");
		}
		return csvList;
	}
	
	/**
	 * Builds a query to get an object
	 * 
	 * @param schema
	 * 			Schema object
	 * @param identity  
	 * 			Attribute list
	 * @param ops  
	 * 			Map of attribute list
	 * @param connection
	 * 			Connection with database.
	 * @return sql query.
	 * @throws ConnectorException
	 */
	private String fetchObjectSQL(Schema schema, String identity, Map<String, Object> ops, Connection connection) throws ConnectorException
	{
		if(bLogEnabled){
			enterFunction("fetchObjectSQL");
		}
		String csvList = buildColumnNames(schema, ops, connection);
		
		if ( csvList == null ) {
			csvList = "*";
		}
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ");
		sql.append(csvList);
		sql.append(" from ");
		sql.append(schema.getNativeObjectType());
		sql.append(" where ");
		sql.append(schema.getIdentityAttribute());
		sql.append("=?");
		if(bLogEnabled){
			log.debug("The sql query is "+sql.toString());
			exitFunction("fetchObjectSQL");
		}
		return sql.toString();
	}
		
	/**
	 * Retrieves direct permissions of the object and returns a sql.
	 * 
	 * 
	 * @param object
	 * 			ResourceObject
	 * @return sql query.
	 */
	private String getObjectPrivilegesSQL(ResourceObject object) {
		
		if(bLogEnabled){
			enterFunction("getObjectPrivilegesSQL");
		}
		
		// Produces "select TABLE_NAME,PRIVILEGE,OWNER from SYS.DBA_TAB_PRIVS where GRANTEE=?"
		// whatever the object type, so accounts and groups share one query.
		String objectType = object.getObjectType();
		String objName = null;
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ");
		sql.append(ATTR_TABLE_NAME);
		sql.append(",");
		sql.append(ATTR_PRIVILEGE);
		sql.append(",");
		sql.append(ATTR_SCHEMA_NAME);
		sql.append(" from ");
		String table = USER_PRIV_TABLE;
				
		sql.append(table);
		sql.append(" where ");
		sql.append(ATTR_GRANTEE).append("=?");
				
		if(bLogEnabled){
			exitFunction("getObjectPrivilegesSQL");
		}
		return sql.toString();
	}
	
	/**
	 * Retrieves direct permissions on table columns of the object and returns a sql.
	 * 
	 * 
	 * @param object
	 * 			ResourceObject
	 * @return sql query.
	 */
	private String getColumnPrivilegesSQL(ResourceObject object){
	
		if(bLogEnabled){
			exitFunction("getColumnPrivilegesSQL");
		}
		// Accounts read DBA_COL_PRIVS, or the userColumnPrivTable override, filtered on GRANTEE;
		// groups read ROLE_TAB_PRIVS, or rolePrivTable, filtered on ROLE. The name is embedded as
		// a quoted literal with apostrophes doubled, so O'NEIL becomes 'O''NEIL'.
		String objectType = object.getObjectType();	
		String objName = null;
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ");
		sql.append(ATTR_TABLE_NAME);
		sql.append(",");
		sql.append(ATTR_COLUMN_NAME);
		sql.append(",");
		sql.append(ATTR_PRIVILEGE);
		sql.append(" from ");
		String table = USER_COL_PRIV_TABLE;
		
		if ( objectType.compareTo("account") == 0) {
			String override=getStringAttribute("userColumnPrivTable");
			if(override!=null) {
				table=override;
			}
		}else if ( objectType.compareTo("group") == 0 ) {
			table=ROLE_PRIV_TABLE;
			String override=getStringAttribute("rolePrivTable");
			if(override!=null) {
				table=override;
			}
		}
		
		sql.append(table);
		sql.append(" where ");
			
		if ( objectType.compareTo("account") == 0) {
			sql.append(ATTR_GRANTEE);
		}else if ( objectType.compareTo("group") == 0 ){
			sql.append(ATTR_ROLE);
		}
		sql.append("='");
		if(null!=getObjectName(object)) {
			objName = ObjectWithAposTrophie(getObjectName(object));
		}
		sql.append(objName);
		sql.append("'");
							
		if(bLogEnabled){
			exitFunction("getColumnPrivilegesSQL");
		}
		return sql.toString();
	}
	
	/**
	 * Retrieves system privileges of the object and returns a sql.
	 * 
	 * 
	 * @param object
	 * 			ResourceObject
	 * @return sql query.
	 */
	private String getSystemPrivilegesSQL(ResourceObject object){
		if(bLogEnabled){
			enterFunction("getSystemPrivilegesSQL");
		}
		String objName = null;
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ");
		sql.append(ATTR_PRIVILEGE);
		sql.append(", ");
		sql.append(ATTR_ADMIN_OPTION);
		sql.append(" from ");
		sql.append(DBA_SYS_PRIVS);
		sql.append(" where ");
		sql.append(ATTR_GRANTEE);
		sql.append("=?");
		if(bLogEnabled){
			exitFunction("getSystemPrivilegesSQL");
		}
		return sql.toString();
	} 
	
	
	/**
	 * Doubles the double quotes in the object or name.
	 * 
	 * @param name
	 *            object or role name
	 * 
	 * @return String the object with double quotes.
	 */
	public String ObjectWithDoubleQuotes(String name)
	{
		if(bLogEnabled){
			enterFunction("ObjectWithDoubleQuotes");
		}
				 
		// Doubling lets the value sit inside a double-quoted identifier or password: ab"c becomes
		// ab""c. A null name throws NullPointerException.
		String nameModified= name.replace("\"", "\"\"");
		if(bLogEnabled){
			exitFunction("ObjectWithDoubleQuotes");
		}
		return   nameModified;
	}
	
	/**
	 * Doubles the apostrophes in the object or name.
	 * 
	 * @param name
	 *            object or role name
	 * 
	 * @return String the object with appostrophie.
	 */
	public String ObjectWithAposTrophie(String name)
	{	
		if(bLogEnabled){
			enterFunction("ObjectWithAposTrophie");
		}
				 
		String nameModified= null;
		// For SQL string literals: O'NEIL becomes O''NEIL, and a name without apostrophes is
		// returned as the same instance.
		if ( name.contains("'")) {
			nameModified = name.replace("'", "''");
			if ( bLogEnabled ) {
				exitFunction("ObjectWithAposTrophie");
			}
			return nameModified;
		}
		if ( bLogEnabled ) {
			exitFunction("ObjectWithAposTrophie");
		}
		return   name;
	}
	
	/**
	 * Logs at debug without checking the level; callers guard these calls with bLogEnabled.
	 */
	public void enterFunction(String functionName) {
		log.debug("Entering function ********* " + functionName + " ************* ");
	}
	
	public void exitFunction(String functionName) {
		log.debug("Exitting function ********* " + functionName + " ************* ");
	}
	
	/**
	 * Writes the stack trace and the message at debug level only.
	 */
	public void writeExceptionInLog(Throwable e) {
		log.debug("Exception : ", e);
		log.debug("Message : " + e.getMessage());
	}
	
	/**
	 * Retrieves system roles of the object and returns a sql.
	 * 
	 * 
	 * @param object
	 * 			ResourceObject
	 * @return sql query.
	 */
	private String rolesSQL(ResourceObject object) {
		if(bLogEnabled){
			enterFunction("rolesSQL");
		}
		StringBuffer sql = new StringBuffer();
		
		sql.append("select ");
		sql.append(ATTR_GRANTED_ROLE);
		sql.append(", ");
		sql.append(ATTR_ADMIN_OPTION);
		sql.append(" from ");
		sql.append(OBJECT_ROLE_TABLE);				
		sql.append(" where ");
		sql.append(ATTR_GRANTEE);
		sql.append("=?");
		
		if(bLogEnabled){
			exitFunction("rolesSQL");
		}
		
		return sql.toString();
		
	}
	
	/**
	 * Builds a query to iterate objects.
	 * 
	 * @param schema
	 * 			Schema object
	 * @param filter  
	 * 			Filter
	 * @param ops  
	 * 			Map of attribute list
	 * @param connection
	 * 			Connection with database.
	 * @return sql query.
	 * @throws ConnectorException
	 */
	private String iterateObjectsSQL(Schema schema, Filter filter, Map <String,Object> ops, Connection connection) throws ConnectorException
	{
		if(bLogEnabled){
			enterFunction("iterateObjectsSQL");
		}
		StringBuffer sql = new StringBuffer();				

		String nativeObjectType = schema.getNativeObjectType();
		String csvList = buildColumnNames(schema, ops, connection);
		if( csvList == null) {
			csvList = "*";
		}
		sql.append("select ");
		sql.append(csvList);
		sql.append(" from ");
		sql.append(nativeObjectType);
	
		
		// The keyset clause is added only without a filter and only for the two default table
		// names; the filter itself is not turned into SQL here. A result looks like "select
		// USERNAME,PROFILE from DBA_USERS where username > ? order by username", and binding the
		// last name read makes each page start right after the previous one.
		if ( filter == null && nativeObjectType.equalsIgnoreCase(USERS_TABLE) ) {
			sql.append(" where username > ? order by username");
		} else if ( filter == null && nativeObjectType.equalsIgnoreCase(ROLES_TABLE) ) {
			sql.append(" where role > ? order by role");
		}
		
		if(bLogEnabled){
			log.debug("The final sql query is "+sql.toString());
			
			exitFunction("iterateObjectsSQL");
		}
		return sql.toString();
		
	}
	
	/**
	 * Retrieves object name from the ResourceObject.
	 * 
	 * @return object name
	 */
	private String getObjectName(ResourceObject object)
	{
		// Grantee lookups need names; with the default account schema the identity is USER_ID and
		// the display attribute USERNAME, so the display name is tried first and the identity is
		// the fallback.
		String userName = object.getDisplayName();
		if ( userName == null ) {
			userName = object.getIdentity();
		}			
		return userName;			
	}
	
	/**
	 * Retrieves permissions from map and fill them into a list.
	 * 
	 * @param pMap
	 * 			The permissions map.
	 * @return List of permissions
	 *			The list of permissions.
	 */
	private List<Permission> mapToPermList(Map<String,List<String>> pMap) {
		
		// Expands each target's rights into one Permission per right, so {"HR.EMP": [SELECT,
		// UPDATE]} gives two Permissions with target HR.EMP. Order follows the HashMap and is not
		// defined, and filterPermissions decides what is finally returned.
		List<Permission> permList = new ArrayList<Permission>();
		if (!pMap.isEmpty()) {
			Iterator<String> it = pMap.keySet().iterator();
			String target = null;
			List<String> permissions = null;
			
			while (it.hasNext()) {
				target = it.next();
				permissions = pMap.get(target);
								
				for (String permission : permissions) {
					
					Permission p = new Permission();
					p.setTarget(target);
					p.setRights(permission);
					permList.add(p);
				}
			}
		}
		return filterPermissions(permList);
	}

	/**
	 * This method is used to process object requests in the provisioning plan.
	 * 
	 * Returns a ProvisioningResult object which gives information about the
	 * success or failure of the operation.
	 * 
	 * @param plan
	 * @return results for the provision request.
	 * @throws ConnectorException
	 */
	@Override
	public ProvisioningResult provision(final ProvisioningPlan plan) throws ConnectorException 
	{
		if(bLogEnabled){
			enterFunction("provision");
		}
		// One ProvisioningResult for the whole plan; failed requests are given this shared object,
		// so after the loop all of them point to one result holding every error added.
		ProvisioningResult result = new ProvisioningResult();
		String nativeIdentity = null;
		String exceptionMessage = "";
		if (plan != null) {			
			try {
				if (bLogEnabled && log.isDebugEnabled() ) {				
					log.debug("Initial plan: ");
					logPlan(plan);
				}
				
				List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();

				if (Util.size(requests) > 0) {
					
					for(ProvisioningPlan.AbstractRequest req : requests){
						
						nativeIdentity = req.getNativeIdentity();
						// Reset for each request; helper methods append soft problems to it, such
						// as a role that does not exist or a malformed privilege, without
						// throwing, and it is checked after the request runs.
						_errorString = "";
						try {
							
							handleObjectRequest(req);
						} catch (Exception ex) {
							
							// A thrown failure goes to the exception handler; if the handler
							// throws, its message becomes the request's error, otherwise no
							// handler message is available for the entry. The shared result is
							// marked failed, shouldRetry may mark it for retry, and the loop moves
							// on.
							exceptionMessage = "";
							if (log.isWarnEnabled())
								log.warn("Warn : Exception occured in handling Object Request. ", ex);

							try {
								_exceptionHandlerService.handleOracleDBException(ex, nativeIdentity, _currOpType);
							} catch (Throwable ce) { 					    	
								exceptionMessage = ce.getMessage();
							} 

							result.addError(exceptionMessage);
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							shouldRetry(ex, null, result);
						
							req.setResult(result);
							continue;
						}
						
						// Soft errors collected during the request fail it without an exception;
						// control then reaches the shared-result assignment at the end of the loop
						// body.
						if(null != _errorString && !_errorString.equals("")) {
							
							if (log.isWarnEnabled()) 
								log.warn("Warn : " + _errorString);

							result.addError(_errorString);
							result.setStatus(ProvisioningResult.STATUS_FAILED);
						}
						else {
							// Each successful request gets its own result; the plan result is
							// marked COMMITTED only while no request has failed.
							ProvisioningResult requestResult = new ProvisioningResult();
							requestResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
							if (!result.isFailed() && !result.isRetry())
								result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							
							/*Do not make a call to get object if operation was "delete" else an exception would be thrown*/
							if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
								String objectType = "account";
								
								if (req.isGroupRequest()) {
									objectType = "group";
								}
								
								// The object is re-read after create, modify, enable or disable so
								// the request result carries its current state; getObject returns
								// null instead of throwing when the read fails and the handler
								// returns.
								requestResult.setObject(getObject(objectType, req.getNativeIdentity() , null));
							}
							req.setResult(requestResult);
							continue;
						}
					
						req.setResult(result);
					}
				}
			} catch (Exception e) {
				
				// Failures outside the per-request catch, such as those from re-reading an object,
				// mark the plan result failed and go to the handler, which may throw out of
				// provision.
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				
				if (log.isErrorEnabled()) 
					log.error("Exception occured in handling Object Request. ", e);
				_exceptionHandlerService.handleOracleDBException(e, nativeIdentity, _currOpType);
			}
			if (bLogEnabled)
				log.debug("Provisioning completed.");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Final plan: ");
			logPlan(plan);
		}
		if(bLogEnabled){
			exitFunction("provision");
		}
		return result;
	}

	/**
	 * This method is used to handle the various object requests present in the
	 * provisioning plan based on the specific operation to be performed on the
	 * object.
	 * 
	 * The objectReq can be of type [Create/Modify/Delete/Enable/Disable/Unlock/] for
	 * the specific object.
	 * 
	 * @param objectReq
	 * @throws ConnectorException
	 */

	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws ConnectorException
	{
		if(bLogEnabled){
			enterFunction("handleObjectRequest");
		}
		
		ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		LoggerUtil.setOperation(op.toString());
		LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
		// A request that is neither a group nor an account request keeps isAccount false and is
		// handled as a group.
		boolean isAccount = false;
		if(objectReq.isGroupRequest()) {
			isAccount = false;	
			LoggerUtil.setObjectType("group");
		}
		if(objectReq.isAccountRequest()){
			isAccount = true;
			LoggerUtil.setObjectType("account");
		}
		switch (op)
		{
			// Create, Disable and Enable set _currOpType; Modify and Delete keep the previous
			// value, and provision passes that value to the handler when their failures reach it.
			case Create:
			_currOpType = ExceptionOperationTypes.CREATE;
			if(bLogEnabled){
				log.debug("Inside create");
			}
			if (null!=objectReq)
				create(objectReq, isAccount);
			break;
			
			case Modify:
			if(bLogEnabled){
				log.debug("Inside modify");
			}
			if (null!=objectReq)
				modify(objectReq, isAccount);
			break;
		
			case Delete:
			if(bLogEnabled){
				log.debug("Inside delete");
			}
			if (null!=objectReq)
				delete(objectReq, isAccount);
			break;			
			
			case Disable:
			_currOpType = ExceptionOperationTypes.DISABLE ;
			if(bLogEnabled){
				log.debug("Inside disable");
			}
			// Enable and Disable cast to AccountRequest, so they need account requests; a group
			// request fails the cast, and provision reports that as the request's failure.
			if (null!=objectReq)
				disable((ProvisioningPlan.AccountRequest)objectReq, isAccount);
			break;
			
			case Enable:
				_currOpType = ExceptionOperationTypes.ENABLE;
			if(bLogEnabled){
				log.debug("Inside enable");
			}
			if (null!=objectReq)
				enable((ProvisioningPlan.AccountRequest)objectReq, isAccount);
			break;
			
			case Unlock:
			if(bLogEnabled){
				log.debug("Inside Unlock");
			}
			// unlocking requires the password, so it is rejected here
			throw new ConnectorException("Account can not be unlocked as it requires password to unlock the account");
			
			// Other operations do nothing, and the request counts as successful.
			default:
			break;
		}
		if(bLogEnabled){
			exitFunction("handleObjectRequest");
		}
	}
	
	/******************************************************************************
	 * Delete Operation
	 *****************************************************************************/

	public void delete(ProvisioningPlan.AbstractRequest object, boolean isAccount) throws ConnectorException, ObjectNotFoundException
	{
		if(bLogEnabled){
			enterFunction("delete");
		}
		Connection connection = null;
		PreparedStatement statement = null;
		
		String nativeIdentity = object.getNativeIdentity();
		Schema schema = null;
			
		StringBuffer sql = new StringBuffer();
		boolean delOnCascade = false;
		
		// Builds DROP USER "<name>" with embedded quotes doubled, plus CASCADE when
		// deleteUserOnCascade is true, or DROP ROLE "<name>" for groups; user a"b with cascade
		// gives DROP USER "a""b" CASCADE.
		if(isAccount) {
			delOnCascade = getBooleanAttribute(DEL_USER_ON_CASCADE);
			sql.append("DROP USER \""+ObjectWithDoubleQuotes(nativeIdentity)+"\"");
			if (delOnCascade) {
				sql.append(" CASCADE");
			}
			schema = getSchema("account");
		}else {
			sql.append("DROP ROLE \""+ObjectWithDoubleQuotes(nativeIdentity)+"\"");
			schema = getSchema("group");
		}
			try {
				connection = doConnection(schema);
				
				if (null!=sql && sql.length() > 0) {
					try {
						statement = getStatement(connection,sql.toString());
					} catch (SQLException ex) {
						throw new ConnectorException(ex);
					}
				}
				executeStatement(statement, false);
			} catch (ObjectNotFoundException e) {
				// ObjectNotFoundException passes through unchanged; any other failure goes to the
				// handler with DELETE.
				throw e;
			} catch (Exception e){
				writeExceptionInLog(e);
				_exceptionHandlerService.handleOracleDBException(e, null, ExceptionOperationTypes.DELETE);
			} finally{
				closeStatement(statement);
				closeConnection(connection);
				statement=null;
			}
			if(bLogEnabled){
				exitFunction("delete");
			}
	}
	
	/******************************************************************************
	 * Enable/Disable Operation
	 *****************************************************************************/

	
	public void enableDisableAccount(Connection connection, ProvisioningPlan.AccountRequest account, boolean isEnable) throws ConnectorException 
	{
		if(bLogEnabled){
			enterFunction("enableDisableAccount");
		}
				
		PreparedStatement statement = null;
				
		String nativeIdentity = account.getNativeIdentity();
		List<ProvisioningPlan.AttributeRequest> provisioning_list = account.getAttributeRequests();
		ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = null;
				
		try {
					
			if (null!=provisioning_list && provisioning_list.size()>0) {
				itrProvList = provisioning_list.listIterator();
			}			
			// Attribute changes that come with the request are applied first. Because enable and
			// disable set _operationName, the modifyUser call inside handleAttributeRequestAccount
			// already adds ACCOUNT UNLOCK or LOCK to its ALTER USER, and the statement below sets
			// it once more.
			if (null!=itrProvList) {
				// attribute requests that come with the enable/disable request
				handleAttributeRequestAccount(connection, itrProvList, nativeIdentity, false);
			}			
			StringBuffer sql = new StringBuffer();
			// Issues ALTER USER "<name>" ACCOUNT UNLOCK or ACCOUNT LOCK.
			if ( isEnable ) {
				sql.append("ALTER USER \""+nativeIdentity+"\" ACCOUNT UNLOCK");
			}
			else if ( !isEnable ) {
				sql.append("ALTER USER \""+nativeIdentity+"\" ACCOUNT LOCK");
			}		
			statement = getStatement(connection, sql.toString());
			executeStatement(statement, false);
					
		} catch(Exception e) {
			if(bLogEnabled){
				writeExceptionInLog(e);
			}				
			// Every failure, including a ConnectorException from the attribute step, is wrapped in
			// a new ConnectorException.
			throw new ConnectorException(e);
		}
				
		finally {
			closeStatement(statement);
			statement = null;
		}
		
		if(bLogEnabled){
			exitFunction("enableDisableAccount");
		}
	}
	
	public void enable(ProvisioningPlan.AccountRequest account, boolean isAccount) throws ConnectorException, ObjectNotFoundException
	{
		if(bLogEnabled){
			enterFunction("enable");
		}
		// Sets the marker modifyUser reads before enableDisableAccount runs; failures go to the
		// handler with _currOpType, which handleObjectRequest set to ENABLE.
		_operationName = "enable";
		Connection connection = null;
		PreparedStatement statement = null;
		
		boolean isEnable = true;
		Schema schema = getSchema("account");
		try {
			connection = doConnection(schema);
			enableDisableAccount(connection, account, isEnable);			
		} catch (Exception e){
			_exceptionHandlerService.handleOracleDBException(e, account.getNativeIdentity(), _currOpType);
		} finally{
			closeStatement(statement);
			closeConnection(connection);
			statement=null;
		}
		if(bLogEnabled){
			exitFunction("enable");
		}
	}
	
	public void disable(ProvisioningPlan.AccountRequest account, boolean isAccount) throws ConnectorException, ObjectNotFoundException
	{
		if(bLogEnabled){
			enterFunction("disable");
		}
		// Same as enable with the lock marker; handleObjectRequest has set _currOpType to DISABLE.
		_operationName = "disable";
		Connection connection = null;
		
		boolean isEnable = false;
		Schema schema = getSchema("account");
		
		try {
			connection = doConnection(schema);
			enableDisableAccount(connection, account, isEnable);			
		} catch (Exception e){
			_exceptionHandlerService.handleOracleDBException(e, account.getNativeIdentity(), _currOpType);
		} finally{
			closeConnection(connection);
		}
		if(bLogEnabled ){
			exitFunction("disable");
		}
	}
	
	/******************************************************************************
	 * Modify Operations
	 *****************************************************************************/

	public void modify(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException 
	{
		if(bLogEnabled){
			enterFunction("modify");
		}		
		// Resets the lock and unlock marker so modifyUser adds no ACCOUNT clause for a plain
		// modify.
		_operationName = "notEnableDisable";
		List<ProvisioningPlan.AttributeRequest> provisioning_list = objectReq.getAttributeRequests();
		ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = null;
		List<ProvisioningPlan.PermissionRequest> permRequestList = objectReq.getPermissionRequests();
		ListIterator<ProvisioningPlan.PermissionRequest> itrPrmListIterator = null;
		ProvisioningPlan.PermissionRequest permElement = null;	
		
		Connection connection = null;
		Statement statement = null;
		
		Schema schema = null;
		boolean inPermission = false;
	
		try {
			if(null!=provisioning_list) {
				itrProvList = provisioning_list.listIterator();
			}				
			if(null!=permRequestList) {
				itrPrmListIterator = permRequestList.listIterator();
			}
			String objectName = objectReq.getNativeIdentity();
			
			if(isAccount) {
				schema = getSchema("account");
			}
			else {
				schema = getSchema("group");
			}
			// getting the connection
			connection = doConnection(schema);	
			
			try {
				// Auto-commit is switched on so each REVOKE, GRANT or ALTER below takes effect on
				// its own.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				throw new ConnectorException(e);
			}
			
			// Permission requests run before attribute requests, and modifyPermissions acts only
			// on Remove operations.
			if (null!=itrPrmListIterator) {
				inPermission = true;
				while (itrPrmListIterator.hasNext()) {
										
					permElement = itrPrmListIterator.next();
					modifyPermissions(connection, permElement, objectName);				
				}
			}
			if(null!=itrProvList) {
					if(isAccount) {
						handleAttributeRequestAccount(connection, itrProvList, objectName, false);
					}else {
						handleAttributeRequestGroup(connection, itrProvList, objectName, false);
					}
			}
		} catch(ConnectorException e){
			// Only ConnectorException is caught and passed to the handler with MODIFY; runtime
			// exceptions reach provision's per-request catch.
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, null, ExceptionOperationTypes.MODIFY);
		} finally{
			closeStatement(statement);
			closeConnection(connection);
		}
		if(bLogEnabled){
			exitFunction("modify");
		}
	}

	public void modifyPermissions(Connection connection, ProvisioningPlan.PermissionRequest permElement, String objectName) throws ConnectorException
	{
		if(bLogEnabled){
			enterFunction("modifyPermissions");
		}
		String objAttrName = null;
		Object objAttrValue = null;
		String targetName = null;
		ProvisioningPlan.Operation permOp = null;
		
		// Only a request with both a target and rights and a Remove operation reaches
		// removePermission; Add and Set permission requests have no effect.
		objAttrName = permElement.getTarget();
		
		objAttrValue = permElement.getRights();
		permOp = permElement.getOp();
			
		if ( null!=objAttrName && null!=objAttrValue ) {	
			targetName = objAttrName;		
			if( permOp.name().equalsIgnoreCase("Remove")) {	
				removePermission(connection, targetName, objAttrValue, objectName);
			}			
		}
		if(bLogEnabled){
			exitFunction("modifyPermissions");
		}
	} 

	public void removePermission(Connection connection, String targetName, Object objAttrValue, String objectName) throws ConnectorException
	{
		if(bLogEnabled){
			enterFunction("removePermission");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		// Object privileges become REVOKE <rights> ON <target> FROM "<name>", for example REVOKE
		// SELECT ON HR.EMP FROM "APP". SYSDBA and SYSOPER take no ON clause and the name stays
		// unquoted: REVOKE SYSDBA FROM APP. Only String rights build a clause.
		sql.append("REVOKE ");
		if(null!=targetName && objAttrValue instanceof String && null!=objAttrValue) {
			if (!objAttrValue.toString().equalsIgnoreCase(SYSDBA) && !objAttrValue.toString().equalsIgnoreCase(SYSOPER)) {
				sql.append(objAttrValue+" ON "+ targetName +" FROM \""+objectName+"\"");
			}else {
				sql.append(objAttrValue+" FROM "+objectName);
			}
		}
		// SQL and other errors are wrapped, a ConnectorException is rethrown as is, and the
		// statement is closed in every case.
		try {
			if ( log.isDebugEnabled() ) {
				log.debug("Query to Revoke Direct Permission is: " + sql.toString());
			}
			statement = getStatement(connection, sql.toString());
			executeStatement(statement, false);
		} catch (SQLException e) {
			if (bLogEnabled) {
				writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				writeExceptionInLog(e);
			}
			throw e;
		} catch (Exception e) {
			if (bLogEnabled) {
				writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
		}
		if(bLogEnabled){
			exitFunction("removePermission");
		}
	}
	/**
	 * Splits a target on colons, so "TABLE:EMP:COLUMN:SALARY" gives [TABLE, EMP, COLUMN, SALARY].
	 * Null input yields a four-element array of nulls, so callers must check the elements, not the
	 * length.
	 */
	public String[] getTargetFromName(String objAttrName) {
		
		if(bLogEnabled){
			enterFunction("getTargetFromName");
		}
		String[] arrayStr = new String[4];
		if(null!=objAttrName) {
			arrayStr  = objAttrName.split(":");
		}
		if(bLogEnabled){
			exitFunction("getTargetFromName"); 
		}
		return arrayStr;
	} 
	
	
	/** 
	 *  Method responsible for grant and revoke system privileges and system roles
	 * 
	 */
	
	public void handleAttributeRequestGroup(Connection connection, ListIterator<ProvisioningPlan.AttributeRequest> itrProvList, String objectName, boolean isAdd) throws ConnectorException
	{
		if(bLogEnabled){
			enterFunction("handleAttributeRequestGroup");
		}
		ProvisioningPlan.AttributeRequest provElements = null;
		String objAttrName = null;
		Object objAttrValue = null;
		boolean inRole = false;
		boolean roleExist = false;
		boolean sysPrivExist = false;
		ProvisioningPlan.Operation roleOp = null;
		boolean inSysPrivs = false;
		boolean isModify = false;
		ProvisioningPlan.Operation sysPrivOp = null;  
		String entitlementsToRemove = null;
		String entitlementsToAdd = null;
		String entitlementsToAddWithAdminOption = null;
		Map<String,Object> attrMap = new HashMap<String, Object>();
		List<String> tempProvisioningList = null;
		String passwordValue = null;
		
		// lists used for the update group scenario
		List<String> roleList = new ArrayList<String>();
		List<String> roleListProvisioningToAdd = new ArrayList<String>();
		List<String> roleListProvisioningToRemove = new ArrayList<String>();
		List<String> sysPrivListProvisioningToRemove = new ArrayList<String>();
		List<String> sysPrivListProvisioning = new ArrayList<String>(); 
		String modAuthType = null;
		
		// This first pass only collects: role and system privilege values from Add or Set requests
		// go to the add lists and from Remove requests to the remove lists, whether given as a
		// String or a List. roleOp and sysPrivOp keep the operation of the last such request, and
		// that operation alone selects the Set or Add logic below.
		while (itrProvList.hasNext()) 
		{ 
			provElements = itrProvList.next();
			
			objAttrName = provElements.getName();
			objAttrValue = provElements.getValue();
			/** Adding the multiplicity of role and System Privileges */
			if(objAttrName.equals(ATTR_ROLES)) {	
					inRole = true;
					if(null!=objAttrValue ) {
					
						
								if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Add") || provElements.getOp().name().equalsIgnoreCase("Set"))) {
									roleListProvisioningToAdd.add((String) objAttrValue);
								}
								
								if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Add") || provElements.getOp().name().equalsIgnoreCase("Set"))) {
									roleListProvisioningToAdd.addAll((List<String>) objAttrValue);
								}
								if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Remove") )) {
									roleListProvisioningToRemove.add((String) objAttrValue);
								}
								
								if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Remove") )) {
									roleListProvisioningToRemove.addAll((List<String>) objAttrValue);
								}
					}
				roleOp = provElements.getOp();
			}
			
			if(objAttrName.equals(ATTR_SYSTEM_PRIVS)) {
				inSysPrivs = true;
				if(null!=objAttrValue ) {
				
								if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Add") || provElements.getOp().name().equalsIgnoreCase("Set"))) {
									sysPrivListProvisioning.add((String) objAttrValue);
								}
								
								if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Add") || provElements.getOp().name().equalsIgnoreCase("Set"))) {
									sysPrivListProvisioning.addAll((List<String>) objAttrValue);
								}
								if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Remove"))) {
									sysPrivListProvisioningToRemove.add((String) objAttrValue);
								}
								
								if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Remove"))) {
									sysPrivListProvisioningToRemove.addAll((List<String>) objAttrValue);
								}
				}
				
				sysPrivOp = provElements.getOp();
			}
			
			/**
			 * Creating the HashMap 
			 * 
			 */
			if (null!=objectName) {
				// roleName is put into the map only inside this loop, so a create with no
				// attribute requests reaches createRole without it and fails with "No role Name
				// Provided".
				attrMap.put("roleName", objectName);
			}
			
			// AUTHENTICATION_TYPE makes an update issue ALTER ROLE; PASSWORD supplies the role
			// password used with the PASSWORD type.
			if (objAttrName.equalsIgnoreCase(AUTHENTICATION_TYPE) && objAttrValue instanceof String) 
			{
				modAuthType = (String) objAttrValue;  
				attrMap.put(AUTHENTICATION_TYPE, modAuthType);
				isModify = true;
			}
	
			if ( PASSWORD.equalsIgnoreCase(objAttrName) && objAttrValue instanceof String ) {
				passwordValue = (String) objAttrValue;
				attrMap.put(PASSWORD_VALUE, passwordValue);
			}
		}
		
		/**
		 * Group creation 
		 * 
		 */
		if(isAdd ) {
			// On create the role is made first, then granted its roles and privileges; the
			// iterator handed to createRole has already been consumed by the loop above. Any
			// failure becomes a ConnectorException.
			try{
				createRole(connection, attrMap, itrProvList);
				if (!Util.isEmpty(roleListProvisioningToAdd) || !Util.isEmpty(sysPrivListProvisioning)) {
					addRoleToGroupInCreate(connection,roleListProvisioningToAdd,sysPrivListProvisioning,objectName);
				}
			} catch (Exception e) {
				if(bLogEnabled)
					writeExceptionInLog(e);
				throw new ConnectorException(e);
			}
		}
			/**
			 * Group update 
			 * 
			 */
			if (!isAdd) {
								
					if (isModify) {
						try {
							modifyRole(connection, attrMap);
						} catch (GeneralException e) {
							if (bLogEnabled) {
								writeExceptionInLog(e);
							}
							throw new ConnectorException(e);
						}
					}
					
					// Set computes a difference against the server: server roles [R1, R2] and
					// requested [R2, R3] give tempProvisioningList [R3] to grant and roleList [R1]
					// to revoke. Granting happens only if every role to grant exists; missing ones
					// are recorded in _errorString, which fails the request afterwards.
					if (null!=roleOp && roleOp.name().equals("Set")) {	
						if (!Util.isEmpty(roleListProvisioningToAdd)) {
							tempProvisioningList = new ArrayList<String>();
							tempProvisioningList.addAll(roleListProvisioningToAdd);
							populateRoleList(connection, roleList, objectName);
							tempProvisioningList.removeAll(roleList);  // requested roles not yet on server
							roleList.removeAll(roleListProvisioningToAdd);  // roles on server that are not requested
							if (!Util.isEmpty(tempProvisioningList)) {
								roleExist = checkForRoleExist(connection,tempProvisioningList,objectName);  // check if role exists on server
							}
							if (!Util.isEmpty(roleList)) {
								entitlementsToRemove = removeRoles(connection,roleList,objectName);
							}
							if (!Util.isEmpty(tempProvisioningList) && roleExist) {
								entitlementsToAdd  = addRoles(connection,tempProvisioningList,objectName);
							}
						}
						// ROLES present with an empty add list under Set means no roles are
						// wanted, so every role currently granted is revoked.
						if(inRole && Util.isEmpty(roleListProvisioningToAdd)){
							populateRoleList(connection, roleList, objectName);
							entitlementsToRemove = removeRoles(connection,roleList,objectName);
							
						}
					} else if (null!=roleOp && roleOp.name().equals("Add")) {
						// Add grants only after checkForRoleExist confirms every requested role;
						// one missing role blocks the whole grant.
						if (!Util.isEmpty(roleListProvisioningToAdd)) {
							roleExist = checkForRoleExist(connection,roleListProvisioningToAdd,objectName); // check if role exists on server
							}
						
					if (!Util.isEmpty(roleListProvisioningToAdd) && roleExist) {
						
							entitlementsToAdd  = addRoles(connection,roleListProvisioningToAdd,objectName);		
					}
						
					} 
							
					/**
					 * Update System Privileges for Group with operation set
					 * 
					 */
					if (null!=sysPrivOp && sysPrivOp.name().equals("Set")) {
						// Same difference for system privileges, comparing the full "NAME
						// (ADMIN_OPTION ='X')" text; the role lists can be reused because the role
						// changes are already held as strings. A privilege held with 'NO' but
						// requested with 'YES' appears on both sides: it is revoked and regranted
						// with admin option, and since revokes run before grants below, the
						// requested state results.
						if (!Util.isEmpty(roleList)) {
							roleList.clear();
						}
						if (!Util.isEmpty(tempProvisioningList)) {
							tempProvisioningList.clear();
						}
						if (!Util.isEmpty(sysPrivListProvisioning)) {
							if (Util.isEmpty(tempProvisioningList)) {
								tempProvisioningList = new ArrayList<String>();
							}
							tempProvisioningList.addAll(sysPrivListProvisioning);
							populateSysPrivList(connection, roleList, objectName);
							tempProvisioningList.removeAll(roleList);  // requested sys privs not yet on server
							roleList.removeAll(sysPrivListProvisioning);  // sys privs on server that are not requested
							if (!Util.isEmpty(tempProvisioningList)) {
								sysPrivExist = checkForSysPrivExist(connection,tempProvisioningList,objectName);  // check if sys privs exists on server
							}
							// Role and privilege revokes are merged into one comma list, such as
							// "R1" quoted followed by ",CREATE TABLE", so a single REVOKE covers
							// both.
							if (roleList.size() > 0) {
								if (Util.isEmpty(entitlementsToRemove)) {
									entitlementsToRemove = removeSysprivs(connection,roleList,objectName);
								}else {
									String sysPrivToRemove = removeSysprivs(connection,roleList,objectName);
									if (!Util.isEmpty(sysPrivToRemove)) {
										entitlementsToRemove = entitlementsToRemove+","+sysPrivToRemove;
								}
								}
							}
							if (!Util.isEmpty(tempProvisioningList) && sysPrivExist) {
								entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,tempProvisioningList,objectName);
								if (Util.isEmpty(entitlementsToAdd)) {
									entitlementsToAdd = addSysPrivsNoAdminOptin(connection,tempProvisioningList,objectName);
								}else {
									String SysPrivToAdd = addSysPrivsNoAdminOptin(connection,tempProvisioningList,objectName);
									if (!Util.isEmpty(SysPrivToAdd)) {
										entitlementsToAdd = entitlementsToAdd+","+SysPrivToAdd;
								}
								}
							}
						}
						// Set with no privilege values revokes every system privilege the role
						// holds.
						if(inSysPrivs && Util.isEmpty(sysPrivListProvisioning)) {
							populateSysPrivList(connection, roleList, objectName);
							if (Util.isEmpty(entitlementsToRemove)) {
								entitlementsToRemove = removeSysprivs(connection,roleList,objectName);
							}else {
								String sysPrivToRemove = removeSysprivs(connection,roleList,objectName);
								if (!Util.isEmpty(sysPrivToRemove)) {
									entitlementsToRemove = entitlementsToRemove+","+sysPrivToRemove;
							}
							}
						}
						} else if (null!=sysPrivOp && sysPrivOp.name().equals("Add")) {
							if (!Util.isEmpty(sysPrivListProvisioning)) {
								sysPrivExist = checkForSysPrivExist(connection,sysPrivListProvisioning,objectName); // check if sys priv exists on server
							}
							if (!Util.isEmpty(sysPrivListProvisioning) && sysPrivExist) {
								entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,sysPrivListProvisioning,objectName);
								if (Util.isEmpty(entitlementsToAdd)) {
									entitlementsToAdd = addSysPrivsNoAdminOptin(connection,sysPrivListProvisioning,objectName);
								}else {
									String SysPrivToAdd = addSysPrivsNoAdminOptin(connection,sysPrivListProvisioning,objectName);
									if (!Util.isEmpty(SysPrivToAdd)) {
										entitlementsToAdd = entitlementsToAdd+","+SysPrivToAdd;
								}
								}
							}
						}
					// Order matters: one REVOKE of everything being removed, then GRANT without
					// admin option, then GRANT WITH ADMIN OPTION.
					if(!Util.isEmpty(entitlementsToRemove)) {
						removeEntitlements(connection,entitlementsToRemove,objectName);
					} 
					if(!Util.isEmpty(entitlementsToAdd) ) {
						addEntitlementsWithoutAdminOption(connection,entitlementsToAdd,objectName);
					}
					if(!Util.isEmpty(entitlementsToAddWithAdminOption)) {
						addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,objectName);
					}
					
					// Explicit Remove requests run last, each in its own REVOKE that ignores one
					// Oracle error code (ORA-01952 for privileges, ORA-01951 for roles) and fails
					// on any other.
					if(!Util.isEmpty(sysPrivListProvisioningToRemove)) {
						entitlementsToRemove = removeSysprivs(connection,sysPrivListProvisioningToRemove,objectName);
						removeGroupPermission(connection,entitlementsToRemove,objectName);
					}
					if(!Util.isEmpty(roleListProvisioningToRemove)) {
						entitlementsToRemove = removeRoles(connection,roleListProvisioningToRemove,objectName);
						removeRolesGroup(connection,entitlementsToRemove,objectName);
					}
			}
		
		if(bLogEnabled ){
			exitFunction("handleAttributeRequestGroup");
		}
	}
	/**
	 * Method help to remove the roles from the group 
	 * 
	 */
	public void removeRolesGroup(Connection connection, String right,String role) throws ConnectorException	{

		if(bLogEnabled ){
			enterFunction("removeRolesGroup");
		}
		
		// Runs REVOKE <list> FROM "<role>" through a plain Statement; an SQLException whose
		// message contains ORA-01951 is ignored, and any other failure becomes a
		// ConnectorException carrying only the message.
		StringBuilder query = new StringBuilder();
		String errorMsg=null;
		Statement statement = null;
		try {
			statement = connection.createStatement();
			query.append("REVOKE ");
			query.append(right);
			query.append(" FROM ");
			query.append("\"");
			query.append(role);
			query.append("\"");
			statement.execute(query.toString());
		} catch (SQLException se) {
			if(bLogEnabled ){
				writeExceptionInLog(se);
			}
			errorMsg=se.getMessage();
			if(!errorMsg.contains("ORA-01951")) {
					throw new ConnectorException(errorMsg);
			}
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage());
		} finally {
			closeStatement(statement);
		}
		if(bLogEnabled ){
			exitFunction("removeRolesGroup");
		}
	}
	
	/**
	 * Method help to remove the system privileges from the group
	 * 
	 */
	private void removeGroupPermission(Connection connection, String TargetName, String role) throws ConnectorException {
		
		// Same REVOKE as removeRolesGroup, except that the ignored code is ORA-01952.
		StringBuilder query = new StringBuilder();
		String errorMsg=null;
		Statement statement = null;
		try {
			statement = connection.createStatement();
			query.append("REVOKE ");
			query.append(TargetName);
			query.append(" FROM ");
			query.append("\"");
			query.append(role);
			query.append("\"");
			statement.execute(query.toString());
		} catch (SQLException se) {
			if(bLogEnabled ){
				writeExceptionInLog(se);
			}
			errorMsg=se.getMessage();
			if(!errorMsg.contains("ORA-01952")) {
					throw new ConnectorException(errorMsg);
			}
		} catch (Exception e) {
			throw new ConnectorException(e.getMessage());
		} finally {
			closeStatement(statement);
		}
	}
	
	/**
	 * This method is called from the create method and handles the the sysprivs and roles assigned during group creation
	 * 
	 */
	public void addRoleToGroupInCreate(Connection connection,List<String> roleListProvisioning,List<String> sysPrivListProvisioning,String objectName) throws ConnectorException {
		
		if(bLogEnabled ){
			enterFunction("addRoleToGroupInCreate");
		}
		List<String> tempProvisioningList = null;
		boolean roleExist = false;
		boolean sysPrivExist = false;
		String entitlementsToAdd = null;
		String entitlementsToAddWithAdminOption = null;
		

		
		// For a new role, requested roles are granted only if all exist and system privileges only
		// if all exist; each list is checked on its own, so a missing role does not block
		// privileges. Roles [R1] and privileges ["CREATE SESSION (ADMIN_OPTION ='NO')", "CREATE
		// TABLE (ADMIN_OPTION ='YES')"] for role G give GRANT "R1",CREATE SESSION TO "G", then
		// GRANT CREATE TABLE TO "G" WITH ADMIN OPTION.
		if (null!=roleListProvisioning && roleListProvisioning.size() > 0) {
			tempProvisioningList = new ArrayList<String>();
			tempProvisioningList.addAll(roleListProvisioning);
			
		
				if (null!=tempProvisioningList && tempProvisioningList.size() > 0){
					roleExist = checkForRoleExist(connection,tempProvisioningList,objectName);  // check if role exists on server
				}
		
		
			if (tempProvisioningList.size() > 0 && roleExist) {
				entitlementsToAdd = addRoles(connection,tempProvisioningList,objectName);
			}
		}
		if (null!=sysPrivListProvisioning && sysPrivListProvisioning.size() > 0) {
			if (null!=tempProvisioningList) {
				tempProvisioningList.clear();
			}
			if (null==tempProvisioningList) {
				tempProvisioningList = new ArrayList<String>();
			}
			tempProvisioningList.addAll(sysPrivListProvisioning);
			
			
				if (null!=tempProvisioningList && tempProvisioningList.size() > 0) {
					sysPrivExist = checkForSysPrivExist(connection,tempProvisioningList,objectName);  // check if sys privs exists on server
				}
			
			if (tempProvisioningList.size() > 0 && sysPrivExist) {
				entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,tempProvisioningList,objectName);
				if (null==entitlementsToAdd) {
					entitlementsToAdd = addSysPrivsNoAdminOptin(connection,tempProvisioningList,objectName);
				}else {
					String SysPrivToAdd = addSysPrivsNoAdminOptin(connection,tempProvisioningList,objectName);
					if (null!=SysPrivToAdd) {
						entitlementsToAdd = entitlementsToAdd+","+SysPrivToAdd;
			}
		}
		}
		}
		
		if(null!=entitlementsToAdd) {
				addEntitlementsWithoutAdminOption(connection,entitlementsToAdd,objectName);
		}
		if(null!=entitlementsToAddWithAdminOption) {
				addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,objectName);
		}
		if(bLogEnabled ){
			exitFunction("addRoleToGroupInCreate");
		}		
	}
	
	/******************************************************************************
	 * Modify Account Operations
	 *****************************************************************************/
	public void handleAttributeRequestAccount(Connection connection, ListIterator<ProvisioningPlan.AttributeRequest> itrProvList, String objectName, boolean isAdd) throws ConnectorException 
	{
		if(bLogEnabled){
			enterFunction("handleAttributeRequestAccount");
		}
		String password = null;
		String defTableSpace = null;
		String tempTableSpace = null;
		String profile = null;
		// Defaults to PASSWORD, so without an AUTHENTICATION_TYPE request createUser uses
		// IDENTIFIED BY and modifyUser adds no EXTERNALLY or GLOBALLY clause.
		String authType ="PASSWORD";
		
		ProvisioningPlan.Operation passwordOp = null;
		ProvisioningPlan.Operation defTableSpaceOp = null;
		ProvisioningPlan.Operation tempTableSpaceOp = null;
		ProvisioningPlan.Operation profileOp = null;
		ProvisioningPlan.Operation authTypeOp = null;
		
		ProvisioningPlan.AttributeRequest provElements = null;
		ProvisioningPlan.Operation roleOp = null;
		boolean inRole = false;
		boolean inSysPrivs = false;
		ProvisioningPlan.Operation sysPrivOp = null;
		
		String objAttrName = null;
		Object objAttrValue = null;
		boolean external = false;
		boolean global = false;
		String globaluserName = null;
		boolean password_expire = false;
		String quota_sizeDefTableSpace = null;
		String quota_sizeTempTableSpace = null;
		String external_name = null;
		boolean authPass = true;
		Map<String,Object> attrMap = null;
		List<String> sysPrivListProvisioningtoAdd = new ArrayList<String>();
		List<String> sysPrivListProvisioningtoRemove = new ArrayList<String>();
		List<String> roleListProvisioningToAdd = new ArrayList<String>();
		List<String> roleListProvisioningToRemove = new ArrayList<String>();		
		
		// Collects the account's requested values. Unlike the group path, roles and system
		// privileges honour only Add and Remove, and Set values for them are dropped; for the
		// other attributes the last request of each name wins.
		while (itrProvList.hasNext()) 
		{
			provElements = itrProvList.next();
			objAttrName = provElements.getName();
			objAttrValue = provElements.getValue();
			
			if (null!=objAttrName) {
				if(objAttrName.equals(ATTR_ROLES)) {	
					inRole = true;
					if(null!=objAttrValue) {	
						if(null!=objAttrValue) { 
							if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Add") )) {
								roleListProvisioningToAdd.add((String) objAttrValue);
							}
							if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Add"))) {
								roleListProvisioningToAdd.addAll((List<String>) objAttrValue);
							}
							if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Remove"))) {
								roleListProvisioningToRemove.add((String) objAttrValue);
							}
							if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Remove"))) {
								roleListProvisioningToRemove.addAll((List<String>) objAttrValue);
							}
						}
						roleOp = provElements.getOp();
					}
				}
			
				if(objAttrName.equals(ATTR_SYSTEM_PRIVS)) {
					inSysPrivs = true;
					if(null!=objAttrValue ) {
					
						if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Add"))) {
							sysPrivListProvisioningtoAdd.add((String) objAttrValue);
						}
						if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Add"))) {
							sysPrivListProvisioningtoAdd.addAll((List<String>) objAttrValue);
						}
						if ( objAttrValue instanceof String && ( provElements.getOp().name().equalsIgnoreCase( "Remove"))) {
							sysPrivListProvisioningtoRemove.add((String) objAttrValue);
						}
						if ( objAttrValue instanceof List && ( provElements.getOp().name().equalsIgnoreCase( "Remove"))) {
							sysPrivListProvisioningtoRemove.addAll((List<String>) objAttrValue);
						}
					}
					sysPrivOp = provElements.getOp();
				}			
				
				if(objAttrName.equalsIgnoreCase(PASSWORD)) {
					passwordOp = provElements.getOp();
					if(null!=objAttrValue && objAttrValue instanceof String ) {
						password = (String)objAttrValue;
					}
				}
				
				if(objAttrName.equals(DEFAULT_TABLESPACE)) {
					
					if(null!=objAttrValue && objAttrValue instanceof String) {
						defTableSpace = (String)objAttrValue;
					}
					defTableSpaceOp = provElements.getOp();
				}
				
				if(objAttrName.equals(TEMP_TABLESPACE)) {
					if(null!=objAttrValue && objAttrValue instanceof String) {
						tempTableSpace = (String)objAttrValue;
					}
					tempTableSpaceOp = provElements.getOp();
				}
				
				if(objAttrName.equals(ATTR_PROFILE)) {
					if(null!=objAttrValue && objAttrValue instanceof String ) {
						profile = (String)objAttrValue;
					}
					profileOp = provElements.getOp();
				}
				
				// EXTERNAL or GLOBAL, in any case, turns off password authentication; a non-String
				// value keeps the current type.
				if (objAttrName.equalsIgnoreCase(AUTHENTICATION_TYPE)) 
				{
					if (objAttrValue instanceof String) 
					{
						authType = (String) objAttrValue;		
					}
						
					if (authType.equalsIgnoreCase(EXTERNAL)) 
					{
						external = true;
						authPass = false;
					}else if (authType.equalsIgnoreCase(GLOBAL)) 
					{
						global = true;
						authPass = false;
					}
					authTypeOp = provElements.getOp();		
					if ( log.isDebugEnabled() ) {
						log.debug("authentication type - " + authType);
					}
				}
				
				if (objAttrName.equalsIgnoreCase(EXTERNAL_NAME)) {
					if (objAttrValue instanceof String) {
						external_name = (String) objAttrValue;
					}
					if ( log.isDebugEnabled() ) {
						log.debug("EXTERNALUESRNAME - " + external_name);
					}
				}
				
				if (objAttrName.equalsIgnoreCase(QUOTA_SIZE_TEMP_TABLE)) {
					if (objAttrValue instanceof String) {
						quota_sizeTempTableSpace = (String) objAttrValue;
					}
					if ( log.isDebugEnabled() ) {
						log.debug("quota size for temp tablespace - " + quota_sizeTempTableSpace);
					}
				}
				
				if (objAttrName.equalsIgnoreCase(QUOTA_SIZE_DEF_TABLE)) {
					if (objAttrValue instanceof String) {
						quota_sizeDefTableSpace = (String) objAttrValue;
					}
					if ( log.isDebugEnabled() ) {
						log.debug("quota size for default tablespace - " + quota_sizeDefTableSpace);
					}
				}
				
				if (objAttrName.equalsIgnoreCase(PASSWORD_EXP)) {
					if (objAttrValue instanceof Boolean) {
						password_expire = (Boolean) objAttrValue;
					}
					if ( log.isDebugEnabled() ) {
						log.debug("password exp - " + password_expire);
					}
				}				
								
				if (objAttrName.equalsIgnoreCase("GlobalUserName")) {
					if (objAttrValue instanceof String) {
						globaluserName = (String) objAttrValue;
					}
					if ( log.isDebugEnabled() ) {
						log.debug("globalusername - " + globaluserName);
					}
				}
				
				
			}
		}
		
		// On create the values go into a map read by createUser; keys such as "globaluesrName" and
		// "default_tableSpace" must match the ones createUser reads.
		if (isAdd) {			
			attrMap = new HashMap<String, Object>();
			if (null!=objectName) {
				attrMap.put("userName", objectName);
			}
			if (null!=password) {
				attrMap.put("password", password);
			}
			
			// These flags are put unconditionally, so createUser always finds explicit Boolean
			// values for them.
			attrMap.put("external", external);
			attrMap.put("global", global);
			attrMap.put("authPass", authPass);
			
			if (null!=globaluserName) {
				attrMap.put("globaluesrName", globaluserName);
			}
			if (null!=defTableSpace) {
				attrMap.put("default_tableSpace", defTableSpace);
			}
			
			if (null!=tempTableSpace) {
				attrMap.put("temp_tableSpace", tempTableSpace);
			}
			if (null!=profile) {
				attrMap.put("profile", profile);
			}
			if (null!=authType) {
				attrMap.put("authType", authType);
			}
			
			attrMap.put("password_expire", password_expire);
			
			if (null!=quota_sizeDefTableSpace) {
				attrMap.put("quota_sizeDefTableSpace", quota_sizeDefTableSpace);
			}
			if (null!=quota_sizeTempTableSpace) {
				attrMap.put("quota_sizeTempTableSpace", quota_sizeTempTableSpace);
			}
			if (!Util.isNullOrEmpty(external_name)) {
				attrMap.put(EXTERNAL_NAME, external_name);
			}
			
			try {
				createUser(connection,attrMap,roleListProvisioningToAdd,sysPrivListProvisioningtoAdd);
			} catch (ConnectorException e) {
				throw e;
			}
		}
		
		if(!isAdd && null!=objectName) {
			
			// On update, ALTER USER is issued only when a profile, tablespace, password, EXTERNAL
			// or GLOBAL type, or an enable or disable marker is present; of the quotas only the
			// default tablespace one is passed. Role and privilege changes are applied afterwards
			// in any case, and empty lists make that step a no-op.
			if ((null!=profile || null!=defTableSpace || null!=tempTableSpace) || (authType.equalsIgnoreCase(EXTERNAL) || authType.equalsIgnoreCase(GLOBAL)) 
					|| null!=password || _operationName.equals("enable") || _operationName.equals("disable")) {
				modifyUser(connection, password, passwordOp, profile, profileOp, defTableSpace, defTableSpaceOp, tempTableSpace, tempTableSpaceOp, authType, authTypeOp, objectName,quota_sizeDefTableSpace);
			}
			modifyUserEntitlemnet(connection,roleListProvisioningToAdd,roleListProvisioningToRemove,sysPrivListProvisioningtoRemove,sysPrivListProvisioningtoAdd,objectName);
		}
		
		if(bLogEnabled ){
			exitFunction("handleAttributeRequestAccount");
		}
	}
	
	/** Function used to Modify the entitlements of the users*/
	public void modifyUserEntitlemnet(Connection connection,List<String> roleListProvisioningToAdd,List<String> roleListProvisioningToRemove,List<String> sysPrivListProvisioningtoRemove,List<String> sysPrivListProvisioningtoAdd,String objectName) throws ConnectorException{

		if(bLogEnabled ){
			enterFunction("modifyUserEntitlement");
		}
		
		
		String entitlementsToAdd = null;
		String entitlementsToRemove = null;
		String entitlementsToAddWithAdminOption = null;
		
		
		String adminPrevilegesToAdd = null;
		String adminPrevilegesToRemove = null;
		
		try {
			
			// Roles for accounts are granted without checking that they exist, unlike the group
			// path.
			if (null!=roleListProvisioningToAdd && roleListProvisioningToAdd.size()>0) {
				entitlementsToAdd = addRoles(connection,roleListProvisioningToAdd,objectName);
			}
			if (null!=roleListProvisioningToRemove && roleListProvisioningToRemove.size()>0) {
				entitlementsToRemove = removeRoles(connection,roleListProvisioningToRemove,objectName);
			}
			
			if (null!=sysPrivListProvisioningtoRemove && sysPrivListProvisioningtoRemove.size()>0) {
				
				// addAdminPrivsNoAdminOptin removes bare SYSDBA and SYSOPER entries from the list
				// in place and returns them; this must come before the admin-option parsers, which
				// need the " (ADMIN_OPTION =" suffix those entries lack. ["SYSDBA", "CREATE TABLE
				// (ADMIN_OPTION ='YES')"] yields "SYSDBA" and leaves only the CREATE TABLE entry.
				adminPrevilegesToRemove = addAdminPrivsNoAdminOptin(sysPrivListProvisioningtoRemove);
				if (null==entitlementsToRemove) {
					entitlementsToRemove = removeSysprivs(connection, sysPrivListProvisioningtoRemove,objectName);
				}else {
					String tempEntitlement = null;
					tempEntitlement = removeSysprivs(connection, sysPrivListProvisioningtoRemove,objectName);
					if (null!=tempEntitlement) {
						entitlementsToRemove = entitlementsToRemove+","+tempEntitlement;
					}
				}
			}
			if (null!=sysPrivListProvisioningtoAdd && sysPrivListProvisioningtoAdd.size()>0) {
				
				adminPrevilegesToAdd = addAdminPrivsNoAdminOptin(sysPrivListProvisioningtoAdd);
				
				entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,sysPrivListProvisioningtoAdd,objectName);
				if (null==entitlementsToAdd) {
					entitlementsToAdd = addSysPrivsNoAdminOptin(connection,sysPrivListProvisioningtoAdd,objectName);
				}else {
					String SysPrivToAdd = addSysPrivsNoAdminOptin(connection,sysPrivListProvisioningtoAdd,objectName);
					if (null!=SysPrivToAdd) {
						entitlementsToAdd = entitlementsToAdd+","+SysPrivToAdd;
			}
				}
			}
			// Revokes run before grants: first roles and privileges together, then administrative
			// privileges; grants follow without admin option, with admin option, and last SYSDBA
			// or SYSOPER. The example above ends as GRANT CREATE TABLE TO "U" WITH ADMIN OPTION,
			// then GRANT SYSDBA TO "U".
			if (null!=entitlementsToRemove) {
				removeEntitlements(connection,entitlementsToRemove,objectName);
			}
			
			if (null!=adminPrevilegesToRemove) {
				removeEntitlements(connection,adminPrevilegesToRemove,objectName);
			}
			
			if (null!=entitlementsToAdd) {
				addEntitlementsWithoutAdminOption(connection,entitlementsToAdd,objectName);
			}
			if (null!=entitlementsToAddWithAdminOption) {
				addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,objectName);
			}
			
			if (null!=adminPrevilegesToAdd) {
				addEntitlementsWithoutAdminOption(connection,adminPrevilegesToAdd,objectName);
			}
			
		} catch (Exception e) {
			// Any failure is rethrown as a ConnectorException whose message starts "User
			// entitlements not modified".
			if(bLogEnabled ){
				log.debug("User entitlements not modified",e);
			}
			throw new ConnectorException("User entitlements not modified"+e);
		}
		
		if(bLogEnabled ){
			exitFunction("handleAttributeRequestAccount");
		}
		
	}
	
	/**
	 * Helps to remove entitlements from server
	 * 
	 */
	public void removeEntitlements(Connection connection,String entitlementsToRemove,String objectName) throws ConnectorException {
		if(bLogEnabled ){
			enterFunction("removeEntitlements");
		}
		
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		String errorMsg=null;
		// Runs REVOKE <list> from "<name>", the list already holding quoted roles and bare
		// privilege names. A ConnectorException whose message contains ORA-01951 or ORA-01952 is
		// ignored; an SQLException is wrapped and thrown.
		sql.append("REVOKE "+entitlementsToRemove+" from \""+objectName+"\"");
		
		try {
			
			if (null!=sql && sql.length() > 0) {
				statement = getStatement(connection,sql.toString());
			}
			executeStatement(statement, false);

		}catch(SQLException e){
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} catch(ConnectorException e){
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			errorMsg=e.getMessage();
			if(!errorMsg.contains("ORA-01951") && !errorMsg.contains("ORA-01952")) {
				throw e;
			}
			
		} catch (Exception e) {
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			statement=null;
		}
		if(bLogEnabled ){
			exitFunction("removeEntitlements");
		}
	}
	
	/**
	 * Helps to add  entitlements to server with admin option 
	 * 
	 */
	public void addEntitlementsWithAdminOption(Connection connection,String entitlementsToAdd,String objectName) throws ConnectorException {
		if(bLogEnabled ){
			enterFunction("addEntitlementsWithAdminOption");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		
		// GRANT <list> TO "<name>" WITH ADMIN OPTION; unlike removeEntitlements no Oracle error is
		// ignored, and SQL errors are rethrown with the list in the message.
		sql.append("GRANT "+entitlementsToAdd+" TO \""+objectName+"\" WITH ADMIN OPTION");
		
		try {
			
			if (null!=sql && sql.length() > 0) {
				statement = getStatement(connection,sql.toString());
			}
			executeStatement(statement, false);
		}catch(SQLException e){
			if(bLogEnabled ){
				log.debug("the entitlements "+entitlementsToAdd+ " can not be added because ",e);
			}
			throw new ConnectorException("the entitlements "+entitlementsToAdd+" can not be added because "+e);
		} catch(ConnectorException e){
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			throw e;
			
		} catch (Exception e) {
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			statement=null;
		}
		
		if(bLogEnabled ){
			exitFunction("addEntitlementsWithAdminOption");
		}
	}
	
	/**
	 * Helps to add  entitlements to server without admin option 
	 * 
	 */
	public void addEntitlementsWithoutAdminOption(Connection connection,String entitlementsToAdd,String objectName) throws ConnectorException {
		
		if(bLogEnabled ){
			enterFunction("addEntitlementsWithoutAdminOption");
		}
		
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		

		// Plain GRANT; the list may mix privileges and quoted roles, for example CREATE
		// SESSION,"R1" granted to "U".
		sql.append("GRANT "+entitlementsToAdd+" TO \""+objectName+"\"");
		
		try {
			
			if (null!=sql && sql.length() > 0) {
				statement = getStatement(connection,sql.toString());
			}
			executeStatement(statement, false);
		}catch(SQLException e){
			if(bLogEnabled ){
				log.debug("the entitlements "+entitlementsToAdd+ " can not be added because ",e);
			}
			throw new ConnectorException("the entitlements "+entitlementsToAdd+" can not be added because "+e);
		} catch(ConnectorException e){
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			throw e;
			
		} catch (Exception e) {
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			statement=null;
		}
		
		if(bLogEnabled ){
			exitFunction("addEntitlementsWithoutAdminOption");
		}
	}

	/** This function builds and runs the ALTER USER statement for the modified attributes */
	   public void modifyUser(Connection connection, String password, ProvisioningPlan.Operation passwordOp, String profile, ProvisioningPlan.Operation profileOp, String defTableSpace, ProvisioningPlan.Operation defTableSpaceOp, String tempTableSpace, ProvisioningPlan.Operation tempTableSpaceOp, String authType,ProvisioningPlan.Operation authTypeOp,String objectName,String quota_sizeDefTableSpace) throws ConnectorException
	   {
		   if(bLogEnabled ){
			   enterFunction("modifyUser");
		   }
		   
		   PreparedStatement statement = null;
		   boolean identifiedByPassword = false;
		   StringBuffer sql = new StringBuffer();
		   // Builds one ALTER USER. Clause order: ACCOUNT UNLOCK or LOCK from _operationName,
		   // IDENTIFIED BY the password (which takes precedence over EXTERNAL or GLOBAL), DEFAULT
		   // TABLESPACE, QUOTA on the default tablespace, TEMPORARY TABLESPACE, then PROFILE.
		   // Password p"w with profile P gives ALTER USER "U" IDENTIFIED BY "p""w" PROFILE "P".
		   sql.append("ALTER USER \"" + objectName + "\"");
		   
		   if (null!=_operationName) {
			   if (_operationName.equals("enable")) {
				   sql.append("  ACCOUNT UNLOCK");
			   }
			   if (_operationName.equals("disable")) {
				   sql.append("  ACCOUNT LOCK");
			   }
		   }

		   if (null != password) 
		   {
			   // IDENTIFIED BY "PASSWORD"
			   sql.append(" IDENTIFIED BY \"" + ObjectWithDoubleQuotes(password) + "\"");
			   identifiedByPassword = true;
		   }
		   if (null != authType && !identifiedByPassword)
		   {
			   	// IDENTIFIED EXTERNALLY  
				if (authType.equalsIgnoreCase(EXTERNAL))
				{
					sql.append(" IDENTIFIED EXTERNALLY");
				}
				// IDENTIFIED GLOBALLY
				if (authType.equalsIgnoreCase(GLOBAL))
				{
					sql.append(" IDENTIFIED GLOBALLY");
				}
				
		   }
		   
		   // Tablespace and profile clauses need an Add or Set operation; the quota clause only
		   // needs a default tablespace value.
		   if (Util.isNotNullOrEmpty(defTableSpace)) {
			   if (defTableSpaceOp.name().equalsIgnoreCase("Add") || defTableSpaceOp.name().equalsIgnoreCase("Set")) {
				   // DEFAULT TABLESPACE default_tblspace
				   sql.append(" DEFAULT TABLESPACE \"" + defTableSpace + "\"");
			   }
		   }

		   if (Util.isNotNullOrEmpty(defTableSpace) && Util.isNotNullOrEmpty(quota_sizeDefTableSpace)) {
   		   
			   sql.append(" QUOTA " + quota_sizeDefTableSpace + " ON \"" + defTableSpace + "\"");
		   }
		   
		   if (Util.isNotNullOrEmpty(tempTableSpace)) {
   			
			   if (tempTableSpaceOp.name().equalsIgnoreCase("Add") || tempTableSpaceOp.name().equalsIgnoreCase("Set")) {
				   // TEMPORARY TABLESPACE temp_tblspace
				   sql.append(" TEMPORARY TABLESPACE \"" + tempTableSpace + "\"");
			   }
		   }

		   if (Util.isNotNullOrEmpty(profile)) {
			   
			   if (profileOp.name().equalsIgnoreCase("Add") || profileOp.name().equalsIgnoreCase("Set")) {
				   sql.append(" PROFILE \"" + profile + "\"");
			   }
		   }
		   
		   try 
		   {
			   // Before logging, the escaped password is replaced with asterisks, so the log shows
			   // IDENTIFIED BY "********".
			   if ( null != password ) {
				   String mod = sql.toString().replace(ObjectWithDoubleQuotes(password), "********");
				   if ( bLogEnabled || log.isDebugEnabled() ) {
					   log.debug("The modify user query is" + mod);
				   }
			   }
			   else {
				   if ( log.isDebugEnabled() ){
					   log.debug("Procedure is " + sql.toString());
				   }
			   }
			   if (null!=sql && sql.length() > 0) {
				   statement = getStatement(connection,sql.toString());
			   }
			   executeStatement(statement, false);
			   
		   } catch(SQLException e){
			   if(bLogEnabled) {
				   writeExceptionInLog(e);
			   }
			   throw new ConnectorException(e);
		   } catch(ConnectorException e){
			   if(bLogEnabled ){
				   writeExceptionInLog(e);
			   }
			   throw e;
		   } catch (Exception e) {
			   if(bLogEnabled) {
				   writeExceptionInLog(e);
			   }
			   throw new ConnectorException(e);
		   } finally {
			   closeStatement(statement);
			   statement=null;
		   }
		   
		   if(bLogEnabled ){
			   exitFunction("modifyUser");
		   }
	   }
	   
	   /************************************************************************************************************************************************************************
		* SYS PRIV and ROLES 
		***********************************************************************************************************************************************************************/
		
		/**
		 * Checks if system privilege exists on server or not.
		 * 
		 */
	public boolean checkForSysPrivExist(Connection connection, List<String> SysPrivListProvisioning,	String roleName) throws ConnectorException {
			
			if(bLogEnabled ){
				enterFunction("checkForSysPrivExist");
			}
			String sql = null;
			PreparedStatement statement = null;
			ResultSet result = null;
			String tempPrivName = null;	
			String finalPrivName = null;
			String finalPrivNameWithApos = null;
			boolean exist = false;	
			boolean sysPrivExist = true;
			
			try {
				
				// Each entry must carry the " (ADMIN_OPTION =" suffix; the name before it is
				// looked up in SYSTEM_PRIVILEGE_MAP as a literal with apostrophes doubled. The
				// result is true only if every name is found, and each missing one appends a
				// format hint to _errorString. An entry without the suffix makes substring throw,
				// which becomes a ConnectorException.
				for (int i = 0; i < SysPrivListProvisioning.size(); i++) {
					
					exist = false;
					tempPrivName = SysPrivListProvisioning.get(i);
					finalPrivName = tempPrivName.substring(0,tempPrivName.indexOf(" (ADMIN_OPTION ="));
					finalPrivNameWithApos = ObjectWithAposTrophie(finalPrivName);
					sql = "SELECT NAME FROM SYSTEM_PRIVILEGE_MAP WHERE NAME = '"+finalPrivNameWithApos+"'";
					// The previous name's result and statement are closed before a statement is
					// opened for the next name.
					closeResult(result);
					closeStatement(statement);
					statement = getStatement(connection, sql);
						 result = executeStatement(statement, true);
					if (result.next()) 
					{ 
						exist = true;
					}  
					if (!exist) {
						sysPrivExist = false;
						_errorString = _errorString+" Either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO')  ";
					}
					
				}
			}catch (StringIndexOutOfBoundsException e) {
				if(bLogEnabled ){
					log.debug("Either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO') ");
				}
				throw new ConnectorException("If user or group is getting created or updated the user or group is created and the other attribute of user or group are updated but system privilege is not added as either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO') ");
			} catch (SQLException e) {
				if(bLogEnabled ){
					writeExceptionInLog(e);
				}
				throw new ConnectorException(e);
			} catch(ConnectorException e){
				if(bLogEnabled ){
					writeExceptionInLog(e);
				}
				throw e;
			} 
			catch (Exception e) {
				if(bLogEnabled ){
					writeExceptionInLog(e);
				}
				throw new ConnectorException(e);
			} finally {
				closeResult(result);
				result = null;				
				closeStatement(statement);
				statement = null;
			}
			if(bLogEnabled ){
				exitFunction("checkForSysPrivExist");
			}
			return sysPrivExist;
		}
	
	/**
	 * Collects the system privileges to be granted with admin option
	 * 
	 */
	public String addSysPrivsAdminOption(Connection connection,List<String> sysPrivList,String objectName) throws ConnectorException {
		
		if(bLogEnabled ){
			enterFunction("addSysPrivsAdminOption");
		}
		
		String sysPrivName = null;
		String adminOption = null;
		String finalSysPirvName = null;
		
		String entitlementsToAddWithAdminOption = null;
		
		Iterator<String> iter = sysPrivList.iterator();
		int i = 0;
		
		try {
			
			// Picks names whose suffix contains 'YES' and joins them with commas: ["CREATE TABLE
			// (ADMIN_OPTION ='YES')", "CREATE VIEW (ADMIN_OPTION ='NO')"] gives "CREATE TABLE",
			// and no match gives null. A malformed entry stops the loop, appends to _errorString
			// and returns what was collected so far without throwing. The index walks the list;
			// the iterator only guards the loop.
			while(iter.hasNext() && i < sysPrivList.size())
			{
				sysPrivName = sysPrivList.get(i);
				finalSysPirvName = sysPrivName.substring(0, sysPrivName.indexOf(" (ADMIN_OPTION ="));
				adminOption = sysPrivName.substring(sysPrivName.indexOf(" (ADMIN_OPTION ="));
				if (adminOption.indexOf("'YES'") > -1) 
				{
					if (null==entitlementsToAddWithAdminOption) {
						entitlementsToAddWithAdminOption = finalSysPirvName;
					}
					else {
						entitlementsToAddWithAdminOption = entitlementsToAddWithAdminOption+","+finalSysPirvName;
					}
				}
				i++;
			}
		}catch (IndexOutOfBoundsException e) {
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			_errorString = _errorString+"System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'or'NO') '";
		}catch (Exception e) {
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			_errorString = _errorString+"System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'or'NO') '";
		}
		if(bLogEnabled ){
			exitFunction("addSysPrivsAdminOption");
		}
		
		return entitlementsToAddWithAdminOption;
	}
	
	/**
	 * Collects the system privileges to be granted without admin option
	 * 
	 */
public String addSysPrivsNoAdminOptin(Connection connection,List<String> sysPrivList,	String objectName) throws ConnectorException {
		
		if(bLogEnabled ){
			enterFunction("addSysPrivsNoAdminOptin");
		}
		
		String sysPrivName = null;
		String adminOption = null;
		String finalSysPirvName = null;
		String finalSysPrivWithoutAdminOption = null;
		
		Iterator<String> iter = sysPrivList.iterator();
		int i = 0;
		try {
			// Mirror image for 'NO'; the same input gives "CREATE VIEW". An entry whose suffix
			// holds neither 'YES' nor 'NO' lands in neither list and is not granted.
			while(iter.hasNext() && i < sysPrivList.size()) 
			{
				sysPrivName = sysPrivList.get(i);
				finalSysPirvName = sysPrivName.substring(0, sysPrivName.indexOf(" (ADMIN_OPTION ="));
				adminOption = sysPrivName.substring(sysPrivName.indexOf(" (ADMIN_OPTION ="));
				if (adminOption.indexOf("'NO'") > -1) 
				{
					if (null==finalSysPrivWithoutAdminOption) {
						finalSysPrivWithoutAdminOption = finalSysPirvName;
					}
					else {
						finalSysPrivWithoutAdminOption = finalSysPrivWithoutAdminOption+","+finalSysPirvName;
					}
				}
				i++;
			}
		}catch (IndexOutOfBoundsException e) {
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			_errorString = _errorString+"System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'/'NO') '";
		} catch (Exception e) {
			if(bLogEnabled ){
				writeExceptionInLog(e);
			}
			_errorString = _errorString+"System privileges was not added Reason : "+e.getMessage();
		} 
		if(bLogEnabled ){
			exitFunction("addSysPrivsNoAdminOptin");
		}
		return finalSysPrivWithoutAdminOption;
	}

/**
 * populates the List of system privileges assigned to a group
 * 
 */
public List<String> populateSysPrivList(Connection connection,List<String> sysPrivList,String objName) {
	if(bLogEnabled ){
		enterFunction("populateSysPrivList");
	}
	PreparedStatement statement = null;
	
	String finalObjectName = ObjectWithAposTrophie(objName);
	
	ResultSet result = null;
	String granted_priv = null;
	String adminOption = null;
	// Adds the grantee's current privileges in the same "NAME (ADMIN_OPTION ='X')" form requests
	// use, so the Set difference compares like with like; the name is embedded as a literal with
	// apostrophes doubled. Errors go to _errorString instead of being thrown, so the caller
	// continues with what was read and the request fails afterwards.
	String sql = "SELECT PRIVILEGE,ADMIN_OPTION FROM SYS.DBA_SYS_PRIVS WHERE GRANTEE= '"+finalObjectName+"'";
	try	{
	  statement = getStatement(connection, sql.toString());
	  result = executeStatement(statement, true);
		while (result.next()) {
			granted_priv = result.getString(ATTR_PRIVILEGE);
			adminOption = result.getString(ATTR_ADMIN_OPTION);
			sysPrivList.add(granted_priv+" (ADMIN_OPTION ='"+adminOption+"')");
		}
	}catch(SQLException e) {
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		_errorString = _errorString+e.getMessage();
		
	}catch(ConnectorException e){
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		_errorString = _errorString+e.getMessage();
		
	} finally {
		closeStatement(statement);
		statement = null;
		closeResult(result);
		result =null;		
	  }
	if(bLogEnabled ){
		exitFunction("populateSysPrivList");
	}
	return sysPrivList;
}

/**
 * Builds the list of system privilege names to be revoked
 * 
 */
public String removeSysprivs(Connection connection, List<String> sysPrivList,String objectName) throws ConnectorException {
	
	if(bLogEnabled ){
		enterFunction("removeSysprivs");
	}
	
	String sysPrivName = null;
	String finalSysPirvName = null;
	
	Iterator<String> iter = sysPrivList.iterator();
	int i = 0;
	
	try {
		// Returns just the names, comma-joined and cut at " (ADMIN_OPTION": ["CREATE TABLE
		// (ADMIN_OPTION ='YES')", "CREATE VIEW (ADMIN_OPTION ='NO')"] gives "CREATE TABLE,CREATE
		// VIEW". An empty list gives null, a malformed entry throws ConnectorException, and no SQL
		// runs here.
		while(iter.hasNext() && i < sysPrivList.size()) 
		{
			sysPrivName = sysPrivList.get(i);
			if (null == finalSysPirvName) {
				finalSysPirvName = sysPrivName.substring(0, sysPrivName.indexOf(" (ADMIN_OPTION"));
			}else {
				finalSysPirvName = finalSysPirvName+","+sysPrivName.substring(0, sysPrivName.indexOf(" (ADMIN_OPTION"));
			}
			
			i++;
		}
	}catch(Exception e) {
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		throw new ConnectorException("The format of system privilege is not correct.Please check");
	}
	if(bLogEnabled ){
		exitFunction("removeSysprivs");
	}
	return finalSysPirvName;
}

/**
 * Checks if role exists on server or not
 * 
 */
public boolean checkForRoleExist(Connection connection, List<String> roleList, String objName) throws ConnectorException {
	
	if(bLogEnabled ){
		enterFunction("checkForRoleExist");
	}
	
	String sql = null;
	PreparedStatement statement = null;
	ResultSet result = null;
	String tempRoleName = null;	
	String finalRoleName = null;
	boolean exist = false;	
	boolean roleExist = true;
	
	try {
		// Looks each role up in DBA_ROLES with a bound parameter; the result is true only if all
		// exist, and each missing one adds " Role X does not exist, " to _errorString. SQL and
		// other errors also append to _errorString before being thrown.
		for (int i = 0; i < roleList.size(); i++) {
			exist = false;
			tempRoleName = roleList.get(i);
			finalRoleName = tempRoleName;
			sql = "SELECT ROLE FROM DBA_ROLES  WHERE ROLE = ?";
			closeResult(result);
			closeStatement(statement);
			statement = getStatement(connection, sql);
			if ( null!=finalRoleName) {
				statement.setString(1, finalRoleName);
			}
			result = executeStatement(statement, true);
			if (result.next()) 
			{ 
				exist = true;
				if(bLogEnabled ){
					log.debug("exist is "+exist);
				}
			}  
			if (!exist) {
				roleExist = false;
				if(bLogEnabled ){
					log.debug("roleExist is "+roleExist+ "  Role "+tempRoleName+" does not exist ");
				}
				_errorString = _errorString+" Role "+tempRoleName+" does not exist, ";
			} 
		}
	}catch (SQLException e) {
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		_errorString = _errorString+e.getMessage();
		throw new ConnectorException("If you are creating or updating the user or group the user or group is created  "
				+ "or other attributes are updated but all Roles are not added as "+tempRoleName+" may not exist on server "+e);
	}catch(ConnectorException e){
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		_errorString = _errorString+e.getMessage();
		throw e;
	} catch (Exception e) {
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		_errorString = _errorString+e.getMessage();
		throw new ConnectorException(e);
	} finally {
		closeResult(result);
		result = null;				
		closeStatement(statement);
		statement = null;
	}
	if(bLogEnabled ){
		exitFunction("checkForRoleExist");
	}
	return roleExist;
}

/**
 * Helps to assign roles to a group/user
 * 
 * 
 */
public String addRoles(Connection connection, List<String> roleList, String objectName) throws ConnectorException {
	
	if(bLogEnabled ){
		enterFunction("addRoles");
	}
	
	String role_name = null;
	
	String final_role_name = null;
	
	// each role name is enclosed in double quotes
	
	Iterator<String> iter = roleList.iterator();
	int i = 0;
	
	// Only formats text, no SQL runs: [R1, R2] becomes "R1","R2", each name in double quotes and
	// ready for GRANT; an empty list gives null.
	while(iter.hasNext() && i < roleList.size()) 
	{
		
		if ( null == role_name ) {  // first role: store it in role_name and quote it into final_role_name
			
			role_name = roleList.get(i);
			final_role_name =  "\"" + role_name + "\"";			
		}
		 
		/**
		 * further roles are appended with a comma, each enclosed in double quotes
		 * 
		 */
		else if(null != final_role_name) 
		{  
			final_role_name = final_role_name + ",\"" + roleList.get(i)+"\"";
		}
		i++; 
	}
	
	if(bLogEnabled ){
		log.debug("final role names are " + final_role_name);
		exitFunction("addRoles");
	}
	return final_role_name;
}

/**
 * Helps to un-assign roles fom a group/user
 * 
 * 
 */
public String removeRoles(Connection connection, List<String> roleList,String objectName) throws ConnectorException {
	
	if(bLogEnabled ){
		enterFunction("removeRoles");
	}
	
	String role_name = null;
	String final_role_name = null;
	
	Iterator<String> iter = roleList.iterator();
	int i = 0;
	
	// Same quoting as addRoles, ready for REVOKE.
	while(iter.hasNext() && i < roleList.size()) 
	{
		if ( null == role_name ) {  // first role: store it in role_name and quote it into final_role_name
			
			role_name = roleList.get(i);
			final_role_name =  "\"" + role_name + "\"";			
		}
		 
		/**
		 * further roles are appended with a comma, each enclosed in double quotes
		 * 
		 */
		else if(null != final_role_name) 
		{  
			final_role_name = final_role_name + ",\"" + roleList.get(i)+"\"";
		}
		i++; 
		
	}
	
	if(bLogEnabled ){
		exitFunction("removeRoles");
	}
	return final_role_name;

}

/**
 * Populate List of roles already assigned to a group/user
 * 
 * 
 */
public List<String> populateRoleList(Connection connection, List<String> roleList,String roleName) {
	
	if(bLogEnabled ){
		enterFunction("populateRoleList");
	}
	
	PreparedStatement statement = null;
	String finalRoleName =  roleName;
	ResultSet result = null;
	String granted_role = null;
	// Appends the names of roles currently granted to the grantee; failures are recorded in
	// _errorString rather than thrown.
	String sql = "SELECT GRANTED_ROLE,ADMIN_OPTION FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE=?";
	try	{
	  statement = getStatement(connection, sql.toString());
	  if ( null!=finalRoleName ) {
		  statement.setString(1, finalRoleName);
	  }
	  result = executeStatement(statement, true);
		while (result.next()) {
			granted_role = result.getString(ATTR_GRANTED_ROLE);
			roleList.add(granted_role);
		}
	}catch(SQLException e) {
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		_errorString = _errorString+e.getMessage();
		
	}catch(ConnectorException e){
		if(bLogEnabled ){
			writeExceptionInLog(e);
		}
		_errorString = _errorString+e.getMessage();
		
	} finally {
		closeStatement(statement);
		statement = null;
		closeResult(result);
		result =null;		
	  }
	if(bLogEnabled ){
		exitFunction("populateRoleList");
	}
	return roleList;
}
	
	/** For authentication the user name must not be enclosed in double quotes,
	 *  since quoting is done by the connector itself */
	
	
	   @Override
	   public ResourceObject authenticate(String userName, String password) throws ConnectorException,
	   ObjectNotFoundException, 
	   SchemaNotDefinedException,
	   ExpiredPasswordException,
	   AuthenticationFailedException {
	     
		   if(bLogEnabled ){
			   enterFunction("authenticate");
		   }
		   Map<String,Object> obj = new HashMap<String, Object>();
		   String driverClass = null;
		   String url = null;
		   Connection conn = null;
		   boolean bGotConn = false;
		   	
		   try {  
			   // A name already wrapped in double quotes is rejected; that ConnectorException is
			   // caught by the generic catch below and surfaces as AuthenticationFailedException.
			   if ( userName.startsWith("\"") && userName.endsWith("\"")) 
			   { // Username is enclosed within a double quote
				   throw new ConnectorException("Username must not be enclosed within double quotes");
			   }
			   // A separate, non-pooled connection map is built from the driverClass and url
			   // attributes, not jdbcDriverClass or dbURL, with the caller's credentials.
			   Map<String,Object> connectionMap = new HashMap<String, Object>();
			   connectionMap.put("type", "oracle");
			   driverClass = getStringAttribute("driverClass");
			   url = getStringAttribute("url");
			   
			   if ( null!=driverClass ) {
				   connectionMap.put("driverClass", driverClass);
			   }
			   if ( null!=url ) {
				   connectionMap.put("url", url);
			   }
			   if ( null!=userName ) {
				   connectionMap.put("user", userName);
			   }
			   if ( null!=password ) {
				   connectionMap.put("password", password);
			   }
			   connectionMap.put("disablePooling", true);
			   try {
				   
				   conn = JdbcUtil.getConnection(connectionMap);	
				   bGotConn = true; 
					     
			   } catch ( GeneralException exc ) {
				   
				   // If the message contains ORA-01017 the login is tried again with user and
				   // password both wrapped in double quotes, so app_user and pw become "app_user"
				   // and "pw". ORA-28001 raises ExpiredPasswordException carrying the account
				   // fetched by getObject; any other error ends as AuthenticationFailedException
				   // through the generic catch.
				   if ( exc.getMessage().contains("ORA-01017")) {
					   conn = null;
				   }
				   else {
						if ( exc.getMessage().contains("ORA-28001")) { //if user password is expired then code returns ORA-28001
							throw new ExpiredPasswordException(userName, getObject("account", userName, null));
						}
						throw exc;
					}
			   }
			   if ( !bGotConn ) {
				   String tempUserNme = null;
				   String tempPassword = null;
				   if ( null!=userName ) {
					   tempUserNme = "\"" + userName + "\"" ;
					   connectionMap.put("user", tempUserNme ); 
				   }
				   
				   if ( null!=password ) {
					   tempPassword = "\"" + password + "\"";
					   connectionMap.put("password", tempPassword);
				   }
				   conn = JdbcUtil.getConnection(connectionMap);
			   }
			   if ( log.isDebugEnabled() ) {
				   log.debug("connection for user " + userName + "created successfully" );
			   }
			   // The connection only proves the credentials and is closed at once; setting it to
			   // null keeps the finally block from closing it again.
			   conn.close();
			   conn = null;
			   if ( log.isDebugEnabled() ) {
				   log.debug("Connection closed successfully");
			   }
		   } catch ( ExpiredPasswordException e ) {
			   throw e;
		   } catch ( SQLException e ) {
			   
			   if ( log.isDebugEnabled() ) {
				   log.debug("Exception occured.",e);
			   }
			   if ( e.getMessage().contains("ORA-28001")) { //if user password is expired then code returns ORA-28001
					throw new ExpiredPasswordException(userName, getObject("account", userName, null));
				}
			   throw new AuthenticationFailedException(e);	
		   } catch ( Exception e ) {
			   
			   if ( log.isDebugEnabled() ) {
				   log.debug("Exception occured.",e);
			   }
			   // Here ORA-28001 raises ExpiredPasswordException without the account object.
			   if ( e.getMessage().contains("ORA-28001")) { //if user password is expired then code returns ORA-28001
					throw new ExpiredPasswordException(userName);
				}
			   throw new AuthenticationFailedException(e);	
		   } finally {
			   
			   /** If connection is not closed close it */
			   try {
			   if ( conn != null ) {
				   conn.close();
			   	   if(log.isDebugEnabled()) {
			   		   log.debug("connection closed successfully");
			   	   }
			   }
			   } catch(SQLException e ) { 
				   if ( log.isDebugEnabled() ) {
					   log.debug("SQL Exception occured.",e);
				   }
			   }catch ( Exception e ) {
				   if ( log.isDebugEnabled() ) {
					   log.debug("Exception occured.",e);
				   }	
			   }
		   }
		
		// On success the returned object holds only USERNAME, transformed through the account
		// schema.
		obj.put(ATTR_USERNAME, userName);
		
		   Schema schema = getSchema("account");
		  
		  	if(bLogEnabled ){
				exitFunction("authenticate");
			}
		  return defaultTransformObject(schema, obj);
		  }
   
       /************************************************************************************************************************************************************************
		* Create Operation
		***********************************************************************************************************************************************************************/

		/** Function which is invoked when we create an account or group **/ 
		public void create(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException{
			if(bLogEnabled ){
				enterFunction("create");
			}
			String objectName= objectReq.getNativeIdentity();
			Schema schema = null;
			Connection connection = null;
			
			// The request must have an attribute request list, since listIterator is called on it
			// directly. Create runs through the same attribute handlers as modify with isAdd set,
			// and the connection is closed in every case.
			List<ProvisioningPlan.AttributeRequest> provisioning_list = objectReq.getAttributeRequests();
			ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list.listIterator();
			try {
				if (isAccount) {
					schema = getSchema("account");
					// get the connection
					connection = doConnection(schema);
					handleAttributeRequestAccount(connection,itrProvList,objectName,true);
					
				} else {
					schema = getSchema("group");
					// get the connection
					connection = doConnection(schema);
					handleAttributeRequestGroup(connection,itrProvList,objectName,true);
				}
			} catch (ConnectorException e) {
				throw e;			
			} finally {
				closeConnection(connection);
			}
			if(bLogEnabled ){
				exitFunction("create");
			}
		}

		/** Creates the role on server */
	public void createRole(Connection connection, Map<String, Object> roleDetailMap,ListIterator<ProvisioningPlan.AttributeRequest> itrProvList) throws ConnectorException, GeneralException {
		if(bLogEnabled ){
			enterFunction("createRole");
		}
		String roleName = null;
		PreparedStatement statement = null;
		StringBuilder query = new StringBuilder();
		String sql = null;
		String passwordValue = null;
		String auth_type = null;
			try {
				// AUTHENTICATION_TYPE is upper-cased; GLOBAL, EXTERNAL and PASSWORD add IDENTIFIED
				// GLOBALLY, EXTERNALLY or BY "<password>", and any other value, NONE included,
				// throws. PASSWORD with pw p"w for role G gives CREATE ROLE "G" IDENTIFIED BY
				// "p""w"; no type gives a plain CREATE ROLE "G".
				roleName = Util.getString(roleDetailMap, "roleName");
				passwordValue=Util.getString(roleDetailMap, "PASSWORD_VALUE"); // this is password to be set on the role
				if(Util.isNotNullOrEmpty(Util.getString(roleDetailMap, "AUTHENTICATION_TYPE"))) {
					auth_type=Util.getString(roleDetailMap, "AUTHENTICATION_TYPE").toUpperCase();
				}
				
				if (!Util.isNotNullOrEmpty(roleName))
		        {
		           if(bLogEnabled ){
		        	   log.debug("No role Name Provided");
		           }
		           throw new ConnectorException("No role Name Provided"); 
		        } 
				getSchema("group");
				query.append("CREATE ROLE \"");
				query.append(roleName);
				query.append("\"");	
				if(Util.isNotNullOrEmpty(auth_type)) {
					switch(auth_type) {
					
					case "GLOBAL": 
						query = query.append(" IDENTIFIED GLOBALLY ");	
					break;
								
					case "EXTERNAL":
						query = query.append(" IDENTIFIED EXTERNALLY ");	
					break;
						
					case "PASSWORD":
						if(!Util.isAnyNullOrEmpty(passwordValue)) {
							query = query.append(" IDENTIFIED BY \""+ ObjectWithDoubleQuotes(passwordValue) +"\"");	
							}else {
					           throw new ConnectorException("Password is required when AUTHENTICATION_TYPE is password");
							}
					break;
					default:
						if(Util.isNotNullOrEmpty(auth_type)) {
							// if non of the case matches 
			           throw new ConnectorException("Invalid AUTHENTICATION_TYPE value");
						}
					}
				}
				
				sql=query.toString();
				statement = getStatement(connection, sql);
				executeStatement(statement, false);
				
			}catch(Exception e) {
				// Every failure, ConnectorException included, is wrapped in a new
				// ConnectorException.
				if(bLogEnabled ){
				writeExceptionInLog(e);
				}
				throw new ConnectorException(e);
				
			}finally {
				closeStatement(statement);
			}
			if(bLogEnabled ){
				exitFunction("createRole");
			}
		}
	
	/**
	 * Method modifies roles as required
	 * 
	 * 
	 */
	public void modifyRole(Connection connection, Map<String, Object> roleDetailMap) throws ConnectorException, GeneralException 
	{
			if(bLogEnabled ){
				enterFunction("modifyRole");
			}
			String roleName = null;
			PreparedStatement statement = null;
			StringBuilder query = new StringBuilder();
			String sql = null;  
			String passwordValue = null;
			String auth_type = null;
				try {
					roleName = Util.getString(roleDetailMap, "roleName");
					passwordValue=Util.getString(roleDetailMap, "PASSWORD_VALUE"); // this is password to be set on the role
					if(Util.isNotNullOrEmpty(Util.getString(roleDetailMap, "AUTHENTICATION_TYPE"))) {
						auth_type=Util.getString(roleDetailMap, "AUTHENTICATION_TYPE").toUpperCase();
					}
					
					if (!Util.isNotNullOrEmpty(roleName))
			        {
			           if(bLogEnabled ){
			        	   log.debug("No role Name Provided");
			           }
			           throw new ConnectorException("No role Name Provided"); 
			        }
					
					getSchema("group");
					query.append("ALTER ROLE \"");
					query.append(roleName);
					query.append("\"");	
					// Like createRole but builds ALTER ROLE and also accepts NONE, which adds NOT
					// IDENTIFIED.
					if(Util.isNotNullOrEmpty(auth_type)) {
					switch(auth_type) {
					
					case "GLOBAL": 
						query = query.append(" IDENTIFIED GLOBALLY ");	
					break;
								
					case "EXTERNAL":
						query = query.append(" IDENTIFIED EXTERNALLY ");	
					break;
						
					case "NONE":
						query = query.append(" NOT IDENTIFIED ");	
					break;
						
					case "PASSWORD":
						if(!Util.isAnyNullOrEmpty(passwordValue)) {
							query = query.append(" IDENTIFIED BY \""+ ObjectWithDoubleQuotes(passwordValue) +"\"");	
							}else {
					           throw new ConnectorException("Password is required when AUTHENTICATION_TYPE is password");
							}
					break;
						
					default:
						// if non of the case matches 
			           throw new ConnectorException("Invalid AUTHENTICATION_TYPE value");
					}
					}
					
					sql=query.toString();
					statement = getStatement(connection, sql);
					executeStatement(statement, false);
					
				}catch (SQLException e){
					// SQLException is wrapped and ConnectorException rethrown; other exceptions
					// pass through unchanged.
					if(bLogEnabled ){
						writeExceptionInLog(e);
					}	
					throw new ConnectorException(e);
				} catch(ConnectorException e){
					if(bLogEnabled ){
						writeExceptionInLog(e);
					}
					throw e;
				}
				finally {
					closeStatement(statement);
				}
				if(bLogEnabled ){
					exitFunction("createRole");
				}
	
	}
	
	/** Creates user on server*/
	   public void createUser(Connection connection, Map<String, Object> userDetailMap,
			   List<String> groupList, List<String> sysPrivList) throws ConnectorException 
	   {
			   if(bLogEnabled ){
				   enterFunction("createUsser");
			   }
			   String userName = null;		
			   String password = null;
			   PreparedStatement statement = null;
			   String temp = null;
			   boolean external = false;
			   boolean global = false;
			   boolean authPass = false;
			   String globaluesrName = null;
			   String default_tableSpace = null;
			   String temp_tableSpace = null;
			   String profile = null;
			   boolean password_expire = false;
			   String quota_sizeDefTableSpace = null;
			   String quota_sizeTempTableSpace = null;
			   String authType = null;
			   boolean userCreated = false;
			   String sqlQuery = null;
			   String external_name = null;
			   
			   try {
				   
				   // Reads the map built by handleAttributeRequestAccount; empty strings count as
				   // absent, and tablespace and profile names are wrapped in double quotes here.
				   temp = (String) userDetailMap.get("userName");
				   if (!Util.isNullOrEmpty(temp)) {
					   userName = temp;
				   }
				   temp = (String) userDetailMap.get("password");
				   if (!Util.isNullOrEmpty(temp)) {
					   password = temp;
				   }
				   	
				   if (null!=userDetailMap.get("external")) {
					   external = (Boolean) userDetailMap.get("external");
				   }
				   if (null!=userDetailMap.get("global")) {
					   global = (Boolean) userDetailMap.get("global");
				   }
				   temp = (String) userDetailMap.get("globaluesrName");
				   if (!Util.isNullOrEmpty(temp)) {
					   globaluesrName = temp;
				   }
				   
				   temp = (String) userDetailMap.get("default_tableSpace");
				   if (!Util.isNullOrEmpty(temp)) {
					   default_tableSpace = temp;
					   default_tableSpace = "\"" + default_tableSpace + "\"";
				   }
				   temp = (String) userDetailMap.get("temp_tableSpace");
				   if (!Util.isNullOrEmpty(temp)) {
					   temp_tableSpace = temp;
					   temp_tableSpace = "\"" + temp_tableSpace + "\"";
				   }
				   temp = (String) userDetailMap.get("profile");
				   if (!Util.isNullOrEmpty(temp)) {
					   profile = temp;
					   profile = "\"" + profile + "\"";
				   }
				   temp = (String) userDetailMap.get("quota_sizeDefTableSpace");
				   if (!Util.isNullOrEmpty(temp)) {
					   quota_sizeDefTableSpace = temp;
				   }
				   temp = (String) userDetailMap.get("quota_sizeTempTableSpace");
				   if (!Util.isNullOrEmpty(temp)) {
					   quota_sizeTempTableSpace = temp;
				   }
				   if (null!=userDetailMap.get("password_expire")) {
					   password_expire = (Boolean) userDetailMap.get("password_expire");
				   }
				   
				   if (null!=userDetailMap.get("authPass")) {
					   authPass = (Boolean) userDetailMap.get("authPass");
				   }
				   
				   if (null!=userDetailMap.get("authType")) {
					   authType = (String) userDetailMap.get("authType");
				   }
				   
				   temp = (String) userDetailMap.get(EXTERNAL_NAME);
				   if (!Util.isNullOrEmpty(temp)) {
					   external_name = temp;
				   }
				   
				   boolean done = false;
				   StringBuffer query = new StringBuffer();
				   // authType must be PASSWORD, GLOBAL or EXTERNAL in any case; the map from
				   // handleAttributeRequestAccount always carries one.
				   if(!(authType.equalsIgnoreCase(PASSWORD)  || authType.equalsIgnoreCase(GLOBAL)  || authType.equalsIgnoreCase(EXTERNAL) )){
					   throw new ConnectorException("Wrong Authentication Type provided for creation of the account");
				   }
				   // User U, password pw, default tablespace USERS with quota 10M and expiry give,
				   // spacing aside, CREATE USER "U" IDENTIFIED BY "pw" DEFAULT TABLESPACE "USERS"
				   // QUOTA 10M ON "USERS" PASSWORD EXPIRE. External and global names follow AS in
				   // single quotes, a QUOTA needs a default tablespace, and PASSWORD without a
				   // password value adds no IDENTIFIED clause.
				   if (userName != null) 
				   {
					   query.append("CREATE USER \"" + userName + "\"");
						   
					   if (external) {
					   		query =query.append(" IDENTIFIED EXTERNALLY ");
						   if (!Util.isNullOrEmpty(external_name)) {
							   query = query.append("AS '" + external_name + "'");
						   }
					   }
					   if (global) {
						   query =query.append(" IDENTIFIED GLOBALLY ");
						   if (null!=globaluesrName) {
							   query.append("AS '" + globaluesrName + "'");
						   }
					   }
					   /**
					    * Check if authPassword is true which is set indicating that the authication type is password 
					    * And append the query according the same. 
					    **/
					   
					   if (authPass && Util.isNotNullOrEmpty(password)) {
						   query.append(" IDENTIFIED BY \"" + ObjectWithDoubleQuotes(password) + "\"");
					   }
					   
					   if (null!=default_tableSpace) {
						   query.append(" DEFAULT TABLESPACE  " + default_tableSpace + " ");
					   }
					   if (null!=quota_sizeDefTableSpace && null!=default_tableSpace) {
						   query.append(" QUOTA  " + quota_sizeDefTableSpace + " ON  " + default_tableSpace + " ");
					   }
					   if (null!=temp_tableSpace) {
						   query.append(" TEMPORARY TABLESPACE " + temp_tableSpace + " ");
					   }
					   if(null!=profile) {
						   query.append(" PROFILE " + profile + " ");
					   }
					   if (password_expire) {
						   query.append(" PASSWORD EXPIRE ");
					   }
					   
					   sqlQuery = query.toString();
					   if ( null!=password ) {
						   String mod = sqlQuery.replace(ObjectWithDoubleQuotes(password), "********");
						   if ( bLogEnabled || log.isDebugEnabled() ) {
							   log.debug("The query is  " + mod);
						   }
					   }
					   else {
						   if ( log.isDebugEnabled() ){
							   log.debug("Procedure is " + sqlQuery);
						   }
					   }
					   // The user exists once this statement succeeds, which userCreated records;
					   // the grants made afterwards include CREATE SESSION for every new user.
					   connection.setAutoCommit(true);
					   statement = getStatement(connection,sqlQuery);
					   executeStatement(statement, false);
					   userCreated =true;
					   closeStatement(statement);
				   }
				   
				   /**
				    * Call the method to grant system privileges
				    * 
				    */
				   processEntitlementCreateUser(connection,sysPrivList,groupList,userName);
			   } catch(ConnectorException e){
				   if(bLogEnabled) {
						writeExceptionInLog(e);
				   }
				   // A ConnectorException after the user exists becomes
				   // InsufficientPermissionException, separating a failed grant on a created
				   // account from a failed creation; before that point the original exception is
				   // rethrown.
				   if (userCreated) {
					   throw new InsufficientPermissionException(new Message("con_create_oracle_invalidconfig_exception_role_assignment_error", 
									 _currOpType).toString(),
										"con_create_oracle_invalidconfig_exception_role_assignment_error_suggestion", e);
				   }
				   else {
					   throw e;
				   }
			   }catch(Exception e) {
				   if(bLogEnabled) {
					   writeExceptionInLog(e);
				   }
				   throw new ConnectorException(e);
			   }finally {
				   closeStatement(statement);
			   }
			   if(bLogEnabled ){
				   exitFunction("createUser");
			   }
		}

		/**
		 * This methods helps to grant system previleges and roles during creating the user
		 * 
		 * 
		 */
		public void processEntitlementCreateUser(Connection connection,List<String> sysPrivList,List<String> groupList,String userName) throws ConnectorException {
			
			if(bLogEnabled ){
				enterFunction("processEntitlementCreateUser");
			}

			String entitlementsToAdd = null;
			String adminPrevilegesToAdd = null;
			String entitlementsToAddWithAdminOption = null;
			String sysprivToadd = null;
			String rolesToAdd = null;
			try {
				// The list from handleAttributeRequestAccount is never null there, so CREATE
				// SESSION is always included: it is prepended unless the no-admin-option names
				// already contain that text. With no privileges and roles [R1] the grant reads
				// CREATE SESSION,"R1".
				if (null!=sysPrivList) {
					// removes SYSDBA and SYSOPER from sysPrivList
					adminPrevilegesToAdd = addAdminPrivsNoAdminOptin(sysPrivList);
					
					entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,sysPrivList,userName);
					sysprivToadd = addSysPrivsNoAdminOptin(connection,sysPrivList,userName);
					if (null==entitlementsToAdd && null!=sysprivToadd) {
						entitlementsToAdd = sysprivToadd;
					}
					if (null!=entitlementsToAdd) {
						if (entitlementsToAdd.indexOf("CREATE SESSION")==-1) {
							entitlementsToAdd="CREATE SESSION,"+entitlementsToAdd;
						}
					}else {
						entitlementsToAdd="CREATE SESSION";
					}
				}
				
				// Roles are added without an existence check and share the plain GRANT with the
				// privileges.
				if (null!=groupList) {
					rolesToAdd = addRoles(connection,groupList,userName);
					
					if (null!=rolesToAdd) {
						entitlementsToAdd = entitlementsToAdd+","+rolesToAdd;
					}
				}
				// Order: plain GRANT, then WITH ADMIN OPTION, then SYSDBA or SYSOPER in a separate
				// GRANT.
				if (null!=entitlementsToAdd) {
					addEntitlementsWithoutAdminOption(connection,entitlementsToAdd,userName);
				}
				if (null!=entitlementsToAddWithAdminOption) {
					addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,userName);
				}
				if (null!=adminPrevilegesToAdd) {
					addEntitlementsWithoutAdminOption(connection, adminPrevilegesToAdd, userName);
				}
				
			}catch(Exception e) {
				if(bLogEnabled ){
					writeExceptionInLog(e);
				}	
				throw new ConnectorException(e);
			}
		}

		/**
		 * This method moves the admin privileges SYSDBA and SYSOPER out of the list
		 * and returns them as a comma separated string
		 * 
		 */
	private String addAdminPrivsNoAdminOptin(List<String> sysPrivList) {
		
			// Mutates the caller's list in place: bare SYSDBA and SYSOPER entries, in any case,
			// are removed and returned comma-joined, and the other entries keep their order.
			// ["SYSOPER", "X (ADMIN_OPTION ='NO')", "SYSDBA"] returns "SYSOPER,SYSDBA" and leaves
			// ["X (ADMIN_OPTION ='NO')"]; with none present it returns null.
			String sysPrivName = null;
			
			String finalAdminPriv = null;
			List<String> adminList = new ArrayList<String>();
			adminList.addAll(sysPrivList);  
			Iterator<String> iter = sysPrivList.iterator();
			int i = 0;
			while(iter.hasNext() && i < sysPrivList.size()) 
			{
				sysPrivName = sysPrivList.get(i);
				if (sysPrivName.equalsIgnoreCase(SYSDBA) || sysPrivName.equalsIgnoreCase(SYSOPER)) {
					adminList.remove(sysPrivName);
					if (null==finalAdminPriv) {
						finalAdminPriv = sysPrivName;
					}
					else {
						finalAdminPriv = finalAdminPriv+","+sysPrivName;
					}
				}
				i++;
			} 
			// The list is refilled rather than replaced, so callers holding it see the change.
			sysPrivList.clear();
			sysPrivList.addAll(adminList);
			return finalAdminPriv;
	}
	
	/**
	 * Walks the rows of one page and, when they run out, re-runs the same query from the last name
	 * seen, fetching pages on demand over one connection. hasNext does the work: it advances the
	 * cursor and builds the object next returns, so each next must follow exactly one hasNext. It
	 * owns the statement, result set and connection handed over by iterateObjects.
	 */
	protected class OracleObjectIterator extends JDBCObjectIterator {
			
			/** Configuration attribute */
			Map<String,Object> _ops;
			
			/** The next object to return. */
			protected ResourceObject _next;
			/** The results of the iteration. */
			protected ResultSet _result;			
			/** The schema of the iterated objects. */
			protected Schema _schema;
			
			/** The connection to the database. */
			protected Connection _connection;
			/** Filter for use in iterating objects. */
			protected Filter _filter;
			/** Object operation type */
			protected String _objectType;
			/** Sql query for iterating objects. */
			protected String _iterateQuery;
			
			/**
			 * Row limit reapplied to each new page.
			 */
			protected int _pageSize;
			/** The statement of the iteration. */
			protected Statement _statement;
			
			protected boolean _firstIteration;
			
			protected Iterator<?> _iterator;
			

			/**
			 * Constructor specifying the result set to iterate over.
			 */
			public OracleObjectIterator(Schema schema, Statement statement, 
					ResultSet result, Connection con,
					Map<String,Object> options, Filter filter,String objectType, String sqlQuery, int pageSize) {
				
				super(schema, statement, result, con);
				_firstIteration = true;
				_ops = options;
				_result = result;
				_statement = statement;
				_schema = schema;
				_connection = con;
				_filter = filter;
				_objectType = objectType;
				_iterateQuery = sqlQuery;
				_pageSize = pageSize;
				
			}
			
		
			/**
			 * Builds the next object from the current row and remembers its name for paging
			 * 
			 */
			public void populateResourceObject() {
				
				// The paging key is saved before the object is built, so a row that builds to null
				// still moves the next page past it.
				String tempObjectName = null;
				try {
				
				if (_schema.getObjectType().equals("account")) 
				{	
					tempObjectName = _result.getString(ATTR_USERNAME);
				}else if (_schema.getObjectType().equals("group")){
					
					tempObjectName = _result.getString(ATTR_ROLE);
				}
				if (null!=tempObjectName) {
					// _finalObjectName belongs to the enclosing connector and is the value
					// iterateObjects and IterateNextPage bind.
					_finalObjectName= tempObjectName;
				}
				_next = buildObject(_connection, getSchema(), _result, _ops);
			 }catch(Exception e) {
				if ( log.isDebugEnabled() ) {
					log.debug("Exception : ",e);
				}
				// Failures become RuntimeException because Iterator methods cannot throw checked
				// exceptions.
				throw new RuntimeException(e);
			 }
			}
	
			/**
			 * @see java.util.Iterator#hasNext()
			 */
			@Override
			public boolean hasNext() 
			{
				boolean isIteratorNull = false;
				
				// Clears the identity that buildObject put into the logging context for the
				// previous object.
				LoggerUtil.unsetNativeIdentity();
				try {
					if (_result.next()) 
					{
						populateResourceObject();
					} else {
						
						// fetch the next page starting after the last object name
						IterateNextPage(_filter, _ops, _objectType);
						// With page size 1000 and 2500 users the pages hold 1000, 1000 and 500
						// rows; after the last one the query from the final name returns nothing,
						// _no_rows_now is set and hasNext returns false. The flag is only
						// consulted after a page swap.
						if ( _result.next()) 
						{
							populateResourceObject();
						}
						if (_no_rows_now) {
							isIteratorNull = true;
					}
				} 
				}catch(Exception e){
					if(bLogEnabled) { 
						log.debug("exception "+e);
					}
					// Any failure, including one from building the object, surfaces as
					// RuntimeException.
					throw new RuntimeException(e);
				}
				if(bLogEnabled) { 
					log.debug("isIteratorNull is "+isIteratorNull);
				}
				return !isIteratorNull;
			}
			
			@Override
			public ResourceObject next() {
				
				// Returns the object hasNext built without advancing, so two calls give the same
				// object. A null here means the current row built no object, and a
				// NoSuchElementException with a text built from message keys is thrown.
				if (_next != null)
			    {
			        return _next;
			    }
			    else
			    {
			    	throw new NoSuchElementException(
	                           new Message(Message.Type.Info,
	                                       "ora_msg_with_suggestion",
	                                       InsufficientPermissionException.class.getSimpleName(),
	                                       new Message(Message.Type.Info,"con_aggregate_oracle_insufficientPermission_exception_01045_suggestion").toString(),
	                                       new Message(Message.Type.Info,"con_aggregate_oracle_insufficientPermission_exception_01045_error", get_currOpType(),null).toString()
	                                       )
	                                .toString());
			    }
				
			}
			
			/** Function responsible for closing any open cursors 
			 * 
			 **/
			
			public void closeOpenCursors() {
				
				try {
					// The statement is closed before its result set; by JDBC rules closing a
					// statement also closes its result set. Errors are only logged.
					if (null!=_statement) {
						_statement.close();
						_statement=null;
					}
					if (null!=_result) {
						_result.close();
						_result=null;
					}
				} catch(Exception e) {
					if ( log.isDebugEnabled() ) {
						log.debug("Exception : ",e);
					}
				}
			}
			
			/**
			 * Closes cursors, clears the shared custom attribute list, then closes the connection.
			 * customMetaDataVisted stays set, so later reads on this instance do not reload the
			 * list.
			 */
			@Override
			public void close() {
				closeOpenCursors();
				if(null!=iiqCustomAttributeList){
					iiqCustomAttributeList.clear();
					iiqCustomAttributeList = null; 
				}
				closeConnection(_connection);
			}

			/**
			 * Replaces the current page: old cursors are closed, the stored query is prepared
			 * again on the same connection with the same row limit, the last name is bound when
			 * there is no filter, and _no_rows_now is recomputed as in iterateObjects. Failures
			 * become GeneralException.
			 */
			public void IterateNextPage(Filter filter, Map<String,Object> options, String objectType) throws GeneralException {
				
				PreparedStatement statement = null;
				try{
					closeOpenCursors();
					statement = getStatement(_connection, _iterateQuery);
					_statement = statement;
					statement.setMaxRows(_pageSize);
						
					if ( null == filter ) {
						statement.setString(1, _finalObjectName);
					}
						
					_result = executeStatement(statement, true);
					int resultType = _result.getType();
					
					if(resultType==ResultSet.TYPE_FORWARD_ONLY){
						_no_rows_now = !_result.isBeforeFirst();
					}else if(resultType==ResultSet.TYPE_SCROLL_INSENSITIVE){
						_result.last();
						int count = _result.getRow();
						_result.beforeFirst();
						if ( count <= 0 ) {
							_no_rows_now = true;
					}
				}
			}catch(Exception e){
				
				throw new GeneralException(e);
				}
			}
		}
	
	   /**
	    * Checked exception that buildObject throws, and catches itself, for a row with no identity
	    * value during iteration.
	    */
	   public class customOracleException extends Exception {
		    private static final long serialVersionUID = 1L;
		    public customOracleException(String message) {
		      super(message);
		    }
	  }
	
}
