package branobex.connector;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Connector that reads Oracle E-Business Suite accounts, roles and responsibilities via JDBC. 
 */
public class OracleEBSConnector extends JDBCConnector {

	/** Our log file **/
	private static Log log = LogFactory.getLog(OracleEBSConnector.class);

	public List<String> iiqCustomAttributeList = null; 
	private boolean bCustomMetaDataVisted;
	private String _sysDate;
	private String _lastEntityName ;
	private long	_lastRespId;
	private String _effectiveDate;

	// Default chunk size.
	private int _chunkSize=1000;
	private List<String> _processedRecords;
	private String _filterCondition = null;

	enum ObjectType {
		UNKNOWN, ACCOUNT, RESPONSIBILITY, ROLE
	}
	
	private ObjectType _currObjType = ObjectType.UNKNOWN;
	private Map<String, Object> _ruleState;
	AttributeDefinition _custName;

	AttributeDefinition _rolesDef;
	AttributeDefinition _respDef;

	private   HashMap<String,List<String>>	_connCacheMap;
	private   HashMap<String, List<String>>	_rolesCacheMap;
	private boolean _disableCaching = false;
	private boolean _disableIndirectConnection = false;
	private boolean _aggregateActiveGroups = true;
	private boolean _aggregateActiveAccounts = true;
	/*
	 * When false, accounts are aggregated with the plain account query; when true, with the
	 * configured or generated effective-date query.
	 */
	private boolean _useEffectiveDate = false;
	private boolean _skipFutureAssignedGroups = true;

