/*
 * Connects an identity-management framework to an IBM i system through the IBM Toolbox for Java
 * classes (com.ibm.as400.access). It reads user and group profiles page by page, reads single
 * profiles, and changes profiles by building CL command strings and running them with CommandCall.
 * Aggregation goes from iterate through getObjectsMap, which opens a connection, lists profiles
 * with UserList and turns each User into an attribute map. That map draws on reflective getters,
 * precomputed date and authorization-list maps, and optional owned-object permissions. Writes go
 * from create or update through checkForListAttribute, which merges Add, Set and Remove items into
 * finalItems, and then through buildCommand, executeCommand, executeSpecialCommand and the
 * authorization-list helpers. Most operations open a fresh connection in getConnection and close
 * it again, and the instance keeps mutable state (connection, enumeration, page maps, finalItems),
 * so calls on one instance must not overlap.
 */
package eldevan.connector;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.QSYSPermission;
import com.ibm.as400.access.SecureAS400;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;
import com.ibm.as400.access.UserObjectsOwnedList;
import com.ibm.as400.access.UserObjectsOwnedListEntry;

import connector.common.Util;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Permission;
import eldevan.Result;
import eldevan.Schema;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Provisions to an ibm i machine using eldevan.
* The system is capable of provisioning Accounts, Groups and profile information to an ibm i machine.
* <p>
* IBMi system supports following operation
* Create New Account, Group
* Delete Account, Group
* Disable Account
* Enable Account
* Change Password
* Modify  Account, Group
* AUTL  - List of Authorization list details of an Account can be provisioned using "AUTL" attribute name.
*         Each value contains the authorization list path and authority.
*         e.g /LIB.LIB/NAME.AUTL / *USE
*
* Also supports
* <C>
* test Connection
* return account and group List.
* 	
* </C>
*
*/
public class IBMiConnector extends AbstractConnector
{
	private static Log log = LogFactory.getLog(IBMiConnector.class);
	
	
	/**
	 * Holds the merged request items that createFinalItems builds and removeFromItems extends.
	 * create and update read it right after checkForListAttribute, so it only describes the
	 * request currently being processed.
	 */
	private List<Item> finalItems = null;
	/**
	 * Iterator over the current aggregation page. IterateNextPage replaces it, and PagingIterator
	 * reads and advances this outer field directly, so both share one cursor.
	 */
	private Iterator<Map<String,Object>> it = null;
	/**
	 * Configuration keys for the connection; host, user and password must all be present, or
	 * getConnection refuses to build a connection object.
	 */
	public static final String CONFIG_PROXY = "proxyServer";

	public static final String CONFIG_HOST = "host";

	public static final String CONFIG_USER = "user";

	public static final String CONFIG_PASSWORD = "password";

	public static final String CONFIG_USE_SSL = "useSSL";
	
	/**
	 * Configured value ALL, USER, GROUP or MEMBER, which getUserInfoParam turns into the matching
	 * special value for UserList.
	 */
	public static final String CONFIG_INCLUDE_USER_INFO = "includeUserInfo";
	
	/**
	 * Configured value NONE, NOGROUP or a group profile name, passed through getGroupInfoParam to
	 * UserList as the group filter.
	 */
	public static final String CONFIG_GROUP_INFO = "groupInfo";
	
	/**
	 * Profile name filter for unpartitioned account aggregation; prepare turns the word ALL into
	 * *ALL and passes any other value on as given.
	 */
	public static final String CONFIG_PROFILE_INFO = "userProfile";
	
	/**
	 * Optional list of object types. When it is present, buildMap reports direct permissions only
	 * for owned objects whose type is in the list.
	 */
	public static final String CONFIG_DIRECT_PERMISSION_OBJECT_TYPE = "directPermissionObjectType"; 
	
	/**
	 * Names of CL parameters that the connector writes into commands or reads back when it maps
	 * attributes.
	 */
	protected static final String ATTR_PASSWORD = "PASSWORD";
	
	protected static final String ATTR_PWDEXP = "PWDEXP";
	
	protected static final String ATTR_STATUS = "STATUS";
	
	/**
	 * Configuration key for text naming attributes that buildCommand leaves out of the main
	 * command; isSpecialAttribute matches it by substring.
	 */
	protected static final String ATTR_SPL_ATTR = "specialAttr";
	
	/**
	 * Configuration key for a map from command name to the attribute names that command carries;
	 * executeSpecialCommand runs these commands separately.
	 */
	protected static final String ATTR_SPL_CMDS = "specialCommands";

	protected static final String ATTR_LOCAL_PSW_MGT = "LCLPWDMGT";
	
	/**
	 * Right names reported by buildMap for direct permissions. buildRevokeCommand maps each one to
	 * the AUTHORITY_ constant with the same meaning, for example READ to *READ and DELETE to *DLT.
	 */
	protected static final String PERMISSION_ADD = "ADD";
	
	protected static final String PERMISSION_DELETE = "DELETE";
	
	protected static final String PERMISSION_EXECUTE = "EXECUTE";
	
	protected static final String PERMISSION_READ = "READ";
	
	protected static final String PERMISSION_UPDATE = "UPDATE";
	
	protected static final String AUTHORITY_ADD = "*ADD";
	
	protected static final String AUTHORITY_DELETE = "*DLT";
	
	protected static final String AUTHORITY_EXECUTE = "*EXECUTE";
	
	protected static final String AUTHORITY_READ = "*READ";
	
	protected static final String AUTHORITY_UPDATE = "*UPD";
	
	/**
	 * Attribute name that carries authorization-list entries of the form /LIB.LIB/NAME.AUTL /
	 * AUTHORITY, which readAuthorizationList writes and buildAutlCommand parses.
	 */
	protected static final String AUTL = "AUTL";
	
	/**
	 * Markers used to cut the list name out of an entry. The name lies between LIB, which is five
	 * characters long, and AUTL_SLASH.
	 */
	protected static final String AUTL_SLASH = ".AUTL /";
	
	protected static final String LIB = ".LIB/";

	/**
	 * Parameter and operation names used to build ADDAUTLE and RMVAUTLE commands. ADD, REMOVE and
	 * SET are compared with the text of Item.Operation.toString().
	 */
	protected static final String USER = "USER";
	
	protected static final String AUT = "AUT";
	
	protected static final String ADD = "Add";
	
  protected static final String REMOVE = "Remove";
	
	protected static final String SET = "Set";
	
	protected static final String OPENING_BRACKET = "(";

	protected static final String CLOSING_BRACKET = ")";

	protected static final String DOT = ".";
		
	/**
	 * Guards removeAutlInSetOperation so that existing lists are revoked on the first Set value
	 * only. It is cleared after that pass and is not set again anywhere in this class.
	 */
	private boolean setAutl = true;

  /**
   * True when the last call to getObjectsMap produced a profile. IterateNextPage only fetches
   * another page while the flag for the current object type is set.
   */
  private boolean m_bMoreUsers = true;

  private boolean m_bMoreGroups = true;

	/**
	 * Connection settings copied from the configuration just before each AS400 object is built.
	 * During a self password change they come from the caller instead.
	 */
	private String host;

	private String user;

	private String password;

	private Boolean useSSL;

	private String proxyServer;

	/**
	 * Set by iterate(Partition) to hold the partition under OP_PARTITION. When it is non-null,
	 * prepare uses the partition's statement as the profile filter.
	 */
	private HashMap<String, Object> _partitionMap = null;

	private static final String OP_PARTITION = "partition";
	
	public static final String CONFIG_PARTITION_MODE = "partitionMode";

	private static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";

	private static final String SINGLE_QUOTE = "'";

	/**
	 * Configuration keys for the library and object name that buildAUTLMap searches for *AUTL
	 * objects; each one defaults to *ALL.
	 */
	private static final String OBJECTLIB = "objectLibrary";

	private static final String OBJECTNAME = "objectName";

	/**
	 * Separator between a list path and its authority, with spaces around it. Its trimmed form
	 * supplies the leading slash of the path built in readAuthorizationList.
	 */
	private static final String SLASH = " / ";
	
  protected static final String ATTR_AUTL = "*AUTL";
	
  protected static final String ALL = "*ALL";
	
	protected static final String YES = "*YES";
	
	protected static final String NO = "*NO";
	
	protected static final String TRUE = "true";
	
	/**
	 * The text the USREXPITV getter gives when no interval is set; buildMap reports it as *NONE.
	 */
	protected static final String NONE = "0";
	
  protected static final String LAST_USE_DATE = "LSTUSEDATE";
  
  protected static final String CHANGE_DATE = "CHGDATE";
  
  protected static final String CTR_BY_USER = "CTRBYUSER";
  
  protected static final String USRPRF = "*USRPRF";
  
  protected static final String QSYS = "QSYS";
  
  protected static final String USER_LIB = "userProfileLibrary";
  
  /**
   * Text compared with non-Date values in isEmptyDate.
   */
  private static final String EMPTY_DATE = "Thu Aug 23 12:03:06 IST 1928";
  
  /**
   * Configuration key for the SimpleDateFormat pattern used for LSTUSEDATE. When it is empty or
   * absent, the pattern E MMM dd yyyy is used.
   */
  private static final String DATE_FORMAT = "dateFormatterPattern";
  
	/**
	 * The current connection. Each getConnection call replaces it with a new object, and
	 * closeConnection disconnects its services but keeps the reference.
	 */
	AS400 _system;

	/**
	 * Enumeration of User objects for the running aggregation or read. Null means getObjectsMap
	 * has not started yet and must connect and prepare first.
	 */
	Enumeration _userEnum;
	
	UserList _userList;
	
	/**
	 * Reverse index from profile name to the authorization-list entries that name it. It is built
	 * once per aggregation and dropped by closeConnection.
	 */
	Map<String, List<String>> authorizationListDetails;

  /**
   * Page maps returned by getObjectsMap. buildMap clears the matching map before adding to it, so
   * each map holds at most the profile just built.
   */
  private Map<String, Map<String, Object>> account = new HashMap<String, Map<String, Object>>();

  private Map<String, Map<String, Object>> group = new HashMap<String, Map<String, Object>>();

	/**
	 * Maps an attribute name to the name of a no-argument User getter, which getMethod resolves by
	 * reflection.
	 */
	private Map<String, String> defFunctionMap;

	private Map<String, String> defaultCommandmap;

	/**
	 * Maps a command name to its list of attribute names. loadDefaultSpecialCommands fills it
	 * before executeSpecialCommand iterates over it.
	 */
	private Map<String, Object> specialCommands;
	
	/**
	 * Caches from profile name to value, filled by buildAttributeMap and read by buildMap. They
	 * are created on first use, and entries are replaced per name rather than cleared.
	 */
	private Map<String, Object> lastUsedDate= null;
	
	private Map<String, Object> changeDate = null;
	
	private Map<String, Object> createdByUser = null;

	/**
	 * Writes the exception and each stack frame at debug level only. It never rethrows, so callers
	 * go on to throw their own exception afterwards.
	 */
	public void exceptionDescribe(Throwable IN_exception)
	{
		log.debug("Entering function exceptionDescribe().....");

		log.debug("Exception: " + IN_exception.toString());
		StackTraceElement[] stackTrace = IN_exception.getStackTrace();
		if (stackTrace != null)
		{
			log.debug("Exception Stacktrace: ");
			for (int i = 0; i < stackTrace.length; i++)
			{
				StackTraceElement element = stackTrace[i];

				log.debug("Error:       " + element.toString());
			}
		}

		log.debug("Exception:  end");

		log.debug("Exiting function exceptionDescribe()......");
	}

	/**
	 * Starts with no connection and no enumeration; the first read, iteration or command opens the
	 * connection on demand.
	 */
	public IBMiConnector()
	{
		_userEnum = null;
		_system = null;
		_userList = null;
	}
	
	/**
	 * Chooses the attribute-to-getter table. A configured AttributeFunction map replaces the
	 * built-in table completely. The seven password and expiration entries further down are then
	 * added to whichever table is in use, unless the table already names them.
	 */
	private void loadDefaultFunctions()
	{
		 if (log.isDebugEnabled())
			  log.debug("Entering loadDefaultFunctions().....");
  		
  		// A configured map must map attribute names to getter names declared on User itself,
  		// because getMethod looks them up with getDeclaredMethod.
  		defFunctionMap = (Map <String, String>) config.getAttribute("AttributeFunction");
  
  		if (defFunctionMap ==null)
  		{
  		  if (log.isDebugEnabled())
  			log.debug("Attribute not found, so Loading default values for the function");
  			
  			defFunctionMap = new HashMap<String, String>();
  
  			defFunctionMap.put("USRPRF", "getUserProfileName");
  
  			defFunctionMap.put("STATUS", "getStatus");
  
  			defFunctionMap.put("PWDEXP", "isPasswordSetExpire");
  
  			defFunctionMap.put("USRCLS", "getUserClassName");
  
  			defFunctionMap.put("ASTLVL", "getAssistanceLevel");
  
  			defFunctionMap.put("CURLIB", "getCurrentLibraryName");
  
  			defFunctionMap.put("INLPGM", "getInitialProgram");
  
  			defFunctionMap.put("INLMNU", "getInitialMenu");
  
  			defFunctionMap.put("LMTCPB", "getLimitCapabilities");
  
  			defFunctionMap.put("TEXT", "getDescription");
  
  			defFunctionMap.put("SPCAUT", "getSpecialAuthority");
  
  			defFunctionMap.put("SPCENV", "getSpecialEnvironment");
  
  			defFunctionMap.put("DSPSGNINF", "getDisplaySignOnInformation");
  
  			defFunctionMap.put("PWDEXPITV", "getPasswordExpirationInterval");
  
  			defFunctionMap.put("LCLPWDMGT", "isLocalPasswordManagement");
  
  			defFunctionMap.put("LMTDEVSSN", "getLimitDeviceSessions");
  
  			defFunctionMap.put("KBDBUF", "getKeyboardBuffering");
  
  			defFunctionMap.put("MAXSTG", "getMaximumStorageAllowed");
  
  			defFunctionMap.put("PTYLMT", "getHighestSchedulingPriority");
  
  			defFunctionMap.put("JOBD", "getJobDescription");
  
  			defFunctionMap.put("GRPPRF", "getGroupProfileName");
  
  			defFunctionMap.put("OWNER", "getOwner");
  
  			defFunctionMap.put("GRPAUT", "getGroupAuthority");
  
  			defFunctionMap.put("GRPAUTTYP", "getGroupAuthorityType");
  
  			defFunctionMap.put("SUPGRPPRF", "getSupplementalGroups");
  
  			defFunctionMap.put("ACGCDE", "getAccountingCode");
  
  			defFunctionMap.put("MSGQ", "getMessageQueue");
  
  			defFunctionMap.put("DLVRY", "getMessageQueueDeliveryMethod");
  
  			defFunctionMap.put("SEV", "getMessageQueueSeverity");
  
  			defFunctionMap.put("PRTDEV", "getPrintDevice");
  
  			defFunctionMap.put("OUTQ", "getOutputQueue");
  
  			defFunctionMap.put("ATNPGM", "getAttentionKeyHandlingProgram");
  
  			defFunctionMap.put("SRTSEQ", "getSortSequenceTable");
  
  			defFunctionMap.put("LANGID", "getLanguageID");
  
  			defFunctionMap.put("CNTRYID", "getCountryID");
  
  			defFunctionMap.put("CCSID", "getCCSID");
  
  			defFunctionMap.put("CHRIDCTL", "getCHRIDControl");
  
  			defFunctionMap.put("SETJOBATTR", "getLocaleJobAttributes");
  
  			defFunctionMap.put("LOCALE", "getLocalePathName");
  
  			defFunctionMap.put("USROPT", "getUserOptions");
  
  			defFunctionMap.put("UID", "getUserID");
  
  			defFunctionMap.put("GID", "getGroupID");
  
  			defFunctionMap.put("HOMEDIR", "getHomeDirectory");
  
  			defFunctionMap.put("AUDLVL", "getUserActionAuditLevel");
  
  			defFunctionMap.put("OBJAUD", "getObjectAuditingValue");
  		  
  			
  		      
  		}
		else
		{
		  if (log.isDebugEnabled())
			log.debug("Attribute found, so Loading values for the function from attribute");
			
		}
			
		  // These keys are added even to a configured table, so the password and expiration
		  // attributes resolve without being listed there; an existing entry for a key is kept as
		  // it is.
		  if (!defFunctionMap.containsKey("PWDLASTCHG"))
		    defFunctionMap.put("PWDLASTCHG", "getPasswordLastChangedDate");
		  if (!defFunctionMap.containsKey("PREVSIGNON"))
		    defFunctionMap.put("PREVSIGNON", "getPreviousSignedOnDate");
		  if (!defFunctionMap.containsKey("PWDEXPDATE"))
		    defFunctionMap.put("PWDEXPDATE", "getPasswordExpireDate");
		  if (!defFunctionMap.containsKey("INVSIGNON"))
		    defFunctionMap.put("INVSIGNON", "getSignedOnAttemptsNotValid");
		  if (!defFunctionMap.containsKey("USREXPACT"))
		    defFunctionMap.put("USREXPACT", "getUserExpirationAction");
		  if (!defFunctionMap.containsKey("USREXPDATE"))
		    defFunctionMap.put("USREXPDATE", "getUserExpirationDate");
		  if (!defFunctionMap.containsKey("USREXPITV"))
		    defFunctionMap.put("USREXPITV", "getUserExpirationInterval");
		  
			 if (log.isDebugEnabled())
			  log.debug("Exiting loadDefaultFunctions() ");
	
	
	}
	
