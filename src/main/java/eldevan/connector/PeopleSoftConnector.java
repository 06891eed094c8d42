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

public class PeopleSoftConnector extends AbstractConnector {

    private Map<String, List<String>> _validatedMap;

    private String KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls";
    private String KEY_RTE_CNTL_PROFILE   = "RTE_CNTL_PROFILE";

    private Class<?> _oAPI;

    private Class<?> _oSession;

    private Object _sessObject;

    private ClassLoader _systemClassLoader;

    private String psjoa_location;

    private CustomClassLoader _customClassloader;

    private HashMap<String, Object> _partitionMap;

    private String _peopleSoftVersion;
    private Class<?>[] _emptyParams;
    private Object[] _emptyParamsValue;
    private PeopleSoft.ComponentInterface _ci;

    private PeopleSoft.ComponentInterface _routeControlCI;

    private JavaReflection _stub;

    private boolean _serverConnected;

    private Map<String, String> mapErrCodesException;

    private Map<String, Object> mapAttVal;

    public Set<String>          _rolesNativeIds;


    private String              _ciName;

    private Map<String, String> _routeControlWithDescp;


    private String                        _ciNameRouteControl;

    private Map<String, List<String>>     _ciGetKeys;

    private Map<String, List<String>>     _ciFindKeys;

    private Map<String, HashMap<String, PeopleSoft.PropertyInfo>> _methodsCacheMap;

    private PeopleSoft.PropertyInfoCollection _accntPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _grpPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _routeControlUnderRCPropInfoCol;
    private boolean                       _partitionEnabled;
    private boolean                       _isNetworkError;

    private Map<String, Map<String, Object>> _cachedRoleObjectMap;

    public static HashMap<String, CustomClassLoader> versionMapper;

    PsftOperations _psftOpr;

    private enum PsftOperations {
        GET, ITERATE
    }

    public PeopleSoftConnector() {
        mapErrCodesException = new HashMap<String, String>();
        // Keys use the "(set,number)" form that errorHandler builds from a PeopleSoft message. For
        // example, set 91 and number 50 gives "(91,50)", which throwException turns into
        // ObjectNotFoundException.
        mapErrCodesException.put("(91,49)", "ObjectAlreadyExistsException");
        mapErrCodesException.put("(91,50)", "ObjectNotFoundException");

        _stub = new JavaReflection();
        _emptyParams = new Class[0];
        _emptyParamsValue = new Object[0];
        _systemClassLoader = this.getClass().getClassLoader();

        _ciGetKeys = new HashMap<String, List<String>>();
        _ciFindKeys = new HashMap<String, List<String>>();
        _methodsCacheMap = new HashMap<String, HashMap<String, PeopleSoft.PropertyInfo>>();
        _validatedMap = new HashMap<String, List<String>>();

        _cachedRoleObjectMap = new HashMap<String, Map<String, Object>>();

        // versionMapper is static but is replaced here. Building a new instance drops the class
        // loaders cached by earlier instances for every version.
        versionMapper = new HashMap<String, CustomClassLoader>();

        _routeControlWithDescp = new HashMap<String, String>();
        _rolesNativeIds = new HashSet<String>();

        _partitionMap = null;
        mapAttVal = new HashMap<String, Object>();
    }

    @Override
    public void setLog(Log log) {
        super.setLog(log);
        _stub.setLog(log);
    }

    public PeopleSoftConnector(ConnectorConfig config, Log log) {
        super(config, log);
    }

    @Override
    public void setObjectType(String type) {
        super.setObjectType(type);
    }

