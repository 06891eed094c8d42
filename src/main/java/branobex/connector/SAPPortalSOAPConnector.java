/*
 * Reads and writes portal user accounts and roles by posting form-encoded HTTP requests, with
 * Basic authentication, to servlet paths under the configured host and parsing the JSON replies.
 * getObject and iterateObjects set schemaType and call getJsonArray, which builds the fetch URL,
 * calls fireGetObjectRequest and reads the session markers in the reply. SAPPortalIterator pages
 * through accounts one search character at a time and resends session cookies between chunks.
 * provision routes each request through handleObjectRequest to create, modify, delete, enable or
 * disable, which build a form body with iterateAttributeObject and send it with fireRequest.
 * Instance fields such as _op, schemaType, charCount, _no_rows_now and _cookieStore carry state
 * between these calls.
 */
package branobex.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/*
 * 	This class contains methods to read and write SAP user accounts through the SAP Enterprise Portal Web Service 
 */
public class SAPPortalSOAPConnector extends AbstractConnector {
	/**
	 * The constructor also reads the debug level of this log once, to turn on request logging and
	 * the server-side log flag.
	 */
	private static Log log = LogFactory.getLog(SAPPortalSOAPConnector.class);
	public static final String CONNECTOR_TYPE = "SAP Portal - UMWebService";

	public static final String CONFIG_SEARCH_VALUE = "searchValue";
	public static final String CONFIG_SEARCH_MODE = "searchMode";
	public static final String CONFIG_SEARCH_CASE_SENSITIVE = "caseSensitive";
	public static final String CONFIG_SEARCH_MAX_RESULT = "maxResult";
	/**
	 * Response header name that getSessionCookies matches case-insensitively when it collects
	 * cookies after a chunked fetch.
	 */
	private static final String SET_COOKIE = "Set-Cookie";
	// These are the strings used to separate names/values in a cookie string
	private static final String COOKIE_VALUE_DELIMITER = ";";
	/**
	 * Joins stored cookies into one Cookie header on later chunk requests. For example, a store
	 * holding A=1 and B=2 is sent as "A=1; B=2", in HashMap iteration order.
	 */
	private static final String SET_COOKIE_SEPARATOR = "; ";
	private static final char NAME_VALUE_SEPARATOR = '=';

	/**
	 * These names serve both as schema attribute names in resource objects and as form parameter
	 * names in requests. Some keys in the JSON replies differ (uniqueID, validToDate,
	 * validFromDate, lockedStatus, groupList, roleOfUser), and buildResourceObject maps them onto
	 * these names.
	 */
	private static final String ATTR_UNIQUE_ID = "uniqueId";
	private static final String ATTR_UNIQUE_NAME = "uniqueName";	
	private static final String ATTR_FIRSTNAME = "firstName";
	private static final String ATTR_LASTNAME = "lastName";
	private static final String ATTR_DISPLAYNAME = "displayName";
	private static final String ATTR_COMPANY = "company";
	private static final String ATTR_EMAIL = "email";
	private static final String ATTR_TITLE = "title";
	private static final String ATTR_PASSWORD = "password";
	private static final String ATTR_STREET = "street";
	private static final String ATTR_CITY = "city";
	private static final String ATTR_STATE = "state";
	private static final String ATTR_COUNTRY = "country";
	private static final String ATTR_ZIP = "zip";
	private static final String ATTR_FAX = "fax";
	private static final String ATTR_TELEPHONE = "telePhone";
	private static final String ATTR_CELLPHONE = "cellPhone";
	private static final String ATTR_DEPARTMENT = "department";
	private static final String ATTR_SALUTATION = "salutation";
	private static final String ATTR_JOBTITLE = "jobTitle";
	private static final String ATTR_PERSONID = "personID";
	private static final String ATTR_TIMEZONE = "timeZone";
	private static final String ATTR_CURRENCY = "currency";
	private static final String ATTR_LANGUAGE = "language";
	private static final String ATTR_SECURITY_TYPE = "securityType";
	private static final String ATTR_VALID_TO = "validTo";
	private static final String ATTR_VALID_FROM = "validFrom";
	private static final String ATTR_LOCK_STATUS = "lockStatus";
	private static final String ATTR_GROUPS = "groups";
	private static final String ATTR_ROLES = "roles";
	/**
	 * checkForOldSDA looks for this text inside an error message from the server; a match replaces
	 * the message with a deployment hint.
	 */
	private static final String ATTR_OLD_SDA_ERROR = "Error in Authentcation";

	/*
	 * Role Parameters
	 */
	private static final String ATTR_DESCRIPTION = "description";
	/**
	 * Role member lists. buildResourceObject maps differently named JSON keys onto these names,
	 * and requests send the lists under these names, comma-joined.
	 */
	private static final String ATTR_USER_MEMBERS = "userMembers";
	private static final String ATTR_GROUP_MEMBERS = "groupMembers";

	/**
	 * Both flags are set only in the constructor, from the debug level at that moment. bLogEnabled
	 * guards most debug output. bServletLog appends servletLog=true to every request: in the body
	 * for fireRequest and in the URL for fireGetObjectRequest.
	 */
	private boolean bLogEnabled = false;
	private boolean bServletLog = false;

	/**
	 * Configuration key for how many objects each fetch asks for. getJsonArray treats a value of 0
	 * as 500, the same as the declared default.
	 */
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	/**
	 * Optional prefixes for accounts and roles. iterateObjects appends "*" to the one matching the
	 * schema and sends it as the filter of every chunk, which also switches off the per-character
	 * account walk.
	 */
	public static final String CONFIG_ACCOUNT_PREFIX = "accountPrefix";
	public static final String CONFIG_ROLE_PREFIX = "rolePrefix";
	
	/**
	 * Operation and schema type belong to each connector instance. Each entry
	 * point sets them before calling getJsonArray or fireRequest, which read them.
	 */
	public Operations _op = Operations.UNKNOWN;
	/**
	 * getObject and iterateObjects set this from the schema. getJsonArray reads it to choose the
	 * account or group URL, and the iterator reads it to decide when paging ends. A schema of
	 * neither kind leaves the previous value in place; while it still holds UKNOWN, getJsonArray
	 * rejects the read.
	 */
	public SchemaType schemaType = SchemaType.UKNOWN;
	/**
	 * Holds the iterator most recently returned by iterateObjects.
	 */
	public SAPPortalIterator iterator = null;
	/**
	 * End-of-data flag for paging. getJsonArray sets it when the server reports an INVALID session
	 * or a filtered read returns no more than two elements. IterateNextPage sets it when an empty
	 * page leaves nothing more to ask for. iterateObjects clears it before the first page.
	 */
	public boolean _no_rows_now = false;
	/**
	 * Session value taken from a string element of a fetch reply: the text after its first colon.
	 * It is filled only while null and cleared again when the server marks the session INVALID.
	 */
	private String _sessionID = null;
	/**
	 * Maps cookie names to values, read from Set-Cookie headers of chunked fetches. The map is
	 * sent back as the Cookie header of the next chunk so the server keeps its place, and
	 * SAPPortalIterator.close empties it.
	 */
	private HashMap<String, String> _cookieStore = new HashMap<String, String>();
	/**
	 * Form argument that carries the end user's encoded credentials during authenticate.
	 * fireRequest uses it only when it is given no argument while _op is authenticate;
	 * authenticate clears it before and after the call.
	 */
	public String _authString = null;
	/**
	 * When an account request contains this attribute name, its value alone decides the preExpire
	 * parameter in iterateAttributeObject.
	 */
	private static final String CHANGE_PASSWORD_FLAG = "changePasswordRequired";
	/**
	 * The 36 starting characters that unfiltered account reads step through; charCount indexes
	 * into this array.
	 */
	private static final char[] SEARCH_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
			.toCharArray();

	/**
	 * Index of the next search character. getJsonArray increments it on each unfiltered account
	 * fetch and decrements it when the reply reports a UserListSize above zero, so the same
	 * character is asked for again. Example: at 0 the request carries 'a' and the count becomes 1.
	 * A UserListSize of 120 puts it back to 0, so the next fetch asks for 'a' again, while a
	 * UserListSize of 0 leaves it at 1 and the next fetch moves on to 'b'.
	 */
	private int charCount = 0;

	/**
	 * Debug state is read once here, so changing the log level later does not change bLogEnabled
	 * or bServletLog for this instance.
	 */
	public SAPPortalSOAPConnector(Application app) {
		super(app);
		if (log.isDebugEnabled()) {
			bLogEnabled = true;
			bServletLog = true;
		}
	}

	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/**
	 * Builds two schemas. The account schema is keyed and displayed by uniqueName and has roles
	 * and groups as multi-valued entitlement attributes. The group schema, named Role, is keyed by
	 * uniqueName, displayed by displayName and declares no attributes of its own.
	 */
	public List<Schema> getDefaultSchemas() {

		List<Schema> schemaList = new ArrayList<Schema>();

		Schema userSchema = new Schema(Connector.TYPE_ACCOUNT, "User");
		userSchema.setIdentityAttribute(ATTR_UNIQUE_NAME);
		userSchema.setDisplayAttribute(ATTR_UNIQUE_NAME);

		// Role attribute setting
		AttributeDefinition roledef = new AttributeDefinition(ATTR_ROLES,
				AttributeDefinition.TYPE_STRING);
		roledef.setMulti(true);
		roledef.setEntitlement(true);

		userSchema.addAttributeDefinition(roledef);

		// Group attribute setting
		AttributeDefinition groupdef = new AttributeDefinition(ATTR_GROUPS,
				AttributeDefinition.TYPE_STRING);
		groupdef.setMulti(true);
		groupdef.setEntitlement(true);

		userSchema.addAttributeDefinition(groupdef);

		schemaList.add(userSchema);

		Schema groupSchema = new Schema(Connector.TYPE_GROUP, "Role");

		groupSchema.setIdentityAttribute(ATTR_UNIQUE_NAME);
		groupSchema.setDisplayAttribute(ATTR_DISPLAYNAME);

		schemaList.add(groupSchema);

		return schemaList;
	}

