package branobex.connector;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class OracleEBSConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleEBSConnector.class);
	public List<String> iiqCustomAttributeList = null;
	private boolean bCustomMetaDataVisted;
	public List<String> iiqWarning = null;
	private String _sysDate;
	private int _iSysDate;
	private String _lastEntityName;
	private long _lastRespId;
	private String _effectiveDate;
	/**
	 * This is both the row cap per role or responsibility chunk and the JDBC fetch size for
	 * future-dated accounts.
	 */
	private int _chunkSize = 1000;
	private int currentCount = 0;
	private int loggedInUserId;
	private Map<String, Object> _attributeToAddMap = null;
	// User names already fetched; future dated records for these users are
	// skipped in the second iteration.
	private List<String> _processedRecords;
	private boolean _processFutureDatedRecords = false;
	private String _filterCondition = null;

	enum ObjectType {
		UNKNOWN, ACCOUNT, RESPONSIBILITY, ROLE
	};

	private ObjectType _currObjType = ObjectType.UNKNOWN;
	private SimpleDateFormat _dateformatter;
	private HashMap<String, List<String>> _connCacheMap;
	private boolean _aggregateActiveGroups = true;
	private boolean _useEffectiveDate = false;

	private String getRoleSQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeIdentity) throws ConnectorException {

		StringBuilder groupAggregationQuery = new StringBuilder();

		// Framing the role aggregation query as follows depending on whether
		// Active role or all assigned roles are being requested
		groupAggregationQuery.append("SELECT WFR.NAME, WFR.DISPLAY_NAME, ");
		groupAggregationQuery.append("WFR.DESCRIPTION, WFR.START_DATE, ");
		groupAggregationQuery.append("WFR.EXPIRATION_DATE, ");
		groupAggregationQuery.append("WFR.STATUS, APPT.APPLICATION_NAME  ");

		// Checking if Active roles or Assigned roles needs to be aggregated
		if (!_aggregateActiveGroups) {
			groupAggregationQuery.append("FROM WF_LOCAL_ROLES WFR, FND_APPLICATION_VL APPT WHERE ");
		} else {
			groupAggregationQuery.append("FROM WF_ROLES WFR, FND_APPLICATION_VL APPT WHERE ");
		}

		// Constructing only the remainder of SQL for single object aggregation
		if (isSingle) {
			groupAggregationQuery.append("  WFR.NAME= ?  ");
		} else {
			// A filter condition replaces the "NAME > ?" paging placeholder. It must be a complete
			// condition, because " AND ..." is appended right after it.
			if (_filterCondition != null)
				groupAggregationQuery.append(_filterCondition);
			else
				groupAggregationQuery.append("  WFR.NAME > ?");
		}
		groupAggregationQuery.append(" AND WFR.ORIG_SYSTEM_ID='0'  AND");
		groupAggregationQuery.append(" (WFR.OWNER_TAG=APPT.APPLICATION_SHORT_NAME)  ");
		// Ordering by name keeps the "NAME > ?" paging stable from one chunk to the next.
		groupAggregationQuery.append(" ORDER BY 1 ");
		return groupAggregationQuery.toString();
	}

	private String getOracleAppsVersion(Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet result = null;
		String version = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select RELEASE_NAME from fnd_product_groups");

		try {
			statement = this.getStatement(connection, sql.toString());
			result = this.executeStatement(statement, true);
			// If more than one row comes back, the last row read wins. If there are no rows, null
			// is returned.
			while (result.next()) {
				version = result.getString("RELEASE_NAME");
			}

		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {

			this.closeResult(result);
			this.closeStatement(statement);
			result = null;
			statement = null;
		}

		return version;
	}

	private String getObjectName(ResourceObject object) {
		// The display name is preferred, and the identity is used only when it is null.
		String userName = object.getDisplayName();
		if (userName == null) {
			userName = object.getIdentity();
		}
		return userName;
	}

	private void handleEnableStatus(Map<String, Object> hMap) {

		Object startDate = hMap.get("START_DATE_TEMP");
		Object endDate = hMap.get("END_DATE_TEMP");

		int date_start = 0;
		int date_end = 0;

		try {
			if (null != startDate) {
				date_start = Integer.parseInt((String) startDate);
				if (log.isDebugEnabled())
					log.debug("date_start " + date_start);
			}
			if (null != endDate) {
				date_end = Integer.parseInt((String) endDate);
				if (log.isDebugEnabled())
					log.debug("date_end " + date_end);
			}

			// Dates compare as plain integers. With start 100 and end 200, a _iSysDate of 150 is
			// enabled, while 200 or 99 is disabled. An end of 0 means there is no end date, and a
			// missing start counts as 0.
			if ((_iSysDate >= date_end && date_end != 0) || (_iSysDate < date_start)) {

				if (log.isDebugEnabled())
					log.debug("*******DISABLE***************");
				if (_currObjType == ObjectType.ACCOUNT) {
					hMap.put("IIQDisabled", new Boolean(true));
				} else {
					hMap.put("STATUS", "Disabled");
				}
			} else {
				if (log.isDebugEnabled())
					log.debug("*******ENABLE***************");
				if (_currObjType == ObjectType.ACCOUNT) {
					hMap.put("IIQDisabled", new Boolean(false));
				} else {
					hMap.put("STATUS", "Enabled");
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Excpetion in handleEnableStatus for user " + hMap.get("USER_NAME"));
		}
	}

	/**
	 * Overriding this class to support iterating using Prepared statements.
	 */
	protected class OracleEBSObjectIterator extends JDBCObjectIterator {
		Map<String, Object> _ops = null;
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected PreparedStatement _statement;

		public OracleEBSObjectIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con,
				Map<String, Object> options) {
			super(schema, statement, result, con);
			this._ops = options;
			this._connection = con;
			this._result = result;
			this._statement = statement;
			this._schema = schema;
			// Each new iterator resets the outer connector's custom metadata flag.
			bCustomMetaDataVisted = false;

		}

		@Override
		public boolean hasNext() {
			boolean status = true;

			try {
				if (log.isDebugEnabled()) {
					log.debug(" Current count is  " + currentCount);
				}
				if (_currObjType == ObjectType.ACCOUNT) {
					// Accounts are not paged in chunks. Once the main result runs out, the
					// future-dated query runs once, and the flag keeps every later call on that
					// second result set.
					if (!_processFutureDatedRecords) {
						if (_result.next()) {
							currentCount++;
							this.populateObject();
						} else if (_useEffectiveDate) {
							this.buildStatementAndResultSetForFutureDatedRecords();
							_processFutureDatedRecords = true;
							status = this.getFutureDatedUsers();
						} else {
							status = false;
						}
					} else {
						status = this.getFutureDatedUsers();
					}
				} else {
					if (_result.next()) {
						currentCount++;
						this.populateObject();
					} else if (currentCount < _chunkSize) {
						status = false;
					} else {
						// currentCount counts rows within the current chunk, so it must restart
						// before the next chunk is read.
						currentCount = 0;
						status = this.getNextChunkofUsers();
					}
				}

			} catch (Exception e) {
				// Iterator methods cannot throw checked exceptions, so failures are wrapped in a
				// RuntimeException.
				throw new RuntimeException(e);
			}
			return status;
		}

		@Override
		public ResourceObject next() {

			// next() does not advance. It returns the object that hasNext() built, so calling it
			// twice gives the same object.
			if (_next != null)
				return _next;
			else
				throw new NoSuchElementException();
		}

		public void populateObject() throws ConnectorException {

			try {

				if (_currObjType != ObjectType.ACCOUNT) {

					// The last row of a full chunk holds the key that the next chunk resumes
					// after, using "NAME > ?" for roles or the responsibility id otherwise.
					if (currentCount == _chunkSize) {
						if (_currObjType == ObjectType.ROLE) {
							_lastEntityName = _result.getString("NAME");
						} else {
							_lastRespId = _result.getLong("RESPONSIBILITY_ID");
						}
					}
				}

				_next = buildObject(_connection, this.getSchema(), _result, _ops, false);

			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("Exception in populateObject method " + e);
				throw new ConnectorException(e);
			}
		}

		/**
		 * Delegates to the method that builds the next future dated user
		 * which has not already been fetched.
		 *
		 * @return true if a future dated user was built, false if there are
		 *         no more future dated users.
		 * @throws ConnectorException
		 */
		private boolean getFutureDatedUsers() throws ConnectorException {

			boolean builtFutureDatedUser = false;
			try {

				builtFutureDatedUser = this.buildFutureDatedObjectIfNotAlreadyFetched();

				return builtFutureDatedUser;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception in the getFutureDatedUsers method. Exception: " + e);
				}
				throw new ConnectorException(e);
			}
		}

		/**
		 * Closes the current cursors and executes the query for future dated
		 * account records.
		 *
		 * @throws ConnectorException
		 */
		private void buildStatementAndResultSetForFutureDatedRecords() throws ConnectorException {

			try {

				this.closeOpenCursors();

				String sql = getAccountSQLForFutureData(_schema, _ops, false);

				if (log.isInfoEnabled()) {
					log.info("SQl query is for retrieving future dated users is : " + sql);
				}

				_statement = _connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);

				_statement.setFetchSize(_chunkSize);

				_result = (ResultSet) executeStatement(_statement, true);

				_result.setFetchSize(_chunkSize);

			} catch (Exception e) {

				// Setting this to true as we don't want to fetch all users
				// again just to fetch future dated records.
				_processFutureDatedRecords = true;
				if (log.isErrorEnabled()) {
					log.error("Exception while buildStatementAndResultSetForFutureDatedRecords. Exception: " + e);
				}
				throw new ConnectorException(e);
			}

		}

		/**
		 * Moves through the future dated records, skipping users that have
		 * already been fetched, and builds the next object.
		 *
		 * @return true if an object was built, false if no records remain.
		 * @throws ConnectorException
		 */
		private boolean buildFutureDatedObjectIfNotAlreadyFetched() throws ConnectorException {

			boolean objectCanBeBuilt = false;
			try {

				// This loop keeps reading past skipped users until one object is built or the rows
				// run out.
				while (!objectCanBeBuilt) {

					if (_result.next()) {

						String userName = _result.getString("USER_NAME");

						// _processedRecords must be non-null here. Users already returned by the
						// first pass are skipped so no account is emitted twice.
						if (!_processedRecords.isEmpty() && _processedRecords.contains(userName)) {
							if (log.isInfoEnabled()) {
								log.info("Skipping future dated user: " + userName
										+ " , as it has already been fetched.");
							}
						} else {

							objectCanBeBuilt = true;
							currentCount++;
							populateObject();
						}
					} else {
						if (log.isInfoEnabled()) {
							log.info(
									"Either there are no future dated records on the managed system or all the future dated records have been processed.");
						}
						return objectCanBeBuilt;
					}
				}
				return objectCanBeBuilt;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception in the buildFutureDatedObjectIfNotAlreadyFetched method. Exception: " + e);
				}
				throw new ConnectorException(e);
			}
		}

		/**
		 * This method is responsible for fetching next chunk of roles or
		 * responsibilities, starting after the last fetched role name or
		 * responsibility id.
		 *
		 * @return true if another object was built from the next chunk.
		 */
		public boolean getNextChunkofUsers() {
			boolean more = false;
			if (log.isDebugEnabled()) {
				log.debug("FETCH NEXT ORACLE APPS  Entity " + _lastEntityName);
			}
			try {

				this.closeOpenCursors();

				IterateSQLData();

				// last() and beforeFirst() only work when the result set can scroll. They are used
				// to count the rows before any row is consumed.
				_result.last();
				int rowcount = _result.getRow();
				_result.beforeFirst(); // to come back to the top

				// An empty chunk ends the iteration and releases the cursors right away.
				if (rowcount == 0) {
					more = false;
					this.closeOpenCursors();
				} else {
					if (_result.next()) {
						currentCount++;
						this.populateObject();
						more = true;
					}
				}

				return more;

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception in the getNextChunkofUsers method. Exception: " + e);
				}
				throw new RuntimeException(e);
			}
		}

		public void IterateSQLData() throws GeneralException {
			String sql = null;
			try {
				sql = iterateObjectsSQL(_schema, _ops);
				if (log.isDebugEnabled()) {
					log.debug("IterateSQLData Sql query is " + sql);
				}
				_statement = getStatement(_connection, sql);

				// setMaxRows caps each chunk at _chunkSize rows, and the end-of-data test in
				// hasNext depends on that cap.
				_statement.setMaxRows(_chunkSize);

				// Parameter 1 is the resume key. Roles bind the last role name, and
				// responsibilities bind the last responsibility id.
				if (_currObjType == ObjectType.ROLE) {

					_statement.setString(1, _lastEntityName);
				} else {

					_statement.setLong(1, _lastRespId);
				}
				_result = (ResultSet) executeStatement(_statement, true);

			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Exception while getting next chunk of users. Exception: " + e);
				}
				throw new GeneralException(e);
			}
		}

		public void closeOpenCursors() {
			try {
				// Fields are set to null after closing so that repeat calls, such as the one from
				// close(), do nothing.
				if (null != _statement) {
					_statement.close();
					_statement = null;
				}

				if (null != _result) {
					_result.close();
					_result = null;
				}

			} catch (Exception e) {
				if (log.isErrorEnabled())
					log.error("Exception in closeOpenCursors ", e);
			}
		}

		@Override
		public void close() {
			this.closeOpenCursors();
			try {

				if (_connection != null) {
					_connection.close();
					_connection = null;
				}
				// The cache and the custom attribute list belong to the enclosing connector, so
				// closing the iterator resets them for the next aggregation.
				if (null != _connCacheMap) {
					_connCacheMap.clear();
				}

				if (null != iiqCustomAttributeList) {
					iiqCustomAttributeList.clear();
					iiqCustomAttributeList = null;
				}

				if (log.isInfoEnabled()) {
					log.info("Aggregation is completed. ");
				}

			} catch (SQLException e) {
				if (log.isErrorEnabled()) {
					log.error("Failure closing JDBC connection: " + e.getMessage(), e);
				}
			}
			_connection = null;
			_statement = null;
			_result = null;

		}

	}

	/**
	 * Builds a SQL condition from a leaf filter.
	 *
	 */
	private String extractFilterCriteria(Filter filter) throws ConnectorException {
		String str = null;
		try {

			// A non-leaf filter fails this cast and is reported as a ConnectorException. The value
			// must be a String.
			Filter.LeafFilter leaf = (Filter.LeafFilter) filter;

			if (null != leaf) {
				String property = leaf.getProperty();
				String value = (String) leaf.getValue();
				// Escape quotes so the value stays inside the SQL literal
				if (value != null) {
					// For example, a'b becomes a''b.
					value = value.replace("'", "''");
				}
				String oper = leaf.getOperation().name();

				// Only EQ, GT and LT are supported. Any other operation returns null.
				if (oper.equals("EQ")) {
					str = property + " = '" + value + "'";
				} else if (oper.equals("GT")) {
					str = property + " > '" + value + "'";
				} else if (oper.equals("LT")) {
					str = property + " < '" + value + "'";
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception in the extractFilterCriteria method. Exception: " + e);
			}

			throw new ConnectorException("Exception in the extractFilterCriteria method. Exception: " + e);
		}
		return str;
	}

	private void checkForEffectiveDate() throws ConnectorException {

		String datePattern = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}";

		_effectiveDate = (String) getStringAttribute("effectiveDate");

		// With no configured date, the system date is reformatted as MM/dd/yyyy and saved to
		// connector state, so later runs read it back instead of deriving it again.
		if (Util.isNullOrEmpty(_effectiveDate)) {

			SimpleDateFormat dFormat = new SimpleDateFormat("MM/dd/yyyy");

			try {

				java.util.Date date = _dateformatter.parse(_sysDate.toString());
				_effectiveDate = dFormat.format(date);

				_attributeToAddMap = new HashMap<String, Object>();

				_attributeToAddMap.put("effectiveDate", _effectiveDate);

				saveConnectorState(_attributeToAddMap);

			} catch (java.text.ParseException e) {
				if (log.isWarnEnabled())
					log.warn(" Exception while parsing effective_date: " + _sysDate);

			}
		} else if (!(_effectiveDate.matches(datePattern))) {
			throw new ConnectorException("Provide proper effectiveDate.The valid format is 'MM/dd/yyyy'");
		}

	}

	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request) throws SchemaNotDefinedException {
		Schema schema = null;
		// A group request uses the schema named by its type and falls back to "group". Every other
		// request uses "account".
		if (request.isGroupRequest()) {
			schema = getSchema(request.getType(), false);
			if (null == schema)
				schema = getSchema("group");
		} else {
			schema = getSchema("account");
		}
		return schema;
	}

	/**
	 * This method uses an API to set the party ID for the user.
	 *
	 * @param nativeIdentity
	 *            The user name of the user.
	 * @param partyIDRequest
	 *            Attribute request containing the party ID value for the
	 *            person.
	 * @param connection
	 *            Active JDBC connection.
	 */
	private void setPersonPartyID(String nativeIdentity, ProvisioningPlan.AttributeRequest partyIDRequest,
			Connection connection) throws ConnectorException {

		CallableStatement partyIdStmt = null;
		try {

			partyIdStmt = connection.prepareCall("Begin fnd_user_pkg.AssignPartyToUser(?, ?); end;");
			partyIdStmt.setString(1, nativeIdentity);
			// A value that is not an integer throws NumberFormatException, which the SQLException
			// handler does not catch.
			partyIdStmt.setInt(2, Integer.parseInt(partyIDRequest.getValue().toString()));

			partyIdStmt.execute();

		} catch (SQLException e) {
			if (log.isErrorEnabled())
				log.error("Person Party ID  can not be set For User " + nativeIdentity + e.getMessage(), e);
			// Adding this exception info to warning object instead of
			// failing the request.
			if (null == iiqWarning) {
				iiqWarning = new ArrayList<String>();
			}

			iiqWarning.add("Person Party ID  can not be set For User  " + nativeIdentity + e.getMessage());
		} finally {
			closeStatement(partyIdStmt);
		}
		return;
	}

	private boolean ifProxyFeatureEnabled() {

		// The proxy feature counts as enabled when either user attribute is set.
		if (Util.isNullOrEmpty((String) getStringAttribute("sptProxyEBSUser"))
				&& Util.isNullOrEmpty((String) getStringAttribute("branoBexEBSUser"))) {
			return false;
		}
		return true;
	}

	public void initializeSession(Connection connection, boolean isSelfPasswordChangeRequest) {
		StringBuilder initializeSessionQuery = new StringBuilder();

		CallableStatement initializeSessionStatement = null;
		try {

			String configSptEBSUser = (String) getStringAttribute("sptProxyEBSUser");
			String configEBSUserOld = (String) getStringAttribute("branoBexEBSUser");

			// if it is not the case of self change password only
			if (!isSelfPasswordChangeRequest) {
				if (!Util.isNullOrEmpty(configEBSUserOld))
					setUserIdForProvisioning(connection, "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?",
							configEBSUserOld);

				// This lookup runs after the one for branoBexEBSUser.
				if (!Util.isNullOrEmpty(configSptEBSUser))
					setUserIdForProvisioning(connection, "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?",
							configSptEBSUser);

			}
			initializeSessionQuery.append("Begin FND_GLOBAL.APPS_INITIALIZE( user_id=> ");
			initializeSessionQuery.append(" ? ");
			initializeSessionQuery.append(", resp_id=> ");
			initializeSessionQuery.append(" ? ");
			initializeSessionQuery.append(" ,resp_appl_id=>  ?");
			initializeSessionQuery.append("); END;");

			if (log.isDebugEnabled())
				log.debug("initializeSessionQuery " + initializeSessionQuery.toString());

			initializeSessionStatement = connection.prepareCall(initializeSessionQuery.toString());
			initializeSessionStatement.setInt(1, loggedInUserId);
			initializeSessionStatement.setInt(2, 20873);
			initializeSessionStatement.setInt(3, 178);
			initializeSessionStatement.execute();

		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception is " + e.getMessage());
		} finally {
			closeStatement(initializeSessionStatement);
			initializeSessionStatement = null;
		}
	}
}
