/*
 * Checked exception that carries an ApplicationFault detail object in addition to message and
 * cause; the constructors cover the standard Exception forms and the detail is attached
 * separately.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

@SuppressWarnings("javadoc")
public class IPersonnelManagement2017_UpdateAuthorizedServiceAreas_ApplicationFault_FaultMessage extends Exception {
    private static final long serialVersionUID = 1524724557706L;
    
    /**
     * Set only through setFaultMessage, so it is null right after construction.
     */
    private ApplicationFault faultMessage;
    
    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_ApplicationFault_FaultMessage() {
        // The default message is the class name, so it is never null.
        super("IPersonnelManagement2017_UpdateAuthorizedServiceAreas_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_ApplicationFault_FaultMessage(java.lang.String s) {
        super(s);
    }
    
    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }
    
    public IPersonnelManagement2017_UpdateAuthorizedServiceAreas_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        // With a non-null cause, the message is cause.toString().
        super(cause);
    }
    
    public void setFaultMessage(ApplicationFault msg){
        this.faultMessage = msg;
    }
    
    public ApplicationFault getFaultMessage(){
        // Returns the stored reference, which is null if the setter never ran.
        return faultMessage;
    }
    
    
}