	/**
	 * This method is used for the account, role and responsibility schemas.
	 * Columns are discovered from 'FND_USER' for account
	 * The query used for discovering is "SELECT * FROM FND_USER"
	 * 
	 * Columns are discovered from 'WF_ROLES' for role
	 * The query used for discovering is "SELECT * FROM WF_ROLES"
	 * 
	 * Columns are discovered from 'FND_RESPONSIBILITY_VL' for responsibility
	 * The query used for discovering is "SELECT * FROM FND_RESPONSIBILITY_VL"
	 */
	@Override
	public Schema discoverSchema(String objectType, Map<String,Object> options) 
	throws ConnectorException {
		
		Schema mockedUpSchema = new Schema(objectType, objectType);
		Connection connection =null;
		Schema discoveredSchema = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		
		try {
			connection = getConnection(mockedUpSchema,options);

			// if the schema is for Account.
			if(objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				statement=getStatement(connection,"SELECT * FROM FND_USER");
				if(log.isDebugEnabled()){
					log.debug("Query to discover the columns for account schema : SELECT * FROM FND_USER");
				}
			}
			// if the schema is for Role.
			else if(objectType.equalsIgnoreCase(ObjectType.ROLE.toString())) {
				statement=getStatement(connection,"SELECT * FROM WF_ROLES");
				if(log.isDebugEnabled()){
					log.debug("Query to discover the columns for Role schema : SELECT * FROM WF_ROLES");
				}
			}
			// if the schema is for Responsibility.
			else {
				statement=getStatement(connection,"SELECT * FROM FND_RESPONSIBILITY_VL");
				if(log.isDebugEnabled()){
					log.debug("Query to discover the columns for Responsibility schema : SELECT * FROM FND_RESPONSIBILITY_VL");
				}
			}

			// Only the column metadata of this result is used.
			result = executeStatement(statement,true);
			List<String> columnNames = getColumnNames(result);

			int columnSize = columnNames.size();

			List<AttributeDefinition> attrDefList =new ArrayList<AttributeDefinition>();

			/*
			 * Getting all the columns and create an AttributeDefinition for each column
			 * and set its names to the column names.
			 */
			for(int i=0 ; i<columnSize ; i++) {
				String columnName= columnNames.get(i);
				// Every discovered column is typed as string, whatever its database type.
				AttributeDefinition attrdef = new AttributeDefinition(columnName, "string");
				attrDefList.add(attrdef);
			}

			// if the schema is for Account, then we will add these attributes to the account schema.
			if(objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				// add ROLES attribute to the schema.
				AttributeDefinition attrDefRole = new AttributeDefinition("ROLES", "string");
				attrDefRole.setManaged(true);
				attrDefRole.setMultiValued(true);
				// setEntitlement(true) is set to make the additional account attribute to be identified as an entitlement.
				attrDefRole.setEntitlement(true);
				// ROLES and RESPONSIBILITIES are not database columns. They are appended after the
				// discovered columns as managed multi-valued entitlements.
				attrDefRole.setSchemaObjectType("ROLES");
				attrDefList.add(attrDefRole);

				// add RESPONSIBILITIES attribute to the schema.
				AttributeDefinition attrDefResponsibility = new AttributeDefinition("RESPONSIBILITIES", "string");
				attrDefResponsibility.setManaged(true);
				attrDefResponsibility.setMultiValued(true);
				// setEntitlement(true) is set to make the additional account attribute to be identified as an entitlement.
				attrDefResponsibility.setEntitlement(true);
				attrDefResponsibility.setSchemaObjectType("RESPONSIBILITIES");
				attrDefList.add(attrDefResponsibility);
				
				discoveredSchema = new Schema("account", "FND_USER", attrDefList);
				discoveredSchema.setIdentityAttribute("USER_NAME");
				discoveredSchema.setDisplayAttribute("USER_NAME");
				discoveredSchema.setNativeObjectType(objectType);
			}
			else if(objectType.equalsIgnoreCase(ObjectType.ROLE.toString())) {

				// add SUBORDINATE_ROLES attribute to the schema.
				AttributeDefinition attrDefSubRole = new AttributeDefinition(
						"SUBORDINATE_ROLES", ObjectType.ROLE.toString());
				attrDefSubRole.setMultiValued(true);
				// setEntitlement(true) is set to make the additional attribute to be identified as an entitlement.
				attrDefSubRole.setEntitlement(true);
				attrDefList.add(attrDefSubRole);
				
				// add SUBORDINATE_RESPONSIBILITIES attribute to the schema.
				AttributeDefinition attrDefResponsibility = new AttributeDefinition(
						"SUBORDINATE_RESPONSIBILITIES", ObjectType.RESPONSIBILITY.toString());
				attrDefResponsibility.setMultiValued(true);
				// setEntitlement(true) is set to make the additional attribute to be identified as an entitlement.
				attrDefResponsibility.setEntitlement(true);
				attrDefList.add(attrDefResponsibility);
				
				discoveredSchema = new Schema(objectType, "WF_ROLES", attrDefList);
				discoveredSchema.setIdentityAttribute("NAME");

				discoveredSchema.setDisplayAttribute("ROLE_NAME");
				discoveredSchema.setNativeObjectType(objectType);
			}

			else
			{
				discoveredSchema = new Schema(objectType, "FND_RESPONSIBILITY_VL", attrDefList);
				discoveredSchema.setIdentityAttribute("RESPONSIBILITY_ID");
				discoveredSchema.setDisplayAttribute("RESPONSIBILITY_NAME");
				discoveredSchema.setNativeObjectType(objectType);
			}
		} catch (Exception e) {
			if(log.isErrorEnabled()){
				log.error("Error while trying to discover the columns. ", e);
			}
			// Only the message is passed on; the full cause is written to the log above.
			throw new ConnectorException("Error while trying to discover the columns. "  + e.getMessage());
		}finally{
			closeResult(result);
			closeStatement(statement);
			closeConnection(connection);
		}
		
		return discoveredSchema;
	}
	
