/*
 * Checked exception that carries an ApplicationFault payload for the SetReportSelectionCriteria
 * operation. Callers build it with one of the constructors, attach the payload with
 * setFaultMessage, and readers fetch it with getFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2015;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

public class IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage extends Exception{
    private static final long serialVersionUID = 1524724474831L;

    /**
     * Stays null until setFaultMessage is called, because no constructor sets it.
     */
    private ApplicationFault faultMessage;

    public IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage() {
        // Uses the class name itself as the message when no text is given.
        super("IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(ApplicationFault msg){
       faultMessage = msg;
    }

    public ApplicationFault getFaultMessage(){
       return faultMessage;
    }


}
