package branobex.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * This connector deals with the Top Secret (TSS) schema. It handles certain
 * specifics like password set and reset functionality, pass phrases, and the
 * managing of resources such as dataset permissions, facilities, admin
 * facilities and admin resources.
 */

public class TSSLDAPConnector extends LDAPConnector {

    // Properties for which value needs to be specified
    private static final String DATASET_ACCESS_ATTR = "dataSetAccessAttr";
    /**
     * This is both the attribute read for the dataset name and the RDN of newly created dataset
     * entries.
     */
    private static final String DATASET_RES_NAME = "tssresname";

    // Top Secrets desired custom attributes
    private static final String ATTR_DATASETS = "Datasets";
    private static final String ATTR_ADMINFACILITY = "AdminFacility";
    private static final String ATTR_ADMINRESOURCE = "AdminResource";
    private static final String ATTR_FACILITIES = "Facilities";
    private static final String ATTR_TSSPASSWORD = "userPassword";
    private static final String ATTR_TSSPASSPHRASE = "PassPhrase";
    private static final String ATTR_EXPIRE_NOW = "ExpireNow";
    private static final String ATTR_TSS_PROFLIST = "tssproflist";
    private static final String ATTR_TSS_ACIDGRP = "tssacidgrp";
    private static final String ATTR_TSS_ADMINGRP = "tssadmingrp";
    private static final String TSS_ACIDS = "acids";
    private static final String TSS_GROUPS = "groups";
    private static final String TSS_PROFILES = "profiles";
    private static final String ATTR_TSS_ACID = "tssacid";
    private static final String ATTR_TSS_GROUP = "tssgroup";
    private static final String ATTR_TSS_PROFILE = "tssprofile";
    private static final String ATTR_TSS_FACILITIES = "tssfacility";
    private static final String ATTR_TSS_ADMINRESOURCE = "tssAdminResource";
    private static final String ATTR_TSS_ADMINFACILITY = "tssAdminFacility";
    private static final String ATTR_EXPIRE_PASSPHRASE_NOW = "ExpirePassPhraseNow";
    /**
     * These are the values written to the ExpireNow and ExpirePassPhraseNow flags.
     */
    private static final String ATTR_VALUE_Y = "Y";
    private static final String ATTR_VALUE_N = "N";
    /**
     * Schema object type used for entitlement definitions that name none.
     */
    private static final String ATTR_ENTITLEMENT_SCHEMAOBJECT_TYE = "string";
    /**
     * Used for the Datasets read: every DATASET entry with a resource name below the account.
     */
    private static final String DEFAULT_DATASETS_FILTER = "(&(tssresclass=DATASET)(tssresname=*))";
    private static final String REVOKED_ATTRS = "revokedAttrs";
    /**
     * Both codes are matched as substrings of exception messages.
     */
    private static final String TSS_NO_ACID_ERROR_CODE = "TSS0314E";
    private static final String TSS_PROFILE_NOT_FOUND = "TSS0346E";
    private static final String PROF_LIST = "ProfList";
    private static final String PERM_NONE = "NONE";
    /** the logger for this connector **/
    private static Log log  = LogFactory.getLog(TSSLDAPConnector.class);

    /**
     *Creates a TSSLDAPConnector for the specified application
     *
     * @param application Application the connector is programmed to interact with
     */
    public TSSLDAPConnector(Application application) {
        super(application);
    }


    /**
     * The iterator for reading Top Secrets directory.
     */
    protected class TSSLDAPIterator extends LDAPIterator {
        /**
         * Create new instance of LDAPIterator.
         *
         * @param schema the connector schema object.
         * @param context the ldap connection context.
         * @param filter object filter if any.
         * @param options connector options
         */
        public TSSLDAPIterator(Schema schema, LdapContext context, Filter filter, Map<String, Object> options) {
          super(schema, context, filter, options);
        }

        public void init(String partitionCtx) throws ConnectorException {
          super.init(partitionCtx);
          if (_iterators != null) {
            if (log.isDebugEnabled()) {
              log.debug(_requestID +" Modifying containerIterators");
            }
            ContainerIterator currentIterator = null;
            Stack<ContainerIterator> newIterators = new Stack<ContainerIterator>();

            // Get the iterators
            while (!_iterators.empty()) {
              currentIterator = _iterators.pop();

              // Append with respect to object type
              String nativeObjectType = _schema.getNativeObjectType();

              // In case of Top Secrets, the objects are created at different base paths.
              // We are handling the aggregation depending on the objecttype(account/group/profile)
              String prefix = "";
              // Only a base DN that is non-empty and does not already start with "tssadmingrp"
              // gets a prefix, so an already qualified base DN is used as configured. For native
              // type tssacid, base "o=corp" becomes "tssadmingrp=acids,o=corp". Types tssgroup and
              // tssprofile map to "groups" and "profiles".
              if( Util.isNotNullOrEmpty(currentIterator._baseDn) &&
                      !currentIterator._baseDn.startsWith(ATTR_TSS_ADMINGRP)) {
                if (ATTR_TSS_ACID.equalsIgnoreCase(nativeObjectType)) {
                  prefix = ATTR_TSS_ADMINGRP + "=" + TSS_ACIDS;
                } else if (ATTR_TSS_GROUP.equalsIgnoreCase(nativeObjectType)) {
                  prefix = ATTR_TSS_ADMINGRP + "=" + TSS_GROUPS;
                } else if (ATTR_TSS_PROFILE.equalsIgnoreCase(nativeObjectType)) {
                  prefix = ATTR_TSS_ADMINGRP + "=" + TSS_PROFILES;
                }

                // Appending prefix to base context
                currentIterator._baseDn = prefix +"," + currentIterator._baseDn;
              }

              String defaultSearchString = "objectClass=" + nativeObjectType;
              String existingFilter = currentIterator._searchString;
              String objectType = _schema.getObjectType();

              // When searchDNs are configured, or the type is account, the object-class term is
              // ANDed onto the existing filter. This is skipped if the filter already contains it,
              // compared case-insensitively. Type tssacid with filter "tssacid=A*" becomes
              // "(&(objectClass=tssacid)(tssacid=A*))".
              if ("account".equalsIgnoreCase(objectType)
                  || isSearchScopeDefined(objectType)) {
                if (!existingFilter.toLowerCase().contains(defaultSearchString.toLowerCase())) {
                  // If not specified in the filter and specify it
                  if (!existingFilter.startsWith("(") && !existingFilter.endsWith(")")) {
                    existingFilter = "(" + existingFilter + ")";
                  }
                  currentIterator._searchString = "(&(" + defaultSearchString + ")" + existingFilter + ")";
                }
              }
              else {
                // No searchDNs config is defined for this object type
                // Regardless of the existing filter need to set this filter
                currentIterator._searchString = "(" + defaultSearchString + ")";
              }

              if (log.isDebugEnabled()) {
                log.debug(_requestID +" iterateSearchFilter for : "+currentIterator._baseDn+" is " + currentIterator._searchString);
              }
              // Popping from one stack and pushing onto the other reverses the container order.
              // The rebuilt stack then replaces the original.
              newIterators.push(currentIterator);
            }
            _iterators = newIterators;
          }
        }

