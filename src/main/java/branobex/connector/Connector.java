package branobex.connector;

import java.util.List;
import java.util.Map;

import eldevan.ConnectorServices;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Public interface that must be implemented by all connector implementations.
 */
public interface Connector {

    
    /**
     * Objectype for accounts.
     */
    public static final String TYPE_ACCOUNT = "account";

    /**
     * Objectype for groups.
     */
    public static final String TYPE_GROUP = "group";

    /**
     * Application attribute that identifies that source application from which an object was retrieved.
     * @deprecated Use {@link #ATT_SOURCE_APPLICATION}
     */ 
    @Deprecated
    public static final String ATT_CIQ_SOURCE_APPLICATION = "CIQSourceApplication";
    
    
    /**
     * Application attribute that identifies that source application from which an object was retrieved.
     */
    public static final String ATT_SOURCE_APPLICATION = "IIQSourceApplication";
    /**
     * Attribute used to synchronize multiplexed identities
     * @deprecated Use {@link #ATT_MULTIPLEX_IDENTITY}
     */ 
    @Deprecated
    public static final String ATT_CIQ_MULTIPLEX_IDENTITY = "CIQMultiplexIdentity";
    
    /**
     * Attribute used to synchronize multiplexed identities
     */
    public static final String ATT_MULTIPLEX_IDENTITY = "IIQMultiplexIdentity";
    /**
     * Application attribute that identifies that account is privileged.
     * @deprecated
     */ 
    @Deprecated
    public static final String ATT_PRIVILEGED = "SPPrivileged";
    

    /**
     * Application attribute that identifies the object as having child objects.
     */
    public static final String ATT_CHILD_OBJECTS = "IIQChildObjects";

    /**
     * Application attribute that identifies the list of permissions for an object.
     */
    public static final String ATTR_DIRECT_PERMISSIONS ="directPermissions";

    /**
     * Application attribute that identifies the list of permissions for an object.
     * @deprecated
     */
    @Deprecated
    public static final String ATTR_TARGET_PERMISSIONS ="targetPermissions";

    /**
     * Application attribute that identifies the disabled state of an object.
     */
    public static final String ATT_IIQ_DISABLED ="IIQDisabled";

    /**
     * Attribute that carries an object's disabled state in the connectors' own objects.
     */
    public static final String ATTR_DISABLED = "Disabled";

    /**
     * Application attribute that identifies the locked state of an object.
     */
    public static final String ATT_IIQ_LOCKED ="IIQLocked";

    /**
     * Application attribute that identifies the groups to which an object belongs.
     */
    public static final String ATTR_GROUPS ="groups";
    
    /**
     * Configuration attribute that is the name of 
     * the list of filters to apply to accounts during object iteration. 
     */
    public static final String CONFIG_OBJECT_FILTERS = "objectFilter";
    
    /**
     * Configuration attribute that is the name of 
     * the list of attributes names that are scope.
     */
    public static final String CONFIG_PERMISSION_SCOPE = "permissionScope";

    /**
     * Options attribute that defines a list of attributes names.
     */
    public static final String OP_ATTRIBUTE_NAMES = "attributeNames";

    /**
     * Operation option that allows a brute force search.
     */
    public static final String OP_ALLOW_BRUTE_FORCE_SEARCH = "allowBruteForceSearch";

    /**
     * Operation option that indicates whether accounts are included.
     */
    public static final String OP_INCLUDE_ACCOUNTS = "includeAccounts";
    
    /**
     * Operation option for the aggregation type.
     */
    public static final String OP_AGGREGATION_TYPE = "aggregationType";
    
    /**
     * Operation option for adaptive aggregation. Indicates the phase
     * of the aggregation operation being invoked by the caller.
     */
    public static final String OP_PHASE_NAME = "phaseName";
    
    /**
     * Operation option for adaptive aggregation. Indicates to the connector
     * whether the aggregation is being terminated.
     */
    public static final String OP_IS_TERMINATE = "isTerminate";
    
    /**
     * Operation option for adaptive aggregation. Indicates whether the
     * aggregation being done currently is a delta aggregation or not.
     * @see #supportsPartitionedDeltaAggregation
     */
    public static final String OP_DELTA_AGGREGATION = "deltaAggregation";
    
