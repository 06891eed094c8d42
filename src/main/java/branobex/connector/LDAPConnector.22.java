package branobex.connector;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {
  
/**
 * AD and ADAM map to USN_CHANGE, SunOne and Tivoli to CHANGE_LOG; NONE is never assigned here.
 */
public enum DeltaIterationMode {
        CHANGE_LOG,
        USN_CHANGE,
        NONE;
    }
    
    private static Log                  log                      = LogFactory.getLog(LDAPConnector.class);
    protected DirContext ldapCtx = null;
    protected String serverType = null;
    private DeltaIterationMode deltaIterMode;
    /**
     * Used here only as a prefix in log messages.
     */
    Integer   _requestID;
    private String lastChangeAttribute = null;
    /**
     * Switches change-number keys from the fixed users/groups pair to one key per group schema
     * type.
     */
    protected boolean isMultiGroupApp = false;
    protected boolean grpAggrInTwoPhaseDelta = false;

    public String getObjectGUIDAsString(byte[] GUID) {
        String strGUID = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Within LDAPConector.getObjectGUIDAsString()");
            }
            // Only arrays of at least 16 bytes are formatted; a null or shorter array yields null.
            // The first three groups are written byte-reversed and the last two in stored order,
            // so bytes 00 01 02 … 0F give "{03020100-0504-0706-0809-0a0b0c0d0e0f}", in lowercase
            // hex.
            if (GUID != null && (GUID.length > 15)) {
                strGUID = "{";
                // The 0xFF mask turns signed bytes into 0..255, so a byte of -1 becomes "ff"
                // rather than a negative hex string.
                strGUID = strGUID + addLeadingZero((int) GUID[3] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[2] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[1] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[0] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[5] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[4] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[7] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[6] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[8] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[9] & 0xFF);
                strGUID = strGUID + "-";
                strGUID = strGUID + addLeadingZero((int) GUID[10] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[11] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[12] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[13] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[14] & 0xFF);
                strGUID = strGUID + addLeadingZero((int) GUID[15] & 0xFF);
                strGUID = strGUID + "}";
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) 
                log.error(_requestID + " Error occurred while forming objectGUID value.  Message: " + e.getMessage(), e);
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting LDAPConnector.getObjectGUIDAsString()");
        }
        return strGUID;
    }

    /**
     * Pads a value in 0..15 to two hex digits, so 10 gives "0a" and 255 gives "ff". Callers mask
     * to 0..255, so each byte always becomes exactly two characters.
     */
    protected String addLeadingZero(int k) {
        return (k <= 0xF) ? ("0" + Integer.toHexString(k)) : Integer.toHexString(k);
    }

    protected void initializeDeltaIterationMode() {
        if (null != serverType) {
            // serverType is compared case-insensitively. Any other value leaves both the mode and
            // the change attribute unchanged, which is null unless set earlier.
            if (serverType.equalsIgnoreCase("AD") || serverType.equalsIgnoreCase("ADAM")) {
                deltaIterMode = DeltaIterationMode.USN_CHANGE;
                lastChangeAttribute = "highestCommittedUSN";
            } else if (serverType.equalsIgnoreCase("SunOne") || serverType.equalsIgnoreCase("Tivoli")) {
                deltaIterMode = DeltaIterationMode.CHANGE_LOG;
                lastChangeAttribute = "lastchangenumber";
            }
            if (log.isInfoEnabled()) log.info(_requestID + " Performing aggregation for serverType: " + serverType);
        }
        if (log.isInfoEnabled()) log.info("requestID: " + _requestID + " Exiting initializeDeltaIterationMode");
    }

    public String readLastChangeNumber(Schema schema) throws ConnectorException {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within LDAPConnector.readLastChangeNumber()");
        }

        String savedUSNChanged = null;
        Object savedObject = null;
        Object appObj = null;
        appObj = this.getApplication().getAttributeValue("deltaAggregation");
        List<Schema> groupSchemaList = this.getApplication().getGroupSchemas();

        // The map lives under the "deltaAggregation" application attribute. Its absence means no
        // full aggregation has stored a starting point, hence the configuration error below.
        if (appObj != null) {
            HashMap<String, String> changeNumberMap = (HashMap) appObj;
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Found map in app object.Initialiing LDAPIterator as a delta aggregator");
            }
            // A missing key throws, but a key present with a null value is read as "0".
            if (schema.getObjectType().equals("account")) {
                if (changeNumberMap.containsKey("change_saved_for_users") == false) {
                    log.error(_requestID + " No 'change_saved_for_users' key found for users in application object");
                    throw new ConnectorException(_requestID + " No 'change_saved_for_users' key found for users in application object");
                }
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Found 'change_saved_for_users' key");
                }
                savedObject = changeNumberMap.get("change_saved_for_users");
                if (savedObject != null) {
                    savedUSNChanged = savedObject.toString();
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn(_requestID + " Value for 'change_saved_for_users' key not found.  Initializing it to 0");
                    }
                    savedUSNChanged = "0";
                }
                if (log.isDebugEnabled())
                    log.debug(_requestID + " Value for 'change_saved_for_users' key: " + savedUSNChanged);
            } else if (schema.getObjectType().equals("group") && !isMultiGroupApp) {
                if (changeNumberMap.containsKey("change_saved_for_groups") == false) {
                    log.error(_requestID + " No 'change_saved_for_groups' key found for groups in application object");
                    throw new ConnectorException(_requestID + " No 'change_saved_for_groups' key found for groups in application object");
                }
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Found 'change_saved_for_groups' key");
                }
                savedObject = changeNumberMap.get("change_saved_for_groups");
                if (savedObject != null) {
                    savedUSNChanged = savedObject.toString();
                } else {
                    log.warn(_requestID + " Value for 'change_saved_for_groups' key not found. Initializing it to 0");
                    savedUSNChanged = "0";
                }

                log.debug(_requestID + " Value for 'change_saved_for_groups' key :" + savedUSNChanged);
            } else if (isMultiGroupApp && !schema.getObjectType().equals("account") && !Util.isEmpty(groupSchemaList)) {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Entered in multigroup app flow to get read readLastChangeNumber for schema : " + schema.getObjectType());
                }

                String save4Str = null, groupSchemaObjectType;
                for (Schema groupSchema : groupSchemaList) {
                    groupSchemaObjectType = groupSchema.getObjectType();
                    if (Util.isNotNullOrEmpty(groupSchemaObjectType) && schema.getObjectType().equals(groupSchemaObjectType)) {
                        save4Str = "change_saved_for_" + schema.getObjectType();
                        if (changeNumberMap.containsKey(save4Str)) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Found '" + save4Str + "' key");
                            }
                            savedObject = changeNumberMap.get(save4Str);
                            if (savedObject != null) {
                                savedUSNChanged = savedObject.toString();
                            } else {
                                if (log.isWarnEnabled()) {
                                    log.warn(_requestID + " Value for '" + save4Str + "' key not found. Initializing it to 0");
                                }
                                savedUSNChanged = "0";
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Value for '" + save4Str + "' key is: " + savedUSNChanged);
                            }
                        } else {
                            if (log.isErrorEnabled()) {
                                log.error(_requestID + " No '" + save4Str + "' key found for " + schema.getObjectType() + " schema in application object");
                            }
                            throw new ConnectorException("No '" + save4Str + "' key found for " + schema.getObjectType() + " schema in application object");
                        }
                    }
                }
            } else {
                // Any other combination, such as a non-account schema in a multi-group application
                // with no group schemas, throws.
                throw new ConnectorException(_requestID + " Unknown object type is being delta aggregated");
            }

            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Exiting LDAPConnector.readLastChangeNumber()");
            }
            return savedUSNChanged;
        } else {
            InvalidConfigurationException ex = new InvalidConfigurationException();
            ex.setDetailedError("ldap_error_message_could_not_find_deta_aggregation_key_in_app");
            ex.setPossibleSuggestion("ldap_error_suggestion_run_full_acct_group_aggregation_once");
            throw ex;
        }
    }

    public void saveLastChangeNumber(Schema schema) throws ConnectorException {

        // lastChangeAttribute is set only by initializeDeltaIterationMode, so that must run first
        // for this lookup to target a server attribute.
        String changeNumberToSave = getHighestChangeNumber(lastChangeAttribute);
        if (log.isDebugEnabled())
            log.debug(_requestID + " Highest change number before Full Aggregation:" + changeNumberToSave);
        // When the server reports no change number nothing is saved. The isDeltaAggregation flag
        // is false here, so a full aggregation may create the map.
        if (changeNumberToSave != null) {
            saveLastChangeNumber(schema, false, changeNumberToSave, null);
        } else {
            if (log.isDebugEnabled())
                log.debug(_requestID + " No changeNumber found to save.");
        }
    }

    public void saveLastChangeNumber(Schema schema, boolean isDeltaAggregation, String changeNumberToSave, Map<String, Object> _options) {
        try {
            String save4Str = null;
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Within LDAPConnector.saveLastChangeNumber()");
            }
            List<Schema> groupSchemaList = this.getApplication().getGroupSchemas();
            

            // grpAggrInTwoPhaseDelta routes every schema, groups included, to the users key.
            if (schema.getObjectType().equals("account") || grpAggrInTwoPhaseDelta) {
                save4Str = "change_saved_for_users";
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Saving last change number for accounts:" + changeNumberToSave);
                }
            } else if (schema.getObjectType().equals("group") && !isMultiGroupApp) {
                save4Str = "change_saved_for_groups";
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Saving last change number for groups:" + changeNumberToSave);
                }
            } else if (isMultiGroupApp && !schema.getObjectType().equals("account") && !Util.isEmpty(groupSchemaList)) {
                // The per-type key is chosen only when the twoPhaseDeltaAgg option is absent or
                // not "true" (case-insensitive). A schema type that matches no group schema also
                // leaves the key unset.
                if (Util.get(_options, "twoPhaseDeltaAgg") == null || !((String)Util.get(_options, "twoPhaseDeltaAgg")).equalsIgnoreCase("true")) {
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID
                                + " Entered in multigroup app flow to retriving save saveLastChangeNumber for schema : "
                                + schema.getObjectType());
                    }
                    
                    for (Schema groupSchema : groupSchemaList) {
                        String groupSchemaObjectType = groupSchema.getObjectType();
                        if (Util.isNotNullOrEmpty(groupSchemaObjectType)
                                && schema.getObjectType().equals(groupSchemaObjectType)) {
                            save4Str = "change_saved_for_" + schema.getObjectType();
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID
                                        + " Saving last change number in  MultigroupSchema for schemaType "
                                        + schema.getObjectType() + " :: " + changeNumberToSave);
                            }
                            break;
                        }
                    }
                }
            } else {
                throw new ConnectorException(_requestID + " Unknown object type found: " + schema.getObjectType());
            }

            HashMap<String, String> changeNumberMap = null;
            Object applicationObj = (HashMap) this.getApplication().getAttributeValue("deltaAggregation");
            if (applicationObj != null) {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Found lastRtrvdChange values in map." + "Need to store new value :" + changeNumberToSave);
                }
                changeNumberMap = (HashMap) applicationObj;
                // A null change number leaves an existing map untouched. In the new-map branch
                // below, though, it is stored as the value.
                if (changeNumberToSave != null) {
                    if (changeNumberMap.containsKey(save4Str)) {
                        changeNumberMap.remove(save4Str);
                        changeNumberMap.put(save4Str, changeNumberToSave);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Saving changeNumber:" + changeNumberToSave + " into application object.");
                        }
                        changeNumberMap.put(save4Str, changeNumberToSave);
                    }
                }
            } else {
                // During delta aggregation a missing map raises an error, which is logged by the
                // catch below. Only a full aggregation may create the map.
                if (isDeltaAggregation) {
                    throw new ConnectorException(_requestID
                            + " Could not find application object during Delta Aggregation."
                            + "  Full aggregation may not have been performed.");
                }
                changeNumberMap = new HashMap<String, String>();
                changeNumberMap.put(save4Str, changeNumberToSave);
            }
            // The map is written back to the application and then to connector state, and that
            // state is persisted. This order lets the next readLastChangeNumber see the new value.
            this.getApplication().removeAttribute("deltaAggregation");
            this.getApplication().setAttribute("deltaAggregation", changeNumberMap);
            this.setConnectorState("deltaAggregation", changeNumberMap);
            this.saveConnectorState();
            if (log.isInfoEnabled())
                log.info(_requestID + " Stored lastchangenumber value :" + changeNumberToSave + " in map");
        } catch (Exception e) {
            log.error(_requestID + " Error occurred while saving latest changenumber." + "Error:" + e.getMessage(), e);
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting LDAPConnector.saveLastChangeNumber()");
        }
    }
    
    public LdapName getLDAPName(String rdnAttr, String ldapString) throws InvalidNameException{
        LdapName ldName = null;
        try {
            // Any string containing "=" is taken as a full DN. Otherwise rdnAttr is prefixed, so
            // rdnAttr "uid" and "jdoe" give "uid=jdoe".
            if (ldapString.contains("=")){
                ldName = new LdapName(ldapString);
            } else{
                ldName = new LdapName( rdnAttr + "=" + ldapString);
            }
        } catch (InvalidNameException invalidNameExc) {
            if (log.isErrorEnabled()) {
                log.error(_requestID + " Unable to convert string " + ldapString + " to ldap name." + invalidNameExc.getMessage(), invalidNameExc);
            }
        }
        
        return ldName;
    }
    
    
    /* This method is used for updating the Provisioning Result with Failure status.  */
    
    public void updateEntitlementRequestFailure(Hashtable<String, ProvisioningPlan.AttributeRequest> entitlementMap,
    String errorMessage){
        // A null or empty map changes nothing. Each request gets its own new result, so results
        // are never shared.
        if(entitlementMap != null && !entitlementMap.isEmpty()){
            Collection<ProvisioningPlan.AttributeRequest> requests =  entitlementMap.values();
            for(ProvisioningPlan.AttributeRequest req : requests){
                ProvisioningResult res = new ProvisioningResult();
                res.addError(errorMessage);
                res.setStatus("failed");
                req.setResult(res);
            }
        }
    }
    
    /**
     * Appends to the caller's builders. A null or "(" override, or an unsupported one, leaves them
     * empty.
     */
    public void resolveNisNetGroupTripleBraces(String braceOverride, StringBuilder nisNetGroupTripleOpenBrace, StringBuilder nisNetGroupTripleClosingBrace)
    {
        if (braceOverride != null && !braceOverride.equals("("))
        {
            if (braceOverride.equals("{"))
            {
                nisNetGroupTripleOpenBrace.append("{");
                nisNetGroupTripleClosingBrace.append("}");
            }
            else if (braceOverride.equals("["))
            {
                nisNetGroupTripleOpenBrace.append("[");
                nisNetGroupTripleClosingBrace.append("]");
            }
            else if (braceOverride.equals("<"))
            {
                nisNetGroupTripleOpenBrace.append("<");
                nisNetGroupTripleClosingBrace.append(">");
            }
            else
            {
                log.error(_requestID + " Unsupported nisNetGroupTriple brace type has been specified");
            }
        }
    }
    
    
    /* This method is used for retrieving the values of the given attribute of the given Object
     * using Range Retrievals, in blocks of 1000 values.
     */
    public List retrieveAttrValUsingRanger(String objectId, String attribute){
        List memberList = null;
        LdapContext ldapContext = null;
        int retryCount = 0;
        try{
            if(log.isDebugEnabled()){
                 log.debug(_requestID + " Within retrieveAttrValUsingRanger()");   
            }
           
           memberList = new ArrayList();
           if(isDomainSettingDefined()) {
               if (log.isDebugEnabled()) {
                   log.debug(_requestID + " Going to create the context from domainSettings for : " + objectId);
               }
               ldapContext = this.createContextForDN(objectId);
               if (ldapContext == null) {
                   String referral = this.getStringAttribute("referral");
                   // The host connection is used only when no referral setting exists or it is
                   // "follow". Any other value leaves the context null and fails the lookup below.
                   if (referral == null || "follow".equalsIgnoreCase(referral)) {
                       if (log.isInfoEnabled()) log.info(_requestID + " ldapContext not created!!! get from host");
                       ldapContext = connect();
                   }
               }
           } else{
               ldapContext = connect();
           }
           if (ldapContext == null) {
               throw new ConnectorException(_requestID + " Failed to connect to server while retreving the members using ranger for: " + objectId);
           } 
           boolean retry = false;
           do {
               try {
                   int low = 0;
                   int high = -1;
                   // Values are fetched in blocks of 1000: the first request is
                   // "attr;range=0-999", then "attr;range=1000-1999", and so on.
                   int range = 1000;
                   String highStr = "";
                   while (!highStr.equals("*")) {
                       low = high + 1;
                       high = high + range;
                       String newRange = attribute + ";range=" + low + "-" + high;
                       if (log.isDebugEnabled()) {
                           log.debug(_requestID + " Retrieving attribute: " + newRange);
                       }
                       Name name = null;
                       // The first attempt escapes the id and resolves it against ldapCtx. Only
                       // the AD retry uses the raw id against the context opened here.
                       if (retry) {
                           name = getCompositeName(objectId, ldapContext);
                       } else {
                           name = getCompositeName(escapeLDAPSearchFilter(objectId), (LdapContext) ldapCtx);
                       }
                       Attributes attrs = ldapContext.getAttributes(name, new String[] { newRange });
                       if (attrs != null) {
                           Attribute attr = attrs.get(newRange);
                           // The server names the final block "attr;range=<low>-*", so it is
                           // missing under the requested name. A second lookup under the "*" form
                           // collects it, and setting highStr ends the loop.
                           if (attr == null) {
                               highStr = "*";
                               newRange = attribute + ";range=" + low + "-" + highStr;
                               if (log.isDebugEnabled()) {
                                   log.debug(_requestID + " Retrieving attribute :" + newRange);
                               }
                               attr = attrs.get(newRange);
                           }
                           if (attr != null) {
                               NamingEnumeration vals = attr.getAll();
                               if (vals != null) {
                                   while (vals.hasMore()) {
                                       Object val = vals.next();
                                       memberList.add(val);
                                   }
                               }
                           }
                       } else {
                           if (log.isDebugEnabled()) {
                               log.debug(_requestID + " No attribute/attribute values found using attribute: "
                                       + newRange);
                           }
                           highStr = "*";
                       }
                   }
                   log.info(_requestID + " Retrieved " + memberList.size() + " values for attribute: " + attribute);
                   // Setting retryCount to 2 ends the do-while after a successful pass.
                   retryCount = 2;
               } catch (InvalidNameException e) {
                   log.warn("Failed to get CompositeName of Identity -" + objectId);
                   retryCount++;
                   // Only AD gets a second attempt after an InvalidNameException; every other
                   // server type, and a second failure, rethrows to the outer catch.
                   if (!serverType.equalsIgnoreCase("AD") || retryCount >= 2)
                       throw e;
                   else
                       retry = true;

               }
           } while (retryCount < 2);
        } catch(Exception e){
            log.error(_requestID + " Error occurred while retrieving attribute using range. Error:" + e.getMessage(), e);
        }finally{
            // The context is closed on every path, including after a failure.
            closeContext(ldapContext);
            ldapContext = null;
        }
        
        if(log.isDebugEnabled()){
            log.debug(_requestID + " Exited retrieveAttrValUsingRanger()");   
       }
        
        return memberList;
    }
    
    protected String getPartitionContext(String dn, String filter){
    
        // Combines both inputs into one key, for example
        // "dn:ou=People,dc=example|filter:(objectclass=*)".
        String partitionCtx = "dn:" + dn + "|filter:" + filter;
    
        return partitionCtx;
    }
    
    public String getNisNetGroupMembershipFilter(String netGroupMemberId)
    {
        String membershipFilter = null;
        String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
        // Netgroup membership filter will be '(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*,netGroupMemberId,*) ) )', unless override is specified
        if (braceOverride != null && !braceOverride.equals("("))
        {
            StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
            StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
            resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
            membershipFilter = ("(&(objectclass=nisNetgroup)(nisnetgrouptriple=" + nisNetGroupTripleOpenBrace.toString() + "*," + netGroupMemberId + ",*" + nisNetGroupTripleClosingBrace.toString() + "))");
        }
        else
        {
            // With no override the triple uses parentheses, for example
            // "(nisnetgrouptriple=(*,jdoe,*))".
            membershipFilter = "(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*," + netGroupMemberId + ",*)))";
        }
        if(log.isDebugEnabled()) {
            log.debug(_requestID + " membershipFilter:" + membershipFilter);
        }
        return membershipFilter;
    }
    
    // Default implementation creates no context.
    protected LdapContext createContextForDN(String strDN) throws ConnectorException {
        LdapContext ctx = null;

        return ctx;
    }
    
    // Default implementation creates no context.
    protected LdapContext createAndValidateContextOnRetry(Hashtable<String, Object> hashtable, String domainDN) {
        LdapContext ctx = null;
        
        return ctx;
    }
    
    // Default implementation finds no context.
    protected LdapContext getContextForDN(Map<String, LdapContext> domainContextMap, String searchDN) throws ConnectorException {
        LdapContext ctx = null;
        return ctx;
    }
    
    // Default implementation returns an empty map.
    protected Map<String, LdapContext> createDomainCtxMapFromDomainSetting(boolean bRemoveSpaces) throws GeneralException, ConnectorException {
        Hashtable<String, LdapContext> dnToContextMap = new Hashtable<String, LdapContext>();
        return dnToContextMap;
    }
    
    public boolean isRetryRequired(Exception ex) {
        if (log.isDebugEnabled()) log.debug(get_requestID() + " Entering " + "isRetryRequired");
        boolean retryFlag = false;

        // A null exception or one with no message never triggers a retry.
        if (ex != null && ex.getMessage() != null) {
            retryFlag = shouldRetry(ex, null, null);

            // The message check is a fallback used only when shouldRetry declines. It matches
            // "socket closed" or "connection reset" case-insensitively anywhere in the message.
            if (!retryFlag) {
                if (ex.getMessage().toLowerCase().contains("socket closed")
                        || ex.getMessage().toLowerCase().contains("connection reset")) {
                    retryFlag = true;
                    if (log.isDebugEnabled())
                        log.debug(get_requestID() + " Retry required, exception message contains either socket closed or connection reset.");
                }
            }
        }
        if (log.isDebugEnabled()) log.debug(get_requestID() + " Exiting " + "isRetryRequired with flag : " + String.valueOf(retryFlag));

        return retryFlag;
    }
    
    protected boolean isObjectPresent(String targetDN, String matchingDN, String searchfilter, byte[] guidBytes,
            LdapContext existingContext) throws Exception {
        // This default never reports an object as present.
        return false;

    }
    
    protected boolean isDateExpired(String time, String format) throws ParseException
    {
        Date date = null;
        Date currentDate = new Date();
        
        // A new formatter is built per call because SimpleDateFormat keeps per-instance state. The
        // time is read as UTC whatever the host zone, and unparseable input throws ParseException.
        DateFormat formatter = new SimpleDateFormat(format);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(tz);
        
        date = formatter.parse(time);

        // The date counts as expired only when the current moment is strictly after it; an exactly
        // equal time is not expired.
        return currentDate.after(date);
    }
}
