/*
 * Checked exception for the ViewLoginDepartments operation carrying an InternalFault payload. The
 * message and cause come from the constructors, and setFaultMessage and getFaultMessage store and
 * return the payload reference without copying it.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage extends Exception{
    /**
     * Altering this value breaks deserialization of instances saved with it.
     */
    private static final long serialVersionUID = 1524724528259L;

    /**
     * Null until set; each setter call replaces it.
     */
    private InternalFault faultMessage;

    public IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage() {
        super("IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }

    public InternalFault getFaultMessage(){
       return faultMessage;
    }


}
