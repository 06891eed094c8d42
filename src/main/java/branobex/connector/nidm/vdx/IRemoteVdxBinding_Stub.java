/*
 * A SOAP client stub: each of the five interface methods sends one request wrapper object to a
 * remote service and returns the result unwrapped from the matching response wrapper. Every call
 * follows the same order: build the envelope, put the service's type mapping registry on both the
 * outgoing request and the incoming response, invoke, read, then close the response stream in a
 * finally block. Faults arrive as ApplicationException. The four operations that declare
 * VdxServiceException decode that fault from the stream and rethrow it; any other failure surfaces
 * as a RemoteException. The static _tmprops table pairs each wire type with its marshaler class
 * and XML name.
 */
package branobex.connector.nidm.vdx;

import com.novell.soa.ws.binding.DefaultTypeMappingRegistry;
import com.novell.soa.ws.binding.InputStream;
import com.novell.soa.ws.portable.ApplicationException;
import com.novell.soa.ws.portable.ClientRequest;
import com.novell.soa.ws.portable.ClientResponse;
import com.novell.soa.ws.portable.Stub;

import java.io.EOFException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;

/**
 * Instances keep the Service they were built from, because every call reads that service's type
 * mapping registry. The endpoint is fixed when the stub is constructed.
 */
public class IRemoteVdxBinding_Stub extends Stub implements IRemoteVdx {
    private static final String portNs = "http://www.novell.com/vdx/service";
    private static final String portName = "IRemoteVdx";
    /**
     * Qualified name of the port type. It uses the same namespace that every request, response and
     * fault element below is written and read under.
     */
    private static final QName _portType = new QName("http://www.novell.com/vdx/service", "IRemoteVdx");
    /**
     * The constructor passes its own copy of this literal rather than this constant, so editing
     * only this field does not change where calls go.
     */
    private static final String endpointUri = "http://172.16.1.236:8180/IDMProv/vdx/service";
    private static final String protocol = "soap";
    /**
     * Read on every call for its type mapping registry, which must contain marshalers for all
     * request, response and fault classes used here.
     */
    private final Service _service;
    /**
     * Identifies the port whose handler chain is taken from the service's handler registry at
     * construction.
     */
    private final QName _portQName;
    
    public IRemoteVdxBinding_Stub(final Service service, final QName portQName) {
        // Passes the XML Schema namespace, the protocol name and the handler chain registered for
        // portQName to the base class. A null service throws NullPointerException here, before any
        // field is set.
        super("http://www.w3.org/2001/XMLSchema", "soap", service.getHandlerRegistry().getHandlerChain(portQName));
        this._service = service;
        this._portQName = portQName;
        // Uses the standard JAX-RPC endpoint address property, so the base stub's invocation
        // targets the fixed service address from the start.
        this._setProperty("javax.xml.rpc.service.endpoint.address", "http://172.16.1.236:8180/IDMProv/vdx/service");
    }
    
