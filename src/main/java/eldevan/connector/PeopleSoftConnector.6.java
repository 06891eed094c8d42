package eldevan.connector;

import connector.common.Util;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Request;
import eldevan.Result;
import eldevan.connector.peoplesoft.JavaReflection;
import eldevan.connector.peoplesoft.PeopleSoft;

/**
 * This is the Connector class for the PeopleSoftConnector.
 * 
 * A PeopleSoft Connector supports basic PeopleSoft User
 * management functionalities such as create and delete users
 * through Component Interfaces.
 */
public class PeopleSoftConnector extends AbstractConnector
{

	/**
	 * Key of the attribute holding the Roles and Route Controls assignments.
	 */
	private String KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls";

	/**
	 * Specific key need to be passed to the Component Interface for
	 * assigning the Route Controls and Roles
	 */
	private String KEY_RTE_CNTL_PROFILE = "RTE_CNTL_PROFILE";

	/**
	 * PeopleSoft API class object.
	 */
	private Class<?> _oAPI;

	/**
	 * PeopleSoft Session class object
	 */
	private Class<?> _oSession;

	/**
	 * PeopleSoft Session object
	 */
	private Object _sessObject;

	/**
	 * ComponentInterface object
	 */
	private PeopleSoft.ComponentInterface _ci;

	/**
	 * Reflection object
	 */
	private JavaReflection _stub;

	/**
	 * Map of AttributeName to AttributeValue.
	 */
	private Map<String, Object> mapAttVal;
	
	private void expandSimplifiedRoles(Map<String,Object> obj,
       													Map<String, HashMap<String,Item.Operation> > ops)
    {
        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedRoles() : START");

        // Roles - if they are specified, make sure that they are sent in the right
        // format for multi-occurs.
        Object rolesObj = obj.remove("roleNames");
        if ( null != rolesObj ) {
            List roles = asList(rolesObj);
            if ( log.isInfoEnabled() )
            	log.info("Found roles - expanding: " + roles);

            List<Map<String,Object>> newRoles = new ArrayList<Map<String,Object>>();
            for(Object roleNames : roles)
            {
            	Map<String,Object> roleMap = new HashMap<String,Object>();
            	if(roleNames instanceof List)
            	{
            		ArrayList rolesArray = (ArrayList)roleNames;
            		for(Object role : rolesArray) {
            			// Every row uses the single key RoleName_1, so a nested list yields one
            			// map per outer element, and that map holds the last role put.
            			roleMap.put("RoleName_1", (String)role);
            		}
            	}
            	else 
            	{
            		roleMap.put("RoleName_1", (String)roleNames);
            	}
            	
                newRoles.add(roleMap);
            }

            if ( log.isInfoEnabled() )
            	log.info("Roles expanded to " + newRoles);
            obj.put("Roles", newRoles);
        }

        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedRoles() : END");
}

