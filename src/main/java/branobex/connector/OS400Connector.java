/*
 * Reads user and group profiles from an OS/400 system through the IBM Toolbox for Java, turns them
 * into ResourceObjects, and checks user passwords. Each public operation opens its own AS400
 * session with getConnection. That method builds a plain or SSL session from the host, user,
 * password, proxy and SSL settings and validates sign-on. getObject, authenticate and
 * testConfiguration close the session in a finally block, while iterateObjects hands it to an
 * OS400ObjectIterator that closes it in close(). buildObject fills each attribute by calling a
 * no-argument getter found by reflection, so attributes without a matching getter are silently
 * skipped.
 */
package branobex.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.SecureAS400;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserGroup;
import com.ibm.as400.access.UserList;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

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

/**
 * OS400Connector. This connector will provide connectivity to 
 * OS400 systems. This connector provides read access to users and groups
 * and authentication of users on the system.
 */

public class OS400Connector extends AbstractConnector {
    /**
     * Shared logger; the inner iterator also writes its close warnings through this static field.
     */
    private static Log log = LogFactory.getLog(OS400Connector.class);

    /**
     * Returned unchanged by getConnectorType.
     */
    public static final String CONNECTOR_TYPE = "OS400 Connector";
    
    /**
     * Optional proxy as serverName[:port]. When getStringAttribute returns a non-null value,
     * getConnection uses the AS400 or SecureAS400 constructor that takes a proxy argument.
     */
    public static final String CONFIG_PROXY = "proxyServer";
    /**
     * Boolean setting; when true, getConnection builds a SecureAS400 instead of a plain AS400.
     */
    public static final String CONFIG_USE_SSL = "useSSL";


    // Alphabetized list of user profile attributes we support. 
    public static final String ATTR_ACCOUNT_CODE = "accountingCode";
    public static final String ATTR_ASSISTANCE_LEVEL = "assistanceLevel";
    public static final String ATTR_ATTENTION_KEY_HANDLING_PROGRAM = "attentionKeyHandlingProgram";
    public static final String ATTR_CHARACTER_CODE_SET_ID = "CCSID";
    public static final String ATTR_CHARACTER_IDENTIFIER_CONTROL = "CHRIDControl";
    public static final String ATTR_COUNTRY_ID = "countryID";
    public static final String ATTR_CURRENT_LIBRARY_NAME = "currentLibraryName";
    public static final String ATTR_SET_PASSWORD_TO_EXPIRE = "daysUntilPasswordExpire";
    public static final String ATTR_DESCRIPTION = "Description";
    public static final String ATTR_DISPLAY_SIGN_ON_INFORMATIN = "displaySignOnInformation";
    public static final String ATTR_GROUP_AUTHORITY = "groupAuthority";
    public static final String ATTR_GROUP_AUTHORITY_TYPE = "groupAuthorityType";
    public static final String ATTR_GROUP_ID = "groupID";
    public static final String ATTR_GROUP_ID_NUMBER = "groupIDNumber";
    public static final String ATTR_GROUP_PROFILE_NAME = "groupProfileName";
    public static final String ATTR_HIGHEST_SCHEDULEING_PRIRORITY = "highestSchedulingPriority";
    public static final String ATTR_HOME_DIR = "homeDirectory";
    public static final String ATTR_IASP_NAMES = "IASPNames";
    public static final String ATTR_INITIAL_MENU = "initialMenu";
    public static final String ATTR_INITIAL_PROGRAM = "initialProgram";
    public static final String ATTR_JOB_DESCRIPTION = "jobDescription";
    public static final String ATTR_KEYBOARD_BUFFERING = "keyboardBuffering";
    public static final String ATTR_LANGUAGE_ID = "languageID";
    public static final String ATTR_LIMIT_CAPABILITIES = "limitCapabilities";
    public static final String ATTR_LIMIT_DEVICE_SESSIONS = "limitDeviceSessions";
    public static final String ATTR_LOCALE_JOB_ATTRIBUTE = "localeJobAttributes";
    public static final String ATTR_LOCALE = "localePathName";
    public static final String ATTR_MAX_STORAGE = "maximumStorageAllowed";
    public static final String ATTR_MESSAGE_QUEUE = "messageQueue";
    public static final String ATTR_MESSAGE_QUEUE_DELIVERY = "messageQueueDeliveryMethod";
    public static final String ATTR_MESSAGE_QUEUE_SEVERITY = "messageQueueSeverity";
    /**
     * Identity attribute of the account schema; buildObject throws if its getter returns null for
     * a profile.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_OBJECT_AUDITING_VALUE = "objectAuditingValue";
    public static final String ATTR_MESSAGE_OUTPUT_QUEUE = "outputQueue";
    public static final String ATTR_OWNER = "owner";
    public static final String ATTR_PASSWORD_CHANGE_BLOCK = "passwordChangeBlock";
    public static final String ATTR_PASSWORD_EXPIRATION_INTERVAL = "passwordExpirationInterval";
    public static final String ATTR_PASSWORD_EXPIRATION_DATE = "passwordExpireDate";
    public static final String ATTR_PASSWORD_LAST_CHANGE_DATE = "passwordLastChangedDate";
    public static final String ATTR_PREVIOUS_SIGNON_DATE = "previousSignedOnDate";
    public static final String ATTR_PRINT_DEVICE = "printDevice";
    public static final String ATTR_FAILED_SIGNONS = "signedOnAttemptsNotValid";
    public static final String ATTR_SORT_SEQUENCE_TABLE = "sortSequenceTable";
    public static final String ATTR_SPECIAL_AUTHORITIES = "specialAuthority";
    public static final String ATTR_SPECIAL_ENVIRONMENT = "specialEnvironment";
    public static final String ATTR_STATUS = "status";
    public static final String ATTR_STORAGE_USED = "storageUsed";
    public static final String ATTR_SUPPLEMENTAL_GROUPS = "supplementalGroups";
    public static final String ATTR_USER_AUDIT_LEVEL = "userActionAuditLevel";
    public static final String ATTR_USER_CLASS = "userClassName";
    /**
     * Display attribute of both schemas; a null value only leaves the ResourceObject's name null.
     */
    public static final String ATTR_USER_ID= "userID";
    public static final String ATTR_USER_OPTIONS = "userOptions";
    public static final String ATTR_USER_PROFILE = "userProfileName";
    

