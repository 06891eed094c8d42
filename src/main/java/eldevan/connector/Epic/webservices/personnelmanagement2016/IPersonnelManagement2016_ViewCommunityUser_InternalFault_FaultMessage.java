/*
 * Checked exception for the ViewCommunityUser operation holding an InternalFault. The constructors
 * fill only the message and cause, so the fault must be set with setFaultMessage before
 * getFaultMessage returns anything but null.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage extends Exception{
    /**
     * Serialization version; changing it breaks reading older serialized copies.
     */
    private static final long serialVersionUID = 1524724528266L;

    private InternalFault faultMessage;

    public IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage() {
        // The message defaults to the class name.
        super("IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage(String s, java.lang.Throwable ex) {
      // Keeps the cause for getCause.
      super(s, ex);
    }

    public IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }

    public InternalFault getFaultMessage(){
       return faultMessage;
    }


}