    /**
     * Process the input attributes and run the role and route control validations
     * @param obj Map<String,Object> 
     * @param ops Map<String, HashMap<String,Operation> >
     * @throws ConnectorException
     */
    private void expandSimplifiedRolesAndRouteControl(Map<String,Object> obj,
       													Map<String, HashMap<String,Item.Operation> > ops)
    {

    	// This only reads roleNames. It stays in obj for expandSimplifiedRoles when no
    	// RolesAndRouteControls value is present, and is removed below otherwise.
    	Object rolesObj = obj.get("roleNames");
    	List<String> previousRoleList = null;
    	
        // This handles the general attribute assignments for  roleNames
        if ( null != rolesObj ) {
            List roles = asList(rolesObj);
            if ( log.isInfoEnabled() )
            	log.info( "Found roles - expanding: " + roles );
            // Collects the existing role assignments
            if(!Util.isEmpty(roles))
           	 previousRoleList = new ArrayList<String>();
            // An empty roles list leaves previousRoleList null, but then this loop does not run,
            // so nothing is added to it.
            for(Object roleName : roles)
            {
            	if(roleName instanceof List) //Takes care of the case if assignments are ArrayList 
            	{
            		ArrayList role = (ArrayList)roleName;
            		for(Object roleSingle : role) {
            			previousRoleList.add((String)roleSingle);
            		}
            	}
            	else
            		previousRoleList.add((String)roleName);
            }
        }

        // Roles - if they are specified, make sure that they are sent in the right
        // format for multi-occurs.

        Object rolesAndRtCntlObj = obj.remove(KEY_RTE_CNTL_USER_VIEW);

        if ( null != rolesAndRtCntlObj ) {
        	obj.remove("roleNames"); //remove general assignments from the schema
            
            // When the value is already a List, asList hands back that same list, so the addAll
            // and sort below change it in place.
            List<String> rolesAndRouteControlList = asList(rolesAndRtCntlObj);
            
            // Validation sees only the RolesAndRouteControls entries; the roleNames entries are
            // appended afterwards.
            validateRouteControlRequest(rolesAndRouteControlList);
            
            if(!Util.isEmpty(previousRoleList)) //in case if there are any existing role based assignments
            	rolesAndRouteControlList.addAll(previousRoleList);
            // The sorted order sets the order of the multi-occurs rows sent under
            // RTE_CNTL_PROFILE.
            Collections.sort(rolesAndRouteControlList); //sorts the list in alphabetical order
            if ( log.isInfoEnabled() )
            	log.info( "Found roles and routeControl - expanding: " + rolesAndRouteControlList );

            List<Map<String,Object>> newRoles = new ArrayList<Map<String,Object>>();
            for(String rolesAndRouteControl : rolesAndRouteControlList)
            {            	
                Map<String,Object> roleMap = new HashMap<String,Object>();
                roleMap.put(KEY_RTE_CNTL_PROFILE, rolesAndRouteControl);

                newRoles.add(roleMap);
            }
            obj.put(KEY_RTE_CNTL_USER_VIEW, newRoles);

        } else {
        	expandSimplifiedRoles(obj, ops);
        }
    }
    
    /**
     * validateRouteControlRequest -validates the assignments 
     * @throws ConnectorException
     */
    private void validateRouteControlRequest(List<String> rolesAndRouteControlList) 
    {
    	List<String> roleNameWithOutRCList =  new ArrayList<String>();
    	List<String> roleNameWithRCList =  new ArrayList<String>();
    	
    	List<String> roleAndRouteControlList = new ArrayList<String>();
    	       
    	for(String rolesAndRouteControl : rolesAndRouteControlList)
        {       		
    		// Exact repeats are rejected, for example "A::r1" given twice.
    		if(roleAndRouteControlList.contains(rolesAndRouteControl))//Checks assignments as non-unique
    		{
    			String errorMessage = "Error: Invalid Request: Duplicate assignments are found."
   					 					+" Possible Causes:"
   					 					+ "You are trying to assign the same '"+ rolesAndRouteControl + "' RoleAndRouteControl" +
   					 					" more than once." 
   					 					+" Possible Solution: "
   					 					+"Please remove one of the duplicate role:route control assignment";
   			throw new ConnectorException(errorMessage);
    			
    		} else {
    			roleAndRouteControlList.add(rolesAndRouteControl);
    		}

    		String roleName = null;

    		if(!Util.isEmpty(rolesAndRouteControl))
    		{
    			// Entries with nothing before "::", such as "::r1", are recorded in neither list
    			// and so skip the mixed check below.
    			if(rolesAndRouteControl.indexOf("::")> -1) //Assignments contains route controls
    			{
    				roleName = rolesAndRouteControl.substring(0,rolesAndRouteControl.indexOf("::"));
    				if(Util.isNotNullOrEmpty(roleName))
    				{
    					roleNameWithRCList.add(roleName);
    					if ( log.isInfoEnabled() )
    		            	log.info("roleNameWithRCList: "+roleNameWithRCList);
    				}
    			}else //Assignments doesn't contains route control only roles
    			{
    				roleName = rolesAndRouteControl;
    				if(Util.isNotNullOrEmpty(roleName))
    				{
    					roleNameWithOutRCList.add(roleName);
    					if ( log.isInfoEnabled() )
    		            	log.info("roleNameWithOutRCList: "+roleNameWithOutRCList);
    				}
    			}
    		}
    	}
		// Checks for if the role name is same for any of the assignments which contians route control and only roles
		for(String roleNameWithOutRC : roleNameWithOutRCList)
		{

			// A role may appear alone or with route controls, never both, so "A" together with
			// "A::r1" is rejected.
			if(roleNameWithRCList.contains(roleNameWithOutRC))
			{
				String errorMessage = "Error: Invalid Request: Duplicate assignments are found."+
								 		 "Possible Causes: You are trying to assign role and role:route control, which includes common role."+
								 		 " Possible Solution: "+
								 		"If you want to assign only role you can choose entitlement type role. "+ 
								 		"if you want to assign role along with route control you can use entitlement type role:routecontrol";
				throw new ConnectorException(errorMessage);
			}
		}
    }
    