        @Override
        protected ContainerIterator getIterator() {
          // A container whose search fails with TSS0314E is skipped: the current iterator is
          // cleared and the parent is asked for the next container. Any other exception is
          // rethrown and ends the iteration. The loop ends once the parent returns without
          // throwing.
          boolean goAgain;
          do {
            try {
              super.getIterator();
              goAgain = false;
            } catch (Exception e) {
              if (e.getMessage().contains(TSS_NO_ACID_ERROR_CODE)) {
                // No need to handle as there are no permissions to containers
                // retry the next container
                _currentIterator = null;
                goAgain = true;
              } else {
                throw e;
              }
            }
          } while (goAgain);
          return _currentIterator;
        }
    }

    /**
     * This method is to get the default attribute values related to the
     * Top Secrets connector. The admin can provide the configuration if different.
     * @return List List of default attributes for the Top Secrets Connector
     */
    public List<AttributeDefinition> getDefaultAttributes() {
      List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
      config.add(new AttributeDefinition("useSSL", "boolean", "Use SSL during connections", false, "false"));
      config.add(new AttributeDefinition("user", "string", "Connection User", false, "cn=Admin"));
      config.add(new AttributeDefinition("password", "secret", "Connection User's Password"));
      config.add(new AttributeDefinition("port", "string", "Port to connect", true, "389"));
      config.add(new AttributeDefinition("host", "string", "Hostname of LDAP server", true, "host.example.com"));
      return config;
    }

    /**
     * Create a ResourceObject for the current row in the iterator.
     *
     * In order to support Top Secrets revoke flags handling, read the revoked
     * attributes, as needed, and create the object accordingly. The revokedAttrs
     * config attribute holds the names of the attributes holding revoke details.
     *
     * Also gets the list of 'Datasets', 'AdminFacility', 'AdminResource' and
     * 'Facilities' attributes.
     *
     * @param context the ldap connection context
     * @param attrs the attributes of the ldap object.
     * @param schema the connector schema object.
     * @param identity the object identity
     * @return ResourceObject.
     */
    @Override
    protected ResourceObject buildObject(LdapContext context, Attributes attrs, Schema schema, String identity)
      throws ConnectorException  {

      if (log.isDebugEnabled()) {
        log.debug(_requestID +" Within buildObject()");
      }

      ResourceObject object = null;
      // Call to super class buildObject()
      object = super.buildObject(context, attrs, schema, identity);

      // Revoke state and the four extra attributes are read for accounts only. Groups and profiles
      // come back exactly as the parent built them.
      if (object != null && schema.getObjectType().equalsIgnoreCase("account")) {
        // Get the user oriented info here
        List<String> revokedAttr = (List<String>) getAttribute(REVOKED_ATTRS);
        String revokeVal = getStringAttribute("revokeVal");

        if (!Util.isEmpty(revokedAttr)) {
          if (revokeVal != null)  {
            if (log.isDebugEnabled()) {
              log.debug(_requestID +" Inserting revoked user value");
            }

            // IIQDisabled becomes true at the first revoke attribute holding revokeVal, and the
            // loop stops there. Each non-matching attribute writes false, so the final value is
            // false when none match. With no revokeVal configured, the flag is not set at all.
            for ( String revokeattr : revokedAttr) {
              try{
                if (containsVal(attrs, revokeattr, revokeVal )) {

                  // IIQDisabled flag is a standard attr in IdentityIQ
                  // to identity whether a user should be disabled or not
                  object.setAttribute("IIQDisabled", true);
                  break;
                }
                object.setAttribute("IIQDisabled", false);
              } catch(NamingException e) {
                throw new ConnectorException(e.getMessage(), null, e);
              }
            }
          } else {
            if (log.isWarnEnabled()) {
              log.warn(_requestID +" Revoke/Restore value not found in object attributes");
            }
          }
        } else {
          if (log.isDebugEnabled()) {
            log.debug(_requestID +" Cannot find revoke information of user as revoke attribute has not been specified.");
          }
        }

        // Datasets
        if ((schema.getAttributeDefinition(ATTR_DATASETS)) != null) {
          if (log.isDebugEnabled()) {
            log.debug(_requestID +" fetching DATASET permissions for "+identity);
          }

          List<String> dataSetPermissions = getDATASETPermissions(context, identity,DEFAULT_DATASETS_FILTER );

          if (!(Util.isEmpty(dataSetPermissions))) {
            object.setAttribute(ATTR_DATASETS,dataSetPermissions);
          }
        }

        // AdminFacilities
        if ((schema.getAttributeDefinition(ATTR_ADMINFACILITY)) != null) {
          if (log.isDebugEnabled()) {
            log.debug(_requestID +" fetching AdminFacilities for "+identity);
          }

          List<String> adminFacilities = getReoucesPermissions(context, identity,
                  "(tssAdminFacility=*)", "tssAdminFacility");

          if (!(Util.isEmpty(adminFacilities))) {
            object.setAttribute(ATTR_ADMINFACILITY,adminFacilities);
          }
        }

        // AdminResources
        if ((schema.getAttributeDefinition(ATTR_ADMINRESOURCE)) != null) {
          if (log.isDebugEnabled()) {
            log.debug(_requestID +" fetching AdminResources for "+identity);
          }

          List<String> adminResources = getReoucesPermissions(context, identity,
                  "(tssAdminResource=*)", "tssAdminResource");

          if (!(Util.isEmpty(adminResources))) {
            object.setAttribute(ATTR_ADMINRESOURCE,adminResources);
          }
        }

        // Facilities
        if ((schema.getAttributeDefinition(ATTR_FACILITIES)) != null) {
          if (log.isDebugEnabled()) {
            log.debug(_requestID +" fetching Facilities for "+identity);
          }

          List<String> facilities = getReoucesPermissions(context, identity,
                  "(tssfacility=*)", "tssfacility");

          if (!(Util.isEmpty(facilities))) {
            object.setAttribute("Facilities",facilities);
          }
        }
      }

      return object;
    }

