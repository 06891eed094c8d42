package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * Direct JDBC connector for Sybase servers. Builds login users, roles,
 * database users, database groups and aliases as resource objects.
 */
@SuppressWarnings("unchecked")
public class SybaseDirectConnector extends JDBCConnector {

	/**
	 * Keyed by bit position within the login status value.
	 */
	public HashMap<Integer, String> mapSybaseStatusType;

	/**
	 * Keyed by the integer lock reason code.
	 */
	public HashMap<Integer, String> mapSybaseLockType;
	
	/**
	 * Alias names to report for a login; a single "*" reports every alias
	 */
	public List<String> _aliasesCustomList = null;

	/**
	 * Enumeration of all the entity types
	 */
	enum EntityType{
		UNKNOWN,
		LOGINUSER,		
		DBUSER,
		DBGROUP,
		ROLE,
		ALIASUSER,
		SINGLELOGINUSER,
		SINGLEDATABASEUSER,
		SINGLEDBGROUP,
		SINGLEROLE,
		ALIAS,
		UNIONLOGINUSER,
		UNIONALIAS
		
	}

	/**
	 * Enumeration of all the object types
	 */
	enum ObjectType{
		UNKNOWN,
		ACCOUNT,		
		GROUP,
		DATABASE_GROUP,
		ALIAS
		
	}

	/**
	 * Logger
	 */
	private static Log log = LogFactory.getLog(SybaseDirectConnector.class);

	/**
	 * Flag checked while building groups; direct permissions are no longer supported
	 */
	private boolean _includeSchema = false;

	/**
	 * Builder for the attributes of resource objects
	 */
	private final SybaseServerAttributeBuilder attributeBuilder;
	
	/**
	 * List of databases to be included in the aggregation.
	 * May be multiple database specified as CSV
	 */
	private List<String> includedDatabases;
	
	/**
	 * List of databases to be excluded in the aggregation.
	 * May be multiple database specified as CSV
	 */
	private List<String> excludedDatabases;

	/**
	 * List of databases scanned for database users and aliases.
	 */
	protected ArrayList<String> _dblist;

	/**
	 * Selects the SQL in getSQLLoginData and the branch taken in buildObject and getAttribute.
	 */
	private ObjectType _currObjType = ObjectType.UNKNOWN;

    /**
     * Database name, this is used only when the target Group aggregation is done
     */
	private String _grpDBName = null;
	
	/**
	 * Flag to enable database group aggregation
	 */	
	private boolean _isDatabaseGroups = false;

	/**
	 * Flag to enable single field for dbuser-database combination
	 */	
	private boolean _isDatabaseUserName = false;
	
	/**
	 * Flag to enable alias
	 */
	private boolean _isAlias = false;
	
	
	/**
	 * Query used to read the aliases of a login in a single database
	 */
	private static String aliasQuery = null;	
	
	/**
	 * List of custom attributes provided by user. These attributes are provided in the map rule for custom logic
	 */
	public List<String> iiqCustomAttributeList = null;

	/**
	 * Connection defaults shown for a new application: user, password, URL, driver, chunk size and
	 * DeleteLoginBYdefault.
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();
		AttributeDefinition user_name = new AttributeDefinition("user",
				"string", "Connection User", true,
				"sa");
		response.add(user_name);
		AttributeDefinition pwd = new AttributeDefinition("password",
				"secret", "Password", true);
		response.add(pwd);
		AttributeDefinition url = new AttributeDefinition("url",
				"string",
				"url to the database.", true,
				"jdbc:sybase:Tds:<HostName>:<SybasePort>");
		response.add(url);
		AttributeDefinition driverClass = new AttributeDefinition(
				"driverClass", "string",
				"JDBC DriverClass", true,
				"com.sybase.jdbc2.jdbc.SybDataSource");
		response.add(driverClass);
		AttributeDefinition totalParForPagination = new AttributeDefinition(
				"chunkToFetch", "int",
				"attribute which is used for getting n number of data in one chunk while iteration",
				false, 1000);
		response.add(totalParForPagination);
		AttributeDefinition DeleteLoginBYdefault= new AttributeDefinition(
				"DeleteLoginBYdefault", "string",
				"attribute which is used for getting n number of data in one chunk while iteration",
				false);
		response.add(DeleteLoginBYdefault);
		return response;
	}

	/**
	 * Set the includedDatabases and excludedDatabases class attributes from
	 * the values of the equivalent config entries.  The attributes could
	 * either be a single database name or CSV of multiple record(s)
	 */	
	private void initializeIncludedExcludeLists(){
		includedDatabases=getDatabaseList("includeDatabases");
		excludedDatabases=getDatabaseList("excludeDatabases");
	}
	/**
	 * Get each database csv and return a list of database names
	 * 
	 * @param attributeName
	 * @return list of databases names or Empty List if none found
	 */
	private List<String> getDatabaseList(String attributeName) {
		// A blank or missing setting gives an empty list rather than null.
		String includedDatabasesCsv = (String)getAttribute(attributeName);
		if(isStringEmpty(includedDatabasesCsv)){
			return Collections.emptyList();
		}
		return Util.csvToList(includedDatabasesCsv);
	}


