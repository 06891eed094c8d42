package branobex.connector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector for reading and writing to an LDAP V3 directory server.
 */
@SuppressWarnings("unchecked")
public class LDAPConnector extends AbstractIQserviceConnector {
	private static Log log = LogFactory.getLog(LDAPConnector.class);

    public enum DeltaIterationMode {
        CHANGE_LOG, USN_CHANGE, NONE;
    }

    protected String serverType = null;
    protected boolean isFetchingGrpMemberships = false;

    ChangeLogIterator _changeLogIterator;
    USNIterator _uSNIterator;
    Integer _requestID;

    /**
     * Returns the base DNs to search for the group membership of the given identity.
     * Uses groupMemberSearchDN from the application configuration if set. Otherwise the searchDNs of the
     * account schema configuration that contain the identity are used, preferring those in the identity's
     * domain; their groupMembershipSearchDN is taken when present.
     *
     * @param identity Identity for which group membership need to be fetched
     * @return Group membership search DNs
     * @throws ConnectorException
     */
    private String[] getGroupMembershipSearchDn(String identity)
            throws ConnectorException {
        Set<String> setBaseDNs = new HashSet<String>();
        String baseDN = getStringAttribute("groupMemberSearchDN");
        if (baseDN != null) {
            setBaseDNs = new HashSet<String>(Arrays.asList(baseDN.split(";")));
        }
        identity = removeSpacesFromDNWithoutCaseChange(identity).toLowerCase();
        if (Util.isEmpty(setBaseDNs)) {
            List<Map<String, Object>> configBaseDns = (List<Map<String, Object>>) getSchemaConfig(getSchema("account"), "searchDNs");
            if (Util.size(configBaseDns) > 0) {
                List<String> tempBaseDns = null;
                for (Map<String, Object> settings : configBaseDns) {

                    String dn = ((String) settings.get("searchDN")).toLowerCase();
                    if (getDomainDNFromSearchDN(identity).equalsIgnoreCase(getDomainDNFromSearchDN(removeSpacesFromDNWithoutCaseChange(dn)))) {
                        if (identity.contains(dn)) {
                            String groupMembershipAttr = (String) settings.get("groupMembershipSearchDN");
                            if (Util.isNotNullOrEmpty(groupMembershipAttr)) {
                                List<String> groupMembers = new ArrayList<String>(Arrays.asList(groupMembershipAttr.split(";")));
                                setBaseDNs.addAll(groupMembers);
                            } else {
                                setBaseDNs.add(dn);
                            }
                        }
                    } else {
                        if (identity.contains(dn)) {
                            if (tempBaseDns == null) {
                                tempBaseDns = new ArrayList<String>();
                            }
                            String groupMembershipAttr = (String) settings.get("groupMembershipSearchDN");
                            if (Util.isNotNullOrEmpty(groupMembershipAttr)) {
                                List<String> groupMembers = new ArrayList<String>(Arrays.asList(groupMembershipAttr.split(";")));
                                tempBaseDns.addAll(groupMembers);
                            } else {
                                tempBaseDns.add(dn);
                            }
                        }
                    }
                }

                if (Util.isEmpty(setBaseDNs) && !Util.isEmpty(tempBaseDns)) {
                    setBaseDNs.addAll(tempBaseDns);
                }
            }
        }

        /** If the groupMemberSearchDN is not provided in the Application Configuration
         * and no matching searchDNs are found in the schema configuration
         * Then use the searchDN provided in the account schema configuration
         */
        if(Util.isEmpty(setBaseDNs)) {
        baseDN = (String) getSchemaConfig(getSchema("account"), "searchDN");
            if(Util.isNotNullOrEmpty(baseDN)){
                setBaseDNs.add(baseDN);}
            }

        List<String> baseDNs = new ArrayList<String>(setBaseDNs);
        return baseDNs.toArray(new String[baseDNs.size()]);
    }