    // Configuration options on the schema that indicate what type of users
    // should be returned in the iteration.     
    public static final String CONFIG_USER_INFO = "userInfo";
    /**
     * Values NONE and NOGROUP map to UserList constants; any other non-empty value is passed to
     * UserList as the group information, as written.
     */
    public static final String CONFIG_GROUP_INFO = "groupInfo";
    /**
     * ALL maps to UserList.ALL; any other non-empty value is passed to UserList as the profile
     * information, as written.
     */
    public static final String CONFIG_PROFILE_INFO = "userProfile";
    
    /**
     * Added only to the group schema, as a multi-valued string attribute.
     */
    public static final String ATTR_GROUP_MEMBERS = "members";


    /**
     * Constructor
     * @param app
     */
    public OS400Connector(Application app) {
        super(app);
    }

    /*
     * (non-Javadoc)
     * @see branobex.connector.AbstractConnector#getConnectorType()
     */
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Build and return OS400 User Schema.
     * 
     * @return Schema User Schema
     */
    public Schema getUserSchema() {
        // A new Schema is built on every call, so getDefaultSchemas can reshape a second copy into
        // the group schema without changing the account schema.
        Schema userSchema = new Schema("account", "account");
        // Identity and display values are fetched by buildObject through the same reflective
        // getters as every other attribute, using these attribute names.
        userSchema.setIdentityAttribute(ATTR_NAME);
        userSchema.setDisplayAttribute(ATTR_USER_ID);

        // Every attribute here is declared as a string; non-array getter results are passed
        // through coerceValue with this definition before being stored.
        userSchema.addAttributeDefinition(ATTR_ACCOUNT_CODE, AttributeDefinition.TYPE_STRING, ATTR_ACCOUNT_CODE);
        userSchema.addAttributeDefinition(ATTR_ASSISTANCE_LEVEL, AttributeDefinition.TYPE_STRING, ATTR_ASSISTANCE_LEVEL);
        userSchema.addAttributeDefinition(ATTR_ATTENTION_KEY_HANDLING_PROGRAM, AttributeDefinition.TYPE_STRING,
                ATTR_ATTENTION_KEY_HANDLING_PROGRAM);
        userSchema.addAttributeDefinition(ATTR_CHARACTER_CODE_SET_ID, AttributeDefinition.TYPE_STRING,
                ATTR_CHARACTER_CODE_SET_ID);
        userSchema.addAttributeDefinition(ATTR_CHARACTER_IDENTIFIER_CONTROL, AttributeDefinition.TYPE_STRING,
                ATTR_CHARACTER_IDENTIFIER_CONTROL);
        userSchema.addAttributeDefinition(ATTR_COUNTRY_ID, AttributeDefinition.TYPE_STRING, ATTR_COUNTRY_ID);
        userSchema.addAttributeDefinition(ATTR_CURRENT_LIBRARY_NAME, AttributeDefinition.TYPE_STRING,
                ATTR_CURRENT_LIBRARY_NAME);
        userSchema.addAttributeDefinition(ATTR_SET_PASSWORD_TO_EXPIRE, AttributeDefinition.TYPE_STRING,
                ATTR_SET_PASSWORD_TO_EXPIRE);
        userSchema.addAttributeDefinition(ATTR_DESCRIPTION, AttributeDefinition.TYPE_STRING, ATTR_DESCRIPTION);

        userSchema.addAttributeDefinition(ATTR_DISPLAY_SIGN_ON_INFORMATIN, AttributeDefinition.TYPE_STRING,
                ATTR_DISPLAY_SIGN_ON_INFORMATIN);
        userSchema.addAttributeDefinition(ATTR_GROUP_AUTHORITY, AttributeDefinition.TYPE_STRING, ATTR_GROUP_AUTHORITY);
        userSchema.addAttributeDefinition(ATTR_GROUP_AUTHORITY_TYPE, AttributeDefinition.TYPE_STRING,
                ATTR_GROUP_AUTHORITY_TYPE);
        userSchema.addAttributeDefinition(ATTR_GROUP_PROFILE_NAME, AttributeDefinition.TYPE_STRING,
                ATTR_GROUP_PROFILE_NAME);
        userSchema.addAttributeDefinition(ATTR_HIGHEST_SCHEDULEING_PRIRORITY, AttributeDefinition.TYPE_STRING,
                ATTR_HIGHEST_SCHEDULEING_PRIRORITY);

        userSchema.addAttributeDefinition(ATTR_HOME_DIR, AttributeDefinition.TYPE_STRING, ATTR_HOME_DIR);
        // Declared multi-valued. buildObject turns any array a getter returns into a list,
        // whatever the definition says, and drops empty arrays.
        userSchema.addMultiValuedAttributeDefinition(ATTR_IASP_NAMES, AttributeDefinition.TYPE_STRING, ATTR_IASP_NAMES);
        userSchema.addAttributeDefinition(ATTR_INITIAL_MENU, AttributeDefinition.TYPE_STRING, ATTR_INITIAL_MENU);
        userSchema.addAttributeDefinition(ATTR_INITIAL_PROGRAM, AttributeDefinition.TYPE_STRING, ATTR_INITIAL_PROGRAM);
        userSchema.addAttributeDefinition(ATTR_JOB_DESCRIPTION, AttributeDefinition.TYPE_STRING, ATTR_JOB_DESCRIPTION);

        userSchema.addAttributeDefinition(ATTR_KEYBOARD_BUFFERING, AttributeDefinition.TYPE_STRING,
                ATTR_KEYBOARD_BUFFERING);
        userSchema.addAttributeDefinition(ATTR_LANGUAGE_ID, AttributeDefinition.TYPE_STRING, ATTR_LANGUAGE_ID);
        userSchema.addAttributeDefinition(ATTR_LIMIT_CAPABILITIES, AttributeDefinition.TYPE_STRING,
                ATTR_LIMIT_CAPABILITIES);
        userSchema.addAttributeDefinition(ATTR_LIMIT_DEVICE_SESSIONS, AttributeDefinition.TYPE_STRING,
                ATTR_LIMIT_DEVICE_SESSIONS);
        userSchema.addMultiValuedAttributeDefinition(ATTR_LOCALE_JOB_ATTRIBUTE, AttributeDefinition.TYPE_STRING,
                ATTR_LOCALE_JOB_ATTRIBUTE);

        userSchema.addAttributeDefinition(ATTR_LOCALE, AttributeDefinition.TYPE_STRING, ATTR_LOCALE);
        userSchema.addAttributeDefinition(ATTR_MAX_STORAGE, AttributeDefinition.TYPE_STRING, ATTR_MAX_STORAGE);
        userSchema.addAttributeDefinition(ATTR_MESSAGE_QUEUE, AttributeDefinition.TYPE_STRING, ATTR_MESSAGE_QUEUE);
        userSchema.addAttributeDefinition(ATTR_MESSAGE_QUEUE_DELIVERY, AttributeDefinition.TYPE_STRING,
                ATTR_MESSAGE_QUEUE_DELIVERY);
        userSchema.addAttributeDefinition(ATTR_MESSAGE_QUEUE_SEVERITY, AttributeDefinition.TYPE_STRING,
                ATTR_MESSAGE_QUEUE_SEVERITY);

        userSchema.addAttributeDefinition(ATTR_NAME, AttributeDefinition.TYPE_STRING, ATTR_NAME);
        userSchema.addAttributeDefinition(ATTR_OBJECT_AUDITING_VALUE, AttributeDefinition.TYPE_STRING,
                ATTR_OBJECT_AUDITING_VALUE);
        userSchema.addAttributeDefinition(ATTR_MESSAGE_OUTPUT_QUEUE, AttributeDefinition.TYPE_STRING,
                ATTR_MESSAGE_OUTPUT_QUEUE);
        userSchema.addAttributeDefinition(ATTR_OWNER, AttributeDefinition.TYPE_STRING, ATTR_OWNER);
        userSchema.addAttributeDefinition(ATTR_PASSWORD_CHANGE_BLOCK, AttributeDefinition.TYPE_STRING,
                ATTR_PASSWORD_CHANGE_BLOCK);
        userSchema.addAttributeDefinition(ATTR_PASSWORD_EXPIRATION_INTERVAL, AttributeDefinition.TYPE_STRING,
                ATTR_PASSWORD_EXPIRATION_INTERVAL);
        userSchema.addAttributeDefinition(ATTR_PASSWORD_EXPIRATION_DATE, AttributeDefinition.TYPE_STRING,
                ATTR_PASSWORD_EXPIRATION_DATE);
        userSchema.addAttributeDefinition(ATTR_PASSWORD_LAST_CHANGE_DATE, AttributeDefinition.TYPE_STRING,
                ATTR_PASSWORD_LAST_CHANGE_DATE);
        userSchema.addAttributeDefinition(ATTR_PREVIOUS_SIGNON_DATE, AttributeDefinition.TYPE_STRING,
                ATTR_PREVIOUS_SIGNON_DATE);

        userSchema.addAttributeDefinition(ATTR_PRINT_DEVICE, AttributeDefinition.TYPE_STRING, ATTR_PRINT_DEVICE);
        userSchema.addAttributeDefinition(ATTR_FAILED_SIGNONS, AttributeDefinition.TYPE_STRING, ATTR_FAILED_SIGNONS);
        userSchema.addAttributeDefinition(ATTR_SORT_SEQUENCE_TABLE, AttributeDefinition.TYPE_STRING,
                ATTR_SORT_SEQUENCE_TABLE);
        userSchema.addMultiValuedAttributeDefinition(ATTR_SPECIAL_AUTHORITIES, AttributeDefinition.TYPE_STRING,
                ATTR_SPECIAL_AUTHORITIES);
        userSchema.addAttributeDefinition(ATTR_SPECIAL_ENVIRONMENT, AttributeDefinition.TYPE_STRING,
                ATTR_SPECIAL_ENVIRONMENT);

        userSchema.addAttributeDefinition(ATTR_STATUS, AttributeDefinition.TYPE_STRING, ATTR_STATUS);
        userSchema.addAttributeDefinition(ATTR_STORAGE_USED, AttributeDefinition.TYPE_STRING, ATTR_STORAGE_USED);
        userSchema.addMultiValuedAttributeDefinition(ATTR_SUPPLEMENTAL_GROUPS, AttributeDefinition.TYPE_STRING,
                ATTR_SUPPLEMENTAL_GROUPS);
        userSchema.addMultiValuedAttributeDefinition(ATTR_USER_AUDIT_LEVEL, AttributeDefinition.TYPE_STRING,
                ATTR_USER_AUDIT_LEVEL);
        userSchema.addAttributeDefinition(ATTR_USER_CLASS, AttributeDefinition.TYPE_STRING, ATTR_USER_CLASS);

        userSchema.addAttributeDefinition(ATTR_USER_ID, AttributeDefinition.TYPE_STRING, ATTR_USER_ID);
        userSchema.addMultiValuedAttributeDefinition(ATTR_USER_OPTIONS, AttributeDefinition.TYPE_STRING,
                ATTR_USER_OPTIONS);
        userSchema.addAttributeDefinition(ATTR_USER_PROFILE, AttributeDefinition.TYPE_STRING, ATTR_USER_PROFILE);

        return userSchema;
    }

