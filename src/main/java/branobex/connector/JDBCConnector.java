/*
 * Reads objects from a relational database over JDBC and hands provisioning to configured rules,
 * with behaviour driven by application attributes and per-schema settings. Iteration opens a
 * connection into mConn and chooses the SQL: the configured or schema-built statement, narrowed by
 * a filter, or replaced by a partition statement or a delta-table query. It runs that SQL through
 * execute and wraps the result set in JDBCObjectIterator, whose getNext calls assembleObject to
 * turn one or more consecutive rows into a ResourceObject. Row merging shares state between calls
 * through _lastRoMap and _exit, and getObject and the iterator both consult the delta-mode field.
 * getObject, testConfiguration, discoverSchema and each rule-driven provisioning call open and
 * close their own connection, while the iterator closes mConn's connection in close. Filters
 * become SQL text through SQLFilterVisitor, and ParsedSQLStatement rewrites a configured statement
 * to take them.
 */
package branobex.connector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * A second iterateObjects call on the same instance replaces mConn and resets _exit and the delta
 * flag, so the fields below hold the state of one iteration at a time.
 */
public class JDBCConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(JDBCConnector.class);

	public static String CONNECTOR_TYPE =  "JDBC";
	public static String CONNECTOR_SQLLOADER_TYPE =  "SQLLoader";
	public static final String CONFIG_DBURL = "url";

	public static final String CONFIG_MERGE_COLUMNS = "mergeColumns";
	public static final String CONFIG_MERGE_ROWS = "mergeRows";
	public static final String CONFIG_INDEX_COLUMNS = "indexColumns";
	
	/**
	 * Schema config keys: SQL is the iterate statement, getObjectSQL fetches a single object after
	 * identity expansion, and testConnSQL is run by testConfiguration in place of SQL when it is
	 * set.
	 */
	public static final String CONFIG_SQL_STATEMENT = "SQL";
	public static final String CONFIG_GET_OBJECT_SQL_STATEMENT = "getObjectSQL";
	public static final String CONFIG_TEST_SQL_STATEMENT = "testConnSQL";

	/**
	 * Attributes whose keys start with this prefix are passed to JdbcUtil.getConnection with the
	 * prefix removed, so pool.maxSize arrives as maxSize.
	 */
	public static final String POOL_PREFIX = "pool.";

	/**
	 * Names matched in getStatement: resultSetType accepts TYPE_FORWARD_ONLY or
	 * TYPE_SCROLL_SENSITIVE, and resultSetConcurrancy accepts CONCUR_UPDATABLE; any other value
	 * keeps scroll-insensitive, read-only.
	 */
	public static final String CONFIG_RESULT_SET_TYPE = "resultSetType";
	public static final String CONFIG_RESULT_SET_CONCURANCY = "resultSetConcurrancy";
	/**
	 * useExecuteQuery switches executeStatement to executeQuery; disableOrderingCheck turns off
	 * checkOrder for merged rows, and sortedDescending makes checkOrder expect descending
	 * identifiers.
	 */
	public static final String CONFIG_USE_EXEC_QUERY = "useExecuteQuery";
	public static final String CONFIG_DISABLE_ORDERING_CHECK = "disableOrderingCheck";
	public static final String CONFIG_SORT_DESCENDING = "sortedDescending";
	
	
	//Collator used for the ordering check, with an optionally configured locale.
	private Collator _collator;
	/**
	 * Language, country and variant for the collator locale; the second variant key is read only
	 * when the first gives nothing.
	 */
	private	static final String CONFIG_COLLATOR_LOCALE_LANG = "collatorLocalLang";
	private	static final String CONFIG_COLLATOR_LOCALE_COUNTRY = "collatorLocalCountry";
	private	static final String CONFIG_COLLATOR_LOCALE_VARIANT = "collatorLocalVariant";
	private	static final String CONFIG_COLLATOR_LOCALE_VARIENT_OLD = "collatorLocalVarient";
	
	//Direct permissions on Account objects
	public static final String CONFIG_IS_DIRECT_PERMISSIOB_ENABLED = "isPermissionEnabled";
	public static final String CONFIG_DIRECT_PERMISSIOB_SQL = "getDirectPermObjectSQL";

	/**
	 * Fully qualified Collator subclass instantiated by getCollator; when set it takes precedence
	 * over the locale keys.
	 */
	private static final String CONFIG_COLLATOR_CLASS_NAME = "collatorClassName";
	//Partitioning options
	public static final String CONFIG_PARTITION_SQL_STATEMENTS = "partitionStatements";
	/**
	 * Read by getIteratorPartitions as two lists of statements and names.
	 */
	public static final String CONFIG_PARTITION_NAMES = "partitionNames";
	/**
	 * When positive, JDBCObjectIterator.next throws a RuntimeException once that many objects have
	 * been counted; zero leaves iteration alone.
	 */
	public static final String CONFIG_EXCEPTION_SIMULATION_COUNT = "exceptionSimulationCount";
	/**
	 * statementFetchSize is applied to the statement before execution by setFetchSize;
	 * resultSetFetchSize is applied to the iteration result set afterwards. Both are read as
	 * decimal strings.
	 */
	public static final String CONFIG_STATEMENT_FETCH_SIZE = "statementFetchSize";
	public static final String CONFIG_RESULT_SET_FETCH_SIZE = "resultSetFetchSize";

	/**
	 * Options key under which iterateObjects(Partition) passes the partition to the filter-based
	 * iterateObjects.
	 */
	private static final String OP_PARTITION = "partition";

	/**
	 * Connection opened by iterateObjects and owned by the iterator it returns; the buildMap calls
	 * in assembleObject and the delta delete statements in getNext use it. On a setup failure
	 * iterateObjects closes it and sets it to null.
	 */
	private Connection mConn;

	/**
	 * deltaAggregation is an options key whose value must read true, deltaTable names the table of
	 * pending changes, and getDeltaSQL fetches one changed object by identity.
	 */
	public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
	public static final String CONFIG_DELTA_TABLE = "deltaTable";
	public static final String CONFIG_GET_DELTA_SQL_STATEMENT = "getDeltaSQL";

	/**
	 * Per-operation flags for the stored-procedure path of execute: test connection, iterate
	 * statement, getObject, direct permissions, partitions and delta fetch. A flag only takes
	 * effect when _isOracleDatabase is also true.
	 */
	private static final String CONFIG_USE_STORED_PROCEDURE_TEST_CONN= "useStoredProcedureTestConn";
	private static final String CONFIG_USE_STORED_PROCEDURE_SQL_STMT = "useStoredProcedureSqlStmt";
	private static final String CONFIG_USE_STORED_PROCEDURE_GET_OBJECT = "useStoredProcedureGetObject";
	private static final String CONFIG_USE_STORED_PROCEDURE_DIRECT_PERM = "useStoredProcedureDirectPermission";
	private static final String CONFIG_USE_STORED_PROCEDURE_PARTTION = "useStoredProcedurePartition";
	private static final String CONFIG_USE_STORED_PROCEDURE_DELTA = "useStoredProcedureDelta";
	
	/**
	 * Row read past the end of a merged group and kept as the first row of the next object;
	 * assembleObject copies and empties it, and the iterator's close empties it too.
	 */
	private Map<String, Object> _lastRoMap;
	/**
	 * Upper bound on a partition name before getPartitionName takes off the application name
	 * allowance.
	 */
	private static final int MAX_PARTITION_NAME_LENGTH = 450;
	private boolean _isDeltaAggregation;
	/**
	 * Set by each getConnection call from whether the driver class name contains OracleDriver;
	 * execute takes the stored-procedure path only when it is true.
	 */
	private boolean _isOracleDatabase;
	/**
	 * True once assembleObject has returned the parked row as the last object, which makes later
	 * calls skip the result set; iterateObjects and getObject reset it to false.
	 */
	private boolean _exit = false;
	/**
	 * Index of the out parameter that carries the result cursor when a statement runs as a stored
	 * procedure.
	 */
	private static final int OUT_PARAMETER = 1;
	/**
	 * Partition attribute holding the SQL a partition runs, written by getIteratorPartitions and
	 * read by iterateObjects.
	 */
	public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";
	

	public JDBCConnector(Application application) {
		super(application);
		mConn = null;
	}

	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		return null;
	}
	
	@Override
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.DISCOVER_SCHEMA);
		features.add(Application.Feature.PROVISIONING);
		return features;
	}

	/**
	 * Opens a connection with the account schema and runs testConnSQL, or the account iterate SQL
	 * when that is null or empty, without reading any rows; success means the statement executed.
	 * A ConnectorException whose printed stack trace contains sql.text becomes a driver-not-valid
	 * error, and everything opened is closed in finally whatever the outcome.
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		Connection connection = null;
		ResultSet result = null;
		CallableStatement stmt = null;
		PreparedStatement statement = null;
		try {
			connection = getConnection(getSchema("account"), null);
			String query = getTestConnSQL(getSchema("account", false));
			if (Util.isNullOrEmpty(query)) {
				query = getIterateSQL(getSchema("account", false), null);
			}
			boolean useStoredProc = getBooleanAttribute(CONFIG_USE_STORED_PROCEDURE_TEST_CONN);
		    // execute creates its own statement, so statementOf recovers it from the result for
		    // the finally block to close; Java passes the statement and stmt arguments by value,
		    // so they are still null after the call.
		    result = execute(statement, stmt, connection, query, false, useStoredProc);
		    statement = statementOf(result);
		} catch (ConnectorException ce) {
			StringWriter sWriter = new StringWriter();
			PrintWriter pWriter = new PrintWriter(sWriter);
			ce.printStackTrace(pWriter);
			String strStackTrace = sWriter.toString();
			// The whole printed trace is searched, not just the message, so a sql.text mention in
			// a nested cause also selects the driver message.
			if (strStackTrace.indexOf("sql.text") != -1) {
				throw new ConnectorException("Driver is not valid " + ce.getMessage());
			} else
				throw new ConnectorException(ce);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
			closeConnection(connection);
			closeStatement(stmt);
		}
	}
	
	
	private String getTestConnSQL(Schema schema) throws ConnectorException {
		return (String) getSchemaConfig(schema, CONFIG_TEST_SQL_STATEMENT);
	}

	
	/**
	 * Builds the SQL getObject uses in delta mode. A configured getDeltaSQL is expanded with the
	 * connector attributes plus the identity, its quotes doubled. Otherwise the iterate SQL gets
	 * its semicolons turned into spaces and an equality on the identity attribute appended, joined
	 * with and when the text holds where or WHERE, and with where otherwise. Example: select *
	 * from t; with identity attribute id and identity ab'c gives select * from t  where id =
	 * 'ab''c'.
	 */
	protected String getDeltaFetchSQL(final Schema schema, final  String identity)
			throws ConnectorException {
		String deltaFetchSql = (String) getSchemaConfig(schema, CONFIG_GET_DELTA_SQL_STATEMENT);
		if (!Util.isNothing(deltaFetchSql)) {
			Map<String, Object> vars = getAttributes();
			if (vars == null)
				vars = new HashMap<String, Object>();

			vars.put("identity", escapeQuotes(identity));
			deltaFetchSql = Util.expandVariables(deltaFetchSql, vars);
		} else {
			deltaFetchSql = getIterateSQL(schema, null);
			if (!Util.isNothing(deltaFetchSql)) {
				deltaFetchSql = deltaFetchSql.replace(';', ' ');
				if (deltaFetchSql.contains("where") || deltaFetchSql.contains("WHERE"))
					deltaFetchSql = deltaFetchSql + " and "
							+ schema.getIdentityAttribute() + " = '" + String.valueOf(identity).replace("'", "''") + "'";
				else
					deltaFetchSql = deltaFetchSql + " where "
							+ schema.getIdentityAttribute() + " = '" + String.valueOf(identity).replace("'", "''") + "'";
			}
		}
		return deltaFetchSql;
	}
	
	/**
	 * Uses getObjectSQL when it is configured, expanded with the connector attributes plus the
	 * quote-escaped identity; when it is null, getDefaultFetchSQL builds the query.
	 */
	protected String getFetchSQL(final Schema schema, final String identity)
			throws ConnectorException {
		String fetchSql = (String) getSchemaConfig(schema, CONFIG_GET_OBJECT_SQL_STATEMENT);
		if (fetchSql == null) {
			fetchSql = getDefaultFetchSQL(schema, identity);
		} else {
			Map<String, Object> vars = getAttributes();
			if (vars == null)
				vars = new HashMap<String, Object>();
			vars.put("identity", escapeQuotes(identity));
			fetchSql = Util.expandVariables(fetchSql, vars);
		}
		return fetchSql;
	}

	/**
	 * Doubles single quotes for use inside an SQL string literal, so ab'c becomes ab''c; null
	 * stays null.
	 */
	private static String escapeQuotes(final String value) {
		return (value == null) ? null : value.replace("'", "''");
	}

	/**
	 * Builds select <attribute names> from <native object type> where <identity
	 * attribute>='<identity>', using * when the schema yields no attribute list. A null identity
	 * becomes the text null through String.valueOf, giving where id='null'.
	 */
	protected String getDefaultFetchSQL(final Schema schema, final String identity) {
		List<String> attrNames = schema.getAttributeInternalOrNames();
		String csvList = Util.listToCsv(attrNames);
		if (csvList == null) {
			csvList = "*";
		}
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append(csvList);
		sql.append(" from ");
		sql.append(schema.getNativeObjectType());
		sql.append(" where ");
		sql.append(schema.getIdentityAttribute());
		sql.append("='");
		sql.append(String.valueOf(identity).replace("'", "''"));
		sql.append("'");
		return sql.toString();
	}

	/**
	 * Fetches one object by identity on a connection of its own. In delta mode it runs the delta
	 * fetch SQL and may return null; otherwise it runs the getObject SQL, and a missing object
	 * raises ObjectNotFoundException. The stored-procedure flag is chosen per mode. The rows go to
	 * assembleObject with fresh rule state and no previous identifier, so merged rows are combined
	 * but not order-checked.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		Connection connection = null;
		Schema schema = getSchema(objectType);
		ResourceObject object = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		String queryIterate = null;
		CallableStatement stmt = null;
		boolean useStoredProc = false;
		try {
			connection = getConnection(schema, options);
			if(_isDeltaAggregation){
				queryIterate = getDeltaFetchSQL(schema, identity);
				useStoredProc = Util.otob(getSchemaConfig(schema, CONFIG_USE_STORED_PROCEDURE_DELTA));
			}
			else{
				queryIterate = getFetchSQL(schema, identity);
				useStoredProc = Util.otob(getSchemaConfig(schema, CONFIG_USE_STORED_PROCEDURE_GET_OBJECT));
			}
			result = execute(statement, stmt, connection, queryIterate, false, useStoredProc);
			statement = statementOf(result);
			// A null result comes from the stored-procedure path; the prepared-statement path
			// throws instead when execute yields no result set.
			if(result == null){
				throw new ObjectNotFoundException(
						"Error while executing sql:" + queryIterate.toString()); 
			}
			// Clears the flag a previous merged iteration may have left set, which would otherwise
			// make assembleObject skip the rows.
			_exit = false;
			object = assembleObject(schema, result, connection,
					new HashMap<String, Object>(), null);
			// In delta mode a null object is returned so that JDBCObjectIterator.getNext can treat
			// the identity as skipped or deleted.
			if (object == null && !_isDeltaAggregation){
				throw new ObjectNotFoundException(
					"Object not found:" + queryIterate.toString());
			}
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
			closeConnection(connection);
			closeStatement(stmt);
		}
		return object;
	}

	/**
	 * Turns the next object's rows into one ResourceObject, or returns null when the rows run out.
	 * Without mergeRows it reads a single row. With mergeRows it keeps merging consecutive rows
	 * whose index columns match, stops at the first row that differs and parks that row in
	 * _lastRoMap as the start of the following object. last is the previous object's identifier
	 * for the ordering check. SQL and rule failures leave as RuntimeException.
	 */
	protected ResourceObject assembleObject(Schema schema, ResultSet result,
			Connection conn, Map<String, Object> ruleState, String last)
			throws ConnectorException {
		boolean mergeRows = mergeRows(schema);
		Map<String, Object> map = null;

		final boolean keepStats = getBooleanAttribute("keepStats");
		boolean bStoreNextResultInMap = true;
		try {
			if (mergeRows) {
				List<String> mergeColumns = getMergeColumns(schema);
				// _exit is true only after the parked row was returned as the last object, so the
				// next call reads nothing and returns null.
				if (!_exit) {
					// Example with index column id and rows id=1, id=1, id=2: the first call
					// builds row one, merges row two, reads row three, finds it out of scope,
					// parks it and returns object 1. The second call's next() finds no more rows,
					// so the block after the loop returns the parked row as object 2 and sets
					// _exit; the third call returns null.
					while (result.next()) {
						Date started = new Date();
						if (keepStats && log.isInfoEnabled()) {

							log.info("Gotback Next Result:"
									+ Util.computeDifference(new Date(),
											new Date()));
						}
						bStoreNextResultInMap = true;
						if (map == null) {
							// A row parked by the previous call opens this object; the parked map
							// is emptied so it is used only once, and the current row is then
							// built and merged below.
							if (!Util.isEmpty(_lastRoMap)) {
								map = new HashMap<String,Object>();
								map.putAll(_lastRoMap);
								clearMap(_lastRoMap);
								
							} else {
								map = buildMap(result, schema, ruleState, mConn);
								// The first row is the current row here, so it must not be built
								// and merged a second time in this pass.
								bStoreNextResultInMap = false;
							}
							if (keepStats && log.isInfoEnabled()) {
								log.info("InitialBuildMapTook: "
										+ Util.computeDifference(started,
												new Date()));
							}
						}
						if (log.isDebugEnabled())
							log.debug("Boolean variable  _bStoreNextResultInMap is "
									+ bStoreNextResultInMap);

						if (bStoreNextResultInMap) {
							Map<String, Object> map2 = buildMap(result,
									schema, ruleState, mConn);
							if (keepStats && log.isInfoEnabled()) {
								log.info("NestedbuildMap: "
										+ Util.computeDifference(started,
												new Date()));
								started = new Date();
							}

							// An out-of-scope row belongs to the next object: it is parked and the
							// loop ends with the cursor on it, so the next call continues from the
							// row after it.
							if (!rowInScope(schema, map, map2)) {
								if(null != map2){
									_lastRoMap = new HashMap<String, Object>();
									_lastRoMap = Util.otom(map2);
								 if(log.isDebugEnabled()) 							 
								 log.debug("Last user stored in Map is "+_lastRoMap); 
								 }
								
								
								
								if (keepStats && log.isInfoEnabled()) {
									log.info("Goback To Previous Took: "
											+ Util.computeDifference(started,
													new Date()));
								}
								break;

							}
							map = mergeMaps(schema, map, map2, mergeColumns);
							if (keepStats && log.isInfoEnabled()) {
								log.info("MergeProcessTook: "
										+ Util.computeDifference(started,
												new Date()));
							}
						}
						if (keepStats && log.isInfoEnabled()) {
							log.info("About to fetch next, if there are any..."
									+ Util.computeDifference(new Date(),
											new Date()));
						}
					}
					// Reached when no row opened an object in this call, as when the result set is
					// exhausted; the parked row, if any, is returned on its own as the final
					// object.
					if(Util.isEmpty(map))
					{
						if(log.isDebugEnabled())
						log.debug("Returning last resultSetObject where _lastRoMap is "+_lastRoMap);
						if(!Util.isEmpty(_lastRoMap))
							{
						         map = Util.otom(_lastRoMap);
						    	_exit = true;
							}
					}
					
				}

			} else {
				// Non-merged mode reads one row per object; with the default map building, a row
				// whose columns are all null gives a null map, hence a null object, and hasNext
				// then reports the end.
				if (result.next())
					map = buildMap(result, schema, ruleState, mConn);
			}

		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (GeneralException e) {
			throw new RuntimeException(e);
		}

		ResourceObject object = null;
		if (map != null) {

			object = buildResourceObjectFromMap(schema, map);
			String sql = (String) getSchemaConfig(schema, CONFIG_DIRECT_PERMISSIOB_SQL);
			boolean isDirectPermission = Util.otob(getSchemaConfig(schema, CONFIG_IS_DIRECT_PERMISSIOB_ENABLED, isAccount(schema)));
			String identity = object.getIdentity();

			if (schema.includePermissions()) {
				// Direct permissions are read only when the schema includes permissions,
				// isPermissionEnabled is true and getDirectPermObjectSQL is non-blank; a failure
				// is logged at debug level and the object is returned without them.
				if (isDirectPermission && sql != null && sql.trim().length() > 0) {
					try {
						List<Permission> permList = addDirectPermissions(schema, conn, object, sql, identity);
						object.setAttribute("directPermissions", permList);
					} catch (ConnectorException e) {
						log.debug("Exception " + e.getMessage());
					}
				}
			} else {
				if (sql == null)
					sql = getDefaultFetchSQL(schema, identity);
				log.debug("SQL statement for Direct Permission is null ");
			}
			// last is null for getObject and for the first iterated object, so those skip the
			// check.
			if (mergeRows && !getBooleanAttribute(CONFIG_DISABLE_ORDERING_CHECK)) {
				checkOrder(object, last);
			}

		}
		return object;
	}

	/**
	 * Reads the direct permissions of the given account object.
	 *
	 */
	public List<Permission> addDirectPermissions(final Schema schema,
			final Connection connection, final ResourceObject object,
			final String sql, final String identity)
			throws ConnectorException {
		// Expands the permission SQL with the connector attributes plus the quote-escaped
		// identity, runs it and turns each row into a Permission: column one is the target, column
		// two the rights and an optional third the annotation. The connection belongs to the
		// caller and stays open; only the result and statements are closed here.
		Map<String, Object> map = new HashMap<String, Object>();
		PreparedStatement statement = null;
		ResultSet result = null;
		String target = null;
		String right = null;
		String anotation = null;
		CallableStatement stmt = null;
		List<Permission> permList = null;
		try {
			boolean useStoredProc = Util.otob(getSchemaConfig(schema, CONFIG_USE_STORED_PROCEDURE_DIRECT_PERM));
			Map<String, Object> vars = getAttributes();
			if (vars == null)
				vars = new HashMap<String, Object>();
			vars.put("identity", escapeQuotes(identity));
			String fetchSql = Util.expandVariables(sql, vars);
			permList = new ArrayList<Permission>();
			result = execute(statement, stmt, connection, fetchSql, false, useStoredProc);
			statement = statementOf(result);
			while (result.next()) {
				ResultSetMetaData metaData = result.getMetaData();
				if (metaData != null) {
					int cols = metaData.getColumnCount();
					// The column count is read for each row; two columns leave the annotation
					// unset, and any count other than two or three aborts the whole read.
					if (cols == 3) {
						target = result.getString(1);
						right = result.getString(2);
						anotation = result.getString(3);
					} else if (cols == 2) {
						target = result.getString(1);
						right = result.getString(2);
					} else {
						throw new ConnectorException("Wrong number of columns selected in permission query "+cols);
				    }
				}
				Permission p = new Permission();
				p.setTarget(target);
				p.setRights(right);
				if (null != anotation)
					p.setAnnotation(anotation);
			
				permList.add(p);
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (Exception exp) {
			throw new ConnectorException(exp);
		} finally {
			closeResult(result);
			result = null;
			closeStatement(statement);
			statement = null;
			closeStatement(stmt);
		}
		return permList;
	}

	/**
	 * provisionRule selects the mode. globalRule, or no value, runs jdbcProvisionRule once for the
	 * whole plan with no schema or request. operationRule runs a per-operation rule for each
	 * request and stores each result on its request. Any other value runs nothing and returns
	 * null, as does a null plan or one without requests.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException, ConnectorException {
		ProvisioningResult result = null;
		Schema schema = null;
		 
		String operationOption = getStringAttribute("provisionRule");
		String provisioningRule = getStringAttribute("jdbcProvisionRule");
		boolean isGlobal = false;
		boolean isOperationRule = false;
		if (log.isDebugEnabled())
			log.debug("RULE TYPE IS " + operationOption);
		if (null != operationOption) {
			isGlobal = "globalRule".compareTo(operationOption) == 0;
			isOperationRule = "operationRule".compareTo(operationOption) == 0;

		} else
			isGlobal = true;

		if (plan != null) {
			if (log.isDebugEnabled()) {
				log.debug("Provisioning plan: ");
				logPlan(plan);
			}

			List<ProvisioningPlan.AbstractRequest> requests = plan
					.getAllRequests();
			if (Util.size(requests) > 0) {
				if (log.isDebugEnabled())
					log.debug(" Account size is  " + Util.size(requests));
				try {
					if (isGlobal) {
						// With no jdbcProvisionRule the global branch runs nothing and the method
						// returns null.
						if (null != provisioningRule) {
							if (log.isDebugEnabled())
								log.debug(" Executing Global Rule :-  "
										+ provisioningRule);

							result = handleJDBCOperations(provisioningRule,
									schema, plan, null);
						}
					} else if (isOperationRule) {

						// Each request gets its own schema and rule, and every request keeps its
						// own result via setResult, but the method returns only the last one: with
						// three requests the returned value is the third request's result.
						for (ProvisioningPlan.AbstractRequest req : requests) {
							schema = schemaForRequest(req);
							result = handleObjectRequest(schema, plan, req);
							req.setResult(result);
						}
					} else {
						if (log.isDebugEnabled())
							log.debug(" Provisioning rule is not specified");
					}
				} catch (GeneralException e) {
					// Errors are collected instead of thrown: an exception part way through keeps
					// the results already set on earlier requests and adds the message to the last
					// result produced, or to a new one.
					if (result == null)
						result = new ProvisioningResult();
					result.addError(e.getMessage());
				} catch (Exception e) {
					if (result == null)
						result = new ProvisioningResult();
					result.addError(e.getMessage());
				}

			}
			if (log.isDebugEnabled()) {
				log.debug("provision complete: ");
				logPlan(plan);
			}

		}
		return result;
	}

	/**
	 * Group requests use the schema named by the request type when one is defined, falling back to
	 * the group schema; every other request uses the account schema.
	 */
	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request)
			throws SchemaNotDefinedException {
		Schema schema;
		if (request.isGroupRequest()) {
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
	 * Maps the request operation to the application attribute naming its rule: Create, Delete,
	 * Modify, Enable, Disable and Unlock each read their own jdbc...ProvisioningRule key. Any
	 * other operation returns an empty ProvisioningResult without running anything.
	 */
	private ProvisioningResult handleObjectRequest(Schema schema,
			ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq)
			throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		ProvisioningPlan.ObjectOperation op = abstrReq.getOp();
		String provisionigOperationRule = null;
		switch (op) {
		case Create:
			provisionigOperationRule = getStringAttribute("jdbcCreateProvisioningRule");
			if (log.isDebugEnabled())
				log.debug(" Provisioning rule is "
						+ provisionigOperationRule);
			result = handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq);
			break;
		case Delete:
			provisionigOperationRule = getStringAttribute("jdbcDeleteProvisioningRule");
			if (log.isDebugEnabled())
				log.debug(" Provisioning rule is "
						+ provisionigOperationRule);
			result = handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq);
			break;

		case Modify:
			provisionigOperationRule = getStringAttribute("jdbcModifyProvisioningRule");
			if (log.isDebugEnabled())
				log.debug(" Provisioning rule is "
						+ provisionigOperationRule);
			result = handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq);
			break;
		case Enable:
			provisionigOperationRule = getStringAttribute("jdbcEnableProvisioningRule");
			if (log.isDebugEnabled())
				log.debug(" Provisioning rule is "
						+ provisionigOperationRule);
			result = handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq);
			break;
		case Disable:
			provisionigOperationRule = getStringAttribute("jdbcDisableProvisioningRule");
			if (log.isDebugEnabled())
				log.debug(" Provisioning rule is "
						+ provisionigOperationRule);
			result = handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq);
			break;

		case Unlock:
			provisionigOperationRule = getStringAttribute("jdbcUnlockProvisioningRule");
			if (log.isDebugEnabled())
				log.debug(" Provisioning rule is "
						+ provisionigOperationRule);
			result = handleObjectRuleWithCheck(provisionigOperationRule, schema, plan, abstrReq);
			break;
		default:
			if (log.isDebugEnabled())
				log.debug("Case not handled ");
		}

		return result;
	}
	
	/**
	 * A missing rule name is logged at info level and yields a new ProvisioningResult with no
	 * error added.
	 */
	private ProvisioningResult handleObjectRuleWithCheck(
			String provisionigOperationRule, Schema schema,
			ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq) throws Exception {
		
		ProvisioningResult result = new ProvisioningResult();
		if (null == provisionigOperationRule) {
			log.info("ProvisioningRule must be specified.");
		} else {
			result = handleJDBCOperations(provisionigOperationRule, schema, plan, abstrReq);
		}
		return result;
	}

	/**
	 * Opens a connection for this call and runs the named rule with application, connection,
	 * schema, plan and, for per-request rules, request in its context. A ProvisioningResult
	 * returned by the rule is passed through as is; any exception is recorded as an error on the
	 * result instead of being thrown.
	 */
	private ProvisioningResult handleJDBCOperations(
			String provisionigOperationRule, Schema schema,
			ProvisioningPlan plan, ProvisioningPlan.AbstractRequest request) throws Exception {
		Connection connection = null;
		ProvisioningResult result = new ProvisioningResult();
		try {
			connection = getConnection(schema, null);
			Map<String, Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", getApplication());
			ruleContext.put("connection", connection);
			ruleContext.put("schema", schema);
			ruleContext.put("plan", plan);
			if(request != null)
			 ruleContext.put("request", request);

			Object ruleResult = runRule(provisionigOperationRule, ruleContext);
			if (ruleResult instanceof ProvisioningResult) {
				result = ((ProvisioningResult) ruleResult);
			} else {
				// A rule that returns anything else counts as success: a new result marked
				// committed is returned.
				result.setStatus("committed");
				log.info("ProvisioningRule must return a ProvisioningResult.");
			}
		} catch (Exception e) {
			String error = e.getMessage();
			result.addError(error);
			shouldRetry(e, null, result);
		} finally {
            // The rule received this connection in its context and it is closed as soon as the
            // rule returns, so a rule must finish its database work before returning.
            JdbcUtil.closeConnection(connection);   
		}
			
		return result;
			
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * branobex.connector.AbstractConnector#buildResourceObjectFromMap(branobex
	 * .object.Schema, java.util.Map)
	 */
	@Override
	public ResourceObject buildResourceObjectFromMap(Schema schema,
			Map<String, Object> mergedObject) {
		// When dontTranformCsvsToListAttrs is not set and rows are merged, stores the merge column
		// names under that key in the attributes before delegating to the superclass. Names for
		// which Util.getString gives null are left out, and an empty merge list stores null, so
		// the list is worked out again on each call until a non-null value is stored.
		Attributes<String, Object> config = getAttributes();
		if (config == null)
			config = new Attributes();
		Object currentVal = config.get("dontTranformCsvsToListAttrs");
		if (currentVal == null) {
			if (mergeRows(schema)) {
				List<String> dontTransform = null;
				try {
					List<String> mergeColumns = getMergeColumns(schema);
					if (Util.size(mergeColumns) > 0) {
						dontTransform = new ArrayList<String>();
						for (String attr : mergeColumns) {
							if (Util.getString(attr) != null)
								dontTransform.add(attr);
						}
					}
				} catch (ConnectorException e) {
					// getMergeColumns throws when mergeColumns is unset; this override cannot
					// declare the checked exception, so it leaves as a RuntimeException.
					throw new RuntimeException(e);
				}
				config.put("dontTranformCsvsToListAttrs", dontTransform);
			}
		}
		return super.buildResourceObjectFromMap(schema, mergedObject);
	}

	/**
	 * False unless mergeRows is set in the schema config, in which case Util.otob converts the
	 * value.
	 */
	protected boolean mergeRows(Schema schema) {
		boolean mergeRows = false;
		Object obj = getSchemaConfig(schema, CONFIG_MERGE_ROWS);
		if (obj != null) {
			mergeRows = Util.otob(obj);
		}
		return mergeRows;
	}

	/**
	 * With merging on, a missing list fails the read: getMergeColumns is called before the first
	 * row of each object, getIndexColumns at the first row comparison.
	 */
	protected List<String> getIndexColumns(Schema schema)
			throws ConnectorException {
		List<String> indexColumns = getSchemaConfigList(schema,
				CONFIG_INDEX_COLUMNS);
		if (indexColumns == null)
			throw new ConnectorException(
					"Option to merge specified, but indexColumns were null.");
		return indexColumns;
	}

	protected List<String> getMergeColumns(Schema schema)
			throws ConnectorException {
		List<String> mergeColumns = getSchemaConfigList(schema,
				CONFIG_MERGE_COLUMNS);
		if (mergeColumns == null)
			throw new ConnectorException(
					"Option to merge specififed, but mergeColumns were null.");
		return mergeColumns;
	}

	/**
	 * Decides whether a newly read row belongs to the object being merged. Every index column must
	 * be present in both maps and equal once both values are turned into strings, so an Integer 1
	 * and the text 1 match. A null index value on either side throws. Example with index columns
	 * id and type: existing {id=1, type=a} and new {id=1, type=b} stop at type with one match of
	 * two, so the row is out of scope.
	 */
	private boolean rowInScope(Schema schema, Map<String, Object> existing,
			Map<String, Object> map) throws ConnectorException {
		int matches = 0;
		int numIndexes = 0;
		List<String> indexColumns = getIndexColumns(schema);
		if (indexColumns != null) {
			numIndexes = indexColumns.size();
			for (String index : indexColumns) {
				Object obj = map.get(index);
				if (obj == null) {
					throw new ConnectorException("Index value for [" + index
							+ "] on new object was null.");
				}
				Object existingObj = existing.get(index);
				if (existingObj == null) {
					throw new ConnectorException("Index value for [" + index
							+ "] on the existing was null.");
				}

				String existingStrValue = Util.otos(existingObj);
				String strValue = Util.otos(obj);
				if (strValue.compareTo(existingStrValue) == 0) {
					matches++;
				} else {
					if (log.isDebugEnabled())
						log.debug("Index value for [" + index
								+ "] didn't match." + existingStrValue + " "
								+ strValue);
					break;
				}
			}
		}

		boolean inScope = false;
		// An empty index list gives no matches to compare and returns false, so every row then
		// starts a new object.
		if (numIndexes > 0) {
			if (numIndexes == matches) {
				inScope = true;
			}
		}
		return inScope;
	}

	/**
	 * Builds select distinct * from <deltaTable>, adding the filter as a where clause when one is
	 * given. When deltaTable is empty or the schema is null, the configured value comes back
	 * unchanged.
	 */
	protected String getDeltaSQL(Schema schema, Filter filter)
			throws ConnectorException {
		String deltaTab = (String) getSchemaConfig(schema, CONFIG_DELTA_TABLE);
		if (!Util.isNothing(deltaTab) && schema != null) {
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append("distinct *");
			sql.append(" from ");
			sql.append(deltaTab);
			if(null != filter)sql.append(" where ").append(
					createFilterString(filter));
			deltaTab = sql.toString();
		}
		return deltaTab;
	}

	/**
	 * Builds the delete that removes one processed row from the delta table, matching the first
	 * result column against the identity and the second against the action, with single quotes
	 * doubled. Example: columns ID and ACTION, identity a1 and action Delete give delete from
	 * <deltaTable> where ID = 'a1' AND ACTION = 'Delete'. When any argument or deltaTable is null,
	 * the configured table value is returned unchanged.
	 */
	protected String getDeleteSQL(Schema schema, ResultSet result,
			String identity, String action) throws ConnectorException, SQLException {
		String deltaTab = (String) getSchemaConfig(schema, CONFIG_DELTA_TABLE);
		if (deltaTab != null && schema != null && result != null && identity != null &&  action != null) {
			StringBuffer sql = new StringBuffer();
			sql.append("delete from ");
			sql.append(deltaTab);
			sql.append(" where ");
			sql.append(result.getMetaData().getColumnName(1));
			sql.append(" = '");
			sql.append(identity.replace("'", "''"));
			sql.append("' AND " );
			sql.append(result.getMetaData().getColumnName(2));
			sql.append(" = '");
			sql.append(action.replace("'", "''"));
			sql.append("'");
			deltaTab = sql.toString();
		}
		return deltaTab;
	}

	/**
	 * Without a configured SQL statement, builds select <attribute names or *> from <native object
	 * type> and adds the rendered filter under where, using property names as column names. With a
	 * configured statement and a filter, the statement is parsed, filter properties that name a
	 * selected column or alias are rewritten to that column, and the condition is spliced into its
	 * where clause. A configured statement without a filter is returned untouched.
	 */
	protected String getIterateSQL(Schema schema, Filter filter)
			throws ConnectorException {
		String sqlStatement = (String) getSchemaConfig(schema,
				CONFIG_SQL_STATEMENT);
		if (sqlStatement == null && schema != null) {
			List<String> attrNames = schema.getAttributeInternalOrNames();
			String csvList = Util.listToCsv(attrNames);
			if (csvList == null)
				csvList = "*";
			StringBuffer sql = new StringBuffer();
			sql.append("select ");
			sql.append(csvList);
			sql.append(" from ");
			sql.append(schema.getNativeObjectType());
			if(null != filter)sql.append(" where ").append(
					createFilterString(filter));
			sqlStatement = sql.toString();
		} else {
			if (null != filter) {
				ParsedSQLStatement stmt = new ParsedSQLStatement(sqlStatement);
				filter = convertFilterPropertiesToColumns(filter, stmt);
				String filterString = createFilterString(filter);
				sqlStatement = stmt.addWhereCondition(filterString);
			}
		}
		return sqlStatement;
	}
	
	/**
	 * Small parser for a configured SELECT: it records the select-list columns and finds clause
	 * keywords by their first text occurrence in the lower-cased SQL. That is enough to map filter
	 * properties onto columns and to insert a where condition. The select list is split on every
	 * comma.
	 */
	static class ParsedSQLStatement {
		
		/**
		 * Appends the statement being parsed to every message; originalSQL is assigned before
		 * parse runs, so errors raised while parsing include it.
		 */
		public class ParseException extends ConnectorException {
			public ParseException(final String message) {
				super(message + "; SQL = " + originalSQL);
			}
		}
			
		public class Column {
			private String prefix;
			private String column;
			private String alias;
			
			/**
			 * Parses one select-list entry split on single spaces: u.name gives prefix u and
			 * column name, and u.name n or u.name AS n also give alias n. Three parts need AS in
			 * any case in the middle, and more than three throw. Two spaces in a row produce an
			 * empty part, so u.name  n fails as three parts without AS.
			 */
			public Column(String columnSpec) throws ParseException {
				columnSpec = columnSpec.trim();
				final String[] components = columnSpec.split(" ");
				
				if ( components.length > 1 ) {
					if ( components.length > 3 ) {
						throw new ParseException("Column definition has too many spaces: " + columnSpec);
					}
					
					if ( components.length == 3 ) {
						if ( ! "as".equalsIgnoreCase(components[1]) ) {
							throw new ParseException("Expected 'AS' to alias a column: " + columnSpec);
						}
						this.alias = components[2];
					}
					else
					if ( components.length == 2 ) {
						this.alias = components[1];
					}
				}
				
				final String prefixAndCol = components[0];
				int dotIdx = prefixAndCol.indexOf('.');
				if ( -1 != dotIdx ) {
					this.prefix = prefixAndCol.substring(0, dotIdx);
					this.column = prefixAndCol.substring(dotIdx+1);
				}
				else {
					this.column = prefixAndCol;
				}
			}
			
			/**
			 * Matches a filter property against the alias, then the column, both with surrounding
			 * backticks removed and compared case-sensitively. Example: `user_name` AS `un`
			 * matches un and user_name but not UN.
			 */
			public boolean isEqual(final String columnOrAlias) {
				final String cleanedAlias = clean(this.alias);
				final String cleanedColumn = clean(this.column);
				return ( null != cleanedAlias && cleanedAlias.equals(columnOrAlias) )
					|| cleanedColumn.equals(columnOrAlias);
			}
			
			/** Clean backticks off the column/alias. */
			private String clean(String col) {
				// A lone backtick is kept because each strip needs more than one character; a
				// backtick on only one side is removed from that side alone.
				if ( null != col ) {
					if ( col.startsWith("`") && col.length() > 1 ) {
						col = col.substring(1);
					}
					if ( col.endsWith("`") && col.length() > 1 ) {
						col = col.substring(0, col.length()-1);
					}
				}
				return col;
			}
			
			public String getPrefix() {
				return this.prefix;
			}
			
			public String getColumn() {
				return this.column;
			}
			
			public String getAlias() {
				return this.alias;
			}
			
			/**
			 * Rebuilds prefix.column without the alias and keeps any backticks, so u.name AS n
			 * gives u.name; filter properties are rewritten to this form.
			 */
			public String formatSelectColumn() {
				String select = this.column;
				if ( null != this.prefix ) {
					select = this.prefix + "." + select;
				}
				return select;
			}
		}
		
		/**
		 * originalSQL is the trimmed text without a trailing semicolon; keyword searches run on
		 * lowerCaseSQL and the indexes they find are then applied to originalSQL.
		 */
		private String originalSQL;
		private String lowerCaseSQL;
		private List<Column> selectedColumns;
		
		public ParsedSQLStatement(String sql) throws ParseException {
			// Trim SQL and remove any trailing semicolon because it interferes with adding a
			// new where condition.
			sql = sql.trim();
			if ( sql.endsWith(";") ) {
				sql = sql.substring(0, sql.length()-1);
			}
			this.originalSQL = sql;
			this.lowerCaseSQL = sql.toLowerCase().trim();
			this.selectedColumns = new ArrayList<Column>();
			parse();
		}
		
		private void parse() throws ParseException {
			parseSelectColumns();
		}
		
		/**
		 * Example: select distinct u.id, u.name as n from users u starts after distinct, cuts
		 * before from and yields column u.id and column u.name with alias n. SQL that does not
		 * begin with select, or has no from keyword separated by whitespace, throws
		 * ParseException.
		 */
		private void parseSelectColumns() throws ParseException {
			if ( ! lowerCaseSQL.startsWith("select") ) {
				throw new ParseException("SQL must start with a SELECT keyword.");
			}
			
			int columnsStartIdx = "select".length();
			
			/* Check for the DISTINCT keyword, which should be here if there are no aggregate functions.
			 * If a distinct with the name distinct is found (even not as a keyword), then we need to make sure
			 * that it's not one of the following:
			 * 1) another column 'distinct'
			 * 2) an aggregate function (count(distinct ...))
			 * Only rudimentary checks are done here. */
			if ( ! hasCountDistinct() ) {
				// Distinct is not part of any aggregate functions, so check to see if it's there.
				final int distinctIdx = getKeywordIndex("distinct");
				// getKeywordIndex finds the first distinct and throws when that occurrence is not
				// surrounded by whitespace.
				if ( -1 != distinctIdx ) {
					columnsStartIdx = distinctIdx + "distinct".length();
				}
			}
			
			/* Pull out all columns between the starting column keyword and "from". */
			final int fromIdx = getKeywordIndex("from", true);
			// The column text is cut from originalSQL, so column names keep their original case.
			final String columnsString = this.originalSQL.substring(columnsStartIdx, fromIdx);
			final String[] columns = columnsString.split(",");
			for ( String column : columns ) {
				this.selectedColumns.add(new Column(column));
			}
		}
		
		/**
		 * Returns true when any occurrence of distinct is preceded by count, so select
		 * count(distinct id) from t keeps the columns starting right after select.
		 */
		private boolean hasCountDistinct() throws ParseException {
			int searchFromIdx = 0;
			while ( true ) {
				final int distinctIdx = this.lowerCaseSQL.indexOf("distinct", searchFromIdx);
				if ( -1 == distinctIdx ) {
					return false;
				}
				
				if ( isPrecededByCount(distinctIdx) ) {
					return true;
				}
				else {
					searchFromIdx = distinctIdx + 1;
				}
			}
		}
		
		/**
		 * Walks left from just before distinct, skipping whitespace until a word has been
		 * collected and allowing at most one opening parenthesis, which is optional; the collected
		 * word must be exactly count. Example: count( distinct collects count and returns true,
		 * while count((distinct throws at the second parenthesis.
		 */
		private boolean isPrecededByCount(final int distinctIdx) throws ParseException {
			final StringBuilder collected = new StringBuilder();
			boolean foundParen = false;
			for ( int i = distinctIdx-1; i > -1; i-- ) {
				final char c = this.lowerCaseSQL.charAt(i);
				if ( '(' == c ) {
					if ( foundParen ) {
						throw new ParseException("Found multiple parentheses at column " + (i+1));
					}
					foundParen = true;
				}
				else 
				if ( Character.isWhitespace(c) ) {
					if ( collected.length() > 0 ) {
						break;
					}
				}
				else {
					collected.insert(0, c);
				}
			}
			
			return "count".equals(collected.toString());
		}
		
		/**
		 * Returns the starting index of the keyword. 
		 * Returns -1 if the keyword is not found.
		 */
		private int getKeywordIndex(final String keyword) throws ParseException {
			return getKeywordIndex(keyword, false);
		}
		
		/**
		 * Returns the starting index of the keyword. 
		 * Throws if the keyword is not found and this should not be tolerated.
		 * Returns -1 if the keyword was not found and this condition is tolerated.
		 */
		private int getKeywordIndex(final String keyword, final boolean required) throws ParseException {
			// Only the first occurrence is examined, and a neighbour that is not whitespace throws
			// ParseException instead of moving on to a later match. Example: looking for where in
			// select nowhere from t finds it inside nowhere and throws at the o before it.
			final int idx = this.lowerCaseSQL.indexOf(keyword.toLowerCase());
			if ( -1 == idx ) {
				// Was the keyword required?
				if ( required ) {
					throw new ParseException("SQL must contain the " + keyword + " keyword");
				}
				else {
					// Keyword was not found and it was not required, so return -1 and move on.
					return -1;
				}
			}
			
			// Make sure the keyword is separated by whitespace.
			if ( idx > 0 ) {
				ensureWhitespace(idx-1);
			}
			
			final int endIdx = idx + keyword.length();
			if ( this.originalSQL.length() > endIdx ) {
				ensureWhitespace(endIdx);
			}
			
			return idx;
		}
		
		/**
		 * The position is reported one-based as a column number.
		 */
		private void ensureWhitespace(final int idx) throws ParseException {
			final char c = this.originalSQL.charAt(idx);
			if ( ! Character.isWhitespace(c) ) {
				throw new ParseException("Expected whitespace at column " + (idx+1));
			}
		}
		
		/**
		 * Returns the first select column that matches by alias or name, formatted as
		 * prefix.column; an unmatched property comes back unchanged and is used as the column name
		 * as given.
		 */
		public String getSelectColumn(final String columnOrAlias) {
			for ( Column col : this.selectedColumns ) {
				if ( col.isEqual(columnOrAlias) ) {
					return col.formatSelectColumn();
				}
			}
			// Not found, so just return the given value.
			return columnOrAlias;
		}
		
		/**
		 * Splices filterString into the statement. The current where text runs up to the next
		 * group by, having, order by, for read only or for update keyword, or to the end. Without
		 * where, WHERE and the filter are inserted before that point; with one, the existing
		 * condition becomes filter AND (existing). Example: filter b = 2 on select a from t where
		 * x=1 order by a gives select a from t where b = 2 AND (x=1) order by a.
		 */
		public String addWhereCondition(final String filterString) throws ParseException {
			String modifiedFilter = null;
			
			final int whereIdx = getKeywordIndex("where");
			final int groupByIdx = getKeywordIndex("group by");
			final int havingIdx = getKeywordIndex("having");
			final int orderByIdx = getKeywordIndex("order by");
			int updatabilityIdx = getKeywordIndex("for read only");
			if ( -1 == updatabilityIdx ) {
				updatabilityIdx = getKeywordIndex("for update");
			}
			
			// getFirstIndex takes the first keyword found in the order listed, not the smallest
			// index, which agrees with the clause order of ordinary SQL.
			int nextClauseIdx = getFirstIndex(groupByIdx, havingIdx, orderByIdx, updatabilityIdx);
			if ( -1 == nextClauseIdx ) {
				nextClauseIdx = this.originalSQL.length();
			}
			
			if ( -1 == whereIdx ) {
				final StringBuilder sb = new StringBuilder(this.originalSQL);
				sb.insert(nextClauseIdx, " WHERE " + filterString + " ");
				modifiedFilter = sb.toString();
			}
			else {
				// where is known to be followed by whitespace, so skipping its length plus one
				// lands on the start of the condition.
				final int currentFilterStartIdx = whereIdx + "where ".length();
				final int currentFilterEndIdx = nextClauseIdx;
				String currentFilter = this.originalSQL.substring(currentFilterStartIdx, currentFilterEndIdx);
				currentFilter = currentFilter.trim();
				final String newFilter = filterString + " AND (" + currentFilter + ") ";
				final StringBuilder sb = new StringBuilder(this.originalSQL); 
				sb.replace(currentFilterStartIdx, currentFilterEndIdx, newFilter);
				modifiedFilter = sb.toString();
			}
			
			return modifiedFilter.trim();
		}
		
		private static int getFirstIndex(int...indexes) {
			for ( int idx : indexes ) {
				if ( idx > -1 ) {
					return idx;
				}
			}
			
			return -1;
		}
	}
	
	/**
	 * Rewrites leaf properties into select columns on a copy made by Filter.clone at the top call;
	 * the recursion passes false, so the children reached from that copy are changed in place.
	 * Example: a leaf on n under select u.name as n becomes a leaf on u.name.
	 */
	static Filter convertFilterPropertiesToColumns(final Filter filter, final ParsedSQLStatement stmt) {
		return convertFilterPropertiesToColumns(filter, stmt, true);
	}
	
	private static Filter convertFilterPropertiesToColumns(Filter filter, final ParsedSQLStatement stmt, final boolean cloneFilter) {
		if ( cloneFilter ) {
			filter = Filter.clone(filter);
		}
		
		if ( null != filter ) {
			if ( filter instanceof Filter.CompositeFilter ) {
				for ( final Filter child : Util.iterate(((Filter.CompositeFilter)filter).getChildren()) ) {
					convertFilterPropertiesToColumns(child, stmt, false);
				}
			}
			else
			if ( filter instanceof Filter.LeafFilter ) {
				final Filter.LeafFilter leaf = (Filter.LeafFilter)filter;
				final String property = leaf.getProperty();
				final String column = stmt.getSelectColumn(property);
				leaf.setProperty(column);
			}
		}
		
		return filter;
	}

	/**
	 * Prepares sql with scroll-insensitive, read-only defaults, overridden by resultSetType and
	 * resultSetConcurrancy. usePrepareCall switches to prepareCall, whose CallableStatement still
	 * fits the PreparedStatement return type.
	 */
	protected PreparedStatement getStatement(final Connection connection,
			final String sql) throws SQLException {
		//Check for specific db attributes
		int rType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		String resultsetTypeStr = getStringAttribute(CONFIG_RESULT_SET_TYPE);
		if (resultsetTypeStr != null) {
			if (log.isInfoEnabled())
				log.info("Switching resultsettype to " + resultsetTypeStr);
			if ("TYPE_FORWARD_ONLY".equals(resultsetTypeStr)) {
				rType = ResultSet.TYPE_FORWARD_ONLY;
			} else if ("TYPE_SCROLL_SENSITIVE".equals(resultsetTypeStr)) {
				rType = ResultSet.TYPE_SCROLL_SENSITIVE;
			}
		}

		int rConncurrent = ResultSet.CONCUR_READ_ONLY;
		String concurancyStr = getStringAttribute(CONFIG_RESULT_SET_CONCURANCY);
		if (concurancyStr != null) {
			if ("CONCUR_UPDATABLE".equals(concurancyStr)) {
				rConncurrent = ResultSet.CONCUR_UPDATABLE;
			}
		}

		PreparedStatement statement = null;
		if (log.isDebugEnabled())
			log.debug("SQL statement[" + sql + "].");
		if (getBooleanAttribute("usePrepareCall")) {
			statement = connection.prepareCall(sql, rType, rConncurrent);
		} else {
			statement = connection.prepareStatement(sql, rType, rConncurrent);
		}
		return statement;
	}

	/**
	 * Steps past leading update counts. The loop continues while the current result is an update
	 * count and getMoreResults reports that the next one is not a result set; it stops when a
	 * result set comes next or when getUpdateCount returns -1, meaning no results remain and
	 * getResultSet gives null. Example: two update counts followed by a select run the loop body
	 * once and return the select's rows.
	 */
	private ResultSet skipUpdateCounts(PreparedStatement statement)
			throws SQLException {
		int updateCount = 0;

		while (((updateCount = statement.getUpdateCount()) != -1)
				&& !statement.getMoreResults()) {
			if (log.isDebugEnabled())
				log.debug("Iterating over update count result[" + updateCount
						+ "]");
		}

		return statement.getResultSet();
	}

	/**
	 * Starts an iteration: resets the merge and delta state, opens mConn, picks the statement and
	 * hands the executed result to a JDBCObjectIterator, which owns the connection, statement and
	 * result from then on. The SQL is the iterate statement with the filter applied, replaced by
	 * the partition statement when options carry a partition.
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {

		Schema schema = getSchema(objectType);
		boolean error = false;
		JDBCObjectIterator iterator = null;
		PreparedStatement statement = null;
		CallableStatement stmt = null;
		ResultSet result = null;
		Partition partition = null;

		if (options != null)
			partition = (Partition) options.get(OP_PARTITION);

		_exit = false;
		_isDeltaAggregation = false;
		try {
		   	mConn = getConnection(schema, options);
		   	boolean useStoredProc = Util.otob(getSchemaConfig(schema, CONFIG_USE_STORED_PROCEDURE_SQL_STMT)); 
			String queryIterate = getIterateSQL(schema, filter);
			
			// A partition uses the application-level useStoredProcedurePartition flag rather than
			// the schema's iterate flag, and must carry a non-empty statement.
			if (partition != null) {
				String partitionSQL = (String) partition.getAttribute(CONFIG_PARTITION_STATEMENT);
				useStoredProc = getBooleanAttribute("useStoredProcedurePartition");
				if (Util.isNothing(partitionSQL))
					throw new ConnectorException(
							"A partition configured during iteration, but the partition did not contain a statement to execute.");
				
				queryIterate = partitionSQL;

			}
			
			boolean enabled = Util.otob(getSchemaConfig(schema,
					"aggregationMode"));
			
			// Delta mode needs both the schema's aggregationMode flag and a deltaAggregation
			// option whose text equals true ignoring case; a missing deltaTable then fails instead
			// of falling back to the normal statement.
			if(enabled && null != options && options.containsKey(CONFIG_DELTA_AGGREGATION)){
				Object deltaAggVal = options.get(CONFIG_DELTA_AGGREGATION);
				if(deltaAggVal != null && deltaAggVal.toString().equalsIgnoreCase("true")){
					if (log.isInfoEnabled())
						log.info("Starting Delta aggregation...");
					// Until the iterator is closed or the next iterateObjects call, getObject and
					// the iterator stay in delta mode.
					_isDeltaAggregation = true;
					// The delta-table query replaces any partition or filtered statement, so the
					// filter plays no part in delta runs.
					queryIterate = getDeltaSQL(schema, null);
					if(queryIterate == null){
						throw new ConnectorException(
							"Delta Aggregation was enabled on the application, but the table that " +
							"stores delta changes is not specified");
					}
				}
			}
		
			result = execute(statement, stmt, mConn, queryIterate, true, useStoredProc);
			statement = statementOf(result);
			
			// resultSetFetchSize must be a decimal string; a value that is not one fails the call
			// through the general catch below.
			if (getAttributes().containsKey(CONFIG_RESULT_SET_FETCH_SIZE)) {
				String prefetch = (String) getAttribute(CONFIG_RESULT_SET_FETCH_SIZE);
				if (null != prefetch && 0 != prefetch.length()) {
					log.debug("Using a ResultSet row fetch size of: "
							+ prefetch);
					result.setFetchSize(Integer.parseInt(prefetch));
				}
			}
		
			// getNext reads the identity from column one and the action from column two of each
			// delta row, so a result with fewer than two columns is rejected up front.
			if(_isDeltaAggregation){
				List<String> columnNames = getColumnNames(result);
				String deltaTab = (String) getSchemaConfig(schema, CONFIG_DELTA_TABLE);
				if (columnNames.size() < 2)
				{
					throw new ConnectorException("Delta aggregation table '"+deltaTab+"' should have atleast minimum two columns");
				}
			}
			
			iterator = getObjectIterator(schema, mConn, statement, result);
			iterator.setExceptionSimulationCount(getIntAttribute(CONFIG_EXCEPTION_SIMULATION_COUNT));
		} catch (ConnectorException e) {
			error = true;
			throw e;
		} catch (Exception e) {
			error = true;
			throw new ConnectorException(e);
		} finally {
			// Resources are closed here only on failure; on success the iterator owns them and its
			// close releases them.
			if (error == true) {
				closeResult(result);
				closeStatement(statement);
				closeStatement(stmt);
				closeConnection(mConn);
				mConn = null;
				result = null;
				statement = null;
			}
		}
		return iterator;
	}

	/**
	 * Hook for subclasses that need a different iterator over the same connection, statement and
	 * result.
	 */
	protected JDBCObjectIterator getObjectIterator(Schema schema,
			Connection connection, PreparedStatement statement, ResultSet result) {
		JDBCObjectIterator iterator = new JDBCObjectIterator(schema, statement,
				result, connection);
		return iterator;
	}

	/**
	 * Lists the configurable settings. Each one is also added as a group.<name> entry made by
	 * duplicateInObjectTypeNamespace, which copies only the name.
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		AttributeDefinition user = new AttributeDefinition("user", "string",
				"Connection User", true, "root");
		config.add(user);
		config.add(duplicateInObjectTypeNamespace(user, "group"));
		AttributeDefinition password = new AttributeDefinition("password",
				"secret", "Password");
		config.add(password);
		config.add(duplicateInObjectTypeNamespace(password, "group"));

		AttributeDefinition url = new AttributeDefinition("url", "string",
				"url to the database.", true, "jdbc:mysql://host/dbname");
		config.add(url);
		config.add(duplicateInObjectTypeNamespace(url, "group"));

		AttributeDefinition driverClass = new AttributeDefinition("driverClass",
				"string", "JDBC DriverClass", true, "com.mysql.jdbc.Driver");
		config.add(driverClass);
		config.add(duplicateInObjectTypeNamespace(driverClass, "group"));

		AttributeDefinition sql = new AttributeDefinition(CONFIG_SQL_STATEMENT,
				"string", "Iterate SQL statement");
		config.add(sql);
		config.add(duplicateInObjectTypeNamespace(sql, "group"));
		
		AttributeDefinition useStoredProctestcon = new AttributeDefinition(CONFIG_USE_STORED_PROCEDURE_TEST_CONN,
				"boolean","Use Stored Procedure for Test Connection");
		
		config.add(useStoredProctestcon);
		config.add(duplicateInObjectTypeNamespace(useStoredProctestcon,
				"group"));
		
		AttributeDefinition useStoredProcSqlStmt = new AttributeDefinition(CONFIG_USE_STORED_PROCEDURE_SQL_STMT,
				"boolean" , "Use Stored Procedure for SQl Statement");
		
		config.add(useStoredProcSqlStmt);
		config.add(duplicateInObjectTypeNamespace(useStoredProcSqlStmt,
				"group"));
		
		AttributeDefinition useStoredProcGetObject = new AttributeDefinition(CONFIG_USE_STORED_PROCEDURE_GET_OBJECT,
				"boolean", "Use Stored Procedure for Get Object");
		
		config.add(useStoredProcGetObject);
		config.add(duplicateInObjectTypeNamespace(useStoredProcGetObject,
				"group"));
		
		AttributeDefinition useStoredProcDirectPerm = new AttributeDefinition(CONFIG_USE_STORED_PROCEDURE_DIRECT_PERM,
				"boolean", "Use Stored Procedure for Direct Permission");
		
		config.add(useStoredProcDirectPerm);
		config.add(duplicateInObjectTypeNamespace(useStoredProcDirectPerm,
				"group"));
		
		AttributeDefinition useStoredProcPartition = new AttributeDefinition(CONFIG_USE_STORED_PROCEDURE_PARTTION,
				"boolean", "Use Stored Procedure for Partition Statements");
		
		config.add(useStoredProcPartition);
		config.add(duplicateInObjectTypeNamespace(useStoredProcPartition,
				"group"));
		
		
		AttributeDefinition useStoredProcDelta = new AttributeDefinition(CONFIG_USE_STORED_PROCEDURE_DELTA,
				"boolean", "Use Stored Procedure for Delta Statement");
		
		config.add(useStoredProcDelta);
		config.add(duplicateInObjectTypeNamespace(useStoredProcDelta,
				"group"));
		
		
		AttributeDefinition useExecQuery = new AttributeDefinition(
				CONFIG_USE_EXEC_QUERY,
				"boolean",
				"Use Statement.executeQuery() vs the default Statement.execute()");

		config.add(useExecQuery);
		config.add(duplicateInObjectTypeNamespace(useExecQuery,"group"));

		AttributeDefinition getObjSQL = new AttributeDefinition(
				CONFIG_GET_OBJECT_SQL_STATEMENT, "string",
				"getObject SQL statement");
		config.add(getObjSQL);
		config.add(duplicateInObjectTypeNamespace(getObjSQL, "group"));

		AttributeDefinition getDirectPermObjectSQL = new AttributeDefinition(
				CONFIG_DIRECT_PERMISSIOB_SQL, "string",
				"get Direct Permission SQL statement");
		config.add(getDirectPermObjectSQL);
		config.add(duplicateInObjectTypeNamespace(getDirectPermObjectSQL, "group"));

		AttributeDefinition isDirectPermEnabled = new AttributeDefinition(
				CONFIG_IS_DIRECT_PERMISSIOB_ENABLED, "boolean",
				"is Direct permission enabled or not");
		config.add(isDirectPermEnabled);
		config.add(duplicateInObjectTypeNamespace(isDirectPermEnabled, "group"));
		
		// configure the merging....
		AttributeDefinition mergeRows = new AttributeDefinition(
				CONFIG_MERGE_ROWS, "boolean",
				"If the data for an identity spans multiple lines and has to be merged, select this option.");
		config.add(mergeRows);
		config.add(duplicateInObjectTypeNamespace(mergeRows, "group"));

		AttributeDefinition indexCols = new AttributeDefinition(
				CONFIG_INDEX_COLUMNS, "string",
				"If merging rows, specify which column names included in the index..");
		indexCols.setMultiValued(true);
		config.add(indexCols);
		config.add(duplicateInObjectTypeNamespace(indexCols, "group"));

		AttributeDefinition mergeColNames = new AttributeDefinition(
				CONFIG_MERGE_COLUMNS,
				"string",
				"If merging rows, configure which rows should be merged.  You can further customize which rows are merged by specifying a merge map rule, to do the merging.");
		mergeColNames.setMultiValued(true);
		config.add(mergeColNames);
		config.add(duplicateInObjectTypeNamespace(mergeColNames, "group"));

		AttributeDefinition bldMapRule = new AttributeDefinition(
				"buildMapRule", "string",
				"A rule that will be called for each row in the datafile, the rule will convert the string tokens from the data file and to a Map representation. The default behavior builds a map with the contents keyed by the column name.");
		config.add(bldMapRule);
		config.add(duplicateInObjectTypeNamespace(bldMapRule, "group"));

		AttributeDefinition xfrRule = new AttributeDefinition(
				"mapToResourceObjectRule",
				"string",
				"A rule that will be called for each unique map created from the datafile, the rule should convert (potentially merged) Map object built from the data file to a ResourceObject. The default behavior builds a ResourceObject using the schema to build a resource object.");
		config.add(xfrRule);
		config.add(duplicateInObjectTypeNamespace(xfrRule, "group"));

		AttributeDefinition mergeMapsRule = new AttributeDefinition(
				"mergeMapsRule",
				"string",
				"A rule that will be called for each row that have matching index columns. The rule will recieve the exising map along with the newly parsed map.  The default behavior builds a combined Map using the original object and mergings attributes specified in the mergeAttributes config item.");
		config.add(mergeMapsRule);
		config.add(duplicateInObjectTypeNamespace(mergeMapsRule, "group"));

		AttributeDefinition provRule = new AttributeDefinition(
				"jdbcProvisionRule", "string",
				"Rule to be written to handle provisioning.", false,
				"jdbcProvisionRule");
		config.add(provRule);
		config.add(duplicateInObjectTypeNamespace(provRule, "group"));

		return config;
	}

	/**
	 * A simple connection factory.
	 */
	protected Connection getConnection(Schema schema,
			Map<String, Object> options) throws GeneralException,
			ConnectorException {
		// Resolves driver class, URL, user and password, then asks JdbcUtil for a connection. The
		// jdbcDriverClass and dbURL attributes take precedence over the schema's driverClass and
		// url. Every pool.-prefixed attribute is copied without its prefix after the four base
		// entries, so a pool.url attribute would replace the resolved url.
		String driverClass = this.getStringAttribute("jdbcDriverClass");
		if (driverClass == null) {
			driverClass = (String) getRequiredSchemaConfig(schema,
					"driverClass");
		}
		// Recomputed on each call, so the flag follows whichever connection was opened last.
		if(driverClass.contains("OracleDriver")) 
			{
		         _isOracleDatabase = true;
			}
			else
			{
				 _isOracleDatabase = false;
			}

		String url = this.getStringAttribute("dbURL");
		if (url == null) {
			url = (String) getRequiredSchemaConfig(schema, CONFIG_DBURL);
		}

		String user = (String) getRequiredSchemaConfig(schema, "user");
		String password = getEncryptedSchemaConfig(schema, "password");

		Connection connection = null;

		try {

			HashMap<String, Object> connectionMap = new HashMap<String, Object>();
			connectionMap.put("driverClass", driverClass);
			connectionMap.put("url", url);
			connectionMap.put("user", user);
			connectionMap.put("password", password);

			Attributes<String, Object> config = getAttributes();

			if (config != null) {
				Set<String> keySet = config.keySet();
				if (keySet != null) {
					for (String key : keySet) {
						if (key.startsWith(POOL_PREFIX)) {
							String adjustedKey = key.substring(POOL_PREFIX
									.length());
							connectionMap
									.put(adjustedKey, config.get(key));
						}
					}
				}
			}

			connection = JdbcUtil.getConnection(connectionMap);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
		return connection;
	}

	/**
	 * Column names in JDBC order, starting at index 1; an empty list when the driver gives no
	 * metadata.
	 */
	protected static List<String> getColumnNames(ResultSet result)
			throws SQLException {
		List<String> columnNames = new ArrayList<String>();
		ResultSetMetaData metaData = result.getMetaData();

		if (metaData != null) {
			int cols = metaData.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				String colName = metaData.getColumnName(i);
				columnNames.add(colName);
			}
		}
		return columnNames;
	}

	/**
	 * With useExecuteQuery, the result of executeQuery is returned with no null check. Otherwise
	 * execute is called; when the first result is an update count it is stepped past with
	 * skipUpdateCounts, and throwIfResultNull turns a missing result set into ConnectorException.
	 * SQL errors are wrapped in ConnectorException.
	 */
	protected ResultSet executeStatement(final PreparedStatement statement,
			boolean throwIfResultNull) throws ConnectorException {
		ResultSet result = null;
		try {
			boolean useQuery = getBooleanAttribute(CONFIG_USE_EXEC_QUERY);
			if (useQuery) {
				log.info("using executeQuery");
				result = statement.executeQuery();
			} else {
				boolean success = statement.execute();
				if (log.isDebugEnabled())
					log.debug("Returned from execute [" + success + "].");
				if (success) {
					result = statement.getResultSet();
				} else {
					log.debug("skipping over update counts.");
					result = skipUpdateCounts(statement);
				}
				if (throwIfResultNull) {
					if (result == null)
						throw new ConnectorException("SQL query ["
								+ statement.toString()
								+ "] failed, did not return a resultset.");
				}
			}
			return result;
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}

	}

	/** Discovers the schema for the given objectType by running the
	 * iterate SQL and reading the column names of the result.
	 * 
	 * @return the Schema definition for the table.
	 */
	@Override
	public Schema discoverSchema(String objectType,
			Map<String, Object> options) throws ConnectorException {
		// Uses a schema built only from the object type, runs the iterate SQL for it and turns the
		// result's column names into a schema without reading rows. Any failure is rethrown as
		// ConnectorException carrying the SQL text.
		Schema discoveredSchema = null;
		Schema mockedUpSchema = new Schema(objectType, objectType);
		Connection connection = null;
	    String queryIterate = null;
	    PreparedStatement statement = null;
	    CallableStatement stmt = null;
		ResultSet result = null;
		try {
			// A non-account type returns null without touching the database when no SQL statement
			// setting is found for it.
			if (isCollectionType(mockedUpSchema)) {
				String groupSQL = (String) getSchemaConfig(mockedUpSchema, CONFIG_SQL_STATEMENT,false);
				if (groupSQL == null)
					return null;
			}

			connection = getConnection(mockedUpSchema, options);
			queryIterate = getIterateSQL(mockedUpSchema, null);
			boolean useStoredProc = Util.otob(getSchemaConfig(mockedUpSchema, CONFIG_USE_STORED_PROCEDURE_SQL_STMT)); 
			result = execute(statement, stmt, connection, queryIterate, false, useStoredProc);
			statement = statementOf(result);
			List<String> columnNames = getColumnNames(result);
			discoveredSchema = stringListToSchema(objectType, columnNames);
		} catch (Exception e) {
			throw new ConnectorException(
					"Error while trying to discover the columns. SQL["
							+ queryIterate + "]" + e.toString());
		} finally {
			closeResult(result);
			closeStatement(statement);
			closeStatement(stmt);
			closeConnection(connection);
			connection = null;
			statement = null;
			result = null;
		}
		return discoveredSchema;
	}

	/**
	 * Any non-null schema whose object type is not account counts, so group and every custom type
	 * do.
	 */
	private static boolean isCollectionType(Schema schema) {
		if (schema != null && !("account".equals(schema.getObjectType()))) {
			return true;
		}
		return false;
	}

	/** Builds a map of simple key value pairs from the current row of the
	 * result set, using the build map rule when one is configured.
	 */
	protected Map<String, Object> buildMap(final  ResultSet result, final Schema schema,
			Map<String, Object> ruleState, final Connection conn) throws GeneralException,
			ConnectorException {
		   // Produces the map for the current row. buildMapRule, or jdbcbuildMapRule when the
		   // first is unset, runs with application, result, schema, state and connection and must
		   // return a Map; ruleState is one map for a whole iteration, so the rule can carry
		   // values between rows. Without a rule the row is read by buildMapFromResultSet, which
		   // can return null.
		   Map map = null;
			String buildRule = this.getStringAttribute("buildMapRule");
		    if(buildRule == null)
		     buildRule = this.getStringAttribute("jdbcbuildMapRule");
			if (buildRule != null) {
				Map<String, Object> ruleContext = new HashMap<String, Object>();
				ruleContext.put("application", getApplication());
				ruleContext.put("result", result);
				ruleContext.put("schema", schema);
				ruleContext.put("state", ruleState);
				ruleContext.put("connection", conn);
				Object ruleResult = runRule(buildRule, ruleContext);
				if (ruleResult instanceof Map) {
					map = (Map) ruleResult;
				} else {
					throw new ConnectorException(
							"Build Rule must return a Map.");
				}
			} else {
				map = buildMapFromResultSet(result);
			}
			return map;
		}

	/**
	 * Kept for callers that pass a schema; the schema plays no part in the result.
	 */
	@Deprecated
	public static Map<String, Object> buildMapFromResultSet(final ResultSet result, final  Schema schema)
			throws ConnectorException {
		return buildMapFromResultSet(result);
	}
	
	/**
	 * Reads every column by name and keeps only non-null values; a row whose values are all null
	 * gives null instead of an empty map.
	 */
	public static Map<String, Object> buildMapFromResultSet(final ResultSet result)
   throws ConnectorException {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<String> columns = getColumnNames(result);
			for (String column : columns) {
				if (log.isDebugEnabled())
					log.debug("Building attribute [" + column + "]");
				// With duplicate column names, JDBC getObject returns the first matching column,
				// so a later duplicate adds nothing new.
				Object value = result.getObject(column);
				if (value != null)
					map.put(column, value);
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
		return (map.size() != 0) ? map : null;
	}

	/**
	 * The close helpers skip null and log a SQLException instead of throwing, so finally blocks
	 * can call them in any order.
	 */
	protected void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error("Failure closing JDBC connection: " + e.getMessage(),
						e);
		}
	}

	protected void closeStatement(Statement statement) {
		try {
			if (statement != null) {
				statement.close();
				statement = null;
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error(
						"Failure closing JDBC statement: " + e.getMessage(), e);
		}
	}

	protected void closeResult(ResultSet resultset) {
		try {
			if (resultset != null) {
				resultset.close();
				resultset = null;
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error(
						"Failure closing JDBC result set: " + e.getMessage(), e);
		}
	}

	/**
	 * Throws an exception when the last row in the ResultSet is will produce an
	 * identity that is out of the ordering we specified it should be in we
	 * match a collators default.
	 */
	private void checkOrder(ResourceObject obj, String last)
			throws ConnectorException {
		// Example in ascending mode: last bob and current alice compare below zero and throw;
		// equal identifiers pass, so repeated identities are accepted here. The collator from
		// getCollator, not String.compareTo, decides the order.
		if (last == null)
			return;

		Collator collator = getCollator();

		String identifier = buildIdentifier(obj);
		boolean descending = getBooleanAttribute(CONFIG_SORT_DESCENDING);
		if (!descending) {
			if (collator.compare(identifier, last) < 0) {
				throw new ConnectorException(
						"Data out of order exception. Data should be sorted in ascending order. Last identifier '"
								+ last + "' current  '" + identifier + "'");
			}
		} else {
			if (collator.compare(identifier, last) > 0) {
				throw new ConnectorException(
						"Data out of order exception. Data should be sorted in descending order. Last identifier '"
								+ last + "' current  '" + identifier + "'");
			}
		}
	}

	/**
	 * Built once and cached. collatorClassName loads a Collator subclass through its no-argument
	 * constructor. Otherwise the locale comes from the language key with country and variant.
	 */
	private Collator getCollator() throws ConnectorException {
		if (_collator == null) {
			String collatorClassName = getStringAttribute(CONFIG_COLLATOR_CLASS_NAME);
			if (!Util.isNullOrEmpty(collatorClassName)) {
				try {
					Class collatorClass = Class.forName(collatorClassName);
					_collator = (Collator)collatorClass.newInstance();
				}
				catch ( Exception e ) {
					throw new ConnectorException("Failed to create collator object of type " + collatorClassName + ": " + e.toString());
				}
				
				if ( null == _collator ) {
					throw new ConnectorException("Collator class instance is null.");
				}
			}
			else {
				Locale locale = null;
				String localStr = getStringAttribute(CONFIG_COLLATOR_LOCALE_LANG);
				if (localStr != null) {
					String country = getStringAttribute(CONFIG_COLLATOR_LOCALE_COUNTRY);
					String variant = getStringAttribute(CONFIG_COLLATOR_LOCALE_VARIANT);
					if ( Util.getString(variant) == null ) {
						variant = getStringAttribute(CONFIG_COLLATOR_LOCALE_VARIENT_OLD);
					}
					
	
					// All three values give a full locale; a country without a variant is dropped
					// and only the language is used, and no language leaves Locale.getDefault.
					if (localStr != null && country != null && variant != null)
						locale = new Locale(localStr, country, variant);
	
					else if (localStr != null) {
						locale = new Locale(localStr);
					}
				}
	
				if (locale == null)
					locale = Locale.getDefault();
	
				_collator = Collator.getInstance(locale);
			}
		}
		return _collator;
	}

	/**
	 * Copies only the name, prefixed with the object type, so user becomes group.user; type,
	 * description and defaults are not carried over.
	 */
	private AttributeDefinition duplicateInObjectTypeNamespace(
			AttributeDefinition def, String objectType) {
		AttributeDefinition groupAttrDef = new AttributeDefinition();
		groupAttrDef.setName(objectType + "." + def.getInternalOrName());
		return groupAttrDef;
	}

	/**
	 * Returns a multiplex identity string attribute when present; otherwise the identity with the
	 * instance appended, so identity a1 and instance x give a1x. A null object gives null, which
	 * resets the previous identifier after the last object.
	 */
	private String buildIdentifier(ResourceObject obj) {
		if (obj == null) {
			return null;
		}

		String multiplexId = obj.getStringAttribute("IIQMultiplexIdentity");
		if (multiplexId != null) {
			return multiplexId;
		}

		String identifier = obj.getIdentity();
		String instance = Util.getString(obj.getInstance());
		if (instance != null) {
			identifier += instance;
		}
		return identifier;
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// Object Iterator Implementation. This object iterator takes a JDBC
	// ResultSet as its back end.
	//
	// ////////////////////////////////////////////////////////////////////////
	protected class JDBCObjectIterator extends
			AbstractObjectIterator<ResourceObject> {
		/**
		 * Lazily walks the result set: hasNext and next both fill _next through getNext, which
		 * consumes rows, and next hands the object out and clears it, so repeated hasNext calls
		 * read rows only once. _lastIdentifier holds the previous object's identifier for the
		 * ordering check, and _ruleState is passed to the build map rule for every row.
		 */
		protected ResultSet _result;
		protected Connection _connection;
		protected ResourceObject _next = null;
		protected Statement _statement;
		protected Schema _schema;
		private Map<String, Object> _ruleState;
		private Date _blockStart;
		private int _processed;
		String _lastIdentifier;
		protected int _exceptionSimulationCount;

		public JDBCObjectIterator(Schema schema, Statement statement,
				ResultSet result, Connection con) {
			super(schema);
			_result = result;
			_connection = con;
			_blockStart = new Date();
			_processed = 0;
			_statement = statement;
			_ruleState = new HashMap<String, Object>();
			_schema = schema;
		}

		public void setExceptionSimulationCount(int i) {
			_exceptionSimulationCount = i;
		}

		@Override
		public boolean hasNext() {
			if (null == _next)
				_next = getNext();
			return null != _next;
		}

		/**
		 * Logs at info level on every thousandth object with the time since the previous log; next
		 * increments the count first, so the first line appears at 1000.
		 */
		protected void printProgress() {
			if (log.isInfoEnabled()) {
				try {
					if (_processed % 1000 == 0) {
						log.info("Processing/Merging "
								+ _processed
								+ " "
								+ Util.computeDifference(_blockStart,
										new Date()));
						_blockStart = new Date();
					}
				} catch (GeneralException e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		@Override
		public ResourceObject next() {
			if (null == _next)
				_next = getNext();

			if (_next == null) {
				throw new NoSuchElementException("No more matching elements");
			}
			_processed++;
			// The count rises before the check, so with exceptionSimulationCount 3 the third call
			// to next throws and its object is not returned.
			if (_exceptionSimulationCount > 0
					&& _processed >= _exceptionSimulationCount)
				throw new RuntimeException("Simulated exception");

			printProgress();

			ResourceObject obj = _next;
			_next = null;
			return obj;
		}

		/**
		 * Returns the next object or null at the end. In delta mode each delta row names an
		 * identity and an action; the object is fetched through getObject on its own connection,
		 * and once the row has produced an object its delta row is deleted on mConn. Otherwise
		 * assembleObject reads and merges rows. Failures leave as RuntimeException because
		 * Iterator methods cannot throw checked exceptions.
		 */
		protected ResourceObject getNext() {
			ResourceObject obj = null;
			try {
				if(_isDeltaAggregation){
					try {
						// Iteration stops at the first delta row whose identity column is null,
						// even when rows follow.
						while (_result.next() && _result.getObject(1) != null) { 
							String identity = _result.getObject(1).toString();
							String action = _result.getObject(2).toString();
							obj = getObject(_schema.getObjectType(), identity, null);
							if (obj != null) {
								String sql = getDeleteSQL(_schema, _result, identity, action);
								PreparedStatement stmt = getStatement(mConn, sql);
								executeStatement(stmt, false);
								closeStatement(stmt);
								break;
							} else if(action.equalsIgnoreCase("Delete")){
								if (log.isDebugEnabled())
									log.debug("Object <"+identity+"> not found, might be deleted!!");
								// No object and a Delete action give a stub carrying only the
								// identity and the delete flag.
								obj = new ResourceObject();
								obj.setIdentity(identity);
								obj.setDelete(true);
								String sql = getDeleteSQL(_schema, _result, identity, action);
								PreparedStatement stmt = getStatement(mConn, sql);
								executeStatement(stmt, false);
								closeStatement(stmt);
								break;
							}else{
								// A missing object with any other action is skipped and its delta
								// row is left in the table.
								if (log.isInfoEnabled())
									log.info("Object <"+identity+"> not found, might not be present in this partition, so skipping it.....");
							}
						}
					} catch (SQLException e) {
						throw new ConnectorException(e);
					}
				}else{
					// The shared rule state and previous identifier let assembleObject continue
					// merging and check ordering across calls.
					obj = assembleObject(getSchema(), _result, mConn, _ruleState, _lastIdentifier);
				}
				
				if (log.isDebugEnabled())
					toXml(obj);
				setLastIdentifier(obj);
				return obj;
			} catch (ConnectorException e) {
				throw new RuntimeException(e);
			}
		}

		private void setLastIdentifier(ResourceObject obj) {
			_lastIdentifier = JDBCConnector.this.buildIdentifier(obj);
		}

		/**
		 * Releases the result, statement and the connection opened by iterateObjects, empties any
		 * parked row and leaves delta mode, so a later getObject uses the normal fetch SQL.
		 */
		@Override
		public void close() {
			closeResult(_result);
			closeStatement(_statement);
			closeConnection(_connection);
			clearMap(_lastRoMap);
			_isDeltaAggregation = false;
			_connection = null;
			_statement = null;
			_result = null;
		}
	}
	
 /**
  * Renders a filter tree as SQL text by appending to one buffer as the filter accepts it, so an
  * instance serves one filter. Composites are parenthesised and leaf values are escaped and quoted
  * through escapeSQLValue.
  */
 class SQLFilterVisitor extends Filter.BaseFilterVisitor {

		private StringBuilder sb = new StringBuilder();

		public SQLFilterVisitor() {
		}

		public String getStringValue() {
			return sb.toString();
		}

		@Override
		public void visitAnd(Filter.CompositeFilter filter) throws GeneralException {
			visitComposite(filter, "AND");
		}

		@Override
		public void visitOr(Filter.CompositeFilter filter) throws GeneralException {
			visitComposite(filter, "OR");
		}

		@Override
		public void visitNot(Filter.CompositeFilter filter) throws GeneralException {
			// For one child x = 'a' the output is NOT (UPPER(x) = 'A').
			sb.append("NOT ");
			visitComposite(filter, "NOT");
		}

		/**
		 * Example for AND over two leaves A and B: (A AND B); the separator goes before every
		 * child except the first.
		 */
		private void visitComposite(Filter.CompositeFilter filter, String op)
				throws GeneralException {
			String conjunct = "";
			sb.append("(");
			for (Filter f : filter.getChildren()) {
				sb.append(conjunct);
				f.accept(this);
				conjunct = " " + op + " ";
			}
			sb.append(')');
		}

		@Override
		public void visitEQ(Filter.LeafFilter filter) {
			visitComparison(filter, "=");
		}

		@Override
		public void visitNE(Filter.LeafFilter filter) {
			visitComparison(filter, "!=");
		}

		@Override
		public void visitLT(Filter.LeafFilter filter) {
			visitComparison(filter, "<");
		}

		@Override
		public void visitGT(Filter.LeafFilter filter) {
			visitComparison(filter, ">");
		}

		@Override
		public void visitLE(Filter.LeafFilter filter) {
			visitComparison(filter, "<=");
		}

		@Override
		public void visitGE(Filter.LeafFilter filter) {
			visitComparison(filter, ">=");
		}

		/**
		 * Example: property name with value ab'c under = renders UPPER(name) = 'AB''C'; non-string
		 * values are appended through their string form.
		 */
		private void visitComparison(Filter.LeafFilter filter, String op) {
			Object property = applySQLIgnoreCase(filter.getProperty(),
					filter.isIgnoreCase());
			Object val = applyJavaIgnoreCase(
					escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
			sb.append(property).append(" ").append(op).append(" ").append(val);
		}

		/**
		 * The whole value first goes through escapeSQLValue, which leaves collections and arrays
		 * untouched; then each element is escaped, quoted and upper-cased, so [a, b] on status
		 * gives UPPER(status) IN ('A', 'B'). A value that is neither throws GeneralException.
		 */
		@Override
		public void visitIn(Filter.LeafFilter filter) throws GeneralException {
			Object property = applySQLIgnoreCase(filter.getProperty(),
					filter.isIgnoreCase());
			Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()),
					filter.isIgnoreCase());

			if (!(val instanceof Iterable) && !(val instanceof Object[]))
				throw new GeneralException(
						"An 'in' filter must have an array or collection value.");
	  
			sb.append(property).append(" IN (");
			String sep = "";
			if (val instanceof Iterable) {
				for (Object current : ((Iterable) val)) {
					sb.append(sep);
					sb.append(applyJavaIgnoreCase(escapeSQLValue(current), filter.isIgnoreCase()));
					sep = ", ";
				}
			} else if (val instanceof Object[]) {
				for (Object current : (Object[]) val) {
					sb.append(sep);
					sb.append(applyJavaIgnoreCase(escapeSQLValue(current), filter.isIgnoreCase()));
					sep = ", ";
				}
			}
			sb.append(')');
		}

		@Override
		public void visitLike(Filter.LeafFilter filter) {
			Object property = applySQLIgnoreCase(filter.getProperty(),
					filter.isIgnoreCase());
			Object val = applyJavaIgnoreCase(
					escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
			val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue(), false), filter.isIgnoreCase());
			// The value was escaped without quotes, so %, _ and backslash carry a backslash;
			// getMatchModeString then receives it with % and the result is wrapped in quotes.
			sb.append(property).append(" LIKE '");
			sb.append(filter.getMatchModeString((String) val, "%"));
			sb.append("'");
		}

		/**
		 * Null checks use the property as given, without the UPPER wrapping that comparisons get.
		 */
		@Override
		public void visitIsNull(Filter.LeafFilter filter) {
			sb.append(filter.getProperty()).append(" IS NULL");
		}

		@Override
		public void visitNotNull(Filter.LeafFilter filter) {
			sb.append(filter.getProperty()).append(" IS NOT NULL");
		}
	}
	/**
	 * A GeneralException from the visitor, such as an in filter without a collection value,
	 * becomes ConnectorException.
	 */
	String createFilterString(Filter filter) throws ConnectorException {
		try {
			SQLFilterVisitor visitor = new SQLFilterVisitor();
			filter.accept(visitor);
			return visitor.getStringValue();
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Quoted form used for comparison and in values.
	 */
	Object escapeSQLValue(Object val) {
		return escapeSQLValue(val, true);
	}

	/**
	 * Doubles single quotes and backslash-escapes \, and also % and _ when no quotes are added (for
	 * LIKE patterns). When addQuotes is set, the value is also wrapped in quotes. For example
	 * O'Brien_1 becomes 'O''Brien_1', or O''Brien\_1 without quotes. Non-strings are returned unchanged.
	 */
	Object escapeSQLValue(Object val, boolean addQuotes) {
		// When quoting, backslashes are still doubled but % and _ are left alone, so a\b becomes
		// 'a\\b'. Each insertion moves i past the original character so it is escaped once, and
		// with quotes the loop starts at 1 to skip the opening quote.
		if (val instanceof String) {
			StringBuilder sb = new StringBuilder((String) val);
			if(addQuotes)
			  sb.insert(0, '\'');

			for (int i = (addQuotes) ? 1 : 0; i < sb.length(); i++) {
				char c = sb.charAt(i);
				if ('\'' == c) {
					sb.insert(i, '\'');
					i++;
				} else if ('\\' == c || (!addQuotes && ('%' == c || '_' == c))) {
					sb.insert(i, '\\');
					i++;
				}
			}
			if(addQuotes)
			  sb.append('\'');
			return sb.toString();
		} else
			return val;
	}

	private static Object applySQLIgnoreCase(Object o, boolean ignoreCase) {
		if (o instanceof String) {
			String s = (String) o;
			return "UPPER(" + s + ")";
		} else {
			return o;
		}
	}

	private static Object applyJavaIgnoreCase(Object o, boolean ignoreCase) {
		if (o instanceof String)
			return ((String) o).toUpperCase();
		else
			return o;
	}

	/**
	 * When partitionMode is on, turns the configured partition statements into Partition objects,
	 * each carrying its statement under partitionStatement and the object type. Blank statements
	 * and those starting with -- are dropped together with their names, and statements beyond the
	 * names list get generated names. Returns null, not an empty list, when partitioning is off or
	 * nothing is left.
	 */
	@Override
	public List<Partition> getIteratorPartitions(final String objectType,
			int suggestedPartitionCount, Filter filter,
			final Map<String, Object> ops) throws ConnectorException {
		List<Partition> partitions = new ArrayList<Partition>();

		Schema schema = getSchema(objectType);
		boolean enabled = Util.otob(getSchemaConfig(schema, "partitionMode",
				isAccount(schema)));
		if (enabled) {
			List<String> sqls = Util.asList(getSchemaConfig(schema,
					CONFIG_PARTITION_SQL_STATEMENTS, isAccount(schema)));
			List<String> statementNames = Util.asList(getSchemaConfig(schema,
					CONFIG_PARTITION_NAMES, isAccount(schema)));
			List<String> filteredSqls = new ArrayList<String>();
			List<String> filteredNames = new ArrayList<String>();

			// Partitioning switched on with no statements is a configuration error rather than an
			// unpartitioned run.
			if (Util.size(sqls) <= 0) {
				throw new ConnectorException(
						"Partitioning was enabled on the application, but there are no configured statements.");
			}

			// If the user has set any of the partition statements to null,
			// we don't want to use those in the partitions.
			try {
				filterNullStatements(sqls, filteredSqls, statementNames,
						filteredNames);
			} catch (GeneralException e) {
				log.error(
						"Failed to properly filter null SQL statements.  There is a coding error.",
						e);
				filteredSqls = sqls; // just use original
			}
			// Each filtered statement is paired with the name at the same index.
			int numSqls = filteredSqls.size();
			int numNames = filteredNames.size();

			if (Util.size(filteredSqls) > 0) {
				for (int i = 0; i < numSqls; i++) {
					String statement = filteredSqls.get(i);
					String name;
					// Example: statements A, --B, C with names n1, n2, n3 filter to A and C named
					// n1 and n3; with only n1 given, C gets a generated name.
					if (i < numNames) {
						name = filteredNames.get(i);
					} else {
						name = null;
					}

					Partition partition = new Partition();
					partition.setName(getPartitionName(objectType, i,
							filteredSqls.size(), statement, name));
					partition.setAttribute(CONFIG_PARTITION_STATEMENT,
							statement);
					partition.setObjectType(objectType);
					partitions.add(partition);

				}
			}
		}
		return (partitions.size() > 0 ? partitions : null);
	}

	/**
	 * Copies usable statements into filteredStatements and, where a name exists at the same
	 * original index, that name into filteredStatementNames. Names are only added for a leading
	 * run of kept statements, so the name at position k belongs to the kept statement at position
	 * k. An empty statement list throws.
	 */
	private void filterNullStatements(List<String> statements,
			List<String> filteredStatements, List<String> statementNames,
			List<String> filteredStatementNames) throws GeneralException {
		if (Util.isEmpty(statements)) {
			throw new GeneralException(
					"Unable to filter SQL statements right now because illegal arguments were passed.");
		}

		if (!Util.isEmpty(statements)) {
			int numStatements = statements.size();
			int numStatementNames = Util.isEmpty(statementNames) ? 0
					: statementNames.size();
			for (int i = 0; i < numStatements; i++) {
				String statement = statements.get(i);
				if (!Util.isNothing(statement)) {
					// skip statements commented out with --
					if ((statement.trim()).startsWith("--"))
						continue;
					filteredStatements.add(statement);
					if (numStatementNames > i) {
						filteredStatementNames.add(statementNames.get(i));
					}
				}
			}
		}

	}

	/**
	 * A missing name becomes the type passed through Util.capitalize, the one-based position, the
	 * total and the SQL text. The name is then cut to MAX_PARTITION_NAME_LENGTH minus the
	 * application name length minus 3; an application name of 10 characters leaves 437.
	 */
	private String getPartitionName(final String type, final int currentPartition,
			final int total, final String statement, String name) {
		if (Util.isNullOrEmpty(name)) {
			name = Util.capitalize(type) + " partition "
					+ (currentPartition + 1) + " of " + total
					+ ". SQL executed = " + statement;
		}

		// Make sure we don't exceed the max partition name length.
		int maxLength = MAX_PARTITION_NAME_LENGTH;
		Application app = this.getApplication();
		int appNameLength = (app != null && !Util.isNullOrEmpty(app.getName()) ? app
				.getName().length() : 0);
		int prefixLength = appNameLength + 3;

		maxLength -= prefixLength;

		int end = Math.min(name.length(), maxLength);
		name = name.substring(0, end);
		return name;
	}

	/**
	 * Runs the normal iteration with the partition passed through the options and no filter; a
	 * partition without an object type iterates accounts.
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(
			Partition partition) throws ConnectorException {
		String objectType = partition.getObjectType();
		if (objectType == null)
			objectType = "account";
		HashMap<String, Object> ops = new HashMap<String, Object>();
		ops.put(OP_PARTITION, partition);
		return iterateObjects(objectType, null, ops);
	}
	
	/**
	 * Runs sqlStatement and returns its result set. With _isOracleDatabase and useStoredProc set,
	 * the SQL is prepared as a call whose first parameter is registered as the out cursor, and
	 * that cursor is the result. Otherwise a prepared statement from getStatement runs through
	 * executeStatement, which rejects a missing result set. useFetchSize applies
	 * statementFetchSize before execution, and null or empty SQL throws.
	 */
	private ResultSet execute(PreparedStatement preparedStatement,
			CallableStatement callStatement,
			final Connection connection, String sqlStatement, final Boolean useFetchSize, final Boolean useStoredProc) throws ConnectorException {
		ResultSet result = null;
		if (Util.isNotNullOrEmpty(sqlStatement)) {
			if(_isOracleDatabase && useStoredProc){
				try{
					callStatement = connection.prepareCall(sqlStatement);
					// -10 is the Oracle cursor type for the returned result set
					callStatement.registerOutParameter(OUT_PARAMETER, -10);
					if (useFetchSize){
						setFetchSize(callStatement);
					}
					callStatement.execute();
					result = (ResultSet) callStatement.getObject(OUT_PARAMETER);
				}
				catch(SQLException e){
					throw new ConnectorException("Error while executing procedure " +e.getMessage(), e);
				}
			}
			else{
			try {
				preparedStatement = getStatement(connection, sqlStatement);
			} catch (SQLException e) {
				throw new ConnectorException(e.getMessage(), e);
			}		
			if (useFetchSize){
				setFetchSize(preparedStatement);
			}
			result = executeStatement(preparedStatement, true);
		   }
		  return result;
		} else {
			throw new ConnectorException("SQL query can not be null");
		}
	}
	
	/**
	 * Returns the prepared statement execute created for the result, so that the caller closes it
	 * with the result. Null when the result has none, as for the cursor of a stored procedure.
	 */
	private PreparedStatement statementOf(ResultSet result) throws ConnectorException {
		try {
			return (result != null && result.getStatement() instanceof PreparedStatement) ? (PreparedStatement) result.getStatement() : null;
		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}
	
	/**
	 * Empties the map in place, so _lastRoMap, which still refers to it, reads as empty
	 * afterwards; null and empty maps are left alone.
	 */
	private void clearMap(Map<String, Object> map){
		if(!Util.isEmpty(map)){
			map.clear();
			map = null;
		}
	}
	
	/**
	 * Applies statementFetchSize when it is set; unset or empty leaves the driver's default, and
	 * text that is not an integer fails with a ConnectorException naming the setting.
	 */
	private void setFetchSize(Statement statement) throws ConnectorException{
		String prefetch = (String) getAttribute(CONFIG_STATEMENT_FETCH_SIZE);
		if (Util.isNotNullOrEmpty(prefetch)) {
			log.debug("Using a statement row fetch size of: "
					+ prefetch);
			try {
				statement.setFetchSize(Integer.parseInt(prefetch));
			} catch (NumberFormatException e) {
				throw new ConnectorException("The 'statementFetchSize' provided is incorrect. " + e.getMessage(), e);
			} catch (SQLException e) {
				throw new ConnectorException(e.getMessage(), e);
			}
		}
	}
}
