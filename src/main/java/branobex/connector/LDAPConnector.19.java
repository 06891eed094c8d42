package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * An LDAP connector in which enable, disable and unlock become attribute modifications taken from
 * the application config and sent through modify.
 */
public class LDAPConnector extends AbstractIQserviceConnector {

    /**
	 * Logger
	 */
	private static Log log = LogFactory.getLog(LDAPConnector.class);
	
	/**
	 * Only used as a prefix in log and error messages.
	 */
	Integer _requestID; // Request Id of current connection
	
	protected DirContext ldapCtx = null;	
	protected String serverType = null;
	
	private String restoreOrRevokeValueForSunOne;
	
	public  String escapeCharsWhileProvisioning(String objectId) {		
		// The double-slash replacement runs before the configured chars are converted to hex.
		String encodeObjectId = replaceDoubleSlash(objectId);		
		encodeObjectId = replaceCharToHex(encodeObjectId, getStringAttribute("charsToEscapeWhileProvisioning"));
		
		return encodeObjectId;
		
	}
	
	public String getCharactersToEscapeList() {
		StringBuilder charsToEscape = new StringBuilder();
		
		// The start and end lists are added only when charsToEscapeInDN is set. If it is not set,
		// the result is "".
		if(null != getStringAttribute("charsToEscapeInDN")) {
			charsToEscape.append(getStringAttribute("charsToEscapeInDN"));
			
			if(null != getStringAttribute("charsToEscapeAtStartInDN")) {
				charsToEscape.append(getStringAttribute("charsToEscapeAtStartInDN"));
			}
			
			if(null != getStringAttribute("charsToEscapeAtEndInDN")) {
				charsToEscape.append(getStringAttribute("charsToEscapeAtEndInDN"));
			}
		}
		
		return charsToEscape.toString();
		
	}
	
	private String getEscapedDN(String dn, String escapees, String escapeLead, String escapeTrail) {
		StringBuilder builder = new StringBuilder(2 * dn.length());
		List<String> rDNs = getRelativeDNList(dn);
		int i = 0;
		
		for(String rDN : Util.safeIterable(rDNs)) {
			String[] splitRDN = rDN.split("=");
			try {
				// An RDN with no "=" makes splitRDN[1] throw, which the catch turns into returning
				// the whole DN unescaped. RDNs are rejoined with a bare "," and no space.
				builder.append(splitRDN[0] + "=" + escapeStringValue(splitRDN[1], escapees, escapeLead, escapeTrail));
			} catch(Exception ex) {
				if (log.isDebugEnabled()) log.debug ("requestID " + _requestID + " exception in escaping Dn " + ex);
				return dn;
			}
			
			if (i<rDNs.size()-1) {
				builder.append(",");
			}										
			++i;
		}
			
		return builder.toString();
	}
	
	private List<String> getRelativeDNList(String DN) {
		ArrayList<String> al = new ArrayList<String>();
		
		if(null != DN) {
			String[] rDNs = DN.split(",");
			String rdn = null;
			
			// Rebuilds RDNs split at unescaped commas: a piece without "=" is a continuation of
			// the previous value. For example, "cn=Doe, John,ou=People" gives ["cn=Doe, John",
			// "ou=People"]. A null DN gives an empty list.
			for ( int i=0 ; i<rDNs.length; i++)  {	   
			    if (null == rdn) {
			    	rdn = rDNs[i];   
			    }
			    else if(!rDNs[i].contains("=")) {
			    	rdn += "," + rDNs[i];
			    }
			    else {
			    	al.add(rdn);
			    	rdn = rDNs[i];
			    }
			}
			
			if (null != rdn) {
				al.add(rdn);
			}
		}
		
		return al;
	}
	
