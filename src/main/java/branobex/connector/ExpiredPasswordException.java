/*
 * Signals an authentication failure caused by an expired password, as a subtype of
 * AuthenticationFailedException so existing handlers for that type also catch it. Constructors fix
 * the message and may attach the account's resource object and a cause. Callers can fill in the
 * application name, native identity and identity afterwards through setters.
 */
package branobex.connector;

import branobex.object.Identity;
import branobex.object.ResourceObject;
import branobex.tools.Message;

/**
 * This class represents an expired password error.
 */
public class ExpiredPasswordException extends AuthenticationFailedException {

    private static final long serialVersionUID = 1L;
    
    /**
     * The constructors never set appName, nativeIdentity or identity, so each stays null until its
     * setter is called.
     */
    private String appName;
    private String nativeIdentity;
    private ResourceObject resourceObject;
    private Identity identity;

    /**
     * Only the no-argument constructor uses this fixed text; all other constructors pass the
     * account template and the given name to Message.
     */
    private static final String AUTH_EXPIRED_PASSWORD = "Password has expired";
    private static final String ACCOUNT_PASSWORD_EXPIRED = "The password for account {0}, has expired.";

    /**
     * Constructs a new exception
     */
    public ExpiredPasswordException() {
        super(AUTH_EXPIRED_PASSWORD);
    }

    /**
     * Constructs a new exception for the given account
     * @param userid account name
     */
    public ExpiredPasswordException(String userid) {
        super(new Message(ACCOUNT_PASSWORD_EXPIRED, userid));
    }

    public ExpiredPasswordException(String userid, ResourceObject ro) {
        super(new Message(ACCOUNT_PASSWORD_EXPIRED, userid));
        resourceObject = ro;
    }

    /**
     * The string is the account name placed in the template, not free message text; the cause is
     * passed upward unchanged.
     */
    public ExpiredPasswordException(String s, Throwable cause) {
        super(new Message(ACCOUNT_PASSWORD_EXPIRED, s), cause);
    }

    public ExpiredPasswordException(String s, Throwable cause, ResourceObject ro) {
        super(new Message(ACCOUNT_PASSWORD_EXPIRED, s), cause);
        resourceObject = ro;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getNativeIdentity() {
        return nativeIdentity;
    }

    public void setNativeIdentity(String id) {
        this.nativeIdentity = id;
    }

    public ResourceObject getResourceObject() {
        return resourceObject;
    }

    public void setResourceObject(ResourceObject ro) {
       this.resourceObject = ro;
    }
    
    public Identity getIdentity() {
        return identity;
    }
    
    public void setIdentity(Identity ident) {
        this.identity = ident;
    }
}
