package eldevan.connector;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.peoplesoft.JavaReflection;
import eldevan.connector.peoplesoft.PeopleSoft;

/**
 * The PeopleSoftHRMSConnector is a class which allows interaction with the
 * PeopleSoft using reflection. It loads up the jar files from different
 * Location for different versions.
 *
 */
@SuppressWarnings("unchecked")
public class PeopleSoftHRMSConnector extends AbstractConnector {

    //////////////////////////////////////////////////////////////////////
    //
    // S E T U P S
    //
    //////////////////////////////////////////////////////////////////////

    /* Configuration parameters for this connector */
    /** Configuration parameter : host name for PS-server * */
    public static final String CONFIG_HOSTNAME = "host";
    /** Configuration parameter : Port number of PS-server * */
    public static final String CONFIG_PORT = "port";
    /** Configuration parameter : Name of User loggin in * */
    public static final String CONFIG_USERNAME = "user";
    /** Configuration parameter : Password for User loggin in * */
    public static final String CONFIG_PASSWORD = "password";
    /** Configuration parameter : Domain Password for User loggin in * */
    public static final String CONFIG_DOMAIN_PASSWORD = "domainConnPassword";
    /**
     * Configuration parameter : Name Component Interface to be used by the
     * Connector *
     */
    public static final String CONFIG_COMPONENT_INTERFACE = "parent_componentInterface";
    /**
     * Configuration parameter : Name Dependent Component Interface to be used
     * by the Connector *
     */
    public static final String CONFIG_DEPENDENT_COMPONENT_INTERFACE = "dependent.componentInterface";
    /**
     * Configuration parameter : Name of Component Interface to be used for
     * delete of User *
     */
    public static final String CONFIG_DELETE_COMPONENT_INTERFACE = "deleteComponentInterface";
    /**
     * Configuration parameter : Semicolon separated list of jar files from
     * where the connector can retrieve the PsJOA classes *
     */
    public static final String CONFIG_JAR_LOCATION = "jar_locations";

    /* Password parameter fields */
    public static final String CONFIG_DOMAIN_PWD_MODE = "domainPassMode";
    /**
     * Partition settings: the config list of statements, the attribute name under which each
     * Partition carries its statement, the key under which iterate(Partition) stores the partition
     * in _partitionMap for the following iterate(Filter) call, and the flag that turns
     * partitioning on.
     */
    public static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";
    public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";
    private static final String OP_PARTITION = "partition";
    public static final String CONFIG_PARTITION_MODE = "partitionMode";

    /**
     * Config keys for the dependent CI and the PeopleCode helpers: the default employee record
     * that read sets as a get key when no job record list is available, whether the PeopleCode
     * user and job record listings replace find, whether partitions are split by a PeopleCode ID
     * range, and the get key name that receives the job record.
     */
    public static final String CONFIG_BENIFIT_ELIGIBLE_RCD = "benefitEligibleRecord";
    public static final String CONFIG_USE_PEOPLECODE = "usePeoplecode";
    public static final String CONFIG_USE_PEOPLECODE_FOR_PARTITION = "usePeopleCodeForPartition";
    public static final String CONFIG_JOBDATA_RECORD_KEY = "jobRecordKey";
    /**
     * Property types as they exist in the PsJOA.jar file. peoplesoft
     * constatnts
     */
    public static final int PSPROPERTY_OA_TYPE_BOOL = 1;
    public static final int PSPROPERTY_OA_TYPE_NUMBER = 2;
    public static final int PSPROPERTY_OA_TYPE_FLOAT = 3;
    public static final int PSPROPERTY_OA_TYPE_STRING = 4;
    /**
     * getPSSchema switches on these database type codes: 0 and 1 map to STRING, 2 and 3 to LONG,
     * 4, 5 and 6 to DATE, TIME and DATETIME, and any other code falls through to STRING.
     */
    public static final int PSPROPERTY_DB_TYPE_CHARACTER = 0;
    public static final int PSPROPERTY_DB_TYPE_LONG_CHARACTER = 1;
    public static final int PSPROPERTY_DB_TYPE_NUMBER = 2;
    public static final int PSPROPERTY_DB_TYPE_SIGNED_NUMBER = 3;
    public static final int PSPROPERTY_DB_TYPE_DATE = 4;
    public static final int PSPROPERTY_DB_TYPE_TIME = 5;
    public static final int PSPROPERTY_DB_TYPE_DATETIME = 6;
    /**
     * Inclusive length bounds that configure enforces on the domain connection password, and only
     * when domain password mode is on: a 7-character or 31-character password is rejected, an
     * 8-character or 30-character one passes.
     */
    public static final int MIN_PASSWORD_LENGTH = 8;
    public static final int MAX_PASSWORD_LENGTH = 30;
    /**
     * Email collection attribute and the property names of its rows. read scans these rows for the
     * value BUSN to fill BUSINESS_EMAIL, expandSimplifiedEmails builds a row from the address and
     * type names, and updateEmailPhone sets the preferred flag on the business row.
     */
    public final static String ATTR_EMAIL_ADDRESSES = "COLL_EMAIL_ADDRESSES";
    public final static String SUB_ATTR_EMAIL_ADDRESSES = "EmailAddress";
    public final static String SUB_ATTR_EMAIL_TYPE = "KEYPROP_E_ADDR_TYPE";
    public final static String SUB_ATTR_EMAIL_ADDRESS = "PROP_EMAIL_ADDR";
    public final static String SUB_ATTR_PRIMARY_EMAIL = "PROP_PREF_EMAIL_FLAG";
    /**
     * Phone collection attribute and the property names of its rows, used the same way as the
     * email names: read flattens the BUSN row into BUSINESS_PHONE, expandSimplifiedPhone builds a
     * row, and updateEmailPhone sets the preferred flag.
     */
    public final static String ATTR_PHONE = "COLL_PERSONAL_PHONE";
    public final static String SUB_ATTR_PHONE = "Phone";
    public final static String SUB_ATTR_PHONE_TYPE = "KEYPROP_PHONE_TYPE";
    public final static String SUB_ATTR_PERSONAL_PHONE = "PROP_PHONE";
    public final static String SUB_ATTR_PRIMARY_PHONE = "PROP_PREF_PHONE_FLAG";
    public final static String SUB_ATTR_PHONE_EXT = "PROP_EXTENSION";
    public final static String ATTR_PRIMARY = "primary";
    /**
     * BUSN is the type value that marks a business row in both collections; BUSINESS_EMAIL and
     * BUSINESS_PHONE are the flattened attributes that read exposes and the only attribute names
     * update accepts.
     */
    public final static String ATTR_BUSN = "BUSN";
    public final static String BUSINESS_EMAIL = "BUSINESS_EMAIL";
    public final static String BUSINESS_PHONE = "BUSINESS_PHONE";
    /**
     * Next insert index for email and phone collection items. Each inserted entry adds one, and
     * emptying the collection sets it back to 0.
     */
    public int _emailCount = 0;
    /**
     * Phone counterpart of _emailCount: updateListforEmailPhone sets it to 0 after emptying the
     * phone collection, and updateEmailPhone passes it as the insert index and then adds one, so
     * rows go to indexes 0, 1, 2 in list order.
     */
    public int _phoneCount = 0;



    // **************************************************************
    //
    //					Private Variables
    //
    // **************************************************************
    /** Class variable for the createSession function in psjoa.jar ** */
    private Class<?> _oAPI;
    /** Interface Class variable for the ISession in psjoa.jar ** */
    private Class<?> _oSession;
    /** Class variable for the ISession Object in psjoa.jar ** */
    private Object _sessObject;
    /** Class variable for the system classLoader which comes into play* */
    private ClassLoader _systemClassLoader;
    /** Variable to cache the location of the psjoa.jar ** */
    private String psjoa_location;
    /** HashMap containing people version as its key and Classloader as value ** */
    private static HashMap<String, eldevan.connector.peoplesoft.CustomClassLoader> versionMapper = new HashMap<String, eldevan.connector.peoplesoft.CustomClassLoader>();

    /**
     * Seeds the table throwException consults: a server message with set 91 and number 49 becomes
     * ObjectAlreadyExistsException and one with set 91 and number 50 becomes
     * ObjectNotFoundException, since errorHandler builds its keys in the same "(set,number)" form.
     * The empty reflection argument arrays and the key and property caches are created here
     * because configure, read and iterate use them without null checks.
     */
    public PeopleSoftHRMSConnector() {
        /** Table containing the error codes and equivalent exception names */
        mapErrCodesException.put("(91,49)", "ObjectAlreadyExistsException");
        mapErrCodesException.put("(91,50)", "ObjectNotFoundException");
        // stub is the reflection helper handed to every PeopleSoft wrapper that connectToServer
        // creates; setLog forwards the log to it so wrapper calls log to the same place as this
        // connector.
        stub = new JavaReflection();

        _emptyParams = new Class[] {};
        _emptyParamsValue = new Object[] {};

        // Saved so close and the iterator's next can put this loader back as the thread context
        // loader after connectToServer and hasNext switch to the custom one.
        _systemClassLoader = ((Object) this).getClass().getClassLoader();
        _ciGetKeys = new HashMap<String, List<String>>();
        _ciFindKeys = new HashMap<String, List<String>>();
        _methodsCacheMap = new HashMap<String, HashMap<String, PeopleSoft.PropertyInfo>>();

    }
    
    //////////////////////////////////////////////////////////////////////
    //
    // C O N F I G U R E
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void setLog(Log log) {
        // Both this connector and the reflection helper get the log, so messages from reflective
        // wrapper calls land beside the connector's own.
        super.setLog(log);
        stub.setLog(log);
    }    

    /**
     * Reads the flags and defaults, checks the domain password, then loads psft.pt8.joa.API either
     * from the classpath (no jar locations) or through a custom loader chosen by the tools version
     * found in psjoa.jar, and connects. Any exception, including a ConnectorException from the
     * checks, is wrapped and passed to errorHandler, which throws the pending server messages if
     * there are any and otherwise rethrows the wrapper, so a failure never lets configure return
     * normally.
     */
    public void configure(ConnectorConfig connectorConfig, Log log)
            throws ConnectorException {
        log.info("PeopleSoftHRMSConnector :: configure() : START");
        // Called first because every setting below is read through config rather than through the
        // connectorConfig argument.
        super.configure(connectorConfig, log);
        try {
            setLog(log);
            _partitionEnabled = config
                    .getBoolean(CONFIG_PARTITION_MODE);

            // Default employee record used for the dependent CI when PeopleCode gives no job records
            _benefitEligibleRcd = config
                    .getString(CONFIG_BENIFIT_ELIGIBLE_RCD);
            // A missing setting falls back to record "0"; read puts this value under the employee
            // record get key whenever PeopleCode supplies no job record list.
            if (null == _benefitEligibleRcd) {
                _benefitEligibleRcd = "0";
            }

            _usePeopleCode = config
                    .getBoolean(CONFIG_USE_PEOPLECODE);

            _usePeopleCodeForPartition = config
                    .getBoolean(CONFIG_USE_PEOPLECODE_FOR_PARTITION);

            _employeeRecordKey = config
                    .getString(CONFIG_JOBDATA_RECORD_KEY);
            // With the default in place, read never has to search the dependent CI's get keys for
            // a record key name, since that search only runs when this field is null.
            if (null == _employeeRecordKey) {
                _employeeRecordKey = "KEYPROP_EMPL_RCD";
            }

            // With a null connectorConfig the flags above are still read, but no password check,
            // class loading or connection takes place, and serverConnected stays false.
            if (null != connectorConfig) {
                // Find the domain connection password
                String psftDomainConnPswd = config
                        .getString(CONFIG_DOMAIN_PASSWORD);
                boolean psftDomainPassEnable = config
                        .getBoolean(CONFIG_DOMAIN_PWD_MODE);
                // if User decides to add Domain 'Connection Password', Password length must be within this Range  i.e., 8-30.
                if (psftDomainPassEnable) {
                    if (isNothing(psftDomainConnPswd)) {
                        throw new ConnectorException(
                                "Domain Connection Password has not been entered.");
                    }
                    int domainPassLength = psftDomainConnPswd.length();
                    if (domainPassLength < MIN_PASSWORD_LENGTH
                            || domainPassLength > MAX_PASSWORD_LENGTH) {
                        throw new ConnectorException(
                                "Domain Connection Password should between "
                                        + MIN_PASSWORD_LENGTH + " and " + MAX_PASSWORD_LENGTH + " characters.");
                    }
                }

                // The jar list decides where the API class comes from: blank or missing means
                // Class.forName resolves psft.pt8.joa.API through this class's own loader, and no
                // custom loader or context loader switch is used.
                String url = config.getString(CONFIG_JAR_LOCATION);
                if (null == url || url.trim().length() == 0) {
                    //check the PS jar files in the current classpath.
                    if (log.isInfoEnabled()) {
                        log.info("classloader name is "
                                + _systemClassLoader.toString());
                    }
                    _oAPI = Class.forName("psft.pt8.joa.API");
                    connectToServer();
                } else {
                    // validatejarlocations returns the checked jar files and, as a side effect,
                    // sets psjoa_location when one of them is named psjoa.jar; without that jar
                    // the version cannot be read, so setup stops here.
                    File psoft_jar_url[] = validatejarlocations(url);
                    if (null == psjoa_location) {
                        throw new ConnectorException(
                                "Location of psjoa.jar not found");
                    }
                    // identify the context classLoader by finding the PsJOA Version
                    findPeopleToolVersion(psjoa_location);

                    // Here we are locating the previously stored Classloader
                    _customClassloader = versionMapper
                            .get(_peopleSoftVersion);

                    if (log.isInfoEnabled()) {
                        log.info("dumping PeopleSoft versionmapper  "
                                + versionMapper);
                    }

                    // The static versionMapper survives across connector instances, so a later
                    // instance with the same tools version reuses the earlier loader, even when
                    // its own jar list differs; connectToServer stores a newly created loader
                    // there once the session is set up.
                    if (null != _customClassloader) {
                        if (log.isInfoEnabled()) {
                            log.info("reading the existing classloader "
                                    + _customClassloader);
                        }
                    } else {
                        _customClassloader = new eldevan.connector.peoplesoft.CustomClassLoader(
                                psoft_jar_url);
                        if (log.isInfoEnabled()) {
                            log.info("creating new instance of  CustomClassLoader .....");
                        }
                        _customClassloader.setLog(log);
                    }

                    // Loading the API class through the custom loader means the session object and
                    // everything reached from it are classes defined by that loader, which is why
                    // all later calls go through reflection.
                    _oAPI = (Class<?>) _customClassloader
                            .loadClass("psft.pt8.joa.API");

                    connectToServer();
                }
            }
        } catch (Exception e) {
            // The wrapper keeps the original exception as its cause; errorHandler then decides
            // whether pending server messages or this wrapper leaves the method.
            ConnectorException cExp = new ConnectorException((Throwable) e);
            errorHandler(cExp);
        }
        log.info("PeopleSoftHRMSConnector :: configure() : END");
    }