	/**
	 * Declares the configuration settings: user and password, host as the base URL that createUrl
	 * extends with servlet paths, the two filter strings, the role and account prefixes read by
	 * iterateObjects, and the chunk size with a declared default of 500.
	 */
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user",
				AttributeDefinition.TYPE_STRING, "", false, "j2ee_admin"));
		config.add(new AttributeDefinition("password",
				AttributeDefinition.TYPE_SECRET, ""));
		config.add(new AttributeDefinition("host",
				AttributeDefinition.TYPE_STRING, "", true, "https://HOST:PORT"));
		config.add(new AttributeDefinition("account.filterString",
				AttributeDefinition.TYPE_STRING, ""));
		config.add(new AttributeDefinition(
				"group.filterString",
				AttributeDefinition.TYPE_STRING, ""));
		config.add(new AttributeDefinition(CONFIG_ROLE_PREFIX,
				AttributeDefinition.TYPE_STRING, ""));
		config.add(new AttributeDefinition(CONFIG_ACCOUNT_PREFIX,
				AttributeDefinition.TYPE_STRING, ""));

		config.add(new AttributeDefinition(
				CHUNK_SIZE_TO_FETCH,
				AttributeDefinition.TYPE_INT,
				"attribute which is used for getting n number of data in one chunk while iteration",
				false, 500));
		return config;
	}

	/**
	 * No optional features are reported, so the returned list is always empty.
	 */
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();

		return features;
	}

	/**
	 * Fetches one chunk and returns its JSON array of objects, or null when no chunk is requested
	 * or the reply holds no array. The reply must parse to a top-level JSON array whose elements
	 * are arrays of objects or "name:value" strings. The last array wins, and the strings drive
	 * the session, end-of-data and character-retry bookkeeping. Any failure, including a null
	 * reply body, is rethrown as ConnectorException.
	 */
	public JSONArray getJsonArray(String objectType, String identity,
			boolean getSingleObject) throws ConnectorException {
		JSONArray objectArray = null;
		Object objectChildArray = null;
		String sessionIdentifier = null;
		String sessionInvalidator = null;
		String userList = null;
		char currentCharacter = '\0';
		int userListSize = 0;
		try {
			JSONParser parser = null;
			_op = Operations.getObject;
			// For getObject the URL ends in "chunkSize=", so the chunk size is appended directly
			// as that parameter's value, e.g.
			// ".../com.branobex.GetObjects?chunkSize=500&type=account".
			String getUrl = createUrl(_op);
			// Read on every fetch, so a changed setting applies from the next chunk.
			int chunkSize = this.getIntAttribute(CHUNK_SIZE_TO_FETCH);
			if (0 == chunkSize) {
				chunkSize = 500;
			}
			if (bLogEnabled) {
				log.debug("Chunck size is " + chunkSize);
			}
			if (schemaType == SchemaType.ACCOUNT) {
				// Accounts are read one starting character at a time over the 36 entries of
				// SEARCH_CHARS. Once all of them have been requested, an unfiltered read returns
				// null without contacting the server, and IterateNextPage takes that as the end of
				// the account list.
				if (null == identity && charCount >= SEARCH_CHARS.length) {
					return objectArray;
				}
				// A single-object read adds getSingleObject=true, e.g.
				// "...?chunkSize=500&type=account&getSingleObject=true", before the filter is
				// appended.
				if (getSingleObject) {
					getUrl = getUrl + chunkSize + "&type=account"
							+ "&getSingleObject=" + "true";
				} else {
					getUrl = getUrl + chunkSize + "&type=account";
				}
				// Only unfiltered reads take a search character. With a prefix filter or a single
				// identity, the server is asked for matches of that filter instead, and charCount
				// stays unchanged.
				if (null == identity) {
					currentCharacter = SEARCH_CHARS[charCount];
					charCount++;
					getUrl = getUrl + "&currentCharacter="
							+ String.valueOf(currentCharacter);
				}
				if (bLogEnabled) {
					log.debug("Inside account Schema ");
				}
				// maskPassowrd only writes the URL to the debug log, masking any password
				// parameter; getUrl itself is not changed.
				this.maskPassowrd(getUrl);

			} else if (schemaType == SchemaType.GROUP) {
				// Groups have no per-character walk. Every group chunk uses the same URL, and
				// paging relies on the session cookies and the end-of-data markers.
				getUrl = getUrl + chunkSize + "&type=group";
				if (bLogEnabled) {
					log.debug("Inside group Schema ");
				}
				this.maskPassowrd(getUrl);
			} else {
				// Reached when no call on this instance has set schemaType to account or group.
				throw new ConnectorException(
						"Schema type other than account or group is not supported");
			}

			if (null != identity) {
				// The identity or prefix filter is appended URL-encoded.
				getUrl = getUrl + "&filter="
						+ java.net.URLEncoder.encode(identity, "UTF-8");
			}
			if (bLogEnabled) {
				log.debug("Finally hitting the URL -- ");
			}
			this.maskPassowrd(getUrl);

			// Chunked reads send and keep session cookies; single-object reads do neither.
			String data = fireGetObjectRequest(getUrl, getSingleObject);
			parser = new JSONParser();
			Object obj = parser.parse(data.toString());
			if (obj != null) {
				if (bLogEnabled) {
					log.debug("Got the jsondata. Getting objects");
				}

				// A top-level value that is not a JSON array fails this cast, which surfaces as a
				// ConnectorException.
				JSONArray objectArrayBase = (JSONArray) obj;
				// Iterator to get the JSON parsed data
				Iterator<?> iterator = objectArrayBase.iterator();
				while (iterator.hasNext()) {
					objectChildArray = iterator.next();
					// Each array element replaces objectArray, so only the last array in the reply
					// is returned.
					if (objectChildArray instanceof JSONArray) {
						objectArray = (JSONArray) objectChildArray;
					} else {
						// Getting the session id from Java connector, needed
						// for iterative fetch
						if (objectChildArray instanceof java.lang.String) {
							// The session value is taken only while none is held: for a string
							// "x:42" it becomes "42". It stays until an INVALID marker clears it.
							if (null == _sessionID) {
								sessionIdentifier = (String) objectChildArray;
								_sessionID = sessionIdentifier
										.substring(sessionIdentifier
												.indexOf(":") + 1);
							}
						}
						if (bLogEnabled) {
							log.debug("Finally the session id is " + _sessionID);
						}

						// Every non-array element is handled as a string here, and the text after
						// its first colon is compared with INVALID. So "x:INVALID" ends paging and
						// clears the session value.
						sessionInvalidator = (String) objectChildArray;
						if (sessionInvalidator.substring(
								sessionInvalidator.indexOf(":") + 1).equals(
								"INVALID")) {
							if (bLogEnabled) {
								log.debug("Session invalid now");
							}
							this._no_rows_now = true;
							_sessionID = null;
						} else {
							// A UserListSize marker counts only on unfiltered reads. A value above
							// zero steps charCount back by one so the next fetch repeats the same
							// search character; zero lets the walk move on. A non-numeric value
							// makes parseInt throw, and that becomes a ConnectorException.
							if (sessionInvalidator.contains("UserListSize")
									&& Util.isNullOrEmpty(identity)) {
								userList = sessionInvalidator
										.substring(sessionInvalidator
												.indexOf(":") + 1);
								if (bLogEnabled) {
									log.debug("size of userList is " + userList);
								}

								if (userList != null) {
									userListSize = Integer.parseInt(userList);
									if (userListSize > 0) {
										charCount--;
									}
								}
							} else if (objectArrayBase.size() <= 2
									&& Util.isNotNullOrEmpty(identity)) // 2 since
																		// objectarray
																		// contails
																		// <name,sessionid>

							{
								// The flag lets the iterator finish the objects already returned
								// and then stop without another request.
								this._no_rows_now = true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// All failures, including parse errors, leave through one ConnectorException type, so
			// callers cannot tell a network error from a bad reply by type.
			if (bLogEnabled) {
				log.error("Exception in getJsonArray " + e);
			}
			throw new ConnectorException(e);
		}
		return objectArray;
	}

	/**
	 * Return ResourceObject based on objectType and identity passed in
	 */
	@SuppressWarnings("unchecked")
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {

		ResourceObject ro = null;
		JSONArray objectDetailarray = null;
		JSONObject objectDetail = null;

		if (bLogEnabled) {
			log.debug("inside GetObjectMethod....................");
		}

		// A null identity would turn the read into an unfiltered character walk, so it is rejected
		// before any request.
		if (identity == null) {
			throw new ConnectorException(
					"Identity passed into getObject cannot be null");
		}
		// schemaType is set before getJsonArray reads it; a schema that is neither account nor
		// group leaves the previous value in place.
		Schema schema = getSchema(objectType);
		if (isAccount(schema)) {
			schemaType = SchemaType.ACCOUNT;
		}

		if (isGroup(schema)) {
			schemaType = SchemaType.GROUP;
		}

		try {
			// A single-object read sends the identity as the filter and uses no cookies, so it
			// leaves any paging session in _cookieStore untouched. Only the first object of the
			// returned array is used.
			objectDetailarray = getJsonArray(objectType, identity, true);
			// When getJsonArray returns null, this call throws NullPointerException; so does
			// buildResourceObject when given a null object for an empty array. Both are reported
			// as ObjectNotFoundException, and every other failure becomes a ConnectorException.
			Iterator<?> ObjectListiterator = objectDetailarray.iterator(); 
			if (ObjectListiterator.hasNext()) {
				objectDetail = (JSONObject) ObjectListiterator.next();
			}
			ro = buildResourceObject(schema, objectDetail);
		} catch (NullPointerException e) {
			throw new ObjectNotFoundException(e);
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception in getObject" + e);
			}
			throw new ConnectorException(e);
		}
		return ro;

	}

	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
			Filter filter, Map<String, Object> options)
			throws ConnectorException {

		JSONArray objectArray = null;
		Schema schema = getSchema(objectType);

		String filterObject = null;

		// The prefix setting of the matching schema becomes the filter. A schema of neither kind
		// leaves filterObject null and schemaType unchanged.
		if (isAccount(schema)) {
			schemaType = SchemaType.ACCOUNT;
			filterObject = this.getStringAttribute(CONFIG_ACCOUNT_PREFIX);

		}
		if (isGroup(schema)) {
			schemaType = SchemaType.GROUP;
			filterObject = this.getStringAttribute(CONFIG_ROLE_PREFIX);

		}
		// Paging state is reset before the first page, so a new iteration starts again at the
		// first search character and is not ended by a flag left from an earlier run. _cookieStore
		// and _sessionID are not reset here; the iterator's close empties the cookies.
		charCount = 0;
		_no_rows_now = false;
		// A prefix becomes a wildcard filter, e.g. "ab" is sent as "ab*". With a filter present,
		// accounts are read in chunks of that filter rather than character by character.
		if (null != filterObject) {
			filterObject += "*";
		}

		// The first page is fetched here, so connection or parse errors surface from this call
		// before any iteration.
		objectArray = getJsonArray(objectType, filterObject, false);

		// The iterator fetches further pages itself when the first page holds no objects.
		iterator = new SAPPortalIterator(schema, objectArray, filter,
				objectType, filterObject);

		return iterator;
	}

	
	/**
	 * Posts to the authentication servlet with no form argument of its own to check host, user and
	 * password. A failing status without an error marker returns false. Every failure, that false
	 * result included, is rethrown as a ConnectorException whose message starts with "Error while
	 * testing connection.".
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException,
			ConnectorException {
		try {
			boolean gotConnection = false;
			_op = Operations.testConfiguration;
			String finalUrl = createUrl(_op);

			// The log context gets the application, its type and the operation before the request.
			LoggerUtil.setApplication(this.getApplication().getName());
			LoggerUtil.setAppType(getApplication().getType());
			LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

			gotConnection = fireRequest(finalUrl, null);

			if (!gotConnection) {
				throw new ConnectorException("Test connection failed");
			}

		} catch (Exception e) {
			throw new ConnectorException("Error while testing connection. " + e);
		}
	}

	// Masks the password in the url
	public void maskPassowrd(String url) throws ConnectorException {
		// Only writes a debug line; the URL is never changed and nothing is returned. If another
		// parameter follows the password, "...&password=s&type=x" is logged as
		// "...&password=******&type=x". If the password is the last parameter, everything after
		// "&password=" is masked.
		if (bLogEnabled) {
			String passStr = new String("&password=");
			if (url.contains(passStr)) {

				int passwordIndex = url.indexOf(passStr);
				int ampersandIndex = url.lastIndexOf("&");
				if (passwordIndex < ampersandIndex) {
					log.debug("finalUrl to fire is "
							+ (url.replaceFirst("&password=(.*)&",
									"&password=" + "******" + "&")));
				} else {
					log.debug("finalUrl is "
							+ url.replaceFirst("&password=(.*)",
									"&password=" + "******"));
				}
			} else {

				log.debug(url);

			}
		}
	}

	// Fires HTTPS request to SAP Portal
	public boolean fireRequest(String finalUrl, String argument)
			throws ConnectorException, GeneralException 
	{

		// Sends one form-encoded POST and returns true for status 200, 201 or 202. A 404 throws a
		// deployment hint. Any other status reads the error body and throws the text between the
		// SAPPORTALERRORMSG and SAPPORTALMSGEND markers if both are present; without them it
		// returns false, which every caller treats as failure. URL and I/O errors come back as
		// ConnectorException prefixed with the exception type.
		boolean gotConnection = false;
		try {
			// authenticate passes no argument, so its credential string is taken from _authString
			// here; for every other operation a null argument stays null.
			if (null == argument && _op == Operations.authenticate) {
				argument = _authString;
			}

			// The server log flag is appended to the body whenever debug was on at construction.
			if (bServletLog) {
				argument = argument + "&servletLog=" + bServletLog;
			}

			if (bLogEnabled) {
				log.debug("finalUrl to fire is ");
			}

			this.maskPassowrd(finalUrl);

			// For every request, group operations included, the admin password comes from the
			// account schema's configuration and the user from the application settings.
			Schema schema = getSchema(Connector.TYPE_ACCOUNT);

			String authString = null;
			String adminPasswd = getEncryptedSchemaConfig(schema, ATTR_PASSWORD);

			String adminUser = getRequiredStringAttribute("user");

			if (!Util.isNotNullOrEmpty(adminUser)
					|| !Util.isNotNullOrEmpty(adminPasswd)) {
				throw new ConnectorException("User or password is null.");
			}

			// The Basic authentication header holds "user:password" encoded in Base64 with the
			// platform default charset; for example "a:b" becomes "YTpi".
			authString = adminUser + ":" + adminPasswd;
			byte[] authEncBytes = Base64
					.encodeBase64(authString.getBytes());
			String encryptedCreds = new String(authEncBytes);

			URL url = new URL(finalUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setUseCaches(false);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Authorization", "Basic "
					+ encryptedCreds);
			urlConn.setRequestProperty("COMPANY", "BRANOBEX");
			urlConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConn.setRequestProperty("Content-Language", "en-US");

			// The body is written only when there is an argument; the status check below sends the
			// request either way.
			if (Util.isNotNullOrEmpty(argument)) {
				OutputStreamWriter out = new OutputStreamWriter(urlConn
						.getOutputStream());
				out.write(argument);
				out.flush();
				out.close();
			}

			// The connection caches the status code, so only the first getResponseCode call waits
			// for the server.
			if (urlConn.getResponseCode() != 200
					&& urlConn.getResponseCode() != 201
					&& urlConn.getResponseCode() != 202) {

				if (urlConn.getResponseCode() == 404) {
					throw new ConnectorException(
							"Error:404 :One of the possible reasons may be that the branobex_ume.sda file is not deployed on the sap portal server");
				}

				if (bLogEnabled) {
					log.debug("need to read error");
				}
				// The error body is read line by line and joined without line breaks, so the
				// markers are found even when they fall on different lines.
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConn.getErrorStream()));
				String inputLine = null;
				String data = null;
				int startIndex = -1;
				int endindex = -1;
				while ((inputLine = in.readLine()) != null) {

					if (null == data)
						data = inputLine;
					else
						data += inputLine;
				}
				if (bLogEnabled) {
					log.debug("comple data " + data);
				}
				String mesg = null;
				// 17 is the length of the start marker, so the message is the trimmed text between
				// the two markers: for "..SAPPORTALERRORMSG Bad user SAPPORTALMSGEND.." it is "Bad
				// user".
				startIndex = data.indexOf("SAPPORTALERRORMSG");
				if (startIndex != -1) {
					endindex = data.indexOf("SAPPORTALMSGEND");
					mesg = data.substring(startIndex + 17, endindex).trim();
					in.close();
					// checkForOldSDA may replace the message with a deployment hint before it is
					// logged or thrown.
					checkForOldSDA(mesg, urlConn);

					if (log.isErrorEnabled()) {
						log.error("mesg is  " + mesg);
					}

				}
				in.close();

				// Without a marker, mesg stays null and the method returns false instead of
				// throwing.
				if (null != mesg)
					throw new ConnectorException(mesg);
			} else {
				gotConnection = true;
			}

		} catch (MalformedURLException e) {
			throw new ConnectorException("MalformedURLException " + e);
		} catch (ProtocolException e) {
			throw new ConnectorException("ProtocolException " + e);
		} catch (IOException e) {
			throw new ConnectorException("IOException " + e);
		}

		return gotConnection;

	}

	/**
	 * Throws when the server's error message contains ATTR_OLD_SDA_ERROR. The new message starts
	 * with 404 and the connection's response message, whatever the actual status was. A null,
	 * empty or non-matching message returns without effect.
	 */
	private void checkForOldSDA(String mesg, HttpURLConnection urlConn)
			throws ConnectorException, IOException {
		if (Util.isNotNullOrEmpty(mesg)) {
			if (mesg.contains(ATTR_OLD_SDA_ERROR)) {
				throw new ConnectorException(404 + urlConn.getResponseMessage()
						+ " :One of the possible reasons may be that the branobex_ume.sda file is not deployed or older version of branobex_ume.sda is deployed on the sap portal server");
			}
		}
	}

	// Fires the object fetch request to SAP Portal and returns the response body
	public String fireGetObjectRequest(String finalUrl, boolean getSingleObject)
			throws ConnectorException, GeneralException {
		// Works like fireRequest, but sends no form body and returns the reply text instead of a
		// flag, and puts the servlet log flag in the URL. Chunked reads send cookies and store the
		// ones the server sets; single-object reads do neither. A failing status without the error
		// markers returns the error body itself, which getJsonArray then tries to parse.
		if (bLogEnabled) {
			log.debug("The object is single object request" + getSingleObject);
		}
		boolean gotConnection = false;
		String data = null;
		String inputLine = null;
		String newcookie = null;
		// Fixed Cookie value sent on chunked requests until the server has set cookies of its own.
		String dummyCookie = "userID=spPortal";
		try {
			if (bServletLog) {
				finalUrl = finalUrl + "&servletLog=" + bServletLog;
			}

			this.maskPassowrd(finalUrl);

			Schema schema = getSchema(Connector.TYPE_ACCOUNT);

			String authString = null;
			String adminPasswd = getEncryptedSchemaConfig(schema, ATTR_PASSWORD);

			String adminUser = getRequiredStringAttribute("user");

			if (!Util.isNotNullOrEmpty(adminUser)
					|| !Util.isNotNullOrEmpty(adminPasswd)) {
				throw new ConnectorException("User or password is null.");
			}

			authString = adminUser + ":" + adminPasswd;
			byte[] authEncBytes = Base64
					.encodeBase64(authString.getBytes());
			String encryptedCreds = new String(authEncBytes);

			URL url = new URL(finalUrl);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setUseCaches(false);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Authorization", "Basic "
					+ encryptedCreds);
			urlConn.setRequestProperty("COMPANY", "BRANOBEX");
			urlConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// Only chunked reads take part in the cookie session, so a single-object read made
			// during an iteration leaves the stored session untouched.
			if (!getSingleObject) {
				urlConn.setRequestProperty("Content-Language", "en-US");
				urlConn.setRequestProperty("Cookie", dummyCookie);

				// Send back the cookies of the previous chunk to stay in the same session
				if (!_cookieStore.isEmpty()) {
					Set<String> cookieStoreSet = _cookieStore.keySet();
					Iterator<String> cookieStoreIterator = cookieStoreSet
							.iterator();
					// Stored cookies are joined as name=value pairs separated by "; ". Their order
					// follows HashMap iteration and is not fixed.
					while (cookieStoreIterator.hasNext()) {
						String cookieAttribName = cookieStoreIterator.next();
						if (null == newcookie) {
							newcookie = cookieAttribName + NAME_VALUE_SEPARATOR
									+ _cookieStore.get(cookieAttribName);
						} else {
							newcookie += SET_COOKIE_SEPARATOR
									+ cookieAttribName + NAME_VALUE_SEPARATOR
									+ _cookieStore.get(cookieAttribName);
						}
					}
					if (bLogEnabled) {
						log.debug("Then new cookie is " + newcookie);
					}
					if (bLogEnabled) {
						log.debug("new cookie  " + newcookie);
					}
					// setRequestProperty replaces the earlier Cookie value, so the fixed cookie is
					// not sent once server cookies exist.
					urlConn.setRequestProperty("Cookie", newcookie);
				}
			}

			if (urlConn.getResponseCode() != 200
					&& urlConn.getResponseCode() != 201
					&& urlConn.getResponseCode() != 202) {

				// A 404 throws here directly, with the status code and response message placed
				// before the deployment hint.
				if (urlConn.getResponseCode() == 404) {
					throw new ConnectorException(404 + urlConn.getResponseMessage()
							+ " :One of the possible reasons may be that the branobex_ume.sda file is not deployed on the sap portal server");
				}

				if (bLogEnabled) {
					log.debug("need to read error");
				}
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConn.getErrorStream()));
				data = null;
				inputLine = null;
				while ((inputLine = in.readLine()) != null) {
					if (bLogEnabled) {
						log.debug("input line is " + inputLine);
					}
					if (null == data)
						data = inputLine;
					else
						data += inputLine;
				}
				if (bLogEnabled) {
					log.debug("comple data " + data);
				}
				String mesg = null;
				int startIndex = data.indexOf("SAPPORTALERRORMSG");
				if (startIndex != -1) {
					int endindex = data.indexOf("SAPPORTALMSGEND");
					mesg = data.substring(startIndex + 17, endindex).trim();
					in.close();
					checkForOldSDA(mesg, urlConn);

					if (log.isErrorEnabled()) {
						log.error("mesg is  " + mesg);
					}
				}
				in.close();

				if (null != mesg)
					throw new ConnectorException(mesg);
			} else {
				gotConnection = true;
				// The success body is decoded as UTF-8 and its lines are joined without
				// separators; an empty body leaves data null.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream(), "UTF-8"));
				data = null;
				inputLine = null;
				while ((inputLine = in.readLine()) != null) {
					if (null == data)
						data = inputLine;
					else
						data += inputLine;
				}
				// Cookies are collected after the body has been read, from the headers of this
				// same response.
				if (!getSingleObject) {
					getSessionCookies(urlConn);
				}
				in.close();
			}

		} catch (MalformedURLException e) {
			throw new ConnectorException("MalformedURLException " + e);
		} catch (ProtocolException e) {
			throw new ConnectorException("ProtocolException " + e);
		} catch (IOException e) {
			throw new ConnectorException("IOException " + e);
		}

		return data;
	}

	// Stores the cookies set by the server for the following chunk requests
	public void getSessionCookies(HttpURLConnection conn) {
		String headerName = null;
		// Header index 0 is the status line, which has no key, so the scan starts at 1 and stops
		// at the first missing key. Each Set-Cookie header is split at semicolons and each
		// name=value token is stored, so a later cookie with the same name overwrites the earlier
		// value. Example: "S=abc; Path=/" stores S with abc and, from the second token, the text
		// before its '=' with "/".
		for (int i = 1; (headerName = conn.getHeaderFieldKey(i)) != null; i++) {
			if (headerName.equalsIgnoreCase(SET_COOKIE)) {
				StringTokenizer st = new StringTokenizer(
						conn.getHeaderField(i), COOKIE_VALUE_DELIMITER);
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					int separatorIndex = token.indexOf(NAME_VALUE_SEPARATOR);
					// Attributes without a value (e.g. HttpOnly) are skipped
					if (separatorIndex == -1) {
						continue;
					}
					String name = token.substring(0, separatorIndex);
					// The value is everything after the first '=', so values that contain '='
					// themselves are kept whole.
					String value = token.substring(separatorIndex + 1,
							token.length());
					if (bLogEnabled) {
						log.debug("name " + name);
					}
					if (bLogEnabled) {
						log.debug("vlaue " + value);
					}
					_cookieStore.put(name, value);
				}
			}
		}
	}

	/**
	 * createUrl maps each value to a servlet path, and delete also sends the value's name as the
	 * operation parameter, e.g. deleteGroup.
	 */
	public static enum Operations {
		UNKNOWN, createAccount, createGroup, getObject, testConfiguration, deleteAccount, deleteGroup, disableAccount, enableAccount, modifyAccount, modifyGroup, authenticate;
	}

	/**
	 * UKNOWN is the starting value until getObject or iterateObjects sets a schema kind.
	 */
	public static enum SchemaType {
		UKNOWN, ACCOUNT, GROUP
	}

	public String createUrl(Operations op) throws GeneralException,
			ConnectorException {
		String subUrl = null;
		String finalUrl = null;

		this.getRequiredStringAttribute("user");
		String baseUrl = this.getRequiredStringAttribute("host");
		Schema schema = null;
		String adminPasswd = null;

		if (bLogEnabled) {
			log.debug("Operation is " + _op);
		}

		// Every Operations value has a case here; UNKNOWN is the only one that throws instead of
		// choosing a path.
		switch (op) {

		case getObject:
			subUrl = "/BranobexSapEPArchive/com.branobex.GetObjects?chunkSize=";
			break;

		case testConfiguration:
			subUrl = "/BranobexSapEPArchive/com.branobex.AuthenticateUser";
			break;
		case enableAccount:
			// Uses URLMapping for update operation
		case disableAccount:
		case modifyAccount:
			subUrl = "/BranobexSapEPArchive/com.branobex.UpdateUser";
			break;
		case modifyGroup:
			subUrl = "/BranobexSapEPArchive/com.branobex.UpdateGroup";
			break;
		case deleteGroup:
			// Uses the same URL Mapping and then send the operation in the
			// parameter
		case deleteAccount:
			subUrl = "/BranobexSapEPArchive/com.branobex.DeleteObject";
			break;
		case createGroup:
			subUrl = "/BranobexSapEPArchive/com.branobex.CreateGroup";
			break;
		case createAccount:
			subUrl = "/BranobexSapEPArchive/com.branobex.CreateUser";
			break;
		case authenticate:
			subUrl = "/BranobexSapEPArchive/com.branobex.PassThroughAuthentcation";
			break;
		case UNKNOWN:
			throw new ConnectorException("Operation not supported");
		}

		finalUrl = baseUrl + subUrl;
		maskPassowrd(finalUrl);

		return finalUrl;
	}

	// Builds the Resource Object associated with each Account or Group
	protected ResourceObject buildResourceObject(Schema schema, JSONObject object)
			throws ConnectorException {
		// Copies each non-null value from the JSON object under the schema's attribute name, then
		// hands the map to defaultTransformObject. Differing reply keys are renamed: uniqueID to
		// uniqueId, validToDate and validFromDate to validTo and validFrom, lockedStatus to the
		// disabled flag plus lockStatus, groupList and roleOfUser to groups and roles,
		// roleUerMembers and roleGroupMembers to userMembers and groupMembers. A null object
		// throws NullPointerException, which getObject reports as a missing object.
		Map<String, Object> objectMap = new HashMap<String, Object>();
		ArrayList roles = null;
		ArrayList groups = null;

		// The account or role name also goes into the log context for later messages.
		if (null != object.get(ATTR_UNIQUE_NAME)) {
			String uniqueName = (String) object.get(ATTR_UNIQUE_NAME);
			LoggerUtil.setNativeIdentity(uniqueName);
			objectMap.put(ATTR_UNIQUE_NAME, uniqueName);

		}
		if (null != object.get("uniqueID")) {
			String uniqueId = (String) object.get("uniqueID");
			objectMap.put(ATTR_UNIQUE_ID, uniqueId);

		}

		// String-valued fields are cast to String, so a non-string JSON value for one of them
		// throws ClassCastException.
		if (isAccount(schema)) {
			if (null != object.get(ATTR_FIRSTNAME)) {
				String firstName = (String) object.get(ATTR_FIRSTNAME);
				objectMap.put(ATTR_FIRSTNAME, firstName);

			}

			if (null != object.get(ATTR_LASTNAME)) {
				String lastName = (String) object.get(ATTR_LASTNAME);
				objectMap.put(ATTR_LASTNAME, lastName);

			}

			if (null != object.get(ATTR_COMPANY)) {
				String company = (String) object.get(ATTR_COMPANY);
				objectMap.put(ATTR_COMPANY, company);

			}

			if (null != object.get(ATTR_DISPLAYNAME)) {
				String displayName = (String) object.get(ATTR_DISPLAYNAME);
				objectMap.put(ATTR_DISPLAYNAME, displayName);
			}

			if (null != object.get(ATTR_FAX)) {
				String fax = (String) object.get(ATTR_FAX);
				objectMap.put(ATTR_FAX, fax);

			}

			if (null != object.get(ATTR_CELLPHONE)) {
				String cellPhone = (String) object.get(ATTR_CELLPHONE);
				objectMap.put(ATTR_CELLPHONE, cellPhone);

			}

			if (null != object.get(ATTR_TELEPHONE)) {
				String telePhone = (String) object.get(ATTR_TELEPHONE);
				objectMap.put(ATTR_TELEPHONE, telePhone);

			}

			if (null != object.get("zip")) {
				String zip = (String) object.get("zip");
				objectMap.put(ATTR_ZIP, zip);
			}

			if (null != object.get(ATTR_STREET)) {
				String street = (String) object.get(ATTR_STREET);
				objectMap.put(ATTR_STREET, street);

			}

			if (null != object.get(ATTR_STATE)) {
				String state = (String) object.get(ATTR_STATE);
				objectMap.put(ATTR_STATE, state);

			}

			if (null != object.get(ATTR_CITY)) {
				String city = (String) object.get(ATTR_CITY);
				objectMap.put(ATTR_CITY, city);

			}

			if (null != object.get(ATTR_COUNTRY)) {
				String country = (String) object.get(ATTR_COUNTRY);
				objectMap.put(ATTR_COUNTRY, country);

			}

			if (null != object.get(ATTR_CURRENCY)) {
				String currency = (String) object.get(ATTR_CURRENCY);
				objectMap.put(ATTR_CURRENCY, currency);

			}

			if (null != object.get(ATTR_JOBTITLE)) {
				String jobTitle = (String) object.get(ATTR_JOBTITLE);
				objectMap.put(ATTR_JOBTITLE, jobTitle);

			}

			if (null != object.get(ATTR_PERSONID)) { 
				String jobTitle = (String) object.get(ATTR_PERSONID);
				objectMap.put(ATTR_PERSONID, jobTitle);
			}

			if (null != object.get(ATTR_SALUTATION)) {
				String salutation = (String) object.get(ATTR_SALUTATION);
				objectMap.put(ATTR_SALUTATION, salutation);

			}

			if (null != object.get("title")) {
				String title = (String) object.get("title");
				objectMap.put(ATTR_TITLE, title);

			}

			if (null != object.get(ATTR_EMAIL)) {
				String email = (String) object.get(ATTR_EMAIL);
				objectMap.put(ATTR_EMAIL, email);

			}

			if (null != object.get("validToDate")) {
				String validToDate = (String) object.get("validToDate");
				objectMap.put(ATTR_VALID_TO, validToDate);
			}

			if (null != object.get(ATTR_TIMEZONE)) {
				String timeZone = (String) object.get(ATTR_TIMEZONE);
				objectMap.put(ATTR_TIMEZONE, timeZone);

			}

			if (null != object.get("validFromDate")) {
				String validFromDate = (String) object.get("validFromDate");
				objectMap.put(ATTR_VALID_FROM, validFromDate);
			}

			if (null != object.get(ATTR_DEPARTMENT)) {
				String department = (String) object.get(ATTR_DEPARTMENT);
				objectMap.put(ATTR_DEPARTMENT, department);

			}

			// Only the exact text LOCKED disables the account. Any other value, such as OPEN or an
			// empty string, enables it and is stored as OPEN.
			if (null != object.get("lockedStatus")) {
				String lockedStatus = (String) object.get("lockedStatus");

				if (lockedStatus.equals("LOCKED")) {
					objectMap.put(Connector.ATTR_DISABLED,
							new Boolean(true));
					objectMap.put(ATTR_LOCK_STATUS, "LOCKED");
				} else {
					objectMap.put(Connector.ATTR_DISABLED,
							new Boolean(false));
					objectMap.put(ATTR_LOCK_STATUS, "OPEN");
				}
			}

			// securityType is copied without a cast, so its JSON type is kept as parsed.
			if (null != object.get(ATTR_SECURITY_TYPE)) {
				objectMap.put(ATTR_SECURITY_TYPE,
						object.get(ATTR_SECURITY_TYPE));

			}

			// The JSON parser's arrays are ArrayLists, so the cast works. An empty list is left
			// out of the map instead of being stored empty.
			if (null != object.get("groupList")) {
				groups = new ArrayList();
				groups = (ArrayList) object.get("groupList");
				if (!groups.isEmpty()) {
					objectMap.put(ATTR_GROUPS, groups);
				}

			}

			if (null != object.get("roleOfUser")) {
				roles = new ArrayList();
				roles = (ArrayList) object.get("roleOfUser");
				if (!roles.isEmpty()) {
					objectMap.put(ATTR_ROLES, roles);
				}

			}

		}
		// Role objects take a description and two member lists; the account fields above are not
		// read for them.
		if (isGroup(schema)) {
			if (null != object.get("description")) {
				String roleDescription = (String) object.get("description");
				objectMap.put(ATTR_DESCRIPTION, roleDescription);
			}

			// Each member list is stored only when it holds at least one entry.
			if (null != object.get("roleUerMembers")) {
				roles = new ArrayList();
				roles = (ArrayList) object.get("roleUerMembers");
				if (!roles.isEmpty()) {
					objectMap.put(ATTR_USER_MEMBERS, roles);
				}

			}
			if (null != object.get("roleGroupMembers")) {
				groups = new ArrayList();
				groups = (ArrayList) object.get("roleGroupMembers");
				if (!groups.isEmpty()) {
					objectMap.put(ATTR_GROUP_MEMBERS, groups);
				}
			}
		}

		return defaultTransformObject(schema, objectMap);
	}

	/**
	 * A group request reuses the schema from the previous request when that is already a group
	 * schema, and looks one up otherwise; account requests always look up the account schema.
	 * Requests of any other type get the account schema here, and handleObjectRequest rejects
	 * them.
	 */
	private Schema schemaForRequest(AbstractRequest request, Schema schema)
			throws SchemaNotDefinedException {
		if (request.isGroupRequest()) {
			if (schema == null || !isGroup(schema)) {
				schema = getSchema(TYPE_GROUP);
			}
		} else {
			schema = getSchema(TYPE_ACCOUNT);
		}
		return schema;
	}

