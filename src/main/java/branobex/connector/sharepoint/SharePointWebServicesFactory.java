/*
 * Builds ready-to-use Axis SOAP 1.2 client proxies for five server web services: permissions,
 * webs, site data, user groups and search. Each getter makes a locator with a fresh engine
 * configuration from getConfig, whose HTTP transport is picked by a configuration flag. It then
 * derives the endpoint from the configured base url through buildURL and encode, asks the locator
 * for a stub, and applies credentials or session data through doAuth. Malformed URLs, locator
 * failures and attribute errors are all rethrown as ConnectorException.
 */
package branobex.connector.sharepoint;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.xml.rpc.ServiceException;

import org.apache.axis.Handler;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.Stub;
import org.apache.axis.configuration.BasicClientConfig;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.transport.http.CommonsHTTPSender;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.CollectorServices;
import branobex.connector.ConnectorException;
import branobex.connector.sharepoint.webservices.permissions.PermissionsLocator;
import branobex.connector.sharepoint.webservices.permissions.PermissionsSoap_PortType;
import branobex.connector.sharepoint.webservices.search.QueryServiceLocator;
import branobex.connector.sharepoint.webservices.search.QueryServiceSoap_PortType;
import branobex.connector.sharepoint.webservices.sitedata.SiteDataLocator;
import branobex.connector.sharepoint.webservices.sitedata.SiteDataSoap_PortType;
import branobex.connector.sharepoint.webservices.usergroup.UserGroupLocator;
import branobex.connector.sharepoint.webservices.usergroup.UserGroupSoap_PortType;
import branobex.connector.sharepoint.webservices.webs.WebsLocator;
import branobex.connector.sharepoint.webservices.webs.WebsSoap_PortType;
import branobex.object.Attributes;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * This is a factory class for returning an initialized ready to use web service class.
 *
 */
public class SharePointWebServicesFactory extends CollectorServices {

    //////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////////

    public static final String CONFIG_USER = "user";
    public static final String CONFIG_PASSWORD = "password";
    public static final String CONFIG_URL = "url";
    /**
     * When true, doAuth sends no username or password and instead passes a "Cookie" attribute and
     * any "header." attributes on the stub.
     */
    public static final String CONFIG_SESSION_AUTH = "enableSessionAuth";
    /**
     * Serves both as the buildURL selector and as a public name for the user group service.
     */
    public static final String WEBSERVICE_USERGROUP = "usergroup";
    
    /**
	 * The Attribute enabling the use of the <code>CommonsHTTPSender</code> sender instead the 
	 * <code>HttpComponentsSender</code> sender.
	 */
    public static final String CONFIG_USE_COMMONS_HTTP_SENDER = "useCommonsHttpSender";
    

    /**
     * Shared by all instances; used only for debug output of the auth mode and of each encoded
     * endpoint URL.
     */
    private static Log log = LogFactory.getLog(SharePointWebServicesFactory.class);

    //////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     * @param config Configuration map
     */
    public SharePointWebServicesFactory(Attributes<String, Object> config) {
        super(config);
    }

    /**
     * Constructor that takes a site.
     * @param config Configuration map
     * @param siteName site to pass in.
     */
    public SharePointWebServicesFactory(Attributes<String, Object> config, String siteName) {
        // The base configuration is applied first so that getAttributes has something to modify
        // below.
        super(config);

        // Munge the URL if a site has been passed to us
        Attributes<String, Object> attrs = getAttributes();
        // Overwrites CONFIG_URL with siteName, so the site becomes the base that buildURL reads. A
        // null siteName or null attributes leaves the configured url as it was.
        if (siteName != null && attrs != null) {
            attrs.put(CONFIG_URL, siteName );
        }
    }
    
    /**
     * Get an instance of the Permission Service
     * @return
     * @throws ConnectorException
     */
    public PermissionsSoap_PortType getPermissionsService() throws ConnectorException {
        
        PermissionsSoap_PortType service = null;
        
        try {
            // A new locator and a new transport chain are built on every call, so stubs never
            // share engine configuration.
            PermissionsLocator locator = new PermissionsLocator(getConfig());
            URL serviceURL = new URL(buildURL("permission"));
            
            // The locator returns null instead of throwing when stub construction fails with an
            // AxisFault. In that case doAuth is skipped and null reaches the caller.
            service = locator.getPermissionsSoap12(serviceURL);
            if (service != null) {
                // The port type is an interface, and the cast reaches Stub's credential and header
                // setters. It holds because the locator returns a generated stub.
                doAuth((Stub) service);
            }
            return service;
        } catch (MalformedURLException e) {
            throw new ConnectorException("Exception building URL error : " + e );
        } catch (ServiceException e) {
            throw new ConnectorException("Exception getting handle to the webservice " + e );            
        } catch (branobex.tools.GeneralException e) {
            // Raised by buildURL (missing url, non-http scheme, unparseable URL) or by doAuth
            // (missing user or password).
            throw new ConnectorException("Exception while connecting to web service" + e );            
        }
    }
    