	/**
	 * Builds the account query used when useEffectiveDate is false. It adds the active-account
	 * clause and the application filter, and sorts by USER_NAME.
	 */
	private String getOldAccountSQL(Schema schema, Map<String, Object> ops, boolean isSingle, String nativeidentity) throws ConnectorException {

		StringBuilder getAccountQuery = new StringBuilder();
		String csvList = buildColumnNames(schema,ops, false);
		getAccountQuery.append("select ");
		// Without a column list the query selects *, and none of the derived date or person
		// columns are added.
		if(csvList == null) {
			getAccountQuery.append(" * from ");
		}
		else {
			getAccountQuery.append(csvList);
			// The same dates are selected twice: once with slashes for display, and once as
			// digit-only YYYYMMDD in the _TEMP columns.
			getAccountQuery.append(",to_char(FND_USER.start_date, 'YYYY/MM/DD')").append(" as " + "START_DATE").append(", to_char(FND_USER.end_date, 'YYYY/MM/DD')").append(" as " + "END_DATE");
			getAccountQuery.append(", to_char(FND_USER.start_date, 'YYYYMMDD')").append(" as " +"START_DATE_TEMP").append(", to_char(FND_USER.end_date, 'YYYYMMDD')").append(" as " + "END_DATE_TEMP");
			getAccountQuery.append(", PASSWORD_LIFESPAN_ACCESSES, PASSWORD_LIFESPAN_DAYS, FND_USER.EMAIL_ADDRESS as EMAIL_ADDRESS");
			// EMPLOYEE_NUMBER takes npw_number for a current contingent worker, otherwise
			// employee_number for a current employee. With neither flag set to 'Y', the CASE has
			// no ELSE and yields NULL.
			getAccountQuery.append(",  PER_ALL_PEOPLE_F.full_name").append(" , (CASE when PER_ALL_PEOPLE_F.current_npw_flag='Y' ").append(" then PER_ALL_PEOPLE_F.npw_number when PER_ALL_PEOPLE_F.current_employee_flag ='Y' ").append(" then PER_ALL_PEOPLE_F.employee_number  END) as EMPLOYEE_NUMBER from ");
		}

		getAccountQuery.append(" FND_USER FND_USER");
		// The left outer join keeps FND_USER rows that have no matching person record; their
		// person columns come back NULL.
		getAccountQuery.append(" left outer join").append(" PER_ALL_PEOPLE_F PER_ALL_PEOPLE_F ");
		getAccountQuery.append(" on (FND_USER.employee_id=PER_ALL_PEOPLE_F.person_id and (trunc(sysdate) between ");
		getAccountQuery.append(" trunc(PER_ALL_PEOPLE_F.effective_start_date) and trunc(PER_ALL_PEOPLE_F.effective_end_date)) ")
		.append(" or PER_ALL_PEOPLE_F.effective_end_date IS NULL) ");

		if (_aggregateActiveAccounts) {
			// An account whose end date is today is left out, which matches the check in
			// isAccountEndated.
			getAccountQuery.append(" where (FND_USER.end_date IS NULL OR FND_USER.end_date > TRUNC(SYSDATE)) and (FND_USER.start_date <= TRUNC(SYSDATE))");
		}
		if(_filterCondition != null){
			// Without the active-account clause the filter opens the where clause itself.
			getAccountQuery.append(_aggregateActiveAccounts ? " and " : " where ").append(_filterCondition);
		}

		getAccountQuery.append(" order by ");
		getAccountQuery.append("USER_NAME");

		return getAccountQuery.toString();
	}

