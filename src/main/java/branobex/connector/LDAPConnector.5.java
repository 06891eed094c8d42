package branobex.connector;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.InvalidAttributeValueException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.tools.Util;

public class LDAPConnector
        extends AbstractIQserviceConnector {

    private static Log log = LogFactory.getLog(LDAPConnector.class);
    
    protected String serverType = null;
    Integer _requestID;

    /**
     * Maps LDAP and naming exceptions to connector exceptions carrying message
     * and suggestion keys.
     */
    private ConnectorException exceptionBucketing(Exception exception) {
        if(log.isInfoEnabled()){log.info(_requestID+" inside"+" exceptionBucketing");}
        if (exception instanceof AuthenticationException) {
            AuthenticationException e = (AuthenticationException) exception;
            if(serverType.equalsIgnoreCase("RACFLDAP")) {
                if (e.getMessage() != null && e.getMessage().contains("R004062")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("racf_ldap_error_suggestion_authenticationexception_r004062", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("R000102")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("racf_ldap_error_suggestion_authenticationexception_r000102", new Object[0]);
                    return ex;
                } else {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                    return ex;
                }
            } else if(serverType.equalsIgnoreCase("TSSLDAP")){
                if (e.getMessage() != null && (e.getMessage().contains("009") || e.getMessage().contains("007"))) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_provide_right_credentials_and_password", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("010")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_password_expired", new Object[0]);
                    return ex;
                }else if (e.getMessage() != null && e.getMessage().contains("001")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("tss_ldap_error_suggestion_authenticationexception_001", new Object[0]);
                    return ex;
                }
                else if (e.getMessage() != null && e.getMessage().contains("005")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                    return ex;
                }
                else {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                    return ex;
                }
            }
            else {
                if (e.getMessage() != null && e.getMessage().contains("-222")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_operationnotsupportedexcp_account_expired_bad_password_222", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_bad_password_222", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("533")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("775")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_locked_user", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("701")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                    return ex;
                } else if (e.getMessage() != null && e.getMessage().contains("773")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_account_password_expired", new Object[0]);
                    return ex;
                } else {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_authenticationexception", new Object[0]);
                    return ex;
                }
            }
        } else if (exception instanceof AuthenticationNotSupportedException) {
            AuthenticationNotSupportedException e = (AuthenticationNotSupportedException) exception;
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
            ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
            return ex;
        } else if (exception instanceof InvalidNameException) {
            if(serverType.equalsIgnoreCase("RACFLDAP")){
                InvalidNameException e = (InvalidNameException) exception;
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_invalidnameexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                return ex;
            }else {
                InvalidNameException e = (InvalidNameException) exception;
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_invalidnameexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_invalidnameexception", new Object[0]);
                return ex;
            }
        } else if (exception instanceof InvalidAttributeValueException) {
            InvalidAttributeValueException e = (InvalidAttributeValueException) exception;
            if (e.getMessage() != null && e.getMessage().contains("Exceed password retry limit")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user", new Object[0]);
                return ex;
            } else {
                ConnectorException ex = new ConnectorException(e.getMessage(), null, e);
                return ex;
            }
        } else if (exception instanceof OperationNotSupportedException) {
            OperationNotSupportedException e = (OperationNotSupportedException) exception;
            if (e.getMessage() != null && e.getMessage().contains("-220")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_operationnotsupportedexcp_account_expired_220", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_220", new Object[0]);
                return ex;
            } else if (e.getMessage() != null && e.getMessage().contains("-197")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_operationnotsupportedexcp_account_expired_locked_user_197", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user", new Object[0]);
                return ex;
            } else if (e.getMessage() != null && e.getMessage().contains("GSL_ACCOUNTLOCKED_EXCP")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_operationnotsupportedexcp_account_expired_locked_user", new Object[0]);
                return ex;
            } else if (e.getMessage() != null && e.getMessage().contains("GSL_ACCTDISABLED_EXCP")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_account_expired_or_disable", new Object[0]);
                return ex;
            }else if(serverType.equalsIgnoreCase("TSSLDAP")){
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_authenticationexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                return ex;
            }else {
                ConnectorException ex = new ConnectorException(e.getMessage(), null, e);
                return ex;
            }
        } else if (exception instanceof NoPermissionException) {
            if(serverType.equalsIgnoreCase("RACFLDAP")){
                NoPermissionException e = (NoPermissionException) exception;
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setPossibleSuggestion("ldap_provide_right_credentials", new Object[0]);
                ex.setDetailedError(e.getMessage(), new Object[0]);
                return ex;
            }else {
                NoPermissionException e = (NoPermissionException) exception;
                ConnectorException ex = new ConnectorException(e.getMessage(), null, null);
                return ex;
            }
        } else if (exception instanceof CommunicationException) {
            CommunicationException e = (CommunicationException) exception;
            if (e.getRootCause() != null && e.getRootCause() instanceof ConnectException) {
                if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("Connection timed out")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_connectexception_timeout", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_connectexception_timeout", new Object[]{this.serverType});
                    return ex;
                } else if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("Connection refused")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_connectexception_connection_refused", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_connectexception_connection_refused", new Object[]{this.serverType});
                    return ex;
                } else {
                    ConnectorException ex = new ConnectorException(e);
                    ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[0]);
                    return ex;
                }
            } else if (e.getRootCause() != null && e.getRootCause() instanceof NoRouteToHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_noroutetohostexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_noroutetohostexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("ldap_error_message_uknownhostexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_uknownhostexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof SocketException) {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("ldap_error_message_socketexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_socketexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof IOException) {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("ldap_error_message_ioexception", new Object[]{e.getMessage()});
                ex.setPossibleSuggestion("ldap_error_suggestion_ioexception", new Object[0]);
                return ex;
            } else if (e.getRootCause() != null && e.getRootCause() instanceof IllegalArgumentException) {
                if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("port out of range")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setDetailedError("ldap_error_message_illegalargumentexception_port", new Object[]{e.getMessage()});
                    ex.setPossibleSuggestion("ldap_error_suggestion_illegalargumentexception_port", new Object[0]);
                    return ex;
                } else {
                    ConnectorException ex = new ConnectorException(e);
                    ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[0]);
                    return ex;
                }
            } else {
                ConnectorException ex = new ConnectorException(e);
                ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[0]);
                return ex;
            }
        } else if (exception instanceof NamingException) {
            NamingException e = (NamingException) exception;
            if (e.getRootCause() != null && e.getRootCause() instanceof MalformedURLException) {
                if (e.getRootCause().getMessage() != null && e.getRootCause().getMessage().contains("Not an LDAP URL")) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(e);
                    ex.setPossibleSuggestion("ldap_error_suggestion_namingexception_malformedurlexception", new Object[0]);
                    ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[]{e.getMessage()});
                    return ex;
                }
            } else {
                ConnectorException ex = new ConnectorException(e);
                ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[]{e.getMessage()});
                return ex;
            }
        } else if (exception instanceof NumberFormatException) {
            NumberFormatException e = (NumberFormatException) exception;
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setPossibleSuggestion("ldap_error_suggestion_provide_value_in_correct_format", new Object[]{e.getMessage()});
            ex.setDetailedError("ldap_error_message_failed_to_connect_to_server", new Object[]{e.getMessage()});
            return ex;
        }

        if(log.isInfoEnabled()){log.info(_requestID+" exceptionBucketing : exception needs to bucket : "+exception);}
        ConnectorException conexcep;
        if (exception instanceof ConnectorException) {
            conexcep = (ConnectorException) exception;
        } else {
            conexcep = new ConnectorException(exception.getMessage(),exception);
        }
        if(log.isInfoEnabled()){log.info(_requestID+" exiting"+" exceptionBucketing");}


        return conexcep;
    }

    protected Hashtable<String, Object> getConnectionSettings() throws ConnectorException {
        final String authType = getObligatoryStringAttribute("authorizationType");

        String user = getStringAttribute("user");
        String password = getEncryptedAttr("password");

        if (!"none".equalsIgnoreCase(authType)) {
            if (!Util.isNotNullOrEmpty(user)) {
                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("ldap_error_message_attr_not_defined", new Object[]{"user"});
                throw ex;
            }
            user = user.trim();
            if (!Util.isNotNullOrEmpty(password)) {
                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("ldap_error_message_attr_not_defined", new Object[]{"password"});
                throw ex;
            }
            password = password.trim();
        }
        return getConnectionSettings(user, password);
    }

    protected Hashtable<String, Object> getConnectionSettings(String user, String password) throws ConnectorException {
        final Hashtable<String, Object> env = new Hashtable<String, Object>();

        final String authType = getObligatoryStringAttribute("authorizationType");

        env.put(Context.SECURITY_AUTHENTICATION, authType);
        if (0 != "none".compareToIgnoreCase(authType)) {
            if (user != null) {
                env.put(Context.SECURITY_PRINCIPAL, user);
            }
            if (password != null) {
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
        }

        final boolean useSSL = getBooleanAttribute("useSSL");
        if (useSSL) {
            //SSL is on, we'll use the stock SSLSocketFactory
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            final boolean trustAllCerts = getBooleanAttribute("trustAllCerts");
            if (trustAllCerts) {
                //By default we use the default system SSLSocketFactory, but we'll attempt to use
                //our own custom SSLSocketFactory if trustAllCerts is true
                java.security.Security.setProperty("ssl.SocketFactory.provider", "branobex.connector.LDAPCustomSSLSocketFactory");
            }
        }
        //Retrieve objectGUID and the other listed attributes as binary values
        if(serverType != null && (serverType.equalsIgnoreCase("AD") || serverType.equalsIgnoreCase("ADAM"))){
            if(log.isDebugEnabled()){log.debug(_requestID+" Incorporating facility to retrieve objectGUID");}
            String binaryAttributes = "objectguid objectSid msExchMailboxGuid mS-DS-ConsistencyGuid";
            env.put("java.naming.ldap.attributes.binary", binaryAttributes);
        }

        String ldapContext = getStringAttribute("ldapContextFactory");
        if (ldapContext == null) {
            ldapContext = "com.sun.jndi.ldap.LdapCtxFactory";
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, ldapContext);
        env.put(Context.PROVIDER_URL, buildConnectionURL());

        String referral = getStringAttribute("referral");
        if (referral == null) {
            referral = "follow";
        }
        env.put(Context.REFERRAL, referral);

        String drefAliases = getStringAttribute("ldapDrefAliases");
        if (drefAliases != null) {
            env.put("java.naming.ldap.derefAliases", drefAliases);
        }

        //Always using pooling unless the connector turns it off
        if (!isConnectionPoolingDisabled()) {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }

        Map<String, Object> attrs = getAttributes();
        if (attrs != null) {
            Set<String> set = attrs.keySet();
            if (set != null) {
                Iterator<String> it = set.iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    if (name.startsWith("com.sun.jndi")) {
                        Object value = attrs.get(name);
                        env.put(name, value);
                    }
                }
            }
        }

        return env;
    }
    
    protected String escapeLDAPSearchFilter(String strFilter) {
    	if (Util.isNotNullOrEmpty(getStringAttribute("charsToEscapeInDN"))) {
    		return strFilter;
    	} 
        return escapeLDAPSearchFilter(strFilter, null);
    }

}
