package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.Environment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;
import branobex.tools.Util;

public class SAPInternalConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    /**
     * The same mapper instance as SAPConnector, so both classes map attributes identically.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = SAPConnector.ATTRIBUTE_MAPPER;

    // Partition being iterated, if any
    public branobex.object.Partition _partition = null;

    // Partition mode is enabled for the current iteration
    public boolean _enabled = false;

    // Enable Delta Aggregtaion
    public boolean _isDeltaAggregation;

    //Enable deltaEnable
    public boolean _isDeltaEnable;

    //Check If the Authentication is required
    public static boolean _isAuthReq;

    //If Authentication required assign user-name and password
    public static String _authUser;
    public static String _authPasswd;

    //Preferred language for fetching descripts.
    public static String _descriptionLanguage;

    //The application is a CUA system
    public boolean _isCUASystem;
    //if true then skip the code which will fetch license data.
    public boolean _skipLicenseData;

    public boolean _isEntityExisting;

    //To skip the maintainence of the Inactive roles
    public boolean _skipInactiveRoles;

    public boolean _validLicence = true;

    //To store the date
    public static String _aggrDate;

    //To store server time
    public static String _aggrTime;

    public String _prodPasswordValue;

    public boolean _isCUASetEmpty = false;

    public boolean _selfService;

    /**
     * Each instance owns its formatters. SimpleDateFormat is not thread-safe, so one instance must
     * not be shared across threads.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /*
     * Date format of the server dates.
     */
    private DateFormat serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Time format of the server times: HH:mm:ss
     */
    private DateFormat serverTimeFormatter = new SimpleDateFormat("HH:mm:ss");

    /**
     * Format of the license expiration date as a string.
     */
    private static String licenseDateFormatString = "yyyyMMdd";
    /**
     * License dates are read with the compact yyyyMMdd pattern and shown with licenseDateFormat as
     * dd.MM.yyyy.
     */
    private SimpleDateFormat df = new SimpleDateFormat(licenseDateFormatString);

    /**
     * This provide the actual string formatter for the expiration string
     */
    private DateFormat licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * The account object which is being built or returned by authenticate().
     */
    public static ResourceObject _object = null;

    /**
     * A delimiter which seperates the entries of multi value attributes when the
     * entries of a JCO Table are combined into a single string. No entry within the
     * table may ever be the same as this delimiter.
     */
    public static final String DELIMITER = "#";

    /**
     * Constant names of fields in JCO Tables
     */
    public static final String USERTYP = "USERTYP";
    public static final String TUTYPA = "TUTYPA"; //USER TYPE TABLE
    public static final String UTYPLONGTEXT = "UTYPLONGTEXT";
    public static final String UTYPTEXT = "UTYPTEXT";
    public static final String TUTYP = "TUTYP";

    private static final String UCLASSSYS = "UCLASSSYS";
    private static final String UCLASS = "UCLASS";
    private static final String UCLASSX = "UCLASSX";

    private static final String LIC_TYPE = "LIC_TYPE";
    private static final String RCVSYSTEM = "RCVSYSTEM";
    /**
     * The Java literal is a single backslash character.
     */
    private static final String DELIMITER_FOR_CUA_SYSTEM = "\\";
    private static final String FROM_DATE = "FROM_DAT";
    private static final String TO_DATE = "TO_DAT";
    private static final String AGR_NAME = "AGR_NAME";

    private static final String END_DATE_NOT_PRESENT = "noEndDate";
    private static final String START_DATE_NOT_PRESENT = "noStartDate";

    private static final String ACTIVITYGROUPS = "ACTIVITYGROUPS";
    private static final String ASSIGNMENT_TYPE = "ORG_FLAG";
    private static final String SUBSYSTEM = "SUBSYSTEM";
    private static final String X = "X";
    private static final String ADDLICENSE = "S";
    private static final String SETLICENSE = "R";

    //Return Code when user is not authorised to initial RFC
    private static final String ERROR_CODE_NO_AUTHORITY = "341";
    private static final String MSG_NO_AUTHORITY = "RFC_NO_AUTHORITY";
    private static final int AUTH_ERROR_CODE = 103;
    private static final int SERVER_DOWN_ERROR_CODE = 102;

    private HashMap<String, String> _licenseMap;

    protected static SAPJCODestinationProvider _provider;


    /**
     * Returns the shared destination data provider, creating it and registering
     * it with the JCo environment on first use.
     *
     * @return
     * @throws ConnectorException
     */
    public SAPJCODestinationProvider getProvider() throws ConnectorException {
        // Double-checked lock. _provider is static and shared by all instances, and JCo accepts
        // only one destination data provider per environment, so registration must happen exactly
        // once.
        if (_provider == null) {
            synchronized (SAPInternalConnector.class) {
                if (_provider == null) {
                    _provider = new SAPJCODestinationProvider();

                    /**
                     *  Register the Provider. This is synchronized since the provider
                     *  may only be registered once.
                     */
                    try {
                        Environment.registerDestinationDataProvider(_provider);
                    } catch (ExceptionInInitializerError ex) {
                        throw new ConnectorException("Destination Listener not initialized. Please make sure that all required libraries are in path.", ex);
                    } catch (Throwable t) {
                        throw new ConnectorException(t);
                    }
                }
            }
        }
        return _provider;
    }

    @Override
    public String getConnectorType() {
        // Connector metadata is served by SAPConnector; this class only handles the SAP calls.
        throw new UnsupportedOperationException("getConnectorType should be called on the SAPConnector");
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        throw new UnsupportedOperationException("getDEfaultSchemas should be called on the SAPConnector");
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        throw new UnsupportedOperationException("getDefaultAttributes should be called from the SAPConnector");
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        throw new UnsupportedOperationException("getSupportedFeatures should be called from the SAPConnector");
    }

    /**
     * The constructor resets the static authentication fields, so creating any instance clears the
     * authentication state seen by all others.
     */
    public SAPInternalConnector(Application app) {
        super(app);
        _isAuthReq = false;
        _authUser = null;
        _authPasswd = null;
        _isCUASystem = this.getBooleanAttribute("IsCUASystem");
        _descriptionLanguage = this.getStringAttribute("descriptionLanguage");
        _isEntityExisting = true;
        _skipLicenseData = this.getBooleanAttribute("skipLicenseData");
        _isDeltaAggregation = false;
        _skipInactiveRoles = this.getBooleanAttribute("skipInactiveRoles");
        _licenseMap = new HashMap<String, String>();
    }

    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        ResourceObject object = null;
        Schema schema = getSchema(objectType);
        //Initialize the currentObjectType
        initObjectType(schema);
        JCoDestination destination = null;
        destination = connect();
        getServerDateTime(destination);
        // License data is fetched only when the schema defines the contractual user type
        // attribute.
        if (schema.getAttributeDefinition("Contractual User Type ID") != null)
            populateActiveLicenses(destination);

        Map<String, Object> state = new HashMap<String, Object>();
        if (isAccount(schema)) {
            // Account identities are matched upper case; role and profile identities are used
            // exactly as given.
            identity = identity.toUpperCase();

            this.userExistanceCheck(destination, identity);

            object = buildAccountObject(destination, schema, identity, state, options);
        } else if (objectType.equals(ROLE_OBJECT) || objectType.equals(DEPRECATED_GROUP_OBJECT)) {
            this.roleExistanceCheck(destination, identity);
            object = buildGroupObject(destination, schema, identity, getBooleanAttribute("separateIndirectPermissions"), state);
        } else if (objectType.equals(PROFILE_OBJECT)) {
            this.profileExistanceCheck(destination, identity);
            object = buildGroupObject(destination, schema, identity, getBooleanAttribute("separateIndirectPermissions"), state);
        }

        return object;
    }

    private void profileExistanceCheck(JCoDestination destination, String identity) throws ConnectorException, ObjectNotFoundException {
        List<String> fields = new ArrayList<String>();
        List<String> conditions = new ArrayList<String>();
        fields.add("PROFN");
        // Quotes in the identity are doubled to keep it inside the literal
        conditions.add("PROFN = '" + String.valueOf(identity).replace("'", "''") + "'");

        // A profile exists when it is found as a single profile in UST10S or, failing that, as a
        // composite profile in UST10C.
        List<String> singleProfileList = querySAPTable(destination, "UST10S", conditions, fields, "DATA", DELIMITER);
        if (Util.isEmpty(singleProfileList)) {

            List<String> compositeProfileList = querySAPTable(destination, "UST10C", conditions, fields, "DATA", DELIMITER);
            if (Util.isEmpty(compositeProfileList)) {
                throw new ObjectNotFoundException("Object Not Found " + identity);
            }

        }
    }

    private void roleExistanceCheck(JCoDestination destination, String identity) throws ConnectorException, ObjectNotFoundException {
        List<String> fields = new ArrayList<String>();
        List<String> conditions = new ArrayList<String>();
        fields.add("AGR_NAME");
        // Quotes in the identity are doubled to keep it inside the literal
        conditions.add("AGR_NAME = '" + String.valueOf(identity).replace("'", "''") + "'");

        List<String> roleList = querySAPTable(destination, "AGR_DEFINE", conditions, fields, "DATA", DELIMITER);
        if (Util.isEmpty(roleList)) {
            throw new ObjectNotFoundException("Object Not Found " + identity);
        }
    }

    //Initialize the currentObjectType member field
    private void initObjectType(Schema objectType) throws ConnectorException {
        // A null schema is rejected. An unrecognised object type leaves _currentObjectType
        // unchanged.
        if (objectType != null) {
            if (objectType.getObjectType().equals("account"))
                _currentObjectType = ObjectType.ACCOUNT;
            else if (objectType.getObjectType().equals(ROLE_OBJECT) || objectType.getObjectType().equals(DEPRECATED_GROUP_OBJECT))
                _currentObjectType = ObjectType.ROLE;
            else if (objectType.getObjectType().equals(PROFILE_OBJECT))
                _currentObjectType = ObjectType.PROFILE;
        } else
            throw new ConnectorException("Invalid objectType " + objectType);

    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
                                                            Map<String, Object> options) throws ConnectorException {
        SAPJCOIterator iterator = null;
        Schema schema = getSchema(objectType);
        initObjectType(schema);


        _operationType = OperationTypes.ITERATEOBJECT;
        if (!Util.isEmpty(options)) {

            // _enabled is only set when a partition is passed; partitionMode is read from the
            // schema configuration.
            _partition = (Partition) options.get("partition");
            if (null != _partition) {
                //Enable Partiiton
                this._enabled = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));

            }
            _isDeltaAggregation = Util.otob(options.get("deltaAggregation"));
            log.debug(" Delta aggregation  " + _isDeltaAggregation);
            log.debug(" partition   " + this._enabled);

            // Partitioned and delta aggregation are mutually exclusive. Both flags are only
            // updated when options are given, otherwise the values from the previous call are
            // kept.
            if(this._enabled && _isDeltaAggregation)
                throw new ConnectorException("Delta aggregation and Partition cannot be enabled at same time ");
        }
        // Every non-account schema, roles and profiles alike, is iterated by the group iterator.
        if (isAccount(schema))
            iterator = new SAPJCOAccountIterator(schema);
        else
            iterator = new SAPJCOGroupIterator(schema);


        iterator.init();
        return iterator;
    }


    /**
     * Load the active license codes.
     *
     * @param destination
     * @throws ConnectorException
     */
    private void populateActiveLicenses(JCoDestination destination) throws ConnectorException {
        List<String> conditions = new ArrayList<String>(1);
        List<String> fields = new ArrayList<String>(1);
        conditions.add("ACTIVE = 'X'");
        fields.add(USERTYP);
        try {
            List<String> licenseTypes = querySAPTable(destination, TUTYPA, conditions, fields, "DATA");
            if (!Util.isEmpty(licenseTypes)) {
                getLicenseDescription(destination, licenseTypes);
            }

            if (log.isDebugEnabled())
                log.debug("Active license type list :" + licenseTypes);

        } catch (ConnectorException e) {
            // An error without a code is rethrown. Code 126 falls back to loading descriptions
            // with no active type list. Any other code ends the method with no license
            // descriptions loaded.
            if (Util.isEmpty(e.getErrorCode())) {
                throw e;
            } else if (e.getErrorCode().equals(String.valueOf(126))) {
                /**
                 * The service user has no access to the TUTYPA table: log a warning
                 * and load the license descriptions without the active types.
                 */
                Schema schema = getSchema("account");
                String user = (String) getRequiredSchemaConfig(schema, "user");
                if (log.isWarnEnabled())
                    log.warn("Service user does not have acccess to TUTYPA table. User:" + user);
                getLicenseDescription(destination, null);
            }
        }
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(branobex.object.Partition partition) throws ConnectorException {
        String objectType = partition.getObjectType();
        // A partition with no object type is iterated as accounts.
        if (Util.isNullOrEmpty(objectType)) {
            objectType = "account";
        }
        HashMap<String, Object> ops = new HashMap<String, Object>();
        ops.put("partition", partition); // add partition obj to options
        return iterateObjects(objectType, null, ops);
    }


    /**
     * Builds one partition for each configured partition statement.
     *
     * @param {@inheritDoc}
     * @return All partitions if partitioning is enabled, null if it is not
     * enabled or there are no partition statements configured.
     * @throws ConnectorException
     */
    @Override
    public List<branobex.object.Partition> getIteratorPartitions(String objectType,
                                                                  int suggestedPartitionCount,
                                                                  Filter filter,
                                                                  Map<String, Object> ops)
            throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug("Inside getIterator Partition");

        List<branobex.object.Partition> partitions = new ArrayList<branobex.object.Partition>();
        List<String> filtered = null;

        Schema schema = getSchema(objectType);
        boolean enabled = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));
        if (enabled) {
            List<String> statementList = Util.asList(getSchemaConfig(schema, "partitionStatements", isAccount(schema)));
            // An empty statement list throws, but a list whose entries are all null or empty is
            // filtered to nothing and returns null without an error.
            if (Util.size(statementList) > 0) {
                filtered = filterNullStatements(statementList);
                if (Util.size(filtered) > 0) {

                    for (int i = 0; i < filtered.size(); i++) {
                        String statement = filtered.get(i);
                        branobex.object.Partition partition = new branobex.object.Partition();
                        // The index is zero-based and shown one-based, e.g. "Account partition 1
                        // of 3. Statement = A-H".
                        partition.setName(getPartitionName(objectType, i, filtered.size(), statement));
                        partition.setAttribute("partitionStatement", statement);
                        partition.setObjectType(objectType);
                        partitions.add(partition);
                    }

                }
            } else
                throw new ConnectorException("Partitioning was enabled on the application," +
                        " but there are no configured statements.");
        }
        // Callers get null instead of an empty list when there is nothing to partition.
        return partitions.size() > 0 ? partitions : null;
    }

    /**
     * Used in iterate objects to set the partition statement to execute a subset of the data
     *
     * @param getUserList
     * @param schema
     * @throws ConnectorException
     */
    public void setLimitsToBapiUserGetList(JCoFunction getUserList, Schema schema) throws ConnectorException {

        // Every failure here, including the ConnectorExceptions thrown inside the try, leaves the
        // method wrapped in a new ConnectorException.
        try {
            if (null != _partition) {
                if (log.isDebugEnabled())
                    log.debug("Partition is " + _partition);
                String partitionStmt = (String) _partition.getAttribute("partitionStatement");
                if (log.isDebugEnabled())
                    log.debug("Partition statement is " + partitionStmt);
                if (Util.isNotNullOrEmpty(partitionStmt)) {
                    // When validation fails, no selection row is added and the user list call runs
                    // without this partition's limits.
                    if (validatePartition(partitionStmt)) {
                        String firstVal = null;
                        String lastVal = null;
                        String lastChar = null;
                        JCoFieldIterator fieldIterator = null;

                        int partitionLength = partitionStmt.trim().length();
                        // The end of the range is raised by one character so that names beginning
                        // with the last letter still fall inside the BT range; for "A-M" the last
                        // character becomes "N", so firstVal is "A" and lastVal is "N". The index
                        // comes from the trimmed length, so the statement is expected to end with
                        // its last letter and no trailing spaces.
                        lastChar = String.valueOf((char) (partitionStmt.charAt(partitionLength - 1) + 1));

                        //get the first portion of the partition statement
                        firstVal = partitionStmt.substring(0, partitionStmt.indexOf((char) 45)).trim();


                /* The part after '-' without its last character; the last character,
                 * incremented by one, is appended instead.
                 */
                        lastVal = partitionStmt.substring(partitionStmt.indexOf((char) 45) + 1, partitionLength - 1).trim() + lastChar;

                        if (log.isDebugEnabled())
                            log.debug("first val is " + firstVal + " lastVal is " + lastVal);

                        JCoTable selection_exp = this.getTable(getUserList, "SELECTION_EXP");
                        if (null != selection_exp) {

                            // appendRow makes the new row the current one, so the field iterator
                            // below fills only that single selection row: USERNAME BT
                            // firstVal..lastVal.
                            selection_exp.appendRow();
                            fieldIterator = selection_exp.getFieldIterator();
                        }

                        if (null != fieldIterator) {
                            while (fieldIterator.hasNextField()) {
                                JCoField field = fieldIterator.nextField();
                                if (field.getName().equalsIgnoreCase("PARAMETER")) {
                                    field.setValue("USERNAME");
                                }

                                if (field.getName().equalsIgnoreCase("OPTION"))
                                    field.setValue("BT");

                                if (field.getName().equalsIgnoreCase("LOW"))
                                    field.setValue(firstVal);

                                if (field.getName().equalsIgnoreCase("HIGH"))
                                    field.setValue(lastVal);

                            }
                        }
                    }
                } else {
                    throw new ConnectorException("A partition configured during iteration, but the partition did not contain a statement to execute.");
                }
            } else {
                throw new ConnectorException("Partitioning was enabled on the application, but there are no configured statements.");

            }

        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }


    private String getPartitionName(String type, int currentPartition, int total, String statement) {

        return Util.capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Statement = " + statement;
    }

    /**
     * Returns the statements without the null or empty ones, which are logged and skipped.
     *
     * @param statements
     * @return
     */
    private List<String> filterNullStatements(List<String> statements) {
        List<String> filteredList = new ArrayList<String>();

        if (!Util.isEmpty(statements)) {
            for (String statement : statements) {
                // isNothing treats both null and empty statements as missing.
                if (Util.isNothing(statement)) {
                    log.warn("Found null partition statement in JDBC configuration for app '" +
                            getApplication().getName() + "' skipping invalid parition...");
                } else {
                    filteredList.add(statement);
                }
            }
        }
        return filteredList;
    }

    /**
     * For the test, we connect to the JCO Destination and ping it.
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {

        try {
            LoggerUtil.setApplication(this.getApplication().getName());
            LoggerUtil.setAppType(this.getApplication().getType());
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

            // The static authentication fields are cleared before connecting, so the test uses the
            // application's configuration rather than credentials left over from authenticate.
            this._isAuthReq = false;
            this._authUser = null;
            this._authPasswd = null;
            JCoDestination destination = connect();
            if (destination == null)
                throw new ConnectorException(new Message("error_message_sap_destination_get_failed"));

            destination.ping();

        } catch (JCoException e) {
            throw new ConnectionFailedException("Problem connecting to SAP." + e.toString());
        }
    }

    /**
     * Authenticate with given username and password and return the Resource Object.
     * If the password is expired or new, throw Expired Password exception.
     */
    @Override
    public ResourceObject authenticate(String userName, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

        try {
            if (log.isInfoEnabled())
                log.info("Inside authenticate  for user " + userName);
            //For expired password scenario
            if (null != _object)
                _object = null;

            // _isAuthReq, _authUser, _authPasswd and _object are static, so they are shared by
            // every instance of this class. The finally block always turns _isAuthReq off again,
            // even on failure.
            this._isAuthReq = true;
            JCoDestination desti = null;

            if (Util.isNotNullOrEmpty(userName) && Util.isNotNullOrEmpty(password)) {
                if (log.isDebugEnabled())
                    log.debug("userName " + userName);

                //Convert the userName to uppercase
                this._authUser = userName.toUpperCase();
                this._authPasswd = password;
                try {
                    connectForAuth();
                } catch (ConnectorException ce) {
                    boolean customError = false;

                    // An expired password passes through unchanged and reaches the
                    // ExpiredPasswordException handler below, which attaches the current _object.
                    if (ce instanceof ExpiredPasswordException) {
                        throw ce;
                    }
                    //Only an "Authorization failed." error carries on with the processing
                    String errorMsg = ce.getMessage();

                    // Only the "Authorization failed." message continues to the checks below; any
                    // other failure, including a null or empty message, is reported as a wrong
                    // user name or password.
                    if (Util.isNotNullOrEmpty(errorMsg)) {
                        if (errorMsg.contains("Authorization failed."))
                            customError = true;
                    }
                    if (!customError)
                        throw new AuthenticationFailedException("Username or password is not correct.");

                    // Application attributes are pushed to the provider again before the
                    // destination is fetched by application name, pinged, and its repository
                    // loaded.
                    Application app = this.getApplication();
                    getProvider().setApplicationAttributes(app);

                    desti = JCoDestinationManager.getDestination(app.getName());
                    desti.ping();
                    desti.getRepository();

                    //Expire Password when the user is a new user
                    if (newUser(desti, _authUser)) {
                        _object = getObject("account", _authUser, null);
                        throw new ExpiredPasswordException(_authUser, _object);
                    }
                    
                    // _object is only built here when none was set earlier in this call.
                    if (null == _object)
                        _object = getObject("account", _authUser, null);


                }//end of Catch

            } else throw new AuthenticationFailedException("Username and password is required");
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (ExpiredPasswordException e) {
            e.setResourceObject(_object);
            throw e;
        } catch (AuthenticationFailedException e) {
            throw e;
        } catch (ConnectorException e) {
            throw new ConnectorException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            this._isAuthReq = false;
        }

        return _object;
    }


    enum OperationTypes {
        UNKNOWN, TESTCONFIGURATION, ITERATEOBJECT, GETOBJECT

    }

    /* The kind of object which is being processed. */
    enum ObjectType {
        /**
         * UNKNOWN is the value until initObjectType recognises the schema's object type.
         */
        UNKNOWN, ACCOUNT, PROFILE, ROLE;
    }

    //---------------------- Variables and Constants for Iterating Objects ----------------------
    private ObjectType _currentObjectType = ObjectType.UNKNOWN;
    private static String ROLE_OBJECT = "role";
    private static String PROFILE_OBJECT = "profile";
    private static String DEPRECATED_GROUP_OBJECT = "group";

    List<String> licenseList = new ArrayList<String>();


    OperationTypes _operationType = OperationTypes.UNKNOWN;

}
