package eldevan.connector.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.model.AccountNotFoundException;

import connector.common.Util;
import connector.services.aws.IAMAuthenticationService;
import connector.services.aws.IAMUserService;
import connector.services.aws.IAMUtil;
import connector.services.aws.OrgAuthenticationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.ConnectorProxy;
import eldevan.connector.aws.service.AWSExceptionHandlerService;
import eldevan.connector.aws.serviceimpl.AWSExceptionHandler;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.Untraced;

/**
 * AWS Connection using AWSSDK, it provides connection to AWS  for identity
 * governance
 *
 */
public class AWSConnectorSDK extends AbstractConnector {

    AWSExceptionHandlerService _exceptionService = new AWSExceptionHandler();
    /**
     * Each public operation sets this first, so exception handling and buildIAMClientForAWSAccount
     * know whether to collect failures or throw.
     */
    private AWSExceptionHandlerService.ExceptionOperationTypes _currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;
    public boolean m_bDebugLogEnabled;
    public List<String> _schemaAttributeNames;
    public boolean _isSign4 = false;

    private String _awsAccessKey;
    private String _awsSecretKey;
    private IAMAuthenticationService iamAuthService;
    private IAMUserService iamUserService;
    private AWSConnectorHelper _helper;
    private AmazonIdentityManagement _iamClient;
    private AWSOrganizations _orgClient;
    private OrgAuthenticationService _orgAuthenticationService;
    private List<String> _awsAccountIds; // Target AWS account ids still to be processed when the connector
    // manages multiple AWS accounts
    private Map<String, String> _failedAWSAccountsSummary; // contains list of failed accountIds and reason of failure
	/**
	 * The map is keyed by trimmed exception text, with the failing account ids as values.
	 */
	private MultiMap _failedAWSAccountsSummaryForTestConn;
	/**
	 * This is the id of the account whose client is current; it is set only by
	 * buildIAMClientForAWSAccount.
	 */
	private String _currentAWSAccountId;
	private Map<String,List<String>> _aggregationSummary;
	private boolean lastIteratorClosed;
	List<String> _iamObjectTypes;
	private List<String> _addOpEntitlemetsList;
	private List<String> _removeOpEntitlemetsList;
	private List<String> _orgObjectTypes;
	private List<String> _orgSchemaObjectTypes;
	public int _pageSize;
	private String _awsRegion;
	/**
	 * The value stays true until a schema check sets it.
	 */
	private boolean _isNativeIdentityARN = true;
    private String _assumeRoleName;
    private String _assumeRoleSessionName;
    private int _assumeRoleDurationInSeconds;
    private ClientConfiguration _config;
    private boolean _manageAllAccountsIAMData;
    private String _includeAWSAccountIdList;
    private String _excludeAWSAccountIdList;

	public boolean _doneWithUserInlinePolicyAggregation = false;
	public boolean _doneWithRoleInlinePolicyAggregation = false;
	public boolean _doneWithGroupInlinePolicyAggregation = false;
	
	/* It is implemented as an inner class because aggregation
	 * results are paged, and this class fetches the next page
	 * using the marker while iterating.
	 */
	private class PageIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> itc;
		Map<String, Object> eachObjectMap;

		public PageIterator(Iterator<Map<String, Object>> it) {
			itc = it;
		}

		@Override
		public boolean hasNext() {
			LoggerUtil.unsetNativeIdentity();
			// A new page or a new AWS account is fetched only after the current page is drained,
			// so itc holds one page of records at a time.
			if (!itc.hasNext()) {
				String marker = _helper.getMarker();
				if(objectType.equals("InlinePolicy")){
					// The helper owns the inline policy progress. The flags are copied each time a
					// page drains, so the branch below can see whether user, role or group inline
					// policies are finished.
					_doneWithUserInlinePolicyAggregation = _helper.getDoneWithUserInlinePolicyAggregation();
					_doneWithRoleInlinePolicyAggregation = _helper.getDoneWithRoleInlinePolicyAggregation();
					_doneWithGroupInlinePolicyAggregation = _helper.getDoneWithGroupInlinePolicyAggregation();
				}
				// For organization units an empty marker does not end the iteration. Another page
				// is requested, and the loop at the end of this method keeps requesting pages
				// while the helper's org ARN queue is non-empty.
				if(Util.isNullOrEmpty(marker) && "OrganizationUnit".equalsIgnoreCase(objectType)) {
					itc = IterateNextPage(null,_pageSize,marker);
				} else if (!Util.isNotNullOrEmpty(marker) && (!objectType.equals("InlinePolicy")
						|| (_doneWithUserInlinePolicyAggregation
						|| _doneWithRoleInlinePolicyAggregation
						|| _doneWithGroupInlinePolicyAggregation))) {
					// This branch is reached when the marker is empty and the current account has
					// no more pages of this type; for InlinePolicy at least one done flag must
					// also be set. With an assume role, an IAM type and accounts left, the first
					// page of the next account replaces itc. Otherwise itc stays drained and the
					// iteration ends.
					if (Util.isNotNullOrEmpty(_assumeRoleName)) {
						if (_iamObjectTypes.contains(objectType) && !Util.isEmpty(_awsAccountIds))
							itc = getAWSAccountsIAMData(marker);
					}
				} else {
					try {
						// Any failure of this page fetch is logged and rethrown, so the
						// aggregation fails instead of ending early.
						itc = IterateNextPage(null,_pageSize,marker);
					} catch (Exception e) {
						log.error("Exception in aggregating inline policies ", e);
						throw new ConnectorException("Aggregation failed with exception: ", e);
					}
				}
			}
			
		boolean hasNext = itc.hasNext();
			if (!hasNext) {
				// If the step above produced no InlinePolicy records, the iteration moves on to
				// the next account with a null marker instead of ending.
				if (objectType.equals("InlinePolicy")) {
					if (Util.isNotNullOrEmpty(_assumeRoleName)) {
						if (!Util.isEmpty(_awsAccountIds)) {
							itc = getAWSAccountsIAMData(null);
							hasNext = itc.hasNext();
						}

					}
				}
			}
			String marker = _helper.getMarker();
			if (!hasNext && Util.isNullOrEmpty(marker) && "OrganizationUnit".equalsIgnoreCase(objectType)) {
				// Organization unit pages that come back empty do not end the iteration while org
				// ARNs remain queued in the helper.
				while (!Util.isEmpty(_helper.getOrgARNsQueue()) && !hasNext) {
					itc = IterateNextPage(null,_pageSize,marker);
					hasNext = itc.hasNext();
				}
			}
			return hasNext;
		}

		public Map<String, Object> next() {
			eachObjectMap = itc.next();
			// Each record is removed from its page list once returned, so a page shrinks as it is
			// consumed. This relies on the page iterators coming from ArrayList copies, which
			// support remove.
			if (eachObjectMap != null)
				remove();

			return eachObjectMap;
		}