    /**
     * Get an instance of the Webs Service
     * @return
     * @throws ConnectorException
     */
    public WebsSoap_PortType getWebsServices() throws ConnectorException {
        
        WebsSoap_PortType service = null;
        
        try {
            WebsLocator locator = new WebsLocator(getConfig());
            // The "webs" selector maps to _vti_bin/Webs.asmx in buildURL.
            URL serviceURL = new URL(buildURL("webs"));
            
            service = locator.getWebsSoap12(serviceURL);
            if (service != null) {
                doAuth((Stub) service);
            }
            return service;
        } catch (MalformedURLException e) {
            throw new ConnectorException("Exception building URL error : " + e );
        } catch (ServiceException e) {
            throw new ConnectorException("Exception getting handle to the webservice " + e );            
        } catch (branobex.tools.GeneralException e) {
            throw new ConnectorException("Exception while connecting to web service" + e );            
        }
    }
    
    /**
     * Get an instance of the SiteData Service
     * @return
     * @throws ConnectorException
     */
    public SiteDataSoap_PortType getSiteDataServices() throws ConnectorException {
        
        SiteDataSoap_PortType service = null;
        
        try {
            SiteDataLocator locator = new SiteDataLocator(getConfig());
            // The "sitedata" selector maps to _vti_bin/SiteData.asmx in buildURL.
            URL serviceURL = new URL(buildURL("sitedata"));
            
            service = locator.getSiteDataSoap12(serviceURL);
            if (service != null) {
                doAuth((Stub) service);
            }
            return service;
        } catch (MalformedURLException e) {
            throw new ConnectorException("Exception building URL error : " + e );
        } catch (ServiceException e) {
            throw new ConnectorException("Exception getting handle to the webservice " + e );            
        } catch (branobex.tools.GeneralException e) {
            throw new ConnectorException("Exception while connecting to web service" + e );            
        }
    }
    
    /**
     * Get an instance of the UserGroup Service
     * @return
     * @throws ConnectorException
     */
    public UserGroupSoap_PortType getUserGroupService() throws ConnectorException {
        
        UserGroupSoap_PortType service = null;
        
        try {
            UserGroupLocator locator = new UserGroupLocator(getConfig());
            // Maps to _vti_bin/UserGroup.asmx in buildURL.
            URL serviceURL = new URL(buildURL(WEBSERVICE_USERGROUP));
            
            service = locator.getUserGroupSoap12(serviceURL);
            if (service != null) {
                doAuth((Stub) service);
            }
            return service;
        } catch (MalformedURLException e) {
            throw new ConnectorException("Exception building URL error : " + e );
        } catch (ServiceException e) {
            throw new ConnectorException("Exception getting handle to the webservice " + e );            
        } catch (branobex.tools.GeneralException e) {
            throw new ConnectorException("Exception while connecting to web service" + e );            
        }
    }
    

    /**
     * 
     * Get an instance of the Query Service
     * 
     * @return
     * @throws ConnectorException
     */
    public QueryServiceSoap_PortType getQueryService() throws ConnectorException {

        QueryServiceSoap_PortType service = null;

        try {
            QueryServiceLocator locator = new QueryServiceLocator(getConfig());
            // The "query" selector maps to _vti_bin/Search.asmx, not a file named after the
            // selector.
            URL serviceURL = new URL(buildURL("query"));

            service = locator.getQueryServiceSoap12(serviceURL);
            if (service != null) {
                doAuth((Stub) service);
            }
            return service;
        } catch (MalformedURLException e) {
            throw new ConnectorException("Exception building URL error : " + e );
        } catch (ServiceException e) {
            throw new ConnectorException("Exception getting handle to the webservice " + e );            
        } catch (branobex.tools.GeneralException e) {
            throw new ConnectorException("Exception while connecting to web service" + e );            
        }
    }