	private static String escapeStringValue(String val, String escapees, String escapeLead, String escapeTrail) {
		
		// Sanity checks
		if (Util.isAnyNullOrEmpty(new String[] {escapees})||
				Util.isAnyNullOrEmpty(new String[] {val})) {
			return val;
		}
		
		char[] chars = val.toCharArray();
		StringBuilder builder = new StringBuilder( 2 * val.length() );
		// leading whitespace must be escaped
		int lead;
		// lead ends as the count of leading chars found in escapeLead, and trail as the index of
		// the last char not in escapeTrail. If every char matches, lead is the length and trail is
		// -1, so every char gets escaped. A null escapeLead or escapeTrail escapes nothing at that
		// end.
		for( lead = 0; lead < chars.length; lead++ ) {
			if( !isWhitespace( chars[lead], escapeLead ) ) break;
		}
		
		// trailing whitespace must be escaped
		int trail;
		for( trail = chars.length - 1; trail >= 0; trail-- ) {
			if( !isWhitespace( chars[trail], escapeTrail) ) break;
		}
		
		for( int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Each char is escaped when it sits in the leading or trailing run or appears in
			// escapees. For example, " a,b " with lead and trail " " and escapees "," gives "\
			// a\,b\ ".
			if( i < lead  ||  i > trail  ||  escapees.indexOf( c ) >= 0 ) {
				builder.append( '\\' );
			}
			builder.append( c );
		}  
		
		return builder.toString();
	}
	
	private static boolean isWhitespace(char c, String escapees) {
		if (null == escapees) 
			return false;
		
		return escapees.indexOf(c) >= 0;
	}	

	public String replaceHexToChar (String dn, String escapees) {
		String objectId = dn;		
		Map<String ,String > map = null;

		if ( Util.isNotNullOrEmpty(escapees) )
			map = charToHexMap(escapees);		

		// Turns each hex escape of a configured char back into its backslash-char form. The DN
		// comes back unchanged when escapees is empty or the DN is null or empty.
		if (Util.isNotNullOrEmpty(objectId) && null != map ) {
			Set<String> hexKey = map.keySet();

			for(String key : Util.safeIterable(hexKey))	{
				if (objectId.contains(key)) {
					objectId = objectId.replace(key, map.get(key));			    
				}		    
			}
		}		
		return objectId;
	}

	// Maps the backslash-hex form of each character to its backslash-escaped form
	public Map<String ,String > charToHexMap(String escapees) {
		HashMap<String ,String > map = new HashMap<String ,String>();

		if (Util.isNotNullOrEmpty(escapees)) {
			for (int i = 0; i<escapees.length();i++) {
				// The key is a backslash plus the uppercase hex char code, and the value is a
				// backslash plus the char. For example, ',' (0x2C) maps "\2C" to "\,". A repeated
				// char just rewrites the same entry.
				map.put("\\"+Integer.toHexString(escapees.charAt(i)).toUpperCase(), "\\"+escapees.charAt(i));  						    	
			}	
		}
		return map;
	}
	
	/** 
	 * Checks whether the group membership attribute for posix/ netgroups is configured from Ui of connector 
	 * @param membershipAttribute - Type of membership 
	 * @return group membership attribute(as configured in ui)/ null
	 */
	public String getGroupMembershipAttribute( String membershipAttribute ) {
		String ret = null;	
		if( membershipAttribute != null ) {
			if (log.isDebugEnabled()) 
				log.debug (_requestID + " config attribute for membership: " + membershipAttribute);
			
			boolean isEnabled = false;
			// Only these two membership attributes are recognised; any other name returns null.
			if( membershipAttribute.equalsIgnoreCase( "posixGroup_Member_Attribute" ) )
				isEnabled = getBooleanAttribute( "enablePosixGroups" );
			else if( membershipAttribute.equalsIgnoreCase( "nisNetGroupTriple_Member_Attribute" ) )
				isEnabled = getBooleanAttribute( "enableNetGroups" );
			
			if( isEnabled ) {
				ret = getApplication().getStringAttributeValue( membershipAttribute );
				if (log.isDebugEnabled()) 
					log.debug (_requestID + " " + membershipAttribute + ":" + ret);
			}
			else {
				if (log.isDebugEnabled()) 
					log.debug (_requestID + " Feature against config attribute " + membershipAttribute + " has not been enabled.");
			}
		}
		
		return ret;
	}

