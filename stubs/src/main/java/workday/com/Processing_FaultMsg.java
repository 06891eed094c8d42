// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls. The Processing_Fault a SOAP fault's detail carries.
package workday.com;

public class Processing_FaultMsg extends Exception {

    private static final long serialVersionUID = 1L;
    private final Processing_Fault faultMessage;

    public Processing_FaultMsg(String message, Processing_Fault faultMessage) {
        super(message);
        this.faultMessage = faultMessage;
    }

    public Processing_Fault getFaultMessage() {
        return faultMessage;
    }
}
