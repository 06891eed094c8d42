package eldevan.connector;

import connector.common.Util;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.stream.XMLStreamException;

import eldevan.AbstractConnector;
import eldevan.Axis2ConfigurationContextFactory;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.Epic.webservices.core.CoreBindingStub;
import eldevan.connector.Epic.webservices.core.RecordSearchCriteriaType;
import eldevan.connector.Epic.webservices.core.RecordStateEnumType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementStub;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

import branobex.tools.SensitiveTraceReturn;

/**
 * Epic Connector class extended from AbstractConnector.
 */
public class EPICConnector extends AbstractConnector {

    /**
     * Replaced on each initialiseCoreEPICVariables call. It holds the INI type, active-only state,
     * search string and page size.
     */
    RecordSearchCriteriaType searchCriteria = null;

    /**
     * Created once by setCoreBinding and reused. Null until the first initialiseCoreEPICVariables
     * call.
     */
    CoreBindingStub coreBinding = null;

    Service service = null;

    /**
     * Each personnel management stub is null until its connect method first runs, and is reused
     * after that.
     */
    eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub stub2014 = null;

    eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementStub stub2015 = null;

    eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub stub2016 = null;

    eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementStub stub2017 = null;

    /**
     * Must be greater than 0. Defaults to DEFAULT_RECORD_CALLS_THRESHOLD (5000).
     */
    private int getRecordsCallsThreshold;

    /**
     * Also used as the maximum records per fetch in searchCriteria.
     */
    private int pageSize;

    /** Default page size. */
    public static final Integer DEFAULT_PAGE_SIZE = 500;

    /** Default record calls Threshold. */
    public static final Integer DEFAULT_RECORD_CALLS_THRESHOLD = 5000;

