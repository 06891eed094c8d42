package branobex.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector
{
    private static Log log = LogFactory.getLog(LDAPConnector.class);
    
    ///////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ///////////////////////////////////////////////////////////////////

    protected String serverType = null;
    //search filter and search DN matched for the identity during delta or two phase aggregation
    private String iterateSearchStr = null;
    private String matchedSearchDN = null;
    protected boolean isMultiGroupApp = false;
    protected boolean isPosixEnabledInOldConfig = false;
    protected boolean isNisNetEnabledInOldConfig =false;

    public enum IterateMode
    {
        PAGED_RESULTS,
        VIRTUAL_LIST_VIEW,
        DEFAULT;
    }

    private boolean _isProvisioningReq;

    //Request ID is prefixed to all the msgs so that it helps
    //to trace the logs to a particular provisioning or agg request.
    Integer _requestID;


    public void isPosixOrNisNetEnabledInOldConfig(){
        // Checking old and new configuration/application

        if(this.isMultiGroupApp){
            // Old config if the nisNetgroup schema is absent or the nisnetgroups account attribute
            // has no schemaObjectType defined.
            if(getBooleanAttribute("enableNetGroups") && (getApplication().getSchema("nisNetgroup") == null
                    || (getApplication().getAccountSchema() != null && getApplication().getAccountSchema().getAttributeDefinition("nisnetgroups")!= null
                    && getApplication().getAccountSchema().getAttributeDefinition("nisnetgroups").getSchemaObjectType()== null)))
                this.isNisNetEnabledInOldConfig = true;
            // Old config if the posixgroup schema is absent or the posixgroups account attribute
            // has no schemaObjectType defined.
            if(getBooleanAttribute("enablePosixGroups") && (getApplication().getSchema("posixgroup") == null
                    || (getApplication().getAccountSchema() != null && getApplication().getAccountSchema().getAttributeDefinition("posixgroups")!= null
                    && getApplication().getAccountSchema().getAttributeDefinition("posixgroups").getSchemaObjectType()== null)))
                this.isPosixEnabledInOldConfig = true;
        }else{
            // Without multiple group types any enabled flag counts as the old configuration.
            if(getBooleanAttribute("enableNetGroups"))
                this.isNisNetEnabledInOldConfig = true;
            if(getBooleanAttribute("enablePosixGroups"))
                this.isPosixEnabledInOldConfig = true;
        }
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options)
        throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        if(log.isDebugEnabled())
            log.debug("requestID "+_requestID+" serverType "+serverType+" Within getObject()");

        LdapContext ldapContext = null;
        Boolean ldapContextCachingUsed = false;
        ResourceObject ro = null;
        boolean isIdentityObjectGuid = false;
        boolean isServerTypeAD = false;
        // A null options map is replaced so the later containsKey and get calls need no null
        // check.
        if(options == null)
            options = new HashMap<String, Object>();

        // Rejected before the schema lookup so that no context is opened for an empty identity.
        if (Util.isNullOrEmpty(identity)) {
            throw new ConnectorException(_requestID + " In order to fetch an object you must supply an identity to the native object.");
        }

        if(log.isDebugEnabled()){
            log.debug("getObject:: "+_requestID+" Retrieving "+objectType+" schema");
        }

        Schema schema = getSchema(objectType);
        try {
            String bindingString = "";

            if(serverType != null && serverType.equalsIgnoreCase("AD")) {
                isServerTypeAD = true;
                // On AD an identity without "dc=" is taken as an objectGuid: "{1a2b}" becomes
                // "<GUID=1a2b>", and the read binds by GUID instead of by DN.
                if(!identity.toLowerCase().contains("dc=")) {

                    // strip curly braces from the guid
                    if (Util.isNotNullOrEmpty(identity)) {
                        bindingString = identity.replace("{", "").replace("}", "");
                    }
                    bindingString = "<GUID=" + bindingString + ">";
                    isIdentityObjectGuid = true;

                    //this is to provide information to connector about which context it should start search for guid
                    if (options.containsKey("distinguishedName")){
                        Object objectDN = options.get("distinguishedName");
                        if (objectDN != null) {
                            ldapContext = createContextForDN(objectDN.toString());
                            identity = objectDN.toString();
                        }
                    }
                    if(log.isDebugEnabled()){
                        log.debug("getObject :: " + _requestID + " Binding object using objectGuid - " + bindingString);
                    }
                }
                //if it is twoPhase Agg and request was made for delta agg then we need to perform this check
                else if((Util.getBoolean(options, "isDeltaAgg") || Util.getBoolean(options,"twoPhaseAggGetMember")) && identity.toLowerCase().contains("dc=")){
                    //identity passed here would be distinguished name. We need to get particular filter for the same. For that utilizing two phase aggregation
                    //iterateSearchFilter. In case if no filter found (Match for DN specified in identity not present, then no iterateSearchString will be set.)
                    Map<String,String> matchedSearchDNAndFilter = getIterateSearchFilterForDN(identity, objectType);
                    // No matching search DN means the object is outside aggregation scope, so null
                    // is returned rather than an exception.
                    if(Util.isEmpty(matchedSearchDNAndFilter)){
                        //no matching search DN, treat it like object not found
                        return null;
                    }
                    Map.Entry<String,String> entry = matchedSearchDNAndFilter.entrySet().iterator().next();
                    matchedSearchDN = entry.getKey();
                    iterateSearchStr = entry.getValue();
                }
                if(ldapContext == null){
                    // A context taken for delta aggregation is kept in
                    // _contextMapForGetObjectDelta for later calls, so the finally block must not
                    // close it; closeContextForGetObjects releases those contexts.
                    if(options != null && options.containsKey("isDeltaAgg") && (Boolean)options.get("isDeltaAgg")){
                        ldapContextCachingUsed = true;
                    }
                    ldapContext = getContextForGetObjectDelta(identity,options);
                }
            }
            else {
                if(log.isInfoEnabled()){
                    log.info("getObject:: "+_requestID+" Get context from host");
                }
                ldapContext = connect();
            }
            if(ldapContext == null) {
                if(log.isErrorEnabled()){
                    log.error("getObject:: "+_requestID+" Failed to create the LdapContext for identity: " + identity);
                }
                throw new ConnectorException(_requestID + " Failed to create the LdapContext for identity: " + identity);
            }

            if(log.isInfoEnabled()){
                log.info("getObject:: "+_requestID+" Retrieving object: " + identity);
            }

            // Options are copied so that adding explicityIncludeObjectClass does not change the
            // caller's map.
            HashMap<String,Object> ops = new HashMap<String,Object>();
            if(options != null)
                ops.putAll(options);

            boolean doTypeCheck = !getBooleanAttribute("disableTypeCheck");
            // objectClass must be among the requested attributes because validateType matches on
            // it.
            if (doTypeCheck)
            ops.put("explicityIncludeObjectClass",true);
            String[] attrArray = getAttrNames(objectType, ops);
            //Getting native object with provided attributes.

            Attributes ldapAttrs = null;
            //Creating identity variable for provisioning requirements only
            String specialIdentity = identity;
            // On a NamingException the current context is closed, dropped from the per-domain
            // cache and rebuilt for the identity's domain, then the read is tried once more; a
            // second failure reaches the outer catch blocks.
            try {
                if(Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN")) && Util.isNotNullOrEmpty(specialIdentity))
                {
                    specialIdentity = this.escapeCharsWhileProvisioning(specialIdentity);
                }
                ldapAttrs = getLdapAttributes(specialIdentity, ldapContext, isIdentityObjectGuid, bindingString, attrArray);
            }
            catch(NamingException ex)
            {
                if(log.isDebugEnabled())
                    log.debug("getObject:: "+_requestID+"Exception caught while getting Ldap attributes: "+ex.getMessage());

                //If domain failover context is present in contextMap, close and remove it
                closeContext(ldapContext);
                String domainDNForIdentity = getDomainDNFromSearchDN(identity);
                if(_contextMapForGetObjectDelta != null && _contextMapForGetObjectDelta.containsKey(domainDNForIdentity))
                    _contextMapForGetObjectDelta.remove(domainDNForIdentity);
                ldapContext = getContextForGetObjectDelta(domainDNForIdentity,options);
                ldapAttrs = getLdapAttributes(specialIdentity, ldapContext, isIdentityObjectGuid, bindingString, attrArray);

            }

            if (ldapAttrs == null){
                throw new ObjectNotFoundException(_requestID + " ObjectNotFound " + identity);
            }

            boolean isdeltaAgg = Util.getBoolean(options, "isDeltaAgg");
            // Metamerge identity(objectguid pointer in case of AD) based on DN
            if(isIdentityObjectGuid && isServerTypeAD && isdeltaAgg){

                Attribute dn = ldapAttrs.get("distinguishedName");
                if ((dn != null) && (dn.get() != null)) {
                    //Changing identity here for metamerge.Identity here is also used in further processing in getObject.
                    identity = dn.get().toString();
                }
            }
            //Now we got the account, so need to check if this account present in valid iterate filter or not.
            //This is applicable over only twoPhaseAggregation case. If iterateSearchStr is found not null,
            // then we need to check if the account is within this filter.
            if(isServerTypeAD && (options.containsKey("twoPhaseAggGetMember") || isdeltaAgg) && "account".equalsIgnoreCase(objectType) && !Util.isNullOrEmpty(iterateSearchStr) && !getBooleanAttribute("disableContainerFilterForDelta")){
                Attribute guidAttr = ldapAttrs.get("objectguid");
                //As objectguid is default attribute of AD application we will always have found this
                byte[] guidBytes = (byte[])(byte[])guidAttr.get();

                try{
                    if(log.isDebugEnabled()){
                        log.debug("getObject:: "+_requestID+" Started Check for "+identity+" in "+matchedSearchDN+" with respect to Filter = "+iterateSearchStr);
                    }
                    //If the object is not present, then we are not interested in this object
                    if(!isObjectPresent(identity, matchedSearchDN, iterateSearchStr, guidBytes, ldapContext)){
                        return null; //Object not found
                    }
                    else{
                        if(log.isDebugEnabled()){
                            log.debug("getObject:: "+_requestID+" "+identity+" matched with the Filter = "+iterateSearchStr);
                        }
                    }
                }
                catch(Exception e){
                    throw new ConnectorException(_requestID + " Failed to apply IterateFilter to the LdapContext for identity: " + identity + "Exception occurred - " + e);
                }
            } else if (!isServerTypeAD && options.containsKey("twoPhaseAggGetMember") && "account".equalsIgnoreCase(objectType) && !getBooleanAttribute("disableContainerFilterForDelta")) {

                try{
                    if (log.isDebugEnabled()) {
                        log.debug("getObject:: "+_requestID+" Started Check for " + identity + " in " + matchedSearchDN + " with respect to Filter = " + iterateSearchStr);
                    }
                    // If the object is not present, then we are not interested in this object
                    if (!isObjectInIterateFilterScope(identity, schema, ldapContext)) {
                        // Object not found
                        return null;
                    } else{
                        if (log.isDebugEnabled()) {
                            log.debug("getObject:: "+_requestID+" " + identity + " matched with the Filter = " + iterateSearchStr);
                        }
                    }
                }
                catch(Exception e){
                    throw new ConnectorException(_requestID + " Failed to apply IterateFilter to the LdapContext for identity: " + identity + "Exception occurred - " + e);
                }
            }

            if (doTypeCheck) {
                if(log.isDebugEnabled())
                    log.debug("getObject:: "+_requestID+" Validating object retrieved");
                validateType(ldapAttrs, schema);
            }

            if(log.isDebugEnabled())
                log.debug("getObject:: "+_requestID+" Calling buildObject");
            ro = buildObject(ldapContext, ldapAttrs, schema, identity);

            // The full object XML is logged only for non-provisioning requests.
            if ((!_isProvisioningReq) && log.isInfoEnabled())
                log.info("getObject:: "+_requestID+" Resource Object: \n" + ro.toXml());

        } catch (NameNotFoundException e) {
            throw new ObjectNotFoundException(_requestID + " ObjectNotFound " + identity);
        } catch (NamingException e) {
            throw new ConnectorException(_requestID + " " + e);
        } catch (GeneralException e) {
            throw new ConnectorException(_requestID + " " + e);
        } finally {
            // closeMembershipConnection runs on every exit, including the early null returns and
            // exceptions.
            if(!ldapContextCachingUsed){
                closeContext(ldapContext);
            }
            closeMembershipConnection();
            ldapContext = null;
        }
        
        if(log.isDebugEnabled())
            log.debug("getObject:: "+_requestID+" Exiting getObject()");

        return ro;
    }

    //contexts cached per domain DN during delta aggregation
    private Map<String, LdapContext> _contextMapForGetObjectDelta;
    public void closeContextForGetObjects(){
        closeContextForDomains(_contextMapForGetObjectDelta);
    }
    /**
     * Contexts are keyed by the domain DN derived from the identity, so all identities under one
     * domain share a context.
     */
    private LdapContext getContextForGetObjectDelta(String identity, Map<String,Object> options) throws ConnectorException{
        LdapContext ldapContext = null;
        String domainDNForIdentity = getDomainDNFromSearchDN(identity);
        if(_contextMapForGetObjectDelta != null && _contextMapForGetObjectDelta.containsKey(domainDNForIdentity)){
            if(log.isDebugEnabled())
                log.debug("getObject:: "+_requestID+" ldapContext Found in context MAp!!!");
            ldapContext = _contextMapForGetObjectDelta.get(domainDNForIdentity);
        }else{
            if(log.isInfoEnabled())
                log.info("getObject:: "+_requestID+" ldapContext not created!!! Get from domainSetting");
            ldapContext = createContextForDN(domainDNForIdentity);
            // When no domain context can be built, the host connection is used only if referral is
            // unset or "follow"; otherwise null is returned and getObject throws.
            if(ldapContext==null){
                String referral = getStringAttribute("referral");
                //a missing referral key is treated like follow
                if(referral == null || "follow".equalsIgnoreCase(referral)){
                    if(log.isInfoEnabled())
                        log.info("getObject:: "+_requestID+" ldapContext not created!!! Get from host");
                    ldapContext = connect();
                }
            }
            // Only delta aggregation adds to the cache, and an existing entry for a domain is
            // never overwritten.
            if(options != null && options.containsKey("isDeltaAgg") && (Boolean)options.get("isDeltaAgg")){
                if(_contextMapForGetObjectDelta == null){
                    _contextMapForGetObjectDelta = new HashMap<String, LdapContext>();
                    _contextMapForGetObjectDelta.put(domainDNForIdentity, ldapContext);
                }
                else{
                    if(!_contextMapForGetObjectDelta.containsKey(domainDNForIdentity)){
                        _contextMapForGetObjectDelta.put(domainDNForIdentity, ldapContext);
                    }
                }
            }
        }
        return ldapContext;
    }

    private Attributes getLdapAttributes(String identity, LdapContext ldapContext, boolean isIdentityObjectGuid, String bindingString, String[] attrArray) throws InvalidNameException, NamingException {
        Attributes ldapAttrs = null;
        // A non-AD name is added as one CompositeName component so that '/' in a DN is not read as
        // a name separator.
        if(!isIdentityObjectGuid) {
            Name name = null;
            if("AD".equalsIgnoreCase(serverType))
                name = getCompositeName(identity, ldapContext);
            else
                name = new CompositeName().add(this.escapeLDAPSearchFilter(identity));
            //If escape character is provided,then pass name of object to search
            if(Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN")))
                ldapAttrs = ldapContext.getAttributes(identity.toString(), attrArray);
            else
                ldapAttrs = ldapContext.getAttributes(name, attrArray);
        } else {
            if(log.isInfoEnabled())
                log.info("getObject:: "+_requestID+" Retrieving attribute with GUID: "+ bindingString);
            Name name = getCompositeName(bindingString, ldapContext);
            ldapAttrs = ldapContext.getAttributes(name, attrArray);
        }
        return ldapAttrs;
    }

    private void validateType(Attributes object, Schema schema)
        throws ObjectNotFoundException {
        
        if(log.isDebugEnabled()) log.debug(_requestID+" Within validateType()");
        
        boolean valid = false;

        if ( object != null ) {
            String nativeType = schema.getNativeObjectType();
            Attribute type = object.get("objectClass");
            if ( type != null ) {
                // A multi-valued objectClass is scanned value by value, and the first
                // case-insensitive match with the schema's native type accepts the object.
                if(type.size() > 1) {
                    try {
                        if(log.isDebugEnabled()) log.debug( _requestID+" Found objectclass attribute");
                        NamingEnumeration values = type.getAll();
    
                        if ( values != null ) {
                            while ( hasMore(values) ) {
                                Object value = values.next();
                                if ( value != null ) {
                                    String str = Util.getString(value.toString());
                                    if ( nativeType != null && str != null ) {
                                        if ( str.compareToIgnoreCase(nativeType) == 0 ) {
                                            if(log.isDebugEnabled()){
                                                log.debug( _requestID+" ldap object type matched: "+nativeType);
                                                log.debug(_requestID+" Exiting validateType()");
                                            }
                                            return;
                                        }
                                        else if("AD".equalsIgnoreCase(serverType) && isUserType(nativeType) && this.isContactObject(str)){
                                            //If getObject called for contact object 
                                            //and object class found is contact, it should be valid
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } catch( NamingException e ) {
                        if (log.isErrorEnabled())
                            log.error(_requestID+" "+e.getMessage(), e);
                    } 
                } else {
                    try {
                        Object val = this.resolveAttributeValue(type);
                        if(val != null){
                            List<String>vals = Util.asList(val);
                            if ( vals != null ) {
                                for(String objectClass : vals){
                                    if(objectClass != null && nativeType != null && objectClass.compareToIgnoreCase(nativeType) == 0){
                                        valid = true;
                                        if(log.isDebugEnabled())
                                            log.debug(_requestID+" Objectclass matched:" + nativeType);
                                        return;
                                    }
                                }
                            }
                        }
                    } catch(Exception e){
                        if(log.isWarnEnabled())
                            log.warn(_requestID+" Unable to resolve values of attribute - "+type.getID() );
                    }
                }
            }
        }
        
        // A null object, a missing objectClass or no matching value all end here.
        if ( !valid ) {
        	throw new ObjectNotFoundException(_requestID+" Found object matching dn, but had a" +
                    " different type then was requested. Name[" + object + "]" + 
						" and Type[" + schema.getNativeObjectType()+"]");
        }

        if(log.isDebugEnabled())
            log.debug(_requestID+" Exiting validateType()");
    }

    /**
    * To be overridden by AD connector to determine object that is Contact
    */
    protected boolean isContactObject(String objectClassValue){
        return false;
    }

    /**
    * To be overridden by AD connector, if it is two phase aggregation
    * Used in delta aggregation check for twoPhase
    */
    protected Map<String,String> getIterateSearchFilterForDN(String searchDN, String objectType){
        //default implementation for all other Applications
        return null;
    }

    protected List<String> getAuthSearchAttrs()
    throws SchemaNotDefinedException {

        if(log.isDebugEnabled()){
            log.debug(_requestID+" Within getAuthSearchAttrs()");
        }
        List<String> configuredAttrs = (List) getListAttribute("authSearchAttributes");
        List<String> attrs = new ArrayList<String>();
        // A configured list replaces the defaults completely; it is copied so changes to the
        // result do not reach the configuration.
        if ( configuredAttrs != null ) {
            attrs.addAll(configuredAttrs);
        } else {
            attrs = getDefaultAuthAttrs();
        }
        
        if(log.isDebugEnabled()){
            log.debug(_requestID+" Exited getAuthSearchAttrs()");
        }
            
        return attrs;
    }

    public List<String> getDefaultAuthAttrs() {
        List<String> attrs = new ArrayList<String>();

        Schema userSchema = getApplication().getSchema("account");
        if ( userSchema != null ) {
            String idAttr = userSchema.getIdentityAttribute();
            // The list is empty at this point, so the identity attribute always comes first; if
            // that attribute is "dn" it is removed again at once.
            if ( ! attrs.contains(idAttr) ) {
                attrs.add(idAttr);
                if ( attrs.contains("dn")) {
                    attrs.remove("dn");
                }
            }
            String nameAttr = userSchema.getDisplayAttribute();
            if ( ! attrs.contains(nameAttr) ) {
                attrs.add(nameAttr);
            }
        }
        //RACF LDAP searches only on the schema identity and display attributes
        if(Util.isNotNullOrEmpty(this.serverType) && this.serverType.equalsIgnoreCase("RACFLDAP"))
            return attrs;

        // Result order is identity, display, uid, mail, and a name that is already present is not
        // added twice.
        if ( ! attrs.contains("uid") ) {
            attrs.add("uid");
        }
        if ( ! attrs.contains("mail") ) {
            attrs.add("mail");
        }
        return attrs;
    }

    /**
     * Search LDAP based on the parameters provided.
     *
     * @param context LDAP connection context
     */
    protected NamingEnumeration<SearchResult> search(DirContext context, Name name,
                                                  String filter, SearchControls cons) throws NamingException {
        // initialize the searchResult to null
        NamingEnumeration<SearchResult> searchResult = null;
        try{
            //Call preSearch hook
            preSearch(context, name, filter, cons);
            long start = System.currentTimeMillis();
            searchResult = context.search(name, filter, cons);
            long end = System.currentTimeMillis();
            long delay = (end - start);
            //warn when the search takes longer than 15 seconds
            if(log.isWarnEnabled()){
                // Only the time of the context.search call is measured; any delay over 15000 ms is
                // logged as a warning.
                if(delay > 15000){
                    log.warn("There is delay of  "+delay+" milliseconds while doing a search");
                }
            }
        } finally{
            //Call postSearch hook
            postSearch(context, name, filter, cons);
        }
        return searchResult;
    }

    /**
     * PreSearchHook for connector, by default this is a no-op
     * subclass should override this method to supply their own
     * implementation of pre processing activity
     * @param context LDAP Dircontext
     * @param name search base
     * @param filter
     * @param cons SearchControls
     */
    protected void preSearch(DirContext context, Name name,
               String filter, SearchControls cons) throws NamingException{
    }

    /**
     * PostSearchHook for connector, by default this is a no-op
     * subclass should override this method to supply their own
     * implementation of post processing activity
     * @param context LDAP Dircontext
     * @param name search base
     * @param filter
     * @param cons SearchControls
     */
    protected void postSearch(DirContext context, Name name,
               String filter, SearchControls cons) throws NamingException{
    }
    /**
     *
     * @param iterator ContainerIterator
     * @return boolean true if more pages or false
     */
    protected boolean checkForMorePagesOrVirtualPages(ContainerIterator iterator)
                               throws GeneralException, ConnectorException, 
                               NamingException, IOException, Exception
    {
        boolean hasMore = false;
        IterateMode itrMode = iterator.getIterateMode();
        // DEFAULT mode never reports more pages, so iteration ends after the first batch.
        if(itrMode == IterateMode.PAGED_RESULTS)
        {
            hasMore = iterator.checkForMorePages();
        }
        else if(itrMode == IterateMode.VIRTUAL_LIST_VIEW)
        {
            hasMore = iterator.checkForMoreVirtualPages();
        }
        return hasMore;
    }

    protected String createAuthSearchString(String userName)
    throws SchemaNotDefinedException {
        // Builds one OR filter over all auth attributes; with attributes uid and mail and user
        // name "a*b" the result is (|(uid=a\2ab)(mail=a\2ab)).
        StringBuffer sb = new StringBuffer("(|");
        List<String> attrs = getAuthSearchAttrs();
        // escape filter special characters in the user name (RFC 4515)
        String filterValue = userName;
        if ( userName != null ) {
            StringBuilder escaped = new StringBuilder();
            for ( char c : userName.toCharArray() ) {
                if ( c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0' ) {
                    // Each special character becomes a backslash and two hex digits: '(' becomes
                    // \28, ')' becomes \29, '*' becomes \2a, '\' becomes \5c.
                    escaped.append(String.format("\\%02x", (int) c));
                } else {
                    escaped.append(c);
                }
            }
            filterValue = escaped.toString();
        }
        // With no attributes the filter is "(|)".
        if ( attrs != null ) {
            for ( String attr : attrs ) {
                sb.append("(");
                sb.append(attr);
                sb.append("=");
                sb.append(filterValue);
                sb.append(")");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * check if domainDN(s) are defined
     * @return boolean
     */
    public boolean isDomainSettingDefined(){
        boolean bDomainSettingDefined = false;
        List<Map<String,Object>> domainDNs = (List<Map<String,Object>>) getAttribute("domainSettings");
        // True when at least one domainSettings entry exists.
        if(Util.size(domainDNs) > 0){
            bDomainSettingDefined = true;
        }
        return bDomainSettingDefined;
    }



}
