// Stands in for the common part of the Axis2 stubs generated from the GRC web services' WSDL; not
// served by any registry. A call sends the request bean as the body of a SOAP request through the
// stub's ServiceClient (so the options the caller sets, such as the Basic authenticator and the
// timeouts, apply) to the endpoint URL, and gives back the answer's body element; a SOAP fault or an
// HTTP error (such as 401) comes as AxisFault. The stubs share one Axis2 configuration.
package mc_style.functions.soap.sap.document.sap_com;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public abstract class GrcStub extends Stub {

	static final String NS = "urn:sap-com:document:sap:soap:functions:mc-style";

	private static ConfigurationContext context;

	protected GrcStub(String url) throws AxisFault {
		synchronized (GrcStub.class) {
			if (context == null) {
				context = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
			}
		}
		_serviceClient = new ServiceClient(context, null);
		_serviceClient.getOptions().setTo(new EndpointReference(url));
	}

	protected OMElement call(String operation, GrcBean request) throws AxisFault {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		try {
			OMElement answer = _serviceClient.sendReceive(request.toOM(factory, factory.createOMNamespace(NS, "n0"), operation));
			answer.build();
			return answer;
		} finally {
			_serviceClient.cleanupTransport();
		}
	}
}
