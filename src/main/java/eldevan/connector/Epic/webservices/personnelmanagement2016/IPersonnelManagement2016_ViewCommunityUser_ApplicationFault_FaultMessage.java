/*
 * Checked exception for the ViewCommunityUser operation that pairs an ApplicationFault with the
 * message and cause of Exception. The fault is attached through setFaultMessage after construction
 * and read back with getFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

public class IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage extends Exception{
    private static final long serialVersionUID = 1524724528330L;

    /**
     * Null until setFaultMessage is called; later calls overwrite it.
     */
    private ApplicationFault faultMessage;

    public IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage() {
        super("IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        // Throwable builds the message from cause.toString() when the cause is non-null.
        super(cause);
    }

    public void setFaultMessage(ApplicationFault msg){
       faultMessage = msg;
    }

    public ApplicationFault getFaultMessage(){
       return faultMessage;
    }


}
