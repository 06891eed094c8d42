package branobex.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.peoplesoftv2.PeopleSoftAPI;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * The PeopleSoftHRMSConnector extends the standard PeopleSoftDirectConnector. It reads user information from the
 * PS_PERSONAL_DATA and PS_JOB tables using JDBC connections and provisions through configured rules.
 *
 * Configuration :
 *		user
 *		password
 *		url
 *		driverClass
 *		SQL
 *		getObjectSQL
 *		getSubSQL
 *		chunkToFetch
 *		exceptionToThrow
 *		buildMapRule
 *		provisionRule
 *
 * Dependencies:
 * 		commons-logging
 * 		branobex.object.Application
 * 		branobex.object.Schema
 * 		branobex.tools.GeneralException
 *
 *
 */

public class PeopleSoftHRMSConnector extends PeopleSoftDirectConnector {

	/**
	 * Hash map to store the resource object attribute and its value.
	 */
	Map<String, Object> _resourceObjectMap = new HashMap<String, Object>();
	/**
	 * Message substrings that make hasNext rethrow; loaded from exceptionToThrow in
	 * iterateObjects.
	 */
	List<String> _exceptionList = new ArrayList<String>();
	/**
	 * Hash map to store the all exception string and its message.
	 */
	Map<String, String> _map = new HashMap<String, String>();

	/** map holds personal data values for iterateObjects policy */
	Map<String, Object> _iteratePersonalDataMap = null;

	/**
	 * PeopleSoft session object passed to the provisioning rules.
	 */
	private Class<?> _oSession;

	/**
	 * Logger.
	 */
	private static final Log _log = LogFactory.getLog(PeopleSoftHRMSConnector.class);

	/**
	 * Entity Name which was persisted from the last chunk fetched
	 */
	private String _lastEntityName = "%";

	/**
	 * iterator object
	 */
	JDBCConnector.JDBCObjectIterator iterator = null;

	/**
	 * Counter used for processing into chunk
	 */
	private int currentCount = 0;

	/**
	 * Attribute in schema for fetching chunk
	 */
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

	/**
	 * Attribute in schema to store the value for exception that has to thrown
	 */
	public static final String CONFIG_EXCEPTION = "exceptionToThrow";

	/**
	 * Boolean, initially set to false to flag that there are no more
	 * objects.
	 */
	public boolean _no_rows_now = false;

	// HR_STATUS attribute key
	private static final String ATT_HR_STATUS = "HR_STATUS";

	// HR_STATUS value
	private static final String ATT_HR_STATUS_INACTIVE = "I";

	/**
	 * Source format of date text read from the database; hh is the 12-hour field.
	 */
	private static final DateFormat _displayDateformatter = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm:ss.S");

	/**
	 * Target format written into the resource object.
	 */
	private static final SimpleDateFormat _dateformatter = new SimpleDateFormat(
			"MM/dd/yyyy");

	/**Attribute for Birth Date*/
	private static final String ATT_BIRTHDATE = "BIRTHDATE";

	/**Attribute for Job Effective Date */
	private static final String ATT_JOB_EFFECTIVE_DATE = "EFFDT";

	/**Attribute for Job Hire Date */
	private static final String ATT_JOB_HIRE_DATE = "HIRE_DT";

	/**Attribute for Job Termination Date */
	private static final String ATT_JOB_TERMINATION_DT = "TERMINATION_DT";

	/**
	 * Default entries of exceptionToThrow. OUT_OF_RANGE and SQLSERVEREXCEPTION below are checked
	 * together and are not part of that list.
	 */
	private static final String TIME_OUT = "timed out";

	private static final String SOCKET_ERROR = "socket write error";

	private static final String CONN_RESET = "Connection reset";

	private static final String OUT_OF_RANGE = "out of range";

	private static final String SQLSERVEREXCEPTION = "SQLServerException";

	/**PeopleSoft connector internal used for connectivity**/
	private String CONNECTOR_INTERNAL = "branobex.connector.PeopleSoftDirectConnector";

	/** for reference */
	public static final String CONNECTOR_TYPE = "PeopleSoft HRMS v2";

	/**Page size**/
	private int _pageSize = 1000;

	/** Default aggregation query for personal data. */
	protected static StringBuilder _mainSQL = null;

	/** Default sub query for job data. */
	protected static StringBuilder _subQuerySql = null;

	protected static StringBuilder _getObjectSql = null;

	/**
	 * Constructs a new PeopleSoftHRMSConnector.
	 * @param application The Application in which this connector resides.
	 */
	public PeopleSoftHRMSConnector(Application application) {
		// initObjects rebuilds the static default queries that getDefaultAttributes offers; every
		// instance writes the same text into them.
		super(application);
		initObjects();
	}

