package branobex.connector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.Util;

public class ADLDAPConnector extends LDAPConnector {

    private static Log                   _log                     = LogFactory.getLog(ADLDAPConnector.class);

    public static String                 ATTR_DN                  = "distinguishedName";
    public static String                 ATTR_SAMACCOUNT_NAME     = "sAMAccountName";
    public static String                 ATTR_OBJECT_GUID         = "objectGUID";
    public static String                 ATTR_PRIMARY_GROUP_ID    = "primaryGroupID";
    public static String                 ATTR_PRIMARY_GROUP_DN    = "primaryGroupDN";
    public static String                 ATTR_MEMBER_OF           = "memberOf";
    public static String                 ATTR_OBJECT_SID          = "objectSid";
    public static String                 ATTR_GROUP_TYPE          = "GroupType";
    public static String                 ATTR_GROUP_SCOPE         = "GroupScope";
    public static String                 ATTR_MSDS_PRINCIPAL_NAME = "msDS-PrincipalName";
    public static String                 ATTR_NAME                = "name";
    public static String                 ATTR_ACCOUNT_EXPIRES     = "accountExpires";

    /**
     * Field initializers run after the superclass constructor, so the application must already be
     * set by then. Later changes to these values are not seen by this instance.
     */
    String                               strIQserviceHost         = (String) getApplication().getAttributeValue("IQServiceHost");
    String                               strIQservicePort         = (String) getApplication().getAttributeValue("IQServicePort");

    /**
     * A temporary variable to hold the distinguished name of the user
     * currently being built.
     */
    String                               _userDN                  = null;

    /**
     * True when the agg is delta agg, false otherwise
     */
    private boolean                      _isDeltaAgg;