	/**
	 * Returns a new map from operation key to CL command; getCommand uses it only when the
	 * configuration has no string under that key. Several operations share CHGUSRPRF because
	 * callers append the parameters that tell them apart, such as STATUS(*DISABLED).
	 */
	private Map <String, String> loadDefaultCommandName()
	{
	  if (log.isDebugEnabled())
		  log.debug("Entering loadDefaultCommandName().....");
		Map <String, String> commandNameMap = new HashMap<String, String>();
		
		commandNameMap.put("create", "CRTUSRPRF");
		commandNameMap.put("modify", "CHGUSRPRF");
		commandNameMap.put("delete", "DLTUSRPRF");
		commandNameMap.put("change.password", "CHGUSRPRF");
		commandNameMap.put("enable", "CHGUSRPRF");
		commandNameMap.put("disable", "CHGUSRPRF");
		commandNameMap.put("unlock", "CHGUSRPRF");
		commandNameMap.put("revoke.permission", "RVKOBJAUT");
		commandNameMap.put("assign.Autl", "ADDAUTLE");
		commandNameMap.put("revoke.Autl", "RMVAUTLE");
		
		 if (log.isDebugEnabled())
			  log.debug("Exiting loadDefaultCommandName()......");
		return commandNameMap;

	}
	
	/**
	 * Loads the commands that run after the main create or modify command. A configured
	 * specialCommands map replaces the default, which sends AUDLVL and OBJAUD through CHGUSRAUD.
	 */
	private void loadDefaultSpecialCommands()
	{
	  if (log.isDebugEnabled())
	  log.debug("Entering loadDefaultSpecialCommands().....");
		specialCommands = (Map <String, Object>) config.getAttribute(ATTR_SPL_CMDS);
		
		if (specialCommands ==null)
		{
			specialCommands = new HashMap<String, Object>();
			// Arrays.asList gives a fixed-size list; buildSpecialCommand only reads from it.
			List<String> attributes = Arrays.asList("AUDLVL", "OBJAUD");
			
			specialCommands.put("CHGUSRAUD", attributes);
		}
		
		if (log.isDebugEnabled())
		{
			
			log.debug("Exiting loadDefaultCommandName()......");
		}
		
	}
	
	
	