    public void configure(String objectType, ConnectorConfig connectorConfig) throws ConnectorException {
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: configure() : START");

        try {

            _stub.setLog(log);

            // This only ever sets the flag. A later configure with partitionMode false leaves it
            // true.
            boolean partEnable = config.getBoolean("partitionMode");
            if (partEnable) {
                _partitionEnabled = true;
            }

            // The settings below are read from config. connectorConfig only decides whether they
            // are read at all.
            if (connectorConfig != null) {

                String psftDomainConnPswd = config.getString("domainConnPassword");
                boolean psftDomainPassEnable = config.getBoolean("domainPassMode");
                if (psftDomainPassEnable) {
                    if (isNothing(psftDomainConnPswd)) {
                        throw new ConnectorException("Domain Connection Password has not been entered.");
                    } else {
                        int domainPassLength = psftDomainConnPswd.length();
                        // The bounds are inclusive, so 8 and 30 characters are both accepted.
                        if (domainPassLength < 8 || domainPassLength > 30) {
                            throw new ConnectorException("Domain Connection Password should between 8 and 30 characters.");
                        }
                    }
                }

                String url = (String) config.getString("jar_locations");
                if (null != url && url.trim().length() != 0) {
                    File[] psoft_jar_url = validatejarlocations(url);
                    // psjoa_location is a field set by validatejarlocations. It is needed first to
                    // learn the PeopleTools version, which selects the cached loader.
                    if (null == psjoa_location) {
                        throw new ConnectorException("Location of psjoa.jar not found");
                    }

                    findPeopleToolVersionExternalJar(psjoa_location);
                    // Loaders are cached per PeopleTools version, so configurations on the same
                    // version share one loader for the PeopleSoft classes.
                    _customClassloader = versionMapper.get(_peopleSoftVersion);

                    if (log.isInfoEnabled()) {
                        log.info("dumping PeopleSoft versionmapper  " + versionMapper);
                    }

                    if (null == _customClassloader) {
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
                    _oAPI = _customClassloader.loadClass("psft.pt8.joa.API");
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("classloader name is "+_systemClassLoader.toString());
                    }
                    // Without jar_locations, the API class must be visible to this connector's own
                    // class loader.
                    _oAPI = Class.forName("psft.pt8.joa.API");
                    findPeopleToolVersionInternalJar();
                }
            }
        } catch (Exception e) {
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
     * Treats null, blank, the literal text "null" and a single space as not entered.
     */
    private boolean isNothing(String str) {
        return (isNullOrEmpty(str) || "null".equals(str) || " ".equals(str));
    }

    private boolean isNullOrEmpty(String str) {
        if (str == null)
            return true;

        return str.trim().length() == 0;
    }

    private Method connectToServer() throws ConnectorException {
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: connectToServer() : START");

        String psftHostName = config.getString("host");
        String psftHostPort = config.getString("port");
        String psftAppServerPath = psftHostName + ":" + psftHostPort;
        String psftUserName = config.getString("user");
        String psftUserPassword = config.getString("password");
        String psftDomainConnPswd = config.getString("domainConnPassword");
        boolean psftDomainPassEnable = config.getBoolean("domainPassMode");

        // The first connect argument is the long value 1, and the byte array is passed as null.
        Long l = new Long(1);
        byte[] arr = null;
        Method method = null;

        Class<?>[] sessionParams = new Class[] { Long.TYPE, String.class, String.class, String.class, byte[].class };
        Object[] sessionValues = new Object[] { l, psftAppServerPath, psftUserName, psftUserPassword, arr };

        Class<?>[] sessionParamsWithDomainPwd = new Class[] { Long.TYPE, String.class, String.class, String.class, byte[].class, String.class };
        Object[] sessionValuesWithDomainPwd = new Object[] { l, psftAppServerPath, psftUserName, psftUserPassword, arr, psftDomainConnPswd };
        try {
            method = _oAPI.getMethod("createSession", _emptyParams);
            _sessObject = method.invoke(null, _emptyParamsValue);
            // Methods are looked up on the first interface the session object implements, not on
            // its concrete class.
            _oSession = _sessObject.getClass().getInterfaces()[0];

            // Cancels any component interface left open before a new connection is made.
            resetCI();
            // The six-argument connectS is used only when domain password mode is on and the
            // password is not blank. Otherwise the five-argument connect is used.
            if (psftDomainPassEnable && null != psftDomainConnPswd && psftDomainConnPswd.trim().length() > 0) {
                log.info("User has entered Domain Connection Password");
                method = _oSession.getMethod("connectS", sessionParamsWithDomainPwd);
                _serverConnected = (Boolean) method.invoke(_sessObject, sessionValuesWithDomainPwd);
            } else {
                method = _oSession.getMethod("connect", sessionParams);
                _serverConnected = (Boolean) method.invoke(_sessObject, sessionValues);
            }

            // errorHandler() throws only when the session has pending messages. With none,
            // execution falls through to the success log.
            if (!_serverConnected) {
                if (log.isFatalEnabled()) {
                    log.fatal("Connection to the server could not be established...");
                }
                errorHandler();
            }
            if (log.isInfoEnabled()) {
                log.info("PeopleSoftConnector :: configure() : Connection to the server is successful...");
            }

            // The context class loader is switched so PeopleSoft classes resolve through the
            // custom loader. close() restores the system loader.
            if(null != _customClassloader){
            	Thread.currentThread().setContextClassLoader(_customClassloader);
            }
            if (_customClassloader != null) {
                // The loader is cached only after the connect calls above return. Its key is null
                // if TOOLS_REL was not found.
                versionMapper.put(_peopleSoftVersion, _customClassloader);
            }

            if (log.isDebugEnabled())
                log.debug("Current objectType " + objectType);
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception " + e.getMessage());

            // The original exception is not rethrown here. Only pending session messages turn this
            // failure into an exception.
            errorHandler();
        }

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: connectToServer() : END");
        return method;
    }

    /**
     * The method argument is overwritten before use. The component interface is stored in _ci,
     * replacing any earlier one.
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
     * Returns null when the interface is optional and no name is given. A mandatory empty name
     * throws through createErrorForMandatoryAttribute.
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
     * Returns without throwing when configAttrName is empty. The caller then returns a null
     * interface.
     */
    private void createErrorForMandatoryAttribute(String configAttrName) throws ConnectorException {
        if (Util.isNotNullOrEmpty(configAttrName)) {
            if (configAttrName.equals("account.componentInterface")) {
                throw new ConnectorException("User Component interface is mandatory");
            } else if (configAttrName.equals("group.componentInterface")) {
                throw new ConnectorException("Group Component Interface is mandatory");
            } else {
                // The attribute name is joined to the text with no space between them.
                throw new ConnectorException(configAttrName + "Component interface is mandatory");
            }
        }
    }

    /**
     * errorHandler(null) declares ConnectorException while this method does not, so
     * ConnectorException is unchecked. Callers may still receive it.
     */
    private void errorHandler() {
        errorHandler(null);
    }

    /**
     * Pending session messages take priority over the exception passed in. That exception is
     * rethrown only when the session produced none.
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

        if (null != _oSession) {
            try {
                Method method = _oSession.getMethod("getErrorPending", _emptyParams);
                Boolean returnValue1 = (Boolean) method.invoke(_sessObject, _emptyParamsValue);
                method = _oSession.getMethod("getWarningPending", _emptyParams);
                Boolean returnValue2 = (Boolean) method.invoke(_sessObject, _emptyParamsValue);

                // Warnings alone are enough to raise an exception.
                if (returnValue1 || returnValue2) {
                    method = _oSession.getMethod("getPSMessages", _emptyParams);
                    Object messageCollection = method.invoke(_sessObject, _emptyParamsValue);
                    Class mesgColClass = messageCollection.getClass().getInterfaces()[0];
                    method = mesgColClass.getMethod(("getCount"), _emptyParams);
                    Long count = (Long) (method.invoke(messageCollection, _emptyParamsValue));
                    int l = count.intValue();
                    Class[] itemmessages = { Long.TYPE };
                    Method itemMethod = mesgColClass.getMethod(("item"), itemmessages);
                    for (int i = 0; i < l; i++) {
                        // The index is 0-based. The boxed int is widened to the long parameter of
                        // item.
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
                            // Messages with the same set and number overwrite each other, so only
                            // the last text per code is kept.
                            errorMap.put("(" + setNumber + "," + mesgNumber + ")", error);
                            log.info("setNumber " + setNumber + " mesgNumber " + mesgNumber + " error " + error);
                        }
                    }
                }

                if (!errorMap.isEmpty()) {
                    throwException(errorMap);
                }
            } catch (Exception e1) {
                if (log.isErrorEnabled())
                    log.error("in the catch block of ErrorHandler Exception .....", e1);
                throw new ConnectorException(e1);
            }
        }
        if (null != e) {
            throw e;
        }
    }

    /**
     * The first entry with a mapped code, in HashMap iteration order, decides the exception type.
     * If no code is mapped, one ConnectorException lists every message, one per line.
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
                        // The identifier comes from mapAttVal, not from the message text.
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
     * Backslashes become forward slashes, then the string is split on ";". For example,
     * "C:\ps\psjoa.jar;C:\ps\x.jar" gives two files. Every entry must exist and end in ".jar". An
     * empty middle entry, as in "a;;b", fails the existence check. Trailing empty entries are
     * dropped by split.
     */
    private File[] validatejarlocations(String jar_location) throws ConnectorException {

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: validatejarlocations() : START");

        File[] arr = null;
        if (null != jar_location && jar_location.length() > 0) {
            String delimiter = ";";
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
                        throw new ConnectorException("File does not exist " + jarfile);
                    }

                    if (!data[i].endsWith(".jar")) {
                        throw new ConnectorException("File is not valid jar file " + jarfile);
                    }
                    arr[i] = jarfile;
                    fileName = jarfile.getName();
                    // Matched case-insensitively. If several entries are named psjoa.jar, the last
                    // one wins.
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
     * A throwaway loader holding only psjoa.jar reads the version, so the cached loader for that
     * version can be chosen before any full loader is built.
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
     * Reads the static TOOLS_REL field. If the field is absent, _peopleSoftVersion keeps its
     * previous value, which is null on a fresh instance.
     */
    private void extractPeopleToolVersion(Class<?> versionClass) {
        try {
            Field[] fields = versionClass.getDeclaredFields();
            int fieldsLength = fields.length;
            for (int i = 0; i < fieldsLength; i++) {
                // TOOLS_REL may not be public, so access is forced before reading.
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
     * Configures, connects, and checks that the account and group interfaces exist and the roles
     * interface exists if one is named. The session is closed whether or not the checks pass.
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
                // The account interface name is a typed attribute of the current objectType. The
                // others are read as plain keys.
                ciName = config.getTypedAttribute("componentInterface", objectType);
                getValidatedCI(ciName, isMandatory, "account.componentInterface");

                ciName = config.getString("group.componentInterface");
                getValidatedCI(ciName, isMandatory, "group.componentInterface");

                ciName = config.getString("Roles_RouteControls.componentInterface");
                getValidatedCI(ciName, !isMandatory, "Roles_RouteControls.componentInterface");
            }

            if (!_serverConnected) {
                throw new ConnectorException("Connection to server not established.");
            }
        } catch (Throwable t) {
            if (log.isErrorEnabled())
                log.error("Exception in Test connection", t);
            // Before a connection exists there are no session messages to read, so the raw failure
            // is wrapped directly.
            if (!_serverConnected) {
                throw new ConnectorException(t);
            }
            // Once connected, session messages are preferred over the caught failure.
            errorHandler(new ConnectorException(t));
        } finally {
            close();
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: testConnection() : END");
    }

    @Override
    public void close() {

        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: close() : START");
        try {
            resetCI();
            // _sessObject and _serverConnected are cleared only after a disconnect that returns
            // true. If errorHandler throws, both keep their values.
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

        // The context loader is switched back only when a custom loader was used, matching the
        // switch in connectToServer.
        if(null != _customClassloader){
        	Thread.currentThread().setContextClassLoader(_systemClassLoader);;
        }
        if (log.isInfoEnabled())
            log.info("PeopleSoftConnector :: close() : END");
    }

    /**
     * Cancel failures are only logged, so connect and close go on regardless.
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

}