	/**
	 * 
	 * Obtains the value of the "reference" attribute of the User Account. This ia the value used
	 * as member id, in both posix and netgroups
	 * 
	 * @param objectId - native identity of the account
	 * @param refAttribute - The attribute which needs to be evaluated for fetching its value
	 * @return refvalue - The attribute value of the reference attribute
	 */
	private String evaluateGroupMemberId( String objectId, String refAttribute ) throws NamingException {
		String refValue = null;
		if( refAttribute != null ) {
			// If DN escaping is configured, the identifier gets the provisioning escaping; if not,
			// it gets search-filter escaping.
			if( Util.isNotNullOrEmpty(getStringAttribute( "charsToEscapeInDN" ))) {
				if ( Util.isNotNullOrEmpty(objectId) )
					objectId = escapeCharsWhileProvisioning( objectId );
			} else
				objectId = escapeLDAPSearchFilter( objectId );
			
			Attributes ldapAttrs = ldapCtx.getAttributes( objectId, new String[]{ refAttribute } );
			if( ldapAttrs != null ) {
				Attribute attribute = ldapAttrs.get( refAttribute );
				if( attribute != null ) 
					refValue = attribute.get().toString();
				else  {
					if( log.isWarnEnabled() )
						log.warn( _requestID + " No value found for attribute " + refAttribute + " of user " + objectId + " required for posixgroup/nisnetgroup functionality");
				}
			}
		}
		
		// Returns null when no reference attribute is given or the entry lacks it.
		return refValue;
	}

	/**
	 * Returns the value of the configured posix group member attribute from the given attributes,
	 * or the given member id when none is configured or present.
	 * 
	 * @param memberId - default member id
	 * @param attrs - attributes of the account
	 * @return member id to use for the posix group
	 * @throws NamingException
	 */
	private String evaluatePosixGroupMemberId( String memberId, Attributes attrs ) throws NamingException {
		// Falls back to memberId when the feature is disabled or the account has no value; only
		// the first value is taken.
		String refAttribute = getGroupMembershipAttribute( "posixGroup_Member_Attribute" );
		String memberIdValue = memberId;
		if( refAttribute != null ) {
			Attribute nameAttr = attrs.get( refAttribute );
			if( nameAttr != null ) {
				String attributeValue = nameAttr.get().toString();
				memberIdValue = attributeValue;
			}
		}
		
		return memberIdValue;
	}

	private String resolveStoredDN(DirContext ldapCtx, String nativeIdentifier,
			Schema schema, Attributes atts) throws ConnectorException {
		
		// When disableDNSearch is set for the schema, the identifier is trusted as the DN and no
		// search is made.
		if  ( Util.otob(getSchemaConfig( schema, "disableDNSearch")) )
			return nativeIdentifier;
				
		String storedDN = null;
		NamingEnumeration<SearchResult> searchResults = null;
		
		try {   		
      		SearchControls ctls = new SearchControls();
    		ctls.setReturningAttributes( new String[]{} );
			// A base-object search on the identifier with a count limit of 1 and no attributes
			// returned. It only checks that the entry exists and gets the server's form of its DN.
			ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
			ctls.setCountLimit( 1 );
			
			String filterString = "(&(objectclass=*))";
			
			// serverType is read inside the try, so a null value ends up as a ConnectorException.
			if( serverType.equalsIgnoreCase( "RACFLDAP" ) ) {
				filterString = "(objectClass=*)";
			}
		
			if( Util.isNotNullOrEmpty(getStringAttribute( "charsToEscapeInDN" )) ) {
				nativeIdentifier = escapeCharsWhileProvisioning( nativeIdentifier );
				searchResults = ldapCtx.search(nativeIdentifier, filterString, ctls);
			} else {
				searchResults = search( ldapCtx, getCompositeName( nativeIdentifier, (LdapContext)ldapCtx ), filterString, ctls );
			}
					 
			while(  searchResults != null &&  searchResults.hasMore() ) {
				SearchResult sr = searchResults.next();
				if ( sr == null )
					continue;
				
				storedDN = sr.getNameInNamespace();
				
				if (log.isDebugEnabled()) 
					log.debug (_requestID + " Found dn of object: " + storedDN);
				
				break;
			}	
			
			// storedDN stays null when the entry is not found; that case is not an error here.
			if ( storedDN == null && log.isDebugEnabled() ) {
				log.debug (_requestID + " !! Unable to find object " + nativeIdentifier + 
						" using [" + filterString + "] while attempting to resolve the server stored DN.");	
			}

		} 
		catch (Exception e) {
			throw new ConnectorException(_requestID + " Problem resolving stored LDAP dn value" + e);
		}
		 finally {
			// Runs on success and on failure, so the enumeration never outlives this call.
			closeEnumeration( searchResults );
			searchResults = null;
		}
		
		return storedDN;
	}

