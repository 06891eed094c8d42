/*
 * Reads accounts and groups from SharePoint through its search query service and its user/group
 * SOAP service, and turns the returned XML into resource objects. Accounts come from a search
 * query packet built by SharePointQuery and read page by page through QueryResult. Each profile
 * node becomes a SharePointUser, can be reshaped by a customization rule, and is then filled with
 * user info, group names and role names from the user/group service. Groups are the site's domain
 * groups from its user collection plus the site's own SharePoint groups. Unless merging is
 * disabled, ObjectMerger correlates each object to an account link or account group of a
 * configured authentication application and copies that object's attributes in. getObject fetches
 * one object along the same paths, and testConfiguration checks that at least one account can be
 * read.
 */
package branobex.connector;

import connector.common.XmlUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import branobex.api.Correlator;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.connector.sharepoint.SharePointWebServicesFactory;
import branobex.connector.sharepoint.XmlTools;
import branobex.connector.sharepoint.webservices.search.QueryServiceSoap_PortType;
import branobex.connector.sharepoint.webservices.usergroup.GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult;
import branobex.connector.sharepoint.webservices.usergroup.GetGroupCollectionFromUserResponseGetGroupCollectionFromUserResult;
import branobex.connector.sharepoint.webservices.usergroup.GetGroupInfoResponseGetGroupInfoResult;
import branobex.connector.sharepoint.webservices.usergroup.GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult;
import branobex.connector.sharepoint.webservices.usergroup.GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult;
import branobex.connector.sharepoint.webservices.usergroup.GetUserInfoResponseGetUserInfoResult;
import branobex.connector.sharepoint.webservices.usergroup.UserGroupSoap_PortType;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Configuration values, schema config, rule execution, map merging and resource object building
 * all come through inherited helpers such as getStringAttribute, getSchemaConfig, runRule,
 * defaultMergeMaps and buildResourceObjectFromMap.
 */