	/**
	 * This method is getting called when the Account/Responsibility/Role aggregation task is
	 * been executed.
	 * 
	 * We are passing an object type to this method, which can be 'account', 'responsibility' 'role'
	 * 
	 * This will fetch data using the iterate query built for the specified object type.
	 */
	@Override
	public JDBCObjectIterator iterateObjects(String objectType,
			Filter filter, Map<String,Object> ops)
	throws ConnectorException { 

		Schema schema = getSchema(objectType);
		JDBCObjectIterator iterator = null;
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		String sql = null;
		try {
			_useEffectiveDate = getBooleanAttribute("useEffectiveDate");
			getUserTypeForAggregation(schema);
			initObjectTypeAndChunkSize(schema);

			_ruleState = new HashMap<String, Object>();

			if(_currObjType ==ObjectType.ACCOUNT){

				_custName = schema.getAttributeDefinition("CUSTOMER_NAME");
				_respDef = schema.getAttributeDefinition("RESPONSIBILITIES");
				_rolesDef = schema.getAttributeDefinition("ROLES");

				// Custom attributes are read only once per connector instance. Later aggregations
				// reuse the first list.
				if(!bCustomMetaDataVisted ) {
					getCustomConfigParameter();
					bCustomMetaDataVisted =true;
				}
			}

			String connCache=  getStringAttribute("disableConnectionCache");
			// Only the exact value "Y" disables caching. Once set, _disableCaching and
			// _disableIndirectConnection are never reset on this instance.
			if(null !=  connCache && connCache.equals("Y")){
				_disableCaching = true;
				if(log.isDebugEnabled()){
					log.debug("_disableConnCaching is true ");
				}
			}
			Boolean disableIndirect = getBooleanAttribute(
					"disableIndirectAssignment");
			if (null != disableIndirect && disableIndirect) {
				_disableIndirectConnection = true;					
			}
			checkIsAggregateActive();
			boolean _disableStmtCahce = false;
			String stmtCache =  getStringAttribute("disableStmtCache");
			if(null !=  stmtCache && stmtCache.equals("Y")){
				_disableStmtCahce = true;
				if(log.isDebugEnabled()){
					log.debug("_disableStmtCahce is true ");
				}
			}
			if(_disableStmtCahce){
				connection = getConnection(schema,ops);
			}
			else
			{
				// The jdbcDriverClass and dbURL attributes take precedence over the schema
				// configuration. user and password always come from the schema.
				String driverClass = getStringAttribute("jdbcDriverClass");
				if (driverClass == null)
					driverClass = (String) getRequiredSchemaConfig(schema, "driverClass");

				String url = getStringAttribute("dbURL");
				if (url == null)
					url = (String) getRequiredSchemaConfig(schema, "url");

				String user = (String) getRequiredSchemaConfig(schema, "user");
				String password = getEncryptedSchemaConfig(schema, "password");
				Class.forName(driverClass);
				connection = DriverManager.getConnection(url,user,password);
				/*
					Enable Implicit Caching.
					It avoids a new parse at DB end if the query is similar to a query called previously.
				 */
				OracleConnection ocon = (OracleConnection) connection;
				ocon.setImplicitCachingEnabled(true);
				// The implicit statement cache keeps at most 10 statements for this connection.
				ocon.setStatementCacheSize(10);
			}
			if(log.isInfoEnabled()){
				log.info("Configuration parameters for application: "+getApplication().getName()+" is - Chunk size: "+_chunkSize+", Effective Date "+_effectiveDate+" _disableIndirectConnection: "+_disableIndirectConnection+", aggregateActiveAccounts: "+_aggregateActiveAccounts+", aggregateActiveGroups: "+ _aggregateActiveGroups+", skipFutureAssignedGroups: "+_skipFutureAssignedGroups+", customAttribute: " + iiqCustomAttributeList +", useEffectiveDate "+_useEffectiveDate );
			}

			// The caches are built only for accounts with caching enabled. Otherwise the maps are
			// not rebuilt by this call.
			if(!_disableCaching) {
				// Populating the cache Map only for accounts.
				if(_currObjType ==ObjectType.ACCOUNT){
					// Initializing the cache Maps. 
					_connCacheMap =new HashMap<String,List<String>>();
					_rolesCacheMap =new HashMap<String,List<String>>();
					getAllConnections(connection);
					getAllRoles(connection);
				}

			}
			getSystemDate(connection);

			// Starting values for _lastEntityName (roles) and _lastRespId (responsibilities),
			// which are bound as the first query parameter.
			_lastEntityName ="%";
			_lastRespId = 0;

			String filterString = getStringAttribute("filteringString");
			Filter applFilter = Util.isNotNullOrEmpty(filterString) ? Filter.compile(filterString) : null; 

			if (applFilter != null) {
				// _filterCondition is never cleared when no filter string is configured, so a
				// value set by an earlier call on this instance stays in force.
				_filterCondition = extractFilterCriteria(applFilter);
			}

			if(_currObjType == ObjectType.ACCOUNT) {
				_processedRecords = new ArrayList<String>();
				if(!_useEffectiveDate) {
					sql = getOldAccountSQL(schema,ops, false, null);
				}
				else {
					// When the effective date is used, a configured iterateAccountSQL replaces the
					// generated query. A null or empty value falls back to iterateObjectsSQL.
					sql= Util.otos(getAttribute("iterateAccountSQL"));
					if (Util.isNullOrEmpty(sql)){
						sql = iterateObjectsSQL(schema, ops);
					} else {
						if (log.isInfoEnabled()){
							log.info("Aggregating through query provided as application config parameter ");
						}
					}
				}
				if(log.isInfoEnabled()) {
					log.info("Iterate SQL query is: " +sql);
				}
				// Account rows are streamed forward-only in fetches of _chunkSize rows, and no row
				// limit is set. Role and responsibility queries below are capped at _chunkSize
				// rows by setMaxRows instead.
				statement=connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				statement.setFetchSize(_chunkSize);
			}
			else {
				sql = iterateObjectsSQL(schema, ops);
				statement=getStatement(connection,sql);
				// Set the number of rows . This will set the chunk size to what has been specified.
				statement.setMaxRows(_chunkSize);
				// The first parameter is bound only when there is no filter condition. A filtered
				// role or responsibility query must therefore carry no placeholder.
				if(_filterCondition == null) {
					if (objectType.equals(ObjectType.ROLE.toString())) {
						statement.setString(1, _lastEntityName);
					}else {
						statement.setLong(1, _lastRespId);
					}
				}
			}
			results = executeStatement(statement, true);
			if(_currObjType == ObjectType.ACCOUNT) {
				results.setFetchSize(_chunkSize);
			}
			
			// There is no finally block here. The iterator receives the connection, statement and
			// result set, and they stay open after this method returns.
			iterator = new OracleEBSObjectIterator(schema, statement, results,connection, ops);
			return iterator;
		} catch (SQLException e) {
			if (log.isErrorEnabled()){
				log.error("SQLException in the iterate object method: " + e);
			}
			throw new ConnectorException(e);
		} catch (Exception e) {
			if (log.isErrorEnabled()){
				log.error("Exception in the iterate object method: " + e);
			}
			throw new ConnectorException(e);
		}
	}

