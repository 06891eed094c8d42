/*
 * Reads users, catalog roles and repository roles from a SAP HANA database over JDBC, and
 * provisions user accounts, their passwords and their role and privilege grants. Reads go through
 * iterateObjects or getObject. Both build one aggregate query from the schema, prepare it and the
 * role and privilege lookups into instance fields, and turn each row into a ResourceObject in
 * buildObject. SAPHANAIterator pages through the rows by identity column. provision sends each
 * request to handleObjectRequest, which opens a connection, loads the current user and dispatches
 * to create, enable, disable, unlock, modify or delete. Prepared statements, paging counters, the
 * current object type, the loaded user and the pending entitlement list are instance fields that
 * these methods share.
 */
package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * This class is used for provisioning in SAP HANA DB.
 * read/write connector.
 */
public class SAPHANAConnector extends JDBCConnector {

	/** the logger. **/
	private static Log log = LogFactory.getLog(SAPHANAConnector.class);

	/** Application configuration attributes.  */
	private static final String ATTR_USER = "user";
	private static final String ATTR_URL = "url";
	private static final String ATTR_DRIVER = "driverClass";
	private static final String ATTR_DEPRECATED_GROUP_OBJECT = "group";
	
	/** Identifier of the last object fetched, used for paging */
	private int _lastEntityName;
	private JDBCConnector.JDBCObjectIterator iterator = null;
	/**
	 * Error code searched for, wrapped in square brackets, inside connection error messages;
	 * testConfiguration and getConnection turn a match into AuthenticationFailedException.
	 */
	public static final String INVALID_USERNAME_OR_PASSWORD = "10";
	/**
	 * Maximum rows per aggregation page, applied to the statement with setMaxRows. iterateObjects
	 * replaces it with chunkToFetch when that is above zero; otherwise the value from earlier
	 * calls, 1000 at first, stays in force.
	 */
	private int _pageSize = 1000;
	/**
	 * The main query built by iterateObjectsSQL. In aggregation its single parameter is the last
	 * identity seen, and in getObject it is the requested identity. The same statement is
	 * re-executed for every page and is closed by the iterator or by getObjectInternal.
	 */
	private PreparedStatement _aggregatePreparedStatement = null;
	/**
	 * Looks up roles granted to a grantee name and serves accounts and repository roles. The two
	 * schema variants below are prepared only for catalog role objects whose table has a
	 * ROLE_SCHEMA_NAME column.
	 */
	private PreparedStatement _rolePreparedStatement = null;
	private PreparedStatement _rolePreparedStatementWithoutSchema = null;
	private PreparedStatement _rolePreparedStatementWithSchema = null;
	/**
	 * Looks up system and application privileges granted to a grantee name; addPrivileges runs it
	 * once per built object.
	 */
	private PreparedStatement _privilegePreparedStatement = null;
	/**
	 * Rows read from the current page. SAPHANAIterator compares it with _pageSize: a full page
	 * means another page may follow, and a short one ends the iteration.
	 */
	private int currentCount = 0;
	/**
	 * Running count of objects built, used in debug logging.
	 */
	private int objectCount = 0;
	private static final String DELIMITER = ".";
	/**
	 * Password lock time from the policy, in seconds once getPasswordPolicyDetails has multiplied
	 * the minutes by 60, or -1 when no time limit applies; it is written into the account query as
	 * a literal.
	 */
	private int _pwdLockTimeVal = -1;
	private static final int DEFAULT_VALUE = -1;
	/**
	 * Invalid connect attempt limit from the policy, kept as text because it is concatenated
	 * straight into the USER_STATUS expression of the account query; "0" applies until the policy
	 * has been read.
	 */
	private String _maxConnectAttempts = "0";
	private String _forcePwdChangeServerPolicy = "true";
	/**
	 * Cache of m_password_policy rows, PROPERTY to VALUE; once it holds any entry, this instance
	 * does not query the policy again.
	 */
	private Map<String, String> _pwdPolicydetailsMap;
	/**
	 * Entitlement changes parsed from the current request by handleAttributeRequestAccount.
	 * processEntitlements takes out the Add and Remove entries it handles, and
	 * prepareMapsToSetEntitlements consumes the remaining Set entries.
	 */
	private List<SAPHANAGroup> _listOfHANAGroups;
	/**
	 * The user as read before a non-create request, or null during a create.
	 * handleAttributeRequestAccount uses null to choose creation over update, and provision clears
	 * it when done.
	 */
	private ResourceObject _currentResourceObject;
	// Other class level variables
	private static final String ATTR_USERNAME = "USER_NAME";
	private static final String ATTR_ROLE_NAME = "ROLE_NAME";
	private static final String ATTR_PASSWORD = "Password";
	private static final String ATTR_IS_RESTRICTED = "IS_RESTRICTED";
	private static final String ATTR_PWD_MODE = "PasswordMode";
	private static final String ATTR_ROLE_SCHEMA_NAME = "ROLE_SCHEMA_NAME";
	private static final String ATTR_ROLEID = "ROLE_ID";
	public static final String SCHEMA_OBJ_TYPE_GRP = "group";
	public static final String CONFIG_ADDITIONAL_ATTRIBUTES = "fetchAdditionalAttributes";
	public static final String ATTR_CATALOG_ROLES = "CATALOG_ROLES";
	public static final String ATTR_FORCE_PWD_CHG_ON_NEXT_LOGON = "FORCE_PWD_CHG_ON_NEXT_LOGON";
	public static final String ATTR_REPOSITORY_ROLES = "REPOSITORY_ROLES";
	public static final String ATTR_GRANTED_ROLES = "GRANTED_ROLES";
	private static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
	private static final String IS_PASSWORD_ENABLED = "IS_PASSWORD_ENABLED";
	private static final String IS_KERBEROS_ENABLED = "IS_KERBEROS_ENABLED";
	private static final String IS_SAML_ENABLED = "IS_SAML_ENABLED";
	private static final String IS_X509_ENABLED = "IS_X509_ENABLED";
	private static final String IS_SAP_LOGON_TICKET_ENABLED = "IS_SAP_LOGON_TICKET_ENABLED";
	private static final String IS_SAP_ASSERTION_TICKET_ENABLED = "IS_SAP_ASSERTION_TICKET_ENABLED";
	private static final String PASSWORD_CHANGE_NEEDED = "PASSWORD_CHANGE_NEEDED";
	public static final String OBJECT_TYPE = "OBJECT_TYPE";
	public static final String PRIVILEGE = "PRIVILEGE";
	public static final String APPLICATION_PRIVILEGE = "APPLICATIONPRIVILEGE";
	public static final String SYSTEM_PRIVILEGE = "SYSTEMPRIVILEGE";
	public static final String VALID_FROM = "VALID_FROM";
	public static final String VALID_UNTIL = "VALID_UNTIL";
	public static final String SYS_REPO_USER = "_SYS_REPO";
	public static final String CREATOR = "CREATOR";
	public static final String PROPERTY = "PROPERTY";
	/**
	 * Property names read from the PROPERTY column of m_password_policy; PROPERTY_VALUE names the
	 * value column.
	 */
	public static final String PWD_LOCK_TIME = "password_lock_time";
	public static final String MAX_INVALID_ATTEMPTS = "maximum_invalid_connect_attempts";
	public static final String PROPERTY_VALUE = "VALUE";
	public static final String FORCE_PWD_CHANGE = "force_first_password_change";
	public static final String GRANT_REPOSITORY_ROLE_PROC = "_SYS_REPO.GRANT_ACTIVATED_ROLE";
	public static final String REVOKE_REPOSITORY_ROLE_PROC = "_SYS_REPO.REVOKE_ACTIVATED_ROLE";
	public static final String GRANT_APPLICATION_PRIV_PROC = "_SYS_REPO.GRANT_APPLICATION_PRIVILEGE";
	public static final String REVOKE_APPLICATION_PRIV_PROC = "_SYS_REPO.REVOKE_APPLICATION_PRIVILEGE";
	private static final String USER_STATUS = "USER_STATUS";
	/**
	 * Fragments searched for in connection errors; testConfiguration puts a hint in front of any
	 * error that contains one of them.
	 */
	private static final String SSL_URL_ERROR_MESSAGE = "[4321]: only secure connections are allowed";
	private static final String SSL_CERT_ERROR_MESSAGE = "PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target";	
	/**
	 * State map handed to buildMap for each row. A fresh map is made at the start of every
	 * aggregation and every getObjectInternal call, so rule state lasts for one read operation.
	 */
	private Map<String, Object> _ruleState;
	private String _applicationName;
	/**
	 * Used both as select-list expressions, which replace VALID_FROM and VALID_UNTIL in
	 * buildColumnNames, and as the column names buildObject reads back, so the two uses must keep
	 * identical text.
	 */
	public static final String START_DATE_WITHOUT_TIMESTAMP = "to_date(VALID_FROM)";
	public static final String END_DATE_WITHOUT_TIMESTAMP = "to_date(VALID_UNTIL)";
	// Constants for Authentication Type
	private static final String PASSWORD = "Password";
	private static final String KERBEROS = "Kerberos";
	private static final String SAML = "SAML";
	private static final String X509 = "X509";
	private static final String SAP_LOGON_TICKET = "SAP Logon Ticket";
	private static final String SAP_ASSERTION_TICKET = "SAP Assertion Ticket";
	/**
	 * Configuration flags for delete. endDateOnDelete chooses end-dating over DROP USER, and
	 * useRestrictOnDrop keeps CASCADE off the drop; both count as true when unset.
	 */
	private static final String END_DATE_USER = "endDateOnDelete";
	private static final String USE_RESTRICT_ON_DROP = "useRestrictOnDrop";
	/**
	 * Seconds added to the database's current timestamp when delete end-dates a user.
	 */
	private static final String DELAY_FOR_TIMESTAMP = "30";

	/** Enumeration used for distinguishing different object types **/
	enum ObjectType {
		UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE
	}

	/**
	 * The four entitlement attribute names. Their toString values are compared with attribute
	 * request names and used to sort requests into roles and privileges.
	 */
	enum SAPHANAGroupType {
		CATALOG_ROLES, REPOSITORY_ROLES, SYSTEM_PRIVILEGES, APPLICATION_PRIVILEGES
	}

	/**
	 * INITIAL stands for a YES force-password-change flag and PERMANENT for a NO. createUser adds
	 * NO FORCE_FIRST_PASSWORD_CHANGE for PERMANENT, and runs FORCE PASSWORD CHANGE after creation
	 * for INITIAL.
	 */
	enum PasswordMode {
		INITIAL, PERMANENT
	}

