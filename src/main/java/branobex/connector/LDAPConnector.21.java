package branobex.connector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.TracedKeyValueParams;
import branobex.tools.TracedSpecialCase;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector
{
	/* Logger */
	private static Log log = LogFactory.getLog(LDAPConnector.class);
	
	/* LDAP context */
	protected DirContext ldapCtx = null;
	
	protected String serverType = null;
	
	Integer _requestID;
	
	
	/**
	 * Wraps a membership value with the schema's memberPrefix and memberSuffix, if both are configured
	 * @param membershipAttrVal
	 * @param schema
	 * @param forFilter
	 * @return formated value
	 */
	public String formatObjectId(String membershipAttrVal,Schema schema,boolean forFilter)
	{
		String objectIdPrefix = null;
		String objectIdSuffix = null;
		objectIdSuffix = schema.getStringAttributeValue("memberSuffix");
		objectIdPrefix = schema.getStringAttributeValue("memberPrefix");
		
		// The value is wrapped only when both prefix and suffix are configured. With only one of
		// them set, it is returned unchanged.
		if(!Util.isNullOrEmpty(objectIdSuffix) && !Util.isNullOrEmpty(objectIdPrefix))
		{
			// For filters the prefix and suffix get wildcards so that complex values still match.
			// With prefix "uid=", suffix ",ou=people" and value "jdoe" the plain result is
			// "uid=jdoe,ou=people" and the filter form is "uid=*jdoe*,ou=people".
			if(forFilter)
			{
				//In case of usage in filter, appropriate wildcards needs to be added to handle providing membership functionality for complex values
				objectIdSuffix = "*" + objectIdSuffix;
				objectIdPrefix = objectIdPrefix + "*";				
			}
		
			membershipAttrVal = objectIdPrefix + membershipAttrVal + objectIdSuffix;
		}
		
		return membershipAttrVal;
	}
	
	
	/***
	 * Deletes the object identified by the request's native identity
	 */
	public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req)
	{
		ProvisioningResult result = new ProvisioningResult();
		String objectId = "";

		try
		{
			objectId = req.getNativeIdentity();
			
			if (ldapCtx == null)
				throw new ConnectorException(_requestID + " Invalid connection object.Cannot handle transaction");
			
			// When charsToEscapeInDN is configured the DN is escaped with
			// escapeCharsWhileProvisioning. Otherwise it goes through escapeLDAPSearchFilter. The
			// same rule is used for group DNs in provisionGroupMembership.
			if(!Util.isAnyNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
			{
				objectId = escapeCharsWhileProvisioning(objectId);
				ldapCtx.destroySubcontext(objectId);
			}
			else
			{
				ldapCtx.destroySubcontext(this.escapeLDAPSearchFilter(objectId));
			}
			
			// The result is committed only after destroySubcontext returns without error.
			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
			if (log.isInfoEnabled())
				log.info(_requestID + " Deleted object: " + objectId);
		}
		catch (Exception ex)
		{
			// On RACFLDAP an IKJ56702I message is treated as a successful delete
			if (this.serverType.equalsIgnoreCase("RACFLDAP") && ex.getMessage().contains("IKJ56702I"))
			{
				result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				log.info("Deleted object:" + objectId);
			}
			else
			{
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				result.addError(ex.getMessage());

				if (log.isErrorEnabled())
					log.error(_requestID + " Failed to delete object[" + objectId + "]:" + ex.getMessage(), ex);
			}
		}
		return result;
	}
	
	/**
	 * Puts every group value of the attribute request into the entitlement map, keyed by group.
	 * A value that cannot be converted to a list is stored as a single entry.
	 * 
	 * @param entitlementAttrs4Groups - post call holds all the groups where user entitlements need to be added/removed
	 * @param attrRequest  - PlanAttributeRequest
	 * @param attrName - attribute name
	 * @param attrVal - attribute value(s) of the request
	 */
	protected void insertGroupEntitlements(Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementAttrs4Groups,
											ProvisioningPlan.AttributeRequest attrRequest,
											String attrName,
											Object attrVal)
	{
		Object[] groups = null;
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " attribute: " + attrName + " values: " + attrVal.toString() + " operation: " + attrRequest.getOperation().toString());
			}
			
			// A single value or a list both become an array of groups. If the conversion throws,
			// the whole value is stored as one key.
			List groupsList = Util.asList(attrVal);
			
			if (groupsList != null)
			{
				groups = groupsList.toArray();
			}
		}
		catch (Exception e) 
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Could not convert attribute value: " + attrVal + " to List type: " + e.getMessage() + ".  Treating it as a scalar");				
			}
			
			if (null != entitlementAttrs4Groups)
				entitlementAttrs4Groups.put(attrVal.toString(), attrRequest);
			
			return;
		}
		
		if (groups != null)
		{
			for (Object group : groups)
			{
				if (log.isDebugEnabled())
				{
					log.debug(_requestID + " group: " + group.toString() + " operation: " + attrRequest.getOperation().toString());
				}
				try
				{
					// Hashtable rejects null keys and values. A value that cannot be stored is
					// logged and skipped, and the rest still go in. A repeated group name keeps
					// the last request.
					if (null != entitlementAttrs4Groups)
						entitlementAttrs4Groups.put(group.toString(), attrRequest);
				}
				catch (Exception e)
				{
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + " Could not insert value: " + group.toString() + " into entitlement cache: " + e.getMessage());
					}
				}
			}
		}
		else
		{
			if (log.isWarnEnabled())
			{				
				log.warn(_requestID + " No values found or attribute: " + attrName);
			}
		}
	}
	
	/**
	 * Creates a filter to get appropriate group membership
	 * 
	 * @return the filter, or null if it could not be created
	 */
	private String getMembershipFilter(String userId, String grpMembershipAttr,String type)
	{
		String filter = null;
		
		try
		{
			Schema schema = getSchema(type);
			// The value is escaped before formatObjectId adds its wildcards, so the added '*' stay
			// wildcards while any '*' in the user id is matched literally.
			userId = formatObjectId(escapeFilterValue(userId),schema,true);
			// Example: object type "groupOfNames" and attribute "member" give
			// "(&(objectclass=groupOfNames)(member=uid=*jdoe*,ou=people))". Any failure leaves the
			// filter null.
			filter = "(&(objectclass=" + schema.getNativeObjectType() + ")(" + grpMembershipAttr + "=" + userId +"))";
			
		}
		catch(Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Membership filter creation failed for user [" + userId +"]:" + e.getMessage(), e);
			}
		}
	
		return filter;
	}
	
	/**
	 * Escapes special characters of an assertion value used within a search filter (RFC 4515)
	 * @param value
	 * @return escaped value
	 */
	private static String escapeFilterValue(String value)
	{
		// A null value returns null. Each special character becomes a backslash and two hex
		// digits, so "a*b" becomes "a\2ab".
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Handles provisioning for old config
	 * 
	 * @param entitlementAttrsMap
	 * @param groupObjectType
	 * @param grpMembershipAttr
	 * @param memberOfGroups
	 * @throws GeneralException
	 * @throws ConnectorException
	 * @throws NamingException
	 * @throws Exception
	 */
	private void provisionGroupMembershipForNisPosixWithOldConfig(String objectId, HashMap<String, Hashtable<String, ProvisioningPlan.AttributeRequest>> entitlementAttrsMap, String groupObjectType, String grpMembershipAttr, List<String> memberOfGroups) throws GeneralException, ConnectorException, NamingException, Exception
	{
		Hashtable<String, ProvisioningPlan.AttributeRequest> posixGroupEntitlements = null;
		Hashtable<String, ProvisioningPlan.AttributeRequest> nisNetGroupEntitlements = null;
		String refAttribute = "";
		
		//old config
		if (groupObjectType.equalsIgnoreCase("posixgroup"))
		{
			posixGroupEntitlements = entitlementAttrsMap.get(groupObjectType);
			
			//support for old config
			refAttribute = getGroupMembershipAttribute("posixGroup_Member_Attribute");
			
			// Work is done only when a reference attribute is configured and there are
			// entitlements for this group type. A user without a value for that attribute fails
			// every entitlement of the type.
			if (refAttribute != null && (posixGroupEntitlements != null) && (!posixGroupEntitlements.isEmpty()))
			{
				String posixMemberValue = evaluateGroupMemberId(objectId, refAttribute);
						
				if (posixMemberValue != null)
				{
					provisionGroupMembership(posixMemberValue, "memberUid", posixGroupEntitlements, null, memberOfGroups);
				}
				else
				{
					updateEntitlementRequestFailure(posixGroupEntitlements, "No value found for attribute " + refAttribute + " of user " + objectId + " required for posixgroup functionality");
				}
			}
		}
		else if (groupObjectType.equalsIgnoreCase("nisNetgroup"))
		{				
			nisNetGroupEntitlements = entitlementAttrsMap.get(groupObjectType);
			//support for old config
			refAttribute = getGroupMembershipAttribute("nisNetGroupTriple_Member_Attribute");

			if (refAttribute != null && (nisNetGroupEntitlements != null) && (!nisNetGroupEntitlements.isEmpty()))
			{					
				String nisNetGroupMemberValue = evaluateGroupMemberId(objectId, refAttribute);
				
				if (nisNetGroupMemberValue != null)
				{
					String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
					// Any brace setting other than "(" is resolved into an opening and a closing
					// brace, and these wrap the triple instead of parentheses.
					if(braceOverride != null && !braceOverride.equalsIgnoreCase("("))
					{
						if (log.isDebugEnabled())
						{
							log.debug(_requestID + " Brace type '"+ braceOverride + "' configured for nisNetGroupTriple");
						}
						
						StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
						StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
						
						this.resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
						nisNetGroupMemberValue = nisNetGroupTripleOpenBrace.toString() + "," + nisNetGroupMemberValue + "," + nisNetGroupTripleClosingBrace.toString();
					}
					else
					{
						// By default the member value fills the user slot of a (host,user,domain)
						// triple, so "jdoe" becomes "(,jdoe,)".
						nisNetGroupMemberValue = "(," + nisNetGroupMemberValue + ",)";
					}
					
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + " nisNetGroupMember value:" + nisNetGroupMemberValue);
					}
					provisionGroupMembership(nisNetGroupMemberValue, "nisnetgrouptriple", nisNetGroupEntitlements, null, memberOfGroups);
				}
				else
				{
					updateEntitlementRequestFailure(nisNetGroupEntitlements, "No value found for attribute " + refAttribute + " of user " + objectId + " required for nisnetgroup functionality");
				}

			}
		}
		
		if (log.isInfoEnabled())
		{
			log.info(_requestID + " Completed provisioning entitlements for object:" + objectId);
		}
	}
	
	/**
	 * Adds/Removes/Sets the user's value in the membership attribute of each requested group
	 * @param userId
	 * @param grpMembershipAttr
	 * @param entitlementAttrs
	 * @param type
	 * @param memberOfGroups
	 * @throws GeneralException
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void provisionGroupMembership(String userId, String grpMembershipAttr, Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementAttrs, String type, List<String> memberOfGroups) throws GeneralException, ConnectorException, NamingException, Exception
	{
		ProvisioningResult result = null;
		
		if ((null != entitlementAttrs) && (!entitlementAttrs.isEmpty()))
		{
			String membershipFilter = null;
			//fetch existing groups - used to skip add/remove requests that would be no-ops
			boolean queryUserMembershipRequired = getBooleanAttribute("queryUserMembership");
			if(queryUserMembershipRequired)
			{
				// A non-empty type other than "group" builds the filter from that type's schema.
				// Otherwise the filter depends on the membership attribute.
				if(Util.isNotNullOrEmpty(type) && !type.equalsIgnoreCase("group"))
				{
					
					membershipFilter = getMembershipFilter(userId,grpMembershipAttr,type);
	
				}
				else if (grpMembershipAttr.equalsIgnoreCase("nisnetgrouptriple"))
				{
					membershipFilter = getNisNetGroupMembershipFilter(userId);
				}
				else if (grpMembershipAttr.equalsIgnoreCase("memberUid"))
				{
					membershipFilter = "(&(objectclass=posixgroup)(memberuid=" + escapeFilterValue(userId) + "))";
				}
				// This replaces the caller's memberOfGroups with the freshly queried membership.
				// The no-op checks below and the Set removals work from this list.
				memberOfGroups = getGroupMembership(userId,membershipFilter,type);
			}
						
			String modValue = null;
			
			for (String groupId : entitlementAttrs.keySet())
			{				
				//instantiate default result
				result = new ProvisioningResult();
				// modValue is reset to the user id on every pass.
				modValue = userId;
				
				ProvisioningPlan.AttributeRequest req = entitlementAttrs.get(groupId);
				
				if (req != null)
				{					
					ProvisioningPlan.Operation op = req.getOp();
					
					if(queryUserMembershipRequired)
					{
						// With membership known, adding to a group the user is already in, or
						// removing from one the user is not in, is committed with a warning and no
						// directory call is made.
						if ( (op == ProvisioningPlan.Operation.Add) || (op == ProvisioningPlan.Operation.Set))
						{
							if ((memberOfGroups != null) && (memberOfGroups.contains(groupId)))
							{
								result.setStatus(ProvisioningResult.STATUS_COMMITTED);
								result.addWarning("User is already a member of " + groupId + ".  Cannot re-add entitlement");
								req.setResult(result);
								continue;
							}
								
						}
						else if (( op== ProvisioningPlan.Operation.Remove) &&
								(memberOfGroups != null) && (!memberOfGroups.contains(groupId)))
						{
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							result.addWarning("User is not a member of " + groupId + ".  Cannot remove non-existing entitlement");
							req.setResult(result);
							continue;
						}
				
					}
					
					ModificationItem[] mods = new ModificationItem[1];
					
					Attribute mod0 = new BasicAttribute(grpMembershipAttr, modValue);
	
					if (op == ProvisioningPlan.Operation.Remove)
					{
						if (log.isInfoEnabled())
						{
							log.info(_requestID + " Removing entitlement for user:" + userId + " from group:" + groupId);
						}
						mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod0);
					}
					else if (op == ProvisioningPlan.Operation.Add)
					{
						if (log.isInfoEnabled())
						{
							log.info(_requestID + " Adding entitlement for user:" + userId + " to group:" + groupId);
						}
						mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod0);
					}
					else if ( (op == ProvisioningPlan.Operation.Set))
					{
						if (log.isInfoEnabled())
						{
							log.info(_requestID + " Setting entitlement for user:" + userId + " to group:" + groupId);
						}
						//Remove user from all existing groups before adding to the set group
						
						if (!Util.isEmpty(memberOfGroups))
						{
							// Set first removes the user from every group it currently belongs to,
							// and stops at the first removal that fails. Only groups that were
							// actually removed are tracked.
							List<String> removedGroups = new ArrayList<String>();
							ModificationItem[] modList = null;
							for (String memberOfGroup : memberOfGroups)
							{
								try
								{
									modList = new ModificationItem[1];
									modList[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(grpMembershipAttr, modValue));
									if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
									{
										String memberOfGroupgroupId = memberOfGroup;
										if(Util.isNotNullOrEmpty(memberOfGroup))
										{
											memberOfGroupgroupId = escapeCharsWhileProvisioning(memberOfGroup);
										}
										ldapCtx.modifyAttributes(memberOfGroupgroupId, modList);
									}
									else
									{
										ldapCtx.modifyAttributes(this.escapeLDAPSearchFilter(memberOfGroup), modList);
									}
									removedGroups.add(memberOfGroup);
								}
								catch (Exception exception)
								{
									if (log.isErrorEnabled())
									{
										log.error(_requestID + " Error occured while setting group " + groupId + "Unable to remove user " + userId + " from " + memberOfGroup + " : " + exception.getMessage());
									}
									result.setStatus(ProvisioningResult.STATUS_FAILED);
									result.addError("Error occured while setting group " + groupId + "Unable to remove user " + userId + " from " + memberOfGroup + " : " + exception.getMessage());
									break;
								}
							}
							// Groups already removed are dropped from memberOfGroups, so a later
							// Set request in this same loop does not try to remove them again.
							memberOfGroups.removeAll(removedGroups);
						}
						//Do not perform set operation for an Empty group id
						if (Util.isNullOrEmpty(groupId) && !result.isFailed())
						{
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
							req.setResult(result);
							continue;
						}			
						if (result.isFailed())
						{
							for(Message m : result.getErrors())
								shouldRetry(null,m.getMessage(),result);
							
							req.setResult(result);
						}
						else
						{
							//do add
							mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod0);
						}
					}
					else
					{
						if (log.isErrorEnabled())
						{
							log.error(_requestID + " Provisioning plan operation: " + op.toString() + " does not resolve to " + "ADD/REMOVE/REPLACE LDAP operations");
						}
					}
						
					try
					{
						//special part for escape characters.
						if (!Util.isAnyNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
						{
							if(Util.isNotNullOrEmpty(groupId))
							{
								// groupId is reassigned to its escaped form, so the log lines and
								// messages below show the escaped id.
								groupId = escapeCharsWhileProvisioning(groupId);
							}
							ldapCtx.modifyAttributes(groupId, mods);
						}
						else ldapCtx.modifyAttributes(this.escapeLDAPSearchFilter(groupId), mods);
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						if (log.isDebugEnabled())
						{
							log.debug(_requestID + " Added requested entitlement.");
						}
					}   
					catch (NoSuchAttributeException notFoundEx)
					{						
						if (log.isWarnEnabled())
						{
							log.warn(_requestID + " Cannot remove entitlement " + groupId + " for user " + userId + " Entitlement does not exist.", notFoundEx);
						}
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						//Nothing to do for already committed entitlements.
						result.addWarning("Entitlement '" + groupId + "' not found for user. Cannot remove non-existing entitlement" + notFoundEx.getMessage());
					}
					catch (NameNotFoundException nameNotFoundEx)
					{
						//If the group does not exist and the operation is remove, we return status as committed.
						//We return status as failed for any other operation.
						if (ProvisioningPlan.Operation.Remove == req.getOp())
						{
							result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						}
						else 
						{
							if (log.isErrorEnabled())
							{
								log.error(_requestID + " Cannot " + req.getOp() + " entitlement " + groupId + " for user " + userId + " Entitlement does not exist.", nameNotFoundEx);
							}
							result.setStatus(ProvisioningResult.STATUS_FAILED);
							result.addError("Entitlement '" + groupId + "' not found for user. Cannot " + req.getOp() + " non-existing entitlement" + nameNotFoundEx.getMessage());
						}
					}
					catch (Exception alreadyExistEx)
					{						
						if (log.isWarnEnabled())
						{
							log.warn(_requestID + " Cannot add/remove entitlement " + groupId + " for user:" + userId + ". " +
									"Either entitlement already exists or at least one user should be a member of this group.", alreadyExistEx);
						}
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);
						//Nothing to do for already committed entitlements.
						result.addWarning("Entitlement '" + groupId + "' already exists for user" + " or at least one user should be a member of this group.."
								+ " Cannot re-add/remove entitlement" + alreadyExistEx.getMessage());
					}					
				
					//update result
					if (result.isFailed())
					{
						for(Message m : result.getErrors())
							shouldRetry(null,m.getMessage(),result);
					}
					req.setResult(result);
				}
			}
		}
	}

	/**
	 * Checks to see if attribute values collection (from single result of search) contains provided value
	 * Value comparison is not case sensitive 
	 * @param ldapAttrsVals
	 * @param attribute
	 * @param valToCompare
	 * @return true if provided value is found in attribute, false otherwise.
	 * If valToCompare is null or empty and attribute is non-empty, return true (since any value exists in attribute)
	 * @throws ConnectorException
	 * @throws NamingException
	 */
	protected boolean containsVal(Attributes ldapAttrsVals, String attribute, String valToCompare) throws ConnectorException, NamingException
	{
		Attribute attrVal = ldapAttrsVals.get(attribute);
		String val = null;
		
		if (attrVal != null)
		{
			// A present attribute matches any null or empty value. A missing attribute never
			// matches, even for an empty value.
			if (Util.isNullOrEmpty(valToCompare))
			{
				return true;
			}
			else
			{	
				// Each value is compared by its string form, ignoring case.
				for (int i = 0; i < attrVal.size(); i++)
				{
					val = attrVal.get(i).toString();
					
					if (val.equalsIgnoreCase(valToCompare))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a BasicAttribute from the given value; non-string values are stored as the bytes of their string form
	 * @param attributeName
	 * @param attributeValue
	 * @return the attribute
	 */
	@TracedSpecialCase
	@TracedKeyValueParams(keyParamName = "attributeName", valueParamName = "attributeValue")
	protected BasicAttribute getBasicAttribute(String attributeName, Object attributeValue)
	{
		BasicAttribute attribute;
		
		// Each element of a collection becomes its own value. An empty collection gives an
		// attribute with no values.
		if (attributeValue instanceof Collection)
		{
			attribute = new BasicAttribute(attributeName);
			Collection values = (Collection) attributeValue;
			
			if (values != null && !values.isEmpty())
			{
				for (Object value : values)
				{
					// Non-String values are stored as the bytes of toString() in the platform
					// default charset, so Integer 42 becomes the bytes of "42". Null elements stay
					// null.
					attribute.add(value != null && !(value instanceof String) ? value.toString().getBytes() : value);
				}
			}
		}
		else
		{
			attribute = new BasicAttribute(attributeName,
					attributeValue != null && !(attributeValue instanceof String) ? attributeValue.toString().getBytes() : attributeValue);
		}
		
		return attribute;
	}
	
	
	/**
	 * Returns all values of the given attribute as a NamingEnumeration, or null if not found
	 * @param ldapObjAttrs
	 * @param ldapAttr
	 * @return
	 */
	private Object getLDAPAttributeValue(Attributes ldapObjAttrs, String ldapAttr)
	{
		Object value = null;
		
		try
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Within LDAPConnector.getLDAPAttributeValue()");
			}
			
			if (null != ldapObjAttrs)
			{
				Attribute attr = ldapObjAttrs.get(ldapAttr);
				if (null != attr)
				{
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + "Found attribute:" + attr);
					}
					// getAll returns every value as a NamingEnumeration. The method returns null
					// when the attributes are null, the attribute is absent, or reading it throws.
					value = attr.getAll();	
				}
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + " Failed to return attribute " + ldapAttr + " value.  Msg: " + e.getMessage(), e);
			}
		}
		
		if (log.isDebugEnabled())
		{
			log.debug(_requestID + " Exiting LDAPConnector.getLDAPAttributeValue()");
		}
		
		return value;
	}
	
	/**
	 * Retrieves highest change number
	 * @param attribute
	 * @param ldapContext
	 * @return highest change number from LDAP
	 * @throws ConnectorException
	 */
	public String getHighestChangeNumber(String attribute, LdapContext ldapContext) throws ConnectorException
	{
		String highestChange = null;
		
		boolean bCloseContext = false;
		
		try
		{
			// A context is opened here only when none is passed in, and only a context opened here
			// is closed in finally.
			if (ldapContext == null)
			{
				ldapContext = connect();
				bCloseContext = true;
			}
			
			if (ldapContext == null)
			{
				throw new ConnectorException(_requestID + " LDAPContext is invalid.  Cannot proceed...");
			}
			
			// The empty name reads the entry the context itself points at, asking only for the
			// requested attribute.
			Attributes attrs = ldapContext.getAttributes("", new String[] {attribute});
			
			if (null != attrs && attrs.size() > 0)
			{
				Attribute attr = attrs.get(attribute);
				if (attr == null)
				{
					throw new Exception(_requestID + "Cannot find " + attribute + ".Cannot retrieve highestChange.");
				}
				
				// Only the first value is returned.
				highestChange = attr.get().toString();
				
				if (log.isDebugEnabled())
				{
					log.debug(_requestID + "Attribute :" + attribute + " value:" + highestChange);
				}
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug(_requestID + "Could not retrieve value highestChange attribute:" + attribute + ".Message:" + e.getMessage(), e);
			}
		}
		finally
		{
			if (bCloseContext)
			{
				closeContext(ldapContext);
				ldapContext = null;
			}
		}
		return highestChange;
	}
	
	/**
	 * Opens its own connection and closes it after reading.
	 */
	public String getHighestChangeNumber(String attribute) throws ConnectorException
	{
		return getHighestChangeNumber(attribute, null);
	}
	
	/**
	 * Retrieves first value of
	 * <b>Multi</b>-valued ldap attribute only
	 * @param ldapObjAttrs
	 * @param ldapAttr
	 * @return
	 */
	public String getSingleLDAPAttrValue(Attributes ldapObjAttrs, String ldapAttr) throws ConnectorException
	{
		if (log.isDebugEnabled())
		{
			log.debug(_requestID + " Within LDAPConnector.getSingleLDAPAttrValue()");
		}
		
		String value = null;
		NamingEnumeration enumer = null;
		
		try
		{
			Object obj = getLDAPAttributeValue(ldapObjAttrs, ldapAttr);
			
			if (null != obj)
			{
				enumer = (NamingEnumeration)obj; 
				
				// Only the first value is read, and an absent attribute gives null. Read errors
				// are rethrown as ConnectorException.
				if (enumer.hasMore())
				{
					value = enumer.next().toString();
					if (log.isDebugEnabled())
					{
						log.debug(_requestID + " Attribute:" + ldapAttr + " Value:" + value);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error(_requestID + " Could not retrieve value of attribute: " + ldapAttr, e);
			}
			throw new ConnectorException(_requestID + " Could not retrieve value of attribute: " + ldapAttr + ".  Message: " + e.getMessage());
		}
		
		if (log.isDebugEnabled())
		{
			log.debug(_requestID + " Exiting LDAPConnector.getSingleLDAPAttrValue()");
		}
		
		return value;
	}
}
