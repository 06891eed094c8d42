/*
 * Checked exception for the ViewLoginDepartments operation that wraps an ApplicationFault. Callers
 * construct it like any Exception and attach the fault via setFaultMessage, and catchers retrieve
 * it with getFaultMessage, which is null if it was never attached.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

public class IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage extends Exception{
    private static final long serialVersionUID = 1524724528355L;

    /**
     * No constructor sets this field.
     */
    private ApplicationFault faultMessage;

    public IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage() {
        // Uses the class name as the message text.
        super("IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        // A non-null cause also provides the message via its toString.
        super(cause);
    }

    public void setFaultMessage(ApplicationFault msg){
       faultMessage = msg;
    }

    public ApplicationFault getFaultMessage(){
       return faultMessage;
    }


}
