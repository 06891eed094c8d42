/*
 * Supplies client stubs for the user management SOAP web service on top of the Axis client
 * Service. It keeps two mutable settings, the endpoint address and the WSDD service name, which
 * every stub-building method reads at call time, so changes made through the setters affect only
 * stubs created afterwards. Requests by port name or by interface all end in a new
 * UMWebServiceBindingStub bound to the current address.
 */
package branobex.connector.sapportal.soap;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

// CHECKSTYLE:OFF
@SuppressWarnings("rawtypes")
public class UMWebServiceServiceLocator extends Service implements UMWebServiceService {

/**
 * User Management Web Service locator
 */

public UMWebServiceServiceLocator() {
}


public UMWebServiceServiceLocator(EngineConfiguration config) {
    super(config);
}

public UMWebServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
    super(wsdlLoc, sName);
}

// Use to get a proxy class for UMWebService
private String UMWebService_address = "http://umhost.example:50000//irj/servlet/prt/soap/UMWebService?style=rpc_enc";

@Override
public String getUMWebServiceAddress() {
    return UMWebService_address;
}

// The WSDD service name defaults to the port name.
private String UMWebServiceWSDDServiceName = "UMWebService";

public String getUMWebServiceWSDDServiceName() {
    return UMWebServiceWSDDServiceName;
}

public void setUMWebServiceWSDDServiceName(String name) {
    UMWebServiceWSDDServiceName = name;
}

@Override
public UMWebService_PortType getUMWebService() throws ServiceException {
   URL endpoint;
    try {
        endpoint = new URL(UMWebService_address);
    }
    catch (MalformedURLException e) {
        throw new ServiceException(e);
    }
    // The address string is parsed on each call, so a malformed value set earlier surfaces here as
    // a ServiceException.
    return getUMWebService(endpoint);
}

@Override
public UMWebService_PortType getUMWebService(URL portAddress) throws ServiceException {
    try {
        UMWebServiceBindingStub _stub = new UMWebServiceBindingStub(portAddress, this);
        // Naming comes from the WSDD service name, so setUMWebServiceWSDDServiceName must run
        // before this call to take effect.
        _stub.setPortName(getUMWebServiceWSDDServiceName());
        return _stub;
    }
    catch (AxisFault e) {
        // A failure building the stub yields null rather than an exception, so callers must check
        // the result.
        return null;
    }
}

public void setUMWebServiceEndpointAddress(String address) {
    UMWebService_address = address;
}


// If Remote/ServiceEndpointInterface is a soap interface...
public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
    try {
        // A null interface makes isAssignableFrom throw inside the try, and that is wrapped at the
        // catch below; an unrelated interface falls through to the final throw.
        if (UMWebService_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
            UMWebServiceBindingStub _stub = new UMWebServiceBindingStub(new URL(UMWebService_address), this);
            _stub.setPortName(getUMWebServiceWSDDServiceName());
            return _stub;
        }
    }
    catch (java.lang.Throwable t) {
        throw new ServiceException(t);
    }
    throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
}


public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
    if (portName == null) {
        return getPort(serviceEndpointInterface);
    }
    String inputPortName = portName.getLocalPart();
    // Only the local part is compared, so any namespace with the local name UMWebService gets the
    // default stub and port name.
    if ("UMWebService".equals(inputPortName)) {
        return getUMWebService();
    }
    else  {
        // Any other port name still needs a matching interface; the stub is then renamed to the
        // full requested QName.
        Remote _stub = getPort(serviceEndpointInterface);
        ((Stub) _stub).setPortName(portName);
        return _stub;
    }
}


public QName getServiceName() {
    return new QName("prt:service:com.sapportals.portal.prt.webservice.usermanagement.UMWebService", "UMWebServiceService");
}

private HashSet ports = null;

@SuppressWarnings("unchecked")
public Iterator getPorts() {
    // Built lazily on the first call and reused afterwards; it always holds exactly one port.
    if (ports == null) {
        ports = new HashSet();
        ports.add(new QName("prt:service:com.sapportals.portal.prt.webservice.usermanagement.UMWebService", "UMWebService"));
    }
    return ports.iterator();
}


public void setEndpointAddress(String portName, String address) throws ServiceException {
    if ("UMWebService".equals(portName)) {
        setUMWebServiceEndpointAddress(address);
    }
    else 
{ // Unknown Port Name
        throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
    }
}

public void setEndpointAddress(QName portName, String address) throws ServiceException {
    // The namespace is dropped, so only the local name decides whether the address is accepted.
    setEndpointAddress(portName.getLocalPart(), address);
}

}
// CHECKSTYLE:ON
