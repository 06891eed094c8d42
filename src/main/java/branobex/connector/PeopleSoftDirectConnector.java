/*
 * Connects to a PeopleSoft application server through the psjoa API, entirely by reflection, on
 * top of the JDBC access inherited from JDBCConnector. testConfiguration opens a database
 * connection and, when any server setting is filled in, calls testComponentInterface. That method
 * checks the settings, loads the API class either from the configured jars through a
 * PeopleSoftClassLoader cached per tools release or from the default loader, and then calls
 * connectToServer. The session class and session object set by connectToServer are state that
 * errorHandler, initializeCI and closePeoplesoftSession read, so a successful connect must come
 * before those calls. Messages pending on the session are gathered by errorHandler and raised as
 * one ConnectorException, and close releases both the JDBC connection and the session.
 */
package branobex.connector;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.peoplesoftv2.JavaReflectionAPI;
import branobex.connector.peoplesoftv2.PeopleSoftAPI;
import branobex.connector.peoplesoftv2.PeopleSoftClassLoader;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Each instance holds at most one live session and one current component interface; the static
 * versionMapper is the only state shared between instances.
 */
public class PeopleSoftDirectConnector extends JDBCConnector
{

	//////////////////////////////////////////////////////////////////////
	//
	// Instance Variables
	//
	//////////////////////////////////////////////////////////////////////

	/*
	 * The host name of the application server.
	 */
	public static final String CONFIG_HOSTNAME="host";

	/*
	 *  The port of the application server.
	 */
	public static final String CONFIG_PORT="port";

	/*
	 *  The username entered by the user in the PS connector configuration.
	 */
	public static final String CONFIG_USERNAME="psuser";

	/*
	 *  The password entered by the user in the PS connector configuration.
	 */	
	public static final String CONFIG_PASSWORD="pspassword";


	/**
	 * Key of the domain connection password; when domain password mode is on it must be present
	 * and 8 to 30 characters long.
	 */
	public static final String CONFIG_DOMAIN_PASSWORD="domainConnPassword";

	public static final String CONFIG_DELETE_COMPONENT_INTERFACE= "deleteComponentInterface";

	/*
	 *  Location of the jar files
	 */
	public static final String CONFIG_JAR_LOCATION= "jar_locations";

	/*
	 *  Domain password enabled or not
	 */
	public static final String CONFIG_DOMAIN_PWD_MODE= "domainPassMode";

	/*
	 *  This will hold list of partition statements which needs to run for partitioning given application
	 */
	public static final String CONFIG_PARTITION_STATEMENTS= "partitionStatements";

	/*
	 * Holds single partition statement.
	 */
	public static final String CONFIG_PARTITION_STATEMENT= "partitionStatement";

	/*
	 * Holds partition mode PS.
	 */
	public static final String CONFIG_PARTITION_MODE = "partitionMode";
	/* 
	 * The BenefitEligible Record name.
	 */
	public static final String CONFIG_BENIFIT_ELIGIBLE_RCD="benefitEligibleRecord";
	

	/*
	 * This will be checked if aggregation requires to be done via peoplecode
	 */
	public static final String CONFIG_USE_PEOPLECODE = "usePeoplecode";
	
	/*
	 * This will be checked if partition aggregation requires to be done via peoplecode
	 */
	public static final String CONFIG_USE_PEOPLECODE_FOR_PARTITION = "usePeopleCodeForPartition";
	
	/*
	 * This will hold the job data record key
	 */
	public static final String CONFIG_JOBDATA_RECORD_KEY = "jobRecordKey";

	/**
	 * Inclusive bounds checked in testComponentInterface: a 7-character domain password is
	 * rejected, while 8 and 30 characters pass.
	 */
	public static final int MIN_PASSWORD_LENGTH = 8; 

	public static final int MAX_PASSWORD_LENGTH = 30;

	/**
	 * API class loaded in testComponentInterface; its static no-argument createSession produces
	 * the session object.
	 */
	private Class<?> _oAPI; 	

	/**
	 * First interface implemented by the session object; every reflective session call looks its
	 * methods up on this type.
	 */
	private Class<?> _oSession; 	

	/**
	 * Live session object; it is null before connectToServer and after a successful disconnect,
	 * and errorHandler skips its message check while it is null.
	 */
	private Object _sessObject;

