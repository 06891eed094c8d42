package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

public class SybaseDirectConnector extends JDBCConnector {
	
	private static EntityType _type = EntityType.UNKNOWN;
	
	private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
	
	enum ObjectType {
		
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
	};
	
	private boolean _isDbUserNameDetail_active = false;
	
	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS
	};
	
	enum DB_GROUP_OP {
		UNKNOWN, ADD, SET, REMOVE
	};
	
	protected ArrayList<String> _dblist;


	
	/**
	 * This method appends to databaseName the database name found within the
	 * native identity, if there is one, and sets the entity type.
	 * 
	 * @param  nativeIdentity The native identity of the entity to get.
	 * @param databaseName the buffer that receives the database name.
	 * @param objectType the type of the object
	 * @return the manage system name
	 * @throws ConnectorException 
	 */
	private String getManagedSystemName(String nativeIdentity,
			StringBuffer databaseName, ObjectType objectType)
			throws ConnectorException {

		// Only the first dot splits the identity, so "sales.jdoe" gives database "sales" and
		// identity "jdoe", while a value with no dot is taken whole.
		int delmiterIndex = nativeIdentity.indexOf(".");
		String identity = nativeIdentity;
		String dbName = null;

		// The result is passed back through the static _type field, which callers read right after
		// this call. Unless one of the branches below sets it, it stays UNKNOWN.
		_type = EntityType.UNKNOWN;

		if (delmiterIndex != -1) {
			identity = nativeIdentity.substring(delmiterIndex + 1).trim();
			dbName = nativeIdentity.substring(0, delmiterIndex).trim();

			if (!Util.isNullOrEmpty(dbName)) {
				// The entity type here comes from checkUserType for the named database. The
				// database name is appended to the caller's buffer no matter which type comes
				// back.
				_type = checkUserType(dbName, objectType);
				databaseName.append(dbName);
			} else if (objectType.equals(ObjectType.ACCOUNT)) {
				_type = SybaseDirectConnector.EntityType.LOGINUSER;
			}
		} else {
			if (objectType.equals(ObjectType.ACCOUNT)) {
				_type = SybaseDirectConnector.EntityType.LOGINUSER;
			}
		}

		// A login user keeps the full native identity, dots included. For ".jdoe" the method
		// returns ".jdoe", not "jdoe".
		if (_type.equals(EntityType.LOGINUSER)) {
			identity = nativeIdentity;
		}
		return identity;
	}
	
	

	
	/**
	 * This method loops through all the provisioning requests and puts them in the
	 * different provisioning maps
	 * @param objectReq a provisioning plan
	 * @param isAdd a value indicating if this is a provision all or only modify operation.
	 * @param schema the schema object
	 * @throws ConnectorException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setUserAttributes(ProvisioningPlan.AbstractRequest objectReq,
			boolean isAdd, Schema schema) throws ConnectorException {
		String identity = null;
		Connection connection = null;
		DB_GROUP_OP dbOp = DB_GROUP_OP.UNKNOWN;
		StringBuffer databaseName = new StringBuffer();
		MultiMap multimap_attrReq =new MultiValueMap();
		try {

			String nativeIdentity = objectReq.getNativeIdentity();
			if (log.isDebugEnabled()) {
				log.debug("setUserAttributes nativeIdentity received "
						+ nativeIdentity);
			}

			List directAddDbUserList = new ArrayList();
			List<String> addDbUserList = new ArrayList<String>();
			List directSetDbUserList = new ArrayList();
			List<String> setDbUserList = new ArrayList<String>();
			List directRemoveDbUserList = new ArrayList();
			List<String> removeDbUserList = new ArrayList<String>();

			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_roles = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleSetList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hMap_dbuser = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>>();

			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_dbGroupsAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_dbGroupsRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();

			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_aliasAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_aliasSetList= new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_aliasRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			// The database list must be loaded before modifyLoginUser runs, because isDbNameValid
			// checks the default database against it.
			connection = getConnection(schema, null);
			populateDBList(connection);
			identity = getManagedSystemName(nativeIdentity, databaseName,
					ObjectType.ACCOUNT);
			if (log.isDebugEnabled()) {
				log.debug("usertype is <" + _type + ">");
			}

			// Only an ACCOUNT identity can reach a non-UNKNOWN type here, so an identity that
			// resolves to nothing stops before any SQL runs.
			if (_type.equals(EntityType.UNKNOWN)) {
				throw new ConnectorException("User not received properly");
			}

			String objAttrName = null;
			Object objAttrValue = null;
			ProvisioningPlan.AttributeRequest provElements = null;
			ProvisioningPlan.AttributeRequest addDBUserReq = null;
			ProvisioningPlan.AttributeRequest setDBUserReq = null;
			ProvisioningPlan.AttributeRequest removeDBUserReq = null;
			Map<String, Object> attrMap = new HashMap<String, Object>();

			List<ProvisioningPlan.AttributeRequest> provisioning_list = objectReq
					.getAttributeRequests();
			if (provisioning_list != null) {

				// The database map is built from the Add requests before the main loop and is
				// handed unchanged to the create and modify paths.
				multimap_attrReq = scanPlanForRedandancy(provisioning_list,multimap_attrReq);
				ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
						.listIterator();
				while (itrProvList.hasNext()) {

					provElements = itrProvList.next();

					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					ProvisioningPlan.Operation op = provElements.getOp();
					String opName = op.name();

					// Login attributes are read only from Add and Set. When the same attribute is
					// requested more than once, the last request wins in attrMap.
					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equalsIgnoreCase("password")) {
							attrMap.put("password", objAttrValue);
						}
						if (objAttrName.equalsIgnoreCase("groupname")) {
							attrMap.put("groupname", objAttrValue);
							dbOp = DB_GROUP_OP.ADD;
						}
						if (objAttrName.equalsIgnoreCase("default_database")) {
							attrMap.put("default_database", objAttrValue);
						}
						if (objAttrName.equalsIgnoreCase("default_language")) {
							attrMap.put("default_language", objAttrValue);
						}
						if (objAttrName.equalsIgnoreCase("full_name")) {
							attrMap.put("full_name", objAttrValue);
						}
					}

					if (objAttrName.equalsIgnoreCase("roles")) {
						if (opName.equals("Add")) {
							hMap_roleAddList.put(provElements, objAttrValue);
						}
						if (opName.equals("Set")) {
							hMap_roleSetList.put(provElements, objAttrValue);
						}
						if (opName.equals("Remove")) {
							hMap_roleRemoveList.put(provElements, objAttrValue);
						}
					}

					if (objAttrName.equalsIgnoreCase("db_user_name_detail")) {

						if (opName.equals("Add")) {
							// A String value is added to the list. A List value replaces the
							// earlier direct list, so only the last List per operation is kept.
							// The two are merged further down.
							if (objAttrValue instanceof String)
								addDbUserList.add((String) objAttrValue);
							else if (objAttrValue instanceof List)
								directAddDbUserList = (List) objAttrValue;
							addDBUserReq = provElements;
							// Only an Add of db_user_name_detail sets this flag. The flag decides
							// which handler modifyLoginUser calls for roles and groups.
							_isDbUserNameDetail_active = true;
						}
						if (opName.equals("Set")) {
							if (objAttrValue instanceof String)
								setDbUserList.add((String) objAttrValue);
							else if (objAttrValue instanceof List)
								directSetDbUserList = (List) objAttrValue;
							setDBUserReq = provElements;
						}
						if (opName.equals("Remove")) {
							if (objAttrValue instanceof String)
								removeDbUserList.add((String) objAttrValue);
							else if (objAttrValue instanceof List)
								directRemoveDbUserList = (List) objAttrValue;
							removeDBUserReq = provElements;
						}
					}
					if (objAttrName.equalsIgnoreCase("database_groups")) {

						if (opName.equals("Add")) {
							hMap_dbGroupsAddList.put(provElements, objAttrValue);
						}
						// A Remove also writes groupname into attrMap, so it overwrites any
						// groupname set by an earlier Add or Set in the plan.
						if (opName.equals("Remove")) {
							dbOp = DB_GROUP_OP.REMOVE;
							attrMap.put("groupname", objAttrValue);
							hMap_dbGroupsRemoveList.put(provElements,
									objAttrValue);

						}
					}
					if (objAttrName.equalsIgnoreCase("aliases")) {

						if (opName.equals("Add")) {
							hMap_aliasAddList.put(provElements, objAttrValue);
						}
						if (opName.equals("Set")) {
							hMap_aliasSetList.put(provElements, objAttrValue);
						}
						if (opName.equals("Remove")) {
							hMap_aliasRemoveList.put(provElements, objAttrValue);
						}
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No attribure request received for "
							+ nativeIdentity);
				}
			}

			boolean isEntityPresent = false;
			if (_type.equals(EntityType.LOGINUSER)) {

				if (!hMap_roleAddList.isEmpty()) {
					hMap_roles.put("Add", hMap_roleAddList);
				}
				if (!hMap_roleRemoveList.isEmpty()) {
					hMap_roles.put("Remove", hMap_roleRemoveList);
				}
				if (!hMap_roleSetList.isEmpty()) {
					hMap_roles.put("Set", hMap_roleSetList);
				}
				if (!hMap_aliasAddList.isEmpty()) {
					hMap_aliases.put("Add", hMap_aliasAddList);
				}
				if (!hMap_aliasRemoveList.isEmpty()) {
					hMap_aliases.put("Remove", hMap_aliasRemoveList);
				}
				if (!hMap_aliasSetList.isEmpty()) {
					hMap_aliases.put("Set", hMap_aliasSetList);
				}
				// When either list has entries, both keys are stored, so consumers always see
				// "Add" and "Remove" together, even if one of them is empty.
				if (!hMap_dbGroupsAddList.isEmpty()
						|| !hMap_dbGroupsRemoveList.isEmpty()) {
					hMap_dbGroups.put("Add", hMap_dbGroupsAddList);
					hMap_dbGroups.put("Remove", hMap_dbGroupsRemoveList);
				}
				// Merging UI/Rule inputed list values into one
				if (!directAddDbUserList.isEmpty()) {
					int addDBSize = directAddDbUserList.size();
					for (int i = 0; i < addDBSize; i++) {
						// Each element is cast to String. A non-String element throws, and the
						// catch below wraps it in a ConnectorException.
						addDbUserList.add((String) directAddDbUserList.get(i));
					}
				}
				HashMap<ProvisioningPlan.AttributeRequest, List<String>> tempAdd = new HashMap<ProvisioningPlan.AttributeRequest, List<String>>();
				// The key is the last matching request, or null when the plan had none for this
				// operation. All three keys ("Add", "Remove", "Set") are always present in
				// hMap_dbuser.
				tempAdd.put(addDBUserReq, addDbUserList);
				hMap_dbuser.put("Add", tempAdd);

				if (!directRemoveDbUserList.isEmpty()) {
					int removeDBSize = directRemoveDbUserList.size();
					for (int i = 0; i < removeDBSize; i++) {
						removeDbUserList.add((String) directRemoveDbUserList
								.get(i));
					}
				}
				HashMap<ProvisioningPlan.AttributeRequest, List<String>> tempRemove = new HashMap<ProvisioningPlan.AttributeRequest, List<String>>();
				tempRemove.put(removeDBUserReq, removeDbUserList);
				hMap_dbuser.put("Remove", tempRemove);

				if (!directSetDbUserList.isEmpty()) {
					int setDBSize = directSetDbUserList.size();
					for (int i = 0; i < setDBSize; i++) {
						setDbUserList.add((String) directSetDbUserList.get(i));
					}
				}
				HashMap<ProvisioningPlan.AttributeRequest, List<String>> tempSet = new HashMap<ProvisioningPlan.AttributeRequest, List<String>>();
				tempSet.put(setDBUserReq, setDbUserList);
				hMap_dbuser.put("Set", tempSet);

				// Login users are looked up in the master database.
				isEntityPresent = checkForExistence(EntityType.LOGINUSER,
						"master", identity, connection);
			} else {
				// Any type other than LOGINUSER ends here, so only login-level provisioning is
				// handled.
				throw new ConnectorException(
						"Database User provisioning is not supported ");
			}

			if (isAdd) {
				if (isEntityPresent) {
					throw new ConnectorException("Login user " + identity
							+ " already exist on Sybase server ");
				}
				createLoginUser(attrMap, identity, connection, hMap_roles,
						hMap_dbuser, hMap_dbGroups, hMap_aliases,multimap_attrReq,isAdd);

			} else {
				if (!isEntityPresent) {
					throw new ConnectorException("Login user " + identity
							+ " does not exist on Sybase server ");
				}
				modifyLoginUser(attrMap, identity, connection, hMap_roles,
						hMap_dbuser, hMap_dbGroups, hMap_aliases, schema,multimap_attrReq,isAdd);
			}
		} catch (Exception e) {
			// Every failure reaches the caller as a new ConnectorException. This includes the
			// ConnectorExceptions thrown above, which get wrapped again.
			throw new ConnectorException(e);
		} finally {
			// All statements opened by the create and modify paths share this connection, so they
			// must finish before this method returns.
			JdbcUtil.closeConnection(connection);
		}
	}
	
	/**
	 * This method scan the provisioning plan and identifies if users needs to be 
	 * in more than one db. 
	 * 
	 * @param attributeRequests an array of information about the provisioning plan. 
	 * @param userGroupNameMap a map to track the number of user database information 
	 * @return the populated userGroupNameMap
	 * @throws SchemaNotDefinedException 
	 * @throws ObjectNotFoundException 
	 * @throws ConnectionFailedException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public MultiMap scanPlanForRedandancy(List<ProvisioningPlan.AttributeRequest> attributeRequests, MultiMap userGroupNameMap) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException{

		if (log.isDebugEnabled()) {
			log.debug("scanPlanForRedandancy---------");
		}

		ProvisioningPlan.AttributeRequest provElements = new ProvisioningPlan.AttributeRequest();
		Object object = null;
		String dBUserNativeIdentity = null;
		List<String> dBUserNativeIdentityList = null;

		if(!Util.isEmpty(attributeRequests)) {
			ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = attributeRequests.listIterator();
			while (itrProvList.hasNext()) {
				provElements = itrProvList.next();

				String objAttrName = provElements.getName();
				ProvisioningPlan.Operation op = provElements.getOp();
				String opName = op.name();
				// Only Add requests are scanned. The attribute names are compared
				// case-sensitively, unlike the equalsIgnoreCase checks in setUserAttributes.
				if(opName.equals("Add")) {

					if(objAttrName.equals("database_groups") || objAttrName.equals("aliases")){
						object = provElements.getValue();
						if(object instanceof String){
							dBUserNativeIdentity = (String) object;
							// Each value must have the form database.name. A value without a dot
							// makes substring(0, -1) throw.
							int delmiterIndex = dBUserNativeIdentity.indexOf(".");
							String dbName = dBUserNativeIdentity.substring(0,delmiterIndex).trim();

							// The map is keyed by database name. "sales.grp1" and "sales.grp2" are
							// both collected under "sales", with the full value kept.
							userGroupNameMap.put(dbName, dBUserNativeIdentity);
						}else if(object instanceof List){
							dBUserNativeIdentityList = (List<String>) object;
							Iterator listIter = dBUserNativeIdentityList.iterator();
							while (listIter.hasNext()) {
								dBUserNativeIdentity = (String) listIter.next();
								int delmiterIndex = dBUserNativeIdentity.indexOf(".");
								String dbName = dBUserNativeIdentity.substring(0,delmiterIndex).trim();

								userGroupNameMap.put(dbName, dBUserNativeIdentity);
							}
						}
					}

				}
			}
		}
		// The map passed in is filled in place and also returned.
		return userGroupNameMap;
	}
	
	/**
	 * This method does a basic update to the database user/group/role.
	 * @param grpName the database group to add the user to 
	 * @param nativeIdentity the account native id
	 * @param dbName the database name
	 * @param connection the connection object 
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	public void modifyDBUser(String grpName, String nativeIdentity,
			String dbName, Connection connection, DB_GROUP_OP oper)
			throws ConnectorException, GeneralException {
		CallableStatement cstmt = null;
		if (log.isDebugEnabled()) {
			log.debug("Entering modifyDBUser " + dbName);
		}
		// A null group name skips all work, including the existence check.
		if (grpName != null) {
			try {

				// Only ADD and SET go on to sp_changegroup. Every other operation is refused.
				if ((oper == DB_GROUP_OP.ADD) || (oper == DB_GROUP_OP.SET)) {
					// This check runs useDatabase first, so the connection's current database is
					// dbName when sp_changegroup is called.
					boolean found = checkForExistence(EntityType.DBGROUP,
							dbName, grpName, connection);
					if (!found) {
						if (log.isDebugEnabled()) {
							log.debug("DB Group " + grpName
									+ " not found on database " + dbName);
						}
						throw new ConnectorException("DB Group " + grpName
								+ " not found on database " + dbName);
					}
				} else {
					throw new ConnectorException(
							"Remove database group operation not supported for database user");
				}

				StringBuffer changeGroupString = new StringBuffer();
				// sp_changegroup takes the group name first and the user name second.
				changeGroupString.append("sp_changegroup ?, ?");

				String sql = changeGroupString.toString();

				if (log.isDebugEnabled()) {
					log.debug("The SQL statement for modifyDBUser method is "
							+ sql);
				}

				cstmt = connection.prepareCall(sql);

				int count = 1;

				if (null != grpName) {
					cstmt.setString(count, grpName);
				}

				if (null != nativeIdentity) {
					count++;
					cstmt.setString(count, nativeIdentity);
				}
				cstmt.executeUpdate();
			} catch (ConnectorException e) {
				// ConnectorExceptions pass through as they are, and anything else is wrapped.
				throw e;
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JdbcUtil.closeStatement(cstmt);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Nothing needs to be changed on database");
			}
		}
	}
	
	/**
	 * This method checks whether the given entity exists
	 * @param type the object type
	 * @param dbName the database
	 * @param loginName the account id
	 * @param connection the connection object
	 * @return true if found
	 * @throws ConnectorException
	 */
	 private boolean checkForExistence(EntityType type,String dbName, String loginName,
	 Connection connection) throws ConnectorException {
	 PreparedStatement statement = null;
	 ResultSet result = null;
	 String query = null;
	 boolean found = false;
	 StringBuffer str = new StringBuffer();
	 try {
		if (type == EntityType.LOGINUSER) {
		 query = getEntitySQL(EntityType.SINGLELOGINUSER);
		}else if (type == EntityType.DBUSER) {
		 // This switches the current database of the shared connection. Later statements on the
		 // same connection run in dbName.
		 useDatabase(dbName, connection);
			// The condition gid<>uid leaves out group rows, so only real database users match.
			str.append("select user_name(uid) as username  from sysusers where gid<>uid and user_name(uid) =?");
			query = str.toString();
	 }else if (type == EntityType.ROLE) {
		 query = getEntitySQL(EntityType.SINGLEROLE);
	 }else if (type == EntityType.DBGROUP) {
		 useDatabase(dbName, connection);
		 // The condition uid=gid matches only group rows in sysusers.
		 str.append("select * from sysusers where uid=gid and name=?");
		 query = str.toString();
		}
	  if (log.isDebugEnabled()) {
			log.debug("checkForExistence for entity " + type + " query is  "
					+ query);
	  }
	  statement = getStatement(connection, query);
	 if (null != loginName) {
		statement.setString(1, loginName);
	 }
	 result = executeStatement(statement, true);
	 // One matching row is enough to count as found.
	 if (result.next()) {
		found = true;
	 }
	 return found;
	 }catch (Exception e) {
			throw new ConnectorException(e);
	 }	
	}
	 
	 private boolean isDbNameValid(String databaseName)
	{
		 boolean found = false;
	  // This returns false when the list is null or empty. The match is exact and case-sensitive.
	  if (_dblist != null && !_dblist.isEmpty()) {
	  found = _dblist.contains(databaseName);
	 }
	 return found;
	}
	 
	/**
	 * This method modifys the login user. update password. change default db,
	 * default language, full name
	 * 
	 * @param loginUserMap a map of the login attributes to change. 
	 * @param nativeIdentity a string of the account id
	 * @param connection the connecton object
	 * @param hroleMap a map of role changes to the account  
	 * @param hdbUsersList a map of database user changes to the account 
	 * @param hMap_dbGroups a map of the group changes to the account 
	 * @param hMap_aliases a map of alias changes to the account 
	 * @param schema the schema object.
	 * @param multimap_attrReq a map of the databases the account will belong to. 
	 * @param isAdd this is a provisioning plan all or only to modify
	 * @throws ConnectorException
	 */
	public void modifyLoginUser(Map<String, Object> loginUserMap,
			String nativeIdentity, Connection connection,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,List<String>>> hdbUsersList,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest,Object>> hMap_aliases, Schema schema, MultiMap multimap_attrReq,boolean isAdd)
			throws ConnectorException {
		String query = null;
		String errorlist = "";

		try {

			// Each change below runs as soon as it is validated. If a later check fails, the
			// changes already made stay applied, even though the method then throws.
			String dbName = (String) loginUserMap.get("default_database");
			StringBuffer str = new StringBuffer();
			boolean found = false;

			if (null != dbName) {
				found = isDbNameValid(dbName);
				if (found) {
					CallableStatement cstmt = null;
					// The login name is passed first, then the option name, then the new value.
					str.append("sp_modifylogin ?, defdb, ?");

					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is " + query);
					}

					cstmt = connection.prepareCall(query);

					int count = 1;

					cstmt.setString(count, nativeIdentity);

					if (null != dbName) {
						count++;
						cstmt.setString(count, dbName);
					}
					cstmt.execute();
					cstmt.close();
				} else {
					errorlist = errorlist + "Default DB " + dbName
							+ " not found ";
				}
			}
			String defLanguage = (String) loginUserMap
					.get("default_language");
			// A language equal to "us_english" is never sent to the server.
			if (defLanguage != null
					&& ((defLanguage.equals("us_english")) == false)) {
				found = checkifLangExist(defLanguage, connection);
				if (found) {
					CallableStatement cstmt = null;
					str = null;
					str = new StringBuffer();
					str.append("sp_modifylogin ?, deflanguage, ?");

					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is " + query);
					}

					cstmt = connection.prepareCall(query);

					int count = 1;

					cstmt.setString(count, nativeIdentity);

					if (null != defLanguage) {
						count++;
						cstmt.setString(count, defLanguage);
					}

					cstmt.execute();
					cstmt.close();
				} else {
					errorlist = errorlist + "Default Language " + defLanguage
							+ " not found ";
				}
			}
			String fullname = (String) loginUserMap.get("full_name");
			if (null != fullname) {
				CallableStatement cstmt = null;
				str = null;
				str = new StringBuffer();
				str.append("sp_modifylogin ?, fullname, ?");

				query = str.toString();

				if (log.isDebugEnabled()) {
					log.debug("The SQL for modify is " + query);
				}

				cstmt = connection.prepareCall(query);

				int count = 1;

				cstmt.setString(count, nativeIdentity);

				if (null != fullname) {
					count++;
					cstmt.setString(count, fullname);

				}
				cstmt.execute();
				cstmt.close();

			}
			String chgPasswd = (String) loginUserMap.get("password");
			if (chgPasswd != null) {
				String adminPassword = getEncryptedSchemaConfig(schema,
						"password");
				// The minimum length is looked up for this login on the server before the password
				// is changed.
				int pwdlen = minPasswdlength(nativeIdentity, connection);
				if (chgPasswd.length() < pwdlen) {
					errorlist = errorlist
							+ "Password length is less then the minimum "
							+ pwdlen + " ";
				} else {
					CallableStatement cstmt = null;
					str = null;
					str = new StringBuffer();
					// sp_password takes the caller's password, then the new password, then the
					// login name. The caller's password is the schema's password setting.
					str.append("sp_password ?,?,?");

					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is " + query);
					}

					cstmt = connection.prepareCall(query);

					int count = 1;
					cstmt.setString(count, adminPassword);
					if (null != chgPasswd) {
						count++;
						cstmt.setString(count, chgPasswd);
					}
					if (null != nativeIdentity) {
						count++;
						cstmt.setString(count, nativeIdentity);
					}
					cstmt.execute();
					cstmt.close();
				}
			}

			// Roles and groups are touched only when every login attribute change above succeeded.
			// Otherwise all collected messages are thrown together.
			if (errorlist != null && errorlist.length() > 0) {
				if (log.isErrorEnabled()) {
					log.error("errorlist " + errorlist);
				}
				throw new ConnectorException(errorlist);
			}else{
				// hMap_dbGroups is always non-null when called from setUserAttributes, so in
				// practice the choice rests on the db_user_name_detail flag.
				if( !_isDbUserNameDetail_active && hMap_dbGroups !=null){
					handleDbUserGroup(loginUserMap, nativeIdentity,hroleMap,
							hMap_dbGroups, hMap_aliases, connection,multimap_attrReq,isAdd);
				}else{
					handleRolesAndDBUserList(loginUserMap, nativeIdentity,hroleMap,
							hdbUsersList,hMap_dbGroups, hMap_aliases, connection,multimap_attrReq,isAdd);
				}
			}

			
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}
}