	 /**
	  * Fetches the next one-profile page only while the previous fetch for this type found a
	  * profile. Otherwise it returns the current iterator unchanged, which is already used up, so
	  * PagingIterator.hasNext reports the end.
	  */
	 public Iterator<Map<String,Object>>  IterateNextPage(Filter filter) {
	    if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType) && m_bMoreUsers)
	      {
	        if (log.isDebugEnabled())
	          log.debug("Call IterateNextPage() for User");
	      // getObjectsMap reads the next profile from the open enumeration and returns the shared
	      // map that now holds only that profile.
	      it = getObjectsMap().values().iterator();
	      }
	      
	      
	      // Both checks run, but only the one matching the current object type can apply.
	      if(eldevan.Connector.TYPE_GROUP.equals(this.objectType) && m_bMoreGroups)
	      {
	        if (log.isDebugEnabled())
	          log.debug("Call IterateNextPage() for Group");
	      it = getObjectsMap().values().iterator();
	      }
	  
	    return it;
	  }

    
    /**
     * Presents the page-by-page aggregation as a single iterator by working on the outer it field
     * rather than on a copy of its own.
     */
    private class PagingIterator implements Iterator<Map<String, Object>>
    {
      private Iterator<Map<String, Object>> itc;      
      Map<String, Object> obj;
      
      
      public PagingIterator(Iterator<Map<String, Object>> it)
      {
        this.itc =IBMiConnector.this.it;
      }

      
      /**
       * When the current page is used up, it asks IterateNextPage for another page and answers
       * from that. Once no page is left, the iterator it gets back is the exhausted one, so it
       * returns false.
       */
      public boolean hasNext()
      {
        if(!IBMiConnector.this.it.hasNext())
        {
          if (log.isDebugEnabled())
          log.debug("Inside hasNext() call...");
      
          IBMiConnector.this.it = IterateNextPage(null);
          
          return IBMiConnector.this.it.hasNext();
        }
          
        return IBMiConnector.this.it.hasNext();
        
      }

      @Override
      public Map<String, Object> next()
      {
        if (log.isDebugEnabled())
          log.debug("Inside next() call...");
        // Takes the entry from the current page and then removes it from the collection behind
        // that page, so each page is used up as it is read.
        obj = IBMiConnector.this.it.next();
        
        if (null != obj)
          remove();
        return obj;
      }

      @Override
      public void remove()
      {
        IBMiConnector.this.it.remove();
      }

    }
	
	/**
	 * Builds the UserList for the current object type and opens its enumeration. Accounts are
	 * filtered by the partition statement when iterate(Partition) stored one, and otherwise by the
	 * configured userProfile value, which defaults to *ALL. Groups are listed with the *GROUP
	 * selection and the group filter only. Any failure while fetching users is logged and rethrown
	 * as ConnectorException.
	 */
	private void prepare() throws ConnectorException
	{
		String userInfo = getUserInfoParam();
		
		String groupInfo = getGroupInfoParam();
		
		String profileInfo = null;
		String configuredProfileInfo = null;
		
		Partition partition = null;
		
		
		if(null != _partitionMap)
		{
			 partition = (Partition) _partitionMap.get(OP_PARTITION);
		
			if (null != partition)
			{
				profileInfo = (String) partition.getAttribute(CONFIG_PARTITION_STATEMENTS);
				if (log.isDebugEnabled())
				{
					
					log.debug("Current partition statement is: " +profileInfo );
				}
			}
		}else
		{
			if (log.isDebugEnabled())
			log.debug("No partitioning");
			 // Used when userProfile is not configured. The configured word ALL maps to the same
			 // special value, and any other value is passed on as given, for example a generic
			 // name such as ABC*.
			 profileInfo = "*ALL";
			 configuredProfileInfo = config.getString(CONFIG_PROFILE_INFO);
			if (configuredProfileInfo !=null)
			{
				
				if("ALL".compareTo(configuredProfileInfo) == 0)
				{
					profileInfo = "*ALL";
				}else
				{
					profileInfo = configuredProfileInfo;
				}
			}
			if (log.isDebugEnabled())
			log.debug("profileInfo is: " +profileInfo );
		}
		
		  if (log.isDebugEnabled())
			  log.debug("Value of includeUserInfo is:  " +userInfo + ": Value of GroupInfo is:  " +groupInfo + ": Value of ProfileInfo is:  " +profileInfo );
		
		  if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
		  {
			  
			   // UserList receives the selection from getUserInfoParam, the group filter from
			   // getGroupInfoParam and the profile filter chosen above.
			   _userList = new UserList(_system, userInfo, groupInfo, profileInfo);
		  }
		  else if(eldevan.Connector.TYPE_GROUP.equals(this.objectType))
		  {
			  _userList = new UserList(_system,"*GROUP", groupInfo);
		  }
		
		try {
			
			_userEnum = _userList.getUsers();
		}
		catch (Exception e) {
			if (log.isErrorEnabled()) {
				  log.error("Account aggregation prepare failed." + e.getMessage());
				  exceptionDescribe (e);
				}
				throw new ConnectorException (e);
		}
		
	}
	
	
	/**
	 * Translates the includeUserInfo setting: ALL, USER, GROUP and MEMBER become *ALL, *USER,
	 * *GROUP and *MEMBER. An absent or unrecognised value falls back to *USER, and the match is
	 * case-sensitive, so Group also yields *USER.
	 */
	private String getUserInfoParam()
	{
		String userInfo = "*USER";
		String configuredUserInfo = config.getString(CONFIG_INCLUDE_USER_INFO);
		
		if (configuredUserInfo !=null)
		{
			
			if("ALL".compareTo(configuredUserInfo) == 0)
			{
				userInfo = "*ALL";
			}else if(USER.compareTo(configuredUserInfo) == 0)
			{
				userInfo = "*USER";
			}
			else if( "GROUP".compareTo(configuredUserInfo) == 0)
			{
				userInfo = "*GROUP";
			}
			else if( "MEMBER".compareTo(configuredUserInfo) == 0)
			{
				userInfo = "*MEMBER";
			}
		}
		
		return userInfo;
		
		
	}
	
	
	/**
	 * Translates the groupInfo setting. NONE and NOGROUP gain a leading asterisk, any other value
	 * is taken as a group profile name to filter on, and an absent value means *NONE.
	 */
	private String getGroupInfoParam()
	{
		String groupInfo = "*NONE";
		String configuredGroupInfo = config.getString(CONFIG_GROUP_INFO);
		
		if (configuredGroupInfo !=null)
		{
			
			if("NONE".compareTo(configuredGroupInfo) == 0)
			{
				groupInfo = "*NONE";
			}else if( "NOGROUP"  .compareTo(configuredGroupInfo) == 0)
			{
				groupInfo = "*NOGROUP";
			}else
			{
				groupInfo = configuredGroupInfo;
			}
			
		}
		
		return groupInfo;
		
		
	}
	/**
	 * Finds the no-argument getter named for the attribute in defFunctionMap. getDeclaredMethod
	 * only sees methods declared on User itself. An attribute with no entry gives a null name, and
	 * that or any other lookup failure is logged as a warning and yields null rather than an
	 * exception.
	 */
	private  Method  getMethod(User user,String  attributeName)
	   {
	  
	  Method method = null;
	  
	    try
	    {
	      Class<?>[] params = new Class<?>[0];
	      
	      Class<?> clazz = User.class;
	      
	      String methodName = defFunctionMap.get(attributeName);
	      
	      if (log.isDebugEnabled())
	        log.debug("Looking for method named [" + methodName + "]");
	      method = clazz.getDeclaredMethod(methodName, params);
	      
	    }
	    catch (Exception e)
	    {
	      if (log.isWarnEnabled())
	        log.warn("Problem resolving method for attribute [" + attributeName + "]", e);
	    }
	
	    return method;
	
	  }
	

  /**
   * Invokes the getter for one attribute on the given User. A missing getter is skipped and gives
   * null, but an exception from invoke is logged and rethrown as ConnectorException, which stops
   * the aggregation or read that called it.
   */
  private Object CallGetter(User user, String attributeName) throws ConnectorException
  {
    Object val = null;
    try
    {
    Method method = getMethod(user,attributeName );
    
    if (null != method)
      {
      
        Object[] paramsObj = new Object[0];
  
        val = method.invoke(user, paramsObj);
      }
    else
    {
      if (log.isDebugEnabled())
      {
        log.debug("Method for [" + attributeName + "] not found. Skipping ...");
      }
    }
    
    
    }
    catch (Exception e)
    {
      if (log.isErrorEnabled())
      {
        log.error("getMethod failed. " + e.getMessage());
        exceptionDescribe(e);

      }
      
      throw new ConnectorException(e);

      
    }
    
    return val;
    
  }
	
	
	/**
	 * Turns one User into the attribute map for its schema type. The identity attribute holds the
	 * profile name. Date and AUTL attributes come from maps filled beforehand, and every other
	 * schema attribute comes from its reflective getter. Arrays become lists, PWDEXP and LCLPWDMGT
	 * become *YES or *NO, and permissions are added when the schema asks for them. The map is also
	 * stored as the only entry of the account or group page map.
	 */
	@SuppressWarnings({ 
		"unchecked", "rawtypes" })
	private  Map<String, Object> buildMap(User user,Boolean isUser, Map<String, List<String>> authorizationListDetails) throws AS400Exception,
		AS400SecurityException, ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException
	{
	  
	  String value = "";
	
		Map<String, Object> attMap = new HashMap<String, Object>();
		attMap.clear();
		Iterator<Schema.Attribute> mappedAttrsIter;
		
		if (isUser)
		{
		  // Clearing first keeps the page map at one entry, which the paging in getObjectsMap
		  // relies on.
		  account.clear();
		  Schema objSchema = config.getSchema(Connector.TYPE_ACCOUNT);
		  List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
		  mappedAttrsIter = mappedAttrs.iterator();
		  // The identity attribute name comes from the schema field, which getObjectsMap or read
		  // sets to the same type's schema before calling this method.
		  attMap.put(schema.getIdentityAttribute(), user.getUserProfileName());
		}
		else
		{
		  group.clear();
		 Schema objSchema = config.getSchema(Connector.TYPE_GROUP);
		 List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
		 mappedAttrsIter = mappedAttrs.iterator();
		 attMap.put(schema.getIdentityAttribute(), user.getUserProfileName());
		}

		 while (mappedAttrsIter.hasNext())
		  {
		    Schema.Attribute mappedAttr = mappedAttrsIter.next();
		    Object val = null;
		    
		    // These keys are not User getters. They are looked up by profile name in maps built by
		    // buildAttributeMap and buildAUTLMap, and left out when the profile has no entry.
		    if(mappedAttr.getName().equals(LAST_USE_DATE))
        {
		      if(null !=lastUsedDate && lastUsedDate.containsKey(user.getName()))
          {
		          // set last used date value if it has been populated earlier and the username matches with the one we are looking for.
		          attMap.put(mappedAttr.getName(), lastUsedDate.get(user.getName()));
  		    }
        }else if(mappedAttr.getName().equals(CHANGE_DATE))
        {
          // set change date value if it has been populated earlier and the username matches with the one we are looking for.
          if(null !=changeDate && changeDate.containsKey(user.getName()))
          {
              attMap.put(mappedAttr.getName(), changeDate.get(user.getName()));
          }
        }else if(mappedAttr.getName().equals(CTR_BY_USER))
        {
          // set created by user value if it has been populated earlier and the username matches with the one we are looking for.
          if(null !=createdByUser && createdByUser.containsKey(user.getName()))
          {
              attMap.put(mappedAttr.getName(), createdByUser.get(user.getName()));
          }
        }
      else if(mappedAttr.getName().equals("AUTL"))
        {
            if(null !=authorizationListDetails && authorizationListDetails.containsKey(user.getName()))
            {
              attMap.put(mappedAttr.getName(), authorizationListDetails.get(user.getName()));
            }
        }
        else
        {
                // All other attributes go through reflection; a schema attribute without a getter
                // yields null and is simply left out of the map.
                val = CallGetter(user,mappedAttr.getName());
        }
		    if (null != val)
		    {
		      // Array results are copied into a list. An empty array adds nothing, so the
		      // attribute is absent rather than present but empty.
		      if (val.getClass().isArray())
            {
        			if (log.isDebugEnabled())
              {
                log.debug("Attribute [" + mappedAttr.getName() + "] is an array.");
                
              }
        		  ArrayList objects = new ArrayList();
		
        		  Object[] vals = (Object[]) val;
        		  if (null != vals)
        		    for (Object v: vals)
        			  objects.add(v);
		
        		  if (objects.size() > 0)
        		    attMap.put(mappedAttr.getName(), objects);
		
		      }
		    else
		    {
		      value = val.toString();
		    
		      String attrName = mappedAttr.getName();
		      
  		    // These getters print as true or false. The comparison ignores case, so true gives
  		    // *YES and any other text, including false, gives *NO.
  		    if(attrName.equalsIgnoreCase(ATTR_PWDEXP) || attrName.equalsIgnoreCase(ATTR_LOCAL_PSW_MGT))
    	      {
                if(value.equalsIgnoreCase(TRUE))
    			{ 
                	value =  YES;
              	}				
    			else
				{	
    			value = NO;
				}
    		   }
	    
			// A USREXPITV value of 0 is reported as *NONE instead of the number.
			if(attrName.equalsIgnoreCase("USREXPITV") && value.equalsIgnoreCase(NONE))
  			{
  		  		value = "*NONE";
  			}
		      
  			  attMap.put(attrName,value);
		    }
		  }
		    
	    // A status text containing DISABLED, such as *DISABLED, also marks the object with the
	    // framework's *disabled* flag.
	    if(mappedAttr.getName().equals(ATTR_STATUS) && value.contains("DISABLED"))
	    {
	      attMap.put("*disabled*",true);
	    }
	    
	  }
		 
	  boolean includePermission = schema.getIncludePermissions();
    if (log.isDebugEnabled())
      log.debug("Include permission setting: " +includePermission );
    
    if (includePermission)
    {
      // Direct permissions are derived from the entries of UserObjectsOwnedList for this profile;
      // the selection relation is set to 1 before the list is fetched.
      UserObjectsOwnedList userObjects = new UserObjectsOwnedList(_system, user.getUserProfileName());
      userObjects.setSelectionObjectRelation(1);
      UserObjectsOwnedListEntry[] resources = userObjects.getObjectList();
      
		
    List<Permission> directPermList = new ArrayList<Permission>();
          
      for (int i = 0;  i < resources.length; i++)
        {
        if (log.isDebugEnabled())
          {
            log.debug( "Direct permission.....");
            log.debug("Resources are: " +resources[i]);
          }
          // Builds the target in the form LIB/OBJECT[TYPE], for example QGPL/MYFILE[*FILE];
          // buildRevokeCommand later splits the same form at the brackets.
          String resource = resources[i].getLibraryName() + "/" + 
            resources[i].getObjectName() + "[" + resources[i].getObjectType() + "]";
          
          String rights = "";
        String currentObjectType = resources[i].getObjectType();
          // The configured list is read for each entry. A null list means there is no type filter,
          // so every object type is reported.
          Object objectTypes =  config.getAttribute(CONFIG_DIRECT_PERMISSION_OBJECT_TYPE);
          List<String> objectType = (List)objectTypes;
        if (log.isDebugEnabled())
          {
            log.debug("\n current object type is "+currentObjectType );
          }
        
        if(null == objectType || objectType.contains(currentObjectType))
        {
        // Each data right that is set yields its own Permission, so an object with read and update
        // rights gives two entries, READ and UPDATE, with the same target.
        if (resources[i].getDataAdd())
          {
            Permission permission = new Permission();
            permission.setTarget(resource);
            rights = PERMISSION_ADD;
            permission.setRights(rights);
            directPermList.add(permission);
          }
          
          if (resources[i].getDataDelete())
          {
            Permission permission = new Permission();
            permission.setTarget(resource);
            rights = PERMISSION_DELETE;
            permission.setRights(rights);
            directPermList.add(permission);
          }
          
        if (resources[i].getDataExecute())
          {
            Permission permission = new Permission();
                      permission.setTarget(resource);
                      rights = PERMISSION_EXECUTE;
                      permission.setRights(rights);
                       directPermList.add(permission);
          }
          if (resources[i].getDataRead())
          {
            Permission permission = new Permission();
            permission.setTarget(resource);
            rights = PERMISSION_READ;
            permission.setRights(rights);
             directPermList.add(permission);
          }
          
          if (resources[i].getDataUpdate())
          {
            Permission permission = new Permission();
                      permission.setTarget(resource);
                      rights = PERMISSION_UPDATE;
                      permission.setRights(rights);
                   directPermList.add(permission);
          }
        }
        else
        {
          if (log.isDebugEnabled())
          {
            log.debug("\n\n Skipping direct permission  " +resource);
          }
        }
        }
          
          // Stored even when no right qualified, in which case the list is empty.
          attMap.put("*permissions*",directPermList);
    }
    
    if (isUser)
    {
      account.put(user.getUserProfileName(), attMap);
      return attMap;
    }
    else
    {
      group.put(user.getUserProfileName(), attMap);
      return attMap;
    }
		
	}
	
	
	/**
	 * This method build the date map
	 * @param objectName
	 * @param schemaList
	 * @throws AS400Exception
	 * @throws AS400SecurityException
	 * @throws ErrorCompletingRequestException
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws ObjectDoesNotExistException
	 */
	private void buildAttributeMap(String objectName, List<String> schemaList)throws AS400Exception, AS400SecurityException,
	                ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException
  {

    if (log.isDebugEnabled())
    {
      log.debug("Entering buildAttributeMap()");
    }
    ObjectList ol = null;
    // Only the attributes the schema lists are requested, and no object list is queried when none
    // of the three is present.
    boolean islastUsedDatePresent = schemaList.contains(LAST_USE_DATE);
    boolean isChangeDatePresent = schemaList.contains(CHANGE_DATE);
    boolean isCreatedByUserPresent = schemaList.contains(CTR_BY_USER);
    
    try
    {
      if(islastUsedDatePresent || isChangeDatePresent || isCreatedByUserPresent)
      {
          // The library searched for *USRPRF objects defaults to QSYS when userProfileLibrary is
          // blank.
          String userProfileLibrary = config.getString(USER_LIB);
          
          if(isNullOrEmpty(userProfileLibrary))
          {
              userProfileLibrary = QSYS;
          }
          
          // objectName is *ALL during aggregation and a single profile name during read, so one
          // list call fills the caches for every profile that is needed.
          ol = new ObjectList(_system, userProfileLibrary, objectName, USRPRF);
          
          if(islastUsedDatePresent)
          {
            // Each number is an attribute identifier requested from the object list. The same
            // identifier is used below to read the value back from each ObjectDescription, so each
            // pair must stay in step.
            ol.addObjectAttributeToRetrieve(601);
          }
          
          if(isChangeDatePresent)
          {
            ol.addObjectAttributeToRetrieve(305);
          }
          
          if(isCreatedByUserPresent)
          {
            ol.addObjectAttributeToRetrieve(405);
          }
          
          Enumeration _objectEnum = ol.getObjects();
          
          while (_objectEnum != null && _objectEnum.hasMoreElements())
          {
              ObjectDescription od = (ObjectDescription)_objectEnum.nextElement();
              String userProfileName = od.getName();
  
              if(!isNullOrEmpty(userProfileName))
              {
                  if(islastUsedDatePresent)
                  {
                      Object lastUsedDateValue = od.getValue(601);
                      
                      // Values that are null, blank or the empty date checked by isEmptyDate are
                      // skipped, so such profiles get no LSTUSEDATE attribute.
                      if(null !=lastUsedDateValue && !isNullOrEmpty(lastUsedDateValue.toString()) && !isEmptyDate(lastUsedDateValue))
                  {
                          Date date = (Date) lastUsedDateValue;
                          // The pattern is read for each profile. An invalid configured pattern
                          // throws here and, like any other failure in this method, is only
                          // logged, which leaves the caches partly filled.
                          String lastDateFormat = config.getString(DATE_FORMAT);
                          if(isNullOrEmpty(lastDateFormat))
                          {
                              lastDateFormat = "E MMM dd yyyy";
                          }
                          SimpleDateFormat format = new SimpleDateFormat (lastDateFormat); 
                          String dateLastUsed = format.format(date);
                          
                          if (log.isDebugEnabled())
                          {
                              log.debug(" User Name " +userProfileName + " Last Used Date  " + dateLastUsed);
                            }
                          if(null == lastUsedDate)
                          {
                             lastUsedDate = new HashMap<String, Object>();
                          }
                          lastUsedDate.put(userProfileName, dateLastUsed);
                      }
                  }
                  
                  if(isChangeDatePresent)
                  {
                      // The change date and the creator are kept as the text the library returns,
                      // without reformatting.
                      String changeDateValue = od.getValueAsString(305);
                      
                      if(!isNullOrEmpty(changeDateValue))
                      {
                          if (log.isDebugEnabled())
                          {
                              log.debug(" User Name " + userProfileName + " Change Date  " + changeDateValue);
                            }
                          if(null == changeDate)
                          {
                             changeDate = new HashMap<String, Object>();
                          }
                          changeDate.put(userProfileName, changeDateValue);
                      }
                  }
                  
                  if(isCreatedByUserPresent)
                  {
                      String createdByUserValue = od.getValueAsString(405);
                      
                      if(!isNullOrEmpty(createdByUserValue))
                      {
                          if (log.isDebugEnabled())
                          {
                              log.debug(" User Name " +userProfileName + " Created By User  " + createdByUserValue);
                            }
                          if(null == createdByUser)
                          {
                             createdByUser = new HashMap<String, Object>();
                          }
                          createdByUser.put(userProfileName, createdByUserValue);
                      }
                      
                  }
               }
          }

      }
    }
    catch (Exception e)
    {
      // Failures are logged at debug level and swallowed, so the caller goes on with whatever the
      // caches already hold.
      if (log.isDebugEnabled())
      {
        log.debug("Exception in buildAttributeMap  " +e.getMessage());
        exceptionDescribe(e);
      }
    }
    finally
    {
      // The attribute selection is cleared and the list closed even after an error.
      if(ol !=null)
      {
        ol.clearObjectAttributesToRetrieve();
        ol.close();
      }
    }

    if (log.isDebugEnabled())
    {
      log.debug("Exiting buildAttributeMap()");
    }

    }
	 
	/**
	 * Builds the reverse index from profile name to authorization lists. For every *AUTL object
	 * found, it reads the list's authorized users and appends the entry text, then ' / ', then
	 * that user's object authority to the user's list. Lists whose Permission cannot be built are
	 * skipped. Any other failure ends the scan, but what was gathered so far is still returned.
	 */
	private Map<String, List<String>> buildAUTLMap()
	{
    if (log.isDebugEnabled())
    {
      log.debug("Entering buildAUTLMap()");
    }
    try
    {
      String objectLibrary = config.getString(OBJECTLIB);
      if (null == objectLibrary)
      {
        objectLibrary = ALL;
      }
      String objectName = config.getString(OBJECTNAME);
      if (null == objectName)
      {
        objectName = ALL;
      }
              
      int autlCount = 1;
      
      // Searches every *AUTL object matching the configured library and name, each *ALL unless
      // configured.
      ObjectList authorizationListobject = new ObjectList(_system, objectLibrary, objectName, "*AUTL");
    
      if(authorizationListobject != null)
      {
        // A new map is made on every call, replacing any earlier index.
        authorizationListDetails = new HashMap<String, List<String>>();
        Enumeration authorizationListEnum = authorizationListobject.getObjects();
        while (authorizationListEnum.hasMoreElements())
        {
          String authority = null;
          
          String authorizationListEntry = null;
          com.ibm.as400.access.Permission myPermission = null;
          Object  autlEntryObj = authorizationListEnum.nextElement();
          if(autlEntryObj !=null)
          {
            authorizationListEntry = autlEntryObj.toString();
          }
          if (log.isDebugEnabled())
          {
            log.debug(autlCount + ")" + " authorizationListEntry : " + authorizationListEntry );
            // The counter only numbers the debug lines.
            autlCount++;
          }
          
          try
          {
            myPermission = new com.ibm.as400.access.Permission(_system, authorizationListEntry);
            
          }
          catch (Exception e)
          {
            if (log.isDebugEnabled())
            {
              log.debug("Exception in permission object " +e.getMessage());
              exceptionDescribe(e);
            }
          }

          if(null != myPermission)
          {
            // Each authorized user of this list adds one entry under that user's name.
            Enumeration authorizedUsersEnum = myPermission.getAuthorizedUsers();
            while(authorizedUsersEnum.hasMoreElements())
            {
              String usersInAuthorizationlist = null;
              Object userInAutlObj =  authorizedUsersEnum.nextElement();
              if(null !=userInAutlObj)
              {
                // Names are trimmed so they match the profile names that buildMap uses as lookup
                // keys.
                usersInAuthorizationlist = userInAutlObj .toString().trim();
              }
              QSYSPermission qsysPermission = (QSYSPermission)myPermission.getUserPermission(usersInAuthorizationlist);
              if(null != qsysPermission)
              {
                authority = qsysPermission.getObjectAuthority();
                
                if(null !=authority)
                {
                  authority = authority.trim();
                }
              }
              
              List <String> autl;
              // A user's list is created on their first entry and extended on later ones.
              if(authorizationListDetails.containsKey(usersInAuthorizationlist))
              {
                autl = authorizationListDetails.get(usersInAuthorizationlist);
              }
              else
              {
                autl = new ArrayList<String>();
              }
              
              // A user on several lists collects one string per list; for example, USER1 on two
              // lists ends up with two entries.
              autl.add(authorizationListEntry + " / " + authority);
              authorizationListDetails.put(usersInAuthorizationlist, autl);
              if (log.isDebugEnabled())
              {
                log.debug(usersInAuthorizationlist + "::" + Arrays.toString(autl.toArray()));
              }
            }
          }
        }
      }
    }
    catch (NoSuchElementException e) {
      if (log.isDebugEnabled())
      {
        log.debug("Iterate complete no more element exists");
        exceptionDescribe(e);
      }
    }
    catch (Exception e)
    {
      if (log.isDebugEnabled())
      {
        log.debug(" exception while getting authorization list " +e.getMessage());
        exceptionDescribe(e);
      }
    }
    
    if (log.isDebugEnabled())
    {
      log.debug("Exiting buildAUTLMap().....");
    }
    return authorizationListDetails;
    
        
  }
	

  /**
   * This method return back collection of attribute map.
   * @throws ConnectorException 
   */
  private Map<String, Map<String, Object>> getObjectsMap() throws ConnectorException
  {
    // Both flags start false, so a call that finds no profile ends the paging. They are set true
    // only after a profile has been built.
    m_bMoreUsers = false;
    m_bMoreGroups = false;

    if (log.isDebugEnabled())
    {
      log.debug("Entering getObjectsMap().......");
    }
    if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
    {
      try
      {
        // The first call of an aggregation opens the connection and builds the user list and the
        // shared lookup maps; later calls reuse the open enumeration.
        if (null == _userEnum)
        {
  
          getConnection();
          prepare();
          loadDefaultFunctions();
          schema = config.getSchema(Connector.TYPE_ACCOUNT);
          // Must come after the schema is loaded, because the AUTL and date maps are only built
          // for attributes this schema names.
          buildAdditionalAttrMap(schema);
          if (log.isDebugEnabled())
            log.debug("Account aggregation started");

          
        }
  
        while (_userEnum != null && _userEnum.hasMoreElements())
        {
          User user = (User) _userEnum.nextElement();
          String usrPrfName = user.getUserProfileName();
          // A blank profile name is skipped while the connection is alive. On a dead connection it
          // is taken as a lost link and ends the aggregation with an error.
          if(usrPrfName ==null || usrPrfName.trim().isEmpty())
          {
            if(_system.isConnectionAlive())
            {
              log.warn("Null or empty User Profile skipped.");
              continue;
            }
            else
            {
              throw new ConnectorException("Failed to connect to IBMi Machine.");
            }
          }
          
          // Exactly one profile is built per call and then the loop stops, so the returned map
          // holds that single profile.
          buildMap(user,true, authorizationListDetails);
          m_bMoreUsers = true;
          break;
        }
  
        // When the enumeration is used up, the connection is closed and the AUTL index dropped, so
        // the next aggregation builds both again.
        if ((_userEnum != null  && !_userEnum.hasMoreElements()) || _userEnum == null)
        {
          m_bMoreUsers = false;
          closeConnection();
          authorizationListDetails = null;
          if (log.isDebugEnabled())
          {
            log.debug("AULT map cleared");
          }
          if (log.isDebugEnabled())
            log.debug("Account aggregation ended");
        }
        
  
      }
      catch (Exception e)
      {
        if (log.isErrorEnabled()) 
        {
          log.error("Account aggregation failed. " + e.getMessage());
          exceptionDescribe( e);
 
        }
        // Only the message is carried into the rethrown exception.
        throw new ConnectorException(e.getMessage());
      }    
      return account;
    }
    else if(eldevan.Connector.TYPE_GROUP.equals(this.objectType))
    {
      try
      {
        
       // Group aggregation uses the same single-profile paging as accounts, with the group schema
       // and the *GROUP list built in prepare.
       if (null == _userEnum)
       {
         getConnection();
         prepare();
        loadDefaultFunctions();
        schema = config.getSchema(Connector.TYPE_GROUP);
        buildAdditionalAttrMap(schema);
        if (log.isDebugEnabled())
          log.debug("Group aggregation started");

        
       }
       

       while (_userEnum != null && _userEnum.hasMoreElements())
       {
         User user = (User) _userEnum.nextElement();
         String grpPrfName = user.getUserProfileName();
         if(grpPrfName ==null || grpPrfName.trim().isEmpty())
         {
           if(_system.isConnectionAlive())
           {
             log.warn("Null or empty Group Profile skipped.");
             continue;
           }
           else
           {
             throw new ConnectorException("Failed to connect to IBMi Machine.");
           }
         }
         buildMap(user, false, authorizationListDetails);
          m_bMoreGroups = true;
          break;
       }
       
       if ((_userEnum != null && !_userEnum.hasMoreElements()) || _userEnum == null)
        {
         if (log.isDebugEnabled())
           log.debug("Group aggregation ended");
         
        m_bMoreGroups = false;
         closeConnection();
         authorizationListDetails = null;
        }
       if (log.isDebugEnabled())
       {
         log.debug("AULT map cleared");
       }
      }
      catch (Exception e)
      {

        if (log.isErrorEnabled()) 
        {
          log.error("Group aggregation failed. " + e.getMessage());
          exceptionDescribe( e);
 
        }
        throw new ConnectorException(e.getMessage());
      }
      return group;
    }
    else
    {
    // Any other object type gets the account map back as it is, without listing profiles.
    return account;
    }
    
  }

	/**
	 * Builds the maps that buildMap reads. The authorization-list index is built only when the
	 * schema names AUTL and no index exists yet, and then the date and creator caches are filled
	 * for all profiles. Errors are logged and not rethrown, so aggregation goes on without those
	 * attributes.
	 */
	private void buildAdditionalAttrMap(Schema schema)
	{

		if (log.isDebugEnabled())
		{
			log.debug("Entering in buildAdditionalAttrMap");
		}
		try
		{
			if(null != schema)
			{
				List<String> schemaList = schema.getAttributeNames();
				
				if(null != schemaList)
				{
				    if(schemaList.contains(AUTL) && authorizationListDetails == null)
				    {
				        authorizationListDetails = buildAUTLMap();
				        if (log.isDebugEnabled())
				        {
				            log.debug("AULT map created");
				        }
				    }
						
					// populate the attribute map
					buildAttributeMap(ALL, schemaList);
					
					
					
				}
			}
		}
		catch(Exception e)
		{
			if( log.isErrorEnabled() )
			{
				log.error( "Exception in buildAdditionalAttrMap " + e );
			}
		}
		
		if (log.isDebugEnabled())
		{
			log.debug("Exiting from buildAdditionalAttrMap");
		}
		
	}
	
	/**
	 * Reports every Feature the framework defines, for any object type.
	 */
	public List<eldevan.Connector.Feature> getSupportedFeatures(String objectType) {
		return Arrays.asList(Connector.Feature.values());
	}


	
	
  
	  /**
	   * Adds groups to the object types the base class supports.
	   */
	  public List<String> getSupportedObjectTypes() {
	    List <String> types = super.getSupportedObjectTypes();
	    types.add(eldevan.Connector.TYPE_GROUP);
	    return types;
	  }
	

  
	@Override
	public void close() {
	  // Disconnects the current services; it does nothing if no connection was ever made.
	  closeConnection();
		
	}

	/**
	 * Reads one account or group by its upper-cased name. It connects, lists users with the name
	 * as filter and throws ObjectNotFoundException when none match. AUTL comes from
	 * readAuthorizationList rather than the aggregation index, and the date caches are filled for
	 * this name before buildMap runs. The connection is closed on every path, and
	 * ObjectDoesNotExistException from the library is reported as ObjectNotFoundException.
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException, IllegalArgumentException {
		
		Map<String, Object> obj = null;
		List <String> autl = null;
		if (log.isDebugEnabled())
		  log.debug("Entering read().......");
		try
		{
		  
		  if (Util.isNullOrEmpty(nativeIdentifier))
        throw new ConnectorException("For read, nativeIdentifier is mandatory");

		  // Upper-casing lets a lowercase name find its profile, for example user1 reads USER1.
		  nativeIdentifier = nativeIdentifier.toUpperCase();
		  
		  String userInfo = getUserInfoParam();
	    String groupInfo = getGroupInfoParam();
		  
		  if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
		    {
		      if (log.isDebugEnabled())
		        log.debug("Calling refresh for account:  " + nativeIdentifier);
		      getConnection();
		      loadDefaultFunctions();
		      
		      // The name is the UserList profile filter; if several profiles match, the loop below
		      // keeps the last one built.
		      _userList = new UserList(_system, userInfo, groupInfo, nativeIdentifier);
		      
		      _userEnum = _userList.getUsers();
		      
		      
		      if (_userEnum == null || !_userEnum.hasMoreElements()) {
		        if (log.isDebugEnabled())
		          log.debug("User not found:" + nativeIdentifier);
		        throw new ObjectNotFoundException();
		      }
		      // The schema field is set before buildMap, which reads the identity attribute name
		      // from it.
		      schema = config.getSchema(Connector.TYPE_ACCOUNT);
		      if(null != schema)
	        {
	        	List<String> schemaList = schema.getAttributeNames();
	        	if(null != schemaList)
		        {
	        		if(schemaList.contains(AUTL))
	        		{
	        			autl = readAuthorizationList(nativeIdentifier);
	        		}
	        	// Fills the date and creator caches for this one profile.
	        	buildAttributeMap(nativeIdentifier, schemaList);
		        }
	        }
		      
		      
		      while (_userEnum.hasMoreElements())
		       {
		         User user = (User) _userEnum.nextElement();
		        obj =  buildMap(user,true,authorizationListDetails);         
		       }
		    
		      // Replaces any AUTL value from buildMap with the lists read for this profile.
		      if(autl != null && !autl.isEmpty())
		      {
		    	  obj.put(AUTL, autl);
		      }
		    }
		    else 
		    {
		      getConnection();
		      loadDefaultFunctions();
		      _userList = new UserList(_system, "*GROUP", groupInfo, nativeIdentifier);
		      
		      _userEnum = _userList.getUsers();
		      
		      
		      if (_userEnum == null || !_userEnum.hasMoreElements()) {
		        if (log.isDebugEnabled())
		          log.debug("Group not found:" + nativeIdentifier);
		        throw new ObjectNotFoundException();
		      }
		      schema = config.getSchema(Connector.TYPE_GROUP);
          if(null != schema)
          {
            List<String> schemaList = schema.getAttributeNames();
            if(null != schemaList)
            {
            	if(schemaList.contains(AUTL))
	        		{
	        			autl = readAuthorizationList(nativeIdentifier);
	        		}
              buildAttributeMap(nativeIdentifier, schemaList);
            }
          }
		      
		      while (_userEnum.hasMoreElements()) {
		        User user = (User) _userEnum.nextElement();
		       obj = buildMap(user,false, authorizationListDetails);
		       
		     }
		      if(autl != null && !autl.isEmpty())
		      {
		    	  obj.put(AUTL, autl);
		      }
		    }
		  
		}
		catch (ObjectDoesNotExistException e)
    {

      if (log.isErrorEnabled()) 
      {
        log.error("read failed. " + e.getMessage());
        exceptionDescribe( e);
      }
      throw new ObjectNotFoundException(e.getMessage());
    }
		catch (ObjectNotFoundException e)
		{
		  
	    if (log.isErrorEnabled()) 
      {
        log.error("read failed. " + e.getMessage());
        exceptionDescribe( e);
 
      }
	    throw e;
		}
		
		catch (Exception e)
		{
		  
		  
		    if (log.isErrorEnabled()) 
        {
          log.error("read failed. " + e.getMessage());
          exceptionDescribe( e);
   
        }
  	    throw new ConnectorException(e);
		}
		finally
		{
		  closeConnection();
		  if (log.isDebugEnabled())
			  log.debug("Exiting read()...............");
		}
		return obj;
	}//read
	

   /**
    * Lists the authorization lists tied to the profile and returns them as /LIB.LIB/NAME.AUTL /
    * AUTHORITY strings, the form that buildAutlCommand parses. When enable.AUTL is configured as
    * false it returns an empty list. Failures are logged, and whatever was collected is returned,
    * never null. It needs an open connection.
    */
   private List<String> readAuthorizationList(String nativeIdentifier)
     {
       if (log.isDebugEnabled())
       {
         log.debug("Entering in readAuthorizationList");
       }
       List <String> autl = new ArrayList<String>();
       boolean enableAUTL = true;
       
       // Reading AUTL stays on unless enable.AUTL is configured and false.
       if(null !=config.getAttribute("enable.AUTL"))
       {
         enableAUTL = config.getBoolean("enable.AUTL");
       }
       if(enableAUTL)
       {
       try
       {
         UserObjectsOwnedList list = new UserObjectsOwnedList(_system, nativeIdentifier,0,2);
         UserObjectsOwnedListEntry[] entries = list.getObjectList();

         for (int i = 0; i < entries.length; i++) {
           // Only entries of type *AUTL, compared ignoring case, are turned into list paths.
           if (entries[i].getObjectType().equalsIgnoreCase(ATTR_AUTL))
           {
             String autlName = entries[i].getObjectName();
             String libName = entries[i].getLibraryName();
             
           // Builds the integrated file system path; for example, library QGPL and list MYLIST
           // give /QGPL.LIB/MYLIST.AUTL.
           String authPath = SLASH.trim() + libName + LIB + autlName + DOT +AUTL;
           
             try
             {
             com.ibm.as400.access.Permission myPermission = new com.ibm.as400.access.Permission(_system, authPath);
                 // If the profile has no permission entry on the list, this lookup fails and the
                 // list is skipped with a debug message.
                 QSYSPermission qsysPermission = (QSYSPermission)myPermission.getUserPermission(nativeIdentifier);
                 String authority = qsysPermission.getObjectAuthority();
             // Appends ' / ' and the authority, for example /QGPL.LIB/MYLIST.AUTL / *USE.
             authPath = authPath + SLASH + authority;
                   autl.add(authPath);
            }
             catch(Exception e)
             {
               if (log.isDebugEnabled())
               {
                 log.debug("User " +nativeIdentifier + " is a owner of authorization list " + authPath + " " +e.getMessage());
                 
               }
            }
           }
        }
         if (log.isDebugEnabled())
         {
           log.debug("AUTL list  :: " + Arrays.toString(autl.toArray()));
        }
    }
       catch(Exception e)
       {
         if (log.isErrorEnabled())
         {
           log.error("Exception in readAuthorizationList " +e.getMessage());
           exceptionDescribe( e);

         }
       }
       }

       if (log.isDebugEnabled())
       {
         log.debug("Exiting from readAuthorizationList");
       }
      return autl;

    }

	/**
	 * Fetches the current system value of one attribute as a space-separated string, for merging
	 * multi-valued changes. It opens its own connection and lists the profile, using the *GROUP
	 * selection for groups. It returns null when the profile is not found or the getter gives
	 * null, and it closes the connection on both exits.
	 */
	public String getOldAccountAttributeValue(String userName,String key,Boolean account) 
  {
   Object val = null;
   String value = null;
   
   if(log.isDebugEnabled()){
        log.debug("Calling  getOldAccountAttributeValue " +userName);
	}
   try
   {
     getConnection();
     loadDefaultFunctions();
     
     // Groups are listed with the *GROUP selection so that group profiles are found whatever
     // includeUserInfo selects.
     String userInfo = account ? getUserInfoParam() : "*GROUP";
     String groupInfo = getGroupInfoParam();
     _userList = new UserList(_system, userInfo, groupInfo, userName);
     _userEnum = _userList.getUsers();
     
   while (_userEnum !=null && _userEnum.hasMoreElements())
   {
     User user = (User) _userEnum.nextElement();
     val = CallGetter(user,key);
     if (null != val) 
     {
       if (val.getClass().isArray())
       {
         if(log.isDebugEnabled())
           log.debug("Attribute [" + key + "] is an array. value is :");
        ArrayList objects = new ArrayList();
        Object[] vals = (Object[]) val;
 
        if (null != vals)
          for (Object v: vals)
          objects.add(v);
        // Arrays.toString gives [GRPA, GRPB]; removing the brackets and turning ', ' into a space
        // gives GRPA GRPB.
        value = Arrays.toString(objects.toArray()).replaceAll("\\[|\\]","").replaceAll(", ", " ");
        if(log.isDebugEnabled())
          log.debug("After conversion value is :" + value);
       }
       else {
         value = val.toString();
       }
     }
   }
   }
   catch(Exception e)
   {
        if (log.isErrorEnabled()) 
        {
          log.error("get old account value failed. " + e.getMessage());
          exceptionDescribe( e);
 
        }
     // The connection is closed before rethrowing, so a failed lookup does not leave services
     // connected.
     closeConnection();
     throw new ConnectorException(e);
   }
   closeConnection();
   if(log.isDebugEnabled()){
    log.debug("End  getOldAccountAttributeValue ");
	}
   return value;
   
} 
  
  
  /**
   * Tells whether the schema for the type marks the attribute as multi-valued. The schema name is
   * used as a regular expression by matches, so a plain name such as SUPGRPPRF matches only
   * itself. Failures, such as a missing schema, become ConnectorException.
   */
  public boolean isMultiAttribute(String key,Boolean account) {
    boolean multi = false;
    try
    {
      if(log.isDebugEnabled())
    	  log.debug("Entering isMultiAttribute()...............");
      Schema objSchema;
      
      
      if(account)
        {
          objSchema = config.getSchema(Connector.TYPE_ACCOUNT);
        }
      else
        {
        objSchema = config.getSchema(Connector.TYPE_GROUP);
        }
    List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
     Iterator<Schema.Attribute> mappedAttrsIter = mappedAttrs.iterator();
     while (mappedAttrsIter.hasNext())
     {
       Schema.Attribute mappedAttr = mappedAttrsIter.next();
       if (key.matches(mappedAttr.getName()) && mappedAttr.isMulti())
       {
          // it is a multi value attribute
          multi = true;
        if(log.isDebugEnabled())
        log.debug("Attribute:" +key + "is MultiAttribute");
       break;
       }
       
     }
     
   }
    catch(Exception e)
    {
          if (log.isErrorEnabled()) 
          {
            log.error("Error while checking multi attribute. " + e.getMessage());
            exceptionDescribe( e);
   
          }
      throw new ConnectorException("Error while checking multi attribute. " + e.getMessage());
    }
	
	finally
	{
	if(log.isDebugEnabled() )
		log.debug("Exiting isMultiAttribute()...............");
	}
	return multi;
  }//isMultiAttribute
	
	/**
	 * Returns the position of the first item whose name equals the key exactly, or -1; later items
	 * with the same name are never reached.
	 */
	public int searchItem(List<Item> items,String searchKey)
	{
		int i =0;
		
		for (Item item:items)
		  {
		    
		    String key = item.getName();

		    if(key.equals(searchKey))
		      return i;
		    i++;
		  }
		
		return -1;
		
	}


	
	 /**
	  * First pass of request merging into finalItems. Values of non-AUTL items are flattened to
	  * space-separated text. Add items on a multi-valued attribute are merged into one item per
	  * name, other Add items and all Set items are kept as they are, and Remove items are left for
	  * removeFromItems. On update, merged multi-valued Add items then get the current system value
	  * put in front.
	  */
	 public void createFinalItems(String nativeIdentifier,List <Item> items,Boolean create,Boolean account) {
		int index = -1;
		if(log.isDebugEnabled())
		log.debug("Entering createFinalItems()...............");
		finalItems = new ArrayList<Item>();
		try
		{
		  for (Item item:items)
		  {
		    
		    String key = item.getName();
		    if(!key.equals(AUTL))
		    {
		    Object valueO = item.getValue();
		    
		    if(null !=valueO)
		      {
		          // The caller's items also get their values replaced by the flattened text, so
		          // later passes see strings.
		          item.setValue(convertValue(valueO));
		      }
		    
		    Item.Operation op = item.getOperation();
		     if(null != valueO)
         {
        // Password values never reach the log; only the attribute name and the operation do.
        if(key.contains(ATTR_PASSWORD) || key.contains("*password*"))
        {
          if (log.isDebugEnabled())
            log.debug("Item received from IIQ attribute: " +ATTR_PASSWORD +"  value:" +"(*****)"+ " operation: " + op);

         
        } 
         else
        {
          if (log.isDebugEnabled())
        log.debug("Item received from IIQ attribute: " +key +" value: " +valueO.toString() + " operation: " + op);
        
      }
         }
		
		      switch (op)
		      {
		        case Add:
		        {
		          
		        // Add items for a multi-valued attribute share one entry; the second and later
		        // values are appended after a space, so GRPA and then GRPB give GRPA GRPB.
		        if(isMultiAttribute(key, account))
		          {
		            if(finalItems.isEmpty())
		          {
		            finalItems.add(item);
		          }
		            else if((index=searchItem(finalItems,key)) !=-1)
		            {
		              Item foundItem = finalItems.get(index);
		              
		                foundItem.setValue(foundItem.getValue() + " "+ convertValue(valueO));
		            }
		            else
		            {
		              finalItems.add(item);
		            }
		          }      
		          else
		          {
		            finalItems.add(item);
		          }
		                    break;
		        }
		        
		        case Set:
		        {
		            finalItems.add(item);
		                    break;
		        }
		      }
		    }
		  }//for
		  
		  //merge old values into multi value attributes that are not Set
		 
		 
		  if(log.isDebugEnabled())
			  log.debug("Now iterating all items to update old values");
		  // On create there are no old values to keep, so merging with the system value only runs
		  // for updates.
		  if(!create)
		  {
  		for (Item item:finalItems)
  		  {
  		    String value = "";
  		    String oldvalue = "";
  		    
  		    String key = item.getName();
  		    if(!key.equals(AUTL))
  		    {
  		    Object valueO = item.getValue();
  		    // The operation of the first request item with this name decides. If it is Set, the
  		    // item is left as sent, because Set replaces the whole value.
  		    int pos = searchItem(items,key);
  		    if (pos !=-1)
  		    {
  		      Item foundItem = items.get(pos);
  		    Item.Operation op = foundItem.getOperation();
  
  		    switch (op)
              {
                // for set request, skip
                case Set:
                {
                  
                    // Moves on to the next final item and leaves the Set value untouched.
                    continue;
                    
                }
             }
  		    }
  		    
  		    
  		    if(isMultiAttribute(key,account))
            {
  		    	value = "";
  		    	value = convertValue(valueO); 
  		    	oldvalue = ""; 
  		        
  		    // For example, Add GRPC with a current value of GRPA GRPB gives GRPA GRPB GRPC. A null
  		    // old value, as when the getter is missing, leaves the value as the request gave it.
  		    oldvalue = getOldAccountAttributeValue(nativeIdentifier,key, account);
  		    if(oldvalue!=null && value != null)
  		    	if(log.isDebugEnabled())
  		    	log.debug("For attribute: "+ key +" old value: "+ oldvalue   + " IIQ: " + value);
  		    if(oldvalue!=null)
  		    item.setValue(oldvalue + " " + value);
            }
  		    }
  		  }//for
		  }//if create
		}
		catch(NoSuchElementException e)
		{
		  if(log.isDebugEnabled())
			  log.debug("iterated multi value attribute completely");
		}
		catch(Exception e)
		{
		  if (log.isErrorEnabled()) 
      {
        log.error("createFinalItems failed. " + e.getMessage());
        exceptionDescribe( e);
 
      }
		  throw new ConnectorException("createFinalItems failed. " + e.getMessage());
		}
		finally
		{
		if(log.isDebugEnabled() )
		log.debug("Exiting createFinalItems()...............");
		}
	} //createFinalItems


	/**
	 * Flattens a value to command text. An ArrayList becomes its elements joined by single spaces,
	 * so [A, B] gives A B; any other value becomes its trimmed text; null gives an empty string.
	 */
	public String convertValue(Object valueO)
	{
	  String value = "";
	  if(null != valueO && valueO instanceof ArrayList)
      {
          ArrayList vO = (ArrayList) valueO;
          value = Arrays.toString(vO.toArray()).replaceAll("\\[|\\]","").replaceAll(", ", " ");
      }
      else if (null != valueO)
      {
          value = valueO.toString().trim();
      }
	  
	  return value;
	}
	
	 //apply Remove operations of multi value attributes and put them in finalItems list
    public void removeFromItems(String nativeIdentifier,List <Item> items,Boolean create,Boolean account) {
    // Removes values for Remove items. For a multi-valued attribute already merged from Add items,
    // the removed tokens are dropped from that merged value. Otherwise the current system value,
    // which is empty on create, minus the removed tokens becomes a new final item. A single-valued
    // Remove becomes an empty value, which buildCommand sends as *NONE.
    int index = -1;
    String value = "";
    String oldvalue = "";
    String retVal = "";
    
    if(log.isDebugEnabled()){
    log.debug("Entering removeFromItems()...............");
	}
    
    try
    {
          for (Item item:items)
          {
            //get attribute name and value
            
            String key = item.getName();
            if(!key.equals(AUTL))
            {
            
            Object valueO = item.getValue();
            Item.Operation op = item.getOperation();
         
            if(null != valueO)
            {
           if(key.contains(ATTR_PASSWORD) || key.contains("*password*"))
           {
             if (log.isDebugEnabled())
               log.debug("Item received from IIQ attribute: " +ATTR_PASSWORD +"  value: " +"(*****)"  + "  operation: " + op);

            
           } 
            else
           {
             if (log.isDebugEnabled())
           log.debug("Item received from IIQ attribute: " +key +"value:" + valueO.toString() + "operation:" + op);
          
         }
            }
            
              switch (op)
              {

                case Remove:
                {
          if(isMultiAttribute(key, account))
            {
          value = "";
            // retVal collects the tokens that survive; it is reset for each multi-valued Remove
            // item.
            retVal = "";
          value = convertValue(valueO);
                    // A name found in finalItems means Add items for it were merged earlier in
                    // this same request.
                    if((index=searchItem(finalItems,key)) !=-1)
                    {
                        Item foundItem = finalItems.get(index);
                    
                        // The do-while ends when nextToken throws NoSuchElementException, and the
                        // catch stores the surviving tokens; for example, GRPA GRPB GRPC minus
                        // GRPB gives GRPA GRPC.
                        StringTokenizer st = new StringTokenizer(convertValue(foundItem.getValue()), " ");
                        Boolean first = true;
                        try
                        {
                        String val = st.nextToken();
                        do
                        {
                            if(val !=null)
                            {
                                // Tokens are compared exactly, so removing grpb does not drop
                                // GRPB; create and update upper-case values beforehand to keep
                                // them matching.
                                if(!Arrays.asList(value.split(" ")).contains(val))
                                {
                                    if(!first)
                                    {
                                        retVal = retVal + " ";
                                    }
                                    retVal = retVal + val.trim();
                                    first = false;
                                }
                            }
                            
                            val = st.nextToken();
                        }while(val !=null);
                        }
                        catch(NoSuchElementException e)
                        {
                            if(log.isDebugEnabled() ){
                                log.debug("completed iterating value");
                            }
                            
                            if(log.isDebugEnabled() ){
                                log.debug("Final value:" + retVal);
                            }
                            foundItem.setValue(retVal);
                            continue;
                        }
                        foundItem.setValue(retVal);
                        continue;
                        
                    }//if in final items
                    else
                    {
                        oldvalue = "";
                        // On create the profile does not exist yet, so there is no old value to
                        // subtract from.
                        if(create)
                        {
                        oldvalue = "";
                        }
                        else
                        {
                        oldvalue = getOldAccountAttributeValue(nativeIdentifier,key, account);
                        }
                        if(oldvalue == null) oldvalue = "";
                        // When the removal names the whole old value, the attribute is emptied
                        // outright, and buildCommand turns that into *NONE.
                        if(oldvalue.equals(value))
                        {
                        //match all remove everything
                            item.setValue("");
                            finalItems.add(item);
                            continue;
                        }
                        
                        StringTokenizer st = new StringTokenizer(oldvalue, " ");
                        Boolean first = true;
                        try
                        {
                            String val = st.nextToken();
                            do
                            {
                                if(val !=null)
                                {
                                    if(!Arrays.asList(value.split(" ")).contains(val))
                                    {
                                        if(!first)
                                        {
                                            retVal = retVal + " ";
                                        }
                                        retVal = retVal + val.trim();
                                        first = false;
                                    }
                                }
                                
                                val = st.nextToken();
                            }while(val !=null);
                        }
                        catch(NoSuchElementException e)
                        {
                            if(log.isDebugEnabled() ){
                                log.debug("completed iterating value");
                            }
                            
                            if(log.isDebugEnabled() ){
                                log.debug("Final value:" + retVal);
                            }
                            item.setValue(retVal);
                            finalItems.add(item);
                            continue;
                        }
                        item.setValue(retVal);
                        finalItems.add(item);
                        continue;
                    }
                  
                                 
            }
          else
          {    
          // Single-valued removals clear the value. Permission removals keep theirs, because
          // buildRevokeCommand reads the right to revoke from it.
          if(!isPermission(item))
            item.setValue("");
          finalItems.add(item);
          
          }
                    break;
                }
                
                  
                  default:
                    {
                      
                      break;
                    }
                } //switch
            } //if restrict not to add AUTL
        } //for
    }//try
    catch(Exception e)
    {
      if (log.isErrorEnabled()) 
      {
        log.error("removeFromItems() failed. " + e.getMessage());
        exceptionDescribe( e);

      }
      throw new ConnectorException("removeFromItems() failed. " + e.getMessage());
    }
    finally
    {
      if(log.isDebugEnabled()){
      log.debug("Exiting removeFromItems()...............");
    }
    }
    } 
	
	/**
	 * Runs the two merging passes in order. removeFromItems must follow createFinalItems because
	 * it searches and extends the finalItems list that the first pass creates. A null item list
	 * returns at once without touching finalItems.
	 */
	public void checkForListAttribute(String userName,List<Item> items,Boolean apiCreate,Boolean account) throws ConnectorException
  {
    
    if(log.isDebugEnabled()){
    log.debug("Entering checkForListAttribute()...............");
    }
    
    try
    {
      if(null ==items)
        return;
      
      
      createFinalItems(userName,items,apiCreate,account);
      
      removeFromItems(userName,items,apiCreate,account);
    }
    catch(Exception e)
    {
      if (log.isErrorEnabled()) 
      {
        log.error("checkForListAttribute failed. " + e.getMessage());
        exceptionDescribe( e);
 
      }
      throw new ConnectorException("checkForListAttribute failed. " + e.getMessage());
     
    }
    finally
    {
      if(log.isDebugEnabled()){
      log.debug("Exiting checkForListAttribute()...............");
      }
    }
   
  }


	
	
	/**
	 * Returns the CL command for an operation key. A string configured under the same key takes
	 * priority; otherwise the default table is used, so delete gives DLTUSRPRF. The default table
	 * and the special command map are reloaded on every call, and an unknown key with no
	 * configuration gives null.
	 */
	public String getCommand(String api) throws ConnectorException
	{
	  String commandName = null;
	  String tmp = null;
	   Map<String, Object> _attrList = null;
	   defaultCommandmap = loadDefaultCommandName();

	  loadDefaultSpecialCommands();
	    
	  	  if (log.isDebugEnabled())
		  log.debug("Entering getCommand()for op:"+ api + "...................");
	  
	  Map<String, Object> attrList = null;
		try
		{
		
	   tmp = config.getString(api);
		if(tmp !=null)
		  {
          commandName = tmp;
          if (log.isDebugEnabled())
              log.debug("Command Name entry found in application object api :"+api+ "Command:" + commandName );
		  }
		else
		  {
		  //load default map
		  if (log.isDebugEnabled())
		      log.debug("Command Name entry not found in application object. Loading default value." );
		    commandName = defaultCommandmap.get(api);
		    if (log.isDebugEnabled())
            log.debug("Command Name entry found in default map :"+api+ "Command:" +commandName  );
		  }
		}
	catch (Exception e)
	{
	  if (log.isErrorEnabled()) 
    {
      log.error("getCommand failed. " + e.getMessage());
      exceptionDescribe( e);

    }
		
	  throw new ConnectorException(e.getMessage());
	}
	if (log.isDebugEnabled())
	{
	log.debug("Command Name being returned - " + commandName);
	log.debug("Exiting getCommandName()...................");
	}
	return commandName;
		
	} //getCommandName
	
	/**
	 * True when the attribute name occurs anywhere in the configured specialAttr text; with
	 * specialAttr AUDLVL,OBJAUD the key AUDLVL matches. Matching is by substring, so a key
	 * contained inside a listed name also matches.
	 */
	boolean isSpecialAttribute(String key,String command)
	{
		String splAttr = null;
		splAttr=config.getString(ATTR_SPL_ATTR);
		if (splAttr ==null)
		  return false;
		else if (splAttr.indexOf(key) !=-1)
		{
		  return true;
		}
		return false;
	}

	/**
	 * Builds one special command for a profile: the command name, then USRPRF, then NAME(value)
	 * for every listed attribute present among the items. With CHGUSRAUD and AUDLVL set to *CMD it
	 * gives CHGUSRAUD USRPRF(USER1) AUDLVL(*CMD). When items is null or none of the listed
	 * attributes is present, it returns null, so nothing runs.
	 */
	public String buildSpecialCommand(String nativeIdentifier,List<Item> items,List<String> cmdAttr,String command) throws ConnectorException
  {
    
 String field ="";
 String value = "";
 Boolean attrExist = false;
 
 if (log.isDebugEnabled())
 {
	log.debug("Entering buildSpecialCommand():...................");
 }
  
   if (items == null)
    {
         command = command + " USRPRF(" +nativeIdentifier + ")";
    }
    else
     {
       command = command + " USRPRF(" +nativeIdentifier + ")";
 	
 	 
 	 for(String attr:cmdAttr)
 	 {
 	   if (log.isDebugEnabled())
 	   {
 	     log.debug("Current special attr is:" +attr);
 	   }
 	  int index =  searchItem(items, attr);
 	  if (-1 !=index)
 	  {
 	    Item curAttr = items.get(index);
 	    if (null != curAttr)
 	    {
         field = curAttr.getName();
         // A value containing brackets or quotes is sent as one quoted string.
         value = quoteParameter((String) curAttr.getValue());
         if (log.isDebugEnabled())
         {
           log.debug("Request attr value is" + value);

         }
         attrExist = true;
         
          command = command + " "+ field;
        command = command + "(" + value;
        command = command + ")";
       
 	    }
       
 	   
 	  }
   
  }
   
  }
   if(!attrExist)
     {
     if (log.isDebugEnabled())
     {
     log.debug("No Special Attribute in command");
     
     }
  
     command = null;
     }
 else
 {
   if (log.isDebugEnabled())
   {
     log.debug("Final Special Command is" +command);
     
   }
 }

 if (log.isDebugEnabled())
 {
  log.debug("Exiting buildSpecialCommand():...................");
 }

 return command;
 
  }//buildSpecialCommand	 

	/**
	 * Builds without the create flag, so a request that adds no parameter yields null.
	 */
	public String buildCommand(String nativeIdentifier,List<Item> items,String strCommand) throws ConnectorException
	{
         return buildCommand(nativeIdentifier,items,strCommand,false);
	}
	/**
	 * Builds a CL command from items: the command, USRPRF(name), then NAME(value) for each item.
	 * Permission items, a USRPRF item and attributes listed in specialAttr are left out. PASSWORD
	 * and TEXT values are always quoted, others only when quoteParameter requires it, and empty
	 * values become *NONE. If no item is added and isCreate is false, it returns null.
	 */
	public String buildCommand (String nativeIdentifier,List<Item> items, String strCommand,boolean isCreate) throws ConnectorException
	{
	  String command = "";
	  String field ="";
	  String value = "";
	  boolean itemExist = false;
	  Item item;
	  command = strCommand;
	  
	  if (log.isDebugEnabled())
	  {
		log.debug("Entering buildCommand():...................");
	  }
	  
      // itemExist is set here so that the bare command and USRPRF are returned to delete, enable,
      // disable and setPassword, which append their own parameters.
      if (items == null)
		{
      command = command + " USRPRF(" +nativeIdentifier + ")";
      itemExist = true;
		}
		else
		{
			command = command + " USRPRF(" +nativeIdentifier + ")";

			
			for( Iterator<Item> i=items.iterator();i.hasNext(); )
		 	{
		 		item = i.next();
		 		//skip permission
        if (!isPermission(item))
        {
          field = item.getName();

          // The framework's password attribute is renamed to the CL PASSWORD parameter, and its
          // value is quoted.
          if (field.equals("*password*"))
          {
            field = "PASSWORD";
            value = (String) item.getValue();
            
            if(null != value && !value.isEmpty())
            {
                value = quoteString(value);
            }
          }
          else if (field.equalsIgnoreCase("TEXT"))
          {
            value = (String) item.getValue();
            if(null != value && !value.isEmpty())
            {
                value = quoteString(value);
            }

          }
          else
          {
            value = quoteParameter((String) item.getValue());

          } 
          // Empty values clear the parameter; for example, an emptied INLMNU value gives
          // INLMNU(*NONE).
          if (value == null)
            value = "*NONE";
          else if (value.isEmpty())
            value = "*NONE";

          if(field.compareTo("USRPRF") !=0)
          {
            //if it is open level special attribute, skip them
            if (!isSpecialAttribute(field, command))
            {
              command = command + " " + field;
              command = command + "(" + value;
              command = command + ")";
              itemExist = true;
            }
          }
        }
		 	}
			
						
		} 	
		// On create the command runs even with only USRPRF, because the profile has to be created
		// anyway.
		if(!itemExist && !isCreate)
    {
        
        if (log.isDebugEnabled())
          log.debug("Nothing to execute command");
            command = null;
    }
		else
		{
		  // The masking below changes only the logged copy; the returned command keeps the real
		  // password.
		  String tempCommand = command;
		  
		  if (tempCommand.contains("PASSWORD"))
		  {
	      // Finds the first brackets after PASSWORD and replaces their content with one asterisk
	      // per character, so PASSWORD('abc') is logged as PASSWORD(*****).
	      int indexStart = tempCommand.indexOf("PASSWORD");
	      int indexEnd;
	      int len = tempCommand.length();
	      String firstPart = tempCommand.substring(0,indexStart);
	      String secondPart = tempCommand.substring(indexStart,len);
	      
	      len = secondPart.length();
	      int indexBr = secondPart.indexOf(OPENING_BRACKET);
	      indexEnd = secondPart.indexOf(CLOSING_BRACKET);
	      
	      String passwd = secondPart.substring(indexBr+1, indexEnd);
	      secondPart = secondPart.substring(indexEnd+1,len);
	      
	      len = passwd.length();
	      StringBuilder sb=new StringBuilder(len);
	      for(int i=0;i<len;i++)
	      {
	          sb.append("*");
	      }
	      passwd = sb.toString();
	      
	      tempCommand = firstPart + "PASSWORD" + "("+ passwd + ")" + secondPart;
	  
		  }
		  
		  if (log.isDebugEnabled())
        log.debug("Final Command is: " +tempCommand);
		}
		
		if (log.isDebugEnabled())
   {
  	log.debug("Exiting buildCommand():...................");
   }
		return command;
	} // buildCommand;
	
	/**
	 * Runs one CL command on a new connection, and a null command does nothing. When the run
	 * fails, the system's message texts are joined into the exception message, with the password
	 * masked as in buildCommand. That exception is caught by the catch below, which closes the
	 * connection and rethrows it with the prefix Exception raised:.
	 */
	public void executeCommand(String strCommand) throws ConnectorException
	{
    CommandCall command;
	  String errorMessage;
	  AS400Message[] messagelist;

		if (log.isDebugEnabled())
		{
			log.debug("Entering executeCommand():...................");
		}
	
	   try
	   {
	     
	  if(strCommand ==null)
	  {
	    if (log.isDebugEnabled())
	      log.debug("No Command to execute");
	    return;
	    
	  }
		  
       getConnection();
       
			command = new CommandCall(_system);
		
			
			// run returns false when the command fails on the system; the message list then holds
			// the reasons.
			if(!command.run(strCommand))
			{

			  
		   	if(strCommand.contains("PASSWORD"))
		   	{
		   		int indexStart = strCommand.indexOf("PASSWORD");
		   		int indexEnd;
		   		int len = strCommand.length();
		   		String firstPart = strCommand.substring(0,indexStart);
		   		String secondPart = strCommand.substring(indexStart,len);
		   		
		   		len = secondPart.length();
		   		int indexBr = secondPart.indexOf(OPENING_BRACKET);
		   		indexEnd = secondPart.indexOf(CLOSING_BRACKET);
		   		
		   		String passwd = secondPart.substring(indexBr+1, indexEnd);
		   		secondPart = secondPart.substring(indexEnd+1,len);
		   		
		   		len = passwd.length();
		   		StringBuilder sb=new StringBuilder(len);
		   		for(int i=0;i<len;i++)
		   		{
		   		    sb.append("*");
		   		}
		   		passwd = sb.toString();
		   		
		   		strCommand = firstPart + "PASSWORD" + "("+ passwd + ")" + secondPart;
		   		
		   	}
		   	
			   errorMessage = "Failed to execute Command:" +strCommand+ System.getProperty("line.separator");

		   	// The messages from the failed run are appended, one per line, after the masked
		   	// command.
		   	messagelist = command.getMessageList();
		   	for (int i=0; i < messagelist.length; ++i)
		   	{
		   		// Show each message.

		   		errorMessage += messagelist[i].getText() + System.getProperty("line.separator");
		   		
		   		if (log.isDebugEnabled())
		     		log.debug(messagelist[i].getText());
		   		
		   	}//for loop
		   	
	      if (log.isErrorEnabled()) 
        {
          log.error("Command execution failed" + errorMessage);

        }
		   	throw new ConnectorException(errorMessage);

		   }//if
		   else
		   {
		   	messagelist = command.getMessageList();
		   	for (int i=0; i < messagelist.length; ++i)
		   	{
		   		// Show each message.
		   		if (log.isDebugEnabled())
		   		{
		   			log.debug(messagelist[i].getText());
		   			log.debug("Command execution successful");
		   		}
		   	}//for loop
				// On success the connection is closed here; on failure the catch below closes it.
				closeConnection();


		   	
		   }

		  

		}
	     catch(Exception e)
    {
    
      if (log.isErrorEnabled()) 
      {
        log.error("Execute command failed. " + e.getMessage());
        exceptionDescribe( e);
 
      }
        
	    closeConnection();
	    throw new ConnectorException("Exception raised:" + e.getMessage());
	  }
	  if (log.isDebugEnabled())
		{
			log.debug("Exiting executeCommand():...................");
		}
	  return;
	  
	}//executeCommand
	
	/**
	 * Deletes the profile with the delete command, DLTUSRPRF unless configured, for example
	 * DLTUSRPRF USRPRF(USER1). A ConnectorException passes through unchanged; other failures are
	 * rewrapped with a user or group message depending on the current object type.
	 */
	@Override
	public Result delete(String nativeIdentifier,Map<String, Object> options) throws ConnectorException {
		String command;
		
		
		if (log.isDebugEnabled())
		  log.debug("Entering delete()...............");
		Result result = new Result(Result.Status.Committed);
		try
		{
		  nativeIdentifier = nativeIdentifier.toUpperCase();
	  	command = getCommand("delete");
  		command = buildCommand(nativeIdentifier, null, command);
  		executeCommand(command);
  		if (log.isDebugEnabled())
		    {
  		  log.debug("delete successful");
  		  log.debug("Account  deleted successfully");
		    }
		}
	  catch (ConnectorException connEx)
    {
       if (log.isErrorEnabled()) 
       {
         log.error("Delete Account failed. " + connEx.getMessage());
         exceptionDescribe( connEx);
         
       }
       throw connEx;
    }
		catch(Exception e)
		{
			if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
			{
			  if (log.isErrorEnabled()) 
        {
          log.error("Delete failed for user: " + nativeIdentifier + ". " + e.getMessage());
          exceptionDescribe(e);
        }
       
       
        throw new ConnectorException("Delete failed for user: " + nativeIdentifier + ". " + e.getMessage());
			}
			else
			{
			  if (log.isErrorEnabled()) 
        {
          log.error("Delete failed for group: " + nativeIdentifier + ". " + e.getMessage());
          exceptionDescribe(e);
        }
       
       
        throw new ConnectorException("Delete failed for group: " + nativeIdentifier + ". " + e.getMessage());
			}
		}
		finally
		{
			if (log.isDebugEnabled())
			  log.debug("Exiting delete()...............");
		}
		return result;
	}


	
	
	/**
	 * Checks credentials by signing on as the given user over a connection of its own, and any
	 * failure other than IOException becomes AuthenticationFailedException. On success it reads
	 * the profile with read, which reconnects with the configured service account and closes
	 * afterwards. If that read returns nothing, it throws ObjectNotFoundException.
	 */
	@Override
	public Map<String, Object> authenticate(String user, String password)
	    throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException
	{
	    if (log.isDebugEnabled())
	      log.debug("Entering authenticate() ");
	    try
	    {

		    host = config.getString(CONFIG_HOST);
		    proxyServer = config.getString(CONFIG_PROXY);
		    useSSL = config.getBoolean(CONFIG_USE_SSL);
		    
		    if((host ==null) || (user ==null) || (password == null) )
		    {
		      if (log.isDebugEnabled())
		        log.debug("Host/User/Password is null");
		      throw new ConnectorException ("Host/User/Password is null");

		    }
		    
		    	// Host, SSL and proxy settings come from the configuration, while the user and
		    	// password come from the caller.
		    	if(useSSL)
			  {
			  	if(proxyServer != null)
			  	{
				  _system = new SecureAS400(host,user,password,proxyServer);
			  	}
			  	else
	        {
	          _system = new SecureAS400(host,user,password);
	        }
			  	
			  }
		    
			else
	      {
	        if(proxyServer != null)
	        {
	          _system = new AS400(host,user,password,proxyServer);
	        }
	        else
	        {
	          _system = new AS400(host,user,password);
	        }
	        
	      }

		  if (_system == null) 
		    {
		      if (log.isErrorEnabled())
		        log.error("Host/User/Password is null");
		      
		      throw new ConnectorException ("Unable to get system object.");
		    }	
		  // GUI prompting is turned off so that sign-on problems surface as exceptions instead of
		  // opening a dialog.
		  if (_system.isGuiAvailable())
		    disableGui();

		  // validateSignon checks the credentials against the system, and its exceptions lead into
		  // the catch blocks below.
		  _system.validateSignon();
		}
	    catch (IOException e) {
	      if (log.isErrorEnabled()) 
	        {
	          log.error("TestConnection failed. " + e.getMessage());
	          exceptionDescribe( e);
	        }
	        
	          throw new ConnectorException ("Connect Failed " + e.getMessage());
	    }
	    
	    catch (Exception e)
      {
        closeConnection();
        _system = null;
       
        throw new AuthenticationFailedException();
      } 	      
	      
	    
	    if (log.isDebugEnabled())
	      log.debug("Exiting getConnection() ");

    Map<String, Object> obj = null;

    if (null != user)
    {
      // read upper-cases the name and reconnects with the configured account.
      obj = read( user);
      if (null == obj)
        throw new ObjectNotFoundException(user);
    }

	    
	    return obj;
	}//authenticate
	

	
	/**
	 * Runs, one CL call each, every special command whose attributes appear in the items. It
	 * depends on specialCommands having been loaded by getCommand, which create and update call
	 * first. A command failure surfaces as ConnectorException; otherwise it returns true.
	 */
	boolean executeSpecialCommand(String nativeIdentifier,List<Item> items)
	{
	  String command = "";
	  String splCommand = null;
	  List<String> cmdAttr = null;
	  
    if (log.isDebugEnabled())
    {
  		log.debug("Entering executeSpecialCommand()...............");
    }
		
    for (Map.Entry<String,Object> entry:specialCommands.entrySet())
      {
        command = entry.getKey();
        cmdAttr =(List<String>) entry.getValue();

        splCommand = buildSpecialCommand(nativeIdentifier, items, cmdAttr, command);
        if(null != splCommand)
          executeCommand(splCommand);
        
      }
    
    if (log.isDebugEnabled())
    {
  		log.debug("Exiting executeSpecialCommand()...............");
    }
    return true;


	}
	
  /**
   * Upper-cases item values in place, both plain strings and each element of a list. AUTL and
   * password items are left untouched, so list paths and passwords keep their case; for example, a
   * TEXT value of sales becomes SALES.
   */
  List<Item> convertItemsUppercase(List<Item> items)
  {
    if (null == items)
      return null;
    
    for (Item item:items)
    {
      String key = item.getName();

      if (key.equals("AUTL") || key.equals("*password*") || key.equals("PASSWORD")) {
        continue;
      }
      
    Object valueO = item.getValue();
    if(null != valueO)
    {
        if(valueO instanceof String)
        {
            item.setValue(valueO.toString().toUpperCase());
        }
        else if(valueO instanceof java.util.List)
        {
            List<String> tempList = (List) valueO;
            for(int i=0; i< tempList.size(); i++)
            {
                tempList.set(i, tempList.get(i).toUpperCase());
            }
            item.setValue(tempList);
        }
    }
    }
    return items;
}
  
	/**
	 * Creates an account or group. It upper-cases the name and values, merges the items, runs the
	 * create command, then the special commands and the authorization-list assignments, and
	 * finally reads the new object back into the result. A failure at any step stops the rest, so
	 * a profile can exist without its special settings or lists.
	 */
	@Override
	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException {
		
		String command;
		if (log.isDebugEnabled())
		  log.debug("Entering create()...............");

		Result result = new Result(Result.Status.Committed);
		try
		{			
		  nativeIdentifier = nativeIdentifier.toUpperCase();
		  items = convertItemsUppercase(items);
      if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
			{
				if (log.isDebugEnabled())
				  log.debug("Calling createAccount() for : " + nativeIdentifier);
				checkForListAttribute(nativeIdentifier, items,true,true);
		    command = getCommand("create");

			  // finalItems is the merged list left by checkForListAttribute; isCreate true makes
			  // the command run even if only USRPRF was given.
			  command = buildCommand(nativeIdentifier, finalItems, command,true);
			  
			if(command !=null)
			  executeCommand(command);
		    
		    // Special commands take the request items, whose values were already flattened by the
		    // merging passes.
		    executeSpecialCommand(nativeIdentifier, items);
		    
		    if (log.isDebugEnabled())
   				log.debug("Create Account successful");
    
		    try
        {
          // AUTL items are kept out of finalItems, so the original items are passed here.
          provisionAuthorizationList(nativeIdentifier, items);
        }
        catch(ConnectorException ce)
        {
            throw ce;
        }
			}
      else if(eldevan.Connector.TYPE_GROUP.equals(this.objectType))
      {
        if (log.isDebugEnabled())
          log.debug("Calling createGroup() for : " + nativeIdentifier);
        checkForListAttribute(nativeIdentifier, items,true,false);
        command = getCommand("create");
        command = buildCommand(nativeIdentifier, finalItems, command,true);
        
        if(command !=null)
          executeCommand(command);
        
        executeSpecialCommand(nativeIdentifier, items);
        if (log.isDebugEnabled())
          log.debug("Create Group successful");
        
        try
        {
          provisionAuthorizationList(nativeIdentifier, items);
        }
        catch(ConnectorException ce)
        {
            throw ce;
        }
      }		    
		}
		 catch(ConnectorException connEx)
		    {
		        throw connEx;
		    }
		catch(Exception e)
		{
			if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
			{
			  if (log.isErrorEnabled()) 
        {
          log.error("Create failed for user: " + nativeIdentifier + ". " + e.getMessage());
          exceptionDescribe( e);

        }
        throw new ConnectorException("Create failed for user: " + nativeIdentifier + ". " + e.getMessage());
			}
			else
			{
			  if (log.isErrorEnabled()) 
        {
          log.error("Create failed for group: " + nativeIdentifier + ". " + e.getMessage());
          exceptionDescribe( e);

        }
        throw new ConnectorException("Create failed for group: " + nativeIdentifier + ". " + e.getMessage());
			}
		}
		finally
		{
			if (log.isDebugEnabled())
			  log.debug("Exiting create()...............");
		}
		// Reached only after a successful create, because the catch blocks rethrow; read opens its
		// own connection.
		result.setObject(read(nativeIdentifier));
		
		
		return result;
	}

	/**
	 * Updates an account or group from the merged items. Permission removals in finalItems are
	 * revoked one by one with the revoke command before anything else. Any other merged item makes
	 * the modify command and the special commands run. Authorization-list changes are applied
	 * last, from the original items.
	 */
	@Override
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		String command;
    if (log.isDebugEnabled())
      log.debug("Entering update()...............");
    Result result = new Result(Result.Status.Committed);
    boolean updateRequests = false;
		try
		{
		  
		  nativeIdentifier = nativeIdentifier.toUpperCase();
		  items = convertItemsUppercase(items);
		  
		  if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
    	  {
    		   if (log.isDebugEnabled())
    		     log.debug("update account for : " + nativeIdentifier);
     		   checkForListAttribute(nativeIdentifier, items,false,true);
       		 
           for (Item item : finalItems)
           {
             if (item.getOperation() == Item.Operation.Remove && isPermission(item))
             {
               
                command = getCommand("revoke.permission");
                command = buildRevokeCommand(nativeIdentifier,item,command);
              
                if(null != command)
                  executeCommand(command);
              
             }
             else
             {
               // Set once any item other than a permission removal exists. buildCommand still
               // skips permission items, so it can return null, in which case nothing runs.
               updateRequests = true;
             }
           }
           
           if(updateRequests)
           {

               command = getCommand("modify");
               command = buildCommand(nativeIdentifier, finalItems, command);

               if (null != command)
               {
                 executeCommand(command);
               }
           
               // Special commands here receive finalItems, so they see merged values such as a
               // full supplemental group list.
               executeSpecialCommand(nativeIdentifier, finalItems);
              if (log.isDebugEnabled())
                 log.debug("Modify successful");
           }
      		     
    		 try
             {
               provisionAuthorizationList(nativeIdentifier, items);
             }catch(ConnectorException ce)
             {
                 throw ce;
             }
    	  }
    	  else if(eldevan.Connector.TYPE_GROUP.equals(this.objectType))
    	  {
    		  if (log.isDebugEnabled())
     		      log.debug("update group() for : " + nativeIdentifier);
    		  checkForListAttribute(nativeIdentifier, items,false,false);

    		  for (Item item : finalItems)
             {
               if (item.getOperation() == Item.Operation.Remove && isPermission(item))
               {
                 
                  command = getCommand("revoke.permission");
                  command = buildRevokeCommand(nativeIdentifier,item,command);
                
                  if(null != command)
                    executeCommand(command);
                
               }
               else
               {
                 updateRequests = true;
               }
             }
             
             if(updateRequests)
             {
               
                 command = getCommand("modify");
                 command = buildCommand(nativeIdentifier, finalItems, command);
                 
                 if (null != command)
                 {
                   executeCommand(command);
                 }
             
                 executeSpecialCommand(nativeIdentifier, finalItems);
             
                 if (log.isDebugEnabled())
                     log.debug("Update successful");
             }
    	  
             try
             {
                 provisionAuthorizationList(nativeIdentifier, items);
             }catch(ConnectorException ce)
             {
                 throw ce;
             }
      	  }
		}
		catch(ConnectorException connEx)
    {
        throw connEx;
    }
		catch(Exception e)
		{
			if(eldevan.Connector.TYPE_ACCOUNT.equals(this.objectType))
			{
				if (log.isErrorEnabled()) 
        {
          log.error("Update failed for user: " + nativeIdentifier + ". " + e.getMessage());
          exceptionDescribe( e);
        }
				throw new ConnectorException("Update failed for user: " + nativeIdentifier + ". " + e.getMessage());
			}
			else
			{
				
				if (log.isErrorEnabled()) 
        {
          log.error("Update failed for group: " + nativeIdentifier + ". " + e.getMessage());
          exceptionDescribe( e);

        }
        throw new ConnectorException("Update failed for group: " + nativeIdentifier + ". " + e.getMessage());
			}
		}
		 finally
	    {
	      if (log.isDebugEnabled()) 
	        log.debug("Exiting update()...............");
	    }
		
		return result;
	}//update
  /**
   * Applies each AUTL item that has a non-null value according to its operation; the name is
   * matched ignoring case, and all other items are ignored.
   */
  private void provisionAuthorizationList(String nativeIdentifier, List<Item> items) {
    if (log.isDebugEnabled())
    {
        log.debug("Entering provisionAuthorizationList().");
    }

    for (Item item : items)
    {
        String autl = item.getName();
        Object autlValue = item.getValue();
        Item.Operation op = item.getOperation();

        if (autlValue != null && autl.equalsIgnoreCase(AUTL))
        {
            updateAuthorizationList(nativeIdentifier, autl, autlValue, op);
        }
    }

    if (log.isDebugEnabled())
    {
        log.debug("Exiting from provisionAuthorizationList().");
    }

  }//provisionAuthorizationList
  
  /**
   * Accepts a single non-blank string or a list of strings. Each value becomes its own command,
   * and other value types are ignored.
   */
  private void updateAuthorizationList(String nativeIdentifier, String autl, Object autlValue, Item.Operation op)
  {
      String operation = op.toString();
      if (autlValue instanceof String && !isNullOrEmpty(autlValue.toString()))
      {
          buildAutlCommand(nativeIdentifier, autlValue.toString(), autl, operation);
      }
      else if (autlValue instanceof List<?>)
      {
          List<String> autlListValues = (List<String>) autlValue;
          for(String autlListValue : autlListValues)
          {
               buildAutlCommand(nativeIdentifier, autlListValue, autl, operation);   
          }
      }
  }

  /**
   * Parses one entry of the form /LIB.LIB/NAME.AUTL / AUTHORITY and runs the matching command. Add
   * gives ADDAUTLE USER(id) AUTL(NAME) AUT(AUTHORITY), Remove gives RMVAUTLE without AUT, and Set
   * first revokes the existing lists and then adds. An authority of USER DEFINED is refused with
   * ConnectorException.
   */
  private void buildAutlCommand(String nativeIdentifier, String autlValue, String autl, String operation)
  {
      if(log.isDebugEnabled())
      {
          log.debug("Entering AUTL buildCommand()");
      }
      String command = null;
      String commandIdentifier = null;
      
      // The +5 skips the five characters of .LIB/ and the +3 the three of ' / '. For
      // /QGPL.LIB/MYLIST.AUTL / *USE this yields MYLIST and *USE.
      String autlName = autlValue.substring(autlValue.indexOf(LIB)+5, autlValue.indexOf(AUTL_SLASH));
      String authority = autlValue.substring(autlValue.indexOf(SLASH) + 3);
      
      if(authority.equalsIgnoreCase("USER DEFINED"))
      {
          String errorMsg = "Failed to execute Command: ADDAUTLE USER("+nativeIdentifier+")   AUTL("+autlName+")   AUT(USER DEFINED) USER DEFINED is not a valid parameter ";
          throw new ConnectorException(errorMsg);
      }
      autlName = quoteParameter(autlName);
      authority = quoteParameter(authority);
      
      // operation is the text of Item.Operation.toString(), compared exactly with Add, Remove and
      // Set; any other operation does nothing.
      if (operation.equals(ADD))
      {
          commandIdentifier = "assign.Autl";
          command = getCommand(commandIdentifier);
          command = command +" "+ USER+OPENING_BRACKET +nativeIdentifier +CLOSING_BRACKET +" "+ autl +OPENING_BRACKET +autlName + CLOSING_BRACKET +" "+ AUT+OPENING_BRACKET +authority +CLOSING_BRACKET;
          executeCommand(command);
          
                                    
      }
      else if (operation.equals(REMOVE))
      {
          commandIdentifier = "revoke.Autl";
          command = getCommand(commandIdentifier);
          command = command +" "+ USER+OPENING_BRACKET +nativeIdentifier +CLOSING_BRACKET +" "+ autl +OPENING_BRACKET +autlName + CLOSING_BRACKET;
          executeCommand(command);
      }else if(operation.equals(SET))
      {
          //revoke attribute and add new attributes
          removeAutlInSetOperation(nativeIdentifier, autl);
          
          commandIdentifier = "assign.Autl";
          command = getCommand(commandIdentifier);
          command = command +" "+ USER+OPENING_BRACKET +nativeIdentifier +CLOSING_BRACKET +" "+ autl +OPENING_BRACKET +autlName + CLOSING_BRACKET +" "+ AUT+OPENING_BRACKET +authority +CLOSING_BRACKET;
          executeCommand(command);
      }
      if(log.isDebugEnabled())
      {
          log.debug("Exiting from AUTL buildCommand(). Final Command is : " +command );
      }

  }

  //revoke AUTL object
  private void removeAutlInSetOperation(String nativeIdentifier, String autl)
  {
      if(log.isDebugEnabled())
      {
          log.debug("Entering to removeAutlInSetOperation ");
        }
      try{
          
                  // Reads the lists the profile is on now, over a connection of its own, then
                  // revokes each one with the revoke.Autl command. Errors are logged and skipped,
                  // so the add that follows still runs. setAutl is then cleared, so later Set
                  // values handled by this instance only add.
                  if(setAutl)
                  {
                      try
                      {
                          getConnection();
                          List<String> authorizationList = readAuthorizationList(nativeIdentifier);
                          closeConnection();

                          for(String autlPath : authorizationList)
                          {
                              // Uses the same offsets as buildAutlCommand to pull the list name
                              // out of each path.
                              String autlName = autlPath.substring(autlPath.indexOf(LIB)+5, autlPath.indexOf(AUTL_SLASH));
                              String commandIdentifier = "revoke.Autl";
                              String command = getCommand(commandIdentifier);
                              command = command +" "+ USER+OPENING_BRACKET +nativeIdentifier +CLOSING_BRACKET +" "+ autl+OPENING_BRACKET +autlName +CLOSING_BRACKET ;
                              executeCommand(command);
                          }
                      }
                      catch(Exception e)
                      {
                          if (log.isDebugEnabled())
                            log.debug("Authorizaton list  from user " +nativeIdentifier +" not removed. " +e.getMessage());

                      }
                  }
                  setAutl = false;
      }
      catch(Exception e)
      {   
          if (log.isDebugEnabled())
          {
            log.debug("Exception in removeAutlInSetOperation " +e.getMessage());
         
          }
      }
      if(log.isDebugEnabled())
      {
          log.debug("Exiting from removeAutlInSetOperation ");
          
      }
      
  }//removeAutlInSetOperation

	/**
	 * Disables the profile by appending STATUS(*DISABLED) to the bare disable command, for example
	 * CHGUSRPRF USRPRF(USER1) STATUS(*DISABLED).
	 */
	@Override
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		String command;
		if (log.isDebugEnabled())
			  log.debug("Entering disable()for account..............." +nativeIdentifier);
	    
	    Result result = new Result(Result.Status.Committed);

	    try
		{
	      nativeIdentifier = nativeIdentifier.toUpperCase();
		  command = getCommand("disable");
  		command = buildCommand(nativeIdentifier, null, command);
  		//disable command
  		
  		command = command + " " + ATTR_STATUS;
  		command = command + "(*DISABLED)";
            if(log.isDebugEnabled())
            {
                log.debug("Command- Disable Account: " +command);
            }
  		executeCommand(command);
  		if (log.isDebugEnabled())
			  log.debug("Disable successful");

		}
	    catch (ConnectorException e)
        {
           if (log.isErrorEnabled()) 
           {
             log.error("Disable Account failed. " + e.getMessage());
             exceptionDescribe( e);
           }
           throw e;
        }
		catch(Exception e)
		{
		    if (log.isErrorEnabled()) 
        {
          log.error("Disable failed for account: " + nativeIdentifier + ". " +e.getMessage());
          exceptionDescribe( e);

        }
	    throw new ConnectorException("Disable failed for account: " + nativeIdentifier +  ". " +e.getMessage());
			
		}
		finally
			{
				if (log.isDebugEnabled())
					  log.debug("Exiting disable()...............");
			}
		return result;
	}

	/**
	 * Sets a password either as administrator or as the user. Without a current password it runs
	 * the change command with the quoted new password, adding PWDEXP(*YES) when the preExpire
	 * option is true and PWDEXP(*NO) otherwise. With a current password it signs on as the user
	 * and calls changePassword instead, and the built command is not run.
	 */
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
	    Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
	  
		Result result=null;
		String command;
		if (log.isDebugEnabled())
			  log.debug("Entering setPassword() for account..............." + nativeIdentifier);
	    try{
	        result = new Result(Result.Status.Committed);
          nativeIdentifier = nativeIdentifier.toUpperCase();
			command = getCommand("change.password");
			
    		command = buildCommand(nativeIdentifier, null, command);
    		
    		command = command + " " +ATTR_PASSWORD;
        // The new password is always quoted, so any quote inside it is doubled.
        command = command +OPENING_BRACKET +quoteString(newPassword) + CLOSING_BRACKET;

    		// preExpire must be a Boolean; only true marks the new password as expired.
    		if (options != null && options.get("preExpire") != null && ((Boolean)options.get("preExpire"))) 
          {
            command = command + " " + ATTR_PWDEXP + "(*YES)";
            if (log.isDebugEnabled())
    	    	log.debug("Password set in reset mode");

          }
        else
          {
            if (log.isDebugEnabled())
              log.debug("Before Set Password in permanent mode");
            command = command + " " + ATTR_PWDEXP;
            command = command + "(*NO)";
            if (log.isDebugEnabled())
              log.debug("After Set Password in permanent mode");

          }
    	if(currentPassword == null)
    	  {
        	  if(log.isDebugEnabled())
            {
        	    log.debug("Calling executeCommand() for changing password");
            }
    		executeCommand(command);
    	  }
    	  else
    	  {
            if (log.isDebugEnabled())
            {
                log.debug("Calling executeSelfChangePasswordCommand().............");
            }
    	      executeSelfChangePasswordCommand(nativeIdentifier, newPassword, currentPassword);
    	  }
    	if (log.isDebugEnabled())
			  log.debug("Change Password successful");

		}
		catch(ConnectorException e)
		{
		    String strMsg = "Set password failed. " + e.getMessage();
		    result.fail(strMsg);
            result.add("Aborting task operation");
            
            if (log.isErrorEnabled()) 
            {
              log.error("Set password failed. " + e.getMessage());
              exceptionDescribe( e);

            }
			
			throw e;
		}
		catch(Exception e)
		{
            String strMsg = "Set password failed for account: " + nativeIdentifier + e.getMessage();
		    result.fail(strMsg);
            result.add("Aborting task operation");
            
            if (log.isErrorEnabled()) 
            {
              log.error(strMsg);
              exceptionDescribe( e);

            }
            
		    throw new ConnectorException(strMsg);
			
		}
		finally
			{
          if (log.isDebugEnabled())
            log.debug("Exiting setPassword()...............");
			}
		return result;
	}//setPassword
	
	/**
	 * Works like disable, but appends STATUS(*ENABLED).
	 */
	@Override
	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {

		String command;
		
		if (log.isDebugEnabled())
		  log.debug("Entering enable()for account..............." + nativeIdentifier);
		
		Result result = new Result(Result.Status.Committed);

		try
		{
	    	nativeIdentifier = nativeIdentifier.toUpperCase();
		    command = getCommand("enable");
  		  command = buildCommand(nativeIdentifier, null, command);
  		  //enable command
  		
    		command = command + " " + ATTR_STATUS;
    		command = command + "(*ENABLED)";
            if(log.isDebugEnabled()){
                log.debug("Command- Enable Account: " +command);
            }
    		executeCommand(command);
    		
          if (log.isDebugEnabled())
            log.debug("Enable successful");
		}
		catch(ConnectorException e)
        {
            throw e;
        }
		catch(Exception e)
		{
	       if (log.isErrorEnabled())
         {
           log.error("Enable failed for account: " + nativeIdentifier + ". " +e.getMessage());
           exceptionDescribe( e); 
         }
	       throw new ConnectorException("Enable failed for account: " + nativeIdentifier + ". " +e.getMessage());
		}
        finally
        {
           if (log.isDebugEnabled())
             log.debug("Exiting enable()...............");
        }
        
        return result;
	}//enable

	/**
	 * Opens and validates a connection with the configured account, which also checks the
	 * partition statements, and closes it on every path.
	 */
	@Override
	public void testConnection()throws ConnectorException {
	  if (log.isDebugEnabled())
		  log.debug("Entering testConnection() ");
	    try
	    {
	      getConnection();
	    }
	    catch (ConnectorException e) {
	      if (log.isErrorEnabled())
	        {            
	          log.error("TestConnection failed. " + e.getMessage());
	          exceptionDescribe( e);

	        }
	        throw new ConnectorException ("TestConnection failed for host: " + e.getMessage());
	      
	    }
	    catch (Exception e) {
	      if (log.isErrorEnabled())
	        {
	          log.error("TestConnection failed for host: " + e.getMessage());
	          exceptionDescribe( e);

	        }
	          throw new ConnectorException ("TestConnection failed for host: " + e.getMessage());
	    }
	    
	    finally{
	    closeConnection();
	    }
	    if (log.isDebugEnabled())
	      log.debug("Exiting testConnection() ");	    
	}
	/**
	 * Reads the connection settings, checks the partition statements, builds a plain or secure
	 * connection with an optional proxy, and checks sign-on. Each call replaces _system. An
	 * IOException becomes a Connect Failed error; any other failure closes the connection, clears
	 * _system and is rethrown with its message.
	 */
	private void getConnection() throws ConnectorException
	{
	  if (log.isDebugEnabled())
		  log.debug("Entering getConnection() ");
	    try
	    {

		      host = config.getString(CONFIG_HOST);
		    user = config.getString(CONFIG_USER);
		    password = config.getString(CONFIG_PASSWORD);
		    proxyServer = config.getString(CONFIG_PROXY);
		    useSSL = config.getBoolean(CONFIG_USE_SSL);
		    
		    // All three settings are required, and they are checked before any connection object
		    // is built.
		    if((host ==null) || (user ==null) || (password == null) )
		    {
		      if (log.isDebugEnabled())
		        log.debug("Host/User/Password is null");
		      
		      throw new ConnectorException ("Host/User/Password is null");
		    }
		    
		    
		// validate the configured partition statements
		 Object partitionObject = config.getAttribute("partitionStatements");
        // No statement may start with a digit or repeat an earlier one; listing ABC twice is
        // refused. An empty statement fails at charAt and is reported like any other error.
        List<String> partitionList = (List) partitionObject;
        List<String> tempList = new ArrayList<String>();
        int i =0;
        if(partitionList != null)
        {
            for(String tempStmt :partitionList )
            {
                char c =  tempStmt.charAt(0);
                if (Character.isDigit(c))
                {
                    throw new ConnectorException("Statement: " +tempStmt + " Statement starts with number!");
                }
                
                //Check for Duplicate Values.
                if(i ==0)
                {
                    tempList.add(tempStmt);
                    i++;
                }
                else
                {
                    i++;
                    if( tempList.contains(tempStmt))
                    {
                        throw new ConnectorException("Duplicate values in partition!");
                    }
                    else
                    {
                        tempList.add(tempStmt);
                    }
                }
            }
        }   
		
		List<String> tempPartitionList = (List) partitionObject;
		if(tempPartitionList != null)
		{		
		for (String tempStmt :tempPartitionList)
		{
			tempStmt= tempStmt.trim();
			
			 int index = tempStmt.indexOf("*");
	          int len  = tempStmt.length();
			// A statement without * may hold only letters, digits and underscores, so AB_1 passes
			// and AB-1 fails. A statement with * needs its first * to be the last character and
			// must contain no space, so ABC* passes and A*B fails.
			if(index == -1)
			{
				for(int j=0; j<tempStmt.length();j++)
				{
					char c = tempStmt.charAt(j);
					
					if(Character.isDigit(c) || Character.isLetter(c)|| c=='_')
						continue;
					else
					{
			            if(log.isDebugEnabled())
			            	log.debug("Invalid Partitioning Statement "+tempStmt);
			            throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
						
					}
				}
			}
			else if( index != -1 && len != (index+1)||(tempStmt.indexOf(" ")!= -1))
	          {
	            if(log.isDebugEnabled())
	            	log.debug("Invalid Partitioning Statement "+tempStmt);
	            throw new ConnectorException("Invalid Partitioning Statement :"+tempStmt);
	          }
			
		}
		} 
		
	      
	      
        // useSSL selects SecureAS400 for an encrypted connection; a configured proxy server is
        // passed as the fourth argument in either case.
        if((useSSL))
        {

          if(proxyServer != null)
          {
            _system = new SecureAS400(host,user,password,proxyServer);
          }
          else
          {
            _system = new SecureAS400(host,user,password);
          }
  
        }
        else
          {
            if(proxyServer != null)
            {
              _system = new AS400(host,user,password,proxyServer);
            }
            else
            {
              _system = new AS400(host,user,password);
            }
  
          }

		    if (_system == null) 
		    {
		      if (log.isErrorEnabled())
		        log.error("Host/User/Password is null");
		      
		      throw new ConnectorException ("Unable to get system object.");
		    }	
		  if (_system.isGuiAvailable())
		    disableGui();

		  _system.validateSignon();
		}
	    catch (IOException e) {
	      if (log.isErrorEnabled()) 
	        {
	          log.error("TestConnection failed. " + e.getMessage());
	          exceptionDescribe( e);
	        }
	        
	          throw new ConnectorException ("Connect Failed " + e.getMessage());
	    }
	    
	    catch (Exception e)
      {
        closeConnection();
        _system = null;
       
        throw new ConnectorException( e.getMessage());
      } 	      
	      
	    
	    if (log.isDebugEnabled())
	      log.debug("Exiting getConnection() ");
	} 
	
	/**
	 * Turns off GUI prompting. A veto from a registered property listener is logged and rethrown,
	 * which makes the caller's connection attempt fail.
	 */
	private void disableGui() throws PropertyVetoException
    {
        try
        {
          _system.setGuiAvailable(false);
        }
        catch(PropertyVetoException e)
        {
            if (log.isDebugEnabled())
              log.debug("Unable to disable gui interaction because a registered  listener "
                  + "has rejected."
                  + e.getMessage());
                
            throw e;
        }
      }

	
	/**
	 * Disconnects every service of the current connection and drops the authorization-list index,
	 * and does nothing when there is no connection. _system stays set, so a later call may
	 * disconnect it again.
	 */
	void closeConnection()
	{
		if(_system != null)
	    {
	      _system.disconnectAllServices();
	      if(authorizationListDetails != null)
	      {
	    	authorizationListDetails = null;
	      }
	      if (log.isDebugEnabled())
			  log.debug("Closing all connections");
	    }
	    
	}
	
	  /**
	   * Starts a partitioned aggregation. It stores the partition so that prepare filters profiles
	   * by its statement, refuses a partition without a statement, and returns a PagingIterator
	   * starting from the first one-profile page. Any failure becomes ConnectorException with the
	   * original message.
	   */
	  public Iterator<Map<String,Object>> iterate(Partition partition) throws ConnectorException
	    {
	        if(log.isDebugEnabled())
	        {
	          log.debug("iterate Partition (partition) method called.....");
	        }
	        String objectType = partition.getObjectType();
	        
	        try
	        {
	            if(objectType == null)
	            {
	                objectType = eldevan.Connector.TYPE_ACCOUNT;
	            }
	            /**
	             * Put partition details into context and store it as map
	             */
	            _partitionMap = new HashMap<String,Object>();
	            _partitionMap.put(OP_PARTITION,partition);
	            
	            if(null != _partitionMap)
	            {
		      if(log.isDebugEnabled())
		      {
		        log.debug("Partition is enabled for IBMiConnector");
		      
		      }
	                Partition partition1 = (Partition) _partitionMap.get(OP_PARTITION);
	    
	                if(null != partition1)
	                {
	                    String partitionStmt =(String) partition1.getAttribute(CONFIG_PARTITION_STATEMENTS);
	                
	                	if(log.isDebugEnabled())
	                	{
	                				
	                		log.debug("Partition statement created is:  " +partitionStmt );
	                	}
	                    if(null == partitionStmt)
	                        throw new ConnectorException("\n\n Error while creating partition \n\n");
	                
	                // The first page is copied into a new list, so removing entries through the
	                // iterator does not touch the page map.
	                it = new ArrayList<Map<String,Object>>(getObjectsMap().values()).iterator();
	                return new PagingIterator(it);
	                }
	            }
	        }
	        catch(Exception e)
	        {
	          if(log.isDebugEnabled())
	          {
	        log.debug("Error occurred is:" +e.getMessage() );
	        exceptionDescribe( e);
	          }
	            throw new ConnectorException( e.getMessage());
	        }
	        return it;
	    }
	  

      /**
       * Starts an unpartitioned aggregation; which profiles are listed comes from the userProfile
       * configuration read in prepare.
       */
      public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {
    
          it = new ArrayList<Map<String, Object>>(getObjectsMap().values()).iterator();
          return new PagingIterator(it);
      }
	  
	   
      
      /**
       * Forces the object type to account and replaces the suggested count with the number of
       * statements, stored as each partition's size. For statements A* and B* it returns two
       * partitions of size 2, each carrying its trimmed statement for prepare. A missing list is
       * an error, and an empty list returns null.
       */
      @Override
      /**
       * Creates one partition for each configured partition statement.
       */
      public List<Partition> getIteratorPartitions(int suggestedPartitionCount,
              Filter filter,Map<String, Object> ops) throws ConnectorException , NullPointerException
      {
        List<Partition> partitions = null;

          if(log.isDebugEnabled())
          {
            log.debug("IBMiConnector :: getIteratorPartitions() : START");
          }
          
          try
          {
        	  objectType = eldevan.Connector.TYPE_ACCOUNT;
        	  
        	  Object partitionValueObject = config.getAttribute(CONFIG_PARTITION_STATEMENTS);            
              List<String> partitionValues = (List<String>)partitionValueObject;  
              
              if(null == partitionValues)
        	  {
                      
              if(log.isErrorEnabled())
                      {
                      log.error("Error - Partition statement cannot be null");
                      }
                      throw new ConnectorException("Please specify partition statement");
        	  }
            suggestedPartitionCount = partitionValues.size();
              
              if(log.isDebugEnabled())
              {
                log.debug("Partition statement count is:  " +suggestedPartitionCount);
                log.debug("Partition statement is: " +partitionValues.toString());
              }
            
            partitions = new ArrayList<Partition>();
        
              if(partitionValueObject instanceof List<?>)
                  {
              
                  for(String stmt: partitionValues)
                  {
                      Partition partition = new Partition();
                      partition.setSize(suggestedPartitionCount);
                      partition.setName(getPartitionName(objectType,stmt.trim()));
                      partition.setAttribute(CONFIG_PARTITION_STATEMENTS,stmt.trim());
                      partition.setObjectType(objectType);              
                  partitions.add(partition);
              }
                  if(log.isDebugEnabled())
                      {
                      log.debug("created Partition Count:  " +partitions.size());
                      }
                  }
          }
          catch(Exception e)
          {       
              if(log.isErrorEnabled())
              {
                    log.error("Exception raised while creating partition:" +e.getMessage(),e);
                    exceptionDescribe( e);
              }
              throw new ConnectorException("Exception raised while creating partition" +e.getMessage());
          }       
          
          if(log.isDebugEnabled())
          {
            log.debug("IBMiConnector :: getIteratorPartitions() : END");
          }
        
        return (!partitions.isEmpty() ) ? partitions : null; 
      }//getIteratorPartitions
      
      /**
       * The name is the connector's current object type, or account if unset, followed by the
       * words partitions statement and the statement text.
       */
      private String getPartitionName(String type, String statement)
      {
          String type1 = objectType;
          if(objectType == null)
          {
              type1 = eldevan.Connector.TYPE_ACCOUNT;
          }
          return (type1 +  "partitions statement   "+statement );
      }
      
	  /**
	   * Builds a revoke command from a permission item named LIB/OBJECT[TYPE] with a right such as
	   * READ as its value. Splitting at the brackets gives the object and the type, and the right
	   * maps to its CL authority, so QGPL/MYFILE[*FILE] with READ for USER1 gives RVKOBJAUT
	   * OBJ(QGPL/MYFILE) OBJTYPE(*FILE) USER(USER1) AUT(*READ).
	   */
	  String buildRevokeCommand(String nativeIdentifier, Item item, String systemCommand) {
          if(log.isDebugEnabled())
          {
              log.debug("Enter: buildRevokeCommand()");
          }
	    String returnCommand = "";
	    String[] tokens = item.getName().split("[\\[\\]]");
	    
	    
	    String object = tokens[0];
	    String objectType = tokens[1];
	    
	    String authority = (String)item.getValue();
	       
	    
	    String authTokens = authority.trim();
	    
	    
	    if (authTokens.equals(PERMISSION_ADD))
	    {
	    returnCommand = AUTHORITY_ADD;
	    } 
	    
	    else if (authTokens.equals(PERMISSION_DELETE))
	    {
	    returnCommand = AUTHORITY_DELETE;
	    }
	    
	    else if (authTokens.equals(PERMISSION_EXECUTE))
	    {
	    returnCommand = AUTHORITY_EXECUTE;
	    }
	    
	    else if (authTokens.equals(PERMISSION_READ))
	    {
	    returnCommand = AUTHORITY_READ;
	    }
	    
	    else if (authTokens.equals(PERMISSION_UPDATE))
	    {
	    returnCommand = AUTHORITY_UPDATE;
	    }
	    
	    returnCommand = systemCommand + " OBJ(" +object +")"+ " OBJTYPE("+objectType +")" + " USER("+  nativeIdentifier + ")" +
	    		" AUT(" + returnCommand +")" ;
	    if (log.isDebugEnabled())
	    {
	      log.debug("Revoke command: " +returnCommand );

	    }
	    if(log.isDebugEnabled())
	    {
	       log.debug("Exit: buildRevokeCommand()");
	    }

	    return returnCommand;
	  }
	  
	  /**
	   * An item counts as a permission when its scope is *permissions*, in any case; a null item
	   * or a null scope does not.
	   */
	  private boolean isPermission(Item item) {
	    return item != null && item.getScope() != null &&
	        item.getScope().equalsIgnoreCase("*permissions*");
	  }
	
	/**
	 * Changes a password as the user: it signs on with the current password over a connection of
	 * its own and calls changePassword. Any failure, including a wrong current password, becomes
	 * ConnectorException with the prefix Exception raised:.
	 */
	public void executeSelfChangePasswordCommand(String newUser, String newPassword, String currentPassword)throws ConnectorException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Entering executeSelfChangePasswordCommand()..................");
		}
	   	
	   try
	   {
		   getConnectionWithNormalUser(newUser,currentPassword);
		
		   _system.changePassword(currentPassword, newPassword);
		   
		   if (log.isDebugEnabled())
		   {
		    	log.debug("Password changed successfully for normal user");
		   }
		 
		   closeConnection();
		   if (log.isDebugEnabled())
			{
				log.debug("Exiting executeSelfChangePasswordCommand()...................");
			}
		 }
	     catch(Exception e)
	     {	    
	    	 if (log.isErrorEnabled()) 
	         {
	           log.error("Execute command failed. " + e.getMessage());
	           exceptionDescribe( e);

	         }
	    	throw new ConnectorException("Exception raised:" + e.getMessage());
	      }
	}
	/**
	 * Works like getConnection but signs on with the given user and password instead of the
	 * configured account, and skips the partition checks. It overwrites the user and password
	 * fields, which getConnection reads from the configuration again on its next call.
	 */
	private void getConnectionWithNormalUser(String newUser, String currentPassword) throws ConnectorException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Entering getConnectionWithNormalUser().............");
		}
	    try
	    {

	      host = config.getString(CONFIG_HOST);
	      user =newUser;
	      password = currentPassword;
	      
	      proxyServer = config.getString(CONFIG_PROXY);
	      useSSL = config.getBoolean(CONFIG_USE_SSL);
	 
	      
	      if((host ==null) || (user ==null) || (password == null) )
	      {
	          if (log.isDebugEnabled())
	          {
	            log.debug("Host/User/Password is null");
	          }
	          throw new ConnectorException ("Host/User/Password is null");
	      }
	      if(useSSL)
          {
              if(proxyServer != null)
              {
                _system = new SecureAS400(host,user,password,proxyServer);
              }
              else
              {
                _system = new SecureAS400(host,user,password);
              }
    
            }
            else
              {
                if(proxyServer != null)
                {
                  _system = new AS400(host,user,password,proxyServer);
                }
                else
                {
                  _system = new AS400(host,user,password);
                }
    
              }

            if (_system == null) 
            {
              if (log.isErrorEnabled())
              {
                log.error("Host/User/Password is null");
              }
              
              throw new ConnectorException ("Unable to get system system object.");
            }   

	      if (_system.isGuiAvailable())
			    disableGui();

	      _system.validateSignon();
	    }
	    catch(Exception e)
	    {
	        closeConnection();
	        _system = null;
	        throw new ConnectorException(e);
	    }
		if (log.isDebugEnabled())
		{
			log.debug("Exiting getConnectionWithNormalUser().............");
		}
	}
	
    /**
     * Wraps text in single quotes and doubles any quote inside, so It's becomes 'It''s'; a null
     * value becomes 'null' through String.valueOf.
     */
    private static String quoteString(String value) {
        return SINGLE_QUOTE + String.valueOf(value).replace(SINGLE_QUOTE, "''") + SINGLE_QUOTE;
    }

    // A value with a bracket or quote goes as one quoted string, unless it is one already.
    private static String quoteParameter(String value) {
        // The pattern accepts a value already wrapped in quotes with its inner quotes doubled, so
        // 'It''s' stays as it is, while A(B) becomes 'A(B)', and *NONE or null pass through
        // unchanged.
        if (null != value && (value.contains(OPENING_BRACKET) || value.contains(CLOSING_BRACKET) || value.contains(SINGLE_QUOTE))
            && !value.matches("'([^']|'')*'"))
            return quoteString(value);
        return value;
    }

    // The empty date is Aug 23 1928 12:03:06 in the system's time zone, whichever that is.
    private static boolean isEmptyDate(Object value) {
        // A Date is checked by year and month in UTC, so any moment in the month given below
        // counts as empty whatever the local zone; other values are compared by their text with
        // EMPTY_DATE.
        if (!(value instanceof Date))
            return EMPTY_DATE.equals(value.toString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "1928-08".equals(format.format((Date) value));
    }

    /**
     * True for null, empty or whitespace-only text, such as a string of two spaces.
     */
    public static boolean isNullOrEmpty(String str) {
        if (!(str != null && !str.trim().equals("")))
            return true;
        else
            return false;
    }

}