		public void remove() {
			itc.remove();
		}

	}

	private static Log log = LogFactory.getLog(AWSConnectorSDK.class);

	public AWSConnectorSDK() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Inside non-parameterized constructor of AWSConnector");
			m_bDebugLogEnabled = true;
		}

		// initialization of services
		initializeServices(new HashMap<String, Object>());
	}

	public AWSConnectorSDK(ConnectorConfig config, eldevan.Log log) {
		super(config, log);
		if (log.isDebugEnabled()) {
			log.debug("Inside parameterized constructor of AWSConnector");
			m_bDebugLogEnabled = true;
		}

		// initialization of services
		initializeServices(new HashMap<String, Object>());
	}

	/**
	 * To create connector for dependency injection
	 */
	private AWSConnectorSDK(ConnectorConfig config, eldevan.Log log, Map<String, Object> dependencyInjectionMap) {
		// The map keys "authService", "userService", "awsConnectorHelper" and "orgAuthService"
		// replace the defaults; absent keys get new instances.
		super(config, log);

		// initialization of services
		initializeServices(dependencyInjectionMap);
	}

	/**
	 * Initialize the services required by the connector for their functioning
	 */
	private void initializeServices(Map<String, Object> dependencyInjectionMap) {
		// A null map leaves all four services null. The public constructors pass an empty map, so
		// they always get the default instances.
		if (null != dependencyInjectionMap) {
			this.iamAuthService = dependencyInjectionMap.containsKey("authService")
					? (IAMAuthenticationService) dependencyInjectionMap.get("authService")
					: new IAMAuthenticationService();
			this.iamUserService = dependencyInjectionMap.containsKey("userService")
					? (IAMUserService) dependencyInjectionMap.get("userService")
					: new IAMUserService();
			this._helper = dependencyInjectionMap.containsKey("awsConnectorHelper")
					? (AWSConnectorHelper) dependencyInjectionMap.get("awsConnectorHelper")
					: new AWSConnectorHelper();
			this._orgAuthenticationService = dependencyInjectionMap.containsKey("orgAuthService")
					? (OrgAuthenticationService) dependencyInjectionMap.get("orgAuthService")
					: new OrgAuthenticationService();
		}
	}

	/**
	 * Initialize the objectType
	 * 
	 * @param objectType
	 */
	private void initializeObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * Basic setup operations required for handling operations on IAM object types
	 * when more than one AWS account or an assume role is configured.
	 *  
	 * @param nativeID
	 * @throws Exception
	 */
	private void initialSetUpForIAMObjects(String nativeID) throws Exception {
		/**
		 * The case where a single AWS account is managed and roleName
		 * is empty is handled in initialSetUp().
		 */
		if (isRequestForSingleAccount() && Util.isNullOrEmpty(_assumeRoleName)) {
			// With one account and no assume role, the client from initialSetUp already points at
			// the right account, so nothing is rebuilt.
			return;
		} else if (null == _assumeRoleName) {
			throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
        } else if(objectType.equals("AWSManagedPolicy")){
            // AWS managed policies are the same in every account, so they are read through one
            // account only. That is the service account's own account when all accounts are
            // managed, otherwise the first id of the include list.
            if(_manageAllAccountsIAMData) {
            	String accountId = getAWSAccountId();
				_awsAccountIds.add(accountId);
			}
			else if (Util.isNotNullOrEmpty(_includeAWSAccountIdList)) {
				// Only the first account of "includeAWSAccountIdList" is used for AWS managed policies
				_awsAccountIds.add(Util.csvToList(_includeAWSAccountIdList).get(0));
			}
        } else {
            // For every other IAM type the native identity must be an ARN, because the target
            // account is taken from it.
            String awsAccountId = IAMUtil.getAccountIdfromARN(nativeID);
            _awsAccountIds.add(awsAccountId);
        }
        // This takes the single id just added back out of _awsAccountIds and replaces the IAM
        // client with one for the assumed role in that account.
        buildIAMClientForAWSAccount();
		}

	/**
	 * Log the summary of aggregation.
	 */
	@Override
	public void close() throws ConnectorException {
		if (_currOpType.equals(AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE)) {
			if (!Util.isEmpty(_iamObjectTypes)) {
				if (_iamObjectTypes.contains(objectType)) {
					// lastIteratorClosed is only ever set to true, so the summary is logged at
					// most once per connector instance, even if close() is called again.
					if (!lastIteratorClosed) {
						lastIteratorClosed = true;
						_helper.logAggregationSummary(_aggregationSummary,_failedAWSAccountsSummary,objectType);
					}
				}
			}
		}
	}

	/**
	 * This always throws, so code after a call to it in the same branch is not reached.
	 */
	protected void throwInvalidRequestException(String operation) {
		throw new InvalidRequestException(operation + " operation not supported for Object Type " + objectType);
	}

	protected void throwInvalidRequestException(String operation, String objectType) {
		throw new InvalidRequestException(operation + " operation not supported for Object Type " + objectType);
	}

	/**
	 * Tests the connection to AWS
	 * 
	 * @throws ConnectorException
	 */
	@Override
	public void testConnection() throws ConnectorException {

		try {
			_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;

			// Initialize the config attributes
			initializeConfigAttrs();
			//initialize org objectsTypes
			initializeOrgObjectTypes();
			
			//initialize org schema objectTypes
			initializeOrgSchemaObjectTypes();
			
			// This check runs before any AWS call, so a configuration conflict fails without a
			// network round trip.
			verifyIncludeExcludeAccntIdsList();

			testConnectionForAWS();

		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Test Connection failed: ", e);
			}
			_exceptionService.handleException(e, null, _currOpType);
		} catch (AmazonIdentityManagementException e) {
			if (log.isErrorEnabled()) {
				log.error("Test Connection failed: ", e);
			}
			_exceptionService.handleException(e, null, _currOpType);
        } catch (SdkClientException e) {
            // Access-denied SDK errors go to the exception handler for the test-connection
            // operation; other SDK client errors become ConnectionFailedException.
            if (e.getMessage().contains("AccessDeniedException") || e.getMessage().contains("AccessDenied")) {
                _exceptionService.handleException(e, null, _currOpType);
            } else {
                if (log.isErrorEnabled()) {
                    log.error("Test Connection failed: ", e);
                }
                throw new ConnectionFailedException(e.getMessage(), null, null);
            }
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Test Connection failed: ", e);
			}
			throw new ConnectorException("Test Connection failed: " + e.getMessage(), null, e);
		}
		// Failures of individual AWS accounts are collected in a map during test
		// connection; checkforTestConnectionException throws them if any were found.
		checkforTestConnectionException();
	}

	public void verifyIncludeExcludeAccntIdsList() {
		/*
		 * Case 1: validate that IncludeAWSAccountIdList is empty if
		 * manageAllAccountsIAMData is true. Case 2: if AssumeRoleName is specified but
		 * neither includeAccountList is specified nor manageAllAccountsIAMData is true.
		 * This is an error as we need to know which accounts are to be managed.
		 * Case 3: validate ExcludeAWSAccountIdList is empty if manageAllAccountsIAMData
		 * is false
		 */
		if (_manageAllAccountsIAMData && !Util.isEmpty(_includeAWSAccountIdList))
			throw new InvalidConfigurationException("test_conf_aws_account_ids_list_conflict", null, null);

		if (!Util.isEmpty(_assumeRoleName) && !_manageAllAccountsIAMData && Util.isEmpty(_includeAWSAccountIdList))
			throw new InvalidConfigurationException("test_conf_aws_invalid_config_combination", null, null);

		if (!_manageAllAccountsIAMData && !Util.isEmpty(_excludeAWSAccountIdList))
			throw new InvalidConfigurationException("test_conf_aws_exclude_account_ids_list_conflict", null, null);

	}
	
	/**
	 * Test connection for AWS
	 * 
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	private void testConnectionForAWS() throws AmazonIdentityManagementException, IllegalArgumentException, Exception {

		if (isReqForOnlyIAMService()) {
			testConnectionWithOnlyIAMSupport();
		} else {
			testConnectionWithOrgSupport();
		}

	}

	/**
	 * This is to test connection with support to org
	 * @throws Exception 
	 */

	public void testConnectionWithOrgSupport() throws Exception {
		
		if (null == _assumeRoleName) {
			throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
		}

			// The org service is reached through the master account when all accounts are
			// managed or when one of the org object types is part of the schema.
			if (_manageAllAccountsIAMData || isOrgObjTypesPresent()) {
			// This step also sets the helper's org client. prepareAWSAccountIdList needs that
			// client to list all account ids when manageAllAccountsIAMData is true, so this step
			// must come first.
			testConnectionForMasterAccount();
		}
		
		// Let us first get the account ids to be tested
		_awsAccountIds = new ArrayList<>();
		// A fresh list per run keeps ids from an earlier call from being tested again.
		prepareAWSAccountIdList();

		testConnectionForOtherAWSAccounts();

	}

	/**
	 * Connect to the master account and list the AWS accounts of the organization
	 */
	private void testConnectionForMasterAccount() throws Exception {
		_iamClient = getAWSIAMClient(null);
		_helper.setIamClient(_iamClient);

		// getAWSAccountId inside buildAWSOrgClient reads the caller ARN through _iamClient, so
		// _iamClient has to be set before this call.
		buildAWSOrgClient();
		_helper.listAWSAccounts();
	}

	/**
	 * Try connecting to all the accounts if user has provided manageAllAccountsIAMData else try connecting to the accounts provided by the user using
	 * includeAWSAccountIdList
	 */
	private void testConnectionForOtherAWSAccounts() throws Exception {

		if (!Util.isEmpty(_awsAccountIds)) {
			// Failures are kept in _failedAWSAccountsSummaryForTestConn with the
			// exception message as the key and the account ids as the values.
			_failedAWSAccountsSummaryForTestConn = new MultiValueMap();

			// The count is taken once, before the loop, because each buildIAMClientForAWSAccount
			// call removes the head of _awsAccountIds. Testing i against the live size would stop
			// halfway: with 4 ids the sizes seen are 4, 3, 2 against i = 0, 1, 2, so only 2
			// accounts would be tried.
			int size = _awsAccountIds.size();

			for (int i = 0; i < size; i++) {
				buildIAMClientForAWSAccount();
			}
		}
	}

	/**
	 * This is to test connection with only iam support
	 * 
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	public void testConnectionWithOnlyIAMSupport() throws AmazonIdentityManagementException, IllegalArgumentException, Exception {
		initializeAndValidateAccessAndSecretKeys();

		// Test if the user has access to get a property associated with your account.
		iamUserService.getAccountAliasResult(getAWSIAMClient());
	}

	/**
	 * checking the scenario where the connector should connect to only IAM or to both IAM and Org
	 * @return
	 */
	private boolean isReqForOnlyIAMService() {
		boolean isIAMService = false;
		// Org object types in the schema or a configured assume role both send the request down
		// the org route, even for a single account.
		if (isRequestForSingleAccount() && !isOrgObjTypesPresent() && Util.isEmpty(_assumeRoleName)) {
			isIAMService = true;
		}

		return isIAMService;

	}

	/**
	 * checking if any of the org object types is present in the schema object types
	 * 
	 * @return
	 */
	private boolean isOrgObjTypesPresent() {
		boolean isOrgObjTypePresent = false;
		// initializeOrgObjectTypes must have run first, because the loop reads _orgObjectTypes.
		if (!Util.isEmpty(_orgSchemaObjectTypes)) {
			for (String objType : _orgObjectTypes) {
				if (_orgSchemaObjectTypes.contains(objType)) {
					isOrgObjTypePresent = true;
					break;
				}
			}
		}
		return isOrgObjTypePresent;
	}

	/**
	 * checking the scenario where only one account is managed - include list is empty and manageAllAccountsIAMData is false, or the include list has
	 * a single account
	 * 
	 * @return
	 */
	private boolean isRequestForSingleAccount() {
		// Examples: empty include list with manageAllAccountsIAMData false gives true; include
		// "111" gives true; include "111,222" gives false; empty include list with
		// manageAllAccountsIAMData true gives false.
		boolean isSingleAccount = false;
		if ((null == _includeAWSAccountIdList || _includeAWSAccountIdList.trim().isEmpty()) && !_manageAllAccountsIAMData) {
			isSingleAccount = true;
		}
		if (!Util.isEmpty(_includeAWSAccountIdList)) {
			List<String> includeIdsList = Util.csvToList(_includeAWSAccountIdList);
			if (!Util.isEmpty(includeIdsList) && (includeIdsList.size() == 1 || _includeAWSAccountIdList.isEmpty())) {
				isSingleAccount = true;
			}
		}
		return isSingleAccount;
	}

	/**
	 * Get IAM client based on the clientConfiguration. if client Configuration is null we would call without client configuration
	 * 
	 * @return AmazonIdentityManagement
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	public AmazonIdentityManagement getAWSIAMClient() throws AmazonIdentityManagementException, IllegalArgumentException, Exception {
		AmazonIdentityManagement iamClient = null;

		// get the client with default credentials
		ClientConfiguration config = getIAMProxyConfiguration();

		if (null != config) {
			iamClient = iamAuthService.getAWSSDKClient(_awsAccessKey, _awsSecretKey, config);
		} else {
			iamClient = iamAuthService.getAWSSDKClient(_awsAccessKey, _awsSecretKey);
		}

		return iamClient;
	}

	/**
	 * Create the AWS IAM client based on provided credential's and assume role ARN. Here, the serviceAccount creds and assume role ARN is used to
	 * generate the temporary credential which is used in creating the AWS IAM client
	 * 
	 * @param assumeRoleARN
	 * @return AmazonIdentityManagement
	 * @throws AmazonIdentityManagementException
	 * @throws IllegalArgumentException
	 * @throws Exception
	 */
	private AmazonIdentityManagement getAWSIAMClient(String assumeRoleARN) throws AmazonIdentityManagementException,
			IllegalArgumentException, Exception {
		// creating map with all required parameters
		Map<String, Object> credentialsMap = populateCredentialsMap(assumeRoleARN);
		return iamAuthService.getAWSIAMClient(credentialsMap);
	}
	
	/**
	 * Build the Org client. If assumeRoleName is provided, the role of the service account's own AWS account is assumed.
	 * @throws Exception 
	 */
	private void buildAWSOrgClient() throws Exception {
		String assumeRoleARN = null;

		// With no role name, or no account id found, the credentials map is built with a null ARN.
		if (Util.isNotNullOrEmpty(_assumeRoleName)) {
			// get accountID
			String accountId = getAWSAccountId();
			log.debug("AccountId-- "+accountId);
			// Now that we have accountId, attach this to assumeRole name to create assumeRoleARN
			if (Util.isNotNullOrEmpty(accountId))
				assumeRoleARN = IAMUtil.prepareAssumeRoleARN(accountId, _assumeRoleName);
		}

		// creating map with all required parameters
		Map<String, Object> credentialsMap = populateCredentialsMap(assumeRoleARN);
		_orgClient = _orgAuthenticationService.getAWSOrgClient(credentialsMap);
		_helper.setOrgClient(_orgClient);

	}

	/**
	 * Create a input to create AWS IAM Client.
	 * 
	 * @param assumeRoleARN
	 * @return Map<String,Object>
	 */
	private Map<String, Object> populateCredentialsMap(String assumeRoleARN) {
		Map<String, Object> credentialsMap = new HashMap<>();
		credentialsMap.put("accessKey", _awsAccessKey);
        credentialsMap.put("secretKey", _awsSecretKey);
		// The authentication services read these key names, so renaming a key here breaks client
		// creation.
		credentialsMap.put("region", _awsRegion);
		credentialsMap.put("clientConfig", _config);
		credentialsMap.put("assumeRoleSessionName", _assumeRoleSessionName);
		credentialsMap.put("assumeRoleDurationInSeconds", _assumeRoleDurationInSeconds);
		credentialsMap.put("AssumeRoleARN", assumeRoleARN);
		return credentialsMap;
	}

	/**
	 * Used for handling proxy settings.If the system proxy properties are set up, and the targeted destination is not in the non proxy hosts list,
	 * hosts are retrieved from the system properties. If there is no configuration, then the client configuration passed is null.
	 */
	public ClientConfiguration getIAMProxyConfiguration() {
		ClientConfiguration config = null;
		ConnectorProxy proxy = new ConnectorProxy();
		proxy.readSystemProperties();
		Map<String, String> sysProxyProps = ConnectorProxy.getSysProxyProps();

		String proxyHost = null;
		String proxyUser = null;
		String proxyPassword = null;
        // -1 marks "no port"; a host without a port produces no configuration.
        int proxyPort = -1;
        // Only this IAM endpoint is checked against the non-proxy hosts. The resulting
        // configuration is also handed to the org and assumed-role clients through
        // populateCredentialsMap.
        String finalUrl = "https://iam.amazonaws.com/";

		// This flag indicates whether the url passed is present in the non proxy hosts.
		boolean isNonHostsUrl = proxy.validateNonProxyHosts(finalUrl);
		if (!isNonHostsUrl) {
			// find out the hosts, port, username and password from the system properties
			if (!Util.isEmpty(sysProxyProps.get("http.proxyHost"))) {
				proxyHost = sysProxyProps.get("http.proxyHost");
			}

			if (!Util.isEmpty(sysProxyProps.get("http.proxyPort"))) {
				// A non-numeric port makes Integer.parseInt throw NumberFormatException out of
				// this method.
				proxyPort = Integer.parseInt(sysProxyProps.get("http.proxyPort"));
			}

			if (!Util.isEmpty(sysProxyProps.get("http.proxyUser"))) {
				proxyUser = sysProxyProps.get("http.proxyUser");
			}

			if (!Util.isEmpty(sysProxyProps.get("http.proxyPassword"))) {
				proxyPassword = sysProxyProps.get("http.proxyPassword");
			}

			// The https.* properties are read after the http.* ones, so when both are set the
			// https values win. For example, http.proxyHost=a and https.proxyHost=b give b.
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

			// set up the proxy host and port in the client configuration only if host and port are set
			if (null != proxyHost && -1 != proxyPort) {
				config = new ClientConfiguration();
				config.setProxyHost(proxyHost);
				config.setProxyPort(proxyPort);

				// set the proxy username/password only if configured via system properties
				if (!Util.isEmpty(proxyUser) && !Util.isEmpty(proxyPassword)) {
					config.setProxyUsername(proxyUser);
					config.setProxyPassword(proxyPassword);
				}
			}
		}
		return config;
	}
	
	/**
	 * A method to initialize and validate accessKey and secretKey
	 * 
	 * @throws InvalidConfigurationException
	 */
	private void initializeAndValidateAccessAndSecretKeys() throws InvalidConfigurationException {
		_awsAccessKey = getRequiredString("kid");
		_awsSecretKey = getRequiredString("secret");
	}

	/**
	 * Get all the features supported by the connector
	 */
	@Override
	public List<Connector.Feature> getSupportedFeatures(String objectType) {
		// Every feature is reported, whatever the object type.
		return Arrays.asList(Connector.Feature.values());
	}

	/**
	 * Get list of the object types supported by the connector
	 */
	@Override
	public List<String> getSupportedObjectTypes() {
		String mName = "getSupportedObjectTypes()";
		List<String> types = super.getSupportedObjectTypes();

		types.add("group");
		types.add("account");

		return types;
	}

	/**
	 * Get objects by using Marker
	 * 
	 * @param filter,
	 *            marker
	 * @return Iterate<Map<String,Object>>
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter, int pageSize, String marker) {

		Map<String, Map<String, Object>> nextObject = new HashMap<String, Map<String, Object>>();
		Iterator<Map<String, Object>> nextPageIterator = new ArrayList<Map<String, Object>>(nextObject.values()).iterator();

		// Based on objectType we would call the particular method which would get the
		// data from AWS and return the map.

		switch (objectType) {

		// In case of account, the IAM users present on AWS are fetched
		case "account":
			// For users, the group schema decides whether records are keyed by ARN, the same
			// choice read() makes for accounts.
			_isNativeIdentityARN = isNativeIdentityARN("group");
			nextObject = _helper.getAllIamUsers(pageSize, marker, _isNativeIdentityARN);

			break;

		case "group":
			nextObject = _helper.getAllGroups(pageSize, marker);
			break;

		case "AWSManagedPolicy":
			nextObject = _helper.getAllPolicies(pageSize, marker, objectType);
			break;

		case "CustomerManagedPolicy":
			nextObject = _helper.getAllPolicies(pageSize, marker, objectType);
			break;

		case "Role":
			nextObject = _helper.getAllRoles(pageSize, marker);
			break;

		case "InlinePolicy":
			nextObject = _helper.getAllInlinePolicy(pageSize, marker);
			break;

		case "AWSAccount":
			nextObject = _helper.getAllAWSAccounts(pageSize, marker);
			break;

		case "SCP":
			nextObject = _helper.getAllSCPs(pageSize, marker);
			break;
		case "OrganizationUnit":
			nextObject = _helper.getAllOrganizationUnits(pageSize, marker);
			break;
		// Unknown types fail here, so a new object type needs a case here and a branch in read().
		default:
			throw new ConnectorException("Unhandled object type- " + objectType);
		}

		// This requires initialSetUp to have filled _iamObjectTypes. Summaries are kept for IAM
		// types only, never for org types.
		if (_iamObjectTypes.contains(objectType)) {
			populateAggregationSummary(nextObject);
		}

		// An empty page yields an empty iterator, never null.
		if (!Util.isEmpty(nextObject)) {
			nextPageIterator = new ArrayList<Map<String, Object>>(nextObject.values()).iterator();
		}
		if (Util.isNotNullOrEmpty(_helper.getMarker()) && m_bDebugLogEnabled) {
			
			log.debug("Finished aggregating data for a chunk. Going for next chunk.");
		} 
		return nextPageIterator;

	}
	
	/**
	 * Helper method for populating aggregation summary
	 * */
	private void populateAggregationSummary(Map<String, Map<String, Object>> pageIterator) {
		List<String> existingEntities = null;
		try {
			// With no current account id, as in single-account aggregation, nothing is recorded.
			if (Util.isNotNullOrEmpty(_currentAWSAccountId) ) {
				if (_aggregationSummary.containsKey(_currentAWSAccountId)) {
					existingEntities = _aggregationSummary.get(_currentAWSAccountId);
					if (!Util.isEmpty(pageIterator)) {
						existingEntities.addAll(new ArrayList<String>(pageIterator.keySet()));
						_aggregationSummary.put(_currentAWSAccountId, existingEntities);
					}
				} else {
					// The first page of an account creates its entry even when empty, so accounts
					// without records still appear in the summary.
					existingEntities = new ArrayList<String>();
					if (!Util.isEmpty(pageIterator)) {
						existingEntities.addAll(pageIterator.keySet());
					} else {
						existingEntities.addAll(new ArrayList<String>());
					}

					_aggregationSummary.put(_currentAWSAccountId, existingEntities);

				}
			}
		} catch (Exception e) {
			log.error("Exception in populating aggregation summary: ", e);

		}
	}

	/**
	 * Helper method for fetching IAM Data
	 * */
	private Iterator<Map<String, Object>> getAWSAccountsIAMData(String marker) {
		// Callers check that _awsAccountIds is non-empty first, because the loop body always runs
		// at least once and takes the next id. Each pass builds the client of one account and
		// reads its first page. The loop stops at the first account that returns records, or when
		// no ids are left.
		Map<String, Map<String, Object>> nextObject = new HashMap<String, Map<String, Object>>();
		Iterator<Map<String, Object>> nextPageIterator = new ArrayList<Map<String, Object>>(nextObject.values()).iterator();

		// Move through the accounts until one of them returns data or no accounts are left.
		do {
			try {

				// Here we are reseting the state of the variables so that the state of one
				// account is not reflect in another account.

				if (objectType.equals("InlinePolicy")) {
					_doneWithUserInlinePolicyAggregation = false;
					_doneWithRoleInlinePolicyAggregation = false;
					_doneWithGroupInlinePolicyAggregation = false;
					_helper.setInlinePolicyBooleanAttributesToFalse();
					_helper.resetExceptionMap();

				}
				// What we would be doing here is to create a new iamclient for the new account.
				buildIAMClientForAWSAccount();
				nextPageIterator = IterateNextPage(null,_pageSize,marker);

			} catch (Exception e) {
				if (!Util.isEmpty(_awsAccountIds))
					log.error("Aggregation failed for account " + _currentAWSAccountId + " so, proceeding with next account  Exception: ", e);
				// A failed account is recorded and the loop continues with the next one, so the
				// aggregation as a whole does not fail because of one account.
				_failedAWSAccountsSummary.put(_currentAWSAccountId, "Failure reason: " + e);
			}
			// If the exception map is not empty, record it as a failure of the account.
			if (!Util.isEmpty(_helper.getExceptionMap())) {
				// HashMap.put keeps only the last value, so this overwrites an entry the catch
				// above wrote for the same account.
				_failedAWSAccountsSummary.put(_currentAWSAccountId, "Failure reason: " + _helper.getExceptionMap());
			}

		} while (!Util.isEmpty(_awsAccountIds) && !nextPageIterator.hasNext());

		// The result can be an empty iterator when every remaining account failed or had no
		// records.
		return nextPageIterator;
	}

	/**
	 * Fetching the list of objects for the object type
	 * 
	 * @return Iterator<Map<String,Object>>
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) {

		if (log.isInfoEnabled()) {
			Schema schema = config.getSchema(objectType);
			if (schema != null)
				log.info("Native Identity for " + objectType + " schema is : " + schema.getIdentityAttribute());
		}

		// The op type is set before initialSetUp, so errors during setup are already handled as
		// ITERATE and close() knows to log the summary.
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ITERATE;
		// initialize the required parameters for aggregation
		initialSetUp();

		// if multiple accounts are managed or assumeRoleName is provided, IAM data is fetched from all the target accounts
		if ((!isRequestForSingleAccount() || _assumeRoleName != null) && _iamObjectTypes.contains(objectType)) {
			if (null != _assumeRoleName) {

				doAWSAccountsBasedAggregation();
				// If no account id is left, for instance because every organization account is
				// excluded, the multi-account branch is skipped. The single-account iteration
				// below then runs with the service account's client built in initialSetUp.
				if (!Util.isEmpty(_awsAccountIds))
					return new PageIterator(getAWSAccountsIAMData(null));
			}else {
				throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
			}
		}
	
		// The single-account path starts from a null marker.
		return new PageIterator(IterateNextPage(filter,_pageSize,null));

	}

	/**
	 * Sets up the environment for aggregating IAM data from target AWS accounts.
	 * It determines the list of AWS account IDs based on the type of managed IAM data.
	 *
	 * Steps:
	 * <ol>
	 *   <li>Check if the object type is AWSManagedPolicy.</li>
	 *   <li>If managing IAM data for all accounts or org object types are present, retrieve the current AWS account ID and add it to the list of target accounts.</li>
	 *   <li>Otherwise, add the first account ID from the include list.</li>
	 *   <li>If the above conditions are not met, throw an InvalidConfigurationException.</li>
	 *   <li>For other object types, prepare the list of AWS account IDs based on the include/exclude lists.</li>
	 * </ol>
	 *
	 * @throws ConnectorException If an error occurs during the aggregation setup process.
	 */
    private void doAWSAccountsBasedAggregation() throws ConnectorException {
        try {

            if (objectType.equals("AWSManagedPolicy")) {
				// At this point _iamClient is the service credentials client from initialSetUp, so
				// the id is the service account's own account.
				if (_manageAllAccountsIAMData || isOrgObjTypesPresent()) {
					String accountId = getAWSAccountId();
					_awsAccountIds.add(accountId);

				} else if (Util.isNotNullOrEmpty(_includeAWSAccountIdList)) {
					// Only the first account of "includeAWSAccountIdList" is used for AWS managed policies
					_awsAccountIds.add(Util.csvToList(_includeAWSAccountIdList).get(0));

				} else
					throw new InvalidConfigurationException("test_conf_aws_invalid_config_combination", null, null);

			} else {
				// preparing the aws account list for all other data types which are specific
				// for the AWS accounts.
				prepareAWSAccountIdList();
			}
		} catch (SdkClientException e) {
			log.error("Aggregation failed with exception: ",e);
			// Access-denied errors go to the exception handler; other client errors become
			// ConnectionFailedException, as in testConnection.
			if (e.getMessage().contains("AccessDeniedException") || e.getMessage().contains("AccessDenied")) {
				_exceptionService.handleException(e, null, _currOpType);
			} else {
				throw new ConnectionFailedException(e.getMessage(), null, null);
			}

		} catch (Exception e) {

			log.error("Aggregation failed with exception: ",e);
			throw new ConnectorException("Aggregation failed with exception: ", e);
		}
	}

	/**
	 * A method to build IAM client to connect to AWS accounts one by one
	 * 
	 * @throws Exception
	 */
	private void buildIAMClientForAWSAccount() throws Exception {
		// This consumes the head of _awsAccountIds, so the list must hold at least one id; on an
		// empty list remove(0) throws IndexOutOfBoundsException. The removed id stays in
		// _currentAWSAccountId, where the aggregation summaries and the entitlement ARN check read
		// it.
		_currentAWSAccountId = _awsAccountIds.remove(0);
		log.info("Processing AWS account Id:- " + _currentAWSAccountId);

		String assumeRoleARN = IAMUtil.prepareAssumeRoleARN(_currentAWSAccountId, _assumeRoleName);

		try {
			// Build the IAM Client based on the assume role created.
			_iamClient = getAWSIAMClient(assumeRoleARN);
			_helper.setIamClient(_iamClient);
		} catch (AmazonServiceException e) {
			// During test connection a failing account is recorded and the caller's loop goes on,
			// so one run can report every failed account. In every other operation the failure
			// ends the operation. Only AmazonServiceException is handled here; other exceptions
			// propagate in both cases.
			if (_currOpType.equals(AWSExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION)) {
				String[] str = e.getMessage().split(";");
				if (null != str && str.length >= 1) {
					// An AmazonServiceException message ends with a bracketed, semicolon-separated
					// block of details such as the status code and request id. Keeping only the
					// first segment and closing the bracket drops the per-request parts, so the
					// same failure in several accounts lands under one key. For example, "Access
					// denied (Service: AWSSecurityTokenService; Status Code: 403; ...)" becomes
					// "Access denied (Service: AWSSecurityTokenService)".
					String exceptionMessage = str[0] + ")";
					// The map is created by testConnectionForOtherAWSAccounts just before its
					// loop, which is the only TESTCONNECTION path that reaches this method.
					_failedAWSAccountsSummaryForTestConn.put(exceptionMessage, _currentAWSAccountId);
				}

			} else {
				throw new ConnectorException(e);
			}

		}

	}

	private void checkforTestConnectionException() {
		if (!Util.isEmpty(_failedAWSAccountsSummaryForTestConn)) {
			Set<String> exceptions = _failedAWSAccountsSummaryForTestConn.keySet();

			Iterator<String> itr = exceptions.iterator();

			// Only the first failure reason is thrown, together with the ids that failed for that
			// reason. Other reasons are not reported.
			if (itr.hasNext()) {
				String exceptionMsg = itr.next();
				// MultiValueMap keeps the values of a key in a collection, an ArrayList by
				// default, which is why the cast works.
				List<String> accountIdsList = (List<String>) _failedAWSAccountsSummaryForTestConn.get(exceptionMsg);
				log.error("Test connection failed for accounts " + accountIdsList + " Failure Reason=" + exceptionMsg);

				throw new InvalidConfigurationException("Test connection failed for accounts " + accountIdsList + " Failure Reason=" + exceptionMsg,
						"test_conf_aws_account_test_conn_failed_suggesion", null);

			}

		}

	}

	private void prepareAWSAccountIdList() throws Exception {

		// using a set so that the account ids will not have duplicates
		Set<String> awsAccountIdsSet = new HashSet<String>();

		// preparing the aws account list from "includeAWSAccountIdList" if present
		if (Util.isNotNullOrEmpty(_includeAWSAccountIdList)) {
			// The include list takes precedence, and the exclude list is applied only with
			// manageAllAccountsIAMData. For example, include "111,222,111" gives {111, 222}.
			awsAccountIdsSet.addAll(Util.csvToList(_includeAWSAccountIdList));

			// preparing the aws account list, when manageAllAccountsIAMData is true:
			// user wants data associated with all the aws accounts of the organization.
		} else if (_manageAllAccountsIAMData) {
			// get the account Ids
			awsAccountIdsSet.addAll(_helper.getAllAWSAccountId());

			// accounts in excludeAWSAccountIdList are left out
			if (Util.isNotNullOrEmpty(_excludeAWSAccountIdList))
				awsAccountIdsSet.removeAll(Util.csvToList(_excludeAWSAccountIdList));

		}

		// The ids come from a HashSet, so accounts are processed in no particular order, not in
		// input order.
		if (!Util.isEmpty(awsAccountIdsSet)) {
			_awsAccountIds.addAll(awsAccountIdsSet);
		}
		log.debug("List of AWS Account Ids: " + _awsAccountIds);
	}

	/* Basic setup operations required for Aggregation of different IAM Objects */
	private void initialSetUp() throws ConnectorException, InvalidConfigurationException {
		try {

			initializeConfigAttrs();

			// initialize the IAM objectTypes
			initializeIAMObjectTypes();

			// initialize org objectsTypes
			initializeOrgObjectTypes();

			// initialize org schema objectTypes
			initializeOrgSchemaObjectTypes();

			// verify the include exclude accnt Ids lists
			verifyIncludeExcludeAccntIdsList();

			/* This is to get the SdkClient ready which would connect to the aws services */
			_iamClient = getAWSIAMClient(null);
			// This client uses the service credentials with no assumed role. Multi-account paths
			// replace it per account later.
			_helper.setIamClient(_iamClient);

			/* Org object types can only be managed when the assume role name is configured */
			if (isOrgObjTypesPresent() && Util.isNullOrEmpty(_assumeRoleName))
				throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);

			// The org client is needed for org types, and for enumerating accounts when all
			// accounts are managed.
			if (_orgObjectTypes.contains(objectType) || (_iamObjectTypes.contains(objectType) && _manageAllAccountsIAMData)) {
				if (null != _assumeRoleName) {
                    buildAWSOrgClient();
                } else {
					throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
				}
			}

			// A new list and new summaries on every operation keep ids and results of the previous
			// operation from carrying over.
			_awsAccountIds = new ArrayList<String>();

			// pass connector Object to get the schemaAttributes
			_helper.setConfig(getConfig());
			_helper.setObjectType(objectType);
			// Initialize the schema attributes of the object type in the helper
			_helper.initializeSchemaAttribute(objectType);

			// Creating the aggregation summary for the accounts.
			_aggregationSummary = new HashMap<String, List<String>>();
			_failedAWSAccountsSummary = new HashMap<String, String>();

		} catch (InvalidConfigurationException e) {
			throw e;
		} catch (Exception e) {
			// Access-denied errors go to the exception handler for the current op type; anything
			// else is reported as invalid configuration.
			if (e.getMessage().contains("AccessDeniedException") || e.getMessage().contains("AccessDenied")) {
				_exceptionService.handleException(e, null, _currOpType);
			} else {
				log.error("Invalid Application configuration  ", e);
				throw new InvalidConfigurationException("Invalid Application configuration  ", e);
			}

		}

	}

	private void initializeIAMObjectTypes() {
		_iamObjectTypes = new ArrayList<>();
		_iamObjectTypes.add("account");
		_iamObjectTypes.add("CustomerManagedPolicy");
		_iamObjectTypes.add("group");
		_iamObjectTypes.add("Role");
		_iamObjectTypes.add("InlinePolicy");
		_iamObjectTypes.add("AWSManagedPolicy");
	}

	private void initializeOrgSchemaObjectTypes() {
		// Like the org types, this list is kept and appended to on each call.
		if (null == _orgSchemaObjectTypes)
			_orgSchemaObjectTypes = new ArrayList<>();

		List<Schema> schemas = config.getSchemas();
		if (!Util.isEmpty(schemas)) {
			for (Schema schema : schemas) {
				_orgSchemaObjectTypes.add(schema.getObjectType());
			}
		}

	}

	private void initializeOrgObjectTypes() {
		// The list is kept across calls and appended to each time, so it gains duplicates. Callers
		// only use contains(), which duplicates do not affect.
		if (null == _orgObjectTypes)
			_orgObjectTypes = new ArrayList<>();

		_orgObjectTypes.add("AWSAccount");
		_orgObjectTypes.add("SCP");
		_orgObjectTypes.add("OrganizationUnit");
	}

	/* initialize connector config attributes */
	private void initializeConfigAttrs() {

		_awsAccessKey = getRequiredString("kid");
		_awsSecretKey = getRequiredString("secret");
		_pageSize = getPageSize();
		_assumeRoleName = Util.otos(config.getAttribute("roleName"));
		_awsRegion = Util.otos(config.getAttribute("region"));
		_assumeRoleSessionName = Util.otos(config.getAttribute("assumeRoleSessionName"));
		_assumeRoleDurationInSeconds = Util.otoi(config.getAttribute("assumeRoleDurationInSeconds"));

		// The proxy configuration is built once here and reused for every assumed-role and org
		// client.
		_config = getIAMProxyConfiguration();

		// assign value to the option attributes
		_includeAWSAccountIdList = Util.otos(config.getAttribute("includeAWSAccountIdList"));
		_excludeAWSAccountIdList = Util.otos(config.getAttribute("excludeAWSAccountIdList"));
		_manageAllAccountsIAMData = Util.otob(config.getAttribute("manageAllAccountsIAMData"));

		// The access and secret keys are not part of this log line.
		log.info("Application configuration details:" + "RoleName: " + _assumeRoleName + " PageSize: " + _pageSize
                + " AssumeRoleSessionName: " + _assumeRoleSessionName + " AssumeRoleDurationInSeconds: " + _assumeRoleDurationInSeconds
				+ " ManageAllAccountsIAMData: " + _manageAllAccountsIAMData + " IncludeAWSAccountIdList: " + _includeAWSAccountIdList
				+ " ExcludeAWSAccountIdList: " + _excludeAWSAccountIdList);

	}

	private String getAWSAccountId() throws Exception {
		// This reads the ARN of whichever principal _iamClient currently belongs to, so the result
		// depends on which client was built last.
		String loggedInUserARN = iamUserService.getUserARN(_iamClient);
		log.info("Service account's ARN: " + loggedInUserARN);
		return IAMUtil.getAccountIdfromARN(loggedInUserARN);

	}

	/* received page size config attr and initialize parameter size accordingly */
	private int getPageSize() {
		String size = (String) this.config.getAttribute("pageSize");
		// 100 is used when the attribute is missing or not a number; for example "abc" logs an
		// error and keeps 100. A parsed value is used as is, without a range check.
		int pageSize = 100;

		if (!Util.isEmpty(size)) {
			try {
				pageSize = Integer.parseInt(size);
			} catch (NumberFormatException e) {
				log.error("pageSize should be in number format: " + size, e);
			}
		}

		log.debug("Page size used for aggregation is : " + String.valueOf(pageSize));
		return pageSize;

	}

	/**
	 * Reading an object from aws for the given nativeIdentifier
	 *
	 * @param nativeIdentifier
	 * @return Map<String,Object>
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException, ObjectNotFoundException {
		// Initialize the required parameters
		initialSetUp();
		// initialSetUp has just replaced the IAM client and the account id list, so any
		// per-account client set by a caller is gone. For IAM types the client is rebuilt from the
		// native identity below.
		Map<String, Object> map = null;

		try {
			// For IAM objects of other accounts the IAM client is built for the account of the object.
			if (_iamObjectTypes.contains(objectType)) {
				initialSetUpForIAMObjects(nativeIdentifier);
			}

			// use the helper classes to get the read operation
			// done for the required ObjectTypes.
			if ("account".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN("group");
				map = _helper.getIamUser(IAMUtil.getNativeIdentity(nativeIdentifier, _isNativeIdentityARN), _isNativeIdentityARN);

			} else if ("group".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				map = _helper.getIAMGroup(IAMUtil.getNativeIdentity(nativeIdentifier, _isNativeIdentityARN));

			} else if ("AWSManagedPolicy".equals(objectType) || "CustomerManagedPolicy".equals(objectType)) {
				map = _helper.getPolicy(nativeIdentifier);

			} else if ("Role".equals(objectType)) {
				map = _helper.getIAMRole(nativeIdentifier);

			} else if ("InlinePolicy".equals(objectType)) {
				map = _helper.getInlinePolicy(nativeIdentifier);

			} else if ("AWSAccount".equals(objectType)) {
				map = _helper.getAWSAccount(nativeIdentifier);

			} else if ("SCP".equals(objectType)) {
				map = _helper.getSCP(nativeIdentifier);

			} else if ("OrganizationUnit".equals(objectType)) {
				map = _helper.getOrganizationalUnit(nativeIdentifier);
			}
			// if the map object is null we would throw objectNotFound exception
			if (null == map) {
				// Object types not handled above also end here and are reported as not found.
				throw new ObjectNotFoundException(nativeIdentifier);

			}
			return map;
		} catch (ObjectNotFoundException obj) {
			throw obj;
		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			log.error("Failed to retrieve NativeIdentifier " + nativeIdentifier + " Exception : ", e);
			// IAM NoSuchEntityException and Organizations AccountNotFoundException are reported as
			// ObjectNotFoundException; every other failure becomes ConnectorException.
			if (e instanceof NoSuchEntityException || e instanceof AccountNotFoundException)
                throw new ObjectNotFoundException(e);
				else {
				throw new ConnectorException(e);
			}
		}

	}

	@Override
	public Result setPassword(String nativeID, String newPassword, String currentPassword, Date expiration, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException {

		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.SETPASSWORD;
		Result result = new Result(Result.Status.Committed);

		// initialize required set-up methods.
		initialSetUp();
		// This throws for object types other than account and group.
		_isNativeIdentityARN = isNativeIdentityARN(objectType);
		try {

			// Build the client of the target account when multiple accounts are managed.
			setUpForOrgProvisioning(nativeID, null);

			// Execute the changePasswordRequest.
			executeChangePasswordRequest(nativeID, newPassword, options);

			return result;
		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Change password request failed for user: " + nativeID + ".", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Change password request failed for user: " + nativeID + ".", e);
			throw new ConnectorException("Change password request failed. Exception :" + e);
		}

	}

	/**
	 * Executes the change password operations. The operation depends on the options:
	 * - "*disabled*" present and false: enable operation, the login profile is created with password reset required and the
	 * change password policy is attached.
	 * - "preExpire" true: administrator request, the login profile is created or updated with password reset required and the
	 * change password policy is attached.
	 * - otherwise: self-service request, the login profile is created or updated without password reset required.
	 * 
	 * @throws Exception
	 */
	private void executeChangePasswordRequest(String nativeIdentity, String newPassword, Map<String, Object> options) throws Exception {

		String userName = IAMUtil.getNativeIdentity(nativeIdentity, _isNativeIdentityARN);
		String consoleAccess = _helper.getIamUserConsoleAccessStatus(userName);
		// options may be null or empty, in which case preExpire is false.
		boolean preExpire = !Util.isEmpty(options) ? Util.otob(options.get("preExpire")) : false;

		// When "*disabled*" is present and true, no password is set.
		if (null != options && null != options.get("*disabled*")) {

			boolean isEnableRequest = !Util.otob(options.get("*disabled*"));
			if (isEnableRequest) {
				if (log.isInfoEnabled()) {
					log.info("Set Password for IAM user : " + nativeIdentity + " ,for enable operation.");
				}

				// create console access for user
				_helper.createPasswordForIAMUser(userName, newPassword, true);
				// Attach the passwordChangePolicy to the user, so that she can Change the
				// password if self-change password request comes
				assignChangePasswordPolicy(userName);

			}

		} else if (preExpire) { // admin change pass requests with preExpire password as true
			if (log.isInfoEnabled()) {
				log.info("Administrator change password request. Setting password for IAM user : " + nativeIdentity);
			}

			// A console access value other than "Enabled" or "Disabled", or no value, changes
			// nothing.
			if (!Util.isNothing(consoleAccess)) {
				if (consoleAccess.equalsIgnoreCase("Disabled")) {
					_helper.createPasswordForIAMUser(userName, newPassword, true);
					// Attach the passwordChangePolicy to the user, so that she can Change the
					// password if self-change password request comes
					assignChangePasswordPolicy(userName);

				} else if (consoleAccess.equalsIgnoreCase("Enabled")) {
					_helper.updatePasswordForIAMUser(userName, newPassword, true);
					// Attach the passwordChangePolicy to the user, so that she can Change the
					// password if self-change password request comes
					assignChangePasswordPolicy(userName);

				}
			}
		} else { // self-service change password requests

			if (log.isInfoEnabled()) {
				log.info("Self-service change password request. Setting password for IAM user : " + nativeIdentity);
			}

			// A password set via self-service is not marked as requiring a reset.
			if (!Util.isNothing(consoleAccess)) {
				if (consoleAccess.equalsIgnoreCase("Disabled")) {
					// create console access for user with self-servie change password
					_helper.createPasswordForIAMUser(userName, newPassword, false);

				} else if (consoleAccess.equalsIgnoreCase("Enabled")) {
					_helper.updatePasswordForIAMUser(userName, newPassword, false);

				}
			}
		}

	}

	private void doAWSAccountBasedProvisioning(List<Item> items, String nativeID) throws Exception {
		String awsAccountId = null;

		// A non-empty nativeID decides the account. The AccountId item is used only when nativeID
		// is empty, and if several such items are present the last one wins.
		if (Util.isNotNullOrEmpty(nativeID)) {
			awsAccountId = IAMUtil.getAccountIdfromARN(nativeID);
		} else if (!Util.isEmpty(items)) {
			// The AWS account id is derived from the value of the AccountId item
			for (Item item : items) {
				if (item.getName().equalsIgnoreCase("AccountId")) {
					awsAccountId = _helper.getAWSAccountId(Util.otos(item.getValue()));
				}
			}
		}
		if (Util.isNotNullOrEmpty(awsAccountId)) {
			// buildIAMClientForAWSAccount removes this id again, leaving the list empty.
			_awsAccountIds.add(awsAccountId); // For provisioning there would be only one account id
			buildIAMClientForAWSAccount();
		} else
			// The account to provision in must be known when multiple accounts are managed.
			throw new InvalidConfigurationException("AWS Account ARN is mandatory for management of an AWS organisation.");
	}

	/**
	 * Executes the create resource operation.
	 */
	@Override
	public Result create(String nativeID, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.CREATE;

		// initialize required set-up methods.
		initialSetUp();

		Result result = new Result(Result.Status.Committed);
		Map<String, Object> resourceObject = null;
		try {
			// Role creation is rejected before any AWS call.
			if ("Role".equals(objectType)) {
				throwInvalidRequestException("Create", objectType);
			}
			setUpForOrgProvisioning(nativeID, items);

			if ("account".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				resourceObject = createIAMUserAndAddRemoveEntitlements(nativeID, items);

			} else if ("group".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				resourceObject = createIAMGroupWithEntitlement(nativeID, items);
			} else if ("CustomerManagedPolicy".equals(objectType)) {
				resourceObject = createIAMPolicy(items);
			}

			result.setObject(resourceObject);
			return result;
		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Create operation failed. Exception : ", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Create operation failed. Exception : ", e);
			throw new ConnectorException(e);
		}

	}

	private void setUpForOrgProvisioning(String nativeID, List<Item> items) throws Exception {

		// When multiple accounts are managed or an assume role is configured, provisioning of IAM
		// object types is done with an IAM client built from the assume role ARN of the target account.
		if (!isRequestForSingleAccount() || _assumeRoleName != null) {
			// Org object types never switch to a per-account client here.
			if (_iamObjectTypes.contains(objectType)) {

				if (Util.isNullOrEmpty(_assumeRoleName) == true) {
					throw new InvalidConfigurationException("test_conf_aws_role_name_missing", null, null);
				} else {
					doAWSAccountBasedProvisioning(items, nativeID);
				}
			}

		}

	}
	
	/**
	 * Determines whether the native identity of the object type is an ARN
	 *
	 * @param objectType
	 * @return
	 * @throws ConnectorException
	 */

	public boolean isNativeIdentityARN(String objectType) {
		if (Util.isNothing(objectType)) {
			throw new ConnectorException("Object type was null or empty");
		}

		Schema schema = config.getSchema(objectType);
		String nativeIdentity = null;
		if (null != schema) {
			nativeIdentity = schema.getIdentityAttribute();
			if (Util.isNothing(nativeIdentity)) {
				throw new ConnectorException("Identity Attribute not defined for " + objectType + " schema");
			}

			// Only account and group can pass: ARN gives true, and UserName (account) or GroupName
			// (group) gives false. Any other type or attribute throws.
			if ((objectType.equals("account") || objectType.equals("group")) && (nativeIdentity.equals("ARN"))) {
				return true;
			} else if (objectType.equals("account") && (nativeIdentity.equals("UserName"))) {
				return false;
			} else if (objectType.equals("group") && (nativeIdentity.equals("GroupName"))) {
				return false;
			} else {
				throw new ConnectorException("Un-supported identity attribute for " + objectType);
			}

		} else {
			throw new ConnectorException("Schema not defined for " + objectType + " schema");
		}

	}

	/**
	 * A request processor to process create request of IAMGroup. Attaches managed policies if they are present.
	 * 
	 * @param items
	 * @return
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public Map<String, Object> createIAMGroupWithEntitlement(String nativeID, List<Item> items) throws ConnectorException, Exception {

		Map<String, Object> resourceObject = null;
		Map<String, Object> attrMap = prepareGroupProvAttrMap(items);

		// Conditionally appending the GroupName to the map, only when the nativeIdentity
		// is the groupName.
		if (!_isNativeIdentityARN) {
			// When the identity is the name, nativeID overrides any GroupName item.
			attrMap.put("GroupName", nativeID);
		}

		// From here on, nativeID is the value the helper returned for the new group.
		nativeID = createIAMGroup(attrMap);

		// if there are any AWSManagedPolicies or CustomerManagedPolicies in the Map then only the system would attach the entitlements to the group
		if (attrMap.containsKey("managedPolicies")) {
			attachPoliciesToGroup(attrMap);
		}

		resourceObject = _helper.getIAMGroup(IAMUtil.getNativeIdentity(nativeID));

		return resourceObject;
	}

	/**
	 * method for creating IAM group
	 * 
	 * @param attrMap
	 * @return
	 * @throws ConnectorException
	 * @throws Exception
	 */
	public String createIAMGroup(Map<String, Object> attrMap) throws ConnectorException, Exception {
		String nativeID = null;

		if (null != attrMap && attrMap.containsKey("GroupName")) {
			nativeID = _helper.createIAMGroup(attrMap);
		} else {
			throw new ConnectorException("GroupName is required for creating IAM group");
		}
		return nativeID;
	}

	/**
	 * Method for preparing the Map for the groupProvisioning
	 * 
	 * @param items
	 * @return
	 */
	public Map<String, Object> prepareGroupProvAttrMap(List<Item> items) {

		Map<String, Object> attrMap = new HashMap<>();
		String accountID = null;
		String groupName = null;

		for (Item item : items) {

			String name = item.getName();

			if (name.equalsIgnoreCase("GroupName")) {
				groupName = (String) item.getValue();
				attrMap.put("GroupName", groupName);
			} else if (name.equalsIgnoreCase("Path")) {
				String value = (String) item.getValue();
				attrMap.put("Path", value);
			} else if (name.equalsIgnoreCase("AccountId")) {
				String value = (String) item.getValue();
				accountID = value;
				attrMap.put("AccountId", value);
			} else if (name.equalsIgnoreCase("AWSManagedPolicies")) {
				// Managed policies are stored twice. The entry under their own kind tells
				// getGroupEntilements which kinds a Set replaces; the combined "managedPolicies"
				// map is what the attach and detach loops walk. The entitlements are checked
				// against the current account on each of the two calls.
				populateEntitlementReqInMap(attrMap, item, "AWSManagedPolicies");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");
			} else if (name.equalsIgnoreCase("CustomerManagedPolicies")) {
				populateEntitlementReqInMap(attrMap, item, "CustomerManagedPolicies");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");
			} else if (item.getName().equalsIgnoreCase("InlinePolicies")) {
				populateEntitlementReqInMap(attrMap, item, "InlinePolicies");
			}

		}
		return attrMap;
	}

	/**
	 * Method for attaching both awsmanagedPolicies and customerManagedPolicies to AWS group
	 * 
	 * @param attrMap
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void attachPoliciesToGroup(Map<String, Object> attrMap) throws Exception {

		if (attrMap.get("managedPolicies") != null) {
			String groupName = Util.otos(attrMap.get("GroupName"));

			Map<Item, List<String>> policyMap = (Map<Item, List<String>>) attrMap.get("managedPolicies");
			Set<Item> itemSet = policyMap.keySet();
			Iterator<Item> itr = itemSet.iterator();

			Item item;
			while (itr.hasNext()) {
				item = itr.next();
				List<String> policyArnList = Util.otol(policyMap.get(item));

				if (!Util.isEmpty(policyArnList)) {
					for (String policyArn : policyArnList) {

						try {
							_helper.attachManagedPolicyToGroup(policyArn, groupName);
						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log.error("Exception while attaching policy: " + policyArn + " to IAM group: " + groupName, e);
							}
							// A failed policy marks its item, and the remaining policies are still
							// attached. The group itself stays created.
							failItemResult(item, e.getMessage());

						}
					}

				}
			}

		}
	}

	/**
	 * A helper method to set the overall provisioning request result if an exception occurs while processing some entitlement request
	 * 
	 * @param result
	 * @param exception
	 */
	private void setProvisioningResult(Result result, String exception) {
		if (null != result) {
			result.setStatus(Result.Status.Failed);
			result.add(exception);
		}

	}

	/**
	 * A request processor to process create request of IAMUser. Initiates createIAMUser -> createPasswordForIAMUser ->
	 * createAccessKeyAndAddRemoveEntitlements request.
	 * 
	 * @param items
	 * @return
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private Map<String, Object> createIAMUserAndAddRemoveEntitlements(String nativeID, List<Item> items) throws ConnectorException, Exception {
		Map<String, Object> resourceObject = null;

		// Prepare a map with all the provAttributes
		Map<String, Object> provAttributes = prepareAccProvAttrMap(items);

		if (!_isNativeIdentityARN) {
			provAttributes.put("UserName", nativeID);
		}

		// Initiate create operation flow to create user and add access keys and
		// entitlements
		createIAMUser(provAttributes);
		// Password, access keys and entitlements all need the user, and createIAMUser puts the
		// nativeIdentity they read, so it must run first.
		createPasswordForIAMUser(provAttributes);

		resourceObject = createAccessKeyAndAddRemoveEntitlements(provAttributes);

		return resourceObject;
	}

	/**
	 * Executes the create Policy operation.
	 */
	private Map<String, Object> createIAMPolicy(List<Item> items) throws ConnectorException, Exception {

		Map<String, Object> resourceObject = null;
		String nativeID = _helper.createIAMPolicy(items);
		resourceObject = read(nativeID);
		return resourceObject;
	}

	/**
	 * Executes the update op against the given nativeIdentifier
	 */
	@Override
	public Result update(String nativeID, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.UPDATE;

		// initialize required set-up methods.
		initialSetUp();

		Result result = new Result(Result.Status.Committed);
		Map<String, Object> resourceObject = null;
		try {

			if ("CustomerManagedPolicy".equals(objectType)) {
				throwInvalidRequestException("Update", objectType);
			}

			setUpForOrgProvisioning(nativeID, items);
			if ("account".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				resourceObject = updateIAMUserAndAddRemoveEntitlements(nativeID, items);
			} else if ("group".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				resourceObject = updateIAMGroupAndAddRemoveEntitlements(nativeID, items);

			} else if ("Role".equals(objectType)) {
				resourceObject = updateIAMRoleAndAddRemoveEntitlements(nativeID, items);

			}

			result.setObject(resourceObject);
			return result;
		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Update operation failed. Exception : ", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Update operation failed. Exception : ", e);
			throw new ConnectorException(e);
		}

	}

	/**
	 * method to process the IAMGroup and Entitlements
	 * 
	 * @param nativeID
	 * @param items
	 * @return
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private Map<String, Object> updateIAMGroupAndAddRemoveEntitlements(String nativeID, List<Item> items) throws ConnectorException, Exception {
		Map<String, Object> resourceObject = null;

		// Prepare a map with all the provAttributes
		Map<String, Object> provAttributes = prepareGroupProvAttrMap(items);

		provAttributes.put("nativeIdentity", nativeID);
		addRemoveGroupEntitlement(provAttributes);

		// Check for Inline policy for group and call the appropriate methods for processing the entitlement
		processGroupEntitlements(provAttributes);
		resourceObject = read(nativeID);

		return resourceObject;
	}

	/**
	 * Method for processing and adding/removing AWSManagedPolicies and Customer_ManagedPolicies
	 * 
	 * @param provAttributes
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void addRemoveGroupEntitlement(Map<String, Object> provAttributes) throws Exception {

		Map<Item, List<String>> policiiesMap = (Map<Item, List<String>>) provAttributes.get("managedPolicies");
		if (!Util.isEmpty(policiiesMap)) {

			String nativeID = Util.otos(provAttributes.get("nativeIdentity"));
			String groupName = IAMUtil.getNativeIdentity(nativeID, _isNativeIdentityARN);

			/*
			 * Policies of Add and Set operations go to the add list and policies of Remove operations to the remove list.
			 * For a Set operation the managed policies currently attached to the group are also removed before the
			 * requested policies are attached.
			 */

			boolean isSetOpAvailable = segregatePoliciesAsPerOperation(policiiesMap);

			List<String> grpEntitlementList = null;
			// A Set replaces policies, so the policies currently attached of each requested kind
			// are added to the remove list.
			if (isSetOpAvailable) {
				// If set operation is available, get the policies currently attached to the group.
				grpEntitlementList = getGroupEntilements(nativeID, provAttributes);
			}

			if (!Util.isEmpty(grpEntitlementList)) {
				if (Util.isEmpty(_removeOpEntitlemetsList)) {
					_removeOpEntitlemetsList = new ArrayList<>();
				}
				_removeOpEntitlemetsList.addAll(grpEntitlementList);
			}

			// Removals run before additions, so after a Set the touched kinds hold exactly the
			// requested policies. For example, with A and B attached, Set [B, C] detaches A and B
			// and then attaches B and C.
			if (!Util.isEmpty(_removeOpEntitlemetsList)) {
				for (String policyArn : _removeOpEntitlemetsList) {
					_helper.detachGroupManagedPolicy(policyArn, groupName);
				}

			}

			if (!Util.isEmpty(_addOpEntitlemetsList)) {
				for (String policyArn : _addOpEntitlemetsList) {

					_helper.attachManagedPolicyToGroup(policyArn, groupName);
				}

			}

		}

	}

	/**
	 * This method is to return List of entitlements existing on AWS group for the provided native_identity
	 * 
	 * @param nativeID
	 * @param provAttributes
	 * @return
	 */
	public List<String> getGroupEntilements(String nativeID, Map<String, Object> provAttributes) {
		// read() reruns initialSetUp, which resets the IAM client and account list.
		Map<String, Object> groupDetailsMap = read(nativeID);

		List<String> grpAttachedPolicyList = new ArrayList<>();

		List<String> awsManagedPolyList = Util.otol(groupDetailsMap.get("AWSManagedPolicies"));
		List<String> customerManagedPolyList = Util.otol(groupDetailsMap.get("CustomerManagedPolicies"));

		if (!Util.isEmpty(awsManagedPolyList)) {
			// Only kinds named in the request are replaced. A Set on AWSManagedPolicies leaves
			// customer managed policies attached.
			if (!Util.isEmpty(provAttributes) && (null != provAttributes.get("AWSManagedPolicies"))) {
				grpAttachedPolicyList.addAll(awsManagedPolyList);
			}
		}

		if (!Util.isEmpty(customerManagedPolyList)) {
			if (!Util.isEmpty(provAttributes) && (null != provAttributes.get("CustomerManagedPolicies"))) {
				grpAttachedPolicyList.addAll(customerManagedPolyList);
			}
		}

		return grpAttachedPolicyList;
	}

	/**
	 * Method operation segregation AWSManagedpolicies and CustomerManagedPolicies
	 * 
	 * @param policiiesMap
	 * @return
	 */
	public boolean segregatePoliciesAsPerOperation(Map<Item, List<String>> policiiesMap) {

		Set<Item> items = policiiesMap.keySet();
		Iterator<Item> itemsTobeIterate = items.iterator();
		Item itemToBeProcess;
		List<String> policies = null;
		boolean isSetOpAvailble = false;
		_addOpEntitlemetsList = null;
		_removeOpEntitlemetsList = null;

		while (itemsTobeIterate.hasNext()) {
			itemToBeProcess = itemsTobeIterate.next();
			policies = Util.otol(policiiesMap.get(itemToBeProcess));
			Item.Operation op = itemToBeProcess.getOperation();

			// A Set item counts even when its policy list is empty, so Set [] removes every
			// current policy of that kind.
			if (op == Item.Operation.Set) {
				isSetOpAvailble = true;
			}

			if (!Util.isEmpty(policies)) {
				addToTheOperatioList(op, policies);
			}

		}
		return isSetOpAvailble;
	}

	/**
	 * Populates the add list for Add and Set operations and the remove list for Remove operations
	 * 
	 * @param op
	 * @param policies
	 */
	public void addToTheOperatioList(Item.Operation op, List<String> policies) {

		// Operations other than Add, Set and Remove are ignored.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			if (null == _addOpEntitlemetsList) {
				_addOpEntitlemetsList = new ArrayList<>();
			}
			_addOpEntitlemetsList.addAll(policies);

		} else if (op == Item.Operation.Remove) {
			if (null == _removeOpEntitlemetsList) {
				_removeOpEntitlemetsList = new ArrayList<>();
			}
			_removeOpEntitlemetsList.addAll(policies);

		}
	}

	/**
	 * Processes an update request of an IAM user: access keys and entitlements.
	 * 
	 * @param nativeID
	 * @param items
	 * @throws Exception
	 * @throws ConnectorException
	 */
	private Map<String, Object> updateIAMUserAndAddRemoveEntitlements(String nativeID, List<Item> items) throws ConnectorException, Exception {
		Map<String, Object> resourceObject = null;

		// Prepare a map with all the provAttributes
		Map<String, Object> provAttributes = prepareAccProvAttrMap(items);

		// Throw an exception, if user is trying to update UserName or Path attribute.
		failUpdateUserNameAndPathRequest(provAttributes);

		provAttributes.put("nativeIdentity", nativeID);

		resourceObject = createAccessKeyAndAddRemoveEntitlements(provAttributes);

		return resourceObject;
	}

	private void failUpdateUserNameAndPathRequest(Map<String, Object> provAttributes) throws ConnectorException {
		String entitiesToFail = null;
		if (provAttributes.containsKey("UserName"))
			entitiesToFail = "UserName";
		// With both attributes present the message reads "Updating the UserName and Path of an IAM
		// user is not supported."
		if (provAttributes.containsKey("Path")) {
			if (Util.isNothing(entitiesToFail))
				entitiesToFail = "Path";
			else
				entitiesToFail += " and " + "Path";
		}
		// Update request should not go if user is trying to update UserName or Path attribute
		if (!Util.isNothing(entitiesToFail))
			throw new InvalidRequestException("Updating the " + entitiesToFail + " of an IAM user is not supported.");
	}

	/**
	 * Method for checking access keys and entitlement attributes for create or update accounts
	 * 
	 * @param provAttributes
	 * @throws Exception
	 * @throws ConnectorException
	 */
	@Untraced
	private Map<String, Object> createAccessKeyAndAddRemoveEntitlements(Map<String, Object> provAttributes) throws ConnectorException, Exception {

		Map<String, Object> resourceObject = null;
		String nativeIdentity = Util.otos(provAttributes.get("nativeIdentity"));

		// Check if access keys are being provisioned. If yes, these should be created after the IAM user
		Map<String, Object> accessKeyMap = createAccessKeysForIAMUser(provAttributes);

		// Add or remove entitlements - attached groups, attached managed policies or inline policies
		addRemoveEntitlements(provAttributes);

		resourceObject = read(nativeIdentity);

		// The key data from creation is merged over the read result, so same-named attributes take
		// the creation values.
		if (!Util.isEmpty(accessKeyMap)) {
			resourceObject.putAll(accessKeyMap);
		}
		return resourceObject;

	}

	/**
	 * A helper to prepare the map of IAM user provisioning attributes from the items.
	 * 
	 * @param items
	 * @return
	 * @throws ConnectorException
	 * @throws InvalidRequestException
	 */
	@Untraced
	private Map<String, Object> prepareAccProvAttrMap(List<Item> items) throws ConnectorException, InvalidRequestException {

		// Initialize attribute map
		Map<String, Object> accProvAttrs = new HashMap<>();

		// "*password*" and "password" map to the same key; if both are present the later item
		// wins.
		for (Item item : items) {

			if (item.getName().equalsIgnoreCase("UserName")) {
				accProvAttrs.put("UserName", Util.otos(item.getValue()));

			} else if (item.getName().equalsIgnoreCase("AccountId")) {
				accProvAttrs.put("AccountId", Util.otos(item.getValue()));

			} else if (item.getName().equalsIgnoreCase("Path")) {
				accProvAttrs.put("Path", Util.otos(item.getValue()));

			} else if (item.getName().equalsIgnoreCase("*password*")
					|| item.getName().equalsIgnoreCase("password")) {
				// Include password only if it is not empty
				String password = Util.otos(item.getValue());
				// An empty password is left out, so no login profile is created from it.
				if (!Util.isNothing(password)) {
					accProvAttrs.put("password", password);
				}

			} else if (item.getName().equalsIgnoreCase("AccessKey")) {
				accProvAttrs.put("AccessKey", Util.otob(item.getValue()));

			} else if (item.getName().equalsIgnoreCase("PasswordResetRequired")) {
				accProvAttrs.put("PasswordResetRequired", Util.otob(item.getValue()));

			} else if (item.getName().equalsIgnoreCase("Groups")) {
				populateEntitlementReqInMap(accProvAttrs, item, "Groups");

			} else if (item.getName().equalsIgnoreCase("AWSManagedPolicies")) {
				populateEntitlementReqInMap(accProvAttrs, item, "AWSManagedPolicies");

			} else if (item.getName().equalsIgnoreCase("CustomerManagedPolicies")) {
				populateEntitlementReqInMap(accProvAttrs, item, "CustomerManagedPolicies");

			} else if (item.getName().equalsIgnoreCase("InlinePolicies")) {
				populateEntitlementReqInMap(accProvAttrs, item, "InlinePolicies");
			}

		}

		return accProvAttrs;
	}

	/**
	 * A helper method to populate the map that has been formed for each entitlement type. The map has a structure : Map<Item,List<String>> for a
	 * particular entitlement type
	 * 
	 * @param accProvAttrs
	 * @param item
	 * @param attrName
	 * @throws InvalidRequestException
	 */
	@SuppressWarnings("unchecked")
	@Untraced
	private void populateEntitlementReqInMap(Map<String, Object> accProvAttrs, Item item, String attrName) throws InvalidRequestException {

		Map<Item, List<String>> itemMapForEntitlement = (Map<Item, List<String>>) accProvAttrs.get(attrName);

		// Items of one attribute accumulate in one map keyed by Item, so several Add and Remove
		// items are processed together.
		if (null == itemMapForEntitlement) {
			itemMapForEntitlement = new HashMap<>();
		}

		List<String> entitlementList = Util.otol(item.getValue());

		// When an AWS account is being processed, validate that the requested
		// entitlements belong to that account.
		if (Util.isNotNullOrEmpty(_currentAWSAccountId))
			if (!Util.isEmpty(entitlementList)) {
				// The check runs only when an AWS account id is current.
				validateAccntIdAgainstARN(entitlementList);

			}

		itemMapForEntitlement.put(item, Util.otol(item.getValue()));

		accProvAttrs.put(attrName, itemMapForEntitlement);
	}

	/**
	 * The checks are substring matches. For example, "arn:aws:iam::aws:policy/ReadOnlyAccess"
	 * always passes, while "arn:aws:iam::111122223333:policy/X" passes only when the current
	 * account is 111122223333.
	 */
	private void validateAccntIdAgainstARN(List<String> entitlementList) throws InvalidRequestException {
		for (String entitlement : entitlementList) {
			// ARNs containing ":iam::aws:" are AWS global ARNs and can be attached in any account.
			if (!entitlement.contains(":iam::aws:")) {
				// Any other entitlement must contain the id of the account being processed.
				if (!entitlement.contains(_currentAWSAccountId)) {
					throw new InvalidRequestException(
							"Invalid provisioning request. Attribute AWS Account does not match the entitlement requested : " + entitlement);
				}
			}
		}
	}

	/**
	 * Helper method to create Access keys of IAMUser
	 * 
	 * @param provAttributes
	 * @throws ConnectorException
	 */
	@Untraced
	private Map<String, Object> createAccessKeysForIAMUser(Map<String, Object> provAttributes) throws ConnectorException, Exception {
		Map<String, Object> accessKeyMap = null;

		if (provAttributes.containsKey("AccessKey")) {
			String userName = IAMUtil.getNativeIdentity(Util.otos(provAttributes.get("nativeIdentity")), _isNativeIdentityARN);
			accessKeyMap = _helper.createAccessKey(userName);
		}

		return accessKeyMap;
	}

	/**
	 * Helper method to create login profile of IAMUser with password
	 * 
	 * @param provAttributes
	 * @throws ConnectorException
	 */
	@Untraced
	private void createPasswordForIAMUser(Map<String, Object> provAttributes) throws ConnectorException, Exception {

		if (provAttributes.containsKey("password")) {
			String userName = IAMUtil.getNativeIdentity(Util.otos(provAttributes.get("nativeIdentity")), _isNativeIdentityARN);
			String password = Util.otos(provAttributes.get("password"));
			// Without a PasswordResetRequired item the password needs no reset, and no change
			// password policy is attached.
			boolean passwordResetRequired = provAttributes.containsKey("PasswordResetRequired")
					? Util.otob(provAttributes.get("PasswordResetRequired"))
					: false;
			_helper.createPasswordForIAMUser(userName, password, passwordResetRequired);
			// Attach the change password policy to the user.
			if (passwordResetRequired)
				assignChangePasswordPolicy(userName);
		}
	}

	/**
	 * Assigns the change password policy to the user if password reset is required for the user
	 * 
	 * @param userName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void assignChangePasswordPolicy(String userName) throws ConnectorException, Exception {
		if (null != _helper) {
			String changePasswdPolicyARN = Util.otos(config.getAttribute("changePasswordPolicyARN"));
			// When no policy ARN is configured, the AWS managed IAMUserChangePassword policy is
			// used.
			changePasswdPolicyARN = Util.isNothing(changePasswdPolicyARN) ? "arn:aws:iam::aws:policy/IAMUserChangePassword" : changePasswdPolicyARN;
			_helper.attachManagedPolicyToUser(changePasswdPolicyARN, userName);
		}
	}

	/**
	 * Make a createUser IAM API call and put the native identity of the IAM user in the map
	 * 
	 * @param provAttributes
	 * @throws ConnectorException
	 */
	@Untraced
	private String createIAMUser(Map<String, Object> provAttributes) throws ConnectorException, Exception {
		String nativeIdentity = null;

		if (provAttributes.containsKey("UserName")) {
			String userName = Util.otos(provAttributes.get("UserName"));
			String path = provAttributes.containsKey("Path") ? Util.otos(provAttributes.get("Path"))
					: null;

			// Make an API call to create user
			String arn = _helper.createUser(userName, path);

			// The user native identity can be UserName or ARN
			// depending on how the schema has been configured
			nativeIdentity = !_isNativeIdentityARN ? userName : arn;
			provAttributes.put("nativeIdentity", nativeIdentity);

		} else {
			throw new ConnectorException("UserName is required for creating an IAM user.");
		}
		return nativeIdentity;

	}

	/**
	 * 
	 * Initiate operations to add/remove IAM Groups, attached managed policies, or inline policies
	 * 
	 * @param provAttributes
	 * @throws ConnectorException
	 */
	@Untraced
	private void addRemoveEntitlements(Map<String, Object> provAttributes) throws ConnectorException, Exception {

		// Groups
		if (provAttributes.containsKey("Groups")) {
			processEntitlementRequests(provAttributes, "Groups");
		}

		// attachedManagedPolicy
		if (provAttributes.containsKey("AWSManagedPolicies")) {
			processEntitlementRequests(provAttributes, "AWSManagedPolicies");
		}

		if (provAttributes.containsKey("CustomerManagedPolicies")) {
			processEntitlementRequests(provAttributes, "CustomerManagedPolicies");
		}

		// InlinePolicies
		if (provAttributes.containsKey("InlinePolicies")) {
			processEntitlementRequests(provAttributes, "InlinePolicies");
		}

	}

	/**
	 *
	 * This is a helper method to initiate provisioning requests for the entitlement type specified in the second parameter. The entitlement type can be
	 * for groups, managed policies or inline policies
	 * 
	 * @param accountProvAttrs
	 * @param entitlementAttrName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Untraced
	private void processEntitlementRequests(Map<String, Object> accountProvAttrs, String entitlementAttrName) throws ConnectorException, Exception {

		String nativeIdentityForUser = Util.otos(accountProvAttrs.get("nativeIdentity"));

		if (log.isDebugEnabled()) {
			log.debug("Provisioning " + entitlementAttrName + " for IAM user : " + nativeIdentityForUser);
		}

		// Extract the user name from the native identity, which can be the ARN or the user name.
		String userName = IAMUtil.getNativeIdentity(nativeIdentityForUser, _isNativeIdentityARN);

		Map<Item, List<String>> entitlementsToBeAdded = (Map<Item, List<String>>) accountProvAttrs.get(entitlementAttrName);

		Iterator<Map.Entry<Item, List<String>>> iterateOverEntitlements = entitlementsToBeAdded.entrySet().iterator();
		Map.Entry<Item, List<String>> listOfEntitlements;
		Item itemToBeAdded;
		Item.Operation op;
		while (iterateOverEntitlements.hasNext()) {
			listOfEntitlements = iterateOverEntitlements.next();
			itemToBeAdded = listOfEntitlements.getKey();
			op = itemToBeAdded.getOperation();

			for (String entitlementARN : Util.iterate(listOfEntitlements.getValue())) {

				// A ConnectorException marks only its item failed, and the next entitlement is
				// tried; any other exception ends the whole request.
				try {
					switchToIndividualAddRemoveMethods(entitlementARN, userName, entitlementAttrName, op);
				} catch (ConnectorException e) {
					failItemResult(itemToBeAdded, e.getMessage());
					if (log.isErrorEnabled()) {
						log.error("Exception while provisioning " + entitlementAttrName + " : " + entitlementARN + " for IAM user: " + nativeIdentityForUser,
								e);
					}
				}

			}
		}
	}

	/**
	 * A setter method to set the result of an item.
	 * 
	 * @param item
	 * @param exceptionMessage
	 */
	private void failItemResult(Item item, String exceptionMessage) {
		Result itemResult = item.getResult();
		// An existing result keeps its status and only gains the message.
		if (null == itemResult) {
			itemResult = new Result(Result.Status.Failed);
		}
		itemResult.add(exceptionMessage);
		item.setResult(itemResult);
	}

	/**
	 *
	 * Calls the add/remove method matching the entitlement type.
	 * 
	 * @param entitlementARN
	 * @param userName
	 * @param entitlementAttrName
	 * @param op
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void switchToIndividualAddRemoveMethods(String entitlementARN, String userName, String entitlementAttrName, Item.Operation op)
			throws ConnectorException, Exception {
        switch (entitlementAttrName) {
        case "Groups":
            addRemoveGroups(entitlementARN, userName, op);
			break;

        case "AWSManagedPolicies":
            addRemoveManagedPolicies(entitlementARN, userName, op);
			break;
		case "CustomerManagedPolicies":
			addRemoveManagedPolicies(entitlementARN, userName, op);
			break;
		case "InlinePolicies":
			addRemoveInlinePolicyFromUser(entitlementARN, userName, op);
			break;
		default:
			throw new ConnectorException("Provisioning not supported for entitlement type : " + entitlementAttrName);
		}

	}

	/**
	 * Adds and removes IAMUser from IAM group.
	 * 
	 * @param groupName
	 * @param userName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void addRemoveGroups(String groupName, String userName, Item.Operation op) throws ConnectorException, Exception {
		// The group value is reduced according to the group schema; this throws when no group
		// schema is defined.
		groupName = IAMUtil.getNativeIdentity(groupName, isNativeIdentityARN("group"));
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			_helper.addUserToGroup(groupName, userName);
		} else if (op == Item.Operation.Remove) {
			_helper.removeUserFromGroup(groupName, userName);
		}
	}

	/**
	 * Attaches or detaches a managed policy of the user
	 * 
	 * @param policyARN
	 * @param userName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void addRemoveManagedPolicies(String policyARN, String userName, Item.Operation op) throws ConnectorException, Exception {

		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			_helper.attachManagedPolicyToUser(policyARN, userName);
		} else if (op == Item.Operation.Remove) {
			_helper.detachManagedPolicyFromUser(policyARN, userName);
		}
	}

	/**
	 * 
	 * Removes Inline policy of the user; adding is not supported
	 * 
	 * @param policyARN
	 * @param userName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void addRemoveInlinePolicyFromUser(String policyARN, String userName, Item.Operation op) throws ConnectorException, Exception {
		// Inline policies can only be removed through this connector. Add and Set always fail.
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :" + "InlinePolicies");
		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM User's Inline policy :" + policyARN);
			String inlinePolicyName = IAMUtil.getInlinePolicyName(policyARN);
			// A value with no extractable policy name is skipped without error.
			if (!Util.isNothing(inlinePolicyName)) {
				_helper.deleteInlinePolicyOfIAMUser(userName, inlinePolicyName);
			}
		}

	}

	/**
	 * 
	 * Deletes Inline policy from the Group
	 * 
	 * @param policyARN,
	 *            groupName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void addRemoveInlinePolicyFromGroup(String policyARN, String groupName, Item.Operation op) throws ConnectorException, Exception {
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :" + "InlinePolicies");
		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM Group's Inline policy :" + policyARN);
			String inlinePolicyName = IAMUtil.getInlinePolicyName(policyARN);
			if (!Util.isNothing(inlinePolicyName)) {
				_helper.deleteInlinePolicyOfIAMGroup(groupName, inlinePolicyName);
			}
		}
	}

	/**
	 * 
	 * Deletes Inline policy from the Role
	 * 
	 * @param policyARN
	 * @param roleName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void addRemoveInlinePolicyFromRole(String policyARN, String roleName, Item.Operation op) throws ConnectorException, Exception {
		if (op == Item.Operation.Add || op == Item.Operation.Set) {
			throw new ConnectorException("Provisioning Operation " + op.name() + " not supported for entitlement type :" + "InlinePolicies");
		} else if (op == Item.Operation.Remove) {
			log.debug("Deleting IAM Role's Inline policy :" + policyARN);
			String inlinePolicyName = IAMUtil.getInlinePolicyName(policyARN);
			if (!Util.isNothing(inlinePolicyName)) {
				_helper.deleteInlinePolicyOfIAMRole(roleName, inlinePolicyName);
			}
		}

	}

	/**
	 * Remove permissions is not supported; always throws an InvalidRequestException.
	 * 
	 * @param nativeID
	 * @param action
	 */
	public void removePermissions(String nativeID, String action) throws ConnectorException {
		throwInvalidRequestException("Remove Permissions");
	}

	/**
	 * Remove entitlements is not supported; always throws an InvalidRequestException.
	 * 
	 * @param nativeID
	 * @throws ConnectorException
	 */
	public void removeEntitlements(String nativeID) throws ConnectorException {
		throwInvalidRequestException("Remove Entitlements");
	}

	/**
	 * Executes a delete operation on the given nativeIdentifier
	 */
	@Override
	public Result delete(String nativeID, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.DELETE;
		// initialize required set-up methods.
		initialSetUp();

		Result result = new Result(Result.Status.Committed);
		try {
			if ("Role".equals(objectType)) {
				throwInvalidRequestException("Delete", objectType);
			}

			// For IAM types in multi-account setups the target account is taken from nativeID.
			setUpForOrgProvisioning(nativeID,null);

			if ("group".equalsIgnoreCase(objectType)) {

				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				log.info("Deleting IAM group : " + nativeID);
				_helper.deleteGroup(IAMUtil.getNativeIdentity(nativeID, _isNativeIdentityARN));
			} else if ("account".equals(objectType)) {
				_isNativeIdentityARN = isNativeIdentityARN(objectType);
				executeDeleteIAMUserReq(nativeID, options);

			} else {
				throwInvalidRequestException("Delete");
			}

			return result;

		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Delete operation failed. Exception : ", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Delete operation failed. Exception : ", e);
			throw new ConnectorException(e);
		}

	}

	/**
	 * Deletes the IAM user. To delete an IAM user, all assets, associations and properties associated with the user are detached or deleted first.
	 * 
	 * @param nativeIdentity
	 * @param deleteOptions
	 * @throws Exception
	 */
	private void executeDeleteIAMUserReq(String nativeIdentity, Map<String, Object> deleteOptions) throws Exception {

		// The kinds of association that failed are collected here. Every step still runs, so one
		// failure does not stop the others.
		Set<String> associationsNotDeleted = new HashSet<String>();

		// Only associations present in the read result are cleared.
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));
		if (log.isInfoEnabled()) {
			log.info("Deleting associations of IAM user: " + nativeIdentity + " ,so as to delete the IAM user.");
		}

		// Delete ConsoleAccess
		deleteLoginProfileForIAMUser(userName, resourceObject, associationsNotDeleted);

		// Delete Access Keys
		deleteAccessKeyForIAMUser(userName, resourceObject, associationsNotDeleted);

		// Delete Signing Certificates
		deleteSigningCertsForIAMUser(userName, resourceObject, associationsNotDeleted);

		// Delete SSH Public Keys
		deleteSSHPublicKeysForIAMUser(userName, resourceObject, associationsNotDeleted);

		// Delete Service Specific Credentials
		deleteServiceSpecificCredsForIAMUser(userName, resourceObject, associationsNotDeleted);

		// Deactivate MFA Device
		deactivateMFADeviceForIAMUser(userName, resourceObject, associationsNotDeleted);

		// Detach Attached Group, Detach Attached Managed Policy, Delete Inline Policy
		// of user
		detachUserEntitlements(userName, resourceObject, associationsNotDeleted);

		// If there are no exceptions, delete the IAM user
		if (associationsNotDeleted.size() == 0) {
			// The user is deleted only when every association was removed. For example, a failed
			// access key deletion leaves the user in place and puts "Access Keys" in the message.
			_helper.deleteIAMUser(userName);
		} else {
			String exceptionMessage = "Cannot delete the IAM user: " + nativeIdentity
					+ " because there were exceptions while deleting/detaching its  associations. The associations being : "
					+ Util.setToCsv(associationsNotDeleted);
			throw new ConnectorException(exceptionMessage);
		}

	}

	/**
	 * Deletes console access of the IAM user. Takes IAM user name.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void deleteLoginProfileForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {
		String consoleAccess = Util.otos(resourceObject.get("ConsoleAccess"));
		// Only an "Enabled" console access has a login profile to delete.
		if (!Util.isNothing(consoleAccess) && consoleAccess.equalsIgnoreCase("Enabled")) {
			log.debug("Deleting IAM user's console access.");
			try {
				_helper.deletePasswordForIAMUser(userName);
			} catch (ConnectorException e) {
				log.error("Unable to delete console access for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
				associationsNotDeleted.add("ConsoleAccess");
			}
		}
	}

	/**
	 * Deactivate Multi Factor Authentication device for an IAM user. Takes IAM user name.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void deactivateMFADeviceForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {
		List<Map<String, Object>> mfaDevice = (List<Map<String, Object>>) resourceObject.get("Multi-Factor Authentication Device");
		// If not empty, deactivate MFA device
		if (!Util.isEmpty(mfaDevice)) {
			log.debug("Detaching the MFA device associated with IAM user.");
			for (Map<String, Object> mfaDeviceMap : Util.iterate(mfaDevice)) {
				try {
					_helper.detachMFADeviceForIAMUser(userName, Util.otos(mfaDeviceMap.get("SerialNumber")));
				} catch (ConnectorException e) {
					log.error("Unable to detach MFA device with serial number " + Util.otos(mfaDeviceMap.get("SerialNumber"))
							+ " for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Multi-Factor Authentication Device");
				}
			}
		}
	}

	/**
	 * Deletes Access Keys of the user. Loops through the list of access key maps and deletes each access key by its id.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void deleteAccessKeyForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {
		List<Map<String, Object>> accessKeys = (List<Map<String, Object>>) resourceObject.get("Access Keys");
		// If not empty, delete all the access keys
		if (!Util.isEmpty(accessKeys)) {
			log.debug("Deleting IAM user's access keys.");
			for (Map<String, Object> accessKeyMap : Util.iterate(accessKeys)) {
				try {
					_helper.deleteAccessKeyForIAMUser(userName, Util.otos(accessKeyMap.get("AccessKeyId")));
				} catch (ConnectorException e) {
					log.error("Unable to delete access key with access key id: " + Util.otos(accessKeyMap.get("AccessKeyId"))
							+ " for IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Access Keys");
				}
			}
		}
	}

	/**
	 * 
	 * Deletes Signing Certificates of the user. Loops through the list of certificate maps and deletes each certificate by its id.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void deleteSigningCertsForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {
		List<Map<String, Object>> listOfCertificates = (List<Map<String, Object>>) resourceObject.get("Signing Certificates");
		// If not empty, delete all the signing certificates
		if (!Util.isEmpty(listOfCertificates)) {
			log.debug("Deleting signing certificates associated with an IAM user.");
			for (Map<String, Object> certificateMap : Util.iterate(listOfCertificates)) {
				try {
					_helper.deleteSigningCertificateForIAMUser(userName, Util.otos(certificateMap.get("CertificateId")));

				} catch (ConnectorException e) {
					log.error("Unable to delete signing certificate with certificate-id: "
							+ Util.otos(certificateMap.get("CertificateId")) + " associated with IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Signing Certificates");
				}
			}
		}
	}

	/**
	 * Deletes SSH keys of the user. Loops through the list of SSH key maps and deletes each key by its id.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void deleteSSHPublicKeysForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted) throws Exception {

		List<Map<String, Object>> sshKeys = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit SSH Keys");
		// If not empty, delete all the SSH keys
		if (!Util.isEmpty(sshKeys)) {
			log.debug("Deleting SSH public keys associated with an IAM user.");
			for (Map<String, Object> sshKeyMap : Util.iterate(sshKeys)) {
				try {
					_helper.deleteSSHPublicKeyForIAMUser(userName, Util.otos(sshKeyMap.get("SSHKeyId")));
				} catch (ConnectorException e) {
					log.error("Unable to delete SSH public key with ssh key id " + Util.otos(sshKeyMap.get("SSHKeyId"))
							+ " associated with IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("AWS CodeCommit SSH Keys");
				}
			}

		}
	}

	/**
	 * Deletes service specific credentials of the user. Loops through the list of credential maps and deletes each credential by its id.
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void deleteServiceSpecificCredsForIAMUser(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted)
			throws Exception {
		List<Map<String, Object>> serviceCredentials = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit HTTPS Credentials");
		// If not empty, delete all the service specific credentials
		if (!Util.isEmpty(serviceCredentials)) {
			log.debug("Deleting service specific credentials for IAM user.");
			for (Map<String, Object> credentialMap : Util.iterate(serviceCredentials)) {
				try {
					_helper.deleteServiceSpecificCredsForIAMUser(userName, Util.otos(credentialMap.get("CredentialId")));
				} catch (ConnectorException e) {
					log.error("Unable to delete service specific credential with credential-id: "
							+ Util.otos(credentialMap.get("CredentialId")) + " for IAM user: "
							+ Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("AWS CodeCommit HTTPS Credentials");
				}
			}
		}
	}

	/**
	 * 
	 * Detaches group, managed policy of the user and deletes inline policy
	 * 
	 * @param userName
	 * @param resourceObject
	 * @param associationsNotDeleted
	 * @throws Exception
	 */
	private void detachUserEntitlements(String userName, Map<String, Object> resourceObject, Set<String> associationsNotDeleted)
			throws ConnectorException, Exception {

		if (!Util.isEmpty(resourceObject)) {
			// Detach AWSManagedPolicies
			for (String awsManagedPolicy : Util.iterate(Util.otol(resourceObject.get("AWSManagedPolicies")))) {
				log.debug("Detaching AWSManagedPolicies: " + awsManagedPolicy);
				try {
					_helper.detachManagedPolicyFromUser(awsManagedPolicy, userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + awsManagedPolicy + " from IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("AWSManagedPolicies");
				}
			}

			// Detach CustomerManagedPolicies
			for (String customerManagedPolicy : Util.iterate(Util.otol(resourceObject.get("CustomerManagedPolicies")))) {
				log.debug("Detaching CustomerManagedPolicies: " + customerManagedPolicy);
				try {
					_helper.detachManagedPolicyFromUser(customerManagedPolicy, userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + customerManagedPolicy + " from IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("CustomerManagedPolicies");
				}
			}

			// Detach Groups
			for (String groupARN : Util.iterate(Util.otol(resourceObject.get("Groups")))) {
				log.debug("Detaching Groups: " + groupARN);
				try {
					// The group value is reduced using the flag set for the account schema.
					_helper.removeUserFromGroup(IAMUtil.getNativeIdentity(groupARN, _isNativeIdentityARN), userName);
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + groupARN + " from IAM user: " + Util.otos(resourceObject.get("ARN")), e);
					associationsNotDeleted.add("Groups");
				}
			}

			// Detach/Delete  Inline policies
			for (String inlinePolicyNativeIdentity : Util.iterate(Util.otol(resourceObject.get("InlinePolicies")))) {
				log.debug("Deleting IAM user's: InlinePolicies: " + inlinePolicyNativeIdentity);
				try {
					String inlinePolicyName = IAMUtil.getInlinePolicyName(inlinePolicyNativeIdentity);
					if (!Util.isNothing(inlinePolicyName)) {
						_helper.deleteInlinePolicyOfIAMUser(userName, inlinePolicyName);
					}
				} catch (ConnectorException e) {
					log.error("Exception in detaching " + inlinePolicyNativeIdentity + " from IAM user: " + Util.otos(resourceObject.get("ARN")),
							e);
					associationsNotDeleted.add("InlinePolicies");
				}
			}
		}
	}

	/**
	 * method to process the IAMRole and Entitlements
	 * 
	 * @param nativeID
	 * @param items
	 * @return
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private Map<String, Object> updateIAMRoleAndAddRemoveEntitlements(String nativeID, List<Item> items) throws ConnectorException, Exception {
		Map<String, Object> resourceObject = null;

		// Prepare a map with all the provAttributes
		Map<String, Object> provAttributes = prepareRoleProvAttrMap(items);

		provAttributes.put("nativeIdentity", nativeID);
		addRemoveRoleEntitlement(provAttributes);

		// Check for Inline policy for role and call the appropriate methods for processing the entitlement
		processGroupEntitlements(provAttributes);
		resourceObject = read(nativeID);

		return resourceObject;
	}

	/**
	 * Method for processing and adding/removing AWSManagedPolicies and Customer_ManagedPolicies
	 * 
	 * @param provAttributes
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void addRemoveRoleEntitlement(Map<String, Object> provAttributes) throws Exception {

		Map<Item, List<String>> policiiesMap = (Map<Item, List<String>>) provAttributes.get("managedPolicies");
		if (!Util.isEmpty(policiiesMap)) {

			String nativeID = Util.otos(provAttributes.get("nativeIdentity"));
			// The variable holds the role name.
			String groupName = IAMUtil.getNativeIdentity(nativeID); // holds the role name

			/*
			 * Policies of Add and Set operations go to the add list and policies of Remove operations to the remove list.
			 * For a Set operation the managed policies currently attached are also removed before the requested policies are attached.
			 */
			List<String> grpEntitlementList = null;
			boolean isSetOpAvailable = segregatePoliciesAsPerOperation(policiiesMap);

			if (isSetOpAvailable) { // If set operation is available, get the policies currently attached.
				grpEntitlementList = getGroupEntilements(nativeID, provAttributes);
			}
			if (!Util.isEmpty(grpEntitlementList)) {
				if (Util.isEmpty(_removeOpEntitlemetsList)) {
					_removeOpEntitlemetsList = new ArrayList<>();
				}
				_removeOpEntitlemetsList.addAll(grpEntitlementList);
			}
			if(!Util.isEmpty(_removeOpEntitlemetsList)) {
				for (String policyArn : _removeOpEntitlemetsList) {
					_helper.detachRoleManagedPolicy(policyArn, groupName);
				}

			}

			if(! Util.isEmpty(_addOpEntitlemetsList)) {
				for (String policyArn : _addOpEntitlemetsList) {

					_helper.attachManagedPolicyToRole(policyArn, groupName);
				}

			}
		}
	}

	/**
	 * Method for preparing the Map for the roleProvisioning
	 * 
	 * @param items
	 * @return
	 */
	public Map<String, Object> prepareRoleProvAttrMap(List<Item> items) {

		Map<String, Object> attrMap = new HashMap<>();
		String accountID = null;
		String roleName = null;

		for (Item item : items) {

			String name = item.getName();
			if (name.equalsIgnoreCase("RoleName")) {
				roleName = (String) item.getValue();
				attrMap.put("RoleName", roleName);
			} else if (name.equalsIgnoreCase("Path")) {
				String value = (String) item.getValue();
				attrMap.put("Path", value);
			} else if (name.equalsIgnoreCase("AccountId")) {
				String value = (String) item.getValue();
				accountID = value;
				attrMap.put("AccountId", value);
			} else if (name.equalsIgnoreCase("AWSManagedPolicies")) {
				// The "found" value only marks that the request touches this kind;
				// getGroupEntilements checks these keys for null. The policies themselves go into
				// "managedPolicies".
				attrMap.put("AWSManagedPolicies", "found");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");
			} else if (name.equalsIgnoreCase("CustomerManagedPolicies")) {
				attrMap.put("CustomerManagedPolicies", "found");
				populateEntitlementReqInMap(attrMap, item, "managedPolicies");
			} else if (item.getName().equalsIgnoreCase("InlinePolicies")) {
				populateEntitlementReqInMap(attrMap, item, "InlinePolicies");
			}

		}
		return attrMap;
	}

	private void processGroupEntitlements(Map<String, Object> provAttributes) throws ConnectorException, Exception {
		if (provAttributes.containsKey("InlinePolicies")) {
			processGroupEntitlementRequests(provAttributes, "InlinePolicies");
		}

	}

	/**
	 * This method is helper for processing requests for Inline policy of AWS group or role
	 * 
	 * @param accountProvAttrs
	 * @param entitlementAttrName
	 * @throws ConnectorException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void processGroupEntitlementRequests(Map<String, Object> accountProvAttrs, String entitlementAttrName) throws ConnectorException, Exception {

		String nativeIdentity = Util.otos(accountProvAttrs.get("nativeIdentity"));
		String nativeIdentityName = IAMUtil.getNativeIdentity(nativeIdentity, _isNativeIdentityARN);

		Map<Item, List<String>> entitlementsToBeAdded = (Map<Item, List<String>>) accountProvAttrs.get(entitlementAttrName);
		Iterator<Map.Entry<Item, List<String>>> iterateOverEntitlements = entitlementsToBeAdded.entrySet().iterator();
		Map.Entry<Item, List<String>> listOfEntitlements;
		Item itemToBeAdded;
		Item.Operation op;
		List<String> entitlementList;
		while (iterateOverEntitlements.hasNext()) {
			listOfEntitlements = iterateOverEntitlements.next();
			itemToBeAdded = listOfEntitlements.getKey();

			// A ConnectorException fails only this item; the next item is still processed.
			try {
				op = itemToBeAdded.getOperation();
				entitlementList = listOfEntitlements.getValue();

				log.debug("Operation-->" + op + " entitlements->" + entitlementList + "for groupame " + nativeIdentityName);
				// For a Set operation, the inline policies not in the request are removed
				if (Item.Operation.Set.equals(op)) {
					// For a Set, the returned list is applied as a Remove. When nothing is
					// returned the Set passes through unchanged, and a Set on inline policies
					// throws, which marks the item failed.
					List groupEntitlementTobeRemoved = removeGroupEntitlementList(entitlementList, nativeIdentityName, nativeIdentity,
							entitlementAttrName);

					if (!Util.isEmpty(groupEntitlementTobeRemoved)) {
						op = Item.Operation.Remove;
						entitlementList = groupEntitlementTobeRemoved;
					}
				}
				for (String entitlementARN : Util.iterate(entitlementList)) {

					switchToIndividualGroupAddRemoveMethods(entitlementARN, nativeIdentityName, entitlementAttrName, op);
				}
			} catch (ConnectorException e) {
				failItemResult(itemToBeAdded, e.getMessage());
				if (log.isErrorEnabled()) {
					log.error("Exception while provisioning " + entitlementAttrName + " ,for IAM principal: " + nativeIdentity, e);
				}
			}
		}
	}

	/**
	 * Returns the entitlements that are present on the group or role but not in the request.
	 * 
	 * @param entitlementList
	 * @param nativeIdentityName
	 * @param nativeIdentity
	 * @param entitlementAttrName
	 * @return
	 * @throws Exception
	 */
	private List<String> removeGroupEntitlementList(List<String> entitlementList, String nativeIdentityName, String nativeIdentity,
			String entitlementAttrName) throws Exception {
		List<String> entitlementListTobeRmoved = null;

		if ("group".equals(objectType)) {

			switch (entitlementAttrName) {
			case "InlinePolicies":
				List<String> inlinePolicyList = _helper.getAllGroupInlinePolicy(nativeIdentityName, nativeIdentity);

				// With an empty request every current inline policy is removed.
				if (Util.isEmpty(entitlementList)) {
					entitlementListTobeRmoved = inlinePolicyList;
				} else if (!Util.isEmpty(inlinePolicyList)) {
					// Removal happens only when the request is a proper subset of the current
					// policies. For example, current [a, b, c] with request [a] removes [b, c]; a
					// request equal to the current list or holding other names returns null.
					if (CollectionUtils.isProperSubCollection(entitlementList, inlinePolicyList)) {
						entitlementListTobeRmoved = (List) CollectionUtils.subtract(inlinePolicyList, entitlementList);
					}
				}
				break;

			default:
				break;
			}
		} else if ("Role".equals(objectType)) {

			switch (entitlementAttrName) {
			case "InlinePolicies":
				List<String> inlinePolicyList = _helper.getAllRoleInlinePolicy(nativeIdentityName, nativeIdentity);

				if (Util.isEmpty(entitlementList)) {
					entitlementListTobeRmoved = inlinePolicyList;
				} else if (!Util.isEmpty(inlinePolicyList)) {
					if (CollectionUtils.isProperSubCollection(entitlementList, inlinePolicyList)) {
						entitlementListTobeRmoved = (List) CollectionUtils.subtract(inlinePolicyList, entitlementList);
					}
				}
				break;

			default:
				break;
			}
		}
		return entitlementListTobeRmoved;
	}

	/**
	 * switches to add/remove method of group or role based on objectType
	 * 
	 * @param entitlementAttrName
	 * @param nativeIdentityName
	 * @param op
	 * @throws ConnectorException
	 * @throws Exception
	 */
	private void switchToIndividualGroupAddRemoveMethods(String entitlementARN, String nativeIdentityName, String entitlementAttrName, Item.Operation op)
			throws ConnectorException, Exception {

		if ("group".equals(objectType)) {

			switch (entitlementAttrName) {

			case "InlinePolicies":
				addRemoveInlinePolicyFromGroup(entitlementARN, nativeIdentityName, op);
				break;

			default:
				throw new ConnectorException("Provisioning not supported for entitlement type : " + entitlementAttrName);
			}
		} else if ("Role".equals(objectType)) {

			switch (entitlementAttrName) {

			case "InlinePolicies":
				addRemoveInlinePolicyFromRole(entitlementARN, nativeIdentityName, op);
				break;

			default:
				throw new ConnectorException("Provisioning not supported for entitlement type : " + entitlementAttrName);
			}
		}

	}

	/**
	 * Executes an enable operation on the given nativeIdentifier
	 */
	@Override
	public Result enable(String nativeID, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.ENABLE;
		// initialize required set-up methods.
		initialSetUp();

		Result result = new Result(Result.Status.Committed);

		try {
			setUpForOrgProvisioning(nativeID, null);

			executeEnableRequest(nativeID, options);
			return result;
		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Enable operation failed.", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Enable operation failed.", e);
			throw new ConnectorException("Enable operation failed.", e);
		}

	}

	/**
	 * Executes a disable operation on the given nativeIdentifier
	 */
	@Override
	public Result disable(String nativeID, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		_currOpType = AWSExceptionHandlerService.ExceptionOperationTypes.DISABLE;
		// initialize required set-up methods.
		initialSetUp();

		Result result = new Result(Result.Status.Committed);
		try {
			setUpForOrgProvisioning(nativeID, null);

			executeDisableRequest(nativeID, options);
			return result;
		} catch (ConnectorException e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Disable operation failed. Exception : ", e);
			throw e;
		} catch (Exception e) {
			setProvisioningResult(result, e.getMessage());
			log.error("Disable operation failed.", e);
			throw new ConnectorException("Disable operation failed.", e);
		}
	}

	/**
	 * An executor method that handles the enable request by calling the respective helper methods based on the enableOptions
	 * 
	 * @param nativeIdentity
	 * @param enableOptions
	 * @throws Exception
	 */
	@Untraced
	private void executeEnableRequest(String nativeIdentity, Map<String, Object> enableOptions) throws Exception {

		// enableOptions must not be null. Each credential kind is enabled only when its option is
		// true and its attribute is in the account schema.
		List<String> schemaAttributes = null;
		Schema accountSchema = config.getSchema("account");
		if (null != accountSchema) {
			schemaAttributes = accountSchema.getAttributeNames();
		}

		boolean schemaAttributeListEmpty = Util.isEmpty(schemaAttributes);
		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));
		if (log.isInfoEnabled()) {
			log.info("Enabling IAM user : " + nativeIdentity);
		}

		// Enable Access Keys
		if (Util.otob(enableOptions.get("EnableAccessKeys"))) {
			if (!schemaAttributeListEmpty && schemaAttributes.contains("Access Keys")) {
				enableSecurityCredentialsForIAMUser(userName, _helper.listAccessKeysForIAMUser(userName), "CreateDate",
						"AccessKeyId", "Access Keys");
			} else if (log.isInfoEnabled()) {
				log.info("To enable " + "Access Keys" + " , it should be a part of the schema of IAM user");
			}
		}

		// Enable Public SSH Keys
		if (Util.otob(enableOptions.get("EnableSSHKeys"))) {
			if (!schemaAttributeListEmpty && schemaAttributes.contains("AWS CodeCommit SSH Keys")) {
				enableSecurityCredentialsForIAMUser(userName, _helper.listSSHPublicKeysForIAMUser(userName), "UploadDate",
						"SSHKeyId", "AWS CodeCommit SSH Keys");
			} else if (log.isInfoEnabled()) {
				log.info("To enable " + "AWS CodeCommit SSH Keys" + " , it should be a part of the schema of IAM user");
			}
		}

		// Enable HTTPS Git Credentials for AWS CodeCommit
		if (Util.otob(enableOptions.get("EnableHTTPSCredentials"))) {
			if (!schemaAttributeListEmpty && schemaAttributes.contains("AWS CodeCommit HTTPS Credentials")) {
				enableSecurityCredentialsForIAMUser(userName, _helper.listServiceSpecificCredentialsForIAMUser(userName),
						"CreateDate", "CredentialId",
						"AWS CodeCommit HTTPS Credentials");
			} else if (log.isInfoEnabled()) {
				log.info("To enable " + "AWS CodeCommit HTTPS Credentials" + " , it should be a part of the schema of IAM user");
			}
		}

	}

	/**
	 * Enables the latest security credential of the given type if it is inactive
	 *
	 * @param userName,
	 *            securityCredList, dateAttributeName, securityCredentialId, typeOfSecurityCredential
	 * @return
	 */
	private boolean enableSecurityCredentialsForIAMUser(String userName, List<Map<String, Object>> securityCredList, String dateAttributeName,
			String securityCredentialId, String typeOfSecurityCredential) throws Exception {

		boolean enableSuccessful = true;

		if (!Util.isEmpty(securityCredList) && !Util.isNothing(dateAttributeName) && !Util.isNothing(securityCredentialId)) {
			if (log.isDebugEnabled()) {
				log.debug("Enabling IAM user's: " + typeOfSecurityCredential);
			}

			String latestSecurityCredId = null, latestSecurityCredStatus = null;
			Date latestSecurityCredDate = null;

			// Iterate over the list of security credentials to find the latest
			// security credential based on a date attribute of the security credential.
			for (Map<String, Object> securityCredMap : Util.iterate(securityCredList)) {
				if (!Util.isEmpty(securityCredMap)) {

					String status = Util.otos(securityCredMap.get("Status"));
					Date securityCredCreateDate = (Date) securityCredMap.get(dateAttributeName);

					// The latest credential is chosen by date, and ties go to the later entry. For
					// dates t1 < t2 = t3 the third entry is chosen.
					if (null == latestSecurityCredDate) {
						latestSecurityCredDate = securityCredCreateDate;
						latestSecurityCredId = Util.otos(securityCredMap.get(securityCredentialId));
						latestSecurityCredStatus = status;
					} else if (securityCredCreateDate.equals(latestSecurityCredDate) || securityCredCreateDate.after(latestSecurityCredDate)) {
						latestSecurityCredDate = securityCredCreateDate;
						latestSecurityCredId = Util.otos(securityCredMap.get(securityCredentialId));
						latestSecurityCredStatus = status;
					}
				}
			}
			try {

				// Only the latest credential is activated, and only if it is Inactive; older
				// inactive credentials stay inactive.
				if (!Util.isNothing(latestSecurityCredStatus) && !Util.isNothing(typeOfSecurityCredential)
						&& latestSecurityCredStatus.equals("Inactive")) {
					if (typeOfSecurityCredential.equals("Access Keys")) {
						_helper.updateAccessKeyForIAMUser(userName, latestSecurityCredId, "Active");
					} else if (typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
						_helper.updateSSHKeysForIAMUser(userName, latestSecurityCredId, "Active");
					} else if (typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
						_helper.updateServiceCredentialForIAMUser(userName, latestSecurityCredId, "Active");
					}
				}

			} catch (ConnectorException e) {
				if (log.isErrorEnabled()) {
					log.error("Exception while enabling " + typeOfSecurityCredential + " with id " + latestSecurityCredId + " for IAM user: " + userName,
							e);
				}
				// The failure is logged and reported through the return value only.
				enableSuccessful = false;
			}
		}
		return enableSuccessful;
	}

	/**
	 * An executor method that handles the disable request by calling the respective helper methods
	 * 
	 * @param nativeIdentity
	 * @param disableOptions
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void executeDisableRequest(String nativeIdentity, Map<String, Object> disableOptions) throws Exception {

		// Failed credential kinds are collected here, and the exception is thrown only after every
		// kind has been attempted.
		Set<String> entitiesNotDisabled = new HashSet<String>();
		List<Map<String, Object>> securityCredentialList = null;

		Map<String, Object> resourceObject = read(nativeIdentity);
		String userName = Util.otos(resourceObject.get("UserName"));
		if (log.isInfoEnabled()) {
			log.info("Disabling IAM user: " + nativeIdentity);
		}

		// Disable ConsoleAccess by deleting the login profile
		if (null != resourceObject.get("ConsoleAccess")) {
			// Console access is disabled by deleting the login profile, which happens only when it
			// is "Enabled".
			deleteLoginProfileForIAMUser(userName, resourceObject, entitiesNotDisabled);
		}

		// Disable Access Keys
		securityCredentialList = (List<Map<String, Object>>) resourceObject.get("Access Keys");
		if (null != securityCredentialList) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "Access Keys");
		}

		// Disable SSH public keys
		securityCredentialList = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit SSH Keys");
		if (null != securityCredentialList) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "AWS CodeCommit SSH Keys");
		}

		// Disable Service Specific Credentials
		securityCredentialList = (List<Map<String, Object>>) resourceObject.get("AWS CodeCommit HTTPS Credentials");
		if (null != securityCredentialList) {
			disableSecurityCredentialsForIAMUser(userName, securityCredentialList, entitiesNotDisabled, "AWS CodeCommit HTTPS Credentials");
		}

		// Throw exception for cases where a security credential is failed to be disabled
		if (entitiesNotDisabled.size() > 0) {
			String exceptionMessage = "Following security credential(s): " + Util.setToCsv(entitiesNotDisabled)
					+ " were not successfully disabled while disabling the IAM user: " + nativeIdentity;
			throw new ConnectorException(exceptionMessage);
		}

	}

	/**
	 * Handles disable of access keys, public SSH Keys and Service specific credentials(AWS CodeCommit HTTPS Git Credentials)
	 * 
	 * @param userName
	 * @param typeOfSecurityCredential
	 */
	private void disableSecurityCredentialsForIAMUser(String userName, List<Map<String, Object>> securityCredList, Set<String> entitiesNotDisabled,
			String typeOfSecurityCredential) throws Exception {

		if (!Util.isEmpty(securityCredList)) {
			if (log.isDebugEnabled()) {
				log.debug("Disabling IAM user's: " + typeOfSecurityCredential);
			}

			// Every active security credential of the list is made inactive.
			for (Map<String, Object> securityCredMap : Util.iterate(securityCredList)) {
				try {
					if (!Util.isEmpty(securityCredMap)) {

						String status = Util.otos(securityCredMap.get("Status"));

						// Invoke update operation with Status Inactive only if the current
						// status is Active.
						if (!Util.isNothing(status) && !Util.isNothing(typeOfSecurityCredential) && status.equals("Active")) {
							if (typeOfSecurityCredential.equals("Access Keys")) {
								_helper.updateAccessKeyForIAMUser(userName, Util.otos(securityCredMap.get("AccessKeyId")),
										"Inactive");
							} else if (typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
								_helper.updateSSHKeysForIAMUser(userName, Util.otos(securityCredMap.get("SSHKeyId")),
										"Inactive");
							} else if (typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
								_helper.updateServiceCredentialForIAMUser(userName,
										Util.otos(securityCredMap.get("CredentialId")), "Inactive");
							}
						}

					}

				} catch (ConnectorException e) {
					if (log.isErrorEnabled()) {
						String credentialId = null;

						if (typeOfSecurityCredential.equals("Access Keys")) {
							credentialId = Util.otos(securityCredMap.get("AccessKeyId"));
						} else if (typeOfSecurityCredential.equals("AWS CodeCommit SSH Keys")) {
							credentialId = Util.otos(securityCredMap.get("SSHKeyId"));
						} else if (typeOfSecurityCredential.equals("AWS CodeCommit HTTPS Credentials")) {
							credentialId = Util.otos(securityCredMap.get("CredentialId"));
						}
						log.error("Exception while disabling " + typeOfSecurityCredential + " with id " + credentialId + " for IAM user: " + userName, e);
					}
					// A failed credential marks its kind, and the loop continues with the next
					// credential.
					entitiesNotDisabled.add(typeOfSecurityCredential);
				}
			}
		}
	}
}