    /**
     * processRolesAndRouteControl -populates the assignments to the specific
     * RolesAndRouteControl key since it is multi-occurs
     * @param rolesAndRouteControlList  The list containing the role name and route control separated by "::"
     */
    public List<Map<String,List<String>>> processRolesAndRouteControl(List<String> rolesAndRouteControlList) 
    {
             
        List<Map<String,List<String>>> newRoles = new ArrayList<Map<String,List<String>>>();
        if ( log.isDebugEnabled() )
        {
            log.debug("List is "+rolesAndRouteControlList);
        }       
        Map<String, List<String>> mergedMap = new HashMap<String, List<String>>(); 
        List<String> routeControlList = null;
        String previousRole = null;
        
        if(!Util.isEmpty(rolesAndRouteControlList))
        {
        	// Sorting puts all entries of one role next to each other, which the grouping below
        	// relies on, and it reorders the caller's list in place. Example: ["B", "A::r2",
        	// "A::r1"] becomes ["A::r1", "A::r2", "B"] and yields [{A=[r1, r2]}, {B=[]}].
        	Collections.sort(rolesAndRouteControlList);
        	int sizeOfList = rolesAndRouteControlList.size();
        
        	for (int i = 0; i < sizeOfList; i++)
        	{
        		
        		String rolesAndRouteControlNames = rolesAndRouteControlList.get(i);
        		String roleName = null;
        		String routeControlName = null;
        		
        		if(rolesAndRouteControlNames.indexOf("::")> -1)
        		{
        			// Only the first "::" splits, so "A::x::y" gives role "A" and route control
        			// "x::y".
        			roleName = rolesAndRouteControlNames.substring(0,rolesAndRouteControlNames.indexOf("::"));
        			 routeControlName = rolesAndRouteControlNames.substring(rolesAndRouteControlNames.indexOf("::")+2,rolesAndRouteControlNames.length());
        		} else {
        			roleName = rolesAndRouteControlNames;
        		}
        		if( previousRole != null && !previousRole.equals(roleName))
        		{
        			// role changed: store the merged role and process the current entry again
        			Map<String, List<String>> tempHoldMap = new HashMap<String, List<String>>();
        			if(!Util.isEmpty(mergedMap))
        			{
        				// Stepping back one index makes the loop read the entry that revealed the
        				// new role again. With previousRole now equal to that role, the second
        				// pass goes to the else branch and starts the new role's map.
        				i--;
        				tempHoldMap.putAll(mergedMap);
        				mergedMap.clear();
        				// Nulling both lets createMergedList and createRouteControlList start a
        				// fresh map and list, so the stored role keeps only its own route
        				// controls.
        				mergedMap = null;
        				routeControlList = null;
        			}
        			newRoles = populateList(newRoles, tempHoldMap);
             
        		} else {	            	 
        			routeControlList = createRouteControlList(routeControlName, routeControlList);
             
        			mergedMap = createMergedList(mergedMap,roleName,routeControlName,routeControlList);
             
        			// The last entry is stored here because no later role change will flush it.
        			// After a role change at the last index, the repeated pass also lands here.
        			if(i == sizeOfList-1) 
        				newRoles = populateList(newRoles, mergedMap);
        		}           
        		previousRole = roleName;
            }//end of for loop
        }//end of if condition before for loop
        
        if ( log.isInfoEnabled() )
        	log.info("newRoles: "+newRoles);
        return newRoles;
        
    }
    
    private List<String> getFormattedRouteControls(List<Map<String,Object>> rolesAndRouteControlList)
    {
    	List<String> formattedRouteControlList = null;
    	// Returns null, not an empty list, for null or empty input.
    	if(!Util.isEmpty(rolesAndRouteControlList))
    	{
    		formattedRouteControlList = new ArrayList<String>();
    		for(Map<String, Object> routeControlsMap : rolesAndRouteControlList)
    		{
    			// This reverses the row format built above, taking the RTE_CNTL_PROFILE value from
    			// each map.
    			formattedRouteControlList.add((String)routeControlsMap.get(KEY_RTE_CNTL_PROFILE));
    		}
    	}
    	return formattedRouteControlList;
    }
    
