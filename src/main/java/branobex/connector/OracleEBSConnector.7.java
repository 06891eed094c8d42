package branobex.connector;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

/******************************************************************************
 Description: Oracle E-Business Suite connector.
 *******************************************************************************/
public class OracleEBSConnector extends JDBCConnector {
	private static Log log = LogFactory.getLog(OracleEBSConnector.class);

	private String _responsibilityApplicationSeparator;

	private int _iSysDate;

	/**
	 * Static, so one value is shared by all connector instances in the JVM; it switches lookups
	 * between role and responsibility queries.
	 */
	private static boolean _isRole = false;

	private Map<String, String> _futureUserDetails;

	enum ObjectType {
		UNKNOWN, ACCOUNT, RESPONSIBILITY, ROLE
	}

	enum OraApplType {
		ORA_APPL_KEY, ORA_APPL_NAME, ORA_APPL_ID, ORA_APPL_DG, ORA_APPL_DGAPPL, ORA_APPL_DGAPPL_NAME, ORA_APPL_MENU_NAME, ORA_APPL_MENU_ID, ORA_APPL_WEBH, ORA_APPL_WEBA, ORA_APPL_RG, ORA_APPL_RG_NAME, ORA_APPL_RGAPPL, ORA_APPL_RGAPPL_NAME, ORA_APPL_RESP_ID
	}

	;

	/**
	 * Defaults to true, so a future-dated account blocks responsibility provisioning unless
	 * configured otherwise.
	 */
	private boolean _skipFutureAssignedGroups = true;

