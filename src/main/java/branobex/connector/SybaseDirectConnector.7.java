package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.JdbcUtil;
import branobex.tools.Message;
import branobex.tools.Util;

public class SybaseDirectConnector extends JDBCConnector{


	
	/**
	 * To get the list of Status which need to be shown in sybase status account.
	 */
	
	public HashMap<Integer,String> mapSybaseStatusType;
	
	/**
	 * To get the different type of lock status that needs to be shown in sybase account.
	 */
	public HashMap<Integer,String> mapSybaseLockType;
			

	public  List<String> _aliasesCustomList = null;
	
	enum EntityType {UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE,ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS,UNIONLOGINUSER,UNIONALIAS}


	/**
	 * Enum for database group operations
	 */
	enum DB_GROUP_OP {UNKNOWN, ADD,SET,REMOVE}
	/**
	 * Enum for flags used for loginuser, databaseuser or GROUP
	 */
	enum ObjectType {UNKNOWN,ACCOUNT,GROUP,DATABASE_GROUP,ALIAS}
	

	/**
	 * Static, so one value is shared by every instance of this connector. removeDbUserFromList
	 * branches on it.
	 */
	private static EntityType _type = EntityType.UNKNOWN;

	/**
	 * Logging variable.
	 */
	private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
	
	/**
	 * List of included databases. Used for database scope.
	 */
	private List<String> includedDatabases;

	/**
	 * List of excluded databases. Used for database scope.
	 */
	private List<String> excludedDatabases;
	
	protected JDBCObjectIterator iterator =null;
	
	protected ArrayList<String> _dblist;
	
    public HashMap<String, String> listOfHashMap;
   
    /**
     * Static, so the same value is shared by all instances.
     */
    private static String aliasQuery = null;
    
    private boolean _isOfflineDBPresent = false;
    
    
    
    
	
	/**
	 * Get query to get aliases for the login name.
	 *
	 * @return query for getting aliases
	 */

	private String getAliasQuery(){

		String query = null;
		// sysalternates is not qualified, so it is read in whichever database the connection is
		// currently using, while the login lookup always goes to master. With no custom alias
		// list, only aliases to 'sa' are returned.
		if(Util.isEmpty(_aliasesCustomList))
			query = "select suser_name(suid) Uname, suser_name(altsuid) AliasTo from sysalternates where suid=(select suid from master..syslogins where name = ?) and suser_name(altsuid) = 'sa'";
		else
			query = "select suser_name(suid) Uname, suser_name(altsuid) AliasTo from sysalternates where suid=(select suid from master..syslogins where name=?)";

		if(log.isDebugEnabled()) {
			log.debug("getAliases query=>" + query);
		}
		return query;
	}








	/**
	 * Get the managed entity name for the database name and entity name
	 *
	 * @param databaseName -
	 * @param entityName -
	 */
	private String getManagedEntityName(String databaseName, String entityName) {

		String managedEntityName = null;
		// Returns null unless both parts are non-empty. For example, "pubs2" and "dbo" give
		// "pubs2.dbo". Callers skip null names.
		if(!Util.isNullOrEmpty(databaseName) && !Util.isNullOrEmpty(entityName)) {
			managedEntityName = databaseName + "." + entityName;
		}
		return managedEntityName;
	}






	/**
	 * get sp_displayroles role server role name
	 *
	 * @param serverRoleName 			   - 	Role Name
	 * @param con 	                       -    Connection
	 */
	private List<String> getMemeberRoles(String serverRoleName,Connection con) throws ConnectorException{

		List<String> memberRoleList = new ArrayList<String>();
		CallableStatement cstmt = null;
		ResultSet result = null;
		try {
			// Returns the roles granted to the given role, read from the "Role Name" column.
			cstmt =  con.prepareCall("sp_displayroles ?");
			cstmt.setString(1, serverRoleName);
			result = cstmt.executeQuery();
			while(result.next()) {
				String role = result.getString("Role Name");
				memberRoleList.add(role);
			}
		} catch(Exception e) {
			throw new ConnectorException("Unable to get getDirectPermission", e);
		} finally {
			JdbcUtil.closeStatement(cstmt);
			JdbcUtil.closeResult(result);

		}
		return memberRoleList;
	}
	
	
	/**
	 * Populates the Status Type
	 */
	public void populateStatusTypes(){
		// The status and lock maps remain null until this method runs, so it must be called before
		// either map is read.
		mapSybaseStatusType = new HashMap<Integer,String>();
		mapSybaseStatusType.put(2,"Password has expired") ;
		mapSybaseStatusType.put(3, "User has RepSrv authorization");
		mapSybaseStatusType.put(4, "OMNI:autoconnect mode is enabled.");
		mapSybaseStatusType.put(5, "May use Adaptive Server internal authentication mechanism - syslogins.");
		mapSybaseStatusType.put(6, "May use LDAP external authentication");
		mapSybaseStatusType.put(7, "May use PAM external authentication");

		mapSybaseLockType = new HashMap<Integer,String>();
		mapSybaseLockType.put(0, "Account locked by administrator by manually");
		mapSybaseLockType.put(1, "Account locked due to account inactive");
		mapSybaseLockType.put(2, "Account locked by user due to failed login attempts.");
		mapSybaseLockType.put(3, "Account locked due to the password downgrade period has ended ");

	}
	

