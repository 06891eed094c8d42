// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls.
package workday.com;

public class Validation_FaultType extends WdBean {

    public Validation_ErrorType[] getValidation_Error() {
        return (Validation_ErrorType[]) get("Validation_Error");
    }
}
