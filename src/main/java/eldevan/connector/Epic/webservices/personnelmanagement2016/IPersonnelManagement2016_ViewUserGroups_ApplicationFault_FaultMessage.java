/*
 * Checked exception for the ViewUserGroups operation that pairs an ApplicationFault with the usual
 * message and cause. The fault is attached after construction through setFaultMessage and read
 * back with getFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

public class IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage extends Exception{
    private static final long serialVersionUID = 1524724528276L;

    /**
     * Null until setFaultMessage runs, since no constructor sets it.
     */
    private ApplicationFault faultMessage;

    public IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage() {
        // Defaults the message to the class name.
        super("IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage(String s, java.lang.Throwable ex) {
      // Keeps both the text and the cause.
      super(s, ex);
    }

    public IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(ApplicationFault msg){
       faultMessage = msg;
    }

    public ApplicationFault getFaultMessage(){
       return faultMessage;
    }


}
