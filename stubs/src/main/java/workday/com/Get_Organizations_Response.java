// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls. Read from the response element by parse(): Response_Results/Total_Pages and each
// Response_Data/Organization's Organization_Data/Reference_ID.
package workday.com;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class Get_Organizations_Response extends WdBean {

    public static final QName MY_QNAME = new QName(NS, "Get_Organizations_Response", "wd");

    public Get_Organizations_ResponseType getGet_Organizations_Response() {
        return (Get_Organizations_ResponseType) get("Get_Organizations_Response");
    }

    @Override
    void write(OMElement e, org.apache.axiom.om.OMFactory f, org.apache.axiom.om.OMNamespace ns) {
        if (getGet_Organizations_Response() != null) getGet_Organizations_Response().write(e, f, ns);
    }

    static OMElement child(OMElement e, String name) {
        return e == null ? null : e.getFirstChildWithName(new QName(NS, name));
    }

    /**
     * Unlike the generated Factory.parse, which reads the whole response, this keeps only
     * Response_Results/Total_Pages and each organization's Reference_ID and drops all other
     * content.
     */
    public static Get_Organizations_Response parse(OMElement e) {
        Get_Organizations_Response r = new Get_Organizations_Response();
        Get_Organizations_ResponseType t = new Get_Organizations_ResponseType();
        OMElement pages = child(child(e, "Response_Results"), "Total_Pages");
        if (pages != null) {
            Total_Pages_type1 tp = new Total_Pages_type1();
            tp.text = pages.getText().trim();
            Response_ResultsType rr = new Response_ResultsType();
            rr.set("Total_Pages", tp);
            t.set("Response_Results", rr);
        }
        OMElement data = child(e, "Response_Data");
        if (data != null) {
            List<Organization_WWSType> orgs = new ArrayList<Organization_WWSType>();
            for (Iterator<?> it = data.getChildrenWithName(new QName(NS, "Organization")); it.hasNext();) {
                OMElement ref = child(child((OMElement) it.next(), "Organization_Data"), "Reference_ID");
                Organization_WWS_DataType d = new Organization_WWS_DataType();
                d.set("Reference_ID", ref == null ? null : ref.getText().trim());
                Organization_WWSType o = new Organization_WWSType();
                o.set("Organization_Data", d);
                orgs.add(o);
            }
            Organization_Response_DataType rd = new Organization_Response_DataType();
            rd.set("Organization", orgs.toArray(new Organization_WWSType[0]));
            t.set("Response_Data", rd);
        }
        r.set("Get_Organizations_Response", t);
        return r;
    }
}
