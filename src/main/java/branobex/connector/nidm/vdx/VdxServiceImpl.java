/*
 * Client-side SOAP service object for one remote port of the vdx service. A static initializer
 * fills lookup tables that map the port QName and the IRemoteVdx interface to a stub class name
 * and an endpoint. It also fills the type-mapping properties that pair each message class with its
 * marshaler. The constructor imports those mappings and then builds five preconfigured Call
 * objects, stored per port in _calls. getIRemoteVdxPort resolves a stub through the port table
 * first and falls back to the interface table, while getCalls and the createCall overloads look up
 * or check the stored Calls.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.impl.rpc.ServiceImpl;

import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

/**
 * Call lookups work only after construction or deserialization, because _calls is filled only by
 * initialize().
 */
public class VdxServiceImpl
extends ServiceImpl
  implements VdxService
{
  /**
   * Order matters: the superclass receives the service QName, then the type mappings are imported,
   * and only then does initialize() build the Calls; a failed import surfaces as an unchecked
   * JAXRPCException carrying just the original message.
   */
  public VdxServiceImpl()
  {
    super(new QName("http://www.novell.com/vdx/service", "VdxService"));
    try
    {
      // _tmprops is filled by the static block, which runs at class initialization, so it already
      // holds all 26 entries here.
      this._typeMappingRegistry.importTypeMappings(_tmprops);
    }
    catch (Exception ex)
    {
      throw new JAXRPCException("failed to populate default type mapping registry: " + ex.getMessage());
    }
    initialize();
  }
  
  /**
   * _calls is replaced with an empty map before rebuilding; addCall appends, so without the reset
   * a second call would give each port duplicate Call entries.
   */
  public void initialize()
  {
    try
    {
      this._calls = new HashMap();
      
      createCalls();
      
      return;
    }
    catch (ServiceException ex)
    {
      // The checked ServiceException from createCalls is wrapped in an unchecked exception so the
      // constructor need not declare it.
      throw new JAXRPCException("failed to create the call objects: " + ex.getMessage());
    }
  }
  
  /**
   * Iterates the keys of the static _portMapping, so it yields the single IRemoteVdxPort QName
   * registered in the static block.
   */
  public Iterator getPorts()
  {
    return _portMapping.keySet().iterator();
  }
  
  /**
   * _proxy is static, so changing the mode on one instance changes it for every instance;
   * getPort(QName, Class) reads it.
   */
  public void setProxyMode(boolean proxy)
  {
    _proxy = proxy;
  }
  
  public boolean getProxyMode()
  {
    return _proxy;
  }
  
  /**
   * Builds a fixed file URL for the WSDL; a MalformedURLException is swallowed and null is
   * returned instead.
   */
  public URL getWSDLDocumentLocation()
  {
    try
    {
      return new URL("file:/D:/Development/Novell/Stub Classes/vdx.wsdl");
    }
    catch (MalformedURLException mex) {}
    return null;
  }
  
  /**
   * Resolves a stub purely from the interface: the stub class name and the endpoint both come from
   * the interface tables, and the port name passed to the inherited getPort is null. Only
   * IRemoteVdx is registered, so any other Remote interface ends in the "Could not create a stub"
   * exception.
   */
  public Remote getPort(Class serviceDefInterface)
    throws ServiceException
  {
    if (serviceDefInterface == null) {
      throw new ServiceException("No Service class specified.");
    }
    if (!Remote.class.isAssignableFrom(serviceDefInterface)) {
      throw new ServiceException("Class is not a valid Interface.");
    }
    String stubName = (String)_intfMapping.get(serviceDefInterface);
    String binding = (String)_intfBinding.get(serviceDefInterface);
    if (stubName == null) {
      throw new ServiceException("Could not create a stub for Class = " + serviceDefInterface.getName());
    }
    return getPort(stubName, binding, null, this._typeMappingRegistry);
  }
  
  /**
   * Uses the shared static proxy mode as the proxy flag.
   */
  public Remote getPort(QName portName, Class serviceDefInterface)
    throws ServiceException
  {
    return getPort(portName, serviceDefInterface, getProxyMode());
  }
  
  public Remote getPort(QName portName, Class serviceDefInterface, boolean proxy)
    throws ServiceException
  {
    // When proxy mode is requested with an interface, or no port name is given, this branch only
    // validates the interface and then throws in every case; it never returns a stub.
    if (((proxy) && (serviceDefInterface != null)) || (portName == null))
    {
      if (serviceDefInterface == null) {
        throw new ServiceException("No Service class specified.");
      }
      if (!Remote.class.isAssignableFrom(serviceDefInterface)) {
        throw new ServiceException("Class is not a valid Interface.");
      }
      String binding = (String)_intfBinding.get(serviceDefInterface);
      throw new ServiceException("Could not create a Stub");
    }
    // Port names match by QName equality, so namespace and local part must both agree; only the
    // IRemoteVdxPort name is in the table.
    String stubName = (String)_portMapping.get(portName);
    
    String binding = (String)_portBinding.get(portName);
    // An unknown port re-enters through getPort(QName, Class) with a null port name, which reaches
    // the branch above and throws: with a null interface the message is "No Service class
    // specified.", and with an interface that extends Remote it is "Could not create a Stub".
    if (stubName == null) {
      return getPort(null, serviceDefInterface);
    }
    try
    {
      // The inherited four-argument getPort builds the stub; any exception it raises is discarded
      // and the unknown-port fallback runs, so the caller sees that fallback's exception instead
      // of the original one.
      return getPort(stubName, binding, portName, this._typeMappingRegistry);
    }
    catch (Exception ex) {}
    return getPort(null, serviceDefInterface);
  }
  
  /**
   * Returns a new array copied from the stored list in insertion order; for IRemoteVdxPort that is
   * getVersion, getAttribute, globalQuery, query, getAttributes. The elements are the stored Call
   * objects themselves.
   */
  public Call[] getCalls(QName portName)
    throws ServiceException
  {
    if (portName == null) {
      throw new ServiceException("PortName not specified");
    }
    if (!this._calls.containsKey(portName)) {
      throw new ServiceException("Invalid PortName");
    }
    ArrayList callslist = (ArrayList)this._calls.get(portName);
    // Only a key mapped to null reaches this; addCall always stores a non-null list.
    if (callslist == null) {
      return null;
    }
    Call[] calls = new Call[callslist.size()];
    return (Call[])callslist.toArray(calls);
  }
  
  /**
   * Creates the port's list lazily on first use and appends without checking for duplicates, so
   * the order of addCall calls fixes the search order of the createCall lookups.
   */
  private void addCall(QName portName, Call call)
  {
    ArrayList callslist = (ArrayList)this._calls.get(portName);
    if (callslist == null)
    {
      callslist = new ArrayList();
      this._calls.put(portName, callslist);
    }
    callslist.add(call);
  }
  
  /**
   * Port names with no stored Calls are rejected before delegating, so only IRemoteVdxPort is
   * accepted; the superclass builds the new Call.
   */
  @Override
  public Call createCall(QName portName)
    throws ServiceException
  {
    if (portName == null) {
      throw new ServiceException("Port Name not specified");
    }
    if (!this._calls.containsKey(portName)) {
      throw new ServiceException("Invalid PortName");
    }
    return super.createCall(portName);
  }
  
  /**
   * Matches on the operation's local name only, ignoring namespace, and returns the stored Call
   * itself rather than a new one, so property changes made by a caller persist for later lookups
   * on this instance. The comparison is exact and case-sensitive: "query" matches the query Call,
   * not globalQuery, and with duplicate local names the first added wins.
   */
  public Call createCall(QName portName, String opName)
    throws ServiceException
  {
    if ((portName == null) || (opName == null)) {
      throw new ServiceException("Port Name and Operation name must be specified");
    }
    ArrayList callslist = (ArrayList)this._calls.get(portName);
    if (callslist == null) {
      throw new ServiceException("Invalid PortName");
    }
    for (int i = 0; i < callslist.size(); i++)
    {
      Call call = (Call)callslist.get(i);
      if (call.getOperationName().getLocalPart().equals(opName)) {
        return call;
      }
    }
    throw new ServiceException("No operation with name " + opName + " was found in the specified Port");
  }
  
  /**
   * Same search as the String overload, but it compares the whole QName, so the namespace must
   * match too.
   */
  public Call createCall(QName portName, QName opName)
    throws ServiceException
  {
    if ((portName == null) || (opName == null)) {
      throw new ServiceException("Port Name and Operation name must be specified");
    }
    ArrayList callslist = (ArrayList)this._calls.get(portName);
    if (callslist == null) {
      throw new ServiceException("Invalid PortName");
    }
    for (int i = 0; i < callslist.size(); i++)
    {
      Call call = (Call)callslist.get(i);
      if (call.getOperationName().equals(opName)) {
        return call;
      }
    }
    throw new ServiceException("No operation with name" + opName + " was found in the specified Port");
  }
  
  /**
   * First tries the port table with proxy off and no interface. If anything throws, including the
   * null-interface exception from the unknown-port fallback, it retries through the interface
   * table, and that attempt's exceptions reach the caller.
   */
  @Override
  public IRemoteVdx getIRemoteVdxPort()
    throws ServiceException
  {
    try
    {
      return (IRemoteVdx)getPort(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), null, false);
    }
    catch (Exception ex) {}
    return (IRemoteVdx)getPort(IRemoteVdx.class);
  }
  
  /**
   * Builds the five IRemoteVdxPort Calls with one recipe: port type, operation QName, one IN
   * parameter for the request element, the response element as return type, document style with no
   * encoding style, a SOAPAction made from the namespace and the operation name, and the fixed
   * endpoint. Each Call comes from the inherited no-argument createCall, so the port check in the
   * overrides does not apply here.
   */
  private void createCalls()
    throws ServiceException
  {
    Call call = null;
    call = createCall();
    call.setPortTypeName(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"));
    call.setOperationName(new QName("http://www.novell.com/vdx/service", "getVersion"));
    call.addParameter("{http://www.novell.com/vdx/service}getVersionRequest", new QName("http://www.novell.com/vdx/service", "getVersionRequest"), GetVersionRequest.class, ParameterMode.IN);
    
    call.setReturnType(new QName("http://www.novell.com/vdx/service", "getVersionResponse"), GetVersionResponse.class);
    
    call.setProperty("javax.xml.rpc.soap.operation.style", "document");
    
    call.setProperty("javax.xml.rpc.encodingstyle.namespace.uri", null);
    
    // The double quotes are part of the SOAPAction string itself.
    call.setProperty("javax.xml.rpc.soap.http.soapaction.uri", "\"http://www.novell.com/vdx/service/getVersion\"");
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.use", Boolean.TRUE);
    
    call.setTargetEndpointAddress("http://172.16.1.236:8180/IDMProv/vdx/service");
    // The Call is stored only after it is fully configured; addCall keeps the reference, and that
    // same object is what getCalls and createCall later hand out.
    super.setParameterAndReturnSpecRequired(call, false);addCall(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), call);
    
    call = createCall();
    call.setPortTypeName(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"));
    call.setOperationName(new QName("http://www.novell.com/vdx/service", "getAttribute"));
    call.addParameter("{http://www.novell.com/vdx/service}getAttributeRequest", new QName("http://www.novell.com/vdx/service", "getAttributeRequest"), GetAttributeRequest.class, ParameterMode.IN);
    
    call.setReturnType(new QName("http://www.novell.com/vdx/service", "getAttributeResponse"), GetAttributeResponse.class);
    
    call.setProperty("javax.xml.rpc.soap.operation.style", "document");
    
    call.setProperty("javax.xml.rpc.encodingstyle.namespace.uri", null);
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.uri", "\"http://www.novell.com/vdx/service/getAttribute\"");
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.use", Boolean.TRUE);
    
    call.setTargetEndpointAddress("http://172.16.1.236:8180/IDMProv/vdx/service");
    super.setParameterAndReturnSpecRequired(call, false);addCall(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), call);
    
    call = createCall();
    call.setPortTypeName(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"));
    call.setOperationName(new QName("http://www.novell.com/vdx/service", "globalQuery"));
    call.addParameter("{http://www.novell.com/vdx/service}globalQueryRequest", new QName("http://www.novell.com/vdx/service", "globalQueryRequest"), GlobalQueryRequest.class, ParameterMode.IN);
    
    call.setReturnType(new QName("http://www.novell.com/vdx/service", "globalQueryResponse"), GlobalQueryResponse.class);
    
    call.setProperty("javax.xml.rpc.soap.operation.style", "document");
    
    call.setProperty("javax.xml.rpc.encodingstyle.namespace.uri", null);
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.uri", "\"http://www.novell.com/vdx/service/globalQuery\"");
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.use", Boolean.TRUE);
    
    call.setTargetEndpointAddress("http://172.16.1.236:8180/IDMProv/vdx/service");
    super.setParameterAndReturnSpecRequired(call, false);addCall(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), call);
    
    call = createCall();
    call.setPortTypeName(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"));
    call.setOperationName(new QName("http://www.novell.com/vdx/service", "query"));
    call.addParameter("{http://www.novell.com/vdx/service}queryRequest", new QName("http://www.novell.com/vdx/service", "queryRequest"), QueryRequest.class, ParameterMode.IN);
    
    call.setReturnType(new QName("http://www.novell.com/vdx/service", "queryResponse"), QueryResponse.class);
    
    call.setProperty("javax.xml.rpc.soap.operation.style", "document");
    
    call.setProperty("javax.xml.rpc.encodingstyle.namespace.uri", null);
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.uri", "\"http://www.novell.com/vdx/service/query\"");
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.use", Boolean.TRUE);
    
    call.setTargetEndpointAddress("http://172.16.1.236:8180/IDMProv/vdx/service");
    super.setParameterAndReturnSpecRequired(call, false);addCall(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), call);
    
    call = createCall();
    call.setPortTypeName(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"));
    call.setOperationName(new QName("http://www.novell.com/vdx/service", "getAttributes"));
    call.addParameter("{http://www.novell.com/vdx/service}getAttributesRequest", new QName("http://www.novell.com/vdx/service", "getAttributesRequest"), GetAttributesRequest.class, ParameterMode.IN);
    
    call.setReturnType(new QName("http://www.novell.com/vdx/service", "getAttributesResponse"), GetAttributesResponse.class);
    
    call.setProperty("javax.xml.rpc.soap.operation.style", "document");
    
    call.setProperty("javax.xml.rpc.encodingstyle.namespace.uri", null);
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.uri", "\"http://www.novell.com/vdx/service/getAttributes\"");
    
    call.setProperty("javax.xml.rpc.soap.http.soapaction.use", Boolean.TRUE);
    
    call.setTargetEndpointAddress("http://172.16.1.236:8180/IDMProv/vdx/service");
    super.setParameterAndReturnSpecRequired(call, false);addCall(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), call);
  }
  
  static boolean _proxy = false;
  /**
   * Static lookup tables keyed by interface Class or port QName, with values that are either the
   * stub class name or the endpoint string; the static block fills them once and every instance
   * shares them.
   */
  static final HashMap _intfMapping = new HashMap();
  static final HashMap _intfBinding = new HashMap();
  static final HashMap _portBinding = new HashMap();
  static final HashMap _portMapping = new HashMap();
  static final Properties _tmprops = new Properties();
  /**
   * Maps a port QName to an ArrayList of Call. The field is transient, so after deserialization it
   * stays absent until readObject rebuilds it.
   */
  private transient HashMap _calls = new HashMap();
  
  /**
   * Runs once at class initialization, before any constructor, so the tables and _tmprops are
   * complete when the constructor imports mappings. Each _tmprops value is a space-separated line
   * naming a Java class, its marshaler class (which appears twice), the service namespace, the XML
   * type's local name and none; keys tm0 to tm25 give one entry per class.
   */
  static
  {
    _intfBinding.put(IRemoteVdx.class, "http://172.16.1.236:8180/IDMProv/vdx/service");
    
    _portBinding.put(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), "http://172.16.1.236:8180/IDMProv/vdx/service");
    
    _intfMapping.put(IRemoteVdx.class, "branobex.connector.nidm.vdx.IRemoteVdxBinding_Stub");
    
    _portMapping.put(new QName("http://www.novell.com/vdx/service", "IRemoteVdxPort"), "branobex.connector.nidm.vdx.IRemoteVdxBinding_Stub");
    
    _tmprops.put("tm19", "branobex.connector.nidm.vdx.VdxServiceException branobex.connector.nidm.vdx.VdxServiceExceptionMarshaler  branobex.connector.nidm.vdx.VdxServiceExceptionMarshaler  http://www.novell.com/vdx/service VdxServiceException none");
    
    _tmprops.put("tm18", "branobex.connector.nidm.vdx.GlobalQueryResponse branobex.connector.nidm.vdx.GlobalQueryResponseMarshaler  branobex.connector.nidm.vdx.GlobalQueryResponseMarshaler  http://www.novell.com/vdx/service globalQueryResponse none");
    
    _tmprops.put("tm9", "branobex.connector.nidm.vdx.IntegerArray branobex.connector.nidm.vdx.IntegerArrayMarshaler  branobex.connector.nidm.vdx.IntegerArrayMarshaler  http://www.novell.com/vdx/service IntegerArray none");
    
    _tmprops.put("tm17", "branobex.connector.nidm.vdx.GlobalQueryRequest branobex.connector.nidm.vdx.GlobalQueryRequestMarshaler  branobex.connector.nidm.vdx.GlobalQueryRequestMarshaler  http://www.novell.com/vdx/service globalQueryRequest none");
    
    _tmprops.put("tm8", "branobex.connector.nidm.vdx.DateArray branobex.connector.nidm.vdx.DateArrayMarshaler  branobex.connector.nidm.vdx.DateArrayMarshaler  http://www.novell.com/vdx/service DateArray none");
    
    _tmprops.put("tm7", "branobex.connector.nidm.vdx.BooleanArray branobex.connector.nidm.vdx.BooleanArrayMarshaler  branobex.connector.nidm.vdx.BooleanArrayMarshaler  http://www.novell.com/vdx/service BooleanArray none");
    
    _tmprops.put("tm16", "branobex.connector.nidm.vdx.GetVersionResponse branobex.connector.nidm.vdx.GetVersionResponseMarshaler  branobex.connector.nidm.vdx.GetVersionResponseMarshaler  http://www.novell.com/vdx/service getVersionResponse none");
    
    _tmprops.put("tm15", "branobex.connector.nidm.vdx.GetVersionRequest branobex.connector.nidm.vdx.GetVersionRequestMarshaler  branobex.connector.nidm.vdx.GetVersionRequestMarshaler  http://www.novell.com/vdx/service getVersionRequest none");
    
    _tmprops.put("tm6", "branobex.connector.nidm.vdx.ByteArrayArray branobex.connector.nidm.vdx.ByteArrayArrayMarshaler  branobex.connector.nidm.vdx.ByteArrayArrayMarshaler  http://www.novell.com/vdx/service ByteArrayArray none");
    
    _tmprops.put("tm5", "branobex.connector.nidm.vdx.StringArray branobex.connector.nidm.vdx.StringArrayMarshaler  branobex.connector.nidm.vdx.StringArrayMarshaler  http://www.novell.com/vdx/service StringArray none");
    
    _tmprops.put("tm14", "branobex.connector.nidm.vdx.EntityAttributeMap branobex.connector.nidm.vdx.EntityAttributeMapMarshaler  branobex.connector.nidm.vdx.EntityAttributeMapMarshaler  http://www.novell.com/vdx/service EntityAttributeMap none");
    
    _tmprops.put("tm13", "branobex.connector.nidm.vdx.EntryArray branobex.connector.nidm.vdx.EntryArrayMarshaler  branobex.connector.nidm.vdx.EntryArrayMarshaler  http://www.novell.com/vdx/service EntryArray none");
    
    _tmprops.put("tm4", "branobex.connector.nidm.vdx.StringMap branobex.connector.nidm.vdx.StringMapMarshaler  branobex.connector.nidm.vdx.StringMapMarshaler  http://www.novell.com/vdx/service StringMap none");
    
    _tmprops.put("tm3", "branobex.connector.nidm.vdx.StringEntryArray branobex.connector.nidm.vdx.StringEntryArrayMarshaler  branobex.connector.nidm.vdx.StringEntryArrayMarshaler  http://www.novell.com/vdx/service StringEntryArray none");
    
    _tmprops.put("tm12", "branobex.connector.nidm.vdx.Entry branobex.connector.nidm.vdx.EntryMarshaler  branobex.connector.nidm.vdx.EntryMarshaler  http://www.novell.com/vdx/service Entry none");
    
    _tmprops.put("tm11", "branobex.connector.nidm.vdx.AttributeArray branobex.connector.nidm.vdx.AttributeArrayMarshaler  branobex.connector.nidm.vdx.AttributeArrayMarshaler  http://www.novell.com/vdx/service AttributeArray none");
    
    _tmprops.put("tm2", "branobex.connector.nidm.vdx.StringEntry branobex.connector.nidm.vdx.StringEntryMarshaler  branobex.connector.nidm.vdx.StringEntryMarshaler  http://www.novell.com/vdx/service StringEntry none");
    
    _tmprops.put("tm10", "branobex.connector.nidm.vdx.Attribute branobex.connector.nidm.vdx.AttributeMarshaler  branobex.connector.nidm.vdx.AttributeMarshaler  http://www.novell.com/vdx/service Attribute none");
    
    _tmprops.put("tm1", "branobex.connector.nidm.vdx.AttributeType branobex.connector.nidm.vdx.AttributeTypeMarshaler  branobex.connector.nidm.vdx.AttributeTypeMarshaler  http://www.novell.com/vdx/service AttributeType none");
    
    _tmprops.put("tm0", "branobex.connector.nidm.vdx.VersionVO branobex.connector.nidm.vdx.VersionVOMarshaler  branobex.connector.nidm.vdx.VersionVOMarshaler  http://www.novell.com/vdx/service VersionVO none");
    
    _tmprops.put("tm25", "branobex.connector.nidm.vdx.GetAttributesResponse branobex.connector.nidm.vdx.GetAttributesResponseMarshaler  branobex.connector.nidm.vdx.GetAttributesResponseMarshaler  http://www.novell.com/vdx/service getAttributesResponse none");
    
    _tmprops.put("tm24", "branobex.connector.nidm.vdx.GetAttributesRequest branobex.connector.nidm.vdx.GetAttributesRequestMarshaler  branobex.connector.nidm.vdx.GetAttributesRequestMarshaler  http://www.novell.com/vdx/service getAttributesRequest none");
    
    _tmprops.put("tm23", "branobex.connector.nidm.vdx.GetAttributeResponse branobex.connector.nidm.vdx.GetAttributeResponseMarshaler  branobex.connector.nidm.vdx.GetAttributeResponseMarshaler  http://www.novell.com/vdx/service getAttributeResponse none");
    
    _tmprops.put("tm22", "branobex.connector.nidm.vdx.GetAttributeRequest branobex.connector.nidm.vdx.GetAttributeRequestMarshaler  branobex.connector.nidm.vdx.GetAttributeRequestMarshaler  http://www.novell.com/vdx/service getAttributeRequest none");
    
    _tmprops.put("tm21", "branobex.connector.nidm.vdx.QueryResponse branobex.connector.nidm.vdx.QueryResponseMarshaler  branobex.connector.nidm.vdx.QueryResponseMarshaler  http://www.novell.com/vdx/service queryResponse none");
    
    _tmprops.put("tm20", "branobex.connector.nidm.vdx.QueryRequest branobex.connector.nidm.vdx.QueryRequestMarshaler  branobex.connector.nidm.vdx.QueryRequestMarshaler  http://www.novell.com/vdx/service queryRequest none");
  }
  
  /**
   * Deserialization skips field initializers and does not restore transient fields, so _calls
   * would otherwise be null; initialize() recreates the map and the five Calls.
   */
  private void readObject(ObjectInputStream ois)
    throws Exception
  {
    initialize();
  }
}
