/*
 * Declares the operations the connector calls on a version-specific admin web-service client, so
 * the connector can use any of those clients the same way. It covers login and cleanup, batch
 * reads of accounts and groups, provisioning, and both forms of authentication.
 */
package eldevan.connector.rsa;

import java.util.Date;
import java.util.List;
import java.util.Map;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

/**
 * The calls RSAConnector makes on the admin web-service client that its version setting picks
 * (RSA7WSClient, RSA8WSClient, RSA82WSClient).
 */
public interface RSAWSInterface {

    /**
     * A rejected login is reported as AuthenticationFailedException, the only checked exception
     * declared here.
     */
    String login(String userName, String password) throws AuthenticationFailedException;

    void cleanUp();

    /**
     * Accounts and groups come back as maps of attribute maps. isMoreEntities returns a Boolean
     * object, so callers can get null as well as true or false.
     */
    Map<String, Map<String, Object>> getAccounts();

    Map<String, Map<String, Object>> getGroups();

    Boolean isMoreEntities();

    Map<String, Object> readAccount(String nativeIdentifier);

    Map<String, Object> readGroup(String nativeIdentifier);

    /**
     * Unlike createGroup, this declares no checked exception, so failures can reach the caller
     * only as unchecked exceptions.
     */
    String createAccount(List<Item> items);

    String createGroup(List<Item> items) throws ConnectorException;

    Result updateAccount(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException;

    Result updateGroup(String grpGuid, List<Item> items);

    Result deleteAccount(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException;

    Result deleteGroup(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException;

    Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException;

    Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException;

    Result unlock(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException;

    /**
     * Takes the new and current passwords together with an expiration date.
     */
    Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expirationDate,
                       Map<String, Object> options) throws ConnectorException, ObjectNotFoundException;

    /**
     * Two overloads: one takes an options map and the other a plain password; both can report an
     * expired password separately from a failed login.
     */
    Map<String, Object> authenticate(String identity, Map<String, Object> options)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException;

    Map<String, Object> authenticate(String identity, String password)
        throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException;
}
