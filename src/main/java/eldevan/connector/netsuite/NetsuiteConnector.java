package eldevan.connector.netsuite;

import com.netsuite.webservices.lists.employees_2012_1.Employee;
import com.netsuite.webservices.platform.core_2012_1.Passport;
import com.netsuite.webservices.platform.core_2012_1.RecordRef;
import com.netsuite.webservices.platform.core_2012_1.types.RecordType;
import com.netsuite.webservices.platform.faults_2012_1.ExceededRequestLimitFault;
import com.netsuite.webservices.platform.faults_2012_1.InsufficientPermissionFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidAccountFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidCredentialsFault;
import com.netsuite.webservices.platform.faults_2012_1.InvalidVersionFault;
import com.netsuite.webservices.platform.faults_2012_1.UnexpectedErrorFault;
import com.netsuite.webservices.platform.messages_2012_1.SearchPreferences;
import com.netsuite.webservices.platform.messages_2012_1.SessionResponse;
import com.netsuite.webservices.platform.messages_2012_1.WriteResponse;
import com.netsuite.webservices.platform_2012_1.NetSuiteBindingStub;
import com.netsuite.webservices.platform_2012_1.NetSuitePortType;
import com.netsuite.webservices.platform_2012_1.NetSuiteServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Request.Operation;
import eldevan.Result;

import org.apache.axis.message.SOAPHeaderElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connector for NetSuite employee records, exposed as the "account" and "group" object types.
 * Every operation except iteration paging and authenticate starts a fresh admin login on the
 * shared port, and any login fault leaves _port null until setObjectType builds a new one.
 */
public class NetsuiteConnector extends AbstractConnector {
	private String adminEmail;
	private String adminPassword;
	private String adminRoleId;
	private String adminAccountId;
	private String netSutiePortaddress = null;
	private boolean m_bMoreEntity; // does any more Employees exist to iterate.
	private int m_nEntityPage; // current page of iteration
	private NetSuitePortType _port;
	/**
	 * Search page size sent in the searchPreferences header. It defaults to 50 when the PageSize
	 * setting is missing or not a number.
	 */
	private int _pageSize;
	private Filter _filter;
	/**
	 * Decided once, from the debug level at construction time. It gates the enter and exit tracing
	 * calls on objectEmployeeOperations, and close() turns it off.
	 */
	public boolean bLogEnabled;
	/**
	 * Iterator over the current page. It is shared with PagingIterator and replaced by iterate()
	 * and IterateNextPage(), so only one iteration can run at a time per instance.
	 */
	private Iterator<Map<String, Object>> it;
	// This is use to log messages..
	private static Log log = LogFactory.getLog(NetsuiteConnector.class);
	// Storing the boolean value to check if more pages exist
	public boolean s_bIsMore = true;
	/*
	 * This variable contaons the list of custom Attributes to be provided
	 */
	public List iiqCustomAttributeList;

	// TO SAVE THE OBJECT OF EMPLOYEE CLASS WHICH WILL REFER THIS CONNECTOR FOR
	// UPDATE AND CREATE OPERATION
	private NetsuiteEmployeeOperations objectEmployeeOperations;
	/**
	 * Internal id of the record last written by create() or update(). provision() copies it onto a
	 * Create request.
	 */
	private String internalID = null;

	// Map to store all the Employee Object of the organization
	private Map<String, Map<String, Object>> _accountsMap;
	// Map to store all the Employee Object of the organization
	private Map<String, Map<String, Object>> _groupsMap;
	/**
	 * Map to contains list of internalId and Name of all custom records.
	 */
	public HashMap<String, String> customRecordMap;
     /**
      * Map to store meta data  of custom fields on server.
      */
   private HashMap<String,CustomEntity> _serverCustEntMap;
   /**
    * Flag to confirm whether meta data of custom attributes has been fetched only once or not
    */
   private boolean bCustomMetaDataVisted;

   
	
	/**
	 * PagingIterator - Iterator decorator class that allows paging through all
	 * users.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> itc;
		Map<String, Object> obj;
		 
		public PagingIterator(final Iterator<Map<String, Object>> iterator) {
			this.itc = it;
		}
 
		/** ** Iterator interface ** */

		public boolean hasNext() {
			// Reads and replaces the outer field it, not a copy. When the current page is drained,
			// it loads one more page and reports whether that page has entries.
			if (!it.hasNext()) {
				/*
				 * as we did not get rec on the particular page, check for more
				 * records by getting the next page array list
				 */
				it = IterateNextPage(null); 
				return it.hasNext();
			} else {
				return it.hasNext();
			}
		}
 
		public Map<String, Object> next() { 
			// Each returned element is also removed through the backing iterator. On a page from
			// IterateNextPage that iterator is a HashMap values view, so the entry leaves the page
			// map too.
			obj = it.next();
			if (null != obj) {
				this.remove();
			}
			return obj;
		}
 