    @SuppressWarnings("unchecked")
	protected branobex.object.ResourceObject buildObjectSingleForest(LdapContext context, Attributes attrs, Schema schema, String identity) throws ConnectorException {

        LdapContext ctx = null;
        branobex.object.ResourceObject obj = null;
        // If objectGUID is set as the nativeIdentityAttribute include
        // distinguishedName in the list of fields to read from the directory
        String nativeIdentityAttribute = schema.getIdentityAttribute();
        // This mutates the caller's schema, and it must run before super.buildObject so the parent
        // reads distinguishedName. The null check keeps repeated calls from adding the definition
        // twice.
        if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute) && schema.getAttributeDefinition(ATTR_DN) == null) {
            schema.addAttributeDefinition(new AttributeDefinition(ATTR_DN, "string", "distinguished name"));
        }
        // let the parent handle most of the work
        obj = super.buildObject(context, attrs, schema, identity);
        try {
            byte[] sid = null;
            // compareTo is case-sensitive, so only the exact object type "account" matches.
            if ( schema.getObjectType().compareTo("account") == 0 ) {
            	//Determine if the user object is user or contact
            	List<String> objectClass = (List<String>)obj.getAttribute("objectClass");
            	if ( !Util.isEmpty(objectClass) ) {
            		if ( objectClass.contains("contact") ) {
    					obj.setAttribute("objectType", "contact");
    					// set the correct display name attribute for contact
    					String displayAttributeForContactObject = (String)this.getApplication().getStringAttributeValue("displayAttributeForContacts");
    					if (Util.isNullOrEmpty(displayAttributeForContactObject)) {
    						displayAttributeForContactObject = "cn";
    					}
    					String displayName = obj.getString(displayAttributeForContactObject);
    					if (Util.isNotNullOrEmpty(displayName)) {
    						obj.setDisplayName(displayName);
    					}
    					// since contact is found return the resourceObject built at this point
    					return obj;
    				} else {
    					obj.setAttribute("objectType", "user");
    				}
        		}

                try {
	                if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute)) {
	
	                    Object nativeAttr = obj.getAttribute(nativeIdentityAttribute);
	                    if (nativeAttr == null) nativeAttr = obj.getAttribute("uid");
	
	                    // The identity falls back to uid when objectGUID is absent. Either value
	                    // must be a String, or the cast throws into the catch below.
	                    obj.setIdentity((String) nativeAttr);
	                }
	
	                // Do a second lookup for the primary group when primary group
	                // lookup applies to the schema and the SID is not null.
	                if (primaryGroupLookup(schema) && obj.getAttribute(ATTR_OBJECT_SID) != null) {
	
	                    String primaryGroupId = (String) obj.getAttribute(ATTR_PRIMARY_GROUP_ID);
	                    
	                    if ( primaryGroupId != null ) {
	                    	// A separate context is opened only when primaryGroupID is present.
	                    	// The finally block below closes it even when the lookup throws.
	                    	ctx = (LdapContext) getNewInstance(context);
	
		                    sid = ADUtil.SIDToByteArray(obj.getAttribute(ATTR_OBJECT_SID).toString());
		                    // _userDN is assigned only on this path, so it keeps the previous
		                    // object's DN when no lookup runs.
		                    _userDN = (String) obj.getAttribute(ATTR_DN);
	
		                    String primaryGroupDn = lookupPrimaryGroup(ctx, primaryGroupId, sid, identity);
		                    if (primaryGroupDn != null) {
		                        List<String> groups = (List<String>) obj.getAttribute(ATTR_MEMBER_OF);
		                        if (groups == null) {
		                            groups = new ArrayList<String>();
		                        }
		                        // The primary group DN is appended to memberOf, creating the list
		                        // when memberOf is absent.
		                        groups.add(primaryGroupDn);
		                        obj.setAttribute(ATTR_MEMBER_OF, groups);
	
		                        AttributeDefinition dnDef = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_DN);
		                        if (dnDef != null) {
		                            obj.setAttribute(ATTR_PRIMARY_GROUP_DN, primaryGroupDn);
		                        }
		                    } else {
		                    	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " unable to resolve PrimaryGroupDn for obj:" + obj.getIdentity());
		                    }
	                    } else {
	                    	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " PrimaryGroupId not found for obj: " + obj.getIdentity());
	                    }
	                }
	                // Drop objectSid when it is not part of the schema
	                AttributeDefinition objectSid = schema.getAttributeDefinition(ATTR_OBJECT_SID);
	                // objectSid is dropped only after the primary group lookup has used it.
	                // buildObjectMultiForest reads objectSid from the returned object, so it gets
	                // null when objectSid is not in the schema.
	                if (objectSid == null) {
	                	branobex.object.Attributes<String, Object> attributes = obj.getAttributes();
	                	attributes.remove(ATTR_OBJECT_SID);
	                	obj.setAttributes(attributes);
	                }
                }catch (Exception ex) {
                	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Exception occurred in reading primary group id attributes for obj:" + obj.getIdentity(), ex);
                }finally {
                    if (ctx != null) {
                        closeContext(ctx);
                        ctx = null;
                    }
                }

                // Process Terminal Services UserAccessControl
                processUserAccessControls(attrs, obj);

            }
            /* For native identity as GUID, read the value from GUID and set it as the nativeIdentity of the group. */
            
            if ( schema.getObjectType().compareTo("group") == 0 ) {

                if (ATTR_OBJECT_GUID.equalsIgnoreCase(nativeIdentityAttribute)) {

                    Object nativeAttr = obj.getAttribute(nativeIdentityAttribute);
                    if (nativeAttr == null) nativeAttr = obj.getAttribute("uid");

                    obj.setIdentity((String) nativeAttr);
                    
                }


				// Derive group scope and group type from the groupType bit flags
                int nGroupType = Util.otoi(obj.getAttribute(ATTR_GROUP_TYPE));
                if (schema.getAttributeDefinition(ATTR_GROUP_SCOPE) != null) {
                    if ((nGroupType & 4) == 4) {
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Domain local");
                    } else if ((nGroupType & 2) == 2) {
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Global");
                    } else {
                        obj.setAttribute(ATTR_GROUP_SCOPE, "Universal");
                    }
                }

                if (schema.getAttributeDefinition(ATTR_GROUP_TYPE) != null) {
                    // 0x80000000 is the int sign bit, so any negative groupType is labelled
                    // Security. For example 0x80000002 (-2147483646) gives Security with scope
                    // Global, and 2 gives Distribution with scope Global.
                    if ((nGroupType & 0x80000000) == 0x80000000) {
                        obj.setAttribute(ATTR_GROUP_TYPE, "Security");
                    } else {
                        obj.setAttribute(ATTR_GROUP_TYPE, "Distribution");
                    }
                }
                if (ATTR_MSDS_PRINCIPAL_NAME.equalsIgnoreCase(schema.getDisplayAttribute())) {
                	String attrMSDSPrincipalName  = (String)obj.getAttribute(ATTR_MSDS_PRINCIPAL_NAME);
                    if ( Util.isNotNullOrEmpty(attrMSDSPrincipalName) && attrMSDSPrincipalName.contains("BUILTIN\\")) {
                    	// Replace the BUILTIN prefix with the domain name of the group
                    	String domainDN = getDomainDNFromSearchDN((String)obj.getAttribute(ATTR_DN));
                    	if ( Util.isNotNullOrEmpty(domainDN)) {
                    		// The first RDN of the domain DN supplies the prefix. For example
                    		// "DC=corp,DC=example,DC=com" gives "corp", and
                    		// "BUILTIN\Administrators" becomes "CORP\" plus the sAMAccountName.
                    		String[] splits = domainDN.split(",");
                    		String domainName = splits[0];
                    		String[] domainNameArray = domainName.split("=");
                    		domainName = domainNameArray[1];
                    		attrMSDSPrincipalName = domainName.toUpperCase() + "\\" +(String)obj.getAttribute(ATTR_SAMACCOUNT_NAME); 
                    		obj.setAttribute(ATTR_MSDS_PRINCIPAL_NAME, attrMSDSPrincipalName);
                    		obj.setDisplayName(attrMSDSPrincipalName);
                    	}                		
                	}               	
                }                
            }
            
      

            
            if ( schema.getObjectType().compareTo("account") == 0 ) {

           //Reading Lync, Terminal Services and Dial-In attributes
             
          if(Util.isNotNullOrEmpty(strIQserviceHost) || Util.isNotNullOrEmpty(strIQservicePort) ){
            	boolean isLyncEnabled =false;
            
            	boolean manageLync = getBooleanAttribute("manageLync");
            	boolean adLyncAtt = obj.getBoolAttribute("msRTCSIP-UserEnabled");

            	if (adLyncAtt && manageLync) {
            		isLyncEnabled = true;
            	}
            	try {
            		String distinguishedName = (String) obj.get(ATTR_DN);
            		
            		Map<String, Object> objects = getLyncTerServiceAttr(distinguishedName,isLyncEnabled);
            		if (!Util.isEmpty(objects)) { 
            			Iterator<String> keys = objects.keySet().iterator();
            			while (keys.hasNext()) {
            				String key = keys.next();
            				obj.setAttribute(key, objects.get(key));
            			}
            		} else {				
            			if (_log.isDebugEnabled()) {_log.debug(get_requestID() + " Aggregating Terminal Services and/or Lync attributes is disabled, No schema attributes specified.");}
            		}
            	} catch (Exception e) {
            		if (_log.isErrorEnabled()) {_log.error(get_requestID() + " Exception occurred in getting Terminal Services and/or Lync attributes for obj:" + obj.getIdentity(),e);}
            		throw new ConnectorException("Exception occurred while getting Terminal Services and/or Lync attributes "+e.getMessage());

            	}
         
            }
            	
            try { 
            	if( schema.getAttributeDefinition("msRADIUSFramedIPAddress") != null){ 
            		String strIPAdd = (String) obj.getAttribute("msRADIUSFramedIPAddress");                	
            		if(strIPAdd !=null){
            			// The stored value must parse as a long. A non-numeric value throws, is
            			// logged at debug, and the raw value is kept.
            			String strIPAddress = ADUtil.getIPAddress(Long.valueOf(strIPAdd));                    
            			obj.setAttribute("msRADIUSFramedIPAddress", strIPAddress);
            		}
            	}
            	if( schema.getAttributeDefinition("msNPAllowDialin") != null){
            		Object objAllowDialIn = obj.getAttribute("msNPAllowDialin");
            		if (objAllowDialIn == null){
            			obj.setAttribute("msNPAllowDialin", "Not Set");
            		}
            		else {
            			// Boolean.valueOf yields true only for "true" in any case. Every other
            			// value becomes "false", and a missing value becomes "Not Set".
            			Boolean bAllowDialIn = Boolean.valueOf(objAllowDialIn.toString());
            			if (bAllowDialIn){ 
            				obj.setAttribute("msNPAllowDialin", "true");
            			}else if (!bAllowDialIn) {
            				obj.setAttribute("msNPAllowDialin", "false");
            			}
            		}
            	}
            } catch(Exception e){            	
           		if (_log.isDebugEnabled()) {_log.debug(get_requestID() + " Exception occurred in reading Dial-In attributes ",e);}           
            }                
         }
            
            AttributeDefinition attDef = schema.getAttributeDefinition(ATTR_ACCOUNT_EXPIRES);
            if (attDef != null) {
                Attribute attr = attrs.get(ATTR_ACCOUNT_EXPIRES);
                if (attr != null) {
                    Object value = attr.get();
                    if (value != null) {
                        // The largest long value and 0 are both reported as "never". Any other
                        // value is handed to ADUtil as a String and replaced by the converted
                        // date.
                        if ("9223372036854775807".equals(value) ||
                            "0".equals(value))
                            value = "never";
                        else 
                            value = ADUtil.convertMSNanoToDate((String)value);
                        obj.setAttribute(ATTR_ACCOUNT_EXPIRES, value);
                    }
                }
            }
            
        } catch (Exception ex) {
        	if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Exception occurred in reading special attributes for obj:" + obj.getIdentity(), ex);
    	}

        return obj;
    }
    
    protected branobex.object.ResourceObject buildObjectMultiForest(LdapContext context, Attributes attrs, Schema schema, String identity) throws ConnectorException {
    	
    	branobex.object.ResourceObject ro = buildObjectSingleForest( context, attrs, schema, identity );
    
    	 if (schema.getObjectType().compareTo("account") == 0) {
    		 List<String> foreignGroups = null;
    		 
    		 if(getUtility().isForeignMembershipLoadingEnabled()){
    			 
    			 if(null != getCurrenContainerIterator() && getUtility().groupMembershipStore() != null && getUtility().getCachePort() >= 0){
    				 foreignGroups = getUtility().getForeignMemberships(ro.getStringAttribute(ATTR_OBJECT_SID));
    			 }
    			 
    			// The cached foreign memberships are tried first. The FSP lookup runs only when
    			// the cache gave null and this is a full aggregation, or a delta whose changes
    			// need a full object.
    			if(null == foreignGroups && (!_isDeltaAgg || shouldBuildFullROForDelta(schema, attrs))) {
    				foreignGroups = getUtility().getFSPGroupMembership(ro.getStringAttribute(ATTR_OBJECT_SID), ro.getIdentity() );
    			}
    		 }
    		 if(!Util.isEmpty(foreignGroups)){
    			 // Foreign groups come first, then the existing memberOf, whether it is a single
    			 // String or a List. No duplicates are removed.
    			 List<String> memberGroups = new ArrayList<String>();
    			 memberGroups.addAll(foreignGroups);
    			 
    			 Object members = ro.getAttribute(ATTR_MEMBER_OF);
    			 if (null != members) {
                     if (members instanceof String) {
                         memberGroups.add((String) members);
                     } else if (members instanceof List<?>) {
                         memberGroups.addAll((List<String>) members);
                     }
                 }
    			 
    			 ro.setAttribute(ATTR_MEMBER_OF, memberGroups);
    		 }
    	 }
    	
    	return ro;
    }
    
    @Override
	protected boolean shouldBuildFullROForDelta(Schema schema, Attributes attributes)
	{
		boolean buildFullRO = false;
		//Build the whole resource object if the primary group id (when looked up), name or sAMAccountName changed.
		
    	if(attributes != null &&  (schema != null && primaryGroupLookup(schema) && attributes.get(ATTR_PRIMARY_GROUP_ID.toLowerCase()) != null ||
    			attributes.get(ATTR_NAME.toLowerCase()) != null ||
    			attributes.get(ATTR_SAMACCOUNT_NAME.toLowerCase()) != null )){
    		buildFullRO = true;
    	}
    	
    	if(_log.isDebugEnabled()) _log.debug("Exiting shouldBuildFullROForDelta " + buildFullRO);
		return buildFullRO;
		
	}
    
    protected List<String> getGroupMembershipSingleForest(String identity, String searchString, String groupObjectType) throws ConnectorException { 
    	List<String> groups = super.getGroupMembership(identity, searchString, groupObjectType);
    	
    	return groups;
    }
    
    /**
     * Populate the search controls, with special handling for ForeignSecurityPrincipals
     * 
     * @param objectType
     * @param options
     * @return search controls to be used during aggregation with the context to search
     * @throws ConnectorException
     */
    @Override
    public SearchControls getSearchControls(String objectType, Map<String, Object> options ) throws ConnectorException {
        
        SearchControls ctls = null;
        // ForeignSecurityPrincipals searches return only memberOf over the whole subtree. The
        // limits and flags come from application attributes.
        if ("ForeignSecurityPrincipals".equals(objectType)) {
        
            int countLimit = getIntAttribute("searchCountLimit");
            int timeLimit = getIntAttribute("searchTimeLimit");
            boolean returningObj = getBooleanAttribute("searchReturningObj");
            boolean deferLink = getBooleanAttribute("searchDeferLink");            
            ctls = new SearchControls();
            ctls.setCountLimit(countLimit);
            ctls.setTimeLimit(timeLimit);
            ctls.setReturningAttributes(new String[] {"memberOf"});
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            ctls.setReturningObjFlag(returningObj);
            ctls.setDerefLinkFlag(deferLink);
        }
        else
            ctls = super.getSearchControls(objectType, options);
        return ctls;
    }
    
    protected List<String> getGroupMembershipMultiForest(String identity, String searchString, String groupObjectType) throws ConnectorException {
    	_log.debug(get_requestID() + " Entering getGroupMembershipMultiForest() for " + identity);
    	List<String> groups = null;
    	
    	// When the TestNG attribute is set, the iterator's preload flag is recomputed from the
    	// identity's domain before the store is checked.
    	if(getBooleanAttribute("TestNG") && null != getCurrenContainerIterator() ) {
    		getCurrenContainerIterator().setPreloadGroupMembershipEnabled(getUtility().isGroupPreloadingEnabledFor(getDomainDNFromSearchDN(identity)));
    	}
    	
    	// Null is returned when there is no store, no current iterator, or preloading is off, and
    	// getGroupMembership then falls back to the single-forest lookup. An empty list from the
    	// store is returned as is and gets no fallback.
    	if(getUtility().groupMembershipStore() != null && getCurrenContainerIterator() != null && getCurrenContainerIterator().isPreloadGroupMembershipEnabled()) {
    		groups  = getUtility().groupMembershipStore().getMembershipsForUser(identity);
    		if(!Util.isEmpty(groups)){
    			 _log.debug(get_requestID() + " Returning "+groups.size()+" groups from group membership store for identity ["+identity+"]");
    		}
    	}
    	_log.debug(get_requestID() + " Exiting getGroupMembershipMultiForest()");
    	return groups;
    }

    
    protected void modifyContainerIterator(ContainerIterator iterator, String dn) {
    	if(isMultiForest()) {
    		// The preload domain list is filled lazily on first use. Domain DNs are compared with
    		// spaces removed but case kept.
    		if(getUtility().getPreloadGroupMembershipDomains() == null)
    			getUtility().populateGroupMembershipPreloadDomains();
    		if(getUtility().getPreloadGroupMembershipDomains().contains(removeSpacesFromDNWithoutCaseChange(getDomainDNFromSearchDN(dn)))) {
    			iterator.setPreloadGroupMembershipEnabled(true);
    		}
    	}
    	
    }
    
    protected String[] getDomainsWithinForest(String[] baseDNs) {
    	List<String> crossDomainTreeDNs = null;
    	boolean isSearchGroup = false;
    	String domainOfForest =  getCurrentContainerIteratorBaseDN();
    	
    	// When the current iterator has no base DN, the input array is returned unchanged.
    	if ( domainOfForest != null){
    		
    		for (int i =0; i< baseDNs.length ; i++)
    		{ 
    			String base = removeSpacesFromDNWithoutCaseChange(baseDNs[i]);
    			String baseDN = getDomainDNFromSearchDN(base).toLowerCase();
    				// A base in another domain is always kept. A base in the forest's own domain
    				// is kept only when it is a non-leaf node.
    				if (!baseDN.equalsIgnoreCase(getDomainDNFromSearchDN(domainOfForest).toLowerCase())){    				
    					isSearchGroup = true;
    					if(null == crossDomainTreeDNs){
    						crossDomainTreeDNs = new ArrayList<String>();
    					}
    					crossDomainTreeDNs.add(baseDNs[i]);
    					if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Cross domain scope : " + baseDNs[i]);    					
    				}
    				else {
    					boolean nonLeaf = isNonLeafNode(baseDN);
    					
	    					if(!isSearchGroup && nonLeaf)
	    						isSearchGroup = nonLeaf;
	    					
	    					if(nonLeaf) {
	    					if(crossDomainTreeDNs == null)
	    						crossDomainTreeDNs = new ArrayList<String>();
	        					crossDomainTreeDNs.add(baseDNs[i]);
	        					if(_log.isDebugEnabled()) _log.debug(get_requestID() + " Non-Leaf Node Domain : " + baseDNs[i]);
	    					}
					}
    		}
    		
    	}
    	// When no base qualifies, the original array is returned rather than an empty one, and it
    	// can include leaf bases.
    	return crossDomainTreeDNs == null ? baseDNs : crossDomainTreeDNs.toArray(new String[0]);
    }
    @Override
    protected String[] getGroupMembershipDNs(String objectType, String identity) {
    	 return getGroupMembershipDNs( objectType,  identity, null);
    }
    @SuppressWarnings("unchecked")
    @Override
    protected String[] getGroupMembershipDNs(String objectType, String identity,  List<String> identityObjectClass) {

        String[] baseDNs = null;
        if(null != getCurrenContainerIterator()) {
        	Set<String> baseDNSet = null;
        	
        	// A configured group membership search filter selects the group membership search DNs.
        	// Otherwise the cross-domain group search DNs are used.
        	if ( Util.isNotNullOrEmpty(getCurrenContainerIterator().getGroupMembershipSearchFilter())) {
        		baseDNSet= getCurrenContainerIterator().getSearchDNConfig().getGroupMembershipSearchDNs();
        	}else {
        		baseDNSet=getCurrenContainerIterator().getSearchDNConfig().getCrossGroupMembershipSearchDNs();
        	}
        	
        	if(null != baseDNSet) {
      		  baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
      	    }
        	
        	
        } else {
        	Map<String, Object>   identityContainer = getSearchDNMapFromIdentity(identity, identityObjectClass);

            if(null != identityContainer) {
            	        
          	  // Without an iterator, the identity's container map decides the bases in the same
          	  // way. Null is returned when the chosen set is absent or empty.
          	  if(null == identityContainer.get("groupMemberFilterString")) {
          		  if(null != identityContainer.get("crossDomainGroupSearchDN")) {
          			  Set<String> groupSearchDns = (Set<String>) identityContainer.get("crossDomainGroupSearchDN");
          			  if(!Util.isEmpty(groupSearchDns))
          				  baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
          		  }
          	  } else if(null != identityContainer.get("groupMembershipSearchDN")) {
          		Set<String> groupSearchDns  = (Set<String>) identityContainer.get("groupMembershipSearchDN");
          		if(!Util.isEmpty(groupSearchDns))
          		  baseDNs = groupSearchDns.toArray(new String[groupSearchDns.size()]);
          	  }
            }
        }
        return baseDNs;
    }
    
    protected String[] getLocalGroupMembershipDNs(String objectType, String identity) {

        String[] baseDNs = null;
        if(null != getCurrenContainerIterator()) {
        	Set<String> baseDNSet = getCurrenContainerIterator().getSearchDNConfig().getLocalMembershipSearchDNs();
        	  if(null != baseDNSet)
        		  baseDNs = baseDNSet.toArray(new String[baseDNSet.size()]);
        } else {
        	// Spaces are removed from the DN before its domain is extracted. Null is returned when
        	// no domain can be derived or none is configured for it.
        	identity  = ADUtil.removeSpacesFromDN(identity);
        	String domain  = ADUtil.getDomainDNFromSearchDN(identity);
        	if(null != domain) {
	        	List<String> baseDN = getADApplicationConfig().getLocalGroupSearchDnForDomain(objectType, domain);
	        	if(null != baseDN)
	        		  baseDNs = baseDN.toArray(new String[baseDN.size()]);
        	}
        }
        return baseDNs;
    }

    @Override
    protected List<String> getGroupMembership(String identity, String searchString, String groupObjectType) throws ConnectorException {
    	_log.debug(get_requestID() + " Entering getGroupMembership() for " + identity);
    	List<String> groups = null;
    	
    	// The multi-forest store is tried first, and only a null result falls back to the
    	// single-forest lookup.
    	if(isMultiForest() ){
    		groups =  getGroupMembershipMultiForest(identity, searchString, groupObjectType);
    	}

    	if(null == groups){
    		groups =  getGroupMembershipSingleForest(identity, searchString, groupObjectType);
    	}
    	
        
    	_log.debug(get_requestID() + " Exiting getGroupMembership()");
        return groups;
    }
        
    
}
