/*
 * Checked exception that holds an InternalFault detail object alongside its message and cause,
 * with the detail assigned after construction through setFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

@SuppressWarnings("javadoc")
public class IPersonnelManagement2017_UpdateAuthorizedServiceAreas_InternalFault_FaultMessage extends Exception {
    /**
     * A fixed id keeps the serialized form independent of compiler-computed defaults.
     */
    private static final long serialVersionUID = 1524724557739L;
    
    /**
     * Never set by a constructor, so it starts null.
     */
    private InternalFault faultMessage;
    
    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_InternalFault_FaultMessage() {
        // Uses the class name as the message so getMessage is not null.
        super("IPersonnelManagement2017_UpdateAuthorizedServiceAreas_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_InternalFault_FaultMessage(java.lang.String s) {
        super(s);
    }
    
    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }
    
    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }
    
    public void setFaultMessage(InternalFault msg){
        // Overwrites any previous detail.
        this.faultMessage = msg;
    }
    
    public InternalFault getFaultMessage(){
        return faultMessage;
    }
    
    
}
