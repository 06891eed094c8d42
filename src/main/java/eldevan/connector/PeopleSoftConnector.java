/*
 * Drives a PeopleSoft application server through its Java session API to read, aggregate and
 * provision accounts and groups via component interfaces (CIs); the API is loaded by reflection
 * from configured jars or from the class path. configure() picks the class loader and reads the
 * tools release, and connectToServer() opens the session. initializeCI or initializeAllCI then
 * obtain the CI handles that each operation keys, gets, finds, creates or saves. Instance fields
 * carry the session, the current CI, the key and property caches, the validated role lists and the
 * request values between these steps, so configure must run before connect and both before any CI
 * work. Failures pass through errorHandler, which turns pending session messages into typed
 * exceptions.
 */
package eldevan.connector;

import connector.common.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Log;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.peoplesoft.CustomClassLoader;
import eldevan.connector.peoplesoft.JavaReflection;
import eldevan.connector.peoplesoft.PeopleSoft;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import eldevan.Connector;
import eldevan.Item;
import eldevan.Schema;
import java.util.TreeSet;
import java.util.regex.Pattern;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Partition;
import java.util.Collection;
import java.util.LinkedList;
import eldevan.Request;
import eldevan.Result;
import eldevan.connector.peoplesoft.PeopleSoftConstants;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/**
 * One instance holds one session and, at any moment, one primary CI whose name is kept in _ciName.
 * The public operations configure and connect lazily while _oAPI is still null, and most of them
 * reset the CI or close the session in a finally block so the next call starts from a cancelled
 * CI.
 */
public class PeopleSoftConnector extends AbstractConnector {

    /**
     * Holds the role lists of the current request under the keys "addRoleList", "removeRoleList",
     * "existRoleList", "modifyRoleList" and "setRoleList". getValidatedRoleList fills it while
     * attributesToMap runs, and setRolesAndRouteControl and isRemoveRoleWithRouteControl read it
     * later when the Roles collection is written.
     */
    private Map<String, List<String>> _validatedMap;

    /**
     * Name of the collection under each role row that holds its route controls; the same name is
     * the request attribute carrying role::routecontrol assignments, which modAttributesValue maps
     * onto the Roles property.
     */
    private String KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls";
    /**
     * Property holding a route control's id inside that collection;
     * expandSimplifiedRolesAndRouteControl also uses it as the map key for each expanded
     * assignment string.
     */
    private String KEY_RTE_CNTL_PROFILE   = "RTE_CNTL_PROFILE";

    /**
     * The API class, loaded through the custom loader or Class.forName. Every public operation
     * tests it for null to decide whether configure and connectToServer still have to run.
     */
    private Class<?> _oAPI;

    /**
     * First interface implemented by the session object; connect, disconnect, getCompIntfc and the
     * message methods are all resolved on it by name.
     */
    private Class<?> _oSession;

    /**
     * Live session returned by createSession; close() sets it back to null after disconnecting, so
     * a later close finds nothing to disconnect.
     */
    private Object _sessObject;

    /**
     * Loader that loaded this connector; close() and the iterator's next() put it back as the
     * thread context loader after work done through the custom loader.
     */
    private ClassLoader _systemClassLoader;

    /**
     * Path of the configured entry whose file name is psjoa.jar, set by validatejarlocations and
     * used only to read the tools release before the main loader is chosen.
     */
    private String psjoa_location;

    /**
     * Loader over all configured jars; it stays null when the API comes from the class path, and
     * several places test it for null before switching the context loader.
     */
    private CustomClassLoader _customClassloader;

    /**
     * Stays null until iterate(Partition) stores the partition under the key "partition";
     * iterate(Filter) builds its ids from that partition only when partition mode is also enabled.
     */
    private HashMap<String, Object> _partitionMap;

    /**
     * Value of the TOOLS_REL field of the version class; it keys versionMapper and decides which
     * change-password property setPassword uses.
     */
    private String _peopleSoftVersion;
    /**
     * Shared empty arrays used for every reflective call that takes no arguments.
     */
    private Class<?>[] _emptyParams;
    private Object[] _emptyParamsValue;
    /**
     * Primary CI of the current object type; most reads, finds, creates and updates set keys and
     * properties on it and call get, find, create or save.
     */
    private PeopleSoft.ComponentInterface _ci;

    /**
     * Route control CI, obtained only for the group object type and only when
     * Roles_RouteControls.componentInterface is configured; otherwise it stays null.
     */
    private PeopleSoft.ComponentInterface _routeControlCI;

    /**
     * Reflection helper handed to every PeopleSoft wrapper built here; setLog and configure keep
     * its log in step with the connector's.
     */
    private JavaReflection _stub;

    /**
     * Result returned by connect or connectS; close() clears it, and testConnection,
     * discoverSchema and iterate refuse to continue while it is false.
     */
    private boolean _serverConnected;

    /**
     * Maps a message key of the form "(setNumber,messageNumber)", as built in errorHandler, to the
     * simple name of the exception throwException should raise for it.
     */
    private Map<String, String> mapErrCodesException;

    /**
     * Collects the attribute values of the current request; throwException derives the object name
     * for not-found and already-exists errors from it, and updateMap and createMap hand it back.
     */
    private Map<String, Object> mapAttVal;

    /**
     * Role ids found by the last group iteration; createRoleAndRouteCntrlSet pairs each of them
     * with every route control id.
     */
    public Set<String>          _rolesNativeIds;


    /**
     * Name of the CI held in _ci; it is also the cache key for get keys, find keys and property
     * infos of that CI's top-level items.
     */
    private String              _ciName;

    /**
     * Route control id to description, filled during group iteration by getIdsFromViewForRC or on
     * demand by fetctRouteControlObject, and read when a role::routecontrol id is turned into an
     * object.
     */
    private Map<String, String> _routeControlWithDescp;


    /**
     * Name of the route control CI; readItem also uses it to tell route control items apart from
     * others when caching their property infos.
     */
    private String                        _ciNameRouteControl;

    /**
     * CI name to the get-key names learned on the first get through setKeyValues, so later gets
     * can set keys from the cache without asking the CI for its key collection again.
     */
    private Map<String, List<String>>     _ciGetKeys;

    /**
     * CI name to its find-key names, learned once by setFindKeys and used to reject filter
     * properties that the CI cannot search on.
     */
    private Map<String, List<String>>     _ciFindKeys;

    /**
     * Cache key to property name to PropertyInfo. Keys are CI names for top-level items and CI
     * name plus collection name for nested rows, so each level keeps its own property list.
     */
    private Map<String, HashMap<String, PeopleSoft.PropertyInfo>> _methodsCacheMap;

    /**
     * Property collections taken from the first account or group item read; later reads of the
     * same object type reuse them instead of asking the item again.
     */
    private PeopleSoft.PropertyInfoCollection _accntPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _grpPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _routeControlUnderRCPropInfoCol;
    /**
     * True once configure sees partitionMode set; nothing in this class turns it off again.
     */
    private boolean                       _partitionEnabled;
    /**
     * Written by parseException and read right after each call to it, to decide whether a failure
     * is rethrown as it stands instead of going through errorHandler.
     */
    private boolean                       _isNetworkError;

    /**
     * Role name to the role object already read, so ids such as ROLE::RC1 and ROLE::RC2 that share
     * a role do not read that role once for each route control.
     */
    private Map<String, Map<String, Object>> _cachedRoleObjectMap;

    /**
     * Tools release to the class loader built for it; connectToServer records the loader after a
     * successful connect, and configure reuses it when the same release is found again.
     */
    public static HashMap<String, CustomClassLoader> versionMapper;

    /**
     * Set to ITERATE by iterate(); read() tests it to skip initializeAllCI because iteration has
     * already connected.
     */
    PsftOperations _psftOpr;

    /**
     * Only ITERATE is assigned in this class; GET is never set here.
     */
    private enum PsftOperations {
        GET, ITERATE
    }

    /**
     * Runs initFields so the stub and the caches exist before setLog or configure is called.
     */
    public PeopleSoftConnector() {
        initFields();
    }

    /**
     * Forwards the log to the reflection stub as well, so reflective calls log to the same place;
     * it depends on initFields having created the stub.
     */
    @Override
    public void setLog(Log log) {
        super.setLog(log);
        _stub.setLog(log);
    }

    /**
     * Same setup as the no-argument constructor, after the base class has taken the configuration
     * and the log.
     */
    public PeopleSoftConnector(ConnectorConfig config, Log log) {
        super(config, log);
        initFields();
    }

    /** Sets up the maps and the reflection stub that both constructors start with. */
    private void initFields() {
        // Only two message keys are mapped; any other pending message leads to a plain
        // ConnectorException holding all the message texts.
        mapErrCodesException = new HashMap<String, String>();
        mapErrCodesException.put("(91,49)", "ObjectAlreadyExistsException");
        mapErrCodesException.put("(91,50)", "ObjectNotFoundException");

        _stub = new JavaReflection();
        _emptyParams = new Class[0];
        _emptyParamsValue = new Object[0];
        // Captured before any thread context loader switch, so close() can put this loader back
        // later.
        _systemClassLoader = this.getClass().getClassLoader();

        _ciGetKeys = new HashMap<String, List<String>>();
        _ciFindKeys = new HashMap<String, List<String>>();
        _methodsCacheMap = new HashMap<String, HashMap<String, PeopleSoft.PropertyInfo>>();
        _validatedMap = new HashMap<String, List<String>>();

        _cachedRoleObjectMap = new HashMap<String, Map<String, Object>>();

        versionMapper = new HashMap<String, CustomClassLoader>();

        _routeControlWithDescp = new HashMap<String, String>();
        _rolesNativeIds = new HashSet<String>();

        // Null means no partition has been handed in, and iterate then takes the filter-based
        // path.
        _partitionMap = null;
        mapAttVal = new HashMap<String, Object>();
    }

    @Override
    public void setObjectType(String type) {
        super.setObjectType(type);
    }