	/**
	 * This method initializes SQL Queries.
	 */
	public void initObjects() {
		_mainSQL = new StringBuilder();
		_mainSQL.append("SELECT");
		_mainSQL.append(" Person.EMPLID,Person.NAME_PREFIX,Person.NAME_SUFFIX,Person.FIRST_NAME,Person.LAST_NAME,");
		_mainSQL.append(" Person.MIDDLE_NAME,Person.NAME,Person.NAME_TITLE,Person.ADDRESS1,Person.ADDRESS2,Person.ADDRESS3,");
		_mainSQL.append(" Person.BIRTHDATE, Person.CITY,Person.COUNTRY,Person.PREF_FIRST_NAME,Person.POSTAL,");
		_mainSQL.append(" Person.HR_RESPONSIBLE_ID,Person.STATE,Email.E_ADDR_TYPE,Email.EMAIL_ADDR,Phone.PHONE_TYPE,Phone.PHONE");
		_mainSQL.append(" FROM PS_PERSONAL_DATA Person");
		_mainSQL.append(" LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempEmail.E_ADDR_TYPE,tempEmail.EMAIL_ADDR");
		_mainSQL.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_EMAIL_ADDRESSES tempEmail ON tempPerson.EMPLID = tempEmail.EMPLID");
		// The BUSN filter sits inside the derived table, so a person without a business email is
		// still returned, with null email columns.
		_mainSQL.append(" WHERE tempEmail.E_ADDR_TYPE='BUSN') Email");
		_mainSQL.append(" ON Person.EMPLID = Email.EMPLID LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempPhone.PHONE,tempPhone.PHONE_TYPE");
		_mainSQL.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_PERSONAL_PHONE tempPhone ON tempPerson.EMPLID = tempPhone.EMPLID");
		_mainSQL.append(" WHERE tempPhone.PHONE_TYPE='BUSN') Phone");
		// The extra Email.EMPLID = Phone.EMPLID condition fills phone columns only when a business
		// email row matched as well. With no business email they are null.
		_mainSQL.append(" ON Person.EMPLID = Phone.EMPLID AND Email.EMPLID = Phone.EMPLID");
		// Paging depends on this pair. Rows are filtered to EMPLID greater than the bound key and
		// sorted by EMPLID, so the next chunk resumes after the last identity seen. A replacement
		// SQL needs the same shape to page correctly.
		_mainSQL.append(" WHERE Person.EMPLID>?");
		_mainSQL.append(" ORDER BY Person.EMPLID");


		_subQuerySql = new StringBuilder();
		getStringAttribute("getSubSQL");
		_subQuerySql.append("SELECT ");
		_subQuerySql.append(" Job.EMPL_RCD,Job.PER_ORG,Job.DEPTID,Job.JOBCODE,Job.POSITION_NBR,Job.SUPERVISOR_ID,Job.HR_STATUS,Job.EMPL_STATUS,");
		_subQuerySql.append(" Job.ACTION,Job.ACTION_REASON,Job.LOCATION,Job.FULL_PART_TIME,Job.COMPANY,Job.EMPL_TYPE,Job.OFFICER_CD,Job.EMPL_CLASS,Job.ACCT_CD,");
		_subQuerySql.append(" Job.BUSINESS_UNIT,Job.REPORTS_TO,Job.TERMINATION_DT,Job.HIRE_DT, Job.JOB_INDICATOR,Job.EMPLID,Job.EFFDT FROM PS_JOB Job WHERE Job.EMPLID = '$(identity)' and Job.JOB_INDICATOR = 'P'");
		// Job row selection: the primary job only ('P'), the latest effective date not after now
		// for that employment record, and on that date the highest EFFSEQ.
		_subQuerySql.append(" AND Job.EFFDT = (SELECT MAX(Job1.EFFDT) FROM PS_JOB Job1 WHERE Job1.EMPLID = Job.EMPLID AND Job1.EMPL_RCD = Job.EMPL_RCD AND Job1.EFFDT <= CURRENT_TIMESTAMP) ");
		_subQuerySql.append(" AND Job.EFFSEQ = (SELECT MAX(Job2.EFFSEQ) FROM PS_JOB Job2 WHERE Job2.EMPLID = Job.EMPLID AND Job2.EMPL_RCD = Job.EMPL_RCD AND Job2.EFFDT = Job.EFFDT)");

		_getObjectSql = new StringBuilder();
		getStringAttribute("getObjectSQL");
		_getObjectSql.append("SELECT");
		_getObjectSql.append(" Person.EMPLID,Person.NAME_PREFIX,Person.NAME_SUFFIX,Person.FIRST_NAME,Person.LAST_NAME,");
		_getObjectSql.append(" Person.MIDDLE_NAME,Person.NAME,Person.NAME_TITLE,Person.ADDRESS1,Person.ADDRESS2,Person.ADDRESS3,");
		_getObjectSql.append(" Person.BIRTHDATE, Person.CITY,Person.COUNTRY,Person.PREF_FIRST_NAME,Person.POSTAL,");
		_getObjectSql.append(" Person.HR_RESPONSIBLE_ID,Person.STATE,Email.E_ADDR_TYPE,Email.EMAIL_ADDR,Phone.PHONE_TYPE,Phone.PHONE");
		_getObjectSql.append(" FROM PS_PERSONAL_DATA Person");
		_getObjectSql.append(" LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempEmail.E_ADDR_TYPE,tempEmail.EMAIL_ADDR");
		_getObjectSql.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_EMAIL_ADDRESSES tempEmail ON tempPerson.EMPLID = tempEmail.EMPLID");
		_getObjectSql.append(" WHERE tempEmail.E_ADDR_TYPE='BUSN') Email");
		_getObjectSql.append(" ON Person.EMPLID = Email.EMPLID LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempPhone.PHONE,tempPhone.PHONE_TYPE");
		_getObjectSql.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_PERSONAL_PHONE tempPhone ON tempPerson.EMPLID = tempPhone.EMPLID");
		_getObjectSql.append(" WHERE tempPhone.PHONE_TYPE='BUSN') Phone");
		_getObjectSql.append(" ON Person.EMPLID = Phone.EMPLID AND Email.EMPLID = Phone.EMPLID");
		// getObjectQueryFetchSQL replaces the quoted '$(identity)' with '?', which is bound per
		// identity. It must keep exactly this quoted form to be bound.
		_getObjectSql.append(" WHERE Person.EMPLID = '$(identity)'");

		// Keys are matched as substrings of exception messages in isErrorToThrow. The first two
		// lead to the same syntax-error text.
		_map.put("ORA-00907", getMsg("query_syntax_error"));
		_map.put("Incorrect syntax", getMsg("query_syntax_error"));
		_map.put("ORA-00942", getMsg("user_permission_error"));
	}

	/**
	 * This method returns Real Connector based on the constant CONNECTOR_INTERNAL
	 * @return Connector branobex.connector.PeopleSoftDirectConnector
	 *
	 */
	private Connector getRealConnector() throws ConnectorException {
		return getRealConnector(CONNECTOR_INTERNAL);
	}

	/**
	 * testConfiguration method which is called when Test Connection button on Application screen is clicked.
	 * Tests the underlying connector and validates the configured queries.
	 * @throws  ConnectorException
	 */
	@Override
	public void testConfiguration()
			throws ConnectionFailedException, ConnectorException {
		String exception = null;
		Connection connection = null;
		try {
			exception = getMsg("connection_exception");

			// The underlying direct connector is tested first. The three queries are then
			// validated on one connection, which is closed in the finally block.
			getRealConnector().testConfiguration();

			connection = getConnection(getSchema("account"), null);

			validateIfErrors(getStringAttribute("SQL"), "sql_error", false, connection);
			validateIfErrors(getStringAttribute("getObjectSQL"), "getobjectsql_error", true, connection);
			validateIfErrors(getStringAttribute("getSubSQL"), "subquery_error", true, connection);
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception in testConnection : " + exception + " : " + e);
			// Every failure, validation included, reaches the caller as a ConnectorException
			// carrying only the message.
			throw new ConnectorException(e.getMessage());
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Returns the default configuration for the PeopleSoft HRMS Connector
	 * @return Returns the List of the <code>AttributeDefinition</code> for the connector configuration template
	 *
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(
				new AttributeDefinition("user", "string", "Connection User", true, "system"));
		config.add(new AttributeDefinition("password", "secret", "Password"));
		config.add(
				new AttributeDefinition("url", "string", "url to the database.", true,
						"jdbc:oracle:thin:@<HOST>:<PORT>:<SID>"));
		config.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true,
				"oracle.jdbc.driver.OracleDriver"));
		config.add(new AttributeDefinition("SQL", "string", "SQL Query", false, _mainSQL));