    /**
     * This function will fetch the DATASET permissions assigned to a user
     * @param context LDAP context
     * @param identity // resource object id
     * @param dataSetFilter resource objects search filter
     * @return List
     */
    private List<String> getDATASETPermissions(LdapContext context, String identity,
                    String dataSetFilter)
    {
      if (log.isDebugEnabled()) {
        log.debug(_requestID +" Within getDATASETPermissions()");
      }

      // result to be returned
      List<String> permissions = new ArrayList<String>();
      NamingEnumeration<SearchResult> results = null;

      try {
        // Get the attribute name on account which contains the DATASET permissions
        String dataSetAccessAttr = getRequiredStringAttribute(DATASET_ACCESS_ATTR);

        // Execute the search
        results = getDATASETPermissionObjects(context, identity, dataSetFilter);

        if (results != null) {
          SearchResult result = null;
          Attributes attrs = null;
          Attribute dataSetName = null;
          Attribute dataSetPerm = null;
          NamingEnumeration<String> dataSetPermValues = null;

          while (results.hasMoreElements()) {
            result = results.next();
            attrs = result.getAttributes();

            // Get the value resource name from tssresname
            dataSetName = attrs.get(DATASET_RES_NAME);

            // Get the permission value from dataSetAccessAttr
            dataSetPerm = attrs.get(dataSetAccessAttr);

            // If either dataSetName/dataSetPerm is found to be NULL then
            // skip processing
            if (dataSetPerm != null && dataSetName != null) {

              dataSetPermValues = (NamingEnumeration<String>) dataSetPerm.getAll();
              while (dataSetPermValues.hasMoreElements()) {
                // Each value is emitted as "<permission>-<dataset>", the same form
                // provisionDATASETPermission splits at the first '-'. Permission UPDATE on dataset
                // A.B yields "UPDATE-A.B". An entry with several permission values yields one
                // string per value.
                permissions.add(dataSetPermValues.next()+"-"+dataSetName.get());
              }
              closeEnumeration(dataSetPermValues);
              dataSetPermValues = null;
            }
          }
        }
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error(_requestID + " Unable to fetch DATASET permissions for "
                  + identity + " : " + e.getMessage(), e);
        }
      }
      finally {
        closeEnumeration(results);
        results=null;
      }
      return permissions;
    }

    /**
     * This function will fetch the resource permissions assigned to a user with the
     * provided object id
     *
     * @param context LDAP context
     * @param identity // resource object id
     * @param filter  search filter for the resource objects
     * @param attrToReturn Attribute name to be fetched as a result
     * @return List
     */
    private List<String> getReoucesPermissions(LdapContext context, String identity,
                    String filter, String attrToReturn)
    {

      if (log.isDebugEnabled()) {
        log.debug(_requestID +" Within getReoucesPermissions()");
      }
      NamingEnumeration<SearchResult> results = null;
      List<String> permissions = new ArrayList<String>();

      try {

        // Create the search control
        SearchControls ctls = getSearchControls("account", null);

        // The only attribute obtained is the attr to return
        ctls.setReturningAttributes(new String[] {attrToReturn });

        // Search the whole subtree below the account
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // The search is rooted at the account entry itself, so only entries below this account's
        // DN are read.
        results = context.search(getCompositeName(identity),
            filter, ctls);

        if (results != null) {
          SearchResult result = null;
          Attributes attrs = null;
          Attribute name = null;
          NamingEnumeration<String> permValues = null;

          while (results.hasMoreElements()) {
            result = results.next();
            attrs = result.getAttributes();
            name = attrs.get(attrToReturn);

            // If the attribute is not found then skip processing
            if (name != null) {
              permValues = (NamingEnumeration<String>) name.getAll();
              while (permValues.hasMoreElements()) {
                permissions.add(permValues.next());
              }
              closeEnumeration(permValues);
              permValues = null;
            }

          }
        }
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error(_requestID + " Unable to fetch Resource permissions for "
                  + identity + " : " + e.getMessage(), e);
        }
      }
      finally {
        closeEnumeration(results);
        results = null;
      }

      return permissions;
    }

    /**
     * This function will fetch the DATASET permissions assigned to a user with 
     * provided user name
     * @param context LDAP context
     * @param identity
     * @param dataSetFilter resource objects search filter
     * @return NamingEnumeration<SearchResult> List of permissions
     * @throws NamingException
     * @throws GeneralException
     * @throws ConnectorException
     */
    private NamingEnumeration<SearchResult> getDATASETPermissionObjects
                                            (LdapContext context, String identity, String dataSetFilter)
      throws NamingException, GeneralException, ConnectorException {

      // Create the search control
      SearchControls ctls = getSearchControls("account", null);

      // Get the attribute name holding the DATASET permissions from account
      // object
      String dataSetAccessAttr = getRequiredStringAttribute(DATASET_ACCESS_ATTR);

      // The attributes obtained are the dataSetAccessAttr and the resource name
      ctls.setReturningAttributes(new String[] {dataSetAccessAttr, DATASET_RES_NAME });

      // Search the whole subtree below the account
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      return context.search(getCompositeName(identity), dataSetFilter, ctls);
    }

    /**
     * Determines, for the specified object type, whether or not searchDNs have been
     * configured for that object type (or, for accounts, at the application level).
     * @param objectType the object type
     * @return true if searchDNs are configured
     * @throws ConnectorException
     */
    private Boolean isSearchScopeDefined(String objectType)
      throws ConnectorException {

      // Lookup order is "<type>.searchDNs", then "<type>searchDNs", then, for accounts only, the
      // application-level "searchDNs". For "group" that is "group.searchDNs" then
      // "groupsearchDNs". A null type always yields false.
      List<Map<String, Object>> searchDNs = null;
      if (objectType != null) {
        searchDNs = (List<Map<String, Object>>)
            getAttribute(objectType + "." + "searchDNs");

        if (Util.isEmpty(searchDNs)) {
          searchDNs = (List<Map<String, Object>>) getAttribute(objectType + "searchDNs");
          if (Util.isEmpty(searchDNs) && objectType.equalsIgnoreCase("account")) {
            searchDNs = (List<Map<String, Object>>) getAttribute("searchDNs");
          }
        }
      }
      return !Util.isEmpty(searchDNs);
    }

    /**
     * iterateObjects is to get the objects in an iterator form.
     * Top Secrets defines certain default filter which will be used in case no filter is given.
     *
     * @param objectType the IIQ object type.
     * @param filter object filter if any.
     * @param options connector options
     * @return the ldap iterator.
     */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
        Filter filter, Map<String, Object> options) throws ConnectorException {

      if (log.isInfoEnabled()) {
        log.info("iterateObjects:: requestID: " +_requestID +" serverType: " +serverType +" Performing iteration...");
      }

      if (options == null) {
        // A null map is replaced with an empty one, so the iterator never receives null options.
        options = new HashMap<String, Object>();
      }

      if (log.isInfoEnabled()) {
        log.info("iterateObjects:: " +_requestID +" Getting " + objectType + " schema");
      }

      branobex.object.Schema schema = getSchema(objectType);

      LdapContext ldapContext = connect();

      AbstractObjectIterator<ResourceObject> iterator = null;
      if (log.isInfoEnabled())
      {
        log.info("iterateObjects:: " +_requestID +" Starting Full aggregation ...");
      }

      /* Check if the aggregation of objects is to be started for a single partition */
      String partitionContext = Util.getString(options, "partitionCtx");
      if (partitionContext != null && log.isInfoEnabled()) {
        log.info("iterateObjects:: " +_requestID+" Full aggregation started for partition context: "+partitionContext);
      }

      // init must run on this iterator before it is returned, because it rewrites each container's
      // base DN and filter for this directory layout.
      iterator = new TSSLDAPIterator(schema, ldapContext, filter, options);

      // Starts the ldap iteration
      ((TSSLDAPIterator)iterator).init(partitionContext);

      if (log.isDebugEnabled()) {
        log.debug("iterateObjects:: " +_requestID+ " Iteration initiated...");
      }

      return iterator;
    }

    /**
     * This method constructs request, which should be fulfilled by
     * the connector and returns it.
     *
     * @param srcReq Request.
     * @param Map to store entitlement <String, AttributeRequest> objects
     * @return new request with corresponding entitlement requests.
     */
    private AbstractRequest getEntitlementFreeAbstarctReq(AbstractRequest srcReq,
                            HashMap<String, Hashtable<String, AttributeRequest>> entitlementAttrsMap) {

      // Splits the request in two. Entitlement attribute requests go into entitlementAttrsMap,
      // keyed by schema object type, with "string" when none is set. Every other request is copied
      // to the returned request. Requests with no name are dropped from both.
      Schema accountSchema = getApplication().getAccountSchema();
      AbstractRequest newReq = srcReq.instantiate();
      newReq.cloneRequestProperties(srcReq);

      List<AttributeRequest> attrRequests = srcReq.getAttributeRequests();

      Hashtable<String, AttributeRequest> entitlementAttrs4Groups = null;

      if (attrRequests != null) {
        if (log.isDebugEnabled()) {
          log.debug(_requestID +" Retrieved attribute requests for object.");
        }

        for (AttributeRequest attrRequest : attrRequests) {
          String attrName = attrRequest.getName();
          Object attrVal = attrRequest.getValue();

          if (Util.isNullOrEmpty(attrName))  {
            if (log.isWarnEnabled()) {
              log.warn(_requestID +" No name specified for attribute. Skipping attribute");
            }
            continue;
          }

          // The definition is looked up by internal name first, then by plain name.
          AttributeDefinition attrDef =
              accountSchema.getAttributeWithInternalName(attrName);

          if (attrDef == null) {
            attrDef = accountSchema.getAttributeDefinition(attrName);
          }

          // If this is an entitlement, handle differently
          if (attrDef != null && attrDef.isEntitlement()) {
            String schemaObjectType = attrDef.getSchemaObjectType();
            if (Util.isNullOrEmpty(schemaObjectType)) {
              schemaObjectType = ATTR_ENTITLEMENT_SCHEMAOBJECT_TYE;
            }
            if (entitlementAttrsMap.containsKey(schemaObjectType)) {
              entitlementAttrs4Groups = entitlementAttrsMap.get(schemaObjectType);
            }
            if (entitlementAttrs4Groups == null) {
              entitlementAttrs4Groups = new Hashtable<String, AttributeRequest>();
            }
            insertGroupEntitlements(entitlementAttrs4Groups, attrRequest, attrName, attrVal);
            entitlementAttrsMap.put(schemaObjectType,entitlementAttrs4Groups);
            // Cleared so that a type not yet in the map starts with a new table, not the one used
            // for the previous request.
            entitlementAttrs4Groups = null; // must reset to null
          } else {
            newReq.add(attrRequest);
          }
        }
      }

      return newReq;
    }

    /**
     * This method is to create the user account.
     * This method will check if the attribute request has the name AdminFacility/AdminResource/Facilities.
     * If yes, it will create the object other than the account object type (tssproflist)
     * In case of password also we are segregating based on size
     *
     * @param req Request.
     * @return ProvisioningResult.
     */
    @Override
    protected ProvisioningResult create(AbstractRequest req) {
      // The account is created first, without entitlements or resource entries. Entitlements and
      // resource entries are written only after that create is committed, because they are bound
      // as entries below the account DN.
      List<AttributeRequest> attrRequests = req.getAttributeRequests();
      // Hold all the groups and profile memberships
      HashMap<String, Hashtable<String, AttributeRequest>> entitlementAttrsMap =
              new HashMap<String, Hashtable<String, AttributeRequest>>();
      String objectId = req.getNativeIdentity();
      ProvisioningResult result = new ProvisioningResult();
      // Null attribute requests fail the create without contacting the directory.
      if( attrRequests != null) {
        AbstractRequest newReq = getEntitlementFreeAbstarctReq(req,entitlementAttrsMap);
        // Handle for password changes
        AttributeRequest pwdReq = newReq.getAttributeRequest("password");
        if (pwdReq != null){
          // Need to have additional check as to which type of password set has
          // been provided
          Object attrVal = pwdReq.getValue();

          String passwordAttr = ATTR_TSSPASSWORD;
          // Check if the provided password value is > 8 than change the attr name
          // to Pass Phrase
          if(((String)attrVal).length() <= MAINFRAME_PWD_MAX_LENGTH) {
            passwordAttr = ATTR_TSSPASSWORD;
          } else {
            passwordAttr = ATTR_TSSPASSPHRASE;
          }

          // Create new password with Pass Phrase and remove the old one
          // Re-set the attribute request to perform a modify
          AttributeRequest passwordRequest = new AttributeRequest(pwdReq);
          passwordRequest.setName(passwordAttr);
          newReq.add(passwordRequest);
          // The renamed copy replaces the generic "password" request, so the parent create sees
          // only userPassword or PassPhrase.
          newReq.remove(pwdReq);
        }

        List<AttributeRequest> resAttrRequests = new ArrayList<AttributeRequest>();
        // This scans the original request list. AdminFacility, AdminResource and Facilities are
        // removed from the account create and written afterwards as separate entries below it.
        for (AttributeRequest resAttr : attrRequests) {
          String name = resAttr.getName();
          if (ATTR_ADMINFACILITY.equals(name) || ATTR_ADMINRESOURCE.equals(name) || ATTR_FACILITIES.equals(name)) {
            resAttrRequests.add(resAttr);
            newReq.remove(resAttr);
          }
        }
        try{
          // Creating the account with standard attributes except entitlements, dataset, admin facility, admin resources and facilities
          if (newReq.getAttributeRequests() == null) {
            // super.create receives an empty list rather than null when every request was moved
            // out.
            newReq.setAttributeRequests(new ArrayList<AttributeRequest>());
          }
          result = super.create(newReq);
          if (result.isCommitted()) {

            if (!(Util.isEmpty(entitlementAttrsMap))) {
              for (String key : entitlementAttrsMap.keySet()) {
                Hashtable<String, AttributeRequest> entitlementAttrs4Groups = entitlementAttrsMap.get(key);
                if (!Util.isEmpty(entitlementAttrsMap)) {
                  // memberOf is null on create, so a Set here does not try to remove existing
                  // memberships.
                  provisionEntitlements(objectId,entitlementAttrs4Groups,null);
                }
              }
            }

            //If the account created successfully, then add the resource objects
            if (!(Util.isEmpty(resAttrRequests))) {
              for (AttributeRequest resAttr : resAttrRequests)
              {
                // Add the values for the resource attribute
                provisionTSSResources(objectId, resAttr);
              }
            }

            // If successfully created the account, we need to get the account and return in the ResultObject
            ResourceObject createdObject = this.getObject(getSchema(req, req.getType()).getObjectType(),result.getObject().getIdentity(), null);

            // Set the object into the result so that account ID can be retrieved
            result.setObject(createdObject);
          }
        } catch(Exception e) {
          // Any failure after super.create marks the whole result failed. The account may already
          // exist by then, with part of its entitlements or resources.
          result.setStatus("failed");
          result.addError(e.getMessage());
          if (log.isErrorEnabled()) {
            log.error(_requestID +" Failed to create object ["+objectId+"]: "+ e.getMessage(), e);
          }
        }
      } else {
        if(log.isErrorEnabled()){
          log.error(_requestID +" No attribute requests found for operation.");
        }
        result.setStatus("failed");
        result.addError("No attribute requests found for operation.Cannot proceed.");
      }
      return result;
    }

    /**
     * This api is written to manage the password changes on the account.
     * Used when managing the password through IIQ UI
     * In case of self service password set, we connect to the TSS system
     * using the current and the new password.
     *
     * @param userId Account ID
     * @param passwordRequest
     * @return void
     * @throws GeneralException
     * @throws ConnectorException
     * @throws NamingException
     */
    private void changePassword(String userId, AttributeRequest passwordRequest)
      throws GeneralException, ConnectorException, NamingException {

      // Handle for password changes
      String attrName = passwordRequest.getName();
      Object attrVal = passwordRequest.getValue();
      Boolean adminReset = false;

      String expireAttr = ATTR_EXPIRE_NOW;

      List<ModificationItem> modsList = new ArrayList<ModificationItem>();

      /** Handling the self service required param
       * Need to process differently for self service password set
       * only
       **/
      branobex.object.Attributes<String, Object> passAttributes = passwordRequest.getArgs();
      if (passAttributes != null) {
        if (passAttributes.containsKey("currentPassword")) {
          // This is selfservice password set
          if (log.isDebugEnabled()) {
            log.debug(_requestID + " Application " + serverType
                    + " inside currentPassword != null");
          }
            
          // Prepare ldap credentials based on captured password
          String password = passAttributes.get("currentPassword") + "/" + (String) attrVal;

          // Environment variable to hold the connection parameters
          Hashtable<String, Object> env = getConnectionSettings(userId, password);

          // Perform a login test by attempting to connect and
          // retrieve its LDAP context object
          LdapContext authContext = new InitialLdapContext(env, null);
          closeContext(authContext);
          authContext = null;

          if (log.isDebugEnabled()) {
            log.debug(_requestID+" Modify self-service password successful");
          }
          return;

        } else {
          // For an admin reset, preExpire decides whether the expiry flag is written as "Y" or
          // "N".
          adminReset = passAttributes.getBoolean("preExpire");
        }
      }

      // Same 8-character rule as in create. A pass phrase also switches the expiry flag to
      // ExpirePassPhraseNow, so the flag matches the credential being set.
      if(((String)attrVal).length() <= MAINFRAME_PWD_MAX_LENGTH) {
        attrName = ATTR_TSSPASSWORD;
      } else {
        attrName = ATTR_TSSPASSPHRASE;
        expireAttr = ATTR_EXPIRE_PASSPHRASE_NOW;
      }

      // The credential and the expiry flag go out together in one modifyAttributes call, both as
      // ADD_ATTRIBUTE items.
      modsList.add( new ModificationItem(DirContext.ADD_ATTRIBUTE
          , getBasicAttribute(attrName, attrVal)));

      if (adminReset) {
        modsList.add( new ModificationItem(DirContext.ADD_ATTRIBUTE
            , getBasicAttribute(expireAttr,ATTR_VALUE_Y)));
      } else {
        modsList.add( new ModificationItem(DirContext.ADD_ATTRIBUTE
            , getBasicAttribute(expireAttr,ATTR_VALUE_N)));
      }

      ldapCtx.modifyAttributes(userId,modsList.toArray(
          new ModificationItem[modsList.size()]));

      if (log.isDebugEnabled()) {
        log.debug(_requestID+" Modify password successful");
      }
    }

    /**
     * While modifying the account, the ModifyObject request will invoke this API.
     * Handling the AdminFacility, AdminResources and Facilities as attributes
     * Not a part of Account Object, so seperating and applying the same
     *
     * @param req AbstractRequest the IIQ abstract request.
     * @return the provisioning result.
     */
    @Override
    protected ProvisioningResult modify(AbstractRequest req) {
      // Changes run in this order: entitlements, password, resource entries, then the remaining
      // attributes through super.modify. A failure at the password or resource step returns at
      // once. Changes already written stay in place, and super.modify is not called.
      List<AttributeRequest> attrRequests = req.getAttributeRequests();
      String objectId = req.getNativeIdentity();
      // Hold all the groups and profile memberships
      HashMap<String, Hashtable<String, AttributeRequest>> entitlementAttrsMap =
              new HashMap<String, Hashtable<String, AttributeRequest>>();
      
      ProvisioningResult result = new ProvisioningResult();
      
      Schema schema = this.getSchema(req, req.getType());
      
      if( attrRequests != null){
        AbstractRequest newReq = getEntitlementFreeAbstarctReq(req, entitlementAttrsMap);
        
        // Deal with the entitlements here based on user groups and profiles
        if (!(Util.isEmpty(entitlementAttrsMap))) {
          ResourceObject obj = null;
          try {
            // Current values are read so that a Set can remove existing memberships. If the read
            // fails, obj stays null and entitlements are still applied, but a Set removes nothing.
            obj = getObject("account", objectId, null);
          } catch (Exception e) {
            if (log.isWarnEnabled()) {
              log.warn(_requestID + " Unble to find object " + objectId + " : " + e.getMessage());
            }
          }
          List<String> memberOfEntitlements = new ArrayList<String>();

          for (String key : entitlementAttrsMap.keySet()) {
            // Here we compare key
            if (obj != null) {
              List<AttributeDefinition> defList = schema.getEntitlementAttributes();
              // The current membership list comes from the first entitlement attribute whose
              // schema object type matches the key.
              for (AttributeDefinition def : defList) {
                Object value = obj.getAttribute(def.getInternalOrName());
                if (key.equalsIgnoreCase(def.getSchemaObjectType()) && value != null) {
                  memberOfEntitlements.clear();
                  memberOfEntitlements.addAll((Collection<? extends String>)value);
                  break;
                }
              }
            }
            Hashtable<String, AttributeRequest> entitlementAttrs4Groups = entitlementAttrsMap.get(key);
            if (!Util.isEmpty(entitlementAttrsMap)) {
              provisionEntitlements(objectId,entitlementAttrs4Groups,memberOfEntitlements);
            }
          }
        }

        // Deal with the password changes here
        AttributeRequest pwdReq = newReq.getAttributeRequest("password");
        if (pwdReq != null) {
          // The password request is removed before super.modify, so the parent never applies the
          // raw request.
          newReq.remove(pwdReq);

          // Changing the password
          try {

            // Trying to change the password
            changePassword(objectId, pwdReq);

          } catch(Exception e) {
            if (log.isErrorEnabled()) {
              log.error(_requestID +" Failed to modify password for ["+objectId+"] : "+ e.getMessage(), e);
            }
            result.setStatus("failed");
            result.addError("Failed to modify password for ["+objectId+"] : "+ e.getMessage());
            return result;
          }
        }

        /*
         * Manging the Admin Facilities, Admin Resources and Facilities
         */
        if (newReq.getAttributeRequests() == null) {
          newReq.setAttributeRequests(new ArrayList<AttributeRequest>());
        }
        // Resource requests are taken from the original list. Each value is bound or unbound as
        // its own entry, and the request is then dropped from newReq.
        for (AttributeRequest resAttr : attrRequests) {
          String name = resAttr.getName();
          if (ATTR_ADMINFACILITY.equals(name) || ATTR_ADMINRESOURCE.equals(name) || ATTR_FACILITIES.equals(name)) {
            try{
              // Add the values for the resource attribute
              provisionTSSResources(objectId, resAttr);
            } catch(Exception e) {
              if (log.isErrorEnabled()) {
                log.error(_requestID +" Failed to modify ["+objectId+"] : "+ e.getMessage(), e);
              }
              result.setStatus("failed");
              result.addError("Failed to modify ["+objectId+"] : "+ e.getMessage());
              return result;
            }
            newReq.remove(resAttr);
          }
        }

        result = super.modify(newReq);
      } else {
        if(log.isErrorEnabled()){
          log.error(_requestID +" No attribute requests found for operation.");
        }
        result.setStatus("failed");
        result.addError("No attribute requests found for operation.Cannot proceed.");
      }

      return result;
    }

    /**
     * Handling the entitlements present in the attribute request
     * 1) Dataset entitlements are provisioned as DATASET permissions
     * 2) Other entitlements (groups and profiles) are provisioned as profile list entries
     * **/
    private void provisionEntitlements(String userId ,Hashtable<String, AttributeRequest> entitlementAttrs,
                                       List<String> memberOfEntitlements) {
      // Each request gets its own result. Requests named Datasets, in any case, are dataset
      // permissions. Every other request is a profile list entry under the account.
      ProvisioningResult result = null;

      if ((entitlementAttrs != null) && (!entitlementAttrs.isEmpty())) {
        for (String entitlementId : entitlementAttrs.keySet()) {
          AttributeRequest req = entitlementAttrs.get(entitlementId);

          if (req != null) {
            result = new ProvisioningResult();
            try {
              String attrName = req.getName();
              Operation op = req.getOp();

              if ((ATTR_DATASETS).equalsIgnoreCase(attrName)) {
                // Manage the dataset permissions here
                provisionDATASETPermission(userId, entitlementId, op);
              } else {
                // In case of modify object if op is set, then remove the user
                // from all the previous groups and set the new groups
                if (op == Operation.Set && (!(Util.isEmpty(memberOfEntitlements)))) {
                  // For a Set, the user is first removed from every current membership. Removal
                  // stops at the first failure, and the request is then marked failed without
                  // adding the new value. Entries removed successfully are dropped from the shared
                  // list, so later Set requests in the same table do not remove them again.
                  List<String> removedEntitlements = new ArrayList<String>();
                  for (String memberOfEntitlement : memberOfEntitlements) {
                    try {
                      provisionGroup(userId, memberOfEntitlement,
                              Operation.Remove);
                      removedEntitlements.add(memberOfEntitlement);
                    } catch (Exception exception) {
                      if (log.isErrorEnabled()) {
                        log.error(_requestID + " Error occured while setting group "
                                + entitlementId + "Unable to remove user "
                                + userId + " from " + memberOfEntitlement
                                + " : " + exception.getMessage());
                      }
                      result.setStatus("failed");
                      result.addError("Error occured while setting group "
                              + entitlementId + "Unable to remove user "
                              + userId + " from " + memberOfEntitlement
                              + " : " + exception.getMessage());
                      break;
                    }
                  }

                  //remove the successfully removed groups - do not use iterator to avoid concurrent modification error
                  memberOfEntitlements.removeAll(removedEntitlements);

                  // Check for groups and profiles
                  if (Util.isNullOrEmpty(entitlementId) && !result.isFailed()) {
                    // An empty entitlement id after the removals means Set to nothing, so the
                    // removals alone satisfy the request.
                    result.setStatus("committed");
                    req.setResult(result);
                    continue;
                  } else if (result.isFailed()) {
                    // Now result is good for retry reasoning as well, change the error message
                    for (Message m : result.getErrors()) {
                      shouldRetry(null, m.getMessage(), result);
                    }
                    req.setResult(result);
                    continue;
                  }
                }

                // Manage the Groups and Profiles here
                provisionGroup(userId, entitlementId, op);
              }

              result.setStatus("committed");

            } catch (Exception e) {
              // adding a check to handle the group/profile remove operation to ignore exception "TSS0346E"
              // we will not consider this exception a failure
              if ((Operation.Remove == req.getOp()) && e.getMessage().contains(TSS_PROFILE_NOT_FOUND)){
                  // A Remove that fails with TSS0346E counts as committed, because the membership
                  // is already absent.
                  result.setStatus("committed");
                  req.setResult(result);
                  continue;
              }

              if (log.isErrorEnabled()) {
                log.error(_requestID +" Cannot " + req.getOp().toString()
                        + " entitlement " + entitlementId + " for user:" + userId + ".", e);
              }

              result.setStatus("failed");
              result.addError("Cannot " + req.getOp().toString()
                      + " entitlement " + entitlementId + e.getMessage());
            }
            if (result.isFailed()) {
              // Now result is good for retry reasoning as well, change the error message
              for (Message m : result.getErrors()) {
                shouldRetry(null, m.getMessage(), result);
              }
            }
            // Update the result
            req.setResult(result);
          }
        }
      }
    }

    /**
     * This function will provision the DATASET permissions assigned to a user
     * @param String userId Account ID
     * @param String entitlementId permission ID having the DATASET permission to be modified
     * @param Operation op Entitlement operation (can be Add/Remove/Set)
     * @return Void
     * @throws GeneralException
     * @throws ConnectorException
     * @throws NamingException
     */
    private void provisionDATASETPermission(String userId, String entitlementId, Operation op)
      throws GeneralException, ConnectorException, NamingException {

      // Split the name into DATASET name and permission value
      if (Util.isNotNullOrEmpty(entitlementId)) {
        // An entitlement id has the form "<permission>-<dataset>" and is split at the first '-'.
        // For example, "READ-SYS1.PARMLIB" gives permission "READ" and dataset "SYS1.PARMLIB". So
        // the permission part cannot contain '-', but the dataset part may. An id with no '-'
        // makes the next line throw StringIndexOutOfBoundsException, which provisionEntitlements
        // records as a failed request.
        String dataSetName = entitlementId.substring(entitlementId.indexOf('-') + 1);
        String permissionValue = entitlementId.substring(0, entitlementId.indexOf('-'));

        // Get the attribute name holding the DATASET permissions from account
        // object
        String dataSetAccessAttr = getRequiredStringAttribute(DATASET_ACCESS_ATTR);
        // Dataset A.B gives "(&(tssresclass=DATASET)(tssresname=A.B))", searched below the
        // account.
        String filter = "(&(tssresclass=DATASET)("+ DATASET_RES_NAME +"="+escapeFilterValue(dataSetName)+"))";

        NamingEnumeration<SearchResult> results = getDATASETPermissionObjects((LdapContext) ldapCtx, userId, filter);
        try {
        Attributes permAttrs = null;
        Attribute dataSetPerm = null;
        Attribute attr = null;
        List<ModificationItem> modsList = null;

        // Set the value here for that
        if(results.hasMoreElements()) {
          modsList = new ArrayList<ModificationItem>();
          SearchResult result = null;

          while (results.hasMoreElements()) {
            result = results.next();
            permAttrs = result.getAttributes();
            // Get the permissions value from dataSetAccessAttr
            dataSetPerm = permAttrs.get(dataSetAccessAttr);
            attr = new BasicAttribute(dataSetAccessAttr);
            if (dataSetPerm != null) {
              NamingEnumeration<?> dataSetPermValues = dataSetPerm.getAll();
              while (dataSetPermValues.hasMoreElements()) {
                attr.add(dataSetPermValues.next());
              }
              closeEnumeration(dataSetPermValues);
              dataSetPermValues = null;
            }

            // For Add, NONE replaces every value, while any other permission drops NONE and is
            // added beside the rest. So {NONE} plus READ gives {READ}, and {READ, UPDATE} plus
            // NONE gives {NONE}. For Remove, an entry lacking the value is skipped, so no modify
            // is sent for it.
            if (op == Operation.Add) {
              // Add a permission
              if (PERM_NONE.equalsIgnoreCase(permissionValue)) {
                attr.clear();
              } else {
                attr.remove(PERM_NONE);
              }

              attr.add(permissionValue);
            } else if (op == Operation.Remove) {
              // Remove a permission
              if (attr.contains(permissionValue)) {
                attr.remove(permissionValue);
              } else {
                // If the value is not present already then we should not
                // be sending an update for the operation
                continue;
              }
            } else {
              /** For Operation.Set
               * In a set request there could be multiple chnages on accounts,
               * Re-setting the DATASET permission alone requires perform above
               * logic iteratively based on results collections and perform this
               * op accordingly.
               ***/
              attr.clear();
              // Set leaves only the requested value on each matching entry.
              attr.add(permissionValue);
            }
            // The entry's whole value list, built from the values just read, is written back with
            // REPLACE_ATTRIBUTE.
            modsList.add( new ModificationItem(
                DirContext.REPLACE_ATTRIBUTE, attr));

            // Modifying the DATASET PERMISSION
            ldapCtx.modifyAttributes(result.getNameInNamespace(),
                modsList.toArray(new ModificationItem[modsList.size()]));

            /**
             * For an add permission operation, we need to modify only the
             * first object found. For that case below code can be used
             ***/
            if (op == Operation.Add) {
              // Add of a real permission stops after the first matching entry. Add of NONE, Remove
              // and Set continue through every matching entry.
              if (!PERM_NONE.equalsIgnoreCase(permissionValue)) {
                break;
              }
            }
          }
        } else {
          // No existing permission object was found, so create one
          // for add and set operations
          if(op == Operation.Add || op == Operation.Set) {
            // When no entry exists for the dataset, Add and Set create one and Remove does
            // nothing. For dataset A.B and user "tssacid=U1,o=corp" the DN is
            // "tssresname=A.B,tssresclass=DATASET,tssacidgrp=permissions,tssacid=U1,o=corp".
            // BasicAttributes(true) makes attribute ids case-insensitive.
            BasicAttributes attrs = new BasicAttributes(true);
            attrs.put(getBasicAttribute("objectClass", ATTR_TSS_PROFLIST));
            attrs.put(getBasicAttribute(dataSetAccessAttr, permissionValue));

            StringBuilder entitlementDN = new StringBuilder();
            entitlementDN.append(DATASET_RES_NAME); // tssresname
            entitlementDN.append("=");
            entitlementDN.append(dataSetName);
            entitlementDN.append(",");
            entitlementDN.append("tssresclass=DATASET");
            entitlementDN.append(",");
            entitlementDN.append("tssacidgrp=permissions");
            entitlementDN.append(",");
            entitlementDN.append(userId);
            LdapName ldName = new LdapName(entitlementDN.toString());

            // Creating the new DATASET PERMISSION
            ldapCtx.bind(ldName, null, attrs);
          }
        }

        } finally {
          closeEnumeration(results);
          results=null;
        }
      } else {
        // An empty id is rejected with a ConnectorException before any directory call.
        if(log.isErrorEnabled()){
          log.error(_requestID +" please provide appropriate entitlement value");
        }
        throw new ConnectorException(
            "Please provide appropriate entitlement value", null, null );
      }
    }

    /**
     * This function will provision the objcet resource permissions assigned to a user.
     * Based on the attribute names different objects are assigned to the user.
     *
     * @param String userId
     * @param AttributeRequest resource
     * @return Void
     * @throws ConnectorException
     * @throws NamingException
     */
    private void provisionTSSResources(String userId, AttributeRequest resource)
      throws NamingException, ConnectorException {
      // Callers pass only requests named AdminFacility, AdminResource or Facilities, and the name
      // picks the entry type. The value may be one String or a collection of them, and each value
      // becomes its own entry.
      if (resource != null) {
        String resName = resource.getName();
        Object resValue = resource.getValue();
        String objectClass = new String();
        String resourceDN = new String();

        // Get the associated operation for given entitlement
        Operation op = resource.getOperation();

        // Collect the resource values as a list
        List<String> values = new ArrayList<String>();
        if (resValue instanceof String) {
          values.add((String)resValue);
        } else {
          values.addAll((Collection<? extends String>) resValue);
        }

        for (String value : values) {
          switch (resName) {
              case ATTR_ADMINFACILITY:
                  // For AdminFacility value F1 and user "tssacid=U1,o=corp", the DN is
                  // "tssAdminFacility=F1,tssacidgrp=AdminFacility,tssacid=U1,o=corp" with
                  // objectClass tssAdminFacility.
                  resourceDN = ATTR_TSS_ADMINFACILITY + "=" + value + "," + ATTR_TSS_ACIDGRP + "=" + "AdminFacility" + ",";
                  objectClass = ATTR_TSS_ADMINFACILITY;
                  break;
              case ATTR_ADMINRESOURCE:
                  resourceDN = ATTR_TSS_ADMINRESOURCE + "=" + value + "," + ATTR_TSS_ACIDGRP + "=" + "AdminResource" + ",";
                  objectClass = ATTR_TSS_ADMINRESOURCE;
                  break;
              case ATTR_FACILITIES:
                  resourceDN = ATTR_TSS_FACILITIES + "=" + value + "," + ATTR_TSS_ACIDGRP + "=" + "Facilities" + ",";
                  objectClass = ATTR_TSS_FACILITIES;
                  break;
          }

          // The below attrs will be used to modify resource object
          BasicAttributes attrs = new BasicAttributes(true);
          attrs.put(getBasicAttribute("objectClass", objectClass));

          // Appending userId to create the resourceDN
          resourceDN = resourceDN + userId;
          LdapName ldName = new LdapName(resourceDN);

          // Set binds the given values like Add and leaves other existing entries in place.
          // Operations other than Add, Set and Remove write nothing.
          if ((op == Operation.Add) || (op == Operation.Set)) {
            // Creating the new resource attribute
            ldapCtx.bind(ldName, null, attrs);
          } else if (op == Operation.Remove) {
            // Removing resource permission
            ldapCtx.unbind(ldName);
          }
        }
      } else {
        if (log.isErrorEnabled()) {
          log.error(_requestID + " no attribute request found");
        }
        throw new ConnectorException("no attribute request found", null, null);
      }
    }

    /**
     * This function provisions the group entitlement(aka profile) of the user.
     *
     * @param String userId User account id
     * @param String entitlementId Group entitlement DN
     * @param Operation operation
     * @return Void
     * @throws ConnectorException
     * @throws GeneralException
     * @throws NamingException
     */
    private void provisionGroup(String userId,
                                String entitlementId,
                                Operation op)
      throws GeneralException, ConnectorException, NamingException {

      // A membership is the entry "tssproflist=<groupId>,tssacidgrp=ProfList,<userId>" with
      // objectClass tssproflist, where groupId is the value getDNComponentValue returns for index
      // 1. Add and Set bind it and Remove unbinds it. Set alone does not remove other memberships;
      // provisionEntitlements does that first.
      BasicAttributes attrs = new BasicAttributes(true);
      attrs.put(getBasicAttribute("objectClass", ATTR_TSS_PROFLIST));
      // Extract the group name from the entitlement DN
      String groupId = getDNComponentValue(entitlementId, 1);
      StringBuilder entitlementDN = new StringBuilder();
      entitlementDN.append(ATTR_TSS_PROFLIST); // tssproflist
      entitlementDN.append("=");
      entitlementDN.append(groupId);
      entitlementDN.append(",");
      entitlementDN.append(ATTR_TSS_ACIDGRP); // tssacidgrp
      entitlementDN.append("=");
      entitlementDN.append(PROF_LIST);
      entitlementDN.append(",");
      entitlementDN.append(userId);
      LdapName ldName = new LdapName(entitlementDN.toString());
      if ((op == Operation.Add) || (op == Operation.Set)) {
        ldapCtx.bind(ldName, null, attrs);
      } else if (op == Operation.Remove) {
        ldapCtx.unbind(ldName);
      }
    }

    // Overriding below method for enable account
    @Override
    protected ProvisioningResult enableObject(AbstractRequest req) {
      // Enabling resets to "N" every configured revoke attribute whose value is "Y". The reset
      // goes through this class's modify, together with any other requests already in req. With no
      // revokedAttrs configured, or no attribute set to "Y", the request fails.
      String userId = "";
      ProvisioningResult result = null;
      NamingEnumeration<? extends Attribute> attrs = null;
      try {
        userId = req.getNativeIdentity();
        if (Util.isNullOrEmpty(userId)) {
          throw new ConnectorException(" No object id specified for enable provisioning request. Cannot proceed with request.", null, null);
        }

        if (log.isInfoEnabled()) {
          log.info(_requestID + " Enabling object:" + userId);
        }
        List<String> revokedAttrs = (List<String>) getAttribute(REVOKED_ATTRS);
        if (Util.isEmpty(revokedAttrs)) {
          throw new ConnectorException(" No " + REVOKED_ATTRS + " attribute is specified. Operation not allowed", null, null);
        }
        // Only attributes present on the account come back, so missing ones are skipped. Only the
        // first value of each attribute is compared.
        Attributes ldapAttrs = ldapCtx.getAttributes(userId, revokedAttrs.toArray(new String[revokedAttrs.size()]));

        attrs = ldapAttrs.getAll();
        Attribute attr = null;
        List<AttributeRequest> attrRequests = new ArrayList<AttributeRequest>();

        while (attrs.hasMoreElements()) {
          attr = attrs.nextElement();
          if ("Y".equalsIgnoreCase((String)attr.get())) {
            // Reset the revoked attributes.
            attrRequests.add(new AttributeRequest(attr.getID(), Operation.Set, "N"));
          }
        }

        if (Util.isEmpty(attrRequests)) {
          throw new ConnectorException(" Account already enabled.", null, null);
        }

        if (req != null) {
          req.addAll(attrRequests);
        }

        // Modify the account with the reset revoke attributes
        result = modify(req);
        if (log.isInfoEnabled()) {
          log.info(_requestID + " Enabled account");
        }
      }
      catch (Exception e) {
        if (result == null) {
          result = new ProvisioningResult();
        }
        result.setStatus("failed");
        result.addError(e.getMessage());
        if (log.isErrorEnabled()) {
          log.error(_requestID + " Failed to enable object [" + userId + "]: " + e.getMessage(), e);
        }
      }
      finally {
        closeEnumeration(attrs);
        attrs=null;
      }
      return result;
    }
}
