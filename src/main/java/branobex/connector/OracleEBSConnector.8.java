package branobex.connector;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

public class OracleEBSConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleEBSConnector.class);
	private boolean _useResponsibilityWithApplication;
	private String _responsibilityApplicationSeparator;
	private String _sysDate;
	private int _iSysDate;
	/**
	 * Static, so the value is shared by every connector instance in the JVM, not kept per
	 * application.
	 */
	private static boolean _isRole = false;
	private int _chunkSize = 1000;

	/**
	 * List to contain the processed records.
	 */
	private List<String> _processedRecords;
	private boolean _processFutureDatedRecords = false;

	enum ObjectType {
		UNKNOWN, ACCOUNT, RESPONSIBILITY, ROLE
	};

	private ObjectType _currObjType = ObjectType.UNKNOWN;
	private boolean _isCustomerDetailReqd = true;
	/**
	 * SimpleDateFormat keeps parse state, so this instance must not be used from several threads
	 * at once.
	 */
	private SimpleDateFormat _displayDateformatter;
	private Map<String, Object> _ruleState;
	AttributeDefinition _custName;
	AttributeDefinition _rolesDef;
	AttributeDefinition _respDef;
	private HashMap<String, List<String>> _connCacheMap;
	private HashMap<String, List<String>> _rolesCacheMap;
	private boolean _disableCaching = false;
	private boolean _disableIndirectConnection = false;

	/**
	 * By default, we shall aggregate all active responsibilities that a user has
	 * been assigned to. This attribute indicates if we must aggregate only
	 * those responsibilities that are active, or all assigned responsibilities.
	 */
	private boolean _aggregateActiveGroups = true;
	private boolean _useEffectiveDate = false;
	private boolean _skipFutureAssignedGroups = true;

	private ResourceObject buildObject(Connection connection, Schema schema, final ResultSet result,
			final Map<String, Object> options, boolean isSingle) throws SQLException, ConnectorException, GeneralException {

		ResourceObject object = null;

		// A null map yields a null object.
		final Map<String, Object> map = buildMap(result, schema, _ruleState, connection);
		if (null != map) {
			if (log.isInfoEnabled()) {
				log.info("Fetching the details for user " + map.get("USER_NAME"));
			}

			/**
			 * If the object type is account and the effective dating enabled
			 * and the processing of the 'Future Dated Records' is disabled,
			 * collect the processed records.
			 */
			if (_currObjType == ObjectType.ACCOUNT && _useEffectiveDate && !_processFutureDatedRecords) {
				// _processedRecords must be non-null whenever effective dating is on for accounts
				// and future-dated records are not processed.
				_processedRecords.add((String) map.get("USER_NAME"));
			}

			if (log.isDebugEnabled()) {
				log.debug("Map is  " + map);
			}
			handleEnableStatus(map);
			object = JDBCConnector.defaultTransformObject(schema, map, false);

			if (null != object && _currObjType == ObjectType.ACCOUNT) {
				handlePasswordData(object, map);
				// The customer name lookup needs a CUSTOMER_ID value, a customer name definition,
				// and the customer detail flag.
				if (null != object.get("CUSTOMER_ID") && _custName != null && _isCustomerDetailReqd) {

					addAttributes(connection, object, "CUSTOMER_NAME");
				}

				// Only fetched when the schema defines responsibilities or roles.
				if (_respDef != null || _rolesDef != null) {
					// For a multi-object fetch with caching enabled, take the
					// assignments from the caches instead of querying per user.
					if (!isSingle && !_disableCaching) {
						String username = (String) map.get("USER_NAME");

						if (_connCacheMap != null && _respDef != null) {
							// The cached list is removed rather than read, so each user's
							// responsibilities are handed out once per cache load. A second build
							// of the same user in the same run finds no entry and gets no
							// RESPONSIBILITIES from the cache. An absent or empty list leaves the
							// attribute unset.
							List<String> repsList = _connCacheMap.remove(username);
							if (null != repsList && !repsList.isEmpty()) {
								if (log.isDebugEnabled()) {
									log.debug("Responsibilities assigned to a user "
											+ "are populated using cache. User: " + map.get("USER_NAME"));
								}
								object.put("RESPONSIBILITIES", repsList);
							}
						}

						if (_rolesCacheMap != null && _rolesDef != null) {
							// Same as the responsibility cache: the entry is consumed on first
							// use, and an empty list adds no ROLES attribute.
							List<String> rolesList = _rolesCacheMap.remove(username);
							if (null != rolesList && !rolesList.isEmpty()) {
								if (log.isDebugEnabled()) {
									log.debug("Roles assigned to a user "
											+ "are populated using cache. User: " + map.get("USER_NAME"));
								}
								object.put("ROLES", rolesList);
							}
						}

					} else {
						// Once set, _disableIndirectConnection is never reset to false here. Later
						// fetches on this instance keep using direct assignments only.
						Boolean disableIndirect = getBooleanAttribute("disableIndirectAssignment");
						if (null != disableIndirect && disableIndirect) {
							_disableIndirectConnection = true;
							if (log.isDebugEnabled()) {
								log.debug("_disableIndirectConnection is true ");
							}
						}
						addObjectResponsibilities(connection, object, null);
						addObjectRoles(connection, object, null);
					}
				}
			} else if (_currObjType != ObjectType.ROLE) {
				// start_date and end_date need to be converted from 'string' to
				// 'java.util.date'.
				Object start_date = map.get("START_DATE");
				Object end_date = map.get("END_DATE");
				convertStringToDate(start_date, object, "START_DATE");
				convertStringToDate(end_date, object, "END_DATE");
				String version = (String) map.get("VERSION");

				// Without VERSION, the identity and display name are not rebuilt. Version codes
				// other than 4, W and M are stored unchanged.
				if (null != version) {
					// Map the version codes to readable names.
					if (version.equals("4")) {
						version = "Oracle Application";
					} else if (version.equals("W")) {
						version = "Self_Service Web Application";
					} else if (version.equals("M")) {
						version = "Oracle Mobile Application";
					}

					object.put("VERSION", version);
					object.put("RESPONSIBILITY_ID", formNativeIdentityForResponsibility(map));
					object.setIdentity(Util.otos(object.getAttribute("RESPONSIBILITY_ID")));
					object.put("RESPONSIBILITY_NAME", formDisplayNameForResponsibility(map));
					object.setDisplayName(Util.otos(object.getAttribute("RESPONSIBILITY_NAME")));
				}
			} else {
				getInheritedRoles(connection, object);
			}
		}

		return object;

	}

	/**
	 * Parses the given date string with the display date format and stores it
	 * on the resource object as START_DATE or END_DATE.
	 * 
	 * @param date
	 * @param resourceObj
	 * @param dateKey
	 * @throws ConnectorException
	 */

	private void convertStringToDate(Object date, ResourceObject resourceObj, String dateKey)
			throws ConnectorException {

		String tempDate = null;

		try {
			if (null != date) {
				tempDate = (String) date;
				// A value that is not a String, or that does not fit the display format, becomes a
				// ConnectorException and aborts this object.
				java.util.Date finalDate = _displayDateformatter.parse(tempDate);
				// Any key other than START_DATE is stored as END_DATE.
				if ("START_DATE".equals(dateKey)) {
					resourceObj.put("START_DATE", finalDate);
				} else {
					resourceObj.put("END_DATE", finalDate);
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Date which is to be formatted : " + tempDate + " caught exception", e);
			}
			throw new ConnectorException(e.getMessage());
		}

	}

	/**
	 * Retrieve and add all the roles contained under a particular role
	 * 
	 * @param connection
	 * @param parentRoleObject
	 * @throws SQLException
	 */
	private void getInheritedRoles(Connection connection, ResourceObject parentRoleObject) throws SQLException {

		PreparedStatement getInheritedRolesStatement = null;
		ResultSet getInheritedRolesResult = null;

		List<String> subordinateRoles = null;
		List<String> subordinateResponsibilities = null;

		StringBuilder getInheritedRolesQuery = new StringBuilder();
		// Collects the SUPER_NAME of every hierarchy row whose SUB_NAME is this role's identity.
		getInheritedRolesQuery.append("SELECT WF_ROLE_HIERARCHIES.SUPER_NAME FROM WF_ROLE_HIERARCHIES ")
				.append("WHERE WF_ROLE_HIERARCHIES.SUB_NAME = ? ");

		try {

			if (log.isDebugEnabled()) {
				log.debug("Role Inheritance query: " + getInheritedRolesQuery.toString());
			}

			// Prepare the query
			getInheritedRolesStatement = getStatement(connection, getInheritedRolesQuery.toString());

			if (null != parentRoleObject) {

				getInheritedRolesStatement.setString(1, parentRoleObject.getIdentity());
				// execute the query now
				getInheritedRolesResult = executeStatement(getInheritedRolesStatement, true);
				getInheritedRolesResult = getInheritedRolesStatement.getResultSet();

				String roleName = null;
				String responsibilityID = null;

				// Parse the results
				subordinateRoles = new ArrayList<String>();
				subordinateResponsibilities = new ArrayList<String>();
				while (getInheritedRolesResult.next()) {
					roleName = getInheritedRolesResult.getString("SUPER_NAME");
					if (null != roleName) {
						// Names starting "UMX|" are kept as role names. Any other name is looked
						// up in WF_LOCAL_ROLES, and names with no matching row are dropped.
						if (roleName.startsWith("UMX|")) {
							subordinateRoles.add(roleName);
						} else {
							// Resolve the responsibility key to its responsibility id
							responsibilityID = getResponsibilityID(connection, roleName);
							if (null != responsibilityID) {
								subordinateResponsibilities.add(responsibilityID);
							}
						}
					}
				}

				// Both lists are created before the loop, so both attributes are always set when
				// the query runs, possibly as empty lists.
				if (null != subordinateRoles) {
					parentRoleObject.put("SUBORDINATE_ROLES", subordinateRoles);
				}
				if (null != subordinateResponsibilities) {
					parentRoleObject.put("SUBORDINATE_RESPONSIBILITIES", subordinateResponsibilities);
				}

			}

		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Excpetion in getInheritedRoles ", exception);
			}
		} finally {
			// Close the prepared statement and the result set
			JdbcUtil.closeResult(getInheritedRolesResult);
			JdbcUtil.closeStatement(getInheritedRolesStatement);
		}

	}

	/**
	 * Method Name : getResponsibilityID
	 * 
	 * @param connection
	 * @param responsibilityKey
	 * @return String
	 * @throws ConnectorException
	 */

	private String getResponsibilityID(Connection connection, String responsibilityKey) throws ConnectorException {

		String responsibilityID = null;

		PreparedStatement getResponsibilityIdStatement = null;
		ResultSet getResponsibilityIdResult = null;

		StringBuilder getResponsibilityIdQuery = new StringBuilder();
		getResponsibilityIdQuery.append("SELECT ORIG_SYSTEM_ID FROM WF_LOCAL_ROLES ").append("WHERE NAME = ? ");

		try {

			if (log.isDebugEnabled()) {
				log.debug("Get responsibility id query: " + getResponsibilityIdQuery.toString());
			}

			// Prepare the query
			getResponsibilityIdStatement = getStatement(connection, getResponsibilityIdQuery.toString());
			if (null != responsibilityKey) {
				getResponsibilityIdStatement.setString(1, responsibilityKey);
				// Execute the query
				getResponsibilityIdResult = executeStatement(getResponsibilityIdStatement, true);
				getResponsibilityIdResult = getResponsibilityIdStatement.getResultSet();
			}
			// Parse the result set
			while (getResponsibilityIdResult.next()) {
				responsibilityID = getResponsibilityIdResult.getString("ORIG_SYSTEM_ID");
			}

		} catch (SQLException exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception occured while getting responsibility id : " + exception);
			}
			throw new ConnectorException(exception);
		} catch (Exception exception) {
			if (log.isErrorEnabled()) {
				log.error("Exception occurred while getting responsibility id : " + exception);
			}
			throw new ConnectorException(exception);
		} finally {
			// Close the prepared statement and the result set
			JdbcUtil.closeStatement(getResponsibilityIdStatement);
			JdbcUtil.closeResult(getResponsibilityIdResult);

		}

		return responsibilityID;

	}

	private void handlePasswordData(ResourceObject ro, Map<String, Object> hmap) {
		Object pwd_access = hmap.get("PASSWORD_LIFESPAN_ACCESSES");
		Object pwd_days = hmap.get("PASSWORD_LIFESPAN_DAYS");
		if (log.isDebugEnabled()) {
			log.debug("pwd_access:pwd_days==>" + pwd_access + ":" + pwd_days);
		}
		// Accesses take precedence when both are set. For example, accesses 5 and days 90 give
		// "Access" and "5".
		if (pwd_access == null && pwd_days == null) {
			ro.setAttribute("PASSWORD_EXPR", "None");
		} else if (pwd_access != null) {
			ro.setAttribute("PASSWORD_EXPR", "Access");
			ro.setAttribute("PASSWORD_NO_OF_DAYS", pwd_access.toString());
		} else if (pwd_days != null) {
			ro.setAttribute("PASSWORD_EXPR", "Days");
			ro.setAttribute("PASSWORD_NO_OF_DAYS", pwd_days.toString());
		}
	}

	private void initObjectTypeAndChunkSize(Schema objectType) throws ConnectorException {

		int pageSize = 0;
		if (objectType != null) {
			// Besides "account", the type "RESPONSIBILITY" (the enum name) or "group" maps to
			// RESPONSIBILITY. Every other type is treated as ROLE.
			if (objectType.getObjectType().equals("account")) {
				_currObjType = ObjectType.ACCOUNT;
			} else if (objectType.getObjectType().equals(ObjectType.RESPONSIBILITY.toString())
					|| objectType.getObjectType().equals("group")) {
				_currObjType = ObjectType.RESPONSIBILITY;
			} else {
				_currObjType = ObjectType.ROLE;
			}

			pageSize = getIntAttribute("chunkToFetch");
			// A chunkToFetch of zero or less keeps the current chunk size, which starts at 1000.
			if (pageSize > 0) {
				_chunkSize = pageSize;
			}
		} else {
			throw new ConnectorException("Invalid objectType " + objectType);
		}

	}

	/*
	 * 
	 * To find current system date
	 */
	private void getSystemDate(Connection conn) throws ConnectorException {

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("select to_char(sysdate, 'YYYYMMDD') as SYSTEM_DATE from dual");
			_sysDate = getFormattedDate(sql.toString(), conn, null);
			// _sysDate is YYYYMMDD, so the int compares in calendar order against other YYYYMMDD
			// values. A non-numeric value escapes as NumberFormatException. SQL and connector
			// failures are only logged and leave both fields unchanged.
			_iSysDate = Integer.parseInt(_sysDate);
			if (log.isInfoEnabled()) {
				log.info("System date for Application " + getApplication().getName() + " is: " + _sysDate);
			}
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not get system date.", e);
			}
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Could not get system date.", e);
			}
		}
	}

	/*
	 * Runs a single SQL statement that fetches all user responsibility
	 * connections and stores them in _connCacheMap, keyed by user name. The
	 * cache is then used in buildObject to join responsibilities and users
	 * without a query per user.
	 */
	private void getAllConnections(Connection connection) throws ConnectorException {

		PreparedStatement statement = null;
		StringBuilder query = new StringBuilder();
		String resp;
		List<String> respList;
		ResultSet result = null;

		// Query to be used when indirect assignment is disabled
		// The standard FND_USER_RESP_GROUPS_ALL table, holds indirect
		// assignments of responsibilities
		// The FND_USER_RESP_GROUPS_DIRECT table however contains direct
		// assignments made to users
		if (_disableIndirectConnection) {
			query.append("select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID, ");
			query.append("FND_RESPONSIBILITY_VL.APPLICATION_ID, USER_NAME from FND_RESPONSIBILITY_VL, ");
			query.append("FND_USER_RESP_GROUPS_DIRECT, FND_USER where ");
			query.append(
					" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_DIRECT.RESPONSIBILITY_ID and ");
			query.append(
					"FND_USER.USER_ID = FND_USER_RESP_GROUPS_DIRECT.USER_ID and FND_USER.USER_NAME >=' ' ");
			query.append(" and (FND_USER_RESP_GROUPS_DIRECT.END_DATE IS NULL or FND_USER_RESP_GROUPS_DIRECT.END_DATE > sysdate)");
			query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
			// Drops assignments whose start date is after today.
			if (_skipFutureAssignedGroups) {
				query.append(" and (FND_USER_RESP_GROUPS_DIRECT.start_date <= TRUNC(SYSDATE)) ");
			}

			if (_aggregateActiveGroups) {
				query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
				query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
			}
		} else {
			// Query to be used when indirect assignment is enabled
			query.append(
					"select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID , FND_RESPONSIBILITY_VL.APPLICATION_ID, ");
			query.append("USER_NAME from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_ALL, FND_USER where ");
			query.append(" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_ALL.RESPONSIBILITY_ID ");
			query.append(
					"and FND_USER.USER_ID = FND_USER_RESP_GROUPS_ALL.USER_ID and FND_USER.USER_NAME >=' ' ");
			query.append(" and (FND_USER_RESP_GROUPS_ALL.END_DATE IS NULL or FND_USER_RESP_GROUPS_ALL.END_DATE > sysdate)");
			query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
			if (_skipFutureAssignedGroups) {
				query.append(" and (FND_USER_RESP_GROUPS_ALL.start_date <= TRUNC(SYSDATE)) ");
			}

			if (_aggregateActiveGroups) {
				query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
				query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("responsibility  query " + query.toString());
		}

		try {
			statement = getStatement(connection, query.toString());
			result = executeStatement(statement, true);
			String username = null;
			resp = null;
			respList = null;
			while (result.next()) {
				username = result.getString("user_name");
				resp = formNativeIdentityForResponsibility(populateMapWithRespNativeID(
						result.getString("RESPONSIBILITY_ID"), result.getString("APPLICATION_ID")));
				// _connCacheMap must already exist before this call. New users get a fresh list,
				// and existing users have the responsibility appended.
				respList = _connCacheMap.get(username);
				if (null == respList) {
					respList = new ArrayList<>();
					respList.add(resp);
				} else {
					respList.add(resp);
				}
				_connCacheMap.put(username, respList);
			}
			if (log.isDebugEnabled()) {
				log.debug("Dump of Cache " + _connCacheMap.toString());
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Failure while populating responsibility connections cache." + e);
			}
			throw new ConnectorException(e);
		}
	}

	private String formNativeIdentityForResponsibility(Map<String, Object> mapOfRespAndAppID) {
		String respID = Util.otos(mapOfRespAndAppID.get("RESPONSIBILITY_ID"));
		// With responsibility 50123 and application 201, the identity is "50123", the separator,
		// then "201". Without combination it is "50123" alone. Parsing in
		// extractNativeIdentityForResponsibility relies on this layout.
		return (_useResponsibilityWithApplication) ? (respID + _responsibilityApplicationSeparator
				+ Util.otos(mapOfRespAndAppID.get("APPLICATION_ID"))) : (respID);
	}

	private String getResponsibilityOrAppName(String respAndAppName, boolean getRespName) throws ConnectorException {
		// getRespName picks part 0 for the responsibility or part 1 for the application. Without
		// combination the input is returned as is.
		return (_useResponsibilityWithApplication)
				? (getRespName) ? (extractRespAndAppNameForResponsibility(respAndAppName)[0])
						: (extractRespAndAppNameForResponsibility(respAndAppName)[1])
				: (respAndAppName);
	}

	/**
	 * Parameter order must match the binders. The account query binds user_name at 1. The
	 * responsibility query binds responsibility_id at 1 and, when combined with applications,
	 * application_id at 2, which is the order setResponsibilityParameters uses.
	 */
	private StringBuilder formQueryToFetchValidAndActiveEntity(ObjectType objectType) {
		StringBuilder sb = new StringBuilder();
		if (objectType == ObjectType.ACCOUNT) {
			sb.append(
					"select user_id,to_char(start_date, 'YYYYMMDD') as START_DATE_TEMP ,to_char(end_date, 'YYYYMMDD') as END_DATE_TEMP from ")
					.append("FND_USER").append(" where ").append("user_name").append(" = ?");
		} else if (_isRole) {
			sb.append("Select NAME, DISPLAY_NAME, STATUS from WF_ALL_ROLES_VL where NAME = ?");
		} else {
			sb.append(
					"select to_char(r.start_date, 'YYYYMMDD') as START_DATE_TEMP ,to_char(r.end_date, 'YYYYMMDD') as END_DATE_TEMP,")
					.append("r.responsibility_key, a.application_short_name from ")
					.append("fnd_responsibility_vl r, fnd_application_vl a ");
			sb.append(" where r.application_id = a.application_id and r.responsibility_id = ? ");
			if (_useResponsibilityWithApplication) {
				sb.append(" and r.application_id = ? ");
			}
		}
		return sb;
	}

	/**
	 * Set values for RESPONSIBILITY-ID and APPLICATION-ID and return the map.
	 * 
	 * @param responsibilityID
	 * @param applicationID
	 * @return the map containing attribute RESPONSIBILITY-ID and APPLICATION-ID
	 *         with respective values.
	 */
	private Map<String, Object> populateMapWithRespNativeID(String responsibilityID, String applicationID) {
		Map<String, Object> mapOfRespAndAppID = new HashMap<>();
		mapOfRespAndAppID.put("RESPONSIBILITY_ID", responsibilityID);
		mapOfRespAndAppID.put("APPLICATION_ID", applicationID);
		return mapOfRespAndAppID;
	}

	/**
	 * Get Responsibility name and Application name and form their display name.
	 * 
	 * @param mapOfRespAndAppName
	 * @return - responsibility name, followed by the configured separator and
	 *         the application name when responsibilities are combined with
	 *         applications; otherwise the responsibility name alone.
	 */
	private String formDisplayNameForResponsibility(Map<String, Object> mapOfRespAndAppName) {
		String respName = Util.otos(mapOfRespAndAppName.get("RESPONSIBILITY_NAME"));
		return (_useResponsibilityWithApplication) ? (respName + _responsibilityApplicationSeparator
				+ Util.otos(mapOfRespAndAppName.get("APPLICATION_NAME"))) : (respName);
	}

	/**
	 * - Extract RESPONSIBILITY-ID and APPLICATION-ID values for a given
	 * Responsibility.
	 * 
	 * @param respAndAppID
	 *            - Responsibility native-identity holding the responsibility
	 *            id and the application id joined by the configured
	 *            separator.
	 * @return - Responsibility's string array containing RESPONSIBILITY-ID and
	 *         APPLICATION-ID in 0,1 positions, respectively.
	 * @throws ConnectorException
	 */
	private String[] extractNativeIdentityForResponsibility(String respAndAppID) throws ConnectorException {
		// Pattern.quote makes the separator match literally even if it holds regex characters such
		// as "|" or ".". String.split also drops trailing empty parts.
		if (!Util.isNothing(respAndAppID) && respAndAppID.contains(_responsibilityApplicationSeparator)) {
			return respAndAppID.split(Pattern.quote(_responsibilityApplicationSeparator));
		} else {
			throw new ConnectorException("Responsibility-ID and Application-ID were not "
					+ "received in correct format, they should be separated by a '"
					+ _responsibilityApplicationSeparator + "' operator");
		}
	}

	/**
	 * - Extract the responsibility name and the application name for a given
	 * Responsibility.
	 * 
	 * @param respAndAppName
	 *            - Responsibility name and application name joined by the
	 *            configured separator.
	 * @return - string array containing the responsibility name and the
	 *         application name in 0,1 positions, respectively.
	 * @throws ConnectorException
	 */
	private String[] extractRespAndAppNameForResponsibility(String respAndAppName) throws ConnectorException {
		if (!Util.isNothing(respAndAppName) && respAndAppName.contains(_responsibilityApplicationSeparator)) {
			return respAndAppName.split(Pattern.quote(_responsibilityApplicationSeparator));
		} else {
			throw new ConnectorException("Responsibility and Application Name were not "
					+ "received in correct format, they should be separated by a '"
					+ _responsibilityApplicationSeparator + "' operator");
		}
	}

	/**
	 * Sets the responsibility parameters on the target statement. When
	 * responsibilities are combined with applications, the identifier is split
	 * at the configured separator and the responsibility id and application id
	 * are set as long values at positions 1 and 2; otherwise the identifier
	 * itself is set as a long value at position 1.
	 * 
	 * @param responsibilityIdentifier
	 *            - responsibility native-identity.
	 * @param targetStatement
	 * @return the index of the last parameter set.
	 * @throws NumberFormatException
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	private int setResponsibilityParameters(String responsibilityIdentifier, PreparedStatement targetStatement)
			throws NumberFormatException, SQLException, ConnectorException {
		// Returns 2 when combined with applications and 1 otherwise, so callers bind any further
		// parameters from the returned index plus one. A non-numeric part fails with
		// NumberFormatException.
		int count = 1;
		if (_useResponsibilityWithApplication) {
			String[] arrOfRespAndAppID = extractNativeIdentityForResponsibility(responsibilityIdentifier);
			// The split must give exactly two parts. For example, 50123, the separator, then 201
			// binds 50123 and 201.
			if (null != arrOfRespAndAppID && arrOfRespAndAppID.length == 2) {
				targetStatement.setLong(count, Long.parseLong(arrOfRespAndAppID[0]));
				count = count + 1;
				targetStatement.setLong(count, Long.parseLong(arrOfRespAndAppID[1]));
			} else {
				throw new ConnectorException(
						"Native-Identity for responsibility contains more than one, '"
								+ _responsibilityApplicationSeparator + "' operator in its value");
			}
		} else {
			targetStatement.setLong(count, Long.parseLong(responsibilityIdentifier));
		}
		return count;
	}

}