    /**
     * Build and return the OS400 account and group schemas.
     * 
     * @return List of the account and group schemas
     */
    public List<Schema> getDefaultSchemas() {

        List<Schema> schemaList = new ArrayList<Schema>();
        
        Schema userSchema = getUserSchema();
        schemaList.add(userSchema);
     
        // Starts from a fresh copy of the whole account schema, so groups carry every user
        // attribute plus members and groupID.
        Schema groupSchema = getUserSchema(); 
        groupSchema.setObjectType("group");
        groupSchema.addMultiValuedAttributeDefinition(ATTR_GROUP_MEMBERS, AttributeDefinition.TYPE_STRING,
                ATTR_GROUP_MEMBERS);
        groupSchema.addAttributeDefinition(ATTR_GROUP_ID, AttributeDefinition.TYPE_STRING, ATTR_GROUP_ID);
        // Replaces the name identity set by getUserSchema. Group objects are therefore keyed by
        // the groupID getter's value, and buildObject fails for any group whose value is null.
        groupSchema.setIdentityAttribute(ATTR_GROUP_ID);
        
        groupSchema.setNativeObjectType("group");
        schemaList.add(groupSchema);
        return schemaList;
    }

    /**
     * Return the default connector configuration attributes.
     * 
     * @return List
     */
    public List<AttributeDefinition> getDefaultAttributes() {

        // getConnection later reads host and user with getRequiredStringAttribute, password with
        // getEncryptedAttribute, and the proxy and SSL entries as optional values.
        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        config.add(new AttributeDefinition("host",
                AttributeDefinition.TYPE_STRING, "Host", true));
        config.add(new AttributeDefinition(
                "user",
                AttributeDefinition.TYPE_STRING,
                "The user profile name to use to authenticate to the system. " +
                "If running on i5/OS, *CURRENT may be used to specify the current user ID.", true));
        config.add(new AttributeDefinition(
                "password",
                AttributeDefinition.TYPE_SECRET,
                "The user profile password to use to authenticate to the system. " +
                "If running on i5/OS, *CURRENT may be used to specify the current user ID."));
        config.add(new AttributeDefinition(CONFIG_PROXY, 
                AttributeDefinition.TYPE_STRING,
                "The name and port of the proxy server in the format serverName[:port]. " +
                "If no port is specified, a default will be used"));
        config.add(new AttributeDefinition(CONFIG_USE_SSL, 
                AttributeDefinition.TYPE_BOOLEAN,
                "Use SSL during communications. " +
                "This function requires an SSL capable system at release V4R4 or later."));
        return config;
    }

