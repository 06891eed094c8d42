// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls. The element's content is the request type's content.
package workday.com;

import javax.xml.namespace.QName;

public class Get_Workers_Request extends WdBean {

    public static final QName MY_QNAME = new QName(NS, "Get_Workers_Request", "wd");

    public void setGet_Workers_Request(Get_Workers_RequestType v) {
        set("Get_Workers_Request", v);
    }

    public Get_Workers_RequestType getGet_Workers_Request() {
        return (Get_Workers_RequestType) get("Get_Workers_Request");
    }

    @Override
    void write(org.apache.axiom.om.OMElement e, org.apache.axiom.om.OMFactory f, org.apache.axiom.om.OMNamespace ns) {
        if (getGet_Workers_Request() != null) getGet_Workers_Request().write(e, f, ns);
    }
}
