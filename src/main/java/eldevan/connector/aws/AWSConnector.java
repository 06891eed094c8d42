/*
 * Lists, reads, creates, updates, deletes, enables and disables IAM users and groups. It sends
 * signed Query API calls over HttpURLConnection and decodes the XML replies with one SAX handler
 * built in parseXML. Almost every call goes through buildAndSendRequest, a signature version 2
 * form POST. Only the attached-group-policy listing goes out as a version 4 signed GET, and test
 * connection also builds an SDK client to read the account id. The action passed to parseXML
 * decides which instance fields the handler fills, so methods reset fields such as m_credList,
 * m_entList, m_permList and m_accountMap before a call and read them straight after. Parsing a
 * user page itself issues nested requests for each user, and because results travel through shared
 * fields, calls on one instance must not interleave.
 */
package eldevan.connector.aws;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;

import connector.services.aws.IAMAuthenticationService;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Permission;
import eldevan.Result;
import eldevan.connector.ConnectorProxy;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import branobex.tools.Untraced;
import branobex.tools.Util;

/**
 * objectType, config, schema and getRequiredString come from AbstractConnector. objectType must be
 * "account" or "group" for iterate, read, create, update and delete; any other value ends those
 * calls in a ConnectorException or a Failed result. ConnectorException is unchecked, since
 * IterateNextPage throws it without declaring it.
 */
@Deprecated
public class AWSConnector extends AbstractConnector
{

	/**
     * Config parameter used to specify the AWS access key id.
     */
    public static final String KID = "kid";

    /**
     * Config parameter used to specify the AWS secret access key.
     */
    public static final String SECRET = "secret";

    /**
     * Query parameter names that buildAndSendRequest adds to every signature version 2 request.
     * Their exact spelling matters: the TreeMap there orders parameters by these strings before
     * signing, and uppercase letters sort before lowercase ones, so AWSAccessKeyId comes ahead of
     * Action.
     */
    public static final String ACTION = "Action";
    public static final String VERS = "Version";
    public static final String ACCESS_KEY = "AWSAccessKeyId";
    public static final String SIGVER = "SignatureVersion";
    public static final String TS = "Timestamp";
    public static final String SIGMETHOD = "SignatureMethod";
    public static final String SIGNATURE = "Signature";

    /**
     * Fixed values for those parameters. SIGNATURE_METHOD is also the JCA algorithm name given to
     * Mac.getInstance in sign. DATE_FORMAT gives getFormattedTimestamp millisecond precision with
     * a literal Z. TIME_ZONE makes both that timestamp and the dates parsed from replies UTC.
     */
    public static final String SIGNATURE_METHOD = "HmacSHA256";
    public static final String SIGNATURE_VERSION = "2";
    public static final String VERSION = "2010-05-08";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String TIME_ZONE = "UTC";
    public static final String ENCODING = "UTF-8";
    /**
     * METHOD_POST is both the HTTP method of version 2 requests and the first line of the string
     * they sign; METHOD_GET is the method given to the version 4 signer.
     */
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    /**
     * ENDPOINT is the default host, also used as the signed host line in version 2 and the signed
     * host header in version 4; URL_FORMAT is only the scheme prefix joined to it.
     */
    public static final String ENDPOINT = "iam.amazonaws.com";
    public static final String URL_FORMAT = "https://";
    public static final String NEWLINE = "\n";
    public static final String FWD_SLASH = "/";
    public static final String QUESTION_MARK = "?";
    public static final String EQUAL = "=";
    public static final String AMPERSAND = "&";
    /**
     * URLEncoder.encode differs from the percent-encoding the signature expects in three places,
     * which urlEncode rewrites: + goes back to %20 for spaces, a literal * becomes %2A, and %7E
     * goes back to ~. FORMAT4 is %2F, turned back into / only when a path is encoded.
     */
    public static final String PLUS = "+";
    public static final String ASTERISK = "*";
    public static final String TILDE = "~";
    public static final String FORMAT1 = "%20";
    public static final String FORMAT2 = "%2A";
    public static final String FORMAT3 = "%7E";
    public static final String FORMAT4 = "%2F";
    /**
     * TRUE is compared case-insensitively with the IsTruncated text. ACTIVE and INACTIVE match the
     * Status text of keys and certificates and, together with DELETE, form the mode argument of
     * manageOneSecurityCredential and manageAllSecurityCredentials.
     */
    public static final String TRUE = "true";
    public static final String ACTIVE = "Active";
    public static final String INACTIVE = "Inactive";
    public static final String DELETE = "Delete";
    
    /**
     * Values sent as the Action parameter, except ACTION_PERMISSIONS_GET,
     * ACTION_MANAGE_PERMISSIONS_GET, ACTION_GROUP_ENTITLEMENTS_GET and ACTION_PARSE_ERROR, which
     * are only handed to parseXML to pick what its handler stores. ACTION_PASSWD_UPD deletes the
     * login profile and ACTION_MFADEVICES_UPD deactivates a device, matching how disable and
     * delete use them.
     */
    public static final String ACTION_TEST_CONN = "ListAccountAliases";
    public static final String ACTION_ACCT_AGG = "ListUsers";
    public static final String ACTION_ACCT_GET = "GetUser";
    public static final String ACTION_ACCT_ADD = "CreateUser";
    public static final String ACTION_ACCT_UPD = "UpdateUser";
    public static final String ACTION_ACCT_DEL = "DeleteUser";
    public static final String ACTION_PASSWD_SET = "CreateLoginProfile";
    public static final String ACTION_PASSWD_RESET = "UpdateLoginProfile";
    public static final String ACTION_KEYS_GET = "ListAccessKeys";
    public static final String ACTION_CERTS_GET = "ListSigningCertificates";
    public static final String ACTION_PASSWD_GET = "GetLoginProfile";
    public static final String ACTION_MFADEVICES_GET = "ListMFADevices";
    public static final String ACTION_KEYS_UPD = "UpdateAccessKey";
    public static final String ACTION_CERTS_UPD = "UpdateSigningCertificate";
    public static final String ACTION_PASSWD_UPD = "DeleteLoginProfile";
    public static final String ACTION_MFADEVICES_UPD = "DeactivateMFADevice";
    public static final String ACTION_KEYS_DEL = "DeleteAccessKey";
    public static final String ACTION_CERTS_DEL = "DeleteSigningCertificate";
    public static final String ACTION_GROUP_AGG = "ListGroups";
    public static final String ACTION_GROUP_GET = "GetGroup";
    public static final String ACTION_GROUP_ADD = "CreateGroup";
    public static final String ACTION_GROUP_UPD = "UpdateGroup";
    public static final String ACTION_GROUP_DEL = "DeleteGroup";
    public static final String ACTION_ACCT_ENTITLEMENTS_GET = "ListGroupsForUser";
    public static final String ACTION_ENTITLEMENTS_ADD = "AddUserToGroup";
    public static final String ACTION_ENTITLEMENTS_DEL = "RemoveUserFromGroup";
    public static final String ACTION_GROUP_ENTITLEMENTS_GET = "ListUsersInGroup";
    public static final String ACTION_PERMISSIONS_GET = "ListPermissions";
    public static final String ACTION_MANAGE_PERMISSIONS_GET = "ListGroupPermissions";
    public static final String ACTION_GROUP_ATTACHED_PERMISSIONS_GET = "ListAttachedGroupPolicies";

    /**
     * Inline policy actions. The two listings feed getPermissions, and the two deletions feed
     * manageOnePermission, which sends the policy name as PolicyName together with UserName or
     * GroupName.
     */
    public static final String ACTION_ACCT_PERMS_GET = "ListUserPolicies";
    public static final String ACTION_ACCT_PERM_DEL = "DeleteUserPolicy";
    public static final String ACTION_GROUP_PERMS_GET = "ListGroupPolicies";
    public static final String ACTION_GROUP_PERM_DEL = "DeleteGroupPolicy";
    /**
     * In ParseError mode the handler matches no record mode, so only the Code and Message text
     * reaches the connector's fields, in m_sErrCode and m_sErrMsg.
     */
    public static final String ACTION_PARSE_ERROR = "ParseError";
    /**
     * Item names under which create accepts the initial password; either spelling is matched
     * ignoring case.
     */
    public static final String PASSWD = "*password*";
    public static final String PASSWORD = "password";
    public static final String PATH = "Path";
    public static final String ARN = "Arn";
    public static final String CDATE = "CreateDate";
    /**
     * Pattern for dates inside replies, which carry whole seconds, unlike the millisecond
     * DATE_FORMAT used for outgoing timestamps.
     */
    public static final String DATE_FMT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * MEMBER is the element wrapping each list entry: its start opens a fresh record and its end
     * stores it. POLICY_ARN names a managed policy's ARN element and PNAME the inline policy name
     * parameter.
     */
    public static final String MEMBER = "member";
    public static final String POLICY_ARN = "PolicyArn";
    public static final String PNAME = "PolicyName";
    public static final String LOGIN_PROFILE = "LoginProfile";
    /**
     * IS_TRUNCATED and MARKER drive paging. A reply whose IsTruncated text is true sets the
     * matching more flag, and its Marker text is sent back on the next request.
     */
    public static final String IS_TRUNCATED = "IsTruncated";
    public static final String MARKER = "Marker";
    public static final String NPATH = "NewPath";
    public static final String CODE = "Code";
    public static final String MSG = "Message";
    /**
     * Element names double as map keys where they match the reply, as with UserId, UserName and
     * Arn. Keys containing spaces or asterisks, such as Access Keys, Has Password, Groups and
     * *permissions*, never appear in replies; they are schema attribute names under which
     * collected lists and derived values are stored.
     */
    public static final String ATTR_ID = "UserId";
    public static final String ATTR_NAME = "UserName";
    public static final String ATTR_KEYS = "Access Keys";
    public static final String ATTR_KEYID = "AccessKeyId";
    public static final String ATTR_STATUS = "Status";
    public static final String ATTR_CERTS = "Signing Certificates";
    public static final String ATTR_CERTID = "CertificateId";
    public static final String ATTR_CERTBODY = "CertificateBody";
    public static final String ATTR_CERTDATE = "UploadDate";
    public static final String ATTR_HASPASS = "Has Password";
    public static final String ATTR_MFADEVICES = "Multi-Factor Authentication Device";
    public static final String ATTR_MFADSNO = "SerialNumber";
    public static final String ATTR_MFADDATE = "EnableDate";
    public static final String ATTR_NUNAME = "NewUserName";
    public static final String ATTR_PASSWD = "Password";
    public static final String ATTR_GROUPS = "Groups";
    public static final String ATTR_PERMS = "*permissions*";
    
    /**
     * Group counterparts. GroupId and GroupName are reply elements, GroupPermissions holds inline
     * policy names and ManagedPolicies holds attached policy ARNs. NewGroupName is both the update
     * item name and the request parameter for a rename.
     */
    public static final String GROUP_ATTR_ID = "GroupId";
    public static final String GROUP_ATTR_NAME = "GroupName";
    public static final String GROUP_ATTR_PERMS = "GroupPermissions";
    public static final String GROUP_ATTR_MANEGE_PERMS = "ManagedPolicies";
    public static final String GROUP_ATTR_NGNAME = "NewGroupName";    
    /**
     * Fixed inputs for version 4 signing, and the two headers copied from the signer's output onto
     * the request.
     */
    public static final String DEFAULT_REGION = "us-east-1";
    public static final String AWS_SERVICE = "iam";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_X_AMZ_DATE = "x-amz-date";
    
   /**
    * Extra DeleteLoginProfile attempts made after the first while replies stay 409; with 7, at
    * most 8 requests are sent before the last code is reported.
    */
   public int MAX_RETRY = 7; 
   
    
    /**
     * One page of aggregation results keyed by user or group name. getObjectsMap clears them
     * before each page, so a name repeated on one page keeps only its last record.
     */
    private Map<String, Map<String, Object>> m_accountsMap;
    private Map<String, Map<String, Object>> m_groupsMap;
    /**
     * The user or group record being filled. In ListUsers and ListGroups modes the handler swaps
     * in a new map at every member. Other methods clear and reuse it as scratch for the *disabled*
     * flag and the Has Password check.
     */
    private Map<String, Object> m_accountMap;
    private Map<String, Object> m_groupMap;
    /**
     * Results of the latest getEntitlements, getPermissions and getOneSecurityCredential calls.
     * Callers read them straight after the call and set them to null once stored, so the next step
     * does not pick up a stale list.
     */
    private List<String> m_entList;
    private List<Permission> m_permList;
    private List<Map<String, Object>> m_credList;
    /**
     * Iterator over the current page, shared with PageIterator, which advances it and swaps in the
     * next page when it runs dry.
     */
    private Iterator<Map<String, Object>> m_pageIter;
    /**
     * Keys are read again from config on each request, so a config change takes effect on the next
     * call; getAWSIAMClient uses whatever was read last.
     */
    private String m_sAWSAccessKeyId;
    private String m_sAWSSecretKey;
    /**
     * m_sMarker resumes user and group pages, and m_sMarker1 resumes the nested entitlement and
     * permission listings. Keeping them apart means the listings started from endElement during a
     * ListUsers parse cannot overwrite the outer page's marker.
     */
    private String m_sMarker;
    private String m_sMarker1;
    /**
     * m_nUserCount and m_nGrpCount total records across pages, and m_nCount counts the entries of
     * one nested listing; these counts and the page numbers feed only log text.
     */
    private int m_nUserCount;
    private int m_nGrpCount;
    private int m_nCount;
    private int m_nUserPage;
    private int m_nGrpPage;
    /**
     * The more flags mirror the last IsTruncated text for each listing kind. m_bDone ends the
     * loops in getEntitlements and getPermissions; it is set at the end of IsTruncated or after an
     * error reply.
     */
    private boolean m_bMoreUsers;
    private boolean m_bMoreGroups;
    private boolean m_bMoreEntitlements;
    private boolean m_bMorePermissions;
    private boolean m_bDone;
    /**
     * Filled by parseXML: the HTTP status of the parsed reply, and the Code and Message text of an
     * error reply. Callers quote all three in the error messages they build.
     */
    private int m_nResponseCode;
    private String m_sErrCode;
    private String m_sErrMsg;
    
    /**
     * Set once in a constructor. Most methods check it instead of the log level, so later level
     * changes don't switch the entry and exit tracing on or off.
     */
    public boolean m_bDebugLogEnabled;
    /**
     * Attribute names of the current schema, set by getObjectsMap and read.
     * getAllSecurityCredentials needs it set, and skips any credential listing whose attribute is
     * absent.
     */
    public List<String> _schemaAttributeNames;
    
    // AWS signing version, defaults to v2
    public boolean _isSign4 = false;
    
    /**
     * @ignore
     */
    private class PageIterator
    implements Iterator<Map<String,Object>>
    {              
        private Iterator<Map<String, Object>> itc;
        
        Map<String, Object> m_objMap;
        
        public PageIterator(Iterator<Map<String, Object>> it) {
            this.itc = m_pageIter;
        }
              
        /**
         * When the current page runs dry, this pulls the next one through IterateNextPage and
         * answers from it. After the last page, IterateNextPage returns the same exhausted
         * iterator, so the answer is false.
         */
        public boolean hasNext() {
            
            if (m_pageIter.hasNext() == false)
            {
                m_pageIter = IterateNextPage(null);
        		boolean m_bHasNext = m_pageIter.hasNext();
        		
        		return m_bHasNext;
        	} else
        	{
        		return m_pageIter.hasNext();
        	}        
        }     
       
        /**
         * Each returned entry is removed from the page collection. For later pages that collection
         * is the values view of m_accountsMap or m_groupsMap, so consumed records leave that map.
         */
        public Map<String, Object> next() {
            m_objMap = m_pageIter.next();
            if (m_objMap != null)
            	remove();
            return m_objMap;
        }
       
        public void remove() {
            m_pageIter.remove();
        }
    } 
    
