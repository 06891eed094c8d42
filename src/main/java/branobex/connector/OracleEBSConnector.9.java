package branobex.connector;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

public class OracleEBSConnector extends JDBCConnector
{
    private static Log log = LogFactory.getLog(OracleEBSConnector.class);

    public List<String> iiqCustomAttributeList = null;
   
    private String _sysDate;

    private long _lastRespId;

    private String _applicationID;

    private ObjectType _currObjType = ObjectType.UNKNOWN;

    private boolean _isCustomerDetailReqd = true;

    private HashMap<String, List<String>> _rolesCacheMap;

    private boolean _disableIndirectConnection = false;

    private boolean _aggregateActiveGroups = true;

    private boolean _useEffectiveDate = false;

    private boolean _skipFutureAssignedGroups = true;

    /**
     * Attribute names that buildColumnNames never puts in the column list. Some are filled by
     * separate lookups (RESPONSIBILITIES, ROLES, CUSTOMER_NAME) or set while building attributes
     * (STATUS).
     */
    private static final List<String> _attrsToRemove = Arrays.asList("RESPONSIBILITIES", "ROLES", "START_DATE", "STATUS", "END_DATE","PASSWORD_EXPR", "CUSTOMER_NAME", "FULL_NAME", "EMPLOYEE_NUMBER","PASSWORD_NO_OF_DAYS");

    /**
     * Loads every user's UMX workflow roles into _rolesCacheMap in one query, keyed by USER_NAME.
     * _rolesCacheMap must be non-null before this is called. Entries already in the map are
     * extended, not replaced.
     */
    private void getAllRoles(Connection connection) throws ConnectorException 
    {
        PreparedStatement rolesStatement = null;
        ResultSet roleResult = null;
        StringBuffer roleQuery = new StringBuffer();
        roleQuery.append("select UNIQUE WF_LOCAL_USER_ROLES.ROLE_NAME, WF_LOCAL_USER_ROLES.USER_NAME from WF_LOCAL_USER_ROLES, FND_USER, WF_LOCAL_ROLES ");
        if ( _aggregateActiveGroups ) 
        	roleQuery.append(" ,WF_ROLES ");
        roleQuery.append(" where ");
        // A row with a null user name fails this comparison, so it is never cached.
        roleQuery.append(" FND_USER.USER_NAME = WF_LOCAL_USER_ROLES.USER_NAME and FND_USER.USER_NAME >=' ' ");
        // Joining WF_ROLES keeps only roles that also have a row in WF_ROLES.
        if ( _aggregateActiveGroups ) 
        	roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_NAME = WF_ROLES.NAME ");
        roleQuery.append(" and WF_LOCAL_USER_ROLES.ROLE_ORIG_SYSTEM='UMX' ");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.ROLE_NAME = WF_LOCAL_ROLES.NAME and WF_LOCAL_ROLES.ORIG_SYSTEM_ID=0) ");
        // Restricts results to assignment types D and B.
        if (_disableIndirectConnection) 
          roleQuery.append("and (WF_LOCAL_USER_ROLES.ASSIGNMENT_TYPE IN ('D','B'))");
        roleQuery.append(" and (WF_LOCAL_USER_ROLES.EXPIRATION_DATE IS NULL or WF_LOCAL_USER_ROLES.EXPIRATION_DATE > sysdate) ");
        // The start date must be strictly before sysdate, so an assignment starting at this moment
        // is still skipped.
        if ( _skipFutureAssignedGroups )
          roleQuery.append(" and  WF_LOCAL_USER_ROLES.START_DATE < sysdate ");

        roleQuery.append(" order by USER_NAME ");
        if (log.isDebugEnabled()) 
        {
          log.debug("roles query " + roleQuery.toString());
        }

