package eldevan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the connectors. It holds the configuration, the log and the current object type with
 * its schema, reads typed configuration values, carries out a Plan through the create, update,
 * delete, enable, disable, unlock and setPassword calls, and keeps the connector state that the
 * host saves on the application. An operation a connector does not override throws
 * UnsupportedOperationException.
 */
public abstract class AbstractConnector implements Connector {

    /**
     * Application attribute that saveConnectorState writes the state map to.
     */
    private static final String CONNECTOR_STATE_MAP = "connectorStateMap";

    /**
     * Configuration attribute naming the application, passed to the host's services when the
     * state is saved.
     */
    private static final String CONFIG_APPLICATION_NAME = "applicationName";

    /**
     * Configuration attribute with the error texts (a list or a comma-separated string) after
     * which a failed request is retried.
     */
    private static final String CONFIG_RETRYABLE_ERRORS = "retryableErrors";

    protected ConnectorConfig config;
    protected String objectType;
    protected Schema schema;
    protected Log log;

    /**
     * State set by setConnectorState since the connector was created; null until then.
     */
    private Map<String,Object> state;

    public AbstractConnector() {
    }

    /**
     * Keeps the configuration and the log. A subclass's configure does not run from here, as the
     * subclass is not initialized yet.
     */
    public AbstractConnector(ConnectorConfig config, Log log) {
        this.config = config;
        this.log = log;
    }

    @Override
    public void configure(ConnectorConfig config, Log log) {
        this.config = config;
        this.log = log;
        this.schema = (config != null) ? config.getSchema(this.objectType) : null;
    }

    public ConnectorConfig getConfig() {
        return this.config;
    }

    @Override
    public void setLog(Log log) {
        this.log = log;
    }

    public Log getLog() {
        return this.log;
    }

    @Override
    public String getObjectType() {
        return this.objectType;
    }

    /**
     * Sets the object type the next calls work on, and its schema from the configuration.
     */
    @Override
    public void setObjectType(String type) {
        this.objectType = type;
        this.schema = (this.config != null) ? this.config.getSchema(type) : null;
    }

    /**
     * The schema of the current object type, or null if the configuration has none.
     */
    public Schema getSchema() {
        return this.schema;
    }

    public String getIdentityAttribute() {
        return (this.schema != null) ? this.schema.getIdentityAttribute() : null;
    }

    /**
     * The value of the schema's identity attribute in the object, as a string.
     *
     * @throws InvalidConfigurationException If the current object type has no identity attribute.
     */
    public String getNativeIdentifier(Map<String,Object> object) {
        String identityAttribute = getIdentityAttribute();
        if (identityAttribute == null) {
            throw new InvalidConfigurationException("No identity attribute is defined for object type '"
                                                    + this.objectType + "'.");
        }
        Object value = (object != null) ? object.get(identityAttribute) : null;
        return (value != null) ? value.toString() : null;
    }

    /**
     * The host's services, as registered with MessageLocalizationHelper.
     */
    public ConnectorServices getConnectorServices() {
        return MessageLocalizationHelper.getMessageLocalizationService();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Configuration values. "objectType.name" wins over "name".
    //
    //////////////////////////////////////////////////////////////////////

    public String getString(String name) {
        return this.config.getTypedAttribute(name, this.objectType);
    }

    /**
     * @throws InvalidConfigurationException If the value is missing or blank.
     */
    public String getRequiredString(String name) {
        String value = getString(name);
        if (value == null || value.trim().length() == 0) {
            throw new InvalidConfigurationException("The configuration attribute '" + name + "' is required.");
        }
        return value;
    }

    /**
     * @throws InvalidConfigurationException If the value is not a whole number.
     */
    public int getInt(String name, int defaultValue) {
        String value = getString(name);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new InvalidConfigurationException("The configuration attribute '" + name + "' is not a number: "
                                                    + value, e);
        }
    }

    public boolean getBoolean(String name) {
        return Util.otob(getString(name));
    }

