// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls.
package workday.com;

public class Processing_Fault extends WdBean {

    public Processing_Fault(String detailMessage) {
        Processing_FaultType t = new Processing_FaultType();
        t.set("Detail_Message", detailMessage);
        set("Processing_Fault", t);
    }

    public Processing_FaultType getProcessing_Fault() {
        return (Processing_FaultType) get("Processing_Fault");
    }
}