    /**
     * Returns a list of the supported features for this connector type.
     * @return List
     */
    public List<Application.Feature> getSupportedFeatures() {
        // Only authentication is advertised, matching the read and authenticate methods this class
        // provides.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.AUTHENTICATE);
        return features;
    }

    /**
     * Lookup the resource.Return back a user as a Resource Object. 
     * 
     * @param objectType Type of object to fetch
     * @param identity Identifier of the object
     * @param options Map of additional options
     * @return The specified ResourceObject
     * @throws ObjectNotFoundException
     * @throws SchemaNotDefinedException
     * @throws ConnectionFailedException
     * @throws ConnectorException
     */
    public ResourceObject getObject(String objectType, String identity,
            Map<String, Object> options) throws ObjectNotFoundException,
            SchemaNotDefinedException, ConnectionFailedException,
            ConnectorException {

        // Resolved before the try, so a schema lookup failure escapes as thrown instead of being
        // wrapped in ConnectorException.
        Schema schema = getSchema(objectType);
        ResourceObject ro = null;
        AS400 system = null;
        
        try {
            system = getConnection();
            Object o = null;
            
            // Group schemas load a UserGroup and other schemas a User. UserGroup extends User in
            // the Toolbox, so the casts below cover both.
            if (this.isGroup(schema)){
                o = new UserGroup(system,identity);
            }else{
                o = new User(system,identity);
            }
            
            // exists() asks the system whether the profile exists. A missing profile raises
            // ObjectNotFoundException, which the first catch rethrows unchanged so the generic
            // catch does not wrap it.
            if (o == null || !((User)o).exists()) {
                throw new ObjectNotFoundException(" object [" + identity
                + "] not found.");
            }

            ro = buildObject(schema, (User)o);
        } catch(ObjectNotFoundException e){
            //rethrow
            throw e;
        } catch (Exception e) {
            // Every other failure is wrapped here, including a ConnectorException from
            // getConnection or buildObject.
            throw new ConnectorException(e);
        } finally {
            // Runs on every path, so each lookup opens and closes its own session; closeConnection
            // ignores the null left when getConnection fails.
            closeConnection(system);
            system = null;
        }

        return ro;
    }