    /**
     * Operation option for adaptive aggregation. Indicates whether partitioning
     * of the aggregation process will be done currently or not.
     */
    public static final String OP_IS_PARTITIONED = "isPartitioned";
    


    /**
     * Configuration attribute that identifies the user used to log into the resource.
     */
    public static final String CONFIG_USER = "user";
    
    /**
     * Configuration attribute that identifies the passowrd used to log into the resource.
     */
    public static final String CONFIG_PASSWORD = "password";
    
    /**
     * Configuration attribute that is the port number used to connect to the resource.
     */
    public static final String CONFIG_PORT = "port";
    
    /**
     * Configuration attribute that identifies the hostname or ip address of the resource.
     */
    public static final String CONFIG_HOST = "host";
    
    /**
     * Configuration attribute that identifies what data source url to connect to.
     */
    public static final String CONFIG_PROVIDER = "provider";
    
    /**
     * Configuration attribute that identifies the schema attribute used to construct the group hierarchy.
     * @deprecated
     */
    @Deprecated
    public static final String CONFIG_GROUP_HIERARCHY_ATTRIBUTE = "groupHierarchyAttribute";
      
    /**
     * Configuration attribute used to lookup a user w/o their domain name
     * Provides the list of app schema search attributes that can be used to construct
     * their username/user name like For instance may provide "groupId, accountId" which would then yield
     * the following search: groupId=x OR accountId=x
     */
    public static final String CONFIG_AUTH_SEARCH_ATTRIBUTES = "authSearchAttributes";

    /**
     * Configuration attribute that identifies the name of the BuildMapRule that will return the Map required to build ResourceObject for JDBC Connector.
     */
    public static final String CONFIG_BUILD_MAP_RULE = "buildMapRule";

    /**
     * Configuration attribute that identifies the name of the MergeMapsRule that will merge the required attributes from merger Map to identity Map for JDBC Connector.
     */
    public static final String CONFIG_MERGE_MAPS_RULE = "mergeMapsRule";

    /**
     * Configuration attribute that identifies the name of the resource object generator Rule that will generate finall ResourceObject from the given Map.
     * 
     */
    public static final String CONFIG_TRANSFORMATION_RULE = "mapToResourceObjectRule";

    /**
     * Configuration attribute that identifies the name of the rule to be used to generate the proxy password.
     * 
     */
    public static final String CONFIG_PROXY_GENERATOR_RULE = "proxyGeneratorRule";
    
    /**
     * Configuration attribute that identifies the name of the JdbcBuildMapRule that will construct the required ResourceObject from the table row extracted from a RDBMS.
     */
    public static final String CONFIG_JDBC_BUILD_MAP_RULE = "jdbcbuildMapRule";
    
    /**
     * Application attribute that identifies the provisioning rule for jdbc.
     */
    public static final String CONFIG_JDBC_PROVISION_RULE = "jdbcProvisionRule";

    /**
     * Application attribute that identifies the enable provisioning rule for jdbc.
     */
    public static final String CONFIG_JDBC_ENABLE_PROVISION_RULE = "jdbcEnableProvisioningRule";

    /**
     * Application attribute that identifies the disable provisioning rule for jdbc.
     */
    public static final String CONFIG_JDBC_DISABLE_PROVISION_RULE ="jdbcDisableProvisioningRule";

    /**
     * Application attribute that identifies the delete provisioning rule for jdbc.
     */
    public static final String CONFIG_JDBC_DELETE_PROVISION_RULE ="jdbcDeleteProvisioningRule";
 
    /**
     * Application attribute that identifies the unlock provisioning rule for jdbc.
     */
    public static final String CONFIG_JDBC_UNLOCK_PROVISION_RULE ="jdbcUnlockProvisioningRule";
 
    /**
     * Application attribute that identifies the create provisioning rule for jdbc.
     */
    public static final String CONFIG_JDBC_CREATE_PROVISION_RULE ="jdbcCreateProvisioningRule";
    
    /**
     * Application attribute that identifies the modify provisioning rule for jdbc.
     */
    public static final String CONFIG_JDBC_MODIFY_PROVISION_RULE ="jdbcModifyProvisioningRule";
    
    /**
     * Application that identifies the type of connector, 'saphr', for corresponding rules.
     */
    public static final String CONFIG_SAPHR_PROVISION_RULE = "saphrProvisionRule";
    
