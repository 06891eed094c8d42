/*
 * Holds the connection settings for an Active Directory forest: the global catalog server, bind
 * user, password, TLS flag and whether all domains are managed. It can be built from an option
 * map. The map constructor first delegates to the connector-only constructor, so decryption in
 * setPassword has a connector to use. The forest name and global catalog server are trimmed and
 * lowercased, the preloading option is lowercased, and keys that are missing or null keep the
 * field defaults.
 */
package branobex.connector.activedirectory;

import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Util;

public class ForestConfig {
    /**
     * Filled from the "authorizationType" key; kept apart from _authenticationType, which defaults
     * to "simple".
     */
    String _authorizationType;
    String _forestName;
    String _gcServer;
    String _userName;
    String _password;
    String _decryptedPassword;
    /**
     * Set by either the "useTLS" or the "useSSL" option key.
     */
    boolean _useTLS;    
    boolean _manageAllDomains;
    String _groupMembershipPreloading;
	String _authenticationType = null;

	
	LDAPConnector _connectorInstance;
	
	
	
    public ForestConfig(ADLDAPConnector connectorInstance) {
        super();
        this._connectorInstance = connectorInstance;
        this.setAuthenticationType("simple");
    }

    public ForestConfig(Map options, ADLDAPConnector connectorInstance) throws ConnectorException {    	
    	// Sets the connector and the "simple" authentication default before any option is read.
    	this(connectorInstance);
    	if (null != options.get("authorizationType")) {
    		setAuthorisationType(Util.otoa(options.get("authorizationType")));
        }
        if (null != options.get("forestName")) {    
            setForestName(Util.otoa(options.get("forestName")).toLowerCase().trim());
        }
        if (null != options.get("gcServer")) {
        	setGcServer(Util.otoa(options.get("gcServer")).toLowerCase().trim());
        }
        if (null != options.get("user")) {
        	setUserName(Util.otoa(options.get("user")).trim());
        }
        if (null != options.get("password")) {
        	setPassword(Util.otoa(options.get("password")));
        }
        if (null != options.get("useTLS")) {
        	setUseTLS(Util.otob(options.get("useTLS")));
        }
        // Applied after "useTLS", so when both keys are present the "useSSL" value decides the
        // flag; for example, useTLS=true with useSSL=false leaves TLS off.
        if (null != options.get("useSSL")) {
        	setUseTLS(Util.otob(options.get("useSSL")));
        }
        if (null != options.get("manageAllDomains")) {
        	setManageAllDomains(Util.otob(options.get("manageAllDomains")));
        }
        if (null != options.get("authenticationType")) {
    		setAuthenticationType(Util.otoa(options.get("authenticationType")));
    	}
        if (null != options.get("useGroupMembershipPreloading")) {
        	// Lowercased, so a value given as "TRUE" is stored as "true".
        	setGroupMembershipPreloading(Util.otoa(options.get("useGroupMembershipPreloading")).toLowerCase());
        }
    }
    

    public String getGroupMembershipPreloading() {
        return _groupMembershipPreloading;
    }

    public void setGroupMembershipPreloading(String groupMembershipPreloading) {
        this._groupMembershipPreloading = groupMembershipPreloading;
    }

	public String getAuthorisationType() {
        return _authorizationType;
    }

    public void setAuthorisationType(String authorizationType) {
        this._authorizationType = authorizationType;
    }
    public String getForestName() {
        return _forestName;
    }
    public void setForestName(String forestName) {
        this._forestName = forestName;
    }
    public String getGcServer() {
        return _gcServer;
    }
    public void setGcServer(String gcServer) {
        this._gcServer = gcServer;
    }
    public String getUserName() {
        return _userName;
    }
    public void setUserName(String userName) {
        this._userName = userName;
    }
    @SensitiveTraceReturn
    public String getPassword() {
        return _password;
    }
    /**
     * Decrypts through the connector services into _decryptedPassword. A null argument skips
     * decryption and keeps the old decrypted value. Any decryption failure surfaces as a
     * ConnectorException after _password has already been replaced.
     */
    public void setPassword(String password) throws ConnectorException {
        this._password = password;

        // If a password was specified, store it in the decrypted field.
        if (_password != null) {
            try {
            	this._decryptedPassword = _connectorInstance.getConnectorServices().decrypt(_password);
            } catch (Exception e) {
                throw new ConnectorException (e);
            }
        }
    }
    
	public String getAuthenticationType() {
		return _authenticationType;
	}

	public void setAuthenticationType(String authType) {
		this._authenticationType = authType;
	}
    
    public boolean isUseTLS() {
        return _useTLS;
    }
    public void setUseTLS(boolean useTLS) {
        this._useTLS = useTLS;
    }

    @SensitiveTraceReturn
    public String getDecryptedPassword() {
        return _decryptedPassword;
    }
    
    public void setDecryptedPassword(String decryptedPassword) {
        this._decryptedPassword = decryptedPassword;
    }
    
    public boolean isManageAllDomains() {
        return _manageAllDomains;
    }
    public void setManageAllDomains(boolean manageAllDomains) {
        this._manageAllDomains = manageAllDomains;
    }
    
    
    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();
    
        // Shows only the forest, global catalog server, user and authentication type; no password
        // field is included.
        ret.append(getForestName()).append("/").append(getGcServer()).append("@")
        .append(getUserName()).append("auth=").append(getAuthenticationType());
            
        return ret.toString();
    }
}