	protected ClassLoader _systemClassLoader;

	/**
	 * Path of psjoa.jar found by validatejarlocations; it is reset to null on each validation and
	 * stays null when no entry is named psjoa.jar.
	 */
	private String psjoa_location;	

	/**
	 * Class loaders keyed by tools release and shared by all instances. An entry is stored only
	 * after a successful connect, so later tests on the same release reuse the loader instead of
	 * building a new one.
	 */
	private static HashMap<String,PeopleSoftClassLoader> versionMapper = new HashMap<String,PeopleSoftClassLoader>();

	/**
	 * Component interfaces wrapped by initializeCI, keyed by component interface name.
	 */
	private HashMap<Object, PeopleSoftAPI.ComponentInterface> _CIMap=new HashMap<Object,PeopleSoftAPI.ComponentInterface> ();	

	private PeopleSoftClassLoader _customClassloader;	

	private String _peopleSoftVersion;	

	/**
	 * These two fields are not assigned in this class, so they stay null; getMethod and invoke
	 * treat a null array as "no parameters".
	 */
	private Class<?>[] _emptyParams;	

	private Object[] _emptyParamsValue;	

	private PeopleSoftAPI.ComponentInterface ci;	

	private JavaReflectionAPI stub ;

	/**
	 * True only while a connect or connectS call has returned true and no disconnect has happened
	 * since.
	 */
	private boolean serverConnected;

	private Map<String, String> mapErrCodesException = new HashMap<String, String>();

	private Map<String, Object> mapAttVal = new HashMap<String, Object>();
	
	private static final Log _log = LogFactory.getLog(PeopleSoftDirectConnector.class);

	

	public PeopleSoftDirectConnector(Application application)
	{
		super(application);
		// Captures this class's own loader so closePeoplesoftSession can restore it as the thread
		// context loader.
		init();
	}


	private void init()
	{
		_systemClassLoader = getClass().getClassLoader();
		stub = new JavaReflectionAPI();

	}




	public void setSession(Class<?> oSession) 
	{

		this._oSession = oSession;
	}
	public Class<?> getSession() 
	{

		return this._oSession;
	}




	/**
	 * The JDBC check always runs. The server test runs only when at least one of the four server
	 * fields is filled in, and it then requires all four, so a partial entry fails. The finally
	 * block closes both the connection and any session the test opened.
	 */
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		
		
