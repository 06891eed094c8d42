package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * LDAP connector that also handles RACF over LDAP, posixGroup and nisNetgroup memberships.
 */
public class LDAPConnector extends AbstractIQserviceConnector {

	private static Log log = LogFactory.getLog(LDAPConnector.class);
	
	protected DirContext ldapCtx = null;
	protected String serverType = null;
	protected boolean isPosixEnabledInOldConfig = false;
	protected boolean isNisNetEnabledInOldConfig = false;
	protected boolean isRACFescape = false;
	Integer _requestID;
	
	/**
	 * Creates a directory entry from the request: builds the attributes, binds the entry, then
	 * provisions group memberships, enabling and RACF default-group connections, and returns the
	 * stored object. Errors are reported in the result, never thrown.
	 */
	@SuppressWarnings("unchecked")
	protected ProvisioningResult create(AbstractRequest req) {

		if(log.isDebugEnabled())
			log.debug("requestID "+_requestID +" Within create");

		String objectId = "";
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		
		String type = req.getType();
		// Set on every create and never reset in this method, so it stays true for later calls on
		// this instance.
		isRACFescape=true;
		
		try {

			objectId = req.getNativeIdentity();
			
			// Escaping happens before the empty-id check and is written back to the request, so
			// everything later, including the bind, uses the escaped DN.
			String escapees = getStringAttribute("charsToEscapeInDN");
			String escapeLead = getStringAttribute("charsToEscapeAtStartInDN");
			String escapeTrail = getStringAttribute("charsToEscapeAtEndInDN");
			if(Util.isNotNullOrEmpty(escapees)){
				objectId =getEscapedDN(objectId, escapees, escapeLead, escapeTrail);
				req.setNativeIdentity(objectId);
			}

			if (Util.isNullOrEmpty(objectId)) {

				throw new ConnectorException(_requestID
						+ " No object id specified for provisioning request."
						+ "Cannot proceed with request.");

			}

			if (log.isInfoEnabled())
				log.info(_requestID + " Adding object :" + objectId);

			List<AttributeRequest> attrRequests = req.getAttributeRequests();

			Attributes attrs = null;

			if (attrRequests == null) {

				throw new ConnectorException(_requestID
						+ " No attributerequests found for object."
						+ "Cannot proceed with operation.");

			}

			if (log.isDebugEnabled())
				log.debug(_requestID + " Retrieved attribute requests for object.");

			Schema schema = getSchema(req, type);

			String idAttr = "";

			String grpMembershipAttr = "";
			String groupEntitlementAttr = "";
			String racfDefaultGroup="";
			String racfAccountOwner="";
			ProvisioningPlan.AttributeRequest racfDefaultGroupAttrreq = null;

			Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementAttrs4Groups = null;
			Hashtable<String, ProvisioningPlan.AttributeRequest> nisNetGroupEntitlements = null;
			Hashtable<String, ProvisioningPlan.AttributeRequest> posixGroupEntitlements = null;
			HashMap<String, Hashtable<String, ProvisioningPlan.AttributeRequest>> entitlementAttrsMap = null;
			List<AttributeRequest> connectionAttrReqs = null;
			List<String> entitlementList = getApplication().getEntitlementAttributeNames();
			List<Schema> grpSchemas = getApplication().getGroupSchemas();
			List<String> objectTypeList = new ArrayList<String>();
			boolean isMultigrp = false;
			boolean setGroupAsConnectionOwner = getBooleanAttribute("setGroupAsConnectionOwner");
			// The presence of LDAPApplicationVersion turns on multi-group mode. The group types
			// come from the group schemas, plus the legacy posix and nis types when the old-config
			// flags are set.
			if(getAttribute("LDAPApplicationVersion") != null){
				isMultigrp = true;

				for(Schema s : grpSchemas){
					objectTypeList.add(s.getObjectType());
				}
				if(isPosixEnabledInOldConfig) {
					if(!objectTypeList.contains("posixgroup"))
						objectTypeList.add("posixgroup");
				}	
				if(isNisNetEnabledInOldConfig) {
					if(!objectTypeList.contains("nisNetgroup"))
						objectTypeList.add("nisNetgroup");
				}
			}

			if (schema != null) {
				idAttr = schema.getIdentityAttribute();
				if ("account".equals(schema.getObjectType())) {
					if(getApplication()!= null && getApplication().getGroupSchema()!= null) {
						grpMembershipAttr = getApplication().getGroupSchema().getStringAttributeValue("groupMemberAttribute");
						if(Util.isNullOrEmpty(grpMembershipAttr))
							grpMembershipAttr = getStringAttribute("groupMemberAttribute");
					}
					if (Util.isNullOrEmpty(grpMembershipAttr)) {
						if (log.isWarnEnabled())
							log.warn(_requestID + " No group membership attribute has been specified.");
					}
					
					groupEntitlementAttr = getStringAttribute("groupEntitlementAttr");
					if (null == groupEntitlementAttr) {
						if (log.isWarnEnabled())
							log.warn(_requestID + " No group entitlement attribute has been specified.");
					}
				}

			} else if (result != null) {

				if (log.isErrorEnabled())
					log.error(_requestID + " No schema found for account object type.");

				result.setStatus("failed");
				result.addError("No schema found for account object type.");

				return result;
			}
			
			String nativeObjectType = schema.getNativeObjectType();
			if(null == nativeObjectType) {
				throw new ConnectorException(_requestID + " Cannot provision object: " + objectId + ".  No nativeObjectType found in app schema.");
			}

			Map<String,List<String>> multiValuedAttributes=new HashMap<String,List<String>>();

			// Loop through the attribute requests...
			for (AttributeRequest attrRequest : attrRequests) {

				String attrName = attrRequest.getName();
				Object attrVal = attrRequest.getValue();
				

				if (log.isDebugEnabled())
					log.debug(_requestID + " user attribute:" + attrRequest.getName());

				// The identity attribute is carried by the DN, so it is never added to the entry's
				// attributes. idAttr takes the request's spelling of the name.
				if (attrName.equalsIgnoreCase(idAttr)) {

					idAttr = attrName;
					if (log.isDebugEnabled())
						log.debug(_requestID + " Found " + attrName
								+ ", the identifier attribute."
								+ "  Skipping attribute.");
					continue;
				} 
				// In multi-group mode, entitlements are grouped per schema object type. One table
				// per type is kept in entitlementAttrsMap and used after the bind.
				if(isMultigrp && entitlementList.contains(attrName)){
					String schemaObjectType = getApplication().getAccountSchema().getAttributeDefinition(attrName).getSchemaObjectType();
					boolean skipObjectTypeListCheck = false;
					if(Util.isNullOrEmpty(schemaObjectType)){
						// Legacy posixgroups and nisnetgroups attributes have no schema object
						// type. They are mapped to their group types here and accepted without the
						// object type list check.
						if(isPosixEnabledInOldConfig && attrName.equals("posixgroups")) {
							skipObjectTypeListCheck = true;
							schemaObjectType = "posixgroup";
						}else if(isNisNetEnabledInOldConfig && attrName.equals("nisnetgroups")){
							skipObjectTypeListCheck = true;
							schemaObjectType = "nisNetgroup";
						}
					}
					if(!Util.isNullOrEmpty(schemaObjectType) && (objectTypeList.contains(schemaObjectType) || skipObjectTypeListCheck)){
						if(entitlementAttrsMap == null) {
							entitlementAttrsMap = new HashMap<String, Hashtable<String,ProvisioningPlan.AttributeRequest>>();
						}
						if(entitlementAttrsMap.containsKey(schemaObjectType))
							entitlementAttrs4Groups = entitlementAttrsMap.get(schemaObjectType);
						if(entitlementAttrs4Groups == null)
							entitlementAttrs4Groups = new Hashtable<String, ProvisioningPlan.AttributeRequest>();

						insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);
						entitlementAttrsMap.put(schemaObjectType, entitlementAttrs4Groups);
						// Reset so these per-type tables never leak into the single-group
						// variable. The RACF default-group checks, the default-group connection
						// update and the single-group membership step below all read that
						// variable.
						entitlementAttrs4Groups = null;
						continue;
					}
				} 
				if (attrName.equalsIgnoreCase(groupEntitlementAttr)) {

					if (log.isDebugEnabled())
						log.debug(_requestID + " Found group entitlement attribute: "
								+ attrName);

					if (entitlementAttrs4Groups == null)
						entitlementAttrs4Groups = new Hashtable<String, ProvisioningPlan.AttributeRequest>();

					insertGroupEntitlements(entitlementAttrs4Groups, attrRequest,
							attrName, attrVal);
					continue;

				}
				if (attrName.toLowerCase().startsWith("connection_")) {

					if (log.isDebugEnabled())
						log.debug("Found connection attribute:" + attrName);

					if (connectionAttrReqs == null)
						connectionAttrReqs = new ArrayList<AttributeRequest>();
					
					// With setGroupAsConnectionOwner on, a requested connection owner is dropped.
					// connectionAttrReqs has still been created, even if it ends up empty.
					if(setGroupAsConnectionOwner && attrName.equalsIgnoreCase("connection_racfconnectowner")) {
						continue;
					}

					connectionAttrReqs.add(attrRequest);
					continue;

				}
				// No continue here or for racfOwner: both values are remembered and still written
				// as ordinary attributes further down.
				if(attrName.equalsIgnoreCase("racfDefaultGroup")) {
					if (log.isDebugEnabled())
						log.debug("Found :" + attrName + "=" +attrVal);
					
					racfDefaultGroup = (String) attrVal;
					racfDefaultGroupAttrreq = attrRequest;
			    }
				if(attrName.equalsIgnoreCase("racfOwner")) {
					if (log.isDebugEnabled())
						log.debug(_requestID + " Found :" + attrName + " = " +attrVal);
					
					racfAccountOwner = (String) attrVal;
					
			    }
				if(attrName.equalsIgnoreCase("posixgroups")) {
					if (log.isDebugEnabled())
						log.debug(_requestID  + " Found posixgroup entitlement attribute: " + attrName);
					
					if(posixGroupEntitlements==null)
						posixGroupEntitlements = new Hashtable<String, ProvisioningPlan.AttributeRequest>();
					
					insertGroupEntitlements(posixGroupEntitlements, attrRequest,
							attrName, attrVal);
					continue;
			    }
				// String values of multi-valued attributes are collected by name and written once
				// after the loop. attrs is created here so the loop after the main loop always has
				// a non-null target. Non-String values fall through to the normal handling.
				if (null != schema.getAttributeDefinition(attrName) && schema.getAttributeDefinition(attrName).isMultiValued()) {
					if (attrs == null)
						attrs = new BasicAttributes(true);

					if (attrVal instanceof String) {
						generateMultiValuedAttribute(
								multiValuedAttributes,
								attrName,
								attrVal);
						continue;
					}
				}
				
				// This test comes after the multi-valued check. If the schema marks nisnetgroups
				// as multi-valued and the value is a String, it is written as a plain attribute
				// instead of being treated as an entitlement.
				if(attrName.equalsIgnoreCase("nisnetgroups")) {
					if (log.isDebugEnabled())
						log.debug(_requestID  + " Found nisnetgroup entitlement attribute: " + "nisnetgroups");
					if(nisNetGroupEntitlements==null)
						nisNetGroupEntitlements = new Hashtable<String, ProvisioningPlan.AttributeRequest>();
					
					insertGroupEntitlements(nisNetGroupEntitlements, attrRequest,
							attrName, attrVal);
					continue;
				} 
				if (attrName.equalsIgnoreCase("password")) {

					String passwordAttr = getStringAttribute("passwordAttr");

					// serverType is dereferenced here, so it must be set before create is called.
					// On RACF a password of up to 8 characters goes to racfPassword, e.g.
					// "abc12345". A longer one, e.g. "abc123456", goes to racfPassPhrase and also
					// adds racfattributes=NOPASSWORD. A non-String value fails the cast and the
					// whole request fails.
					if (serverType.equalsIgnoreCase("RACFLDAP")) {
						if (((String) attrVal).length() <= 8) {
							passwordAttr = "racfPassword";

						} else {
							passwordAttr = "racfPassPhrase";
							BasicAttribute attribute = getBasicAttribute("racfattributes", "NOPASSWORD");
							if (attrs == null)
								attrs = new BasicAttributes(true);
							attrs.put(attribute);
						}
					}

					if (null == passwordAttr) {

						log.error(_requestID
								+ " Cannot modify password."
								+ "Password attribute has not been set.");
						continue;
					} else {

						if (log.isDebugEnabled())
							log.debug(_requestID + " Found password attribute: "
									+ attrName);

						attrName = passwordAttr;
					}
				}
				if (attrs == null){
					attrs = new BasicAttributes(true);
				}


				if (attrVal != null && !attrVal.equals("")

						&& log.isDebugEnabled()) {
					log.debug(_requestID + " Inserting attribute :" + attrName
							+ " value:<hidden>");
				}

				// The schema's native object type is always added to objectClass unless it is
				// already present, ignoring case. For example, ["top","person"] with native type
				// inetOrgPerson gives top, person, inetOrgPerson. Null list entries are skipped.
				if (attrName.equalsIgnoreCase("objectClass")) {
					if(attrVal instanceof List) {
						List<String> objClasses = (List)attrVal;
						BasicAttribute oc = new BasicAttribute("objectClass");
						Boolean nativeObjectTypeInserted = false;
						for (int i=0; i< objClasses.size(); i++) {
							String objClass = objClasses.get(i);
							if(null != objClass) {
								if(objClass.equalsIgnoreCase(nativeObjectType)) {
									nativeObjectTypeInserted=true;
								}
								oc.add(objClass);
							}
						}
						if(!nativeObjectTypeInserted) {
							oc.add(nativeObjectType);
						}
						attrs.put(oc);
					} else {
						BasicAttribute oc = new BasicAttribute(
								"objectClass", attrVal);
						if(!attrVal.toString().equalsIgnoreCase(nativeObjectType)) {
							oc.add(nativeObjectType);
						}
						attrs.put(oc);
					}
				} else {
					BasicAttribute attribute = null;
					
					// Boolean values and the strings "true"/"false" in any case are written as the
					// LDAP Boolean forms "TRUE"/"FALSE". This applies to every attribute, not just
					// boolean ones.
					if (attrVal instanceof String  || attrVal instanceof Boolean) {
						
						if("TRUE".equalsIgnoreCase(attrVal.toString())){
							
							 attribute = getBasicAttribute(
									 attrName, "TRUE");
						} 
						else if("FALSE".equalsIgnoreCase(attrVal.toString())){
							
							 attribute = getBasicAttribute(
									 attrName, "FALSE");
						}
						 
					}
					if(null == attribute) {
						attribute = getBasicAttribute(attrName,
							attrVal);
					}
					attrs.put(attribute);
				}
			}			
			Set<String> attributeValues = multiValuedAttributes.keySet();

			for (String attrNameKey : attributeValues) {

				BasicAttribute attribute = getBasicAttribute(
						attrNameKey, multiValuedAttributes.get(attrNameKey));
				attrs.put(attribute);
			}			
			
			// Makes sure the entry always carries objectClass, even when no attribute produced
			// one.
			if(null == attrs) {
				attrs = new BasicAttributes("objectClass", nativeObjectType);
			} else if (null==attrs.get("objectClass")) {
				attrs.put(new BasicAttribute("objectClass", nativeObjectType));
			}

			// RACF needs a default group. If none was requested, exactly one group entitlement
			// must be present, and that entry's key becomes the default group. Zero or several
			// group entitlements make the create fail. The owner defaults to the default group
			// when not given.
			if("RACFLDAP".equalsIgnoreCase(serverType)) {
				if(Util.isNullOrEmpty(racfDefaultGroup)) {
					if(Util.isEmpty(entitlementAttrs4Groups)) {
						if (log.isErrorEnabled())
							log.error(_requestID + " Failed to create account. " +
									"Specifying default group or one membership is mandatory.");
						
						throw new ConnectorException("Failed to create account. " +
								"Specifying default group or one membership is mandatory.");
					} else if(entitlementAttrs4Groups.size() > 1) {
						if (log.isErrorEnabled())
							log.error(_requestID + " Failed to create account. " +
									"Specifying default group is mandatory " +
									"when more than one groups are requested.");
						
						throw new ConnectorException("Failed to create account. " +
								"Specifying default group is mandatory " +
								"when more than one groups are requested.");
					} else {
						racfDefaultGroup = (String) entitlementAttrs4Groups.keys().nextElement();
						attrs.put(getBasicAttribute("racfDefaultGroup", racfDefaultGroup));
						if (log.isDebugEnabled())
							log.debug(_requestID + " Setting " + racfDefaultGroup + " as Default Group.");
					}
				}
				
				if(Util.isNullOrEmpty(racfAccountOwner)) {
					racfAccountOwner = racfDefaultGroup;
					attrs.put(getBasicAttribute("racfOwner", racfAccountOwner));
					if (log.isDebugEnabled())
						log.debug(_requestID + " Setting " + racfAccountOwner + " as RACF account owner.");
				}
			}
			
			
			// Bind the new object in the directory
			if (ldapCtx == null) throw new ConnectorException(_requestID +
					" Invalid connection object.Cannot handle transaction");
			// Which escaping is applied at bind depends on charsToEscapeInDN. The stored DN is
			// read back with the same choice below.
			if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))){
				String encodeObjectId=	escapeCharsWhileProvisioning(objectId);
				ldapCtx.bind(encodeObjectId, null, attrs);

			}
			else{
				ldapCtx.bind(escapeLDAPSearchFilter(objectId), null, attrs);
			}
			if (log.isInfoEnabled())
				log.info(_requestID + " Created object");
			result.setStatus("committed");

			
			ProvisioningResult result1 = null;
			if("account".equals(schema.getObjectType())) {
				
				log.info("Provisioning entitlements...");
            	if(isMultigrp && entitlementAttrsMap != null){
            		Iterator<String> keyList = entitlementAttrsMap.keySet().iterator();
            		while(keyList.hasNext()){
            			String objectType = keyList.next();
            			String membershipAttrVal = "";
            			Schema groupSchema = getApplication().getSchema(objectType);	
            			if (groupSchema == null && (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig)){
            				//Provisioning group membership in old configuration
            				provisionGroupMembershipForNisPosixWithOldConfig(objectId, entitlementAttrsMap, objectType, grpMembershipAttr, null);
            			} else {
            				// For memberAttribute "cn" or "uid" the member value is derived from
            				// the DN, and for "dn" the DN itself is used. If the list names none
            				// of these, the value stays "" rather than null and membership is
            				// still attempted with it.
            				String membershipAttr = groupSchema.getStringAttributeValue("groupMemberAttribute");
            				List<String> memberAttributes = groupSchema.getListAttributeValue("memberAttribute");
            				if(!Util.isEmpty(memberAttributes)) {
            					if(memberAttributes.contains("cn") || memberAttributes.contains("uid"))
            						membershipAttrVal = evaluateGroupMemberId(objectId, memberAttributes.get(0));
            					else if(memberAttributes.contains("dn"))
            						membershipAttrVal = objectId;
            				} else {
            					if (log.isWarnEnabled()){
            						log.warn("No memberAttribute found for group type ::" + objectType + " so provisioning operation may not succeed !");
            						log.warn("Setting membership Attribute to cn");
            					}
            					// No memberAttribute configured: fall back to deriving the member
            					// value with "cn".
            					membershipAttrVal = evaluateGroupMemberId(objectId, "cn");
            				}
            				if (membershipAttr != null) {
            					if (membershipAttrVal != null) {
            						membershipAttrVal = formatObjectId(membershipAttrVal, groupSchema, false);
            						provisionGroupMembership(membershipAttrVal, membershipAttr, entitlementAttrsMap.get(objectType), objectType, null);
            					}
            				} else {
            					if (log.isWarnEnabled())
            						log.warn("Found " + objectType + " as native object type." + 
            								"No membership attribute value found for user:" + objectId);
            					StringBuilder message = new StringBuilder("No value found for attribute ");
            					message.append(membershipAttr).append( " of user ").append(objectId);
            					message.append(" required for posixgroup functionality");
            					updateEntitlementRequestFailure(entitlementAttrs4Groups,message.toString());
            				}
            			}
            		}
            	}
            	
				Schema groupSchema =  getApplication().getGroupSchema();
				// The single-group path runs only when LDAPApplicationVersion is absent. The posix
				// and nis steps that follow also run only in that case.
				if( !isMultigrp && groupSchema != null) {
					String groupNativeObjectType = groupSchema.getNativeObjectType();

					if (groupNativeObjectType.equalsIgnoreCase("posixgroup")) {
						
						if (log.isDebugEnabled())
							log.debug(_requestID + " Found posixGroup as mapped native group  type");
						
						String posixMembershipAttr = getGroupMembershipAttribute("posixGroup_Member_Attribute");
						if (posixMembershipAttr!=null) {

							String membershipAttrVal = evaluateGroupMemberId(objectId, posixMembershipAttr);
							if (membershipAttrVal!=null) {

								provisionGroupMembership(membershipAttrVal, grpMembershipAttr, entitlementAttrs4Groups, null, null);
							}
						} else {
							if (log.isWarnEnabled())
								log.warn(_requestID + " Found posixgroup as native object type. " + 
										" No membership attribute value found for user: " + objectId);
						}
					} else {
						if (log.isDebugEnabled())
							log.debug(_requestID + " Provisioning membership for group type:" + groupNativeObjectType);
						
						if (serverType.equalsIgnoreCase("RACFLDAP")) {
							provisionRACFMembership(objectId, entitlementAttrs4Groups,
									connectionAttrReqs, racfDefaultGroup, null);

						} else {
							provisionGroupMembership(objectId, grpMembershipAttr, entitlementAttrs4Groups, null, null);
						}
					}

				} 
				String refAttribute;
				refAttribute=getGroupMembershipAttribute("posixGroup_Member_Attribute");
				if (!isMultigrp && refAttribute != null && posixGroupEntitlements != null && !posixGroupEntitlements.isEmpty())
				{
					String posixMemberValue = evaluateGroupMemberId(objectId, refAttribute);
					if (posixMemberValue != null) {
						provisionGroupMembership(posixMemberValue, "memberUid", posixGroupEntitlements, null, null);
					} else {
						updateEntitlementRequestFailure(posixGroupEntitlements, "No value found for attribute" +
								" " + refAttribute + " of user " + objectId + " required for posixgroup functionality");
					}
				}

				refAttribute=getGroupMembershipAttribute("nisNetGroupTriple_Member_Attribute");
				if (!isMultigrp && refAttribute != null && nisNetGroupEntitlements != null && !nisNetGroupEntitlements.isEmpty())
				{
					String nisNetGroupMemberValue = evaluateGroupMemberId(objectId, refAttribute);
					if (nisNetGroupMemberValue != null) {
						String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
						if(braceOverride!=null && !braceOverride.equalsIgnoreCase("(")) {
							//do parsing for brace types here
							if(log.isDebugEnabled())
								log.debug(_requestID + " Brace type '"+ braceOverride +"' configured for nisNetGroupTriple");
							StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
							StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
							resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
							// nisNetgroup triples have the form (host,user,domain) with only the
							// user filled. For a member value u1 the default gives "(,u1,)". A
							// configured override other than "(" supplies both braces.
							nisNetGroupMemberValue = nisNetGroupTripleOpenBrace.toString() + "," + nisNetGroupMemberValue + "," + nisNetGroupTripleClosingBrace.toString(); 
						}
						else
							nisNetGroupMemberValue =  "(," + nisNetGroupMemberValue + ",)";
						if(log.isDebugEnabled())
							log.debug(_requestID + " nisNetGroupMember value:" + nisNetGroupMemberValue);
						provisionGroupMembership(nisNetGroupMemberValue, "nisnetgrouptriple", nisNetGroupEntitlements, null, null);
					} else {
						updateEntitlementRequestFailure(nisNetGroupEntitlements, "No value found for attribute" +
								" " + refAttribute + " of user " + objectId + " required for nisnetgroup functionality");
					}
				}

				if (log.isInfoEnabled())
					log.info(_requestID +
							" Completed provisioning entitlements for object: "
							+ objectId);
				
				String enableAccountAttr = getStringAttribute("enableAccountAttr");
                // Enabling is a separate step after creation, only when enableAccountAttr is
                // "true" in any case.
                if(null != enableAccountAttr && enableAccountAttr.equalsIgnoreCase("true")) {
                	AccountRequest enableReq = new AccountRequest();
                	enableReq.setNativeIdentity(objectId);
                	enableObject(enableReq);
                }
				if ("RACFLDAP".equalsIgnoreCase(serverType) && Util.isNotNullOrEmpty(racfDefaultGroup)) {
                	if(log.isDebugEnabled())
						log.debug(_requestID+"Modifying DefaultGroup Connection Properties");
					ProvisioningResult defaultGrpresult = new ProvisioningResult();
					// Connection properties for the default group are applied after membership. A
					// failure here is caught and recorded only on the racfDefaultGroup attribute
					// request, so the overall result stays committed. When the default group was
					// derived rather than requested, that per-attribute result is dropped.
					if(doModifyConnections(entitlementAttrs4Groups, racfDefaultGroup, connectionAttrReqs)) {
						try {
							modifyRACFConnectionAttributes(escapeLDAPSearchFilter(objectId), racfDefaultGroup, connectionAttrReqs);
							defaultGrpresult.setStatus("committed");
						} catch (Exception e) {
							StringBuilder errormsg = new StringBuilder();
							if (log.isErrorEnabled())
								log.error(_requestID
										+ "Failed to modify default group ["+racfDefaultGroup+"] connection properties:"
										+ e.getMessage(), e);
							errormsg.append("Failed to modify default group ["+racfDefaultGroup+"] connection properties: ");
							errormsg.append(e.getMessage());
							defaultGrpresult.setStatus("failed");
							defaultGrpresult.addError(errormsg.toString());
						}
					} else {
						if (log.isErrorEnabled())
							log.error(_requestID
									+ "Unable to modify default group ["+racfDefaultGroup+"] with specified connection properties due to "
									+ "provisionPropertiesToAllConnections"+" is unchecked");
						defaultGrpresult.setStatus("failed");
						defaultGrpresult.addError("Unable to modify default group ["+racfDefaultGroup+"] with specified connection properties due to "
								+ "provisionPropertiesToAllConnections"+" is unchecked");
					}
					if(racfDefaultGroupAttrreq != null)
						racfDefaultGroupAttrreq.setResult(defaultGrpresult);
                }
			}
			ResourceObject createdObject = getObject(
					schema.getObjectType(), objectId, null);

			if (log.isInfoEnabled())
				log.info(_requestID
						+ " Retrieved created object: " + objectId);
			String convertedDN = null;
			if(Util.isAnyNullOrEmpty(getStringAttribute("charsToEscapeInDN"))){
			convertedDN = resolveStoredDN(ldapCtx,escapeLDAPSearchFilter(objectId), schema, attrs);
			}
			else{
				convertedDN = resolveStoredDN(ldapCtx,objectId, schema, attrs);
			}
			if(getBooleanAttribute("convertHexToCharacter")){
				convertedDN= replaceHexToChar(convertedDN,getCharactersToEscapeList());
			}
			// The returned object's identity and dn are replaced with the DN as stored. When
			// convertHexToCharacter is set, hex escapes are turned back into characters first.
			if(createdObject!=null && convertedDN!=null) {
				createdObject.setIdentity(convertedDN);
				createdObject.setAttribute("dn", convertedDN);
			}
			
			result.setObject(createdObject);

		} catch (Exception e) {
			// Any exception, including one thrown after the bind, marks the whole result failed.
			// The entry may therefore already exist in the directory when "failed" is returned.
			StringBuilder errormsg = new StringBuilder();
			if(serverType.equalsIgnoreCase("RACFLDAP")){
				 // For RACF, a readable hint is prepended when the message contains IKJ56702I.
				 if(e.getMessage().contains("IKJ56702I")){
				errormsg.append("Either account already exist or USERID is invalid ");
			}}
			errormsg.append(e.getMessage());
			result.setStatus("failed");
			result.addError(errormsg.toString());

			if (log.isErrorEnabled())
				log.error(_requestID + " Failed to create object ["
						+ objectId + "]" + ": " + e.getMessage(), e);
		}

		if (log.isDebugEnabled())
			log.debug("requestID "+_requestID +" Exiting create");

		return result;

	}

}
