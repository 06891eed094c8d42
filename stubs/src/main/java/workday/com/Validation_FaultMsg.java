// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls. The Validation_Fault a SOAP fault's detail carries.
package workday.com;

public class Validation_FaultMsg extends Exception {

    private static final long serialVersionUID = 1L;
    private final Validation_Fault faultMessage;

    public Validation_FaultMsg(String message, Validation_Fault faultMessage) {
        super(message);
        this.faultMessage = faultMessage;
    }

    public Validation_Fault getFaultMessage() {
        return faultMessage;
    }
}