		Connection connection = null;
		try {

			String psftUserName = getStringAttribute(CONFIG_USERNAME);
			String psftUserPassword = getStringAttribute(CONFIG_PASSWORD);
			String psftHostName = getStringAttribute(CONFIG_HOSTNAME);
			String psftHostPort = getStringAttribute(CONFIG_PORT);

			// Test the connection required for db validation
			connection = getConnection(getSchema("account"), null);


			// For example, entering only a host name still triggers the test, which then fails on
			// the blank port.
			if( !Util.isNothing(psftHostName) || !Util.isNothing(psftHostPort)|| !Util.isNothing(psftUserName) || !Util.isNothing(psftUserPassword))
			{
				testComponentInterface(psftUserName,  psftUserPassword,psftHostName,psftHostPort);
			}

		}catch (GeneralException e) {
			if ( _log.isErrorEnabled() )
				_log.error("Exception: ", e);
			throw new ConnectorException(e);

		} catch (ConnectorException e) {
			if ( _log.isErrorEnabled() )
				_log.error("Exception: ", e);
			throw e;

		}catch (Exception e) {
			if ( _log.isErrorEnabled() )
				_log.error("Exception: ", e);
			throw new ConnectorException(e);

		} finally {
			close(connection);
		}
	}

	/**
	 * Validate the given query by executing it.
	 *
	 * @param  sql       SQL Query to be executed.
	 * @param  connection  Database Connection.
	 *
	 */
	public void validateQuery(String sql, Connection connection) throws ConnectorException{
		// The query must return a result set. Whether a row comes back is only logged, so an empty
		// result still counts as valid.
		PreparedStatement statement = null;
		ResultSet results = null;


		try {

			// Replace parameter markers with a dummy value
			if ( sql.indexOf("?") > -1 )
				sql = sql.replace("?", "'dummy'");
			statement = getStatement(connection, sql);
			results = executeStatement(statement, true);
			if (results.next()) {
				if (_log.isDebugEnabled())
					_log.debug("Got result for " + sql);
			}
			else {
				if (_log.isDebugEnabled())
					_log.debug("No result for " + sql);
			}
		} catch(Exception e) {
			if ( _log.isErrorEnabled() )
				_log.error("Exception in validateQuery: " + e);
			throw new ConnectorException(e);
		} finally {
			closeResult(results);
			closeStatement(statement);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Connector interface
	//
	///////////////////////////////////////////////////////////////////////////
	public List<AttributeDefinition> getDefaultAttributes() {
		// These four entries are the default JDBC settings; the URL default is an Oracle thin
		// template to be filled in.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user", "string", "Connection User", true, "system"));
		config.add(new AttributeDefinition("password", "secret", "Password"));
		config.add(new AttributeDefinition("url", "string", "url to the database.", true, "jdbc:oracle:thin:@<HOST>:<PORT>:<SID>"));
		config.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true, "oracle.jdbc.driver.OracleDriver"));
		return config;
	}

	/**
	 * The two steps are in separate try blocks so that a failure closing JDBC does not stop the
	 * session disconnect. Failures are only logged and never rethrown.
	 */
	public void close(Connection connection)
	{
		try {
			closeConnection(connection);
		} catch ( Exception e )
		{
			if ( _log.isErrorEnabled() )
				_log.error("Problem in closing JDBC connection : " + e.getMessage() );
		}

		try {

			closePeoplesoftSession();

		}catch ( Exception  e )
		{
			if ( _log.isErrorEnabled() )
				_log.error("Problem in closing JDBC connection : " + e.getMessage());
		}
	}
	/**
	 * Calls disconnect on the session. When it returns false, errorHandler raises any pending
	 * server messages as an exception. The session fields are cleared only after that check
	 * passes, and the context loader is restored only if nothing was thrown.
	 */
	public void closePeoplesoftSession() throws ConnectorException
	{
		boolean Closed = false;
		_log.info("PeopleSoftConnector :: close() : START");

		try {
			if(null != _sessObject){

				Method method = this._oSession.getMethod("disconnect",_emptyParams);

				Closed =  (Boolean) method.invoke(_sessObject,_emptyParamsValue);
				if(!Closed) {
					errorHandler();
				}
				_sessObject = null;
				ci= null;
				serverConnected = false;
			}else
			{
				if ( _log.isInfoEnabled() ){
					_log.info("Session object null");
				}}
		}
		catch (Exception e) {

			throw new ConnectorException(e);
		}
		if (null != _customClassloader) {
			Thread.currentThread().setContextClassLoader(_systemClassLoader);
		}

		_log.info("PeopleSoftConnector :: close() : END");
	}









	public void errorHandler() throws ConnectorException {
		errorHandler(null);
	}
	/**
	 * If a session exists, reads its error and warning flags and collects every pending message. A
	 * non-empty collection is thrown as one combined exception, which the catch below wraps in
	 * another ConnectorException. The passed exception is rethrown only when no message exception
	 * was raised, so a non-null argument always ends in a throw.
	 */
	public void errorHandler(ConnectorException e) throws ConnectorException
	{
		_log.info("errorHandler() : START");
		if(null != e)
			_log.error("Handling exception", e);	      
		Map<String,String> errorMap =new HashMap<String,String>();
		if(null != _oSession && null != _sessObject){
			try 
			{

				Boolean returnValue1 = null;
				Boolean returnValue2 = null;

				Method method = this._oSession.getMethod("getErrorPending",_emptyParams);

				returnValue1 = (Boolean) method.invoke(_sessObject,_emptyParamsValue);

				method = this._oSession.getMethod("getWarningPending",_emptyParams);
				returnValue2 = (Boolean) method.invoke(_sessObject,_emptyParamsValue);
				if (returnValue1 || returnValue2) {

					method = this._oSession.getMethod("getPSMessages",_emptyParams);
					Object messageCollection = method.invoke(_sessObject,_emptyParamsValue);

					// The message collection and each message are reached through the first
					// interface their runtime class implements.
					Class mesgColClass = messageCollection.getClass().getInterfaces()[0];

					method  = mesgColClass.getMethod("getCount",_emptyParams);		     

					Long count = (Long) method.invoke(messageCollection,_emptyParamsValue);
					int itemCount = count.intValue();

					Class[] itemparam={long.class};
					Method itemMethod= mesgColClass.getMethod("item",itemparam);

					for(int i=0;i< itemCount;i++)
					{
						Object[] itemparamvalue={i};
						Object obj_psmessage= itemMethod.invoke(messageCollection,itemparamvalue);

						Class psmessageClass= obj_psmessage.getClass().getInterfaces()[0];

						if(null != psmessageClass)
						{
							method = psmessageClass.getMethod("getText",_emptyParams);

							String error = (String) method.invoke(obj_psmessage,_emptyParamsValue);

							method = psmessageClass.getMethod("getMessageSetNumber",_emptyParams);

							Long setNumber= (Long) method.invoke(obj_psmessage,_emptyParamsValue);

							method = psmessageClass.getMethod("getMessageNumber",_emptyParams);

							Long mesgNumber= (Long) method.invoke(obj_psmessage,_emptyParamsValue);
							// Keys take the form "(set,number)", for example "(2,10)". A repeated
							// set and number pair keeps only the last text.
							errorMap.put("("+setNumber+","+mesgNumber+")", error);

							_log.info("setNumber "+ setNumber + " mesgNumber "+mesgNumber + " error "+ error);
						}
					}

					// Clears the server's message queue so the same messages are not reported
					// again by a later call.
					method = mesgColClass.getMethod("deleteAll",_emptyParams);

					method.invoke(messageCollection,_emptyParamsValue);

				}
				if (!errorMap.isEmpty())
				{
					throwException(errorMap);
				} 	     	      
			}

			catch (Exception e1)
			{
				_log.info("in the catch block of ErrorHandler Exception .....",e1);
				throw new ConnectorException(e1);
			}
		}
		if(null != e)
			throw e;
		_log.info("errorHandler() : END");
	}

	// Connector Exception needs to use errorMap 
	private void throwException(Map<String,String> errorsMap) throws ConnectorException {
		_log.info("throwException() : START");
		if (errorsMap != null) {
			String completeErrorMessage="";
			for (Map.Entry<String,String> entry : errorsMap.entrySet()) {
				String errorCode = entry.getKey();
				String errorMsg = entry.getValue();
				completeErrorMessage =  completeErrorMessage +"ERROR "+ errorCode + " : " + errorMsg + " \n";
			}
			_log.error("completeErrorMessage "+completeErrorMessage);
			throw new ConnectorException (completeErrorMessage);			

		}else
		{
			_log.debug("error Map is null");
		}

		_log.info("throwException() : END");
	}


	/**
	 * Reads the current row by column name. Null values and whitespace-only strings are dropped,
	 * and an all-dropped row returns null instead of an empty map; for example A="x", B="  ",
	 * C=null gives {A=x}.
	 */
	public static Map<String,Object> buildMapFromResultSet(ResultSet result) throws ConnectorException {
		Map<String,Object> map = new HashMap<String,Object>();

		try {
			List<String> columns = getColumnNames(result);

			for (String column : columns) {
				if ( _log.isDebugEnabled() )
					_log.debug("Building attribute [" +column+ "]");

				String value = result.getString(column);
				if (value != null) {

					// Blank strings are left out of the map
					if ( value instanceof String ) {
						if ( value.trim().length() > 0 ) {
							map.put(column, value);
						}
					}
					else {
						map.put(column, value);
					}
				}
			}

		} catch (SQLException e) {
			if ( _log.isErrorEnabled() )
				_log.error("SQLException on buildMapFromResultSet method: ", e);
			throw new ConnectorException(e.getMessage());
		}
		return ( ( map.size() == 0 ) ? null : map );

	}


	/**
	 * The setting is a semicolon-separated jar list. For example "C:\ps\psjoa.jar;C:\ps\x.jar"
	 * becomes two files after backslashes turn into slashes, and psjoa_location becomes
	 * "C:/ps/psjoa.jar". The first entry that is missing, or whose path does not end in lowercase
	 * ".jar", aborts with an exception.
	 */
	private File[] validatejarlocations(String  jar_location) throws ConnectorException {
		_log.info("validatejarlocations() : START");
		File[] arr = null;
		psjoa_location = null;
		if(Util.isNotNullOrEmpty(jar_location)) {
			String delimiter=";";

			// Replace \\ with /
			String newString=jar_location.replaceAll("\\\\", "/");
			String[] data=newString.split(delimiter);

			String fileName ;
			String name = "psjoa.jar";
			File jarfile=null;
			if(data!=null) {
				arr= new File[data.length];
				for(int i=0;i<data.length;i++) {

					jarfile= new File(data[i]);
					if(!jarfile.exists()) {
						throw new ConnectorException("File does not exist "+jarfile);

					} else if(!data[i].endsWith(".jar")) {
						throw new ConnectorException("File is not valid jar file "+jarfile);

					} else {
						arr[i] = jarfile;
						fileName = jarfile.getName() ;
						// The name match ignores case, while the ".jar" check above does not.
						if(fileName.equalsIgnoreCase(name)) 
						{
							psjoa_location = data[i];
							if ( _log.isInfoEnabled() ) 
							{
								_log.info("found  the location for psjoa.jar==>"+ psjoa_location);
							}
						}
					} 
				}
			}               
		}
		_log.info(" validatejarlocations() : END");
		return arr;
	}

	/**
	 * Loads psft.pt8.net.ND through a throwaway loader over the given jar alone and copies its
	 * static TOOLS_REL field into _peopleSoftVersion. If the field is absent, the previous value
	 * stays; the result is the versionMapper key.
	 */
	public void findPeopleToolVersion(String url) throws ConnectorException 
	{  
		_log.info(" findPeopleToolVersion() : START");
		Class<?> versionClass = null;
		try{
			if(null != url)
			{
				_log.info("in findPeopleToolVersion "+url);
				File[]  arr = new File[1];
				arr[0] =  new File(url);
				PeopleSoftClassLoader dummyloader = new PeopleSoftClassLoader(arr);

				dummyloader.setLog(_log);

				versionClass = dummyloader.loadClass("psft.pt8.net.ND");

				if ( _log.isInfoEnabled() )  
				{
					_log.info(" versionClass "+ versionClass);
				}
				Field[] fields = versionClass.getDeclaredFields();
				int fieldLength = fields.length;

				for (int i = 0; i < fieldLength; i++) 
				{
					fields[i].setAccessible(true);

					if(fields[i].getName().equals("TOOLS_REL"))
					{
						_log.info("Value is  "+fields[i].get(null));
						_peopleSoftVersion = (String)fields[i].get(null);
					} 
				}

			} 
		}
		catch(Exception e)
		{
			throw new ConnectorException(e);
		}
		_log.info(" findPeopleToolVersion() : END");
	}

	/**
	 * Rejects blank host, port, user or password, and checks the domain password when its mode is
	 * on, before any class is loaded.
	 */
	public void testComponentInterface(String psftUserName,String psftUserPassword,String psftHostName,String psftHostPort)throws ConnectorException  {

		_log.info("testComponentInterface() : START");
		try{
			stub.setLog(_log);

			String psftDomainConnPswd  = getStringAttribute(CONFIG_DOMAIN_PASSWORD);
			boolean psftDomainPassEnable = getBooleanAttribute(CONFIG_DOMAIN_PWD_MODE);

			//Check for blank Hostname and Port
			if(Util.isNullOrEmpty(psftHostName) || Util.isNullOrEmpty(psftHostPort) ) {			

				throw new ConnectorException(new Message(
                                "error_message_blank_hostport_for_peoplesoft_test_configuration", new Object[0]));
			}

			//Check for blank UserId and Password
			if(Util.isNullOrEmpty(psftUserName) || Util.isNullOrEmpty(psftUserPassword)) {
				
				throw new ConnectorException(new Message(
                                "error_message_blank_userpass_for_peoplesoft_test_configuration", new Object[0]));
			}

			if (psftDomainPassEnable) {
				if (Util.isNothing(psftDomainConnPswd)){
					throw new ConnectorException("Domain Connection Password has not been entered.");
				}
				else{
					int domainPassLength = psftDomainConnPswd.length();
					if (domainPassLength < MIN_PASSWORD_LENGTH || domainPassLength > MAX_PASSWORD_LENGTH){

						throw new ConnectorException("Domain Connection Password should between 8 and 30 characters.");
					}
				}
			}

			String url = getStringAttribute(CONFIG_JAR_LOCATION);

			// With jar locations set, psjoa.jar must be among them. Its tools release picks a
			// cached loader, or the listed jars seed a new one.
			if((null != url) && (url.trim().length() != 0))
			{
				File[] psoft_jar_url = validatejarlocations(url); 

				if(null == psjoa_location)
				{ 
					throw new ConnectorException("Location of psjoa.jar not found");
				}
				findPeopleToolVersion(psjoa_location);

				_customClassloader = versionMapper.get(_peopleSoftVersion);

				if ( _log.isInfoEnabled() )  
				{
					_log.info("dumping PeopleSoft versionmapper  "+versionMapper);
				}

				if( null == _customClassloader) 
				{
					_customClassloader = new PeopleSoftClassLoader(psoft_jar_url);
					if ( _log.isInfoEnabled() )  
					{   _log.info ("creating new instance of  CustomClassLoader .....");  }

				} else
				{
					if ( _log.isInfoEnabled() )  
					{_log.info ("reading the existing classloader "  +_customClassloader);  }
				}

				_oAPI = _customClassloader.loadClass("psft.pt8.joa.API");

				connectToServer();

			} else {
				if ( _log.isInfoEnabled() )  
				{
					_log.info("classloader name is "+_systemClassLoader.toString());    
				}
				// Without jar locations, the API class must be reachable from this class's own
				// loader.
				_oAPI = Class.forName("psft.pt8.joa.API");
				connectToServer();
			}

		} catch(ConnectorException e)
		{
			throw  e ;
		}  
		catch(Exception e)
		{
			// errorHandler always throws here, either the server messages or this wrapped
			// exception, so the method cannot end normally after a non-connector failure.
			ConnectorException cExp = new ConnectorException(e);
			errorHandler(cExp);
		}
		_log.info("configure() : END");
	}
	/**
	 * Creates a session through the static createSession and records its interface in _oSession.
	 * It then connects either with connectS, which takes the domain password as a sixth argument,
	 * or with connect. The path argument is host and port joined by a colon, for example
	 * "apphost:9000".
	 */
	private void connectToServer() throws ConnectorException
	{
		_log.info("connectToServer() : START");

		String psftHostName = getStringAttribute(CONFIG_HOSTNAME);
		String psftHostPort = getStringAttribute(CONFIG_PORT);
		String psftAppServerPath = psftHostName + ":" + psftHostPort;
		String psftUserName = getStringAttribute(CONFIG_USERNAME);
		boolean psftDomainPassEnable = getBooleanAttribute(CONFIG_DOMAIN_PWD_MODE);
		String psftDomainConnPswd  = getStringAttribute(CONFIG_DOMAIN_PASSWORD);
		Long sessionId = new Long(1);
		byte[] sessionKey = null;
		 
		Method method = null;
		try {
			// Both passwords are read with getRequiredEncryptedAttribute, while the domain
			// password's presence check uses the plain attribute value.
			String psftUserPassword = getRequiredEncryptedAttribute(CONFIG_PASSWORD);
			Class<?>[] sessionParams = 
			{
					long.class,
					java.lang.String.class,
					java.lang.String.class,
					java.lang.String.class,
					byte[].class,
			};
			Object[] sessionValues = 
			{
					sessionId,
					psftAppServerPath,
					psftUserName,
					psftUserPassword,
					sessionKey
			};

			method  = this._oAPI.getMethod("createSession",_emptyParams);
			_sessObject = method.invoke(null,_emptyParamsValue);

			if ( _log.isInfoEnabled() )  
			{
				_log.info("info PeopleSoftConnector :: configure() : START");
			}	

			_oSession = _sessObject.getClass().getInterfaces()[0];

			if (psftDomainPassEnable && !Util.isNothing(psftDomainConnPswd)) 
			{
				_log.info("User has entered Domain Connection Password");
				String psftDomainConnectionPswd = getRequiredEncryptedAttribute(CONFIG_DOMAIN_PASSWORD);
				Class<?>[] sessionParamsWithDomainPwd =
				{
						long.class,
						java.lang.String.class,
						java.lang.String.class,
						java.lang.String.class,
						byte[].class,
						java.lang.String.class};

				Object[] sessionValuesWithDomainPwd =  
				{
						sessionId,
						psftAppServerPath,
						psftUserName,
						psftUserPassword,
						sessionKey,
						psftDomainConnectionPswd
				}; 
				method  = this._oSession.getMethod("connectS",sessionParamsWithDomainPwd);
				serverConnected = (Boolean) method.invoke(_sessObject,sessionValuesWithDomainPwd);
			}
			else
			{
				method  = this._oSession.getMethod("connect",sessionParams);
				serverConnected =  (Boolean) method.invoke(_sessObject,sessionValues);
			}

			// If the connect fails, errorHandler throws any pending messages; otherwise a
			// generic connection failure is thrown.
			if(!serverConnected)
			{
				if ( _log.isFatalEnabled() )
					_log.fatal("Connection to the server could not be established...");
				errorHandler();
				throw new ConnectorException("Connection to the server could not be established.");
			}

			if ( _log.isInfoEnabled() )  
			{
				_log.info("PeopleSoftConnector :: configure() : Connection to the server is successful...");
			}	

			// The custom loader becomes the thread context loader and is cached under the tools
			// release only after a successful connect. closePeoplesoftSession puts the system
			// loader back.
			if (null != _customClassloader) {
				Thread.currentThread().setContextClassLoader(_customClassloader);
			}

			if(_customClassloader != null)
			{ 
				versionMapper.put(_peopleSoftVersion, _customClassloader); 
			}
		}

		catch(ConnectorException e)
		{
			throw  e ;
		}
		catch (Exception e)
		{
			if( _log.isErrorEnabled()) 
			{
				_log.error("Exception " +e.getMessage());
			}
			errorHandler(new ConnectorException(e));
		}

		_log.info("connectToServer() : END");
	}

	/**
	 * Needs an open session from connectToServer. The method argument is ignored and replaced by a
	 * lookup of getCompIntfc(String). A non-null handle is wrapped through PeopleSoftAPI and
	 * cached under its name. A null handle sends control to errorHandler, which throws only if
	 * messages are pending; otherwise the cached entry, possibly null or an earlier one, is
	 * returned.
	 */
	protected PeopleSoftAPI.ComponentInterface initializeCI(String ciName,Method method) throws ConnectorException  {

		try {


			Class<?>[] ciParams =	{
					java.lang.String.class
			};

			ArrayList<String> ciParamsVal= new ArrayList<String>();
			ciParamsVal.add(ciName);

			method  =  this._oSession.getMethod("getCompIntfc",ciParams);

			Object objCI = null; 
			int ciParamsSize=ciParamsVal.size();
			for(int i=0; i<ciParamsSize ; i++){ 
				objCI = method.invoke(_sessObject,ciParamsVal.get(i));  			             

				if(objCI != null){   
					

					PeopleSoftAPI psft= new PeopleSoftAPI(stub);
					_CIMap.put(ciParamsVal.get(i), psft.getComponentInterface(objCI));  
				

					if ( _log.isInfoEnabled() )  
					{	_log.info("PeopleSoftConnector :: configure() : Component Interface creation is successful: " +ciParamsVal.get(i));		}

				} else
				{
					if ( _log.isInfoEnabled() )  
					{	_log.info("Unable to get the handle to CI "+ ciParamsVal.get(i)); }
					errorHandler();      
				}    	  
			}
			ci= this._CIMap.get(ciName);

		} catch(ConnectorException e)
		{
			throw  e ;
		}
		catch(Exception e)
		{
			if( _log.isErrorEnabled()) 
			{
				_log.error("Exception " +e.getMessage());
			}
			errorHandler(new ConnectorException(e));
		}

		return ci;

	}

	/**
	 * Cancels the current component interface if one is set. Any failure is logged and swallowed,
	 * so callers can use this for cleanup without their own try block.
	 */
	public void resetCI(){
		if(null != ci){
			try{
				if ( _log.isInfoEnabled() )  
				{
					_log.info("Calling Cancel of Component interface..");

				}
				ci.cancel();
			}catch (Exception e) {
				if( _log.isErrorEnabled()) 
				{
					_log.error("Caught exception trying to cancel component interface.");
				}
			}
		}
	}

	public static final String CONFIG_SUB_SQL_STATEMENT = "getSubSQL";
	public static final String CONFIG_GET_OBJECT_SQL_STATEMENT = "getObjectSQL";
	public static final String CONFIG_MAIN_SQL_STATEMENT = "SQL";

}