	/** 
	 * To get the schema matching the type of the request 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return schema - account schema for account requests, group schema otherwise
	 */
	private Schema getSchema( ProvisioningPlan.AbstractRequest req ) {
		
		Schema schema;
		// Any request that is not an AccountRequest uses the "group" schema.
		if (req instanceof  ProvisioningPlan.AccountRequest)
			schema =  getApplication().getSchema("account");
		else
			schema =  getApplication().getSchema("group");
		
		return schema;
	}
	
	protected Schema getSchema(ProvisioningPlan.AbstractRequest req, String type) {
		Schema schema;
		if (type != null) {
			schema = getApplication().getSchema(type);
		}  
		else {
			schema = getSchema(req);
		} 
		return schema;
	}
	
	/** 
	 * To enable a disabled user 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return ProvisioningResult object 
	 */
	protected ProvisioningResult enableObject(ProvisioningPlan.AbstractRequest req)
	  {
		String id = "";
	    ProvisioningResult result = null;
	    try {
	      id = req.getNativeIdentity();
	      if (Util.isNullOrEmpty(id)) {
	        throw new ConnectorException(_requestID + " No object id specified for enable provisioning request.  Cannot proceed with request.");
	      }
	      
	      if (log.isInfoEnabled()) {
	        log.info( _requestID + " Enabling object:" + id );
	      }
	      
	      String restoreAttr = getStringAttribute( "restoreAttr" );
	      String restoreVal = getStringAttribute( "restoreVal" );
	      
	      // On SunOne with no configured restoreVal, the value becomes the computed role DN. That
	      // may be "" when no root DN matches.
	      if ((Util.isNullOrEmpty(restoreVal)) && (this.serverType.equalsIgnoreCase("SunOne")) ) {
	        this.restoreOrRevokeValueForSunOne = getAcctEnableDisableAttrValue(id);
	        if (log.isDebugEnabled()) { log.debug(_requestID+" "+this.restoreOrRevokeValueForSunOne+"="+this.restoreOrRevokeValueForSunOne); }
	        restoreVal = this.restoreOrRevokeValueForSunOne;
	      }
	      
	      String restoreAction = getStringAttribute("restoreAction");
	      if (null== restoreAttr) {
	        throw new ConnectorException(_requestID + " No restore attribute is specified.  Operation not allowed");
	      }
	      
	      if ( restoreAction == null ) {
				restoreAction = "";
			}

			if ( restoreVal == null ) {
				restoreVal = "";
			}
			
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " restoreAttr=" + restoreAttr);
				log.debug(_requestID + " restoreVal=" + restoreVal);
				log.debug(_requestID + " restoreAction=" + restoreAction);
			}
	      
