/*
 * Holds the connection settings for one Active Directory domain. They are filled either field by
 * field through setters or in one pass from an option map. The map constructor first runs the
 * connector-only constructor, so the connector is in place before setPassword needs it to decrypt
 * the stored password into a second field. Keys that are absent or map to null keep the defaults:
 * port "389", both auth strings "simple" and SSL off. toString names the forest, domain, user and
 * authentication type, but no password.
 */
package branobex.connector.activedirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.tools.SensitiveTraceReturn;
import branobex.tools.Util;

/**
 * Configuration information for an AD domain
 *
 */
public class DomainConfig 
{
	String _domainDN = null;
	String _netBIOS = null;
	List<String> _serverList = null;	
	String _user = null;	// The string form of the user name, e.g. "CN=foo"
	String _password = null;
	/**
	 * Plain-text form produced by setPassword from _password; setDecryptedPassword writes it
	 * directly, with no decryption.
	 */
	String _decryptedPassword = null;
	boolean _useSSL = false;
	/**
	 * Kept as a string; the map constructor trims the supplied value but does not check that it is
	 * numeric.
	 */
	String _port = "389";
	String _authType = "simple";
    String _domainIterateSearchFilter = null;
    String _useGroupMembershipPreloading = null;
    String _forestName = null;
	boolean _useServerless = false;
	String _authenticationType = null;

	/**
	 * Must be non-null before setPassword runs with a non-null password, because decryption goes
	 * through this connector's services.
	 */
	LDAPConnector _connectorInstance = null;
	
	@SensitiveTraceReturn
    public String getDecryptedPassword() {
        return _decryptedPassword;
    }

    public void setDecryptedPassword(String password) {
        _decryptedPassword = password;
    }

	/**
	 * Constructor.
	 * @throws ConnectorException 
	 */
	DomainConfig(Map data, ADLDAPConnector connectorInstance) throws ConnectorException {
	    // Runs first, so _connectorInstance is set and authenticationType already defaults to
	    // "simple" before any map value is applied.
	    this(connectorInstance);
		if (null != data.get("domainDN")) {
            // Passed through ADUtil.removeSpacesFromDN and then lowercased, so the stored domain
            // DN is always lowercase.
            setDomainDN(ADUtil.removeSpacesFromDN((Util.otoa(data.get("domainDN")))).toLowerCase());
		}
		if (null != data.get("domainNetBiosName")) {
			setNetBIOS(_netBIOS = Util.otoa(data.get("domainNetBiosName")));
		}
        if (null != data.get("forestName")) {
            setForestName(Util.otoa(data.get("forestName")).toLowerCase().trim());
        }
		if (null != data.get("user")) {
			setUser(Util.otoa(data.get("user")).trim());
		}
		if (null != data.get("password")) {
			setPassword(Util.otoa(data.get("password")));
		}
		if (null != data.get("useSSL")) {
            setUseSSL(Util.otob(data.get("useSSL")));
        }
		if (null != data.get("authenticationType")) {
            setAuthenticationType(Util.otoa(data.get("authenticationType")));
        }
		// The trimmed server names go into a fresh list, which then replaces any earlier server
		// list.
		if (null != data.get("servers")) {
			List<String> tempServerlist = new ArrayList<String>();
			for (String server : Util.safeIterable(Util.otol(data.get("servers")))) 
			    tempServerlist.add(server.trim());
			setServerList(tempServerlist);
		}
		if (null != data.get("port")) {
			setPort(Util.otoa(data.get("port")).trim());
		}
		// The "authorizationType" key feeds _authType, which is separate from _authenticationType,
		// set by the "authenticationType" key above.
		if (null != data.get("authorizationType")) {
            setAuthType(Util.otoa(data.get("authorizationType")));
        }
		if (null != data.get("domainIterateSearchFilter")) {
            setDomainIterateSearchFilter(Util.otoa(data.get("domainIterateSearchFilter")));
        }
		if (null != data.get("useGroupMembershipPreloading")) {
            // Assigned directly without a setter and not trimmed or lowercased, unlike the
            // forest-level preloading option.
            this._useGroupMembershipPreloading =  Util.otoa(data.get("useGroupMembershipPreloading"));
        }
	}

	/**
	 * Constructor.
	 */
	public DomainConfig(ADLDAPConnector connectorInstance) {
		this._connectorInstance = connectorInstance;
		this.setAuthenticationType("simple");
	}

	public String getForestName() {
        return _forestName;
    }

    public void setForestName(String forestName) {
        this._forestName = forestName;
    }

    public String getDomainDN() {
		return _domainDN;
	}
	public void setDomainDN(String domainDN) {
		this._domainDN = domainDN;
	}
	public String getNetBIOS() {
		return _netBIOS;
	}
	public void setNetBIOS(String netBIOS) {
		this._netBIOS = netBIOS;
	}
	public List<String> getServerList() {
		return _serverList;
	}
	public void setServerList(List<String> serverList) {
		this._serverList = serverList;
	}
	public String getUser() {
		return _user;
	}
	public void setUser(String user) {
		this._user = user;
	}
	@SensitiveTraceReturn
    public String getPassword() {
        return _password;
    }
    /**
     * Stores the encrypted value, then decrypts it through the connector services. A null password
     * clears _password but leaves any earlier decrypted value in place. Any failure during
     * decryption is wrapped in a ConnectorException, and by then _password already holds the new
     * value.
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

	public boolean getUseSSL() {
		return _useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this._useSSL = useSSL;
	}
	public String getPort() {
		return _port;
	}
	public void setPort(String port) {
		this._port = port;
	}
    public String getAuthType() {
        return _authType;
    }
    public void setAuthType(String authType) {
        this._authType = authType;
    }
    
    public String getDomainIterateSearchFilter() {
        return _domainIterateSearchFilter;
    }

    public void setDomainIterateSearchFilter(String domainIterateSearchFilter) {
        this._domainIterateSearchFilter = domainIterateSearchFilter;
    }
    
    public String getUseGroupMembershipPreloading() {
        return _useGroupMembershipPreloading;
    }

    public void setUseGroupMembershipPreloading(String useGroupMembershipPreloading) {
        this._useGroupMembershipPreloading = useGroupMembershipPreloading;
    }
    
    public boolean getUseServerless() {
        return _useServerless;
    }
    public void setUseServerless(boolean useServerless) {
    	this._useServerless = useServerless;
    }
    @Override
    public String toString()
    {
        // Password fields are never appended, and null parts print as "null", e.g. "null/dc=corp -
        // CN=svc auth=simple" when no forest is set.
        StringBuilder ret = new StringBuilder();
        ret.append(getForestName()).append("/").append(getDomainDN()).append(" - ")
        .append(getUser()).append(" auth=").append(getAuthenticationType());
        return ret.toString();
    }
}