	/**
	 * These flags are only ever lowered to false here, never raised back to true. A setting
	 * switched off in one call stays off for this instance.
	 */
	private void checkIsAggregateActive() {

		boolean isAggregateActiveAccounts = getBooleanConfigAttribute("aggregateActiveAccounts");
		if (!isAggregateActiveAccounts) {
			_aggregateActiveAccounts = false;
		}

		boolean isAggregateActiveGroups = getBooleanConfigAttribute("aggregateActiveGroups");
		if (!isAggregateActiveGroups) {
			_aggregateActiveGroups = false;
		}

		boolean skipFutureAssignedGroups = getBooleanConfigAttribute("skipFutureAssignedGroups");
		if (!skipFutureAssignedGroups) {
			_skipFutureAssignedGroups = false;
		}

	}

	/**
	 * Reads a boolean config attribute, defaulting to true when it is not set.
	 */
	private boolean getBooleanConfigAttribute(String configAttribute) {
		// A missing attribute counts as true. Only an attribute that is present is read as a
		// boolean.
		boolean isAggregateActive = true;
		Object aggregateActive = getAttribute(configAttribute);
		if (null != aggregateActive) {
			isAggregateActive = getBooleanAttribute(configAttribute);
			if (log.isDebugEnabled())
				log.debug(configAttribute + " is " + isAggregateActive);
		}
		return isAggregateActive;
	}

	public List getIIQCustomList(){
		return  iiqCustomAttributeList;
	}

	@SuppressWarnings("null")
	public void getCustomConfigParameter() throws Exception {

		Object tempAttrList=null;
		Map<String,Object> _attrList = null; 

		_attrList = getAttributes();

		if(null != _attrList){

			tempAttrList =  _attrList.get("customAttribute");

			if(null != tempAttrList){
				// Any non-list value stops aggregation with an exception. The element types of the
				// list are not checked.
				if(!(tempAttrList instanceof java.util.List))
				{
					if(log.isDebugEnabled()){
						log.debug("customAttribute defined is not instance of List .Please change it accordingly");
					}
					throw new Exception("customAttribute defined is not instance of List. Please change it accordingly.");
				}

				iiqCustomAttributeList =(List)tempAttrList;

				if(null == iiqCustomAttributeList){

					if(log.isDebugEnabled()){

						log.debug("No custom attribute is defined in config parameter");
					}
				}
				else
				{
					if(log.isDebugEnabled()){

						log.debug("Custom attribute list is  " + iiqCustomAttributeList);
					}
				}
			}
			else
			{

				if(log.isDebugEnabled()){

					log.debug("attribute customAttribute not defined or the value is null.");
				}
				// A missing customAttribute clears any list read earlier.
				iiqCustomAttributeList = null;
			}
		}
	}