		config.add(new AttributeDefinition("getObjectSQL", "string", "getObjectSQL", false, _getObjectSql));
		config.add(new AttributeDefinition("getSubSQL", "string","Person Sub Query", false, _subQuerySql));
		config.add(new AttributeDefinition(CHUNK_SIZE_TO_FETCH, "int","attribute which is used for getting n number of data in one chunk while iteration",false,Integer.valueOf(_pageSize)));
		// exceptionToThrow defaults to the timeout, socket write and connection reset messages,
		// which hasNext rethrows.
		config.add(new AttributeDefinition(CONFIG_EXCEPTION,"string","attribute which is used for getting exception string",true,getExceptionList()));

		return config;
	}

	/**
	 * Returns the static connector type
	 * @return Returns the type of the connector
	 *
	 */
	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/**
	 * Returns a single resource object for the given identity. A ConnectorException is thrown
	 * for general connection problems.
	 * @param objectType To identify the type of object (account).
	 * @param identity The user identity.
	 * @param options A Map of name- value pairs or null if none specified.
	 * @return It returns a single resource object based on the identity received.
	 * @throws ConnectorException
	 *
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity,Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException,ConnectionFailedException, ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter the getObject of single identity: " + identity);
		}
		Connection connection = null;
		ResourceObject ro = null;
		Schema schema = getSchema(objectType);
		try {
			//Connection to the configured data source.
			connection = getConnection(schema, options);
			ro = getResourceObject(objectType, identity, options, connection);
		} catch (GeneralException e) {
			if (_log.isErrorEnabled())
				_log.error(
						"Exception on execution of the buildMap for identity: " +
								identity);
			throw new ConnectorException(e.getMessage());
		} finally {
			closeConnection(connection);
		}
		if (_log.isDebugEnabled()) {
			_log.debug(
					"Exit the getObject of single identity: " + identity);
		}
		return ro;
	}

	/**
	 * Provide cleansed resource object from the connection and identity passed.
	 * @param objectType To identify the type of object (Account).
	 * @param identity The user identity.
	 * @param options A Map of name- value pairs or null if none specified.
	 * @param connection Connection, to the configured data source.
	 * @return ro, cleansed resource object.
	 * @throws ConnectorException
	 *
	 */
	public ResourceObject getResourceObject(String objectType, String identity,Map<String, Object> options, Connection connection)
			throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug(
					"Enter the getResourceObject of single identity: " + identity);
		}

		Map<String, Object> buildRuleMap = new HashMap<String, Object>();
		ResourceObject ro = null;
		if (!Util.isEmpty(_resourceObjectMap)) {
			_resourceObjectMap.clear();
		}
		//Schema
		Schema schema = getSchema(objectType);

		//For Account objectType
		if (objectType.equals("account")) {
			//Escaping specialCharactor
			if(null != identity){
				// Queries are bound and logs written with the escaped identity, not the one passed
				// in.
				identity = JdbcUtil.escapeSpecialCharactor(identity,JdbcUtil.ConnectorType.PeopleSoftHRMSConnector);
			}
			try {
				//BuildMap rules
				buildRuleMap = buildMapRule(schema, new HashMap<String, Object>(), connection,identity, buildRuleMap);
				if (!Util.isEmpty(buildRuleMap)) {

					// Convert Birthdate date format
					if (buildRuleMap.get(ATT_BIRTHDATE) != null) {
						// Dates arrive as text in the _displayDateformatter form, year-month-day
						// with a time. They are rewritten as month/day/year without the time. A
						// value that fails to parse becomes null here, and a value that is not a
						// String fails the cast in getFormattedDate.
						String birthDate = getFormattedDate(buildRuleMap,ATT_BIRTHDATE);
						buildRuleMap.put(ATT_BIRTHDATE, birthDate);
					}
					// Convert Job_Eff Date date format
					if (buildRuleMap.get(ATT_JOB_EFFECTIVE_DATE) != null) {
						String effectiveDate = getFormattedDate(buildRuleMap,ATT_JOB_EFFECTIVE_DATE);
						buildRuleMap.put(ATT_JOB_EFFECTIVE_DATE, effectiveDate);
					}
					// Convert Job_Hire Date date format
					if (buildRuleMap.get(ATT_JOB_HIRE_DATE) != null) {
						String hireDate = getFormattedDate(buildRuleMap,ATT_JOB_HIRE_DATE);
						buildRuleMap.put(ATT_JOB_HIRE_DATE, hireDate);
					}
					// Convert Job_Termination Date date format
					if (buildRuleMap.get(ATT_JOB_TERMINATION_DT) != null) {
						String terminationDate = getFormattedDate(buildRuleMap,ATT_JOB_TERMINATION_DT);
						buildRuleMap.put(ATT_JOB_TERMINATION_DT, terminationDate);
					}
				}
				// buildMap already filled _resourceObjectMap, so a build rule can add or overwrite
				// attributes here. It cannot remove keys that buildMap put there.
				_resourceObjectMap.putAll(buildRuleMap);
			} catch (GeneralException e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception on execution of the buildMap for identity: " + identity);
				}
				throw new ConnectorException(e.getMessage());
			}

			// Nothing found leaves ro null; object types other than account also return null.
			if (!Util.isEmpty(_resourceObjectMap)) {
				ro = buildResourceObjectFromMap(schema,_resourceObjectMap);
				//Create disabled Schema Entry
				if (_resourceObjectMap.get(ATT_HR_STATUS) != null) {
					String hrStatus = (String) _resourceObjectMap.get(ATT_HR_STATUS);
					if (hrStatus.equals(ATT_HR_STATUS_INACTIVE)) {
						// HR_STATUS "I" marks the account disabled. Any other value, or no
						// HR_STATUS, leaves IIQDisabled unset.
						ro.put("IIQDisabled", new Boolean(true));
					}
				}
			}
			if (_log.isDebugEnabled()) {
				_log.debug("Exit the getResourceObject of single identity: " + identity);
			}
		}
		return ro;
	}

	/**
	 * Builds the attribute map of a single identity from the person query (or the data of the
	 * current iteration row) and the job sub query.
	 *
	 * @param identity
	 * @param schema
	 * @param objectType
	 * @param options
	 * @param connection
	 * @return Returns the attribute map.
	 * @throws ConnectorException
	 *
	 */
	public Map<String, Object> buildMap(String identity, Schema schema,String objectType, Map<String, Object> options,Connection connection)
			throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter the buildMap method of single identity: "+ identity);
		}
		boolean bGetObjectQuery = true;
		Map<String, Object> subQueryResultSetMap = null;
		Map<String, Object> personQueryResultSetMap = null;

		try {
			//Without personal data from the iteration, query the single object
			if (Util.isEmpty(_iteratePersonalDataMap)) {
				//Query to retrieve object
				String getObjectSQL = getObjectQueryFetchSQL(schema,identity, bGetObjectQuery);
				//Fetch result set from query
				personQueryResultSetMap = getResultSetMapFromQuery(getObjectSQL, identity, options, connection);
				if (!Util.isEmpty(personQueryResultSetMap)) {
					//Put personQueryResultSetMap values to _resourceObjectMap
					_resourceObjectMap.putAll(personQueryResultSetMap);
				}
			} else {
				_resourceObjectMap.putAll(_iteratePersonalDataMap);
			}

			//Query to retrieve subQuery
			String getSubQuerySql = getObjectQueryFetchSQL(schema,identity, !bGetObjectQuery);
			//Fetch result set from query
			subQueryResultSetMap = getResultSetMapFromQuery(
					getSubQuerySql, identity, options, connection);
			//Put subQueryResultSetMap values to _resourceObjectMap
			if (!Util.isEmpty(subQueryResultSetMap)) {
				_resourceObjectMap.putAll(subQueryResultSetMap);
			}
			//Clear _iteratePersonalDataMap after the entry is built
			if (!Util.isEmpty(_iteratePersonalDataMap)) {
				// Emptying the field after use makes a later getObject call on this connector run
				// getObjectSQL again, instead of reusing the last iterated row.
				_iteratePersonalDataMap.clear();
			}
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception on identity:" + identity, e);
			}
			throw new ConnectorException(e);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the buildMap method of single identity: " + identity);
		}
		return _resourceObjectMap;
	}

	/**
	 * Returns the buildMap requested with proper rule context
	 *
	 * @param schema
	 * @param ruleState
	 * @param connection
	 * @param identity
	 * @param map
	 * @return Map
	 * @throws GeneralException
	 *
	 */
	public Map<String, Object> buildMapRule(Schema schema,Map<String,Object> ruleState,Connection connection,String identity,Map<String, Object> map)
			throws GeneralException,ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter the buildMapRule of single identity: " + identity);
		}
		// The map argument is replaced by buildMap's result. The rule receives that map, and its
		// return value is used instead.
		map = buildMap(identity, schema, "account", null, connection);
		String buildRule = getStringAttribute("buildMapRule");
		if (buildRule != null) {
			Map<String, Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", getApplication());
			ruleContext.put("identity", identity);
			ruleContext.put("schema", schema);
			ruleContext.put("state", ruleState);
			ruleContext.put("connection", connection);
			ruleContext.put("connector", this);
			ruleContext.put("map", map);
			//Run the rule
			Object ruleResult = runRule(buildRule, ruleContext);
			//If rule result is not in the format of Map, throw an exception
			if (!(ruleResult instanceof Map))
				throw new ConnectorException("Build Rule must return a Map.");
			map = (Map) ruleResult;
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the buildMapRule of single identity: " + identity);
		}
		return map;
	}

	/**
	 * this method calls a sql and results resultSet
	 * @param sql
	 * @param identity
	 * @param options
	 * @param connection
	 * @return Map
	 * @throws SchemaNotDefinedException
	 * @throws ObjectNotFoundException
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 *
	 */
	public Map<String, Object> getResultSetMapFromQuery(String sql,String identity, Map<String, Object> options,Connection connection)
			throws SchemaNotDefinedException, ObjectNotFoundException,ConnectionFailedException, ConnectorException {
		PreparedStatement statement = null;
		ResultSet result = null;
		Map<String, Object> resultSetMap = null;
		try {
			if (_log.isDebugEnabled()) {
				_log.debug("Enter the getResultSetMapFromPersonQuery of single identity: " + identity);
			}
			if (connection != null) {
				if (_log.isDebugEnabled()) {
					_log.debug("Retreving connection details: " + connection);
				}
				statement = getStatement(connection, sql);

				//This is added to filter with identity
				if (sql.contains("?")) {
					// Any '?' in the text makes parameter 1 the identity. A query with no '?' runs
					// without an identity filter.
					statement.setString(1, identity);
				}
				result = executeStatement(statement, false);
				// Only the first row is read; further rows, such as a second matching job record,
				// are ignored.
				if (result.next()) {
					resultSetMap = buildMapFromResultSet(result);
				}
			}
			// With no connection nothing runs, and ObjectNotFoundException follows. A query that
			// returns no rows gives a null map instead.
			if (result == null) {
				throw new ObjectNotFoundException(
						"Error while executing sql:" + sql.toString());
			}
		} catch (SQLException e) {
			if (_log.isErrorEnabled()) {
				_log.error("SQL Exception on identity:" + identity, e);
			}
			throw new ConnectorException(e.getMessage());
		} finally {
			closeStatement(statement);
			closeResult(result);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the getResultSetMapFromPersonQuery of single identity: " + identity);
		}
		return resultSetMap;
	}

	/**
	 * Returns the getObjectSQL or the Person Sub Query config of the schema, with '$(identity)'
	 * replaced by a statement parameter.
	 * @param schema
	 * @param identity
	 * @param getObjectSql
	 * @return String with sql
	 * @throws ConnectorException
	 *
	 */
	protected String getObjectQueryFetchSQL(Schema schema, String identity,boolean getObjectSql)
			throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter the getSubQueryFetchSQL of single identity: " + identity);
		}
		String finalQuery = null;
		if (getObjectSql) {
			if (getSchemaConfig(schema, "getObjectSQL") == null) {
				throw new ConnectorException("getObjectSQL cannot be blank.");
			}
			finalQuery = (String) getSchemaConfig(schema, "getObjectSQL");

		} else {
			if (getSchemaConfig(schema, "getSubSQL") == null) {
				throw new ConnectorException("Person Sub Query cannot be blank.");
			}
			finalQuery = (String) getSchemaConfig(schema, "getSubSQL");
		}

		if (Util.isNotNullOrEmpty(finalQuery)
				&& finalQuery.indexOf("'$(identity)'") > -1) {
			// Only the quoted form is swapped, quotes included: "Job.EMPLID = '$(identity)'"
			// becomes "Job.EMPLID = ?". An unquoted $(identity) stays in the text.
			finalQuery = finalQuery.replace("'$(identity)'", "?");
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the getSubQueryFetchSQL of single identity: "
					+ identity);
		}
		return finalQuery;
	}

	/**
	 * Aggregation handler that first obtains an iterator instance and then iterates the IDs and returns correct
	 * objects based on configuration.
	 *
	 * @return It returns JDBCObjectIterator - results JDBC Object Iterator
	 * @param options
	 * @param filter Object of type Filter
	 * @param objectType To identify the type of object (Account).
	 * @throws ConnectorException
	 *
	 */
	@Override
	public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType, Filter filter,Map<String, Object> options) throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter iterateObjects");
		}
		Schema schema = getSchema(objectType);

		Connection connection = null;
		PreparedStatement statement = null;
		int pageSize = 0;
		// clear the iterate personal data map
		_iteratePersonalDataMap = new HashMap<String, Object>();
		_lastEntityName = "%";
		currentCount = 0;

		try {
			_resourceObjectMap = new HashMap<String, Object>();
			// create Connection
			connection = getConnection(schema, null);
			String sql = null;
			//Validate errors
			validateIfErrors(getStringAttribute("SQL"), "sql_error", false,connection);
	    	validateIfErrors(getStringAttribute("getObjectSQL"),"getobjectsql_error", true, connection);
	    	validateIfErrors(getStringAttribute("getSubSQL"), "subquery_error", true, connection);
	    	//Query to retrieve object to iterate
			sql = iterateObjectsSQL(schema, filter, options);
			statement = getStatement(connection, sql);

			//Bind the last entity name if the sql has a parameter
			if (sql.contains("?")) {
				// The first chunk binds the initial key "%". The default SQL compares it with '>'
				// as a plain string, not as a LIKE pattern.
				statement.setString(1, _lastEntityName);
			}
			//Exception list from schema
			_exceptionList =  getListAttribute(CONFIG_EXCEPTION);
			//Page size from schema
			pageSize = getIntAttribute(CHUNK_SIZE_TO_FETCH);
			// A chunk size of zero or below leaves _pageSize as it is, which is 1000 unless an
			// earlier call changed it.
			if (pageSize > 0) {
				_pageSize = pageSize;
			}
			// setMaxRows caps each query at one chunk. Counting the rows read against this cap is
			// how hasNext decides whether another chunk may exist.
			statement.setMaxRows(_pageSize);
			if (_log.isDebugEnabled()) {
				//Log the sql query
				_log.debug("Sql query is " + sql.toString());
			}
			ResultSet results = executeStatement(statement, true);
			if (_log.isDebugEnabled()) {
				_log.debug("Inside PeopleSoftHRMSIterator");
			}
			iterator = new PeopleSoftHRMSIterator(schema, statement, results,connection,options,filter,objectType);
		} catch (SQLException e) {
			if (_log.isErrorEnabled()) {
				_log.error("SQL Exception on identity:", e);
			}
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e.getMessage());
		} catch (GeneralException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception on identity:", e);
			}
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e.getMessage());
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception on identity:", e);
			}
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e.getMessage());
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit iterateObjects");
		}
		return iterator;
	}

	/**
	 * Iterator class. Not all of the methods have been implemented.
	 *
	 */
	protected class PeopleSoftHRMSIterator extends JDBCConnector.JDBCObjectIterator {

		/**
		 * Options
		 */
		Map<String, Object> _ops;

		/**
		 * Next line.
		 */
		protected ResourceObject _next;

		/**
		 * Current result set.
		 */
		protected ResultSet _result;

		/**
		 * Current schema.
		 */
		protected Schema _schema;

		/**
		 * Current connection
		 */
		protected Connection _connection;

		/**
		 * Store filter for iteration
		 */
		protected Filter _filter;

		/**
		 * Store object type for iteration
		 */
		protected String _objectType;

		/**
		 * Statement for iteration
		 */
		protected Statement _statement;

		/**
		 * Boolean to flag being called for the first time
		 */
		protected boolean _firstIteration = true;

		/**
		 * The iterator for the list of accounts during query.
		 */
		protected Iterator<?> _iterator;

		/**
		 * Constructs a PeopleSoftHRMSIterator.
		 * @param schema The object schema
		 * @param statement The statement - Prepared
		 * @param result The resultSet from fetching SQL
		 * @param con The connection object
		 * @param options The Options map
		 * @param filter The Filter object
		 * @param objectType The identity type
		 *
		 */
		public PeopleSoftHRMSIterator(Schema schema, Statement statement, ResultSet result, Connection con,Map<String, Object> options, Filter filter,String objectType) {
			super(schema, statement, result, con);
			_ops = options;
			_result = result;
			_statement = statement;
			_schema = schema;
			_connection = con;
			_filter = filter;
			_objectType = objectType;
		}

		/**
		 * This method constructs the object of resource object class.
		 * @throws ConnectorException
		 *
		 */
		public void populateResourceObject() throws ConnectorException {
			try {
				// Only the last row of a full chunk needs its identity as the restart key.
				// buildObject below also records each row's identity, so both leave the same
				// value.
				if (currentCount == _pageSize) {
					/*As it is the last record get the unique id of it
                             and assign it to entityName for fetching next chunk*/
					String attrName = _schema.getIdentityAttribute();
					_lastEntityName = _result.getString(attrName);
				}
				if (_log.isDebugEnabled()) {
					_log.debug("Current count: " + currentCount+ " of chunksize");
				}
				_next = buildObject(_connection, _schema, _result, _ops);
			} catch (Exception e) {
				if (_log.isErrorEnabled())
					_log.error("Exception on populateResourceObject: "+ e.getMessage(), e);
				throw new ConnectorException(e);
			}
		}

		/**
		 * Check if message is to be thrown or swallowed
		 * @param message Message string
		 *
		 */
		private boolean isExceptionsToThrow(String message){
			boolean throwException = false;
			String exc = null;
			// Matching is by substring, so an entry matches any message that contains it.
			for(int i =0;i<_exceptionList.size();i++){
				exc = _exceptionList.get(i);
				if(message.indexOf(exc) > -1){
					throwException = true;
					break;
				}
			}

			// An out-of-range SQLServerException is always rethrown, whatever the configured list
			// holds. Both substrings must appear in the message.
			if(message.indexOf(OUT_OF_RANGE) > -1 && message.indexOf(SQLSERVEREXCEPTION) > -1){
				throwException = true;
			}

			return throwException;
		}

		/**
		 * Returns true if more records exist. Exceptions matching the configured exception list are
		 * rethrown, other exceptions are logged and false is returned.
		 * @return Returns true if more records exist.
		 *
		 */
		@Override
		public boolean hasNext() {
			boolean hasNextStatus = false;
			try {
				if (null != _result && _result.next()) {
					hasNextStatus = true;
					currentCount = currentCount + 1;
					populateResourceObject();
				} else {
					// A chunk shorter than _pageSize means the query ran out of rows past the last
					// key, so iteration ends here. A full chunk may be followed by more rows, so
					// the same SQL runs again after the last key. Example with a page size of
					// 1000: 2500 rows arrive as 1000, 1000 and 500, and the 500 ends it. With
					// exactly 2000 rows, a third query returns nothing and getNextChunkofUsers
					// ends it instead.
					if (currentCount < _pageSize) {
						//last entity reached
						closeOpenCursors();
						hasNextStatus = false;
					} else {
						//next chunk
						currentCount = 0;
						hasNextStatus = getNextChunkofUsers(_filter,_ops, _objectType);
					}
				}
			} catch (Exception e) {
				_log.debug("Exception on hasNext method" + e);
				// Exceptions whose message matches isExceptionsToThrow abort the aggregation as a
				// RuntimeException. Any other exception is only logged, and hasNext returns false,
				// which ends iteration as if no rows were left.
				String message = e.getMessage();
				boolean isException = isExceptionsToThrow(message);
				if(isException){
					throw new RuntimeException(e);
				}
				if (_log.isErrorEnabled())
					_log.error("Exception on hasNext method: " + e.getMessage(), e);
			}
			if(_log.isDebugEnabled()){
				_log.debug("hasNextStatus is " + hasNextStatus);
			}
			return hasNextStatus;
		}

		/**
		 * Returns the next resource object.
		 * @return Returns the next resource object.
		 *
		 */
		@Override
		public ResourceObject next() {
			// next does not advance. It returns the object hasNext prepared, so calling it twice
			// without hasNext returns the same object.
			if (_next != null)
				return _next;
			throw new NoSuchElementException();
		}

		/**
		 * Closes open cursors. Not closing the connection.
		 *
		 */
		public void closeOpenCursors() {
			// The connection stays open because the next chunk and the per-row queries reuse it;
			// close releases it.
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
				if (_log.isErrorEnabled())
					_log.error("Exception on closeOpenCursors: ", e);
			}
		}

		/**
		 * Closes this iterator. Ensures the database resources are also closed.
		 *
		 */
		@Override
		public void close() {
			closeOpenCursors();
			PeopleSoftHRMSConnector.this.closeConnection(_connection);
		}

		/**
		 * Get the next chunk of records from table and change the PreparedStatement Object
		 *
		 * @return True or False.
		 * @param options
		 * @param filter Object of type Filter.
		 * @param objectType To identify the type of object (Account).
		 * @throws ConnectorException
		 *
		 */
		public boolean getNextChunkofUsers(Filter filter,Map<String, Object> options, String objectType) throws ConnectorException {
			boolean more = false;
			PreparedStatement statement = null;
			String sql = null;
			if (_log.isDebugEnabled()) {
				_log.debug("FETCH NEXT  Entity " + _lastEntityName);
			}
			try {
				//Close open cursors
				closeOpenCursors();
				// Each chunk runs the same SQL; only the bound key changes.
				sql = iterateObjectsSQL(_schema, filter, options);
				statement = PeopleSoftHRMSConnector.this.getStatement(_connection, sql);
				_statement = statement;
				//Set max rows
				statement.setMaxRows(_pageSize);

				// Unlike the first query, the key is bound here without checking for a '?'. A
				// configured SQL therefore needs that placeholder once iteration goes past the
				// first chunk.
				statement.setString(1, _lastEntityName);
				_result = PeopleSoftHRMSConnector.this.executeStatement(statement, true);

				if (null != _result && _result.next()) {
					currentCount = currentCount + 1;
					populateResourceObject();
					more = true;
				} else {
					closeOpenCursors();
				}
			} catch(ConnectorException e){
				throw e;
			}catch(Exception e){
				throw new RuntimeException(e);
			}
			return more;
		}
	}

	/**
	 * This method provides the SQL query to aggregate using iterator
	 * @param schema
	 * @param ops
	 * @param filter
	 * @return String of SQL Query
	 * @throws ConnectorException
	 *
	 */
	private String iterateObjectsSQL(Schema schema, Filter filter,Map<String, Object> ops) throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter iterateObjectsSQL");
		}
		String fetchSql = (String) getSchemaConfig(schema, "SQL");
		StringBuffer sql = new StringBuffer();
		if (fetchSql != null) {
			//Add the SQL
			sql.append(fetchSql);

			if (_log.isDebugEnabled()) {
				_log.debug("The final sql query is " + sql.toString());
				_log.debug("Exit iterateObjectsSQL");
			}
			return sql.toString();
		} else {
			if (_log.isErrorEnabled()) {
				_log.error(
						"Aggregation failed due to error in SQL Query which cannot be blank.");
			}
			throw new ConnectorException(
					"Aggregation failed due to error in SQL Query which cannot be blank.");
		}
	}

	/**
	 * This method builds resource object against each identity which get looped
	 * @param connection
	 * @param schema
	 * @param result
	 * @param options
	 * @return ResourceObject
	 * @throws SQLException
	 * @throws ConnectorException
	 *
	 */
	private ResourceObject buildObject(Connection connection, Schema schema,ResultSet result, Map<String, Object> options)
			throws SQLException, ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter buildObject");
		}
		ResourceObject object = null;
		String id = null;
		try {
			String idAttrName = schema.getIdentityAttribute();

			if (idAttrName != null) {
				id = result.getString(idAttrName);
				// Every row's identity is kept as the restart key, so whichever row ends a full
				// chunk decides where the next chunk starts.
				_lastEntityName = id;
			}
			//Keep the personal data of the current row for buildMap
			_iteratePersonalDataMap = buildMapFromResultSet(result);
			object = getResourceObject(schema.getObjectType(), id, options, connection);
			if (_log.isDebugEnabled()) {
				_log.debug(" Exit buildObject method");
			}
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception on build object" + e.getMessage());
			}
			throw e;
		}
		return object;
	}

	/**
	 * This method adds the default exception string messages()
	 * @return List<String> list of exception strings
	 *
	 */
	private List<String> getExceptionList() {
		List<String> exceptionList = new ArrayList<String>();
		exceptionList.add(TIME_OUT);
		exceptionList.add(SOCKET_ERROR);
		exceptionList.add(CONN_RESET);
		return exceptionList;
	}

	/**
	 * This method converts the PS Date format to identity now required date format.
	 * @param srcDate Source date
	 * @return destDate Destination date
	 * @throws ConnectorException
	 *
	 */
	private String checkDateFormat(String srcDate)
			throws ConnectorException {
		String destDate = null;
		try {
			// parse reads from the start of the text and may ignore trailing characters. On
			// failure destDate stays null, and no exception leaves this method.
			Date date = _displayDateformatter.parse(srcDate);
			destDate = _dateformatter.format(date);
		} catch (java.text.ParseException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Error on converting src date " + srcDate +" to dest date " + destDate);
			}
		}
		return destDate;
	}

	/**
	 * This method calls checkDateFormat({@link #checkDateFormat(String)}) to convert the to identity now required date format.
	 * @param getObjectMap
	 * @param attribute
	 * @return tempDateObj formated date string
	 * @throws ConnectorException
	 *
	 */
	private String getFormattedDate(Map<String, Object> getObjectMap,String attribute) throws ConnectorException {
		String tempDateObj = (String) getObjectMap.get(attribute);
		if (_log.isDebugEnabled()) {
			_log.debug("Date Field "+attribute+" with value : " + tempDateObj);
		}
		tempDateObj = checkDateFormat(tempDateObj);
		return tempDateObj;
	}

	/**
	 * This method checks if the exception string matches to add additional message in front of exception string.
	 *
	 * @param message String
	 * @return String This string will contain additional message in front of exception string.
	 *
	 */
	private String isErrorToThrow(String message) {
		String throwableString = message;
		String key = null;
		String value = null;
		// The first key found in the message wins. HashMap order is unspecified, so a message
		// holding two keys has no fixed winner.
		for (Map.Entry<String, String> entry : _map.entrySet()) {
			key = entry.getKey();
			if (message.indexOf(key) > -1) {
				value = _map.get(key);
				throwableString = value;
				break;
			}
		}
		return throwableString;
	}

	/**
	 * This method returns Localized message.
	 * @param key
	 * @return Localized message from <code>Message</code> class.
	 *
	 */
	private String getMsg(String key) {
		Message msg = new Message(key, new Object[0]);
		return msg.getLocalizedMessage();
	}

	/**
	 * This method does the additional validations on various DB related queries.
	 * @param sql
	 * @param queryType
	 * @param isExpand Boolean
	 * @param conn Connection object
	 * @throws ConnectorException
	 *
	 */
	private void validateIfErrors(String sql, String queryType,boolean isExpand, Connection conn) throws ConnectorException {
		String exception = null;
		try {
			exception = getMsg(queryType);
			if (Util.isNotNullOrEmpty(sql)) {
				if (isExpand) {
					Map<String, Object> vars = getAttributes();
					if (vars == null) {
						vars = new HashMap<String, Object>();
					}
					// getObjectSQL and getSubSQL refer to $(identity). A value is supplied so the
					// reference can be expanded before validateQuery runs the text.
					vars.put("identity", "dummy");
					sql = Util.expandVariables(sql, vars);
				}
				validateQuery(sql, conn);
			} else {
				// Only the main SQL is required. A blank getObjectSQL or getSubSQL passes
				// validation here and fails later in getObjectQueryFetchSQL if missing.
				if ("sql_error".equals(queryType)) {
					throw new ConnectorException("SQL Query cannot be blank.");
				}
			}
		} catch (Exception e) {
			String message = e.getMessage();
			// A message containing a key of _map is replaced by that key's localized text; other
			// messages are kept. The result is prefixed with the localized text for queryType.
			String errorString = isErrorToThrow(message);
			if (null != errorString) {
				if (_log.isErrorEnabled())
					_log.error("Exception in testConnection : " + exception + " : " + e);
				throw new ConnectorException(exception + " : " + errorString);
			}
		}
	}

	/**
	 * This method executes Global Provisioning rule and returns ProvisioningResult.
	 * @param plan The ProvisioningPlan includes detail attribute information from identity
	 * @return ProvisioningResult ProvisioningResult is a class that contains the results and status of an asynchronous provisioning request.
	 * @throws GeneralException
	 *
	 */

	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
		ProvisioningResult result = new ProvisioningResult();
		Schema schema = null;
		String operationOption = getStringAttribute("provisionRule");
		String provisioningRule = getStringAttribute("peoplesofthrProvisionRule");
		boolean isGlobal = false;
		boolean isOperationRule = false;

		if (_log.isDebugEnabled()) {
			_log.debug("RULE TYPE IS " + operationOption);
		}
		if (null != operationOption) {
			// provisionRule selects the path. "globalRule" or no value runs the global rule once
			// for the whole plan. "operationRule" runs one rule per request, chosen by operation.
			// Any other value runs nothing and returns the empty result.
			isGlobal = "globalRule".compareTo(operationOption) == 0;
			isOperationRule = "operationRule".compareTo(operationOption) == 0;
		} else {
			isGlobal = true;
		}
		if (plan != null) {
			if (_log.isDebugEnabled())
				_log.debug("Provisioning plan1: ");
			logPlan(plan);
			List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();

			if (Util.size(requests) > 0) {
				if (_log.isDebugEnabled()) {
					_log.debug(" Account size is  " + Util.size(requests));
				}

				try {
					//Session creation
					initSessionObject();
					if (isGlobal) {
						//global rule
						if (_log.isDebugEnabled()) {
							_log.debug(" Executing Global Rule :-  " + provisioningRule);
						}
						// The global rule gets no schema and no request.
						result = handleProvisionOperations(provisioningRule,schema, plan, null, result);
					} else if (isOperationRule) {
						//operation rule
						for (ProvisioningPlan.AbstractRequest req : requests) {
							ProvisioningResult reqResult = new ProvisioningResult();
							try {
								schema = schemaForRequest(req);
								reqResult = handleObjectRequest(schema, plan, req, reqResult);
								req.setResult(reqResult);
							} catch (Exception e) {
								if (_log.isErrorEnabled()) {
									_log.error("Exception occurred in handling Object Request. ", e);
								}
								// A failing request records its error, and the loop continues with
								// the next request.
								reqResult.addError(e.getMessage());
								shouldRetry(e, null, reqResult);
								req.setResult(reqResult);
							}
						}
					} else {
						if (_log.isDebugEnabled()) {
							_log.debug(" Provisioning rule is not specified");
						}
					}
				} catch (GeneralException e) {
					result.addError(e.getMessage());
				} catch (Exception e) {
					if (_log.isErrorEnabled()) {
						_log.error("Exception occurred while executing provisioning Request. ", e);
					}
					// When the result is already marked for retry, no further retry check or error
					// is added.
					if (!result.isRetry()) {
						shouldRetry(e, null, result);
						result.addError(e.getMessage());
					}
				}
			}

			if (_log.isDebugEnabled()) {
				_log.debug("Final Provisioning plan: ");
			}
			logPlan(plan);
		}
		return result;
	}

	/**
	 * This method calls provisioning rule for Global and Operation level.
	 * @param provisionigOperationRule
	 * @param schema
	 * @param plan
	 * @param request
	 * @param result
	 * @return ProvisioningResult
	 * @throws Exception
	 *
	 */
	private ProvisioningResult handleProvisionOperations(String provisionigOperationRule,Schema schema, ProvisioningPlan plan,ProvisioningPlan.AbstractRequest request, ProvisioningResult result)
			throws Exception {

		// A missing rule, including an operation with no rule configured, gives a failed result
		// rather than an exception.
		if (Util.isNullOrEmpty(provisionigOperationRule)) {
			_log.info("ProvisioningRule must be specified.");
			result.setStatus("failed");
			result.addError(new Message("error_message_custom_provisioning_configuration", new Object[0]));
			return result;
		}
		try {
			Map<String, Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", getApplication());
			ruleContext.put("session", _oSession);
			ruleContext.put("schema", schema);
			ruleContext.put("plan", plan);
			ruleContext.put("connector", this);
			ruleContext.put("log", _log);
			if (request != null) {
				ruleContext.put("request", request);
			}
			Thread.currentThread().setContextClassLoader(
					_systemClassLoader);
			//Run the rule
			Object ruleResult = runRule(provisionigOperationRule, ruleContext);
			// A rule that returns anything else still counts as committed.
			if (ruleResult instanceof ProvisioningResult) {
				result = (ProvisioningResult) ruleResult;
			} else {
				result.setStatus("committed");
				_log.info("ProvisioningRule must return a ProvisioningResult.");
			}
		} catch (Exception e) {
			// Rule failures become errors on the result; they are not thrown to provision.
			result.addError(e.getMessage());
			return result;
		} finally {
			// The PeopleSoft session is closed after every rule run, whether it succeeded or
			// failed.
			closePeoplesoftSession();
		}
		return result;
	}

	/**
	 * This method can handle both Entitlement type and NON Entitlement type
	 * @param request
	 * @return Schema
	 * @throws SchemaNotDefinedException
	 *
	 */
	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request)
			throws SchemaNotDefinedException {
		Schema schema;
		if (request.isGroupRequest()) {
			// Group requests use the schema named by the request type, falling back to the "group"
			// schema.
			schema = getSchema(request.getType(), false);
			if (schema == null) {
				schema = getSchema("group");
			}
		} else {
			schema = getSchema("account");
		}

		return schema;
	}

	/**
	 * This method calls provisioning rules for Operation level.
	 * @param schema
	 * @param plan
	 * @param abstrReq
	 * @param result
	 * @return ProvisioningResult
	 * @throws Exception
	 *
	 */
	private ProvisioningResult handleObjectRequest(Schema schema,ProvisioningPlan plan,ProvisioningPlan.AbstractRequest abstrReq,ProvisioningResult result)
			throws Exception {
		ProvisioningPlan.ObjectOperation op = abstrReq.getOp();
		String provisionOperationRule = null;
		//Based on Operation level, provisioning
		switch (op) {
			case Create:
				provisionOperationRule = getStringAttribute("peoplesofthrCreateProvisioningRule");
				break;
			case Modify:
				provisionOperationRule = getStringAttribute("peoplesofthrModifyProvisioningRule");
				break;
			case Delete:
				provisionOperationRule = getStringAttribute("peoplesofthrDeleteProvisioningRule");
				break;
			case Enable:
				provisionOperationRule = getStringAttribute("peoplesofthrEnableProvisioningRule");
				break;
			case Disable:
				provisionOperationRule = getStringAttribute("peoplesofthrDisableProvisioningRule");
				break;
			case Unlock:
				provisionOperationRule = getStringAttribute("peoplesofthrUnlockProvisioningRule");
				break;
			default:
				if (_log.isDebugEnabled())
					_log.debug("Case not handled ");
				break;
		}
		if (_log.isDebugEnabled()) {
			_log.debug(" Provisioning rule is " + provisionOperationRule);
		}
		result = handleProvisionOperations(provisionOperationRule, schema,plan, abstrReq, result);

		return result;
	}

	/**
	 *This method initialize the Session ID; a PeopleSoft Remote Call
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 *
	 */
	public void initSessionObject() throws ConnectionFailedException,
			ConnectorException {
		String psftUserName = getStringAttribute("psuser");
		String psftUserPassword = getStringAttribute("pspassword");
		String psftHostName = getStringAttribute("host");
		String psftHostPort = getStringAttribute("port");
		// The session is created only after testComponentInterface returns. If it throws,
		// _oSession keeps its previous value.
		testComponentInterface(psftUserName, psftUserPassword, psftHostName,psftHostPort);
		// Create Session Object.
		_oSession = getSession();
	}

	/**
	 *This method returns an initialized ComponentInterface for the given name
	 * @throws ConnectorException
	 *
	 */
	public PeopleSoftAPI.ComponentInterface getCIHandle(String ciName)
			throws ConnectorException {
		PeopleSoftAPI.ComponentInterface newCI = null;
		try {
			// Initialize a ComponentInterface
			newCI = initializeCI(ciName, null);
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception while updating email"+e.getMessage());
			}
			throw e;
		}
		return newCI;
	}

	/**
	 *This method is used to update collection attribute
	 * @throws ConnectorException
	 *
	 */
	public Boolean updateCollectionAttributes(String collAttribute,Map<String, Object> collObj, PeopleSoftAPI.ComponentInterface ci,String attrType)
			throws ConnectorException {
		Boolean resultOper = false;
		List<String> types = new ArrayList<String>();
		try {
			PeopleSoftAPI.PropertyInfo info = ci.getPropertyInfoByName(collAttribute);
			if (info.isCollection()) {
				// If the property is a collection type
				PeopleSoftAPI.DataCollection collection = ci.getCollectionPropertyByName(collAttribute);
				// Types are collected first so the loop below can tell whether the requested type
				// exists anywhere in the collection.
				for (int i = 0; i < collection.getCount(); i++) {
					PeopleSoftAPI.Item item = collection.getItem(i);
					String currentType = (String) item.getPropertyByName(attrType);
					types.add(currentType);
				}

				String type = (String) collObj.get(attrType);
				// The first item that fits decides the outcome. If an item has an empty type, a
				// new item is inserted at the front. If an item has the same type, it is
				// overwritten. If the type is in no item at all, a new item is inserted at the
				// current index. Example with types [HOME, BUSN]: type BUSN skips index 0 and
				// overwrites index 1, while type CELL inserts a new item at index 0. An empty
				// collection gets no new item.
				for (int i = 0; i < collection.getCount(); i++) {
					PeopleSoftAPI.Item item = collection.getItem(i);
					String currentType = (String) item.getPropertyByName(attrType);
					if (Util.isNullOrEmpty(currentType)) {
						item = collection.insertItem(0L);
						addValue(item, ci, collObj);
						break;
					} else if (currentType.equals(type)) {
						addValue(item, ci, collObj);
						break;
					} else if (!types.contains(type)) {
						item = collection.insertItem(i);
						addValue(item, ci, collObj);
						break;
					}
				}
			}
			// call save to save the status to the database
			resultOper = ci.save();
			if (!resultOper) {
				errorHandler();
			}
			return resultOper;
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception while updating email"+e.getMessage());
			}
			throw e;
		}
	}

	/**
	 * This method sets the values of the map as properties of the collection item
	 *
	 */
	private void addValue(PeopleSoftAPI.Item item, PeopleSoftAPI.ComponentInterface ci,Map<String, Object> collObj) throws ConnectorException {
		Object value;
		String name;

		for (Map.Entry<String, Object> entry : collObj.entrySet()) {
			name = entry.getKey();
			value = entry.getValue();
			// Every entry is set on the item, the type key included.
			item.setPropertyByName(name, value);
		}
	}

	/**
	 * This method is used to update Non Collection attributes
	 * @throws ConnectorException
	 *
	 */
	public boolean updateNonCollectionAttributes(PeopleSoftAPI.ComponentInterface ci,String propertyName, Object value) throws ConnectorException {
		Boolean resultOper = false;
		try {
			ci.setPropertyByName(propertyName, value);
			// call save to save the status to the database
			resultOper = ci.save();
			if (!resultOper)
				errorHandler();
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception while updating value"+e.getMessage());
			}
			throw e;
		}
		return resultOper;
	}
}