    /**
     * Counts null, blank after trimming, the exact text "null" and a single space as no value;
     * e.g. "  " and "null" count as nothing, while "Null" does not because the compare is
     * case-sensitive.
     */
    private boolean isNothing(String str) {
        return isNullOrEmpty(str) || "null".equals(str) || " ".equals(str);
    }

    /**
     * Whitespace-only strings count as empty because the length is taken after trim.
     */
    private boolean isNullOrEmpty(String str) {
        if (str == null) {
            return true;
        }
        return str.trim().length() == 0;
    }

    // ******************************************************
    //
    //
    //                Connect To Server
    //
    // ******************************************************
    private void connectToServer() throws ConnectorException {
        // Creates a session with the static API.createSession, connects it with connectS (which
        // adds the domain password) or connect, then fetches the parent CI and, if one is
        // configured, the dependent CI by name into _CIMap and makes the parent current. configure
        // must have set _oAPI first, and _oSession is taken from the session object so that
        // errorHandler and close can look up their methods on it later.
        log.info("PeopleSoftHRMSConnector :: connectToServer() : START");
        String psftHostName = config.getString(CONFIG_HOSTNAME);
        String psftHostPort = config.getString(CONFIG_PORT);
        // The server address is host and port joined by a colon, e.g. host "apps" and port "9000"
        // give "apps:9000"; a missing value is concatenated as the text "null".
        String psftAppServerPath = psftHostName + ":" + psftHostPort;
        String psftUserName = config.getString(CONFIG_USERNAME);
        String psftUserPassword = config.getString(CONFIG_PASSWORD);
        String psftDomainConnPswd = config
                .getString(CONFIG_DOMAIN_PASSWORD);
        boolean psftDomainPassEnable = config
                .getBoolean(CONFIG_DOMAIN_PWD_MODE);

        // connect() method Attributes
        Long l = Long.valueOf(1);
        byte[] arr = null;
        Method method = null;
        // Five parameter types for connect: a primitive long, three strings and byte[]; (new
        // byte[0]).getClass() is simply the byte[] class object.
        Class<?> sessionParams[] = {
                Long.TYPE, java.lang.String.class, java.lang.String.class,
                java.lang.String.class, (new byte[0]).getClass()
        };
        Object sessionValues[] = {
                l.longValue(), psftAppServerPath, psftUserName, psftUserPassword, arr
        };

        // connectS() method Attributes, including the domain connection password
        Class<?> sessionParamsWithDomainPwd[] = {
                Long.TYPE, java.lang.String.class, java.lang.String.class,
                java.lang.String.class, (new byte[0]).getClass(),
                java.lang.String.class
        };

        // Same values as for connect plus the domain password as a sixth string, matching the
        // six-parameter connectS signature.
        Object sessionValuesWithDomainPwd[] = {
                l.longValue(), psftAppServerPath, psftUserName, psftUserPassword,
                arr, psftDomainConnPswd
        };
        try {
            //getting session object
            method = _oAPI.getMethod("createSession",
                    _emptyParams);
            // createSession is static, so invoke gets null as its target; the returned object is
            // the session every later reflective call runs on.
            _sessObject = method.invoke(null, _emptyParamsValue);
            if (log.isInfoEnabled()) {
                log.info("info PeopleSoftConnector :: configure() : START");
            }
            // Method lookups go through the first interface the session class implements rather
            // than its concrete class; invoke then runs those interface methods on the session
            // object.
            _oSession = _sessObject.getClass().getInterfaces()[0];

            // To realize the password mode of connection 

            if (psftDomainPassEnable && null != psftDomainConnPswd && psftDomainConnPswd.trim().length() > 0) {
                // connectS is chosen only when domain mode is on and the password is non-blank;
                // configure has already rejected a blank password in that mode, so the connect
                // branch serves the mode-off case.
                log.info("User has entered Domain Connection Password");
                // connectS() with the Domain Connection Password
                method = _oSession.getMethod("connectS", sessionParamsWithDomainPwd);
                serverConnected = (Boolean) method.invoke(_sessObject, sessionValuesWithDomainPwd);

            } else {
                // connect() without Domain Connection Password
                method = _oSession.getMethod("connect", sessionParams);
                serverConnected = (Boolean) method.invoke(_sessObject, sessionValues);
            }

            // A false result is handed to errorHandler, which throws when the server left error or
            // warning messages; when none are pending it returns and setup carries on.
            if (!serverConnected) {
                if (log.isFatalEnabled()) {
                    log.fatal("Connection to the server could not be established...");
                }
                errorHandler();
            }
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: configure() : Connection to the server is successful...");
            }

            // switching the context classloader to the custom one.
            if (null != _customClassloader) {
                // From here the thread's context loader is the custom one, so lookups made through
                // the context loader resolve from the configured jars; close and the iterator's
                // next switch back to the saved system loader.
                Thread.currentThread().setContextClassLoader(_customClassloader);
            }

            if (_customClassloader != null) {
                // Keyed by the version that findPeopleToolVersion read, so configure in a later
                // instance with the same version finds this loader and skips creating one.
                versionMapper.put(_peopleSoftVersion, _customClassloader);
            }

            // _parentCiName keeps the parent name because read points _ciName at the dependent CI
            // during its second phase and afterwards restores it from this field.
            _ciName = config.getString(CONFIG_COMPONENT_INTERFACE);
            _parentCiName = _ciName;
            _dependentCiName = config.getString(CONFIG_DEPENDENT_COMPONENT_INTERFACE);
            // gettinig the component interface object.
            method = _oSession.getMethod("getCompIntfc", new Class[] {
                String.class
            });

            // The parent name is added first, so the loop fetches the parent before the dependent
            // CI and a failure on the parent stops before the dependent is tried.
            ArrayList<String> ciParamsVal = new ArrayList<String>();
            ciParamsVal.add(_ciName);
            // If the user defines a dependent CI, get it too.
            if (null != _dependentCiName) {
                ciParamsVal.add(_dependentCiName);
            }
            //Now build a list with the CI's that we get

            Object objCI = null;
            int ciParamsSize = ciParamsVal.size();
            // Each fetched handle gets its own PeopleSoft wrapper stored under its CI name; a null
            // handle is logged and handed to errorHandler, which throws when the server left
            // messages explaining the failure.
            for (int i = 0; i < ciParamsSize; i++) {
                objCI = method.invoke(_sessObject,
                        ciParamsVal.get(i));

                if (null != objCI) {
                    PeopleSoft psft = new PeopleSoft(stub);
                    _CIMap.put(ciParamsVal.get(i),
                            psft.getComponentInterface(objCI));
                    if (log.isInfoEnabled()) {
                        log.info("PeopleSoftConnector :: configure() : Component Interface creation is successful: "
                                + ciParamsVal.get(i));
                    }
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("Unable to get the handle to CI "
                                + ciParamsVal.get(i));
                    }
                    errorHandler();
                }
            }
            // Setting the current CI to the primary one found
            ci = _CIMap.get(_ciName);

        } catch (Exception e) {
            // Reflective failures, including InvocationTargetException from server calls, arrive
            // here and are wrapped for errorHandler, which always throws when given an exception.
            if (log.isInfoEnabled()) {
                log.info("Exception " + e.getMessage());
            }
            // Pending PeopleSoft messages are thrown first, else this exception.
            errorHandler(new ConnectorException((Throwable) e));
        }
        log.info("PeopleSoftHRMSConnector :: connectToServer() : END");
    }

    // intialize ci is used to assert the status of the CI before we use it:
    // it finds a user and gets it through the CI.
    public boolean initCI(PeopleSoft.ComponentInterface ci) {
        // Tests whether a CI can be used: runs find with whatever keys are currently set, takes
        // the identity value of the first found row, sets it on the CI and returns the result of
        // get. A null find result, or any exception (including a null ci), gives false and is
        // logged only at debug level. The PeopleCode helpers are called only after this returns
        // true.
        String nativeIdentity = schema.getIdentityAttribute();
        try {
            PeopleSoft.DataCollection dataColl = ci.find();
            if (null == dataColl) {
                return false;
            } else {
                PeopleSoft.Item userData = dataColl
                        .getItem(0L);
                // The identity of the first found row becomes the get key, so the following get
                // loads exactly that row.
                ci.setPropertyByName(nativeIdentity, userData.getPropertyByName(nativeIdentity));
                return ci.get();
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Not able to fire get() and find() for CI " + ci);
            }
        }
        return false;
    }

    // Check if we can use PeopleCode to have enhanced search capabilities
    public void checkForPeopleCode() throws ConnectorException {
        // Probes the PeopleCode helpers: getPeopleCodeFlag decides _usePeopleCode, then the parent
        // CI is initialised again and a non-null getEmployeeIDs reply turns on
        // _usePeopleCodeForPartition. This method only ever turns the partition flag on; a
        // configured true is not cleared when the probe gets null. Any exception sets
        // _usePeopleCode to false, cancels the CI and leaves as a ConnectorException.
        PeopleSoft.ComponentInterface ci = _CIMap
                .get(_parentCiName);

        try {
            if (initCI(ci)) {
                _usePeopleCode = getPeopleCodeFlag(ci);
                if (initCI(ci)) {
                    // The range "A" to "B" serves only as a probe: the reply must be non-null, and
                    // the returned IDs are discarded.
                    if (null != ci.getEmployeeIDs("A", "B")) {
                        _usePeopleCodeForPartition = true;
                        if (null != ci) {
                            ci.cancel();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Peoplecode not deployed properly ", e);
            }
            _usePeopleCode = false;
            if (null != ci) {
                ci.cancel();
                ci = null;
            }
            throw new ConnectorException(
                    "Peoplecode might not be deployed properly : " + e);
        }
        if (null != ci) {
            ci.cancel();
        }
    }

    /**
     * Probes the user listing with getUserNames("%", 3); if it answers, the dependent CI is
     * initialised and getJobRecords("%") must also answer before _usePeopleCode becomes true. ci
     * here is the parameter, so switching it to the dependent CI leaves the field ci untouched. If
     * the first probe returns null the field keeps its configured value, which is what gets
     * returned; exceptions are logged and give false.
     */
    private boolean getPeopleCodeFlag(PeopleSoft.ComponentInterface ci) {
        try {
            if (null != ci.getUserNames("%", 3L)) {
                if (null != ci) {
                    ci.cancel();
                }
                ci = _CIMap
                        .get(_dependentCiName);

                // With no dependent CI the lookup gives null, and initCI returns false through its
                // own catch, so no job record probe happens.
                if (initCI(ci)) {
                    if (null != ci.getJobRecords("%")) {
                        _usePeopleCode = true;
                    }
                }
            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Peoplecode not deployed properly ", e);
            }
            _usePeopleCode = false;
            if (null != ci) {
                ci.cancel();
                ci = null;
            }
        }

        return _usePeopleCode;
    }

    /**
     * Checks the configured jar list and returns one File per entry, in order. Every entry must
     * exist and end in ".jar" (case-sensitive), otherwise a ConnectorException names the file. The
     * entry whose file name is psjoa.jar, compared ignoring case, is remembered in psjoa_location;
     * if several match, the last one wins. A trailing semicolon is dropped by split, while an
     * empty entry between two semicolons is a File for the empty path and fails the existence
     * check.
     */
    private File[] validatejarlocations(String jar_location)
            throws ConnectorException {
        log.info("PeopleSoftHRMSConnector :: validatejarlocations() : START");

        File[] arr = null;

        if (null != jar_location && jar_location.length() > 0) {

            String delimiter = ";";
            // The regex "\\\\" matches one backslash, so a Windows path such as C:\ps\psjoa.jar
            // becomes C:/ps/psjoa.jar before splitting.
            String newString = jar_location.replaceAll("\\\\", "/");
            String[] data = newString.split(delimiter);

            String name = "psjoa.jar";
            String fileName = null;
            File jarfile = null;

            if (data != null) {
                arr = new File[data.length];

                for (int i = 0; i < data.length; i++) {
                    jarfile = new File(data[i]);
                    if (!jarfile.exists()) {
                        throw new ConnectorException("File does not exist "
                                + jarfile);
                    }
                    if (!data[i].endsWith(".jar")) {
                        throw new ConnectorException(
                                "File is not valid jar file " + jarfile);
                    }
                    arr[i] = jarfile;
                    fileName = jarfile.getName();
                    if (fileName.equalsIgnoreCase(name)) {
                        psjoa_location = data[i];
                        if (log.isInfoEnabled()) {
                            log.info("found  the location for psjoa.jar==>"
                                    + psjoa_location);
                        }
                    }
                }
            }
        }
        log.info("PeopleSoftHRMSConnector :: validatejarlocations() : END");
        return arr;
    }

    /**
     * Loads a class from the given psjoa.jar through a throwaway loader and reads its static
     * TOOLS_REL field by reflection into _peopleSoftVersion. The version serves only as the key
     * into versionMapper, letting configure reuse one loader per version. Any failure, such as a
     * missing class, becomes a ConnectorException; if the class has no such field the version
     * keeps its previous value, and a null url does nothing.
     */
    public void findPeopleToolVersion(String url) throws ConnectorException {
        log.info("PeopleSoftHRMSConnector :: findPeopleToolVersion() : START");
        try {

            if (null != url) {
                log.info("in findPeopleToolVersion " + url);
                File arr[] = new File[1];
                arr[0] = new File(url);

                eldevan.connector.peoplesoft.CustomClassLoader dummyloader;
                dummyloader = new eldevan.connector.peoplesoft.CustomClassLoader(arr);
                dummyloader.setLog(log);
                Class<?> versionClass = (Class<?>) dummyloader
                        .loadClass("psft.pt8.net.ND");
                if (log.isInfoEnabled()) {
                    log.info(" versionClass " + versionClass);
                }
                Field[] fields = versionClass.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    fields[i].setAccessible(true); // suppress Java language access
                    if (fields[i].getName().equals("TOOLS_REL")) {
                        // look for TOOLS_REL variable
                        log.info("Value is  " + fields[i].get(null)); // static field, no instance needed
                        // The field value is cast to String; a value of another type throws
                        // ClassCastException, which the catch wraps.
                        _peopleSoftVersion = (String) fields[i].get(null);
                    }
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        log.info("PeopleSoftHRMSConnector :: findPeopleToolVersion() : END");
    }

    // @see eldevan.AbstractConnector.testConnection()
    @Override
    public void testConnection() throws ConnectorException {
        // Only checks the flag that connectToServer set from the connect result; the server is not
        // contacted again, and after close the flag is false.
        log.info("PeopleSoftHRMSConnector :: testConnection() : START");
        if (!serverConnected) {
            throw new ConnectorException("Connection to server not established.");
        }
        log.info("PeopleSoftHRMSConnector :: testConnection() : END");
    }


    // ******************************************************
    //
    //
    //               Disconnect from Server
    //
    // ******************************************************
    /** Disconnect from the Server **/
    @Override
    public void close() {
        // Disconnects through the session interface, then drops the session and the current CI and
        // clears serverConnected; a false disconnect result goes to errorHandler. Any exception,
        // including one thrown by errorHandler, leaves wrapped in a new ConnectorException, and in
        // that case the switch back to the system context loader below does not run. With no
        // session, only the loader is restored.
        log.info("PeopleSoftConnector :: close() : START");
        try {
            if (null != _sessObject) {
                Method method = _oSession.getMethod("disconnect",
                        _emptyParams);
                Boolean closed = (Boolean) method.invoke(_sessObject, _emptyParamsValue);
                if (!closed) {
                    errorHandler();
                }
                _sessObject = null;
                ci = null;
                serverConnected = false;
            } else {
                if (log.isInfoEnabled()) {
                    log.info("Session object null");
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        if (null != _customClassloader) {
            Thread.currentThread().setContextClassLoader(_systemClassLoader);
        }
        log.info("PeopleSoftConnector :: close() : END");
    }

    /**
     * Cancels the CI between interactions to avoid any CI state issues.
     */
    private void resetCI() {
        // Swallowing cancel failures lets the finally blocks that call this finish without
        // replacing an exception already in flight; a null ci is skipped.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftHRMSConnector :: resetCI() : START");
        }
        if (null != ci) {
            try {
                ci.cancel();
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Caught exception trying to cancel component interface.");
                }
            }
        }
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftHRMSConnector :: resetCI() : END");
        }
    }

    /*
     * * (non-Javadoc)
     * @see eldevan.AbstractConnector#getSupportedFeatures()
     */
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Returns the same three features, GET, ITERATE and DISCOVER_SCHEMA, for every object
        // type, as a new list on each call.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftHRMSConnector :: getSupportedFeatures() : START");
        }
        List<Connector.Feature> features = new ArrayList<Connector.Feature>();
        features.add(Connector.Feature.GET);
        features.add(Connector.Feature.ITERATE);
        features.add(Connector.Feature.DISCOVER_SCHEMA);

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftHRMSConnector :: getSupportedFeatures() : END");
        }
        return features;
    }


    // ******************************************************
    //
    //
    //               Schema Discovery
    //
    // ******************************************************
    /** Discover Schema **/
    public Schema discoverSchema() throws ConnectorException {
        // Builds the schema from the parent CI's property infos and adds its find keys as STRING,
        // then does the same for the dependent CI, skipping find keys the parent already added and
        // property names already in the schema. The finally block cancels the CI, points ci back
        // at the parent and restores _firstIteration, so a later read or iterate still initialises
        // itself. Without a connection it throws at once.
        log.info("PeopleSoftHRMSConnector :: discoverSchema() : START");
        if (!serverConnected) {
            throw new ConnectorException(
                    "Connection to the server could not be established...");
        }

        Schema schema = new Schema();
        // Saved so the finally block can put the flag back; the body clears it before the
        // dependent pass.
        boolean firstIteration = _firstIteration;
        try {
            PeopleSoft.PropertyInfoCollection propInfoCollection = ci
                    .getPropertyInfoCollection();
            schema = getPSSchema(propInfoCollection, schema);
            List<String> findKeys = getFindKeys();
            // findKeysTemp keeps the parent's key list after findKeys is cleared, for the
            // duplicate check in the dependent pass.
            List<String> findKeysTemp = findKeys;
            Iterator<String> iter = null;
            // must define all attributes as strings because we won't know what kinds of
            // attributes we will be searching against.
            if (null != findKeys) {
                iter = findKeys.iterator();
                if (null != iter) {
                    while (iter.hasNext()) {
                        schema.addAttribute(iter.next(), Schema.Type.STRING);
                    }
                }
            }
            findKeys = null;
            // we need to flip the flag to false so that for the 
            // dependent CI we are able to restore the values.
            // setting the flip to false so that the dependent keys
            // are read too.
            _firstIteration = false;

            if (null != _dependentCiName) {
                ci = _CIMap
                        .get(_dependentCiName);
                propInfoCollection = ci
                        .getPropertyInfoCollection();
                schema = getPSSchema(propInfoCollection, schema);
                findKeys = getFindKeys();
                Object dependentKeys = null;
                if (null != findKeys) {

                    iter = findKeys.iterator();
                    if (null != iter) {
                        while (iter.hasNext()) {
                            dependentKeys = iter.next();
                            // A key the parent already added is skipped, so a key shared by both
                            // CIs appears once in the schema with the parent's entry.
                            if (null != findKeysTemp && findKeysTemp.contains(dependentKeys)) {
                                continue;
                            } else {
                                schema.addAttribute((String) dependentKeys,
                                        Schema.Type.STRING);
                            }
                        }
                    }
                }
                findKeys = null;
            }

        } catch (ConnectorException e) {
            errorHandler(e);
        } finally {
            resetCI();
            // The parent CI becomes current again, as after a read, and the flag is restored so
            // that a first read still initializes the schema.
            ci = _CIMap.get(_parentCiName);
            _firstIteration = firstIteration;
        }
        log.info("PeopleSoftHRMSConnector :: discoverSchema() : END");
        return schema;
    }

    /*
     * * getPSSchema adds the CI's properties to the schema, skipping
     * attributes that are already present. *
     */
    private Schema getPSSchema(PeopleSoft.PropertyInfoCollection propInfoCollection,
            Schema schema) throws ConnectorException {
        // Collects the names already in the schema, then for each property info maps its type code
        // to a schema type and adds the attribute unless that name was already present. A CI with
        // zero properties is an error. A ConnectorException goes to errorHandler, which always
        // rethrows.
        log.info("PeopleSoftHRMSConnector :: getPSSchema() : START");
        try {
            List<String> schemaAttr = null;
            List<Schema.Attribute> scheamAttributeList = null;
            int scheaAttrSize = 0;

            // we construct a sample list of attributes to allow the
            // differences in schemas to be propagated to the array
            if (null != schema) {
                schemaAttr = new ArrayList<String>();
                scheamAttributeList = schema.getAttributes();
                if (null != schema.getAttributes()) {

                    scheaAttrSize = scheamAttributeList.size();
                    for (int i = 0; i < scheaAttrSize; i++) {
                        schemaAttr.add(scheamAttributeList.get(i).getName());
                    }
                }
            }
            long attCount = propInfoCollection.getCount();

            if (0L == attCount) {
                throw new ConnectorException(
                        "No attributes found for the Component Interface Specified");
            }

            String attName = null;
            PeopleSoft.PropertyInfo propInfo = null;
            for (long l = 0L; l < attCount; l++) {
                propInfo = propInfoCollection.item(l);
                attName = propInfo.getName();

                long dataType = propInfo.getType();


                Schema.Type type = null;
                // The long type code is narrowed to int for the switch; e.g. code 2 gives LONG,
                // and a code outside 0 to 6 such as 9 gives STRING.
                switch ((int) dataType) {
                case PSPROPERTY_DB_TYPE_CHARACTER:
                    type = Schema.Type.STRING;
                    break;
                case PSPROPERTY_DB_TYPE_LONG_CHARACTER:
                    type = Schema.Type.STRING;
                    break;
                case PSPROPERTY_DB_TYPE_NUMBER:
                    type = Schema.Type.LONG;
                    break;
                case PSPROPERTY_DB_TYPE_SIGNED_NUMBER:
                    type = Schema.Type.LONG;
                    break;
                case PSPROPERTY_DB_TYPE_DATE:
                    type = Schema.Type.DATE;
                    break;
                case PSPROPERTY_DB_TYPE_TIME:
                    type = Schema.Type.TIME;
                    break;
                case PSPROPERTY_DB_TYPE_DATETIME:
                    type = Schema.Type.DATETIME;
                    break;
                default:
                    type = Schema.Type.STRING;
                    break;
                }
                // Only names present before this call are checked, so for a property both CIs
                // share, the type from the parent pass stays in the schema.
                if (!schemaAttr.contains(attName)) {
                    schema.addAttribute(attName, type);
                }
            } //for

        } catch (ConnectorException e) {
            errorHandler(e);
        }

        log.info("PeopleSoftHRMSConnector :: getPSSchema() : END");
        return schema;
    }

    // ******************************************************
    //
    //
    //               Error Handler
    //
    // ******************************************************
    /**Populating the Exception with the Error Message(s) retrieved from the
     * Error or Warning Message from JOA API**/
    private void throwException(Map<String, String> errorsMap)
            throws ConnectorException {
        // Joins every message into lines of the form "ERROR (set,number) : text" and throws them
        // as one ConnectorException. Before that, the first message in map iteration order whose
        // code is in mapErrCodesException throws its specific exception instead, built from the
        // values in mapAttVal. A null map returns without throwing.
        log.info("PeopleSoftHRMSConnector :: throwException() : START");
        if (errorsMap != null) {
            String completeErrorMessage = "";
            Set<?> set = errorsMap.entrySet();
            Iterator<?> iterator = set.iterator();

            while (iterator.hasNext()) {
                Map.Entry mEntry = (Map.Entry) iterator.next();
                String errorCode = (String) mEntry.getKey();
                String errorMsg = (String) mEntry.getValue();
                completeErrorMessage += "ERROR " + errorCode + " : " + errorMsg + " \n";
                String exception = (mapErrCodesException).get(errorCode);
                if (exception != null && 0 != exception.length()) {
                    if (exception
                            .equalsIgnoreCase("ObjectNotFoundException")) {
                        log.error("ObjectNotFoundException : " + errorMsg);
                        // mapAttVal holds what read or updateMap last put there, so the exception
                        // is built from the identity of the object being handled.
                        throw new ObjectNotFoundException(
                                getNativeIdentifier(mapAttVal));
                    } else if (exception
                            .equalsIgnoreCase("UnsupportedOperationException")) {
                        log.error("UnsupportedOperationException : "
                                + errorMsg);
                        throw new UnsupportedOperationException(errorMsg);
                    } else if (exception
                            .equalsIgnoreCase("ObjectAlreadyExistsException")) {
                        log.error("ObjectAlreadyExistsException : "
                                + errorMsg);
                        throw new ObjectAlreadyExistsException(
                                getNativeIdentifier(mapAttVal));
                    }
                }
            }
            log.error("completeErrorMessage " + completeErrorMessage);
            throw new ConnectorException(completeErrorMessage);
        }
        log.debug("error Map is null");
        log.info("PeopleSoftHRMSConnector :: throwException() : END");
    }

    /** Method to handle error **/
    private void errorHandler() throws ConnectorException {
        // Checks only for pending server messages and returns normally when there are none.
        errorHandler(null);

    }

    /** Retreiving  the Error or Warning Message from JOA API if getErrorPending or getWarningPending are 'true**/
    private void errorHandler(ConnectorException e) throws ConnectorException {
        // Asks the session whether an error or warning is pending; if so, reads every message into
        // a map keyed "(set,number)" and deletes them from the session, and throwException turns
        // the map into an exception. When _isUpdate is set the messages are deleted without being
        // reported, which modAttributesValue uses to clear old messages before a save. If nothing
        // was thrown, the given exception is rethrown, and with null the method returns. Without a
        // session only the rethrow step runs.
        log.info("PeopleSoftHRMSConnector :: errorHandler() : START");
        if (null != e) {
            log.error("Handling exception", e);
        }
        Map<String, String> errorMap = new HashMap<String, String>();
        if (null != _oSession) {
            try {
                Boolean returnValue1 = null;
                Boolean returnValue2 = null;
                Method method = _oSession.getMethod("getErrorPending",
                        _emptyParams);
                returnValue1 = (Boolean) method.invoke(_sessObject, _emptyParamsValue);
                method = _oSession.getMethod("getWarningPending",
                        _emptyParams);
                returnValue2 = (Boolean) method.invoke(_sessObject, _emptyParamsValue);

                //Retrieving error messages only if error is pending
                if (returnValue1 || returnValue2) {
                    method = _oSession.getMethod("getPSMessages", _emptyParams);
                    Object messageCollection = method.invoke(_sessObject,
                            _emptyParamsValue);

                    // As with the session, methods of the message collection and of each message
                    // are looked up on the first interface their classes implement.
                    Class mesgColClass = messageCollection.getClass().getInterfaces()[0];

                    // In update mode the pending messages are dropped unreported, and the flag is
                    // cleared here as well as by the caller.
                    if (_isUpdate) {
                        method = (mesgColClass).getMethod("deleteAll",
                                _emptyParams);
                        method.invoke(messageCollection, _emptyParamsValue);
                        _isUpdate = false;
                    } else {
                        method = (mesgColClass).getMethod("getCount",
                                _emptyParams);

                        Long count = (Long) method.invoke(messageCollection, _emptyParamsValue);
                        int l = count.intValue();
                        String error;
                        Long setNumber;
                        Long mesgNumber;
                        Object obj_psmessage;

                        Class[] itemmessages = new Class[] {
                            Long.TYPE
                        };
                        Method itemMethod = mesgColClass.getMethod("item",
                                itemmessages);
                        // Indexes run 0 to count-1; the boxed int index fits the long parameter
                        // because Method.invoke unboxes it and widens int to long.
                        for (int i = 0; i < l; i++) {
                            Object[] itemmessagesValue = new Object[] {
                                i
                            };
                            obj_psmessage = itemMethod.invoke(messageCollection, itemmessagesValue);

                            Class psmessageClass = obj_psmessage.getClass().getInterfaces()[0];

                            if (null != psmessageClass) {
                                method = psmessageClass.getMethod("getText",
                                        _emptyParams);
                                error = (String) method.invoke(obj_psmessage, _emptyParamsValue);
                                method = psmessageClass.getMethod("getMessageSetNumber",
                                        _emptyParams);
                                setNumber = (Long) method.invoke(obj_psmessage, _emptyParamsValue);
                                method = psmessageClass.getMethod("getMessageNumber",
                                        _emptyParams);
                                mesgNumber = (Long) method.invoke(obj_psmessage, _emptyParamsValue);
                                // Two messages with the same set and number keep only the later
                                // text in the map.
                                errorMap.put("(" + setNumber + ","
                                        + mesgNumber + ")", error);
                                log.info("setNumber " + setNumber
                                        + " mesgNumber " + mesgNumber
                                        + " error " + error);
                            }
                        } //for
                        // Deleting after reading keeps these messages from being reported a second
                        // time by the next errorHandler call.
                        method = (mesgColClass).getMethod("deleteAll", _emptyParams);
                        method.invoke(messageCollection, _emptyParamsValue);

                    }//if
                }//if return values      

                if (!errorMap.isEmpty()) {
                    throwException(errorMap);
                }
            } catch (Exception e1) {
                // A ConnectorException from throwException (not found, already exists, or the
                // messages' text) leaves as it is. Anything else leaves wrapped in a plain one.
                log.info("in the catch block of ErrorHandler Exception .....", e1);
                if (e1 instanceof ConnectorException) {
                    throw (ConnectorException) e1;
                }
                throw new ConnectorException(e1);
            }
        }
        // Reached when no messages were pending, or none were collected; the caller's exception
        // then leaves unchanged.
        if (null != e) {
            throw e;
        }
        log.info("PeopleSoftHRMSConnector :: errorHandler() : END");
    } //ErrorHandler ends


    // ******************************************************
    //
    //
    //                 Iterate Method
    //
    // ******************************************************

    /** Method Which loops through the Employees and Returns List of Objects **/
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter)
            throws ConnectorException {
        // Collects native identifiers into a set by one of four routes: a PeopleCode ID range from
        // the partition statement, a three-character letter range scanned with one STARTS_WITH
        // filter per letter, the PeopleCode user listing, or find with the caller's filter. The
        // IDs are then sorted and read one at a time by PeopleSoftIterator, with FilteredIterator
        // applying the caller's filter to the read maps. A network error flagged by parseException
        // leaves as a plain ConnectorException carrying the _networkError text.
        log.info("PeopleSoftHRMSConnector :: iterate() : START");
        Partition partition = null;
        Set<String> nativeIds = new HashSet<String>();
        try {
            // Must run before any search: on the first call it fills _attributes from the schema,
            // which decides which properties the later reads fetch, and probes the PeopleCode
            // helpers when configured.
            initializeSchema();

            // The partition branch needs both the flag and a partition stored by
            // iterate(Partition); a plain iterate call takes the else branch because the finally
            // block below always sets _partitionMap back to null.
            if (_partitionEnabled && null != _partitionMap) {
                log.info("Partiton is enabled for this paticular appliaction..");

                partition = (Partition) _partitionMap.get(OP_PARTITION);
                log.info("PeopleSoftHRMSConnector :: Partition is = "
                        + partition);
                if (null != partition) {
                    String partitionStmt = (String) partition
                            .getAttribute(CONFIG_PARTITION_STATEMENT);
                    log.info("PeopleSoftHRMSConnector ::partition statemtent is "
                            + partitionStmt);
                    if (null == partitionStmt) {
                        throw new ConnectorException(
                                "A partition configured during iteration, but the partition did not contain a statement to execute.");
                    }
                    if (_usePeopleCodeForPartition) {
                        // Accepts any statement longer than three characters containing a hyphen,
                        // and the first two split parts are the bounds, e.g. "AA-MZ" gives "AA"
                        // and "MZ"; a three-character statement such as "A-D" fails this test and
                        // throws.
                        if (partitionStmt.length() > 3 && partitionStmt.contains("-")) {
                            String[] stmtArr = partitionStmt.split("-");
                            String firstVal = String.valueOf(stmtArr[0]);
                            String lastVal = String.valueOf(stmtArr[1]);
                            getUserIdsForPartitionUsingPeoplecode(nativeIds, firstVal, lastVal);
                        } else {
                            throw new ConnectorException("Patition is not in a valid format " + partitionStmt);
                        }
                    } else if (validatePartition(partitionStmt)) {
                        // Without PeopleCode the statement must be exactly "X-Y"; e.g. "A-D" scans
                        // A, B, C and D, and each letter's STARTS_WITH search may narrow itself
                        // further in getNativeIdentifiers.
                        char firstVal = partitionStmt.charAt(0);
                        char lastVal = partitionStmt.charAt((partitionStmt
                                .length() - 1));

                        // The range is taken by character code, so "Z-a" also covers the six
                        // punctuation codes between Z and a.
                        char[] arr = formCharArray(firstVal, lastVal);
                        for (char c : arr) {
                            Filter newFilter = new Filter();
                            log.info("Character under scan " + c);
                            newFilter.add(getIdentityAttribute(),
                                    Filter.Operator.STARTS_WITH,
                                    Character.toString(c));
                            getNativeIdentifiers(newFilter, nativeIds);
                        }
                        log.info("Data till now " + nativeIds);
                    }
                }
            } else {
                // When no partition has been enabled.
                if (!_usePeopleCode) {
                    getNativeIdentifiers(filter, nativeIds);
                } else {
                    // When Peoplecode has been enabled
                    getIDUsingPeoplecode(nativeIds);
                }
            }
        } catch (ConnectorException e) {

            // parseException in getNativeIdentifiers has already set the flag when the failing
            // find showed a session, network or timeout failure.
            if (_isNetworkError) {
                throw new ConnectorException(_networkError);
            } else {
                errorHandler(e);
            }
        } finally {
            resetCI();
            // The partition serves this iteration only; a later iterate reads its own filter.
            _partitionMap = null;
        }
        log.info("PeopleSoftConnector :: iterate() : END");
        // The set has already merged duplicates from overlapping searches; the TreeSet gives the
        // iterator a sorted read order.
        TreeSet<String> sortedIds = new TreeSet<String>(nativeIds);
        return new FilteredIterator(new PeopleSoftIterator(
                sortedIds.iterator()), filter);
    }

    /**
     * Fills ids from the PeopleCode user listing, called with the pattern "%" and 10 as its second
     * argument, and splits the reply on the ID separator. The CI is cancelled before, so initCI
     * starts from a clean state, and after, so the next read starts fresh; if initCI fails, no IDs
     * are added.
     */
    public void getIDUsingPeoplecode(Set<String> ids) {
        resetCI();

        if (initCI(ci)) {
            String userNames = ci.getUserNames("%", 10L);
            getNativeIds(ids, userNames);
        }
        resetCI();

    }

    public void getUserIdsForPartitionUsingPeoplecode(Set<String> ids,
            String firstVal, String lastVal) {
        // Same pattern as getIDUsingPeoplecode, but asks getEmployeeIDs for the IDs between the
        // two partition bounds, e.g. "AA" and "MZ".
        resetCI();
        if (initCI(ci)) {
            String userNames = ci.getEmployeeIDs(firstVal, lastVal);
            getNativeIds(ids, userNames);
        }
        resetCI();
    }

    public void getNativeIds(Set<String> nativeIds, String ids) {
        // Splits the reply on _idSeparator, which split treats as a regex; e.g. "E1::E2::E3" adds
        // three IDs. A null reply adds nothing, while an empty reply adds the empty string,
        // because splitting "" yields one empty element.
        if (null != ids) {
            String[] idArray = ids.split(_idSeparator);
            if (null != idArray && idArray.length > 0) {
                for (int i = 0; i < idArray.length; i++) {
                    nativeIds.add(idArray[i]);
                }
            }
        }
    }

    /**
     * Builds every character from firstVal to lastVal inclusive by character code: 'A' and 'D'
     * give "ABCD", equal bounds give one character, and reversed bounds throw. The first step adds
     * firstVal itself and later steps cast the loop code back to char.
     */
    public char[] formCharArray(char firstVal, char lastVal)
            throws ConnectorException {

        String nativeIdInitials = null;
        if ((int) firstVal > (int) lastVal) {
            throw new ConnectorException("The limits " + firstVal + "-"
                    + lastVal + " specified in partition is not in correct order.");
        }
        for (int i = (int) firstVal; i <= (int) lastVal; i++) {
            if (null == nativeIdInitials) {
                nativeIdInitials = firstVal + "";
            } else {
                nativeIdInitials = nativeIdInitials + ((char) i);
            }
        }
        return nativeIdInitials.toCharArray();
    }

    /** Method with Partition option**/
    @Override
    public Iterator<Map<String, Object>> iterate(Partition partition)
            throws ConnectorException, UnsupportedOperationException {
        // Stores the partition in _partitionMap for iterate(Filter) to pick up and passes a null
        // filter, so the partition statement alone decides which IDs are collected and
        // FilteredIterator filters nothing out.
        String objectType = partition.getObjectType();
        Filter filter = null;
        if (objectType == null) {
            objectType = "account";
        }

        _partitionMap = new HashMap<String, Object>();
        _partitionMap.put(OP_PARTITION, partition);

        return iterate(filter);
    }

    /** Method for creating the partition according to the Configuration (Eg., A-D, E-K, L-S, T-Z, etc.)**/
    @Override
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount,
            Filter filter, Map<String, Object> ops) throws ConnectorException {

        // Makes one Partition per non-null statement in the configured list, each carrying its
        // statement and a name; for object type "account" the second of four statements "E-K" is
        // named "Account partition 2 of 4. Statement = E-K". Returns null rather than an empty
        // list when partitioning is off or no statement remains, and throws when the configured
        // value is not a List. The partition flag is re-read from config on every call.
        log.info("PeopleSoftHRMSConnector :: getIteratorPartitions() : START");
        List<Partition> partitions = new ArrayList<Partition>();

        int filteredListSize = 0;
        _partitionEnabled = config.getBoolean(CONFIG_PARTITION_MODE);

        if (_partitionEnabled) {
            //Partition is enabled..

            List<String> partitionValues = null;

            Object partitionValueObject = config.getAttribute(CONFIG_PARTITION_STATEMENTS);
            if (partitionValueObject instanceof List) {
                partitionValues = (List<String>) partitionValueObject;
            } else {
                throw new ConnectorException(
                        "Partitioning was enabled on the application, but there are no configured statements.");
            }

            if (!partitionValues.isEmpty()) {
                List<?> filtered = filterNullStatements(partitionValues);
                if (!filtered.isEmpty()) {

                    filteredListSize = filtered.size();
                    // Simply loop over the statements and add a partition for each.
                    for (int i = 0; i < filteredListSize; i++) {
                        String statement = (String) filtered.get(i);
                        Partition partition = new Partition();
                        partition.setName(getPartitionName(objectType, i, filteredListSize, statement));
                        partition.setAttribute(CONFIG_PARTITION_STATEMENT, statement);
                        partition.setObjectType(objectType);

                        partitions.add(partition);
                    }
                }
            }
        }
        log.info("PeopleSoftHRMSConnector :: getIteratorPartitions() : END");
        return !partitions.isEmpty() ? partitions : null;
    }


    /**
     * Requires exactly three characters with a hyphen in the middle, e.g. "A-D", and throws for
     * anything else; false is returned only for null, which iterate has already ruled out.
     */
    public boolean validatePartition(String partitionStmt)
            throws ConnectorException {

        boolean partitionValidated = false;
        if (null != partitionStmt) {

            if (partitionStmt.length() != 3 || !((partitionStmt.charAt(1) == '-'))) {
                throw new ConnectorException(
                        "Patition is not in a valid format "
                                + partitionStmt);
            }
            partitionValidated = true;

        }

        return partitionValidated;
    }

    /**
     * Upper-cases only the first character and only when it is lower case: "account" gives
     * "Account", "Group" stays as it is. An empty string makes charAt(0) throw.
     */
    public static String capitalize(String str) {
        char first = str.charAt(0);
        if (Character.isLowerCase(first)) {
            str = Character.toUpperCase(first) + str.substring(1);
        }
        return str;
    }

    private String getPartitionName(String type, int currentPartition,
            int total, String statement) {
        // currentPartition is zero-based and shown one-based: index 0 of 4 reads "partition 1 of
        // 4".
        return capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Statement = " + statement;
    }

    private List<?> filterNullStatements(List<String> statements) {
        // Drops null entries with a warning and keeps the order of the rest; empty strings are
        // kept.
        List<String> filteredList = new ArrayList<String>();
        if (statements != null) {
            for (Iterator<?> iter = statements.iterator(); iter.hasNext();) {
                String statement = (String) iter.next();
                if (null == statement) {
                    log.warn("Found null partition statement in Peoplesoft configuration for this app skipping invalid parition...");
                } else {
                    filteredList.add(statement);
                }
            }
        }

        return filteredList;
    }

    /** Characters appended to the native identity prefix when a search has to be narrowed **/
    private static final char[] SEARCH_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
            .toCharArray();

    /**
     * Collects the native identifiers matching the filter. When find() fails or
     * returns 300 or more items, the search is repeated with a longer native
     * identity prefix.
     */
    private void getNativeIdentifiers(Filter f, Set<String> ids)
            throws ConnectorException {
        // find runs with the filter's values set as find keys on ci, and each found row
        // contributes its identity property. When find throws, returns null or returns 300 rows or
        // more, the method calls itself once per character in SEARCH_CHARS with the identity
        // prefix extended, e.g. prefix "J" becomes "Ja" through "J9", which is 62 sub-searches per
        // level. A flagged network error stops the whole search at once.
        log.info("PeopleSoftHRMSConnector :: getNativeIdentifiers() : START");
        setFindKeys(f);
        PeopleSoft.DataCollection objects = null;
        // -1 stands for no count; it matters only while objects is null, and the else branch then
        // runs.
        long numObjects = -1L;
        try {
            objects = ci.find();
            if (null != objects) {
                numObjects = objects.getCount();
            }
        } catch (ConnectorException e) {
            log.info("Calling find threw: " + e.getMessage()
                    + " - going to search more granularly.");
            parseException(e);
            if (_isNetworkError) {
                throw new ConnectorException(_networkError);
            }
        }

        // Both a null result and a count of 300 or more go to the narrowing branch, so a prefix
        // that find does not answer is refined instead of dropped.
        if (null != objects && numObjects < 300L) {
            log.debug("Find returned less than 300 items (" + numObjects
                    + ") - adding IDs to result.");
            for (long count = 0L; count < numObjects; count++) {
                PeopleSoft.Item currentObject = objects.getItem(count);
                if (currentObject != null) {
                    String nativeId = (String) currentObject
                            .getPropertyByName(schema.getIdentityAttribute());
                    ids.add(nativeId);
                } else {
                    log.error("Count not get item handle (pointer) having index "
                            + count + " in result list");
                }
            }
            // Each finished search leaves the CI cancelled before the caller moves on to its next
            // search.
            resetCI();
        } else {
            log.debug("Find returned >= 300 items, searching more granularly.");
            for (char c : SEARCH_CHARS) {
                log.debug("Appending '" + c
                        + "' to native identity filter and performing sub-search.");
                // Every sub-search starts from a cancelled CI, and its result goes into the same
                // ids set.
                resetCI();
                getNativeIdentifiers(appendToNativeIdentifierFilter(f, c), ids);
            }
        }
        log.info("PeopleSoftHRMSConnector :: getNativeIdentifiers() : END");
    }

    /** Builds a copy of the filter whose native identity prefix is extended by the given character **/
    private Filter appendToNativeIdentifierFilter(Filter f, char c)
            throws ConnectorException {
        // Copies each child condition and extends the value of the identity condition by c, e.g.
        // STARTS_WITH "Jo" with 'n' becomes "Jon". OR filters, and an identity condition with any
        // operator other than STARTS_WITH, cannot be narrowed and throw. A null filter becomes a
        // single STARTS_WITH condition on c.
        log.info("PeopleSoftHRMSConnector :: appendToNativeIdentifierFilter() : START");
        Filter newFilter = null;
        String identityAttr = schema.getIdentityAttribute();

        if (null != f) {
            // Only AND filters are narrowed, matching setFindKeys, which also rejects any other
            // conjunct.
            if (Filter.Conjunct.OR.equals(f.getConjunct())) {
                throw new ConnectorException(
                        "Cannot filter more than 300 results with an OR filter.");
            }

            newFilter = new Filter(f.getConjunct());
            boolean identityFound = false;
            for (Filter child : f.getFilters()) {
                String property = child.getProperty();
                Filter.Operator op = child.getOp();
                Object value = child.getValue();
                boolean negate = child.isNegate();

                if (identityAttr.equalsIgnoreCase(property)) {
                    if (!Filter.Operator.STARTS_WITH.equals(op)) {
                        throw new ConnectorException(
                                "Cannot filter more than 300 results with a non-STARTS_WITH native identity filter.");
                    }
                    value = value.toString() + c;
                    identityFound = true;
                }
                newFilter.add(property, op, value, negate);
            }
            // Without a native identity child, the first narrowing level adds a one-character
            // prefix on it, as for no filter at all.
            if (!identityFound) {
                newFilter.add(identityAttr, Filter.Operator.STARTS_WITH, Character.toString(c));
            }
        } else {
            newFilter = new Filter();
            newFilter.add(identityAttr, Filter.Operator.STARTS_WITH,
                    Character.toString(c));
        }
        log.info("PeopleSoftHRMSConnector :: appendToNativeIdentifierFilter() : END");
        return newFilter;
    }

    /** Flags a network error when the stack trace shows a session, network or timeout failure **/
    public void parseException(Exception e) {
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        e.printStackTrace(pWriter);
        String strStackTrace = sWriter.toString();
        _isNetworkError = false;
        if (strStackTrace.indexOf("Invalid Session") == -1
                && strStackTrace.indexOf("Network Error") == -1
                && strStackTrace.indexOf("Timeout Error") == -1) {
            log.info("parseException():: Exception is ", e);
        } else {
            // The test is on the printed stack trace, so a matching text in any cause counts. The
            // flag is cleared for each parsed exception, so it tells of the latest failure only.
            _isNetworkError = true;
        }
    }

    /** Sets the find keys of the CI from an AND filter **/
    private void setFindKeys(Filter filter) throws ConnectorException {
        // Every child of an AND filter must name a find key of the current CI, compared ignoring
        // case, and is set on ci with its search value; another conjunct or an unknown key throws.
        // The key list is cached per CI name in _ciFindKeys on first use. A null filter, or one
        // whose child list is null, sets nothing, so find runs with whatever keys are already set.
        log.info("PeopleSoftHRMSConnector :: setFindKeys() : START");
        if (filter != null && null != filter.getFilters()) {
            if (!Filter.Conjunct.AND.equals(filter.getConjunct())) {
                throw new ConnectorException(
                        "PeopleSoft only supports AND queries: "
                                + filter.getConjunct());
            }

            // Cached under _ciName, while getFindKeys reads the key infos from the field ci, so
            // the two must refer to the same CI when this first runs.
            List<String> findKeys = _ciFindKeys.get(_ciName);
            if (null == findKeys) {
                findKeys = getFindKeys();
                _ciFindKeys.put(_ciName, findKeys);
                log.info("Intializing the find keys for " + _ciName);
            }

            for (Filter subFilter : filter.getFilters()) {
                String key = subFilter.getProperty();
                if (!containsIgnoreCase(findKeys, key)) {
                    throw new ConnectorException("KEY : " + key
                            + "is not find key");
                }
                ci.setPropertyByName(key, getSearchValue(subFilter));
            }
        }
        log.info("PeopleSoftHRMSConnector :: setFindKeys() : END");
    }

    /** Turns the filter value into a search value, adding '%' wildcards for ENDS_WITH and SUBSTRING **/
    private Object getSearchValue(Filter f) throws ConnectorException {
        // EQ and STARTS_WITH values pass unchanged, ENDS_WITH becomes "%x" and SUBSTRING "%x%",
        // e.g. "son" gives "%son%"; GT, GE, LT, LE and NULL throw. Non-string values are returned
        // as they are without the operator check, and any other operator leaves the string
        // unchanged.
        log.info("PeopleSoftHRMSConnector :: getSearchValue() : START");
        Object searchValue = f.getValue();
        Filter.Operator op = f.getOp();
        if (searchValue instanceof String) {
            String searchString = (String) searchValue;
            if (Filter.Operator.GT.equals(op) || Filter.Operator.GE.equals(op)
                    || Filter.Operator.LT.equals(op)
                    || Filter.Operator.LE.equals(op)
                    || Filter.Operator.NULL.equals(op)) {
                throw new ConnectorException("Unsupported search operator: "
                        + op);
            }
            if (!Filter.Operator.EQ.equals(op)
                    && !Filter.Operator.STARTS_WITH.equals(op)) {
                if (Filter.Operator.ENDS_WITH.equals(op)) {
                    searchValue = "%" + searchString;
                } else if (Filter.Operator.SUBSTRING.equals(op)) {
                    searchValue = "%" + searchString + "%";
                }
            }
        }
        log.info("PeopleSoftHRMSConnector :: getSearchValue() : END");
        return searchValue;
    }

    private boolean containsIgnoreCase(Collection<String> collection,
            String value) {
        // Compares ignoring case and scans the whole collection even after a match; a null value
        // throws IllegalArgumentException and a null collection gives false.
        log.info("PeopleSoftHRMSConnector :: containsIgnoreCase() : START");
        boolean contains = false;
        if (value == null) {
            throw new IllegalArgumentException(
                    "containsIgnoreCase() : value is NULL");
        }
        if (null != collection) {
            for (String current : collection) {
                if (current.equalsIgnoreCase(value)) {
                    contains = true;
                }
            }
        }
        log.info("PeopleSoftHRMSConnector :: containsIgnoreCase() : END");
        return contains;
    }

    /** Returns the names of the find keys of the current CI **/
    private List<String> getFindKeys() throws ConnectorException {
        // Reads the find-key infos of the field ci, not of the CI named by _ciName, so callers
        // need ci pointing at the CI they mean; discoverSchema switches ci to the dependent CI
        // before its second call. The list follows the order of the server's key collection.
        log.info("PeopleSoftHRMSConnector :: getFindKeys() : START");
        List<String> listFindKeys = new LinkedList<String>();
        PeopleSoft.PropertyInfoCollection findKeys = ci.getFindKeyInfoCollection();
        long countFindKeys = findKeys.getCount();
        log.debug("Number of KEYS :" + countFindKeys);
        for (long count = 0L; count < countFindKeys; count++) {
            PeopleSoft.PropertyInfo findKey = findKeys.item(count);
            String name = findKey.getName();
            log.debug(" ---------- KEY " + count + " :" + name);
            listFindKeys.add(name);
        }
        log.info("PeopleSoftHRMSConnector :: getFindKeys() : END");
        return listFindKeys;
    }

    /**
     * Reads users lazily: hasNext walks the sorted IDs, reading each until one read returns a map,
     * and keeps that map for next. IDs whose read throws or returns null are skipped after a debug
     * log, except that a flagged network error ends the iteration with an exception. next returns
     * the kept map without advancing, so calling next twice without hasNext gives the same map
     * again.
     */
    private class PeopleSoftIterator implements Iterator<Map<String, Object>> {

        private java.util.Iterator<String> nativeIdsIterator;
        private Map<String, Object> iteratedObject = null;

        public PeopleSoftIterator(Iterator<String> idIterator) {
            this.nativeIdsIterator = idIterator;
        }

        public boolean hasNext() {

            boolean foundNextObject = false;
            // Assignment inside the condition: the flag ends false only when the IDs run out,
            // while the break after a successful read leaves it true.
            while (foundNextObject = nativeIdsIterator.hasNext()) {
                String nativeIdentifier = nativeIdsIterator.next();

                try {
                    // hasNext switches the context loader to the custom one for the read, and next
                    // switches it back to the system loader.
                    if (null != _customClassloader) {
                        Thread.currentThread().setContextClassLoader(_customClassloader);
                    }
                    iteratedObject = read(nativeIdentifier);
                    if (null == iteratedObject) {
                        throw new Exception("User " + nativeIdentifier + " not found...");
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    // _isNetworkError is set by parseException when read catches a
                    // ConnectorException whose trace shows a session, network or timeout failure.
                    if (_isNetworkError) {
                        throw new ConnectorException(_networkError);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Exception ", e);
                        }
                    }

                }
            }
            return foundNextObject;
        }

        public Map<String, Object> next() {
            if (null != iteratedObject) {

                if (null != _customClassloader) {
                    Thread.currentThread().setContextClassLoader(_systemClassLoader);
                }
                return iteratedObject;
            } else {
                throw new RuntimeException("Null object received.. ");
            }
        }

        public void remove() {
            throw new UnsupportedOperationException(
                    "Remove not implemented.");
        }
    }

    /**
     * Reads the item with the cached property info collection that belongs to
     * the parent CI, the dependent CI or any other item.
     */
    private Map<String, Object> readItem(PeopleSoft.Item item) throws ConnectorException {
        // Picks a cached property-info collection by comparing the item's identity with the CIs in
        // _CIMap: the parent's, the dependent's, or a shared one for any other item, each fetched
        // from the item on first use. Both CI branches apply only when objectType is "account".
        // The chosen collection goes to the full readItem, which caches under _ciName.
        if ((objectType.equals("account"))
                && (item == _CIMap.get(_parentCiName))) {
            if (null == _accntPropInfoCol) {
                _accntPropInfoCol = item.getPropertyInfoCollection();
            }
            return readItem(item, _accntPropInfoCol, null, false);
        }
        if ((objectType.equals("account"))
                && (item == _CIMap.get(_dependentCiName))) {
            if (null == _accntPropInfoColDependent) {
                _accntPropInfoColDependent = item.getPropertyInfoCollection();
            }
            return readItem(item, _accntPropInfoColDependent, null, false);
        }
        if (null == _grpPropInfoCol) {
            _grpPropInfoCol = item.getPropertyInfoCollection();
        }
        return readItem(item, _grpPropInfoCol, null, false);
    }

    private Map<String, Object> readItem(PeopleSoft.Item item,
            PeopleSoft.PropertyInfoCollection properties, String keyName,
            boolean readingCollection) throws ConnectorException {

        // Builds a map of property name to value for one item. The first call for a key name walks
        // the property infos and caches them by name in _methodsCacheMap; later calls for that key
        // walk the cached infos and ignore properties. Top-level items read only names listed in
        // _attributes, while collection rows (readingCollection) read every property; null values
        // and empty strings are left out.
        log.info("PeopleSoftHRMSConnector :: readItem(): START");

        Map<String, Object> map;

        if (null == item) {
            throw new IllegalArgumentException("No item specified");
        }
        // Top-level reads cache under the current CI name, so parent and dependent CI get separate
        // entries because read switches _ciName between them.
        if (null == keyName) {
            keyName = _ciName;
        }

        map = new HashMap<String, Object>();

        HashMap<String, PeopleSoft.PropertyInfo> tempMap = _methodsCacheMap.get(keyName);
        Object tempReadValue = null;

        if (null == tempMap) {
            tempMap = new HashMap<String, PeopleSoft.PropertyInfo>();
            long numProps = properties.getCount();
            for (long attrCount = 0L; attrCount < numProps; attrCount++) {
                PeopleSoft.PropertyInfo propInfo = properties
                        .item(attrCount);
                String name = propInfo.getName();

                tempMap.put(name, propInfo);
                // E.g. with _attributes holding COLL_EMAIL_ADDRESSES and one other name, only
                // those two are read at top level, while each email row read through
                // readCollection keeps all of its properties.
                if (readingCollection
                        || (null != _attributes && _attributes.size() > 0 && _attributes
                                .contains(name))) {
                    tempReadValue = readValue(item, propInfo, name);

                    // equals("") is tried on any value type, so only an empty String is dropped; a
                    // numeric zero is kept.
                    if (null != tempReadValue && !tempReadValue.equals("")) {
                        map.put(name, tempReadValue);
                    }
                }
            }
            _methodsCacheMap.put(keyName, tempMap);
            if (log.isInfoEnabled()) {
                log.info("Caching method for key " + keyName);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Inside else of tempMap.............");
            }

            Iterator iter = tempMap.keySet().iterator();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                PeopleSoft.PropertyInfo val = tempMap.get(key);

                if (readingCollection || (null != _attributes && _attributes.size() > 0 && _attributes.contains(key))) {
                    tempReadValue = readValue(item, val, key);
                    if (null != tempReadValue && !tempReadValue.equals("")) {
                        map.put(key, tempReadValue);
                    }
                }
            }
        }

        log.info("PeopleSoftConnector :: readItem(): END");
        return map;
    }

    /**
     * Collection properties come back as a list of row maps through readCollection; any other
     * property comes back as the item's own value.
     */
    private Object readValue(PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo,
            String propInfoName) throws ConnectorException {
        Object value = null;
        boolean isCollection = propInfo.isCollection();
        if (isCollection) {
            PeopleSoft.DataCollection collection = item
                    .getCollectionPropertyByName(propInfoName);
            value = readCollection(collection, propInfo, propInfoName);
        } else {
            value = item.getPropertyByName(propInfoName);
        }
        return value;
    }

    /**
     * Each row is read with the collection's nested property infos and the cache key _ciName +
     * name, e.g. a CI named HR_CI reading COLL_PERSONAL_PHONE caches under
     * "HR_CICOLL_PERSONAL_PHONE", keeping row infos apart from top-level ones. An empty collection
     * gives an empty list.
     */
    private List<Map<String, Object>> readCollection(PeopleSoft.DataCollection collection,
            PeopleSoft.PropertyInfo info, String name) throws ConnectorException {
        log.info("PeopleSoftHRMSConnector :: collectionToMap(): START");
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        boolean readingCollection = true;
        long size = collection.getCount();

        String key = _ciName + name;

        for (long count = 0L; count < size; count++) {
            PeopleSoft.Item currItem = collection.getItem(count);
            list.add(readItem(currItem, info.getPropertyInfoCollection(),
                    key, readingCollection));
        }
        readingCollection = false;
        log.info("PeopleSoftHRMSConnector :: collectionToMap(): END");
        return list;
    }

    /**
     * Runs until it once completes for this instance: copies the schema's attribute names into
     * _attributes, which decides what readItem fetches, and probes PeopleCode when either flag is
     * on. _firstIteration is cleared only after the probe returns normally, so a failed probe
     * leaves it set and the next read or iterate tries again.
     */
    public void initializeSchema() throws ConnectorException {
        if (_firstIteration) {
            _attributes = new ArrayList<String>();
            int schemaAttrSize = schema.getAttributes().size();

            for (int i = 0; i < schemaAttrSize; i++) {
                _attributes.add(schema.getAttributes().get(i).getName());
            }

            if (_usePeopleCode || _usePeopleCodeForPartition) {
                checkForPeopleCode();
            }
            _firstIteration = false;
        }

    }

    // **************************************************************
    //
    //
    //							Read Method
    //
    //
    // **************************************************************

    /** Reading the Account or Group Object on server & returning Map of its
     * attributes. **/
    @Override
    public Map<String, Object> read(String nativeIdentifier)
            throws ConnectorException, IllegalArgumentException,
            ObjectNotFoundException {

        // Sets the identity as get key on the parent CI, calls get and, on success, reads the
        // requested properties; BUSN rows of the email and phone collections are flattened into
        // BUSINESS_EMAIL and BUSINESS_PHONE. With a dependent CI it switches ci and _ciName to it,
        // calls get once per job record and stores each result under JOBREC_<record>, or once with
        // the configured record merged into the map, then switches back to the parent. Returns
        // null when the parent get fails.
        log.info("PeopleSoftConnector :: read(): START");
        if (null == nativeIdentifier) {
            log.error("read() : IllegalArgumentException ");
            throw new IllegalArgumentException("nativeIdentitifier is required");
        }
        log.debug(" read() on Native ID :" + nativeIdentifier);
        Map<String, Object> map = null;
        String[] jobRecord = null;
        String jobRec;
        int totalJobRec = 0;
        int nextJobRec = 0;
        List<Map<String, Object>> emailList = null;
        List<Map<String, Object>> phoneList = null;
        Object emailAddress;
        Object phone;
        try {
            initializeSchema();


            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put(getIdentityAttribute(), nativeIdentifier);
            // The identity goes into mapAttVal so throwException can name the object in a
            // not-found or already-exists error.
            mapAttVal.putAll(dataMap);
            List<String> lstGetKeys = _ciGetKeys.get(_ciName);
            // The first read per CI name learns the get keys from the CI through setKeyValues,
            // which caches their names in _ciGetKeys; later reads set values only for those cached
            // names.
            if (null == lstGetKeys) {
                setGetKeys(dataMap);
            } else {
                setCachedGetKeys(dataMap, lstGetKeys);
            }
            boolean gotUser = ci.get();
            if (!gotUser) {
                ci.find();
            }
            // map stays null when get returns false, so read returns null and PeopleSoftIterator
            // skips that ID.
            if (gotUser) {
                log.info("User with Native ID :" + nativeIdentifier
                        + " found");
                map = readItem(ci);
                // Flattening happens only when a business attribute is requested and a source
                // collection was read; e.g. an email row {KEYPROP_E_ADDR_TYPE=BUSN,
                // PROP_EMAIL_ADDR=x} gives BUSINESS_EMAIL=x.
                if ((_attributes.contains(BUSINESS_EMAIL) || _attributes.contains(BUSINESS_PHONE))
                        && (map.containsKey(ATTR_EMAIL_ADDRESSES) || map.containsKey(ATTR_PHONE))) {
                    Object entryAttEmailValue = map
                            .get(ATTR_EMAIL_ADDRESSES);
                    Object entryAttPhoneValue = map.get(ATTR_PHONE);
                    emailList = null != entryAttEmailValue ? asList(entryAttEmailValue) : new ArrayList<Map<String, Object>>();
                    phoneList = null != entryAttPhoneValue ? asList(entryAttPhoneValue) : new ArrayList<Map<String, Object>>();
                    for (Iterator<Map<String, Object>> itr = emailList.iterator(); itr.hasNext();) {
                        Map<String, Object> currentObj = (HashMap<String, Object>) itr.next();
                        for (Iterator<Map.Entry<String, Object>> i = currentObj.entrySet().iterator(); i.hasNext();) {
                            Map.Entry<String, Object> entry = i.next();
                            Object value = entry.getValue();
                            // Any property equal to BUSN marks a business row; when several rows
                            // match, the last one read wins.
                            if (ATTR_BUSN.equals(value)) {
                                if (_attributes.contains(BUSINESS_EMAIL)) {
                                    emailAddress = currentObj.get(SUB_ATTR_EMAIL_ADDRESS);
                                    map.put(BUSINESS_EMAIL, emailAddress);
                                }
                            }
                        }
                    }
                    for (Iterator<Map<String, Object>> itr = phoneList.iterator(); itr.hasNext();) {
                        Map<String, Object> currentObj = (HashMap<String, Object>) itr.next();
                        for (Iterator<Map.Entry<String, Object>> i = currentObj.entrySet().iterator(); i.hasNext();) {
                            Map.Entry<String, Object> entry = i.next();
                            Object value = entry.getValue();
                            if (ATTR_BUSN.equals(value)) {
                                if (_attributes.contains(BUSINESS_PHONE)) {
                                    phone = currentObj.get(SUB_ATTR_PERSONAL_PHONE);
                                    map.put(BUSINESS_PHONE, phone);
                                }
                            }
                        }
                    }
                }

                if (null != map && map.size() > 0) {
                    // The identity is put back under the schema's identity name only when
                    // something was read, so an empty map stays empty.
                    map.put(schema.getIdentityAttribute(), nativeIdentifier);
                }


                if (null != _dependentCiName) {
                    // The parent CI is cancelled before the switch, and _ciName moves with ci
                    // because readItem and setKeyValues key their caches by it.
                    resetCI();
                    _ciName = _dependentCiName;
                    ci = _CIMap
                            .get(_ciName);

                    // With PeopleCode on, job records arrive as one "::"-joined string, e.g.
                    // "0::1" gives two records and two passes of the loop below; otherwise
                    // totalJobRec stays 0 and the do-while runs exactly once.
                    if (_usePeopleCode && initCI(ci)) {
                        jobRec = ci.getJobRecords(nativeIdentifier);

                        if (null != jobRec && jobRec.length() > 0) {
                            jobRecord = jobRec.split("::");

                            // We would expect only a single field from PeopleCode with a delimter of "::"
                            if (null != jobRecord && jobRecord.length > 0) {
                                totalJobRec = jobRecord.length;
                            }
                        }
                        resetCI();
                    }

                    // This is where we need to learn the other get keys to not pass in NNID
                    lstGetKeys = _ciGetKeys.get(_ciName);
                    do {

                        // Runs only when no record key name is set: the last get key that is not
                        // the identity attribute becomes the record key.
                        if (null == _employeeRecordKey) {
                            for (int keyID = 0; keyID < lstGetKeys.size(); keyID++) {
                                if (!lstGetKeys.get(keyID).equalsIgnoreCase(getIdentityAttribute())) {
                                    _employeeRecordKey = lstGetKeys.get(keyID);
                                }
                            }
                        }

                        // We have a job record token coming from Peoplecode and the EmployeeRecord key is explicitly set;
                        // Attach that field value
                        if (null != jobRecord && jobRecord.length > 0 && null != _employeeRecordKey) {
                            // dataMap still holds the identity, so each pass sets the identity
                            // plus the current record, e.g. record "1" on the second pass.
                            dataMap.put(_employeeRecordKey, jobRecord[nextJobRec]);
                        } else if (null != _employeeRecordKey) {
                            dataMap.put(_employeeRecordKey, _benefitEligibleRcd);
                        }

                        if (null == lstGetKeys) {
                            setGetKeys(dataMap);
                        } else {
                            setCachedGetKeys(dataMap, lstGetKeys);
                        }
                        // Get Job Data to retrieve attributes
                        gotUser = false;
                        gotUser = ci.get();

                        if (!gotUser) {
                            if (log.isDebugEnabled()) {
                                log.debug("Exception: Job data not found for user " + nativeIdentifier + " ");
                            }
                        }
                        if (gotUser) {
                            log.info("Fetching dependent CI for User with Native ID :" + nativeIdentifier + " found");
                            if (null != jobRecord && jobRecord.length > 0 && null != jobRecord[nextJobRec]) {
                                // Per-record reads are nested under JOBREC_ plus the record, e.g.
                                // JOBREC_0 and JOBREC_1, so they cannot overwrite each other; a
                                // single pass without records merges into the top level, where a
                                // dependent property replaces a parent one of the same name.
                                map.put("JOBREC_" + jobRecord[nextJobRec], readItem(ci));
                            } else {
                                map.putAll(readItem(ci));
                            }
                        }
                        nextJobRec++;
                        resetCI();
                    } while (nextJobRec < totalJobRec);
                    _ciName = _parentCiName;
                    ci = _CIMap.get(_ciName);
                } //Dependent CI 
            }
        } catch (ConnectorException e) {
            // Network errors leave unchanged so the iterator can act on the flag; any other error
            // passes through errorHandler, which rethrows after checking for server messages.
            parseException(e);
            if (_isNetworkError) {
                throw e;
            } else {
                errorHandler(e);
            }
        } finally {
            // Cancels whichever CI is current when read ends, whether it returned or threw.
            resetCI();
        }

        log.info("PeopleSoftConnector :: read(): END");
        return map;
    }

    // Sets the get keys from their cached names without reading the key collection again
    private void setCachedGetKeys(Map<String, Object> dataMap,
            List<String> keyList) throws ConnectorException {
        // Keys without a value in dataMap are skipped, so the identity alone can be set on a CI
        // whose get keys also include a record key.
        for (String keyName : keyList) {
            Object keyValue = dataMap.get(keyName);
            if (null != keyValue) {
                ci.setPropertyByName(keyName, keyValue);
            }
        }
    }

    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys,
            Map<String, Object> obj, boolean allowNullValue,
            boolean removeFromObj) throws ConnectorException {
        // Overload that works on the field ci.
        setKeyValues(keys, obj, allowNullValue, removeFromObj, null);
    }

    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys,
            Map<String, Object> obj, boolean allowNullValue,
            boolean removeFromObj, PeopleSoft.ComponentInterface ci)
            throws ConnectorException {
        // Sets each key's value from obj on the given CI, or on the field ci when that is null,
        // and records all key names in _ciGetKeys under _ciName. With allowNullValue false a
        // missing value throws; with removeFromObj the keys are removed from obj as they are set.
        // Every caller here passes true and false.
        if (null == obj) {
            throw new ConnectorException(
                    "Object is required for setting keys.");
        }

        if (keys == null) {
            throw new ConnectorException(
                    "Keys on Component Interface are not specified");
        }

        ci = null != ci ? ci : this.ci;

        // set the get keys, which are already extracted in the schema, before performing any action
        long keyCount = keys.getCount();

        log.debug("No of keys on Component Interface : " + keyCount);

        // Get key names & loop through
        final List keyList = new ArrayList();

        for (long i = 0L; i < keyCount; i++) {
            PeopleSoft.PropertyInfo keyInfo = keys.item(i);
            String keyName = keyInfo.getName();
            Object keyValue = obj.get(keyName);
            log.debug("key name : " + keyName + " ,key value : "
                    + keyValue);
            if (!allowNullValue && keyValue == null) {
                throw new ConnectorException("key '" + keyName
                        + "' not specified");
            }
            if (null != keyValue) {
                ci.setPropertyByName(keyName, keyValue);
            }
            // remove id key from object so that it is not set again
            if (removeFromObj) {
                obj.remove(keyName);
            }
            keyList.add(keyName);
        }
        // The name list is cached even when some values were missing, so setCachedGetKeys later
        // sees every key the CI has.
        if (!keyList.isEmpty()) {
            _ciGetKeys.put(_ciName, keyList);
            log.info("Initializing the get keys for ci " + _ciName);
        }

    }

    // **************************************************************
    //
    //	
    //
    //							Set Get Keys
    //
    //
    // **************************************************************

    private void setGetKeys(Map<String, Object> dataMap)
            throws ConnectorException {
        // Sets the get keys of the field ci from dataMap and caches their names under _ciName,
        // which must name the same CI.
        log.info("PeopleSoftConnector :: setGetKeys() : START");

        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false);

        log.info("PeopleSoftConnector :: setGetKeys() : END");
    }

    @SuppressWarnings("unused")
    private void setGetKeys(PeopleSoft.ComponentInterface ci, Map<String, Object> dataMap)
            throws ConnectorException {
        log.info("PeopleSoftConnector :: setGetKeys() : START");
        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false, ci);
        log.info("PeopleSoftConnector :: setGetKeys() : END");
    }

    //*****************************************************************
    //
    //
    // 			deleteAllItems to delete from a collection
    //
    //****************************************************************

    public void deleteAllItems(String collectionName) throws ConnectorException {
        // Deletes every row of a collection property of ci from the last index down to 0, so each
        // deletion leaves the lower indexes unchanged; e.g. three rows are deleted at 2, 1 and 0.
        // A null name throws IllegalArgumentException, and a ConnectorException goes to
        // errorHandler, which rethrows it.
        log.info("PeopleSoftConnector :: deleteAllItems() : START ");
        if (null == collectionName) {
            throw new IllegalArgumentException(
                    "Collection name is required.");
        }
        try {
            log.debug("deleteAllItems() on Collection Name : "
                    + collectionName);

            PeopleSoft.DataCollection collection = ci
                    .getCollectionPropertyByName(collectionName);
            long countCollection = collection.getCount();
            log.debug("deleteAllItems() num of Items to delete : "
                    + countCollection);
            for (countCollection = collection.getCount(); countCollection > 0L; countCollection--) {
                boolean deleted = collection.deleteItem(countCollection - 1L);
                if (deleted) {
                    log.debug("deleteAllItems( ) index of Item deleted : ");
                }
            }
        } catch (ConnectorException e) {
            errorHandler(e);
        }
        log.info("PeopleSoftConnector :: deleteAllItems() : END ");

    }

    // ****************************************************************
    //
    //
    //		update - Updates one or many changed attributes.
    //
    //****************************************************************

    /**
     * Method to update user attribtues
     */
    @Override
    public Result update(String id, List<Item> items)
            throws ConnectorException, ObjectAlreadyExistsException,
            UnsupportedOperationException {
        // Reconnects through configure, checks that only BUSINESS_EMAIL and BUSINESS_PHONE are
        // given and that they are not blank, reads the current user, applies the changes through
        // updateMap, then reads again to fill the result. The finally block closes the session
        // whatever the outcome. A null item list skips straight to the second read.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update(): START");
        }
        configure(config, log);

        Result result = new Result(Result.Status.Committed);

        try {
            if (items != null) {
                Map<String, Object> map = attributesToMap(items);
                // Any other attribute name rejects the whole request before anything is sent to
                // the server.
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String entryAttName = entry.getKey();
                    if (!BUSINESS_EMAIL.equals(entryAttName)
                            && !BUSINESS_PHONE.equals(entryAttName)) {
                        throw new ConnectorException(
                                "We do not support provisioning for attribute "
                                        + entryAttName);
                    }
                }

                // Checks that the Email or Phone Number requested for update are not empty.
                if (map.containsKey(BUSINESS_EMAIL) || map.containsKey(BUSINESS_PHONE)) {
                    Object entryAttEmailValue = map.get(BUSINESS_EMAIL);
                    Object entryAttPhoneValue = map.get(BUSINESS_PHONE);
                    // A given but blank value fails: e.g. BUSINESS_EMAIL "" throws "Email has not
                    // been entered." even when a phone number is supplied, and the combined
                    // message appears only when both are given and blank.
                    if (map.containsKey(BUSINESS_EMAIL)) {
                        if (isNothing((String) entryAttEmailValue)
                                && map.containsKey(BUSINESS_PHONE)) {
                            if (isNothing((String) entryAttPhoneValue)) {
                                throw new ConnectorException(
                                        "Email or Phone Number has not been entered.");
                            }
                        }
                    }
                    if (map.containsKey(BUSINESS_EMAIL)) {
                        if (isNothing((String) entryAttEmailValue)) {
                            throw new ConnectorException(
                                    "Email has not been entered.");
                        }
                    }
                    if (map.containsKey(BUSINESS_PHONE)) {
                        if (isNothing((String) entryAttPhoneValue)) {
                            throw new ConnectorException(
                                    "Phone Number has not been entered.");
                        }
                    }
                }

                // The current state, including the existing email and phone rows, is what
                // addUpdateEmailPhone merges the new values into.
                Map<String, Object> obj = read(id);

                //call for update 
                //In our implementatiion only Email ID and Phone Number can be updated.
                updateMap(map, obj, id);
            }

            // Read again after the save so the result carries the stored values; a null read
            // leaves the result without an object.
            Map<String, Object> updatedResourceObj = this.read(id);
            if (updatedResourceObj != null) {
                result.setObject(updatedResourceObj);
                if (log.isDebugEnabled()) {
                    log.debug("Refreshing identity done" + id);
                }
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("User to be updated with nativeID : " + id
                        + " caught exception", e);
            }
            // A missing or existing object leaves as its own exception. For any other error only
            // the message is kept; the cause is dropped.
            if (e instanceof ObjectNotFoundException || e instanceof ObjectAlreadyExistsException) {
                throw e;
            }
            throw new ConnectorException(e.getMessage());
        } finally {
            close();
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update(): END");
        }
        return result;
    }

    /**Convert Provisioning Attribute Collection To Attribute Map**/
    private Map<String, Object> attributesToMap(
            List<Item> items)
            throws ConnectorException {
        // Groups items by name: the first value is stored as it is, and a repeated name turns into
        // a list of all its values in order. Returns null for a null or empty list. A null first
        // value does not count, so the next item with that name replaces it.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: attributesToMap() : START");
        }
        Map<String, Object> map = null;
        if ((null != items) && (!items.isEmpty())) {
            map = new HashMap<String, Object>();
            for (Item item : items) {
                String attrName = item.getName();
                Object value = item.getValue();

                // if First entry, put it into the Map
                if (map.get(attrName) == null) {
                    //value is Object
                    map.put(attrName, value);
                } // Second entry, make a list and add both values in
                else {
                    @SuppressWarnings("rawtypes")
                    List tempMap = new ArrayList();
                    Object tempAllValue = map.get(attrName);
                    // E.g. values a, b and c under one name give [a, b] after the second item and
                    // [a, b, c] after the third, each time in a new list.
                    List<String> valueFromMap = asList(tempAllValue);
                    // Add values from existing Map
                    for (String eachValue : valueFromMap) {
                        tempMap.add(eachValue);
                    }
                    tempMap.add(value);
                    map.put(attrName, tempMap);
                }
            }
        }
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: attributesToMap() : END");
        }
        return map;
    }

    /**This method updates the values of Attribute **/
    public Map<String, Object> updateMap(Map<String, Object> replaceMap,
            Map<String, Object> obj, String nativeId)
            throws ObjectNotFoundException, ConnectorException {
        // Expands the business attributes into collection rows, sets the identity and get keys on
        // ci, calls get, and saves through modAttributesValue. A failed get goes to errorHandler;
        // a save that returns false without an exception makes this return null. Otherwise
        // mapAttVal is returned, and the CI is cancelled in any case.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update() : START");
        }
        if ((replaceMap == null) || replaceMap.isEmpty()) {
            throw new ConnectorException(
                    "No Data (Attribute - value pairs) for updating user profile");
        }
        // Afterwards replaceMap holds COLL_EMAIL_ADDRESSES and COLL_PERSONAL_PHONE row lists
        // instead of the flat names, and those are what setGetKeys and addUpdateEmailPhone see.
        expandSimplifiedAttributes(replaceMap);
        try {
            try {
                // Keeps the update values for throwException, which builds its object name from
                // mapAttVal.
                mapAttVal.putAll(replaceMap);
                String identityAttribute = schema.getIdentityAttribute();
                String identityAttributeValue = nativeId;
                if (identityAttributeValue == null) {
                    throw new ConnectorException(
                            "Native Identity for update is not specified");
                }
                //Here, we set the following value and it makes the CI dirty;
                if (null != ci) {
                    ci.setPropertyByName(identityAttribute,
                            identityAttributeValue);
                }

                // sets the get keys for the CI, make sure to add get keys into the user entry which are part of attributeValueMap
                setGetKeys(replaceMap);


                //call for get, if it's true user exists. If it is false or throws an exception, user doesn't exist.
                boolean userExists = false;
                //get for update
                if (null != ci) {
                    userExists = ci.get();
                }

                if (!userExists) {
                    errorHandler();
                } else {
                    Boolean addAttributes = modAttributesValue(replaceMap,
                            obj);
                    if (!addAttributes) {
                        return null;
                    }
                }

            } catch (ConnectorException e) {
                errorHandler(e);
            }
        } finally {
            resetCI();
        }
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update() : END");
        }
        return mapAttVal;
    }


    /**
     * Email first, then phone; each replaces its flat attribute in obj with a one-row collection
     * list.
     */
    private void expandSimplifiedAttributes(Map<String, Object> obj)
            throws ConnectorException {
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: expandSimplifiedAttributes() : START");
        }

        expandSimplifiedEmails(obj);
        expandSimplifiedPhone(obj);

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: expandSimplifiedAttributes() : END");
        }
    }

    /** This method converts the simplified Email Address Provisioning into
     * complex provisioning structure to support the communication with CI.
     **/
    private void expandSimplifiedEmails(Map<String, Object> obj)
            throws ConnectorException {
        // Turns BUSINESS_EMAIL=x into COLL_EMAIL_ADDRESSES=[{PROP_EMAIL_ADDR=x,
        // KEYPROP_E_ADDR_TYPE=BUSN}] and removes the flat key. The account schema must list
        // BUSINESS_EMAIL or the call throws, and a null value leaves the key in place and adds no
        // row. Keys are removed after the loop because removing from obj while iterating its entry
        // set would make the iterator throw ConcurrentModificationException.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: expandSimplifiedEmails() : START");
        }

        List<String> toRemove = new ArrayList<String>();
        List<Map<String, Object>> emailAddresses = new ArrayList<Map<String, Object>>();
        Map<String, Object> emailObj = new HashMap<String, Object>();

        List<Schema.Attribute> attributeNames = this.config.getSchema(
                "account").getAttributes();

        for (Iterator<Map.Entry<String, Object>> i = obj.entrySet().iterator(); i.hasNext();) {

            Map.Entry<String, Object> entry = i.next();
            String key = entry.getKey();
            if (BUSINESS_EMAIL.equals(key)) {
                boolean keyPresent = containsKey(attributeNames, key);
                if (keyPresent) {
                    Object attrVal = entry.getValue();
                    String email = (String) attrVal;
                    if (log.isInfoEnabled()) {
                        log.info("Expanding email address - " + key
                                + " = " + attrVal);
                    }

                    if (null != attrVal) {

                        emailObj.put("PROP_EMAIL_ADDR", email);
                        emailObj.put("KEYPROP_E_ADDR_TYPE", "BUSN");
                        toRemove.add(key);
                    }
                } else {
                    throw new ConnectorException(
                            "Schema mapping is not present for the selected attribute."
                                    + "Please check the mappings.");
                }
            }
        }

        if (!emailObj.isEmpty()) {
            emailAddresses.add(emailObj);
            obj.put(ATTR_EMAIL_ADDRESSES, emailAddresses);
        }

        for (String remove : toRemove) {
            obj.remove(remove);
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: expandSimplifiedEmails() : END");
        }
    }

    /**
     * Exact, case-sensitive match on attribute names.
     */
    public boolean containsKey(List<Schema.Attribute> attributeNames, String key){
    	for(Schema.Attribute attribute : attributeNames){
    		if(attribute.getName().equals(key)){
    			return true;
    		}
    	}
    	return false;
    }

    /** This method converts the simplified Phone Number Provisioning into
     * complex provisioning structure to support the communication with CI.
     **/
    private void expandSimplifiedPhone(Map<String, Object> obj)
            throws ConnectorException {
        // Same steps as for email: BUSINESS_PHONE=n becomes COLL_PERSONAL_PHONE=[{PROP_PHONE=n,
        // KEYPROP_PHONE_TYPE=BUSN}]; the value is kept as given, without a cast to String.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: expandSimplifiedPhone() : START");
        }

        List<String> toRemove = new ArrayList<String>();
        Map<String, Object> phoneObj = new HashMap<String, Object>();
        List<Map<String, Object>> phoneNumbersList = new ArrayList<Map<String, Object>>();

        List<Schema.Attribute> attributeNames = this.config.getSchema(
                "account").getAttributes();

        for (Iterator<Map.Entry<String, Object>> i = obj.entrySet().iterator(); i.hasNext();) {

            Map.Entry<String, Object> entry = i.next();
            String key = entry.getKey();
            if (BUSINESS_PHONE.equals(key)) {
                boolean keyPresent = containsKey(attributeNames, key);
                if (keyPresent) {
                    Object attrVal = entry.getValue();
                    if (log.isInfoEnabled()) {
                        log.info("Expanding email address - " + key
                                + " = " + attrVal);
                    }

                    if (null != attrVal) {

                        phoneObj.put(SUB_ATTR_PERSONAL_PHONE, attrVal);
                        phoneObj.put(SUB_ATTR_PHONE_TYPE, "BUSN");
                        toRemove.add(key);
                    }
                } else {
                    throw new ConnectorException(
                            "Schema mapping is not present for the selected attribute."
                                    + "Please check the mappings.");
                }
            }
        }

        if (!phoneObj.isEmpty()) {
            phoneNumbersList.add(phoneObj);
            obj.put(ATTR_PHONE, phoneNumbersList);
        }

        for (String remove : toRemove) {
            obj.remove(remove);
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: expandSimplifiedPhone() : END");
        }
    }

    private Boolean modAttributesValue(Map<String, Object> attrValueMap, Map<String, Object> obj)
            throws ConnectorException {
        // Writes the email and phone rows into ci and calls save. A false save goes to
        // errorHandler, which throws when the server left messages; otherwise false is returned to
        // updateMap.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: modAttributesValue() : START");
        }
        if (attrValueMap == null) {

            throw new ConnectorException("Data for Add/Update is empty");
        }
        Boolean resultOper = false;

        /**Note:-When any Save operation occurs this isUpdate field is set to true
         * and the errorHandler clears previous warning/error messages**/

        _isUpdate = true;
        // With _isUpdate set, errorHandler deletes pending messages and throws nothing for them;
        // the flag is reset here as well, because errorHandler only clears it when messages were
        // pending.
        errorHandler();
        _isUpdate = false;

        addUpdateEmailPhone(attrValueMap, obj);

        resultOper = ci.save();

        //When there is any errored operation we will have to 
        //show the exception for that and this method below
        //will throw an exception.
        if (!resultOper) {
            errorHandler();
        }
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: modAttributesValue() : END");
        }
        return resultOper;
    }

    // This method will perform addOrset sequence to update Primary fields of Email and Phone
    private void updateEmailPhone(Map<String, Object> current, List<Map<String, Object>> updateList, Object primaryEmail, Object primaryPhone, String entryAttName) throws ConnectorException {
        // Sets the preferred flag on a business row, then inserts the row at the running index of
        // its collection and advances that index. A row counts as a business row when any of its
        // values equals BUSN. Alone in the list it becomes preferred "Y"; among other rows it
        // takes the old business row's flag, or "N" when there was none. Rows of other types are
        // inserted unchanged.
        if (current.containsKey(SUB_ATTR_EMAIL_ADDRESS)) {
            if (current.containsValue(ATTR_BUSN)) {
                if (updateList.size() > 1) {
                    if (primaryEmail == null) {
                        current.put(SUB_ATTR_PRIMARY_EMAIL, "N");
                    } else {
                        current.put(SUB_ATTR_PRIMARY_EMAIL, primaryEmail);
                    }
                } else {
                    current.put(SUB_ATTR_PRIMARY_EMAIL, "Y");
                }
            }
            addOrSetValue(ci, entryAttName, current, _emailCount);
            _emailCount++;

        } else if (current.containsKey(SUB_ATTR_PERSONAL_PHONE)) {
            if (current.containsValue(ATTR_BUSN)) {
                if (updateList.size() > 1) {
                    if (primaryPhone == null) {
                        current.put(SUB_ATTR_PRIMARY_PHONE, "N");
                    } else {
                        current.put(SUB_ATTR_PRIMARY_PHONE, primaryPhone);
                    }
                } else {
                    current.put(SUB_ATTR_PRIMARY_PHONE, "Y");
                }
            }
            addOrSetValue(ci, entryAttName, current, _phoneCount);
            _phoneCount++;
        }
    }

    private List<Map<String, Object>> updateListforEmailPhone(String entryAttName, List<Map<String, Object>> updateList, List<Map<String, Object>> retrieveEmailList, List<Map<String, Object>> retrievePhoneList) throws ConnectorException {
        // Kept existing entries are appended after the new ones. The CI collection is then emptied
        // so it is rebuilt from updateList, from index 0. With a null retained list, only the new
        // entries remain.
        if (ATTR_EMAIL_ADDRESSES.equals(entryAttName)) {
            // E.g. one new business row followed by two kept home rows gives a list of three,
            // which goes back in at indexes 0 to 2.
            if (null != retrieveEmailList && retrieveEmailList.size() > 0) {
                for (int i = 0; i < retrieveEmailList.size(); i++) {
                    updateList.add(retrieveEmailList.get(i));
                }
            }
            deleteAllItems(ATTR_EMAIL_ADDRESSES);
            _emailCount = 0;

        } else if (ATTR_PHONE.equals(entryAttName)) {
            if (null != retrievePhoneList && retrievePhoneList.size() > 0) {
                for (int i = 0; i < retrievePhoneList.size(); i++) {
                    updateList.add(retrievePhoneList.get(i));
                }
            }
            deleteAllItems(ATTR_PHONE);
            _phoneCount = 0;
        }
        return updateList;
    }

    /**This method will first check whether the email and Phone exists or not, if they exist it will reuse them for modifying else
     * it will create new collection
     **/
    private void addUpdateEmailPhone(Map<String, Object> attrValueMap, Map<String, Object> obj) throws ConnectorException {
        // From the current read, splits the existing email and phone rows into business rows,
        // which are dropped but pass on their preferred flag, and other rows, which are kept. When
        // a row lacks the address or number property, that collection counts as empty and none of
        // its rows are kept. Then, for each expanded attribute, the kept rows are appended after
        // the new ones, the CI collection is emptied and all rows are inserted from index 0.
        List<Map<String, Object>> removeEmail = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> removePhone = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> retrieveEmailList = null;
        List<Map<String, Object>> retrievePhoneList = null;
        List<Map<String, Object>> updateList;
        String entryAttName;
        Object entryAttValue;

        Object primaryEmail = null;
        Object primaryPhone = null;

        boolean emailIsEmpty = false;
        boolean phoneIsEmpty = false;
        if (obj.containsKey(ATTR_EMAIL_ADDRESSES)) {
            Object entryAttValue1 = obj.get(ATTR_EMAIL_ADDRESSES);
            retrieveEmailList = asList(entryAttValue1);
            // Rows in obj come from readCollection, which builds them as HashMaps, so the cast
            // holds for maps that read returned.
            for (Iterator<Map<String, Object>> itr = retrieveEmailList.iterator(); itr.hasNext();) {
                Map<String, Object> currentObj = (HashMap<String, Object>) itr.next();
                if (currentObj.containsKey(SUB_ATTR_EMAIL_ADDRESS)) {
                    for (Iterator<Map.Entry<String, Object>> i = currentObj.entrySet().iterator(); i.hasNext();) {
                        Map.Entry<String, Object> entry = i.next();
                        Object value = entry.getValue();
                        if (ATTR_BUSN.equals(value)) {
                            primaryEmail = currentObj.get(SUB_ATTR_PRIMARY_EMAIL);
                            removeEmail.add(currentObj);
                        }

                    }
                } else {
                    emailIsEmpty = true;
                    break;
                }
            }
        }
        if (obj.containsKey(ATTR_PHONE)) {
            Object entryAttValue3 = obj.get(ATTR_PHONE);
            retrievePhoneList = asList(entryAttValue3);
            for (Iterator<Map<String, Object>> itr = retrievePhoneList.iterator(); itr.hasNext();) {
                Map<String, Object> currentObj = (HashMap<String, Object>) itr.next();
                if (currentObj.containsKey(SUB_ATTR_PERSONAL_PHONE)) {
                    for (Iterator<Map.Entry<String, Object>> i = currentObj.entrySet().iterator(); i.hasNext();) {
                        Map.Entry<String, Object> entry = i.next();
                        Object value = entry.getValue();
                        if (ATTR_BUSN.equals(value)) {
                            primaryPhone = currentObj.get(SUB_ATTR_PRIMARY_PHONE);
                            removePhone.add(currentObj);
                        }

                    }
                } else {
                    phoneIsEmpty = true;
                    break;
                }
            }
        }

        if (!emailIsEmpty) {
            if (null != retrieveEmailList) {
                // removeAll works on the list held in obj, so the read map itself loses the
                // business rows as well.
                retrieveEmailList.removeAll(removeEmail);
            }
        } else {
            retrieveEmailList = null;
        }
        if (!phoneIsEmpty) {
            if (null != retrievePhoneList) {
                retrievePhoneList.removeAll(removePhone);
            }
        } else {
            retrievePhoneList = null;
        }

        for (Iterator<Map.Entry<String, Object>> iterator = attrValueMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> entry = iterator.next();
            entryAttName = entry.getKey();
            entryAttValue = entry.getValue();
            // Values from expandSimplifiedEmails and expandSimplifiedPhone are already lists, and
            // asList returns them as they are, so the kept rows are appended to those same lists.
            updateList = asList(entryAttValue);

            updateList = updateListforEmailPhone(entryAttName, updateList, retrieveEmailList, retrievePhoneList);

            for (Iterator<Map<String, Object>> current = updateList.iterator(); current.hasNext();) {
                Map<String, Object> currentMap = (HashMap<String, Object>) current.next();
                updateEmailPhone(currentMap, updateList, primaryEmail, primaryPhone, entryAttName);
            }
        }

    }

    /** Returns a list as it is, wraps any other non-null value in a new list. **/
    private static List asList(Object o) {
        // Null gives null rather than an empty list.
        List list = null;

        if (null != o) {
            if (o instanceof List) {
                list = (List) o;
            } else {
                list = new ArrayList();
                list.add(o);
            }
        }
        return list;
    }

    /** Sets a simple attribute, or inserts the given maps as new items of a collection attribute. **/
    private void addOrSetValue(PeopleSoft.Item ci, String attrName, Object val, int count) throws ConnectorException {
        // For a collection attribute, inserts one new row per map at index count and sets each of
        // its properties by recursion with the same count; for a simple attribute, sets the value
        // on the item. The ci parameter is an item, shadowing the field, so recursive calls set
        // row properties on the newly inserted row. updateEmailPhone passes one row map per call
        // with an increasing count, e.g. 0, 1, 2 for three rows.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: addOrSetValue() : START ");
        }
        
        PeopleSoft.PropertyInfo info = ci.getPropertyInfoByName(attrName);
        // The property info is asked of the item itself, so during recursion row properties are
        // looked up among the row's own infos.
        if (info.isCollection()) {
            List vals = asList(val);
            PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName(attrName);
            PeopleSoft.Item newItem;

            for (Iterator iter = vals.iterator(); iter.hasNext(); ) {
                Map<String, Object> currentMap = (Map) iter.next();
                newItem = collection.insertItem(count);
                for (Iterator<Map.Entry<String, Object>> i = currentMap.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<String, Object> entry = i.next();

                    String name = entry.getKey();
                    Object value = entry.getValue();
                    addOrSetValue(newItem, name, value, count);
                }
            }

        } else {
            
            ci.setPropertyByName(attrName, val);
            if(log.isDebugEnabled())
                  log.debug("Setting Non collection Attribute : "+attrName+" to "+val); 
        }
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: addOrSetValue() : END ");
        }
    }
    // ***************************************************************
    //
    //
    //				Networking and Connection Attributes
    //
    //
    // ***************************************************************
    public String _networkError = "Network not reachable";
    /**
     * Cleared by initializeSchema after its first run; discoverSchema clears it only while it runs.
     */
    private boolean _firstIteration = true;
    /**
     * Read from config in configure and again in getIteratorPartitions; iterate uses it together
     * with _partitionMap to choose the partition branch.
     */
    private boolean _partitionEnabled = false;
    /**
     * Set in configure and may be changed by checkForPeopleCode; decides between the PeopleCode
     * user listing and find in iterate, and whether read asks the dependent CI for job records.
     */
    private boolean _usePeopleCode = false;
    /**
     * Turned on by config or by a successful probe in checkForPeopleCode; makes iterate split the
     * partition statement into a PeopleCode ID range.
     */
    private boolean _usePeopleCodeForPartition = false;
    /**
     * Set by parseException on each parsed exception and read by iterate, getNativeIdentifiers and
     * the iterator's hasNext.
     */
    private boolean _isNetworkError = false;
    /**
     * Set only for the errorHandler call that clears messages before a save.
     */
    private boolean _isUpdate = false;
    // Error Handling Field.
    /** HashMap Containing PeopleSoft Errors and Corresponding Exception **/
    private Map<String, String> mapErrCodesException = new HashMap<String, String>();
    /** HashMap Containing Name - Value sent in Add/Update operations **/
    private Map<String, Object> mapAttVal = new HashMap<String, Object>();
    // ******* General Connector Fields

    private String _ciName;
    /**
     * Separator of the ID lists returned by the PeopleCode helpers; split treats it as a regex.
     */
    private String _idSeparator = "::";
    private String _parentCiName;
    private String _dependentCiName;
    private String _employeeRecordKey = "KEYPROP_EMPL_RCD";
    private String _benefitEligibleRcd = "0";
    /**
     * Get key names per CI name, filled by setKeyValues and read by read.
     */
    private Map<String, List<String>> _ciGetKeys;
    /**
     * Find key names per CI name, filled by setFindKeys on first use.
     */
    private Map<String, List<String>> _ciFindKeys;
    /**
     * Per cache key (a CI name, or a CI name followed by a collection name) the property infos by
     * property name, filled by readItem.
     */
    private Map<String, HashMap<String, PeopleSoft.PropertyInfo>> _methodsCacheMap;
    /**
     * Property-info collections fetched on first use by the one-argument readItem: parent CI,
     * dependent CI, and one shared by any other item.
     */
    private PeopleSoft.PropertyInfoCollection _accntPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _accntPropInfoColDependent;
    private PeopleSoft.PropertyInfoCollection _grpPropInfoCol;

    /**
     * Reused for every reflective call of a method without parameters.
     */
    private Class<?>[] _emptyParams;
    private Object[] _emptyParamsValue;
    /**
     * Attribute names readItem fetches at top level; null until initializeSchema has run.
     */
    private ArrayList<String> _attributes = null;
    /**
     * CI wrappers by name, filled by connectToServer; the field ci points at one of them.
     */
    private HashMap<Object, PeopleSoft.ComponentInterface> _CIMap = new HashMap<Object, PeopleSoft.ComponentInterface>();
    /**
     * Holds the partition from iterate(Partition) for a single iterate call, which sets it back to
     * null when done.
     */
    private HashMap<String, Object> _partitionMap = null;
    private eldevan.connector.peoplesoft.CustomClassLoader _customClassloader;
    /**
     * Tools version read from psjoa.jar and used as the key into versionMapper.
     */
    private String _peopleSoftVersion;
    /**
     * Current CI for every find, get, set and save; normally the parent, and the dependent only
     * while read or discoverSchema works on it.
     */
    private PeopleSoft.ComponentInterface ci;
    private JavaReflection stub;
    /**
     * Result of connect or connectS, cleared by close and checked by testConnection and
     * discoverSchema.
     */
    private boolean serverConnected;


}