    private List<Map<String,List<String>>> populateList(List<Map<String,List<String>>> newList, Map<String, List<String>> finalRoleMap )
    {
    	// An empty list passed in is replaced by a new one, so callers must use the returned list.
    	if(Util.isEmpty(newList))
    	{
    		newList = new ArrayList<Map<String,List<String>>>();
    	}
    	newList.add(finalRoleMap);
    	return newList;
    }
    
    public Map<String,List<String>> createMergedList(Map<String,List<String>> roleMap,String roleName, 
    												String routeControlName, List<String> routeControlList)
    {
    	if(null == roleMap)
    	{
    		roleMap = new HashMap<String, List<String>>();    		
    	}
    	// The list is stored by reference, so later adds to routeControlList show up in this map
    	// until the caller drops the list.
    	roleMap.put(roleName, routeControlList);
    	return roleMap;
    }
    
    private List<String> createRouteControlList(String routeControlName, List<String> routeControlList)
    {
    	if(null == routeControlList)
    	{
    		routeControlList = new ArrayList<String>(); 
    	}
    	// A role without a route control still gets an entry, with an empty list.
    	if(!Util.isEmpty(routeControlName))
    	{
    		routeControlList.add(routeControlName);
    	}
    	return routeControlList;
    }
    
    /**
     * Returns null for null, the same object for a List, and a new one-element list for anything
     * else.
     */
    private static List asList(Object o) {
        List list = null;
        if ( null != o ) {
            if ( o instanceof List ) {
                list = (List)o;
            } else {
                list = new ArrayList();
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Process the looking for IDs in a special format - IDTypes_<type>_<attr> and convert those into the 
     * format exptected by PeopleSoft.
     * @param obj Map<String,Object> 
     * @param ops Map<String, HashMap<String,Operation> >
     * @throws ConnectorException
     */
    private void expandSimplifiedIds(Map<String,Object> obj,
       											Map<String, HashMap<String,Item.Operation> > ops)
    {
        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedIds() : START");

        Map<String, Map<String,Object> > idsByType = new HashMap<String, Map<String,Object> >();

        List<String> toRemove = new ArrayList<String>();

        // Inspect the attributes and look for instances of IDTypes
        for(Map.Entry<String,Object> entry : obj.entrySet())
        {
            String key = entry.getKey();
            // Keys are IDTypes_<type> or IDTypes_<type>_<attr>. They are split on "_", so neither
            // the type nor the attribute name can contain an underscore. Example:
            // IDTypes_EMP_EMPLID = "123" becomes {IDType=EMP, Attributes=[{AttributeName=EMPLID,
            // AttributeValue=123}]}.
            if ( key.startsWith("IDTypes") && key.contains("_") ) {
                String[] parts = key.split("_");
                if ( 2 != parts.length && 3 != parts.length )
                    throw new ConnectorException("Incorrect format for IDTypes: " + key);
                String idType = parts[1];
                String attrName = null;
                if ( parts.length > 2 )
                    attrName = parts[2];

                Object attrVal = entry.getValue();

                // An ID type without attribute whose value is not "true" is ignored.
                // This means that it can't be used to remove an ID.
                if ( null == attrName && null != attrVal && !"true".equalsIgnoreCase(attrVal.toString()) ) {
                    if ( log.isInfoEnabled() )
                        
                    	log.info("Found ID type " + idType + " without attribute/value set to false - ignoring.");
                    // A bare type set to anything but "true" is dropped. A null value falls
                    // through and still creates the type entry.
                    toRemove.add(key);
                    continue;
                }

                if ( log.isInfoEnabled() )
                    log.info("Expanding ID - " + key + " = " + attrVal);

                // One entry per type gathers all of its attributes. IDTypes_EMP = "true" on its
                // own yields {IDType=EMP} with no Attributes.
                Map<String,Object> idObj = idsByType.get(idType);
                if ( null == idObj ) {
                    idObj = new HashMap<String,Object>();
                    idObj.put("IDType", idType);
                    idsByType.put(idType, idObj);
                }

                if ( null != attrName ) {
                    List<Map<String,Object> > oprAliasField = (List<Map<String,Object> >)idObj.get("Attributes");
                    if ( null == oprAliasField ) {
                        oprAliasField = new ArrayList<Map<String,Object> >();
                        idObj.put("Attributes", oprAliasField);
                    }
                    Map<String,Object> keyVal = new HashMap<String,Object>();
                    keyVal.put("AttributeName", attrName);
                    keyVal.put("AttributeValue", attrVal);
                    oprAliasField.add(keyVal);
                }

                // Keys are collected and removed after the loop because removing from obj while
                // iterating its entry set would break the iteration.
                toRemove.add(key);
            }
        }

        // If we found any replace the requested ID information with the expanded version
        if ( !idsByType.isEmpty() ) {
            List<Map<String,Object> > operalias = new ArrayList<Map<String,Object> >();
            // This replaces any value already under IDTypes. The bare key has no "_" and is never
            // consumed by the loop.
            obj.put("IDTypes", operalias);

            for(Map<String,Object> idObj : idsByType.values())
                operalias.add(idObj);

            log.info( "IDTypes expanded to " + operalias );
        }

        for(String remove : toRemove )
            obj.remove(remove);

        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedIds() : END");

    }

    /**
     * Process the EmailAddresses and look for instances of EmailAddresses_<type> or EmailAddresses_<type>_primary
     * and convert them into the correct format.
     * @param obj Map<String,Object> 
     * @param ops Map<String, HashMap<String,Operation> >
     * @throws ConnectorException
     */
    private void expandSimplifiedEmails(Map<String,Object> obj,
       														Map<String, HashMap<String,Item.Operation> > ops)
    {
        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedEmails() : START");

        Map<String,Boolean> primaryByAddr = new HashMap<String,Boolean>();
        Map<String,Boolean> primaryByType = new HashMap<String,Boolean>();
        Map<String,String> typeByAddr = new HashMap<String,String>();

        List<String> toRemove = new ArrayList<String>();

        // Run through the schema and look for EmailAddresses_<type> and EmailAddresses_<type>_primary
        // and re-orient into something we'll be able to merge together.
        for(Map.Entry<String,Object> entry : obj.entrySet())
        {
            String key = entry.getKey();
            if ( key.startsWith("EmailAddresses") && key.contains("_") ) {
                // Break up the key into the individual components
                String[] parts = key.split("_");
                if ( 2 != parts.length && 3 != parts.length )
                    throw new ConnectorException("Incorrect format for EmailAddresses: " + key);
                String emailType = parts[1];

                boolean hasPrimarySuffix = false;
                if ( parts.length > 2 ) {
                    String primary = parts[2];
                    if ( !"primary".equals(primary) )
                        throw new ConnectorException("Incorrect value for primary: " + primary);

                    hasPrimarySuffix = true;
                }

                Object attrVal = entry.getValue();
                if ( log.isInfoEnabled() )
                    log.info("Expanding email address - " + key + " = " + attrVal);

                // A Boolean is allowed only on a _primary key and sets the flag for the whole
                // type. A String on a _primary key marks only that address as primary.
                if ( attrVal instanceof Boolean ) {
                    if ( !hasPrimarySuffix )
                        throw new ConnectorException("Unexpected boolean value for non-primary field: " + key);

                    Object current = primaryByType.get(emailType);
                    // Only one Boolean flag is accepted per type.
                    if ( null != current )
                        throw new ConnectorException("Can only specify primary=true/false for one email address per-type:" + key);

                    if ( log.isInfoEnabled() )
                        log.info("Found primary flag for type " + emailType);

                    primaryByType.put(emailType,(Boolean)attrVal);

                } else if ( null != attrVal ) {
                    String email = (String)attrVal;
                    if ( hasPrimarySuffix ) {
                        if ( log.isInfoEnabled() )
                            log.info("Found primary suffix for email " + email);
                        primaryByAddr.put(email, hasPrimarySuffix);
                    }

                    // This map is keyed by address, so one address given under two types keeps
                    // whichever type is seen last. Null values are dropped, but their keys are
                    // still removed.
                    typeByAddr.put(email,emailType);
                }
                toRemove.add(key);
            }
        }

        // Managed to find some email addresses in the alternate form.  Convert them into the right format.
        if ( !typeByAddr.isEmpty() ) {
            List<Map<String,Object> > emailAddresses = new ArrayList<Map<String,Object> >();
            obj.put("EmailAddresses", emailAddresses);

            for(Map.Entry<String,String> addrAndType : typeByAddr.entrySet())
            {
                String email = addrAndType.getKey();
                String type = addrAndType.getValue();
                boolean primary = false;
                // An address's own primary mark wins over the type flag, and the type flag wins
                // over the default false. Example: EmailAddresses_HOME = "addr2" with
                // EmailAddresses_HOME_primary = true gives addr2 as HOME with primary true. A type
                // flag with no address of that type yields no row.
                Boolean addrIsPrimary = primaryByAddr.get(email);
                if ( null != addrIsPrimary )
                    primary = addrIsPrimary.booleanValue();
                else {
                    Boolean typeIsPrimary = primaryByType.get(type);
                    if ( null != typeIsPrimary )
                        primary = typeIsPrimary.booleanValue();
                }

                Map<String,Object> emailObj = new HashMap<String,Object>();
                emailObj.put("EmailAddress", email);
                emailObj.put("EmailType", type);
                emailObj.put("PrimaryEmail", primary);
                emailAddresses.add(emailObj);
            }
            if ( log.isInfoEnabled() )
                log.info("EmailAddresses expanded to " + emailAddresses);
        }

        // Now remove all of the entries we found in the obj as they were moved in to the correct types
        for(String remove : toRemove )
            obj.remove(remove);

        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedEmails() : END");

    }

    /**
     * create -creates an account through the configured Component Interface
     * and returns the account as read back from PeopleSoft.
     * 
     * @param id String 
     * 		    uniquely identify an Account.
     * @param items List<Item> 
     * 			Supported attributes which can be used
     * @return Result
     * 			
     * @throws ConnectorException
     */
	@Override
	public Result create(String id, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException 
	{
		if ( log.isInfoEnabled() ) {
			log.info("PeopleSoftConnector :: create() : START");
		}
                
		Result result = new Result(Result.Status.Committed);
				
		HashMap<String,HashMap<String, Item.Operation>> options = new HashMap<String,HashMap<String, Item.Operation>>();
		List<String> oldRoleList = null;
		try {
			
			// Only accounts are handled; any other object type fails before a connection is
			// opened.
			if ( !"account".equals(getObjectType()) )
	            throw new ConnectorException("Group Provisioning operation is not supported ");
			
			//Lazy instantiation of ComponentInterface
			if( null == _oAPI )
			{
				configure(objectType, config);
				
				Method method = connectToServer();

				String ciName = config.getTypedAttribute("componentInterface",objectType);

				initializeCI(method, ciName);
			}
                        
			LoggerUtil.setOperation(LoggerUtil.opCreate);
			if (null != items) {
				Map<String, Object> map = null;
				String identityAttr = schema.getIdentityAttribute();
				map = attributesToMap(items,options,identityAttr, id, oldRoleList, Request.Operation.Create);
                
			     // creation of map of attributeNames and attributeValues
			      map = createMap(map,id);
			 }
			
			// The returned object is what PeopleSoft holds after the write, not the items that
			// were sent in.
			Map<String, Object> obj = read(id);
			if (obj != null ) 
			{
				result.setObject(obj);
				if (log.isDebugEnabled())
					log.debug("Refreshing identity done "+id);
			}
			
	      } catch (ConnectorException e) {
	          if ( log.isErrorEnabled() )
	              log.error("Create Operation is Failed due to exception", e);

	          // A ConnectorException is rethrown wrapped and never gets a retry. Only other
	          // exceptions are checked by shouldRetry.
	          throw new ConnectorException(e);
	      } catch (Exception e) {
	          if (shouldRetry(e, null))
	              return new Result(Result.Status.Retry);

	          errorHandler(new ConnectorException(e));
	      } finally {
	          // close runs on success, failure and retry alike.
	          close();
	      }
	      if ( log.isInfoEnabled() )
	          log.info("PeopleSoftConnector :: create() : END");
	      return result;
	}

	/**
	 * delete -deletes a user from PeopleSoft
	 * 
	 * @param id String
	 * 			The Identity user to be deleted
	 * @param options Map<String,Object>            
     * @return Result
     * @throws ConnectorException
	 */
	@Override
	public Result delete(String id, Map<String, Object> options)
			throws ConnectorException, ObjectAlreadyExistsException,
			UnsupportedOperationException {
		if ( log.isInfoEnabled() ) {
			log.info("PeopleSoftConnector :: delete() : START");
		}
        Result result = new Result(Result.Status.Committed);

        try {
        	if( null == _oAPI )
        	{
        		configure(objectType, config);
				
				Method method = connectToServer();

				String ciName = config.getTypedAttribute("componentInterface",objectType);

				initializeCI(method, ciName);				
        	}
        	LoggerUtil.setOperation(LoggerUtil.opDelete);
        	// A null id skips the delete and still reports Committed.
        	if(null != id) {
        		deleteMap(id);
        	}
    	} catch (ConnectorException e) {
    			if ( log.isErrorEnabled() )
    				log.error("Delete User Failed due to exception", e);
    			throw new ConnectorException(e);
    	} catch (Exception e) {
            if ( log.isErrorEnabled() )
                log.error("Delete User Failed due to exception", e);

            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            throw new ConnectorException(e);
        } finally {
            close();
        }
        if ( log.isInfoEnabled() ) {
            log.info("PeopleSoftConnector :: delete() : END");
        }
        return result;
	}
	
	/**
	 * Deletes a user with the given id.
	 * 
	 * @param nativeIdentitifer String
	 * 			The identification attribute of the user.
	 * 
     * @throws ConnectorException
	 */
	 public void deleteMap(String nativeIdentitifer) throws ConnectorException, ObjectNotFoundException
	 {
		if ( log.isInfoEnabled() )
			log.info("PeopleSoftConnector :: delete(): START");
		if ( log.isDebugEnabled() )
			log.debug("delete(): nativeIdentitifer "+nativeIdentitifer);
		boolean throwExceptionDirectly = false;
		// The identity is required
		if(null == nativeIdentitifer) 
		{
			throw new IllegalArgumentException("nativeIdentitifier is null");
		}
		
		PeopleSoft.ComponentInterface deleteCI = null;
		String deleteCIName = config.getTypedAttribute("deleteComponentInterface",objectType);
		
		if(null == deleteCIName)
		{
			throwExceptionDirectly = true;
			throw new ConnectorException("specify deleteCIName for delete operation.");
		}
		if(null != deleteCIName)
		{			
			PeopleSoft psft =new PeopleSoft(_stub);
			
			Object[] ciParamsVal = { deleteCIName };
			Class[] ciParams = { String.class };
			try {
				// getCompIntfc is looked up by reflection on the session class, with the delete CI
				// name as its one String parameter.
				Method m1 = _oSession.getMethod("getCompIntfc", ciParams);
				Object objCI = m1.invoke(_sessObject, ciParamsVal);
				if(log.isInfoEnabled())
					log.info("CI "+objCI);
				if ( objCI != null ){
					if ( log.isDebugEnabled() )
						log.debug("got the handle to  " + objCI);
					deleteCI = psft.getComponentInterface(objCI);
				}
				else {
						// When no handle for the delete CI is returned, the default CI from
						// initializeCI is used instead.
						deleteCI = this._ci;
						if ( log.isDebugEnabled() )
							log.debug("did not get the handle using the default 1 " + deleteCI);
					}
				}
	        catch (Exception e) {
	            if ( log.isErrorEnabled() )
	                log.error("Delete Component Interface Failed due to exception", e);

	            throw new ConnectorException(e);
	        }			
			
		}		
		try 
		{
			// provide the keys for get to for fetching the user information
            Map<String, Object> dataMap = new HashMap<String,Object>();
            // The identity attribute is the only get key, so get() finds the user by native
            // identity alone. The key is also merged into mapAttVal.
            dataMap.put(getIdentityAttribute(), nativeIdentitifer);
            mapAttVal.putAll(dataMap);
            setGetKeys(deleteCI, dataMap);
                        
			boolean getDelUser = deleteCI.get();
			if (getDelUser) 
			{
				if (log.isDebugEnabled())
					log.debug("deleting the user :" + nativeIdentitifer);
				
				// With the delete CI, save() on the fetched user is what removes it; a false
				// result goes to errorHandler.
				boolean saved = deleteCI.save();
				if(!saved)
				{
					errorHandler();
				}
				else {
					if ( log.isDebugEnabled() )
						log.debug("User account with Native ID :"+nativeIdentitifer+ " deleted successfully");
				}
				
			} else {
					if ( log.isErrorEnabled() )
						log.error("User to be deleted with nativeID : "+nativeIdentitifer+ " doesn't exist");
					errorHandler();									
			}
		} catch (ConnectorException e) {
			if (throwExceptionDirectly)
				throw e;
			errorHandler(e);
		} finally {
                    // resetCI runs whether or not the delete succeeded.
                    resetCI();
		}
		if ( log.isInfoEnabled() )
			log.info("PeopleSoftConnector :: delete(): END");
	  }
}
