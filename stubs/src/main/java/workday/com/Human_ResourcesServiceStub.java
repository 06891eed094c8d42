// Stands in for the HR vendor's WSDL-generated Axis2 stub of the Human_Resources service: the
// service client with its operations (get_Workers, get_Organizations) for the endpoint given, and
// get_Organizations sent over HTTP as the generated stub does; a SOAP fault whose detail holds a
// Validation_Fault or Processing_Fault comes back as Validation_FaultMsg or Processing_FaultMsg.
package workday.com;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;

public class Human_ResourcesServiceStub extends Stub {

    static final String SERVICE_NS = "urn:com.workday/bsvc/Human_Resources";

    public Human_ResourcesServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        _service = new AxisService("Human_ResourcesService" + getUniqueSuffix());
        // Only these two operations are registered; the generated stub registers every operation
        // of the service.
        for (String op : new String[] { "get_Workers", "get_Organizations" }) {
            AxisOperation operation = new OutInAxisOperation();
            operation.setName(new QName(SERVICE_NS, op));
            _service.addOperation(operation);
        }
        _serviceClient = new ServiceClient(configurationContext, _service);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
    }

    private static int counter = 0;

    private static synchronized String getUniqueSuffix() {
        return "_" + (++counter);
    }

    /**
     * The header argument is ignored and no SOAP header is sent, unlike the generated stub, which
     * adds it to the envelope.
     */
    public Get_Organizations_Response get_Organizations(Get_Organizations_Request request, Workday_Common_Header header)
            throws Validation_FaultMsg, Processing_FaultMsg, AxisFault {
        _serviceClient.getOptions().setAction(SERVICE_NS + ":Human_ResourcesPort:Get_OrganizationsInput");
        try {
            OMElement response = _serviceClient.sendReceive(new QName(SERVICE_NS, "get_Organizations"),
                    request.getOMElement(Get_Organizations_Request.MY_QNAME, OMAbstractFactory.getOMFactory()));
            return Get_Organizations_Response.parse(response);
        } catch (AxisFault f) {
            OMElement detail = f.getDetail();
            // Only the detail's local name is compared and its namespace is ignored, whereas the
            // generated stub maps faults by the detail element's qualified name.
            if (detail != null && "Validation_Fault".equals(detail.getLocalName())) {
                List<String> messages = new ArrayList<String>();
                for (Iterator<?> it = detail.getChildrenWithLocalName("Validation_Error"); it.hasNext();) {
                    OMElement m = Get_Organizations_Response.child((OMElement) it.next(), "Message");
                    messages.add(m == null ? f.getMessage() : m.getText());
                }
                throw new Validation_FaultMsg(f.getMessage(), new Validation_Fault(messages));
            }
            if (detail != null && "Processing_Fault".equals(detail.getLocalName())) {
                OMElement m = Get_Organizations_Response.child(detail, "Detail_Message");
                throw new Processing_FaultMsg(f.getMessage(), new Processing_Fault(m == null ? f.getMessage() : m.getText()));
            }
            throw f;
        } finally {
            _serviceClient.cleanupTransport();
        }
    }
}
