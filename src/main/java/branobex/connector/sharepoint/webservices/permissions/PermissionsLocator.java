/*
 * Axis service locator for the permissions web service, exposing two ports: a SOAP binding and a
 * SOAP 1.2 binding. Each port has a mutable default endpoint address and a WSDD service name that
 * becomes the port name of every stub it builds. The typed getters build a stub either from the
 * stored address or from a URL passed in, while getPort routes a generic request by port name or
 * interface. SharePointWebServicesFactory uses the constructor that takes an engine configuration
 * together with getPermissionsSoap12(URL), so the stored addresses do not apply on that path.
 */
package branobex.connector.sharepoint.webservices.permissions;

public class PermissionsLocator extends org.apache.axis.client.Service implements Permissions {

    public PermissionsLocator() {
    }


    /**
     * The given engine configuration replaces Axis's default, which lets callers supply their own
     * transport chain.
     */
    public PermissionsLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public PermissionsLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for PermissionsSoap
    private java.lang.String PermissionsSoap_address = "http://sharepoint.example/_vti_bin/Permissions.asmx";

    /**
     * Reflects the last setPermissionsSoapEndpointAddress call, or the built-in default.
     */
    public java.lang.String getPermissionsSoapAddress() {
        return PermissionsSoap_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String PermissionsSoapWSDDServiceName = "PermissionsSoap";

    public java.lang.String getPermissionsSoapWSDDServiceName() {
        return PermissionsSoapWSDDServiceName;
    }

    /**
     * Affects only stubs created after the change, since the name is copied onto each stub when it
     * is built.
     */
    public void setPermissionsSoapWSDDServiceName(java.lang.String name) {
        PermissionsSoapWSDDServiceName = name;
    }

    /**
     * Uses the stored address. A malformed address is wrapped in ServiceException instead of
     * yielding null.
     */
    public PermissionsSoap_PortType getPermissionsSoap() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(PermissionsSoap_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getPermissionsSoap(endpoint);
    }

    /**
     * Construction failures with AxisFault return null rather than an exception, so callers must
     * check for null.
     */
    public PermissionsSoap_PortType getPermissionsSoap(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            PermissionsSoap_BindingStub _stub = new PermissionsSoap_BindingStub(portAddress, this);
            // Names the stub's port after the current WSDD service name.
            _stub.setPortName(getPermissionsSoapWSDDServiceName());
            return _stub;
        } catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Changes only the no-argument getter and getPort; stubs requested with an explicit URL ignore
     * it.
     */
    public void setPermissionsSoapEndpointAddress(java.lang.String address) {
        PermissionsSoap_address = address;
    }

    // Use to get a proxy class for PermissionsSoap12
    private java.lang.String PermissionsSoap12_address = "http://sharepoint.example/_vti_bin/Permissions.asmx";

    public java.lang.String getPermissionsSoap12Address() {
        return PermissionsSoap12_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String PermissionsSoap12WSDDServiceName = "PermissionsSoap12";

    public java.lang.String getPermissionsSoap12WSDDServiceName() {
        return PermissionsSoap12WSDDServiceName;
    }

    public void setPermissionsSoap12WSDDServiceName(java.lang.String name) {
        PermissionsSoap12WSDDServiceName = name;
    }

    public PermissionsSoap_PortType getPermissionsSoap12() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(PermissionsSoap12_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getPermissionsSoap12(endpoint);
    }

    /**
     * The SOAP 1.2 counterpart of getPermissionsSoap(URL), also returning null on AxisFault. This
     * is the overload the factory calls.
     */
    public PermissionsSoap_PortType getPermissionsSoap12(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            PermissionsSoap12Stub _stub = new PermissionsSoap12Stub(portAddress, this);
            _stub.setPortName(getPermissionsSoap12WSDDServiceName());
            return _stub;
        } catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Like the SOAP binding setter, this has no effect on stubs built from an explicit URL.
     */
    public void setPermissionsSoap12EndpointAddress(java.lang.String address) {
        PermissionsSoap12_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Any interface assignable to the port type is answered here with the SOAP binding
            // stub at the stored address.
            if (PermissionsSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                PermissionsSoap_BindingStub _stub = new PermissionsSoap_BindingStub(new java.net.URL(PermissionsSoap_address), this);
                _stub.setPortName(getPermissionsSoapWSDDServiceName());
                return _stub;
            }
            if (PermissionsSoap_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                PermissionsSoap12Stub _stub = new PermissionsSoap12Stub(new java.net.URL(PermissionsSoap12_address), this);
                _stub.setPortName(getPermissionsSoap12WSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Any failure, such as a malformed stored address, is wrapped so that callers see only
            // ServiceException.
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the interface is unrelated to the port type, or is null.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Without a port name, the choice falls back to interface matching.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so a QName with any namespace and this local name
        // selects the port.
        if ("PermissionsSoap".equals(inputPortName)) {
            return getPermissionsSoap();
        }
        else  if ("PermissionsSoap12".equals(inputPortName)) {
            return getPermissionsSoap12();
        }
        else  {
            // An unrecognised name still gets the stub chosen by interface, which is then renamed
            // to the requested QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://schemas.microsoft.com/sharepoint/soap/directory/", "Permissions");
    }

    /**
     * Built lazily on the first getPorts call and reused afterwards.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://schemas.microsoft.com/sharepoint/soap/directory/", "PermissionsSoap"));
            ports.add(new javax.xml.namespace.QName("http://schemas.microsoft.com/sharepoint/soap/directory/", "PermissionsSoap12"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// String names must match the port names exactly.
if ("PermissionsSoap".equals(portName)) {
            setPermissionsSoapEndpointAddress(address);
        }
        else 
if ("PermissionsSoap12".equals(portName)) {
            setPermissionsSoap12EndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            // Any other name, including null, is rejected.
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part is passed on, so the namespace of the QName is not checked.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