	/****************************************************************************
	 * Method to revoke role assignment. Only direct assignments (types D, B
	 * and X) can be revoked.
	 ***************************************************************************/
	private void handleRoleRevokeOperation(Connection connection, String loginName, String roleName, Map<String, String> dates, boolean isAdd, String justification) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		String assignmentType = null;
		String assignmentStatus = null;
		try {
			String roleQuery = getQueryForDirectRoleAssignmentOfUser();
			statement = getStatement(connection, roleQuery);
			// The direct-assignment query takes the role name first and the login name second.
			statement.setString(1, roleName);
			statement.setString(2, loginName);
			resultSet = executeStatement(statement, true);
			// If the user has no direct assignment row for the role, nothing is revoked and no
			// error is raised.
			if (resultSet.next()) {
				assignmentStatus = resultSet.getString("ASSIGNMENT_STATUS");
				assignmentType = resultSet.getString("TYPE_OF_ASSIGNMENT");
				// A caller-supplied justification wins; otherwise the reason already stored on the
				// assignment is reused.
				if (null == justification)
					justification = resultSet.getString("ASSIGNMENT_REASON");
				// Only direct assignment types D, B and X can be revoked; any other type,
				// including a null one, is refused below rather than ignored.
				if (null != assignmentType && (assignmentType.equalsIgnoreCase("D") || assignmentType.equalsIgnoreCase("B") || assignmentType.equalsIgnoreCase("X"))) {
					String formattedStartDate = null;
					if (null == dates) {
						dates = new HashMap<String, String>();
					}
					formattedStartDate = getFormattedDate(resultSet.getString("START_DATE"));
					dates.put("START_DATE", formattedStartDate);
					// Revocation is sent as an assignment update with an end date. Status "1" ends
					// it on its own start date; otherwise END_DATE stays unset and
					// userToRoleAssignment, with isAdd false, expires it at SYSDATE.
					if (assignmentStatus.equalsIgnoreCase("1"))
						dates.put("END_DATE", formattedStartDate);
					userToRoleAssignment(loginName, roleName, connection, dates, isAdd, justification);
				} else {
					throw new ConnectorException("Role: " + roleName + " is indirectly assigned to the user: " + loginName + ", hence cannot" + " be revoked.");
				}

			}
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(resultSet);
		}

	}

	private void updateResponsibilityAssignmentDetailsOfUser(String userID, String responsibilityID, String respApplicationID, String securityGroupID, Date startDate, Date endDate, String description, Connection connection) throws ConnectorException {
		CallableStatement statement = null;
		try {
			StringBuilder sb = new StringBuilder();
			// Optional named arguments are appended only when present, and the bind loop below
			// must add them in this same order.
			sb.append("BEGIN FND_USER_RESP_GROUPS_API.Update_Assignment(" + "user_id=> ? " + ",responsibility_id=> ? " + ",responsibility_application_id=> ? ");
			if (null != securityGroupID) {
				sb.append(" ,security_group_id=> ? ");
			}
			if (null != startDate) {
				sb.append(" ,start_date=> ? ");
			}
			if (null != endDate) {
				sb.append(" ,end_date=> ? ");
			}
			if (null != description) {
				sb.append(" ,description=> ? ");
			} else {
				// A missing description is passed as SQL null rather than left to the procedure's
				// default.
				sb.append(" ,description=> null ");
			}
			sb.append(" ); END;");
			if (log.isDebugEnabled()) {
				log.debug("updateResponsibilityAssignmentDetailsOfUser " + sb.toString());
			}
			statement = connection.prepareCall(sb.toString());
			int count = 1;
			// Each non-null value takes the next bind position, so this order has to match the
			// argument order in the SQL.
			if (null != userID) {
				statement.setString(count, userID);
			}
			if (null != responsibilityID) {
				count++;
				statement.setString(count, responsibilityID);
			}
			if (null != respApplicationID) {
				count++;
				statement.setString(count, respApplicationID);
			}
			if (null != securityGroupID) {
				count++;
				statement.setString(count, securityGroupID);
			}
			if (null != startDate) {
				count++;
				statement.setDate(count, startDate);

			}
			if (null != endDate) {
				count++;
				statement.setDate(count, endDate);
			}
			if (null != description) {
				count++;
				statement.setString(count, description);
			}
			statement.execute();
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Returns false if any matching row is expired, future-dated or marked INACTIVE; it may throw
	 * for future-dated accounts in responsibility mode.
	 */
	private boolean isActiveEntity(ObjectType type, Connection connection, String respName) throws ConnectorException {
		String data           = null;
		boolean isActive      = true;
		int count             = 1;
		PreparedStatement statement = null;
		ResultSet result            = null;
		String queryToExecute       = null;

		// Reset on every call so future dates from an earlier account never carry over to this
		// one.
		_futureUserDetails = new HashMap<String, String>();
		getSystemDate(connection);
		queryToExecute = formQueryToFetchValidAndActiveEntity(type).toString();
		if (log.isDebugEnabled()) {
			log.debug("check isActiveEntity" + queryToExecute);
		}

		try {
			statement = getStatement(connection, queryToExecute);

			if (Util.isNotNullOrEmpty(respName) && type == ObjectType.ACCOUNT) {
				// Only account lookups by name are upper-cased; role names are bound as given.
				respName = respName.toUpperCase();
				statement.setString(count, respName);
			} else if (_isRole) {
				statement.setString(count, respName);
			} else {
				setResponsibilityParameters(respName, statement);
			}

			result = executeStatement(statement, true);

			// Every returned row is checked, and any inactive row leaves the result false.
			while (result.next()) {
				// Date checks apply to accounts looked up by name and to every lookup while
				// _isRole is false; only role lookups fall through to the STATUS check.
				if ((Util.isNotNullOrEmpty(respName) && type == ObjectType.ACCOUNT) || !_isRole) {

					String startDate = result.getString("START_DATE_TEMP");
					String endDate = result.getString("END_DATE_TEMP");
					int date_start = 0;
					int date_end = 0;
					if (null != startDate) {
						date_start = Integer.parseInt(startDate);
					}
					if (null != endDate) {
						date_end = Integer.parseInt(endDate);

					}
					// Dates compare as plain integers, and an end date of 0 (null column) means
					// open-ended. With _iSysDate 100, an end of 100 already counts as inactive,
					// and a start of 101 counts as not yet active.
					if (_iSysDate >= date_end && date_end != 0) {
						isActive = false;
					} else if (_iSysDate < date_start) {
						isActive = false;
						// A future-dated account either aborts provisioning (skip flag set,
						// responsibility mode) or has its dates kept so addRemoveRolesToUser can
						// reuse them as defaults.
						if (type == ObjectType.ACCOUNT) {
							if (_skipFutureAssignedGroups) {
								if (!_isRole) {
									throw new ConnectorException("Unable to provision the entitlements, as \"skipFutureAssignedGroups\" config attribute is set to true.");
								}
							} else {
								_futureUserDetails.put("START_DATE", result.getString("START_DATE_TEMP"));
								_futureUserDetails.put("END_DATE", result.getString("END_DATE_TEMP"));
							}
						}
					}
				} else if (_isRole) {
					data = result.getString("STATUS");
					if (Util.isNotNullOrEmpty(data) && data.equalsIgnoreCase("INACTIVE")) {

						isActive = false;
					}
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
		}

		return isActive;
	}


	/****************************************************************************
	 * Method to do add/remove of roles to user.
	 *
	 ***************************************************************************/

	private void addRemoveRolesToUser(HashMap<ProvisioningPlan.AttributeRequest, Object> hMaprole, Connection connection, String loginName, boolean oper) throws ConnectorException {
		Iterator iter = hMaprole.keySet().iterator();
		ProvisioningPlan.AttributeRequest key = null;
		ProvisioningResult presult = null;
		Object obj = null;
		List roleList = null;
		Iterator listIter = null;
		String roleName = null;
		Attributes attrs = null;
		String startDate = null;
		String endDate = null;
		// One map is reused for every request and cleared after each, so one request's dates never
		// leak into the next.
		Map<String, String> dates = new HashMap<String, String>();
		StringBuilder returnStatus = new StringBuilder();
		String justificationValue = null;
		String entityData = checkifEntityExist(ObjectType.ACCOUNT, loginName, connection);
		if (null != entityData) {
			boolean isActive = isActiveEntity(ObjectType.ACCOUNT, connection, loginName);
			// In responsibility mode the request goes ahead even for an inactive account; only
			// role mode is blocked.
			if (isActive || !_isRole) {
				while (iter.hasNext()) {
					key = (ProvisioningPlan.AttributeRequest) iter.next();
					obj = hMaprole.get(key);
					attrs = key.getArguments();
					justificationValue = null;
					if (attrs != null) {
						Object start_date = attrs.get("startDate");
						if (null != start_date) {
							startDate = getFormattedDate(start_date);

							dates.put("START_DATE", startDate);
						}
						Object end_date = attrs.get("endDate");
						if (null != end_date) {
							endDate = getFormattedDate(end_date);

							dates.put("END_DATE", endDate);
						}
						Object justification = attrs.get("justification");
						if (null != justification && justification instanceof String) {
							justificationValue = (String) justification;
						}
					}

					// fall back to the account's future start/end dates when the request gives none
					if (Util.isEmpty(dates) && !Util.isEmpty(_futureUserDetails)) {
						dates.put("START_DATE", Util.getString(_futureUserDetails, "START_DATE"));
						dates.put("END_DATE", Util.getString(_futureUserDetails, "END_DATE"));
					}


					if (obj instanceof String) {
						// Each request gets its own result object, shared by all role names in
						// that request.
						presult = new ProvisioningResult();
						roleName = (String) obj;
						addRemoveEntitlement(roleName, loginName, connection, oper, key, presult, dates, justificationValue);
					} else if (obj instanceof List && obj != null) {
						roleList = (List) obj;
						listIter = roleList.iterator();
						presult = new ProvisioningResult();

						if (log.isDebugEnabled()) {
							log.debug(" list is " + roleList + "  size is  " + roleList.size());
						}
						while (listIter.hasNext()) {
							// List elements are expected to be role names as Strings.
							roleName = (String) listIter.next();
							addRemoveEntitlement(roleName, loginName, connection, oper, key, presult, dates, justificationValue);
						}

					}
					dates.clear();
				}

			} else {

				throw new ConnectorException("User " + loginName + "  is inactive, cannot assign entitlement.");
			}
		} else {
			throw new ConnectorException("User " + loginName + "  not found on Oracle EBS Server.");
		}

	}

	/****************************************************************************
	 * User to role assignment
	 *
	 ***************************************************************************/

	private void userToRoleAssignment(String loginName, String role_key, Connection connection, Map<String, String> dates, boolean isAdd, String justification) throws ConnectorException {
		try {
			String start_date = null;
			String end_date = null;
			boolean isNullStartDate = true;
			boolean isNullEndDate = true;
			if (dates != null) {
				start_date = dates.get("START_DATE");
				end_date = dates.get("END_DATE");
				isNullStartDate = Util.isNothing(start_date);
				isNullEndDate = Util.isNothing(end_date);
				// Order between start and end is validated only when both are present.
				if (!isNullStartDate && !isNullEndDate) {
					checkDate(start_date, end_date);

				}
			}
			StringBuilder addRoleToUserQuery = new StringBuilder();
			addRoleToUserQuery.append("Begin wf_local_synch.PropagateUserRole(" + " p_user_name=>");

			addRoleToUserQuery.append(" ? ");

			addRoleToUserQuery.append(", p_role_name=> ");
			addRoleToUserQuery.append(" ? ");

			addRoleToUserQuery.append(" ,p_start_date=> ");
			// A missing start date becomes SYSDATE on the server.
			if (!isNullStartDate) {
				addRoleToUserQuery.append("? ,");
			} else {
				addRoleToUserQuery.append("SYSDATE,");
			}
			addRoleToUserQuery.append(" p_expiration_date=>");
			// With no end date, an add stays open-ended (null) while a removal expires at SYSDATE.
			if (!isNullEndDate) {
				addRoleToUserQuery.append("?");
			} else if (isAdd) {
				addRoleToUserQuery.append("null");
			} else {
				addRoleToUserQuery.append("SYSDATE");
			}
			if (null != justification) {
				addRoleToUserQuery.append(" ,p_assignmentReason=>?");
			}
			addRoleToUserQuery.append("); END;");
			if (log.isDebugEnabled()) {
				log.debug("assignUserToRole " + addRoleToUserQuery.toString());
			}
			CallableStatement addRoleToUserStatement = null;
			addRoleToUserStatement = connection.prepareCall(addRoleToUserQuery.toString());
			// Bind positions must follow the order in which placeholders were appended above:
			// user, role, start, end, justification.
			int count = 1;
			// Login names are always sent upper-cased.
			if (!Util.isNothing(loginName.toUpperCase())) {
				addRoleToUserStatement.setString(count, loginName.toUpperCase());
			}
			if (!Util.isNothing(role_key)) {
				count++;
				addRoleToUserStatement.setString(count, role_key);
			}

			if (!isNullStartDate) {
				count++;
				Date st_date = null;
				st_date = formatToSQLDate(start_date);
				addRoleToUserStatement.setDate(count, st_date);
			}
			if (!isNullEndDate) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(end_date);
				addRoleToUserStatement.setDate(count, ed_date);
			}
			if (null != justification) {
				count++;
				addRoleToUserStatement.setString(count, justification);
			}
			addRoleToUserStatement.execute();
		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Exception is " + e.getMessage());
			throw new ConnectorException(e);
		}
	}

	private void assignUserToResp(String loginName, String short_name, String resp_key, Connection conn, Map<String, String> dates, String justification) throws ConnectorException {
		try {

			String start_date = null;
			String end_date = null;
			boolean isNullStartDate = true;
			boolean isNullEndDate = true;
			if (dates != null) {
				start_date = dates.get("START_DATE");
				end_date = dates.get("END_DATE");
				isNullStartDate = Util.isNothing(start_date);
				isNullEndDate = Util.isNothing(end_date);
				if (!isNullStartDate && !isNullEndDate)
					checkDate(start_date, end_date);
			}
			StringBuilder sb = new StringBuilder();
			// Positional AddResp arguments: user, application short name, responsibility key, the
			// fixed 'STANDARD' security group, then description, start and end dates. The
			// justification fills the description slot.
			sb.append("BEGIN FND_USER_PKG.AddResp(?,?,?,'STANDARD',");
			if (null != justification) {
				sb.append("?,");
			} else {
				sb.append("null,");
			}
			if (!isNullStartDate) {
				sb.append("?,");
			} else {
				sb.append("sysdate,");
			}
			if (!isNullEndDate) {
				sb.append("?");
			} else {
				sb.append("null");
			}
			sb.append("); END;");
			if (log.isDebugEnabled()) {
				log.debug("assignUserToResp " + sb.toString());
			}
			CallableStatement statement = null;
			statement = conn.prepareCall(sb.toString());
			// Binds follow placeholder order, so justification is bound before the dates.
			int count = 1;
			if (null != loginName.toUpperCase()) {
				statement.setString(count, loginName.toUpperCase());
			}
			if (null != short_name) {
				count++;
				statement.setString(count, short_name);
			}
			if (null != resp_key) {
				count++;
				statement.setString(count, resp_key);
			}
			if (null != justification) {
				count++;
				statement.setString(count, justification);
			}
			if (!isNullStartDate) {
				count++;
				Date st_date = null;

				st_date = formatToSQLDate(start_date);

				statement.setDate(count, st_date);
			}
			if (!isNullEndDate) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(end_date);
				statement.setDate(count, ed_date);
			}
			statement.execute();
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	private void deleteUserFromResp(String loginName, String short_name, String resp_key, Connection conn) throws ConnectorException {
		try {
			StringBuilder sb = new StringBuilder();
			// Removes the responsibility under the same fixed 'STANDARD' security group used when
			// adding it.
			sb.append("BEGIN FND_USER_PKG.DelResp(?,?,?,'STANDARD'); END;");
			if (log.isDebugEnabled()) {
				log.debug("deleteUserFromResp " + sb.toString());
			}
			CallableStatement statement = null;
			statement = conn.prepareCall(sb.toString());
			int count = 1;
			if (null != loginName.toUpperCase()) {
				statement.setString(count, loginName.toUpperCase());
			}
			if (null != short_name) {
				count++;
				statement.setString(count, short_name);
			}
			if (null != resp_key) {
				count++;
				statement.setString(count, resp_key);
			}
			statement.execute();
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Looks up one Oracle EBS application-side value selected by type and returns it as a string,
	 * or null.
	 */
	private String checkOraApplType(OraApplType type, String entityName, Connection connection, String applName, boolean isResp) throws ConnectorException {
		String data = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		StringBuilder sb = new StringBuilder();

		if (type == OraApplType.ORA_APPL_NAME) {
			sb.append("select application_id from fnd_application_vl where application_name=?");
		} else if (type == OraApplType.ORA_APPL_DG) {
			sb.append("select data_group_id   from fnd_data_groups  where data_group_name = ?");
		} else if (type == OraApplType.ORA_APPL_RESP_ID) {
			sb.append("select responsibility_id,application_id from fnd_responsibility_vl where responsibility_id =?");
		} else if (type == OraApplType.ORA_APPL_DGAPPL) {
			sb.append("select dgu.application_id  from fnd_application_tl a, fnd_data_group_units dgu ");
			sb.append(" where data_group_id =? and a.application_id" + " = dgu.application_id " + "   and a.application_name =?");
		} else if (type == OraApplType.ORA_APPL_MENU_ID) {
			sb.append("select menu_id   from fnd_menus   where menu_name =?");
		} else if (type == OraApplType.ORA_APPL_RGAPPL) {
			sb.append(" select application_id from fnd_application_tl where application_name like ?");
		} else if (type == OraApplType.ORA_APPL_RG) {
			sb.append(" select distinct u.request_group_id from fnd_request_groups r, fnd_request_group_units u ");
			sb.append(" where r.request_group_name like ? and r.request_group_id = u.request_group_id " + " and u.application_id = ?");
		} else if (type == OraApplType.ORA_APPL_RG_NAME) {
			sb.append("select rg.request_group_name from fnd_request_groups rg,fnd_responsibility_vl r, fnd_application_vl a ");
			sb.append(" where rg.request_group_id = r.request_group_id " + "and a.application_id = r.application_id");
			sb.append(" and r.responsibility_id like ?");
		} else if (type == OraApplType.ORA_APPL_RGAPPL_NAME) {
			sb.append("select ra.application_name from fnd_application_vl ra, fnd_responsibility_vl r, fnd_application_tl a ");
			sb.append(" where ra.application_id = r.group_application_id ");
			sb.append(" and a.application_id = r.application_id ");
			sb.append(" and r.responsibility_id like ?");
		} else if (type == OraApplType.ORA_APPL_DGAPPL_NAME) {
			sb.append("select ra.application_name from fnd_application_vl ra, fnd_responsibility_vl r, fnd_application_tl a");
			sb.append(" where ra.application_id = r.data_group_application_id ");
			sb.append(" and a.application_id = r.application_id" + " and r.responsibility_id like ?");
		}
		try {
			if (log.isDebugEnabled()) {
				log.debug("query is " + sb.toString());
			}
			statement = getStatement(connection, sb.toString());

			int count = 1;
			if (null != entityName) {
				// Responsibility ids are bound as numbers; a non-numeric name fails parsing and is
				// rethrown as ConnectorException.
				if (isResp) {
					statement.setLong(1, Integer.parseInt(entityName));
				} else
					statement.setString(1, entityName);
			}
			// Only the two-parameter queries (ORA_APPL_DGAPPL, ORA_APPL_RG) use applName as the
			// second bind.
			if (null != applName) {
				count++;
				statement.setString(count, applName);
			}
			result = executeStatement(statement, true);
			// Only the first matching row is used; null is returned when nothing matches.
			if (result.next()) {
				if (type == OraApplType.ORA_APPL_RESP_ID) {
					log.debug(" 1");
					// Yields "<responsibility id><separator><application id>", for example "50100"
					// + separator + "20003".
					data = result.getString(1) + _responsibilityApplicationSeparator + result.getString(2);
				} else {
					data = result.getString(1);
				}
				if (log.isDebugEnabled()) {
					log.debug("data is  " + data);
				}
			}

		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
		}
		return data;
	}

	/*************************************************************************
	 * Returns the identifier of the given entity if it exists, otherwise null.
	 ************************************************************************/
	private String checkifEntityExist(ObjectType type, String entityName, Connection connection) throws ConnectorException {
		String data = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		int count = 1;
		String queryToExecute = null;

		queryToExecute = formQueryToFetchValidAndActiveEntity(type).toString();
		if (log.isDebugEnabled()) {
			log.debug("checkifEntityExist " + queryToExecute);
		}

		try {
			statement = getStatement(connection, queryToExecute);

			// A null or empty name skips the query entirely and returns null.
			if (!Util.isNothing(entityName)) {
				if (type == ObjectType.ACCOUNT) {
					// Account names are matched upper-cased.
					entityName = entityName.toUpperCase();
					statement.setString(count, entityName);
				} else if (_isRole)
					statement.setString(count, entityName);
				else {
					setResponsibilityParameters(entityName, statement);
				}
				result = executeStatement(statement, true);
				// If several rows match, the last row's value is returned.
				while (result.next()) {
					if (type == ObjectType.ACCOUNT) {
						data = result.getString("USER_ID");
					} else if (_isRole) {

						data = result.getString("NAME");
					} else {

						data = result.getString("APPLICATION_SHORT_NAME") + _responsibilityApplicationSeparator + result.getString("RESPONSIBILITY_KEY");

					}
				}
			}
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(result);
		}

		return data;
	}

}
