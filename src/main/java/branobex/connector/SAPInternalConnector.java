/*
 * Reads and writes user accounts, roles and profiles of an SAP system over JCo remote function
 * calls, for a connector framework whose base class supplies configuration, schemas and rule
 * execution. Every operation starts with connect(), which hands the application's settings to a
 * destination provider registered once with the JCo environment and then looks the destination up
 * by application name. Reads use standard BAPIs and RFC_READ_TABLE queries, whose fields are
 * mapped to display names and whose codes are decoded into readable values. Writes build BAPI
 * import structures and tables from attribute requests, and turn RETURN tables into results or
 * exceptions. Much state, such as the CUA flag, license map, server date and logon credentials,
 * sits in instance fields that one call sets and later calls read.
 */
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
import com.sap.conn.jco.JCoStructure;
import java.util.Iterator;
import java.util.ListIterator;
import branobex.object.Attributes;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;
import java.util.Set;
import java.util.Date;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import com.sap.conn.jco.JCoParameterList;
import java.util.HashSet;
import java.text.ParseException;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import java.util.StringTokenizer;
import com.sap.conn.rfc.exceptions.RfcException;
import java.util.Collection;
import java.util.Stack;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import java.util.Properties;

/**
 * Connector whose methods do the SAP work for one application. The connector type, default
 * schemas, default attributes and supported features are refused with
 * UnsupportedOperationException, so callers must ask the facade class for them. Instance fields
 * carry state between calls, so one instance runs one operation at a time in the flows shown here.
 */
