/*
 * Checked exception holding an InternalFault detail object next to the standard message and cause;
 * the detail is supplied only through setFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

@SuppressWarnings("javadoc")
public class IPersonnelManagement2017_GetUserPagerID_InternalFault_FaultMessage extends Exception {
    /**
     * A fixed id keeps Java serialization of this class from depending on a compiler-computed
     * default.
     */
    private static final long serialVersionUID = 1524724557752L;
    
    /**
     * Left null by every constructor.
     */
    private InternalFault faultMessage;
    
    public IPersonnelManagement2017_GetUserPagerID_InternalFault_FaultMessage() {
        // The class name doubles as the default message.
        super("IPersonnelManagement2017_GetUserPagerID_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2017_GetUserPagerID_InternalFault_FaultMessage(java.lang.String s) {
        super(s);
    }
    
    public IPersonnelManagement2017_GetUserPagerID_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }
    
    public IPersonnelManagement2017_GetUserPagerID_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }
    
    public void setFaultMessage(InternalFault msg){
        // Replaces any earlier detail; passing null clears it.
        this.faultMessage = msg;
    }
    
    public InternalFault getFaultMessage(){
        return faultMessage;
    }
    
    
}
