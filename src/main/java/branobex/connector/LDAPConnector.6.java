package branobex.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector
 {   
	
	private static Log log = LogFactory.getLog(LDAPConnector.class);
	
	protected String serverType = null;
	
    protected boolean isMultiGroupApp = false;
    
    protected boolean isPosixEnabledInOldConfig = false;
    
    protected boolean isNisNetEnabledInOldConfig = false;
    
    protected boolean isRACFescape = false;
    
    /**
     * Switches escapeLDAPSearchFilter to escape every backslash as \5c. buildObject sets it only
     * around the memberOf search and clears it again in its finally block.
     */
    protected boolean isFetchingGrpMemberships = false;
    
    protected boolean isDeltaForGroup;
	 
	/**
	 * buildObject reads "twoPhaseDeltaAgg" from this map. The value must be the String "true",
	 * because the value is cast to String before comparing.
	 */
	Map<String, Object> _deltaOptionsFlag = new HashMap<String, Object>();
	
	Integer _requestID;
	
	
	/**
	 * Escapes a value for use inside an LDAP search filter. Null or empty input returns "". For
	 * RACFLDAP the RACF rules apply and spaces are not removed from the result. Any other
	 * non-empty input has each filter-special character replaced by its \XX hex form, and then
	 * spaces are removed from the DN. serverType must be set before any non-empty value is passed,
	 * because it is dereferenced without a check.
	 */
	protected String escapeLDAPSearchFilter(String strFilter, char[] skipEscapingForChars)
    {
        StringBuilder escapedFilter = null;
        String identity = null;
        int length = strFilter == null ? 0 : strFilter.length();
		if (Util.isNotNullOrEmpty(strFilter))
		{
	        if(serverType.equalsIgnoreCase("RACFLDAP")) //escape special characters in identity for RACLDAP server type
	        {
                escapedFilter = escapeRACFLDAPSearchFilter(strFilter);
                identity = escapedFilter.toString();
                
            }
            else
            {
                escapedFilter = new StringBuilder();
                for(int i = 0; i < length; i++)
                {
                    char curChar = strFilter.charAt(i);
                    // Characters listed in skipEscapingForChars are copied verbatim. This check
                    // comes before the switch, so it also covers parentheses, '*' and backslash.
                    if(skipEscapingForChars != null && ArrayUtils.contains(skipEscapingForChars, curChar))
                    {
                        escapedFilter.append(curChar);
                    } else
                    {
                        switch(curChar)
                        {
                        // Example: "cn=a(b)*" becomes "cn=a\28b\29\2a".
                        case (char)0: // '\0'
                            escapedFilter.append("\\00");
                            break;

                        case 40: // '('
                            escapedFilter.append("\\28");
                            break;

                        case 41: // ')'
                            escapedFilter.append("\\29");
                            break;

                        case 42: // '*'
                            escapedFilter.append("\\2a");
                            break;

                        case 47: // '/'
                            escapedFilter.append("\\2f");
                            break;

                        case 92: // '\\'
                            // While group memberships are being fetched, every backslash becomes
                            // \5c, whatever follows it. Otherwise, for server types other than AD,
                            // Tivoli and eDirectory, some backslash sequences are kept as they
                            // are.
                            if (!isFetchingGrpMemberships) 
                            {
	                            if((i+1) < length)
	                           	{	
		                            if(!serverType.equalsIgnoreCase("AD") && !serverType.equalsIgnoreCase("Tivoli") && !serverType.equalsIgnoreCase("eDirectory"))
		                            {
			                            // An escaped comma ("\,") keeps its backslash, and the
			                            // comma is copied on the next pass through the default
			                            // case.
			                            if(strFilter.charAt(i + 1) == ',')
			                            {
			                                escapedFilter.append(curChar);
			                                continue;
			                            }
			                            if(serverType.equalsIgnoreCase("SunOne") && i + 2 < length && strFilter.charAt(i + 1) == '2' ? strFilter.charAt(i + 2) == '8' || strFilter.charAt(i + 2) == '9' : false)
			                            {
			                                escapedFilter.append(curChar);
			                                i += 2;
			                                continue;
			                            }
			                            // For OpenLDAP, an existing hex-escaped comma "\2C" is
			                            // rewritten as "\,". Only the upper-case 'C' matches, so
			                            // "\2c" falls through and its backslash becomes \5c. The i
			                            // + 2 < length guard keeps charAt in range.
			                            if(serverType.equalsIgnoreCase("OpenLDAP") && i + 2 < length && strFilter.charAt(i + 1) == '2' ? strFilter.charAt(i + 2) == 'C' : false)
			                            {
			                                escapedFilter.append("\\,");
			                                i += 2;
			                                continue;
		                                 }
		                            }
	                            }
                            }
                            // Tivoli keeps a lone backslash unescaped, except during membership
                            // fetches. This comparison is case-sensitive, unlike the server type
                            // checks above.
                            if(!isFetchingGrpMemberships && serverType.equals("Tivoli"))
                            {
                                escapedFilter.append(curChar);
                            } else
                            {
                                escapedFilter.append("\\5c");
                            }
                            break;

                        default:
                            escapedFilter.append(curChar);
                            break;
                        }
                    }
                }
                if(log.isDebugEnabled())
                    log.debug("identity \" dn \" after escaping chars " + escapedFilter.toString());
                identity = removeSpacesFromDNWithoutCaseChange(escapedFilter.toString());
                if(log.isDebugEnabled())
                    log.debug("identity \" dn \" after removing spaces from DN " + identity);
            }
            return identity;
        }
        else
        {
            return "";
        }
    }
	
	/**
	 * When isRACFescape is set, prefixes '"' and '+' with a backslash, and '#' only when it
	 * directly follows '='. Example: "cn=#a+b" becomes "cn=\#a\+b". When the flag is off, the text
	 * is returned unchanged in a new builder. strFilter must not be null.
	 */
	protected StringBuilder escapeRACFLDAPSearchFilter(String strFilter)
    {
        StringBuilder escapedFilter = null;
        if(isRACFescape)
        {
            escapedFilter = new StringBuilder();
            List<Character> validOperators = Arrays.asList(new Character[] {
                Character.valueOf('"'), Character.valueOf('+')
            });
            for(int i = 0; i < strFilter.length(); i++)
            {
                char curChar = strFilter.charAt(i);
                if(validOperators.contains(Character.valueOf(curChar)) || curChar == '#' && i > 0 && strFilter.charAt(i - 1) == '=')
                {
                    escapedFilter.append("\\");
                    escapedFilter.append(curChar);
                } else
                {
                    escapedFilter.append(curChar);
                }
            }

        } else
        {
            escapedFilter = new StringBuilder(strFilter);
        }
        return escapedFilter;
    }
	
	/**
	 * Always true here, so the delta-for-group branch in buildObject never drops memberOf unless a
	 * subclass overrides this method.
	 */
	protected boolean shouldBuildFullROForDelta(Schema schema, Attributes attributes)
	{
		return true; 
	}
	
	  /**
	   * Builds a ResourceObject from the entry's LDAP attributes. For "account" schemas it also
	   * resolves group memberships into "posixgroups", "groups", "nisnetgroups" or "memberOf". A
	   * GeneralException is rethrown unchecked, and the finally block always resets
	   * isFetchingGrpMemberships, even on failure.
	   */
	  protected ResourceObject buildObject(LdapContext ctx, Attributes attributes, Schema schema, String identity)
      throws ConnectorException
  {
      if(log.isDebugEnabled())
          log.debug(_requestID+" Within buildObject()");
      ResourceObject object = null;
      //Call method to remove extra spaces from the DN
      if(Util.isNotNullOrEmpty(identity))
    	  identity = removeSpacesFromDNWithoutCaseChange(identity);
      try
      {
    	  branobex.object.Attributes<String, Object> spAttrs = buildAttributes(identity, schema, attributes);
          String nameAttr = schema.getDisplayAttribute();
          String displayName = null;
          if(nameAttr != null)
          {
              displayName = spAttrs.getString(nameAttr);
              if(log.isDebugEnabled())
                  log.debug(_requestID+" display attribute: " + nameAttr + " value: " + displayName);
          }
          String type = schema.getObjectType();
          // Only account objects get membership resolution. The schema must have an object type,
          // because compareTo is called on it.
          if(type.compareTo("account") == 0)
          {
              String escapeChars = getStringAttribute("charsToEscapeInDN");
              String escapeLead = getStringAttribute("charsToEscapeAtStartInDN");
              String escapeTrail = getStringAttribute("charsToEscapeAtEndInDN");
              Schema groupSchema = getApplication().getSchema("group");
              // The older per-attribute flow runs for single-group applications, or when either
              // old posix or old netgroup configuration is enabled.
              if(!isMultiGroupApp || isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig)
              {
            	  if(serverType != null && (serverType.equalsIgnoreCase("ADAM") || serverType.equalsIgnoreCase("AD")) )
            	  {
            	      /**
            	       * AD/ADAM group membership is resolved below from memberOf and group lookups.
            	       * 
            	       */
            	  }
            	  else	  //for server types other than AD and ADAM
                  {
                      if(log.isDebugEnabled())
                          log.debug("Server type is " + serverType + ".Retrieving group membership value from groups");
                      if(log.isDebugEnabled() && (isPosixEnabledInOldConfig || isNisNetEnabledInOldConfig))
                          log.debug("buildObject:: entered in old group membership flow isPosixEnabledInOldConfig :" + isPosixEnabledInOldConfig + "isNisNetEnabledInOldConfig: " + isNisNetEnabledInOldConfig);
                      String memberId = null;
                      List<String> posixGroups = null;
                      //Fetch Posix Groups
                      String posixMemberAttribute = getGroupMembershipAttribute("posixGroup_Member_Attribute");
                      if(posixMemberAttribute != null && groupSchema != null)
                      {
                          memberId = spAttrs.getString(posixMemberAttribute);
                          String membershipFilter = "(&(objectclass=posixgroup)(memberuid=" + memberId + "))";
                          // The else belongs to the inner if. So without charsToEscapeInDN the
                          // unescaped filter built above is used. With it, a "dn" member attribute
                          // uses the default filter builder, and any other member attribute has
                          // its value escaped.
                          if(Util.isNotNullOrEmpty(escapeChars))
                              if("dn".equalsIgnoreCase(posixMemberAttribute))
                              {
                                  membershipFilter = getDefaultGroupMembershipFilterString(memberId, "posixgroup", "memberuid");
                              } else
                              {
                                  membershipFilter = "(&(objectclass=posixgroup)(memberuid=" + escapeStringValue(memberId, escapeChars, escapeLead, escapeTrail) + "))";
                              }
                          if(log.isDebugEnabled())
                              log.debug(" Calling getGroupMembership for posixgroup with membershipFilter:: " + membershipFilter);
                          posixGroups = getGroupMembership(memberId, membershipFilter, "posixgroup");
                          if(posixGroups != null)
                          {
                              if(log.isDebugEnabled())
                                  log.debug("Posixgroup entitlements found");
                          } else
                          if(log.isDebugEnabled())
                              log.debug("No  posixgroup entitlements found");
                      } else
                      if(log.isWarnEnabled() && groupSchema == null)
                          log.warn(" No group schema has been defined for this application");
                      //Fetch Regular/Normal groups
                      AttributeDefinition mAttDef = schema.getAttributeDefinition("posixgroups");
                      if(mAttDef != null && groupSchema != null)
                      {
                          if(groupSchema != null)
                          {
                              // Posix results are stored in "posixgroups" only under the old posix
                              // configuration.
                              if(posixGroups != null && isPosixEnabledInOldConfig)
                              {
                                  if(log.isDebugEnabled())
                                      log.debug("Inserting posix entitlements into posixgroups attribute");
                                  spAttrs.put("posixgroups", posixGroups);
                              }
                              if(log.isDebugEnabled())
                                  log.debug("We need to fetch the Accountgroup entitlements");
                              // Regular group membership is looked up by the entry's DN, not by
                              // the posix member attribute.
                              memberId = identity;
                              AttributeDefinition accountGroupDef = schema.getAttributeDefinition("groups");
                              if(accountGroupDef != null && !isMultiGroupApp)
                              {
                                  if(log.isDebugEnabled())
                                      log.debug(" Calling getGroupMembership(in if) for normal/regular group");
                                  List<String> groups = getGroupMembership(memberId, null, null);
                                  if(groups != null)
                                  {
                                      spAttrs.put("groups", groups);
                                  } else
                                  if(log.isDebugEnabled())
                                      log.debug(" No Accountgroup entitlements found");
                              }
                          } else
                          if(log.isWarnEnabled() && groupSchema == null)
                              log.warn(" No group schema has been defined for this application");
                      } //  close if(mAttDef!=null)
                      else
                      if(groupSchema != null)
                      {
                          String groupNativeObjectType = groupSchema.getNativeObjectType();
                          // When the group schema itself is posixgroup, the posix results become
                          // the "groups" attribute. The native object type must be non-null.
                          if(groupNativeObjectType.equalsIgnoreCase("posixgroup"))
                          {
                              if(posixGroups != null)
                              {
                                  if(log.isDebugEnabled())
                                      log.debug("Inserting posixgroup entitlements into groups attribute");
                                  spAttrs.put("groups", posixGroups);
                              }
                          } else // we need to fetch normal accountgroup membership attributes here
                          {
                              if(log.isDebugEnabled())
                                  log.debug(" Calling getGroupMembership(in else) for normal/regular group");
                              // fetch groups only if groups attribute is defined and not multi group application
                             AttributeDefinition accountGroupDef = schema.getAttributeDefinition("groups");
                              if(accountGroupDef != null && !isMultiGroupApp)
                              {
	                              List<String> groups = getGroupMembership(identity, null, null);
	                              if(groups != null)
	                              {
	                                  spAttrs.put("groups", groups);
	                              } else
	                              if(log.isDebugEnabled())
	                                  log.debug(" No Accountgroup entitlements found");
                                 }
                          }
                      } else
                      if(log.isWarnEnabled())
                          log.warn("No group schema has been defined for this application");
                      //Fetch NisNetGroups
                      AttributeDefinition netgroupMember = schema.getAttributeDefinition("nisnetgroups");
                      if(netgroupMember != null && groupSchema != null)
                      {
                          String netGroupTripleMemberAttr = getStringAttribute("nisNetGroupTriple_Member_Attribute");
                          if(netGroupTripleMemberAttr != null)
                          {
                              String netGroupMemberId = spAttrs.getString(netGroupTripleMemberAttr);
                              if(netGroupMemberId != null)
                              {
                                  String membershipFilter = null;
                                  String braceOverride = getStringAttribute("nisNetGroupTriple_Brace_Override");
                                  // Same nesting as the posix case: escaping is applied only when
                                  // charsToEscapeInDN is configured.
                                  if(Util.isNotNullOrEmpty(escapeChars))
                                      if("dn".equalsIgnoreCase(netGroupTripleMemberAttr))
                                      {
                                          netGroupMemberId = replaceBackSlashToHex(netGroupMemberId);
                                      } else
                                      {
                                          netGroupMemberId = escapeStringValue(netGroupMemberId, escapeChars, escapeLead, escapeTrail);
                                      }
                                  // With the default brace, member "jdoe" gives
                                  // "(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*,jdoe,*)))".
                                  // Other brace settings are resolved into matching opening and
                                  // closing strings.
                                  if(braceOverride == null || braceOverride.equals("("))
                                  {
                                      membershipFilter = "(&(objectclass=nisNetgroup)(nisnetgrouptriple=(*," + netGroupMemberId + ",*)))";
                                  } else
                                  {
                                      StringBuilder nisNetGroupTripleOpenBrace = new StringBuilder();
                                      StringBuilder nisNetGroupTripleClosingBrace = new StringBuilder();
                                      resolveNisNetGroupTripleBraces(braceOverride, nisNetGroupTripleOpenBrace, nisNetGroupTripleClosingBrace);
                                      membershipFilter = "(&(objectclass=nisNetgroup)(nisnetgrouptriple=" + nisNetGroupTripleOpenBrace.toString() + "*," + netGroupMemberId + ",*" + nisNetGroupTripleClosingBrace.toString() + "))";
                                  }
                                  if(log.isDebugEnabled())
                                      log.debug("membershipFilter:" + membershipFilter);
                                  List<String> nisNetGroups = getGroupMembership(netGroupMemberId, membershipFilter, "nisNetgroup");
                                  // Netgroup results are stored only under the old netgroup
                                  // configuration.
                                  if(nisNetGroups != null && isNisNetEnabledInOldConfig)
                                  {
                                      spAttrs.put("nisnetgroups", nisNetGroups);
                                  } else
                                  if(log.isDebugEnabled())
                                      log.debug("No NISNetGroups entitlements found");
                              }
                          } else
                          if(log.isWarnEnabled())
                              log.warn("No value specified for config attribute nisNetGroupTriple_Member_Attribute .Cannot find netgroup memberships for user:" + identity);
                      } else
                      {
                          if(log.isDebugEnabled())
                              log.debug("Definition of nisnetgroups not specified .Skipping netgroup memberships for user:" + identity);
                          if(log.isWarnEnabled() && groupSchema == null)
                              log.warn(" No group schema has been defined for this application");
                      }
                      if(isMultiGroupApp)
                          multiGroupMembership(ctx, attributes, schema, identity, spAttrs);
                  } // not AD/ADAM
              } // not-multi,posix,netgroup
              else
              {
                  if(isMultiGroupApp)
                      multiGroupMembership(ctx, attributes, schema, identity, spAttrs);
              }
              if(!isMultiGroupApp)
              {
                  String objGrpMemberSearchDN = getStringAttribute("groupMemberSearchDN");
                  //fetch groups from memberOf attribute
                  if(serverType.equalsIgnoreCase("ADAM") || serverType.equalsIgnoreCase("AD") && (Util.isNotNullOrEmpty(objGrpMemberSearchDN) || isDomainSettingDefined()))
                  {
                      if(log.isDebugEnabled())
                          log.debug("Server type is " + serverType + ". Retrieving group membership value from groups/memberOf");
                      // Without a "dc=" component, the distinguishedName attribute is used so that
                      // the member filter matches a full DN. identity must be non-null here.
                      if(!identity.toLowerCase().contains("dc="))
                      {
                          Object objectDN = spAttrs.get("distinguishedName");
                          if(objectDN != null)
                              identity = objectDN.toString();
                      }
                      AttributeDefinition memberOfDef = schema.getAttributeDefinition("memberOf");
                      // In a group delta that does not need a full object, memberOf is dropped
                      // rather than recomputed.
                      if(isDeltaForGroup && !shouldBuildFullROForDelta(schema, attributes))
                      {
                          if(log.isDebugEnabled())
                              log.debug("removing memberof attribute for " + identity);
                          spAttrs.remove("memberOf");
                      } else
                      if(memberOfDef != null)
                      {
                          String baseDNs[] = null;
                          List<String> objectClass = (List)spAttrs.get("objectClass");
                          if(!Util.isEmpty(objectClass))
                          {
                              // Contact entries search their own configured DNs instead of the
                              // general group search DNs.
                              if(objectClass.contains("contact"))
                                  baseDNs = getGroupMembershipSearchDnForObjectType("contact");
                              else
                                  baseDNs = getGroupMembershipSearchDNs();
                          } else
                          {
                              baseDNs = getGroupMembershipSearchDNs();
                          }
                          if(baseDNs != null && baseDNs.length > 0)
                          {
                              if(groupSchema != null)
                              {
                                  // Makes escapeLDAPSearchFilter escape every backslash while the
                                  // member filter is built. The flag is cleared after the search,
                                  // and again in finally if the search throws.
                                  isFetchingGrpMemberships = true;
                                  List<String> allGroups = null;
                                  String escapedIdentity = identity;
                                  // The identity is escaped here only when charsToEscapeInDN is
                                  // not configured. Otherwise it is used as given.
                                  if(Util.isAnyNullOrEmpty(new String[] {
                                      getStringAttribute("charsToEscapeInDN")
                                  }))
                                      escapedIdentity = escapeLDAPSearchFilter(identity);
                                  String filter = null;
                                  // For AD non-contact entries, a group member filter is taken
                                  // from the active container iterator if there is one. Otherwise
                                  // it comes from the search-DN map derived from the identity.
                                  if(("AD".equalsIgnoreCase(serverType) && (Util.isEmpty(objectClass) || !objectClass.contains("contact"))))
                                  {
                                      if(getCurrenContainerIterator() != null)
                                      {
                                          if(getCurrenContainerIterator().getGroupMembershipSearchFilter() != null)
                                          {
                                              String groupMemberFilter = getCurrenContainerIterator().getGroupMembershipSearchFilter();
                                              filter = groupMemberFilter;
                                          }
                                      } else
                                      {
                                          HashMap<String,Object> container = getSearchDNMapFromIdentity(identity,null);
                                          if(container != null && container.containsKey("groupMemberFilterString") && container.get("groupMemberFilterString") != null)
                                          {
                                              String groupMemberFilter = container.get("groupMemberFilterString").toString();
                                              if(groupMemberFilter != null)
                                                  filter = groupMemberFilter;
                                          }
                                      }
                                  }
                                  String searchString = getGroupMembershipFilterString(escapedIdentity, groupSchema.getNativeObjectType(), "member", filter,false);
                                  allGroups = getGroupMembership(identity, searchString, null, objectClass);
                                  isFetchingGrpMemberships = false;
                                  String objectType = schema.getObjectType();
                                  if(objectClass != null && objectClass.contains("contact"))
                                      objectType = "contact";
                                  if(allGroups != null)
                                  {
                                      Object group = spAttrs.get("memberOf");
                                      // The entry's own memberOf values, limited to the base DNs,
                                      // are merged in only when no custom filter applies.
                                      if(null != group && filter == null)
                                      {
                                          List<String> groupwithinScope = getScopeGroupMember(objectType, Util.otol(group), baseDNs,identity);
                                          allGroups.addAll(groupwithinScope);
                                      }
                                      // Removes duplicates but not order: [A, B, A] becomes two
                                      // entries in unspecified order.
                                      HashSet groupSet = new HashSet();
                                      groupSet.addAll(allGroups);
                                      allGroups.clear();
                                      allGroups.addAll(groupSet);
                                      spAttrs.put("memberOf", allGroups);
                                  } else
                                  if(Util.isNullOrEmpty(filter))
                                  {
                                      if(log.isDebugEnabled())
                                          log.debug("Filter is not specified.");
                                      Object group = spAttrs.get("memberOf");
                                      if(null == group)
                                      {
                                          spAttrs.put("memberOf", new ArrayList<String>());
                                          if(log.isDebugEnabled())
                                              log.debug("No entitlements found for AD");
                                      } else
                                      {
                                          if(log.isDebugEnabled())
                                              log.debug("Checking if there are any groups within scope.");
                                          List<String> groupwithinScope = getScopeGroupMember(objectType, Util.otol(group), baseDNs,identity);
                                          spAttrs.put("memberOf", groupwithinScope);
                                      }
                                  } else
                                  if(allGroups == null && Util.isNotNullOrEmpty(filter))
                                  {
                                      if(log.isDebugEnabled())
                                          log.debug("Filter is specified, but did not find any groups matching the filter.");
                                      spAttrs.put("memberOf", new ArrayList<String>());
                                  }
                              } else
                              if(log.isWarnEnabled())
                                  log.warn(" No group schema has been defined for this application");
                          }
                      }
                  }
              } // end of !isMultigroup
          }
          object = new ResourceObject(identity, displayName, type);
          object.setAttributes(spAttrs);
          //Update the resource object during two-phase delta aggregation
          if(Util.get(_deltaOptionsFlag, "twoPhaseDeltaAgg") != null && ((String)Util.get(_deltaOptionsFlag, "twoPhaseDeltaAgg")).equals("true"))
              updateROduringTwoPhaseDelta(ctx, attributes, schema, identity, spAttrs);
          // SunOne takes its uuid from nsUniqueId, trying the exact name first and then lower
          // case. AD and ADAM use objectguid. The SunOne match is case-sensitive.
          if(serverType.equalsIgnoreCase("ADAM") || serverType.equalsIgnoreCase("AD") || serverType.equals("SunOne"))
          {
              Object oObjectGUID = null;
              if(serverType.equals("SunOne"))
              {
                  if(spAttrs.containsKey("nsUniqueId"))
                  {
                      oObjectGUID = spAttrs.get("nsUniqueId");
                  } else
                  if(spAttrs.containsKey("nsUniqueId".toLowerCase()))
                      oObjectGUID = spAttrs.get("nsUniqueId".toLowerCase());
              } else
              {
                  oObjectGUID = spAttrs.get("objectguid");
              }
              if(oObjectGUID != null)
              {
                  if(log.isDebugEnabled())
                      log.debug(_requestID+" Setting ResourceObject Uuid :" + oObjectGUID.toString());
                  object.setUuid(oObjectGUID.toString());
                  // objectguid is still used as the uuid but is removed from the attributes when
                  // the schema does not define it.
                  if(schema.getAttributeDefinition("objectguid") == null)
                  {
                      spAttrs.remove("objectguid");
                      if(log.isDebugEnabled())
                          log.debug(_requestID+" Removed entry of objectGUID from spAttributes as it has no attribute definition");
                  }
              }
          }
          {
              if(log.isDebugEnabled())
                  log.debug(_requestID+" Created resource object for identity:" + identity);
          }
      }
      catch(GeneralException e)
      {
          // The exception text, prefixed with the request id, becomes the message of the unchecked
          // exception.
          throw new RuntimeException(_requestID+" "+e);
      } finally
      {
          isFetchingGrpMemberships = false;
      }
      return object;
  }
	
	/**
	 * A List-valued groupMemberSearchDN becomes the base DN array with null entries dropped, e.g.
	 * [dnA, null] gives one element. Any other value falls back to the identity-based lookup.
	 */
	private String[] getGroupMembershipSearchDNs(String identity) throws ConnectorException {
        String baseDnsArr[];
        if(log.isDebugEnabled())
            log.debug(_requestID+ " Within getGroupMembershipSearchDNs()");
        Object objGrpMemberSearchDN = getAttribute("groupMemberSearchDN");
        if(objGrpMemberSearchDN != null && (objGrpMemberSearchDN instanceof List))
        {
            List<String> grpMemberSearchDNList = (List)objGrpMemberSearchDN;
            grpMemberSearchDNList.removeAll(Collections.singleton(null));
            baseDnsArr = grpMemberSearchDNList.toArray(new String[grpMemberSearchDNList.size()]);
        } else
        {
            baseDnsArr = getGroupMembershipSearchDn(identity);
        }
        if(log.isDebugEnabled())
            log.debug(_requestID+ " Exiting getGroupMembershipSearchDNs()");
        return baseDnsArr;
    }
}
