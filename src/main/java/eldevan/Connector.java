package eldevan;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A connector to a target system, as the host calls it. Objects are plain maps of attribute
 * names to values; the host sets the object type before each call. AbstractConnector is the
 * base to extend: it throws UnsupportedOperationException for what a connector does not do.
 */
public interface Connector {

    String TYPE_ACCOUNT = "account";
    String TYPE_GROUP = "group";
    String OBJECT_TYPE_ACCOUNT = TYPE_ACCOUNT;
    String OBJECT_TYPE_GROUP = TYPE_GROUP;

    /**
     * What a connector can do for an object type.
     */
    enum Feature {
        CREATE,
        DELETE,
        DISCOVER_SCHEMA,
        ENABLE,
        GET,
        ITERATE,
        SET_PASSWORD,
        UPDATE
    }

    void configure(ConnectorConfig config, Log log);

    void setLog(Log log);

    String getObjectType();

    void setObjectType(String type);

    List<Feature> getSupportedFeatures(String objectType);

    List<String> getSupportedObjectTypes();

    void testConnection() throws ConnectorException;

    Schema discoverSchema() throws ConnectorException, UnsupportedOperationException;

    Map<String,Object> read(String nativeIdentifier)
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException;

    Iterator<Map<String,Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException;

    List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String,Object> ops)
        throws ConnectorException, UnsupportedOperationException;

    Iterator<Map<String,Object>> iterate(Partition partition) throws ConnectorException, UnsupportedOperationException;

    Result create(String nativeIdentifier, List<Item> items)
        throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException;

    Result update(String nativeIdentifier, List<Item> items)
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException;

    Result delete(String nativeIdentifier, Map<String,Object> options)
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException;

    Result enable(String nativeIdentifier, Map<String,Object> options)
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException;

    Result disable(String nativeIdentifier, Map<String,Object> options)
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException;

    Result unlock(String nativeIdentifier, Map<String,Object> options)
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException;

    Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
                       Map<String,Object> options)
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException;

    /**
     * Returns the authenticated object.
     */
    Map<String,Object> authenticate(String identity, String password)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException,
               UnsupportedOperationException;

    Map<String,Object> authenticate(String identity, Map<String,Object> options)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException,
               UnsupportedOperationException;

    /**
     * Carries out every request of the plan and leaves a Result on each request.
     */
    void provision(Plan plan)
        throws ConnectorException, ObjectAlreadyExistsException, ObjectNotFoundException, UnsupportedOperationException;

    /**
     * Returns the current status of a queued request, given its token.
     */
    Result checkStatus(String id) throws ConnectorException, UnsupportedOperationException;

    void close();
}