	      List<ProvisioningPlan.AttributeRequest> attrRequests = new ArrayList<>();
	      // "add" adds restoreVal. "replace" sets it, or removes all values when it is empty. Any
	      // other action, including none, removes restoreVal.
	      if (restoreAction.equalsIgnoreCase("add")) {
	        attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Add, restoreVal));
	      } else {
	        if (restoreAction.equalsIgnoreCase("replace")) {
	          if (!restoreVal.equals("")) {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Set, restoreVal));
	          } else {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Remove, null));
	          }
	          
	        }
	        else 
	        {
	          attrRequests.add(new ProvisioningPlan.AttributeRequest(restoreAttr, ProvisioningPlan.Operation.Remove, restoreVal));
	        }
	      }
	      
	      if (req != null) {
	        // The attribute requests are appended to the caller's request, so req is changed by
	        // this call.
	        req.addAll(attrRequests);
	      }
	      
	      result = modify(req);
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Enabled account");
	      }
	      
	      return result;
	    }
	    catch (Exception e)
	    {
	      // Failures, including a null req, come back as a "failed" result and are not thrown.
	      if (result == null) {
	        result = new ProvisioningResult();
	      }
	      result.setStatus("failed");
	      result.addError(e.getMessage());
	      if (log.isErrorEnabled()) {
	        log.error(_requestID + " Failed to enable object [" + id + "]: " + e.getMessage(), e);
	      }
	    }
	    return result;
	  }

	/** 
	 * To disable an enabled user 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return ProvisioningResult object 
	 */
	private ProvisioningResult disableObject(ProvisioningPlan.AbstractRequest req)
	    throws ConnectorException
	  {
	    ProvisioningResult result = null;
	    String id = "";
	    try {
	      id = req.getNativeIdentity();
	      
	      if ((id == null) || (id.equals(""))) {
	        throw new ConnectorException(_requestID + " No object id specified for disable provisioning request.  Cannot proceed with request.");
	      }
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Disabling user:" + id);
	      }
	      
	      String revokeAttr = getStringAttribute( "revokeAttr" );
	      
	      String revokeVal = getStringAttribute( "revokeVal" );
	      
	      // On SunOne with no configured revokeVal, the value becomes the computed role DN.
	      if ((Util.isNullOrEmpty(revokeVal)) && (this.serverType.equalsIgnoreCase("SunOne")) ) {
	        this.restoreOrRevokeValueForSunOne = getAcctEnableDisableAttrValue(id);
	        if (log.isDebugEnabled()) { log.debug(_requestID+" "+this.restoreOrRevokeValueForSunOne+"="+this.restoreOrRevokeValueForSunOne); }
	        revokeVal = this.restoreOrRevokeValueForSunOne;
	      }
	      
	      String revokeAction = getStringAttribute( "revokeAction" );
	      if (null== revokeAttr) {
	        throw new ConnectorException(_requestID + " No revoke attribute specified.  Operation not allowed");
	      }
	      
	      if ( revokeAction == null ) {
				revokeAction = "";
			}

			if ( revokeVal == null ) {
				revokeVal = "";
			}
			
			if (log.isDebugEnabled()) {
				log.debug(_requestID + " revokeAttr=" + revokeAttr);
				log.debug(_requestID + " revokeVal=" + revokeVal);
				log.debug(_requestID + " revokeAction=" + revokeAction);
			}
	      
	      
	      List<ProvisioningPlan.AttributeRequest> attrRequests = new ArrayList<>();
	      // Unlike enable and unlock, an empty revokeAction sets revokeVal and does not remove it.
	      if (revokeAction.equals("")) {
	        attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Set, revokeVal));
	      } else {
	        if (revokeAction.equalsIgnoreCase("add")) {
	          attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Add, revokeVal));
	        } else {
	          if (revokeAction.equalsIgnoreCase("replace")) {
	            if (!revokeVal.equals("")) {
	              attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Set, revokeVal));
	            } else {
	              attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Remove, null));
	            }
	          } else {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(revokeAttr, ProvisioningPlan.Operation.Remove, revokeVal));
	          }
	        }
	      }
	      if (req != null) {
	        req.addAll(attrRequests);
	      }
	      
	      result = modify(req);
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Disabled object" );
	      }
	      
	      return result;
	    }
	    catch (Exception e)
	    {
	      if (result == null) {
	        result = new ProvisioningResult();
	      }
	      result.setStatus("failed");
	      result.addError(e.getMessage());
	      if (log.isErrorEnabled()) {
	        log.error(_requestID + " Failed to disable object[" + id + "]: " + e.getMessage(), e);
	      }
	    }
	    return result;
	  }
	
	private String getAcctEnableDisableAttrValue(String nativeIdentity) throws ConnectorException {
		if (log.isDebugEnabled()) { log.debug(_requestID+" In getAcctEnableDisableAttrValue for : " + nativeIdentity); }
		StringBuilder val = new StringBuilder();
		Set<String> rootDns = getLDAPAllRootDns();
		if ((Util.isNotNullOrEmpty(nativeIdentity)) && (!Util.isEmpty(rootDns))) {
			if (log.isDebugEnabled()) { log.debug(_requestID+" getAcctEnableDisableAttrValue appneding RootDn on " + nativeIdentity); }
			// Builds the SunOne value "cn=nsManagedDisabledRole," plus each naming context found
			// in the identity, compared case-insensitively. For example,
			// "uid=jdoe,ou=People,dc=example,dc=com" with root "dc=example,dc=com" gives
			// "cn=nsManagedDisabledRole,dc=example,dc=com".
			val.append("cn=nsManagedDisabledRole").append(",");
			for (String rootDn : rootDns) {
				if (nativeIdentity.toLowerCase().contains(rootDn.toLowerCase())) {
					val.append(rootDn);
					if (log.isDebugEnabled()) { log.debug(_requestID + " getAcctEnableDisableAttrValue : " + val.toString()); }
				}
			}
		}
		// Returns "" when the identity is empty or no naming contexts were read.
		return val.toString();
	}

	
	private Set<String> getLDAPAllRootDns() throws ConnectorException {
		Set<String> rootDns = new HashSet<String>();
		
		// Get a collection of all the root DNs.
		LdapContext ldapContext = null;
		Attributes attributes = null;
		try {
			// Uses its own connection to read namingContexts from the root DSE (empty name), and
			// closes it in finally.
			ldapContext = connect();
			attributes = ldapContext.getAttributes("", new String[] { "namingContexts" });
			if (attributes != null) {
				if (log.isDebugEnabled()) { log.debug(_requestID+" getAllRootDns : found namingContexts"); }
				Attribute attribute = attributes.get("namingContexts");
				NamingEnumeration<?> all = attribute.getAll();
				if (all != null) {
					while (all.hasMore()) {
						String rootDn = (String) all.next();
						rootDns.add(rootDn);
						if (log.isDebugEnabled()) { log.debug(_requestID.intValue() + "getAllRootDns : rootDns : " + rootDn); }								
					}
				}
			}
		} catch (NamingException e) {
			// A NamingException is logged only, so the caller sees an empty set.
			if (log.isDebugEnabled()) { log.debug(_requestID +"Could not retrieve value for namingContexts attribute:." + "Message:" + e.getMessage(), e); }
		} finally {
			closeContext(ldapContext);
			ldapContext = null;
		}
		return rootDns;
	}

	/** 
	 * To unlock a locked user 
	 * @param req - ProvisioningPlan.AbstractRequest
	 * @return ProvisioningResult object 
	 */
	private ProvisioningResult unlockAccount(ProvisioningPlan.AbstractRequest req)
	    throws ConnectorException
	  {
	    ProvisioningResult result = null;
	    String id = "";
	    try {
	    	
	      id = req.getNativeIdentity();
	      
	      if (Util.isNullOrEmpty(id)) {
	        throw new ConnectorException(_requestID + " No object id specified for unlock provisioning request.  Cannot proceed with request.");
	      }
	      
	      // Reads the current lock state first. A missing IIQLocked value fails with an exception,
	      // which the catch reports as a failed result.
	      ResourceObject ro = getObject("account",id,null);
	      Boolean accountLockStatus = (Boolean) ro.getAttribute("IIQLocked");
	      // Unlocking an account that is not locked is reported as a failed result and modify is
	      // never called.
	      if (!accountLockStatus) {
	    	  if (log.isInfoEnabled()) { 
	    		  log.info(_requestID + " Specified account is already unlocked.  Operation not allowed"); 
	    	  }
	    	  throw new ConnectorException(_requestID + " Specified account is already unlocked.  Operation not allowed"); 
	      }
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Unlocking user:" + id);
	      }
	      
	      String unlockAttr = getStringAttribute( "unlockAttr" );
	      
	      String unlockVal = getStringAttribute( "unlockVal" );
	      
	      String unlockAction = getStringAttribute( "unlockAction" );
	      if (null== unlockAttr) {
	        throw new ConnectorException(_requestID + " No unlock attribute specified.  Operation not allowed");
	      }
	      
	      if ( unlockAction == null ) {
			unlockAction = "";
		}

	    if ( unlockVal == null ) {
			unlockVal = "";
		 }
			
	    if (log.isDebugEnabled()) {
				log.debug(_requestID + " unlockAttr=" + unlockAttr);
				log.debug(_requestID + " unlockVal=" + unlockVal);
				log.debug(_requestID + " unlockAction=" + unlockAction);
			}
	      
	      List<ProvisioningPlan.AttributeRequest> attrRequests = new ArrayList<>();
	      // Uses the same action mapping as enableObject: add, replace (remove all when the value
	      // is empty), otherwise remove the value.
	      if (unlockAction.equalsIgnoreCase("add")) {
	        attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Add, unlockVal));
	      } else {
	        if (unlockAction.equalsIgnoreCase("replace")) {
	          if (!unlockVal.equals("")) {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Set, unlockVal));
	          } else {
	            attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Remove, null));
	          }
	        }
	        else 
	        {
	          attrRequests.add(new ProvisioningPlan.AttributeRequest(unlockAttr, ProvisioningPlan.Operation.Remove, unlockVal));
	        }
	      }
	      
	      if (req != null) {
	        req.addAll(attrRequests);
	      }
	      
	      result = modify(req);
	      if (log.isInfoEnabled()) {
	        log.info(_requestID + " Unlocked account");
	      }
	      
	      return result;
	    }
	    catch (Exception e)
	    {
	      if (result == null) {
	        result = new ProvisioningResult();
	      }

	      result.setStatus("failed");
	      result.addError(e.getMessage());
	      if (log.isErrorEnabled()) {
	        log.error(_requestID + " Failed to unlock Account[" + id + "]: " + e.getMessage(), e);
	      }
	    }
	    return result;
	  }

	/** 
	 * To check if password of user is changed by admin 
	 * @param req - ProvisioningPlan.AccountRequest
	 * @return adminReset - true if change password by admin, false if not 
	 */
	@SuppressWarnings("unchecked")
	private boolean checkPreExpire( ProvisioningPlan.AccountRequest req ) {
		boolean adminReset = false;

		// Callers must pass a request that has a "password" attribute request.
		ProvisioningPlan.AttributeRequest passwordReq = req.getAttributeRequest("password");
		branobex.object.Attributes passAttributes = passwordReq.getArguments();
		if(passAttributes!=null){ 
			Boolean preExpireValue = passAttributes.getBoolean("preExpire");
			// adminReset is true only when the password request carries preExpire = true.
			if (preExpireValue){
				if (log.isDebugEnabled()) {
					log.debug(_requestID + " Change Password by Admin");
				}
				adminReset = true;
			}			
		}

		return adminReset;
	}
}
