/*
 * Checked exception for the ViewUserGroups operation holding an InternalFault. The constructors
 * set only the message and cause, so the fault comes in through setFaultMessage, and
 * getFaultMessage returns null until then.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage extends Exception{
    /**
     * Changing it stops earlier serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1524724528313L;

    private InternalFault faultMessage;

    public IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage() {
        super("IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage(java.lang.Throwable cause) {
        // With a non-null cause, the message becomes cause.toString().
        super(cause);
    }

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }

    public InternalFault getFaultMessage(){
       return faultMessage;
    }


}