    /**
     * Return an OS400 Object iterator to walk the object 
     * set of the desired type.
     * 
     * @param objectType
     * @param filter
     * @param options
     * @throws ConnectorException
     */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
            Filter filter, Map<String, Object> options)
            throws ConnectorException {
        // get the schema
        Schema schema = getSchema(objectType);
        // Once the iterator is built it takes this connection over and releases it in
        // close(), so callers must close the iterator.
        AS400 system = getConnection();
        
        OS400ObjectIterator it = null;
        try {
            // If the constructor throws because prepare failed, it stays null and the finally
            // block closes the connection. On success the iterator owns the connection, and this
            // method must not close it.
            it = new OS400ObjectIterator(schema, system, options);
        } finally {
            if (it == null) {
                closeConnection(system);
            }
        }
        return it;
    }

    /**
     * Authenticate the provided user.
     * @param userName
     * @param password
     * @return ResourceObject
     * @throws ObjectNotFoundException
     * @throws AuthenticationFailedException
     */
    public ResourceObject authenticate(String userName, String password) throws ConnectorException, 
                                       ObjectNotFoundException, AuthenticationFailedException,
                                       ExpiredPasswordException {
        boolean              success = false;
        AS400                system = null;
        ResourceObject       ro = null;

        try {
            // Signs on with the configured service credentials. The caller's password is checked
            // separately by system.authenticate further down.
            system = getConnection();

            User user = new User(system, userName);
            // Checking existence first reports an unknown user as ObjectNotFoundException rather
            // than as a failed authentication.
            if (user == null || !user.exists()) {
                throw new ObjectNotFoundException("OS400 user [" + userName
                        + "] not found.");
            }
            
            // Built before the password check so that an expired-password error can pass the
            // populated account object to ExpiredPasswordException; this needs an account schema
            // to be defined.
            ro = buildObject(getSchema("account"), user);
            
            // A false result becomes AuthenticationFailedException; security errors raised instead
            // are sorted by return code in the first catch.
            success = system.authenticate(userName, password); 
            if (!success) {
                throw new AuthenticationFailedException(
                        "Unable to authenticate user [" + userName + "].");
            }
        }catch (com.ibm.as400.access.AS400SecurityException s) {
            // return code 7 signals an expired password
            if (s.getReturnCode() == 7) {
                // ro is non-null only if buildObject finished before the exception was raised; a
                // security error from exists() or buildObject passes null.
                throw new ExpiredPasswordException(userName, ro);
            }
            // Any other security return code is reported as a failed authentication, with the
            // Toolbox exception text appended.
            throw new AuthenticationFailedException("Unable to authenticate user ["
                    + userName + "]." + s.toString());
        } catch (IOException e) {
            throw new AuthenticationFailedException("Unable to authenticate user ["
                    + userName + "]." + e.toString());
        } catch (com.ibm.as400.access.ObjectDoesNotExistException e) {
            // A Toolbox not-found error from the lookup is mapped to the same
            // ObjectNotFoundException as the exists() check.
            throw new ObjectNotFoundException("OS400 user [" + userName + "] not found.");
        }catch (InterruptedException e) {
            throw new AuthenticationFailedException("Unable to authenticate user ["
                    + userName + "]." + e.toString());
        }catch (com.ibm.as400.access.ErrorCompletingRequestException e) {
            throw new AuthenticationFailedException("Unable to authenticate user ["
                    + userName + "]." + e.toString());
        }finally {
            // A ConnectorException from getConnection or buildObject is not caught above and
            // propagates unchanged; the session is still closed here.
            closeConnection(system);
            system = null;
        }
        
        return ro;
    }  
    
    /**
     * Test the OS400 connectivity.
     * @throws ConnectionFailedException
     * @throws ConnectorException
     */
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
        AS400 system = null;
        
        try {
            // Fails first if no account schema is configured, before any connection is attempted.
            getSchema("account");
            // Returning normally means the configured credentials passed validateSignon inside
            // getConnection; the session is then closed at once.
            system = getConnection();
        }finally {
            closeConnection(system);
            system = null;
        }
    }


    /**
     * Build Resource Object from User Object.
     * 
     * @param schema Schema of object to convert into
     * @param user  
     *            User
     * @return ResourceObject
     * @throws ConnectorException
     */
    protected ResourceObject buildObject(Schema schema, User user) throws ConnectorException {

        // figure out the identity
        String identityAttr = schema.getIdentityAttribute();
        // For the account schema this calls the name getter, and for the group schema the groupID
        // getter. A missing getter also yields null, so an identity attribute without a getter
        // always fails here.
        Object idVal = callGetter(user,identityAttr);
        if (idVal == null) {
            throw new ConnectorException("Identity attribute ["
                    + identityAttr + "] cannot be null.");
        }
        String id = idVal.toString();
        
        // figure out the name
        String nameAttr = schema.getDisplayAttribute();
        // The display value is optional; a null result leaves the ResourceObject nameless rather
        // than failing.
        Object nameVal = callGetter(user,nameAttr);
        String name = null;
        if ( nameVal != null ){
            name = nameVal.toString();
        }
        
        // build the object
        String type = schema.getObjectType();
        ResourceObject ro = new ResourceObject(id, name, type);
        
        // apply all of the attributes
        List<AttributeDefinition> attrs = schema.getAttributes();
        for (AttributeDefinition def : attrs) {
            // The same key from getInternalOrName selects the getter and names the attribute on
            // the ResourceObject.
            String attrName = def.getInternalOrName(); 
            Object val = callGetter(user,attrName);
           
            if (val != null) {
                
                // Example: a getter returning a two-element object array becomes an ArrayList of
                // those two elements in order, while a zero-length array adds no attribute. Only
                // arrays of objects are handled by this branch.
                if ( val.getClass().isArray() ){
                    if ( log.isDebugEnabled() ){
                        log.debug("Attribute [" + attrName + "] is an array.");
                    }
                    ArrayList<Object> objects = new ArrayList<Object>();
                    Object[] vals = (Object[])val;
                    if ( vals != null ){
                        for ( Object v : vals ){
                            objects.add(v);
                        }
                    }
                    if (Util.size(objects) > 0) {
                        ro.setAttribute(attrName, objects);
                    }
                } else {
                  // Scalar values are converted by coerceValue against the definition, and a null
                  // result leaves the attribute unset.
                  val = coerceValue(def, val);                  
                  if (val != null) {
                      ro.setAttribute(attrName, val);
                  }
                     
                }
            }
        }

        return ro;
    }

    /**
     * Call the getter method to retrieve the attribute value from the object.
     * 
     * @param user
     * @param attributeName
     * @return the attribute value, or null if there is no getter
     * @throws ConnectorException
     */
    private Object callGetter(User user, String attributeName) throws ConnectorException {
        
        Object val = null;
        try {
            // getMethod returns null instead of throwing when no getter exists, so unknown
            // attributes are skipped. Only failures of the invoked getter itself, which
            // Method.invoke wraps in InvocationTargetException, become ConnectorException.
            Method method = getMethod(user, attributeName);
            if (method != null) {
                Object[] paramsObj = new Object[0];
                val = method.invoke(user, paramsObj);
            } else {
                // log
                if (log.isDebugEnabled()) {
                    log.debug("Method for [" + attributeName
                            + "] not found. Skipping ...");
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return val;
    }

    /**
     * Resolve the no-argument getter declared on the object's class for the
     * given attribute, or null if it cannot be found.
     * 
     * @param user
     * @param attributeName The name of the attribute.
     */
    private Method getMethod(User user, String attributeName){
        
        Method method = null;
        try {
            Class[] params = new Class[0];
            Class clazz = user.getClass();
          
            if ( user instanceof UserGroup ){
                UserGroup group = (UserGroup)user;
                clazz = group.getClass();
            }

            // The method name is get followed by Util.capitalize of the attribute name, and the
            // lookup is exact and case-sensitive, so the schema spelling must match the getter's.
            String methodName = "get" + Util.capitalize(attributeName);
            if (log.isDebugEnabled()) {
                log.debug("Looking for method named [" + methodName
                        + "]");
            }
            // Class.getMethod also finds inherited public methods, so User getters resolve on a
            // UserGroup. A missing method raises NoSuchMethodException, which is logged below and
            // turns into a null return.
            method = clazz.getMethod(methodName, params);
        }catch(Exception e){
            if (log.isWarnEnabled()) {
                log.warn("Problem resolving method for attribute ["
                        + attributeName + "]", e);
            }
        }
        return method;
    }
    
 

    /**
     * Creates the Connection to OS400 and authenticates the credentials
     * provided.
     * 
     * @return system
     * @throws ConnectorException
     */
    private AS400 getConnection() throws ConnectorException {

        AS400 system = null;

        try {
            // host and user must be present, the password is read through getEncryptedAttribute,
            // and the proxy and SSL flag are optional.
            String host = getRequiredStringAttribute("host");

            String user = getRequiredStringAttribute("user");

            String password = getEncryptedAttribute("password");
            
            String proxy = getStringAttribute(CONFIG_PROXY);
            boolean useSSL = getBooleanAttribute(CONFIG_USE_SSL);

            // The SSL flag picks SecureAS400 or AS400, and a non-null proxy picks the constructor
            // that takes it, giving four combinations.
            if ( useSSL ){
                if ( proxy != null ){
                    system = new SecureAS400(host, user, password, proxy);    
                } else {
                    system = new SecureAS400(host, user, password);
                }
            } else {
                if ( proxy != null ){
                    system = new AS400(host, user, password, proxy);    
                } else {
                    system = new AS400(host, user, password);
                }
            }
            
            if (system == null) {
                throw new GeneralException("Unable to get system system object.");
            }

            // Turning GUI support off keeps the Toolbox from opening sign-on or prompt dialogs, so
            // problems surface as exceptions instead.
            if (system.isGuiAvailable()) {
                disableGui(system);
            }
            
            // authenticates the user
            system.validateSignon();

        } catch (Exception e) {
            // Disconnects whatever session was created before the failure, then wraps the error.
            // closeConnection tolerates the null left by a failed constructor.
            closeConnection(system);
            system = null;
            throw new ConnectorException(e);
        }

        return system;
    }
    
    /**
     * Disable any GUI objects.
     * @throws PropertyVetoException
     */
    private void disableGui(AS400 system) throws PropertyVetoException {
        try {
            system.setGuiAvailable(false); // disables any GUI components
        } catch (PropertyVetoException e) {
            if (log.isDebugEnabled()) {
                log.debug("Unable to disable gui interaction because a registered listener has rejected."
                        + e.getMessage());
            }
            // Rethrown so getConnection disconnects the session and wraps the error in
            // ConnectorException.
            throw e;
        }
    }

    /**
     * Closes the connection to OS400.
     */
    void closeConnection(AS400 system) {

        // Null-safe so finally blocks can call it whether or not getConnection succeeded;
        // disconnectAllServices ends the session's host services.
        if (system != null) {
            system.disconnectAllServices();
        }

    }

    /**
     * Iterator for an OS400 object type.  This iterator
     * will iterate and map OS400 User and UserGroup objects into a ResourceObject.
     *  
     */
    protected class OS400ObjectIterator extends AbstractObjectIterator {
        private Map<String, Object> _options;

        /**
         * Owned by the iterator from construction on; close() disconnects it and sets the field to
         * null.
         */
        private AS400 _system;

        /**
         * Null when prepare fails and after close(), in which case hasNext reports false.
         */
        private Enumeration _userEnum;

        /**
         * Kept so close() can release the Toolbox list after iteration.
         */
        private UserList _userList;

        /**
         * Constructor
         * 
         * @param schema
         *            Schema for Object Type being iterated over
         * @param system
         * @throws ConnectorException 
         */
        public OS400ObjectIterator(Schema schema, AS400 system,
                Map<String, Object> options) throws ConnectorException {
            // super(schema) and the field assignments must come before prepare, which reads
            // _schema and _system.
            super(schema);
            this._options = options;
            this._system = system;
            // Runs the list query eagerly, so a bad configuration or failed query surfaces from
            // iterateObjects rather than from hasNext.
            prepare();
        }

        /**
         * Prepares the specified object type.
         * 
         * @throws ConnectorException
         */
        private void prepare() throws ConnectorException {
        
            // The type of user information to return in the list.
            // User is the default value, group when iterating groups.
            String userInfo = UserList.USER;
            // The default selection follows the schema: groups for a group schema, users
            // otherwise.
            if ( isGroup(_schema) ) {
                userInfo = UserList.GROUP;
            }
            
            // If the user provided configuration information,
            // it overrides the default.
            String configuredUserInfo = (String) getSchemaConfig(_schema, OS400Connector.CONFIG_USER_INFO);
            // Matches are exact and case-sensitive. ALL, USER, GROUP and MEMBER map to UserList
            // constants, and any other value, for example lower-case all, is ignored so the
            // default stands.
            if ( Util.getString(configuredUserInfo) != null ){
                if ( "ALL".compareTo(configuredUserInfo) == 0 ) {
                    userInfo = UserList.ALL;
                } else if ( "USER".compareTo(configuredUserInfo) == 0 ) {
                    userInfo = UserList.USER;
                } else if ( "GROUP".compareTo(configuredUserInfo) == 0 ) {
                    userInfo = UserList.GROUP;
                } else if ( "MEMBER".compareTo(configuredUserInfo) == 0 ) {
                    userInfo = UserList.MEMBER;
                } 
            }
             
            // The type of group information to return in the list.
            // None is the default value.
            String groupInfo = UserList.NONE;
            String configuredGroupInfo = (String) getSchemaConfig(_schema, OS400Connector.CONFIG_GROUP_INFO);
            // Unlike userInfo, an unrecognized value is not ignored; it is passed to UserList as
            // the group information, as written.
            if ( Util.getString(configuredGroupInfo) != null ){
                if ( "NONE".compareTo(configuredGroupInfo) == 0 ) {
                    groupInfo = UserList.NONE;
                } else if ( "NOGROUP".compareTo(configuredGroupInfo) == 0 ) {
                    groupInfo = UserList.NOGROUP;
                } else {
                    groupInfo = configuredGroupInfo;
                } 
            }
            
            // The type of user profile information to retrieve.
            // All is the default value.
            String profileInfo = UserList.ALL;
            // ALL maps to the constant, and any other non-empty value reaches UserList as written.
            String configuredProfileInfo = (String) getSchemaConfig(_schema, OS400Connector.CONFIG_PROFILE_INFO);
            if ( Util.getString(configuredProfileInfo) != null ){
                if ( "ALL".compareTo(configuredProfileInfo) == 0 ) {
                    profileInfo = UserList.ALL;
                } else {
                    profileInfo = configuredProfileInfo;
                } 
            }

            // Setup the list the user information.
            _userList = new UserList(_system, userInfo, groupInfo, profileInfo);
            try {
                // A failure here is wrapped in ConnectorException, leaving _userEnum null and
                // making the constructor throw.
                _userEnum = _userList.getUsers();
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
        }

        public boolean hasNext() {
            boolean hasNext = false;
            if ( _userEnum != null ) {
                try {
                    // Iterator methods cannot throw checked exceptions, so enumeration errors are
                    // rethrown unchecked.
                    hasNext = _userEnum.hasMoreElements();
                }catch(Exception e){
                    throw new RuntimeException(e);
                }
                
            }
            return hasNext;
        }

        public ResourceObject next(){
            
            ResourceObject obj = null;
            
            try {
                // Each element is cast to User and built with the iterator's schema. Every
                // exception in this block is rethrown wrapped in a RuntimeException, including one
                // the enumeration raises when it has no more elements.
                User user = (User)_userEnum.nextElement();
                if ( user != null ) {
                    obj = buildObject(getSchema(), user);
                }
            }catch(Exception e){
                throw new RuntimeException(e);
            }
            // Reached only when the enumeration yields a null element.
            if ( obj == null ) {
                throw new NoSuchElementException("No more matching elements");
            }
            return obj;
        }

        public void close() {
            
            try {
                // Releases the list first, then drops the enumeration. Failures are only logged,
                // so the connection is still closed in finally.
                if ( _userList != null) {
                    _userList.close();
                    _userList = null;
                }
           
                if ( _userEnum != null ){
                    _userEnum = null;                   
                }
            }catch(Exception e){
                if (log.isWarnEnabled()) {
                    log.warn("Error closing iterator." + e.getMessage(), e);
                }
            } finally {
                closeConnection(_system);
                // Nulling the field makes a second close() harmless, since closeConnection ignores
                // null.
                _system = null;
            }
        
        }
    }
}