    /**
     * A new modifiable list of the value: the elements of a collection or array, the value itself
     * otherwise, and an empty list for null.
     */
    public List<Object> getAsList(Object value) {
        List<Object> list = new ArrayList<Object>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                list.add(o);
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    /**
     * As getAsList, with each element as a string (null elements stay null).
     */
    public List<String> getAsStringList(Object value) {
        List<String> list = new ArrayList<String>();
        for (Object o : getAsList(value)) {
            list.add((o != null) ? o.toString() : null);
        }
        return list;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Connector state
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Sets one entry of the connector state. The state starts from the connectorStateMap the
     * configuration holds, if any.
     */
    @SuppressWarnings("unchecked")
    public void setConnectorState(String name, Object value) {
        if (name == null) {
            return;
        }
        if (this.state == null) {
            this.state = new HashMap<String,Object>();
            Object saved = (this.config != null) ? this.config.getAttribute(CONNECTOR_STATE_MAP) : null;
            if (saved instanceof Map) {
                this.state.putAll((Map<String,Object>) saved);
            }
        }
        this.state.put(name, value);
    }

    /**
     * Hands the state to the host, which stores it on the application as connectorStateMap.
     * Without state set, nothing is saved.
     */
    public void saveConnectorState() {
        if (this.state == null || this.state.isEmpty()) {
            return;
        }
        ConnectorServices services = getConnectorServices();
        if (services == null) {
            throw new IllegalStateException("No ConnectorServices is registered to save the connector state.");
        }
        try {
            services.setApplicationAttribute(getString(CONFIG_APPLICATION_NAME), CONNECTOR_STATE_MAP,
                                             new HashMap<String,Object>(this.state));
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // What the connector supports
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * A new modifiable list holding "account"; connectors add their other types.
     */
    @Override
    public List<String> getSupportedObjectTypes() {
        List<String> types = new ArrayList<String>();
        types.add(OBJECT_TYPE_ACCOUNT);
        return types;
    }

    /**
     * A new modifiable list holding ITERATE and GET; connectors add what else they do.
     */
    @Override
    public List<Feature> getSupportedFeatures(String objectType) {
        List<Feature> features = new ArrayList<Feature>();
        features.add(Feature.ITERATE);
        features.add(Feature.GET);
        return features;
    }

    /**
     * @throws UnsupportedOperationException Always, naming the operation and the connector.
     */
    public void throwUnsupported(String operation) {
        throw new UnsupportedOperationException(operation + " is not supported by " + getClass().getSimpleName()
                                                + ((this.objectType != null) ? " for object type " + this.objectType : "")
                                                + ".");
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Operations a connector overrides
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void testConnection() {
        throwUnsupported("testConnection()");
    }

    @Override
    public Schema discoverSchema() {
        throwUnsupported("discoverSchema()");
        return null;
    }

    @Override
    public Map<String,Object> read(String nativeIdentifier) {
        throwUnsupported("read(String)");
        return null;
    }

    @Override
    public Iterator<Map<String,Object>> iterate(Filter filter) {
        throwUnsupported("iterate(Filter)");
        return null;
    }

    @Override
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String,Object> ops) {
        throwUnsupported("getIteratorPartitions(int, Filter, Map)");
        return null;
    }

    @Override
    public Iterator<Map<String,Object>> iterate(Partition partition) {
        throwUnsupported("iterate(Partition)");
        return null;
    }

    @Override
    public Result create(String nativeIdentifier, List<Item> items) {
        throwUnsupported("create(String, List)");
        return null;
    }

    @Override
    public Result update(String nativeIdentifier, List<Item> items) {
        throwUnsupported("update(String, List)");
        return null;
    }

    @Override
    public Result delete(String nativeIdentifier, Map<String,Object> options) {
        throwUnsupported("delete(String, Map)");
        return null;
    }

    @Override
    public Result enable(String nativeIdentifier, Map<String,Object> options) {
        throwUnsupported("enable(String, Map)");
        return null;
    }

    @Override
    public Result disable(String nativeIdentifier, Map<String,Object> options) {
        throwUnsupported("disable(String, Map)");
        return null;
    }

    @Override
    public Result unlock(String nativeIdentifier, Map<String,Object> options) {
        throwUnsupported("unlock(String, Map)");
        return null;
    }

    @Override
    public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
                              Map<String,Object> options) {
        throwUnsupported("setPassword(String, String, String, Date, Map)");
        return null;
    }

    @Override
    public Map<String,Object> authenticate(String identity, String password) {
        throwUnsupported("authenticate(String, String)");
        return null;
    }

    @Override
    public Map<String,Object> authenticate(String identity, Map<String,Object> options) {
        throwUnsupported("authenticate(String, Map)");
        return null;
    }

    @Override
    public Result checkStatus(String id) {
        throwUnsupported("checkStatus(String)");
        return null;
    }

    @Override
    public void close() {
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Provisioning
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Carries out each request in order and leaves its Result on it; a failing request does not
     * stop the others. Delete calls delete (an object already gone counts as committed). Create
     * and update get the schema items; on create the "*password*" item goes with them. The system
     * items are then applied by doSystemItems unless the result already failed or is committed.
     * A request other than create without an id fails.
     */
    @Override
    public void provision(Plan plan) {
        if (plan == null || plan.getRequests() == null) {
            return;
        }
        for (Request req : plan.getRequests()) {
            if (req.getType() != null) {
                setObjectType(req.getType());
            }
            String id = req.getId();
            Request.Operation op = req.getEffectiveOperation();
            Result result = null;
            if (id == null && op != Request.Operation.Create) {
                result = new Result();
                result.fail("Request was missing an id, unable to process request.");
                req.setResult(result);
                continue;
            }
            if (op == Request.Operation.Delete) {
                try {
                    result = delete(id, buildOptions(req));
                } catch (ObjectNotFoundException e) {
                    result = new Result(Result.Status.Committed);
                } catch (Throwable t) {
                    result = new Result();
                    result.fail(t);
                }
            } else {
                List<Item> schemaItems = req.getSchemaItems();
                List<Item> systemItems = req.getSystemItems();
                try {
                    if (op == Request.Operation.Create) {
                        Item pwd = Item.remove(systemItems, "*password*");
                        if (pwd != null) {
                            if (schemaItems == null) {
                                schemaItems = new ArrayList<Item>();
                            }
                            schemaItems.add(pwd);
                        }
                        result = create(id, schemaItems);
                        if (result == null) {
                            result = new Result();
                        }
                    } else if (schemaItems != null) {
                        result = update(id, schemaItems);
                    }
                } catch (Throwable t) {
                    result = new Result();
                    result.fail(t);
                }
                if (result == null || result.isSubmitted()) {
                    Result sysResult = doSystemItems(req, systemItems, id);
                    if (result == null) {
                        result = sysResult;
                    } else if (sysResult != null) {
                        result.add(sysResult.getMessages());
                        if (sysResult.isFailed() || sysResult.isRetry()) {
                            result.setStatus(sysResult.getStatus());
                        }
                    }
                }
            }
            if (result == null) {
                result = new Result();
            }
            setRetryStatus(result);
            req.setResult(result);
        }
    }

    /**
     * The options passed to delete, enable, disable, unlock and setPassword: a copy of the
     * request's arguments.
     */
    public Map<String,Object> buildOptions(Request req) {
        Map<String,Object> options = new HashMap<String,Object>();
        if (req != null && req.getArguments() != null) {
            options.putAll(req.getArguments());
        }
        return options;
    }

    /**
     * Applies the system items of a request: "*password*" calls setPassword with the item's
     * "current" and "expiration" arguments, "*disabled*" calls disable when true and enable when
     * false, "*locked*" false calls unlock. Each handled item gets its own Result. The returned
     * Result holds all their messages and the status of the last one, or Failed when one failed;
     * it is null when no item was handled.
     */
    public Result doSystemItems(Request req, List<Item> systemItems, String id) {
        Result result = null;
        if (systemItems == null) {
            return null;
        }
        Map<String,Object> options = buildOptions(req);
        for (Item item : systemItems) {
            String name = item.getName();
            Result itemResult;
            try {
                if ("*password*".equals(name)) {
                    itemResult = setPassword(id, item.getString(), item.getCurrent(), item.getExpiration(), options);
                } else if ("*disabled*".equals(name)) {
                    itemResult = item.getBoolean() ? disable(id, options) : enable(id, options);
                } else if ("*locked*".equals(name)) {
                    if (item.getBoolean()) {
                        itemResult = new Result();
                        itemResult.fail("Locking is not supported; only *locked* false (unlock) is.");
                    } else {
                        itemResult = unlock(id, options);
                    }
                } else {
                    continue;
                }
                if (itemResult == null) {
                    itemResult = new Result(Result.Status.Committed);
                }
            } catch (Throwable t) {
                itemResult = new Result();
                itemResult.fail(t);
            }
            item.setResult(itemResult);
            if (result == null) {
                result = new Result();
            }
            result.add(itemResult.getMessages());
            if (!result.isFailed()) {
                result.setStatus(itemResult.getStatus());
            }
        }
        return result;
    }

    /**
     * Turns a failed result into a Retry result when one of its messages contains one of the
     * configured retryableErrors.
     */
    public void setRetryStatus(Result result) {
        if (result != null && result.isFailed() && result.getMessages() != null) {
            for (String msg : result.getMessages()) {
                if (isRetryable(msg, null)) {
                    result.setStatus(Result.Status.Retry);
                    return;
                }
            }
        }
    }

    /**
     * True if the exception, or one of its causes, is a ConnectionFailedException or a
     * TimeoutException, or has a message containing one of the retryable errors (the configured
     * retryableErrors when null is given).
     */
    public boolean shouldRetry(Exception e, List<String> retryableErrors) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ConnectionFailedException || t instanceof TimeoutException
                || isRetryable(t.getMessage(), retryableErrors)) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    private boolean isRetryable(String msg, List<String> retryableErrors) {
        if (msg == null) {
            return false;
        }
        if (retryableErrors == null) {
            Object configured = (this.config != null) ? this.config.getAttribute(CONFIG_RETRYABLE_ERRORS) : null;
            retryableErrors = (configured instanceof String)
                ? getAsStringList(((String) configured).split(",")) : getAsStringList(configured);
        }
        for (String err : retryableErrors) {
            if (err != null && err.trim().length() > 0 && msg.contains(err.trim())) {
                return true;
            }
        }
        return false;
    }
}