	/**
	 * Whitespace-only counts as empty.
	 */
	private boolean isStringEmpty(String string) {
		return string==null || string.trim().length()==0;
	}

	/**
	 * Build the ResourceObject.  Object type can be either Account or Group
	 * 
	 * @param schema
	 * @param results
	 * @param conn
	 * @return ResourceObject
	 */
	private ResourceObject buildObjectInternal(Schema schema,ResultSet results,Connection conn,StringBuffer databaseName) throws ConnectorException, GeneralException {
		// The identity column must be present; getId throws otherwise.
		String id = getId(schema, results);
		String displayAttr = schema.getDisplayAttribute();
		String name = getAttribute(displayAttr, results);
		String type = schema.getObjectType();
		ResourceObject object = new ResourceObject(id, name, type);
		buildObject(schema, results, conn,databaseName, object);
		return object;
	}

	

	/**
	 * Build the resource object and populate it with attributes
	 * @param schema
	 * @param results
	 * @param conn
	 * @param databaseName
	 * @param object
	 * @return rObject
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	private ResourceObject buildObject(Schema schema, ResultSet results, Connection conn,StringBuffer databaseName,  ResourceObject object) throws ConnectorException, GeneralException {
			
		Map<String,Object> ruleState = new HashMap<String,Object>();
		Attributes<String, Object> attrs = attributeBuilder.buildAttributes(schema, results,iiqCustomAttributeList);
		// buildMapRule is preferred; jdbcbuildMapRule is read only when it is empty.
		String buildRule = getStringAttribute("buildMapRule");
		if(Util.isNullOrEmpty(buildRule)){
			buildRule = getStringAttribute("jdbcbuildMapRule");
		}

		// Rule output is added after the builder's attributes, so on equal keys the rule's value
		// wins.
		if(Util.isNotNullOrEmpty(buildRule)){
			Map<String, Object> map = buildMap(results, schema, ruleState,conn);
			attrs.putAll(map);
		}
		
		if (null != object) {
			object.setAttributes(attrs);
		}
	
		try {
			
	    	 // Login, role and group details are added only when the schema defines
	    	 // native_identity.
	    	 if(schema.getAttributeType("native_identity")!=null){
	    		 
		    	 if (_currObjType.equals(ObjectType.ACCOUNT)) {
					String loginName = results.getString("name");
					ArrayList<String> dbUsersList = new ArrayList<String>();
					ArrayList<String> dbGroupList = new ArrayList<String>();
					ArrayList<String> aliasList = new ArrayList<String>();
					object.put("native_identity",results.getString("name"));				
					String lockReason = results.getString("lockreason");
					// Reads the raw "status" value put on the object by setAttributes above, so it
					// must run after that call. It overwrites that value with readable text.
					getLoginUserStatus(object, lockReason);	
					if(schema.getAttributeDefinition("roles")!=null )
						getRoles(loginName, object, conn);
					getDBUsersForLoginUser(loginName, conn, schema, dbUsersList, dbGroupList, aliasList);
					if (_isDatabaseGroups) {
						object.put("database_groups",dbGroupList);
						if(log.isDebugEnabled())
							log.debug("Database Group "+dbGroupList + " is assoicated with user "+loginName);
					}
					if (_isDatabaseUserName) {
						object.put("db_user_name_detail",dbUsersList);
						if(log.isDebugEnabled())
							log.debug("Database users "+dbUsersList + " is assoicated with user "+loginName);
					}
					if(_isAlias)
						object.put("aliases",aliasList);
		    	} else if (_currObjType.equals(ObjectType.GROUP)) {
		    		 String loginRole = results.getString("name");
		    		 object.put("name",loginRole);
					 object.put("native_identity",loginRole);
					 if(schema.getAttributeDefinition("member_roles")!=null) {
						 List<String> memberRolesList=getMemeberRoles(loginRole, conn);
						 if(null!= memberRolesList && !memberRolesList.isEmpty())
							 object.setAttribute("member_roles",memberRolesList);
					 }
					 if (_includeSchema) {
						 
						if (log.isDebugEnabled()) {
							log.debug("Direct Permission is no longer supported");
						}
						
					 }
				} else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {	
					String databaseGroup = results.getString("Group_name");
					String groupName = null;
					// With no database name passed, the group's database comes from _grpDBName.
					if(null == databaseName)
						 groupName = getManagedEntityName(_grpDBName, databaseGroup);
					else
						groupName = getManagedEntityName(databaseName.toString(), databaseGroup);
					// No native_identity is set when the combined name is empty.
					if(Util.isNotNullOrEmpty(groupName)){
							object.put("native_identity",groupName);
							
						 }
					
				}
	    	 } else{
	    		 if(log.isDebugEnabled())
			    	  log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
			    }
	    	 return object;
		} catch (SQLException sqlExp) {

			throw new ConnectorException("Unable to get Login", sqlExp);

		} catch(Exception exp){
			throw new ConnectorException("Generic Exception ", exp);

		}
	}

	/**
	 * To get the list of Aliases for login user
	 * @param loginName
	 * @param conn
	 * @param aliasQuery
	 * @param dbName
	 * @param aliasList
	 * @param aliasCount
	 * @throws ConnectorException 
	 */
	private void getAliases(String loginName, Connection conn, String aliasQuery, String dbName, ArrayList<String> aliasList,int aliasCount) throws ConnectorException { 
		PreparedStatement statement = null;
		ResultSet result = null;
		String dbo = "dbo";
		String aliasTo = "AliasTo";
		String sa = "sa";
		String query = aliasQuery;
		try {
			statement = getStatement(conn, query);
			// The query carries one login-name placeholder per unioned database, and every one is
			// bound to the same login.
			for(int i = 1;i<=aliasCount;i++){
				statement.setString(i, loginName);
			}
			result = executeStatement(statement, true);
			while (result.next()) {					
				// In minimum-permission mode the caller's database name is kept. Otherwise the
				// row's dbname column wins unless it is null.
				if (!getBooleanAttribute("isMinimumPermissionUser"))
					dbName = (result.getString("dbname") == null) ? dbName : result.getString("dbname");
				
				// With no custom list, every alias row is reported as dbo of its database.
				if(Util.isEmpty(_aliasesCustomList))
				{
					String alias = getManagedEntityName(dbName, dbo);
					if (Util.isNotNullOrEmpty(alias))
						aliasList.add(alias);
				}
				else
				{
					if(!Util.isEmpty(_aliasesCustomList))
					{
						// A single "*" reports every alias under its real name, except that an
						// alias to sa is reported as dbo.
						if(_aliasesCustomList.size() == 1 && "*".equals(_aliasesCustomList.get(0)))
						{
							String alias;
							if (result.getString(aliasTo).equals(sa)) {
								alias = getManagedEntityName(dbName, dbo);
							} else {
								alias = getManagedEntityName(dbName, result.getString(aliasTo));
							}
							if (Util.isNotNullOrEmpty(alias))
								aliasList.add(alias);
						}
						else
						{
							String aliasName=result.getString(aliasTo);
							// Matching is a substring test against the list's string form, not an
							// element comparison.
							if(_aliasesCustomList.toString().contains(aliasName))
							{
								String alias = getManagedEntityName(dbName, aliasName);
								if (Util.isNotNullOrEmpty(alias))
									aliasList.add(alias);							
							}
							else if(aliasName.equals(sa))
							{
								if(_aliasesCustomList.toString().contains(dbo))
								{
									String alias = getManagedEntityName(dbName, dbo);
									if (Util.isNotNullOrEmpty(alias))
										aliasList.add(alias);
								}									
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new ConnectorException("Unable to get Aliases"+e);
		} finally{
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
	}

	/**
	 * Get the Status of login from the ResultSet
	 * @param ro
	 * @param lockReason
	 * @throws Exception
	 */
	private void getLoginUserStatus(ResourceObject ro, String lockReason) throws Exception {
		String loginUserStatus = (String) ro.getAttribute("status");
		if(log.isDebugEnabled())
			log.debug("Status found is "+loginUserStatus);
		if (!Util.isNullOrEmpty(loginUserStatus)) {
			// The status has to be a decimal integer, or parsing throws.
			int stat = Integer.parseInt(loginUserStatus);
			if (stat != 0) {
				// Each set bit of the status is looked up by its position in mapSybaseStatusType,
				// lowest bit first. Status "5" is binary 101, so the names for bits 0 and 2 are
				// joined with commas. Bits with no entry are skipped.
				String numInBin = Integer.toBinaryString(Integer.parseInt(loginUserStatus));
				StringBuffer buff = new StringBuffer();
				buff.append(numInBin);
				buff.reverse();
				String finalString = "";
				String val = null;
				for (int i = 0; i < buff.length(); i++) {
					if (buff.charAt(i) == '1') {
						val = mapSybaseStatusType.get(i);
						if (val != null)
							finalString = finalString + val + ",";
					}
				}
				if (!Util.isEmpty(finalString))
					finalString = finalString.substring(0, finalString.length() - 1);
				// No lock reason means the account is reported as not locked. Any lock reason
				// marks it IIQLocked when the code is 2 and IIQDisabled otherwise.
				if (Util.isNullOrEmpty(lockReason)) {
					finalString = finalString + ",Account has not been locked.";
				} else {
					int lock = Integer.parseInt(lockReason);
					val = mapSybaseLockType.get(lock);
					if(Util.isNotNullOrEmpty(val))
					{
						if (Util.isEmpty(finalString)) {
							finalString = val;
						} else {
							finalString = finalString + "," + val;
						}
					}
					// This runs whether or not the lock code has a name in mapSybaseLockType.
					if (lock == 2) {
						ro.setAttribute("IIQLocked",true);
					} else {
						ro.setAttribute("IIQDisabled",true);	
					}
				}
				ro.setAttribute("status", finalString);
			} else if (stat == 0) {
				ro.setAttribute("status", "Account is unlocked");
			}
		}
	}
	
	/**
	 * Get all the roles for Login
	 * @param loginName
	 * @param ro
	 * @param connection
	 * @throws ConnectorException
	 */
	private void getRoles(String loginName, ResourceObject ro, Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet result = null;
		List<String> roleNameList=new ArrayList<String> ();
		try {
			statement = getStatement(connection, "select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l,  master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  " + 
					"l.name =?");
			statement.setString(1, loginName);
			result = executeStatement(statement, true);
			while (result.next()) {
				roleNameList.add(result.getString("rolename"));
			}
			if(!roleNameList.isEmpty()) 
			{
				ro.setAttribute("roles",roleNameList);
				if (log.isDebugEnabled()) {
					log.debug("Roles found  "+ roleNameList + " for user " + loginName);
				}
			}
			else
			{
				if (log.isDebugEnabled()) {
					log.debug("No roles found for  "+ loginName);
				}
			}
		} catch (Exception e) {
			throw new ConnectorException("Unable to get getRoles", e);
		} finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
	}

	/**
	 * Get all the roles for Login
	 * @param loginName
	 * @return ArrayList
	 * @throws ConnectorException
	 */
	private ArrayList getRoles(String loginName) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet result = null;
		Connection con = null;
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l,");
		sqlBuilder.append(" master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  " );
		sqlBuilder.append("l.name =?");
		String sql = sqlBuilder.toString();
		if(log.isDebugEnabled())
			log.debug("getRoles query " + sql);
		ArrayList<String> roleNameList=new ArrayList<String> ();
		try {
			// Opens its own connection from the account schema, apart from any aggregation
			// connection.
			con = getConnection(getSchema("account"),null);
			statement = getStatement(con, sql);
			statement.setString(1, loginName);
			result = executeStatement(statement, true);
			while (result.next()) {
				roleNameList.add(result.getString("rolename"));
			}
			
		} catch (Exception e) {
			throw new ConnectorException("Unable to get getRoles", e);
		}
		JdbcUtil.closeStatement(statement);
		JdbcUtil.closeResult(result);
		JdbcUtil.closeConnection(con);
		return roleNameList;
	}
	
	/**
	 * Get Identitity 
	 * 
	 * @param schema
	 * @param result
	 * @return String
	 * @throws ConnectorException
	 */
	private String getId(Schema schema, ResultSet result)
			throws ConnectorException {
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);
		// A row without an identity value cannot become a resource object, so it fails the build.
		if (id == null) {
			throw new ConnectorException("Identity attribute [" + idAttrName
					+ "] was not found.");
		}
		return id;
	}

	
	/**
	 * Get the attribute from result set
	 * @param attributeName
	 * @param results
	 * @return String
	 * @throws ConnectorException
	 */
	private String getAttribute(String attributeName, ResultSet results)
			throws ConnectorException {
		String response = null;
		// A null attribute name yields null, not an error.
		if (attributeName != null) {
			// native_identity is not a column. For database groups it combines _grpDBName with
			// Group_name; otherwise it is the "name" column.
			if(attributeName.equals("native_identity")){
				try {
					if(_currObjType.equals(ObjectType.DATABASE_GROUP)){
					
					 String groupName = getManagedEntityName(_grpDBName, results.getString("Group_name"));
					 if(Util.isNotNullOrEmpty(groupName))
						 response = groupName;
					}
					else{
						response = results.getString("name");
					}
				} catch ( SQLException ex) {
					throw new ConnectorException("Unable to get native_identity"
									+ attributeName, ex);
				}
			}
			else{
				try {
					response = results.getString(attributeName);
				} catch ( SQLException ex) {
					throw new ConnectorException(
							"Unable to get display attrbute [ " + attributeName
									+ " ] from result set", ex);
				}
			}

		}
		return response;
	}
	
	/**
	 * Determine SQL Query to be used for  Login user retriving based on the schema
	 * @return String
	 * @throws ConnectorException
	 */
	private String getSQLLoginData()
			throws ConnectorException {
		String response = null;

		if (_currObjType.equals(ObjectType.ACCOUNT)) {
			response = this.getEntitySQL(EntityType.LOGINUSER);
		} else if (_currObjType.equals(ObjectType.GROUP)) {
				response = this.getEntitySQL(EntityType.ROLE);
		} else {
				response = this.getEntitySQL(EntityType.DBGROUP);
		}

		return response;
	
	}
	
	/**
	 * Get Single Database named DB User  
	 * 
	 * @param userName
	 * @param dbName
	 * @param connection
	 * @return String
	 * @throws Exception
	 */
	public String getSingleDatabaseDBUsersForLoginUser(String userName, String dbName, Connection connection) throws Exception {
		PreparedStatement statement = null;
		ResultSet result = null;
		String dbUser = null;
		String query = null;
		String groupName = null;
		try {
			query = getDBUserQuery();
			// This switches the connection's current database, and that stays in effect after the
			// call returns.
			useDatabase(dbName, connection);
			if (log.isDebugEnabled()) {
				log.debug("getDBUsersForLoginUser db is  " + dbName + " query is  " + query);
			}
			statement = getStatement(connection, query);
			statement.setString(1, userName);
			result = executeStatement(statement, true);
			// Only the last row is returned if the login maps to more than one.
			while (result.next()) {
				groupName = result.getString("groupname");
				dbUser = result.getString("username");
			}
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		} catch (SQLException ex) {

			throw new ConnectorException("Unable to get Login", ex);

		} finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
		return dbUser;
	}

	/**
	 * method that return the number of database by considering open database in
	 * sybase, number of aux desc and versioning table.
	 * 
	 * @param conn
	 * @return int
	 * @throws ConnectorException
	 */
	public int getDatabaseCount(Connection conn) throws ConnectorException  {  
		CallableStatement cstmt = null;
		ResultSet result = null;
		StringBuilder sql = new StringBuilder();
		int openDb = 0, auxFree = 0, auxActive = 0, aux = 0,dbCount = 0,verTabCount=0;
		String configVerTab = getStringAttribute("versionTables");
		int noOfDb = _dblist.size();
		// Two calls to sp_monitorconfig supply the open-database limit and the aux scan descriptor
		// totals that bound how many databases are unioned per query.
		try {
			sql.append("sp_monitorconfig 'open'");
			cstmt = conn.prepareCall(sql.toString());
			result = cstmt.executeQuery();
			while (result.next()) {
				String opDb = "";
				if (Util.isNotNullOrEmpty(result.getString("option_name")))
					opDb = result.getString("option_name").toString().trim();
				// Only the "number of open databases" row sets openDb; if no such row comes back,
				// openDb stays 0.
				if (opDb.equalsIgnoreCase("number of open databases")) {
					if (Util.isNotNullOrEmpty(result.getString("config_value"))) {
						openDb = Integer.parseInt(result.getString("config_value").toString().trim());
					}
				}
			}
			sql = new StringBuilder();
			sql.append("sp_monitorconfig 'aux scan descriptors'");
			cstmt = conn.prepareCall(sql.toString());
			result = cstmt.executeQuery();
			while (result.next()) {
				// A null Num_free or Num_active counts as 0.
				auxFree = (result.getString("Num_free") == null) ? 0 : Integer.parseInt(result.getString("Num_free"));
				auxActive = (result.getString("Num_active") == null) ? 0
						: Integer.parseInt(result.getString("Num_active"));
				// If more than one row comes back, only the last row's total is kept.
				aux = auxFree + auxActive;
			}
			// With no versionTables setting the cap is 100. A non-numeric setting throws
			// NumberFormatException.
			verTabCount = Util.isAnyNullOrEmpty( new String[]{configVerTab})?100:Integer.parseInt(configVerTab);
			// Each step only lowers the count. With 50 listed databases, 12 open databases, 256
			// aux descriptors and no versionTables: min(50,12)=12; 256 is not below 3*12+10=46, so
			// it stays 12; 12 is not above 100, so the result is 12. With aux=40 the second step
			// gives (40-10)/3=10.
			dbCount = (noOfDb < openDb) ? noOfDb : openDb;
			// Each database in a union is budgeted three aux scan descriptors, with ten held back.
			// When fewer are free, the count is what (aux-10)/3 allows.
			dbCount = (aux < (3*dbCount+10)) ? ((aux - 10)/3) : dbCount;
			dbCount= (dbCount <= verTabCount) ? dbCount:verTabCount;
			return dbCount;
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} 
	}

	/**
	 * Get All Database Users associated to user 
	 * 
	 * @param userName
	 * @param connection
	 * @param schema
	 * @param dbusersList
	 * @param dbgroupList
	 * @param aliasList
	 * @throws Exception
	 */
	public void getDBUsersForLoginUser(String userName, Connection connection, Schema schema,
			ArrayList<String> dbusersList, ArrayList<String> dbgroupList, ArrayList<String> aliasList) throws Exception {
		PreparedStatement statement = null;
		ResultSet result = null;
		String dbNameQuery = "";
		String dbName = "";
		String groupName = null;
		StringBuffer dbUserQuery = null;
		StringBuffer dbAliasQuery = null;
		boolean remainDB = false;
		int dbCount=_dblist.size(),indexVal=0,dbIter = 0,aliasIter = 0;
		// In minimum-permission mode each database is switched to and queried on its own. Aliases
		// are looked up only in databases where the login has no database user.
		if(getBooleanAttribute("isMinimumPermissionUser"))
		{
			try { 
				for (String dbNames : _dblist) {
    				        useDatabase(dbNames, connection);
    				        statement = getStatement(connection, this.getEntitySQL(EntityType.DBUSER));
    				        statement.setString(1, userName);
    				        result = executeStatement(statement, true);
    				        if (result.next()) {
    							groupName = result.getString("groupname");
    							String dbUser = result.getString("username");
    							String dbUserName = getManagedEntityName(dbNames, dbUser);
    							if (Util.isNotNullOrEmpty(dbUserName))
    		    					dbusersList.add(dbUserName);
    							String dbGroupName = getManagedEntityName(dbNames, groupName);
    		    				if (Util.isNotNullOrEmpty(dbGroupName))
    		    					dbgroupList.add(dbGroupName);
    						}
    				        else
    				            getAliases(userName,connection,aliasQuery,dbNames,aliasList,1); 
					JdbcUtil.closeStatement(statement);
					JdbcUtil.closeResult(result);
				}
			} catch (SQLException ex) {
				throw new ConnectorException("Unable to get Login", ex);
			} finally {
				JdbcUtil.closeStatement(statement);
				JdbcUtil.closeResult(result);
			}
		
		}
		else
		{

			try {
				// The chunk size from getDatabaseCount is the divisor below, so it has to be
				// positive.
				int dbChunk = getDatabaseCount(connection);
				// Databases are split into chunks of dbChunk, with a last partial chunk if needed.
				// With 25 databases and dbChunk=10 this gives dbPart=3 and remainder 5.
				int dbPart=dbCount/dbChunk;
				int dbRemAcc=dbCount%dbChunk;
				if(dbRemAcc!=0){
					dbPart++;
					remainDB = true;
				}
				for(int strtDb = 1;strtDb<=dbPart;strtDb++)
				{
					 dbUserQuery = new StringBuffer("");
					 dbAliasQuery = new StringBuffer("");
					 aliasIter=dbChunk;
					 // The last partial chunk ends at (dbPart-1)*dbChunk+remainder and binds only
					 // that many parameters. With 25 databases and chunk 10 it ends at index 25
					 // with aliasIter=5, while the earlier chunks end at 10 and 20.
					 if(strtDb==dbPart && remainDB){
						 dbIter = (strtDb-1)*dbChunk+dbRemAcc;
						 if(dbRemAcc!=0)
							 aliasIter=dbRemAcc;
					 }
					 else{
						 dbIter = strtDb*dbChunk;
					 }
					 // indexVal is never reset, so each chunk resumes where the previous one
					 // stopped: indexes 0-9, 10-19, then 20-24.
					 for(int k= indexVal;k<dbIter;k++)
					 {
							dbName = _dblist.get(k);						
							if (dbUserQuery.length() == 0) {
								// <db-name-tab> takes the bare name so the fragment can qualify
								// tables. <db-name> takes a quoted literal so each row reports its
								// database in the dbname column.
								dbUserQuery.append(this.getEntitySQL(EntityType.UNIONLOGINUSER).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
			
							else {
								dbUserQuery.append(" union ").append(this.getEntitySQL(EntityType.UNIONLOGINUSER).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
							
							if (dbAliasQuery.length() == 0) {
								dbAliasQuery.append(this.getEntitySQL(EntityType.UNIONALIAS).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
			
							else {
								dbAliasQuery.append(" union ").append(this.getEntitySQL(EntityType.UNIONALIAS).replace("<db-name-tab>", dbName).replace("<db-name>", "'"+dbName+"'"));
							}
							indexVal++;
					 }
				        
				        statement = getStatement(connection,dbUserQuery.toString());
				        // Each unioned fragment carries one login-name placeholder, so the bind
				        // count equals the number of databases in this chunk. The alias union
				        // below is bound with the same count.
				        for(int m = 1;m<=aliasIter;m++){
				        	statement.setString(m, userName);
				        }
				        result = executeStatement(statement, true);
					while (result.next()) {
						groupName = result.getString("groupname");
						String dbUser = result.getString("username");
						dbNameQuery = result.getString("dbname");
						String dbUserName = getManagedEntityName(dbNameQuery, dbUser);
						if (Util.isNotNullOrEmpty(dbUserName))
	    					dbusersList.add(dbUserName);
						String dbGroupName = getManagedEntityName(dbNameQuery, groupName);
	    				if (Util.isNotNullOrEmpty(dbGroupName))
	    					dbgroupList.add(dbGroupName);
					}
			
					  // dbNameQuery is the last dbname read by this or an earlier chunk, or empty.
					  // getAliases uses it only when a row's own dbname is null.
					  getAliases(userName,connection,dbAliasQuery.toString(),dbNameQuery,aliasList,aliasIter);
					
					  JdbcUtil.closeStatement(statement);
					  JdbcUtil.closeResult(result);
				  }
				} catch (SQLException ex) {
					
					throw new ConnectorException("Unable to get Login", ex);
					
				} finally {
					JdbcUtil.closeStatement(statement);
					JdbcUtil.closeResult(result);
				}
			
			}
	}
}
