/*
 * Checked exception bundling an ApplicationFault detail object with the standard message and
 * cause; the detail is not a constructor argument and must be set afterwards.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

@SuppressWarnings("javadoc")
public class IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage extends Exception {
    private static final long serialVersionUID = 1524724557746L;
    
    /**
     * Starts null; only setFaultMessage writes it.
     */
    private ApplicationFault faultMessage;
    
    public IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage() {
        // The class name serves as the message, so getMessage is non-null.
        super("IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage(java.lang.String s) {
        super(s);
    }
    
    public IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }
    
    public IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        // The message becomes cause.toString() if cause is non-null.
        super(cause);
    }
    
    public void setFaultMessage(ApplicationFault msg){
        this.faultMessage = msg;
    }
    
    public ApplicationFault getFaultMessage(){
        // Null if nothing was set.
        return faultMessage;
    }
    
    
}