	/**
	 * Type of object the current operation reads. It steers buildColumnNames,
	 * getResultSetMetaData, initializePreparedStatements, buildObject and addObjectRoles, so it
	 * must be set before initializePreparedStatements runs.
	 */
	private ObjectType _currObjType = ObjectType.UNKNOWN;
	// local cache of standard columns (required for attr mapping)
	private List<String> _finalColumnNames;
	private static final String ATTR_SYSTEM_PRIVILEGES = "SYSTEM_PRIVILEGES";
	private static final String ATTR_APPLICATION_PRIVILEGES = "APPLICATION_PRIVILEGES";
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	/**
	 * Counts active users whose start date has been reached; executeCountQuery logs the number.
	 */
	private static final String ACCOUNT_COUNT_QUERY = "select count(*) as rowcount from users where user_deactivated='FALSE' and valid_from <= current_date ";
	/**
	 * Returns no rows because 1<>1 is false; it runs only so the column labels of the users table
	 * can be read. ROLE_DATA_QUERY does the same for roles.
	 */
	private static final String USER_QUERY = "select * from users where 1<>1";
	/**
	 * Picks the newest user with the given name by create_time, so createUser gets the ID of the
	 * user it has just created.
	 */
	private static final String USER_ID_QUERY = "select user_id from users where user_name = ? order by create_time desc ";
	private static final String ROLE_DATA_QUERY = "select * from roles where 1<>1";
	/**
	 * Roles granted to a grantee name. addObjectRoles uses CREATOR to tell repository roles,
	 * created by _SYS_REPO, from catalog roles.
	 */
	private static final String ROLE_QUERY = "select ROLE_ID, CREATOR, ROLE_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ?)";
	/**
	 * Variants for catalog role objects. The grantee is matched together with its schema, or must
	 * have no schema, so roles with the same name in different schemas get separate grant lists.
	 */
	private static final String CATALOG_ROLE_QUERY_WITH_SCHEMA = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME = ?)";
	private static final String CATALOG_ROLE_QUERY_WITHOUT_SCHEMA = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME IS NULL)";
	private static final String PASSWD_POLICY_QUERY = "select property, value from m_password_policy";
	/**
	 * Returns only application and system privileges; addPrivileges sorts them into two lists by
	 * OBJECT_TYPE.
	 */
	private static final String PRIVILEGE_QUERY = "select OBJECT_TYPE, PRIVILEGE from SYS.GRANTED_PRIVILEGES  where GRANTEE = ? and (OBJECT_TYPE ='APPLICATIONPRIVILEGE' or OBJECT_TYPE ='SYSTEMPRIVILEGE')";

	/**
	 * Creates the connector for the given application.
	 * 
	 * @param application
	 */
	public SAPHANAConnector(Application application) {
		super(application);
		// The application name is read once and used in every log and error message.
		_applicationName = this.getApplication().getName();
	}

	/* (non-Javadoc)
	 * @see branobex.connector.AbstractConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Offers the connection user, the secret password, the JDBC URL template, the driver
		// class, and the optional page size, whose default is the current _pageSize.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition(ATTR_USER, "string", "Connection User", true, ""));
		config.add(new AttributeDefinition("password", "secret", "Password"));
		config.add(new AttributeDefinition(ATTR_URL, "string", "url to the database.", true, "jdbc:sap://<HOST>:<PORT>/?databaseName=<dbName>"));
		config.add(new AttributeDefinition(ATTR_DRIVER, "string", "JDBC Driver Class", true, "com.sap.db.jdbc.Driver"));
		config.add(new AttributeDefinition(CHUNK_SIZE_TO_FETCH, "int", "attribute which is used for getting n number of data in one chunk while iteration", false, _pageSize));	
		return config;
	}

	/**
	 * Checks the configuration by opening one connection and closing it again; nothing is queried.
	 * Failures are logged and turned into the exceptions below.
	 */
	@Override
	public void testConfiguration() throws ConnectorException {
		Connection connection = null;
		Map<String, Object> connectionMap = new HashMap<>();
		try {
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
		} catch (ConnectorException e) {
			String errorMsg = e.getMessage();
			if (log.isErrorEnabled()) {
				log.error("Exception in testConnection for application : " + _applicationName + " exception is " + e);
			}
			// Messages containing the bracketed INVALID_USERNAME_OR_PASSWORD code become
			// AuthenticationFailedException. The two SSL messages get a hint prepended. Anything
			// else is rethrown unchanged.
			if (errorMsg.contains("[" + INVALID_USERNAME_OR_PASSWORD + "]")) {
				throw new AuthenticationFailedException(errorMsg);
			} else {
				StringBuilder customErrorMessage = new StringBuilder();
				// The hint is followed directly by the exception's message, with no separator.
				// Exceptions thrown from this catch block skip the catch (Exception) block below
				// and reach the caller after finally has run.
				if (errorMsg.contains(SSL_URL_ERROR_MESSAGE)) {
					customErrorMessage
							.append("Please add the parameter \"encrpyt=true\" while connecting to the SSL enabled HANA database.");
					customErrorMessage.append(errorMsg);
					throw new ConnectorException(customErrorMessage
							.toString(), e);
				} else {
					if (errorMsg.contains(SSL_CERT_ERROR_MESSAGE)) {
						customErrorMessage
								.append("Valid certificate is not present to make connection to SSL enabled HANA database.");
						customErrorMessage.append(errorMsg);
						throw new ConnectorException(customErrorMessage
								.toString(), e);
					} else {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			// Reached only by failures that are not ConnectorException; they are wrapped and keep
			// their message.
			if (log.isErrorEnabled()) {
				log.error("Exception in testConnection for application : " + _applicationName + " exception is " + e);
			}
			throw new ConnectorException(e.getMessage(), e);
		} finally {
			/************** Close the connection **************/
			closeConnection(connection);
		}
	}

	/**
	 * Get and validate the connection configuration attributes.
	 * @throws ConnectorException
	 */
	protected Map<String, Object> validateConfigParameters() throws ConnectorException {
		// The returned map has the keys url, user, password and driverClass, and goes on to
		// getConnection. A missing value ends in a ConnectorException that names it, and any other
		// failure is wrapped with its message.
		HashMap<String, Object> connectionMap = new HashMap<>();
		try {
			// validate User Name
			String user = getStringAttribute(ATTR_USER);
			if (Util.isNullOrEmpty(user)) {
				throw new ConnectorException("User Name is required and can not be null");
			}
			// validate password
			String password = getEncryptedSchemaConfig(getSchema("account"), "password");
			// The password is read through getEncryptedSchemaConfig from the account schema, not
			// through getStringAttribute like the other values.
			if (Util.isNullOrEmpty(password)) {
				throw new ConnectorException("Password is required and can not be null");
			}
			// validate database URL
			String url = getStringAttribute("dbURL");
			// dbURL wins when set and url is the fallback; jdbcDriverClass and driverClass below
			// follow the same order.
			if (Util.isNullOrEmpty(url)) {
				url = getStringAttribute(ATTR_URL);
			}
			if (Util.isNullOrEmpty(url)) {
				throw new ConnectorException("Database URL is required and can not be null");
			}
			// validate the Driver
			String driverClass = getStringAttribute("jdbcDriverClass");
			if (Util.isNullOrEmpty(driverClass)) {
				driverClass = getStringAttribute(ATTR_DRIVER);
			}
			if (Util.isNullOrEmpty(driverClass)) {
				throw new ConnectorException("Driver Class is required and can not be null");
			}
			connectionMap.put(ATTR_URL, url);
			connectionMap.put(ATTR_USER, user);
			connectionMap.put("password", password);
			connectionMap.put("driverClass", driverClass);
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in validateConfigParameters for application : " + _applicationName + " exception is " + e);
			}
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in validateConfigParameters for application : " + _applicationName + " exception is " + e);
			}
			String errorMsg = e.getMessage();
			throw new ConnectorException(errorMsg, e);
		}
		return connectionMap;
	}

	/**
	 * Returns a connection object after validation of connection
	 * parameters
	 * @param connectionMap
	 * @throws ConnectorException, GeneralException
	 * @return connection
	 */
	protected Connection getConnection(Map<String, Object> connectionMap) throws ConnectorException, GeneralException {
		// Shortcut that passes no schema; the two-argument version does not read its schema
		// argument.
		Connection connection = null;
		connection = getConnection(null, connectionMap);
		return connection;
	}

	/**
	 * Builds the JDBC connection from the map after adding the pool settings, then sorts failures.
	 * A ClassNotFoundException cause means a bad driver class, a message containing the bracketed
	 * INVALID_USERNAME_OR_PASSWORD code means bad credentials, and anything else is wrapped.
	 */
	@Override
	protected Connection getConnection(Schema schema, Map<String, Object> connectionMap) throws GeneralException, ConnectorException {
		Connection connection = null;
		try {
			// Add the pool properties to the config map; the "pool." prefix
			// is stripped from the keys
			Attributes<String, Object> config = getAttributes();
			if (config != null) {
				Set<String> keySet = config.keySet();
				if (keySet != null) {
					for (String key : keySet) {
						if (key.startsWith("pool.")) {
							// Keys are copied without the prefix into the caller's map, so
							// pool.maxActive becomes maxActive; that map is changed in place.
							String adjustedKey = key.substring("pool.".length());
							connectionMap.put(adjustedKey, config.get(key));
						}
					}
				}
			}
			connection = JdbcUtil.getConnection(connectionMap);
		} catch (GeneralException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in getConnection for application : " + _applicationName + " exception is " + e);
			}
			Throwable exception = e.getCause();
			if (exception instanceof ClassNotFoundException) {
				throw new ConnectorException("Please enter valid Driver Class");
			} else {
				if (e.getMessage().contains("[" + INVALID_USERNAME_OR_PASSWORD + "]")) {
					throw new AuthenticationFailedException(e.getMessage());
					
				} else {
					throw new ConnectorException(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception on getconnection for application : " + _applicationName + " exception is " + e.getMessage());
			}
			throw new ConnectorException(e.getMessage(), e);
		}
		return connection;
	}

	/**
	 * Opens its own connection, reads one object by identity with getObjectInternal, and closes
	 * the connection on every path. A null object type defaults to account, and an empty identity
	 * fails at once as not found. ObjectNotFoundException passes through unchanged; anything else
	 * is wrapped.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		ResourceObject ro = null;
		Map<String, Object> connectionMap = new HashMap<>();
		if (null == objectType) {
			objectType = ObjectType.ACCOUNT.toString().toLowerCase();
		}
		Schema schema = null;
		Connection connection = null;
		try {
			if (Util.isNullOrEmpty(identity)) {
				throw new ObjectNotFoundException("Object " + identity + " not found for Application :" + _applicationName);
			}
			// Validate the configuration parameters and get a connection
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			ro = getObjectInternal(connection, objectType, identity, options, schema);
		} catch (ObjectNotFoundException exception) {
			if (log.isErrorEnabled()) {
				log.error("ObjectNotFoundException in getObject method " + exception + " for Application : " + _applicationName);
			}
			throw exception;
		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception in getObject method " + exception + " for Application : " + _applicationName);
			}
			throw new ConnectorException(exception);
		} finally {
			// ******** Close the connection **********
			closeConnection(connection);
		}
		return ro;
	}

	/**
	 * Runs the aggregate query with an equality filter on the identity and builds the first row.
	 * The equality form comes from _lastEntityName being 0 when iterateObjectsSQL runs, and
	 * finally sets it back to 0 so the next call gets the same form. For accounts the password
	 * policy is loaded first, because its values are written into the SQL.
	 */
	private ResourceObject getObjectInternal(Connection connection, String objectType, String identity, Map<String, Object> options, Schema schema) throws ObjectNotFoundException, ConnectorException {
		ResourceObject ro = null;
		ResultSet result = null;
		schema = getSchema(objectType);
		try {
			// Any type other than account or catalog_role is read as a repository role.
			if (objectType.toString().equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				_currObjType = ObjectType.ACCOUNT;
				getPasswordPolicyDetails(connection, PASSWD_POLICY_QUERY);
				initializePreparedStatements(connection, schema, null, options);
			} else {
				if (objectType.toString().equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())) {
					_currObjType = ObjectType.CATALOG_ROLE;
					initializePreparedStatements(connection, schema, null, options);
				} else {
					_currObjType = ObjectType.REPOSITORY_ROLE;
					initializePreparedStatements(connection, schema, null, options);
				}
			}
			// The identity is bound as a string to the single identity parameter of the main
			// query.
			_aggregatePreparedStatement.setString(1, identity);
			result = executeStatement(_aggregatePreparedStatement, true);
			_ruleState = new HashMap<>();
			// Only the first row is used; no row means the object does not pass the query's
			// filters, for accounts including the validity period.
			if (result.next()) {
				ro = buildObject(connection, schema, result);
			} else {
				throw new ObjectNotFoundException("Object not found " + identity + " for Application : " + _applicationName);
			}
		} catch (ObjectNotFoundException exception) {
			if (log.isErrorEnabled()) {
				log.error("ObjectNotFoundException in getObjectInternal method " + exception + " for Application : " + _applicationName);
			}
			throw exception;
		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception in getObjectInternal method " + exception + " for Application : " + _applicationName);
			}
			throw new ConnectorException(exception);
		} finally {
			// Every statement made by initializePreparedStatements is closed here, because no
			// iterator takes them over.
			_lastEntityName = 0;
			closeResult(result);
			closeStatement(_aggregatePreparedStatement);
			closeStatement(_rolePreparedStatement);
			closeStatement(_rolePreparedStatementWithSchema);
			closeStatement(_rolePreparedStatementWithoutSchema);
			closeStatement(_privilegePreparedStatement);
		}
		return ro;
	}

	/**
	 * Handles each request on its own: a failure inside handleObjectRequest is recorded on that
	 * request, and processing moves on to the next one. A successful request other than Delete
	 * gets its object read back by native identity and attached; after a create that identity is
	 * the ID stored by createUser. The returned result is the last request's, or an empty one for
	 * a null or empty plan.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
		if (log.isDebugEnabled()) {
			log.debug("Entering provision method for application " + _applicationName);
		}
		// Each request of the plan gets a ProvisioningResult of its own; the plan's result is the
		// last request's.
		ProvisioningResult result = new ProvisioningResult();
		if (null != plan) {
			try {
				if(log.isDebugEnabled()){
					log.debug("Initial plan: ");
					logPlan(plan);
				}
				List<AbstractRequest> absReqList = plan.getAllRequests();
				// No need to handle identity request , just pick all object
				// requests for provision.
				if (Util.size(absReqList) > 0) {
					for (AbstractRequest request : absReqList) {
						String strActualError = null;
						result = new ProvisioningResult();
						try {
							handleObjectRequest(request);
						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log.error("Exception occured in provision method while handling Object Request for Application " + _applicationName + " Exception is " + e);
							}
							strActualError = e.getMessage();
							result.addError(strActualError);
							// shouldRetry receives the exception and this request's result;
							// continue then skips the success handling, so the request keeps only
							// its error.
							shouldRetry(e, null, result);
							request.setResult(result);
							continue;
						}
						/*
						 * For every operation except Delete the updated object
						 * is fetched and returned with the result
						 */
						if (Util.isNullOrEmpty(strActualError)) {
							result.setStatus(branobex.object.ProvisioningResult.STATUS_COMMITTED);
							// Delete is excluded, so no read-back is tried for a dropped or
							// end-dated user.
							if (!request.getOp().equals(ObjectOperation.Delete)) {
								String objectType = ObjectType.ACCOUNT.toString().toLowerCase();
								// The type is fixed to account, the only type handleObjectRequest
								// accepts.
								result.setObject(getObject(objectType, request.getNativeIdentity(), null));
							}
						}
						request.setResult(result);
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception occured in provision method while handling Object Request for Application " + _applicationName + " Exception is " + e);
				}
				result.addError(e.getMessage());
				result.setStatus(branobex.object.ProvisioningResult.STATUS_FAILED);
				// An exception here, such as a failed read-back, ends the whole plan, and requests
				// after it are not processed.
				throw new GeneralException(e);
			} finally {
				// Reset the current account after provisioning is over
				_currentResourceObject = null;
			}
			if (log.isDebugEnabled()) {
				log.debug("Provisioning completed.");
			}
			if(log.isDebugEnabled()){
				log.debug("Final plan: ");
				logPlan(plan);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting provision method for application " + _applicationName);
		}
		return result;
	}

	/**
	 * Opens one connection per request, loads the existing account for every operation except
	 * Create, and dispatches on the operation. Only account requests are accepted. A user that is
	 * not found is reported as inactive, end-dated or missing, which matches the account query's
	 * filter on valid_from and valid_until.
	 */
	private void handleObjectRequest(AbstractRequest objectReq) throws ObjectNotFoundException, Exception {
		if (log.isDebugEnabled()) {
			log.debug("Entering handleObjectRequest method for application " + _applicationName);
		}
		ObjectOperation objOp = objectReq.getOp();
		String objectType = objectReq.getType();
		String userId = objectReq.getNativeIdentity();// UUID of a User.
		String userName = null;
		Connection connection = null;
		try {
			if (null == objectType) {
				objectType = ObjectType.ACCOUNT.toString().toLowerCase();
			}
			if (!objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				throw new ConnectorException("Group Provisioning operations are not supported for SAP HANA Connector");
			}
			_currObjType = ObjectType.ACCOUNT;
			Map<String, Object> connectionMap = new HashMap<>();
			/*************************** Validate the configuration parameters and get a connection ****************************************/
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);

			/*
			 * For Create operation, userId and corresponding userName will be
			 * null.
			 */
			_currentResourceObject = null;
			// Loading the user also sets _currentResourceObject, which later chooses update over
			// create in handleAttributeRequestAccount and gives changePassword the user's lock
			// flag.
			if (!objOp.equals(ObjectOperation.Create)) {
				_currentResourceObject = getObjectInternal(connection, objectType, userId, null, null);
				if (null != _currentResourceObject) {
					// All operations address the user by USER_NAME from the loaded object, not by
					// the numeric native identity.
					userName = Util.otos(_currentResourceObject.get(ATTR_USERNAME));
				}
			}
			// Operations not listed reach default and do nothing; provision then marks the request
			// as committed.
			switch (objOp) {
			case Create:
				if (log.isInfoEnabled()) {
					log.info("Request for Create operation for application " + _applicationName);
				}
				create(objectReq, connection);
				break;

			case Enable:
				if (log.isInfoEnabled()) {
					log.info("Request for Enable operation for user: " + userName + " for application " + _applicationName);
				}
				enable(objectReq, connection, userName);
				break;

			case Disable:
				if (log.isInfoEnabled()) {
					log.info("Request for Disable operation for user: " + userName + " for application " + _applicationName);
				}
				disable(objectReq, connection, userName);
				break;

			case Unlock:
				if (log.isInfoEnabled()) {
					log.info("Request for Unlock operation for user: " + userName + " for application " + _applicationName);
				}
				unlock(objectReq, connection, userName);
				break;

			case Modify:
				if (log.isInfoEnabled()) {
					log.info("Request for Modify operation for user: " + userName + " for application " + _applicationName);
				}
				modify(objectReq, connection, userName, userId);
				break;

			case Delete:
				if (log.isInfoEnabled()) {
					log.info("Request for Delete operation for user: " + userName + " for application " + _applicationName);
				}
				delete(objectReq, connection, userName, userId);
				break;

			default:
				break;
			}
		} catch (ObjectNotFoundException exception) {
			if (log.isErrorEnabled()) {
				log.error("ObjectNotFoundException in handleObjectRequest method for User with ID " + userId + " for Application : " + _applicationName + " Exception is " + exception);
			}
			throw new ObjectNotFoundException("The request could not be executed as user ID " + userId + " is either inactive, end-dated or does not exist.");
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in handleObjectRequest method for Application " + _applicationName + " Exception is " + e);
			}
			throw e;
		} finally {
			// ******** Close the connection **********
			closeConnection(connection);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting handleObjectRequest method for application " + _applicationName);
		}
	}

	/**
	 * Returns the user_id of the newest user with the given name. When there is no match,
	 * ObjectNotFoundException is raised inside the try, and the catch wraps it into a
	 * ConnectorException, as it does any SQL failure.
	 */
	private String getUserIDFromName(Connection connection, String userName) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getUserIDFromName method for application " + _applicationName);
		}
		PreparedStatement stmt = null;
		ResultSet result = null;
		String userId = null;
		try {
			stmt = connection.prepareStatement(USER_ID_QUERY);
			stmt.setString(1, userName);
			result = executeStatement(stmt, true);
			if (result.next()) {
				userId = result.getString(1);
			} else {
				throw new ObjectNotFoundException("Object " + userName + " not found for Application :" + _applicationName);
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in getUserIDFromName method for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
			closeResult(result);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getUserIDFromName method for application " + _applicationName);
		}
		return userId;
	}

	/**
	 * This function will enable the user by activating it on the target system
	 */
	public void enable(AbstractRequest req, Connection connection, String userName) throws SQLException, ConnectorException {
		// Runs ALTER USER "<name>" ACTIVATE with the name quoted by quoteIdentifier; attribute
		// requests sent along are only logged as unsupported.
		if (log.isDebugEnabled()) {
			log.debug("Entering enable method for user " + userName + " for application " + _applicationName);
		}
		AccountRequest accReq = (AccountRequest) req;
		List<AttributeRequest> attrReqToProv = accReq.getAttributeRequests();

		/*
		 * The following statements will activate the user (only if the user is
		 * already deactivated)
		 */
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ");
		sql.append(quoteIdentifier(userName));
		sql.append(" ACTIVATE");
		try {
			stmt = connection.prepareStatement(sql.toString());

			// Execute the statement to activate the user
			executeStatement(stmt, false);
		} finally {
			closeStatement(stmt);
		}

		if (Util.size(attrReqToProv) > 0) {
			log.warn(" Modify Operations are currently not supported ");
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting enable method for user " + userName + " for application " + _applicationName);
		}
	}

	/** This function will disable the user by deactivating it.
	 * 
	 * @param req
	 * @param connection
	 * @param userName
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	public void disable(AbstractRequest req, Connection connection, String userName) throws SQLException, ConnectorException {
		// Mirror of enable with DEACTIVATE. A user deactivated here is read back with status 1,
		// and handleStatusMapping sets IIQDisabled.
		if (log.isDebugEnabled()) {
			log.debug("Entering disable method for user " + userName + " for application " + _applicationName);
		}
		AccountRequest accReq = (AccountRequest) req;
		List<AttributeRequest> attrReqToProv = accReq.getAttributeRequests();

		/*
		 * The following statements will deactivate the user (only if user is
		 * not already deactivated)
		 */
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ");
		sql.append(quoteIdentifier(userName));
		sql.append(" DEACTIVATE");
		try {
			stmt = connection.prepareStatement(sql.toString());

			// Execute the statement to deactivate the user
			executeStatement(stmt, false);
		} finally {
			closeStatement(stmt);
		}

		if (Util.size(attrReqToProv) > 0) {
			log.warn(" Modify Operations are currently not supported ");
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting disable method for user " + userName + " for application " + _applicationName);
		}
	}

	/** This function will reset the connect attempts of the user on the target system
	 * 
	 * @param req
	 * @param connection
	 * @param userName
	 * @throws Exception
	 */
	public void unlock(AbstractRequest req, Connection connection, String userName) throws Exception {
		// Resets the user's connect attempts; the locked status 2 in the account query depends on
		// INVALID_CONNECT_ATTEMPTS. Attribute requests sent along are only logged.
		if (log.isDebugEnabled()) {
			log.debug("Entering unlock method for user " + userName + " for application " + _applicationName);
		}
		List<String> errorList = new ArrayList<>();
		// Unlock the user.
		unlockAccount(connection, userName);
		AccountRequest accReq = (AccountRequest) req;
		List<AttributeRequest> attrReqToProv = accReq.getAttributeRequests();

		try {
			if (Util.size(attrReqToProv) > 0) {
				log.warn(" Modify Operations are currently not supported ");
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured in unlock method, while modifying user " + userName + " for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			errorList.add(e.getMessage());
		}
		if (Util.size(errorList) > 0) {
			String errorCsvList = Util.listToCsv(errorList);
			throw new Exception(errorCsvList);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting unlock method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * Shared by unlock and by an administrator password change on a user flagged IIQLocked;
	 * failures become ConnectorException.
	 */
	private void unlockAccount(Connection connection, String userName) throws Exception {
		PreparedStatement stmt = null;

		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ");
		sql.append(quoteIdentifier(userName));
		sql.append(" RESET CONNECT ATTEMPTS");

		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while unlocking user " + userName + " for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}

	}

	/**
	 * This function will execute the DELETE command on the target system
	 * 
	 * @param req
	 * @param connection
	 * @param userName
	 * @throws Exception
	 */
	public void delete(AbstractRequest req, Connection connection, String userName, String userID) throws Exception {
		// End-dates the user at the database time plus DELAY_FOR_TIMESTAMP seconds, or drops it,
		// depending on endDateOnDelete. The timestamp is fetched from the database, so the server
		// clock is used, not the JVM clock.
		if (log.isDebugEnabled()) {
			log.debug("Entering delete method for user " + userName + " for application " + _applicationName);
		}
		// Delete or end-date the user.
		PreparedStatement stmt = null;
		Timestamp currSysTimeStamp = null;
		HashMap<String, Object> columnsToFetch = new HashMap<>();
		// The key doubles as the select expression: getDataFromSQLFunction runs select
		// ADD_SECONDS(current_timestamp, 30) from dummy and stores the result under this same key.
		String columnToGet = "ADD_SECONDS(current_timestamp, " + DELAY_FOR_TIMESTAMP + ")";
		columnsToFetch.put(columnToGet, null);
		getDataFromSQLFunction(connection, columnsToFetch);
		if (!Util.isEmpty(columnsToFetch)) {
			currSysTimeStamp = (Timestamp) columnsToFetch.get(columnToGet);
		}
		StringBuilder sql = new StringBuilder();
		// A null from getAttribute means the flag is unset, and unset counts as true, so
		// end-dating is the default.
		boolean endDateUser = (getAttribute(END_DATE_USER) == null) ? true : getBooleanAttribute(END_DATE_USER);
		boolean useRestrictOnDrop = (getAttribute(USE_RESTRICT_ON_DROP) == null) ? true : getBooleanAttribute(USE_RESTRICT_ON_DROP);
		// Example: with a database time of 10:00:00 the statement reads ALTER USER "APP_USER"
		// VALID UNTIL '<day> 10:00:30.0', in the Timestamp's toString form. The account query
		// keeps only users whose valid_until has not yet passed.
		if (endDateUser) {
			sql.append("ALTER USER ");
			sql.append(quoteIdentifier(userName));
			sql.append(" VALID UNTIL '");
			sql.append(currSysTimeStamp);
			sql.append("'");
		} else {
			sql.append("DROP USER ");
			sql.append(quoteIdentifier(userName));
			// CASCADE is added only when useRestrictOnDrop is explicitly false; by default a plain
			// DROP USER is issued.
			if (!useRestrictOnDrop) {
				sql.append(" CASCADE");
			}
		}
		try {
			if (log.isDebugEnabled()) {
				log.debug("Query used for deleting user " + userName + ":" + sql.toString());
			}
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while deleting user " + userName + " for Application : " + _applicationName + " Exception is " + e);
			}
			throw e;
		} finally {
			closeStatement(stmt);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting delete method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * Evaluates SQL expressions in one select against dummy and writes each value back under its
	 * expression. Keys are listed and read back in the map's key order; writing back only replaces
	 * values of existing keys, so neither that order nor the second iteration is disturbed. An
	 * empty map leaves no comma to delete and deleteCharAt(-1) throws, so callers must pass at
	 * least one key.
	 */
	private void getDataFromSQLFunction(Connection connection, HashMap<String, Object> columnsToFetch) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Entering getDataFromSQLFunction method for application " + _applicationName);
		}
		PreparedStatement stmt = null;
		ResultSet result = null;
		StringBuffer finalColumnNames = new StringBuffer();
		Set<String> columnsToQuery = columnsToFetch.keySet();
		Iterator iterator = columnsToQuery.iterator();
		while (iterator.hasNext()) {
			finalColumnNames.append((String) iterator.next());
			finalColumnNames.append(",");
		}
		// Drops the trailing comma, so a,b, becomes a,b.
		int lastCharIndex = finalColumnNames.length() - 1;
		finalColumnNames.deleteCharAt(lastCharIndex);
		try {
			String query = "select " + finalColumnNames + " from dummy";
			int columnCount = 0;
			stmt = connection.prepareStatement(query);
			result = executeStatement(stmt, true);
			if (result.next()) {
				// Column positions start at 1 and follow the same key order used to build the
				// select list.
				Iterator iterator1 = columnsToQuery.iterator();
				while (iterator1.hasNext()) {
					columnCount++;
					String nextColumn = (String) iterator1.next();
					columnsToFetch.put(nextColumn, result.getObject(columnCount));
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in getDataFromSQLFunction method for Application : " + _applicationName + " Exception is " + e);
			}
			throw e;
		} finally {
			closeStatement(stmt);
			closeResult(result);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getDataFromSQLFunction method for application " + _applicationName);
		}
	}

	/**
	 * This function is used to modify the attributes and assign/remove
	 * entitlements.
	 * 
	 * @param req, connection, userName, userId
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	public void modify(AbstractRequest req, Connection connection, String userName, String userId) throws SQLException, ConnectorException {
		// Rejects a modify with no attribute requests; otherwise passes them, with the loaded user
		// name and ID, to handleAttributeRequestAccount. A request that is not an account request
		// falls through and does nothing.
		if (log.isDebugEnabled()) {
			log.debug("Entering modify method for user " + userName + " for application " + _applicationName);
		}
		// Handling rest of account Request
		if (req.isAccountRequest()) {
			AccountRequest accReq = (AccountRequest) req;
			List<AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
			ListIterator<AttributeRequest> itrProvList;
			if (Util.size(attrReqToProv) <= 0) {
				if (log.isErrorEnabled()) {
					log.error("Account request for Modify operation is empty");
				}
				throw new ConnectorException("Account request for Modify operation is empty");
			} else {
				itrProvList = attrReqToProv.listIterator();
				handleAttributeRequestAccount(connection, itrProvList, req, userName, userId);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting modify method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * This function changes the password of a user. If the request is received by an administrator, then the password 
	 * set on the target system is the initial password
	 * @param password
	 * @param userName
	 * @param connection
	 * @param isPreExpire
	 * @throws ConnectorException
	 */
	public void changePassword(String password, String userName, Connection connection, boolean isPreExpire) throws ConnectorException, SQLException {
		// An administrator request, marked by preExpire, sets the password, forces a change at
		// next logon, and resets connect attempts if the loaded user has IIQLocked set. A
		// self-service request sets the password with NO FORCE_FIRST_PASSWORD_CHANGE. Needs
		// _currentResourceObject to be loaded; handleAttributeRequestAccount calls this only for
		// existing users.
		try {
			/*
			 * If isPreExpire is TRUE, the request is received from administrator.
			 */
			if (isPreExpire) {
				if (log.isInfoEnabled()) {
					log.info("Request by Administrator for change password operation for user " + userName + " for application " + _applicationName);
				}
				setPasswordInitialMode(userName, connection, password);
				// Order matters: the password is set first, and then the change flag is raised on
				// it.
				forcePasswordinInitalMode(userName, connection);
				// IIQLocked is set by handleStatusMapping when the account query computed status
				// 2.
				if(Util.otob(_currentResourceObject.get("IIQLocked")))
				{
					unlockAccount(connection, userName);
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info("Self password change request by user " + userName + " for application " + _applicationName);
				}
				setPasswordInPermanentMode(userName, connection, password);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while changing password user " + userName + " for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		}
	}

	/**
	 * This function will create a new user with additional attributes.
	 * 
	 * @param req, connection
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	public void create(AbstractRequest req, Connection connection) throws ConnectorException, SQLException {
		// Same emptiness check as modify. Name and ID are passed as null; the user name comes from
		// the USER_NAME attribute request.
		if (log.isDebugEnabled()) {
			log.debug("Entering create method for application " + _applicationName);
		}
		// Handling rest of account Request
		if (req.isAccountRequest()) {
			AccountRequest accReq = (AccountRequest) req;
			List<AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
			ListIterator<AttributeRequest> itrProvList;
			if (Util.size(attrReqToProv) <= 0) {
				if (log.isErrorEnabled()) {
					log.error("Account request for create operation is empty");
				}
				throw new ConnectorException("Account request for create operation is empty");
			} else {
				itrProvList = attrReqToProv.listIterator();
				handleAttributeRequestAccount(connection, itrProvList, req, null, null);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting create method for user for application " + _applicationName);
		}
	}

	/**
	 * Single pass over the attribute requests. It collects user name, password, password mode and
	 * restriction flag into attrMap, and entitlement changes into _listOfHANAGroups. It then
	 * creates the user when _currentResourceObject is null, or else changes the existing user's
	 * password, and finally applies entitlements to the user name from whichever path ran.
	 * Entitlement and IS_RESTRICTED names match with case; the others ignore case.
	 */
	private void handleAttributeRequestAccount(Connection connection, ListIterator<AttributeRequest> itrProvList, AbstractRequest req, String objectName, String userId) throws ConnectorException,
			SQLException {
		AttributeRequest provElements = null;
		String objAttrName = null;// name attribute in AttributeRequest
		Object objAttrValue = null;// value attribute in AttributeRequest
		boolean isEntitlementAttrReq = false;
		String password = null;
		String userName = null;
		boolean isPreExpire = false;
		String isRestricted = null;
		PasswordMode passwordMode = null;
		Map<String, Object> attrMap = new HashMap<>();
		// Reset for every request, so entitlements from earlier requests are not applied again.
		_listOfHANAGroups = new ArrayList<SAPHANAGroup>();

		while (itrProvList.hasNext()) {
			provElements = itrProvList.next();
			objAttrName = provElements.getName();
			objAttrValue = provElements.getValue();
			// True only for CATALOG_ROLES, REPOSITORY_ROLES, SYSTEM_PRIVILEGES and
			// APPLICATION_PRIVILEGES, compared with case.
			isEntitlementAttrReq = (objAttrName.equals(SAPHANAGroupType.CATALOG_ROLES.toString()) || objAttrName.equals(SAPHANAGroupType.REPOSITORY_ROLES.toString())
					|| objAttrName.equals(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString()) || objAttrName.equals(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString()));

			/*
			 * Fetch object values of username, password from the Attribute
			 * Request being handled, and put it in attrMap.
			 */
			if (objAttrName.equalsIgnoreCase(ATTR_USERNAME)) {
				userName = Util.otos(objAttrValue);
				attrMap.put(ATTR_USERNAME, userName);
				// The request's value is upper-cased to match createUser, which creates the user
				// under the upper-case name.
				provElements.setValue(userName.toUpperCase());
			}
			if (objAttrName.equalsIgnoreCase(ATTR_PASSWORD)) {
				password = Util.otos(objAttrValue);
				attrMap.put(ATTR_PASSWORD, password);
				Attributes<String, Object> attrAgrument = provElements.getArguments();
				if (null != attrAgrument) {
					String preExpireVal = attrAgrument.getString("preExpire");
					// Only the exact text true in the preExpire argument marks an administrator
					// change; any other value leaves isPreExpire false.
					if (Util.isNotNullOrEmpty(preExpireVal) && preExpireVal.equals("true")) {
						if (log.isDebugEnabled()) {
							log.debug("Change password request sent by admin for user " + objectName + ",preExpire found");
						}
						isPreExpire = true;
					}
				}
			}
			// Fetch object value of the force password change flag
			if (objAttrName.equalsIgnoreCase(ATTR_FORCE_PWD_CHG_ON_NEXT_LOGON) && null != objAttrValue) {
				String isForcePwdChangeOnNextLogon = Util.otos(objAttrValue);
				if (Util.isNotNullOrEmpty(isForcePwdChangeOnNextLogon)) {
					// YES gives INITIAL and NO gives PERMANENT, ignoring case; any other non-empty
					// text stores a null mode, which createUser treats as no flag.
					if (isForcePwdChangeOnNextLogon.equalsIgnoreCase("YES")) {
						passwordMode = PasswordMode.INITIAL;
					} else {
						if (isForcePwdChangeOnNextLogon.equalsIgnoreCase("NO")) {
							// Send value as permanent. switch off force_change
							// password
							passwordMode = PasswordMode.PERMANENT;
						}
					}
					attrMap.put(ATTR_PWD_MODE, passwordMode);
				}
			}
			// Fetch object value of IS_RESTRICTED flag
			if (objAttrName.equals(ATTR_IS_RESTRICTED)) {
				isRestricted = Util.otos(objAttrValue);
				attrMap.put(ATTR_IS_RESTRICTED, isRestricted);
			}
			// Fetch object values of Catalog, Repository Roles, and System and
			// Application Privileges, from the Attribute Request object (if
			// applicable), and store those in the list of SAPHANAGroup objects
			if (isEntitlementAttrReq) {
				Operation op = provElements.getOp();
				// An entitlement request must carry both a value and an operation; otherwise the
				// whole request fails before any SQL runs, because user creation and grants come
				// after this loop.
				if (null != objAttrValue && null != op) {
					processAttrRequest(objAttrName, objAttrValue, op, provElements);
				} else {
					throw new ConnectorException("Attribute Request does not contain value or the operation to be performed on it.");
				}
			}
		}

		if (log.isDebugEnabled()) {
			if (!Util.isEmpty(_listOfHANAGroups)) {
				log.debug("Size of list containing SAPHANAGroup objects from in handleAttributeRequestAccount method is : " + _listOfHANAGroups.size());
			}
		}
		// With no loaded user this is a create. createUser returns the upper-case name, which
		// becomes the grantee for the entitlements below.
		if (null == _currentResourceObject) {
			// generate the sql to execute for creating the user.
			try {
				objectName = createUser(connection, attrMap, req);
				if (log.isInfoEnabled()) {
					log.info("User created with username: " + objectName + " for application " + _applicationName);
				}
			} catch (Exception e) {
				throw new ConnectorException(e);
			}

		} else if (Util.isNotNullOrEmpty(password)) {
			// For an existing user, a password in the request goes through changePassword; without
			// a password this step is skipped.
			changePassword(password, objectName, connection, isPreExpire);
		}

		if (!Util.isEmpty(_listOfHANAGroups)) {
			processEntitlements(connection, objectName);
		}
	}

	/**
	 * This function will call the method populateHANAGroups, if the value passed is a string. If, the value is a list
	 * of string values, then it will iterate through the list, for each of the value, call the method populateHANAGroups
	 * @param objAttrName
	 * @param attrReqValue
	 * @param op
	 * @param currentAttrReq
	 * @throws ConnectorException
	 */
	private void processAttrRequest(String objAttrName, Object attrReqValue, Operation op, AttributeRequest currentAttrReq) throws ConnectorException {
		// A single string is one entitlement. Add and Remove skip an empty value, while Set keeps
		// it, because an empty Set value ends up removing every current entitlement of that
		// attribute.
		if (attrReqValue instanceof String) {
			String roleValue = Util.otos(attrReqValue);
			// To handle the entitlement request with Value = Null
			if (!op.equals(Operation.Set)) {
				if (Util.isNotNullOrEmpty(roleValue)) {
					populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
				}
			} else {
				populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
			}
		} else {
			// A value that is neither a string nor a list adds nothing.
			if (attrReqValue instanceof List<?>) {
				List<String> roleList = Util.asList(attrReqValue);
				if (!Util.isEmpty(roleList)) {
					Iterator<String> iterator = roleList.iterator();
					while (iterator.hasNext()) {
						String roleValue = iterator.next();
						// To handle the entitlement request with Value = Null
						if (!op.equals(Operation.Set)) {
							// Inside a list the same rule holds: for Add and Remove, empty
							// elements are skipped one by one, and the other elements still go
							// through.
							if (Util.isNotNullOrEmpty(roleValue)) {
								populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
							} else {
								continue;// skipping this iteration as roleValue
											// is null/empty with operation
											// either ADD or REMOVE
							}
						} else {
							populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
						}
					}
				} else {
					// if op = Set and value = null/empty then clear user from
					// all Roles in passed attributeName; Add and Remove are
					// ignored
					if (op.equals(Operation.Set)) {
						// Example: Set on CATALOG_ROLES with an empty list yields one entry with
						// value "", which executeSetForRoles later turns into removing every
						// current catalog role.
						String roleValue = "";
						populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
					}
				}
			}
		}
	}

	/**
	 * This function will create a list of type SAPHANAGroup (containing Name of the entitlement in the Attribute Request, 
	 * its value, and the operation associated with it)
	 * @param attrReqName
	 * @param attrReqValue
	 * @param op
	 * @param currentAttrReq
	 */
	private void populateHANAGroups(String attrReqName, String attrReqValue, Operation op, AttributeRequest currentAttrReq) {
		// The operation is stored by name, so later code compares it with Operation.toString().
		String operation = op.toString();
		SAPHANAGroup sapHanaGrp = new SAPHANAGroup();
		sapHanaGrp.setName(attrReqName);
		sapHanaGrp.setValue(attrReqValue);
		sapHanaGrp.setOperation(operation);
		sapHanaGrp.setAttrRequest(currentAttrReq);
		_listOfHANAGroups.add(sapHanaGrp);
	}
	
	/**
	 * This function will  iterate through the list _listOfHANAGroups, and segregate different SAPHANAGroup elements 
	 * in different maps, based on their type(SAPHANAGroupType). After, the elements are segregated into maps, appropriate
	 * method would be called to assign/remove entitlements from the user
	 * @param connection
	 * @param userName
	 * @throws ConnectorException
	 */
	private void processEntitlements(Connection connection, String userName) throws ConnectorException {
		// Applies Add and Remove entries first and Set entries after them. Each Add or Remove
		// entry is keyed by value into a roles map or a privileges map and taken off
		// _listOfHANAGroups. Set entries stay in the list for prepareMapsToSetEntitlements. When a
		// value appears again with the opposite operation, it cancels the earlier entry.
		if (log.isDebugEnabled()) {
			log.debug("Entering processEntitlements method for application " + _applicationName);
		}
		boolean isGrantor = true;
		try {
			// mapOfRoles is keyed by role ID until populateRolesNamesFromRoleIds swaps the keys
			// for quoted role names; mapOfPrivs is keyed by privilege name.
			Map<String, AttributeRequest> mapOfRoles = new HashMap<String, AttributeRequest>();
			Map<String, AttributeRequest> mapOfPrivs = new HashMap<String, AttributeRequest>();
			// Holds one ?, for each key of mapOfRoles; getRoleNames needs exactly as many
			// placeholders in its IN list as IDs it binds.
			StringBuilder paramsToSet = new StringBuilder();
			Iterator<SAPHANAGroup> iterator = _listOfHANAGroups.iterator();
			while (iterator.hasNext()) {
				SAPHANAGroup sapHANAGrpClass = iterator.next();
				if (log.isDebugEnabled()) {
					log.debug(sapHANAGrpClass.toString());
				}
				String name = sapHANAGrpClass.getName();
				String value = sapHANAGrpClass.getValue();
				String op = sapHANAGrpClass.getOperation();
				AttributeRequest attrReq = sapHANAGrpClass.getAttrRequest();
				if (name.equalsIgnoreCase(SAPHANAGroupType.CATALOG_ROLES.toString()) || name.equalsIgnoreCase(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {

					if (!op.equals(Operation.Set.toString())) {
						/*
						 * Add the role if it is not in mapOfRoles yet; if it was
						 * added earlier with the opposite operation, the two
						 * requests cancel out and the role is dropped.
						 */
						if (mapOfRoles.containsKey(value)) {
							// Example: Add of role 101, then Remove of 101. The first puts 101 and
							// appends ?,; the second finds the opposite operation, drops 101 and
							// trims the ?, again, so neither runs. A repeat with the same
							// operation is kept once.
							if (!mapOfRoles.get(value).getOp().toString().equalsIgnoreCase(op.toString())) {
								mapOfRoles.remove(value);
								paramsToSet = subStringMethod(paramsToSet, 2);// for roles map we always
																			 // want to remove last 2 characters for
																			 // removing comma from string.
							}
						} else {
							mapOfRoles.put(value, attrReq);
							paramsToSet.append("?,");// Building the strings
														// containing "?" for
														// preparedStatement
						}
						// Runs for both Add and Remove, so after the loop only Set entries remain
						// in the list.
						iterator.remove();
					}
				} else {
					if ((name.equalsIgnoreCase(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString()) || name.equalsIgnoreCase(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString()))) {
						if (!op.equals(Operation.Set.toString())) {
							if (mapOfPrivs.containsKey(value)) {
								// An opposite operation cancels the earlier entry, as for roles;
								// privileges need no placeholder text.
								if (!mapOfPrivs.get(value).getOp().toString().equalsIgnoreCase(op.toString())) {
									mapOfPrivs.remove(value);
								}
							} else {
								isGrantor = true;
								// Only a system privilege removal checks that the connection user
								// granted it. When it did not, the entry is left out, and
								// getGrantorOfROLE records the error on the request.
								if (Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())
										&& Util.nullSafeCaseInsensitiveEq(op, Operation.Remove.toString())) {
									isGrantor = getGrantorOfROLE(value, attrReq, connection, userName);
								}
								if (isGrantor) {
									mapOfPrivs.put(value, attrReq);
								} 
							}
							iterator.remove();
						}
					}
				}
			}
			if (!Util.isEmpty(mapOfRoles)) {
				// Unknown role IDs, and catalog role removals the connection user did not grant,
				// are dropped here with an error on their request before executeEntitlements runs.
				populateRolesNamesFromRoleIds(connection, mapOfRoles, paramsToSet, userName);// this will populate the
																							// role names in the map
																							// instead of role IDs.
				executeEntitlements(connection, userName, mapOfRoles);
			}
			if (!Util.isEmpty(mapOfPrivs)) {
				executeEntitlements(connection, userName, mapOfPrivs);
			}
			// Set entries need the loaded user's current entitlements to compare with, so they are
			// handled only when _currentResourceObject is set.
			if (!Util.isEmpty(_listOfHANAGroups)) {
				if (null != _currentResourceObject) {
					prepareMapsToSetEntitlements(connection, userName);
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured in processEntitlements method for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Entering processEntitlements method for application " + _applicationName);
		}
	}
	/**
	 * This function will retrieve the value of the grantor of a role/application privilege being assigned/removed to/from a user.
	 * @param roleName
	 * @param attrReq
	 * @param connection
	 * @param userName
	 * @return
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private boolean getGrantorOfROLE(String roleName, AttributeRequest attrReq, Connection connection, String userName) throws ConnectorException, SQLException {
		// Checks whether the connection user is recorded as grantor of this role or privilege to
		// this user. The request's attribute name chooses the table: granted_roles for
		// CATALOG_ROLES, granted_privileges for SYSTEM_PRIVILEGES. Any other name, or a catalog
		// role check with no connection user configured, counts as not granted. When not granted,
		// an error and a failed status are added to the attribute request's result.
		String user = getStringAttribute(ATTR_USER);
		boolean isGrantor = false;
		PreparedStatement stmt = null;
		ResultSet result = null;
		StringBuilder errorMsg = new StringBuilder();
		StringBuilder query = new StringBuilder();
		String name = attrReq.getName();
		try {
			if (Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.CATALOG_ROLES.toString())) {
				if (Util.isNotNullOrEmpty(user)) {
					query.append("select * from granted_roles where ROLE_NAME=?");
					query.append(" and grantor= ?");
					query.append(" and grantee= ?");
					stmt = connection.prepareStatement(query.toString());
					stmt.setString(1, roleName);
					stmt.setString(2, user);
					stmt.setString(3, userName);
					result = executeStatement(stmt, true);
					if (result.next()) {
						isGrantor = true;
					}
				}
			} else if (Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {
				query.append("select * from granted_privileges where privilege=?");
				query.append(" and grantor= ?");
				query.append(" and grantee= ?");
				stmt = connection.prepareStatement(query.toString());
				stmt.setString(1, roleName);
				stmt.setString(2, user);
				stmt.setString(3, userName);
				result = executeStatement(stmt, true);
				if (result.next()) {
					isGrantor = true;
				}
			}
		} finally {
			closeResult(result);
			closeStatement(stmt);
		}
		//This code block is executed only when Operation is remove and service account within the specified data source is not a grantor
		if (!isGrantor) {
			errorMsg.append("Service account does not have permission to revoke ");
			// Drops the last character of the attribute name, so CATALOG_ROLES becomes
			// CATALOG_ROLE and SYSTEM_PRIVILEGES becomes SYSTEM_PRIVILEGE in the message.
			errorMsg.append(name.substring(0, name.length() - 1));
			errorMsg.append(" : ");
			errorMsg.append(roleName);
			ProvisioningResult provResult = attrReq.getResult();
			if (null == provResult) {
				provResult = new ProvisioningResult();
			}
			provResult.addError(errorMsg.toString());
			provResult.setStatus(provResult.STATUS_FAILED);
			attrReq.setResult(provResult);
		}
		return isGrantor;
	}

	/**
	 * Sorts the remaining Set entries into one map per entitlement type. Each non-empty map goes,
	 * with the values the loaded user currently holds for that attribute, to the Set routine for
	 * roles or for privileges. The list is emptied along the way.
	 */
	private void prepareMapsToSetEntitlements(Connection connection, String userName) throws ConnectorException, SQLException {
		if (log.isDebugEnabled()) {
			log.debug("Entering prepareMapsToSetEntitlements method for " + userName + " for application " + _applicationName);
		}

		// A ?, is appended for each entry of the two role types; getRoleNames turns these into its
		// IN list.
		StringBuilder paramsForCatalog = new StringBuilder();
		StringBuilder paramsForRepository = new StringBuilder();
		Map<String, AttributeRequest> mapOfCatalogRolesToSet = new HashMap<String, AttributeRequest>();
		Map<String, AttributeRequest> mapOfRepoRolesToSet = new HashMap<String, AttributeRequest>();
		Map<String, AttributeRequest> mapOfSysPrivsToSet = new HashMap<String, AttributeRequest>();
		Map<String, AttributeRequest> mapOfAppPrivsToSet = new HashMap<String, AttributeRequest>();
		Iterator<SAPHANAGroup> iterator = _listOfHANAGroups.iterator();
		while (iterator.hasNext()) {
			SAPHANAGroup sapHANAGrpClass = iterator.next();
			if (log.isDebugEnabled()) {
				log.debug(sapHANAGrpClass.toString());
			}
			String attrType = sapHANAGrpClass.getName();
			String value = sapHANAGrpClass.getValue();
			AttributeRequest attrReq = sapHANAGrpClass.getAttrRequest();
			if (attrType.equalsIgnoreCase(SAPHANAGroupType.CATALOG_ROLES.toString())) {
				mapOfCatalogRolesToSet.put(value, attrReq);
				paramsForCatalog.append("?,");
			} else {
				if (attrType.equalsIgnoreCase(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {
					mapOfRepoRolesToSet.put(value, attrReq);
					paramsForRepository.append("?,");
				} else {
					if (attrType.equalsIgnoreCase(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {
						mapOfSysPrivsToSet.put(value, attrReq);
					} else {
						if (attrType.equalsIgnoreCase(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {
							mapOfAppPrivsToSet.put(value, attrReq);
						}
					}
				}
			}
			iterator.remove();
		}

		if (!Util.isEmpty(mapOfCatalogRolesToSet)) {
			String attrName = SAPHANAGroupType.CATALOG_ROLES.toString();
			// The role attributes on the loaded user hold role IDs, as addObjectRoles stores them,
			// so they compare directly with the IDs in the Set request.
			List<String> entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
			executeSetForRoles(connection, userName, mapOfCatalogRolesToSet, attrName, paramsForCatalog, entitlementsToRemove);
		}
		if (!Util.isEmpty(mapOfRepoRolesToSet)) {

			String attrName = SAPHANAGroupType.REPOSITORY_ROLES.toString();
			List<String> entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
			executeSetForRoles(connection, userName, mapOfRepoRolesToSet, attrName, paramsForRepository, entitlementsToRemove);
		}
		if (!Util.isEmpty(mapOfSysPrivsToSet)) {

			String attrName = SAPHANAGroupType.SYSTEM_PRIVILEGES.toString();
			List<String> entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
			// The privilege attributes hold privilege names, so they compare directly with the
			// requested names.
			executeSetForPrivs(connection, userName, mapOfSysPrivsToSet, attrName, entitlementsToRemove);
		}
		if (!Util.isEmpty(mapOfAppPrivsToSet)) {
			String attrName = SAPHANAGroupType.APPLICATION_PRIVILEGES.toString();
			List<String> entitlementsToRemove = Util.asList(_currentResourceObject.get(attrName));
			executeSetForPrivs(connection, userName, mapOfAppPrivsToSet, attrName, entitlementsToRemove);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting prepareMapsToSetEntitlements method for " + userName + " for application " + _applicationName);
		}
	}

	/** This function will check if a string is valid and non-empty, and then remove the ending "lastIndex" number of 
	 *  characters from string.
	 * @param stringToModify
	 * @param lastIndex
	 * @return
	 */
	private StringBuilder subStringMethod(StringBuilder stringToModify, int lastIndex) {
		// Edits the builder in place and returns the same object, so every holder of a reference
		// sees the change; an empty builder is left alone. Example: ?,?, with 2 becomes ?,.
		if (Util.isNotNullOrEmpty(stringToModify.toString())) {
			String tempString = stringToModify.substring(0, stringToModify.length() - lastIndex);
			stringToModify.setLength(0);
			stringToModify.append(tempString);
		}
		return stringToModify;
	}

	/** 
	 * Remove any empty values in the list of entitlements to set passed with the ATTRIBUTE REQUEST and redundant 
	 * entitlements from entitlements to remove and entitlements to set.
	 * @param userName
	 * @param mapWithEntitlementNames
	 * @param attrName
	 * @param paramsToSet
	 * @param entitlementsToRemove
	 * @param attrReqForEmptyEntry
	 * @param isRole
	 * @return
	 */
	private AttributeRequest removeRedundanciesAndEmptyEntries(String userName, Map<String, AttributeRequest> mapWithEntitlementNames, String attrName, StringBuilder paramsToSet,
			List<String> entitlementsToRemove, AttributeRequest attrReqForEmptyEntry, boolean isRole) {
		// Reduces a Set to its differences: an entitlement that is both requested and already held
		// is dropped from both sides. Afterwards entitlementsToRemove lists what the user holds
		// but did not request, and the map lists what was requested but is not held. Example: held
		// [101, 102] and Set {102, 103} leave remove [101] and set {103}.
		if (log.isDebugEnabled()) {
			log.debug("Entering removeRedundanciesAndEmptyEntries method for " + userName + " for application " + _applicationName);
		}
		Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator();
		while (entitlementIter.hasNext()) {
			String entitlementToSet = entitlementIter.next();
			if (Util.isNullOrEmpty(entitlementToSet)) {
				if (log.isDebugEnabled()) {
					log.debug(" Empty entry received in Attribute Request for Set Operation.");
				}
				// The empty entry stands for clearing the attribute. Its request is returned so
				// that a failed removal can be reported on it; the return value carries it back
				// because reassigning the parameter is not seen by the caller.
				attrReqForEmptyEntry = mapWithEntitlementNames.get(entitlementToSet);
				entitlementIter.remove();
				if (isRole) {
					// subStringMethod edits the caller's builder in place, keeping one ?, for each
					// remaining role key; the reassignment itself has no effect outside this
					// method.
					paramsToSet = subStringMethod(paramsToSet, 2);
				}
			} else {// an entitlement that is already assigned needs neither
					// to be removed nor to be set again.
				if (!Util.isEmpty(entitlementsToRemove) && entitlementsToRemove.contains(entitlementToSet)) {
					if (log.isDebugEnabled()) {
						if (isRole) {
							log.debug("Role having ID " + entitlementToSet + " received for Set Operation but is already assigned to the user :" + userName);
						} else {
							log.debug("Privilege " + entitlementToSet + " received for Set Operation but is already assigned to the user :" + userName);
						}
					}

					entitlementsToRemove.remove(entitlementToSet);
					entitlementIter.remove();
					if (isRole) {
						paramsToSet = subStringMethod(paramsToSet, 2);
					}
				}
			}
		}
		if (Util.isEmpty(entitlementsToRemove) && Util.isEmpty(mapWithEntitlementNames)) {
			if (log.isDebugEnabled()) {
				log.debug("There are no valid entitlement to Add and Remove for this Set operation. No database calls need to be made.");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting removeRedundanciesAndEmptyEntries method for " + userName + " for application " + _applicationName);
		}
		return attrReqForEmptyEntry;
	}

	/**
	 * This function will remove a user's existing catalog/repository role, add the role/s received within the Attribute
	 * Request being processed, and if anything fails, the roll back function will be executed, and appropriate 
	 * provisioning result would be set for the Attribute Request.
	 * 
	 * @param connection
	 * @param userName
	 * @param mapWithEntitlementNames
	 * @param attrName
	 * @param paramsToSet
	 * @param entitlementsToRemove
	 */
	private void executeSetForRoles(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames, String attrName, StringBuilder paramsToSet,
			List<String> entitlementsToRemove) throws ConnectorException, SQLException {
		// Removes held roles that the Set does not list, then grants the new ones, and tries to
		// restore the earlier state when a step fails. If removal fails part way, the roles
		// already removed are granted back and the empty-entry request, if any, is failed. If all
		// removals succeed, the requested IDs are checked and turned into names before any grant.
		if (log.isDebugEnabled()) {
			log.debug(
					"Entering executeSetForRoles method. Set Operation received for " + attrName + " for " + userName + " for application " + _applicationName + " Map for Set initially contains "
							+ mapWithEntitlementNames.keySet().toString());
		}
		boolean allEntitlementsWereSet = false;
		boolean allEntitlementsWereRemoved = false;
		AttributeRequest attrReqForEmptyEntry = null;
		// Filled by removeEntitlements with the names of the roles actually revoked, which is what
		// any rollback grants again.
		Map<String, AttributeRequest> rolesRemoved = new HashMap<String, AttributeRequest>();

		attrReqForEmptyEntry = removeRedundanciesAndEmptyEntries(userName, mapWithEntitlementNames, attrName, paramsToSet, entitlementsToRemove, attrReqForEmptyEntry, true);

		if (!Util.isEmpty(entitlementsToRemove)) {
			if (log.isDebugEnabled()) {
				log.debug("Removing existing roles " + entitlementsToRemove.toString() + " for user " + userName);
			}
			// removeEntitlements empties entitlementsToRemove while it fills rolesRemoved.
			allEntitlementsWereRemoved = removeEntitlements(connection, userName, entitlementsToRemove, Operation.Remove, attrName, true, rolesRemoved);
			if (allEntitlementsWereRemoved) {
				if (!Util.isEmpty(mapWithEntitlementNames)) {
					if (log.isDebugEnabled()) {
						log.debug("Removing of roles was successful. Proceed for Set operation with roles " + mapWithEntitlementNames.toString());
					}
					/*
					 * The requested IDs are checked against the roles that
					 * exist on the database before anything is granted.
					 */
					List<String> invalidRoleList = getRoleNames(connection, mapWithEntitlementNames, paramsToSet, userName);
					// If any requested ID no longer exists, nothing is granted, the removed roles
					// are granted back and each unknown ID is failed on its attribute request, so
					// this path never leaves the user with only part of the new roles.
					if (Util.isEmpty(invalidRoleList)) {
						if (log.isDebugEnabled()) {
							log.debug("Roles :" + mapWithEntitlementNames.keySet().toString() + " received for Set operation are valid/existent. Go ahead for Set.");
						}
						// allEntitlementsWereSet is passed by value, so the callee's outcome does
						// not come back into this local.
						setEntitlementsAndRollBackIfSetFails(connection, userName, mapWithEntitlementNames, rolesRemoved, attrName, allEntitlementsWereSet);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Set operation contained roles that no longer exists : " + invalidRoleList.toString() + " .Just roll back roles " + rolesRemoved.keySet().toString()
									+ " that were removed from user " + userName);
						}
						rollBackEntitlements(connection, userName, rolesRemoved, Operation.Add, attrName);
						logErrorForInvalidRoles(invalidRoleList, mapWithEntitlementNames);
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Remove Operation for existing roles failed. Add all roles that have been removed." + rolesRemoved.keySet().toString());
				}
				rollBackEntitlements(connection, userName, rolesRemoved, Operation.Add, attrName);
				// Only a Set that held an empty entry has a request on which to report the failed
				// removal; other requests do not get this error.
				if (null != attrReqForEmptyEntry) {
					logErrorForSetIfRemoveFails(attrReqForEmptyEntry, userName);
				}
			}
		} else if (!Util.isEmpty(mapWithEntitlementNames)) {
			if (log.isDebugEnabled()) {
				log.debug("No existing roles to remove. Add the roles received in the Set request." + mapWithEntitlementNames.keySet().toString());
			}
			// getRoleNames also replaces the ID keys with quoted role names in place, so the map
			// is ready for granting.
			List<String> invalidRoleList = getRoleNames(connection, mapWithEntitlementNames, paramsToSet, userName);
			// With nothing to remove, an unknown role ID in the Set stops all grants, and nothing
			// needs restoring; each unknown ID is failed on its attribute request.
			if (Util.isEmpty(invalidRoleList)) {
				setEntitlementsAndRollBackIfSetFails(connection, userName, mapWithEntitlementNames, rolesRemoved, attrName, allEntitlementsWereSet);
			} else {
				logErrorForInvalidRoles(invalidRoleList, mapWithEntitlementNames);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting executeSetForRoles method for application " + _applicationName);
		}
	}

	/**
	 * This function will add a user's roles/privileges and set the provisioning status appropriately
	 * 
	 * @param connection
	 * @param userName
	 * @param mapWithEntitlementNames
	 * @param entitlementsRemoved
	 * @param attrName
	 * @param allEntitlementsWereSet
	 */
	private void setEntitlementsAndRollBackIfSetFails(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames, Map<String, AttributeRequest> entitlementsRemoved,
			String attrName, boolean allEntitlementsWereSet) {
		// Grants every entry of the map. If one fails, it revokes those granted in this call and
		// grants back the ones removed before it, undoing both halves of the Set. Failures during
		// rollback are only logged.
		if (log.isDebugEnabled()) {
			log.debug("Entering setEntitlementsAndRollBackIfSetFails method for Failed Set Operation received for " + attrName + " for " + userName + " for application " + _applicationName);
		}
		allEntitlementsWereSet = setEntitlements(connection, userName, mapWithEntitlementNames, Operation.Set, attrName);
		if (!allEntitlementsWereSet) {
			if (log.isDebugEnabled()) {
				log.debug("Set operation failed. Go for rollback of successfully Set entitlements " + mapWithEntitlementNames.keySet().toString() + " and successfully Removed entitlements "
						+ entitlementsRemoved.keySet().toString());

			}
			// After a failure, setEntitlements has narrowed the map to what it granted, when it
			// granted anything, and those are revoked here.
			rollBackEntitlements(connection, userName, mapWithEntitlementNames, Operation.Remove, attrName);
			if (!Util.isEmpty(entitlementsRemoved)) {
				rollBackEntitlements(connection, userName, entitlementsRemoved, Operation.Add, attrName);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting setEntitlementsAndRollBackIfSetFails method for user: " + userName + " for application " + _applicationName);
		}

	}

	/**
	 * This function will be called if the Remove Operation executed during Set Operation failed.
	 * 
	 * @param attrReqForEmptyEntry
	 * @param userName
	 */
	private void logErrorForSetIfRemoveFails(AttributeRequest attrReqForEmptyEntry, String userName) {
		// A new result replaces whatever result the request had, so earlier errors on it are not
		// kept.
		ProvisioningResult provResult = new ProvisioningResult();
		provResult.addError("Removal of existing entitlements failed against Set operation for user " + userName);
		provResult.setStatus(provResult.STATUS_FAILED);
		attrReqForEmptyEntry.setResult(provResult);
	}

	/**
	 * Fails the attribute request of each role ID in a Set that does not exist on the database.
	 * 
	 * @param invalidRoleList
	 * @param mapWithEntitlementNames
	 */
	private void logErrorForInvalidRoles(List<String> invalidRoleList, Map<String, AttributeRequest> mapWithEntitlementNames) {
		// The IDs in invalidRoleList were not translated by getRoleNames, so they are still keys
		// of the map, and each one finds its request. An existing result is extended, not
		// replaced.
		for (String roleID : invalidRoleList) {
			AttributeRequest attrReq = mapWithEntitlementNames.get(roleID);
			ProvisioningResult provResult = attrReq.getResult();
			if (null == provResult) {
				provResult = new ProvisioningResult();
			}
			provResult.addError("Role ID " + roleID + " does not exist on the SAP HANA database");
			provResult.setStatus(provResult.STATUS_FAILED);
			attrReq.setResult(provResult);
		}
	}

	/**
	 * This function will remove a user's existing System/Application privileges, add the privileges received within the 
	 * Attribute Request being processed, and if anything fails, the roll back function will be executed, and appropriate 
	 * provisioning result would be set for the Attribute Request.
	 * 
	 * @param connection
	 * @param userName
	 * @param mapWithEntitlementNames
	 * @param attrName
	 * @param entitlementsToRemove
	 */
	private void executeSetForPrivs(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames, String attrName, List<String> entitlementsToRemove)
			throws ConnectorException, SQLException {
		// Same flow as executeSetForRoles for system and application privileges, without
		// placeholders or ID lookup, because privileges are named directly: remove those held but
		// not requested, grant the new ones, undo on failure.
		if (log.isDebugEnabled()) {
			log.debug(
					"Entering executeSetForPrivs method. Set Operation received for " + attrName + " for " + userName + " for application " + _applicationName + " Map for Set initially contains "
							+ mapWithEntitlementNames.keySet().toString());
		}
		boolean allEntitlementsWereSet = false;
		boolean allEntitlementsWereRemoved = false;
		AttributeRequest attrReqForEmptyEntry = null;
		Map<String, AttributeRequest> privsRemoved = new HashMap<String, AttributeRequest>();
		// A throwaway builder is passed because no placeholder text is kept for privileges.
		attrReqForEmptyEntry = removeRedundanciesAndEmptyEntries(userName, mapWithEntitlementNames, attrName, new StringBuilder(), entitlementsToRemove, attrReqForEmptyEntry, false);

		if (!Util.isEmpty(entitlementsToRemove)) {
			if (log.isDebugEnabled()) {
				log.debug("Removing existing privileges " + entitlementsToRemove.toString() + " for user " + userName);
			}
			allEntitlementsWereRemoved = removeEntitlements(connection, userName, entitlementsToRemove, Operation.Remove, attrName, false, privsRemoved);

			if (allEntitlementsWereRemoved) {
				if (!Util.isEmpty(mapWithEntitlementNames)) {
					if (log.isDebugEnabled()) {
						log.debug("Removing of privileges was successful. Proceed for Set operation with privileges " + mapWithEntitlementNames.toString());
					}
					setEntitlementsAndRollBackIfSetFails(connection, userName, mapWithEntitlementNames, privsRemoved, attrName, allEntitlementsWereSet);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Remove Operation for existing privileges failed. Add all privileges that have been removed." + privsRemoved.keySet().toString());
				}
				rollBackEntitlements(connection, userName, privsRemoved, Operation.Add, attrName);
				if (null != attrReqForEmptyEntry) {
					logErrorForSetIfRemoveFails(attrReqForEmptyEntry, userName);
				}
			}
		} else if (!Util.isEmpty(mapWithEntitlementNames)) {
			if (log.isDebugEnabled()) {
				log.debug("No existing privileges to remove. Add the privileges received in the Set request." + mapWithEntitlementNames.keySet().toString());
			}
			setEntitlementsAndRollBackIfSetFails(connection, userName, mapWithEntitlementNames, privsRemoved, attrName, allEntitlementsWereSet);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting executeSetForPrivs method for application " + _applicationName);
		}
	}

	/**
	 * This function is used to add all the entitlements contained in the map with Entitlement Names as keys passed to it.
	 * 
	 * @param connection
	 * @param userName
	 * @param mapWithEntitlementNames
	 * @param operation
	 * @param attrName
	 * @return
	 */
	private boolean setEntitlements(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames, Operation operation, String attrName) {
		// Grants each key in turn and stops at the first failure. That failure is recorded as a
		// failed result on the entry's request, and its key is removed from the map. Keys are
		// visited in HashMap order, not in request order.
		if (log.isDebugEnabled()) {
			log.debug("Entering setEntitlements method for " + attrName + " for " + operation.toString() + mapWithEntitlementNames.keySet().toString() + " for user " + userName + " for application "
					+ _applicationName);
		}
		boolean allEntitlementsWereSet = true;
		List<String> entitlementsThatWereSet = new ArrayList<String>();
		Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator();
		while (entitlementIter.hasNext()) {
			String entitlementName = entitlementIter.next();
			AttributeRequest attrReq = mapWithEntitlementNames.get(entitlementName);
			ProvisioningResult provAttrReqResult = attrReq.getResult();
			if (null == provAttrReqResult) {
				provAttrReqResult = new ProvisioningResult();
			}
			try {
				callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
				entitlementsThatWereSet.add(entitlementName);
			} catch (Exception e) {

				allEntitlementsWereSet = false;
				String strActualError = e.getMessage();
				provAttrReqResult.addError(strActualError);
				provAttrReqResult.setStatus(provAttrReqResult.STATUS_FAILED);
				attrReq.setResult(provAttrReqResult);
				if (log.isErrorEnabled()) {
					log.error("Exception in setEntitlements method for user " + userName + " while " + operation + "ing Entitlement " + entitlementName + " (" + attrName + " ) for Application : "
							+ _applicationName + " Exception is " + strActualError);
				}
				// Removing through the iterator keeps the map consistent, and break then ends the
				// loop at once.
				entitlementIter.remove();
				break;
			}
		}
		// The following code goes in only if there was an exception while
		// setting entitlements
		if (!allEntitlementsWereSet) {
			// When at least one entitlement was granted before the failure, the map is narrowed to
			// those, which is what the caller's rollback revokes.
			Iterator<String> removalIterator = mapWithEntitlementNames.keySet().iterator();
			while (removalIterator.hasNext()) {
				String processedEntitlement = removalIterator.next();
				if (!Util.isEmpty(entitlementsThatWereSet)) {
					if (!entitlementsThatWereSet.contains(processedEntitlement)) {
						removalIterator.remove();
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			if (allEntitlementsWereSet) {
				log.debug("Exiting setEntitlements method after successfully adding " + attrName + " for user " + userName + " for application " + _applicationName);
			} else {
				log.debug("Exiting setEntitlements method with a failure in adding " + attrName + " for user " + userName + " for application " + _applicationName);
			}
		}
		return allEntitlementsWereSet;
	}

	/**
	 * This function is used to remove all the entitlements contained in the list received as an argument by the 
	 * function. It also populates the Map passed as a parameter (which goes in empty) with the Entitlement 
	 * names (for catalog/repository roles) as keys and the values as all the entitlements which are successfully
	 * removed.
	 * 
	 * @param connection
	 * @param userName
	 * @param listOfEntsToRemove
	 * @param operation
	 * @param attrName
	 * @param isRole
	 * @param mapOfRemovedEntitlements
	 * @return
	 */
	private boolean removeEntitlements(Connection connection, String userName, List<String> listOfEntsToRemove, Operation operation, String attrName, boolean isRole,
			Map<String, AttributeRequest> mapOfRemovedEntitlements) throws ConnectorException, SQLException {
		// Revokes each held entitlement and reports whether all succeeded, recording what was
		// revoked in mapOfRemovedEntitlements for a possible re-grant. The list is first drained
		// into the map with null requests, so the caller's list ends up empty.
		if (log.isDebugEnabled()) {
			log.debug("Entering removeEntitlements method for removing " + attrName + listOfEntsToRemove.toString() + " for user " + userName + " for application " + _applicationName);
		}
		boolean allEntitlementsWereRemoved = true;
		List<String> entitlementsThatWereRemoved = new ArrayList<String>();
		StringBuilder paramsToSet = new StringBuilder();
		Iterator<String> iterator = listOfEntsToRemove.iterator();
		while (iterator.hasNext()) {
			String roleToRemove = iterator.next();
			mapOfRemovedEntitlements.put(roleToRemove, null);
			if (isRole) {
				paramsToSet.append("?,");
			}
			iterator.remove();
		}
		// For roles, the ID keys become quoted role names. Because the requests are null,
		// getRoleNames skips its grantor check.
		if (isRole) {
			// Populate the removeRoles map with names and not with IDs.
			getRoleNames(connection, mapOfRemovedEntitlements, paramsToSet, userName);
		}
		Iterator<String> iterator1 = mapOfRemovedEntitlements.keySet().iterator();
		while (iterator1.hasNext()) {
			String entitlementName = iterator1.next();
			try {
				callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
				entitlementsThatWereRemoved.add(entitlementName);
			} catch (Exception e) {
				allEntitlementsWereRemoved = false;
				if (log.isErrorEnabled()) {
					log.error("Exception in removeEntitlements method for user " + userName + " while " + operation + "ing Entitlement " + entitlementName + " (" + attrName + " ) for Application : "
							+ _applicationName + " Exception is " + e.getMessage());
				}
				// On failure the failing key is dropped and the loop stops. The block below then
				// keeps only revoked keys, when any were revoked.
				iterator1.remove();
				break;
			}
		}

		// The following code goes in only if there was an exception while
		// removing entitlements
		if (!allEntitlementsWereRemoved) {
			Iterator<String> removalIterator = mapOfRemovedEntitlements.keySet().iterator();
			while (removalIterator.hasNext()) {
				String processedEntitlement = removalIterator.next();
				if (!Util.isEmpty(entitlementsThatWereRemoved)) {
					if (!entitlementsThatWereRemoved.contains(processedEntitlement)) {
						removalIterator.remove();
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			if (allEntitlementsWereRemoved) {
				log.debug("Exiting removeEntitlements method after successfully removing " + attrName + " for user " + userName + " for application " + _applicationName);
			} else {
				log.debug("Exiting removeEntitlements method with a failure in removing " + attrName + " for user " + userName + " for application " + _applicationName);
			}
		}
		return allEntitlementsWereRemoved;
	}

	/**
	 * This function is used to rollback all the entitlements contained in the Map with Entitlement names are keys in the map.
	 * @param connection
	 * @param userName
	 * @param mapWithEntitlementNames
	 * @param operation
	 * @param attrName
	 * @return
	 */
	private boolean rollBackEntitlements(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames, Operation operation, String attrName) {
		// Undo step that runs the operation for every key and keeps going after failures, which
		// are only logged. The boolean tells whether every step succeeded.
		if (log.isDebugEnabled()) {
			log.debug("Entering rollBackEntitlements method for " + attrName + " for " + operation.toString() + " for user " + userName + " for application " + _applicationName);
		}
		boolean allSetEntitlementsWereRolledBack = true;
		if (!Util.isEmpty(mapWithEntitlementNames)) {
			Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator();
			while (entitlementIter.hasNext()) {
				String entitlementName = entitlementIter.next();
				try {
					callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
				} catch (Exception e) {
					allSetEntitlementsWereRolledBack = false;
					if (log.isErrorEnabled()) {
						log.error("Exception in rollBackEntitlements method for user " + userName + " while " + operation + "ing Entitlement " + entitlementName + " (" + attrName
								+ " ) for Application : " + _applicationName + " Exception is " + e.getMessage());
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			if (allSetEntitlementsWereRolledBack) {
				log.debug("Exiting rollBackEntitlements method after successfully rolling back " + attrName + " for user " + userName + " for application " + _applicationName);
			} else {
				log.debug("Exiting rollBackEntitlements method after failure in rolling back " + attrName + " for user " + userName + " for application " + _applicationName);
			}
		}
		return allSetEntitlementsWereRolledBack;
	}

	/**
	 * This function is used to call the add or remove entitlement functions depending on the type of entitlement passed 
	 * to it. It also throws an exception is anything goes wrong during the executeion.
	 * 
	 * @param connection
	 * @param userName
	 * @param entitlementName
	 * @param operation
	 * @param attrName
	 */
	private void callAddRemoveMethodsForEntitlements(Connection connection, String userName, String entitlementName, Operation operation, String attrName) throws ConnectorException {
		// Dispatches on the exact attribute name; a name outside the four types does nothing and
		// raises no error.
		if (attrName.equals(SAPHANAGroupType.CATALOG_ROLES.toString())) {
			addRemoveCatalogRoles(connection, userName, entitlementName, operation);
		} else {
			if (attrName.equals(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {
				addRemoveRepositoryRoles(connection, userName, entitlementName, operation);
			} else {
				if (attrName.equals(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {
					addRemoveSystemPrivileges(connection, userName, entitlementName, operation);
				} else {
					if (attrName.equals(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {
						addRemoveApplicationPrivileges(connection, userName, entitlementName, operation);
					}
				}
			}
		}
	}

	/**
	 * Applies plain Add and Remove entries, taking each entry's operation and attribute name from
	 * its own request. Unlike the Set path there is no rollback: a failure is recorded on that
	 * request, and the loop moves on to the next entry.
	 */
	private void executeEntitlements(Connection connection, String userName, Map<String, AttributeRequest> mapOfEntitlements) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Entering executeEntitlements method for user " + userName + " for application " + _applicationName);
		}
		String entitlementName = null;
		String attrName = null;
		Operation operation = null;
		String strActualError;
		Iterator<String> entitlementIter = mapOfEntitlements.keySet().iterator();
		while (entitlementIter.hasNext()) {
			entitlementName = entitlementIter.next();
			AttributeRequest attrReq = mapOfEntitlements.get(entitlementName);
			operation = attrReq.getOp();
			attrName = attrReq.getName();
			ProvisioningResult provAttrReqResult = attrReq.getResult();
			if (null == provAttrReqResult) {
				provAttrReqResult = new ProvisioningResult();
			}
			try {
				callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
			} catch (Exception e) {
				strActualError = e.getMessage();
				provAttrReqResult.addError(strActualError);
				provAttrReqResult.setStatus(provAttrReqResult.STATUS_FAILED);
				attrReq.setResult(provAttrReqResult);
				if (log.isErrorEnabled()) {
					log.error("Exception in executeEntitlements method for user " + userName + " while " + operation + "ing Entitlement " + entitlementName + " (" + attrName + " ) for Application : "
							+ _applicationName + " Exception is " + strActualError);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting executeEntitlements method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * Builds GRANT or REVOKE with both names quoted; Set grants just as Add does. Example:
	 * privilege CATALOG READ for APP_USER gives GRANT "CATALOG READ" to "APP_USER".
	 */
	private void addRemoveSystemPrivileges(Connection connection, String userName, String privName, Operation op) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Entering addRemoveSystemPrivileges method for user " + userName + " for application " + _applicationName);
		}
		PreparedStatement stmt = null;
		StringBuilder rolequery = new StringBuilder();

		if (op.equals(Operation.Add) || op.equals(Operation.Set)) {
			rolequery.append("GRANT ");
			rolequery.append(quoteIdentifier(privName));
			rolequery.append(" to ");
			rolequery.append(quoteIdentifier(userName));
		} else {
			if (op.equals(Operation.Remove)) {
				rolequery.append("REVOKE ");
				rolequery.append(quoteIdentifier(privName));
				rolequery.append(" from ");
				rolequery.append(quoteIdentifier(userName));
			}
		}
		try {
			stmt = connection.prepareStatement(rolequery.toString());
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured in addRemoveSystemPrivileges method for user " + userName + " while " + op.toString() + "ing System Privilege " + privName + " for Application : "
						+ _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting addRemoveSystemPrivileges method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * Calls the _SYS_REPO grant or revoke procedure. The first parameter is the privilege wrapped
	 * in double quotes, and the second is the user name. Because the privilege is bound as a
	 * value, only the surrounding quotes are added and inner quotes are not doubled.
	 */
	private void addRemoveApplicationPrivileges(Connection connection, String userName, String privName, Operation op) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Entering addRemoveApplicationPrivileges method for user " + userName + " for application " + _applicationName);
		}
		CallableStatement stmt = null;
		StringBuilder quotedPrivName = new StringBuilder();
		if (Util.isNotNullOrEmpty(privName)) {
			quotedPrivName.append("\"");
			quotedPrivName.append(privName);
			quotedPrivName.append("\"");
		}
		StringBuilder privQuery = new StringBuilder();
		privQuery.append("CALL ");
		if (op.equals(Operation.Add) || op.equals(Operation.Set)) {
			privQuery.append(GRANT_APPLICATION_PRIV_PROC);
		} else {
			if (op.equals(Operation.Remove)) {
				privQuery.append(REVOKE_APPLICATION_PRIV_PROC);
			}
		}
		privQuery.append("(?,?)");
		try {
			stmt = connection.prepareCall(privQuery.toString());
			stmt.setString(1, quotedPrivName.toString());
			stmt.setString(2, userName);
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured in addRemoveApplicationPrivileges method for user " + userName + " while " + op.toString() + "ing Application Privilege " + privName + " for Application : "
						+ _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting addRemoveApplicationPrivileges method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * The role name goes into the SQL as given, because getRoleNames has already quoted it, with
	 * its schema when it has one; only the user name is quoted here.
	 */
	private void addRemoveCatalogRoles(Connection connection, String userName, String roleName, Operation op) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Entering addRemoveCatalogRoles method for user " + userName + " for application " + _applicationName);
		}
		PreparedStatement stmt = null;
		StringBuilder rolequery = new StringBuilder();

		if (op.equals(Operation.Add) || op.equals(Operation.Set)) {
			rolequery.append("GRANT ");
			rolequery.append(roleName);
			rolequery.append(" to ");
			rolequery.append(quoteIdentifier(userName));
		} else {
			if (op.equals(Operation.Remove)) {
				rolequery.append("REVOKE ");
				rolequery.append(roleName);
				rolequery.append(" from ");
				rolequery.append(quoteIdentifier(userName));
			}
		}
		try {
			stmt = connection.prepareStatement(rolequery.toString());
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured in addRemoveCatalogRoles method for user " + userName + " while " + op.toString() + "ing Catalog Role " + roleName + " for Application : " + _applicationName
						+ " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting addRemoveCatalogRoles method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * Looks up the given role IDs in ROLES and rewrites the map in place from ID keys to quoted
	 * role names, keeping each request. paramsToSet must hold one ?, for each key; its trailing
	 * comma is removed here, which changes the caller's builder. The returned list holds the IDs
	 * that had no matching row.
	 */
	private List<String> getRoleNames(Connection connection, Map<String, AttributeRequest> mapWithRoleIDs, StringBuilder paramsToSet, String userName) throws SQLException, ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getRoleNames method for application." + _applicationName + " Map initially contains " + mapWithRoleIDs.toString());
		}
		PreparedStatement stmt = null;
		ResultSet result = null;
		List<String> roleIDList = new ArrayList<String>();
		try {
			if (Util.isNotNullOrEmpty(paramsToSet.toString())) {
				int length = paramsToSet.length() - 1;
				paramsToSet.deleteCharAt(length);
			}
			// Example: keys 101 and 102 with ?,?, give ... WHERE role_id in ( ?,? ).
			String query = "SELECT role_name,role_schema_name,role_id FROM ROLES WHERE role_id in ( " + paramsToSet.toString() + " )";
			stmt = connection.prepareStatement(query);
			// Bind the role IDs
			Iterator<String> roleIdIter = mapWithRoleIDs.keySet().iterator();
			String roleID;
			StringBuilder roleSchemaName;
			int startIndex = 1;
			// Placeholders are bound in key iteration order, one per key, starting at 1.
			while (roleIdIter.hasNext()) {
				roleID = roleIdIter.next();
				roleIDList.add(roleID);
				stmt.setString(startIndex, roleID);
				startIndex++;
			}
			result = executeStatement(stmt, true);
			StringBuilder roleName;
			String roleSchema;
			String currentRoleID;
			AttributeRequest attrReq;
			boolean isGrantor = true;
			while (result.next()) {
				isGrantor = true;
				roleName = new StringBuilder(quoteIdentifier(result.getString("role_name")));
				roleSchema = result.getString("role_schema_name");
				currentRoleID = result.getString("role_id");
				attrReq = mapWithRoleIDs.get(currentRoleID);
				// attrReq is null when removeEntitlements calls this, and that skips the grantor
				// check.
				if(attrReq != null) {
					if (Util.nullSafeCaseInsensitiveEq(attrReq.getName(), SAPHANAGroupType.CATALOG_ROLES.toString())
							&& attrReq.getOperation().equals(Operation.Remove)) {
						isGrantor = getGrantorOfROLE(result.getString("role_name"), attrReq, connection, userName);
						if(!isGrantor){
							// A catalog role removal the connection user did not grant is taken
							// out of both the map and the not-found list; getGrantorOfROLE has
							// already put the error on its request.
							mapWithRoleIDs.remove(currentRoleID);
							roleIDList.remove(currentRoleID);
							continue;
						}
					} 
				}
				// Example: role_name MY_ROLE in schema APP becomes "APP"."MY_ROLE"; without a
				// schema it is "MY_ROLE".
				if (null != roleSchema) {
					roleSchemaName = new StringBuilder(quoteIdentifier(roleSchema));
					roleName = new StringBuilder(resolveRoleName(roleName.toString(), roleSchemaName.toString()));
				}
				// The ID key is swapped for the name. Keys change while the result set is being
				// read, not while the map is iterated, so no map iterator is disturbed.
				mapWithRoleIDs.remove(currentRoleID);
				mapWithRoleIDs.put(roleName.toString(), attrReq);
				roleIDList.remove(currentRoleID);
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in getRolesNames for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
			closeResult(result);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting getRoleNames method for application." + _applicationName + " Map finally contains " + mapWithRoleIDs.toString());
			if (!Util.isEmpty(roleIDList)) {
				log.debug("Roles that were not found on the database are : " + roleIDList.toString());
			}
		}

		return roleIDList;
	}

	/**
	 * The repository procedures take the plain role name, so the quoting added by getRoleNames is
	 * undone: the outer quotes are stripped and doubled quotes collapsed, turning "pkg::role" into
	 * pkg::role.
	 */
	private void addRemoveRepositoryRoles(Connection connection, String userName, String roleName, Operation op) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Entering addRemoveRepositoryRoles method for user " + userName + " for application " + _applicationName);
		}
		CallableStatement stmt = null;
		if (Util.isNotNullOrEmpty(roleName)) {
			if (roleName.startsWith("\"") && roleName.endsWith("\"")) {
				int length = roleName.length() - 1;
				roleName = roleName.substring(1, length).replace("\"\"", "\"");// remove the quotation marks from role top and bottom
			}
		}
		StringBuilder rolequery = new StringBuilder();
		rolequery.append("CALL ");
		if (op.equals(Operation.Add) || op.equals(Operation.Set)) {
			rolequery.append(GRANT_REPOSITORY_ROLE_PROC);
		} else {
			if (op.equals(Operation.Remove)) {
				rolequery.append(REVOKE_REPOSITORY_ROLE_PROC);
			}
		}
		rolequery.append("(?,?)");
		try {
			stmt = connection.prepareCall(rolequery.toString());
			stmt.setString(1, roleName);
			stmt.setString(2, userName);
			// Execute the query
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured in addRemoveRepositoryRoles method for user " + userName + " while " + op.toString() + "ing Repository Role " + roleName + " for Application : "
						+ _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting addRemoveRepositoryRoles method for user " + userName + " for application " + _applicationName);
		}
	}

	/**
	 * Turns Add and Remove role IDs into names and fails the request of each unknown ID, removing
	 * it from the map, so executeEntitlements sees only names it can grant or revoke.
	 */
	private void populateRolesNamesFromRoleIds(Connection connection, Map<String, AttributeRequest> mapWithRoleIDs, StringBuilder paramsToSet, String userName) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Entering populateRolesNamesFromRoleIds method for application." + _applicationName + " Map initially contains " + mapWithRoleIDs.toString());
		}
		List<String> roleIDList = new ArrayList<String>();
		try {
			roleIDList = getRoleNames(connection, mapWithRoleIDs, paramsToSet, userName);
			String unProcessedRole;
			if (!Util.isEmpty(roleIDList)) {
				Iterator<String> iterator = roleIDList.iterator();
				while (iterator.hasNext()) {
					unProcessedRole = iterator.next();
					StringBuffer errorMsg = new StringBuffer();
					errorMsg.append("Role ID ");
					errorMsg.append(unProcessedRole);
					errorMsg.append(" does not exist on the SAP HANA database");
					AttributeRequest attrReq = mapWithRoleIDs.get(unProcessedRole);
					ProvisioningResult provResult = attrReq.getResult();
					if (null == provResult) {
						provResult = new ProvisioningResult();
					}
					provResult.addError(errorMsg.toString());
					provResult.setStatus(provResult.STATUS_FAILED);
					attrReq.setResult(provResult);
					mapWithRoleIDs.remove(unProcessedRole);
					iterator.remove();
				}

			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in populateRolesNamesFromRoleIds for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting populateRolesNamesFromRoleIds method for application." + _applicationName + " Map at the end of function contains " + mapWithRoleIDs.toString());

		}
	}

	/**
	 * Builds one CREATE USER statement from attrMap, runs it, and forces a password change when
	 * asked. It then looks up the new user's ID and stores it as the request's native identity,
	 * which provision uses for the read-back. Returns the upper-case name under which the user was
	 * created.
	 */
	private String createUser(Connection connection, Map<String, Object> attrMap, AbstractRequest req) throws ConnectorException {

		String userName = null;
		String password = null;
		String isRestricted = null;
		PasswordMode passwordMode = null;
		Object mode = null;
		PreparedStatement stmt = null;
		try {
			String temp = Util.getString(attrMap, ATTR_USERNAME);
			if (Util.isNullOrEmpty(temp)) {
				throw new ConnectorException("User Name can not be null");
			} else {
				userName = temp.toUpperCase();
			}
			temp = Util.getString(attrMap, ATTR_PASSWORD);
			if (!Util.isNullOrEmpty(temp)) {
				password = temp;
			}
			temp = Util.getString(attrMap, ATTR_IS_RESTRICTED);
			if (!Util.isNullOrEmpty(temp)) {
				isRestricted = temp;
			}

			mode = Util.get(attrMap, ATTR_PWD_MODE);
			if (null != mode) {
				passwordMode = (PasswordMode) mode;
			}
			// Example: name app_user, restricted TRUE and mode PERMANENT give CREATE RESTRICTED
			// USER "APP_USER" PASSWORD "<password>" NO FORCE_FIRST_PASSWORD_CHANGE.
			StringBuilder query = new StringBuilder();
			query.append("CREATE ");
			if (Util.isNotNullOrEmpty(isRestricted)) {
				if (isRestricted.equalsIgnoreCase("TRUE")) {
					query.append("RESTRICTED ");
				}
			}
			if (!Util.isNullOrEmpty(userName)) {
				query.append("USER ");
				query.append(quoteIdentifier(userName));
			}
			if (Util.isNotNullOrEmpty(password)) {
				// quotation mark is needed to allow SAP to accept lowercase
				// password while creating user.
				query.append(" PASSWORD ");
				query.append(quoteIdentifier(password));
			}
			if (null != passwordMode) {
				if (passwordMode.equals(PasswordMode.PERMANENT)) {
					query.append(" NO FORCE_FIRST_PASSWORD_CHANGE");
				}
			}
			stmt = connection.prepareStatement(query.toString());
			executeStatement(stmt, false);
			// INITIAL is applied after creation through a separate ALTER USER, while PERMANENT was
			// already folded into the CREATE statement.
			if (null != passwordMode) {
				if (passwordMode.equals(PasswordMode.INITIAL)) {
					forcePasswordinInitalMode(userName, connection);
				}
			}
			// get user ID for the user just created.
			String userId = getUserIDFromName(connection, userName);
			// provision later calls getObject with this native identity.
			req.setNativeIdentity(userId);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while creating user " + userName + " for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
		return userName;
	}

	/**
	 * Raises the force-password-change flag on the user. Used after createUser in INITIAL mode and
	 * after an administrator password reset.
	 */
	private void forcePasswordinInitalMode(String userName, Connection connection) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ");
		sql.append(quoteIdentifier(userName));
		sql.append(" FORCE PASSWORD CHANGE");
		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while setting password of user " + userName + " in initial mode for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Sets the password with no mode clause; the initial mode comes from the FORCE PASSWORD CHANGE
	 * that changePassword runs right after.
	 */
	private void setPasswordInitialMode(String userName, Connection connection, String password) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ");
		sql.append(quoteIdentifier(userName));
		sql.append(" PASSWORD ");
		sql.append(quoteIdentifier(password));
		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while setting password of user " + userName + " in temporary mode for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Self-service path: adds NO FORCE_FIRST_PASSWORD_CHANGE, the same clause createUser uses for
	 * permanent mode.
	 */
	private void setPasswordInPermanentMode(String userName, Connection connection, String password) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ");
		sql.append(quoteIdentifier(userName));
		sql.append(" PASSWORD ");
		sql.append(quoteIdentifier(password));
		sql.append(" NO FORCE_FIRST_PASSWORD_CHANGE");
		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while setting password of user " + userName + " in permanent mode for Application : " + _applicationName + " Exception is " + e.getMessage());
			}
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
	}

	/**
	 * Returns labels, not base names, in column order 1 to n, so computed columns such as
	 * USER_STATUS appear under their aliases; null metadata gives an empty list.
	 */
	private List<String> getColumnNamesAndLabels(ResultSet result) throws SQLException {
		List<String> columnNames = new ArrayList<String>();
		ResultSetMetaData metaData = result.getMetaData();
		String colName;
		if (metaData != null) {
			int cols = metaData.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				colName = metaData.getColumnLabel(i);
				columnNames.add(colName);
			}
		}
		return columnNames;
	}

	/**
	 * Prepares an aggregation and returns an iterator that takes over the connection and the
	 * statements; on success nothing is closed here, and on failure closeAggregationResources
	 * closes them. For accounts the count is logged and the password policy read before the query
	 * is built, because iterateObjectsSQL writes policy values into it.
	 */
	@Override
	public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("Enter iterateObjects for application " + _applicationName);
		}
		Map<String, Object> connectionMap = new HashMap<>();
		Connection connection = null;
		int pageSize = 0;
		// -1 makes iterateObjectsSQL choose the paged form, user_id > ? or role_id > ?, and once
		// bound as the first parameter it starts below every ID.
		_lastEntityName = -1;
		try {
			_ruleState = new HashMap<String, Object>();
			Schema schema = getSchema(objectType);
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			if (objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				_currObjType = ObjectType.ACCOUNT;
				executeCountQuery(connection, ACCOUNT_COUNT_QUERY);
				getPasswordPolicyDetails(connection, PASSWD_POLICY_QUERY);
			} else {
				if (objectType.equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())) {
					_currObjType = ObjectType.CATALOG_ROLE;
				} else {
					// The group type is read as repository roles. Any other type leaves
					// _currObjType as it was, and iterateObjectsSQL rejects native types it does
					// not know.
					if (objectType.equalsIgnoreCase(ObjectType.REPOSITORY_ROLE.toString()) || objectType.equalsIgnoreCase(SCHEMA_OBJ_TYPE_GRP)) {
						_currObjType = ObjectType.REPOSITORY_ROLE;
					}
				}
			}
			// A value of 0 or less keeps the current _pageSize.
			pageSize = getIntAttribute(CHUNK_SIZE_TO_FETCH);
			if (pageSize > 0) {
				_pageSize = pageSize;
			}
			if (log.isInfoEnabled()) {
				log.info(objectType.toUpperCase().toString() + " aggregation request with page size " + _pageSize + " received for application " + _applicationName);
			}
			initializePreparedStatements(connection, schema, filter, options);
			// The first page is fetched before the iterator is created.
			ResultSet results = getResultSet(connection, schema, filter, options);
			// Return the iterator
			iterator = new SAPHANAIterator(schema, results, connection, options, filter, objectType);
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception on iterateObjects for application : " + _applicationName + " exception is " + e.getMessage(), e);
			}
			closeAggregationResources(connection);
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception on iterateObjects for application : " + _applicationName + " exception is " + e.getMessage(), e);
			}
			closeAggregationResources(connection);
			throw new ConnectorException(e.getMessage(), e);
		}
		// ********** The connection will be closed via iterator.close ********//

		return iterator;
	}

	/**
	 * Closes the statements left by initializePreparedStatements, and the connection, when an
	 * aggregation fails before the iterator takes them over.
	 */
	private void closeAggregationResources(Connection connection) {
		closeStatement(_aggregatePreparedStatement);
		closeStatement(_rolePreparedStatement);
		closeStatement(_rolePreparedStatementWithSchema);
		closeStatement(_rolePreparedStatementWithoutSchema);
		closeStatement(_privilegePreparedStatement);
		closeConnection(connection);
	}

	/**
	 * Builds the main query first, which also fills _finalColumnNames, then prepares the role and
	 * privilege lookups that buildObject uses for each row. The statements live in instance
	 * fields, so a later call replaces the earlier ones.
	 */
	public void initializePreparedStatements(Connection connection, Schema schema, Filter filter, Map<String, Object> options) throws ConnectorException, SQLException {
		String mainSQL = null;
		mainSQL = iterateObjectsSQL(schema, filter, options, connection);
		if (log.isDebugEnabled()) {
			log.debug("initialize PreparedStatement for executing aggregation query for Application" + _applicationName);
		}
		_aggregatePreparedStatement = connection.prepareStatement(mainSQL);
		if (log.isDebugEnabled()) {
			log.debug("Sql query is : " + mainSQL.toString());
		}
		_rolePreparedStatement = connection.prepareStatement(ROLE_QUERY);
		// The schema-aware lookups are prepared only for catalog roles whose table has
		// ROLE_SCHEMA_NAME; addObjectRoles uses them under the same condition.
		if (_currObjType == ObjectType.CATALOG_ROLE) {
			if (_finalColumnNames.contains(ATTR_ROLE_SCHEMA_NAME)) {
				_rolePreparedStatementWithSchema = connection.prepareStatement(CATALOG_ROLE_QUERY_WITH_SCHEMA);
				_rolePreparedStatementWithoutSchema = connection.prepareStatement(CATALOG_ROLE_QUERY_WITHOUT_SCHEMA);
			}
		}
		_privilegePreparedStatement = connection.prepareStatement(PRIVILEGE_QUERY);
		// A null from prepareStatement for any of the three statements always needed ends the
		// setup with a ConnectorException.
		if (null == _aggregatePreparedStatement || null == _rolePreparedStatement || null == _privilegePreparedStatement) {
			throw new ConnectorException("Failed to initialize PreparedStatement for executing aggregation query for Application" + _applicationName);
		}
	}

	/**
	 * Binds the last seen identity and caps the page at _pageSize rows. It runs for the first page
	 * and again for each later page on the same statement. Example: after a page that ended at
	 * user_id 5120, the next run returns up to 1000 users with user_id above 5120, in user_id
	 * order.
	 */
	private ResultSet getResultSet(Connection connection, Schema schema, Filter filter, Map<String, Object> options) throws SQLException, ConnectorException {
		ResultSet results = null;
		try {
			// Replace the variable in the PreparedStatement objects
			_aggregatePreparedStatement.setInt(1, _lastEntityName);
			_aggregatePreparedStatement.setMaxRows(_pageSize);
			// Execute the query
			results = executeStatement(_aggregatePreparedStatement, true);
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception on getResultSet for application : " + _applicationName + " exception is " + e.getMessage(), e);
			}
			throw e;
		}
		return results;
	}

	/**
	 * Runs the count query and logs its rowcount so the expected size of the aggregation shows in
	 * the log.
	 */
	private void executeCountQuery(Connection connection, String sql) throws ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("enter getCountSQL for application " + _applicationName);
		}
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = connection.prepareStatement(sql);
			result = statement.executeQuery();
			if (result.next() && log.isInfoEnabled()) {
				log.info("Aggregation count is: " + result.getInt("rowcount") + " for Application " + _applicationName);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception on getCountSQL for application : " + _applicationName + " exception is " + e.getMessage(), e);
			}
			throw new ConnectorException(e);
		} finally {
			closeResult(result);
			closeStatement(statement);
		}
		if (log.isDebugEnabled()) {
			log.debug("exit getCountSQL for application : " + _applicationName);
		}
	}

	/**
	 * Loads the password policy into _pwdPolicydetailsMap once per instance and derives
	 * _pwdLockTimeVal and _maxConnectAttempts from it. When the query returns no rows, the map
	 * stays empty, the defaults stay in force, and the next call queries again.
	 */
	private void getPasswordPolicyDetails(Connection connection, String query) throws Exception {
		if (Util.isEmpty(_pwdPolicydetailsMap)) {
			PreparedStatement statement = null;
			ResultSet result = null;
			_pwdPolicydetailsMap = new HashMap<String, String>();
			try {
				statement = connection.prepareStatement(query);
				result = executeStatement(statement, true);
				String parameterType;
				String value;
				while (result.next()) {
					parameterType = result.getString(PROPERTY);
					value = result.getString(PROPERTY_VALUE);
					_pwdPolicydetailsMap.put(parameterType, value);
				}
				if (!Util.isEmpty(_pwdPolicydetailsMap)) {
					// password_lock_time must be present and numeric; a missing or non-numeric
					// value fails to parse and comes out as a ConnectorException from the catch
					// below.
					_pwdLockTimeVal = new Integer(_pwdPolicydetailsMap.get(PWD_LOCK_TIME));
					if (log.isInfoEnabled()) {
						log.info("The maximum amount of time any user can stay locked for application " + _applicationName + " is " + _pwdLockTimeVal + " minutes.");
					}
					// Example: 1440 minutes becomes 86400 seconds. -1 is kept as it is, so the
					// account query's (-1 = -1) test treats a user at the attempt limit as locked
					// with no time limit.
					if (_pwdLockTimeVal != DEFAULT_VALUE) {
						_pwdLockTimeVal *= 60;// converting the minutes to
												// seconds
					}
					_maxConnectAttempts = _pwdPolicydetailsMap.get(MAX_INVALID_ATTEMPTS);
					_forcePwdChangeServerPolicy = _pwdPolicydetailsMap.get(FORCE_PWD_CHANGE);
					if (log.isInfoEnabled()) {
						log.info("The maximum invalid connect attempts for user for application " + _applicationName + " is " + _maxConnectAttempts);
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception occured while fetching Password Policy details for Application : " + _applicationName + " Exception is " + e.getMessage());
				}
				throw new ConnectorException(e);
			} finally {
				closeStatement(statement);
				closeResult(result);
			}
		}
	}

	/* Inner class to iterate the result set */
	protected class SAPHANAIterator extends JDBCObjectIterator {

		/**
		 * Options and filter are kept for getNextChunkofUsers, which passes them to getResultSet.
		 */
		Map<String, Object> _ops;
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected Filter _filter;
		protected String _objectType;
		protected boolean _firstIteration = true;
		protected Iterator<?> _iterator;

		/**
		 * Hands the current _aggregatePreparedStatement and the first page to the base iterator;
		 * the same statement is re-executed for later pages.
		 */
		public SAPHANAIterator(Schema schema, ResultSet result, Connection con, Map<String, Object> options, Filter filter, String objectType) {
			super(schema, _aggregatePreparedStatement, result, con);
			_ops = options;
			_result = result;
			_schema = schema;
			_connection = con;
			_filter = filter;
			_objectType = objectType;
		}

		/**
		 * Builds the object for the current row into _next. On the last row of a full page, the
		 * row's identity is saved as _lastEntityName, the lower bound for the next page;
		 * buildObject also stores each row's id there.
		 */
		public void populateResourceObject() throws ConnectorException {
			try {
				if (currentCount == _pageSize) {
					String attrName = _schema.getIdentityAttribute();
					_lastEntityName = _result.getInt(attrName);
				}
				if (log.isDebugEnabled()) {
					log.debug("Current count : " + currentCount + " of chunksize");
				}
				_next = SAPHANAConnector.this.buildObject(_connection, _schema, _result);
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception on populateResourceObject for application " + _applicationName + " eception is : " + e.getMessage());
				}
				throw new ConnectorException(e.getMessage(), e);
			}
		}

		/**
		 * Advances the result set and builds the next object, so all reading happens here and next
		 * only returns the result. When a page runs out, a count below _pageSize means the data is
		 * exhausted, while a full count resets the counter and fetches the next page. Example with
		 * page size 1000: after 1000 rows the next call queries again, and a page of 437 rows ends
		 * the iteration. Failures other than NullPointerException are rethrown wrapped in
		 * RuntimeException, since hasNext cannot declare checked exceptions.
		 */
		@Override
		public boolean hasNext() {
			boolean hasNextStatus = true;
			try {

				if (_result.next()) {
					currentCount++;
					populateResourceObject();
				} else if (currentCount < _pageSize) {
					hasNextStatus = false;
				} else {
					// the chunk was full, fetch the next set of users.
					currentCount = 0;
					hasNextStatus = getNextChunkofUsers(_filter, _ops);
				}

			} catch (Exception e) {
				if (e instanceof NullPointerException) {
					if (log.isErrorEnabled()) {
						log.error("Exception on hasNext method for application : " + _applicationName + " exception is : " + e);
					}
				} else {
					if (log.isErrorEnabled()) {
						log.error("Exception on hasNext method for application : " + _applicationName + " exception is : " + e);
					}
					throw new RuntimeException(e);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("hasNextStatus is " + hasNextStatus);
			}
			return hasNextStatus;
		}

		/**
		 * Returns the object hasNext built without moving the result set, so each call must follow
		 * a hasNext; before any object has been built it throws NoSuchElementException.
		 */
		@Override
		public ResourceObject next() {
			if (null != _next) {
				return _next;
			}
			throw new NoSuchElementException();
		}

		/**
		 * Closes the shared statements, the current page's result set and the connection that
		 * iterateObjects left open.
		 */
		@Override
		public void close() {
			closeStatements();
			SAPHANAConnector.this.closeResult(_result);
			SAPHANAConnector.this.closeConnection(_connection);
		}

		private void closeStatements() {
			SAPHANAConnector.this.closeStatement(_aggregatePreparedStatement);
			SAPHANAConnector.this.closeStatement(_rolePreparedStatement);
			SAPHANAConnector.this.closeStatement(_rolePreparedStatementWithSchema);
			SAPHANAConnector.this.closeStatement(_rolePreparedStatementWithoutSchema);
			SAPHANAConnector.this.closeStatement(_privilegePreparedStatement);
		}

		/**
		 * Re-runs the main statement with the saved _lastEntityName and reads the first row of the
		 * new page, building its object. Returns false when the new page is empty. The previous
		 * page's result set is closed first.
		 */
		public boolean getNextChunkofUsers(Filter filter, Map<String, Object> options) throws ConnectorException {
			boolean more = false;
			if (log.isDebugEnabled()) {
				log.debug("Fetch Next Entity for application : " + _applicationName + " after " + _lastEntityName);
			}
			try {
				SAPHANAConnector.this.closeResult(_result);
				_result = SAPHANAConnector.this.getResultSet(this._connection, this._schema, filter, options);
				if (_result.next()) {
					currentCount++;
					populateResourceObject();
					more = true;
				} else {
					if (log.isDebugEnabled()) {
						log.debug("No more data to fetch");
					}
				}
			} catch (ConnectorException e) {
				throw e;
			} catch (Exception e) {
				throw new ConnectorException(e.getMessage(), e);
			}
			return more;
		}
	}

	/**
	 * Turns the current row into a ResourceObject. Columns become attributes, an optional
	 * buildMapRule adds more, and for accounts USER_STATUS becomes the IIQDisabled or IIQLocked
	 * flag. Extras follow: authentication types, date-only start and end dates, the force-password
	 * flag, role lists and privilege lists. Each extra is added only when the schema defines the
	 * matching attribute.
	 */
	private ResourceObject buildObject(Connection connection, Schema schema, ResultSet result) throws SQLException, ConnectorException {
		// get the schema for native object type of the account
		String idAttrName = schema.getIdentityAttribute();
		objectCount++;
		if (log.isDebugEnabled()) {
			log.debug("Entered buildObject method and count of object fetched for application : " + _applicationName + " is " + objectCount);
		}
		ResourceObject object = null;
		int id = 0;
		try {
			// The identity is read as an int, so the identity attribute must be a numeric column
			// such as user_id or role_id; storing it also moves the paging key forward.
			if (null != idAttrName) {
				id = result.getInt(idAttrName);
				_lastEntityName = id;

			}
			Map<String, Object> iterateDataMap = buildMapFromResultSetData(result);
			String buildMapRule = getStringAttribute("buildMapRule");
			if (Util.isNotNullOrEmpty(buildMapRule)) {
				if (log.isDebugEnabled()) {
					log.debug("BuildMap Rule is configured for application " + _applicationName);
				}
				// buildMap receives the shared _ruleState, so a rule can carry values from row to
				// row within one read.
				Map<String, Object> mapWithCustAttrs = buildMap(result, schema, _ruleState, connection);
				if (!Util.isEmpty(mapWithCustAttrs)) {
					iterateDataMap.putAll(mapWithCustAttrs);
				}
			}
			if (_currObjType == ObjectType.ACCOUNT) {
				handleStatusMapping(iterateDataMap, id);
			}
			object = buildResourceObjectFromMap(schema, iterateDataMap);
			// For Authentication Type
			AttributeDefinition authType = schema.getAttributeDefinition(AUTHENTICATION_TYPE);
			if (authType != null) {
				// Example: a user with password and X509 enabled gets [Password, X509].
				List<String> authTypeList = getAuthenticationTypeList(result);
				if (!Util.isEmpty(authTypeList)) {
					object.put(AUTHENTICATION_TYPE, authTypeList);// putting the
																	// converted
																	// value of
																	// authType
																	// flag into
																	// resource
																	// object.
				}
			}
			// For Start Date
			AttributeDefinition validStartDate = schema.getAttributeDefinition(VALID_FROM);
			if (validStartDate != null) {
				// Reads the column under the same expression text used in the select list, which
				// yields the date without its time part.
				String startDate = result.getString(START_DATE_WITHOUT_TIMESTAMP);
				if (!Util.isEmpty(startDate)) {
					object.put(VALID_FROM, startDate);// putting the converted
														// value of
														// START_DATE_WITHOUT_
														// TIMESTAMP attribute
														// into resource object.
				}
			}
			// For End Date
			AttributeDefinition validEndDate = schema.getAttributeDefinition(VALID_UNTIL);
			if (validEndDate != null) {
				String endDate = result.getString(END_DATE_WITHOUT_TIMESTAMP);
				if (!Util.isEmpty(endDate)) {
					object.put(VALID_UNTIL, endDate);// putting the converted
														// value of
														// END_DATE_WITHOUT_
														// TIMESTAMP attribute
														// into resource object.
				}
			}
			String schemaName = null;
			if (_currObjType == ObjectType.ACCOUNT) {
				AttributeDefinition attrForcePasswordChange = schema.getAttributeDefinition(ATTR_FORCE_PWD_CHG_ON_NEXT_LOGON);
				AttributeDefinition catalogRolesDef = schema.getAttributeDefinition(ATTR_CATALOG_ROLES);
				AttributeDefinition repositoryRolesDef = schema.getAttributeDefinition(ATTR_REPOSITORY_ROLES);
				// Accounts get CATALOG_ROLES and REPOSITORY_ROLES as role IDs; no schema is
				// passed, so the plain grantee lookup is used.
				if (null != catalogRolesDef || null != repositoryRolesDef) {
					addObjectRoles(connection, object, id, null);
				}
				if (attrForcePasswordChange != null) {
					String forcePasswordChangeOnNextLogin = result.getString(PASSWORD_CHANGE_NEEDED);
					if (!Util.isEmpty(forcePasswordChangeOnNextLogin)) {
						// TRUE maps to YES and any other non-empty value to NO, the same words
						// handleAttributeRequestAccount accepts.
						if (forcePasswordChangeOnNextLogin.equals("TRUE")) {
							object.put(ATTR_FORCE_PWD_CHG_ON_NEXT_LOGON, "YES");
						} else {
							object.put(ATTR_FORCE_PWD_CHG_ON_NEXT_LOGON, "NO");
						}

					}
				}
				if (log.isInfoEnabled()) {
					log.info("Building object for user: " + object.get(ATTR_USERNAME) + " with ID :" + id + " for application " + _applicationName);
				}
			} else {

				if (_currObjType == ObjectType.CATALOG_ROLE) {
					/*
					 * This code block, will be executed every time we need to
					 * build the complete object-> In cases of both iterate
					 * objects (aggregation) and getObject (reconciliation)
					 */
					if (_finalColumnNames.contains(ATTR_ROLE_SCHEMA_NAME)) {
						// Example: role MY_ROLE in schema APP gets ROLE_NAME and display name
						// APP.MY_ROLE, and schemaName stays set for the lookups below.
						schemaName = result.getString(ATTR_ROLE_SCHEMA_NAME);
						if (Util.isNotNullOrEmpty(schemaName)) {
							/*
							 * Prefix the role name with its schema, so roles
							 * with the same name in different schemas are
							 * kept apart.
							 */
							String roleName = result.getString(ATTR_ROLE_NAME);
							String finalRoleName = resolveRoleName(roleName, schemaName);
							object.put(ATTR_ROLE_NAME, finalRoleName);
							object.setDisplayName(finalRoleName);
						}
					}
				}
				if (log.isInfoEnabled()) {
					log.info("Building object for role: " + object.get(ATTR_ROLE_NAME) + " for application " + _applicationName);
				}
				AttributeDefinition grantedRoles = schema.getAttributeDefinition(ATTR_GRANTED_ROLES);
				if (null != grantedRoles) {
					// When schemaName is set, addObjectRoles strips it again and matches grants on
					// role name plus schema.
					addObjectRoles(connection, object, id, schemaName);
				}
			}
			AttributeDefinition sysPrivs = schema.getAttributeDefinition(ATTR_SYSTEM_PRIVILEGES);
			AttributeDefinition appPrivs = schema.getAttributeDefinition(ATTR_APPLICATION_PRIVILEGES);
			if (null != sysPrivs || null != appPrivs) {
				// Privileges are looked up by display name. For a schema-qualified catalog role the
				// plain role name is used for the lookup and the display name restored afterwards.
				String displayName = object.getDisplayName();
				if (Util.isNotNullOrEmpty(schemaName)) {
					object.setDisplayName(result.getString(ATTR_ROLE_NAME));
				}
				// The finally block restores the display name even when addPrivileges throws.
				try {
					addPrivileges(connection, object, id);
				} finally {
					object.setDisplayName(displayName);
				}
			}
			if (!Util.isEmpty(iterateDataMap)) {
				iterateDataMap.clear();
			}
			if (log.isDebugEnabled()) {
				log.debug("Exit buildObject method for application : " + _applicationName + " for id: " + id);
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found on build object for application : " + _applicationName + " for id: " + id);
				log.error("Exception is " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found on build object for application : " + _applicationName + " for id: " + id);
				log.error("Exception is " + e.getMessage(), e);
			}
			throw new ConnectorException(e.getMessage(), e);
		}
		return object;
	}

	/**
	 * Wraps the text in double quotes and doubles any quote inside it, so a"b becomes "a""b";
	 * quoted names keep their case in SQL.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Joins schema and role with a dot and adds no quoting of its own: APP and MY_ROLE give
	 * APP.MY_ROLE. getRoleNames passes parts that are already quoted.
	 */
	public String resolveRoleName(String roleName, String schemaName) throws SQLException {
		StringBuffer finalRoleName = new StringBuffer();
		finalRoleName.append(schemaName);
		finalRoleName.append(DELIMITER);
		finalRoleName.append(roleName);
		return finalRoleName.toString();
	}

	/**
	 * Maps the account query's USER_STATUS to flags: 1 sets IIQDisabled, 2 sets IIQLocked, and 0
	 * is only logged. Example: with a limit of 6 attempts and a lock time of 86400 seconds, a user
	 * with 6 invalid attempts, the last one 100 seconds ago, gets status 2. A deactivated user
	 * gets 1 whatever its attempts, because the CASE tests deactivation first.
	 */
	private void handleStatusMapping(Map<String, Object> resultSetMap, int id) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Entered handleStatusMapping method for application : " + _applicationName);
		}
		Object userStatusCode = null;
		if (!Util.isEmpty(resultSetMap)) {
			userStatusCode = resultSetMap.get(USER_STATUS);
		}
		String userName = (String) resultSetMap.get(ATTR_USERNAME);

		try {
			int userStatus = DEFAULT_VALUE;
			if (null != userStatusCode) {
				userStatus = (int) ((Integer) userStatusCode);
				if (userStatus == 1) {
					// Deactivated
					resultSetMap.put("IIQDisabled", new Boolean(true));
					if (log.isDebugEnabled()) {
						log.debug("User " + userName + " with ID " + id + " for application : " + _applicationName + " is deactivated. ");
					}
				} else if (userStatus == 2) {
					// Locked
					resultSetMap.put("IIQLocked", new Boolean(true));
					if (log.isDebugEnabled()) {
						log.debug("User " + userName + " with ID " + id + " for application : " + _applicationName + " is locked. ");
					}
				} else if (userStatus != DEFAULT_VALUE) {
					// User is Active
					if (userStatus == 0) {
						if (log.isInfoEnabled()) {
							log.debug("User " + userName + " with ID " + id + " for application : " + _applicationName + " is active. ");
						}
					}
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found in handleStatusMapping for user name " + userName + " with userID " + id + " for application : " + _applicationName + " Exception is " + e);
			}
			throw e;
		}
		if (log.isDebugEnabled()) {
			log.debug("Exit handleStatusMapping method for application : " + _applicationName);
		}
	}

	/**
	 * Looks up the privileges granted to the object's display name and stores system and
	 * application privileges as separate lists. An empty list is not stored, so a missing
	 * attribute means none were found.
	 */
	private void addPrivileges(Connection connection, ResourceObject object, int id) throws ConnectorException, SQLException {
		if (log.isDebugEnabled()) {
			log.debug("Enter addPrivileges for id: " + id + " for application " + _applicationName);
		}
		String objName = null;
		ResultSet result = null;
		try {
			objName = getObjectName(object);
			String objectType = null;
			String privilege = null;
			_privilegePreparedStatement.setString(1, objName);
			result = _privilegePreparedStatement.executeQuery();
			List<String> systemPrivileges = new ArrayList<>();
			List<String> applicationPrivileges = new ArrayList<>();
			while (result.next()) {
				objectType = result.getString(OBJECT_TYPE); // system or
															// application
															// privilege
				if (objectType.equalsIgnoreCase(SYSTEM_PRIVILEGE)) {
					privilege = result.getString(PRIVILEGE);
					systemPrivileges.add(privilege);
				} else if (objectType.equalsIgnoreCase(APPLICATION_PRIVILEGE)) {
					privilege = result.getString(PRIVILEGE);
					applicationPrivileges.add(privilege);
				}
			}
			if (!Util.isEmpty(systemPrivileges)) {
				object.put(ATTR_SYSTEM_PRIVILEGES, systemPrivileges);
			} else if (log.isDebugEnabled()) {
				log.debug("There are no system privileges assigned for id : " + id + " for application " + _applicationName);
			}
			if (!Util.isEmpty(applicationPrivileges)) {
				object.put(ATTR_APPLICATION_PRIVILEGES, applicationPrivileges);
			} else if (log.isDebugEnabled()) {
				log.debug("There are no application privileges assigned for id : " + id + " for application " + _applicationName);
			}
		} finally {
			closeResult(result);
		}
		if (log.isDebugEnabled()) {
			log.debug("exit addPrivileges for " + id + " for application " + _applicationName);
		}
	}

	/**
	 * Turns the six IS_*_ENABLED columns into labels in a fixed order; these columns are in the
	 * select list because buildColumnNames adds them for accounts.
	 */
	private List<String> getAuthenticationTypeList(ResultSet result) throws SQLException {
		List<String> authTypeList = new ArrayList<String>();
		if (result.getBoolean(IS_PASSWORD_ENABLED)) {
			authTypeList.add(PASSWORD);
		}
		if (result.getBoolean(IS_KERBEROS_ENABLED)) {
			authTypeList.add(KERBEROS);
		}
		if (result.getBoolean(IS_SAML_ENABLED)) {
			authTypeList.add(SAML);
		}
		if (result.getBoolean(IS_X509_ENABLED)) {
			authTypeList.add(X509);
		}
		if (result.getBoolean(IS_SAP_LOGON_TICKET_ENABLED)) {
			authTypeList.add(SAP_LOGON_TICKET);
		}
		if (result.getBoolean(IS_SAP_ASSERTION_TICKET_ENABLED)) {
			authTypeList.add(SAP_ASSERTION_TICKET);
		}
		return authTypeList;
	}

	/**
	 * Builds the main query. For an unfiltered account schema it selects the user columns plus
	 * aggregated user parameters and the computed USER_STATUS, over users left-joined to
	 * user_parameters, limited to users whose validity period covers the current time. Role
	 * schemas select from roles, split by creator. The identity filter is = ? when _lastEntityName
	 * is 0, as in getObject, and > ? otherwise, as in paging.
	 */
	private String iterateObjectsSQL(Schema schema, Filter filter, Map<String, Object> options, Connection connection) throws ConnectorException, SQLException {
		if (log.isDebugEnabled()) {
			log.debug("Enter iterateObjectsSQL for application " + _applicationName);
		}
		StringBuffer sql = new StringBuffer();
		String csvList;
		String nativeObjectType = schema.getNativeObjectType();
		csvList = buildColumnNames(schema, options, connection);
		// A null column list falls back to all columns.
		if (csvList == null) {
			csvList = "*";
		}
		sql.append("select ");
		sql.append(csvList);
		if (filter == null && nativeObjectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
			// Each MAX picks the single parameter row of its kind from the joined user_parameters
			// rows, and the group by below folds them into one row per user.
			sql.append(" , MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT, MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS ");
			sql.append(", MAX(CASE WHEN user.USER_DEACTIVATED = 'TRUE'");
			sql.append(" THEN 1");
			// The lock test follows the policy: attempts at or over the limit and, unless the lock
			// time is -1, the last failed attempt within the lock time. Both numbers are
			// concatenated in as literals, so the policy must be loaded before this runs.
			sql.append(" WHEN ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
			sql.append("(( " + _pwdLockTimeVal + " = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " )))");
			sql.append(" THEN 2");
			sql.append(" ELSE 0");
			sql.append(" END)");
			sql.append(" USER_STATUS from ");
			sql.append(" users user left join user_parameters userparam on user.user_name=userparam.user_name , SYS.M_PASSWORD_POLICY PP");
			sql.append(" where (user.valid_from <= current_timestamp and (user.valid_until >= current_timestamp or user.valid_until is NULL))");

			if (_lastEntityName == 0) {
				// group by repeats the column list, so every column that is not aggregated is
				// grouped.
				sql.append(" and user.user_id = ? group by ");
				sql.append(csvList);
				sql.append(" order by user_id ");
			} else {

				sql.append(" and user.user_id > ? group by ");
				sql.append(csvList);
				sql.append(" order by user_id ");
			}

		} else {
			// Catalog roles are those not created by _SYS_REPO; repository roles, and the group
			// type, are those created by it.
			if (nativeObjectType.equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())) {
				sql.append(" from roles where creator != '");
			} else {
				if (nativeObjectType.equalsIgnoreCase(ObjectType.REPOSITORY_ROLE.toString()) || nativeObjectType.equalsIgnoreCase(SCHEMA_OBJ_TYPE_GRP)) {
					sql.append(" from roles where creator = '");
				} else {
					// Also reached by an account schema when a filter is given, because the
					// account query is built only without one.
					throw new ConnectorException("The schema for objectType : " + nativeObjectType + " is not configured for " + _applicationName);
				}
			}
			if (_lastEntityName == 0) {
				sql.append(SYS_REPO_USER);
				sql.append("' and role_id = ? order by role_id ");
			} else {
				sql.append(SYS_REPO_USER);
				sql.append("' and role_id > ? order by role_id ");
			}
		}
		if (log.isDebugEnabled()) {
			if (_lastEntityName == 0) {
				log.debug("The getObject sql query for application " + _applicationName + " is " + sql.toString());
				log.debug("Exit iterateObjectsSQL for application " + _applicationName);
			} else {
				log.debug("The final aggregation sql query for application " + _applicationName + " is " + sql.toString());
				log.debug("Exit iterateObjectsSQL for application " + _applicationName);
			}
		}
		return sql.toString();
	}

	/**
	 * Builds the column list of the aggregation query from the attributes to
	 * retrieve, leaving out the attributes which are not native columns (such
	 * as system and application privileges).
	 * 
	 * @param schema
	 * @param options
	 * @param connection
	 * @return
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private String buildColumnNames(Schema schema, Map<String, Object> options, Connection connection) throws ConnectorException, SQLException {
		// Decides the select list: the attribute names to retrieve, plus extra account or
		// catalog-role columns that buildObject reads, kept only where they match a real column of
		// users or roles. The real columns are learned by running the empty USER_QUERY or
		// ROLE_DATA_QUERY and reading its labels. Some names are then rewritten for the joined
		// query.
		if (log.isDebugEnabled()) {
			log.debug("Enter buildColumnNames for application " + _applicationName);
		}
		String csvList = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			List<String> attrNames = getAttributesToRetrieve(schema.getObjectType(), options);
			/*
			 * The following if block adds the attributes not already a part of
			 * the schema (has to be aggregated to be used in rules)
			 */
			if (attrNames != null) {
				// getAuthenticationTypeList and the force-password check in buildObject read these
				// columns even when the schema does not list them.
				if (_currObjType == ObjectType.ACCOUNT) {
					attrNames.add(IS_PASSWORD_ENABLED);
					attrNames.add(IS_KERBEROS_ENABLED);
					attrNames.add(IS_SAML_ENABLED);
					attrNames.add(IS_X509_ENABLED);
					attrNames.add(IS_SAP_LOGON_TICKET_ENABLED);
					attrNames.add(IS_SAP_ASSERTION_TICKET_ENABLED);
					attrNames.add(PASSWORD_CHANGE_NEEDED);
				} else {
					if (_currObjType == ObjectType.CATALOG_ROLE) {
						attrNames.add(ATTR_ROLE_SCHEMA_NAME);
					}
				}
			}
			result = getResultSetMetaData(connection, statement);
			// The statement is taken back from the result set because getResultSetMetaData cannot
			// hand its local statement to this caller; it is needed here so finally can close it.
			statement = (PreparedStatement) result.getStatement();
			List<String> columnNames = getColumnNamesAndLabels(result);
			_finalColumnNames = new ArrayList<String>();
			/*
			 * Keep only the attribute names which match a column of the table.
			 */
			for (String attrName : Util.iterate(attrNames)) {
				for (String columnname : Util.iterate(columnNames)) {
					// Matching ignores case but keeps the attribute's own spelling, which later
					// checks such as contains(USER_NAME) depend on.
					if (attrName.equalsIgnoreCase(columnname)) {
						_finalColumnNames.add(attrName);
					}
				}
			}
			/* Work around to find out the attributes to be ignored in aggregation query */
			attrNames.removeAll(_finalColumnNames);
			if (log.isDebugEnabled()) {
				log.debug("Attributes which are ignored from csvlist of aggregate query " + attrNames);
			}
			// USER_NAME exists both in users and in the joined user_parameters, so it is qualified
			// as user.user_name. The rewritten entries move to the end of the list.
			if (Util.nullSafeContains(_finalColumnNames, ATTR_USERNAME)) {
				_finalColumnNames.remove(ATTR_USERNAME);
				_finalColumnNames.add("user.user_name");
			}
			// Start and end dates are selected through to_date, and buildObject reads them back
			// under these same expressions.
			if (Util.nullSafeContains(_finalColumnNames, VALID_FROM)) {
				_finalColumnNames.remove(VALID_FROM);
				_finalColumnNames.add(START_DATE_WITHOUT_TIMESTAMP);
			}
			if (Util.nullSafeContains(_finalColumnNames, VALID_UNTIL)) {
				_finalColumnNames.remove(VALID_UNTIL);
				_finalColumnNames.add(END_DATE_WITHOUT_TIMESTAMP);
			}
			// Example: [USER_ID, USER_NAME, VALID_FROM] becomes the list USER_ID, user.user_name,
			// to_date(VALID_FROM).
			csvList = Util.listToCsv(_finalColumnNames);
			if (log.isDebugEnabled()) {
				log.debug("exit buildColumnNames for application " + _applicationName);
			}
		} finally {
			closeStatement(statement);
			closeResult(result);
		}
		return csvList;
	}

	/**
	 * Runs the where 1<>1 query for the current object type, which returns no rows, only column
	 * metadata. On failure the statement is closed here; on success the caller closes it through
	 * the result set.
	 */
	private ResultSet getResultSetMetaData(Connection connection, PreparedStatement statement) throws SQLException, ConnectorException {
		ResultSet results = null;
		if (_currObjType == ObjectType.ACCOUNT) {
			statement = connection.prepareStatement(USER_QUERY);
		} else {
			statement = connection.prepareStatement(ROLE_DATA_QUERY);
		}
		try {
			results = executeStatement(statement, true);
		} catch (Exception e) {
			closeStatement(statement);
			throw e;
		}
		return results;
	}

	/**
	 * Grant lookups match the grantee by this display name, so it must hold the user or role name
	 * as stored on the database.
	 */
	private String getObjectName(ResourceObject object) {
		return object.getDisplayName();
	}

	/**
	 * This function adds all the group (catalog/repository roles) names to a
	 * user.
	 * 
	 * @param connection
	 * @param object
	 * @param id
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	void addObjectRoles(Connection connection, ResourceObject object, int id, String schemaName) throws SQLException, ConnectorException {
		// Collects the roles granted to the object's name. For accounts, role IDs are split by
		// creator into REPOSITORY_ROLES (_SYS_REPO) and CATALOG_ROLES; for role objects, role
		// names go into GRANTED_ROLES. Catalog role objects with schema support use the
		// schema-aware statements.
		if (log.isDebugEnabled()) {
			log.debug("Enter addObjectRoles for id: " + id + " for application " + _applicationName);
		}
		String objName = null;
		ResultSet result = null;
		try {
			objName = getObjectName(object);
			// Example: display name APP.MY_ROLE with schema APP gives MY_ROLE, the name stored as
			// grantee.
			if (Util.isNotNullOrEmpty(schemaName)) {
				objName = StringUtils.substringAfter(objName, DELIMITER);
			}
			String creator = null;// object creator
			String roleName = null;// name of the role
			String roleID = null;// ID of the role
			String roleSchemaName = null;// schema of the role
			if (_currObjType == ObjectType.CATALOG_ROLE && _finalColumnNames.contains(ATTR_ROLE_SCHEMA_NAME)) {
				// With a schema, a grant must match both name and schema; without one, only grants
				// whose grantee schema is null count.
				if (Util.isNotNullOrEmpty(schemaName)) {
					_rolePreparedStatementWithSchema.setString(1, objName);
					_rolePreparedStatementWithSchema.setString(2, schemaName);
					result = _rolePreparedStatementWithSchema.executeQuery();
				} else {
					_rolePreparedStatementWithoutSchema.setString(1, objName);
					result = _rolePreparedStatementWithoutSchema.executeQuery();
				}
			} else {
				_rolePreparedStatement.setString(1, objName);
				result = _rolePreparedStatement.executeQuery();
			}

			List<String> catalogRoles = new ArrayList<String>();
			List<String> repositoryRoles = new ArrayList<String>();
			List<String> grantedRoles = new ArrayList<String>();

			while (result.next()) {
				creator = result.getString(CREATOR);
				roleName = result.getString(ATTR_ROLE_NAME);
				if (_currObjType == ObjectType.CATALOG_ROLE) {
					if (_finalColumnNames.contains(ATTR_ROLE_SCHEMA_NAME)) {
						roleSchemaName = result.getString(ATTR_ROLE_SCHEMA_NAME);
					}
				}
				if (creator.equalsIgnoreCase(SYS_REPO_USER)) {
					// Repository Roles
					roleID = result.getString(ATTR_ROLEID);
					repositoryRoles.add(roleID);
				} else {
					// Catalog Roles
					roleID = result.getString(ATTR_ROLEID);
					catalogRoles.add(roleID);
				}

				// roleSchemaName is read only for catalog role objects, so the role names of
				// accounts and repository roles stay unqualified.
				if (Util.isNotNullOrEmpty(roleSchemaName)) {
					roleName = resolveRoleName(roleName, roleSchemaName);
				}
				grantedRoles.add(roleName);
			}
			// Lists are stored only when they are non-empty.
			if (_currObjType == ObjectType.ACCOUNT) {
				if (!Util.isEmpty(repositoryRoles)) {
					object.put(ATTR_REPOSITORY_ROLES, repositoryRoles);
				} else if (log.isDebugEnabled()) {
					log.debug("There are no Repository roles assigned for id : " + id + " for application " + _applicationName);
				}

				if (!Util.isEmpty(catalogRoles)) {
					object.put(ATTR_CATALOG_ROLES, catalogRoles);
				} else if (log.isDebugEnabled()) {
					log.debug("There are no Catalog roles assigned for id : " + id + " for application " + _applicationName);
				}
			} else {

				if (!Util.isEmpty(grantedRoles)) {
					object.put(ATTR_GRANTED_ROLES, grantedRoles);
				} else if (log.isDebugEnabled()) {
					log.debug("There are no roles assigned for id : " + id + " for application " + _applicationName);
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception found on addObjectRoles for id : " + id + " for application " + _applicationName);
				log.error("Exception is " + e.getMessage(), e);
			}
			throw new ConnectorException(e);
		} finally {
			closeResult(result);
		}
		if (log.isDebugEnabled()) {
			log.debug("exit addObjectRoles for " + id + " for application " + _applicationName);
		}
	}

	/**
	 * Builds a map of column label to value for the current row, leaving out
	 * null values. Returns null if no column has a value.
	 * 
	 * @param result
	 * @return
	 * @throws ConnectorException
	 */
	public Map<String, Object> buildMapFromResultSetData(ResultSet result) throws ConnectorException {
		// Keys are column labels, so the account query's computed USER_STATUS, TIME_ZONE,
		// SESSION_CLIENT and EMAIL_ADDRESS appear next to the table columns; handleStatusMapping
		// reads USER_STATUS from this map.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<String> columns = getColumnNamesAndLabels(result);
			for (String column : columns) {
				if (log.isDebugEnabled()) {
					log.debug("Building attribute [" + column + "]");
				}
				Object value = result.getObject(column);
				if (value != null) {
					map.put(column, value);
				}
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
		return !map.isEmpty() ? map : null;
	}
}
