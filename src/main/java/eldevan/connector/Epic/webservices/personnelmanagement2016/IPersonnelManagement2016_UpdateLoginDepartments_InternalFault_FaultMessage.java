/*
 * Checked exception for the UpdateLoginDepartments operation carrying an InternalFault. Callers
 * create it with any constructor and attach the fault via setFaultMessage, and handlers retrieve
 * it with getFaultMessage, which returns null if that step was skipped.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage extends Exception{
    private static final long serialVersionUID = 1524724528340L;

    /**
     * Set only by setFaultMessage; each call replaces the previous value.
     */
    private InternalFault faultMessage;

    public IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage() {
        super("IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage(java.lang.Throwable cause) {
        // A non-null cause also supplies the message through its toString.
        super(cause);
    }

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }

    public InternalFault getFaultMessage(){
       return faultMessage;
    }


}