public class SAPInternalConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    /**
     * Shared with the facade class. Every structure read and write in this class resolves SAP
     * field names such as LANGU_P or USTYP through it into the display names used as attribute
     * names, so request names and read-back keys agree.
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
    public boolean _isAuthReq;

    //If Authentication required assign user-name and password
    public String _authUser;
    /**
     * Set only by authenticate(). While _isAuthReq is true, getProperties in the destination
     * provider sends _authUser and _authPasswd in place of the configured user and password, so
     * the ping logs on as the person being authenticated.
     */
    public String _authPasswd;

    //Preferred language for fetching descripts.
    public static String _descriptionLanguage;

    //The application is a CUA system
    public boolean _isCUASystem;
    //if true then skip the code which will fetch license data.
    public boolean _skipLicenseData;

    /**
     * Starts true. checkForExceptionsInTable clears it when a RETURN error row carries message
     * number 124. buildAccountObject reads it after BAPI_USER_GET_DETAIL: it returns a deleted
     * placeholder during delta aggregation or raises ObjectNotFoundException when the call failed,
     * and sets the flag back to true in both cases.
     */
    public boolean _isEntityExisting;

    //To skip the maintainence of the Inactive roles
    public boolean _skipInactiveRoles;

    /**
     * Cleared by checkLicenseIsActive when a requested license name has no id in _licenseMap. Set
     * again by updateLicIdData when a Set request carries an empty value. create and modify read
     * it to decide whether license data is sent.
     */
    public boolean _validLicence = true;

    //To store the date
    public String _aggrDate;

    //To store server time
    public String _aggrTime;

    /**
     * Set by provision() from the productivePasswordValue attribute, or X when that is not
     * configured. create writes it into SELF_REGISTER and modify writes it into PRODUCTIVE_PWD.
     */
    public String _prodPasswordValue;

    /**
     * Set by checkLicenseExist when a CUA Set request carries an empty license value. modify then
     * still sends the UCLASSX change flags, with no UCLASSSYS rows.
     */
    public boolean _isCUASetEmpty = false;

    /**
     * True when the plan's native identity belongs to one of its requesters or, with no
     * requesters, equals the requester argument. provision() resets it for each plan. Enable
     * refuses self-service requests, and unlockAccount relocks for them.
     */
    public boolean _selfService;

    /**
     * validateDate replaces this with a non-lenient instance before each use, so the delta start
     * value is checked strictly against yyyy-MM-dd HH:mm:ss.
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
     * Parses the yyyyMMdd TRDAT value read from USR02 in buildAccountObject. licenseDateFormat
     * then renders that value as dd.MM.yyyy for the attribute.
     */
    private SimpleDateFormat df = new SimpleDateFormat(licenseDateFormatString);

    /**
     * This provide the actual string formatter for the expiration string
     */
    private DateFormat licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * The account object which is being built or returned by authenticate().
     */
    public ResourceObject _object = null;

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

    /**
     * Maps a license type id (USERTYP) to its description and is filled by getLicenseDescription.
     * getLicenseDataOfUser turns ids read from SAP into names through it. checkLicenseIsActive
     * turns names from requests back into ids by searching its values. Entries build up over calls
     * and are never removed.
     */
    private HashMap<String, String> _licenseMap;

    /**
     * Static, so one provider serves every connector instance and application in the JVM, keyed by
     * application name. volatile makes the double-checked creation in getProvider publish a fully
     * built, registered object to other threads.
     */
    protected static volatile SAPJCODestinationProvider _provider;


    /**
     * Returns the shared destination data provider, creating it and registering
     * it with the JCo environment on first use.
     *
     * @return
     * @throws ConnectorException
     */
    public SAPJCODestinationProvider getProvider() throws ConnectorException {
        // Checked once without the lock and again inside it, so concurrent first calls create and
        // register exactly one provider, while later calls skip the lock entirely.
        if (_provider == null) {
            synchronized (SAPInternalConnector.class) {
                if (_provider == null) {
                    SAPJCODestinationProvider provider = new SAPJCODestinationProvider();

                    /**
                     *  Register the Provider. This is synchronized since the provider
                     *  may only be registered once.
                     */
                    try {
                        Environment.registerDestinationDataProvider(provider);
                    } catch (ExceptionInInitializerError ex) {
                        throw new ConnectorException("Destination Listener not initialized. Please make sure that all required libraries are in path.", ex);
                    } catch (Throwable t) {
                        // Any other failure is wrapped, including an IllegalStateException from
                        // JCo when some other provider is already registered. _provider then stays
                        // null.
                        throw new ConnectorException(t);
                    }
                    // published only once registered, so a failed registration is tried again on the next call
                    _provider = provider;
                }
            }
        }
        return _provider;
    }

    /**
     * This getter and the next three always throw. They exist only to satisfy the base class, so
     * tools that inspect the connector must use the facade.
     */
    @Override
    public String getConnectorType() {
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
     * The constructor resets the authentication fields of the new instance.
     */
    public SAPInternalConnector(Application app) {
        // Reads IsCUASystem, descriptionLanguage, skipLicenseData and skipInactiveRoles from the
        // application once. handleObjectRequest and the group iterator read IsCUASystem again
        // later, so those paths follow the current setting.
        super(app);
        _isAuthReq = false;
        _authUser = null;
        _authPasswd = null;
        _isCUASystem = this.getBooleanAttribute("IsCUASystem");
        // _descriptionLanguage is static, so each new instance overwrites the value that every
        // instance sees, including instances built for other applications.
        _descriptionLanguage = this.getStringAttribute("descriptionLanguage");
        // Starts true so that a first buildAccountObject does not treat the account as missing
        // before any RETURN row has been checked.
        _isEntityExisting = true;
        _skipLicenseData = this.getBooleanAttribute("skipLicenseData");
        _isDeltaAggregation = false;
        _skipInactiveRoles = this.getBooleanAttribute("skipInactiveRoles");
        _licenseMap = new HashMap<String, String>();
    }

    /**
     * Reads one account, role or profile by id. It connects, refreshes the server date and time
     * used to filter role validity, and loads license descriptions when the schema has the license
     * attribute. It then checks existence with a call matched to the type and builds the object.
     * An object type other than account, role, group and profile returns null. An unknown schema
     * makes initObjectType throw.
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        ResourceObject object = null;
        Schema schema = getSchema(objectType);
        //Initialize the currentObjectType
        initObjectType(schema);
        JCoDestination destination = null;
        destination = connect();
        // Sets _aggrDate. buildCUARoleNames, getDirectRoles and getRoleDetails compare role
        // validity dates against it when skipInactiveRoles is on, so it must run before the object
        // is built.
        getServerDateTime(destination);
        // populateActiveLicenses fills _licenseMap. getLicenseDataOfUser needs that map to turn
        // license ids into names, and ids missing from it are dropped from the read.
        if (schema.getAttributeDefinition("Contractual User Type ID") != null)
            populateActiveLicenses(destination);

        // A fresh map on each call, so a build map rule sees no state from earlier reads. The
        // iterators pass their own map instead, which is shared across one run.
        Map<String, Object> state = new HashMap<String, Object>();
        if (isAccount(schema)) {
            identity = identity.toUpperCase();

            // Raises ObjectNotFoundException before any detail read when the existence BAPI does
            // not report the upper-cased name as an existing user.
            this.userExistanceCheck(destination, identity);

            object = buildAccountObject(destination, schema, identity, state, options);
        } else if (objectType.equals(ROLE_OBJECT) || objectType.equals(DEPRECATED_GROUP_OBJECT)) {
            this.roleExistanceCheck(destination, identity);
            // Roles and the group alias share buildGroupObject, which picks role or profile
            // handling from _currentObjectType, set by initObjectType above.
            object = buildGroupObject(destination, schema, identity, getBooleanAttribute("separateIndirectPermissions"), state);
        } else if (objectType.equals(PROFILE_OBJECT)) {
            this.profileExistanceCheck(destination, identity);
            object = buildGroupObject(destination, schema, identity, getBooleanAttribute("separateIndirectPermissions"), state);
        }

        return object;
    }

    /**
     * Looks the profile up in the single-profile table UST10S first, and only if nothing is found
     * there in the composite table UST10C. An id found in neither raises ObjectNotFoundException.
     * Quotes in the id are doubled so the condition stays one literal.
     */
    private void profileExistanceCheck(JCoDestination destination, String identity) throws ConnectorException, ObjectNotFoundException {
        List<String> fields = new ArrayList<String>();
        List<String> conditions = new ArrayList<String>();
        fields.add("PROFN");
        // Quotes in the identity are doubled to keep it inside the literal
        conditions.add("PROFN = '" + String.valueOf(identity).replace("'", "''") + "'");

        List<String> singleProfileList = querySAPTable(destination, "UST10S", conditions, fields, "DATA", DELIMITER);
        if (Util.isEmpty(singleProfileList)) {

            List<String> compositeProfileList = querySAPTable(destination, "UST10C", conditions, fields, "DATA", DELIMITER);
            if (Util.isEmpty(compositeProfileList)) {
                throw new ObjectNotFoundException("Object Not Found " + identity);
            }

        }
    }

    /**
     * Raises ObjectNotFoundException when AGR_DEFINE has no row whose AGR_NAME equals the id
     * exactly as given.
     */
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
        // Maps the schema's object type to _currentObjectType, which buildGroupObject and the
        // group iterator branch on. A type matching none of the names leaves the previous value in
        // place, and only a null schema throws.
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

    /**
     * Sets up an iterator over all accounts, or over all roles or profiles. Partition and delta
     * flags are copied from options into instance fields, and the iterator reads them back from
     * the connector. The two flags are rejected together because delta ids come from change
     * documents, while partitions only restrict the full user list.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
                                                            Map<String, Object> options) throws ConnectorException {
        SAPJCOIterator iterator = null;
        Schema schema = getSchema(objectType);
        initObjectType(schema);


        _operationType = OperationTypes.ITERATEOBJECT;
        if (!Util.isEmpty(options)) {

            // _partition and _enabled are only assigned when options are given. A call without
            // options keeps the values left by the previous call on this instance.
            _partition = (Partition) options.get("partition");
            if (null != _partition) {
                //Enable Partiiton
                this._enabled = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));

            }
            _isDeltaAggregation = Util.otob(options.get("deltaAggregation"));
            log.debug(" Delta aggregation  " + _isDeltaAggregation);
            log.debug(" partition   " + this._enabled);

            if(this._enabled && _isDeltaAggregation)
                throw new ConnectorException("Delta aggregation and Partition cannot be enabled at same time ");
        }
        if (isAccount(schema))
            iterator = new SAPJCOAccountIterator(schema);
        else
            iterator = new SAPJCOGroupIterator(schema);


        // init() connects and fetches every id up front, so connection and query failures surface
        // here rather than later in hasNext or next.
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
        // Queries TUTYPA for user types flagged ACTIVE = 'X' and loads descriptions for just those
        // into _licenseMap. The error code on a ConnectorException is the JCo exception group, set
        // by executeFunction. Code 126, which the comment below reads as missing table access,
        // loads descriptions for all types instead. Other coded errors are swallowed with nothing
        // loaded, and errors without a code are rethrown.
        List<String> conditions = new ArrayList<String>(1);
        List<String> fields = new ArrayList<String>(1);
        conditions.add("ACTIVE = 'X'");
        fields.add(USERTYP);
        try {
            List<String> licenseTypes = querySAPTable(destination, TUTYPA, conditions, fields, "DATA");
            if (!Util.isEmpty(licenseTypes)) {
                // With no active types nothing is loaded, and _licenseMap keeps whatever earlier
                // calls put into it.
                getLicenseDescription(destination, licenseTypes);
            }

            if (log.isDebugEnabled())
                log.debug("Active license type list :" + licenseTypes);

        } catch (ConnectorException e) {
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

    /**
     * Wraps the partition in an options map so the main iterateObjects stores it in _partition. A
     * partition without an object type is iterated as accounts.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(branobex.object.Partition partition) throws ConnectorException {
        String objectType = partition.getObjectType();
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

        // Each non-blank statement, in configured order, becomes one partition that carries it as
        // partitionStatement. setLimitsToBapiUserGetList later reads that value back while the
        // partition is iterated.
        List<branobex.object.Partition> partitions = new ArrayList<branobex.object.Partition>();
        List<String> filtered = null;

        Schema schema = getSchema(objectType);
        // Uses the same schema config lookup as iterateObjects, so both agree on whether
        // partitioning is on.
        boolean enabled = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));
        if (enabled) {
            List<String> statementList = Util.asList(getSchemaConfig(schema, "partitionStatements", isAccount(schema)));
            // Statements configured but all blank give no partitions and a null result. A missing
            // or empty statement list throws instead.
            if (Util.size(statementList) > 0) {
                filtered = filterNullStatements(statementList);
                if (Util.size(filtered) > 0) {

                    for (int i = 0; i < filtered.size(); i++) {
                        String statement = filtered.get(i);
                        branobex.object.Partition partition = new branobex.object.Partition();
                        // Example: object type account, index 0 and two statements give a name of
                        // the form capitalized type, then ' partition 1 of 2. Statement = ' and
                        // the statement.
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

        // Turns a partition statement 'low-high' into one SELECTION_EXP row (PARAMETER USERNAME,
        // OPTION BT, LOW, HIGH) on BAPI_USER_GETLIST. Any failure, including a missing partition
        // or statement, leaves through the outer catch as a ConnectorException wrapping the first
        // one.
        try {
            if (null != _partition) {
                if (log.isDebugEnabled())
                    log.debug("Partition is " + _partition);
                String partitionStmt = (String) _partition.getAttribute("partitionStatement");
                if (log.isDebugEnabled())
                    log.debug("Partition statement is " + partitionStmt);
                if (Util.isNotNullOrEmpty(partitionStmt)) {
                    if (validatePartition(partitionStmt)) {
                        String firstVal = null;
                        String lastVal = null;
                        String lastChar = null;
                        JCoFieldIterator fieldIterator = null;

                        // Example: statement A-M has trimmed length 3, and its last character M
                        // plus one gives N. firstVal is A, the text before '-' (char 45), and
                        // lastVal is the empty middle plus N. The range sent is therefore A to N.
                        // BT includes both bounds, so names such as MILLER, which sort after M but
                        // before N, are kept.
                        int partitionLength = partitionStmt.trim().length();
                        lastChar = String.valueOf((char) (partitionStmt.charAt(partitionLength - 1) + 1));

                        //get the first portion of the partition statement
                        firstVal = partitionStmt.substring(0, partitionStmt.indexOf((char) 45)).trim();


                /* The part after '-' without its last character; the last character,
                 * incremented by one, is appended instead.
                 */
                        lastVal = partitionStmt.substring(partitionStmt.indexOf((char) 45) + 1, partitionLength - 1).trim() + lastChar;

                        if (log.isDebugEnabled())
                            log.debug("first val is " + firstVal + " lastVal is " + lastVal);

                        // appendRow adds a row and makes it the current one, so the field iterator
                        // below writes into that new row.
                        JCoTable selection_exp = this.getTable(getUserList, "SELECTION_EXP");
                        if (null != selection_exp) {

                            selection_exp.appendRow();
                            fieldIterator = selection_exp.getFieldIterator();
                        }

                        if (null != fieldIterator) {
                            // Fields are matched by name ignoring case. USERNAME with BT makes the
                            // BAPI return only users whose names lie between LOW and HIGH, both
                            // included.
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


    /**
     * Example: type account, currentPartition 0, total 3 and statement A-F give the capitalized
     * type followed by ' partition 1 of 3. Statement = A-F'. The index is zero-based, so 1 is
     * added for display.
     */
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
        // Util.isNothing decides what counts as blank. Such entries are logged as a warning with
        // the application name and left out, so partition numbering counts only usable statements.
        List<String> filteredList = new ArrayList<String>();

        if (!Util.isEmpty(statements)) {
            for (String statement : statements) {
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

            // The authentication fields are cleared before connecting, so the test uses the
            // application's configuration rather than credentials left over from authenticate.
            this._isAuthReq = false;
            this._authUser = null;
            this._authPasswd = null;
            // connect() already turns JCo failures into ConnectionFailedException, so only the
            // extra ping below can throw the JCoException caught here. The credential fields are
            // reset first so the provider builds properties from the configuration.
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

        // Logs on with the given credentials through connectForAuth. On success, connectForAuth
        // also loads the account into _object, or throws ExpiredPasswordException for a new user.
        // A failure whose message contains 'Authorization failed.' comes from handleException
        // (message 341 with RFC_NO_AUTHORITY): the logon worked but RFC rights are missing, so the
        // account is then read with the application's own credentials. Any other connector failure
        // becomes a bad-credentials error.
        try {
            if (log.isInfoEnabled())
                log.info("Inside authenticate  for user " + userName);
            //For expired password scenario
            if (null != _object)
                _object = null;

            // _isAuthReq, _authUser, _authPasswd and _object belong to this instance. The finally
            // block always turns _isAuthReq off again, even on failure.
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

                    // Rethrown unchanged so the outer handler can attach the account to it. Every
                    // other exception goes through the message test below.
                    if (ce instanceof ExpiredPasswordException) {
                        throw ce;
                    }
                    //Only an "Authorization failed." error carries on with the processing
                    String errorMsg = ce.getMessage();

                    if (Util.isNotNullOrEmpty(errorMsg)) {
                        if (errorMsg.contains("Authorization failed."))
                            customError = true;
                    }
                    if (!customError)
                        throw new AuthenticationFailedException("Username or password is not correct.");

                    // connectForAuth's finally block has already cleared _isAuthReq, and the
                    // application's user and password were restored. The provider therefore
                    // rebuilds the destination with the configured service credentials for this
                    // fallback read.
                    Application app = this.getApplication();
                    getProvider().setApplicationAttributes(app, this);

                    desti = JCoDestinationManager.getDestination(app.getName());
                    desti.ping();
                    desti.getRepository();

                    //Expire Password when the user is a new user
                    if (newUser(desti, _authUser)) {
                        _object = getObject("account", _authUser, null);
                        throw new ExpiredPasswordException(_authUser, _object);
                    }
                    
                    if (null == _object)
                        _object = getObject("account", _authUser, null);


                }//end of Catch

            } else throw new AuthenticationFailedException("Username and password is required");
        } catch (ObjectNotFoundException e) {
            throw e;
        } catch (ExpiredPasswordException e) {
            // Attaches the account read before the throw, or null when none was read, so the
            // caller receives both the expiry and the account.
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


    /**
     * Records which kind of call is running; iterateObjects sets ITERATEOBJECT on _operationType.
     */
    enum OperationTypes {
        UNKNOWN, TESTCONFIGURATION, ITERATEOBJECT, GETOBJECT

    }

    /* The kind of object which is being processed. */
    enum ObjectType {
        UNKNOWN, ACCOUNT, PROFILE, ROLE;
    }

    //---------------------- Variables and Constants for Iterating Objects ----------------------
    private ObjectType _currentObjectType = ObjectType.UNKNOWN;
    /**
     * Object type names as they appear in schemas. 'group' is treated exactly like 'role'
     * everywhere in this class.
     */
    private static String ROLE_OBJECT = "role";
    private static String PROFILE_OBJECT = "profile";
    private static String DEPRECATED_GROUP_OBJECT = "group";

    /**
     * License id list shared by create, modify and setFieldValueForLic. create appends to it
     * without clearing, modify replaces it, and setFieldValueForLic reads its first entry for the
     * non-CUA LIC_TYPE field.
     */
    List<String> licenseList = new ArrayList<String>();


    OperationTypes _operationType = OperationTypes.UNKNOWN;



    /**
     * Method to check if it's a new user not ever logged on.
     *
     * @param destination JCoDestination
     * @param identity    User name
     * @return boolean
     * @throws ConnectorException
     */
    public boolean newUser(JCoDestination destination, String identity) throws ConnectorException {
        // Reads LTIME and PWDSTATE of the user from USR02 as one comma-joined line per row.
        // Example: line '000000,1' splits into ltime 000000 and pwdstate 1, so the user counts as
        // new. '000000,0', or any other ltime, does not. Any matching row makes the result true,
        // and no rows give false.
        boolean newUserFound = false;
        ArrayList<String> conditions = new ArrayList<String>();
        // quotes in the user name are doubled so they cannot end the literal
        conditions.add("BNAME = '" + (identity == null ? null : identity.replace("'", "''")) + "'");
        List<String> fields = new ArrayList<String>();
        fields.add("LTIME");
        fields.add("PWDSTATE");
        String delimiter = ",";
        List<String> names = querySAPTable(destination, "USR02", conditions, fields, "DATA", delimiter);

        if (!Util.isEmpty(names)) {
            for (String name : names) {
                String id = name;
                if (Util.isNotNullOrEmpty(id)) {
                    String ltime = id.substring(0, id.indexOf(","));
                    String pwdstate = id.substring(id.indexOf(",") + 1, id.length());
                    // RFC_READ_TABLE pads each field to its width, so pwdstate is trimmed before
                    // the comparison. ltime is compared as returned.
                    pwdstate = pwdstate.trim();
                    if (ltime.equalsIgnoreCase("000000") && (pwdstate.equals(new String("1")) || pwdstate.equals(new String("2")) || pwdstate.equals(new String("3")))) {
                        newUserFound = true;
                    }
                }
            }
        }

        return newUserFound;
    }

    // *********************PROVISION AND HANDLEOBJECTREQUEST
    // METHODS***************************************************************************************************
    /**
     * Provision users from the given plan.
     *
     * @param plan ProvisioningPlan
     * @return ProvisioningResult
     * @throws ConnectorException
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        // Runs every request of the plan through handleObjectRequest, one at a time, and gives
        // each its own ProvisioningResult. A failing request is marked failed, passed to
        // shouldRetry, and the loop moves on to the next. After a successful non-delete request
        // the object is read back and attached. Only a failure outside the per-request handling
        // fails the whole plan with a GeneralException.
        Attributes<String, Object> attributes = new Attributes<String, Object>();
        _selfService = false;
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        if (log.isDebugEnabled())
            log.debug("Provisioning started.");


        if (plan != null) {
            try {
                String prodPwdvalue = null;
                // Assigns and tests in one expression: the configured productive password value,
                // or X when none is configured.
                _prodPasswordValue = (prodPwdvalue = getStringAttribute("productivePasswordValue")) != null ? prodPwdvalue : "X";
                if (log.isDebugEnabled()) {
                    log.debug("Provisioning plan: ");
                    logPlan(plan);
                }

                List<Identity> requesters = plan.getRequesters();
                String nativeIdentity = plan.getNativeIdentity();

                // Self-service detection: the request counts as self-service when the account
                // being changed belongs to one of the requesters, matched by name, or, with no
                // requesters, to the requester argument. The flag blocks Enable and changes how
                // unlockAccount treats other locks.
                if (Util.isNotNullOrEmpty(nativeIdentity)) {
                    for (Identity reqtr : Util.iterate(requesters)) {
                        if (reqtr != null) {
                            if (nativeIdentity.equals(reqtr.getName())) {
                                _selfService = true;
                                break;
                            }
                        }
                    }

                    if (Util.isEmpty(requesters)) {
                        attributes = plan.getArguments();
                        if (!Util.isEmpty(attributes)) {
                            String requester = attributes.getString("requester");
                            if (Util.isNotNullOrEmpty(requester) && nativeIdentity.equals(requester)) {
                                _selfService = true;
                            }
                        }
                    }
                }

                List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                if (Util.size(requests) > 0) {
                    ProvisioningResult accountresult = null;

                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        // Created before handleObjectRequest so the catch block has a result to
                        // fill even when the request fails at its first step.
                        try {
                            accountresult = new ProvisioningResult();
                            accountresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            handleObjectRequest(req);
                        } catch (Exception e) {
                            accountresult.setStatus(ProvisioningResult.STATUS_FAILED);
                            if (log.isErrorEnabled())
                                log.error("\nException occured in handling Object Request. ", e);

                            shouldRetry(e, null, accountresult);
                            if (log.isErrorEnabled())
                                log.error("Set status retry");

                            // Warnings and errors that checkForExceptionsInTable or modify already
                            // stored on the request's own result are copied over before
                            // accountresult replaces that result.
                            accountresult.addError(e.getMessage());
                            ProvisioningResult provisioningResult = req.getResult();
                            if (null != provisioningResult) {
                                if (!Util.isEmpty(provisioningResult.getWarnings())) {
                                    for (Message m : provisioningResult.getWarnings()) {
                                        accountresult.addWarning(m.getMessage());
                                    }
                                }

                                if (!Util.isEmpty(provisioningResult.getErrors())) {
                                    for (Message m : provisioningResult.getErrors()) {
                                        accountresult.addError(m.getMessage());
                                    }
                                }
                            }

                            req.setResult(accountresult);
                            continue;
                        }

                        // On success, warnings on the request's result are carried into
                        // accountresult, which then replaces it. Errors are not copied on this
                        // path because the request did not fail.
                        ProvisioningResult provisioningResult = req.getResult();
                        if ((null != provisioningResult) && (!Util.isEmpty(provisioningResult.getWarnings()))) {
                            for (Message warnMsg : provisioningResult.getWarnings()) {
                                accountresult.addWarning(warnMsg.getMessage());
                            }
                        }

                        // Group requests are read back as 'group', which getObject handles like a
                        // role.
                        if (accountresult.getStatus().equals(ProvisioningResult.STATUS_COMMITTED) && (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete))) {
                            String objectType = "account";
                            if (req.isGroupRequest())
                                objectType = "group";
                            // A failure of this read-back is not covered by the per-request try,
                            // so it fails the whole plan through the outer catch.
                            accountresult.setObject(getObject(objectType, req.getNativeIdentity(), null));
                        }
                        req.setResult(accountresult);
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug("Final Provisioning plan: ");
                    logPlan(plan);
                }
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("\nException occured in handling Object Request. ", e);

                result.addError(e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                throw new GeneralException(e);
            }

            if (log.isDebugEnabled())
                log.debug("Provisioning completed.");
            // The plan-level result stays committed here; each request's own outcome is only on
            // that request's result.
            return result;
        } else {
            throw new GeneralException("No plan found for requested operation");
        }
    }

    /**
     * Handle Object Request.
     *
     * @param objectReq
     * @throws Exception
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
        // Dispatches one request by its operation. Role and profile requests are refused for
        // Create, Modify and Delete, and are otherwise handled through the account paths with the
        // request's native identity. IsCUASystem is read again for every request, so each request
        // follows the current setting.
        if (log.isDebugEnabled())
            log.debug("handleObjectRequest");
        if (null == objectReq) {
            return;
        }

        _isCUASystem = getBooleanAttribute("IsCUASystem");

        ProvisioningPlan.ObjectOperation op = objectReq.getOp();
        LoggerUtil.setOperation(op.toString());

        if (objectReq.isGroupRequest()
                || (Util.isNotNullOrEmpty(objectReq.getType()) && "group".equals(objectReq.getType()))) {
            if (op.equals(ProvisioningPlan.ObjectOperation.Create) || op.equals(ProvisioningPlan.ObjectOperation.Modify)
                    || op.equals(ProvisioningPlan.ObjectOperation.Delete)) {
                throw new ConnectorException(op.toString() + " operation NOT supported for SAP Roles and/or Profiles");
            }
        }

        switch (op) {
            // CREATE operation
            case Create:
                if (log.isDebugEnabled())
                    log.debug("Account Create Request");
                create(objectReq);
                break;

            // MODIFY operation
            case Modify:
                if (log.isDebugEnabled())
                    log.debug("Account Update Request");
                modify(objectReq);
                break;

            // DELETE operation
            case Delete:
                if (log.isDebugEnabled())
                    log.debug("Account Delete Request");
                // alterAccountStatus checks that the user exists before BAPI_USER_DELETE runs, so
                // deleting a missing user raises ObjectNotFoundException.
                alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_DELETE", objectReq);
                break;

            // ENABLE operation
            case Enable:

                if (log.isDebugEnabled())
                    log.debug("Account Enable Request");
                // Other requesters get an unlock followed by any attribute changes in the same
                // request. A failed unlock throws before modify runs.
                if (!_selfService) {
                    alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK", objectReq);
                    if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                        if (log.isDebugEnabled())
                            log.debug("Account Update Request");
                        modify(objectReq);
                    }
                } else {
                    throw new ConnectorException(
                            "Account has been disabled by SAP administrator, enable operation is not supported for self service");
                }

                break;

            // DISABLE operation
            case Disable:
                if (log.isDebugEnabled())
                    log.debug("Account Disable Request");
                // The lock runs before modify, so attribute changes are applied to an already
                // locked account. A failing lock skips them.
                alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_LOCK", objectReq);

                if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                    if (log.isDebugEnabled())
                        log.debug("Account Update Request");
                    modify(objectReq);
                }

                break;

            // UNLOCK operation
            case Unlock:
                if (log.isDebugEnabled())
                    log.debug("Account Unlock Request");
                // Unlock clears only a lock caused by wrong logon attempts, as unlockAccount
                // decides. Administrator locks stay in place.
                JCoDestination destination = connect();
                unlockAccount(objectReq, destination);

                if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                    if (log.isDebugEnabled())
                        log.debug("Account Update Request");
                    modify(objectReq);
                }
                break;

            default:
                if (log.isDebugEnabled())
                    log.debug("Unknown operation");
                throw new ConnectorException("Cannot determine operation");
        }

    }

    /*
     * Create the given account on the resource.
     *
     * @param accountReq Request representing the account to create
     */
    public void create(ProvisioningPlan.AbstractRequest accountReq) throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        // connecting to destination
        JCoDestination destination = connect();
        // Creates the account with BAPI_USER_CREATE1, then assigns roles and profiles with their
        // own BAPIs. Each import structure is filled by matching the whole attribute list against
        // its fields, so an attribute lands in every structure with a field of that display name.
        // On CUA systems, roles and profiles go to the local assignment BAPIs, and the license is
        // set by a follow-up BAPI_USER_CHANGE. With no attribute requests none of these BAPIs run.
        boolean setCUALicFromCreate = false;
        JCoFunction userData = getFunction(destination, "BAPI_USER_CREATE1");
        // get account id which is of maximum 12 characters
        String username = accountReq.getNativeIdentity();
        // Example: MYVERYLONGNAME1, which has 15 characters, becomes MYVERYLONGNA and is then
        // upper-cased. The request's identity is updated, so later steps and the read-back in
        // provision use the same id.
        if (username.length() > 12)
            username = username.substring(0, 12);
        accountReq.setNativeIdentity(username.toUpperCase());

        userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
        List<ProvisioningPlan.AttributeRequest> attrRequests = accountReq.getAttributeRequests();

        if (!Util.isEmpty(attrRequests)) {
            ListIterator<ProvisioningPlan.AttributeRequest> attrIterator = attrRequests.listIterator();
            // getImportStructure returns null when the BAPI has no such structure, and
            // buildStructureFromAttributes then does nothing, so absent structures are skipped
            // without error.
            JCoStructure logonData = getImportStructure(userData, "LOGONDATA", false);
            buildStructureFromAttributes(logonData, attrIterator);

            // A fresh listIterator is needed for every structure because
            // buildStructureFromAttributeIterator walks the iterator to its end.
            attrIterator = attrRequests.listIterator();
            JCoStructure password = getImportStructure(userData, "PASSWORD", false);
            buildStructureFromAttributes(password, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure defaults = getImportStructure(userData, "DEFAULTS", false);
            buildStructureFromAttributes(defaults, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure addressData = getImportStructure(userData, "ADDRESS", false);
            buildStructureFromAttributes(addressData, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure company = getImportStructure(userData, "COMPANY", false);
            buildStructureFromAttributes(company, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure snc = getImportStructure(userData, "SNC", false);
            buildStructureFromAttributes(snc, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure refUser = getImportStructure(userData, "REF_USER", false);
            buildStructureFromAttributes(refUser, attrIterator);

            attrIterator = attrRequests.listIterator();
            JCoStructure alias = getImportStructure(userData, "ALIAS", false);
            buildStructureFromAttributes(alias, attrIterator);

            String selfRegister = getImportString(userData, "SELF_REGISTER", false);
            if (Util.isNotNullOrEmpty(selfRegister)) {
                attrIterator = attrRequests.listIterator();
                ProvisioningPlan.AttributeRequest attrReq = null;
                while (attrIterator.hasNext()) {
                    attrReq = attrIterator.next();
                    // Only a true value of the attribute mapped to SELF_REGISTER sets the
                    // parameter, and it sets _prodPasswordValue rather than the attribute value
                    // itself. Any other value leaves the BAPI default.
                    if (null != attrReq && attrReq.getName().equals(ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER"))) {
                        if (attrReq.getValue().toString().equalsIgnoreCase("true")) {
                            if (log.isDebugEnabled())
                                log.debug("Create user request with password productive mode with value " + _prodPasswordValue);
                            userData.getImportParameterList().setValue("SELF_REGISTER", _prodPasswordValue);
                            break;
                        }
                    }
                }
            }

            //UCLASS being created in both CUA and NON-CUA
            String attrName = null;
            attrIterator = attrRequests.listIterator();
            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                attrName = attr.getName();

                // checkLicenseExist turns requested license names into ids (system\id on CUA) and
                // clears _validLicence for names it cannot resolve. Its ids are appended to
                // licenseList for setFieldValueForLic and setLicenseData.
                if ("Contractual User Type ID".equals(attrName)) {
                    //check if both CUA amd NON CUA target have licence name
                    //_validLicence is set to false is it is not valid or not active else true is set by default
                    if (!Util.isEmpty(checkLicenseExist(destination, attr, null)))
                        licenseList.addAll(checkLicenseExist(destination, attr, null));

                    // On CUA the license goes into the UCLASSSYS table, which is sent after the
                    // user exists by the BAPI_USER_CHANGE at the end. Otherwise the create call's
                    // UCLASS structure carries it.
                    if (_isCUASystem) {
                        setCUALicFromCreate = true;
                    } else {
                        if (log.isDebugEnabled())
                            log.debug("set license NON_CUA from create");
                        accountReq.getAttributeRequests("Contractual User Type ID");
                        if (!_validLicence)
                            throw new ConnectorException("Provided license name is not active or valid one.");

                        // buildStructureFromAttributes routes the license attribute to
                        // setFieldValueForLic, which fills LIC_TYPE from licenseList.get(0).
                        JCoStructure uclass = getImportStructure(userData, "UCLASS", false);
                        buildStructureFromAttributes(uclass, attrRequests.listIterator());
                    }
                }

                // These names are table parameters of the BAPI, so values become table rows rather
                // than structure fields. A single string gives one row and a list gives one row
                // per element.
                if ("PARAMETER1".equals(attrName) || "ADDCOMREM".equals(attrName)
                        || "ADDFAX".equals(attrName) || "ADDPAG".equals(attrName)
                        || "ADDPRT".equals(attrName) || "ADDRFC".equals(attrName)
                        || "ADDRML".equals(attrName) || "ADDSMTP".equals(attrName)
                        || "ADDSSF".equals(attrName) || "ADDTEL".equals(attrName)
                        || "ADDTLX".equals(attrName) || "ADDTTX".equals(attrName)
                        || "ADDURI".equals(attrName) || "ADDX400".equals(attrName)) {
                    Object attrVal = attr.getValue();

                    if (attrVal != null) {
                        List<String> attrValList = new ArrayList<String>();

                        if (attrVal instanceof String) {
                            attrValList.add((String) attrVal);
                        } else if (attrVal instanceof List) {
                            attrValList.addAll((List) attrVal);
                        }

                        if (Util.size(attrValList) > 0) {
                            JCoTable table = getTable(userData, attrName);
                            Iterator<String> listIterator = attrValList.iterator();
                            buildTableFromAttributes(table, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }

            // GROUPS belongs to the create call itself. The four other tables belong to their own
            // assignment functions, which are prepared here and run later only if rows were added.
            JCoTable userGroups = getTable(userData, "GROUPS");

            JCoFunction profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
            profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable profiles = getTable(profileData, "PROFILES");

            JCoFunction roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
            roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable roles = getTable(roleData, "ACTIVITYGROUPS");

            JCoFunction locProfileData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
            locProfileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locProfiles = getTable(locProfileData, "PROFILES");
            JCoFunction locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
            locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locRoles = getTable(locRoleData, "ACTIVITYGROUPS");

            // populate values
            attrIterator = attrRequests.listIterator();
            JCoTable table = null;
            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                attrName = attr.getName();

                if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
                        || "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
                        || "LocalProfiles".equalsIgnoreCase(attrName)) {
                    Object attrVal = attr.getValue();

                    if (attrVal != null) {
                        List<String> attrValList = new ArrayList<String>();

                        if (attrVal instanceof String) {
                            attrValList.add((String) attrVal);
                        } else if (attrVal instanceof List) {
                            attrValList.addAll((List) attrVal);
                        }

                        if (Util.size(attrValList) > 0) {
                            if ("User Groups".equalsIgnoreCase(attrName)) {
                                table = userGroups;
                            } else if ("Roles".equalsIgnoreCase(attrName)) {
                                List<String> requestedRoleWithDateValues = new ArrayList<String>();
                                // Role values get the request's startDate and endDate arguments
                                // appended, or placeholders when absent, so
                                // buildTableFromAttributes can fill FROM_DAT and TO_DAT.
                                // handleRoleDates shows the format.
                                requestedRoleWithDateValues = handleRoleDates(attr, attrValList);
                                attrValList.clear();
                                attrValList.addAll(requestedRoleWithDateValues);

                                if (_isCUASystem)
                                    table = locRoles;
                                else
                                    table = roles;
                            } else if ("Profiles".equalsIgnoreCase(attrName)) {
                                if (_isCUASystem)
                                    table = locProfiles;
                                else
                                    table = profiles;
                            }

                            Iterator<String> listIterator = attrValList.iterator();
                            buildTableFromAttributes(table, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }

            // The user must exist before roles and profiles can be assigned, so the create call
            // runs first. A failure there throws and skips every assignment.
            executeFunctionForTable(destination, userData, accountReq);

            // Each assignment BAPI runs only when its table received at least one row; the tables
            // of the other system kind are never sent.
            if (!_isCUASystem) {
                if (roles.getNumRows() >= 1)
                    executeFunctionForTable(destination, roleData, accountReq);
                if (profiles.getNumRows() >= 1)
                    executeFunctionForTable(destination, profileData, accountReq);
            } else if (_isCUASystem) {
                if (locRoles.getNumRows() >= 1)
                    executeFunctionForTable(destination, locRoleData, accountReq);
                if (locProfiles.getNumRows() >= 1)
                    executeFunctionForTable(destination, locProfileData, accountReq);
                // On CUA the license is set on the new user by BAPI_USER_CHANGE: UCLASSSYS rows
                // from licenseList, plus UCLASSX flags marking the license fields as changed.
                if (setCUALicFromCreate) {
                    userData = getFunction(destination, "BAPI_USER_CHANGE");
                    userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());
                    accountReq.getAttributeRequest("Contractual User Type ID");
                    setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination, accountReq.getAttributeRequests("Contractual User Type ID").listIterator());
                    setUCLASSX(attrRequests, userData);
                    executeFunctionForTable(destination, userData, accountReq);
                }
            }
        }
    }

    /**
     * Gets all the Locally Assigned Roles along Validity.
     *
     * @param destination JCoDestination
     * @param id          Name of the SAP object.
     * @return List
     * @throws ConnectorException
     */
    private List<String> getCUARolesWithDates(JCoDestination destination, String id) throws ConnectorException {

        // Reads the user's local role assignments and returns the direct ones as
        // subsystem\role\from\to. prepareRoleList and buildTableFromAttributes expect that shape
        // for CUA roles. Example: subsystem S1, role R and dates F and T give S1\R\F\T.
        JCoFunction localRolesRead;
        localRolesRead = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");

        localRolesRead.getImportParameterList().setValue("USERNAME", id);
        executeFunction(destination, localRolesRead);
        JCoTable table;

        table = localRolesRead.getTableParameterList().getTable("ACTIVITYGROUPS");
        List<String> locRoleList = new ArrayList<String>();
        int rows = table.getNumRows();

        for (int i = 0; i < rows; i++) {
            table.setRow(i);

            // only fetch direct roles
            String assignmentType = Util.getString(table.getString("ORG_FLAG"));
            if (Util.isNullOrEmpty(assignmentType)) {
                String subSystem = Util.getString(table.getString("SUBSYSTEM"));
                String roleName = Util.getString(table.getString("AGR_NAME"));
                String startDate = Util.getString(table.getString("FROM_DAT"));
                String toDate = Util.getString(table.getString("TO_DAT"));
                locRoleList.add(subSystem + "\\" + roleName + "\\" + startDate + "\\" + toDate);
            }

        }

        return locRoleList;
    }


	/**
	 * Applies attribute changes with BAPI_USER_CHANGE. Multi-valued data (communication tables,
	 * parameters, groups, roles and profiles) is sent as the complete new list. The current
	 * account is read first, Add, Remove or Set is applied to those lists, and the result is
	 * written back with its change flag. Roles and profiles go through separate assignment BAPIs.
	 * Warnings, such as removing a role that is not assigned, are stored on the request's result.
	 */
	public void modify(ProvisioningPlan.AbstractRequest accountReq) throws ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		JCoDestination destination = connect();
		List<String> paramList = null;
		List<String> rCommList = null;
		List<String> faxList = null;
		List<String> pgList = null;
		List<String> prtList = null;
		List<String> rfcList = null;
		List<String> rMailList = null;
		List<String> eMailList = null;
		List<String> ssfList = null;
		List<String> telList = null;
		List<String> tlxList = null;
		List<String> ttxList = null;
		List<String> urlList = null;
		List<String> x400List = null;
		List<String> userGroupList = null;
		List<String> roleList = null;
		List<String> profileList = null;
		List<String> locRoleList = null;
		List<String> locProfileList = null;
		List<String> roleDetailList = null;
		List<String> userLicenseList = null;
		boolean roleFound = false;
		boolean profileFound = false;
		boolean localRoleFound = false;
		boolean localProfileFound = false;
		ProvisioningResult result = new ProvisioningResult();
		List<Message> warnList = new ArrayList<Message>();

		// Role types to be filled in while reading the account
		Map<String, Object> roleType = new HashMap<String, Object>();
		// Passing Roles as an option turns off the date filter in getRoleDetails, so expired
		// assignments are kept and written back. Child Roles makes buildAccountObject fill this
		// map with the composite roles' children through getMultiColumnValues.
		roleType.put("Child Roles", null);
		roleType.put("Roles", null);

		// child roles of the account are left out of the role list
		ResourceObject object = getObject("account", accountReq.getNativeIdentity().toUpperCase(), roleType);
		paramList = object.getStringList("Parameters");
		rCommList = object.getStringList("Remote Communication List");
		faxList = object.getStringList("Fax List");
		pgList = object.getStringList("Pager SMS List");
		prtList = object.getStringList("Printer List");
		rfcList = object.getStringList("Remote Function Call List");
		rMailList = object.getStringList("Remote Mail List");
		eMailList = object.getStringList("E-Mail List");
		ssfList = object.getStringList("Secure Store and Forward List");
		telList = object.getStringList("Telephone List");
		tlxList = object.getStringList("Telex List");
		ttxList = object.getStringList("Teletex List");
		urlList = object.getStringList("URL Homepage List");
		x400List = object.getStringList("X.400 List");
		userGroupList = object.getStringList("User Groups");
		userLicenseList = object.getStringList("Contractual User Type ID");

		// In a CUA system, roles are also read as local roles with dates. Roles (and, outside
		// CUA, Role Details) come from the account read above.
		if (_isCUASystem) {
			String id = accountReq.getNativeIdentity();
			locRoleList = getCUARolesWithDates(destination, id);
			roleList = object.getStringList("Roles");
			locProfileList = object.getStringList("Profiles");
		} else if (!_isCUASystem) {
			roleList = object.getStringList("Roles");
			roleDetailList = object.getStringList("Role Details");
			// Roles that getMultiColumnValues flagged C are taken out of roleList before it is
			// used to detect removals of roles that are not assigned.
			List<String> childRoles =  (List<String>) roleType.get("Child Roles");
			if (!Util.isEmpty(childRoles) && !Util.isEmpty(roleList)) {
				roleList.removeAll(childRoles);
			}

			profileList = object.getStringList("Profiles");
		}

		JCoFunction userData = getFunction(destination, "BAPI_USER_CHANGE");
		userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());
		List<ProvisioningPlan.AttributeRequest> attrRequests = accountReq.getAttributeRequests();
		// Nothing is sent when the request carries no attribute requests, though the account read
		// above still happens.
		if (!Util.isEmpty(attrRequests)) {
			ListIterator<ProvisioningPlan.AttributeRequest> attrIterator = attrRequests.listIterator();
			JCoStructure logonData = this.getImportStructure(userData, "LOGONDATA", false);
			this.buildStructureFromAttributes(logonData, attrIterator);

			attrIterator = attrRequests.listIterator();
			// Each X structure marks with X which fields of its data structure are to be changed.
			// BAPI_USER_CHANGE only applies flagged fields, so data and flags are built from the
			// same attribute list, and an empty value still clears its field.
			JCoStructure logonDataX = this.getImportStructure(userData, "LOGONDATAX", false);
			this.buildXStructureFromAttributes(logonDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaults = this.getImportStructure(userData, "DEFAULTS", false);
			this.buildStructureFromAttributes(defaults, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaultsX = this.getImportStructure(userData, "DEFAULTSX", false);
			this.buildXStructureFromAttributes(defaultsX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressData = this.getImportStructure(userData, "ADDRESS", false);
			this.buildStructureFromAttributes(addressData, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressDataX = this.getImportStructure(userData, "ADDRESSX", false);
			this.buildXStructureFromAttributes(addressDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure company = this.getImportStructure(userData, "COMPANY", false);
			this.buildStructureFromAttributes(company, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure companyX = this.getImportStructure(userData, "COMPANYX", false);
			this.buildXStructureFromAttributes(companyX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure snc = this.getImportStructure(userData, "SNC", false);
			this.buildStructureFromAttributes(snc, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure sncX = this.getImportStructure(userData, "SNCX", false);
			this.buildXStructureFromAttributes(sncX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure password = this.getImportStructure(userData, "PASSWORD", false);
			this.buildStructureFromAttributes(password, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure passwordX = this.getImportStructure(userData, "PASSWORDX", false);
			this.buildXStructureFromAttributes(passwordX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUser = this.getImportStructure(userData, "REF_USER", false);
			this.buildStructureFromAttributes(refUser, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUserX = this.getImportStructure(userData, "REF_USERX", false);
			this.buildXStructureFromAttributes(refUserX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure alias = this.getImportStructure(userData, "ALIAS", false);
			this.buildStructureFromAttributes(alias, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure aliasX = this.getImportStructure(userData, "ALIASX", false);
			this.buildXStructureFromAttributes(aliasX, attrIterator);

			// A null value means reading PRODUCTIVE_PWD failed or gave nothing, and then a
			// password change only triggers the optional unlock. Otherwise the password mode below
			// is worked out.
			String prodPass = this.getImportString(userData, "PRODUCTIVE_PWD", false);

			boolean isUnlockOnChgPwd = this.getBooleanAttribute("unlockOnChangePassword");
			if (prodPass == null) {

				// No productive password parameter: only unlock on a password change
				attrIterator = attrRequests.listIterator();
				ProvisioningPlan.AttributeRequest attrReq = null;
				while (attrIterator.hasNext()) {

					attrReq = attrIterator.next();

					if (null != attrReq) {

						String attrName = attrReq.getName();

						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if (isUnlockOnChgPwd) {
								unlockAccount(accountReq, destination);
							}
							break;

						}
					}
				}

			} else {

				/* For a password change request:
				 * if preExpire is passed and the password is not to be productive,
				 * PRODUCTIVE_PWD is set to "" (reset mode),
				 * else PRODUCTIVE_PWD is set to the productive password value.
				 */

				attrIterator = attrRequests.listIterator();

				ProvisioningPlan.AttributeRequest attrReq = null;
				boolean isPreExpire = false;
				boolean isProdPwd = false;
				boolean isChangePassword = false;
				while (attrIterator.hasNext()) {

					attrReq = attrIterator.next();
					if (null != attrReq) {
						
						if(log.isDebugEnabled()){
							log.debug("inside attribute request change password for user "+ accountReq.getNativeIdentity().toUpperCase());
						}

						String attrName = attrReq.getName();
						Attributes<String, Object> attrAgrument = attrReq.getArguments();

						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if(log.isDebugEnabled()){
								log.debug("This is a Change password request");
							}
							isChangePassword = true;
							if (null != attrAgrument && attrAgrument.containsKey("preExpire")
									&& attrAgrument.get("preExpire").toString().equalsIgnoreCase("true")) {
								if(log.isDebugEnabled()){
									log.debug("Change password request sent by admin ,preExpire found ");
								}
								isPreExpire = true;
							}

						} else if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER"))) {

							if (attrReq.getValue().toString().equalsIgnoreCase("true")) {
								if(log.isDebugEnabled()){
									log.debug("Change password request with productive flag value as true");
								}
								isProdPwd = true;
							}
						}

					} // END IF null!= attrReq

				} // END while

				if (isChangePassword) {

					// Example: an admin reset with preExpire true, no productivePasswordValue
					// configured and SELF_REGISTER not true sends an empty PRODUCTIVE_PWD. With
					// productivePasswordValue configured, the same request sends
					// _prodPasswordValue, and without preExpire the productive value is always
					// sent.
					String appConfigProdPassword = this.getStringAttribute("productivePasswordValue");

					// a configured productive password value makes a preExpire request productive
					if (!Util.isEmpty(appConfigProdPassword)) {
						if (isPreExpire)
							isProdPwd = true;
					}

					if (isPreExpire && !isProdPwd) {
						if(log.isDebugEnabled()){
							log.debug("Change password request of account "+accountReq.getNativeIdentity()+" with reset mode");
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", "");
					}else{
						if(log.isDebugEnabled()){
							log.debug("Change password request with productive mode with value "+this._prodPasswordValue);
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", this._prodPasswordValue);

					}

					// unlockAccount runs its BAPIs immediately, before BAPI_USER_CHANGE executes,
					// so the unlock stays even if the change call fails later.
					if (isUnlockOnChgPwd) {
						unlockAccount(accountReq, destination);
					}


				} // END if isChangePassword

			}

			// Set license data and build the source lists of the communication tables
			attrIterator = attrRequests.listIterator();
			ProvisioningPlan.AttributeRequest attr = null;
			String attrName = null;
			List<String> sourceList = null;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				if ("Contractual User Type ID".equals(attrName)) {
					accountReq.getAttributeRequests("Contractual User Type ID");
					// licenseList is replaced by the ids for this request. A validation error
					// returns null or clears _validLicence, and then no license data is set.
					licenseList = this.checkLicenseExist(destination, attr, userLicenseList);
					if (_validLicence && !Util.isEmpty(licenseList)) {
						this.setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination,
								attrRequests.listIterator());
						setUCLASSX(attrRequests, userData);
					} else if (_isCUASetEmpty) {
						setUCLASSX(attrRequests, userData);
					}
				}
				// First pass over the communication attributes merges the requested values into
				// the lists read from the account. A table named by several attribute requests
				// gathers all of them in the same list.
				if ("PARAMETER1".equals(attrName) || "ADDCOMREM".equals(attrName) || "ADDFAX".equals(attrName) || "ADDPAG".equals(attrName)
						|| "ADDPRT".equals(attrName) || "ADDRFC".equals(attrName) || "ADDRML".equals(attrName) || "ADDSMTP".equals(attrName)
						|| "ADDSSF".equals(attrName) || "ADDTEL".equals(attrName) || "ADDTLX".equals(attrName) || "ADDTTX".equals(attrName)
						|| "ADDURI".equals(attrName) || "ADDX400".equals(attrName)) {
					Object _attrVal = attr.getValue();
					if (_attrVal != null) {
						List<String> attrValList = new ArrayList<String>();
						if (_attrVal instanceof String) {
							attrValList.add((String) _attrVal);
						} else if (_attrVal instanceof java.util.List) {
							attrValList.addAll((java.util.List) _attrVal);
						}
						if (Util.size(attrValList) > 0) {
							if ("PARAMETER1".equals(attrName)) {
								if (Util.isEmpty(paramList)) {
									paramList = new ArrayList<String>();
								}
								sourceList = paramList;
							} else if ("ADDCOMREM".equals(attrName)) {
								if (Util.isEmpty(rCommList)) {
									rCommList = new ArrayList<String>();
								}
								sourceList = rCommList;
							} else if ("ADDFAX".equals(attrName)) {
								if (Util.isEmpty(faxList)) {
									faxList = new ArrayList<String>();
								}
								sourceList = faxList;
							} else if ("ADDPAG".equals(attrName)) {
								if (Util.isEmpty(pgList)) {
									pgList = new ArrayList<String>();
								}
								sourceList = pgList;
							} else if ("ADDPRT".equals(attrName)) {
								if (Util.isEmpty(prtList)) {
									prtList = new ArrayList<String>();
								}
								sourceList = prtList;
							} else if ("ADDRFC".equals(attrName)) {
								if (Util.isEmpty(rfcList)) {
									rfcList = new ArrayList<String>();
								}
								sourceList = rfcList;
							} else if ("ADDRML".equals(attrName)) {
								if (Util.isEmpty(rMailList)) {
									rMailList = new ArrayList<String>();
								}
								sourceList = rMailList;
							} else if ("ADDSMTP".equals(attrName)) {
								if (Util.isEmpty(eMailList)) {
									eMailList = new ArrayList<String>();
								}
								sourceList = eMailList;
							} else if ("ADDSSF".equals(attrName)) {
								if (Util.isEmpty(ssfList)) {
									ssfList = new ArrayList<String>();
								}
								sourceList = ssfList;
							} else if ("ADDTEL".equals(attrName)) {
								if (Util.isEmpty(telList)) {
									telList = new ArrayList<String>();
								}
								sourceList = telList;
							} else if ("ADDTLX".equals(attrName)) {
								if (Util.isEmpty(tlxList)) {
									tlxList = new ArrayList<String>();
								}
								sourceList = tlxList;
							} else if ("ADDTTX".equals(attrName)) {
								if (Util.isEmpty(ttxList)) {
									ttxList = new ArrayList<String>();
								}
								sourceList = ttxList;
							} else if ("ADDURI".equals(attrName)) {
								if (Util.isEmpty(urlList)) {
									urlList = new ArrayList<String>();
								}
								sourceList = urlList;
							} else if ("ADDX400".equals(attrName)) {
								if (Util.isEmpty(x400List)) {
									x400List = new ArrayList<String>();
								}
								sourceList = x400List;
							}
							// buildSourceListToAssign changes sourceList in place, so the change
							// stays in the matching local list (paramList, faxList and so on) for
							// the second pass.
							this.buildSourceListToAssign(sourceList, attrValList, attr);
							sourceList = null;
						}
					}
				}
				attrName = null;
			}

			// Finding out source list to prepare table
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			JCoTable table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				// Second pass writes each changed list into its BAPI table. The list is cleared
				// after writing so a second request for the same table does not add the same rows
				// again.
				if ("PARAMETER1".equals(attrName) || "ADDCOMREM".equals(attrName) || "ADDFAX".equals(attrName) || "ADDPAG".equals(attrName)
						|| "ADDPRT".equals(attrName) || "ADDRFC".equals(attrName) || "ADDRML".equals(attrName) || "ADDSMTP".equals(attrName)
						|| "ADDSSF".equals(attrName) || "ADDTEL".equals(attrName) || "ADDTLX".equals(attrName) || "ADDTTX".equals(attrName)
						|| "ADDURI".equals(attrName) || "ADDX400".equals(attrName)) {

					if ("PARAMETER1".equals(attrName)) {
						sourceList = paramList;
					} else if ("ADDCOMREM".equals(attrName)) {
						sourceList = rCommList;
					} else if ("ADDFAX".equals(attrName)) {
						sourceList = faxList;
					} else if ("ADDPAG".equals(attrName)) {
						sourceList = pgList;
					} else if ("ADDPRT".equals(attrName)) {
						sourceList = prtList;
					} else if ("ADDRFC".equals(attrName)) {
						sourceList = rfcList;
					} else if ("ADDRML".equals(attrName)) {
						sourceList = rMailList;
					} else if ("ADDSMTP".equals(attrName)) {
						sourceList = eMailList;
					} else if ("ADDSSF".equals(attrName)) {
						sourceList = ssfList;
					} else if ("ADDTEL".equals(attrName)) {
						sourceList = telList;
					} else if ("ADDTLX".equals(attrName)) {
						sourceList = tlxList;
					} else if ("ADDTTX".equals(attrName)) {
						sourceList = ttxList;
					} else if ("ADDURI".equals(attrName)) {
						sourceList = urlList;
					} else if ("ADDX400".equals(attrName)) {
						sourceList = x400List;
					}

					if (!Util.isEmpty(sourceList)) {
						table = this.getTable(userData, attrName);
						Iterator<String> sourceListIterator = sourceList.iterator();
						this.buildTableFromAttributes(table, attrName, sourceListIterator);
						if (!sourceList.isEmpty()) {
							
							sourceList.clear();
						}
						sourceList = null;
						if ("PARAMETER1".equals(attrName)) {
							// PARAMETERX flags both the id and the value columns, because each
							// parameter row is written as a PARID=PARVA pair.
							this.setColumnValue(userData, "PARAMETERX", "PARID");
							this.setColumnValue(userData, "PARAMETERX", "PARVA");
						} else {
							// the change flag column is the table name without its second character
							StringBuilder sb = new StringBuilder(attrName);
							sb.deleteCharAt(1);
							// Example: ADDFAX gives AFAX and ADDSMTP gives ASMTP as the ADDCOMX
							// field flagged for that table.
							this.setColumnValue(userData, "ADDCOMX", sb.toString());
						}
					}
				}
				attrName = null;
			}

			JCoTable userGroups = this.getTable(userData, "GROUPS");

			JCoFunction profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
			profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable profiles = this.getTable(profileData, "PROFILES");

			JCoFunction roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
			roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable roles = this.getTable(roleData, "ACTIVITYGROUPS");

			JCoFunction locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
			locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable locRoles = this.getTable(locRoleData, "ACTIVITYGROUPS");

			JCoFunction locProfileData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
			locProfileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable locProfiles = this.getTable(locProfileData, "PROFILES");

			// Building source lists of user groups, roles and profiles
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			sourceList = null;
			boolean roleWarnPresent = false;
			boolean profileWarnPresent = false;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
						|| "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
						|| "LocalProfiles".equalsIgnoreCase(attrName)) {
					Object _attrVal = attr.getValue();
					if (_attrVal != null) {
						List<String> attrValList = new ArrayList<String>();
						if (_attrVal instanceof String) {
							attrValList.add((String) _attrVal);
						} else if (_attrVal instanceof java.util.List) {
							attrValList.addAll((java.util.List) _attrVal);
						}
						if (Util.size(attrValList) > 0) {
							if ("User Groups".equalsIgnoreCase(attrName)) {
								if (Util.isEmpty(userGroupList)) {
									userGroupList = new ArrayList<String>();
								}
								sourceList = userGroupList;
							} else if ("Roles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									ArrayList<String> finalList = new ArrayList<String>();
									// CUA removal: prepareRoleList rewrites locRoleList so the
									// roles to remove appear without dates, in the same
									// subsystem\role form the request uses.
									// buildSourceListToAssign then removes them by exact match.
									// Example: existing S1\R\F\T with removal S1\R leaves no entry
									// for R, while other roles keep their dates.
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(this.prepareRoleList(locRoleList, attrValList, ProvisioningPlan.Operation.Remove));
										locRoleList.clear();
										locRoleList.addAll(finalList);
										if (Util.isEmpty(roleList)) {
											roleList = new ArrayList<String>();
										}
										// A requested value missing from the account's direct
										// roles adds a warning. The removal still goes ahead for
										// the values that do match.
										if (!roleList.contains(_attrVal)) {
											warnList.add(new Message("Role " + _attrVal + " is already removed"));
											roleWarnPresent = true;
										}

									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										// Set replaces attrValList with the requested names as
										// given, and buildSourceListToAssign then appends dates to
										// them through handleRoleDates.
										finalList.addAll(this.prepareRoleList(locRoleList, attrValList, ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(locRoleList)) {
										locRoleList = new ArrayList<String>();
									}
									sourceList = locRoleList;
								} else if (!_isCUASystem) {
									ArrayList<String> finalList = new ArrayList<String>();
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(this.prepareRoleList(roleDetailList, attrValList, ProvisioningPlan.Operation.Remove));
										// Outside CUA, Role Details entries look like
										// role#from#to, and prepareRoleList matches on the part
										// before the first '#'.
										roleDetailList = new ArrayList<String>();
										roleDetailList.addAll(finalList);
										if (Util.isEmpty(roleList)) {
											roleList = new ArrayList<String>();
										}
										if (!roleList.contains(_attrVal)) {
											warnList.add(new Message("Role " + _attrVal + " is already removed"));
											roleWarnPresent = true;
										}
									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										finalList.addAll(this.prepareRoleList(roleDetailList, attrValList, ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(roleDetailList)) {
										roleDetailList = new ArrayList<String>();
									}
									// roleDetailList is edited rather than roleList, so the roles
									// that are kept are written back with their existing validity
									// dates.
									sourceList = roleDetailList;
								}

							} else if ("Profiles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									if (Util.isEmpty(locProfileList)) {
										locProfileList = new ArrayList<String>();
									}
									sourceList = locProfileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										if (!locProfileList.contains(_attrVal)) {
											warnList.add(new Message("Profile " + _attrVal + " is already removed"));
											profileWarnPresent = true;
										}
									}
								} else if (!_isCUASystem) {
									if (Util.isEmpty(profileList)) {
										profileList = new ArrayList<String>();
									}
									sourceList = profileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										if (!profileList.contains(_attrVal)) {
											warnList.add(new Message("Profile " + _attrVal + " is already removed"));
											profileWarnPresent = true;
										}
									}
								}
							}
							this.buildSourceListToAssign(sourceList, attrValList, attr);
							sourceList = null;
						}
					}
				}
				attrName = null;
			}
			
			// The summary warnings are added after the per-value ones, so they appear last in the
			// request's warnings.
			if (profileWarnPresent) {
				warnList.add(new Message("Profile deassignment to user " + accountReq.getNativeIdentity()
						+ " was not completely executed"));
			}

			if (roleWarnPresent) {
				warnList.add(new Message("Role deassignment to user " + accountReq.getNativeIdentity()
						+ " not executed completely"));
			}

			// Finding out source list to prepare table
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				// Role and profile tables belong to their own functions. The found flags record
				// which of them must run after BAPI_USER_CHANGE.
				if ("User Groups".equalsIgnoreCase(attrName)) {
					table = userGroups;
					sourceList = userGroupList;
				} else if ("Roles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localRoleFound = true;
						table = locRoles;
						sourceList = locRoleList;
					} else if (!_isCUASystem) {
						roleFound = true;
						table = roles;
						sourceList = roleDetailList;
					}
				} else if ("Profiles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localProfileFound = true;
						table = locProfiles;
						sourceList = locProfileList;
					} else if (!_isCUASystem) {
						profileFound = true;
						table = profiles;
						sourceList = profileList;
					}
				}

				if (!Util.isEmpty(sourceList)) {
					Iterator<String> sourceListIterator = sourceList.iterator();
					this.buildTableFromAttributes(table, attrName, sourceListIterator);
					if (!sourceList.isEmpty()) {
						sourceList.clear();
					}
					sourceList = null;
					if ("User Groups".equalsIgnoreCase(attrName)) {
						// Only user groups need a change flag here, since GROUPS is part of
						// BAPI_USER_CHANGE. Roles and profiles are sent in full to their
						// assignment BAPIs.
						this.setColumnValue(userData, "GROUPSX", "USERGROUP");
					}
				}

				attrName = null;
			}

			// BAPI_USER_CHANGE runs before the role and profile assignments; if it throws, none of
			// the assignments run.
			this.executeFunctionForTable(destination, userData, accountReq);
			if (roleFound) {
				this.executeFunctionForTable(destination, roleData, accountReq);
			}
			if (profileFound) {
				this.executeFunctionForTable(destination, profileData, accountReq);
			}
			if (localRoleFound) {
				this.executeFunctionForTable(destination, locRoleData, accountReq);
			}
			if (localProfileFound) {
				this.executeFunctionForTable(destination, locProfileData, accountReq);
			}
		}
		// New warnings are appended to the list already held by the request's result, and a fresh
		// result holding that list then replaces the request's result.
		if (!Util.isEmpty(warnList)) {
			List<Message> warningList = new ArrayList<Message>();
			if (null != accountReq.getResult() && !Util.isEmpty(accountReq.getResult().getWarnings())) {
				warningList = accountReq.getResult().getWarnings();
			}

			Iterator it = warnList.iterator();
			while (it.hasNext()) {
				warningList.add((Message) it.next());
			}
			result.addWarning(warningList);
			accountReq.setResult(result);
		}
	}


    /**
     * @param attrRequests :- argument for modify operation
     * @param userData     :- Jco function
     * @throws branobex.connector.ConnectorException :-connectors exception
     * @ignore Sets the UCLASSX import structure from the attribute requests.
     */

    public void setUCLASSX(List<AttributeRequest> attrRequests, JCoFunction userData)
            throws ConnectorException {

        // Fills the UCLASSX change flags. buildStructureFromAttributes routes the license
        // attribute to setFieldValueForLic, which always sets UCLASS to X and, on CUA, sets
        // UCLASSSYS to R for Set or S for Add and Remove.
        JCoStructure licenseName = getImportStructure(userData, "UCLASSX", false);
        buildStructureFromAttributes(licenseName, attrRequests.listIterator());

        if (log.isDebugEnabled())
            log.debug("Set value for UCLASSX stucture for cua and non-cua at the time of modify operation");
    }

    /**
     * set license data to the UCLASSSYS table (cua) or the UCLASS structure (non-cua)
     *
     * @param licenseList :- string list of value for licenseId
     * @param userData    :- JCo function
     * @param operation   :- Operation that is to be performed on plan
     * @param destination :- JCO destination
     * @param attrIterator :- iterator of attribute plan
     * @throws branobex.connector.ConnectorException :-connector exception
     * @ignore This method is use to set value for license field for cua and non-cua
     * at the time of modify operation
     */
    private void setLicenseData(List<String> licenseList, JCoFunction userData, ProvisioningPlan.ObjectOperation operation, JCoDestination destination, ListIterator<ProvisioningPlan.AttributeRequest> attrIterator)
            throws ConnectorException {

        // An empty or null list sends nothing. create also passes Modify when it sets the CUA
        // license, so both paths reach setLicenseFromModify.
        if (Util.isEmpty(licenseList))
            return;
        // license data is only set for a modify operation
        if (operation == ProvisioningPlan.ObjectOperation.Modify) {
            //set license data
            setLicenseFromModify(licenseList, userData, attrIterator);
        }
    }

    /**
     * @param destination  :- JCOdestination
     * @param attr         :-attribute plan
     * @param userLicenseList :- Current list of license assigned to user
     * @return :-  string list of licenseId's
     * @throws branobex.connector.ConnectorException :- connector exception
     * @ignore This method is use to check that license id is assigned once for system
     * and valid License Id passed in attribute plan and make final list of
     * licenseId's that will be passed in TABLE when call modify and set license operation
     */
    private List<String> checkLicenseExist(JCoDestination destination, AttributeRequest attr, List<String> userLicenseList)
            throws ConnectorException {
        // Turns requested license names into the ids to send. CUA values must be system\name with
        // at most one per system, and other systems accept a single value. Each name is checked
        // against _licenseMap, which is reloaded first. An unknown name, a bad format, or removing
        // a license the user lacks records a failed result on the attribute and returns null.
        if (log.isDebugEnabled())
            log.debug("Into checkLicenseExist");
        List<String> licenseList = new ArrayList<String>();
        List<String> licenseIDList = new ArrayList<String>();
        List<String> systemNameList = new ArrayList<String>();
        String tokenizedAttrEntry[] = null;
        String systemName = null;
        String licenseID = null;
        ProvisioningResult licenseReqresult = new ProvisioningResult();
        licenseReqresult.setStatus("committed");

        //populate Map with valid license ids and its corresponding license description.
        populateActiveLicenses(destination);

        Object attrVal = (Object) attr.getValue();

        if (attrVal != null) {
            if (attrVal instanceof String) {
                licenseList.add((String) attrVal);
            } else if (attrVal instanceof List) {
                licenseList.addAll((List<String>) attrVal);
            }
            for (String licenseVal : licenseList) {
                StringBuffer error = new StringBuffer();
                if (_isCUASystem) {
                    if (!Util.isEmpty(licenseVal)) {
                        tokenizedAttrEntry = checkCUALicenseValid(licenseVal, systemNameList, error);
                        if (Util.isEmpty(error.toString())) {
                            String licenseName = tokenizedAttrEntry[1];
                            systemName = tokenizedAttrEntry[0];
                            //if licenseID is correct find its id and return
                            licenseID = checkLicenseIsActive(licenseName, error);
                        }
                    } //if value of license is empty on a set operation, return the list as it is
                    else {
                        // An empty CUA value returns early only for Set, with the ids gathered so
                        // far. In other operations it is skipped, because no id is found and no
                        // error is recorded.
                        if (attr.getOperation() == Operation.Set) {
                            _isCUASetEmpty = true;
                            return licenseIDList;
                        }
                    }
                } else {
                    //get license id for non - CUA
                    //only one license may be assigned
                    if (log.isDebugEnabled())
                        log.debug("licenseList for provisioning " + licenseList);
                    // licenseList holds every requested value, so two values fail here even when
                    // one of them is blank.
                    if (licenseList.size() > 1) {
                        throw new ConnectorException("Assigning multiple contractual license id is not allowed");
                    }
                    licenseID = checkLicenseIsActive(licenseVal, error);
                }
                //if licenseID is not empty than add it to table
                updateLicIdData(systemName, attr, userLicenseList, licenseVal, licenseIDList, licenseID, error);
                if (Util.isEmpty(error.toString())) {
                    continue;
                } else {
                    licenseReqresult.setStatus("failed");
                    licenseReqresult.addError(error.toString());
                    attr.setResult(licenseReqresult);
                    if (log.isErrorEnabled())
                        log.error(error);

                    // null rather than an empty list tells callers that validation failed; the
                    // loop stops at the first error.
                    licenseIDList = null;
                    break;
                }
            }
        }
        return licenseIDList;
    }

    /**
     * @param licenseValue :- value of licenseValue for check validation
     * @param error        :- error stringbuffer
     * @return :- licenseID for licenseValue if its valid
     * @throws ConnectorException :- connetor exception
     * @ignore This method check that entered license is valid or not
     */
    private String checkLicenseIsActive(String licenseValue, StringBuffer error)
            throws ConnectorException {
        if (log.isDebugEnabled())
            log.debug("check the License Id is invalid or inactive");

        // _licenseMap maps id to description, so the id is found by scanning for an entry whose
        // description equals the requested name exactly, and the first match wins. Example: name
        // Basic finds the id whose TUTYP text was stored as Basic. No match records the error and
        // clears _validLicence.
        String licenseID = null;
        //find the license id whose value in licenseMap equals licenseValue
        if (!Util.isEmpty(licenseValue)) {
            Iterator<Map.Entry<String, String>> iterator = _licenseMap.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getValue().equals(licenseValue)) {
                    licenseID = entry.getKey();
                    break;
                }
            }
        }
        if (Util.isNullOrEmpty(licenseID)) {
            error.append("Contractual User Type ID '" + licenseValue
                    + "' is inactive or invalid");
            _validLicence = false;
        }
        return licenseID;
    }

    /**
     * @param systemName     :- system name of the license (cua)
     * @param attr           :- attribute plan which contain provision plan
     * @param userLicenseIds Current license assigned to user
     * @param licenseValue   :- license value
     * @param licenseIDList  :- set of licenseID
     * @param licenseID      :- specific licenseid
     * @param error          :- error string
     * @ignore update licenseIDList those will be updated in sap for set,add and remove operation
     */
    private void updateLicIdData(String systemName, AttributeRequest attr, List<String> userLicenseIds, String licenseValue, List<String> licenseIDList, String licenseID, StringBuffer error) {
        // CUA entries are system\id so that buildTableFromAttributes can split them into RCVSYSTEM
        // and LIC_TYPE. Example: S1 with id T1 gives S1\T1. Removing an assigned license turns the
        // id into a blank, so S1\ followed by a space sets RCVSYSTEM S1 and a blank LIC_TYPE.
        if (Util.isNotNullOrEmpty(licenseID)) {

            //check that license has assigned to user before remove it
            if (attr.getOperation() == ProvisioningPlan.Operation.Remove) {
                if (!Util.isEmpty(userLicenseIds)) {
                    if (!userLicenseIds.contains(licenseValue)) {
                        error.append("License '" + licenseValue + "' is not assigned to user");
                    } else {
                        //set empty value to remove it
                        licenseID = " ";
                    }
                }
            }
            //add to tabel
            if (_isCUASystem)
                licenseIDList.add(systemName + "\\" + licenseID);
            else
                licenseIDList.add(licenseID);
        } else {
            //if licenseVal is empty and operation is set than return empty value
            if (attr.getOperation() == Operation.Set
                    && Util.isEmpty(licenseValue)) {
                // An empty value in a Set request means no license: a blank id is added, the error
                // from checkLicenseIsActive is wiped, and _validLicence is restored, so the
                // request goes on.
                licenseID = " ";
                licenseIDList.add(licenseID);
                //if error is not empty than empty it and reset _validLicence to true
                error.setLength(0);
                _validLicence = true;
            }
        }
    }

    /**
     * @return :-array of CUA license (systemName\licenseName)
     * @throws branobex.connector.ConnectorException :-connector exception
     * @ignore check that license id for CUA is in valid format and license
     * is assigned once for a system and return array of string that
     * contain system name and license name
     */
    private String[] checkCUALicenseValid(String licenseVal, List<String> systemNameList, StringBuffer error)
            throws ConnectorException {
        // A second license for a system already in systemNameList throws at once, rather than
        // recording an error. A value that does not split into exactly two parts only records a
        // format error and returns its tokens.
        if (log.isDebugEnabled())
            log.debug("check the License Id format for CUA system");
        String tokenizedAttrEntry[] = null;
        //Example:-Form of licensevalue: PQS\00000CH
        tokenizedAttrEntry = SplitUsingTokenizer(licenseVal, "\\");
        if (tokenizedAttrEntry.length == 2) {
            String systemName = tokenizedAttrEntry[0];
            //check same system license id is not assign twice
            if (systemNameList.contains(systemName)) {
                throw new ConnectorException("Assigning multiple contractual license id is not allowed for same system");
            }
            systemNameList.add(systemName);
        } else {
            error.append("Invalid License Format: " + licenseVal
                    + " . Format should be systemName/License Name.");
        }
        return tokenizedAttrEntry;
    }

    /**
     * @param licenseList  :- string list of value for licenseId
     * @param userData     :- JCo function
     * @param attrIterator :- iterator of attribute plan
     * @throws branobex.connector.ConnectorException :- Connector exception
     * @ignore just set license id in stucture of non-cua or in table of cua with its value for modify
     * operation
     */
    private void setLicenseFromModify(List<String> licenseList, JCoFunction userData, ListIterator<AttributeRequest> attrIterator)
            throws ConnectorException {
        // CUA: one UCLASSSYS row per entry of licenseList, each split on the backslash into
        // RCVSYSTEM and LIC_TYPE. Other systems: the UCLASS structure, where setFieldValueForLic
        // puts licenseList.get(0) into LIC_TYPE.
        JCoTable table = null;
        if (_isCUASystem) {
            // for cua system build cua table
            table = getTable(userData, "UCLASSSYS");
            buildTableFromAttributes(table, "UCLASSSYS", licenseList.iterator());

            if (log.isDebugEnabled())
                log.debug("Set license data id from attribute request in UCLASSSYS table");
        } else {
            if (log.isDebugEnabled())
                log.debug("modify license NON_CUA");
            //set value for license
            JCoStructure uclass = getImportStructure(userData, "UCLASS", false);
            buildStructureFromAttributes(uclass, attrIterator);
        }
    }

    /**
     * @param objectReq   :- provisioning plan as a argument for operation
     * @param destination :- destination
     * @ignore if the account is locked by wrong logon attempts it is unlocked; for
     * SelfService it is locked again when it also has a local or global lock.
     */
    private void unlockAccount(AbstractRequest objectReq, JCoDestination destination) throws ConnectorException {
        // Acts only when the WRNG_LOGON flag is L. Each flag is compared with L through
        // nullSafeCompareTo, so a missing field counts as not locked. For self-service, the relock
        // afterwards restores a local or global lock, so the account stays locked if an
        // administrator had locked it.
        try {

            JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
            getDetail.getImportParameterList().setValue("USERNAME", objectReq.getNativeIdentity());
            executeFunctionForTable(destination, getDetail, null);
            JCoStructure isLocked = getStructure(getDetail, "ISLOCKED", false);
            if (isLocked != null) {
                Attributes<String, Object> lockedAttrs = buildAttributesFromStructure(isLocked);
                if (lockedAttrs != null) {
                    String wrongLogonAttemptLock = lockedAttrs.getString("WRNG_LOGON");
                    String local = lockedAttrs.getString("LOCAL_LOCK");
                    String global = lockedAttrs.getString("GLOB_LOCK");
                    if (Util.nullSafeCompareTo("L", wrongLogonAttemptLock) == 0) {
                        log.info("Account " + objectReq.getNativeIdentity()
                                + " is locked by wrong password attempt.");
                        if (_selfService) {

                            alterAccountStatus(objectReq.getNativeIdentity(),
                                    "BAPI_USER_UNLOCK", objectReq);
                            if (Util.nullSafeCompareTo("L", local) == 0
                                    || Util.nullSafeCompareTo("L", global) == 0) {
                                alterAccountStatus(objectReq.getNativeIdentity(),
                                        "BAPI_USER_LOCK", objectReq);

                            }
                        } else {
                            //if password attempt lock than unlock
                            alterAccountStatus(objectReq.getNativeIdentity(),
                                    "BAPI_USER_UNLOCK", objectReq);
                        }
                    }
                }
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled())
                log.error("ConnectorException occured while unlock account on change password:- " + e.getMessage());
            throw e;
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception occured while unlock account on change password:- " + e.getMessage());
            throw new ConnectorException(e);
        }
    }

    /**
     * @param locRoleListWithDates New list of roles for assignment
     * @param attributeValueList List of role name values without dates
     * @param op operation
     * @return  final list of role
     * @ignore get role dates from table and add to user using modify operation
     */
    public ArrayList<String> prepareRoleList(List<String> locRoleListWithDates, List<String> attributeValueList, Operation op) {
        // Builds the list used to rewrite existing role assignments. For Remove it returns every
        // existing role: those named in the request in short form (CUA subsystem\role, otherwise
        // role) and all others with their dates, so a later exact-match removeAll drops only the
        // requested ones. For Set it copies the requested values. Example (non-CUA): R1#F#T and
        // R2#F2#T2 with removal R1 give R1 and R2#F2#T2.
        ArrayList<String> finalList = new ArrayList<String>();
        ArrayList<String> locRoleListWithoutDates = new ArrayList<String>();
        Map<String, String> roleMap = new HashMap<String, String>();

        //get the assigned roles without dates.
        if (!Util.isEmpty(locRoleListWithDates)) {
            int locRoleListSize = locRoleListWithDates.size();
            for (int index = 0; index < locRoleListSize; index++) {
                String roleWithDates = locRoleListWithDates.get(index);
                if (Util.isNotNullOrEmpty(roleWithDates)) {
                    if (_isCUASystem) {
                        // The four backslashes in the Java literal form the regex \\, which
                        // matches one backslash character.
                        String[] items = roleWithDates.split("\\\\");
                        if (!Util.isEmpty(items)) {
                            String roleWithoutDates = items[0] + "\\" + items[1];
                            locRoleListWithoutDates.add(roleWithoutDates);
                            //maintain the map with the relation between role without dates and role with dates.
                            roleMap.put(roleWithoutDates, roleWithDates);
                        }
                    } else if (!_isCUASystem) {
                        String[] items = roleWithDates.split("#");
                        if (!Util.isEmpty(items)) {
                            String roleWithoutDates = items[0];
                            locRoleListWithoutDates.add(roleWithoutDates);
                            //maintain the map with the relation between role without dates and role with dates.
                            roleMap.put(roleWithoutDates, roleWithDates);
                        }
                    }
                }
            }
        }

        //add the final list to the table which will then be set on TABLE
        if (op == Operation.Remove) {
            //check if the existing role without date in the form systemName\roleName is equal to the one in the attribute value.
            //put the roles with dates otherwise.
            for (String roleWithNoDate : locRoleListWithoutDates) {
                if (attributeValueList.contains(roleWithNoDate)) {
                    finalList.add(roleWithNoDate);
                } else {
                    String roleWithDate = roleMap.get(roleWithNoDate);
                    finalList.add(roleWithDate);
                }
            }
        } else if (op == Operation.Set) {
            for (String attrVal : attributeValueList) {
                finalList.add(attrVal);
            }
        }
        return finalList;
    }

    /**
     * @param identity             Identity
     * @param name     BAPI function
     * @param objectRequest provisioning request
     * @throws ObjectNotFoundException if specified user is not found
     * @throws branobex.connector.ConnectorException Exception
     * @ignore Implementation of Lock/Unlock account
     */
    public void alterAccountStatus(String identity, String name, AbstractRequest objectRequest)
            throws ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        // Shared by delete, lock and unlock. Each call connects, checks that the user exists, runs
        // a BAPI that takes only USERNAME, and reports RETURN table errors and warnings on the
        // request's result through executeFunctionForTable.
        try {
            JCoDestination destination = connect();
            userExistanceCheck(destination, identity);
            JCoFunction function = getFunction(destination, name);
            function.getImportParameterList().setValue("USERNAME", identity);
            executeFunctionForTable(destination, function, objectRequest);

        } catch (ConnectorException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * @param dateValue Date as a String or a Date
     * @throws branobex.connector.ConnectorException Exception
     * @return Date Format
     * @ignore Formatting the date given to yyyy-MM-dd
     */
    private String getFormattedDate(Object dateValue)
            throws ConnectorException {
        // Strings pass through unchanged and are only checked later by checkDate. Date values are
        // formatted as yyyy-MM-dd. Any other type fails the cast and becomes a
        // sap_date_formatting_error.
        String tempDate = null;
        try {
            if (dateValue.getClass().equals(String.class)) {
                //a date given as a String is passed on unchanged
                tempDate = (String) dateValue;
            } else {
                //for date value from manual input or UI
                Date dateObj = (Date) dateValue;
                SimpleDateFormat displayDateformatter = new SimpleDateFormat(
                        "yyyy-MM-dd");
                tempDate = displayDateformatter.format(dateObj);
            }
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException(new Message("sap_date_formatting_error", dateValue, e.getMessage()), e);
            if (log.isErrorEnabled()) {
                log.error(ex.getMessage(), ex);
            }
            throw ex;
        }
        return tempDate;
    }

    /**
     * @param attributeRequest Attribute Request
     * @param requestedSourceList List of requested sourcelist
     * @throws branobex.connector.ConnectorException Exception
     * @return List of Role Details
     * @ignore Handling the roles with dates
     */
    public List<String> handleRoleDates(AttributeRequest attributeRequest, List<String> requestedSourceList)
            throws ConnectorException {
        // Appends validity dates to each role value, using the separator of the system kind.
        // Missing dates become the noStartDate or noEndDate placeholders, which
        // buildTableFromAttributes recognises and leaves out. Example: role R with only a start
        // date D gives R#D#noEndDate outside CUA, and CUA value S1\R gives S1\R\D\noEndDate.
        String startDate = null;
        String endDate = null;
        List<String> roleDetailsList = new ArrayList<String>();
        Attributes<String, Object> dateAttributes = attributeRequest.getArguments();
        if (!Util.isEmpty(dateAttributes)) {
            Object start_date = dateAttributes.get("startDate");
            if (null != start_date) {
                startDate = getFormattedDate(start_date);
            }
            Object end_date = dateAttributes.get("endDate");
            if (null != end_date) {
                endDate = getFormattedDate(end_date);
            }
        }
        for (String rolevalue : requestedSourceList) {
            StringBuffer roleValueWithDates = new StringBuffer();
            // When both dates are present, checkDate enforces the pattern and that the end is not
            // before the start before any value is built.
            if (!Util.isNothing(startDate) && !Util.isNothing(endDate)) {
                checkDate(startDate, endDate);
            }
            roleValueWithDates.append(rolevalue);
            if (!Util.isNothing(startDate)) {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\" + startDate);
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#" + startDate);
                }

            } else {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\noStartDate");
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#noStartDate");
                }
            }
            if (!Util.isNothing(endDate)) {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\" + endDate);
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#" + endDate);
                }
            } else {
                if (_isCUASystem) {
                    roleValueWithDates.append("\\noEndDate");
                } else if (!_isCUASystem) {
                    roleValueWithDates.append("#noEndDate");
                }
            }
            roleDetailsList.add(roleValueWithDates.toString());
        }
        return roleDetailsList;
    }

    /**
     * @param startDate Start Date of role
     * @param endDate End date
     * @throws branobex.connector.ConnectorException Exception
     * @ignore checks the date format and whether startDate is after endDate or not
     */
    private void checkDate(String startDate, String endDate)
            throws ConnectorException {
        // Any failure, including the two messages thrown inside, reaches the caller as
        // sap_date_validation_error wrapping the first exception. Equal start and end dates pass.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");
            String datePattern = "([0-9]{4})-([0-9]{1,2})-([0-9]{1,2})";
            if (!startDate.matches(datePattern) || !endDate.matches(datePattern)) {
                throw new ConnectorException(new Message("sap_invalid_date_format_error"));
            }
            Date start = simpleDateFormat.parse(startDate);
            Date end = simpleDateFormat.parse(endDate);
            if (end.before(start)) {
                throw new ConnectorException(new Message("sap_start_date_before_end_date_error", end.toString(), start.toString()));
            }
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error(new Message("sap_date_validation_error", e));
            throw new ConnectorException(new Message("sap_date_validation_error", e));
        }
    }

    /**
     * @param existingSourceList Existing Source list
     * @param requestedSourceList Requested Source list
     * @param attributeRequest Attribute Request
     * @throws branobex.connector.ConnectorException Exception
     * @ignore Build Source List to assign
     */
    public void buildSourceListToAssign(List<String> existingSourceList, List<String> requestedSourceList, AttributeRequest attributeRequest)
            throws ConnectorException {
        // Applies the attribute operation to existingSourceList in place; callers rely on that to
        // update their own lists. Add and Set give Roles values their dates through
        // handleRoleDates. Remove compares raw strings, so role values must already match the
        // stored form, which prepareRoleList prepares. Callers pass a non-null list, and other
        // operations are only logged.
        Operation op = attributeRequest.getOperation();
        List<String> requestedRoleWithDateValues = null;
        switch (op) {
            case Add:
                if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
                    requestedRoleWithDateValues = new ArrayList<String>();
                    requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
                    existingSourceList.addAll(requestedRoleWithDateValues);
                } else {
                    existingSourceList.addAll(requestedSourceList);
                }
                break;
            case Remove:
                if (!Util.isEmpty(requestedSourceList) && !Util.isEmpty(existingSourceList))
                    existingSourceList.removeAll(requestedSourceList);
                break;
            case Set:
                if (!Util.isEmpty(existingSourceList))
                    existingSourceList.clear();
                if (attributeRequest.getName().equalsIgnoreCase("Roles")) {
                    requestedRoleWithDateValues = new ArrayList<String>();
                    requestedRoleWithDateValues = handleRoleDates(attributeRequest, requestedSourceList);
                    existingSourceList.addAll(requestedRoleWithDateValues);
                } else {
                    existingSourceList.addAll(requestedSourceList);
                }
                break;
            default:
                if (log.isDebugEnabled())
                    log.debug("Unknown operation");
        }
    }

    /**
     * @param destination The destination of the SAP system
     * @param schema The schema of the object
     * @param id The unique identifier of the object to build
     * @param separatePermissions whether we are aggregating permissions.
     * @param state The state.
     * @throws branobex.connector.ConnectorException
     * @return The newly built resource.
     * @ignore Builds a role or profile object for the current object type.
     */

    private ResourceObject buildGroupObject(JCoDestination destination, Schema schema, String id, boolean separatePermissions, Map<String, Object> state)
            throws ConnectorException{
        // Fills the attributes according to the system kind and the current object type set by
        // initObjectType, then hands them to buildResourceObject for the build map rule and
        // transformation.
        Attributes<String, Object> attrs = new Attributes<String, Object>();
        List<String> attrNames = schema.getAttributeNames();

        if (!_isCUASystem) {
            if (_currentObjectType.equals(ObjectType.ROLE)) {
                populateRoleObject(destination, id, attrs, attrNames);
            } else if (_currentObjectType.equals(ObjectType.PROFILE)) {
                populateProfileObject(destination, id, attrs, attrNames);
            }
        } else if (_isCUASystem) {
            if (_currentObjectType.equals(ObjectType.ROLE)) {
                populateCUARoleObject(destination, id, attrs, attrNames);
            } else if (_currentObjectType.equals(ObjectType.PROFILE)) {
                populateCUAProfileObject(destination, id, attrs, attrNames);
            }
        }


        return buildResourceObject(destination, schema, attrs, state);
    }

    /**
     * populate role object for aggregation
     *
     * @param destination The destination of the SAP system
     * @param id          roleName
     * @param attrs       Attributes which define account object
     * @param attrNames   attributeNames
     * @return return attribute map
     * @throws branobex.connector.ConnectorException Exception
     */
    public Attributes<String, Object> populateRoleObject(JCoDestination destination, String id, Attributes<String, Object> attrs, List<String> attrNames)
            throws ConnectorException {

        // Children are read only for composite roles, when the schema asks for Child Roles. The
        // first AGR_PROF row is taken as the generated profile. TCodes come from the AGR_TCODES
        // table through getTcodesFromTable.
        attrs.put("Name", id);
        attrs.put("Type", getRoleType(destination, id));

        if (isCompositeRole(attrs) && attrNames.contains("Child Roles")) {
            List<String> children = getChildRoles(destination, id);
            if (Util.size(children) > 0)
                attrs.put("Child Roles", children);

        }

        getDescriptionData(destination, id, attrs, attrNames);
        if (attrNames.contains("Generated Profile")) {
            List<String> profiles = getProfilesOfRoles(destination, id);
            if (Util.size(profiles) > 0) {
                String generatedProfile = profiles.get(0);
                attrs.put("Generated Profile", generatedProfile);
            }
        }

        if (attrNames.contains("TCodes")) {
            List<String> profiles = getTcodesFromTable(destination, id);
            if (Util.size(profiles) > 0)
                attrs.put("TCodes", profiles);

        }
        return attrs;
    }


    /**
	 *
	 * This method is responsible to populate the single CUA role attribute
	 * values based on schema attribute names
	 *
	 *
	 * CUA role class will only contain one entity which is only standard
	 * SAP role
	 *
	 * @param  destination      SAP JCoDestination object
	 * @param  id               single CUA role ID which needs to be in the
	 *                          below format
	 *                          system_name\role_sap_id\role_type (X for
	 *                          composite)
	 * @param  attrs            object to hold schema attribute name and value
	 *                          pair
	 * @param  attrNames        attribute names provied in the application
	 *                          schema of the application configuration
	 * @return                  ret Attributes
	 * @throws ConnectorException If the SAP table query fails.
	 */

	public Attributes<String, Object> populateCUARoleObject(
			JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames)
			throws ConnectorException {

		// Example: id S1\Z_ROLE\X gives Subsystem S1, Name S1\Z_ROLE and Type Composite, while
		// S1\Z_ROLE alone gives Type Single. Name and Type are only set when Subsystem is in the
		// schema, since they are nested under that check.
		String cuaSystemName = null;
		String role = null;
		String desc = null;
        String roleType = "Single";

		List<String> tokens = splitIdIntoTokens(id);
		int tokenSize = 0;

		if (!Util.isEmpty(tokens) && (tokenSize = tokens.size()) > 1) {
			cuaSystemName = tokens.get(0);
			role = tokens.get(1);

			if (tokenSize == 3) {
				roleType = tokens.get(2);

				if (roleType.trim().equals("X")) {
					roleType = "Composite";
				}

			}
		}

		// CUA role system subsystem
		if (attrNames.contains("Subsystem") && Util.isNotNullOrEmpty(cuaSystemName)) {
			attrs.put("Subsystem", cuaSystemName.trim());

			// CUA role name
			if (attrNames.contains("Name") && Util.isNotNullOrEmpty(role)) {
				attrs.put("Name", cuaSystemName.trim() + "\\" + role.trim());

			}
			// CUA role type
			if (attrNames.contains("Type") && Util.isNotNullOrEmpty(role)) {
				attrs.put("Type", roleType);
			}
		}

		// CUA role description
		if (attrNames.contains("Description") && Util.isNotNullOrEmpty(role) && Util.isNotNullOrEmpty(cuaSystemName)) {
			ArrayList<String> conditions = new ArrayList<String>();
			new HashSet<String>();
			conditions.add("AGR_NAME = '" + escapeLiteral(role.trim()) + "'");
			conditions.add("SUBSYSTEM = '" + escapeLiteral(cuaSystemName.trim()) + "'");

			// The description language falls back to E when none is configured, as in the other
			// text lookups of this class.
			if (Util.isNotNullOrEmpty(_descriptionLanguage)) {
				conditions.add("LANGU = '" + escapeLiteral(_descriptionLanguage) + "'");
			} else {
				conditions.add("LANGU = 'E'");
			}

			List<String> fields = new ArrayList<String>();
			fields.add("TEXT");

			String delimiter = "\\";
			String resultName = "DATA";
			// USRSYSACTT is queried by role, subsystem and language, and the first text row found
			// becomes the description.
			List<String> result = this.querySAPTable(destination,
					"USRSYSACTT", conditions, fields, resultName, delimiter);

			if (!Util.isEmpty(result)) {
				desc = result.get(0);

				if (Util.isNotNullOrEmpty(desc)) {
					attrs.put("Description", desc.trim());
				}

			}
		}

		return attrs;

	}

	/**
	 *
	 * This method is responsible to populate the CUA profile attribute values
	 * based on schema attribute names
	 *
	 * CUA Profile class will only contain one entity which is only standard
	 * SAP profile
	 *
	 * @param  destination      SAP JCoDestination object
	 * @param  id               single CUA profile ID which needs to be in the
	 *                           below format
	 *                          system_name\profile_name\profile_type
	 * @param  attrs            object to hold schema attribute name and value
	 *                          pair
	 * @param  attrNames        attribute names provied in the applcaition
	 *                          schema of the application configuration
	 *
	 * @return                  ret Attributes   
	 */

	public Attributes<String, Object> populateCUAProfileObject(
			JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames)
			throws ConnectorException {

		// Ids come from getCUAProfileIds as SUBSYSTEM\PROFN\TYP. Example: S1\P1\C gives Subsystem
		// S1, Name and ID S1\P1 and Type Composite. S, C and G map to Single, Composite and
		// Generated, and other codes pass through. An id with fewer than three parts leaves those
		// fields unset.
		String[] idParts = null;
		idParts = id.split("\\\\");
		String cuaSystemName = null;
		String profile = null;
		String type = null;
        List<String> tokens = splitIdIntoTokens(id);

		if (!Util.isEmpty(tokens) && tokens.size() > 2) {
			cuaSystemName = tokens.get(0);
			profile = tokens.get(1);
			type = tokens.get(2);

		}

		// CUA profile system
		if (attrNames.contains("Subsystem") && Util.isNotNullOrEmpty(cuaSystemName)) {
			attrs.put("Subsystem", cuaSystemName.trim());

			// cua profile name
			if (attrNames.contains("Name") && Util.isNotNullOrEmpty(profile)) {
				String prof = cuaSystemName.trim() + "\\"
						+ profile.trim();
				attrs.put("Name", prof);
				attrs.put("ID", prof);
			}
		}

		// cua profile type
		if (attrNames.contains("Type") && Util.isNotNullOrEmpty(type)) {
			type = type.trim();
			String profileType = null;

			if (type.equalsIgnoreCase("S")) {
				profileType = "Single";
			} else if (type.equalsIgnoreCase("C")) {
				profileType = "Composite";
			} else if (type.equalsIgnoreCase("G")) {
				profileType = "Generated";
			} else {
				profileType = type;
			}

			if (Util.isNotNullOrEmpty(profileType)) {
				attrs.put("Type", profileType);
			}
		}

		// cua profile description
		if (attrNames.contains("Description")) {
			List<String> conditions = new ArrayList<String>();
			List<String> fields = new ArrayList<String>();

			
			if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
				conditions.add("PROFN = '" + escapeLiteral(profile)
						+ "' AND LANGU = '"
						+ escapeLiteral(_descriptionLanguage) + "'");
			}
			else {
				conditions.add("PROFN = '" + escapeLiteral(profile)
						+ "' AND LANGU = 'E'");
			}
			fields.add("PTEXT");
			String resultName = "DATA";
			List<String> resultData = querySAPTable(destination, "USRSYSPRFT",
					conditions, fields, resultName, "#");

			if (!Util.isEmpty(resultData)) {
				String description = resultData.get(0);
				attrs.put("Description", description);
			}
		}

		return attrs;
	}
	
	 /**
	  * Keeps at most the first three backslash-separated parts. String.split drops trailing empty
	  * parts, so S1\P1\ gives two tokens.
	  */
	 private List<String> splitIdIntoTokens(String str) {
		    List<String> tokens = new ArrayList<String>();
		    String[] tokenArray = str.split("\\\\");
		    int tokenArraySize = tokenArray.length;
		    for (int i = 0; i < tokenArraySize; i++) {
		    	if(i==0)
		    	tokens.add(0,tokenArray[0]);
		    	if(i==1)
		    	tokens.add(1,tokenArray[1]);
		    	if(i==2)
		    	tokens.add(2,tokenArray[2]);
		  
		    }
		    return tokens;

	  }

	/**
	 * Doubles single quotes so that a value can be placed inside a quoted
	 * literal of an Open SQL condition.
	 */
	private static String escapeLiteral(String value) {
		// Example: A'B becomes A''B, which Open SQL reads as one quote inside the literal. null
		// stays null.
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 *
	 * This method is responsible to retrieve the associated profiles with the
	 * role object and returns the list of profiles
	 *
	 *
	 *
	 * @param  destination              SAP JCoDestination object
	 * @param  id                       SAP role id
	 *
	 * @return                          List<String>
	 * @throws ConnectorException If the SAP table query fails.
	 */

	public List<String> getProfilesOfRoles(JCoDestination destination, String id)
	throws ConnectorException {

		// Returns null rather than an empty list when the role has no AGR_PROF rows, as
		// querySAPTable does for every query.
		List<String> conditions = new ArrayList<String>();
		conditions.add("AGR_NAME = '" + escapeLiteral(id)
				+ "'");
		List<String> fields = new ArrayList<String>();
		String resultName = "DATA";
		fields.add("PROFILE");

		String delimiter = ",";
		List<String> profileList = querySAPTable(destination, "AGR_PROF",
				conditions, fields, resultName, delimiter);

		return profileList;

	}

	/**
	 *
	 * This method is responsible to populate the profile attribute values based
	 * on schema attribute names
	 *
	 * Profile class may contain one entity which is single type profile or more
	 * than one which is composite type profile
	 *
	 * @param  destination      SAP JCoDestination object
	 * @param  id               SAP profile name, prefixed with "SINGLE#" for
	 *                          a single profile
	 * @param  attrs            object to hold schema attribute name and value
	 *                          pair
	 * @param  attrNames        attribute names provied in the applcaition
	 *                          schema of the application configuration
	 *
	 * @return                  Attributes  
	 */


	public Attributes<String, Object> populateProfileObject(
			JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames)
			throws ConnectorException {

		// Ids from the non-CUA profile list carry a SINGLE# prefix for single profiles, so the
		// type is known without another query, and ids without it are taken as composite. Example:
		// SINGLE#P1 becomes P1 of type Single.
		List<String> conditions = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();

		boolean isSingleProfile = false;

		int pos = id.indexOf("SINGLE#");
		if (pos != -1) {
			// substring(7) cuts the seven characters of SINGLE#, which getProfileIds puts at the
			// start of the id.
			id = id.substring(7);
			isSingleProfile = true;
		}

		// query where condition
		conditions.add("PROFN = '" + escapeLiteral(id) + "'");

		if (attrNames.contains("Name")) {
			attrs.put("Name", id);
		}

		if (attrNames.contains("Type")) {
			if (isSingleProfile) {
				attrs.put("Type", "Single");

			} else {
				attrs.put("Type", "Composite");

				if (attrNames.contains("Child Profiles")) {
					// conditions holds only the PROFN filter at this point, so the UST10C child
					// query is not restricted by language.
					fields.clear();

					fields.add("SUBPROF");
					List<String> childProfilesList = querySAPTable(destination,
							"UST10C", conditions, fields, "DATA", "#");

					List<String> childProfiles = new ArrayList<String>();

					if (!Util.isEmpty(childProfilesList)) {

						for (String prof : childProfilesList) {

							List<String> condition = new ArrayList<String>();
							List<String> field = new ArrayList<String>();

							String descr = null;

							field.add("PTEXT");
							condition.add("PROFN = '" + escapeLiteral(prof) + "'");
							// Child profile texts are always read in language E, while the main
							// description below uses the configured language.
							condition.add("LANGU = 'E'");
							List<String> descList = querySAPTable(destination,
									"USR11", condition, field, "DATA", "#");
							if (!Util.isEmpty(descList)) {

								descr = descList.get(0);
								if (Util.isNotNullOrEmpty(descr)) {
									childProfiles.add(prof + " (" + descr + ")");
								} else {
									childProfiles.add(prof);

								}

							} else {
								childProfiles.add(prof);

							}

						}

						attrs.put("Child Profiles", childProfiles);
					}
				}
			}
		}

		String description = null;

		// Description
		if (attrNames.contains("Description")) {
			// conditions still holds the PROFN filter, and the language condition is appended, so
			// querySAPTable sends PROFN = ... AND LANGU = ....
			fields.clear();

			fields.add("PTEXT");

			if(Util.isNotNullOrEmpty(_descriptionLanguage)){
				conditions.add("LANGU = '" + escapeLiteral(_descriptionLanguage)
						+ "'");
			}
			else
			{
				conditions.add("LANGU = 'E'");
			}

			List<String> descList = querySAPTable(destination, "USR11",
					conditions, fields, "DATA", "#");
			if (!Util.isEmpty(descList)) {
				description = descList.get(0);
			}

			// Description is put even when no text was found, unlike the other attributes here,
			// which are only set when present.
			attrs.put("Description", description);
		}

		if (attrNames.contains("ID")) {
			String profileName = id;

			if (Util.isNotNullOrEmpty(description)) {
				profileName = id + " (" + description + ")";
			}

			// Example: P1 with description D gives ID 'P1 (D)'. buildTableFromAttributes later
			// splits such values on space and '(' to get P1 back.
			attrs.put("ID", profileName);
		}

		return attrs;
	}

	/**
	 *
	 * Build the resource object, running the configured build map rule first.
	 *
	 * @param  destination  JCoDestination
	 * @param  schema       Schema
	 * @param  attrs        Attributes
	 * @param  state        Map<String,Object>
	 * @return             	The Final ResourceObject builed with the Application BuildMap  
	 */
	@SuppressWarnings("unchecked")
	public ResourceObject buildResourceObject(JCoDestination destination,
			Schema schema, Attributes<String, Object> attrs,
			Map<String, Object> state) throws ConnectorException {
		// When buildMapRule is configured, the rule receives the raw attributes with the
		// connector, destination, schema and state map, and may return a replacement map. Any
		// other result keeps the original attributes. defaultTransformObject from the base class
		// then builds the resource object.
		Map<String, Object> map = null;

		String buildRule = getStringAttribute("buildMapRule");
		if (Util.isNotNullOrEmpty(buildRule)) {
			Map<String, Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", getApplication());
			ruleContext.put("connector", this);
			ruleContext.put("destination", destination);
			ruleContext.put("schema", schema);
			ruleContext.put("object", attrs);
			ruleContext.put("state", state);
			Object ruleResult;
			try {
				ruleResult = runRule(buildRule, ruleContext);
				if (ruleResult != null && ruleResult instanceof Map<?, ?>) {
					map = (Map<String, Object>) ruleResult;
					attrs = new Attributes<String, Object>(map);
				}
			} catch (GeneralException e) {
				throw new ConnectorException(e);
			}
		}

		return defaultTransformObject(schema, attrs);
	}
	
	
	/**
	 *
	 * This method is responsible for identifying the role type.
	 * 
	 * @param  destination		JCoDestination object
	 * @param  id				String id
	 * 
	 * @return					"Composite" or "Single"    
	 */
    private String getRoleType(JCoDestination destination, String id) throws ConnectorException {
        // A role is composite when AGR_FLAGS holds COLL_AGR with value X for it. Every other case,
        // including a name with no AGR_FLAGS row, gives Single.
        String roleType = "Single";   
        List<String> fields = new ArrayList<String>();
        fields.add("AGR_NAME");
        List<String> conditions = new ArrayList<String>();
        conditions.add("AGR_NAME = '" + escapeLiteral(id) + "'");
        conditions.add("FLAG_TYPE = 'COLL_AGR'");
        conditions.add("FLAG_VALUE = 'X'");
        List<String> names = this.querySAPTable(destination, "AGR_FLAGS", conditions, fields, "DATA");
        
        if (Util.size(names) > 0) {
        	roleType = "Composite";
        }

        return roleType;
    }

    /**
	 *
	 * This method is responsible to retrieve the Description and the Long
	 * Description from the SAP Role.
	 *
	 *
	 * @param  String id
	 * @param  Attributes attrs 
	 * @param  List attrNames 
	 *
	 * @throws ConnectorException If loading or executing the function fails.
	 */
	
    @SuppressWarnings("unchecked")
	private void getDescriptionData(JCoDestination destination, String id, Attributes<String, Object> attrs, List<String> attrNames) throws ConnectorException {
        //Get the Description & Long Description
        JCoFunction functionRfcReadTable = getFunction(destination, "RFC_READ_TABLE");

        // Reads AGR_TEXTS rows directly rather than through querySAPTable, whose getColumnValues
        // would drop repeated lines. The first line becomes Description, and the rest are joined
        // into Long Description.
        functionRfcReadTable.getImportParameterList().setValue("QUERY_TABLE", "AGR_TEXTS");
        functionRfcReadTable.getImportParameterList().setValue("DELIMITER", "#");
      
        //Building the RFC_READ_TABLE Function
        JCoTable fieldsTable = functionRfcReadTable.getTableParameterList().getTable("FIELDS");
        
        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "TEXT");
        JCoTable optionsTable = functionRfcReadTable.getTableParameterList().getTable("OPTIONS");
        optionsTable.appendRow();
        optionsTable.setValue("TEXT", "AGR_NAME = '" + escapeLiteral(id) + "'");
        // The second OPTIONS row continues the same WHERE clause, so its text starts with AND.
        optionsTable.appendRow();
    	if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
            optionsTable.setValue("TEXT", " AND SPRAS = '" + escapeLiteral(_descriptionLanguage) + "'");
    	} else {
            optionsTable.setValue("TEXT", " AND SPRAS = 'E'");
    	}

        try {
			functionRfcReadTable.execute(destination);
		} catch (JCoException e) {
            throw new ConnectorException(e);
		}       
        
		List<String> lines = new ArrayList<String>();
        
        //Taking the Results
        JCoTable dataTable = functionRfcReadTable.getTableParameterList().getTable("DATA");
        int rows = dataTable.getNumRows();

        for (int i = 0 ; i < rows ; i++){
            dataTable.setRow(i);
            String val = dataTable.getString("WA");
            lines.add(val);            
        }
        
        if (!Util.isEmpty(lines)) {                
            
    		if (attrNames.contains("Description") && lines.size() > 0 ) {

    	         String description = lines.get(0);              
                 attrs.put("Description", description);        	
        		
        	}
            // the lines after the first one form the long description
            if (attrNames.contains("Long Description") && Util.size(lines) > 1){
                int linesSize = lines.size();
                String longDescription = "";
                // Example: rows T0, T1 and T2 give Description T0 and Long Description 'T1 T2 ',
                // with a trailing space.
                for (int index=1; index < linesSize;index ++) {
                        longDescription += lines.get(index) + " ";
                }
                if (Util.isNotNullOrEmpty(longDescription)) {
                        attrs.put("Long Description", longDescription);
                }
            }
        }
    }

    /**
     * 
     * Get the generated profile of a role 
     * 
     * @param  destination		JCoDestination object
     * @param  id				String id
     * 
     * @return String
     * @throws ConnectorException If the SAP table query fails.				
	 */		
    private String getGeneratedProfile(JCoDestination destination, String id) throws ConnectorException {
        List<String> conditions = new ArrayList<String>();
        conditions.add("AGR_NAME = '" + escapeLiteral(id) + "'");

        List<String> fields = new ArrayList<String>();
        fields.add("PROFILE");
        
    	List<String> lines = this.querySAPTable(destination, "AGR_PROF", conditions, fields, "DATA", null);

        String generatedProfile = null;
        
        if (!Util.isEmpty(lines)) {
        	generatedProfile = lines.get(0);
            
        } 
        
        return generatedProfile;
    }
    
    /**
	 *
	 * This method is responsible for filter direct assigned tcodes with child tcodes.
	 * 
	 * @param  List<String> direct child	Direct and Child Assign Tcodes. 
	 * 
	 * @return  List<String>
	 */
	private List<String> filterDirectAssignedCodes(List<String> direct, List<String> child) {
			
	    List<String> filtered = child;
	    
	    if (!Util.isEmpty(direct) && !Util.isEmpty(child)) {
	   		filtered = new ArrayList<String>();
	    	for (String tcode : child) {
	    		if (!direct.contains(tcode)) {
	    			filtered.add(tcode);
	    		}
	    	}
	    }
	    
	    return filtered;
	}
    
	private boolean isCompositeRole(Attributes<String,Object> obj) {
		if("Composite".equals(obj.getString("Type")))
			return true;
		else 
			return false;
	}

	/**
	 * Get the child roles from a SAP role.
	 * 
	 * @param destination  JCODestination object
	 * @param id    		roleID (In SAP technical ID)
	 * 
	 * @return List<String>, or null when there are no child roles
	 * @throws ConnectorException If loading or executing the function fails.
	 */
	protected List<String> getChildRoles(JCoDestination destination, String id) throws ConnectorException {

		// Child role names come from the CHILD_AGR column of ACTIVITY_GROUPS_ATTR, without blanks
		// or repeats. An error in the RETURN structure throws through checkForExceptions.
		List<String> children = null;

		try {
			JCoFunction getChildrenRoles = null;
			getChildrenRoles = getFunction(destination, "COLL_ACTGROUPS_GET_ACTGROUPS");
			getChildrenRoles.getImportParameterList().setValue("ACTIVITY_GROUP", id);
			getChildrenRoles.getImportParameterList().setValue("READ_TEXTS", " ");
		
			getChildrenRoles.execute(destination);
			checkForExceptions(getChildrenRoles);
		
			children = getColumnValues(getChildrenRoles, "ACTIVITY_GROUPS_ATTR", "CHILD_AGR");
		} catch (JCoException e) {
			throw new ConnectorException(e);
		}

		return !Util.isEmpty(children)? children : null;
	}

	/**
	 * Get the TCODEs of a role.
	 * 
	 * @param  destination  JCODestination object
	 * @param  id  String
	 * 
	 * @return  List<String>, or null when there are no tcodes
     * @throws ConnectorException If loading or executing the function fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected List<String> getTcodes(JCoDestination destination, String id)
			throws ConnectorException {
		JCoFunction function = null;
		function = getFunction(destination, "MENU_AGR_TREE_READ_HIERARCHY");
		
		//Import Parameters
		function.getImportParameterList().setValue("ACTIVITY_GROUP", id);
		
		//Getting just the data from TCodes
		JCoParameterList exportParameters = function.getTableParameterList();
		
		if(exportParameters!=null){
			exportParameters.setActive("URLS", false);
			exportParameters.setActive("TEXTS", false);
			exportParameters.setActive("ADD_DETAILS", false);
			exportParameters.setActive("NODES", false);
		}
		
		executeFunction(destination,function );

		List<String> tcodes = getColumnValues(function, "TCODES", "TCODE");

		return !Util.isEmpty(tcodes)? tcodes : null;
	}
	
	/**
	 * Get the tcodes of a role from the AGR_TCODES table.
	 * @param  destination  JCODestination
	 * @param  id  String
	 * 
	 * @return  List<String>, or null when there are no tcodes
	 * @throws ConnectorException If there are errors with the query. (Column not found, table not found, etc.).
	 */
	protected List<String> getTcodesFromTable(JCoDestination destination, String id) throws ConnectorException {
		// A null delimiter leaves DELIMITER unset in RFC_READ_TABLE, which makes no difference
		// with a single field.
		List<String> cols = new ArrayList<String>();

		cols.add("TCODE");
		ArrayList<String> conditions = new ArrayList<String>();
		conditions.add("AGR_NAME = '" + escapeLiteral(id) + "'");

		List<String> tcodes =  querySAPTable(destination, "AGR_TCODES", conditions, cols, "DATA", null);
		return !Util.isEmpty(tcodes) ? tcodes : null;
	}

	/**
	 * Get a language defined within the application.
	 * 
	 * @return String with a language.
	 */
	protected String getLanguage() {
		// Also used as the LANGU filter for license texts in TUTYP, so license names are read in
		// the client language rather than the description language.
		String lang = getStringAttribute("clientLanguage");
		if (Util.isNullOrEmpty(lang)) {
			lang = "EN";
		}
		return lang;
	}


    /**
     * Build and return a ResourceObject with the given id from the given
     * destination. This will use the given Schema to determine the attributes
     * to return. If the object does not exist this will throw an exception.
     */
    private ResourceObject buildAccountObject(JCoDestination destination, Schema schema, String id,
            Map<String, Object> state, Map<String, Object> options) throws ConnectorException {

        // Reads the user with one BAPI_USER_GET_DETAIL call and turns its structures and tables
        // into attributes. SAP codes (language, user type, date format, lock flags and more) are
        // decoded into the readable values that buildStructureFromAttributeIterator encodes back
        // on write. Later putAll calls overwrite earlier keys, so structure order matters when two
        // share a display name. Roles and profiles come from local assignment BAPIs on CUA and
        // from the detail tables otherwise.
        List<String> attrNames = schema.getAttributeNames();

        JCoFunction getDetail = getFunction(destination, "BAPI_USER_GET_DETAIL");
        getDetail.getImportParameterList().setValue("USERNAME", id);
        getDetail.getExportParameterList().setActive("LASTMODIFIED", false);

        /*
         * In case of delta aggregation if a record is not found which may be deleted from SAP system a dummy object
         * marked as deleted is created and given back.
         */
        try {
            // With a null request, error rows do not become result errors, so a missing user
            // usually clears _isEntityExisting here instead of throwing.
            executeFunctionForTable(destination, getDetail, null);

            if (_isDeltaAggregation && !_isEntityExisting) {
                ResourceObject dummyObject = new ResourceObject();
                dummyObject.setIdentity(id);
                dummyObject.setDelete(true);
                _isEntityExisting = true;
                return dummyObject;
            }
        } catch (ConnectorException e) {
            if (!_isEntityExisting) {
                if (log.isDebugEnabled()) {
                    log.debug("Entity does not exist " + id);
                }
                _isEntityExisting = true;
                throw new ObjectNotFoundException("Object Not Found " + id);
            }
            throw e;
        }

        Attributes<String, Object> attrs = new Attributes<String, Object>();
        JCoStructure address = getDetail.getExportParameterList().getStructure("ADDRESS");
        if (address != null) {
            Attributes<String, Object> addressAttrs = buildAttributesFromStructure(address);
            String commLang = addressAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            if (Util.isNotNullOrEmpty(commLang)) {
                // One-character SAP language keys are case-sensitive: a is Afrikaans and A is
                // Arabic, so equals is used, not equalsIgnoreCase. Codes not listed are stored as
                // read. buildStructureFromAttributeIterator holds the inverse table.
                if (commLang.equals("a")) {
                    commLang = "Afrikaans";
                } else if (commLang.equals("A")) {
                    commLang = "Arabic";
                } else if (commLang.equals("W")) {
                    commLang = "Bulgarian";
                } else if (commLang.equals("c")) {
                    commLang = "Catalan";
                } else if (commLang.equals("1")) {
                    commLang = "Chinese";
                } else if (commLang.equals("M")) {
                    commLang = "Chinese traditional";
                } else if (commLang.equals("6")) {
                    commLang = "Croatian";
                } else if (commLang.equals("Z")) {
                    commLang = "Customer reserve";
                } else if (commLang.equals("C")) {
                    commLang = "Czech";
                } else if (commLang.equals("K")) {
                    commLang = "Danish";
                } else if (commLang.equals("N")) {
                    commLang = "Dutch";
                } else if (commLang.equals("E")) {
                    commLang = "English";
                } else if (commLang.equals("9")) {
                    commLang = "Estonian";
                } else if (commLang.equals("U")) {
                    commLang = "Finnish";
                } else if (commLang.equals("F")) {
                    commLang = "French";
                } else if (commLang.equals("D")) {
                    commLang = "German";
                } else if (commLang.equals("G")) {
                    commLang = "Greek";
                } else if (commLang.equals("B")) {
                    commLang = "Hebrew";
                } else if (commLang.equals("H")) {
                    commLang = "Hungarian";
                } else if (commLang.equals("b")) {
                    commLang = "Icelandic";
                } else if (commLang.equals("i")) {
                    commLang = "Indonesian";
                } else if (commLang.equals("I")) {
                    commLang = "Italian";
                } else if (commLang.equals("J")) {
                    commLang = "Japanese";
                } else if (commLang.equals("3")) {
                    commLang = "Korean";
                } else if (commLang.equals("Y")) {
                    commLang = "Latvian";
                } else if (commLang.equals("X")) {
                    commLang = "Lithuanian";
                } else if (commLang.equals("7")) {
                    commLang = "Malay";
                } else if (commLang.equals("O")) {
                    commLang = "Norwegian";
                } else if (commLang.equals("L")) {
                    commLang = "Polish";
                } else if (commLang.equals("P")) {
                    commLang = "Portugese";
                } else if (commLang.equals("4")) {
                    commLang = "Romanian";
                } else if (commLang.equals("R")) {
                    commLang = "Russian";
                } else if (commLang.equals("0")) {
                    commLang = "Serbian";
                } else if (commLang.equals("d")) {
                    commLang = "Serbian (Latin)";
                } else if (commLang.equals("Q")) {
                    commLang = "Slovak";
                } else if (commLang.equals("5")) {
                    commLang = "Slovenian";
                } else if (commLang.equals("S")) {
                    commLang = "Spanish";
                } else if (commLang.equals("V")) {
                    commLang = "Swedish";
                } else if (commLang.equals("2")) {
                    commLang = "Thai";
                } else if (commLang.equals("T")) {
                    commLang = "Turkish";
                } else if (commLang.equals("8")) {
                    commLang = "Ukrainian";
                }
                addressAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"), commLang);
            } else {
                addressAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"));
            }

            attrs.putAll(addressAttrs);
        }

        // License data is skipped when skipLicenseData is set or the schema has no license
        // attribute, which avoids reading the license tables for each user.
        if (!_skipLicenseData && schema.getAttributeDefinition("Contractual User Type ID") != null) {
            // The escaped id goes to getLicenseDataOfUser, which uses it only in its debug
            // messages.
            String tempid = escapeSpecialCharactor(id);
            Attributes<String, Object> licenseAttrs = getLicenseDataOfUser(destination, tempid, _isCUASystem, getDetail);
            attrs.putAll(licenseAttrs);
        }

        attrs.put(ATTRIBUTE_MAPPER.getDisplayName("USERNAME"), id);

        JCoStructure logonData = getDetail.getExportParameterList().getStructure("LOGONDATA");
        if (logonData != null) {
            Attributes<String, Object> logonAttrs = buildAttributesFromStructure(logonData);
            String userType = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));

            // USTYP codes A, B, C, L and S map to readable names, and other codes pass through.
            // buildStructureFromAttributeIterator maps the names back on write.
            if (Util.isNotNullOrEmpty(userType)) {
                String val = logonAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
                if (val.equals("A")) {
                    val = "Dialog";
                } else if (val.equals("B")) {
                    val = "System";
                } else if (val.equals("C")) {
                    val = "Communications Data";
                } else if (val.equals("L")) {
                    val = "Reference (Logon not possible)";
                } else if (val.equals("S")) {
                    val = "Service";
                }
                logonAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("USTYP"), val);
            } else {
                logonAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("USTYP"));
            }
            attrs.putAll(logonAttrs);
        }

        if (attrNames.contains("Parameters")) {
            JCoTable parameters = getTable(getDetail, "PARAMETER");
            if (parameters != null) {
                List<String> parameterList = new ArrayList<String>();

                // Example: parameter P1 with value V gives P1=V, and rows missing either part are
                // left out. modify splits these values on '=' when writing them back.
                for (int i = 0; i < parameters.getNumRows(); i++) {
                    parameters.setRow(i);
                    String name = parameters.getString("PARID");
                    String value = parameters.getString("PARVA");

                    if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(value)) {
                        parameterList.add(name + "=" + value);
                    }
                }

                if (Util.size(parameterList) > 0) {
                    attrs.put("Parameters", parameterList);
                }
            }
        }
        JCoStructure defaults = getDetail.getExportParameterList().getStructure("DEFAULTS");
        if (defaults != null) {
            Attributes<String, Object> defaultAttrs = buildAttributesFromStructure(defaults);
            String checkIndicator = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            // CATTKENNZ X and * become Yes and No, and any other value passes through unchanged.
            if (Util.isNotNullOrEmpty(checkIndicator)) {
                if (checkIndicator.equals("X")) {
                    checkIndicator = "Yes";
                } else if (checkIndicator.equals("*")) {
                    checkIndicator = "No";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"), checkIndicator);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"));
            }

            String dateFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            if (Util.isNotNullOrEmpty(dateFormat)) {
                if (dateFormat.equals("1")) {
                    dateFormat = "DD.MM.YYYY";
                } else if (dateFormat.equals("2")) {
                    dateFormat = "MM/DD/YYYY";
                } else if (dateFormat.equals("3")) {
                    dateFormat = "MM-DD-YYYY";
                } else if (dateFormat.equals("4")) {
                    dateFormat = "YYYY.MM.DD";
                } else if (dateFormat.equals("5")) {
                    dateFormat = "YYYY/MM/DD";
                } else if (dateFormat.equals("6")) {
                    dateFormat = "YYYY-MM-DD";
                } else if (dateFormat.equals("7")) {
                    dateFormat = "GYY.MM.DD (Japanese Date)";
                } else if (dateFormat.equals("8")) {
                    dateFormat = "GYY/MM/DD (Japanese Date)";
                } else if (dateFormat.equals("9")) {
                    dateFormat = "GYY-MM-DD (Japanese Date)";
                } else if (dateFormat.equals("A")) {
                    dateFormat = "YYYY/MM/DD (Islamic Date 1)";
                } else if (dateFormat.equals("B")) {
                    dateFormat = "YYYY/MM/DD (Islamic Date 2)";
                } else if (dateFormat.equals("C")) {
                    dateFormat = "YYYY/MM/DD (Iranian Date)";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DATFM"), dateFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DATFM"));
            }
            String decimalNotation = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));

            if (Util.isNotNullOrEmpty(decimalNotation)) {
                // Example: * becomes 1.234.567,89 (dots for thousands) and X becomes 1,234,567.89.
                if (decimalNotation.equals("*")) {
                    decimalNotation = "1.234.567,89";
                } else if (decimalNotation.equals("X")) {
                    decimalNotation = "1,234,567.89";
                } else if (decimalNotation.equals("Y")) {
                    decimalNotation = "1 234 567,89";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"), decimalNotation);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"));
            }

            String logonLang = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            if (Util.isNotNullOrEmpty(logonLang)) {
                if (logonLang.equals("a")) {
                    logonLang = "Afrikaans";
                } else if (logonLang.equals("A")) {
                    logonLang = "Arabic";
                } else if (logonLang.equals("W")) {
                    logonLang = "Bulgarian";
                } else if (logonLang.equals("c")) {
                    logonLang = "Catalan";
                } else if (logonLang.equals("1")) {
                    logonLang = "Chinese";
                } else if (logonLang.equals("M")) {
                    logonLang = "Chinese traditional";
                } else if (logonLang.equals("6")) {
                    logonLang = "Croatian";
                } else if (logonLang.equals("Z")) {
                    logonLang = "Customer reserve";
                } else if (logonLang.equals("C")) {
                    logonLang = "Czech";
                } else if (logonLang.equals("K")) {
                    logonLang = "Danish";
                } else if (logonLang.equals("N")) {
                    logonLang = "Dutch";
                } else if (logonLang.equals("E")) {
                    logonLang = "English";
                } else if (logonLang.equals("9")) {
                    logonLang = "Estonian";
                } else if (logonLang.equals("U")) {
                    logonLang = "Finnish";
                } else if (logonLang.equals("F")) {
                    logonLang = "French";
                } else if (logonLang.equals("D")) {
                    logonLang = "German";
                } else if (logonLang.equals("G")) {
                    logonLang = "Greek";
                } else if (logonLang.equals("B")) {
                    logonLang = "Hebrew";
                } else if (logonLang.equals("H")) {
                    logonLang = "Hungarian";
                } else if (logonLang.equals("b")) {
                    logonLang = "Icelandic";
                } else if (logonLang.equals("i")) {
                    logonLang = "Indonesian";
                } else if (logonLang.equals("I")) {
                    logonLang = "Italian";
                } else if (logonLang.equals("J")) {
                    logonLang = "Japanese";
                } else if (logonLang.equals("3")) {
                    logonLang = "Korean";
                } else if (logonLang.equals("Y")) {
                    logonLang = "Latvian";
                } else if (logonLang.equals("X")) {
                    logonLang = "Lithuanian";
                } else if (logonLang.equals("7")) {
                    logonLang = "Malay";
                } else if (logonLang.equals("O")) {
                    logonLang = "Norwegian";
                } else if (logonLang.equals("L")) {
                    logonLang = "Polish";
                } else if (logonLang.equals("P")) {
                    logonLang = "Portugese";
                } else if (logonLang.equals("4")) {
                    logonLang = "Romanian";
                } else if (logonLang.equals("R")) {
                    logonLang = "Russian";
                } else if (logonLang.equals("0")) {
                    logonLang = "Serbian";
                } else if (logonLang.equals("d")) {
                    logonLang = "Serbian (Latin)";
                } else if (logonLang.equals("Q")) {
                    logonLang = "Slovak";
                } else if (logonLang.equals("5")) {
                    logonLang = "Slovenian";
                } else if (logonLang.equals("S")) {
                    logonLang = "Spanish";
                } else if (logonLang.equals("V")) {
                    logonLang = "Swedish";
                } else if (logonLang.equals("2")) {
                    logonLang = "Thai";
                } else if (logonLang.equals("T")) {
                    logonLang = "Turkish";
                } else if (logonLang.equals("8")) {
                    logonLang = "Ukrainian";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("LANGU"), logonLang);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
                // Unlike the other fields, an empty logon language also removes the key from
                // attrs, clearing a value an earlier structure may have put under that display
                // name.
                attrs.remove(ATTRIBUTE_MAPPER.getDisplayName("LANGU"));
            }

            String delAfterPrint = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));

            if (Util.isNotNullOrEmpty(delAfterPrint)) {
                if (delAfterPrint.equals("D")) {
                    delAfterPrint = "Yes";
                } else if (delAfterPrint.equals("K")) {
                    delAfterPrint = "No";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDA"), delAfterPrint);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDA"));
            }

            String printImmed = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));

            if (Util.isNotNullOrEmpty(printImmed)) {
                if (printImmed.equals("G")) {
                    printImmed = "Yes";
                } else if (printImmed.equals("H")) {
                    printImmed = "No";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("SPDB"), printImmed);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("SPDB"));
            }

            String timeFormat = defaultAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));

            if (Util.isNotNullOrEmpty(timeFormat)) {
                if (timeFormat.equals("0")) {
                    timeFormat = "24 Hour Format (Example: 12:05:10)";
                } else if (timeFormat.equals("1")) {
                    timeFormat = "12 Hour Format (Example:12:05:10 PM)";
                } else if (timeFormat.equals("2")) {
                    timeFormat = "12 Hour Format (Example: 12:05:10 pm)";
                } else if (timeFormat.equals("3")) {
                    timeFormat = "Hours from 0 to 11 (Example:00:05:10 PM)";
                } else if (timeFormat.equals("4")) {
                    timeFormat = "Hours from 0 to 11 (Example: 00:05:10 pm)";
                }
                defaultAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"), timeFormat);
            } else {
                defaultAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"));
            }
            attrs.putAll(defaultAttrs);
        }

        JCoStructure snc = getStructure(getDetail, "SNC", false);
        if (snc != null) {
            Attributes<String, Object> sncAttrs = buildAttributesFromStructure(snc);
            String sncName = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));

            if (Util.isNotNullOrEmpty(sncName)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));

                sncAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("PNAME"), val);
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("PNAME"));
            }
            String guiFlag = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            if (Util.isNotNullOrEmpty(guiFlag)) {
                String val = sncAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));

                if (val.equals("X")) {
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(true));
                } else if (val.equals("")) {
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"), new Boolean(false));
                }
            } else {
                sncAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG"));
            }
            attrs.putAll(sncAttrs);
        }
        JCoStructure refUser = getStructure(getDetail, "REF_USER", false);
        if (refUser != null) {
            Attributes<String, Object> refUserAttrs = buildAttributesFromStructure(refUser);
            String refuser = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            String val;
            if (Util.isNotNullOrEmpty(refuser)) {
                val = refUserAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));

                refUserAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"), val);
            } else {
                refUserAttrs.remove(ATTRIBUTE_MAPPER.getDisplayName("REF_USER"));
            }
            attrs.putAll(refUserAttrs);
        }

        if (attrNames.contains("Remote Communication List")) {
            // getColumnValues drops blank and repeated values, so two identical fax numbers appear
            // once.
            List<String> remoteCommunication = getColumnValues(getDetail, "ADDCOMREM", "COMM_NOTES");
            if (Util.size(remoteCommunication) > 0) {
                attrs.put("Remote Communication List", remoteCommunication);
            }

        }
        if (attrNames.contains("Fax List")) {
            List<String> fax = getColumnValues(getDetail, "ADDFAX", "FAX");
            if (Util.size(fax) > 0) {
                attrs.put("Fax List", fax);
            }

        }
        if (attrNames.contains("Pager SMS List")) {
            JCoTable pager = getTable(getDetail, "ADDPAG");
            if (pager != null) {
                List<String> pagerList = new ArrayList<String>();

                for (int i = 0; i < pager.getNumRows(); i++) {
                    pager.setRow(i);
                    String pagerType = pager.getString("PAGER_TYPE");
                    String pagerNo = pager.getString("PAGER");

                    if (Util.isNotNullOrEmpty(pagerType) && Util.isNotNullOrEmpty(pagerNo)) {
                        // Pager and URL rows are joined with '#', so buildTableFromAttributes can
                        // split them back into two columns on write.
                        pagerList.add(pagerType + "#" + pagerNo);
                    }
                }

                if (Util.size(pagerList) > 0) {
                    attrs.put("Pager SMS List", pagerList);
                }
            }
        }
        if (attrNames.contains("Printer List")) {
            List<String> printer = getColumnValues(getDetail, "ADDPRT", "PRINT_DEST");
            if (Util.size(printer) > 0) {
                attrs.put("Printer List", printer);
            }
        }
        if (attrNames.contains("Remote Function Call List")) {
            List<String> remoteFunctionCall = getColumnValues(getDetail, "ADDRFC", "LOG_DEST");
            if (Util.size(remoteFunctionCall) > 0) {
                attrs.put("Remote Function Call List", remoteFunctionCall);
            }

        }
        if (attrNames.contains("Remote Mail List")) {
            List<String> remoteMail = getColumnValues(getDetail, "ADDRML", "R_MAIL");
            if (Util.size(remoteMail) > 0) {
                attrs.put("Remote Mail List", remoteMail);
            }
        }
        if (attrNames.contains("E-Mail List")) {
            List<String> eMail = getColumnValues(getDetail, "ADDSMTP", "E_MAIL");
            if (Util.size(eMail) > 0) {
                attrs.put("E-Mail List", eMail);
            }
        }
        if (attrNames.contains("Telephone List")) {
            List<String> telephone = getColumnValues(getDetail, "ADDTEL", "TELEPHONE");
            if (Util.size(telephone) > 0) {
                attrs.put("Telephone List", telephone);
            }
        }
        if (attrNames.contains("Telex List")) {
            List<String> telex = getColumnValues(getDetail, "ADDTLX", "TELEX_NO");
            if (Util.size(telex) > 0) {
                attrs.put("Telex List", telex);
            }
        }
        if (attrNames.contains("Teletex List")) {
            List<String> teletex = getColumnValues(getDetail, "ADDTTX", "TELETEX");
            if (Util.size(teletex) > 0) {
                attrs.put("Teletex List", teletex);
            }
        }
        if (attrNames.contains("URL Homepage List")) {
            JCoTable urlHomepage = getTable(getDetail, "ADDURI");
            if (urlHomepage != null) {
                List<String> urlHomepageList = new ArrayList<String>();

                for (int i = 0; i < urlHomepage.getNumRows(); i++) {
                    urlHomepage.setRow(i);
                    String uriType = urlHomepage.getString("URI_TYPE");
                    String uri = urlHomepage.getString("URI");

                    if (Util.isNotNullOrEmpty(uriType) && Util.isNotNullOrEmpty(uri)) {
                        urlHomepageList.add(uriType + "#" + uri);
                    }
                }

                if (Util.size(urlHomepageList) > 0) {
                    attrs.put("URL Homepage List", urlHomepageList);
                }
            }

        }
        if (attrNames.contains("X.400 List")) {
            List<String> x400 = getColumnValues(getDetail, "ADDX400", "ORGANIZATN");
            if (Util.size(x400) > 0) {
                attrs.put("X.400 List", x400);
            }

        }
        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("USERALIAS"))) {
            // buildAttributesFromStructure returns an empty map for a null structure, so a missing
            // ALIAS adds nothing.
            JCoStructure alias = getDetail.getExportParameterList().getStructure("ALIAS");
            Attributes<String, Object> subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }
        if (attrNames.contains(ATTRIBUTE_MAPPER.getDisplayName("COMPANY"))) {
            JCoStructure alias = getDetail.getExportParameterList().getStructure("COMPANY");
            Attributes<String, Object> subAttributes = buildAttributesFromStructure(alias);
            attrs.putAll(subAttributes);
        }
        if (attrNames.contains("User Groups")) {
            List<String> userGroups = getColumnValues(getDetail, "GROUPS", "USERGROUP");
            if (Util.size(userGroups) > 0) {
                attrs.put("User Groups", userGroups);
            }

        }

        // ADMINDATA from the BAPI is used when present. Only when it is missing is TRDAT read from
        // USR02 instead.
        JCoStructure adminData = getStructure(getDetail, "ADMINDATA", false);
        if (adminData != null) {
            Attributes<String, Object> adminDataAttrs = buildAttributesFromStructure(adminData);
            attrs.putAll(adminDataAttrs);
        } else if (adminData == null) {
            ArrayList<String> conditions = new ArrayList<String>();
            String tempid = escapeSpecialCharactor(id);
            conditions.add("BNAME = '" + tempid + "'");
            List<String> fields = new ArrayList<String>();
            fields.add("TRDAT");

            List<String> licStrDates = querySAPTable(destination, "USR02", conditions, fields, "DATA");
            if (!licStrDates.isEmpty()) {
                for (String name : licStrDates) {
                    String licdate = name;
                    if (Util.isNotNullOrEmpty(licdate)) {
                        df = new SimpleDateFormat(licenseDateFormatString);
                        try {
                            licenseDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                            // Example: 00000000 is shown as 00.00.0000 without parsing, and any
                            // other yyyyMMdd value is parsed and shown as dd.MM.yyyy. A parse
                            // error is logged and the attribute left out.
                            if (licdate.equalsIgnoreCase("00000000")) {
                                licdate = "00.00.0000";
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licdate);
                            } else {
                                Date licStrDate = df.parse(licdate);
                                attrs.put(ATTRIBUTE_MAPPER.getDisplayName("TRDAT"), licenseDateFormat.format(licStrDate));
                            }
                        } catch (ParseException e) {
                            if (log.isErrorEnabled()) {
                                log.error("\nException occured. ", e);
                            }
                        }
                    }
                }
            }
        }
        JCoStructure isLocked = getStructure(getDetail, "ISLOCKED", false);
        if (isLocked != null) {
            Attributes<String, Object> lockedAttrs = buildAttributesFromStructure(isLocked);
            if (lockedAttrs != null) {
                boolean disabled = false;
                String local =
                        lockedAttrs.getString("LOCAL_LOCK");
                // A local or global lock (L) marks the account disabled, and a lock from wrong
                // logon attempts marks it locked. Only true values are set, so absent keys mean
                // not disabled and not locked.
                if (Util.nullSafeCompareTo("L", local) == 0) {
                    disabled = true;
                }
                String global =
                        lockedAttrs.getString("GLOB_LOCK");
                if (Util.nullSafeCompareTo("L", global) == 0) {
                    disabled = true;
                }
                if (disabled) {
                    attrs.put("IIQDisabled", new Boolean(true));
                }

                // A lock from wrong logon attempts is reported through the IIQLocked attribute.
                boolean locked = false;
                String wrngLogon =
                        lockedAttrs.getString("WRNG_LOGON");
                if (Util.nullSafeCompareTo("L", wrngLogon) == 0) {
                    locked = true;
                }

                String nopw =
                        lockedAttrs.getString("NO_USER_PW");
                if (Util.nullSafeCompareTo("L", nopw) == 0) {
                    // Sets the attribute mapped from CODVN to true.
                    // buildStructureFromAttributeIterator turns that same attribute back into X on
                    // write.
                    attrs.put(ATTRIBUTE_MAPPER.getDisplayName("CODVN"), new Boolean(true));
                }

                if (locked) {
                    attrs.put("IIQLocked", new Boolean(true));
                }
            }
        }
        if (_isCUASystem) {
            if (attrNames.contains("Systems")) {
                List<String> systems = getColumnValues(getDetail, "SYSTEMS", "SUBSYSTEM");
                if (Util.size(systems) > 0) {
                    attrs.put("Systems", systems);
                }
            }
            // On CUA, Roles holds local direct assignments as subsystem\role, and Role Details
            // adds their dates. Both skip inactive roles when configured.
            if (attrNames.contains("Roles")) {
                JCoFunction localRolesRead = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");
                localRolesRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, localRolesRead);
                List<String> localRoles = buildCUARoleNames(localRolesRead, "ACTIVITYGROUPS");
                if (Util.size(localRoles) > 0) {
                    attrs.put("Roles", localRoles);
                }
                List<String> roleDetails = getRoleDetails(localRolesRead, "ACTIVITYGROUPS", options);
                if (!Util.isEmpty(roleDetails)) {
                    attrs.put("Role Details", roleDetails);
                }
            }
            if (attrNames.contains("Profiles")) {
                JCoFunction profileRead = getFunction(destination, "BAPI_USER_LOCPROFILES_READ");
                profileRead.getImportParameterList().setValue("USERNAME", id);
                executeFunction(destination, profileRead);
                List<String> localProfiles = buildCUAProfileNames(profileRead, "PROFILES");
                if (Util.size(localProfiles) > 0) {
                    attrs.put("Profiles", localProfiles);
                }
            }
        } else {
            if (attrNames.contains("Roles")) {
                // Non-CUA Roles holds only direct assignments (empty ORG_FLAG), and Role Details
                // adds dates as role#from#to.
                List<String> roles = getDirectRoles(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG");
                if (Util.size(roles) > 0) {
                    attrs.put("Roles", roles);
                }
                List<String> roleDetails = getRoleDetails(getDetail, "ACTIVITYGROUPS", options);
                if (Util.size(roleDetails) > 0) {
                    attrs.put("Role Details", roleDetails);
                }
                // Only modify passes Child Roles, and the child list is then written back into the
                // caller's options map.
                if (!Util.isEmpty(options) && options.containsKey("Child Roles")) {
                    getMultiColumnValues(getDetail, "ACTIVITYGROUPS", "AGR_NAME", "ORG_FLAG", options);
                }

            }

            JCoTable profiles = getTable(getDetail, "PROFILES");
            if (profiles != null) {
                List<String> profs = new ArrayList<String>();
                for (int i = 0; i < profiles.getNumRows(); i++) {
                    profiles.setRow(i);
                    String profileType = profiles.getString("BAPITYPE");

                    // Profiles of type "G" are skipped; the others get their description looked up.
                    if (Util.isNotNullOrEmpty(profileType) && !profileType.equalsIgnoreCase("G")) {
                        // Each kept profile costs one USR11 query for its text, shown as 'P1
                        // (text)', the same form populateProfileObject uses for IDs.
                        List<String> conditions = new ArrayList<String>();
                        List<String> fields = new ArrayList<String>();
                        String description = null;
                        String prof = profiles.getString("BAPIPROF");
                        fields.add("PTEXT");
                        conditions.add("PROFN = '" + escapeSpecialCharactor(prof) + "'");

                        if (Util.isNotNullOrEmpty(_descriptionLanguage)) {
                            conditions.add("LANGU = '" + _descriptionLanguage + "'");
                        } else {
                            conditions.add("LANGU = 'E'");
                        }

                        List<String> descList = querySAPTable(destination, "USR11", conditions, fields, "DATA", "#");
                        if (!Util.isEmpty(descList)) {
                            description = descList.get(0);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Description of profile " + prof + " is " + description);
                        }
                        if (Util.isNotNullOrEmpty(description)) {
                            prof = prof + " (" + description + ")";
                        }
                        if (Util.isNotNullOrEmpty(prof)) {
                            profs.add(prof);
                        }

                        if (Util.size(profs) > 0) {
                            attrs.put("Profiles", profs);
                        }
                    }
                }
            }
        }

        return buildResourceObject(destination, schema, attrs, state);

    }


   
    /**
     * Returns string for values with escaped character, i.e. ' is returned as ''
     */
    public static String escapeSpecialCharactor(String name) {
        // Unlike escapeLiteral, a null name throws NullPointerException here. Example: A'B becomes
        // A''B.
        String nameModified = null;
        if(name.indexOf("'") > -1) {
            nameModified = name.replace("'", "''");
            return nameModified;
        }
        return name;
    }

    /**
     * Return map of license data for specific user
     * 1. On a CUA system from the UCLASSSYS table, with the receiving system name as prefix
     * 2. Directly from the UCLASS structure for a standalone system
     * @param destination
     * @param identity
     * @param _isCUASystem
     * @param getDetail
     * @return
     * @throws ConnectorException
     */
    private Attributes<String, Object> getLicenseDataOfUser(JCoDestination destination, String identity,
                                                            boolean _isCUASystem, JCoFunction getDetail)
                                                                          
                                                                   throws ConnectorException {
        // Returns license names, not ids: each id read from SAP is looked up in _licenseMap, and
        // ids without an entry there are dropped. One license is stored as a string, several as a
        // list. Example (CUA): rows S1 and S2, both with id T1 mapped to Basic, give S1\Basic and
        // S2\Basic.
        Attributes<String, Object> licenseAttrs = new Attributes<String, Object>();
        List<String> license = new ArrayList<String>();
        String licenseType = null;
        String systemName = null;
        if (_isCUASystem) {
            if (log.isDebugEnabled()) {
                log.debug("Fetching the license data from CUA system for user " + identity);
            }
            JCoTable ucalsssysTable = getDetail.getTableParameterList().getTable("UCLASSSYS");
            if (ucalsssysTable != null) {
                int rows = ucalsssysTable.getNumRows();
                for (int licenseRow = 0; licenseRow < rows; licenseRow++) {
                    ucalsssysTable.setRow(licenseRow);
                    systemName = ucalsssysTable.getString("RCVSYSTEM");
                    licenseType = ucalsssysTable.getString("LIC_TYPE");
                    if (_licenseMap.containsKey(licenseType)) {
                        license.add(systemName + "\\" + _licenseMap.get(licenseType));
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Fetching the license data from NON-CUA system for user " + identity);
            }
            JCoStructure ucalssStructure = getDetail.getExportParameterList().getStructure("UCLASS");
            Attributes<String, Object> uclassAttrs = buildAttributesFromStructure(ucalssStructure);
            if (!Util.isEmpty(uclassAttrs)) {
                licenseType = uclassAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LIC_TYPE"));
                if (_licenseMap.containsKey(licenseType)) {
                    license.add(_licenseMap.get(licenseType));
                }
            }
        }
        // No resolvable license leaves the attribute out entirely rather than blank.
        if (!license.isEmpty()) {
            licenseAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("Contractual User Type ID"),
                             (license.size() == 1) ? license.get(0) : license);
        }
        if (log.isDebugEnabled()) {
            log.debug("Attribute [Contractual User Type ID] USER[" + identity + "] License[" + license + "].");
        }
        return licenseAttrs;
    }

    /**
     * Gets license description from TUTYP table for various license ids.
     * Two columns from TUTYP table determines license description based on following priority:
     * First prioritiy - UTYPLONGTEXT (Column name in TUTYP)
     * Second prioritiy - UTYPTEXT (Column name in TUTYP)
     * Third prioritiy - USERTYP(Column name in TUTYP)
     * @param destination
     * @param licenseTypes
     * @throws ConnectorException
     */
    private void getLicenseDescription(JCoDestination destination, List<String> licenseTypes)
                                                                                             throws ConnectorException {
        // Example: types T1 and T2 give OPTIONS rows USERTYP IN ('T1'), OR USERTYP IN ('T2') and
        // AND LANGU = 'EN', since querySAPTable joins conditions containing IN with OR. With no
        // types only the language condition is sent, so every type is loaded.
        List<String> conditions = new ArrayList<String>();
        List<String> fields = new ArrayList<String>(1);
        if (!Util.isEmpty(licenseTypes)) {
            for (String licenseType : licenseTypes) {
                conditions.add("USERTYP IN ('" + licenseType + "')");
            }
        }
        conditions.add("LANGU = '" + getLanguage() + "'");
        fields.add("USERTYP");
        fields.add("UTYPLONGTEXT");
        fields.add("UTYPTEXT");
        List<String> names = querySAPTable(destination, "TUTYP", conditions, fields, "DATA", "#");
        if (!Util.isEmpty(names)) {
            for (String name : names) {
                // Each line is USERTYP#UTYPLONGTEXT#UTYPTEXT. Example: T1#Long#Short maps T1 to
                // Long. Lines without '#' are ignored.
                if (name.contains("#")) {
                    String[] licenseInfo = name.split("#");
                    String licenceType = null;
                    String licLongDescription = null;
                    String licDescription = null;
                    if (!Util.isEmpty(licenseInfo)) {
                        int currentArray = 0;
                        for (String currentLicenseInfo : licenseInfo) {
                            if (currentArray == 0) {
                                licenceType = currentLicenseInfo;
                            }
                            if (currentArray == 1) {
                                licLongDescription = currentLicenseInfo;
                            }
                            if (currentArray == 2) {
                                licDescription = currentLicenseInfo;
                            }
                            currentArray++;
                        }
                        if (!Util.isEmpty(licLongDescription)) {
                            _licenseMap.put(licenceType, licLongDescription.trim());
                        } else if (!Util.isEmpty(licDescription)) {
                            _licenseMap.put(licenceType, licDescription.trim());
                        } else {
                            _licenseMap.put(licenceType, licenceType);
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("LicenseMap :" + _licenseMap);
        }
    }
  
   
    
  /**
   * Builds Map of attributes (une) with their mapped display-value from SAPConnector for a given RFC JCoStructure
   *
   * @param data JCoStructure of the row(record) to consider
   *                 
   * @return built Map
   */
  public Attributes<String, Object> buildAttributesFromStructure(JCoStructure data) {
      // A null structure gives an empty map, which lets callers use the result without a null
      // check.
      Attributes<String, Object> map = new Attributes<String, Object>();
      if (data != null) {
          JCoRecordFieldIterator fields = data.getRecordFieldIterator();
          map = buildAttributesFromFieldIterator(fields);
      }
      return map;
  }

  /**
   * Builds Map of attributes (une) with their mapped display-value for a given RFC JCoTable
   *
   * @param table  JCoTable to iterate over, the first row of the table is considered
   *
   * @return built Map
   */
  public Attributes<String, Object> buildAttributesFromTable(JCoTable table) throws ConnectorException {
    // Only the first row of the table is read; an empty or null table gives an empty map.
    Attributes<String, Object> map = new Attributes<String, Object>();
    if (table != null && !table.isEmpty()) {
      JCoRecordFieldIterator fields = table.getRecordFieldIterator();
      table.firstRow();
      map.putAll(buildAttributesFromFieldIterator(fields));
          }
    return map;
      }

 /**
  * Builds a Map of attributes (une) with their mapped display-value from a JCoRecordFieldIterator
  *
  * @param fields   JCoRecordFieldIterator from JCoStructure or JCoTable
  * @return built Map
  */
  public Attributes<String, Object> buildAttributesFromFieldIterator(JCoRecordFieldIterator fields) {
    // JCo returns field values as strings, so dates arrive as yyyy-MM-dd, and 0000-00-00 marks an
    // empty date. Blank values and empty dates are skipped, so a missing key means an empty SAP
    // field.
    Attributes<String, Object> map = new Attributes<String, Object>();
    if (fields != null) {
      while (fields.hasNextField()) {
        JCoRecordField field = fields.nextRecordField();
        String name = field.getName();
      String type = field.getTypeAsString();
      String val = Util.getString(field.getString());
      if (log.isTraceEnabled()) {
        log.trace("Attribute [" + name + "] Type[" + type + "] val[" + val + "].");
      }

      // Only map fields that have a name and a value
      if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {
        // resolveDisplayName falls back to the SAP name, so every named field with a value ends up
        // in the map.
        String displayName = resolveDisplayName(name);
        if (Util.isNotNullOrEmpty(displayName)) {
          // Skip empty SAP dates
          if (val.compareTo("0000-00-00") != 0) {
            map.put(displayName, val);
          }
        } else if (log.isTraceEnabled()) {
          log.trace("Could not find mapping for [" + name + "]");
        }
                  }
                }
              }
    return map;
            }
  
  /**
   * Resolve the passed-in une to a display-value
   * @param name the un-mapped Sap name to resolve as a String
   * @return the mapped display name, or the passed-in name if no mapping exists
   */
  public String resolveDisplayName(String name) {
    // Falls back to the SAP name itself, so the result is empty only for an empty name, and
    // callers' empty checks guard just that case.
    String displayName = ATTRIBUTE_MAPPER.getDisplayName(name);
    if (Util.isNullOrEmpty(displayName)) {
      displayName = name;
      if (log.isDebugEnabled()) {
        log.debug("Could not find mapping for [" + name + "]");
      }
    }
    return displayName;
    }
  
  /**
   * Fills an RFC JCoStructure's values from the AttributeRequests.
   *
   * @param data
   * @param attrIterator
   *            The iterator of AttributeRequests to be served up
   *
   */
  public void buildStructureFromAttributes(JCoStructure data, ListIterator<ProvisioningPlan.AttributeRequest> attrIterator) {
    // Indexes the structure's fields by display name so attribute request names can be matched
    // directly. The SAP name is used as key only when no display name results.
    if (data != null) {
      JCoRecordFieldIterator fieldIterator = data.getRecordFieldIterator();
      if (null != fieldIterator) {
        HashMap<String, JCoRecordField> map = new HashMap<String, JCoRecordField>();

        while (fieldIterator.hasNextField()) {
          JCoRecordField field = fieldIterator.nextRecordField();
          String dispName = resolveDisplayName(field.getName());
          if (Util.isNotNullOrEmpty(dispName)) {
            map.put(dispName, field);
          } else {
            map.put(field.getName(), field);
          }
        }
        if (null != attrIterator)
          buildStructureFromAttributeIterator(map, attrIterator);
      }
    }
  }

	
	/**
	 * Builds an sap record structure from a usermap and a listiterator of provisioning plan attributes. 
	 * @param map the structure to populate defined as <String, RecordField> map.
	 * @param attrIterator a list iterator of AttributeRequests.
	 */
	public void buildStructureFromAttributeIterator(final HashMap<String, JCoRecordField> map, final ListIterator<ProvisioningPlan.AttributeRequest> attrIterator) {
		// Writes each request whose resolved name matches a field, after turning readable values
		// back into SAP codes, the inverse of the decoding in buildAccountObject. The license
		// attribute goes to setFieldValueForLic instead. Null entries in the request list are
		// skipped.
		if (!Util.isEmpty(map)) {
			ProvisioningPlan.AttributeRequest attr = null;
			JCoRecordField field = null;
			while (attrIterator.hasNext()) {
			    attr = attrIterator.next();
			    //The plan may contain null entries, so skip them.
			    if(null != attr){
			    	String name = attr.getName();
			    	// Use the display name if one is found, otherwise the attribute name
			    	String temp = resolveDisplayName(name);
			    	if (Util.isNotNullOrEmpty(temp)) {
			    		name = temp;
			    	}
			    	// The license attribute never writes its value directly. setFieldValueForLic
			    	// fills the license fields from licenseList and the operation.
			    	if(name.equals("Contractual User Type ID")){
			    		setFieldValueForLic(map,attr);
			    		field = null;
			    	}
			    	else{
			    		field = map.get(name);
			    	}
					
			    	if(field != null){
						String val = Util.otoa(attr.getValue());
						// A blank value is sent as an empty string, so the field is cleared rather
						// than skipped.
						if(Util.isNullOrEmpty(val)){
							val = "";
						}
						if (val != null) {
							// CODVN and GUIFLAG are booleans on the connector side: true becomes X
							// and false becomes blank.
							if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("CODVN")) || name.equals(ATTRIBUTE_MAPPER.getDisplayName("GUIFLAG")) ){
								if(val.equalsIgnoreCase("true"))
									val = "X";
								else if(val.equalsIgnoreCase("false"))
									val = "";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("CATTKENNZ"))){
								if(val.equalsIgnoreCase("No"))
									val = "*";
								else if(val.equalsIgnoreCase("Yes"))
									val = "X";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("COMM_TYPE"))){
								// COMM_TYPE names map to three-letter communication method codes,
								// and an unlisted name is sent as given.
								if(val.equalsIgnoreCase("E-Mail"))
									val = "INT";
								else if(val.equalsIgnoreCase("Fax"))
									val = "FAX";
								else if(val.equalsIgnoreCase("Pager/SMS"))
									val = "PAG";
								else if(val.equalsIgnoreCase("Post (letter)"))
									val = "LET";
								else if(val.equalsIgnoreCase("Printer"))
									val = "PRT";
								else if(val.equalsIgnoreCase("Remote Function Call"))
									val = "RFC";
								else if(val.equalsIgnoreCase("Remote Mail"))
									val = "RML";
								else if(val.equalsIgnoreCase("Sales call"))
									val = "VIS";
								else if(val.equalsIgnoreCase("Secure Store and Forward"))
									val = "SSF";
								else if(val.equalsIgnoreCase("Telephone"))
									val = "TEL";
								else if(val.equalsIgnoreCase("Telex"))
									val = "TLX";
								else if(val.equalsIgnoreCase("Teletex"))
									val = "TTX";
								else if(val.equalsIgnoreCase("URL (Homepage)"))
									val = "URI";
								else if(val.equalsIgnoreCase("X.400"))
									val = "X40";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("DATFM"))){
								// Readable date formats map back to the one-character codes that
								// buildAccountObject decodes.
								if(val.equalsIgnoreCase("DD.MM.YYYY"))
									val = "1";
								else if(val.equalsIgnoreCase("MM/DD/YYYY"))
									val = "2";
								else if(val.equalsIgnoreCase("MM-DD-YYYY"))
									val = "3";
								else if(val.equalsIgnoreCase("YYYY.MM.DD"))
									val = "4";
								else if(val.equalsIgnoreCase("YYYY/MM/DD"))
									val = "5";
								else if(val.equalsIgnoreCase("YYYY-MM-DD"))
									val = "6";
								else if(val.equalsIgnoreCase("GYY.MM.DD (Japanese Date)"))
									val = "7";
								else if(val.equalsIgnoreCase("GYY/MM/DD (Japanese Date)"))
									val = "8";
								else if(val.equalsIgnoreCase("GYY-MM-DD (Japanese Date)"))
									val = "9";
								else if(val.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 1)"))
									val = "A";
								else if(val.equalsIgnoreCase("YYYY/MM/DD (Islamic Date 2)"))
									val = "B";
								else if(val.equalsIgnoreCase("YYYY/MM/DD (Iranian Date)"))
									val = "C";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("DCPFM"))){
								if(val.equalsIgnoreCase("1.234.567,89"))
									val = "*";
								else if(val.equalsIgnoreCase("1,234,567.89"))
									val = "X";
								else if(val.equalsIgnoreCase("1 234 567,89"))
									val = "Y";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU")) || name.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGU_P"))){
								// The same case-sensitive one-letter keys as in
								// buildAccountObject, with the readable name matched ignoring
								// case.
								if(val.equalsIgnoreCase("Afrikaans"))
									val = "a";
								else if(val.equalsIgnoreCase("Arabic"))
									val = "A";
								else if(val.equalsIgnoreCase("Bulgarian"))
									val = "W";
								else if(val.equalsIgnoreCase("Catalan"))
									val = "c";
								else if(val.equalsIgnoreCase("Chinese"))
									val = "1";
								else if(val.equalsIgnoreCase("Chinese traditional"))
									val = "M";
								else if(val.equalsIgnoreCase("Croatian"))
									val = "6";
								else if(val.equalsIgnoreCase("Customer reserve"))
									val = "Z";
								else if(val.equalsIgnoreCase("Czech"))
									val = "C";
								else if(val.equalsIgnoreCase("Danish"))
									val = "K";
								else if(val.equalsIgnoreCase("Dutch"))
									val = "N";
								else if(val.equalsIgnoreCase("English"))
									val = "E";
								else if(val.equalsIgnoreCase("Estonian"))
									val = "9";
								else if(val.equalsIgnoreCase("Finnish"))
									val = "U";
								else if(val.equalsIgnoreCase("French"))
									val = "F";
								else if(val.equalsIgnoreCase("German"))
									val = "D";
								else if(val.equalsIgnoreCase("Greek"))
									val = "G";
								else if(val.equalsIgnoreCase("Hebrew"))
									val = "B";
								else if(val.equalsIgnoreCase("Hungarian"))
									val = "H";
								else if(val.equalsIgnoreCase("Icelandic"))
									val = "b";
								else if(val.equalsIgnoreCase("Indonesian"))
									val = "i";
								else if(val.equalsIgnoreCase("Italian"))
									val = "I";
								else if(val.equalsIgnoreCase("Japanese"))
									val = "J";
								else if(val.equalsIgnoreCase("Korean"))
									val = "3";
								else if(val.equalsIgnoreCase("Latvian"))
									val = "Y";
								else if(val.equalsIgnoreCase("Lithuanian"))
									val = "X";
								else if(val.equalsIgnoreCase("Malay"))
									val = "7";
								else if(val.equalsIgnoreCase("Norwegian"))
									val = "O";
								else if(val.equalsIgnoreCase("Polish"))
									val = "L";
								else if(val.equalsIgnoreCase("Portugese"))
									val = "P";
								else if(val.equalsIgnoreCase("Romanian"))
									val = "4";
								else if(val.equalsIgnoreCase("Russian"))
									val = "R";
								else if(val.equalsIgnoreCase("Serbian"))
									val = "0";
								else if(val.equalsIgnoreCase("Serbian (Latin)"))
									val = "d";
								else if(val.equalsIgnoreCase("Slovak"))
									val = "Q";
								else if(val.equalsIgnoreCase("Slovenian"))
									val = "5";
								else if(val.equalsIgnoreCase("Spanish"))
									val = "S";
								else if(val.equalsIgnoreCase("Swedish"))
									val = "V";
								else if(val.equalsIgnoreCase("Thai"))
									val = "2";
								else if(val.equalsIgnoreCase("Turkish"))
									val = "T";
								else if(val.equalsIgnoreCase("Ukrainian"))
									val = "8";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("LANGUP_ISO"))){
								// The ISO language field takes two-letter codes for the same
								// language names.
								if(val.equalsIgnoreCase("Afrikaans"))
									val = "AF";
								else if(val.equalsIgnoreCase("Arabic"))
									val = "AR";
								else if(val.equalsIgnoreCase("Bulgarian"))
									val = "BG";
								else if(val.equalsIgnoreCase("Catalan"))
									val = "CA";
								else if(val.equalsIgnoreCase("Chinese"))
									val = "ZH";
								else if(val.equalsIgnoreCase("Chinese traditional"))
									val = "ZF";
								else if(val.equalsIgnoreCase("Croatian"))
									val = "HR";
								else if(val.equalsIgnoreCase("Customer reserve"))
									val = "Z1";
								else if(val.equalsIgnoreCase("Czech"))
									val = "CS";
								else if(val.equalsIgnoreCase("Danish"))
									val = "DA";
								else if(val.equalsIgnoreCase("Dutch"))
									val = "NL";
								else if(val.equalsIgnoreCase("English"))
									val = "EN";
								else if(val.equalsIgnoreCase("Estonian"))
									val = "ET";
								else if(val.equalsIgnoreCase("Finnish"))
									val = "FI";
								else if(val.equalsIgnoreCase("French"))
									val = "FR";
								else if(val.equalsIgnoreCase("German"))
									val = "DE";
								else if(val.equalsIgnoreCase("Greek"))
									val = "EL";
								else if(val.equalsIgnoreCase("Hebrew"))
									val = "HE";
								else if(val.equalsIgnoreCase("Hungarian"))
									val = "HU";
								else if(val.equalsIgnoreCase("Icelandic"))
									val = "IS";
								else if(val.equalsIgnoreCase("Indonesian"))
									val = "ID";
								else if(val.equalsIgnoreCase("Italian"))
									val = "IT";
								else if(val.equalsIgnoreCase("Japanese"))
									val = "JA";
								else if(val.equalsIgnoreCase("Korean"))
									val = "KO";
								else if(val.equalsIgnoreCase("Latvian"))
									val = "LV";
								else if(val.equalsIgnoreCase("Lithuanian"))
									val = "LT";
								else if(val.equalsIgnoreCase("Malay"))
									val = "MS";
								else if(val.equalsIgnoreCase("Norwegian"))
									val = "NO";
								else if(val.equalsIgnoreCase("Polish"))
									val = "PL";
								else if(val.equalsIgnoreCase("Portugese"))
									val = "PT";
								else if(val.equalsIgnoreCase("Romanian"))
									val = "RO";
								else if(val.equalsIgnoreCase("Russian"))
									val = "RU";
								else if(val.equalsIgnoreCase("Serbian"))
									val = "SR";
								else if(val.equalsIgnoreCase("Serbian (Latin)"))
									val = "SH";
								else if(val.equalsIgnoreCase("Slovak"))
									val = "SK";
								else if(val.equalsIgnoreCase("Slovenian"))
									val = "SL";
								else if(val.equalsIgnoreCase("Spanish"))
									val = "ES";
								else if(val.equalsIgnoreCase("Swedish"))
									val = "SV";
								else if(val.equalsIgnoreCase("Thai"))
									val = "TH";
								else if(val.equalsIgnoreCase("Turkish"))
									val = "TR";
								else if(val.equalsIgnoreCase("Ukrainian"))
									val = "UK";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDA"))){
								if(val.equalsIgnoreCase("No"))
									val = "K";
								else if(val.equalsIgnoreCase("Yes"))
									val = "D";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("SPDB"))){
								if(val.equalsIgnoreCase("No"))
									val = "H";
								else if(val.equalsIgnoreCase("Yes"))
									val = "G";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("TIMEFM"))){
								if(val.equalsIgnoreCase("24 Hour Format (Example: 12:05:10)"))
									val = "0";
								else if(val.equalsIgnoreCase("12 Hour Format (Example:12:05:10 PM)"))
									val = "1";
								else if(val.equalsIgnoreCase("12 Hour Format (Example: 12:05:10 pm)"))
									val = "2";
								else if(val.equalsIgnoreCase("Hours from 0 to 11 (Example:00:05:10 PM)"))
									val = "3";
								else if(val.equalsIgnoreCase("Hours from 0 to 11 (Example: 00:05:10 pm)"))
									val = "4";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("TZONE"))){
								// Time zone names map to SAP zone codes, and codes given directly,
								// such as VERM02, are sent unchanged.
								if(val.equalsIgnoreCase("Afghanistan"))
									val = "AFGHAN";
								else if(val.equalsIgnoreCase("Alaska (Aleutian)"))
									val = "ALAW";
								else if(val.equalsIgnoreCase("Alaska (Anchorage)"))
									val = "ALA";
								else if(val.equalsIgnoreCase("Atlantic Time (Halifax)"))
									val = "AST";
								else if(val.equalsIgnoreCase("Australia Capital Territories"))
									val = "AUSACT";
								else if(val.equalsIgnoreCase("Australia Lord Howe Island"))
									val = "AUSLHI";
								else if(val.equalsIgnoreCase("Australia New South Wales"))
									val = "AUSNSW";
								else if(val.equalsIgnoreCase("Australia Northern Territories"))
									val = "AUSNT";
								else if(val.equalsIgnoreCase("Australia Queensland"))
									val = "AUSQLD";
								else if(val.equalsIgnoreCase("Australia South Australia"))
									val = "AUSSA";
								else if(val.equalsIgnoreCase("Australia Tasmania"))
									val = "AUSTAS";
								else if(val.equalsIgnoreCase("Australia Victoria"))
									val = "AUSVIC";
								else if(val.equalsIgnoreCase("Australia Western Australia"))
									val = "AUSWA"; 
								else if(val.equalsIgnoreCase("Brazil"))
									val = "BRAZIL";
								else if(val.equalsIgnoreCase("Brazil Andes"))
									val = "BRZLAN";
								else if(val.equalsIgnoreCase("Brazil East"))
									val = "BRZLEA";
								else if(val.equalsIgnoreCase("Brazil West"))
									val = "BRZLWE";
								else if(val.equalsIgnoreCase("Central Africa"))
									val = "CAT";
								else if(val.equalsIgnoreCase("Central Europe"))
									val = "CET";
								else if(val.equalsIgnoreCase("Central Time (Dallas)"))
									val = "CST";
								else if(val.equalsIgnoreCase("Central Time No DST"))
									val = "CSTNO";
								else if(val.equalsIgnoreCase("Chile"))
									val = "CHILE";
								else if(val.equalsIgnoreCase("Chile Easter Island"))
									val = "CHILEE";
								else if(val.equalsIgnoreCase("Cyprus"))
									val = "CYPRUS";
								else if(val.equalsIgnoreCase("Eastern Europe"))
									val = "EET";
								else if(val.equalsIgnoreCase("Eastern Greenland"))
									val = "GSTE";
								else if(val.equalsIgnoreCase("Eastern Time (Indianapolis)"))
									val = "ESTNO";
								else if(val.equalsIgnoreCase("Eastern Time (Montreal)"))
									val = "EST_";
								else if(val.equalsIgnoreCase("Eastern Time (New York)"))
									val = "EST";
								else if(val.equalsIgnoreCase("England, Ireland, Scotland"))
									val = "UK";
								else if(val.equalsIgnoreCase("Egypt"))
									val = "EGYPT";
								else if(val.equalsIgnoreCase("Europe Azores"))
									val = "AZOREN";
								else if(val.equalsIgnoreCase("Falkland Islands"))
									val = "FLKLND";
								else if(val.equalsIgnoreCase("Greenland"))
									val = "GST";
								else if(val.equalsIgnoreCase("Greenwich UK with DST"))
									val = "GMTUK";
								else if(val.equalsIgnoreCase("Hawaii"))
									val = "HAW";
								else if(val.equalsIgnoreCase("India"))
									val = "INDIA";
								else if(val.equalsIgnoreCase("Iran"))
									val = "IRAN";
								else if(val.equalsIgnoreCase("Iraq"))
									val = "IRAQ";
								else if(val.equalsIgnoreCase("Israel"))
									val = "ISRAEL";
								else if(val.equalsIgnoreCase("Japan"))
									val = "JAPAN";
								else if(val.equalsIgnoreCase("Jordan"))
									val = "JORDAN";
								else if(val.equalsIgnoreCase("Lebanon"))
									val = "LBANON";
								else if(val.equalsIgnoreCase("Mountain Time (Denver)"))
									val = "MST";
								else if(val.equalsIgnoreCase("Mountain Time (Phoenix)"))
									val = "MSTNO";
								else if(val.equalsIgnoreCase("Nepal"))
									val = "NEPAL";
								else if(val.equalsIgnoreCase("Newfoundland"))
									val = "NFDL";
								else if(val.equalsIgnoreCase("Newfoundland USA"))
									val = "NST";
								else if(val.equalsIgnoreCase("New Zealand Chatham Isnalds"))
									val = "NZCHA";
								else if(val.equalsIgnoreCase("New Zealand"))
									val = "NZST";
								else if(val.equalsIgnoreCase("Norfolk Islands"))
									val = "NORFLK";
								else if(val.equalsIgnoreCase("Pacific Time (Los Angeles)"))
									val = "PST";
								else if(val.equalsIgnoreCase("Paraguay"))
									val = "PARAGY";
								else if(val.equalsIgnoreCase("Russia (Moscow) (UTC+03)"))
									val = "RUS03";
								else if(val.equalsIgnoreCase("Russia (UTC+04)"))
									val = "RUS04";
								else if(val.equalsIgnoreCase("Russia (UTC+05)"))
									val = "RUS05";
								else if(val.equalsIgnoreCase("Russia (UTC+06)"))
									val = "RUS06";
								else if(val.equalsIgnoreCase("Russia (UTC+07)"))
									val = "RUS07";
								else if(val.equalsIgnoreCase("Russia (UTC+08)"))
									val = "RUS08";
								else if(val.equalsIgnoreCase("Russia (UTC+09)"))
									val = "RUS09";
								else if(val.equalsIgnoreCase("Russia (UTC+10)"))
									val = "RUS10";
								else if(val.equalsIgnoreCase("Russia (UTC+11)"))
									val = "RUS11";
								else if(val.equalsIgnoreCase("Russia (UTC+12)"))
									val = "RUS12";
								else if(val.equalsIgnoreCase("Russia (UTC+13)"))
									val = "RUS13";
								else if(val.equalsIgnoreCase("Russia (UTC+14)"))
									val = "RUS14";
								else if(val.equalsIgnoreCase("St Pierre and Miquelon"))
									val = "PIERRE";
								else if(val.equalsIgnoreCase("Syria"))
									val = "SYRIA";
								else if(val.equalsIgnoreCase("UTC-01"))
									val = "UTC-1";
								else if(val.equalsIgnoreCase("UTC-10"))
									val = "UTC-10";
								else if(val.equalsIgnoreCase("UTC-11"))
									val = "UTC-11";
								else if(val.equalsIgnoreCase("UTC-12"))
									val = "UTC-12";
								else if(val.equalsIgnoreCase("UTC-02"))
									val = "UTC-2";
								else if(val.equalsIgnoreCase("UTC-03"))
									val = "UTC-3";
								else if(val.equalsIgnoreCase("UTC-04"))
									val = "UTC-4";
								else if(val.equalsIgnoreCase("UTC-05"))
									val = "UTC-5";
								else if(val.equalsIgnoreCase("UTC-06"))
									val = "UTC-6";
								else if(val.equalsIgnoreCase("UTC-07"))
									val = "UTC-7";
								else if(val.equalsIgnoreCase("UTC-08"))
									val = "UTC-8";
								else if(val.equalsIgnoreCase("UTC-08:30"))
									val = "UTC-83";
								else if(val.equalsIgnoreCase("UTC-09"))
									val = "UTC-9";
								else if(val.equalsIgnoreCase("UTC+0"))
									val = "UTC";
								else if(val.equalsIgnoreCase("UTC+01"))
									val = "UTC+1";
								else if(val.equalsIgnoreCase("UTC+10"))
									val = "UTC+10";
								else if(val.equalsIgnoreCase("UTC+11"))
									val = "UTC+11";
								else if(val.equalsIgnoreCase("UTC+12"))
									val = "UTC+12";
								else if(val.equalsIgnoreCase("UTC+13"))
									val = "UTC+13";
								else if(val.equalsIgnoreCase("UTC+14"))
									val = "UTC+14";
								else if(val.equalsIgnoreCase("UTC+02"))
									val = "UTC+2";
								else if(val.equalsIgnoreCase("UTC+03"))
									val = "UTC+3";
								else if(val.equalsIgnoreCase("UTC+04"))
									val = "UTC+4";
								else if(val.equalsIgnoreCase("UTC+05"))
									val = "UTC+5";
								else if(val.equalsIgnoreCase("UTC+05:30"))
									val = "UTC+53";
								else if(val.equalsIgnoreCase("UTC+06"))
									val = "UTC+6";
								else if(val.equalsIgnoreCase("UTC+06:30"))
									val = "UTC+63";
								else if(val.equalsIgnoreCase("UTC+07"))
									val = "UTC+7";
								else if(val.equalsIgnoreCase("UTC+08"))
									val = "UTC+8";
								else if(val.equalsIgnoreCase("UTC+09"))
									val = "UTC+9";
								else if(val.equalsIgnoreCase("VERM02"))
									val = "VERM02";
								else if(val.equalsIgnoreCase("VERM10"))
									val = "VERM10";
								else if(val.equalsIgnoreCase("VERP02"))
									val = "VERP02";
								else if(val.equalsIgnoreCase("VERP10"))
									val = "VERP10";
								else if(val.equalsIgnoreCase("Walldorf Time"))
									val = "WDFT";
								else if(val.equalsIgnoreCase("Western Africa"))
									val = "WAT";
								else if(val.equalsIgnoreCase("Western Europe"))
									val = "WET";
								else if(val.equalsIgnoreCase("Western Greenland"))
									val = "GSTW";
							}
							else if(name.equals(ATTRIBUTE_MAPPER.getDisplayName("USTYP"))){
								// Readable user types map back to A, B, C, L and S.
								if(val.equalsIgnoreCase("Dialog"))
									val = "A";
								else if(val.equalsIgnoreCase("System"))
									val = "B";
								else if(val.equalsIgnoreCase("Communications Data"))
									val = "C";
								else if(val.equalsIgnoreCase("Reference (Logon not possible)"))
									val = "L";
								else if(val.equalsIgnoreCase("Service"))
									val = "S";
							}
							// The value is set even when no mapping matched, so SAP codes given
							// directly also work.
							field.setValue(val);
							// Values are masked in the debug log only when the display name is
							// 'password', compared ignoring case.
							if (log.isDebugEnabled() && name.equalsIgnoreCase("password")) {
								log.debug(" Set Attribute [" + name + "] Value [" + "*******" + "].");
							}
							else if (log.isDebugEnabled() && !name.equalsIgnoreCase("password")){
								log.debug(" Set Attribute [" + name + "] Value [" + val + "].");
							}		
					}
						else {
							if (log.isDebugEnabled())
								log.debug("No value specified for attribute [" + name + "], so skipping.");
						}
			    }
				else{
					if (log.isDebugEnabled())
						log.debug("Skipped Attribute [" + name + "].");
				}
			  }
		   }
      	}
	}


    /**
     * Sets the license fields of the X structure map
     * @param map
     * @param attr
     */

    private void setFieldValueForLic(HashMap<String, JCoRecordField> map,
                                     AttributeRequest attr) {
        // Works on the field map of whichever structure is being built. In UCLASSX, UCLASS and
        // UCLASSSYS are change flags: UCLASS is always X, and on CUA UCLASSSYS is R for Set or S
        // for Add and Remove. In the non-CUA UCLASS data structure, LIC_TYPE gets
        // licenseList.get(0). Structures without these fields are left alone.
        if(map.get("UCLASS")!=null)
        {
        map.get("UCLASS").setValue("X");                    // - default value for all,either CUA or Non-CUA Systems
        if(log.isDebugEnabled())
            log.debug("Set UCLASS field value X for CUA and NON_CUA");

        }
        if(_isCUASystem)
        {
            // CUA System
            if(map.get("UCLASSSYS")!=null)
            {
             if(attr.getOperation() == ProvisioningPlan.Operation.Set){
                 // Replace the existing license assignment to target system and Assign new license requested
                 map.get("UCLASSSYS").setValue("R");
                 if(log.isDebugEnabled())
                     log.debug("Set UCLASSYS field value R for CUA ");
                 }
             else if(attr.getOperation() == ProvisioningPlan.Operation.Add || attr.getOperation() == ProvisioningPlan.Operation.Remove){
                 map.get("UCLASSSYS").setValue("S");
                 if(log.isDebugEnabled())
                     log.debug("Set UCLASSYS field value S for CUA ");
                 }
            }
        }
        else
        {
            // NON CUA System
            if(map.get("LIC_TYPE")!=null && !Util.isEmpty(licenseList))
                map.get("LIC_TYPE").setValue(licenseList.get(0));
            if(log.isDebugEnabled())
                log.debug("Set license data for Create opertaion will be introduced is not yet supported");


        }

    }

    /**
     * Builds the same display-name field map as buildStructureFromAttributes, then sets X on every
     * field named by a request, whatever its value. That marks the field changed for
     * BAPI_USER_CHANGE, so an empty value still clears it.
     */
    public void buildXStructureFromAttributes(JCoStructure data, ListIterator<AttributeRequest> attrIterator)
    {
        if (null != data) {
            JCoRecordFieldIterator fieldIterator = data.getRecordFieldIterator();
            if (null != fieldIterator) {
                HashMap<String, JCoRecordField> mapX = new HashMap<String, JCoRecordField>();
                while (fieldIterator.hasNextField()) {
                    JCoRecordField field = fieldIterator.nextRecordField();
                    String dispName = resolveDisplayName(field.getName());
                    if (Util.isNotNullOrEmpty(dispName))
                        mapX.put(dispName, field);
                    else
                        mapX.put(field.getName(), field);
                }
                // Flag the requested attributes
                if (null != attrIterator) {
                    buildXStructureFromAttributeIterator(mapX,attrIterator);
                }
            }
        }
    }
    /**
     * Any request whose resolved name matches a field flags it, the license attribute included,
     * and unmatched names are ignored.
     */
    public void buildXStructureFromAttributeIterator(HashMap<String, JCoRecordField> map,
                                                     ListIterator<AttributeRequest> attrIterator) {
        if (!Util.isEmpty(map)) {
            AttributeRequest attr    = null;
            JCoRecordField field     = null;
            // Build Structure
            while (attrIterator.hasNext()) {
                attr = attrIterator.next();
                if (null != attr) {
                    String name = attr.getName();
                    if (Util.isNotNullOrEmpty(name)) {
                        String temp = resolveDisplayName(name);
                        if (Util.isNotNullOrEmpty(temp)) {
                            name = temp;
                        }

                        field = map.get(name);
                    if (field != null)
                            field.setValue("X");
                    }

                }
            }
        }
    }
    // Splits the subject at the delimiters; without delimiters the whole subject is the only token
    public String[] SplitUsingTokenizer(String Subject, String Delimiters) {
        // StringTokenizer treats every character of Delimiters as a separator and skips empty
        // tokens. Example: 'P1 (Desc)' with ' (' gives P1 and Desc), and A##B with '#' gives A and
        // B. A null or empty Delimiters returns the whole subject as one token.
        StringTokenizer StrTkn = new StringTokenizer(Subject,Delimiters);
        ArrayList<String> ArrLis = new ArrayList<String>(Subject.length());
        if(Util.isNotNullOrEmpty(Delimiters)){
            while(StrTkn.hasMoreTokens()) {
            ArrLis.add(StrTkn.nextToken());
            }
        } else {
            ArrLis.add(Subject);
        }

        return ArrLis.toArray(new String[0]);
    }
    /**
     * Appends one table row per list entry, splitting the entry into column values with a
     * delimiter chosen from the attribute and system kind. CUA roles, profiles and licenses use a
     * backslash, non-CUA profiles ' (' and parameters '='. Non-CUA roles and the other tables use
     * '#'. delimiter is declared outside the loop, so an entry that selects none keeps the
     * previous choice, or null for the first, when the entry stays one token.
     */
    public void buildTableFromAttributes(JCoTable table,String name,Iterator<String> listIterator) throws ConnectorException {
        if(table != null){
            String delimiter = null;
            String[] tokenizedAttrEntry = null;

            while(listIterator.hasNext()) {
            String attrListEntry = listIterator.next();


            if("Roles".equalsIgnoreCase(name)){
                if (_isCUASystem) {
                if (attrListEntry.contains("\\")) {
                delimiter = "\\";
                } else if (log.isDebugEnabled()) {
                log.debug("Skipping entry [" + attrListEntry + "] as it does not contain a valid delimiter (\\).....");
                }
            } else {
            if (!_isCUASystem) {
            if(attrListEntry.contains("#"))
                delimiter = "#";
            }
            }
            } else if("Profiles".equalsIgnoreCase(name)){
                if (_isCUASystem) {
                if (attrListEntry.contains("\\")) {
                delimiter = "\\";
                } else if (log.isDebugEnabled()) {
                     log.debug("Skipping entry [" + attrListEntry + "] as it does not contain a valid delimiter (\\).....");
                }
                 } else {
                if (!_isCUASystem) {
                if(attrListEntry.contains("(")) {
                delimiter = " (";
                } else if (log.isDebugEnabled()) {
                     log.debug("Skipping entry [" + attrListEntry + "] as it does not contain a valid delimiter (().....");

                }
                }
                }
            } else if("PARAMETER1".equals(name)){
                if (attrListEntry.contains("=")) {
                delimiter = "=";
                }else if (log.isDebugEnabled()) {
                    log.debug("Skipping entry [" + attrListEntry  + "] as it does not contain a valid delimiter (=).....");
                }
            }else if("UCLASSSYS".equalsIgnoreCase(name)){
                if (_isCUASystem) {
                if (attrListEntry.contains("\\")) {
                delimiter = "\\";
                } else{
                    if(log.isDebugEnabled())
                    log.debug("Contractual User Type ID value ["+attrListEntry+"] as it does not contain a valid Format like systemName\\LicenseType");
                    // A CUA license entry without a backslash ends the whole method, so later
                    // entries are not written either.
                    return;
                     }
                 }
            }else if (attrListEntry.contains("#")) {
                delimiter = "#";
            }

            tokenizedAttrEntry = SplitUsingTokenizer(attrListEntry,delimiter);
            // An entry made only of delimiter characters yields no tokens and is skipped without
            // adding a row.
            if(tokenizedAttrEntry.length > 0) {
            table.appendRow();
            buildTableFromAttributeIterator(table,name,tokenizedAttrEntry);
            } else {

            if (log.isDebugEnabled()) {
                log.debug("Skipping invalid entry [" + attrListEntry + "].....");
            }

            }
           }
         }

    }



    /**
     * Fills the row just appended by walking its fields and setting those the attribute uses from
     * the tokens, by position. Example: CUA role S1\R\D\noEndDate sets SUBSYSTEM S1, AGR_NAME R
     * and FROM_DAT D, and leaves TO_DAT blank. Too few tokens, or an unknown attribute name,
     * return at the first field checked, leaving the rest of the row unset.
     */
    public void buildTableFromAttributeIterator(JCoTable table,String attrName,String[] attrEntryTokens) {
        String licenseID = null;
        JCoRecordFieldIterator fields = table.getRecordFieldIterator();
        if (fields != null) {
            while (fields.hasNextField()) {

                JCoRecordField field = fields.nextRecordField();
                String name = field.getName();

                    if (Util.isNotNullOrEmpty(name)) {


                                // CONSNUMBER is set to 000 on every table that has that field,
                                // whatever the attribute.
                                if(name.equals("CONSNUMBER")){
                                    field.setValue("000");
                                }
                                else if("ADDCOMREM".equals(attrName)) {
                                if(attrEntryTokens.length >= 1)
                                {
                                if (name.equals("COMM_NOTES")) {
                                   field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDFAX".equals(attrName)) {
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("FAX")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDPAG".equals(attrName)) {
                                if(attrEntryTokens.length >= 2) {
                                if (name.equals("PAGER_TYPE")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("PAGER")) {
                                    field.setValue(attrEntryTokens[1]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (2) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDPRT".equals(attrName)) {
                                if(attrEntryTokens.length >= 1) {
                                if (name.equals("PRINT_DEST")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDRFC".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("LOG_DEST")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }

                                } else if("ADDRML".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("R_MAIL")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDSMTP".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("E_MAIL")) {
                                   field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDSSF".equals(attrName)){
                                if(attrEntryTokens.length >= 4){
                                if (name.equals("RFCDEST")) {
                                 field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("SSFIDSHORT")) {
                                field.setValue(attrEntryTokens[1]);
                                } else if(name.equals("SSF_NS")) {
                                field.setValue(attrEntryTokens[2]);
                                } else if (name.equals("SSF_PROF")) {
                                field.setValue(attrEntryTokens[3]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (4) required for " + attrName
                                + " table.....");
                                }
                                return;
                                }
                                } else if("ADDTEL".equals(attrName)){
                                if(attrEntryTokens.length >= 1){
                                if (name.equals("TELEPHONE")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                                }
                                else
                                {
                                if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                + "] as it does not contain minimum fields (1) required for " + attrName
                                + " table.....");
                            }
                            return;
                        }
                    } else if("ADDTLX".equals(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("TELEX_NO")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("ADDTTX".equals(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("TELETEX")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("ADDURI".equals(attrName)){
                        if(attrEntryTokens.length >= 2) {
                            if (name.equals("URI_TYPE")) {
                                field.setValue(attrEntryTokens[0]);
                            } else if (name.equals("URI")) {
                                field.setValue(attrEntryTokens[1]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (2) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("ADDX400".equals(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("ORGANIZATN")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("PARAMETER1".equals(attrName)){
                        if(attrEntryTokens.length >= 2) {
                            if (name.equals("PARID")) {
                                field.setValue(attrEntryTokens[0]);
                            } else if (name.equals("PARVA")) {
                                field.setValue(attrEntryTokens[1]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (2) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("User Groups".equalsIgnoreCase(attrName)){
                        if(attrEntryTokens.length >= 1){
                            if (name.equals("USERGROUP")) {
                                field.setValue(attrEntryTokens[0]);
                            }
                        }
                        else
                        {
                            if (log.isDebugEnabled()) {
                                log.debug("Skipping entry [" + attrEntryTokens
                                        + "] as it does not contain minimum fields (1) required for " + attrName
                                        + " table.....");
                            }
                            return;
                        }
                    } else if("Roles".equalsIgnoreCase(attrName)){
                        if (_isCUASystem) {
                            if(attrEntryTokens.length >= 2) {
                                if (name.equals("SUBSYSTEM")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("AGR_NAME")) {
                                    field.setValue(attrEntryTokens[1]);
                                } else if (name.equals("FROM_DAT") && attrEntryTokens.length > 2) {
                                    if (!attrEntryTokens[2].equals("noStartDate")) {
                                        field.setValue(attrEntryTokens[2]);
                                    }
                                } else if (name.equals("TO_DAT") && attrEntryTokens.length > 3) {
                                    if (!attrEntryTokens[3].equals("noEndDate")) {
                                        field.setValue(attrEntryTokens[3]);
                                    }
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (2) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                        else if(!_isCUASystem){
                            if(attrEntryTokens.length >= 1){
                                if (name.equals("AGR_NAME")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("FROM_DAT") && attrEntryTokens.length > 1) {
                                    if (!attrEntryTokens[1].equals("noStartDate")) {
                                        field.setValue(attrEntryTokens[1]);
                                    }
                                } else if (name.equals("TO_DAT") && attrEntryTokens.length > 2) {
                                    if (!attrEntryTokens[2].equals("noEndDate")) {
                                        field.setValue(attrEntryTokens[2]);
                                    }
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (1) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                    } else if("Profiles".equalsIgnoreCase(attrName)){
                        if (_isCUASystem) {
                            if(attrEntryTokens.length >= 2) {
                                if (name.equals("SUBSYSTEM")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if (name.equals("PROFILE")) {
                                    field.setValue(attrEntryTokens[1]);
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (2) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                        else if(!_isCUASystem) {
                            if(attrEntryTokens.length >= 1){
                                if (name.equals("BAPIPROF")) {
                                    field.setValue(attrEntryTokens[0]);
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (1) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                    } else if("UCLASSSYS".equalsIgnoreCase(attrName)){
                        if (_isCUASystem) {
                            if(attrEntryTokens.length >= 1){
                                if (name.equals("RCVSYSTEM")) {
                                    field.setValue(attrEntryTokens[0]);
                                } else if(name.equals("LIC_TYPE") && attrEntryTokens.length != 1){
                                    field.setValue(attrEntryTokens[1]);
                                }
                            }
                            else
                            {
                                if (log.isDebugEnabled()) {
                                    log.debug("Skipping entry [" + attrEntryTokens
                                            + "] as it does not contain minimum fields (2) required for " + attrName
                                            + " table.....");
                                }
                                return;
                            }
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Invalid Attribute ["+attrName+"]");
                        }
                        return;
                    }

                }
            }
        }
    }



	/**
	 * Runs BAPI_USER_EXISTENCE_CHECK and compares the message number in its RETURN structure. Any
	 * other number raises ObjectNotFoundException, a missing RETURN structure is taken as
	 * existing, and JCo errors become ConnectorException.
	 */
	private void userExistanceCheck(JCoDestination destination, String identity) throws ConnectorException,
			ObjectNotFoundException
	{
		try
		{


			JCoFunction existenceCheck = getFunction(destination, "BAPI_USER_EXISTENCE_CHECK");


			existenceCheck.getImportParameterList().setValue("USERNAME", identity);
			existenceCheck.execute(destination);

			JCoStructure returnStructure = getStructure(existenceCheck, "RETURN", false);
			if (returnStructure != null)
			{
				String num = returnStructure.getString("NUMBER");

				// message number 088 means the user exists
				if ("088".compareTo(num) != 0)
				{
					throw new ObjectNotFoundException("Object not found " + identity + " ");
				}
			}

		}
		catch (JCoException e)
		{
			throw new ConnectorException(e);
		}
	}

	/**
	 * Pushes the application's current settings into the shared provider, which tells JCo they
	 * changed. It then fetches the destination by application name, loads its repository and pings
	 * it, so every caller gets a tested connection. JCo errors become ConnectionFailedException,
	 * and group 109 and communication failures get their own messages.
	 */
	public JCoDestination connect() throws ConnectorException
	{
		JCoDestination destination = null;
		try
		{
			Application app = getApplication();
			getProvider().setApplicationAttributes(app, this);
			// this will make sure that pipleline gets all data regarding
			// destination ,from here
			// when we call JCO provider

			destination = JCoDestinationManager.getDestination(app.getName());
			destination.getRepository();
			destination.ping();
		}

		catch (JCoException e)
		{

			// The JCo error group decides the message; any other group keeps the original
			// exception as cause.
			int group = e.getGroup();
			if ((109 == group))
			{
				throw new ConnectionFailedException("Bad username or password.\n" + e.toString());
			}
			else if ((JCoException.JCO_ERROR_COMMUNICATION == group))
			{
				throw new ConnectionFailedException("Server is DOWN or Connection parameters are incorrect.\n"
						+ e.toString());
			}
			else
			{
				throw new ConnectionFailedException(e);
			}

		}
		catch (GeneralException ge)
		{
			throw new ConnectorException(ge);
		}

		return destination;
	}

	/**
	 * Authenticates with the authentication user's credentials and then
	 * restores the application's own credentials. Logon failures are passed
	 * to handleException().
	 * */
	public void connectForAuth() throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException, ConnectionFailedException
	{
		// Swaps the application's user and password for the authenticating ones, refreshes the
		// provider and pings, so JCo logs on as that user. It then restores the original values
		// and refreshes again for all later calls. Logon failures go to handleException, which may
		// throw a more specific exception.
		JCoDestination destination = null;
		JCoDestination destination_original = null;
		Object appUserObj;
		String appPassword = null;

		Application app = null;
		// to check password expiry we need a original connection
		String appUser = null;
		boolean inException = false;
		try
		{
			app = getApplication();
			appUserObj = app.getAttributeValue("user");
			if (null != appUserObj)
			{
				appUser = (String) appUserObj;
			}
			Object appPasswordObj = (String) app.getAttributeValue("password");
			if (null != appPasswordObj)
			{
				appPassword = (String) appPasswordObj;
			}
			// The application's credentials are swapped for the auth user's before the
			// provider is refreshed. The destination is looked up by the same application name, so
			// the ping below logs on as the auth user.
			app.setAttribute("user", _authUser);
			app.setAttribute("password", _authPasswd);
			// This refresh makes JCo rebuild the destination from the swapped credentials;
			// _isAuthReq is also true, so getProperties uses _authUser and _authPasswd.
			getProvider().setApplicationAttributes(app, this);
			// destination name same
			destination = JCoDestinationManager.getDestination(app.getName());
			// connection pool is getting created here
			destination.ping();
			/*
			 * set the original authentication back for all following operations
			 */
			app.setAttribute("user", appUser);
			app.setAttribute("password", appPassword);
			getProvider().setApplicationAttributes(app, this);

			// destination_original is the one newUser queries in the finally block below.
			destination_original = JCoDestinationManager.getDestination(app.getName());
		}

		catch (JCoException e)
		{
			inException = true;
			/*
			 * set the original authentication back for all following operations
			 */
			app.setAttribute("user", appUser);
			app.setAttribute("password", appPassword);

			try
			{
				// The credentials are restored before the error is classified. A failure while
				// refreshing is only logged, so it cannot hide the logon error.
				getProvider().setApplicationAttributes(app, this);
				destination_original = JCoDestinationManager.getDestination(app.getName());
			}
			catch(Exception en)
			{
				if(log.isWarnEnabled())
				{
		        log.warn("Exception in destination init. "+en.getMessage());
				}
			}
			int group = e.getGroup();
			// handleException may throw a more specific exception, such as the 'Authorization
			// failed.' ConnectorException. Otherwise a plain AuthenticationFailedException
			// follows.
			if((group == JCoException.JCO_ERROR_LOGON_FAILURE))
			{
				handleException(e);
				throw new AuthenticationFailedException();
			}
			else if ((JCoException.JCO_ERROR_COMMUNICATION == group))
			{
				throw new ConnectionFailedException("Server is DOWN or Connection parameters are incorrect.\n"
						+ e.toString());
			}
			else
			{
				throw new ConnectionFailedException(e);
			}

		}
		catch (ObjectNotFoundException e)
		{
			inException = true;
			throw e;
		}
		catch (ExpiredPasswordException e)
		{
			inException = true;
			// Attaches whatever account is cached in _object, which is null if no
			// lookup has run yet.
			e.setResourceObject(_object);
			throw e;
		}
		catch (AuthenticationFailedException e)
		{
			inException = true;
			throw e;
		}
		catch (ConnectorException e)
		{
			inException = true;
			throw new ConnectorException(e);
		}
		catch (Exception e)
		{
			inException = true;
			throw new ConnectorException(e);
		}
		finally
		{

			// Runs only after a successful logon when no account is cached in _object.
			// If newUser reports the authenticating user as new, the account is loaded and
			// ExpiredPasswordException is thrown from here. Otherwise the account is only cached.
			if ((null == _object) && (!inException))
			{
				// case when pwd expire but no assigned password policy,
				// with destination_original
				if (newUser(destination_original, _authUser))
				{
					_object = getObject("account", _authUser, null);
					throw new ExpiredPasswordException(_authUser, _object);
				}
				else if (null == _object)
				{
					_object = getObject("account", _authUser, null);
				}
			}
			// Clearing _isAuthReq here means later provider refreshes, including authenticate's
			// fallback read, use the application's configured credentials.
			_isAuthReq = false;
		}
	}

	/**
	 * @param e
	 * @throws ObjectNotFoundException
	 * @throws AuthenticationFailedException
	 * @throws ExpiredPasswordException
	 */

	public void handleException(JCoException e) throws ObjectNotFoundException, AuthenticationFailedException,
			ExpiredPasswordException, ConnectorException
	{
		// Walks three levels into the cause chain for an RfcException, read only when the
		// second-level cause is itself one. No message number gives AuthenticationFailedException.
		// Number 341 with first parameter RFC_NO_AUTHORITY gives 'Authorization failed.', which
		// authenticate treats as a valid logon without RFC rights, and 341 without parameters
		// wraps e. Anything else returns normally.
		Throwable outerCause = e.getCause();
		if (outerCause != null)
		{
			if (log.isDebugEnabled())
			{
				log.debug("Inside cause1 " + outerCause);
			}
			Throwable innerCause = outerCause.getCause();
			if ((innerCause != null) && (innerCause instanceof RfcException))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Inside cause2 " + innerCause);
				}
				RfcException rfcException = (RfcException) innerCause.getCause();

				if (rfcException != null)
				{
					String errorMsgNum = rfcException.getMessageNumber();
					if (!Util.isNotNullOrEmpty(errorMsgNum))
					{
						throw new AuthenticationFailedException();
					}
					log.debug("Got rfcException messageNumber  " + errorMsgNum);
					if (errorMsgNum.equalsIgnoreCase("341"))
					{
						String[] msgParams = rfcException.getMessageParameters();
						if (Util.isEmpty(msgParams))
						{
							throw new ConnectorException(e);
						}
						else if (msgParams[0].equalsIgnoreCase("RFC_NO_AUTHORITY"))
						{
							throw new ConnectorException("Authorization failed.");
						}
					}
				}
			}
		}

	}

	public void checkForExceptions(JCoFunction function) throws ConnectorException
	{
		JCoStructure returnStructure = getStructure(function, "RETURN", false);
		if (returnStructure != null)
		{
			String returnType = returnStructure.getString("TYPE");
			if (isErrorType(returnType))
			{
				throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
						+ returnStructure.getString("MESSAGE") + "]");

			}
			String msg = returnStructure.getString("MESSAGE");
			if (Util.isNotNullOrEmpty(msg) && (returnType.equals("W")))
			{

				if (log.isWarnEnabled())
				{
					log.warn("Warning from SAP while executing function [" + function.getName() + " ] " + msg);
				}


			}

		}
	}

	/**
	 * Result Message with the status of the operation that is used for Complex
	 * composite Attributes
	 * 
	 * @param function
	 * @param request
	 * @throws ConnectorException
	 */
	private void checkForExceptionsInTable(JCoFunction function, ProvisioningPlan.AbstractRequest request)
			throws ConnectorException
	{

		// Walks every RETURN row. Warnings are collected. Error rows are added to the request's
		// result unless they say the entry was ignored, number 124 clears _isEntityExisting, and
		// license messages of class BV throw a readable message at once. Afterwards the warnings
		// join any already on the request, the new result replaces it, and recorded errors throw
		// with the message of the last row.
		JCoTable returnTable = getTable(function, "RETURN");
		ProvisioningResult result = new ProvisioningResult();
		List<Message> warnList = new ArrayList<Message>();

		if ((returnTable != null) && (!returnTable.isEmpty()))
		{
			returnTable.firstRow();
			do
			{
				String returnType = returnTable.getString("TYPE");
				if (!isErrorType(returnType))
				{
					String msg = returnTable.getString("MESSAGE");
					if ((Util.isNotNullOrEmpty(msg)) && (returnType.equals("W")))
					{

						if (log.isWarnEnabled())
						{
							log.warn("Warning from SAP while executing function [" + function.getName() + "]" + msg);
						}

						warnList.add(new Message(msg, new Object[] {}));

					}
				}
				else
				{
					String messNum = returnTable.getString("NUMBER");

					String msg = returnTable.getString("MESSAGE");
					// The number only sets the flag here; buildAccountObject decides what a
					// missing entity means.
					if (Util.isNotNullOrEmpty(messNum) && messNum.equals("124"))
					{
						_isEntityExisting = false;
						if (log.isErrorEnabled())
						{
							log.error("Exception " + returnTable.getString("MESSAGE"));
						}
					}
					// Messages about ignored entries are left out of the errors, so they do not
					// fail the request.
					if (null != request && Util.isNotNullOrEmpty(msg)
							&& (!Util.getString(msg).contains("entry is ignored"))
							&& (!Util.getString(msg).contains("entry ignored")))
					{
						result.addError(msg);
						request.setResult(result);
					}

					String customizeMessage = getCustomizeMessage(returnTable, messNum);

					if (Util.isNotNullOrEmpty(customizeMessage))
					{
						throw new ConnectorException(customizeMessage);
					}
				}

			}
			while (returnTable.nextRow());

			if (null != warnList)
			{
				List<Message> warningList = new ArrayList<Message>();
				if (null != request && null != request.getResult())
				{
					if (!Util.isEmpty(request.getResult().getWarnings()))
					{
						warningList = request.getResult().getWarnings();
					}
				}
				warningList.addAll(warnList);
				result.addWarning(warningList);
			}
			if (null != request)
			{
				request.setResult(result);
			}
			if (!Util.isEmpty(result.getErrors()))
			{
				throw new ConnectorException("Exception executing function[" + function.getName() + "] Message ["
						+ returnTable.getString("MESSAGE") + "]");
			}

		}
	}

	private String getCustomizeMessage(JCoTable returnTable, String messNum)
	{
		String customizeMessage = null;
		String licName = null;
		// Only message class BV is examined. Numbers 261, 256 and 258 name license kinds needing
		// extra data and give a readable error, and every other message returns null for the
		// generic handling.
		String messID = returnTable.getString("ID");

		if (Util.isNotNullOrEmpty(messID) && messID.equals("BV") && Util.isNotNullOrEmpty(messNum))
		{

			if (messNum.equals("261"))
			{
				licName = "Multi-Client/System User";
			}
			if (messNum.equals("256") || messNum.equals("258"))
			{
				licName = "Substitute";
			}

			if (!(Util.isEmpty(licName)))
			{
				if (log.isDebugEnabled())
				{
					log.debug("Exception while assignment of license data with associated metadata :"
							+ returnTable.getString("MESSAGE"));
				}

				customizeMessage = "Requested Contractual User Type ID '" + licName
						+ "' required additional meta data , for which provisioning is not supported.";

			}
		}

		return customizeMessage;
	}

	protected boolean isErrorType(String returnType)
	{
		boolean isError = false;
		if (Util.isNotNullOrEmpty(returnType) && (!returnType.equals("S")) && (!returnType.equals("W"))
				&& (!returnType.equals("I")))
		{
			isError = true;
		}
		return isError;
	}

	/**
	 * method à la getStructure in the library but a bit smarter
	 * 
	 * @param function
	 * @param structureName
	 * @param failIfNotExists
	 * @return
	 * @throws ConnectorException
	 */
	public JCoStructure getStructure(JCoFunction function, String structureName, boolean failIfNotExists)
			throws ConnectorException
	{
		// With failIfNotExists false, any Throwable is swallowed, including JCo's exception for an
		// unknown name, so callers read null as 'not in this function'.
		JCoStructure structure = null;
		try
		{
			structure = function.getExportParameterList().getStructure(structureName);
		}
		catch (Throwable t)
		{
			if (failIfNotExists)
			{
				throw new ConnectorException(t);

			}
			else
			{
				structure = null;
			}
		}
		return structure;
	}

	public JCoStructure getImportStructure(JCoFunction function, String structureName, boolean failIfNotExists)
			throws ConnectorException
	{
		// Same as getStructure but on the import list, where create and modify place their data.
		JCoStructure structure = null;
		try
		{
			structure = function.getImportParameterList().getStructure(structureName);
		}
		catch (Throwable t)
		{
			if (failIfNotExists)
			{
				throw new ConnectorException(t);

			}
			else
			{
				structure = null;
			}
		}
		return structure;
	}

	/**
	 * method à la getString in the library but a bit smarter
	 * 
	 * @param function
	 * @param stringName
	 * @param failIfNotExists
	 * @return
	 * @throws ConnectorException
	 */
	public String getImportString(JCoFunction function, String stringName, boolean failIfNotExists)
			throws ConnectorException
	{
		// create and modify use this to probe optional parameters, and null means the read failed.
		String str = null;
		try
		{
			str = function.getImportParameterList().getString(stringName);
		}
		catch (Throwable t)
		{
			if (failIfNotExists)
			{
				throw new ConnectorException(t);

			}
			else
			{
				str = null;
			}
		}
		return str;
	}

	/**
	 * @param function
	 * @param tableKey
	 * @return
	 */
	public List<String> buildCUARoleNames(JCoFunction function, String tableKey) throws ConnectorException
	{
		// Returns direct local roles only (blank ORG_FLAG), as subsystem\role, or just role when
		// the subsystem is blank. With skipInactiveRoles, a role whose end date lies before
		// _aggrDate or whose start lies after it is left out. Unparsable dates, including a null
		// _aggrDate, keep the role.
		List<String> values = new ArrayList<String>();
		JCoTable table = function.getTableParameterList().getTable(tableKey);

		if (table == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}



		int rows = table.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			table.setRow(i);
			String server = Util.getString(table.getString("SUBSYSTEM"));
			String roleName = Util.getString(table.getString("AGR_NAME"));

			String assignmentType = Util.getString(table.getString("ORG_FLAG"));
			String toDate = Util.getString(table.getString("TO_DAT"));
			String fromDate = Util.getString(table.getString("FROM_DAT"));
			if (_skipInactiveRoles)
			{
				try
				{
					serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					Date endDate = serverDateFormatter.parse(toDate);
					Date startDate = serverDateFormatter.parse(fromDate);
					Date serverDate = serverDateFormatter.parse(_aggrDate);
					if ((endDate.compareTo(serverDate) < 0) || (startDate.compareTo(serverDate) > 0))
					{
						continue;

					}


				}
				catch (Exception e)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Exception occured while parsing date for getting role : " + roleName + e);
					}
				}
			}
			String formatedRoleName = roleName;
			if (Util.isNotNullOrEmpty(server))
			{
				formatedRoleName = server + "\\" + roleName;
			}
			if (Util.isNullOrEmpty(assignmentType))
			{
				values.add(formatedRoleName);
			}


		}

		return values;
	}

	public List<String> buildCUAProfileNames(JCoFunction function, String tableKey) throws ConnectorException
	{
		// Unlike roles, every profile row is kept, with no direct-assignment filter and no
		// duplicate check.
		List<String> values = new ArrayList<String>();
		JCoTable table = function.getTableParameterList().getTable(tableKey);

		if (table == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}



		int rows = table.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			table.setRow(i);
			String server = Util.getString(table.getString("SUBSYSTEM"));
			String profile = Util.getString(table.getString("PROFILE"));
			String formatedProfileName = profile;
			if (Util.isNotNullOrEmpty(server))
			{
				formatedProfileName = server + "\\" + profile;
			}
			values.add(formatedProfileName);
		}
		return values;
	}

	/**
	 * @param function
	 * @param tableKey
	 * @param rowKey
	 * @return
	 */
	public List<String> getColumnValues(JCoFunction function, String tableKey, String rowKey) throws ConnectorException
	{
		return getColumnValues(function, tableKey, rowKey, null, null, null, null);
	}

	public List<String> getColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2, String rowKey3,
			String rowKey4,String rowKey5) throws ConnectorException
	{
		// Collects distinct non-blank values of rowKey1 in row order. With rowKey2 set, a row is
		// kept only when that column is blank and is stored as rowKey1#rowKey3#rowKey4. The
		// duplicate check compares only the rowKey1 value.
		List<String> columnValues = new ArrayList<String>();
		JCoTable ags = function.getTableParameterList().getTable(tableKey);

		if (ags == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}

		int rows = ags.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			ags.setRow(i);

			String val = Util.getString(ags.getString(rowKey1));

			if (Util.isNotNullOrEmpty(val))
			{
				if (!columnValues.contains(val))
				{
					if((Util.isNotNullOrEmpty(rowKey2)))
					{
						String val2 = Util.getString(ags.getString(rowKey2));
						if (Util.isNullOrEmpty(val2))

						{

							columnValues.add(val + "#" + Util.getString(ags.getString(rowKey3)) + "#"
									+ Util.getString(ags.getString(rowKey4)));
						}
					}
					else
					{
						columnValues.add(val);
					}
				}

			}
		}
		return columnValues;
	}

	public List<String> getDirectRoles(JCoFunction function, String tableKey, String rowKey1,String orgFlag) throws ConnectorException
	{
		// Applies the same date filter as buildCUARoleNames before reading the name, and returns
		// rows whose orgFlag column is blank, without repeats. A blank orgFlag argument returns
		// nothing.
		List<String> roleValues = new ArrayList<String>();
		JCoTable ags = function.getTableParameterList().getTable(tableKey);

		if (ags == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}

		int rows = ags.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			ags.setRow(i);
			String toDate = Util.getString(ags.getString("TO_DAT"));
			String fromDate = Util.getString(ags.getString("FROM_DAT"));
			if (_skipInactiveRoles)
			{
				try
				{
					serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
					Date endDate = serverDateFormatter.parse(toDate);
					Date startDate = serverDateFormatter.parse(fromDate);
					Date serverDate = serverDateFormatter.parse(_aggrDate);
					if ((endDate.compareTo(serverDate) < 0) || (startDate.compareTo(serverDate) > 0))
					{
						continue;

					}
				}
				catch (Exception e)
				{
					if (log.isDebugEnabled())
					{
						log.debug("Exception occured while parsing date for getting role : " + e);
					}
				}
			}
			String val = Util.getString(ags.getString(rowKey1));

			if (Util.isNotNullOrEmpty(val) && (!roleValues.contains(val)) && Util.isNotNullOrEmpty(orgFlag))
			{
				String val2= Util.getString(ags.getString(orgFlag));
				if(Util.isNullOrEmpty(val2))
				{
				roleValues.add(val);
				}

			}
		}
		return roleValues;
	}

	public List<String> getRoleDetails(JCoFunction function, String tableKey, Map<String, Object> options)
			throws ConnectorException
	{
		// Example (non-CUA): role R from F to T gives R#F#T, and on CUA with subsystem S1 it gives
		// S1\R\F\T. Rows with ORG_FLAG set are left out. The inactive filter applies unless
		// options contains Roles, which modify passes so that every current assignment, even an
		// expired one, is written back.
		List<String> roleDetails = new ArrayList<String>();

		String server = null;
		String toDate = null;
		String fromDate = null;
		JCoTable ags = function.getTableParameterList().getTable(tableKey);

		if (ags == null)
		{
			throw new ConnectorException("Unable to find table[" + tableKey + "]");
		}

		int rows = ags.getNumRows();

		for (int i = 0; i < rows; i++)
		{
			ags.setRow(i);

			StringBuilder roleDetailsString = new StringBuilder();

			if (_isCUASystem)
			{
				server = Util.getString(ags.getString("SUBSYSTEM"));
				if (Util.isNotNullOrEmpty(server))
				{
					roleDetailsString.append(server);
					roleDetailsString.append("\\");
				}
			}
			String roleName = Util.getString(ags.getString("AGR_NAME"));
			if (Util.isNotNullOrEmpty(roleName))
			{
				roleDetailsString.append(roleName);
				toDate = Util.getString(ags.getString("TO_DAT"));
				fromDate = Util.getString(ags.getString("FROM_DAT"));
				// if inactive roles are skipped, only roles valid on the aggregation
				// date are processed; no date filtering when options contain "Roles"
				if ((Util.isEmpty(options) || !options.containsKey("Roles")))
				{
					if (_skipInactiveRoles)
					{
						try
						{
							serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
							Date endDate = serverDateFormatter.parse(toDate);
							Date startDate = serverDateFormatter.parse(fromDate);
							Date serverDate = serverDateFormatter.parse(_aggrDate);
							if ((endDate.compareTo(serverDate) < 0) || (startDate.compareTo(serverDate) > 0))
							{
								continue;

							}


						}
						catch (Exception e)
						{
							if (log.isErrorEnabled())
							{
								log.error("Exception occured while parsing date for getting role : " + roleName + e);
							}
						}
					}
				}

				// Only direct assignments, with a blank ORG_FLAG, are returned, though the date
				// filter has already run for every row.
				String assignmentType = Util.getString(ags.getString("ORG_FLAG"));
				if (Util.isNullOrEmpty(assignmentType))
				{
					if (_isCUASystem)
					{
						roleDetailsString.append("\\");
						roleDetailsString.append(fromDate);
						roleDetailsString.append("\\");
						roleDetailsString.append(toDate);
					}
					else
					{
						roleDetailsString.append("#");
						roleDetailsString.append(fromDate);
						roleDetailsString.append("#");
						roleDetailsString.append(toDate);
					}
					roleDetails.add(roleDetailsString.toString());
				}

			}
		}

		return roleDetails;
	}


    public void getMultiColumnValues(JCoFunction function, String tableKey, String rowKey1, String rowKey2,
                                     Map<String, Object> columnValues)
            throws ConnectorException {

        // Puts the distinct rowKey1 values whose rowKey2 is C into the caller's map under Child
        // Roles. When none are found the map is left unchanged.
        List<String> childRoles = new ArrayList<String>();

        //Get the table
        JCoTable ags = function.getTableParameterList().getTable(tableKey);

        if (ags == null) {
            throw new ConnectorException("Unable to find table[" + tableKey + "]");
        }

        //Loop through table and build lists of values here
        int rows = ags.getNumRows();

        for (int i = 0; i < rows; i++) {

            ags.setRow(i);

            //Get column values
            String val1 = Util.getString(ags.getString(rowKey1));

            if (Util.isNotNullOrEmpty(val1)) {

                if (!childRoles.contains(val1)) {

                    String val2 = Util.getString(ags.getString(rowKey2));

                    if (Util.isNotNullOrEmpty(val2) && val2.equalsIgnoreCase("C")) {

                        childRoles.add(val1);

                    }

                }

            }


        }

        if (!Util.isEmpty(childRoles)) {
            columnValues.put("Child Roles", childRoles);
        }

    }

    public boolean validatePartition(String partitionStmt) throws ConnectorException {

        // Requires a '-' somewhere before the last non-blank character. Example: A-M passes, while
        // AM- and AM throw. A null or empty statement returns false without throwing.
        boolean partitionValidated = false;
        if (Util.isNotNullOrEmpty(partitionStmt)) {

            if (partitionStmt.length() >= 2 && partitionStmt.substring(0, partitionStmt.trim().length()
                    - 1).trim().contains("-")) {

                partitionValidated = true;

            } else {

                throw new ConnectorException("Partition is not in valid format " + partitionStmt);

            }
        }

        return partitionValidated;

    }

    public void setColumnValue(JCoFunction function, String structKey, String columnKey)
            throws ConnectorException {

        // Sets one change flag to X in an import structure such as PARAMETERX, ADDCOMX or GROUPSX.
        JCoStructure structure = function.getImportParameterList().getStructure(structKey);

        if (structure == null) {
            throw new ConnectorException("Unable to find structure [" + structKey + "]");
        }

        structure.setValue(columnKey, "X");

    }

    public JCoTable getTable(JCoFunction function, String tableName) throws ConnectorException {

        // Throws rather than returning null, so callers can use the table directly.
        JCoTable table = function.getTableParameterList().getTable(tableName);

        if (table == null) {
            throw new ConnectorException("Table [" + tableName + "] could not be found.");
        }

        return table;

    }

    public JCoFunction getFunction(JCoDestination destination, String name) throws ConnectorException {

        // Function metadata comes from the destination's repository. JCo returns null for an
        // unknown name, and that is turned into an exception here.
        JCoFunction function = null;

        try {

            function = destination.getRepository().getFunction(name);

        } catch (JCoException e) {

            throw new ConnectorException("Error getting function [" + name + "]." + e.toString());

        }

        if (function == null) {
            throw new ConnectorException("Function [" + name + "] was not found.");
        }

        return function;

    }

    public void executeFunction(JCoDestination destination, JCoFunction function)
            throws ConnectorException {

        // The JCo exception group is stored as the error code, which populateActiveLicenses
        // compares with 126.
        try {

            function.execute(destination);
            checkForExceptions(function);

        } catch (JCoException e) {
            throw new ConnectorException(e, e.getGroup() + "");
        }

    }

    public void executeFunctionForTable(JCoDestination destination, JCoFunction function,
                                        ProvisioningPlan.AbstractRequest req) throws ConnectorException {

        // For BAPIs that return RETURN as a table: warnings and errors go onto the request's
        // result, and with a null request the rows are only checked.
        try {

            function.execute(destination);
            checkForExceptionsInTable(function, req);

        } catch (JCoException e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Runs RFC_READ_TABLE with one OPTIONS row per condition and one FIELDS row per column. It
     * returns the WA column of the result table with blank and repeated lines removed, or null
     * when nothing is left. Conditions after the first get an AND prefix, or OR when they contain
     * the text IN, so several USERTYP IN rows become alternatives.
     */
    public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName, String delimiter) throws ConnectorException {

        JCoFunction readTable = getFunction(destination, "RFC_READ_TABLE");

        //Add table in question
        readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);
        if (Util.isNotNullOrEmpty(delimiter)) {
            readTable.getImportParameterList().setValue("DELIMITER", delimiter);
        }

        //Add query where conditions
        if (!Util.isEmpty(conditions)) {

            JCoTable optionsTable = readTable.getTableParameterList().getTable("OPTIONS");

            for (int i = 0; i < conditions.size(); i++) {

                String query = conditions.get(i);

                optionsTable.appendRow();

                String fqQuery = null;
                // Example: conditions A = '1' and B = '2' give OPTIONS rows A = '1' and AND B =
                // '2'.
                if (i > 0) {
                    if (query.contains("IN")) {
                        fqQuery = " OR " + query;
                    } else {
                        fqQuery = " AND " + query;
                    }
                } else {

                    fqQuery = query;

                }

                optionsTable.setValue("TEXT", fqQuery);

            }

        }

        if (!Util.isEmpty(fields)) {

            JCoTable fieldsTable = readTable.getTableParameterList().getTable("FIELDS");

            Iterator<String> it = fields.iterator();

            while (it.hasNext()) {

                fieldsTable.appendRow();
                String field = it.next();
                fieldsTable.setValue("FIELDNAME", field);

            }

        }

        executeFunction(destination, readTable);

        List<String> results = getColumnValues(readTable, resultName, "WA");

        return !Util.isEmpty(results) ? results : null;

    }

    /**
     * Same as the version with a delimiter, but it joins every later condition with AND and leaves
     * DELIMITER unset, so multi-field lines come back without a separator.
     */
    public List<String> querySAPTable(JCoDestination destination, String tableName, List<String> conditions, Collection<String> fields, String resultName) throws ConnectorException {

        JCoFunction readTable = getFunction(destination, "RFC_READ_TABLE");

        //Add table in question
        readTable.getImportParameterList().setValue("QUERY_TABLE", tableName);

        //Add query where conditions
        if (!Util.isEmpty(conditions)) {

            JCoTable optionsTable = readTable.getTableParameterList().getTable("OPTIONS");

            for (int i = 0; i < conditions.size(); i++) {

                String query = conditions.get(i);

                optionsTable.appendRow();

                String fqQuery = null;
                if (i > 0) {

                    fqQuery = " AND " + query;

                } else {

                    fqQuery = query;

                }

                optionsTable.setValue("TEXT", fqQuery);

            }

        }

        if (!Util.isEmpty(fields)) {

            JCoTable fieldsTable = readTable.getTableParameterList().getTable("FIELDS");

            Iterator<String> it = fields.iterator();

            while (it.hasNext()) {

                fieldsTable.appendRow();
                String field = it.next();
                fieldsTable.setValue("FIELDNAME", field);

            }

        }

        executeFunction(destination, readTable);

        List<String> results = getColumnValues(readTable, resultName, "WA");

        return !Util.isEmpty(results) ? results : null;

    }

    public List<String> getSAPTableEntries(JCoDestination destination, String tableName, String resultKey)
            throws ConnectorException {
        JCoFunction getTableEntries = getFunction(destination, "RFC_GET_TABLE_ENTRIES");

        getTableEntries.getImportParameterList().setValue("TABLE_NAME", tableName);

        //Execute the function
        executeFunction(destination, getTableEntries);

        List<String> vals = getColumnValues(getTableEntries, resultKey, "WA");

        return !Util.isEmpty(vals) ? vals : null;

    }

    /**
     * This function will fetch the current date and time from SAP server
     * and store them in _aggrDate and _aggrTime.
     *
     * @param destination JCoDestination to get the repository
     * @throws ConnectorException
     */
    public void getServerDateTime(JCoDestination destination) throws ConnectorException {

        // Fetches the server date and time and formats them into _aggrDate (yyyy-MM-dd) and
        // _aggrTime (HH:mm:ss). Role filtering, delta windows and the stored last aggregation time
        // read these fields.
        JCoFunction getDetail = getFunction(destination, "MSS_GET_SY_DATE_TIME");

        if (null != getDetail) {

            //Function is available execute it now
            executeFunction(destination, getDetail);


            //now retrieve the server date and time
            serverDateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
            Date date = (Date) getDetail.getExportParameterList().getValue("SAPDATE");
            _aggrDate = serverDateFormatter.format(date);
            if (log.isDebugEnabled())
                log.debug("Server's aggregation Date is " + _aggrDate);

            Object time = (Object) getDetail.getExportParameterList().getValue("SAPTIME");
            serverTimeFormatter = new java.text.SimpleDateFormat("HH:mm:ss");
            // DateFormat.format accepts a Date or a Number and throws for any other type, so
            // SAPTIME must arrive as one of those.
            _aggrTime = serverTimeFormatter.format(time);
            if (log.isDebugEnabled())
                log.debug("Server's aggregation time is " + _aggrTime);

        }

    }

    /**
     * The <code>SAPJCOIterator</code> is a class that provides
     * the Iterator that <code>getObjects</code> returns when the connector
     * is used.
     */
    protected abstract class SAPJCOIterator implements CloseableIterator<ResourceObject> {

        /**
         * Opened once in init() and used for every object built, so all reads of one iteration go
         * through one destination.
         */
        protected JCoDestination _destination;

        /**
         * The schema of the object type to iterate over
         */
        Schema _schema;

        /**
         * Map to maintain the state across the invocations
         */
        Map<String, Object> _ruleState;

        /**
         * The native IDs for all of the objects found in SAP
         */
        protected Iterator<Object> _objectNames;

        /**
         * _ruleState starts empty and is handed to every build map rule call of this iteration, so
         * a rule can keep data from one object to the next.
         */
        public SAPJCOIterator(Schema schema) {

            this._schema = schema;
            this._ruleState = new HashMap<String, Object>();

        }

        public void init() throws ConnectorException {

            // Connects before any id query. For full runs the server time is taken only after the
            // ids are read, and a delta run takes it inside buildDeltaData.
            this._destination = connect();

            this._objectNames = getObjectIds();

            if (this._schema.getAttributeDefinition("Contractual User Type ID") != null) {

                //Populating Active Licenses for deriving contractual user type ID
                populateActiveLicenses(this._destination);

            }

            // A delta run keeps the window end that its change document calls used, so the next
            // run starts where this one ended.
            if (!_isDeltaAggregation) {
                getServerDateTime(this._destination);
            }

        }

        /**
         * A null id iterator, returned when no ids were found, counts as having no next element.
         */
        public boolean hasNext() {
            //Clear the native identity used for logging
            LoggerUtil.unsetNativeIdentity();

            if (_objectNames == null || !_objectNames.hasNext())
                return false;
            return true;
        }

        /**
         * ConnectorException is wrapped in RuntimeException because Iterator.next cannot declare
         * checked exceptions.
         */
        public ResourceObject next() {
            ResourceObject obj = null;
            try {
                obj = getNextObject();
            } catch (ConnectorException e) {
                throw new RuntimeException(e);
            }
            return obj;
        }

        /**
         * Method to access the _ruleState for this iterator
         *
         * @return The rule state
         */
        public Map<String, Object> getRuleState() {
            return _ruleState;
        }

        public abstract ResourceObject getNextObject() throws ConnectorException;

        /**
         * Returns the native Ids of the objects to aggregate
         *
         * @return
         * @throws ConnectorException
         */
        public abstract Iterator<Object> getObjectIds() throws ConnectorException;

        @Override
        public void close() {
            // The account iterator overrides this without calling it.
            _ruleState = null;
        }

    }

    /**
     * Lists accounts either through BAPI_USER_GETLIST, limited to a partition's name range when
     * partitioning is on, or, for delta runs, from change documents since the last run. Each
     * account is built with buildAccountObject.
     */
    protected class SAPJCOAccountIterator extends SAPJCOIterator {

        public SAPJCOAccountIterator(Schema schema) {
            super(schema);
        }

        public ResourceObject getNextObject() throws ConnectorException {

            ResourceObject object = null;
            // Calls next() on _objectNames without a check of its own, so callers must have had
            // true from hasNext first, since getObjectIds may return null.
            String id = _objectNames.next().toString();

            //Set ident of object being aggregated for logging
            LoggerUtil.setNativeIdentity(id);

            // null options keep the inactive-role filter of getRoleDetails as configured and skip
            // the child role lookup.
            object = buildAccountObject(this._destination, this._schema, id, this.getRuleState(), null);

            return object;

        }

        /**
         * _isDeltaAggregation was set from the options of the iterateObjects call that created
         * this iterator.
         */
        public Iterator<Object> getObjectIds() throws ConnectorException {

            if (_isDeltaAggregation) {

                return getDeltaAggregationIds();

            } else {

                return getAggregationIds();

            }

        }

        private Iterator<Object> getDeltaAggregationIds() throws ConnectorException {
            // Reads lastAggregationDate and lastAggregationTime from the first map of the
            // deltaAggregation attribute, which close() writes at the end of each run. A missing
            // date fails, and a missing time means midnight. User and role change document ids are
            // merged in a set, so a user named in both is built once.
            Object attrObject = null;
            String lastAggrDate = null;
            String lastAggrTime = null;
            Map attrMap = null;

            List attrList = getListAttribute("deltaAggregation");
            if (!Util.isEmpty(attrList)) {
                attrObject = attrList.get(0);
                if ((null != attrObject) && (attrObject instanceof Map)) {
                    attrMap = (Map) attrObject;
                    lastAggrDate = Util.getString((Map<String, Object>) attrMap, ("lastAggregationDate"));
                    lastAggrTime = Util.getString((Map<String, Object>) attrMap, ("lastAggregationTime"));
                }
                if (log.isDebugEnabled())
                    log.debug("last agg date is  " + lastAggrDate + "Last Agg time is " + lastAggrTime);
            }

            if (Util.isNothing(lastAggrDate)) {
                throw new ConnectorException(" Last aggregation date needs to be set in configuration");
            }

            if (Util.isNothing(lastAggrTime)) {
                lastAggrTime = "00:00:00";
            }

            String completeDate = lastAggrDate + " " + lastAggrTime;

            if (!validateDate(completeDate)) {
                throw new ConnectorException("Unparsable date " + completeDate);
            }

            // A HashSet gives no order, so delta runs build users in no defined sequence.
            Set<Object> userIds = new HashSet<Object>();

            /* call delta USR_CHANGE_DOC_USERS */
            buildDeltaData(userIds, lastAggrDate, lastAggrTime);
            /* call delta USR_CHANGE_DOC_ROLES */
            buildRoleDeltaData(userIds, lastAggrDate, lastAggrTime);
            return userIds.iterator();
        }

        private boolean validateDate(String completeDate) {

            // Non-lenient parsing rejects out-of-range parts, such as hour 25, instead of rolling
            // them over.
            boolean status = true;

            dateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormatter.setLenient(false);

            try {

                dateFormatter.parse(completeDate);

            } catch (Exception e) {

                status = false;
                log.error("Parse error for date ", e);

            }

            return status;

        }

        /**
         * Collects the ids of users changed since the given date and time
         *
         * @param userIds       Set to hold the userIds from Change Document
         * @param lastAggrDate  start date from which the aggregation is required
         * @param lastAggrTime  start time from which the aggregation is required
         * @throws ConnectorException
         */
        private void buildDeltaData(Set<Object> userIds, String lastAggrDate, String lastAggrTime) throws ConnectorException {

            // Refreshes _aggrDate and _aggrTime so the window ends at the current server time.
            // The role query uses the same window end.
            getServerDateTime(_destination);

            JCoFunction userData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_USERS");

            userData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
            userData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
            userData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
            userData.getImportParameterList().setValue("IV_TTIME", _aggrTime);

            // The import flags are passed as fixed values, and only BNAME of each returned row is
            // used.
            userData.getImportParameterList().setValue("IV_USER_CRT", "X");
            userData.getImportParameterList().setValue("IV_USER_DEL", "X");

            userData.getImportParameterList().setValue("IV_PASS", "X");
            userData.getImportParameterList().setValue("IV_TYPE", "X");
            userData.getImportParameterList().setValue("IV_ALOCK_S", "X");
            userData.getImportParameterList().setValue("IV_ALOCK_D", "X");
            userData.getImportParameterList().setValue("IV_FLOCK_S", "X");
            userData.getImportParameterList().setValue("IV_FLOCK_D", "X");
            userData.getImportParameterList().setValue("IV_TVAL", "X");
            userData.getImportParameterList().setValue("IV_ACCNT", "X");
            userData.getImportParameterList().setValue("IV_GROUP", "X");
            userData.getImportParameterList().setValue("IV_PROF_ASS", "X");
            userData.getImportParameterList().setValue("IV_PROF_DEL", "X");

            userData.getImportParameterList().setValue("IV_VIEW", "C");
            userData.getImportParameterList().setValue("IV_ARCHIVE", "X");

            executeFunction(_destination, userData);

            Object output = userData.getExportParameterList().getValue("ET_CDRED_OUTPUT");

            // ET_CDRED_OUTPUT is read as an export value and used only when it is a table; any
            // other value adds no ids.
            if (output instanceof JCoTable) {

                JCoTable tab = (JCoTable) output;

                for (int i = 0; i < tab.getNumRows(); i++) {

                    tab.setRow(i);

                    userIds.add(tab.getString("BNAME"));

                }

            }

            log.debug(" Delta Ids  " + userIds);

        }

        private void buildRoleDeltaData(Set<Object> userIds, String lastAggrDate, String lastAggrTime) throws ConnectorException {

            // Uses the same window as buildDeltaData and relies on it having just set _aggrDate
            // and _aggrTime.
            JCoFunction userData = getFunction(_destination, "/SAILPOIN/USR_CHANGE_DOC_ROLES");

            userData.getImportParameterList().setValue("IV_FDATE", lastAggrDate);
            userData.getImportParameterList().setValue("IV_TDATE", _aggrDate);
            userData.getImportParameterList().setValue("IV_FTIME", lastAggrTime);
            userData.getImportParameterList().setValue("IV_TTIME", _aggrTime);

            userData.getImportParameterList().setValue("IV_ROLE", "X");

            userData.getImportParameterList().setValue("IV_ARCHIVE", "X");

            executeFunction(_destination, userData);

            Object output = userData.getExportParameterList().getValue("ET_CDRED_OUTPUT");

            if (output instanceof JCoTable) {

                JCoTable tab = (JCoTable) output;

                for (int i = 0; i < tab.getNumRows(); i++) {

                    tab.setRow(i);

                    userIds.add(tab.getString("BNAME"));

                }

            }

            log.debug(" Delta Ids  " + userIds);

        }

        private Iterator<Object> getAggregationIds() throws ConnectorException {

            // A Stack is used as a list. Its iterator returns ids in insertion order, not last-in
            // first-out.
            Stack<Object> userIds = new Stack<Object>();

            JCoFunction getUserList = getFunction(_destination, "BAPI_USER_GETLIST");

            // The user list is restricted to the partition's name range only when partitioning is
            // on for this iteration.
            if (_enabled) {

                //Restrict the users returned by BAPI_USER_GETLIST
                setLimitsToBapiUserGetList(getUserList, this._schema);

            }

            executeFunction(_destination, getUserList);

            JCoTable table = getTable(getUserList, "USERLIST");

            for (int i = 0; i < table.getNumRows(); i++) {
                table.setRow(i);
                String uid = table.getString("USERNAME");
                if (Util.isNotNullOrEmpty(uid)) {
                    userIds.push(uid);
                }
            }

            if (log.isDebugEnabled())
                log.debug("USERIDS: " + userIds.size() + "[" + Util.listToCsv(new ArrayList<Object>(userIds)));

            // null rather than an empty iterator; hasNext treats it as empty.
            return (userIds.size() > 0) ? userIds.iterator() : null;

        }

        /**
         * The stored date and time become the lower bound of the next delta run. A full run
         * fetches a fresh server time here. A delta run keeps the window end its change document
         * calls used. Errors are only logged, so closing never throws.
         */
        @Override
        public void close() {
            try {

                if (!_isDeltaAggregation) {

                    getServerDateTime(_destination);

                }

                Application app = getApplication();

                Map<String, Object> attrMap = new HashMap<String, Object>();

                Attributes<String, Object> applicationAttributes = null;

                // These two keys are the ones getDeltaAggregationIds reads on the next delta run,
                // giving its lower bound.
                attrMap.put("lastAggregationDate", _aggrDate);

                attrMap.put("lastAggregationTime", _aggrTime);

                app.setAttribute("deltaAggregation", attrMap);
                if (log.isDebugEnabled()) {
                    applicationAttributes = app.getAttributes();
                    if ( null != applicationAttributes ) {

                        log.debug(" Inside close() .. setting Map " + applicationAttributes.getMap());
                    }
                }
            } catch (Exception e) {

                log.error("Exception during close method ", e);

            }

        }
    }

  

 
  /**
   * Lists roles or profiles according to _currentObjectType and the system kind, and builds each
   * with buildGroupObject. All ids are fetched in full at init.
   */
  protected class SAPJCOGroupIterator extends SAPJCOIterator
  {
    private boolean _separatePermissions;

    public SAPJCOGroupIterator(Schema schema) { 
      super(schema);
      // Read once per iteration from separateIndirectPermissions and passed unchanged to
      // buildGroupObject for every id.
      _separatePermissions = getBooleanAttribute("separateIndirectPermissions");
    }

    public ResourceObject getNextObject() throws ConnectorException
    {
      ResourceObject object = null;
      String id = _objectNames.next().toString();
      object = buildGroupObject(_destination, _schema, id, _separatePermissions,
          getRuleState());
      return object;
    }

    public Iterator<Object> getObjectIds() throws ConnectorException
    { 
      Stack<Object> groupIds = new Stack<Object>();    
      // IsCUASystem is read again here, so the id source follows the current setting.
      _isCUASystem = getBooleanAttribute("IsCUASystem") ;
      
      
      if (!_isCUASystem)
      {
        if (_currentObjectType.equals(ObjectType.ROLE)){
          
          JCoFunction getRoles = getFunction(_destination, "PRGN_ACTIVITY_GROUPS_LOAD_RFC");
          getRoles.getImportParameterList().setValue("SELECT_TEXTS", ' ');
          
          
          // If set to true, then BAPI will skip the Range Table population
          boolean disableRangesParameter = getBooleanAttribute("disableRangesParameterForRoles");
          // The * value is sent for RANGES_PARAMETER_FOR_SELECT unless
          // disableRangesParameterForRoles is set.
          if (!disableRangesParameter){
            getRoles.getImportParameterList().setValue("RANGES_PARAMETER_FOR_SELECT", "*");
          }
          executeFunction(_destination, getRoles);

          JCoTable table = getTable(getRoles, "ACTIVITY_GROUPS_TEXTS");
          for (int i = 0; i < table.getNumRows(); i++)
          {
            table.setRow(i);
            String id = table.getString("AGR_NAME");
            if (Util.isNotNullOrEmpty(id))
            {
              groupIds.push(id);
            }
          } 
        }else if (_currentObjectType.equals(ObjectType.PROFILE)){
          // Single profile ids carry the SINGLE# prefix, so a name present in both lists stays as
          // two distinct entries in the set.
          boolean isSingleProfile = true;
          List<String> singleProfileIds = getProfileIds(_destination, isSingleProfile);      
          List<String> compositeProfileIds = getProfileIds(_destination, !isSingleProfile);
          
          Set<String> allProfiles = new HashSet<String>();
          
          if (!Util.isEmpty(singleProfileIds) && !Util.isEmpty(singleProfileIds)){
            for (String singleProfileId : singleProfileIds){
              allProfiles.add(singleProfileId);
            }
          }
          
          if (!Util.isEmpty(compositeProfileIds) && !Util.isEmpty(compositeProfileIds)){
            for (String compProfileId : compositeProfileIds){
              allProfiles.add(compProfileId);
            }
          } 
          groupIds.addAll(allProfiles);
        }   
      }
      else{
        if (_isCUASystem){
          // CUA ids are whole backslash-joined rows, deduplicated in a set before being pushed.
          Set<String> listOfIds = new HashSet<String>();
          if (_currentObjectType.equals(ObjectType.ROLE)){
            listOfIds.addAll(getCUARoleIds(_destination));
          }else if (_currentObjectType.equals(ObjectType.PROFILE)){
            listOfIds.addAll(getCUAProfileIds(_destination));
          }
          groupIds.addAll(listOfIds);
        } 
      }
      return (!Util.isEmpty(groupIds)) ? groupIds.iterator() : null;
    }
  }
  
  private Set<String> getCUARoleIds(JCoDestination destination) throws ConnectorException
  { 
    // Reads every USRSYSACT row with SUBSYSTEM, AGR_NAME and COL_AGR joined by a backslash, the id
    // form populateCUARoleObject splits. Example: S1, R and X give S1\R\X.
    ArrayList<String> conditions = new ArrayList<String>();
    Set<String> ids = new HashSet<String>();
    List<String> fields = new ArrayList<String>();
    
    fields.add("SUBSYSTEM");
    fields.add("AGR_NAME");
    fields.add("COL_AGR");
    
    String delimiter = "\\";
    List<String> result = querySAPTable(destination, "USRSYSACT", conditions, fields, "DATA", delimiter);
    
    if(!Util.isEmpty(result))
    {
      ids.addAll(result);
    }
    
    return ids;
  }
  
  private Set<String> getCUAProfileIds(JCoDestination destination) throws ConnectorException
  { 
    // The single condition holds its own OR, so the filter is TYP S or C. Ids come back as
    // SUBSYSTEM\PROFN\TYP, the form populateCUAProfileObject splits.
    ArrayList<String> conditions = new ArrayList<String>();
    Set<String> ids = new HashSet<String>();
    
    conditions.add("TYP = 'S' OR TYP = 'C'");
    
    List<String> fields = new ArrayList<String>();
    
    fields.add("SUBSYSTEM");
    fields.add("PROFN");
    fields.add("TYP");
    
    String delimiter = "\\";
    List<String> result = querySAPTable(destination, "USRSYSPRF", conditions, fields, "DATA", delimiter);
    
    if(!Util.isEmpty(result))
    {
      ids.addAll(result);
    }
    
    return ids;
  }
  
  private List<String> getProfileIds(JCoDestination destination, boolean isSingleProfile) throws ConnectorException 
  {
    // Uses the search help of BAPI_HELPVALUES_GET rather than a table read. Each HELPVALUES line
    // starts with the profile name, then a space and its description, and only the name is kept.
    // Single profiles get the SINGLE# prefix that populateProfileObject uses to tell them apart.
    List<String> profileIdList = new ArrayList<String>();
    
    if(log.isDebugEnabled())
      log.debug("Getting list of IDs of profile object, isSingleProfile = " +isSingleProfile );
    
    JCoFunction functionHelpValuesGet = getFunction(destination, "BAPI_HELPVALUES_GET");
    functionHelpValuesGet.getImportParameterList().setValue("OBJTYPE", "USER");
    functionHelpValuesGet.getImportParameterList().setValue("METHOD", "GETDETAIL");
    functionHelpValuesGet.getImportParameterList().setValue("PARAMETER", "PROFILES");
    
    // EXPLICIT_SHLP picks the search help for active single or composite profiles, and the
    // selection row narrows TYP to S or C to match.
    JCoStructure returnStructure = getImportStructure(functionHelpValuesGet, "EXPLICIT_SHLP", false); 
    
    if (isSingleProfile){
      returnStructure.setValue("SHLPNAME", "PROFILES_SINGLE_ACTIVE");
    }
    else{
      returnStructure.setValue("SHLPNAME", "PROFILES_COMPOSITE_ACTIVE");
    } 
    returnStructure.setValue("SHLPTYPE", "SH");
    
    JCoTable optionsTable = functionHelpValuesGet.getTableParameterList().getTable("SELECTION_FOR_HELPVALUES");
    optionsTable.appendRow();
    optionsTable.setValue("SELECT_FLD", "TYP");
    optionsTable.setValue("SIGN", "I");
    optionsTable.setValue("OPTION", "EQ");
    if (isSingleProfile){ 
      optionsTable.setValue("LOW", "S");
    }else{
      optionsTable.setValue("LOW", "C");
    }
    
    executeFunction(destination, functionHelpValuesGet);   
    JCoTable table = getTable(functionHelpValuesGet, "HELPVALUES"); 
    int tableSize = table.getNumRows();
    
    if(log.isDebugEnabled())
      log.debug("BAPI executed, now extracing ID of profiles, List size is : " +tableSize );
    
    for (int i = 0; i < tableSize; i++)
    { 
      table.setRow(i);
      String id = table.getString("HELPVALUES");
      
      if (Util.isNotNullOrEmpty(id))
      {
        if(log.isDebugEnabled())
          log.debug("Fetching Profile : "+ id);
        
        // Splitting on a single space keeps only the text before the first space as the profile
        // name.
        String ids[] = id.split(" ");
        if (!Util.isEmpty(ids)){
          String profile = ids[0]; // ids[0] contains Profile ID e.g ZS_USER_RO  ids[1] contains Profile Description
          if(log.isDebugEnabled())
            log.debug("Profile name extracted : "+ profile);
          
          if (isSingleProfile)
            profile = "SINGLE#" + profile; 
          
          profileIdList.add(profile);
        }
      }
    }
    
    return profileIdList;
  }

  /**
   * JCo asks this provider for destination properties by name. The connector stores them keyed by
   * application name and tells JCo through the event listener when they change. As an inner class
   * it is tied to the connector instance that created it, though the static field shares it across
   * all instances.
   */
  private class SAPJCODestinationProvider implements DestinationDataProvider
  {
    /**
     * JCo supplies this through setDestinationDataEventListener when the provider is registered.
     */
    private DestinationDataEventListener _eventListener = null;

    /**
     * A plain HashMap shared by every connector instance through the static provider.
     */
    private Map<String, Properties> _appProperties = new HashMap<String, Properties>();

    public SAPJCODestinationProvider() {}

    /**
     * Returns null for a name never set, so JCo finds no destination under it.
     */
    public Properties getDestinationProperties(String destinationName)
    {
      return _appProperties.get(destinationName);
    }

    /**
     * Rebuilds the properties from the application's attributes and the calling connector's logon
     * state, stores them and fires updated(), so a changed setting or a credential swap applies at
     * the next getDestination.
     */
    public void setApplicationAttributes(Application app, SAPInternalConnector connector)
        throws GeneralException, ConnectorException
    {
      String destName = app.getName();
      Attributes<String, Object> attrs = app.getAttributes();
      Properties newProperties = getProperties(attrs, connector);

      if (newProperties == null)
      {
        // if we have no properties for this connection, then
        // we don't want to keep a cached version, so let's
        // remove it from the cache
        _eventListener.deleted(destName);
      }
      else
      {
        // update the properties cache for the
        // connection properties
        _appProperties.put(destName, newProperties);
        //make sure that we don't have a NPE from the code below
        if(null == _eventListener) {
          throw new ConnectorException("Destination Listener not initialized. Please make sure that all required libraries are in path.");
        }
        // tell jco that we have a change in our connection properties
        _eventListener.updated(destName);
      }

    }

    public void setDestinationDataEventListener(
        DestinationDataEventListener eventListener)
    {
      _eventListener = eventListener;
    }

    /**
     * Returning true tells JCo this provider sends change events, so JCo hands it the listener
     * used above.
     */
    public boolean supportsEvents()
    {
      return true;
    }

    public String getRequiredStringAttributeFromAttrs(String name,
        Attributes<String, Object> attrs) throws GeneralException
    { 
      String value = getStringAttributeFromAttrs(name, attrs);
      if (Util.isNullOrEmpty(value))
        throw new GeneralException("Required String attribute : " + name
            + " value was null. It must have a valid value.");
      return value;
    }

    public String getStringAttributeFromAttrs(String name,
        Attributes<String, Object> attrs)
    {
      String str = null;
      if (!Util.isEmpty(attrs))
      {
        String val = ((String) attrs.getString(name));
        //note: preserve leading/trailing whitespace
        if (Util.isNotNullOrEmpty(val) && val.length() > 0)
          str = val;
      }
      return str;
    }

    private Properties getProperties(Attributes<String, Object> attrs, SAPInternalConnector connector)
        throws GeneralException
    {
      // Builds JCo client properties from application attributes: host unless load balancing, user
      // and password unless an X.509 certificate is configured, trace, client, system number,
      // language (EN by default) and router. Finally every attribute whose name starts with jco.
      // is copied unchanged, and that copy can override values set earlier.
      Properties props = new Properties();
      if (attrs != null)
      {
        String host = null;
        // With load balancing on, no application server host is set, so the message server
        // settings must come from the jco. attributes.
        boolean isLoadBalancerModeON = attrs.getBoolean("loadBalancerMode");

        if (!isLoadBalancerModeON)
        { // Without load balancing, connect to a specific application server host
          host = getRequiredStringAttributeFromAttrs("host", attrs);
          props.setProperty(DestinationDataProvider.JCO_ASHOST, host);
        }

        // When a certificate is configured, neither user nor password is set; the certificate
        // itself reaches the properties through the jco. copy below.
        String x509cert = getStringAttributeFromAttrs(DestinationDataProvider.JCO_X509CERT,
            attrs);

        // X509 Cert and user are mutually exclusive thus don't set if X509 Cert
        if (Util.isNullOrEmpty(x509cert))
        {
          if (connector._isAuthReq && Util.isNotNullOrEmpty(connector._authUser) && Util.isNotNullOrEmpty(connector._authPasswd) ){
            // use the calling connector's impersonation credentials instead of the application's user and password
            props.setProperty(DestinationDataProvider.JCO_USER, connector._authUser);
            props.setProperty(DestinationDataProvider.JCO_PASSWD, connector._authPasswd);
          }
          else
          { // OR
            String user = getStringAttributeFromAttrs("user", attrs);
            props.setProperty(DestinationDataProvider.JCO_USER, user);
            
            
            String password = getRequiredStringAttributeFromAttrs("password", attrs);
            // The configured password is decrypted before use, while the authenticating password
            // is used as given.
            String decryptedPassword = getDecryptedAttributeValue(password);
            props.setProperty(DestinationDataProvider.JCO_PASSWD, decryptedPassword);
          }          
        }
        boolean isTraceOn = attrs.getBoolean("trace");

        if (isTraceOn)
        {
          props.setProperty("jco.client.trace", "1");
        }
        else
        {
          props.setProperty("jco.client.trace", "0");
        }
        // clientNumber and systemID are required, so a missing value fails with a GeneralException
        // naming the attribute.
        String clientNumber = getRequiredStringAttributeFromAttrs("clientNumber",
            attrs);
        props.setProperty(DestinationDataProvider.JCO_CLIENT, clientNumber);

        String systemNumber = getRequiredStringAttributeFromAttrs("systemID",
            attrs);
        props.setProperty(DestinationDataProvider.JCO_SYSNR, systemNumber);
        String lang = getStringAttributeFromAttrs("clientLanguage", attrs);
        if (Util.isNullOrEmpty(lang))
        {
          lang = "EN";
        }

        props.setProperty(DestinationDataProvider.JCO_LANG, lang);

        String router = getStringAttributeFromAttrs("router", attrs);
        if (Util.isNotNullOrEmpty(router))
          props.setProperty(DestinationDataProvider.JCO_SAPROUTER, router);

        // pass through any explicitly configured jco.* properties
        Iterator<String> keys = attrs.keySet().iterator();
        // Keys starting with jco. are copied after the fixed ones, so a configured jco.client
        // value replaces the one derived above.
        while (keys.hasNext())
        {
          String key = keys.next();
          if (key.startsWith("jco.")) 
          {
            String val = attrs.getString(key);
            if (Util.isNotNullOrEmpty(val))
              props.setProperty(key, val);
          }
        }
      }
      return props;
    }

	
    
  }
}