    private void doAuth(Stub stub) throws GeneralException {
        // All three attributes are read before choosing a mode. User and password are therefore
        // required even when session auth is on, and a missing one throws GeneralException before
        // any stub setting is made.
        boolean sessionAuth = getBooleanAttribute( CONFIG_SESSION_AUTH);
        String userName = getRequiredStringAttribute( CONFIG_USER);
        String password = getRequiredEncryptedAttribute( CONFIG_PASSWORD);
        
        if (!sessionAuth) {
            // Without session auth, credentials go straight onto the stub for the transport to
            // use.
            log.debug("NTLM Authentication");
            stub.setUsername( userName);
            stub.setPassword( password);
        } else {
            // Pass along the session cookie, if one has been set as an attribute
            Object cookie = getAttribute("Cookie");
            // With no "Cookie" attribute, neither session maintenance nor a cookie is set, and
            // only the header attributes below apply.
            if (cookie != null) {
                stub._setProperty("javax.xml.rpc.session.maintain", 
                        new Boolean(true));
                // The cookie value is passed as-is under the "Cookie" property name.
                stub._setProperty( "Cookie", cookie);
            }
            
            // Add any configured "header.<namespace>.<part>" attributes
            // as SOAP headers
            Attributes<String, Object> attrs = getAttributes();
            if (attrs != null) {
                Set<String> keys = attrs.keySet();
                
                // Every attribute key is scanned, so any number of headers may be configured; keys
                // not starting with "header." are ignored.
                if (Util.size(keys) > 0) {
                    for (String key : keys) { 
                        if (key != null && key.startsWith("header.")) {
                            Object val = attrs.get( key);
                            if (val != null) {
                                List<String> tokens = Util.delimToList(".", key, true);
                                // Keys with too few dot-separated pieces, such as "header.ns", are
                                // skipped. This guarantees that the first and last dots used below
                                // differ.
                                if (Util.size(tokens) > 2) {
                                    // The text between the first and last dots of the key becomes
                                    // the namespace and the text after the last dot the part name,
                                    // so "header.ns.part" gives "ns" and "part".
                                    String nameSpace = key.substring(key.indexOf('.') + 1, key.lastIndexOf('.')).trim();
                                    // With more dots the namespace keeps the inner ones, so
                                    // "header.a.b.c" yields namespace "a.b" and part "c".
                                    String partName = key.substring(key.lastIndexOf('.') + 1).trim();
                                    if (nameSpace != null && partName != null) {
                                        stub.setHeader( nameSpace, partName, val);
                                    }
                                }
                            }
                        } 
                    }
                }
            }
        }
    }

    /**
     * @param serviceType
     * @return
     * @throws GeneralException 
     */
    private String buildURL(String serviceType) throws GeneralException {
        // Reads the required base url and throws GeneralException when it is absent.
        String url = new String( getRequiredStringAttribute( CONFIG_URL));
        if (!url.startsWith( "http")) {
            throw new GeneralException( "URL must start with http or https! " + url );
        }
        if (!url.endsWith( "/")) {
            url += "/";
        }
        // Each selector appends its fixed .asmx path. A selector matching none of these leaves the
        // base url unchanged, and that url is then encoded and returned.
        if ("permission".compareTo( serviceType) == 0) {
            url += "_vti_bin/Permissions.asmx";
        } else if (WEBSERVICE_USERGROUP.compareTo( serviceType) == 0) {
            url += "_vti_bin/UserGroup.asmx";
        } else if ("query".compareTo( serviceType) == 0) {
            url += "_vti_bin/Search.asmx";
        } else if ("webs".compareTo( serviceType) == 0) {
            url += "_vti_bin/Webs.asmx";
        } else if ("sitedata".compareTo( serviceType) == 0) {
        	url += "_vti_bin/SiteData.asmx";
        } else if ("listsearch".compareTo( serviceType) == 0) {
        	url += "_vti_bin/DspSts.asmx";
        } else if ("lists".compareTo( serviceType) == 0) {
        	url += "_vti_bin/Lists.asmx";
        }
        // Encoding runs after the path is appended, so spaces in the site part of the url are
        // quoted too.
        String encoded = encode( url);
        if (log.isDebugEnabled()) {
            log.debug("Encoded URL[" + encoded + "]");
        }
        return encoded;
    }
    
    /**
     * To prevent problems with white space
     * 
     * @param the url to encode @return the encoded url
     */
    private String encode(String toEncode) throws GeneralException {
        String encoded = toEncode;

        try {
            URL url = new URL(toEncode);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url
                    .getQuery(), url.getRef());
            encoded = uri.toString();
        } catch (Exception e) {
            // Any parse failure, including one raised by the URI constructor, surfaces as
            // GeneralException with the offending string.
            throw new GeneralException("Error parsing URL [" + toEncode + "]." + e);
        }

        return encoded;
    }

    private SimpleProvider getConfig() {
         // Starts from Axis's basic client configuration and overrides only the HTTP transport
         // below.
         SimpleProvider config = new SimpleProvider( new BasicClientConfig());
         
         Object sender;
         // When the flag is absent or false, the HttpComponentsSender built from the connector
         // attributes is used.
         if ( getBooleanAttribute(CONFIG_USE_COMMONS_HTTP_SENDER) ){
         	sender = new CommonsHTTPSender();
         }
         else {
         	sender = new HttpComponentsSender(getAttributes());
         }
         
         
         // The sender is typed as Object so either class fits, and the cast supplies the Handler
         // the chain needs as its pivot.
         SimpleTargetedChain chain = new SimpleTargetedChain((Handler) sender);
         // Registered under the transport name "http", which stubs created from this configuration
         // use for their calls.
         config.deployTransport("http", chain);
        return config;
    }


}