		public void remove() { 
			it.remove();
		}
	}
	 

	/**
	 * bLogEnabled has to be set before initmemberVariables(), which hands it to the operations
	 * object.
	 */
	public NetsuiteConnector() throws Exception {
		if (log.isDebugEnabled())
		{
			bLogEnabled = true;
		}
		initmemberVariables();
	}

	public NetsuiteConnector(ConnectorConfig config, eldevan.Log logg)
			throws Exception {
		super(config, logg);
		if (log.isDebugEnabled())
		{
			bLogEnabled = true;
		}
		initmemberVariables();
	}

	/**
	 * Reads credentials from the config and builds the port with the session kept between calls,
	 * so later calls reuse the login. The Axis timeout is in milliseconds: 72,000,000 ms is 72,000
	 * s, or 20 hours per call. Any failure is rethrown as ConnectorException, and the exit trace
	 * is skipped in that case.
	 */
	@SuppressWarnings("static-access")
	@Override
	/**
	 * Used as List of Connector object and call each object for getObject type
	 * and set all the required config paramaters.
	 */
	public void setObjectType(String otype) {
		try {
			super.setObjectType(otype);
			if (bLogEnabled)
			{
				objectEmployeeOperations.enterFucn("setObjectType");
			}
			adminEmail = config.getString("email");
			adminPassword = config.getString("password");
			adminRoleId = config.getString("roleID");
			adminAccountId = config.getString("accountId");
			// Check for the Search Preferences for the pagesize of the body
			// fields only
			Boolean _bodyFieldsOnly = Boolean.FALSE;
			// Create Netsuite Service Locator object
			NetSuiteServiceLocator service = new NetSuiteServiceLocator();
			// set the parameter for the session to be maintained
			service.setMaintainSession(true);
			// get netsuite url address from UI config parameter.
			netSutiePortaddress = config
					.getString("NetsuitePortAddress");

			if (null != netSutiePortaddress) {
				// call setter method for endpoint address.
				service.setNetSuitePortEndpointAddress(netSutiePortaddress);
			}
			// call service locator method for the look up of the port address
			_port = service.getNetSuitePort();
			((NetSuiteBindingStub) _port).setTimeout(72000000);
			// CHECK FOR THE SEARCH PREFENCES OF THE BODY FIELDS ONLY FALSE
			NetSuiteBindingStub stub = ((NetSuiteBindingStub) _port);
			// Drop headers from an earlier setObjectType call on the same stub, so only one
			// searchPreferences header is sent.
			stub.clearHeaders();
			SOAPHeaderElement searchPrefHeader = new SOAPHeaderElement(
					"urn:messages.platform.webservices.netsuite.com",
					"searchPreferences");
			SearchPreferences searchPrefs = new SearchPreferences();  
			String sizeOfPage = config.getString("PageSize");
			// check for the pagesize of the
			_pageSize = 50;
			// No range check is made. Any integer that parseInt accepts is used as the page size.
			if (null != sizeOfPage) {
				try {
					_pageSize = Integer.parseInt(sizeOfPage);
				} catch (Exception e) {
					_pageSize = 50;
					log.debug("parseInt Exception for pagesize ", e);
				}
			}
			searchPrefs.setPageSize(new Integer(_pageSize));
			// False asks searches to return sublist data as well as body fields.
			searchPrefs.setBodyFieldsOnly(_bodyFieldsOnly);
			searchPrefHeader.setObjectValue(searchPrefs);
			stub.setHeader(searchPrefHeader);
			// CALL FOR THE OBJECT EMPLOYEE OPERATION SETTER METHOD OF THE PORT
			// ADDRESS AND COMPANY INFORMATION
			objectEmployeeOperations.setConnectionPort(_port);  
		} catch (final Exception e) {
			throw new ConnectorException(e);
		}
		if (bLogEnabled)
		{
			objectEmployeeOperations.exitFucn("setObjectType");
		}
	}

	/**
	 * Method for the Login details from the passport and call port set method
	 * for the auhentication
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean login() throws Exception {
		// A response without success is thrown as a plain Exception and lands in the last catch.
		// So this method returns true or throws; it does not return false.
		SessionResponse sr = null;
		// LocalVariables of the successful Login as true
		boolean loggedIn = false;
		if (bLogEnabled)
		{
			objectEmployeeOperations.enterFucn("login");
		}
		try {
			RecordRef role = new RecordRef();
			Passport passport = new Passport();
			// check for Email address
			passport.setEmail(adminEmail);
			// check for password
			passport.setPassword(adminPassword);
			// check for Role if required
			if (null != adminRoleId) {
				// The role is sent only when roleID is configured; otherwise the passport carries
				// no role.
				role.setInternalId(adminRoleId);
				// check for role
				passport.setRole(role);
			}
			// check for account Id /
			passport.setAccount(adminAccountId);
			// call port set method for authentication

			sr = _port.login(passport);
			// if success full login check status of the response as true or
			// false
			if (sr.getStatus().isIsSuccess()) {
				// if Login success
				loggedIn = true;
				if (bLogEnabled)
				{
					log.debug("Login Sucess :)");
				}
			} else {
				// if login Failure
				// call method get status details of the response.
				if (bLogEnabled)
				{
					log.debug("Opps Login Failure (:");

					log.debug(objectEmployeeOperations.getStatusDetails(sr
							.getStatus()));
				}
				throw new Exception(
						objectEmployeeOperations.getStatusDetails(sr.getStatus()));

			}
		} catch (InvalidAccountFault e) {
			// In every fault branch the port is dropped. setObjectType must run again before any
			// later call that uses _port.
			_port = null;
			if (bLogEnabled)
			{
				log.debug("InvalidAccountFault " + e.getFaultString());
			}

			throw new ObjectNotFoundException(e);
		} catch (UnexpectedErrorFault e) {
			_port = null;
			if (bLogEnabled)
			{
				log.debug("UnexpectedErrorFault " + e.getFaultString());
			}

			throw new ConnectorException(e);
		} catch (ExceededRequestLimitFault e) {
			_port = null;
			if (bLogEnabled)
			{
				log.debug("ExceededRequestLimitFault " + e.getFaultString());
			}

			throw new ConnectorException(e);
		} catch (InsufficientPermissionFault e) {
			_port = null;
			if (bLogEnabled)
			{
				log.debug("InsufficientPermissionFault " + e.getFaultString());
			}

			throw new ConnectorException(e);
		} catch (InvalidCredentialsFault e) {
			_port = null;
			if (bLogEnabled)
			{
				log.debug("InvalidCredentialsFault " + e.getFaultString());
			}

			String message = e.getFaultString();
			// Only this fault text is reported as a missing object. Any other credential fault
			// becomes a ConnectorException.
			if (message
					.indexOf("invalid email address or account number") != -1) {
				throw new ObjectNotFoundException(e);
			} else {
				throw new ConnectorException(e);
			}
		} catch (InvalidVersionFault e) {
			_port = null;
			if (bLogEnabled)
			{
				log.debug("InvalidVersionFault " + e.getFaultString());
			}

			throw new ConnectorException(e);
		} catch (Exception e) {
			_port = null;
			if (bLogEnabled)
			{
				log.debug("Excpetion " + e);
			}

			throw new ConnectorException(e);
		}
		if (bLogEnabled)
		{
			objectEmployeeOperations.exitFucn("login");
		}
		// return logged in ture of false.
		return loggedIn;
	}

	public List getIIQCustomList() {
		return iiqCustomAttributeList;
	}

	/**
	 * @return the _serverCustEntMap
	 */
	public HashMap<String, CustomEntity> getNetsuiteServerCustomList() {
		return _serverCustEntMap;
	}

	public Map<String, Map<String, Object>> getAccountMap() {
		return _accountsMap;
	}

	public Map<String, Map<String, Object>> getGroupMap() {
		return _groupsMap;
	}

	public int getPageSize() {
		return _pageSize;
	}

	/**
	 * method set intial value to member variables
	 * 
	 * @throws Exception
	 *             locally
	 */
	public void initmemberVariables() throws Exception {
		try {
			// The operations object gets a back reference to this connector and reads its maps and
			// lists through the getters.
			objectEmployeeOperations = new NetsuiteEmployeeOperations(this);

			if (bLogEnabled) {
				objectEmployeeOperations.enterFucn("initmemberVariables");
				objectEmployeeOperations.isLogEnabled(bLogEnabled);
			}
			// Paging restarts at page 1, with more pages assumed, and custom-attribute metadata
			// not yet fetched.
			it = null;
			m_bMoreEntity = true;
			bCustomMetaDataVisted = false;
			m_nEntityPage = 1;
		} catch (Exception e) {
			if (bLogEnabled)
				log.debug("Exception occured : ", e);
			throw new ConnectorException(e);
		}
		if (bLogEnabled)
		{
			objectEmployeeOperations.exitFucn("initmemberVariables");
		}
	}

	public void logout() throws Exception {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("logout");
		}
		try  {
			// Throws if _port is null, for example after a failed login.
			_port.logout();
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception : ", e);
			}
			throw new ConnectorException(e);
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("logout");
		}
	}


	public String getInterID() {
		return internalID;
	}

	@Override
	public void close() {
		if (bLogEnabled)
			objectEmployeeOperations.enterFucn("close");
		try {
			// Logs out only if a port still exists. It is set to null so logout is not sent twice.
			if (null != _port) {
				/**
				 * Logout from the session even it is maintain session
				 */
				_port.logout();
				_port = null;
			}
			// Maps that are already empty are left in place rather than set to null.
			if (null != _accountsMap && !(_accountsMap.isEmpty())) {
				_accountsMap.clear();
				_accountsMap = null;
			}
			if (null != _groupsMap && !(_groupsMap.isEmpty())) {
				_groupsMap.clear();
				_groupsMap = null;
			}
			if (null != iiqCustomAttributeList) {
				iiqCustomAttributeList.clear();
				iiqCustomAttributeList = null;
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		if (bLogEnabled)
			objectEmployeeOperations.exitFucn("close");
		// Tracing is turned off before the operations object is cleaned up and dropped. After
		// close() the instance cannot be reused, because setObjectType and the operations
		// dereference objectEmployeeOperations without a null check.
		bLogEnabled = false;
		objectEmployeeOperations.isLogEnabled(bLogEnabled);
		objectEmployeeOperations.cleanup();
		objectEmployeeOperations=null;
	}

	/**
	 * Method to test the connection
	 */
	@Override
	public void testConnection() throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		if (bLogEnabled)
			objectEmployeeOperations.enterFucn("testConnection");
		// Success means only that the admin login worked. No record is read.
		try {
			// check for the login credential
			login();
		} catch (Exception e) {
			// if failed throw the Connector Exception
			throw new ConnectorException("Test Connection failed "
					+ e.getMessage());
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("testConnection");
		}
	}

	/**
	 * getObjects - Building fresh map of Users and Group based upon the filter
	 * and objectType-
	 * 
	 * objectType - User or Group filter - contains filter options
	 * 
	 * Note:- Currently, it only supports filter set with filter of
	 * "identityAttr EQ x, (x is the username)
	 * 
	 * @throws Exception 
	 */

	private Map<String, Map<String, Object>> getObjectsMap() throws Exception {
		String functionName = "getObjectsMap";
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn(functionName);
		}
		// The filter comes from the last iterate() call.
		Filter filter = _filter;
		try {
			// If the filter object is not NULL and it is for
			// account(USER)/Group
			if (null != filter && "account".equals(objectType)) {
				// Shortcut used only for accounts: a single filter is handled here; anything else
				// falls through to full paging.
				_accountsMap = new HashMap<String, Map<String, Object>>();
				if (filter != null) {
					// declare the array list for the storing the filter
					List<Filter> filterList = new ArrayList<Filter>();
					filterList = filter.getFilters();
					// A filter whose getFilters() has more or fewer than one entry, or a single
					// non-EQ filter on the identity attribute, ends in the full paging below.
					if (filterList.size() == 1) {
						// a filter on any other property yields no accounts
						if (!filterList.get(0).getProperty()
								.equals(
										config.getSchema(objectType)
												.getIdentityAttribute())) {
							// A single filter on any property other than the identity attribute
							// returns an empty map, not a search.
							m_bMoreEntity = false;
							return _accountsMap;
						}
						// Check for the OPerator
						if (filterList.get(0).getOp() == Filter.Operator.EQ) {
							// initialize map
							Map<String, Object> accProperties = new HashMap<String, Object>();

							// The filter value is used as the native identifier for read(), which
							// logs in again.
							String UserName = filterList.get(0).getValue()
									.toString();
							// call method to read employee details as per
							// email address
							accProperties = read(UserName);
							// save the employee details
							_accountsMap.put(UserName, accProperties);
							m_bMoreEntity = false;
							// return the Map
							return _accountsMap;
						}
					}
				}
			}
			// check for type to fetch account object
			if ("account".equals(objectType)) {
				// put value
				_accountsMap = new HashMap<String, Map<String, Object>>();
				// check for meta data of custom fields has been fetched only
				// once
				if (!bCustomMetaDataVisted) {
					// call method to get config parameters for custom
					// attributes.
					getCustomConfigParameter(false);
					// During paging, custom-attribute metadata is loaded once per instance. read,
					// create and update reload it on every call.
					bCustomMetaDataVisted = true;
				}
				objectEmployeeOperations.setIsMoreStatus(true);
				// check if the EMployee hash more Entity to be iterated
				if (m_bMoreEntity) {
					// call method for iterating over the employee set
					// operations.
					objectEmployeeOperations.iterateEmployees(m_nEntityPage,
							false);
					// Advance before reading the status, so the next call asks for the following
					// page.
					m_nEntityPage += 1;
					// check if the Employee has More Entity to be iterated
					m_bMoreEntity = objectEmployeeOperations.getIsMoreStatus();
					if (!m_bMoreEntity) {
						if (bLogEnabled) {
							log.debug("Accounts are fetched !!");
						}
					}
				} else { 
					// check for more entity false
					// set the value of the page to 1 for fetching
					m_nEntityPage = 1;
				}
				if (bLogEnabled) { 
					objectEmployeeOperations.exitFucn(functionName);
				}
				return _accountsMap;
			} else if ("group".equals(objectType)) {
				// create the Map for storing object for the group max.
				_groupsMap = new HashMap<String, Map<String, Object>>();
				// set More Entity is one
				objectEmployeeOperations.setIsMoreStatus(true);
				// check for more entities
				if (m_bMoreEntity) {
					// call method for the employee set fro the employee
					// ooperation group.
					objectEmployeeOperations.iterateEmployees(m_nEntityPage,
							true);
					// Groups share the page counter and the more-pages flag with accounts.
					m_nEntityPage += 1;
					m_bMoreEntity = objectEmployeeOperations.getIsMoreStatus();
					if (!m_bMoreEntity) {
						if (bLogEnabled) {
							log.debug("Groups are fetched !!!");
						}
					}
				} else {
					// set the entity page to one when more entity
					// is false
					m_nEntityPage = 1;
				}
				// exit the function if trace is enable
				if (bLogEnabled)  {
					objectEmployeeOperations.exitFucn(functionName);
				}
				return _groupsMap;
			} else {
				// Any type other than account or group is rejected here, and also in read().
				throw new ConnectorException("Unhandled object type: "
						+ objectType);
			}
		} catch (IllegalArgumentException unkOp) {
			if (bLogEnabled) {
				log.debug("Exception occured ", unkOp);
			}
			throw unkOp;
		} catch (ObjectNotFoundException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}
	}

	/**
	 * Method to fetch the details of the employee as per same email address
	 * 
	 * @param nativeIdentifier
	 * @return
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	@Override
	public Map<String, Object> read(final String nativeIdentifier)
			throws ConnectorException, ObjectNotFoundException {
		String functionName = "read";
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn(functionName);
		}
		// return the local variable of the map
		Map<String, Object> grp = null;

		LoggerUtil.setOperation(LoggerUtil.opGetObject);

		// Logs in again on every read. Custom-attribute metadata is loaded again before each
		// account lookup.
		try {
			if (bLogEnabled) {
				log.debug("Read rquest for " + nativeIdentifier);
			}
			// make a call to login
			if (!login()) {
				// if not success full throw exception
				throw new Exception("Login Failed");
			} else {
				// check for the object type of ACCOUNT
				if ("account".equals(objectType)) {
					// fetching custom parameter meta data to fetch again from
					// server,
					// once it could be encounter again and again from
					// connector config.xml
					getCustomConfigParameter(false);
					try {
						// call for refresh employee operations.
						Map<String, Object> acct = null;
						// A null from the lookup is reported as a missing account, not as an empty
						// map.
						acct = objectEmployeeOperations
								.refreshEmployee(nativeIdentifier);
						if (null == acct) {
							throw new ObjectNotFoundException("Account "
									+ nativeIdentifier
									+ " not found on server");
						} else
							grp = acct;
					} catch (ObjectNotFoundException e) {
						if (bLogEnabled) {
							log.debug("ObjectNotFoundException " + e);
						}
						// The not-found exception is wrapped once more before the outer catch
						// passes it on.
						throw new ObjectNotFoundException(e);
					} catch (Exception e) {
						if (bLogEnabled) {
							log.debug("ConnectorException " + e);
						}
						throw new ConnectorException(e);
					}

				} else if ("group".equals(objectType)) {
					// groups are not read individually
					grp = null;

				} else {
					// throw exception when unable to handle the Object type of
					// the Objects
					throw new ConnectorException("Unhandled object type: "
							+ objectType);
				}
			}
		} catch (IllegalArgumentException unkOp) {
			if (bLogEnabled) {
				log.debug("Exception occured ", unkOp);
			}
			throw unkOp;
		} catch (ObjectNotFoundException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}
		// return the map of the employee as per same email and user name
		return grp;
	}

	@Override
	public Result update(final String nativeIdentifier, final List<Item> items)
			throws ConnectorException, ObjectNotFoundException {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("update");
		}
		LoggerUtil.setOperation(LoggerUtil.opModify);
		// Initilize result
		Result result = new Result(Result.Status.Committed);
		try {
			if (login()) {
				// Call method to get Custom configuration parameter from config
				// file.
				getCustomConfigParameter(true);
				// call method to set update employee details.
				objectEmployeeOperations.setEmployee(nativeIdentifier, items,
						false);
				// assign the internal id of the entity.
				internalID = objectEmployeeOperations.getInternalID();
				// The update error text is added to the result while its status stays Committed.
				if (null != objectEmployeeOperations.getUpdateErrorMessage()) {
					result
							.add(objectEmployeeOperations
									.getUpdateErrorMessage());
				}
			}
		} catch (IllegalArgumentException unkOp) {
			if (bLogEnabled) {
				log.debug("IllegalArgumentException occured ", unkOp);
			}
			throw unkOp;
		} catch (ObjectNotFoundException e) {
			if (bLogEnabled) {
				log.debug("ObjectNotFoundException occured ", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				log.debug("ConnectorException occured ", e);
			}
			throw e;
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("update");
		}
		return result;
	}

	@Override
	public Result create(final String nativeIdentifier, final List<Item> items)
			throws ConnectorException, ObjectAlreadyExistsException {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("create");

		}
		LoggerUtil.setOperation(LoggerUtil.opCreate);
		Result result = new Result();
		// The status stays Failed until the end. Every failure path above throws instead of
		// returning it.
		result.setStatus(Result.Status.Failed);
		boolean bAdd = true;

		try {
			if (login()) {
				// Call method to get Custom configuration parameter from
				// config file.
				getCustomConfigParameter(true);
				// call for set employee operation for meta data
				objectEmployeeOperations.setEmployee(nativeIdentifier, items,
						bAdd);
				// get Internal id of the created objects
				internalID = objectEmployeeOperations.getInternalID();
			}
		} catch (ObjectNotFoundException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}

		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("create");
		}
		// set status of the result as committed
		result.setStatus(Result.Status.Committed);

		return result;
	}

	/**
	 * @return the internalID
	 */
	public String getInternalID() {
		return internalID;
	}

	@Override
	public Result setPassword(String nativeIdentifier, String newPassword,
			String currentPassword, Date expiration,
			Map<String, Object> options) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("setPassword");
		}
		// Initilize result
		Result result = new Result(Result.Status.Committed);
		// set operation for log
		LoggerUtil.setOperation(LoggerUtil.opChangePassword);
		try {
			if (!login()) {
				throw new ConnectorException("Login failed");
			} else {
				// creating employee Object to update password of the employee
				Employee employee = new Employee();
				// The native identifier is used as the NetSuite internal id, not as a name or
				// email.
				employee.setInternalId(nativeIdentifier);
				employee.setPassword(newPassword);
				// The same value goes into both password fields, as the confirmation field.
				employee.setPassword2(newPassword);
				// call update api of port
				final WriteResponse response = _port.update(employee);
				boolean status = response.getStatus().isIsSuccess();
				if (!status) {
					String message = objectEmployeeOperations
							.getStatusDetails(response.getStatus());
					if (bLogEnabled) {
						log.debug("Exception1 " + message);
					}
					// This error code in the status details means the record does not exist. Any
					// other failure text becomes a ConnectorException.
					if (message.indexOf("RCRD_DSNT_EXIST") != -1) {
						throw new ObjectNotFoundException(" with internal id "
								+ nativeIdentifier);
					} else {
						throw new ConnectorException(message);
					}
				}
			}
		} catch (ObjectNotFoundException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("setPassword");
		}
		return result;
	}

	@Override
	public Result delete(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("delete");
		}
		LoggerUtil.setOperation(LoggerUtil.opDelete);
		Result result = new Result(Result.Status.Committed);
		try {
			if (!login()) {
				throw new ConnectorException("Login failed");
			} else {
				// delete operation of the API

				RecordRef base = new RecordRef();
				// Deletion is always against the employee record type, addressed by internal id.
				base.setType(RecordType.employee);
				base.setInternalId(nativeIdentifier);
				final WriteResponse response = _port.delete(base);
				boolean status = response.getStatus().isIsSuccess();
				if (!status) {
					String message = objectEmployeeOperations
							.getStatusDetails(response.getStatus());
					if (bLogEnabled) {
						log.debug("Exception1 " + message);
					}
					if (message.indexOf("RCRD_DSNT_EXIST") != -1) {
						throw new ObjectNotFoundException(" with internal id "
								+ nativeIdentifier);
					} else {
						throw new ConnectorException(message);
					}
				}
			}
		} catch (ObjectNotFoundException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw e;
		} catch (Exception e) {
			// Only the message text of the caught exception is kept.
			throw new ConnectorException("Exception occured " + e);
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("delete");
		}
		return result;
	}

	@Override
	public Result enable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("enable");
		}
		LoggerUtil.setOperation(LoggerUtil.opEnable);
		Result result = new Result(Result.Status.Committed);
		try {
			if (!login()) {
				throw new ConnectorException("Login failed");
			} else {
				// creating object of Employee for enabling employee instace
				Employee employee = new Employee();
				employee.setInternalId(nativeIdentifier);
				// Enabling clears the inactive flag. No other employee field is sent.
				employee.setIsInactive(Boolean.FALSE);
				// call update API of port
				final WriteResponse response = _port.update(employee);
				boolean status = response.getStatus().isIsSuccess();
				if (!status) {
					String message = objectEmployeeOperations
							.getStatusDetails(response.getStatus());
					if (bLogEnabled) {
						log.debug("Exception1 " + message);
					}
					if (message.indexOf("RCRD_DSNT_EXIST") != -1) {
						throw new ObjectNotFoundException(" with internal id "
								+ nativeIdentifier);
					} else {
						throw new ConnectorException(message);
					}
				}
			}
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("enable");
		}
		return result;
	}

	@Override
	public Result disable(String nativeIdentifier, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("disable");
		}
		LoggerUtil.setOperation(LoggerUtil.opDisable);
		Result result = new Result(Result.Status.Committed);
		try {
			if (login()) {
				// creating object of employee instance to disable
				Employee employee = new Employee();
				employee.setInternalId(nativeIdentifier);
				// Disabling sets the inactive flag. No other employee field is sent.
				employee.setIsInactive(Boolean.TRUE);
				// call update API of the port
				final WriteResponse response = _port.update(employee);
				boolean status = response.getStatus().isIsSuccess();
				if (!status) {
					String message = objectEmployeeOperations
							.getStatusDetails(response.getStatus());
					if (bLogEnabled) {
						log.debug("Exception1 " + message);
					}
					if (message.indexOf("RCRD_DSNT_EXIST") != -1) {
						throw new ObjectNotFoundException(" with internal id "
								+ nativeIdentifier);
					} else {
						throw new ConnectorException(message);
					}
				}
			} else {
				throw new ConnectorException("Login failed");
			}

		} catch (ObjectNotFoundException e) {
			if (bLogEnabled) {
				log.debug("Exception :", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (bLogEnabled) {
				log.debug("Exception : ", e);
			}
			throw e;
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}
		return result;
	}

	@Override
	public List<Feature> getSupportedFeatures(String objectType) {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("getSupportedFeatures");
		}
		// Every Feature value is reported as supported, whatever the object type.
		return Arrays.asList(Feature.values());
	}

	@Override
	public List<String> getSupportedObjectTypes() {
		String functionName = "getSupportedObjectTypes";
		// List for the supported objects.
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn(functionName);
		}
		// group and account are appended to the list that the superclass returns.
		List<String> types = super.getSupportedObjectTypes();
		// check for type to be group
		types.add("group");
		// cehck for type to be account
		types.add("account");
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn(functionName);
		}
		return types;
	}

	/**
	 * Loads the next page into it for PagingIterator. The filter argument is not read here;
	 * getObjectsMap uses _filter.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		String functionName = "IterateNextPage";
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn(functionName);
		}
		try {
			// Once accounts have no more pages, the page counter goes back to 1 and the drained
			// iterator is returned, so hasNext ends the iteration.
			if ("account".equals(objectType)) {
				// check for more entity true
				if (!m_bMoreEntity) {
					// set the page to first Employee
					m_nEntityPage = 1;
				} else {
					// Iterates the page map's values directly, without a copy.
					it = this.getObjectsMap().values().iterator();
				}
			} else if ("group".equals(objectType)) {
				// if more page to be access for getting employee.
				if (m_bMoreEntity) {
					it = this.getObjectsMap().values().iterator();
				}
			}

		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception :", e);
			}
			throw new ConnectorException(e);
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn(functionName);
		}
		return it;
	}

	/**
	 * Netsuite Iterate method used to iterate among the filters.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		String functionName = "iterate";
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn(functionName);
		}
		try {
			 // Kept in a field because getObjectsMap reads _filter, not a parameter.
			 _filter = filter;
			// Every new iteration starts from page 1, with more pages assumed.
			m_nEntityPage = 1;
			m_bMoreEntity = true;
			if (login()) {
				// The first page is copied into a list, so removals by PagingIterator do not touch
				// the page map.
				it = new ArrayList<Map<String, Object>>(
						getObjectsMap().values()).iterator();		 
			}
			if (bLogEnabled)
			{
				log.debug("After getObjectsMap().values()");
			}
		} catch (Exception e) {
			if (bLogEnabled) {
				log.debug("Exception occured ", e);
			}
			throw new ConnectorException(e);
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn(functionName);
		}
		// return the instance of the Iterator to be iterate
		return new PagingIterator(it);
	}

	@Override
	public Map<String, Object> authenticate(String identity, String password)
			throws ConnectorException, ObjectNotFoundException,
			AuthenticationFailedException, ExpiredPasswordException {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("authenticate");
		}
		LoggerUtil.setOperation(LoggerUtil.opAuthenticate);
		Map<String, Object> obj = new HashMap<String, Object>();
		//Initialize session response 
		SessionResponse sr = null;
		// Logs in with the end user's own credentials and the configured account, and no role. On
		// success this session replaces the admin session on the shared port.
		try {
			// create passport object for login credentials setting
			Passport passport = new Passport();
			// set email
			passport.setEmail(identity);
			// set password
			passport.setPassword(password);
			// set account Id
			passport.setAccount(adminAccountId);            
			// call login operation to login netsuite apps

			sr = _port.login(passport);
			// successful login or not

			if (sr.getStatus().isIsSuccess()) {
				// successful login
			} else {
				// login not successful
				if (bLogEnabled) {
					log.debug(objectEmployeeOperations.getStatusDetails(sr
							.getStatus()));
				}
				// An unsuccessful status ends in the last catch and is reported as
				// ObjectNotFoundException.
				throw new Exception(objectEmployeeOperations
						.getStatusDetails(sr.getStatus()));

			}
			// The employee is looked up by the login email, within the session just opened.
			Employee emp = objectEmployeeOperations
					.fetchEmpUsingEmail(identity);
			if (bLogEnabled) {
				log.debug("Employee data" + emp.getEntityId()
					+ "   internal id " + emp.getInternalId() + "  email "
					+ emp.getEmail());
			}
			obj.put(NetsuiteEmployeeOperations.ATTR_EMP_INTERNAL_ID, emp
					.getInternalId());
			obj.put(NetsuiteEmployeeOperations.ATTR_EMP_ID, emp
					.getEntityId());
			obj.put(NetsuiteEmployeeOperations.ATTR_EMP_EMAIL, emp
					.getEmail());
		} catch (InvalidAccountFault e) {
			_port = null;
			if (bLogEnabled) {
				log.debug("InvalidAccountFault ", e);
			}
			throw new ObjectNotFoundException(e);
		} catch (UnexpectedErrorFault e) {
			_port = null;
			if (bLogEnabled) {
				log.debug("UnexpectedErrorFault ", e);
			}
			throw new ObjectNotFoundException(e);
		} catch (ExceededRequestLimitFault e) {
			_port = null;
			if (bLogEnabled) {
				log.debug("ExceededRequestLimitFault ", e);
			}
			throw new ConnectorException(e);
		} catch (InsufficientPermissionFault e) {
			_port = null;
			if (bLogEnabled) {
				log.debug("InsufficientPermissionFault ", e);
			}
			throw new ObjectNotFoundException(e);
		} catch (InvalidCredentialsFault e) {
			String excpMessage;
			_port = null;
			excpMessage = e.getFaultString();
			if (bLogEnabled) {
				log.debug("InvalidCredentialsFault " + e.getFaultString());
			}
			// exception message if the password has been expired.
			if (excpMessage != null) {
				// The fault text decides the exception. It must contain both "expired" and
				// "Password" (case-sensitive) for an expired password. It must contain
				// "deactivated" or "re-activate" for a failed authentication. Any other text
				// counts as an unknown user.
				if ((excpMessage.indexOf("expired") != -1)
						&& (excpMessage.indexOf("Password") != -1)) {
					if (bLogEnabled) {
						log
								.debug("Password expired throwing ExpiredPasswordException");
					}

					throw new ExpiredPasswordException(e);
				} else if ((excpMessage.indexOf("deactivated") != -1)
						|| (excpMessage.indexOf("re-activate") != -1)) {
					if (bLogEnabled) {
						log
								.debug("Password expired throwing AuthenticationFailedException");
					}
					throw new AuthenticationFailedException(e);

				} else {
					if (bLogEnabled) {
						log.debug("Invalid email address or account no");
					}
					throw new ObjectNotFoundException(e);
				}
			} else {
				// A credential fault with no text is treated as an unknown user.
				throw new ObjectNotFoundException(e);
			}
		} catch (InvalidVersionFault e) {
			_port = null;
			if (bLogEnabled) {
				log.debug("InvalidVersionFault ", e);
			}
			throw new ConnectorException(e);
		} catch (Exception e) {
			_port = null;
			if (bLogEnabled) {
				log.debug("Generic excpetion " + e);
			}			
			// Every other failure, including an unsuccessful login status, is reported as an
			// unknown user.
			throw new ObjectNotFoundException(e);
		}

		if (bLogEnabled)
		{
			objectEmployeeOperations.exitFucn("authenticate");
		}
		// return the map object
		return obj;
	}

	/**
	 * Method to get custom config parameter from config.xml of Application
	 * 
	 * @throws Exception
	 */

	public void getCustomConfigParameter(boolean setOper) throws Exception {
		if (bLogEnabled) {
			objectEmployeeOperations.enterFucn("getCustomConfigParameter");
		}
		// Reads the "customAttribute" config value. When the whole config is null, the current
		// list and metadata map stay as they are.
		Map<String, Object> _attrList = null;
		// Read the connector configuration.
		_attrList = this.config.getConfig();
		// only the keys are logged, the configuration holds the admin password
		log.debug(" Dumping _attrList keys "
				+ (null != _attrList ? _attrList.keySet() : null));
		// if configuration is not NULL
		if (null != _attrList) {
			Object tempAttrList = _attrList.get("customAttribute");
			if (null != tempAttrList) {
				// The value must be a List. Any other type stops the calling operation with an
				// exception.
				if (tempAttrList instanceof List) {
					iiqCustomAttributeList = (List) tempAttrList;
				} else {
					if (bLogEnabled) {
						log.debug("customAttribute defined is not instance of List .Please change it accordingly");
					}
					throw new Exception("customAttribute defined is not instance of List. Please change it accordingly.");
				}

				if (null == iiqCustomAttributeList) {
					if (bLogEnabled) {
						log
								.debug("No custom attribute is defined in config parameter");
					}
				} else {
					if (bLogEnabled) {
					  log.debug("custom attr "
							+ iiqCustomAttributeList);
					}
					try {
						_serverCustEntMap = objectEmployeeOperations.getCustomAttrMetaData(setOper);	  
					} catch(Exception e ) {
						if (bLogEnabled) {
							log.debug("Exception occured ",e);
						}
						// A failed metadata fetch is logged and swallowed. The operation goes on
						// without custom attributes.
						iiqCustomAttributeList = null;
						_serverCustEntMap = null;
					}
					
				}

			} else {
				if (bLogEnabled) {
					log
							.debug("attribute customAttribute not defined or the value is null.");
				}
				// When the key is missing or null, any list and metadata from an earlier call are
				// cleared.
				iiqCustomAttributeList = null;
				_serverCustEntMap = null;
			}
		}
		if (bLogEnabled) {
			objectEmployeeOperations.exitFucn("getCustomConfigParameter");
		}
	}
	
	/**
	 * Override method of Abstract connector
	 */
	@Override
	public void provision(Plan plan) throws ConnectorException, ObjectAlreadyExistsException, ObjectNotFoundException,
				UnsupportedOperationException {
			// Each request gets its own Result. A Throwable from one request is stored on it, and
			// the loop continues with the next request.
			if (plan != null) {
				if (log.isInfoEnabled()) {
					log.info("Provisioning Plan:");
					log.info(plan.toJson());
				}
				
				List<Request> requests = plan.getRequests();
				if (requests != null) {
					for (Request req : requests) {
						
						String id = req.getId();
						Operation op = req.getEffectiveOperation();
						boolean idRequired = !Operation.Create.equals(op);
						// Only Create may come without an id. Other requests with no id are
						// skipped and get no Result.
						if ((null == id) && idRequired) {										
							getLog().warn("ID was null for request - skipping: " + req.toJson());
							continue;
						}
						
						
						/*
						 * handling for delete operation  as internal id is used 
						 * rather than normal name .
						 */						
						if (op == Operation.Delete) 
						{
							Result result = null;
							try 
							{
								// Delete uses the request id as the internal id and does not go
								// through schema or system items.
								result = delete(id,req.getArguments()); 
								if (result == null) 
								{								
									result = new Result(); 
								}
								 
							} catch (Throwable t) 
							{
								result = new Result();
								result.fail(t);
							
							}
							req.setResult(result);
							continue;
						}
					
						List<Item> schemaItems = req.getSchemaItems();
						List<Item> systemItems = req.getSystemItems();
						
						if (op == Operation.Create) 
						{
							// Move passwords from system to schema so they get set during create
							Item pwd = Item.remove(systemItems, "*password*");
							if (pwd != null) 
							{
								schemaItems.add(pwd);
							}
						}
					
						Result result = null;
						try 
						{
							if (op == Operation.Create) 
							{
								result = create(id, schemaItems);
								if (result == null) 
								{
									result = new Result();
								}
								// The request id becomes the internal id of the new record. This
								// is skipped when create throws.
								req.setId(internalID);
							} 
							else 
							{
								// With no schema items, no update is sent, and the result stays
								// null until system items are handled.
								if (schemaItems != null)
								{
									result = update(id, schemaItems);
								}
							}
						} 
						catch (Throwable t) 
						{
								result = new Result();
								result.fail(t);
						}
						
						// System items run only when there is no result yet or the result is still
						// submitted. Their messages are merged into the existing result.
						if (result == null || result.isSubmitted()) 
						{
							Result result2 = doSystemItems(req, systemItems, id);
							if (result == null) 
							{
								result = result2;
							} 
							else if (result2 != null) 
							{
								result.add(result2.getMessages());
							}
						}
						// Every processed request ends with a non-null Result.
						if (result == null) 
						{
							result = new Result();
						}
						req.setResult(result);

					}
				}
			}
	}

}