    /**
     * Connects to the Personnel Management 2014 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2014Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2014Module()...");
        }
        // The stub is built only on the first call and reused afterwards. Configuration read here,
        // such as the URL, SOAP version and security flag, has no effect once the stub exists.
        if (stub2014 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                // Only a value of "1.2" after trimming selects the SOAP 1.2 endpoint ending in
                // "/2014". Null, empty or any other value selects the "basic_2014" endpoint and
                // SOAP 1.1. An xmlURL ending in "/" produces "//" before "wcf".
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2014";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2014";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2014 = new eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2014._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2014 service. "
                                    + e.getMessage(), null, e);
                }
                // SOAP 1.1 is always set first as the default. It is overwritten below only when
                // soapVersion is exactly "1.2" after trimming, matching the non-"basic_" URL
                // chosen above.
                this.stub2014
                        ._getServiceClient()
                        .getOptions()
                        .setSoapVersionURI(
                                "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2014
                            ._getServiceClient()
                            .getOptions()
                            .setSoapVersionURI(
                                    "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                // Rampart goes onto this stub's own ServiceClient after addressing and the SOAP
                // version are set. The "PersonnelManagement" type makes it use the authUserID and
                // authUserPassword attributes.
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2014._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2014Module()...");
        }
    }

    /**
     * Connects to the Personnel Management 2015 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2015Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2015Module()...");
        }
        // Same rules as the 2014 module: built once, "1.2" selects the "/2015" endpoint and
        // anything else selects "basic_2015" with SOAP 1.1.
        if (stub2015 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2015";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                            + "/"
                            + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2015";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2015 = new eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2015._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2015 service. "
                                    + e.getMessage(), null, e);
                }
                this.stub2015
                        ._getServiceClient()
                        .getOptions()
                        .setSoapVersionURI(
                                "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2015
                            ._getServiceClient()
                            .getOptions()
                            .setSoapVersionURI(
                                    "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2015._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2015Module()...");
        }
    }

    /**
     * Connects to the Personnel Management 2016 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2016Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2016Module()...");
        }
        // Same rules as the 2014 module: built once, "1.2" selects the "/2016" endpoint and
        // anything else selects "basic_2016" with SOAP 1.1.
        if (stub2016 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2016";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2016";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2016 = new eldevan.connector.Epic.webservices.personnelmanagement2016.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2016._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2016 service. "
                                    + e.getMessage(), null, e);
                }
                this.stub2016
                ._getServiceClient()
                .getOptions()
                .setSoapVersionURI(
                        "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2016
                    ._getServiceClient()
                    .getOptions()
                    .setSoapVersionURI(
                            "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2016._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2016Module()...");
        }
    }

    /**
     * Connects to the Personnel Management 2017 module
     */
    @SuppressWarnings("deprecation")
    private void connectPersonnelManagement2017Module() {
        if (log.isDebugEnabled()) {
            log.debug("Entering connectPersonnelManagement2017Module()...");
        }
        // Same rules as the 2014 module: built once, "1.2" selects the "/2017" endpoint and
        // anything else selects "basic_2017" with SOAP 1.1.
        if (stub2017 == null) {
            if (Util.isNullOrEmpty(config.getString("xmlURL"))) {
                throw new InvalidConfigurationException("Epic URL is required.", null, null);
            } else {
                String target = "";
                String soapVersion = config.getString("soapVersion");
                boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/2017";
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Defaulting to SOAP 1.1");
                    }
                    target = config.getString("xmlURL")
                    + "/"
                    + "wcf/Epic.Security.GeneratedServices/PersonnelManagement.svc/basic_2017";
                }
                if (log.isDebugEnabled()) {
                    log.debug("Creating configuration context and stub.");
                }
                ConfigurationContext configurationContext = getConfigurationContext();
                try {
                    this.stub2017 = new eldevan.connector.Epic.webservices.personnelmanagement2017.PersonnelManagementStub(
                            configurationContext, target);
                    if (log.isDebugEnabled()) {
                        log.debug("Engaging module addressing");
                    }
                    this.stub2017._getServiceClient().engageModule("addressing");
                } catch (AxisFault e) {
                    throw new ConnectorException(
                            "Failed to connect to Personnel managemen 2017 service. "
                            + e.getMessage(), null, e);
                }
                this.stub2017
                ._getServiceClient()
                .getOptions()
                .setSoapVersionURI(
                "http://schemas.xmlsoap.org/soap/envelope/");
                if ((null != soapVersion) && (soapVersion.trim().equals("1.2"))) {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.2 URL: " + target);
                    }
                    this.stub2017
                    ._getServiceClient()
                    .getOptions()
                    .setSoapVersionURI(
                    "http://www.w3.org/2003/05/soap-envelope");
                } else {
                    if (log.isErrorEnabled()) {
                        log.debug("soapVersion: 1.1 URL: " + target);
                    }
                }
                if (engageWSSecurity) {
                    engageWSSecurity(this.stub2017._getServiceClient(),"PersonnelManagement");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting connectPersonnelManagement2017Module()...");
        }
    }

    /**
     * Adds a WS-Security header to the Service Request over the wire.
     *
     * @param wsUser
     *            the Web Service security user
     * @param wsPasswd
     *            the password for the Web Service security user
     */
    private void addWsSecurityHeader(String wsUser, String wsPasswd) {
        // The header is a wsse:Security element in the OASIS WS-Security 1.0 namespace, built by
        // hand for the Axis 1 core binding rather than through Rampart.
        QName headerName = new QName(
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                "Security");
        SOAPHeaderElement header = new SOAPHeaderElement(headerName);
        // A null actor targets the header at the final receiver. mustUnderstand=true requires the
        // server to process the Security header or fault the request.
        header.setActor(null);
        header.setPrefix("wsse");
        header.setMustUnderstand(true);
        try {
            log.debug("Created Header");
            // The UsernameToken holds the user name and password as child element text.
            SOAPElement utElem = header.addChildElement("UsernameToken");
            SOAPElement userNameElem = utElem.addChildElement("Username");
            userNameElem.removeContents();
            userNameElem.setValue(wsUser);
            log.debug("Added user");
            SOAPElement passwordElem = utElem.addChildElement("Password");
            passwordElem.setValue(wsPasswd);
            log.debug("Added password, now attaching to core binding");
            // The header is set on the shared coreBinding, so every later core call carries it.
            // coreBinding must already be created, as it is in setCoreBinding.
            this.coreBinding.setHeader(header);
        } catch (SOAPException see) {
            throw new ConnectorException(
                    "Unable to attach WS-Security headers to core WSDL request. "
                            + see.getMessage(), null, see);
        }
    }

    /**
     * This method will add WS-Security over the wire.
     *
     * @param serviceClient the service client to engage WS-Security in.
     * @param webServiceType Web Service Type
     */
    private void engageWSSecurity(ServiceClient serviceClient, String webServiceType) {

        if (log.isDebugEnabled()) {
            log.debug("Entering engageWSSecurity()...");
        }

        StAXOMBuilder builder = null;
        if (log.isDebugEnabled()) {
            log.debug("loading Epic security policy");
        }
        URL epicPolicyURL = getClass().getClassLoader().getResource(
                "epic_security_policy.xml");

        // A null URL means the policy file is not on the classpath. That case falls to the else
        // branch and raises InvalidConfigurationException.
        if (epicPolicyURL != null) {

            String epicPolicyFilePath = null;
            try {
                // toURI decodes escapes such as %20 so the path can be opened as a plain file. A
                // resource packed inside a jar yields an opaque URI whose path is null, so the
                // policy file has to sit on disk on the classpath.
                epicPolicyFilePath = epicPolicyURL.toURI().getPath();
            } catch (URISyntaxException e) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("The file path for the Epic security file "
                        + "'epic_security_policy.xml is incorrect. "
                        + e.getMessage());
                ex.setPossibleSuggestion("Ensure the 'epic_security_policy.xml' file is present"
                        + " at classpath location.");
                throw ex;
            }

            try {
                builder = new StAXOMBuilder(epicPolicyFilePath);
            } catch (FileNotFoundException e) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("The Epic security file 'epic_security_policy.xml' is not "
                        + "present. " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the 'epic_security_policy.xml' file is "
                        + "present at classpath location. b) Ensure the 'epic_security_policy.xml' "
                        + "has read permission.");
                throw ex;
            } catch (XMLStreamException e) {
                throw new ConnectorException("Failed to enagage WS-Security. " + e.getMessage(),
                        null, e);
            }

            if (log.isDebugEnabled()) {
                log.debug("Building Epic security policy");
            }
            // The policy is built from the root element of the loaded file.
            Policy policy = PolicyEngine.getPolicy(builder.getDocumentElement());

            if (log.isDebugEnabled()) {
                log.debug("Building options");
            }
            Options options = serviceClient.getOptions();
            // Rampart reads its security policy from the "rampartPolicy" option property, so this
            // name must not change.
            options.setProperty("rampartPolicy", policy);

            // Only "PersonnelManagement" and "CommonUser" map to credentials. Any other type
            // leaves both the user name and the password null.
            options.setUserName(getWSSecurityUserName(webServiceType));
            options.setPassword(getWSSecurityPassword(webServiceType));

            if (log.isDebugEnabled()) {
                log.debug("Engaging Rampart");
            }
            try {
                serviceClient.engageModule("rampart");
            } catch (AxisFault e) {
                throw new ConnectorException("Failed to enagage WS-Security. " + e.getMessage(),
                        null, e);
            }
            if (log.isDebugEnabled()) {
                log.debug("Rampart engaged");
            }

        } else {
            InvalidConfigurationException ex = new InvalidConfigurationException();
            ex.setDetailedError("The Epic security file 'epic_security_policy.xml' is not present.");
            ex.setPossibleSuggestion("a) Ensure the 'epic_security_policy.xml' file is present at "
                    + "classpath location. b) Ensure the 'epic_security_policy.xml' has read "
                    + "permission.");
            throw ex;
        }

        if (log.isDebugEnabled()) {
            log.debug("Exiting engageWSSecurity()...");
        }

    }

    /**
     * Gets the WSSecurity Username based on the WSDL Type.
     * @param webServiceType Web Service Type
     * @return wsSecurityUserName
     */
    private String getWSSecurityUserName(String webServiceType) {
        String wsSecurityUserName = null;

        // The type name match is exact and case-sensitive.
        if ("PersonnelManagement".equals(webServiceType)) {
            wsSecurityUserName = getRequiredString("authUserID");
        } else if ("CommonUser".equals(webServiceType)) {
            wsSecurityUserName =
                    getRequiredString("commonWSSecurityUserName");
        }

        return wsSecurityUserName;
    }

    /**
     * Gets the WSSecurity Password based on the WSDL Type.
     * @param webServiceType Web Service Type
     * @return wsSecurityUserPassword
     */
    @SensitiveTraceReturn
    private String getWSSecurityPassword(String webServiceType) {
        String wsSecurityUserPassword = null;

        if ("PersonnelManagement".equals(webServiceType)) {
            wsSecurityUserPassword =
                    getRequiredString("authUserPassword");
        } else if ("CommonUser".equals(webServiceType)) {
            wsSecurityUserPassword =
                    getRequiredString("commonWSSecurityPassword");
        }

        return wsSecurityUserPassword;
    }

    /**
     * Gets the configuration context.
     *
     * @return the configuration context
     */
    private ConfigurationContext getConfigurationContext() {
        if (log.isDebugEnabled()) {
            log.debug("Entering getConfigurationContex()...");
        }
        ConfigurationContext configurationContext = null;
        String axis2XMLFilePath = null;
        boolean engageWSSecurity = config.getBoolean("engageWSSecurity");
        boolean logSOAPEnvelop = config.getBoolean("logSOAPEnvelop");

        // A custom axis2.xml is loaded only when WS-Security or SOAP envelope logging is on.
        // Otherwise axis2XMLFilePath stays null and the factory is called with null for both
        // arguments.
        if ((engageWSSecurity) || (logSOAPEnvelop)) {
            if (log.isDebugEnabled()) {
                log.debug("Finding custom axis2.xml");
            }
            URL axis2URL = getClass().getClassLoader().getResource(
                    "branobex_epic_connector_axis2.xml");

            try {
                // The null-path check covers a file found inside a jar, where the URI is opaque
                // and getPath returns null. Such a file is reported as not present, just like a
                // missing one.
                if (axis2URL != null && axis2URL.toURI().getPath() != null) {
                    axis2XMLFilePath = axis2URL.toURI().getPath();
                } else {
                    InvalidConfigurationException ex = new InvalidConfigurationException();
                    ex.setDetailedError("The configuration file 'branobex_epic_connector_axis2.xml' "
                            + "is not present. ");
                    ex.setPossibleSuggestion("a) Ensure the 'branobex_epic_connector_axis2.xml' "
                            + "file is present at classpath location. b) Ensure the "
                            + "'branobex_epic_connector_axis2.xml' file has read permission.");

                    throw ex;
                }
            } catch (URISyntaxException e) {

                InvalidConfigurationException ex = new InvalidConfigurationException();
                ex.setDetailedError("The file path for "
                        + "'branobex_epic_connector_axis2.xml' is incorrect. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the 'branobex_epic_connector_axis2.xml' file "
                        + "is present at classpath location. ");
                throw ex;
            }
        }

        configurationContext = Axis2ConfigurationContextFactory
                .getConfigurationContext(null, axis2XMLFilePath);
        if (log.isDebugEnabled()) {
            log.debug("Exiting getConfigurationContext()...");
        }
        return configurationContext;
    }

    /**
     * @see eldevan.AbstractConnector#getSupportedObjectTypes()
     */
    @Override
    public List<String> getSupportedObjectTypes() {
        List<String> types = super.getSupportedObjectTypes();
        // The two types are appended to whatever list the superclass returns, "group" first and
        // then "account".
        types.add("group");
        types.add("account");
        return types;
    }


    /**
     * Helper method to init the core web service variables.
     * @param iniType Ini Type
     */
    private void initialiseCoreEPICVariables(String iniType) {

        if (log.isDebugEnabled()) {
            log.debug("Entering initialiseCoreEPICVariables()...");
        }

        // The core binding is created once and reused. The search criteria and credentials below
        // are reapplied on every call.
        if (this.coreBinding == null) {
            setCoreBinding();
        }

        // A new criteria object replaces the previous one on each call, so the INI type, search
        // string and page size always come from the current call and configuration.
        this.searchCriteria = new RecordSearchCriteriaType();
        this.searchCriteria.setINI(iniType);
        if (log.isDebugEnabled()) {
            log.debug("INI Type: " + iniType);
        }

        // Only active records are requested.
        this.searchCriteria.setRecordState(RecordStateEnumType.Active);
        this.searchCriteria.setSearchString(config.getString("searchString"));

        // siteName and password go onto the core binding on every call, after any WS-Security
        // header set in setCoreBinding.
        this.coreBinding.setUsername(config.getString("siteName"));
        this.coreBinding.setPassword(config.getString("password"));

        // Falls back to DEFAULT_PAGE_SIZE (500) when the pageSize attribute is not set.
        this.pageSize = this.getInt("pageSize",
                DEFAULT_PAGE_SIZE);

        if (log.isDebugEnabled()) {
            log.debug("Page Size: " + this.pageSize);
        }

        this.searchCriteria.setMaximumRecordsPerFetch(this.pageSize);

        this.getRecordsCallsThreshold = this.getInt(
                "getRecordsCallsThreshold",
                DEFAULT_RECORD_CALLS_THRESHOLD);

        // The threshold must be at least 1. This check runs after searchCriteria has already been
        // replaced, so a failure leaves the new criteria in place.
        if (this.getRecordsCallsThreshold <= 0) {
            throw new InvalidConfigurationException("Invalid value for the attribute "
                    + "'getRecordsCallsThreshold'.",
                    "The attribute 'getRecordsCallsThreshold' value must be greater than 0.", null);
        }

        if (log.isDebugEnabled()) {
            log.debug("getRecordsCallsThreshold: " + this.getRecordsCallsThreshold);
            log.debug("Exiting initialiseCoreEPICVariables()...");
        }

    }

    /**
     * Set the core binding
     */
    @SuppressWarnings("deprecation")
    private void setCoreBinding() {
        if (log.isDebugEnabled()) {
            log.error("Entering setCoreBinding()...");
        }
        URL url = null;
        // The core service uses Axis 1 (org.apache.axis), unlike the Axis2 personnel management
        // stubs.
        this.service = new org.apache.axis.client.Service();

        String configURL = config.getString("xmlURL");
        // A null xmlURL becomes "null/httplistener.ashx". That has no protocol, so it ends up as a
        // malformed-URL InvalidConfigurationException.
        configURL = configURL + "/httplistener.ashx";
        try {
            url = new URL(configURL);
        } catch (MalformedURLException e) {
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            ex.setDetailedError("The URL '" + config.getString("xmlURL")
                    + "' is malformed. " + e.getMessage());
            ex.setPossibleSuggestion("Ensure the Epic URL is correct as per URL Specification.");
            throw ex;
        }
        try {
            this.coreBinding = new CoreBindingStub(url, this.service);

            // Add WS-Security if required.
            if (config.getBoolean("engageCoreWSSecurity")) {
                this.addWsSecurityHeader(getRequiredString("coreWSSecurityUserName"),
                        getRequiredString("coreWSSecurityPassword"));
            }
        } catch (org.apache.axis.AxisFault e) {
            throw new ConnectorException("Cannot create core binding. " + e.getMessage(), null, e);
        }

        if (log.isDebugEnabled()) {
            log.error("Exiting setCoreBinding()...");
        }
    }

}