    /**
     * Static commons-logging log; it receives all debug output, including the tracing written by
     * enterMethod and exitMethod.
     */
    private static Log log = LogFactory.getLog(AWSConnector.class);

    // Default constructor
    public AWSConnector() throws Exception
    {
    	// Debug tracing is fixed here from the static log's level at construction time.
    	if ( log.isDebugEnabled() ) {
    		log.debug("Inside non-parameterized constructor of AWSConnector");
    		m_bDebugLogEnabled = true;
    	} 
    	initMemberVars();
    }
    
    // Constructor with config and log
    public AWSConnector(ConnectorConfig config, eldevan.Log log)
    {
    	super(config, log);
    	// Here log is the eldevan.Log passed in, which hides the class's commons-logging
    	// log. Debug output elsewhere still goes to the static log.
    	if ( log.isDebugEnabled() ) {
    		log.debug("Inside parameterized constructor of AWSConnector");
    		m_bDebugLogEnabled = true;
    	}
    	initMemberVars();
    }
    
    // Constructor with config, log and object type
    public AWSConnector(ConnectorConfig config, eldevan.Log log, String objectType)
    {
    	super(config, log);
    	if ( log.isDebugEnabled() ) {
    		log.debug("Inside parameterized constructor of AWSConnector");
    		m_bDebugLogEnabled = true;
    	}
    	// objectType picks the account or group branch in every CRUD method; other values make
    	// those methods fail.
    	this.objectType = objectType;
    	initMemberVars();
    }
    
    /**
     * This method initializes all member variables
     * 
     */
    public void initMemberVars() {
    	String mName = "initMemberVars()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	
    	// Fresh maps and first-page state: page numbers start at 1, there is no marker and no more
    	// pages, so the next listing starts from the beginning. The list fields are left as they
    	// are.
    	m_accountsMap =  new HashMap<String, Map<String, Object>>();
        m_groupsMap =  new HashMap<String, Map<String, Object>>();
        m_accountMap =  new HashMap<String, Object>();
        m_groupMap =  new HashMap<String, Object>();
        m_pageIter = null;
        m_nUserCount = 0;
        m_nGrpCount = 0;
        m_nCount = 0;
        m_nUserPage = 1;
        m_nGrpPage = 1;
        m_bMoreUsers = false;
    	m_bMoreGroups = false;
    	m_bMoreEntitlements = false;
    	m_bMorePermissions = false;
        m_sMarker = null;
        m_sMarker1 = null;
        m_bDone = false;
        m_sErrCode = null;
        m_sErrMsg = null;
        
    	if ( m_bDebugLogEnabled )
    		exitMethod(mName);
    }
    
    /**
     * Clears and releases the cached maps and lists.
     */
    public void close()
    {
    	// Each collection is cleared and set to null only if it holds entries, so after close some
    	// fields may be null and others empty. initMemberVars must run before this instance is
    	// used again, since read and getObjectsMap call clear on the maps.
    	if ( null != m_accountsMap && !m_accountsMap.isEmpty() ) {
    		m_accountsMap.clear();
    		m_accountsMap = null;
    	}
    	if ( null != m_groupsMap && !m_groupsMap.isEmpty() ) {
    		m_groupsMap.clear();
    		m_groupsMap = null;
    	}
    	if ( null != m_accountMap && !m_accountMap.isEmpty() ) {
    		m_accountMap.clear();
    		m_accountMap = null;
    	}
    	if ( null != m_groupMap && !m_groupMap.isEmpty() ) {
    		m_groupMap.clear();
    		m_groupMap = null;
    	}
    	if ( null != m_entList && !m_entList.isEmpty() ) {
    		m_entList.clear();
    		m_entList = null;
    	}
    	if ( null != m_permList && !m_permList.isEmpty() ) {
    		m_permList.clear();
    		m_permList = null;
    	}
    	if ( null != m_credList && !m_credList.isEmpty() ) {
    		m_credList.clear();
    		m_credList = null;
    	}    	
    }
    
    /**
     * This method logs the entry to method
     * 
     * @param	String mName method name
     * @return	void
     */
    public void enterMethod(String mName) {
    	// Calls in this file run only when m_bDebugLogEnabled was set at construction.
    	log.debug("Entering " + mName + " ...............");
    }
    
    /**
     * This method logs the exit of method
     * 
     * @param	String mName method name
     * @return	void
     */
    public void exitMethod(String mName) {
    	log.debug("Exiting " + mName + " ...............");
    }
    