    /**
     * Tells whether the base DN is non-leaf node. Which means baseDN itself part of scope.
     * isLeafNodeInTree of the matching domain setting tells whether the base DN is included in the scope or not.
     * When isLeafNodeInTree is missing or false, the base DN is treated as a non-leaf node.
     */
    protected boolean isNonLeafNode(String baseDN) {
        List<Map<String, Object>> domainSetting = (List<Map<String, Object>>) getAttribute("domainSettings");
        String isLeafNodeInTree = null;
        try {
            if (Util.size(domainSetting) > 0) {
                for (Map<String, Object> settings : domainSetting) {
                    String dn = (String) settings.get("domainDN");
                    dn = removeSpacesFromDNWithoutCaseChange(dn).toLowerCase();
                    if (baseDN.equalsIgnoreCase(dn)) {
                        isLeafNodeInTree = (String) settings.get("isLeafNodeInTree");
                        if (Util.isNullOrEmpty(isLeafNodeInTree) || "false".equalsIgnoreCase(isLeafNodeInTree)) {
                            if (log.isDebugEnabled()) {
                                log.debug(get_requestID() + "isLeafNodeInTree is false for domain: " + settings.get("domainDN"));
                            }
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
          if (log.isErrorEnabled()) {
            log.error(get_requestID() + " Caught exception during getParentDomainDN : ", e);
        }
          return false;
        }
        return false;
    }

    protected List<String> getScopeGroupMember(String objectType, List<String> memberGroups, String[] baseDN, String identity) {
        Set<String> groups = new HashSet<String>();
        String[] baseDNLowCase = new String[baseDN.length];
        for (int i = 0; i < baseDN.length; i++) {
            baseDNLowCase[i] = removeSpacesFromDNWithoutCaseChange(baseDN[i]).toLowerCase();
        }
        for (String member : memberGroups) {
            String memberLowCase = removeSpacesFromDNWithoutCaseChange(member).toLowerCase();
            for (int i = 0; i < baseDN.length; i++) {
                    if (log.isDebugEnabled()) {
                        log.debug(get_requestID() + "  Matching group " + memberLowCase + " with searchDN " + baseDNLowCase[i]);
                    }
                    if (memberLowCase.contains(baseDNLowCase[i])) {
                        if (log.isDebugEnabled()) {
                            log.debug(get_requestID() + " Adding group  "+member);
                        }
                        groups.add(member);
                        break;
                    }
                }
            }
        return new ArrayList<String>(groups);
    }

    /**
     * Converts the member values of a group to the DNs of the matching inetOrgPerson entries and stores
     * them in the group member attribute provided in group schema.
     *
     * @param context    LdapContext
     * @param attrs      Group Object
     * @param schema     group Schema
     * @param identity   group identity
     * @param spAttrs    spAttrs group object attributes
     * @throws GeneralException
     */
    protected void updateROduringTwoPhaseDelta(LdapContext context, Attributes attrs, Schema schema, String identity, branobex.object.Attributes<String, Object> spAttrs) throws GeneralException, ConnectorException {
        if (log.isDebugEnabled()) {
            log.debug("locateUser : : " + _requestID + " Within updateROduringTwoPhaseDelta()");
        }
        List<String> memberAttributes = schema.getListAttributeValue("memberAttribute");
        Object groupMemberObject = spAttrs.get(schema.getStringAttributeValue("groupMemberAttribute"));
        List<String> memebers = new ArrayList<String>();
        if (groupMemberObject instanceof List && Util.isEmpty(memebers)) {
            memebers = (List<String>) spAttrs.get(schema.getStringAttributeValue("groupMemberAttribute"));
        } else if (groupMemberObject instanceof String && Util.isEmpty(memebers)) {
            String member = (String) spAttrs.get(schema.getStringAttributeValue("groupMemberAttribute"));
            memebers.add(member);
        } else if (Util.isEmpty(memebers)){
            if (log.isWarnEnabled()) {
                log.warn(_requestID + " deltaTwoPhaseUpdateRoObject:: groupMembers from MS are neither of String type or List type");
            }
        }

        if (!Util.isEmpty(memebers) && !Util.isEmpty(memberAttributes) && !memberAttributes.contains("dn")) {
            Map<String, Object> ops = new HashMap<String, Object>();
            String[] attrArray = getAttrNames(getApplication().getSchema("account").getObjectType(), ops);
            SearchControls searchCtrls = getSearchControls(getApplication().getSchema("account").getObjectType(), ops);
            searchCtrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtrls.setReturningAttributes(attrArray);
            NamingEnumeration<SearchResult> results = null;
            String dn = null;
            String[] baseDNs = null;
            LdapContext ldapContext = null;
            List<String> memebersDns = new ArrayList<>();

            int count = 0;
            int pagesize = 100;
            if (getIntAttribute("pageSize") > 0) {
                pagesize = getIntAttribute("pageSize");
            }
            int pageSizeLimit = 0;
            while (count < memebers.size()) {
                StringBuilder groupMembers = new StringBuilder();
                for (; count < pageSizeLimit && count < memebers.size(); ++count) {
                    if(Util.isNotNullOrEmpty(schema.getStringAttributeValue("memberPrefix")) && Util.isNotNullOrEmpty(schema.getStringAttributeValue("memberSuffix"))) {
                        String member = memebers.get(count);
                        if(Util.isNotNullOrEmpty(member)) {
                            if (member.contains(schema.getStringAttributeValue("memberPrefix")) && member.contains(schema.getStringAttributeValue("memberSuffix"))) {
                                member = member.substring(member.indexOf(schema.getStringAttributeValue("memberPrefix")) + schema.getStringAttributeValue("memberPrefix").length(), member.indexOf(schema.getStringAttributeValue("memberSuffix")));
                                for (String memberAttribute : memberAttributes) {
                                    groupMembers.append("(" + memberAttribute + "=" + escapeLDAPSearchFilter(member.trim()) + ")");
                                }
                            }
                        }

                    } else {
                        String member = memebers.get(count);
                        for (String memberAttribute : memberAttributes) {
                            groupMembers.append("(" + memberAttribute + "=" + escapeLDAPSearchFilter(member.trim()) + ")");
                        }
                    }
                }

                if (groupMembers.length() > 0) {
                    String searchString = "(&(objectClass=inetOrgPerson)(|" + groupMembers.toString() + "))";

                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " twoPhaseDeltaConverMemrshiptoDn:: searchString " + searchString);
                    }

                    baseDNs = getMultiGroupMembershipSearchDn(schema.getObjectType());

                    List<String> baseDNsList = new ArrayList<String>(Arrays.asList(baseDNs));
                    Set<String> baseDNsSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    baseDNsSet.addAll(baseDNsList);
                    baseDNsList = new ArrayList<String>(baseDNsSet);
                    baseDNs = baseDNsList.toArray(new String[baseDNsList.size()]);

                    if (baseDNs != null) {
                        for (String baseDN : baseDNs) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Searching in base:" + baseDN + "with searchString " + searchString);
                            }
                            if (ldapContext == null) {
                                try {
                                    ldapContext = connect();
                                } catch (ConnectorException e) {
                                    if (log.isErrorEnabled()) {
                                        log.error(_requestID + " Caught ConnectorException in updateROduringTwoPhaseDelta: " + baseDN + " " + e.getMessage(), e);
                                    }

                                    throw new RuntimeException("Could not bind to: " + baseDN + " " + e.getMessage());
                                }
                            }
                            try {
                                CompositeName targetCompositeName = getCompositeName(baseDN);
                                if (ldapContext != null) {
                                    results = search(ldapContext, targetCompositeName, searchString, searchCtrls);
                                }

                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Completed search");
                                }

                                if (results != null) {
                                    while (hasMore(results)) {
                                        SearchResult sr = results.next();
                                        dn = sr.getNameInNamespace();
                                        if (log.isDebugEnabled()) {
                                            log.debug(_requestID + " Found group:" + dn);
                                        }
                                        if (dn != null) {
                                            memebersDns.add(removeSpacesFromDNWithoutCaseChange(dn));
                                        }
                                    }
                                } else {
                                    if (log.isInfoEnabled()) {
                                        log.info(_requestID + " No groups found for " + identity + " in " + baseDN);
                                    }
                                }
                            } catch (Exception e) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Caught ConnectorException in updateROduringTwoPhaseDelta: " + baseDN + " " + e.getMessage(), e);
                                }

                                throw new ConnectorException(_requestID + " twoPhaseDeltaConverMemrshiptoDn:: unable to get dn" + e.getMessage());
                            } finally {
                                closeEnumeration(results);
                                closeContext(ldapContext);
                                ldapContext = null;
                            }
                        }
                    }
                }