    /**
     * Validates the domain connection password when domain password mode is on, then loads the API
     * class either from the jars listed in jar_locations or from the class path, reading the tools
     * release on the way. The objectType argument is not used, and connectorConfig is only tested
     * for null; settings come from the config field. It must run before connectToServer, which
     * needs _oAPI.
     */
    public void configure(String objectType, ConnectorConfig connectorConfig) throws ConnectorException {
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: configure() : START");

        try {

            _stub.setLog(log);

            // Partition mode can only be switched on here, never off.
            boolean partEnable = config.getBoolean("partitionMode");
            if (partEnable) {
                _partitionEnabled = true;
            }

            if (connectorConfig != null) {

                // A password is required only when domainPassMode is true; the allowed length
                // comes from the MIN and MAX constants, and the error text states the range it
                // expects.
                String psftDomainConnPswd = config.getString("domainConnPassword");
                boolean psftDomainPassEnable = config.getBoolean("domainPassMode");
                if (psftDomainPassEnable) {
                    if (isNothing(psftDomainConnPswd)) {
                        throw new ConnectorException("Domain Connection Password has not been entered.");
                    } else {
                        int domainPassLength = psftDomainConnPswd.length();
                        if (domainPassLength < PeopleSoftConstants.MIN_PASSWORD_LENGTH || domainPassLength > PeopleSoftConstants.MAX_PASSWORD_LENGTH) {
                            throw new ConnectorException("Domain Connection Password should between 8 and 30 characters.");
                        }
                    }
                }

                // jar_locations is a semicolon-separated list of jar paths; when it is blank the
                // API classes must already be on the connector's own class path.
                String url = config.getString("jar_locations");
                if (null != url && url.trim().length() != 0) {
                    // Checks every entry and records the psjoa.jar entry; with no such entry
                    // configuration stops, because the tools release cannot be read.
                    File[] psoft_jar_url = validatejarlocations(url);
                    if (null == psjoa_location) {
                        throw new ConnectorException("Location of psjoa.jar not found");
                    }

                    // The release is read first so that a loader already built for the same
                    // release can be reused from versionMapper instead of opening the jars again.
                    findPeopleToolVersionExternalJar(psjoa_location);
                    _customClassloader = versionMapper.get(_peopleSoftVersion);

                    if (log.isInfoEnabled()) {
                        log.info("dumping PeopleSoft versionmapper  " + versionMapper);
                    }

                    if (null == _customClassloader) {
                        // A new loader is cached in versionMapper only after connectToServer
                        // succeeds, so a failed connect leaves no loader cached for the release.
                        _customClassloader = new CustomClassLoader(psoft_jar_url);
                        if (log.isInfoEnabled()) {
                            log.info("creating new instance of  CustomClassLoader .....");
                        }

                        _customClassloader.setLog(log);
                    } else {
                        if (log.isInfoEnabled()) {
                            log.info("reading the existing classloader " + _customClassloader);
                        }
                    }
                    // Loading the API through this loader ties all later reflective classes to the
                    // configured jars.
                    _oAPI = _customClassloader.loadClass("psft.pt8.joa.API");
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("classloader name is "+_systemClassLoader.toString());
                    }
                    // The release is read after the API class has loaded, because both come from
                    // the same class path.
                    _oAPI = Class.forName("psft.pt8.joa.API");
                    findPeopleToolVersionInternalJar();
                }
            }
        } catch (Exception e) {
            // Any failure, including the validation errors above, is wrapped and given to
            // errorHandler; before a session exists _oSession is null, so errorHandler simply
            // rethrows the wrapped exception.
            if (log.isErrorEnabled()) {
                log.error("Exception while configuring Peoplesoft", e);
            }
            ConnectorException cExp = new ConnectorException(e);
            errorHandler(cExp);
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: configure() : END");
        }
    }

    /**
     * True for null, blank text or the literal string "null".
     */
    private boolean isNothing(String str) {
        return (isNullOrEmpty(str) || "null".equals(str) || " ".equals(str));
    }

    private boolean isNullOrEmpty(String str) {
        if (str == null)
            return true;

        return str.trim().length() == 0;
    }

    /**
     * Opens the session. createSession is a static API method, so it is invoked with a null
     * target, and connect or connectS is then called on the returned session with host:port, user
     * and password. On success the thread context loader moves to the custom loader, and the
     * loader is cached for its release.
     */
    private Method connectToServer() throws ConnectorException {
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: connectToServer() : START");

        String psftHostName = config.getString("host");
        String psftHostPort = config.getString("port");
        // The server path is plain host and port joined by a colon, with no protocol prefix added
        // here.
        String psftAppServerPath = psftHostName + ":" + psftHostPort;
        String psftUserName = config.getString("user");
        String psftUserPassword = config.getString("password");
        String psftDomainConnPswd = config.getString("domainConnPassword");
        boolean psftDomainPassEnable = config.getBoolean("domainPassMode");

        Long l = new Long(1);
        // A null byte array is passed as the fifth argument of both connect signatures.
        byte[] arr = null;
        Method method = null;

        Class<?>[] sessionParams = new Class[] { Long.TYPE, String.class, String.class, String.class, byte[].class };
        Object[] sessionValues = new Object[] { l, psftAppServerPath, psftUserName, psftUserPassword, arr };

        Class<?>[] sessionParamsWithDomainPwd = new Class[] { Long.TYPE, String.class, String.class, String.class, byte[].class, String.class };
        Object[] sessionValuesWithDomainPwd = new Object[] { l, psftAppServerPath, psftUserName, psftUserPassword, arr, psftDomainConnPswd };
        try {
            method = _oAPI.getMethod("createSession", _emptyParams);
            _sessObject = method.invoke(null, _emptyParamsValue);
            // Methods are looked up on the session's first interface rather than on its
            // implementing class, and the same is done for messages in errorHandler.
            _oSession = _sessObject.getClass().getInterfaces()[0];

            // Cancels any CI still held from an earlier session before the new connection replaces
            // it.
            resetCI();
            // connectS, which takes the domain password as a sixth argument, is used only when
            // domain password mode is on and the password is not blank; otherwise the
            // five-argument connect is called.
            if (psftDomainPassEnable && null != psftDomainConnPswd && psftDomainConnPswd.trim().length() > 0) {
                log.info("User has entered Domain Connection Password");
                method = _oSession.getMethod("connectS", sessionParamsWithDomainPwd);
                _serverConnected = (Boolean) method.invoke(_sessObject, sessionValuesWithDomainPwd);
            } else {
                method = _oSession.getMethod("connect", sessionParams);
                _serverConnected = (Boolean) method.invoke(_sessObject, sessionValues);
            }

            // errorHandler() throws only when the session has pending errors or warnings;
            // otherwise execution goes on with _serverConnected false, which testConnection,
            // discoverSchema and iterate check.
            if (!_serverConnected) {
                if (log.isFatalEnabled()) {
                    log.fatal("Connection to the server could not be established...");
                }
                errorHandler();
            }
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: configure() : Connection to the server is successful...");
            }

            // Switching the context loader lets classes resolved through the thread context come
            // from the configured jars; close() puts the system loader back.
            if(null != _customClassloader){
            	Thread.currentThread().setContextClassLoader(_customClassloader);
            }
            if (_customClassloader != null) {
                versionMapper.put(_peopleSoftVersion, _customClassloader);
            }

            if (log.isDebugEnabled())
                log.debug("Current objectType " + objectType);
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception " + e.getMessage());

            // Pending session messages take priority; otherwise the original exception is
            // rethrown.
            errorHandler(new ConnectorException(e));
        }

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: connectToServer() : END");
        // Returns the Method last resolved, connect or connectS; initializeCI reassigns its own
        // parameter, so callers only pass this value through.
        return method;
    }

    /**
     * Sets _ciName before the lookup, so the key caches are addressed by this name even if no
     * handle is returned. getCompIntfc returns null for an unknown CI, which goes to errorHandler
     * and throws only if the session has queued messages.
     */
    public void initializeCI(Method method, String ciName) throws Exception {

        _ciName = ciName;

        Class<?>[] params = new Class[] { String.class };
        Object[] paramsVal = new Object[] { _ciName };

        method = _oSession.getMethod("getCompIntfc", params);
        Object objCI = method.invoke(_sessObject, paramsVal);

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: configure() : Component Interface detected is : " + _ciName);

        if (objCI != null) {
            PeopleSoft psft = new PeopleSoft(_stub);
            _ci = psft.getComponentInterface(objCI);
            if (log.isInfoEnabled())
                log.info("PeopleSoftConnector :: configure() : Component Interface creation is successful: " + _ciName);
        } else {

            if (log.isInfoEnabled())
                log.info("Unable to get the handle to CI " + _ciName);
            errorHandler();
        }
    }

    /**
     * Returns null without touching the session when the CI is optional and its name is blank. A
     * mandatory CI with a blank name raises the error built by createErrorForMandatoryAttribute.
     * testConnection uses it to check the configured CIs, and initializeAllCI uses it for the
     * optional route control CI.
     */
    private PeopleSoft.ComponentInterface getValidatedCI(String ciName, boolean isMandatory, String configAttrName) throws Exception {
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: configure() : Component Interface getting validated and created for : " + ciName);
        }
        Method method = null;
        PeopleSoft.ComponentInterface ci = null;

        if (isMandatory || Util.isNotNullOrEmpty(ciName)) {
            if (Util.isNullOrEmpty(ciName)) {
                createErrorForMandatoryAttribute(configAttrName);
            } else {

                Class<?>[] params = new Class[] { String.class };
                Object[] paramsVals = new Object[] { ciName };

                method = _oSession.getMethod("getCompIntfc", params);
                Object objCI = method.invoke(_sessObject, paramsVals);
                if (objCI != null) {
                    PeopleSoft psft = new PeopleSoft(_stub);
                    ci = psft.getComponentInterface(objCI);

                    if (log.isInfoEnabled()) {
                        log.info("PeopleSoftConnector :: configure() : Component Interface creation is successful: " + ciName);
                    }
                } else {
                    if (log.isInfoEnabled())
                        log.info("Unable to get the handle to CI " + ciName);
                    errorHandler();
                }
            }
        }

        return ci;
    }

    /**
     * Chooses the message from the configuration attribute name; the last branch joins the name to
     * the text with no space. A blank attribute name throws nothing, and getValidatedCI then
     * returns null.
     */
    private void createErrorForMandatoryAttribute(String configAttrName) throws ConnectorException {
        if (Util.isNotNullOrEmpty(configAttrName)) {
            if (configAttrName.equals("account.componentInterface")) {
                throw new ConnectorException("User Component interface is mandatory");
            } else if (configAttrName.equals("group.componentInterface")) {
                throw new ConnectorException("Group Component Interface is mandatory");
            } else {
                throw new ConnectorException(configAttrName + "Component interface is mandatory");
            }
        }
    }

    /**
     * Same as errorHandler(null): it throws only when the session has pending errors or warnings
     * and returns quietly otherwise.
     */
    private void errorHandler() {
        errorHandler(null);
    }

    /**
     * Reads the session's pending messages into a map keyed "(set,number)". If there are any,
     * throwException raises an exception built from them, so session messages take priority over
     * e. With no messages, e is rethrown when given; with neither, the method returns. A failure
     * while reading messages becomes a new ConnectorException.
     */
    private void errorHandler(ConnectorException e) throws ConnectorException {

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: errorHandler() : START");
        if (null != e) {
            if (log.isErrorEnabled()) {
                log.error("Handling exception", e);
            }
        }
        Map<String, String> errorMap = new HashMap<String, String>();

        // Before connect there is no session to ask, so only e can be thrown.
        if (null != _oSession) {
            try {
                Method method = _oSession.getMethod("getErrorPending", _emptyParams);
                Boolean returnValue1 = (Boolean) method.invoke(_sessObject, _emptyParamsValue);
                method = _oSession.getMethod("getWarningPending", _emptyParams);
                Boolean returnValue2 = (Boolean) method.invoke(_sessObject, _emptyParamsValue);

                // A pending warning alone is enough to turn the messages into an exception.
                if (returnValue1 || returnValue2) {
                    method = _oSession.getMethod("getPSMessages", _emptyParams);
                    Object messageCollection = method.invoke(_sessObject, _emptyParamsValue);
                    Class mesgColClass = messageCollection.getClass().getInterfaces()[0];
                    method = mesgColClass.getMethod(("getCount"), _emptyParams);
                    // getCount returns a Long, and item takes a long index from 0 to count-1.
                    Long count = (Long) (method.invoke(messageCollection, _emptyParamsValue));
                    int l = count.intValue();
                    Class[] itemmessages = { Long.TYPE };
                    Method itemMethod = mesgColClass.getMethod(("item"), itemmessages);
                    for (int i = 0; i < l; i++) {
                        Object[] itemmessagesValue = { i };
                        Object obj_psmessage = itemMethod.invoke(messageCollection, itemmessagesValue);
                        Class psmessageClass = obj_psmessage.getClass().getInterfaces()[0];

                        if (null != psmessageClass) {
                            method = psmessageClass.getMethod(("getText"), _emptyParams);
                            String error = (String) method.invoke(obj_psmessage, _emptyParamsValue);
                            method = psmessageClass.getMethod(("getMessageSetNumber"), _emptyParams);
                            Long setNumber = (Long) method.invoke(obj_psmessage, _emptyParamsValue);
                            method = psmessageClass.getMethod(("getMessageNumber"), _emptyParams);
                            Long mesgNumber = (Long) method.invoke(obj_psmessage, _emptyParamsValue);
                            // Builds the key format used in mapErrCodesException: set 91 with
                            // message 50 gives "(91,50)", which throwException turns into
                            // ObjectNotFoundException. A second message with the same pair
                            // overwrites the first.
                            errorMap.put("(" + setNumber + "," + mesgNumber + ")", error);
                            log.info("setNumber " + setNumber + " mesgNumber " + mesgNumber + " error " + error);
                        }
                    }
                }

            } catch (Exception e1) {
                if (log.isErrorEnabled())
                    log.error("in the catch block of ErrorHandler Exception .....", e1);
                throw new ConnectorException(e1);
            }

            if (!errorMap.isEmpty()) {
                // throwException always throws when the map is not empty, so e is never rethrown
                // in that case.
                throwException(errorMap);
            }
        }
        if (null != e) {
            throw e;
        }
    }

    /**
     * Walks the collected messages, adding each to a combined text. The first entry whose key maps
     * to an exception name raises that exception, named through getNativeIdentifier on mapAttVal.
     * If no entry maps, a ConnectorException with every message is thrown. HashMap order is
     * unspecified, so with several messages the iteration order decides which one wins.
     */
    private void throwException(Map<String, String> errorsMap) {
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: throwException() : START");

        if (errorsMap != null) {
            String completeErrorMessage = "";
            for (Map.Entry<String, String> entry : errorsMap.entrySet()) {
                String errorCode = entry.getKey();
                String errorMsg = entry.getValue();
                completeErrorMessage += "ERROR " + errorCode + " : " + errorMsg + " \n";
                String exception = mapErrCodesException.get(errorCode);
                if (exception != null && 0 != exception.length()) {
                    if (exception.equalsIgnoreCase("ObjectNotFoundException")) {
                        if (log.isErrorEnabled()) {
                            log.error("ObjectNotFoundException : " + errorMsg);
                        }
                        throw new ObjectNotFoundException(getNativeIdentifier(mapAttVal));
                    } else if (exception.equalsIgnoreCase("UnsupportedOperationException")) {
                        if (log.isErrorEnabled()) {
                            log.error("UnsupportedOperationException : " + errorMsg);
                        }
                        throw new UnsupportedOperationException(errorMsg);
                    } else if (exception.equalsIgnoreCase("ObjectAlreadyExistsException")) {
                        if (log.isErrorEnabled()) {
                            log.error("ObjectAlreadyExistsException : " + errorMsg);
                        }
                        throw new ObjectAlreadyExistsException(getNativeIdentifier(mapAttVal));
                    }
                }
            }
            if (log.isErrorEnabled()) {
                log.error("completeErrorMessage " + completeErrorMessage);
            }
            throw new ConnectorException(completeErrorMessage);
        } else {
            if (log.isDebugEnabled())
                log.debug("error Map is null");
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: throwException() : END");
    }

    /**
     * Turns backslashes into forward slashes, splits on ";" and turns each part into a File. A
     * part must exist and its path must end in ".jar" (case-sensitive), or a ConnectorException is
     * thrown. A part whose file name is psjoa.jar, in any case, becomes psjoa_location, and the
     * last such part wins. Example: "C:\lib\psjoa.jar;C:\lib\x.jar" gives two Files and
     * psjoa_location "C:/lib/psjoa.jar".
     */
    private File[] validatejarlocations(String jar_location) throws ConnectorException {

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: validatejarlocations() : START");

        File[] arr = null;
        if (null != jar_location && jar_location.length() > 0) {
            String delimiter = ";";
            String newString = jar_location.replaceAll("\\\\", "/");
            // String.split drops trailing empty parts, so a list ending in ";" adds no extra
            // entry.
            String[] data = newString.split(delimiter);

            String name = "psjoa.jar";
            String fileName = null;
            File jarfile = null;

            if (data != null) {
                arr = new File[data.length];
                for (int i = 0; i < data.length; i++) {
                    jarfile = new File(data[i]);
                    if (!jarfile.exists()) {
                        throw new ConnectorException("File does not exist " + jarfile);
                    }

                    if (!data[i].endsWith(".jar")) {
                        throw new ConnectorException("File is not valid jar file " + jarfile);
                    }
                    arr[i] = jarfile;
                    fileName = jarfile.getName();
                    if (fileName.equalsIgnoreCase(name)) {
                        psjoa_location = data[i];
                        if (log.isInfoEnabled()) {
                            log.info("found  the location for psjoa.jar==>" + psjoa_location);
                        }
                    }
                }
            }
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: validatejarlocations() : END");

        return arr;
    }

    /**
     * Loads the version class through a throwaway loader over psjoa.jar alone, so the release is
     * known before the main loader is picked from versionMapper. Any failure is wrapped in a
     * ConnectorException.
     */
    private void findPeopleToolVersionExternalJar(String url) {
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: findPeopleToolVersion() : START");
        try {
            if (null != url) {
                if (log.isInfoEnabled()) {
                    log.info("in findPeopleToolVersion " + url);
                }
                File[] arr = new File[1];
                arr[0] = new File(url);
                CustomClassLoader dummyloader = new CustomClassLoader(arr);
                dummyloader.setLog(log);
                Class<?> versionClass = dummyloader.loadClass("psft.pt8.net.ND");
                if (log.isInfoEnabled())
                    log.info(" versionClass " + versionClass);
                extractPeopleToolVersion(versionClass);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("Exception while finding out PeopleTool version : " + e, e);
            throw new ConnectorException(e);
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: findPeopleToolVersion() : END");
    }

    /**
     * Same as the external-jar variant, but the version class must be reachable through this
     * class's own loader.
     */
    private void findPeopleToolVersionInternalJar() {

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: findPeopleToolVersion() : START");
        try {
            Class<?> versionClass = Class.forName("psft.pt8.net.ND");
            if (log.isInfoEnabled())
                log.info(" versionClass " + versionClass);
            extractPeopleToolVersion(versionClass);
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug("Exception while finding out PeopleTool version : " + e, e);
            throw new ConnectorException(e);
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: findPeopleToolVersion() : END");
    }

    /**
     * Scans the declared fields of the version class for TOOLS_REL and reads it with a null
     * target, so the field must be static. setAccessible lets non-public fields be read. If the
     * field is absent, _peopleSoftVersion keeps its earlier value.
     */
    private void extractPeopleToolVersion(Class<?> versionClass) {
        try {
            Field[] fields = versionClass.getDeclaredFields();
            int fieldsLength = fields.length;
            for (int i = 0; i < fieldsLength; i++) {
                fields[i].setAccessible(true);
                if (fields[i].getName().equals("TOOLS_REL")) {
                    _peopleSoftVersion = (String) fields[i].get(null);
                    if (log.isInfoEnabled())
                        log.info("PeopleToolVersion is  " + _peopleSoftVersion);
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Configures, connects and then asks the session for the account and group CIs as mandatory
     * and for the route control CI as optional. The session is closed in finally whether the test
     * passes or not. The account CI name comes from the typed componentInterface attribute of the
     * current object type.
     */
    @Override
    public void testConnection() throws ConnectorException {

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: testConnection() : START");

        String ciName = null;
        boolean isMandatory = true;
        try {
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
            configure("account", config);
            connectToServer();

            if (_serverConnected) {
                ciName = config.getTypedAttribute("componentInterface", objectType);
                getValidatedCI(ciName, isMandatory, "account.componentInterface");

                ciName = config.getString("group.componentInterface");
                getValidatedCI(ciName, isMandatory, "group.componentInterface");

                ciName = config.getString("Roles_RouteControls.componentInterface");
                getValidatedCI(ciName, !isMandatory, "Roles_RouteControls.componentInterface");
            }

            // A false connect that queued no messages reaches this line without an exception and
            // is reported here.
            if (!_serverConnected) {
                throw new ConnectorException("Connection to server not established.");
            }
        } catch (Throwable t) {
            if (log.isErrorEnabled())
                log.error("Exception in Test connection", t);
            // Without a connection there are no session messages to read, so the failure is
            // wrapped directly; otherwise errorHandler lets pending session messages replace it.
            if (!_serverConnected) {
                throw new ConnectorException(t);
            }
            errorHandler(new ConnectorException(t));
        } finally {
            close();
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: testConnection() : END");
    }

    /**
     * Cancels the CI, disconnects and clears the session and the connected flag. A false
     * disconnect goes to errorHandler, and every exception, including the one errorHandler throws,
     * is wrapped in a ConnectorException. The context loader is put back only when a custom loader
     * is in use.
     */
    @Override
    public void close() {

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: close() : START");
        try {
            resetCI();
            if (null != _sessObject) {
                Method method = _oSession.getMethod("disconnect", _emptyParams);
                Boolean closed = (Boolean) method.invoke(_sessObject, _emptyParamsValue);
                if (!closed) {
                    errorHandler();
                }
                _sessObject = null;
                _serverConnected = false;
            } else {
                if (log.isInfoEnabled())
                    log.info("Session object null");
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        if(null != _customClassloader){
        	Thread.currentThread().setContextClassLoader(_systemClassLoader);;
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: close() : END");
    }

    /**
     * Cancels _ci and only logs failures, so calling it from finally blocks never hides the
     * exception that is already on its way out.
     */
    private void resetCI() {
        if (null != _ci) {
            try {
                if (log.isInfoEnabled()) {
                    log.info("Calling Cancel of Component interface..");
                }
                _ci.cancel();
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Caught exception trying to cancel component interface.", e);
                }
            }
        }
    }


    
    
  /**
   * Same cancel-and-log behaviour for any given CI, such as the route control CI.
   */
  private void resetCI(PeopleSoft.ComponentInterface ci) 
  {
	  if (null != ci)
		  {
		      try
		      {
		          if(log.isInfoEnabled())
		          	log.info("Calling Cancel of Component interface..");
		          ci.cancel();
		      }
		      catch (Exception e)
		      {
		      	if(log.isErrorEnabled())
		      		log.error("Caught exception trying to cancel component interface.", e);
		      }
		  }
  }
  
  /**
   * saveCI already cancels and re-reads the user, so after this call the CI has been saved and
   * re-read twice and stays positioned on id for the next change.
   */
  private void saveCIAndGetHandle(PeopleSoft.ComponentInterface ci,String id) 
  {
      this.saveCI(ci, id);
      this.resetCI(ci);
      this.getCI(ci,id);
  }
  
  /**
   * Saves _ci; a false save goes to errorHandler, which throws only when the session queued
   * messages.
   */
  private void saveCI() 
  {

	   boolean resultOper = _ci.save();
        if (!resultOper)
        { 
            errorHandler();
        }
	  
	};
	
	/**
	 * After the save the CI is cancelled and fetched again for id, so later collection edits work
	 * on the saved state.
	 */
	private void saveCI(PeopleSoft.ComponentInterface ci,String id) 
	{

		   boolean resultOper = ci.save();
	        if (!resultOper)
	        { 
	            errorHandler();
	        }
	        
	        this.resetCI(ci);
	        this.getCI(ci,id);
  };  

  /**
   * Sets the cached get keys from a map holding only the identity value and calls get.
   * setCachedGetKeys writes to _ci, and ci is reassigned to _ci, so the get always runs on _ci
   * whatever CI is passed. It needs get keys already cached under the componentInterface name of
   * the current object type, which happens after the first setGetKeys.
   */
  public void getCI(PeopleSoft.ComponentInterface ci,String id)
  {


    Map<String, Object> dataMap = new HashMap<String, Object>();
    dataMap.put(this.getIdentityAttribute(), id);
     String ciName = this.config.getTypedAttribute("componentInterface", objectType);
      List<String> lstGetKeys = _ciGetKeys.get(ciName);
      setCachedGetKeys(dataMap, lstGetKeys);
      ci = _ci;
      ci.get();
  }

  
	/**
	 * 
     * @ignore 
	  * @see eldevan.AbstractConnector#getSupportedFeatures(java.lang.
	  * String)
	  */
    public List<Feature> getSupportedFeatures(String objectType)
	{

     // The same feature list is returned for every object type.
     List<Feature> features = new ArrayList<Feature>();

     features.add(Feature.CREATE);
     features.add(Feature.GET);
     features.add(Feature.ITERATE);
     features.add(Feature.DELETE);
     features.add(Feature.UPDATE);
     features.add(Feature.SET_PASSWORD);
     features.add(Feature.ENABLE);

     features.add(Feature.DISCOVER_SCHEMA);

     return features;
	}
    
	/**
	 * 
	 * @throws ConnectorException
     * @ignore 
	 * @see eldevan.AbstractConnector#discoverSchema()
	 */
    public Schema discoverSchema() throws ConnectorException {
        // Connects and gets the CIs on first use, then builds the schema from the property infos
        // of _ci. The CI is cancelled in finally whether or not discovery succeeds.
        Schema schema = null;
    	
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: discoverSchema() : START");
	    }

    		// Incase schema discovery needs to be called before 
    		// any other method, establish connection to the server.

    	 try
      {
    		
            // initializeAllCI itself does nothing when _oAPI is already set; this check also skips
            // it when no configuration is present.
            if ( (null != this.config) && ( null == this._oAPI ) ){
                this.initializeAllCI();
            }
            if (!_serverConnected)
            {
            		if (log.isErrorEnabled())
        	    {
                log.error("Connection to the server could not be established...");
        	    }  
                throw new ConnectorException( "Connection to the server could not be established..." );
            }
            
              schema = new Schema();
      		 	  PeopleSoft.PropertyInfoCollection propInfoCollection = _ci.getPropertyInfoCollection();
      	      schema = getPSSchema(propInfoCollection,schema);
      	      
      	  	
      }
      catch (ConnectorException e)
      {
        errorHandler(e);
      }
      finally
      {
        this.resetCI();
      }

    
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: discoverSchema() : END");
	    }
  	
        return schema;
    }
    
    
    
    
 /**
  * Turns each property of the collection into a schema attribute using the numeric type code.
  * Codes 0 and 1 become STRING, 2 and 3 LONG, 4 DATE, 5 TIME, 6 DATETIME, and any other code
  * STRING. A CI with no properties is an error.
  */
 private Schema getPSSchema(PeopleSoft.PropertyInfoCollection propInfoCollection, Schema schema) throws ConnectorException
    {
    
	  	if (log.isInfoEnabled())
		    {
		        log.info("PeopleSoftConnector :: getPSSchema() : START");
		    }

    	  
    	  try
    	  {
    		
		   long attCount = propInfoCollection.getCount();
		   if(attCount == 0)
			   throw new ConnectorException("No attributes found for the Component Interface Specified");
		   
		   for ( long l = 0; l < attCount; ++l){
			    PeopleSoft.PropertyInfo propInfo = propInfoCollection.item(l);
			    String attName = propInfo.getName();
			    long dataType = propInfo.getType();
	      	Schema.Type type=null;
		      
		      switch((int)dataType ){
		      
		          case 0:
		          	type=Schema.Type.STRING;
		              break;
		              
		          case 1:
		          	type=Schema.Type.STRING;
		              break;	  
		              
		          case 2:
		          	type=Schema.Type.LONG;
		              break;
		          
		          case 3:
		          	type=Schema.Type.LONG;
		              break;	  
		         
		          case 4:
		          	type=Schema.Type.DATE;
		              break;
		              
		          case 5:
		          	type=Schema.Type.TIME;
		              break;
		              
		          case 6:
		          	type=Schema.Type.DATETIME;
		              break;


		          default:
		          	type=Schema.Type.STRING;
		              break;
			      } 
		
	          
		      schema.addAttribute(attName,type);
			    
			 // recurse is fixed to false, so collection properties are added as single attributes
			 // and their child properties are not walked.
			 boolean recurse = false;
			 if (recurse){
				  boolean attIsCollection = propInfo.isCollection();
				  if ( attIsCollection ){
				    PeopleSoft.PropertyInfoCollection complexCollection = propInfo.getPropertyInfoCollection();
				    getPSSchema(complexCollection,schema);
				      }
			 	}
		   }
    	 
    	  }
    	   catch (ConnectorException e)
    	   {
				        errorHandler(e);
		    }
    	 
    	  
    	  
    	  if (log.isInfoEnabled())
    	    {
    	        log.info("PeopleSoftConnector :: getPSSchema() : END");
    	    }
    	  
    	  
    	  return schema;
    	  
    }
    

    /**
     * Cleans up an IDTypes value read from PeopleSoft by looking only at its first entry. An empty
     * first entry removes IDTypes. When that entry's first Attributes element is empty, IDTypes is
     * removed if the entry has no IDType, otherwise only the entry's Attributes is removed.
     * Example: [{IDType:"", Attributes:[{}]}] removes IDTypes; [{IDType:"T", Attributes:[{}]}]
     * keeps the entry without Attributes.
     */
    public Map<String, Object> processMapForIDTypesAttribute(Map<String, Object> mapForIDTypes)
    {
		List<HashMap> mapList = (List<HashMap>) mapForIDTypes.get("IDTypes");

    	
		if(!Util.isEmpty(mapList))
		{
	    	if(Util.isEmpty(mapList.get(0)))
	    	{
	    		  mapForIDTypes.remove("IDTypes");
	    	}
	    	else
	    	{
	            Iterator<HashMap> hashMapItr = mapList.iterator();
					if(hashMapItr.hasNext())
					{
	
						Map mapForIDType = hashMapItr.next();
						List<Map> mapListAttributes=(List<Map>) mapForIDType.get("Attributes");
						if(Util.isEmpty(mapListAttributes.get(0)))
				    	{
							if(log.isDebugEnabled())
								log.debug(" Removing the empty attribute values of IDType attribute.");
							
							if(Util.isNullOrEmpty((String) mapForIDType.get("IDType")))
							{
								mapForIDTypes.remove("IDTypes");
							}
							else
							{
								mapForIDType.remove("Attributes");

							}
						}

					}
	    	}// end of outer else

		}//(!Util.isEmpty(mapList))

	 return mapForIDTypes;   
    }    
    
    /**
     * This method is designed to read item on the basis of componentInterface and return attributes in the form of Hash map
     * 
     * @param identity
     * @return returns result of the read operation
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */

    public Map<String, Object> read(String identity) throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException
    {
	    	// Returns the object as a map; the caller gets null when errorHandler absorbed a
	    	// failure without throwing.
	    	Map<String, Object> map = null;
	    	
	    
	    	if (log.isInfoEnabled())
		    {
		        log.info("PeopleSoftConnector :: read(): START");
		    }
	    	
		    // Records the identity for log context before validation, so even a null-id failure is
		    // logged under it.
		    LoggerUtil.setNativeIdentity(identity);
	    	
			if (null == identity)
			{
					throw new IllegalArgumentException("nativeIdentitifier is required");
			}
			if (log.isInfoEnabled())
    	{
    	    log.info(" read() on Native ID :" + identity);
    	}
		
			
			try
      {
    		
			// During iteration iterate() has already connected, so initialization is skipped;
			// otherwise initializeAllCI connects only when _oAPI is null.
			if(_psftOpr !=PsftOperations.ITERATE)
				this.initializeAllCI();
			
				// Group ids may carry a route control suffix, so groups are read through
				// getRolesRouteControl and everything else through getIdentity.
				if("group".equals(objectType) && Util.isNotNullOrEmpty(identity))
				{
					map = getRolesRouteControl(identity);
				}
				else
					map = getIdentity(identity);
	
	  	}
			catch (ObjectNotFoundException e)
			{
			
				// Wrapping keeps the not-found type so the iterator's catch still skips this id.
				throw new ObjectNotFoundException(e);
			}
      catch (ConnectorException e)
      {
    	  if (log.isDebugEnabled())
  	  	{
        log.debug("Exception ", e);
  	  	}
				// Network, timeout and invalid-session failures are rethrown as they are; others
				// go to errorHandler, where pending session messages replace them.
				parseException(e);
      			if(_isNetworkError)
      				throw e;
    	 errorHandler(e);
      }
			catch (Exception e)
			{
				// Any other exception is logged at debug level and then passed to errorHandler().
				if (log.isDebugEnabled())
      	{
        
        log.debug("Exception while read for nativeIdentity " + identity, e);

      	}
				errorHandler(new ConnectorException(e));
			}
      finally
      {
        this.resetCI();
        
      }

    
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: read(): END");
	    }
    
    return map;
}
    
    /**
     * Gets one route control by id on the route control CI, reads it and stores its description in
     * _routeControlWithDescp. If get fails or the read returns nothing, ObjectNotFoundException is
     * thrown.
     */
    private void fetctRouteControlObject(String id) throws ObjectNotFoundException
	{
    	if (log.isDebugEnabled())
			  {
			      log.debug("PeopleSoftConnector :: fetctRouteControlObject()");
			  }
		
		Map<String, Object> routeControlMap =null;
		
		 Map<String, Object> dataMap = new HashMap<String, Object>();
		    dataMap.put("RouteControl", id);
		    

			// Also caches the route control CI's get keys under its own name.
			setGetKeys(_routeControlCI, dataMap, _ciNameRouteControl);
		

		boolean roleId=this._routeControlCI.get();
		if (roleId)
		{
				log.info("Native ID :" + id + " found");
			
		    	routeControlMap=  readItemForRouteControl(_routeControlCI);
		}
		
		if(!Util.isEmpty(routeControlMap))
		{
			if(routeControlMap.containsKey("RouteControl") && routeControlMap.containsKey("RouteControlDescription"))
			{
				// Only a map that has both the id and the description is cached.
				this._routeControlWithDescp.put((String)routeControlMap.get("RouteControl") , (String)routeControlMap.get("RouteControlDescription"));

			}
				this.resetCI(this._routeControlCI);
		}
		else
		throw new ObjectNotFoundException(
		             objectType + " : " + id + " does not exist ");
		

	}
    
    /**
     * Reads a role, and for ids of the form ROLE::RC also the route control's id and description,
     * merging them into one object whose identity is the full id. The role part comes from
     * getIdentity or the role cache. The route control part is added only when its description is
     * known.
     */
    private Map<String, Object> getRolesRouteControl(String identity) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException
    {
    	Map<String, Object> map=null;
    	if (log.isDebugEnabled())
	    {
	        log.debug("PeopleSoftConnector :: getRolesRouteControl(): START \n getRolesRouteControl() on Native ID :"+identity);
	    }
    	
    	try
    	{
			String roleName=identity;
			String routeControlName=null;
			Map<String, Object> routeControlObjectMap=null;
			
			// if the role name has routecontrol as suffix then it will be present after :: e.g.	PM1::PMRC1
			if(identity.indexOf("::")>-1)
			{
				 // Splits at the first "::": "PM1::PMRC1" gives role "PM1" and route control
				 // "PMRC1".
				 roleName= identity.substring(0, identity.indexOf("::"));
				routeControlName= identity.substring( identity.indexOf("::")+2, identity.length());

				
				// Outside iteration the description map can be empty, so only the one route
				// control in this id is fetched.
				if(Util.isEmpty(this._routeControlWithDescp))
				{
					this.fetctRouteControlObject(routeControlName);
				}
				
				if  (this._routeControlWithDescp.containsKey(routeControlName))
				{
					routeControlObjectMap = new HashMap<String, Object>();
					routeControlObjectMap.put("RouteControl", routeControlName);
					routeControlObjectMap.put("RouteControlDescription", this._routeControlWithDescp.get(routeControlName));
					
				}
			}
			Map<String, Object> roleObjectMap = new HashMap<String, Object>();
			
			if(this._cachedRoleObjectMap.containsKey(roleName))
				
				roleObjectMap = this._cachedRoleObjectMap.get(roleName);
			else
			{
				// Each miss replaces the cache with a new single-entry map, so it holds only the
				// last role read; iterate sorts the ids, so ids sharing a role arrive one after
				// another and hit it.
				roleObjectMap = this.getIdentity(roleName);
				this._cachedRoleObjectMap = new HashMap<String, Map<String,Object>>();
				this._cachedRoleObjectMap.put(roleName, roleObjectMap);
			}
			
			// mergeRolesAndRouteControlsMap returns null when the role object has no ROLENAME,
			// which is reported as not found.
			map=  this.mergeRolesAndRouteControlsMap(roleObjectMap, routeControlObjectMap);
			
			if (Util.isEmpty(map))
			{
				throw new ObjectNotFoundException(objectType + " : " + identity + " does not exist ");
			}
			// The identity is overwritten with the composite id, so an aggregated object keeps
			// "PM1::PMRC1" rather than the bare role name.
			map.put(schema.getIdentityAttribute(), identity);
    	}
    	catch (ObjectNotFoundException e)
		{							
			throw e;
		}
		catch (ConnectorException e)
		{
			parseException(e);
				if(_isNetworkError)
					throw e;
			errorHandler(e);
		}

        finally
      {
        this.resetCI();
      }

  
    if (log.isInfoEnabled())
  {
      log.info("PeopleSoftConnector :: getRolesRouteControl(): END");
  }
    
    return map;
   
  }
	/**
	 * Copies the role object and overlays the route control fields, but only when the role object
	 * has ROLENAME; otherwise it returns null. A route control map without a role yields nothing.
	 */
	private Map<String, Object> mergeRolesAndRouteControlsMap(Map<String, Object> roleObjectMap, Map<String, Object> routeControlObjectMap)
	{
		Map<String, Object> resourceObjectMap = null;
		if(!Util.isEmpty(roleObjectMap))
		{
			if(roleObjectMap.containsKey("ROLENAME"))
			{
				resourceObjectMap = new HashMap<String, Object>();
				resourceObjectMap.putAll(roleObjectMap);
				
				if (log.isDebugEnabled())
    	  {					
    			log.debug("Role details populated ");
    	  }
				if(!Util.isEmpty(routeControlObjectMap) )
				{
					resourceObjectMap.putAll(routeControlObjectMap);
					if (log.isDebugEnabled())
    	  	{					
    			log.debug("Route Control details populated ");
    	  	}
				}
			}
		}
		
		return resourceObjectMap;
	}

	

    /**
     * Connects if needed, sets the get keys from a map holding only the identity, and calls get on
     * _ci. A miss raises ObjectNotFoundException. A hit is read into a map, its IDTypes is cleaned
     * up, derived attributes are added and the identity is set. The CI is cancelled in finally.
     */
    private Map<String, Object> getIdentity(String id)
            throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException
    {
    	Map<String, Object> map = null;

    	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: getIdentity(): START");
	    }
    	
		if (null == id)
		{
				throw new IllegalArgumentException("nativeIdentitifier is required");
		}
		if (log.isDebugEnabled())
		{
	    	log.debug(" readIdentity() on Native ID :" + id);
		}


		try
    {	
				       
        if ( null == this._oAPI ){
            this.configure(this.objectType, this.config);
            this.connectToServer();
        }	
        

	        Map<String, Object> dataMap = new HashMap<String, Object>();
	        dataMap.put(this.getIdentityAttribute(), id);
	        // The id is kept in mapAttVal so not-found and already-exists errors raised through
	        // throwException can name the object.
	        mapAttVal.putAll(dataMap);
	    	List<String> lstGetKeys = _ciGetKeys.get(_ciName);
	    	
	        if(null==lstGetKeys)
	        {
	        	// On the first get of this CI the key names come from the CI itself and are
	        	// cached; later gets use the cached list.
	        	setGetKeys(dataMap);
	    	}
	        else
		    {
	        	this.setCachedGetKeys(dataMap, lstGetKeys);		        	
	    	}
	        
	        
	        boolean gotUser = _ci.get();
	        if (!gotUser)
	        {
	            throw new ObjectNotFoundException( " Entity does not exist " + id );
	        }
	        
	        if (log.isInfoEnabled())
    	  {
    		 log.info(objectType + " ID :" + id + " found");
    	  }
	        
	          // readItem drops blank strings, so attributes with empty values are missing from the
	          // map rather than present as "".
	          map = readItem(_ci);
	          map = processMapForIDTypesAttribute(map);
	          buildResourceObjects(map,objectType);
	          // An empty map gets no identity, which lets the iterator treat it as not found.
	          if ( (null != map) && ( !(map.isEmpty()) ) ){
	              map.put(schema.getIdentityAttribute(), id);
	          }
    }
    catch (ObjectNotFoundException e)
    {
    	
      throw new ObjectNotFoundException( " Entity does not exist " + id );
    }
    catch (ConnectorException e)
    {
			parseException(e);
				if(_isNetworkError)
					throw e;
      errorHandler(e);
    }
    finally
    {
      this.resetCI();
    }

    
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: getIdentity(): END");
	    }
    return map;
    }
    
   /**
    * Adds derived attributes in place. For accounts it drops the password properties, sets
    * PrimaryEmailAddress, sets IIQDisabled when AccountLocked is 1, and flattens Roles into
    * roleNames. For groups it flattens three role collections into name lists. The branches test
    * the objectType field; the parameter is consulted only in the last branch.
    */
   private void buildResourceObjects(Map<String, Object> map, String objectType)
   {
	   	if (log.isInfoEnabled())
		    {
		        log.info("PeopleSoftConnector :: buildResourceObjects(): START");
		    }
	   if("account".equals(this.objectType))
  	{
      	map.remove("Password");
      	map.remove("ConfirmPassword");
      	
      	Object emailsObj = map.get("EmailAddresses");
      	if (null != emailsObj)
      	{
          		List emails = asList(emailsObj);
          		if (!emails.isEmpty())
          		{
          	  		String primary = null;
          	  		// The first address flagged "Y" wins; an only address counts as primary even
          	  		// without the flag. Example: [{EmailAddress:a, PrimaryEmail:N},
          	  		// {EmailAddress:b, PrimaryEmail:Y}] gives b. With no match,
          	  		// PrimaryEmailAddress is stored as null.
          	  		for (Object emailObj : emails)
          	  		{
          	      		Map emailMap = (Map) emailObj;
          	      		String address = (String) emailMap.get("EmailAddress");
          	      		String primaryStr = (String) emailMap.get("PrimaryEmail");
          	      		boolean isPrimary  = "Y".equals(primaryStr);
          	      		if ( (null != address) && (isPrimary || 1 == emails.size()) )
          	      		{
          	          		primary = address;
          	          		break;
          	      		}
          	  		}
          	  
          	  		map.put("PrimaryEmailAddress", primary);
          		}
      	}
      	
      	Object acctLock = map.get("AccountLocked");
      	// Compares the string form, so a numeric 1 and the text "1" both disable the account.
      	if ( (null != acctLock) && "1".equals(acctLock.toString()) )
          map.put("IIQDisabled", new Boolean(true));
      	
      	if(map.get("Roles")!=null)
      		this.copyRoleNamesList(map, "Roles", "RoleName_1", "roleNames");
      
	  }
      else if("group".equals(this.objectType))
      {
          this.copyNamesList(map, "PSROLECLASS", "CLASSID", "RolePermissionLists");
          this.copyNamesList(map, "PSROLECANGRANT", "GRANTROLENAME", "Roles that can be granted");
          this.copyNamesList(map, "PSROLEGRANTORVW", "GRANTROLENAME_1", "Roles that can grant");

      }
      
      else if("group".equals(objectType))
      {
          this.copyNamesList(map, "PSROLECLASS", "CLASSID", "RolePermissionLists");
      }
   }
    
   // Flags session, network and timeout failures as network errors; logs anything else.
   public void parseException(Exception e)
	{
		  StringWriter sWriter = new StringWriter();
		  PrintWriter pWriter = new PrintWriter(sWriter);
		  e.printStackTrace(pWriter);
		  
		  String strStackTrace = sWriter.toString();
		  _isNetworkError = false;
		   
		  if (strStackTrace.indexOf("Invalid Session") != -1 
				  || strStackTrace.indexOf("Network Error") != -1
				  || strStackTrace.indexOf("Timeout Error") != -1)
		  {
			  _isNetworkError = true;
		  }
		  else
		  {
    			if (log.isInfoEnabled())
    	  {    		 
    		 log.info("parseException():: Exception is ", e);
    	  } 
		  }

		  
	}
	
       /**
        * Asks _ci for its get-key collection and sets each key from dataMap, allowing null values;
        * the key list is cached under _ciName.
        */
       private void setGetKeys(Map<String, Object> dataMap) throws ConnectorException 
        {

			  	if (log.isDebugEnabled())
			    {
			        log.debug("PeopleSoftConnector :: setGetKeys() : START");
			    }
		  
            PeopleSoft.PropertyInfoCollection getKeys = _ci.getGetKeyInfoCollection();
            setKeyValues(getKeys, dataMap,true,false);

	  	
			  	if (log.isDebugEnabled())
			    {
			        log.debug("PeopleSoftConnector :: setGetKeys() : END");
			    }
        }
       
       /**
        * Same for a given CI, such as the delete CI. The key list is still cached under _ciName,
        * so the given CI is expected to share the primary CI's keys.
        */
       private void setGetKeys(PeopleSoft.ComponentInterface ci,Map<String, Object> dataMap) throws ConnectorException
       {
    	   
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : START");
		    }
	  
        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap,true,false,ci);
	  	
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : END");
		    }
    }
       
     /**
      * Same for a given CI, with the key list cached under the given name so the route control
      * CI's keys stay separate.
      */
     private void setGetKeys(PeopleSoft.ComponentInterface ci,Map<String, Object> dataMap,String ciName) throws ConnectorException
     {
    	   
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : START");
		    }
	  
      PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
      setKeyValues(getKeys, dataMap,true,false,ci,ciName);
	  	
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : END");
		    }
    }

       /**
        * Runs the general form on _ci and caches the key names under _ciName.
        */
       private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj) 
            throws ConnectorException 
       {
    	   setKeyValues(keys, obj, allowNullValue, removeFromObj,null);
       }
       /**
        * Sets every key of the collection on the CI from obj, where a missing value is sent as
        * null only when allowNullValue is true. Keys are removed from obj when removeFromObj is
        * true, so createMap does not set its create keys a second time. Example: create keys [ID]
        * with obj {ID:"u1", Name:"x"} set ID to "u1" and leave {Name:"x"}.
        */
       private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj,PeopleSoft.ComponentInterface ci) 
               throws ConnectorException 
          {
           if (null == obj)
           {
               throw new ConnectorException("Object is required for setting keys.");
           }
           
           if(keys == null)
        	   throw new ConnectorException("Keys on Component Interface are not specified");
           
           ci = (null != ci) ? ci : _ci;
           long keyCount = keys.getCount();
           if (log.isDebugEnabled())
   		    {
               log.debug("No of keys on Component Interface : " + keyCount);
   		    }
           List keyList = new ArrayList<String>();
           
           for ( long i = 0; i < keyCount; ++i)
           {
               PeopleSoft.PropertyInfo keyInfo = keys.item(i);
               String keyName = keyInfo.getName();
               Object keyValue = obj.get(keyName);
       		   if (log.isDebugEnabled())
      		    {
       		   	log.debug("key name : " + keyName + " ,key value : " + keyValue);
      		    }
               
            if ( !allowNullValue && (keyValue == null) )
               {
                 throw new ConnectorException("key '" + keyName + "' not specified");
               }
            ci.setPropertyByName(keyName, keyValue);
            
            if (removeFromObj)
               obj.remove(keyName);
            
            keyList.add(keyName);
           }
           
           // A CI with no keys leaves the cache untouched, so the next call asks the CI again.
           if( !(keyList.isEmpty()) )
           {
        	   _ciGetKeys.put(_ciName, keyList);
        	   if (log.isInfoEnabled())
      		    {
        		   log.info("Initializing the get keys for ci "+_ciName);
      		    }
           }
           
          }
       /**
        * Identical to the previous form except that the key names are cached under ciName instead
        * of _ciName.
        */
       private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj,PeopleSoft.ComponentInterface ci,String ciName) 
               throws ConnectorException 
          {
           if (null == obj)
           {
               throw new ConnectorException("Object is required for setting keys.");
           }
           
           if(keys == null)
        	   throw new ConnectorException("Keys on Component Interface are not specified");
           
           ci = (null != ci) ? ci : _ci;
           long keyCount = keys.getCount();
           if (log.isDebugEnabled())
   		    {
               log.debug("No of keys on Component Interface : " + keyCount);
   		    }
           List keyList = new ArrayList<String>();
           
           for ( long i = 0; i < keyCount; ++i)
           {
               PeopleSoft.PropertyInfo keyInfo = keys.item(i);
               String keyName = keyInfo.getName();
               Object keyValue = obj.get(keyName);
       		   if (log.isDebugEnabled())
      		    {
       		   	log.debug("key name : " + keyName + " ,key value : " + keyValue);
      		    }
               
            if ( !allowNullValue && (keyValue == null) )
               {
                 throw new ConnectorException("key '" + keyName + "' not specified");
               }
            ci.setPropertyByName(keyName, keyValue);
            
            if (removeFromObj)
               obj.remove(keyName);
            
            keyList.add(keyName);
           }
           
           if( !(keyList.isEmpty()) )
           {
        	   _ciGetKeys.put(ciName, keyList);
        	   if (log.isInfoEnabled())
      		    {
        		   log.info("Initializing the get keys for ci "+ciName);
      		    }
           }
           
          }
          
        /**
         * Sets each cached key on _ci from dataMap; a key missing from dataMap is set to null, and
         * any CI name stored with the list is ignored.
         */
        private void setCachedGetKeys(Map<String, Object> dataMap,List<String> keyList) throws ConnectorException 
        {
    	  
        	for(String keyName : keyList)
        	{
        		Object keyValue = dataMap.get(keyName);
        		_ci.setPropertyByName(keyName, keyValue);
        	}
				
        }
       private Map<String, Object> readItem(PeopleSoft.Item item) throws ConnectorException
       {
    	   // The first item of each object type supplies the property collection used for every
    	   // later item of that type; the cache key is _ciName because keyName is passed as null.
    	   if(objectType.equals("account"))
    	   {
    		   if(_accntPropInfoCol == null)
    			   _accntPropInfoCol = item.getPropertyInfoCollection();
			   return this.readItem(item,_accntPropInfoCol,null);
    	   }
    	   else
    	   {
    		   if(_grpPropInfoCol == null)
    			   _grpPropInfoCol = item.getPropertyInfoCollection();
			   return this.readItem(item,_grpPropInfoCol,null);
		   }
    			   
       }
       private Map<String, Object> readItemForRouteControl(PeopleSoft.Item item) throws ConnectorException
       {
    	   // Unlike the other object types, the route control item's property collection is
    	   // fetched again on every call.
    	   _routeControlUnderRCPropInfoCol = null;
			   _routeControlUnderRCPropInfoCol = item.getPropertyInfoCollection();
			   return this.readItem(item, _routeControlUnderRCPropInfoCol, _ciNameRouteControl);
       }


	/**
	 * Reads a parent item from peoplesoft
	 * @param item The item to read in the CI
	 * @param properties The properties of the CI
	 * @param keyName The key under which the property infos are cached
	 * @return A Map containing the key/value pairs of the item
	 * @throws ConnectorException
	 */
	private Map<String, Object> readItem ( PeopleSoft.Item item, PeopleSoft.PropertyInfoCollection properties, String keyName )
			throws ConnectorException {
		// On the first call for a cache key, it walks the given properties, reads each value and
		// caches the PropertyInfo by name. Later calls for that key read only the cached
		// properties, so the first item's property set decides what later items return.
		// Collections come back as lists of maps through readValue.
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: readItem(): START" );
		}

		if ( null == item ) {
			throw new IllegalArgumentException( "No item specified" );
		}

		// Top-level items cache under the primary CI name; readCollection passes the CI name plus
		// the collection name for nested rows.
		if ( null == keyName ) {
			keyName = _ciName;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		HashMap<String, PeopleSoft.PropertyInfo> tempMap = _methodsCacheMap.get( keyName );
		if ( null == tempMap ) {
			tempMap = new HashMap<String, PeopleSoft.PropertyInfo>();
			long numProps = properties.getCount();

			/* Items of the route control CI read their collections under the route control CI name */
			if ( ( _ciNameRouteControl != null ) && ( keyName.equalsIgnoreCase( _ciNameRouteControl ) ) ) {
				for ( long attrCount = 0; attrCount < numProps; attrCount = attrCount + 1 ) {
					PeopleSoft.PropertyInfo propInfo = properties.item( attrCount );
					String name = propInfo.getName();
					tempMap.put( name, propInfo );
					Object value = readValue( keyName, item, propInfo, name );
					// Blank strings are skipped, so the result leaves out empty fields rather than
					// holding "".
					if ( ( value instanceof String ) && isNullOrEmpty( value.toString() ) ) {
						continue;
					} else {
						map.put( name, value );
					}
				}
			} else {
				for ( long attrCount = 0; attrCount < numProps; attrCount = attrCount + 1 ) {
					PeopleSoft.PropertyInfo propInfo = properties.item( attrCount );
					String name = propInfo.getName();
					tempMap.put( name, propInfo );
					Object value = readValue( item, propInfo, name );
					if ( ( value instanceof String ) && isNullOrEmpty( value.toString() ) ) {
						continue;
					} else {
						map.put( name, value );
					}
				}
			}
			// A key is cached only after its first full walk.
			_methodsCacheMap.put( keyName, tempMap );
			if ( log.isInfoEnabled() ) {
				log.info( "Caching method for key " + keyName );
			}
		} else {
			Iterator<String> iter = tempMap.keySet().iterator();

			while ( iter.hasNext() ) {
				String key = iter.next();
				PeopleSoft.PropertyInfo val = tempMap.get( key );
				Object value = readValue( item, val, key );
				if ( ( value instanceof String ) && isNullOrEmpty( value.toString() ) ) {
					continue;
				} else {
					map.put( key, value );
				}
			}
		}

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: readItem(): END" );
		}
		return map;
	}

	/**
	 * Copy the names of a list inside of an entry into the root object of the record
	 * @param obj original Object containing the list
	 * @param attrName attribute name
	 * @param subAttrName name of the sub attribute for mapping
	 * @param roAttrName root attribute name for mapping
	 */
	@SuppressWarnings("unchecked")
	private void copyNamesList (Map<String, Object> obj, String attrName, String subAttrName, String roAttrName ) {
		// Collects subAttrName from each row of the list under attrName into a new list stored at
		// roAttrName, skipping rows where it is null. Example: PSROLECLASS [{CLASSID:"A"},
		// {CLASSID:null}] gives RolePermissionLists ["A"]. An absent or empty list adds nothing.
		Object attrValObj = obj.get( attrName );
		if ( null != attrValObj ) {

			List<?> primaryList = ( List<?> ) asList( attrValObj );
			if ( !primaryList.isEmpty() ) {
				List<String> names = new ArrayList<String>();
				obj.put( roAttrName, names );

				for ( Object current : primaryList ) {
					Map<? extends String, Object> tmpMap = ( Map<? extends String, Object> ) current;
					String nameResult = ( String ) tmpMap.get( subAttrName );
					if ( nameResult != null ) {
						names.add( nameResult );
					}
				}
			}
		}
	}

	/**
	 * Copy the names of a list inside of an entry into the root object of the record for names attribute of PeopleSoft
	 * @param obj original Object containing the list
	 * @param attrName attribute name
	 * @param subAttrName name of the sub attribute for mapping
	 * @param roAttrName root attribute name for mapping
	 */
	private void copyRoleNamesList (Map<String, Object> obj, String attrName, String subAttrName, String roAttrName ) {
		// An absent attribute leaves the record unchanged.
		Object attrValObj = obj.get( attrName );
		if ( null != attrValObj ) {

			addRoleNameAndRoleAndRoutecontrol( obj, attrValObj, subAttrName, roAttrName );
		}
	}

	/**
	 * Adds the role names, and the role and route control combinations, to the root object of the record
	 * @param obj original Object containing the list
	 * @param attrValObj value of the list attribute
	 * @param subAttrName name of the sub attribute for mapping
	 * @param roAttrName root attribute name for mapping
	 */
	@SuppressWarnings("unchecked")
	private void addRoleNameAndRoleAndRoutecontrol ( Map<String, Object> obj, Object attrValObj, String subAttrName, String roAttrName ) {
		// Builds roleNames from the Roles rows. A row with a role name and route control rows
		// contributes ROLE::RC for each route control that has a profile, but only when a route
		// control CI is configured; otherwise it contributes the bare role. Rows without route
		// controls add their role name directly. Example: PM1 with route controls A and B gives
		// "PM1::A" and "PM1::B".
		List<?> primaryList = ( List<?> ) asList( attrValObj );
		if ( !primaryList.isEmpty() ) {
			List<String> names = new ArrayList<String>();
			// A set collapses the repeated bare role that a role with several route controls
			// produces when no route control CI is configured.
			Set<String> rolesAndRouteControl = new HashSet<String>();
			obj.put( roAttrName, names );
			String routeControlCIName = config.getString( "Roles_RouteControls.componentInterface" );
        	boolean isRCCIFound = Util.isNotNullOrEmpty( routeControlCIName );
			for ( Object current : primaryList ) {
				Map<? extends String, Object> tmpMap =  ( Map<? extends String, Object> ) current;
				String nameResult = ( String ) tmpMap.get( subAttrName );
				Object rtControlObject = tmpMap.get( KEY_RTE_CNTL_USER_VIEW );
				if ( log.isDebugEnabled() ) {
					log.debug( "Route control object is " + rtControlObject );
				}
				List<Map<? extends String, Object>> rtControlList = ( ( null != rtControlObject ) ? ( List<Map<? extends String, Object>> ) rtControlObject : null );
				if ( Util.isNotNullOrEmpty( nameResult ) && !Util.isEmpty( rtControlList ) ) {
					for ( Map<? extends String, Object> rtControlMap : rtControlList ) {
						String rtControlProfile = ( String ) rtControlMap.get( KEY_RTE_CNTL_PROFILE );
						if(Util.isNotNullOrEmpty( rtControlProfile) && isRCCIFound) {
							rolesAndRouteControl.add( nameResult + "::" + rtControlProfile );
						}else {
							rolesAndRouteControl.add( nameResult);
						}
					}
				} else {
					if ( nameResult != null ) {
						names.add( nameResult );
					}
				}
			}
			if ( !Util.isEmpty( rolesAndRouteControl ) ) {
				names.addAll( rolesAndRouteControl );
			}
		}
	}

	/**
	 * Fetches the value of a property depending on the type
	 * @param item The PeopleSoft item to read
	 * @param propInfo The property information passed in
	 * @param propInfo_name The name of the property info
	 * @return An Object representing the value returned
	 * @throws ConnectorException
	 */
	private Object readValue ( PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo, String propInfo_name )
			throws ConnectorException {
		// A collection property becomes a list of maps, one per row, read recursively; any other
		// property is read as its value.
		Object value = null;
		boolean isCollection = propInfo.isCollection();
		if ( isCollection )
		{
			PeopleSoft.DataCollection collection = item
					.getCollectionPropertyByName( propInfo_name );

			value = readCollection( collection, propInfo, propInfo_name );
		} else {
			value = item.getPropertyByName( propInfo_name );
		}
		return value;
	}

	/**
	 * Reads a collection in peoplesoft APIs
	 * @param collection The PeopleSoft data collection to read
	 * @param info The propertyinfo to read
	 * @return A list detailing out the entries in the collection
	 * @throws ConnectorException
	 */
	private List<Map<String, Object>> readCollection ( PeopleSoft.DataCollection collection,
			PeopleSoft.PropertyInfo info, String name ) throws ConnectorException {
		// Each row is read through readItem with the key _ciName plus the collection name, so each
		// nested collection caches its own property infos; an empty collection gives an empty
		// list.
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): START" );
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		long size = collection.getCount();
		String key = _ciName + name;
		for ( long count = 0; count < size; count = count + 1 )
		{
			PeopleSoft.Item currItem = collection.getItem( count );
			list.add( readItem( currItem, info.getPropertyInfoCollection(), key ) );
		}

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): END" );
		}
		return list;
	}

	/**
	 * Fetches the value of a property depending on the type, caching collections under the given CI name
	 * @param ciForRoleName The CI name used for the cache key of collections
	 * @param item The PeopleSoft item to read
	 * @param propInfo The property information passed in
	 * @param propInfo_name The name of the property info
	 * @return An Object representing the value returned
	 * @throws ConnectorException
	 */
	private Object readValue ( String ciForRoleName, PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo,
			String propInfo_name ) throws ConnectorException {
		// Same as the two-argument form, but nested collections are cached under the given CI name
		// instead of _ciName.
		Object value = null;
		boolean isCollection = propInfo.isCollection();
		if ( isCollection )
		{
			PeopleSoft.DataCollection collection = item
					.getCollectionPropertyByName( propInfo_name );

			value = readCollection( ciForRoleName, collection, propInfo, propInfo_name );
		} else {
			value = item.getPropertyByName( propInfo_name );
		}
		return value;
	}

	/**
	 * Reads a collection in peoplesoft APIs, caching under the given CI name
	 * @param ciForRoleName The CI name used for the cache key
	 * @param collection The PeopleSoft data collection to read
	 * @param info The propertyinfo to read
	 * @return A list detailing out the entries in the collection
	 * @throws ConnectorException
	 */
	private List<Map<String, Object>> readCollection ( String ciForRoleName, PeopleSoft.DataCollection collection,
			PeopleSoft.PropertyInfo info, String name ) throws ConnectorException {
		// The cache key is the given CI name plus the collection name, separate from the primary
		// CI's keys.
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): START" );
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		long size = collection.getCount();
		String key = ciForRoleName + name;
		for ( long count = 0; count < size; count = count + 1 )
		{
			PeopleSoft.Item currItem = collection.getItem( count );
			list.add( readItem( currItem, info.getPropertyInfoCollection(), key ) );
		}

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: collectionToMap(): END" );
		}
		return list;
	}

	/**
	 * Connects to the server and initializes the CIs for the current object type
	 * @throws ConnectorException
	 */
	private void initializeAllCI () throws ConnectorException {
		// Runs only while _oAPI is null: configures, connects and gets the CIs for the object
		// type. Accounts use the typed componentInterface attribute. Groups first get the optional
		// route control CI, then the group CI. Any other object type gets no primary CI. Every
		// failure is wrapped in a ConnectorException.
		String ciName = null;
		boolean isMandatory = true;
		try {
			if ( null == _oAPI ) {
				configure( objectType, config );
				Method method = connectToServer();
				if ( "account".equals( objectType ) ) {
					ciName = config.getTypedAttribute( "componentInterface", objectType );
				} else if ( "group".equals( objectType ) ) {
					_ciNameRouteControl = config.getString( "Roles_RouteControls.componentInterface" );
					_routeControlCI = getValidatedCI( _ciNameRouteControl, !isMandatory,
							"Roles_RouteControls.componentInterface" );
					ciName = config.getString( "group.componentInterface" );
				}
				if ( Util.isNotNullOrEmpty( ciName ) ) {
					initializeCI( method, ciName );
				}
			}
		} catch ( Exception e ) {
			throw new ConnectorException( e );
		}
	}

	/**
	 * Collects all matching ids up front, then reads one object per hasNext through the returned
	 * iterator, which reuses the open session. Ids come from the partition statement, from the
	 * CI's id view or, when the view yields none, from find-based searches.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate ( Filter filter )
			throws ConnectorException, UnsupportedOperationException {

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: iterate() : START" );
		}

		// This empty set is handed to getIdsFromView, which returns it unchanged when the view
		// gives nothing.
		Set<String> nativeIds = new HashSet<>();
		Set<String> rcIds = new HashSet<>();
		// Marks the operation so that read(), called by the iterator for every id, does not
		// initialize again.
		_psftOpr = PsftOperations.ITERATE;
		try {
			initializeAllCI();
			if ( !_serverConnected ) {
				throw new ConnectorException( "Connection to server not established." );
			}
			if ( _partitionEnabled && ( null != _partitionMap ) ) {
				nativeIds = getIdsFromPartition();
			} else {
				if ("group".equals( objectType )) {
				    nativeIds = getIdsFromView( filter, nativeIds );
				    if ( config.getString( "Roles_RouteControls.componentInterface" ) != null ) {
				    	// Role ids are stored before any pairing, because
				    	// createRoleAndRouteCntrlSet pairs every stored role with every route
				    	// control.
				    	_rolesNativeIds = nativeIds;
				    	if ( _routeControlCI != null ) {
				    		rcIds = getIdsFromViewForRC( filter );
				    		// Without route controls the role ids are kept as they are
				    		if ( !Util.isEmpty( rcIds ) ) {
				    			// Each role appears both alone and paired with every route
				    			// control: roles {R1, R2} and route controls {A} give {R1, R1::A,
				    			// R2, R2::A}.
				    			nativeIds = createRoleAndRouteCntrlSet( rcIds );
				    		}
				    	}
				    }
				}else if ("account".equals( objectType ) ) {
					nativeIds =getIdsFromView( filter, nativeIds );
				}
				// An empty view result falls back to find, which searches by finer STARTS_WITH
				// prefixes when a search returns 300 or more rows.
				if ( Util.isEmpty( nativeIds ) ) {
					getNativeIdentifiers( filter, nativeIds );
				}
			}
		}
		catch ( ConnectorException e ) {
			errorHandler( e );
		}
		finally {
			resetCI();
		}

		if ( log.isInfoEnabled() )
		{
			log.info( "PeopleSoftConnector :: iterate() : END" );
		}

		/* Sort the ids so that the objects are aggregated in order */
		TreeSet<String> sortedIds = new TreeSet<>( nativeIds );

		return new FilteredIterator( new PeopleSoftIterator( sortedIds.iterator(), objectType ), filter );
	}

	/** Generates a custom Set based on the roles and route control together
	 * @param rcIds
	 * @return Set, or null when there are no route control ids
	 * @throws ConnectorException
	 */
	public Set<String> createRoleAndRouteCntrlSet ( Set<String> rcIds ) throws ConnectorException {
		// Pairs every stored role id with every route control id and keeps the bare role too; it
		// returns null when rcIds is empty.
		Set<String> nativeIds = null;
		if ( !( Util.isEmpty( rcIds ) ) ) {
			nativeIds = new HashSet<>();
			for ( String roleId : _rolesNativeIds ) {
				for ( String routeControlId : rcIds ) {
					nativeIds.add( roleId + "::" + routeControlId );
				}
				nativeIds.add( roleId );
			}
		}
		return nativeIds;
	}

	/**
	 * Expands a partition statement such as "A-F" into the characters A through F and runs one
	 * identity STARTS_WITH search per character, gathering all ids. A missing partition gives an
	 * empty set; a partition without a statement is an error.
	 */
	public Set<String> getIdsFromPartition () throws ConnectorException {
		Partition partition = null;
		Set<String> nativeIds = new HashSet<>();
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector: Partiton is enabled for this paticular appliaction.." );
		}

		partition = ( Partition ) _partitionMap.get( "partition" );
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector: Partition is " + partition );
		}
		if ( null != partition ) {
			String partitionStmt = ( String ) partition.getAttribute( "partitionStatement" );
			if ( null == partitionStmt ) {
				throw new ConnectorException( "A partition configured during iteration, but the partition did not "
						+ "contain a statement to execute." );
			}

			if ( log.isInfoEnabled() ) {
				log.info( "PeopleSoftConnector: Partition statememnt is " + partitionStmt );
			}

			// validatePartition accepts only three characters with '-' in the middle, so the first
			// and last characters are the range bounds.
			if ( validatePartition( partitionStmt ) ) {
				char firstVal = partitionStmt.charAt( 0 );
				char lastVal = partitionStmt.charAt( ( partitionStmt.length() - 1 ) );
				char[] arr = formCharArray( firstVal, lastVal );
				for ( char c : arr ) {
					Filter newFilter = new Filter();
					if ( log.isInfoEnabled() ) {
						log.info( "Character under scan " + c );
					}
					newFilter.add( getIdentityAttribute(), Filter.Operator.STARTS_WITH, Character.toString( c ) );
					getNativeIdentifiers( newFilter, nativeIds );
				}
				if ( log.isInfoEnabled() ) {
					log.info( "Data till now " + nativeIds );
				}

				if ( log.isDebugEnabled() ) {
					log.debug( "Native Ids fetched till now is " + nativeIds );
				}

			}
		}
		return nativeIds;
	}

	/**
	 * Fetches the native ids through the CI's id view
	 * @param filter
	 * @param nativeIds ids returned when the view gives none
	 * @return the native ids
	 * @throws ConnectorException
	 */
	private Set<String> getIdsFromView ( Filter filter, Set<String> nativeIds ) throws ConnectorException {
		// Runs find with the filter's keys. If find returns rows, the first row's identity becomes
		// the get key so that get() positions the CI, and getIds then returns every id joined by
		// the delimiter. A failure in that second step is only logged, and nativeIds is returned
		// unchanged.
		if ( log.isDebugEnabled() ) {
			log.debug( "PeopleSoftConnector :: getIdsFromView() : START" );
		}
		PeopleSoft.DataCollection objects = null;
		setFindKeys( filter );

		try {
			objects = _ci.find();
			if ( null != objects && objects.getCount() > 0 ) {
				PeopleSoft.Item currentObject = objects.getItem( 0 );
				String nativeId = ( String ) currentObject.getPropertyByName( schema.getIdentityAttribute() );
				// The find state is cancelled before the get keys are set for the single row used
				// to position the CI.
				resetCI();
				// Check whether the native id value has actually been returned
				if ( Util.isNotNullOrEmpty( nativeId ) ) {
					// set all search keys to fetch complete object
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put( getIdentityAttribute(), nativeId );
					setGetKeys( dataMap );
				}
			}
			/* Try to get the attribute for userids */
			try {
				String delimiter = config.getString( "delimiter" );

				if ( Util.isNullOrEmpty( delimiter ) ) {
					// A fixed default is used when no delimiter is configured; convertStringToSet
					// splits on the same value.
					delimiter = "$@!l";
				}
				_ci.get();
				String userIds = _ci.getIds( delimiter );
				if ( Util.isNotNullOrEmpty( userIds ) ) {
					nativeIds = convertStringToSet( userIds, delimiter );
				}
			} catch ( Exception e ) {
				if ( log.isWarnEnabled() ) {
					log.warn( "No improved User aggregation, because - " + e.getMessage() );
				}
			}
		} catch ( Exception e ) {
			if ( log.isErrorEnabled() ) {
				log.error( "Exception " + e.getMessage() );
			}
			throw new ConnectorException( e );
		}
		finally {
			resetCI();
		}
		return nativeIds;
	}

	/**
	 * Fetches the route control ids and their descriptions through the route control CI
	 * @param filter
	 * @return the route control ids
	 * @throws ConnectorException
	 */
	private Set<String> getIdsFromViewForRC ( Filter filter ) throws ConnectorException {
		// Same approach on the route control CI. Every id also fills _routeControlWithDescp with
		// its description, or "" when none is given. A failure while reading the id string is only
		// logged and gives an empty set.
		if ( log.isDebugEnabled() ) {
			log.debug( "PeopleSoftConnector :: getIdsFromViewForRC() : START" );
		}
		PeopleSoft.DataCollection objects = null;
		Set<String> rcIds = new HashSet<>();
		setFindKeys( _ciNameRouteControl, filter );

		try {
			objects = _routeControlCI.find();
			if ( null != objects && objects.getCount() > 0 ) {
				PeopleSoft.Item currentObject = objects.getItem( 0 );
				String nativeId = ( String ) currentObject.getPropertyByName( "RouteControl" );
				resetCI( _routeControlCI );
				// Check whether the native id value has actually been returned
				if (Util.isNotNullOrEmpty( nativeId ) ) {
					// set all search keys to fetch complete object
					Map<String, Object> dataMap = new HashMap<String, Object>();
					dataMap.put( "RouteControl", nativeId );
					setGetKeys( _routeControlCI, dataMap, _ciNameRouteControl );
				}
			}
			/* Try to get the route control ids */
			try {
				String rcNameAndDescSeparator = config.getString( "delimiter" );

				if ( Util.isNullOrEmpty( rcNameAndDescSeparator ) ) {
					rcNameAndDescSeparator = "$@!l";
				}
				// Entries are separated by the delimiter written twice, and inside an entry the id
				// and the description by a single delimiter. With "|": "RC1|Desc1||RC2" splits
				// into "RC1|Desc1" and "RC2", giving RC1→Desc1 and RC2→"".
				String routeControlsSeparator = rcNameAndDescSeparator + rcNameAndDescSeparator;

				_routeControlCI.get();
				String routeControlIds = _routeControlCI.getIds( rcNameAndDescSeparator );
				if ( log.isDebugEnabled() ) {
					log.debug( "routeControlIds" + routeControlIds );
				}
				if ( Util.isNotNullOrEmpty( routeControlIds ) ) {

					String[] routeControls = routeControlIds.split( Pattern.quote( routeControlsSeparator ) );
					/* If RC contains Description, then it will be split into RC and description else it will be set as RC and description will be set to ""*/
					for ( String routeCs : routeControls ) {
						String[] rcWithDescp = routeCs.split( Pattern.quote( rcNameAndDescSeparator ) );
						if ( rcWithDescp.length > 1 ) {
							_routeControlWithDescp.put( rcWithDescp[0], rcWithDescp[1] );
						} else if ( rcWithDescp.length == 1 ) {
							_routeControlWithDescp.put( rcWithDescp[0], "" );
						}
						rcIds.add( rcWithDescp[0] );
					}
				}
			} catch ( Exception e ) {
				if ( log.isWarnEnabled() ) {
					log.warn( "No improved Route Control aggregation, because - " + e.getMessage() );
				}
			}
		} catch ( Exception e ) {
			if ( log.isErrorEnabled() ) {
				log.error( "Exception " + e.getMessage() );
			}
			throw new ConnectorException( e );
		}
		finally {
			resetCI( _routeControlCI );
		}
		return rcIds;
	}

	/**
	 * Splits the value at the delimiter into a set of trimmed, non-empty entries
	 * @param value
	 * @param delimiter
	 * @return the set of entries
	 */
	private Set<String> convertStringToSet ( String value, String delimiter ) {
		// Splits on the delimiter taken literally, because Pattern.quote keeps characters such as
		// "$" from acting as regex syntax. Entries are trimmed and blanks dropped: "A,, B ," with
		// "," gives {A, B}.
		Set<String> convertedSet = new HashSet<>();
		if ( null != ( Util.getString( value ) ) ) {
			String[] values = value.split( Pattern.quote( delimiter ) );
			if ( values.length > 0 ) {
				for ( int i = 0; i < values.length; i++ ) {
					String val = values[i].trim();
					if ( val.length() > 0 ) {
						convertedSet.add( val );
					}
				}
			}
		}

		return convertedSet;
	}

	/**
	 * Lazily turns sorted ids into objects: hasNext reads the next id that exists and keeps it,
	 * and next returns that object. next must follow a successful hasNext, since it returns
	 * whatever the last hasNext loaded.
	 */
	private class PeopleSoftIterator implements Iterator<Map<String, Object>> {
		private Iterator<String> nativeIdsIterator;
		private Map<String, Object> iteratedObject = null;
		protected String _objectType;


		public PeopleSoftIterator (Iterator<String> idIterator, String objectType ) {
			this.nativeIdsIterator = idIterator;
			this._objectType = objectType;
		}


		@Override
		public boolean hasNext () {
			// Clears the log identity so a failure before the next id is set is not tagged with
			// the previous id.
			boolean foundNextObject = false;
			LoggerUtil.unsetNativeIdentity();
			try {
				foundNextObject = populateObject( foundNextObject );
			}  catch ( Exception e ) {

				if ( log.isWarnEnabled() ) {
					log.warn( "Aggregation failed with exception", e );
				}
				// Any failure, including one already wrapped, ends the iteration as a
				// ConnectorException.
				throw new ConnectorException( e );
			}
			return foundNextObject;
		}

        /**
         * Reads the next existing object, skipping ids whose object does not exist
         * @param foundNextObject
         * @return boolean
         */
        private boolean populateObject (boolean foundNextObject) {
            // Moves through ids until one reads to a non-empty object or the ids run out. Ids that
            // are not found, or that read to an empty map, are skipped. The context loader is
            // switched to the custom loader before each read and put back in next().
            while ( !foundNextObject ) {
                try {
                    foundNextObject = this.nativeIdsIterator.hasNext();
                    if ( foundNextObject ) {
                        String nativeIdentifier = this.nativeIdsIterator.next();

                        if ( null != _customClassloader ) {
                            Thread.currentThread().setContextClassLoader( _customClassloader );
                        }
                        LoggerUtil.setNativeIdentity( nativeIdentifier );
                        this.iteratedObject = read( nativeIdentifier );
                        if (Util.isEmpty( this.iteratedObject ) ) {
                            if ( log.isWarnEnabled() ) {
                                log.warn( this._objectType + " : " + nativeIdentifier + " does not exist " );
                            }
                            // Thrown only to be caught just below, so an empty object is skipped
                            // like a missing one.
                            throw new ObjectNotFoundException( this._objectType + " does not exist " + nativeIdentifier );

                        }
                    } else {
                        if ( log.isErrorEnabled() ) {
                            log.error( "All objects aggregated. Breaking the loop" );
                        }
                        break;
                    }
                } catch ( ObjectNotFoundException e ) {
                    foundNextObject = false;
                } catch ( Exception e ) {
                    throw new ConnectorException( e );
                }
            }
            return foundNextObject;
        }

        @Override
		public Map<String, Object> next () {
			// The system loader is restored here rather than in hasNext, so the caller works on
			// the object with the connector's own loader active.
			if ( null != this.iteratedObject ) {
				if ( null != _customClassloader ) {
					Thread.currentThread().setContextClassLoader( _systemClassLoader );
				}
				if ( log.isDebugEnabled() ) {
					log.debug( this._objectType + " aggregated : " + this.iteratedObject.get( getIdentityAttribute() ) );
				}
				return this.iteratedObject;
			}
			throw new RuntimeException( "Null object received.. " );
		}

		@Override
		public void remove () {
			throw new UnsupportedOperationException( "Remove not implemented." );

		}

	}

	/**
	 * Stores the partition for iterate(Filter) to pick up through _partitionMap and iterates with
	 * no filter; the local objectType is not passed on.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate ( Partition partition ) throws ConnectorException,
			UnsupportedOperationException {

		String objectType = partition.getObjectType();
		Filter filter = null;

		/* Default to account */
		if ( objectType == null )
			objectType = "account";

		_partitionMap = new HashMap<String, Object>();
		_partitionMap.put( "partition", partition );
		return iterate( filter );
	}

	/**
	 * Builds one partition per non-null configured statement, named like "Account partition 1 of
	 * 2. Statement = A-M", for the current object type. It returns null rather than an empty list
	 * when partition mode is off or no statement is usable, and a value that is not a List is an
	 * error.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Partition> getIteratorPartitions ( int suggestedPartitionCount, Filter filter, Map<String, Object> ops )
			throws ConnectorException {
		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector :: getIteratorPartitions() : END" );
		}
		Partition partition = null;
		List<Partition> partitions = new ArrayList<Partition>();

		if ( log.isInfoEnabled() ) {
			log.info( "PeopleSoftConnector: partition enabled in getIteratorPartitions is " + _partitionEnabled );
		}

		// Connecting here means the CIs already exist when the partitions are iterated.
		if ( null == _oAPI ) {
			initializeAllCI();
		}

		if ( _partitionEnabled ) {
			int i = 0;
			int filteredListSize = 0;
			List<String> filtered;
			List<String> partitionValues = null;
			Object partitionValueObject = this.config
					.getAttribute( "partitionStatements" );

			if ( !( partitionValueObject instanceof List ) ) {
				throw new ConnectorException(
						"Partitioning was enabled on the application, but there are no configured statements." );
			}
			partitionValues = ( List<String> ) partitionValueObject;

			if ( !partitionValues.isEmpty() ) {
				filtered = filterNullStatements(partitionValues);

				filteredListSize = filtered.size();

				if ( !filtered.isEmpty() ) {
					for ( i = 0; i < filteredListSize; i++ ) {
						String statement = filtered.get( i );

						partition = new Partition();
						partition.setName( getPartitionName(objectType,i,filteredListSize,statement) );
						partition.setAttribute( "partitionStatement", statement );
						partition.setObjectType( objectType );
						partitions.add( partition );
					}
				}
			}
		}
		return ( !partitions.isEmpty() ? partitions : null );
	}


    /**
     * Drops null statements with a warning, so one bad entry does not stop the others from
     * becoming partitions.
     */
    private List<String> filterNullStatements(List<String> statements) {
        List<String> filteredList = new ArrayList<String>();
        if( null != statements ) {
            for ( String statement : statements ) {
                if( null == statement ) {
                    if( log.isWarnEnabled() )
                        log.warn("Found null partition statement in Peoplesoft configuration for this app skipping invalid parition...");
                } else
                    filteredList.add(statement);
            }
        }
        return filteredList;
    }

    /**
     * currentPartition is zero-based; the name shows it one-based next to the total.
     */
    private String getPartitionName(String type, int currentPartition, int total, String statement) {
        return capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Statement = " + statement;
    }

    /**
     * Upper-cases only the first character; the string must not be empty.
     */
    public static String capitalize(String str)
    {
        char first = str.charAt(0);
        if (Character.isLowerCase(first)) {
            str = Character.toUpperCase(first) + str.substring(1);
        }
        return str;
    }

    /**
     * Returns every character from firstVal to lastVal inclusive. For 'A' and 'C' the loop builds
     * "A", then "AB", then "ABC". A reversed range such as 'C' and 'A' is an error.
     */
    public char[] formCharArray(char firstVal, char lastVal) {
        String nativeIdInitials = null;
        if ( firstVal > lastVal )
            throw new ConnectorException("The limits " + firstVal + "-" + lastVal + " specified in partition is not in correct order.");

        for ( int i = firstVal; i <= lastVal; i++ ) {
            if ( null == nativeIdInitials )
                nativeIdInitials = "" + firstVal;
            else
                nativeIdInitials = nativeIdInitials + (char)i;
        }
        return nativeIdInitials.toCharArray();
    }

    /**
     * Accepts exactly three characters with '-' in the middle, such as "A-M"; null gives false,
     * and any other shape throws.
     */
    public boolean validatePartition( String partitionStmt ) throws ConnectorException {
        boolean partitionValidated = false;
        if( null != partitionStmt ) {
            if( partitionStmt.length() != 3 || partitionStmt.charAt(1) != '-' ) {
                throw new ConnectorException("PeopleSoftConnector: Patition is not in a valid format " + partitionStmt);
            }
            partitionValidated = true;
        }
        return partitionValidated;
    }

    /**
     * Adds to ids the identity of every row that find returns for the filter. At 300 or more rows,
     * or when find fails without a network error, it searches again once for each of the search
     * characters, appended to the identity prefix. Example: with no filter, 450 rows lead to
     * searches for prefixes such as "A" and "B", and a prefix "A" with 320 rows goes on to "A"
     * plus each character again.
     */
    private void getNativeIdentifiers(Filter f, Set<String> ids) {
        if (log.isDebugEnabled())
            log.debug("PeopleSoftConnector :: getNativeIdentifiers() : START");
        // Set the find keys onto the CI before finding the native identifiers.
        setFindKeys(f);

        // Try to get the native identifiers - if there are more than 300 we
        // will get back an exception.
        PeopleSoft.DataCollection objects = null;
        // numObjects stays -1 when find throws; objects is then null, so the granular search runs.
        long count, numObjects = -1;
        try {
            objects = this._ci.find();
            numObjects = objects.getCount();
        } catch (ConnectorException e) {
            // Write an information message to the log.
            if (log.isInfoEnabled())
                log.info("Calling find threw: " + e.getMessage() + " - going to search more granularly.");
            parseException(e); // Set flag if network not reachable
            // A network failure stops the recursion instead of fanning out into more failing
            // searches.
            if (_isNetworkError)
                throw new ConnectorException("Network not reachable");
        }

        // If we got back less then 300 items, return the IDs.
        if ((null != objects) && (numObjects < 300L)) {
            if (log.isDebugEnabled())
                log.debug("Find returned less than 300 items (" + numObjects
                        + ") - adding IDs to result.");

            for (count = 0; count < numObjects; count++) {

                PeopleSoft.Item currentObject = objects.getItem(count);
                if (currentObject != null) {
                    String nativeId = (String) (currentObject.getPropertyByName(schema.getIdentityAttribute()));
                    // Rows are keyed by the schema's identity attribute; a null value is added as
                    // it is.
                    ids.add(nativeId);
                } else {
                    if (log.isErrorEnabled())
                        log.error("Count not get item handle (pointer) having index " + count + " in result list");
                }
            }

            // We are done with this now, so reset the CI (to free up memory).
            resetCI();
        } // Try searching more granularly.
        else {
            if (log.isDebugEnabled())
                log.debug("Find returned >= 300 items, searching more granularly.");

            // Each sub-search starts from a cancelled CI, so keys set for the previous prefix do
            // not carry over.
            for (char c : PeopleSoftConstants.SEARCH_CHARS) {
                if (log.isDebugEnabled())
                    log.debug("Appending '" + c + "' to native identity filter and performing sub-search.");

                // Reset the CI before performing the sub-search.
                resetCI();

                // Create a new filter and append the next character.
                getNativeIdentifiers(appendToNativeIdentifierFilter(f, c), ids);
            }
        }

        log.debug("PeopleSoftConnector :: getNativeIdentifiers() : END");
    }

    /**
     * Set the find keys onto the ComponentInterface.
     *
     * @param filter
     *            Filter to set find keys from.
     */
    private void setFindKeys(Filter filter) throws ConnectorException {
        // Sets each sub-filter's value on _ci as a find key; no filter, or one without
        // sub-filters, sets nothing and leaves find unrestricted. Only AND filters are accepted,
        // and every property must be a find key of the CI, compared without regard to case. The
        // key list is read from the CI once and cached under _ciName.
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : START");
        }

        // Bail if there is no filter, or no sub-filters.
        if ((null != filter) && (null != filter.getFilters())) {
            // Make sure this is an AND.
            if (!Filter.Conjunct.AND.equals(filter.getConjunct())) {
                throw new ConnectorException("PeopleSoft only supports AND queries: " + filter.getConjunct());
            }
            // This method is to prevent reflection call to PS CI API when keys are not available in keys list to avoid
            // performance issue.
            List<String> findKeys = this._ciFindKeys.get(this._ciName);
            if (null == findKeys) {
                findKeys = getFindKeys();
                this._ciFindKeys.put(this._ciName, findKeys);
                if (log.isInfoEnabled())
                    log.info("Intializing the find keys for " + this._ciName);
            }

            for (Filter subFilter : filter.getFilters()) {
                String key = subFilter.getProperty();
                if (!containsIgnoreCase(findKeys, key)) {
                    throw new ConnectorException("KEY : " + key + "is not find key");
                }
                // Convert the operator into a search string that the CI will
                // understand.
                Object searchValue = getSearchValue(subFilter);

                // Set the attribute.
                this._ci.setPropertyByName(key, searchValue);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : END");
        }
    }

    /**
     * Same as setFindKeys(Filter), except that the cache is keyed by ciName and the values are set
     * on the route control CI. The key list is read from the route control CI as well.
     */
    private void setFindKeys(String ciName, Filter filter) throws ConnectorException {
        // Same as setFindKeys(Filter), but keyed by ciName and applied to the route control CI.
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : START");
        }

        // Bail if there is no filter, or no sub-filters.
        if ((null != filter) && (null != filter.getFilters())) {
            // Make sure this is an AND.
            if (!Filter.Conjunct.AND.equals(filter.getConjunct())) {
                throw new ConnectorException("PeopleSoft only supports AND queries: " + filter.getConjunct());
            }
            // This method is to prevent reflection call to PS CI API when keys are not available in keys list to avoid
            // performance issue.
            List<String> findKeys = this._ciFindKeys.get(ciName);
            // The keys are read from _routeControlCI.
            if (null == findKeys) {
                findKeys = getFindKeys(this._routeControlCI);
                this._ciFindKeys.put(ciName, findKeys);
                if (log.isInfoEnabled())
                    log.info("Intializing the find keys for " + ciName);
            }

            for (Filter subFilter : filter.getFilters()) {
                String key = subFilter.getProperty();
                if (!containsIgnoreCase(findKeys, key)) {
                    throw new ConnectorException("KEY : " + key + "is not find key");
                }
                // Convert the operator into a search string that the CI will
                // understand.
                Object searchValue = getSearchValue(subFilter);

                // Set the attribute.
                this._routeControlCI.setPropertyByName(key, searchValue);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: setFindKeys() : END");
        }
    }

    /**
     * Returns the list of all find keys that are valid for CI.
     *
     */
    private List<String> getFindKeys() throws ConnectorException {
        // Reads the names of the CI's find keys in order; setFindKeys caches the result per CI
        // name.
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getFindKeys() : START");
        }
        List<String> listFindKeys = new LinkedList<String>();

        PeopleSoft.PropertyInfoCollection findKeys = this._ci.getFindKeyInfoCollection();

        long countFindKeys = findKeys.getCount();
        if (log.isDebugEnabled())
            log.debug("Number of KEYS :" + countFindKeys);
        for (long count = 0; count < countFindKeys; count++) {
            PeopleSoft.PropertyInfo findKey = findKeys.item(count);
            String name = findKey.getName();
            if (log.isDebugEnabled())
                log.debug(" ---------- KEY " + count + " :" + name);
            listFindKeys.add(name);
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getFindKeys() : END");
        }
        return listFindKeys;
    }

    /**
     * Returns the list of all find keys that are valid for the given CI.
     */
    private List<String> getFindKeys(PeopleSoft.ComponentInterface ci) throws ConnectorException {
        // Same key listing for any given CI, without logging.
        List<String> listFindKeys = new LinkedList<String>();
        PeopleSoft.PropertyInfoCollection findKeys = ci.getFindKeyInfoCollection();
        long countFindKeys = findKeys.getCount();
        for (long count = 0; count < countFindKeys; count++) {
            listFindKeys.add(findKeys.item(count).getName());
        }
        return listFindKeys;
    }

    /**
     * Add the given character to the native identifier filter (which should be a "start with").
     *
     * @param f
     *            Filter to append the character to.
     * @param c
     *            Character to append to the filter.
     *
     * @return A new filter with the character appended.
     */
    private Filter appendToNativeIdentifierFilter(Filter f, char c) throws ConnectorException {
        // Copies the filter and appends c to the identity STARTS_WITH value, or adds a STARTS_WITH
        // c condition when there is none. Example: {id STARTS_WITH "A", dept EQ "X"} plus 'B'
        // gives {id STARTS_WITH "AB", dept EQ "X"}. An OR filter, or an identity condition with
        // any other operator, cannot be narrowed this way and throws.
        Filter newFilter = null;

        String identityAttr = this.schema.getIdentityAttribute();

        if (null != f) {
            if (Filter.Conjunct.OR.equals(f.getConjunct())) {
                throw new ConnectorException("Cannot filter more than 300 results with an OR filter.");
            } else {
                // Create a new filter to add to.
                newFilter = new Filter(f.getConjunct());
                boolean identityFound = false;
                // Go through each filter and add it to the new one. For the
                // native identity, append the new character.
                for (Filter child : f.getFilters()) {
                    String property = child.getProperty();
                    Filter.Operator op = child.getOp();
                    Object value = child.getValue();
                    boolean negate = child.isNegate();

                    if (identityAttr.equalsIgnoreCase(property)) {
                        if (!Filter.Operator.STARTS_WITH.equals(op)) {
                            throw new ConnectorException(
                                    "Cannot filter more than 300 results with a non-STARTS_WITH native identity filter.");
                        } else {
                            value = value.toString() + c;
                            identityFound = true;
                        }
                    }

                    newFilter.add(property, op, value, negate);
                }
                if (!identityFound) {
                    newFilter.add(identityAttr, Filter.Operator.STARTS_WITH, Character.toString(c));
                }
            }
        } else {
            // Create a new filter on the native identity.
            newFilter = new Filter();
            newFilter.add(identityAttr, Filter.Operator.STARTS_WITH, Character.toString(c));
        }

        return newFilter;
    }

    /**
     * Checks if collection contains a string ignoring case
     *
     * @param collection
     *            : collection of string
     * @param value
     *            : String to search into collection
     * @return true when value string present in collection
     */
    private boolean containsIgnoreCase(Collection<String> collection, String value){
        // Scans the whole collection and compares without regard to case; a null collection gives
        // false, and a null value throws.
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: containsIgnoreCase() : START");
        }

        boolean contains = false;

        if (value == null)
            throw new IllegalArgumentException("containsIgnoreCase() : value is NULL");

        if (null != collection) {
            for (String current : collection) {
                if (current.equalsIgnoreCase(value))
                    contains = true;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: containsIgnoreCase() : END");
        }
        return contains;
    }

    /**
     * Convert the operator into a search string that the CI will understand.
     *
     * @param f
     *            The filter
     *
     * @return The search value
     */
    private Object getSearchValue(Filter f) throws ConnectorException {

        // Turns a string filter value into what the CI's find expects. EQ and STARTS_WITH stay as
        // they are, ENDS_WITH becomes "%x" and SUBSTRING "%x%". GT, GE, LT, LE and NULL are
        // rejected. Non-string values and other operators pass through unchanged.
        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getSearchValue() : START");
        }

        Object searchValue = f.getValue();
        Filter.Operator op = f.getOp();

        if (searchValue instanceof String) {
            String searchString = (String) searchValue;
            if (Filter.Operator.GT.equals(op) || Filter.Operator.GE.equals(op) || Filter.Operator.LT.equals(op) || Filter.Operator.LE.equals(op)
                    || Filter.Operator.NULL.equals(op)) {
                throw new ConnectorException("Unsupported search operator: " + op);
            } else if (Filter.Operator.EQ.equals(op) || Filter.Operator.STARTS_WITH.equals(op)) {
                // Nothing to do for these.
            } else if (Filter.Operator.ENDS_WITH.equals(op)) {
                searchValue = "%" + searchString;
            } else if (Filter.Operator.SUBSTRING.equals(op)) {
                searchValue = "%" + searchString + "%";
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("PeopleSoftConnector :: getSearchValue() : END");
        }
        return searchValue;
    }

    /**
     * <p>
     * Unlock an object in the target system. Most targets won't implement this method, since most targets don't support
     * locking. If this target doesn't support unlock, it should throw an UnsupportedOperationException.
     * </p>
     *
     * @param id
     *            The native identifier of the object to modify.
     * @param options
     *            Additional name/value string options passed in. May be null.
     * @return Result Describes the result of the unlock.
     * @throws ObjectNotFoundException
     *             If the object to be modified doesn't exist.
     * @throws ConnectorException
     *             If the object can't be modified for some other reason.
     * @throws UnsupportedOperationException
     *             If this connector doesn't support the unlock operation.
     */
    @Override
    public Result unlock(String id, Map<String, Object> options) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        // Same path as enable(), but without operation logging or retry handling; the session is
        // closed in finally.
        try {
        if (null == this._oAPI)
            initializeAllCI();
        Result result = new Result(Result.Status.Committed);

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: unlock() : START ");
        }
        enableDisable(id, true);
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: unlock() : END ");
        }
        return result;
        } finally {
            this.close();
        }
    }

    /**
     * Clears AccountLocked through updateMap. Failures that shouldRetry accepts give a Retry
     * result instead of an exception, and the session is closed in finally even then. Without a
     * configuration the CIs are not initialized here.
     */
    @Override
    public Result enable(String id, Map<String, Object> options) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        Result result = null;
        try {
            if (null != config) {
                if (null == this._oAPI)
                    initializeAllCI();
            }
            LoggerUtil.setOperation(LoggerUtil.opEnable);
            result = new Result(Result.Status.Committed);

            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: enable() : START ");
            }
            enableDisable(id, true);
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: enable() : END ");
            }
        } catch (ObjectNotFoundException e) {
            if (log.isDebugEnabled())
                log.debug("Error while enabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (ConnectorException e) {
            if (log.isDebugEnabled())
                log.debug("Error while enabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (UnsupportedOperationException e) {
            if (log.isDebugEnabled())
                log.debug("Error while enabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } finally {
            this.close();
        }

        return result;
    }

    /**
     * <p>
     * Disable an object in the target system. Most targets won't implement this method, since most targets don't support
     * locking. If this target doesn't support disable, it should throw an UnsupportedOperationException.
     * </p>
     *
     * @param id
     *            The native identifier of the object to modify.
     * @param options
     *            Additional name/value string options passed in. May be null.
     * @return Result Describes the result of the disable.
     * @throws ObjectNotFoundException
     *             If the object to be modified doesn't exist.
     * @throws ConnectorException
     *             If the object can't be modified for some other reason.
     * @throws UnsupportedOperationException
     *             If this connector doesn't support the disable operation.
     */
    @Override
    public Result disable(String id, Map<String, Object> options) throws ConnectorException,
            ObjectNotFoundException, UnsupportedOperationException {
        // Mirror of enable() that sets AccountLocked to 1, with the same retry and close
        // behaviour.
        Result result = null;
        try {
            if (null != config) {
                if (null == this._oAPI)
                    initializeAllCI();
            }
            LoggerUtil.setOperation(LoggerUtil.opDisable);
            result = new Result(Result.Status.Committed);
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: disable() : START ");
            }
            enableDisable(id, false);
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: disable() : END ");
            }
        } catch (ObjectNotFoundException e) {
            if (log.isDebugEnabled())
                log.debug("Error while disabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (ConnectorException e) {
            if (log.isDebugEnabled())
                log.debug("Error while disabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } catch (UnsupportedOperationException e) {
            if (log.isDebugEnabled())
                log.debug("Error while disabling user " + e);
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else
                throw e;
        } finally {
            this.close();
        }
        return result;
    }

    /**
     * Enable/Disable user workflow.
     *
     * @param nativeIdentifier
     *            String representing native ID of the user which needs to be enabled or disabled.
     * @param enable
     *            true to enable (unlock), false to disable (lock).
     *
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */
    private void enableDisable(String nativeIdentifier, boolean enable) throws ConnectorException,
            ObjectNotFoundException {
        // Builds a one-attribute update from the identity and AccountLocked: 0 to enable, 1 to
        // disable. buildResourceObjects reads "1" back as IIQDisabled.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: enableDisable() : START ");
        }

        if (nativeIdentifier == null) {
            throw new IllegalArgumentException("Native ID is null");
        }

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put(getIdentityAttribute(), nativeIdentifier);
        dataMap.put("AccountLocked", enable ? 0 : 1);
        updateMap(dataMap, null, nativeIdentifier);
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: enableDisable() : END ");
        }
    }

    /**
     * Add/Update given attribute-value pairs to the target system, for a Collection type attribute, id-operation pairs
     * must be specified in the options map If operation is not specified, Add is performed.
     *
     * @param replaceMap
     *            The input collection of attribute-value pairs to be written to target system
     * @param optionsMap
     *            The options from task definition The input attributes can have prefix :: -|+| which signify operation
     *            Remove|Add in case of Collection type attributes
     * @param id
     *            The native identifier of the user
     *
     * @throws ConnectorException
     *             if required attributes are missing
     */
    public Map<String, Object> updateMap(Map<String, Object> replaceMap, Map<String, HashMap<String, Item.Operation>> optionsMap, String id)
            throws ObjectNotFoundException, ConnectorException {
        // Expands simplified attributes, records the values in mapAttVal and positions _ci on the
        // identity with get. The changes are then applied through modAttributesValue, which also
        // saves. A request without identity is an error. A failed get goes to errorHandler, which
        // throws only if the session queued messages. The CI is cancelled in finally.
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: update() : START");

        if ((null == replaceMap) || (replaceMap != null && replaceMap.isEmpty())) {
            throw new ConnectorException("No Data (Attribute - value pairs) for updating user profile");
        }

        // Expansion rewrites replaceMap in place, so the attributes checked and set below are the
        // expanded ones.
        this.expandSimplifiedAttributes(replaceMap, optionsMap);

        try {
            this.mapAttVal.putAll(replaceMap);

            // determine if an update has been requested on the native identity
            String identityAttribute = this.schema.getIdentityAttribute();

            // The identity must be in the map itself; the id argument is only passed on to the
            // role handling.
            String identityAttributeValue = (String) replaceMap.get(identityAttribute);
            if (identityAttributeValue == null) {
                throw new ConnectorException("Native Identity for update is not specified");
            }

            // Set the NatvieID in the CI and call Get()

            if (null != this._ci)
                this._ci.setPropertyByName(identityAttribute, identityAttributeValue);
            setGetKeys(replaceMap);
            // Calls PeopleSoft method to Retrieve an item
            boolean userExists = false;

            if (null != this._ci)
                userExists = this._ci.get();

            if (!userExists) {
                errorHandler();
            } else {
                // Iterates through al the attributes , check if it is simple or collection
                // then based on the operation specified adds or removes the attribur-value pairs
                // calls respective method
                Boolean addAttributes = this.modAttributesValue(replaceMap, optionsMap, Request.Operation.Update, id);
                if (addAttributes == false)
                    return null;
            }
        } catch (ConnectorException e) {
            errorHandler(e);
        } finally {
            this.resetCI();
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: update() : END");
        return this.mapAttVal;
    }

    /**
     * Applies every attribute of the map to _ci and then saves once. A password is set through the
     * Password properties when the CI lacks SetPassword, and through setPassword after the other
     * attributes when it has it. Scalars are set, multi-row attributes are added, updated or
     * deleted per row, and roles are deferred to setRolesAndRouteControl. Unknown names are only
     * logged.
     */
    private Boolean modAttributesValue(Map<String, Object> attrValueMap, Map<String, HashMap<String, Item.Operation>> optionsMap, Request.Operation oper, String id)
            throws ConnectorException {
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: modAttributesValue() : START");
        }
        Boolean resultOper = false;
        Boolean foundRolesInRequest = false;

        if (attrValueMap == null) {
            throw new ConnectorException("Data for Add/Update is empty");
        }

        // Check if the Component Interface supports the SetPassword() method.
        // If so, remove the password values from the property map and call the SetPassword() method later.
        String password = (String) attrValueMap.remove("password");
        // Removing "password" keeps it out of the attribute loop, where it is not a CI property.
        if (null != password) {
            if (!this._ci.supportsSetPassword()) {
                if (log.isInfoEnabled())
                    log.info("Component interface does not support SetPassword function - setting password properties.");
                attrValueMap.put("Password", password);
                attrValueMap.put("ConfirmPassword", password);
            }
        }

        for (Map.Entry<String, Object> entry : attrValueMap.entrySet()) {
            String entryAttName = entry.getKey();
            Object entryAttValue = entry.getValue();
            PeopleSoft.PropertyInfo propInfo;
            // Role and route control assignments are written through the Roles collection, so they
            // take its property info.
            if (entryAttName.equals(KEY_RTE_CNTL_USER_VIEW)) {
                propInfo = this._ci.getPropertyInfoByName("Roles");
            }
            else
                propInfo = this._ci.getPropertyInfoByName(entryAttName);

            if (null != propInfo) {
                boolean attrIsCollection = propInfo.isCollection();
                if (!attrIsCollection) {
                    Item.Operation opr = null;
                    // Look up the operation for this value in the options; the default operation is Set.
                    if (null != optionsMap) {
                        for (Map.Entry<String, HashMap<String, Item.Operation>> optionsMapEntry : optionsMap
                                .entrySet()) {
                            HashMap<String, Item.Operation> optionsMapValue = optionsMapEntry.getValue();
                            for (String key : optionsMapValue.keySet()) {
                                // The operation is found by matching option keys against the
                                // value's text across all attributes: options
                                // {AccountLocked:{"1":Set}} and value 1 give Set. With no match
                                // the operation is Set.
                                if(entryAttValue != null && key.equalsIgnoreCase(entryAttValue.toString()))
                                    opr = optionsMapValue.get(key);
                            }
                        }
                    }
                    opr = (null != opr) ? opr : Item.Operation.Set;

                    if (opr.equals(Item.Operation.Set) || opr.equals(Item.Operation.Add))
                        setAttributeValue(this._ci, entryAttName, entryAttValue, propInfo);
                    // set in PS CI will handle both add and update
                    else if (opr.equals(Item.Operation.Remove))
                        setAttributeValue(this._ci, entryAttName, "", propInfo);
                    else {
                        throw new ConnectorException("Unhandled operation: " + opr);
                    }

                } else {
                    // Attribute is Collection type-one or more rows will be added/updated
                    List<Map<String, Object>> valuesList = asList(entryAttValue);
                    if (!"Roles".equals(entryAttName)) {

                        List<Map<String, Object>> addAttributes = new ArrayList<Map<String, Object>>();
                        List<Map<String, Object>> removes = new ArrayList<Map<String, Object>>();
                        // Look up the operation for every row; the default operation is Add.
                        for (Map<String, Object> attrValue : valuesList) {
                            Item.Operation operation = null;
                            if (null != optionsMap) {
                                for (Map.Entry<String, HashMap<String, Item.Operation>> optionTmp : optionsMap
                                        .entrySet()) {
                                    HashMap<String, Item.Operation> tmpMap = optionTmp.getValue();
                                    for (String tmpAttrName : tmpMap.keySet()) {
                                        String key = tmpAttrName;
                                        // A row's operation is found by checking whether an option
                                        // key contains the row's values with the brackets removed:
                                        // row {IDType:"X"} gives "X", so a key containing "X"
                                        // supplies the operation. With no match the operation is
                                        // Add.
                                        if (tmpAttrName.contains(attrValue.values().toString().replaceAll("[\\[\\]]", "")))
                                            operation = tmpMap.get(key);
                                    }
                                }
                            }
                            operation = (null != operation) ? operation : Item.Operation.Add;
                            switch (operation) {
                                case Add:
                                case Set:
                                    addAttributes.add(attrValue);
                                    break;
                                case Remove:
                                    removes.add(attrValue);
                                    break;
                                default:
                                    throw new ConnectorException("Unhandled operation: " + operation);

                            }
                        }
                        if (!addAttributes.isEmpty()) {
                            // On create the rows are inserted as new rows, while on update they
                            // are merged into the existing rows.
                            if (oper == Request.Operation.Create) {
                                addOrSetValue(this._ci, entryAttName, addAttributes);
                            } else {
                                updateValue(this._ci, entryAttName, addAttributes);
                            }
                            if (log.isDebugEnabled())
                                log.debug("Added items to Collection attribute : " + entryAttName);

                        }
                        if (!removes.isEmpty()) {
                            PeopleSoft.DataCollection collection = this._ci.getCollectionPropertyByName(entryAttName);
                            deleteItems(collection, removes);
                            if (log.isDebugEnabled())
                                log.debug("Deleted items from Collection attribute : " + entryAttName);

                        }
                    } else {
                        // Roles are handled separately after all attributes are set
                        foundRolesInRequest = true;
                    }
                }
            } else if (log.isErrorEnabled())
                log.error("Invalid Attribute Name :" + entryAttName);

        }
        // Updating Route Control Component Interface
        if (foundRolesInRequest) {
            // Roles go last because each role stage saves and re-reads the user, which must happen
            // after the plain attributes are set.
            setRolesAndRouteControl(this._ci, oper, id);
        }

        if (null != password) {
            if (this._ci.supportsSetPassword()) {
                if (log.isInfoEnabled())
                    log.info("Component interface supports SetPassword function - calling it.");
                if (!this._ci.setPassword(password))
                    errorHandler();
            }
        }

        // A single save commits every attribute change above; a failed save goes to errorHandler.
        saveCI();
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: modAttributesValue() : END");
        }
        return resultOper;
    }


    /**
     * Applies the requested role and route control changes to the user:
     * removals first, then modifications, then additions (including the
     * "set" list). The component interface is saved after each stage.
     *
     * @throws ConnectorException
     *
     */
    private void setRolesAndRouteControl(PeopleSoft.ComponentInterface ci, Request.Operation opr, String id)
            throws ConnectorException {
        // Requires _validatedMap to hold this request's lists, as set by attributesToMap. Each
        // stage saves and re-reads the user before the next one works on the collection. Any
        // failure is wrapped in a ConnectorException.
        final List<String> removeRoleAndRoutersList = _validatedMap.get("removeRoleList");
        if (log.isDebugEnabled()) {
             log.debug("remove role and routeControl " + removeRoleAndRoutersList);
        }
        PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName("Roles");
        try {
            if (!Util.isEmpty(removeRoleAndRoutersList)) {
                final List<Map<String, List<String>>> removeRolesMap = processRolesAndRouteControl(
                            removeRoleAndRoutersList);
                // remove role and remove route control
                final List<Long> roleIndexToBeDeleted = new ArrayList<Long>();
                // Route controls are deleted right away, while whole-role rows are only marked, so
                // role indexes stay valid until the descending delete below.
                for (Map<String, List<String>> removeRole : removeRolesMap) {
                    final Map<String, List<String>> removeRoleMap = removeRole;
                    removeRolesAndRouteControl(collection, removeRoleMap, roleIndexToBeDeleted);
                }
                saveCIAndGetHandle(ci, id);
                // remove role items
                deleteRoleORRouteControlItems(roleIndexToBeDeleted, collection);
                saveCIAndGetHandle(ci, id);
            }

            final List<String> modifyRoleAndRouters = _validatedMap.get("modifyRoleList");
            if (!Util.isEmpty(modifyRoleAndRouters)) {
                final List<Map<String, List<String>>> modifyRolesMap = processRolesAndRouteControl(
                        modifyRoleAndRouters);
                for (Map<String, List<String>> modifyRole : modifyRolesMap) {
                    final Map<String, List<String>> modifyRoleMap = modifyRole;
                    modifyRolesAndRouteControl(collection, modifyRoleMap, opr, id);
                }
                saveCIAndGetHandle(ci, id);
            }
            List<String> addRoleAndRouters = _validatedMap.get("addRoleList");
            List<String> setRoleAndRouters = _validatedMap.get("setRoleList");
            // The set list is appended to the add list stored in _validatedMap, since assigning
            // roles is done by adding them.
            if (!Util.isEmpty(setRoleAndRouters) && null != addRoleAndRouters) {
            	addRoleAndRouters.addAll(setRoleAndRouters);
            }
            if (log.isDebugEnabled()) {
                 log.debug("add role list= " + addRoleAndRouters);
                 log.debug("set role list= " + setRoleAndRouters);
            }
            if (!Util.isEmpty(addRoleAndRouters)) {
                if (log.isDebugEnabled()) {
                     log.debug("add role and routeControl " + addRoleAndRouters);
                }
                // refresh the collection after earlier saves
                if (!Util.isEmpty(modifyRoleAndRouters) || !Util.isEmpty(removeRoleAndRoutersList)) {
                    collection = ci.getCollectionPropertyByName("Roles");
                }
                final List<Map<String, List<String>>> addRolesMap = processRolesAndRouteControl(addRoleAndRouters);
                for (Map<String, List<String>> addRole : addRolesMap) {
                    final Map<String, List<String>> addRoleMap = addRole;
                     addRolesAndRouteControl(collection, addRoleMap, opr, ci, id);
                     saveCIAndGetHandle(ci, id);
                }
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                 log.debug("Excepiton in provisioning request " + e.getMessage());
            }
            throw new ConnectorException(e);
        }
    }

    /**
     * Adds the requested route controls to the matching roles in the collection.
     *
     * @param collection
     * @param modifyRoleMap
     * @param opr
     * @param id
     *
     */
    private void modifyRolesAndRouteControl(PeopleSoft.DataCollection collection,
            Map<String, List<String>> modifyRoleMap, Request.Operation opr, String id) {
        // For each requested role, finds every Roles row whose RoleName_1 matches and inserts the
        // requested route controls into that row. Roles not assigned to the user are left alone.
        String roleName = null;
        List<String> routeControlNames = null;
        if (log.isDebugEnabled()) {
             log.debug("Role with routeControl list which is requested " + modifyRoleMap);
        }
        for (Map.Entry<String, List<String>> roleMap : modifyRoleMap.entrySet()) {
            roleName = roleMap.getKey();
            routeControlNames = roleMap.getValue();
            if (!Util.isEmpty(roleName)) {
                //Role collection
                final long roleCount = collection.getCount();
                //search the role which is requested
                for (int i = 0; i < roleCount; i++) {
                    final PeopleSoft.Item roleItem = collection.getItem(i);
                    final String roleAttrName = (String) roleItem.getPropertyByName("RoleName_1");
                    if (log.isDebugEnabled()) {
                         log.debug("Role assigned to user" + roleAttrName);
                    }
                    if (roleName.equals(roleAttrName)) {
                        if (log.isDebugEnabled()) {
                             log.debug("Role assigned to user which is requested" + roleAttrName);
                        }
                        addRouteControlToUser(routeControlNames, roleItem);
                    }
                }
            }
        }

    }

    /**
     * Remove Role and/or Route Control from user
     *
     * @param collection
     * @param currentMap
     * @param roleIndexToBeDeleted
     */
    private void removeRolesAndRouteControl(PeopleSoft.DataCollection collection,
            Map<String, List<String>> currentMap, List<Long> roleIndexToBeDeleted) {
        // For each requested role, matching rows either have the requested route controls deleted
        // now, or, when no route control was named, are marked for deletion as a whole. A role
        // also loses its row when isRemoveRoleWithRouteControl finds that every route control it
        // had is being removed.
        String roleName = null;
        List<String> routeControlNames = null;
        if (log.isDebugEnabled()) {
             log.debug("Role with routeControl list which is requested " + currentMap);
        }

        for (Map.Entry<String, List<String>> roleMap : currentMap.entrySet()) {
            roleName = roleMap.getKey();
            routeControlNames = roleMap.getValue();
            if (!Util.isEmpty(roleName)) {
                final long roleCount = collection.getCount();
                // search the role which is requested
                for (long i = 0; i < roleCount; i++) {
                    boolean deleteRole = false;
                    final PeopleSoft.Item roleItem = collection.getItem(i);
                    final String roleAttrName = (String) roleItem.getPropertyByName("RoleName_1");
                    if (log.isDebugEnabled()) {
                         log.debug("Role assigned to user" + roleAttrName);
                    }
                    if (roleName.equals(roleAttrName)) {
                        if (log.isDebugEnabled()) {
                             log.debug("Role assigned to user which is requested" + roleAttrName);
                        }
                        if (!Util.isEmpty(routeControlNames)) {
                            //used for removing route control from role
                            final List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
                            final PeopleSoft.DataCollection routeControlColl = roleItem.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);
                            final List<String> oldRolesList = _validatedMap.get("existRoleList");
                            // remove role if all its route controls are requested to be removed
                            deleteRole = isRemoveRoleWithRouteControl(oldRolesList, roleName, routeControlNames);
                            // get index of route controls which are requested to be removed
                            getRouteControlItemToRemove(routeControlColl, routeControlNames, indexOfItemsToBeDeleted);
                            deleteRoleORRouteControlItems(indexOfItemsToBeDeleted, routeControlColl);
                            if (deleteRole) {
                                roleIndexToBeDeleted.add(i);
                            }
                        } else {
                            //remove role in case no route control is requested
                            roleIndexToBeDeleted.add(i);
                        }
                    }
                }
            }
        }

    }

    /**
     * This method used to remove the item.
     *
     * @param indexOfItemsToBeDeleted : that store index of items
     * @param collection
     *
     */
    private void deleteRoleORRouteControlItems(List<Long> indexOfItemsToBeDeleted, PeopleSoft.DataCollection collection) {
        // Sort the list and delete from the bottom so indexes stay valid
        if (!indexOfItemsToBeDeleted.isEmpty()) {
            // Deleting in descending order keeps the remaining indexes valid: [1, 3, 2] becomes
            // [3, 2, 1], so deleting 3 does not shift 1 or 2. A failed delete goes to
            // errorHandler.
            Collections.sort(indexOfItemsToBeDeleted);
            Collections.reverse(indexOfItemsToBeDeleted);
            for (Long index : indexOfItemsToBeDeleted) {
                final boolean deleteItem = collection.deleteItem(index);
                if (deleteItem) {
                    if (log.isDebugEnabled()) {
                         log.debug("Item number " + index + " is deleted");
                    }
                } else {
                    errorHandler();
                }
            }
        }
    }

    /** 
     *
     * Method gets the items index to be deleted depens on Routecontrol ID
     * @param collection : Route control item
     * @param routeControlNames :
     * @param indexOfItemsToBeDeleted :
     *
     */
    private void getRouteControlItemToRemove(PeopleSoft.DataCollection collection, List<String> routeControlNames,
            List<Long> indexOfItemsToBeDeleted) {

        // Adds the index of every route control row whose profile matches a requested name; a name
        // that matches several rows adds each of them.
        final long count = collection.getCount();
        for (String routeControlName : routeControlNames) {
            for (long j = 0; j < count; j++) {
                final PeopleSoft.Item item = collection.getItem(j);
                final String rcName = (String) item.getPropertyByName(KEY_RTE_CNTL_PROFILE);
                if (routeControlName.equals(rcName)) {
                    indexOfItemsToBeDeleted.add(j);
                }
            }
        }

    }

    /**
     * This method used to return role item is to delete.
     *
     * @param oldRolesList : existing roles with their route controls
     * @param roleName  : role to be deleted
     * @param routeControlNames : routerCOntrol naem to be deleted 
     * @return deleteRole : remove role item from collection
     *
     */
    private boolean isRemoveRoleWithRouteControl(List<String>  oldRolesList, 
            String roleName, List<String> routeControlNames ) {
        // Decides whether a role's row should go by checking whether the requested route controls
        // equal, after sorting, the ones the user had for that role in the existing list. The
        // outcome also passes a check against the modify list. Both lists are sorted in place.
        // Example: existing ["PM1::A", "PM1::B"] with a removal of PM1 [B, A] matches, so PM1's
        // row is deleted when no modify list is present.
        boolean deleteRole = false;
        final List<String> modifyRolesList = _validatedMap.get("modifyRoleList");
        if (!Util.isEmpty(oldRolesList)) {
            final List<Map<String, List<String>>> removeRolesMaps = processRolesAndRouteControl(oldRolesList);
            for (Map<String, List<String>> removeRolesMap : removeRolesMaps) {
            	List<String> routeControlList = removeRolesMap.get(roleName);
                if (!Util.isEmpty(routeControlList)) {
                    Collections.sort(routeControlList);
                    Collections.sort(routeControlNames);
                    if (routeControlList.equals(routeControlNames)) {
                        if (!Util.isEmpty(modifyRolesList) && !(roleName + "::").contains(modifyRolesList.toString())) {
                            deleteRole = false;
                        } else {
                             deleteRole = true;
                        }
                        if (log.isDebugEnabled()) {
                             log.debug("The role  " + roleName + " which is deleted with route control.");
                        }
                    }
                }
            }
        }
        return deleteRole;
    }

    /**
     *  This method Roles and Route Control are added to collection
     *
     * @param collection
     * @param addRoleMap : role and route control  map
     * @param opType : operation type
     * @param ci : component interface
     * @param id : id of the user
     */
    private void addRolesAndRouteControl(PeopleSoft.DataCollection collection, Map<String, List<String>> addRoleMap,
            Request.Operation opType, PeopleSoft.ComponentInterface ci, String id) {
        // Inserts each named role as a new row at index 0 and saves it so the row exists in
        // PeopleSoft. It then fetches the collection again and adds route controls to matching
        // rows through modifyRolesAndRouteControl.
        String roleName = null;
        List<String> routeControlNames = null;
        if (log.isDebugEnabled()) {
             log.debug("Role with routeControl list which is requested " + addRoleMap);
        }
        for (Map.Entry<String, List<String>> roleMap : addRoleMap.entrySet()) {
            roleName = roleMap.getKey();
            routeControlNames = roleMap.getValue();
            if (Util.isNotNullOrEmpty(roleName)) {
                // Add new role to collection
                final PeopleSoft.Item newItem = collection.insertItem(0L);
                newItem.setPropertyByName("RoleName_1", roleName);
                saveCIAndGetHandle(ci, id);
                //refresh collection before adding route control
                collection = ci.getCollectionPropertyByName("Roles");
                if (log.isDebugEnabled()) {
                     log.debug("added new role" + roleName);
                }
                // add route control to new role
                modifyRolesAndRouteControl(collection, addRoleMap, opType, id);
            }
        }
    }
    /**
     * This method used to add route control code to 
     * the role inside roleUserView collection
     *
     * @param routeControlNames : route controlname list
     * @param roleItem : role item
     *
     */
    private void addRouteControlToUser(List<String> routeControlNames, PeopleSoft.Item roleItem) {
        // Inserts the route controls at indexes 0, 1, 2 and so on, so they appear in request order
        // at the top of the role's collection.
        int index = 0;
        if (!Util.isEmpty(routeControlNames)) {
            //Route control collection in role
            final PeopleSoft.DataCollection attrs = roleItem.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);
            for (String routeControlName : routeControlNames) {
                // Add new attribute for Route Control
                final PeopleSoft.Item routeAttr = attrs.insertItem(index);
                routeAttr.setPropertyByName(KEY_RTE_CNTL_PROFILE, routeControlName);
                index++;
                if (log.isDebugEnabled()) {
                     log.debug("Added Route Control " + routeControlName);
                }
            }
        }
    }

    /**
     * This method used to delete other attributes
     * with where clause placed in collection
     * <pre>
     *   "changedItems" : {
     *       "FieldName2":"KEY2",
     *       "FieldName4":"VALUE4",
     *       "FieldNameN":"VALUEn",
     *       ...
     *   }
     * </pre>
     *
     * @param collection = collection of a simple data type attribute, like
     * roles
     * @param removes = A little special as it uses a where style format,
     * specifying the Item Key. Example: In a collection list of Identity Types
     * ("IDTypes"), a remove operation may look like
     * new Remove(IDTypes,[{"IDType":"PPID"}])
     *
     */
    private boolean deleteItems(PeopleSoft.DataCollection collection, List<Map<String, Object>> removes)
            throws ConnectorException {
        // For each removal map and each of its keys, marks the first unmarked row whose value
        // equals the given one, then deletes the marked rows in descending order. A key naming a
        // collection is handled by a recursive call on that row's children. It returns the last
        // delete result, which is true when nothing was deleted. Example: [{IDType:"PPID"}] over
        // rows with IDType "A" and "PPID" deletes index 1.
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: deleteItems() : START ");
        }
        if (null == collection) {
            throw new IllegalArgumentException("Collection is required.");
        }
        if (null == removes) {
            throw new IllegalArgumentException("List of removals is required.");
        }
        // Get the number of items already exist
        Boolean deleteItem = true;
        final List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
        final long countPropColl = collection.getCount();
        if (log.isDebugEnabled()) {
             log.debug("deleteItems() : Number of items already exist :" + countPropColl);
        }
        for (Map<String, Object> map : removes) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                final String key = entry.getKey();
                if (log.isDebugEnabled()) {
                     log.debug("Deleting Field :" + key);
                }
                for (long count = 0; count < countPropColl; count++) {
                    Object itemProperty;
                    final PeopleSoft.Item item = collection.getItem(count);
                    final Object keyValue = map.get(key);
                    final PeopleSoft.PropertyInfo info = item.getPropertyInfoByName(key);
                    final boolean propIsCollection = info.isCollection();
                    if (propIsCollection) {
                        if (log.isDebugEnabled()) {
                             log.debug("Field : " + key + "is a collection");
                        }
                        final List<Map<String, Object>> childList = asList(keyValue);
                        // Recursively remove child objects of the collection
                        final boolean isItemDeleted = deleteItems(item.toDataCollection(), childList);
                        if (isItemDeleted) {
                            break;
                        }

                    } else {
                        itemProperty = item.getPropertyByName(key);
                        if (itemProperty.equals(keyValue) && !indexOfItemsToBeDeleted.contains(count)) {
                            if (log.isDebugEnabled()) {
                                 log.debug("Key :" + key + " to be deleted found on index " + count);
                            }
                            indexOfItemsToBeDeleted.add(count);
                            break;
                        }
                    }
                }
            }
        }
        // Sort the list and delete from the bottom so indexes stay valid
        if (!indexOfItemsToBeDeleted.isEmpty()) {
            Collections.sort(indexOfItemsToBeDeleted);
            Collections.reverse(indexOfItemsToBeDeleted);
            for (Long index : indexOfItemsToBeDeleted) {
                deleteItem = collection.deleteItem(index);
                if (deleteItem) {
                    if (log.isDebugEnabled()) {
                         log.debug("Item number " + index + " is deleted");
                    }
                } else {
                    errorHandler();
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                 log.debug("Items to be deleted were not found in collection " + collection);
            }
        }
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: deleteItems() : END ");
        }
        return deleteItem;
    }

    /**
     * This method used to add attribute values.
     * New collection items are always inserted at index 0.
     *
     * @param ci : item to set the value on
     * @param attrName : attribute or collection name
     * @param val : value to be add to collection
     */
    @SuppressWarnings("unchecked")
    private void addOrSetValue(PeopleSoft.Item ci, String attrName, Object val) throws ConnectorException {
        // A collection value turns each map into a new row inserted at index 0, setting its fields
        // recursively, with IDTypes rows going through setIdentityType. A scalar value goes
        // through setAttributeValue so booleans and dates are converted.
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: addOrSetValue() : START ");
        }
        final PeopleSoft.PropertyInfo info = ci.getPropertyInfoByName(attrName);
        if (info.isCollection()) {
            final List vals = asList(val);
            final PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName(attrName);
            for (Object current : vals) {
                final Map<String, Object> currentMap = (Map<String, Object>) current;
                if ("IDTypes".equals(attrName)) {
                    // Handle the IDTypes seperately since their structure is different
                    setIdentityType(collection.insertItem(0L), currentMap);
                } else {
                    PeopleSoft.Item newItem = collection.insertItem(0L);
                    for (Map.Entry<String, Object> entry : currentMap.entrySet()) {
                        final String name = entry.getKey();
                        final Object value = entry.getValue();
                        this.addOrSetValue(newItem, name, value);
                    }
                }
            }
        } else {
            setAttributeValue(ci, attrName, val, info);
        }
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: addOrSetValue() : END ");
        }
    }

    /**
     * This method used to update value in existing collection of Item
     *
     * @param ci : complete collection of an Item
     * @param attrName : name of attribute present in item's collection
     * @param val : value to be update
     */
    @SuppressWarnings("unchecked")
    private void updateValue(PeopleSoft.Item ci, String attrName, Object val) throws ConnectorException {
        // Updates multi-row attributes in place. IDTypes rows are matched by IDType, or inserted
        // when none matches. Email rows are matched by EmailType: the same type gets its address
        // and primary flag replaced, and a type absent from the collection is inserted as a new
        // row. The first row with an empty type makes the whole map be added through addOrSetValue
        // instead. Scalars go through setAttributeValue.
        List<String> types = new ArrayList<>();
        final PeopleSoft.PropertyInfo info = ci.getPropertyInfoByName(attrName);
        if (info.isCollection()) {
            final List vals = asList(val);
            final PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName(attrName);
            // The types are collected before any insert, so rows added during this call do not
            // affect the "type not present" test.
            for (int i = 0; i < collection.getCount(); i++) {
                PeopleSoft.Item item = collection.getItem(i);
                String currentType = (String)item.getPropertyByName("EmailType");
                types.add(currentType);
            }
            for (Object current : vals) {
                final Map<String, Object> currentMap = (Map<String, Object>) current;
                PeopleSoft.Item newItem = collection.getItem(0L);
                if ("IDTypes".equals(attrName)) {
                    // Handle the IDTypes seperately since their structure is different
                    newItem = null;
                    for (int i = 0; i < collection.getCount() && null == newItem; i++) {
                        PeopleSoft.Item item = collection.getItem(i);
                        if (null != currentMap.get("IDType") && currentMap.get("IDType").equals(item.getPropertyByName("IDType")))
                            newItem = item;
                    }
                    setIdentityType(null != newItem ? newItem : collection.insertItem(0L), currentMap);
                } else {
                    for (Map.Entry<String, Object> entry : currentMap.entrySet()) {
                        final String name = entry.getKey();
                        if (null != name && name.equals("EmailType")) {
                            final Object value = entry.getValue();
                            for (int i = 0; i < collection.getCount(); i++) {
                                PeopleSoft.Item item = collection.getItem(i);
                                String currentType = (String)item.getPropertyByName("EmailType");
                                if (null != currentType) {
                                    if (currentType.isEmpty()) {
                                        addOrSetValue(ci, attrName, currentMap);
                                        break;
                                    } else if (currentType.equals(value)) {
                                        Object email = currentMap.get("EmailAddress");
                                        Object primaryEmail = currentMap.get("PrimaryEmail");
                                        updateValue(item, "EmailAddress", email);
                                        updateValue(item, "PrimaryEmail", primaryEmail);
                                    } else if (!types.contains(value)) {
                                        PeopleSoft.Item itemToInsert = collection.insertItem(i);
                                        Object emailValue = currentMap.get("EmailAddress");
                                        Object primaryEmailValue = currentMap.get("PrimaryEmail");
                                        addOrSetValue(itemToInsert, "EmailAddress", emailValue);
                                        addOrSetValue(itemToInsert, "PrimaryEmail", primaryEmailValue);
                                        addOrSetValue(itemToInsert, "EmailType", value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            setAttributeValue(ci, attrName, val, info);
        }
    }

    /**
     *
     * This method used to set value to ID types collection
     *
     * @param idTypeItem
     * @param idType
     */
    private void setIdentityType(PeopleSoft.Item idTypeItem, Map<String, Object> idType) throws ConnectorException {
        // Sets IDType on the row and updates AttributeValue only on attribute rows whose
        // AttributeName already exists there; no attribute rows are added. Entries without a name,
        // or with a name not found, are logged and skipped.
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setIdentityType() : START ");
        }
        final String type = (String) idType.get("IDType");
        idTypeItem.setPropertyByName("IDType", type);
        final PeopleSoft.DataCollection attrs = idTypeItem.getCollectionPropertyByName("Attributes");
        final List<Map<String, String>> attributesList = (List<Map<String, String>>) idType.get("Attributes");
        if (null != attributesList) {
            for (Map<String, String> attributesMap : attributesList) {
                final String attrName = attributesMap.get("AttributeName");
                final String attrValue = attributesMap.get("AttributeValue");
                if (attrName == null) {
                    if (log.isErrorEnabled()) {
                         log.error("ATTRNAME for ID TYPE " + type + " not specified");
                    }
                    continue;
                }
                // Run through the collection to find the matching attribute
                boolean attrFieldNameFound = false;
                final long fieldSetCount = attrs.getCount();
                for (int i = 0; i < fieldSetCount; i++) {
                    final PeopleSoft.Item currentAttr = attrs.getItem(i);
                    final String currentAttrName = (String) currentAttr.getPropertyByName("AttributeName");
                    if (attrName.equals(currentAttrName)) {
                        attrFieldNameFound = true;
                        currentAttr.setPropertyByName("AttributeValue", attrValue);
                        break;
                    }
                }
                if (!attrFieldNameFound && log.isErrorEnabled()) {
                     log.error("ATTRNAME " + attrName + " not found for ID TYPE " + idType);
                }
            }
        }
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setIdentityType() : END ");
        }
    }

    /**
     * This method used to set attribute value
     *
     * @param item : Item collection object
     * @param attrName : Attribute name
     * @param attrVal : attribute Value
     * @param propInfo :
     */
    private void setAttributeValue(PeopleSoft.Item item, String attrName, Object attrVal,
            PeopleSoft.PropertyInfo propInfo) throws ConnectorException {
        // Converts the value by the property's type code before setting it. A boolean becomes
        // "Y"/"N" for code 0 and 1/0 for code 2. For code 4 a string is parsed with the long
        // pattern first and then with MM/dd/yyyy, and a Date is taken as it is. Either way the
        // result is written as MM/dd/yyyy, so a value already in that form comes out unchanged.
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setAttributeValue() : START ");
        }
        final long attrType = propInfo.getType();
        // Translate incoming booleans according to the underlying attribute type code
        if (attrVal instanceof Boolean) {
            final boolean booleanVal = (Boolean) attrVal;
            if (0L == attrType) {
                if (log.isInfoEnabled()) {
                     log.info("Converting boolean to Y/N for attribute " + attrName);
                }
                attrVal = booleanVal ? "Y" : "N";
            } else if (2L == attrType) {
                if (log.isInfoEnabled()) {
                     log.info("Converting boolean to 0/1 for attribute " + attrName);
                }
                attrVal = booleanVal ? 1 : 0;
            }
        }
        // Date attribute: convert the incoming value to MM/dd/yyyy
        if (4L == attrType) {
            String JSON_DATE_FORMAT = "M/d/y H:m:s a z";
            String TO_DATE_FORMAT = "MM/dd/yyyy";
            Date dateVal = null;
            if (attrVal instanceof Date) {
                dateVal = (Date) attrVal;
            } else if (attrVal instanceof String) {
                SimpleDateFormat fromDateFormat = new SimpleDateFormat(JSON_DATE_FORMAT);
                try {
                    dateVal = fromDateFormat.parse((String) attrVal);
                } catch (ParseException pe) {
                    fromDateFormat = new SimpleDateFormat(TO_DATE_FORMAT);
                    try {
                        dateVal = fromDateFormat.parse((String) attrVal);
                    } catch (ParseException pe2) {
                        // Can't convert to understood format
                        throw new ConnectorException("Cound not parse date string '"
                                + attrVal + "' using " + JSON_DATE_FORMAT + " or " + TO_DATE_FORMAT);
                    }
                }
            }
            final SimpleDateFormat sdf = new SimpleDateFormat(TO_DATE_FORMAT);
            attrVal = sdf.format(dateVal);
            if (log.isDebugEnabled()) {
                 log.debug("Converted date to: " + attrVal);
            }
        }

        item.setPropertyByName(attrName, attrVal);
        if (log.isDebugEnabled()) {
            // Password values are masked in the debug log.
            if (attrName.equalsIgnoreCase("Password") || attrName.equalsIgnoreCase("ConfirmPassword")) {
                 log.debug("Setting Non collection Attribute : " + attrName + " to ********");
            } else {
                 log.debug("Setting Non collection Attribute : " + attrName + " to " + attrVal);
            }
        }

        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: setAttributeValue() : END ");
        }
    }

    /**
     *
     * Expand the simplified attributes
     *  - roles
     *  - ids
     *  - emails
     *
     * @param obj
     * @param ops
     */
    private void expandSimplifiedAttributes(Map<String, Object> obj,
            Map<String, HashMap<String, Item.Operation>> ops) {
        // Role expansion runs before the ID and email expansion, so the role attributes are in
        // their final form before the other keys are rewritten.
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: expandSimplifiedAttributes() : START");
        }
        expandSimplifiedRolesAndRouteControl(obj, ops);
        expandSimplifiedIds(obj, ops);
        expandSimplifiedEmails(obj, ops);
        if (log.isInfoEnabled()) {
             log.info("PeopleSoftConnector :: expandSimplifiedAttributes() : END");
        }
    }

	
	/**
	 * Moves roleNames into a Roles list of {RoleName_1: name} rows; without roleNames the map is
	 * left unchanged.
	 */
	private void expandSimplifiedRoles(Map<String,Object> obj,
       													Map<String, HashMap<String,Item.Operation> > ops)
    {
        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedRoles() : START");

        // Roles - if they are specified, make sure that they are sent in the right
        // format for multi-occurs.
        Object rolesObj = obj.remove("roleNames");
        if ( null != rolesObj ) {
            List roles = asList(rolesObj);
            if ( log.isInfoEnabled() )
            	log.info("Found roles - expanding: " + roles);

            List<Map<String,Object>> newRoles = new ArrayList<Map<String,Object>>();
            for(Object roleNames : roles)
            {
            	Map<String,Object> roleMap = new HashMap<String,Object>();
            	if(roleNames instanceof List)
            	{
            		ArrayList rolesArray = (ArrayList)roleNames;
            		for(Object role : rolesArray) {
            			roleMap.put("RoleName_1", (String)role);
            		}
            	}
            	else 
            	{
            		roleMap.put("RoleName_1", (String)roleNames);
            	}
            	
                newRoles.add(roleMap);
            }

            if ( log.isInfoEnabled() )
            	log.info("Roles expanded to " + newRoles);
            obj.put("Roles", newRoles);
        }

        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedRoles() : END");
}

    /**
     * Process the input attributes and run the role and route control validations
     * @param obj Map<String,Object> 
     * @param ops Map<String, HashMap<String,Operation> >
     * @throws ConnectorException
     */
    private void expandSimplifiedRolesAndRouteControl(Map<String,Object> obj,
       													Map<String, HashMap<String,Item.Operation> > ops)
    {

    	// When RolesAndRouteControls is present, the roleNames values are appended to it and it is
    	// validated and sorted. Each assignment string then becomes a {RTE_CNTL_PROFILE: value}
    	// row, and roleNames is dropped. Without RolesAndRouteControls, roleNames is expanded into
    	// Roles rows instead.
    	Object rolesObj = obj.get("roleNames");
    	List<String> previousRoleList = null;
    	
        // This handles the general attribute assignments for  roleNames
        if ( null != rolesObj ) {
            List roles = asList(rolesObj);
            if ( log.isInfoEnabled() )
            	log.info( "Found roles - expanding: " + roles );
            // Collects the existing role assignments
            if(!Util.isEmpty(roles))
           	 previousRoleList = new ArrayList<String>();
            for(Object roleName : roles)
            {
            	if(roleName instanceof List) //Takes care of the case if assignments are ArrayList 
            	{
            		ArrayList role = (ArrayList)roleName;
            		for(Object roleSingle : role) {
            			previousRoleList.add((String)roleSingle);
            		}
            	}
            	else
            		previousRoleList.add((String)roleName);
            }
        }

        // Roles - if they are specified, make sure that they are sent in the right
        // format for multi-occurs.

        Object rolesAndRtCntlObj = obj.remove(KEY_RTE_CNTL_USER_VIEW);

        if ( null != rolesAndRtCntlObj ) {
        	obj.remove("roleNames"); //remove general assignments from the schema
            
            List<String> rolesAndRouteControlList = asList(rolesAndRtCntlObj);
            
            // Validation runs before roleNames is merged in, so it checks only the values of the
            // RolesAndRouteControls attribute.
            validateRouteControlRequest(rolesAndRouteControlList);
            
            if(!Util.isEmpty(previousRoleList)) //in case if there are any existing role based assignments
            	rolesAndRouteControlList.addAll(previousRoleList);
            Collections.sort(rolesAndRouteControlList); //sorts the list in alphabetical order
            if ( log.isInfoEnabled() )
            	log.info( "Found roles and routeControl - expanding: " + rolesAndRouteControlList );

            List<Map<String,Object>> newRoles = new ArrayList<Map<String,Object>>();
            for(String rolesAndRouteControl : rolesAndRouteControlList)
            {            	
                Map<String,Object> roleMap = new HashMap<String,Object>();
                roleMap.put(KEY_RTE_CNTL_PROFILE, rolesAndRouteControl);

                newRoles.add(roleMap);
            }
            obj.put(KEY_RTE_CNTL_USER_VIEW, newRoles);

        } else {
        	expandSimplifiedRoles(obj, ops);
        }
    }
    
    /**
     * validateRouteControlRequest -validates the assignments 
     * @throws ConnectorException
     */
    private void validateRouteControlRequest(List<String> rolesAndRouteControlList) 
    {
    	// Rejects two kinds of request. One is the same assignment string given twice. The other
    	// is a role given both alone and with a route control, such as ["PM1", "PM1::A"]. The role
    	// name is the text before the first "::".
    	List<String> roleNameWithOutRCList =  new ArrayList<String>();
    	List<String> roleNameWithRCList =  new ArrayList<String>();
    	
    	List<String> roleAndRouteControlList = new ArrayList<String>();
    	       
    	for(String rolesAndRouteControl : rolesAndRouteControlList)
        {       		
    		if(roleAndRouteControlList.contains(rolesAndRouteControl))//Checks assignments as non-unique
    		{
    			String errorMessage = "Error: Invalid Request: Duplicate assignments are found."
   					 					+" Possible Causes:"
   					 					+ "You are trying to assign the same '"+ rolesAndRouteControl + "' RoleAndRouteControl" +
   					 					" more than once." 
   					 					+" Possible Solution: "
   					 					+"Please remove one of the duplicate role:route control assignment";
   			throw new ConnectorException(errorMessage);
    			
    		} else {
    			roleAndRouteControlList.add(rolesAndRouteControl);
    		}

    		String roleName = null;

    		if(!Util.isEmpty(rolesAndRouteControl))
    		{
    			if(rolesAndRouteControl.indexOf("::")> -1) //Assignments contains route controls
    			{
    				roleName = rolesAndRouteControl.substring(0,rolesAndRouteControl.indexOf("::"));
    				if(Util.isNotNullOrEmpty(roleName))
    				{
    					roleNameWithRCList.add(roleName);
    					if ( log.isInfoEnabled() )
    		            	log.info("roleNameWithRCList: "+roleNameWithRCList);
    				}
    			}else //Assignments doesn't contains route control only roles
    			{
    				roleName = rolesAndRouteControl;
    				if(Util.isNotNullOrEmpty(roleName))
    				{
    					roleNameWithOutRCList.add(roleName);
    					if ( log.isInfoEnabled() )
    		            	log.info("roleNameWithOutRCList: "+roleNameWithOutRCList);
    				}
    			}
    		}
    	}
		// Checks for if the role name is same for any of the assignments which contians route control and only roles
		for(String roleNameWithOutRC : roleNameWithOutRCList)
		{

			if(roleNameWithRCList.contains(roleNameWithOutRC))
			{
				String errorMessage = "Error: Invalid Request: Duplicate assignments are found."+
								 		 "Possible Causes: You are trying to assign role and role:route control, which includes common role."+
								 		 " Possible Solution: "+
								 		"If you want to assign only role you can choose entitlement type role. "+ 
								 		"if you want to assign role along with route control you can use entitlement type role:routecontrol";
				throw new ConnectorException(errorMessage);
			}
		}
    }
    
    /**
     * processRolesAndRouteControl -populates the assignments to the specific
     * RolesAndRouteControl key since it is multi-occurs
     * @param rolesAndRouteControlList  The list containing the role name and route control separated by "::"
     */
    public List<Map<String,List<String>>> processRolesAndRouteControl(List<String> rolesAndRouteControlList) 
    {
             
        // Sorts the input in place and groups consecutive entries by role into one-entry maps of
        // role to route controls. Example: ["PM1::A", "PM1::B", "PM2"] gives [{PM1:[A, B]},
        // {PM2:[]}]. A bare role gives an empty route control list. Null or empty input gives an
        // empty list.
        List<Map<String,List<String>>> newRoles = new ArrayList<Map<String,List<String>>>();
        if ( log.isDebugEnabled() )
        {
            log.debug("List is "+rolesAndRouteControlList);
        }       
        Map<String, List<String>> mergedMap = new HashMap<String, List<String>>(); 
        List<String> routeControlList = null;
        String previousRole = null;
        
        if(!Util.isEmpty(rolesAndRouteControlList))
        {
        	Collections.sort(rolesAndRouteControlList);
        	int sizeOfList = rolesAndRouteControlList.size();
        
        	for (int i = 0; i < sizeOfList; i++)
        	{
        		
        		String rolesAndRouteControlNames = rolesAndRouteControlList.get(i);
        		String roleName = null;
        		String routeControlName = null;
        		
        		if(rolesAndRouteControlNames.indexOf("::")> -1)
        		{
        			roleName = rolesAndRouteControlNames.substring(0,rolesAndRouteControlNames.indexOf("::"));
        			 routeControlName = rolesAndRouteControlNames.substring(rolesAndRouteControlNames.indexOf("::")+2,rolesAndRouteControlNames.length());
        		} else {
        			roleName = rolesAndRouteControlNames;
        		}
        		// When the role changes, the finished group is emitted and i is stepped back so
        		// the current entry starts a new group on the next pass.
        		if( previousRole != null && !previousRole.equals(roleName))
        		{
        			// role changed: store the merged role and process the current entry again
        			Map<String, List<String>> tempHoldMap = new HashMap<String, List<String>>();
        			if(!Util.isEmpty(mergedMap))
        			{
        				i--;
        				tempHoldMap.putAll(mergedMap);
        				mergedMap.clear();
        				mergedMap = null;
        				routeControlList = null;
        			}
        			newRoles = populateList(newRoles, tempHoldMap);
             
        		} else {	            	 
        			routeControlList = createRouteControlList(routeControlName, routeControlList);
             
        			mergedMap = createMergedList(mergedMap,roleName,routeControlName,routeControlList);
             
        			// The last group is emitted here, because no later role change would emit it.
        			if(i == sizeOfList-1) 
        				newRoles = populateList(newRoles, mergedMap);
        		}           
        		previousRole = roleName;
            }//end of for loop
        }//end of if condition before for loop
        
        if ( log.isInfoEnabled() )
        	log.info("newRoles: "+newRoles);
        return newRoles;
        
    }
    
    /**
     * Collects the RTE_CNTL_PROFILE value of each map; empty input gives null.
     */
    private List<String> getFormattedRouteControls(List<Map<String,Object>> rolesAndRouteControlList)
    {
    	List<String> formattedRouteControlList = null;
    	if(!Util.isEmpty(rolesAndRouteControlList))
    	{
    		formattedRouteControlList = new ArrayList<String>();
    		for(Map<String, Object> routeControlsMap : rolesAndRouteControlList)
    		{
    			formattedRouteControlList.add((String)routeControlsMap.get(KEY_RTE_CNTL_PROFILE));
    		}
    	}
    	return formattedRouteControlList;
    }
    
    /**
     * An empty list is replaced by a new one, so callers must keep the returned list.
     */
    private List<Map<String,List<String>>> populateList(List<Map<String,List<String>>> newList, Map<String, List<String>> finalRoleMap )
    {
    	if(Util.isEmpty(newList))
    	{
    		newList = new ArrayList<Map<String,List<String>>>();
    	}
    	newList.add(finalRoleMap);
    	return newList;
    }
    
    /**
     * Creates the map on demand; putting the role again replaces its route control list.
     */
    public Map<String,List<String>> createMergedList(Map<String,List<String>> roleMap,String roleName, 
    												String routeControlName, List<String> routeControlList)
    {
    	if(null == roleMap)
    	{
    		roleMap = new HashMap<String, List<String>>();    		
    	}
    	roleMap.put(roleName, routeControlList);
    	return roleMap;
    }
    
    /**
     * A blank route control name adds nothing, so a bare role keeps an empty list.
     */
    private List<String> createRouteControlList(String routeControlName, List<String> routeControlList)
    {
    	if(null == routeControlList)
    	{
    		routeControlList = new ArrayList<String>(); 
    	}
    	if(!Util.isEmpty(routeControlName))
    	{
    		routeControlList.add(routeControlName);
    	}
    	return routeControlList;
    }
    
    /**
     * Null stays null, a List is returned as the same instance, and any other value is wrapped in
     * a new one-element list; changes made to a returned List therefore change the caller's value.
     */
    private static List asList(Object o) {
        List list = null;
        if ( null != o ) {
            if ( o instanceof List ) {
                list = (List)o;
            } else {
                list = new ArrayList();
                list.add(o);
            }
        }
        return list;
    }

    /**
     * Process the looking for IDs in a special format - IDTypes_<type>_<attr> and convert those into the 
     * format exptected by PeopleSoft.
     * @param obj Map<String,Object> 
     * @param ops Map<String, HashMap<String,Operation> >
     * @throws ConnectorException
     */
    private void expandSimplifiedIds(Map<String,Object> obj,
       											Map<String, HashMap<String,Item.Operation> > ops)
    {
        // Rewrites keys "IDTypes_<type>" and "IDTypes_<type>_<attr>" into an IDTypes list of
        // {IDType, Attributes} entries. Example: {IDTypes_T_Name:"x", IDTypes_U:"true"} gives
        // [{IDType:T, Attributes:[{AttributeName:Name, AttributeValue:x}]}, {IDType:U}], in
        // unspecified order. Any other number of parts is an error.
        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedIds() : START");

        Map<String, Map<String,Object> > idsByType = new HashMap<String, Map<String,Object> >();

        List<String> toRemove = new ArrayList<String>();

        // Inspect the attributes and look for instances of IDTypes
        for(Map.Entry<String,Object> entry : obj.entrySet())
        {
            String key = entry.getKey();
            if ( key.startsWith("IDTypes") && key.contains("_") ) {
                String[] parts = key.split("_");
                if ( 2 != parts.length && 3 != parts.length )
                    throw new ConnectorException("Incorrect format for IDTypes: " + key);
                String idType = parts[1];
                String attrName = null;
                if ( parts.length > 2 )
                    attrName = parts[2];

                Object attrVal = entry.getValue();

                // An ID type without attribute whose value is not "true" is ignored.
                // This means that it can't be used to remove an ID.
                if ( null == attrName && null != attrVal && !"true".equalsIgnoreCase(attrVal.toString()) ) {
                    if ( log.isInfoEnabled() )
                        
                    	log.info("Found ID type " + idType + " without attribute/value set to false - ignoring.");
                    toRemove.add(key);
                    continue;
                }

                if ( log.isInfoEnabled() )
                    log.info("Expanding ID - " + key + " = " + attrVal);

                Map<String,Object> idObj = idsByType.get(idType);
                if ( null == idObj ) {
                    idObj = new HashMap<String,Object>();
                    idObj.put("IDType", idType);
                    idsByType.put(idType, idObj);
                }

                if ( null != attrName ) {
                    List<Map<String,Object> > oprAliasField = (List<Map<String,Object> >)idObj.get("Attributes");
                    if ( null == oprAliasField ) {
                        oprAliasField = new ArrayList<Map<String,Object> >();
                        idObj.put("Attributes", oprAliasField);
                    }
                    Map<String,Object> keyVal = new HashMap<String,Object>();
                    keyVal.put("AttributeName", attrName);
                    keyVal.put("AttributeValue", attrVal);
                    oprAliasField.add(keyVal);
                }

                // Keys are removed after the loop, because removing them while iterating the entry
                // set would throw ConcurrentModificationException.
                toRemove.add(key);
            }
        }

        // If we found any replace the requested ID information with the expanded version
        if ( !idsByType.isEmpty() ) {
            List<Map<String,Object> > operalias = new ArrayList<Map<String,Object> >();
            // Any IDTypes value already in the map is replaced by the expanded list.
            obj.put("IDTypes", operalias);

            for(Map<String,Object> idObj : idsByType.values())
                operalias.add(idObj);

            log.info( "IDTypes expanded to " + operalias );
        }

        for(String remove : toRemove )
            obj.remove(remove);

        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedIds() : END");

    }

    /**
     * Process the EmailAddresses and look for instances of EmailAddresses_<type> or EmailAddresses_<type>_primary
     * and convert them into the correct format.
     * @param obj Map<String,Object> 
     * @param ops Map<String, HashMap<String,Operation> >
     * @throws ConnectorException
     */
    private void expandSimplifiedEmails(Map<String,Object> obj,
       														Map<String, HashMap<String,Item.Operation> > ops)
    {
        // Rewrites keys "EmailAddresses_<type>" and "EmailAddresses_<type>_primary" into an
        // EmailAddresses list of {EmailAddress, EmailType, PrimaryEmail} rows. A primary key with
        // a Boolean value flags the type, and with a string value marks that address as primary.
        // Example: {EmailAddresses_WORK:"addr1", EmailAddresses_WORK_primary:true} gives
        // [{EmailAddress:addr1, EmailType:WORK, PrimaryEmail:true}].
        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedEmails() : START");

        Map<String,Boolean> primaryByAddr = new HashMap<String,Boolean>();
        Map<String,Boolean> primaryByType = new HashMap<String,Boolean>();
        Map<String,String> typeByAddr = new HashMap<String,String>();

        List<String> toRemove = new ArrayList<String>();

        // Run through the schema and look for EmailAddresses_<type> and EmailAddresses_<type>_primary
        // and re-orient into something we'll be able to merge together.
        for(Map.Entry<String,Object> entry : obj.entrySet())
        {
            String key = entry.getKey();
            if ( key.startsWith("EmailAddresses") && key.contains("_") ) {
                // Break up the key into the individual components
                String[] parts = key.split("_");
                if ( 2 != parts.length && 3 != parts.length )
                    throw new ConnectorException("Incorrect format for EmailAddresses: " + key);
                String emailType = parts[1];

                boolean hasPrimarySuffix = false;
                if ( parts.length > 2 ) {
                    String primary = parts[2];
                    if ( !"primary".equals(primary) )
                        throw new ConnectorException("Incorrect value for primary: " + primary);

                    hasPrimarySuffix = true;
                }

                Object attrVal = entry.getValue();
                if ( log.isInfoEnabled() )
                    log.info("Expanding email address - " + key + " = " + attrVal);

                if ( attrVal instanceof Boolean ) {
                    if ( !hasPrimarySuffix )
                        throw new ConnectorException("Unexpected boolean value for non-primary field: " + key);

                    Object current = primaryByType.get(emailType);
                    // Only one Boolean flag is allowed per type.
                    if ( null != current )
                        throw new ConnectorException("Can only specify primary=true/false for one email address per-type:" + key);

                    if ( log.isInfoEnabled() )
                        log.info("Found primary flag for type " + emailType);

                    primaryByType.put(emailType,(Boolean)attrVal);

                } else if ( null != attrVal ) {
                    String email = (String)attrVal;
                    if ( hasPrimarySuffix ) {
                        if ( log.isInfoEnabled() )
                            log.info("Found primary suffix for email " + email);
                        primaryByAddr.put(email, hasPrimarySuffix);
                    }

                    // Addresses key the map, so the same address under two types keeps only the
                    // type seen last.
                    typeByAddr.put(email,emailType);
                }
                toRemove.add(key);
            }
        }

        // Managed to find some email addresses in the alternate form.  Convert them into the right format.
        if ( !typeByAddr.isEmpty() ) {
            List<Map<String,Object> > emailAddresses = new ArrayList<Map<String,Object> >();
            obj.put("EmailAddresses", emailAddresses);

            for(Map.Entry<String,String> addrAndType : typeByAddr.entrySet())
            {
                String email = addrAndType.getKey();
                String type = addrAndType.getValue();
                boolean primary = false;
                // An address marked primary wins over its type's flag; with neither, PrimaryEmail
                // is false.
                Boolean addrIsPrimary = primaryByAddr.get(email);
                if ( null != addrIsPrimary )
                    primary = addrIsPrimary.booleanValue();
                else {
                    Boolean typeIsPrimary = primaryByType.get(type);
                    if ( null != typeIsPrimary )
                        primary = typeIsPrimary.booleanValue();
                }

                Map<String,Object> emailObj = new HashMap<String,Object>();
                emailObj.put("EmailAddress", email);
                emailObj.put("EmailType", type);
                emailObj.put("PrimaryEmail", primary);
                emailAddresses.add(emailObj);
            }
            if ( log.isInfoEnabled() )
                log.info("EmailAddresses expanded to " + emailAddresses);
        }

        // Now remove all of the entries we found in the obj as they were moved in to the correct types
        for(String remove : toRemove )
            obj.remove(remove);

        if ( log.isInfoEnabled() )
            log.info("PeopleSoftConnector :: expandSimplifiedEmails() : END");

    }

    /**
     * create -creates an account through the configured Component Interface
     * and returns the account as read back from PeopleSoft.
     * 
     * @param id String 
     * 		    uniquely identify an Account.
     * @param items List<Item> 
     * 			Supported attributes which can be used
     * @return Result
     * 			
     * @throws ConnectorException
     */
	@Override
	public Result create(String id, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException 
	{
		// Only accounts can be created. The request is turned into a map and options, roles are
		// validated, and createMap creates and fills the user; the result carries the account as
		// read back. A ConnectorException is wrapped and rethrown without a retry check, while
		// other exceptions may give a Retry result. The session is closed in finally.
		if ( log.isInfoEnabled() ) {
			log.info("PeopleSoftConnector :: create() : START");
		}
                
		Result result = new Result(Result.Status.Committed);
				
		HashMap<String,HashMap<String, Item.Operation>> options = new HashMap<String,HashMap<String, Item.Operation>>();
		List<String> oldRoleList = null;
		try {
			
			if ( !"account".equals(getObjectType()) )
	            throw new ConnectorException("Group Provisioning operation is not supported ");
			
			//Lazy instantiation of ComponentInterface
			if( null == _oAPI )
			{
				configure(objectType, config);
				
				Method method = connectToServer();

				String ciName = config.getTypedAttribute("componentInterface",objectType);

				initializeCI(method, ciName);
			}
                        
			LoggerUtil.setOperation(LoggerUtil.opCreate);
			if (null != items) {
				Map<String, Object> map = null;
				String identityAttr = schema.getIdentityAttribute();
				// Also stores the validated role lists in _validatedMap for modAttributesValue to
				// use during createMap.
				map = attributesToMap(items,options,identityAttr, id, oldRoleList, Request.Operation.Create);
                
			     // creation of map of attributeNames and attributeValues
			      map = createMap(map,id);
			 }
			
			// read() finds _oAPI set and does not connect again, so the new account is read over
			// the same session.
			Map<String, Object> obj = read(id);
			if (obj != null ) 
			{
				result.setObject(obj);
				if (log.isDebugEnabled())
					log.debug("Refreshing identity done "+id);
			}
			
	      } catch (ConnectorException e) {
	          if ( log.isErrorEnabled() )
	              log.error("Create Operation is Failed due to exception", e);

	          throw new ConnectorException(e);
	      } catch (Exception e) {
	          if (shouldRetry(e, null))
	              return new Result(Result.Status.Retry);

	          errorHandler(new ConnectorException(e));
	      } finally {
	          close();
	      }
	      if ( log.isInfoEnabled() )
	          log.info("PeopleSoftConnector :: create() : END");
	      return result;
	}

	/**
	 * delete -deletes a user from PeopleSoft
	 * 
	 * @param id String
	 * 			The Identity user to be deleted
	 * @param options Map<String,Object>            
     * @return Result
     * @throws ConnectorException
	 */
	@Override
	public Result delete(String id, Map<String, Object> options)
			throws ConnectorException, ObjectAlreadyExistsException,
			UnsupportedOperationException {
		// Connects on first use and deletes through deleteMap; a null id deletes nothing and still
		// returns Committed. Non-connector failures may give a Retry result, and the session is
		// closed in finally.
		if ( log.isInfoEnabled() ) {
			log.info("PeopleSoftConnector :: delete() : START");
		}
        Result result = new Result(Result.Status.Committed);

        try {
        	if( null == _oAPI )
        	{
        		configure(objectType, config);
				
				Method method = connectToServer();

				String ciName = config.getTypedAttribute("componentInterface",objectType);

				initializeCI(method, ciName);				
        	}
        	LoggerUtil.setOperation(LoggerUtil.opDelete);
        	if(null != id) {
        		deleteMap(id);
        	}
    	} catch (ConnectorException e) {
    			if ( log.isErrorEnabled() )
    				log.error("Delete User Failed due to exception", e);
    			throw new ConnectorException(e);
    	} catch (Exception e) {
            if ( log.isErrorEnabled() )
                log.error("Delete User Failed due to exception", e);

            if (shouldRetry(e, null))
                return new Result(Result.Status.Retry);
            throw new ConnectorException(e);
        } finally {
            close();
        }
        if ( log.isInfoEnabled() ) {
            log.info("PeopleSoftConnector :: delete() : END");
        }
        return result;
	}
	
	/**
	 * Deletes a user with the given id.
	 * 
	 * @param nativeIdentitifer String
	 * 			The identification attribute of the user.
	 * 
     * @throws ConnectorException
	 */
	 public void deleteMap(String nativeIdentitifer) throws ConnectorException, ObjectNotFoundException
	 {
		// Gets the user through the CI named by deleteComponentInterface and saves it, which this
		// method treats as the deletion. When the session returns no handle for that name, _ci is
		// used instead. A missing user goes to errorHandler, and the CI is cancelled in finally.
		if ( log.isInfoEnabled() )
			log.info("PeopleSoftConnector :: delete(): START");
		if ( log.isDebugEnabled() )
			log.debug("delete(): nativeIdentitifer "+nativeIdentitifer);
		boolean throwExceptionDirectly = false;
		// The identity is required
		if(null == nativeIdentitifer) 
		{
			throw new IllegalArgumentException("nativeIdentitifier is null");
		}
		
		PeopleSoft.ComponentInterface deleteCI = null;
		String deleteCIName = config.getTypedAttribute("deleteComponentInterface",objectType);
		
		// With no name configured the exception leaves before the try block, so errorHandler never
		// replaces it.
		if(null == deleteCIName)
		{
			throwExceptionDirectly = true;
			throw new ConnectorException("specify deleteCIName for delete operation.");
		}
		if(null != deleteCIName)
		{			
			PeopleSoft psft =new PeopleSoft(_stub);
			
			Object[] ciParamsVal = { deleteCIName };
			Class[] ciParams = { String.class };
			try {
				Method m1 = _oSession.getMethod("getCompIntfc", ciParams);
				Object objCI = m1.invoke(_sessObject, ciParamsVal);
				if(log.isInfoEnabled())
					log.info("CI "+objCI);
				if ( objCI != null ){
					if ( log.isDebugEnabled() )
						log.debug("got the handle to  " + objCI);
					deleteCI = psft.getComponentInterface(objCI);
				}
				else {
						deleteCI = this._ci;
						if ( log.isDebugEnabled() )
							log.debug("did not get the handle using the default 1 " + deleteCI);
					}
				}
	        catch (Exception e) {
	            if ( log.isErrorEnabled() )
	                log.error("Delete Component Interface Failed due to exception", e);

	            throw new ConnectorException(e);
	        }			
			
		}		
		try 
		{
			// provide the keys for get to for fetching the user information
            Map<String, Object> dataMap = new HashMap<String,Object>();
            dataMap.put(getIdentityAttribute(), nativeIdentitifer);
            mapAttVal.putAll(dataMap);
            // The keys of the delete CI are cached under _ciName by this overload.
            setGetKeys(deleteCI, dataMap);
                        
			boolean getDelUser = deleteCI.get();
			if (getDelUser) 
			{
				if (log.isDebugEnabled())
					log.debug("deleting the user :" + nativeIdentitifer);
				
				boolean saved = deleteCI.save();
				if(!saved)
				{
					errorHandler();
				}
				else {
					if ( log.isDebugEnabled() )
						log.debug("User account with Native ID :"+nativeIdentitifer+ " deleted successfully");
				}
				
			} else {
					if ( log.isErrorEnabled() )
						log.error("User to be deleted with nativeID : "+nativeIdentitifer+ " doesn't exist");
					errorHandler();									
			}
		} catch (ConnectorException e) {
			if (throwExceptionDirectly)
				throw e;
			errorHandler(e);
		} finally {
                    resetCI();
		}
		if ( log.isInfoEnabled() )
			log.info("PeopleSoftConnector :: delete(): END");
	  }


    // function to update an identity given a ci and id
    @Override
    public Result update(String id, List<Item> items) throws ConnectorException,
            ObjectAlreadyExistsException, UnsupportedOperationException {

        // Reads the user before the change so its current roleNames can drive the role validation,
        // applies the change through updateMap, and reads the user again for the result. Failures
        // may give a Retry result; the session is closed in finally.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update(): START");
        }

        Result result = new Result(Result.Status.Committed);
        HashMap<String, HashMap<String, Item.Operation>> options = new HashMap<String, HashMap<String, Item.Operation>>();
        List<String> oldRoleList = null;
        try {
            if (null == _oAPI) {
                configure(objectType, config);

                Method method = connectToServer();

                initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
            }

            LoggerUtil.setOperation(LoggerUtil.opModify);

            // read roles of user before update
            Map<String, Object> obj = read(id);

            // Only a List value counts as existing roles; a single role string leaves oldRoleList
            // null.
            Object roleList = obj.get("roleNames");

            if (roleList != null && roleList instanceof List) {
                oldRoleList = new ArrayList();
                oldRoleList = (List) roleList;
            }

            if (items != null) {
                String identityAttr = schema.getIdentityAttribute();
                Map<String, Object> map = attributesToMap(items, options, identityAttr, id,
                        oldRoleList, Request.Operation.Update);
                updateMap(map, options, id);
            }

            // read the object again
            obj = read(id);

            if (obj != null) {
                result.setObject(obj);
                if (log.isDebugEnabled()) {
                    log.debug("Refreshing identity done" + id);
                }
            }

        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("User to be updated with nativeID : " + id + " caught exception", e);
            }
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException(e);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("User to be updated with nativeID : " + id + " caught exception", e);
            }
            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                errorHandler(new ConnectorException(e));
            }
        } finally {
            close();
        }
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: update(): END");
        }

        return result;
    }

    // function to set the password
    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
            Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        // Sets the password only when no current password is given, through the Password and
        // ConfirmPassword properties via updateMap. For tools releases from 8.55 on, a
        // change-password flag is also set: CHANGE_PWD_BTN when the CI has it, else
        // ChangePassword. Every failure is rethrown as a ConnectorException unless shouldRetry
        // asks for a retry.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: setPassword(): START");
        }

        Result result = new Result(Result.Status.Committed);
        try {
            Method method = null;

            if (null == _oAPI) {
                configure(objectType, config);

                method = connectToServer();

                initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
            }

            // The password is only set when no current password is given.
            if (currentPassword == null || currentPassword.isEmpty()) {
                String identityAttr = schema.getIdentityAttribute();
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(identityAttr, id);

                String[] versionArray = _peopleSoftVersion.split("\\.");
                double peopletoolVersion = 0;
                if (!Util.isEmpty(versionArray)) {
                    // Only the first two release parts are compared as a number: parts 8 and 55
                    // give 8.55, which qualifies.
                    String peopleSoftBaseVersion = versionArray[0] + '.' + versionArray[1];
                    peopletoolVersion = Double.parseDouble(peopleSoftBaseVersion);
                }

                if ((peopletoolVersion >= 8.55) && (null != _ci)) {
                    // Use the CHANGE_PWD_BTN property when the CI has it, otherwise fall back to
                    // the ChangePassword property.

                    try {
                        _ci.getPropertyInfoByName("CHANGE_PWD_BTN"); // checks that the CI has this property

                        map.put("CHANGE_PWD_BTN", "Y");// enable change password Option
                        // checkbox

                        if (log.isDebugEnabled()) {
                            log.debug("Set Password operation is using CHANGE_PWD_BTN property for user: " + id);
                        }

                    } catch (ConnectorException e) {

                        // Only the missing-property error leads to the fallback; any other failure
                        // while probing is rethrown.
                        if (e.toString().contains("Could not find property info for:")) {

                            // As the property is not found, use the ChangePassword property
                            _ci.getPropertyInfoByName("ChangePassword");

                            map.put("ChangePassword", "Y"); // enable change password Option
                                                                                // checkbox
                            if (log.isDebugEnabled()) {
                                log.debug("Set Password operation is using ChangePassword property for user: " + id);
                            }
                        } else {
                            if (log.isErrorEnabled()) {
                                log.error("User to be password set with nativeID : " + id + " caught exception", e);
                            }
                            throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
                        }
                    }
                }

                map.put("Password", newPassword);
                map.put("ConfirmPassword", newPassword);
                updateMap(map, null, id);
            }
        } catch (ConnectorException e) {
            if (log.isErrorEnabled()) {
                log.error("User to be password set with nativeID : " + id + " caught exception", e);
            }

            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("User to be password set with nativeID : " + id + " caught exception", e);
            }

            if (shouldRetry(e, null)) {
                return new Result(Result.Status.Retry);
            } else {
                throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
            }
        } finally {
            close();
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: setPassword(): END");
        }

        return result;
    }

    // function to create an identity using ci and id
    private Map<String, Object> createMap(Map<String, Object> attsCIMap, String id)
            throws ObjectAlreadyExistsException, ConnectorException {

        // Expands simplified attributes, records the values and switches _ci into interactive mode
        // with history items. It sets the create keys from the map, each of which must be present,
        // and removes them from the map before calling create. The remaining attributes are then
        // set and saved through modAttributesValue, and the CI is cancelled in finally.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: createMap() : START");
        }

        if (null == attsCIMap) {
            throw new ConnectorException("No Data (Attribute - value pairs) for creating user profile");
        }

        // iterating attsCIMap to expand linked attributes
        expandSimplifiedAttributes(attsCIMap, null);

        try {

            mapAttVal.putAll(attsCIMap);

            // real interactive mode
            _ci.setInteractiveMode(true);

            // enable history items
            _ci.setGetHistoryItems(true);

            _ci.setEditHistoryItems(true);

            // 1. get the create keys of the CI
            PeopleSoft.PropertyInfoCollection createKeys = _ci.getCreateKeyInfoCollection();

            // 2. search the values in map and populate if required.
            setKeyValues(createKeys, attsCIMap, false, true);

            // 3. call ComponentInterface.Create(), reporting any errors encountered
            boolean createUser = _ci.create();

            // A false create goes to errorHandler, where pending messages such as an
            // already-exists code become a typed exception.
            if (createUser == false) {
                errorHandler();
            }

            // 4. set the remaining attributes on the new user
            Boolean addAttributes = modAttributesValue(attsCIMap, null, Request.Operation.Create, id);

            // on failure return null
            if (addAttributes == null || addAttributes == false) {
                return null;
            }

        } catch (ConnectorException e) {
            errorHandler(e);
        } finally {
            resetCI();
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: createMap() : END");
        }

        return mapAttVal;
    }

    // Returns Map of role list's after validations
    private Map<String, List<String>> getValidatedRoleList(List<Item> items, List<String> oldRoleList, Request.Operation opr) {
        // Splits the roleNames items into add, remove and set lists, validates the add and set
        // entries against the removals and the existing roles, and moves added entries whose role
        // is already assigned into the modify list. All five lists, with the existing roles, are
        // stored in _validatedMap. Example: existing ["PM1::A"] plus an add of "PM1::B" passes
        // validation and ends up in modify, leaving add empty.
        List<String> addRoleList = new ArrayList<String>();
        List<String> removeRoleList = new ArrayList<String>();
        List<String> modifyRoleList = new ArrayList<String>();
        List<String> setRoleList = new ArrayList<String>();
        List<String> addListToValidate = null;
        if (null == oldRoleList) {
            oldRoleList = new ArrayList<String>();
        }
        createRoleLists(items, addRoleList, removeRoleList, oldRoleList, setRoleList, opr);
        // print all role lists
        if (log.isDebugEnabled()) {
            log.debug("Role lists before validation.......");
            log.debug("Add role list is " + addRoleList);
            log.debug("Remove role list is " + removeRoleList);
            log.debug("Old role list is " + oldRoleList);
            log.debug("set role list is " + setRoleList);
            log.debug("modify role list is " + modifyRoleList);
        }
        addListToValidate = getModifiedAddList(addRoleList, setRoleList);

        validateRoleLists(addListToValidate, removeRoleList, oldRoleList);
        // print all role lists
        if (log.isDebugEnabled()) {
            log.debug("Role lists after validation.......");
            log.debug("Add role lis is " + addRoleList);
            log.debug("Remove role lis is " + removeRoleList);
            log.debug("Old role list is " + oldRoleList);
            log.debug("set role list is " + setRoleList);
            log.debug("modify role list is " + modifyRoleList);
        }
        createModifyRoleList(addRoleList, modifyRoleList, oldRoleList);

        _validatedMap.put("addRoleList", addRoleList);
        _validatedMap.put("removeRoleList", removeRoleList);
        _validatedMap.put("existRoleList", oldRoleList);
        _validatedMap.put("modifyRoleList", modifyRoleList);
        _validatedMap.put("setRoleList", setRoleList);
        return _validatedMap;
    }

    // Returns addlist by adding addlist and setlist as assign operation on role is add in PeopleSoft
    public List<String> getModifiedAddList(List<String> addRoleList, List<String> setRoleList) {
        // Joins the add and set lists for validation; when the add list is empty the result is
        // empty even if the set list has entries.
        List<String> addListToValidate = new ArrayList<String>();
        if (!Util.isEmpty(addRoleList) && !Util.isEmpty(setRoleList)) {
            addListToValidate.addAll(addRoleList);
            addListToValidate.addAll(setRoleList);
        } else if (!Util.isEmpty(addRoleList)) {
            addListToValidate.addAll(addRoleList);
        }
        return addListToValidate;
    }

    // Moves added roles whose role name is already assigned into the modify list
    public void createModifyRoleList(List<String> addRoleList, List<String> modifyRoleList, List<String> oldRoleList) {
        // An added entry whose role name matches any existing entry's role name moves to the
        // modify list, so new route controls are inserted into the existing role row instead of
        // adding another row.
        if (!Util.isEmpty(oldRoleList) && !Util.isEmpty(addRoleList)) {
            for (String addRoleName : addRoleList) {
                String roleName = getRoleNameFromValue(addRoleName);
                for (String oldRoleRouteCntlName : oldRoleList) {
                    String oldRoleName = getRoleNameFromValue(oldRoleRouteCntlName);
                    if (roleName.equals(oldRoleName)) {
                        modifyRoleList.add(addRoleName);
                        break;
                    }

                }

            }
            if (!Util.isEmpty(modifyRoleList)) {
                addRoleList.removeAll(modifyRoleList);
            }
        }
    }

    /**
     * Returns the text before the first "::": "PM1::A" gives "PM1", and a bare role is returned
     * unchanged.
     */
    public String getRoleNameFromValue(String roleRouteControlName) {
        String roleName = roleRouteControlName;
        if (roleName.contains("::")) {
            roleName = roleName.substring(0, roleName.indexOf("::"));
        }
        return roleName;
    }

    // Validate each role
    private void validateRoleLists(List<String> addRoleList, List<String> removeRoleList, List<String> oldRoleList)
            throws ConnectorException {

        // Checks every entry being added against the others, the existing roles and the removals.
        // When several checks fail, only the last error message is kept and thrown once at the
        // end. It also requires every removal to be among the existing roles whenever the user has
        // any.
        String error = null;

        if (!Util.isEmpty(addRoleList)) {

            // iterate add role list,
            for (String roleNameToAdd : addRoleList) {

                // if addrole list contains only role(no role route control)
                if (!roleNameToAdd.contains("::")) {
                    String addRolesString = addRoleList.toString();
                    // Compares against the list's printed form, so "PM1" conflicts with any
                    // "PM1::..." in the same request.
                    if (addRolesString.contains(roleNameToAdd + "::")) {
                        error = "Error: Invalid Request: Duplicate assignments.\nPossible Causes: You are trying to assign role and role::route control, which includes common role.\nPossible Solution: If you want to assign only role you can choose only role from entitlements or "
                                + "if you want to assign role along with route control you can use role::routecontrol from entitlements.";
                    }
                }
                // and if we are modifying user...
                if (!Util.isEmpty(oldRoleList)) {

                    // check for add role list in old role list.
                    if (oldRoleList.contains(roleNameToAdd)) {
                        error = "Error: Invalid Request: Duplicate assignments.\nPossible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\nPossible Solution: Check your request and"
                                + " assign appropriate role or role::routecontrol.";
                    } else if (oldRoleList.toString().contains(roleNameToAdd + "::")) {
                        error = "Error: Invalid Request: Duplicate assignments.\nPossible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\nPossible Solution: Check your request and"
                                + " assign appropriate role or role::routecontrol.";
                    }
                }
                if (!Util.isEmpty(removeRoleList)) {
                    // Check  for add role list in remove role list
                    if (removeRoleList.contains(roleNameToAdd)) {
                        error = "Error: Invalid Request\nPossible Causes: You are trying to assign and remove same role or role::routecontrol in single request.\nPossible Solution: Check your request and update assignments.";
                    } else if (removeRoleList.toString().contains(roleNameToAdd + "::")) {
                        error = "Error: Invalid Request\nPossible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\nPossible Solution: Check your request and update assignments.";
                    } else if (roleNameToAdd.contains("::")) {
                        for (String removeRole : removeRoleList) {
                            if (!removeRole.contains("::")
                                    && removeRole.toString().contains(
                                            roleNameToAdd.substring(0, roleNameToAdd.indexOf("::")))) {
                                error = "Error: Invalid Request\nPossible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\nPossible Solution: Check your request and update assignments.";
                            }
                        }
                    }
                }
            }
        }
        // check that every role to remove is assigned to the user
        if (!Util.isEmpty(removeRoleList) && !Util.isEmpty(oldRoleList)) {
            for (String roleNamesToRemove : removeRoleList) {
                if (!oldRoleList.contains(roleNamesToRemove)) {
                    error = "Error: Invalid Request\nPossible Causes: You are trying to remove role or role::routecontrol which is not assigned to user.\nPossible Solution: Check your request and update assignments.";
                }
            }
        }

        if (Util.isNotNullOrEmpty(error)) {
            throw new ConnectorException(error);
        }

    }

    // separate roles, constructs list separately and returns roleMap for further validation
    private Map<String, Object> createRoleLists(List<Item> items, List<String> addRoleList, List<String> removeRoleList,
            List<String> oldRoleList, List<String> setRoleList, Request.Operation opr) {

        // Only items named roleNames are considered. Add and Set may not be mixed, and the first
        // Set adds every existing role to the removals, so set replaces them. A create may not
        // both add and remove. The returned map holds the non-empty add and remove lists.
        int sizeOfItems = null != items ? items.size() : 0;
        Map<String, Object> roleMap = new HashMap<String, Object>();
        int count = 0;
        boolean isAddAttribute = false;
        boolean isSetAttribute = false;

        if (null != items && sizeOfItems > 0) {
            for (Item item : items) {
                // attributes to be added/removed to server
                Item.Operation op = item.getOperation();
                Object value = item.getValue();
                String attributeName = item.getName();

                if (attributeName.equals("roleNames")) {
                    switch (op) {
                    case Add: {
                        if (isSetAttribute) {
                            throw new ConnectorException("Set and Add request for same attribute not supported.");
                        }

                        isAddAttribute = true;
                        populateList(addRoleList, value);
                        break;
                    }
                    case Remove: {
                        populateList(removeRoleList, value);
                        break;
                    }
                    case Set: {
                        if (isAddAttribute) {
                            throw new ConnectorException("Set and Add request for same attribute not supported.");
                        }

                        isSetAttribute = true;
                        // a set replaces all existing roles, so remove them once
                        if (count < 1) {
                            if (!Util.isEmpty(oldRoleList)) {
                                removeRoleList.addAll(oldRoleList);
                            }
                            count++;
                        }
                        populateList(setRoleList, value);
                        break;
                    }
                    default:
                        throw new ConnectorException("Unknown operation for " + item.getName() + ": " + item.getOperation());
                    }
                } // attributename check done.
            } // end for loop
        }// end null item check

        if (opr == Request.Operation.Create) {
            if (!Util.isEmpty(addRoleList) && !Util.isEmpty(removeRoleList)) {
                throw new ConnectorException(
                        "Add and remove operation for same attribute is not suppororted for create operation.");
            }
        }
        if (!Util.isEmpty(addRoleList)) {

            roleMap.put("addRoleList", addRoleList);
        }

        if (!Util.isEmpty(removeRoleList)) {
            roleMap.put("removeRoleList", removeRoleList);
        }

        return roleMap;
    }

    // function to populate value in list
    private void populateList(List<String> list, Object value) {
        // Accepts a single String or a List of them; a null value or any other type adds nothing.
        List<String> tempList = new ArrayList<String>();
        // for role name
        if (null != value) {
            if (value instanceof String) {
                tempList.add((String) value);
            } else if (value instanceof List) {
                tempList.addAll(((List) value));
            }

            if (log.isDebugEnabled()) {
                log.debug("Temporary list to add is " + tempList);
            }
            list.addAll(tempList);
            if (log.isDebugEnabled()) {
                log.debug("Finally the list to be returned is " + list);
            }

        }
    }

    // function to convert the attributes to map
    private Map<String, Object> attributesToMap(List<Item> items,
            HashMap<String, HashMap<String, Item.Operation>> options, String identityAttr, String nativeId,
            List<String> oldRoleList, Request.Operation opr) throws ConnectorException {

        // Builds the attribute map and the options map from the items. A name equal to
        // "*password*" in any case becomes "password", and repeated names are combined into one
        // flattened list. Example: roleNames Add "R1" and roleNames Add "R2" give roleNames ["R1",
        // "R2"] and options {roleNames:{"R1":Add, "R2":Add}}. A missing identity is filled from
        // nativeId, and the role lists are validated at the end.
        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: attributesToMap() : START");
        }

        Map<String, Object> map = null;
        Item.Operation updateOp;

        if (null != items && !items.isEmpty()) {
            map = new HashMap<String, Object>();
            for (Item item : items) {
                String attrName = item.getName();
                Object value = item.getValue();

                if (attrName.equalsIgnoreCase("*password*")) {
                    attrName = "password";
                }

                // Using this map to store the values(map)
                if (map.get(attrName) == null) {
                    map.put(attrName, value);
                } else {
                    List tempMap = new ArrayList();
                    Object tempAllValue = map.get(attrName);
                    List<String> valueFromMap = asList(tempAllValue);
                    for (Object eachValue : valueFromMap) {
                        if (eachValue instanceof List) {
                            ArrayList eachValueArray = (ArrayList) eachValue;
                            for (Object singleValue : eachValueArray) {
                                tempMap.add((String) singleValue);
                            }
                        } else {
                            tempMap.add((String) eachValue);
                        }
                    }
                    tempMap.add(value);
                    map.put(attrName, tempMap);
                }

                // Use this list to store the operations(map of Map)
                updateOp = mapOperation(item);

                HashMap<String, Item.Operation> mapForSingleEntity = new HashMap<String, Item.Operation>();
                // Options are keyed by the value's text, which is how modAttributesValue finds an
                // operation by value.
                mapForSingleEntity.put(value.toString(), updateOp);
                if (options.get(attrName) == null) {
                    options.put(attrName, mapForSingleEntity);
                } else {
                    HashMap<String, Item.Operation> mapForMultipleEntity = new HashMap<String, Item.Operation>();
                    mapForMultipleEntity.putAll(options.get(attrName));
                    mapForMultipleEntity.put(value.toString(), updateOp);
                    options.put(attrName, mapForMultipleEntity);
                }
            }

            // get name from map
            String existing = (String) map.get(identityAttr);

            // A differing identity in the request is only logged; the request's value is kept.
            if (null != existing) {
                // check ID mismatch
                if (!existing.equals(nativeId) && log.isWarnEnabled()) {
                    log.warn("Native identity in plan (" + nativeId + ") does not match attribute (" + existing + ")");
                }
            }
            // add id from request to map
            else {
                map.put(identityAttr, nativeId);
                setOperation(identityAttr, nativeId, Item.Operation.Set);
            }
        }

        if (log.isInfoEnabled()) {
            log.info("PeopleSoftConnector :: attributesToMap() : END");
        }

        // validate the role changes of the request
        getValidatedRoleList(items, oldRoleList, opr);

        return map;
    }

    public Item.Operation getOperation(String attrName, Object value) {
        Object[] valueOp = getValueOp(attrName, value, false);
        return null != valueOp ? (Item.Operation) valueOp[1] : null;
    }

    public void setOperation(String attrName, Object value, Item.Operation op) {
        getValueOp(attrName, value, true)[1] = op;
    }

    // Looks up the {value, operation} pair of an attribute value, creating it when asked
    private Object[] getValueOp(String attrName, Object value, boolean create) {
        Object[] valueOp = null;
        Map<String, List<Object[]>> opsMap = null;

        if (null != opsMap || create) {

            if (null == opsMap && create) {
                opsMap = new HashMap<String, List<Object[]>>();
            }

            List<Object[]> attrOps = opsMap.get(attrName);
            if (null == attrOps && create) {
                attrOps = new ArrayList<Object[]>();
                opsMap.put(attrName, attrOps);
            }

            if (null != attrOps) {
                for (Object[] attrOp : attrOps) {
                    if (attrOp[0].equals(value)) {
                        valueOp = attrOp;
                        break;
                    }
                }

                if (null == valueOp && create) {
                    valueOp = new Object[2];
                    valueOp[0] = value;
                    valueOp[1] = Item.Operation.Set; // default
                    attrOps.add(valueOp);
                }
            }
        }

        return valueOp;
    }

    // function to get the operation
    private Item.Operation mapOperation(Item attrReq) throws ConnectorException {

        // Copies Add, Set and Remove through unchanged; any other operation is an error, and its
        // message shows Set because updateOp has not changed yet.
        Item.Operation updateOp = Item.Operation.Set;

        Item.Operation op = attrReq.getOperation();
        switch (op) {
        case Add:
            updateOp = Item.Operation.Add;
            break;
        case Set:
            updateOp = Item.Operation.Set;
            break;
        case Remove:
            updateOp = Item.Operation.Remove;
            break;
        default:
            throw new ConnectorException("Unknown operation for " + attrReq.getName() + ": " + updateOp);
        }

        return updateOp;

    }
}
