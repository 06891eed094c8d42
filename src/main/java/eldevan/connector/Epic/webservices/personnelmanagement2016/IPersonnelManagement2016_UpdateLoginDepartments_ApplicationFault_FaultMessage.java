/*
 * Checked exception for the UpdateLoginDepartments operation holding an ApplicationFault next to
 * the standard message and cause. The constructors set only the message and cause, and the fault
 * moves through the setter and getter.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

public class IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage extends Exception{
    /**
     * Changing this breaks deserialization of instances written with the old value.
     */
    private static final long serialVersionUID = 1524724528296L;

    /**
     * Null until setFaultMessage is called.
     */
    private ApplicationFault faultMessage;

    public IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage() {
        // Uses the class name as the message.
        super("IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(ApplicationFault msg){
       faultMessage = msg;
    }

    public ApplicationFault getFaultMessage(){
       return faultMessage;
    }


}