                pageSizeLimit = count + pagesize;
            }

            spAttrs.put(schema.getStringAttributeValue("groupMemberAttribute"), memebersDns);
        }
        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Exiting  Within updateROduringTwoPhaseDelta()");
        }
    }

    protected void multiGroupMembership(LdapContext context, Attributes attrs, Schema schema, String identity, branobex.object.Attributes<String, Object> spAttrs) throws ConnectorException {
        try {
            List<Schema> groupSchemaList = getApplication().getGroupSchemas();
            if (!Util.isEmpty(groupSchemaList) && (serverType == null ||
                    (!serverType.equalsIgnoreCase("ADAM") && !serverType.equalsIgnoreCase("AD")))) {
                List groups;
                List groupList = null;
                String objectType = null;
                for (Schema groupSchema : groupSchemaList) {
                    groups = null;
                    groupList = new ArrayList<>();
                    if (log.isDebugEnabled()) {
                        log.debug(_requestID + " Server type is " + serverType + ".  Retrieving group membership value from groups");
                    }
                    String account = null;
                    String groupMembershipAttribute = null;
                    List<String> posixGroups = null;
                    objectType = groupSchema.getObjectType();
                    List<String> memberAttributes = groupSchema.getListAttributeValue("memberAttribute");
                    if (!Util.isEmpty(memberAttributes)) {
                        groups = new ArrayList<>();
                        for (String memberAttribute : memberAttributes) {
                            isFetchingGrpMemberships = true;
                            // This is the value of the ldap attribute in the account.
                              account = spAttrs.getString(memberAttribute);
                              if (account == null) {
                                  continue;
                              }
                            groupMembershipAttribute = groupSchema.getStringAttributeValue("groupMemberAttribute");
                            // This is the LDAP attribute in the group's that specifies account membership
                            // The memberPrefix and memberSuffix, e.g. for POSIX groups, are wrapped around the account value

                            String prefixValue = groupSchema.getStringAttributeValue("memberPrefix");
                            String suffixValue = groupSchema.getStringAttributeValue("memberSuffix");
                            String nativeObjectType = groupSchema.getNativeObjectType();
                            String memberAttributeValue = null;

                            if (Util.isNotNullOrEmpty(prefixValue)) {
                                memberAttributeValue = prefixValue;
                            }
                            if (memberAttributeValue != null) {
                                memberAttributeValue = memberAttributeValue + account;
                            } else {
                                memberAttributeValue = account;
                            }
                            if (Util.isNotNullOrEmpty(suffixValue)) {
                                memberAttributeValue = memberAttributeValue + suffixValue;
                            }

                            String membershipFilter = null;
                            if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
                                membershipFilter = getGroupMembershipFilterString(memberAttributeValue, nativeObjectType, groupMembershipAttribute);
                            } else {
                                // Special case for SunOne, OpenLDAP and Tivoli when the member attribute is the dn,
                                // which has to be escaped.
                                membershipFilter = "(&(objectclass=" + nativeObjectType + ")(" + groupMembershipAttribute + "=" + memberAttributeValue + "))";

                                if ("dn".equalsIgnoreCase(memberAttribute) && Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
                                    account = replaceBackSlashToHex(account);
                                    membershipFilter = "(&(objectclass=" + nativeObjectType + ")(|(" + groupMembershipAttribute + "=" + memberAttributeValue + ")(" + groupMembershipAttribute + "=" + account + ")))";
                                } else if (memberAttribute.equalsIgnoreCase("dn") && serverType != null && (serverType.equalsIgnoreCase("SunOne") || serverType.equalsIgnoreCase("OpenLDAP") || serverType.equalsIgnoreCase("Tivoli"))) {
                                    membershipFilter = "(&(objectclass=" + nativeObjectType + ")("
                                            + groupMembershipAttribute + "=" + escapeLDAPSearchFilter(memberAttributeValue) + "))";
                                }
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Gettig group Membership for identity ::" + memberAttributeValue + " With filter " + membershipFilter);
                            }
                            try {
                                groups = getGroupMembership(account, membershipFilter, objectType);
                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Error while fetching group membership of group type ::" + objectType + " for account :: " + account + " and reason is :: " + ex.getMessage());
                                }

                            }
                            if (groups != null) {
                                // Replace hex values in the group names with their characters when convertHexToCharacter is set.
                                if (getBooleanAttribute("convertHexToCharacter")) {
                                    for (Object group : Util.safeIterable(groups)) {
                                        if (null != group) {
                                            groupList.add(replaceHexToChar(group.toString(), getCharactersToEscapeList()));
                                        }
                                    }
                                } else {
                                    groupList.addAll(groups);
                                }
                            }
                        }

                        if (Util.size(groupList) > 0) {
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " Entitlements found");
                            }
                            String accountAttributename = null;
                            List<String> entitlementAttrNames = getApplication().getEntitlementAttributeNames();
                            for (String entitlementAttrName : entitlementAttrNames) {
                                AttributeDefinition attributeDef = getApplication().getAccountSchema().getAttributeDefinition(entitlementAttrName);
                                if (Util.isNotNullOrEmpty(attributeDef.getSchemaObjectType())) {
                                    if (attributeDef.getSchemaObjectType().equalsIgnoreCase(objectType)) {
                                        accountAttributename = attributeDef.getName();
                                    }
                                }
                            }
                            if (Util.isNotNullOrEmpty(accountAttributename)) {
                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " Adding Entitlements found");
                                }
                                Set<String> uniqueGroupDNs = new HashSet<>(groupList);
                                spAttrs.put(accountAttributename, new ArrayList<String>(uniqueGroupDNs));
                            }
                        }
                    } else {
                        AttributeDefinition def = schema.getAttributeDefinition("groups");
                        groups = new ArrayList<>();

                        if (def != null) {
                            try {
                                groups = getGroupMembership(identity, null, null);
                            } catch (Exception ex) {
                                if (log.isErrorEnabled()) {
                                    log.error(_requestID + " Error while fetching group membership of group type :: " + objectType + " for identity :: " + identity + " and reason is :: " + ex.getMessage());
                                }
                            }
                            if (groups != null && groups.size() > 0) {
                                spAttrs.put("groups", groups);
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug(_requestID + " No ACCOUNTGROUP entitlements found");
                                }
                            }
                        }

                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Server type is " + serverType + ". Retrieving group membership value from groups/memberOf");
                }
                if (!identity.toLowerCase().contains("dc=")) {
                    Object objectDN = spAttrs.get("distinguishedName");
                    if (objectDN != null) {
                        identity = objectDN.toString();
                    }
                }

                AttributeDefinition memberOfDef = schema.getAttributeDefinition("memberOf");
                if (memberOfDef != null) {
                    // Group membership is resolved only when group membership search DNs are found.
                    String[] baseDNs = getGroupMembershipSearchDNs();
                    List<String> allGroups;

                    if (baseDNs != null && baseDNs.length > 0) {
                        Schema groupSchema = getSchema("group");
                        if (groupSchema == null) {
                            throw new ConnectorException(
                                    "Unable to find schema for group objects. This is necessary to resolve a AD user's group membership.");
                        }
                        String escapedIdentity = escapeLDAPSearchFilter(identity);
                        String searchString = getGroupMembershipFilterString(escapedIdentity, groupSchema.getNativeObjectType(), "member");

                        allGroups = getGroupMembership(identity, searchString, null);

                        if (allGroups != null) {
                            HashSet groupSet = new HashSet<String>();
                            groupSet.addAll(allGroups);
                            allGroups.clear();
                            allGroups.addAll(groupSet);
                            spAttrs.put("memberOf", allGroups);
                        } else {
                            spAttrs.put("memberOf", new ArrayList<String>());
                            if (log.isDebugEnabled()) {
                                log.debug(_requestID + " No entitlements found for AD");
                            }
                        }
                    }

                }
            }
        } finally {
            isFetchingGrpMemberships = false;
        }
    }

    private String replaceBackSlashToHex(String account) {
        if (Util.isNotNullOrEmpty(account) && account.contains("\\")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < account.length(); i++) {
                if (account.charAt(i) == '\\') {
                    // A doubled backslash becomes \5C5C, a single one \5C
                    if (i + 1 < account.length() && account.charAt(i + 1) == '\\') {
                        sb.append("\\5C5C");
                        i++; // Skip the next backslash
                    } else {
                        sb.append("\\5C");
                    }
                } else {
                    sb.append(account.charAt(i));
                }
            }
            return sb.toString();
        } else {
            return account;
        }
    }

    protected ResourceObject buildDeltaObject(DeltaIterationMode deltaIterationMode, SearchResult sr) throws ConnectorException {
        ResourceObject robj = null;
        if (log.isDebugEnabled()) {
            log.debug(_requestID + " Within LDAPConnector.buildDeltaObject()");
            log.debug(_requestID + " Found delta change object:" + sr.getName());
        }
        if (deltaIterationMode == DeltaIterationMode.CHANGE_LOG) {
            if (_changeLogIterator != null) {
                robj = _changeLogIterator.getDeltaObject(sr);
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Exiting LDAPConnector.buildDeltaObject()");
                }
                return robj;
            } else {
                throw new ConnectorException(_requestID + " LDAPConnector._changeLogIterator found to be null");
            }
        } else if (deltaIterationMode == DeltaIterationMode.USN_CHANGE) {
            if (_uSNIterator != null) {
                robj = _uSNIterator.getDeltaObject(sr);
                if (log.isDebugEnabled()) {
                    log.debug(_requestID + " Exiting LDAPConnector.buildDeltaObject()");
                }
                return robj;
            } else {
                throw new ConnectorException(_requestID + " LDAPConnector._uSNIterator found to be null");
            }
        } else {
            throw new ConnectorException(_requestID + " Unknown deltaIteration mode found");
        }
    }
}
