package branobex.connector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {

private static Log log = LogFactory.getLog(LDAPConnector.class);

Integer _requestID;
protected DirContext ldapCtx = null;
protected String serverType = null;
protected boolean isPosixEnabledInOldConfig = 
	false;
protected boolean isNisNetEnabledInOldConfig = 
	false;

// Critical request control with OID 1.3.18.0.2.10.15, sent with the Tivoli password reset.
private class ServerAdministrationControl implements Control {
	/**
	 * The control carries no encoded value. Under LDAP rules a server that does not recognise a
	 * critical control must refuse the operation rather than ignore it.
	 */
	String _id = "1.3.18.0.2.10.15";
	boolean _isCritical = true;
	byte[] _value = null;

	@Override
	public byte[] getEncodedValue() {
		return _value;
	}

	@Override
	public String getID() {
		return _id;
	}

	@Override
	public boolean isCritical() {
		return _isCritical;
	}

	/**
	 * Wraps the control in the array form that setRequestControls takes.
	 */
	public Control[] getControls() {
		return new Control[] { this };
	}

	public ServerAdministrationControl() {
	}
}

/**
 * Applies a modify request in stages: direct attribute changes in one modify, a password follow-up
 * modify, the RACF default group, group memberships, then a re-read of the object. Failures are
 * reported in the returned result.
 */
protected ProvisioningResult modify(ProvisioningPlan.AbstractRequest req) {
	ProvisioningResult result = null;
	String objectId = "";
	boolean adamAdminReset = false;
	boolean sunOneAdminReset = false;
	boolean novellAdminReset = false;
	boolean tivoliOIDAdminReset = true;
	boolean openLDAPAdminReset = true;
	boolean racfLDAPAdminReset = true;
	boolean passwordChange = false;
	boolean tivoliAdminReset = false;

	final String nativeObjectType = req.getType();
	
	try {
		objectId = req.getNativeIdentity();
		// objectId may be replaced by its escaped form before the modify; the unescaped id is kept
		// for the final re-read.
		String origanalObjectID = objectId;
		
		if (Util.isNullOrEmpty(objectId)) {
			throw new ConnectorException(_requestID + " No object id specified" +
					                    " for modify provisioning request.  Cannot proceed with request.");
		}
		
		if (log.isInfoEnabled())
			log.info(_requestID + " Modifying object:" + objectId);			

		// entitlements
		Hashtable<String,ProvisioningPlan.AttributeRequest> entitlementAttrs4Groups = null;
		Hashtable<String,ProvisioningPlan.AttributeRequest> nisNetGroupEntitlements = null;
		Hashtable<String,ProvisioningPlan.AttributeRequest> posixGroupEntitlements = null;
		HashMap<String,Hashtable<String,ProvisioningPlan.AttributeRequest>> entitlementAttrsMap = null;
		List<ProvisioningPlan.AttributeRequest> connectionAttrReqs = null;
		List<ModificationItem> modsList = null;
		result = new ProvisioningResult();

		// The result starts as committed and is switched to failed on the error paths.
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		List<ProvisioningPlan.AttributeRequest> attrRequests = req.getAttributeRequests();

		// Retrieve the schema based on the request type
		Schema schema = getSchema(req, nativeObjectType);
		if (schema == null) {
			if (log.isErrorEnabled()) {
				log.error(_requestID +" No schema found for account object type.");
			}
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError("No schema found for account object type.");
			return result;
		}	
		
		List<String> entitlementList = getApplication().getEntitlementAttributeNames();
		List<Schema> grpSchemas = getApplication().getGroupSchemas();
		List<String> objectTypeList = new ArrayList<String>();
		boolean isMultigrp = false;	
		String racfDefaultGroup = "";
		String racfAccountOwner = "";
		ProvisioningPlan.AttributeRequest racfDefaultGroupAttrreq = null;

		boolean setGroupAsConnectionOwner = getBooleanAttribute(
				"setGroupAsConnectionOwner");

		// LDAPApplicationVersion marks a multiple group configuration.
		if (getAttribute("LDAPApplicationVersion") != null) {
			isMultigrp = true;
			for (Schema s:grpSchemas) {
				objectTypeList.add(s.getObjectType());
			}
			// Posix and NIS net groups from the old configuration count as group types even when
			// no group schema defines them.
			if (isPosixEnabledInOldConfig && !objectTypeList.contains("posixgroup")) {
				objectTypeList.add("posixgroup");
			}
			
			if (isNisNetEnabledInOldConfig && !objectTypeList.contains("nisNetgroup")) {
				objectTypeList.add("nisNetgroup");
			}
		}
		
		if (attrRequests != null) {
			String grpMembershipAttr = null; 
			String groupEntitlementAttr = null;
			// A membership attribute is looked up only for account requests; the group schema
			// value wins over the application-level one.
			if ("account".equals(schema.getObjectType())) {
			
				if (getApplication() != null && getApplication().getGroupSchema() != null) {
					grpMembershipAttr =
						getApplication().getGroupSchema()
							.getStringAttributeValue("groupMemberAttribute");
					if (Util.isNullOrEmpty(grpMembershipAttr)) {
						grpMembershipAttr = getStringAttribute("groupMemberAttribute");
					}
				}
				if (Util.isNullOrEmpty(grpMembershipAttr) && log.isWarnEnabled()) {
					log.warn(_requestID + " No group membership attribute has been specified.");
				}

				groupEntitlementAttr = getStringAttribute("groupEntitlementAttr");
				if (groupEntitlementAttr == null && log.isWarnEnabled()) {
					log.warn(_requestID + " No group entitlement attribute defined"
							+ " in schema.");
				}
			}
			
			// Each request goes to one place: group, posix or NIS entitlements, connection
			// attributes, the RACF default group, or the list of direct modifications. The
			// continue statements keep entitlements out of that list.
			for (ProvisioningPlan.AttributeRequest attrRequest : attrRequests) {
			    
				String attrName = attrRequest.getName();
				Object attrVal = attrRequest.getValue();

				if (Util.isNullOrEmpty(attrName)) {
					if (log.isWarnEnabled()) {
						log.warn(_requestID+ " No name specified for attribute.  Skipping attribute");
					}
					continue;
				}

				// For multi-grp configuration, use schema to check entitlement type.
				// For single-grp configuration, fallback to old config classification.
				if(isMultigrp && entitlementList.contains(attrName)) {
					// Entitlement schema object type can be null for posixgroups
					// and nisnetgroups; determine it from the old config
					// information (whether posixgroups, nisnetgroups were enabled).
					String schemaObjectType =
						getApplication().getAccountSchema().getAttributeDefinition(attrName).getSchemaObjectType();

					boolean skipObjectTypeListCheck = false;
					if (Util.isNullOrEmpty(schemaObjectType)) {
						if (isPosixEnabledInOldConfig && 
								attrName.equals("posixgroups")) {
							skipObjectTypeListCheck = true;
							schemaObjectType = "posixgroup";
						}
						else
						if (isNisNetEnabledInOldConfig && 
								attrName.equals("nisnetgroups")) {
							skipObjectTypeListCheck = true;
							schemaObjectType = "nisNetgroup";
						}
					}	

					// An entitlement whose type is not among the configured group types is not
					// consumed here and falls through to the single-group classification.
					if(!Util.isNullOrEmpty(schemaObjectType) &&
							(objectTypeList.contains(schemaObjectType) || 
								skipObjectTypeListCheck)) {

						if(entitlementAttrsMap == null) {
							entitlementAttrsMap = 
								new HashMap<String, Hashtable<String, ProvisioningPlan.AttributeRequest>>();
						}
						
						if (entitlementAttrsMap.containsKey(schemaObjectType)) {
							entitlementAttrs4Groups = entitlementAttrsMap.get(schemaObjectType);
						}
						
						if (entitlementAttrs4Groups == null) {
							entitlementAttrs4Groups = new Hashtable<String, ProvisioningPlan.AttributeRequest>();
						}

						insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);

						entitlementAttrsMap.put(schemaObjectType, entitlementAttrs4Groups);
						// Reset so the shared table does not carry into the next type or into the
						// single-group branch below.
						entitlementAttrs4Groups = null;
						continue;
					}
				}
				
				// equalsIgnoreCase(null) is false, so with no groupEntitlementAttr configured this
				// branch never matches.
				if (attrName.equalsIgnoreCase(groupEntitlementAttr)) {
					if (log.isDebugEnabled()) {
						log.debug(_requestID+ " Found group entitlement attribute: " +
								attrName);
					}
					
					if (entitlementAttrs4Groups == null) {
						entitlementAttrs4Groups = 
							new Hashtable<String, ProvisioningPlan.AttributeRequest>();
					}
					
					insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);
					continue;
				}
				else 
					if (attrName.toLowerCase().startsWith("connection_")) {
						if (log.isDebugEnabled()) {
							log.debug("Found connection attribute:" + attrName);
						}
						if (connectionAttrReqs == null) {
							connectionAttrReqs =
								new ArrayList<ProvisioningPlan.AttributeRequest>();
						}
						
						// Skip the connection owner attribute if the group
						// is to be made the owner of the connection.
						if (setGroupAsConnectionOwner && 
								attrName.equalsIgnoreCase("connection_racfconnectowner")) {
							continue;
						}
						connectionAttrReqs.add(attrRequest);
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("racfDefaultGroup")) {
						if (log.isDebugEnabled()) {
							log.debug("Found :" + attrName + "=" + attrVal);
						}
						// racfDefaultGroup is kept out of the direct modification and applied
						// later, together with its connection.
						racfDefaultGroup = (String) attrVal;
						racfDefaultGroupAttrreq = attrRequest;
						continue;
					} 
					else 
					if (attrName.equalsIgnoreCase("racfOwner")) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found :" + attrName + " = " + attrVal);	
						}
						// Unlike racfDefaultGroup, racfOwner is not consumed here: it is also
						// written as an ordinary attribute below, and its value decides after the
						// loop whether the owner is defaulted.
						racfAccountOwner = (String) attrVal;
					}
					
					// For an Add of racfLogonDays the current values are read from the directory
					// and put into the same ADD item as the requested ones. This needs an open
					// ldapCtx.
					if (attrRequest.getOperation() != null 
							&& attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add) 
								&& attrName.equalsIgnoreCase("racfLogonDays")
									&& ldapCtx != null) {
						if (log.isDebugEnabled()) {
							log.debug("Adding racfLogonDays with existing values.");	
						}
						BasicAttribute attribute = getBasicAttribute(attrName, attrVal);
						Attributes ldapAttrs = ldapCtx.getAttributes(objectId, 
								new String[] { "racfLogonDays" });
						if (ldapAttrs != null && ldapAttrs.get("racfLogonDays") != null) {
							NamingEnumeration<String> days = 
								(NamingEnumeration<String>) ldapAttrs.get("racfLogonDays").getAll();
							while (hasMore(days)) {
								attribute.add(days.next());
							}
						}
						
						if (null == modsList) {
							modsList = new ArrayList<ModificationItem>();
						}
						modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, 
								attribute));
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("posixgroups")) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found posixgroup entitlement attribute: " +
									attrName);
						}
						
						if (posixGroupEntitlements == null) {
							posixGroupEntitlements = 
								new Hashtable<String, ProvisioningPlan.AttributeRequest>();
						}
						insertGroupEntitlements(posixGroupEntitlements, attrRequest, attrName, attrVal);
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("nisnetgroups")) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found nisnetgroup entitlement attribute: " +
									"nisnetgroups");
						}
						if (nisNetGroupEntitlements == null) {
							nisNetGroupEntitlements = 
								new Hashtable<String, ProvisioningPlan.AttributeRequest>();
						}
						insertGroupEntitlements(nisNetGroupEntitlements, attrRequest, attrName, attrVal);
						continue;
					}
					else 
					if (attrName.equalsIgnoreCase("password")) {
						String passwordAttr = getStringAttribute("passwordAttr");
						// RACF uses a password for up to 8 characters and a pass phrase above that
						if(serverType.equalsIgnoreCase("RACFLDAP")){
							if(((String)attrVal).length() <= 8 ) {
							   passwordAttr = "racfPassword";
							} else {
							   passwordAttr = "racfPassPhrase";
							}
						}
						if (null == passwordAttr) {
							if (log.isErrorEnabled()) {
								log.error(_requestID + " Cannot modify password.  Password attribute has not been set.");
							}
							continue;
						}
						
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Found password attribute: " + attrName);
						}
						// From here on the request is handled under the directory's password
						// attribute, so the schema lookup and the Set branch below see that name.
						attrName = passwordAttr;
						passwordChange = true;
				
						// Self-service change: when the request carries currentPassword, the user
						// binds with it and the password is changed on the user's own connection
						// instead of the admin context.
						if (serverType.equalsIgnoreCase("Tivoli") || serverType.equalsIgnoreCase("OID") || serverType.equalsIgnoreCase("SunOne") || serverType.equalsIgnoreCase("UnknownApp") || serverType.equalsIgnoreCase("eDirectory")|| serverType.equalsIgnoreCase("RACFLDAP")) {
						branobex.object.Attributes currentPassword = attrRequest.getArgs();
							if ( currentPassword != null && currentPassword.containsKey("currentPassword")  ) {
								if(log.isDebugEnabled())
								  log.debug(_requestID + " Application " + serverType + " inside currentPassword != null");
								String password = "";
								// RACF takes the old and new password as one bind credential, e.g.
								// current "old1" and new "new2" give "old1/new2". A successful
								// bind is the whole change, so nothing is queued and the loop
								// moves on.
								if (serverType.equalsIgnoreCase("RACFLDAP")) {
									password = currentPassword
											.get("currentPassword") + "/" + (String) attrVal;
								} else {
									password = (String) currentPassword.get("currentPassword");
								}
							
								Hashtable<String, Object> env = getConnectionSettings(objectId, password);
								LdapContext authContext = new InitialLdapContext(env, null);
								if (serverType.equalsIgnoreCase("RACFLDAP")) {
									closeContext(authContext);
								    authContext = null;
								    tivoliOIDAdminReset = false;
								    if(log.isDebugEnabled())
									  log.debug("Modify self-service password successful");
									continue;
							    }
								authContext.reconnect(null);
								if(log.isDebugEnabled())
									log.debug("Reconnect successful");
								// The new password is written through the user's own context as a
								// REPLACE, and that context is closed right after.
								List<ModificationItem> modList = new ArrayList<ModificationItem>();
								BasicAttribute attribute = getBasicAttribute(attrName, attrVal);
								modList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
										attribute));
								ModificationItem[] modsArr = modList.toArray(new ModificationItem[modList.size()]);
								authContext.modifyAttributes(objectId, modsArr);
								closeContext(authContext);
								authContext = null;
								tivoliOIDAdminReset = false;
								if(log.isDebugEnabled())
									log.debug("Modify self-service password successful");
							}
						}
					}
				if (null == modsList) {
					modsList = new ArrayList<ModificationItem>();
				}
				// A single valued attribute is replaced instead of added to
				AttributeDefinition attrDef=schema.getAttributeDefinition(attrName);
				if(attrDef!=null){
					if(!attrDef.isMultiValued() && attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add)){
						attrRequest.setOperation(ProvisioningPlan.Operation.Set);
					}
				}
				if ( attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add) ){
					BasicAttribute attribute = null;
					// An Add with a null or empty value is skipped with a warning and never sent.
					if (attrVal == null || attrVal.equals("")) {
						log.warn(_requestID + " No value specified for attribute.  Skipping attribute");
						continue;
					}
					if (log.isDebugEnabled()) {
							log.debug(_requestID + " attribute:" + attrName + " operation:ADD value:<hidden>");
					}
					
					// Boolean-like values are normalised to upper case, so "true" or Boolean.TRUE
					// become "TRUE", the form used by the LDAP Boolean syntax. Other values pass
					// through unchanged.
					if ( attrVal instanceof String || attrVal instanceof Boolean ) {
						if ( "TRUE".equalsIgnoreCase(attrVal.toString()) ) {
							attribute = getBasicAttribute(attrName,"TRUE");
						}else if ( "FALSE".equalsIgnoreCase(attrVal.toString()) ) {
							attribute = getBasicAttribute(attrName,"FALSE");
						}
					}

					if ( null == attribute ) {
						attribute = getBasicAttribute(attrName, attrVal);
					}

					modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, 
							attribute));
					
				}else if ( attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove) ) {
					// Remove without a value drops the whole attribute; with a value only those
					// values are removed.
					if ((attrVal == null) || (attrVal.equals(""))) {
						if(log.isDebugEnabled()) {
							log.debug(_requestID +  " attribute: " + attrName + " operation: REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, 
								new BasicAttribute(attrName)));
					}
					else {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " attribute: " + attrName + " operation: REMOVE value:<hidden>");
						}
						
						BasicAttribute attribute = getBasicAttribute(attrName, attrVal);
						
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, 
								attribute));
					}
				}				
				else if ( attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set) ) {

					// Set with a null or empty value removes the attribute instead of replacing
					// it.
					if ((attrVal == null) || (attrVal.equals(""))) {
						if(log.isDebugEnabled()) {
							log.debug(_requestID +  " attribute: " + attrName + " operation: REMOVE value:<null>");
						}
						modsList.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, 
								new BasicAttribute(attrName)));
					}
					else {
						// tivoliOIDAdminReset starts true and is cleared only after a self-service
						// password change succeeded, so the new password is not sent again with
						// the admin connection. Nothing in this method sets it back to true.
						if (tivoliOIDAdminReset) {
							if (log.isDebugEnabled()) {
								log.debug(_requestID + " attribute: " + attrName + " operation: REPLACE value:<hidden>");
							}

							BasicAttribute attribute = null;

							if ( attrVal instanceof String || attrVal instanceof Boolean) {
								if ( "TRUE".equalsIgnoreCase(attrVal.toString()) ) {
									attribute = getBasicAttribute(attrName,"TRUE");
								} else if ( "FALSE".equalsIgnoreCase(attrVal.toString()) ) {
									attribute = getBasicAttribute(attrName,"FALSE");
								}
							}	

							// may come here also for attribute type of TRUE, FALSE
							if ( null == attribute ) {
								attribute = getBasicAttribute(attrName, attrVal);
							}

							modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
									attribute));
						}

						if (passwordChange ) {
							if (log.isDebugEnabled()) {
								log.debug(_requestID + "Check for preExpire" );
							}

							// The pre-expire check runs only for these mapped password attributes,
							// and req is cast to an AccountRequest for it.
							if (attrName.equalsIgnoreCase("userPassword") || attrName.equalsIgnoreCase("racfPassword")
									 || attrName.equalsIgnoreCase("racfPassPhrase")) {
								if (serverType.equalsIgnoreCase("ADAM")) {
									adamAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								} else if (serverType.equalsIgnoreCase("SunOne")) {
									sunOneAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								} else if (serverType.equalsIgnoreCase("eDirectory")) {
									novellAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								}else if (serverType.equalsIgnoreCase("OpenLDAP")) {
									openLDAPAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								}else if (serverType.equalsIgnoreCase("RACFLDAP")) {
									racfLDAPAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								} else if (serverType.equalsIgnoreCase("Tivoli")) {
									tivoliAdminReset = checkPreExpire((ProvisioningPlan.AccountRequest) req);
								}
							}

							// racfLDAPAdminReset starts true, so racfattributes NOEXPIRED is added
							// only when the RACF pre-expire check returned false.
							if ( !racfLDAPAdminReset ) {
								BasicAttribute attribute = getBasicAttribute("racfattributes", "NOEXPIRED");
								modsList.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, 
										attribute));
							}
						}
					}
				}else {
					// Any operation other than Add, Remove or Set aborts the whole request through
					// the outer catch. Nothing has been written by then, because modifications are
					// only sent after the loop.
					throw new ConnectorException(" LDAP operation for attribute " + attrName +
							" cannot be determined.  Specify an action(Add,Remove,Set) for this attribute");
				}
			}
			
			// RACF: with no racfOwner in the request, the default group becomes the account owner.
			if ("RACFLDAP".equalsIgnoreCase(serverType) && Util.isNullOrEmpty(racfAccountOwner) && 
					Util.isNotNullOrEmpty(racfDefaultGroup)) {
				racfAccountOwner = racfDefaultGroup;
				if (null == modsList) {
					modsList = new ArrayList<ModificationItem>();
				}
				
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " setting " + racfAccountOwner + " as RACF account owner.");	
				}
				modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
						getBasicAttribute("racfOwner", racfAccountOwner)));
			}
			
			if (modsList != null && !modsList.isEmpty()) {
				try {
					// perform the modify operation.
					if (log.isDebugEnabled()) {
							log.debug(_requestID + " Modifying the object: " + objectId);
					}
					ModificationItem[] modsArr;
					modsArr = modsList.toArray(new ModificationItem[modsList.size()]);
	
					if (ldapCtx == null) {
						throw new ConnectorException(_requestID + " Invalid connection object.  Cannot handle transaction");
					}
					
					// With no charsToEscapeInDN configured the DN goes through
					// escapeLDAPSearchFilter. Otherwise objectId itself is overwritten with the
					// escaped form, and every later call in this method uses that form.
					if (Util.isAnyNullOrEmpty(new String[]{getStringAttribute("charsToEscapeInDN")})) {
						ldapCtx.modifyAttributes(escapeLDAPSearchFilter(objectId), modsArr);
                    } else {
                        objectId = escapeCharsWhileProvisioning(objectId);
                        ldapCtx.modifyAttributes(objectId, modsArr);
                    }
					

					// change password transaction
					if (passwordChange) {
						if (log.isDebugEnabled()) {
							log.debug(_requestID + " Change password transaction");
						}

						BasicAttribute attribute = null;
						if (serverType.equalsIgnoreCase("OpenLDAP")) {
							// OpenLDAP: pwdReset is TRUE unless the pre-expire check returned
							// false.
							if ( openLDAPAdminReset ) {
								attribute = getBasicAttribute("pwdReset", "TRUE");
							}else if ( !openLDAPAdminReset ) {
								attribute = getBasicAttribute("pwdReset", "FALSE");
							}
						}
						// novellAdminReset starts false, so this block runs on every password
						// change unless the eDirectory pre-expire check returned true. Clearing
						// modsList makes the second modify send only the follow-up attribute, not
						// the first batch again.
						if (adamAdminReset || sunOneAdminReset || !novellAdminReset) {
							modsList.clear();
							if (adamAdminReset) {
								// ADAM gets pwdLastSet 0 and SunOne gets passwordExpirationTime
								// "0" after the password change.
								attribute = getBasicAttribute("pwdLastSet", Integer.toString(0));

							}else if (sunOneAdminReset) {
								attribute = getBasicAttribute("passwordExpirationTime", "0");

							}else if (!novellAdminReset) {
								if (serverType.equalsIgnoreCase("eDirectory")) {
									// eDirectory: the expiry is the current time plus
									// passwordExpirationTime months, 12 when unset; a setting of 6
									// moves it six months ahead. A non-numeric setting throws
									// after the password modify was already applied, and the
									// request is reported failed.
									SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
									String expireTime = getStringAttribute("passwordExpirationTime");
									int numberOfMonths = 12; //default
									if(!Util.isNullOrEmpty(expireTime)) {
										numberOfMonths = Integer.parseInt(expireTime);
									}
									Calendar cal = null;
									cal = Calendar.getInstance();
									cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
									cal.add(Calendar.MONTH, numberOfMonths);
									Date now = cal.getTime();
									attribute = getBasicAttribute("passwordExpirationTime", dateFormatter.format(now).toString());
								}
							}
						}

						// Tivoli specific handling for admin password reset operation
						if (!tivoliAdminReset && serverType.equalsIgnoreCase("Tivoli")) {
							modsList.clear();
							attribute = getBasicAttribute("pwdReset", "FALSE");
							// The control is set on the shared context, so it is removed again
							// after the modify below.
							ServerAdministrationControl serverAdministrationControl = new ServerAdministrationControl();
							((LdapContext) ldapCtx).setRequestControls(serverAdministrationControl.getControls());
						}
						if(attribute != null){
							if (log.isDebugEnabled()) {
								  log.debug(_requestID + " Modifying attribute after change password" );
							}

								modsList.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
									attribute));

							modsArr = modsList.toArray(new ModificationItem[modsList.size()]);
							
							// A failure of this follow-up modify is only logged at debug level;
							// the main modification is already applied and the result stays
							// committed.
							try {
							ldapCtx.modifyAttributes(escapeLDAPSearchFilter(objectId), modsArr);

							// Resetting Tivoli request controls
							if (!tivoliAdminReset && serverType.equalsIgnoreCase("Tivoli")) {
								((LdapContext) ldapCtx).setRequestControls(null);
							}
						  } catch (Exception e) {
                                                    if (log.isDebugEnabled()) {
                                                            log.debug(_requestID + " Failed to modify object["+objectId+"]:"+ e.getMessage());
                                                    }
						}
					  }
					}
					
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					if (log.isInfoEnabled()) {
						log.info(_requestID + " Modified object:" + objectId);
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
					result.setStatus(ProvisioningResult.STATUS_FAILED);
					result.addError(e.getMessage());
					
					if (log.isErrorEnabled()) {
						log.error(_requestID +" Failed to modify object["+objectId+"]: "+ e.getMessage(), e);
					}
					
					return result;
				}
			}
			
			ProvisioningResult result1 = null;
			
			// Group memberships are handled only for account requests, after the account's own
			// attributes were written.
			if ("account".equals(schema.getObjectType())) {

				// The current account is read first so membership changes can be compared with the
				// groups it already has.
				ResourceObject obj = getObject("account",objectId, null);	
				
				// Handle the default group for RACF.
				if ("RACFLDAP".equalsIgnoreCase(serverType) && 
						Util.isNotNullOrEmpty(racfDefaultGroup)) {
					if (log.isDebugEnabled()) {
							log.debug(_requestID + "Modifying DefaultGroup for Account");
					}
					
					ProvisioningResult defaultGrpresult = new ProvisioningResult();
					try {
						// The connection to the new default group is created before
						// racfDefaultGroup is set to it. obj was read before this change, so
						// currentDefGrp below is the previous default group.
						createRACFConnection(objectId, racfDefaultGroup, null);
						
						ModificationItem[] modsArr = 
							new ModificationItem[]{new ModificationItem(
							DirContext.REPLACE_ATTRIBUTE, 
							getBasicAttribute("racfDefaultGroup", racfDefaultGroup))};
						if (ldapCtx != null) {
							ldapCtx.modifyAttributes(escapeLDAPSearchFilter(objectId), modsArr);
						}
						defaultGrpresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
						
					if (doModifyConnections(entitlementAttrs4Groups, racfDefaultGroup, connectionAttrReqs )) {

						 modifyRACFConnectionAttributes(
								 escapeLDAPSearchFilter(objectId), racfDefaultGroup, connectionAttrReqs);
					} else {
						if (log.isErrorEnabled()) {
						  log.error(_requestID + "Unable to modify default group ["+racfDefaultGroup+"]" +
							  	" with specified connection properties due to provisionPropertiesToAllConnections is unchecked" );
						}
						defaultGrpresult.setStatus(ProvisioningResult.STATUS_FAILED);
						defaultGrpresult.addError("Unable to modify default group ["+racfDefaultGroup+"]" +
						  	" with specified connection properties due to provisionPropertiesToAllConnections is unchecked" );

                    }
					
					 // Remove existing defaultGroup
					   if (getBooleanAttribute("dropDefaultGroupConnection")) {
						   String currentDefGrp = (String) obj.getAttribute("racfDefaultGroup");
						   if(Util.isNotNullOrEmpty(currentDefGrp)) {
						       deleteRACFConnection(objectId, currentDefGrp, getRequiredStringAttribute("racfConnectProfileDN"));
						   }
					   }

					} catch (Exception e) {
						StringBuilder errormsg = new StringBuilder();
						if (log.isErrorEnabled()) {
							log.error(_requestID + "Failed to modify default group ["+racfDefaultGroup+"]:"+ e.getMessage(), e);
					    }	
						errormsg.append("Failed to modify default group ["+racfDefaultGroup+"]: ");
						errormsg.append(e.getMessage());
						defaultGrpresult.setStatus(ProvisioningResult.STATUS_FAILED);
						defaultGrpresult.addError(errormsg.toString());

					} 
					
				//Setting result to the request
				 racfDefaultGroupAttrreq.setResult(defaultGrpresult);
				}
								
				// memberOfGroups is shared by all group types below and is cleared only when a new
				// set of current groups is found.
				List<String> memberOfGroups = new ArrayList<String>();
				if (isMultigrp && entitlementAttrsMap != null) {
					Iterator<String> keyList = entitlementAttrsMap.keySet().iterator();
					while (keyList.hasNext()) {
						String objectType = keyList.next();
						// Collect the account's current groups of this type
						// from its first matching entitlement attribute.
						String membershipAttrVal="";
						if (obj != null) {
							List<AttributeDefinition> defList = 
								schema.getEntitlementAttributes();
							for (AttributeDefinition def : defList) {
								Object value = 
									obj.getAttribute(def.getInternalOrName());
								if (objectType.equalsIgnoreCase((def.getSchemaObjectType())) && 
										value != null) {
									memberOfGroups.clear();
									memberOfGroups.addAll((Collection) value);
									break;
								}
							}
						}
						Schema groupSchema = getApplication().getSchema(objectType);

						// Configurations without a schema for posixgroups and
						// nisnetgroups are handled by the old config flags.
						if (groupSchema == null && 
							(isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig)) {

							provisionGroupMembershipForNisPosixWithOldConfig(objectId, 
								entitlementAttrsMap, objectType, grpMembershipAttr, 
								memberOfGroups);
							continue;
						}
						
						String membershipAttr = 
							groupSchema.getStringAttributeValue("groupMemberAttribute");
						
						List<String> memberAttributes = groupSchema.getListAttributeValue("memberAttribute");
						
						if(!Util.isEmpty(memberAttributes)){
							// cn or uid takes the member id from the first configured
							// memberAttribute; dn uses the account DN itself.
							if(memberAttributes.contains("cn") || memberAttributes.contains("uid")) {
								membershipAttrVal = evaluateGroupMemberId(objectId, memberAttributes.get(0));
							}
							else if(memberAttributes.contains("dn")) {
								membershipAttrVal = objectId;
							}
						}
						else {
							if(log.isWarnEnabled()){
								log.warn("No memberAttribute found for group type ::"+objectType+" so provisioning operation may not succeed !" );
							    log.warn("Setting membership Attribute to cn");
							}
							membershipAttrVal = evaluateGroupMemberId(objectId, "cn");
						}
						
						if (membershipAttr != null) {
							if (membershipAttrVal != null) {
								membershipAttrVal = formatObjectId(membershipAttrVal, groupSchema, false);
								provisionGroupMembership(membershipAttrVal, membershipAttr, 
										entitlementAttrsMap.get(objectType), objectType, 
										memberOfGroups);
							}
						} else {
							if (log.isWarnEnabled()) {
								log.warn("Found " + objectType + " as native object type.No membership attribute value found for user:" + objectId);	
							}
							
							StringBuilder message = new StringBuilder("No value found for attribute ");
							message.append(membershipAttr).append(" of user ");
							message.append(objectId).append(" required for posixgroup functionality");
						
							updateEntitlementRequestFailure(entitlementAttrs4Groups, message.toString());
						}
					}
				} 
				
				// Below code has value in case of older configurations which support only single groups.
				Schema groupSchema = 
					getApplication().getGroupSchema();
				// Single-group configurations only; multi-group ones were handled above.
				if (!isMultigrp && groupSchema != null) {
					String groupNativeObjectType = groupSchema.getNativeObjectType();
				if (groupNativeObjectType.equalsIgnoreCase("posixgroup")) {
					if (log.isDebugEnabled()) {
						log.debug(_requestID + " Found posixGroup as mapped native group  type");
					}

					String posixMembershipAttr = 
						getGroupMembershipAttribute("posixGroup_Member_Attribute");
					if( posixMembershipAttr != null) {
						// Get the account's current posixgroups.
						if (obj != null) {	
							Object value = obj.getAttribute("posixgroups");
							if (value != null) {
								memberOfGroups.clear();
								memberOfGroups.addAll((Collection) value);
							}
						}	
						 
						String membershipAttrVal = 
							evaluateGroupMemberId(objectId, posixMembershipAttr);
						
						if (membershipAttrVal != null) {
							provisionGroupMembership(membershipAttrVal, grpMembershipAttr,
									entitlementAttrs4Groups, null, 
									memberOfGroups);
						}
					}
					else {
						if (log.isWarnEnabled()) {
						   String errorString = " Found posixgroup as native object type.No membership attribute value found for user:" + objectId;
						   log.warn(_requestID + errorString);
						 }
					}
				} else { 
				
					if (log.isDebugEnabled()) {
						log.debug(_requestID + " provisioning membership for group type:" + groupNativeObjectType);
					}
					
					if (obj != null) {
						// Current groups come from groupEntitlementAttr, or from "groups" when
						// that is unset.
						String grpAttr = "groups";
						if (Util.isNotNullOrEmpty(groupEntitlementAttr)) {
							grpAttr = groupEntitlementAttr;
						}
						
						Object value = obj.getAttribute(grpAttr);
						if (value != null) {
							memberOfGroups.clear();
							memberOfGroups.addAll((Collection) value);
						}
					}
					
					// RACF memberships are provisioned as connections, together with the
					// connection attributes.
					if (serverType.equalsIgnoreCase("RACFLDAP")) {
							provisionRACFMembership(objectId, entitlementAttrs4Groups, connectionAttrReqs, 
									racfDefaultGroup, memberOfGroups);
					} else {
						provisionGroupMembership(objectId, grpMembershipAttr, entitlementAttrs4Groups, null, 
								memberOfGroups);
					}
				}
				}

				// Posix groups collected in the single-group classification use memberUid, with
				// the member id taken from posixGroup_Member_Attribute.
				String refAttribute = getGroupMembershipAttribute("posixGroup_Member_Attribute");
				if (refAttribute != null && posixGroupEntitlements != null && !posixGroupEntitlements.isEmpty()) {
					
					String posixMemberValue = 
						evaluateGroupMemberId(objectId, refAttribute);
					if (posixMemberValue != null) {
						if (obj != null) {    
							Object value = obj.getAttribute("posixgroups");
							if (value != null) {
								memberOfGroups.clear();
								memberOfGroups.addAll((Collection) value);
							}
						}						
						provisionGroupMembership(posixMemberValue, "memberUid", 
								posixGroupEntitlements, null, memberOfGroups);
					} else {
						updateEntitlementRequestFailure(posixGroupEntitlements,
                            "No value found for attribute " + refAttribute + " of user " + objectId +
                            " required for posixgroup functionality" );
					}					
				}
				
				refAttribute = getGroupMembershipAttribute("nisNetGroupTriple_Member_Attribute");
				if (refAttribute != null && nisNetGroupEntitlements != null && 
						!nisNetGroupEntitlements.isEmpty()) {
					String nisNetGroupMemberValue = 
						evaluateGroupMemberId(objectId, refAttribute);
					if (nisNetGroupMemberValue != null) {

						StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
						StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
						
						// use different type of brace set.
						String braceOverride = 
							getStringAttribute("nisNetGroupTriple_Brace_Override");
						if (braceOverride != null && !braceOverride.equalsIgnoreCase("(")) {
							if (log.isDebugEnabled()) {
								log.debug(_requestID + " Brace type '" + braceOverride + "' configured " +
										"for nisNetGroupTriple");
							}
							resolveNisNetGroupTripleBraces(braceOverride, 
									nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
							nisNetGroupMemberValue = nisNetGroupTripleOpenBrace.toString() + 
							"," + nisNetGroupMemberValue + "," + nisNetGroupTripleClosingBrace.toString();
						}
						else {
							// The member fills the user slot of a nisNetgroupTriple
							// (host,user,domain): member id "u1" gives "(,u1,)". braceOverride
							// swaps the round brackets for another pair.
							nisNetGroupMemberValue = "(," + nisNetGroupMemberValue + ",)";
						}

						if (log.isDebugEnabled()) {
							log.debug(_requestID + " nisNetGroupMember value:" + nisNetGroupMemberValue);
						}
						
						if (obj != null) {
							Object value = obj.getAttribute("nisnetgroups");
							if (value != null) {
								memberOfGroups.clear();
								memberOfGroups.addAll((Collection) value);
							}
						}							
						provisionGroupMembership(nisNetGroupMemberValue,
								"nisnetgrouptriple",
								nisNetGroupEntitlements, null, memberOfGroups);
					} else {
						updateEntitlementRequestFailure(nisNetGroupEntitlements, 
								"No value found for attribute " + refAttribute + " of user " + objectId + 
								" required for nisnetgroup functionality");
					}
				}
			}

			// The object is re-read under the unescaped id and returned as the result object.
			ResourceObject modifiedObject = getObject(schema.getObjectType(), origanalObjectID, null);
			result.setObject(modifiedObject);
			
			return result;
		}
		else {
			if (log.isErrorEnabled()) {
				log.error(_requestID + " No attribute requests found for operation.");
			}
			result.setStatus(ProvisioningResult.STATUS_FAILED);
			result.addError("No attribute requests found for operation.Cannot proceed.");
			return result;
		}
	}
	catch (Exception e) {
		if(result == null)
			result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_FAILED);
		result.addError(e.getMessage());
		
		if (log.isErrorEnabled()) {
			log.error(_requestID +" Operation failed for object["+objectId+"]: "+ e.getMessage(), e);
		}	
	}

	return result;
}

}
