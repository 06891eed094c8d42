package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.MSSQLServerConnector;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.JdbcUtil;

/**
 * SQL Server JDBC connector that scopes iteration to the privileged databases and names objects as
 * principal@database.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {
	private String _finalObjectName = "";
	public Schema _finalSchema = null;
    /**
     * Chooses which columns getAttribute reads for accounts: login and database_id when false,
     * name and database_name when true.
     */
    public boolean _bAccountWithoutLoginFetched = false;
    private HashSet<String> _dbNameList;

    /**
     *  Specify particular databases that you want to monitor for account iteration.
     */
    private List<String> includedDatabases = new ArrayList<>();

    /**
     *
     *  Specifies databases which should not be monitored, Only if includeDatabases List is empty then identityiq will not manage   user accounts for the excluded databases.
     */
    private List<String> excludedDatabases = new ArrayList<>();

	/**
	 * Log output appears under the MSSQLServerConnector category, not this class.
	 */
	private static final Log _log = LogFactory
			.getLog(MSSQLServerConnector.class);

    /**
     * Maps each database name to its database_id as text, filled by checkIncludedDB.
     */
    private HashMap<String, String> hMapDBData;


    /**
     * Valid list of DB specified in includedDB in application
     */
    private HashSet<String> _priviledgedDBList;

    /**
     * Holds databases that useDatabase could not open, after they were taken out of the privileged
     * set.
     */
    private HashSet<String> _restrictedDBList;

    private HashSet<String> _invalidDBList;

	/**
	 * When true, getDirectPermissions leaves the identity and display name untouched.
	 */
	private boolean _isObjectTypeAccount;

    /**
     * Loads every database name and id from sys.databases into _dbNameList and hMapDBData. Both
     * must be non-null before the call. In mode true it also builds the privileged and invalid
     * sets.
     */
    public void checkIncludedDB(Connection connection, boolean mode ) throws ConnectorException {
        PreparedStatement statement = null;
        ResultSet databases = null;
        try {
            statement =  getStatement(connection,"select name, database_id, owner_sid from sys.databases");
            boolean success = statement.execute();
            if (success) {
                databases = statement.getResultSet();
                String dbName;
                String dbId;
                if (null != databases) {
                    while (databases.next()) {
                        dbName = databases.getString("name");
                        dbId = databases.getString("database_id");
                        _dbNameList.add(dbName);
                        hMapDBData.put(dbName, dbId);
                    }
                }
                // When mode is false, only the name set and the id map are refreshed, and no
                // include or exclude rules are applied.
                if(mode) {
                    if (!includedDatabases.isEmpty()) {
                        for (String val : includedDatabases) {
                            if (!_dbNameList.contains(val)) {
                                _invalidDBList.add(val);
                            } else {
                                _priviledgedDBList.add(val);
                            }
                        }
                    } else if (!excludedDatabases.isEmpty()) {
                        for (String val : excludedDatabases) {
                            if (!_dbNameList.contains(val)) {
                                _invalidDBList.add(val);
                            }
                            if (_dbNameList.contains(val)) {
                                _dbNameList.remove(val);
                            }
                        }
                    }

                    if (_priviledgedDBList.isEmpty()) {
                        // With nothing included, the privileged set becomes the very same set
                        // instance as _dbNameList, so later removals from one show in the other.
                        // For example, no includes, excludes ["tempdb"] and a server with master,
                        // tempdb and app gives {master, app}.
                        _priviledgedDBList = _dbNameList;
                    }

                    // This runs after the privileged set is filled, so the lists are already
                    // updated when the exception is thrown.
                    if (!_invalidDBList.isEmpty()) {
                        throw new ConnectorException("Databases list contain invalid databases " + _invalidDBList);
                    }

                }
            }
        } catch(SQLException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in checkIncludedDB method  " + e);
            }
            throw new ConnectorException("Exception occurred in checkIncludedDB method  " +e.getMessage());
        } finally {
            JdbcUtil.closeResult(databases);
            JdbcUtil.closeStatement(statement);
        }

    }

    // Database validator to verify database exists in included or excluded list
    private boolean isDatabaseValid(String dbName, List<String> listname){
        int foundIndex = -1;
        boolean status = false;

        // Exact, case-sensitive match through List.contains.
        if(listname.contains(dbName)){
            status = true;
        }
        return status;
    }

	private String getAttribute(String attributeName, ResultSet results)
			throws ConnectorException {
		String response = null;
		String tempName = null, tempDbName = null, tempObjName = null;

		try {
			if (attributeName != null) {
                // Accounts with a login are keyed as login name "@" numeric database_id, for
                // example "sa@1". Every other case uses name "@" database_name.
                if(isAccount(_finalSchema) && !_bAccountWithoutLoginFetched) {
                    tempName = results.getString("server_login");
                    tempDbName = results.getString("database_id");
                    tempObjName = tempName + "@"+ tempDbName;
                } else   if(isAccount(_finalSchema) && _bAccountWithoutLoginFetched){
                    tempName =  results.getString("name");
                    tempDbName = results.getString("database_name");
                    tempObjName = tempName + "@"+ tempDbName;
                }   else   if(isGroup(_finalSchema)) {
                    tempName = results.getString("name");
                    tempDbName = results.getString("database_name");
                    tempObjName = tempName + "@"+ tempDbName;
                }

                if(tempObjName != null) {
                    // _finalObjectName is overwritten on every call that matches a schema branch,
                    // even when the requested attribute is something else.
                    _finalObjectName = JdbcUtil.escapeSpecialCharactor(
                            tempObjName,
                            JdbcUtil.ConnectorType.MSSQLServerConnector);
                }

				// "native_identity" is not a column. It is always built as name@database_name,
				// whatever the schema branch above chose.
				if (attributeName.equals("native_identity")) {
					try {
						response = results.getString("name") + "@"
								+ results.getString("database_name");
					} catch (SQLException ex) {
						throw new ConnectorException(
								"Unable to get native_identity" + attributeName, ex);
					}
				} else {
					try {
						response = results.getString(attributeName);
					} catch (SQLException ex) {
						throw new ConnectorException(
								"Unable to get display attrbute [ "
										+ attributeName
										+ " ] from result set", ex);
					}
				}
			}
		} catch(Exception e) {
			throw new ConnectorException(e);
		}

		return response;
	}

    /**
     * Based on the logged in user name, determine whether it is connected to some other DB name rather
     * then master
     *
     * @param loginName
     * @param connection
     * @return
     * @throws ConnectorException
     */
    public List<String> getDBUsersConnectedtoLoginUser(
            String loginName, Connection connection) throws ConnectorException {
        List<String> dbUserList = new ArrayList<String>();
        String dbName = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        String query = null;
        try {
            Iterator _priviledgedDBListIterator = _priviledgedDBList.iterator();
            while(_priviledgedDBListIterator.hasNext()) {
                // Each privileged database is made current with USE before its query runs.
                dbName = (String)_priviledgedDBListIterator.next();
                useDatabase(dbName, connection);
                query = getDBUserQuery(loginName);
                if(_log.isDebugEnabled()){
                    _log.debug("********************DBName is  " + dbName);
                    _log.debug("getDBUsersConnectedtoLoginUser db is  "+dbName+" query is  "+query);
                }
                statement = getStatement(connection,query);
                result = executeStatement(statement, true);
                while(result.next()) {
                    if(_log.isDebugEnabled()){
                        _log.debug("Adding to dbUserList  ");
                    }
                    // Entries take the form user@database, which getLoginFromNativeIdentity
                    // reverses.
                    dbUserList.add(result.getString("username")+ "@" + dbName);
                }
            }

        } catch(Exception ex)
        {
            if(_log.isErrorEnabled()){
                _log.error("Exception occurred in getDBUsersConnectedtoLoginUser method  " + ex);
            }
            throw new ConnectorException("getDBUsersConnectedtoLoginUser", ex);
        } finally
        {
            JdbcUtil.closeStatement(statement);
            JdbcUtil.closeResult(result);
        }
        if(_log.isDebugEnabled()){
            _log.debug("size if list is  "+ dbUserList.size());
        }
        return dbUserList;
    }

    /**
     * Removes database name from native identity
     *
     * Eg : sh@msTempDB to sh
     * @param nativeIdentity
     */
    public String getLoginFromNativeIdentity(String nativeIdentity){
        // Cuts at the first '@' only, so "a@b@c" gives "a". A value with no '@' is returned
        // unchanged, and null throws NullPointerException.
        int delimiterIndex = nativeIdentity.indexOf("@");
        if(delimiterIndex > -1){
            nativeIdentity =  nativeIdentity.substring(0,delimiterIndex);
        }
        return nativeIdentity;
    }

    /**
     * query to fetch user list connected to login user for rest of the dbs apart from master db.
     * @param dbname
     * @return
     */
	public String getDBUserQuery(String dbname) {
		StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT dp.create_date, ?  AS database_id, ");
        sqlBuilder.append(" ? AS database_name,  dp.default_schema_name collate database_default as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc, dp.modify_date,");
		sqlBuilder.append("dp.name collate database_default AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,");
		sqlBuilder.append("dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc ");
		sqlBuilder.append(" FROM ");
		sqlBuilder.append(Util.quoteNameSQLObject(dbname));
		sqlBuilder.append(".sys.server_principals sp");
		sqlBuilder.append(" RIGHT JOIN ");
		sqlBuilder.append(Util.quoteNameSQLObject(dbname));
		sqlBuilder.append(".sys.database_principals dp ");
		sqlBuilder.append(" ON sp.sid = dp.sid ");
		sqlBuilder.append(" LEFT JOIN ");
		sqlBuilder.append(Util.quoteNameSQLObject(dbname));
		sqlBuilder.append(".sys.database_principals owner ");
		sqlBuilder
				.append(" ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE' ");
		sqlBuilder.append(" AND dp.type_desc <> 'APPLICATION_ROLE' ");
		sqlBuilder.append(" AND sp.principal_id =?");

		String sql = sqlBuilder.toString();
		return sql;
	}

    /**
     * Use database query
     *
     * @param dbName Use this database
     * @param connection Using a connetion to mssql server
     *
     * @throws ConnectorException
     */
	public void useDatabase(String dbName, Connection connection)
			throws ConnectorException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("USE ");
		sqlBuilder.append(Util.quoteNameSQLObject(dbName));
		String usedbsql = sqlBuilder.toString();

        if (_log.isDebugEnabled())
			_log.debug("useDatabase " + usedbsql);

		PreparedStatement statement = null;
		try {
			statement = getStatement(connection, usedbsql);
			executeStatement(statement, false);
			JdbcUtil.closeStatement(statement);
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to use Database " + dbName + " Reason:" + e);
			}
            // an inaccessible or offline database is moved to the restricted list instead of failing
            if((e.getMessage().toString().contains("is not able to access the database")
                    || e.getMessage().toString().contains("cannot be opened because it is offline"))
                    && (!Util.isEmpty(_restrictedDBList) || !Util.isEmpty(_priviledgedDBList))) {
                _priviledgedDBList.remove(dbName);
                _restrictedDBList.add(dbName);
            } else {
                throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
            }
		}
	}

	private String getId(Schema schema, ResultSet result)
			throws ConnectorException {
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);
		// A null identity value is rejected here rather than producing an object with no id.
		if (id == null) {
			throw new ConnectorException("Identity attribute ["
					+ idAttrName + "] was not found.");
		}
		return id;
	}

    /**
     * Parses permissions and roles and add it into direct attributes
     *
     * @param object Resource object to be read.
     */
	private void getDirectPermissions(ResourceObject object) {
        // update roles
        String dbName = (String) object.getAttribute("database_name");
        List<String> roles = (List)object.getAttribute("roles");
        List<String> newRoles = new ArrayList<String>();
        // Each role gets the database suffix, for example "db_owner" in app becomes
        // "db_owner@app". If dbName is null, the suffix is "@null".
        if(roles != null) {
            for (String r : roles) {
                newRoles.add(r + "@" + dbName);
            }
            object.put("roles", newRoles);
        }

        // update permissions

        List<String> permissions = (List) object.getAttribute("permissions");
		List<Permission> permsList = new ArrayList<Permission>();
        if(permissions != null) {
            for (String p : permissions) {
                String target = p.substring(0, p.indexOf(":"));
                String right = p.substring(p.indexOf(":") + 2);
                // Each entry must hold a target, then ": ", a right, then ": ", then the
                // annotation, as getPerms builds them. For example, "dbo.[orders] (USER_TABLE):
                // GRANT SELECT: GRANTOR: dbo" gives target "dbo.[orders] (USER_TABLE)", right
                // "GRANT SELECT" and annotation "GRANTOR: dbo". An entry with no ':' makes
                // substring throw StringIndexOutOfBoundsException.
                String anote = right.substring(right.indexOf(":") + 2);
                right = right.substring(0, right.indexOf(":"));
                Permission perm = new Permission();
                perm.setRights(right);
                perm.setTarget(target);
                perm.setAnnotation(anote);

                permsList.add(perm);
            }
        }

        // update disp name and identity
        String name = (String) object.getAttribute("name");

        // Account objects keep their existing identity and display name. Only other object types
        // are rekeyed as name@database.
        if(!_isObjectTypeAccount){
            object.setDisplayName(name + "@" + dbName);
            object.setIdentity(name + "@" + dbName);
        }

		// The raw "permissions" strings are always cleared. directPermissions is set only when at
		// least one entry was parsed.
		if (!permsList.isEmpty())
			object.put("directPermissions", permsList);

		object.put("permissions", null);
	}

    /**
     * Gets the permissions for each account found
     *
     * @param connection Connectiong for mssql server
     * @param object object resourece which is already read.
     * @throws ConnectorException
     */
    private void getPerms(Connection connection, ResourceObject object) throws ConnectorException {
        String queryDBUserPerm = null;
		PreparedStatement stmtUserPerm = null;
		ResultSet rsUserPerm = null;

        try {
			ArrayList<String> list = new ArrayList<String>();

            // Objects whose database_name equals server_name are treated as server-level
            // principals and read from sys.server_permissions. Others are read from the named
            // database. database_name must be set, or this comparison throws NullPointerException.
            if (object.getStringAttribute("database_name")
					.equals(object.getStringAttribute("server_name"))) {
                // User permissions query in master db
				stmtUserPerm = getStatement(connection, " SELECT "
						+ "dp.name " + "AS principal_name, dp.principal_id, " +
                        " dp.type_desc AS principal_type_desc, " +
                        "grantor.name AS grantor, "
								+ "p.class_desc, p.major_id, (select  case  type_desc " +
                        "when 'SQL_LOGIN' then 'LOGIN' " +
                        "when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end " +
                        "from sys.server_principals  where principal_id = p.major_id ) " +
                        "as securable , 'object_name' = CASE class_desc "
							+ "    WHEN  'DATABASE' THEN DB_NAME() "
							+ "WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id) "
							+ "    WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id)"
							+ " WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id) "
							+ "    WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id)"
							+ " WHEN  'TYPE' THEN TYPE_NAME(major_id)"
							+ "     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)"
							+ "     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id)"
							+ " WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)"
							+ "     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id)"
							+ " WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id)"
							+ " WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id)"
							+ " WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id)"
							+ " WHEN 'SYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id)"
							+ " WHEN 'CERTIFICATE' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id)"
							+ " WHEN 'ASYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id)"
							+ " WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id)"
							+ " WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id)"
							+ " WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) "
							+ "ELSE '?' END, "
							+ "p.permission_name, "
							+ "ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid "
                            + "FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id "
							+ "LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id "
							+ "LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id "
							+ "WHERE  dp.principal_id = ? " +
                            "ORDER BY object_name  ");
				String pid = object.getStringAttribute("principal_id");
				stmtUserPerm.setString(1, pid);
				// Receives the same list before the query rows are appended, so fixed-role entries
				// come first.
				getServerFixedRolePerms(connection, object, list);

            } else {
                // fetch permissions for db users
                StringBuilder sqlBuilder = new StringBuilder();
                String dbname = object.getStringAttribute("database_name");
				sqlBuilder.append("SELECT dp.name ");
				sqlBuilder.append("AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc,  "
								+ "grantor.name AS grantor,");

				// class_desc is renamed here to "SYMMETRIC KEY" and "ASYMMETRIC KEY" with a space,
				// which the comparisons below expect. The server-level query does not rename it.
				sqlBuilder
						.append("class_desc =  case p.class_desc "
								+ "when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' "
								+ "when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' "
								+ "else p.class_desc end ,");
				// here ? = database_id
				sqlBuilder.append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?)");
                sqlBuilder.append(" as fun_object_name ,( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name");
				sqlBuilder
						.append(",( select name from sys.database_principals where principal_id = p.major_id "
								+ " ) AS object_name,");
                sqlBuilder.append("( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , "
								+ "(select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");
				sqlBuilder.append("( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");

				sqlBuilder
						.append("( select  case  type_desc "
								+ "when 'SQL_USER' then 'USER' "
								+ "when 'CERTIFICATE_MAPPED_USER' then 'USER' "
								+ "when 'DATABASE_ROLE' then 'DATABASE ROLE' "
								+ "when 'APPLICATION_ROLE' then 'APPLICATION ROLE' "
								+ "when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' "
								+ "when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' " +
                                " else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
				sqlBuilder.append("p.permission_name, ao.type_desc AS "
						+ "object_desc, p.state_desc AS permission_state_desc,  "
						+ " dp.sid" + " FROM ");
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.database_permissions p "
                        + "INNER JOIN "); // get permissions for selected
											// principal
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.database_principals dp ");
				sqlBuilder.append(" ON p.grantee_principal_id = dp.principal_id "
						+ "LEFT JOIN ");
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.database_principals grantor "
						+ "ON p.grantor_principal_id = grantor.principal_id "
						+ "LEFT JOIN "); // get grantor name
				sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				sqlBuilder.append(".sys.all_objects ao "
						+ "ON p.major_id = ao.object_id WHERE dp.principal_id ="
						+ object.getStringAttribute("principal_id")
						+ " ORDER BY object_name  ");
				queryDBUserPerm = sqlBuilder.toString();

                stmtUserPerm = getStatement(connection, queryDBUserPerm);
				String dbid = object.getStringAttribute("database_id");
				// Binds the single placeholder, the database_id used by OBJECT_NAME. The principal
				// id is part of the SQL text.
				stmtUserPerm.setString(1, dbid);
				// Receives the same list before the query rows are appended, so fixed-role entries
				// come first.
				getDbFixedRolePerms(connection, object, list);

			}
			rsUserPerm = executeStatement(stmtUserPerm, true);

			while (rsUserPerm.next()) {

				String objectname = rsUserPerm.getString("object_name");
				String objectdesc = rsUserPerm.getString("object_desc");
				String permissionname = rsUserPerm.getString("permission_name");
				String permissionstatedesc = rsUserPerm
						.getString("permission_state_desc");
				String classdesc = rsUserPerm.getString("class_desc");
				String grantor = rsUserPerm.getString("grantor");
				String securable = rsUserPerm.getString("securable");

				if (!Util.isNullOrEmpty(classdesc)) {
					// Principals are written as securable plus the bracketed name, for example
					// "USER.[bob]". Objects and columns are written as "[dbo].[orders]".
					if (classdesc.equals("SERVER_PRINCIPAL")
							|| classdesc.equals("DATABASE_PRINCIPAL")) {
						objectname = securable + ".[" + objectname + "]";
					} else if (classdesc.equals("OBJECT_OR_COLUMN")) {
						objectname = "["
								+ rsUserPerm.getString("fun_object_schema")
								+ "].["
								+ rsUserPerm.getString("fun_object_name") + "]";
					} else if (classdesc.equals("ASSEMBLY")) {

						objectname = classdesc + ".["
								+ rsUserPerm.getString("assembly_name") + "]";

					} else if (classdesc.equals("SYMMETRIC KEY")) {
						objectname = classdesc + ".["
								+ rsUserPerm.getString("symmetric_key") + "]";
					} else if (classdesc.equals("ASYMMETRIC KEY")) {
						objectname = classdesc + ".["
								+ rsUserPerm.getString("asymmetric_key") + "]";
					} else {
                        // fall back to the server principal name when no object name was found
                        if (Util.isNullOrEmpty(objectname)) {
                            objectname = rsUserPerm.getString("ser_object_name");
                        }

                        objectname = classdesc + ".[" + objectname + "]";
					}
				}

                // DATABASE and SERVER rows replace whatever name was built above with the bare
                // class name.
                if ("DATABASE".equals(classdesc)
						|| "SERVER".equals(classdesc)) {
					objectname = classdesc;
				}

                // Rows with no resolvable object name are dropped. The entry format here is the
                // one getDirectPermissions parses back into target, right and annotation.
                if (null != objectname) {
					if (null == objectdesc) {
						list.add(objectname + ": " + permissionstatedesc + " "
								+ permissionname + ": GRANTOR: " + grantor);
					} else {
						list.add(objectname + " (" + objectdesc + "): "
								+ permissionstatedesc + " " + permissionname
								+ ": GRANTOR: " + grantor);
					}
				}

			}
            // The attribute is set only when some entry exists, including fixed-role entries.
            if (!list.isEmpty()) {
				object.put("permissions", list);
			}

		} catch (SQLException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to get permissions " + ex.getMessage());

			}
			throw new ConnectorException("Unable to get permissions "
					+ ex.getMessage());
        } finally {
			JdbcUtil.closeStatement(stmtUserPerm);
			JdbcUtil.closeResult(rsUserPerm);

		}

	}

}