    /**
     * Application attribute that identifies the enable provisioning rule for saphr.
     */
    public static final String CONFIG_SAPHR_ENABLE_PROVISION_RULE = "saphrEnableProvisioningRule";

    /**
     * Application attribute that identifies the disable provisioning rule for saphr.
     */
    public static final String CONFIG_SAPHR_DISABLE_PROVISION_RULE ="saphrDisableProvisioningRule";

    /**
     * Application attribute that identifies the delete provisioning rule for saphr.
     */
    public static final String CONFIG_SAPHR_DELETE_PROVISION_RULE ="saphrDeleteProvisioningRule";
 
    /**
     * Application attribute that identifies the unlock provisioning rule for saphr.
     */
    public static final String CONFIG_SAPHR_UNLOCK_PROVISION_RULE ="saphrUnlockProvisioningRule";
 
    /**
     * Application attribute that identifies the create provisioning rule for saphr.
     */
    public static final String CONFIG_SAPHR_CREATE_PROVISION_RULE ="saphrCreateProvisioningRule";
    
    /**
     * Application attribute that identifies the modify provisioning rule for saphr.
     */    
    public static final String CONFIG_SAPHR_MODIFY_PROVISION_RULE ="saphrModifyProvisioningRule";
    
    /**
     * Application that identifies the type of connector, 'successfactors', for corresponding rules.
     */
    public static final String CONFIG_SUCCESSFACTORS_PROVISION_RULE = "successFactorsOperationProvisioning";
    
    /**
     * Application that identifies the type of connector, 'peoplesofthrms', for corresponding rules.
     */
    public static final String CONFIG_PEOPLESOFTHRMS_PROVISION_RULE ="peoplesofthrProvisionRule"; 

    /**
     * Application attribute that identifies the enable provisioning rule for peoplesofthrms.
     */
    public static final String CONFIG_PEOPLESOFTHRMS_ENABLE_PROVISION_RULE = "peoplesofthrEnableProvisioningRule";

    /**
     * Application attribute that identifies the disable provisioning rule for peoplesofthrms.
     */
    public static final String CONFIG_PEOPLESOFTHRMS_DISABLE_PROVISION_RULE ="peoplesofthrDisableProvisioningRule";

    /**
     * Application attribute that identifies the delete provisioning rule for peoplesofthrms.
     */
    public static final String CONFIG_PEOPLESOFTHRMS_DELETE_PROVISION_RULE ="peoplesofthrDeleteProvisioningRule";
 
    /**
     * Application attribute that identifies the unlock provisioning rule for peoplesofthrms.
     */
    public static final String CONFIG_PEOPLESOFTHRMS_UNLOCK_PROVISION_RULE ="peoplesofthrUnlockProvisioningRule";
 
    /**
     * Application attribute that identifies the create provisioning rule for peoplesofthrms.
     */
    public static final String CONFIG_PEOPLESOFTHRMS_CREATE_PROVISION_RULE ="peoplesofthrCreateProvisioningRule";
 
    /**
     * Application attribute that identifies the modify provisioning rule for peoplesofthrms.
     */
    public static final String CONFIG_PEOPLESOFTHRMS_MODIFY_PROVISION_RULE ="peoplesofthrModifyProvisioningRule";
    
    
    /**
     * Constant for provision rule of type 'provisionRule'.
     */
    public static final String PROVISION_RULE_TYPE = "provisionRule";
    
    /**
     * Constant for provision rule for global account provisioning.
     */
    public static final String PROVISION_GLOBAL_RULE = "globalRule";
    
    /**
     * Constant for corresponding operation provisioning rule.
     */
    public static final String PROVISION_OPERATION_RULE = "operationRule";

    /**
     * Constant used as key name to store the object used to configure parition
     * modes, in the set returned by getDependencyData. 
     */
    public static final String CONFIG_PARTITION_MODE = "partitionMode";


