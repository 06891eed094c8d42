// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.impl.rpc;

import java.rmi.Remote;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

import com.novell.soa.ws.binding.DefaultTypeMappingRegistry;

/** Base of a generated JAX-RPC service: calls and handlers come from Axis' client service. */
public abstract class ServiceImpl implements javax.xml.rpc.Service {
	protected DefaultTypeMappingRegistry _typeMappingRegistry = new DefaultTypeMappingRegistry();
	private final QName serviceName;
	private final org.apache.axis.client.Service axis = new org.apache.axis.client.Service();
	private final Map<Call, Boolean> specRequired = new IdentityHashMap<Call, Boolean>();

	protected ServiceImpl(QName serviceName) {
		this.serviceName = serviceName;
	}

	public QName getServiceName() {
		return serviceName;
	}

	public TypeMappingRegistry getTypeMappingRegistry() {
		return _typeMappingRegistry;
	}

	public HandlerRegistry getHandlerRegistry() {
		return axis.getHandlerRegistry();
	}

	public Call createCall() throws ServiceException {
		return new RpcCall(axis);
	}

	public Call createCall(QName portName) throws ServiceException {
		Call call = new RpcCall(axis);
		call.setPortTypeName(portName);
		return call;
	}

	/** Axis' call, where a null property value (no encoding style) clears the property. */
	static class RpcCall extends org.apache.axis.client.Call {
		RpcCall(org.apache.axis.client.Service service) {
			super(service);
		}

		@Override
		public void setProperty(String name, Object value) {
			if (value == null)
				removeProperty(name);
			else
				super.setProperty(name, value);
		}
	}

	protected void setParameterAndReturnSpecRequired(Call call, boolean required) {
		specRequired.put(call, required);
	}

	/** Builds the named stub class (constructor (Service, QName)) for the port. */
	protected Remote getPort(String stubName, String binding, QName portName, DefaultTypeMappingRegistry registry)
			throws ServiceException {
		try {
			Remote stub = (Remote) Class.forName(stubName).getConstructor(javax.xml.rpc.Service.class, QName.class)
					.newInstance(this, portName);
			if (binding != null)
				((javax.xml.rpc.Stub) stub)._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, binding);
			return stub;
		} catch (Exception e) {
			throw new ServiceException("Could not create stub " + stubName + ": " + e, e);
		}
	}
}