	@Override
	public ResourceObject authenticate(String username, String password)
	throws ConnectorException, ObjectNotFoundException,
	AuthenticationFailedException, ExpiredPasswordException {
		ResourceObject object = null;
		Connection connection =null;
		Schema schema = getSchema("account");
		// This leaves _currObjType set to ACCOUNT for later calls on this instance.
		_currObjType = ObjectType.ACCOUNT;
		try
		{

			connection = getConnection(schema,null);
			// The user name is upper-cased before every lookup. A null username fails here and is
			// reported as a ConnectorException.
			String tempName = username.toUpperCase();
			// Checks run in order: existence, end date, password, then password expiry. An
			// end-dated account is rejected before its password is checked.
			if(null == checkifEntityExist(_currObjType, tempName,connection))
			{
				if(log.isDebugEnabled()){
					log.debug("Object does not exist for user " + username);
				}

				throw new ObjectNotFoundException("Object not found: " + username + " on Oracle EBS Server.");
			}

			boolean isAccountEndated = isAccountEndated(connection, tempName);
			if(isAccountEndated)
			{
				// Account is end dated. Authentication Failure.
				if(log.isDebugEnabled())
				{
					log.debug("Authentication failure for user " + tempName +" user endated");
				}
				throw new AuthenticationFailedException("Login failed. Please verify your login information or contact the system administrator.");
			}

			if(!validateLogin(tempName,password,connection))
			{
				if(log.isDebugEnabled()){
					log.debug("Authentication failure for user " + tempName);
				}
				throw new AuthenticationFailedException("Invalid username or password");				
			}
			else {
				object = getObject("account", tempName, null);

				if(checkifPasswdExpire(tempName,connection)){
					if(log.isDebugEnabled()){
						log.debug("Password expire for user " + tempName);
					}
					// The expired-password exception carries the account object fetched just
					// above.
					throw new ExpiredPasswordException("Password expired for user "+ tempName,object);
				}
			}
		} catch ( ObjectNotFoundException e) {
			throw e;
		}catch ( AuthenticationFailedException e) {
			throw e;
		} 
		catch (Exception e) {
			throw new ConnectorException(e);
		}finally
		{
			closeConnection(connection);
		}
		return object;

	}
	/*
	 * Checks if the application user is endated.
	 */
	public boolean isAccountEndated(Connection connection, String user) throws ConnectorException
	{
		String enDate = null;
		boolean isEnDated = false;
		PreparedStatement cstmt = null;
		String startDate = null;

		//Update Sysdate so we can have current date.
		getSystemDate(connection);
		ResultSet result = null;
		//Convert string to int
		int _iEnDate=0;
		int _iStartDate=0;
		int _isysDate=0;

		StringBuffer sql1 = new StringBuffer();

		try
		{
			sql1.append("select to_char(start_date, 'YYYYMMDD') as START_DATE ").append(",").append("to_char(end_date, 'YYYYMMDD') as END_DATE from fnd_user where " + "USER_NAME" + " =?");

			String query = sql1.toString();
			cstmt = getStatement(connection, query);
			cstmt.setString(1, user);
			result = executeStatement(cstmt,true);
			if (result.next())
			{
				startDate = result.getString("START_DATE");
				enDate = result.getString("END_DATE");

			}

			if(null != enDate){
				_iEnDate=Integer.parseInt(enDate);
			}
			if(null != startDate){
				_iStartDate = Integer.parseInt(startDate);
			}
			// _sysDate must hold digits only, because Integer.parseInt throws on anything else.
			// The exception is wrapped in a ConnectorException below.
			if(null!= _sysDate){
				_isysDate=Integer.parseInt(_sysDate);
			}
			// Dates are compared as YYYYMMDD integers, so numeric order matches calendar order. An
			// end date equal to today already counts as end dated. An end date of 0 means none was
			// set. With no matching row both dates stay 0, so the account is reported as not end
			// dated.
			if((_isysDate>= _iEnDate && _iEnDate!=0) || (_isysDate< _iStartDate))
			{
				isEnDated = true;
			}
		}catch (SQLException e) {
			throw new ConnectorException(e);
		}
		catch (Exception e) {
			throw new ConnectorException(e);
		}finally
		{
			closeResult(result);
			closeStatement(cstmt);
			result = null;
			cstmt = null;
		}

		return isEnDated;	
	}

}
