package branobex.connector;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.JdbcUtil;
import branobex.tools.Util;

/**
 * Connector for Oracle EBS user accounts, covering account updates and the direct assignment of
 * responsibilities or roles through FND_USER_PKG and the FND/WF tables.
 */
public class OracleEBSConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleEBSConnector.class);
	
	private boolean _useResponsibilityWithApplication;
	private String _responsibilityApplicationSeparator;
	/**
	 * Static, so the choice between responsibility mode and role mode is shared by every instance
	 * of this connector in the JVM.
	 */
	private static boolean _isRole = false;
	
	enum ObjectType{
		UNKNOWN,
		ACCOUNT,
		RESPONSIBILITY,
		ROLE
	}
	
	
	/**
	 * Returns true when no fnd_user row matches or the row's password_date is null, and false once
	 * a password date is set.
	 */
	private boolean checkifPasswdExpire(String username, Connection connection) throws ConnectorException {
		
		boolean ret = true;
		PreparedStatement statement = null;
		ResultSet result = null;
		StringBuffer sql = new StringBuffer("select password_date from fnd_user where user_name=?");
		
		if(log.isDebugEnabled()){
			log.debug("query is "+ sql.toString());
		}
		
		try{
			statement = getStatement(connection, sql.toString());
			statement.setString(1, username);
			result=executeStatement(statement, true);
			if(result.next()){
				String  pwd_date = result.getString("password_date");
				if(log.isDebugEnabled()){
					log.debug("pwd_date is "+  pwd_date);
				}
				if(pwd_date!=null){
					ret = false;
				}
			}
			
			return ret;
		}catch(Exception e){
			throw new ConnectorException(e);
		}
		
	}
	
	private void adjustUser(String nativeIdentity , Map<String, String> hmap, HashMap<String,HashMap<ProvisioningPlan.AttributeRequest,Object>> rolehMap, Connection connection, boolean isPasswordChangeRequest) throws ConnectorException,SQLException,Exception{
		
		// User names are matched in upper case here and in every later lookup for this request.
		nativeIdentity = nativeIdentity.toUpperCase();
		
		String user_id = checkifEntityExist(ObjectType.ACCOUNT, nativeIdentity, connection);
		
		if(null != user_id) {
			
			// The current stored values are loaded first, and only non-empty incoming values
			// overwrite them. An empty string therefore keeps the stored value and never clears
			// it.
			HashMap<String, String> data =new HashMap<String, String>();
			
			getCurrentAccount(nativeIdentity, data, connection);
			
			String temp = hmap.get("START_DATE");
			if((null != temp) && temp.length() > 0)
				data.put("START_DATE", temp);
			
			temp = hmap.get("END_DATE");
			if((null != temp) && temp.length() > 0)
				data.put("END_DATE", temp);
			
			temp = hmap.get("DESCRIPTION");
			if((null != temp) && temp.length() > 0)
				data.put("DESCRIPTION", temp);
			
			temp = hmap.get("EMAIL_ADDRESS");
			if((null != temp) && temp.length() > 0)
				data.put("EMAIL_ADDRESS", temp);
			
			temp = hmap.get("FAX");
			if((null != temp) && temp.length() > 0)
				data.put("FAX", temp);
			
			temp = hmap.get("PASSWORD_EXPR");
			if((null != temp) && temp.length() > 0)
				data.put("PASSWORD_EXPR", temp);
			
			temp = hmap.get("PASSWORD_NO_OF_DAYS");
			if((null != temp) && temp.length() > 0)
				data.put("PASSWORD_NO_OF_DAYS", temp);
			
			temp = hmap.get("password");
			if((null != temp) && temp.length() > 0)
				data.put("password", temp);
			
			temp = hmap.get("PASSWORD_PRE_EXPIRY");
			if((null != temp) && temp.length() > 0)
				data.put("PASSWORD_PRE_EXPIRY", temp);
			
			temp = hmap.get("EMPLOYEE_ID");
			if((null != temp) && temp.length() > 0)
				data.put("EMPLOYEE_ID", temp);
			
			modifyUser(nativeIdentity, data, connection, isPasswordChangeRequest);
			
		}else{
			// Updates apply only to existing users and never create one.
			throw new ConnectorException("User "+ nativeIdentity + " does not  exist on Oracle EBS server ");
		}
		
	}
	
	private void modifyUser(String nativeIdentity, HashMap<String, String> data, Connection connection, boolean isPasswordChangeRequest) throws ConnectorException{
		String passwd;
		CallableStatement updateUserStatement = null;
		try {
			boolean isSelfPasswordChangeRequest = false;
			String pwd_expire = data.get("PASSWORD_PRE_EXPIRY");
			// A password change counts as self-service unless PASSWORD_PRE_EXPIRY is "true". The
			// provisioning user id has to be set before initializeSession, which is told whether
			// this is self-service.
			if ((null == pwd_expire) || (!pwd_expire.equalsIgnoreCase("true"))) {
				if (isPasswordChangeRequest) {
					isSelfPasswordChangeRequest = true;
					if (log.isDebugEnabled()) {
						log.debug("Attribute ATTR_PASSWORD_PRE_EXPIRY is scanned to handle self-service request for changing password.");
					}
					setUserIdForProvisioning(connection, "SELECT USER_ID FROM FND_USER WHERE USER_NAME = ?", nativeIdentity);
				}
			}
			initializeSession(connection, isSelfPasswordChangeRequest);
			String end_date = ((data.get("END_DATE") != null) ? data.get("END_DATE") : null);
			String start_date = ((data.get("START_DATE") != null) ? data.get("START_DATE") : null);
			boolean validStartDate = false;
			boolean validEndDate = false;
			if ((null != start_date) && (start_date.length() > 0)) {
				validStartDate = true;
			}
			if ((null != end_date) && (end_date.length() > 0)) {
				validEndDate = true;
			}
			if (((null != start_date) && (start_date.length() > 0)) && ((null != end_date) && (end_date.length() > 0))) {
				checkDate(start_date, end_date);
			}
			// Arguments to UpdateUser are positional. Each "?" appended here must be matched by a
			// bind in the same order further down, with count rising by one per bind. Adding or
			// reordering a slot in only one of the two places shifts every later value.
			StringBuilder updateUserStoredProcedure = new StringBuilder();
			updateUserStoredProcedure.append("BEGIN ");
			updateUserStoredProcedure.append("FND_USER_PKG.UpdateUser(");
			updateUserStoredProcedure.append("?,");
			updateUserStoredProcedure.append("null").append(",");
			passwd = data.get("password");
			if (null != passwd) {
				updateUserStoredProcedure.append("?,");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("0,");
			if (validStartDate) {
				updateUserStoredProcedure.append("?,");
			} else {
				// With no start date the user's start date becomes the database's current date.
				// With no end date that slot is null.
				updateUserStoredProcedure.append("sysdate,");
			}
			if (validEndDate) {
				updateUserStoredProcedure.append("?,");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("null,");
			String desc = data.get("DESCRIPTION");
			// The description is always bound, so a missing one is sent as a single space.
			if (null == desc) {
				desc = " ";
			}
			updateUserStoredProcedure.append("?,");
			// On a password change request this slot gets sysdate; otherwise it is null.
			if (isPasswordChangeRequest) {
				updateUserStoredProcedure.append("sysdate,");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("null,");
			String pwdExpr = data.get("PASSWORD_EXPR");
			String pwd_days = data.get("PASSWORD_NO_OF_DAYS");
			// Used only when PASSWORD_EXPR is "Access" or "Days". A missing or non-numeric day
			// count binds 0.
			int no_of_days = formPasswordExpr(pwd_days);
			// "Access" binds the count into the first lifespan slot and "Days" into the second.
			// Any other value, or none, leaves both as empty numbers.
			if (null != pwdExpr) {
				if (pwdExpr.equalsIgnoreCase("Access")) {
					updateUserStoredProcedure.append("?").append(",");
					updateUserStoredProcedure.append("TO_NUMBER(''),");
				} else if (pwdExpr.equalsIgnoreCase("Days")) {
					updateUserStoredProcedure.append("TO_NUMBER(''),");
					updateUserStoredProcedure.append("?").append(",");
				} else {
					updateUserStoredProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
				}
			} else {
				updateUserStoredProcedure.append("TO_NUMBER(''),TO_NUMBER(''),");
			}
			String tempEmployeeID = data.get("EMPLOYEE_ID");
			long employeeID = 0;
			if (null != tempEmployeeID) {
				// A non-numeric EMPLOYEE_ID raises NumberFormatException, which is reported below
				// as an invalid-input error.
				employeeID = Long.parseLong(tempEmployeeID);
				updateUserStoredProcedure.append("?").append(",");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			String emailid = data.get("EMAIL_ADDRESS");
			if (null != emailid) {
				updateUserStoredProcedure.append("?").append(",");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			String fax = data.get("FAX");
			if (null != fax) {
				updateUserStoredProcedure.append("?").append(",");
			} else {
				updateUserStoredProcedure.append("null,");
			}
			updateUserStoredProcedure.append("null,");
			updateUserStoredProcedure.append("null");
			updateUserStoredProcedure.append("); ");
			updateUserStoredProcedure.append("END;");
			updateUserStatement = connection.prepareCall(updateUserStoredProcedure.toString());
			// Index 1 is always the user name. Each optional bind follows the order its "?" was
			// appended above.
			int count = 1;
			updateUserStatement.setString(count, nativeIdentity);
			if (null != passwd) {
				count++;
				updateUserStatement.setString(count, passwd);
			}
			if (validStartDate) {
				count++;
				Date st_date = null;
				if ((null != start_date)) {
					st_date = formatToSQLDate(start_date);
					updateUserStatement.setDate(count, st_date);
				}
			}
			if (validEndDate) {
				count++;
				Date ed_date = null;
				if ((null != end_date)) {
					ed_date = formatToSQLDate(end_date);
					updateUserStatement.setDate(count, ed_date);
				}
			}
			if (null != desc) {
				count++;
				updateUserStatement.setString(count, desc);
			}
			if (((null != pwdExpr) && (pwdExpr.equalsIgnoreCase("Access"))) || ((null != pwdExpr) && (pwdExpr.equalsIgnoreCase("Days")))) {
				count++;
				updateUserStatement.setInt(count, no_of_days);
			}
			if (null != tempEmployeeID) {
				count++;
				updateUserStatement.setLong(count, employeeID);
			}
			if (null != emailid) {
				count++;
				updateUserStatement.setString(count, emailid);
			}
			if (null != fax) {
				count++;
				updateUserStatement.setString(count, fax);
			}
			if (null != passwd) {
				String maskedPasswordString = updateUserStoredProcedure.toString().replace(passwd, "********");
				if (log.isDebugEnabled()) {
					log.debug("Masked Attribute is " + maskedPasswordString);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Procedure for updating user is " + updateUserStoredProcedure);
			}
			updateUserStatement.execute();
		} catch (NumberFormatException nfe) {
			if (log.isDebugEnabled()) {
				log.debug("NumberFormatException : " + nfe);
			}
			throw new ConnectorException(" Please provide valid inputs. Exception :" + nfe.getMessage());
		} catch (Exception exception) {
			if (log.isDebugEnabled()) {
				log.debug("Exception is " + exception);
			}
			throw new ConnectorException(exception);
		} finally{
			// The statement is closed whether the call succeeds or fails.
			JdbcUtil.closeStatement(updateUserStatement);
		}
	}
	
	/**
	 * Returns the parsed day count, or 0 when the input is null or not an integer. For example
	 * "90" gives 90 and "abc" gives 0.
	 */
	private int formPasswordExpr(String pwd_days){
		StringBuilder timeStr = new StringBuilder();
		int no_of_days = 0;
		try{
			no_of_days = Integer.parseInt(pwd_days);
		}
		catch(Exception e){
			
		}
		
		return no_of_days;
	}
	
	private void getCurrentAccount(String nativeIdentity, HashMap<String, String> data, Connection connection) throws ConnectorException {
		StringBuilder sql = new StringBuilder();
		// Dates come back as eight-digit year-month-day text, the same shape later passed to
		// formatToSQLDate when they are re-sent.
		sql.append("select to_char(start_date, ");
		sql.append("'YYYYMMDD') as START_DATE ,");
		sql.append("to_char(end_date, 'YYYYMMDD') as END_DATE,");
		sql.append("description,");
		sql.append("password_lifespan_accesses, password_lifespan_days,email_address");
		sql.append(" from fnd_user where user_name = ?");
		
		PreparedStatement statement = null;
		ResultSet result = null;
		try{
			if(log.isDebugEnabled()){
				log.debug("query is "+ sql.toString());
			}
			statement = getStatement(connection, sql.toString());
			statement.setString(1, nativeIdentity);
			result = executeStatement(statement, true);
			// If more than one row matched, the last row's values win. Null columns are stored as
			// null values, which adjustUser's overlay then leaves in place.
			while(result.next()){
				data.put("START_DATE", result.getString("START_DATE"));
				data.put("END_DATE", result.getString("END_DATE"));
				data.put("DESCRIPTION", result.getString("DESCRIPTION"));
				data.put("PASSWORD_LIFESPAN_ACCESSES", result.getString("PASSWORD_LIFESPAN_ACCESSES"));
				data.put("PASSWORD_LIFESPAN_DAYS", result.getString("PASSWORD_LIFESPAN_DAYS"));
				data.put("EMAIL_ADDRESS", result.getString("EMAIL_ADDRESS"));
			}	
		}catch(Exception e){
			throw new ConnectorException(e);
		}finally{
			closeStatement(statement);
			closeResult(result);
		}
	}

	private void handleRoles(String nativeIdentity, HashMap<String,HashMap<ProvisioningPlan.AttributeRequest,Object>>hMap_roles ,Connection connection) throws ConnectorException {
				
		new StringBuilder();
		if((null != hMap_roles) && (!hMap_roles.isEmpty()) ){
			
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddRoleMap = hMap_roles.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempSetRoleMap = hMap_roles.get("Set");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveRoleMap = hMap_roles.get("Remove");
			
			// Add runs first, then Remove, then Set, so a Set in the same request works on the
			// state those two left behind.
			if((null != tempAddRoleMap) && (!tempAddRoleMap.isEmpty()))
				addRemoveRolesToUser(tempAddRoleMap, connection, nativeIdentity, true);
				
			if((null != tempRemoveRoleMap) && (!tempRemoveRoleMap.isEmpty()))
				addRemoveRolesToUser(tempRemoveRoleMap, connection, nativeIdentity, false);
				
			if((null != tempSetRoleMap) && (!tempSetRoleMap.isEmpty())) {
				handleSetOperation(tempSetRoleMap, connection, nativeIdentity );
			}									
		}
	}
	
//	AccountRequest Set entitlement
	private void handleSetOperation(HashMap<ProvisioningPlan.AttributeRequest, Object> hMaprole,Connection connection, String loginName) throws ConnectorException{
		
		PreparedStatement statement = null;
		ResultSet result = null;		
		List<String> currentRoles = new ArrayList<String> ();
		String startdate;
		String enddate;
		Map<String,Map<String,String>> role_dates = new HashMap<String,Map<String,String>>();
		String justificationValue = null;
		
		try{			
			// The list starts with the login name itself, and the current responsibilities or
			// roles are appended after it.
			currentRoles.add(loginName);
			
			if(!_isRole) {
				addObjectResponsibilities(connection, null, currentRoles);
			}
			else {
				addObjectRoles(connection, null, currentRoles);
			}
		} catch(Exception e) {
			throw new ConnectorException(e.getMessage());
		}

		List<String> iiqRoles = new ArrayList<String> ();		
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		String roleName;
		Iterator iter = hMaprole.keySet().iterator();
		Attributes attrs = null;
		
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			obj = hMaprole.get(key);
			if (obj != null ) {
				
				roleName = (String)obj;
				attrs = key.getArguments();
				if(attrs !=null){		       		    
					// Start and end dates are kept per role name from the request arguments. The
					// justification of the last request that carries a String one applies to every
					// add and remove below.
					Map<String,String> dates = new HashMap<String,String>();
					Object start_date  = attrs.get("startDate");
					if(start_date != null){
						startdate = getFormattedDate(start_date);
						dates.put("START_DATE", startdate);
					}
				    Object end_date  = attrs.get("endDate");
					if(end_date != null){
						enddate = getFormattedDate(end_date);
						dates.put("END_DATE", enddate);
					}
					role_dates.put(roleName, dates);
					
					Object justification = attrs.get("justification");
					if( (null != justification) && (justification instanceof String)) 
						justificationValue = (String)justification;
				}
				
			}
			if (obj instanceof String ) {	
				String roles = (String)obj;
				iiqRoles.add(roles);
			}
			else if(obj instanceof List) {
				// A List value replaces everything collected so far rather than adding to it.
				List<String> l = (List)obj;
				iiqRoles = l;
			}
		}if(!iiqRoles.isEmpty()){
			// Set removes every current entry and then adds every requested one, so requested
			// entries that were already assigned are revoked and granted again.
			List<String> toAdd = new ArrayList<String>();
			toAdd.addAll(iiqRoles);
			List<String> toRemove = new ArrayList<String>();
			toRemove.addAll(currentRoles);
							
			try{
				if(log.isDebugEnabled()){					
					log.debug("toAdd list is " + toAdd.toString() );
					log.debug("iiqRoles list is " + iiqRoles.toString() );
					log.debug("currentRoles list is " + currentRoles.toString());
					log.debug("toRemove list is " + toRemove.toString() );
				}
				
				boolean addEntitlement = false;
				
				Map<String,String> r_dates = null;
				if(!toRemove.isEmpty()){
					for(String remVal : toRemove){
						// A removed entry gets dates only if it was also requested in this Set.
						r_dates = role_dates.get(remVal);
						addRemoveEntitlement(remVal, loginName, connection, addEntitlement, null, null, r_dates,justificationValue);
					}
				}
				
				if(!toAdd.isEmpty()){
					addEntitlement=true;
					for(String addVal : toAdd){
						r_dates =role_dates.get(addVal);
						addRemoveEntitlement(addVal, loginName, connection, addEntitlement, null, null, r_dates,justificationValue);
					}
				}		
			} catch(ConnectorException e){
				ProvisioningResult presult = new ProvisioningResult();
				presult.setStatus("failed");
				presult.addError(e.getMessage());
				// The failure is recorded only on the last request key read from the map.
				key.setResult(presult);
			} 
		} 			
	}
	
	private void addRemoveEntitlement(String respName, String loginName, Connection connection, boolean isAdd, ProvisioningPlan.AttributeRequest req, ProvisioningResult presult,Map<String,String> dates,String justification) throws ConnectorException {
		
		String entityData = checkifEntityExist(ObjectType.RESPONSIBILITY, respName, connection); 
		StringBuilder error = new StringBuilder();
		if(Util.isNotNullOrEmpty(entityData)){
			// Outside role mode, entityData holds the application short name and the
			// responsibility key joined by the separator. The key starts one character past the
			// separator, so the split assumes a one-character separator. In role mode entityData
			// is passed on whole.
			int index = entityData.indexOf(_responsibilityApplicationSeparator);
			if(-1 != index || _isRole){
				String short_name = !_isRole?entityData.substring(0,index):null;
			  	String resp_key = !_isRole?entityData.substring(index + 1,entityData.length()):null;								
			    try{
			    	if(!_isRole && log.isDebugEnabled()){
			    		log.debug("short_name " + short_name + " resp_key "+resp_key);
			    	}
			    	if(isAdd){
			    		if(_isRole) {
			    			userToRoleAssignment(loginName, entityData, connection,dates, isAdd,justification);
			    		}
			    		else {
			    			assignUserToResp(loginName, short_name, resp_key, connection,dates,justification);
			    		}
			    	}
			    	else{
			    		try {
			    			if(_isRole) {			    				
			    				handleRoleRevokeOperation(connection, loginName, entityData, dates, isAdd, justification);
			    			}
			    			else {
			    				handleResponsibilityRevokeOperation(connection, loginName, respName, short_name, resp_key, justification);
			    			}
			    		} catch (ConnectorException e) {
			    			throw e;
			    		}
			    	}			
				}catch(ConnectorException e){					
					// With no request object, errors are thrown to the caller. With one, they are
					// recorded on its result, and presult must then be non-null.
					if(null == req){
						throw new ConnectorException(e.getMessage());
					}else{
						error.append(e.getMessage());
						presult.setStatus("failed");
						presult.addError(error.toString());
						req.setResult(presult);
					}
				}
			}										 
		}else{
			if(null == req){
				throw new ConnectorException("Could not find responsibility "+ respName +" on the server.");
			}else{
				error.append("Could not find responsibility ").append(respName).append(" on the server.");
				presult.setStatus("failed");
				presult.addError(error.toString());
				req.setResult(presult);
			}
		}
	}
	
	private String getQueryForDirectResponsibilityAssignmentOfUser() {
		StringBuilder respQuery = new StringBuilder();
		respQuery.append(" select START_DATE, USER_ID, RESPONSIBILITY_APPLICATION_ID, RESPONSIBILITY_ID, SECURITY_GROUP_ID, DESCRIPTION, END_DATE, ");
		// ASSIGNMENT_STATUS is '1' when the assignment has not started yet.
		respQuery.append(" case when START_DATE > sysdate then '1' else '0' end as ASSIGNMENT_STATUS ");
		respQuery.append(" from FND_USER_RESP_GROUPS_DIRECT where ");
		respQuery.append(" RESPONSIBILITY_ID = ? ");
		// The number of bind parameters depends on this flag, so the user name's index is computed
		// by setResponsibilityParameters.
		if(_useResponsibilityWithApplication) {
			respQuery.append(" and RESPONSIBILITY_APPLICATION_ID = ? ");
		}
		respQuery.append(" and USER_ID = (select USER_ID from FND_USER where USER_NAME = ?) ");
		return respQuery.toString();
	}
	
	private String getQueryForDirectRoleAssignmentOfUser() {
		StringBuilder roleQuery = new StringBuilder();
		roleQuery.append(" select to_char(START_DATE, 'yyyy/MM/dd') as START_DATE, ASSIGNMENT_REASON, ");
		roleQuery.append(" case when START_DATE > sysdate then '1' else '0' end as ASSIGNMENT_STATUS, "); 
		roleQuery.append(" case when ASSIGNMENT_TYPE in ('D','B','X') then ASSIGNMENT_TYPE else ASSIGNMENT_TYPE end as TYPE_OF_ASSIGNMENT ");
		roleQuery.append(" from WF_LOCAL_USER_ROLES ");
		roleQuery.append(" where ROLE_NAME = ? and USER_NAME = ? ");
		return roleQuery.toString();
	}
	// AccountRequest Revoke Responsibilities for User
	private void handleResponsibilityRevokeOperation(Connection connection, String loginName, String responsibilityID, String appShortName, String resp_key, String justification) throws ConnectorException {
		
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {			
			String respQuery = getQueryForDirectResponsibilityAssignmentOfUser();			
			statement = getStatement(connection, respQuery);
			// setResponsibilityParameters returns the last index it bound, and the user name goes
			// in the next one.
			int count = setResponsibilityParameters(responsibilityID, statement);
			count++;
			statement.setString(count, loginName);
			
			resultSet = executeStatement(statement,true);
			// Only direct assignments are found here. A missing row is reported as an indirect
			// assignment, which cannot be revoked.
			if(resultSet.next()) {
				if(null == justification) {
					// Without a given justification, the assignment's stored description is
					// carried over.
					justification = resultSet.getString("DESCRIPTION");
				}
				String assignmentStatus = resultSet.getString("ASSIGNMENT_STATUS");
				// An assignment that has not started yet is not deleted. Its end date is set equal
				// to its start date instead. Assignments already in effect are deleted.
				if(assignmentStatus.equalsIgnoreCase("1")) {					
					Date startDate = resultSet.getDate("START_DATE");
					updateResponsibilityAssignmentDetailsOfUser(resultSet.getString("USER_ID"), resultSet.getString("RESPONSIBILITY_ID"), resultSet.getString("RESPONSIBILITY_APPLICATION_ID"), resultSet.getString("SECURITY_GROUP_ID"), startDate, startDate, justification, connection);
				}
				else {
					deleteUserFromResp(loginName, appShortName, resp_key, connection);
				}			
			}			
			else {
				throw new ConnectorException("Responsibility with ID: " + responsibilityID + " is indirectly assigned to the user: " + loginName + ", hence cannot be revoked.");
			}					
		} catch (ConnectorException e) {
			// ConnectorException is rethrown unchanged so its message is kept. Any other exception
			// is wrapped.
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			closeStatement(statement);
			closeResult(resultSet);
		}	
	}
	
}