//	Method to provision requests from IIQ
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException {
		// Runs each request of the plan in order and records a separate result on each. A request
		// that throws gets its error and the shouldRetry decision on its own result, and the loop
		// moves on. A successful request is marked committed and, unless it is a delete, read back
		// from the server and attached. Returns the last request's result, or an empty result when
		// the plan is null or has no requests.
		ProvisioningResult result = new ProvisioningResult();
		Schema schema = null;

		if (log.isDebugEnabled()) {
			log.debug("Start provisioning");
		}

		if (plan != null) {
			try {
				logPlan(plan);
				List<AbstractRequest> requests = plan.getAllRequests();

				if (Util.size(requests) > 0) {
					for (AbstractRequest req : requests) {
						result = new ProvisioningResult();
						try {
							LoggerUtil.setNativeIdentity(req
									.getNativeIdentity());
							// The schema carries over from one request to the next, so consecutive
							// group requests share one lookup.
							schema = schemaForRequest(req, schema);
							handleObjectRequest(schema, req);

						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log
										.error(
												"\nException occured in handling Object Request. ",
												e);
							}
							String strActualError = e.getMessage();
							result.addError(strActualError);
							shouldRetry(e, null, result);
							req.setResult(result);
							continue;
						}

						// Each request gets its own result; the last one is also returned for the plan.
						result.setStatus(ProvisioningResult.STATUS_COMMITTED);

						// The read-back calls getObject with the request's native identity. If it
						// fails, the outer catch marks that result failed and stops the remaining
						// requests with a ConnectorException.
						if (!req.getOp().equals(
								ProvisioningPlan.ObjectOperation.Delete)) {
							String objectType = Connector.TYPE_ACCOUNT;
							if (req.isGroupRequest()) {
								objectType = Connector.TYPE_GROUP;
							}

							result.setObject(getObject(
									objectType,
									req.getNativeIdentity(),
									null));
						}
						req.setResult(result);
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("\nException occured in handling Object Request. ", e);
				}
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				throw new ConnectorException(e);
			}

			log.debug("Provisioning completed.");
			// The plan is logged again after the run, now carrying the per-request results.
			logPlan(plan);
		}
		return result;
	}

	private void handleObjectRequest(Schema schema, AbstractRequest objectReq)
											throws ConnectorException, GeneralException {

		// Chooses account or group handling from the request type and calls the matching operation
		// method; requests of neither type are rejected before any call. Disable and Enable cast
		// the request to AccountRequest, Unlock always throws, and an operation not named in the
		// switch does nothing.
		if (bLogEnabled) {
			enterFunction("handleObjectRequest");
		}

		ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		boolean isAccount = false;

		if (objectReq.isGroupRequest()) {
			isAccount = false;
		} else if (objectReq.isAccountRequest()) {
			isAccount = true;

		} else {
			throw new ConnectorException("Request for ObjectType "
					+ objectReq.getType() + " not supported");
		}

		// The operation and, when present, the schema's object type go into the log context before
		// dispatch.
		LoggerUtil.setOperation(op.toString());
		String objectType = schema.getObjectType();
		if (Util.isNotNullOrEmpty(objectType)) {
			LoggerUtil.setObjectType(objectType);
		}

		switch (op) {
		// direct attributes changes
		case Create:

			if (bLogEnabled) {
				log.debug("Inside create");
			}
			if (null != objectReq)
				create(objectReq, isAccount);
			break;
			
		case Modify:

			if (bLogEnabled) {
				log.debug("Inside modify");
			}
			if (null != objectReq)

				modify(objectReq, isAccount);
			break;
		case Delete:

			if (bLogEnabled) {
				log.debug("Inside delete");
			}
			if (null != objectReq)
				delete(objectReq, isAccount);
			break;
			
		case Disable:

			if (bLogEnabled) {
				log.debug("Inside disable");
			}
			if (null != objectReq) {
				disable((AccountRequest) objectReq, isAccount);
			}

			break;
			
		case Enable:

			if (bLogEnabled) {
				log.debug("Inside enable");
			}
			if (null != objectReq) {
				enable((AccountRequest) objectReq, isAccount);
			}
			break;
			
		case Unlock:
			if (bLogEnabled) {
				log.debug("Inside Unlock");
			}
			throw new ConnectorException(
					"Account can not be unlocked as it requires password to unlock the account");
			

		}

		if (bLogEnabled) {
			exitFunction("handleObjectRequest");
		}
	}

	// Method to delete the account/group request from IIQ
	public void delete(AbstractRequest objectReq, boolean isAccount)
			throws ConnectorException {
		String finalUrl = null;
		String argumentToDeleteObject = null;

		if (bLogEnabled) {
			enterFunction("delete");
		}

		try {
			// Sends only the identity and the operation name, which is read from _op after
			// createUrl. Any failure is rethrown as one ConnectorException, including a false
			// result from fireRequest or a null identity refused by URLEncoder.
			String nativeIdentity = objectReq.getNativeIdentity();

			// Delete sends only the URL-encoded native identity and the operation name, e.g.
			// "&uniqueName=jdoe&operation=deleteAccount".
			argumentToDeleteObject = "&uniqueName="
					+ java.net.URLEncoder.encode(nativeIdentity, "UTF-8");

			if (isAccount) {
				_op = Operations.deleteAccount;
			} else {
				_op = Operations.deleteGroup;
			}

			finalUrl = createUrl(_op);
			argumentToDeleteObject += "&operation=" + _op;

			boolean gotConnection = false;
			if (bLogEnabled) {
				log.debug("URL is " + finalUrl);
			}

			this.maskPassowrd(finalUrl);
			gotConnection = fireRequest(finalUrl, argumentToDeleteObject);

			if (!gotConnection) {
				throw new ConnectorException("delete account failed");
			}
		}

		catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured " + e);
			}
			throw new ConnectorException("Create account failed " + e);
		}

		if (bLogEnabled) {
			exitFunction("create");
		}
	}

	// Method to create account/group request from IIQ
	public void create(AbstractRequest objectReq, boolean isAccount)
			throws ConnectorException, GeneralException {

		String argumentToCreateObject = null;
		String finalUrl = null;

		if (bLogEnabled) {
			enterFunction("create");
		}
		// _op must be set before iterateAttributeObject, which reads it to choose the preExpire
		// default (true for createAccount). The argument is then posted to the create servlet for
		// the request's kind, and a false result or any error becomes a ConnectorException.
		if (isAccount) {
			_op = Operations.createAccount;
		} else {
			_op = Operations.createGroup;
		}
		argumentToCreateObject = iterateAttributeObject(objectReq, isAccount);
		if (null != argumentToCreateObject) {
			try {

				boolean gotConnection = false;
				finalUrl = createUrl(_op);
				if (bLogEnabled) {
					log.debug("URL is " + finalUrl);
				}

				this.maskPassowrd(finalUrl);
				gotConnection = fireRequest(finalUrl, argumentToCreateObject);

				if (!gotConnection) {
					throw new ConnectorException("Create object failed");
				}
			}

			catch (Exception e) {
				if (bLogEnabled) {
					log.debug("Exception occured " + e);
				}
				throw new ConnectorException("Create object failed " + e);
			}
		} else {
			throw new ConnectorException(
					"Proper arguments are not passed to create an object");
		}

		if (bLogEnabled) {
			exitFunction("create");
		}

	}
	// Populates the parameters to be sent to SAP Portal for any operation from IIQ - create/update/change
	public String iterateAttributeObject(AbstractRequest objectReq,
			boolean isAccount) throws ConnectorException {

		// Builds the form body for create and modify in three parts: the URL-encoded uniqueName,
		// one "&name=value" pair per recognised attribute in request order, then the collected
		// multi-value parameters. Unrecognised names are ignored, and a name given twice is
		// appended twice. Account requests use the account attributes and the role and group
		// lists; group requests use description, userMembers and groupMembers. Every failure is
		// rethrown as ConnectorException. enterFunction logs at debug level here without the
		// bLogEnabled check.
		enterFunction("iterateAttributeAccountList");
		AttributeRequest provElements = null;
		String objAttrName = null;
		Object objAttrValue = null;
		String userUniqueName = objectReq.getNativeIdentity();
		// Every argument string starts with the native identity as uniqueName, URL-encoded below,
		// so the value returned is never null.
		String stringToPassAsUrlArgument = "&" + ATTR_UNIQUE_NAME + "="
				+ userUniqueName;
		String password = null;
		String roles = null;
		String groups = null;
		String roleDescription = null;
		String userMembers = null;
		String groupMembers = null;
		String rolesToRemove = null;
		String groupsToRemove = null;
		List<AttributeRequest> provisioningList = null;
		ListIterator<AttributeRequest> itrProvList = null;
		boolean removeUserMember = false;
		boolean removeGroupMember = false;
		Object expire = null;
		boolean expireFromFlag = false;

		provisioningList = objectReq.getAttributeRequests();

		try {
			if (null != userUniqueName) {
				stringToPassAsUrlArgument = "&" + ATTR_UNIQUE_NAME + "="
						+ java.net.URLEncoder.encode(userUniqueName, "UTF-8");
			}
			if (null != provisioningList) {
				itrProvList = provisioningList.listIterator();
			}

			if (null != itrProvList) {
				while (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();

					// Both name and value must be non-null; otherwise the attribute request
					// contributes nothing, not even to preExpire.
					if (null != objAttrName && null != objAttrValue) {
						if (isAccount) {
							// changePasswordRequired supplies the preExpire value directly and is
							// kept once given. Otherwise the last attribute request in the list
							// decides it: each takes its own preExpire argument, which defaults to
							// true on create and false on modify.
							if (objAttrName.equals(CHANGE_PASSWORD_FLAG)) {
								expire = objAttrValue;
								expireFromFlag = true;
							} else if (!expireFromFlag) {
								expire = provElements.get("preExpire");
								if (null == expire && _op == Operations.createAccount) {
									expire = true;
								}
								if (null == expire && _op == Operations.modifyAccount) {
									expire = false;
								}
							}

							// Role values may be a single string or a list. A Remove operation
							// collects them into rolesToRemove and any other operation into roles;
							// each value is URL-encoded and the values are comma-joined. Example:
							// adding ["r 1", "r2"] gives roles "r+1,r2", sent as "&roles=r+1,r2".
							if (objAttrName.equals(ATTR_ROLES)) {

								if (objAttrValue instanceof String) {
									String tempRoles = (String) objAttrValue;
									tempRoles = java.net.URLEncoder.encode(
											tempRoles, "UTF-8");
									// The operation is matched by its name, ignoring case.
									if (provElements.getOp().toString()
											.equalsIgnoreCase("Remove")) {

										if (null == rolesToRemove)
											rolesToRemove = tempRoles;
										else
											rolesToRemove += "," + tempRoles;
									} else {
										if (null == roles)
											roles = tempRoles;
										else
											roles += "," + tempRoles;
									}
								} else {
									if (provElements.getOp().toString()
											.equalsIgnoreCase("Remove")) {

										List rolesToRemoveList = new ArrayList();

										// List elements are cast to String, so a non-string
										// element throws ClassCastException, which is reported as
										// ConnectorException.
										rolesToRemoveList = (List) objAttrValue;
										Iterator iter1 = rolesToRemoveList
												.iterator();

										if (null != iter1) {
											while (iter1.hasNext()) {
												if (null == rolesToRemove) {
													rolesToRemove = java.net.URLEncoder
															.encode(
																	(String) iter1
																			.next(),
																	"UTF-8");
												} else {
													rolesToRemove += ","
															+ java.net.URLEncoder
																	.encode(
																			(String) iter1
																					.next(),
																			"UTF-8");
												}
											}
										}
									} else {

										List rolesList = new ArrayList();

										rolesList = (List) objAttrValue;
										Iterator iter = rolesList.iterator();

										if (null != iter) {
											while (iter.hasNext()) {
												if (null == roles) {
													roles = java.net.URLEncoder
															.encode(
																	(String) iter
																			.next(),
																	"UTF-8");
												} else {
													roles += ","
															+ java.net.URLEncoder
																	.encode(
																			(String) iter
																					.next(),
																			"UTF-8");
												}
											}
										}
									}
								}
							}

							// Groups follow the same rules as roles and end up in groups or
							// groupsToRemove.
							if (objAttrName.equals(ATTR_GROUPS)) {
								if (objAttrValue instanceof String) {
									String tempGroups = (String) objAttrValue;
									tempGroups = java.net.URLEncoder.encode(
											tempGroups, "UTF-8");
									if (provElements.getOp().toString()
											.equalsIgnoreCase("Remove")) {

										if (null == groupsToRemove)
											groupsToRemove = tempGroups;
										else
											groupsToRemove += "," + tempGroups;
									} else {
										if (null == groups)
											groups = tempGroups;
										else
											groups += "," + tempGroups;
									}
								} else {
									if (provElements.getOp().toString()
											.equalsIgnoreCase("Remove")) {

										List groupsToRemoveList = new ArrayList();

										groupsToRemoveList = (List) objAttrValue;
										Iterator iter1 = groupsToRemoveList
												.iterator();

										if (null != iter1) {
											while (iter1.hasNext()) {
												if (null == groupsToRemove) {
													groupsToRemove = java.net.URLEncoder
															.encode(
																	(String) iter1
																			.next(),
																	"UTF-8");
												} else {
													groupsToRemove += ","
															+ java.net.URLEncoder
																	.encode(
																			(String) iter1
																					.next(),
																			"UTF-8");
												}
											}
										}

									} else {

										List groupList = new ArrayList();

										groupList = (List) objAttrValue;
										Iterator iter = groupList.iterator();

										if (null != iter) {
											while (iter.hasNext()) {
												if (null == groups) {
													groups = java.net.URLEncoder
															.encode(
																	(String) iter
																			.next(),
																	"UTF-8");
												} else {
													groups += ","
															+ java.net.URLEncoder
																	.encode(
																			(String) iter
																					.next(),
																			"UTF-8");
												}
											}
										}
									}

								}
							}

							// Simple attributes are appended URL-encoded as they are met; for
							// example firstName "Ann Lee" adds "&firstName=Ann+Lee".
							if (objAttrName.equals(ATTR_PASSWORD)) {
								password = (String) objAttrValue;

								password = java.net.URLEncoder.encode(password,
										"UTF-8");

								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&" + ATTR_PASSWORD
											+ "=" + password;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_PASSWORD + "=" + password;
								}
							}

							if (objAttrName.equals(ATTR_LASTNAME)) {
								String lastName = (String) objAttrValue;
								lastName = java.net.URLEncoder.encode(lastName,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_LASTNAME + "=" + lastName;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_LASTNAME + "=" + lastName;
								}
							}

							if (objAttrName.equals(ATTR_FIRSTNAME)) {
								String firstName = (String) objAttrValue;
								firstName = java.net.URLEncoder.encode(
										firstName, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_FIRSTNAME + "=" + firstName;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_FIRSTNAME + "=" + firstName;
								}
							}

							if (objAttrName.equals(ATTR_TITLE)) {
								String title = (String) objAttrValue;
								title = java.net.URLEncoder
										.encode(title, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_TITLE + "=" + title;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_TITLE + "=" + title;
								}
							}

							if (objAttrName.equals(ATTR_DISPLAYNAME)) {
								String displayName = (String) objAttrValue;
								displayName = java.net.URLEncoder.encode(
										displayName, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_DISPLAYNAME + "="
											+ displayName;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_DISPLAYNAME + "="
											+ displayName;
								}
							}

							if (objAttrName.equals(ATTR_STREET)) {
								String street = (String) objAttrValue;
								street = java.net.URLEncoder.encode(street,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_STREET + "=" + street;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_STREET + "=" + street;
								}
							}

							if (objAttrName.equals(ATTR_CITY)) {
								String city = (String) objAttrValue;
								city = java.net.URLEncoder.encode(city, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&" + ATTR_CITY
											+ "=" + city;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_CITY + "=" + city;
								}
							}

							if (objAttrName.equals(ATTR_STATE)) {
								String state = (String) objAttrValue;
								state = java.net.URLEncoder
										.encode(state, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&" + ATTR_STATE
											+ "=" + state;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_STATE + "=" + state;
								}
							}

							if (objAttrName.equals(ATTR_COUNTRY)) {
								String country = (String) objAttrValue;
								country = java.net.URLEncoder.encode(country,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_COUNTRY + "=" + country;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_COUNTRY + "=" + country;
								}
							}

							if (objAttrName.equals(ATTR_ZIP)) {
								String zip = (String) objAttrValue;
								zip = java.net.URLEncoder.encode(zip, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&" + ATTR_ZIP
											+ "=" + zip;
								} else {
									stringToPassAsUrlArgument += "&" + ATTR_ZIP
											+ "=" + zip;
								}
							}

							if (objAttrName.equals(ATTR_EMAIL)) {
								String email = (String) objAttrValue;
								email = java.net.URLEncoder.encode(email,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_EMAIL + "=" + email;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_EMAIL + "=" + email;
								}

							}

							if (objAttrName.equals(ATTR_FAX)) {
								String fax = (String) objAttrValue;
								fax = java.net.URLEncoder.encode(fax, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&" + ATTR_FAX
											+ "=" + fax;
								} else {
									stringToPassAsUrlArgument += "&" + ATTR_FAX
											+ "=" + fax;
								}

							}

							if (objAttrName.equals(ATTR_TELEPHONE)) {
								String telephone = (String) objAttrValue;
								telephone = java.net.URLEncoder.encode(
										telephone, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_TELEPHONE + "=" + telephone;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_TELEPHONE + "=" + telephone;
								}
							}

							if (objAttrName.equals(ATTR_CELLPHONE)) {
								String cellPhone = (String) objAttrValue;
								cellPhone = java.net.URLEncoder.encode(
										cellPhone, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_CELLPHONE + "=" + cellPhone;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_CELLPHONE + "=" + cellPhone;
								}

							}

							if (objAttrName.equals(ATTR_COMPANY)) {
								String company = (String) objAttrValue;
								company = java.net.URLEncoder.encode(company,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_COMPANY + "=" + company;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_COMPANY + "=" + company;
								}
							}

							if (objAttrName.equals(ATTR_DEPARTMENT)) {
								String department = (String) objAttrValue;
								department = java.net.URLEncoder.encode(
										department, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_DEPARTMENT + "=" + department;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_DEPARTMENT + "=" + department;
								}
							}

							if (objAttrName.equals(ATTR_SALUTATION)) {
								String salutation = (String) objAttrValue;
								salutation = java.net.URLEncoder.encode(
										salutation, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_SALUTATION + "=" + salutation;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_SALUTATION + "=" + salutation;
								}
							}

							if (objAttrName.equals(ATTR_JOBTITLE)) {
								String jobTitle = (String) objAttrValue;
								jobTitle = java.net.URLEncoder.encode(jobTitle,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_JOBTITLE + "=" + jobTitle;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_JOBTITLE + "=" + jobTitle;
								}
							}

							if (objAttrName.equals(ATTR_TIMEZONE)) {
								String timeZone = (String) objAttrValue;
								timeZone = java.net.URLEncoder.encode(timeZone,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_TIMEZONE + "=" + timeZone;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_TIMEZONE + "=" + timeZone;
								}
							}

							if (objAttrName.equals(ATTR_CURRENCY)) {
								String currency = (String) objAttrValue;
								currency = java.net.URLEncoder.encode(currency,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_CURRENCY + "=" + currency;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_CURRENCY + "=" + currency;
								}
							}

							if (objAttrName.equals(ATTR_VALID_FROM)) {
								String validFrom = (String) objAttrValue;
								validFrom = java.net.URLEncoder.encode(
										validFrom, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_VALID_FROM + "=" + validFrom;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_VALID_FROM + "=" + validFrom;
								}
							}

							if (objAttrName.equals(ATTR_VALID_TO)) {
								String validTo = (String) objAttrValue;
								validTo = java.net.URLEncoder.encode(validTo,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_VALID_TO + "=" + validTo;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_VALID_TO + "=" + validTo;
								}
							}

							if (objAttrName.equals(ATTR_LANGUAGE)) {
								String language = (String) objAttrValue;
								language = java.net.URLEncoder.encode(language,
										"UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_LANGUAGE + "=" + language;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_LANGUAGE + "=" + language;
								}
							}

							// The two date values here and lockStatus below are appended without
							// URL encoding, so they go into the body exactly as given.
							if (objAttrName.equals("lastPasswdChgDate")) {
								String lastPasswdChgDate = (String) objAttrValue;
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ "lastPasswdChgDate" + "="
											+ lastPasswdChgDate;
								} else {
									stringToPassAsUrlArgument += "&"
											+ "lastPasswdChgDate" + "="
											+ lastPasswdChgDate;
								}

							}

							if (objAttrName.equals("lastSuccessfulLogonDate")) {
								String lastSuccessfulLogonDate = (String) objAttrValue;
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ "lastSuccessfulLogonDate" + "="
											+ lastSuccessfulLogonDate;
								} else {
									stringToPassAsUrlArgument += "&"
											+ "lastSuccessfulLogonDate" + "="
											+ lastSuccessfulLogonDate;
								}
							}

							if (objAttrName.equals(ATTR_SECURITY_TYPE)) {
								String securityType = (String) objAttrValue;
								securityType = java.net.URLEncoder.encode(
										securityType, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_SECURITY_TYPE + "="
											+ securityType;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_SECURITY_TYPE + "="
											+ securityType;
								}
							}

							if (objAttrName.equals(ATTR_LOCK_STATUS)) {
								String lockStatus = (String) objAttrValue;
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_LOCK_STATUS + "=" + lockStatus;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_LOCK_STATUS + "=" + lockStatus;
								}

							}
						} else {
							// For group requests, description is appended like the simple account
							// attributes, and member values are collected for the membership
							// parameters.
							if (objAttrName.equals(ATTR_DESCRIPTION)) {
								roleDescription = (String) objAttrValue;

								roleDescription = java.net.URLEncoder.encode(
										roleDescription, "UTF-8");
								if (null == stringToPassAsUrlArgument) {
									stringToPassAsUrlArgument = "&"
											+ ATTR_DESCRIPTION + "="
											+ roleDescription;
								} else {
									stringToPassAsUrlArgument += "&"
											+ ATTR_DESCRIPTION + "="
											+ roleDescription;
								}
							}
							// Naming userMembers sets removeUserMember, which is cleared below
							// only if at least one member was collected. So a userMembers request
							// whose value is an empty list sends removeAllUserMembers=yes. A
							// single string and each list element are URL-encoded and
							// comma-joined.
							if (objAttrName.equals(ATTR_USER_MEMBERS)) {
								removeUserMember = true;
								if (objAttrValue instanceof String) {
									if (null == userMembers)
										userMembers = java.net.URLEncoder
												.encode((String) objAttrValue,
														"UTF-8");
									else
										userMembers += ","
												+ java.net.URLEncoder
														.encode(
																(String) objAttrValue,
																"UTF-8");
								}

								else {
									List userMembersList = new ArrayList();

									userMembersList = (List) objAttrValue;
									Iterator iter = userMembersList.iterator();

									if (null != iter) {
										while (iter.hasNext()) {
											if (null == userMembers) {
												userMembers = java.net.URLEncoder
														.encode(
																(String) iter
																		.next(),
																"UTF-8");
											} else {
												userMembers += ","
														+ java.net.URLEncoder
																.encode(
																		(String) iter
																				.next(),
																		"UTF-8");
											}
										}
									}
								}

							}

							// groupMembers works like userMembers: an empty list sends
							// removeAllGroupMembers=yes instead of a member list.
							if (objAttrName.equals(ATTR_GROUP_MEMBERS)) {
								// Even if one of the group is coming as list
								// then also we handle it while creating the
								// request.
								removeGroupMember = true;
								if (objAttrValue instanceof String) {
									if (null == groupMembers)
										groupMembers = java.net.URLEncoder
												.encode((String) objAttrValue,
														"UTF-8");
									else
										groupMembers += ","
												+ java.net.URLEncoder.encode(
														(String) objAttrValue,
														"UTF-8");
								} else {
									List groupMembersList = new ArrayList();

									groupMembersList = (List) objAttrValue;
									Iterator iter = groupMembersList
											.iterator();

									if (null != iter) {
										while (iter.hasNext()) {
											if (null == groupMembers) {
												groupMembers = java.net.URLEncoder
														.encode(
																(String) iter
																		.next(),
																"UTF-8");
											} else {
												groupMembers += ","
														+ java.net.URLEncoder
																.encode(
																		(String) iter
																				.next(),
																		"UTF-8");
											}
										}
									}

								}

							}

						}
					}
				}
			}

			// The collected parameters follow the simple attributes in a fixed order: preExpire,
			// roles, groups, groupMembers, rolesToRemove, groupsToRemove, userMembers, then the
			// remove-all flags. No preExpire is sent while expire is null, as for group requests
			// or account requests with no usable attribute request.
			if (null != expire) {
				stringToPassAsUrlArgument = appendForChangePasswordRequired(
						stringToPassAsUrlArgument, expire);
			}
			if (null != roles)
				stringToPassAsUrlArgument += "&roles=" + roles;
			if (null != groups)
				stringToPassAsUrlArgument += "&groups=" + groups;
			if (null != groupMembers) {
				removeGroupMember = false;
				stringToPassAsUrlArgument += "&groupMembers=" + groupMembers;
			}
			if (null != rolesToRemove)
				stringToPassAsUrlArgument += "&rolesToRemove=" + rolesToRemove;
			if (null != groupsToRemove)
				stringToPassAsUrlArgument += "&groupsToRemove="
						+ groupsToRemove;
			if (null != userMembers) {
				removeUserMember = false;
				stringToPassAsUrlArgument += "&userMembers=" + userMembers;
			}

			if (removeGroupMember)
				stringToPassAsUrlArgument += "&removeAllGroupMembers=yes";

			if (removeUserMember)
				stringToPassAsUrlArgument += "&removeAllUserMembers=yes";

			exitFunction("iterateAttributeAccountList");

			return stringToPassAsUrlArgument;

		} catch (UnsupportedEncodingException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

	}

	/**
	 * Only a Boolean true matches equals(true), since true autoboxes to Boolean.TRUE. Any other
	 * value, including the string "true", sends preExpire=false.
	 */
	private String appendForChangePasswordRequired(
			String stringToPassAsUrlArgument, Object changePasswordFlagCreateOp) {
		if (changePasswordFlagCreateOp.equals(true)) {
			if (null == stringToPassAsUrlArgument)
				stringToPassAsUrlArgument = "&preExpire=true";
			else
				stringToPassAsUrlArgument += "&preExpire=true";

		} else {
			if (null == stringToPassAsUrlArgument)
				stringToPassAsUrlArgument = "&preExpire=false";
			else
				stringToPassAsUrlArgument += "&preExpire=false";

		}
		return stringToPassAsUrlArgument;
	}

	// Method to modify the account/group in SAP Portal
	public void modify(AbstractRequest objectReq, boolean isAccount)
			throws ConnectorException {
		String argumentToModifyObject = null;
		String finalUrl = null;

		if (bLogEnabled) {
			enterFunction("modify");
		}

		// _op is set before iterateAttributeObject, so an account modify defaults preExpire to
		// false. Errors from fireRequest are wrapped twice, once inside and once by the outer
		// catch, so the final message nests the original text.
		if (isAccount) {
			_op = Operations.modifyAccount;
		} else {
			_op = Operations.modifyGroup;
		}

		argumentToModifyObject = iterateAttributeObject(objectReq, isAccount);

		if (null != argumentToModifyObject) {
			try {
				boolean gotConnection = false;
				finalUrl = createUrl(_op);
				if (bLogEnabled) {
					log.debug("URL is " + finalUrl);
				}

				try {
					gotConnection = fireRequest(finalUrl,
							argumentToModifyObject);

				} catch (Exception e) {

					throw new ConnectorException(e);
				}
				if (!gotConnection) {
					throw new ConnectorException("Update operation failed");
				}
			}

			catch (Exception e) {
				if (bLogEnabled) {
					log.debug("Exception occured " + e);
				}
				throw new ConnectorException("Update operation object failed "
						+ e);
			}
		} else {
			throw new ConnectorException(
					"Proper arguments are not passed to create an object");
		}

		if (bLogEnabled) {
			exitFunction("modify");
		}

	}

	// Method to disable the account from IIQ
	public void disable(AbstractRequest objectReq, boolean isAccount)
			throws ConnectorException {
		String finalUrl = null;
		String argumentToModifyObject = null;

		if (bLogEnabled) {
			enterFunction("disable");
		}
		// Builds the argument from the request's attributes. For accounts it then appends
		// lockStatus=LOCKED and posts to the update servlet; for a group request nothing is sent.
		try {
			argumentToModifyObject = iterateAttributeObject(objectReq,
					isAccount);
			if (isAccount) {
				_op = Operations.modifyAccount;
				finalUrl = createUrl(_op);
				boolean gotConnection = false;
				argumentToModifyObject += "&lockStatus=LOCKED";

				if (bLogEnabled) {
					log.debug("URL is " + finalUrl);
				}

				gotConnection = fireRequest(finalUrl, argumentToModifyObject);

				if (!gotConnection) {
					throw new ConnectorException("disable account failed");
				}
			}
		}

		catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured " + e);
			}
			throw new ConnectorException("disable account failed " + e);
		}

		if (bLogEnabled) {
			exitFunction("disable");
		}

	}

	// Method to enable the account from IIQ
	public void enable(AbstractRequest objectReq, boolean isAccount)
			throws ConnectorException {

		String finalUrl = null;
		String argumentToModifyObject = null;

		if (bLogEnabled) {
			enterFunction("enable");
		}

		// Works the same as disable, but appends lockStatus=OPEN.
		try {
			argumentToModifyObject = iterateAttributeObject(objectReq,
					isAccount);
			if (isAccount) {
				_op = Operations.modifyAccount;
				finalUrl = createUrl(_op);
				argumentToModifyObject += "&lockStatus=OPEN";
				boolean gotConnection = false;

				if (bLogEnabled) {
					log.debug("URL is " + finalUrl);
				}

				gotConnection = fireRequest(finalUrl, argumentToModifyObject);

				if (!gotConnection) {
					throw new ConnectorException("disable account failed");
				}
			}
		}

		catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured " + e);
			}
			throw new ConnectorException("disable account failed " + e);
		}

		if (bLogEnabled) {
			exitFunction("enable");
		}

	}

	@Override
	public ResourceObject authenticate(String userName, String password)
			throws ConnectorException, ObjectNotFoundException,
			AuthenticationFailedException, ExpiredPasswordException
            {
		if (bLogEnabled) {
			enterFunction("authenticate");
		}
		// Checks an end user's credentials through the pass-through servlet and, on success,
		// returns that user's account read with getObject. The credentials travel as
		// "&authenticate=" plus the Base64 of "user=password" (for example "a=b" gives "YT1i").
		// They are held in _authString because fireRequest picks them up only when it is called
		// with no argument while _op is authenticate.
		ResourceObject object = null;
		String finalUrl = null;
		String argumentToAuthenticateObject = null;
		String encryptedCreds = null;
		String creds = null;

		try {
			_op = Operations.authenticate;
			_authString = null;

			finalUrl = createUrl(_op);

			// A null or empty user name or password is rejected before any request.
			if (Util.isNotNullOrEmpty(userName)
					&& Util.isNotNullOrEmpty(password)) {
				argumentToAuthenticateObject = userName + "=" + password;
				if (Util.isNotNullOrEmpty(argumentToAuthenticateObject)) {
					byte[] authEncBytes = Base64
							.encodeBase64(argumentToAuthenticateObject
									.getBytes());
					encryptedCreds = new String(authEncBytes);
					creds = "&authenticate=" + encryptedCreds;

					_authString = creds;
				}
			} else {
				throw new ConnectorException("User or password is null.");
			}

			if (bLogEnabled) {
				log.debug("URL is ");
			}

			this.maskPassowrd(finalUrl);

			boolean gotConnection = false;
			try {
				gotConnection = fireRequest(finalUrl, null);
				_authString = null;

			} catch (Exception e) {

				// Error codes in the exception text choose the exception type. Passthrough_err_1
				// means the account is missing, and Passthrough_err_3 an expired password.
				// Passthrough_err_2 is a failed login whose message is the text after the first
				// '2': for "Passthrough_err_2: locked" that is ": locked". Anything else is
				// rewrapped.
				String exception = e.getMessage();

				if (exception.indexOf("Passthrough_err_1") != -1) {
					throw new ObjectNotFoundException(
							"Account not present on server");

				} else if (exception.indexOf("Passthrough_err_2") != -1) {
					String errorMsg = exception.substring(exception
							.indexOf("2") + 1);

					throw new AuthenticationFailedException(errorMsg);

				} else if (exception.indexOf("Passthrough_err_3") != -1) {
					throw new ExpiredPasswordException(userName);

				} else {
					throw new ConnectorException(e);
				}
			}
			if (!gotConnection) {
				throw new AuthenticationFailedException("Authentication failed");
			}

		} catch (ObjectNotFoundException e) {
			// ObjectNotFoundException, AuthenticationFailedException and ConnectorException pass
			// through unchanged; any other exception is wrapped in a ConnectorException.
			throw e;
		} catch (AuthenticationFailedException e) {
			throw e;

		} catch (ConnectorException e) {
			throw e;

		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		// The account is read only after a successful check, with the user name as its identity;
		// getObject sets schemaType to account along the way.
		object = this.getObject(Connector.TYPE_ACCOUNT, userName, null);
		if (bLogEnabled) {
			exitFunction("authenticate");
		}
		return object;
	}

	// Usefull for the detailed logging
	public void enterFunction(String functionName) {
		// Logs at debug level whatever bLogEnabled holds; most callers check bLogEnabled first,
		// but iterateAttributeObject does not.
		log.debug("Entering function ********* " + functionName
				+ " ************* ");
	}

	public void exitFunction(String functionName) {
		log.debug("Exitting function ********* " + functionName
				+ " ************* ");
	}

	/**
	 * Logs the throwable with its stack trace and then its message, both at debug level.
	 */
	public void writeExceptionInLog(Throwable e) {
		log.debug("Exception : ", e); 
		log.debug("Message : "+e.getMessage());

	}

	/**
	 * Iterates over the objects of one iterateObjects call. It holds the current page in
	 * _objectArray and consumes it from the front. When the page runs out, hasNext fetches more
	 * pages through getJsonArray, using the outer instance's charCount, schemaType, _no_rows_now
	 * and _cookieStore. hasNext does the work and stores the object in _next, which next returns
	 * without advancing, so each next must follow a hasNext.
	 */
	protected class SAPPortalIterator extends
			AbstractObjectIterator<ResourceObject> {

		protected ResourceObject _next;
		protected JSONArray _objectArray;
		protected Schema _schema;
		protected Filter _filter;
		protected String _objectType;
		protected boolean _firstIteration = true;
		protected Iterator<?> _iterator;
		protected String _filterObject;

		public SAPPortalIterator(Schema schema, JSONArray objectArray,
				Filter filter, String objectType, String filterObject) {

			super(schema);

			this._objectArray = objectArray;
			this._schema = schema;
			this._filter = filter;
			this._objectType = objectType;
			this._filterObject = filterObject;

		}

		/**
		 * Empties the shared cookie store so the next iteration on this connector starts a fresh
		 * server session; the next iterateObjects resets charCount.
		 */
		public void close() {
			if (!(_cookieStore.isEmpty())) {
				_cookieStore.clear();
			}
		}

		/**
		 * Takes the first remaining element, removes it from the page and builds _next from it; an
		 * empty page leaves _next as it was. A build failure is rethrown as RuntimeException.
		 */
		public void populateResourceObject() {
			try {
				Iterator<?> ObjectListiterator = _objectArray.iterator();
				if (ObjectListiterator.hasNext()) {
					JSONObject objectDetails = (JSONObject) ObjectListiterator
							.next();
					_objectArray.remove(0);
					_next = buildResourceObject(_schema, objectDetails);
				}
			} catch (Exception e) {
				if (log.isDebugEnabled())
					log.debug("Exception : ", e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * Loads the next object into _next and reports whether one was found. A non-empty page is
		 * consumed directly, and an empty page ends iteration when _no_rows_now is set. Otherwise
		 * the loop below fetches pages until one has objects or the flag is set. Example: with
		 * only '8' and '9' left and both pages empty, the first fetch leaves charCount at 35 and
		 * the loop goes on. The second leaves it at 36, IterateNextPage sets the flag, and hasNext
		 * returns false.
		 */
		public boolean hasNext() {
			boolean isIteratorNull = false;
			try {
				if (bLogEnabled) {
					log.debug("object Array is **********" + _objectArray);
				}
				// Clears the native identity from the log context before the next object sets its
				// own.
				LoggerUtil.unsetNativeIdentity();
		
				if ((null != _objectArray) && (_objectArray.size() > 0)){
					populateResourceObject();
				} else {
					if (_no_rows_now) {
						isIteratorNull = true;
					} else {
						// Pages (search characters) without objects are skipped, not reported as one.
						do {
							IterateNextPage(_filter, _objectType);
						} while (Util.isEmpty(_objectArray) && !_no_rows_now);
						if (null != _objectArray && !_objectArray.isEmpty()) {
							populateResourceObject();
						} else {
							isIteratorNull = true;
						}
					}
				}

			} catch (Exception e) {
				if (bLogEnabled) {
					log.debug("exception " + e);
				}
				throw new RuntimeException(e);
			}
			if (bLogEnabled) {
				log.debug("isIteratorNull is " + isIteratorNull);
			}
			return !(isIteratorNull);
		}

		/**
		 * Returns the object stored by the last hasNext without clearing it, so two calls in a row
		 * return the same object. It throws NoSuchElementException only before any object has been
		 * loaded.
		 */
		public ResourceObject next() {
			if (_next != null)
				return _next;
			else
				throw new NoSuchElementException();
		}

		/**
		 * Fetches the next page with the same prefix filter and decides whether paging is over. A
		 * null or empty page ends group iteration at once. For accounts it ends iteration only
		 * when every search character has been used or a prefix filter is in force; otherwise the
		 * caller's loop moves on to the next character. Errors are rethrown as GeneralException.
		 */
		public void IterateNextPage(Filter filter, String objectType)
				throws GeneralException {
			try {

				// For unfiltered accounts, getJsonArray advances charCount itself and returns null
				// without a request once all 36 characters are used.
				_objectArray = getJsonArray(objectType, _filterObject, false);

				if (Util.isEmpty(_objectArray)) {
					if (schemaType.equals(SchemaType.ACCOUNT)
							&& (charCount >= SEARCH_CHARS.length
							|| _filterObject != null)) {
						_no_rows_now = true;
					} else if (schemaType.equals(SchemaType.GROUP)) {
						_no_rows_now = true;
					}
				}
			} catch (Exception e) {
				if (bLogEnabled) {
					log.error("Exception in IterateNextPage " + e);
				}
				throw new GeneralException(e);
			}

		}

	}

}
