package branobex.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {

    private static Log log = LogFactory.getLog(LDAPConnector.class);

    /**
     * This is the SunOne revoke value that was looked up, kept so the lookup happens once per
     * connector instance.
     */
    private String restoreOrRevokeValueForSunOne;

    /** attribute identifying the type of server, eg. AD, ADAM, SunOne **/

    protected String serverType = null;

    protected branobex.object.Attributes<String, Object> buildAttributes(
            String identity, Schema schema, Attributes attrs)
            throws ConnectorException {


        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within buildAttributes()");
        }

        branobex.object.Attributes<String, Object> spAttrs = new branobex.object.Attributes<String, Object>();

        if (attrs == null) {
            if (log.isDebugEnabled()) {
                log.debug(_requestID + " No attributes to build");
            }
            return spAttrs;
        }

        try {
            String type = schema.getObjectType();
            List<AttributeDefinition> definitions = schema.getAttributes();


            if (log.isDebugEnabled()) {
                log.debug(_requestID + " Retreived schema attribute definitions");
            }
            String adamEntitlementAttr = null;
            if (type.compareTo("account") == 0
                    && this.serverType != null
                    && this.serverType.equalsIgnoreCase("ADAM")) {
                adamEntitlementAttr = getStringAttribute("groupEntitlementAttr");
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " For ADAM serverType, group entitlement attribute is:"
                            + adamEntitlementAttr);
                }
            }

            Attribute attr = null;
            for (AttributeDefinition def : definitions) {
                String name = def.getInternalOrName();
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Building attribute [" + name + "] multi '"
                            + def.isMultiValued() + "'");
                }

                // For every server type except AD, an entry without a dn attribute gets the
                // identity passed in as its dn. AD entries go through the normal lookup below.
                if (null!= name && name.equalsIgnoreCase("dn") && !this.serverType.equalsIgnoreCase("AD")) {
                    attr = attrs.get("dn");
                    if (attr == null) {
                        spAttrs.put("dn", identity);
                        continue;
                    }
                }

                // For ADAM accounts the schema's group entitlement attribute is filled from
                // memberOf, but it is stored under the schema name.
                if (type.compareTo("account") == 0 && name != null && name.equals(adamEntitlementAttr)) {
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " Retrieving value of memberOf attribute of ADAM user");
                    }
                    attr = attrs.get("memberOf");
                } else {
                    attr = attrs.get(name);
                }

                /** if attribute has no value, skip to next **/
                if (attr == null) {
                      // Null attributes are logged only when skipNullAttrLogging is configured and
                      // false. If the setting is absent, nothing is logged.
                      if ( log.isDebugEnabled() &&
                           null != getApplication().getAttributeValue("skipNullAttrLogging") &&
                           !getBooleanAttribute("skipNullAttrLogging") ) {
                        log.debug(_requestID + " Attribute for ["
                            + name + "] was null.");
                      }
                    continue;
                }

                    /** attribute has more than 1 value, build a list of values **/
                if (attr.size() > 1) {
                    List list = new ArrayList(attr.size());
                    NamingEnumeration values = attr.getAll();
                    if (values != null) {
                        while (hasMore(values)) {
                            Object value = values.next();
                            /** skip null values **/
                            if (value != null) {
                                Object o = coerceValue(def, value);
                                list.add(o);
                            }
                        }
                    }
                    if (!list.isEmpty()) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Retrieved " + name + " as list values");
                        }
                        spAttrs.put(name, list);
                    }
                } else {
                    /** attribute has only 1 value **/
                    try {
                        Object value = resolveAttributeValue(attr);
                        if (value != null) {
                            value = coerceValue(def, value);
                            // A single value is wrapped in a list when the schema says
                            // multi-valued, so callers see a list either way.
                            if (def.isMultiValued()) {
                                value = buildList(value);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Retrieved " + name + " value");
                            }
                            spAttrs.put(name, value);
                        }
                    } catch (NoSuchElementException nEx) {
                        // A NoSuchElementException from the single-value read of member or
                        // memberOf is taken to mean the values exceeded the range limit. The
                        // values are then fetched by range for the entry's identity and stored
                        // under the schema name. For any other attribute this exception drops the
                        // value silently.
                        if (attr.getID().equalsIgnoreCase("member") ||
                                attr.getID().equalsIgnoreCase("memberOf")) {
                            if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Vals for member attribute exceeded maxValsRange. Using range based retrieval");
                            }
                            List list = null;
                            if (attr.getID().equalsIgnoreCase("member")) {
                                list = retrieveAttrValUsingRanger(identity, "member");
                            } else {
                                list = retrieveAttrValUsingRanger(identity, "memberOf");
                            }
                            if (null != list) {
                                spAttrs.put(name, list);
                            }
                        }
                    } catch (Exception e) {
                        if (log.isWarnEnabled()) {
                            log.warn(_requestID + " Could not resolve value of attribute "
                                    + attr.getID());
                        }
                    }
                }
            }

            /** Convert the binary attributes to strings **/
            String[] binaryAttributes = {"objectguid", "objectSid", "msExchMailboxGuid", "mS-DS-ConsistencyGuid", "sIDHistory"};
            for (String binaryAtt : binaryAttributes) {
                attr = attrs.get(binaryAtt);
                try {
                    if (attr != null) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Retrieving " + binaryAtt);
                        }
                        String objGuidStr = "";
                        /** need to process list of SIDs **/
                        if (binaryAtt.equalsIgnoreCase("sIDHistory")) {
                            int size = attr.size();
                            List<String> sidHistoryList = new ArrayList<String>(size);
                            for (int i = 0; i < size; i++) {
                                byte[] guidAsBytes = (byte[]) attr.get(i);
                                objGuidStr = SIDToString(guidAsBytes);
                                sidHistoryList.add(i, objGuidStr);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Retrieved sIDHistory");
                            }
                            if (!Util.isEmpty(sidHistoryList)) {
                                spAttrs.put(binaryAtt, sidHistoryList);
                            } else if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Could not insert " + binaryAtt + " into attributes list");
                            }
                        } else {
                            // objectSid is formatted as a SID, and the remaining attributes as
                            // GUIDs.
                            if (binaryAtt.equalsIgnoreCase("objectSid")) {
                                byte[] guidAsBytes = (byte[]) attr.get();
                                objGuidStr = SIDToString(guidAsBytes);
                            } else {
                                byte[] guidAsBytes = (byte[]) attr.get();
                                objGuidStr = getObjectGUIDAsString(guidAsBytes);
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("objects GUID:" + binaryAtt);
                            }
                            if (objGuidStr != null) {
                                spAttrs.put(binaryAtt, objGuidStr);
                            } else if (log.isWarnEnabled()) {
                                log.warn(_requestID + " Could not insert " + binaryAtt + " into attributes list");
                            }
                        }
                    }
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error(_requestID + " Failed to convert " + binaryAtt + " as string." + "Exception:" + e.getMessage(), e);
                    }
                }
            }

            if (type.compareTo("account") == 0) {
                /** check for revoke/restore status of user/service **/
                String revokeAttr = getStringAttribute("revokeAttr");
                // revokedVal is tried first, then revokeVal.
                String revokeVal = getStringAttribute("revokedVal");
                // Fall back to the revokeVal setting
                if (Util.isNullOrEmpty(revokeVal)) {
                    revokeVal = getStringAttribute("revokeVal");
                    // For SunOne, when neither revokedVal nor revokeVal is configured, the value
                    // is looked up once from the first account's identity. It is then cached in
                    // restoreOrRevokeValueForSunOne and reused for every later account built by
                    // this connector instance.
                    if (Util.isNullOrEmpty(revokeVal) && this.serverType.equalsIgnoreCase("SunOne")) {
                        if (Util.isNotNullOrEmpty(restoreOrRevokeValueForSunOne)) {
                            revokeVal = restoreOrRevokeValueForSunOne;
                        } else {
                            revokeVal = getAcctEnableDisableAttrValue(identity);
                            restoreOrRevokeValueForSunOne = revokeVal;
                        }
                    }
                }
                // IIQDisabled is set only when both revokeAttr and a revoke value are known.
                // Otherwise the key is left out.
                if (null != revokeAttr) {
                    if (revokeVal != null) {
                        if (containsVal(attrs, revokeAttr, revokeVal)) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Inserting revoked user value");
                            }
                            spAttrs.put("IIQDisabled", true);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Inserting restored user value");
                            }
                            spAttrs.put("IIQDisabled", false);
                        }
                    } else if (log.isWarnEnabled()) {
                        log.warn(_requestID + " Revoke/Restore value not found in object attributes");
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Cannot find revoke information of user as "
                            + "revoke attribute has not been specified.");
                }

                /** check for Lock/Unlock status of user/service **/
                String lockAttr = getStringAttribute("lockAttr");
                String lockVal = getStringAttribute("lockVal");

                // IIQLocked is set whenever lockAttr is configured, even if lockVal is null.
                if (null != lockAttr) {
                    if (containsVal(attrs, lockAttr, lockVal)) {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Inserting user locked value");
                        }
                        spAttrs.put("IIQLocked", true);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(_requestID + " Inserting user unlocked value");
                        }
                        spAttrs.put("IIQLocked", false);
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Cannot find lock information of user as "
                            + "lock attribute has not been specified.");
                }
            }

        } catch (NamingException e) {
            // Only NamingException escapes as ConnectorException. Per-attribute failures above are
            // logged and the build continues.
            throw new ConnectorException(e);
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting buildAttributes()");
        }

        return spAttrs;
    }

    private Object resolveAttributeValue(Attribute attr) throws Exception {
        Object val = null;

        try {
            val = attr.get();
        }
        catch (Exception e) {
            if (!attr.getID().equalsIgnoreCase("member") || !attr.getID().equalsIgnoreCase("memberOf")) {
                if (log.isWarnEnabled()) {
                    log.warn(_requestID + " Problem resolving [" + attr.getID() + "]" + e.getMessage(), e);
                }
            }
            throw e;
        }

        return val;
    }
    
    private LdapContext _membershipConnection;

    /**
     * The request ID only prefixes log messages.
     */
    Integer _requestID; //request ID holder for logging

    /**
     * The connection opens lazily and is reused until closeMembershipConnection.
     */
    public LdapContext getMembershipConnection() throws ConnectorException {
        if (_membershipConnection == null) {
            _membershipConnection = connect();
        }
        return _membershipConnection;
    }

    protected void closeMembershipConnection() {
        if (_membershipConnection != null) {
            closeContext(_membershipConnection);
            // Clearing the field makes the next getMembershipConnection open a new context.
            _membershipConnection = null;
        }
    }

    /** Returns the membership contexts built from the domain settings,
     * creating them on first use. **/

    public Map<String, LdapContext> getMembershipConnectionForDomainSetting()
        throws ConnectorException, GeneralException {

       // The map is rebuilt whenever it is empty, not only on the first call.
       if (Util.isEmpty(getDomainSettingContextMapForMembership())) {
         setDomainSettingContextMapForMembership(createDomainCtxMapFromDomainSetting(true));
       }

        return getDomainSettingContextMapForMembership();
    }

    protected String[] getGroupMembershipSearchDn() throws ConnectorException {
        return getGroupMembershipSearchDnForObjectType(null);
    }

    /**
     * The search DNs come from the first source that yields any. First is groupMemberSearchDN,
     * split on ";". Next, each searchDNs entry contributes its groupMembershipSearchDN (split on
     * ";") or else its searchDN in lower case. Last comes the account schema's searchDN. For
     * example, "ou=a;ou=b" gives two DNs. The order of the returned array is not defined.
     */
    protected String[] getGroupMembershipSearchDnForObjectType(String objectType) throws ConnectorException {

        String searchDNConfigName = "searchDNs";
        // Contact objects read their scopes from contact.searchDNs instead of searchDNs.
        if ( Util.isNotNullOrEmpty(objectType) && objectType.equalsIgnoreCase("contact") ) {
            searchDNConfigName = "contact.searchDNs";
        }
        //HashSet is used not consider duplicate entries
        Set<String> setBaseDNs = new HashSet<String>();

        // Use a common setting in the application configuration
        String baseDN = getStringAttribute("groupMemberSearchDN");
        if (baseDN != null) {
            setBaseDNs = new HashSet<String>(Arrays.asList(baseDN.split(";")));
        }
        if (Util.isNullOrEmpty(baseDN)) {
            List<Map<String, Object>> configBaseDns = (List) getSchemaConfig(getSchema("account"), searchDNConfigName);
            if (Util.size(configBaseDns) > 0) {
                //Search through all the configurations to obtain
                //the search base DN
                for (Map<String, Object> settings : configBaseDns) {

                    String groupMembershipAttr = (String) settings.get("groupMembershipSearchDN");
                    if ( Util.isNotNullOrEmpty(groupMembershipAttr) ) {
                        ArrayList<String> groupMembers = new ArrayList<String> ((Arrays.asList(groupMembershipAttr.split(";"))));
                        setBaseDNs.addAll(groupMembers);
                    } else {

                        String dn = (String) settings.get("searchDN");
                        // searchDN values are lower-cased before adding, so two spellings of the
                        // same DN collapse into one.
                        if ( Util.isNotNullOrEmpty(dn) && !setBaseDNs.contains(dn.toLowerCase())) {
                            setBaseDNs.add(dn.toLowerCase());
                        }
                    }
                }
            }
        }

        if ( Util.isEmpty(setBaseDNs) ) {
            baseDN = (String) getSchemaConfig(getSchema("account"), "searchDN");
            if ( Util.isNotNullOrEmpty(baseDN) ) {
                setBaseDNs.add(baseDN);
            }
        }

        ArrayList<String> baseDNs = new ArrayList<String> (setBaseDNs);

        return baseDNs.toArray(new String[baseDNs.size()]);

    }


    /**
     * A list-valued groupMemberSearchDN is used as is, with nulls removed. A string value goes
     * through the ";"-split path instead.
     */
    protected String[] getGroupMembershipSearchDNs() throws ConnectorException {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within getGroupMembershipSearchDNs()");
        }

        String[] baseDnsArr = null;
        Object objGrpMemberSearchDN = getAttribute("groupMemberSearchDN");
        if (objGrpMemberSearchDN != null && objGrpMemberSearchDN instanceof List) {
            List<String> grpMemberSearchDNList = (List<String>) objGrpMemberSearchDN;
            // Remove all null elements from the list
            grpMemberSearchDNList.removeAll(Collections.singleton(null));

            baseDnsArr = grpMemberSearchDNList.toArray(new String[grpMemberSearchDNList.size()]);
        } else {
            baseDnsArr = getGroupMembershipSearchDn();
        }

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting getGroupMembershipSearchDNs()");
        }

        return baseDnsArr;
    }

    /***********************************************************************
     * Return the base DN used to search the LDAP directory.
     *
     * @param schema
     *            The schema whose search DN is returned.
     *
     * @return The base DN or null if no base was found.
     ***********************************************************************/
    protected String getBaseDN(Schema schema) throws ConnectorException {
        return (String) getSchemaConfig(schema, "searchDN");
    }

    /**
     * Return the filter string to use to search for objects in order to
     * determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     * @param objectClass
     *            The group objectClass
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute) {

        String filter = getGroupMembershipFilterString(identity, objectClass, memberAttribute, null);
        return filter;
    }

    /**
     * Return the filter string to use to search for objects in order to
     * determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     * @param objectClass
     *            The group objectClass
     * @param customFilter
     *            Custom filter to use for group membership search
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute, String customFilter) {
        return getGroupMembershipFilterString(identity, objectClass, memberAttribute, customFilter, true);
    }

    /**
     * Return the filter string to use to search for objects in order to
     * determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     * @param objectClass
     *            The group objectClass
     * @param customFilter
     *            Custom filter to use for group membership search
     * @param escapeIdentity
     *            Whether to escape characters in the identity value.
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute, String customFilter, boolean escapeIdentity) {

        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within getGroupMembershipFilterString()");
        }

        String filter = null;

        if ( Util.isNullOrEmpty(customFilter) ) {
             /* Check if the schema filter string was given */
           filter = getStringAttribute("groupMemberFilterString");
        } else {
           filter = customFilter;
        }

        if (filter == null) {
            filter = getDefaultGroupMembershipFilterString(identity, objectClass, memberAttribute, escapeIdentity);
        } else {

            /**
             * Expand variables in the filter. If the filter does not mention
             * objectClass, memberAttribute and identity, it is combined with
             * the default filter.
             */

            if ( filter.contains("$") ) {
                Map<String, Object> vars = getAttributes();
                if ( vars == null ) {
                    vars = new HashMap<String, Object>();
                }
                vars.put("objectClass", objectClass);
                vars.put("memberAttribute", memberAttribute);
                // In a custom filter the identity always goes through replaceBackSlashToHex. The
                // escapeIdentity flag is not applied here; it only reaches the default filter.
                vars.put("identity", replaceBackSlashToHex(identity));

                filter = Util.expandVariables(filter, vars);

            }

            // The check runs on the filter after variable expansion and is a case-insensitive
            // substring test. Unless all three words still appear, the filter is ANDed with the
            // default one. For example, "department=IT" with objectClass "group", memberAttribute
            // "member" and identity "cn=a,dc=x" gives
            // "(&(department=IT)(&(objectClass=group)(|(member=cn=a,dc=x))))".
            if ( !filter.toLowerCase().contains("objectclass") ||
                 !filter.toLowerCase().contains("memberattribute") ||
                 !filter.toLowerCase().contains("identity") )
            filter =
            "(&("
            + filter
            + ")"
            + getDefaultGroupMembershipFilterString(identity, objectClass, memberAttribute, escapeIdentity)
            + ")";
        }

        return filter;
    }


  /**
   * This returns the groupMemberFilterString of the first searchDNs entry that matches baseDN,
   * ignoring case. An entry matches on its groupMembershipSearchDN, or its searchDN when that is
   * empty. The whole groupMembershipSearchDN is compared, without splitting on ";". The result is
   * null when nothing matches.
   */
  protected String getGroupMembershipFilterString(String baseDN) throws ConnectorException {

    String filter = null;
    List<Map<String, Object>> accountSearchDns = new ArrayList<Map<String, Object>>();
    accountSearchDns = (List<Map<String, Object>>) getSchemaConfig(getSchema("account"), "searchDNs");
    if (Util.size(accountSearchDns) > 0) {
      //Search through all the configurations to obtain
      //the search base DN
      for (Map<String, Object> accountsearchDn : accountSearchDns) {
        String dnGroup  = (String) accountsearchDn.get("groupMembershipSearchDN");
        if (Util.isNullOrEmpty(dnGroup)) {
          dnGroup = (String) accountsearchDn.get("searchDN");
        }
        if (baseDN.equalsIgnoreCase(dnGroup)) {
          filter = (String) accountsearchDn.get("groupMemberFilterString");
          return filter;
        }
      }
    }
    return filter;
  }

  // Builds the group membership filter for the multi group search
  protected String getMultiGroupMembershipFilterString(String identity, String objectClass,
                                                    String memberAttribute, String customFilter, String defaultFilter) {
      String filter = null;

      if ( Util.isNotNullOrEmpty(customFilter)) {

          // A custom filter with "$" is expanded and returned alone, never combined with
          // defaultFilter. Without "$" it is always ANDed with defaultFilter. The identity is
          // inserted unchanged. An empty customFilter returns null.
          if (customFilter.contains("$")) {
              Map<String, Object> vars = getAttributes();
              if (vars == null) {
                  vars = new HashMap<String, Object>();
              }
              vars.put("objectClass", objectClass);
              vars.put("memberAttribute", memberAttribute);
              vars.put("identity", identity);

              filter = Util.expandVariables(customFilter, vars);
          } else {
              filter = "(&(" + customFilter
                      + ")"
                      + defaultFilter
                      + ")";
          }
      }

      return filter;
  }

  /**
   * For each searchDNs entry, the DNs configured for groupObjectType in groupMembershipSearchScope
   * are used. Failing those, the entry's searchDN in lower case is used. If nothing is found at
   * all, the account schema's searchDN is the fallback.
   */
  protected String[] getMultiGroupMembershipSearchDn(String groupObjectType) throws ConnectorException {
    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Within getMultiGroupMembershipSearchDn");
    }

    ArrayList<String> baseDNs = new ArrayList<String>();
    List<Map<String, Object>> accountSearchDns = new ArrayList<Map<String, Object>>();
    Map<String, List<String>> multiGroupMembershipSearchDNs = new HashMap<String, List<String>>();
    String baseDN = null;
    accountSearchDns = (List<Map<String, Object>>) getSchemaConfig(getSchema("account"), "searchDNs");
    if (Util.size(accountSearchDns) > 0) {
      for (Map<String, Object> accountsearchDn : accountSearchDns) {
        List<Map<String, Object>> groupMembershipSearchScopes = (List<Map<String, Object>>) accountsearchDn.get("groupMembershipSearchScope");
        List<String> groupMembers = new ArrayList<String>();
        if (groupMembershipSearchScopes != null) {
          multiGroupMembershipSearchDNs = getMultiGroupMembershipSearchDNs(groupMembershipSearchScopes);
        }
        if (multiGroupMembershipSearchDNs != null && Util.isNotNullOrEmpty(groupObjectType)) {
          groupMembers = multiGroupMembershipSearchDNs.get(groupObjectType);
        }
        if (!Util.isEmpty(groupMembers)) {
          baseDNs.addAll(groupMembers);
        } else {
          String dn = (String) accountsearchDn.get("searchDN");
          if (Util.isNotNullOrEmpty(dn) && !baseDNs.contains(dn.toLowerCase())) {
            baseDNs.add(dn.toLowerCase());
          }
        }
      }
    }

    if ( Util.isEmpty(baseDNs) ) {
      baseDN = (String) getSchemaConfig(getSchema("account"), "searchDN");
      if ( Util.isNotNullOrEmpty(baseDN) ) {
        baseDNs.add(baseDN);
      }
    }

    if (baseDN != null && "rootDSE".compareTo(baseDN) == 0) {
      baseDN = null;
    }

    if (log.isDebugEnabled()) {
      log.debug(_requestID + "Exiting getMultiGroupMembershipSearchDn");
    }

    return baseDNs.toArray(new String[baseDNs.size()]);
  }

  /**
   * This maps each scope's objectType to its DN list. Scopes that lack either part are skipped,
   * and a later scope with the same objectType replaces an earlier one.
   */
  public Map<String, List<String>> getMultiGroupMembershipSearchDNs(List<Map<String, Object>> groupMembershipSearchScopes) {
    Map<String, List<String>> multiGroupMembershipSearchDNs =  new HashMap<String, List<String>>();
          for (Map<String, Object> groupMembershipSearchScope: groupMembershipSearchScopes) {
          String groupMembershipSearchScopeObjectType  = (String) groupMembershipSearchScope.get("objectType");
          List<String> groupMembershipSearchScopeList = (List<String>) groupMembershipSearchScope.get("groupMembershipSearchDN");
          if (Util.isNotNullOrEmpty(groupMembershipSearchScopeObjectType) && !Util.isEmpty(groupMembershipSearchScopeList)) {
            multiGroupMembershipSearchDNs.put(groupMembershipSearchScopeObjectType, groupMembershipSearchScopeList);
          }
         }
    return multiGroupMembershipSearchDNs;
  }


    /**
     * Return the default filter string to use to search for objects in order
     * to determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     *
     * @param objectClass
     *            The group objectClass
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getDefaultGroupMembershipFilterString(String identity,
                                                           String objectClass,
                                                           String memberAttribute, boolean escapeIdentity) {

        StringBuffer searchBuf = new StringBuffer();
        searchBuf.append("(&(objectClass=");

        // Escaping applies only to non-AD servers with no charsToEscapeInDN setting, and only when
        // escapeIdentity is true.
        if ( !serverType.equalsIgnoreCase("AD") &&
              Util.isAnyNullOrEmpty(new String[] {getStringAttribute("charsToEscapeInDN")}) ) {
                identity = escapeIdentity ? escapeLDAPSearchFilter(identity) : identity;
        }
        searchBuf.append(objectClass);

        searchBuf.append(")" + "(|(");
        searchBuf.append(memberAttribute);
        searchBuf.append("=");

        // OpenLDAP and Tivoli get backslashes in the identity replaced with hex
        searchBuf.append( ("OpenLDAP".equals(serverType) || "Tivoli".equals(serverType)) ?
                          replaceBackSlashToHex(identity) : identity );
        searchBuf.append(")");

        // When skipBackslashInFilter is true, a second alternative is added to the OR. It uses the
        // identity without the OpenLDAP/Tivoli hex replacement. For example, the filter becomes
        // "(&(objectClass=group)(|(member=X)(member=Y)))", where X may be hex-replaced and Y is
        // not.
        if ( Util.otob(getStringAttribute("skipBackslashInFilter")) ) {
            searchBuf.append("(");
            searchBuf.append(memberAttribute);
            searchBuf.append("=");
            searchBuf.append(identity);
            searchBuf.append(")");
        }

        searchBuf.append("))");
        return searchBuf.toString();
    }

    /**
     * Return the default filter string to use to search for objects in order
     * to determine group membership.
     *
     * @param identity
     *            The DN (or request Id) for the user.
     *
     * @param objectClass
     *            The group objectClass
     *
     * @return The filter string to use to search for objects in order to
     *         determine group membership.
     */
    protected String getDefaultGroupMembershipFilterString(String identity,
                                                           String objectClass,
                                                           String memberAttribute) {
        return getDefaultGroupMembershipFilterString(identity, objectClass, memberAttribute, true);
    }

    /**
     * Return the base DN of the current container used to search for objects.
     *
     * @return Return the base DN of the current container used to search for
     *         objects or null if there is no current container iterator.
     */
    protected String getCurrentContainerIteratorBaseDN() {
        // This is null when no container iterator is active.
        return (null != getCurrenContainerIterator()) ? getCurrenContainerIterator()._baseDn : null;
    }

    /*******************************************************************************
     * Get the group membership values that the given identity belongs to.
     *
     * @param groupObjectType
     *            The object type of the group schema
     *
     * @param identity
     *            The identity whose group memberships are returned
     * @throws ConnectorException
     *******************************************************************************/
    protected String[] getGroupMembershipDNs(String groupObjectType, String identity)
            throws ConnectorException {
        return getGroupMembershipDNs(groupObjectType, identity, null);
    }
}
