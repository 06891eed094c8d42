package branobex.connector;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Generic LDAP connector
 */
public class LDAPConnector extends AbstractIQserviceConnector {

	private static Log log = LogFactory.getLog(LDAPConnector.class);

	/**
	 * Instance variables
	 */
	protected DirContext ldapCtx = null;
	public ContainerIterator _currenContainerIterator;
	private int _pageSize;	    
	private Map<String, LdapContext> _domainSettingContextMapForMembership;
        Integer _requestID;
        
       /**
        * Trims spaces around each RDN of a comma-separated DN but keeps case and any space that
        * belongs to a value. Splitting on every comma also splits at escaped commas, so pieces
        * without an unescaped "=" are glued back unchanged. Example: "cn=Doe\, John ,ou=x" splits
        * into "cn=Doe\", " John " and "ou=x" and is rebuilt as "cn=Doe\, John ,ou=x". On any
        * exception the input is returned as given.
        */
       protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
         String containerDN = strDN;
         try {
              if (Util.isNotNullOrEmpty(containerDN)) {
                   String[] splits = containerDN.split(",");
                   // For any DN which is first character is Space or contains spaces at the end.
                   if (null != splits[0]) {
                        splits[0] = splits[0].trim(); // Just remove the leading and trailing 
                        // spaces. DONOT convert to 
                        // lower case
                        if (splits[0].endsWith("\\") && splits[1].contains("=")
                                     && getCountOfChar(splits[0], '\\') % 2 == 1) {
                             // An odd run of trailing backslashes means the last one escaped a
                             // space that trim() just removed, so one space is put back:
                             // "cn=Smith\ " trims to "cn=Smith\" and becomes "cn=Smith\ " again.
                             // The next piece must contain "=", otherwise the backslash escaped a
                             // comma instead. A DN of a single RDN ending in a backslash has no
                             // splits[1]; the exception is caught and the DN is returned as given.
                             splits[0] = splits[0] + " ";
                        }
                   }
                   StringBuilder dnWithoutSpaces = new StringBuilder(splits[0]);
                   for (int cnt = 1; cnt < splits.length; cnt++) {
                        String currentToken = splits[cnt];
                        dnWithoutSpaces.append(",");
                        // Only a piece whose "=" is not escaped starts a new RDN and is trimmed;
                        // the rest continue a value split at an escaped comma and keep their
                        // spaces. A piece starting with "=" makes charAt(-1) throw, which the
                        // catch turns into returning the input unchanged.
                        if (currentToken.contains("=") && currentToken.charAt(currentToken.indexOf("=") - 1) != '\\') {
                             dnWithoutSpaces.append(currentToken.trim());
                        } else {
                             dnWithoutSpaces.append(currentToken);
                        }
                   }
                   containerDN = dnWithoutSpaces.toString().trim();
              }
         } catch (Exception e) {
              if (log.isErrorEnabled()) {
                   log.error(get_requestID()+" Failed to remove spaces for DN " + containerDN, e);
              }
         }
         return containerDN;
    }
     /**
      * Counts the run of token at the end of name, stopping at the first other character; index 0
      * is never checked. A name ending in two backslashes gives 2, an even run, so the last
      * backslash is itself escaped and escapes nothing.
      */
     private int getCountOfChar(String name, char token) {
        int count = 0;
        for (int i = name.length()-1; i > 0; --i) {
             if (name.charAt(i) == token) {
                  ++count;
             } else {
                  break;
             }
        }
        return count;
    }
    /**
	 * This method is used to provision RACF membership in Mainframe/RACF Connector.
	 * 
	 * @param userId - UserID
	 * @param entitlementAttrs - entitlement attributes for group
	 * @param connectionAttrReqs - list of connection attributes request to be provisioned
	 * @param racfDefaultGroup - Default group of the user
	 * @param memberOfGroups - List of all the connections exist on the mainframe
	 * @throws GeneralException
	 * @throws ConnectorException
	 * @throws NamingException
	 * @throws Exception
	 */
	private void provisionRACFMembership( String userId,Hashtable<String,AttributeRequest> entitlementAttrs,List<AttributeRequest> connectionAttrReqs, String racfDefaultGroup, List<String> memberOfGroups)
			throws GeneralException, ConnectorException, NamingException, Exception  {
		
		ProvisioningResult result = null;
		
		boolean modifyConnection =true;

		// A null or empty map does nothing. Whether connection properties may be provisioned is
		// decided once for the whole batch, before any group is touched. Hashtable key order is
		// unspecified, so groups are handled in no fixed order.
		if(entitlementAttrs!=null && !entitlementAttrs.isEmpty())
		{
			String ConnectProDN = getRequiredStringAttribute("racfConnectProfileDN");
			
			//decide whether connection properties may be provisioned with the added groups
			modifyConnection = doModifyConnections(entitlementAttrs, racfDefaultGroup, connectionAttrReqs);
			
			for(String groupId : entitlementAttrs.keySet())
			{
				AttributeRequest req = entitlementAttrs.get(groupId);
				result = new ProvisioningResult();
				// A request mapped to null is skipped and gets no result.
				if(req!=null){

					try{
						// Operations other than Add, Set and Remove change nothing and the request
						// gets a result with no status set here.
						Operation op = req.getOp();
						//add 
						if((op == Operation.Add) || (op == Operation.Set))
						{
							if(modifyConnection)
							{
								// For Set the user is first removed from every group in
								// memberOfGroups, then added to groupId. Removal stops at the
								// first failure whose message lacks ICH03014I; failures containing
								// it are ignored and that group stays in the list.
								if(op == Operation.Set && !Util.isEmpty(memberOfGroups)){
									List<String> removedGroups = new ArrayList<String>();
									for(String memberOfGroup : memberOfGroups)
									{
										try{
											deleteRACFConnection(userId, memberOfGroup, ConnectProDN);
											removedGroups.add(memberOfGroup);
										}catch(Exception exception){
											if(!exception.getMessage().contains("ICH03014I"))
											{
												if (log.isErrorEnabled()) {
													log.error(_requestID+" Error occured while setting group "+groupId+"Unable to remove user "+userId+" from "+memberOfGroup+" : "+ exception.getMessage());
												}
												result.setStatus("failed");
												result.addError("Error occured while setting group "+groupId+"Unable to remove user "+userId+" from "+memberOfGroup+" : "+ exception.getMessage());
												break;
											}
										}
									}
									// Takes the removed groups out of the caller's list, so a
									// later Set in the same batch, and the caller, see only what
									// remains.
									memberOfGroups.removeAll(removedGroups);
									//it is to have only the groups that are not set so that they can be removed later
									if(!Util.isNullOrEmpty(groupId) || result.isFailed())
									{
										if(result.isFailed())
										{
											for(Message m : result.getErrors())
												shouldRetry(null, m.getMessage(), result);

											req.setResult(result);
											continue;
										}
									}
									else
									{
										result.setStatus("committed");
										req.setResult(result);
										continue;
									}
									
								}
								//call to create RACF/Mainframe connection
								createRACFConnection(escapeLDAPSearchFilter(userId), groupId,connectionAttrReqs);
								result.setStatus("committed");
							}
							else
							{
								// Reached only when connection properties are present but not
								// allowed for this batch; Add and Set then fail for this group
								// instead of adding it without properties.
								if (log.isErrorEnabled()) {
									log.error(_requestID+" Unable to add entitlement " +groupId+ " with specified connection properties due to " +
											"modifyAllRACFConnections is unchecked");
								}
								result.setStatus("failed");
								result.addError("Unable to add entitlement " +groupId+ " with specified connection properties due to " +
										"modifyAllRACFConnections is unchecked");
							}
						}
						//delete group
						else if (op == Operation.Remove)
						{
							deleteRACFConnection(userId, groupId,ConnectProDN);
							result.setStatus("committed");
						}
					} catch (NameNotFoundException nameNotFound) {
						// This catch and the next two handle NamingException subclasses and must
						// stay ahead of the general NamingException catch, which Java would
						// otherwise reject as unreachable.
						if (log.isErrorEnabled()) {
							log.error(_requestID+" Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + " for user:"
									+ userId + ".", nameNotFound);
						}
						result.setStatus("failed");
						result.addError("Cannot " + req.getOp().toString()
								+ " entitlement " + groupId + nameNotFound.getMessage());
					} catch (InvalidNameException invalidName) {
						if (log.isErrorEnabled()) {
							log.error(_requestID+" Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + " for user:"
									+ userId + ".", invalidName);
						}
						result.setStatus("failed");
						result.addError("Cannot " + req.getOp().toString()
								+ " entitlement" + groupId + invalidName.getMessage());
					} catch (OperationNotSupportedException notSupported) {
						if (log.isErrorEnabled()) {
							log.error(_requestID+" Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + " for user:"
									+ userId + ".", notSupported);
						}
						result.setStatus("failed");
						result.addError("Cannot " + req.getOp().toString()
								+ " entitlement" + groupId + notSupported.getMessage());
					}catch (NamingException alreadyExistEx) {
						/*
						 * if the connection already exists
						 */
						if (alreadyExistEx.getMessage().contains("ICH03002I") ||
								alreadyExistEx.getMessage().contains("ICH02005I"))
						{
							result.setStatus("committed");
						}
						
						else 
						{
							if (log.isErrorEnabled()) {
								log.error(_requestID+" Cannot " + req.getOp().toString()
										+ " entitlement " + groupId + " for user:"
										+ userId + ".", alreadyExistEx);
							}
							result.setStatus("failed");
							result.addError("Cannot " + req.getOp().toString()
									+ " entitlement " + groupId + alreadyExistEx.getMessage());
						}
					}
					// Every error of a failed result goes through shouldRetry before the result is
					// attached.
					if(result.isFailed())
					{
						for(Message m : result.getErrors())
							shouldRetry(null, m.getMessage(), result);
					}
					req.setResult(result);
				}
			}
		}
	}
    /**
	 * 
	 * This method is to split the string into array of strings using regex and return
	 * the mentioned index element of the array
	 * 
	 * @param strToSplit - string to split
	 * @param splitter - regex to be used for split
	 * @param position - index element to return
	 * @return - element at specfied index
	 */
	public String getSplittedValue(String strToSplit, String splitter, int position){
		// splitter is a regular expression, so characters such as "." or "|" need escaping.
		// Returns null, after logging, for a null input or a position outside the pieces. Example:
		// ("CN=name", "=", 1) gives "name"; ("a=b=c", "=", 1) gives "b".
		String val = null;

		try{
			
			String[] arr = strToSplit.split(splitter);
			if(position<0 || arr==null || arr.length<=position)
				throw new ConnectorException(_requestID+" Unable to find component "+strToSplit+" value");

			val = arr[position].trim();
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Cannot get Splitted String value for String:" + strToSplit+e.getMessage());
			}
		}
		return val;
	}
	/**
	 * Get the required component value from DN 
	 * CN=name,OU=RACF,O=LOM,C=US  
	 * if pos=1 returns CN value ("name") and if pos=4 returns C value ("US")
	 * 
	 * @param DN - 
	 * @param pos - return that value, if DN =CN=name,OU=RACF 1 returns name 2 returns RACF
	 * @return
	 */
	public String getDNComponentValue(String DN,int pos){
		String val = null;

		try{
			// LdapName indexes RDNs from the right, index 0 being the last one (C=US in the
			// example above), so pos counts from the left via size - pos. A pos of 0 or below
			// overruns the index and yields null, as does an unparsable DN.
			LdapName ldapName = new LdapName(DN);
			if(pos>ldapName.size())
				throw new ConnectorException(_requestID+" Component position "+pos+" cannot be greater than DN length "+ldapName.size());

			String temp =(String) ldapName.get(ldapName.size()-pos);
			val = getSplittedValue(temp, "=", 1);
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Could not find DN component value. Error:" + e.getMessage());
			}
		}
		return val;
	}
	/**
	 * Creates RACF connection DN and binds the connection 
	 * 
	 * 
	 * @param userDN - DN syntax of a user
	 * @param groupDN - DN syntax of a group, like 123456TEST
	 * @param connectionAttrs - set of attribute requests for connection to add
	 * @throws NamingException 
	 * @throws OperationNotSupportedException 
	 * @throws GeneralException 
	 */
	public void createRACFConnection(String userDN,String groupDN,List<AttributeRequest> connectionAttrs ) throws OperationNotSupportedException, NamingException, ConnectorException, GeneralException
	{
		// Throws ConnectorException before any attribute is built if either id cannot be read from
		// its DN.
		String connectDN = buildRACFConnectString(userDN, groupDN);
		boolean setGroupAsConnectionOwner = getBooleanAttribute("setGroupAsConnectionOwner");

		// Attribute ids ignore case, so a later put with the same id replaces an earlier one: the
		// owner and objectClass puts below override same-named request attributes.
		BasicAttributes attrs = new BasicAttributes(true); 

		/*
		 * add connection connectionAttrs to LDAP 
		 */
		if(!Util.isEmpty(connectionAttrs))
			for(AttributeRequest connectionAttr : connectionAttrs)
			{
				// The attribute name is the part after the first underscore; a name without one is
				// used whole. Example: "x_y" becomes "y".
				String attrName = connectionAttr.getName().substring(connectionAttr.getName().indexOf('_') + 1);
				Object attrVal = connectionAttr.getValue();

				// set the connection connectionAttrs
				attrs.put(getBasicAttribute(attrName, attrVal));
			}

		if(setGroupAsConnectionOwner)
		{
			if (log.isDebugEnabled()) {
				log.debug(_requestID+" Setting : "+groupDN+" as conection owner for "+connectDN);
			}
			attrs.put(getBasicAttribute("racfconnectowner", groupDN));
		}

		//add required attributes -- Object class 
		attrs.put(new BasicAttribute("objectClass","racfconnect"));
		LdapName ldName=new LdapName(connectDN);

		// With no context the bind is skipped without error and the caller still records the
		// request as committed.
		if(ldapCtx!=null)
			ldapCtx.bind(ldName, null, attrs);

	}

	/**
	 * 
	 * Deletes RACF connection DN by unbinding it.
	 * 
	 * @param userDN - DN syntax of a user
	 * @param groupDN - DN syntax of a groups, like 123456@USER-EST 
	 * @param ConnectProDN - profile DN,  like ou=connect,OU=RACF,O=LOM,C=US
	 * @throws OperationNotSupportedException
	 * @throws NamingException
	 * @throws ConnectorException
	 */
	public void deleteRACFConnection(String userDN,String groupDN, String ConnectProDN) throws OperationNotSupportedException, NamingException, ConnectorException
	{
		// Builds the same connection DN as buildRACFConnectString, but under the ConnectProDN
		// passed in.
		String userId = getDNComponentValue(userDN, 1);
		String groupId = getDNComponentValue(groupDN, 1);

		if( Util.isNotNullOrEmpty(userId) && Util.isNotNullOrEmpty(groupId))
		{
			// e.g. process connections for Racf groups object class

			String connectDN = new StringBuilder().append("racfuserid=").append(userId)
					.append("+").append("racfgroupid").append("=").append(groupId)
					.append(",").append(ConnectProDN).toString();

			if (log.isInfoEnabled()) {
				log.info(_requestID+" DN for removing user from a group :" + connectDN);
			}
			LdapName ldName=new LdapName(connectDN);

			if(ldapCtx!=null)
				ldapCtx.unbind(ldName);
		}
		else{

			if (log.isErrorEnabled()) {
				log.error(_requestID+" Could not resolve userDN/groupDN component value.");
			}
			throw new ConnectorException(_requestID+" Could not resolve userDN/groupDN component value.");
		}

	}

	/**
	 * creates search DN
	 * 
	 * @param DN - e.g. "BRANOBEX_GRP,RACFGroupProfileDN"
	 * @param objectType - account/group
	 * @return
	 */
	protected String getRACFSearchDN(String DN, String objectType) {
		StringBuilder searchDN= new StringBuilder();
		try{
			// A DN naming profiletype or starting with racfid is kept, except for a group search
			// under a profiletype RDN whose value contains "user" in any case; its first RDN is
			// swapped, so "profiletype=USER,cn=RACF" becomes "profiletype=group,cn=RACF".
			if(DN.toLowerCase().contains("profiletype")||DN.toLowerCase().startsWith("racfid")){
				if(DN.toLowerCase().startsWith("profiletype")&& objectType.equalsIgnoreCase("group")){
					String value = getDNComponentValue(DN, 1);
					if(value.toLowerCase().contains("USER".toLowerCase())){
						searchDN.append("profiletype");
						searchDN.append("=");
						searchDN.append("group");
						searchDN.append(DN.substring(DN.indexOf(",")));
					}
					else{
						searchDN.append(DN);
					}
				}
				else{
					searchDN.append(DN);
				}
			}
			else{
				// Any other DN gets a prefix: "ou=RACF,o=x" becomes "profiletype=USER,ou=RACF,o=x"
				// for accounts and "profiletype=group,ou=RACF,o=x" for any other objectType.
				searchDN.append("profiletype");
				searchDN.append("=");
				if (objectType.equalsIgnoreCase("account")) {
					searchDN.append("USER");
				} else {
					searchDN.append("group");
				}
				searchDN.append(",");
				searchDN.append(DN);
			}
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Excetion occured in getRACFSearchDN: ", e);
			}
			// On failure, for example a null component value or a null objectType where it is
			// compared, the DN is returned unchanged.
			searchDN= new StringBuilder(DN);
		}
		
		if (log.isDebugEnabled()) {
			log.debug(_requestID+" searchDN :"+searchDN);
		}
		return searchDN.toString();
	}

	 /**
	 * Modify RACF connection attribute requests 
	 * 
	 * @param userDN
	 * @param groupDN
	 * @param connectionAttrs - connection attribute name values to modify
	 * @throws GeneralException 
	 * @throws ConnectorException 
	 * @throws NamingException 
	 */
	protected void modifyRACFConnectionAttributes(String userDN,String groupDN, List<AttributeRequest> connectionAttrs) throws GeneralException, NamingException, ConnectorException
    {

		List<ModificationItem> modsList = new ArrayList<ModificationItem>();
		BasicAttribute attribute =null;
		boolean setGroupAsConnectionOwner = getBooleanAttribute("setGroupAsConnectionOwner");

		if(!Util.isEmpty(connectionAttrs)){
			for(AttributeRequest connectionAttr : connectionAttrs)
			{
				String attrName = connectionAttr.getName().substring(connectionAttr.getName().indexOf('_') + 1);
				Object attrVal = connectionAttr.getValue();

				// Add with an empty value is skipped; Remove or Set with an empty value drops the
				// whole attribute; Remove with a value removes only those values; Set with a value
				// replaces them. Other operations add nothing.
				if(connectionAttr.getOperation().equals(ProvisioningPlan.Operation.Add))
				{
					if(attrVal==null||attrVal.equals(""))
						log.warn(_requestID+" No value specified for attribute. Skipping attribute");
					else{

						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:ADD value:<hidden>");
						}
						attribute = getBasicAttribute(attrName, attrVal);
						modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, attribute));
					}
				}
				else if (connectionAttr.getOperation().equals(ProvisioningPlan.Operation.Remove))
				{
					if(attrVal==null||attrVal.equals("")){
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attrName)));
					}
					else{
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REMOVE value:<hidden>");
						}
						attribute = getBasicAttribute(attrName, attrVal);
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attribute));
					}
				}
				else if (connectionAttr.getOperation().equals(ProvisioningPlan.Operation.Set))
				{
					if(attrVal==null||attrVal.equals(""))
					{
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attrName)));
					}
					else{
						if (log.isDebugEnabled()) {
							log.debug(_requestID+" attribute:"+attrName+" operation:REPLACE value:<hidden>");
						}
						attribute = getBasicAttribute(attrName, attrVal);
						modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
					}
				}

			}
		}
		// Runs even when no modification is queued, and throws if either id cannot be resolved.
		String connectDN = buildRACFConnectString(userDN, groupDN);
		//if set connection owner is true add owner as a group
		if(setGroupAsConnectionOwner)
		{
			if (log.isDebugEnabled()) {
				log.debug(_requestID+" Setting : "+groupDN+" as conection owner for "+connectDN);
			}

			attribute = getBasicAttribute("racfconnectowner", groupDN);
			// Appended last, so this replace wins over any racfconnectowner change in the request.
			modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
		}

		ModificationItem[] modsArr=modsList.toArray(new ModificationItem[modsList.size()]);
		// An empty list makes no LDAP call.
		if(modsArr!=null && modsArr.length>0)
		{
			LdapName ldName=new LdapName(connectDN);
			if(ldapCtx!=null)
				ldapCtx.modifyAttributes(ldName, modsArr);
		}
    }

	/**
	 * Builds RACF connection String
	 * 
	 * @param userDN
	 * @param groupDN
	 * @return
	 * @throws GeneralException
	 * @throws ConnectorException
	 */
	protected String buildRACFConnectString(String userDN, String groupDN)
			throws GeneralException, ConnectorException {
		String ConnectProDN = getRequiredStringAttribute("racfConnectProfileDN");

		String userId = getDNComponentValue(userDN, 1);
		String groupId = getDNComponentValue(groupDN, 1);
		String connectDN = "";

		if( Util.isNotNullOrEmpty(userId) && Util.isNotNullOrEmpty(groupId))
		{
			connectDN = new StringBuilder().append("racfuserid=").append(userId)
					.append("+").append("racfgroupid").append("=").append(groupId)
					.append(",").append(ConnectProDN).toString();
			if (log.isInfoEnabled()) {
				log.info(_requestID+" DN for adding/removing/modifying connection :" + connectDN);
			}
		}
		else{
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Could not resolve userDN/groupDN component value.");
			}
			throw new ConnectorException(_requestID+" Could not resolve userDN/groupDN component value.");
		}
		return connectDN;
	}

	/**
	 * 
	 * This method is used to determine whether to add properties to all connections or not for mainframe/RACF connector
	 * 
	 * 		NOTE : 
	 * 		The current behavior is:
	 * 				When Modifying Entitlements:
							If adding Entitlements one at a time, provision properties only to the newly added entitlement.
							If adding multiple Entitlements, do not provision properties.
							Properties on existing connections are NOT changed when modifying Entitlements and
							setting properties via Entitlements is disabled
	 * 
	 * 	When Modifying Attributes, modify specified properties on all groups
	 * 
	 * @param entitlementAttrs4Groups - entitlement attributes for group
	 * @param racfDefaultGroup - Default group of the user
	 * @param connectionAttrs - list of connection attributes request to be provisioned
	 * @return - true/false based on 'provisionPropertiesToAllConnections' set value and above conditions
	 */
	protected boolean doModifyConnections(Hashtable<String,AttributeRequest> entitlementAttrs4Groups, String racfDefaultGroup, List<AttributeRequest> connectionAttrs)throws ConnectorException
	{
		boolean modifyAllRACFConnections = true;
		
		// Without connection attributes there is nothing to restrict, so the result is true.
		if(!Util.isEmpty(connectionAttrs))
		{
			// should we add connections attributes to all groups or specified groups
			modifyAllRACFConnections = getBooleanAttribute("provisionPropertiesToAllConnections");
			
			// With the flag off the result is true only when exactly one entitlement is Add or Set
			// and, if a default group is configured, some entitlement of any operation names it,
			// ignoring case. With default group G1: {G1 Add} gives true, {G2 Add} false, {G2 Add,
			// G3 Add} false; with no default group {G2 Add} gives true. An empty map keeps false.
			if(!modifyAllRACFConnections)
			{
				if(entitlementAttrs4Groups != null && !entitlementAttrs4Groups.isEmpty()){
				
					int addGroupsCount = 0;
					boolean isDefaultGrpEntitlement = false;
					
					for(String groupId : entitlementAttrs4Groups.keySet())
					{
						Operation op = entitlementAttrs4Groups.get(groupId).getOp();
						if( (op == Operation.Add) || (op == Operation.Set))
							addGroupsCount++;
						
						//is default group entitlement
						if(Util.isNotNullOrEmpty(racfDefaultGroup)&&
								racfDefaultGroup.equalsIgnoreCase(groupId))
							isDefaultGrpEntitlement = true;
					}
					
					if(addGroupsCount==1)
					{
						modifyAllRACFConnections = true;
			
						
						if(Util.isNotNullOrEmpty(racfDefaultGroup)&& !isDefaultGrpEntitlement)
							modifyAllRACFConnections = false;
						
					}
				}
			}
		}
		
		return modifyAllRACFConnections;
	}
	/**
	 * This method is used to convert SID (in bytes) to String
	 * 
	 * @param SID - bytes[] from SID
	 * @return - String SID
	 */
	public static String SIDToString(byte[] SID)
	{
           String strSID = "S";
	        
            long version = SID[0];
            strSID = strSID + "-" + Long.toString(version);

            long authority = SID[4];
            for (int i = 0; i < 4; i++)
            {
                authority <<= 8;
                authority += SID[4 + i] & 0xFF;
            }
            strSID = strSID + "-" + Long.toString(authority);

            long count = SID[2];
            count <<= 8;
            count += SID[1] & 0xFF;
            for (int j = 0; j < count; j++)
            {
                // Bytes are masked with 0xFF because Java bytes are signed; without it a byte of
                // 0xF0 would subtract. Sub-authority j is four bytes, least significant first, at
                // offsets 8+4j to 11+4j, so the array needs at least 8 + 4*count bytes (28 for
                // count 5) or indexing throws.
                long rid = SID[11 + (j * 4)] & 0xFF;
                for (int k = 1; k < 4; k++)
                {
                    rid <<= 8;
                    rid += SID[11 - k + (j * 4)] & 0xFF;
                }

                strSID = strSID + "-" + Long.toString(rid);
            }

            return strSID;
	}
	
	/**
	 * @return the _domainSettingContextMapForMembership
	 */
	public Map<String, LdapContext> getDomainSettingContextMapForMembership() {
		return _domainSettingContextMapForMembership;
	}
	/**
	 * @param _domainSettingContextMapForMembership the _domainSettingContextMapForMembership to set
	 */
	public void setDomainSettingContextMapForMembership(
			Map<String, LdapContext> _domainSettingContextMapForMembership) {
		this._domainSettingContextMapForMembership = _domainSettingContextMapForMembership;
	}
        public int getPageSize() {
		return _pageSize;
	}
	public void setPageSize(int pageSize) {
		_pageSize = pageSize;
	}
		public ContainerIterator getCurrenContainerIterator() {
		return _currenContainerIterator;
	}
	public void setCurrenContainerIterator(
			ContainerIterator currenContainerIterator) {
		_currenContainerIterator = currenContainerIterator;
	}

	/**
	 * Object is in filter scope of the iterator scope.
	 * If ou is present in search DN for iterator and same OU is in in the base DN 
	 * of the iterator we have to return object in iterator
	 * @param objectDN
	 * @param schema
	 * @param ldapContext
	 * @return
	 * @throws ConnectorException
	 */
	private boolean isObjectInIterateFilterScope(String objectDN, Schema schema, LdapContext ldapContext) throws ConnectorException{

		boolean inScope = false;
		try{
			String searchDN = "";

			// A non-empty searchDNs list takes precedence over the single searchDN; the first
			// entry in scope ends the loop.
			List<Map<String, Object>> baseDns =  (List<Map<String,Object>>) getSchemaConfig(schema,"searchDNs");
			if(Util.size(baseDns)>0)
			{
				for(Map<String,Object> settings: baseDns)
				{
					searchDN = (String) settings.get("searchDN");

					inScope = isInFilterScope(searchDN, ldapContext, objectDN, schema);
					if(inScope)
						break;
				}
			}
			else
			{
				String baseDn = (String) getSchemaConfig(schema,"searchDN");
				inScope = isInFilterScope(baseDn, ldapContext, objectDN, schema);
			}

		}catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(_requestID+" Caught exception during checking isObjectInIterateFilterScope : ", e);
			}
			// Only the message is carried on; the stack trace is in the log entry above.
			throw new ConnectorException(e.getMessage());
		}

		return inScope;
	}
	
	public String replaceDoubleSlash(String objectID)
	{
		if(Util.isNotNullOrEmpty(objectID))
		{
			// In Java source "\\\\" is two backslashes; they become a backslash followed by 5C.
			// Quotes are escaped after this pass so that a backslash already before a quote, plus
			// the one added, is not rewritten as 5C. Example: a, two backslashes, b, quote, c
			// becomes a\5Cb\"c.
			objectID = objectID.replace("\\\\", "\\5C");
			objectID = objectID.replace("\"", "\\\"");
		}
		return objectID;
	}	
	/**
	 * Replaces each of the given characters in the value with "\" followed by its hex code
	 * @param objectID
	 * @param escapeCharacters
	 * @return
	 */
	public String replaceCharToHex(String objectID,String escapeCharacters)
	{
		// Hex is lowercase and unpadded: "," becomes "\2c" and a tab "\9". Characters are handled
		// in the listed order, so a backslash listed after others also rewrites the backslashes
		// inserted for them: with ",\" the value "a,b" ends as "a\5c2cb". A null list or an empty
		// value returns objectID unchanged.
		if(Util.isNotNullOrEmpty(objectID) && null!=escapeCharacters)
		{
			for(int i=0;i<escapeCharacters.length();i++)
				objectID = objectID.replace(escapeCharacters.charAt(i)+"", "\\"+Integer.toHexString(escapeCharacters.charAt(i)));
			
		}
		return objectID;
	}
	
}