    /**
     * Constant used as key name to store the object used to indicate the current 
     * aggragation mode in the set returned by getDependencyData. 
     */
    public static final String CONFIG_AGGREGATION_MODE = "aggregationMode";


    
    /**
     * The name of the rule that will set up the manager field in the account.
     */
    public static final String SAPHR_CUSTOM_MANAGER_MODEL_RULE="saphrCustomManagerModelRule";
    
    
    /** The name of the rule that will be called after every operation.
     *  This is used for the restful web services. 
     */
    public static final String CONFIG_RWS_AFTER_OPERATION_RULE ="WebServiceAfterOperationRule";
    
    
    /** The name of the rule that will be called before every operation.
     *  This is used for the restful web services. 
     */
    public static final String CONFIG_RWS_BEFORE_OPERATION_RULE ="WebServiceBeforeOperationRule";


    
    /////////////////////////////////////////////////////////////////////
    //
    // Configuration
    //
    /////////////////////////////////////////////////////////////////////

    /**
     * Set the application object that provides configuration for this connector.
     * The application must be set before invocating any other method,
     * except setInstance.
     * 
     * The configuration options are in the attributes property.
     */
    void setApplication(Application app);
    
    /**
     * Return the application object for this instance.
     */
    Application getApplication();

    /**
     * Set the name of the instance we are linked to.
     * Connectors can be linked with multiple instances in a cluster. If you 
     * want to keep track of which instance the connector is running on, this would 
     * tell you the name of the instance.
     */
    void setInstance(String instance);

    /**
     * @see #setInstance(String)
     * 
     * @return The instance name.
     */
    String getInstance();
    
    /**
	 * Set the application used to provision.   The target application
	 * can be set independently of the application this connector is representing.
	 * If this is set, the connector should interact with the target application 
	 * to provision.
	 * 
	 * @see Connector#setTargetInstance(String)
	 * 
	 */
    void setTargetApplication(Application app);

    /**
	 * Return the application object for this target application used for provisioning operations.
	 */
    Application getTargetApplication();
    
    /**
     * If the source application does not have an associated IIQ Application object,
     * this identifies the source of the correlated account.
     */
    void setTargetInstance(String name);
    
    /**
     * Return the name of the source (if available).
     */
    String getTargetInstance();
    
    /**
     * Per the setApplication contract, the application must be set before this is called. The
     * interface puts no rule on the value, so each implementation decides how null or empty is
     * handled.
     */
    public void setSystemIdentity(String systemIdentity);
    
    /**
     * The interface holds no state, so returning what setSystemIdentity last stored is left to
     * each implementation.
     */
    public String getSystemIdentity();

    /////////////////////////////////////////////////////////////////////
    //
    // Initialization
    //
    /////////////////////////////////////////////////////////////////////

    /** 
     * Set the connector services that can be used by the connector. 
     */
    void setConnectorServices(ConnectorServices svc);
    
    /**
     * Gets the connector services that can be used by the connector.
     * 
     * @return the connector services object.
     */
    ConnectorServices getConnectorServices();

    
    /////////////////////////////////////////////////////////////////////
    //
    // Resource Interfaces that must be implemented by subclasss
    //
    /////////////////////////////////////////////////////////////////////

    /**
     * Test the connection to the resource.
     * Should throw an exception if the connection can not be 
     * established or the resource otherwise is not configured properly. 
     * @exception ConnectorException on connection error
     */
    void testConfiguration() throws ConnectorException;
    
    /**
     * Performs the health check on the connector and returns the response.
     * 
     * @param options
     * 
     * @return Map The health check response.
     * 
     * @throws ConnectorException
     */
    public Map doHealthCheck(Map<String,Object> options) 
        throws ConnectorException;

    /**
     * Return a single object by native id.  
     * @param objectType Type of object (group, account, etc)
     * @param identity identity of the object we are looking for
     * @param options an optional options to pass to the connector
     */
    ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
        throws ConnectorException;

    /**
     * Iterate over objects on the resource.
     * 
     * @param objectType Type of object (group, account, etc)
     * @param filter a Filter object restricting the objects returned
     * @param options an optional options to pass to the connector
     * @return an iterator over objects
     * @throws ConnectorException on connector error
     */
    CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
        throws ConnectorException;
    
    /**
     * Used for partitioning aggregations. Splits the objects of the given
     * type into at most maxPartitions partitions.
     */
    java.util.List<Partition> getIteratorPartitions(String type, int maxPartitions, Filter filter, Map<String, Object> options)
        throws ConnectorException;
    
    /**
     * Used for partitioning aggregations. Iterates over the objects
     * of a single partition.
     */
    CloseableIterator <ResourceObject> iterateObjects(Partition partition)
        throws ConnectorException;

