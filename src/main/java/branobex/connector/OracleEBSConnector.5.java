package branobex.connector;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

public class OracleEBSConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleEBSConnector.class);
	private boolean _useResponsibilityWithApplication;
	/**
	 * Holds the responsibility id assigned by the last createResponsibility call.
	 */
	private long _lastRespId;
	private String _applicationID;
	/**
	 * -1 means no user id is bound into the procedure calls.
	 */
	private int loggedInUserId;

	/**
	 * This enum is used to identify the type of string to validate against the DB
	 *
	 */
	enum OraApplType {
		ORA_APPL_KEY,
		ORA_APPL_NAME,
		ORA_APPL_ID,
		ORA_APPL_DG,
		ORA_APPL_DGAPPL,
		ORA_APPL_DGAPPL_NAME,
		ORA_APPL_MENU_NAME,
		ORA_APPL_MENU_ID,
		ORA_APPL_WEBH,
		ORA_APPL_WEBA,
		ORA_APPL_RG,
		ORA_APPL_RG_NAME,
		ORA_APPL_RGAPPL,
		ORA_APPL_RGAPPL_NAME,
		ORA_APPL_RESP_ID,
	}

	/**
	 * This procedure is used to update an existing responsibility in DB.
	 * @param resp_id
	 * 			 The Responsibility id of the responsibility to update.
	 * @param appl_id 
	 * 		The application id of the responsibility
	 * @param nativeIdentity 
	 * @param data 
	 * 			 attributes of the responsibility
	 * @param connection connections from pool
	 * @throws ConnectorException
	 */
	private void modifyResponsibility(String resp_id , String appl_id, String nativeIdentity,
			HashMap<String, String> data,Connection connection)
					throws ConnectorException,SQLException,Exception
	{
		String resp_key = null;
		// Each "?" appended here must have a matching set call below, in the same order. Values
		// written inline as null or sysdate take no bind, so count moves forward only for values
		// that are present.
		StringBuilder sql = new StringBuilder("BEGIN FND_RESPONSIBILITY_PKG.UPDATE_ROW (?,?,");

		String web_host_name = data.get("WEB_HOST_NAME");
		if(null!=web_host_name) {
			sql.append("?");
		}else {
			sql.append("null");
		}  
		sql.append(",");

		String web_agent_name = data.get("WEB_AGENT_NAME");
		if(null!=web_agent_name) {
			sql.append("?");
		}else {
			sql.append("null");
		}  		
		sql.append(",");

		//First check if data_group_name is valid
		String data_grp_id = checkOraApplType(OraApplType.ORA_APPL_DG,data.get("DATA_GROUP_NAME"),
				connection,null,false);
		//Second check if data_group_application_name exists in the entry and its combination

		String data_grp_appl_id = checkOraApplType(OraApplType.ORA_APPL_DGAPPL,data_grp_id,connection,
				data.get("DATA_GROUP_APPL_NAME"), false);		
		// The data group application id and the data group id always get placeholders, in that
		// order, whatever the lookups above returned.
		sql.append("?,?,");

		String menuid = checkOraApplType(OraApplType.ORA_APPL_MENU_ID,data.get("MENU_NAME"),connection,null, false);
		sql.append("?,");
		String startDate = data.get("START_DATE");
		sql.append("?,");
		String endDate = data.get("END_DATE");
		if(null!=endDate) {
			sql.append("?,");
		}else {
			sql.append("null,");
		}
		//Request group id stays null if request group name is null
		String rg_appl_name = data.get("REQUEST_GROUP_APPL_NAME");
		String rg_appl_id = null;
		String rg_id = null;
		String desc = null;
		String version = data.get("VERSION");
		// The request group is looked up only when its application name is given, and the group
		// name is resolved within that application. A group name sent without an application name
		// is ignored.
		if(null != rg_appl_name) {
			rg_appl_id = checkOraApplType(OraApplType.ORA_APPL_RGAPPL,rg_appl_name,connection,null,false);
			String rg_name = data.get("REQUEST_GROUP_NAME");
			if(null != rg_name) {
				rg_id = checkOraApplType(OraApplType.ORA_APPL_RG,rg_name,connection, rg_appl_id,false);
			}
		}
		if(null!=rg_appl_id) {
			sql.append("?");
		}else {
			sql.append("null");
		}
		sql.append(",");

		if(null!=rg_id) {
			sql.append("?");
		}else {
			sql.append("null");
		}
		sql.append(",");

		if(null!=version) {
			sql.append("?").append(",");
		}
		// The key is upper-cased before binding. If it is missing, the call throws before any
		// statement is prepared.
		if(null!=data.get("RESPONSIBILITY_KEY")) {			
			resp_key = data.get("RESPONSIBILITY_KEY").toUpperCase();
			sql.append("?").append(",");
		}else {
			throw new ConnectorException("Responsibility key not received in request");
		}

		String respName = data.get("RESPONSIBILITY_NAME");
		if(null != respName) {
			sql.append("?,");
		}else {
			sql.append("null,");
		}
		desc = data.get("DESCRIPTION");
		if(null!=desc) {
			sql.append("?,");
		}else {
			sql.append("null,");
		}

		// sysdate fills the date slot inline. The single placeholder takes the logged-in user id.
		sql.append("sysdate,?,null)");
		sql.append("; END;");

		CallableStatement statement = null;
		statement = connection.prepareCall(sql.toString());
		// JDBC numbers parameters from 1, so the first bind goes to position 1.
		int count = 1;
		statement.setString(count, resp_id);
		count++;
		statement.setString(count, appl_id); 
		if(null!=web_host_name) {
			count++;
			statement.setString(count, web_host_name);     	
		}
		if(null!=web_agent_name) {
			count++;
			statement.setString(count, web_agent_name);    	
		}
		count++;
		statement.setString(count, data_grp_appl_id);
		count++;
		statement.setString(count, data_grp_id);
		count++;
		statement.setString(count, menuid);

		if(null!=startDate) {
			count++;
			Date st_date = null;
			st_date = formatToSQLDate(startDate);
			statement.setDate(count, st_date);       	
		}
		if(null!=endDate) {
			count++;
			Date ed_date = null;
			ed_date = formatToSQLDate(endDate);
			statement.setDate(count, ed_date);    	
		}
		if(null!=rg_appl_id) {
			count++;
			statement.setString(count, rg_appl_id);
		}
		if(null!=rg_id) {
			count++;
			statement.setString(count, rg_id);
		}
		if(null!=version) {
			count++;
			statement.setString(count, version);
		}

		if(null!=resp_key) {
			count++;
			statement.setString(count, resp_key);
		}
		if(null!=respName) {
			count++;
			statement.setString(count, respName);
		}
		if(null!=desc) {
			count++;
			statement.setString(count, desc);
		}

		// -1 marks that there is no logged-in user id to bind.
		if(-1!=loggedInUserId) {
			count++;
			statement.setInt(count, loggedInUserId);
		}

		try{

			if(log.isDebugEnabled()){
				log.debug( "Procedure is "+sql.toString() );
			}
			statement.execute();

		} catch(Exception e){
			// Any failure is wrapped in ConnectorException, and the finally block closes the
			// statement on both paths.
			throw new ConnectorException(e);
		} finally{
			JdbcUtil.closeStatement(statement);
		}
	}

	/**
	 * This function used to create new responsibility entry in DB
	 * @param nativeIdentity native identity of the responsibility
	 * @param hmap various attribute provided by user
	 * @param connection connection from pool
	 * @throws ConnectorException
	 */
	private void createResponsibility(String nativeIdentity,
			Map<String, String> hmap, Connection connection)
					throws ConnectorException,SQLException,Exception{
		/** Mandatory field check*/
		String appl_name = _useResponsibilityWithApplication ? getResponsibilityOrAppName(hmap.get("RESPONSIBILITY_NAME"), false) : hmap.get("APPLICATION_NAME");
		String appl_id = null;
		String data_grp_appl_id = null;
		String resp_name = hmap.get("RESPONSIBILITY_NAME");
		String resp_key = null;
		long maxid = 0;

		// Both the responsibility name and the key are required and upper-cased. If either is
		// missing, the call throws before any database work.
		if(null != resp_name) {
			resp_name = getResponsibilityOrAppName(resp_name,true);
			resp_name = resp_name.toUpperCase();
			resp_key = hmap.get("RESPONSIBILITY_KEY");
			if(null != resp_key) {
				resp_key = resp_key.toUpperCase();
			} else {
				throw new ConnectorException("Responsibility key not received in request");
			}
		} else {
			throw new ConnectorException("Responsibility name not received in request");
		}

		// The application name must resolve to an id. An unknown name stops the create.
		if(null != appl_name) {
			appl_id = checkOraApplType(OraApplType.ORA_APPL_NAME, appl_name,connection , null,false);
			if(null == appl_id) {
				throw new ConnectorException("Application " + appl_name + "  not found on the server");
			}
			//get Max responsibility number from system
			maxid = get_max_responsibility_id(connection);
			// The new id is the current maximum plus one, for example 50600 becomes 50601. It is
			// kept in _lastRespId.
			maxid += 1;
			_lastRespId = maxid;
		} else {
			throw new ConnectorException("Application name not received  in request");
		}
		/*first make sure that data_group_name attribute exists in list and 
		 * it exists as a valid  data group name in the application instance:
		 * */
		String data_group_name = hmap.get("DATA_GROUP_NAME");
		String data_grp_id = null;
		// The data group name, the data group, and its application name are checked in that order.
		// Each miss throws with its own message.
		if(null!=data_group_name) {
			data_grp_id =checkOraApplType(OraApplType.ORA_APPL_DG, data_group_name,connection,null,false);
			if(null!=data_grp_id) {
				String dg_appl_name = hmap.get("DATA_GROUP_APPL_NAME");
				if(null!=dg_appl_name) {
					data_grp_appl_id = checkOraApplType(OraApplType.ORA_APPL_DGAPPL,
							data_grp_id,connection, dg_appl_name,false);

					if(null==data_grp_appl_id) 
					{
						throw new ConnectorException("Data group application name "+ dg_appl_name+" not found on server");
					}
				}
				else {
					throw new ConnectorException("Data group application name not received in request ");
				}
			}
			else {
				throw new ConnectorException("Data group name "+ data_group_name+" not found on server");
			}
		}
		else {
			throw new ConnectorException("Data group  name not received in request ");
		}
		/**
		 * Third check that the menu name is known on the server
		 */
		String menuName = hmap.get("MENU_NAME");
		String menuid = null;
		if(null!=menuName) {
			menuid= checkOraApplType(OraApplType.ORA_APPL_MENU_ID,menuName,connection,null,false);
			if(menuid==null) {
				throw new ConnectorException("Invalid menu name "+menuName);
			}
			/*
			 * Check to validate version for attribute VERSION
			 */
			String version = hmap.get("VERSION");
			// A blank version counts as absent. Only the three labels are accepted, each mapped to
			// its one-letter or digit code, and the code is written back into hmap.
			if(null !=version && version.trim().length()>0) {
				if(version.equalsIgnoreCase("Oracle Application")) {
					version="4";        		
				} else if(version.equalsIgnoreCase("Self_Service Web Application")) {
					version="W";

				} else if  (version.equalsIgnoreCase("Oracle Mobile Application")) {
					version="M";         		
				} else {
					throw new ConnectorException(" Received invalid applciation version "+version);
				}
				hmap.put("VERSION", version);
			} 
			/**
			 * Check if Request Group Application Name Provided , Validate with Next Logic
			 * If Request Group Name also Provided , check whether exist or not against Request Group Application  
			 */ 	
			String rg_appl_name = hmap.get("REQUEST_GROUP_APPL_NAME");
			String rg_appl_id = null;
			String rg_id = null;
			if(null!=rg_appl_name) {
				rg_appl_id = checkOraApplType(OraApplType.ORA_APPL_RGAPPL,rg_appl_name,connection,null,false);
				String rg_name = hmap.get("REQUEST_GROUP_NAME");
				if(null != rg_name) {
					rg_id = checkOraApplType(OraApplType.ORA_APPL_RG,rg_name,
							connection, rg_appl_id,false);
				}						
			}
			StringBuilder sql = new StringBuilder();
			// x_rowid is a local PL/SQL variable that receives the row id output, so it needs no
			// bind.
			sql.append("DECLARE x_rowid  VARCHAR2(40);");

			sql.append("BEGIN  FND_RESPONSIBILITY_PKG.INSERT_ROW (  x_rowid,?,?,");

			String web_host_name = hmap.get("WEB_HOST_NAME");
			if(null!=web_host_name) {
				sql.append("?");
			}else {
				sql.append("null");
			}  
			sql.append(",");

			String web_agent_name = hmap.get("WEB_AGENT_NAME");
			if(null!=web_agent_name) {
				sql.append("?");
			}else {
				sql.append("null");
			}  		
			sql.append(",");

			//Data group application, data group and menu
			sql.append("?,?,?,");

			String startDate = hmap.get("START_DATE");
			if(null!=startDate){
				sql.append("?");
			}else {
				// With no start date, sysdate is written inline and no date is bound.
				sql.append("sysdate");
			}
			sql.append(",");
			String endDate = hmap.get("END_DATE");
			if(null!=endDate){
				sql.append("?");
			}else {
				sql.append("null");
			}		
			sql.append(",");

			//Request group id stays null if request group name is null
			if(null!=rg_appl_id) {
				sql.append("?");
			}else {
				sql.append("null");
			}
			sql.append(",");

			if(null!=rg_id) {
				sql.append("?");
			}else {
				sql.append("null");
			}
			sql.append(",");

			if(null!=version) {
				sql.append("?");
			}else {
				// With no version, the literal '4' is used, the same code as "Oracle Application".
				sql.append("'").append("4").append("'");
			}
			sql.append(",");
			// Responsibility key
			sql.append("?,");

			// Responsibility name
			sql.append("?,");

			String desc = hmap.get("DESCRIPTION");
			// desc becomes "" when null or empty, so it is always bound, matching the placeholder
			// that is always present.
			if(Util.isNullOrEmpty(desc)) {
				desc = "";
			}
			sql.append("?,");

			// This tail has two placeholders, and both take the logged-in user id. That is why the
			// id is bound twice below.
			sql.append("sysdate,?,sysdate,?,null)");
			sql.append("; END;");

			CallableStatement statement = null;
			statement = connection.prepareCall(sql.toString());
			int count = 1;
			statement.setLong(count, maxid);
			if(null!=appl_id) {
				count++;
				statement.setString(count, appl_id);
			}
			if(null!=web_host_name) {
				count++;
				statement.setString(count, web_host_name);     	
			}
			if(null!=web_agent_name) {
				count++;
				statement.setString(count, web_agent_name);    	
			}
			if(null!=data_grp_appl_id) {
				count++;
				statement.setString(count, data_grp_appl_id);
			}
			if(null!=data_grp_id) {
				count++;
				statement.setString(count, data_grp_id);
			}
			if(null!=menuid) {
				count++;
				statement.setString(count, menuid);
			}		
			if(null!=startDate) {
				count++;
				Date st_date = null;
				st_date = formatToSQLDate(startDate);
				statement.setDate(count, st_date);       	
			}
			if(null!=endDate) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(endDate);
				statement.setDate(count, ed_date);    	
			}

			if(null!=rg_appl_id) {
				count++;
				statement.setString(count, rg_appl_id);
			}
			if(null!=rg_id) {
				count++;
				statement.setString(count, rg_id);
			}
			if(null!=version) {
				count++;
				statement.setString(count, version);
			}

			if(null!=resp_key) {
				count++;
				statement.setString(count, resp_key);
			}
			if(null!=resp_name) {
				count++;
				statement.setString(count, resp_name);
			}
			if(null!=desc) {
				count++;
				statement.setString(count, desc);
			}

			if(-1!=loggedInUserId) {
				count++;
				statement.setInt(count, loggedInUserId);
			}
			// This second bind fills the second user-id placeholder.
			if(-1!=loggedInUserId) {
				count++;
				statement.setInt(count, loggedInUserId);
			}

			try{

				if(log.isDebugEnabled()){
					log.debug( "Procedure is "+sql.toString() );
				}
				statement.execute();
				// _applicationID is set only after execute succeeds.
				this._applicationID=appl_id;

			} catch(Exception e){
				throw new ConnectorException(e);
			} finally{
				JdbcUtil.closeStatement(statement);
			}

		} else {
			throw new ConnectorException("Request does not contain menu name");
		}

	}

	/**
	 * Returns the highest responsibility id present in the system, or -1 if none was read.
	 * @param connection connection from pool
	 * @return highest responsibility id
	 * @throws ConnectorException
	 */
	private long get_max_responsibility_id(Connection connection) throws ConnectorException
	{
		// On an empty table max returns null, so the parse below fails and is reported as
		// ConnectorException.
		StringBuilder sb = new StringBuilder("select max(responsibility_id) as id from fnd_responsibility");
		PreparedStatement statement = null;
		long id = -1;
		ResultSet result = null;
		try{
			statement = getStatement( connection, sb.toString() );
			result = executeStatement(statement, true);
			if(result.next()) {
				String temp = result.getString("id");
				// The value is parsed as an int. A null or a value beyond int range throws and is
				// wrapped below.
				id = Integer.parseInt(temp);
			}
		} catch(Exception e){
			throw new ConnectorException(e);
		} finally{
			closeResult(result);
			closeStatement(statement);
		}
		return id;
	}

	/**
	 * Creates a new user through fnd_user_pkg.CreateUser
	 * @param nativeIdentity user name of the new user
	 * @param hmap various attribute provided by user
	 * @param rolehMap role requests of the user
	 * @param connection connection from pool
	 * @throws ConnectorException
	 */
	private void createUser(String nativeIdentity, Map<String, String> hmap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> rolehMap, Connection connection)
					throws ConnectorException
	{
		CallableStatement createUserProcedureStatement = null;
		try{
			String end_date = hmap.get("END_DATE");
			String start_date = hmap.get("START_DATE");
			String password_mode = hmap.get("PASSWORD_MODE");
			boolean validStartDate = null != start_date && start_date.length() > 0;
			boolean validEndDate = null != end_date && end_date.length() > 0;
			// The order check runs only when both dates are non-empty.
			if(null != start_date && start_date.length() > 0 && null != end_date && end_date.length() > 0) {
				checkDate(start_date, end_date);
			}
			StringBuilder createUserProcedure = new StringBuilder("BEGIN fnd_user_pkg.CreateUser(?,null,");
			createUserProcedure.append("?,");
			// This argument is always the literal 0, written inline.
			createUserProcedure.append("0,");
			if(validStartDate) {
				createUserProcedure.append("?,");
			}else {
				createUserProcedure.append("sysdate,");
			}
			if(validEndDate) {
				createUserProcedure.append("?,");
			}else {
				createUserProcedure.append("null,");
			}
			createUserProcedure.append("null,?,");
			// PASSWORD_MODE "true", in any case, passes sysDate. Any other value, or none, passes
			// null.
			if(null != password_mode) {
				if(password_mode.equalsIgnoreCase("true")) {
					createUserProcedure.append("sysDate,");
				}else {
					createUserProcedure.append("null,");
				}
			}else {
				createUserProcedure.append("null,");
			}
			createUserProcedure.append("null,");

			//Password expiration either by number of accesses or by number of days
			String pwdExpr = hmap.get("PASSWORD_EXPR");
			String pwd_days = hmap.get("PASSWORD_NO_OF_DAYS");
			int no_of_days = formPasswordExpr(pwd_days);
			// "Access" puts the placeholder in the first expiry slot and "Days" puts it in the
			// second. Any other value leaves both as empty numbers.
			if(null != pwdExpr) {
				if(pwdExpr.equalsIgnoreCase("Access")) {
					createUserProcedure.append("?").append(",");
					createUserProcedure.append("TO_NUMBER(''),");
				} else if(pwdExpr.equalsIgnoreCase("Days")) {
					createUserProcedure.append("TO_NUMBER(''),");
					createUserProcedure.append("?").append(",");
				} else {
					createUserProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
				}
			}else {
				createUserProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
			}

			String tempEmployeeID = hmap.get("EMPLOYEE_ID");
			long employeeID = 0;
			if(null != tempEmployeeID) {
				employeeID = Long.parseLong(tempEmployeeID);
				createUserProcedure.append("?").append(",");
			}else {
				createUserProcedure.append("null,");
			}

			String email = hmap.get("EMAIL_ADDRESS");
			if(null != email) {
				createUserProcedure.append("?");
			}else {
				// Appending a null String writes the text null, which the procedure sees as SQL
				// null.
				createUserProcedure.append(email);
			}
			String fax = hmap.get("FAX");
			if(null != fax) {
				createUserProcedure.append(",?");
			}else {
				createUserProcedure.append(",null");
			}
			createUserProcedure.append(",null,null); END;");

			createUserProcedureStatement = connection.prepareCall(createUserProcedure.toString());
			int count = 1;
			createUserProcedureStatement.setString(count, nativeIdentity);
			String password = hmap.get("password");
			if(password != null) {
				count++;
				createUserProcedureStatement.setString(count, password);
			}
			if(validStartDate && null != start_date) {
				count++;
				Date st_date = null;
				st_date = formatToSQLDate(start_date);
				createUserProcedureStatement.setDate(count, st_date);
			}
			if(validEndDate && null != end_date) {
				count++;
				Date ed_date = null;
				ed_date = formatToSQLDate(end_date);
				createUserProcedureStatement.setDate(count, ed_date);
			}
			// description is never null here, so it is always bound.
			String description = hmap.get("DESCRIPTION") != null ? hmap.get("DESCRIPTION") : "";
			if(null != description) {
				count++;
				createUserProcedureStatement.setString(count, description);
			}
			// no_of_days is bound only for "Access" or "Days", matching the single placeholder
			// added above.
			if(null != pwdExpr && pwdExpr.equalsIgnoreCase("Access")
					|| null != pwdExpr && pwdExpr.equalsIgnoreCase("Days")) {
				count++;
				createUserProcedureStatement.setInt(count, no_of_days);
			}
			if(null != tempEmployeeID) {
				count++;
				createUserProcedureStatement.setLong(count, employeeID);
			}
			if(null != email) {
				count++;
				createUserProcedureStatement.setString(count, email);
			}
			if(null != fax) {
				count++;
				createUserProcedureStatement.setString(count, fax);
			}
			if(null != password) {
				String maskedPasswordString = createUserProcedure.toString().replace(password, "********");
				if(log.isDebugEnabled()) {
					log.debug("Masked Attribute is " + maskedPasswordString);
				}
			}
			if(log.isDebugEnabled()) {
				log.debug(" Procedure for creating user is " + createUserProcedure);
			}
			createUserProcedureStatement.execute();
		} catch(NumberFormatException nfe) {
			if(log.isDebugEnabled()) {
				log.debug("NumberFormatException : " + nfe);
			}
			throw new ConnectorException(" Please provide valid inputs. Exception :" + nfe.getMessage());
		} catch(Exception exception) {
			if(log.isDebugEnabled()) {
				log.debug("Exception is " + exception);
			}
			throw new ConnectorException(exception);
		} finally{
			JdbcUtil.closeStatement(createUserProcedureStatement);
		}
	}

	/**
	 * This method used to validate a given date String and give Java SQL Date object
	 * @param dateToParse date as String needs to be parsed
	 * @return java sql date object
	 * @throws Exception 
	 */
	private Date formatToSQLDate(String dateToParse) throws Exception
	{
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. It is
		// lenient by default, so out-of-range fields roll over instead of failing.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");     
		java.util.Date d = sdf.parse(dateToParse);
		Date sqlDate = new Date(d.getTime());		
		return sqlDate;
	}

	private void checkDate(String startDate,String endDate)
			throws ConnectorException
	{
		try {	
			// Both dates are in yyyyMMdd form. Read as integers, they compare in date order
			// because the fields run from most to least significant.
			int sdate = Integer.parseInt(startDate);
			int edate = Integer.parseInt(endDate);
			if(edate < sdate){
				throw new ConnectorException("End date " +endDate +
						" cannot be less then start Date "+ sdate);        		
			}
		} catch(ConnectorException e) {
			throw e;
		}catch(Exception e) {
			throw new ConnectorException(e);
		}

	}

	/**
	 * this method check locally against Application DB
	 * @param username login user name
	 * @param passwd user password
	 * @return true if login successful else false 
	 * @throws ConnectorException
	 */
	private boolean validateLogin(String username, String passwd,Connection connection) throws ConnectorException {
		boolean ret = false;
		StringBuffer sql = new StringBuffer("select fnd_web_sec.validate_login(?,?) as authenticate from dual");

		PreparedStatement statement = null;
		ResultSet result = null;
		if(log.isDebugEnabled()){
			log.debug( "query is "+sql.toString() );
		}

		try{	        		
			statement = getStatement( connection, sql.toString() );
			statement.setString(1, username);
			statement.setString(2,passwd);
			result = executeStatement(statement, true);	        		

			if ( result.next() ){
				String version = null;
				version = result.getString("authenticate");
				if(log.isDebugEnabled()) {
					log.debug("authenticate value is "+version);
				}
				// Only "Y", in any case, counts as a successful login. Any other value, or no row,
				// returns false.
				if(version.equalsIgnoreCase("Y"))  
				{
					ret = true;
				}
			}     
		}catch(Exception e){
			throw new ConnectorException(e);
		}   
		return ret;
	}
}
