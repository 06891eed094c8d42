// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls. The element's content is the request type's content.
package workday.com;

import javax.xml.namespace.QName;

public class Get_Organizations_Request extends WdBean {

    public static final QName MY_QNAME = new QName(NS, "Get_Organizations_Request", "wd");

    public void setGet_Organizations_Request(Get_Organizations_RequestType v) {
        set("Get_Organizations_Request", v);
    }

    @Override
    void write(org.apache.axiom.om.OMElement e, org.apache.axiom.om.OMFactory f, org.apache.axiom.om.OMNamespace ns) {
        if (get("Get_Organizations_Request") != null) ((WdBean) get("Get_Organizations_Request")).write(e, f, ns);
    }
}