public class SharePointConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SharePointConnector.class);

    /**
     * When this boolean attribute is true, getObject and both iterators leave their ObjectMerger
     * null, so nothing from the authentication application is merged into the results.
     */
    private static final String CONFIG_DISABLE_MERGE =
        "disableMerging";

    /**
     * Names the attribute that replaces CONFIG_DEFAULT_ITERATE_SQL for account iteration. When the
     * attribute is not set, the default query is used.
     */
    private static final String CONFIG_QUERY_SQL =
        "querySql";

    /**
     * Names the attribute that replaces CONFIG_DEFAULT_FETCH_SQL in getFetchSql. Like the default,
     * it can contain the $(identity) placeholder.
     */
    private final String CONFIG_FETCH_QUERY_SQL =
        "fetchQuerySql";

    /**
     * These defaults are sent inside the XML query packet as they are, so their quotes are written
     * as &quot;. $(identity) in the fetch query is filled in by getFetchSql.
     */
    private final String CONFIG_DEFAULT_ITERATE_SQL =
        "SELECT AboutMe, AccountName, FirstName, LastName, PreferredName, Path, UserName, " +
        "UserProfile_GUID FROM SCOPE() where &quot;scope&quot;='People'";

    /**
     * Restricts the People scope to a single AccountName. getObject treats any result other than
     * exactly one node as not found.
     */
    private final String CONFIG_DEFAULT_FETCH_SQL =
        "SELECT AboutMe, AccountName, FirstName, LastName, PreferredName, Path, UserName, " +
        "UserProfile_GUID FROM SCOPE() where &quot;scope&quot;='People' AND &quot;AccountName&quot;='$(identity)'";


    /**
     * When true, fillInUserData skips the getUserInfo call, so no admin info is merged into
     * account properties.
     */
    public static final String CONFIG_DISABLE_ADMIN_LOOKUP =
        "disableAdminLookup";

    public static final String CONFIG_URL =
        "url";

    public static final String CONNECTOR_TYPE =
        "Microsoft SharePoint";

    /**
     * Read from schema config by ObjectMerger as the auth-app attribute to correlate on. If it is
     * missing and the older AD mode does not apply, ObjectMerger construction throws.
     */
    public static final String CONFIG_AUTH_CORRELATION_ATTR  =
        "authAppCorrelationAttribute";

    /**
     * Read from schema config as the auth-app attribute holding group values. findAndMerge moves
     * those values to Auth-Groups or AD-Groups instead of copying them under this name.
     */
    public static final String CONFIG_AUTH_GROUP_ATTRIBUTE =
        "authAppGroupAttribute";

    /**
     * Names a SharePoint attribute whose non-empty value, if present on the object, replaces the
     * identifier as the value searched for in the authentication application.
     */
    public static final String CONFIG_SHAREPOINT_CORRELATION_ATTRIBUTE  =
        "sharepointCorrelationAttribute";

    /**
     * Read per schema. The named rule gets the object's map, the schema and an IIQIsGroup flag,
     * and any non-empty map it returns replaces the object's properties.
     */
    public static final String CONFIG_CUSTOMIZATION_RULE =
        "sharepointCustomizationRule";

    /**
     * Only read in the older AD mode of ObjectMerger, where it is stored in _domain.
     */
    public static final String CONFIG_AD_DOMAIN = "authAppDomain";

    /**
     * In the older AD mode, account schemas take auth-app groups from this attribute, while group
     * schemas use AD_GROUP_MEMBER.
     */
    public static final String AD_ACCOUNT_MEMBER_OF = "memberOf";

    public static final String AD_GROUP_MEMBER = "member";

    public static final String ATTR_ACCOUNT_NAME = "AccountName";

    public static final String ATTR_GROUPS = "SharePointGroups";

    public static final String ATTR_ROLES = "SharePointRoles";

    public static final String ATTR_PREFERRED_NAME = "PreferredName";

    public static final String ATTR_GROUP_NAME = "Name";

    public static final String ATTR_ID = "ID";

    public static final String ATTR_SAMACCOUNT_NAME = "sAMAccountName";

    /**
     * In the older AD mode, this receives the native identity of the correlated auth-app object.
     */
    public static final String ATTR_AD_DN ="AD-DN";

    public static final String ATTR_AD_GROUPS ="AD-Groups";

    public static final String ATTR_AD_SAMACCOUNTNAME ="sAMAccountName";

    /**
     * ObjectMerger's default attribute names for the correlated object's native identity and its
     * group values. The older AD mode swaps them for AD-DN and AD-Groups.
     */
    public static final String ATTR_AUTH_NATIVE_IDENTITY = "Auth-NativeIdentity";

    public static final String ATTR_AUTH_GROUPS = "Auth-Groups";

    /**
     * Split by Util.csvToList in getDefaultSchemas to give one string attribute definition per
     * name on the default account schema.
     */
    public static final String DEFAULT_PROFILE_ATTRIBUTES =
        "AboutMe, AccountName, DisplayTitle, FirstName, LastName, PreferredName, Path, UserName, UserProfile_GUID";

    public static final String DEFAULT_GROUP_ATTRIBUTES =
        "IsDomainGroup, IsSiteAdmin,  Sid, Notes, Description, OwnerID, OwnerIsUser";

    public SharePointConnector(Application app) {
        super(app);
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Builds the default account and group schemas. Account identity is AccountName and its
     * display attribute is PreferredName. SharePointGroups and SharePointRoles are multi-valued
     * entitlements. Auth-Groups and Auth-NativeIdentity hold values copied in by ObjectMerger.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        List<Schema> schemaList = new ArrayList<Schema>();


        // Build account
        Schema user = new Schema(Connector.TYPE_ACCOUNT, "User");
        user.setDisplayAttribute(ATTR_PREFERRED_NAME);
        user.setIdentityAttribute(ATTR_ACCOUNT_NAME);
        List<String> attrNames = Util.csvToList(DEFAULT_PROFILE_ATTRIBUTES);
        for (String name : attrNames) {
            user.addAttributeDefinition(name,"string");
        }

        // fillInUserData only asks SharePoint for a user's groups when the schema has this
        // definition, so removing it from a schema also stops that web service call.
        AttributeDefinition groups = new AttributeDefinition(ATTR_GROUPS, "string");

        groups.setEntitlement(true);
        groups.setMulti(true);
        user.addAttributeDefinition(groups);

        AttributeDefinition roles = new AttributeDefinition(ATTR_ROLES, "string");
        roles.setEntitlement(true);
        roles.setMulti(true);
        user.addAttributeDefinition(roles);

        // Multi-valued but not an entitlement. It receives the group values ObjectMerger copies
        // from the auth-app object.
        AttributeDefinition authGroups = new AttributeDefinition(ATTR_AUTH_GROUPS, "string");
        authGroups.setMulti(true);
        user.addAttributeDefinition(authGroups);

        AttributeDefinition authNativeIdentity = new AttributeDefinition(ATTR_AUTH_NATIVE_IDENTITY, "string");
        user.addAttributeDefinition(authNativeIdentity);

        schemaList.add(user);




        // Build group
        Schema group = new Schema(Connector.TYPE_GROUP, "Group");
        group.setDisplayAttribute(ATTR_GROUP_NAME);
        group.setIdentityAttribute(ATTR_GROUP_NAME);
        // ID is skipped inside the loop so that it is added only once, below, as the definition
        // that carries the correlation key.
        List<String> groupAttrNames = Util.csvToList("IsDomainGroup, IsSiteAdmin, ID, Sid, Notes, Description, OwnerID, OwnerIsUser");
        for (String name : groupAttrNames) {
            if (ATTR_ID.compareTo(name) == 0 )
                continue;
            group.addAttributeDefinition(name,"string");
        }

        // Add other attributes.
        group.addAttributeDefinition(authGroups);
        group.addAttributeDefinition(authNativeIdentity);

        AttributeDefinition gidAttr = new AttributeDefinition(ATTR_ID, "string");

        gidAttr.setCorrelationKey(1);  // this is supposed to identify this as a unique identifier.
        group.addAttributeDefinition(gidAttr);
        schemaList.add(group);

        return schemaList;
    }

    /**
     * The only default configuration is the service credentials and the required url attribute,
     * which alone gets a placeholder default value.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Pre-populate the configuration with the basics.
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("user", "string", "", false));
        config.add(new AttributeDefinition("password", "secret", ""));
        config.add(new AttributeDefinition(CONFIG_URL, "string", "", true, "http://yoursharepointserver"));

        return config;
    }

    /**
     * UNSTRUCTURED_TARGETS is the only feature reported.
     */
    @Override
    public List<Application.Feature> getSupportedFeatures(){
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.UNSTRUCTURED_TARGETS);
        return features;
    }

    /*
    * This method returns the SQL used to fetch a userObject
    */
    private String getFetchSql(String identity){
         // A configured fetchQuerySql takes priority. Without it, the default query is used, whose
         // single placeholder is $(identity).
         String sql = this.getStringAttribute(this.CONFIG_FETCH_QUERY_SQL);
         if (sql == null){
             sql = this.CONFIG_DEFAULT_FETCH_SQL;
         }

         // this provides a way to expand parameters.
         Map<String, Object> vars = new HashMap<String, Object>();
         // Quotes are doubled first, for the SQL literal. XML entities come second, and & is
         // replaced before < and > so the entities just added are not escaped again. Example:
         // O'Brien & Co becomes O''Brien &amp; Co.
         String safeIdentity = identity;
         if (safeIdentity != null) {
             // escape for the quoted SQL literal and the surrounding XML query packet
             safeIdentity = safeIdentity.replace("'", "''").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
         }
         vars.put("identity", safeIdentity);
         // Util.expandVariables puts the escaped identity in place of $(identity). For example,
         // CORP\jo gives ... &quot;AccountName&quot;='CORP\jo' in the query text.
         sql = Util.expandVariables(sql, vars);
         return sql;
    }
    /*
     * (non-Javadoc)
     *
     * @see
     * branobex.connector.AbstractConnector#getObject(java.lang.String,
     * java.lang.String, java.util.Map)
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException,
        ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        // The schema is resolved before the try block, so its exceptions are not wrapped in the
        // RuntimeException used below.
        Schema schema = getSchema(objectType);
        ResourceObject obj = null;
        try {
            // A null merger means getObject returns SharePoint data only.
            ObjectMerger merger = null;
            if (!this.getBooleanAttribute(CONFIG_DISABLE_MERGE)) {
                merger = new ObjectMerger(schema);
            }
            String customizationRule = (String)this.getSchemaConfig(schema, this.CONFIG_CUSTOMIZATION_RULE);
            // A new factory and new service stubs are built from the connector attributes on every
            // call.
            SharePointWebServicesFactory factory = new SharePointWebServicesFactory(getAttributes());
            factory.setConnectorServices(getConnectorServices());
            UserGroupSoap_PortType userGroupService = factory.getUserGroupService();

            // Accounts are found through the search query service, while everything else is looked
            // up by name through the user/group service.
            if (isAccount(schema)) {
                QueryServiceSoap_PortType queryService = factory.getQueryService();
                String fetchSql = getFetchSql(identity);
                SharePointQuery query = new SharePointQuery(fetchSql);
                String queryXml = query.toXml();
                if (log.isDebugEnabled()) {
                    log.debug("About to query for fetch object with this xml [" + queryXml +"]");
                }

                // A RemoteException from this call is caught below and rethrown as a
                // RuntimeException.
                String resultXml = queryService.query(queryXml);
                if (resultXml == null) {
                    throw new RuntimeException("GetObject Soap request resulted in a null return response!");
                }

                Element resultElement = XmlUtil.parseOld(resultXml,null, false);
                if (resultElement == null) {
                    throw new RuntimeException("Unable to parse result element!");
                }
                if (log.isDebugEnabled()) {
                    log.debug("ReturnedXML " + resultXml);
                    log.debug(resultElement.toString());
                }
                // A Status other than SUCCESS makes the QueryResult constructor throw, with
                // ObjectNotFoundException for ERROR_NO_RESULTS_FOUND and ConnectorException
                // otherwise.
                QueryResult result = new QueryResult(resultElement);
                Element currentPage = result.getResultsElement();
                // When the response has no Results element, obj stays null and getObject returns
                // null rather than throwing.
                if (currentPage != null) {
                    NodeList nodes = currentPage.getChildNodes();
                    // Exactly one child node is required. Zero matches, or several nodes for one
                    // AccountName, both end as ObjectNotFoundException.
                    if (nodes == null || nodes.getLength() != 1 ) {
                        throw new ObjectNotFoundException("User was not found.");
                    }
                    // There should only be one.
                    Node userNode = nodes.item(0);
                    // The customization rule runs before fillInUserData, so rule output is what
                    // the merger and the group and role lookups see.
                    SharePointUser user = buildUserFromResponse(userNode, schema,customizationRule);
                    fillInUserData(userGroupService, user, schema, merger);
                    obj = user.toResourceObject(schema);
                }
            }
            else   { // Assume by this point on down we are looking for a group

                Map<String,Object> group = null;
                // An identity that contains a backslash is taken as a domain account name (such as
                // a domain group listed among site users) and read with getUserInfo. It is then
                // correlated as a group. Other identities are looked up as SharePoint group names,
                // and the merger is not applied to them.
                if (identity.contains("\\")) {
                    group = getUserInfo(userGroupService, identity);
                    if (merger != null) {
                        group = merger.findAndMerge(identity, group, true);
                    }
                }
                else {
                    group = getGroupInfo(userGroupService,identity);
                }

                // Both helpers return null on a remote error, on no match or on more than one
                // match, and each of these cases ends here as ObjectNotFoundException.
                if (group == null) {
                    throw new ObjectNotFoundException("Unable to located group[" + identity + "]");
                }
                obj = defaultTransformObject(schema, group);

            }

        } catch (GeneralException e) {
            // Only the message of the exception is kept in the RuntimeException, not the exception
            // itself as a cause.
            throw new RuntimeException("Error retured from sharepoint : " + e);
        } catch (RemoteException r) {
            throw new RuntimeException("Soap Service threw an exception :" + r);
        }
        return obj;
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
                                                            Filter filter,
                                                            Map<String, Object> options)
        throws ConnectorException
    {
        Schema schema = this.getSchema(objectType);
        CloseableIterator<ResourceObject> iterator = null;

        // A schema that is neither an account nor a group gets no iterator, and null is returned.
        if (AbstractConnector.isAccount(schema)) {
            iterator = new SharePointUserIterator(schema, filter, options);
        }
        else if (AbstractConnector.isGroup(schema)) {
            iterator =  new SharePointGroupIterator(schema, filter,options);
        }

        return iterator;
    }

    // Iterates accounts until one has been read.
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        CloseableIterator<ResourceObject> iterator = null;
        try {
           int i = 0;

           // One object is enough to pass. The loop stops at the first non-null object, so the
           // count here is either 0 or 1.
           int numToProcess = 1;
           Schema schema = this.getSchema(Connector.TYPE_ACCOUNT);
           // Creating the iterator already sends the first search query, so a failure to connect
           // surfaces here as a RuntimeException.
           iterator = new SharePointUserIterator(schema, null,null);
           while (iterator.hasNext()) {
               ResourceObject ob = iterator.next();
               if (ob != null) {
                   i++;
                   if (i == numToProcess)
                       break;
               }
           }

           // An empty search result reaches this check with i at 0 and raises ConnectorException.
           if (i != numToProcess) {
               throw new ConnectorException("Testing failed the number of users to iterate was set to [" + numToProcess +
                       "] and we processed only[" + i + "]");
           }

        }
        finally {
            // The iterator is closed whether the test passes or throws.
            if (iterator != null) {
                iterator.close();
            }
        }
    }

    /*
     * Helper method to get user info.
     */
    private Map <String,Object> getUserInfo(UserGroupSoap_PortType userGroupsService, String userName) {

        // Only a response with exactly one User element gives a map. No element, several elements
        // or a RemoteException all give null, and the exception is logged at debug level only.
        Map <String,Object> userInfo = null;
        try  {

           GetUserInfoResponseGetUserInfoResult info = userGroupsService.getUserInfo(userName);
           if (info != null) {
               MessageElement[] infos = info.get_any();
               if (infos != null) {
                  List<Map<String, Object>> maps = XmlTools.resultsToMapList("User", infos);
                  if (Util.size(maps)== 1){
                      userInfo = maps.get(0);
                  }
               }
           }

        }
        catch (RemoteException e) {
            if (log.isDebugEnabled()){
                log.debug("Exception getting user info for user " + userName + " " + e.getMessage());
            }
        }
        return  userInfo;
    }

     /*
     * Helper method to get group info.
     */
    private  Map <String,Object> getGroupInfo(UserGroupSoap_PortType userGroupsService, String groupName) {

        // Same pattern as getUserInfo, reading Group elements. The result is null unless exactly
        // one group is returned.
        Map <String,Object> userInfo = null;
        try  {

           GetGroupInfoResponseGetGroupInfoResult info = userGroupsService.getGroupInfo(groupName);
           if (info != null) {
               MessageElement[] infos = info.get_any();
               if (infos != null) {
                  List<Map<String, Object>> maps = XmlTools.resultsToMapList("Group", infos);
                  if (Util.size(maps)== 1){
                      userInfo = maps.get(0);
                  }
               }
           }

        }
        catch (RemoteException e) {
            if (log.isDebugEnabled()){
                log.debug("Exception getting group info for group " + groupName + " " + e);
            }
        }
        return  userInfo;
    }

    /**
     * Collects the Name attribute of each Group element returned for the user. It returns null
     * when the response or its content is missing, or when the call throws RemoteException.
     */
    private List<String> getGroups (UserGroupSoap_PortType userGroupsService, String userName) {
        List<String> groups = null;
        try{
            GetGroupCollectionFromUserResponseGetGroupCollectionFromUserResult collection = userGroupsService.getGroupCollectionFromUser(userName);
            if (collection != null) {
                MessageElement[]msgs= collection.get_any();
                if (msgs != null) {
                    List<Map<String, Object>> maps = XmlTools.resultsToMapList("Group", msgs);
                    groups = XmlTools.getOneAttributeFromEachMap(maps,ATTR_GROUP_NAME);
                }
            }
        }
        catch (RemoteException e) {
            if (log.isDebugEnabled()){
                log.debug("Exception getting getGroupCollectionFromUser " + userName + " " + e);
            }
        }
        return groups;
    }

    /**
     * Collects the Name attribute of each Role element for the user. It returns null when no roles
     * come back, so an empty role set and a failed call look the same to the caller.
     */
    private List<String> getRoles (UserGroupSoap_PortType userGroupService, String userName) {
        List<String> roles = null;
        try{
            GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult roleCollection =  userGroupService.getRoleCollectionFromUser(userName);
            if (roleCollection != null) {
                MessageElement[]msgs = roleCollection.get_any();
                if (msgs != null) {
                    List<Map<String, Object>> rolesMap = XmlTools.resultsToMapList("Role", msgs);
                    if (Util.size(rolesMap) > 0) {
                        roles = XmlTools.getOneAttributeFromEachMap(rolesMap,ATTR_GROUP_NAME );
                    }
                }
                roleCollection = null;
            }
        }
        catch (RemoteException e) {
            if (log.isDebugEnabled()){
                log.debug("Exception getting role collection for user " + userName + " " + e);
            }
        }
        return roles;

    }
    /**
     * Turns a result node into a SharePointUser and, if a rule is named, gives the rule the
     * property map, the schema and IIQIsGroup set to the string "false".
     */
    private SharePointUser buildUserFromResponse(Node userNode, Schema schema, String ruleName) {
        SharePointUser user = new SharePointUser(userNode);
        if (user != null && ruleName != null) {
            try {
                Map<String, Object> map = user.getProperties();
                log.debug("Before: " + toXml(map));
                Map<String,Object> ruleCtx = new HashMap<String,Object>();
                ruleCtx.put("map",map);
                ruleCtx.put("schema",schema);
                ruleCtx.put("IIQIsGroup","false");
                Map<String, Object>resultMap = (Map<String, Object>)runRule(ruleName,ruleCtx);
                // A null or empty map from the rule leaves the original properties in place.
                if (!Util.isEmpty(resultMap)){
                    user.setProperties(resultMap);
                }

                log.debug("After: " + toXml(resultMap));


             }
            catch (GeneralException e) {
                // Rule failures abort the fetch or the iteration with a RuntimeException, whereas
                // the group iterator only logs them.
                throw new RuntimeException("Error calling sp customization rule. [" + ruleName + "] "+e);
            }

        }
        return user;
    }
    /**
     * Called by getObject and by the account iterator's next, after any customization rule, to add
     * data that the search result does not carry.
     */
    protected void fillInUserData(UserGroupSoap_PortType userGroupService, SharePointUser user, Schema schema, ObjectMerger merger) {
        if (user != null) {
            // AccountName is present when the search result had an ACCOUNTNAME property, which
            // mapAttribute renames.
            String userName = user.getString(ATTR_ACCOUNT_NAME);

            if (userName != null) {

                // Admin info is merged first, then groups are set, and the auth-app merge runs
                // last on the combined properties. Groups and roles are fetched only when the
                // schema declares SharePointGroups and SharePointRoles. The merge also runs when
                // AccountName is missing; findAndMerge then returns the properties unchanged.
                if (!this.getBooleanAttribute(CONFIG_DISABLE_ADMIN_LOOKUP)) {
                    Map<String, Object> userInfo = getUserInfo(userGroupService, userName);
                    user.mergeAdminInfo(userInfo);
                }
                if (schema.getAttributeDefinition(ATTR_GROUPS) != null) {
                    List<String> groupNames = getGroups(userGroupService, userName);

                    // A null list from getGroups is stored as the value, replacing anything the
                    // rule or the admin info put under SharePointGroups.
                    user.setGroups(groupNames);
                }
                if (schema.getAttributeDefinition(ATTR_ROLES) != null) {
                    user.setRoles(getRoles(userGroupService, userName));
                }
            }

            if (merger != null) {

                Map<String,Object> orig = user.getProperties();
                // Accounts are correlated by their AccountName through auth-app links (isGroup
                // false), and the returned map replaces the user's properties.
                Map<String, Object> merged = merger.findAndMerge(userName,orig,false);
                user.setProperties(merged);
            }

        }

    }


    /*
     * Iterates the user profiles returned by the search query service,
     * one page at a time.
     */
    protected class SharePointUserIterator extends AbstractObjectIterator<ResourceObject>
    {
        Map<String, Object> _options;
        SharePointQuery _query;
        /**
         * Index of the next node in _objectNodes, within the current page only. It is reset to 0
         * whenever a new page is fetched.
         */
        int _currentPosition;
        int _pageSize;
        /**
         * Nodes consumed on earlier pages. It is the basis for the next one-based StartAt and is
         * compared with TotalAvailable.
         */
        int _numberProcessed;
        QueryResult _result;
        Element _currentPage;
        /**
         * Child nodes of the current page's Results element. It stays null for non-account
         * schemas, and then hasNext returns false.
         */
        NodeList _objectNodes;
        QueryServiceSoap_PortType _queryService;
        UserGroupSoap_PortType _userGroupService;
        ObjectMerger _merger;
        String _customizationRuleName;

        public SharePointUserIterator(Schema schema,Filter filter, Map<String, Object> options) throws ConnectorException
        {
            super(schema);
            _options = options;
            _merger = null;
            _currentPage = null;
            _objectNodes = null;
            _result = null;
            _query = null;
            _objectNodes = null;
            _numberProcessed = 0;
            _currentPosition = 0;
            _pageSize = 100;
            _pageSize = getIntAttribute("pageSize");
            // A pageSize below 1, including an unset value read as 0, falls back to 100.
            if (_pageSize < 1) { _pageSize = 100;  } // set the pagesize to a default of 100.
            // The first query is sent from the constructor, so the first page is loaded before any
            // hasNext call.
            init();

        }


        /**
         * Only account schemas get the query and user/group services, and only they run the first
         * query. Any exception, including ObjectNotFoundException when the search reports
         * ERROR_NO_RESULTS_FOUND, is rethrown as a RuntimeException carrying its message.
         */
        private void init() throws ConnectorException{
           try {
                if (!getBooleanAttribute(CONFIG_DISABLE_MERGE)){
                    _merger = new ObjectMerger(getSchema());
                }
                SharePointWebServicesFactory factory = new SharePointWebServicesFactory(SharePointConnector.this.getAttributes());
                factory.setConnectorServices(getConnectorServices());

                if (_schema.getObjectType().equals(Connector.TYPE_ACCOUNT)) {
                    _queryService = factory.getQueryService();
                    _userGroupService = factory.getUserGroupService();
                    _customizationRuleName = (String)getSchemaConfig(_schema, CONFIG_CUSTOMIZATION_RULE);

                    // querySql is spliced raw into the XML packet, so a configured value has to be
                    // XML-escaped in the same way as the default.
                    String sql = getStringAttribute(CONFIG_QUERY_SQL);
                       if (sql == null){
                           sql = CONFIG_DEFAULT_ITERATE_SQL;
                       }

                    _query = new SharePointQuery(sql);

                    String queryXml = _query.toXml();
                    if (log.isDebugEnabled()) {
                        log.debug("About to query with this xml [" + queryXml +"]");
                    }

                    String resultXml = _queryService.query(queryXml);
                    if (resultXml == null) {
                        throw new RuntimeException("Soap request resulted in a null return response!");
                    }
                    _result = buildResult(resultXml);
                }

            } catch (Exception e) {
                throw new RuntimeException("Error retured from SharePoint : " + e);
            }

        }

        /**
         * Parses one response page and, as a side effect, points _currentPage and _objectNodes at
         * its Results children, which replaces the previous page.
         */
        private QueryResult buildResult(String xml) throws ConnectorException {
           Element resultElement = XmlUtil.parseOld(xml,null, false);
            if (resultElement == null) {
                throw new RuntimeException("Unable to parse result element!");
            }
            if (log.isDebugEnabled()) {
                log.debug("ReturnedXML " + xml);
                log.debug(resultElement.toString());
            }
            QueryResult result= new QueryResult(resultElement);
            if (result != null) {
                _currentPage = result.getResultsElement();
                _objectNodes = _currentPage.getChildNodes();
            }
            return result;
        }

        /**
         * StartAt is one-based. For example, after 100 processed nodes the next request starts at
         * 101, and _currentPosition returns to 0 to index the new page.
         */
        private void resetQuery() {
           _query.setStartAt(_numberProcessed + 1);
           _currentPosition = 0; // reset our current position back to 0
        }

        /**
         * Counts the exhausted page into _numberProcessed and fetches the next page only while
         * TotalAvailable is larger. With 250 available and pages of 100, the totals go 100 and
         * then 200, each fetching another page; after the third page of 50 they reach 250, no
         * request is sent, and the old nodes remain, so hasNext returns false.
         */
        private void checkForMorePages() {
          int total = _result.getTotal();
          _numberProcessed += _currentPosition;
          if (total > _numberProcessed){
              resetQuery();

              try {
                  String xml = _queryService.query(_query.toXml());
                  if (xml == null) {
                          throw new RuntimeException("Query Service's query method returned a null response.");
                  }
                  _result = buildResult(xml);
              }
              catch (RemoteException e) {
                  throw new RuntimeException("Error while searching sharepoint. " + e);

              }
              catch (ConnectorException  ce) {
                  throw new RuntimeException("Error while building result from web service call." + ce);

              }
          }
        }

        /**
         * A page boundary is crossed only here, when _currentPosition has reached the end of the
         * current page. Afterwards the refreshed or unchanged page decides the result.
         */
        public boolean hasNext() {
            boolean hasNext = false;
            if (_objectNodes != null) {
                 if (_objectNodes.getLength() <= _currentPosition) {
                     checkForMorePages();
                 }
                 if (_objectNodes.getLength() > _currentPosition) {
                     hasNext = true;
                 }
            }
            return hasNext;
        }

        /**
         * Takes the node at _currentPosition and advances the position. next never fetches pages
         * itself, so callers must call hasNext before each next.
         */
        public ResourceObject next() {
            ResourceObject obj = null;

            // NodeList.item returns null for an index past the end, which leads to
            // NoSuchElementException below.
            Node nextNode = _objectNodes.item(_currentPosition++);
            if (nextNode != null) {
                SharePointUser user = new SharePointUser(nextNode);
                user = buildUserFromResponse(nextNode,_schema,_customizationRuleName);
                // Each account costs up to three more user/group service calls (user info, groups,
                // roles), depending on configuration and schema.
                fillInUserData(_userGroupService, user, _schema, _merger);
                obj = user.toResourceObject(_schema);
            }
            if (obj == null) {
               throw new NoSuchElementException("No more matching elements");
            }
            return obj;
        }


        /**
         * Only drops the service references. No network session is ended here.
         */
        public void close() {
            _userGroupService = null;
            _queryService = null;

        }

    } // End of Iterator Class

    /**
     * Reads all groups eagerly at construction and then hands them out one map at a time. Domain
     * groups are correlated with the auth app when a merger exists.
     */
    public class SharePointGroupIterator extends AbstractObjectIterator<ResourceObject> {

        Map<String, Object> _options = null;
        Filter _filter = null;
        ObjectMerger _merger;
        Iterator<Map<String,Object>> _mapIterator;
        UserGroupSoap_PortType _userGroupService;
        String _identityAttributeName;
        String _customizationRuleName;

        public SharePointGroupIterator(Schema schema,Filter filter, Map<String, Object> options) throws ConnectorException {
            super(schema);
            _filter = filter;
            _options = options;
            _mapIterator = null;
            init();
        }
        /**
         * Two service calls load the whole group list. Site users are filtered to entries whose
         * IsDomainGroup is True, and the site's SharePoint groups are appended after them, so
         * domain groups come first.
         */
        public void init() {
            _identityAttributeName = _schema.getIdentityAttribute();
            try   {
                if (!getBooleanAttribute(CONFIG_DISABLE_MERGE)){
                    _merger = new ObjectMerger(getSchema());
                }
                SharePointWebServicesFactory factory = new SharePointWebServicesFactory(SharePointConnector.this.getAttributes());
                factory.setConnectorServices(getConnectorServices());
                // The user/group service is only created for group schemas, which is the only case
                // in which iterateObjects builds this iterator.
                if (isGroup(_schema)) {
                    _userGroupService = factory.getUserGroupService();
                    _customizationRuleName = (String)getSchemaConfig(_schema, CONFIG_CUSTOMIZATION_RULE);
                }

                GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult userAndGroups =
                        _userGroupService.getUserCollectionFromSite();
                List<Map<String, Object>> domainGroups =
                       XmlTools.resultsToMapList("User",userAndGroups.get_any(),"IsDomainGroup","True");

                GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult spGroups= _userGroupService.getGroupCollectionFromSite();
                List<Map<String, Object>> sharePointGroups = XmlTools.resultsToMapList("Group",spGroups.get_any());
                if (sharePointGroups != null){
                    if (domainGroups == null) {
                        domainGroups = new ArrayList<Map<String,Object>>();
                    }
                    domainGroups.addAll(sharePointGroups);
                }

                // With no groups, _mapIterator stays null and hasNext returns false at once.
                if (Util.size(domainGroups) > 0) {
                    _mapIterator = domainGroups.iterator();
                }
            }
            catch (Exception e) {
                // Any failure while loading, including a remote error, is rethrown as a
                // RuntimeException carrying only its message.
                throw new RuntimeException("Error retured from sharepoint : " + e);
            }
        }

         public boolean hasNext() {
            boolean hasNext = false;
            if (_mapIterator != null) {
                hasNext = _mapIterator.hasNext();
            }
            return hasNext;
        }

        /**
         * Runs the customization rule with IIQIsGroup set to the string "true". A non-empty
         * returned map replaces the group's map.
         */
        public ResourceObject next() {
            ResourceObject obj = null;
            Map<String, Object> map = null;
            if (_mapIterator != null) {
                map = _mapIterator.next();
                if (map != null) {

                    try {
                        if (_customizationRuleName != null) {
                            Map<String, Object> ruleCtx = new HashMap<String,Object>();
                            ruleCtx.put("map",map);
                            ruleCtx.put("schema",_schema);
                            ruleCtx.put("IIQIsGroup","true");
                            Map<String,Object> returnedMap = (Map<String,Object>)runRule(_customizationRuleName,ruleCtx);
                            if (!Util.isEmpty(returnedMap)){
                                map = returnedMap;
                            }
                        }
                    }
                    catch (GeneralException e) {
                        // A rule failure is logged and the unmodified map is still turned into an
                        // object.
                        log.error("Error calling sp group customization rule. [" + _customizationRuleName + "] "+e);
                    }

                    // Correlation with the auth app is attempted only for domain groups, which are
                    // identified by the IsDomainGroup value, using the schema's identity attribute
                    // as the identifier.
                    if (Util.otob(map.get("IsDomainGroup"))) {
                        String id = Util.getString(map,_identityAttributeName);
                        if (_merger != null) {
                            _merger.findAndMerge(id, map, true);
                        }
                    }
                    obj = buildResourceObjectFromMap(_schema, map);
                }
            }
            return obj;
        }


        public void close() {
            _userGroupService = null;
            _mapIterator = null;
        }

    } // End of Group Iterator Class

    // Holds the properties of one SharePoint user.
    public class SharePointUser {

         /**
          * Keyed by mapAttribute names. Values parsed from XML are strings, and SharePointGroups
          * and SharePointRoles hold lists.
          */
         Map<String,Object> _properties = new HashMap<String,Object>();

         /**
          * Expects a node with a Properties child whose children each have Name, Type and Value
          * children. A node without Properties gives an empty map.
          */
         public SharePointUser(Node e) {

             Element properties = XmlUtil.getChildElement(e,"Properties");
             NodeList nodes = null;

             if (properties != null) {
                 nodes = properties.getChildNodes();
             }

             if (nodes != null) {
                 for (int i = 0; i < nodes.getLength(); i++) {
                      Node node = nodes.item(i);
                      Element property = (Element) node;
                      String name = XmlUtil.getContent(XmlUtil.getChildElement(property, "Name"));
                      String type = XmlUtil.getContent(XmlUtil.getChildElement(property, "Type"));
                      String value = XmlUtil.getContent(XmlUtil.getChildElement(property, "Value"));
                      if (name != null) {
                          // Properties with the same mapped name overwrite each other, and the
                          // last one in document order is kept.
                          name = mapAttribute(name);
                          _properties.put(name, value);
                      }
                 }
             }
        }

        /**
         * Renames the upper-case search property names to schema attribute names, for example
         * ACCOUNTNAME to AccountName, and renames Sid to objectSid. Names not listed, including
         * differently cased ones, pass through unchanged.
         */
        private String mapAttribute(String nativeName) {
            String mapped = nativeName;

            if (nativeName != null) {
                if (nativeName.equals("ACCOUNTNAME")) {
                    return ATTR_ACCOUNT_NAME;
                }
                if (nativeName.equals("FIRSTNAME")) {
                    return "FirstName";
                }
                if (nativeName.equals("LASTNAME")) {
                    return "LastName";
                }
                if (nativeName.equals("OBJECTID")) {
                    return "ObjectID";
                }
                if (nativeName.equals("PATH")) {
                    return "Path";
                }
                if (nativeName.equals("PREFERREDNAME")) {
                    return ATTR_PREFERRED_NAME;
                }
                if (nativeName.equals("USERNAME")) {
                    return "UserName";
                }
                if (nativeName.equals("USERPROFILE_GUID")) {
                    return "UserProfileGUID";
                }
                if (nativeName.equals("CONTENTCLASS")) {
                    return "ContentClass";
                }
                if (nativeName.equals("CONTENTSOURCE")) {
                    return "ContentSource";
                }
                if (nativeName.equals("DISPLAYTITLE")) {
                    return "DisplayTitle";
                }
                if (nativeName.equals("Sid")) {
                    return "objectSid";
                }
            }
            return mapped;
        }
        public String getString(String name) {
            return Util.getString(_properties,name);
        }


        public void mergeAdminInfo(Map<String, Object> info) {
            // The properties map is replaced by the merge result, so any reference obtained
            // earlier from getProperties no longer reflects the user.
            _properties = defaultMergeMaps(_properties,info,null);
        }

        public ResourceObject toResourceObject(Schema schema) {
            return buildResourceObjectFromMap(schema,_properties);
        }

        public List<String> getGroups() {
            return (List<String>) Util.asList(_properties.get(ATTR_GROUPS));
        }

        public void setGroups( List<String> groups) {
            _properties.put(ATTR_GROUPS,groups);
        }
        public void setRoles(List<String> roles ){
            _properties.put(ATTR_ROLES,roles);
        }
        public List<String> getRoles(){
            return (List<String>) Util.asList(_properties.get(ATTR_ROLES));
        }

        public Object get( String key) {
            return _properties.get(key);
        }

        /**
         * Returns the live map, so a customization rule or the merger can change the user through
         * it.
         */
        public Map<String, Object> getProperties() {
            return _properties;
        }
        public void setProperties( Map<String, Object> props) {
            _properties = props;
        }
    }

    /**
     * Parses one search response. Status decides success, and Range gives StartAt, Count,
     * TotalAvailable and the Results element.
     */
    public class QueryResult {

        int _totalCount = 0;
        /**
         * TotalAvailable is the value the account iterator compares with its processed count to
         * decide on further pages.
         */
        int _totalAvailable = 0;
        int _startAt = 0;
        String _resultString = null;
        boolean _success= true;
        Element _results = null;


        /**
         * A missing Response or Range element is a RuntimeException. A missing Status element is
         * tolerated and counts as success.
         */
        public QueryResult(Element e)  throws ConnectorException  {

            Element response = XmlUtil.getChildElement(e,"Response");
            if (response == null) {
                throw new RuntimeException("Missing element Response" + e.toString());
            }
            Element result = XmlUtil.getChildElement(response,"Status");
            if (result != null) {
                _resultString = XmlUtil.getContent(result);
                if (_resultString != null) {
                    // Any status other than SUCCESS throws here, so an object whose _success is
                    // false is never returned to a caller.
                    if ("SUCCESS".compareTo(_resultString) != 0){
                        _success = false;
                        if ("ERROR_NO_RESULTS_FOUND".compareTo(_resultString) == 0) {
                            throw new ObjectNotFoundException("Failure executing query. " + _resultString);
                        }
                        throw new ConnectorException("Failure executing query. " + _resultString);
                    }
                }
            }

            Element range = XmlUtil.getChildElement(response,"Range");
            if (range == null) {
                throw new RuntimeException("Missing Range element" + e.toString());
            }

            // start at
            Element startAt = XmlUtil.getChildElement(range, "StartAt");
            String startStr = XmlUtil.getContent(startAt);
            if (startStr != null) {
                // Missing StartAt, Count or TotalAvailable elements leave their fields at 0.
                _startAt = Util.atoi(startStr);
            }

            //count
            Element count = XmlUtil.getChildElement(range, "Count");
            String countStr = XmlUtil.getContent(count);
            if (countStr != null){
                _totalCount = Util.atoi(countStr);
            }

            //total available
            Element total = XmlUtil.getChildElement(range, "TotalAvailable");
            String totalStr = XmlUtil.getContent(total);
            if (totalStr != null){
                _totalAvailable = Util.atoi(totalStr);
            }

            // results
            _results = XmlUtil.getChildElement(range, "Results");
        }

        public int getTotal() {
            return _totalAvailable;
        }

        public int getPageTotal() {
            return _totalCount;
        }
        public int getStartsAt() {
            return _startAt;
        }
        public boolean isSuccess() {
            return _success;
        }
        public String getResultString(){
             return _resultString;
        }
        public Element getResultsElement() {
            return _results;
        }
    } // end of query result class.


    // Wraps the query and paging info.
    public class SharePointQuery {

        private String _sql;
        private int _pageSize;
        private int _startAt;

        /**
         * Starts at the first result, with a page size of 100 unless the pageSize attribute is
         * positive.
         */
        public SharePointQuery(String sql) {
            _sql = sql;
            _pageSize = 100;

            int configuredPageSize = getIntAttribute("pageSize");
            if (configuredPageSize > 0) {
                 _pageSize = configuredPageSize;
            }
            _startAt = 1;
        }

        /**
         * Set by the account iterator before it asks for the next page with toXml.
         */
        public void setStartAt(int startAt) {
            _startAt = startAt;
        }

        /**
         * StartAt and Count are read when the packet is built, so the same query object produces
         * the next page's packet after setStartAt.
         */
        public String toXml() {

            // _sql goes into the packet without escaping, so any configured query text must
            // already be XML-escaped. This is why the default queries write their quotes as &quot;
            // and why getFetchSql escapes the identity.
            String queryPacket =
                "<QueryPacket xmlns=\"urn:Microsoft.Search.Query\" Revision=\"1000\">\n" +
                "  <Query>\n" +
                "    <Range>\n" +
                "      <StartAt>" + _startAt + "</StartAt>\n" +
                "      <Count>" + _pageSize + "</Count>\n" +
                "    </Range>\n" +
                "    <Context>\n" +
                "      <QueryText language=\"en-US\" type=\"MSSQLFT\">" + _sql +
                "      </QueryText>\n" +
                "    </Context>\n" +
                "  </Query>\n" +
                "  <IgnoreAllNoiseQuery>True</IgnoreAllNoiseQuery>\n" +
                "  <IncludeSpecialTermResults>True</IncludeSpecialTermResults>\n" +
                "</QueryPacket>\n";
            return queryPacket;
        }

    } // end of query class

    /**
     * Merges information from the authentication application (for example
     * Active Directory) into sharepoint objects.
     *
     */
    public class ObjectMerger {

        BranoBexContext _context;
        Application _authApp;
        Correlator _correlator;
        String _correlationAttribute;
        String _domain;
        /**
         * The merger is built per schema, because the correlation and group attribute names come
         * from that schema's config.
         */
        Schema _schema;
        String _groupAttributeName;
        String _assimilatedGroupAttributeName;
        String _assimilatedNativeIdentifier;
        boolean _isADAuthApp = false;

        /**
         * Loading configuration in the constructor means a missing authApp or correlation
         * attribute fails at creation, which callers rethrow as RuntimeException.
         */
        public ObjectMerger(Schema schema) throws GeneralException {
            _schema = schema;
            init();
        }

        private void init() throws GeneralException {
            _context = BranoBexFactory.getCurrentContext();
            _correlator = new Correlator(_context);

            //assimilated group attribute is the name of the attribute to capture the auth app officially assigned groups
            //in this case _groupAttributeName contains the group info
            _assimilatedGroupAttributeName = ATTR_AUTH_GROUPS;
            _assimilatedNativeIdentifier = ATTR_AUTH_NATIVE_IDENTITY;

            // The required authApp attribute names the authentication application, which is loaded
            // from the current context.
            String app = getRequiredStringAttribute("authApp");
            if (app != null) {
               _authApp = (Application)_context.getObject(Application.class,app);
            }

            _correlationAttribute = (String)getSchemaConfig(_schema, CONFIG_AUTH_CORRELATION_ATTR);
            _groupAttributeName = (String)getSchemaConfig(_schema, CONFIG_AUTH_GROUP_ATTRIBUTE);

            // The older AD mode applies only when no group attribute is configured and this
            // SharePoint application looks like an older one. It fixes correlation to
            // sAMAccountName and the target names to AD-Groups and AD-DN.
            if (_groupAttributeName== null &&  isOlderApp(getApplication())) {
                _isADAuthApp = true;
                _correlationAttribute = ATTR_AD_SAMACCOUNTNAME;
                _groupAttributeName = AD_ACCOUNT_MEMBER_OF;
                _assimilatedGroupAttributeName = ATTR_AD_GROUPS;
                _assimilatedNativeIdentifier = ATTR_AD_DN;
                // Group schemas read AD membership from member instead of memberOf.
                if (!isAccount(_schema)) {
                    _groupAttributeName = AD_GROUP_MEMBER;
                }
                _domain = getStringAttribute(CONFIG_AD_DOMAIN);
            }

            // Outside the older AD mode, a schema without authAppCorrelationAttribute cannot be
            // merged and construction fails.
            if (_correlationAttribute == null) {
                throw new GeneralException("You must specify the name of the attribute to use when correlating.");
            }
        }

        // Determine if we are dealing with the new 'generic' properties or we are reverting back to an old ad properties
        private boolean isOlderApp(Application app) {
            // True when existingSharePoint is set or the given application's account schema
            // defines AD-Groups.
            AttributeDefinition adGroups = null;
            boolean older = getBooleanAttribute("existingSharePoint");
            Schema acct = (app != null) ? (app.getAccountSchema()) : (null);
            if (acct != null) {
                adGroups = acct.getAttributeDefinition(ATTR_AD_GROUPS);
            }

            if (adGroups == null && older == false)
                return false;

            return true;
        }

        /**
         * Finds the auth-app counterpart of a SharePoint object and merges its attributes into the
         * map. Accounts are matched through links, groups through account groups, and both use
         * _correlationAttribute. Without a match, the original map is returned.
         */
        public Map <String,Object> findAndMerge(String identifier,Map<String,Object> orig,boolean isGroup) {
            Map <String,Object>merged = orig;
            String correlationAttr = identifier;
            try {
                String override = getStringAttribute(CONFIG_SHAREPOINT_CORRELATION_ATTRIBUTE);
                // The override is used only when the attribute is configured and the object has a
                // non-empty value for it. Otherwise the identifier itself is searched for.
                if (Util.getString(override) != null) {
                    String overrideVal = Util.getString(orig,override);
                    if (Util.getString(overrideVal) != null) {
                        correlationAttr = overrideVal;
                    }
                }
                log.debug("Correlation attribute [" + correlationAttr + "]");

                // A null identifier skips correlation even when the override found a value.
                if (identifier == null) {
                    return orig;
                }
                // The older AD mode takes only the part after the last backslash of the
                // identifier, for example CORP\jsmith gives jsmith. This replaces any override
                // value.
                if (_isADAuthApp) {
                    int samAccountNameStart = identifier.lastIndexOf('\\');
                    if (samAccountNameStart != -1) {
                        correlationAttr = identifier.substring(samAccountNameStart + 1);
                    }
                }

                Map<String, Object> sourceAttrs = null;
                String authAppNativeIdentifier = null;

                if (!isGroup) {
                    Link authLink = _correlator.findLinkByAttribute(_authApp, null, _correlationAttribute, correlationAttr);

                    if (log.isDebugEnabled()) {
                        log.debug("Correlating account [" + correlationAttr + "] to an existing link on attribute [" + _correlationAttribute + "]");
                    }

                    if (authLink != null) {
                        sourceAttrs = authLink.getAttributes();
                        authAppNativeIdentifier = authLink.getNativeIdentity();

                        if (log.isDebugEnabled()) {
                            log.debug("Correlated account [" + correlationAttr + "] to an existing link. dn:" + authAppNativeIdentifier + " attrs: " + sourceAttrs);
                        }
                    }
                    else {
                        if (log.isDebugEnabled()) {
                            log.debug("DID NOT Correlate account [" + correlationAttr + "] to an existing link!");
                        }
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Correlating group [" + correlationAttr + "] to an existing account group.");
                    }

                    ManagedAttribute group = _correlator.findAccountGroupByAttribute(_authApp, _correlationAttribute, correlationAttr);
                    if (group != null) {
                        sourceAttrs = group.getAttributes();
                        authAppNativeIdentifier = group.getNativeIdentity();

                        if (log.isDebugEnabled()) {
                            log.debug("Correlated group [" + correlationAttr + "] to an existing account group. ni:" + authAppNativeIdentifier + " sourceAttrs: " + sourceAttrs) ;
                        }
                    }
                    else {
                        if (log.isDebugEnabled()) {
                            log.debug("DID NOT Correlate group [" + correlationAttr + "] to an existing account group !");                      }
                    }
                }

                if (sourceAttrs != null) {

                    // The group attribute is removed before merging, so group values reach the
                    // result only under the assimilated group name, and only when there is at
                    // least one.
                    Map<String, Object> attrs = new Attributes(sourceAttrs);
                    List<String> groups = Util.asList(attrs.get(_groupAttributeName));
                    attrs.remove(_groupAttributeName);
                    // defaultMergeMaps combines the SharePoint map with the auth-app attributes,
                    // and its result becomes the returned map.
                    merged = defaultMergeMaps(orig, attrs, null);
                    if (Util.size(groups)> 0) {
                        merged.put(_assimilatedGroupAttributeName,groups);
                    }
                    if (_assimilatedNativeIdentifier != null) {
                        merged.put(_assimilatedNativeIdentifier,authAppNativeIdentifier);
                    }
                    // The older AD mode also records the native identity as AD-DN and, when
                    // present, the objectSid value as AD-SID.
                    if (_isADAuthApp) {
                        merged.put(SharePointConnector.ATTR_AD_DN, authAppNativeIdentifier);
                        String sid = (String)attrs.get("objectSid");
                        if (Util.getString(sid) != null) {
                            merged.put("AD-SID", sid);
                        }

                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Merged RO : " + merged);
                    }
                }
            } catch (GeneralException e) {
                // The error is logged with the object type and correlation value, so failed
                // correlations can be traced to a single object.
                if (log.isErrorEnabled()) {
                    log.error("Exception while trying to find and merge SharePoint, isGroup=" + isGroup + ".[" + identifier + "] and Authstore " + _schema.getObjectType() + "[" + correlationAttr + "]." + e.getMessage(), e);
                }
                // Only log the error and return the map merged so far.
            }
            return merged;
        }

    } // end of object merger class

} // end of Sharepointconnector class
