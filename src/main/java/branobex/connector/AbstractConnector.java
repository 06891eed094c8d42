package branobex.connector;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.ObjectUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * A simple base partial implementation of Connector.
 */
public abstract class AbstractConnector
    // Extending CollectorServices to get basic support for parsing
    // config:
    extends CollectorServices
    implements Connector {
    //////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////////

    // Constants shared by subclasses
    public final static String CONFIG_PAGE_SIZE = "pageSize";
    public final static int DEFAULT_PAGE_SIZE = 500;
    public final static String CONFIG_FILTER_STRING = "filterString";

    public final static String CONFIG_DONT_TRANSFORM_CSV = "dontTransformCsvsToList";
    public final static String CONFIG_DONT_TRANSFORM_CSV_ATTRS = "dontTranformCsvsToListAttrs";

    public final static String RESPONSE_DATA_KEY = "data";
    public final static String CONFIG_RETRYABLE_ERRORS = "retryableErrors";

    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

	private static Log log = LogFactory.getLog(AbstractConnector.class);

    /**
     * A reference to the Application configuration for this connector.
     * This may be referenced by internal methods to obtain information about
     * the host resource.
     */
    private Application _application;

    /**
     * Logical name of the instance for management applications with more
     * than one.
     */
    private String _instance;

    /**
     * Optional external application this connector represents.
     */
    private Application _targetApplication;

    /**
     * Optional external application instance that we are acting as a proxy for.
     */
    private String _targetInstance;

    /**
     * Used by some connectors to know the identity that is
     * associated with the api operations.
     */
    private String _systemIdentity;
    
    /**
     * The Map for storing and reading state information of the connector.
     */
    protected Map<String, Object> _state;

    //////////////////////////////////////////////////////////////////////
    //
    // Initialization
    //
    //////////////////////////////////////////////////////////////////////

	/**
	 * Create a Connector for the given Application.
	 * This constructor should also be used by subclasses if they do not 
     * define their own constructor.
	 */
	public AbstractConnector(Application app) {

        // convert to an attributes map to be used with config parsing methods
        super(app.getAttributes());

        // The superclass config helpers already read app's attributes, so app must not be null.
        setApplication(app);

        // This check skips the logging call entirely outside debug, since building the logging
        // copy is expensive.
        if ( log.isDebugEnabled() ) {
            logApplication(app);
        }
	}

    /**
     * Constructor with an Application and instance parameter
     */
    public AbstractConnector(Application app, String inst) {
        this(app);
        _instance = inst;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Non-API Administrative
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Get the application object describing this
     * Read only!
     */
    @Override
    public Application getApplication() {
        return _application;
    }
    
    /**
     * Set the reference to the application for this connector.  
     * 
     * @param app  Application object to use
     */
    @Override
    public void setApplication(Application app) {
        _application = app;
    }

    /**
     * Get the logical instance name of the application.
     */
    @Override
    public String getInstance() {
        return _instance;
    }

    /**
     * Set the logical instance of the application.
     */
    @Override
    public void setInstance(String ins) {
        _instance = ins;
    }
    
    @Override
    public void setTargetApplication(Application app) {
        _targetApplication = app;
    }
    
    @Override
    public Application getTargetApplication() {
        return _targetApplication;
    }
    
    @Override
    public void setTargetInstance(String inst) {
        _targetInstance = inst;
    }
    
    @Override
    public String getTargetInstance() {
        return _targetInstance;
    }
    
    @Override
    public void setSystemIdentity(String id) {
        _systemIdentity = id;
    }

    @Override
    public String getSystemIdentity() {
        return _systemIdentity;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Authentication
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Authenticate a user given password.
     * The optional implementation of this method will return
     * a ResourceObject. Not implemented here.
     */
    @Override
	public ResourceObject authenticate(String user, String password)
        throws ConnectorException, ObjectNotFoundException,
               AuthenticationFailedException, ExpiredPasswordException {

        // This exception is unchecked, so subclasses that support authentication must override
        // this method.
        throw new UnsupportedOperationException("authenticate() method is not implemented");
    }

    // Authenticate an account using the given options.
    @Override
    public ResourceObject authenticate(String accountId, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        throw new UnsupportedOperationException("authenticate(String, Map) method is not implemented");
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Dynamic Schema Discovery
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Introspect resources and discover schema attribute definitions for
     * the given object type. Not implemented here.
     */
    @Override
	public Schema discoverSchema(String objectClass, 
                                 Map<String, Object> options)
        throws ConnectorException {

        throw new UnsupportedOperationException("discoverSchema() method is not implemented");
    }

    /**
     * Discover native configuration details. Not implemented here.
     */
    @Override
    public Map<String, Object> discoverApplicationAttributes(Map<String, Object> options)
        throws ConnectorException {

        throw new UnsupportedOperationException("discoverApplicationAttributes() method is not implemented");
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Connectivity Proxying
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Return an Application object representing a proxied application.
     * The default implementation returns null.
     */
    @Override
    public Application getProxiedApplication(String classifier, Map<String, Object> options)
        throws ConnectorException {

        return null;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Provisioning
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Provision the given plan. Not implemented here.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
        throws ConnectorException, GeneralException {

        throw new UnsupportedOperationException("provision() method is not implemented");
    }

    /**
     * Optional method to return the provisioning result of an asynchronous request.
     * The identifier is some string that uniquely identifies the request of interest.
     * Not implemented here.
     */
    @Override
	public ProvisioningResult checkStatus(String identifier) 
        throws ConnectorException, GeneralException {

        throw new UnsupportedOperationException("checkStatus() method is not implemented");
    }

	/**
	 * Decides whether a failed operation is retryable and, when a result is given, sets its status
	 * to "retry" or "failed". With no exception and no error text the answer is always false.
	 */
	public boolean shouldRetry(Exception ex, String error, ProvisioningResult result)
	{
		boolean bRet = false;
		if (ex != null)
		{
			// Check if the exception cause is because of retryable network error
			Throwable th = ex.getCause();
			// Only the direct cause is examined. A connect or no-route failure is retryable
			// without consulting the configured error list.
			if ((th != null) && ((th instanceof ConnectException) || th instanceof NoRouteToHostException))
			{
				if (log.isDebugEnabled())
					log.debug("The exception is retryable");
				bRet = true;
			}
			
			// An empty error text falls back to the exception message, so the configured list is
			// still matched.
			if (Util.isNullOrEmpty(error))
			{
				error = ex.getMessage();
				
			}
		}
		
		// Otherwise check the list
		if ((bRet == false) && (error != null))
		{
			ArrayList<String> retryErrorList = (ArrayList<String>)getListAttribute(CONFIG_RETRYABLE_ERRORS);
			if (retryErrorList != null)
			{
				for (String errString : retryErrorList)
				{
					// Case-insensitive substring match, so an entry "timeout" matches "Read
					// Timeout occurred".
					if (error.toLowerCase().contains(errString.toLowerCase()))
					{
						if (log.isDebugEnabled())
							log.debug("The error is retryable");
						bRet = true;
						break;
					}
				}
			}
		}
		
		if (result != null)
		{
			if (bRet)
			{
				// The status is only touched when a result was passed; callers without one just
				// get the boolean.
				result.setStatus("retry");
				if (log.isDebugEnabled())
					log.debug("Set status retry");
			}
			else
			{
				result.setStatus("failed");
			}
		}
		
		return bRet;
	}
	
    //////////////////////////////////////////////////////////////////////
    //
    // Standard Object Iteration
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Return the partitions used for aggregation. The default
     * implementation returns null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Partition> getIteratorPartitions(String objectClass, 
                                                 int estimatedPartitionCount,
                                                 Filter filter, 
                      Map<String, Object> options)
        throws ConnectorException {

        return null;
    }

    /**
     * Iterate the objects of a partition. Not implemented here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public CloseableIterator<ResourceObject> iterateObjects(Partition p) 
        throws ConnectorException {

        throw new UnsupportedOperationException();
    }


    //////////////////////////////////////////////////////////////////////
    //
    // Config Helpers
    //
    //////////////////////////////////////////////////////////////////////

    protected List<String> getAttributesToRetrieve(String objectType, Map<String,Object> options) throws ConnectorException {

        // treat null options specially so we don't have to provide
        // so many methods
        Attributes<String,Object> inputs = null;
        if (options != null) {
            inputs = new Attributes<String,Object>(options);
        } else {
            inputs = new Attributes<String,Object>();
        }

        List<String> attrNames = null;
        
        // caller provided it
        attrNames = inputs.getList("attributeNames");

        // An explicit attributeNames entry is returned as is, even when its value is null. Only a
        // missing key falls back to the schema names.
        if (attrNames == null && !inputs.containsKey("attributeNames")) {
            // fall back to the schema attribute names
            attrNames = getSchemaAttributeNames(objectType);
        }

        return attrNames;
    }

    /**
     * Get the list of schemas for this application config. These
     * are the Schema objects defined in the Application object.
     * the getSchema(objectClass) method is used more often.
     */
    public List<Schema> getSchemas() {

        return (_application != null) ? _application.getSchemas() : null;
	}

    /**
     * Get a specific schema object.
     * Needed mostly in aggregation to build ResourceObjects from maps.
     *
     * Throws if the objectClass is null or no matching schema is configured.
     */
    public Schema getSchema(String objectClass)
        throws SchemaNotDefinedException {

        return getSchema(objectClass, true);
    }

    // Same as above, but only throws for a missing schema when
    // bThrowErrorIfNoObjectClass is true.
    public Schema getSchema(String objectClass, boolean bThrowErrorIfNoObjectClass)
            throws SchemaNotDefinedException {

        // A null objectClass always throws, even when bThrowErrorIfNoObjectClass is false.
        if (objectClass == null) 
            throw new SchemaNotDefinedException("ObjectType was null.");

        Schema returnSchema = null;

        List<Schema> schemas = getSchemas();
        if (schemas != null) {
            for (Schema schema : schemas) {
                String type = schema.getObjectType();
                // The object type must match exactly and case-sensitively, and the first matching
                // schema wins.
                if (objectClass.compareTo(type) == 0) {
                    returnSchema = schema;
                    break;
                }
            }
        }

        if (returnSchema == null && bThrowErrorIfNoObjectClass) {
            throw new SchemaNotDefinedException("The schema for objectType: " +
                                                objectClass +
                                                " is not configured for this connector.");
        }

        return returnSchema;
    }

    /**
     * Get all schema attributes for a named object class.
     */
    public List<AttributeDefinition> getSchemaAttributes(String objectClass)
        throws SchemaNotDefinedException {
        
        List<AttributeDefinition> attrs = null;

        Schema schema = getSchema(objectClass);
        if (schema != null)
            attrs = schema.getAttributes();

        return attrs;
    }

    /**
     * Get a native object class defined for a named object class.
      */
    public String getSchemaNativeObjectType(String objectClass)
        throws SchemaNotDefinedException {
        
        String nativeType = null;

        Schema schema = getSchema(objectClass);
        if (schema != null)
            nativeType = schema.getNativeObjectType();

        return nativeType;
    }

    /**
     * Get all schema attribute names for a named object class.
     * Normally this will be the internal names if non-null, else the
     * regular names.
     */
    public List<String> getSchemaAttributeNames(String objectClass)
        throws SchemaNotDefinedException {

        List<String> attrs = new ArrayList<String>();

        Schema schema = getSchema(objectClass);
        if (schema != null)
            attrs = schema.getAttributeInternalOrNames();

        return attrs;
    }

    /**
     * Get a list of attribute names from options or from schema.
     */
    public List<String> getAttributeNames(Schema schema, Map<String, Object> options) {

        List<String> attrNames = null;

        if ( options != null ) 
            attrNames = (List<String>)options.get("attributeNames");

        // Unlike getAttributesToRetrieve, an explicit null here also falls back to the schema, so
        // schema must be non-null whenever options lack a list.
        if (attrNames == null)
            attrNames = schema.getAttributeInternalOrNames();

        return attrNames;
    }

    /**
     * Get all schema prototype attribute names for a named object class.
     * These are the attributes whose schema definition is marked as an
     * entitlement.
     *
     * The return value here is either null meaning no prototype attributes
     * are defined, or it is a non-null list of the prototype attributes.
     */
    public List<String> getSchemaPrototypeAttributeNames(String objectClass)
        throws SchemaNotDefinedException {

        List<String> attrs = new ArrayList<String>();

        List<AttributeDefinition> defs = getSchemaAttributes(objectClass);
        for (AttributeDefinition def : defs) {
            if (def.isEntitlement()) {
                attrs.add(def.getInternalOrName());
            }
        }

        // Returns null rather than an empty list when no entitlement attributes exist, so callers
        // can test for null.
        return (attrs.size() > 0) ? attrs : null;
    }

    /**
     * Filter a list of permissions against the permissionScope filter list.
     * The filter instructions are stored in a List<Permission>, something like this:
     *
     *    <entry key='permissionScope'>
     *      <value>
     *        <List>
     *          <Permission target='Invoices' rights="ModifyItems"/>
     *          <Permission target='SysFiles' rights="*"/>
     *        </List>
     *      </value>
     *    </entry>
     */
    @SuppressWarnings("unchecked")
    protected List<Permission> filterPermissions(List<Permission> unfiltered) {
        List<Permission> configFilters = (List<Permission>)getListAttribute("permissionScope");
        return filterPermissions(configFilters, unfiltered);
    }
    
    protected static List<Permission> filterPermissions(List<Permission> configFilters, List<Permission> unfiltered) {
        // Null or empty input is returned as the same reference, not as a new list.
        if(Util.size(unfiltered) == 0)
            return unfiltered;
        
        List<Permission> filteredList = new ArrayList<Permission>();
        Map<String, List<String>> filters = new HashMap<String, List<String>>();

        // prep filtering descriptors
        if(Util.size(configFilters) > 0) {
            for( Permission p: configFilters) {
                String target = p.getTarget();
                List<String> rightList = p.getRightsList();
                // Entries without a target or without rights are ignored. A later entry for the
                // same target replaces an earlier one.
                if( target != null && Util.size(rightList) > 0)
                    filters.put(target, rightList);
            }
        }
        
        if(filters.size() > 0) {
            //ok we have filters so lets do the work using those
            for( Permission p: unfiltered) {
                String target = p.getTarget();
                List<String> rightList = p.getRightsList();
                List<String> filterRights = filters.get(target);
                if( filterRights != null && filterRights.size() > 0) {
                    if( filterRights.contains("*")) {
                        // wildcard filter drops the whole target
                        continue;
                    } else {
                        // Each right that matches none of the filter rights is kept. Example: filter
                        // Invoices=ModifyItems on a permission Invoices with rights
                        // ModifyItems,ReadItems leaves ReadItems.
                        List<String> filteredRights = new ArrayList<String>();
                        for(String right : rightList) {
                            if(!filterRights.contains(right)) {
                                filteredRights.add(right);
                            }
                        }
                        // A permission left with no rights is dropped from the result.
                        if(filteredRights != null && filteredRights.size() > 0) {
                            String stringList = Util.listToCsv(filteredRights);
                            // The incoming Permission is updated in place, so the caller's objects
                            // also see the trimmed rights.
                            p.setRights(stringList);
                            filteredList.add(p);
                        }
                    }
                } else {
                    //sorry no filters for this target
                    //carry on
                    filteredList.add(p);
                }
            }
        } else {
            // Without usable filters the result is a new list holding the same Permission objects.
            filteredList.addAll(unfiltered);
        }
        return filteredList;
    }
    
    public boolean supportsFeature(Application.Feature feature) {
        // Returns false when no application is set.
        return (_application != null)? _application.supportsFeature(feature) : false;
    }

    /**
     * Merge a batch of permissions into the originating list. This is
     * useful if a resource returns separate lists of permissions
     * over several iterations. This will update the existing permissions 
     * and rights, it will not merge any other attributes on the Permission.
     * 
     * The Permission class has the following relavent methods:
     *  public String getTarget();
     *  public List<String> getRightsList();
     *  public void setRights(String rights);
     * 
     * @param currentPerms - a list of the current permissions
     * @param newPerms - a new list of permissions
     * @return a list of permission objects
     */
    public static List<Permission> mergePermissions(List<Permission> currentPerms, List<Permission> newPerms) {
        // If both lists are null, null is returned. A null currentPerms gives a copy of newPerms,
        // while a null newPerms returns currentPerms itself, not a copy.
        if(currentPerms == null && newPerms != null) {
            return new ArrayList<Permission>(newPerms);
        }
        if(newPerms == null) {
            return currentPerms;
        }
        // The merged list shares the Permission objects of currentPerms, so the rights merged
        // below also change the caller's objects.
        List<Permission> mergedList = new ArrayList<Permission>(currentPerms);
        for(Permission newPerm : newPerms) {
            boolean targetFound = false;
            String newTarget = newPerm.getTarget();
            List<String> newRights = newPerm.getRightsList();
            // Only currentPerms is searched. Two new permissions with the same unmatched target
            // are therefore both appended rather than combined.
            for(Permission perm : currentPerms) {
                String target = perm.getTarget();
                if(target == null) {
                    log.warn("ExistingTarget was returned null.");
                    continue;
                }
                // A new permission with no target never matches, so it is appended unchanged
                // below.
                if(newTarget == null) {
                    log.warn("newTarget was returned null.");
                    continue;
                }
                // Targets match case-sensitively, and only the first matching permission is
                // merged.
                if(target.compareTo(newTarget) == 0) {
                    targetFound = true;
                    List<String> currentRights = perm.getRightsList();
                    List<String> rights = new ArrayList<String>();
                    if(currentRights != null)
                        rights = new ArrayList(currentRights);
                    else
                        rights = new ArrayList<String>();
                    // Builds the union in existing order, with unseen new rights appended.
                    // Example: current Read,Write plus new Write,Delete gives Read,Write,Delete.
                    for(String newRight : newRights) {
                        if(!rights.contains(newRight))
                            rights.add(newRight);
                    }
                    perm.setRights(Util.listToCsv(rights));
                    break;
                }
            }
            if(!targetFound) {
                mergedList.add(newPerm);
            }
        }
        return mergedList;
    }
    
    /**
     * Uses the mergeMapsRule rule when one is configured, otherwise defaultMergeMaps.
     */
    protected Map<String, Object> mergeMaps(Schema schema, Map<String, Object> current, Map<String, Object> newObject, List<String> mergeAttrs)
    throws ConnectorException {
        String mergeRule = getStringAttribute("mergeMapsRule");
        if(mergeRule == null) {
            return defaultMergeMaps(current, newObject, mergeAttrs);
        } else {
            Map<String, Object> merged = null;
            // Null inputs are replaced with empty collections so the rule always receives non-null
            // arguments.
            if(current == null)
                current = new HashMap<String, Object>();
            if(newObject == null)
                newObject = new HashMap<String, Object>();
            if(mergeAttrs == null)
                mergeAttrs = new ArrayList<String>();
            Map<String, Object> ruleContext = new HashMap<String, Object>();
            ruleContext.put("application", getApplication());
            ruleContext.put("schema", schema);
            ruleContext.put("current", current);
            ruleContext.put("newObject", newObject);
            ruleContext.put("mergeAttrs", mergeAttrs);
            Object ruleResult = null;
            try {
                ruleResult = runRule(mergeRule, ruleContext);
            } catch(GeneralException e) {
                throw new ConnectorException(e);
            }
            // Any non-Map result, including null, fails the merge.
            if(ruleResult == null || !(ruleResult instanceof Map))
                throw new ConnectorException("Rule must return a Map of merged maps.");
            merged = (Map<String, Object>)ruleResult;
            return merged;
        }
    }
    
    /**
     * Returns a new map seeded from object1, which must not be null. Keys in mergeAttrs are
     * combined into multi-valued results. Other keys take object2's value only where object1 has
     * none.
     */
    public static Map<String, Object> defaultMergeMaps(Map<String, Object> object1, Map<String, Object> object2, List<String> mergeAttrs) {
        Iterator keys = null;
        Map<String, Object> result = new HashMap<String, Object>(object1);
        // When object2 adds nothing, the copy of object1 is returned.
        if (object2 == null || object2.size() == 0) {
            log.debug("object 2 is null or has no keys. default to object1.");
            return result;
        } else {
            keys = object2.keySet().iterator();
            while (keys.hasNext()) {
                // copy values that object1 lacks, except for merge attributes
                String key = (String) keys.next();
                if((mergeAttrs != null) && mergeAttrs.contains(key))
                    continue;

                // A key counts as missing when Util.getString on object1 yields null. The value
                // stored in object2 is copied, not its string form.
                String strValue = Util.getString(object1, key);
                if (strValue == null) {
                    String newStrValue = Util.getString(object2, key);
                    if (newStrValue != null) {
                        result.put(key, object2.get(key));
                    }
                }
            }
            // With no merge attributes, only the fill-in of missing keys above applies.
            if(mergeAttrs == null) {
                log.debug("Merge attribute list null, no merging.");
                return result;
            } else {
                for(String attrName : mergeAttrs) {
                    Object currentValue = result.get(attrName);
                    Object additionalValue = object2.get(attrName);
                    if(currentValue != null) {
                        if(additionalValue == null) {
                            // ignore empty value
                            continue;
                        } else {
                            if(attrName.compareTo("directPermissions") == 0) {
                                List<Permission> currentPerms = (List<Permission>)currentValue;
                                List<Permission> additionalPerms = (List<Permission>)additionalValue;
                                
                                // The timing is only for logging. A merge over 500 ms is reported
                                // at info level, and any failure while timing is swallowed so the
                                // merge result is still stored.
                                Date before = new Date();
                                
                                List<Permission> mergedPerms = mergePermissions(currentPerms, additionalPerms);
                                
                                if(log.isInfoEnabled()) {
                                    try {
                                        long total = Util.computeDifferenceMilli(before, new Date());
                                        if(total > 500) {
                                            log.info("!!Merged [" + mergedPerms.size()+"] Permissions in [" + total +"] millis");
                                        }
                                    } catch(Exception e) {}
                                }
                                
                                result.put("directPermissions", mergedPerms);
                            } else {
                                if(currentValue instanceof String) {
                                    String str = (String)currentValue;
                                    if(additionalValue instanceof String) {
                                            String additionalString = (String)additionalValue;
                                            // Two different strings become a two-element list; for
                                            // example, "a" and "b" give [a, b]. Equal strings
                                            // leave the single value.
                                            if(str.compareTo(additionalString) != 0) {
                                                List<String> stringList = new ArrayList<String>();
                                                stringList.add(str);
                                                stringList.add(additionalString);
                                                result.put(attrName, stringList);
                                            } else {
                                                continue;
                                            }
                                    } else if(additionalValue instanceof List) {
                                        // The list from object2 is extended in place with the
                                        // current string and then used as the result value.
                                        List list = (List)additionalValue;
                                        if(!list.contains(str)) {
                                            list.add(str);
                                        }
                                        result.put(attrName, list);
                                    }
                                } else if(currentValue instanceof List) {
                                    // existingList is the list object taken from object1 through
                                    // the shallow copy, so additions here also appear in the
                                    // caller's object1 map.
                                    List existingList = (List)currentValue;
                                    if(additionalValue instanceof String) {
                                        String additionalString = (String)additionalValue;
                                        if(!existingList.contains(additionalString)) {
                                            existingList.add(additionalString);
                                            result.put(attrName, existingList);
                                        }
                                    } else if(additionalValue instanceof List) {
                                        List list = (List)additionalValue;
                                        Iterator newObjectIter = list.iterator();
                                        while(newObjectIter.hasNext()) {
                                            Object newObj = newObjectIter.next();
                                            if(!existingList.contains(newObj)) {
                                                existingList.add(newObj);
                                            }
                                        }
                                        result.put(attrName, existingList);
                                    } else {
                                        // Other value types are compared by toString to avoid
                                        // duplicates. For example, Integer 5 counts as present
                                        // when the list holds "5".
                                        boolean valueFound = false;
                                        String additionalString = additionalValue.toString();
                                        for(Object existingValue : existingList) {
                                            if(existingValue.toString().equals(additionalString))
                                                valueFound = true;
                                        }
                                        if(!valueFound) {
                                            existingList.add(additionalValue);
                                            result.put(attrName, existingList);
                                        }
                                    }
                                } else {
                                    // Current values that are neither strings nor lists become a
                                    // two-element list only when their string forms differ.
                                    List list = null;
                                    String additionalString = additionalValue.toString();
                                    if(!currentValue.toString().equals(additionalString)) {
                                        list = new ArrayList<Object>();
                                        list.add(currentValue);
                                        list.add(additionalValue);
                                        result.put(attrName, list);
                                    } else {
                                        continue;
                                    }
                                }
                            }
                        }
                    } else {
                        // no current value, take the additional one
                        result.put(attrName, additionalValue);
                    }
                }
                return result;
            }
        }
    }

	/**
	 * Uses the mapToResourceObjectRule rule when one is configured. Otherwise applies the default
	 * transform, splitting CSV strings unless dontTransformCsvsToList is set.
	 */
	public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String,Object> mergedObject) {
		ResourceObject object = null;
        String transformationRule = getStringAttribute("mapToResourceObjectRule");
        if(transformationRule == null) {
            // Attributes listed here are never split on commas, even when splitting is on.
            List<String> attrsToLeaveAlone = (List<String>)getListAttribute(CONFIG_DONT_TRANSFORM_CSV_ATTRS);
            boolean transform = true;
            boolean dontTransFormCsv = getBooleanAttribute(CONFIG_DONT_TRANSFORM_CSV);
            if(dontTransFormCsv) transform = false;
            object = defaultTransformObject(schema, mergedObject, transform, attrsToLeaveAlone);
        } else {
            if(schema == null)
                schema = new Schema();
            if(mergedObject == null)
                mergedObject = new HashMap<String, Object>();
            Map<String, Object> ruleContext = new HashMap<String, Object>();
            ruleContext.put("application", getApplication());
            ruleContext.put("schema", schema);
            ruleContext.put("object", mergedObject);
            // The same map is exposed under both "object" and "map" so a rule may use either name.
            ruleContext.put("map", mergedObject);
            Object ruleResult = null;
            try {
                ruleResult = runRule(transformationRule, ruleContext);
            } catch(GeneralException e) {
                // Rule failures surface as unchecked exceptions because this method declares none.
                throw new RuntimeException(e);
            }

            // Any non-ResourceObject result, including null, is rejected.
            if(ruleResult == null || !(ruleResult instanceof ResourceObject))
                throw new RuntimeException("Rule must return a ResourceObject.");
            
            object = (ResourceObject)ruleResult;
        }
        return object;
	}
	
	public static ResourceObject defaultTransformObject(Schema schema, Map<String,Object> object) {
		return defaultTransformObject(schema, object, true, null);	
	}
	
	public static ResourceObject defaultTransformObject(Schema schema, Map<String,Object> object, boolean coerceCsvsToList) {
		return defaultTransformObject(schema, object, coerceCsvsToList, null);	
	}
	
	/**
	 * schema must not be null. A null object yields null.
	 */
	public static ResourceObject defaultTransformObject(Schema schema, Map<String,Object> object, boolean coerceCsvsToList, List<String> attrsToLeaveAlone) {

		if (object == null) {
            return null;
		}

		if (attrsToLeaveAlone == null) {
			attrsToLeaveAlone = new ArrayList<String>();
		}
		
		String type = schema.getObjectType();

		// The identity, display and instance names are resolved to their internal names where the
		// schema defines them.
		String idAttrName = getEffectiveAttribute(schema, schema.getIdentityAttribute());
		AttributeDefinition stringDef = new AttributeDefinition("identifier", "string");

		Object idObj = object.get(idAttrName);
		String identity = (String)coerceValue(stringDef, idObj);
		// Every object must have an identity. The message includes the whole map to aid diagnosis.
		if (identity == null) {
			throw new RuntimeException("Identity attribute ["+idAttrName+"] was not found. Object ["+object+"]");
		}

		String nameAttr = getEffectiveAttribute(schema, schema.getDisplayAttribute());
		String displayName = null;
		if (nameAttr != null) {
			Object displayObj = object.get(nameAttr);
			displayName = (String)coerceValue(stringDef, displayObj);
		}
		
		String instanceAttr = getEffectiveAttribute(schema, schema.getInstanceAttribute());
		String instance = null;
		if (instanceAttr != null) {
			Object instanceObj = object.get(instanceAttr);
			instance = (String)coerceValue(stringDef, instanceObj);
		}
		
		ResourceObject ro = new ResourceObject(identity, displayName, type);
		ro.setInstance(instance);
        if (log.isDebugEnabled()) {
            log.debug("Started coercion for identity : " + identity + " of Type : " + type + " with display name: " + displayName);
        }

        Attributes<String, Object> spAttrs = new Attributes<String, Object>();
		List<AttributeDefinition> defs = schema.getAttributes();
		for (AttributeDefinition def : defs) {
			String name = def.getInternalOrName();
			if (name != null) {
				Object value = object.get(name);
				if (value != null) {
					if (value instanceof List) {
						//Clean up any null values.
						List newList = new ArrayList();
						for(Object listValue : (List)value) {
                            Object v = coerceValue(def, listValue);
                            if (v != null) {
                                newList.add(v);
                            }
						}
						value = newList;
                        // A list that is empty after cleanup counts as no value, so the attribute
                        // is omitted.
                        if(Util.size((List)value) == 0) {
                            value = null;
                        }
					} else {
						value = coerceValue(def, value);
						// A single value for a multi-valued attribute becomes a list. Strings go
						// through buildStringList, which splits CSV only when coerceCsvsToList is
						// on and the attribute is not in attrsToLeaveAlone. Other values go
						// through buildList.
						if (def.isMultiValued()) {
                            if (value instanceof String) {
                                if (attrsToLeaveAlone.contains(name)) {
                                    value = buildStringList((String)value, false);
                                } else {
                                    value = buildStringList((String)value, coerceCsvsToList);
                                }
                            } else {
                                value = buildList(value);
                            }

                            if(Util.size((List)value) == 0) {
                                value = null;
                            }
						}
					}
					
					if (value != null) {
						spAttrs.put(name, value);
					}
				}
			}
		}
        if ( log.isDebugEnabled() ) {
            log.debug("Finshed coercion for identity : " + identity + " of Type : " + type + " with display name: " + displayName);
        }
		// If the schema includes permissions, copy them from the map
		if (schema.includePermissions()) {
			// Permissions are copied as is, without coercion.
			Object perms = object.get("directPermissions");
			if (perms != null)
				spAttrs.put("directPermissions", perms);
		}

		// Add in any attributes that start with 'IIQ' or 'CIQ'
		Iterator<String> keys = object.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// Schema attributes win: a prefixed key already set by the loop above is not
			// overwritten.
			if ((key != null) && 
                (key.startsWith("IIQ") || key.startsWith("CIQ")) &&
				!spAttrs.containsKey(key)) {
				Object value = object.get(key);
				spAttrs.put(key, value);
			}
		}

		ro.setAttributes(spAttrs);
		return ro;
	}

    /**
     * Check if a schema is for accounts based on name. 
     */
    public static boolean isAccount(Schema schema) {
        // Requires an exact, case-sensitive match on the object type. A null schema is never an
        // account.
        if ( schema != null && "account".equals( schema.getObjectType() ) )
            return true;
        return false;
    }

    /**
     * Check if a schema is for groups based on name. 
     */
    public static boolean isGroup(Schema schema) {
        if ( schema != null && "group".equals( schema.getObjectType() ) )
            return true;
        return false;
    }

    public Object getRequiredSchemaConfig(Schema schema, String name)
        throws ConnectorException
    {
        Object obj = getSchemaConfig(schema, name);
        // A null value is treated as unset and raises a configuration error naming the attribute.
        if (obj == null)
            throw new InvalidConfigurationException("Attribute [" + name + "] is required and does not have a value.",
                null, null);
        return obj;
    }

    protected Schema stringListToSchema(String objectType, List<String> columns) throws ConnectorException
    {
        Schema schema = null;
        // Null or empty columns give a null schema. Duplicate names are added once, every
        // attribute is typed string, and a column for which Util.getString yields null aborts with
        // a configuration error.
        if ((Util.size(columns) > 0))
        {
            schema = new Schema(objectType, objectType);
            for (String column : columns)
            {
                if (Util.getString(column) != null)
                {
                    if (schema.getAttributeDefinition(column) == null)
                    {
                        schema.addAttributeDefinition(column, "string");
                    }
                }
                else
                {
                    throw new InvalidConfigurationException("There were one or more unnamed columns found in the column list.",
                        null, null);
                }
            }
        }
        return schema;
    }
    
    protected Connector getRealConnector(String clazzName) throws ConnectorException {
    	Connector connector = null;
		try {
            if ( log.isDebugEnabled() ) {
                log.debug("creating Real connector [" + clazzName + "]");
			}
			// The new connector shares this connector's application and instance. Any creation
			// failure is wrapped in ConnectorException.
			connector = ConnectorFactory.createConnector(clazzName, getApplication(), getInstance());
			connector.setConnectorServices(getConnectorServices());
		} catch(Exception e) {
			throw new ConnectorException(e);
		}
        return connector;
    }
    
    protected static String getEffectiveAttribute(Schema schema, String name) {
    	// Falls back to the given name when there is no schema or no definition for that name.
    	String returnName = name;
    	if (schema != null) {
    		// Try to resolve the attribute from the schema.
    		AttributeDefinition def = schema.getAttributeDefinition(name);
    		if (def != null) {
    			returnName = def.getInternalOrName();
    		}
    	}
    	
    	return returnName;
    }

    /**
     * Log the plan.
     * Do not allow unhandled exceptions.
     */
    public ProvisioningPlan logPlan(ProvisioningPlan src) {

        // Returns the plan from getLoggingPlan rather than src, whether or not info logging is
        // enabled.
        ProvisioningPlan filtered = ProvisioningPlan.getLoggingPlan(src);
        if ( log.isInfoEnabled() && filtered != null ) {
            // Serialization errors are caught so logging can never fail the caller.
            try {
                log.info(filtered.toXml());
            }
            catch (Throwable t) {
                log.error("Unable to serialize plan");
            }
        }
        return filtered;
    }

    /**
     * Log the application but masking password fields
     */
    public void logApplication(Application src) {

        // very expensive, only in debug mode
        if ( log.isDebugEnabled() ) {
            Application filtered = Application.getLoggingApp(src);
            if ( filtered != null ) {
                try { 
                    log.debug("Application xml [" + filtered.toXml() +"]");
                }
                catch (Throwable t) {
                    log.error("Unable to serialize application");
                } 
            }
        }
    }  
    
    /**
     * 
     * @param attribute key name for the state entry
     * @param val value Object for the state entry
     */
    public void setConnectorState(String attribute, Object val) {
		 if (attribute != null) {
			 // If the local application already holds a state map, _state is replaced by it before
			 // the put. Otherwise a null or empty _state is replaced by a new map, and a non-empty
			 // one is kept.
			 Application app = ObjectUtil.getLocalApplication(this);
			 Object obj = app.getAttributeValue("connectorStateMap");
			// Already have the state on the application
			 if (obj != null) {
				 _state = (HashMap)obj;
			 } else if (Util.isEmpty(_state)) {
			 // 0 state
				 _state = new HashMap<String, Object>();
	
			 }
			 _state.put(attribute, val);
		 }
	}
    
    /*
     * save the connector state onto the application
     */
    public void saveConnectorState() {
		Application app = ObjectUtil.getLocalApplication(this);
		// A null or empty state is never written, so this method cannot clear a stored map.
		if ((_state != null) && !_state.isEmpty()) {
			app.setAttribute("connectorStateMap", _state);
		} 
    }
    
    public void saveConnectorState(Map<String, Object> stateMap) {
        // A null or empty map keeps the current _state, and that is what gets saved.
        if (stateMap != null && !stateMap.isEmpty()) {
            _state = stateMap;
        }
        saveConnectorState();
    }

    @Override
    public Map<String, Object> getDependencyData() throws ConnectorException {
        return new HashMap<>();
    }

    @Override
    public boolean supportsPartitionedDeltaAggregation() {
        return false;
    }
    
    @Override
    public void destroy(Map<String, Object> optionsMap) throws ConnectorException {
        // overridden in subclasses 
    }

    @Override
    public Map doHealthCheck(Map<String, Object> options) throws ConnectorException, UnsupportedOperationException {
        // Failures from testConfiguration propagate. On success, the options map is returned
        // unchanged.
        testConfiguration();
        return options;
    }

    @Override
    public List<Schema> getDefaultSchemas() {
        return null;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        return null;
    }

    @Override
    public List<Application.Feature> getSupportedFeatures() {
        return null;
    }

    @Override
    public String getConnectorType() {
        return null;
    }
}
