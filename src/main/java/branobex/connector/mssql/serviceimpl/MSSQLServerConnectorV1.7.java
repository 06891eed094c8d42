package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.MSSQLServerConnector;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.tools.JdbcUtil;

public class MSSQLServerConnectorV1 extends JDBCConnector {

	private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);

	private String serverName = null;
	private List<String> _permissionList;
	private HashSet<String> _dbNameList;
	private HashSet<String> _priviledgedDBList;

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

									addDBUserFlag = true;
								}

							}

						}
					}

					if (permsRequests != null) {

						for (PermissionRequest permsRequest : permsRequests) {

							if (isAccount) {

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
				} else if (!roleList.isEmpty()) {
					parseRoleList(connection, entity, roleList, container);
				}

				if (addDBUserFlag) {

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
				useDatabase(container, con);
			}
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
			stmt.close();
			rs.close();

			if (status) // When role is of type db_owner , it throws error.
			{
				if (_log.isDebugEnabled()) {
					_log.debug("Cannot grant, deny or revoke permissions to or from special roles.");
				}

				throw new ConnectorException("Cannot grant, deny or revoke permissions to or from special roles.");

			}

			StringTokenizer permissionToken = new StringTokenizer(right.trim(), " ");
			permissionToken.nextToken();
			StringBuilder permission = new StringBuilder();

			while (permissionToken.hasMoreTokens()) {
				permission.append(permissionToken.nextToken() + " ");

			}
			String tempRight = permission.toString().trim();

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
				if (Util.isNotNullOrEmpty(schemaName)) {
					revokeQuery = "revoke " + right + " on SCHEMA:: " + Util.quoteNameSQLObject(schemaName) + " from "
							+ Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
				} else if (Util.isNotNullOrEmpty(objectSchema)) {

					String[] target = targetName.split(Pattern.quote("("));
					revokeQuery =
							"revoke " + right + " on " + Util.quoteNameSQLObject(objectSchema) + "." + Util.quoteNameSQLObject(target[0].trim()) + " from "
									+ Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
				} else {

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

			if (!_permissionList.contains(rights.toUpperCase().trim())) {
				throw new ConnectorException("Could not revoke permission as the permission " + rights + " is not valid");
			}
			if ((null != container) && (!serverName.equals(container))) {
				useDatabase(container, connection);
			} else {
				queryUseDB = "USE [master]";
				stmtUseDB = getStatement(connection, queryUseDB);
				executeStatement(stmtUseDB, false);
			}

			if (target.contains("(")) {
				target = target.substring(0, target.indexOf("("));
			}

			if (target.contains(".")) {
				if (target.indexOf("[") == 0) {
					target = quoteMultipartName(target);
					queryRevokePermission = "REVOKE " + rights + " ON " + target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";
				} else {
					int classIndex = target.indexOf(".");
					String securableClass = target.substring(0, classIndex).trim();
					if (!isKeywordText(securableClass)) {
						throw new ConnectorException("Could not revoke permission as the target " + target + " is not valid");
					}
					String targetName = quoteMultipartName(target.substring(classIndex + 1));
					target = securableClass + "::" + targetName;
					queryRevokePermission = "REVOKE " + rights + " ON " + target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";
				}
			} else {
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

	private static String quoteMultipartName(String name) throws ConnectorException {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		boolean inBracket = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (inBracket) {
				if (c == ']') {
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
				parts.add(part.toString().trim());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		if (inBracket) {
			throw new ConnectorException("Invalid object name " + name);
		}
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
					executeStatement(stmtSereverRole, false);

					throw new ConnectorException("Server role " + tempuser + " can not be deleted");
				} else if ((resource != null) && _dbNameList.contains(resource)) {
					useDatabase(resource, connection);
					queryDBRole = "select name,isapprole,issqlrole from sys.sysusers where name= ? ";
					stmtDBRole = getStatement(connection, queryDBRole);
					stmtDBRole.setString(1, user);
					result1 = executeStatement(stmtDBRole, true);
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
						if (null == getStringAttribute("DeleteLoginBYdefault")) {
							throw new ConnectorException(
									"DeleteLoginBYdefault parameter is not set");
						} else if (getStringAttribute("DeleteLoginBYdefault").equalsIgnoreCase("N")) {
							queryLoginUser = "exec sp_helplogins ?";
							stmtLoginUser = getStatement(connection, queryLoginUser);
							stmtLoginUser.setString(1, user);
							boolean done = stmtLoginUser.execute();
							if (done == true)
								result = stmtLoginUser.getResultSet();

							if (result.next()) {
								String DBUser = result.getString("AUser");
								DBUser = DBUser.trim();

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

}