        try 
        {
          rolesStatement = getStatement(connection, roleQuery.toString());
          roleResult = executeStatement(rolesStatement, true);
          String username = null;
          String wf_roles = null;
          List<String> respList = null;

          // UNIQUE in the query already drops repeated (role, user) pairs. A role reaches a user's
          // list twice only if the map already held it.
          while (roleResult.next()) {
            username = roleResult.getString("USER_NAME");
            wf_roles = roleResult.getString("ROLE_NAME");
            respList = _rolesCacheMap.get(username);
            if (null == respList) {
              respList = new ArrayList();
              respList.add(wf_roles);
            }
            else {
              respList.add(wf_roles);
            }
            _rolesCacheMap.put(username, respList);
          }
          if (log.isDebugEnabled())
          {
              log.debug("Dump of Roles Cache " + _rolesCacheMap.toString());
          }
		  return;
        }
		catch ( Exception e ) {
			if ( log.isErrorEnabled() )
				log.error("Failure while populating role connections cache." + e);
			throw new ConnectorException(e);
		}
    }

    /**
    * Build a map from a result set containing SQL column names to IIQ names. 
    */
    protected Attributes<String, Object> buildAttributes(Schema schema, ResultSet result, Map<String, Object> ops ) throws SQLException, ConnectorException 	{
        String startDate = null;
        String endDate = null;
        Attributes<String, Object> spAttrs = new Attributes();
        List<String> attrNames = (List)Util.get(ops, "attributeNames");

        if (attrNames == null) {
          attrNames = schema.getAttributeNames();
        }

        String objType = schema.getObjectType();
        AttributeDefinition def = null;
        Object value = null;
        for (String name : attrNames) 
        {
          def = schema.getAttributeDefinition(name);
          if (log.isDebugEnabled()) {
            log.debug("Building attribute [" + name + "] multi '" + def.isMultiValued() + "'");
          }

          // These names are not columns of this result set. They are filled by other queries or
          // derived below.
          if (("RESPONSIBILITIES".compareTo(name) != 0) && ("EMPLOYEE_NUMBER".compareTo(name) != 0) && ("FULL_NAME".compareTo(name) != 0) && ("ROLES".compareTo(name) != 0) && ("CUSTOMER_NAME".compareTo(name) != 0) && ("STATUS".compareTo(name) != 0)) 
          {
            value = result.getObject(name);
            if (value != null)
            {
              value = coerceValue(def, value);
              List list;
              if (def.isMultiValued())
              {
            	  list = new ArrayList();
                // A multi-valued attribute read as one String is split into a list. An empty list
                // leaves the attribute out.
                if ((value instanceof String))
                {
                  list = buildStringList((String)value, true);
                  
                }  
                else 
                {
                  list = buildList(value);
                }

                if ((list != null) && (list.size() > 0))
                {
                  spAttrs.put(name, list); }
              }
              else
              {
                spAttrs.put(name, value);
              }

              // Dates are compared as Strings, so _sysDate and the column values must share a
              // format where text order equals time order. The casts also require coerceValue to
              // return a String for these columns.
              if (("START_DATE".compareTo(name) == 0) || ("END_DATE".compareTo(name) == 0)) 
              {
                if ("START_DATE".compareTo(name) == 0) {
                  startDate = (String)value;
                }
                if ("END_DATE".compareTo(name) == 0) {
                  endDate = (String)value;
                }
                // This check runs again each time START_DATE or END_DATE is seen. The last run
                // uses both values, whichever order the names come in. A null END_DATE never
                // reaches here and counts as open-ended.
                if ((_sysDate != null) && (startDate != null)) 
                {
                  if ((startDate.compareTo(_sysDate) <= 0) && ((endDate == null) || (endDate.compareTo(_sysDate) > 0)))
                  {
                    if (objType.equalsIgnoreCase("account")) {
                      spAttrs.put("IIQDisabled", new Boolean(false));
                    }

                    if (objType.equalsIgnoreCase("group"))
                      spAttrs.put("STATUS", "Enabled");
                  }
                  else
                  {
                    if (objType.equalsIgnoreCase("account")) {
                      spAttrs.put("IIQDisabled", new Boolean(true));
                    }

                    if (objType.equalsIgnoreCase("group"))
                      spAttrs.put("STATUS", "Disabled");
                  }
                }
              }
              }
            }
          else if (log.isDebugEnabled()) {
              log.debug("Filtering internal attribute [" + name + "]");
            }
          }

          // Accounts are always reported unlocked.
          if (objType.equalsIgnoreCase("account"))
          {
            spAttrs.put("IIQLocked", new Boolean(false));
          }
          return spAttrs;
        }

    /**
    * Fetch an extra attribute (CUSTOMER_NAME) for the given object and add it to the object.
    */
    public void addAttributes(Connection connection, ResourceObject object, String attr) throws SQLException,ConnectorException 	{
        	PreparedStatement statement = null;
        	ResultSet result = null;
        try
        {
          String sql = null;

          if (attr.equals("CUSTOMER_NAME"))
          {
            StringBuffer sb = new StringBuffer("select customer_name from fnd_user, ra_customers ");
            sb.append(" where fnd_user.customer_id = ra_customers.customer_id ");
            sb.append(" and fnd_user.user_name = ?");
            sql = sb.toString();
          }
          if (Util.isNotNullOrEmpty(sql)) 
          {
            if (log.isDebugEnabled()) 
            {
              log.debug("SQL query to get extra attributes is: " + sql);
            }

            statement = getStatement(connection, sql);

            // This cast assumes the statement is an OracleStatement whenever the connection is an
            // OracleConnection. It runs only with debug logging on.
            if ((log.isDebugEnabled()) && ((connection instanceof OracleConnection))) {
              int state = ((OracleStatement)statement).creationState();
              log.debug(" getImplicitCachingEnabled " + ((OracleConnection)connection).getImplicitCachingEnabled() + "  state is " + state);
            }

            statement.setString(1, object.getIdentity());

            result = executeStatement(statement, true);

            String resultSetValue = null;
            // If several rows match, the last non-empty value is the one kept.
            while (result.next()) 
            {
              resultSetValue = result.getString(attr);
              if (!Util.isEmpty(resultSetValue)) 
              {
                if (log.isDebugEnabled()) {
                  log.debug(" extra attributes for the identity " + object.getIdentity() + " is " + resultSetValue);
                }

                object.put(attr, resultSetValue);
              }
            }
          }
        }
        catch (SQLException e) 
        {
          // A SQL failure on the customer lookup is not rethrown. The object is returned without
          // CUSTOMER_NAME and _isCustomerDetailReqd is cleared.
          if (attr.equals("CUSTOMER_NAME")) 
          {
            _isCustomerDetailReqd = false;
            if (log.isErrorEnabled())
              log.error("ConnectorException Failed to get getCustomerRelatedData " + e);
            return;
          }
          else {
            if (log.isErrorEnabled()) {
              log.error("Failed to get " + attr + " data for user " + object.getIdentity());
            }
          }
          throw new ConnectorException(e);
        }
		catch ( Exception e ) {
			if ( log.isErrorEnabled() )
				log.error( "Failed to get attribute data  " + attr + " for user " + object.getIdentity() );
			throw new ConnectorException( e );
		}
        
        finally 
        {
            closeResult(result);
            result = null;
            closeStatement(statement);
            statement = null;
        }
  }

    /**
     * Construct SQL query to fetch responsibilities for a specific user.
     * The user (FND_USER.USER_NAME) is bound as the query parameter.
     * 
     * @return The SQL query to fetch responsibilities for the given user.
     */
    private String getRespSQLQuery() 
    {
        // The query binds one parameter, the user name. _disableIndirectConnection picks
        // FND_USER_RESP_GROUPS_DIRECT over FND_USER_RESP_GROUPS_ALL; the filters are otherwise the
        // same. ORDER BY is added only in the _aggregateActiveGroups branch.
        StringBuilder query = new StringBuilder();
        if (this._disableIndirectConnection) 
        {
            query.append("select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID , FND_RESPONSIBILITY_VL.APPLICATION_ID, USER_NAME from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_DIRECT, FND_USER where ");
            query.append(" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_DIRECT.RESPONSIBILITY_ID and FND_USER.USER_ID = FND_USER_RESP_GROUPS_DIRECT.USER_ID and FND_USER.USER_NAME =? ");
            query.append(" and (FND_USER_RESP_GROUPS_DIRECT.END_DATE IS NULL or FND_USER_RESP_GROUPS_DIRECT.END_DATE > sysdate)");
            query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
            if (this._skipFutureAssignedGroups) 
            {
            		// TRUNC(SYSDATE) is midnight today, so an assignment starting today is
            		// included.
            		query.append(" and (FND_USER_RESP_GROUPS_DIRECT.start_date <= TRUNC(SYSDATE)) ");
            }   
	        if ( this._aggregateActiveGroups )
	        {
	        	   query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
	        	   query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
	        }   
        }   
	    else 
	    {
	        query.append("select UNIQUE FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID , FND_RESPONSIBILITY_VL.APPLICATION_ID, USER_NAME from FND_RESPONSIBILITY_VL, FND_USER_RESP_GROUPS_ALL, FND_USER where ");
	        query.append(" FND_RESPONSIBILITY_VL.RESPONSIBILITY_ID = FND_USER_RESP_GROUPS_ALL.RESPONSIBILITY_ID and FND_USER.USER_ID = FND_USER_RESP_GROUPS_ALL.USER_ID and FND_USER.USER_NAME =? ");
	        query.append(" and (FND_USER_RESP_GROUPS_ALL.END_DATE IS NULL or FND_USER_RESP_GROUPS_ALL.END_DATE > sysdate)");
	        query.append(" and (FND_RESPONSIBILITY_VL.version in('4','W','M')) ");
	        if (this._skipFutureAssignedGroups) 
	        {
	              query.append(" and (FND_USER_RESP_GROUPS_ALL.start_date <= TRUNC(SYSDATE)) ");
	        }
	        if ( this._aggregateActiveGroups ) 
	        {
	              query.append(" and (FND_RESPONSIBILITY_VL.end_date IS NULL OR FND_RESPONSIBILITY_VL.end_date > TRUNC(SYSDATE))");
	              query.append(" and (FND_RESPONSIBILITY_VL.start_date <= TRUNC(SYSDATE))order by USER_NAME");
	        }
	    }
        return query.toString();
    }

    /**
     * Fetch and add the Oracle EBS responsibilities for the given user.
     * 
     * @param connection The database connection.
     * @param object The AA resource object to which we add responsibilities.
     * @throws SQLException Thrown on any errors querying the database.
     */
    private void addObjectResponsibilities(Connection connection, ResourceObject object, List<String> respList) throws SQLException, ConnectorException
    {
        PreparedStatement responsibilityStatement = null;
        ResultSet respResult = null;
        String loginName = null;
        String roleName = null;

        try 
        {
            if ( respList != null && !respList.isEmpty() )
            {
                loginName = respList.get(0);
                respList.clear();
            }
            String sql = getRespSQLQuery();
            if (this.log.isDebugEnabled()) 
              this.log.debug("Responsibility Query " + sql);
            
            responsibilityStatement = getStatement(connection, sql);
            
            if ( null != loginName ) 
                responsibilityStatement.setString(1, loginName);
            else 
                responsibilityStatement.setString(1, object.getIdentity());
            
            respResult = executeStatement(responsibilityStatement, true);
            
            List<String> roles = new ArrayList();
            respResult = responsibilityStatement.getResultSet();
            while (respResult.next()) 
            {
                // Each responsibility is identified by its RESPONSIBILITY_ID together with its
                // APPLICATION_ID.
                roleName = formNativeIdentityForResponsibility(populateMapWithRespNativeID(respResult.getString("RESPONSIBILITY_ID"), respResult.getString("APPLICATION_ID")));
                roles.add(roleName);
            }

            // With no matching rows nothing is set, and a passed-in respList stays empty.
            if (!roles.isEmpty()) 
            {
                if ( null != object ) { 
                    object.put("RESPONSIBILITIES", roles);
                }
                else {
                    respList.addAll(roles);
                }
            } 
        }
        catch (Exception e) 
        {
            if (this.log.isErrorEnabled()) 
            {
                this.log.error("Exception while fetching the responsibilities associated with user " + object.getIdentity() + " Exception " + e);
            }
            throw new ConnectorException(e);
        }
        finally 
        {
          closeResult(respResult);
          respResult = null;
          closeStatement(responsibilityStatement);
          responsibilityStatement = null;
        }
   }

      /**
       * Fetch and add the Oracle EBS ROLES for the given user.
       * 
       * @param connection The database connection.
       * @param object The AA resource object to which we add roles.
       * @throws SQLException Thrown on any errors querying the database.
       */
      void addObjectRoles(Connection connection, ResourceObject object, List<String> roleList) throws SQLException
      {
        PreparedStatement statement = null;
        ResultSet result = null;

        try 
        {
            String loginName = null;
            if ( roleList != null && !roleList.isEmpty() ) 
            {
                loginName = roleList.get(0);
                roleList.clear();
            }
            String sql = getRolesSQLQuery();
            if (this.log.isDebugEnabled()) 
                this.log.debug("roles query " + sql);
            
            statement = getStatement(connection, sql);
            
            if ( null != loginName ) 
                statement.setString(1, loginName);
            else 
                statement.setString(1, object.getIdentity());
            
            result = executeStatement(statement, true);
            
            List<String> roles = new ArrayList();
            result = statement.getResultSet();
            String roleName = null;
            while (result.next()) {
                roleName = result.getString("ROLE_NAME");
                roles.add(roleName);
            }

            if (!roles.isEmpty()) 
            {
                if ( null != object ) { 
                    object.put("ROLES", roles);
                }   
                else {
                    roleList.addAll(roles);
                }   
            }   
        }
		catch (Exception e) 
		{
			if (this.log.isErrorEnabled()) 
			{
				this.log.error("Exception while fetching the roles associated with user " + object.getIdentity() + " Exception " + e);
			}
		}
        finally 
        {
            closeResult(result);
            result = null;
            closeStatement(statement);
            statement = null;
        }
    }

    private void handleObjectRequest(Connection connection, Schema schema, ProvisioningPlan.AbstractRequest objectReq) throws Exception
    {
	    try 
	    {
		    // The connection, whether passed in or opened here, is always closed in the finally
		    // block. The caller must not reuse it.
		    if ( connection == null )
		      connection = getConnection(schema, null);
		
		    ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		    String currObjectType = objectReq.getType();
		
		    // Account Modify skips the session setup here because modify handles it separately for
		    // self-service password change.
		    if (( null != currObjectType && !currObjectType.equals(ObjectType.ACCOUNT)) || !op.equals(ProvisioningPlan.ObjectOperation.Modify))
		    {
		      initializeSession(connection, false);
		    }
		    else 
		    {
		      log.debug(" Skipping Initialize session from handleObjectRequest method for modify operation on Account as it is handle separately to support self-service password change. ");
		    }
	    
		    try 
		    {
		      if ((currObjectType != null) && (!currObjectType.equals(ObjectType.ACCOUNT))) 
		      {
		        if (log.isDebugEnabled()) {
		          log.debug(" Received object type as GROUP " + currObjectType);
		        }
		        if ((currObjectType.equals(ObjectType.RESPONSIBILITY.toString())) || (currObjectType.equals("group"))) 
		        {
		          _currObjType = ObjectType.RESPONSIBILITY;
		        }
		        else {
		          throw new ConnectorException("Role Provisioning operation is not supported");
		        }
		      }
		      else {
		        if (log.isDebugEnabled()) {
		          log.debug(" Received object type as ACCOUNT " + currObjectType);
		        }
		        _currObjType = ObjectType.ACCOUNT;
		      }
		   }
		   catch (Exception e) 
		   {
		        if (log.isDebugEnabled()) {
		          log.debug("Exception in handleObjectRequest method " + e);
		        }
		   }
	
		    switch (op)
		    {
		      case Create:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside create");
		                  }
		
		                  create(connection, objectReq, schema);
		
		                  // Account native identities are stored upper-cased after create.
		                  if (objectReq.isAccountRequest())
		                  {
		                    objectReq.setNativeIdentity(objectReq.getNativeIdentity().toUpperCase());
		                  }
		                  else
		                  {
		                    // The responsibility identity is built from _lastRespId and
		                    // _applicationID as they are after create returns.
		                    String nativeId = formNativeIdentityForResponsibility(populateMapWithRespNativeID(Long.toString(this._lastRespId), this._applicationID));
		                    objectReq.setNativeIdentity(nativeId);
		                  }
		
		                  break;
		      case Modify:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside modify");
		                  }
		                  modify(connection, objectReq, schema);
		
		                  break;
		      case Delete:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside delete");
		                  }
		                  delete(connection, objectReq, schema);
		
		                  break;
		      case Enable:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside enable()");
		                  }
		                  enable(connection, objectReq, schema);
		
		                  break;
		      case Disable:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside disable()");
		                  }
		                  disable(connection, objectReq, schema);
		
		                  break;
		      // Unlock and any unlisted operation always fail.
		      case Unlock:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside unlock");
		                  }
		                  
		                  throw new ConnectorException("Unlock operation not supported");
		      default:
		                  if (log.isDebugEnabled()) {
		                    log.debug("Inside default");
		                  }
		                  
		                  throw new ConnectorException("Cannot determine operation" + op);
		    }
	  }
	  finally 
	  {
	      closeConnection(connection);
	      connection = null;
	  }
	}

    /**
     * Returns the first column of the first row as a String. user is bound only when non-null, so
     * sql must have one placeholder exactly when user is given. No row gives
     * ObjectNotFoundException, passed through unwrapped. Other failures become ConnectorException.
     */
    public String getFormattedDate(String sql, Connection connection, String user) throws ConnectorException, SQLException, ObjectNotFoundException
    {
        PreparedStatement statement = null;
        ResultSet result = null;
        String date = null;
        try 
        {
            statement =  this.getStatement(connection, sql);
            if (null != user)
            {
                statement.setString(1, user);
            } 
            result =  this.executeStatement(statement, true);
            if (!result.next()) 
            {
                StringBuffer err = new StringBuffer("Object not found:");
                if ( user != null )
                    err.append(user);
                
                throw new ObjectNotFoundException(err.toString());
            }
            date = result.getString(1);
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this.closeResult(result);
            this.closeStatement( statement);
            result  =  null;
            statement = null;
        }
        return date;
    }

    /**
     * No parameters are bound, so sql must be a complete call. SQL errors reach the caller
     * unchanged; the statement is closed either way.
     */
    protected void executeCallableStatement(Connection connection, String sql) throws SQLException
    {
        CallableStatement statement = null;

        try 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("SQL statement[" + sql + "].");
            }
            statement = connection.prepareCall(sql);
            statement.execute();
        }
        catch (SQLException e) 
        {
          throw e;
        }
        finally 
        {
            closeStatement(statement);
            statement = null;
        }
    }

    /**
     * Edits the list from getAttributesToRetrieve in place. Custom attributes and _attrsToRemove
     * entries are dropped. Returns null when that list is null.
     */
    private String buildColumnNames(Schema schema, Map<String, Object> options, boolean isSingle) throws ConnectorException
    {
        List<String> attrNames = getAttributesToRetrieve(schema.getObjectType(), options);

        String csvList = null;
        List<String> attrsToSelect = new ArrayList();

        if (attrNames != null)
        {
            if (iiqCustomAttributeList != null)
            {
                for (String counter : iiqCustomAttributeList) 
                {

                    if (attrNames.contains(counter))
                    {
                        attrNames.remove(counter);
                        if (log.isDebugEnabled())
                        {
                            log.debug("Skipped the custom Attribute " + counter + " from CSV list");
                        }    
                    }    
                }    
            }

            attrNames.removeAll(_attrsToRemove);

            // Single-object fetches, or any fetch without _useEffectiveDate, qualify each column
            // with FND_USER. For example, USER_NAME, ROLES and START_DATE become the one column
            // FND_USER.USER_NAME. The other path lists bare names.
            if ((isSingle) || (!_useEffectiveDate)) 
            {
                for (String schemaAttr : attrNames)
                {
                    attrsToSelect.add("FND_USER." + schemaAttr);
                }
                csvList = Util.listToCsv(attrsToSelect);
            }   
            else 
            {
                csvList = Util.listToCsv(attrNames);
            }   
        }   
        return csvList;
    }

    private String fetchObjectSQL(Schema schema, String identity, Map<String, Object> ops) throws ConnectorException
    {
        String sql = null;

        // UNKNOWN falls through to the responsibility SQL along with RESPONSIBILITY. identity is
        // passed only to the role and responsibility builders.
        if (_currObjType == ObjectType.ACCOUNT) 
        {
            sql = getObjectSQL(schema, ops, true);
        }
        else if (_currObjType == ObjectType.ROLE) 
        {
            sql = getRoleSQL(schema, ops, true, identity);
        }
        else 
        {
            sql = getResponsibilitySQL(schema, ops, true, identity);
        }
        return sql.toString();
    }

    enum ObjectType
    {
        UNKNOWN, ACCOUNT, RESPONSIBILITY, ROLE;
    }

}
