package branobex.connector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {

  /**
   * Private Logger
   */
  private static Log log = LogFactory.getLog(LDAPConnector.class);

  /**
   * Target directory server vendor.
   */
  protected String serverType = null;

  ChangeLogIterator _changeLogIterator;

  USNIterator _uSNIterator;

  /**
   * DeltaIterationMode selects how iterateObjects runs a delta aggregation; with NONE, a delta
   * request fails with a ConnectorException.
   */
  public enum DeltaIterationMode {
    CHANGE_LOG,
    USN_CHANGE,
    NONE
  }

  /**
   * Flag indicating which type of delta iteration mechanism should be used.
   */
  private DeltaIterationMode deltaIterMode;

  /**
   * Internal use member to keep the current request id
   */
  Integer _requestID;

  /**
   * {@inheritDoc}
   */
  @Override
  public CloseableIterator<ResourceObject> iterateObjects(String objectType,
      Filter filter, Map<String, Object> options)
      throws ConnectorException {

	  if(log.isInfoEnabled()){
		  log.info("iterateObjects:: requestID: " + _requestID + " serverType: " + this.serverType + " Performing iteration...");
	  }

    // A null options map is replaced by an empty one so the later option lookups read from a real
    // map and find no keys.
    if (options == null) {
      options = new HashMap<String, Object>();
    }

    if(log.isInfoEnabled()){
    	log.info("iterateObjects:: " + _requestID + " Getting " + objectType + " schema");
    }
    Schema schema = getSchema(objectType);
    // This context is not closed here. It is handed to whichever iterator is returned.
    LdapContext ldapContext = connect();
    AbstractObjectIterator<ResourceObject> iterator = null;
    if(log.isInfoEnabled()){
    	log.info("iterateObjects:: " + _requestID + " calling initializeDeltaIterationMode");
    }
    // This must run before deltaIterMode is read just below, because it sets that field.
    this.initializeDeltaIterationMode();
    Boolean isDeltaAgg = Util.getBoolean(options, "deltaAggregation");
    if (isDeltaAgg) {
      if (this.deltaIterMode == DeltaIterationMode.USN_CHANGE) {
        if(log.isInfoEnabled()){
        	log.info("iterateObjects:: " + _requestID  + " Starting Delta aggregation using uSNChange...");
        }
        this._uSNIterator = new USNIterator(schema, ldapContext, filter, options);
        this._uSNIterator.init();
        iterator = this._uSNIterator;
      } else if (this.deltaIterMode == DeltaIterationMode.CHANGE_LOG) {
        if (log.isInfoEnabled()) {
        	log.info("iterateObjects:: " + this._requestID + " Starting Delta aggregation using changelog...");
        }
        this._changeLogIterator = new ChangeLogIterator(schema, ldapContext, filter, options);
        this._changeLogIterator.init();
        iterator = this._changeLogIterator;
      } else {
        throw new ConnectorException("ldap_error_message_delta_aggregation_not_supported", null, null);
      }
    } else {
      if(log.isInfoEnabled()){
    	  log.info("iterateObjects:: " + _requestID + " Starting Full aggregation ...");
      }
      // A null partitionCtx means no partition is set; it is still passed through to init().
      String partitionContext = Util.getString(options, "partitionCtx");
      if (partitionContext != null) {
        if(log.isInfoEnabled()){ log.info("iterateObjects:: " + _requestID + " Full aggregation started for partition context:"
                                            + partitionContext);
        }
      } else {
        if(log.isInfoEnabled()){
        	log.info("iterateObjects:: " + _requestID + " Performing non-partitioned aggregation");
        }
      }
      // This runs before the full-aggregation iterator is built, so the saved change number is
      // taken before the full read starts.
      saveLastChangeNumber(schema);
      iterator = new LDAPIterator(schema, ldapContext, filter, options);
      ((LDAPIterator) iterator).init(partitionContext);

    }
    if(log.isDebugEnabled()){
 	   log.debug("iterateObjects:: " + _requestID + " Iteration initiated...");
    }
    return iterator;
  }

  protected String getPrimarySearchDN() {
	  // If there is no current container iterator, this returns an empty string rather than null.
	  String strRet = "";
	  if ( this.getCurrenContainerIterator() != null )
		  strRet = this.getCurrenContainerIterator().getPrimaryGroupSearchDn();
	return strRet;
  }

  /**
   * {@inheritDoc}
   */
  public SearchControls getSearchControls(String objectType, Map<String, Object> options)
      throws ConnectorException {

	  if(log.isDebugEnabled()){ log.debug(this._requestID + " Within getSearchControls()"); }

	  Schema schema = getSchema(objectType);
    // The scope comes from the schema's config, while the limits and flags are read as
    // application-level attributes.
    String scope = (String) getSchemaConfig(schema, "searchScope");
    int countLimit = getIntAttribute("searchCountLimit");
    int timeLimit = getIntAttribute("searchTimeLimit");
    boolean returningObj = getBooleanAttribute("searchReturningObj");
    boolean deferLink = getBooleanAttribute("searchDeferLink");

    SearchControls ctls = getSearchControls(objectType, options, scope, countLimit,
        timeLimit, returningObj, deferLink);

    if(log.isDebugEnabled()){
    log.debug(_requestID + " Retrieved search control for " + objectType + ";scope:" + scope + ";countLimit="
                     + countLimit + ";timeLimit:" + timeLimit + ";deferlink=" + deferLink);
    }
    if(log.isDebugEnabled()){
    	log.debug(this._requestID + " Exiting getSearchControls()");
    }

    return ctls;
  }

  /**
   * Builds the JNDI controls from already resolved values. In JNDI a count or time limit of 0
   * means no limit.
   */
  protected SearchControls getSearchControls(String objectType, Map<String, Object> options, String scope,
      int countLimit, int timeLimit, boolean returningObj, boolean deferLink) throws ConnectorException {
    SearchControls ctls = new SearchControls();
    ctls.setSearchScope(resolveScope(scope));
    ctls.setCountLimit(countLimit);
    ctls.setTimeLimit(timeLimit);
    // A null array from getAttrNames makes JNDI return all attributes of each entry.
    String[] attrArray = getAttrNames(objectType, options);
    ctls.setReturningAttributes(attrArray);
    ctls.setReturningObjFlag(returningObj);
    ctls.setDerefLinkFlag(deferLink);

    return ctls;
  }

  /**
   * Matching is case-insensitive and only the two exact names are recognised. For example,
   * "onelevel_scope" gives ONELEVEL_SCOPE. Null, "SUBTREE" and any other value such as "ONELEVEL"
   * fall back to SUBTREE_SCOPE.
   */
  protected int resolveScope(String scope) {
    int scopeInt = SearchControls.SUBTREE_SCOPE;
    if (scope != null) {
      if (scope.compareToIgnoreCase("OBJECT_SCOPE") == 0) {
        scopeInt = SearchControls.OBJECT_SCOPE;
      } else if (scope.compareToIgnoreCase("ONELEVEL_SCOPE") == 0) {
        scopeInt = SearchControls.ONELEVEL_SCOPE;
      }
    }
    return scopeInt;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void testConfiguration() throws ConnectorException {

	// The logger context is set first so that every log line below, including failures, carries
	// the application and operation.
	LoggerUtil.setApplication(getApplication().getName());
	LoggerUtil.setAppType(getApplication().getType());
	LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

	if(log.isDebugEnabled()){ log.debug("requestID: "+ _requestID + " serverType: " + this.serverType + " Within testConfiguration()"); }

    LdapContext ctx = null;
    try {
      // disable connection pooling before connecting with the current configuration
      disableConnectionPooling();
      // Only a connection attempt is made. The context is closed in the finally block whether or
      // not it opened.
      ctx = connect();
    } catch (ConnectorException e) {
      if (log.isErrorEnabled()) {
    	  log.error(_requestID +" TestConnection failed.");
    	  log.error("TestConnection failed. " + e.getMessage(),e);      }
      throw e;
    } catch (Exception e) {
      ConnectorException ex =
          new ConnectorException("TestConnection failed. " + e.getMessage(), null, e);
      if (log.isErrorEnabled()) {
    	  log.error(_requestID +" TestConnection failed.");
    	  log.error(ex.getMessage(),ex);
      }
      throw ex;
    } finally {
      closeContext(ctx);
      ctx = null;
    }

    if(log.isDebugEnabled()){ log.debug(this._requestID + " Exiting testConfiguration()"); }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Schema> getDefaultSchemas() {
    return getDefaultLDAPSchemas();
  }

  /**
   * Returns default account + group schemas.
   *
   * @return List<Schema> - Schemas
   */
  protected List<Schema> getDefaultLDAPSchemas() {
    List<Schema> schemaList = new ArrayList<Schema>();

    // The account schema uses native type inetOrgPerson, with "dn" as the identity and "cn" as the
    // display attribute.
    Schema userSchema = new Schema("account", "inetOrgPerson");
    userSchema.setDisplayAttribute("cn");
    userSchema.setIdentityAttribute("dn");
    userSchema.addAttributeDefinition("businessCategory", "string", "business category");
    userSchema.addMultiValuedAttributeDefinition("carLicense", "string", "vehicle license or registration plate");
    userSchema.addAttributeDefinition("cn", "string", "common name(s) for which the entity is known by");
    userSchema.addAttributeDefinition("dn", "string", "distinguished name for which the entity is known by");
    userSchema.addAttributeDefinition("departmentNumber", "string", "identifies a department within an organization");
    userSchema.addAttributeDefinition("description", "string", "descriptive information");
    userSchema.addAttributeDefinition("destinationIndicator", "string", "destination indicator");
    userSchema
        .addAttributeDefinition("displayName", "string", "preferred name to be used when displaying entries");
    userSchema.addAttributeDefinition("employeeNumber", "string",
        "numerically identifies an employee within an organization");
    userSchema.addAttributeDefinition("employeeType", "string", "type of employment for a person");
    userSchema.addMultiValuedAttributeDefinition("facsimileTelephoneNumber", "string",
        "Facsimile (Fax) Telephone Number");
    userSchema.addAttributeDefinition("givenName", "string", "first name(s) for which the entity is known by");

    // groups, objectClass and uniqueMember are built as separate definitions so they can be marked
    // multi-valued before being added.
    AttributeDefinition groups =
        new AttributeDefinition("groups", "string", "List of groups a user is a member");
    groups.setMultiValued(true);
    userSchema.addAttributeDefinition(groups);

    userSchema.addAttributeDefinition("homePhone", "string", "home telephone number");
    userSchema.addAttributeDefinition("homePostalAddress", "string", "home postal address");
    userSchema.addAttributeDefinition("initials", "string",
        "initials of some or all of names, but not the surname(s).");
    userSchema.addAttributeDefinition("internationalISDNNumber", "string", "international ISDN number");
    userSchema.addAttributeDefinition("l", "string", "city");
    userSchema.addAttributeDefinition("mail", "string", "RFC822 Mailbox");
    userSchema.addAttributeDefinition("manager", "string", "DN of manager");
    userSchema.addAttributeDefinition("mobile", "string", "mobile telephone number");
    userSchema.addAttributeDefinition("o", "string", "organization this object belongs to");
    userSchema.addAttributeDefinition("ou", "string", "organizational unit this object belongs to");
    userSchema.addAttributeDefinition("pager", "string", "pager telephone number");
    userSchema.addAttributeDefinition("physicalDeliveryOfficeName", "string", "Physical Delivery Office Name");
    userSchema.addAttributeDefinition("postOfficeBox", "string", "Post Office Box");
    userSchema.addAttributeDefinition("postalAddress", "string", "postal address");
    userSchema.addAttributeDefinition("postalCode", "string", "postal code");
    userSchema.addAttributeDefinition("preferredDeliveryMethod", "string", "preferred delivery method");
    userSchema.addAttributeDefinition("preferredLanguage", "string",
        "preferred written or spoken language for a person");
    userSchema.addAttributeDefinition("registeredAddress", "string", "registered postal address");
    userSchema.addAttributeDefinition("roomNumber", "string", "room number");
    userSchema.addAttributeDefinition("secretary", "string", "DN of secretary");
    userSchema.addAttributeDefinition("seeAlso", "string", "DN of related object");
    userSchema.addAttributeDefinition("sn", "string", "last (family) name(s) for which the entity is known by");
    userSchema.addAttributeDefinition("st", "string", "state or province which this object resides in");
    userSchema.addAttributeDefinition("street", "string", "street address of this object");
    userSchema.addAttributeDefinition("telephoneNumber", "string", "Telephone Number");
    userSchema.addAttributeDefinition("teletexTerminalIdentifier", "string", "Teletex Terminal Identifier");
    userSchema.addAttributeDefinition("telexNumber", "string", "Telex Number");
    userSchema.addAttributeDefinition("title", "string", "title associated with the entity");
    userSchema.addAttributeDefinition("uid", "string", "user identifier");

    AttributeDefinition objectClass =
        new AttributeDefinition("objectClass", "string", "object classes of the entity");
    objectClass.setMultiValued(true);
    userSchema.addAttributeDefinition(objectClass);

    schemaList.add(userSchema);

    // The group schema uses native type groupOfUniqueNames; its membership is held in the
    // multi-valued uniqueMember.
    Schema groupSchema = new Schema("group", "groupOfUniqueNames");
    groupSchema.setDisplayAttribute("cn");
    groupSchema.setIdentityAttribute("dn");
    groupSchema.addAttributeDefinition("cn", "string", "common name(s) for which the entity is known by");

    AttributeDefinition uniqueMembers =
        new AttributeDefinition("uniqueMember", "string", "unique member of a group");
    uniqueMembers.setMultiValued(true);
    groupSchema.addAttributeDefinition(uniqueMembers);
    groupSchema.addAttributeDefinition("dn", "string", "Directory Path");
    groupSchema.addAttributeDefinition("o", "string", "organization this object belongs to");
    groupSchema.addAttributeDefinition("ou", "string", "organizational unit this object belongs to");
    groupSchema.addAttributeDefinition("owner", "string", "owner (of the object)");
    groupSchema.addAttributeDefinition("description", "string", "descriptive information");

    schemaList.add(groupSchema);

    return schemaList;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AttributeDefinition> getDefaultAttributes() {

    List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
    config.add(new AttributeDefinition("useSSL", "boolean", "Use SSL during connections", false, "false"));
    config.add(new AttributeDefinition("authorizationType", "string", "Authorization scheme", true, "simple"));
    config.add(new AttributeDefinition("user", "string", "Connection User", false, "cn=Admin,dc=example,dc=com"));
    // The password definition has no default value.
    config.add(new AttributeDefinition("password", "secret",
        "Connection User's Password"));
    // The port is stored as a string. buildConnectionURL rejects any value that does not convert
    // to a positive number.
    config.add(new AttributeDefinition("port", "string", "Port to connect", true, "389"));
    config.add(new AttributeDefinition("host", "string", "Hostname of LDAP server", true, "host.example.com"));
    config.add(new AttributeDefinition("searchScope", "string", "Default scope of searches", true,
        "SUBTREE"));
    config.add(new AttributeDefinition("group.searchScope", "string", "Default scope of searches", true,
            "SUBTREE"));
    config.add(new AttributeDefinition("searchDN", "string", "Place in ldap tree to start searches", true,
        "ou=People,dc=example, dc=com"));
    config.add(new AttributeDefinition("iterateSearchFilter", "string",
    "Optional filter to apply when iterating over account objects."));
    config.add(new AttributeDefinition("pageSize", "string",
    "Number of entries to request per page from the LDAP server.", false, "100"));
    config.add(new AttributeDefinition("groupMemberSearchDN", "string",
            "Where to start searching when resolving user's groups membership."));
    config.add(new AttributeDefinition("filterString", "string", "BranoBex Filter which can filter object after the've "
        + "been returned from the " + "underlying " + ""));
    config.add(new AttributeDefinition("groupMemberFilterString", "string", "Filter string template for querying group "
            + "membership. (e.g. (&(objectClass=$(objectClass)($(memberAttribute)=$(identity)))) )"));

    // The auth search attributes default to getDefaultAuthAttrs() and are marked multi-valued.
    AttributeDefinition searchAttributes = new AttributeDefinition("authSearchAttributes", "string",
        "Attribute that will be used when authenticating to this application using pass-through authentication",
        false, getDefaultAuthAttrs());
    searchAttributes.setMulti(true);
    config.add(searchAttributes);

    return config;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Application.Feature> getSupportedFeatures() {
	// Only these three features are reported.
	List<Application.Feature> features = new ArrayList<Application.Feature>();

	features.add(Application.Feature.AUTHENTICATE);
	features.add(Application.Feature.MANAGER_LOOKUP);
	features.add(Application.Feature.SEARCH);

    return features;
  }

  /**
   * Builds the LDAP connection URL from the configured host and port.
   *
   * @throws ConnectorException if the port is not a positive number
   */
  private String buildConnectionURL() throws ConnectorException  {

    String host = getObligatoryStringAttribute("host");
    String port = getObligatoryStringAttribute("port");
    // A port of "0" or "-1" is rejected here with an invalid-port configuration error.
    if (Util.atoi(port) <= 0) {
      InvalidConfigurationException ex = new InvalidConfigurationException();
      ex.setDetailedError("ldap_error_message_invalid_port", new Object[] { port });
      ex.setPossibleSuggestion("ldap_error_suggestion_invalid_port", new Object[0]);
      throw ex;
    }

    return new String("ldap://" + host + ":" + port);
  }

  protected String buildDefaultFilterString(String nativeType) throws ConnectorException, GeneralException {

    // For example, nativeType "inetOrgPerson" gives "(&(objectClass=inetOrgPerson))".
    String searchString = "(&(objectClass=" + nativeType + "))";

	// serverType must be set before this call. For RACFLDAP the filter ignores nativeType
	// entirely.
	if (this.serverType.equalsIgnoreCase("RACFLDAP")) {
		searchString = "(racfid=*)";
	}

    if(log.isDebugEnabled()){ log.debug(_requestID + " SearchString: " + searchString); }

    return searchString;
  }

  /**
   * nativeType must not be null. It is compared case-insensitively, so "person" and
   * "INETORGPERSON" both count as user types.
   */
  protected boolean isUserType(String nativeType) {

    boolean isUser = false;
    if (("User".compareToIgnoreCase(nativeType) == 0)
        || ("Person".compareToIgnoreCase(nativeType) == 0)
        || ("organizationalPerson".compareToIgnoreCase(nativeType) == 0)
        || ("inetOrgPerson".compareToIgnoreCase(nativeType) == 0)) {
      isUser = true;
    }

    return isUser;
  }

  /**
   * Returns an array of attributes.
   *
	 * @param objectType
   * @param options
   * @return attributes to return
   * @throws ConnectorException
   */
  protected String[] getAttrNames(String objectType, Map<String, Object> options) throws ConnectorException {

	  if(log.isDebugEnabled()){ log.debug(_requestID + " Within getAttrNames()"); }
    String[] attrArray = null;

    // builds a list of attributes to retrieve for this object type
    List<String> attrsToGet = getAttributesToRetrieve(objectType, options);

    if (attrsToGet == null) {
      attrsToGet = new ArrayList<String>();
    }

    // get the attribute name for revoked account
    String revokeAttr = getStringAttribute("revokeAttr");

    // If we dont have a revoke attribute specified, only log it
    if (null == revokeAttr) {
      if(log.isDebugEnabled()){log.debug(
          _requestID + " Cannot fetch revoke information of user as no revoke attribute has been specified");}
    } else if (!attrsToGet.contains(revokeAttr)) {
      if(log.isDebugEnabled()){ log.debug(_requestID + " Including revoke attribute: " + revokeAttr);}
      attrsToGet.add(revokeAttr);
    }

    // Get the name of the attribute name for locked account
    String lockAttr = getStringAttribute("lockAttr");

    // If we dont have a lock attribute specified, only log it
    if (null == lockAttr) {
      if(log.isDebugEnabled()){log.debug(
          _requestID + " Cannot fetch locked information of user as no lock attribute has been specified");}
    } else if (!attrsToGet.contains(lockAttr)) {
      if(log.isDebugEnabled()){ log.debug(_requestID + " Including lock attribute: " + lockAttr);}
      attrsToGet.add(lockAttr);
    }

    // ADAM adds memberOf and objectguid, while AD adds only objectguid. A null serverType adds
    // neither.
    if (this.serverType != null) {
    	if (this.serverType.equalsIgnoreCase("ADAM")) {
    		if(log.isDebugEnabled()){ log.debug(_requestID + " Server type is ADAM. Including memberOf attribute"); }
    		if (!attrsToGet.contains("memberOf")) {
    			attrsToGet.add("memberOf");
    		}
    		if (!attrsToGet.contains("objectguid")) {
    			attrsToGet.add("objectguid");
    		}
    	}
    	else if (this.serverType.equalsIgnoreCase("AD")) {
    		if (!attrsToGet.contains("objectguid")) {
    			attrsToGet.add("objectguid");
    		}
    	}
    }
    // Get the explicityIncludeObjectClass flag from options. Whenever explicity include object class flag is true,
    // object class is included in the attributes to return.
    if (Util.getBoolean(options, "explicityIncludeObjectClass")) {
      if (!attrsToGet.contains("objectClass")) {
        if(log.isDebugEnabled()){ log.debug(_requestID + " Including objectclass attribute");}
        attrsToGet.add("objectClass");
      }
    }

    // Get additional attribute names from options and adds them to the search attributes list
    if (null != options && options.containsKey("additionalAttrs")) {
      Object obj = options.get("additionalAttrs");
      // additionalAttrs is honoured only when it is a String[]; a value of any other type is
      // ignored. Null and empty entries are skipped. Unlike the attributes above, these entries
      // are not checked for duplicates.
      if (obj instanceof String[]) {
        String[] additionalAttrs = (String[]) (String[]) obj;
        if (null != additionalAttrs && additionalAttrs.length > 0) {
          for (int i = 0; i < additionalAttrs.length; i++) {
            String attr = additionalAttrs[i];
            if (attr != null && !attr.equalsIgnoreCase("")) {
              attrsToGet.add(attr);
            }
          }
        }
      }
    }

    // An empty list yields null rather than an empty array, so the search then returns every
    // attribute instead of none.
    if ((attrsToGet != null) && (!attrsToGet.isEmpty())) {
      attrArray = (String[]) (String[]) attrsToGet.toArray(new String[attrsToGet.size()]);
    }

    if (log.isDebugEnabled()) {
      log.debug(_requestID + " Exiting getAttrNames()");
    }

    return attrArray;
  }

  protected LdapContext connect() throws ConnectorException {
    LdapContext ldapContext = null;

    Hashtable<String, Object> env = new Hashtable<String, Object>();

    // The settings map replaces the empty Hashtable created just above.
    env = getConnectionSettings();

    try {

      ldapContext = new InitialLdapContext(env, null);

      if ( env.containsKey(Context.PROVIDER_URL) && log.isDebugEnabled())
    	  log.debug(_requestID + " Connected server with url:" + env.get(Context.PROVIDER_URL));

      return ldapContext;

    } catch (AuthenticationException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (AuthenticationNotSupportedException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (InvalidNameException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (InvalidAttributeValueException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (OperationNotSupportedException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (NoPermissionException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (CommunicationException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;

    } catch (NamingException e) {

      ConnectorException conexcp = exceptionBucketing(e);
      throw conexcp;
    } catch (NumberFormatException e) {

      ConnectorException conexcp = exceptionBucketing(e);

      throw conexcp;

    }

  }

}
