package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * The SybaseDirectConnector class extends the JDBCConnector class and
 * provisions Sybase logins, database users, aliases and roles.
 */
public class SybaseDirectConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(SybaseDirectConnector.class);

	/**
	 * enum of Sybase entity types used when checking whether an entity exists
	 */
	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS
	}

	enum DB_GROUP_OP {
		UNKNOWN, ADD, SET, REMOVE
	}

	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
	}

	private void addAliasQuery(String loginName, String databaseName,
			String dbAliasName, Connection connection)
			throws ConnectorException {
		CallableStatement cstmt = null;
		String sql = null;
		try {
			useDatabase(databaseName, connection);
			StringBuilder query = new StringBuilder();
			query.append("sp_addalias ?," + " ?");
			sql = query.toString();
			if (log.isDebugEnabled())
				log.debug("createAlias query is " + sql);
			cstmt = connection.prepareCall(sql);
			int count = 1;
			cstmt.setString(count, loginName);
			if (null != dbAliasName) {
				count++;
				cstmt.setString(count, dbAliasName);
			}
			cstmt.executeUpdate();
		} catch (ConnectorException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtil.closeStatement(cstmt);
		}
	}
	
	private void addRemoveDBGroupAndCreateDBUser(
			Map<String, Object> loginUserMap,
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddDBGroupMap,
			Connection connection, String loginName, boolean oper,
			MultiMap multimap_attrReq, boolean isAdd) throws ConnectorException,
			GeneralException {
		Iterator iter = tempAddDBGroupMap.keySet().iterator();
		String dbGroupName = null;
		boolean exist = false;
		List dbGroupList = null;
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		StringBuffer dbName = new StringBuffer();
		String aliasName = null;
		StringBuffer exceptionBuffer = new StringBuffer();
		StringBuffer errorBuffer = new StringBuffer();
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			obj = tempAddDBGroupMap.get(key);
			log.debug(" I ");
			if (obj instanceof List && obj!=null) {
				dbGroupList = (List) obj;
				Iterator listIter = dbGroupList.iterator();
				while (listIter.hasNext()) {
					dbGroupName = (String) listIter.next();
					int delmiterIndex = dbGroupName.indexOf(".");
					String groupName = null;
					if (delmiterIndex != -1) {
						if (key.getName().equals("database_groups")
								|| key.getName().equals("aliases")) {
							dbName = new StringBuffer();
							groupName = getManagedSystemName(dbGroupName,
									dbName, ObjectType.DATABASE_GROUP);
						}
						List entitlementList = (List) multimap_attrReq.get(dbName.toString());
						if (Util.size(entitlementList) > 1) {
							setErrorStatement(key, dbName, groupName,
									entitlementList, null, errorBuffer, false);
						} else {
							if (isAdd) {
								exist = checkForExistence(EntityType.DBUSER,
										dbName.toString(), loginName,
										connection);
								if (!exist) {
									createDBUser(loginName, loginName, dbName
											.toString(), groupName, connection,
											true);
								} else {
									String databaseName = dbName.toString();
									Message deleteErrorMsg = new Message(
											"sybase_error_message_for_create_login_user",
											new Object[] { databaseName,
													loginName, databaseName,
													groupName });
									exceptionBuffer.append(new Message(
											deleteErrorMsg
													.getLocalizedMessage()));
									throw new ConnectorException(exceptionBuffer.toString());
								}
							} else {
								modifyLoginByAddRemoveDBUser(key, dbName,
										loginName, entitlementList, aliasName,
										groupName, errorBuffer, connection);
							}
						}
					}
				}
			} else if (obj instanceof String) {
				dbGroupName = (String) obj;
				String groupName = null;
				if (key.getName().equals("database_groups")
						|| key.getName().equals("aliases")) {
					dbName = new StringBuffer();
					groupName = getManagedSystemName(dbGroupName, dbName,
							ObjectType.DATABASE_GROUP);
				}
				List entitlementList = (List) multimap_attrReq.get(dbName.toString());
				if (Util.size(entitlementList) > 1) {
					setErrorStatement(key, dbName, groupName, entitlementList,
							null, errorBuffer, false);
				} else {
					if (isAdd) {
						exist = checkForExistence(EntityType.DBUSER, dbName
								.toString(), loginName, connection);
						if (exist) {
							String databaseName = dbName.toString();
							Message deleteErrorMsg = new Message(
									"sybase_error_message_for_create_login_user",
									new Object[] { databaseName, loginName,
											databaseName, groupName });
							exceptionBuffer.append(new Message(
									deleteErrorMsg.getLocalizedMessage()));
							throw new ConnectorException(exceptionBuffer
									.toString());
						}else{
							createDBUser(loginName, loginName, dbName
									.toString(), groupName, connection, true);
						}
					} else {
						modifyLoginByAddRemoveDBUser(key, dbName, loginName,
								entitlementList, aliasName, groupName,
								errorBuffer, connection);
					}
				}
			}
			errorBuffer = new StringBuffer();
		}
	}

	public void modifyLoginByAddRemoveDBUser(ProvisioningPlan.AttributeRequest key,
			StringBuffer dbName, String loginName, List entitlementList,
			String alias, String groupName, StringBuffer errorBuffer,
			Connection connection) throws ConnectorException, GeneralException {
		String aliasName = null;
		boolean exist = false;
		exist = checkForExistence(EntityType.DBUSER, dbName.toString(),
				loginName, connection);
		if (!exist) {
			aliasName = checkForAlias(dbName.toString(), loginName, connection);
			if (Util.isNotNullOrEmpty(aliasName)) {
				setErrorStatement(key, dbName, groupName, entitlementList,
						aliasName, errorBuffer, true);
			} else {
				createDBUser(loginName, loginName, dbName.toString(), groupName,
						connection, true);
			}
		} else {
			modifyDBUser(groupName, loginName, dbName.toString(), connection,
					DB_GROUP_OP.ADD);
		}
	}

	public void setErrorStatement(ProvisioningPlan.AttributeRequest key, StringBuffer dbName,
			String groupName, List entitlementList, String alias,
			StringBuffer errorBuffer, boolean isAlias) {
		errorBuffer = new StringBuffer();
		if (isAlias) {
			Message deleteErrorMsg = new Message(
					"sybase_error_message_for_alias_in_create_login_user",
					new Object[] { dbName.toString(), groupName, alias,
							dbName.toString() });
			errorBuffer.append(new Message(deleteErrorMsg
					.getLocalizedMessage()));
			setErrorStatus(key, errorBuffer);
		} else {
			Message deleteErrorMsg = new Message(
					"sybase_error_message_for_database_group_in_create_login_user_list",
					new Object[] { dbName.toString(), groupName,
							entitlementList });
			errorBuffer.append(new Message(deleteErrorMsg
					.getLocalizedMessage()));
			setErrorStatus(key, errorBuffer);
		}
	}

	private void setErrorStatus(ProvisioningPlan.AttributeRequest key, StringBuffer error) {
		if (log.isErrorEnabled()) {
			log.error("Error at setErrorStatus:-" + error);
		}
		ProvisioningResult presult = new ProvisioningResult();
		presult.setStatus("failed");
		presult.addError(error.toString());
		key.setResult(presult);
	}

	public void createDBUser(String userName, String nativeIdentity,
			String dbName, String groupName, Connection connection,
			boolean isGroupAssigned) throws ConnectorException {
		CallableStatement cstmt = null;
		String sql = null;
		try {
			useDatabase(dbName, connection);
			StringBuilder query = new StringBuilder();
			query.append("sp_adduser ?,"
					+ " ?, ? ");
			sql = query.toString();
			if (log.isDebugEnabled())
				log.debug("createDBUser query is  " + sql);
			cstmt = connection.prepareCall(sql);
			int count = 1;
			cstmt.setString(count, nativeIdentity);
			if (null != userName) {
				count++;
				cstmt.setString(count, userName);
			}
			if (null != groupName) {
				count++;
				cstmt.setString(count, groupName);
			}
			cstmt.execute();
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} catch (ConnectorException e) {
			throw e;
		} finally {
			JdbcUtil.closeStatement(cstmt);
		}
	}

	public void create(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount)
			throws ConnectorException, GeneralException {
		boolean isAdd = true;

		Schema schema = null;
		if (isAccount) {
			schema = getSchema("account");
			setUserAttributes(objectReq, isAdd, schema);
		} else {
			schema = getSchema("group");
			setGroupAttributes(objectReq, isAdd, schema);
		}
	}

	private void setGroupAttributes(ProvisioningPlan.AbstractRequest objectReq, boolean isAdd,
			Schema schema) throws ConnectorException {
		String nativeIdentity = objectReq.getNativeIdentity();
		List<ProvisioningPlan.AttributeRequest> provisioning_list = null;
		provisioning_list = objectReq.getAttributeRequests();
		ProvisioningPlan.AttributeRequest provElements = null;
		String objAttrName = null;
		Object objAttrValue = null;
		Map<String, Object> attrMap = new HashMap<String, Object>();
		Connection connection = null;
		List<String> memberroles = new ArrayList<String>();
		if (null != provisioning_list) {
			for (ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
					.listIterator(); null != itrProvList;) {
				if (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					ProvisioningPlan.Operation op = provElements.getOp();
					String opName = op.name();

					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equalsIgnoreCase("password"))
							attrMap.put("password", objAttrValue);

						if (objAttrName.equalsIgnoreCase("member_roles")) {
							if (null != objAttrValue)
								if (objAttrValue instanceof String)
									memberroles.add((String) objAttrValue);
								else if (objAttrValue instanceof List)
									memberroles.addAll((List) objAttrValue);
						}
					}
				} else
					break;
			}
		}
		try {
			connection = getConnection(schema, null);
			boolean exist = false;
			exist = checkForExistence(EntityType.ROLE, "master", nativeIdentity, connection);
			if (isAdd) {
				if (exist)
					throw new ConnectorException(
							"Role " + nativeIdentity + " already exist on the server"
							);
				createUserRole(attrMap, nativeIdentity, connection);
			} else {
				if (!exist) {
					throw new ConnectorException(
							"Role " + nativeIdentity + " does not exist on the server"
							);
				}
				if (log.isDebugEnabled()) {
					log.debug("memberroles os "  + memberroles);

				}
					modifyRole(attrMap, nativeIdentity, memberroles, connection);
					List<ProvisioningPlan.PermissionRequest> permRequestList = objectReq.getPermissionRequests();
					if (null != permRequestList) {
						if (log.isDebugEnabled()) {
							log.debug("Direct Permission is no longer supported");

						}
						throw new Exception("Direct Permission is no longer supported" );
					}
			}

		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JdbcUtil.closeConnection(connection);
		}
	}
	
	private void modifyRole(Map<String, Object> attr, String rolename, List<String> memeberroles,
			Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		try {

			String errorlist = "";
			boolean found = false;
			String tempRole = null;
			for (int i = 0; i < memeberroles.size(); i++) {
				tempRole = memeberroles.get(i);
				found = checkForExistence(EntityType.ROLE, "master", tempRole, connection);
				if (!found) {
					errorlist += "Role " + tempRole + " not found ";
				}
			}

			if (errorlist.length() > 0) {
				throw new ConnectorException(errorlist);
			} else {
				List<String> existingRoles = getMemeberRoles(rolename, connection);

				StringBuffer revokeStr = new StringBuffer();
				String sql = "";
				revokeStr.append("revoke role ");

				if (!existingRoles.isEmpty()) {
					for (int i = 0; i < existingRoles.size(); i++) {
						tempRole = existingRoles.get(i);
						revokeStr.append(tempRole);
						revokeStr.append(",");
					}
					sql = revokeStr.toString();
					sql = sql.substring(0, sql.length() - 1);
					sql = sql + " from " + rolename;
					if (log.isDebugEnabled()) {
						log.debug("revoke query  os " + sql);
					}

					statement = getStatement(connection, sql);
					executeStatement(statement, false);
				JdbcUtil.closeStatement(statement);
				statement = null;
				}
				String grantrole = " grant role ";
				if (!memeberroles.isEmpty()) {
					for (int i = 0; i < memeberroles.size(); i++) {
						tempRole = memeberroles.get(i);
						grantrole += tempRole;
						grantrole += ",";
					}
					grantrole = grantrole.substring(0, grantrole.length() - 1);
					grantrole = grantrole + " to " + rolename;
					if (log.isDebugEnabled()) {
						log.debug("grant query  os " + grantrole);
					}
					statement = getStatement(connection, grantrole);
					executeStatement(statement, false);
				JdbcUtil.closeStatement(statement);
				statement = null;
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	private void createUserRole(Map<String, Object> attr,String rolename, Connection connection)
	throws ConnectorException {
		useDatabase("master", connection);
		PreparedStatement statement = null;
		StringBuilder val = new StringBuilder();
		val.append("CREATE ROLE ");
		val.append(rolename);

		String passwd=(String) attr.get("password");
		if (null != passwd) {
			val.append(" WITH passwd '");
			// single quotes are doubled so the password stays one string literal
			val.append(passwd.replace("'", "''"));
			val.append("'");
			}
		try {
			if (log.isDebugEnabled()) {
				log.debug("createUserRole for role " + rolename);
			}
			statement = getStatement(connection, val.toString());
			executeStatement(statement, false);
		} catch (Exception e) {
			if(e.getMessage().toLowerCase().contains("is currently offline") || e.getMessage().toLowerCase().contains("load database incomplete")){
				return;
			}
			throw new ConnectorException(e);
		} finally {
			JdbcUtil.closeStatement(statement);
		}
	}

}