    /**
     * This method gets one of the security credentials of user
     * 
     * @param	String userName
     * @param   String action
     * @throws  ConnectorException
     * @return	void
     */
    public void getOneSecurityCredential(String userName, String action) 
    		throws ConnectorException {
    	String mName = "getOneSecurityCredential()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);    	
    	
        HttpURLConnection urlConn = null;
        try {
            // Only Action and UserName are sent, with no Marker, so only the first page of a
            // listing is read.
            Map<String, String> authParams = new HashMap<String, String>();
            authParams.put(ACTION, action);
            authParams.put(ATTR_NAME, userName);
            if (m_bDebugLogEnabled)
            	log.debug("Before  " + action + " for " + userName);
            urlConn = buildAndSendRequest(authParams);
            // m_credList is replaced only on a 200 reply, and the handler fills it for key,
            // certificate and MFA listings. For GetLoginProfile the handler writes to m_accountMap
            // instead. A non-200 reply parses nothing, which leaves ATTR_HASPASS absent, and
            // setPassword and manageAllSecurityCredentials take that absence to mean no password.
            if (urlConn.getResponseCode() == 200)
            {
            	m_credList = new ArrayList<Map<String, Object>>();
            	parseXML(urlConn, action);
            	if (m_bDebugLogEnabled)
            		log.debug("After " + action + " for " + userName);
            	urlConn.disconnect();
            }
        } catch (IOException e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        } catch (Exception e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
    	
    	if ( m_bDebugLogEnabled )
    		exitMethod(mName);		
    }
    
    /**
     * This method gets all of the security credentials of user
     * 
     * @param	String uName
     * @throws  ConnectorException
     * @return	void
     */
    public void getAllSecurityCredentials(String uName) 
    		throws ConnectorException {
    	String mName = "getAllSecurityCredentials()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	
        try {
        	// The record starts disabled. The handler flips *disabled* to false on an Active key
        	// or certificate, a login profile CreateDate or an MFA EnableDate, so a user with none
        	// of these reads as disabled. The handler also needs this key present before it
        	// compares it.
        	m_accountMap.put("*disabled*", new Boolean(true));	
        	
        	// _schemaAttributeNames must be set first. Each listing is requested only when its
        	// attribute is in the schema and stored only when non-empty, so a user with no keys
        	// has no Access Keys entry rather than an empty list.
        	if (_schemaAttributeNames.contains(ATTR_KEYS))
        	{
        		getOneSecurityCredential(uName, ACTION_KEYS_GET);
	            if (m_credList != null && !m_credList.isEmpty())
	            {
	            	m_accountMap.put(ATTR_KEYS, m_credList);
	            	m_credList = null;
	            }
        	}            
            
            if (_schemaAttributeNames.contains(ATTR_CERTS))
            {
            	getOneSecurityCredential(uName, ACTION_CERTS_GET);            
            	if (m_credList != null && !m_credList.isEmpty())
	            {
	            	m_accountMap.put(ATTR_CERTS, m_credList);
	            	m_credList = null;
	            } 
            }
            
            // The login profile is fetched whatever the schema holds, since its CreateDate sets
            // Has Password and can clear *disabled*.
            getOneSecurityCredential(uName, ACTION_PASSWD_GET);
            
            if (_schemaAttributeNames.contains(ATTR_MFADEVICES))
            {
            	getOneSecurityCredential(uName, ACTION_MFADEVICES_GET);
	            if (m_credList != null && !m_credList.isEmpty())
	            {
	            	m_accountMap.put(ATTR_MFADEVICES, m_credList);
	            	m_credList = null;
	            } 
            }
        } catch (ObjectNotFoundException obj) {
        	// ObjectNotFoundException passes through unchanged; any other failure is wrapped in a
        	// ConnectorException.
        	throw obj;
        } catch (Exception e) {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
    	
    	if ( m_bDebugLogEnabled )
    		exitMethod(mName);  	
    }
    
    /**
     * This method gets the permissions of user or group
     * @param	String name
     * @param	String action
     * @throws  ConnectorException
     * @return	void
     */
    public void getPermissions(String name, String action) 
    		throws ConnectorException {
    	String mName = "getPermissions()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);    	 
    	
    	try {
    		Map<String, String> authParams = null;
    		HttpURLConnection urlConn = null;
    		
    		// Fresh paging state for this listing: m_bDone ends the loop, m_bMorePermissions and
    		// m_sMarker1 carry the marker between pages, and m_nCount counts entries for the logs.
    		m_permList = new ArrayList<Permission>();
    		int page = 1;
    		m_bMorePermissions = false;
    		m_nCount = 0;
            m_sMarker1 = null;
            m_bDone = false;
            
    		while (!m_bDone)
            {   	            		
    			authParams = new HashMap<String, String>();
    			// Aggregate and single-read callers share the request. Users map to
    			// ListUserPolicies by UserName, and groups map to ListGroupPolicies or
    			// ListAttachedGroupPolicies by GroupName.
    			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET)) {
        			authParams.put(ACTION, ACTION_ACCT_PERMS_GET);
        			authParams.put(ATTR_NAME, name);
        		} else if (action.equalsIgnoreCase(ACTION_GROUP_AGG) || action.equalsIgnoreCase(ACTION_GROUP_GET)) {
        			authParams.put(ACTION, ACTION_GROUP_PERMS_GET);
        			authParams.put(GROUP_ATTR_NAME, name);
        		} else if (action.equalsIgnoreCase(ACTION_GROUP_ATTACHED_PERMISSIONS_GET)) {
        			authParams.put(ACTION, ACTION_GROUP_ATTACHED_PERMISSIONS_GET);
        			authParams.put(GROUP_ATTR_NAME, name);
        			// The attached-policy listing is sent signed with version 4. The flag is
        			// cleared once the request has been sent.
        			_isSign4 = true;
        		}
    			    			
    			// The marker is sent only on pages after the first. For example, a first reply
    			// with IsTruncated true and Marker m1 makes the second request carry Marker=m1,
    			// and a second reply with IsTruncated false ends the loop.
    			if (m_bMorePermissions)
                	authParams.put(MARKER, m_sMarker1);
    			
    			if (m_bDebugLogEnabled)
                	log.debug("Before retrieving page " + page + " of Direct Permissions for " + name);
                
                // The finally clears the flag even if decideBuildAndRequestVersion throws, so a
                // failure cannot leave later requests signed with version 4.
                try {
                	urlConn = decideBuildAndRequestVersion(authParams);
                } finally {
                	_isSign4 = false;
                }
                if (urlConn.getResponseCode() == 200)
                { 
                	// Attached policies are read from PolicyArn elements and inline ones from
                	// member text, so each needs its own parse mode. Both append an Allow
                	// Permission whose target is that text, and both set m_bDone at the end of
                	// IsTruncated when no more pages remain.
                	if(action.equalsIgnoreCase(ACTION_GROUP_ATTACHED_PERMISSIONS_GET)) {
                		parseXML(urlConn, ACTION_MANAGE_PERMISSIONS_GET);
                		_isSign4 = false;
                	} else {
                		parseXML(urlConn, ACTION_PERMISSIONS_GET);
                	}
                	
                	if (m_bDebugLogEnabled)
                    	log.debug("After retrieving page " + page + " of Direct Permissions for " + name);
                	
                    if(m_bMorePermissions)
                    {
                    	page++;
                    	if (m_bDebugLogEnabled)
                    		log.debug("Retrieved " + m_nCount + " Direct Permissions for " + name + " till now");
                    } else if (m_bDone && m_bDebugLogEnabled )
                    	log.debug("Finished retrieving all " + m_nCount + " Direct Permissions for " + name);
                    
                    	urlConn.disconnect();                    
                }
                else {  
                    // Any non-200 reply ends the loop. Single reads and attached-policy listings
                    // then fail with the parsed code and message, while aggregation modes only
                    // record them and keep whatever m_permList already holds.
                    parseXML(urlConn, ACTION_PARSE_ERROR);                    
                    m_bDone = true;
                    
            		if (action.equalsIgnoreCase(ACTION_ACCT_GET) || (action.equalsIgnoreCase(ACTION_GROUP_GET)) || (action.equalsIgnoreCase(ACTION_GROUP_ATTACHED_PERMISSIONS_GET))) {
            			throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
            		}
                }
            }
    	} catch (ObjectNotFoundException obj) {
        	throw obj;
        } catch (IOException e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        } catch (Exception e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
    	
    	if ( m_bDebugLogEnabled )
    		exitMethod(mName);    	
    }
    
    /**
     * This method gets the entitlements of user or group
     * @param	String name
     * @param	String action
     * @throws  ConnectorException
     * @return	void
     */
    public void getEntitlements(String name, String action) 
    		throws ConnectorException {
    	String mName = "getEntitlements()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);    	
    	
    	try {
    		Map<String, String> authParams = null;
    		HttpURLConnection urlConn = null;
    		
    		// Same paging scheme as getPermissions, with m_bMoreEntitlements as the more flag and
    		// m_entList collecting plain names.
    		m_entList = new ArrayList<String>();
    		int page = 1;
    		m_bMoreEntitlements = false;
    		m_nCount = 0;
            m_sMarker1 = null;
            m_bDone = false;
            
    		while (!m_bDone)
            {   	            		
    			authParams = new HashMap<String, String>();
    			// A user's groups come from ListGroupsForUser by UserName. A group's members come
    			// from GetGroup itself, whose reply is parsed in ListUsersInGroup mode so that
    			// each UserName becomes an entry.
    			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET)) {
        			authParams.put(ACTION, ACTION_ACCT_ENTITLEMENTS_GET);
        			authParams.put(ATTR_NAME, name);
        		} else if (action.equalsIgnoreCase(ACTION_GROUP_GET)) {
        			authParams.put(ACTION, action);
        			authParams.put(GROUP_ATTR_NAME, name);
        		}
    			    			
    			if (m_bMoreEntitlements)
                	authParams.put(MARKER, m_sMarker1);
    			
    			if (m_bDebugLogEnabled)
                	log.debug("Before retrieving page " + page + " of Entitlements for " + name);
                
                urlConn = buildAndSendRequest(authParams);
                if (urlConn.getResponseCode() == 200)
                { 
                	// The parse mode decides what goes into m_entList: GroupName text for a user,
                	// UserName text for a group.
                	if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET)) { 
                    	parseXML(urlConn, ACTION_ACCT_ENTITLEMENTS_GET);
                	} else if (action.equalsIgnoreCase(ACTION_GROUP_GET)) {
                		parseXML(urlConn, ACTION_GROUP_ENTITLEMENTS_GET);
                	}
                	
                	if (m_bDebugLogEnabled)
                    	log.debug("After retrieving page " + page + " of Entitlements for " + name);
	                
                    if(m_bMoreEntitlements)
                    {
                    	page++;
                    	if (m_bDebugLogEnabled)
                    		log.debug("Retrieved " + m_nCount + " Entitlements for " + name + " till now");
                    } else if (m_bDone && m_bDebugLogEnabled)
                    	log.debug("Finished retrieving all " + m_nCount + " Entitlements for " + name);
                    
                    	urlConn.disconnect();                    
                }
                else {  
                    // Errors end the loop. Only the single-read modes throw, so aggregation keeps
                    // a partial list and carries on with the next step.
                    parseXML(urlConn, ACTION_PARSE_ERROR); 
                    m_bDone = true;
            		if (action.equalsIgnoreCase(ACTION_ACCT_GET) || (action.equalsIgnoreCase(ACTION_GROUP_GET))) {
            			throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
            		}
                }
            }
    	} catch (ObjectNotFoundException obj) {
        	throw obj;
        } catch (IOException e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        } catch (Exception e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
    	
    	if ( m_bDebugLogEnabled )
    		exitMethod(mName);    	
    }
    
    /**
     * This method sets up a new instance of DefaultHandler and contains
     * methods that respond to SAX events triggered when parsing XML.
     * The methods startElement, endElement, and characters are overridden.
     * 
     * @param	HttpURLConnection urlConn
     *          String action
     * @return	void
     * @throws ConnectorException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public void parseXML(final HttpURLConnection urlConn, final String action) throws ConnectorException,
    ParserConfigurationException, SAXException, IOException
    {
    	String mName = "parseXML()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	
        try{ 
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Refuse DOCTYPE declarations so no external entities are resolved
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	SAXParser sp = spf.newSAXParser();
            // Flag-per-element handler: startElement raises a flag, the next characters call
            // stores the text according to action, and endElement closes records at member and
            // paging at IsTruncated. Results go into the connector's fields, and action decides
            // which ones.
            DefaultHandler handler = new DefaultHandler(){
            	
            	// credentials, perm, uName and gName hold the record or names in progress. uName
            	// and gName stay set after characters, so endElement can key the finished record
            	// and look up its details.
            	Map<String, Object> credentials = null;
            	Permission perm = null;
            	String uName = null;
            	String  gName = null;
            	
            	// Flags marking which element's text comes next
            	boolean userId = false;
            	boolean grpId = false;
            	boolean path = false;
            	boolean userName = false;
            	boolean grpName = false;
            	boolean arn = false;
            	boolean createDate = false;
            	boolean member = false;
            	boolean policyArnName = false;
            	boolean credId = false;
            	boolean credStat = false;
            	boolean credDate = false;
            	boolean credBody = false;
            	boolean isTruncated = false;
            	boolean marker = false;
            	boolean code = false;
            	boolean msg = false;
            	// True between the start and end of Users, so the user entries in a GetGroup reply
            	// don't overwrite the group's Path, Arn and CreateDate.
            	boolean inUsers = false;

            	Date date = null;            	
            	// Each parse gets its own formatter, set to UTC before every use.
            	SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT);

            	/*
            	 * Called at the beginning of an element. 
            	 * 
            	 * @param	String uri
            	 * 			String localName
            	 * 			String qName
            	 * 			Attributes attributes
            	 * @return	void
            	 */          	
            	public void startElement(String uri, String localName,
            			String qName, Attributes attributes)
            	throws SAXException
            	{ 		
            		// A member start begins one record. In ListUsers and ListGroups modes the
            		// previous map is already stored in m_accountsMap or m_groupsMap, so a new map
            		// is made rather than clearing that one.
            		if (qName.equalsIgnoreCase(MEMBER))
            		{            			
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG))
            			{
            				m_accountMap = new HashMap<String, Object>();
            			}
            			if (action.equalsIgnoreCase(ACTION_GROUP_AGG))
            			{
            				m_groupMap = new HashMap<String, Object>();
            			}
            			if (action.equalsIgnoreCase(ACTION_KEYS_GET) || (action.equalsIgnoreCase(ACTION_CERTS_GET) || (action.equalsIgnoreCase(ACTION_MFADEVICES_GET))))
            			{
            				credentials =  new HashMap<String, Object>(); 
            			}           			
            			// Inline policy listings give the policy name as the member text itself,
            			// so the member flag also serves as the text flag here.
            			if (action.equalsIgnoreCase(ACTION_PERMISSIONS_GET))
            			{
            				perm = new Permission();
            				member = true;
            			}            				
            		}
            		if (qName.equalsIgnoreCase(POLICY_ARN))
            		{
            			if (action.equalsIgnoreCase(ACTION_MANAGE_PERMISSIONS_GET))
            			{
            				perm = new Permission();
            				policyArnName = true;
            			}            				
            		}
            		// The checks from here raise their flag in every mode and match names ignoring
            		// case. characters then keeps or drops the text by action, so a UserName
            		// inside a ListGroupsForUser reply is read but not stored.
            		if (qName.equalsIgnoreCase(ATTR_ID))
            		{
            			userId = true;            			
            		}
            		if (qName.equalsIgnoreCase(GROUP_ATTR_ID))
            		{
            			grpId = true;            			
            		}
            		if (qName.equalsIgnoreCase("Users"))
            		{
            			inUsers = true;
            		}
            		if (qName.equalsIgnoreCase(PATH))
            		{
            			path = true;            			
            		}
            		if (qName.equalsIgnoreCase(ATTR_NAME))
            		{
            			userName = true;
            		}
            		if (qName.equalsIgnoreCase(GROUP_ATTR_NAME))
            		{
            			grpName = true;
            		}
            		if (qName.equalsIgnoreCase(ARN))
            		{
            			arn = true;            			
            		}
            		if (qName.equalsIgnoreCase(CDATE))
            		{
            			createDate = true;            			
            		}
            		// Key ids, certificate ids and MFA serial numbers share one flag; characters
            		// picks the map key from the action.
            		if (qName.equalsIgnoreCase(ATTR_KEYID) || (qName.equalsIgnoreCase(ATTR_CERTID) || (qName.equalsIgnoreCase(ATTR_MFADSNO))))
            		{
            			credId = true;            			
            		}
            		if (qName.equalsIgnoreCase(ATTR_STATUS))
            		{
            			credStat = true;            			
            		}            		
            		if (qName.equalsIgnoreCase(ATTR_CERTDATE) || (qName.equalsIgnoreCase(ATTR_MFADDATE)))
            		{
            			credDate = true;            			
            		}
            		if (qName.equalsIgnoreCase(ATTR_CERTBODY))
            		{
            			credBody = true;            			
            		}
            		if (qName.equalsIgnoreCase(IS_TRUNCATED))
            		{
            			isTruncated = true;            			
            		}
            		if (qName.equalsIgnoreCase(MARKER))
            		{
            			marker = true;            			
            		}
            		if (qName.equalsIgnoreCase(CODE))
            		{
            			code = true;            			
            		}
            		if (qName.equalsIgnoreCase(MSG))
            		{
            			msg = true;            			
            		}
            	}

            	/*
            	 * Called at the text of an element. 
            	 * 
            	 * @param	char[] ch
            	 * 			int start
            	 * 			int length
            	 * @return	void
            	 */
            	public void characters(char ch[], int start, int length)
            	throws SAXException {
            		// Each flag except the certificate body's is cleared after the first
            		// characters() call for its element. A SAX parser may split one text node
            		// across several calls, so only the first piece is stored, except for the
            		// certificate body, whose pieces are joined.
            		if (member)
            		{
            			// Each policy becomes a Permission with rights Allow and the policy name
            			// or ARN as target.
            			if (action.equalsIgnoreCase(ACTION_PERMISSIONS_GET))
            			{
            				perm.setTarget(new String(ch, start, length));
            				perm.setRights("Allow");
            				m_permList.add(perm);
            			}
            			member = false;
            		}
            		if (policyArnName)
            		{
            			if (action.equalsIgnoreCase(ACTION_MANAGE_PERMISSIONS_GET))
            			{
            				perm.setTarget(new String(ch, start, length));
            				perm.setRights("Allow");
            				m_permList.add(perm);
            			}
            			policyArnName = false;
            		}
            		if (userId)
            		{
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET))
            			{
            				m_accountMap.put(ATTR_ID, new String(ch, start, length));
            			}
            			userId = false;
            		}
            		if (grpId)
            		{
            			if (action.equalsIgnoreCase(ACTION_GROUP_AGG) || action.equalsIgnoreCase(ACTION_GROUP_GET))
            			{
            				m_groupMap.put(GROUP_ATTR_ID, new String(ch, start, length));
            			}
            			grpId = false;
            		}
            		if (path)
            		{
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET))
            			{
            				m_accountMap.put(PATH, new String(ch, start, length));
            			} else if (action.equalsIgnoreCase(ACTION_GROUP_AGG) || (action.equalsIgnoreCase(ACTION_GROUP_GET) && !inUsers))
            			{
            				m_groupMap.put(PATH, new String(ch, start, length));
            			}
            			path = false;
            		}
            		if (userName)
            		{
            			// uName is recorded in every mode, because endElement of a ListUsers
            			// member uses it as the map key and for the nested lookups.
            			uName = new String(ch, start, length);
            			if (action.equalsIgnoreCase(ACTION_GROUP_ENTITLEMENTS_GET))            			
                        	m_entList.add(uName);
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET))
            			{
            				m_accountMap.put(ATTR_NAME, uName);            				
            			}
            			userName = false;
            		}
            		if (grpName)
            		{
            			// In ListGroupsForUser mode each GroupName is one membership; in group
            			// modes it is the group's own name.
            			gName = new String(ch, start, length);            			
            			if (action.equalsIgnoreCase(ACTION_ACCT_ENTITLEMENTS_GET))
                        	m_entList.add(gName);
            			else if (action.equalsIgnoreCase(ACTION_GROUP_AGG) || action.equalsIgnoreCase(ACTION_GROUP_GET))
                    	{
            				m_groupMap.put(GROUP_ATTR_NAME, gName);
                    	}
            			grpName = false;
            		}
            		if (arn)
            		{
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET))
            			{
            				m_accountMap.put(ARN, new String(ch, start, length));
            			} else if (action.equalsIgnoreCase(ACTION_GROUP_AGG) || (action.equalsIgnoreCase(ACTION_GROUP_GET) && !inUsers))
            			{
            				m_groupMap.put(ARN, new String(ch, start, length));
            			}
            			arn = false;
            		}
            		if (createDate)
            		{
            			// The same CreateDate element means user or group creation time, key
            			// creation time or, for GetLoginProfile, that a password exists, which is
            			// stored as Has Password.
            			sdf.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
            			try
                    	{
                    		date = sdf.parse(new String(ch, start, length));
                    	} catch (Exception e) {
                    		if ( m_bDebugLogEnabled )
                    			log.debug("Exception occured ", e);
                    	} 
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_ACCT_GET))
            			{
            				// Parsed UTC dates are reformatted with the JVM's default locale and
            				// time zone, so the stored value is a local display string, not the
            				// reply's text.
            				m_accountMap.put(CDATE, SimpleDateFormat.getDateTimeInstance().format(date));
            			}
            			else if (action.equalsIgnoreCase(ACTION_GROUP_AGG) || (action.equalsIgnoreCase(ACTION_GROUP_GET) && !inUsers))
                    	{
                    		m_groupMap.put(CDATE, SimpleDateFormat.getDateTimeInstance().format(date));
                    	}
            			else if (action.equalsIgnoreCase(ACTION_KEYS_GET))
                    	{
                    		credentials.put(CDATE, SimpleDateFormat.getDateTimeInstance().format(date));
                    	}
            			else if (action.equalsIgnoreCase(ACTION_PASSWD_GET))
                    	{                    		
                    		m_accountMap.put(ATTR_HASPASS, SimpleDateFormat.getDateTimeInstance().format(date));
                    		// A login profile alone is enough to count the account as enabled.
                    		if (m_accountMap.get("*disabled*") != null && m_accountMap.get("*disabled*").equals(true))
                    			m_accountMap.put("*disabled*", new Boolean(false));
                    	}
            			createDate = false;
            		}
            		if (credId)
            		{
            			if (action.equalsIgnoreCase(ACTION_KEYS_GET))
            			{            				
            				credentials.put(ATTR_KEYID, new String(ch, start, length));
            			}
            			if (action.equalsIgnoreCase(ACTION_CERTS_GET))
            			{            				
            				credentials.put(ATTR_CERTID, new String(ch, start, length));
            			}
            			if (action.equalsIgnoreCase(ACTION_MFADEVICES_GET))
            			{            				
            				credentials.put(ATTR_MFADSNO, new String(ch, start, length));
            			}
            			credId = false;
            		}
            		// The certificate body flag stays up until endElement, so split text is
            		// joined: pieces ABC then DEF are stored as ABCDEF.
            		if (credBody)
                	{
            			Object body = credentials.get(ATTR_CERTBODY);
            			credentials.put(ATTR_CERTBODY, (body == null ? "" : body.toString()) + new String(ch, start, length));
                	}
            		if (credStat)
                	{            			
            			// An Active key or certificate clears *disabled*. This needs the key
            			// already in m_accountMap, which getAllSecurityCredentials and
            			// manageAllSecurityCredentials put there before listing.
            			credentials.put(ATTR_STATUS, new String(ch, start, length));
            			if (credentials.get(ATTR_STATUS).equals(ACTIVE))
                		{
            				if (m_accountMap.get("*disabled*").equals(true))                				
            					m_accountMap.put("*disabled*", new Boolean(false));
                		}
            			credStat = false;
                	}
            		if (credDate)
                	{
            			// UploadDate belongs to certificates and EnableDate to MFA devices; an MFA
            			// device alone is enough to clear *disabled*.
            			sdf.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
            			try
                    	{
                    		date = sdf.parse(new String(ch, start, length));
                    	} catch (Exception e) {
                    		if ( m_bDebugLogEnabled )
                    			log.debug("Exception occured ", e);
                    	} 
                		if (action.equalsIgnoreCase(ACTION_CERTS_GET))
                    	{
                    		credentials.put(ATTR_CERTDATE, SimpleDateFormat.getDateTimeInstance().format(date));
                    	}
                		if (action.equalsIgnoreCase(ACTION_MFADEVICES_GET))
                    	{
                    		credentials.put(ATTR_MFADDATE, SimpleDateFormat.getDateTimeInstance().format(date));
                    		if (m_accountMap.get("*disabled*").equals(true))                				
                				m_accountMap.put("*disabled*", new Boolean(false));
                    	}                		
                		credDate = false;
                	}
            		if (isTruncated)
            		{
            			// Only text equal to true, ignoring case, sets the more flag for the
            			// current listing kind; any other text clears it.
            			if ((new String(ch, start, length)).equalsIgnoreCase(TRUE))
                		{
            				if (action.equalsIgnoreCase(ACTION_ACCT_AGG))
            				{
            					m_bMoreUsers = true;
            				}
            				if (action.equalsIgnoreCase(ACTION_GROUP_AGG))
            				{
            					m_bMoreGroups = true;
            				}
            				if ((action.equalsIgnoreCase(ACTION_ACCT_ENTITLEMENTS_GET) || (action.equalsIgnoreCase(ACTION_GROUP_ENTITLEMENTS_GET))))
            				{
            					m_bMoreEntitlements = true;
            				}
            				if ((action.equalsIgnoreCase(ACTION_PERMISSIONS_GET) || (action.equalsIgnoreCase(ACTION_MANAGE_PERMISSIONS_GET))))
            				{
            					m_bMorePermissions = true;
            				}
                		}
            			else
            			{
            				if (action.equalsIgnoreCase(ACTION_ACCT_AGG))
            				{
            					m_bMoreUsers = false;
            				}
            				if (action.equalsIgnoreCase(ACTION_GROUP_AGG))
            				{
            					m_bMoreGroups = false;
            				}
            				if ((action.equalsIgnoreCase(ACTION_ACCT_ENTITLEMENTS_GET) || (action.equalsIgnoreCase(ACTION_GROUP_ENTITLEMENTS_GET))))
            				{
            					m_bMoreEntitlements = false;
            				}
            				if ((action.equalsIgnoreCase(ACTION_PERMISSIONS_GET) || (action.equalsIgnoreCase(ACTION_MANAGE_PERMISSIONS_GET))))
            				{
            					m_bMorePermissions = false;
            				}
            			}
            			isTruncated = false;
            		}
            		if (marker)
            		{
            			// Top-level pages keep their marker in m_sMarker, nested listings in
            			// m_sMarker1.
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG) || action.equalsIgnoreCase(ACTION_GROUP_AGG))
            			{
            				m_sMarker = new String(ch, start, length);
            			}
            			else if (action.equalsIgnoreCase(ACTION_ACCT_ENTITLEMENTS_GET) || (action.equalsIgnoreCase(ACTION_GROUP_ENTITLEMENTS_GET)) || (action.equalsIgnoreCase(ACTION_PERMISSIONS_GET)) || action.equalsIgnoreCase(ACTION_MANAGE_PERMISSIONS_GET))
            			{
            				m_sMarker1 = new String(ch, start, length);
            			}
            			marker = false;
            		}
            		if (code)
                	{
            			// Code and Message are captured in any mode; callers read them after
            			// parsing an error reply in ParseError mode.
            			m_sErrCode = new String(ch, start, length);
            			code = false;
                	}
            		if (msg)
                	{
            			m_sErrMsg = new String(ch, start, length);
            			msg = false;
                	}
            	}

            	/*
            	 * Called at the end of an element. 
            	 * 
            	 * @param	String uri
            	 * 			String localName
            	 * 			String qName
            	 * @return	void
            	 */
            	public void endElement(String uri, String localName, String qName)
            	throws SAXException
            	{
            		if (qName.equalsIgnoreCase(MEMBER))
            		{
            			if (action.equalsIgnoreCase(ACTION_ACCT_AGG))
            			{            				
            				// While this page is still being parsed, each user triggers nested
            				// requests: its groups, then, if the schema includes permissions, its
            				// inline policies plus each group's inline and attached policies, then
            				// its credentials. Nested parses use their own handlers but write into
            				// this same m_accountMap, so the record is complete when stored below.
            				// For example, with 2 groups and all schema attributes, one user costs
            				// at least 1 + 1 + 2×2 + 4 = 10 requests, and more when listings span
            				// pages.
            				try {
            					getEntitlements(uName, ACTION_ACCT_AGG);
            					if (m_entList != null && !m_entList.isEmpty())
            					{
            						m_accountMap.put(ATTR_GROUPS, m_entList);
            					}            						  					
            					// Permissions are collected only when the schema asks for them;
            					// group memberships are always fetched.
            					if (schema.getIncludePermissions()) 
                                {
                                    getPermissions(uName, ACTION_ACCT_AGG);
                                    // permList gathers the user's inline policies, then each
                                    // group's inline and attached policies, in that order;
                                    // duplicates are kept.
                                    List<Permission> permList = new ArrayList<Permission>();
                                    if (m_permList != null && !m_permList.isEmpty())
                	                {
                                        permList = m_permList;
                                        m_permList = null;
                	                }
                                    if (m_entList != null && !m_entList.isEmpty())
                                    {
                                        for (String ent : m_entList) 
                                        {
                                            getPermissions(ent, ACTION_GROUP_AGG);
                                            if (m_permList != null && !m_permList.isEmpty())
                            	            {
                                            	for ( Permission perm : m_permList){
                                            		permList.add(perm);
                                                }
                                            	m_permList = null;
                            	            }
                                            getPermissions(ent, ACTION_GROUP_ATTACHED_PERMISSIONS_GET);
                                            if (m_permList != null && !m_permList.isEmpty())
                            	            {
                                            	for ( Permission perm : m_permList){
                                            		permList.add(perm);
                                                }
                                            	m_permList = null;
                            	            }
                                        }                                        
                                        // Nulling the field drops only this reference; the same
                                        // list object is already stored under ATTR_GROUPS.
                                        m_entList = null;
                                    }
                                    if (permList != null && !permList.isEmpty())
        	                        {
                                    	m_accountMap.put(ATTR_PERMS, permList);
                                    	permList = null;
        	                        }
                                }
            					if (m_entList != null && !m_entList.isEmpty())
	                            {
	            					m_entList = null;
	                            }     					
            					// Credentials come last, after the list fields have been cleared.
            					getAllSecurityCredentials(uName);      					
            				} catch (Exception e) {
            					if ( m_bDebugLogEnabled )
            						log.debug("Exception occured ", e);
            					// Any nested failure aborts this SAX parse, and with it the whole
            					// page.
            					throw new ConnectorException(e.toString());
            				}
            				
            				// Stored under the user name, so the page map holds the finished
            				// record.
            				m_accountsMap.put(uName,m_accountMap);
            				m_nUserCount++;
            			} 
            			else if (action.equalsIgnoreCase(ACTION_GROUP_AGG))
                    	{            				
            				try {
            					
            					// Group records keep policy names and ARNs as plain strings,
            					// inline under GroupPermissions and attached under
            					// ManagedPolicies, rather than as Permission objects as users do.
            					getPermissions(gName,ACTION_GROUP_AGG);
            					if (m_permList != null && !m_permList.isEmpty())
    	                        {
            						List<String> permList = new ArrayList<String>();                        						                        					
                                    for (Permission perm : m_permList) 
                                    {
                                    	permList.add(perm.getTarget());                                        
                                    }
                                    m_groupMap.put(GROUP_ATTR_PERMS, permList); // unmanaged permissions for group
                                    m_permList = null;
                                    permList = null;
    	                        }
            					
            					getPermissions(gName,ACTION_GROUP_ATTACHED_PERMISSIONS_GET);
            					if (m_permList != null && !m_permList.isEmpty())
    	                        {
            						List<String> permList = new ArrayList<String>();                        						                        					
                                    for (Permission perm : m_permList) 
                                    {
                                    	permList.add(perm.getTarget());                                        
                                    }
                                    m_groupMap.put(GROUP_ATTR_MANEGE_PERMS, permList); // managed permissions for group
                                    m_permList = null;
                                    permList = null;
    	                        }
            				} catch (Exception e) {
            					if ( m_bDebugLogEnabled )
            						log.debug("Exception occured ", e);
            					throw new ConnectorException(e.toString());
            				}
            				
            				m_groupsMap.put(gName,m_groupMap);
            				m_nGrpCount++;
                    	}
            			else if ((action.equalsIgnoreCase(ACTION_ACCT_ENTITLEMENTS_GET)) || (action.equalsIgnoreCase(ACTION_GROUP_ENTITLEMENTS_GET)) || (action.equalsIgnoreCase(ACTION_PERMISSIONS_GET)) || action.equalsIgnoreCase(ACTION_MANAGE_PERMISSIONS_GET))
            			{
            				// Nested listings only count their entries, for the logs; the entries
            				// themselves were already stored in characters.
            				m_nCount++;
            			}

            			else if (action.equalsIgnoreCase(ACTION_KEYS_GET) || (action.equalsIgnoreCase(ACTION_CERTS_GET)) || (action.equalsIgnoreCase(ACTION_MFADEVICES_GET)))
            			{            				
            				// A member with no recognised fields adds nothing to m_credList.
            				if (credentials != null && !credentials.isEmpty())
            					m_credList.add(credentials);
            			}
            		}                   
                   
                    if (qName.equalsIgnoreCase("Users"))
                    	inUsers = false;
                    if (qName.equalsIgnoreCase(ATTR_CERTBODY))
                    	credBody = false;
                    // The end of IsTruncated is where nested listings finish. By then characters
                    // has updated the more flag, and if no more pages remain, m_bDone stops the
                    // caller's loop.
                    if (qName.equalsIgnoreCase(IS_TRUNCATED)) {
                    	if (!m_bMoreEntitlements && (action.equalsIgnoreCase(ACTION_ACCT_ENTITLEMENTS_GET) || (action.equalsIgnoreCase(ACTION_GROUP_ENTITLEMENTS_GET) )))
                    	{
                    		m_bDone = true;
                    	}
                    	if (!m_bMorePermissions && (action.equalsIgnoreCase(ACTION_PERMISSIONS_GET) || action.equalsIgnoreCase(ACTION_MANAGE_PERMISSIONS_GET)))
                    	{
                    		m_bDone = true;
                    	}
                    }
            	}
            };
            
            // Create the data stream from the InputStream of the HTTP URL connection.
            // Create a SAX Input Source from the data stream and specify the character
        	// encoding to be used for the XML document.
            // Parse the XML document with the handler above.
            m_nResponseCode = urlConn.getResponseCode();
            InputStream ipStream = null;
            
            // Error replies carry their body on the error stream, so the stream to parse is chosen
            // by status.
            if (m_nResponseCode == 200)
            	ipStream = urlConn.getInputStream();
            else
            	ipStream = urlConn.getErrorStream();
            
            Reader reader = new InputStreamReader(ipStream, ENCODING); 
            
            InputSource is = new InputSource(reader);
            is.setEncoding(ENCODING);

            // The reader is always closed. Only error replies are disconnected here; callers
            // disconnect successful ones after this returns.
            try {
            	sp.parse(is, handler);
            } finally {
            	reader.close();
            	if (m_nResponseCode != 200)
            		urlConn.disconnect();
            }

        } catch (Exception e) {
        	// Every failure, including those raised by nested calls in endElement, comes out as a
        	// ConnectorException carrying only the text of the cause.
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e.toString());
        }
        
        if ( m_bDebugLogEnabled )
			exitMethod(mName);
    }

    /**
     * This method computes the HMAC to be used to sign a request to AWS
     * 
     * @param	byte[] data
     *         	byte[] key
     *         	String algorithm
     * @return	byte[]
     */
    @Untraced
    protected byte[] sign(byte[] data, byte[] key, String algorithm){
    	String mName = "sign()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	
        try{
            // Returns the raw HMAC of data under key, or null when the algorithm or key is
            // rejected; the failure is only logged.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            
            if ( m_bDebugLogEnabled )
    			exitMethod(mName);
            
            return mac.doFinal(data);
        } catch (Exception e) {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
        	if ( m_bDebugLogEnabled )
    			exitMethod(mName);
        }
        return null;
    }
    
    /**
     * This method calls sign and base64 encodes the call to AWS
     * 
     * @param	String temp
     * @return	String
     */
    @Untraced
    public String signAndBase64Encode(String temp) {
    	String mName = "signAndBase64Encode()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	
        try{
            // Signs with the secret read by the most recent request or key load. HmacSHA256 yields
            // 32 bytes, which Base64 turns into 44 characters.
            String key = m_sAWSSecretKey;
            byte[] signature = sign(temp.getBytes(ENCODING), key.getBytes(ENCODING), SIGNATURE_METHOD);
            
            //Base64 encode the results
            if ( m_bDebugLogEnabled )
    			exitMethod(mName);
            return new String(Base64.encodeBase64(signature));
        } catch (Exception e){
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);            
        	if ( m_bDebugLogEnabled )
    			exitMethod(mName);
        }
        return null;
    }
    
    /** 
     * Encode URL request.
     * 
     * @param  value
     * @param  path
     * @return String
     */         
    @Untraced
    public static String urlEncode(String value, boolean path) {
        // A null value encodes as the empty string, so the parameter is still sent as key=.
        if (value == null) {
            return "";
        }

        try {
            // Example: a b*c~ becomes a+b*c%7E from URLEncoder, then a%20b%2Ac~ after the
            // replacements. With path set, /x/ keeps its slashes instead of becoming %2Fx%2F. The
            // output is plain ASCII.
            String encoded = URLEncoder.encode(value, ENCODING)
                    .replace(PLUS, FORMAT1)
                    .replace(ASTERISK, FORMAT2)
                    .replace(FORMAT3, TILDE);

            if (path) {
                encoded = encoded.replace(FORMAT4, FWD_SLASH);
            }
            return encoded;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * This method returns a formatted timestamp.
     * 
     * @return	String
     */
    private String getFormattedTimestamp()
    {
    	String mName = "getFormattedTimestamp()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	
        // UTC with millisecond precision and a literal Z suffix; a new formatter is made on each
        // call.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));

        if ( m_bDebugLogEnabled )
			exitMethod(mName);
        return df.format(new Date());
    }  
    
    /**
     * Logs the response body of the connection and disconnects it.
     * @param connection
     */
    public void printResponseXML(HttpURLConnection connection) {
		// Reads the reply body from the success stream, logs it at warn level and disconnects in
		// every case. For a reply with an error status, getInputStream throws, and the catch logs
		// an error naming the URL instead of the body.
		InputStream stream = null;
		InputStreamReader isReader = null;
		BufferedReader br = null;
		StringBuilder result = null;
		try {

			// get the response from the connection
			if (null != connection)
				stream = connection.getInputStream();

			if (null != stream)
				isReader = new InputStreamReader(stream);

			if (null != isReader)
				br = new BufferedReader(isReader);

			String line;
			if (null != br) {
				// Lines are joined without separators.
				while ((line = br.readLine()) != null) {
					if (log.isDebugEnabled()) {
						log.debug("Line is " + line);
					}
					if (null == result) {
						result = new StringBuilder();
						result.append(line);
					} else {
						result.append(line);
					}
				}
			}
			if (log.isWarnEnabled()) {
				if (null != result && result.length() > 0) {
					log.warn("Response xml is " + result.toString());
				} else {
					log.warn("No response xml generated.");
				}
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Error in parsing response xml " + e.getMessage()
						+ " for URL - " + connection.getURL());
			}
		} finally {
			try {
				if (null != br)
					br.close();
				if (null != stream)
					stream.close();
				if (null != isReader)
					isReader.close();
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("Problem in closing stream. " + e.getMessage());
				}
			}

			// disconnect the connection
			if (null != connection)
				connection.disconnect();
		}
	}
    
    /**
     * Convert query param to AWS specified query string
     * @param  queryParameters
     * @return queryString
     */
    private static String getQueryString(Map<String, String> queryParameters){
        // Encodes each key and value and joins them with &, in the map's own order; callers pass a
        // TreeMap, so the result is sorted. Example: Action=X and GroupName=Dev Team give
        // Action=X&GroupName=Dev%20Team. An empty map gives an empty string.
        StringBuilder queryString = new StringBuilder("");        
        
        if (!Util.isEmpty(queryParameters)) {            
            for (Map.Entry<String, String> entrySet : queryParameters.entrySet()) {
                String key = entrySet.getKey();
                String value = entrySet.getValue();
                queryString.append(urlEncode(key, false)).append(EQUAL).append(urlEncode(value, false)).append(AMPERSAND);
            }
            // Removes the & left after the last pair.
            queryString.deleteCharAt(queryString.lastIndexOf(AMPERSAND));
        }
        
        return queryString.toString();
    }
    
    /**
     * if Sign4 connector flag is true request will route to use AWS v4 signing api
     * else default call will make
     * @param  authParams
     * @return urlConn
     */
    public HttpURLConnection decideBuildAndRequestVersion(Map<String, String> authParams) {
    	
		if (m_bDebugLogEnabled) {
			log.debug("Deciding AWS signing version");
		}

		HttpURLConnection urlConn = null;
		// In this file the flag is set only by getPermissions, for attached-policy listings.
		if (_isSign4) {
			urlConn = buildAndSendRequesWithV4(authParams);
		} else {
			urlConn = buildAndSendRequest(authParams);
		}

		return urlConn;
	}
    
    /**
     * A call to AWS has to be made, so make an HTTP request to AWS for the
     * given action.  The selected action represents a specific API call that we
     * wish to make. AWS signing v4 signing algorithm call to be perform using new approach
     * 
     * @param  authParams
     * @see	   HttpURLConnection urlConn
     * @return urlConn 
     * @throws ConnectorException
     */
    public HttpURLConnection buildAndSendRequesWithV4(Map<String, String> authParams)
            throws ConnectorException {

		if (m_bDebugLogEnabled) {
			log.debug("Signing aws request with version4");
		}

		// getRequiredString fails when a key is missing, before any request is built.
		m_sAWSAccessKeyId = getRequiredString(KID);
		m_sAWSSecretKey = getRequiredString(SECRET);

		HttpURLConnection urlConn = null;

		// headers signed by the v4 signing algorithm
		TreeMap<String, String> awsHeaders = new TreeMap<String, String>();
		// host is the only header given to the signer.
		awsHeaders.put("host", ENDPOINT);

		// Only Version is added to the query; credentials and the date travel in the Authorization
		// and x-amz-date headers instead of in the query as in version 2.
		authParams.put(VERS,VERSION);

		// The same sorted map goes to the signer and to getQueryString, so the query that is sent
		// is the one that was signed.
		TreeMap<String, String> queryParams = new TreeMap<String, String>(authParams);

		// build the AWS request
		AWSV4Auth aWSV4Auth = new AWSV4Auth.Builder(m_sAWSAccessKeyId, m_sAWSSecretKey).regionName(DEFAULT_REGION)
				.serviceName(AWS_SERVICE).httpMethodName(METHOD_GET).canonicalURI("")
				.queryParametes(queryParams)
				.awsHeaders(awsHeaders).payload(null).build();

		try {

			Map<String, String> header = aWSV4Auth.getHeaders();

			// build the complete request with base urls
			String request_url = System.getProperty("aws.iam.endpoint", URL_FORMAT + ENDPOINT) + "?" + getQueryString(queryParams);

			// The aws.iam.endpoint system property can override scheme and host; the query follows
			// directly after the ?.
			URL url = new URL(request_url);
			// ConnectorProxy picks a proxy for this URL when one applies; otherwise the connection
			// is direct.
			ConnectorProxy connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(url);
			
			// proxy support
			if (proxy != null) { // proxy is set for the connector
				if (log.isDebugEnabled()) {
					log.debug("Proxy is set : " + proxy);
				}
				urlConn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No proxy is set");
				}
				urlConn = (HttpURLConnection) url.openConnection();
			}

			// No body is written; the request goes out when the caller first asks for the response
			// code.
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty(HEADER_AUTHORIZATION, header.get(HEADER_AUTHORIZATION));
			urlConn.setRequestProperty(HEADER_X_AMZ_DATE, header.get(HEADER_X_AMZ_DATE));

		} catch (Exception e) {

			if (log.isErrorEnabled()) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}

		return urlConn;
	}
    
    /**
     * A call to AWS has to be made, so make an HTTP request to AWS for the
     * given action.  The selected action represents a specific API call that we
     * wish to make.
     * 
     * @param  authParams
     * @see	   HttpURLConnection urlConn
     * @return urlConn 
     * @throws ConnectorException
     */
    public HttpURLConnection buildAndSendRequest(Map<String, String> authParams)
                throws ConnectorException
    {
        String mName = "buildAndSendRequest()";
        if ( m_bDebugLogEnabled )
            enterMethod(mName);

        try {
            // Keys are read on every call; if either is missing the request is refused.
            m_sAWSAccessKeyId = config.getString(KID);
            m_sAWSSecretKey = config.getString(SECRET);
            if (null == m_sAWSAccessKeyId || null == m_sAWSSecretKey)
                throw new ConnectorException("Access Keys are null");
            
            // These parameters are put into the caller's map, as Signature is below, so a map
            // cannot be sent twice as it stands. The 409 retry in manageOneSecurityCredential
            // rebuilds its map for that reason.
            authParams.put(VERS, VERSION);
            authParams.put(ACCESS_KEY, m_sAWSAccessKeyId);
            authParams.put(SIGVER, SIGNATURE_VERSION);
            authParams.put(TS, getFormattedTimestamp());
            authParams.put(SIGMETHOD, SIGNATURE_METHOD);
            
            //Sort the parameters alphabetically by storing in TreeMap
            SortedMap<String, String> sorted = new TreeMap<String, String>();
            // The signed string needs parameters in sorted order; a GetUser call signs
            // AWSAccessKeyId, Action, SignatureMethod, SignatureVersion, Timestamp, UserName and
            // Version, in that order.
            sorted.putAll(authParams);
            
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<String, String>> i1 = sorted.entrySet().iterator();
            Map.Entry<String,String> pair = null;
            
            while (i1.hasNext())
            {
                pair = i1.next();
                sb.append(urlEncode(pair.getKey(), false));                
                sb.append(EQUAL);                
                sb.append(urlEncode(pair.getValue(), false));
                if (i1.hasNext())
                    sb.append(AMPERSAND);
            }
            
            //Construct the string to sign the parameters
            StringBuilder unsignedParams = new StringBuilder();
            // String to sign: the method, the host, the path /, and the sorted query, each on its
            // own line.
            unsignedParams.append(METHOD_POST).append(NEWLINE);
            unsignedParams.append(ENDPOINT).append(NEWLINE);
            unsignedParams.append(FWD_SLASH).append(NEWLINE);
            unsignedParams.append(sb.toString());
            
          //Sign the parameters
            String signatureValue = signAndBase64Encode(unsignedParams.toString());
            // The body is built from the unsorted HashMap with Signature added; only the string
            // signed above depends on parameter order.
            authParams.put(SIGNATURE, signatureValue);
            
            StringBuilder signedParams = new StringBuilder();
            Iterator<Map.Entry<String, String>> i2 = authParams.entrySet().iterator();
            pair = null;
            
            while (i2.hasNext())
            {
                pair = i2.next();
                signedParams.append(urlEncode(pair.getKey(), false));                
                signedParams.append(EQUAL);                
                signedParams.append(urlEncode(pair.getValue(), false));
                if (i2.hasNext())
                    signedParams.append(AMPERSAND);
            }
            
            //Build the URL
            String finalUrl = System.getProperty("aws.iam.endpoint", URL_FORMAT + ENDPOINT) + FWD_SLASH;
            // The property can override scheme and host; the path is always /.
            URL url = new URL(finalUrl);
            HttpURLConnection urlConn = null;
            
            ConnectorProxy connProxy = new ConnectorProxy();
            Proxy proxy = connProxy.getProxy(url);
            
    		// proxy support
    		if (proxy != null) { // proxy is set for the connector
    			if(log.isDebugEnabled()){
    				log.debug("Proxy is set : " + proxy);
    			}			
    			urlConn = (HttpURLConnection)url.openConnection(proxy);
    		} else {
    			if(log.isDebugEnabled()){
    				log.debug("No proxy is set");
    			}
    			urlConn = (HttpURLConnection)url.openConnection();
    		}
    		
            // Form-encoded POST body. The character count stands in for the byte count because
            // urlEncode output is ASCII.
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setRequestMethod(METHOD_POST);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Content-Length",signedParams.toString().length() + "");
            
            OutputStreamWriter wr = new OutputStreamWriter(urlConn.getOutputStream());
            wr.write(signedParams.toString());
            wr.flush();
            
            // Whichever comes first, this debug call or the caller's getResponseCode, completes
            // the exchange; the status is kept, so later calls reuse it.
            if (m_bDebugLogEnabled)
            	log.debug("Response Code ==> " + urlConn.getResponseCode());
            
            if ( m_bDebugLogEnabled )
                exitMethod(mName);
            return urlConn;
        } catch (Exception ex) {
            if ( m_bDebugLogEnabled )
                log.debug("Exception occured ", ex);
            
            // Only the cause's message survives the wrap.
            throw new ConnectorException(ex.getMessage());
        }
    }

    /**
     * This method tests the connection to AWS
     * 
     * @throws  ConnectorException
     * @return	void
     */
    public void testConnection() throws ConnectorException
    {
    	String mName = "testConnection()";
        if ( m_bDebugLogEnabled )
            enterMethod(mName);
        
        try {
        		// ListAccountAliases is sent only to see whether a signed request is accepted; its
        		// reply body is not read on success.
        		Map<String, String> authParams = new HashMap<String, String>();
	            authParams.put(ACTION, ACTION_TEST_CONN);
	            if ( m_bDebugLogEnabled )
					log.debug("About to verify the Access Keys...");
	            HttpURLConnection urlConn = buildAndSendRequest(authParams);                        
	            if (urlConn.getResponseCode() != 200)
	            {  
                    parseXML(urlConn, ACTION_PARSE_ERROR); 
                    throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
                } else {
                	if ( m_bDebugLogEnabled )
    					log.debug("The Access Keys are valid");
                }	            
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Error for Test Connection ", ex);
			}
			// Wraps every failure, including the error branch's own ConnectorException, in a
			// message prefixed with the test text.
			throw new ConnectorException("Test Connection failed with message : " + ex);
		}

		// Failures here don't fail the test connection.
		testConnectionWithUpgradationSupport();

		if (m_bDebugLogEnabled)
			exitMethod(mName);
	}
	
    /**
	 * Stores the AWS account id in the connector state on test connection
	 * to upgrade existing environments.
	 */
	public void testConnectionWithUpgradationSupport() {

		// Loads the keys and looks up the caller's user ARN with the SDK client. If an account id
		// is derived from it, the id is saved as includeAWSAccountIdList in the connector state;
		// any failure is logged as a warning.
		try {

			//initialize and validate access and secret keys
			initializeAndValidateAccessAndSecretKeys();
			String accountId = getAWSAccountId();
			
			if (!Util.isEmpty(accountId)) {
				setConnectorState("includeAWSAccountIdList", accountId);
				saveConnectorState();
			}
			
		} catch (Exception e) {
			log.warn(
					"Test connection failed for upgradation scenario. Please make sure" +
							"service user has required 'GetUser' permission.");
		}
	}

	/**
	 * this will return the aws account id .
	 */
	private String getAWSAccountId() throws Exception {

		// IAMUserService returns the user ARN for the client's keys, and IAMUtil extracts the
		// account id from it.
		IAMUserService iamUserService = new IAMUserService();
		String loggedInUserARN = iamUserService.getUserARN(getAWSIAMClient());

		return IAMUtil.getAccountIdfromARN(loggedInUserARN);

	}
	
	/**
	 * @return {@link AmazonIdentityManagement}
	 * 
	 * @throws Exception
	 * @throws IllegalArgumentException
	 * @throws AmazonIdentityManagementException
	 */
	public AmazonIdentityManagement getAWSIAMClient() throws AmazonIdentityManagementException,
			IllegalArgumentException, Exception {
		// The SDK client uses the keys last stored in the fields, so they must be loaded first, as
		// testConnectionWithUpgradationSupport does. With no proxy configuration the plain client
		// is built.
		AmazonIdentityManagement iamClient = null;
		IAMAuthenticationService iamAuthService = new IAMAuthenticationService();
		ClientConfiguration config = getIAMProxyConfiguration();

		if (null != config) {

			iamClient = iamAuthService.getAWSSDKClient(
					m_sAWSAccessKeyId, m_sAWSSecretKey, config);
		} else {
			iamClient = iamAuthService.getAWSSDKClient(m_sAWSAccessKeyId,
					m_sAWSSecretKey);
		}
		return iamClient;
	}

	/**
	 * Reads the access and secret keys from the config, failing if
	 * either is missing.
	 */
	private void initializeAndValidateAccessAndSecretKeys()
			throws InvalidConfigurationException {

		m_sAWSAccessKeyId = getRequiredString(KID);
		m_sAWSSecretKey = getRequiredString(SECRET);
	}

	/**
	 * This method read the proxy configuration from the environment,
	 * if available, and creates the {@link ClientConfiguration} object
	 * which is later on provided to AWS SDK.
	 * 
	 * @return The Client Configuration.
	 */
	public ClientConfiguration getIAMProxyConfiguration() {

		// Proxy settings come from system properties gathered by ConnectorProxy. When the IAM URL
		// matches a non-proxy host, null is returned and the client connects directly.
		ClientConfiguration config = null;
		ConnectorProxy proxy = new ConnectorProxy();
		proxy.readSystemProperties();

		Map<String, String> sysProxyProps = ConnectorProxy.getSysProxyProps();

		String proxyHost = null;
		String proxyUser = null;
		String proxyPassword = null;
		int proxyPort = -1;

		String finalUrl = URL_FORMAT + ENDPOINT + FWD_SLASH;
		boolean isNonHostsUrl = proxy.validateNonProxyHosts(finalUrl);

		if (isNonHostsUrl == false) {

			if (!Util.isEmpty(sysProxyProps.get("http.proxyHost"))) {
				proxyHost = sysProxyProps.get("http.proxyHost");
			}

			if (!Util.isEmpty(sysProxyProps.get("http.proxyPort"))) {
				proxyPort = Integer.parseInt(sysProxyProps.get("http.proxyPort"));
			}

			if (!Util.isEmpty(sysProxyProps.get("http.proxyUser"))) {
				proxyUser = sysProxyProps.get("http.proxyUser");
			}

			if (!Util.isEmpty(sysProxyProps.get("http.proxyPassword"))) {
				proxyPassword = sysProxyProps.get("http.proxyPassword");
			}

			// https values are read after http ones, so they win: http.proxyPort 8080 with
			// https.proxyPort 8443 yields 8443. A port that is not numeric makes Integer.parseInt
			// throw.
			if (!Util.isEmpty(sysProxyProps.get("https.proxyHost"))) {
				proxyHost = sysProxyProps.get("https.proxyHost");
			}

			if (!Util.isEmpty(sysProxyProps.get("https.proxyPort"))) {
				proxyPort = Integer.parseInt(sysProxyProps.get("https.proxyPort"));
			}

			if (!Util.isEmpty(sysProxyProps.get("https.proxyUser"))) {
				proxyUser = sysProxyProps.get("https.proxyUser");
			}

			if (!Util.isEmpty(sysProxyProps.get("https.proxyPassword"))) {
				proxyPassword = sysProxyProps.get("https.proxyPassword");
			}

			// A configuration is built only when both host and port are set, and credentials are
			// added only when user and password are both present.
			if (null != proxyHost && -1 != proxyPort) {

				config = new ClientConfiguration();

				config.setProxyHost(proxyHost);
				config.setProxyPort(proxyPort);

				if (!Util.isEmpty(proxyUser) && !Util.isEmpty(proxyPassword)) {
					config.setProxyUsername(proxyUser);
					config.setProxyPassword(proxyPassword);
				}
			}
		}
		return config;
	}
	
    /**
     * Return the list of supported features.
     */
    public List<Connector.Feature> getSupportedFeatures(String objectType)
    {
        // Every Feature value is reported, for any object type.
        return Arrays.asList(Connector.Feature.values());
    }

    /**
     * Return the supported object types.
     */
    public List<String> getSupportedObjectTypes()
    {
    	String mName = "getSupportedObjectTypes()";
        if ( m_bDebugLogEnabled )
            enterMethod(mName);            
        
		// group and account are appended to the types the base class reports.
		List<String> types = super.getSupportedObjectTypes();

        types.add("group");
        types.add("account");
        
        if ( m_bDebugLogEnabled )
			exitMethod(mName);
        
        return types;
    }
    
    /**
     * This method retrieves the next page of accounts or groups
     * @return	Map of objects keyed by name
     * @throws  ConnectorException
     */
    private Map<String, Map<String, Object>> getObjectsMap()
    		throws Exception {
    	String mName = "getObjectsMap()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	
    	try {
    		Map<String, String> authParams = new HashMap<String, String>();
	        HttpURLConnection urlConn = null;
	        // The returned map is the shared field itself, so its contents last only until the
	        // next call clears it; iterate copies the first page, IterateNextPage does not.
	        m_accountsMap.clear();
	        m_groupsMap.clear();
	        // The schema is reloaded from config on each page.
	        schema = config.getSchema(objectType);
	        
	        if("account".equals(objectType)) {
				if (m_bDebugLogEnabled)
                	log.debug("Before retrieving page " + m_nUserPage + " of Accounts");
				_schemaAttributeNames = schema.getAttributeNames();					
				authParams.put(ACTION, ACTION_ACCT_AGG);				
	            // The marker from the previous page is sent only when that page was truncated;
	            // iterate clears m_bMoreUsers first, so the first page goes without one.
	            if (m_bMoreUsers)
	            	authParams.put(MARKER, m_sMarker);
	        } else if("group".equals(objectType)) {
	        	if (m_bDebugLogEnabled)
                	log.debug("Before retrieving page " + m_nUserPage + " of Account Groups");	        	
	        	_schemaAttributeNames = schema.getAttributeNames();
				authParams.put(ACTION, ACTION_GROUP_AGG);
	            if (m_bMoreGroups)
	            	authParams.put(MARKER, m_sMarker);	            
	        	} else {	        		
	        		throw new ConnectorException("Unhandled object type: " + objectType);
	        	}
	        
	        urlConn = buildAndSendRequest(authParams);
	        // An error reply fails the whole page.
	        if (urlConn.getResponseCode() != 200)
	        {  
	            parseXML(urlConn, ACTION_PARSE_ERROR); 
	            throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
	        }
	
	        if("account".equals(objectType)) {				
				// Parsing a page also runs the nested per-record requests from endElement, so one
				// page costs many calls.
				parseXML(urlConn, ACTION_ACCT_AGG);
				if (m_bDebugLogEnabled)
                	log.debug("After retrieving page " + m_nUserPage + " of Accounts");
				if (m_bMoreUsers)
                {
                	m_nUserPage++;
                	if (m_bDebugLogEnabled)
                		log.debug("Retrieved " + m_nUserCount + " Accounts till now");
                	
                } else if (m_bDebugLogEnabled)
                		log.debug("Finished retrieving all " + m_nUserCount + " Accounts");
	            
	            urlConn.disconnect();
			} else if("group".equals(objectType)) {
				parseXML(urlConn, ACTION_GROUP_AGG);				
				if (m_bDebugLogEnabled)
                	log.debug("After retrieving page " + m_nGrpPage + " of Account Groups");	            
	            if (m_bMoreGroups)
	            {
	            	m_nGrpPage++;
	            	if (m_bDebugLogEnabled)
                		log.debug("Retrieved " + m_nGrpCount + " Account Groups till now");
	            } else if (m_bDebugLogEnabled)
            		log.debug("Finished retrieving all " + m_nGrpCount + " Account Groups");
	            
	            urlConn.disconnect();
	        	} else {
	        		throw new ConnectorException("Unhandled object type: " + objectType);
	        	}        
	        
		    if ( m_bDebugLogEnabled )
				exitMethod(mName);
		    // Returns m_accountsMap for accounts and m_groupsMap otherwise; the object type was
		    // already checked above.
		    if("account".equals(objectType)) {
		    	return m_accountsMap;
	    	} else {
	    		return m_groupsMap;
	    	}	
		} catch (ObjectNotFoundException obj) {
			throw obj;
		} catch (IOException e)
		{
			if ( m_bDebugLogEnabled )
		        log.debug("Exception occured ", e);
		    throw new ConnectorException(e);
		} catch (Exception e)
		{
			if ( m_bDebugLogEnabled )
		        log.debug("Exception occured ", e);
		    throw new ConnectorException(e);
		}	    	
	}
	
	public Iterator<Map<String,Object>> IterateNextPage(Filter filter)
	{
		String mName = "IterateNextPage()";
        if ( m_bDebugLogEnabled )
			enterMethod(mName);   
        try
        {
			// When the last page was not truncated, the counters are reset for a later listing and
			// the exhausted iterator is returned unchanged. Otherwise the next page is fetched and
			// iterated over the page map's values directly, without a copy.
			if("account".equals(objectType)) {
				if (!m_bMoreUsers)
				{
					if (m_bDebugLogEnabled)
						log.debug("end of account iteration...");
					m_nUserCount = 0;
					m_nUserPage = 1;
				} else
				{
					if (m_bDebugLogEnabled)
						log.debug("IterateNextPage for Accounts - Before getObjectsMap().values()");
					m_pageIter = getObjectsMap().values().iterator();
					if (m_bDebugLogEnabled)
						log.debug("IterateNextPage for Accounts - After getObjectsMap().values()");		        	
				}
			} else if("group".equals(objectType)) {				
				if (!m_bMoreGroups)
				{
					if (m_bDebugLogEnabled)
						log.debug("end of group iteration...");
					m_nGrpCount = 0;
					m_nGrpPage = 1;
				} else
				{
					if (m_bDebugLogEnabled)
						log.debug("IterateNextPage for Groups - Before getObjectsMap().values()");
					m_pageIter = getObjectsMap().values().iterator();
					if (m_bDebugLogEnabled)
						log.debug("IterateNextPage for Groups - After getObjectsMap().values()");		        	
				}
			}
		} catch (IOException e)
		{
			if ( m_bDebugLogEnabled )
		        log.debug("Exception occured ", e);
		    throw new ConnectorException(e);
		} catch (Exception e)
		{
			if ( m_bDebugLogEnabled )
		        log.debug("Exception occured ", e);
		    throw new ConnectorException(e);
		}
        if ( m_bDebugLogEnabled )
			exitMethod(mName);
		return m_pageIter;
	}
	
	/**
     * This method iterates objects
     */
	public Iterator<Map<String,Object>> iterate(Filter filter)
	{
		String mName = "iterate()";
        if ( m_bDebugLogEnabled )
			enterMethod(mName);   
        try
        {        	
        	// Resets paging so each call starts from the first page, whatever earlier iterations
        	// left behind.
        	m_nUserCount = 0;
        	m_nGrpCount = 0;
        	m_nUserPage = 1;
        	m_nGrpPage = 1;
        	m_bMoreUsers = false;
        	m_bMoreGroups = false;
        	m_sMarker = null;
        	if (m_bDebugLogEnabled)
				log.debug("Before getObjectsMap().values()");
        	// The first page is copied into a list, so its iterator does not depend on
        	// m_accountsMap; later pages come through IterateNextPage.
        	m_pageIter = (new ArrayList<Map<String, Object>>(getObjectsMap().values())).iterator();            			
			if (m_bDebugLogEnabled)
				log.debug("After getObjectsMap().values()");        	
		} catch (Exception e)
		{
			if ( m_bDebugLogEnabled )
		        log.debug("Exception occured ", e);
		    throw new ConnectorException(e);
		}    
        if ( m_bDebugLogEnabled )
			exitMethod(mName);
		// The returned iterator reads m_pageIter rather than keeping its own, so this instance
		// must not run another listing while it is in use.
		return new PageIterator(m_pageIter);
	}    
	
	/**
     * This method reads object
     * @param String nativeIdentifier
     * @return Map objMap
     */
	public Map<String,Object> read(String nativeIdentifier) 
	throws ConnectorException, ObjectNotFoundException
	{		
		String mName = "read()";
        if ( m_bDebugLogEnabled )
			enterMethod(mName);
        try
        {
        	Map<String, String> authParams = new HashMap<String, String>(); 	    	
    		HttpURLConnection urlConn = null;    		
    		// Both records are cleared and reused. The map returned is that shared field, so a
    		// later read, create, setPassword or credential call changes it under the caller.
    		m_accountMap.clear();
            m_groupMap.clear();
    		
    		if("account".equals(objectType)) {
    			if (m_bDebugLogEnabled)
    				log.debug("Before retrieving Account => " + nativeIdentifier);        	
    			// schema must already be set; unlike getObjectsMap, this method does not load it
    			// from config.
    			_schemaAttributeNames = schema.getAttributeNames();    			
    			authParams.put(ACTION, ACTION_ACCT_GET);
    			authParams.put(ATTR_NAME, nativeIdentifier);
    		} else if("group".equals(objectType)) {
    			if (m_bDebugLogEnabled)
    				log.debug("Before retrieving Account Group => " + nativeIdentifier);
    			_schemaAttributeNames = schema.getAttributeNames();
    			authParams.put(ACTION, ACTION_GROUP_GET);
    			authParams.put(GROUP_ATTR_NAME, nativeIdentifier);
    		} else {
        		throw new ConnectorException("Unhandled object type: " + objectType);
        	}
    		
    		urlConn = buildAndSendRequest(authParams);
	        if (urlConn.getResponseCode() != 200)
	        {  
	            parseXML(urlConn, ACTION_PARSE_ERROR);
	            // A 404 becomes ObjectNotFoundException with the identifier; any other code
	            // becomes a ConnectorException with the parsed code and message.
	            if (m_nResponseCode == 404)
	            {
	            	throw new ObjectNotFoundException(nativeIdentifier);
	            }            
	            throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
	        }
	        if("account".equals(objectType)) {
	        	parseXML(urlConn, ACTION_ACCT_GET);
	        	urlConn.disconnect();
				try {
					// The same nested lookups as in aggregation follow, but in single-read modes,
					// so a failing group or policy listing fails the read instead of leaving a
					// partial record.
					getEntitlements(nativeIdentifier, ACTION_ACCT_GET);
					if (m_entList != null && !m_entList.isEmpty())
					{
						m_accountMap.put(ATTR_GROUPS, m_entList);
					}						  					
					if (schema.getIncludePermissions()) 
	                {
	                    getPermissions(nativeIdentifier, ACTION_ACCT_GET);
	                    List<Permission> permList = new ArrayList<Permission>();
                        if (m_permList != null && !m_permList.isEmpty())
    		            {
                        	permList = m_permList;
                        	m_permList = null;
    		            }
	                    if (m_entList != null && !m_entList.isEmpty()) 
	                    {
	                    	for (String ent : m_entList) 
	                        {
	                            getPermissions(ent, ACTION_GROUP_GET);
	                            if (m_permList != null && !m_permList.isEmpty())
	        		            {
	                            	for ( Permission perm : m_permList){
	                            		permList.add(perm);
	                                }
	        		            	m_permList = null;
	        		            }
	                            getPermissions(ent, ACTION_GROUP_ATTACHED_PERMISSIONS_GET);
	                            if (m_permList != null && !m_permList.isEmpty())
	        		            {
	                            	for ( Permission perm : m_permList){
	                            		permList.add(perm);
	                                }
	        		            	m_permList = null;
	        		            }
	                        }                                        
	                        m_entList = null;
	                    }
	                    if (permList != null && !permList.isEmpty())
			            {
	                    	m_accountMap.put(ATTR_PERMS, permList);
	                    	permList = null;
			            }
	                } 
					if (m_entList != null && !m_entList.isEmpty())
		            {
						m_entList = null;
		            }     					
					getAllSecurityCredentials(nativeIdentifier);      					
				} catch (Exception e) {
					if ( m_bDebugLogEnabled )
						log.debug("Exception occured ", e);
					throw new ConnectorException(e.toString());
				}
				if (m_bDebugLogEnabled)
					log.debug("After retrieving Account " + nativeIdentifier);
				if ( m_bDebugLogEnabled )
					exitMethod(mName);
				return m_accountMap;
	        }else if("group".equals(objectType)) {
	        	parseXML(urlConn, ACTION_GROUP_GET);
	        	urlConn.disconnect();
	        	
	        	try {
	            	
					// A group read adds inline policy names and attached policy ARNs as string
					// lists, in the same shape as aggregation.
					getPermissions(nativeIdentifier,ACTION_GROUP_GET);
					if (m_permList != null && !m_permList.isEmpty())
			            {
								List<String> permList = new ArrayList<String>();                        						                        					
			                    for (Permission perm : m_permList) 
			                    {
			                    	permList.add(perm.getTarget());                                        
			                    }
			                    m_groupMap.put(GROUP_ATTR_PERMS, permList); // unmanaged permissions for group
			                    m_permList = null;
			                    permList = null;
			            }
	            	
	            	getPermissions(nativeIdentifier,ACTION_GROUP_ATTACHED_PERMISSIONS_GET);
	            	if (m_permList != null && !m_permList.isEmpty())
			            {
								List<String> permList = new ArrayList<String>();                        						                        					
			                    for (Permission perm : m_permList) 
			                    {
			                    	permList.add(perm.getTarget());                                        
			                    }
			                    m_groupMap.put(GROUP_ATTR_MANEGE_PERMS, permList); // managed permissions for group
			                    m_permList = null;
			                    permList = null;
			            }
					} catch (Exception e) {
						if ( m_bDebugLogEnabled )
							log.debug("Exception occured ", e);
						throw new ConnectorException(e.toString());
					}
					if (m_bDebugLogEnabled)
						log.debug("After retrieving Account Group " + nativeIdentifier);
					if ( m_bDebugLogEnabled )
						exitMethod(mName);
					return m_groupMap;
	        } else {
        		throw new ConnectorException("Unhandled object type: " + objectType);
        	}
	        	
		} catch (ObjectNotFoundException obj) {
			throw obj;
		} catch (IOException e)
		{
			if ( m_bDebugLogEnabled )
		        log.debug("Exception occured ", e);
		    throw new ConnectorException(e);
		} catch (Exception e)
		{
			if ( m_bDebugLogEnabled )
		        log.debug("Exception occured ", e);
		    throw new ConnectorException(e);
		}
	}
	
	public void manageOnePermission(String name, String perm, String action) throws ConnectorException // action = remove
	{
		String mName = "manageOnePermission()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    try
	    {	    	
	    	// Deletes one inline policy by name; the action decides whether name is sent as
	    	// UserName or GroupName.
	    	Map<String, String> authParams = new HashMap<String, String>(); 
	    	HttpURLConnection urlConn = null;
	    	authParams.put(ACTION, action);
	    	authParams.put(PNAME, perm);
	    	if (action.equalsIgnoreCase(ACTION_ACCT_PERM_DEL))
	    	{
	    		authParams.put(ATTR_NAME, name);
	    	}
	    	else if (action.equalsIgnoreCase(ACTION_GROUP_PERM_DEL))
	    	{
	    		authParams.put(GROUP_ATTR_NAME, name);
	    	}
	    		
	    	if (m_bDebugLogEnabled)
				log.debug("Before removing Permission " + perm + " from " + name);
	    	
			urlConn = buildAndSendRequest(authParams);
			if (urlConn.getResponseCode() != 200)
		    {  
		        parseXML(urlConn, ACTION_PARSE_ERROR);                    
		        throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
		    }                     	   
		  
	        if (m_bDebugLogEnabled)
	        	log.debug("Permission " + perm + " removed from " + name + " successfully");
	        
	        urlConn.disconnect();  
	        
	    } catch (Exception e) {
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	
	    	throw new ConnectorException(e);
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	}
	
	public void manageOneEntitlement(String userName, String groupName, String action) throws ConnectorException // action = remove or add
	{
		String mName = "manageOneEntitlement()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    try
	    {
	    	// Both user and group names go in every request; action is AddUserToGroup or
	    	// RemoveUserFromGroup.
	    	Map<String, String> authParams = new HashMap<String, String>(); 
	    	HttpURLConnection urlConn = null;
	    	authParams.put(ACTION, action);
	    	authParams.put(ATTR_NAME, userName);
	    	authParams.put(GROUP_ATTR_NAME, groupName);
	    	urlConn = buildAndSendRequest(authParams);
			if (urlConn.getResponseCode() != 200)
		    {  
		        parseXML(urlConn, ACTION_PARSE_ERROR);                    
		        throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
		    } 	    	
	    	urlConn.disconnect();  
	        
	    } catch (Exception e) {
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	
	    	throw new ConnectorException(e);
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	}
	
	public Result setPassword1(String nativeIdentifier, String newPasswd,
			String action) throws ConnectorException, ObjectNotFoundException
	{
		String mName = "setPassword1()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    
	    // Failures come back as a Failed result carrying the message, not as exceptions; the
	    // password travels in the POST body.
	    Result result = new Result(Result.Status.Committed);
	    
	    try
	    {
	    	Map<String, String> authParams = new HashMap<String, String>(); 
	    	HttpURLConnection urlConn = null;	    	
        	authParams.put(ACTION, action);
			authParams.put(ATTR_NAME, nativeIdentifier);
			authParams.put(ATTR_PASSWD, newPasswd);
			urlConn = buildAndSendRequest(authParams);
			if (urlConn.getResponseCode() != 200)
		    {  
		        parseXML(urlConn, ACTION_PARSE_ERROR);                    
		        throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
		    }	    	
	    	urlConn.disconnect(); 
	    	
	    } catch (Exception e) {
	    	
	    	result.setStatus(Result.Status.Failed);
			result.add(e.getMessage());
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	    	
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	    
	    return result;
	}
	
	/**
     * This method sets password
     * @param String nativeIdentifier
     * @param String newPassword
     * @param String currentPassword
     * @param Date expiration
     * @param Map<String,Object> options
     * @return Result result
     */
	public Result setPassword(String nativeIdentifier, String newPassword,
			                  String currentPassword, Date expiration,
			                  Map<String,Object> options)
	throws ConnectorException, ObjectNotFoundException
	{
		String mName = "setPassword()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    
	    Result result = new Result(Result.Status.Committed);
	    
	    try
	    {
	    	if (m_bDebugLogEnabled)
            	log.debug("Before resetting password for " + nativeIdentifier);
	    	
	    	// m_accountMap is cleared so that, after GetLoginProfile, any content means a profile
	    	// exists. An existing password is then reset; otherwise a profile is created.
	    	m_accountMap.clear();
	    	
            getOneSecurityCredential(nativeIdentifier, ACTION_PASSWD_GET);            
            if (m_accountMap != null && !m_accountMap.isEmpty()) {
            	result = setPassword1(nativeIdentifier, newPassword, ACTION_PASSWD_RESET);
            } else {
            	result = setPassword1(nativeIdentifier, newPassword, ACTION_PASSWD_SET);
            }	
                                
            if (m_bDebugLogEnabled)
            	log.debug("Password for " + nativeIdentifier + " reset successfully");
            
	    } catch (Exception e) {
	    	
	    	result.setStatus(Result.Status.Failed);
			result.add(e.getMessage());
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);
	    }
	    
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	    return result;
	}
	
	/**
     * This method creates object
     * @param String nativeIdentifier
     * @param List attributes
     * @return Map Result
     */
	public Result create(String nativeIdentifier, List<Item> items)
	throws ConnectorException, ObjectAlreadyExistsException
	{
		String mName = "create()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    
	    Result result = new Result(Result.Status.Committed);
	    try
        {
	    	// Items are scanned once. A later item with the same name overwrites an earlier one,
	    	// and Groups may be a single string or a list.
	    	List<String> group = new ArrayList<String>();	    	
        	String path = null;
        	String passwd = null;
		Map<String, String> authParams = new HashMap<String, String>();
        	
        	for (Item item : items)
        	{
        		if (item.getName().equalsIgnoreCase(ATTR_GROUPS))
        		{       			
        			if (item.getValue() instanceof String)
        			{
        				group.add((String)item.getValue());
        			} else
        			{
        				group = (List<String>) item.getValue();
        			}
        			if (m_bDebugLogEnabled)
        				log.debug("Group : " + group);
        		}
        		if (item.getName().equalsIgnoreCase(PATH))
        		{
        			path = (String)item.getValue();
        			if (m_bDebugLogEnabled)
        				log.debug("Path : " + path);
        		}
        		if (item.getName().equalsIgnoreCase(PASSWD) || item.getName().equalsIgnoreCase(PASSWORD))
        		{
        			passwd = (String)item.getValue();
        		}        			
				
        	}
        	
        	if("account".equals(objectType)) {
        		if (m_bDebugLogEnabled)
    				log.debug("Before creating Account => " + nativeIdentifier);        	
    			authParams.put(ACTION, ACTION_ACCT_ADD);
    			authParams.put(ATTR_NAME, nativeIdentifier);
    		} else if("group".equals(objectType)) {
    			if (m_bDebugLogEnabled)
    				log.debug("Before creating Account Group => " + nativeIdentifier);
    			authParams.put(ACTION, ACTION_GROUP_ADD);
    			authParams.put(GROUP_ATTR_NAME, nativeIdentifier);
    		} else {
        		throw new ConnectorException("Unhandled object type: " + objectType);
        	}
        	
			if(path != null)
			{
				authParams.put(PATH, path);
			}
        			   	
		    // Create the account or group
		    HttpURLConnection urlConn = buildAndSendRequest(authParams);
		    // On an error reply, the parsed code and message fail the whole result.
		    if (urlConn.getResponseCode() != 200)
	        {  
	            parseXML(urlConn, ACTION_PARSE_ERROR); 
	            printResponseXML(urlConn);
	            throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
	        }	
		    
			if (("account".equals(objectType)))
		    {
				if (m_bDebugLogEnabled)
					log.debug("Account " + nativeIdentifier + " created successfully");
				urlConn.disconnect();
								
				// The password step's Result replaces the committed one, so a failed password
				// turns the result Failed even though the user was created.
				if (passwd != null)
				{
					if (m_bDebugLogEnabled)
						log.debug("Before setting password for " + nativeIdentifier);
					
					result = setPassword1(nativeIdentifier,passwd,ACTION_PASSWD_SET);
								
					if (m_bDebugLogEnabled)
						log.debug("Password for " + nativeIdentifier + " set successfully");
				}     			
				
				// Group assignments that fail are logged and skipped, so creation still succeeds
				// with fewer memberships.
				for ( String grp : group)
				{
					try
					{
						if (m_bDebugLogEnabled)
							log.debug("Before assigning Entitlement " + grp + " to " + nativeIdentifier);
						
						manageOneEntitlement(nativeIdentifier, grp, ACTION_ENTITLEMENTS_ADD);
						
						if (m_bDebugLogEnabled)
							log.debug("Entitlement " + grp + " assigned to " + nativeIdentifier + " successfully");
					} catch (Exception e) {
						if ( m_bDebugLogEnabled )
							log.debug("Exception ", e);	
					}
				}
				
				// The returned object is read back from the service and is the shared
				// m_accountMap.
				Map<String, Object> map = read(nativeIdentifier);
				result.setObject(map);	                              
		        
		    } else if("group".equals(objectType))
		    {
		    	if (m_bDebugLogEnabled){
				log.debug("Account Group " + nativeIdentifier + " created successfully");
				}
		    	urlConn.disconnect();
				
		    } else {
        		throw new ConnectorException("Unhandled object type: " + objectType);
        	}	
		    
        } catch(Exception e){   
            result.setStatus(Result.Status.Failed);
			result.add(e.getMessage());
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);
        }
	    if ( m_bDebugLogEnabled )
	    	exitMethod(mName);
	    return result;
	}
	
	public void manageAllEntitlements(String nativeId, Item item, String action) throws ConnectorException
	{
		String mName = "manageAllEntitlements()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    try
	    {
	    	// Accepts one group name or a list of them and stops at the first failure, leaving
	    	// earlier changes in place.
	    	List<String> group = new ArrayList<String>();
        	if (item.getValue() instanceof String)
			{
				group.add((String)item.getValue());
			} else
			{
				group = (List<String>) item.getValue();
			}
			if (m_bDebugLogEnabled)
				log.debug("Group : " + group);
			for ( String grp : group)
			{
				try
				{
					if (m_bDebugLogEnabled)
						log.debug("Before assigning/removing Entitlement " + grp + " to/from " + nativeId);
					
					manageOneEntitlement(nativeId, grp, action);
					
					if (m_bDebugLogEnabled)
						log.debug("Entitlement " + grp + " assigned/removed to/from " + nativeId + " successfully");
				} catch (Exception e) {
					if ( m_bDebugLogEnabled )
						log.debug("Exception ", e);	
					throw new ConnectorException(e);
				}
			}
		} catch (ObjectNotFoundException obj) {
	    	throw obj;
	    } catch (Exception e){	    	
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	    	
	    	throw new ConnectorException(e);
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	}
	
	/**
     * This method updates object
     * @param String nativeIdentifier
     * @param List attributes
     * @return Result result
     */
	public Result update(String nativeIdentifier, List<Item> items)
	throws ConnectorException, ObjectNotFoundException
	{
		String mName = "update()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    Result result = new Result(Result.Status.Committed);
	    try
        { 		
            String nPath = null;
            String nName = null;
            Map<String, String> authParams = new HashMap<String, String>();
            // With null items nothing is sent and the result stays Committed.
            if (items != null) {
	            for (Item item : items)
	            {
	            	Item.Operation op = item.getOperation();
	            	switch (op)
	            	{
		            	// Add and Remove treat the item's value as group names, whatever the item
		            	// is called.
		            	case Add:
		            		if (m_bDebugLogEnabled)
		            			log.debug("Inside assign entitlement : " + item.getValue());
		            		manageAllEntitlements(nativeIdentifier, item, ACTION_ENTITLEMENTS_ADD);
		            		break;
		            	case Remove:
		            		if (m_bDebugLogEnabled)
		            			log.debug("Inside remove entitlement : " + item.getValue());
		            		manageAllEntitlements(nativeIdentifier, item, ACTION_ENTITLEMENTS_DEL);
		                    break;
		            	case Set:
		            		if (m_bDebugLogEnabled)
		                		log.debug("Inside change " + item.getName() + " to " + item.getValue());
		                    // Name and path changes are only collected here; they are applied
		                    // together in one request after the loop.
		                    if (item.getName().equalsIgnoreCase(ATTR_NUNAME) || item.getName().equalsIgnoreCase(GROUP_ATTR_NGNAME))
		                    {
		                    	nName = (String)item.getValue();
		                    	if (m_bDebugLogEnabled)
		                    		log.debug("New Name : " + nName);
		                    }
		                    else if (item.getName().equalsIgnoreCase(PATH))
		                    {
		                    	nPath =(String)item.getValue();
		                    	if (m_bDebugLogEnabled)
		                    		log.debug("New Path : " + nPath);
		                    }
		                    else if (item.getName().equalsIgnoreCase(ATTR_GROUPS))
			            	{
		                    	// Set on Groups replaces all memberships: the current groups are
		                    	// listed into m_entList, each is removed, then the given ones are
		                    	// added.
		                    	getEntitlements(nativeIdentifier, ACTION_ACCT_GET);
		                        removeEntitlements(nativeIdentifier);
		                        manageAllEntitlements(nativeIdentifier, item, ACTION_ENTITLEMENTS_ADD);
			            	}
		                    break;
		                 default:
		                    // An unknown operation lands in the catch below and becomes a Failed
		                    // result.
		                    throw new IllegalArgumentException("Unknown operation: " + op);
	            	}
	            }
            
	            // Example: for user a, Set NewUserName=b and Set Path=/x/ send one UpdateUser with
	            // UserName=a, NewUserName=b and NewPath=/x/; the result object then holds
	            // UserName=b and Path=/x/.
	            if (nName != null || nPath != null)
	            {
	            	if("account".equals(objectType)) {
	            		if (m_bDebugLogEnabled)
		    				log.debug("Before updating Account => " + nativeIdentifier);        	
		    			authParams.put(ACTION, ACTION_ACCT_UPD);
		    			authParams.put(ATTR_NAME, nativeIdentifier);
		    			if(nName != null)
						{
		    				authParams.put(ATTR_NUNAME, nName);
						}
		    		} else if("group".equals(objectType)) {
		    			if (m_bDebugLogEnabled)
		    				log.debug("Before updating Account Group => " + nativeIdentifier);
		    			authParams.put(ACTION, ACTION_GROUP_UPD);
		    			authParams.put(GROUP_ATTR_NAME, nativeIdentifier);
		    			if(nName != null)
						{
		    				authParams.put(GROUP_ATTR_NGNAME, nName);
						}
		    		} else {
		        		throw new ConnectorException("Unhandled object type: " + objectType);
		        	}
			    	
	            	if(nPath != null)
					{
						authParams.put(NPATH, nPath);
					}
	            	
					HttpURLConnection urlConn = buildAndSendRequest(authParams);
					if (urlConn.getResponseCode() != 200)
				    {  
						parseXML(urlConn, ACTION_PARSE_ERROR); 
				        throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
				    }
					
					// The result object holds only the changed values, keyed by the attribute
					// names read uses.
					Map<String, Object> obj = new HashMap<String, Object>();					
			    	if(("account".equals(objectType)))
					{
			    		if (m_bDebugLogEnabled)
							log.debug("Account " + nativeIdentifier + " updated successfully");
		    			urlConn.disconnect();
		    			if (nName != null)
		    				obj.put(ATTR_NAME, nName);	    			
					} else if(("group".equals(objectType)))
					{
						if (m_bDebugLogEnabled)
						log.debug("Account Group " + nativeIdentifier + " updated successfully");
		    			urlConn.disconnect();
		    			if (nName != null)
		    				obj.put(GROUP_ATTR_NAME, nName);			    			
					} else {
		        		throw new ConnectorException("Unhandled object type: " + objectType);
		        	}	
					if (nPath != null)
						obj.put(PATH, nPath);
					if (nName != null || nPath != null)
						result.setObject(obj);				    	   
					
	            }
            }
        } catch (Exception e){    
        	result.setStatus(Result.Status.Failed);
			result.add(e.getMessage());
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);
        }
	    if ( m_bDebugLogEnabled )
	    	exitMethod(mName);
	    return result;
	}
	
	public void removePermissions(String nativeId, String action) throws ConnectorException
	{
		String mName = "removePermissions()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    try
	    {	    	
	    	// Works on m_permList from a prior getPermissions call. Each target is deleted by
	    	// name, failures are logged and skipped, and the list is dropped afterwards.
	    	if(m_permList != null && !m_permList.isEmpty())
	        { 	        	
	        	for (Permission perm : m_permList)
				{
					try
					{
						manageOnePermission(nativeId, perm.getTarget().toString(), action);
					} catch (Exception e) {
						if ( m_bDebugLogEnabled )
							log.debug("Exception ", e);	
					}     		
				}
	        	m_permList = null;
	        }    		
	    } catch (ObjectNotFoundException obj) {
	    	throw obj;
	    } catch (Exception e) {
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	
	    	throw new ConnectorException(e);
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	}
	
	public void removeEntitlements(String nativeId) throws ConnectorException
	{
		String mName = "removeEntitlements()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    try
	    {	    		    	
	        // Works on m_entList from a prior getEntitlements call. For an account the entries are
	        // group names; for a group they are user names, so the argument order is swapped to
	        // keep the user first.
	        if(m_entList != null && !m_entList.isEmpty())
	        {  
	            for (String ent : m_entList) {
	            	try
	            	{
					    if("account".equals(objectType)) {
					    	if (m_bDebugLogEnabled)
						    	log.debug("Before removing Entitlement " + ent + " from " + nativeId);
						    manageOneEntitlement(nativeId, ent, ACTION_ENTITLEMENTS_DEL);
						    if (m_bDebugLogEnabled)
						        log.debug("Entitlement " + ent + " removed from " + nativeId + " successfully");
	                    } else if("group".equals(objectType)) {
	                    	if (m_bDebugLogEnabled)
						    	log.debug("Before removing Entitlement " + nativeId + " from " + ent);
						    manageOneEntitlement(ent, nativeId, ACTION_ENTITLEMENTS_DEL);
						    if (m_bDebugLogEnabled)
						        log.debug("Entitlement " + nativeId + " removed from " + ent + " successfully");
	                    }
	            	} catch (Exception e) {
	            		if ( m_bDebugLogEnabled )
							log.debug("Exception ", e);	
	            	}
	            }
	            m_entList = null;
	        }    		
	    } catch (ObjectNotFoundException obj) {
	    	throw obj;
	    } catch (Exception e) {
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	
	    	throw new ConnectorException(e);
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	}
	
	/**
     * This method deletes object
     * @param String nativeIdentifier
     * @param Map<String,Object> options
     * @return Result result
     */
	public Result delete(String nativeIdentifier, Map<String,Object> options)
	throws ConnectorException, ObjectNotFoundException
	{
		String mName = "delete()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    Result result = new Result(Result.Status.Committed);
	    try
        { 
	    	Map<String, String> authParams = new HashMap<String, String>();    	
	    	
	    	if("account".equals(objectType)) {
	    		try
	    		{
	    			// A user's group memberships, inline policies and credentials are removed
	    			// before DeleteUser is sent. A failure in any of these steps fails the delete
	    			// before the user itself is touched.
	    			getEntitlements(nativeIdentifier, ACTION_ACCT_GET);
	    			removeEntitlements(nativeIdentifier);
		    		getPermissions(nativeIdentifier, ACTION_ACCT_GET);  
		    		removePermissions(nativeIdentifier, ACTION_ACCT_PERM_DEL);
		    		manageAllSecurityCredentials(nativeIdentifier,DELETE);
	    		} catch (Exception e) {
	    			if ( m_bDebugLogEnabled )
	    	            log.debug("Exception occured ", e);		    	
	    	    	throw new ConnectorException(e.toString());
	    		}	    		
	    		if (m_bDebugLogEnabled)
					log.debug("Before deleting Account => " + nativeIdentifier);
	    		authParams.put(ACTION, ACTION_ACCT_DEL);
    			authParams.put(ATTR_NAME, nativeIdentifier);
    		} else if("group".equals(objectType)) {    			
    			try
    			{
    				// A group loses its members and inline policies before DeleteGroup is sent.
    				getEntitlements(nativeIdentifier, ACTION_GROUP_GET);
    				removeEntitlements(nativeIdentifier);
	        		getPermissions(nativeIdentifier,ACTION_GROUP_GET);
	        		removePermissions(nativeIdentifier, ACTION_GROUP_PERM_DEL);    				
                } catch (Exception e) {
                	if ( m_bDebugLogEnabled )
                        log.debug("Exception occured ", e);                    
                    throw new ConnectorException(e.toString());    				
                }	        		
	    		if (m_bDebugLogEnabled)
    				log.debug("Before deleting Account Group => " + nativeIdentifier);    			
    			authParams.put(ACTION, ACTION_GROUP_DEL);
    			authParams.put(GROUP_ATTR_NAME, nativeIdentifier);
    		} else {
        		throw new ConnectorException("Unhandled object type: " + objectType);
        	}
	    		    	
	        // Only now is the object itself deleted, with the Action and name set in the branch
	        // above.
	        HttpURLConnection urlConn = buildAndSendRequest(authParams);
	        if (urlConn.getResponseCode() != 200)
		    {  
		        parseXML(urlConn, ACTION_PARSE_ERROR);
		        throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
		    }   
	        
	        if("account".equals(objectType)) {
	        	if (m_bDebugLogEnabled)
					log.debug("Account " + nativeIdentifier + " deleted successfully");
	        	urlConn.disconnect();
	        } else if("group".equals(objectType)) {
	        	if (m_bDebugLogEnabled)
					log.debug("Account Group " + nativeIdentifier + " deleted successfully");
	        	urlConn.disconnect();        		
	        } else {
        		throw new ConnectorException("Unhandled object type: " + objectType);
        	}		
	        
        } catch(Exception e){
            result.setStatus(Result.Status.Failed);
			result.add(e.getMessage());
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	    	
        }
	    if ( m_bDebugLogEnabled )
	    	exitMethod(mName);
	    return result;
	}
	
	public void manageOneSecurityCredential(String userName, String action, String mode) 
    		throws ConnectorException {
    	String mName = "manageOneSecurityCredential()";
    	if ( m_bDebugLogEnabled )
    		enterMethod(mName);
    	try {
    		Map<String, String> authParams = null;
    		HttpURLConnection urlConn = null;    		
    		
    		// Acts on m_credList from a prior listing, except for login profile deletion, which
    		// needs no list. mode decides the loop: Active turns on the first Inactive entry and
    		// stops; Inactive turns off every Active key or certificate and every listed MFA
    		// device; Delete removes every entry.
    		if (!action.equalsIgnoreCase(ACTION_PASSWD_UPD)) {
	            Iterator<Map<String, Object>> i = m_credList.iterator();
	            Map<String, Object> entry = null;
	            while (i.hasNext()) {
	            	entry = i.next();
	            	// Active mode never reaches MFA devices, whose entries carry no Status,
	            	// because manageAllSecurityCredentials lists devices only for Inactive and
	            	// Delete.
	            	if (mode.equalsIgnoreCase(ACTIVE)) {
		            	if (entry.get(ATTR_STATUS).equals(INACTIVE)) {
		            		authParams = new HashMap<String, String>();
		        			authParams.put(ACTION, action);
		        			authParams.put(ATTR_NAME, userName);
		        			if (action.equalsIgnoreCase(ACTION_KEYS_UPD))
		        				authParams.put(ATTR_KEYID, entry.get(ATTR_KEYID).toString());
		        			if (action.equalsIgnoreCase(ACTION_CERTS_UPD))
		        				authParams.put(ATTR_CERTID, entry.get(ATTR_CERTID).toString());
			                authParams.put(ATTR_STATUS, mode);
			                if (m_bDebugLogEnabled)
			                	log.debug("Before  " + action + " " + mode + " for " + userName);
			                urlConn = buildAndSendRequest(authParams);
			                if (urlConn.getResponseCode() == 200)
			                {
			                	if (m_bDebugLogEnabled)
			                		log.debug("After " + action + " " + mode + " for " + userName);
			                	urlConn.disconnect();
			                }			                
			                // The status is kept after disconnect, so this second check reads the
			                // same code; a non-200 reply parses the error and stops the loop.
			                if (urlConn.getResponseCode() != 200)
			                {
			                	parseXML(urlConn, ACTION_PARSE_ERROR);
			                	throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
			                }
			                break;
		            	}            	
		            } else if (mode.equalsIgnoreCase(INACTIVE)) {
		            	// An MFA device has no Status; every one listed is deactivated.
		            	if (action.equalsIgnoreCase(ACTION_MFADEVICES_UPD) || entry.get(ATTR_STATUS).equals(ACTIVE)) {
		            		authParams = new HashMap<String, String>();
		        			authParams.put(ACTION, action);
		        			authParams.put(ATTR_NAME, userName);
		        			if (action.equalsIgnoreCase(ACTION_KEYS_UPD))
		        			{
		        				authParams.put(ATTR_KEYID, entry.get(ATTR_KEYID).toString());
					            authParams.put(ATTR_STATUS, mode);
		        			}
		        			if (action.equalsIgnoreCase(ACTION_CERTS_UPD))
		        			{
		        				authParams.put(ATTR_CERTID, entry.get(ATTR_CERTID).toString());
			            		authParams.put(ATTR_STATUS, mode);
		        			}
		            		if (action.equalsIgnoreCase(ACTION_MFADEVICES_UPD))
		            			authParams.put(ATTR_MFADSNO, entry.get(ATTR_MFADSNO).toString());
		            		if (m_bDebugLogEnabled)
			                	log.debug("Before  " + action + " " + mode + " for " + userName);
		            		urlConn = buildAndSendRequest(authParams);
		            		if (urlConn.getResponseCode() == 200)	
		            		{
		            			if (m_bDebugLogEnabled)
		            				log.debug("After " + action + " " + mode + " for " + userName);
		            			urlConn.disconnect();
		            		}			                
			                if (urlConn.getResponseCode() != 200)
			                {
			                	parseXML(urlConn, ACTION_PARSE_ERROR);
			                	throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
			                }
			                continue;
		            	}
		            } else if (mode.equalsIgnoreCase(DELETE)) {
		            	authParams = new HashMap<String, String>();
	        			authParams.put(ACTION, action);
	        			authParams.put(ATTR_NAME, userName);
	        			if (action.equalsIgnoreCase(ACTION_KEYS_DEL))
	        				authParams.put(ATTR_KEYID, entry.get(ATTR_KEYID).toString());
	        			if (action.equalsIgnoreCase(ACTION_CERTS_DEL))
	        				authParams.put(ATTR_CERTID, entry.get(ATTR_CERTID).toString());
	            		// In Delete mode, MFA devices use the deactivate action with their serial
	            		// number.
	            		if (action.equalsIgnoreCase(ACTION_MFADEVICES_UPD))
	            			authParams.put(ATTR_MFADSNO, entry.get(ATTR_MFADSNO).toString());
	            		if (m_bDebugLogEnabled)
		                	log.debug("Before  " + action + " " + mode + " for " + userName);
	            		urlConn = buildAndSendRequest(authParams);
	            		if (urlConn.getResponseCode() == 200)	
	            		{
	            			if (m_bDebugLogEnabled)
	            				log.debug("After " + action + " " + mode + " for " + userName);
	            			urlConn.disconnect();
	            		}			                
		                if (urlConn.getResponseCode() != 200)
		                {
		                	parseXML(urlConn, ACTION_PARSE_ERROR);
		                	throw new ConnectorException("Error Code " + m_nResponseCode + " - " + m_sErrCode + " - " + m_sErrMsg);
		                }
		                continue;
		            }
	            }
    		} else
    		{
    			authParams = new HashMap<String, String>();
    			authParams.put(ACTION, action);
    			authParams.put(ATTR_NAME, userName);
    			if (m_bDebugLogEnabled)
                	log.debug("Before  " + action + " " + mode + " for " + userName);
    			
    			// DeleteLoginProfile may answer 409; the loop resends until another code comes
    			// back or MAX_RETRY retries are spent.
    			urlConn = buildAndSendRequest(authParams);
    			// Retry up to MAX_RETRY times while error code 409 is received
    			int retryCount = 0;
    			int respCode = 200 ;
    			while ((respCode = urlConn.getResponseCode()) == 409 && retryCount < MAX_RETRY) {
    				if (log.isWarnEnabled()) {
    					log.warn("Response code for delete login profile is " + respCode);
    					printResponseXML(urlConn);
    				}					
    				// Drop the signing parameters added by the previous request
    				if ( !Util.isEmpty(authParams))
    				{
    					// buildAndSendRequest left Version, Timestamp, Signature and the other
    					// signing parameters in the map, so it is rebuilt with just Action and
    					// UserName to get a fresh timestamp and signature.
    					authParams.clear();
                		authParams.put(ACTION, action);
                		authParams.put(ATTR_NAME, userName);
    				}
    				urlConn = buildAndSendRequest(authParams);
    				retryCount++;
    			}
    			
                // A 409 reply was already logged inside the loop, so only other failures are
                // logged here.
                if ((urlConn.getResponseCode() != 200) && (urlConn.getResponseCode() != 409)) {
                    printResponseXML(urlConn);
                }
    			
    			// respCode holds the last status: 409 then 200 leaves 200 with retryCount 1, while
    			// eight 409 replies leave 409 and end in this exception.
    			if (respCode != 200)
    				throw new ConnectorException("Error Code " + respCode + " for " + action + " of " + userName);
    			if (urlConn.getResponseCode() == 200)
    			{
    				if (m_bDebugLogEnabled)
    					log.debug("After " + action + " " + mode + " for " + userName);

    					urlConn.disconnect();
    				
    			}
    		}    		
		    
    	} catch (IOException e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        } catch (Exception e)
        {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
    	
    	if ( m_bDebugLogEnabled )
    		exitMethod(mName);		
    }
	
	public boolean manageAllSecurityCredentials(String userName, String state) throws ConnectorException
	{
		String mName = "manageAllSecurityCredentials()";
        if ( m_bDebugLogEnabled )
			enterMethod(mName);
        boolean result = false;
        try
        {        	
        	// The map is reset and seeded with *disabled* because the handler compares that key
        	// when it reads statuses.
        	m_accountMap.clear();
        	m_accountMap.put("*disabled*",new Boolean(true));
        	
        	getOneSecurityCredential(userName, ACTION_KEYS_GET);
            if (m_credList != null && !m_credList.isEmpty())
            {
            	// result turns true when keys or certificates exist, whatever mode is applied to
            	// them.
            	result = true;
            	if (state.equalsIgnoreCase(DELETE))
            		manageOneSecurityCredential(userName, ACTION_KEYS_DEL, state);
            	else
            		manageOneSecurityCredential(userName, ACTION_KEYS_UPD, state);
            	m_credList = null;
            }
            
            getOneSecurityCredential(userName, ACTION_CERTS_GET);
            if (m_credList != null && !m_credList.isEmpty())
            {
            	result = true;
            	if (state.equalsIgnoreCase(DELETE))
            		manageOneSecurityCredential(userName, ACTION_CERTS_DEL, state);
            	else
            		manageOneSecurityCredential(userName, ACTION_CERTS_UPD, state);
            	m_credList = null;
            }
            
            // Password and MFA devices are touched only when disabling or deleting; enabling never
            // restores them.
            if (state.equalsIgnoreCase(INACTIVE) || state.equalsIgnoreCase(DELETE))
            {
            	getOneSecurityCredential(userName, ACTION_PASSWD_GET);
	            // ATTR_HASPASS is present only when GetLoginProfile answered 200.
	            if (m_accountMap.get(ATTR_HASPASS) != null)
	            {
	            	manageOneSecurityCredential(userName, ACTION_PASSWD_UPD, state);
	            } 
	            
	            getOneSecurityCredential(userName, ACTION_MFADEVICES_GET);
	            if (m_credList != null && !m_credList.isEmpty())
	            {
	            	manageOneSecurityCredential(userName, ACTION_MFADEVICES_UPD, state);
	            	m_credList = null;
	            } 
            }
        } catch (ObjectNotFoundException obj) {
        	throw obj;
        } catch (Exception e) {
        	if ( m_bDebugLogEnabled )
        		log.debug("Exception occured ", e);
            throw new ConnectorException(e);
        }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	    return result;
	}
	
	public Result enable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		String mName = "enable()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    
	    Result result = new Result(Result.Status.Committed);
	    try
	    {	    	
	    	// Enabling reports failure when the user has neither keys nor certificates, even if a
	    	// password exists.
	    	if (!manageAllSecurityCredentials(nativeIdentifier,ACTIVE))
	        {	        	
	    	    String err = "No Access Keys and Signing Certificates exist, Set the password to enable the Account!!";	    	    
	    		result.setStatus(Result.Status.Failed);
				result.add(err);
	        }  		
	    } catch (Exception e) {
	    	
	    	result.setStatus(Result.Status.Failed);
			result.add(e.getMessage());
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	    	
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	    return result;
	}
	
	public Result disable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		String mName = "disable()";
	    if ( m_bDebugLogEnabled )
			enterMethod(mName);
	    
	    Result result = new Result(Result.Status.Committed);
	    try
	    {	    	
	    	// The boolean from manageAllSecurityCredentials is not checked, so a user with nothing
	    	// to turn off still gets a Committed result.
	    	manageAllSecurityCredentials(nativeIdentifier, INACTIVE);
	    } catch (Exception e) {
	    	
	    	result.setStatus(Result.Status.Failed);
			result.add(e.getMessage());
	    	if ( m_bDebugLogEnabled )
	            log.debug("Exception occured ", e);	    	
	    }
	    if ( m_bDebugLogEnabled )
			exitMethod(mName);
	    return result;
	}
	
	
}
