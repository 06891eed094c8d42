/*
 * Checked exception whose ApplicationFault detail is carried beside the message and cause, set
 * after construction and read back by getFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

@SuppressWarnings("javadoc")
public class IPersonnelManagement2017_SetUserPagerID_ApplicationFault_FaultMessage extends Exception {
    private static final long serialVersionUID = 1524724557661L;
    
    /**
     * No constructor fills this, so it is null until the setter is called.
     */
    private ApplicationFault faultMessage;
    
    public IPersonnelManagement2017_SetUserPagerID_ApplicationFault_FaultMessage() {
        // The class name becomes the message, giving a non-null getMessage.
        super("IPersonnelManagement2017_SetUserPagerID_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2017_SetUserPagerID_ApplicationFault_FaultMessage(java.lang.String s) {
        super(s);
    }
    
    public IPersonnelManagement2017_SetUserPagerID_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }
    
    public IPersonnelManagement2017_SetUserPagerID_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        // The message comes from cause.toString() when cause is non-null, and is null otherwise.
        super(cause);
    }
    
    public void setFaultMessage(ApplicationFault msg){
        this.faultMessage = msg;
    }
    
    public ApplicationFault getFaultMessage(){
        return faultMessage;
    }
    
    
}