	/**
	 * Get query to get the database user for a login
	 *
	 * @return query for getting database users
	 */
	public String getDBUserQuery() throws ConnectorException {
		String	query = getEntitySQL(EntityType.DBUSER);
		return query;
	}	
	
	
	/**
	 * Populate the list of databases that are not offline and not in loading process
	 *
	 * param connection 			-  Connection to the sybase database used in iteration.
	 */
	public void populateDBList(Connection connection)throws ConnectorException{
		PreparedStatement statement = null;
		ResultSet results = null;
		String status = "";
		String status2 = "";
		String message = "";
		boolean dbStatusFlag=true;	
		try {
			// The list is filled only while _dblist is empty, so later calls reuse it as is. It
			// must be non-null, and a caller has to clear it to pick up new or newly online
			// databases.
			if(_dblist.isEmpty())
			{
			useDatabase("master",connection);
			// The masks keep only the bits tested below. For example, a status of 36 gives 36 & 32
			// = 32, so that database is treated as loading and skipped. A status2 of 16 gives 16 &
			// 48 = 16, so that database is treated as offline.
			String dbsql = "Select name,(status & 32) as status,(status2 & 48) as status2 from sysdatabases ";
			statement =  getStatement(connection,dbsql);
			results = executeStatement(statement, true);
			while(results.next()) {
					
					// Reset for every row, so one skipped database does not exclude the rows after
					// it.
					dbStatusFlag=true;
						
					status= results.getString("status");
					
					if(Util.isNotNullOrEmpty(status) && Integer.parseInt(status)>0)
					{
						dbStatusFlag=false;
						// This flag is only ever set here, never cleared, so it stays true once
						// any skipped database has been seen.
						_isOfflineDBPresent = true;
						message=" is load database";
					}
					
					// status2 is read only when status passed. A database failing both checks is
					// therefore logged with the load message, not the offline one.
					if(dbStatusFlag){
					status2= results.getString("status2");
				if(Util.isNotNullOrEmpty(status2) && Integer.parseInt(status2)>0)
					{
						dbStatusFlag=false;
						_isOfflineDBPresent = true;
						message=" is offline";
					}
					}
					
				String db = results.getString("name");
				// A database is kept only if it passes both the scope lists and the two status
				// checks.
				if(isIncludedDatabase(db) && dbStatusFlag) {
											
					_dblist.add(db);

				} else {
					if(log.isDebugEnabled())
						log.debug("populateDBList Ignoring  " + db);
					if(!dbStatusFlag)
					  log.warn(db+message);	
				}
			}
		 }	
		}	catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error("Failed to get populateDBList ");

			// Any failure here, a bad integer in a status column included, comes out as a
			// ConnectorException. Rows added before the failure stay in _dblist, and because it is
			// then non-empty, a later call does not query again.
			throw new ConnectorException("Unable to get populate DB list", ex);
		}
		finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(results);
		}
		if(log.isDebugEnabled())
			log.debug("dblist  " + _dblist);

	}


	/**
	 * @param databaseName The name of the database to check.
	 * @return True if the database is an included or not excluded database.  False otherwise.
	 */
	private boolean isIncludedDatabase(String databaseName) throws ConnectorException
	{
		// A non-empty include list decides alone and the exclude list is then ignored. Both lists
		// must be non-null.
		if (includedDatabases.isEmpty())
			return !isExcludedDatabase(databaseName);
		else
			return includedDatabases.contains(databaseName);
	}
	
	
	/**
	 * @param databaseName The name of the database to check.
	 * @return True if the database is an excluded database.  False otherwise.
	 */
	private boolean isExcludedDatabase(String databaseName) throws ConnectorException
	{
		if (excludedDatabases.isEmpty())
			return false;
		else
			return excludedDatabases.contains(databaseName);
	}
	
	
	
	/** Creates database users, or adds them to database groups, for the
	 * database groups requested for the login user.
	 *
	 * @param loginUserMap 		  -   Login user map (not used).
	 * @param dbUserList 		  -   List got from Plan
	 * @param nativeIdentity 	  -  native identity for the user
	 * @param connection 		  -   Connection
	 * @param attrReq 			  -   AttributeRequest got from plan
	 * @param hMap_dbGroups  	  -   Map of db groups got from plan
	 * @param multimap_attrReq 	  -   MultiMap got from plan
	 * @param isAdd 			  -   isAdd for createDBUser
	 */
	public void createDBUserwithList(Map<String, Object> loginUserMap, List dbUserList, String nativeIdentity, Connection connection,
			ProvisioningPlan.AttributeRequest attrReq, HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups, MultiMap multimap_attrReq,boolean isAdd) throws Exception{




		String dbUserName=null;
		StringBuffer error = new StringBuffer();
		boolean exist=false;
		StringBuffer errorBuffer=new StringBuffer();
		HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddDBGroupMap = null;
		StringBuffer exceptionBuffer=new StringBuffer();
		String groupName=null;
		listOfHashMap=compileDBUserList(dbUserList);
		if(!Util.isEmpty(hMap_dbGroups))
		{			
			// Only the "Add" entry of the map is used, and this relies on that entry being
			// present.
			tempAddDBGroupMap =hMap_dbGroups.get("Add");
			Iterator iter = tempAddDBGroupMap.keySet().iterator();
			String dbGroupName=null;
			Iterator listIter=null;
			List dbGroupList=null;
			Object obj=null;
			ProvisioningPlan.AttributeRequest key=null;
			String aliasName=null;
			while(iter.hasNext()){

				key = (ProvisioningPlan.AttributeRequest)iter.next();
				obj = tempAddDBGroupMap.get(key);
				log.debug(" I ");
				// A value may be a list of "database.group" strings or a single such string. Both
				// branches follow the same rules.
				if (obj instanceof List &&  obj != null)
				{


					dbGroupList = (List) obj;
					listIter=dbGroupList.iterator();
					while(listIter.hasNext()){

						dbGroupName=(String)listIter.next();

						StringBuffer dbNameWithGroups=new StringBuffer();	
						// Entries with no dot are skipped without any error.
						int delmiterIndex=dbGroupName.indexOf(".");
						if(delmiterIndex!=-1){

							if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
							{
								groupName=getManagedSystemName(dbGroupName,dbNameWithGroups,ObjectType.DATABASE_GROUP);
							} 
							dbUserName= listOfHashMap.get(dbNameWithGroups.toString());
							
							
							List entitlementList=(List)multimap_attrReq.get(dbNameWithGroups.toString());
							// More than one entitlement for the same database in one request is
							// recorded as an error on this request, and that database is left
							// unchanged.
							if(Util.size(entitlementList)>1)
							{
								Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[]{dbNameWithGroups.toString(),groupName,entitlementList});
								errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
								setErrorStatus(key, errorBuffer);
							}else{

								// When isAdd is true, a database user that already exists stops
								// the whole call with an exception, so later entries are not
								// handled. Otherwise an existing user only gets the group added.
								if(isAdd)
								{ 
									// With no user name supplied for this database, the login name
									// is used as the database user name.
									if(Util.isNullOrEmpty(dbUserName)){

										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);

										if(exist)
										{
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{nativeIdentity});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer.toString());
										}
										createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);
									}
									if(!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName)){

										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);

										if(!exist)
										{
											createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);

											listOfHashMap.remove(dbNameWithGroups);
										}
										else
										{
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{dbUserName});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer.toString());

										}
									}
								}else{
									if(Util.isNullOrEmpty(dbUserName))
									{
										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);
										if(!exist)
										{
											// If the login is aliased in this database, an error
											// is recorded on the request in place of creating a
											// user.
											aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);

											if(Util.isNotNullOrEmpty(aliasName))
												setErrorStatement(key, dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
											else
												createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);

										}else{

											modifyDBUser(groupName, nativeIdentity, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);

										}

									}else{
										if(!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName))
										{
											exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);

											if(!exist)
											{
												aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);


												if(Util.isNotNullOrEmpty(aliasName))
													setErrorStatement(key, dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
												else{
													createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);
													listOfHashMap.remove(dbNameWithGroups);
												}

											}else{

												modifyDBUser(groupName, dbUserName, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);
											}
										}
									}
								}
							}
						}

					}
				} else if (obj instanceof String &&  obj != null){

					dbGroupName = (String) obj.toString();		
					int delmiterIndex=dbGroupName.indexOf(".");
					StringBuffer dbNameWithGroups=new StringBuffer();	
					if(delmiterIndex!=-1){
						if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
						{
							groupName= getManagedSystemName(dbGroupName,dbNameWithGroups,ObjectType.DATABASE_GROUP);
						} 
						dbUserName= listOfHashMap.get(dbNameWithGroups.toString());
						List entitlementList=(List)multimap_attrReq.get(dbNameWithGroups.toString());
						if(Util.size(entitlementList)>1)
						{
							if(dbUserName!=null)
							{
								Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[]{dbNameWithGroups.toString(),groupName,entitlementList});
								errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
							}
							else
							{
								Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[]{dbNameWithGroups.toString(),groupName,entitlementList});
								errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));

							}

							setErrorStatus(key, errorBuffer);
						}else{
							if(isAdd)
							{ 
								if(Util.isNullOrEmpty(dbUserName)){

									exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);

									if(exist)
									{
										Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{nativeIdentity});
										exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
										throw new ConnectorException(exceptionBuffer.toString());
									}
									createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);									
								}else{

									exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);
									if(exist)
									{
										Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[]{dbUserName});
										exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
										throw new ConnectorException(exceptionBuffer.toString());
									}
									createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);
								}
							}else{

								if(Util.isNullOrEmpty(dbUserName))
								{
									exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),nativeIdentity,connection);
									if(!exist)
									{
										aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);
										if(Util.isNotNullOrEmpty(aliasName))
											setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
										else
											createDBUser(nativeIdentity,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,true);

									}else{
										aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);

										if(Util.isNotNullOrEmpty(aliasName))
											setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
										else
											modifyDBUser(groupName, nativeIdentity, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);

									}

								}else{
									if(!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName))
									{
										exist=checkForExistence(EntityType.DBUSER,dbNameWithGroups.toString(),dbUserName,connection);
										if(!exist)
										{
											aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);
											if(Util.isNotNullOrEmpty(aliasName))
												setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
											else{
												createDBUser(dbUserName,nativeIdentity,dbNameWithGroups.toString(),groupName,connection,false);
												listOfHashMap.remove(dbNameWithGroups);	
											}

										}else{
											aliasName=checkForAlias(dbNameWithGroups.toString(),nativeIdentity,connection);

											if(Util.isNotNullOrEmpty(aliasName))
												setErrorStatement(key, dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
											else
												modifyDBUser(groupName, dbUserName, dbNameWithGroups.toString(), connection, DB_GROUP_OP.ADD);
										}
									}
								}
							}

						}
					}

				}
				// Cleared for each attribute request, so error text from one request is not
				// attached to the next.
				errorBuffer=new StringBuffer();

			}
		}

		if(log.isDebugEnabled())
			log.debug("error string is  " + error);

	}




	/**
	 * Builds a map of database name to database user name from entries
	 * of the form "user.database".
	 *
	 * @param dbUserList
	 */
	public HashMap<String,String> compileDBUserList(List dbUserList){

		// Maps database name to user name. For example, " bob . pubs2" gives key "pubs2" with
		// value "bob". If a database appears twice, the later entry wins. Null entries and entries
		// with no dot are ignored. The list itself must be non-null.
		HashMap<String,String> listOpHashMap=new HashMap<String,String>();
		String identity=null;
		String dbName=null;
		String nativeIdentity=null;
		if(!dbUserList.isEmpty()){

			Iterator iterator=dbUserList.iterator();
			while(iterator.hasNext()){

				nativeIdentity=(String) iterator.next();
				if(nativeIdentity!=null){
					int delmiterIndex=nativeIdentity.indexOf(".");
					if(delmiterIndex!=-1){
						// The split is at the first dot, so "bob.pubs.2" gives user "bob" and
						// database "pubs.2".
						identity=nativeIdentity.substring(0, (delmiterIndex)).trim();
						dbName=nativeIdentity.substring(delmiterIndex+1).trim();
						listOpHashMap.put(dbName,identity);
					}
				}
			}
		}
		return listOpHashMap;
	}


	/**
	 * Deletes the database users in the list for the login user and
	 * records the errors in the result of the attribute request.
	 *
	 * @param dbUserList - 			DB User List
	 * @param connection - 			Sybase Connection
	 * @param attrReq -             Attribute Request  recieved
	 */
	public void removeDbUserFromList(List dbUserList,String nativeIdentity,Connection connection,ProvisioningPlan.AttributeRequest attrReq)throws ConnectorException{

		String listEntry=null;
		String dbUserName=null;
		String dbGroup=null;
		String error ="";
		String sucess="";
		if(!dbUserList.isEmpty()){
			if(log.isDebugEnabled())
				log.debug("dbUserList is "+dbUserList.size());
			Iterator iterator=dbUserList.iterator();
			while(iterator.hasNext()){
				listEntry=(String) iterator.next();
				if(listEntry!=null){
					log.debug("listEntry  is  "  + listEntry );
					StringBuffer dbName=new StringBuffer();


					dbUserName = getManagedSystemName(listEntry,dbName,ObjectType.ACCOUNT);
					// Only DBUSER and UNKNOWN do anything. For any other value of _type the entry
					// is passed over with no error recorded.
					if(_type.equals(EntityType.DBUSER)){
						dbGroup="public";
						String s_dbUser = checkIfDBUserExistForLoginUser(nativeIdentity, dbName.toString(), connection);
						if (s_dbUser != null)
						{	
							log.debug("  s_dbUser is  "  + s_dbUser);
							// A database user is deleted only when its name equals the login name.
							// A differently named user in that database is reported as an error.
							if (s_dbUser.equals(nativeIdentity))
							{
								
								log.debug(" The nativeIdentity for deleteDBUser method is :- "+ nativeIdentity);
								deleteDBUser(nativeIdentity,  dbName.toString(), connection,true);	
								sucess=sucess+" Entry "+listEntry+" deleted ,";
							}
							else
								{
								error = error + " No Database user with name " + nativeIdentity + " exist in " +dbName + ",";
								}
							}
						else
							{
							error = error +" No Database user found for " +dbName+ " for login "+nativeIdentity+" '";
							}
					}else if(_type.equals(EntityType.UNKNOWN)){
						error=error+" Database name "+dbName+ " not valid  cannot add " +listEntry ;
						// Removes the entry from the caller's own list, so the caller sees the
						// list shortened.
						iterator.remove();	
					} 

				}
			}

		}

		if(log.isDebugEnabled())
			log.debug("removeDbUserFromList error string is  " + error);
		if(error!=null && error.length()>0)
		{
			// The last character of the error text is dropped, such as a trailing comma. Entries
			// that were deleted are listed first, yet the whole request is still marked failed.
			error=sucess+"  "+error.substring(0, error.length()-1);
			ProvisioningResult pr = new ProvisioningResult();
			pr.setStatus("failed");
			pr.addError(error);
			attrReq.setResult(pr);
		}	
	}

	
	/**
	 * Return list of Database users mapped to the login user name,
	 * collecting their database groups and aliases as well.
	 *
	 * @param loginName -           Native Identity
	 * @param connection -  		Connection
	 * @param dbgroupList - 		List the database groups are added to
	 * @param aliasList 	-  		List of aliases
	 */ 
	public  ArrayList<String> getDBUsersConnectedtoLoginUser(String loginName,Connection connection,ArrayList<String> dbgroupList,ArrayList<String> aliasList) throws ConnectorException{


		ArrayList<String> dbUserList=new ArrayList<String>();
		PreparedStatement statement = null;
		ResultSet result = null;
		String query = null;
		try {
			
			if(log.isDebugEnabled())
			{
				log.debug("getDBUsers query For Login user "+loginName+" is - " + query);
				log.debug(" Database list is- "+_dblist);
			}
			// populateDBList must have run first. useDatabase changes the current database of the
			// connection, which is left in the last database of the list afterwards.
			for(String dbName:_dblist){
				useDatabase(dbName,connection);
				query = getDBUserQuery();
				statement = getStatement(connection, query);
				statement.setString(1, loginName);
				result = executeStatement(statement, true);
				// Only the first row is read, giving one user name and one group per database.
				if(result.next()){
					if(log.isDebugEnabled())
					  log.debug("Adding to dbUserList  ");
					String dbUserName = getManagedEntityName(dbName, result.getString("username"));
					
					if(Util.isNotNullOrEmpty(dbUserName))
					 dbUserList.add(dbUserName);
					String dbGroupName = getManagedEntityName(dbName, result.getString("groupname"));
					if(Util.isNotNullOrEmpty(dbGroupName))
					dbgroupList.add(dbGroupName);
				}else{
					// Aliases are looked up only in databases where the login has no database
					// user. The static aliasQuery is what gets passed.
					getAliases(loginName, connection, aliasQuery, dbName, aliasList, 1);
					
				}
			} 
		} catch(Exception ex) {
			throw new ConnectorException("getDBUsersConnectedtoLoginUser", ex);
		}
		finally {
			JdbcUtil.closeStatement(statement);
			JdbcUtil.closeResult(result);
		}
		
		
		if(log.isDebugEnabled())
			log.debug("size if list is  " + dbgroupList.size());
		return dbUserList;
	}


	
}
