// Stands in for the HR vendor's WSDL-generated Axis2 ADB class of the same name (urn:com.workday/bsvc):
// only the members the connector calls.
package workday.com;

public class Validation_Fault extends WdBean {

    public Validation_Fault(java.util.List<String> messages) {
        Validation_ErrorType[] errors = new Validation_ErrorType[messages.size()];
        for (int i = 0; i < errors.length; i++) {
            errors[i] = new Validation_ErrorType();
            errors[i].set("Message", messages.get(i));
        }
        Validation_FaultType t = new Validation_FaultType();
        t.set("Validation_Error", errors);
        set("Validation_Fault", t);
    }

    public Validation_FaultType getValidation_Fault() {
        return (Validation_FaultType) get("Validation_Fault");
    }
}