    @Override
    public VersionVO getVersion() throws RemoteException {
        ClientResponse in = null;
        try {
        	final QName rpcQName = new QName("http://www.novell.com/vdx/service", "getVersion");
            final ClientRequest out = this._createClientRequest();
            // The SOAPAction value carries literal double quotes because SOAP 1.1 sends that
            // header as a quoted URI string.
            out.setAction("\"http://www.novell.com/vdx/service/getVersion\"");
            out.setEncodingStyleURI(null);
            // This is a runtime cast. If the service returns a registry of another class, the
            // ClassCastException lands in the Throwable handler and is mapped there.
            out.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            // The nesting must stay envelope, body, object, end body, end envelope. Writing the
            // object before startBody or after endBody would put it outside the SOAP body.
            out.startEnvelope();
            GetVersionRequest arg = null;
            out.startBody();
            // The version request carries no arguments, yet an empty wrapper element is still
            // written so the server can tell which operation was called.
            arg = new GetVersionRequest();
            // Both namespace and name pairs are identical, and both match the getVersionRequest
            // entry in _tmprops.
            out.writeObject(arg, "http://www.novell.com/vdx/service", "getVersionRequest", "http://www.novell.com/vdx/service", "getVersionRequest");
            out.endBody();
            out.endEnvelope();
            in = this._invoke(out);
            in.setEncodingStyleURI(null);
            // The response needs the same registry as the request, or readObject cannot find the
            // GetVersionResponse marshaler.
            in.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            GetVersionResponse ret = null;
            ret = (GetVersionResponse)in.readObject(GetVersionResponse.class, "http://www.novell.com/vdx/service", "getVersionResponse", "http://www.novell.com/vdx/service", "getVersionResponse");
            // A missing response body yields null rather than a NullPointerException from
            // getVersionVO.
            final VersionVO _ret = (ret == null) ? null : ret.getVersionVO();
            return _ret;
        }
        catch (ApplicationException ae) {
            in = (ClientResponse)ae.getInputStream();
            // getVersion declares no service fault, so every application fault ends as a
            // RemoteException. For example, a fault string of "denied" gives the message "unknown
            // exception at server denied".
            try {
                // The return value is discarded, and any IOException from reading the fault detail
                // goes to the handler below.
                ae.getDetail();
                throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
            }
            catch (IOException ioe) {
                // mapToRemote converts the IOException into an exception this method may throw.
                throw ApplicationException.mapToRemote(ioe);
            }
        }
        catch (Throwable t) {
            // Catches failures raised inside the try body only. Exceptions thrown from the
            // ApplicationException handler above are not routed here, because Java does not pass a
            // catch clause's own throws to a sibling catch.
            throw ApplicationException.mapToRemote(t);
        }
        finally {
            // in is null when the call failed before any response or fault stream existed, so
            // nothing is closed in that case.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ioe2) {
                    // An exception thrown from finally replaces the pending return value or
                    // exception. A failed close therefore hides an already read result or a server
                    // fault.
                    throw ApplicationException.mapToRemote(ioe2);
                }
            }
        }
    }
    
    /**
     * Sends the three strings, in order, as the fields of a GetAttributeRequest and returns the
     * single Attribute from the response, or null if no response object was read.
     */
    @Override
    public Attribute getAttribute(final String arg0, final String arg1, final String arg2) throws VdxServiceException, RemoteException {
        ClientResponse in = null;
        try {
        	final QName rpcQName = new QName("http://www.novell.com/vdx/service", "getAttribute");
            final ClientRequest out = this._createClientRequest();
            out.setAction("\"http://www.novell.com/vdx/service/getAttribute\"");
            out.setEncodingStyleURI(null);
            out.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            out.startEnvelope();
            GetAttributeRequest request = null;
            out.startBody();
            // The constructor argument order must match the order GetAttributeRequest expects; the
            // stub performs no checks on null or empty strings.
            request = new GetAttributeRequest(arg0, arg1, arg2);
            out.writeObject(request, "http://www.novell.com/vdx/service", "getAttributeRequest", "http://www.novell.com/vdx/service", "getAttributeRequest");
            out.endBody();
            out.endEnvelope();
            in = this._invoke(out);
            in.setEncodingStyleURI(null);
            in.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            GetAttributeResponse ret = null;
            // The response element name must match the getAttributeResponse entry in _tmprops for
            // the marshaler lookup to succeed.
            ret = (GetAttributeResponse)in.readObject(GetAttributeResponse.class, "http://www.novell.com/vdx/service", "getAttributeResponse", "http://www.novell.com/vdx/service", "getAttributeResponse");
            // Null-safe unwrap: an absent response object gives a null Attribute rather than an
            // exception.
            final Attribute _ret = (ret == null) ? null : ret.getResult();
            return _ret;
        }
        catch (ApplicationException ae) {
            in = (ClientResponse)ae.getInputStream();
            try {
                // The fault's qualified name decides how it is decoded. Without one, the fault
                // cannot be matched to VdxServiceException and is reported generically.
                final QName excQName = ae.getQName();
                VdxServiceException ex0 = null;
                if (excQName == null) {
                    ae.getDetail();
                    throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
                }
                // Same stream that was stored in in above, so the finally block closes it after
                // the fault is decoded.
                final InputStream is = ae.getInputStream();
                final String excQNameNsURI = excQName.getNamespaceURI();
                final String excQNameLocalPart = excQName.getLocalPart();
                is.setEncodingStyleURI(null);
                // The fault stream needs the registry too, because VdxServiceException is read
                // through its own marshaler entry in _tmprops.
                is.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
                if (excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")
                        || excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")) {
                    try {
                        // The element name comes from the fault itself, while the type name is
                        // fixed to VdxServiceException.
                        ex0 = (VdxServiceException)is.readObject(VdxServiceException.class, excQName.getNamespaceURI(), excQName.getLocalPart(), "http://www.novell.com/vdx/service", "VdxServiceException");
                    }
                    catch (EOFException eofExc) {
                        // A RuntimeException is not an IOException, so it escapes the handler
                        // below unmapped and reaches the caller as an unchecked exception.
                        throw new RuntimeException("unable to read exception information from stream");
                    }
                    // Throwing from inside the ApplicationException handler sends the checked
                    // fault straight to the caller after finally runs. If readObject returned
                    // null, throw null raises a NullPointerException instead.
                    throw ex0;
                }
                ae.getDetail();
                throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
            }
            catch (IOException ioe) {
                throw ApplicationException.mapToRemote(ioe);
            }
        }
        catch (Throwable t) {
            // For getAttribute this covers request building, invocation and response reading, but
            // not the VdxServiceException or RemoteException thrown by the fault handler.
            throw ApplicationException.mapToRemote(t);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ioe2) {
                    // As in getVersion, a close failure overrides whatever result or fault was in
                    // flight.
                    throw ApplicationException.mapToRemote(ioe2);
                }
            }
        }
    }
        
    /**
     * Sends a string and a StringMap, and returns a StringArray. Both of these types have their
     * own entries in _tmprops alongside the request and response wrappers.
     */
    @Override
    public StringArray globalQuery(final String arg0, final StringMap arg1) throws VdxServiceException, RemoteException {
        ClientResponse in = null;
        try {
        	final QName rpcQName = new QName("http://www.novell.com/vdx/service", "globalQuery");
            final ClientRequest out = this._createClientRequest();
            out.setAction("\"http://www.novell.com/vdx/service/globalQuery\"");
            out.setEncodingStyleURI(null);
            out.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            out.startEnvelope();
            GlobalQueryRequest request = null;
            out.startBody();
            request = new GlobalQueryRequest(arg0, arg1);
            out.writeObject(request, "http://www.novell.com/vdx/service", "globalQueryRequest", "http://www.novell.com/vdx/service", "globalQueryRequest");
            out.endBody();
            out.endEnvelope();
            in = this._invoke(out);
            in.setEncodingStyleURI(null);
            in.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            GlobalQueryResponse ret = null;
            // readObject returns Object, so the cast to GlobalQueryResponse fails with
            // ClassCastException if the registry maps this element to another class. The Throwable
            // handler then maps that failure.
            ret = (GlobalQueryResponse)in.readObject(GlobalQueryResponse.class, "http://www.novell.com/vdx/service", "globalQueryResponse", "http://www.novell.com/vdx/service", "globalQueryResponse");
            // A null response gives a null StringArray, so callers must expect null as well as an
            // empty array.
            final StringArray _ret = (ret == null) ? null : ret.getResult();
            return _ret;
        }
        catch (ApplicationException ae) {
            in = (ClientResponse)ae.getInputStream();
            try {
                // Fault decoding follows the same path as in getAttribute: no QName gives a
                // generic RemoteException, a matching QName gives the decoded VdxServiceException,
                // and anything else also gives a generic RemoteException.
                final QName excQName = ae.getQName();
                VdxServiceException ex0 = null;
                if (excQName == null) {
                    ae.getDetail();
                    throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
                }
                final InputStream is = ae.getInputStream();
                final String excQNameNsURI = excQName.getNamespaceURI();
                final String excQNameLocalPart = excQName.getLocalPart();
                is.setEncodingStyleURI(null);
                is.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
                if (excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")
                        || excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")) {
                    try {
                        ex0 = (VdxServiceException)is.readObject(VdxServiceException.class, excQName.getNamespaceURI(), excQName.getLocalPart(), "http://www.novell.com/vdx/service", "VdxServiceException");
                    }
                    catch (EOFException eofExc) {
                        // Reaching end of stream before the fault object is complete produces this
                        // unchecked exception, not a VdxServiceException.
                        throw new RuntimeException("unable to read exception information from stream");
                    }
                    // Propagates to the caller as the declared checked exception, after the
                    // finally block closes the fault stream.
                    throw ex0;
                }
                ae.getDetail();
                // Faults with an unrecognised qualified name keep only their fault string in the
                // message; the ApplicationException is attached as the cause.
                throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
            }
            catch (IOException ioe) {
                throw ApplicationException.mapToRemote(ioe);
            }
        }
        catch (Throwable t) {
            // Any other failure in the globalQuery try body reaches the caller as the exception
            // returned by mapToRemote.
            throw ApplicationException.mapToRemote(t);
        }
        finally {
            if (in != null) {
                try {
                    // Closing is the last step on both the success path and the fault path,
                    // because in points at whichever stream was obtained.
                    in.close();
                }
                catch (IOException ioe2) {
                    throw ApplicationException.mapToRemote(ioe2);
                }
            }
        }
    }
    
    /**
     * Sends a string, a StringArray and another string, and returns an EntityAttributeMap, which
     * has its own marshaler entry in _tmprops.
     */
    @Override
    public EntityAttributeMap query(final String arg0, final StringArray arg1, final String arg2) throws VdxServiceException, RemoteException {
        ClientResponse in = null;
        try {
        	final QName rpcQName = new QName("http://www.novell.com/vdx/service", "query");
            final ClientRequest out = this._createClientRequest();
            out.setAction("\"http://www.novell.com/vdx/service/query\"");
            out.setEncodingStyleURI(null);
            out.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            out.startEnvelope();
            QueryRequest request = null;
            out.startBody();
            // Argument order is carried into QueryRequest unchanged. Swapping the two strings
            // would compile but send them in the wrong fields.
            request = new QueryRequest(arg0, arg1, arg2);
            out.writeObject(request, "http://www.novell.com/vdx/service", "queryRequest", "http://www.novell.com/vdx/service", "queryRequest");
            out.endBody();
            out.endEnvelope();
            in = this._invoke(out);
            in.setEncodingStyleURI(null);
            in.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            QueryResponse ret = null;
            // The element read here must be queryResponse; a different root element would fail in
            // readObject and reach the Throwable handler.
            ret = (QueryResponse)in.readObject(QueryResponse.class, "http://www.novell.com/vdx/service", "queryResponse", "http://www.novell.com/vdx/service", "queryResponse");
            // Null-safe unwrap, so an absent response body becomes a null map.
            final EntityAttributeMap _ret = (ret == null) ? null : ret.getResult();
            return _ret;
        }
        catch (ApplicationException ae) {
            in = (ClientResponse)ae.getInputStream();
            try {
                // As in the other service-fault operations, a null QName gives an immediate
                // RemoteException.
                final QName excQName = ae.getQName();
                VdxServiceException ex0 = null;
                if (excQName == null) {
                    ae.getDetail();
                    throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
                }
                final InputStream is = ae.getInputStream();
                final String excQNameNsURI = excQName.getNamespaceURI();
                final String excQNameLocalPart = excQName.getLocalPart();
                is.setEncodingStyleURI(null);
                is.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
                if (excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")
                        || excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")) {
                    try {
                        // The decoded object is the VdxServiceException that query declares, so
                        // callers receive the server's fault data rather than a wrapped form.
                        ex0 = (VdxServiceException)is.readObject(VdxServiceException.class, excQName.getNamespaceURI(), excQName.getLocalPart(), "http://www.novell.com/vdx/service", "VdxServiceException");
                    }
                    catch (EOFException eofExc) {
                        throw new RuntimeException("unable to read exception information from stream");
                    }
                    // Leaves through the catch clause, so the sibling Throwable handler does not
                    // remap it.
                    throw ex0;
                }
                ae.getDetail();
                throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
            }
            catch (IOException ioe) {
                throw ApplicationException.mapToRemote(ioe);
            }
        }
        catch (Throwable t) {
            // Catches request construction or response parsing failures for query only.
            throw ApplicationException.mapToRemote(t);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ioe2) {
                    throw ApplicationException.mapToRemote(ioe2);
                }
            }
        }
    }
    
    /**
     * Sends two strings and a StringArray, and returns an AttributeArray. Each of these types is
     * listed in _tmprops under its own name.
     */
    @Override
    public AttributeArray getAttributes(final String arg0, final String arg1, final StringArray arg2) throws VdxServiceException, RemoteException {
        ClientResponse in = null;
        try {
        	final QName rpcQName = new QName("http://www.novell.com/vdx/service", "getAttributes");
            final ClientRequest out = this._createClientRequest();
            out.setAction("\"http://www.novell.com/vdx/service/getAttributes\"");
            out.setEncodingStyleURI(null);
            out.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            out.startEnvelope();
            GetAttributesRequest request = null;
            out.startBody();
            // The StringArray argument is placed in GetAttributesRequest as given; null elements
            // or a null array are handled, if at all, by its marshaler.
            request = new GetAttributesRequest(arg0, arg1, arg2);
            out.writeObject(request, "http://www.novell.com/vdx/service", "getAttributesRequest", "http://www.novell.com/vdx/service", "getAttributesRequest");
            out.endBody();
            out.endEnvelope();
            in = this._invoke(out);
            in.setEncodingStyleURI(null);
            in.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
            GetAttributesResponse ret = null;
            // The response is read as the getAttributesResponse element and type, matching entry
            // tm25.
            ret = (GetAttributesResponse)in.readObject(GetAttributesResponse.class, "http://www.novell.com/vdx/service", "getAttributesResponse", "http://www.novell.com/vdx/service", "getAttributesResponse");
            // Returns null rather than throwing when no response object was read.
            final AttributeArray _ret = (ret == null) ? null : ret.getResult();
            return _ret;
        }
        catch (ApplicationException ae) {
            in = (ClientResponse)ae.getInputStream();
            try {
                // Starts the fault decoding shared by all four operations that declare
                // VdxServiceException.
                final QName excQName = ae.getQName();
                VdxServiceException ex0 = null;
                if (excQName == null) {
                    ae.getDetail();
                    throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
                }
                final InputStream is = ae.getInputStream();
                final String excQNameNsURI = excQName.getNamespaceURI();
                final String excQNameLocalPart = excQName.getLocalPart();
                is.setEncodingStyleURI(null);
                is.setTypeMappingRegistry((DefaultTypeMappingRegistry)(Object)this._service.getTypeMappingRegistry());
                // Both the namespace and the local name must match; a fault named
                // VdxServiceException under another namespace is reported generically.
                if (excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")
                        || excQNameNsURI.equals("http://www.novell.com/vdx/service") && excQNameLocalPart.equals("VdxServiceException")) {
                    try {
                        ex0 = (VdxServiceException)is.readObject(VdxServiceException.class, excQName.getNamespaceURI(), excQName.getLocalPart(), "http://www.novell.com/vdx/service", "VdxServiceException");
                    }
                    catch (EOFException eofExc) {
                        throw new RuntimeException("unable to read exception information from stream");
                    }
                    throw ex0;
                }
                ae.getDetail();
                // Reached for any recognised fault QName other than VdxServiceException.
                throw new RemoteException("unknown exception at server " + ae.getFaultString(), ae);
            }
            catch (IOException ioe) {
                throw ApplicationException.mapToRemote(ioe);
            }
        }
        catch (Throwable t) {
            // Failures before the server responds, such as a registry cast failure, are all mapped
            // to a remote exception here.
            throw ApplicationException.mapToRemote(t);
        }
        finally {
            if (in != null) {
                try {
                    // Closes either the normal response stream or the fault stream taken from the
                    // ApplicationException.
                    in.close();
                }
                catch (IOException ioe2) {
                    throw ApplicationException.mapToRemote(ioe2);
                }
            }
        }
    }
    
    // Type mapping entries: class, marshalers, namespace and local name of each mapped type
    static final Properties _tmprops;
    
    static {
        (_tmprops = new Properties()).put("tm19", "branobex.connector.nidm.vdx.VdxServiceException branobex.connector.nidm.vdx.VdxServiceExceptionMarshaler  branobex.connector.nidm.vdx.VdxServiceExceptionMarshaler  http://www.novell.com/vdx/service VdxServiceException none");
        // Keys run from tm0 to tm25, twenty-six entries in all. Properties is a hash table, so the
        // order of the put calls has no effect.
        _tmprops.put("tm18", "branobex.connector.nidm.vdx.GlobalQueryResponse branobex.connector.nidm.vdx.GlobalQueryResponseMarshaler  branobex.connector.nidm.vdx.GlobalQueryResponseMarshaler  http://www.novell.com/vdx/service globalQueryResponse none");
        _tmprops.put("tm9", "branobex.connector.nidm.vdx.IntegerArray branobex.connector.nidm.vdx.IntegerArrayMarshaler  branobex.connector.nidm.vdx.IntegerArrayMarshaler  http://www.novell.com/vdx/service IntegerArray none");
        _tmprops.put("tm17", "branobex.connector.nidm.vdx.GlobalQueryRequest branobex.connector.nidm.vdx.GlobalQueryRequestMarshaler  branobex.connector.nidm.vdx.GlobalQueryRequestMarshaler  http://www.novell.com/vdx/service globalQueryRequest none");
        _tmprops.put("tm8", "branobex.connector.nidm.vdx.DateArray branobex.connector.nidm.vdx.DateArrayMarshaler  branobex.connector.nidm.vdx.DateArrayMarshaler  http://www.novell.com/vdx/service DateArray none");
        _tmprops.put("tm7", "branobex.connector.nidm.vdx.BooleanArray branobex.connector.nidm.vdx.BooleanArrayMarshaler  branobex.connector.nidm.vdx.BooleanArrayMarshaler  http://www.novell.com/vdx/service BooleanArray none");
        // GetVersionRequest and GetVersionResponse, used by getVersion, are mapped by tm15 and
        // tm16.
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
        // VersionVO is the value unwrapped from GetVersionResponse in getVersion, so it needs an
        // entry here as well.
        _tmprops.put("tm0", "branobex.connector.nidm.vdx.VersionVO branobex.connector.nidm.vdx.VersionVOMarshaler  branobex.connector.nidm.vdx.VersionVOMarshaler  http://www.novell.com/vdx/service VersionVO none");
        _tmprops.put("tm25", "branobex.connector.nidm.vdx.GetAttributesResponse branobex.connector.nidm.vdx.GetAttributesResponseMarshaler  branobex.connector.nidm.vdx.GetAttributesResponseMarshaler  http://www.novell.com/vdx/service getAttributesResponse none");
        _tmprops.put("tm24", "branobex.connector.nidm.vdx.GetAttributesRequest branobex.connector.nidm.vdx.GetAttributesRequestMarshaler  branobex.connector.nidm.vdx.GetAttributesRequestMarshaler  http://www.novell.com/vdx/service getAttributesRequest none");
        _tmprops.put("tm23", "branobex.connector.nidm.vdx.GetAttributeResponse branobex.connector.nidm.vdx.GetAttributeResponseMarshaler  branobex.connector.nidm.vdx.GetAttributeResponseMarshaler  http://www.novell.com/vdx/service getAttributeResponse none");
        _tmprops.put("tm22", "branobex.connector.nidm.vdx.GetAttributeRequest branobex.connector.nidm.vdx.GetAttributeRequestMarshaler  branobex.connector.nidm.vdx.GetAttributeRequestMarshaler  http://www.novell.com/vdx/service getAttributeRequest none");
        _tmprops.put("tm21", "branobex.connector.nidm.vdx.QueryResponse branobex.connector.nidm.vdx.QueryResponseMarshaler  branobex.connector.nidm.vdx.QueryResponseMarshaler  http://www.novell.com/vdx/service queryResponse none");
        // Every request and response wrapper used by the five methods appears here with element
        // names spelled exactly as in the writeObject and readObject calls.
        _tmprops.put("tm20", "branobex.connector.nidm.vdx.QueryRequest branobex.connector.nidm.vdx.QueryRequestMarshaler  branobex.connector.nidm.vdx.QueryRequestMarshaler  http://www.novell.com/vdx/service queryRequest none");
    }
}
