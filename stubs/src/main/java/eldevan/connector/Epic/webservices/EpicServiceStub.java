// Stand-in for the common part of the generated Axis2 stubs: the stub's ServiceClient and the store
// the calls work on (EpicStore, in place of the SOAP round trip); a fault's text is kept as the
// last inbound SOAP fault so that callers reading it from the last operation context find it.
package eldevan.connector.Epic.webservices;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.InOutAxisOperation;

public abstract class EpicServiceStub extends Stub {

    protected final EpicStore store;
    private MessageContext lastIn;

    protected EpicServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        store = EpicStore.forUrl(targetEndpoint);
        _serviceClient = new ServiceClient(configurationContext, null) {
            @Override
            public OperationContext getLastOperationContext() {
                return new OperationContext(new InOutAxisOperation(), null) {
                    @Override
                    public MessageContext getMessageContext(String label) {
                        return "In".equals(label) ? lastIn : null;
                    }
                };
            }
        };
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
    }

    /** Keeps the fault's text as the last inbound SOAP fault and gives the fault back to throw. */
    protected <T extends Exception> T fault(T e) {
        try {
            SOAPFactory factory = OMAbstractFactory.getSOAP11Factory();
            SOAPEnvelope envelope = factory.getDefaultFaultEnvelope();
            envelope.getBody().getFault().getReason().setText(e.getMessage());
            lastIn = new MessageContext();
            lastIn.setEnvelope(envelope);
        } catch (AxisFault ignored) {
            lastIn = null;
        }
        return e;
    }

    protected void ok() {
        lastIn = null;
    }
}