    /**
     * Authenticate a user based on a password.
     * Return the resource object if authentication was successful, and
     * either of ObjectNotFound, Authentication, or ExpiredPassword otherwise.
     *
     * @param name User name
     * @param password Password
     * @return The resource object if authentication was successful.
     *
     * @exception ConnectorException Connector error.
     * @exception ObjectNotFoundException (optional) User was not found.
     * @exception AuthenticationFailedException Authentication failure.
     * @exception ExpiredPasswordException Password was correct but has expired.
     */
    ResourceObject authenticate(String name, String password) 
        throws ConnectorException, ObjectNotFoundException, 
        AuthenticationFailedException, ExpiredPasswordException;

    /**
     * Authenticate a user based on a password.
     * Return the resource object if authentication was successful, and
     * either of ObjectNotFound, Authentication, or ExpiredPassword otherwise.
     *
     * @param name User name
     * @param options an optional options to pass to the connector
     * @return The resource object if authentication was successful.
     *
     * @exception ConnectorException Connector error.
     * @exception ObjectNotFoundException (optional) User was not found.
     * @exception AuthenticationFailedException Authentication failure.
     * @exception ExpiredPasswordException (optional) Password was correct but has expired.
     */
    ResourceObject authenticate(String name, Map<String, Object> options)
        throws ConnectorException, ObjectNotFoundException, 
        AuthenticationFailedException, ExpiredPasswordException;        
    
    /**
     * Returns true if this connector supports partioning of delta aggregation.
     * @return true if partitioned delta aggregation is supported.
     */
    public boolean supportsPartitionedDeltaAggregation();
    
    /**
     * Discover the attributes available on the application.
     * If the connector cannot discover the schema it should return null.
     * @param objectType Type of object (group, account, etc)
     * @param options an optional options to pass to the connector
     * @throws ConnectorException on connector error
     */
    Schema discoverSchema(String objectType, Map<String, Object> options)
        throws ConnectorException;

    /**
     * Discovers the application attributes available on the application.
     * @param options  an optional options to pass to the connector
     * @return Map of applications attributes 
     * @throws ConnectorException
     */
    Map<String, Object> discoverApplicationAttributes(
            Map<String, Object> options) throws ConnectorException;    

    /**
     * Release resources held by the connector.
     * @throws ConnectorException on connector error
     */
    void destroy(Map<String, Object> options) throws ConnectorException;

    
    /**
     * If the connector supports subclassing, instantiate the
     * subclass and return the subclasses Application instance.
     * The null will default to the current @Application.
     * @param applicationName The name of the application
     * @param options an optional options to pass to the connector
     * @throws ConnectorException on connector error
     */
    Application getProxiedApplication(String applicationName, Map<String, Object> options)
        throws ConnectorException;

    
    
    /**
	 * Provision the given plan on the application or the target application.
	 * 
	 * @throws ConnectorException
	 *             The connector could not successfully provision the request.
	 */
    ProvisioningResult provision (ProvisioningPlan plan) 
    	throws ConnectorException, GeneralException;

    /**
    * Checks the status of an item in a remote system.
    *
    * @param reqid      The unique identifier for the remote operation
    *                   being checked.
    *
    * @exception ConnectorException Connector error
    * @return status of the item being checked.
    *
    */
    ProvisioningResult checkStatus(String reqid) throws ConnectorException, GeneralException;
    
    /**
     * If the connector has a cache behavior that has dependencies and you 
     * want to pass those though the cache to be validated for staleness.
     * @throws ConnectorException on connector error
     */
    Map<String, Object> getDependencyData() throws ConnectorException;
    
    /**
     * Return the examples of supported schemas.
     * @return List of example Schemas
     */
    @Deprecated
    List<Schema> getDefaultSchemas();
    
    /**
     * Return the examples of supported features.
     * @return List of example supported Features
     */
    @Deprecated
    List<Application.Feature> getSupportedFeatures();
    
    /**
     * Return an example list of attributes.
     * @return List of Attribute definitions
     */
    @Deprecated
    List<AttributeDefinition> getDefaultAttributes();
    
    /**
     * Return the type that identifies this connector.
     * @return type of connector
     */
    @Deprecated
    String getConnectorType();

    
}
