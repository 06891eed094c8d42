/*
 * Checked exception carrying an InternalFault detail object beside the usual message and cause,
 * with the detail supplied only through setFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

@SuppressWarnings("javadoc")
public class IPersonnelManagement2017_ViewAuthorizedServiceAreas_InternalFault_FaultMessage extends Exception {
    /**
     * An explicit serialization id keeps the serialized form stable while the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1524724557691L;
    
    /**
     * Null after any constructor.
     */
    private InternalFault faultMessage;
    
    public IPersonnelManagement2017_ViewAuthorizedServiceAreas_InternalFault_FaultMessage() {
        // The default message is the class name.
        super("IPersonnelManagement2017_ViewAuthorizedServiceAreas_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2017_ViewAuthorizedServiceAreas_InternalFault_FaultMessage(java.lang.String s) {
        super(s);
    }
    
    public IPersonnelManagement2017_ViewAuthorizedServiceAreas_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
        // Keeps the given message and records ex as the cause.
        super(s, ex);
    }
    
    public IPersonnelManagement2017_ViewAuthorizedServiceAreas_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }
    
    public void setFaultMessage(InternalFault msg){
        this.faultMessage = msg;
    }
    
    public InternalFault getFaultMessage(){
        // Null when never set.
        return faultMessage;
    }
    
    
}
