// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls.
package workday.com;

public class Processing_FaultType extends WdBean {

    public String getDetail_Message() {
        return (String) get("Detail_Message");
    }
}
